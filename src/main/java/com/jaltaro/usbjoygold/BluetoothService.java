/*
 * Runs classic Bluetooth discovery, bonding and connection, and shows progress in an optional
 * device-list dialog. start enables the adapter and scans, seeding the device list with bonded
 * devices; DiscoveryReceiver adds found devices and, when a bond completes, calls connect again.
 * connect bonds an unpaired device or starts a ConnectThread, and connected swaps every worker
 * thread for one ConnectedThread that write uses. The int state, changed by these steps, decides
 * what updateState posts to the main looper, while startListening waits for incoming links
 * instead.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ListView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class BluetoothService
{

    private static final String LOG_TAG = "BTService";
    private static final String SECURE_SERVICE_NAME = "BluetoothSecure";
    private static final String INSECURE_SERVICE_NAME = "BluetoothInsecure";
    /**
     * The states are plain ints, and write sends only in STATE_CONNECTED.
     */
    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    private static final int STATE_SCANNING = 2;
    static final int STATE_SCANNED = 3;
    private static final int STATE_BONDING = 4;
    static final int STATE_CONNECTING = 5;
    static final int STATE_CONNECTED = 6;
    private static final int STATE_READY = 7;
    boolean disposed = false;
    boolean listening = false;
    boolean debug = DebugFlags.DEBUG;
    Context context;
    BluetoothCallback callback;
    BluetoothAdapter adapter;
    ListView deviceListView;
    DeviceListAdapter deviceAdapter;
    android.support.v7.app.AlertDialog dialog;
    /**
     * Set by start; when false, updateState posts nothing.
     */
    boolean dialogEnabled;
    /**
     * Set by startListening and cleared by start; while it is true, connectionFailed restarts an
     * insecure listener.
     */
    boolean listenRequested = false;
    private AcceptThread secureListener = null;
    private AcceptThread insecureListener = null;
    ConnectThread connectThread = null;
    private ConnectedThread connectedThread = null;
    int state = STATE_NONE;
    /**
     * Shared with the device list adapter, refilled by startScan, appended to by
     * DiscoveryReceiver, and handed out as it is by getDevices.
     */
    Vector devices = new Vector();
    int nameColor = 0xff000000;
    int addressColor = 0xff000000;
    int backgroundColor = 0xffcccccc;
    int selectedColor = 0xff888888;
    Handler handler;
    public BluetoothSocket socket;
    static final UUID secureUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final UUID insecureUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Registered for three actions in the constructor; the single unregisterReceiver call in
     * destroy removes all of them.
     */
    private final android.content.BroadcastReceiver discoveryReceiver = new DiscoveryReceiver(this);
    public InputStream inputStream;
    public OutputStream outputStream;
    private WindowManager uiContext;

    /**
     * Precondition: the device has a Bluetooth adapter, because getDefaultAdapter returns null
     * otherwise and setName would then throw. s becomes the local adapter name that remote devices
     * see.
     */
    public BluetoothService(Context context, String s, BluetoothCallback callback)
    {
        handler = new Handler(Looper.getMainLooper());
        this.state = STATE_NONE;
        this.context = context;
        this.callback = callback;
        adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setName(s);
        deviceListView = new ListView(context);
        deviceAdapter = new DeviceListAdapter(this, context, -1, devices);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new DeviceClickListener(this, callback));
        (new Handler(Looper.getMainLooper())).post(new CreateDialogTask(this, context));
        // CreateDialogTask, posted just above, runs on the main thread only after this constructor
        // returns, so dialog may still be null at first; updateState checks for that.
        context.registerReceiver(discoveryReceiver, new IntentFilter("android.bluetooth.device.action.FOUND"));
        context.registerReceiver(discoveryReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
        context.registerReceiver(discoveryReceiver, new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED"));
    }

    /**
     * Every connect, connected and accept thread is cancelled before the new one starts, so at
     * most one link is active. The state then becomes STATE_CONNECTED.
     */
    final synchronized void connected(BluetoothSocket bluetoothsocket, BluetoothDevice bluetoothdevice, String s)
    {
        if(connectThread != null)
        {
            connectThread.cancel();
            connectThread = null;
        }
        if(connectedThread != null)
        {
            connectedThread.cancel();
            connectedThread = null;
        }
        if(secureListener != null)
        {
            secureListener.cancel();
            secureListener = null;
        }
        if(insecureListener != null)
        {
            insecureListener.cancel();
            insecureListener = null;
        }
        connectedThread = new ConnectedThread(this, bluetoothsocket, s);
        connectedThread.start();
        state = STATE_CONNECTED;
        // Must come after the state change, because updateState reads state to post the Connected
        // title and the dismiss 1000 ms later.
        updateState(bluetoothdevice.getName());
        // The callback runs on the calling thread while this object's lock is still held.
        callback.onDeviceConnected(bluetoothdevice);
    }

    /**
     * Reads the state field; s only labels the bonding and connecting tasks. Nothing is posted
     * while dialogEnabled is false or dialog is null. Example: STATE_LISTEN posts only the
     * select-device title task.
     */
    private void updateState(String s)
    {
        // Main-looper posts run in posting order. For bonding, connecting and connected the
        // state-specific task runs after the generic select-device title task; for scanning and
        // scanned it runs before it.
        if(dialogEnabled && dialog != null)
        {
            if(state == STATE_SCANNING)
                (new Handler(Looper.getMainLooper())).post(new ShowScanningTask(this));
            if(state == STATE_SCANNED)
                (new Handler(Looper.getMainLooper())).post(new UpdateDeviceListTitleTask(this));
            (new Handler(Looper.getMainLooper())).post(new SetSelectDeviceTitleTask(this));
            if(state == STATE_BONDING)
                (new Handler(Looper.getMainLooper())).post(new ShowPairingTask(this, s));
            if(state == STATE_CONNECTING)
                (new Handler(Looper.getMainLooper())).post(new ShowConnectingTask(this, s));
            if(state == STATE_CONNECTED)
            {
                (new Handler(Looper.getMainLooper())).post(new ConnectedTitleRunnable(this));
                (new Handler(Looper.getMainLooper())).postDelayed(new DismissDialogRunnable(this), 1000L);
            }
        }
    }

    final int getWindowType()
    {
        // The condition reduces to SDK_INT >= O.
        if((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1 || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    /**
     * Clearing the list and then adding bonded devices shows paired devices even if they do not
     * answer discovery, and DiscoveryReceiver later skips any device already listed.
     * startDiscovery returns at once, and its end arrives as a DISCOVERY_FINISHED broadcast.
     */
    final void startScan()
    {
        devices.clear();
        for(BluetoothDevice bluetoothdevice : adapter.getBondedDevices())
            devices.add(bluetoothdevice);

        state = STATE_SCANNING;
        updateState("");
        adapter.startDiscovery();
    }

    final void onDiscoveryFinished()
    {
        // A finishing scan must not overwrite bonding or connecting progress.
        if(state != STATE_CONNECTING && state != STATE_BONDING)
        {
            state = STATE_SCANNED;
            updateState("");
        }
        callback.onDiscoveryFinished();
    }

    /**
     * Sets state without calling updateState; write sends nothing while the state is STATE_READY.
     */
    final void markReady()
    {
        state = STATE_READY;
    }

    /**
     * Order matters: stopAll cancels every thread first. Listening then restarts, always insecure
     * with flag false, only if startListening was called after the last start. The callback comes
     * last.
     */
    void connectionFailed()
    {
        state = STATE_NONE;
        stopAll();
        if(listenRequested)
            startListening(false);
        callback.onConnectionFailed();
    }

    /**
     * Can run more than once: a second unregisterReceiver throws, and the empty catch absorbs it.
     * The dismiss is posted to the main looper.
     */
    public void destroy()
    {
        if(adapter != null && adapter.isDiscovering())
            adapter.cancelDiscovery();
        if(dialog != null && dialog.isShowing())
            (new Handler(Looper.getMainLooper())).post(new DismissDialogTask(this));
        stopAll();
        try
        {
            context.unregisterReceiver(discoveryReceiver);
        }
        catch(Exception exception) { }
    }

    public void requestDiscoverable(int i)
    {
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
        intent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", i);
        context.startActivity(intent);
    }

    /**
     * flag goes to ConnectThread, and listeners keep running. DiscoveryReceiver passes true when
     * it calls back after bonding.
     */
    public synchronized void connect(BluetoothDevice bluetoothdevice, boolean flag)
    {
        // A previous connect attempt is dropped only while the state is STATE_CONNECTING.
        if(state == STATE_CONNECTING && connectThread != null)
        {
            connectThread.cancel();
            connectThread = null;
        }
        if(connectedThread != null)
        {
            connectedThread.cancel();
            connectedThread = null;
        }
        // An unbonded device is bonded first, and DiscoveryReceiver calls connect again once
        // bonding completes.
        if(bluetoothdevice.getBondState() != BluetoothDevice.BOND_BONDED)
        {
            // flag is dropped on this path and no thread starts, so the state stays STATE_BONDING
            // until a bond broadcast arrives.
            bluetoothdevice.createBond();
            state = STATE_BONDING;
            updateState(bluetoothdevice.getName());
            callback.onBondingStarted(bluetoothdevice);
        } else
        {
            connectThread = new ConnectThread(this, bluetoothdevice, flag);
            connectThread.start();
            state = STATE_CONNECTING;
            updateState(bluetoothdevice.getName());
            callback.onDeviceSelected(bluetoothdevice);
        }
    }

    /**
     * flag decides whether updateState drives the dialog. Clearing listenRequested keeps a later
     * connection failure from restarting listening.
     */
    public void start(boolean flag)
    {
        dialogEnabled = flag;
        listenRequested = false;
        // Enabling blocks until the adapter reports on, or for 5 s at most; see setEnabled.
        if(!adapter.isEnabled())
            setEnabled(true);
        if(adapter != null && adapter.isDiscovering())
        {
            adapter.cancelDiscovery();
            // Discovery was already running, so a DelayedStartThread is started instead of calling
            // startScan here.
            new DelayedStartThread(this).start();
        } else
        {
            startScan();
        }
    }

    /**
     * Reads connectedThread under the lock but writes outside it, so a slow write does not block
     * connect, stopAll or the other synchronized methods. Bytes are dropped unless the state is
     * STATE_CONNECTED.
     */
    public void write(byte abyte0[])
    {
        ConnectedThread connectedthread;
        synchronized(this)
        {
            if(state != STATE_CONNECTED)
                return;
            connectedthread = connectedThread;
        }
        connectedthread.write(abyte0);
    }

    /**
     * Returns the live Vector, not a copy; it is the same list the device list view shows.
     */
    public List getDevices()
    {
        return devices;
    }

    public void setEnabled(boolean flag)
    {
        if(flag)
        {
            adapter.enable();
            // Polls every 100 ms for up to 5 s. If the adapter is still off then (enabling was
            // refused), it returns with it off; an interrupt only prints and keeps waiting.
            for(int i = 0; i < 50 && !adapter.isEnabled(); i++)
                try
                {
                    Thread.sleep(100L);
                }
                catch(InterruptedException interruptedexception)
                {
                    interruptedexception.printStackTrace();
                }
        } else
        {
            // Disabling does not wait for the adapter to turn off.
            adapter.disable();
        }
    }

    /**
     * Starts at most one listener per call. Calling with true and then false runs both, as neither
     * call cancels the other kind, and a listener already running is kept, not restarted. The
     * dialog is not updated.
     */
    public synchronized void startListening(boolean flag)
    {
        // Marks listening as wanted so that connectionFailed restarts it after a failure.
        this.listenRequested = true;
        if(this.connectThread != null)
        {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if(this.connectedThread != null)
        {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
        this.state = STATE_LISTEN;
        if(flag)
        {
            if(this.secureListener == null)
            {
                this.secureListener = new AcceptThread(this, true);
                this.secureListener.start();
            }
        } else
        if(this.insecureListener == null)
        {
            this.insecureListener = new AcceptThread(this, false);
            this.insecureListener.start();
        }
    }

    public boolean isEnabled()
    {
        return adapter.isEnabled();
    }

    /**
     * listenRequested and dialogEnabled are left as they are, and the dialog is not updated.
     */
    public synchronized void stopAll()
    {
        // Cancels every thread and any discovery, and returns the state to STATE_NONE.
        this.state = STATE_NONE;
        if(this.connectThread != null)
        {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if(this.connectedThread != null)
        {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
        if(this.secureListener != null)
        {
            this.secureListener.cancel();
            this.secureListener = null;
        }
        if(this.insecureListener != null)
        {
            this.insecureListener.cancel();
            this.insecureListener = null;
        }
        if(this.adapter != null && this.adapter.isDiscovering())
            this.adapter.cancelDiscovery();
    }

}
