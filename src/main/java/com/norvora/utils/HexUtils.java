/*
 * Turns a byte array into lowercase hex, two characters per byte, high nibble first.
 */
package com.norvora.utils;

public class HexUtils {

    /**
     * 字節數組轉小寫十六進制字符串
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xF undoes sign extension: byte -1 gives 15 here, which becomes 'f'.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
