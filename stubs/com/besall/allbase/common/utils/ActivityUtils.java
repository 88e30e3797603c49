/* Stand-in for the glasses SDK's ActivityUtils: keeps the application context it is given. */
package com.besall.allbase.common.utils;

import android.content.Context;

public class ActivityUtils {

    private static Context applicationContext;

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }
}
