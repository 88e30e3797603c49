/* Stand-in for the app runtime's hook interface: the runtime calls it when the Application starts. */
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {

    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
