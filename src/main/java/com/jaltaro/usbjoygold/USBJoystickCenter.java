/*
 * Acts as the editing screen for controller mappings. It binds USBJoyService and sets itself as
 * the service's center, after which the service calls onDevicesChanged, updateBatteryLevel and
 * onDataReceived on the main thread. Selecting a device makes it connection; each report of that
 * device then drives learning, calibration and dead-zone updates for the mapping at
 * connection.currentIndex, and key picks from the key gallery are written into that mapping. Edits
 * are saved through a posted SaveTask, so several changes in one pass of the main thread become
 * one save per device.
 */
package com.jaltaro.usbjoygold;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltaro.joy2touchgold.TouchProfile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Vector;

/**
 * The main screen. It binds USBJoyService, lists its controllers in a JoystickGallery and edits the
 * selected controller, which is held in connection: its mappings in a ButtonGallery, the key picker
 * in a KeyGallery and its saved profiles in a FileGallery. A new mapping learns its report bits
 * from the controller's next change while it is selected.
 */
public class USBJoystickCenter extends Activity implements ServiceConnection, View.OnClickListener {
    /**
     * Screen sizes. Pixel sizes in the galleries scale 1 : 2 : 3 from small to large.
     */
    public static final int SCREEN_SMALL = 0;
    public static final int SCREEN_MEDIUM = 1;
    public static final int SCREEN_LARGE = 2;

    /**
     * One of the SCREEN_ constants; layout sizes here are multiples of screenSize + 1.
     */
    int screenSize;
    /** The selected controller, or null; the galleries edit its entries. */
    JoystickConnection connection;
    SettingsPanel settingsPanel;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected or onDestroy.
     */
    USBJoyService service;

    JoystickGallery joystickGallery;
    ButtonGallery buttonGallery;
    KeyGallery keyGallery;
    FileGallery fileGallery;

    LinearLayout editorLayout;
    FrameLayout keysFrame;
    EditText profileName;
    TextView buttonTypeText;
    TextView buttonKeysText;
    TextView selectedKeyText;

    /**
     * Made on the main thread, so everything posted to it runs there; worker threads such as
     * ExportTask's use it to get back.
     */
    final Handler mainHandler = new Handler();
    final SaveTask saveTask = new SaveTask();
    /** The devices the joystick gallery shows, in order. */
    final ArrayList<JoystickConnection> shownDevices = new ArrayList<JoystickConnection>();

    /** The mapping being learned, the report it is compared with and the bytes that moved. */
    ButtonMapping learnTarget;
    byte[] learnBase;
    final ArrayList<Integer> learnBytes = new ArrayList<Integer>();
    /** The mapping whose ranges are being measured after startCalibration. */
    ButtonMapping calibrationTarget;
    /** The shown mapping and the dead-zone point its thresholds were last worked out from. */
    ButtonMapping shownMapping;
    float appliedDeadZonePoint;
    /** A key picked for a stick, given to the first direction the stick is pushed to; -1 for none. */
    int pendingKeyIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Small below 600 px on the short side, large from 1200 px.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int side = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (side < 600) {
            screenSize = SCREEN_SMALL;
        } else if (side < 1200) {
            screenSize = SCREEN_MEDIUM;
        } else {
            screenSize = SCREEN_LARGE;
        }
        // Example: a 1080 x 2340 screen has a short side of 1080, so it is medium and unit is 2,
        // giving a 60 x 240 add strip.
        int unit = screenSize + 1;

        editorLayout = (LinearLayout) findViewById(R.id.editor_layout);
        keysFrame = (FrameLayout) findViewById(R.id.keys_frame);
        profileName = (EditText) findViewById(R.id.editText_profile_name);
        buttonTypeText = (TextView) findViewById(R.id.textView_button_type);
        buttonKeysText = (TextView) findViewById(R.id.textView_button_keys);
        selectedKeyText = (TextView) findViewById(R.id.textView_selected_key);
        settingsPanel = (SettingsPanel) findViewById(R.id.settings_panel);
        // The shade is found here and handed to the panel, because showButtonSettings hides both
        // together.
        settingsPanel.panelBackground = findViewById(R.id.panel_background);

        // The add strip's touch bands (AddButtonTouchListener) are for a 30, 60 or 90 px wide strip
        // four times as tall.
        findViewById(R.id.imageView_add_button).setLayoutParams(new LinearLayout.LayoutParams(30 * unit, 120 * unit));
        // Width 0 with weight 1 lets the buttons frame take the row's space left beside the add
        // strip.
        findViewById(R.id.buttons_frame).setLayoutParams(new LinearLayout.LayoutParams(0, 160 * unit, 1));

        joystickGallery = new JoystickGallery(this, this);
        joystickGallery.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 160 * unit));
        ((FrameLayout) findViewById(R.id.joysticks_frame)).addView(joystickGallery);

        fileGallery = new FileGallery(this, this);
        fileGallery.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100 * unit));
        ((FrameLayout) findViewById(R.id.files_frame)).addView(fileGallery);

        buttonGallery = new ButtonGallery(this, this);
        buttonGallery.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 160 * unit));

        addKeyGallery();

        findViewById(R.id.button_search).setOnClickListener(this);
        findViewById(R.id.button_key_layout).setOnClickListener(this);
        findViewById(R.id.button_export).setOnClickListener(this);
        findViewById(R.id.button_default).setOnClickListener(this);

        PrefsManager.startSdcardSeedTask(this);

        joystickGallery.addLabel("Connecting to the joystick service...");
        // BIND_AUTO_CREATE starts the service if needed; the device list is filled only once
        // onServiceConnected arrives.
        bindService(new Intent(this, USBJoyService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            // center is cleared before unbinding, so the service stops calling into this screen
            // once it is gone.
            service.center = null;
            service = null;
            unbindService(this);
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Only the in-process LocalBinder is accepted; it hands over the service object itself.
        if (binder instanceof USBJoyService.LocalBinder) {
            service = ((USBJoyService.LocalBinder) binder).getService();
            service.center = this;
            showDevices();
            // Rebuilds the menu so that its checks show the service's values, which
            // onCreateOptionsMenu reads only once service is set.
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_search) {
            if (service != null) {
                if (service.joysticks.isEmpty()) {
                    joystickGallery.addLabel("Scanning for Devices...");
                }
                // A new manager is made for each press, with the service for the links it makes
                // and this screen for its callbacks.
                new BluetoothDeviceManager(service).search(this);
            }
        } else if (v.getId() == R.id.button_key_layout) {
            // Steps through the four KeyCodes layouts; the key picker is rebuilt for the new one.
            keyGallery.clearSelection();
            // Example: layout 3 wraps to 0.
            USBJoyService.keyLayout = (USBJoyService.keyLayout + 1) % 4;
            // The old gallery is taken out before the new one is added, so the frame holds one key
            // picker.
            keysFrame.removeView(keyGallery);
            addKeyGallery();
            refresh();
        } else if (v.getId() == R.id.button_export) {
            String name = profileName.getText().toString().trim();
            // The name is trimmed first, so a name of spaces alone is rejected too.
            if (name.length() == 0) {
                Toast.makeText(this, "Type a profile name first.", Toast.LENGTH_SHORT).show();
            } else if (connection != null) {
                // The export runs on a new thread so that file writing stays off the main thread;
                // ExportTask posts the list refresh back.
                new Thread(new ExportTask(connection, name)).start();
            }
        } else if (v.getId() == R.id.button_default) {
            if (connection != null) {
                PrefsManager.startDefaultProfileLoad(this, this, connection);
            }
        }
    }

    /**
     * The checks show the service's values once it is bound, as they stay while it runs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        if (service != null) {
            menu.findItem(R.id.menu_forward_keys).setChecked(service.forwardKeys);
            menu.findItem(R.id.menu_hotkeys).setChecked(service.hotkeysEnabled);
            menu.findItem(R.id.menu_scale_axes).setChecked(service.scaleAxes);
            // The submenu item at position injectMode is checked, so the submenu's order must
            // match modes 0 to 3.
            menu.findItem(R.id.menu_key_output).getSubMenu().getItem(USBJoyService.injectMode).setChecked(true);
            // The touch layout counts as on when the overlay's profile has any entries.
            menu.findItem(R.id.menu_touch_layout).setChecked(!service.touchControl.editor.profile.entries.isEmpty());
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The options menu's switches. Each sets the service's value, which holds while the service
     * runs; a checkable item shows the value it set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the service is bound no item is handled and false is returned.
        if (service == null) {
            return false;
        }
        int id = item.getItemId();
        if (id == R.id.menu_forward_keys) {
            service.forwardKeys = !service.forwardKeys;
            item.setChecked(service.forwardKeys);
        } else if (id == R.id.menu_hotkeys) {
            service.hotkeysEnabled = !service.hotkeysEnabled;
            item.setChecked(service.hotkeysEnabled);
        } else if (id == R.id.menu_scale_axes) {
            service.scaleAxes = !service.scaleAxes;
            item.setChecked(service.scaleAxes);
        } else if (item.getGroupId() == R.id.menu_inject_mode) {
            item.setChecked(true);
            service.setInjectMode(item.getOrder());
        } else if (id == R.id.menu_ble_scan) {
            new BluetoothDeviceManager(service).scanBle(this);
        } else if (id == R.id.menu_touch_layout) {
            // The new check is the opposite of the current state: empty entries mean off, so
            // picking the item turns the layout on, and the other way round.
            item.setChecked(service.touchControl.editor.profile.entries.isEmpty());
            setTouchLayout(item.isChecked());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Puts the bundled touch layout into the touch_profile store, or empties the store, and loads
     * the store into the running overlay. With no layout the IME types keys again.
     */
    private void setTouchLayout(boolean on) {
        // The store is always emptied first, so turning on replaces any old layout instead of
        // merging with it.
        PrefsManager.clearPrefs(this, TouchProfile.PREFS_NAME);
        if (on) {
            try {
                InputStream in = getAssets().open("touch_layout.xml");
                PrefsManager.importPrefsXml(this, in, TouchProfile.PREFS_NAME);
                in.close();
            } catch (Exception e) {
            }
        }
        // Reloaded in both cases, so the running overlay follows the store at once.
        service.touchControl.reloadProfile();
    }

    private void addKeyGallery() {
        keyGallery = new KeyGallery(this, this);
        // 90, 180 or 270 px tall, by screen size.
        keyGallery.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 90 * (screenSize + 1)));
        keysFrame.addView(keyGallery);
    }

    /**
     * Called by USBJoyService on the main thread when a controller is added or removed. The gallery
     * is rebuilt only when its devices differ from the service's, which drops the selection.
     */
    public void onDevicesChanged() {
        // List.equals compares element by element in order, across the ArrayList and the Vector,
        // so a reordering also counts as a change.
        if (service != null && !shownDevices.equals(service.joysticks)) {
            showDevices();
        }
    }

    private void showDevices() {
        // The selection is dropped and the editor closed first, because the gallery's entries are
        // about to be replaced.
        joystickGallery.clearSelection();
        if (connection != null) {
            onDeviceDeselected();
        }
        shownDevices.clear();
        // A snapshot: later changes to the service's vector are seen only through
        // onDevicesChanged.
        shownDevices.addAll(service.joysticks);
        joystickGallery.clearItems();
        if (shownDevices.isEmpty()) {
            joystickGallery.addLabel("No Devices - Press 'SEARCH' Button");
        } else {
            for (int i = 0; i < shownDevices.size(); i++) {
                joystickGallery.addItem(shownDevices.get(i));
            }
        }
    }

    /**
     * A Bluetooth connection attempt failed (BluetoothDeviceManager's callback, which may come from
     * a connecting thread).
     */
    public void handleConnectionFailed() {
        // Posting moves the toast and label onto the main thread, where views may be touched.
        mainHandler.post(new ConnectionFailedTask());
    }

    public void updateBatteryLevel(JoystickConnection conn, int level) {
        // Only the selected device's level is shown; levels of other devices are dropped.
        if (conn == connection) {
            joystickGallery.updateBatteryLevel(conn, level);
        }
    }

    /**
     * One report of a controller with the mappings it triggered. Reports of the selected controller
     * teach the selected mapping, move its tile and light the pressed keys.
     */
    public void onDataReceived(JoystickConnection conn, byte[] data, Vector<ButtonMapping> events) {
        if (conn != connection || data == null) {
            return;
        }
        // currentIndex is -1 after selectDevice until a mapping tile is picked, so nothing is
        // learned before that.
        if (connection.currentIndex >= 0 && connection.currentIndex < connection.entries.size()) {
            ButtonMapping m = connection.entries.get(connection.currentIndex);
            // An empty bit mask marks a mapping that has not learned its report bits yet.
            if (m.getBitMask().isEmpty()) {
                learnMapping(m, data);
            } else {
                if (m == calibrationTarget) {
                    measureRanges(m, data);
                }
                // Thresholds are reworked only when deadZonePoint has changed since it was last
                // applied.
                if (m == shownMapping && m.deadZonePoint != appliedDeadZonePoint) {
                    applyDeadZone(m);
                }
                // Tried on every report while a stick key is pending, since assignDirectionKey
                // changes nothing while no direction is active.
                if (pendingKeyIndex >= 0 && m.buttonType == 2) {
                    assignDirectionKey(m);
                }
            }
        }
        // The button gallery gets every report of the selected device, whether or not a mapping is
        // selected.
        buttonGallery.onDataReceived(conn, data);
        if (events != null) {
            // Without events the key marks stay as they are.
            keyGallery.syncKeyStates(events);
        }
    }

    /**
     * Finds the report bits of a new mapping from how the report differs from the one before: the
     * changed bits of the first changed byte for a button, the first byte that moves by 32 or more
     * for a slider, and the first two such bytes (X then Y) for a stick.
     */
    private void learnMapping(ButtonMapping m, byte[] data) {
        // A new target restarts learning from the report before this one, with no moved bytes yet.
        if (learnTarget != m) {
            learnTarget = m;
            // previousReport still holds the earlier report here, because the service updates it
            // only after this call.
            learnBase = connection.previousReport;
            learnBytes.clear();
        }
        // With no earlier report to compare, this one becomes the base and learning waits for the
        // next report.
        if (learnBase == null) {
            learnBase = data.clone();
            return;
        }
        // Only the common length is compared, so bytes past the end of the shorter report are
        // ignored.
        int len = Math.min(data.length, learnBase.length);
        BitSet mask = new BitSet();
        if (m.buttonType == 1) {
            for (int i = 0; i < len; i++) {
                // Example: base byte 0x01 and new byte 0x03 give changed 0x02, so bit i * 8 + 1
                // joins the mask.
                int changed = (data[i] ^ learnBase[i]) & 255;
                if (changed != 0) {
                    for (int j = 0; j < 8; j++) {
                        if ((changed & (1 << j)) != 0) {
                            mask.set(i * 8 + j);
                        }
                    }
                    // pattern keeps the new report's values at just the changed bits, which become
                    // the mapping's switch bits.
                    BitSet pattern = BitMaskCodec.toBitSet(data.length, data);
                    pattern.and(mask);
                    m.setBitMask(mask);
                    m.setSwitchBits(pattern);
                    // Only the first changed byte is used; changes in later bytes of the same
                    // report are left out.
                    break;
                }
            }
        } else {
            for (int i = 0; i < len; i++) {
                // Bytes are compared as unsigned 0 to 255, and moved bytes add up across reports.
                // Example: 128 to 170 differs by 42 and counts as moved; 128 to 150 differs by 22
                // and does not.
                if (Math.abs((data[i] & 255) - (learnBase[i] & 255)) >= 32 && !learnBytes.contains(i)) {
                    learnBytes.add(i);
                }
            }
            if (m.buttonType == 3 && learnBytes.size() >= 1) {
                int b = learnBytes.get(0);
                // The whole byte is taken as the slider's value.
                mask.set(b * 8, b * 8 + 8);
                // A slider resting in the upper half counts down.
                m.sliderFlipAxis = (learnBase[b] & 255) > 127;
                m.sliderMax = 255;
                m.setBitMask(mask);
            } else if (m.buttonType == 2 && learnBytes.size() >= 2) {
                // The lower byte index is taken as X and the higher as Y, whatever order they
                // moved in.
                int x = Math.min(learnBytes.get(0), learnBytes.get(1));
                int y = Math.max(learnBytes.get(0), learnBytes.get(1));
                mask.set(x * 8, x * 8 + 8);
                mask.set(y * 8, y * 8 + 8);
                // Limits start at -128 to 127, so applyDeadZone has a range before any
                // calibration.
                m.stickXMin = -128;
                m.stickXMax = 127;
                m.stickYMin = -128;
                m.stickYMax = 127;
                m.setBitMask(mask);
            }
        }
        // Once bits are found, learning ends and the thresholds, the panel and the saved profile
        // follow at once.
        if (!m.getBitMask().isEmpty()) {
            learnTarget = null;
            applyDeadZone(m);
            showButtonSettings(m);
            saveMappings();
        }
    }

    /**
     * Each reading can only widen the recorded limits, and thresholds are reworked after every
     * report; startCalibration zeroes sliderMax so it grows again from the readings.
     */
    private void measureRanges(ButtonMapping m, byte[] data) {
        if (m.buttonType == 2) {
            int[] axes = BitMaskCodec.toAxisValues(m, data);
            m.stickXMin = Math.min(m.stickXMin, axes[0]);
            m.stickXMax = Math.max(m.stickXMax, axes[0]);
            m.stickYMin = Math.min(m.stickYMin, axes[1]);
            m.stickYMax = Math.max(m.stickYMax, axes[1]);
        } else if (m.buttonType == 3) {
            m.sliderMax = Math.max(m.sliderMax, BitMaskCodec.readAnalogValue(m, data));
        }
        applyDeadZone(m);
    }

    /**
     * The thresholds are the ranges divided by the dead-zone point (1.5 to 8.25, 2.5 by default),
     * so a higher marker leaves a smaller dead zone.
     */
    private void applyDeadZone(ButtonMapping m) {
        if (m.buttonType == 2) {
            // Example: with stickXMin -128 and point 2.5 the left threshold is -51, as the cast to
            // long cuts toward zero; with point 8.25 it is -15.
            m.stickDeadZoneXmin = (long) (m.stickXMin / m.deadZonePoint);
            m.stickDeadZoneXmax = (long) (m.stickXMax / m.deadZonePoint);
            m.stickDeadZoneYmin = (long) (m.stickYMin / m.deadZonePoint);
            m.stickDeadZoneYmax = (long) (m.stickYMax / m.deadZonePoint);
        } else if (m.buttonType == 3) {
            // Example: sliderMax 255 at point 2.5 gives a dead zone of 102.
            m.sliderDeadZone = (long) (m.sliderMax / m.deadZonePoint);
        }
        // The applied point is recorded only for the shown mapping, so onDataReceived and
        // showButtonSettings can tell when it has changed.
        if (m == shownMapping) {
            appliedDeadZonePoint = m.deadZonePoint;
        }
    }

    /**
     * Gives the picked key to the stick direction that is active, in the order left, right, up,
     * down as JoystickConnection.dispatchReport does, then drops the pick.
     */
    private void assignDirectionKey(ButtonMapping m) {
        // The index is looked up in the current layout's table, so the key follows the layout in
        // force at push time.
        int code = activeKeyCodes()[pendingKeyIndex];
        if (m.leftActive) {
            m.selectedDeadZoneXMinKeyCode = code;
        } else if (m.rightActive) {
            m.selectedDeadZoneXMaxKeyCode = code;
        } else if (m.upActive) {
            m.selectedDeadZoneYMinKeyCode = code;
        } else if (m.downActive) {
            m.selectedDeadZoneYMaxKeyCode = code;
        } else {
            // With the stick centred the pick stays pending for a later report.
            return;
        }
        keyGallery.clearSelection();
        showButtonSettings(m);
    }

    public void selectDevice(JoystickConnection conn) {
        connection = conn;
        // Selection state is kept on the connection, so it is reset here to nothing picked.
        conn.currentIndex = -1;
        conn.selectedEntryView = null;
        conn.selectedKeyIndex = -1;
        conn.selectedKeyView = null;
        // Learning and any pending stick key of the previous device are dropped.
        learnTarget = null;
        pendingKeyIndex = -1;
        editorLayout.setVisibility(View.VISIBLE);
        // Rebuilds the tiles and tops the list up to two mappings.
        buttonGallery.onEntriesChanged(conn);
        refresh();
        fileGallery.loadFiles(conn);
    }

    public void onDeviceDeselected() {
        if (connection != null) {
            keyGallery.clearSelection();
            buttonGallery.deselectButton();
            // Passing null ends calibration and saves the mapping that was shown, and hides the
            // panel.
            showButtonSettings(null);
        }
        connection = null;
        // Runs even with no device selected, so the button tiles are redrawn in any case.
        buttonGallery.getButtonAdapter().notifyDataSetChanged();
        editorLayout.setVisibility(View.GONE);
    }

    public void onGalleryTouched() {
        profileName.clearFocus();
    }

    /**
     * Drops the device entry and stops its connection in the service.
     */
    public void removeDevice(int position, JoystickConnection device) {
        if (device == connection) {
            joystickGallery.clearSelection();
        }
        // The entry leaves the gallery and shownDevices before the service removes it, so the
        // service's change message finds both lists equal and does not rebuild the gallery.
        joystickGallery.removeItem(position);
        shownDevices.remove(device);
        if (shownDevices.isEmpty()) {
            joystickGallery.addLabel("No Devices - Press 'SEARCH' Button");
        }
        if (service != null) {
            service.removeConnection(device);
        }
    }

    /**
     * Writes this phone's Bluetooth address into a 054c:0268 controller (HID SET_REPORT of feature
     * report 0xF5 on interface 0), so that it connects here over Bluetooth when unplugged. The pair
     * button is yellow while writing, then green or red.
     */
    public void pairDevice(JoystickConnection device) {
        joystickGallery.setPairButtonYellow();
        // Posted, so the transfer runs in a later main-thread pass, after this click has returned.
        mainHandler.post(new PairTask(device));
    }

    /**
     * Other types leave the text as it was.
     */
    public void setButtonType(int type) {
        if (type == 1) {
            buttonTypeText.setText("Button");
        } else if (type == 2) {
            buttonTypeText.setText("Stick");
        } else if (type == 3) {
            buttonTypeText.setText("Slider");
        }
    }

    /**
     * Shows the mapping's kind and keys, or hides the panel for null. Leaving a mapping ends its
     * calibration and saves the mappings.
     */
    public void showButtonSettings(ButtonMapping m) {
        // Leaving a mapping first applies any dead-zone point changed since its last apply, so the
        // saved profile carries the current thresholds.
        if (shownMapping != null && shownMapping != m) {
            if (shownMapping.deadZonePoint != appliedDeadZonePoint) {
                applyDeadZone(shownMapping);
            }
            calibrationTarget = null;
            saveMappings();
        }
        shownMapping = m;
        if (m == null) {
            settingsPanel.panelBackground.setVisibility(View.INVISIBLE);
            settingsPanel.setVisibility(View.INVISIBLE);
            return;
        }
        // The new mapping's point is taken as applied, so reports rework its thresholds only after
        // the point changes.
        appliedDeadZonePoint = m.deadZonePoint;
        setButtonType(m.buttonType);
        if (m.getBitMask().isEmpty()) {
            buttonKeysText.setText("Press or move the control on the controller.");
        } else if (m.buttonType == 2) {
            // Y min reads as up and X min as left, the negative ends of each axis.
            buttonKeysText.setText("Up: " + keyLabel(m.selectedDeadZoneYMinKeyCode) + "  Down: " + keyLabel(m.selectedDeadZoneYMaxKeyCode)
                    + "  Left: " + keyLabel(m.selectedDeadZoneXMinKeyCode) + "  Right: " + keyLabel(m.selectedDeadZoneXMaxKeyCode));
        } else {
            buttonKeysText.setText("Key: " + keyLabel(m.keyCode));
        }
    }

    public void onButtonGalleryTouched() {
        keyGallery.clearSelection();
    }

    /**
     * Measures the selected stick's or slider's range afresh (ResetClickListener zeroes the stick
     * limits) until another mapping is shown.
     */
    public void startCalibration() {
        // Needs a selected mapping; otherwise nothing happens and no toast is shown.
        if (connection == null || connection.currentIndex < 0) {
            return;
        }
        calibrationTarget = connection.entries.get(connection.currentIndex);
        if (calibrationTarget.buttonType == 3) {
            // Slider max is zeroed so measureRanges grows it again from the readings; stick limits
            // are not touched here.
            calibrationTarget.sliderMax = 0;
        }
        Toast.makeText(this, "Move the control to its limits.", Toast.LENGTH_SHORT).show();
    }

    /**
     * A key was picked: a button or slider gets it at once, a stick on its next push.
     */
    public void onKeySelected() {
        if (connection == null || connection.currentIndex < 0 || connection.selectedKeyIndex < 0) {
            return;
        }
        ButtonMapping m = connection.entries.get(connection.currentIndex);
        if (m.buttonType == 2) {
            // The index, not the code, is kept, so assignDirectionKey reads the code from the
            // layout in force when the stick is pushed.
            pendingKeyIndex = connection.selectedKeyIndex;
        } else {
            // Key code and meta state come from matching tables at the same index.
            m.keyCode = activeKeyCodes()[connection.selectedKeyIndex];
            m.metaKeyCode = activeMetaStates()[connection.selectedKeyIndex];
            showButtonSettings(m);
            keyGallery.markUsedKeys(connection.getEntries());
            saveMappings();
        }
    }

    public void onKeyCleared() {
        // A stick key still waiting for a push is dropped.
        pendingKeyIndex = -1;
    }

    public void showSelectedKey() {
        // connection and its selectedKeyView must be set; the view's text is the key's label.
        String label = "" + ((TextView) connection.selectedKeyView).getText();
        if (connection.currentIndex >= 0 && connection.entries.get(connection.currentIndex).buttonType == 2) {
            selectedKeyText.setText(label + ": push the stick to a direction.");
        } else {
            selectedKeyText.setText(label);
        }
        selectedKeyText.setVisibility(View.VISIBLE);
    }

    public void hideSelectedKey() {
        selectedKeyText.setVisibility(View.GONE);
    }

    /**
     * Redraws the key marks and the shown mapping's keys.
     */
    public void refresh() {
        // Marks are cleared then redrawn from the selected device's mappings, so keys no longer
        // used lose their mark.
        keyGallery.resetKeys();
        if (connection != null) {
            keyGallery.markUsedKeys(connection.getEntries());
            if (shownMapping != null) {
                // Showing the same mapping again saves nothing, since showButtonSettings saves
                // only when the mapping changes.
                showButtonSettings(shownMapping);
            }
        }
    }

    /**
     * A profile was loaded into conn; its tiles are rebuilt.
     */
    public void applyConfiguration(JoystickConnection conn) {
        // A load that finishes for a device no longer selected leaves the screen alone.
        if (conn != connection) {
            return;
        }
        // No mapping is selected afterwards, since the loaded entries replace the old tiles.
        conn.currentIndex = -1;
        conn.selectedEntryView = null;
        buttonGallery.onEntriesChanged(conn);
    }

    public void loadProfile(String profileName) {
        if (connection != null) {
            PrefsManager.startNamedProfileLoad(this, this, connection, profileName);
        }
    }

    private void saveMappings() {
        // Each device is queued once however many edits it gets.
        if (connection != null && !saveTask.devices.contains(connection)) {
            saveTask.devices.add(connection);
        }
        // Removing then posting moves the one pending save to the end of the queue, so it runs
        // after the rest of this pass.
        mainHandler.removeCallbacks(saveTask);
        mainHandler.post(saveTask);
    }

    private String keyLabel(int keyCode) {
        int i = KeyCodes.indexOf(keyCode);
        // -1, codes not in the table and indexes past the picker's keys show as a dash.
        if (keyCode == -1 || i < 0 || i >= keyGallery.getKeyAdapter().keys.length) {
            return "-";
        }
        // The label is read from the picker's key views, so it follows the current layout.
        return "" + keyGallery.getKeyAdapter().keys[i].getText();
    }

    private int[] activeKeyCodes() {
        // Any layout other than 1 to 3 falls back to table 0.
        if (USBJoyService.keyLayout == 1) {
            return KeyCodes.keyCodes1;
        } else if (USBJoyService.keyLayout == 2) {
            return KeyCodes.keyCodes2;
        } else if (USBJoyService.keyLayout == 3) {
            return KeyCodes.keyCodes3;
        }
        return KeyCodes.keyCodes0;
    }

    private int[] activeMetaStates() {
        // Any layout other than 1 to 3 falls back to table 0, matching activeKeyCodes.
        if (USBJoyService.keyLayout == 1) {
            return KeyCodes.metaStates1;
        } else if (USBJoyService.keyLayout == 2) {
            return KeyCodes.metaStates2;
        } else if (USBJoyService.keyLayout == 3) {
            return KeyCodes.metaStates3;
        }
        return KeyCodes.metaStates0;
    }

    /**
     * The panel that shows the selected mapping; panelBackground is the shade behind it.
     */
    public static class SettingsPanel extends LinearLayout {
        View panelBackground;

        public SettingsPanel(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    /**
     * Posted so that the changes made in one pass of the main thread are saved once per device.
     */
    class SaveTask implements Runnable {
        final ArrayList<JoystickConnection> devices = new ArrayList<JoystickConnection>();

        @Override
        public void run() {
            // Each queued device gets its own save task; the list is then cleared, so a later edit
            // queues the device again.
            for (int i = 0; i < devices.size(); i++) {
                PrefsManager.startSaveProfileTask(USBJoystickCenter.this, devices.get(i));
            }
            devices.clear();
        }
    }

    /**
     * Exports on a worker thread, then lists the profiles again on the main thread.
     */
    class ExportTask implements Runnable {
        private final JoystickConnection conn;
        private final String name;

        ExportTask(JoystickConnection conn, String name) {
            this.conn = conn;
            this.name = name;
        }

        @Override
        public void run() {
            // The export runs on this worker thread; the list refresh is handed back to the main
            // thread, where views may be touched.
            new ExportProfileRunnable(USBJoystickCenter.this, conn, name).run();
            mainHandler.post(new ListFilesTask(conn));
        }
    }

    class ListFilesTask implements Runnable {
        private final JoystickConnection conn;

        ListFilesTask(JoystickConnection conn) {
            this.conn = conn;
        }

        @Override
        public void run() {
            // Skipped if another device was selected while the export ran.
            if (conn == connection) {
                fileGallery.loadFiles(conn);
            }
        }
    }

    class ConnectionFailedTask implements Runnable {
        @Override
        public void run() {
            Toast.makeText(USBJoystickCenter.this, "Connection failed!", Toast.LENGTH_LONG).show();
            // The empty-list label is shown again when no device is listed.
            if (shownDevices.isEmpty()) {
                joystickGallery.addLabel("No Devices - Press 'SEARCH' Button");
            }
        }
    }

    class PairTask implements Runnable {
        private final JoystickConnection device;

        PairTask(JoystickConnection device) {
            this.device = device;
        }

        @Override
        public void run() {
            int result = -1;
            try {
                // Any failure, such as no adapter, an unreadable address or no USB connection,
                // leaves result at -1 and turns the button red.
                String address = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getAddress();
                byte[] report = new byte[8];
                report[0] = 1;
                // The six address octets fill report bytes 2 to 7.
                String[] parts = address.split(":");
                for (int i = 0; i < 6; i++) {
                    // Example: the part "1A" becomes the byte 0x1A.
                    report[2 + i] = (byte) Integer.parseInt(parts[i], 16);
                }
                // bmRequestType 0x21 (class, interface, host to device), SET_REPORT (9), feature
                // report (3) number 0xF5.
                result = device.usbConnection.controlTransfer(0x21, 9, 0x03F5, 0, report, report.length, 1000);
            } catch (Exception e) {
            }
            // controlTransfer returns the byte count on success and a negative value on failure.
            if (result >= 0) {
                joystickGallery.setPairButtonGreen();
            } else {
                joystickGallery.setPairButtonRed();
            }
        }
    }
}
