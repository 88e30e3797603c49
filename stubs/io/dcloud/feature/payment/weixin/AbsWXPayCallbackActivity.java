/* Stand-in for the app runtime's pay callback activity: a plain Activity. */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public class AbsWXPayCallbackActivity extends Activity {
}
