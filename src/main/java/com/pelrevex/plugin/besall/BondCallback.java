/*
 * Declares the callbacks a listener receives as Bluetooth power, bonding and A2DP connection state
 * change, each given the affected BluetoothDevice.
 */
package com.pelrevex.plugin.besall;

import android.bluetooth.BluetoothDevice;

public interface BondCallback {
    void onBluetoothClose(BluetoothDevice device);

    void onBluetoothOpen(BluetoothDevice device);

    void startBond(BluetoothDevice device);

    void BondSuccess(BluetoothDevice device);

    void BondFailed(BluetoothDevice device);

    void onA2dpConnected(BluetoothDevice device);

    void onA2dpDisconnected(BluetoothDevice device);
}
