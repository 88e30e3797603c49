/*
 * Receives application lifecycle hooks from the uni-app host. Each hook stores the Application and
 * the proxy in static-reachable state and passes the application context to ActivityUtils. Only
 * onCreate goes on to find UniModuleManager by reflection and register BesAllModule under the name
 * XM-LawkBleModule. getInstance and getApplication return null until a hook has run.
 */
package com.pelrevex.plugin.besall;

import android.app.Application;
import android.util.Log;

import com.besall.allbase.common.utils.ActivityUtils;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * AppProxy 代理类
 * 用于处理 Application 生命周期回调和插件注册
 */
public class BesAllProxy implements UniAppHookProxy {

    public static final String TAG = "BesAllProxy";
    /**
     * Overwritten by each hook call, so it refers to the proxy the host invoked most recently.
     */
    private static BesAllProxy instance;
    private Application application;

    public static BesAllProxy getInstance() {
        return instance;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * 子进程启动创建调用
     */
    @Override
    public void onSubProcessCreate(Application application) {
        Log.d(TAG, "===== onSubProcessCreate 被调用了！！！=====");
        // Stores the same state as onCreate but registers no module.
        this.application = application;
        instance = this;
        ActivityUtils.setApplicationContext(application.getApplicationContext());
    }

    /**
     * Application onCreate 回调
     */
    @Override
    public void onCreate(Application application) {
        Log.d(TAG, "===== onCreate 被调用了！！！=====");
        this.application = application;
        instance = this;
        ActivityUtils.setApplicationContext(application.getApplicationContext());

        // 注册插件模块
        Log.d(TAG, "BesAllModule 类路径：" + BesAllModule.class.getName());
        Log.d(TAG, "BesAllModule 上的 @UniJSMethod 方法应该可以被调用");

        // Runs only after the context has been stored; the sub-process hook never reaches this
        // step.
        registerPluginByReflection();
    }

    /**
     * 使用反射注册插件
     */
    private void registerPluginByReflection() {
        try {
            Log.d(TAG, "尝试通过反射注册 XM-LawkBleModule 插件...");

            // 使用反射获取 UniModuleManager 类
            Class<?> uniModuleManagerClass = Class.forName("io.dcloud.feature.uniapp.bridge.UniModuleManager");
            Log.d(TAG, "找到 UniModuleManager 类：" + uniModuleManagerClass.getName());

            // 获取单例实例
            java.lang.reflect.Method getInstanceMethod = uniModuleManagerClass.getMethod("getInstance");
            // Invoked with a null receiver because getInstance is called as a static method.
            Object uniModuleManagerInstance = getInstanceMethod.invoke(null);

            Log.d(TAG, "UniModuleManager 实例：" + (uniModuleManagerInstance != null ? "存在" : "null"));

            if (uniModuleManagerInstance != null) {
                // 调用 registerModule 方法
                java.lang.reflect.Method registerModuleMethod = uniModuleManagerClass.getMethod(
                        "registerModule",
                        String.class,
                        Class.class
                );
                // Passes the class object rather than an instance, under the name
                // XM-LawkBleModule.
                registerModuleMethod.invoke(uniModuleManagerInstance, "XM-LawkBleModule", BesAllModule.class);
                Log.d(TAG, "===== XM-LawkBleModule 插件注册成功！！！=====");
            } else {
                Log.e(TAG, "UniModuleManager 实例为 null，无法注册");
            }
        } catch (ClassNotFoundException e) {
            // Every failure is logged and swallowed, so onCreate returns normally and the app
            // keeps running without the module.
            Log.e(TAG, "找不到 UniModuleManager 类：" + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "找不到 registerModule 方法：" + e.getMessage());
        } catch (Exception e) {
            // Also catches InvocationTargetException thrown from inside getInstance or
            // registerModule, and IllegalAccessException.
            Log.e(TAG, "注册插件时发生异常：" + e.getMessage(), e);
        }
    }
}
