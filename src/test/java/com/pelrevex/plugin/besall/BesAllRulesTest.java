/*
 * Checks the byte-level rules beneath the module: how commands are framed on the wire, which
 * replies are accepted, how status and gesture bytes become messages, how the microphone stream is
 * reassembled and decoded, what link loss does to pending and later calls, and the BLE and OTA
 * paths. Most tests set deaf after connecting so the simulated glasses stay silent, then inject
 * replies straight into the command service with reply(). The frames here share one shape: AAC0, a
 * two-byte DATA_LEN equal to the total length minus 6, a fixed 0005, the two-byte command, FF, the
 * payload, then CCCC.
 */
package com.pelrevex.plugin.besall;

import static com.pelrevex.plugin.besall.GlassesLink.GESTURES;
import static com.pelrevex.plugin.besall.GlassesLink.MAC;
import static com.pelrevex.plugin.besall.GlassesLink.Rec;
import static com.pelrevex.plugin.besall.GlassesLink.data;
import static com.pelrevex.plugin.besall.GlassesLink.js;
import static com.pelrevex.plugin.besall.GlassesLink.sm;
import static com.pelrevex.plugin.besall.GlassesLink.until;
import static com.pelrevex.plugin.besall.utils.ByteTool.Bytes2Hex;
import static com.pelrevex.plugin.besall.utils.ByteTool.Hex2Bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.alibaba.fastjson.JSONObject;
import com.bes.sdk.message.BaseMessage;

import device.GlassesStandIn;

import net.qiujuer.opus.OpusDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules beneath the module's methods: command frames, reply checks, status codes, MIC stream, link loss, BLE, OTA. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlassesLink.Device.class)
public class BesAllRulesTest {
    private GlassesLink g;

    @Before
    public void start() throws Exception {
        g = new GlassesLink();
    }

    @After
    public void end() throws Exception {
        g.close();
    }

    /** Bytes from the glasses, straight into the command service as the link hands them on. */
    private void reply(String hex) throws Exception {
        // This skips the simulated glasses and the transport, so the framing checks are tested on
        // their own. One hex string may hold several frames or only part of one.
        g.service().onDataReceived(new BaseMessage(Hex2Bytes(hex)));
    }

    @Test
    public void commandFramesCarryDataLenCodeFfPayloadAndTail() throws Exception {
        g.connect();
        g.written.reset();
        // getDeviceInfo has no payload, so the frame is 11 bytes and DATA_LEN is 11 - 6 = 5.
        g.ask("getDeviceInfo").await(1);
        g.ask("setReconnectionTime", js("{time:300}")).await(1); // only the low byte goes out
        // Head-down minutes take two bytes, so 300 goes out as 01 2C.
        g.ask("imuSetHeadDownTime", js("{min:300}")).await(1);
        // The year goes out in two bytes as 07E8 for 2024, followed by 02, 1D (29), 0D (13), 05
        // and 09.
        g.ask("syncDateTime", js("{year:2024,month:2,day:29,hour:13,min:5,sec:9}")).await(1);
        JSONObject gestures = new JSONObject();
        for (int i = 0; i < 14; i++) {
            // The first eight names get codes 7 down to 0, the rest alternate 16 and 17. The frame
            // carries these 14 bytes, then six zero bytes, and DATA_LEN is 0x19 = 31 - 6.
            gestures.put(GESTURES[i], i < 8 ? 7 - i : 16 + i % 2);
        }
        g.ask("setGestureSetting", gestures).await(1);
        // Each call is awaited before the next, so the frames appear in call order.
        assertEquals("AAC0000500056001FFCCCC"
                + "AAC0000600056009FF2CCCCC"
                + "AAC0000700056107FF012CCCCC"
                + "AAC0000C00056100FF07E8021D0D0509CCCC"
                + "AAC0001900056003FF0706050403020100101110111011000000000000CCCC", Bytes2Hex(g.written.toByteArray()));
    }

    @Test
    public void repliesWithBadLengthOrHeaderAreDropped() throws Exception {
        g.connect();
        g.deaf = true; // from here on only the bytes this test hands in arrive
        Rec cb = g.ask("sendHeartBeat");
        reply("AAC000050005600DFF00CC"); // 11 bytes: too short
        reply("AAC000090005600DFF00373CCCCC"); // DATA_LEN is not total - 6
        reply("AAC100080005600DFF00373CCCCC"); // header byte 1
        reply("AAC000080006600DFF00373CCCCC"); // header byte 5
        // None of the four reached the caller, which is still waiting for a valid reply.
        assertTrue(cb.got.isEmpty());
        // A 14-byte reply with DATA_LEN 8 and status 00, carrying batteries 0x37 = 55 and 0x3C =
        // 60.
        reply("AAC000080005600DFF00373CCCCC");
        JSONObject d = cb.json(0).getJSONObject("data");
        assertEquals("true 设置成功-心跳（0x600D） 55 60", cb.await(1) + " " + d.get("leftBattery") + " "
                + d.get("rightBattery"));
    }

    @Test
    public void statusAndGestureBytesMapToCustomRspEnumAndGestureEnum() throws Exception {
        g.connect();
        g.deaf = true;
        String[] status = {"1 执行失败，未定义的执行失败", "2 握手失败", "3 数据长度错误", "4 左右耳未连接（TWS未连接）",
                "5 数据字段非法", "6 通话中", "7 录音过程中来电", "8 录音过程中检测到摘下", "-1 未定义"};
        for (int s = 1; s <= 9; s++) {
            Rec cb = g.ask("sendHeartBeat");
            // Status byte s follows FF. Codes 1 to 8 are known; 9 is not and maps to -1.
            reply("AAC000080005600DFF0" + s + "0000CCCC");
            JSONObject d = cb.json(0).getJSONObject("data");
            // A nonzero status turns success false, and data carries the code and its message.
            assertEquals("false 结果返回失败-心跳（0x600D） " + status[s - 1], cb.await(1) + " " + d.get("code") + " "
                    + d.get("message"));
        }
        Rec cb = g.ask("getAllGestures");
        // After status 00 come fourteen gesture bytes; 08, 0F, 12 and FF are not gesture codes,
        // and each becomes -1 未定义.
        reply("AAC0001400056002FF00" + "0001020304050607" + "1011080F12FF" + "CCCC");
        JSONObject d = cb.json(0).getJSONObject("data");
        String[] want = {"0 无功能", "1 播放/暂停", "2 下一曲", "3 上一曲", "4 音量加", "5 音量减", "6 语音助手打开/关闭",
                "7 手机自带语音助手打开/关闭", "16 接听来电/挂断通话", "17 拒接来电", "-1 未定义", "-1 未定义", "-1 未定义",
                "-1 未定义"};
        for (int i = 0; i < 14; i++) {
            JSONObject e = d.getJSONObject(GESTURES[i]);
            assertEquals(GESTURES[i], want[i], e.get("code") + " " + e.get("message"));
        }
    }

    /** 0x600F packets as the glasses stream them while their microphone hears a tone. */
    private static List<byte[]> micPackets(int n) throws Exception {
        File pcm = File.createTempFile("tone", ".pcm");
        pcm.deleteOnExit();
        Files.write(pcm.toPath(), GlassesLink.sine(16000, 8000));
        // A separate simulated glasses object, not the one inside g, is switched on with an 0x600E
        // frame, and every frame it sends is captured.
        GlassesStandIn mic = new GlassesStandIn();
        List<byte[]> out = new CopyOnWriteArrayList<>();
        mic.setOutput(out::add);
        mic.setMicPcm(pcm);
        mic.receive(Hex2Bytes("AAC000060005600EFF01CCCC"));
        until(() -> out.size() > n);
        mic.close();
        // Entry 0 is its acknowledgement, so the packets returned are entries 1 to n.
        return new java.util.ArrayList<>(out).subList(1, n + 1);
    }

    @Test
    public void micPacketsAreReassembledAcrossChunksAndDecodedInto640ByteFrames() throws Exception {
        List<byte[]> p = micPackets(4);
        g.connect();
        g.deaf = true;
        Rec mic = g.ask("setMicSwitch", js("{type:1}"));
        // The switch acknowledgement, with status 00.
        reply("AAC000060005600EFF00CCCC");
        assertEquals("true 设置成功", mic.await(1));
        byte[] two = Arrays.copyOf(p.get(0), p.get(0).length + p.get(1).length); // two packets in one read
        System.arraycopy(p.get(1), 0, two, p.get(0).length, p.get(1).length);
        reply(Bytes2Hex(two));
        byte[] third = p.get(2); // one packet over two reads
        // The third packet is split at byte 100.
        reply(Bytes2Hex(third, 0, 100));
        reply(Bytes2Hex(third, 100, third.length));
        reply(Bytes2Hex(p.get(3)));
        // One acknowledgement plus four audio answers, so neither the joined nor the split packets
        // were lost or doubled.
        assertEquals(5, mic.got.size());
        OpusDecoder decoder = new OpusDecoder(16000, 1); // each packet's frames, decoded in order
        for (int i = 0; i < 4; i++) {
            // A packet has 12 header bytes, 40-byte Opus frames and 2 trailing bytes, giving
            // (length - 14) / 40 frames of 640 PCM bytes each.
            byte[] want = new byte[(p.get(i).length - 14) / 40 * 640];
            for (int f = 0; f < want.length / 640; f++) {
                // Frame f starts at byte 12 + 40 * f.
                assertEquals(640, decoder.decode(p.get(i), 12 + 40 * f, 40, want, 640 * f, 640));
            }
            assertEquals("true 实时音频数据", sm(mic.got.get(i + 1)));
            assertArrayEquals("packet " + i, want, (byte[]) data(mic.got.get(i + 1)));
        }
        double rms = GlassesLink.rms((byte[]) data(mic.got.get(3)));
        assertTrue("rms " + rms, rms > 3000 && rms < 8000); // the tone's RMS is 5657
    }

    @Test
    public void micPacketsWithBadHeaderErrorStatusOrUndecodableFrameGiveNoAudio() throws Exception {
        byte[] p = micPackets(1).get(0);
        g.connect();
        g.deaf = true;
        Rec mic = g.ask("setMicSwitch", js("{type:1}"));
        reply("AAC000060005600EFF00CCCC");
        byte[] bad = p.clone();
        // With header byte 5 changed from 5 to 6, the packet is dropped.
        bad[5] = 6;
        reply(Bytes2Hex(bad));
        Arrays.fill(bad, 12, 52, (byte) 0xFF); // first Opus frame undecodable: the packet gives nothing
        bad[5] = 5;
        reply(Bytes2Hex(bad));
        // Only the acknowledgement arrived.
        assertEquals(1, mic.got.size());
        // An 0x600F frame with status 08 reports a stream error instead of audio.
        reply("AAC000080005600FFF080000CCCC");
        JSONObject d = mic.json(mic.got.size() - 1).getJSONObject("data");
        assertEquals("false 设备端MIC数据传输错误 8", sm(mic.last()) + " " + d.get("code"));
        // The error answer keeps the callback open.
        assertTrue(mic.kept.get(1));
    }

    @Test
    public void linkLossAnswersConnectCallerThenCommandsSayNotConnectedUntilReconnect() throws Exception {
        Rec connect = g.connect();
        g.drop();
        assertEquals("false 连接失败", connect.await(2));
        // The pending connect callback gets a second answer when the link drops, and that answer
        // closes the callback.
        assertFalse(connect.kept.get(1));
        assertEquals("false 该设备未连接", g.ask("getDeviceInfo").await(1));
        // Custom commands are refused as well while the link is down.
        assertFalse(g.service().sendCustomCmd("hello", 0));
        Rec again = g.ask("connect", js("{macAddress:'" + MAC + "'}"));
        assertEquals("true 连接成功", again.await(1));
        assertEquals("true 结果返回成功-设备信息获取（0x6001）", g.ask("getDeviceInfo").await(1));
    }

    @Test
    public void bleScanThenConnectAndCommandOverGatt() throws Exception {
        g.ready();
        // Protocol 0 selects BLE.
        assertEquals("true 初始化成功", g.ask("initBleSDK", js("{deviceProtocol:0}")).await(1));
        Rec scan = g.ask("startScan", js("{}"));
        // The scan callback the module registered with the shadow LE scanner is called directly
        // here.
        ScanCallback found = shadowOf(g.adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        found.onScanResult(1, new ScanResult(g.device, null, -50, 0));
        JSONObject d = scan.json(0).getJSONObject("data");
        assertEquals("true onScanResult " + MAC + " PROTOCOL_BLE", scan.await(1) + " " + d.get("bleAddress") + " "
                + d.get("preferredProtocol"));
        g.call("stopScan");
        // stopScan removes that callback from the scanner.
        assertTrue(shadowOf(g.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Rec cb = g.ask("connect", js("{macAddress:'" + MAC + "'}"));
        // The GATT object may appear only after connect returns, so the test waits for it before
        // wiring it to the glasses.
        until(() -> !shadowOf(g.device).getBluetoothGatts().isEmpty());
        g.wireGatt(shadowOf(g.device).getBluetoothGatts().get(0));
        assertEquals("true 连接成功", cb.await(1));
        Rec info = g.ask("getDeviceInfo");
        assertEquals("true 结果返回成功-设备信息获取（0x6001）", info.await(1));
        // Over GATT, getDeviceInfo goes out as the same 11-byte frame as on the classic link.
        assertEquals("AAC0000500056001FFCCCC", Bytes2Hex(g.written.toByteArray()));
    }

    @Test
    public void bleConnectToAnAddressNoScanReported() throws Exception {
        g.ready();
        assertEquals("true 初始化成功", g.ask("initBleSDK", js("{deviceProtocol:0}")).await(1));
        // Connecting by address works without a prior scan.
        Rec cb = g.ask("connect", js("{macAddress:'" + MAC + "'}"));
        until(() -> !shadowOf(g.device).getBluetoothGatts().isEmpty());
        g.wireGatt(shadowOf(g.device).getBluetoothGatts().get(0));
        assertEquals("true 连接成功", cb.await(1));
    }

    @Test
    public void otaReadFailureReachesJsAsTheStringResource() throws Exception {
        g.connect();
        File file = File.createTempFile("image", ".bin");
        Files.write(file.toPath(), new byte[1000]);
        // holdOta keeps the OTA socket's connect blocked, so the file can be deleted after
        // startOTA has taken the path but before the file is read.
        g.holdOta = true;
        Rec cb = g.ask("startOTA", js("{localPath:'" + file + "'}"));
        until(() -> g.otaSocket != null);
        assertTrue(file.delete());
        shadowOf(g.otaSocket).unblockConnect();
        until(() -> cb.got.size() > 1);
        // The read failure arrives as the second answer, with the text of the string resource.
        assertEquals("true onErrorMessage 整包文件读取错误", sm(cb.got.get(1)) + " " + data(cb.got.get(1)));
    }
}
