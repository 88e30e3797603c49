/*
 * Builds custom-command packets in shared static buffers: the text is turned into a 256-byte
 * payload, wrapped by CmdInfo with the set-custom-command opcode, and copied into cmdsend, with
 * its first 30 bytes also kept in showinfo. SendCustomCmd returns the static cmdsend array itself,
 * so each call overwrites the contents of any array an earlier call returned.
 */
package com.pelrevex.plugin.besall.service.customcmd;

import android.content.Context;
import android.util.Log;

import com.bes.bessdk.utils.ArrayUtil;
import com.bes.bessdk.utils.CmdInfo;

public class CustomCmdCMD {
    static String TAG = "CustomCmdCMD";

    public static String rssiinfo = "";
    static String startTime = "";

    public static byte[] bytes = new byte[256];
    public static byte[] showinfo = new byte[30];

    public static byte[] cmdsend = new byte[260];

    /**
     * @描述 字符串转为二进制
     */
    public static void cmdchange(String stringcmd) {
        // The string goes through str2HexStr and then toBytes; an encoded result longer than 256
        // bytes makes the copy loop throw ArrayIndexOutOfBoundsException.
        byte[] pkg = ArrayUtil.toBytes(ArrayUtil.str2HexStr(stringcmd));
        bytes = new byte[256];
        for (int i = 0; i < pkg.length; i++) {
            bytes[i] = pkg[i];
        }
    }

    /**
     * @描述 拼接自定义命令
     */
    public static byte[] SendCustomCmd(String text, int type) {
        showinfo = new byte[30];
        bytes = new byte[256];
        // type 0 encodes the text through cmdchange, type 1 parses it with toBytes directly, and
        // any other type leaves the payload as 256 zero bytes.
        if (type == 0) {
            cmdchange(text);
        } else if (type == 1) {
            byte[] pkg = ArrayUtil.toBytes(text);
            for (int i = 0; i < pkg.length; i++) {
                bytes[i] = pkg[i];
            }
        }
        CmdInfo cmdInfo = new CmdInfo(CustomCmdConstants.OP_TOTA_SET_CUSTOMER_CMD, bytes);
        // Each copy takes a prefix of the packet: 30 bytes for showinfo and 260 for cmdsend.
        System.arraycopy(cmdInfo.toBytes(), 0, showinfo, 0, 30);
        System.arraycopy(cmdInfo.toBytes(), 0, cmdsend, 0, 260);
        Log.i(TAG, "SendCustomCmd: ---" + ArrayUtil.toHex(cmdsend));
        return cmdsend;
    }

    public static String receiveData(byte[] args, Context ctx) {
        return "";
    }
}
