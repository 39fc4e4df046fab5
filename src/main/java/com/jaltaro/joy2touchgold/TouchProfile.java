/*
 * load reads the stored profile into controls, bindings and mouse options, and bind points a live
 * ButtonMapping at the control of its matching entry. load takes the ScreenMapper to turn each
 * drag pad's fractions into screen bounds. A missing key falls back to its default. An empty store
 * therefore yields no controls and no bindings, mouse click key -1, and both pass-through flags
 * off.
 */
package com.jaltaro.joy2touchgold;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltaro.usbjoygold.ButtonMapping;

import java.util.Vector;

/**
 * The touch profile, kept in the SharedPreferences store PREFS_NAME and read when the overlay
 * starts. Keys:
 * - controls (count), and per control i: type_i (1 button, 2 stick, 3 drag pad), left_i, top_i,
 *   width_i, height_i (floats, fractions of the screen); buttons swipeDirection_i (-1 none),
 *   swipeX_i, swipeY_i; sticks edgeMode_i; drag pads wrapAtEdge_i, sensitivity_i and
 *   releaseDelay_i (ms).
 * - entries (count), and per entry j: keyCode_j and buttonType_j (the controller mapping it binds:
 *   a stick by the key of its left direction, anything else by its key), targetX_j, targetY_j
 *   (a point of the control it drives, in thousandths of the screen) and inputCode_j.
 * - keyPassThrough, mouseKeyPassThrough (booleans), mouseClickKey (int, -1 none).
 */
public class TouchProfile {

    public static final String PREFS_NAME = "touch_profile";

    /** The bindings: one ButtonMapping per controller input that drives a control. */
    public final Vector<ButtonMapping> entries = new Vector<ButtonMapping>();
    final Vector<TouchControl> controls = new Vector<TouchControl>();
    boolean keyPassThrough;
    boolean mouseKeyPassThrough;
    int mouseClickKey = -1;

    static TouchProfile load(Context context, ScreenMapper screenMapper) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        TouchProfile profile = new TouchProfile();
        // Counts are read first; indexes run from 0 to count - 1, and stored keys beyond the count
        // are ignored.
        int controlCount = prefs.getInt("controls", 0);
        for (int i = 0; i < controlCount; i++) {
            TouchControl control;
            // Any type other than 2 or 3, a missing one included, loads as a button.
            int type = prefs.getInt("type_" + i, 1);
            if (type == 2) {
                TouchStick stick = new TouchStick();
                stick.edgeMode = prefs.getBoolean("edgeMode_" + i, false);
                control = stick;
            } else if (type == 3) {
                TouchDragPad pad = new TouchDragPad();
                pad.wrapAtEdge = prefs.getBoolean("wrapAtEdge_" + i, true);
                pad.sensitivity = prefs.getFloat("sensitivity_" + i, 0);
                // Stored as an int and widened to the long field.
                pad.releaseDelay = prefs.getInt("releaseDelay_" + i, 100);
                control = pad;
            } else {
                TouchButton button = new TouchButton();
                button.swipeDirection = prefs.getInt("swipeDirection_" + i, -1);
                button.swipeX = prefs.getFloat("swipeX_" + i, 0);
                button.swipeY = prefs.getFloat("swipeY_" + i, 0);
                control = button;
            }
            control.left = prefs.getFloat("left_" + i, 0);
            control.top = prefs.getFloat("top_" + i, 0);
            // A missing size gives a tenth of the screen each way.
            control.width = prefs.getFloat("width_" + i, 0.1f);
            control.height = prefs.getFloat("height_" + i, 0.1f);
            if (control instanceof TouchDragPad) {
                TouchDragPad pad = (TouchDragPad) control;
                // Left 0.6 and width 0.3 on a 1920-wide screen give minX 1152 and maxX 1728.
                pad.minX = screenMapper.toScreenX(pad.left);
                pad.maxX = screenMapper.toScreenX(pad.left + pad.width);
                pad.minY = screenMapper.toScreenY(pad.top);
                pad.maxY = screenMapper.toScreenY(pad.top + pad.height);
            }
            profile.controls.add(control);
        }
        int entryCount = prefs.getInt("entries", 0);
        for (int j = 0; j < entryCount; j++) {
            ButtonMapping entry = new ButtonMapping();
            // An entry without stored keys gets keyCode -1, buttonType 1, target (-1, -1) and
            // inputCode 0.
            entry.keyCode = prefs.getInt("keyCode_" + j, -1);
            entry.buttonType = prefs.getInt("buttonType_" + j, 1);
            entry.targetX = prefs.getInt("targetX_" + j, -1);
            entry.targetY = prefs.getInt("targetY_" + j, -1);
            entry.inputCode = prefs.getInt("inputCode_" + j, 0);
            profile.entries.add(entry);
        }
        profile.keyPassThrough = prefs.getBoolean("keyPassThrough", false);
        profile.mouseKeyPassThrough = prefs.getBoolean("mouseKeyPassThrough", false);
        profile.mouseClickKey = prefs.getInt("mouseClickKey", -1);
        return profile;
    }

    /**
     * Points bm at the control of the entry with its key and type; a stick's key is that of its
     * left direction, since sticks have no keyCode. Without such an entry the target is (-1, -1),
     * where no control lies.
     */
    public void bind(ButtonMapping bm) {
        // Cleared first, so an unmatched mapping keeps no earlier target.
        bm.targetX = -1;
        bm.targetY = -1;
        bm.inputCode = 0;
        // A stick (buttonType 2) is matched by selectedDeadZoneXMinKeyCode; every other type by
        // keyCode. Both key and type must agree.
        int key = bm.buttonType == 2 ? bm.selectedDeadZoneXMinKeyCode : bm.keyCode;
        for (ButtonMapping entry : entries) {
            // The first matching entry wins; later duplicates are never used.
            if (entry.keyCode == key && entry.buttonType == bm.buttonType) {
                bm.targetX = entry.targetX;
                bm.targetY = entry.targetY;
                bm.inputCode = entry.inputCode;
                return;
            }
        }
    }
}
