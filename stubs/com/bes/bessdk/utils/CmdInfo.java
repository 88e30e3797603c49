/* Stand-in for the glasses' Bluetooth SDK: a command packet = opcode (2 bytes LE), data length (2 bytes LE), data. */
package com.bes.bessdk.utils;

public class CmdInfo {

    private final short opcode;
    private final byte[] data;

    public CmdInfo(short opcode, byte[] data) {
        this.opcode = opcode;
        this.data = data;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[4 + data.length];
        bytes[0] = (byte) opcode;
        bytes[1] = (byte) (opcode >> 8);
        bytes[2] = (byte) data.length;
        bytes[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, bytes, 4, data.length);
        return bytes;
    }
}
