/*
 * Stand-in for the speech plug-in (recording plus cloud speech recognition and translation). It
 * records the microphone into a PCM file and encodes it to MP3. The recognition results come from
 * the vendor's cloud service, which can't be had here: this stand-in sends no "data" messages, and
 * appId, appKey, lang and targetLang are not used.
 */
package com.panda.xunfei;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Plug {

    private static final String TAG = "Plug";
    private static final int SAMPLE_RATE = 16000;

    private volatile boolean recording;
    private Thread worker;
    private String pcmPath;

    /** "true" when RECORD_AUDIO is granted, else "false". */
    public static String checkAudioRermissions(Activity activity) {
        return String.valueOf(activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Records 16 kHz mono 16-bit PCM into filePath on a worker thread; answers {"start": true} once
     * the microphone runs.
     */
    public void startRecording(String filePath, String appId, String appKey, String lang,
                               String targetLang, Context context, MyCallBack callback) {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        record.startRecording();
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Log.e(TAG, "microphone did not start");
            record.release();
            return;
        }
        pcmPath = filePath;
        recording = true;
        worker = new Thread(() -> {
            byte[] buffer = new byte[bufferSize];
            try (OutputStream out = new FileOutputStream(filePath)) {
                JSONObject start = new JSONObject();
                start.put("start", true);
                callback.onSuccess(start);
                while (recording) {
                    int n = record.read(buffer, 0, buffer.length);
                    if (n > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "recording failed", e);
            } finally {
                record.stop();
                record.release();
            }
        });
        worker.start();
    }

    /** Stops the recording and answers {"outpcm": PCM path, "outmp3": MP3 path encoded from it}. */
    public void endRecording(MyCallBack callback) {
        recording = false;
        if (worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
        JSONObject res = new JSONObject();
        res.put("outpcm", pcmPath);
        if (pcmPath != null) {
            String mp3Path = pcmPath.replaceFirst("(\\.pcm)?$", ".mp3");
            try {
                encodeMp3(pcmPath, mp3Path);
                res.put("outmp3", mp3Path);
            } catch (IOException e) {
                Log.e(TAG, "mp3 encoding failed", e);
            }
        }
        callback.onSuccess(res);
    }

    private static void encodeMp3(String pcmPath, String mp3Path) throws IOException {
        javax.sound.sampled.AudioFormat format =
                new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false);
        LameEncoder encoder = new LameEncoder(format, 32, LameEncoder.CHANNEL_MODE_MONO,
                LameEncoder.QUALITY_MIDDLE, false);
        byte[] pcm = new byte[encoder.getPCMBufferSize()];
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        try (InputStream in = new FileInputStream(pcmPath);
             OutputStream out = new FileOutputStream(mp3Path)) {
            int n;
            while ((n = in.readNBytes(pcm, 0, pcm.length)) > 0) {
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, n, mp3));
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        } finally {
            encoder.close();
        }
    }
}
