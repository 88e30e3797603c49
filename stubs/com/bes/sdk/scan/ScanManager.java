/* Stand-in for the glasses' Bluetooth SDK: device scanning. */
package com.bes.sdk.scan;

import android.bluetooth.le.ScanFilter;

import com.bes.sdk.device.HmDevice;
import com.bes.sdk.utils.DeviceProtocol;

import java.util.Collection;
import java.util.List;

public interface ScanManager {

    /**
     * Scans with every protocol for which protocols.contains(...) is true. The filters apply to
     * the BLE scan (null: none).
     */
    void startScan(Collection<DeviceProtocol> protocols, ScanListener listener, List<ScanFilter> filters);

    void stopScan(Collection<DeviceProtocol> protocols);

    interface ScanListener {

        void onScanResult(HmDevice device);

        void onDeviceOffline(HmDevice device);

        void onScanFailed(String error);
    }
}
