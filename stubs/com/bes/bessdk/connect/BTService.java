/* Stand-in for the glasses' Bluetooth SDK: which devices a service holds a live link to. */
package com.bes.bessdk.connect;

import android.content.Context;

import com.bes.bessdk.BesSdkConstants.BesConnectState;
import com.bes.bessdk.service.base.BesServiceConfig;
import com.bes.sdk.utils.DeviceProtocol;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BTService {

    private static final Set<String> sLinks = ConcurrentHashMap.newKeySet();

    /** The address a config links to: the BLE address for BLE, the classic MAC for SPP. */
    public static String linkAddress(BesServiceConfig config) {
        return config.getDeviceProtocol() == DeviceProtocol.PROTOCOL_BLE
                ? config.getDevice().getBleAddress() : config.getDevice().getDeviceMAC();
    }

    /** Called by the services as their links come up (true) and go (false). */
    public static void setLinked(BesServiceConfig config, boolean live) {
        if (live) {
            sLinks.add(linkAddress(config));
        } else {
            sLinks.remove(linkAddress(config));
        }
    }

    public static BesConnectState getDeviceConnectState(Context context, BesServiceConfig config) {
        return sLinks.contains(linkAddress(config)) ? BesConnectState.BES_CONNECT : BesConnectState.BES_CONNECT_NOT;
    }
}
