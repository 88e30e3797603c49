/*
 * Runs a started, unbound Android service that keeps the app in the foreground. onCreate takes a
 * partial wake lock and starts a thread that logs a heartbeat every 10 seconds while isAlive is
 * true. Each onStartCommand with an intent reads the title and text extras, fills in defaults,
 * stores them and calls startForeground with the notification from buildNotification. onDestroy
 * clears isAlive so the heartbeat loop ends, releases the wake lock, removes the foreground
 * notification and cancels all notifications the app has posted.
 */
package com.pelrevex.plugin.obtain_location;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.pelrevex.plugin.obtain_location.utils.AndroidHelper;
import com.pelrevex.plugin.obtain_location.utils.LogTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 前台保活服务：在通知栏显示常驻通知，并持有电源锁。
 */
public class KeepForegroundService extends Service {

    private static final String TAG = KeepForegroundService.class.getSimpleName();
    /**
     * Notification id passed to startForeground; the platform rejects 0, and reusing the same id
     * on later starts replaces the notification instead of adding one.
     */
    private static final int SERVICE_ID = 1024;
    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";
    private NotificationManager notificationManager = null;
    /**
     * Set once the channel exists, so buildNotification creates the channel only on its first call
     * in this service instance.
     */
    private boolean isCreateChannel = false;

    private String notifyTip; //通知栏提示
    private String notifyTitle; // 标题

    /**
     * Volatile because onDestroy writes it on the main thread while the heartbeat thread reads it;
     * the loop notices the change within one 10 s sleep.
     */
    private volatile boolean isAlive = true;
    private PowerManager.WakeLock wakeLock = null;//创建电源锁

    @Override
    public void onCreate() {
        super.onCreate();
        LogTool.info(TAG + " onCreate()");
        pausePowerSleep();

        /**
         * 本线程用于保活，降低进程被杀死的概率。
         */
        new Thread(new Runnable() {
            // SimpleDateFormat is not thread-safe, but this instance is used only by the one
            // heartbeat thread.
            private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

            public void run() {
                while (isAlive) {
                    LogTool.info(TAG + "heartbeat, time = " + sdf.format(new Date()));
                    try {
                        // 10000 ms, so one log line about every 10 seconds. An interrupt is only
                        // printed and the loop goes on, so only isAlive = false ends it.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogTool.info(TAG + " onStartCommand()");

        // The system passes a null intent when it restarts a sticky service; then no notification
        // is built and the stored title and tip stay as they were.
        if (intent == null) {
            return START_STICKY_COMPATIBILITY;
        }
        String title = intent.getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            title = "保活服务已开启";
        }

        String tip = intent.getStringExtra("text");
        if (TextUtils.isEmpty(tip)) {
            tip = "保活服务将保证App在后台运行";
        }

        // Must be stored before buildNotification, which reads these fields rather than taking
        // parameters.
        notifyTip = tip;
        notifyTitle = title;

        startForeground(SERVICE_ID, buildNotification());
        return START_STICKY_COMPATIBILITY;
    }


    @Override
    public void onDestroy() {
        isAlive = false;

        LogTool.info(TAG + " onDestroy()");
        resumePowerSleep();
        // true removes the foreground notification; cancelAll then also clears any other
        // notification this app has posted.
        stopForeground(true);
        NotificationManagerCompat.from(this).cancelAll();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 构建通知栏信息
     *
     * @return Notification
     */
    private Notification buildNotification() {
        Notification.Builder builder;
        // From API 26 a builder needs a channel id; the package name serves as the id, so the
        // channel is shared with any other code using the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
            String channelId = getPackageName();
            if (!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(false);//如果使用中的设备支持通知灯，则说明此通知通道是否应显示灯
                notificationChannel.setLightColor(Color.GREEN);//设置通知显示的灯光颜色
                notificationChannel.setShowBadge(false);//是否显示角标
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }

        PendingIntent pendingIntent;
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // From API 34 the PendingIntent carries options that allow starting the launch activity
        // from the background; only FLAG_IMMUTABLE is set on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions options = ActivityOptions.makeBasic();
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE, options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle());
        } else {
            int flags;
            // Below API 31 no mutability flag is required; from API 31 one of IMMUTABLE or MUTABLE
            // must be set, so IMMUTABLE is added.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            }
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, flags);
        }


        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(AndroidHelper.getAppIconId(getApplicationContext()))
                .setContentTitle(notifyTitle)
                .setContentText(notifyTip)
                .setColor(Color.parseColor("#FEDA26"))
                .setTicker("定位中")
                .setWhen(System.currentTimeMillis());

        Notification notification = builder.build();
        // Added after build(), so it is OR'd into the final notification's flags.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;//标识服务为正在运行（Ongoing），（双指针下拉状态栏时）禁止用户对通知栏进行清除操作。
        return notification;
    }


    /**
     * 暂停APP省电策略
     */
    protected void pausePowerSleep() {
        LogTool.info("KeepAliveService pausePowerSleep:");

        // Acquired with a Long.MAX_VALUE timeout, so in practice the lock is held until
        // resumePowerSleep releases it in onDestroy.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);//创建管理者对象
        if (pm != null) {
            //参数二：自定义的锁的名字 PARTIAL_WAKE_LOCK = 1 , CPU保持开启,屏幕关闭
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            //注意：需要释放锁，否则设备不会休眠，会一直耗电 timeout:持有锁的时长，超时后自动释放
            wakeLock.acquire(Long.MAX_VALUE);
        }
    }

    /**
     * 恢复APP省电策略
     */
    protected void resumePowerSleep() {
        LogTool.info("KeepAliveService resumePowerSleep:");
        // Nulling after release makes a second call a no-op instead of releasing the lock twice.
        if (wakeLock != null) {
            //释放锁
            wakeLock.release();
            wakeLock = null;
        }
    }
}
