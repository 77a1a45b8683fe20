/*
 * Computes a file's MD5 digest by streaming it in 2 KB chunks, then formats the 16 digest bytes as
 * a 32-character lowercase hex string.
 */
package net.alnetro.linkus.helper.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileMd5 {
    /**
     * 获取文件MD5，默认长度为32位
     *
     * @param path 文件路径
     * @return String 结果
     */
    public static String computeMd5(String path) throws IOException, NoSuchAlgorithmException {
        String sign = "";
        File file = new File(path);
        // A path that does not exist returns the initial empty sign rather than throwing.
        if (file.exists()) {
            MessageDigest digest = getMd5Digest();
            InputStream inputStream = new FileInputStream(file);
            byte[] buf = new byte[1024*2];
            int len = 0;
            while ((len = inputStream.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            inputStream.close();
            byte[] signArray = digest.digest();
            sign = toHex(signArray);
        }
        return sign;
    }

    /**
     * toHex 16进制转化
     *
     * @param buffer byte[] 字符缓存
     * @return String 字符串
     */
    private static String toHex(byte[] buffer) {
        // Each byte gives two characters, high nibble first; e.g. 0x3A becomes "3a". Exactly 16
        // bytes are read, the MD5 digest length, and j advances twice per byte to fill all 32
        // slots.
        char[] hexChar = {'0', '1', '2', '3', '4', '5', '6',
                '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] hexs = new char[32];
        int bit;
        for (int i = 0, j = 0; i < 16; i++, j++) {
            bit = (buffer[i] & 0xf0) >>> 4;
            hexs[j] = hexChar[bit];
            bit = buffer[i] & 0x0f;
            hexs[++j] = hexChar[bit];
        }
        return new String(hexs);
    }

    /**
     * getMd5Digest 获取MD5摘要
     *
     * @return MessageDigest 摘要
     * @throws NoSuchAlgorithmException 异常
     */
    private static MessageDigest getMd5Digest() throws NoSuchAlgorithmException {
        // A NoSuchAlgorithmException from getInstance passes up to computeMd5's caller.
        MessageDigest digest = MessageDigest.getInstance("MD5");
        return digest;
    }
}
