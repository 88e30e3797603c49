/*
 * Keeps a recording session running as a foreground service with an ongoing, low-priority
 * notification, and declares the microphone service type on API 29 and above. onCreate registers
 * the notification channel first, so the notification that buildNotification posts under
 * CHANNEL_ID has a channel to use on Android 8.0 and above. Each start command either stops the
 * service, when its action equals ACTION_STOP_RECORDING, or builds the notification and promotes
 * the service to foreground. Binding returns a bare Binder that offers no methods.
 */
package com.pelrevex.plugin.besall.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelrevex.plugin.besall.R;

public class RecordingForegroundService extends Service {
    private static final String TAG = "RecordingFgService";
    private static final String CHANNEL_ID = "RecordingNotificationChannel";
    /**
     * A fixed ID means repeated start commands replace the same notification instead of adding new
     * ones.
     */
    private static final int NOTIFICATION_ID = 101;
    /**
     * onStartCommand compares the incoming intent's action with this string to decide between
     * stopping and starting.
     */
    public static final String ACTION_STOP_RECORDING = "com.gardetix.glasses.STOP_RECORDING";

    private final IBinder mBinder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a system restart of this sticky service the intent is null, so action is null and
        // the code takes the start path, which posts the notification again.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_STOP_RECORDING.equals(action)) {
            // The notification is removed first, then the service stops itself; START_NOT_STICKY
            // keeps the system from recreating it after an explicit stop.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // 启动请求必须尽快调用 startForeground()
        Notification notification = buildNotification();

        // The three-argument startForeground that takes a service type exists only from API 29;
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // API 29
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        Log.d(TAG, "前台录音服务已启动 (API=" + Build.VERSION.SDK_INT + ")");
        return START_STICKY; // 如果服务被系统杀死，会尝试重新创建并传递一个 null intent
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Called once per service instance from onCreate; creating a channel whose ID already exists
     * does not add a second channel.
     */
    private void createNotificationChannel() {
        // 只在 Android 8.0 (API 26) 及以上版本创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "录音服务";
            String description = "此通知表示应用正在后台录音";
            int importance = NotificationManager.IMPORTANCE_LOW; // 用户可见但优先级不高
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        String title = "正在录音";
        String content = "应用正在后台录音中...";

        // Returns null when the package has no launcher activity, which the else branch below
        // handles.
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        PendingIntent contentPendingIntent;
        if (notificationIntent != null) {
            // 使用 FLAG_UPDATE_CURRENT 确保 Intent Extras 更新，
            // 使用 FLAG_IMMUTABLE 满足 Android 12+ 的安全要求。
            contentPendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            // 如果应用没有默认启动 Activity，则创建一个空的 PendingIntent
            // 并添加日志警告。通知本身仍然可以显示。
            contentPendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(), // 空 Intent
                    PendingIntent.FLAG_IMMUTABLE
            );
            Log.w("YourRecordingForegroundService", "Could not find launch intent for package: " + getPackageName());
        }

        // CHANNEL_ID must match the channel created in onCreate; setOngoing stops the user from
        // swiping the notification away, and PRIORITY_LOW is the setting that applies below API
        // 26, where channels do not exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentPendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW); // 设置优先级

        return builder.build();
    }

}
