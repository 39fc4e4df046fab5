/*
 * Robolectric tests that pick items of USBJoystickCenter's options menu and check their effect on
 * a USB controller prepared in setUp. setUp turns Bluetooth on, grants its permissions, writes the
 * controller's profile preferences, adds the device, starts the service, the IME and the activity,
 * and waits until the service holds one connection with three entries. Each test then sends 8-byte
 * reports through KeyboardPathTest.report and reads the result from the connection, the service,
 * the USB shadow or the typed keys. tearDown sets the static USBJoyService.injectMode back to 0
 * and destroys the service.
 */
package com.jaltaro.usbjoygold;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.jaltaro.joy2touchgold.TouchControlTest.await;
import static com.jaltaro.joy2touchgold.TouchControlTest.mark;
import static com.jaltaro.usbjoygold.AndroidHost.app;
import static com.jaltaro.usbjoygold.AndroidHost.idle;
import static com.jaltaro.usbjoygold.KeyboardPathTest.report;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Issue 11: each item of the main screen's options menu, picked through the activity's window,
 * starts its job. A USB controller (8-byte reports) is plugged in; its profile maps a stick on
 * bytes 0 and 1 with a range of +-64 and Left on its left, A to bit 0 of byte 5 and the
 * microphone hotkey 237 to bit 1.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Bytes 0 and 1 at 0x80 centre the stick; byte 5 holds the button bits.
     */
    private static final byte[] IDLE = {(byte) 0x80, (byte) 0x80, 0, 0, 0, 0, 0, 0};
    /**
     * Byte 5 bit 0 (bit 40), which the profile maps to KEYCODE_BUTTON_A.
     */
    private static final byte[] A = {(byte) 0x80, (byte) 0x80, 0, 0, 0, 1, 0, 0};
    /**
     * Byte 5 bit 1 (bit 41), which the profile maps to key 237.
     */
    private static final byte[] MIC = {(byte) 0x80, (byte) 0x80, 0, 0, 0, 2, 0, 0};
    /**
     * 0xA0 is 160, which is 32 right of the centre 0x80 on X.
     */
    private static final byte[] HALF_RIGHT = {(byte) 0xA0, (byte) 0x80, 0, 0, 0, 0, 0, 0};

    private ServiceController<USBJoyService> serviceController;
    private USBJoyService service;
    private USBJoystickCenter center;
    private JoystickConnection conn;
    private final ArrayList<KeyEvent> typed = new ArrayList<KeyEvent>();

    @Before
    public void setUp() {
        // Bluetooth on and the permissions granted are needed for the BLE scan test.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_ADVERTISE");
        // The profile is stored before the device is added and the service made, so the connection
        // comes up with its three mappings.
        storeProfile();
        // 0x1234 and 0x5678 are 4660 and 22136 in decimal, which is why storeProfile writes
        // JoyPrefsFile_4660_22136_0.
        KeyboardPathTest.addDevice(0x1234, 0x5678, 8);
        serviceController = AndroidHost.provideService();
        service = serviceController.get();
        AndroidHost.startIme(typed);
        center = Robolectric.buildActivity(USBJoystickCenter.class).setup().get();
        // idle runs in each poll so posted work can attach the controller and load its mappings.
        AndroidHost.waitFor(() -> {
            idle();
            return service.joysticks.size() == 1 && service.joysticks.get(0).getEntryCount() == 3;
        });
        conn = service.joysticks.get(0);
    }

    @After
    public void tearDown() {
        // injectMode is static, so it is set back to 0 for the tests that follow.
        USBJoyService.injectMode = 0;
        serviceController.destroy();
    }

    @Test
    public void forwardKeysSendsAPressToTheControllersOutEndpoint() throws Exception {
        menu(R.id.menu_forward_keys);
        report(conn, A);
        report(conn, IDLE);
        // The shadowed USB connection keeps what the app writes to the device.
        InputStream sent = ((ShadowUsbDeviceConnection) shadowOf(conn.usbConnection)).getOutgoingDataStream();
        byte[] bytes = new byte[6];
        sent.read(bytes);
        // Two three-byte records in order, for the press and then the release, with the key in the
        // middle and 1 or 0 at the end.
        assertArrayEquals(new byte[]{1, KeyEvent.KEYCODE_BUTTON_A, 1, 1, KeyEvent.KEYCODE_BUTTON_A, 0}, bytes);
    }

    @Test
    public void hotkeysOffLeavesTheMicrophoneKeyAlone() {
        // The first pick turns hotkeys off; the second, after the loop, turns them back on.
        menu(R.id.menu_hotkeys);
        // Hotkeys 237 and 236 are then typed down and up like any other key.
        for (int key : new int[]{237, 236}) {
            conn.entries.get(2).keyCode = key;
            // Up to 40 press-release pairs, stopping as soon as a key-up of this key has been
            // typed.
            for (int i = 0; i < 40 && !AndroidHost.typed(typed, key, KeyEvent.ACTION_UP); i++) {
                report(conn, MIC);
                report(conn, IDLE);
            }
            assertTrue("no key-up of " + key + " in 40 presses", AndroidHost.typed(typed, key, KeyEvent.ACTION_UP));
        }
        // Back to 237 so the microphone check below uses that hotkey.
        conn.entries.get(2).keyCode = 237;
        // With hotkeys off the microphone stays inactive; after the second pick one press of 237
        // makes it active.
        assertFalse(service.microphone.active);
        menu(R.id.menu_hotkeys);
        report(conn, MIC);
        report(conn, IDLE);
        assertTrue(service.microphone.active);
    }

    @Test
    public void scaledAxesReachFullRangeAtTheCalibratedLimit() {
        report(conn, HALF_RIGHT);
        // Unscaled, 32 past centre gives axis value 32, half the calibrated limit of 64.
        assertEquals(32, conn.entries.get(0).axisValues[0]);
        menu(R.id.menu_scale_axes);
        report(conn, IDLE);
        report(conn, HALF_RIGHT);
        // With scaling on, the same report gives 64: the value doubles.
        assertEquals(64, conn.entries.get(0).axisValues[0]);
    }

    @Test
    public void virtualGamepadGetsADeviceAndTheKeys() {
        long mark = mark();
        menu(R.id.menu_gamepad_2);
        // After picking the item, a virtual device must be created with 2, and A must then be sent
        // to the connection's modeIndex as the translated key with 1.
        await(mark, "NativeCreateVirtualDevice 2");
        report(conn, A);
        report(conn, IDLE);
        await(mark, "NativeVirtualDeviceSendKey " + conn.modeIndex + " " + KeyCodes.translateKeyCodeVK(KeyEvent.KEYCODE_BUTTON_A) + " 1");
        // A main screen opened again shows the mode the service keeps.
        USBJoystickCenter reopened = Robolectric.buildActivity(USBJoystickCenter.class).setup().get();
        idle();
        // This activity was never used to pick the item, so its checked state comes from what the
        // service keeps.
        assertTrue(shadowOf(reopened).getOptionsMenu().findItem(R.id.menu_gamepad_2).isChecked());
    }

    @Test
    public void bleScanListsThePickedDeviceAsAController() {
        menu(R.id.menu_ble_scan);
        BluetoothController ble = service.ble;
        BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:99");
        shadowOf(peer).setName("Phone");
        // The found device is broadcast by hand; clicking item 0 of the device dialog then picks
        // it.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        idle();
        click(ble.deviceDialog);
        BluetoothGattService gattService = new BluetoothGattService(BluetoothController.SERVICE_UUID, 0);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(BluetoothController.CHARACTERISTIC_UUID, 26, 17));
        // The GATT service with the controller's UUIDs is made discoverable before the connection
        // change is simulated.
        shadowOf(ble.gatt).addDiscoverableService(gattService);
        shadowOf(peer).simulateGattConnectionChange(0, 2);
        // One second of main-looper time lets the connection and discovery steps run before the
        // characteristic dialog is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(ble.characteristicDialog);
        // Entry 1 of shownDevices is the BLE peer, after the USB controller from setUp.
        assertEquals("Phone", center.shownDevices.get(1).deviceName);
    }

    @Test
    public void touchLayoutTapsTheMappedButtonUntilTurnedOff() {
        menu(R.id.menu_touch_layout);
        long mark = mark();
        report(conn, A);
        // The pattern accepts 255 or 256, then 281 or 282, then 0 and 1, then any two numbers.
        await(mark, "NativeSetTouch 25[56] 28[12] 0 1 \\d+ \\d+");
        report(conn, IDLE);
        // Picking the item again turns the layout off, which must empty the editor's profile and
        // the touch_profile preferences.
        menu(R.id.menu_touch_layout);
        assertTrue(service.touchControl.editor.profile.entries.isEmpty());
        assertTrue(app().getSharedPreferences("touch_profile", 0).getAll().isEmpty());
    }

    /** Picks the item from the activity's options menu, as a tap on it does. */
    private void menu(int id) {
        // performPanelIdentifierAction returns false when the item is not handled, which fails the
        // test.
        assertTrue(center.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
        idle();
    }

    private static void click(Dialog dialog) {
        // The list is the first child of the dialog's content view; item 0 is built and clicked.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
    }

    private static void storeProfile() {
        // 64 zeros, one per bit of an 8-byte report, from which the bit strings are cut.
        String zeros = "0000000000000000000000000000000000000000000000000000000000000000";
        // Bit strings are indexed by bit: 16 ones cover bytes 0 and 1 for the stick, and a 1 at
        // index 40 or 41 is byte 5 bit 0 or 1; commit writes it all before the service starts.
        app().getSharedPreferences("JoyPrefsFile_4660_22136_0", 0).edit().clear()
                .putInt("communicationBuffLen", 8).putInt("button_count", 3)
                .putInt("buttonType_0", 2).putString("bitMask_0", "1111111111111111" + zeros.substring(16))
                .putLong("stickXMin_0", -64).putLong("stickXMax_0", 64).putLong("stickYMin_0", -64).putLong("stickYMax_0", 64)
                .putInt("selectedDeadZoneXMinKeyCode_0", KeyEvent.KEYCODE_DPAD_LEFT)
                .putInt("buttonType_1", 1).putInt("keyCode_1", KeyEvent.KEYCODE_BUTTON_A)
                .putString("bitMask_1", zeros.substring(0, 40) + "1" + zeros.substring(41))
                .putString("switchBits_1", zeros.substring(0, 40) + "1" + zeros.substring(41))
                .putInt("buttonType_2", 1).putInt("keyCode_2", 237)
                .putString("bitMask_2", zeros.substring(0, 41) + "1" + zeros.substring(42))
                .putString("switchBits_2", zeros.substring(0, 41) + "1" + zeros.substring(42)).commit();
    }
}
