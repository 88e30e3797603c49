/*
 * Tests drive the "XM-LawkBleModule" module through JsRuntime with JS-style arguments and
 * recording Js callbacks, while Robolectric shadows play the speaker and microphone. Every
 * AudioTrack write lands in played and rates through the speaker listener, and every AudioRecord
 * reads counting bytes from mic. Each test then checks the answers' brief strings, the bytes
 * played, audio focus and SCO state, and the recording service as seen through started intents and
 * bound or unbound connections. setUp must start JsRuntime before the module is looked up, and
 * tearDown destroys the module before the speaker listener is unregistered.
 */
package com.pelrevex.plugin.besall.audio;

import static com.pelrevex.plugin.JsRuntime.call;
import static com.pelrevex.plugin.JsRuntime.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.JsRuntime;
import com.pelrevex.plugin.JsRuntime.Js;
import com.pelrevex.plugin.besall.BesAllModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** PCM playback, recording, both at once and destroy, as JS drives "XM-LawkBleModule". */
@RunWith(RobolectricTestRunner.class)
public class PcmAudioJobsTest {

    private Application app;
    private AudioManager audio;
    private BesAllModule module;
    /**
     * Chunks in write order, one entry per AudioTrack write; copy-on-write so the test can read
     * while other threads add.
     */
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    /**
     * One sample rate per write, parallel to played, so a test can compare the whole list, e.g.
     * [16000, 44100] after a concurrent then a solo start.
     */
    private final List<Integer> rates = new CopyOnWriteArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, bytes, format) -> {
        played.add(bytes);
        rates.add(format.getSampleRate());
    };
    /**
     * One counter for every recorder in a test, so reads continue the count instead of restarting;
     * a fresh test instance starts it at 0.
     */
    private final AtomicInteger micPos = new AtomicInteger();
    /** A microphone giving bytes 0, 1, 2, ... at about real time. */
    private final ShadowAudioRecord.AudioRecordSource mic = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
            try {
                // The pause keeps the recorder's read loop near real time; an interrupted read
                // reports 0 bytes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return 0;
            }
            for (int i = 0; i < n; i++) {
                // The byte cast wraps every 256, e.g. position 300 gives 44, so chunk[i] equals
                // (byte) i only for a chunk that starts at position 0.
                b[off + i] = (byte) micPos.getAndIncrement();
            }
            return n;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        JsRuntime.start(app);
        module = JsRuntime.module("XM-LawkBleModule", Robolectric.buildActivity(Activity.class).setup().get());
        ShadowAudioTrack.addAudioDataListener(speaker);
        // The provider ignores which recorder asks, so every AudioRecord made after this reads
        // from the same mic.
        ShadowAudioRecord.setSourceProvider(record -> mic);
    }

    @After
    public void tearDown() {
        // Destroy first, so players still writing while the module shuts down reach the listener
        // before it is removed.
        module.destroy();
        // The listener is registered statically; removing it keeps later tests' writes out of this
        // instance.
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    /**
     * Appends a fresh Js as the callback and gives only its first answer, so it suits calls whose
     * first answer is the one under test.
     */
    private String ask(String method, Object... args) throws Exception {
        Js js = new Js();
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = js;
        call(module, method, all);
        return js.brief(0);
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock and runs whatever falls due, which is how tests reach
        // the module's delayed checks and timeouts without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String b64(byte[] b) {
        // NO_WRAP keeps the Base64 string on one line.
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private static byte[] pcm() {
        // 640 bytes is 320 16-bit samples, 20 ms of 16 kHz mono; i * 7 wraps, e.g. i = 40 gives
        // 280, stored as 24.
        byte[] b = new byte[640];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    private byte[] playedBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Joining the writes lets assertArrayEquals pass however many chunks the player split the
        // data into.
        played.forEach(out::writeBytes);
        return out.toByteArray();
    }

    /** No new answers once a stopped recorder's last read is out. */
    private static void assertQuiet(Js js) throws InterruptedException {
        // The first pause lets a read already under way finish; only answers arriving in the
        // second window, several 20 ms reads long, fail the check.
        Thread.sleep(100);
        int n = js.answers.size();
        Thread.sleep(150);
        // Draining the looper delivers anything a background read posted back before the count is
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n, js.answers.size());
    }

    private int stopIntents() {
        // Started services hold both start and stop intents, so only those carrying the stop
        // action are counted.
        return (int) shadowOf(app).getAllStartedServices().stream()
                .filter(i -> RecordingForegroundService.ACTION_STOP_RECORDING.equals(i.getAction())).count();
    }

    private void sco(int state) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        // Idling lets the module's receivers handle the broadcast before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void soloPlaybackStartsWritesFinishesAndStops() throws Exception {
        Js play = new Js();
        call(module, "startPlayPcm", json("flag", 1, "sampleRate", 16000, "channel", 1, "bits", 16), play);
        assertEquals("{message=开始播放, success=true}", play.brief(0));
        // Flag 2 carries the Base64 data; the played bytes must match it exactly.
        call(module, "startPlayPcm", json("flag", 2, "data", b64(pcm())), play);
        assertEquals("{message=数据写入完成, success=true}", play.brief(1));
        assertArrayEquals(pcm(), playedBytes());
        call(module, "startPlayPcm", json("flag", 3), play);
        // Finishing gives two answers, completion then stop, and a later stopPlayPcm still answers
        // as stopped.
        assertEquals("{data=playbackComplete, message=playbackComplete, success=true}", play.brief(2));
        assertEquals("{data=stopPlay, message=已停止播放, success=true}", play.brief(3));
        assertEquals("{data=stopPlay, message=已停止播放, success=true}", ask("stopPlayPcm"));
    }

    @Test
    public void soloRecordingStreamsPcmUnderForegroundServiceUntilStopped() throws Exception {
        Js rec = new Js();
        call(module, "startRecordPcm", json("sampleRate", 16000, "channel", 1, "bits", 16), rec);
        idleFor(200);
        assertEquals("{audioDevice=PHONE_MIC, message=录音已开始, micType=phone, success=true}", rec.brief(0));
        // 8000 bytes at 16 kHz mono 16-bit is 4000 samples, 250 ms of audio.
        assertEquals("{message=PCM录音数据返回中, micType=phone, size=8000, success=true}", rec.brief(1));
        byte[] chunk = (byte[]) rec.get(1).get("data");
        for (int i = 0; i < chunk.length; i++) {
            assertEquals((byte) i, chunk[i]);
        }

        // Robolectric only records the start intent, so the test builds the service from it and
        // runs onCreate and the first onStartCommand itself.
        ServiceController<RecordingForegroundService> service = Robolectric
                .buildService(RecordingForegroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("正在录音", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Besides starting the service, the module holds one binding to it.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        assertEquals("{message=录音已停止, success=true}", ask("stopRecordPcm"));
        assertQuiet(rec);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The newest started intent is the stop intent; delivering it as start 2 must make the
        // service stop itself and leave the foreground.
        service.withIntent(started.get(started.size() - 1)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void concurrentRecordAndPlayRunTogetherUntilStopped() throws Exception {
        Js rec = new Js();
        Js play = new Js();
        call(module, "startConcurrentRecord", json("sampleRate", 16000, "channel", 1, "bits", 16), rec);
        idleFor(200);
        assertEquals("{audioDevice=PHONE_MIC, message=并发录音已开始, micType=phone, success=true}", rec.brief(0));
        call(module, "startConcurrentPlay", json("flag", 1, "sampleRate", 16000), play);
        assertEquals("{message=开始播放, success=true}", play.brief(0));
        call(module, "startConcurrentPlay", json("flag", 2, "data", b64(pcm())), play);
        assertEquals("{message=数据写入完成, success=true}", play.brief(1));
        assertArrayEquals(pcm(), playedBytes());
        assertEquals("{message=PCM录音数据返回中, micType=phone, size=8000, success=true}",
                rec.brief(rec.answers.size()));

        Js stop = new Js();
        call(module, "stopConcurrentPcm", stop);
        // The wait lets the stop answer and the player's completion answer arrive.
        idleFor(300);
        assertEquals("{message=录播并发已停止, success=true}", stop.brief(0));
        assertEquals("{message=playbackComplete, success=true}", play.brief(2));
        assertQuiet(rec);
        // After the joint stop, playback writes are refused as not playing.
        assertEquals("{message=未在播放状态, success=false}",
                ask("startConcurrentPlay", json("flag", 2, "data", b64(pcm()))));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Exactly one stop intent, for the single recorder.
        assertEquals(1, stopIntents());
    }

    @Test
    public void destroyReleasesEveryPlayerRecorderAndService() throws Exception {
        Js solo = new Js();
        Js both = new Js();
        assertEquals("{message=开始播放, success=true}", ask("startPlayPcm", json("flag", 1)));
        assertEquals("{message=开始播放, success=true}", ask("startConcurrentPlay", json("flag", 1)));
        call(module, "startRecordPcm", json("sampleRate", 16000), solo);
        call(module, "startConcurrentRecord", json("sampleRate", 16000), both);
        idleFor(200);
        // Answer 1 is each recorder's first data chunk, proving both recorders run before destroy.
        assertEquals(true, solo.get(1).get("success"));
        assertEquals(true, both.get(1).get("success"));

        module.destroy();
        assertQuiet(solo);
        assertQuiet(both);
        // One unbind and one stop intent per recorder, no receivers left and the audio mode back
        // to normal.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(2, stopIntents());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // After destroy the player and recorder count as never created.
        assertEquals("{message=播放器未初始化, success=false}", ask("stopPlayPcm"));
        assertEquals("{message=录音器未初始化, success=false}", ask("stopRecordPcm"));
        Js late = new Js();
        call(module, "startRecordPcm", json("sampleRate", 16000), late); // destroyed before its 200 ms check
        module.destroy();
        idleFor(300);
        // Destroy cancels the pending start check, so no answer comes even after the 200 ms have
        // passed.
        assertTrue(late.answers.isEmpty());
    }

    // PCMPlayer: call order, flags and data checks
    @Test
    public void playerAnswersBadCallsAndFlagsInAnyOrder() throws Exception {
        assertEquals("{message=播放器未初始化, success=false}", ask("stopPlayPcm"));
        assertEquals("{message=参数错误, success=false}", ask("startPlayPcm", new JSONObject()));
        assertEquals("{message=未在播放状态, success=false}", ask("startPlayPcm", json("flag", 2, "data", b64(pcm()))));
        // Flag 7 is outside the handled flags 1 to 3.
        assertEquals("{message=无效的flag值, success=false}", ask("startPlayPcm", json("flag", 7)));
        // A single Base64 character cannot decode to a byte, so the call fails even with a valid
        // flag.
        assertEquals("{message=Base64解码失败, success=false}", ask("startPlayPcm", json("flag", 1, "data", "A")));
        // Finishing with nothing started still answers as stopped, and nothing reaches the
        // speaker.
        assertEquals("{data=stopPlay, message=已停止播放, success=true}", ask("startPlayPcm", json("flag", 3)));
        assertTrue(played.isEmpty());
        // Flag 1 with data both starts the player and writes the data.
        assertEquals("{message=开始播放, success=true}", ask("startPlayPcm", json("flag", 1, "data", b64(pcm()))));
        assertArrayEquals(pcm(), playedBytes());
        // Flag 2 without data answers success rather than an error.
        assertEquals("{message=空数据, success=true}", ask("startPlayPcm", json("flag", 2)));
    }

    // PCMPlayer: solo plays as media under audio focus; concurrent plays on the call path at 16 kHz, no focus
    @Test
    public void playbackFocusAndSampleRateFollowTheMode() throws Exception {
        // The concurrent player ignores the 44100 request and runs at 16000 without asking for
        // focus.
        ask("startConcurrentPlay", json("flag", 1, "sampleRate", 44100, "data", b64(pcm())));
        assertEquals(List.of(16000), rates);
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
        ask("startPlayPcm", json("flag", 1, "sampleRate", 44100, "data", b64(pcm())));
        assertEquals(List.of(16000, 44100), rates);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        Js finish = new Js();
        call(module, "startPlayPcm", json("flag", 3), finish);
        // Reads the second answer of the finish call before checking that focus was given back.
        finish.get(1);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    // PCMRecorder: focus denied, then a second start while recording
    @Test
    public void recorderRefusesWithoutFocusAndWhileRecording() throws Exception {
        // The next focus request fails, so the start answers FOCUS_DENIED and no recording service
        // is started.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals("{code=FOCUS_DENIED, message=无法获取音频焦点, success=false}",
                ask("startRecordPcm", json("sampleRate", 16000)));
        idleFor(200);
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        Js stopped = new Js();
        call(module, "startRecordPcm", json("sampleRate", 16000), stopped); // stopped before its 200 ms check
        // Stopping before the start check leaves the start unanswered but still abandons focus.
        ask("stopRecordPcm");
        idleFor(200);
        assertTrue(stopped.answers.isEmpty());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());

        Js rec = new Js();
        call(module, "startRecordPcm", json("sampleRate", 16000), rec);
        idleFor(200);
        assertEquals(true, rec.get(0).get("success"));
        // A second start while recording is refused and adds no second binding.
        assertEquals("{code=ALREADY_RECORDING, message=录音已在进行中, success=false}",
                ask("startRecordPcm", json("sampleRate", 16000)));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    // PCMRecorder: glasses mic over SCO, cut off when the glasses drop; phone mic when SCO never comes or fails
    @Test
    public void recorderTakesGlassesMicOverScoElsePhoneMic() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Adapter on with a connected headset profile makes the recorder turn SCO on and wait for
        // it.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);

        Js glasses = new Js();
        call(module, "startRecordPcm", json("sampleRate", 16000), glasses);
        assertTrue(audio.isBluetoothScoOn());
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        idleFor(200);
        assertEquals("{audioDevice=BLUETOOTH_SCO, message=录音已开始, micType=bluetooth, success=true}", glasses.brief(0));
        assertEquals("bluetooth", glasses.get(1).get("micType"));
        // Losing the glasses' ACL link ends a Bluetooth-mic recording with a BT_DISCONNECTED
        // event.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        JsRuntime.until(() -> glasses.answers.stream().anyMatch(a -> "蓝牙耳机断开，录音已停止".equals(a.get("message"))
                && "BT_DISCONNECTED".equals(a.get("code")) && "bluetoothDisconnected".equals(a.get("eventType"))));
        assertQuiet(glasses);
        ask("stopRecordPcm");
        idleFor(4000); // the first start's SCO timeout lapses before the next start

        Js late = new Js();
        call(module, "startRecordPcm", json("sampleRate", 16000), late);
        idleFor(3900);
        // Without an SCO broadcast the recorder waits; nothing is answered at 3.9 s and the phone
        // mic starts by 4 s.
        assertTrue(late.answers.isEmpty());
        idleFor(100);
        assertEquals("{audioDevice=PHONE_MIC, message=录音已开始, micType=phone, success=true}", late.brief(0));
        ask("stopRecordPcm");

        Js failed = new Js();
        call(module, "startRecordPcm", json("sampleRate", 16000), failed);
        // A failed SCO connection falls back to the phone mic at once.
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals("{audioDevice=PHONE_MIC, message=录音已开始, micType=phone, success=true}", failed.brief(0));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)); // the phone mic records on
        idleFor(10);
        int n = failed.answers.size();
        // A chunk two past those already seen still comes from the phone, so the ACL broadcast did
        // not stop it.
        assertEquals("phone", failed.get(n + 1).get("micType"));
        assertTrue(failed.answers.stream().noneMatch(a -> "BT_DISCONNECTED".equals(a.get("code"))));
    }

    // PCMRecorder: a failed read stops the recording and says so; the next start records again
    @Test
    public void recorderStopsOnAReadErrorAndStartsAgain() throws Exception {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                // Every read fails, so the recording's second answer reports READ_ERROR.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        Js rec = new Js();
        call(module, "startRecordPcm", json("sampleRate", 16000), rec);
        idleFor(200);
        assertEquals("{code=READ_ERROR, message=录音读取失败, success=false}", rec.brief(1));
        // Restoring the counting mic shows the failed recording left nothing that blocks a new
        // start.
        ShadowAudioRecord.setSourceProvider(record -> mic);
        Js again = new Js();
        call(module, "startRecordPcm", json("sampleRate", 16000), again);
        idleFor(200);
        assertEquals("{message=PCM录音数据返回中, micType=phone, size=8000, success=true}", again.brief(1));
    }

    // RecordingForegroundService: a sticky restart (null intent) goes foreground again
    @Test
    public void recordingServiceGoesForegroundAgainOnStickyRestart() {
        RecordingForegroundService service = Robolectric.buildService(RecordingForegroundService.class).create().get();
        // A null intent is how a sticky restart arrives; the service must still post its recording
        // notification.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals("正在录音", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }
}
