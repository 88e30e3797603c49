/* Stand-in for the app runtime's registry of plug-in modules by name. */
package io.dcloud.feature.uniapp.bridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UniModuleManager {

    private static final UniModuleManager INSTANCE = new UniModuleManager();

    private final Map<String, Class<?>> modules = new ConcurrentHashMap<>();

    private UniModuleManager() {
    }

    public static UniModuleManager getInstance() {
        return INSTANCE;
    }

    public void registerModule(String name, Class<?> moduleClass) {
        modules.put(name, moduleClass);
    }

    /** The class registered under name, or null. */
    public Class<?> getModuleClass(String name) {
        return modules.get(name);
    }
}
