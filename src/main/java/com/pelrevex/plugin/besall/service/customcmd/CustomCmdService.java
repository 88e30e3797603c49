/*
 * Sends a custom binary command set over a BES SDK device connection and turns the device's
 * replies into results for a uni-app JavaScript layer. Each public request method checks the
 * connection flag totauccess, builds a frame with generateCMD, fills its payload bytes and sends
 * it through sendCustomCommand. Only if the send succeeds does it park the caller's callback in a
 * field kept for that command. Incoming chunks reach onDataReceived, which routes MIC audio to a
 * reassembly buffer and Opus decoding, and everything else to handleOtherCommands. That method
 * matches the reply's command code, answers the parked callback and clears the field, while wear
 * and touch events go to the listener set by registerGlobalCallback. Each command has a single
 * callback field, so a repeat request made before the reply replaces the earlier callback.
 */
package com.pelrevex.plugin.besall.service.customcmd;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bes.bessdk.service.base.BesBaseService;
import com.bes.bessdk.service.base.BesServiceConfig;
import com.bes.bessdk.service.base.BesServiceListener;
import com.bes.bessdk.utils.ArrayUtil;
import com.bes.sdk.device.HmDevice;
import com.bes.sdk.message.BaseMessage;
import com.bes.sdk.utils.DeviceProtocol;
import com.pelrevex.plugin.besall.model.Result;
import com.pelrevex.plugin.besall.utils.ByteTool;
import com.pelrevex.plugin.besall.utils.CallbackUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.qiujuer.opus.OpusDecoder;

/**
 * Relies on BesBaseService for the connection flag totauccess, mConfig, TAG, sendData and the
 * callBack* reporting helpers, none of which are declared in this class. The per-command callback
 * fields are plain instance fields with no locking.
 */
public class CustomCmdService extends BesBaseService {

    /**
     * Because the constructor starts the connection, a new instance begins connecting at once. The
     * request methods still refuse to send anything until totauccess becomes true.
     */
    public CustomCmdService(BesServiceConfig config, BesServiceListener listener, Context baseContext) {
        super(config, listener, baseContext);
        startConnect(config);
    }

    @Override
    public void onStatusChanged(HmDevice device, int state, DeviceProtocol deviceProtocol) {
        // The base handler runs first, so its own state handling is done before state 444 is
        // passed on as an error message.
        super.onStatusChanged(device, state, deviceProtocol);
        if (state == 444) {
            callBackStateChangedMessage(444, "error");
        }
    }

    /**
     * 生成CMD
     */
    private byte[] generateCMD(int cmdCode, int length) {
        // CMD_LEN
        int cmdLen = length + 11;
        // Frame layout built here: bytes 0-1 are 0xAA 0xC0, bytes 2-3 DATA_LEN, bytes 4-5 0x00
        // 0x05, bytes 6-7 the command code, byte 8 0xFF, bytes 9 to length+8 the payload, then
        // 0xCC 0xCC. The total size is length + 11, so a one-byte payload gives 12 bytes. New
        // arrays start zeroed, and callers write the payload after this returns, so any payload
        // byte they leave unset is sent as 0.
        byte[] cmd = new byte[cmdLen];

        // Header
        System.arraycopy(header, 0, cmd, 0, header.length);

        // DATA_LEN: 2个字节，写在第 2~3 字节
        int dataLen = length + 5;
        // DATA_LEN counts every byte after the 6-byte header. For length 1 it is 6, and 12 - 6 =
        // 6, the same relation handleOtherCommands checks on replies. It overwrites the two zero
        // placeholder bytes copied from header. A length above 65530 makes intTo2BytesBigEndian
        // throw before anything is sent.
        byte[] dataLenBytes = intTo2BytesBigEndian(dataLen);
        System.arraycopy(dataLenBytes, 0, cmd, 2, dataLenBytes.length);
        
        // CMD_Code: 2个字节
        byte[] cmdCodeBytes = intTo2BytesBigEndian(cmdCode);
        // The code is written big-endian, so 0x6003 puts 0x60 at byte 6 and 0x03 at byte 7.
        // onDataReceived and handleOtherCommands read the code back from these same two bytes.
        System.arraycopy(cmdCodeBytes, 0, cmd, 6, cmdCodeBytes.length);

        // 第 8 字节固定为 0xFF
        cmd[8] = (byte) 0xFF;
        
        // Payload 从第 9 字节开始，由调用方填充
        
        // 包尾 0xCC 0xCC
        cmd[length + 9] = (byte) 0xCC;
        // The tail sits right after the last payload byte. With length 20 the payload ends at byte
        // 28, and the tail fills bytes 29 and 30, the last two of the 31-byte array.
        cmd[length + 10] = (byte) 0xCC;

        return cmd;
    }

    /**
     * Bytes 2 and 3 are placeholders that generateCMD replaces with DATA_LEN. Bytes 0-1 and 4-5
     * are the fixed values that handleOtherCommands and validateSinglePacket test on every
     * incoming frame.
     */
    private final static byte[] header = {(byte) 0xAA, (byte) 0xC0, 0x00, 0x00, 0x00, 0x05};
    /**
     * Public, static and mutable, so every CustomCmdService and every MIC packet share this one
     * decoder. Any state it keeps between frames carries across packets and instances.
     */
    public static OpusDecoder decoder = new OpusDecoder(16000, 1);
    /**
     * Static scratch space of 3200 bytes, made of five 640-byte slots. processSingleMicPacket
     * decodes into it and copies out of it for every packet, and all instances share it.
     */
    private static final byte[] pcm = new byte[640 * 5]; // 每个包最多解码5帧，每帧640字节PCM

    /**
     * Splits a value into its high byte then its low byte, so 300 (0x012C) gives {0x01, 0x2C}.
     * Values outside 0 to 65535 throw IllegalArgumentException instead of wrapping, so a payload
     * length or command code that is too large fails while the frame is being built.
     */
    public static byte[] intTo2BytesBigEndian(int value) {
        if (value < 0 || value > 0xFFFF) {
            throw new IllegalArgumentException("Value must fit in 2 bytes (0~65535)");
        }
        return new byte[] {
                (byte) ((value >>> 8) & 0xFF),   // 高字节
                (byte) (value & 0xFF)            // 低字节
        };
    }

    /**
     * 获取设备信息功能
     */
    private UniJSCallback deviceInfoCallback;
    /**
     * Sends request 0x6001, whose reply is answered and cleared by the 0x6001 branch of
     * handleOtherCommands. The callback is stored only after a successful send, so a failed send
     * is answered at once and leaves nothing parked.
     */
    public void getDeviceInfo(UniJSCallback callback) {
        // A closed connection is reported straight to the caller; nothing is sent and no field
        // changes.
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        // A zero-length payload gives an 11-byte frame: header, DATA_LEN 5, code 0x60 0x01, 0xFF,
        // then the 0xCC 0xCC tail.
        byte[] cmd = generateCMD(0x6001, 0);
        if (sendCustomCommand(cmd)) {
            // Only one request per command can be pending. Calling again before the reply
            // overwrites this field, and the single reply then goes to the newer callback.
            deviceInfoCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 获取所有手势功能
     */
    private UniJSCallback getAllGesturesCallback;
    /**
     * Same request pattern as getDeviceInfo, using command 0x6002. The reply carries 14 gesture
     * bytes, which the 0x6002 branch maps through GestureEnum.
     */
    public void getAllGestures(UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        byte[] cmd = generateCMD(0x6002, 0);
        if (sendCustomCommand(cmd)) {
            getAllGesturesCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 设置所有手势功能
     */
    private UniJSCallback setGestureCallback;
    /**
     * All 14 keys must be present; the first missing key is reported by name and nothing is sent.
     * The values are not range-checked. The order of the byte writes below, not the key order in
     * data, decides which frame position each value takes.
     */
    public void setGestureSetting(JSONObject data, UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }

        if (!data.containsKey("leftMusicDoubleClick")) {
            callback.invoke(new Result<>(false, "参数错误：leftMusicDoubleClick"));
            return;
        }
        byte leftMusicDoubleClick = data.getByteValue("leftMusicDoubleClick");

        if (!data.containsKey("leftMusicThirdClick")) {
            callback.invoke(new Result<>(false, "参数错误：leftMusicThirdClick"));
            return;
        }

        byte leftMusicThirdClick = data.getByteValue("leftMusicThirdClick");

        if (!data.containsKey("leftMusicLongClick")) {
            callback.invoke(new Result<>(false, "参数错误：leftMusicLongClick"));
            return;
        }
        byte leftMusicLongClick = data.getByteValue("leftMusicLongClick");

        if (!data.containsKey("leftMusicFrontSlide")) {
            callback.invoke(new Result<>(false, "参数错误：leftMusicFrontSlide"));
            return;
        }
        byte leftMusicFrontSlide = data.getByteValue("leftMusicFrontSlide");

        if (!data.containsKey("leftMusicBackSliding")) {
            callback.invoke(new Result<>(false, "参数错误：leftMusicBackSliding"));
            return;
        }
        byte leftMusicBackSliding = data.getByteValue("leftMusicBackSliding");

        if (!data.containsKey("rightMusicDoubleClick")) {
            callback.invoke(new Result<>(false, "参数错误：rightMusicDoubleClick"));
            return;
        }
        byte rightMusicDoubleClick = data.getByteValue("rightMusicDoubleClick");

        if (!data.containsKey("rightMusicThirdClick")) {
            callback.invoke(new Result<>(false, "参数错误：rightMusicThirdClick"));
            return;
        }
        byte rightMusicThirdClick = data.getByteValue("rightMusicThirdClick");

        if (!data.containsKey("rightMusicLongClick")) {
            callback.invoke(new Result<>(false, "参数错误：rightMusicLongClick"));
            return;
        }
        byte rightMusicLongClick = data.getByteValue("rightMusicLongClick");

        if (!data.containsKey("rightMusicFrontSlide")) {
            callback.invoke(new Result<>(false, "参数错误：rightMusicFrontSlide"));
            return;
        }
        byte rightMusicFrontSlide = data.getByteValue("rightMusicFrontSlide");

        if (!data.containsKey("rightMusicBackSliding")) {
            callback.invoke(new Result<>(false, "参数错误：rightMusicBackSliding"));
            return;
        }
        byte rightMusicBackSliding = data.getByteValue("rightMusicBackSliding");

        if (!data.containsKey("callDoubleClick")) {
            callback.invoke(new Result<>(false, "参数错误：callDoubleClick"));
            return;
        }
        byte callDoubleClick = data.getByteValue("callDoubleClick");

        if (!data.containsKey("callLongClick")) {
            callback.invoke(new Result<>(false, "参数错误：callLongClick"));
            return;
        }
        byte callLongClick = data.getByteValue("callLongClick");

        if (!data.containsKey("leftMusicPinch")) {
            callback.invoke(new Result<>(false, "参数错误：leftMusicPinch"));
            return;
        }
        byte leftMusicPinch = data.getByteValue("leftMusicPinch");

        if (!data.containsKey("rightMusicPinch")) {
            callback.invoke(new Result<>(false, "参数错误：rightMusicPinch"));
            return;
        }
        byte rightMusicPinch = data.getByteValue("rightMusicPinch");

        // A 20-byte payload gives a 31-byte frame, but only bytes 9 to 22 are filled below, so
        // bytes 23 to 28 stay 0. The order matches the order in which the 0x6002 reply is parsed,
        // shifted by one because replies carry a status byte at 9 and their data from 10.
        byte[] cmd = generateCMD(0x6003, 20);
        cmd[9] = leftMusicDoubleClick;
        cmd[10] = leftMusicThirdClick;
        cmd[11] = leftMusicLongClick;
        cmd[12] = leftMusicFrontSlide;
        cmd[13] = leftMusicBackSliding;

        cmd[14] = rightMusicDoubleClick;
        cmd[15] = rightMusicThirdClick;
        cmd[16] = rightMusicLongClick;
        cmd[17] = rightMusicFrontSlide;
        cmd[18] = rightMusicBackSliding;

        cmd[19] = callDoubleClick;
        cmd[20] = callLongClick;

        cmd[21] = leftMusicPinch;
        cmd[22] = rightMusicPinch;

        if (sendCustomCommand(cmd)) {
            setGestureCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 获取自动断开连接时间功能
     */
    private UniJSCallback getReconnectionTimeCallback;
    /**
     * Command 0x6008 with no payload. The reply's byte 10 is returned as an unsigned value from 0
     * to 255.
     */
    public void getReconnectionTime(UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        byte[] cmd = generateCMD(0x6008, 0);
        if (sendCustomCommand(cmd)) {
            getReconnectionTimeCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 设备自动断开连接时间功能
     */
    private UniJSCallback setReconnectionTimeCallback;
    /**
     * The key must exist, but its value is not range-checked. The int is cast to a byte, so only
     * its low 8 bits are sent: 300 goes out as 44 (300 - 256).
     */
    public void setReconnectionTime(JSONObject data, UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }

        // Extract the time value from the JSONObject
        if (!data.containsKey("time")) {
            callback.invoke(new Result<>(false, "参数错误：time"));
            return;
        }
        int hour = data.getIntValue("time");

        byte[] cmd = generateCMD(0x6009, 1);
        cmd[9] = (byte) hour;

        if (sendCustomCommand(cmd)) {
            setReconnectionTimeCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 恢复出厂设置功能
     */
    private UniJSCallback setFactoryResetCallback;
    /**
     * Command 0x600A with no payload; the callback receives only the success or failure status of
     * the reply.
     */
    public void setFactoryReset(UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        byte[] cmd = generateCMD(0x600A, 0);
        if (sendCustomCommand(cmd)) {
            setFactoryResetCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 播放提示音功能
     */
    private UniJSCallback setPlayToneCallback;
    /**
     * The type key is required, and it is sent as a one-byte payload of command 0x600C.
     */
    public void setPlayTone(JSONObject data, UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }

        // Extract the type value from the JSONObject
        if (!data.containsKey("type")) {
            callback.invoke(new Result<>(false, "参数错误：type"));
            return;
        }
        int type = data.getIntValue("type");

        byte[] cmd = generateCMD(0x600C, 1);
        // Only 1 and 2 are sent as themselves. Any other type, including 0 or a negative number,
        // is sent as 0, so an unknown type still produces a request rather than an error.
        switch (type) {
            case 1:
                cmd[9] = (byte) 0x01;
                break;
            case 2:
                cmd[9] = (byte) 0x02;
                break;
            default:
                cmd[9] = (byte) 0x00;
                break;
        }

        if (sendCustomCommand(cmd)) {
            setPlayToneCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 发送心跳功能
     */
    private UniJSCallback sendHeartBeatCallback;
    /**
     * Command 0x600D with no payload. Its reply carries the left and right battery levels at bytes
     * 10 and 11, which the 0x600D branch returns as a JSON object.
     */
    public void sendHeartBeat(UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        byte[] cmd = generateCMD(0x600D, 0);
        if (sendCustomCommand(cmd)) {
            sendHeartBeatCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * mic开关
     */
    private final AtomicBoolean isRecordingRealTime = new AtomicBoolean(false);
    /**
     * Receives decoded audio, decode errors and device-side MIC errors from processSingleMicPacket
     * and handleMicData. While it is null, incoming MIC packets are still reassembled and
     * validated, but their audio is not decoded or passed on.
     */
    private UniJSCallback micDataCallback;
    /**
     * When the switch is turned on, this holds the same callback as micDataCallback. The 0x600E
     * reply branch clears it, while micDataCallback stays set.
     */
    private UniJSCallback setMicSwitchCallback;
    /**
     * Type 1 turns the microphone stream on and type 0 turns it off. Any other value is rejected
     * before a frame is sent.
     */
    public void setMicSwitch(JSONObject data, UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        // 先判断类型
        if (!data.containsKey("type")) {
            callback.invoke(new Result<>(false, "参数错误：type"));
            return;
        }
        byte type = data.getByteValue("type");

        byte[] cmd = generateCMD(0x600E, 1);
        // When turning on, the audio callback and flag are installed before sending, so they are
        // already in place when the device's first audio arrives. The failure branch below undoes
        // exactly these two steps if the send fails.
        if (type == 1) {
            cmd[9] = (byte) 0x01;
            // 设置麦克风数据回调
            micDataCallback = callback;
            // 启动实时录音标志
            isRecordingRealTime.set(true);
        } else if (type == 0) {
            // Turning off drops the audio callback at once, before the device confirms. MIC
            // packets still arriving after this are no longer decoded.
            cmd[9] = (byte) 0x00;
            // 关闭实时录音标志
            isRecordingRealTime.set(false);
            // 清除麦克风数据回调
            micDataCallback = null;
        } else {
            callback.invoke(new Result<>(false, "参数错误：type 必须为 0 或 1"));
            return;
        }

        if (sendCustomCommand(cmd)) {
            setMicSwitchCallback = callback;
        } else {
            // Only the on case needs undoing. An off request that fails to send still leaves the
            // flag off and the audio callback cleared.
            if (type == 1) {
                isRecordingRealTime.set(false);
                micDataCallback = null;
            }
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 设置TTS语音播放完成同步
     */
    private UniJSCallback setTTSPlayCompleteSyncCallback;
    /**
     * Command 0x6017 with no payload; the callback receives only the reply status.
     */
    public void setTTSPlayCompleteSync(UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        byte[] cmd = generateCMD(0x6017, 0);
        if (sendCustomCommand(cmd)) {
            setTTSPlayCompleteSyncCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 播放暂停控制
     */
    private UniJSCallback setPlaybackControlsCallback;
    /**
     * Type must be 0 or 1. A missing key and an out-of-range value get different error messages,
     * and neither sends a frame.
     */
    public void setPlaybackControls(JSONObject data, UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }

        // Extract the type value from the JSONObject
        if (!data.containsKey("type")) {
            callback.invoke(new Result<>(false, "未传入参数：type(0-暂停，1-播放)"));
            return;
        }
        byte type = data.getByteValue("type");
        byte[] cmd = generateCMD(0x6018, 1);
        if (type == 0) {
            cmd[9] = (byte) 0x00;
        } else if (type == 1) {
            cmd[9] = (byte) 0x01;
        } else {
            callback.invoke(new Result<>(false, "参数错误：type(0-暂停，1-播放)"));
            return;
        }

        if (sendCustomCommand(cmd)) {
            setPlaybackControlsCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 获取佩戴状态
     */
    private UniJSCallback getWearStatusCallback;
    /**
     * Command 0x601A with no payload; a failed send here reports the wear-status failure text. The
     * reply's byte 10 is passed on as a raw byte, not masked to 0-255.
     */
    public void getWearStatus(UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        byte[] cmd = generateCMD(0x601A, 0);
        if (sendCustomCommand(cmd)) {
            getWearStatusCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "佩戴状态获取失败"));
        }
    }

    /**
     * 时间同步
     */
    private UniJSCallback setTimeSyncCallback;
    /**
     * No key is required here. Year goes out as two big-endian bytes at 9-10, so 513 becomes 0x02,
     * 0x01, and the five one-byte fields follow at 11-15, filling the 7-byte payload exactly.
     */
    public void syncDateTime(JSONObject jsonObj, UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        byte[] cmd = generateCMD(0x6100, 7);
        int y = jsonObj.getIntValue("year");
        cmd[9] = (byte)(y >> 8);
        cmd[10] = (byte)y;
        // A missing field is sent as 0, as a missing year is.
        cmd[11] = jsonObj.getByteValue("month");
        cmd[12] = jsonObj.getByteValue("day");
        cmd[13] = jsonObj.getByteValue("hour");
        cmd[14] = jsonObj.getByteValue("min");
        cmd[15] = jsonObj.getByteValue("sec");

        if (sendCustomCommand(cmd)) {
            setTimeSyncCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * IMU校准功能
     */
    private UniJSCallback imuCalibrationCallback;
    /**
     * Command 0x6101 with no payload; success or failure comes back through the 0x6101 branch.
     */
    public void imuCalibration(UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        byte[] cmd = generateCMD(0x6101, 0);
        if (sendCustomCommand(cmd)) {
            imuCalibrationCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * IMU状态功能
     */
    private UniJSCallback imuGetSwitchCallback;
    /**
     * Command 0x6102 with no payload; the reply's byte 10 is handed back as a raw byte.
     */
    public void imuGetSwitch(UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        byte[] cmd = generateCMD(0x6102, 0);
        if (sendCustomCommand(cmd)) {
            imuGetSwitchCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * IMU开关设置功能
     */
    private UniJSCallback imuSetSwitchCallback;
    /**
     * type has no presence check. getIntValue yields 0 for a missing key, and any value other than
     * 1 is sent as 0, so a request without the key still sends 0.
     */
    public void imuSetSwitch(JSONObject data, UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }

        int type = data.getIntValue("type");
        byte[] cmd = generateCMD(0x6103, 1);
        if (type == 1) {
            cmd[9] = (byte) 0x01;
        } else {
            cmd[9] = (byte) 0x00;
        }

        if (sendCustomCommand(cmd)) {
            imuSetSwitchCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 从指定时间往前获取步行数历史
     */
    private UniJSCallback imuGetHistoryStepsCallback;
    /**
     * days goes out as the single payload byte at position 9. The reply's data bytes are returned
     * unparsed by the 0x6104 branch.
     */
    public void imuGetHistorySteps(JSONObject data, UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        // A missing "days" key sends 0, as in imuGetHistoryFatigue.
        byte days = data.getByteValue("days");
        byte[] cmd = generateCMD(0x6104, 1);
        cmd[9] = days;
        if (sendCustomCommand(cmd)) {
            imuGetHistoryStepsCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 获取当天走步数
     */
    private UniJSCallback imuGetTheDayStepsCallback;
    /**
     * Command 0x6105 with no payload; the reply payload after the status byte is returned as a raw
     * byte array.
     */
    public void imuGetTheDaySteps(UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        byte[] cmd = generateCMD(0x6105, 0);
        if (sendCustomCommand(cmd)) {
            imuGetTheDayStepsCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 获取当天头部下垂时间变化趋势
     */
    private UniJSCallback imuGetHeadDownTimeCallback;
    /**
     * Command 0x6106 with no payload. The reply holds a 16-bit big-endian value, which the 0x6106
     * branch rebuilds into an int.
     */
    public void imuGetHeadDownTime(UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        byte[] cmd = generateCMD(0x6106, 0);
        if (sendCustomCommand(cmd)) {
            imuGetHeadDownTimeCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 设置头部下垂检测间隔
     */
    private UniJSCallback imuSetHeadDownTimeCallback;
    /**
     * min is sent as two big-endian bytes, so 300 becomes 0x01, 0x2C. The masks keep only the low
     * 16 bits of larger values rather than throwing, and a missing key sends 0.
     */
    public void imuSetHeadDownTime(JSONObject data, UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        int min = data.getIntValue("min");
        byte[] cmd = generateCMD(0x6107, 2);
        cmd[9] = (byte)((min >> 8) & 0xFF);
        cmd[10] = (byte)(min & 0xFF);
        if (sendCustomCommand(cmd)) {
            imuSetHeadDownTimeCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 颈椎功能模块参数与IMU数据同步
     */
    private UniJSCallback imuNeckSportsCallback;
    /**
     * Status, flag and a 16-bit count fill bytes 9 to 12 of a 10-byte payload, and bytes 13 to 18
     * stay 0. The count is split high byte first, so 258 becomes 0x01, 0x02. Missing keys are sent
     * as 0.
     */
    public void imuNeckSports(JSONObject data, UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        byte status = data.getByteValue("status");
        byte flag = data.getByteValue("flag");
        int num = data.getIntValue("num");
        byte[] cmd = generateCMD(0x6108, 10);
        cmd[9] = status;
        cmd[10] = flag;
        cmd[11] = (byte)((num >> 8) & 0xFF);
        cmd[12] = (byte)(num & 0xFF);

        if (sendCustomCommand(cmd)) {
            imuNeckSportsCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 开启 / 停止 佩戴体验保护模式颈椎检测评估
     */
    private UniJSCallback imuNeckAssessCallback;
    /**
     * Only the first of the 10 payload bytes carries data. The flag is written after the zeroing
     * loop, so it is the value left at byte 9.
     */
    public void imuNeckAssess(JSONObject data, UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        byte flag = data.getByteValue("flag");
        byte[] cmd = generateCMD(0x6109, 10);
        for (int i = 0; i < 10; i++) {
            cmd[9 + i] = 0; // Filling the 10-byte field with zeros
        }
        cmd[9] = flag; // Set the first byte of the 10-byte field with flag
        if (sendCustomCommand(cmd)) {
            imuNeckAssessCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 从指定时间往前获取疲劳状态历史
     */
    private UniJSCallback imuGetHistoryFatigueCallback;
    /**
     * Same frame shape as imuGetHistorySteps, using command 0x610A. The reply payload comes back
     * as raw bytes.
     */
    public void imuGetHistoryFatigue(JSONObject data, UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        byte days = data.getByteValue("days");
        byte[] cmd = generateCMD(0x610A, 1);
        cmd[9] = days;
        if (sendCustomCommand(cmd)) {
            imuGetHistoryFatigueCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    /**
     * 获取当天疲劳状态
     */
    private UniJSCallback imuGetTheDayFatigueCallback;
    /**
     * Command 0x610B with no payload; the 0x610B branch returns the reply payload as raw bytes.
     */
    public void imuGetTheDayFatigue(UniJSCallback callback) {
        if (!totauccess) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        byte[] cmd = generateCMD(0x610B, 0);
        if (sendCustomCommand(cmd)) {
            imuGetTheDayFatigueCallback = callback;
        } else {
            callback.invoke(new Result<>(false, "发送失败"));
        }
    }

    // 发送录音类型（0 或 1），其他值不发送
    public void sendYCRecordType(int status) {
        // Fire and forget: no callback is stored and the send result is ignored. A closed
        // connection returns silently instead of reporting an error.
        if (!totauccess) {
            return;
        }
        byte[] cmd = generateCMD(0x601B, 1);
        if (status == 0) {
            cmd[9] = (byte) 0x00;
            sendCustomCommand(cmd);
        } else if (status == 1) {
            cmd[9] = (byte) 0x01;
            sendCustomCommand(cmd);
        }
    }

    /**
    * 获取设备返回的数据处理类
    */
    @Override
    public void onDataReceived(BaseMessage baseMessage) {
        // The base class sees every chunk first; this method then decides between MIC reassembly
        // and command replies. getMsgContent is cast to a byte array, so a message carrying any
        // other content type throws a ClassCastException here.
        super.onDataReceived(baseMessage);
        byte[] data = (byte[]) baseMessage.getMsgContent();
        // Every chunk is logged in hex before any filtering, audio chunks included.
        Log.i(TAG, "chen onDataReceived: -----" + ArrayUtil.toHex(data));

        // TOTA 连接模式下
        if (mConfig.getTotaConnect()) {
            // 如果还未成功连接，则跳过数据处理
            if (!totauccess) {
                // In TOTA mode, chunks that arrive before the connection is marked ready are
                // dropped without touching the MIC buffer.
                return;
            }
        }

        // The rest of a MIC packet split across chunks completes the one being reassembled.
        if (micDataBuffer.size() > 0) {
            // Pending bytes take priority. While any remain, each chunk is appended to the buffer
            // whatever its command code, and handleOtherCommands is not called for it.
            handleMicData(data);
            return;
        }

        // 检查是否是MIC数据（根据data[6-7]的命令码）
        if (data.length >= 8) {
            // The command code sits at bytes 6-7, big-endian, the same place generateCMD writes
            // it. Chunks reading 0x600F here start the MIC reassembly buffer.
            int cmdCode = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);

            // MIC命令码是0x600F
            if (cmdCode == 0x600F) {
                // A MIC chunk never reaches handleOtherCommands, which has no 0x600F case.
                handleMicData(data);
                return;
            }
        }

        // 其他常规命令处理
        handleOtherCommands(data);
    }

    /**
     * 处理其他非MIC命令
     */
    private void handleOtherCommands(byte[] data) {
        // Twelve bytes is the smallest reply read here: the 6 header bytes, the code at 6-7, byte
        // 8, the status at 9 and the two-byte tail. A shorter chunk is only logged. Replies are
        // matched by command code alone, so a reply answers whichever callback is parked for that
        // code.
        if (data.length >= 12) {
            // DATA_LEN must equal the byte count after the header, so a 14-byte reply must read 8.
            // A chunk holding only part of a reply fails this test and is dropped, because only
            // MIC data is reassembled.
            int len = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            if (len != data.length - 6) {
                Log.d(TAG, "数据长度不对，无效返回");
                return;
            }
            if (data[0] == (byte) 0xAA && data[1] == (byte) 0xC0 && data[4] == 0 && data[5] == 5) {
                int cmdCode = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
                // The status byte at 9 is decoded once for all branches. Reply data starts at byte
                // 10, one past where request payloads start.
                CustomRspEnum cre = CustomRspEnum.valueOf(data[9]);
                // Each branch follows one pattern. On a non-success status it sends the status
                // object and clears the parked callback; otherwise it parses bytes from 10 on,
                // answers and clears. Codes with no case fall to default and are ignored, which
                // leaves any parked callback in place.
                switch (cmdCode) {
                    case 0x6001:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(deviceInfoCallback, globalCallback, false, "结果返回失败-设备信息获取（0x6001）", cre.toJSONObject());
                            deviceInfoCallback = null;
                            return;
                        }

                        byte fwVer1 = data[10];
                        byte fwVer2 = data[11];
                        byte fwVer3 = data[12];
                        byte fwVer4 = data[13];
                        // Each version byte is formatted as a signed decimal by %d, so the four
                        // bytes 1, 2, 3 and 4 give the text 1.2.3.4.
                        String version = String.format(Locale.CHINA, "%d.%d.%d.%d", fwVer1, fwVer2, fwVer3, fwVer4);

                        byte leftBattery = data[14];
                        byte rightBattery = data[15];

                        // The serial number is the 17 bytes from 16 to 32, decoded as US-ASCII and
                        // kept as-is, with no trimming.
                        byte[] snData = Arrays.copyOfRange(data, 16, 33);
                        Log.d(TAG, "snBytes = " + ByteTool.Bytes2Hex(snData));
                        String sn = new String(snData, StandardCharsets.US_ASCII);

                        JSONObject deviceInfo = new JSONObject();
                        deviceInfo.put("version", version);
                        // Battery bytes are masked with 0xFF, so 0xC8 is reported as 200 rather
                        // than -56.
                        deviceInfo.put("leftBattery", leftBattery & 0xFF);
                        deviceInfo.put("rightBattery", rightBattery & 0xFF);
                        deviceInfo.put("sn", sn);
                        Log.d(TAG, deviceInfo.toJSONString());
                        CallbackUtils.invoke2Web(deviceInfoCallback, globalCallback, true, "结果返回成功-设备信息获取（0x6001）", deviceInfo);
                        deviceInfoCallback = null;
                        break;
                    case 0x6002:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(getAllGesturesCallback, globalCallback, false, "结果返回失败-所有手势获取（0x6002）", cre.toJSONObject());
                            getAllGesturesCallback = null;
                            return;
                        }

                        // The 14 gesture bytes at 10 to 23 follow the same order in which
                        // setGestureSetting writes its payload at 9 to 22.
                        GestureEnum leftMusicDoubleClick = GestureEnum.valueOf(data[10]);
                        GestureEnum leftMusicThirdClick = GestureEnum.valueOf(data[11]);
                        GestureEnum leftMusicLongClick = GestureEnum.valueOf(data[12]);
                        GestureEnum leftMusicFrontSlide = GestureEnum.valueOf(data[13]);
                        GestureEnum leftMusicBackSliding = GestureEnum.valueOf(data[14]);

                        GestureEnum rightMusicDoubleClick = GestureEnum.valueOf(data[15]);
                        GestureEnum rightMusicThirdClick = GestureEnum.valueOf(data[16]);
                        GestureEnum rightMusicLongClick = GestureEnum.valueOf(data[17]);
                        GestureEnum rightMusicFrontSlide = GestureEnum.valueOf(data[18]);
                        GestureEnum rightMusicBackSliding = GestureEnum.valueOf(data[19]);

                        GestureEnum callDoubleClick = GestureEnum.valueOf(data[20]);
                        GestureEnum callLongClick = GestureEnum.valueOf(data[21]);

                        GestureEnum leftMusicPinch = GestureEnum.valueOf(data[22]);
                        GestureEnum rightMusicPinch = GestureEnum.valueOf(data[23]);

                        JSONObject allGestures = new JSONObject();
                        allGestures.put("leftMusicDoubleClick", leftMusicDoubleClick.toJSONObject());
                        allGestures.put("leftMusicThirdClick", leftMusicThirdClick.toJSONObject());
                        allGestures.put("leftMusicLongClick", leftMusicLongClick.toJSONObject());
                        allGestures.put("leftMusicFrontSlide", leftMusicFrontSlide.toJSONObject());
                        allGestures.put("leftMusicBackSliding", leftMusicBackSliding.toJSONObject());
                        allGestures.put("rightMusicDoubleClick", rightMusicDoubleClick.toJSONObject());
                        allGestures.put("rightMusicThirdClick", rightMusicThirdClick.toJSONObject());
                        allGestures.put("rightMusicLongClick", rightMusicLongClick.toJSONObject());
                        allGestures.put("rightMusicFrontSlide", rightMusicFrontSlide.toJSONObject());
                        allGestures.put("rightMusicBackSliding", rightMusicBackSliding.toJSONObject());
                        allGestures.put("callDoubleClick", callDoubleClick.toJSONObject());
                        allGestures.put("callLongClick", callLongClick.toJSONObject());
                        allGestures.put("leftMusicPinch", leftMusicPinch.toJSONObject());
                        allGestures.put("rightMusicPinch", rightMusicPinch.toJSONObject());

                        CallbackUtils.invoke2Web(getAllGesturesCallback, globalCallback, true, "结果返回成功-所有手势获取（0x6002）", allGestures);
                        getAllGesturesCallback = null;
                        break;
                    case 0x6003:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(setGestureCallback, globalCallback, false, "结果返回失败-所有手势设置（0x6003）", cre.toJSONObject());
                            setGestureCallback = null;
                            return;
                        }
                        CallbackUtils.invoke2Web(setGestureCallback, globalCallback, true, "设置成功-所有手势设置（0x6003）");
                        setGestureCallback = null;
                        break;
                    case 0x600B:
                        // This branch passes a null request callback, so the touch value in byte
                        // 10 goes only to the global listener.
                        byte touchVal = data[10];
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(null, globalCallback, false, "结果返回失败-触摸捏事件（0x600B）", cre.toJSONObject());
                            return;
                        }
                        CallbackUtils.invoke2Web(null, globalCallback, true, "设置成功-触摸捏事件（0x600B）", touchVal);
                        break;
                    case 0x6008:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(getReconnectionTimeCallback, globalCallback, false, "结果返回失败-自动断开连接时间获取（0x6008）", cre.toJSONObject());
                            getReconnectionTimeCallback = null;
                            return;
                        }
                        // Byte 10 is masked to 0-255 before it is returned.
                        byte hour = data[10];
                        CallbackUtils.invoke2Web(getReconnectionTimeCallback, globalCallback, true, "设置成功-自动断开连接时间获取（0x6008）", hour & 0xFF);
                        getReconnectionTimeCallback = null;
                        break;
                    case 0x6009:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(setReconnectionTimeCallback, globalCallback, false, "结果返回失败-自动断开连接时间设置（0x6009）", cre.toJSONObject());
                            setReconnectionTimeCallback = null;
                            return;
                        }
                        CallbackUtils.invoke2Web(setReconnectionTimeCallback, globalCallback, true, "设置成功-自动断开连接时间设置（0x6009）");
                        setReconnectionTimeCallback = null;
                        break;
                    case 0x600A:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(setFactoryResetCallback, globalCallback, false, "结果返回失败-恢复出厂设置（0x600A）", cre.toJSONObject());
                            setFactoryResetCallback = null;
                            return;
                        }
                        CallbackUtils.invoke2Web(setFactoryResetCallback, globalCallback, true, "设置成功-恢复出厂设置（0x600A）");
                        setFactoryResetCallback = null;
                        break;
                    case 0x600C:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(setPlayToneCallback, globalCallback, false, "结果返回失败-播放提示音（0x600C）", cre.toJSONObject());
                            setPlayToneCallback = null;
                            return;
                        }
                        CallbackUtils.invoke2Web(setPlayToneCallback, globalCallback, true, "设置成功-播放提示音（0x600C）");
                        setPlayToneCallback = null;
                        break;
                    case 0x600D:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(sendHeartBeatCallback, globalCallback, false, "结果返回失败-心跳（0x600D）", cre.toJSONObject());
                            sendHeartBeatCallback = null;
                            return;
                        }
                        // Left and right levels sit at bytes 10 and 11 and are masked to 0-255,
                        // the same way as in the 0x6001 reply.
                        byte leftLevel = data[10];
                        byte rightLevel = data[11];

                        JSONObject ret = new JSONObject();
                        ret.put("leftBattery", leftLevel & 0xff);
                        ret.put("rightBattery", rightLevel & 0xff);
                        CallbackUtils.invoke2Web(sendHeartBeatCallback, globalCallback, true, "设置成功-心跳（0x600D）", ret);
                        sendHeartBeatCallback = null;
                        break;
                    case 0x600E:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(setMicSwitchCallback, globalCallback, false, "结果返回失败", cre.toJSONObject());
                            setMicSwitchCallback = null;
                            return;
                        }
                        // This uses the keep-alive variant because, for type 1, the same JS
                        // callback is also stored as micDataCallback and keeps receiving audio
                        // after this answer.
                        CallbackUtils.invoke2WebAndKeepAlive(setMicSwitchCallback, globalCallback, true, "设置成功");
                        setMicSwitchCallback = null;
                        break;
                    case 0x6017:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(setTTSPlayCompleteSyncCallback, globalCallback, false, "结果返回失败-客户语音助手TTS播放完成同步（0x6017）", cre.toJSONObject());
                            setTTSPlayCompleteSyncCallback = null;
                            return;
                        }
                        CallbackUtils.invoke2Web(setTTSPlayCompleteSyncCallback, globalCallback, true, "设置成功-客户语音助手TTS播放完成同步（0x6017）");
                        setTTSPlayCompleteSyncCallback = null;
                        break;
                    case 0x6018:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(setPlaybackControlsCallback, globalCallback, false, "结果返回失败-播放暂停控制(0x6018) 0-暂停，1-播放", cre.toJSONObject());
                            setPlaybackControlsCallback = null;
                            return;
                        }
                        CallbackUtils.invoke2Web(setPlaybackControlsCallback, globalCallback, true, "设置成功-播放暂停控制(0x6018) 0-暂停，1-播放");
                        setPlaybackControlsCallback = null;
                        break;
                    case 0x601A:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(getWearStatusCallback, globalCallback, false, "佩戴状态获取失败", cre.toJSONObject());
                            getWearStatusCallback = null;
                            return;
                        }
                        byte wearTag = data[10];
                        CallbackUtils.invoke2Web(getWearStatusCallback, globalCallback, true, "获取成功(0-摘下，1-佩戴)", wearTag);
                        getWearStatusCallback = null;
                        break;
                    case 0x6019:
                        // Wear events arrive without a request, so they go to wearCallback through
                        // invokeAndKeepAlive, which keeps the JS callback usable for the next
                        // event. A failed status also clears wearCallback, so later wear events
                        // are dropped until registerGlobalCallback runs again.
                        if (cre != CustomRspEnum.SUCCESS) {
                            if (wearCallback != null) {
                                wearCallback.invokeAndKeepAlive(new Result<>(false, "结果返回失败-佩戴事件(0x6019) 回调  0-摘下，1-佩戴", cre.toJSONObject()));
                                wearCallback = null;
                            }
                            return;
                        }
                        byte wearTag2 = data[10];
                        if (wearCallback != null) {
                            wearCallback.invokeAndKeepAlive(new Result<>(true, "回调成功-佩戴事件(0x6019) 回调  0-摘下，1-佩戴", wearTag2));
                        }
                        break;
                    case 0x6100:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(setTimeSyncCallback, globalCallback, false, "结果返回失败", cre.toJSONObject());
                            setTimeSyncCallback = null;
                            return;
                        }
                        CallbackUtils.invoke2Web(setTimeSyncCallback, globalCallback, true, "设置成功");
                        setTimeSyncCallback = null;
                        break;
                    case 0x6101:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(imuCalibrationCallback, globalCallback, false, "结果返回失败", cre.toJSONObject());
                            imuCalibrationCallback = null;
                            return;
                        }
                        CallbackUtils.invoke2Web(imuCalibrationCallback, globalCallback, true, "设置成功");
                        imuCalibrationCallback = null;
                        break;
                    case 0x6102:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(imuGetSwitchCallback, globalCallback, false, "结果返回失败", cre.toJSONObject());
                            imuGetSwitchCallback = null;
                            return;
                        }
                        // The switch byte is passed on unmasked.
                        byte imuSwitch = data[10];
                        CallbackUtils.invoke2Web(imuGetSwitchCallback, globalCallback, true, "获取成功", imuSwitch);
                        imuGetSwitchCallback = null;
                        break;
                    case 0x6103:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(imuSetSwitchCallback, globalCallback, false, "结果返回失败", cre.toJSONObject());
                            imuSetSwitchCallback = null;
                            return;
                        }
                        CallbackUtils.invoke2Web(imuSetSwitchCallback, globalCallback, true, "设置成功");
                        imuSetSwitchCallback = null;
                        break;
                    case 0x6104:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(imuGetHistoryStepsCallback, globalCallback, false, "结果返回失败", cre.toJSONObject());
                            imuGetHistoryStepsCallback = null;
                            return;
                        }
                        // History data is everything between the status byte and the tail. For a
                        // 20-byte reply that is bytes 10 to 17, eight bytes, returned unparsed.
                        byte[] imuGetHistoryStepsData = Arrays.copyOfRange(data, 10, data.length - 2);
                        CallbackUtils.invoke2Web(imuGetHistoryStepsCallback, globalCallback, true, "获取成功", imuGetHistoryStepsData);
                        imuGetHistoryStepsCallback = null;
                        break;
                    case 0x610B:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(imuGetTheDayFatigueCallback, globalCallback, false, "结果返回失败", cre.toJSONObject());
                            imuGetTheDayFatigueCallback = null;
                            return;
                        }
                        // Same payload cut as the history branches: the status byte and tail are
                        // removed, and the rest is returned raw.
                        byte[] imuGetTheDayFatigueData = Arrays.copyOfRange(data, 10, data.length - 2);
                        CallbackUtils.invoke2Web(imuGetTheDayFatigueCallback, globalCallback, true, "设置成功", imuGetTheDayFatigueData);
                        imuGetTheDayFatigueCallback = null;
                        break;
                    case 0x610A:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(imuGetHistoryFatigueCallback, globalCallback, false, "结果返回失败", cre.toJSONObject());
                            imuGetHistoryFatigueCallback = null;
                            return;
                        }
                        byte[] imuGetHistoryFatigueData = Arrays.copyOfRange(data, 10, data.length - 2);
                        CallbackUtils.invoke2Web(imuGetHistoryFatigueCallback, globalCallback, true, "设置成功", imuGetHistoryFatigueData);
                        imuGetHistoryFatigueCallback = null;
                        break;
                    case 0x6105:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(imuGetTheDayStepsCallback, globalCallback, false, "结果返回失败", cre.toJSONObject());
                            imuGetTheDayStepsCallback = null;
                            return;
                        }
                        byte[] imuGetTheDayStepsData = Arrays.copyOfRange(data, 10, data.length - 2);
                        CallbackUtils.invoke2Web(imuGetTheDayStepsCallback, globalCallback, true, "获取成功", imuGetTheDayStepsData);
                        imuGetTheDayStepsCallback = null;
                        break;
                    case 0x6106:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(imuGetHeadDownTimeCallback, globalCallback, false, "结果返回失败", cre.toJSONObject());
                            imuGetHeadDownTimeCallback = null;
                            return;
                        }
                        byte hVal = data[10];
                        byte lVal = data[11];
                        // Bytes 10 and 11 form a big-endian unsigned 16-bit value, so 0x01 and
                        // 0x2C give 300. This is the same layout imuSetHeadDownTime sends.
                        int res = (hVal & 0xFF) << 8 | (lVal & 0xFF);
                        CallbackUtils.invoke2Web(imuGetHeadDownTimeCallback, globalCallback, true, "获取成功", res);
                        imuGetHeadDownTimeCallback = null;
                        break;
                    case 0x6107:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(imuSetHeadDownTimeCallback, globalCallback, false, "结果返回失败", cre.toJSONObject());
                            imuSetHeadDownTimeCallback = null;
                            return;
                        }
                        CallbackUtils.invoke2Web(imuSetHeadDownTimeCallback, globalCallback, true, "设置成功");
                        imuSetHeadDownTimeCallback = null;
                        break;
                    case 0x6108:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(imuNeckSportsCallback, globalCallback, false, "结果返回失败", cre.toJSONObject());
                            imuNeckSportsCallback = null;
                            return;
                        }
                        byte[] imuNeckSportsData = Arrays.copyOfRange(data, 10, data.length - 2);
                        CallbackUtils.invoke2Web(imuNeckSportsCallback, globalCallback, true, "设置成功", imuNeckSportsData);
                        imuNeckSportsCallback = null;
                        break;
                    case 0x6109:
                        if (cre != CustomRspEnum.SUCCESS) {
                            CallbackUtils.invoke2Web(imuNeckAssessCallback, globalCallback, false, "结果返回失败", cre.toJSONObject());
                            imuNeckAssessCallback = null;
                            return;
                        }
                        byte[] imuNeckAssessData = Arrays.copyOfRange(data, 10, data.length - 2);
                        CallbackUtils.invoke2Web(imuNeckAssessCallback, globalCallback, true, "设置成功", imuNeckAssessData);
                        imuNeckAssessCallback = null;
                        break;
                    case 0x6014:
                        if (cre != CustomRspEnum.SUCCESS) {
                            // setEnterPairModeCallback is read and cleared in this branch.
                            CallbackUtils.invoke2Web(setEnterPairModeCallback, globalCallback, false, "结果返回失败-设置眼镜进入配对（0x6014）", cre.toJSONObject());
                            setEnterPairModeCallback = null;
                            return;
                        }
                        CallbackUtils.invoke2Web(setEnterPairModeCallback, globalCallback, true, "设置成功-设置眼镜进入配对（0x6014）");
                        setEnterPairModeCallback = null;
                        break;
                    default:
                        break;
                }
            } else {
                // The header test compares only bytes 0, 1, 4 and 5, since bytes 2-3 were already
                // checked as DATA_LEN.
                Log.d(TAG, "数据格式不对，无效返回");
            }
        } else {
            Log.d(TAG, "数据长度不够，无效返回");
        }
    }

    // 用于累积不完整的数据包
    private ByteArrayOutputStream micDataBuffer = new ByteArrayOutputStream();

    /**
     * Appends the chunk, cuts as many whole packets as the buffer holds from the front, and
     * validates and decodes each one. Any trailing unfinished bytes are kept for the next chunk.
     * Between calls the buffer holds only that unfinished remainder, and while it is non-empty
     * onDataReceived sends the next chunk here.
     */
    private void handleMicData(byte[] data) {
        try {
            // 将新数据添加到缓冲区
            micDataBuffer.write(data, 0, data.length);
            
            // 检查缓冲区是否包含完整的数据包
            byte[] bufferData = micDataBuffer.toByteArray();
            // processedLength is the start of the next unscanned packet within bufferData.
            int processedLength = 0;
            
            // 循环处理缓冲区中的所有完整数据包
            while (processedLength < bufferData.length) {
                // 寻找当前数据包的结束
                int packetEnd = -1;
                // DATA_LEN in bytes 2-3 counts the bytes after the 6-byte header, once they are here.
                int frameLength = processedLength + 3 < bufferData.length
                        ? (((bufferData[processedLength + 2] & 0xFF) << 8) | (bufferData[processedLength + 3] & 0xFF)) + 6 : 0;
                // The first 0xCC 0xCC pair at or past that length ends a packet, so the pair can also
                // occur inside the audio. The bound is length - 1 so that i+1 stays inside the array.
                for (int i = processedLength; i < bufferData.length - 1; i++) {
                    // 检查包尾 0xCC 0xCC
                    if (bufferData[i] == (byte)0xCC && bufferData[i+1] == (byte)0xCC && i + 2 - processedLength >= frameLength) {
                        // Worked example: a packet with five 40-byte Opus frames at bytes 12 to
                        // 211 has its tail at 212-213, DATA_LEN 208 and frameLength 214. At i =
                        // 212, i + 2 - 0 = 214 >= 214, so packetEnd is 213. A 0xCC 0xCC pair
                        // inside the audio, say at 100, fails the length test and is skipped.
                        packetEnd = i + 1; // 包含包尾的第二个字节
                        break;
                    }
                }
                
                // No qualifying tail means the rest is an unfinished packet, so the loop stops and
                // the remainder is kept below. With fewer than four bytes buffered, frameLength is
                // 0, and the first 0xCC 0xCC pair found would end a packet.
                if (packetEnd == -1) {
                    // 没有找到完整的数据包，等待更多数据
                    break;
                }
                
                // 提取完整的数据包
                int packetLength = packetEnd - processedLength + 1;
                // packetLength counts from the packet start through the second tail byte,
                // inclusive, which is 214 in the example above.
                byte[] packet = new byte[packetLength];
                System.arraycopy(bufferData, processedLength, packet, 0, packetLength);
                
                // 校验数据包
                if (validateSinglePacket(packet)) {
                    // A packet that fails validation is still consumed, because processedLength
                    // moves past it. One bad packet therefore does not block the packets after it.
                    processSingleMicPacket(packet);
                } else {
                    Log.d(TAG, "MIC数据包校验失败，丢弃");
                }
                
                // 移动到下一个数据包
                processedLength += packetLength;
            }
            
            // 清空已处理的数据，保留未处理的部分
            if (processedLength > 0) {
                // When at least one packet was taken, the stream is rebuilt from the leftover
                // bytes. When none was, processedLength is 0 and the buffer keeps everything,
                // which already includes the new chunk.
                if (processedLength < bufferData.length) {
                    // 还有未处理的数据
                    byte[] remainingData = new byte[bufferData.length - processedLength];
                    System.arraycopy(bufferData, processedLength, remainingData, 0, remainingData.length);
                    micDataBuffer.reset();
                    micDataBuffer.write(remainingData, 0, remainingData.length);
                } else {
                    // 所有数据都已处理，清空缓冲区
                    micDataBuffer.reset();
                }
            }
            
        } catch (Exception e) {
            // Any exception drops all buffered bytes, so the next chunk starts fresh and is routed
            // by its own command code in onDataReceived.
            e.printStackTrace();
            if (micDataCallback != null) {
                CallbackUtils.invoke2WebAndKeepAlive(micDataCallback, globalCallback, false, "解码MIC数据失败", e.getMessage());
            }
            // 清空缓冲区
            micDataBuffer.reset();
        }
    }

    /**
     * Checks only a minimum of 12 bytes, the fixed header bytes 0, 1, 4 and 5, and the 0xCC 0xCC
     * tail. DATA_LEN and the command code are not compared here; handleMicData has already used
     * DATA_LEN to choose the tail.
     */
    private boolean validateSinglePacket(byte[] packet) {
        // 检查最小长度
        if (packet.length < 12) {
            Log.d(TAG, "单个数据包长度不足12字节");
            return false;
        }

        // 检查包头
        if (packet[0] != (byte)0xAA || packet[1] != (byte)0xC0 || packet[4] != 0 || packet[5] != 5) {
            Log.d(TAG, "单个数据包包头校验失败");
            return false;
        }

        // 检查包尾
        if (packet.length < 2) {
            Log.d(TAG, "数据包长度不足以检查包尾");
            return false;
        }
        if (packet[packet.length - 2] != (byte)0xCC || packet[packet.length - 1] != (byte)0xCC) {
            Log.d(TAG, "单个数据包包尾校验失败");
            return false;
        }

        return true;
    }

    /**
     * Reads the status at byte 9 and reports a device error if it is not success. On success, it
     * decodes up to five 40-byte Opus frames, starting at byte 12, into the static pcm buffer.
     * Audio is decoded and forwarded only while micDataCallback is set.
     */
    private void processSingleMicPacket(byte[] packet) {
        try {
            CustomRspEnum cre = CustomRspEnum.valueOf(packet[9]);

            if (cre != CustomRspEnum.SUCCESS && micDataCallback != null) {
                CallbackUtils.invoke2WebAndKeepAlive(micDataCallback, globalCallback, false, "设备端MIC数据传输错误", cre.toJSONObject());
            }

            if (micDataCallback != null && cre == CustomRspEnum.SUCCESS) {
                // 每帧 40 字节 Opus，解码为最多 640 字节 PCM
                int offset = 12;
                int frameIndex = 0;
                int totalPcmLen = 0;
                // The loop stops at whichever comes first: fewer than 40 bytes left, five frames
                // done, or a decode result of 0 or less. A 214-byte packet yields five frames at
                // offsets 12, 52, 92, 132 and 172, while a 150-byte packet allows three.
                while (packet.length >= offset + 40 && frameIndex < 5) {
                    // Frame n is written at pcm offset n * 640 with room for 640 bytes, so the
                    // five slots exactly fill the 3200-byte buffer.
                    int decoded = decoder.decode(packet, offset, 40, pcm, frameIndex * 640, 640);
                    if (decoded <= 0) break;
                    totalPcmLen += decoded;
                    offset += 40;
                    frameIndex++;
                }
                // If nothing decoded, nothing is sent to the JS side for this packet.
                if (totalPcmLen <= 0) return;
                // Copying out of pcm before the callback matters because the next packet reuses
                // the same static buffer.
                byte[] result = Arrays.copyOf(pcm, totalPcmLen);
                CallbackUtils.invoke2WebAndKeepAlive(micDataCallback, globalCallback, true, "实时音频数据", result);
            }

        } catch (Exception e) {
            // Unlike the catch in handleMicData, no buffered bytes are discarded here, because
            // this packet has already been cut out of the buffer.
            e.printStackTrace();
            if (micDataCallback != null) {
                CallbackUtils.invoke2WebAndKeepAlive(micDataCallback, globalCallback, false, "解码MIC数据失败", e.getMessage());
            }
        }
    }

    /**
     * 发送自定义命令
     */
    public boolean sendCustomCmd(String text, int type) {
        // The text command is encoded by CustomCmdCMD.SendCustomCmd and sent with the same 5000
        // argument as raw frames. When not connected, error 771 is reported through the base class
        // and false is returned.
        boolean sent = false;
        if (totauccess) {
            byte[] cmd = CustomCmdCMD.SendCustomCmd(text, type);
            sent = sendData(cmd, 5000);
        } else {
            callBackErrorMessage(771);
        }
        return sent;
    }

    /**
     * 发送自定义命令
     */
    public boolean sendCustomCommand(byte[] cmd) {
        // Every request method in this class sends through here, and the boolean result decides
        // whether the caller's callback is parked or failed at once. No framing is added, so cmd
        // must already be a full frame from generateCMD. Error 771 is raised whenever totauccess
        // is false.
        boolean sent = false;
        if (totauccess) {
            sent = sendData(cmd, 5000);
        } else {
            callBackErrorMessage(771);
        }
        return sent;
    }

    /**
     * 注册的监听函数
     */
    private UniJSCallback globalCallback;

    /**
     * A null argument is ignored, leaving any earlier listener in place. Both globalCallback,
     * which is passed to every CallbackUtils call, and wearCallback are set. Calling this again
     * therefore restores a wear callback that was cleared after a failed 0x6019 status.
     */
    public void registerGlobalCallback(UniJSCallback callback) {
        if (callback != null) {
            this.globalCallback = callback;
            // Wear events (0x6019) come to the same listener.
            this.wearCallback = callback;
        }
    }

    /**
     * 设置眼镜进入配对的回调
     */
    private UniJSCallback setEnterPairModeCallback;

    /**
     * 佩戴事件（0x6019）的回调
     */
    private UniJSCallback wearCallback;
}
