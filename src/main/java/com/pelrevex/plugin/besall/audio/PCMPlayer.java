/*
 * Streams raw PCM from base64 chunks into a stream-mode AudioTrack, driven by the flag in each
 * startPlayPcm request: 1 builds and starts a track, 2 appends data, 3 drains and releases it.
 * Those steps are queued on one single-thread executor, so they run in arrival order. stopPlayPcm
 * clears the flags and pauses the track on the caller's thread before queuing doStop, so a blocked
 * write can return. Replies reach the JS callback through the main-thread handler. In
 * non-concurrent mode the player also requests and abandons media audio focus.
 */
package com.pelrevex.plugin.besall.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.besall.model.Result;
import com.pelrevex.plugin.besall.utils.FileLogger;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PCM音频播放器
 * 使用AudioTrack实现流式PCM音频播放
 * <p>
 * 调用方式：
 * plugin.javaMethod('startPlayPcm', {sampleRate: 16000, bits: 16, channel: 1}, res => {})
 * plugin.javaMethod('startPlayPcm', {flag: 2, data:'base64数据'}, res => {})
 * plugin.javaMethod('startPlayPcm', {flag: 3}, res => {})
 */
public class PCMPlayer {

    private static final String TAG = "PCMPlayer";
    private static final String FILE_TAG = "[PCMPlayer]";

    private final Context context;

    // 单线程执行器，按顺序处理播放任务
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Read and replaced on the executor thread, and also on the caller's thread via cleanup;
     * stopPlayPcm only pauses it.
     */
    private AudioTrack audioTrack;
    /**
     * Breaks the writeData loop. Flag 1 clears it both before queuing doStart and again after play
     * starts; finish, stop and cleanup set it.
     */
    private final AtomicBoolean shouldStop = new AtomicBoolean(false);

    // 主线程Handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 并发模式标志：true=VOICE_CALL模式（支持麦克风并发），false=MUSIC模式（独占模式）
    private final boolean isConcurrent;
    /**
     * Used for focus requests and, in non-concurrent mode, to reset the audio mode to MODE_NORMAL
     * after playback.
     */
    private final AudioManager audioManager;
    // 播放焦点（仅非并发模式使用）
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Makes requestPlayFocus and abandonPlayFocus act at most once per grant; the focus listener
     * clears it on a permanent loss.
     */
    private boolean hasFocus = false;
    /**
     * Kept so the same request object can be abandoned on API 26 and above; it stays null on older
     * versions.
     */
    private AudioFocusRequest focusRequest;

    /**
     * The callback is posted to the main thread after doFinishWrite or doStop completes; null
     * turns notifications off.
     */
    public void setPlaybackCallback(PlaybackCallback callback) {
        this.playbackCallback = callback;
    }

    // 播放状态标志（volatile 确保多线程可见性）
    private volatile boolean isPlaying = false;

    // 播放状态回调接口
    public interface PlaybackCallback {
        void onPlaybackComplete();

        void onPlaybackError(String message);
    }

    private PlaybackCallback playbackCallback;

    /**
     * 查询是否正在播放
     *
     * @return true表示正在播放
     */
    public boolean isPlaying() {
        // stopPlayPcm clears this flag immediately on the caller's thread, so it can read false
        // before doStop has released the track.
        return isPlaying;
    }

    /**
     * 构造函数
     *
     * @param context      Android上下文
     * @param isConcurrent true=VOICE_CALL模式(并发，支持麦克风同时工作)，false=MUSIC模式(独占)
     */
    public PCMPlayer(Context context, boolean isConcurrent) {
        this.context = context;
        this.isConcurrent = isConcurrent;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Initializes FileLogger before any method here logs through it.
        FileLogger.init(context);
    }

    // ========== 统一入口方法 ==========

    /**
     * PCM播放主入口方法
     * 小程序端调用: startPlayPcm(options, callback)
     * options: {flag: int, sampleRate?, channel?, bits?, data?}
     * <p>
     * flag值:
     * 1: 开始播放，需要传sampleRate、channel、bits
     * 2: 增量写入，需要传data(base64)
     * 3: 数据传完，等待播放完成
     */
    public void startPlayPcm(JSONObject options, UniJSCallback callback) {
        // Null or empty options are answered at once on the main thread, and nothing is queued.
        if (options == null || options.isEmpty()) {
            invokeOnMain(callback, new Result<>(false, "参数错误"));
            return;
        }

        // getIntValue yields 0 for a missing flag, which falls to the default branch and is
        // reported as invalid.
        int flag = options.getIntValue("flag");

        // 处理data参数（flag=2时增量写入需要）
        final byte[] pcmData;
        // data is decoded for every flag, so a flag 1 request may carry a first chunk; flag 3
        // ignores it.
        String dataBase64 = options.getString("data");
        if (dataBase64 != null && !dataBase64.isEmpty()) {
            try {
                // Invalid base64 throws IllegalArgumentException, which is answered as a failure
                // before any task is queued.
                pcmData = Base64.decode(dataBase64, Base64.NO_WRAP);
            } catch (Exception e) {
                invokeOnMain(callback, new Result<>(false, "Base64解码失败"));
                return;
            }
        } else {
            pcmData = null;
        }

        switch (flag) {
            case 1: {
                // flag=1: 开始播放，需要sampleRate、channel、bits
                int sampleRate = options.getIntValue("sampleRate");
                // Missing or non-positive values fall back to 16000 Hz and mono. Any bit depth
                // other than 8 or 16 becomes 16.
                if (sampleRate <= 0) sampleRate = 16000;

                int channelCount = options.getIntValue("channel");
                if (channelCount <= 0) channelCount = 1;

                int bitDepth = options.getIntValue("bits");
                if (bitDepth != 8 && bitDepth != 16) bitDepth = 16;

                // Any channel count above 1 maps to stereo, e.g. channel 6 plays as two-channel
                // output.
                int channelConfig = (channelCount == 1)
                        ? AudioFormat.CHANNEL_OUT_MONO
                        : AudioFormat.CHANNEL_OUT_STEREO;

                int audioFormat = (bitDepth == 16)
                        ? AudioFormat.ENCODING_PCM_16BIT
                        : AudioFormat.ENCODING_PCM_8BIT;

                // Copied into a final local because sampleRate was reassigned and the lambda needs
                // an effectively final value.
                final int finalSampleRate = sampleRate;

                // 重置停止标志
                shouldStop.set(false);

                // The track is built on the executor, so a flag 2 queued after this request runs
                // against the new track.
                executor.submit(() -> doStart(pcmData, finalSampleRate, channelConfig, audioFormat, callback));
                break;
            }

            // The decoded chunk is passed as-is. It is null when data was absent or empty, and
            // doWrite answers that as success.
            case 2: {
                // flag=2: 增量写入播放数据，需要data
                // A write sent before flag 1 has started a track is rejected inside doWrite, not
                // here.
                executor.submit(() -> doWrite(pcmData, callback));
                break;
            }

            // Queued behind any pending writes, so draining starts only after earlier chunks have
            // been written.
            case 3: {
                // flag=3: 数据传完，等待播放完成，完成后回复stopPlay事件
                executor.submit(() -> doFinishWrite(callback));
                break;
            }

            default: {
                invokeOnMain(callback, new Result<>(false, "无效的flag值"));
                break;
            }
        }
    }

    // ========== 内部执行方法 ==========

    /**
     * 开始播放（flag=1）
     */
    private void doStart(byte[] data, int sampleRate, int channelConfig, int audioFormat, UniJSCallback callback) {
        Log.d(TAG, "doStart: sampleRate=" + sampleRate + ", concurrent=" + isConcurrent + ", streamType=" + (isConcurrent ? "VOICE_CALL" : "MUSIC"));
        FileLogger.d(FILE_TAG, "doStart: sampleRate=" + sampleRate + ", concurrent=" + isConcurrent + ", streamType=" + (isConcurrent ? "VOICE_CALL" : "MUSIC"));

        // 先释放之前的AudioTrack
        releaseTrack();

        // 并发模式使用VOICE_CALL，非并发模式使用MUSIC
        int streamType = isConcurrent ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;

        // 非并发模式请求播放焦点
        if (!isConcurrent) {
            // Called for every start; it returns early if focus from a previous track is still
            // held.
            requestPlayFocus();
        }

        // VOICE_CALL模式（SCO蓝牙音频通道）强制16000Hz
        if (isConcurrent && sampleRate > 16000) {
            Log.w(TAG, "并发模式：SCO采样率限制为16000Hz（原设置: " + sampleRate + "Hz）");
            FileLogger.w(FILE_TAG, "并发模式：SCO采样率限制为16000Hz（原设置: " + sampleRate + "Hz）");
            // Only rates above 16000 are capped, e.g. 48000 becomes 16000 while 8000 is kept.
            sampleRate = 16000;
        }

        // getMinBufferSize returns a negative error code for an unsupported combination, which the
        // check below rejects.
        int minBuffSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (minBuffSize <= 0) {
            invokeOnMain(callback, new Result<>(false, "音频参数不支持"));
            return;
        }

        // 使用2倍缓冲
        int bufferSize = Math.max(minBuffSize, minBuffSize * 2);
        try {
            // The buffer is twice the minimum, e.g. a 1280-byte minimum gives 2560 bytes. It also
            // sets how long doFinishWrite waits. Constructor exceptions are caught below.
            audioTrack = new AudioTrack(
                    streamType,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    bufferSize,
                    AudioTrack.MODE_STREAM
            );
            // Sets the track's own gain to full; the stream volume still applies on top of it.
            audioTrack.setVolume(AudioTrack.getMaxVolume());
        } catch (Exception e) {
            invokeOnMain(callback, new Result<>(false, "AudioTrack创建失败"));
            return;
        }

        // A constructor that does not throw can still leave the track uninitialized, so the state
        // is checked before play.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            audioTrack.release();
            audioTrack = null;
            invokeOnMain(callback, new Result<>(false, "AudioTrack初始化失败"));
            return;
        }

        try {
            audioTrack.play();
            // isPlaying turns true only once play has succeeded, and from then on queued writes
            // are accepted.
            isPlaying = true;
            // Cleared again here, so a stop flagged while this task waited in the queue does not
            // block the first write. The doStop queued behind it still releases the track.
            shouldStop.set(false);
            Log.d(TAG, "AudioTrack已开始播放");
        } catch (Exception e) {
            Log.e(TAG, "AudioTrack play异常", e);
            FileLogger.e(FILE_TAG, "AudioTrack play异常: " + e.getMessage());
            releaseTrack();
            invokeOnMain(callback, new Result<>(false, "播放启动失败"));
            return;
        }

        // A first chunk sent with flag 1 is written before success is reported, so this reply may
        // wait for the blocking write.
        if (data != null && data.length > 0) {
            writeData(data);
        }

        invokeOnMain(callback, new Result<>(true, "开始播放"));
    }

    /**
     * 增量写入（flag=2）
     */
    private void doWrite(byte[] data, UniJSCallback callback) {
        // Rejects writes when no track is playing, including after stopPlayPcm has cleared
        // isPlaying but before doStop has run.
        if (!isPlaying || audioTrack == null) {
            invokeOnMain(callback, new Result<>(false, "未在播放状态"));
            return;
        }

        // Absent or empty data counts as success with nothing written.
        if (data == null || data.length == 0) {
            invokeOnMain(callback, new Result<>(true, "空数据"));
            return;
        }

        // Error codes from AudioTrack.write are logged inside writeData and still answered here as
        // a completed write. Only thrown exceptions reach the failure reply.
        try {
            writeData(data);
            invokeOnMain(callback, new Result<>(true, "数据写入完成"));
        } catch (Exception e) {
            Log.e(TAG, "写入数据异常", e);
            FileLogger.e(FILE_TAG, "写入数据异常: " + e.getMessage());
            invokeOnMain(callback, new Result<>(false, "写入失败: " + e.getMessage()));
        }
    }

    /**
     * 写入音频数据到AudioTrack
     */
    private void writeData(byte[] data) {
        if (audioTrack == null || !isPlaying) return;

        int totalWritten = 0;
        // In stream mode write blocks until buffer space frees, so a chunk may take several calls.
        // E.g. 4000 bytes written as 2560 then 1440 reaches 4000 and ends. The loop also stops
        // once isPlaying or shouldStop changes.
        while (totalWritten < data.length && isPlaying && !shouldStop.get()) {
            int written = audioTrack.write(data, totalWritten, data.length - totalWritten);
            // Zero or a negative error code ends the loop, and the rest of the chunk is dropped
            // without an exception.
            if (written <= 0) {
                Log.e(TAG, "AudioTrack.write返回: " + written);
                FileLogger.e(FILE_TAG, "AudioTrack.write返回: " + written);
                break;
            }
            totalWritten += written;
        }
    }

    /**
     * flag=3: 数据传完，等待播放完成
     * 不调用releaseTrack()，stop后等缓冲区播完再release
     */
    private void doFinishWrite(UniJSCallback callback) {
        Log.d(TAG, "doFinishWrite: 数据已传完，等待缓冲区播完");
        FileLogger.d(FILE_TAG, "doFinishWrite: 数据已传完，等待缓冲区播完");

        // With no playing track it still sends the same stopPlay reply, so a flag 3 request always
        // gets a success.
        if (audioTrack != null && isPlaying) {
            try {
                // The wait is the buffer length in time, e.g. 1280 frames at 16000 Hz gives 1280 *
                // 1000 / 16000 = 80 ms. It blocks the executor meanwhile. An exception from stop
                // or the sleep is logged, and release still follows.
                audioTrack.stop();   // stop: 播完MODE_STREAM缓冲区剩余数据后停止
                // The buffered tail goes on playing after stop; release waits one buffer's length.
                Thread.sleep(audioTrack.getBufferSizeInFrames() * 1000L / audioTrack.getSampleRate());
            } catch (Exception e) {
                Log.w(TAG, "doFinishWrite stop异常", e);
                FileLogger.w(FILE_TAG, "doFinishWrite stop异常: " + e.getMessage());
            }
            try {
                audioTrack.release();
            } catch (Exception e) {
                Log.w(TAG, "doFinishWrite release异常", e);
            }
            // After this reset a flag 2 is rejected until a new flag 1 builds a track.
            audioTrack = null;
            isPlaying = false;
            shouldStop.set(true);

            // Focus and audio mode are restored only in non-concurrent mode, the only mode in
            // which doStart requests focus.
            if (!isConcurrent) {
                abandonPlayFocus();
                try {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                } catch (Exception e) {
                    Log.w(TAG, "doFinishWrite 恢复audioMode异常", e);
                }
            }

            FileLogger.i(FILE_TAG, "doFinishWrite: 播放自然结束");

            // 主线程通知播放完成
            if (playbackCallback != null) {
                // Both this notification and the JS reply are posted to the same main handler, so
                // the listener runs before the reply.
                mainHandler.post(() -> playbackCallback.onPlaybackComplete());
            }

            invokeOnMain(callback, new Result<>(true, "已停止播放", "stopPlay"));
        } else {
            FileLogger.i(FILE_TAG, "doFinishWrite: 未在播放，直接回调");
            invokeOnMain(callback, new Result<>(true, "已停止播放", "stopPlay"));
        }
    }

    /**
     * 停止播放，完成后回复stopPlay事件
     */
    private void doStop(UniJSCallback callback) {
        // Runs on the executor, so the track that stopPlayPcm paused is released here and not
        // under a write that is still using it.
        Log.d(TAG, "doStop: concurrent=" + isConcurrent);
        FileLogger.d(FILE_TAG, "doStop: concurrent=" + isConcurrent);

        // Set again because a doStart queued ahead of this task clears the flag when it starts
        // playing.
        shouldStop.set(true);
        // Releases whatever track is current, including one already paused by stopPlayPcm; with no
        // track it does nothing.
        forceReleaseTrack();
        isPlaying = false;

        try {
            if (!isConcurrent) {
                abandonPlayFocus();
                try {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                } catch (Exception e) {
                    Log.w(TAG, "恢复audioMode异常", e);
                    FileLogger.w(FILE_TAG, "恢复audioMode异常: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "清理资源异常", e);
            FileLogger.w(FILE_TAG, "清理资源异常: " + e.getMessage());
        }

        FileLogger.i(FILE_TAG, "已停止播放");

        // 主线程通知播放完成
        if (playbackCallback != null) {
            // Listeners get the same completion call for a manual stop as for a natural finish.
            mainHandler.post(() -> playbackCallback.onPlaybackComplete());
        }

        invokeOnMain(callback, new Result<>(true, "已停止播放", "stopPlay"));
    }

    // ========== 便捷方法 ==========

    /**
     * 停止播放（便捷方法）
     */
    public void stopPlayPcm(UniJSCallback callback) {
        // Flags are set and the track paused at once on the caller's thread rather than queued.
        // A blocked write returns and the writeData loop stops at its next check instead of the
        // stop waiting behind pending writes. doStop later releases the track and replies.
        shouldStop.set(true);
        isPlaying = false;  // 立即更新标志，让查询能及时返回false
        // The field is read once into a local, so pause acts on a single track even if the
        // executor replaces the field. Pausing an uninitialized or released track throws
        // IllegalStateException, which is caught below.
        AudioTrack track = audioTrack;
        try {
            if (track != null) track.pause();
        } catch (Exception e) {
            Log.w(TAG, "stopPlayPcm pause异常", e);
        }
        // Writes queued ahead of doStop are rejected by doWrite's isPlaying check, unless a queued
        // doStart sets the flag again first.
        executor.submit(() -> doStop(callback));
    }

    // ========== AudioTrack管理 ==========

    /**
     * 释放AudioTrack资源
     * 正在播放时先pause并flush，丢弃缓冲区内未播完的数据
     */
    private void releaseTrack() {
        // Used by doStart and cleanup. Only a playing track is paused, flushed and stopped first;
        // a paused or stopped one goes straight to release.
        if (audioTrack != null) {
            try {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.pause();
                    audioTrack.flush();   // 丢弃缓冲区剩余音频数据
                    audioTrack.stop();
                }
            } catch (Exception e) {
                Log.w(TAG, "AudioTrack stop异常", e);
                FileLogger.w(FILE_TAG, "AudioTrack stop异常: " + e.getMessage());
            }
            try {
                audioTrack.release();
            } catch (Exception e) {
                Log.w(TAG, "AudioTrack release异常", e);
                FileLogger.w(FILE_TAG, "AudioTrack release异常: " + e.getMessage());
            }
            audioTrack = null;
        }
        isPlaying = false;
    }

    /**
     * 强制释放AudioTrack资源（用于stopPlay）
     * 立即停止播放、清空缓冲区、释放资源
     */
    private void forceReleaseTrack() {
        if (audioTrack == null) return;

        // 立即停止播放
        try {
            // Each step has its own try, so a failing stop still lets flush and release run.
            audioTrack.stop();
        } catch (Exception e) {
            Log.w(TAG, "forceReleaseTrack stop异常", e);
        }

        // 清空缓冲区（flush会丢弃所有未播放数据）
        try {
            audioTrack.flush();
        } catch (Exception e) {
            Log.w(TAG, "forceReleaseTrack flush异常", e);
        }

        // 释放AudioTrack
        try {
            audioTrack.release();
        } catch (Exception e) {
            Log.w(TAG, "forceReleaseTrack release异常", e);
        }

        audioTrack = null;
        isPlaying = false;
    }

    // ========== 音频焦点管理（仅非并发模式使用） ==========

    /**
     * 请求播放音频焦点（仅非并发模式/MUSIC模式使用）
     */
    private void requestPlayFocus() {
        // Returns while an earlier grant is still held, keeping the first listener and request.
        if (hasFocus) return;

        // The listener only clears hasFocus on a permanent loss. Transient loss and ducking are
        // logged, and the track is not paused.
        focusListener = focusChange -> {
            Log.d(TAG, "播放焦点变化: " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                hasFocus = false;
            }
        };

        int result;
        // API 26 and above use an AudioFocusRequest with media attributes; older versions use the
        // stream-based call on STREAM_MUSIC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            result = audioManager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
            );
        }

        // A failed request leaves hasFocus false, so abandonPlayFocus later does nothing.
        hasFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        Log.d(TAG, "播放焦点: " + (hasFocus ? "获取成功" : "获取失败"));
        FileLogger.d(FILE_TAG, "播放焦点: " + (hasFocus ? "获取成功" : "获取失败"));
    }

    /**
     * 释放播放焦点（仅非并发模式使用）
     */
    private void abandonPlayFocus() {
        // Skips when focus was never granted or was lost. doFinishWrite, doStop and cleanup all
        // call this.
        if (!hasFocus) return;
        try {
            // The stored request is used on API 26 and above when present; otherwise the listener
            // form is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else if (focusListener != null) {
                audioManager.abandonAudioFocus(focusListener);
            }

            // Cleared only after a call that did not throw, so a failed abandon leaves it set for
            // a later attempt.
            hasFocus = false;
            Log.d(TAG, "已释放播放焦点");
            FileLogger.d(FILE_TAG, "已释放播放焦点");
        } catch (Exception e) {
            Log.e(TAG, "释放播放焦点异常", e);
            FileLogger.e(FILE_TAG, "释放播放焦点异常: " + e.getMessage());
        }
    }

    // ========== 工具方法 ==========

    private void invokeOnMain(UniJSCallback callback, Object data) {
        // Null callbacks are skipped. Replies are posted to the main handler, so they arrive in
        // the order they were posted, from any thread.
        if (callback != null) {
            mainHandler.post(() -> callback.invokeAndKeepAlive(data));
        }
    }

    // ========== 清理 ==========

    /**
     * 清理所有资源（释放AudioTrack，但可继续使用）
     */
    public void cleanup() {
        // Runs directly on the caller's thread and leaves the executor running, so a later flag 1
        // can still build a new track.
        shouldStop.set(true);
        releaseTrack();
        abandonPlayFocus();
    }

    /**
     * 完全销毁（关闭线程池，实例不可再用）
     */
    public void destroy() {
        cleanup();
        // shutdown lets queued tasks finish but rejects new submits, so a startPlayPcm or
        // stopPlayPcm call after destroy throws RejectedExecutionException.
        executor.shutdown();
        FileLogger.i(FILE_TAG, "PCMPlayer已完全销毁");
    }
}
