/*
 * Turns BluetoothController callbacks into one JoystickConnection on the USBJoyService. The first
 * completed handshake creates and registers the connection, and each received payload is fitted to
 * a 32-byte report and fed to it. A disconnect unregisters the connection and clears the field,
 * which is the only state these callbacks share. Data arriving before a handshake or after a
 * disconnect finds the field null and is dropped.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothDevice;

/**
 * The service's receiver of BluetoothController events. Once the peer has completed the handshake
 * it is listed as a controller, and each payload it sends is pushed into that connection as a
 * 32-byte report; when the link drops, the controller is removed.
 */
class BleDeviceListener implements ServiceListener {
    /** The peer has no USB IDs; its profile is kept under the link's service and characteristic. */
    private static final int VENDOR_ID = 0xFFE0;
    private static final int PRODUCT_ID = 0xFFE1;
    final USBJoyService service;
    JoystickConnection connection;

    BleDeviceListener(USBJoyService service) {
        this.service = service;
    }

    @Override
    public void onHandshakeComplete(BluetoothDevice device) {
        // A second handshake while a connection exists is ignored, so one peer is never registered
        // twice.
        if (connection == null) {
            connection = new JoystickConnection(service, null, null, null, null, null, device.getName(), VENDOR_ID,
                    PRODUCT_ID, 0, false, true, false, false, false, false, false, false, false, -1);
            service.addConnection(connection);
        }
    }

    @Override
    public void onDeviceSelected(BluetoothDevice device) {
    }

    @Override
    public void onConnected(BluetoothDevice device) {
    }

    @Override
    public void onDataReceived(byte[] data) {
        if (connection != null) {
            // A fresh fixed-size buffer for each payload: a 10-byte payload leaves bytes 10-31
            // zero, and a 40-byte payload is cut to its first 32 bytes, so the connection never
            // sees bytes left over from an earlier report.
            byte[] report = new byte[32];
            System.arraycopy(data, 0, report, 0, Math.min(data.length, report.length));
            connection.processRawBytes(report);
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
    }

    @Override
    public void onDisconnected() {
        if (connection != null) {
            service.removeConnection(connection);
            // Cleared so that a later handshake builds and registers a new connection.
            connection = null;
        }
    }

    @Override
    public void onDiscoveryFinished() {
    }
}
