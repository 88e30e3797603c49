/*
 * Robolectric tests that drive LocationModule the way JS does, through JsRuntime.call, and check
 * its keep-alive foreground service, wake locks, notification and battery-optimisation settings,
 * brand-specific auto-start pages and LogTool's day files. setUp starts JsRuntime on the
 * application and fetches the module bound to a freshly created activity. ask appends a Js
 * callback to the arguments and returns that callback's first reply as text. Log files are named
 * yyyy-MM-dd.txt by day, and dayLog gives today's file in the AppLog folder of the first external
 * files directory. Two tests change LogTool's static log directory or expiry day, and the expiry
 * test puts the expiry back in a finally block.
 */
package com.pelrevex.plugin.obtain_location;

import static com.pelrevex.plugin.JsRuntime.call;
import static com.pelrevex.plugin.JsRuntime.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.alibaba.fastjson.JSONObject;
import com.gardetix.glasses.R;
import com.pelrevex.plugin.JsRuntime;
import com.pelrevex.plugin.JsRuntime.Js;
import com.pelrevex.plugin.obtain_location.utils.LogTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The keep-alive module "LocationModule", its service and day log, as JS drives them. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveJobsTest {

    /**
     * One day in milliseconds, 86,400,000; the long last factor makes the final multiplication
     * long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Application app;
    private Activity page;
    /**
     * Obtained from JsRuntime.module for the current page; both ask and the direct call(module,
     * ...) lines go through it.
     */
    private LocationModule module;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        JsRuntime.start(app);
        // setup() takes the activity through create, start and resume, so the module is bound to a
        // live page.
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = JsRuntime.module("LocationModule", page);
    }

    /**
     * Builds the argument list as the given args plus a new Js callback at the end, e.g.
     * ask("startAlive", options) calls startAlive(options, js); the reply is read with
     * js.brief(0), and the tests compare it with texts such as {msg=..., success=true}.
     */
    private String ask(String method, Object... args) throws Exception {
        Js js = new Js();
        Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = js;
        call(module, method, all);
        return js.brief(0);
    }

    /**
     * Name of the log file for a given time: the date as yyyy-MM-dd in the default time zone, plus
     * .txt, the form the tests expect LogTool's files to take.
     */
    private static String day(long time) {
        return DateFormat.format("yyyy-MM-dd", time) + ".txt";
    }

    /**
     * Today's log where the tests expect LogTool to put it by default: AppLog under the first
     * entry of getExternalFilesDirs(null).
     */
    private File dayLog() {
        return new File(app.getExternalFilesDirs(null)[0], "AppLog/" + day(System.currentTimeMillis()));
    }

    /**
     * A missing file reads as an empty string, so a contains check fails as an assertion instead
     * of throwing.
     */
    private static String read(File f) throws IOException {
        return f.exists() ? Files.readString(f.toPath()) : "";
    }

    @Test
    public void startUpLogsUnderExternalFilesAppLog() throws Exception {
        LogTool.info("main process");
        assertTrue(read(dayLog()).contains("main process"));
        // The log directory is moved to the cache dir before onSubProcessCreate; the next entry is
        // still expected in the external AppLog day file, so the test checks that sub-process
        // start-up points LogTool back there.
        LogTool.setLogDirPath(app.getCacheDir().getPath());
        new LocationProxy().onSubProcessCreate(app);
        assertSame(app, LocationProxy.getInstance().getApplication());
        LogTool.info("sub process");
        assertTrue(read(dayLog()).contains("sub process"));
    }

    @Test
    public void startAliveRunsForegroundServiceUntilStopAlive() throws Exception {
        // A complete options object gives success and leaves the module holding a wake lock;
        // getLatestWakeLock is the most recent one created, read here before the service makes its
        // own.
        assertEquals("{msg=开启成功, success=true}", ask("startAlive", json("notifyTitle", "定位", "notifyTip", "运行中")));
        PowerManager.WakeLock moduleLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(moduleLock.isHeld());

        // The service is built from the intent that startAlive sent, so its extras carry the title
        // and tip; create and startCommand(0, 1) run its start with flags 0 and start id 1.
        ServiceController<KeepForegroundService> service = Robolectric
                .buildService(KeepForegroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("定位", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("运行中", n.extras.getString(Notification.EXTRA_TEXT));
        // The foreground notification must be ongoing and use the app's icon as its small icon.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        // The service takes a second wake lock, separate from the module's, and each is released
        // by its own owner later.
        PowerManager.WakeLock serviceLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(serviceLock.isHeld());
        // While it runs, the service is expected to write a line containing heartbeat to today's
        // log.
        JsRuntime.until(() -> {
            try {
                return read(dayLog()).contains("heartbeat");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });

        // stopAlive releases only the module's lock and asks the system to stop the service; the
        // service's lock and notification go only once destroy runs below.
        assertEquals("{msg=关闭成功, success=true}", ask("stopAlive"));
        assertFalse(moduleLock.isHeld());
        assertEquals(KeepForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(serviceLock.isHeld());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    // LocationModule.startAlive / stopAlive: refusals
    @Test
    public void startAliveRefusesEmptyFieldsAndRepeats() throws Exception {
        // Each refused call answers success=false with its own message: a stop before any start,
        // an empty options object, an empty notifyTip and a missing notifyTitle.
        assertEquals("{msg=保活未开启，请先开启, success=false}", ask("stopAlive"));
        assertEquals("{msg=options参数不能为空, success=false}", ask("startAlive", new JSONObject()));
        assertEquals("{msg=notifyTip不能为空！, success=false}", ask("startAlive", json("notifyTitle", "t", "notifyTip", "")));
        assertEquals("{msg=notifyTitle不能为空！, success=false}", ask("startAlive", json("notifyTip", "p")));
        // None of the refused starts may start the service or create a wake lock.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals("{msg=开启成功, success=true}", ask("startAlive", json("notifyTitle", "t", "notifyTip", "p")));
        // A second start while the service is running is refused, so exactly one service start is
        // recorded.
        assertEquals("{msg=已开启，请不要重复调用, success=false}", ask("startAlive", json("notifyTitle", "t", "notifyTip", "p")));
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
    }

    // KeepForegroundService: default texts; a sticky restart (null intent) does not go foreground
    @Test
    public void keepServiceFillsDefaultTextsAndSkipsNullIntent() {
        ServiceController<KeepForegroundService> service = Robolectric
                .buildService(KeepForegroundService.class, new Intent(app, KeepForegroundService.class)).create();
        // A null intent is what a sticky service gets on restart: onStartCommand still returns
        // START_STICKY_COMPATIBILITY but shows no foreground notification.
        assertEquals(Service.START_STICKY_COMPATIBILITY, service.get().onStartCommand(null, 0, 1));
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        // The intent the controller was built with has no title or tip extras, so the service
        // falls back to its default texts.
        service.startCommand(0, 2);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("保活服务已开启", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("保活服务将保证App在后台运行", n.extras.getString(Notification.EXTRA_TEXT));
        service.destroy();
    }

    @Test
    public void notificationsEnabledAndSettingsPage() throws Exception {
        // isNotifyEnabled follows NotificationManager's enabled flag, which the shadow sets both
        // ways.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, call(module, "isNotifyEnabled"));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        assertEquals(true, call(module, "isNotifyEnabled"));
        // goNotifySetting opens the app's notification settings page and names the package in
        // EXTRA_APP_PACKAGE.
        call(module, "goNotifySetting");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals(app.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void batteryOptimisationStateAndRequest() throws Exception {
        // The package counts as not exempt until the shadow marks it, after which the module
        // reports true.
        assertEquals(false, call(module, "isIgnoringBatteryOptimizations"));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(true, call(module, "isIgnoringBatteryOptimizations"));
        // The request intent carries the package as a package: URI, the form
        // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS reads.
        call(module, "goIgnoreBatteryOptimizations");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), i.getData());
    }

    @Test
    public void phoneSettingOpensTheMakersAutoStartPage() throws Exception {
        // ShadowBuild.setBrand changes Build.BRAND, which goPhoneSetting reads to pick the maker's
        // auto-start management activity by explicit component.
        ShadowBuild.setBrand("Xiaomi");
        call(module, "goPhoneSetting");
        assertEquals(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    // SettingUtils: OPPO tries its manager apps in turn; an unknown brand opens nothing
    @Test
    public void phoneSettingFallsThroughOppoAppsAndIgnoresOtherBrands() throws Exception {
        // Only this activity is registered, with a MAIN/LAUNCHER filter so it resolves as a
        // launchable app; the module is expected to pass over the apps it cannot find and start
        // this one.
        ComponentName safe = new ComponentName("com.oppo.safe", "com.oppo.safe.Main");
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(safe);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(safe, launcher);
        ShadowBuild.setBrand("OPPO");
        call(module, "goPhoneSetting");
        assertEquals(safe, shadowOf(app).getNextStartedActivity().getComponent());

        // getNextStartedActivity already removed the earlier intent from the queue, so null here
        // means this brand started nothing.
        ShadowBuild.setBrand("Nokia");
        call(module, "goPhoneSetting");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void writeLogAppendsToTheDayFile() throws Exception {
        // The module prefixes each entry with "LocationModule writeLog:" before it goes to today's
        // log file.
        call(module, "writeLog", "hello glasses");
        assertTrue(read(dayLog()).contains("LocationModule writeLog:hello glasses"));
    }

    // LogTool: files named up to the expiry day go, later ones stay
    @Test
    public void logToolDeletesFilesUpToTheExpiryDay() throws Exception {
        // The files are named the way day() names them: one fixed old date, three days ago, two
        // days ago and today.
        File dir = new File(app.getFilesDir(), "logs");
        long now = System.currentTimeMillis();
        String[] names = {"2000-01-01.txt", day(now - 3 * DAY), day(now - 2 * DAY), day(now)};
        dir.mkdirs();
        for (String name : names) {
            assertTrue(new File(dir, name).createNewFile());
        }
        // With an expiry of 3, writing an entry is expected to clean the directory: names up to
        // three days back go and newer ones stay, so today minus 3 days is deleted while today
        // minus 2 days is kept.
        LogTool.setExpiredDay(3);
        try {
            LogTool.setLogDirPath(dir.getPath());
            LogTool.info("x");
        } finally {
            // LogTool's expiry is static and outlives this test, so it is set back to 100 even if
            // logging throws.
            LogTool.setExpiredDay(100);
        }
        assertFalse(new File(dir, names[0]).exists());
        assertFalse(new File(dir, names[1]).exists());
        assertTrue(new File(dir, names[2]).exists());
        // Today's file stays and receives the new entry.
        assertTrue(read(new File(dir, names[3])).contains("x"));
    }
}
