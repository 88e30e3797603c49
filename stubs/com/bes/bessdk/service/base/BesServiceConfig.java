/* Stand-in for the glasses' Bluetooth SDK: what a service connects to and how. */
package com.bes.bessdk.service.base;

import com.bes.sdk.device.HmDevice;
import com.bes.sdk.utils.DeviceProtocol;

import java.util.UUID;

public class BesServiceConfig {

    private HmDevice device;
    private DeviceProtocol deviceProtocol;
    private UUID serviceUUID;
    private UUID characteristicsUUID;
    private UUID descriptorUUID;
    private boolean totaConnect;
    private boolean isWithoutResponse;

    public HmDevice getDevice() {
        return device;
    }

    public void setDevice(HmDevice device) {
        this.device = device;
    }

    public DeviceProtocol getDeviceProtocol() {
        return deviceProtocol;
    }

    public void setDeviceProtocol(DeviceProtocol deviceProtocol) {
        this.deviceProtocol = deviceProtocol;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(UUID serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public UUID getCharacteristicsUUID() {
        return characteristicsUUID;
    }

    public void setCharacteristicsUUID(UUID characteristicsUUID) {
        this.characteristicsUUID = characteristicsUUID;
    }

    public UUID getDescriptorUUID() {
        return descriptorUUID;
    }

    public void setDescriptorUUID(UUID descriptorUUID) {
        this.descriptorUUID = descriptorUUID;
    }

    public boolean getTotaConnect() {
        return totaConnect;
    }

    public void setTotaConnect(boolean totaConnect) {
        this.totaConnect = totaConnect;
    }

    /** For the vendor's key exchange; the plain stand-in links carry none, so it is not kept. */
    public void setUseTotaV2(boolean useTotaV2) {
    }

    /** BLE writes without response when true. */
    public boolean getIsWithoutResponse() {
        return isWithoutResponse;
    }

    public void setIsWithoutResponse(boolean isWithoutResponse) {
        this.isWithoutResponse = isWithoutResponse;
    }

    /** The three below are the vendor update protocol's options; the plain transfer does not use them. */
    public void setUSER_FLAG(int userFlag) {
    }

    public void setCurUpgateType(int curUpgateType) {
    }

    public void setCurUser(int curUser) {
    }
}
