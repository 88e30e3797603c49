/*
 * Adds nothing to the library's OAuth callback activity; all behavior is inherited.
 */
package com.gardetix.glasses.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
