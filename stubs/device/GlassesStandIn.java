// Plain stand-in for the glasses hardware, used by the README example and the tests. Transport-free:
// the run passes what the phone writes on the command link to receive() and on the OTA link to
// receiveOta(), and wires setOutput() to what the phone reads (socket pipe or GATT notification).
// Request frames: AA C0, DATA_LEN (2 bytes), 2 bytes, code (2 bytes), FF, payload, CC CC.
// Reply frames, as CustomCmdService.handleOtherCommands reads them: AA C0, DATA_LEN = total - 6,
// 00 05, code, FF, status, payload, CC CC. Everything the glasses do runs on one device thread, so
// replies come a moment after the request and all output leaves from that one long-lived thread.
package device;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class GlassesStandIn {
    private static final byte OK = 0, FAILED = 1, BAD_FIELD = 5, REMOVED = 8;
    /**
     * Gesture slots in the order of the 0x6002/0x6003 payload: left double, triple, long, front
     * slide, back slide; the same for the right; call double, call long; left pinch, right pinch.
     */
    private static final byte[] DEFAULT_GESTURES = {1, 6, 7, 4, 5, 1, 2, 3, 4, 5, 16, 17, 1, 1};
    private static final byte[] VERSION = {1, 0, 3, 2};
    private static final byte[] SN = "SN100000000000001".getBytes(StandardCharsets.US_ASCII);
    /** CustomCmdCMD.SendCustomCmd always writes 260 bytes: CmdInfo header (4) + 256 data bytes. */
    private static final int CMD_INFO_SIZE = 260;

    private interface Job {
        void run() throws Exception;
    }

    // Device state, touched on the device thread only.
    private final byte[] gestures = new byte[14];
    private int autoOff, headDown, left = 100, right = 100, worn = 1;
    private boolean imu;
    private byte[] neck;
    private long assessStart;
    private LocalDateTime clock = LocalDateTime.now();
    private long clockSetAt = System.currentTimeMillis();
    private final Map<LocalDate, int[]> days = new HashMap<>(); // day -> {steps, fatigue}
    private OpusEncoder encoder; // not null while the microphone is on
    private InputStream micIn;
    private long nextPacket;

    private final LinkedBlockingQueue<Job> jobs = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private final ByteArrayOutputStream ota = new ByteArrayOutputStream();
    private volatile Consumer<byte[]> out;
    private volatile File micPcm;
    private volatile byte[] customCmd;
    private volatile boolean running = true;
    private final Thread worker = new Thread(this::run, "glasses");

    public GlassesStandIn() {
        reset();
        worker.setDaemon(true);
        worker.start();
    }

    public void setOutput(Consumer<byte[]> out) {
        this.out = out;
    }

    /** 16 kHz mono 16-bit little-endian PCM the microphone "hears"; silence without one. */
    public void setMicPcm(File f) {
        micPcm = f;
    }

    /** Bytes the phone wrote on the command link, in any pieces: split into whole frames. */
    public void receive(byte[] bytes) {
        synchronized (in) {
            in.write(bytes, 0, bytes.length);
            byte[] b = in.toByteArray();
            int p = 0;
            while (b.length - p >= 4) {
                int n = b[p] == (byte) 0xAA && b[p + 1] == (byte) 0xC0
                        ? 6 + ((b[p + 2] & 0xFF) << 8 | (b[p + 3] & 0xFF)) : CMD_INFO_SIZE;
                if (b.length - p < n) {
                    break;
                }
                byte[] frame = Arrays.copyOfRange(b, p, p + n);
                jobs.add(() -> handle(frame));
                p += n;
            }
            in.reset();
            in.write(b, p, b.length - p);
        }
    }

    public void receiveOta(byte[] bytes) {
        ota.write(bytes, 0, bytes.length);
    }

    public long otaBytes() {
        return ota.size();
    }

    public byte[] otaData() {
        return ota.toByteArray();
    }

    /** Data bytes of the last CmdInfo-wrapped custom command (CustomCmdService.sendCustomCmd). */
    public byte[] customCmd() {
        return customCmd;
    }

    /** The wearer touches or pinches gesture slot 0..13: a 0x600B event with the slot's action. */
    public void touch(int slot) {
        jobs.add(() -> reply(0x600B, OK, gestures[slot]));
    }

    /** Put on or take off: a 0x6019 event; taking off while recording ends the stream (REMOVE). */
    public void wear(boolean on) {
        jobs.add(() -> {
            worn = on ? 1 : 0;
            reply(0x6019, OK, (byte) worn);
            if (!on && encoder != null) {
                reply(0x600F, REMOVED, (byte) 0, (byte) 0);
                stopMic();
            }
        });
    }

    public void setBattery(int left, int right) {
        jobs.add(() -> {
            this.left = left;
            this.right = right;
        });
    }

    /** Steps and fatigue alerts the IMU counts for the device's current day (only while it is on). */
    public void move(int steps, int fatigue) {
        jobs.add(() -> {
            if (imu) {
                int[] d = days.computeIfAbsent(now().toLocalDate(), k -> new int[2]);
                d[0] += steps;
                d[1] += fatigue;
            }
        });
    }

    public void close() {
        running = false;
        worker.interrupt();
    }

    private void run() {
        while (running) {
            try {
                long wait = encoder == null ? 1000 : nextPacket - System.currentTimeMillis();
                // Requests first, so a stream running late does not hold back the replies.
                Job job = jobs.poll(Math.max(0, wait), TimeUnit.MILLISECONDS);
                if (job != null) {
                    job.run();
                } else if (encoder != null && nextPacket <= System.currentTimeMillis()) {
                    nextPacket += 100;
                    streamPacket();
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                // What the link could not take is lost, as over the air.
            }
        }
        stopMic();
    }

    private void handle(byte[] f) {
        if (f[0] != (byte) 0xAA) {
            customCmd = Arrays.copyOfRange(f, 4, f.length); // nothing on the phone reads an answer
            return;
        }
        int code = (f[6] & 0xFF) << 8 | (f[7] & 0xFF);
        byte[] p = Arrays.copyOfRange(f, 9, f.length - 2);
        switch (code) {
            case 0x6001:
                reply(code, OK, ByteBuffer.allocate(23).put(VERSION).put((byte) left).put((byte) right)
                        .put(SN).array());
                break;
            case 0x6002:
                reply(code, OK, gestures);
                break;
            case 0x6003:
                for (int i = 0; i < 14; i++) {
                    if (p[i] < 0 || p[i] > 7 && p[i] != 16 && p[i] != 17) {
                        reply(code, BAD_FIELD);
                        return;
                    }
                }
                System.arraycopy(p, 0, gestures, 0, 14);
                reply(code, OK);
                break;
            case 0x6008:
                reply(code, OK, (byte) autoOff);
                break;
            case 0x6009:
                autoOff = p[0] & 0xFF;
                reply(code, OK);
                break;
            case 0x600A:
                reset();
                reply(code, OK);
                break;
            case 0x600C:
                reply(code, p[0] == 1 || p[0] == 2 ? OK : BAD_FIELD);
                break;
            case 0x600D:
                reply(code, OK, (byte) left, (byte) right);
                break;
            case 0x600E:
                stopMic();
                if (p[0] == 1) {
                    try {
                        startMic();
                    } catch (Exception e) {
                        stopMic();
                        reply(code, FAILED);
                        return;
                    }
                }
                reply(code, OK);
                break;
            case 0x6017: // the phone's TTS finished playing: nothing to keep
            case 0x6018: // playback pause/play: nothing the phone reads back
                reply(code, OK);
                break;
            case 0x601A:
                reply(code, OK, (byte) worn);
                break;
            case 0x6100:
                try {
                    int year = (p[0] & 0xFF) << 8 | (p[1] & 0xFF);
                    clock = LocalDateTime.of(year, p[2], p[3], p[4], p[5], p[6]);
                    clockSetAt = System.currentTimeMillis();
                    reply(code, OK);
                } catch (DateTimeException e) {
                    reply(code, BAD_FIELD);
                }
                break;
            case 0x6101:
                reply(code, imu ? OK : FAILED);
                break;
            case 0x6102:
                reply(code, OK, (byte) (imu ? 1 : 0));
                break;
            case 0x6103:
                imu = p[0] == 1;
                reply(code, OK);
                break;
            case 0x6104:
                reply(code, OK, counts(0, 1, p[0] & 0xFF));
                break;
            case 0x6105:
                reply(code, OK, counts(0, 0, 1));
                break;
            case 0x6106:
                reply(code, OK, (byte) (headDown >> 8), (byte) headDown);
                break;
            case 0x6107:
                headDown = (p[0] & 0xFF) << 8 | (p[1] & 0xFF);
                reply(code, OK);
                break;
            case 0x6108: // neck exercise: status, flag, count (2 bytes); answers what it now holds
                neck = Arrays.copyOf(p, 4);
                reply(code, OK, neck);
                break;
            case 0x6109: { // neck assessment: flag 1 starts, else stops; answers flag and seconds run
                long t = System.currentTimeMillis();
                int secs = assessStart > 0 ? (int) ((t - assessStart) / 1000) : 0;
                assessStart = p[0] == 1 ? t : 0;
                reply(code, OK, p[0], (byte) (secs >> 8), (byte) secs);
                break;
            }
            case 0x610A:
                reply(code, OK, counts(1, 1, p[0] & 0xFF));
                break;
            case 0x610B:
                reply(code, OK, counts(1, 0, 1));
                break;
            default: // 0x601B (recording type) and unknown codes: the phone reads no answer
                break;
        }
    }

    /** Counter (0 steps, 1 fatigue) for n days from `from` days before today, 4 bytes each, big-endian. */
    private byte[] counts(int which, int from, int n) {
        ByteBuffer b = ByteBuffer.allocate(n * 4);
        LocalDate today = now().toLocalDate();
        for (int i = from; i < from + n; i++) {
            b.putInt(days.getOrDefault(today.minusDays(i), new int[2])[which]);
        }
        return b.array();
    }

    private LocalDateTime now() {
        return clock.plus(Duration.ofMillis(System.currentTimeMillis() - clockSetAt));
    }

    private void reset() {
        System.arraycopy(DEFAULT_GESTURES, 0, gestures, 0, 14);
        autoOff = 2;
        headDown = 30;
        imu = true;
        neck = new byte[4];
        assessStart = 0;
        days.clear();
        stopMic();
    }

    private void startMic() throws Exception {
        encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(16000);
        encoder.setUseVBR(false); // CBR: 16 kbit/s * 20 ms = 40 bytes a frame
        File f = micPcm;
        micIn = f == null ? null : new FileInputStream(f);
        nextPacket = System.currentTimeMillis() + 100;
    }

    private void stopMic() {
        encoder = null;
        try {
            if (micIn != null) {
                micIn.close();
            }
        } catch (IOException ignored) {
        }
        micIn = null;
    }

    /**
     * Every 100 ms: one 0x600F packet of five 20 ms Opus frames (12 + 2 + 5 * 40 = 214 bytes).
     * Bytes 10-11 hold the Opus byte count. The phone cuts packets at the first CC CC, so a frame
     * that holds CC CC or ends in CC is left out (a 20 ms drop-out, rare).
     */
    private void streamPacket() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        byte[] pcm = new byte[640];
        short[] samples = new short[320];
        byte[] opus = new byte[40];
        for (int i = 0; i < 5; i++) {
            Arrays.fill(pcm, (byte) 0);
            if (micIn != null) {
                micIn.readNBytes(pcm, 0, pcm.length); // silence once the file has ended
            }
            ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            encoder.encode(samples, 0, 320, opus, 0, opus.length);
            boolean clean = opus[39] != (byte) 0xCC;
            for (int j = 0; j < 39; j++) {
                clean &= opus[j] != (byte) 0xCC || opus[j + 1] != (byte) 0xCC;
            }
            if (clean) {
                frames.write(opus, 0, opus.length);
            }
        }
        reply(0x600F, OK, ByteBuffer.allocate(2 + frames.size()).putShort((short) frames.size())
                .put(frames.toByteArray()).array());
    }

    private void reply(int code, byte status, byte... payload) {
        int n = payload.length + 12;
        ByteBuffer b = ByteBuffer.allocate(n).put((byte) 0xAA).put((byte) 0xC0).putShort((short) (n - 6))
                .put((byte) 0).put((byte) 5).putShort((short) code).put((byte) 0xFF).put(status)
                .put(payload).put((byte) 0xCC).put((byte) 0xCC);
        Consumer<byte[]> o = out;
        if (o != null) {
            o.accept(b.array());
        }
    }
}
