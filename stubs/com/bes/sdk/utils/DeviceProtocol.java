/* Stand-in for the glasses' Bluetooth SDK: link protocols; getValue() is the ordinal, which initBleSDK stores. */
package com.bes.sdk.utils;

public enum DeviceProtocol {
    PROTOCOL_BLE,
    PROTOCOL_SPP;

    public int getValue() {
        return ordinal();
    }
}
