/*
 * Stand-in for the glasses' Bluetooth SDK's firmware update service. NOT the vendor's update protocol:
 * a plain one of its own over an SPP link to the config's service UUID (BesSdkConstants.BES_OTA_SERVICE_OTA_UUID).
 * Every frame is: type (1 byte), payload length (2 bytes, little-endian), payload.
 *   0x01 CONFIG: the ota_config_* preferences (as SPHelper stored them), UTF-8 "key=value\n" lines, keys sorted
 *   0x02 DATA:   image offset (4 bytes LE), then up to 512 image bytes; from the breakpoint to the end, in order
 *   0x03 END:    image length (4 bytes LE); the whole image has been sent
 * Nothing is read back. Reports: link up -> onStateChangedMessage(666), link failed or lost -> 444, image
 * unreadable -> onErrorMessage(2373), CONFIG not written -> onErrorMessage(2368), progress in percent as it
 * changes, then OTAStatus.STATUS_SUCCEED after END; the link is closed after an error or END.
 */
package com.bes.bessdk.service;

import android.content.Context;

import com.bes.bessdk.service.base.BesBaseService;
import com.bes.bessdk.service.base.BesServiceConfig;
import com.bes.bessdk.service.base.BesServiceListener;
import com.bes.bessdk.utils.SPHelper;
import com.bes.sdk.device.HmDevice;
import com.bes.sdk.ota.OTADfuInfo;
import com.bes.sdk.ota.OTATask;
import com.bes.sdk.ota.RemoteOTAConfig;
import com.bes.sdk.utils.DeviceProtocol;
import com.bes.sdk.utils.OTAStatus;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class BesOtaService extends BesBaseService implements OTATask {

    public static final byte FRAME_CONFIG = 0x01;
    public static final byte FRAME_DATA = 0x02;
    public static final byte FRAME_END = 0x03;
    private static final int CHUNK = 512;

    private RemoteOTAConfig mOtaConfig;
    private OTADfuInfo mDfuInfo;
    private StatusListener mStatusListener;
    private volatile boolean mStopped;

    public BesOtaService(BesServiceConfig config, BesServiceListener listener, Context context) {
        super(config, listener, context);
    }

    @Override
    public void setOtaConfig(RemoteOTAConfig config) {
        mOtaConfig = config;
    }

    /** Connects first if needed; the transfer starts once the link is up. */
    @Override
    public void startDataTransfer(OTADfuInfo info, StatusListener listener) {
        mDfuInfo = info;
        mStatusListener = listener;
        mStopped = false;
        if (totauccess) {
            new Thread(this::transfer, TAG).start();
        } else {
            startConnect(mConfig);
        }
    }

    @Override
    public void stopDataTransfer() {
        mStopped = true;
        disconnected();
    }

    @Override
    public void onStatusChanged(HmDevice device, int state, DeviceProtocol deviceProtocol) {
        super.onStatusChanged(device, state, deviceProtocol);
        if (state == STATE_CONNECTED) {
            new Thread(this::transfer, TAG).start();
        } else if (state == STATE_DISCONNECTED) {
            callBackStateChangedMessage(STATE_DISCONNECTED, "error");
        }
    }

    private void transfer() {
        File file = new File(mOtaConfig.getLocalPath());
        byte[] image = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(image);
        } catch (IOException e) {
            callBackErrorMessage(2373);
            disconnected();
            return;
        }
        if (!sendFrame(FRAME_CONFIG, configText().getBytes(StandardCharsets.UTF_8))) {
            if (!mStopped) {
                callBackErrorMessage(2368);
                disconnected();
            }
            return;
        }
        HmDevice device = mConfig.getDevice();
        int percent = -1;
        for (int offset = mDfuInfo.getBreakpoint(); offset < image.length; offset += CHUNK) {
            int n = Math.min(CHUNK, image.length - offset);
            byte[] payload = new byte[4 + n];
            putInt(payload, offset);
            System.arraycopy(image, offset, payload, 4, n);
            if (mStopped || !sendFrame(FRAME_DATA, payload)) {
                return;
            }
            int p = (int) ((offset + n) * 100L / image.length);
            if (p != percent) {
                percent = p;
                mStatusListener.onOTAProgressChanged(p, device);
            }
        }
        byte[] end = new byte[4];
        putInt(end, image.length);
        if (mStopped || !sendFrame(FRAME_END, end)) {
            return;
        }
        mStatusListener.onOTAStatusChanged(OTAStatus.STATUS_SUCCEED, device);
        disconnected();
    }

    private String configText() {
        Map<String, ?> prefs = mContext.getSharedPreferences(SPHelper.FILE_NAME, Context.MODE_PRIVATE).getAll();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : new TreeMap<>(prefs).entrySet()) {
            if (e.getKey().startsWith("ota_config_")) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
        }
        return sb.toString();
    }

    private boolean sendFrame(byte type, byte[] payload) {
        byte[] frame = new byte[3 + payload.length];
        frame[0] = type;
        frame[1] = (byte) payload.length;
        frame[2] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        return sendData(frame, 5000);
    }

    private static void putInt(byte[] bytes, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
    }
}
