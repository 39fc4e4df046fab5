/*
 * Makes an outgoing Bluetooth RFCOMM connection to one device. The constructor creates a secure or
 * insecure socket for that device. run stops any discovery, connects, and then reports either
 * connectionFailed or connected to the service. cancel closes the socket from another thread to
 * abort a connect still in progress.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

class ConnectThread extends Thread {
    final BluetoothService bluetoothService;
    private String socketType;
    private final BluetoothDevice device;
    private final BluetoothSocket socket;

    public ConnectThread(BluetoothService service, BluetoothDevice btDevice, boolean secure) {
        super();
        bluetoothService = service;
        device = btDevice;
        socketType = secure ? "Secure" : "Insecure";
        BluetoothSocket tmp = null;
        try {
            // The secure and insecure variants use the two UUIDs that AcceptThread listens on.
            tmp = secure ? btDevice.createRfcommSocketToServiceRecord(BluetoothService.secureUuid) : btDevice.createInsecureRfcommSocketToServiceRecord(BluetoothService.insecureUuid);
        } catch (IOException e) {
            if (service.debug)
                Log.e("BTService", "Socket Type: " + socketType + "create() failed", e);
        }
        socket = tmp;
    }

    /**
     * Closing the socket while run is blocked in connect makes connect throw, which leads to
     * connectionFailed.
     */
    public void cancel() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            if (bluetoothService.debug)
                Log.e("BTService", "close() of connect " + socketType + " socket failed", e);
        }
    }

    @Override
    public void run() {
        setName("ConnectThread" + socketType);
        // Discovery is cancelled first because an ongoing scan slows down an RFCOMM connect on
        // Android.
        if (bluetoothService.adapter != null && bluetoothService.adapter.isDiscovering()) {
            bluetoothService.adapter.cancelDiscovery();
        }
        // No socket could be made (for example the adapter is off): the connect has failed.
        if (socket == null) {
            bluetoothService.connectionFailed();
            return;
        }
        try {
            // connect blocks until the link is up or fails. On failure the socket is closed before
            // connectionFailed is reported.
            socket.connect();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ee) {
                if (bluetoothService.debug)
                    Log.e("BTService", "unable to close() " + socketType + " socket during connection failure", ee);
            }
            bluetoothService.connectionFailed();
            return;
        }
        synchronized (bluetoothService) {
            // Clears the service's reference to this thread under the service lock before the
            // connection is handed over.
            bluetoothService.connectThread = null;
        }
        bluetoothService.connected(socket, device, socketType);
    }
}
