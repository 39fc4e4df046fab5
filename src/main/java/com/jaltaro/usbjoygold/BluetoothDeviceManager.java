/*
 * Sets up Bluetooth controllers for USBJoyService. search and scanBle both pass through startBle,
 * which stops at the runtime permission check and otherwise creates the shared BLE link once.
 * search then opens a classic BluetoothService picker, and scanBle switches the BLE link to client
 * scanning. The link's callback later leads to connect, which wraps the socket streams in a stream
 * JoystickConnection typed by device name, or to handleDiscoveryFinished, which falls back to
 * listening. bluetoothService always points at the newest classic link, which is also kept in
 * parent.bluetoothLinks.
 */
package com.jaltaro.usbjoygold;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Vector;

/**
 * Brings classic Bluetooth controllers to the service: search shows BluetoothService's picker, and
 * the device picked there (or one that connects to us) is read as a stream JoystickConnection.
 * The first search or BLE scan also starts the service's BLE link as a GATT server, which the BLE
 * scan then turns into a GATT client.
 */
public class BluetoothDeviceManager {
    final USBJoyService parent;
    BluetoothService bluetoothService;
    String deviceName;
    BluetoothDevice device;

    public BluetoothDeviceManager(USBJoyService parent) {
        this.parent = parent;
    }

    /**
     * A previous search that did not connect is closed, so only one picker and receiver remain.
     */
    public void search(Activity activity) {
        // Without permissions nothing is torn down or created; the request has been made, and the
        // user searches again.
        if (!startBle(activity)) {
            return;
        }
        // Iterates over a copy because links are removed from parent.bluetoothLinks inside the
        // loop, and removing from the Vector being iterated would throw
        // ConcurrentModificationException.
        for (BluetoothService link : new Vector<BluetoothService>(parent.bluetoothLinks)) {
            // Connected links are kept, so a controller already in use survives a new search.
            if (link.state != BluetoothService.STATE_CONNECTED) {
                link.destroy();
                parent.bluetoothLinks.remove(link);
            }
        }
        // The adapter keeps its name: both classes rename it to the name they are given.
        String name = BluetoothAdapter.getDefaultAdapter().getName();
        bluetoothService = new BluetoothService(parent, name, new DeviceCallback(this));
        parent.bluetoothLinks.add(bluetoothService);
        // Posted after the constructor's CreateDialogTask, so the picker exists when the scan
        // starts and shows it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bluetoothService.start(true);
            }
        });
    }

    /**
     * Missing Bluetooth permissions are asked for first, and false returned; the user then tries
     * again. The first time, the service's BLE link is made and started as a GATT server.
     */
    boolean startBle(Activity activity) {
        // Android 12 (S) and later need the three Bluetooth runtime permissions; older versions
        // need fine location instead to get scan results.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE"}
                : new String[]{"android.permission.ACCESS_FINE_LOCATION"};
        // Before M (API 23) permissions are granted at install, so the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    // The whole set is requested as soon as any one is missing, with request code
                    // 0; the result is not awaited here.
                    activity.requestPermissions(permissions, 0);
                    return false;
                }
            }
        }
        // Created only once and kept on the service, so later searches and scans reuse the same
        // BLE link and its BleDeviceListener.
        if (parent.ble == null) {
            parent.ble = new BluetoothController(parent, BluetoothAdapter.getDefaultAdapter().getName(), new BleDeviceListener(parent));
            parent.ble.startGattServer();
        }
        return true;
    }

    /**
     * The options menu's BLE scan: the BLE link turns from GATT server to client and scans,
     * showing its picker; a device picked there and its characteristic make a controller.
     */
    public void scanBle(Activity activity) {
        if (startBle(activity)) {
            // The server is stopped before scanning; startBle may have started it during this same
            // call.
            parent.ble.stopGattServer();
            parent.ble.startScanning(true);
        }
    }

    /**
     * The socket is connected and its streams are on bluetoothService: they become the stream
     * pair of a new connection, whose IDs pick the JoystickConnection loop that reads it. The Wii
     * Remote and the DualShock 4 are known by their names; any other controller is read as a HID
     * gamepad report (A1 01, four axes, hat, two button bytes) by the F503:0103 loop.
     */
    void connect() {
        // Default IDs for any name not recognised below, including a null name.
        int vendorId = 0xF503;
        int productId = 0x0103;
        // The null check is needed because startsWith on null throws; the equals call on the
        // literal below already copes with null.
        if (deviceName != null && deviceName.startsWith("Nintendo RVL-CNT-01")) {
            vendorId = 0x057E;
            productId = 0x0306;
        } else if ("Wireless Controller".equals(deviceName)) {
            vendorId = 0x054C;
            productId = 0x09C4;
        }
        // The socket travels with its streams, so the connection holds the socket alongside the
        // streams it reads.
        StreamPair streams = new StreamPair();
        streams.socket = bluetoothService.socket;
        streams.input = bluetoothService.inputStream;
        streams.output = bluetoothService.outputStream;
        JoystickConnection conn = new JoystickConnection(parent, null, null, null, null, null, deviceName,
                vendorId, productId, 0, false, false, true, false, false, false, false, false, false, -1);
        conn.streams = streams;
        parent.addConnection(conn);
    }

    /**
     * BluetoothService reports this whenever a scan ends. If nothing was picked from it
     * (STATE_SCANNED), the service waits for the controller to connect to this device instead.
     */
    void handleDiscoveryFinished() {
        // Any other state, such as connected, leaves the link alone, so a scan that ends after a
        // pick does not start listening.
        if (bluetoothService.state == BluetoothService.STATE_SCANNED) {
            bluetoothService.startListening(true);
        }
    }
}
