/* Stand-in for the app runtime's plug-in module base class. */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {

    /** Set by the host to the page the module serves. */
    public UniSDKInstance mUniSDKInstance;

    /** Called by the host when the page's Activity resumes. */
    public void onActivityResume() {
    }
}
