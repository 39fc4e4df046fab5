/*
 * Tests the Bluetooth paths end to end against Robolectric's Bluetooth shadows: classic discovery
 * and pairing, incoming sockets, the stream reader loops, and BLE as both GATT server and GATT
 * client. Each test presses SEARCH through search(), then feeds broadcasts, socket bytes or GATT
 * writes, and waits through await, which both polls and runs the main looper. Controllers reach
 * USBJoyService.joysticks on worker threads, and their key events arrive in typed through the IME
 * that setUp binds. Profiles are written to SharedPreferences before SEARCH, so a connection finds
 * its profile when it loads.
 */
package com.jaltaro.usbjoygold;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.jaltaro.usbjoygold.AndroidHost.app;
import static com.jaltaro.usbjoygold.AndroidHost.idle;
import static com.jaltaro.usbjoygold.AndroidHost.sleep;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 7: classic Bluetooth and BLE links, started by the main screen's SEARCH button and played
 * by Robolectric's adapter, devices, sockets and GATT objects. Each controller's profile maps bit 0
 * of report byte 5 to KEYCODE_A. The IME drops keys at random on an unknown installer, so typed
 * keys are checked over repeated presses.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private ServiceController<USBJoyService> serviceController;
    private USBJoyService service;
    private USBJoystickCenter center;
    private final List<KeyEvent> typed = new ArrayList<KeyEvent>();

    @Before
    public void setUp() {
        // The adapter must be enabled and the scan, connect and advertise permissions granted
        // before SEARCH is pressed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_ADVERTISE");
        serviceController = AndroidHost.provideService();
        service = serviceController.get();
        // The IME is started before the activity, so its text field collects keys from the first
        // connection on.
        AndroidHost.startIme(typed);
        center = Robolectric.buildActivity(USBJoystickCenter.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Stops each connection's reader thread first, so no reader is still running when the
        // service is destroyed.
        for (JoystickConnection c : service.joysticks) {
            c.stopThread();
        }
        serviceController.destroy();
    }

    @Test
    public void searchListsAFoundDevice() {
        BluetoothService link = search();
        // A device found after SEARCH is expected to open the picker with one row, showing the
        // device name.
        found(device("11:22:33:44:55:66", "Gamepad"));
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertEquals(1, link.deviceListView.getCount());
        assertEquals("Gamepad", rowText(link.deviceListView, 0));
    }

    @Test
    public void pickedControllerIsPairedConnectedAndTypes() throws Exception {
        storeProfile(0xF503, 0x0103);
        BluetoothService link = search();
        BluetoothDevice pad = device("11:22:33:44:55:66", "Gamepad");
        found(pad);
        click(link.deviceListView, 0);
        // Picking an unbonded device leaves the link in state 4 until the bond-state broadcast
        // below reports it as bonded.
        assertEquals(4, link.state);
        shadowOf(pad).setBondState(BluetoothDevice.BOND_BONDED);
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
        JoystickConnection conn = awaitConnection();
        // 0xF503 matches the stored profile, which keys the preferences file
        // JoyPrefsFile_62723_259_0.
        assertEquals(0xF503, conn.vendorId);
        assertEquals("Gamepad", center.joystickGallery.getJoystickAdapter().getDevice(0).deviceName);

        // The two frames differ only in byte 7, 1 in the press and 0 in the release.
        byte[] press = {(byte) 0xA1, 1, 0, 0, 0, 0, 8, 1, 0};
        byte[] release = {(byte) 0xA1, 1, 0, 0, 0, 0, 8, 0, 0};
        // Up to 40 press and release pairs are sent, stopping at the first typed KEYCODE_A, since
        // single presses can be dropped.
        for (int i = 0; i < 40 && !typedA(); i++) {
            feed(conn, press);
            feed(conn, release);
        }
        assertTrue("no KEYCODE_A typed in 40 presses", typedA());
    }

    @Test
    public void incomingConnectionIsAcceptedAndWritesAreLengthPrefixed() throws Exception {
        storeProfile(0xF503, 0x0103);
        BluetoothService link = search();
        // Once discovery finishes with nothing picked, the link is expected to be in state 1 with
        // its listener open.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(1, link.state);
        // Reads the private secure listener and then its server socket by reflection, so the test
        // can connect a device to it.
        BluetoothServerSocket listener = (BluetoothServerSocket) field(field(link, "secureListener"), "mmServerSocket");
        BluetoothSocket socket = shadowOf(listener).deviceConnected(device("11:22:33:44:55:77", "Pad"));
        JoystickConnection conn = awaitConnection();
        // The connection must wrap exactly the socket that the listener handed out.
        assertTrue(conn.streams.socket == socket);

        service.sendData(new byte[]{1, 29, 1});
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[7];
        assertEquals(7, sent.available());
        sent.read(bytes);
        // Worked example: the 3-byte payload is preceded by its length as four bytes, 0 0 0 3,
        // giving 7 bytes in total.
        assertArrayEquals(new byte[]{0, 0, 0, 3, 1, 29, 1}, bytes);
    }

    @Test
    public void connectWithoutASocketFails() {
        BluetoothService link = search();
        BluetoothDevice pad = device("11:22:33:44:55:66", "Gamepad");
        shadowOf(pad).setBondState(BluetoothDevice.BOND_BONDED);
        // With the adapter off, no insecure socket can be made.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        link.connect(pad, false);
        // The failure is reported through a toast, and the link is expected to fall back to state
        // 0.
        await(() -> "Connection failed!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, link.state);
    }

    /** A partial frame or message is buffered, then a full 128-byte read follows. */
    @Test
    public void streamLoopsTakeAFullReadAfterAPartialFrame() throws Exception {
        JoystickConnection frames = streamConnection(40958, 258);
        JoystickConnection messages = streamConnection(40957, 259);
        // A 3-byte frame is sent repeatedly until rxCount shows that one has been read; up to 40
        // tries are made.
        for (int i = 0; i < 40 && frames.rxCount == 0; i++) {
            feed(frames, new byte[]{1, 2, 3});
        }
        // The 2-byte message 255, 17 is sent repeatedly until altRxCount shows that one has been
        // read.
        for (int i = 0; i < 40 && messages.altRxCount == 0; i++) {
            feed(messages, new byte[]{(byte) 255, 17});
        }
        // After the partial input, each loop must take a whole 128-byte read without marking the
        // connection failed.
        feed(frames, new byte[128]);
        feed(messages, new byte[128]);
        assertFalse(frames.failed);
        assertFalse(messages.failed);
    }

    @Test
    public void bleServerTakesTheHandshakeThenTheDataTypes() {
        storeProfile(0xFFE0, 0xFFE1);
        search();
        BluetoothGattServer server = service.ble.gattServer;
        BluetoothDevice peer = device("11:22:33:44:55:88", "Phone");
        shadowOf(server).notifyConnection(peer);
        // A data write that arrives before the handshake string must not create a controller.
        write(server, peer, new byte[]{0, 0, 0, 0, 0, 1, 0, 0});
        assertTrue(service.joysticks.isEmpty());
        write(server, peer, "fully_connected".getBytes());
        awaitConnection();
        for (int i = 0; i < 40 && !typedA(); i++) {
            // Byte 5 set to 1 and then 0 presses and releases the button in the stored profile,
            // bit 40.
            write(server, peer, new byte[]{0, 0, 0, 0, 0, 1, 0, 0});
            write(server, peer, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        }
        assertTrue("no KEYCODE_A typed in 40 presses", typedA());
    }

    @Test
    public void bleClientConnectsPicksItsCharacteristicAndSends() {
        storeProfile(0xFFE0, 0xFFE1);
        search();
        BluetoothController ble = service.ble;
        ble.startScanning(true);
        idle();
        BluetoothDevice peer = device("11:22:33:44:55:99", "Phone");
        // Two found devices give the scan picker two rows: the Tablet in row 0 and the Phone in
        // row 1.
        found(device("11:22:33:44:55:AA", "Tablet"));
        found(peer);
        // Picking one device and then another closes the first one's GATT client.
        click((ListView) content(ble.deviceDialog), 0);
        BluetoothGatt first = ble.gatt;
        click((ListView) content(ble.deviceDialog), 1);
        assertTrue(shadowOf(first).isClosed());
        // Offers the service and characteristic UUIDs that the controller looks up once discovery
        // runs after connecting.
        BluetoothGattService gattService = new BluetoothGattService(BluetoothController.SERVICE_UUID, 0);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(BluetoothController.CHARACTERISTIC_UUID, 26, 17);
        gattService.addCharacteristic(ch);
        shadowOf(ble.gatt).addDiscoverableService(gattService);
        shadowOf(peer).simulateGattConnectionChange(0, 2);
        // Idling for a simulated second runs the delayed main-looper work, which should show the
        // characteristic picker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ble.characteristicDialog.isShowing());

        click((ListView) content(ble.characteristicDialog), 0);
        // Choosing the characteristic makes the client write the handshake string to it.
        awaitWritten(ble, "fully_connected".getBytes());
        assertEquals("Phone", awaitConnection().deviceName);
        service.sendData(new byte[]{1, 29, 1});
        // Unlike the classic socket path, the bytes are written as given, without a length prefix.
        awaitWritten(ble, new byte[]{1, 29, 1});
    }

    /** Presses SEARCH on the main screen; returns the classic link it started. */
    private BluetoothService search() {
        center.findViewById(R.id.button_search).performClick();
        idle();
        // SEARCH is expected to start exactly one classic link.
        assertEquals(1, service.bluetoothLinks.size());
        return service.bluetoothLinks.get(0);
    }

    /** A stream controller on a socket, added to the service as BluetoothDeviceManager does. */
    private JoystickConnection streamConnection(int vendorId, int productId) throws Exception {
        // The socket is created by the shadow without a remote device; only its streams are used.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        StreamPair streams = new StreamPair();
        streams.socket = socket;
        streams.input = socket.getInputStream();
        streams.output = socket.getOutputStream();
        JoystickConnection conn = new JoystickConnection(service, null, null, null, null, null, "Pad",
                vendorId, productId, 0, false, false, true, false, false, false, false, false, false, -1);
        // The streams are attached before the service takes the connection.
        conn.streams = streams;
        service.addConnection(conn);
        return conn;
    }

    private void storeProfile(int vendorId, int productId) {
        String zeros = "0000000000000000000000000000000000000000000000000000000000000000";
        // Worked example: 40 zeros, then a 1, then 23 zeros makes 64 characters with bit 40 set,
        // which is byte 5, bit 0.
        String bit40 = zeros.substring(0, 40) + "1" + zeros.substring(41);
        // For vendor 0xF503 and product 0x0103, the name is JoyPrefsFile_62723_259_0.
        SharedPreferences.Editor e = app().getSharedPreferences("JoyPrefsFile_" + vendorId + "_" + productId + "_0", 0).edit();
        e.putInt("communicationBuffLen", 8).putInt("button_count", 1).putInt("buttonType_0", 1);
        e.putString("bitMask_0", bit40).putString("switchBits_0", bit40).putInt("keyCode_0", KeyEvent.KEYCODE_A);
        // commit writes synchronously, so the profile is in place before any connection loads it.
        e.commit();
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void found(BluetoothDevice device) {
        // Sends a discovery result as the adapter would, then runs its receivers through
        // broadcast.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Runs the receivers on the main looper before returning.
        idle();
    }

    private static void click(ListView list, int position) {
        // A new row view is built to stand for the clicked view, and the position also serves as
        // the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static String rowText(ListView list, int position) {
        // The row's text is read from its first child.
        return ((TextView) ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0)).getText().toString();
    }

    private static Object content(Dialog dialog) {
        // Takes the dialog's own content view from its content frame; callers cast it to ListView.
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void write(BluetoothGattServer server, BluetoothDevice peer, byte[] value) {
        // Delivers a write to the server characteristic from peer, with request id 1, not
        // prepared, response needed, at offset 0.
        shadowOf(server).notifyOnCharacteristicWriteRequest(peer, 1, service.ble.serviceCharacteristic, false, true, 0, value);
        idle();
    }

    /** The controller sends a report on the socket; returns once it has been read and handled. */
    private static void feed(JoystickConnection conn, byte[] report) throws Exception {
        // Pushes the report into the socket's input, as though the controller had sent it.
        shadowOf(conn.streams.socket).getInputStreamFeeder().write(report);
        await(() -> {
            try {
                // Zero bytes available means the reader has taken the report; an exception from
                // the stream also ends the wait.
                return conn.streams.input.available() == 0;
            } catch (Exception e) {
                return true;
            }
        });
        // The pause and idle let the handler run what the reader posted for this report.
        sleep(50);
        idle();
    }

    private void awaitWritten(BluetoothController ble, byte[] bytes) {
        await(() -> Arrays.equals(bytes, shadowOf(ble.gatt).getLatestWrittenBytes()));
    }

    /** Waits until the service lists one controller and its profile has loaded. */
    private JoystickConnection awaitConnection() {
        // The main screen lists it once the service's devices-changed message has run.
        await(() -> service.joysticks.size() == 1 && service.joysticks.get(0).getEntryCount() > 0
                && center.joystickGallery.getJoystickAdapter().getCount() > 0
                && center.joystickGallery.getJoystickAdapter().getDevice(0) != null);
        return service.joysticks.get(0);
    }

    /**
     * Unlike AndroidHost.waitFor, this runs the main looper on every pass and once more at the
     * end, so posted work keeps moving.
     */
    private static void await(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Gives up after 5000 ms.
            if (System.currentTimeMillis() > until) fail("timed out");
            idle();
            sleep(10);
        }
        idle();
    }

    private boolean typedA() {
        // Only ACTION_DOWN counts, so a lone release never passes.
        return AndroidHost.typed(typed, KeyEvent.KEYCODE_A, KeyEvent.ACTION_DOWN);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own runtime class, not on
        // its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
