/* Stand-in for the glasses' Bluetooth SDK: hex text <-> bytes. */
package com.bes.bessdk.utils;

import java.nio.charset.StandardCharsets;

public class ArrayUtil {

    /** "AA C0 05" or "aac005" -> {0xAA, 0xC0, 0x05}; white space is skipped, a lone last digit dropped. */
    public static byte[] toBytes(String hex) {
        String s = hex.replaceAll("\\s", "");
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The text's UTF-8 bytes as hex, for toBytes: "Hi" -> "4869". */
    public static String str2HexStr(String str) {
        return toHex(str.getBytes(StandardCharsets.UTF_8));
    }

    /** {0xAA, 0xC0} -> "AAC0". */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
