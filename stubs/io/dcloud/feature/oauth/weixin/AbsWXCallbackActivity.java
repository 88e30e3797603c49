/* Stand-in for the app runtime's login callback activity: a plain Activity. */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
