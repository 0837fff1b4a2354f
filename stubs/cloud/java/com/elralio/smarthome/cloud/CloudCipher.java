package com.elralio.smarthome.cloud;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the MQTT payload encoding that the app's
 * CipherUtil uses, done again here because CipherUtil needs Android classes (Base64, Preference).
 * <p>
 * Key, each account's own: Base64 decode of (the user's secretKey + last 16 chars of MD5(uId) +
 * "=="), 16 bytes.
 * Payload: Base64 (no line breaks) of a random 16-byte IV followed by AES/CBC/PKCS5Padding of the
 * UTF-8 text.
 */
public class CloudCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom random = new SecureRandom();

    static byte[] key(CloudState state, String uId) {
        String uKey = CloudState.md5(uId);
        String text = state.users.get(uId).getString("secretKey") + uKey.substring(uKey.length() - 16) + "==";
        return Base64.getDecoder().decode(text);
    }

    public static String encode(CloudState state, String uId, String message) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(state, uId), "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(CloudState state, String uId, String message) {
        try {
            byte[] data = Base64.getDecoder().decode(message.trim());
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(state, uId), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
            byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
