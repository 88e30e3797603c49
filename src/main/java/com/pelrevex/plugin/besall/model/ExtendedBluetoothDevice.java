package com.pelrevex.plugin.besall.model;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth device as JS sees it: its name and address, taken when the object is built.
 */
public class ExtendedBluetoothDevice {

    private final String name;

    private final String address;

    public ExtendedBluetoothDevice(BluetoothDevice device) {
        this.name = device.getName();
        this.address = device.getAddress();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
