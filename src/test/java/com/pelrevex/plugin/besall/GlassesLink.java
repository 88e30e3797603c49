package com.pelrevex.plugin.besall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bes.bessdk.BesSdkConstants;
import com.bes.bessdk.connect.BTService;
import com.bes.bessdk.service.BesOtaService;
import com.pelrevex.plugin.besall.model.Result;
import com.pelrevex.plugin.besall.service.customcmd.CustomCmdService;

import device.GlassesStandIn;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.bridge.UniModuleManager;
import io.dcloud.feature.uniapp.common.UniModule;

import net.qiujuer.opus.OpusDecoder;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The runtime side of a test: the hook proxy starts the app, the module is made from the class it
 * registered, with a UniSDKInstance on an Activity, and is called by method name with JS-style
 * arguments and recording callbacks. The glasses stand-in sits on the Bluetooth shadows.
 */
public final class GlassesLink {
    public static final String MAC = "00:11:22:AA:BB:CC";
    public static final String[] GESTURES = {"leftMusicDoubleClick", "leftMusicThirdClick", "leftMusicLongClick",
            "leftMusicFrontSlide", "leftMusicBackSliding", "rightMusicDoubleClick", "rightMusicThirdClick",
            "rightMusicLongClick", "rightMusicFrontSlide", "rightMusicBackSliding", "callDoubleClick",
            "callLongClick", "leftMusicPinch", "rightMusicPinch"};

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final BesAllModule module;
    public final GlassesStandIn glasses = new GlassesStandIn();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothDevice device = adapter.getRemoteDevice(MAC);
    public final BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
    /** Every byte the phone wrote on the command link. */
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /** While set, the OTA link's connect() waits until otaSocket is unblocked. */
    public volatile boolean holdOta;
    public volatile BluetoothSocket otaSocket;
    /** While set, the glasses hear nothing on the command link; the test hands in their answers. */
    public volatile boolean deaf;
    private volatile OutputStream commandFeeder;
    private boolean held;
    private final List<AutoCloseable> closers = new ArrayList<>();
    private static GlassesLink current;

    /** Hands out one socket per call (the stock shadow shares one) and wires it to the glasses. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            current.wire(socket, BesSdkConstants.BES_OTA_SERVICE_OTA_UUID.equals(uuid));
            return socket;
        }
    }

    public GlassesLink() throws Exception {
        // the module keeps its state in statics: start from what a fresh process has
        for (Field f : BesAllModule.class.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !f.getName().equals("mCollection")) {
                f.setAccessible(true);
                if (Map.class.isAssignableFrom(f.getType())) {
                    ((Map<?, ?>) f.get(null)).clear();
                } else {
                    f.set(null, f.getType() == boolean.class ? false : f.getType() == int.class ? (Object) 0 : null);
                }
            }
        }
        Field links = BTService.class.getDeclaredField("sLinks");
        links.setAccessible(true);
        ((Collection<?>) links.get(null)).clear();
        CustomCmdService.decoder = new OpusDecoder(16000, 1);
        current = this;
        new BesAllProxy().onCreate(activity.getApplication());
        UniModule m = (UniModule) UniModuleManager.getInstance().getModuleClass("XM-LawkBleModule")
                .getDeclaredConstructor().newInstance();
        m.mUniSDKInstance = new UniSDKInstance(activity);
        module = (BesAllModule) m;
    }

    private void wire(BluetoothSocket socket, boolean ota) throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        if (ota) {
            otaSocket = socket;
            if (holdOta) {
                shadowOf(socket).blockConnect();
            }
        } else {
            commandFeeder = feeder;
            InputStream phoneIn = socket.getInputStream();
            glasses.setOutput(b -> {
                awaitReturn();
                try { // one frame a read, as a packet link hands them on
                    while (phoneIn.available() > 0) {
                        Thread.sleep(1);
                    }
                    feeder.write(b);
                    feeder.flush();
                } catch (Exception ignored) {
                    // the phone closed the link
                }
            });
        }
        Thread pump = new Thread(() -> {
            byte[] buf = new byte[1024];
            try {
                for (int n; (n = sink.read(buf)) > 0; ) {
                    byte[] b = Arrays.copyOf(buf, n);
                    if (ota) {
                        glasses.receiveOta(b);
                    } else {
                        written.write(b, 0, n);
                        if (!deaf) {
                            glasses.receive(b);
                        }
                    }
                }
            } catch (Exception ignored) {
                // link closed
            }
        });
        pump.setDaemon(true);
        pump.start();
        closers.add(pump::interrupt);
        closers.add(feeder);
    }

    /**
     * Over the air an answer takes milliseconds and never overtakes the call that sent the
     * request; in process it could, and the module stores a request's callback after sending.
     */
    private synchronized void awaitReturn() {
        while (held) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized void hold(boolean on) {
        held = on;
        notifyAll();
    }

    /** The glasses' GATT service: writes go to the glasses, their output comes back as notifications. */
    public void wireGatt(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BesSdkConstants.BES_TOTA_SERVICE_OTA_UUID, 0);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(BesSdkConstants.BES_TOTA_CHARACTERISTI_OTA_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ch.addDescriptor(new BluetoothGattDescriptor(BesSdkConstants.BES_TOTA_DESCRIPTOR_OTA_UUID, 0));
        service.addCharacteristic(ch);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(ch);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] b = shadowOf(g).getLatestWrittenBytes();
                written.write(b, 0, b.length);
                glasses.receive(b);
                app.onCharacteristicWrite(g, c, status);
            }
        });
        glasses.setOutput(b -> {
            awaitReturn();
            app.onCharacteristicChanged(gatt, ch, b);
        });
        shadowOf(gatt).notifyConnection(MAC);
    }

    /** Adapter on with an A2DP proxy, the app holds the Bluetooth permissions, the glasses are bonded. */
    public GlassesLink ready() {
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return this;
    }

    /** ready(), initBleSDK for SPP, connect until "连接成功"; gives the connect callback. */
    public Rec connect() throws Exception {
        ready();
        assertEquals("true 初始化成功", ask("initBleSDK", js("{deviceProtocol:1}")).await(1));
        Rec cb = ask("connect", js("{macAddress:'" + MAC + "'}"));
        assertEquals("true 连接成功", cb.await(1));
        return cb;
    }

    /** The glasses go out of range: the phone reads the end of the command link. */
    public void drop() throws Exception {
        commandFeeder.close();
    }

    /** Answers the pending system permission dialog: all granted or all denied. */
    public void answerPermissions(boolean grant) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the links without reports reaching later tests. */
    public void close() throws Exception {
        if (service() != null) {
            service().disconnected();
        }
        Field ota = BesAllModule.class.getDeclaredField("mOtaTask");
        ota.setAccessible(true);
        if (ota.get(null) != null) {
            ((BesOtaService) ota.get(null)).stopDataTransfer();
        }
        glasses.close();
        for (AutoCloseable c : closers) {
            c.close();
        }
    }

    public CustomCmdService service() throws Exception {
        Field f = BesAllModule.class.getDeclaredField("customCmdService");
        f.setAccessible(true);
        return (CustomCmdService) f.get(module);
    }

    /** As the runtime calls a module: the @UniJSMethod of that name, with JS-style arguments. */
    public Object call(String name, Object... args) throws Exception {
        for (Method m : BesAllModule.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)
                    && m.getParameterCount() == args.length) {
                hold(true);
                try {
                    return m.invoke(module, args);
                } finally {
                    hold(false);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** call() with a fresh recording callback as the last argument. */
    public Rec ask(String name, Object... args) throws Exception {
        Rec cb = new Rec();
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = cb;
        call(name, all);
        return cb;
    }

    public static JSONObject js(String json) {
        return JSON.parseObject(json);
    }

    /** "success message" of an answer, as JS reads it from the answer's JSON. */
    public static String sm(Object answer) {
        JSONObject j = (JSONObject) JSON.toJSON(answer);
        return j.getBooleanValue("success") + " " + j.getString("message");
    }

    public static Object data(Object answer) {
        return ((Result<?>) answer).getData();
    }

    public void sendBroadcast(Intent intent) {
        activity.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A 440 Hz tone as 16 kHz mono 16-bit little-endian PCM; its RMS is peak / sqrt(2). */
    public static byte[] sine(int samples, int peak) {
        byte[] b = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short v = (short) (peak * Math.sin(2 * Math.PI * 440 * i / 16000));
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
        }
        return b;
    }

    public static double rms(byte[] pcm) {
        double sum = 0;
        for (int i = 0; i < pcm.length; i += 2) {
            double v = (short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8);
            sum += v * v;
        }
        return Math.sqrt(sum / (pcm.length / 2));
    }

    /** A JS callback that records every answer and whether it was kept alive. */
    public static class Rec implements UniJSCallback {
        public final List<Object> got = new CopyOnWriteArrayList<>();
        public final List<Boolean> kept = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            kept.add(false);
            got.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            kept.add(true);
            got.add(data);
        }

        /** Waits for the n-th answer and gives its "success message". */
        public String await(int n) {
            until(() -> got.size() >= n);
            return sm(got.get(n - 1));
        }

        /** The i-th answer (from 0) as JSON. */
        public JSONObject json(int i) {
            return (JSONObject) JSON.toJSON(got.get(i));
        }

        public Object last() {
            return got.get(got.size() - 1);
        }
    }
}
