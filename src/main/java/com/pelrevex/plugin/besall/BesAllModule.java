/*
 * Bridges a JavaScript front end to the phone's Bluetooth stack and a headset vendor SDK. It
 * covers four areas: turning the adapter on and off, listing bonded and A2DP devices, scanning and
 * connecting a headset, and running firmware OTA. Device commands go to CustomCmdService, and PCM
 * recording and playback are kept alive by a foreground service. Most state lives in static
 * fields, so it is shared by every module instance: pending JS callbacks, the chosen protocol, the
 * connect config, the OTA task and the A2DP proxy. Call order matters: initBleSDK gates scan,
 * connect, OTA and disconnect, while connect creates the CustomCmdService that every device
 * command needs. Bond and adapter broadcasts reach MyBtReceiver, which calls back into this class
 * to resume a pending connect or to answer open, close and global-event callbacks.
 */
package com.pelrevex.plugin.besall;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.bes.bessdk.BesSdkConstants;
import com.bes.bessdk.connect.BTService;
import com.bes.bessdk.scan.BesScanManager;
import com.bes.bessdk.service.BesOtaService;
import com.bes.bessdk.service.base.BesBaseConnectListener;
import com.bes.bessdk.service.base.BesServiceConfig;
import com.bes.bessdk.service.base.BesServiceListener;
import com.bes.bessdk.utils.SPHelper;
import com.bes.sdk.device.HmDevice;
import com.bes.sdk.ota.OTADfuInfo;
import com.bes.sdk.ota.OTATask;
import com.bes.sdk.ota.RemoteOTAConfig;
import com.bes.sdk.scan.ScanManager;
import com.bes.sdk.utils.DeviceProtocol;
import com.bes.sdk.utils.OTAStatus;
import com.pelrevex.plugin.besall.audio.PCMPlayer;
import com.pelrevex.plugin.besall.audio.PCMRecorder;
import com.pelrevex.plugin.besall.audio.RecordingForegroundService;
import com.pelrevex.plugin.besall.manager.PermissionManager;
import com.pelrevex.plugin.besall.model.ExtendedBluetoothDevice;
import com.pelrevex.plugin.besall.model.Result;
import com.pelrevex.plugin.besall.service.customcmd.CustomCmdService;
import com.pelrevex.plugin.besall.utils.FileLogger;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This instance is handed to the CustomCmdService constructor in doConnect and to MyBtReceiver in
 * initAdapter. The listener methods implemented below turn what those objects report into answers
 * for the stored JS callbacks.
 */
public class BesAllModule extends UniModule
        implements BesServiceListener, BesBaseConnectListener, BondCallback {
    private static final String TAG = BesAllModule.class.getSimpleName();
    private ScanManager mScanner;
    /**
     * Scan results keyed by BLE address in BLE mode and by device MAC otherwise, so connect can
     * reuse a scanned HmDevice when given the same key. Being static, entries outlive a single
     * module instance and are only removed by onDeviceOffline.
     */
    private static Map<String, HmDevice> mHmDevices = new HashMap<>();
    /**
     * Config of the last connect attempt that reached service creation in doConnect. startOTA
     * takes its device from here. disconnect does not reset it, so OTA can still find the device
     * after the command channel is closed.
     */
    private static BesServiceConfig mConfig;
    /**
     * Non-null once doConnect has started a connection. Every device command checks it before
     * forwarding. disconnect and startOTA set it back to null, after which those commands answer
     * that the device is not connected.
     */
    private CustomCmdService customCmdService;
    /**
     * A fixed one-element protocol set handed to the scanner's start and stop calls. Only
     * contains, size and isEmpty carry meaning; every mutator returns false or does nothing, so
     * the set changes only through the static deviceProtocol it reads.
     */
    private static Collection<DeviceProtocol> mCollection = new Collection<DeviceProtocol>() {
        @Override
        public boolean contains(@Nullable Object o) {
            // The answer follows the current deviceProtocol. If it equals the BLE value, only
            // PROTOCOL_BLE is contained; for any other value, only PROTOCOL_SPP is. Identity
            // comparison is enough because enum constants are singletons.
            if (deviceProtocol == DeviceProtocol.PROTOCOL_BLE.getValue()) {
                if (o == DeviceProtocol.PROTOCOL_BLE) {
                    return true;
                }
            } else {
                if (o == DeviceProtocol.PROTOCOL_SPP) {
                    return true;
                }
            }
            return false;
        }

        @NonNull
        @Override
        public Object[] toArray() {
            return new Object[0];
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T> T[] toArray(@NonNull T[] ts) {
            return (T[]) new Object[0];
        }

        @Override
        public boolean add(DeviceProtocol protocol) {
            return false;
        }

        @Override
        public boolean remove(@Nullable Object o) {
            return false;
        }

        @Override
        public boolean containsAll(@NonNull Collection<?> collection) {
            return false;
        }

        @Override
        public boolean addAll(@NonNull Collection<? extends DeviceProtocol> collection) {
            return false;
        }

        @Override
        public boolean removeAll(@NonNull Collection<?> collection) {
            return false;
        }

        @Override
        public boolean retainAll(@NonNull Collection<?> collection) {
            return false;
        }

        @Override
        public void clear() {

        }

        @Override
        public int size() {
            // One, matching the single protocol that contains accepts for the current setting.
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @NonNull
        @Override
        public Iterator<DeviceProtocol> iterator() {
            return null;
        }
    };
    /**
     * Set by initBleSDK and gates scan, connect, OTA and disconnect. It is separate from adapterInitialized,
     * which only marks that initAdapter registered the receiver and proxy. The A2DP and
     * global-event methods need only the latter.
     */
    private static boolean bleSdkInitialized = false;


    /**
     * Set to true or false by onTotaConnectState. Being public and static, it can be read without
     * a module instance.
     */
    public static boolean isConnect = false;  // 是否已连接TOTA通道



    /**
     * The OTA service currently running. startOTA stops any previous one before building a new
     * one, and cancelOTA stops it and clears the field.
     */
    private static BesOtaService mOtaTask;
    /**
     * Device whose connect is waiting for bonding to finish. BondSuccess passes it back into
     * doConnect.
     */
    private HmDevice connectDevice;
    /**
     * Static guard so the receiver and A2DP proxy are registered at most once per process. It is
     * set before registration starts inside initAdapter.
     */
    private static boolean adapterInitialized = false;
    /**
     * Request codes sent with the BLUETOOTH_CONNECT prompt in enableBluetooth and
     * disableBluetooth. Nothing here reads the permission result; the pending callback is answered
     * from onActivityResume instead.
     */
    public static final int REQUEST_CODE_OPEN = 0x0407;
    public static final int REQUEST_CODE_CLOSE = 0x0408;
    /**
     * One-shot callbacks for open and close requests. Whichever runs first, onActivityResume or
     * the matching adapter broadcast handler, reports the adapter state at that moment and clears
     * the field.
     */
    private static UniJSCallback openCallback;
    private static UniJSCallback closeCallback;
    /**
     * Held across bonding and connection setup. A successful connect keeps it alive for later
     * events; a failed bond or connect invokes it once and clears it.
     */
    private static UniJSCallback connectCallback;
    /**
     * Receives every OTA status, progress, state, error and success event for the most recent
     * startOTA call.
     */
    private static UniJSCallback otaCallback;
    /**
     * Receives adapter and A2DP events tagged 1 for adapter off, 2 for adapter on, 3 for A2DP
     * connected and 4 for A2DP disconnected.
     */
    private static UniJSCallback globeEventCallback;
    /**
     * Filled asynchronously by the getProfileProxy listener in initAdapter and cleared when that
     * profile service disconnects. Until then, the A2DP list and connect methods report that the
     * service is not ready.
     */
    private static BluetoothA2dp bluetoothA2dp;
    /**
     * Registered once in initAdapter and held statically together with the adapterInitialized
     * flag.
     */
    private static MyBtReceiver btReceiver;
    /**
     * Protocol chosen in initBleSDK, where it is validated against the enum ordinals. contains,
     * onScanResult, connect and getBesServiceConfig compare it with the enum's value. It is
     * written before the duplicate-init check, so a repeated initBleSDK call still changes it.
     */
    private static int deviceProtocol;


//    _______________________________________录音播放sdk开始---------------------------------------------------------------------------------------------------------

    private PCMRecorder recorderSolo;
    /**
     * Solo and concurrent players are separate lazily built instances. They differ only in the
     * boolean passed to the PCMPlayer constructor: false here, true for the concurrent one.
     */
    private PCMPlayer playerSolo;
    private PCMRecorder recorderConcurrent;
    private PCMPlayer playerConcurrent;

    // 前台录音服务的连接与绑定状态
    private ServiceConnection soloServiceConn;
    /**
     * Set to true after a bind attempt even when that attempt returned null. This stops onStarted
     * from binding again until stopRecordPcm or destroy resets it, and unbinding a null connection
     * does nothing.
     */
    private boolean soloServiceBound = false;
    /**
     * Same pairing as the solo connection and flag, driven by startConcurrentRecord,
     * stopConcurrentPcm and destroy.
     */
    private ServiceConnection concurrentServiceConn;
    private boolean concurrentServiceBound = false;
    
    // 当前录音和播放的回调引用
    private volatile UniJSCallback currentRecordCallback = null;
    private volatile UniJSCallback currentPlayCallback = null;

    /**
     * 单独录音sdk
     */
    private PCMRecorder getRecorderSolo() {
        // Built on first use with the instance's context and reused until destroy clears it, so
        // settings applied by configure persist between recordings.
        if (recorderSolo == null) {
            recorderSolo = new PCMRecorder(mUniSDKInstance.getContext());
        }
        return recorderSolo;
    }

    /**
     * 绑定前台录音服务（尽力而为，失败则降级）
     * @return ServiceConnection 用于解绑，若绑定失败返回null
     */
    private ServiceConnection bindRecordingForegroundService(boolean isConcurrent) {
        // Starts the service, then binds to it. Null is returned when both start attempts throw or
        // when bindService throws. The boolean that bindService returns is not checked, so a
        // connection object comes back whenever no exception occurs.
        Context context = mUniSDKInstance.getContext();
        Intent intent = new Intent(context, RecordingForegroundService.class);
        
        // 尝试启动前台服务
        try {
            // From API 26 an app in the background may not call plain startService, so
            // startForegroundService is used there. The platform then expects the service to enter
            // the foreground state promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            // The fallback tries a plain start. If that also throws, no binding is attempted and
            // the caller receives null.
            FileLogger.w(TAG, "startForegroundService失败，降级为startService (concurrent=" + isConcurrent + "): " + e.getMessage());
            try {
                context.startService(intent);
            } catch (Exception e2) {
                FileLogger.w(TAG, "startService也失败，跳过前台服务 (concurrent=" + isConcurrent + "): " + e2.getMessage());
                return null;
            }
        }
        
        // 尝试绑定服务
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Both callbacks only log and the binder is never used. The connection object is
                // kept solely so it can be passed to unbindService later.
                FileLogger.d(TAG, "前台录音服务已连接 (concurrent=" + isConcurrent + ")");
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                FileLogger.w(TAG, "前台录音服务意外断开 (concurrent=" + isConcurrent + ")");
            }
        };
        
        // BIND_INCLUDE_CAPABILITIES exists from API 30. It lets the bound service share the app's
        // while-in-use capabilities, such as microphone access; older versions bind with
        // auto-create only.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R 
                ? (Context.BIND_AUTO_CREATE | Context.BIND_INCLUDE_CAPABILITIES)
                : Context.BIND_AUTO_CREATE;
        
        try {
            context.bindService(intent, conn, flags);
            return conn;
        } catch (Exception e) {
            FileLogger.w(TAG, "bindService失败，前台服务保活无效 (concurrent=" + isConcurrent + "): " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 解绑前台录音服务
     */
    private void unbindRecordingForegroundService(ServiceConnection conn) {
        // A null connection means binding never happened, so there is nothing to unbind or stop.
        if (conn == null) return;
        try {
            Context context = mUniSDKInstance.getContext();
            // Unbinding alone does not end a service that was also started. The stop action is
            // therefore delivered afterwards through startService.
            context.unbindService(conn);
            // 发送停止命令到服务
            Intent intent = new Intent(context, RecordingForegroundService.class);
            intent.setAction(RecordingForegroundService.ACTION_STOP_RECORDING);
            context.startService(intent);
            FileLogger.d(TAG, "前台录音服务已解绑并停止");
        } catch (Exception e) {
            // Failures are logged and swallowed, for example unbindService rejecting a connection
            // the platform no longer knows, so the stop and destroy paths go on to clear their
            // flags.
            FileLogger.w(TAG, "解绑前台录音服务异常: " + e.getMessage());
        }
    }

    /**
     * 单独播放sdk
     */
    private PCMPlayer getPlayerSolo() {
        if (playerSolo == null) {
            // Same lazy pattern as the recorder. The false flag is what separates this instance
            // from the concurrent player.
            playerSolo = new PCMPlayer(mUniSDKInstance.getContext(), false);
        }
        return playerSolo;
    }

    /**
     * 同时录音sdk
     */
    private PCMRecorder getRecorderConcurrent() {
        if (recorderConcurrent == null) {
            recorderConcurrent = new PCMRecorder(mUniSDKInstance.getContext());
        }
        return recorderConcurrent;
    }

    /**
     * 同时播放sdk
     */
    private PCMPlayer getPlayerConcurrent() {
        if (playerConcurrent == null) {
            playerConcurrent = new PCMPlayer(mUniSDKInstance.getContext(), true);
        }
        return playerConcurrent;
    }

//    _______________________________________录音播放sdk结束---------------------------------------------------------------------------------------------------------

    /**
     * 初始化蓝牙
     *
     * @param options 初始化蓝牙的相关参数。 {@link Map} 类型，支持以下字段：
     *                <p>
     *                <ul>
     *                <li><b>deviceProtocol</b> - 选择使用的协议 {@link #deviceProtocol} int类型</li>
     *                </ul>
     *
     * @param success 蓝牙初始化结果的回调方法，提供 {@link UniJSCallback} 类型，如下字段：
     *                <ul>
     *                <li><b>success</b> - {@link Boolean} 类型，标识方法调用是否成功。</li>
     *                <li><b>msg</b> - {@link String} 类型，提供更多的错误信息。</li>
     *                </ul>
     */
    @UniJSMethod
    public void initBleSDK(JSONObject options, UniJSCallback success) {
        // Without a callback there is no way to report a result, so the call is ignored silently.
        if (success == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            success.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        // fastjson's getIntValue reads a missing key as 0, and 0 is then checked against the two
        // ordinals like any other value.
        int value = options.getIntValue("deviceProtocol");
        if (value != DeviceProtocol.PROTOCOL_BLE.ordinal() && value != DeviceProtocol.PROTOCOL_SPP.ordinal()) {
            success.invoke(new Result<>(false, "deviceProtocol参数错误"));
            return;
        }
        deviceProtocol = value;
        if (bleSdkInitialized) {
            success.invoke(new Result<>(false, "请勿重复初始化"));
            return;
        }
        // The flag is set before permissions are resolved and is not reset if they are denied. A
        // retry then gets the duplicate-init error, while scan and connect pass their init check.
        bleSdkInitialized = true;
        List<String> list = new ArrayList<>();
        // On API 31 and later the runtime Bluetooth permissions are needed. Below that, scanning
        // needs location permission instead, so only the location pair is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            }
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else {
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
        String[] permissions = list.toArray(new String[0]);
        // The cast assumes the instance context is an Activity, because the permission helper
        // needs one to show the prompt.
        PermissionManager.getInstance().requestPermissions((Activity) mUniSDKInstance.getContext(), new PermissionManager.PermissionUtilListener() {
            @Override
            public void onGranted() {
                // The receiver and A2DP proxy are registered only after permissions are granted.
                // initAdapter's return value is ignored, so a repeat registration that returns
                // false still reports success.
                initAdapter();
                success.invoke(new Result<>(true, "初始化成功"));
            }

            @Override
            public void onDenied(String permission) {
                success.invoke(new Result<>(false, "权限被拒绝"));
            }
        }, permissions);

    }

    /**
     * 判断蓝牙是否开启
     *
     * @return {@link Result} 对象
     */
    @UniJSMethod(uiThread = false)
    public Result isBlueEnable() {
        // success is true whether or not the adapter is on. The third constructor argument carries
        // the actual on or off state, so callers must read that field.
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter.isEnabled()) {
            return new Result<>(true, "蓝牙已开启", true);
        }
        return new Result<>(true, "蓝牙未开启", false);
    }

    /**
     * 打开蓝牙
     *
     * @param callback 蓝牙打开的回调方法，提供 {@link UniJSCallback} 类型，如下字段：
     *                 <ul>
     *                 <li><b>success</b> - {@link Boolean} 类型，标识方法调用是否成功。</li>
     *                 <li><b>message</b> - {@link String} 类型，提供更多的错误信息。</li>
     *                 </ul>
     */
    @UniJSMethod
    public void enableBluetooth(UniJSCallback callback) {
        // Kept before a permission request too: onActivityResume answers it when the request closes.
        openCallback = callback;
        // On API 31 and later, enable needs BLUETOOTH_CONNECT. When it is missing, only the prompt
        // is shown and enable is not retried after the grant; onActivityResume then reports
        // whatever state the adapter is in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE_OPEN);
            return;
        }
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!defaultAdapter.isEnabled()) {
            // enable works asynchronously. The result arrives through the STATE_ON broadcast in
            // onBluetoothOpen or at the next resume. If the adapter is already on, no broadcast
            // follows and the callback waits for onActivityResume.
            defaultAdapter.enable();
        }
    }

    /**
     * 关闭蓝牙
     *
     * @param callback 操作结果的回调方法，提供 {@link UniJSCallback} 类型，如下字段：
     *                 <ul>
     *                 <li><b>success</b> - {@link Boolean} 类型，标识方法调用是否成功。</li>
     *                 <li><b>message</b> - {@link String} 类型，提供更多的错误信息。</li>
     *                 </ul>
     */
    @UniJSMethod
    public void disableBluetooth(UniJSCallback callback) {
        // Kept before a permission request too: onActivityResume answers it when the request closes.
        closeCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE_CLOSE);
            return;
        }
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter.isEnabled()) {
            // Mirrors enableBluetooth: disable is asynchronous, and the outcome is reported by
            // onBluetoothClose or onActivityResume, whichever runs first.
            defaultAdapter.disable();
        }
    }

    @Override
    public void onActivityResume() {
        // Pending open and close requests are judged by the adapter state at resume time, then
        // cleared so the later broadcast handlers do not answer them a second time.
        super.onActivityResume();
        if (openCallback != null) {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                openCallback.invoke(new Result<>(true, "打开成功"));
            } else {
                openCallback.invoke(new Result<>(false, "打开失败"));
            }
            openCallback = null;
        }
        if (closeCallback != null) {
            // For a close request, an adapter that is still on counts as failure and an adapter
            // that is off counts as success.
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                closeCallback.invoke(new Result<>(false, "关闭失败"));
            } else {
                closeCallback.invoke(new Result<>(true, "关闭成功"));
            }
            closeCallback = null;
        }
    }

    /**
     * 以数组的形式返回已配对设备列表
     *
     * @param callback 提供 {@link UniJSCallback} 类型，如下字段：
     *                 <ul>
     *                 <li><b>success</b> - {@link Boolean} 类型，标识方法调用是否成功。</li>
     *                 <li><b>message</b> - {@link String} 类型，提供更多的错误信息。</li>
     *                 <li><b>list</b> - {@link List} 类型，当前已配对的设备。元素类型:  {@link ExtendedBluetoothDevice}</li>
     *                 </ul>
     */
    @UniJSMethod(uiThread = true)
    public void listBondedBT(
            UniJSCallback callback
    ) {
        if (callback == null) {
            return;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Nothing is listed while the adapter is off; the caller gets the failure message instead.
        if (bluetoothAdapter.isEnabled()) {
            List<ExtendedBluetoothDevice> deviceList = new ArrayList<>();
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice bluetoothDevice : bondedDevices) {
                deviceList.add(new ExtendedBluetoothDevice(bluetoothDevice));
            }
            callback.invoke(new Result<>(true, "已配对列表", deviceList));
        } else {
            callback.invoke(new Result<>(false, "请先打开蓝牙"));
        }
    }

    /**
     * 判断当前A2DP是否已连接
     *
     * @return {@link  Result} 对象
     */
    @UniJSMethod(uiThread = false)
    public Result isA2dpConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // This adapter-level query does not need the A2DP proxy, so it works before initAdapter
        // has run.
        boolean a2dpConnected = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;

        if (a2dpConnected) {
            return new Result<>(true, "当前A2DP已连接");
        } else {
            return new Result<>(false, "当前A2DP未连接，请重新连接！");
        }
    }

    /**
     * 初始化代理
     */
    private synchronized boolean initAdapter() {
        // Synchronized so two callers cannot both register. It returns true only on the call that
        // performs registration; later calls, and calls that hit an exception, return false.
        try {
            if (!adapterInitialized) {
                adapterInitialized = true;
                btReceiver = new MyBtReceiver(this);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
                // API 33 added the flag-taking overload of registerReceiver, and the receiver is
                // registered as exported there. Older versions use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mUniSDKInstance.getContext().registerReceiver(btReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    mUniSDKInstance.getContext().registerReceiver(btReceiver, intentFilter);
                }
                // The proxy is delivered asynchronously. Until onServiceConnected runs,
                // bluetoothA2dp stays null and the A2DP methods answer that the service is not
                // ready.
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(mUniSDKInstance.getContext(), new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.A2DP) {
                            bluetoothA2dp = (BluetoothA2dp) proxy;
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        if (profile == BluetoothProfile.A2DP) {
                            bluetoothA2dp = null;
                        }
                    }
                }, BluetoothProfile.A2DP);
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(mUniSDKInstance.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * 以数组的形式返回已可连接可以使用的A2DP设备列表
     *
     * @param callback 提供 {@link UniJSCallback} 类型，如下字段：
     *                 <ul>
     *                 <li><b>success</b> - {@link Boolean} 类型，标识方法调用是否成功。</li>
     *                 <li><b>message</b> - {@link String} 类型，提供更多的错误信息。</li>
     *                 <li><b>list</b> - {@link List} 类型，当前可用A2DP的设备。元素类型: {@link  ExtendedBluetoothDevice}</li>
     *                 </ul>
     */
    @UniJSMethod(uiThread = true)
    public void listA2dpBT(
            UniJSCallback callback
    ) {
        if (callback == null) {
            return;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Calling initAdapter here lets A2DP listing work without initBleSDK. Because the proxy
        // connects asynchronously, the first call may still find it null and ask the caller to
        // retry.
        initAdapter();
        if (bluetoothA2dp == null) {
            callback.invoke(new Result<>(false, "当前未连接A2DP服务，请稍后再试!"));
        } else {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                List<ExtendedBluetoothDevice> deviceList = new ArrayList<>();
                // Only devices the A2DP profile currently reports as connected are listed, not
                // every bonded device.
                List<BluetoothDevice> devices = bluetoothA2dp.getConnectedDevices();
                for (BluetoothDevice bluetoothDevice : devices) {
                    deviceList.add(new ExtendedBluetoothDevice(bluetoothDevice));
                }
                callback.invoke(new Result<>(true, "已连接列表", deviceList));
            } else {
                callback.invoke(new Result<>(false, "请先打开蓝牙"));
            }
        }
    }


    /**
     * 连接A2dp设备
     *
     * @param options  连接的相关参数 {@link Map} 类型，支持以下字段：
     *                 <ul>
     *                 <li><b>MACAddress</b> - 需要连接的蓝牙 MAC 地址</li>
     *                 </ul>
     * @param callback 回调方法，提供 {@link UniJSCallback} 类型，如下字段：
     *                 <ul>
     *                 <li><b>success</b> - {@link Boolean} 类型，标识方法调用是否成功。</li>
     *                 <li><b>message</b> - {@link String} 类型，提供更多的错误信息。</li>
     *                 <li><b>error</b> - {@link String} 类型，调用失败的信息。</li>
     *                 </ul>
     */
    @UniJSMethod(uiThread = true)
    public void connectA2dp(
            JSONObject options,
            UniJSCallback callback
    ) {
        if (callback == null) {
            return;
        }
        initAdapter();
        if (bluetoothA2dp == null) {
            callback.invoke(new Result<>(false, "当前未连接A2DP服务，请稍后再试!"));
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "options参数错误！"));
            return;
        }

        // The key is "MACAddress", unlike the "macAddress" key that connect reads.
        String mac = options.getString("MACAddress");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result<>(false, "蓝牙MAC地址不能为空！"));
            return;
        }
        // Six two-digit hex groups, joined by ':', '/' or whitespace, and the separators may be
        // mixed. "aa bb/cc:dd ee ff" passes; five groups, or groups joined by '-', fail.
        if (!mac.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
            callback.invoke(new Result<>(false, "蓝牙MAC地址不正确！"));
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            callback.invoke(new Result<>(false, "初始化蓝牙设备失败"));
            return;
        }

        // getRemoteDevice takes upper-case hex joined by colons only.
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac.toUpperCase().replaceAll("[/\\s]", ":"));
        // After normalization, "aa bb/cc:dd ee ff" becomes "AA:BB:CC:DD:EE:FF", a form
        // getRemoteDevice accepts.
        if (bluetoothDevice == null) {
            callback.invoke(new Result<>(false, "创建蓝牙设备失败！"));
            return;
        }

        try {
            // connect is called by reflection on the proxy, and its return value is ignored.
            // Success here only means the call returned; the real link state arrives later through
            // onA2dpConnected.
            Method connectMethod = bluetoothA2dp.getClass().getMethod("connect", BluetoothDevice.class);
            connectMethod.invoke(bluetoothA2dp, bluetoothDevice);
            callback.invoke(new Result<>(true, "调用A2dp连接成功！"));
        } catch (Throwable e) {
            callback.invoke(new Result<>(false, "连接A2dp失败！", e.getMessage()));
        }
    }

    /**
     * 断开连接A2dp设备
     *
     * @param options  断开连接的相关参数 {@link Map} 类型，支持以下字段：
     *                 <ul>
     *                 <li><b>MACAddress</b> - 需要断开连接的蓝牙 MAC 地址</li>
     *                 </ul>
     * @param callback 回调方法，提供 {@link UniJSCallback} 类型，如下字段：
     *                 <ul>
     *                 <li><b>success</b> - {@link Boolean} 类型，标识方法调用是否成功。</li>
     *                 <li><b>message</b> - {@link String} 类型，提供更多的错误信息。</li>
     *                 <li><b>error</b> - {@link String} 类型，调用失败的信息。</li>
     *                 </ul>
     */
    @UniJSMethod(uiThread = true)
    public void disconnectA2dp(
            JSONObject options,
            UniJSCallback callback
    ) {
        if (callback == null) {
            return;
        }
        // Unlike connectA2dp, this method does not check for a null proxy first.
        initAdapter();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            callback.invoke(new Result<>(false, "初始化蓝牙设备失败"));
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "options参数错误！"));
            return;
        }
        String mac = options.getString("MACAddress");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result<>(false, "蓝牙MAC地址不能为空！"));
            return;
        }
        if (!mac.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
            callback.invoke(new Result<>(false, "蓝牙MAC地址不正确！"));
            return;
        }
        // getRemoteDevice takes upper-case hex joined by colons only.
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac.toUpperCase().replaceAll("[/\\s]", ":"));
        if (bluetoothDevice == null) {
            callback.invoke(new Result<>(false, "创建蓝牙设备失败！"));
            return;
        }
        try {
            // If the proxy is still null, getClass throws inside this try block, so the caller
            // gets the failure result with the exception message.
            Method disconnectMethod = bluetoothA2dp.getClass().getMethod("disconnect", BluetoothDevice.class);
            disconnectMethod.invoke(bluetoothA2dp, bluetoothDevice);
            callback.invoke(new Result<>(true, "断开连接成功！"));
        } catch (Throwable e) {
            callback.invoke(new Result<>(false, "断开连接失败！", e.getMessage()));
        }
    }

    /**
     * 开始扫描设备
     *
     * @param options  扫描的相关参数（当前未使用）
     * @param callback 扫描结果的回调方法，提供 {@link UniJSCallback} 类型，如下字段：
     *                 <ul>
     *                 <li><b>success</b> - {@link Boolean} 类型，标识方法调用是否成功。</li>
     *                 <li><b>message</b> - {@link String} 类型，提供更多的错误信息。</li>
     *                 <li><b>error</b> - {@link String} 类型，调用失败的信息。</li>
     *                 <li><b>obj</b> - {@link Object} 类型，扫描到的蓝牙设备信息。{@link HmDevice}</li>
     *                 </ul>
     */
    @UniJSMethod
    public void startScan(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        // initBleSDK must have run first, because it chooses the protocol that mCollection and
        // onScanResult depend on.
        if (!bleSdkInitialized) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }
        Log.d(TAG, "Android版本：" + Build.VERSION.SDK_INT);
        try {
            List<String> list = new ArrayList<>();
            // On API 31 and later, ADVERTISE and CONNECT are always added to the request, while
            // SCAN is added only when it is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    list.add(Manifest.permission.BLUETOOTH_SCAN);
                }
                list.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                list.add(Manifest.permission.BLUETOOTH_CONNECT);
            } else {
                if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    list.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }
            String[] permissions = list.toArray(new String[0]);
            PermissionManager.getInstance().requestPermissions((Activity) mUniSDKInstance.getContext(), new PermissionManager.PermissionUtilListener() {
                @Override
                public void onGranted() {
                    // Any earlier scanner is stopped first so that only one scan runs and an old
                    // listener stops sending results to a previous callback.
                    if (mScanner != null) {
                        mScanner.stopScan(mCollection);
                        mScanner = null;
                    }
                    mScanner = new BesScanManager(mUniSDKInstance.getContext());
                    mScanner.startScan(mCollection, new ScanManager.ScanListener() {
                        @Override
                        public void onScanFailed(String error) {
                            // Scan events all report success true and are told apart by their
                            // message ("onScanFailed", "onScanResult", "onDeviceOffline").
                            // invokeAndKeepAlive keeps the JS callback usable for the stream.
                            callback.invokeAndKeepAlive(new Result<>(true, "onScanFailed", error));
                        }

                        @Override
                        public void onScanResult(HmDevice device) {
                            if (deviceProtocol == DeviceProtocol.PROTOCOL_BLE.getValue()) {
                                // The key matches what connect later looks up by macAddress. In
                                // BLE mode the BLE address is used, otherwise the classic MAC.
                                mHmDevices.put(device.getBleAddress(), device);
                            } else {
                                mHmDevices.put(device.getDeviceMAC(), device);
                            }
                            callback.invokeAndKeepAlive(new Result<>(true, "onScanResult", device));
                        }

                        @Override
                        public void onDeviceOffline(HmDevice device) {
                            // Removal always uses the device MAC. In BLE mode an entry stored
                            // under the BLE address stays unless the two addresses are the same.
                            mHmDevices.remove(device.getDeviceMAC());
                            callback.invokeAndKeepAlive(new Result<>(true, "onDeviceOffline", device));
                        }
                    }, null);
                }

                @Override
                public void onDenied(String permission) {
                    callback.invoke(new Result<>(false, "权限被拒绝"));
                }
            }, permissions);
        } catch (Exception e) {
            // This also catches failures while setting up the request, such as a context that
            // cannot be cast to Activity.
            callback.invoke(new Result<>(false, "发生了异常", e.getMessage()));
        }
    }

    /**
     * 停止扫描设备
     *
     */
    @UniJSMethod
    public void stopScan() {
        // Passing the same mCollection used to start the scan lets the scanner stop the matching
        // protocol. Without an active scanner the call does nothing.
        if (mScanner != null) {
            mScanner.stopScan(mCollection);
            mScanner = null;
        }
    }

    /**
     * 连接设备
     *
     * @param options  连接的相关参数。 {@link Map} 类型，支持以下字段：
     *                 <ul>
     *                 <li><b>macAddress</b> - 蓝牙设备的 MAC 地址</li>
     *                 </ul>
     * @param callback 连接结果的回调方法，提供 {@link UniJSCallback} 类型，如下字段：
     *                 <ul>
     *                 <li><b>success</b> - {@link Boolean} 类型，标识方法调用是否成功。</li>
     *                 <li><b>message</b> - {@link String} 类型，提供更多的错误信息。</li>
     *                 <li><b>error</b> - {@link String} 类型，调用失败的信息。</li>
     *                 </ul>
     */
    @UniJSMethod
    public void connect(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (!bleSdkInitialized) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        // The given address is used both as the map key and, when no scanned device exists, as the
        // address of a freshly built HmDevice.
        String macAddress = options.getString("macAddress");
        if (TextUtils.isEmpty(macAddress)) {
            callback.invoke(new Result<>(false, "请输入macAddress"));
            return;
        }
        HmDevice hmDevice = mHmDevices.get(macAddress);
        if (hmDevice == null) {
            hmDevice = new HmDevice();
            if (deviceProtocol == DeviceProtocol.PROTOCOL_BLE.getValue()) {
                hmDevice.setBleAddress(macAddress);
                // doConnect looks the device up by this address in both modes.
                hmDevice.setDeviceMAC(macAddress);
                hmDevice.setPreferredProtocol(DeviceProtocol.PROTOCOL_BLE);
            } else {
                hmDevice.setDeviceMAC(macAddress);
                hmDevice.setPreferredProtocol(DeviceProtocol.PROTOCOL_SPP);
            }
        }
        // Below API 31 the list stays empty, because connecting needs no runtime permission there.
        List<String> list = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            }
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        String[] permissions = list.toArray(new String[0]);
        // A final copy so the anonymous listener can capture the device that was looked up or
        // built.
        HmDevice finalHmDevice = hmDevice;
        PermissionManager.getInstance().requestPermissions((Activity) mUniSDKInstance.getContext(), new PermissionManager.PermissionUtilListener() {
            @Override
            public void onGranted() {
                doConnect(finalHmDevice, callback);
            }

            @Override
            public void onDenied(String permission) {
                callback.invoke(new Result<>(false, "权限被拒绝"));
            }
        }, permissions);
    }

    private void doConnect(HmDevice hmDevice, UniJSCallback callback) {
        // An existing service whose totauccess flag is set is treated as already connected, and no
        // new connection is attempted.
        if (customCmdService != null && customCmdService.totauccess) {
            callback.invoke(new Result<>(false, "设备已连接"));
            return;
        }
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothDevice device = adapter.getRemoteDevice(hmDevice.getDeviceMAC());
        // Only BOND_NONE starts pairing. The device and callback are parked, and BondSuccess calls
        // this method again once bonded, which then passes this check. A device already in the
        // middle of bonding goes straight on to the connect steps.
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            if (!createBond(hmDevice.getDeviceMAC())) {
                callback.invoke(new Result<>(false, "该设备配对失败"));
                return;
            }
            connectDevice = hmDevice;
            connectCallback = callback;
            return;
        }
        BesServiceConfig config = getBesServiceConfig(hmDevice);
        // The SDK's own view of the link prevents a second connection to a device that is already
        // connected.
        if (BTService.getDeviceConnectState(mUniSDKInstance.getContext(), config) == BesSdkConstants.BesConnectState.BES_CONNECT) {
            callback.invoke(new Result<>(false, "该设备已连接"));
            return;
        }
        // mConfig and connectCallback are stored before the service is built, so that startOTA and
        // the listener methods can find them.
        mConfig = config;
        connectCallback = callback;
        // No line after this one answers the callback. onTotaConnectState does that when it is
        // invoked, directly or through onStateChangedMessage.
        customCmdService = new CustomCmdService(config, this, mUniSDKInstance.getContext());
    }

    /**
     * Returns true without acting when the device is already bonding or bonded. It returns false
     * when createBond refuses or any call throws.
     */
    public boolean createBond(String macAddress) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(macAddress);
            if (device.getBondState() != BluetoothDevice.BOND_NONE) {
                return true;
            }
            return device.createBond();
        } catch (Throwable e) {
            return false;
        }
    }


    /**
     * BLE uses the service, characteristic and descriptor UUID trio; SPP sets only a service UUID.
     * Both modes enable the TOTA connection and its V2 variant.
     */
    private static BesServiceConfig getBesServiceConfig(HmDevice hmDevice) {
        final BesServiceConfig config = new BesServiceConfig();
        config.setDevice(hmDevice);
        if (deviceProtocol == DeviceProtocol.PROTOCOL_BLE.getValue()) {
            config.setDeviceProtocol(DeviceProtocol.PROTOCOL_BLE);
            config.setServiceUUID(BesSdkConstants.BES_TOTA_SERVICE_OTA_UUID);
            config.setCharacteristicsUUID(BesSdkConstants.BES_TOTA_CHARACTERISTI_OTA_UUID);
            config.setDescriptorUUID(BesSdkConstants.BES_TOTA_DESCRIPTOR_OTA_UUID);
        } else {
            config.setDeviceProtocol(DeviceProtocol.PROTOCOL_SPP);
            config.setServiceUUID(BesSdkConstants.BES_SPP_CONNECT);
        }
        config.setTotaConnect(true);
        config.setUseTotaV2(true);
        return config;
    }

    /**
     * 断开连接
     *
     * @param callback 断开连接结果的回调方法，提供 {@link UniJSCallback} 类型，如下字段：
     *                 <ul>
     *                 <li><b>success</b> - {@link Boolean} 类型，标识方法调用是否成功。</li>
     *                 <li><b>message</b> - {@link String} 类型，提供更多的错误信息。</li>
     *                 </ul>
     */
    @UniJSMethod
    public void disconnect(
            UniJSCallback callback
    ) {
        if (callback == null) {
            return;
        }
        if (!bleSdkInitialized) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }
        // Success is reported as soon as the service is told to disconnect and is dropped; the
        // link teardown itself is not awaited.
        if (customCmdService != null) {
            customCmdService.disconnected();
            customCmdService = null;
            callback.invoke(new Result<>(true, "断开连接成功"));
        } else {
            callback.invoke(new Result<>(false, "未找到连接"));
        }
    }

    @UniJSMethod
    public void startOTA(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (!bleSdkInitialized) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }
        // mConfig exists only after a connect attempt has reached service creation, so OTA needs
        // at least one connect first.
        if (mConfig == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }

        // The command channel is closed before the options are validated, so even a rejected call
        // leaves the device commands reporting that the device is not connected until connect is
        // called again.
        if (customCmdService != null) {
            customCmdService.disconnected();
            customCmdService = null;
        }

        try {
            if (options == null || options.isEmpty()) {
                callback.invoke(new Result<>(false, "请输入JSON参数"));
                return;
            }
            String localPath = options.getString("localPath");
            if (TextUtils.isEmpty(localPath)) {
                callback.invoke(new Result<>(false, "localPath不能为空"));
                return;
            }

            // Every flag is written on each call, and a missing key reads as false, so omitted
            // flags reset. A value is stored only when its flag is on and the value passes its
            // check; otherwise the previously stored value stays.
            boolean enabled = options.getBooleanValue("mUpdateBtAddress");
            SPHelper.putPreference(mUniSDKInstance.getContext(), "ota_config_update_bt_address", enabled);
            String value = options.getString("btAddress");
            // The BT address must be exactly 12 hex digits with no separators. "A1B2C3D4E5F6" is
            // stored; "A1:B2:C3:D4:E5:F6" is not.
            if (enabled && !TextUtils.isEmpty(value) && value.matches("[0-9a-fA-F]+") && value.length() == 12) {
                SPHelper.putPreference(mUniSDKInstance.getContext(), "ota_config_update_bt_address_value", value);
            }

            enabled = options.getBooleanValue("mUpdateBtName");
            SPHelper.putPreference(mUniSDKInstance.getContext(), "ota_config_update_bt_name", enabled);
            value = options.getString("btName");
            if (enabled && !TextUtils.isEmpty(value)) {
                SPHelper.putPreference(mUniSDKInstance.getContext(), "ota_config_update_bt_name_value", value);
            }

            enabled = options.getBooleanValue("mUpdateBleAddress");
            SPHelper.putPreference(mUniSDKInstance.getContext(), "ota_config_update_ble_address", enabled);
            value = options.getString("bleAddress");
            if (enabled && !TextUtils.isEmpty(value)) {
                SPHelper.putPreference(mUniSDKInstance.getContext(), "ota_config_update_ble_address_value", value);
            }

            enabled = options.getBooleanValue("mUpdateBleName");
            SPHelper.putPreference(mUniSDKInstance.getContext(), "ota_config_update_ble_name", enabled);
            value = options.getString("bleName");
            if (enabled && !TextUtils.isEmpty(value)) {
                SPHelper.putPreference(mUniSDKInstance.getContext(), "ota_config_update_ble_name_value", value);
            }

            enabled = options.getBooleanValue("mClearUserData");
            SPHelper.putPreference(mUniSDKInstance.getContext(), "ota_config_clear_user_data", enabled);

            // A missing breakPoint reads as 0. The same number is used for every OTADfuInfo built
            // below.
            int breakPoint = options.getIntValue("breakPoint");


            BesServiceConfig config = new BesServiceConfig();
            // OTA runs with its own config: SPP with the OTA service UUID whatever protocol was
            // chosen at init, reusing only the device from the connect config.
            config.setDeviceProtocol(DeviceProtocol.PROTOCOL_SPP);
            config.setServiceUUID(BesSdkConstants.BES_OTA_SERVICE_OTA_UUID);
            config.setUSER_FLAG(1);
            config.setDevice(mConfig.getDevice());
            config.setCurUpgateType(0);
            config.setCurUser(1);
            config.setIsWithoutResponse(false);

            // The file is checked after the command channel has already been closed and the
            // preferences written.
            File file = new File(localPath);
            if (!file.exists()) {
                callback.invoke(new Result<>(false, "文件不存在"));
                return;
            }
            if (!file.isFile()) {
                callback.invoke(new Result<>(false, "文件路径错误"));
                return;
            }

            // Replacing the callback means events from any earlier OTA go to the new caller, until
            // the old task is stopped just below.
            otaCallback = callback;

            // 清理之前的OTA任务（如果存在）
            Log.d(TAG, "Creating new BesOtaService instance");
            if (mOtaTask != null) {
                mOtaTask.stopDataTransfer();
                mOtaTask = null;
            }

            // Status and progress are forwarded unchanged as keep-alive events named
            // "onOTAStatusChanged" and "onOTAProgressChanged".
            OTATask.StatusListener statusListener = new OTATask.StatusListener() {
                @Override
                public void onOTAStatusChanged(OTAStatus status, HmDevice device) {
                    if (otaCallback == null) {
                        return;
                    }
                    otaCallback.invokeAndKeepAlive(new Result<>(true, "onOTAStatusChanged", status));
                }

                @Override
                public void onOTAProgressChanged(int num, HmDevice device) {
                    if (otaCallback == null) {
                        return;
                    }
                    otaCallback.invokeAndKeepAlive(new Result<>(true, "onOTAProgressChanged", num));
                }
            };

            mOtaTask = new BesOtaService(config, new BesServiceListener() {

                @Override
                public void onErrorMessage(int msg, HmDevice device) {
                    Log.e(TAG, "OTA Error Message: " + msg + " for device: " + device.getDeviceName());
                    if (otaCallback == null) {
                        return;
                    }
                    ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Errors are still sent with success true and the message
                            // "onErrorMessage"; the text of the third field tells them apart.
                            // Codes not listed are formatted, so 9999 becomes "未知错误[9999]".
                            switch (msg) {
                                case 2368://开启OTA前配置命令发送失败
                                    otaCallback.invokeAndKeepAlive(new Result<>(true, "onErrorMessage", mUniSDKInstance.getContext().getString(R.string.ota_error_config_before_start)));
                                    break;
                                case 2384://获取版本超时
                                    otaCallback.invokeAndKeepAlive(new Result<>(true, "onErrorMessage", mUniSDKInstance.getContext().getString(R.string.ota_error_get_version_timeout)));
                                    break;
                                case 2370://发送OTA开启时失败
                                    otaCallback.invokeAndKeepAlive(new Result<>(true, "onErrorMessage", mUniSDKInstance.getContext().getString(R.string.ota_error_config_begin_start)));
                                    break;
                                case 2369://选边命令执行失败
                                    otaCallback.invokeAndKeepAlive(new Result<>(true, "onErrorMessage", mUniSDKInstance.getContext().getString(R.string.ota_error_choose_side)));
                                    break;
                                case 2387://获取用户命令执行超时
                                    otaCallback.invokeAndKeepAlive(new Result<>(true, "onErrorMessage", mUniSDKInstance.getContext().getString(R.string.ota_error_get_user_timeout)));
                                    break;
                                case 2373://整包文件读取错误
                                    otaCallback.invokeAndKeepAlive(new Result<>(true, "onErrorMessage", mUniSDKInstance.getContext().getString(R.string.ota_error_whole_image)));
                                    break;
                                case 2372://整包CRC校验错误
                                    otaCallback.invokeAndKeepAlive(new Result<>(true, "onErrorMessage", mUniSDKInstance.getContext().getString(R.string.ota_error_whole_crc)));
                                    break;
                                case 2374://设置用户命令执行失败
                                    otaCallback.invokeAndKeepAlive(new Result<>(true, "onErrorMessage", mUniSDKInstance.getContext().getString(R.string.ota_error_set_user)));
                                    break;
                                case 2371://分包CRC校验错误
                                    otaCallback.invokeAndKeepAlive(new Result<>(true, "onErrorMessage", mUniSDKInstance.getContext().getString(R.string.ota_error_percent_crc)));
                                    break;
                                default:
                                    otaCallback.invokeAndKeepAlive(new Result<>(true, "onErrorMessage", String.format(Locale.CHINA, "未知错误[%d]", msg)));
                                    break;
                            }
                        }
                    });

                }

                @Override
                public void onStateChangedMessage(int msg, String msgStr, HmDevice hmDevice) {
                    Log.i(TAG, "OTA State Changed Message: " + msg + " with msgStr: " + msgStr);
                    if (otaCallback == null) {
                        return;
                    }
                    ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Every state message is forwarded. The type field is added only for
                            // the codes listed; any other code arrives with just msg, msgStr and
                            // device.
                            JSONObject data = new JSONObject();
                            data.put("msg", msg);
                            data.put("msgStr", msgStr);
                            data.put("device", hmDevice);
                            switch (msg) {
                                case 444:
                                    data.put("type", "BES_CONNECT_ERROR");
                                    break;
                                case 2323:
                                    data.put("type", "OTA_CMD_DISCONNECT");
                                    break;
                                case 666:
                                    data.put("type", "BES_CONNECT_SUCCESS");
                                    break;
                                case 2305:
                                    data.put("type", "OTA_CMD_GET_PROTOCOL_VERSION");
                                    break;
                                case 2307:
                                    data.put("type", "OTA_CMD_GET_HW_INFO");
                                    break;
                                case 2308:
                                    data.put("type", "OTA_CMD_SET_UPGRADE_TYPE_NORMAL");
                                    break;
                                case 2309:
                                    data.put("type", "OTA_CMD_SET_UPGRADE_TYPE_FAST");
                                    break;
                                case 2310:
                                    data.put("type", "OTA_CMD_ROLESWITCH_GET_RANDOMID");
                                    break;
                                case 2311:
                                    data.put("type", "OTA_CMD_SELECT_SIDE_OK");
                                    break;
                                case 2312:
                                    data.put("type", "OTA_CMD_BREAKPOINT_CHECK_80");
                                    // This code starts a second transfer on the same task, with
                                    // the same breakPoint and listener that the first
                                    // startDataTransfer call used.
                                    OTADfuInfo otaDfuInfo = new OTADfuInfo("001", breakPoint);
                                    mOtaTask.startDataTransfer(otaDfuInfo, statusListener);
                                    break;
                                case 2320:
                                    data.put("type", "OTA_CMD_BREAKPOINT_CHECK");
                                    break;
                                case 2321:
                                    data.put("type", "OTA_CMD_SEND_CONFIGURE_OK");
                                    break;
                                case 2336:
                                    data.put("type", "OTA_SEND_DATA_PROGRESS");
                                    break;
                                case 2337:
                                    data.put("type", "OTA_CMD_ROLESWITCH_COMPLETE");
                                    break;
                                case 2328:
                                    data.put("type", "OTA_CMD_WHOLE_CRC_CHECK_OK");
                                    break;
                                case 2326:
                                    data.put("type", "OTA_CMD_CRC_CHECK_PACKAGE_OK");
                                    break;
                                case 2371:
                                    data.put("type", "OTA_CMD_CRC_CHECK_PACKAGE_ERROR");
                                    break;
                                case 2306:
                                    data.put("type", "OTA_CMD_SET_OAT_USER_OK");
                                    break;
                                case 2385:
                                    data.put("type", "MSG_GET_RANDOMID_TIME_OUT");
                                    break;
                                case 2388:
                                    data.put("type", "MSG_GET_UPGRATE_TYPE_TIME_OUT");
                                    break;
                                default:
                            }
                            otaCallback.invokeAndKeepAlive(new Result<>(true, "onStateChangedMessage", data));
                        }
                    });
                }

                @Override
                public void onSuccessMessage(int msg, HmDevice device) {
                    if (otaCallback == null) {
                        return;
                    }
                    // Only the device is forwarded; the numeric success code is dropped.
                    otaCallback.invokeAndKeepAlive(new Result<>(true, "onSuccessMessage", device));
                }

                @Override
                public void onTotaConnectState(boolean result, HmDevice hmDevice) {

                }

            }, mUniSDKInstance.getContext());

            // The firmware path is set on the task before startDataTransfer, so the task has the
            // file when the transfer begins.
            RemoteOTAConfig otaConfig = new RemoteOTAConfig();
            otaConfig.setLocalPath(localPath);
            mOtaTask.setOtaConfig(otaConfig);

            OTADfuInfo otaDfuInfo = new OTADfuInfo("001", breakPoint);
            mOtaTask.startDataTransfer(otaDfuInfo, statusListener);
        } catch (Exception e) {
            callback.invoke(new Result<>(false, "发生异常", e.getMessage()));
        }
    }


    @UniJSMethod
    public void cancelOTA(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (!bleSdkInitialized) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }
        if (mOtaTask == null) {
            callback.invoke(new Result<>(false, "未在进行OTA升级"));
            return;
        }
        // The transfer is stopped and the task dropped; another OTA needs a fresh startOTA call.
        mOtaTask.stopDataTransfer();
        mOtaTask = null;
        callback.invoke(new Result<>(true, "停止成功"));
    }

    @UniJSMethod
    public void registerGlobalCallback(UniJSCallback callback) {
        // Registration is left to CustomCmdService, so it exists only while a connection object is
        // held and is lost when disconnect or startOTA drops that object.
        if (customCmdService != null) {
            customCmdService.registerGlobalCallback(callback);
        } else {
            callback.invoke(new Result<>(false, "onError", "customCmdService为空！请先连接"));
        }
    }

    @UniJSMethod
    public void getDeviceInfo(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        // The device command methods below share one guard pattern: a null callback is ignored, an
        // empty options object is rejected where options are needed, and a missing
        // CustomCmdService gives the not-connected answer.
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.getDeviceInfo(callback);
    }

    @UniJSMethod
    public void getAllGestures(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.getAllGestures(callback);
    }

    @UniJSMethod
    public void setGestureSetting(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        // Options have been checked to be non-empty; checking their fields is left to
        // CustomCmdService.
        customCmdService.setGestureSetting(options, callback);
    }

    @UniJSMethod
    public void getReconnectionTime(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.getReconnectionTime(callback);
    }

    @UniJSMethod
    public void setReconnectionTime(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.setReconnectionTime(options, callback);
    }

    @UniJSMethod
    public void setFactoryReset(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.setFactoryReset(callback);
    }

    @UniJSMethod
    public void setPlayTone(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.setPlayTone(options, callback);
    }

    @UniJSMethod
    public void sendHeartBeat(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.sendHeartBeat(callback);
    }

    @UniJSMethod
    public void setMicSwitch(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.setMicSwitch(options, callback);
    }


    @UniJSMethod
    public void setTTSPlayCompleteSync(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.setTTSPlayCompleteSync(callback);
    }

    @UniJSMethod
    public void setPlaybackControls(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        // Unlike most setters, this one forwards options without the emptiness check, so null or
        // empty options reach CustomCmdService.
        customCmdService.setPlaybackControls(options, callback);
    }

    @UniJSMethod
    public void getWearStatus(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.getWearStatus(callback);
    }

    @UniJSMethod
    public void syncDateTime(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.syncDateTime(options, callback);
    }

    @UniJSMethod
    public void imuCalibration(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.imuCalibration(callback);
    }

    @UniJSMethod
    public void imuGetSwitch(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.imuGetSwitch(callback);
    }

    @UniJSMethod
    public void imuSetSwitch(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.imuSetSwitch(options, callback);
    }

    @UniJSMethod
    public void imuGetHistorySteps(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        // Options are forwarded without the emptiness check, as in setPlaybackControls.
        customCmdService.imuGetHistorySteps(options, callback);
    }

    @UniJSMethod
    public void imuGetTheDaySteps(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.imuGetTheDaySteps(callback);
    }

    @UniJSMethod
    public void imuGetHeadDownTime(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.imuGetHeadDownTime(callback);
    }

    @UniJSMethod
    public void imuSetHeadDownTime(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.imuSetHeadDownTime(options, callback);
    }

    @UniJSMethod
    public void imuNeckSports(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.imuNeckSports(options, callback);
    }

    @UniJSMethod
    public void imuNeckAssess(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        // Same guard as the other IMU setters; this code only forwards the request.
        customCmdService.imuNeckAssess(options, callback);
    }

    @UniJSMethod
    public void imuGetHistoryFatigue(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        customCmdService.imuGetHistoryFatigue(options, callback);
    }

    @UniJSMethod
    public void imuGetTheDayFatigue(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (customCmdService == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        // The last of the pass-through commands. Reply timing and content are up to
        // CustomCmdService.
        customCmdService.imuGetTheDayFatigue(callback);
    }

    @Override
    public void onTotaConnectState(boolean isSuccess, HmDevice hmDevice) {
        // On success the callback is kept alive, so later success reports reuse it. On failure it
        // is invoked once and cleared, and a new connect call is needed to receive further
        // results.
        Log.d(TAG, "onStatusChanged---Base");
        if (isSuccess) {
            if (connectCallback != null) {
                connectCallback.invokeAndKeepAlive(new Result<>(true, "连接成功"));
            }
            isConnect = true;
        } else {
            if (connectCallback != null) {
                connectCallback.invoke(new Result<>(false, "连接失败"));
                connectCallback = null;
            }
            isConnect = false;
        }
    }

    @Override
    public void onStateChangedMessage(int msg, String msgStr, HmDevice hmDevice) {
        // Only codes 666 and 444 are routed to onTotaConnectState; every other code is just
        // logged.
        Log.d(TAG, "onStateChangedMessage msg: " + msg + ", msgStr: " + msgStr);
        // 666：连接成功，444：连接失败
        if (msg == 666) {
            onTotaConnectState(true, hmDevice);
        } else if (msg == 444) {
            onTotaConnectState(false, hmDevice);
        }
    }

    @Override
    public void startBond(BluetoothDevice device) {
        // Bonding in progress needs no action; connectDevice and connectCallback stay parked.
        Log.d(TAG, "startBond, mac = " + device.getAddress());
    }

    @Override
    public void BondSuccess(BluetoothDevice device) {
        Log.d(TAG, "BondSuccess, mac = " + device.getAddress());
        // Resumes the parked connect. doConnect now finds the device bonded and goes on to build
        // the service config.
        if (connectDevice != null && connectCallback != null) {
            doConnect(connectDevice, connectCallback);
        }
    }

    @Override
    public void BondFailed(BluetoothDevice device) {
        // Any bond-state change to BOND_NONE lands here, including a bond that was removed, and
        // fails the pending connect once.
        Log.d(TAG, "BondFailed, mac = " + device.getAddress());
        if (connectCallback != null) {
            connectCallback.invoke(new Result<>(false, "配对失败"));
            connectCallback = null;
        }
    }

    @Override
    public void onBluetoothClose(BluetoothDevice device) {
        // ACTION_STATE_CHANGED carries no device, so the device is usually null here.
        Log.d(TAG, "onBluetoothClose, mac = " + (device != null ? device.getAddress() : null));
        // A pending close request is judged by the adapter state now and then cleared, so a later
        // onActivityResume does not answer it again.
        if (closeCallback != null) {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                closeCallback.invoke(new Result<>(false, "关闭失败"));
            } else {
                closeCallback.invoke(new Result<>(true, "关闭成功"));
            }
            closeCallback = null;
        }
        if (globeEventCallback != null) {
            // Adapter-off events go out to the global listener as code 1, and the listener is kept
            // alive.
            globeEventCallback.invokeAndKeepAlive(new Result<>(true, "蓝牙已关闭", 1));
        }
    }

    @Override
    public void onBluetoothOpen(BluetoothDevice device) {
        Log.d(TAG, "onBluetoothOpen, mac = " + (device != null ? device.getAddress() : null));
        // Same handling as in onBluetoothClose, but for open requests; the global listener gets
        // code 2.
        if (openCallback != null) {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                openCallback.invoke(new Result<>(true, "打开成功"));
            } else {
                openCallback.invoke(new Result<>(false, "打开失败"));
            }
            openCallback = null;
        }
        if (globeEventCallback != null) {
            globeEventCallback.invokeAndKeepAlive(new Result<>(true, "蓝牙已打开", 2));
        }
    }

    @UniJSMethod(uiThread = true)
    public void registerGlobeEventListener(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        // Ensures the receiver exists, because these events only arrive through it. A new
        // registration replaces the previous callback.
        initAdapter();
        globeEventCallback = callback;
    }

    @UniJSMethod(uiThread = true)
    public void unregisterGlobeEventListener() {
        // Only stops delivery; the receiver and A2DP proxy stay registered.
        globeEventCallback = null;
    }

    @Override
    public void onA2dpConnected(BluetoothDevice device) {
        Log.d(TAG, "onA2dpConnected, mac = " + device.getAddress());
        // Global listener code 3; code 4 follows below for disconnection.
        if (globeEventCallback != null) {
            globeEventCallback.invokeAndKeepAlive(new Result<>(true, "A2dp已连接", 3));
        }
    }

    @Override
    public void onA2dpDisconnected(BluetoothDevice device) {
        Log.d(TAG, "onA2dpDisconnected, mac = " + device.getAddress());
        if (globeEventCallback != null) {
            globeEventCallback.invokeAndKeepAlive(new Result<>(true, "A2dp已断开", 4));
        }
    }

    /**
     * These listener methods are left empty; only connect-state messages are acted on, in
     * onStateChangedMessage.
     */
    @Override
    public void notifyWrite(int connectState, int msg) {

    }

    @Override
    public void onErrorMessage(int msg, HmDevice hmDevice) {

    }

    @Override
    public void onSuccessMessage(int msg, HmDevice hmDevice) {

    }

    /**
     * Static nested class with a soft reference to the callback, so the registered receiver does
     * not keep the module strongly reachable. Once the referent is collected, every event is
     * ignored.
     */
    private static class MyBtReceiver extends BroadcastReceiver {
        private SoftReference<BondCallback> softReference;

        public MyBtReceiver(BondCallback bondCallback) {
            softReference = new SoftReference<>(bondCallback);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // The device is read for every action; only the bond and A2DP branches require it to
            // be non-null.
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                if (bluetoothDevice == null) {
                    return;
                }
                // A missing extra reads as -1, which matches none of the three bond states, so
                // nothing is dispatched.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                if (bondState == BluetoothDevice.BOND_BONDING) {
                    if (softReference.get() != null) {
                        softReference.get().startBond(bluetoothDevice);
                    }
                } else if (bondState == BluetoothDevice.BOND_BONDED) {
                    if (softReference.get() != null) {
                        softReference.get().BondSuccess(bluetoothDevice);
                    }
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    if (softReference.get() != null) {
                        softReference.get().BondFailed(bluetoothDevice);
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // 该广播不携带设备信息，bluetoothDevice 可能为 null
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                // Only the final on and off states are dispatched; the turning-on and turning-off
                // states are ignored. A missing extra reads as STATE_OFF.
                if (state == BluetoothAdapter.STATE_OFF) {
                    if (softReference.get() != null) {
                        softReference.get().onBluetoothClose(bluetoothDevice);
                    }
                } else if (state == BluetoothAdapter.STATE_ON) {
                    if (softReference.get() != null) {
                        softReference.get().onBluetoothOpen(bluetoothDevice);
                    }
                }
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                if (bluetoothDevice == null) {
                    return;
                }
                // Connecting and disconnecting states are ignored. A missing extra reads as
                // disconnected.
                int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);
                if (state == BluetoothA2dp.STATE_DISCONNECTED) {
                    if (softReference.get() != null) {
                        softReference.get().onA2dpDisconnected(bluetoothDevice);
                    }
                } else if (state == BluetoothA2dp.STATE_CONNECTED) {
                    if (softReference.get() != null) {
                        softReference.get().onA2dpConnected(bluetoothDevice);
                    }
                }
            }
        }
    }

//    ______________________________________________________录音播放SDK开始--------------------------------------------------------------------------

    /**
     * 开启单独播放
     *
     * @param options  播放配置参数，交由 {@link PCMPlayer} 处理
     * @param callback 播放结果回调，提供 {@link UniJSCallback} 类型
     */
    @UniJSMethod(uiThread = false)
    public void startPlayPcm(JSONObject options, UniJSCallback callback) {
        // The callback serves both as the player's result channel and as the target of the
        // completion event set just below.
        PCMPlayer player = getPlayerSolo();
        // 保存回调引用
        currentPlayCallback = callback;

        // 设置播放完成回调
        player.setPlaybackCallback(new PCMPlayer.PlaybackCallback() {
            // Completion is sent as a keep-alive event; playback errors are only logged and not
            // sent to JS.
            @Override
            public void onPlaybackComplete() {
                Log.d(TAG, "单独播放完成");
                if (callback != null) {
                    callback.invokeAndKeepAlive(new Result<>(true, "playbackComplete", "playbackComplete"));
                }
            }

            @Override
            public void onPlaybackError(String error) {
                Log.e(TAG, "单独播放错误: " + error);
            }
        });

        // The completion callback is installed before playback starts, so an early finish is not
        // missed.
        player.startPlayPcm(options, callback);
    }

    /**
     * 停止单独播放
     *
     * @param callback 停止结果回调，提供 {@link UniJSCallback} 类型
     */
    @UniJSMethod(uiThread = false)
    public void stopPlayPcm(UniJSCallback callback) {
        // 清理回调引用
        currentPlayCallback = null;
        if (playerSolo != null) {
            playerSolo.stopPlayPcm(callback);
        } else {
            // With no player ever created, the failure is still posted to the main thread, as the
            // player's own replies would be.
            invokeCallbackOnMainThread(callback, new Result<>(false, "播放器未初始化"));
        }
    }

    /**
     * 开启蓝牙录音
     *
     * @param options  配置参数，支持以下字段：
     *                 <ul>
     *                 <li><b>sampleRate</b> - 采样率（options为空时默认16000）</li>
     *                 <li><b>channel</b> - 声道数（options为空时默认1）</li>
     *                 <li><b>bits</b> - 位深度（options为空时默认16）</li>
     *                 <li><b>type</b> - 录音类型（0-普通录音，1-自动根据YC码录音）</li>
     *                 </ul>
     * @param callback 录音数据回调，提供 {@link UniJSCallback} 类型，返回以下字段：
     *                 <ul>
     *                 <li><b>success</b> - {@link Boolean} 类型，标识方法调用是否成功。</li>
     *                 <li><b>message</b> - {@link String} 类型，提供更多的错误信息。</li>
     *                 <li><b>data</b> - {@link byte[]} 类型，PCM音频数据。</li>
     *                 <li><b>size</b> - {@link Integer} 类型，数据块大小(字节)。</li>
     *                 </ul>
     */
    @UniJSMethod(uiThread = false)
    public void startRecordPcm(JSONObject options, UniJSCallback callback) {
        PCMRecorder recorder = getRecorderSolo();
        // 保存回调引用
        currentRecordCallback = callback;
        FileLogger.d(TAG, "startRecordPcm: options=" + options);
        // The defaults apply only when options is null. If options exist but lack a key,
        // getIntValue passes 0 for it.
        recorder.configure(
                options != null ? options.getIntValue("sampleRate") : 16000,
                options != null ? options.getIntValue("channel") : 1,
                options != null ? options.getIntValue("bits") : 16
        );
        int type = options != null ? options.getIntValue("type") : 0;
        // The type request goes to the device only when a command connection exists; otherwise
        // recording starts without it.
        if (type == 1) {
            // 通知自动设置YC码录音
            if (customCmdService != null) {
                customCmdService.sendYCRecordType(1);
            }
        }
        // 设置录音数据回调，micType为1表示蓝牙麦克风
        recorder.setDataCallback((audioData, micType) -> {
            if (callback != null) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("message", "PCM录音数据返回中");
                    result.put("data", audioData);
                    result.put("micType", micType == 1 ? "bluetooth" : "phone");
                    result.put("size", audioData.length);
                    // The whole result, including the audio bytes, is logged for every chunk.
                    FileLogger.d(TAG, "PCM录音数据返回中--" + result);
                    callback.invokeAndKeepAlive(result);
                } catch (Exception e) {
                    FileLogger.e(TAG, "录音数据回调JS异常", e);
                }
            }
        });
        
        // 设置录音事件回调（开始/停止/错误）
        recorder.setEventCallback(new PCMRecorder.OnRecordEventCallback() {
            @Override
            public void onStarted(int micType, String audioDevice) {
                FileLogger.d(TAG, "单独录音已开始, mic=" + audioDevice);
                // 降级策略：只在尚未绑定时才绑定
                if (!soloServiceBound) {
                    soloServiceConn = bindRecordingForegroundService(false);
                    soloServiceBound = true;
                }
                // 录音真正启动成功后，才返回成功
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("message", "录音已开始");
                    result.put("micType", micType == 1 ? "bluetooth" : "phone");
                    result.put("audioDevice", audioDevice);
                    callback.invokeAndKeepAlive(result);
                }
            }

            @Override
            public void onStopped() {
                FileLogger.d(TAG, "单独录音已停止");
            }

            @Override
            public void onError(String message, String eventCode) {
                FileLogger.e(TAG, "单独录音错误: " + message);
                // 录音出错，返回错误
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("message", message);
                    result.put("code", eventCode);
                    callback.invokeAndKeepAlive(result);
                }
            }
            
            @Override
            public void onBluetoothDisconnected() {
                FileLogger.w(TAG, "单独录音蓝牙断开");
                // 通知JS侧：蓝牙耳机已断开，录音已停止
                if (currentRecordCallback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("message", "蓝牙耳机断开，录音已停止");
                    result.put("code", "BT_DISCONNECTED");
                    result.put("eventType", "bluetoothDisconnected");
                    currentRecordCallback.invokeAndKeepAlive(result);
                }
                currentRecordCallback = null;
            }
        });

        // 启动录音
        recorder.startRecording(false);
    }

    /**
     * 停止蓝牙录音
     *
     * @param callback 停止结果回调，提供 {@link UniJSCallback} 类型，返回以下字段：
     *                 <ul>
     *                 <li><b>success</b> - {@link Boolean} 类型，标识方法调用是否成功。</li>
     *                 <li><b>message</b> - {@link String} 类型，提供更多的错误信息。</li>
     *                 </ul>
     */
    @UniJSMethod(uiThread = false)
    public void stopRecordPcm(UniJSCallback callback) {
        // 清理回调引用
        currentRecordCallback = null;
        // 通知设备停止YC码录音
        if (customCmdService != null) {
            // Type 0 is sent whether or not type 1 was sent at start.
            customCmdService.sendYCRecordType(0);
        }
        if (recorderSolo != null) {
            recorderSolo.stopRecording();
            // The reply is posted to the main thread, because this method is called off the UI
            // thread.
            invokeCallbackOnMainThread(callback, new Result<>(true, "录音已停止"));
        } else {
            invokeCallbackOnMainThread(callback, new Result<>(false, "录音器未初始化"));
        }
        // 解绑前台录音服务
        if (soloServiceBound) {
            // The foreground service is released after recording stops, and the flag reset allows
            // the next start to bind again.
            unbindRecordingForegroundService(soloServiceConn);
            soloServiceConn = null;
            soloServiceBound = false;
        }
    }

    /**
     * Posts the invocation to the main looper; a null callback is ignored. Used by methods that
     * run with uiThread set to false.
     */
    private void invokeCallbackOnMainThread(UniJSCallback callback, Object result) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.invoke(result);
            });
        }
    }

    /**
     * 开启同时录音
     *
     * @param options  配置参数，支持以下字段：
     *                 <ul>
     *                 <li><b>sampleRate</b> - 采样率（options为空时默认16000）</li>
     *                 <li><b>channel</b> - 声道数（options为空时默认1）</li>
     *                 <li><b>bits</b> - 位深度（options为空时默认16）</li>
     *                 </ul>
     * @param callback 录音数据回调，提供 {@link UniJSCallback} 类型，返回以下字段：
     *                 <ul>
     *                 <li><b>success</b> - {@link Boolean} 类型，标识方法调用是否成功。</li>
     *                 <li><b>message</b> - {@link String} 类型，提供更多的错误信息。</li>
     *                 <li><b>data</b> - {@link byte[]} 类型，PCM音频数据。</li>
     *                 <li><b>size</b> - {@link Integer} 类型，数据块大小(字节)。</li>
     *                 <li><b>micType</b> - {@link String} 类型，麦克风类型（bluetooth为耳机麦克风，phone为手机麦克风）</li>
     *                 </ul>
     */
    @UniJSMethod(uiThread = false)
    public void startConcurrentRecord(JSONObject options, UniJSCallback callback) {
        // Shares currentRecordCallback with the solo recorder, so starting this recorder redirects
        // the solo bluetooth-disconnect notice here too.
        PCMRecorder recorder = getRecorderConcurrent();
        // 保存回调引用
        currentRecordCallback = callback;
        FileLogger.d(TAG, "startConcurrentRecord: options=" + options);
        recorder.configure(
                options != null ? options.getIntValue("sampleRate") : 16000,
                options != null ? options.getIntValue("channel") : 1,
                options != null ? options.getIntValue("bits") : 16
        );
        // Same chunk format as the solo recorder, but the chunks are not logged.
        recorder.setDataCallback((audioData, micType) -> {
            if (callback != null) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("message", "PCM录音数据返回中");
                    result.put("data", audioData);
                    result.put("micType", micType == 1 ? "bluetooth" : "phone");
                    result.put("size", audioData.length);
                    callback.invokeAndKeepAlive(result);
                } catch (Exception e) {
                    FileLogger.e(TAG, "并发录音回调JS异常", e);
                }
            }
        });
        
        // 设置录音事件回调（开始/停止/错误）
        recorder.setEventCallback(new PCMRecorder.OnRecordEventCallback() {
            @Override
            public void onStarted(int micType, String audioDevice) {
                FileLogger.d(TAG, "并发录音已开始, mic=" + audioDevice);
                // 降级策略：只在尚未绑定时才绑定
                if (!concurrentServiceBound) {
                    // Uses the concurrent connection and flag, so the solo and concurrent services
                    // are bound and released independently.
                    concurrentServiceConn = bindRecordingForegroundService(true);
                    concurrentServiceBound = true;
                }
                // 录音真正启动成功后，才返回成功
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("message", "并发录音已开始");
                    result.put("micType", micType == 1 ? "bluetooth" : "phone");
                    result.put("audioDevice", audioDevice);
                    callback.invokeAndKeepAlive(result);
                }
            }

            @Override
            public void onStopped() {
                FileLogger.d(TAG, "并发录音已停止");
            }

            @Override
            public void onError(String message, String eventCode) {
                FileLogger.e(TAG, "并发录音错误: " + message);
                // 录音出错，返回错误
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("message", message);
                    result.put("code", eventCode);
                    callback.invokeAndKeepAlive(result);
                }
            }
            
            @Override
            public void onBluetoothDisconnected() {
                FileLogger.w(TAG, "并发录音蓝牙断开");
                // 通知JS侧：蓝牙耳机已断开，录音已停止
                if (currentRecordCallback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("message", "蓝牙耳机断开，录音已停止");
                    result.put("code", "BT_DISCONNECTED");
                    result.put("eventType", "bluetoothDisconnected");
                    currentRecordCallback.invokeAndKeepAlive(result);
                }
                currentRecordCallback = null;
            }
        });

        // 通知自动设置YC码录音
        if (customCmdService != null) {
            // Unlike the solo recorder, type 1 is always sent when a command connection exists,
            // after the callbacks are set and before recording starts.
            customCmdService.sendYCRecordType(1);
        }
        
        // 启动录音
        recorder.startRecording(true);
    }

    /**
     * 开启同时播放
     *
     * @param options  播放配置参数，交由 {@link PCMPlayer} 处理
     * @param callback 播放结果回调，提供 {@link UniJSCallback} 类型，返回以下字段：
     *                 <ul>
     *                 <li><b>success</b> - {@link Boolean} 类型，标识方法调用是否成功。</li>
     *                 <li><b>message</b> - {@link String} 类型，提供更多的错误信息。</li>
     *                 </ul>
     */
    @UniJSMethod(uiThread = false)
    public void startConcurrentPlay(JSONObject options, UniJSCallback callback) {
        // Completion is sent as a keep-alive event without the extra data field that the solo
        // player sends; errors are only logged.
        PCMPlayer player = getPlayerConcurrent();
        // 保存回调引用
        currentPlayCallback = callback;

        // 设置播放完成回调
        player.setPlaybackCallback(new PCMPlayer.PlaybackCallback() {
            @Override
            public void onPlaybackComplete() {
                Log.d(TAG, "并发播放完成");
                if (callback != null) {
                    callback.invokeAndKeepAlive(new Result<>(true, "playbackComplete"));
                }
            }

            @Override
            public void onPlaybackError(String error) {
                Log.e(TAG, "并发播放错误: " + error);
            }
        });

        player.startPlayPcm(options, callback);
    }

    /**
     * 停止录播并发
     *
     * @param callback 停止结果回调，提供 {@link UniJSCallback} 类型，返回以下字段：
     *                 <ul>
     *                 <li><b>success</b> - {@link Boolean} 类型，标识方法调用是否成功。</li>
     *                 <li><b>message</b> - {@link String} 类型，提供更多的错误信息。</li>
     *                 </ul>
     */
    @UniJSMethod(uiThread = false)
    public void stopConcurrentPcm(UniJSCallback callback) {
        // Recording and playback stop immediately. The audio session, callback fields and
        // foreground service are released after 300 ms, and only then is the caller answered.
        FileLogger.d(TAG, "stopConcurrentPcm: 开始停止录播并发");

        // 先停止录音和播放，但不立即清理资源
        if (recorderConcurrent != null) {
            // The recorder stops first and its audio session stays open until the delayed cleanup.
            recorderConcurrent.stopRecording();
        }
        if (playerConcurrent != null) {
            // 停止播放但不调用回调
            playerConcurrent.stopPlayPcm(null);
        }

        // 延迟清理AudioSession
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main looper after 300 ms. Changing the delay changes both when the session
        // is cleaned up and when JS receives its reply.
        handler.postDelayed(() -> {
            // 清理录音器的AudioSession（延迟执行）
            if (recorderConcurrent != null) {
                recorderConcurrent.cleanupAudioSession();
            }
            
            // 清理回调引用
            currentRecordCallback = null;
            currentPlayCallback = null;
            
            // 通知前台服务停止
            if (concurrentServiceBound) {
                unbindRecordingForegroundService(concurrentServiceConn);
                concurrentServiceConn = null;
                concurrentServiceBound = false;
            }

            // 清理完成后调用回调
            invokeCallbackOnMainThread(callback, new Result<>(true, "录播并发已停止"));
            
            // By this point the reply has only been posted and may not have reached JS yet.
            FileLogger.d(TAG, "stopConcurrentPcm: 清理完成");
        }, 300); // 延迟300ms
    }

    /**
     * 销毁音频模块
     */
    public void destroy() {
        // Not exposed to JS. Releases the players and recorders, then unbinds any foreground
        // services, then clears the callback fields. The concurrent recorder's audio session is
        // cleaned before that recorder is destroyed.
        FileLogger.d(TAG, "完全销毁音频模块");
        
        // 1. 终止所有播放器和录音器
        if (playerSolo != null) {
            playerSolo.destroy();
            playerSolo = null;
        }
        if (recorderSolo != null) {
            recorderSolo.destroy();
            recorderSolo = null;
        }
        if (playerConcurrent != null) {
            playerConcurrent.destroy();
            playerConcurrent = null;
        }
        if (recorderConcurrent != null) {
            // Session cleanup comes before destroy, matching the order used in stopConcurrentPcm.
            recorderConcurrent.cleanupAudioSession();
            recorderConcurrent.destroy();
            recorderConcurrent = null;
        }

        // 2. 解绑前台录音服务
        if (soloServiceBound) {
            // Each connection is unbound only if its flag is set, and the flags are reset so a
            // later start binds again.
            unbindRecordingForegroundService(soloServiceConn);
            soloServiceConn = null;
            soloServiceBound = false;
        }
        if (concurrentServiceBound) {
            unbindRecordingForegroundService(concurrentServiceConn);
            concurrentServiceConn = null;
            concurrentServiceBound = false;
        }

        // 3. 清理回调引用
        currentRecordCallback = null;
        currentPlayCallback = null;

        FileLogger.d(TAG, "音频模块已完全销毁");
    }

//    ______________________________________________________录音播放SDK结束--------------------------------------------------------------------------

}
