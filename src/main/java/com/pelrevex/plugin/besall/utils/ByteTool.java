package com.pelrevex.plugin.besall.utils;

public class ByteTool {
    public static byte Hex2Byte(String h) {
        // Throws NumberFormatException on non-hex text. Larger values keep only their low byte:
        // "1FF" gives (byte) 0xFF, which is -1.
        int n = Integer.parseInt(h, 16);
        return (byte) n;
    }

    public static byte[] Hex2Bytes(String s) {
        // Empty input returns null, not an empty array.
        if (s.length() < 1) {
            return null;
        } else {
            // The length must be even. For "ABC" the array has length 1, and substring(2, 4) then
            // throws.
            byte[] b = new byte[s.length() / 2];
            int i = 0;
            for (int m = 0; m < s.length(); m += 2) {
                String k = s.substring(m, m + 2);
                b[i] = Hex2Byte(k);
                i++;
            }
            return b;
        }
    }

    public static String Byte2Hex(byte b) {
        String s;
        // The mask avoids sign extension: byte -1 gives "ff", not "ffffffff".
        int ch = (int) b & 0xFF;
        s = Integer.toHexString(ch);
        if (s.length() < 2) {
            s = "0" + s;
        }
        return s;
    }

    public static String Bytes2Hex(byte[] b, int len, int offset) {
        int i;
        String s;
        StringBuilder sb = new StringBuilder();
        if (offset > b.length) {
            offset = b.length;
        }
        // Emits uppercase hex for indices from len up to, but not including, offset. offset is
        // clamped to the array length.
        for (i = len; i < offset; i++) {
            s = Byte2Hex(b[i]);
            sb.append(s.toUpperCase());
        }
        return sb.toString();
    }

    public static String Bytes2Hex(byte[] b) {
        return Bytes2Hex(b, 0, b.length);
    }
}
