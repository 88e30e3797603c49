/*
 * A Robolectric test that looks up both callback activities by explicit component in the app
 * package, checks that the manifest marks each as exported, and then starts each through a full
 * setup.
 */
package com.gardetix.glasses.wxapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The login and pay callback activities are declared for outside callers and open. */
@RunWith(RobolectricTestRunner.class)
public class WxCallbackActivitiesTest {

    @Test
    public void loginAndPayCallbackActivitiesOpen() {
        for (Class<? extends Activity> cls : java.util.List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // An explicit class name lets resolveActivity find the manifest entry with no intent
            // filter needed.
            Intent intent = new Intent().setClassName("com.gardetix.glasses", cls.getName());
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0).activityInfo;
            // Exported is what lets intents from other apps reach the activity.
            assertTrue(info.exported);
            ActivityController<? extends Activity> page = Robolectric.buildActivity(cls, intent).setup();
            // The activity must still be running after setup rather than finishing itself at once.
            assertFalse(page.get().isFinishing());
            // Destroyed before the next class is built, so each activity's lifecycle is closed.
            page.destroy();
        }
    }
}
