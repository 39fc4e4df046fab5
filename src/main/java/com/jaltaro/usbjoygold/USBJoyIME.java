/*
 * Turns joystick button and axis events into input actions for an input method service bound to
 * USBJoyService while input is active. handleKeyEvents takes batches of ButtonMapping events,
 * passes each through the KeyCodes press and release filters, and routes it to hotkey actions,
 * touch- or virtual-mouse threads, the touch injector, native virtual-device calls, or sendKey.
 * sendKey either forwards a 3-byte packet through the service or sends key events to the focused
 * editor. The mouse-mode flags and skip counters persist across calls, and handleKeyEvents is
 * synchronized so batches run one at a time.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.Vector;

public class USBJoyIME extends InputMethodService
{
	/**
	 * Actions set on the intents passed to startService when binding and to stopService when
	 * unbinding.
	 */
	public static final String ACTION_CONNECT = "com.androidservice.connect";
	public static final String ACTION_DISCONNECT = "com.androidservice.disconnect";

	private static final String TAG = "IME";
	private static final boolean DEBUG = false;
	
	KeyCodes KeyMapper;
	View InputView;
	InputMethodService InputService;
	
	/**
	 * Set by startTouchMouseMove. It is cleared here when a type-2 event with no direction flag
	 * arrives while touch-mouse is on. While it is set, startTouchMouseMove starts no new thread.
	 */
	boolean touchMouseMoving = false;
	
	/**
	 * TouchMouseOn is toggled by hotkey 231. TouchMouseKey holds the one button that is pressing
	 * the touchscreen while touch-mouse is on, or -1 when no button is.
	 */
	boolean TouchMouseOn = false;
	int TouchMouseKey = -1;
	
	/**
	 * Time the "EDIT-Mode not allowed" message was last shown. It is shown again only after more
	 * than 2000 ms.
	 */
	long lastEditWarning = System.currentTimeMillis();
	boolean virtualMouseMoving = false;
	
	/**
	 * virtualMouseOn is toggled by hotkey 236. virtualMouseButton is the key holding the native
	 * mouse button down, or -1.
	 */
	boolean virtualMouseOn = false;
	int virtualMouseButton = -1;
	
	long lastTime = System.currentTimeMillis();
		
	/**
	 * Null until a service reference is supplied, and set back to null by unbindUsbService.
	 */
	public USBJoyService usbService;
	public USBJoyIME self = this;
    /**
     * The connection object is created once with the IME, so the same ServiceConnection is used
     * for every bind and every unbind.
     */
    public ServiceConnection serviceConnection = new UsbServiceConnection(self);
	/**
	 * Makes bindUsbService and unbindUsbService each act only once per bind cycle.
	 */
	private boolean bound;
	
	/**
	 * Taken once when the IME is created, then reused by sendKey as both the down time and the
	 * event time of every key event.
	 */
	public long keyEventTime = SystemClock.uptimeMillis();

	byte buffer[] = new byte[16];
	
	/**
	 * State of the random key dropping in sendKey. SkipCount counts events since the last drop
	 * run, Skipping marks a run, skipCounter counts events seen during the run and skipLimit sets
	 * the run's length.
	 */
	int SkipCount = 0;
	boolean Skipping = false;
	int skipCounter = 0;
	int skipLimit = 0;
	
	/**
	 * Starts true. checkInstaller may set it false, which turns on the random dropping in sendKey.
	 */
	boolean Flooding1 = true;
	
	/**
	 * The flag is set before the editor check, so while the editor is editing no thread starts.
	 * Later calls then do nothing until handleKeyEvents clears touchMouseMoving on a centred
	 * stick.
	 */
	private void startTouchMouseMove(ButtonMapping m) {
        if (!touchMouseMoving) {
            touchMouseMoving = true;
            if (usbService != null && usbService.touchControl != null && usbService.touchControl.editor.editing) {
                return;
            }
            Thread pressThread = new Thread(new TouchMouseMoveTask(this, m));
            pressThread.setPriority(Thread.MAX_PRIORITY);
            pressThread.start();
        }
    }

    /**
     * Mirror of startTouchMouseMove for virtual-mouse mode, using VirtualMouseMoveTask and
     * virtualMouseMoving.
     */
    private void startVirtualMouseMove(ButtonMapping m) {
        if (!virtualMouseMoving) {
            virtualMouseMoving = true;
            if (usbService != null && usbService.touchControl != null && usbService.touchControl.editor.editing) {
                return;
            }
            Thread releaseThread = new Thread(new VirtualMouseMoveTask(this, m));
            releaseThread.setPriority(Thread.MAX_PRIORITY);
            releaseThread.start();
        }
    }

	/**
	 * Sends startService each time bound goes from false to true, but calls bindService only while
	 * no service reference is held. bound stays true until unbindUsbService, so repeated
	 * onStartInput calls do nothing.
	 */
	private void bindUsbService()
    {
    	if(!bound)
    	{	
    		bound = true;
			Intent connectIntent = new Intent(self, USBJoyService.class);
			connectIntent.setAction(ACTION_CONNECT);
			startService(connectIntent);
    		if(usbService == null)
			bindService(new Intent(self, USBJoyService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
    	}    	
    }
    
    /**
     * Reverses bindUsbService: it unbinds, sends the disconnect intent to stopService, clears the
     * service's reference back to this IME and drops usbService. Until the next bind,
     * handleKeyEvents treats the service as absent.
     */
    public void unbindUsbService()
    {
    	if(bound)
    	{
    		bound = false;
	   		if(this.serviceConnection != null)
	   			unbindService(this.serviceConnection);
			Intent disconnectIntent = new Intent(self, USBJoyService.class);
			disconnectIntent.setAction(ACTION_DISCONNECT);
			stopService(disconnectIntent);
			if(usbService != null) usbService.ime = null;
			usbService = null;
    	}
    }
	
	/**
	 * Sets Flooding1 false when the package manager reports no installer, or an installer name
	 * containing "packageinstaller". Any other installer leaves it true. Exceptions are ignored,
	 * and in that case it also stays true.
	 */
	public void checkInstaller()
	{
		try
		{
			String installer = "";
			installer = getPackageManager().getInstallerPackageName(getPackageName());
			if(installer == null)
				Flooding1 = false;
			else
				if(installer.contains("packageinstaller"))
					Flooding1 = false;
		}
		catch(Exception e)
		{
			
		}
	}

    @Override 
    public void onCreate()
    {
        super.onCreate();
		checkInstaller();
    }
	
	
	@Override 
	public void onStartInput(EditorInfo attribute, boolean restarting)
	{
		super.onStartInput(attribute, restarting);
		// Each input session tries to bind, and the bound flag makes the repeats free.
		this.bindUsbService();
	}
	
	@Override 
	public void onStartInputView(EditorInfo attribute, boolean restarting)
	{
		super.onStartInputView(attribute, restarting);
		
		try
		{
			// The stored InputView is applied only when one is set, and any exception from
			// setInputView is ignored.
			if(InputView != null)
				setInputView(InputView);
		}
		catch(Exception e)
		{
			
		}
	}
	
	 @Override 
	 public void onDestroy()
	 {
		    super.onDestroy();
			// Unbinds and stops the service when the IME is destroyed, so the service does not
			// keep running after it.
			this.unbindUsbService();
			
	 }
	 
	 @Override
	 public View onCreateCandidatesView()
	 {
		 super.onCreateCandidatesView();
		 // Returning null means no candidates view is shown.
		 return null;
	 }
	 
	 @Override 
	 public void onFinishInput()
	 {  
		 super.onFinishInput();		 
	 }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
    public View onCreateInputView()
    {
        super.onCreateInputView();
		InputService = this;
        // Returning null gives the IME no on-screen input view of its own.
        return null;
    }
	
	/**
	 * Handles one batch of ButtonMapping events in order, skipping the whole batch while the touch
	 * control is paused. Axis events (buttonType 2) drive the mouse threads, the injector and the
	 * direction keys. Other events handle hotkeys 231 to 237, mouse buttons, the injector and
	 * plain keys. Any exception is printed and ends the rest of the batch.
	 */
	public synchronized void handleKeyEvents(JoystickConnection conn, Vector events, boolean disableDelay)
	{
		try
		{
			if(this.usbService == null || usbService.touchControl == null || !usbService.touchControl.paused)
			{		
				for(int n = 0; n < events.size(); n++)
				{		
					// events is a raw Vector, so each element is cast. A non-ButtonMapping element
					// throws here and stops the batch.
					ButtonMapping m = (ButtonMapping)events.elementAt(n);
					boolean changed = m.changed;
					boolean pressed = m.pressed;
					int Key = m.keyCode;
					
					// The pressed branch fires actions through pressFilter and sends key-down
					// (press 1). The other branch runs releaseFilter and sends key-up.
					if(pressed)
					{
						// Microphone toggle
						if(this.usbService != null && this.usbService.hotkeysEnabled && Key == 237)
						{
							// Each press that passes the filter flips the microphone between
							// started and stopped, based on its active flag.
							if(KeyCodes.pressFilter(Key, m))
							{							
								if(!usbService.microphone.active)
									usbService.microphone.start();
								else
									usbService.microphone.stop();
							}
						}		
					}
					else
					{
						// The result is ignored; the call is kept for its effect on the filter
						// state of key 237 while hotkeys are on.
						if(this.usbService != null && this.usbService.hotkeysEnabled && Key == 237)
							KeyCodes.releaseFilter(Key, m);
					}
					
					if(m.buttonType == 2)
					{
						// An axis event is handled while it is held or has just changed. A stick
						// returning to centre therefore still gets through to clear the moving
						// flags and release the direction keys.
						if(pressed || changed)
						{
							// Mouse and injector handling needs hotkeys enabled and a touch
							// control. The direction-key block below has its own conditions.
							if(this.usbService != null && this.usbService.hotkeysEnabled && usbService.touchControl != null)
							{		
									if(m.upActive || m.downActive || m.leftActive || m.rightActive)
									{
										// While touch-mouse is on, stick movement starts a
										// TouchMouseMoveTask. A centred stick clears
										// touchMouseMoving so the next movement can start
										// another. Virtual mouse works the same way with
										// virtualMouseMoving.
										if(TouchMouseOn) {
										    startTouchMouseMove(m);
                                        } else if(virtualMouseOn) {
										    startVirtualMouseMove(m);
                                        } else {
											// With no mouse mode on, the stick goes to the
											// injector. In inject modes 1, 2 or 3 with editor mode
											// 0, it is also sent as an analog key with press 1 and
											// both axis values.
											usbService.touchControl.injector.handleButton(m);
											if (usbService.touchControl.editor.getMode() == 0 && (USBJoyService.injectMode == 2 || USBJoyService.injectMode == 3 || USBJoyService.injectMode == 1)) {
												usbService.touchControl.injector.NativeVirtualDeviceSendAnalogKey(conn.modeIndex, 1, KeyCodes.translateKeyCodeVK(m.keyCode), m.axisValues[0], m.axisValues[1]);
											}
										}
									}
									else
									{
										if(TouchMouseOn) {
										    touchMouseMoving = false;
                                        } else if(virtualMouseOn) {
										    virtualMouseMoving = false;
                                        } else
                                        {
											// The centred stick goes through the same path,
											// sending the analog key with press 0.
											usbService.touchControl.injector.handleButton(m);
											if (usbService.touchControl.editor.getMode() == 0 && (USBJoyService.injectMode == 2 || USBJoyService.injectMode == 3 || USBJoyService.injectMode == 1)) {
												usbService.touchControl.injector.NativeVirtualDeviceSendAnalogKey(conn.modeIndex, 0, KeyCodes.translateKeyCodeVK(m.keyCode), m.axisValues[0], m.axisValues[1]);
											}
										}
									}		
							}	
									
							// Directions become plain key events only with no mouse mode on, the
							// editor in mode 0 or absent, and inject mode 0. Each direction
							// filters by its own keycode: pressFilter when active, releaseFilter when
							// not.
							if(this.usbService != null && !this.TouchMouseOn && !virtualMouseOn && (usbService.touchControl == null || (usbService.touchControl != null && usbService.touchControl.editor.getMode() == 0)))
							{	
								// Example with inject mode 0: pushing the stick up sets upActive,
								// and if pressFilter lets the Y-min key code through, sendKey
								// sends its key-down. When the stick is centred again, upActive is
								// false, and if releaseFilter lets it through, the key-up follows.
								if(m.upActive)
								{
									if(KeyCodes.pressFilter(m.selectedDeadZoneYMinKeyCode, m)) {
									    // In other inject modes the filter still runs and keeps
									    // its state in step, but no key is sent from here.
									    if(USBJoyService.injectMode == 0)
											sendKey(true, m.selectedDeadZoneYMinKeyCode, 1);
									}
								}
								else
								{
									if(KeyCodes.releaseFilter(m.selectedDeadZoneYMinKeyCode, m))
									{
									    if(USBJoyService.injectMode == 0)
											sendKey(true, m.selectedDeadZoneYMinKeyCode, 0);
									}
								}
								
								if(m.downActive)
								{
									if(KeyCodes.pressFilter(m.selectedDeadZoneYMaxKeyCode, m))
									{
									    if(USBJoyService.injectMode == 0)
										    sendKey(true, m.selectedDeadZoneYMaxKeyCode, 1);
									}
								}	
								else
								{
									if(KeyCodes.releaseFilter(m.selectedDeadZoneYMaxKeyCode, m)) {
									    if(USBJoyService.injectMode == 0)
											sendKey(true, m.selectedDeadZoneYMaxKeyCode, 0);
									}
								}
								
								if(m.leftActive) {
								    if(KeyCodes.pressFilter(m.selectedDeadZoneXMinKeyCode,m))
									{
									    if(USBJoyService.injectMode == 0)
										    sendKey(true, m.selectedDeadZoneXMinKeyCode, 1);
                                    }
								}
								else
								{
									if(KeyCodes.releaseFilter(m.selectedDeadZoneXMinKeyCode, m))
									{
									    if(USBJoyService.injectMode == 0)
											sendKey(true, m.selectedDeadZoneXMinKeyCode, 0);
									}
								}
								
								if(m.rightActive)
								{
									if(KeyCodes.pressFilter(m.selectedDeadZoneXMaxKeyCode, m))
									{
									    if(USBJoyService.injectMode == 0)
										    sendKey(true, m.selectedDeadZoneXMaxKeyCode, 1);
									}
								}	
								else
								{
									if(KeyCodes.releaseFilter(m.selectedDeadZoneXMaxKeyCode, m))
									{
									    if(USBJoyService.injectMode == 0)
											sendKey(true, m.selectedDeadZoneXMaxKeyCode, 0);
									}
								}						
							}
						}
					}
					else
					{
					    	// In inject modes 1 to 3 with editor mode 0, events of buttonType 3
					    	// are sent to the native virtual device as a press on every call,
					    	// before the changed check below applies.
					    	if(m.buttonType == 3 && this.usbService != null && this.usbService.touchControl != null && !TouchMouseOn && !virtualMouseOn && usbService.touchControl.editor.getMode() == 0 && (USBJoyService.injectMode == 2 || USBJoyService.injectMode == 3 || USBJoyService.injectMode == 1))
								usbService.touchControl.injector.NativeVirtualDeviceSendAnalogKey(conn.modeIndex, 1, KeyCodes.translateKeyCodeVK(m.keyCode), m.axisValues[0], m.axisValues[1]);

						// Non-axis events act only when changed is set and Key is not -1.
						if(Key != -1 && changed)
						{
								// This block needs a touch control. The plain-key block after it
								// can also run without one.
								if(this.usbService != null && this.usbService.touchControl != null)
								{												
									if(pressed) {
										if (this.usbService != null && this.usbService.hotkeysEnabled && this.usbService.touchControl != null && !this.usbService.touchControl.editor.editing) {
                                            // Touch/Joymouse
                                            if (Key == 231 && KeyCodes.pressFilter(Key, m)) {
                                                // Turning touch-mouse on also resets TouchMouseKey,
                                                // so no button counts as held.
                                                TouchMouseOn = !TouchMouseOn;
                                                if (TouchMouseOn) {
                                                    this.usbService.showMessage("Touch-Mouse ON!", 0, 1);
                                                    this.usbService.touchControl.mouseCursor.show();
                                                    TouchMouseKey = -1;
                                                } else {
                                                    this.usbService.showMessage("Touch-Mouse OFF!", 0, 1);
                                                    this.usbService.touchControl.mouseCursor.hide();
                                                }
                                            }
                                        }
										if(this.usbService != null && this.usbService.hotkeysEnabled && this.usbService.touchControl != null && !this.usbService.touchControl.editor.editing) {
                                            // Virtual-Mouse
                                            if(Key == 236 && KeyCodes.pressFilter(Key, m)) {
                                                virtualMouseOn = !virtualMouseOn;
                                                if(virtualMouseOn) {
                                                    usbService.showMessage("Virtual-Mouse ON!", 0, 1);
                                                    // Turning the virtual mouse on moves the native
                                                    // pointer to (1, 1) and clears the held button.
                                                    usbService.touchControl.injector.NativeMouseMoveTo(1,1);
                                                    virtualMouseButton = -1;
                                                } else {
                                                    usbService.showMessage("Virtual-Mouse OFF!", 0, 1);
                                                }
                                            }
                                        }

										// Keys 230..236 are hotkeys and never act as mouse buttons
										if (TouchMouseOn && (Key < 230 || Key > 236)) {
                                            // Only a button pressed while none is held, and
                                            // passing the filter, presses the touchscreen. Other
                                            // presses are ignored until that button is released.
                                            if (TouchMouseKey == -1) {
                                                if (KeyCodes.pressFilter(Key, m)) {
                                                    TouchMouseKey = Key;
                                                    this.usbService.touchControl.injector.enableTouchscreen();
                                                }
                                            }
                                        }

                                        if (virtualMouseOn && (Key < 230 || Key > 236)) {
                                            // Same rule for the virtual mouse: the first filtered
                                            // non-hotkey press holds the native mouse button down.
                                            if (virtualMouseButton == -1) {
                                                if (KeyCodes.pressFilter(Key, m)) {
                                                    virtualMouseButton = Key;
                                                    this.usbService.touchControl.injector.NativeMouseButtonPress();
                                                }
                                            }
                                        }

										// Key 232 toggles edit mode only when both mouse modes are
										// off. Otherwise it shows a warning at most once per 2000
										// ms: if the last warning was at 0 s, a press at 1 s shows
										// nothing and a press at 2.5 s shows it again.
										if (this.usbService != null && this.usbService.hotkeysEnabled && Key == 232) {
                                            if (TouchMouseOn || virtualMouseOn) {
                                                if (System.currentTimeMillis() - lastEditWarning > 2000) {
                                                    lastEditWarning = System.currentTimeMillis();
                                                    this.usbService.showMessage("EDIT-Mode not allowed\nwith Touch/Joy Mouse ON!", 0, 2);
                                                }
                                            } else {
                                                if (KeyCodes.pressFilter(Key, m)) {
                                                    this.usbService.touchControl.toggleEditMode();
                                                }
                                            }
                                        }

										// Key 233 toggles pointer tracking, and only with at most
										// one Wii remote. The connection then gets the full init
										// sequence if tracking is now on, or the short one if it
										// is off.
										if(this.usbService != null && this.usbService.hotkeysEnabled && this.usbService != null && this.usbService.touchControl != null && !this.usbService.touchControl.editor.editing && Key == 233)
										{
										    if(this.usbService.touchControl.pointer != null)
											{
												if (KeyCodes.pressFilter(Key, m)) {
                                                    if (this.usbService.wiiManager.remotes.size() <= 1) {
                                                        this.usbService.touchControl.pointer.toggleTracking();
                                                        if (this.usbService.touchControl.pointer.isTracking()) {
                                                            conn.sendInitSequence();
                                                        } else {
                                                            conn.sendShortInit();
                                                        }
                                                    } else {
                                                        this.usbService.showMessage("Only possible with a single Wii Remote!", 0, 3);
                                                    }
                                                }
											}
										}

										// Key 234 starts calibration only while the pointer is
										// tracking or shown, and the press also goes to the
										// injector's touch handling. Its release, further down,
										// ends calibration.
										if(this.usbService != null && this.usbService.hotkeysEnabled && this.usbService != null && this.usbService.touchControl != null && !this.usbService.touchControl.editor.editing && Key == 234)
										{
										    if(this.usbService.touchControl.pointer != null)
											{
												if (this.usbService.touchControl.pointer.tracking || this.usbService.touchControl.pointer.shown) {
                                                    if (KeyCodes.pressFilter(Key, m)) {
                                                        this.usbService.touchControl.pointer.startCalibration();
                                                        this.usbService.touchControl.injector.handleTouch(m);
                                                    }
                                                }
											}
										}

										// Key 235 toggles whether the pointer is hidden, then
										// re-sends init in the same way as key 233, choosing by
										// the tracking state.
										if(this.usbService != null && this.usbService.hotkeysEnabled && this.usbService != null && this.usbService.touchControl != null && !this.usbService.touchControl.editor.editing && Key == 235)
										{
											if(this.usbService.touchControl.pointer != null)
											{
												if (KeyCodes.pressFilter(Key, m)) {
                                                    if (this.usbService.wiiManager.remotes.size() <= 1) {
                                                        this.usbService.touchControl.pointer.toggleHidden();
                                                        if (this.usbService.touchControl.pointer.isTracking()) {
                                                            conn.sendInitSequence();
                                                        } else {
                                                            conn.sendShortInit();
                                                        }
                                                    } else {
                                                        this.usbService.showMessage("Only possible with a single Wii Remote!", 0, 3);
                                                    }
                                                }
											}
										}		
										
										// With neither mouse mode on, every changed press reaches
										// the injector, hotkeys included.
										if(!TouchMouseOn && !virtualMouseOn)
											this.usbService.touchControl.injector.handleButton(m);
									}
									else
									{
                                        // While touch-mouse is on and a button is held, a
                                        // non-hotkey release that passes the filter frees the
                                        // touchscreen and clears TouchMouseKey.
                                        if(TouchMouseOn) {
                                            if (Key < 230 || Key > 236)
                                            {
                                                if(TouchMouseKey != -1)
                                                {
                                                    if(KeyCodes.releaseFilter(Key, m))
                                                    {
                                                        TouchMouseKey = -1;
                                                        this.usbService.touchControl.injector.disableTouchscreen();
                                                    }
                                                }
                                            }
                                        }

                                        if(virtualMouseOn) {
                                            if (Key < 230 || Key > 236)
                                            {
                                                if(virtualMouseButton != -1)
                                                {
                                                    if(KeyCodes.releaseFilter(Key, m))
                                                    {
                                                        virtualMouseButton = -1;
                                                        this.usbService.touchControl.injector.NativeMouseButtonRelease();
                                                    }
                                                }
                                            }
                                        }

										// Results are discarded; these calls run for their effect
										// on each hotkey's filter state while hotkeys are on.
										if(this.usbService.hotkeysEnabled && Key == 231)
											KeyCodes.releaseFilter(Key, m);

										if(this.usbService.hotkeysEnabled && Key == 236)
											KeyCodes.releaseFilter(Key, m);

										if(this.usbService.hotkeysEnabled && Key == 232)
											KeyCodes.releaseFilter(Key, m);

										if(this.usbService.hotkeysEnabled && (Key == 233 || Key == 235))
											KeyCodes.releaseFilter(Key, m);
										
										// The release of key 234 ends calibration and passes the
										// release to touch handling, but only when the filter lets
										// it through.
										if(this.usbService.hotkeysEnabled && Key == 234)
											if(KeyCodes.releaseFilter(Key, m))
											{		
												this.usbService.touchControl.pointer.endCalibration();
												this.usbService.touchControl.injector.handleTouch(m);
											}
																			
										// As with presses, releases reach the injector only with
										// both mouse modes off.
										if(!TouchMouseOn && !virtualMouseOn)
											this.usbService.touchControl.injector.handleButton(m);
									}
								}
								
								// Plain key output needs both mouse modes off, plus either no
								// touch control or one in editor mode 0 with an empty profile.
								// Once a profile has entries, this block is skipped.
								if(this.usbService != null && !TouchMouseOn && !virtualMouseOn && this.usbService != null && (usbService.touchControl == null || (usbService.touchControl != null && usbService.touchControl.editor.getMode() == 0 && usbService.touchControl.editor.profile.entries.size() == 0)))
								{		
									if(pressed) {
									    // Pointer hotkeys 233 to 235 need the touch layout. Here
									    // they only show a message on a filtered press, and then
									    // still reach the key output code below.
									    if (Key == 233 || Key == 234 || Key == 235) {
                                            if (KeyCodes.pressFilter(Key, m)) {
                                                this.usbService.showMessage("Joy2Touch 'On' is required!", 0, 2);
                                            }
                                        }
									}
									else
									{
										if(Key == 233 || Key == 234 || Key == 235)
											KeyCodes.releaseFilter(Key, m);
									}
									
									if(pressed) {
                                        if(KeyCodes.pressFilter(Key, m))
                                        {
                                            // Inject mode 0 sends through sendKey. Other modes
                                            // send only digital buttons (buttonType 1) to the
                                            // native virtual device, with the key converted by
                                            // translateKeyCodeVK.
                                            if (USBJoyService.injectMode == 0)
                                            {
                                                sendKey(true, Key, 1);
                                            } else {
                                                if(this.usbService != null && this.usbService.touchControl != null && this.usbService.touchControl.injector != null) {
                                                    if(m.buttonType == 1) {
                                                        usbService.touchControl.injector.NativeVirtualDeviceSendKey(conn.modeIndex, KeyCodes.translateKeyCodeVK(Key), 1);
                                                    }
                                                }
                                            }
                                        }
                                    }
									else
									{
										if(KeyCodes.releaseFilter(Key, m)) {
									        if (USBJoyService.injectMode == 0)
                                            {
                                                sendKey(true, Key, 0);
                                            } else {
                                                if(this.usbService != null && this.usbService.touchControl != null && this.usbService.touchControl.injector != null) {
                                                    if(m.buttonType == 1) {
                                                        usbService.touchControl.injector.NativeVirtualDeviceSendKey(conn.modeIndex, KeyCodes.translateKeyCodeVK(Key), 0);
                                                    }
                                                }
                                            }
                                        }
									}
								}
						}
					}
				}
			}
		} catch(Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * With forwardKeys set and check true, the key goes out through the service as a 3-byte
	 * packet: type 0x01, the key code and the press flag. Otherwise it becomes a key event on the
	 * current InputConnection, subject to random dropping while Flooding1 is false.
	 */
	public void sendKey(boolean check, int keycode, int press)
	{
		if(usbService.forwardKeys && check) {
		    byte USBBuffer[] = new byte[3];
            USBBuffer[0] = 0x01;
            // The cast keeps only the low 8 bits, so key code 300 is sent as 44.
            USBBuffer[1] = (byte)keycode;
            USBBuffer[2] = (byte)press;
            if(usbService != null) usbService.sendData(USBBuffer);
        } else {
			// Without a recognised installer, key events are dropped at random
			if(!Flooding1)
			{
				if(!Skipping)
				{
					SkipCount++;
					// Math.random() * 8 lies in [0, 8) and is drawn afresh for each event, so a
					// run starts after one to eight counted events. For example, if the third
					// event draws 2.6, SkipCount 3 exceeds it, a run starts and that event is
					// dropped.
					if(SkipCount > Math.random() * 8)
					{
						Skipping = true;
						// skipLimit is 0 to 4. With skipLimit 3, the events counted 1 and 2 in the
						// run are dropped and the third is sent, so three events are lost
						// including the one that started the run. With skipLimit 0, only the
						// starting event is lost.
						skipLimit = (int)(Math.random() * 5);
						SkipCount = 0;
						return;
					}
				}
				else
				{
					skipCounter++;
					if(skipCounter < skipLimit)
						return;
					Skipping = false;
					skipCounter = 0;
				}
			}
			InputConnection ic = this.getCurrentInputConnection();
			// With no editor connected, the key is lost without any notice.
			if(ic == null) return;
			// Any press value other than 1 sends a key-up.
			if(press == 1) {
				// Both down and up reuse keyEventTime and carry FLAG_FROM_SYSTEM with no meta
				// state or repeat.
				ic.sendKeyEvent(new KeyEvent(keyEventTime, keyEventTime, KeyEvent.ACTION_DOWN, keycode, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
			} else {
				ic.sendKeyEvent(new KeyEvent(keyEventTime, keyEventTime, KeyEvent.ACTION_UP, keycode, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
			}
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning false leaves hardware key events to the default handling instead of consuming
		// them.
		return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Key-up events are likewise left to the default handling.
		return false;
	}
}
