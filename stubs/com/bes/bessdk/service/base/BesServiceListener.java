/* Stand-in for the glasses' Bluetooth SDK: what a service reports to its owner. */
package com.bes.bessdk.service.base;

import com.bes.sdk.device.HmDevice;

public interface BesServiceListener {

    void onTotaConnectState(boolean result, HmDevice hmDevice);

    void onErrorMessage(int msg, HmDevice hmDevice);

    void onStateChangedMessage(int msg, String msgStr, HmDevice hmDevice);

    void onSuccessMessage(int msg, HmDevice hmDevice);
}
