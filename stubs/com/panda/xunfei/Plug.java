/*
 * Stand-in for the speech plug-in (recording plus cloud speech recognition and translation). It
 * records the microphone into a PCM file and encodes it to MP3. The vendor's cloud recognition
 * can't be had: while it records, the audio goes to CMU Sphinx-4 (sphinx4-core with its US-English
 * model from sphinx4-data), which recognises English whatever lang says; each recognised utterance
 * is sent as a "data" message in the cloud result shape. Nothing is translated: appId, appKey, lang
 * and targetLang are not used.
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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import de.sciss.jump3r.lowlevel.LameEncoder;
import edu.cmu.sphinx.api.Configuration;
import edu.cmu.sphinx.api.SpeechResult;
import edu.cmu.sphinx.api.StreamSpeechRecognizer;
import edu.cmu.sphinx.linguist.dictionary.Word;
import edu.cmu.sphinx.result.WordResult;
import edu.cmu.sphinx.util.SphinxLogFormatter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Plug {

    private static final String TAG = "Plug";
    private static final int SAMPLE_RATE = 16000;
    /** Audio held for the recogniser while its model loads: about a minute. */
    private static final int PIPE_BYTES = 1 << 21;
    private static final String MODEL = "resource:/edu/cmu/sphinx/models/en-us/";

    /** Sphinx's top logger, held so that the handler set on it stays. */
    private static final Logger SPHINX_LOG = Logger.getLogger("default.config");

    static {
        // Sphinx keeps a log handler that it finds in place: this one shows its errors, not its notes.
        Handler errors = new ConsoleHandler();
        errors.setFormatter(new SphinxLogFormatter());
        errors.setLevel(Level.SEVERE);
        SPHINX_LOG.addHandler(errors);
    }

    private volatile boolean recording;
    private Thread worker;
    private Thread recognition;
    private String pcmPath;

    /** "true" when RECORD_AUDIO is granted, else "false". */
    public static String checkAudioRermissions(Activity activity) {
        return String.valueOf(activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Records 16 kHz mono 16-bit PCM into filePath on a worker thread; answers {"start": true} once
     * the microphone runs, then {"data": result} for each utterance recognised in what it records.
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
        PipedInputStream heard = new PipedInputStream(PIPE_BYTES);
        Thread recognizing = new Thread(() -> recognize(heard, callback));
        recognition = recognizing;
        worker = new Thread(() -> {
            byte[] buffer = new byte[bufferSize];
            try (OutputStream out = new FileOutputStream(filePath);
                 OutputStream toRecognizer = new PipedOutputStream(heard)) {
                recognizing.start();
                JSONObject start = new JSONObject();
                start.put("start", true);
                callback.onSuccess(start);
                while (recording) {
                    int n = record.read(buffer, 0, buffer.length);
                    if (n > 0) {
                        out.write(buffer, 0, n);
                        toRecognizer.write(buffer, 0, n);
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

    /**
     * Stops the recording, lets the recogniser finish what it heard, and answers {"outpcm": PCM
     * path, "outmp3": MP3 path encoded from it}.
     */
    public void endRecording(MyCallBack callback) {
        recording = false;
        if (worker != null) {
            try {
                worker.join();
                recognition.join();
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

    /**
     * Sends each utterance recognised in audio as {"data": "{"cn":{"st":{"type":"0","rt":[{"ws":
     * [{"cw":[{"w":word}]}, ...]}]}}}"}, one ws entry per word; fillers and silences are left out.
     */
    private static synchronized void recognize(InputStream audio, MyCallBack callback) {
        try (InputStream in = audio) {
            Configuration config = new Configuration();
            config.setAcousticModelPath(MODEL + "en-us");
            config.setDictionaryPath(MODEL + "cmudict-en-us.dict");
            config.setLanguageModelPath(MODEL + "en-us.lm.bin");
            // A new recogniser for each recording: Sphinx's live CMN keeps no means after a recording
            // it heard no speech in, and then fails on the next one.
            StreamSpeechRecognizer recognizer = new StreamSpeechRecognizer(config);
            recognizer.startRecognition(in);
            SpeechResult result;
            while ((result = recognizer.getResult()) != null) {
                JSONArray ws = new JSONArray();
                for (WordResult wordResult : result.getWords()) {
                    Word word = wordResult.getWord();
                    if (!word.isFiller() && !word.isSentenceStartWord() && !word.isSentenceEndWord()) {
                        JSONObject w = new JSONObject().fluentPut("w", word.getSpelling());
                        ws.add(new JSONObject().fluentPut("cw", new JSONArray().fluentAdd(w)));
                    }
                }
                if (!ws.isEmpty()) {
                    JSONObject st = new JSONObject().fluentPut("type", "0")
                            .fluentPut("rt", new JSONArray().fluentAdd(new JSONObject().fluentPut("ws", ws)));
                    JSONObject cn = new JSONObject().fluentPut("cn", new JSONObject().fluentPut("st", st));
                    callback.onSuccess(new JSONObject().fluentPut("data", cn.toJSONString()));
                }
            }
            recognizer.stopRecognition();
        } catch (IOException e) {
            Log.e(TAG, "recognition failed", e);
        }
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
