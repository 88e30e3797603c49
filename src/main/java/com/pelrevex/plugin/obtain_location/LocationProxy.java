/*
 * Hooks app startup in both the main process and subprocesses. Each hook stores the Application in
 * a static singleton and points LogTool at an AppLog folder under the first external files
 * directory. getInstance returns null until a hook has run.
 */
package com.pelrevex.plugin.obtain_location;

import android.app.Application;

import com.pelrevex.plugin.obtain_location.utils.LogTool;

import io.dcloud.feature.uniapp.UniAppHookProxy;

import java.io.File;

public class LocationProxy implements UniAppHookProxy {
    private static LocationProxy instance;
    private Application application;
    public static LocationProxy getInstance() {
        return instance;
    }

    public Application getApplication() {
        return application;
    }

    @Override
    public void onSubProcessCreate(Application application) {
        this.application = application;
        instance = this;

        // Index 0 is the primary external storage location, giving a path like <external files
        // dir>/AppLog.
        LogTool.setLogDirPath(new File(application.getExternalFilesDirs(null)[0], "AppLog").getAbsolutePath());
    }

    @Override
    public void onCreate(Application application) {
        this.application = application;
        instance = this;
        LogTool.setLogDirPath(new File(application.getExternalFilesDirs(null)[0], "AppLog").getAbsolutePath());
    }
}
