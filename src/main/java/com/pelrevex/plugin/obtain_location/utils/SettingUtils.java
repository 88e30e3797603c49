/*
 * Opens a phone maker's own settings screen for that vendor's autostart or security manager,
 * chosen by the lowercased Build.BRAND. goPhoneSetting is the only public entry, and each brand
 * routes to one private method that tries one or more package names or explicit activities. The
 * two showActivity overloads fail differently. The package-only one lets exceptions escape, which
 * the OPPO and Samsung methods use to fall through to the next package. The package-and-class one
 * catches them, logs through LogTool.error and returns false. Unknown or missing brands do
 * nothing.
 */
package com.pelrevex.plugin.obtain_location.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 跳转小米、华为、三星等手机的系统设置界面
 */
public class SettingUtils {

    /**
     * Starts the package's launcher intent. Any exception from the lookup or the start is thrown
     * to the caller.
     */
    private static void showActivity(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        context.startActivity(intent);
    }

    private static boolean showActivity(Context context, String packageName, String className) {
        try {
            Intent intent = new Intent();
            intent.setClassName(packageName, className);
            // Needed because context may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Any failure, such as the activity not existing on this device, is logged and
            // reported as false rather than thrown.
            LogTool.error(e);
        }
        return false;
    }

    /**
     * 华为设置界面
     */
    private static void goHuaweiSetting(Context context) {

        LogTool.info("goHuaweiSetting()");

        /*
         *  包名：com.huawei.systemmanager
         *  具体名字：com.huawei.systemmanager.optimize.bootstart.BootStartActivity
         * */
        boolean result = showActivity(context, "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
        if (result) {
            LogTool.info("goHuaweiSetting() >>>com.huawei.systemmanagercom.huawei.systemmanager.optimize.bootstart.BootStartActivity");
        }

        /*
         *  自启动页面
         *  com.huawei.systemmanager
         *  com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity
         * */
        result = showActivity(context, "com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
        // From here each success returns, so the third screen is tried only when the second could
        // not be started.
        if (result) {
            LogTool.info("goHuaweiSetting() >>>com.huawei.systemmanagercom.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
            return;
        }

        /*
         *  com.huawei.systemmanager
         *  com.huawei.permissionmanager.ui.MainActivity
         * */

        result = showActivity(context, "com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
        if (result) {
            LogTool.info("goHuaweiSetting() >>>com.huawei.systemmanagercom.huawei.permissionmanager.ui.MainActivity");
            return;
        }

        // Reached only when the second and third attempts both returned false.
        LogTool.info("goHuaweiSetting()>>>未执行任何操作");
    }

    /**
     * 小米设置界面
     */
    private static void goXiaomiSetting(Context context) {
        // The boolean result is ignored, so a failure shows only in the log written inside
        // showActivity.
        showActivity(context, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
    }

    /**
     * oppo设置界面
     */
    private static void goOPPOSetting(Context context) {
        //依次尝试各个包名，启动失败时换下一个
        try {
            showActivity(context, "com.coloros.phonemanager");
        } catch (Exception e) {
            try {
                showActivity(context, "com.oppo.safe");
            } catch (Exception e1) {
                try {
                    showActivity(context, "com.coloros.oppoguardelf");
                } catch (Exception e2) {
                    // This is the last fallback, and an exception here is not caught in this
                    // class.
                    showActivity(context, "com.coloros.safecenter");
                }
            }
        }
    }

    /**
     * vivo设置界面
     */
    private static void goVIVOSetting(Context context) {

        // A single package with no fallback, so a failure to start throws to the caller.
        showActivity(context, "com.iqoo.secure");
    }

    /**
     * 魅族设置界面
     */
    private static void goMeizuSetting(Context context) {

        showActivity(context, "com.meizu.safe");
    }

    /**
     * 三星设置界面
     */
    private static void goSamsungSetting(Context context) {
        try {
            // Falls back to com.samsung.android.sm only if starting com.samsung.android.sm_cn
            // throws.
            showActivity(context, "com.samsung.android.sm_cn");
        } catch (Exception e) {
            showActivity(context, "com.samsung.android.sm");
        }
    }

    /**
     * 乐视设置界面
     */
    private static void goLetvSetting(Context context) {

        showActivity(context, "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
    }

    /**
     * 锤子设置界面
     */
    private static void goSmartisanSetting(Context context) {
        showActivity(context, "com.smartisanos.security");
    }

    public static void goPhoneSetting(Context context) {
        if (Build.BRAND != null) {
            // Brands are matched exactly after lowercasing, and honor shares the Huawei path. Any
            // brand not listed falls to default, where nothing happens.
            switch (Build.BRAND.toLowerCase()) {
                case "huawei":
                case "honor":
                    goHuaweiSetting(context);
                    break;
                case "xiaomi":
                    goXiaomiSetting(context);
                    break;
                case "vivo":
                    goVIVOSetting(context);
                    break;
                case "meizu":
                    goMeizuSetting(context);
                    break;
                case "samsung":
                    goSamsungSetting(context);
                    break;
                case "letv":
                    goLetvSetting(context);
                    break;
                case "smartisan":
                    goSmartisanSetting(context);
                    break;
                case "oppo":
                    goOPPOSetting(context);
                    break;
                default:
                    break;
            }
        }
    }

}
