/*
 * Each test writes a four-control profile, starts the service with the bound IME, and feeds
 * hand-built ButtonMapping events through ime.handleKeyEvents. It then checks the log file named
 * by TOUCH_LOG for the expected lines. mark() records the log's length before an action, and
 * await() polls only the lines appended after that mark. A test therefore takes a fresh mark
 * before each action whose output could repeat an earlier line.
 */
package com.jaltaro.joy2touchgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.jaltaro.usbjoygold.AndroidHost.app;
import static com.jaltaro.usbjoygold.AndroidHost.idle;
import static com.jaltaro.usbjoygold.AndroidHost.sleep;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import com.jaltaro.usbjoygold.AndroidHost;
import com.jaltaro.usbjoygold.ButtonMapping;
import com.jaltaro.usbjoygold.JoystickConnection;
import com.jaltaro.usbjoygold.KeyCodes;
import com.jaltaro.usbjoygold.USBJoyIME;
import com.jaltaro.usbjoygold.USBJoyService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Touch control driven as the app drives it: controller events enter the bound IME, and the
 * touches, mouse and virtual-device calls are read from the native stand-in's log. The screen is
 * Robolectric's 320 x 470 px, so a layout point (fx, fy) is touched at (320 fx, 470 fy).
 */
@RunWith(RobolectricTestRunner.class)
public class TouchControlTest {

    private static final int KEY_A = 96;
    private static final int KEY_B = 97;
    /**
     * STICK and PAD serve both as profile entry keys and as a stick mapping's left-direction key,
     * and that shared key is how a stick event reaches its control.
     */
    private static final int STICK = 106;
    private static final int PAD = 107;

    private ServiceController<USBJoyService> serviceController;
    private USBJoyService service;
    private USBJoyIME ime;
    private JoystickConnection conn;

    /**
     * Layout: a button centred at (0.5, 0.5), a swipe button centred at (0.2, 0.2) swiping 0.35
     * to the right, a stick centred at (0.7, 0.7) with radius 0.1 and a drag pad centred at
     * (0.75, 0.3); keys A and B, the stick mapping and the pad mapping are bound to them.
     */
    private void writeProfile() {
        // clear() drops every key not rewritten below, so no controls or entries survive from an
        // earlier profile.
        SharedPreferences.Editor e = app().getSharedPreferences(TouchProfile.PREFS_NAME, 0).edit().clear();
        // Top-left corners and sizes are screen fractions, and each centre is the corner plus half
        // the size: for the pad, 0.6 + 0.3/2 = 0.75 and 0.15 + 0.3/2 = 0.3.
        float[][] rects = { {0.4f, 0.4f}, {0.1f, 0.1f}, {0.6f, 0.6f}, {0.6f, 0.15f} };
        float[][] sizes = { {0.2f, 0.2f}, {0.2f, 0.2f}, {0.2f, 0.2f}, {0.3f, 0.3f} };
        // Control types, in order, are two buttons, the stick and the drag pad; control 1 becomes
        // a swipe button through its swipe keys below.
        int[] types = {1, 1, 2, 3};
        e.putInt("controls", 4);
        for (int i = 0; i < 4; i++) {
            e.putInt("type_" + i, types[i]).putFloat("left_" + i, rects[i][0]).putFloat("top_" + i, rects[i][1])
                    .putFloat("width_" + i, sizes[i][0]).putFloat("height_" + i, sizes[i][1]);
        }
        e.putInt("swipeDirection_1", 2).putFloat("swipeX_1", 0.1f).putFloat("swipeY_1", 0f);
        e.putInt("entries", 4);
        // Targets are the control centres in thousandths, e.g. 500, 500 for the button centred at
        // 0.5, 0.5. buttonType is 1 for the two keys and 2 for the stick and the pad.
        int[][] bindings = { {KEY_A, 1, 500, 500}, {KEY_B, 1, 200, 200}, {STICK, 2, 700, 700}, {PAD, 2, 750, 300} };
        for (int j = 0; j < 4; j++) {
            e.putInt("keyCode_" + j, bindings[j][0]).putInt("buttonType_" + j, bindings[j][1])
                    .putInt("targetX_" + j, bindings[j][2]).putInt("targetY_" + j, bindings[j][3]);
        }
        // commit() writes synchronously, so the service started in start() reads this profile.
        e.commit();
    }

    /** Starts the service (which starts touch control) and binds the IME to it as Android would. */
    private void start() {
        serviceController = AndroidHost.provideService();
        service = serviceController.get();
        ime = AndroidHost.startIme(new ArrayList<KeyEvent>()).get();
        // These checks fail if the binding never ran UsbServiceConnection or if the service did
        // not start touch control.
        assertNotNull(ime.usbService);
        assertNotNull(service.touchControl);
        // IDs 0x1234 and 0x5678 are not a Wii remote's, so WiiManager.add would not keep this
        // connection.
        conn = new JoystickConnection(service, null, null, null, null, null, "pad", 0x1234, 0x5678, 0,
                false, false, false, false, false, false, false, false, false, -1);
    }

    @After
    public void tearDown() {
        // injectMode is static, so a value set by one test would otherwise carry over into later
        // tests.
        USBJoyService.injectMode = 0;
        // serviceController is still null when a test failed before start().
        if (serviceController != null) serviceController.destroy();
    }

    @Test
    public void mappedButtonTapsItsControlAndLifts() {
        writeProfile();
        start();
        ButtonMapping a = button(KEY_A);
        long mark = mark();
        send(a, true);
        // In these lines the fourth field is 1 while the finger is down and 0 when it lifts; the
        // last two fields may be any number.
        await(mark, "NativeSetTouch 160 235 0 1 \\d+ \\d+");
        mark = mark();
        send(a, false);
        await(mark, "NativeSetTouch 160 235 0 0 \\d+ \\d+");
    }

    @Test
    public void swipeButtonSwipesFromItsCentreAndLiftsOnTheWay() {
        writeProfile();
        start();
        ButtonMapping b = button(KEY_B);
        long mark = mark();
        send(b, true);
        // The button is released at once, yet the swipe still plays out, which is why its lines
        // are awaited only afterwards.
        send(b, false);
        // From (64, 94) toward (176, 94) in twelve steps of 112/12; the finger lifts at step 11.
        await(mark, "NativeSetTouch 64 94 0 1 \\d+ \\d+");
        // This is step 5: 64 + 5 × 112/12 = 110.7, truncated to 110.
        await(mark, "NativeSetTouch 110 94 0 1 \\d+ \\d+");
        // This is step 11: 64 + 11 × 112/12 = 166.7, truncated to 166, now with the fourth field
        // 0.
        await(mark, "NativeSetTouch 166 94 0 0 \\d+ \\d+");
    }

    @Test
    public void stickPushesTheVirtualStickOnBothAxes() {
        writeProfile();
        start();
        ButtonMapping s = stick(STICK);
        long mark = mark();
        push(s, 127, 127);
        // Centre (224, 329) plus a full radius of 0.1: 32 px across, 47 px down.
        await(mark, "NativeSetTouch 224 329 0 1 \\d+ \\d+");
        // Axis 127 on both axes gives 224 + 0.1 × 320 = 256 and 329 + 0.1 × 470 = 376.
        await(mark, "NativeSetTouch 256 376 0 1 \\d+ \\d+");
        mark = mark();
        push(s, 0, 0);
        // Any position is accepted for the lift, since releasing happens wherever the stick last
        // was.
        await(mark, "NativeSetTouch \\d+ \\d+ 0 0 \\d+ \\d+");
    }

    @Test
    public void stickOnADragPadDragsFromItsCentre() {
        writeProfile();
        start();
        ButtonMapping p = stick(PAD);
        long mark = mark();
        push(p, 127, 0);
        // The drag starts at the pad centre, 0.75 × 320 = 240 and 0.3 × 470 = 141.
        await(mark, "NativeSetTouch 240 141 0 1 \\d+ \\d+");
        // The drag moves right over time, so any x from 250 to 279 shows it has left the centre; y
        // stays 141 because the y axis is 0.
        await(mark, "NativeSetTouch 2[5-7]\\d 141 0 1 \\d+ \\d+");
        mark = mark();
        push(p, 0, 0);
        await(mark, "NativeSetTouch \\d+ 141 0 0 \\d+ \\d+");
    }

    @Test
    public void touchMouseMovesTheCursorAndTouchesThere() {
        writeProfile();
        start();
        // Hotkey 231 toggles the touch-mouse cursor: one tap shows it and the next hides it.
        MouseCursor cursor = service.touchControl.mouseCursor;
        tap(button(231));
        assertTrue(cursor.shown);
        ButtonMapping s = stick(STICK);
        push(s, 127, 0);
        long until = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s until the cursor is right of 160, half the 320 px width, running
        // main-looper work between checks.
        while (cursor.posX <= 160 && System.currentTimeMillis() < until) {
            idle();
            sleep(20);
        }
        push(s, 0, 0);
        // This gives the move loop time to see the centred stick before the cursor position is
        // read.
        sleep(100);
        idle();
        assertTrue(cursor.posX > 160);
        ButtonMapping a = button(KEY_A);
        long mark = mark();
        send(a, true);
        // The touch lands at the cursor position truncated to int, and here the last two fields
        // must be exactly 1 and 0.
        await(mark, "NativeSetTouch " + (int) cursor.posX + " " + (int) cursor.posY + " 0 1 1 0");
        mark = mark();
        send(a, false);
        await(mark, "NativeSetTouch " + (int) cursor.posX + " " + (int) cursor.posY + " 0 0 1 0");
        tap(button(231));
        assertFalse(cursor.shown);
    }

    @Test
    public void virtualMouseIsMovedByTheStickAndClicks() {
        writeProfile();
        start();
        long mark = mark();
        // Hotkey 236 turns the virtual mouse on, and the first move it logs is 1 1.
        tap(button(236));
        await(mark, "NativeMouseMoveTo 1 1");
        ButtonMapping s = stick(STICK);
        mark = mark();
        push(s, 127, 0);
        // The lookahead rejects another 1 1 line, so only a move driven by the stick's 127 on x
        // matches; \d+ also requires both steps to be non-negative.
        await(mark, "NativeMouseMoveTo (?!1 1$)\\d+ \\d+");
        push(s, 0, 0);
        ButtonMapping a = button(KEY_A);
        mark = mark();
        send(a, true);
        // While the virtual mouse is on, key A clicks instead of touching its control.
        await(mark, "NativeMouseButtonPress");
        send(a, false);
        await(mark, "NativeMouseButtonRelease");
        // A second tap of 236 switches the virtual mouse back off.
        tap(button(236));
    }

    @Test
    public void editModeOnlyPreviewsTouches() {
        writeProfile();
        start();
        TouchOverlay overlay = service.touchControl;
        // Hotkey 232 enters edit mode, which reports mode 1.
        tap(button(232));
        assertTrue(overlay.editor.editing);
        assertEquals(1, overlay.editor.getMode());
        ButtonMapping a = button(KEY_A);
        long mark = mark();
        send(a, true);
        // This waits long enough that a real touch would already be logged, so the absence check
        // below is meaningful.
        sleep(500);
        send(a, false);
        // Only the button's own point is checked, and any other line is ignored.
        assertFalse(lines(mark).stream().anyMatch(l -> l.startsWith("NativeSetTouch 160 235")));
        tap(button(232));
        // A second tap of 232 leaves edit mode, back to mode 0.
        assertEquals(0, overlay.editor.getMode());
        mark = mark();
        send(a, true);
        // The third field matches any single digit here, unlike the fixed 0 used elsewhere.
        await(mark, "NativeSetTouch 160 235 \\d 1 \\d+ \\d+");
        send(a, false);
    }

    @Test
    public void wiiPointerTracksAndKey234TouchesAtIt() {
        writeProfile();
        start();
        Pointer pointer = service.touchControl.pointer;
        // Hotkey 233 starts IR tracking, and the second 233 tap at the end stops it.
        tap(button(233));
        assertTrue(pointer.isTracking());
        // One IR dot at camera (256, 192): a quarter in from the right and the top of the screen.
        pointer.update(new byte[]{ 0, (byte) 192, 0x1F, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
        // Hotkey 234 touches where the pointer is.
        ButtonMapping touch = button(234);
        long mark = mark();
        send(touch, true);
        // x is 0.75 × 320 = 240, and y is 0.25 × 470 = 117.5, rounded to 118.
        await(mark, "NativeSetTouch 240 118 0 1 \\d+ \\d+");
        mark = mark();
        send(touch, false);
        await(mark, "NativeSetTouch 240 118 0 0 \\d+ \\d+");
        assertTrue(pointer.shown);
        // Hotkey 235 only hides the pointer; tracking stays on, since the next 233 tap turns it
        // off.
        tap(button(235));
        assertFalse(pointer.shown);
        tap(button(233));
        assertFalse(pointer.isTracking());
    }

    @Test
    public void f1ShowsAndHidesTheOverlay() {
        writeProfile();
        start();
        View view = service.touchControl.view;
        assertEquals(View.VISIBLE, view.getVisibility());
        // Hotkey 131 toggles the overlay view between VISIBLE and GONE.
        tap(button(131));
        assertEquals(View.GONE, view.getVisibility());
        tap(button(131));
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void injectModesSendKeysAndAnalogValuesToTheVirtualDevice() {
        // A profile with no controls makes key A and the stick reach the virtual device rather
        // than produce a touch.
        app().getSharedPreferences(TouchProfile.PREFS_NAME, 0).edit().clear().commit();
        start();
        // Modes 1 to 3 are each expected to produce the same key and analog lines.
        for (int mode = 1; mode <= 3; mode++) {
            USBJoyService.injectMode = mode;
            long mark = mark();
            tap(button(KEY_A));
            // The key is sent as its translateKeyCodeVK code, with 1 for down and then 0 for up.
            await(mark, "NativeVirtualDeviceSendKey 0 " + KeyCodes.translateKeyCodeVK(KEY_A) + " 1");
            await(mark, "NativeVirtualDeviceSendKey 0 " + KeyCodes.translateKeyCodeVK(KEY_A) + " 0");
            ButtonMapping s = stick(STICK);
            mark = mark();
            push(s, 100, -50);
            // The raw axis values 100 and -50 are sent unscaled.
            await(mark, "NativeVirtualDeviceSendAnalogKey 0 1 " + KeyCodes.translateKeyCodeVK(s.keyCode) + " 100 -50");
            // This recentres the stick so each mode starts at rest.
            push(s, 0, 0);
        }
    }

    private static ButtonMapping button(int key) {
        ButtonMapping m = new ButtonMapping();
        // Type 1 marks a plain button, as in the profile's entries.
        m.buttonType = 1;
        m.keyCode = key;
        return m;
    }

    /** A stick as JoystickConnection gives it: keyCode -1, key on its left direction. */
    private static ButtonMapping stick(int key) {
        ButtonMapping m = new ButtonMapping();
        m.buttonType = 2;
        m.selectedDeadZoneXMinKeyCode = key;
        // Both axes span -128 to 127.
        m.stickXMin = -128;
        m.stickXMax = 127;
        m.stickYMin = -128;
        m.stickYMax = 127;
        return m;
    }

    /** One report's event for m, as collectTriggeredEntries gives it: held, and changed. */
    private void send(ButtonMapping m, boolean held) {
        m.pressed = held;
        m.changed = true;
        Vector<ButtonMapping> events = new Vector<ButtonMapping>();
        events.add(m);
        ime.handleKeyEvents(conn, events, false);
        // This runs queued main-looper work, so effects posted by the handler happen before the
        // test goes on.
        idle();
    }

    private void tap(ButtonMapping m) {
        send(m, true);
        send(m, false);
    }

    private void push(ButtonMapping m, int x, int y) {
        m.axisValues = new int[]{ x, y };
        // Direction flags switch past ±60, so (100, -50) sets only rightActive, because -50 is
        // above -60.
        m.rightActive = x > 60;
        m.leftActive = x < -60;
        m.downActive = y > 60;
        m.upActive = y < -60;
        // The mapping counts as held only while off centre, so push(m, 0, 0) is a release.
        send(m, x != 0 || y != 0);
    }

    private static File log() {
        return new File(System.getenv("TOUCH_LOG"));
    }

    public static long mark() {
        // A mark is a byte length, so lines() sees only what was appended after it.
        return log().length();
    }

    private static List<String> lines(long from) {
        try {
            byte[] all = Files.readAllBytes(log().toPath());
            List<String> out = new ArrayList<String>();
            // Reads the whole file on each call and decodes only the bytes from the mark on.
            for (String l : new String(all, (int) from, all.length - (int) from, "UTF-8").split("\n")) {
                // This skips the empty piece left after a trailing newline.
                if (!l.isEmpty()) out.add(l);
            }
            return out;
        } catch (Exception e) {
            // IO and decoding exceptions become unchecked, so await can call this in its loop.
            throw new RuntimeException(e);
        }
    }

    /** Waits up to 5 s (the worker pauses at random on unknown installs) for a line after from. */
    public static void await(long from, String regex) {
        long until = System.currentTimeMillis() + 5000;
        // Checks every 10 ms and runs the main looper in between, so pending work can write its
        // lines.
        while (System.currentTimeMillis() < until) {
            for (String l : lines(from)) {
                if (l.matches(regex)) return;
            }
            idle();
            sleep(10);
        }
        List<String> seen = lines(from);
        // On timeout the message lists at most the first 20 lines seen after the mark.
        fail("no line " + regex + " in " + seen.subList(0, Math.min(20, seen.size())));
    }
}
