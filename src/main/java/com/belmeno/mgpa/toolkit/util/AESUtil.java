/*
 * Provides AES-CBC encryption and decryption with PKCS5 padding, where the 32-byte key also
 * supplies the IV from its first 16 bytes, plus a generator of random alphanumeric strings that
 * can serve as such keys. The byte-array encrypt and decrypt do the cipher work and return an
 * empty array on bad input or any cipher error. The String variants convert text with UTF-8, take
 * the key either as raw UTF-8 text or as Base64, and carry the ciphertext as Base64 without line
 * breaks.
 */
package com.belmeno.mgpa.toolkit.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密工具类
 * <p>
 * 1> 使用 AES/CBC/PKCS5Padding 填充格式
 * 2> 内置 Base64 加解密转换
 */
public class  AESUtil {
    /**
     * AES 加密秘钥要求：必须为32字节
     */
    public static final int AES_KEY_LENGTH = 32;
    /**
     * AES 加解密采用的算法类型
     */
    public static final String AES_ALGORITHM = "AES/CBC/PKCS5Padding";

    /**
     * Shared random source for every getRandom call.
     */
    public static SecureRandom random = new SecureRandom();

    public static final String CHAR_ENCODING = "UTF-8";

    /**
     * 随机字符串：
     * 长度由 length 指定，包括数字和字符 '0-9a-zA-Z'，使用安全伪随机生成。
     */
    public static String getRandom(int length){
        StringBuilder str=new StringBuilder();//定义变长字符串
        //随机生成数字或字母，并添加到字符串
        for(int i=0;i<length;i++){
            // Each position is a digit or a letter with equal chance, and a letter is upper or
            // lower case with equal chance, so each digit has probability 1/20 and each letter
            // 1/104; the output is pure ASCII, so 32 characters become exactly 32 UTF-8 bytes,
            // matching AES_KEY_LENGTH.
            boolean isLetter = random.nextInt(2)%2 == 0;
            if (isLetter){
                boolean isUpCase = random.nextInt(2)%2 == 0;
                // 65: 'A' 大写起点, 97: 'a' 小写起点
                int basePoint = isUpCase ? 65 : 97;
                // The base plus 0..25 stays within A-Z or a-z; for example 65 + 2 gives 'C'.
                str.append((char)(basePoint + random.nextInt(26)));
            }else{
                // A value from 0 to 9 adds exactly one character, so the result has exactly length
                // characters.
                str.append(Integer.toString(random.nextInt(10)));
            }
        }
        return str.toString();
    }

    /**
     * 字节数组AES加密
     * @param input 加密字节数组
     * @param key 32字节密钥，前16字节同时作为iv
     * @return 加密结果，失败时为空数组
     */
    public static byte[] encrypt(byte[] input, byte[] key) {
        if (input == null || input.length == 0){
            return new byte[0];
        }

        if ((key == null) || (key.length == 0)){
            return new byte[0];
        }

        // Only 32-byte keys pass, so AES always runs with a 256-bit key; a 16- or 24-byte key gets
        // an empty result instead of AES-128 or AES-192.
        if (key.length != AES_KEY_LENGTH){
            return new byte[0];
        }

        try {
            SecretKey secretKey = new SecretKeySpec(key, "AES");

            // The key goes through getEncoded into a second spec over the same bytes.
            byte[] enCodeFormat = secretKey.getEncoded();
            SecretKeySpec seckey = new SecretKeySpec(enCodeFormat, "AES");

            Cipher aesCipher = Cipher.getInstance(AES_ALGORITHM);// 创建密码器
            // The IV comes from the key instead of being generated per call, so decrypt can
            // rebuild it from the key alone.
            byte[] ivRaw = Arrays.copyOfRange(key, 0, 16);
            IvParameterSpec iv = new IvParameterSpec(ivRaw);// 使用CBC模式，需要一个向量iv
            aesCipher.init(Cipher.ENCRYPT_MODE, seckey, iv);

            // PKCS5 padding rounds up to the next multiple of 16 bytes: a 20-byte input gives 32
            // bytes, and a 16-byte input also gives 32.
            return aesCipher.doFinal(input);
        } catch (Exception e) {
            // Any provider or cipher error is printed and falls through to the empty result.
            e.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * 字符串输出Base64的AES加密
     * @param input 加密字符串
     * @param key 密钥字符串，按UTF-8转为字节
     * @return Base64编码的加密结果
     */
    public static String encryptToBase64(String input, String key) {

        String retStr = "";

        try {
            // The key string must encode to exactly 32 UTF-8 bytes; a different length, including
            // one caused by multi-byte characters, makes encrypt return an empty array, which is
            // still Base64-encoded.
            byte[] byteOut = encrypt(input.getBytes(CHAR_ENCODING), key.getBytes(CHAR_ENCODING));
            retStr = new String(android.util.Base64.encode(byteOut, Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return retStr;
    }

    /**
     * 字符串输出Base64的AES加密
     * @param input 加密字符串
     * @param keyBase64 密钥Base64后的数据
     * @return Base64编码的加密结果
     */
    public static String encryptWithKeyBase64(String input, String keyBase64) {

        String retStr = "";

        try {
            // Here the key arrives Base64-encoded and must decode to 32 bytes; getBytes() with the
            // default charset is enough for the ASCII-only Base64 alphabet.
            byte[] byteOut = encrypt(input.getBytes(CHAR_ENCODING), android.util.Base64.decode(keyBase64.getBytes(), Base64.NO_WRAP));
            retStr = new String(android.util.Base64.encode(byteOut, Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return retStr;
    }

    /**
     * 字节数组AES解密
     * @param input 解密字节数组
     * @param key 32字节密钥，前16字节同时作为iv
     * @return 解密结果，失败时为空数组
     */
    public static byte[] decrypt(byte[] input, byte[] key) {
        if (input == null || input.length == 0){
            return new byte[0];
        }

        if ((key == null) || (key.length == 0)){
            return new byte[0];
        }

        // Decryption uses the same 32-byte rule and the same IV derivation as encrypt, so only
        // data that encrypt produced with the same key decodes.
        if (key.length != AES_KEY_LENGTH){
            return new byte[0];
        }

        try {
            SecretKey secretKey = new SecretKeySpec(key, "AES");

            byte[] enCodeFormat = secretKey.getEncoded();
            SecretKeySpec seckey = new SecretKeySpec(enCodeFormat, "AES");

            Cipher aesCipher = Cipher.getInstance(AES_ALGORITHM);// 创建密码器
            byte[] ivRaw = Arrays.copyOfRange(key, 0, 16);
            IvParameterSpec iv = new IvParameterSpec(ivRaw);// 使用CBC模式，需要一个向量iv
            aesCipher.init(Cipher.DECRYPT_MODE, seckey, iv);

            // A wrong key or damaged ciphertext usually fails the padding check here and yields an
            // empty array.
            return aesCipher.doFinal(input);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new byte[0];
    }

    /**
     * 将Base64字符串输出为字符串解密数据
     * @param inputBase64 base64编码输入
     * @param key 密钥
     * @return 解密后的字符串
     */
    public static String decryptFromBase64(String inputBase64, String key) {

        String retStr = "";

        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is not caught
            // here and reaches the caller.
            byte[] byteIn = android.util.Base64.decode(inputBase64.getBytes(), Base64.NO_WRAP);
            byte[] byteOut = decrypt(byteIn, key.getBytes(CHAR_ENCODING));
            // When decryption fails, byteOut is empty, so the result is a zero-length string.
            retStr = new String(byteOut, CHAR_ENCODING);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return retStr;
    }

    /**
     * 将Base64字符串输出为字符串解密数据
     * @param inputBase64 base64编码输入
     * @param keyBase64 密钥的base64编码
     * @return 解密后的字符串
     */
    public static String decryptWithKeyBase64(String inputBase64, String keyBase64) {

        String retStr = "";

        try {
            byte[] byteIn = android.util.Base64.decode(inputBase64.getBytes(), Base64.NO_WRAP);
            // The key is Base64-decoded exactly as in encryptWithKeyBase64 and must yield 32
            // bytes.
            byte[] byteOut = decrypt(byteIn, android.util.Base64.decode(keyBase64.getBytes(), Base64.NO_WRAP));
            retStr = new String(byteOut, CHAR_ENCODING);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return retStr;
    }
}
