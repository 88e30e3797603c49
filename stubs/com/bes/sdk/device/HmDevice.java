/* Stand-in for the glasses' Bluetooth SDK: a found or chosen device (reaches JS as JSON through its getters). */
package com.bes.sdk.device;

import com.bes.sdk.utils.DeviceProtocol;

public class HmDevice {

    private String deviceName;
    private String deviceMAC;
    private String bleAddress;
    private int rssi;
    private DeviceProtocol preferredProtocol;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceMAC() {
        return deviceMAC;
    }

    public void setDeviceMAC(String deviceMAC) {
        this.deviceMAC = deviceMAC;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public void setBleAddress(String bleAddress) {
        this.bleAddress = bleAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public DeviceProtocol getPreferredProtocol() {
        return preferredProtocol;
    }

    public void setPreferredProtocol(DeviceProtocol preferredProtocol) {
        this.preferredProtocol = preferredProtocol;
    }
}
