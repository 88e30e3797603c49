/*
 * Records PCM audio through AudioRecord and hands each chunk read on a single background thread to
 * a data callback, while start, stop, error and Bluetooth-loss events go to a separate event
 * callback. A start first takes audio focus, then chooses between the Bluetooth SCO path and the
 * phone mic. The SCO path may wait for a CONNECTED broadcast before creating the AudioRecord, and
 * it falls back to the phone mic after a 4 s timeout or an early DISCONNECTED. The flags
 * scoConnected, scoStarting, pendingStart and useBluetoothMic are shared by main-handler posts,
 * the two receivers registered in the constructor, and the stop, cleanup and destroy paths.
 */
package com.pelrevex.plugin.besall.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelrevex.plugin.besall.utils.FileLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PCM录音器
 *
 * 封装AudioRecord实现PCM流式录音，支持：
 * 1. 蓝牙SCO模式录音（蓝牙麦克风）
 * 2. 普通模式录音
 * 3. 优雅处理SCO连接延迟
 */
public class PCMRecorder {
    private static final String TAG = "PCMRecorder";
    /**
     * Prefix for lines written through FileLogger, while TAG is used for Logcat.
     */
    private static final String FILE_TAG = "[PCMRecorder]";

    private final Context context;
    private final AudioManager audioManager;
    /**
     * Every delayed action runs on the main looper through this handler: the 200 ms retry, the SCO
     * timeout, the delayed starts and the keep-alive. The handler is private to this instance, so
     * removeCallbacksAndMessages(null) clears all of them at once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs recordingLoop, so a loop submitted by a new start queues behind a loop that
     * has not yet returned.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Written and released on the main thread, but read by the loop thread, which takes a local
     * copy before each read.
     */
    private AudioRecord audioRecord;
    /**
     * The one flag read atomically across threads. The loop runs while it is true, and
     * stopRecording's compareAndSet on it decides which caller performs the teardown.
     */
    private final AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Volatile because both callbacks are read on the loop thread and set from other threads.
     */
    private volatile OnPCMDataCallback dataCallback;
    private volatile OnRecordEventCallback eventCallback;

    // 录音参数
    private int sampleRate = 16000;        // 采样率：16000Hz
    private int channelCount = 1;          // 声道数：单声道
    private int bitsPerSample = 16;        // 位深：16bit
    /**
     * The default 3200 bytes is 100 ms of audio at 16000 Hz mono 16-bit (16000 × 2 × 0.1).
     * doStartRecording recomputes it as max(minimum buffer, 3200).
     */
    private int bufferSize = 3200;         // 缓冲区大小

    // 蓝牙相关
    private boolean useBluetoothMic = false;
    /**
     * Set only when a CONNECTED broadcast arrives while scoStarting is true. It is cleared by
     * DISCONNECTED, by a physical disconnect, and by the non-concurrent stop and
     * cleanupAudioSession.
     */
    private boolean scoConnected = false;
    /**
     * True from startBluetoothSco until CONNECTED, DISCONNECTED or the timeout. Without it,
     * CONNECTED broadcasts are ignored.
     */
    private boolean scoStarting = false;   // 等待SCO连接中
    /**
     * Used only in log lines. lockBluetoothMicDevice replaces it with the product name of the SCO
     * input it finds.
     */
    private String currentMicDeviceName = "手机内置麦克风";

    // 焦点
    private boolean hasFocus = false;
    private AudioFocusRequest focusRequest;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    // 保活：录音期间定期刷新SCO状态
    private Runnable scoKeepAliveRunnable;

    // 待启动标记（用于SCO连接等待期间）
    private boolean pendingStart = false;

    // 并发模式标记：启动录音时传入，用于区分单独录音/并发录播
    private boolean isConcurrent = false;

    // SCO状态广播接收器
    private BroadcastReceiver scoReceiver;

    // 蓝牙物理断开监听器
    private BroadcastReceiver btDisconnectReceiver;

    public interface OnPCMDataCallback {
        /**
         * micType is 1 for the Bluetooth SCO path and 0 for the phone mic. data is a new array of
         * exactly the bytes read.
         */
        void onPCMData(byte[] data, int micType);
    }

    /**
     * 录音事件回调（状态通知）
     */
    public interface OnRecordEventCallback {
        /**
         * audioDevice is "BLUETOOTH_SCO" or "PHONE_MIC", matching micType 1 or 0.
         */
        void onStarted(int micType, String audioDevice);

        void onStopped();

        /**
         * errorCode is one of ALREADY_RECORDING, FOCUS_DENIED, PARAMS_ERROR, CREATE_ERROR,
         * INIT_FAILED or READ_ERROR.
         */
        void onError(String message, String errorCode);

        /**
         * Fired instead of onStopped when the SCO link drops or an ACL disconnect arrives during
         * Bluetooth recording.
         */
        void onBluetoothDisconnected();
    }

    public PCMRecorder(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Registered here rather than at start, so SCO and ACL broadcasts are handled for the
        // whole life of the instance until destroy unregisters them.
        registerScoReceiver();
        registerBtDisconnectReceiver();
        FileLogger.init(context);
    }

    public void setDataCallback(OnPCMDataCallback callback) {
        this.dataCallback = callback;
    }

    public void setEventCallback(OnRecordEventCallback callback) {
        this.eventCallback = callback;
    }

    public boolean isRecording() {
        return recording.get();
    }

    public boolean isUseBluetoothMic() {
        return useBluetoothMic;
    }

    /**
     * 配置录音参数
     */
    public void configure(int sampleRate, int channelCount, int bitsPerSample) {
        // Out-of-range values fall back to defaults. For example, configure(0, 2, 24) yields 16000
        // Hz, 2 channels and 16 bits. Any channel count other than 1 is later mapped to stereo.
        this.sampleRate = sampleRate > 0 ? sampleRate : 16000;
        this.channelCount = channelCount > 0 ? channelCount : 1;
        this.bitsPerSample = (bitsPerSample == 8 || bitsPerSample == 16) ? bitsPerSample : 16;
    }

    /**
     * 启动录音（默认非并发模式）
     *
     * @return true表示已发起启动（可能异步），false表示同步启动失败
     */
    public boolean startRecording() {
        return startRecording(false);
    }

    /**
     * 启动录音
     *
     * @param isConcurrent true=并发模式(保留SCO链路供播放器复用)，false=单独录音(彻底清理)
     * @return true表示已发起启动（可能异步），false表示同步启动失败
     */
    public boolean startRecording(boolean isConcurrent) {
        // Stored before any check, so stopRecording reads whichever value was passed last.
        this.isConcurrent = isConcurrent;
        Log.i(TAG, "========== 开始录音流程 ==========");
        Log.i(TAG, "并发模式: " + (isConcurrent ? "录播并发" : "单独录音"));
        FileLogger.i(FILE_TAG, "========== 开始录音流程 ==========");
        FileLogger.i(FILE_TAG, "并发模式: " + (isConcurrent ? "录播并发" : "单独录音"));

        // Only an active recording is rejected here. A false return means nothing was scheduled
        // and no focus was taken.
        if (recording.get()) {
            Log.w(TAG, "录音已在进行中，拒绝重复启动");
            FileLogger.w(FILE_TAG, "录音已在进行中，拒绝重复启动");
            if (eventCallback != null) {
                eventCallback.onError("录音已在进行中", "ALREADY_RECORDING");
            }
            return false;
        }

        // 重置等待标记
        pendingStart = false;

        // 检测设备（读取蓝牙Profile连接状态）
        boolean hasBluetooth = isBluetoothHeadsetConnected();
        useBluetoothMic = hasBluetooth;
        Log.i(TAG, "蓝牙检测结果: connected=" + hasBluetooth + ", scoConnected=" + scoConnected);
        Log.i(TAG, "预期使用MIC类型: " + (useBluetoothMic ? "蓝牙SCO麦克风" : "手机内置麦克风"));
        FileLogger.i(FILE_TAG, "蓝牙检测结果: connected=" + hasBluetooth + ", scoConnected=" + scoConnected);
        FileLogger.i(FILE_TAG, "预期使用MIC类型: " + (useBluetoothMic ? "蓝牙SCO麦克风" : "手机内置麦克风"));

        // 先请求音频焦点
        if (!requestAudioFocus()) {
            if (eventCallback != null) {
                eventCallback.onError("无法获取音频焦点", "FOCUS_DENIED");
            }
            return false;
        }

        // 决策：蓝牙已连接→走SCO路由；未连接→200ms后再次检测，仍无蓝牙则使用手机麦克风
        if (useBluetoothMic) {
            Log.i(TAG, ">>> 进入蓝牙MIC录音流程");
            FileLogger.i(FILE_TAG, ">>> 进入蓝牙MIC录音流程");
            startWithBluetoothMic();
        } else {
            // 首次未检测到蓝牙，延迟200ms再次检测
            Log.i(TAG, "首次未检测到蓝牙，200ms后重试...");
            // The retry does nothing if a start is already waiting on SCO or recording has begun
            // in the meantime. Any later failure reaches the caller only through onError, because
            // true has already been returned.
            mainHandler.postDelayed(() -> {
                if (pendingStart || recording.get()) return;

                boolean retryBt = isBluetoothHeadsetConnected();
                Log.i(TAG, "重试蓝牙检测: bt=" + retryBt);
                useBluetoothMic = retryBt;

                if (retryBt) {
                    Log.i(TAG, "重试成功：切换到蓝牙MIC录音流程");
                    FileLogger.i(FILE_TAG, "重试成功：切换到蓝牙MIC录音流程");
                    startWithBluetoothMic();
                } else {
                    currentMicDeviceName = "手机内置麦克风";
                    Log.i(TAG, "确认无蓝牙连接，使用手机内置麦克风");
                    FileLogger.i(FILE_TAG, "确认无蓝牙连接，使用手机内置麦克风");
                    // 无蓝牙时恢复普通模式，关闭扬声器和SCO
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setBluetoothScoOn(false);
                    // 初始化AudioRecord并开始录音
                    doStartRecording();
                }
            }, 200L);
        }
        return true;
    }

    /**
     * 蓝牙录音流程：确保SCO就绪后再启动 AudioRecord
     */
    private void startWithBluetoothMic() {
        // Can already be true when an earlier concurrent-mode stop kept the link, in which case no
        // new SCO setup is needed.
        if (scoConnected) {
            // SCO链路已连接，短暂延迟后直接启动录音
            Log.i(TAG, "[蓝牙MIC] SCO已连接，准备直接启动录音");
            FileLogger.i(FILE_TAG, "[蓝牙MIC] SCO已连接，准备直接启动录音");
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
            // Waits 100 ms after forcing the SCO route before opening the AudioRecord.
            mainHandler.postDelayed(() -> {
                // A second start within these 100 ms finds the first one recording.
                if (recording.get()) return;
                doStartRecording();
            }, 100L);
        } else {
            // 首次启动，需等待SCO就绪后再创建AudioRecord
            Log.i(TAG, "[蓝牙MIC] SCO未连接，开始建立SCO链路...");
            FileLogger.i(FILE_TAG, "[蓝牙MIC] SCO未连接，开始建立SCO链路...");
            // Both flags must be set before startBluetoothSco, because the CONNECTED broadcast
            // acts only when scoStarting is true and starts recording only when pendingStart is
            // true.
            scoStarting = true;
            pendingStart = true;

            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);

            Log.i(TAG, "[蓝牙MIC] 已调用 startBluetoothSco，等待CONNECTED回调...");
            FileLogger.i(FILE_TAG, "[蓝牙MIC] 已调用 startBluetoothSco，等待CONNECTED回调...");

            // 超时保护：4秒后如果SCO还没连接，回退到手机内置MIC
            mainHandler.postDelayed(() -> {
                if (scoStarting && !scoConnected && pendingStart) {
                    Log.e(TAG, "[蓝牙MIC] SCO连接超时(4s)，回退到手机内置麦克风");
                    FileLogger.e(FILE_TAG, "[蓝牙MIC] SCO连接超时(4s)，回退到手机内置麦克风");
                    scoStarting = false;
                    useBluetoothMic = false;
                    audioManager.setBluetoothScoOn(false);
                    fallbackToPhoneMic();
                }
            }, 4000L);
        }
    }

    /**
     * 回退到手机内置MIC
     */
    private void fallbackToPhoneMic() {
        // Clearing pendingStart first makes the fallback run once per start, even if the timeout
        // and a DISCONNECTED broadcast both reach it.
        if (!pendingStart) return;
        pendingStart = false;
        scoStarting = false;
        useBluetoothMic = false;
        currentMicDeviceName = "手机内置麦克风";

        // 确保SCO链路已断开（如果Android正在建连/已连但我们决定放弃，必须释放）
        try {
            // Releases a link that Android may still be setting up, because this start has given
            // up on it.
            audioManager.stopBluetoothSco();
        } catch (Exception e) {
            // ignore
        }
        audioManager.setBluetoothScoOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        // Runs with useBluetoothMic false, so the recording reports micType 0 and skips device
        // locking and keep-alive.
        doStartRecording();
    }

    /**
     * 真正的录音初始化与启动逻辑
     *
     * @return true=启动成功，false=启动失败
     */
    private boolean doStartRecording() {
        // Only a count of exactly 1 is mono. Every other count opens a stereo input.
        int channelConfig = channelCount == 1 ?
                AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int encoding = bitsPerSample == 8 ?
                AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;

        // getMinBufferSize returns a negative error code when the rate, channel and encoding
        // combination is unsupported, which the check below catches.
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
        if (minBufferSize <= 0) {
            // Only focus is released on a setup failure. An SCO link or audio mode set by the
            // Bluetooth path is left as it is.
            cleanupFocusOnly();
            if (eventCallback != null) {
                eventCallback.onError("音频参数不支持", "PARAMS_ERROR");
            }
            return false;
        }

        // For example, a minimum of 1280 gives 3200, and a minimum of 4096 gives 4096.
        bufferSize = Math.max(minBufferSize, 3200);

        // 使用蓝牙MIC时采样率限制为16000Hz
        int actualSampleRate = sampleRate;
        if (useBluetoothMic && sampleRate > 16000) {
            Log.w(TAG, "蓝牙SCO采样率限制为16000Hz（原设置: " + sampleRate + "Hz）");
            FileLogger.w(FILE_TAG, "蓝牙SCO采样率限制为16000Hz（原设置: " + sampleRate + "Hz）");
            actualSampleRate = 16000;
        }

        try {
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    actualSampleRate,
                    channelConfig,
                    encoding,
                    bufferSize
            );
        } catch (Exception e) {
            Log.e(TAG, "创建AudioRecord异常", e);
            FileLogger.e(FILE_TAG, "创建AudioRecord异常: " + e.getMessage());
            cleanupFocusOnly();
            if (eventCallback != null) {
                eventCallback.onError("录音创建异常: " + e.getMessage(), "CREATE_ERROR");
            }
            return false;
        }

        // The constructor can return without throwing but leave the record uninitialized, so the
        // state is checked and the native resources are released.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            cleanupFocusOnly();
            if (eventCallback != null) {
                eventCallback.onError("录音初始化失败", "INIT_FAILED");
            }
            return false;
        }

        // 蓝牙模式：使用setPreferredDevice锁定蓝牙输入设备
        if (useBluetoothMic) {
            // The preferred device is set before startRecording so the first reads already come
            // from the SCO input.
            lockBluetoothMicDevice();
        }

        // 启动录音
        recording.set(true);
        audioRecord.startRecording();

        int micTypeValue = useBluetoothMic ? 1 : 0;
        String audioDeviceStr = useBluetoothMic ? "BLUETOOTH_SCO" : "PHONE_MIC";

        Log.i(TAG, "========================================");
        Log.i(TAG, "✅ 录音已正式启动");
        Log.i(TAG, "📱 当前使用MIC设备: " + currentMicDeviceName);
        Log.i(TAG, "📱 当前使用MIC: " + (useBluetoothMic ? "🎧 蓝牙SCO麦克风" : "📞 手机内置麦克风"));
        Log.i(TAG, "🔧 AudioDevice: " + audioDeviceStr);
        Log.i(TAG, "📊 采样率: " + actualSampleRate + "Hz, 声道: " + channelCount + ", 位深: " + bitsPerSample + "bit");
        Log.i(TAG, "📦 BufferSize: " + bufferSize + " bytes");
        Log.i(TAG, "========================================");

        // doStartRecording runs on the main thread in each path shown (handler posts and broadcast
        // receivers), so onStarted is delivered there.
        if (eventCallback != null) {
            eventCallback.onStarted(micTypeValue, audioDeviceStr);
        }

        // 启动SCO保活
        if (useBluetoothMic) {
            startScoKeepAlive();
        }

        // The loop is submitted last, after onStarted, so data callbacks follow the start event.
        executor.submit(this::recordingLoop);
        return true;
    }

    /**
     * 使用setPreferredDevice锁定蓝牙SCO输入设备
     */
    private void lockBluetoothMicDevice() {
        // The generic name is set first, so it is the one that remains if no SCO input is found or
        // the lookup throws. The keep-alive calls this method again every second.
        currentMicDeviceName = "蓝牙SCO麦克风";
        try {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            Log.d(TAG, "[设备锁定] 检测到 " + devices.length + " 个音频输入设备");

            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                Log.d(TAG, "[设备锁定] 发现设备: type=" + type + "("
                        + getAudioDeviceTypeName(type) + "), name=" + device.getProductName());
                // Takes the first SCO input in the list and stops searching.
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    // 部分设备会抛异常，由下方catch兜底
                    audioRecord.setPreferredDevice(device);
                    currentMicDeviceName = device.getProductName().toString();
                    Log.i(TAG, "[设备锁定] ✅ 已成功锁定蓝牙SCO输入设备: " + currentMicDeviceName);
                    FileLogger.i(FILE_TAG, "[设备锁定] 已成功锁定蓝牙SCO输入设备: " + currentMicDeviceName);
                    return;
                }
            }
            Log.w(TAG, "[设备锁定] ⚠️ 未找到蓝牙SCO输入设备，将由系统自动路由");
            FileLogger.w(FILE_TAG, "[设备锁定] 未找到蓝牙SCO输入设备，将由系统自动路由");
        } catch (Exception e) {
            Log.w(TAG, "[设备锁定] setPreferredDevice失败（厂商不兼容）: " + e.getMessage());
            FileLogger.w(FILE_TAG, "[设备锁定] setPreferredDevice失败: " + e.getMessage());
        }
    }

    /**
     * The names are used only in log lines. Types not listed show as UNKNOWN with the numeric
     * value.
     */
    private String getAudioDeviceTypeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "BUILTIN_MIC";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_USB_DEVICE: return "USB_DEVICE";
            default: return "UNKNOWN(" + type + ")";
        }
    }

    /**
     * 录音循环（后台线程）
     */
    private void recordingLoop() {
        Log.d(TAG, "录音线程启动, bufferSize=" + bufferSize + ", sampleRate=" + sampleRate);
        // The buffer is sized once from bufferSize and reused for every read.
        byte[] buffer = new byte[bufferSize];
        int sendCount = 0;

        while (recording.get()) {
            // A local copy is taken because the main thread may set the field to null at any time.
            // A read on a record released mid-call surfaces as IllegalStateException below.
            AudioRecord record = audioRecord;
            if (record == null) {
                Log.w(TAG, "audioRecord为null，退出录音循环");
                break;
            }
            try {
                // Blocks until up to bufferSize bytes arrive. For example, with 3200 bytes at 16
                // kHz mono 16-bit, each read covers about 100 ms.
                int read = record.read(buffer, 0, bufferSize);

                // A read of 0 falls through every branch and the loop reads again without calling
                // back.
                if (read > 0) {
                    // Each callback receives its own copy, because the buffer is overwritten by
                    // the next read.
                    byte[] pcmData = new byte[read];
                    System.arraycopy(buffer, 0, pcmData, 0, read);
                    sendCount++;

                    // 仅打印前5次，确认数据流
                    if (sendCount <= 5) {
                        Log.i(TAG, "🎤 录音数据流#" + sendCount + " | 大小: " + read
                                + " bytes | 设备: " + currentMicDeviceName
                                + " | MIC类型: " + (useBluetoothMic ? "🎧 蓝牙SCO" : "📞 手机内置")
                                + " | 回调状态: " + (dataCallback != null ? "✅ 已注册" : "❌ 未注册"));
                    }

                    if (dataCallback != null) {
                        dataCallback.onPCMData(pcmData, useBluetoothMic ? 1 : 0);
                    }
                } else if (read == AudioRecord.ERROR_INVALID_OPERATION) {
                    Log.e(TAG, "AudioRecord ERROR_INVALID_OPERATION");
                    break;
                } else if (read == AudioRecord.ERROR_DEAD_OBJECT) {
                    Log.e(TAG, "AudioRecord ERROR_DEAD_OBJECT");
                    break;
                } else if (read == AudioRecord.ERROR) {
                    Log.e(TAG, "AudioRecord ERROR");
                    break;
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "AudioRecord已被释放，退出录音循环");
                break;
            } catch (Exception e) {
                Log.e(TAG, "录音读取异常", e);
                break;
            }
        }
        Log.d(TAG, "录音线程结束, 共发送" + sendCount + "次数据");
        // Only a read error or exception leaves the loop with recording still set: the recorder is
        // stopped as a caller would stop it, so that a later start is accepted, and the error sent.
        if (recording.get()) {
            stopRecording();
            if (eventCallback != null) {
                eventCallback.onError("录音读取失败", "READ_ERROR");
            }
        }
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        pendingStart = false;
        // compareAndSet lets exactly one caller run the teardown and fire onStopped once. A second
        // call, or a call when nothing is recording, only drops a pending start and its focus.
        if (!recording.compareAndSet(true, false)) {
            Log.d(TAG, "录音未在进行中");
            // Also drops a pending start's 4 s timeout, 200 ms retry and delayed starts, so
            // nothing begins after this stop.
            mainHandler.removeCallbacksAndMessages(null);
            abandonAudioFocus();
            return;
        }

        Log.i(TAG, "========== 停止录音流程 ==========");
        Log.i(TAG, "当前MIC类型: " + (useBluetoothMic ? "🎧 蓝牙SCO" : "📞 手机内置"));
        Log.i(TAG, "并发模式: " + (isConcurrent ? "是（保留SCO供播放器复用）" : "否（彻底清理SCO）"));
        FileLogger.i(FILE_TAG, "========== 停止录音流程 ==========");
        FileLogger.i(FILE_TAG, "当前MIC类型: " + (useBluetoothMic ? "蓝牙SCO" : "手机内置"));
        FileLogger.i(FILE_TAG, "并发模式: " + (isConcurrent ? "是" : "否"));

        // The keep-alive is stopped before the record is released, so it never relocks a released
        // record.
        stopScoKeepAlive();

        if (audioRecord != null) {
            try {
                // stop() is called only while actively recording. Release follows in either case.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            } catch (Exception e) {
                Log.w(TAG, "AudioRecord stop异常", e);
            }
            audioRecord.release();
            audioRecord = null;
        }

        // 并发模式下保留SCO链路和audioMode，等播放器停止后统一清理
        // 单独录音时立即清理，恢复正常音频模式
        if (isConcurrent) {
            Log.i(TAG, "[并发模式] 保留SCO链路和audioMode，等待播放器停止后统一清理");
            FileLogger.i(FILE_TAG, "[并发模式] 保留SCO链路和audioMode，等待播放器停止后统一清理");
            abandonAudioFocus();
        } else {
            Log.i(TAG, "[单独录音] 开始彻底清理SCO链路和audioMode");
            FileLogger.i(FILE_TAG, "[单独录音] 开始彻底清理SCO链路和audioMode");
            // stopBluetoothSco is called only when this instance started or holds a link.
            if (scoConnected || scoStarting) {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                Log.i(TAG, "[单独录音] 已断开SCO链路");
                FileLogger.i(FILE_TAG, "[单独录音] 已断开SCO链路");
            }
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            scoConnected = false;
            scoStarting = false;
            abandonAudioFocus();
            Log.i(TAG, "[单独录音] ✅ audioMode已恢复NORMAL，SCO已完全清理");
            FileLogger.i(FILE_TAG, "[单独录音] audioMode已恢复NORMAL，SCO已完全清理");
        }

        // onStopped is sent only from this path. SCO drops and ACL disconnects send
        // onBluetoothDisconnected instead.
        if (eventCallback != null) {
            eventCallback.onStopped();
        }
        Log.d(TAG, "录音已停止");
    }

    /**
     * 统一清理音频会话：断开SCO链路，恢复NORMAL模式并释放音频焦点
     */
    public void cleanupAudioSession() {
        Log.i(TAG, "========== 并发场景统一清理 ==========");
        Log.i(TAG, "当前SCO状态: connected=" + scoConnected + ", starting=" + scoStarting);
        FileLogger.i(FILE_TAG, "========== 并发场景统一清理 ==========");
        FileLogger.i(FILE_TAG, "当前SCO状态: connected=" + scoConnected + ", starting=" + scoStarting);

        // 1. 清理SCO链路
        if (scoConnected || scoStarting) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            Log.i(TAG, "✅ 已断开SCO链路");
            FileLogger.i(FILE_TAG, "已断开SCO链路");
        }

        // 2. 清理 audioMode
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        scoConnected = false;
        scoStarting = false;
        abandonAudioFocus();

        Log.i(TAG, "✅ audioMode已恢复NORMAL，音频会话完全清理");
        FileLogger.i(FILE_TAG, "audioMode已恢复NORMAL，音频会话完全清理");
        Log.i(TAG, "========================================");
    }

    /**
     * 注册SCO状态广播接收器
     */
    private void registerScoReceiver() {
        // Keeps a second call from registering another receiver.
        if (scoReceiver != null) {
            return; // 已注册
        }
        scoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent == null) return;
                String action = intent.getAction();
                if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) return;

                // A broadcast without the state extra is treated as DISCONNECTED.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                handleScoState(state);
            }
        };

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        try {
            // From API 33 the export flag is passed explicitly, because the SCO state broadcast
            // comes from the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(scoReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(scoReceiver, filter);
            }
            Log.d(TAG, "SCO广播已注册（全局常驻）");
        } catch (Exception e) {
            Log.e(TAG, "注册SCO广播失败", e);
        }
    }

    /**
     * 注册蓝牙断开广播接收器
     */
    private void registerBtDisconnectReceiver() {
        if (btDisconnectReceiver != null) {
            return; // 已注册
        }
        btDisconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                // Any ACL disconnect triggers the teardown, whichever remote device it came from,
                // unless the phone's own mic is in use.
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && useBluetoothMic) {
                    Log.w(TAG, "蓝牙设备物理断开 (ACL)");
                    handleBluetoothPhysicalDisconnect();
                }
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(btDisconnectReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(btDisconnectReceiver, filter);
            }
            Log.d(TAG, "蓝牙断开广播已注册（全局常驻）");
        } catch (Exception e) {
            Log.e(TAG, "注册蓝牙断开广播失败", e);
        }
    }

    /**
     * 处理SCO状态变化
     */
    private void handleScoState(int state) {
        // stateName is used only for logging.
        String stateName;
        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_CONNECTED: stateName = "CONNECTED"; break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTING: stateName = "CONNECTING"; break;
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED: stateName = "DISCONNECTED"; break;
            case AudioManager.SCO_AUDIO_STATE_ERROR: stateName = "ERROR"; break;
            default: stateName = "UNKNOWN(" + state + ")"; break;
        }
        Log.i(TAG, "📡 SCO状态变化: " + stateName + " (scoStarting=" + scoStarting + ", pendingStart=" + pendingStart + ")");
        FileLogger.i(FILE_TAG, "SCO状态变化: " + stateName + " (scoStarting=" + scoStarting + ", pendingStart=" + pendingStart + ")");

        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            // 只响应主动建链的SCO回调，忽略幽灵回调
            if (!scoStarting) {
                Log.w(TAG, "⚠️ 忽略非预期的SCO CONNECTED（scoStarting=false，可能是幽灵回调）");
                FileLogger.w(FILE_TAG, "忽略非预期的SCO CONNECTED（scoStarting=false，可能是幽灵回调）");
                return;
            }
            scoConnected = true;
            Log.i(TAG, "✅ SCO链路已建立成功");
            FileLogger.i(FILE_TAG, "SCO链路已建立成功");

            // 只有在等待启动录音时，才开始录音
            if (pendingStart) {
                // Clearing both flags before the delay disarms the 4 s timeout, which requires
                // both to be true.
                scoStarting = false;
                pendingStart = false;
                // 延迟200ms等待链路稳定
                mainHandler.postDelayed(() -> {
                    // 再次检查是否已在录音（防止重复启动）
                    if (recording.get()) {
                        return;
                    }
                    Log.i(TAG, "[SCO就绪] 开始启动录音（使用蓝牙MIC）");
                    FileLogger.i(FILE_TAG, "[SCO就绪] 开始启动录音（使用蓝牙MIC）");
                    doStartRecording();
                }, 200);
            }
        } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            Log.i(TAG, "❌ SCO链路已断开 (wasConnected=" + scoConnected + ", recording=" + recording.get() + ")");
            FileLogger.i(FILE_TAG, "SCO链路已断开 (wasConnected=" + scoConnected + ", recording=" + recording.get() + ")");

            // 记录断开前的连接状态（在修改前读取）
            boolean wasConnected = scoConnected;

            // 无论什么场景，先标记为断开
            scoConnected = false;
            scoStarting = false;

            // 如果等待启动录音失败（建链过程中回调DISCONNECTED）
            if (pendingStart && !wasConnected) {
                Log.w(TAG, "SCO连接失败（立即断开），回退到手机内置麦克风");
                FileLogger.w(FILE_TAG, "SCO连接失败，立即回退到手机麦克风");
                // Removes the pending 4 s timeout, together with every other post on the handler.
                mainHandler.removeCallbacksAndMessages(null);
                fallbackToPhoneMic();
                return;
            }

            // 如果正在录音，SCO断开会导致录音失败
            if (wasConnected && recording.get() && useBluetoothMic) {
                Log.e(TAG, "⚠️ 录音过程中SCO断开！当前使用蓝牙MIC，将停止录音");
                FileLogger.e(FILE_TAG, "录音过程中SCO断开！当前使用蓝牙MIC，将停止录音");
                // Clearing the flag ends the loop, and the loop's final check then sees false, so
                // no READ_ERROR follows. Focus and audio mode are not changed here.
                recording.set(false);
                stopScoKeepAlive();
                if (audioRecord != null) {
                    try { audioRecord.stop(); } catch (Exception ignored) {}
                    audioRecord.release();
                    audioRecord = null;
                }
                if (eventCallback != null) {
                    eventCallback.onBluetoothDisconnected();
                }
            }
        }
    }

    /**
     * 处理蓝牙设备物理断开
     */
    private void handleBluetoothPhysicalDisconnect() {
        Log.e(TAG, "========== 蓝牙设备物理断开 (ACL) ==========");
        Log.e(TAG, "当前录音状态: " + (recording.get() ? "录音中" : "未录音"));
        Log.e(TAG, "当前MIC类型: " + (useBluetoothMic ? "🎧 蓝牙SCO" : "📞 手机内置"));
        FileLogger.e(FILE_TAG, "========== 蓝牙设备物理断开 (ACL) ==========");
        FileLogger.e(FILE_TAG, "当前录音状态: " + (recording.get() ? "录音中" : "未录音"));
        FileLogger.e(FILE_TAG, "当前MIC类型: " + (useBluetoothMic ? "蓝牙SCO" : "手机内置"));

        // Cleared unconditionally, because the ACL receiver only calls this method while
        // useBluetoothMic is true.
        scoConnected = false;
        scoStarting = false;
        stopScoKeepAlive();

        // Captured before the flag is cleared, because it decides below whether the upper layer is
        // notified.
        boolean wasRecording = recording.get();

        // 如果正在录音，必须立即停止（不能用蓝牙MIC继续录音）
        if (wasRecording) {
            Log.e(TAG, "⚠️ 蓝牙断开导致录音强制停止");
            FileLogger.e(FILE_TAG, "蓝牙断开导致录音强制停止");
            // Cleared before release. If the loop's read then throws, it exits without reporting
            // READ_ERROR.
            recording.set(false);
            if (audioRecord != null) {
                try { audioRecord.stop(); } catch (Exception ignored) {}
                audioRecord.release();
                audioRecord = null;
            }
        }

        // 清理系统state
        try {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            Log.e(TAG, "✅ 已清理SCO链路和audioMode");
            FileLogger.i(FILE_TAG, "已清理SCO链路和audioMode");
        } catch (Exception e) {
            Log.e(TAG, "SCO保活异常", e);
            FileLogger.e(FILE_TAG, "SCO保活异常: " + e.getMessage());
            FileLogger.e(FILE_TAG, "断开SCO异常: " + e.getMessage());
        }
        // useBluetoothMic is reset last, so further ACL broadcasts are ignored until a new start
        // chooses Bluetooth again.
        abandonAudioFocus();
        useBluetoothMic = false;

        // 回调通知上层
        if (wasRecording && eventCallback != null) {
            Log.e(TAG, "📢 向上层回调：蓝牙断开事件");
            FileLogger.i(FILE_TAG, "向上层回调：蓝牙断开事件");
            eventCallback.onBluetoothDisconnected();
        }

        Log.e(TAG, "========================================");
    }

    /**
     * 检测蓝牙耳机是否已连接（Profile连接状态或音频输出设备）
     */
    private boolean isBluetoothHeadsetConnected() {
        Log.d(TAG, "[蓝牙检测] 开始检测蓝牙耳机连接状态...");

        // 方式1：通过BluetoothAdapter Profile状态
        try {
            // Any exception in this block falls through to the output-device check below.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                // 检查HEADSET Profile（蓝牙电话/通话，SCO的硬件基础）
                int headsetState = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                int a2dpState = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
                Log.d(TAG, "[蓝牙检测] HEADSET状态: " + getBtStateName(headsetState) + ", A2DP状态: " + getBtStateName(a2dpState));
                FileLogger.d(FILE_TAG, "[蓝牙检测] HEADSET状态: " + getBtStateName(headsetState) + ", A2DP状态: " + getBtStateName(a2dpState));

                if (headsetState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(TAG, "[蓝牙检测] ✅ HEADSET Profile已连接");
                    FileLogger.d(FILE_TAG, "[蓝牙检测] HEADSET Profile已连接");
                    return true;
                }
                // A2DP连接但HEADSET未就绪
                if (a2dpState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(TAG, "[蓝牙检测] ✅ A2DP Profile已连接（上次走单独播放）");
                    FileLogger.d(FILE_TAG, "[蓝牙检测] A2DP Profile已连接（上次走单独播放）");
                    return true;
                }
            } else {
                Log.d(TAG, "[蓝牙检测] 蓝牙适配器不可用或未启用");
                FileLogger.d(FILE_TAG, "[蓝牙检测] 蓝牙适配器不可用或未启用");
            }
        } catch (Exception e) {
            Log.w(TAG, "[蓝牙检测] Profile检测异常", e);
            FileLogger.w(FILE_TAG, "[蓝牙检测] Profile检测异常: " + e.getMessage());
        }

        // 方式2：通过AudioManager获取音频输出设备
        try {
            // Method 2 inspects outputs rather than inputs, so an A2DP-only headset is also
            // counted here.
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            Log.d(TAG, "[蓝牙检测] 检测到 " + devices.length + " 个音频输出设备");
            FileLogger.d(FILE_TAG, "[蓝牙检测] 检测到 " + devices.length + " 个音频输出设备");
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    Log.d(TAG, "[蓝牙检测] ✅ 发现蓝牙输出设备: type="
                            + getAudioDeviceTypeName(device.getType()) + ", name=" + device.getProductName());
                    FileLogger.d(FILE_TAG, "[蓝牙检测] 发现蓝牙输出设备: type="
                            + getAudioDeviceTypeName(device.getType()) + ", name=" + device.getProductName());
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "[蓝牙检测] AudioDeviceInfo检测异常", e);
            FileLogger.w(FILE_TAG, "[蓝牙检测] AudioDeviceInfo检测异常: " + e.getMessage());
        }

        Log.d(TAG, "[蓝牙检测] ❌ 未找到连接的蓝牙耳机");
        FileLogger.d(FILE_TAG, "[蓝牙检测] 未找到连接的蓝牙耳机");
        return false;
    }

    /**
     * 获取蓝牙状态名称
     */
    private String getBtStateName(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED: return "CONNECTED";
            case BluetoothProfile.STATE_CONNECTING: return "CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED: return "DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING: return "DISCONNECTING";
            default: return "UNKNOWN(" + state + ")";
        }
    }

    /**
     * 请求录音焦点
     */
    private boolean requestAudioFocus() {
        // With focus already held, no new request or listener is created and the existing ones are
        // kept for abandonAudioFocus.
        if (hasFocus) return true;

        focusListener = focusChange -> {
            Log.d(TAG, "音频焦点变化: " + focusChange);
            // Only permanent loss clears the flag. Transient loss leaves it set, and no focus
            // change stops the recording.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                hasFocus = false;
            }
        };

        int result;
        // From API 26 the request object is kept so the same object can be abandoned later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            result = audioManager.requestAudioFocus(
                    focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        hasFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        Log.d(TAG, "请求音频焦点: " + (hasFocus ? "成功" : "失败"));
        return hasFocus;
    }

    /**
     * 释放音频焦点
     */
    private void abandonAudioFocus() {
        if (!hasFocus) return;
        try {
            // If abandoning throws, hasFocus stays true and a later call retries.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else if (focusListener != null) {
                audioManager.abandonAudioFocus(focusListener);
            }
            hasFocus = false;
            Log.d(TAG, "已释放音频焦点");
        } catch (Exception e) {
            Log.e(TAG, "释放焦点异常", e);
        }
    }

    /**
     * 轻量级清理（只释放焦点，不断开SCO）
     */
    private void cleanupFocusOnly() {
        // Releases focus without touching SCO or the audio mode, so setup failures leave the
        // Bluetooth routing in place.
        abandonAudioFocus();
    }

    /**
     * 启动SCO保活定时器：录音期间每1秒刷新SCO路由并重新锁定蓝牙输入设备
     */
    private void startScoKeepAlive() {
        // Cancels any earlier chain first, so at most one keep-alive runnable is posted at a time.
        stopScoKeepAlive();
        scoKeepAliveRunnable = new Runnable() {
            @Override
            public void run() {
                // Returning without reposting ends the chain once recording stops or the phone mic
                // is in use.
                if (!recording.get() || !useBluetoothMic) {
                    return;
                }
                try {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.setSpeakerphoneOn(false);
                    // 强化蓝牙MIC路由：每秒重新锁定SCO输入设备
                    if (audioRecord != null) {
                        lockBluetoothMicDevice();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "SCO保活异常", e);
                }
                // Reposted even after an exception, so one failed refresh does not end the
                // keep-alive.
                mainHandler.postDelayed(this, 1000);
            }
        };
        mainHandler.postDelayed(scoKeepAliveRunnable, 1000);
        Log.i(TAG, "[保活] ✅ SCO保活定时器已启动（1秒间隔，持续强化蓝牙MIC路由）");
        FileLogger.i(FILE_TAG, "SCO保活定时器已启动（1秒间隔，持续强化蓝牙MIC路由）");
    }

    /**
     * 停止SCO保活定时器
     */
    private void stopScoKeepAlive() {
        if (scoKeepAliveRunnable != null) {
            mainHandler.removeCallbacks(scoKeepAliveRunnable);
            scoKeepAliveRunnable = null;
            Log.d(TAG, "SCO保活定时器已停止");
        }
    }

    /**
     * 销毁（释放所有资源）
     */
    public void destroy() {
        pendingStart = false;
        stopScoKeepAlive();
        // Delayed starts (the 200 ms retry, the start after SCO is ready) go too.
        mainHandler.removeCallbacksAndMessages(null);
        // Clearing the flag lets the loop thread exit, and because it is cleared directly, no
        // onStopped is sent.
        if (recording.get()) {
            recording.set(false);
            if (audioRecord != null) {
                try { audioRecord.stop(); } catch (Exception ignored) {}
                audioRecord.release();
                audioRecord = null;
            }
        }
        // 完全清理
        try {
            // SCO and the audio mode are reset unconditionally, including links kept by a
            // concurrent-mode stop.
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception e) {
            Log.e(TAG, "destroy清理异常", e);
        }
        abandonAudioFocus();
        if (scoReceiver != null) {
            try {
                context.unregisterReceiver(scoReceiver);
            } catch (Exception ignored) {
            }
            scoReceiver = null;
        }
        if (btDisconnectReceiver != null) {
            try {
                context.unregisterReceiver(btDisconnectReceiver);
            } catch (Exception ignored) {
            }
            btDisconnectReceiver = null;
        }
        // After shutdown the executor rejects new tasks, so a later start would fail when it
        // submits the loop.
        executor.shutdown();
        Log.d(TAG, "PCMRecorder已完全销毁");
        FileLogger.i(FILE_TAG, "PCMRecorder已完全销毁");
    }
}
