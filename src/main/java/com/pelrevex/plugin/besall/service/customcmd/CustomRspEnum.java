/*
 * Maps the one-byte result codes of custom commands to constants with descriptions. valueOf(byte)
 * turns a received code into a constant, and toJSONObject turns a constant back into a code and
 * message pair. Codes 0 to 8 each have their own constant, and UNDEFINED covers every other code.
 */
package com.pelrevex.plugin.besall.service.customcmd;

import com.alibaba.fastjson.JSONObject;

/**
 * 自定义命令执行结果
 */
public enum CustomRspEnum {

    SUCCESS(0, "执行成功"),
    FAILED(1, "执行失败，未定义的执行失败"),
    HAND_SHAKE_FAILED(2, "握手失败"),
    DATA_LENGTH_ERROR(3, "数据长度错误"),
    TWS_CONNECT_ERROR(4, "左右耳未连接（TWS未连接）"),
    DATA_CONTENT_ERROR(5, "数据字段非法"),
    CALLING(6, "通话中"),
    CALL_COMING(7, "录音过程中来电"),
    REMOVE(8, "录音过程中检测到摘下"),
    /**
     * 255 is stored as the byte -1, so getCode returns -1 for UNDEFINED.
     */
    UNDEFINED(255, "未定义");

    /**
     * 状态码
     */
    private final byte code;

    /**
     * 状态描述
     */
    private final String message;

    /**
     * 构造函数
     */
    CustomRspEnum(int code, String message) {
        // The cast keeps only the low 8 bits, so an int code above 127 is stored as a negative
        // byte; for example 255 becomes -1.
        this.code = (byte) code;
        this.message = message;
    }

    /**
     * 获取状态码
     */
    public byte getCode() {
        return code;
    }

    /**
     * 获取状态描述
     */
    public String getMessage() {
        return message;
    }

    /**
     * 根据状态码获取对应的实例
     */
    public static CustomRspEnum valueOf(byte code) {
        // This overloads the built-in valueOf(String) by parameter type. Any other code, including
        // -1, yields UNDEFINED.
        if (code == SUCCESS.getCode()) {
            return SUCCESS;
        } else if (code == FAILED.getCode()) {
            return FAILED;
        } else if (code == HAND_SHAKE_FAILED.getCode()) {
            return HAND_SHAKE_FAILED;
        } else if (code == DATA_LENGTH_ERROR.getCode()) {
            return DATA_LENGTH_ERROR;
        } else if (code == TWS_CONNECT_ERROR.getCode()) {
            return TWS_CONNECT_ERROR;
        } else if (code == DATA_CONTENT_ERROR.getCode()) {
            return DATA_CONTENT_ERROR;
        } else if (code == CALLING.getCode()) {
            return CALLING;
        } else if (code == CALL_COMING.getCode()) {
            return CALL_COMING;
        } else if (code == REMOVE.getCode()) {
            return REMOVE;
        } else {
            return UNDEFINED;
        }
    }

    /**
     * 将状态转换为JSONObject格式
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        // The code is stored as a Byte, so the JSON holds -1 for UNDEFINED, not 255.
        json.put("code", code);
        json.put("message", message);
        return json;
    }
}
