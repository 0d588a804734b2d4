/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a 32-byte key
 * whose first 16 bytes also serve as the IV. The four String helpers wrap encrypt and decrypt.
 * They take UTF-8 text or Base64 input and produce Base64 (NO_WRAP) or UTF-8 output. The
 * "WithKeyBase64" pair Base64-decodes the key, while the other pair uses the key's UTF-8 bytes.
 * Bad keys and cipher errors come back as an empty array or empty string rather than an exception.
 * getRandom builds random letter-and-digit strings from the shared SecureRandom.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    public final static String AES_ALGORITHM = "AES/CBC/PKCS5Padding";
    public final static String CHAR_ENCODING = "UTF-8";

    /**
     * Shared generator for getRandom. It is public and non-final, so any caller can replace it.
     */
    public static SecureRandom random = new SecureRandom();

    /**
     * Returns an empty array for null or empty input, or for a key that is not exactly 32 bytes
     * (AES-256). Otherwise the output length is the data length rounded up to the next multiple of
     * 16, plus a whole extra block when already aligned: 20 bytes give 32, and 16 bytes give 32.
     */
    public static byte[] encrypt(byte[] data, byte[] key) {
        if (data == null || data.length == 0 || key == null || key.length == 0) {
            return new byte[0];
        }
        if (key.length != 32) {
            return new byte[0];
        }
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

            byte[] enCodeFormat = secretKey.getEncoded();
            // seckey ends up holding the same 32 key bytes as secretKey.
            SecretKeySpec seckey = new SecretKeySpec(enCodeFormat, "AES");
            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);

            // The IV is the first 16 bytes of the key
            byte[] ivByte = Arrays.copyOfRange(key, 0, 16);
            IvParameterSpec iv = new IvParameterSpec(ivByte);
            cipher.init(Cipher.ENCRYPT_MODE, seckey, iv);
            byte[] result = cipher.doFinal(data);

             return result;
        } catch (Exception e) {
            // Any exception, such as a cipher error, is printed and falls through to the
            // empty-array return.
            e.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * Mirrors encrypt with the same key checks and the same key-derived IV, so only data encrypted
     * with the identical 32-byte key round-trips. A padding failure from a wrong key or damaged
     * data lands in the catch and yields an empty array.
     */
    public static byte[] decrypt(byte[] data, byte[] key) {
        if (data == null || data.length == 0 || key == null || key.length == 0) {
            return new byte[0];
        }
        if (key.length != 32) {
            return new byte[0];
        }
        try {
             SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

            byte[] enCodeFormat = secretKey.getEncoded();
            SecretKeySpec seckey = new SecretKeySpec(enCodeFormat, "AES");
            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            byte[] ivByte = Arrays.copyOfRange(key, 0, 16);
            IvParameterSpec iv = new IvParameterSpec(ivByte);
            cipher.init(Cipher.DECRYPT_MODE, seckey, iv);
            byte[] result = cipher.doFinal(data);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new byte[0];
    }

    public static String encryptToBase64(String data, String key) {
        String value = "";
        try {
            // The key's UTF-8 encoding must be exactly 32 bytes, such as 32 ASCII characters. A
            // 32-character key containing multibyte characters encodes longer, encrypt returns
            // empty, and the result is "".
            byte[] valueByte = encrypt(data.getBytes(CHAR_ENCODING), key.getBytes(CHAR_ENCODING));
            value = new String(Base64.encode(valueByte, Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String decryptFromBase64(String data, String key) {
        String value = "";
        try {
            byte[] originalData = Base64.decode(data.getBytes(), Base64.NO_WRAP);
            byte[] valueByte = decrypt(originalData, key.getBytes(CHAR_ENCODING));
            // When decrypt fails, its empty array becomes "".
            value = new String(valueByte, CHAR_ENCODING);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String encryptWithKeyBase64(String data, String key) {
        String value = "";
        try {
            // The key must Base64-decode to exactly 32 bytes, for example a 44-character string
            // ending in one '='.
            byte[] valueByte = encrypt(data.getBytes(CHAR_ENCODING), Base64.decode(key.getBytes(), Base64.NO_WRAP));
            value = new String(Base64.encode(valueByte, Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String decryptWithKeyBase64(String data, String key) {
        String value = "";
        try {

            byte[] originalData = Base64.decode(data.getBytes(), Base64.NO_WRAP);
            byte[] valueByte = decrypt(originalData, Base64.decode(key.getBytes(), Base64.NO_WRAP));
            value = new String(valueByte, CHAR_ENCODING);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Each position is a letter or a digit with equal chance. A letter is then upper or lower case
     * with equal chance, plus an offset of 0–25: for example 65 + 2 gives 'C'. Each letter
     * therefore has a 1/104 chance and each digit 1/20. A length of zero or less returns "".
     */
    public static String getRandom(int length) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < length; i++) {
            boolean isChar = (random.nextInt(2) % 2 == 0);
            if (isChar) {
                // 65 = 'A', 97 = 'a'
                int choice = (random.nextInt(2) % 2 == 0) ? 65 : 97;
                ret.append((char) (choice + random.nextInt(26)));
            } else {
                ret.append(Integer.toString(random.nextInt(10)));
            }
        }
        return ret.toString();
    }
}
