/* Stand-in for the glasses' Bluetooth SDK: a firmware update task. */
package com.bes.sdk.ota;

import com.bes.sdk.device.HmDevice;
import com.bes.sdk.utils.OTAStatus;

public interface OTATask {

    void setOtaConfig(RemoteOTAConfig config);

    void startDataTransfer(OTADfuInfo info, StatusListener listener);

    void stopDataTransfer();

    interface StatusListener {

        void onOTAStatusChanged(OTAStatus status, HmDevice device);

        void onOTAProgressChanged(int progress, HmDevice device);
    }
}
