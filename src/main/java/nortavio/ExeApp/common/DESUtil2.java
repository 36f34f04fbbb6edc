/*
 * Wraps javax.crypto DES in ECB and CBC modes with PKCS5 padding. String wrappers chain UTF-8
 * bytes, CBC encryption, Base64 and URL encoding, and undo those steps in reverse order, using the
 * key and IV held in Constant. Each byte-array method logs any failure and returns null, while the
 * String wrappers return their input unchanged when any step fails. main runs one round trip
 * through the same steps and prints each stage.
 */
package nortavio.ExeApp.common;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@SuppressWarnings("restriction")
public class DESUtil2 {
    private static final String Algorithm = "DES";

    /**
     * 生成密钥
     */
    public static byte[] generateKey() {
        // Returns the 8-byte encoded form of a random DES key from a KeyGenerator seeded with
        // SecureRandom, or null if DES is not available.
        try {

            SecureRandom sr = new SecureRandom();
            KeyGenerator kg = KeyGenerator.getInstance(Algorithm);
            kg.init(sr);
            return kg.generateKey().getEncoded();
        }catch (NoSuchAlgorithmException e) {
            Log4j_android.getInstance().error("generateKey", e);
            return null;
        }
    }

    /**
     * 加密
     */
    public static byte[] encrypt(byte[] src, byte[] key) {
        // DES加密
        try {
            // 生成一个可信任的随机数源
            SecureRandom sr = new SecureRandom();
            // PKCS5 padding always adds 1 to 8 bytes up to the next multiple of 8: 10 bytes in
            // give 16 out, and 16 give 24. DESKeySpec reads the first 8 key bytes and throws for a
            // shorter key, which ends in a null result. ECB uses no IV, so the same key and input
            // always give the same output.
            DESKeySpec dks = new DESKeySpec(key);

            // 从原始密钥数据中创建一个密钥工厂
            SecretKeyFactory kf = SecretKeyFactory.getInstance(Algorithm);

            // 根据提供的密钥规范（密钥材料）生成一个密钥
            SecretKey skey = kf.generateSecret(dks);

            // Cipher对象实际用来执行加密操作
            Cipher cipher = Cipher.getInstance(Algorithm + "/ECB/PKCS5Padding");

            // 初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, skey, sr);

            // 加密数据，返回加密后数据
            return cipher.doFinal(src);

        }catch (Exception e) {
            Log4j_android.getInstance().error("encrypt", e);
            return null;
        }
    }

    /**
     * 解密
     */
    public static byte[] decrypt(byte[] src, byte[] key) {
        // DES解密
        try {
            // 生成一个可信任的随机数源
            SecureRandom sr = new SecureRandom();
            // A src length that is not a multiple of 8, or bad padding from a wrong key, raises an
            // exception that yields null.
            DESKeySpec dks = new DESKeySpec(key);

            // 从原始密钥数据中创建一个密钥工厂
            SecretKeyFactory kf = SecretKeyFactory.getInstance(Algorithm);

            // 根据提供的密钥规范（密钥材料）生成一个密钥
            SecretKey skey = kf.generateSecret(dks);

            // Cipher对象实际用来执行加密操作
            Cipher cipher = Cipher.getInstance(Algorithm + "/ECB/PKCS5Padding");

            // 初始化Cipher对象
            cipher.init(Cipher.DECRYPT_MODE, skey, sr);

            // 解密数据，返回解密后数据
            return cipher.doFinal(src);

        }catch (Exception e) {
            Log4j_android.getInstance().error("decrypt", e);
            return null;
        }
    }



    /**
     * 加密
     */
    public static byte[] CBCEncrypt(byte[] src, byte[] key, byte[] iv) {
        // DES加密
        try {
            // CBC needs an IV of exactly 8 bytes, else init throws and the result is null. With a
            // fixed IV, the same key, IV and input always encrypt to the same bytes.
            DESKeySpec dks = new DESKeySpec(key);

            // 从原始密钥数据中创建一个密钥工厂
            SecretKeyFactory kf = SecretKeyFactory.getInstance(Algorithm);

            // 根据提供的密钥规范（密钥材料）生成一个密钥
            SecretKey skey = kf.generateSecret(dks);

            // Cipher对象实际用来执行加密操作
            Cipher cipher = Cipher.getInstance(Algorithm + "/CBC/PKCS5Padding");

            // 初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, skey,new IvParameterSpec(iv));

            // 加密数据，返回加密后数据
            return cipher.doFinal(src);

        }catch (Exception e) {
            Log4j_android.getInstance().error("CBCEncrypt", e);
            return null;
        }
    }

    /**
     * 解密
     */
    public static byte[] CBCDecrypt(byte[] src, byte[] key, byte[] iv) {
        // DES解密
        try {
            // Decryption needs the same key and IV that encrypted src.
            DESKeySpec dks = new DESKeySpec(key);

            // 从原始密钥数据中创建一个密钥工厂
            SecretKeyFactory kf = SecretKeyFactory.getInstance(Algorithm);

            // 根据提供的密钥规范（密钥材料）生成一个密钥
            SecretKey skey = kf.generateSecret(dks);

            // Cipher对象实际用来执行加密操作
            Cipher cipher = Cipher.getInstance(Algorithm + "/CBC/PKCS5Padding");

            // 初始化Cipher对象
            cipher.init(Cipher.DECRYPT_MODE, skey,new IvParameterSpec(iv));

            // 解密数据，返回解密后数据
            return cipher.doFinal(src);

        }catch (Exception e) {
            Log4j_android.getInstance().error("CBCDecrypt", e);
            return null;
        }
    }


    public static String CBCEncrypt(String data){
        String sourceString = data;
        try {
            // Key and IV are read from Constant on each call, so changes there take effect on the
            // next call.
            byte[] key = Constant.Des_key.getBytes("utf-8");
            byte[] iv = Constant.Des_iv.getBytes("utf-8");

            byte[] source = data.getBytes("utf-8");

            byte[] enEncrypt = CBCEncrypt(source,key,iv);
            // URL encoding turns any '+', '/' or '=' in the Base64 text into percent escapes ('+'
            // becomes %2B), so the result can travel in a URL or form body.
            sourceString = URLEncoder.encode(Base64.encode(enEncrypt), "utf-8");

        } catch (Exception e) {
            Log4j_android.getInstance().error("CBCDecrypt", e);
        }
        return sourceString;
    }


    /**
     * Reverses CBCEncrypt(String): URL-decode, Base64-decode, decrypt, then build UTF-8 text. If
     * the byte decrypt returns null, the String constructor throws NullPointerException, so on any
     * failure data comes back unchanged.
     */
    public static String CBCDecrypt(String data){
        String sourceString = data;
        try {

            byte[] enEncrypt = Base64.decode(URLDecoder.decode(data,"utf-8"));

            byte[] key = Constant.Des_key.getBytes("utf-8");
            byte[] iv = Constant.Des_iv.getBytes("utf-8");

            byte[] decryptSource = CBCDecrypt(enEncrypt,key,iv);
            sourceString = new String(decryptSource,"utf-8");
        } catch (Exception e) {
            Log4j_android.getInstance().error("CBCDecrypt", e);
        }
        return sourceString;
    }

    /**
     * Encrypts a fixed JSON text and prints its Base64 and URL-encoded forms. It then decodes and
     * decrypts them and prints the recovered text, mirroring the String wrappers with local key
     * and IV values.
     */
    public static void main(String[] args)
    {

        try {
            byte[] key = "".getBytes("utf-8");
            byte[] iv = "IMAT56&*".getBytes("utf-8");
            byte[] source = "{\"sid\":\"第一部分\",\"stitle\":\"個人資料\",\"id\":\"1\",\"title\":\"[記錄性別]\",\"repeat\":1,\"type\":1,\"width\":20,\"items\":[{\"id\":\"1\",\"text\":\"男\",\"column\":{\"type\":1,\"format\":\"#REP0#\",\"count\":1}},{\"id\":\"2\",\"text\":\"女\",\"column\":{\"type\":1,\"format\":\"#REP0#\",\"count\":1}}],\"checkjump\":[\"1:-1:2\"]}".getBytes("utf-8");

            byte[] enEncrypt = CBCEncrypt(source,key,iv);
            String base64_str = Base64.encode(enEncrypt);


            System.out.println(""+base64_str);


            String repStr = URLEncoder.encode(base64_str, "utf-8");

            System.out.println(""+repStr);
            repStr = URLDecoder.decode(repStr, "utf-8");
             byte[] base64_byte = Base64.decode(repStr);

            byte[] decryptSource = CBCDecrypt(base64_byte,key,iv);
            System.out.println(""+new String(decryptSource,"utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
