package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth callbacks for BluetoothDeviceManager. Only a made connection, the end of a scan and
 * connection failure are acted on; the rest are ignored.
 */
class DeviceCallback implements BluetoothCallback {
    final BluetoothDeviceManager owner;

    DeviceCallback(BluetoothDeviceManager owner) {
        this.owner = owner;
    }

    @Override
    public void onDeviceSelected(BluetoothDevice device) {
    }

    @Override
    public void onBondingStarted(BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        // The name and device are stored before connect() so the manager has them when it
        // connects.
        this.owner.deviceName = device.getName();
        this.owner.device = device;
        this.owner.connect();
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
    }

    @Override
    public void onDiscoveryFinished() {
        this.owner.handleDiscoveryFinished();
    }

    @Override
    public void onConnectionFailed() {
        this.owner.parent.center.handleConnectionFailed();
    }

    @Override
    public void onDataReceived(final byte[] data) {
    }
}
