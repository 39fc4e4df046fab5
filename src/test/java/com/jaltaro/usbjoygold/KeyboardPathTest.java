/*
 * Tests the USB and native input paths from the plugged-in controller through to the text field.
 * addDevice registers a HID device with Robolectric's UsbManager, and start creates the service
 * and binds the IME. Because the service connects devices on worker threads, awaitConnection polls
 * until both profile entries have loaded. report and write then push bytes through
 * ShadowUsbDeviceConnection, and the tests check lastReport, the service's connection list, and
 * the key downs collected in typed. Profiles are stored before start, because each connection
 * reads its profile when it is created.
 */
package com.jaltaro.usbjoygold;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.jaltaro.usbjoygold.AndroidHost.app;
import static com.jaltaro.usbjoygold.AndroidHost.idle;
import static com.jaltaro.usbjoygold.AndroidHost.sleep;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.KeyEvent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The keyboard path as Android drives it: a USB controller (Robolectric's UsbManager and
 * UsbDeviceConnection) is found by USBJoyService, read by its JoystickConnection, and what it
 * sends is typed by the bound USBJoyIME into a text field. The controller's stored profile maps
 * an 8-byte report: a stick on bytes 0 and 1 (centre 0x80) with the four arrow keys, and a button
 * on bit 0 of byte 5. The IME drops keys at random on an unknown installer, as under Robolectric,
 * so typed keys are checked over repeated presses.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardPathTest {
    private static final int VID = 0x1234;
    private static final int PID = 0x5678;
    /**
     * The stick is centred at 0x80 on both axes and no button is pressed.
     */
    private static final byte[] IDLE = {(byte) 0x80, (byte) 0x80, 0, 0, 0, 0, 0, 0};
    /**
     * Same as IDLE, but with byte 5 set to 1, which is bit 40, the button in the profile.
     */
    private static final byte[] BUTTON = {(byte) 0x80, (byte) 0x80, 0, 0, 0, 1, 0, 0};
    /**
     * X is 0, which is 128 below the centre and beyond the dead zone of 64 on the minimum side,
     * which is mapped to DPAD_LEFT.
     */
    private static final byte[] LEFT = {0, (byte) 0x80, 0, 0, 0, 0, 0, 0};

    private ServiceController<USBJoyService> serviceController;
    private USBJoyService service;
    private ServiceController<USBJoyIME> imeController;
    private USBJoyIME ime;
    private final List<KeyEvent> typed = new ArrayList<KeyEvent>();

    @After
    public void tearDown() {
        // The IME is destroyed before the service; a controller is null when its test never
        // started it or has already destroyed it.
        if (imeController != null) imeController.destroy();
        if (serviceController != null) serviceController.destroy();
    }

    @Test
    public void controllerButtonIsTypedIntoTheField() {
        storeProfile(KeyEvent.KEYCODE_A);
        // The device is added before start, so the service finds it when it is created, with no
        // attach broadcast needed.
        addDevice();
        start();
        JoystickConnection conn = awaitConnection();
        for (int i = 0; i < 40 && !typedDown(KeyEvent.KEYCODE_A); i++) {
            report(conn, BUTTON);
            report(conn, IDLE);
        }
        assertTrue("no KEYCODE_A typed in 40 presses", typedDown(KeyEvent.KEYCODE_A));
    }

    @Test
    public void stickDirectionTypesItsArrowKey() {
        storeProfile(KeyEvent.KEYCODE_A);
        addDevice();
        start();
        JoystickConnection conn = awaitConnection();
        for (int i = 0; i < 40 && !typedDown(KeyEvent.KEYCODE_DPAD_LEFT); i++) {
            report(conn, LEFT);
            report(conn, IDLE);
        }
        assertTrue("no KEYCODE_DPAD_LEFT typed in 40 pushes", typedDown(KeyEvent.KEYCODE_DPAD_LEFT));
        // A left push must never produce the opposite direction.
        assertFalse(typedDown(KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void attachedControllerIsConnectedAndDetachingStopsIt() {
        storeProfile(KeyEvent.KEYCODE_A);
        start();
        // Nothing is plugged in yet, so the service starts with no connections.
        assertTrue(service.joysticks.isEmpty());
        UsbDevice device = addDevice();
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        JoystickConnection conn = awaitConnection();
        assertTrue(conn.isRunning());

        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        // Detaching must remove the connection and stop its reader in the same broadcast.
        assertTrue(service.joysticks.isEmpty());
        assertFalse(conn.isRunning());
    }

    @Test
    public void wirelessReceiverReadsBatteryAndStopsOnUnplug() {
        // The receiver's profile expects 29-byte reports, while its endpoints carry 32-byte
        // packets.
        storeProfile(0x045e, 0x0719, 29, KeyEvent.KEYCODE_A);
        UsbDevice device = addDevice(0x045e, 0x0719, 32);
        start();
        JoystickConnection conn = awaitConnection();
        byte[] battery = new byte[29];
        battery[1] = 15;
        battery[16] = 16;
        battery[17] = (byte) 255;
        // write is used here rather than report, because this report is waited on through
        // batteryLevel, not through lastReport.
        write(conn, battery);
        AndroidHost.waitFor(() -> conn.batteryLevel == 100);
        byte[] press = new byte[29];
        press[1] = 1;
        press[5] = 1;
        report(conn, press);
        // This shows that the 29-byte report is stored exactly as it was sent.
        assertArrayEquals(press, conn.lastReport.array());

        // The receiver's unplugged report stops the reader; the held button is let go with it.
        byte[] unplugged = new byte[29];
        unplugged[0] = 8;
        write(conn, unplugged);
        // The condition idles the looper itself, because waitFor does not.
        AndroidHost.waitFor(() -> {
            idle();
            return service.joysticks.isEmpty();
        });
        // Entry 1 is the profile's button, which was pressed by press and must now be released.
        assertFalse(conn.entries.get(1).pressed);
        // Unregisters the device so it stays out of the other tests.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    @Test
    public void controllerWithoutProfileReadsWholePackets() {
        // These ids get no stored profile here, so the connection reads whole 64-byte packets.
        JoystickConnection conn = plugInWithoutProfile(1406, 8201);
        byte[] bytes = new byte[64];
        bytes[0] = 1;
        write(conn, bytes);
        AndroidHost.waitFor(() -> conn.lastReport.array()[0] == 1);
    }

    @Test
    public void shieldHatIsReadWhileAButtonInItsByteIsHeld() {
        JoystickConnection conn = plugInWithoutProfile(2389, 29187);
        byte[] bytes = new byte[64];
        // Hat 2 (right) in the low nibble, a button in the high one.
        bytes[12] = 0x12;
        write(conn, bytes);
        // Worked example: 0x12 in byte 12 should leave the hat value 2 there, while the button
        // nibble 0x10 appears in byte 14.
        AndroidHost.waitFor(() -> conn.lastReport.array()[14] == 0x10);
        assertEquals(2, conn.lastReport.array()[12]);
    }

    @Test
    public void keyHeldWhenUnpluggedIsReleasedAndTypedAgainOnReplug() {
        storeProfile(KeyEvent.KEYCODE_A);
        UsbDevice device = addDevice();
        start();
        JoystickConnection conn = awaitConnection();
        for (int i = 0; i < 40 && !typedDown(KeyEvent.KEYCODE_A); i++) {
            // The pairs end with BUTTON, so the key is still held when the device is unplugged.
            report(conn, IDLE);
            report(conn, BUTTON);
        }
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        // Clears the earlier keys, so only keys typed after replugging count.
        typed.clear();
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        JoystickConnection back = awaitConnection();
        for (int i = 0; i < 40 && !typedDown(KeyEvent.KEYCODE_A); i++) {
            report(back, BUTTON);
            report(back, IDLE);
        }
        assertTrue("no KEYCODE_A typed in 40 presses after replugging", typedDown(KeyEvent.KEYCODE_A));
    }

    @Test
    public void hotkey237TogglesTheMicrophone() {
        storeProfile(237);
        addDevice();
        start();
        JoystickConnection conn = awaitConnection();
        report(conn, BUTTON);
        // Worked example: the first press turns the microphone on; the release leaves it on; the
        // second press turns it off.
        assertTrue(service.microphone.active);
        report(conn, IDLE);
        assertTrue(service.microphone.active);
        report(conn, BUTTON);
        assertFalse(service.microphone.active);
        report(conn, IDLE);
    }

    @Test
    public void serviceStartsBindsAndStopsWithTheIme() {
        start();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(USBJoyIME.ACTION_CONNECT, started.getAction());
        assertEquals(USBJoyService.class.getName(), started.getComponent().getClassName());
        // The bind links the two in both directions.
        assertSame(service, ime.usbService);
        assertSame(ime, service.ime);

        imeController.destroy();
        // Cleared so that tearDown does not destroy the IME a second time.
        imeController = null;
        Intent stopped = shadowOf(app()).getNextStoppedService();
        assertEquals(USBJoyIME.ACTION_DISCONNECT, stopped.getAction());
        // Destroying the IME is expected to clear both links.
        assertNull(ime.usbService);
        assertNull(service.ime);
    }

    @Test
    public void nativeReportedDeviceIsTypedAndRemoved() {
        char[] mask = new char[512];
        java.util.Arrays.fill(mask, '0');
        // NativeFunctions puts key code 304 (BTN_SOUTH) at report bit 64 + 304.
        mask[64 + 304] = '1';
        // For VID 0x1234 and PID 0x5678, the file is JoyPrefsFile_HID_4660_22136_0.
        app().getSharedPreferences("JoyPrefsFile_HID_" + VID + "_" + PID + "_0", 0).edit().clear()
                .putInt("button_count", 1).putInt("buttonType_0", 1).putString("bitMask_0", new String(mask))
                .putInt("keyCode_0", KeyEvent.KEYCODE_B).commit();
        start();
        com.jaltaro.joy2touchgold.NativeFunctions injector = service.touchControl.injector;
        injector.dispatchEvent("/dev/input/event5", 3, 0xFF, 0, 0, VID, PID);
        idle();
        // The 0xFF event with the ids makes the service list one connection, with nativeIndex 3.
        assertEquals(1, service.joysticks.size());
        JoystickConnection conn = service.joysticks.get(0);
        assertEquals(3, conn.nativeIndex);
        long until = System.currentTimeMillis() + 5000;
        // Waits up to 5000 ms for the profile's one entry to load, and carries on even if it has
        // not.
        while (conn.getEntryCount() != 1 && System.currentTimeMillis() < until) {
            sleep(10);
        }
        for (int i = 0; i < 40 && !typedDown(KeyEvent.KEYCODE_B); i++) {
            injector.dispatchEvent("/dev/input/event5", 3, 1, 304, 1, 0, 0);
            idle();
            injector.dispatchEvent("/dev/input/event5", 3, 1, 304, 0, 0, 0);
            idle();
        }
        assertTrue("no KEYCODE_B typed in 40 presses", typedDown(KeyEvent.KEYCODE_B));

        // The 0xFE event removes the connection and stops it.
        injector.dispatchEvent("/dev/input/event5", 3, 0xFE, 0, 0, 0, 0);
        idle();
        assertTrue(service.joysticks.isEmpty());
        assertFalse(conn.isRunning());
    }

    private void storeProfile(int buttonKey) {
        storeProfile(VID, PID, 8, buttonKey);
    }

    /** A controller's profile as the main screen stores it; buttonKey goes on the button. */
    private void storeProfile(int vid, int pid, int length, int buttonKey) {
        // clear removes any values a previous test stored under the same name before the new ones
        // are written.
        SharedPreferences.Editor e = app().getSharedPreferences("JoyPrefsFile_" + vid + "_" + pid + "_0", 0).edit().clear();
        String zeros = "0000000000000000000000000000000000000000000000000000000000000000";
        e.putInt("communicationBuffLen", length);
        e.putInt("button_count", 2);
        e.putInt("buttonType_0", 2);
        // Entry 0 is a stick read from the first 16 bits, bytes 0 and 1, of the report.
        e.putString("bitMask_0", "1111111111111111" + zeros.substring(16));
        // The axes cover -128 to 127, and the dead zone runs from -64 to 64; pushing past it on a
        // side types that side's arrow key.
        e.putLong("stickXMin_0", -128).putLong("stickXMax_0", 127).putLong("stickYMin_0", -128).putLong("stickYMax_0", 127);
        e.putLong("stickDeadZoneXmin_0", -64).putLong("stickDeadZoneXmax_0", 64);
        e.putLong("stickDeadZoneYmin_0", -64).putLong("stickDeadZoneYmax_0", 64);
        e.putInt("selectedDeadZoneXMinKeyCode_0", KeyEvent.KEYCODE_DPAD_LEFT);
        e.putInt("selectedDeadZoneXMaxKeyCode_0", KeyEvent.KEYCODE_DPAD_RIGHT);
        e.putInt("selectedDeadZoneYMinKeyCode_0", KeyEvent.KEYCODE_DPAD_UP);
        e.putInt("selectedDeadZoneYMaxKeyCode_0", KeyEvent.KEYCODE_DPAD_DOWN);
        e.putInt("buttonType_1", 1);
        // Entry 1 is a button on bit 40, byte 5 bit 0, made from 40 zeros, a 1 and 23 zeros.
        e.putString("bitMask_1", zeros.substring(0, 40) + "1" + zeros.substring(41));
        e.putString("switchBits_1", zeros.substring(0, 40) + "1" + zeros.substring(41));
        e.putInt("keyCode_1", buttonKey);
        e.commit();
    }

    /** Plugs in a 64-byte controller that has no stored profile and returns its connection. */
    private JoystickConnection plugInWithoutProfile(int vid, int pid) {
        // Erases any stored profile for these ids before the device is plugged in.
        app().getSharedPreferences("JoyPrefsFile_" + vid + "_" + pid + "_0", 0).edit().clear().commit();
        addDevice(vid, pid, 64);
        start();
        // With no profile there are no entries to wait for, so only the connection count is
        // checked.
        AndroidHost.waitFor(() -> service.joysticks.size() == 1);
        return service.joysticks.get(0);
    }

    private UsbDevice addDevice() {
        return addDevice(VID, PID, 8);
    }

    /** A HID controller with an interrupt IN and OUT endpoint, plugged in with permission. */
    static UsbDevice addDevice(int vid, int pid, int packetSize) {
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        // 0x81 is the interrupt IN endpoint and 0x01 the OUT endpoint, each with packetSize bytes
        // and an interval of 10.
        hid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, packetSize, 10),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, packetSize, 10)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(new Parcelable[]{hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 0, 0, 0, "Maker", "Gamepad",
                "1.0", new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // true grants permission, so the service can open the device without asking.
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Creates the service as Android would, then gives the IME a text field, which binds it. */
    private void start() {
        // The service's binder must be registered before the IME starts, because starting the IME
        // binds it.
        serviceController = AndroidHost.provideService();
        service = serviceController.get();
        imeController = AndroidHost.startIme(typed);
        ime = imeController.get();
    }

    /** Waits until the service reads the controller and its profile has loaded. */
    private JoystickConnection awaitConnection() {
        long until = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < until) {
            idle();
            // Two entries means both the stick and the button from the profile have loaded.
            if (service.joysticks.size() == 1 && service.joysticks.get(0).getEntryCount() == 2) {
                return service.joysticks.get(0);
            }
            sleep(10);
        }
        // fail throws, so the return below is never reached.
        fail("controller not connected: " + service.joysticks.size());
        return null;
    }

    /** The controller sends one report; returns once the main thread has handled it. */
    static void report(JoystickConnection conn, byte[] bytes) {
        write(conn, bytes);
        long until = System.currentTimeMillis() + 5000;
        // Waits up to 5000 ms for the reader to store this report as lastReport, without failing
        // if it does not.
        while (!java.util.Arrays.equals(bytes, conn.lastReport.array()) && System.currentTimeMillis() < until) {
            sleep(5);
        }
        // The pause and idle let the main thread act on the report, for example by typing its
        // keys.
        sleep(20);
        idle();
    }

    /** The controller sends bytes, once its connection reads. */
    private static void write(JoystickConnection conn, byte[] bytes) {
        long until = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                ((ShadowUsbDeviceConnection) shadowOf(conn.usbConnection)).writeIncomingData(bytes);
                return;
            } catch (IllegalStateException notReadingYet) {
                if (System.currentTimeMillis() > until) throw notReadingYet;
                sleep(10);
            }
        }
    }

    private boolean typedDown(int keyCode) {
        // Only key downs count, so a release alone never passes.
        return AndroidHost.typed(typed, keyCode, KeyEvent.ACTION_DOWN);
    }

    private void broadcast(String action, UsbDevice device) {
        app().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Runs the service's USB receivers before returning.
        idle();
    }
}
