/*
 * Maps the one-byte gesture function codes to constants with descriptions, in both directions. The
 * codes are 0 to 7 and 16 and 17, and valueOf(byte) returns UNDEFINED for any other value.
 * toJSONObject gives the same code and message pair that CustomRspEnum produces.
 */
package com.pelrevex.plugin.besall.service.customcmd;

import com.alibaba.fastjson.JSONObject;

public enum GestureEnum  {

    NONE(0, "无功能"),
    MUSIC_PLAY_PAUSE(1, "播放/暂停"),
    MUSIC_PLAY_NEXT(	2, "下一曲"),
    MUSIC_PLAY_PREVIOUS(	3, "上一曲"),
    MUSIC_VOLUME_UP(	4, "音量加"),
    MUSIC_VOLUME_DOWN(	5, "音量减"),
    MUSIC_TTS(	6, "语音助手打开/关闭"),
    MUSIC_PHONE_TTS(	7, "手机自带语音助手打开/关闭"),
    /**
     * The call functions start at 16, so codes 8 to 15 fall through to UNDEFINED in valueOf.
     */
    CALL_OPTIONS(	16, "接听来电/挂断通话"),
    CALL_REJECT(	17, "拒接来电"),
    UNDEFINED(255, "未定义");



    private final byte code;

    private final String message;

    GestureEnum(int code, String message) {
        // The cast keeps the low 8 bits, so UNDEFINED's 255 is held as -1.
        this.code = (byte) code;
        this.message = message;
    }

    public byte getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * This overloads the built-in valueOf(String) by parameter type; a byte of -1 (0xFF) matches
     * no earlier branch and reaches the final else, which also returns UNDEFINED.
     */
    public static GestureEnum valueOf(byte code) {
        if (code == NONE.getCode()) {
            return NONE;
        } else if (code == MUSIC_PLAY_PAUSE.getCode()) {
            return MUSIC_PLAY_PAUSE;
        } else if (code == MUSIC_PLAY_NEXT.getCode()) {
            return MUSIC_PLAY_NEXT;
        } else if (code == MUSIC_PLAY_PREVIOUS.getCode()) {
            return MUSIC_PLAY_PREVIOUS;
        } else if (code == MUSIC_VOLUME_UP.getCode()) {
            return MUSIC_VOLUME_UP;
        } else if (code == MUSIC_VOLUME_DOWN.getCode()) {
            return MUSIC_VOLUME_DOWN;
        } else if (code == MUSIC_TTS.getCode()) {
            return MUSIC_TTS;
        } else if (code == MUSIC_PHONE_TTS.getCode()) {
            return MUSIC_PHONE_TTS;
        }  else if (code == CALL_OPTIONS.getCode()) {
            return CALL_OPTIONS;
        } else if (code == CALL_REJECT.getCode()) {
            return CALL_REJECT;
        }else {
            return UNDEFINED;
        }
    }

    /**
     * 将状态转换为JSONObject格式
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        // The code goes in as a Byte, so UNDEFINED appears as -1.
        json.put("code", code);
        json.put("message", message);
        return json;
    }
}
