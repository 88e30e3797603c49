/*
 * Exposes JS-callable methods that start and stop KeepForegroundService, check and open the
 * notification and battery optimisation settings, and write to the plugin log. startAlive
 * validates the options, starts the service with title and text extras, takes a partial wake lock
 * of its own and sets start. stopAlive releases that lock, then stops the service and clears
 * start. Every outcome goes back through the callback as a JSON object with msg and success, plus
 * data holding the exception message when a call throws.
 */
package com.pelrevex.plugin.obtain_location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.obtain_location.utils.LogTool;
import com.pelrevex.plugin.obtain_location.utils.NotificationUtil;
import com.pelrevex.plugin.obtain_location.utils.SettingUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class LocationModule extends UniModule {

    private static final String TAG = LocationModule.class.getSimpleName();

    public static final int REQUEST_CODE = 1000;

    /**
     * Tracks only this module's calls: startAlive sets it and stopAlive clears it, whatever the
     * service's actual state.
     */
    protected volatile boolean start; // 保活是否已经开启
    protected UniJSCallback callback;
    /**
     * Kept separate from the service's own wake lock, so while the service runs two partial locks
     * are held.
     */
    private PowerManager.WakeLock wakeLock = null;//创建电源锁

    /**
     * 开启保活
     */
    @UniJSMethod(uiThread = true)
    public void startAlive(JSONObject options, UniJSCallback callback) {
        // Checked first, so an empty options object fails even before the duplicate-start check.
        if (options == null || options.isEmpty()) {
            JSONObject data = new JSONObject();
            data.put("msg", "options参数不能为空");
            data.put("success", false);
            callback.invoke(data);
            return;
        }
        // A repeated startAlive returns a failure result and starts nothing until stopAlive has
        // cleared the flag.
        if (start) {
            JSONObject data = new JSONObject();
            data.put("msg", "已开启，请不要重复调用");
            data.put("success", false);
            callback.invoke(data);
            return;
        }

        String tip = options.getString("notifyTip");
        if (TextUtils.isEmpty(tip)) {
            JSONObject data = new JSONObject();
            data.put("msg", "notifyTip不能为空！");
            data.put("success", false);
            callback.invoke(data);
            return;
        }
        String title = options.getString("notifyTitle");
        if (TextUtils.isEmpty(title)) {
            JSONObject data = new JSONObject();
            data.put("msg", "notifyTitle不能为空！");
            data.put("success", false);
            callback.invoke(data);
            return;
        }


        try {

            // The extra keys "title" and "text" must match what onStartCommand reads. Because
            // empty values are rejected above, the service's default texts are not used on this
            // path.
            Intent i = new Intent(mUniSDKInstance.getContext(), KeepForegroundService.class);
            i.putExtra("title", title);
            i.putExtra("text", tip);
            mUniSDKInstance.getContext().startService(i);

            // The lock is taken only for a start that goes through; stopAlive releases it.
            pausePowerSleep();
            start = true;

            JSONObject data = new JSONObject();
            data.put("msg", "开启成功");
            data.put("success", true);
            callback.invoke(data);
        } catch (Exception e) {
            // If startService throws, pausePowerSleep has not run, so no lock is held and start
            // stays false.
            start = false;
            JSONObject data = new JSONObject();
            data.put("data", e.getMessage());
            data.put("msg", "开启失败");
            data.put("success", false);
            callback.invoke(data);
        }

    }

    /**
     * 结束保活
     */
    @UniJSMethod(uiThread = true)
    public void stopAlive(UniJSCallback callback) {
        // With a null callback the method returns before releasing the lock or stopping the
        // service.
        if (callback == null) {
            return;
        }

        // Runs before the start check, so even a call made when not started releases any lock this
        // module holds.
        resumePowerSleep();

        if (!start) {
            JSONObject data = new JSONObject();
            data.put("msg", "保活未开启，请先开启");
            data.put("success", false);
            callback.invoke(data);
            return;
        }

        try {

            Intent i = new Intent(mUniSDKInstance.getContext(), KeepForegroundService.class);
            mUniSDKInstance.getContext().stopService(i);

            // Cleared only after stopService returns; if it throws, start stays true and stopAlive
            // can be called again.
            start = false;

            JSONObject data = new JSONObject();
            data.put("msg", "关闭成功");
            data.put("success", true);
            callback.invoke(data);
        } catch (Exception e) {
            JSONObject data = new JSONObject();
            data.put("data", e.getMessage());
            data.put("msg", "关闭失败");
            data.put("success", false);
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean isNotifyEnabled() {
        // uiThread = false lets the boolean be returned to JS synchronously.
        return NotificationUtil.isNotifyEnabled(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = true)
    public void goNotifySetting() {
        NotificationUtil.goNotifySetting(mUniSDKInstance.getContext());
    }


    /**
     * 判断是否加入电池优化白名单
     */
    @UniJSMethod(uiThread = false)
    public boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager = (PowerManager) mUniSDKInstance.getContext().getSystemService(Context.POWER_SERVICE);
        boolean isExemption = false;
        if (powerManager != null) {
            LogTool.info("判断是否加入白名单: powerManager不为空");
            // True when the package is exempt from battery optimisation; stays false if no
            // PowerManager is obtained.
            isExemption = powerManager.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext().getPackageName());
        }
        LogTool.info("判断是否加入白名单: " + isExemption);
        return isExemption;
    }

    /**
     * 请求加入白名单
     */
    @UniJSMethod(uiThread = true)
    public void goIgnoreBatteryOptimizations() {
        LogTool.info("请求加入白名单");
        try {
            // Opens the system dialog asking to exempt this package, addressed by the "package:"
            // URI. Any exception, for example when no activity handles the intent, is printed and
            // ignored.
            @SuppressLint("BatteryLife")
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
            mUniSDKInstance.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * 进入手机设置
     */
    @UniJSMethod(uiThread = true)
    public void goPhoneSetting() {
        LogTool.info("进入手机设置");
        SettingUtils.goPhoneSetting(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void writeLog(String msg) {
        LogTool.info("LocationModule writeLog:" + msg);
    }

    /**
     * 暂停APP省电策略
     */
    protected void pausePowerSleep() {
        LogTool.info("KeepAliveService pausePowerSleep:");

        PowerManager pm = (PowerManager) mUniSDKInstance.getContext().getSystemService(Context.POWER_SERVICE);//创建管理者对象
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
        // Nulling after release makes repeated calls, such as several stopAlive calls, harmless.
        if (wakeLock != null) {
            //释放锁
            wakeLock.release();
            wakeLock = null;
        }
    }


}
