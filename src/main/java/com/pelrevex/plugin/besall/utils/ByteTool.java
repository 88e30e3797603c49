/*
 * Converts between hexadecimal text and bytes, using two hex digits per byte.
 */
package com.pelrevex.plugin.besall.utils;

public class ByteTool {
    public static byte Hex2Byte(String h) {
        // Throws NumberFormatException for non-hex text; the cast wraps values above 127, for
        // example "ff" gives -1.
        return (byte) Integer.parseInt(h, 16);
    }

    public static byte[] Hex2Bytes(String s) {
        // An empty string returns null, not an empty array.
        if (s.length() < 1) {
            return null;
        } else {
            byte[] b = new byte[s.length() / 2];
            int i = 0;
            // Reads two characters per step, so "0A1B" gives {0x0A, 0x1B}; an odd-length string
            // throws StringIndexOutOfBoundsException on its last pair.
            for (int m = 0; m < s.length(); m += 2) {
                b[i] = Hex2Byte(s.substring(m, m + 2));
                i++;
            }
            return b;
        }
    }

    public static String Byte2Hex(byte b) {
        // The mask stops sign extension, so -1 becomes "ff" and not "ffffffff"; the padding below
        // turns "a" into "0a".
        String s = Integer.toHexString(b & 0xFF);
        if (s.length() < 2) {
            s = "0" + s;
        }
        return s;
    }

    public static String Bytes2Hex(byte[] b, int start, int end) {
        StringBuilder sb = new StringBuilder();
        if (end > b.length) {
            end = b.length;
        }
        // Emits uppercase hex for indices from start up to, but not including, end. end is
        // clamped to the array length.
        for (int i = start; i < end; i++) {
            sb.append(Byte2Hex(b[i]).toUpperCase());
        }
        return sb.toString();
    }

    public static String Bytes2Hex(byte[] b) {
        return Bytes2Hex(b, 0, b.length);
    }
}
