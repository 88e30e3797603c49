/*
 * Runs uni-app native plug-ins inside a Robolectric test, acting both as the app runtime that
 * loads and calls them and as the Android system that answers them. The test reads settings from
 * system properties and a JSON list of steps. It starts the runtime at the first step that is not
 * a "set", then hands each step to a module call, a broadcast, a GlassesStandIn method, an
 * activity launch or a file dump. After every step, system() idles the main looper and answers
 * whatever the code asked of the system until a round changes nothing. Bluetooth scans, bonding,
 * SCO, GATT and RFCOMM links carry bytes to and from the glasses object through one scheduler
 * thread, and every printed line goes through say.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.*;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.alibaba.fastjson.util.TypeUtils;
import com.bes.bessdk.BesSdkConstants;

import device.GlassesStandIn;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.bridge.UniModuleManager;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;
import io.dcloud.uts.UTSObject;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app runtime and the Android system around the plug-ins, under Robolectric. It starts the
 * plug-ins as the runtime does, runs the steps of the JSON file named by -Dcalls in order and prints
 * one line per answer. Started by: mvn -B test -Dtest=RuntimeExample -Dcalls=example/<file>.json
 * (README, section "Start": step format, settings, stand-ins).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RuntimeExample.Radio.class, RuntimeExample.Sco.class})
public class RuntimeExample {

    /** Settings and their defaults; -D<name>=<value> or a {"set": {...}} step changes them. */
    private static final String[][] DEFAULTS = {
            {"mac", "12:34:56:78:9A:BC"}, {"name", "Glasses"}, {"bonded", "true"}, {"pairing", "accept"},
            {"profiles", "true"}, {"visible", "true"}, {"discoveryMs", "12000"}, {"deny", ""}, {"ask", ""},
            {"mic", ""}, {"notifications", "true"}, {"batteryExempt", "false"}, {"brand", ""},
            {"apps", ""}, {"process", "main"}, {"protocol", "0"}, {"logcat", "false"}};
    // The action and extras that Activity.requestPermissions puts in its intent; activities()
    // matches this action to answer permission requests itself.
    private static final String PERMISSIONS_ACTION = "android.content.pm.action.REQUEST_PERMISSIONS";
    // Extra holding the String[] of requested permission names, read from the request and copied
    // into the answer.
    private static final String PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    // Extra holding the int[] of grant results, one entry per name and in the same order.
    private static final String PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    // Swaps any byte[] met during serialization for its short bytes() summary, so an answer object
    // that holds a large buffer still prints on one line.
    private static final ValueFilter SHORT_BYTES =
            (object, key, value) -> value instanceof byte[] ? bytes((byte[]) value) : value;

    /** A BLE connection interval: nothing the glasses answer comes back sooner. */
    private static final int LINK_INTERVAL_MS = 15;

    // Lets the static Radio shadow reach the running test to hand it each new socket; run() sets
    // it first, before any code can create a socket.
    static RuntimeExample current;

    // Every value is kept as a string. Insertion follows DEFAULTS, so the start line prints the
    // settings in that order.
    private final Map<String, String> settings = new LinkedHashMap<>();
    // Module instances by their registered name, created on the first call and reused, so later
    // calls see the state earlier calls left; a "resume" step goes to each of them.
    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    // Controllers of running services by class name: an entry is added on creation and removed on
    // destroy, so a second start reuses the same service.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric asks for the source on every read: one microphone per AudioRecord. */
    private final Map<AudioRecord, Microphone> microphones = Collections.synchronizedMap(new WeakHashMap<>());
    // Identity set of bind connections, scan callbacks, BluetoothGatt objects and their shadows
    // already handled, so system() acts on each only once even across many rounds.
    private final Set<Object> handled = Collections.newSetFromMap(new IdentityHashMap<>());
    // Unbind connections already reported, so each unbind prints once.
    private final Set<Object> unbound = Collections.newSetFromMap(new IdentityHashMap<>());
    // A single thread, so deliveries that are all delayed by the same LINK_INTERVAL_MS run in the
    // order they were scheduled.
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();
    private Application app;
    private ActivityController<Activity> page;
    private BluetoothAdapter adapter;
    private BluetoothDevice glassesDevice;
    private BluetoothA2dp a2dp;
    private GlassesStandIn glasses;
    // The GATT or socket currently wired as the glasses' output; closeCommandLink compares by
    // identity so closing an older link leaves a newer one attached.
    private Object commandLink;
    // Adapter state last announced; adapterState() broadcasts only when the real state differs
    // from it.
    private boolean adapterOn;
    /** Packages installed by the "apps" setting. */
    private final List<String> apps = new ArrayList<>();
    // Bond state last announced, the baseline bond() compares against.
    private int bondState;
    // How many of Sco.requests have been answered already.
    private int scoSeen;
    // Increasing start id given to each startCommand, as the system numbers starts.
    private int startId;
    // Fake uptime at which the current discovery round began, or -1 while no round runs.
    private long roundStart = -1;
    // Wake lock and held state last printed, so only changes are reported.
    private PowerManager.WakeLock lastLock;
    private boolean lockHeld;
    // 1-based number of the current step, used in every step and callback label.
    private int step;

    // Settings are fixed before anything starts: each DEFAULTS entry takes its system property if
    // given, otherwise its default. The runtime then starts at the first step that is not a "set",
    // so leading "set" steps shape it.
    @Test
    public void run() throws Exception {
        // Set before start(), since a socket created during start already goes through current.
        current = this;
        String file = System.getProperty("calls");
        // Without -Dcalls nothing runs and the test passes with a single line.
        if (file == null) {
            say("no steps: start with -Dcalls=example/<file>.json");
            return;
        }
        // A property overrides its default, for example -Dbonded=false stores "false".
        for (String[] d : DEFAULTS) {
            settings.put(d[0], System.getProperty(d[0], d[1]));
        }
        // The file must be a UTF-8 JSON array of objects; any other element fails the cast and
        // ends the test.
        JSONArray steps = JSON.parseArray(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
        for (Object o : steps) {
            JSONObject s = (JSONObject) o;
            step++;
            // Values are stored as text, so {"set":{"discoveryMs":500}} stores "500". Before start
            // they are only stored, because start() applies every setting anyway.
            if (s.containsKey("set")) {
                for (Map.Entry<String, Object> e : s.getJSONObject("set").entrySet()) {
                    settings.put(e.getKey(), String.valueOf(e.getValue()));
                }
                say("#" + step + " " + s.toJSONString());
                if (app != null) {
                    apply(s.getJSONObject("set").keySet());
                }
                continue;
            }
            // Lazy start, so "set" steps placed before the first action still take effect at
            // start.
            if (app == null) {
                start();
            }
            // Placeholders are filled only now, after start, with the settings as they stand at
            // this step.
            s = JSON.parseObject(substitute(s.toJSONString()));
            say("#" + step + " " + s.toJSONString());
            try {
                // A failing step is printed and the run goes on; an InvocationTargetException is
                // unwrapped so the plug-in's own exception shows.
                run(s);
            } catch (Exception e) {
                say("   threw " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
            // Runs even after a thrown step, so whatever the call started before failing is still
            // answered.
            system();
            // The wait comes after system(), and may ride along with any other kind of step.
            if (s.containsKey("wait")) {
                waitMs(s.getLongValue("wait"));
            }
        }
        say("end of " + file);
        glasses.close();
        air.shutdown();
    }

    // Only the first key found, in the order call, resume, broadcast, glasses, open, file, is run;
    // a step with several of these runs just that one.
    private void run(JSONObject s) throws Exception {
        JSONArray args = s.getJSONArray("args");
        if (s.containsKey("call")) {
            call(s.getString("call"), args);
        } else if (s.containsKey("resume")) {
            // Pauses and resumes the page, then tells each module, as the runtime does when its
            // page comes back to the front.
            page.pause().resume();
            for (UniModule m : modules.values()) {
                m.onActivityResume();
            }
        } else if (s.containsKey("broadcast")) {
            Intent i = new Intent(s.getString("broadcast"));
            JSONObject extras = s.getJSONObject("extras");
            // Integers and booleans keep their type; anything else becomes text, so {"state":12}
            // is an int extra while 1.5 becomes the string "1.5".
            for (String k : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
                Object v = extras.get(k);
                if (v instanceof Integer) {
                    i.putExtra(k, (int) v);
                } else if (v instanceof Boolean) {
                    i.putExtra(k, (boolean) v);
                } else {
                    i.putExtra(k, String.valueOf(v));
                }
            }
            // "device": true attaches the glasses' BluetoothDevice, as system Bluetooth broadcasts
            // carry it.
            if (s.getBooleanValue("device")) {
                i.putExtra(BluetoothDevice.EXTRA_DEVICE, glassesDevice);
            }
            broadcast(i);
        } else if (s.containsKey("glasses")) {
            String name = s.getString("glasses");
            // Only methods declared by GlassesStandIn itself, not those inherited from Object;
            // each overload with the name is invoked. The null label gives any callback parameter
            // an unlabelled printing callback.
            for (Method m : GlassesStandIn.class.getMethods()) {
                if (m.getName().equals(name) && m.getDeclaringClass() == GlassesStandIn.class) {
                    Object r = m.invoke(glasses, arguments(m.getParameterTypes(), args, null));
                    say("   glasses." + name + (m.getReturnType() == void.class ? " done" : " returns " + json(r)));
                }
            }
        } else if (s.containsKey("open")) {
            open(s.getString("open"));
        } else if (s.containsKey("file")) {
            showFile(s.getString("file"));
        } else if (!s.containsKey("wait")) {
            say("   unknown step");
        }
    }

    // ---------------------------------------------------------------- the runtime

    /** Bluetooth, permissions and audio as set, then the plug-ins as the runtime starts them. */
    private void start() throws Exception {
        // The adapter starts enabled and adapterOn matches it, so adapterState() does not announce
        // the initial state.
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        adapterOn = true;
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // The A2DP proxy handed to getProfileProxy; apply() adds or removes the glasses on it.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        glasses = new GlassesStandIn();
        // Robolectric asks for a source on each read, so computeIfAbsent keeps one Microphone per
        // record and its pacing carries over between reads.
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, Microphone::new));
        // Each AudioTrack write is printed with its size, first bytes and sample rate.
        ShadowAudioTrack.addAudioDataListener((track, data, format) ->
                say("   audio: AudioTrack played " + bytes(data) + " (" + format.getSampleRate() + " Hz)"));
        // All settings are applied at start, not only the ones that changed.
        apply(settings.keySet());
        say("start: settings " + settings);

        JSONObject plugins;
        // The plug-in list comes from the app's assets. For each nativePlugins entry the hooks
        // class is built with its no-arg constructor and told about the application, then only its
        // plugins of type "module" are registered.
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            plugins = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // "process": "sub" makes the hooks run onSubProcessCreate instead of onCreate.
        boolean sub = "sub".equals(get("process"));
        for (Object o : plugins.getJSONArray("nativePlugins")) {
            JSONObject p = (JSONObject) o;
            UniAppHookProxy hook = (UniAppHookProxy) Class.forName(p.getString("hooksClass")).getDeclaredConstructor().newInstance();
            if (sub) {
                hook.onSubProcessCreate(app);
            } else {
                hook.onCreate(app);
            }
            say("start: " + p.getString("hooksClass") + (sub ? ".onSubProcessCreate" : ".onCreate") + "(application)");
            for (Object q : p.getJSONArray("plugins")) {
                JSONObject m = (JSONObject) q;
                if ("module".equals(m.getString("type"))) {
                    UniModuleManager.getInstance().registerModule(m.getString("name"), Class.forName(m.getString("class")));
                }
            }
        }
        // The page activity is built after the hooks, as the runtime does; setup() takes it
        // through create, start and resume.
        page = Robolectric.buildActivity(Activity.class).setup();
        UTSAndroid.setUniActivity(page.get());
        UTSAndroid.setAppContext(app);
        say("start: page activity resumed, UTSAndroid activity and context set");
        // Answers whatever the hooks and the page started before the first step runs.
        system();
    }

    /** Applies the settings named in keys to the Bluetooth shadows, the permissions, power and notifications. */
    private void apply(Set<String> keys) throws Exception {
        // Logcat goes to standard output only while "logcat" is true.
        ShadowLog.stream = on("logcat") ? System.out : null;
        // A change of mac or name rebuilds the device for that address and marks its bond as
        // created.
        if (keys.contains("mac") || keys.contains("name")) {
            glassesDevice = adapter.getRemoteDevice(get("mac"));
            shadowOf(glassesDevice).setName(get("name"));
            shadowOf(glassesDevice).setCreatedBond(true);
        }
        // Setting bonded also resets the bondState baseline, so bond() does not treat a settings
        // change as a pairing and broadcast it.
        if (keys.contains("mac") || keys.contains("bonded")) {
            shadowOf(glassesDevice).setBondState(on("bonded") ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
            bondState = glassesDevice.getBondState();
            shadowOf(adapter).setBondedDevices(on("bonded") ? Collections.singleton(glassesDevice) : new HashSet<>());
        }
        // "profiles" sets A2DP and HEADSET to connected or disconnected, updates the A2DP proxy
        // and lists a Bluetooth SCO input device only while connected.
        if (keys.contains("mac") || keys.contains("profiles")) {
            int profile = on("profiles") ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
            shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, profile);
            shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, profile);
            // Removed first so turning profiles on twice does not list the device twice.
            shadowOf(a2dp).removeDevice(glassesDevice);
            List<AudioDeviceInfo> sco = new ArrayList<>();
            if (on("profiles")) {
                shadowOf(a2dp).addDevice(glassesDevice, BluetoothProfile.STATE_CONNECTED);
                sco.add(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build());
            }
            shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setInputDevices(sco);
        }
        // Each permission the manifest requests is granted unless it is in "deny" or "ask". Both
        // start denied; the difference shows when the code asks: activities() grants "ask" names
        // and keeps "deny" names denied.
        if (keys.contains("deny") || keys.contains("ask")) {
            List<String> deny = list("deny"), ask = list("ask");
            for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (deny.contains(p) || ask.contains(p)) {
                    shadowOf(app).denyPermissions(p);
                } else {
                    shadowOf(app).grantPermissions(p);
                }
            }
        }
        // Notifications and the battery exemption are applied on every call, whichever keys
        // changed.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(on("notifications"));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), on("batteryExempt"));
        // An empty brand leaves the build brand as it was.
        if (!get("brand").isEmpty()) {
            ShadowBuild.setBrand(get("brand"));
        }
        // An empty "mic" gives the glasses no PCM file (null).
        glasses.setMicPcm(get("mic").isEmpty() ? null : new File(get("mic")));
        // The previous list of packages is removed first, then each package gets a launcher
        // activity named <package>.Main, so queries for launcher apps find exactly this list.
        if (keys.contains("apps")) {
            ShadowPackageManager pm = shadowOf(app.getPackageManager());
            apps.forEach(pm::removePackage);
            apps.clear();
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            for (String p : list("apps")) {
                ComponentName main = new ComponentName(p, p + ".Main");
                pm.addActivityIfNotPresent(main);
                pm.addIntentFilterForActivity(main, launcher);
                apps.add(p);
            }
        }
    }

    /** "<module>.<method>": a public @UniJSMethod of a registered module, or a function of a UTS module. */
    private void call(String target, JSONArray args) throws Exception {
        // Target must contain a dot; the part after the last dot is the method, so "a.b.c" calls c
        // on module "a.b".
        String label = "#" + step + " " + target;
        int dot = target.lastIndexOf('.');
        String name = target.substring(0, dot), fn = target.substring(dot + 1);
        Class<?> cls = UniModuleManager.getInstance().getModuleClass(name);
        Method method = null;
        Object self = null;
        if (cls != null) {
            // Only public methods annotated @UniJSMethod count; with overloads the last one found
            // is used.
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(fn) && m.isAnnotationPresent(UniJSMethod.class)) {
                    method = m;
                }
            }
            // The first call creates the instance with a UniSDKInstance over the page activity;
            // later calls reuse it.
            self = modules.get(name);
            if (self == null) {
                UniModule m = (UniModule) cls.getDeclaredConstructor().newInstance();
                m.mUniSDKInstance = new UniSDKInstance(page.get());
                modules.put(name, m);
                self = m;
                say("   runtime: module " + name + " registered as " + cls.getName() + ", instance created");
            }
        } else {
            try {
                // Not a registered module: looks for a UTS module's static functions in
                // uts.sdk.modules.<name>.IndexKt, invoked with no instance.
                cls = Class.forName("uts.sdk.modules." + name + ".IndexKt");
            } catch (ClassNotFoundException e) {
                say("   no module " + name + " is registered");
                return;
            }
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(fn) && Modifier.isStatic(m.getModifiers())) {
                    method = m;
                }
            }
        }
        if (method == null) {
            say("   " + name + " has no public " + (self != null ? "@UniJSMethod " : "function ") + fn
                    + ": the runtime can't call it");
            return;
        }
        // The label goes into each callback, so answers arriving later still show their step.
        Object r = method.invoke(self, arguments(method.getParameterTypes(), args, label));
        // A void method prints nothing here; its answers come only through callbacks.
        if (method.getReturnType() != void.class) {
            say(label + " returns " + json(r));
        }
    }

    /** JSON arguments in order for the other parameters; each callback parameter gets a printing callback. */
    private Object[] arguments(Class<?>[] types, JSONArray args, String label) throws Exception {
        // JSON arguments are consumed in order only by parameters that are not UniJSCallback; each
        // callback parameter gets a printing callback and uses up no argument. For (String,
        // UniJSCallback, int) with ["x", 3] the values are "x", a callback and 3.
        Object[] values = new Object[types.length];
        int a = 0;
        for (int k = 0; k < types.length; k++) {
            Class<?> t = types[k];
            // Arguments past the end of the array, or no array at all, count as null.
            Object v = args != null && a < args.size() ? args.get(a) : null;
            if (t == UniJSCallback.class) {
                values[k] = new JsCallback(label);
                continue;
            }
            a++;
            // UTS option types are built from the JSON object by utsOptions, even when it is null.
            if (UTSJSONObject.class.isAssignableFrom(t) || UTSObject.class.isAssignableFrom(t)) {
                values[k] = utsOptions(t, (JSONObject) v, label);
            } else if (v == null && t.isPrimitive()) {
                values[k] = TypeUtils.cast(t == boolean.class ? (Object) false : (Object) 0, t, ParserConfig.getGlobalInstance());
            } else {
                values[k] = TypeUtils.cast(v, t, ParserConfig.getGlobalInstance());
            }
        }
        return values;
    }

    /** A UTS options object from JSON: fields through their setters, callbacks (UTSCallback or Kotlin) printing. */
    private Object utsOptions(Class<?> t, JSONObject json, String label) throws Exception {
        // Builds with the public, non-synthetic constructor that takes the most parameters,
        // passing "" for String, 0 for Number and null for anything else.
        Constructor<?> widest = null;
        for (Constructor<?> c : t.getConstructors()) {
            if (!c.isSynthetic() && (widest == null || c.getParameterCount() > widest.getParameterCount())) {
                widest = c;
            }
        }
        Object[] blanks = new Object[widest.getParameterCount()];
        for (int i = 0; i < blanks.length; i++) {
            Class<?> p = widest.getParameterTypes()[i];
            blanks[i] = p == String.class ? "" : p == Number.class ? 0 : null;
        }
        Object o = widest.newInstance(blanks);
        // Each one-argument setter maps to a key with its first letter lowered, so setSuccess
        // reads "success". Callback setters always get a printing callback; other setters are
        // called only when the JSON holds their key.
        for (Method s : t.getMethods()) {
            if (!s.getName().startsWith("set") || s.getParameterCount() != 1) {
                continue;
            }
            String key = Character.toLowerCase(s.getName().charAt(3)) + s.getName().substring(4);
            Class<?> p = s.getParameterTypes()[0];
            if (p == UTSCallback.class) {
                // A UTSCallback receives varargs: a single value prints alone, several print as an
                // array.
                s.invoke(o, (UTSCallback) res -> say(label + " " + key + ": " + json(res.length == 1 ? res[0] : res)));
            } else if (p == Function1.class) {
                s.invoke(o, (Function1<Object, Unit>) res -> {
                    say(label + " " + key + ": " + json(res));
                    return Unit.INSTANCE;
                });
            } else if (json != null && json.containsKey(key)) {
                s.invoke(o, TypeUtils.cast(json.get(key), p, ParserConfig.getGlobalInstance()));
            }
        }
        return o;
    }

    /** The JS callback: prints each answer; after invoke the runtime has released it, so JS gets no more. */
    private static class JsCallback implements UniJSCallback {
        /**
         * Prints each answer under its step's label; after the first invoke, further answers are
         * marked as ones JS would no longer receive.
         */
        private final String label;
        private volatile boolean released;

        JsCallback(String label) {
            this.label = label;
        }

        @Override
        public void invoke(Object data) {
            // The first invoke prints unmarked and then marks the callback released.
            say(label + " invoke" + (released ? " [released: JS gets nothing]" : "") + ": " + json(data));
            released = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Keeps the callback alive: it neither releases it nor resets a release made by an
            // earlier invoke.
            say(label + " invokeAndKeepAlive" + (released ? " [released: JS gets nothing]" : "") + ": " + json(data));
        }
    }

    /** Waits ms: the main looper runs with fake time in 10 ms slices, background threads in real time. */
    private void waitMs(long ms) throws Exception {
        // Advances fake time in slices of at most 10 ms, so a wait of 25 runs slices 10, 10 and 5,
        // with system() after each. Sleeping until real time since the start catches up keeps
        // background threads at the same pace, and computing from t0 stops small delays from
        // adding up.
        long t0 = System.nanoTime();
        for (long done = 0; done < ms; ) {
            long slice = Math.min(10, ms - done);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
            done += slice;
            system();
            long ahead = t0 + done * 1_000_000 - System.nanoTime();
            if (ahead > 0) {
                Thread.sleep(ahead / 1_000_000, (int) (ahead % 1_000_000));
            }
        }
    }

    /** Opens an activity as the system does for an intent from outside. */
    private void open(String cls) throws Exception {
        // The activity must be declared in the manifest; its exported flag is printed from there.
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0);
        Intent i = new Intent().setClassName(app, cls);
        // Built with an explicit intent and set up; isFinishing shows whether the activity closed
        // itself during start.
        Activity a = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), i).setup().get();
        say("   opened " + cls + " (manifest: exported=" + info.exported + "): resumed, finishing=" + a.isFinishing());
    }

    /** A file (relative: under the app's external files folder) or each file of a folder: size and its end. */
    private void showFile(String path) throws IOException {
        // A relative path is taken under getExternalFilesDir(null); a folder prints each of its
        // files.
        File f = new File(path).isAbsolute() ? new File(path) : new File(app.getExternalFilesDir(null), path);
        for (File x : f.isDirectory() ? f.listFiles() : new File[]{f}) {
            byte[] b = Files.readAllBytes(x.toPath());
            boolean text = x.getName().endsWith(".txt");
            String[] lines = new String(b, StandardCharsets.UTF_8).trim().split("\\s*\r?\n\\s*");
            say("   " + x + ": " + b.length + " bytes" + (text
                    ? ", last lines: " + String.join(" | ", Arrays.copyOfRange(lines, Math.max(0, lines.length - 3), lines.length))
                    : ", " + bytes(b)));
        }
    }

    // ---------------------------------------------------------------- the system

    /** Plays the system until nothing is left to do: permission answers, activities, services, broadcasts. */
    private void system() throws Exception {
        // Up to 50 rounds: each idles the main looper, then lets every handler act. The
        // non-short-circuit | makes every handler run each round; the loop ends at the first round
        // where none acted.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!(activities() | services() | adapterState() | bond() | sco() | scans() | gatts() | wakeLock())) {
                return;
            }
        }
    }

    // Drains every activity the code started. Ordinary launches are only printed; a permission
    // request is answered here in place of a system dialog.
    private boolean activities() {
        boolean acted = false;
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            acted = true;
            if (!PERMISSIONS_ACTION.equals(i.getAction())) {
                say("   system: activity started: action=" + i.getAction() + " data=" + i.getData()
                        + " component=" + (i.getComponent() == null ? null : i.getComponent().flattenToShortString())
                        + " extras=" + i.getExtras());
                continue;
            }
            String[] names = i.getStringArrayExtra(PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            List<String> deny = list("deny");
            // Names in "deny" are denied, all others, including "ask" names, are granted and now
            // held, e.g. CAMERA in deny gives PERMISSION_DENIED.
            for (int k = 0; k < names.length; k++) {
                boolean no = deny.contains(names[k]);
                results[k] = no ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
                if (!no) {
                    shadowOf(app).grantPermissions(names[k]);
                }
                say("   system: permission asked: " + names[k] + " -> " + (no ? "denied" : "granted"));
            }
            Intent answer = new Intent().putExtra(PERMISSIONS_NAMES, names).putExtra(PERMISSIONS_RESULTS, results);
            // The answer goes back to the page activity as the result of the request intent.
            shadowOf(page.get()).receiveResult(i, Activity.RESULT_OK, answer);
        }
        return acted;
    }

    /** Runs what calls started: each service start (a bind only creates it), each stopService. */
    @SuppressWarnings("unchecked")
    private boolean services() throws Exception {
        // Drains every started service intent; bindService calls show up in this list too.
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
        }
        // Robolectric lists each bindService among the started services too, after the start before it.
        int binds = 0;
        for (ServiceConnection conn : shadowOf(app).getBoundServiceConnections()) {
            // Counts connections not seen before; each stands for one bind among the intents just
            // drained.
            binds += handled.add(conn) ? 1 : 0;
        }
        for (ServiceConnection conn : shadowOf(app).getUnboundServiceConnections()) {
            if (unbound.add(conn)) {
                say("   system: service connection unbound");
            }
        }
        boolean acted = !started.isEmpty();
        for (int k = 0; k < started.size(); k++) {
            Intent i = started.get(k);
            String cls = i.getComponent().getClassName();
            String name = cls.substring(cls.lastIndexOf('.') + 1);
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(cls), i).create();
                services.put(cls, c);
                say("   system: service " + name + " created");
            }
            // The last binds intents belong to binds: the service is created but gets no start
            // command. With three intents and one new bind, the first two start and the third only
            // binds.
            if (k >= started.size() - binds) {
                say("   system: service " + name + " bound");
                continue;
            }
            // Each real start delivers the intent as onStartCommand with flags 0 and the next
            // start id.
            c.withIntent(i).startCommand(0, ++startId);
            Service s = c.get();
            // A foreground notification is printed with its title and text unless the service
            // already left the foreground.
            Notification n = shadowOf(s).getLastForegroundNotification();
            say("   system: service " + name + " start command" + (i.getAction() == null ? "" : " " + i.getAction())
                    + (n == null || shadowOf(s).isForegroundStopped() ? "" : ", foreground notification: title="
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            // A service that called stopSelf is destroyed and forgotten, so the next start creates
            // it again.
            if (shadowOf(s).isStoppedBySelf()) {
                c.destroy();
                services.remove(cls);
                say("   system: service " + name + " stopped itself, destroyed");
            }
        }
        Intent i;
        // A stopService of a service not running only prints "(not running)".
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            acted = true;
            ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
            say("   system: stopService " + i.getComponent().getShortClassName() + (c == null ? " (not running)" : ": destroyed"));
        }
        return acted;
    }

    /** The adapter was switched on or off by a call: the state broadcast. */
    private boolean adapterState() {
        // Acts only when a call turned the adapter on or off since the last announcement; the
        // previous state sent is the opposite of the new one.
        if (adapter.isEnabled() == adapterOn) {
            return false;
        }
        adapterOn = adapter.isEnabled();
        int on = BluetoothAdapter.STATE_ON, off = BluetoothAdapter.STATE_OFF;
        say("   system: adapter " + (adapterOn ? "on" : "off") + ", ACTION_STATE_CHANGED");
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, adapterOn ? on : off)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, adapterOn ? off : on));
        return true;
    }

    /** A call changed the glasses' bond state (bonding asked for): BONDING, then BONDED or, refused, NONE. */
    private boolean bond() {
        // When the state jumps from NONE (10) to BONDED (12), a BONDING (11) broadcast comes
        // first, giving 10 -> 11 then 11 -> 12. With "pairing": "reject" the device falls back,
        // giving 10 -> 11 then 11 -> 10. Other changes are announced directly.
        int now = glassesDevice.getBondState();
        if (now == bondState) {
            return false;
        }
        int before = bondState;
        if (now == BluetoothDevice.BOND_BONDED && before == BluetoothDevice.BOND_NONE) {
            bondBroadcast(BluetoothDevice.BOND_BONDING, before);
            before = BluetoothDevice.BOND_BONDING;
            if ("reject".equals(get("pairing"))) {
                shadowOf(glassesDevice).setBondState(now = BluetoothDevice.BOND_NONE);
            }
        }
        bondState = now;
        // The bonded-device set follows the final state, so getBondedDevices agrees with the last
        // broadcast.
        shadowOf(adapter).setBondedDevices(now == BluetoothDevice.BOND_BONDED ? Collections.singleton(glassesDevice) : new HashSet<>());
        bondBroadcast(now, before);
        return true;
    }

    // Every bond broadcast carries the glasses device with new and previous state.
    private void bondBroadcast(int state, int previous) {
        say("   system: ACTION_BOND_STATE_CHANGED " + previous + " -> " + state);
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, glassesDevice)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    /** startBluetoothSco was called: with the glasses connected (HEADSET), SCO audio comes up. */
    private boolean sco() {
        // Each call to startBluetoothSco since the last check counts as one request; several
        // together get one answer.
        int n = Sco.requests.get();
        if (n == scoSeen) {
            return false;
        }
        scoSeen = n;
        // Without connected profiles the request is noted but no broadcast follows; it still
        // counts as acted.
        if (!on("profiles")) {
            say("   system: SCO asked for, no headset connected: no SCO");
            return true;
        }
        say("   system: SCO asked for: ACTION_SCO_AUDIO_STATE_UPDATED CONNECTED");
        broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        return true;
    }

    /** LE scans: one result per scan; classic discovery: rounds of discoveryMs with ACTION_FOUND. */
    private boolean scans() {
        // Each new LE scan callback gets one result for the glasses. A callback first seen while
        // not visible is marked handled anyway and gets no result later.
        boolean acted = false;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        for (ScanCallback cb : scanner == null ? Collections.<ScanCallback>emptySet() : shadowOf(scanner).getScanCallbacks()) {
            if (handled.add(cb) && on("visible")) {
                acted = true;
                byte[] name = get("name").getBytes(StandardCharsets.UTF_8);
                // One advertising record: a length byte covering the type and the name, type 0x09,
                // then the name, so "Glasses" (7 bytes) gives 9 bytes starting 08 09.
                byte[] adv = new byte[name.length + 2];
                adv[0] = (byte) (name.length + 1);
                adv[1] = 0x09; // complete local name
                System.arraycopy(name, 0, adv, 2, name.length);
                say("   system: LE scan result " + get("mac"));
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(glassesDevice, ScanRecord.parseFromBytes(adv), -55, SystemClock.elapsedRealtimeNanos()));
            }
        }
        long now = SystemClock.uptimeMillis();
        // A round starts when the code is discovering and none is running; ACTION_FOUND is sent
        // once per round, at its start.
        if (roundStart < 0 && adapter.isDiscovering()) {
            roundStart = now;
            say("   system: discovery round started" + (on("visible") ? ", ACTION_FOUND " + get("mac") : ", glasses not in range"));
            if (on("visible")) {
                broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, glassesDevice)
                        .putExtra(BluetoothDevice.EXTRA_NAME, get("name"))
                        .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
            }
            acted = true;
        } else if (roundStart >= 0 && !adapter.isDiscovering()) {
            // The app stopped discovery itself: no finished broadcast from here.
            roundStart = -1; // cancelled by the app
        } else if (roundStart >= 0 && now - roundStart >= Long.parseLong(get("discoveryMs"))) {
            roundStart = -1;
            adapter.cancelDiscovery();
            say("   system: discovery round finished");
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            acted = true;
        }
        return acted;
    }

    /** Each GATT link the code opens to the glasses: their TOTA service, writes to the glasses, notifications back. */
    private boolean gatts() {
        // Iterates over a copy, since callbacks run here may open more links on the device.
        boolean acted = false;
        for (BluetoothGatt g : new ArrayList<>(shadowOf(glassesDevice).getBluetoothGatts())) {
            ShadowBluetoothGatt sg = shadowOf(g);
            if (handled.add(g)) {
                acted = true;
                BluetoothGattCallback code = sg.getGattCallback();
                // With the adapter off or the glasses not visible, the link fails with status 133.
                // Its shadow is marked handled too, so closing it later prints no "link closed".
                if (!reachable()) {
                    handled.add(sg);
                    say("   system: GATT link to " + get("mac") + " failed (adapter off or glasses out of range)");
                    code.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
                    continue;
                }
                // Gives the link one primary service with a write and notify characteristic and
                // its descriptor, using the BES TOTA UUIDs, and allows notifications on it.
                BluetoothGattService service = new BluetoothGattService(BesSdkConstants.BES_TOTA_SERVICE_OTA_UUID,
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(BesSdkConstants.BES_TOTA_CHARACTERISTI_OTA_UUID,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                ch.addDescriptor(new BluetoothGattDescriptor(BesSdkConstants.BES_TOTA_DESCRIPTOR_OTA_UUID,
                        BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(ch);
                sg.addDiscoverableService(service);
                sg.allowCharacteristicNotification(ch);
                // The code's callback is wrapped so writes reach the glasses; glasses output goes
                // straight to the code's own callback as a characteristic change.
                sg.setGattCallback(new Tap(code));
                commandLink = g;
                glasses.setOutput(bytes -> {
                    ch.setValue(bytes);
                    code.onCharacteristicChanged(g, ch, bytes);
                });
                say("   system: GATT link to " + get("mac") + " up");
                // Reports the connection, which drives the code's onConnectionStateChange through
                // the wrapper.
                sg.notifyConnection(get("mac"));
            } else if (sg.isClosed() && handled.add(sg)) {
                acted = true;
                closeCommandLink(g, "GATT");
            }
        }
        return acted;
    }

    // Prints when the latest wake lock changes or is held or released. It always returns false, so
    // such a change alone never starts another round.
    private boolean wakeLock() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        if (lock == null || (lock == lastLock && lock.isHeld() == lockHeld)) {
            return false;
        }
        lastLock = lock;
        lockHeld = lock.isHeld();
        say("   system: wake lock " + shadowOf(lock).getTag() + (lockHeld ? " held" : " released"));
        return false;
    }

    // Only the current command link detaches the glasses' output; closing an older link just
    // prints.
    private void closeCommandLink(Object link, String kind) {
        if (commandLink == link) {
            glasses.setOutput(null);
            commandLink = null;
        }
        say("   system: " + kind + " command link closed");
    }

    /** What the phone sends reaches the glasses one link interval later, in order. */
    private void overTheAir(Runnable delivery) {
        // Each delivery runs LINK_INTERVAL_MS after it is sent, on the single air thread, so
        // deliveries keep their order.
        air.schedule(delivery, LINK_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    // The glasses answer only while the adapter is on and "visible" is true.
    private boolean reachable() {
        return adapter.isEnabled() && on("visible");
    }

    /** An RFCOMM socket the code opened to the glasses: a thread hands what the code writes to the glasses. */
    void openSocket(UUID uuid, BluetoothSocket socket) {
        // Called from Radio before the socket is returned to the code. The OTA UUID marks an OTA
        // link; any other UUID is a command link.
        ShadowBluetoothSocket ss = shadowOf(socket);
        boolean ota = BesSdkConstants.BES_OTA_SERVICE_OTA_UUID.equals(uuid);
        String kind = ota ? "OTA" : "command";
        // When unreachable the socket is closed at once, so the code's connect() fails.
        if (!reachable()) {
            try {
                socket.close(); // its connect() then fails
            } catch (IOException ignored) {
                // closed
            }
            say("   system: RFCOMM " + kind + " link to " + get("mac") + " fails (adapter off or glasses out of range)");
            return;
        }
        say("   system: RFCOMM " + kind + " link to " + get("mac") + " (" + uuid + ")");
        PipedInputStream fromPhone = ss.getOutputStreamSink();
        PipedOutputStream toPhone = ss.getInputStreamFeeder();
        // Only a command link becomes the glasses' output; an OTA link only carries bytes toward
        // the glasses.
        if (!ota) {
            commandLink = socket;
            glasses.setOutput(bytes -> {
                try {
                    toPhone.write(bytes);
                    toPhone.flush();
                    InputStream in = socket.getInputStream();
                    // Waits up to about 1 s (500 × 2 ms) until the code has read what was written,
                    // so frames written one after another are not merged into one read.
                    for (int i = 0; i < 500 && in.available() > 0; i++) {
                        Thread.sleep(2); // one frame at a time, as the code reads one frame per read
                    }
                } catch (IOException | InterruptedException ignored) {
                    // the link is gone
                }
            });
        }
        // Polls what the code writes. Each chunk read is copied, since buf is reused before the
        // delayed delivery runs, and sent over the air to receive or receiveOta.
        new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                while (true) {
                    if (fromPhone.available() > 0) {
                        byte[] b = Arrays.copyOf(buf, fromPhone.read(buf));
                        synchronized (fromPhone) {
                            fromPhone.notifyAll(); // a writer waiting for room in the pipe goes on at once
                        }
                        overTheAir(ota ? () -> glasses.receiveOta(b) : () -> glasses.receive(b));
                        continue;
                    }
                    // Ends when the shadow's private state field reads CLOSED, meaning the code
                    // closed the socket.
                    if ("CLOSED".equals(String.valueOf((Object) ReflectionHelpers.getField(ss, "state")))) {
                        break;
                    }
                    Thread.sleep(2);
                }
            } catch (IOException | InterruptedException ignored) {
                // closed
            }
            try {
                // Closing the pipe toward the phone ends any read the code still has pending on
                // the socket.
                toPhone.close();
            } catch (IOException ignored) {
                // already closed
            }
            if (ota) {
                // The OTA total is printed after one link interval, behind any deliveries still
                // queued.
                overTheAir(() -> say("   system: RFCOMM OTA link closed, the glasses hold " + glasses.otaBytes() + " OTA bytes"));
            } else {
                closeCommandLink(socket, "RFCOMM");
            }
        }, "rfcomm-" + kind).start();
    }

    /** The code's GATT callback, with each characteristic write handed to the glasses first. */
    private class Tap extends BluetoothGattCallback {
        /**
         * Forwards every callback to the code unchanged, except that characteristic writes are
         * also sent on to the glasses.
         */
        private final BluetoothGattCallback code;

        Tap(BluetoothGattCallback code) {
            this.code = code;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            code.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            code.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            code.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            code.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            // The value is taken before the code's callback runs, since that callback may set the
            // characteristic's next value.
            byte[] bytes = ch.getValue();
            code.onCharacteristicWrite(gatt, ch, status);
            overTheAir(() -> glasses.receive(bytes));
        }
    }

    /** The microphone: the PCM file of the "mic" setting, then silence (silence without one), paced at real time. */
    private class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Pacing starts when the microphone is created, which is the first read of its record.
         */
        private final long start = System.nanoTime();
        private final int bytesPerSecond;
        private final byte[] pcm;
        private long sent;

        Microphone(AudioRecord record) {
            // Bytes per second: sample rate × channels × 1 for 8-bit PCM, else 2, so 16000 Hz mono
            // 16-bit gives 32000.
            bytesPerSecond = record.getSampleRate() * record.getChannelCount()
                    * (record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
            byte[] b = new byte[0];
            try {
                // An unreadable file leaves an empty array, so every read returns silence.
                b = get("mic").isEmpty() ? b : Files.readAllBytes(new File(get("mic")).toPath());
            } catch (IOException e) {
                say("   system: microphone file " + get("mic") + " unreadable: silence");
            }
            pcm = b;
        }

        @Override
        public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
            // Sleeps until the requested bytes would have been recorded: at 32000 bytes/s, reading
            // 3200 bytes first returns about 100 ms after start.
            long due = start + (sent + size) * 1_000_000_000L / bytesPerSecond - System.nanoTime();
            try {
                Thread.sleep(Math.max(0, due / 1_000_000));
            } catch (InterruptedException e) {
                return 0;
            }
            for (int i = 0; i < size; i++) {
                // The file's bytes come first, zeros after its end; an interrupted sleep returns 0
                // bytes.
                buf[offset + i] = sent + i < pcm.length ? pcm[(int) (sent + i)] : 0;
            }
            sent += size;
            return size;
        }
    }

    /** Hands out a fresh RFCOMM socket per call and gives it to the glasses. */
    @Implements(BluetoothDevice.class)
    public static class Radio extends ShadowBluetoothDevice {
        /**
         * Every call makes a new socket and registers it through openSocket before the code gets
         * it, so reader thread and output are ready before connect.
         */
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            current.openSocket(uuid, socket);
            return socket;
        }
    }

    /** Counts the code's startBluetoothSco requests. */
    @Implements(AudioManager.class)
    public static class Sco extends ShadowAudioManager {
        /**
         * Static and never reset, so sco() compares it with scoSeen instead of reading it as a
         * fresh count.
         */
        static final AtomicInteger requests = new AtomicInteger();

        @Implementation
        protected void startBluetoothSco() {
            requests.incrementAndGet();
        }
    }

    // ---------------------------------------------------------------- helpers

    private String get(String key) {
        // A key missing from settings falls back to its system property, then to "".
        return settings.getOrDefault(key, System.getProperty(key, ""));
    }

    private boolean on(String key) {
        // Only "true", in any case, counts as on; anything else, "" included, is off.
        return Boolean.parseBoolean(get(key));
    }

    // Comma-separated, blanks skipped; a name without a dot gets the android.permission. prefix,
    // so "CAMERA" becomes android.permission.CAMERA while a package name like a.b stays as it is.
    private List<String> list(String key) {
        List<String> out = new ArrayList<>();
        for (String p : get(key).split(",")) {
            if (!p.trim().isEmpty()) {
                out.add(p.contains(".") ? p.trim() : "android.permission." + p.trim());
            }
        }
        return out;
    }

    /** "${name}" as a whole JSON string becomes the setting's JSON value; inside a string, its text. */
    private String substitute(String text) {
        // "${bonded}" as a whole string becomes a bare true, and "${name}" becomes the quoted JSON
        // string "Glasses"; inside "to ${mac}" the raw text is inserted. Numbers and booleans stay
        // bare only in the whole-string form.
        Matcher m = Pattern.compile("\"\\$\\{(\\w+)}\"|\\$\\{(\\w+)}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = get(m.group(1) != null ? m.group(1) : m.group(2));
            String rep = m.group(1) == null ? v : v.matches("-?\\d+|true|false") ? v : JSON.toJSONString(v);
            // quoteReplacement keeps any $ or \ in a value literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        return m.appendTail(sb).toString();
    }

    static String json(Object o) {
        // A byte[] at the top prints as its summary; nested ones are shortened by SHORT_BYTES.
        return o instanceof byte[] ? bytes((byte[]) o) : JSON.toJSONString(o, SHORT_BYTES);
    }

    /** A byte array as its size and first bytes. */
    static String bytes(byte[] b) {
        // At most 16 bytes are shown in hex, with " ..." when more follow, e.g. 20 bytes print 16
        // values and then " ...>".
        StringBuilder sb = new StringBuilder("<" + b.length + " bytes:");
        for (int i = 0; i < Math.min(b.length, 16); i++) {
            sb.append(String.format(" %02X", b[i]));
        }
        return sb.append(b.length > 16 ? " ...>" : ">").toString();
    }

    /** Robolectric prints every broadcast's receivers to System.err: kept quiet while the system sends one. */
    private void broadcast(Intent intent) {
        // The old error stream is restored in finally, even when a receiver throws.
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            app.sendBroadcast(intent);
        } finally {
            System.setErr(err);
        }
    }

    // Synchronized so lines from the main thread, the air thread and socket threads never
    // interleave.
    static synchronized void say(String line) {
        System.out.println(line);
    }
}
