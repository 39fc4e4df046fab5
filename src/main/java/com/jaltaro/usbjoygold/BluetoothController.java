/*
 * Runs the phone's Bluetooth either as a GATT client that discovers and connects to devices, or as
 * a GATT server that hosts one service and advertises it. On the client side, startScanning starts
 * discovery, and the receiver registered in the constructor gets the discovery broadcasts. The int
 * state then moves through SCANNING, SELECTING, CONNECTING and CONNECTED, and updateDialog
 * retitles, shows or dismisses the device dialog for each step. The callbacks, list adapters and
 * click listeners are separate classes that are handed this instance, so they share its fields.
 * destroy undoes the receiver registration and releases the gatt.
 */
package com.jaltaro.usbjoygold;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.WindowManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class BluetoothController {
    private static final String TAG = "BTLEService";
    static final int STATE_IDLE = 0;
    static final int STATE_ADVERTISING = 1;
    static final int STATE_SCANNING = 2;
    static final int STATE_SELECTING = 3;
    static final int STATE_CONNECTING = 6;
    static final int STATE_CONNECTED = 7;
    /**
     * Used both for the service the server hosts and for the UUID carried in the advertisement.
     */
    public static UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    boolean debug = false;
    BluetoothAdapter bluetoothAdapter;
    /**
     * The same list object the characteristic adapter displays, so changing it changes what that
     * dialog lists.
     */
    List characteristics;
    boolean discovering = false;
    BluetoothGatt gatt;
    BluetoothGattServer gattServer;
    Context context;
    DeviceAdapter deviceAdapter;
    CharacteristicAdapter characteristicAdapter;
    ServiceListener listener;
    BluetoothGattCharacteristic serviceCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    BluetoothDevice serverDevice;
    boolean serverRunning = false;
    /**
     * Holds one of the STATE_ constants. updateDialog branches on it, so it must be set before
     * each updateDialog call.
     */
    int state = STATE_IDLE;
    /**
     * Shared with the device adapter and returned by getDevices, so clearing it here also empties
     * the dialog list.
     */
    Vector foundDevices = new Vector();
    BluetoothDevice connectedDevice;
    private BluetoothManager bluetoothManager;
    Dialog deviceDialog;
    Dialog characteristicDialog;
    int textColor = Color.BLACK;
    int detailColor = Color.BLACK;
    int backgroundColor = Color.LTGRAY;
    int selectedColor = Color.GRAY;
    /**
     * Runnables posted here run on the main thread, which is where the dialogs are dismissed and
     * shown after a connection.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());
    private ListView deviceListView;
    private ListView characteristicListView;
    private final BroadcastReceiver discoveryReceiver = new LeDiscoveryReceiver(this);
    private final BluetoothGattCallback gattCallback = new GattCallback(this);
    private BluetoothGattServerCallback gattServerCallback = new ServerCallback(this);
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback advertiseCallback = new AdvertiseListener(this);
    /**
     * Address of the device the current gatt was opened for. connect compares against it to decide
     * whether the gatt can be reused.
     */
    private String lastAddress;
    /**
     * Copied from the autoConn argument of startScanning. While it is false, updateDialog does
     * nothing, so no dialog appears.
     */
    private boolean scanRequested;

    /**
     * Builds both list dialogs around the shared lists, wires their click and cancel listeners to
     * deviceSelectionListener, and registers the discovery receiver. It also renames the local
     * adapter to btname.
     */
    public BluetoothController(Context ctx, String btname, ServiceListener deviceSelectionListener) {
        this.characteristics = new ArrayList();
        this.context = ctx;
        this.listener = deviceSelectionListener;

        this.deviceListView = new ListView(ctx);
        this.deviceAdapter = new DeviceAdapter(this, ctx, -1, this.foundDevices);
        this.deviceListView.setAdapter(this.deviceAdapter);
        this.deviceListView.setOnItemClickListener(new LeDeviceClickListener(this, deviceSelectionListener));
        this.characteristicListView = new ListView(ctx);
        this.characteristicAdapter = new CharacteristicAdapter(this, ctx, -1, this.characteristics);
        this.characteristicListView.setAdapter(this.characteristicAdapter);
        this.characteristicListView.setOnItemClickListener(new CharacteristicClickListener(this, deviceSelectionListener));
        // The same receiver is registered three times, once for each action, so all three
        // broadcasts reach one handler.
        ctx.registerReceiver(this.discoveryReceiver, new IntentFilter("android.bluetooth.device.action.FOUND"));
        ctx.registerReceiver(this.discoveryReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
        ctx.registerReceiver(this.discoveryReceiver, new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED"));
        this.deviceDialog = new Dialog(ctx);
        this.deviceDialog.setContentView(this.deviceListView);
        this.deviceDialog.setOnCancelListener(new DialogCancelListener(this));
        // Only the device dialog gets the overlay window type. The characteristic dialog keeps the
        // default type.
        this.deviceDialog.getWindow().setType(getWindowType());
        this.characteristicDialog = new Dialog(ctx);
        this.characteristicDialog.setContentView(this.characteristicListView);
        this.characteristicDialog.setOnCancelListener(new DiscoveryCancelListener(this));

        this.bluetoothManager = (BluetoothManager) ctx.getSystemService("bluetooth");
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        // This is the name that startAdvertising puts in the advertisement packet through
        // setIncludeDeviceName(true).
        this.bluetoothAdapter.setName(btname);
    }

    // Describes GATT characteristic property flags as text
    String attributesToString(int properties) {
        // Example: properties = 26 (READ | WRITE | NOTIFY) gives
        // "Attributes:  READ | WRITE | NOTIFY". The output order is fixed whatever order the bits
        // are in.
        String text = "Attributes:  ";
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            text = new StringBuilder(String.valueOf("Attributes:  ")).append("READ | ").toString();
        }
        // Any of WRITE, WRITE_NO_RESPONSE or SIGNED_WRITE adds a single WRITE entry.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 || (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 || (properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
            text = new StringBuilder(String.valueOf(text)).append("WRITE | ").toString();
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            text = new StringBuilder(String.valueOf(text)).append("NOTIFY | ").toString();
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            text = new StringBuilder(String.valueOf(text)).append("INDICATE | ").toString();
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
            text = new StringBuilder(String.valueOf(text)).append("BROADCAST | ").toString();
        }
        // Cuts the trailing " | ". With no flags set, the cut falls on the prefix instead, so
        // properties = 0 returns "Attributes".
        if (text.length() > 3) {
            return text.substring(0, text.length() - 3);
        }
        return text;
    }

    /**
     * name is used only in the connecting title. Each state runs at most one branch, because the
     * state cannot change while the method runs.
     */
    void updateDialog(String name) {
        if (this.scanRequested && this.deviceDialog != null) {
            if (this.state == STATE_SCANNING) {
                // Dismissing first and then showing makes the new scanning title appear even when
                // the dialog is already on screen.
                if (this.deviceDialog.isShowing()) {
                    this.deviceDialog.dismiss();
                }
                this.deviceDialog.setTitle("Bluetooth is scanning...");
                this.deviceDialog.show();
            }
            if (this.state == STATE_SELECTING) {
                if (!this.foundDevices.isEmpty()) {
                    this.deviceDialog.setTitle("Select Bluetooth Device:");
                } else {
                    // With nothing found, the dialog is closed rather than left showing an empty
                    // list.
                    this.deviceDialog.dismiss();
                }
            }
            if (this.state == STATE_CONNECTING) {
                this.deviceDialog.setTitle("Connecting " + name + " ...");
            }
            if (this.state == STATE_CONNECTED) {
                // The dismissal goes through the main-looper handler, and the characteristic
                // dialog follows 1000 ms later.
                this.uiHandler.post(new DialogDismissRunnable(this));
                this.uiHandler.postDelayed(new ShowCharacteristicsRunnable(this), 1000L);
            }
        }
    }

    // Overlay window type: application overlay from API 26, system alert before
    private int getWindowType() {
        // The whole condition reduces to SDK_INT >= O.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    /**
     * The list is cleared and the state set before the dialog is updated, so the scanning dialog
     * opens empty. Adapter discovery starts last.
     */
    final void startDiscovery() {
        this.foundDevices.clear();
        this.state = STATE_SCANNING;
        updateDialog("");
        this.bluetoothAdapter.startDiscovery();
    }

    final void finishDiscovery() {
        // A connect started during discovery sets STATE_CONNECTING, and this check keeps it so the
        // connecting title stays. The listener is notified either way.
        if (this.state != STATE_CONNECTING) {
            this.state = STATE_SELECTING;
            updateDialog("");
        }
        this.listener.onDiscoveryFinished();
    }

    private void disconnectGatt() {
        if (this.bluetoothAdapter != null && this.gatt != null) {
            this.gatt.disconnect();
        }
    }

    /**
     * Nulling gatt makes the next connect open a fresh connection instead of reusing this one.
     */
    private void closeGatt() {
        if (this.gatt != null) {
            this.gatt.close();
            this.gatt = null;
        }
    }

    // Read/write/notify characteristic with read and write permissions
    private void addGattService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristic is kept in a field, so code outside this method can reach the one the
        // server hosts.
        this.serviceCharacteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(this.serviceCharacteristic);
        this.gattServer.addService(service);
    }

    final void startAdvertising() {
        // getBluetoothLeAdvertiser gives null when the adapter is off or LE advertising is
        // unsupported. In that case nothing is advertised and no error reaches the caller.
        this.advertiser = this.bluetoothAdapter.getBluetoothLeAdvertiser();
        if (this.advertiser != null) {
            // Timeout 0 means no time limit. The packet carries the adapter name and SERVICE_UUID.
            this.advertiser.startAdvertising(new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).setConnectable(true).setTimeout(0).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM).build(), new AdvertiseData.Builder().setIncludeDeviceName(true).addServiceUuid(new ParcelUuid(SERVICE_UUID)).build(), this.advertiseCallback);
        }
    }

    final void stopAdvertising() {
        if (this.advertiser != null) {
            // The API identifies the advertisement by its callback, so this must be the same
            // instance passed to startAdvertising.
            this.advertiser.stopAdvertising(this.advertiseCallback);
        }
    }

    /**
     * Disconnects before closing, then unregisters the receiver. unregisterReceiver throws
     * IllegalArgumentException when the receiver is not registered, and that exception is
     * swallowed, so a second destroy call does not fail.
     */
    public void destroy() {
        if (this.bluetoothAdapter != null && this.bluetoothAdapter.isDiscovering()) {
            this.bluetoothAdapter.cancelDiscovery();
        }
        if (this.deviceDialog != null && this.deviceDialog.isShowing()) {
            this.deviceDialog.dismiss();
        }
        if (this.characteristicDialog != null && this.characteristicDialog.isShowing()) {
            this.characteristicDialog.dismiss();
        }
        disconnectGatt();
        closeGatt();
        try {
            this.context.unregisterReceiver(this.discoveryReceiver);
        } catch (Exception e) {
        }
    }

    public void startScanning(boolean autoConn) {
        this.scanRequested = autoConn;
        this.serverRunning = false;
        // setBluetoothEnabled(true) blocks here until the adapter reports that it is enabled, or
        // for 5 s at most; if enabling is refused, scanning goes on with the adapter off.
        if (!this.bluetoothAdapter.isEnabled()) {
            setBluetoothEnabled(true);
        }
        if (this.bluetoothAdapter == null || !this.bluetoothAdapter.isDiscovering()) {
            startDiscovery();
            return;
        }
        // A discovery that is already running is cancelled, and the restart is left to
        // DiscoveryRestartThread rather than done here.
        this.bluetoothAdapter.cancelDiscovery();
        new DiscoveryRestartThread(this).start();
    }

    /**
     * Each call starts its own thread, so this method does not fix the order in which two quick
     * sends are written.
     */
    public void sendData(byte[] data) {
        new WriteThread(this, data).start();
    }

    /**
     * Returns false for a null adapter or device, or when reconnecting the existing gatt fails. It
     * returns true once a new connectGatt has been issued. The state is set before updateDialog,
     * so the title reads "Connecting <name> ...".
     */
    public boolean connect(BluetoothDevice device) {
        boolean result = true;
        if (this.bluetoothAdapter == null || device == null) {
            result = false;
        } else {
            this.state = STATE_CONNECTING;
            this.connectedDevice = device;
            updateDialog(device.getName());
            // The existing gatt is reused only for the same address. A different device, or a gatt
            // that was closed, gets a new connectGatt with autoConnect false; the old gatt is closed.
            if (this.lastAddress == null || !device.getAddress().equals(this.lastAddress) || this.gatt == null) {
                closeGatt();
                this.gatt = device.connectGatt(this.context, false, this.gattCallback);
                this.lastAddress = device.getAddress();
            } else if (!this.gatt.connect()) {
                result = false;
            }
        }
        return result;
    }

    public List getDevices() {
        // Returns the live Vector, so callers see later additions and the clear done in
        // startDiscovery.
        return this.foundDevices;
    }

    /**
     * Enabling blocks the calling thread for up to 5 s. Disabling returns at once, without
     * waiting.
     */
    public void setBluetoothEnabled(boolean enable) {
        if (enable) {
            this.bluetoothAdapter.enable();
            // Polls every 100 ms for up to 5 s, then gives up and returns with the adapter off. An
            // interrupt is printed and the loop keeps waiting.
            for (int i = 0; i < 50 && !this.bluetoothAdapter.isEnabled(); i++) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        this.bluetoothAdapter.disable();
    }

    public boolean isBluetoothEnabled() {
        return this.bluetoothAdapter.isEnabled();
    }

    public boolean hasBleFeature() {
        return this.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
    }

    public void readRssi() {
        if (this.bluetoothAdapter != null && this.gatt != null) {
            // The RSSI value is delivered later through gattCallback, not returned here.
            this.gatt.readRemoteRssi();
        }
    }

    /**
     * serverRunning becomes true even when openGattServer fails. The state only moves to
     * ADVERTISING once a server exists. The service is added before advertising begins.
     */
    public void startGattServer() {
        this.serverRunning = true;
        this.gattServer = this.bluetoothManager.openGattServer(this.context, this.gattServerCallback);
        if (this.gattServer != null) {
            addGattService();
            startAdvertising();
            this.state = STATE_ADVERTISING;
        }
    }

    public void stopGattServer() {
        stopAdvertising();
        // The state returns to IDLE only when a server had been opened.
        if (this.gattServer != null) {
            this.gattServer.close();
            this.state = STATE_IDLE;
        }
    }
}
