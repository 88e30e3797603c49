package com.pelrevex.plugin.obtain_location.utils;

import android.content.Context;

public class AndroidHelper {

    /**
     * The application's icon (android:icon in the manifest).
     */
    public static int getAppIconId(Context context) {
        return context.getApplicationInfo().icon;
    }
}
