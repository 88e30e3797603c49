/*
 * Drives each JS-facing method of the module registered as "XM-LawkBleModule" through GlassesLink,
 * which stands in for the app runtime, the Android Bluetooth stack under Robolectric and, after
 * connect(), a pair of simulated glasses. start() builds a fresh link for each test and end()
 * closes it. Methods that answer at once are read with call(). Methods that answer through a JS
 * callback go through ask(), whose Rec collects every answer in got with a parallel kept flag, and
 * whose await(n) waits for the n-th answer and returns its success and message as "true text".
 * Tests that only need the adapter begin with ready(); tests that send commands to the glasses
 * begin with connect().
 */
package com.pelrevex.plugin.besall;

import static com.pelrevex.plugin.besall.GlassesLink.GESTURES;
import static com.pelrevex.plugin.besall.GlassesLink.MAC;
import static com.pelrevex.plugin.besall.GlassesLink.Rec;
import static com.pelrevex.plugin.besall.GlassesLink.data;
import static com.pelrevex.plugin.besall.GlassesLink.js;
import static com.pelrevex.plugin.besall.GlassesLink.sm;
import static com.pelrevex.plugin.besall.GlassesLink.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.besall.utils.ByteTool;

import io.dcloud.feature.uniapp.bridge.UniModuleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

/** Module "XM-LawkBleModule" without its audio methods, each method driven as the runtime calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlassesLink.Device.class)
public class BesAllJobsTest {
    /**
     * Fresh for each test. It holds the module, the shadowed adapter, device and A2DP proxy, the
     * simulated glasses, and the bytes written to them.
     */
    private GlassesLink g;

    @Before
    public void start() throws Exception {
        g = new GlassesLink();
    }

    @After
    public void end() throws Exception {
        // JUnit runs this after every test, whether it passed or failed.
        g.close();
    }

    /** The first answer of a call as JSON. */
    private JSONObject answer(String method, Object... args) throws Exception {
        // await counts answers from 1 while json indexes them from 0, so this reads exactly the
        // first answer; any later answers stay unread in the Rec.
        Rec cb = g.ask(method, args);
        cb.await(1);
        return cb.json(0);
    }

    private static Intent adapterState(int state) {
        // The system sends this broadcast when the adapter changes state; tests pass it to
        // sendBroadcast so it reaches the module's receiver.
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    @Test
    public void hookProxyRegistersTheModuleOnlyInOnCreate() throws Exception {
        // The static module map is emptied through reflection first, because another test in the
        // same JVM may already have registered the module, and the null check below would then
        // fail.
        Field f = UniModuleManager.class.getDeclaredField("modules");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(UniModuleManager.getInstance())).clear();
        BesAllProxy proxy = new BesAllProxy();
        // onSubProcessCreate only stores the application, which getInstance() then returns; it
        // must not register the module.
        proxy.onSubProcessCreate(g.activity.getApplication());
        assertNull(UniModuleManager.getInstance().getModuleClass("XM-LawkBleModule"));
        assertSame(g.activity.getApplication(), BesAllProxy.getInstance().getApplication());
        // Registration happens here and nowhere else.
        proxy.onCreate(g.activity.getApplication());
        assertEquals(BesAllModule.class, UniModuleManager.getInstance().getModuleClass("XM-LawkBleModule"));
        // the module made from it answers JS with success, message and data
        assertEquals("{\"data\":false,\"message\":\"蓝牙未开启\",\"success\":true}",
                JSON.toJSONString(g.call("isBlueEnable")));
    }

    @Test
    public void initBleSdkAsksPermissionsThenRegistersReceiverAndA2dpProxy() throws Exception {
        // With the adapter on and an A2DP proxy available, initBleSDK can succeed as soon as
        // permissions are granted.
        shadowOf(g.adapter).setEnabled(true);
        shadowOf(g.adapter).setProfileProxy(BluetoothProfile.A2DP, g.a2dp);
        Rec cb = g.ask("initBleSDK", js("{deviceProtocol:1}"));
        // initBleSDK gives no answer until the permission result comes in.
        assertTrue(cb.got.isEmpty());
        g.answerPermissions(true);
        assertEquals("{\"message\":\"初始化成功\",\"success\":true}", JSON.toJSONString(cb.got.get(0)));
        // listA2dpBT succeeds straight after init without ready(), relying on the proxy set above.
        assertEquals("true 已连接列表", g.ask("listA2dpBT").await(1));
        Rec events = g.ask("registerGlobeEventListener");
        // Once the listener is registered, a STATE_ON broadcast reaches its callback as 蓝牙已打开.
        g.sendBroadcast(adapterState(BluetoothAdapter.STATE_ON));
        assertEquals("true 蓝牙已打开", events.await(1));
    }

    @Test
    public void switchOnAnsweredOnResumeSwitchOffByStateBroadcast() throws Exception {
        g.ready();
        shadowOf(g.adapter).setEnabled(false);
        // isBlueEnable answers synchronously: success is true even with the adapter off, and data
        // carries the real state.
        assertEquals("true 蓝牙未开启 false", sm(g.call("isBlueEnable")) + " " + data(g.call("isBlueEnable")));
        Rec on = g.ask("enableBluetooth");
        // enableBluetooth gets no answer until the activity resumes, the point at which the
        // system's switch dialog would return.
        g.module.onActivityResume();
        assertEquals("true 打开成功", on.await(1));
        assertEquals(true, data(g.call("isBlueEnable")));
        g.ask("registerGlobeEventListener");
        // disableBluetooth is answered by the STATE_OFF broadcast sent after the listener is
        // registered.
        Rec off = g.ask("disableBluetooth");
        g.sendBroadcast(adapterState(BluetoothAdapter.STATE_OFF));
        assertEquals("true 关闭成功", off.await(1));
        g.module.onActivityResume();
        // The second resume and the broadcast already handled must not answer either caller again,
        // so each caller holds exactly one answer.
        assertEquals("1 1", on.got.size() + " " + off.got.size());
    }

    @Test
    public void bondedDevicesByNameAndAddress() throws Exception {
        g.ready();
        shadowOf(g.device).setName("Glasses");
        shadowOf(g.adapter).setBondedDevices(Collections.singleton(g.device));
        JSONObject a = answer("listBondedBT");
        // Each bonded device appears as an object holding its address and name.
        assertEquals("true 已配对列表 [{\"address\":\"" + MAC + "\",\"name\":\"Glasses\"}]",
                sm(a) + " " + a.getJSONArray("data").toJSONString());
    }

    @Test
    public void a2dpConnectedListConnectDisconnect() throws Exception {
        g.ready();
        shadowOf(g.a2dp).addDevice(g.device, BluetoothProfile.STATE_CONNECTED);
        // The device is marked connected in both the A2DP proxy and the adapter's profile state
        // before either query runs.
        shadowOf(g.adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        assertEquals("true 当前A2DP已连接", sm(g.call("isA2dpConnected")));
        JSONObject list = answer("listA2dpBT");
        assertEquals("true 已连接列表 " + MAC, sm(list) + " " + list.getJSONArray("data").getJSONObject(0).get("address"));
        assertEquals("true 调用A2dp连接成功！", g.ask("connectA2dp", js("{MACAddress:'" + MAC + "'}")).await(1));
        assertEquals("true 断开连接成功！", g.ask("disconnectA2dp", js("{MACAddress:'" + MAC + "'}")).await(1));
        // lower case and the other separators that the check lets through
        String mac = MAC.toLowerCase().replaceFirst(":", "/").replaceFirst(":", " ");
        // Both variants still reach the same device and answer as the upper-case form did.
        assertEquals("true 调用A2dp连接成功！", g.ask("connectA2dp", js("{MACAddress:'" + mac + "'}")).await(1));
        assertEquals("true 断开连接成功！", g.ask("disconnectA2dp", js("{MACAddress:'" + mac + "'}")).await(1));
    }

    @Test
    public void globalEventsAdapterOffOnA2dpConnectedDisconnected() throws Exception {
        g.ready();
        Rec cb = g.ask("registerGlobeEventListener");
        g.sendBroadcast(adapterState(BluetoothAdapter.STATE_OFF));
        g.sendBroadcast(adapterState(BluetoothAdapter.STATE_ON));
        // Four broadcasts in order: adapter off, adapter on, A2DP connected, A2DP disconnected.
        for (int state : new int[]{BluetoothA2dp.STATE_CONNECTED, BluetoothA2dp.STATE_DISCONNECTED}) {
            g.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, g.device).putExtra(BluetoothA2dp.EXTRA_STATE, state));
        }
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < cb.got.size(); i++) {
            // Each answer renders as success, message and data, then ";" if it kept the callback
            // open or "!" if it did not.
            got.append(sm(cb.got.get(i))).append(data(cb.got.get(i))).append(cb.kept.get(i) ? ";" : "!");
        }
        // data counts 1 for off, 2 for on, 3 for A2DP connected and 4 for disconnected, and every
        // answer keeps the callback.
        assertEquals("true 蓝牙已关闭1;true 蓝牙已打开2;true A2dp已连接3;true A2dp已断开4;", got.toString());
        g.call("unregisterGlobeEventListener");
        g.sendBroadcast(adapterState(BluetoothAdapter.STATE_OFF));
        // After unregistering, a further broadcast adds nothing, so the count stays at four.
        assertEquals(4, cb.got.size());
    }

    @Test
    public void classicScanResultsOfflineFailureAndStop() throws Exception {
        g.ready();
        // Protocol 1 selects classic discovery, whose results are reported as PROTOCOL_SPP.
        g.ask("initBleSDK", js("{deviceProtocol:1}"));
        Rec cb = g.ask("startScan", js("{}"));
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, g.device)
                .putExtra(BluetoothDevice.EXTRA_NAME, "Glasses").putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40);
        g.sendBroadcast(found);
        // json(0) can be read before awaiting because the broadcast is delivered synchronously.
        // The short RSSI of -40 is reported unchanged.
        JSONObject dev = cb.json(0).getJSONObject("data");
        assertEquals("true onScanResult Glasses " + MAC + " -40 PROTOCOL_SPP", cb.await(1) + " " + dev.get("deviceName")
                + " " + dev.get("deviceMAC") + " " + dev.get("rssi") + " " + dev.get("preferredProtocol"));
        g.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        g.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)); // a round without it
        // A device seen in one discovery round and missing from the next is reported offline when
        // the second round finishes; the first finish reports nothing, as the count of two below
        // confirms.
        assertEquals("true onDeviceOffline", cb.await(2));
        g.call("stopScan");
        g.sendBroadcast(found);
        // After stopScan the same found broadcast is ignored, so there are still two answers, both
        // keeping the callback.
        assertEquals("2 [true, true]", cb.got.size() + " " + cb.kept);
        shadowOf(g.adapter).setEnabled(false);
        Rec failed = g.ask("startScan", js("{}"));
        // With the adapter off, startScan fails at once with onScanFailed, and the reason is
        // carried in data.
        assertEquals("true onScanFailed 蓝牙未开启", failed.await(1) + " " + data(failed.got.get(0)));
    }

    @Test
    public void connectBondsFirstThenChannelUpAndDisconnect() throws Exception {
        g.ready();
        shadowOf(g.device).setBondState(BluetoothDevice.BOND_NONE);
        // The device is unbonded but its createBond succeeds, so connect must bond before it opens
        // the channel.
        shadowOf(g.device).setCreatedBond(true);
        g.ask("initBleSDK", js("{deviceProtocol:1}"));
        Rec cb = g.ask("connect", js("{macAddress:'" + MAC + "'}"));
        // connect waits for the bond broadcast before answering.
        assertTrue(cb.got.isEmpty());
        g.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, g.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        // The success answer keeps the callback open, so a later link loss can still answer on it
        // (see the rules test).
        assertEquals("true 连接成功 true", cb.await(1) + " " + cb.kept.get(0));
        assertEquals("true 断开连接成功", g.ask("disconnect").await(1));
        // After disconnect, device commands answer that no device is connected.
        assertEquals("false 该设备未连接", g.ask("getDeviceInfo").await(1));
    }

    @Test
    public void deviceEventsAndUnaskedRepliesReachTheGlobalCallback() throws Exception {
        g.connect();
        Rec cb = g.ask("registerGlobalCallback");
        g.glasses.touch(12); // left pinch: play/pause unless set otherwise
        assertEquals("true 设置成功-触摸捏事件（0x600B） 1", cb.await(1) + " " + data(cb.got.get(0)));
        // the glasses answer a heartbeat nobody on this side asked for
        g.glasses.receive(ByteTool.Hex2Bytes("AAC000050005600DFFCCCC"));
        // Replies that no call asked for are passed to the global callback rather than dropped.
        assertEquals("true 设置成功-心跳（0x600D）", cb.await(2));
        g.glasses.wear(false);
        // wear(false) arrives with data 0, meaning taken off.
        assertEquals("true 回调成功-佩戴事件(0x6019) 回调  0-摘下，1-佩戴 0", cb.await(3) + " " + data(cb.got.get(2)));
        assertEquals("[true, true, true]", cb.kept.toString());
    }

    @Test
    public void deviceInfo() throws Exception {
        g.connect();
        g.glasses.setBattery(80, 75);
        JSONObject a = answer("getDeviceInfo");
        JSONObject d = a.getJSONObject("data");
        // setBattery's arguments come back as left then right battery.
        assertEquals("true 结果返回成功-设备信息获取（0x6001） 1.0.3.2 80 75 SN100000000000001", sm(a) + " "
                + d.get("version") + " " + d.get("leftBattery") + " " + d.get("rightBattery") + " " + d.get("sn"));
    }

    @Test
    public void gesturesSetAllThenReadBack() throws Exception {
        g.connect();
        // Fourteen codes, one per name in GESTURES order; the two call gestures take 17 and 16.
        int[] codes = {7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 17, 16, 6, 7};
        JSONObject set = new JSONObject();
        for (int i = 0; i < 14; i++) {
            set.put(GESTURES[i], codes[i]);
        }
        assertEquals("true 设置成功-所有手势设置（0x6003）", g.ask("setGestureSetting", set).await(1));
        JSONObject a = answer("getAllGestures");
        assertEquals("true 结果返回成功-所有手势获取（0x6002）", sm(a));
        for (int i = 0; i < 14; i++) {
            // Every code sent by setGestureSetting comes back unchanged under its own name.
            assertEquals(GESTURES[i], codes[i], a.getJSONObject("data").getJSONObject(GESTURES[i]).getIntValue("code"));
        }
        // Each gesture entry also carries the message for its code; 17 is 拒接来电.
        assertEquals("拒接来电", a.getJSONObject("data").getJSONObject("callDoubleClick").get("message"));
    }

    @Test
    public void autoDisconnectTimeSetThenRead() throws Exception {
        g.connect();
        // 200 fits in the single byte that goes out, so it reads back as 200. 300 would go out as
        // 300 - 256 = 44 (0x2C).
        assertEquals("true 设置成功-自动断开连接时间设置（0x6009）", g.ask("setReconnectionTime", js("{time:200}")).await(1));
        JSONObject a = answer("getReconnectionTime");
        assertEquals("true 设置成功-自动断开连接时间获取（0x6008） 200", sm(a) + " " + a.get("data"));
    }

    @Test
    public void factoryResetToneAndHeartbeatWithBatteries() throws Exception {
        g.connect();
        assertEquals("true 设置成功-恢复出厂设置（0x600A）", g.ask("setFactoryReset").await(1));
        assertEquals("true 设置成功-播放提示音（0x600C）", g.ask("setPlayTone", js("{type:2}")).await(1));
        g.glasses.setBattery(55, 60);
        // The heartbeat answer carries the batteries set just before it.
        JSONObject a = answer("sendHeartBeat");
        JSONObject d = a.getJSONObject("data");
        assertEquals("true 设置成功-心跳（0x600D） 55 60", sm(a) + " " + d.get("leftBattery") + " " + d.get("rightBattery"));
    }

    @Test
    public void microphoneStreamsDecodedPcmUntilSwitchedOff() throws Exception {
        File pcm = File.createTempFile("mic", ".pcm");
        pcm.deleteOnExit();
        Files.write(pcm.toPath(), GlassesLink.sine(16000, 8000));
        // The simulated microphone plays this PCM once setMicSwitch turns it on.
        g.glasses.setMicPcm(pcm);
        g.connect();
        Rec mic = g.ask("setMicSwitch", js("{type:1}"));
        // Answer 1 is the switch acknowledgement; audio answers start at 2.
        assertEquals("true 设置成功", mic.await(1));
        assertEquals("true 实时音频数据", mic.await(3));
        // Switching off is a separate call with its own acknowledgement; the stream's callback
        // keeps the answers it has already received.
        assertEquals("true 设置成功", g.ask("setMicSwitch", js("{type:0}")).await(1));
        int n = mic.got.size();
        for (int i = 1; i < n; i++) {
            int len = ((byte[]) data(mic.got.get(i))).length;
            // Every audio answer keeps the callback and holds whole 640-byte PCM frames.
            assertTrue(mic.kept.get(i) && len > 0 && len % 640 == 0);
        }
        double rms = GlassesLink.rms((byte[]) data(mic.got.get(2))); // past the codec's start-up
        assertTrue("rms " + rms, rms > 3000 && rms < 8000); // the tone's is 5657
        Thread.sleep(250);
        // Once the off acknowledgement arrives, no further audio comes in, even after 250 ms.
        assertEquals(n, mic.got.size());
    }

    @Test
    public void ttsSyncPlaybackControlAndWearStatus() throws Exception {
        g.connect();
        assertEquals("true 设置成功-客户语音助手TTS播放完成同步（0x6017）", g.ask("setTTSPlayCompleteSync").await(1));
        assertEquals("true 设置成功-播放暂停控制(0x6018) 0-暂停，1-播放", g.ask("setPlaybackControls", js("{type:0}")).await(1));
        JSONObject a = answer("getWearStatus");
        assertEquals("true 获取成功(0-摘下，1-佩戴) 1", sm(a) + " " + a.get("data"));
    }

    @Test
    public void clockSync() throws Exception {
        g.connect();
        // 29 February exists only in the year sent, so the glasses take it only if the year arrives intact
        assertEquals("true 设置成功", g.ask("syncDateTime", js("{year:2024,month:2,day:29,hour:13,min:5,sec:9}")).await(1));
    }

    /**
     * Several IMU reads return a byte array or a number in data; this renders it alongside success
     * and message.
     */
    private String bytes(String method, Object... args) throws Exception {
        JSONObject a = answer(method, args);
        return sm(a) + " " + a.get("data");
    }

    @Test
    public void imuCalibrateSwitchStepsHeadDownNeckFatigue() throws Exception {
        g.connect();
        assertEquals("true 设置成功", g.ask("imuSetSwitch", js("{type:1}")).await(1));
        // The switch state set just before is read back as 1.
        assertEquals("true 获取成功 1", bytes("imuGetSwitch"));
        assertEquals("true 设置成功", g.ask("imuCalibration").await(1));
        g.glasses.move(1234, 3);
        // 1234 steps is 0x04D2, sent as four big-endian signed bytes: 0, 0, 4, and 0xD2 = 210,
        // which reads as -46.
        assertEquals("true 获取成功 [0,0,4,-46]", bytes("imuGetTheDaySteps"));
        // Four bytes per day: two days give eight.
        assertEquals("true 获取成功 [0,0,0,0,0,0,0,0]", bytes("imuGetHistorySteps", js("{days:2}")));
        // The fatigue count 3 set by move() comes back in the last of four bytes.
        assertEquals("true 设置成功 [0,0,0,3]", bytes("imuGetTheDayFatigue"));
        assertEquals("true 设置成功 [0,0,0,0]", bytes("imuGetHistoryFatigue", js("{days:1}")));
        assertEquals("true 设置成功", g.ask("imuSetHeadDownTime", js("{min:300}")).await(1));
        // The head-down time goes out in two bytes, so 300 round-trips intact.
        assertEquals("true 获取成功 300", bytes("imuGetHeadDownTime"));
        // status 1 and flag 2 come back first, then num 300 as 0x012C, which is 1 and 44.
        assertEquals("true 设置成功 [1,2,1,44]", bytes("imuNeckSports", js("{status:1,flag:2,num:300}")));
        assertEquals("true 设置成功 [1,0,0]", bytes("imuNeckAssess", js("{flag:1}")));
    }

    @Test
    public void firmwareUpdateFromLocalFileWithProgressThenCancel() throws Exception {
        g.connect();
        byte[] image = new byte[3000];
        // The fixed seed makes the 3000-byte image the same on every run.
        new Random(7).nextBytes(image);
        File file = File.createTempFile("image", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), image);
        Rec cb = g.ask("startOTA", js("{localPath:'" + file + "',mUpdateBtName:true,btName:'G2',breakPoint:0}"));
        // the state message comes by the main thread, progress and status by the transfer thread
        until(() -> cb.got.stream().anyMatch(a -> "STATUS_SUCCEED".equals(String.valueOf(data(a))))
                && cb.got.stream().anyMatch(a -> sm(a).equals("true onStateChangedMessage")));
        Object state = cb.got.stream().filter(a -> sm(a).equals("true onStateChangedMessage")).findFirst().get();
        // The first state message reports BES_CONNECT_SUCCESS.
        assertEquals("BES_CONNECT_SUCCESS", ((JSONObject) JSON.toJSON(data(state))).get("type"));
        Object[] progress = cb.got.stream().filter(a -> sm(a).equals("true onOTAProgressChanged"))
                .map(GlassesLink::data).toArray();
        // The last progress report is 100.
        assertEquals(100, progress[progress.length - 1]);
        assertEquals("true onOTAStatusChanged", sm(cb.got.stream().filter(a -> data(a) != null
                && data(a).toString().equals("STATUS_SUCCEED")).findFirst().get()));
        assertTrue(cb.kept.stream().allMatch(k -> k));
        // The tail from offset 2560 to the end of the 3000 bytes is 440 bytes. ISO-8859-1 maps
        // each byte to one char, so contains() compares raw bytes.
        String end = new String(image, 2560, 440, StandardCharsets.ISO_8859_1);
        until(() -> new String(g.glasses.otaData(), StandardCharsets.ISO_8859_1).contains(end));
        // The configuration carrying the new Bluetooth name G2 travels in the same stream as the
        // image.
        assertTrue(new String(g.glasses.otaData(), StandardCharsets.UTF_8).contains("ota_config_update_bt_name_value=G2"));
        assertEquals("false 该设备未连接", g.ask("getDeviceInfo").await(1)); // the command channel made way
        assertEquals("true 停止成功", g.ask("cancelOTA").await(1));
        // The first cancel stops the running update; the second finds none running.
        assertEquals("false 未在进行OTA升级", g.ask("cancelOTA").await(1));
    }

    @Test
    public void customCommandStringGoesOutInACustomCmdFrame() throws Exception {
        g.connect();
        g.written.reset();
        // sendCustomCmd is called on the service directly and returns whether the frame could be
        // sent.
        assertTrue(g.service().sendCustomCmd("hello", 0));
        until(() -> g.glasses.customCmd() != null);
        byte[] frame = g.written.toByteArray();
        assertEquals("260 08630001", frame.length + " " + ByteTool.Bytes2Hex(frame, 0, 4)); // opcode, 256 bytes
        byte[] want = new byte[256];
        System.arraycopy("hello".getBytes(StandardCharsets.US_ASCII), 0, want, 0, 5);
        // The payload is the ASCII string padded with zero bytes to 256.
        assertArrayEquals(want, g.glasses.customCmd());
    }
}
