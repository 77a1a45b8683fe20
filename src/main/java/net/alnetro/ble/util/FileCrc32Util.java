/*
 * Computes a file's CRC32 by streaming it in 1024-byte chunks, returning the unsigned 32-bit
 * result in a long.
 */
package net.alnetro.ble.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class FileCrc32Util {
    public static long computeFileCrc32(String inputFile) throws IOException {
        InputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile));
        CRC32 crc = new CRC32();
        int cnt;
        byte[] buf = new byte[1024];
        while ((cnt = inputStream.read(buf)) != -1) {
            // Only cnt bytes are fed, since the last read may fill less than the buffer.
            crc.update(buf, 0, cnt);
        }
        inputStream.close();

        return crc.getValue();
    }
}
