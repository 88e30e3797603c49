package com.pelrevex.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.bridge.UniModuleManager;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays the app runtime in tests: plug-in list, hooks, module instances, JS calls and JS callbacks. */
public final class JsRuntime {

    private JsRuntime() {
    }

    /** Reads assets/dcloud_uniplugins.json, runs each hook's onCreate and registers the listed modules. */
    public static void start(Application app) throws Exception {
        String text;
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (Object p : JSON.parseObject(text).getJSONArray("nativePlugins")) {
            JSONObject plugin = (JSONObject) p;
            ((UniAppHookProxy) Class.forName(plugin.getString("hooksClass")).getDeclaredConstructor().newInstance())
                    .onCreate(app);
            for (Object m : plugin.getJSONArray("plugins")) {
                JSONObject module = (JSONObject) m;
                if ("module".equals(module.getString("type"))) {
                    UniModuleManager.getInstance().registerModule(module.getString("name"),
                            Class.forName(module.getString("class")));
                }
            }
        }
    }

    /** A new instance of the module registered under name, serving the page. */
    @SuppressWarnings("unchecked")
    public static <T extends UniModule> T module(String name, Activity page) throws Exception {
        T module = (T) UniModuleManager.getInstance().getModuleClass(name).getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniSDKInstance(page);
        return module;
    }

    /** Calls a public @UniJSMethod by name, as JS does, and returns its value. */
    public static Object call(Object module, String method, Object... args) throws Exception {
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(UniJSMethod.class)
                    && m.getParameterCount() == args.length) {
                return m.invoke(module, args);
            }
        }
        throw new NoSuchMethodException(method + " is not a JS method");
    }

    public static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    /** Runs main-looper work until cond holds (5 s at most); call on the test thread. */
    public static void until(java.util.function.BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** A JS callback: keeps every answer as the JSON that JS receives. */
    public static final class Js implements UniJSCallback {
        public final List<JSONObject> answers = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            answers.add((JSONObject) JSON.toJSON(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        /** Answer i, waiting for it. */
        public JSONObject get(int i) throws InterruptedException {
            until(() -> answers.size() > i);
            return answers.get(i);
        }

        /** Answer i as "{k=v, ...}" in key order, data only when it is text: short assertions. */
        public String brief(int i) throws InterruptedException {
            JSONObject o = (JSONObject) get(i).clone();
            if (!(o.get("data") instanceof String)) {
                o.remove("data");
            }
            return new java.util.TreeMap<>(o).toString();
        }
    }
}
