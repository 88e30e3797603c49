/*
 * Stand-in for the glasses' Bluetooth SDK's scanner. BLE: the adapter's LE scanner, every result reported.
 * SPP: classic discovery in rounds; each device found is reported, devices seen in the last round but not
 * in the one just finished are reported offline, then the next round starts.
 */
package com.bes.bessdk.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.bes.sdk.device.HmDevice;
import com.bes.sdk.scan.ScanManager;
import com.bes.sdk.utils.DeviceProtocol;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class BesScanManager implements ScanManager {

    private final Context mContext;
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private ScanListener mListener;
    private BluetoothLeScanner mLeScanner;
    private boolean mDiscovering;
    private Map<String, HmDevice> mLastRound = new HashMap<>();
    private Map<String, HmDevice> mRound = new HashMap<>();

    public BesScanManager(Context context) {
        mContext = context;
    }

    @Override
    public void startScan(Collection<DeviceProtocol> protocols, ScanListener listener, List<ScanFilter> filters) {
        mListener = listener;
        if (!mAdapter.isEnabled()) {
            listener.onScanFailed("蓝牙未开启");
            return;
        }
        if (protocols.contains(DeviceProtocol.PROTOCOL_BLE)) {
            mLeScanner = mAdapter.getBluetoothLeScanner();
            if (mLeScanner == null) {
                listener.onScanFailed("BLE扫描不可用");
            } else {
                mLeScanner.startScan(filters, new ScanSettings.Builder().build(), mLeCallback);
            }
        }
        if (protocols.contains(DeviceProtocol.PROTOCOL_SPP)) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            if (Build.VERSION.SDK_INT >= 33) {
                mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, filter);
            }
            mDiscovering = true;
            startRound();
        }
    }

    @Override
    public void stopScan(Collection<DeviceProtocol> protocols) {
        if (mLeScanner != null) {
            mLeScanner.stopScan(mLeCallback);
            mLeScanner = null;
        }
        if (mDiscovering) {
            mDiscovering = false;
            mContext.unregisterReceiver(mReceiver);
            mAdapter.cancelDiscovery();
        }
    }

    private void startRound() {
        if (!mAdapter.startDiscovery()) {
            mListener.onScanFailed("经典蓝牙扫描启动失败");
        }
    }

    private final ScanCallback mLeCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            HmDevice hmDevice = new HmDevice();
            hmDevice.setDeviceName(name != null ? name : device.getName());
            // An LE scan sees one address; it is also the one to bond with.
            hmDevice.setBleAddress(device.getAddress());
            hmDevice.setDeviceMAC(device.getAddress());
            hmDevice.setRssi(result.getRssi());
            hmDevice.setPreferredProtocol(DeviceProtocol.PROTOCOL_BLE);
            mListener.onScanResult(hmDevice);
        }

        @Override
        public void onScanFailed(int errorCode) {
            mListener.onScanFailed("BLE扫描失败: " + errorCode);
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                HmDevice hmDevice = new HmDevice();
                hmDevice.setDeviceName(name != null ? name : device.getName());
                hmDevice.setDeviceMAC(device.getAddress());
                hmDevice.setRssi(intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
                hmDevice.setPreferredProtocol(DeviceProtocol.PROTOCOL_SPP);
                mRound.put(device.getAddress(), hmDevice);
                mListener.onScanResult(hmDevice);
            } else {
                for (Map.Entry<String, HmDevice> e : mLastRound.entrySet()) {
                    if (!mRound.containsKey(e.getKey())) {
                        mListener.onDeviceOffline(e.getValue());
                    }
                }
                mLastRound = mRound;
                mRound = new HashMap<>();
                startRound();
            }
        }
    };
}
