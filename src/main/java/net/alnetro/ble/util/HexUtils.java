/*
 * Turns a byte array into lowercase hex text with two digits per byte; null or empty input returns
 * null rather than an empty string.
 */
package net.alnetro.ble.util;

public class HexUtils {

    public static String toHexString(byte[] data) {
        String result = null;
        StringBuilder sb = new StringBuilder("");
        if (data != null && data.length > 0) {
            int len = data.length;
            for (int i = 0; i < len; i++) {
                // 得到每一个字节 
                // 十六进制与0xff相与后，最多只有两位  
                String sHex = Integer.toHexString(0xFF & data[i]);
                // 如果是一位的话，补0  
                if (sHex.length() < 2) {
                    // For example, 0x0A gives "a", which is padded to "0a" so every byte takes
                    // exactly two characters.
                    sb.append(0);
                }
                sb.append(sHex);
            }

            result = sb.toString();
        }

        return result;
    }

}
