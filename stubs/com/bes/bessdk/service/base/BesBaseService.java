/*
 * Stand-in for the glasses' Bluetooth SDK: one plain link to the device.
 * SPP: an RFCOMM socket to the config's service UUID on the classic MAC, read by the worker thread.
 * BLE: GATT to the BLE address; notifications on the config's characteristic (descriptor written),
 * writes to the same characteristic. No key exchange: the TOTA channel is ready once the link is.
 * States passed to onStatusChanged: 666 link up, 444 link failed or lost.
 */
package com.bes.bessdk.service.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.bes.bessdk.connect.BTService;
import com.bes.sdk.device.HmDevice;
import com.bes.sdk.message.BaseMessage;
import com.bes.sdk.utils.DeviceProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class BesBaseService {

    protected static final int STATE_CONNECTED = 666;
    protected static final int STATE_DISCONNECTED = 444;

    protected final String TAG = getClass().getSimpleName();
    protected BesServiceConfig mConfig;
    /** True while the TOTA channel is usable. */
    public volatile boolean totauccess;

    protected final Context mContext;
    private final BesServiceListener mListener;
    private volatile boolean mClosed;
    private BluetoothSocket mSocket;
    private OutputStream mOut;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    private CountDownLatch mWriteDone;
    private volatile boolean mWriteOk;

    public BesBaseService(BesServiceConfig config, BesServiceListener listener, Context context) {
        mConfig = config;
        mListener = listener;
        mContext = context;
    }

    /** Opens the link on a worker thread; the outcome arrives as onStatusChanged(666 or 444). */
    public void startConnect(BesServiceConfig config) {
        mConfig = config;
        mClosed = false;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BTService.linkAddress(config));
        new Thread(() -> {
            if (config.getDeviceProtocol() == DeviceProtocol.PROTOCOL_BLE) {
                mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                runSpp(device);
            }
        }, TAG).start();
    }

    private void runSpp(BluetoothDevice device) {
        InputStream in;
        try {
            mSocket = device.createRfcommSocketToServiceRecord(mConfig.getServiceUUID());
            mSocket.connect();
            in = mSocket.getInputStream();
            mOut = mSocket.getOutputStream();
        } catch (IOException e) {
            Log.w(TAG, "SPP connect failed: " + e.getMessage());
            linkDown();
            return;
        }
        linkUp();
        byte[] buf = new byte[1024];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                onDataReceived(new BaseMessage(Arrays.copyOf(buf, n)));
            }
        } catch (IOException ignored) {
            // the link is gone
        }
        linkDown();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState != BluetoothProfile.STATE_CONNECTED) {
                linkDown();
            } else if (!gatt.requestMtu(512)) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(mConfig.getServiceUUID());
            mCharacteristic = service == null ? null : service.getCharacteristic(mConfig.getCharacteristicsUUID());
            BluetoothGattDescriptor descriptor = mCharacteristic == null ? null
                    : mCharacteristic.getDescriptor(mConfig.getDescriptorUUID());
            if (descriptor == null || !gatt.setCharacteristicNotification(mCharacteristic, true)) {
                linkDown();
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) {
                linkDown();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                linkUp();
            } else {
                linkDown();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mWriteOk = status == BluetoothGatt.GATT_SUCCESS;
            mWriteDone.countDown();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onDataReceived(new BaseMessage(value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Before Android 13 only this one is called.
            onDataReceived(new BaseMessage(characteristic.getValue()));
        }
    };

    private void linkUp() {
        if (mClosed) {
            closeLink();
            return;
        }
        BTService.setLinked(mConfig, true);
        onStatusChanged(mConfig.getDevice(), STATE_CONNECTED, mConfig.getDeviceProtocol());
    }

    /** Link failed or lost; silent after disconnected(). */
    private void linkDown() {
        if (mClosed) {
            return;
        }
        mClosed = true;
        closeLink();
        onStatusChanged(mConfig.getDevice(), STATE_DISCONNECTED, mConfig.getDeviceProtocol());
    }

    private void closeLink() {
        BTService.setLinked(mConfig, false);
        mCharacteristic = null;
        mOut = null;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
        }
    }

    public void onStatusChanged(HmDevice device, int state, DeviceProtocol deviceProtocol) {
        if (state == STATE_CONNECTED) {
            totauccess = true;
            callBackStateChangedMessage(STATE_CONNECTED, "success");
        } else if (state == STATE_DISCONNECTED) {
            totauccess = false;
        }
    }

    /** Each chunk of bytes that arrives; subclasses take them from here. */
    public void onDataReceived(BaseMessage message) {
    }

    /**
     * Writes data; true once written (BLE: the write confirmed within timeout ms).
     */
    public synchronized boolean sendData(byte[] data, long timeout) {
        try {
            if (mConfig.getDeviceProtocol() != DeviceProtocol.PROTOCOL_BLE) {
                OutputStream out = mOut;
                if (out == null) {
                    return false;
                }
                out.write(data);
                out.flush();
                return true;
            }
            BluetoothGattCharacteristic ch = mCharacteristic;
            if (ch == null) {
                return false;
            }
            mWriteDone = new CountDownLatch(1);
            ch.setValue(data);
            ch.setWriteType(mConfig.getIsWithoutResponse()
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            return mGatt.writeCharacteristic(ch) && mWriteDone.await(timeout, TimeUnit.MILLISECONDS) && mWriteOk;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    protected void callBackStateChangedMessage(int msg, String msgStr) {
        mListener.onStateChangedMessage(msg, msgStr, mConfig.getDevice());
    }

    protected void callBackErrorMessage(int msg) {
        mListener.onErrorMessage(msg, mConfig.getDevice());
    }

    /** Closes the link without reporting 444. */
    public void disconnected() {
        mClosed = true;
        totauccess = false;
        closeLink();
    }
}
