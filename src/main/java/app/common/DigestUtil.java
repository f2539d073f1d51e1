/*
 * Computes message digests with java.security.MessageDigest and renders them as uppercase hex. The
 * calls chain as md5, then md5Salted, then digestHex, then digest, then toHex. When a salt is
 * given, its bytes are fed into the digest before the message, so the hash covers the salt
 * followed by the message.
 */
package app.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Description:消息摘要工具类
 */
public class DigestUtil {

    /**
     * 转换字节数组为16进制字串
     *
     * @param bytes 字节数组
     * @return 字符串
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns a signed byte into 0..255, so -1 becomes "ff" and never a
            // long negative form.
            String byt = Integer.toHexString(b & 0xFF);
            // Single-digit values get a leading zero, for example 10 becomes "0A", so each byte
            // always takes exactly two characters.
            if (byt.length() == 1) {
                sb.append("0");
            }
            sb.append(byt.toUpperCase());
        }
        return sb.toString();
    }

    public static String digestHex(@NonNull String algoName, @NonNull String message, @Nullable String salt) {
        // The salt is encoded with the platform default charset, while the message is always
        // encoded as UTF-8.
        byte[] saltBytes = salt == null ? null : salt.getBytes();
        return DigestUtil.toHex(digest(algoName, message.getBytes(StandardCharsets.UTF_8), saltBytes));
    }

    /**
     * 对字符串进行消息摘要
     *
     * @param algoName 算法名称
     * @param message  加密报文
     * @param salt     盐值
     * @return 消息摘要
     */
    public static byte[] digest(@NonNull String algoName, @NonNull byte[] message, @Nullable byte[] salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algoName);
            // An empty salt is skipped, so it gives the same result as null.
            if (salt != null && salt.length > 0) {
                digest.update(salt);
            }
            return digest.digest(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * MD5 加密(32byte)
     *
     * @param message 加密报文
     * @return 消息摘要
     */
    public static String md5Salted(@NonNull String message, @Nullable String salt) {
        return digestHex("MD5", message, salt);
    }

    /**
     * MD5 加密(32byte)
     *
     * @param message 加密报文
     * @return 消息摘要
     */
    public static String md5(@NonNull String message) {
        return md5Salted(message, null);
    }
}
