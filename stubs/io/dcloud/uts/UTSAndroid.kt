/* Stand-in for the app runtime's UTSAndroid: the host sets the page Activity and app context. */
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {

    private var uniActivity: Activity? = null
    private var appContext: Context? = null

    @JvmStatic
    fun getUniActivity(): Activity? = uniActivity

    @JvmStatic
    fun getAppContext(): Context? = appContext

    @JvmStatic
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    @JvmStatic
    fun setAppContext(context: Context?) {
        appContext = context
    }
}
