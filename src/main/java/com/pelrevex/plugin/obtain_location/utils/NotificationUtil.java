/*
 * Two static helpers for notification access: one asks the system NotificationManager whether the
 * user allows this app's notifications, the other opens this app's page in system notification
 * settings.
 */
package com.pelrevex.plugin.obtain_location.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * 通知权限检查与设置跳转
 */
public class NotificationUtil {

    /**
     * Whether the user lets this app post notifications.
     */
    public static boolean isNotifyEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.areNotificationsEnabled();
    }

    /**
     * Opens this app's notification settings page.
     */
    public static void goNotifySetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // The package extra picks whose settings page opens; here it is always the calling app's
        // own.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        context.startActivity(intent);
    }
}
