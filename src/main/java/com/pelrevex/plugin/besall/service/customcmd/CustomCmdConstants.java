/*
 * Holds the opcodes for setting and getting custom commands, the custom-command folder name and
 * three integer codes.
 */
package com.pelrevex.plugin.besall.service.customcmd;

public class CustomCmdConstants {

    public static final short OP_TOTA_SET_CUSTOMER_CMD = 0x6308;
    public static final short OP_TOTA_GET_CUSTOMER_CMD = 0x6309;

    public static final String CUSTOM_CMD_SAVE_FOLDER = "CustomCmd";

    public static final int GET_CUSTOMER_CMD = 0x3000;
    public static final int FileCode = 0x2000;
    public static final int RSSI_START = 0x1000;
}
