package com.jaltaro.joy2touchgold;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.jaltaro.usbjoygold.BitMaskCodec;
import com.jaltaro.usbjoygold.ButtonMapping;
import com.jaltaro.usbjoygold.JoystickConnection;
import com.jaltaro.usbjoygold.Shell;
import com.jaltaro.usbjoygold.USBJoyService;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Turns controller input into virtual touches through the "touch" native library. Native events
 * arrive through dispatchEvent and key mappings through handleInput. Touches are collected in
 * touches, each holding one of slotCount slots, and processTouches writes them out.
 */
public class NativeFunctions  {

        static {
            // Runs once per class load, before any of the native methods below can be called.
            System.loadLibrary("touch");
        }

        ArrayList eventList;

        /**
         * Active TouchPoints in send order. A touch's index here is passed to NativeSetTouch as
         * touchNum, and the list size as numSlots.
         */
        Vector touches = new Vector();

        /**
         * Pressing this key code toggles the overlay instead of being mapped. Its release is not
         * caught by the toggle test and goes through the normal mapping.
         */
        int toggleCode = KeyEvent.KEYCODE_F1;

        /**
         * Tasks posted here run later on the main thread, after the posting call has returned.
         */
        private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Per-axis scaling learned from incoming values, indexed by report byte (0 to 15). A divisor
     * of 256 is set the first time a value above 255 appears. An offset of 128 is set the first
     * time a value below 0 appears. Neither is ever cleared.
     */
    int[] axisDivisors;
    int[] axisOffsets;

        Vector pendingEvents = new Vector();

        /**
         * One report buffer is shared by every joystick number. Each axis or key event updates it
         * and hands the whole buffer to the matching connection.
         */
        byte[] report = new byte[64];
        /**
         * Key bits are written at index reportOffset + code, as BitMaskCodec counts them.
         */
        int reportOffset = 64;

        /**
         * Static, so every instance uses the service passed to the most recent constructor.
         */
        static USBJoyService joyService = null;

        /**
         * Stays false until the first axis or key event fills the report's centre bytes.
         */
        boolean initialized = false;

        public NativeFunctions(USBJoyService joyService) {

            axisDivisors = new int[16];
            axisOffsets = new int[16];
            pendingEvents = new Vector();
            report = new byte[64];
            initialized = false;

            NativeFunctions.joyService = joyService;

             // slotCount already holds 5 here because field initializers run before the
             // constructor body. Every slot starts free.
             slotFree = new boolean[slotCount];
                for( int i = 0; i < slotCount; i++ )
                 slotFree[i] = true;
        }

        public native int NativeInitTouch2(Context context);
        public native int NativeInitVirtualMouse();
        public native int NativeDestroy();
        public native void NativeMouseMoveTo( int x, int y );
        public native void NativeMouseButtonPress();
        public native void NativeMouseButtonRelease();

        /**
         * x and y are device coordinates from screenMapper.toDevice. slot comes from acquireSlot,
         * or is 0 for the mouse touch. pressed is 1 or 0. numSlots is the current number of
         * touches and touchNum the touch's index in touches.
         */
        public native int NativeSetTouch(int x, int y, int slot, int pressed, int numSlots, int touchNum);
        public native void NativeActivateHIDJoysticks(USBJoyService joyService);
        public native void NativeVirtualDeviceSendKey(int vdNum, int code, int down);
        public native void NativeVirtualDeviceSendAxis(int vdNum, int code, int amount);
        public native void NativeVirtualDeviceSendAnalogKey(int vdNum, int type, int code, int value, int down);
        public native int NativeCreateVirtualDevice(int index);
        public native int NativeInitVirtualTouchscreenDriver(int startHeight, int startWidth);

        /**
         * Whether the mouse-cursor touch is held; sendTouchState and moveTo read it.
         */
        boolean touchDown = false;

        /**
         * Number of simultaneous touch slots. slotFree is sized from this once, in the
         * constructor, so changing it later does not resize the array.
         */
        int slotCount = 5;
        boolean[] slotFree;

        /**
         * Set by startWorker so a second call does not start a second worker thread; cleared by
         * stopNative.
         */
        boolean running = false;

      /**
       * Reshapes a stick offset so small deflections move less while the ends stay fixed. The
       * result is base^(1 - |x|/height) * x, which gives 0 at 0 and ±height at ±height. With base
       * 0.6 and height 100, x = 50 gives 0.6^0.5 * 50, about 38.7. Negative x mirrors the positive
       * curve.
       */
      private float scaleAxis(float base, float height, float x) {

            if( x >= 0.0f ) {

                float fraction = 1 / height * x;

                return (float) ( Math.pow(base, 1.0f - fraction) * (height * fraction) );

            } else {

                float fraction = 1 / height * (-x);

                return (float) ( Math.pow(base, 1.0f - fraction) * (height * fraction) * -1 );

            }

        }

        /**
         * True when the touch, in screen coordinates, sits on or beyond any of its bounds; lying
         * exactly on a bound counts as out. The bounds are compared with toScreenX/toScreenY
         * output, so they must be in the same screen units.
         */
        private boolean isOutOfBounds( TouchPoint t ) {

        boolean xOut = false;

        if(
                      joyService.touchControl.screenMapper.toScreenX( t.posX ) <=
                      t.minX
                      ) {
          xOut = true;
      } else if(
                      joyService.touchControl.screenMapper.toScreenX( t.posX ) >=
                      t.maxX
                      ) {
          xOut = true;
      }

        boolean yOut = false;

        if(
                      joyService.touchControl.screenMapper.toScreenY( t.posY ) <=
                      t.minY
                      ) {
          yOut = true;
      } else if(
                      joyService.touchControl.screenMapper.toScreenY( t.posY ) >=
                      t.maxY
                  ) {
          yOut = true;
      }

      return xOut || yOut;

      }

    /**
     * Maps a deflection to an all-or-nothing offset of one radius per axis. An axis counts as
     * pushed once it passes its range end divided by 2.4. With maxX 127 that threshold is about
     * 52.9, so x = 60 gives nx = radius and x = 40 gives 0; with minX -128 the left threshold is
     * about -53.3. Each axis is tested on its own, so diagonals nudge both. Returns {0, 0} when
     * neither axis passes, and callers read that as centred.
     */
    private float[] edgeNudge(TouchStick stick, float x, float y) {

        float nx = 0, ny = 0;

        double p = 2.4;

        if( x < stick.minX / p ) nx = -stick.getRadius();
        if( x > stick.maxX / p ) nx = stick.getRadius();
        if( y < stick.minY / p ) ny = -stick.getRadius();
        if( y > stick.maxY / p ) ny = stick.getRadius();

        return new float[]{
                nx, ny
        };

    }

    // Drag step per touch tick from the stick deflection, scaled by the control's strength setting.
    private float[] stickDelta(ButtonMapping bm, float strength) {

        // Positive strength multiplies the base step by 1 + strength, so strength 2 gives 0.006.
        // Negative strength is a percentage cut: -50 gives 0.001 and -100 gives 0. Zero leaves
        // 0.002.
        float step = 0.002f;
        if (strength > 0) {
            step = step * (1 + strength);
        } else if (strength < 0) {
            step = step * (1 - -1 * strength / 100);
        }

        float dx = 0.0f;
        float dy = 0.0f;

        // Each direction is divided by its own range end, so a full push gives ±step
        // whatever the range. With stickXMin -128 and axisValues[0] -64, dx = -(0.002 / -128 * -64) =
        // -0.001. A centred axis gives 0.
        if( bm.axisValues[0] < 0 ) dx = -(step / bm.stickXMin * bm.axisValues[0]);
        else if( bm.axisValues[0] > 0 ) dx = (step / bm.stickXMax * bm.axisValues[0]);
        if( bm.axisValues[1] < 0 ) dy = -(step / bm.stickYMin * bm.axisValues[1]);
        else if( bm.axisValues[1] > 0 ) dy = (step / bm.stickYMax * bm.axisValues[1]);

        return new float[]{ dx, dy };

    }

    /**
     * Synchronized with acquireSlot, so a slot freed here is seen by the next acquire.
     */
    private synchronized void releaseSlot(int s) {

                slotFree[s] = true;

            }

    /**
     * Frees the slot of every released touch and drops it from touches. Setting slot to -1 tells
     * the control that owns the touch to build a fresh TouchPoint on its next press. Stick and
     * drag states are rearmed at 1 with a new timestamp. An exception on one entry is swallowed
     * and the loop carries on.
     */
    private void removeReleasedTouches() {

                for( int v = 0; v < touches.size(); v++ ) {
                    boolean released = ( (TouchPoint) touches.get( v ) ).released;
                    try {
                        if( released ) {

                                                releaseSlot(
                                                ( (TouchPoint) touches.get( v ) ).slot
                                                );

                                                if( ( (TouchPoint) touches.get( v ) ).isStick ) {

                                                    ( (TouchPoint) touches.get( v ) ).stickTime = System.currentTimeMillis();
                                                    ( (TouchPoint) touches.get( v ) ).stickState = 1;

                                                } else if( ( (TouchPoint) touches.get( v ) ).isDragPad ) {

                                                    ( (TouchPoint) touches.get( v ) ).dragTime = System.currentTimeMillis();
                                                    ( (TouchPoint) touches.get( v ) ).dragState = 1;

                                                }

                                                ( (TouchPoint) touches.get( v ) ).slot = -1;
                                                touches.remove(v);
                                                v--;
                                            }
                    } catch( Exception e ) { }
                }

            }

    // Sends the virtual mouse position to the touch driver, pressed while touchDown is set.
    private void sendTouchState() {
            int[] pos = joyService.touchControl.screenMapper.toDevice(
                (int) joyService.touchControl.mouseCursor.posX,
                (int) joyService.touchControl.mouseCursor.posY
                );
            // The mouse touch always uses slot 0 with numSlots 1 and touchNum 0, whatever slots
            // acquireSlot has handed out.
            if (touchDown)
                NativeSetTouch(pos[0], pos[1], 0, 1, 1, 0);
            else
                NativeSetTouch(pos[0], pos[1], 0, 0, 1, 0);
        }

        /**
         * Linear search by nativeIndex; returns null when no joystick has that id.
         */
        public JoystickConnection findDeviceById(int id) {

            for( int i = 0; i < joyService.joysticks.size(); i++ ) {
                if( joyService.joysticks.get(i).nativeIndex == id ) {
                    return joyService.joysticks.get(i);
                }
            }

            return null;

        }

        /**
         * Builds chown and chmod lines for each /dev/input/event0 to event34 that exists, then runs
         * them all in a single Shell.runCommands call. Each node goes to this app's uid with mode
         * 660: the app and the input group may read and write it, other apps may not.
         */
        public void chmodInputDevices() {

            String cmds = "";

            for( int b = 0; b < 35; b++ ) {

                File inputFile = new File( "/dev/input/event" + b );

                if( inputFile.exists() ) {

                    cmds = cmds + "chown " + android.os.Process.myUid() + " /dev/input/event" + b + "\n"
                        + "chmod 660 /dev/input/event" + b + "\n";

                }

            }

            Shell.runCommands( cmds );

        }

        /**
         * The cursor move is only posted here. sendTouchState reads the cursor right away, so its
         * touch uses the position from before the posted task runs.
         */
        public void moveTo(float x, float y) {
            mainHandler.post(new MoveToTask(this, x, y));
            if (touchDown) sendTouchState();
        }

    /**
     * Writes one Linux input event into the shared report and passes the report to the joystick
     * whose nativeIndex is joyNum. Type 3 is an absolute axis (EV_ABS) and type 1 a key (EV_KEY);
     * other types change nothing. Any exception ends the call silently.
     */
    public void handleAxisOrKey(int joyNum, int type, int code, int value) {

            try {

            // Axis bytes 0 to 7 and hat bytes 14 and 15 start at -128. Read as an unsigned byte
            // that is 128, the same value the hats use for centred below.
            if( !initialized ) {

                            initialized = true;

                            for( int s = 0; s < 8; s++ ) {
                                report[s] = -128;

                            }

                            report[14] = -128;
                            report[15] = -128;

            }

            if( type == 3 ) {

                                // Hat axes ABS_HAT0X (16) and ABS_HAT0Y (17) are moved into bytes
                                // 14 and 15. Their -1 / 0 / 1 becomes 0 / 128 / 255, so they pass
                                // the 0 to 15 range check that follows.
                                if( code == 16 ) {
                                    code = 14;

                                    if( value == -1 ) {
                                        value = 0;
                                    } else if( value == 1 ) {
                                        value = 255;
                                    } else {
                                        value = 128;
                                    }

                                } else if( code == 17 ) {

                                    if( value == -1 ) {
                                        value = 0;
                                        code = 15;
                                    } else if( value == 1 ) {
                                        value = 255;
                                        code = 15;
                                    } else {
                                        value = 128;
                                        code = 15;
                                    }

                                }

                                // Only report bytes 0 to 15 take axes. Other codes are dropped
                                // without touching the report or calling the device.
                                if( code < 0 || code > 15 ) {

                                    return;

                                }

                                // Scaling depends on the values seen so far. On a 16-bit axis,
                                // 32767 sets the divisor and gives 127. Once a negative value has
                                // set the offset, that 127 becomes 255 and -32768 becomes -128 +
                                // 128 = 0. An axis that has only ever sent 0 to 255 is stored
                                // unchanged.
                                if( value > 255 ) {

                                    axisDivisors[code] = 256;

                                }

                                if( value < 0 ) {

                                    axisOffsets[code] = 128;

                                }

                                if( axisDivisors[code] > 0 )
                                    value = value / axisDivisors[code];

                                if( axisOffsets[code] > 0 )
                                    value = value + axisOffsets[code];

                                // The cast keeps the low 8 bits, so 255 is stored as -1 and reads
                                // back as 255 unsigned.
                                report[code] = (byte) value;

                                findDeviceById(joyNum).processPacket(report);

                            } else if( type == 1 ) {

                                // Key value 2 (autorepeat) is folded into 1 so the bit stays set.
                                if( value > 1 ) value = 1;
                                BitMaskCodec.setButtonBit( report, reportOffset + code, value );

                                findDeviceById(joyNum).processPacket(report);

                            }

            } catch (Exception e) {}

        }

        /**
         * The mapping runs on the main thread through InputTask, not on the caller's thread.
         */
        public void postInput(ButtonMapping bm) {
            mainHandler.post(new InputTask(this, bm));
        }

        /**
         * The IME's entry point, on the main thread: the touch profile points the event at the
         * control it drives, then it is mapped at once.
         */
        public void handleButton(ButtonMapping bm) {
            joyService.touchControl.editor.profile.bind(bm);
            handleInput(bm);
        }

    public void sendToDevice(String path, int joystickNum) {

            joyService.handleDeviceEvent(
                    findDeviceById(joystickNum) );

        }

        /**
         * Type 0xFF is passed on raw to the service. Type 0xFE asks the service to handle the
         * device. Anything else is an input event for handleAxisOrKey.
         */
        public void dispatchEvent(
                String path,
                int joyIndex,
                int type,
                int code,
                int value,
                int vendorId,
                int productId) {

            if( type == 0xFF ) {

                        forwardEvent(
                            path,
                            joyIndex,
                            type,
                            code,
                            value,
                            vendorId,
                            productId);

            } else if( type == 0xFE ) {

                        sendToDevice(
                            path, joyIndex
                        );

            } else {

            handleAxisOrKey(joyIndex, type, code, value);

            }

        }

        /**
         * Returns the lowest free slot, or -1 when all slotCount slots are taken; callers then
         * create no touch.
         */
        public synchronized int acquireSlot() {

            for( int i = 0; i < slotCount; i++ )
                if( slotFree[i] ) { slotFree[i] = false; return i; }

            return -1;

        }

        /**
         * Last D-pad axis values written by handleInput. A key on one axis leaves the other axis
         * as it was.
         */
        public int[] lastDpadAxes = new int[2];

                /**
                 * Entry point for one mapped input. D-pad results are written into bm.axisValues, and
                 * handleTouch later reads them to decide whether the stick is still held.
                 */
                public void handleInput(ButtonMapping bm) {

                    boolean pressed = bm.pressed;

                    if (bm.keyCode == toggleCode && pressed) {
                        joyService.touchControl.toggleVisibility();

                    } else {

                    int buttonType = bm.buttonType;
                    int inputCode = bm.inputCode;

                    // D-pad keys (19 up, 20 down, 21 left, 22 right) become a stick with code 99;
                    // the other axis keeps its last state.
                    if (bm.keyCode >= KeyEvent.KEYCODE_DPAD_UP && bm.keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT && bm.buttonType == 1) {
                        inputCode = 99;
                        bm.axisValues[0] = lastDpadAxes[0];
                        bm.axisValues[1] = lastDpadAxes[1];

                        // Pressing left then up gives (-127, -127); releasing left then gives (0,
                        // -127). Releasing either horizontal key zeroes the horizontal axis even
                        // if the other one is still down.
                        if (bm.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) bm.axisValues[0] = -127;
                        if (bm.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) bm.axisValues[0] = 127;
                        if (bm.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !bm.pressed) bm.axisValues[0] = 0;
                        if (bm.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !bm.pressed) bm.axisValues[0] = 0;

                        if (bm.keyCode == KeyEvent.KEYCODE_DPAD_UP) bm.axisValues[1] = -127;
                        if (bm.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) bm.axisValues[1] = 127;
                        if (bm.keyCode == KeyEvent.KEYCODE_DPAD_UP && !bm.pressed) bm.axisValues[1] = 0;
                        if (bm.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !bm.pressed) bm.axisValues[1] = 0;

                        lastDpadAxes[0] = bm.axisValues[0];
                        lastDpadAxes[1] = bm.axisValues[1];

                        // Forces the stick route below, whatever buttonType the mapping had.
                        buttonType = 2;
                    }

                    // Types 1 and 3 try three routes in order: the layout's pass-through, then the
                    // mouse scheme's pass-through, then the mouse scheme's own handling. The key
                    // becomes a touch only when handleKey returns false. Pass-through sends
                    // presses only, so the value it sends is always 1.
                    if (buttonType == 1 || buttonType == 3) {

                        if (joyService.touchControl.controlLayout.keyPassThrough) {
                            // send the key straight through
                            if (pressed) {
                                joyService.touchControl.controlLayout.sendKey(1, bm.keyCode, pressed ? 1 : 0, bm.targetX, bm.targetY, inputCode);
                            }

                        } else if (joyService.touchControl.controlLayout.mouseScheme.keyPassThrough) {
                            // send the key through the current mouse scheme
                            if (pressed) {
                                joyService.touchControl.controlLayout.mouseScheme.sendKey(1, bm.keyCode, pressed ? 1 : 0, bm.targetX, bm.targetY, inputCode);
                            }

                        } else if (!joyService.touchControl.controlLayout.mouseScheme.handleKey(1, bm.keyCode, pressed ? 1 : 0, bm.targetX, bm.targetY, inputCode)) {

                            handleTouch(bm);

                        }
                    } else if (buttonType == 2) {

                        // Sticks and drag pads check only the layout's pass-through, never the
                        // mouse scheme.
                        if (joyService.touchControl.controlLayout.keyPassThrough) {
                            // send the key straight through
                            if (pressed) {
                                joyService.touchControl.controlLayout.sendKey(buttonType, bm.keyCode, pressed ? 1 : 0, bm.targetX, bm.targetY, inputCode);
                            }

                        } else {
                        handleTouch(bm);
                        }

                    }

                    }

                }

        /**
         * Only path, vendorId, productId and joyIndex reach the service; type, code and value are not
         * passed on.
         */
        public void forwardEvent(String path, int joyIndex, int type, int code, int value, int vendorId, int productId) {

            joyService.handleRawEvent( path, vendorId, productId, joyIndex );

        }

        /**
         * State of the random pause in processTouches, counted in calls, not milliseconds.
         */
        int idleCounter = 0;
        boolean idleActive = false;
        int idleTicks = 0;
        int idleLimit = 0;

        /**
         * One tick: advances every touch's timed state and writes each touch to the driver. Most
         * sends are skipped in preview mode, where the layout preview is refreshed instead.
         * Synchronized with handleTouch, so touches and TouchPoint fields are not changed in the
         * middle of a tick.
         */
        public synchronized void processTouches() {

            // randomly pause touches on installs not from a store
            if( joyService.touchControl.controlLayout.previewMode == false && installerTrusted == false ) {

            // The counter is compared with a new random bound from 0 to 20 on each call. When it
            // passes, this call returns, and then idleTicks counts up to idleLimit (0 to 49). Up
            // to 48 further calls return before any touch is sent.
            if( idleActive == false ) {
                idleCounter++;
                if( idleCounter > Math.random() * 20 ) {
                    idleActive = true;
                    idleLimit = (int) (Math.random() * 50);
                    idleCounter = 0;
                    return;
                }
            } else {
                idleTicks++;
                if( idleTicks < idleLimit ) {
                    return;
                }
                idleActive = false;
                idleTicks = 0;
            }

            }

            // Touches with down 0 are marked released first. Swipe buttons keep down until their
            // swipe ends. Every other released touch is set to down 0 here, so its last send is a
            // lift unless a release hold below puts it back down.
            for( int v = 0; v < touches.size(); v++ ) {

                if( ( (TouchPoint) touches.get( v ) ).down == 0 ) {

                                    ( (TouchPoint) touches.get( v ) ).released = true;

                                }

                if( ( (TouchPoint) touches.get( v ) ).isButton ) {
                                    if( ( (TouchPoint) touches.get( v ) ).hasSwipe == false && ( (TouchPoint)
                                        touches.get(v) ).released ) {
                                        ( (TouchPoint) touches.get( v ) ).down = 0;
                                    }
                                } else {
                                    if( ( (TouchPoint) touches.get( v ) ).released ) {
                                        ( (TouchPoint) touches.get( v ) ).down = 0;
                                    }
                                }

                // Stick touch. The screen points are in screen units, the device points in device
                // units.
                if( ( (TouchPoint) touches.get( v ) ).isStick ) {

                                    int[] screenOffset = new int[]{
                                        joyService.touchControl.screenMapper.toScreenX(
                                            ( (TouchPoint) touches.get( v ) ).offsetX
                                        ),
                                        joyService.touchControl.screenMapper.toScreenY(
                                            ( (TouchPoint) touches.get( v ) ).offsetY
                                        )
                                    };

                                    int[] screenCenter = new int[]{
                                        joyService.touchControl.screenMapper.toScreenX(
                                            ( (TouchPoint) touches.get( v ) ).posX
                                        ),
                                        joyService.touchControl.screenMapper.toScreenY(
                                            ( (TouchPoint) touches.get( v ) ).posY
                                        )
                                    };

                                    int[] deviceCenter = joyService.touchControl.screenMapper.toDevice(
                                        joyService.touchControl.screenMapper.toScreenX(
                                            ( (TouchPoint) touches.get( v ) ).posX
                                        ),
                                        joyService.touchControl.screenMapper.toScreenY(
                                            ( (TouchPoint) touches.get( v ) ).posY
                                        )
                                    );

                                    int[] deviceTarget = joyService.touchControl.screenMapper.toDevice(
                                        joyService.touchControl.screenMapper.toScreenX(
                                            ( (TouchPoint) touches.get( v ) ).posX
                                        ) + joyService.touchControl.screenMapper.toScreenX(
                                            ( (TouchPoint) touches.get( v ) ).offsetX
                                        ),
                                        joyService.touchControl.screenMapper.toScreenY(
                                            ( (TouchPoint) touches.get( v ) ).posY
                                        ) + joyService.touchControl.screenMapper.toScreenY(
                                            ( (TouchPoint) touches.get( v ) ).offsetY
                                        )
                                    );

                                    // beginning to release

                                    if(
                                        ( (TouchPoint) touches.get( v ) ).edgeMode == false ) {

                                    // Release hold: for 150 ms after release the finger stays down
                                    // at the centre, then the touch is let go. In preview the
                                    // offset is cleared instead. released is cleared during the
                                    // hold while releasing stays set, so the hold starts only
                                    // once. A new press through handleTouch clears releasing and
                                    // the same touch carries on. Edge-mode sticks skip the hold.
                                    if(
                                        ( (TouchPoint) touches.get( v ) ).released &&
                                        ( (TouchPoint) touches.get(v) ).releasing == false
                                        ) {

                                        ( (TouchPoint) touches.get(v) ).releasing = true;
                                        ( (TouchPoint) touches.get(v) ).releaseStart = System.currentTimeMillis();

                                    }

                                    if( ( (TouchPoint) touches.get(v) ).releasing ) {
                                        if( System.currentTimeMillis() - ( (TouchPoint)
                                            touches.get(v) ).releaseStart < 150 ) {

                                            if(
                                                joyService.touchControl.controlLayout.previewMode == false
                                                ) {
                                                deviceTarget = deviceCenter;
                                            } else {
                                                ( (TouchPoint) touches.get( v )
                                                ).offsetX = 0;
                                                ( (TouchPoint) touches.get( v )
                                                ).offsetY = 0;
                                            }

                                            ( (TouchPoint) touches.get( v ) ).released = false;
                                            ( (TouchPoint) touches.get( v ) ).down = 1;

                                        } else {

                                            ( (TouchPoint) touches.get( v ) ).released = true;
                                            ( (TouchPoint) touches.get( v ) ).down = 0;
                                        }
                                    }

                                    }

                                    // Press animation for non-edge sticks. State 1 waits 20 ms and
                                    // sends nothing. State 2 holds the finger at the centre for 60
                                    // ms. State 3 slides one step per tick toward the offset.
                                    // State 0 follows the offset directly. The state 2 send below
                                    // runs in the same tick as the change from 1 to 2.
                                    if(
                                        ( (TouchPoint) touches.get( v ) ).edgeMode == false &&
                                        ( ( (TouchPoint) touches.get( v ) ).stickState == 1 ||
                                            ( (TouchPoint) touches.get( v ) ).stickState == 2 ||
                                                ( (TouchPoint) touches.get( v ) ).stickState ==
                                            3 ) ) {

                                        if(
                                            ( (TouchPoint) touches.get( v ) ).stickState ==
                                                    1
                                        ) {

                                            if(
                                                System.currentTimeMillis() - ((TouchPoint) touches.get( v ) ).stickTime >= 20
                                            ) {

                                                ( (TouchPoint) touches.get( v )
                                                ).stickTime = System.currentTimeMillis();
                                                ( (TouchPoint) touches.get( v )
                                                ).stickState = 2;

                                            }

                                        } else if(
                                            ( (TouchPoint) touches.get( v ) ).stickState ==
                                                    2
                                        ) {

                                            if(
                                                System.currentTimeMillis() - ( (TouchPoint) touches.get( v )
                                                ).stickTime >= 60
                                            ) {

                                                ( (TouchPoint) touches.get( v )
                                                ).stickState = 3;
                                                ( (TouchPoint) touches.get( v )
                                                ).stickStep = 0.0f;
                                                ( (TouchPoint) touches.get( v )
                                                ).stickStepTime = System.currentTimeMillis();

                                            }

                                        } else if(
                                            ( (TouchPoint) touches.get( v ) ).stickState ==
                                                    3
                                        ) {

                                            // Six steps of offset/12 each. An offset of 120 px
                                            // sends 0, 10, 20, 30, 40 and 50 px from the centre,
                                            // and the tick that finds step 6 jumps to the full
                                            // offset and leaves the animation. Steps advance once
                                            // per tick, with no time gate.
                                            if(
                                                ( (TouchPoint) touches.get( v ) ).stickStep <
                                                        6.0f
                                            ) {

                                                float stepX =
                                                    screenOffset[0] / 12.0f;
                                                float stepY =
                                                    screenOffset[1] / 12.0f;

                                                int[] deviceStep = joyService.touchControl.screenMapper.toDevice(
                                                    screenCenter[0] + (int) (
                                                        ( (TouchPoint) touches.get( v ) ).stickStep *
                                                        stepX
                                                        ),
                                                    screenCenter[1] + (int) (
                                                        ( (TouchPoint) touches.get( v ) ).stickStep *
                                                        stepY
                                                        )
                                                );

                                                if(
                                                    joyService.touchControl.controlLayout.previewMode
                                                        == false
                                                    ) {
                                                    NativeSetTouch(
                                                        deviceStep[0],
                                                        deviceStep[1],
                                                        ( (TouchPoint) touches.get(
                                                            v
                                                        ) ).slot,
                                                        ( (TouchPoint) touches.get(
                                                            v
                                                        ) ).down,
                                                        touches.size(),
                                                        v
                                                    );
                                                }

                                                ( (TouchPoint) touches.get(
                                                        v
                                                    )
                                                ).stickStep += 1;
                                                ( (TouchPoint) touches.get(
                                                        v
                                                    )
                                                ).stickStepTime = System.currentTimeMillis();

                                            } else if(
                                                ( (TouchPoint) touches.get(
                                                        v
                                                    )
                                                ).stickStep ==
                                                        6.0f
                                            ) {
                                                ( (TouchPoint) touches.get(
                                                        v
                                                    )
                                                ).stickState = 0;

                                                if(
                                                    joyService.touchControl.controlLayout.previewMode
                                                        == false
                                                    ) {

                                                    NativeSetTouch(
                                                        deviceTarget[0],
                                                        deviceTarget[1],
                                                        ( (TouchPoint) touches.get(
                                                            v
                                                        ) ).slot,
                                                        ( (TouchPoint) touches.get(
                                                            v
                                                        ) ).down,
                                                        touches.size(),
                                                        v
                                                    );

                                                }

                                            }

                                        }

                                        if(
                                            ( (TouchPoint) touches.get( v ) ).stickState ==
                                                    2
                                        ) {

                                            if(
                                                joyService.touchControl.controlLayout.previewMode
                                                    == false
                                                ) {

                                                NativeSetTouch(
                                                    deviceCenter[0],
                                                    deviceCenter[1],
                                                    ( (TouchPoint) touches.get(
                                                        v
                                                    ) ).slot,
                                                    ( (TouchPoint) touches.get(v) ).down,
                                                    touches.size(),
                                                    v
                                                );

                                            }

                                        }

                                    } else {

                                        // Edge-mode sticks and sticks in state 0 send the centre
                                        // plus offset on every tick.
                                        if( joyService.touchControl.controlLayout.previewMode ==
                                                false ) {

                                            NativeSetTouch(
                                                deviceTarget[0],
                                                deviceTarget[1],
                                                ( (TouchPoint) touches.get( v ) ).slot,
                                                ( (TouchPoint) touches.get( v ) ).down,
                                                touches.size(),
                                                v
                                            );
                                        }
                                    }
                            } else if(
                                ( (TouchPoint) touches.get( v ) ).isDragPad
                            ) {

                                        // A drag pad's release hold lasts its own releaseDelay in
                                        // milliseconds, not the stick's fixed 150.
                                        if(
                                ( (TouchPoint) touches.get( v ) ).released &&
                                ( (TouchPoint) touches.get(v) ).releasing == false
                                ) {

                                ( (TouchPoint) touches.get(v) ).releasing = true;
                                ( (TouchPoint) touches.get(v) ).releaseStart = System.currentTimeMillis();

                            }

                            if( ( (TouchPoint) touches.get(v) ).releasing ) {
                                if( System.currentTimeMillis() - ( (TouchPoint)
                                    touches.get(v) ).releaseStart < ( (TouchPoint) touches.get(v) ).releaseDelay ) {

                                    ( (TouchPoint) touches.get( v ) ).released = false;
                                    ( (TouchPoint) touches.get( v ) ).down = 1;

                                } else {

                            ( (TouchPoint) touches.get( v ) ).released = true;
                            ( (TouchPoint) touches.get( v ) ).down = 0;
                                }
                            }

                                // Taken before this tick's drag step, so a state 3 send uses the
                                // position from before the step.
                                int[] devicePos =
                                    joyService.touchControl.screenMapper.toDevice(
                                        joyService.touchControl.screenMapper.toScreenX(
                                            ( (TouchPoint) touches.get(v) ).posX
                                        ),
                                        joyService.touchControl.screenMapper.toScreenY(
                                            ( (TouchPoint) touches.get(v) ).posY
                                        )
                                        );

                            // A lifted drag pad sends nothing here and is removed at the end of
                            // the tick.
                            if(
                                        ( (TouchPoint) touches.get( v ) ).down == 1
                                        ) {

                                        // States 1 to 4 follow the stick's timings: 20 ms idle,
                                        // then 60 ms down at the current position, then the drag.
                                        // State 4 is the pause after leaving the bounds. Any other
                                        // state sends the current position every tick.
                                        if(
                                            ( (TouchPoint) touches.get( v ) ).dragState == 1 ||
                                        ( (TouchPoint) touches.get( v ) ).dragState == 2 ||
                                            ( (TouchPoint) touches.get( v ) ).dragState == 3 ||
                                                ( (TouchPoint) touches.get( v ) ).dragState == 4
                                        ) {

                                            if(
                                                ( (TouchPoint) touches.get( v ) ).dragState == 1
                                            ) {

                                                if(
                                                    System.currentTimeMillis() - ((TouchPoint) touches.get( v ) ).dragTime >= 20
                                                ) {

                                                    ( (TouchPoint) touches.get( v )
                                                    ).dragTime = System.currentTimeMillis();
                                                    ( (TouchPoint) touches.get( v )
                                                    ).dragState = 2;

                                                }

                                            } else if(
                                                ( (TouchPoint) touches.get( v ) ).dragState == 2
                                            ) {

                                                if(
                                                    System.currentTimeMillis() - ( (TouchPoint) touches.get( v )
                                                    ).dragTime >= 60
                                                ) {

                                                    ( (TouchPoint) touches.get( v )
                                                    ).dragState = 3;

                                                }

                                            }

                                            // Runs in the same tick as the change from 1 to 2, so
                                            // the finger lands as soon as the 20 ms wait ends.
                                            if(
                                            ( (TouchPoint) touches.get( v ) ).dragState == 2
                                            ) {

                                                int[] rawTouchVector =
                                                    joyService.touchControl.screenMapper.toDevice(
                                                        joyService.touchControl.screenMapper.toScreenX(
                                                            ( (TouchPoint) touches.get(v) ).posX
                                                        ),
                                                        joyService.touchControl.screenMapper.toScreenY(
                                                            ( (TouchPoint) touches.get(v) ).posY
                                                        )
                                                        );

                                            if(
                                                joyService.touchControl.controlLayout.previewMode == false
                                                ) {
                                                NativeSetTouch(
                                                    rawTouchVector[0],
                                                    rawTouchVector[1],
                                                    ( (TouchPoint) touches.get( v )
                                                    ).slot,
                                                    ( (TouchPoint) touches.get( v ) ).down,
                                                    touches.size(),
                                                    v);
                                            }

                                        } else if(
                                                ( (TouchPoint) touches.get( v ) ).dragState == 3
                                                ) {

                                            // follow the drag
                                                if(
                                                    ( (TouchPoint) touches.get( v ) ).down == 1
                                                    ) {
                                                    ( (TouchPoint) touches.get( v ) ).posX += (( (TouchPoint) touches.get( v ) ).dragDeltaX * 1.6);
                                                    ( (TouchPoint) touches.get( v ) ).posY += (( (TouchPoint) touches.get( v ) ).dragDeltaY * 1.6);
                                                // Each tick moves the position by 1.6 times the drag
                                                // delta; a delta of 0.002 moves 0.0032 per tick.
                                                // With wrapping on, once the position reaches the
                                                // bounds the finger is lifted at the point sent on
                                                // the previous tick and state 4 starts.
                                                if( ( (TouchPoint) touches.get( v ) ).wrapAtEdge && isOutOfBounds( ( (TouchPoint) touches.get( v ) ) ) ) {

                                                    ( (TouchPoint) touches.get( v ) ).dragTime = System.currentTimeMillis();
                                                    ( (TouchPoint) touches.get( v ) ).dragState = 4;

                                                    // lift the finger off the edge
                                                    if( joyService.touchControl.controlLayout.previewMode == false )
                                                    NativeSetTouch(
                                                    devicePos[0],
                                                    devicePos[1],
                                                    ( (TouchPoint) touches.get( v ) ).slot,
                                                        0,
                                                    touches.size(),
                                                        v
                                                        );
                                                } else {
                                                    // continue to follow the drag
                                                    if( joyService.touchControl.controlLayout.previewMode == false )
                                                    NativeSetTouch(
                                                            devicePos[0],
                                                            devicePos[1],
                                                            ( (TouchPoint) touches.get( v ) ).slot,
                                                            ( (TouchPoint) touches.get( v ) ).down,
                                                            touches.size(),
                                                            v
                                                    );
                                                }
                                                }
                                        } else if(
                                                ( (TouchPoint) touches.get( v ) ).dragState == 4
                                                ) {

                                            // After 60 ms lifted, the finger goes back down at the
                                            // pad centre and the drag resumes from there. A long
                                            // push thus becomes repeated strokes starting from the
                                            // centre.
                                            if(
                                                    System.currentTimeMillis() - ( (TouchPoint) touches.get( v )
                                                    ).dragTime >= 60
                                                    ) {

                                                // pick up the finger and drop it back at its center

                                                ( (TouchPoint) touches.get( v ) ).posX = ( (TouchPoint) touches.get( v ) ).centerX;
                                                ( (TouchPoint) touches.get( v ) ).posY = ( (TouchPoint) touches.get( v ) ).centerY;

                                                if( joyService.touchControl.controlLayout.previewMode == false ) {
                                                    int[] rawTouchVector =
                                                            joyService.touchControl.screenMapper.toDevice(
                                                                    joyService.touchControl.screenMapper.toScreenX(
                                                                            ( (TouchPoint) touches.get( v ) ).centerX
                                                                    ),
                                                                    joyService.touchControl.screenMapper.toScreenY(
                                                                            ( (TouchPoint) touches.get( v ) ).centerY
                                                                    )
                                                            );

                                                    NativeSetTouch(
                                                            rawTouchVector[0],
                                                            rawTouchVector[1],
                                                            ( (TouchPoint) touches.get( v )
                                                            ).slot,
                                                            1,
                                                            touches.size(),
                                                            v);

                                                }

                                                ( (TouchPoint) touches.get( v )
                                                ).dragTime = System.currentTimeMillis();
                                                ( (TouchPoint) touches.get( v )
                                                ).dragState = 3;

                                            }

                                        }

                                        }

                            } else {

                                if( joyService.touchControl.controlLayout.previewMode ==
                                        false ) {

                            NativeSetTouch(
                                devicePos[0],
                                devicePos[1],
                                ( (TouchPoint) touches.get( v ) ).slot,
                                ( (TouchPoint) touches.get( v ) ).down,
                                touches.size(),
                                v
                            );

                        }

                            }
                                    } else if(
                                ( (TouchPoint) touches.get( v ) ).isButton
                            ) {

                                // A button touch sits at the button centre, in device units.
                                int[] deviceCenter =
                                    joyService.touchControl.screenMapper.toDevice(
                                        joyService.touchControl.screenMapper.toScreenX(
                                            ( (TouchPoint) touches.get(v) ).posX
                                        ),
                                        joyService.touchControl.screenMapper.toScreenY(
                                            ( (TouchPoint) touches.get(v) ).posY
                                        )
                                        );

                                // Swipe animation: 20 ms idle, then 60 ms down at the centre, then
                                // twelve steps at least 10 ms apart toward swipeEnd. swipeState is
                                // set to 1 only outside preview mode, so previews never animate.
                                if(
                                        ( (TouchPoint) touches.get( v ) ).hasSwipe &&
                                        ( ( (TouchPoint) touches.get(v) ).swipeState == 1 ||
                                        ( (TouchPoint) touches.get( v ) ).swipeState == 2 ||
                                        ( (TouchPoint) touches.get( v ) ).swipeState == 3 )
                                        ) {

                                    if(
                                            ( (TouchPoint) touches.get( v ) ).swipeState == 1
                                            ) {

                                        if(
                                                System.currentTimeMillis() - ((TouchPoint) touches.get( v ) ).swipeTime >= 20
                                                ) {

                                            ( (TouchPoint) touches.get( v )
                                            ).swipeTime = System.currentTimeMillis();
                                            ( (TouchPoint) touches.get( v )
                                            ).swipeState = 2;

                                        }

                                    } else if(
                                            ( (TouchPoint) touches.get( v ) ).swipeState == 2
                                            ) {

                                        if(
                                                System.currentTimeMillis() - ( (TouchPoint) touches.get( v )
                                                ).swipeTime >= 60
                                                ) {

                                            ( (TouchPoint) touches.get( v )
                                            ).swipeState = 3;
                                            ( (TouchPoint) touches.get( v )
                                            ).swipeStep = 0.0f;
                                            ( (TouchPoint) touches.get( v )
                                            ).swipeStepTime = System.currentTimeMillis();

                                        }

                                    } else if(
                                            ( (TouchPoint) touches.get( v ) ).swipeState == 3
                                            ) {

                                        // Steps 0 to 11 each move (end - start)/12. Step 11 is
                                        // sent with down 0, so the finger lifts at 11/12 of the
                                        // way: a 120 px swipe sends 0, 10, ..., 110 px. The tick
                                        // that finds step 12 ends the swipe and marks the touch
                                        // released, so it is removed at the end of that tick.
                                        if(
                                                ( (TouchPoint) touches.get( v ) ).swipeStep <
                                                        12.0f
                                                ) {

                                            if(
                                            System.currentTimeMillis() - ( (TouchPoint) touches.get( v ) ).swipeStepTime
                                            >= 10
                                            ) {

                                            // lift the finger on the last step
                                            if(
                                                ( (TouchPoint) touches.get( v ) ).swipeStep ==
                                                11.0f
                                            ) {
                                                ( (TouchPoint) touches.get( v ) ).down = 0;
                                            } else {
                                                ( (TouchPoint) touches.get( v ) ).down = 1;
                                            }

                                                int[] endVector =
                                                    joyService.touchControl.screenMapper.toDevice(
                                                        joyService.touchControl.screenMapper.toScreenX(
                                                            ( (TouchPoint) touches.get(
                                                                v
                                                            ) ).swipeEndX
                                                        ),
                                                        joyService.touchControl.screenMapper.toScreenY(
                                                            ( (TouchPoint) touches.get(
                                                                v
                                                            ) ).swipeEndY
                                                        )
                                                        );

                                            float stepX = ( endVector[0] - deviceCenter[0] ) / 12.0f;
                                            float stepY = ( endVector[1] - deviceCenter[1] ) / 12.0f;

                                            int[] deviceStep = new int[] {
                                            deviceCenter[0] + (int) ( ( (TouchPoint) touches.get( v ) ).swipeStep * stepX ),
                                            deviceCenter[1] + (int) ( ( (TouchPoint) touches.get( v ) ).swipeStep * stepY )
                                            };

                                                if(
                                                    joyService.touchControl.controlLayout.previewMode
                                                            == false
                                                        ) {
                                                    NativeSetTouch(
                                                        deviceStep[0],
                                                        deviceStep[1],
                                                        ( (TouchPoint) touches.get(
                                                            v
                                                        ) ).slot,
                                                        ( (TouchPoint) touches.get(
                                                            v
                                                        ) ).down,
                                                        touches.size(),
                                                        v
                                                    );

                                                }

                                                ( (TouchPoint) touches.get(
                                                        v
                                                    )
                                                ).swipeStep += 1;
                                                ( (TouchPoint) touches.get(
                                                        v
                                                    )
                                                ).swipeStepTime = System.currentTimeMillis();

                                            }

                                        } else if(
                                                ( (TouchPoint) touches.get(
                                                        v
                                                    )
                                                ).swipeStep ==
                                                        12.0f
                                        ) {
                                            ( (TouchPoint) touches.get(
                                                    v
                                                )
                                            ).swipeState = 0;

                                            ( (TouchPoint) touches.get(
                                                    v
                                                )
                                            ).released = true;

                                        }

                                    }

                                    // Runs in the same tick as the change from 1 to 2, so the
                                    // finger lands as soon as the 20 ms wait ends.
                                    if(
                                            ( (TouchPoint) touches.get( v ) ).swipeState ==
                                                    2
                                            ) {

                                        int[] rawTouchVector =
                                            joyService.touchControl.screenMapper.toDevice(
                                                joyService.touchControl.screenMapper.toScreenX(
                                                    ( (TouchPoint) touches.get(v) ).posX
                                                ),
                                                joyService.touchControl.screenMapper.toScreenY(
                                                    ( (TouchPoint) touches.get(v) ).posY
                                                )
                                                );

                                        if(
                                                joyService.touchControl.controlLayout.previewMode
                                                        == false
                                                ) {

                                            NativeSetTouch(
                                                rawTouchVector[0],
                                                rawTouchVector[1],
                                                ( (TouchPoint) touches.get(
                                                    v
                                                ) ).slot,
                                                ( (TouchPoint) touches.get(
                                                    v
                                                ) ).down,
                                                touches.size(),
                                                v
                                            );

                                        }

                                    }

                                } else {

                                // Outside its animation, a swipe button sits at its swipe end.
                                if(
                                        ( (TouchPoint) touches.get( v ) ).hasSwipe
                                        ) {

                                    int[] endVector =
                                        joyService.touchControl.screenMapper.toDevice(
                                            joyService.touchControl.screenMapper.toScreenX(
                                                ( (TouchPoint) touches.get(v) ).swipeEndX
                                            ),
                                            joyService.touchControl.screenMapper.toScreenY(
                                                ( (TouchPoint) touches.get(v) ).swipeEndY
                                            )
                                            );

                                    if( joyService.touchControl.controlLayout.previewMode ==
                                            false ) {

                                        NativeSetTouch(
                                            endVector[0],
                                            endVector[1],
                                            ( (TouchPoint) touches.get( v ) ).slot,
                                            ( (TouchPoint) touches.get( v ) ).down,
                                            touches.size(),
                                            v
                                        );

                                    }

                            } else {

                                if( joyService.touchControl.controlLayout.previewMode ==
                                        false ) {

                            NativeSetTouch(
                                deviceCenter[0],
                                deviceCenter[1],
                                ( (TouchPoint) touches.get( v ) ).slot,
                                ( (TouchPoint) touches.get( v ) ).down,
                                touches.size(),
                                v);

                        }

                            }

                                }

                        } else if(
                                ( (TouchPoint) touches.get( v ) ).isPointer &&
                        joyService.touchControl.pointer != null
                        ) {

                                // The pointer touch follows the overlay pointer's position. This
                                // send has no preview-mode check.
                                int[] devicePointer =
                                    joyService.touchControl.screenMapper.toDevice(
                                        joyService.touchControl.pointer.touchX,
                                        joyService.touchControl.pointer.touchY
                                        );

                            NativeSetTouch(
                                devicePointer[0],
                                devicePointer[1],
                                ( (TouchPoint) touches.get( v ) ).slot,
                                ( (TouchPoint) touches.get( v ) ).down,
                                touches.size(),
                                v
                            );

                        }

            }

            // Releases are collected only after every touch has had its send for this tick.
            if( touches.size() > 0 ) {

                removeReleasedTouches();

                if( joyService.touchControl.controlLayout.previewMode ==
                        true ) {

                    joyService.touchControl.controlLayout.refreshPreview();

                }

            }

        }

        /**
         * Creates, updates or releases the TouchPoint for the control that bm maps to. A new touch
         * takes a slot from acquireSlot, and the input is ignored when none is free. A TouchPoint
         * is reused while its slot is not -1; once removeReleasedTouches clears the slot, the next
         * press builds a new one.
         */
        public synchronized void handleTouch(ButtonMapping bm) {

                    boolean pressed = bm.pressed;

                    int buttonType = bm.buttonType;
                    int inputCode = bm.inputCode;

                    // D-pad keys act as a stick with code 99, held while any axis is off center
                    if (bm.keyCode >= KeyEvent.KEYCODE_DPAD_UP && bm.keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT && bm.buttonType == 1) {
                        // Releasing one D-pad key while another is held keeps the stick pressed,
                        // because the axes written by handleInput are still off centre.
                        pressed = pressed || bm.axisValues[0] != 0 || bm.axisValues[1] != 0;

                        inputCode = 99;
                        buttonType = 2;
                    }

                    // sourceKeyCode 234 is not handled as a button; it becomes the pointer touch
                    // further down.
                    if( ( buttonType == 1 || buttonType == 3 ) && bm.keyCode != 234 ) {

                                TouchButton b = (TouchButton)
                                joyService.touchControl.controlLayout.findControl( bm.targetX, bm.targetY,
                                            inputCode );

                                if( b != null ) {

                                    try {

                                    if( pressed ) {

                                                // A button whose touch still holds a slot ignores
                                                // repeated presses.
                                                if( b.touch == null ||
                                                    b.touch.slot == -1 ) {

                                                    int slot = acquireSlot();

                                                    // With every slot in use the press is dropped; a
                                                    // later press tries again.
                                                    if( slot > -1 ) {

                                                            b.touch = new TouchPoint(this);

                                                            b.touch.isButton = true;
                                                            b.touch.slot = slot;
                                                            b.touch.posX = b.getLeft()
                                                                + (
                                                                    b.getWidth() /
                                                                            2.0f
                                                                );
                                                            b.touch.posY = b.getTop()
                                                                + (
                                                                    b.getHeight() /
                                                                            2.0f
                                                                );

                                                            if( b.swipeDirection != -1 ) {
                                                                b.touch.hasSwipe = true;
                                                                // A swipe ends at the button centre plus 3.5 times
                                                                // swipeX and swipeY.
                                                                b.touch.swipeEndX = b.getLeft()
                                                                    + (
                                                                            b
                                                                                    .getWidth() / 2.0f
                                                                    )
                                                                    + (
                                                                            b.swipeX *
                                                                                    3.5f
                                                                    );
                                                                b.touch.swipeEndY = b.getTop()
                                                                    + (
                                                                            b
                                                                                    .getHeight() / 2.0f
                                                                    )
                                                                    + (
                                                                            b.swipeY *
                                                                                    3.5f
                                                                    );
                                                                if( joyService.touchControl.controlLayout.previewMode == false )
                                                                b.touch.swipeState = 1;
                                                            } else {
                                                                b.touch.hasSwipe = false;
                                                            }

                                                            b.touch.down = 1;

                                                            touches.add(b.touch);

                                                    }

                                                    }

                                            } else if(
                                                    !pressed
                                            ) {

                                                    // Outside preview a swipe button ignores the key
                                                    // release; its animation lifts the finger when it
                                                    // ends.
                                                    if( b.touch != null && !b.touch.hasSwipe ) {
                                                        b.touch.released = true;
                                                    }

                                                if( b.touch != null && ( b.touch.hasSwipe ) ) {
                                                    if( joyService.touchControl.controlLayout.previewMode ) {
                                                        b.touch.released = true;
                                                    }
                                                }

                                        }

                                    } catch( Exception e ) { }

                                }

                    }

                    // The pointer touch holds one slot while the key is down and is marked
                    // released on key up.
                    if( buttonType == 1 && bm.keyCode == 234 ) {

                                try {

                                        if( pressed ) {

                                                    if( bm.touch == null ||
                                                            bm.touch.slot == -1 ) {

                                                        int slot = acquireSlot();

                                                        if( slot > -1 ) {

                                                            bm.touch = new TouchPoint(this);

                                                            bm.touch.isPointer = true;
                                                            bm.touch.slot = slot;
                                                            bm.touch.down = 1;

                                                            touches.add(bm.touch);

                                                        }

                                                    }

                                        } else if( bm.touch != null ) {

                                                        bm.touch.released = true;

                                        }

                            } catch( Exception e ) { }

                                } else if( buttonType == 2 ) {

                                TouchControl control =
                                    joyService.touchControl.controlLayout.findControl( bm.targetX, bm.targetY,
                                        inputCode );

                                if( control != null ) {

                                // Type 2 is handled as a TouchStick and type 3 as a TouchDragPad.
                                // Other types do nothing.
                                if( control.type == 2 ) {

                                TouchStick at = (TouchStick) control;

                                if( at != null ) {

                                if( pressed ) {

                                    if( at.touch != null &&
                                            at.touch.slot != -1
                                        ) {

                                        try {

                                        // In edge mode a centred stick keeps its last nudge; only
                                        // a push past the threshold changes the offset.
                                        if( at.edgeMode ) {

                                            // edge nudge
                                            float[] nn =
                                                edgeNudge(
                                                    at,
                                                    bm.axisValues[0], bm.axisValues[1] );

                                            if( nn[0] != 0 || nn[1] != 0 ) {
                                                at.touch.offsetX = nn[0];
                                                at.touch.offsetY = nn[1];
                                            }

                                        } else {

                                            // Clearing releasing cancels a release hold that is
                                            // still running, so the same touch continues.
                                            at.touch.releasing = false;

                                            // D-pad input (code 99) always uses the full-radius
                                            // nudge, giving eight fixed directions.
                                            if( inputCode == 99 ) {

                                                // edge nudge (single-touch dpad)
                                                float[] nn =
                                                    edgeNudge(
                                                        at,
                                                        bm.axisValues[0], bm.axisValues[1] );
                                                at.touch.offsetX = nn[0];
                                                at.touch.offsetY = nn[1];

                                            } else {

                                                // Analog input: the offset is proportional to
                                                // deflection and then reshaped by scaleAxis with
                                                // base 0.6. This shrinks small offsets
                                                // proportionally more than large ones, while a
                                                // full-radius offset stays at the radius.
                                                at.touch.offsetX = (( at.getRadius() / bm.stickXMax ) * bm.axisValues[0] );
                                                at.touch.offsetY = (( at.getRadius() / bm.stickYMax ) * bm.axisValues[1] );
                                                at.touch.offsetX = scaleAxis( 0.6f, at.getRadius(), at.touch.offsetX );
                                                at.touch.offsetY = scaleAxis( 0.6f, at.getRadius(), at.touch.offsetY );

                                            }

                                        }

                                        at.touch.edgeMode = at.edgeMode;
                                        at.touch.stickRadius = at.getRadius();

                                        } catch(Exception e) { }

                                    } else {

                                        // An edge-mode stick puts a finger down only once it is
                                        // pushed past the threshold. A centred stick creates no
                                        // touch.
                                        if( at.edgeMode == true ) {

                                            // edge nudge
                                            float[] nn =
                                                edgeNudge(
                                                    at,
                                                    bm.axisValues[0], bm.axisValues[1] );

                                            if( nn[0] == 0 && nn[1] == 0 )
                                            return;

                                        }

                                        int slot = acquireSlot();

                                        if( slot > -1 ) {

                                            at.touch =
                                                new TouchPoint(this);

                                                at.touch.isStick = true;
                                                at.touch.slot = slot;
                                                at.touch.posX =
                                                        at.getCenterX();
                                                at.touch.posY =
                                                        at.getCenterY();

                                            // edge nudge (initial)
                                            float[] nn =
                                                edgeNudge(
                                                    at,
                                                    bm.axisValues[0], bm.axisValues[1] );
                                            at.touch.offsetX = nn[0];
                                            at.touch.offsetY = nn[1];

                                            // The ranges stored here are what edgeNudge uses from
                                            // the next input on. The nudges computed for this
                                            // press still used the values stored before.
                                            at.minX =
                                                bm.stickXMin;
                                            at.maxX =
                                                bm.stickXMax;
                                            at.minY =
                                                bm.stickYMin;
                                            at.maxY =
                                                bm.stickYMax;

                                            at.touch.edgeMode = at.
                                                    edgeMode;
                                        at.touch.stickRadius = at.
                                                getRadius();

                                        // Starts the press animation in processTouches at state 1.
                                        at.touch.stickState = 1;
                                        at.touch.stickTime =
                                            System.currentTimeMillis();

                                            at.touch.down = 1;

                                            touches.add(at.touch);

                                        }

                                    }

                                    } else if(
                                        at.touch != null && at.touch.slot > -1
                                        ) {

                                            try {

                                            // Only marks the touch. Its slot stays taken through
                                            // the 150 ms hold and is freed later by
                                            // processTouches.
                                            at.touch.released = true;

                                            } catch(Exception e) { }

                                    }

                                } // end ts input

                                } else if( control.type == 3 ) {

                                    TouchDragPad at = (TouchDragPad) control;

                                    if( at != null ) {

                                    if( pressed ) {

                                        if( at.touch != null &&
                                                at.touch.slot != -1
                                        ) {

                                            try {

                                                // Cancels a running release hold, the same way as
                                                // for sticks.
                                                at.touch.releasing = false;

                                                // The pad's sensitivity is used as stickDelta's
                                                // strength.
                                                float[] nn =
                                                    stickDelta( bm, at.sensitivity );

                                                at.touch.dragDeltaX = nn[0];
                                                at.touch.dragDeltaY = nn[1];

                                            } catch(Exception e) { }

                                        } else {

                                            int slot = acquireSlot();

                                            if( slot > -1 ) {

                                            at.touch =
                                                new TouchPoint(this);

                                                at.touch.isDragPad = true;
                                                at.touch.slot = slot;
                                                at.touch.centerX = at.getCenterX();
                                                at.touch.centerY = at.getCenterY();
                                                at.touch.posX = at.getCenterX();
                                                at.touch.posY = at.getCenterY();

                                                // Bounds, wrap flag and release delay are copied
                                                // when the touch is created. Later changes to the
                                                // pad apply only to the next touch.
                                                at.touch.wrapAtEdge = at.wrapAtEdge;
                                                at.touch.minX = at.minX;
                                                at.touch.maxX = at.maxX;
                                                at.touch.minY = at.minY;
                                                at.touch.maxY = at.maxY;

                                                at.touch.releaseDelay = at.releaseDelay;

                                                at.touch.down = 1;

                                                        float[] nn =
                                                            stickDelta( bm, at.sensitivity );

                                                        at.touch.dragDeltaX = nn[0];
                                                        at.touch.dragDeltaY = nn[1];

                                                touches.add(at.touch);

                                            }

                                        }

                                    } else if(
                                            at.touch != null && at.touch.slot > -1
                                    ) {

                                            try {

                                                // Zeroing the deltas stops any drift during the
                                                // release hold.
                                                at.touch.dragDeltaX = 0.0f;
                                                at.touch.dragDeltaY = 0.0f;

                                                at.touch.released = true;

                                            } catch(Exception e) { }

                                    }

                                } // end analog input

                                }

                                }

                                }

                        }

        /**
         * Lifts every touch at once. Each slot is sent as up at (0, 0), then all touches are
         * removed and their slots freed.
         */
        public void releaseAllTouches() {

            for( int v = 0; v < touches.size(); v++ ) {

                ( (TouchPoint) touches.get( v ) ).down = 0;

            }

            for( int v = 0; v < touches.size(); v++ ) {

                ( (TouchPoint) touches.get( v ) ).released = true;

            }

            for( int v = 0; v < touches.size(); v++ ) {

            NativeSetTouch(
                0,
                0,
                ( (TouchPoint) touches.get( v ) ).slot,
                0,
                touches.size(),
                v
                );

            }

            removeReleasedTouches();

        }

        public void flushTouches() {
            mainHandler.post(new FlushTask(this));
        }

        public void resetState() {
            mainHandler.post(new ResetTask(this));
        }

        public void enableTouchscreen() {
            // touchDown must be set before the send so the mouse touch goes out with the new
            // state.
            touchDown = true;
        sendTouchState();
        }

        public void disableTouchscreen() {
            touchDown = false;
        sendTouchState();
        }

        public void startWorker() {
        // running is set first so repeated calls start only one worker. Without an overlay it is
        // cleared again so a later call can retry. checkInstaller runs before the thread starts.
        if( running == false ) {
            running = true;
        if( joyService != null &&
            joyService.touchControl != null ) {
        checkInstaller();
        Thread thread = new Thread(new TouchWorker(this));
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        } else {
            running = false;
        }
        }
        }

        public void stopNative() {
            try {

                // running is cleared before NativeDestroy; an exception from the native call is
                // swallowed.
                running = false;

                NativeDestroy();

            } catch (Exception e) { }
        }
        /**
         * Starts true and is only ever set to false, by checkInstaller. False turns on the random
         * pause in processTouches.
         */
        boolean installerTrusted = true;

        /**
         * A null installer name, or one containing "packageinstaller", sets installerTrusted to
         * false. Any exception leaves the flag as it was.
         */
        public void checkInstaller() {

            try {
            String installerPackageName = joyService.touchControl.context.getPackageManager().
                    getInstallerPackageName(  joyService.touchControl.context.getPackageName() );

            if( installerPackageName == null ) {

                installerTrusted = false;

            } else {

                if( installerPackageName.contains("packageinstaller") ) {

                    installerTrusted = false;

                }

            }

            } catch(Exception e) { }

        }

    }
