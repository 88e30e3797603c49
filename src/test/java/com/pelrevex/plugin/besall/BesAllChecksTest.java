/*
 * Drives the besall module through a GlassesLink harness the way a JS caller would, and pins the
 * exact success flag and message of each answer: option checks, calls made before init or
 * connection, bond failures, A2DP address checks, OTA path checks and denied permissions. Each
 * test gets a fresh harness in start, and end closes it. The last test calls PermissionManager
 * directly and follows which permissions reach the system request and what the listener hears.
 */
package com.pelrevex.plugin.besall;

import static com.pelrevex.plugin.besall.GlassesLink.MAC;
import static com.pelrevex.plugin.besall.GlassesLink.Rec;
import static com.pelrevex.plugin.besall.GlassesLink.data;
import static com.pelrevex.plugin.besall.GlassesLink.js;
import static com.pelrevex.plugin.besall.GlassesLink.sm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.besall.manager.PermissionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The option checks and their messages, and the permission paths, as a JS caller meets them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlassesLink.Device.class)
public class BesAllChecksTest {
    /**
     * Connect options naming the harness MAC, as text for js.
     */
    private static final String MAC_OPTION = "{macAddress:'" + MAC + "'}";
    private GlassesLink g;

    @Before
    public void start() throws Exception {
        g = new GlassesLink();
    }

    @After
    public void end() throws Exception {
        g.close();
    }

    /**
     * Makes one call and waits for its answer, which the assertions read as the success flag and
     * the message joined by a space.
     */
    private String ask(String method, Object... args) throws Exception {
        return g.ask(method, args).await(1);
    }

    @Test
    public void initOptionsAndEverythingThatNeedsInit() throws Exception {
        g.ready();
        // An empty object already gets the message asking for JSON. deviceProtocol 2 is refused,
        // while 1 is accepted further down.
        assertEquals("false 请输入JSON参数", ask("initBleSDK", js("{}")));
        assertEquals("false deviceProtocol参数错误", ask("initBleSDK", js("{deviceProtocol:2}")));
        // Each of these calls needs init first, and each answers with the please-initialise
        // message until init succeeds.
        assertEquals("false 请先初始化", ask("startScan", js("{}")));
        assertEquals("false 请先初始化", ask("connect", js(MAC_OPTION)));
        assertEquals("false 请先初始化", ask("disconnect"));
        assertEquals("false 请先初始化", ask("startOTA", js("{localPath:'/x'}")));
        assertEquals("false 请先初始化", ask("cancelOTA"));
        assertEquals("true 初始化成功", ask("initBleSDK", js("{deviceProtocol:1}")));
        // A second init with valid options is refused instead of being run again.
        assertEquals("false 请勿重复初始化", ask("initBleSDK", js("{deviceProtocol:1}")));
    }

    @Test
    public void connectOptionsBondFailuresAndRepeatedConnect() throws Exception {
        g.ready();
        ask("initBleSDK", js("{deviceProtocol:1}"));
        assertEquals("false 请输入JSON参数", ask("connect", js("{}")));
        // A missing key and an empty macAddress get different messages.
        assertEquals("false 请输入macAddress", ask("connect", js("{macAddress:''}")));
        // After init, disconnect with no connection gets the no-connection message instead of the
        // not-initialised one.
        assertEquals("false 未找到连接", ask("disconnect"));
        shadowOf(g.device).setBondState(BluetoothDevice.BOND_NONE);
        // The device is unbonded and the shadow's createBond has not been set to succeed, so
        // connect fails pairing straight away.
        assertEquals("false 该设备配对失败", ask("connect", js(MAC_OPTION))); // createBond refused
        shadowOf(g.device).setCreatedBond(true);
        Rec cb = g.ask("connect", js(MAC_OPTION));
        // createBond now succeeds, so connect waits for a bond-state broadcast. BOND_NONE for this
        // device makes it answer that pairing failed.
        g.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, g.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        assertEquals("false 配对失败", cb.await(1));
        shadowOf(g.device).setBondState(BluetoothDevice.BOND_BONDED);
        // A bonded device connects without pairing, and a second connect to it is refused as
        // already connected.
        assertEquals("true 连接成功", ask("connect", js(MAC_OPTION)));
        assertEquals("false 设备已连接", ask("connect", js(MAC_OPTION)));
    }

    @Test
    public void a2dpMacChecksAndAdapterOff() throws Exception {
        // Before ready, connectA2dp answers that the A2DP service is not connected and asks the
        // caller to try again later.
        assertEquals("false 当前未连接A2DP服务，请稍后再试!", ask("connectA2dp", js("{MACAddress:'" + MAC + "'}")));
        g.close();
        g = new GlassesLink().ready();
        for (String m : new String[]{"connectA2dp", "disconnectA2dp"}) {
            assertEquals("false options参数错误！", ask(m, js("{}")));
            assertEquals("false 蓝牙MAC地址不能为空！", ask(m, js("{MACAddress:''}")));
            // Neither a five-group address nor a dash-separated six-group one passes the format
            // check.
            assertEquals("false 蓝牙MAC地址不正确！", ask(m, js("{MACAddress:'00:11:22:AA:BB'}")));
            assertEquals("false 蓝牙MAC地址不正确！", ask(m, js("{MACAddress:'00-11-22-AA-BB-CC'}")));
        }
        // With the adapter off, both listing calls answer that Bluetooth must be turned on.
        shadowOf(g.adapter).setEnabled(false);
        assertEquals("false 请先打开蓝牙", ask("listBondedBT"));
        assertEquals("false 请先打开蓝牙", ask("listA2dpBT"));
    }

    @Test
    public void commandsBeforeConnectAndEmptyOptions() throws Exception {
        String[] plain = {"getDeviceInfo", "getAllGestures", "getReconnectionTime", "setFactoryReset", "sendHeartBeat",
                "setTTSPlayCompleteSync", "getWearStatus", "imuCalibration", "imuGetSwitch", "imuGetTheDaySteps",
                "imuGetHeadDownTime", "imuGetTheDayFatigue"};
        for (String m : plain) {
            // With no connection, each command that takes no options answers that the device is
            // not connected.
            assertEquals(m, "false 该设备未连接", ask(m));
        }
        String[] withOptions = {"setGestureSetting", "setReconnectionTime", "setPlayTone", "setMicSwitch", "syncDateTime",
                "imuSetSwitch", "imuSetHeadDownTime", "imuNeckSports", "imuNeckAssess", "imuGetHistoryFatigue"};
        for (String m : withOptions) {
            // An empty object is refused as missing JSON, while {type:1} passes that check and
            // then fails on the connection.
            assertEquals(m, "false 请输入JSON参数", ask(m, js("{}")));
            assertEquals(m, "false 该设备未连接", ask(m, js("{type:1}")));
        }
        // These two are given options they accept, so they reach the connection check.
        assertEquals("false 该设备未连接", ask("setPlaybackControls", js("{type:1}")));
        assertEquals("false 该设备未连接", ask("imuGetHistorySteps", js("{days:1}")));
        Rec cb = g.ask("registerGlobalCallback");
        // The first answer is read without waiting, so it has to arrive during the call. Its flag
        // and message give "false onError", and its data gives the text after.
        assertEquals("false onError customCmdService为空！请先连接", sm(cb.got.get(0)) + " " + data(cb.got.get(0)));
        g.ready();
        ask("initBleSDK", js("{deviceProtocol:1}"));
        // Even after ready and init, startOTA still needs a connection.
        assertEquals("false 该设备未连接", ask("startOTA", js("{localPath:'/x'}")));
    }

    @Test
    public void commandOptionChecksSendNothing() throws Exception {
        g.connect();
        // Cleared after connect, so only bytes written by the calls below are counted.
        g.written.reset();
        JSONObject gestures = new JSONObject();
        for (int i = 0; i < 13; i++) {
            gestures.put(GlassesLink.GESTURES[i], 1); // all but rightMusicPinch
        }
        // Every gesture is set to 1 but one, and the message names that missing key.
        assertEquals("false 参数错误：rightMusicPinch", ask("setGestureSetting", gestures));
        assertEquals("false 参数错误：type", ask("setMicSwitch", js("{kind:1}")));
        // For setMicSwitch, a missing type and a type of 2 get separate messages, and only 0 or 1
        // are accepted.
        assertEquals("false 参数错误：type 必须为 0 或 1", ask("setMicSwitch", js("{type:2}")));
        // setPlaybackControls words its missing-type and out-of-range messages in its own way,
        // naming 0 as pause and 1 as play.
        assertEquals("false 未传入参数：type(0-暂停，1-播放)", ask("setPlaybackControls", js("{kind:1}")));
        assertEquals("false 参数错误：type(0-暂停，1-播放)", ask("setPlaybackControls", js("{type:2}")));
        assertEquals("false 参数错误：time", ask("setReconnectionTime", js("{hours:1}")));
        assertEquals("false 参数错误：type", ask("setPlayTone", js("{kind:1}")));
        // None of the refused calls wrote anything to the glasses.
        assertEquals(0, g.written.size());
    }

    @Test
    public void otaOptionChecks() throws Exception {
        g.connect();
        // Even this refused startOTA leaves later commands answering that the device is not
        // connected.
        assertEquals("false 请输入JSON参数", ask("startOTA", js("{}")));
        assertEquals("false 该设备未连接", ask("getDeviceInfo")); // the command channel is gone already
        // An empty localPath is refused before the file system is looked at.
        assertEquals("false localPath不能为空", ask("startOTA", js("{localPath:''}")));
        // createTempFile reserves a unique name; deleting the file leaves a path that does not
        // exist.
        File dir = File.createTempFile("image", "");
        dir.deleteOnExit();
        assertTrue(dir.delete());
        assertEquals("false 文件不存在", ask("startOTA", js("{localPath:'" + dir + "'}")));
        assertTrue(dir.mkdir());
        // The same path made into a directory exists but is not a file, so it gets the path-error
        // message.
        assertEquals("false 文件路径错误", ask("startOTA", js("{localPath:'" + dir + "'}")));
    }

    @Test
    public void deniedPermissionsAnswerPermissionRefused() throws Exception {
        // With the adapter on, these calls get as far as asking for permissions.
        shadowOf(g.adapter).setEnabled(true);
        // The answer arrives only after the permission result, not during the call.
        assertEquals("false 权限被拒绝", denied("initBleSDK", js("{deviceProtocol:1}")));
        assertEquals("false 请勿重复初始化", ask("initBleSDK", js("{deviceProtocol:1}"))); // init stays taken
        assertEquals("false 权限被拒绝", denied("startScan", js("{}")));
        assertEquals("false 权限被拒绝", denied("connect", js(MAC_OPTION)));
    }

    /**
     * The call must stay silent while the request is pending. answerPermissions(false) then denies
     * it, and the reply is awaited.
     */
    private String denied(String method, Object options) throws Exception {
        Rec cb = g.ask(method, options);
        assertTrue(cb.got.isEmpty());
        g.answerPermissions(false);
        return cb.await(1);
    }

    @Test
    public void permissionManagerAsksOnlyMissingOnesAndReportsFirstDenied() {
        Activity a = g.activity;
        List<String> said = new ArrayList<>();
        PermissionManager.PermissionUtilListener l = new PermissionManager.PermissionUtilListener() {
            @Override
            public void onGranted() {
                said.add("granted");
            }

            @Override
            public void onDenied(String permission) {
                said.add("denied " + permission);
            }
        };
        // With no permissions passed, nothing is missing, so onGranted fires at once.
        PermissionManager.getInstance().requestPermissions(a, l);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // A permission that is already granted is skipped too. Neither call starts the request
        // activity, which the assertion below checks.
        PermissionManager.getInstance().requestPermissions(a, l, Manifest.permission.BLUETOOTH_SCAN);
        assertEquals(Arrays.asList("granted", "granted"), said);
        assertTrue(shadowOf(a).getNextStartedActivity() == null);
        String[] asked = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT};
        PermissionManager.getInstance().requestPermissions(a, l, asked);
        Intent request = shadowOf(a).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Only the two permissions not yet granted reach the system request, in the order they
        // were asked.
        assertEquals("[android.permission.RECORD_AUDIO, android.permission.BLUETOOTH_CONNECT]", Arrays.toString(names));
        // Results {0, -1} mean RECORD_AUDIO is granted and BLUETOOTH_CONNECT is denied, so
        // onDenied names BLUETOOTH_CONNECT and onGranted is not called.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{0, -1}));
        PermissionManager.getInstance().requestPermissions(a, l, asked);
        // A cancelled request brings no results. RECORD_AUDIO is still counted as missing here, so
        // as the first missing permission it is reported denied.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("granted", "granted", "denied android.permission.BLUETOOTH_CONNECT",
                "denied android.permission.RECORD_AUDIO"), said);
    }
}
