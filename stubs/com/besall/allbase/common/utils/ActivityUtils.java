/* Stand-in for the glasses SDK's ActivityUtils: nothing in this project reads the context back, so it is not kept. */
package com.besall.allbase.common.utils;

import android.content.Context;

public class ActivityUtils {

    public static void setApplicationContext(Context context) {
    }
}
