/*
 * Computes MD5 digests of a string or of a file's contents and renders the 16 digest bytes as 32
 * hex characters. Both paths share convertToHexString, and only the string path upper-cases the
 * result.
 */
package com.calvarex.lechange.business.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Helper{

	/**
	 * Hashes the bytes of value in the platform default charset, since getBytes() is called with
	 * no argument. If MD5 is unavailable the exception is only printed and null is returned.
	 */
	public static String encode(String value) {
		String encodedValue = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(value.getBytes());
			encodedValue = convertToHexString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if (encodedValue != null) {
			return encodedValue.toUpperCase();
		} else {
			return encodedValue;
		}
		
	}

    public static String encodeToLowerCase(String value) {
        return encode(value).toLowerCase();
    }
	
	/**
	 * MD5算法时，对二进制的值进行16进制转换时的字符映射。
	 */
	private static byte[] hex = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36,
			0x37, 0x38, 0x39, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66 };
	

	

	/**
	 * 对md5进行16进制的字符映射
	 */
	private static String convertToHexString(byte[] b) {
		// Each input byte yields two output characters, so a 16-byte MD5 digest becomes a
		// 32-character string.
		byte[] src = new byte[b.length * 2];
		for (int i = 0, j = 0; i < b.length; i++, j += 2) {

			// The shift keeps the byte's sign, so the mask is needed. For b[i] = (byte)0xA7 the
			// shifted value is negative, and masking leaves 0x0A as the high index and 0x07 as the
			// low one.
			src[j] = hex[(b[i] >> 4) & 0x0F];
			src[j + 1] = hex[b[i] & 0x0F];

		}

		return new String(src);

	}
	
	/**
	 * Streams the file in 2048-byte chunks rather than loading it whole. Any failure to open or
	 * read it is printed and null is returned, and unlike encode the result keeps the table's
	 * case.
	 */
	public static String getMD5(File file) {
        String value = null;
        FileInputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[2048];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            value = convertToHexString(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // in is still null if opening the file threw, so close runs only on a stream that was
            // actually opened.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }
}
