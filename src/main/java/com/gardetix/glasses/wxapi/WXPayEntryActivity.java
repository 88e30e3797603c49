/*
 * Adds nothing to the library's payment callback activity; all behavior is inherited.
 */
package com.gardetix.glasses.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
