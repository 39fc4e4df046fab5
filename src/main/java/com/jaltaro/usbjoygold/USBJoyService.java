/*
 * Acts as the hub between input sources and their consumers. USB attach, detach and permission
 * broadcasts, and NativeFunctions callbacks, create or remove JoystickConnection objects in
 * joysticks, while each connection's reader calls sendMessage. Every report then reaches
 * handleReport on the main looper, where it is decoded into triggered mappings and handed to the
 * IME and the main screen; device-list changes and toasts travel through the same handler. The IME
 * and the screen attach by setting ime and center, and sendData fans output back to every USB,
 * classic Bluetooth and BLE link.
 */
package com.jaltaro.usbjoygold;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.jaltaro.joy2touchgold.TouchOverlay;

import java.util.Vector;

/**
 * The app's service: it keeps one JoystickConnection per controller (USB devices, and the HID
 * devices NativeFunctions reports), turns their report bundles into ButtonMapping events on the
 * main thread for the bound IME and the main screen, and holds touch control, the Wii remotes and
 * the microphone. USBJoyIME starts and binds it; the main screen binds it too.
 */
public class USBJoyService extends Service {
    /**
     * Action of the PendingIntent given to requestPermission; the receiver below reads it as the
     * user's answer.
     */
    private static final String ACTION_USB_PERMISSION = "com.jaltaro.usbjoygold.USB_PERMISSION";
    /** Message kinds of the main-thread handler; connections send theirs with what 0. */
    private static final int MSG_DEVICES_CHANGED = 1;
    private static final int MSG_SHOW_TEXT = 2;

    /** KeyCodes table of the key picker, 0 to 3. */
    public static int keyLayout;
    /** 0 sends Android key events; 1, 2 and 3 send to the native virtual device. */
    public static int injectMode;
    /** Rescales stick readings to +-128 from their calibrated range. */
    public boolean scaleAxes;
    /** Keys 231 to 237 act as hotkeys. */
    public boolean hotkeysEnabled = true;
    /** The IME sends its keys to the controller instead of the focused field. */
    public boolean forwardKeys;
    public USBJoyIME ime;
    public USBJoystickCenter center;
    /**
     * Single calls on the Vector are synchronized; the loops below also hold the vector's own
     * lock, so that they do not race an add or remove coming from another thread.
     */
    public final Vector<JoystickConnection> joysticks = new Vector<JoystickConnection>();
    public TouchOverlay touchControl;
    public WiiManager wiiManager;
    public Microphone microphone;
    /** Classic Bluetooth links made by BluetoothDeviceManager, and the BLE link it starts. */
    public final Vector<BluetoothService> bluetoothLinks = new Vector<BluetoothService>();
    public BluetoothController ble;

    private final IBinder binder = new LocalBinder();
    private UsbManager usbManager;
    private Handler handler;

    public class LocalBinder extends Binder {
        public USBJoyService getService() {
            return USBJoyService.this;
        }
    }

    /**
     * Handles the three registered actions; a broadcast without a device extra is ignored for all
     * of them.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                addUsbDevice(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                // Detach is matched through findUsbConnection, which compares device names rather
                // than object identity.
                JoystickConnection c = findUsbConnection(device);
                if (c != null) {
                    removeConnection(c);
                }
            } else if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // A refusal leaves the device unopened; it is asked for again only when
                // addUsbDevice runs for it once more, as on the next attach.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    addUsbDevice(device);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, so report handling, IME calls, screen updates and toasts run
        // on the UI thread whichever thread posts.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DEVICES_CHANGED) {
                    if (center != null) center.onDevicesChanged();
                } else if (msg.what == MSG_SHOW_TEXT) {
                    Toast.makeText(USBJoyService.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                } else {
                    // Any other what, including the connections' 0, is a report bundle whose obj
                    // is the sending connection.
                    handleReport((JoystickConnection) msg.obj, msg.getData());
                }
            }
        };
        wiiManager = new WiiManager();
        microphone = new Microphone();
        // The handler and these three are made before the USB scan at the end, since addConnection
        // uses handler and wiiManager and, in inject modes 1 to 3, touchControl's injector.
        touchControl = new TouchOverlay(this);

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // From Android 13 a runtime receiver must state whether other apps may send to it; this
        // one is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
        if (usbManager != null) {
            // Controllers already plugged in when the service starts get no attach broadcast, so
            // they are picked up here.
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                addUsbDevice(device);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so that no attach can add a connection while the rest is torn down.
        unregisterReceiver(usbReceiver);
        // Loops on the head instead of iterating, because removeConnection takes each element out
        // of the vector.
        while (!joysticks.isEmpty()) {
            removeConnection(joysticks.get(0));
        }
        if (microphone.active) {
            microphone.stop();
        }
        touchControl.stop();
        for (BluetoothService link : bluetoothLinks) {
            link.destroy();
        }
        if (ble != null) {
            ble.stopGattServer();
            ble.destroy();
        }
        super.onDestroy();
    }

    /**
     * Opens a USB controller, asking the user for permission first where Android requires it.
     * Only devices with an interrupt IN endpoint are read; the OUT endpoint is written to and is
     * null if the device has none.
     */
    void addUsbDevice(UsbDevice device) {
        // Devices already open are skipped, so repeated attach or permission broadcasts never make
        // a second connection.
        if (usbManager == null || findUsbConnection(device) != null) {
            return;
        }
        // Only the first interface with an interrupt IN endpoint is used; the method returns after
        // it whatever the outcome.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            UsbEndpoint readEp = null;
            UsbEndpoint writeEp = null;
            for (int e = 0; e < iface.getEndpointCount(); e++) {
                UsbEndpoint ep = iface.getEndpoint(e);
                // The read endpoint must be an interrupt IN; the write endpoint is the first OUT
                // endpoint of any transfer type.
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (readEp == null && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) readEp = ep;
                } else if (writeEp == null) {
                    writeEp = ep;
                }
            }
            if (readEp == null) {
                continue;
            }
            // Without permission the method stops here; the permission broadcast calls it again
            // once the user grants access.
            if (!usbManager.hasPermission(device)) {
                Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
                // FLAG_MUTABLE, required to be stated from Android 12, lets the system add the
                // device and granted extras that onReceive reads.
                usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, permission,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                return;
            }
            UsbDeviceConnection usb = usbManager.openDevice(device);
            if (usb == null) {
                return;
            }
            // Passing true for force detaches a kernel driver bound to the interface so that this
            // app can read it.
            usb.claimInterface(iface, true);
            // getProductName can return null, so the device path stands in as the name.
            String name = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
            addConnection(new JoystickConnection(this, device, iface, usb, readEp, writeEp, name,
                    device.getVendorId(), device.getProductId(), 0, false, false, false, false, false,
                    false, false, false, false, -1));
            return;
        }
    }

    /**
     * Matches by device name under the vector lock; connections with no UsbDevice, such as native
     * ones, never match.
     */
    private JoystickConnection findUsbConnection(UsbDevice device) {
        synchronized (joysticks) {
            for (JoystickConnection c : joysticks) {
                if (c.device != null && c.device.getDeviceName().equals(device.getDeviceName())) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Keeps and starts a connection, with its buffers built at the length of its profile.
     */
    public void addConnection(JoystickConnection c) {
        // Buffers and the virtual device are set up before the connection is listed, and reading
        // starts only after it is in joysticks, since handleReport drops reports of unlisted
        // connections.
        c.rebuildBuffers();
        createVirtualDevice(c);
        joysticks.add(c);
        wiiManager.add(c);
        c.startMode2();
        // Posted rather than called, so the screen's list is updated on the main thread even when
        // a connection is added from another thread.
        handler.sendEmptyMessage(MSG_DEVICES_CHANGED);
    }

    /**
     * The options menu's key output. In modes 1 to 3 each connection, and each one added later,
     * gets a native virtual device.
     */
    public void setInjectMode(int mode) {
        // Mode 0 creates nothing and leaves existing modeIndex values as they are.
        injectMode = mode;
        synchronized (joysticks) {
            for (JoystickConnection c : joysticks) {
                createVirtualDevice(c);
            }
        }
    }

    /**
     * In modes 1 to 3, creates a native virtual device with the mode as its index and keeps the
     * number it returns in modeIndex, to which the IME sends the connection's keys.
     */
    private void createVirtualDevice(JoystickConnection c) {
        if (injectMode != 0) {
            // Runs again on each mode change, so a connection gets a new virtual device and the
            // new number replaces the old one.
            c.modeIndex = touchControl.injector.NativeCreateVirtualDevice(injectMode);
        }
    }

    /**
     * Stops and drops a connection. Its pressed mappings go to the IME released, so that the keys
     * they hold go up and are free for the controller when it is back.
     */
    public void removeConnection(JoystickConnection c) {
        // The reader is stopped first so no new report is queued for this connection; reports
        // already queued are dropped by handleReport once it has left joysticks.
        c.stopThread();
        joysticks.remove(c);
        Vector<ButtonMapping> released = new Vector<ButtonMapping>();
        for (ButtonMapping m : c.entries) {
            if (m.pressed) {
                m.pressed = false;
                m.changed = true;
                // The stick direction flags are cleared too, so no direction stays held after
                // removal.
                m.leftActive = m.rightActive = m.upActive = m.downActive = false;
                released.add(m);
            }
        }
        if (ime != null) ime.handleKeyEvents(c, released, false);
        wiiManager.remotes.remove(c);
        // Only USB connections are closed here; native ones were built with no usbConnection.
        if (c.usbConnection != null) {
            c.usbConnection.close();
        }
        handler.sendEmptyMessage(MSG_DEVICES_CHANGED);
    }

    /**
     * Hands a connection's bundle to the main thread. The report bytes are copied here, since
     * some readers reuse their array for the next report.
     */
    public boolean sendMessage(Message m) {
        // usbBytes is the key the readers put the report under; bundles without it pass through
        // unchanged.
        byte[] report = m.getData().getByteArray("usbBytes");
        if (report != null) {
            m.getData().putByteArray("usbBytes", report.clone());
        }
        // Returns false when the main looper is exiting and the message cannot be queued.
        return handler.sendMessage(m);
    }

    private void handleReport(JoystickConnection conn, Bundle data) {
        // Reports queued before the connection was removed are ignored here.
        if (!joysticks.contains(conn)) {
            return;
        }
        // A battery bundle carries no report, so handling ends after the screen is told.
        if (data.containsKey("battery_level")) {
            if (center != null) center.updateBatteryLevel(conn, data.getInt("battery_level"));
            return;
        }
        byte[] report = data.getByteArray("usbBytes");
        if (report == null) {
            // The stopped message: the reader ended by itself, so the connection goes.
            if (data.getInt("state") == 3) removeConnection(conn);
            return;
        }
        // The triggered mappings go to the IME first and to the screen second, both on this
        // thread.
        Vector<ButtonMapping> ev = conn.collectTriggeredEntries(report);
        if (ime != null) ime.handleKeyEvents(conn, ev, false);
        if (center != null) center.onDataReceived(conn, report, ev);
        // previousReport is updated only after both consumers ran, so during their calls it still
        // holds the report before; learnMapping uses it as its base.
        conn.previousReport = report;
    }

    /**
     * The IME's forwarded key, {1, keycode, press}, to the OUT endpoint of each USB controller.
     */
    public void sendData(byte[] data) {
        // Each write waits up to 100 ms on the caller's thread while the vector lock is held, so
        // one slow device delays the next.
        synchronized (joysticks) {
            for (JoystickConnection c : joysticks) {
                if (c.usbConnection != null && c.writeEndpoint != null) {
                    c.usbConnection.bulkTransfer(c.writeEndpoint, data, data.length, 100);
                }
            }
        }
        // Bluetooth links: length-prefixed on each connected classic socket, and to the BLE peer.
        for (BluetoothService link : bluetoothLinks) {
            link.write(data);
        }
        if (ble != null) {
            ble.sendData(data);
        }
    }

    /**
     * Shows text to the user as a toast; callable from any thread. The two ints are not used.
     */
    public void showMessage(String text, int a, int b) {
        // obtainMessage puts the text in obj; the main handler casts it back and shows a short
        // toast.
        handler.obtainMessage(MSG_SHOW_TEXT, text).sendToTarget();
    }

    /**
     * NativeFunctions reports an input device (type 0xFF): it becomes a connection fed by
     * processPacket, found again by its nativeIndex.
     */
    public void handleRawEvent(String path, int vendorId, int productId, int joyIndex) {
        synchronized (joysticks) {
            for (JoystickConnection c : joysticks) {
                // isCustomBuffer marks native devices; an index already listed means a repeated
                // report, which is ignored.
                if (c.isCustomBuffer && c.nativeIndex == joyIndex) {
                    return;
                }
            }
        }
        addConnection(new JoystickConnection(this, null, null, null, null, null, path, vendorId, productId, 0,
                false, false, false, false, false, false, false, false, true, joyIndex));
    }

    /**
     * NativeFunctions reports (type 0xFE) that the device of this connection is gone; null when
     * it had none.
     */
    public void handleDeviceEvent(JoystickConnection c) {
        if (c != null) {
            removeConnection(c);
        }
    }
}
