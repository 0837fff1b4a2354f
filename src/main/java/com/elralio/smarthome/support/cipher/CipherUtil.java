package com.elralio.smarthome.support.cipher;

import android.util.Base64;

import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.preference.Preference;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encoding of the MQTT payloads exchanged with the cloud, both ways.
 * <p>
 * Key: the cloud AES key that SSOApiUnit saves at login,
 * Base64.decode(secretKey + last 16 chars of MD5(uId) + "=="), 16 bytes (AES-128).
 * <p>
 * Payload: Base64 (no line breaks) of IV (16 random bytes) followed by
 * AES/CBC/PKCS5Padding of the UTF-8 text of the message.
 */
public class CipherUtil {

    private static final String TAG = "CipherUtil";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom random = new SecureRandom();

    /**
     * Encodes a message for the cloud with the saved AES key. Null when it cannot be encoded
     * (no key saved).
     */
    public static String createCloudMessage(String message) {
        return encrypt(message, Preference.getPreferences().getCloudAESKey());
    }

    /**
     * Decodes a message from the cloud with the saved AES key. Null when it cannot be decoded.
     */
    public static String decodeCloudMessage(String message) {
        return decrypt(message, Preference.getPreferences().getCloudAESKey());
    }

    private static String encrypt(String message, byte[] key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            WLog.e(TAG, "encrypt failed", e);
            return null;
        }
    }

    private static String decrypt(String message, byte[] key) {
        try {
            byte[] data = Base64.decode(message, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
            byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            WLog.e(TAG, "decrypt failed", e);
            return null;
        }
    }
}
