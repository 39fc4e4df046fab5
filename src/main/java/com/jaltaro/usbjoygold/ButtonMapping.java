/*
 * Holds one input mapping in a single mutable object with public fields: its saved settings, the
 * values derived from them, the per-report state and its main-screen views. Only bitMask and
 * switchBits are private, because their setters recompute buttonByte and buttonMask, which keeps
 * the derived pair in step. The getters return the live BitSets, so after editing one in place a
 * setter must be called again to refresh the derived fields.
 */
package com.jaltaro.usbjoygold;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltaro.joy2touchgold.TouchPoint;

import java.util.BitSet;

/**
 * One controller input mapped to keys. buttonType is 1 for a button matched by its bit pattern,
 * 2 for a stick with four directions and 3 for a slider with a threshold. The stored part is what
 * PrefsManager saves per mapping; the runtime part is set by JoystickConnection for each report
 * and read by the IME, the galleries and the touch injector.
 */
public class ButtonMapping {
    public JoystickConnection connection;
    public int index;
    public int vendorId;
    public int productId;

    // Stored part, under the PrefsManager key of the same name.
    public int buttonType;
    public boolean mouse;
    /** The report bits this mapping looks at; empty until the mapping has been calibrated. */
    private BitSet bitMask = new BitSet();
    /** The values of the bitMask bits while a type-1 mapping is pressed. */
    private BitSet switchBits = new BitSet();
    /** Key of a type-1 or type-3 mapping; -1 means none. */
    public int keyCode = -1;
    public int metaKeyCode;
    /** Stick range ends: the lowest (negative) and highest reading of each axis. */
    public long stickXMin;
    public long stickXMax;
    public long stickYMin;
    public long stickYMax;
    /** A direction is active below the min (left, up) or above the max (right, down) threshold. */
    public long stickDeadZoneXmin;
    public long stickDeadZoneXmax;
    public long stickDeadZoneYmin;
    public long stickDeadZoneYmax;
    /** Direction keys: X min is left, X max right, Y min up, Y max down; -1 means none. */
    public int selectedDeadZoneXMinKeyCode = -1;
    public int selectedDeadZoneXMaxKeyCode = -1;
    public int selectedDeadZoneYMinKeyCode = -1;
    public int selectedDeadZoneYMaxKeyCode = -1;
    public boolean stickFlipXAxis;
    public boolean stickFlipYAxis;
    /** Full slider travel. */
    public long sliderMax;
    /** A slider is active above this reading. */
    public long sliderDeadZone;
    public boolean sliderFlipAxis;
    /** Deadzone marker position set on the main screen. */
    public float deadZonePoint = 2.5f;

    // Set when a mapping is made or learned.
    public int intensity;
    public boolean allDirections;
    public boolean allDirectionsSecondary;
    /** The connection's isEightByte and isFixedDevice when a stick mapping was added. */
    public boolean onEightByteDevice;
    public boolean onFixedDevice;

    /**
     * Derived from bitMask and switchBits: the first report byte the mask covers, and in
     * buttonMask the mask bits of that byte (bits 8-15) with the values they must have (bits
     * 0-7).
     */
    public int buttonByte;
    public int buttonMask;

    // Runtime state, per report.
    /** Held: true while the mapping is pressed. */
    public boolean pressed;
    /** Edge: true only for the report on which pressed flipped. */
    public boolean changed;
    /** The key this event emits (keyCode, or the left key of a stick). */
    public int pressedKeyCode = -1;
    public int leftOutputKey = -1;
    public int rightOutputKey = -1;
    public int upOutputKey = -1;
    public int downOutputKey = -1;
    /** Direction past its threshold. */
    public boolean leftActive;
    public boolean rightActive;
    public boolean upActive;
    public boolean downActive;
    /** Direction active and bound to a key. */
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upPressed;
    public boolean downPressed;
    /** Slider past sliderDeadZone. */
    public boolean analogActive;
    /** [0] stick X, [1] stick Y or slider reading. */
    public int[] axisValues = new int[2];

    // Touch control: the layout control this mapping drives, and the touch it holds.
    public int inputCode;
    public int targetX;
    public int targetY;
    public TouchPoint touch;

    // The mapping's tile on the main screen, built by ButtonViewAdapter.
    public FrameLayout frame;
    public TextView label;
    public ImageView indicator;
    public ImageView resetButton;
    public ImageView deleteButton;
    public ImageView deadzoneLine;
    public ImageView deadzoneMarker;
    public int iconResource;
    public int enabledIconResource;

    public ButtonMapping() {
    }

    public BitSet getBitMask() {
        return bitMask;
    }

    /**
     * Stores the given BitSet itself, not a copy, then derives the button fields from it.
     */
    public void setBitMask(BitSet mask) {
        bitMask = mask;
        deriveButton();
    }

    public BitSet getSwitchBits() {
        return switchBits;
    }

    public void setSwitchBits(BitSet bits) {
        switchBits = bits;
        deriveButton();
    }

    /**
     * Only the first report byte that has any mask bit is encoded, so mask bits in later bytes are
     * not reflected in buttonByte or buttonMask.
     */
    private void deriveButton() {
        int first = bitMask.nextSetBit(0);
        // An empty mask, meaning not yet calibrated, yields byte 0 and mask 0.
        if (first < 0) {
            buttonByte = 0;
            buttonMask = 0;
            return;
        }
        // Report bit n lives in byte n/8 at bit n%8; for example, bit 13 gives byte 1, bit 5 of
        // that byte.
        buttonByte = first / 8;
        int maskBits = 0;
        int valueBits = 0;
        // Only the eight bits of buttonByte are read from each set; bit j of the byte goes to bit
        // j of the result.
        for (int j = 0; j < 8; j++) {
            if (bitMask.get(buttonByte * 8 + j)) {
                maskBits |= 1 << j;
            }
            if (switchBits.get(buttonByte * 8 + j)) {
                valueBits |= 1 << j;
            }
        }
        // Value bits outside the mask are dropped. Example: mask bits 8 and 10 with switch bit 8
        // set give maskBits 0b101 and valueBits 0b001, so buttonMask is 0x0501.
        buttonMask = (maskBits << 8) | (valueBits & maskBits);
    }
}
