/*
 * Robolectric tests that open USBJoystickCenter, hand the shared USBJoyService a controller built
 * by connect, then drive the screen with clicks and touches while feeding raw 64-byte reports
 * through send. Each test keeps the same order: open the activity, connect a controller, select
 * its tile so center.connection is set, and only then add mappings or press buttons. The helpers
 * call idle after each step so posted UI work has run before the assertions. waitFor polls for
 * work the tests do not expect to be done at once, such as saving, exporting and loading profiles.
 */
package com.jaltaro.usbjoygold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.jaltaro.usbjoygold.AndroidHost.idle;
import static com.jaltaro.usbjoygold.AndroidHost.waitFor;
import static com.jaltaro.usbjoygold.MappingsTest.report;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 5: the main screen, driven through USBJoystickCenter with a controller that the service
 * reads from pushed reports (the path of the controllers NativeFunctions finds).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Fetched from AndroidHost in setUp before each test; connect hands controllers to it and the
	 * screen lists what it holds.
	 */
	private USBJoyService service;

	@Before
	public void setUp() {
		service = AndroidHost.provideService().get();
	}

	@Test
	public void opensAndListsTheServicesController() {
		USBJoystickCenter center = open();
		// With no controller, tile 0 shows the placeholder text instead of a device name.
		assertEquals("No Devices - Press 'SEARCH' Button", label(center, 0));

		JoystickConnection c = connect(true);
		assertEquals(1, center.joystickGallery.getJoystickAdapter().getCount());
		// The adapter must hold the very connection object that was added, so identity is checked
		// with == rather than equals.
		assertTrue(center.joystickGallery.getJoystickAdapter().getDevice(0) == c);
		assertEquals("Pad", label(center, 0));

		// A BLE controller that reports no name still gets its tile.
		service.addConnection(new JoystickConnection(service, null, null, null, null, null, null, 121, 7, 0,
				false, true, false, false, false, false, false, false, false, -1));
		idle();
		// Position 1 is the controller whose name argument (the seventh) is null; getView must
		// still return a tile for it.
		assertNotNull(center.joystickGallery.getJoystickAdapter().getView(1, null, center.joystickGallery));
	}

	@Test
	public void learnedButtonWithPickedKeyTypesThroughTheIme() {
		List<KeyEvent> typed = new ArrayList<KeyEvent>();
		// Key events the IME sends are collected in typed, so the IME is started before the key is
		// picked and pressed.
		AndroidHost.startIme(typed);
		USBJoystickCenter center = open();
		JoystickConnection c = connect(true);
		select(center, 0);

		// y = 10 lies in the button band of the add strip, so the new mapping is a button
		// (buttonType 1) and becomes the entry at currentIndex.
		addMapping(center, 10);
		ButtonMapping m = c.entries.get(c.currentIndex);
		assertEquals(1, m.buttonType);
		// A rest report followed by byte 5 = 1 teaches the mapping exactly one bit, 40, which is
		// byte 5 bit 0 (5 × 8 + 0).
		send(c, report(128, 128, 0, 0));
		send(c, report(128, 128, 0, 1));
		assertEquals(40, m.getBitMask().nextSetBit(0));
		assertEquals(1, m.getBitMask().cardinality());

		// keyCodes0[0] is expected to be the key behind item 0 of the key gallery, the item
		// clicked next.
		int keyA = KeyCodes.keyCodes0[0];
		center.keyGallery.performItemClick(center.keyGallery.getKeyAdapter().keys[0], 0, 0);
		assertEquals(keyA, m.keyCode);

		// Sideloaded builds drop key events at random, so press a few times and count what passed.
		for (int i = 0; i < 12; i++) {
			send(c, report(128, 128, 0, 0));
			send(c, report(128, 128, 0, 1));
		}
		assertFalse(typed.isEmpty());
		// Whatever got through must carry the picked key and no other.
		for (KeyEvent e : typed) {
			assertEquals(keyA, e.getKeyCode());
		}
	}

	@Test
	public void buttonPressedFirstAfterSelectingIsLearnedFromTheEarlierReport() {
		USBJoystickCenter center = open();
		JoystickConnection c = connect(true);
		// This report arrives before the mapping exists; the press sent after addMapping must
		// still be learned as bit 40.
		send(c, report(128, 128, 0, 0));
		select(center, 0);
		addMapping(center, 10);
		ButtonMapping m = c.entries.get(c.currentIndex);
		send(c, report(128, 128, 0, 1));
		assertEquals(40, m.getBitMask().nextSetBit(0));
		// The switch bits hold the pressed pattern, so bit 40 set means the button is pressed when
		// byte 5 bit 0 is 1.
		assertTrue(m.getSwitchBits().get(40));
	}

	@Test
	public void stickAndSliderFollowLiveInput() {
		USBJoystickCenter center = open();
		JoystickConnection c = connect(true);
		select(center, 0);
		// 128 is the middle of a byte, so the stick starts centred before the mapping is added.
		send(c, report(128, 128, 0, 0));

		// y = 60 makes a stick mapping (buttonType 2).
		addMapping(center, 60);
		ButtonMapping stick = c.entries.get(c.currentIndex);
		assertEquals(2, stick.buttonType);
		// Moving both axes to opposite ends teaches bits 0 to 15, that is bytes 0 and 1 (2 × 8
		// bits).
		send(c, report(255, 0, 0, 0));
		assertEquals(0, stick.getBitMask().nextSetBit(0));
		assertEquals(16, stick.getBitMask().cardinality());
		send(c, report(255, 128, 0, 0));
		// The indicator's X translation follows the X axis: 255 puts it right of centre, 0 left of
		// it.
		float right = stick.indicator.getTranslationX();
		send(c, report(0, 128, 0, 0));
		float left = stick.indicator.getTranslationX();
		assertTrue(right > 0 && left < 0);
		// The last report had x = 0, so only the left side is active.
		assertTrue(stick.leftActive && !stick.rightActive);
		send(c, report(128, 128, 0, 0));

		// y = 100 makes a slider mapping (buttonType 3).
		addMapping(center, 100);
		ButtonMapping slider = c.entries.get(c.currentIndex);
		assertEquals(3, slider.buttonType);
		send(c, report(128, 128, 200, 0));
		// 200 on byte 2 teaches bits 16 to 23, one byte starting at 2 × 8 = 16.
		assertEquals(16, slider.getBitMask().nextSetBit(0));
		assertEquals(8, slider.getBitMask().cardinality());
		send(c, report(128, 128, 0, 0));
		float low = slider.indicator.getTranslationY();
		send(c, report(128, 128, 255, 0));
		float high = slider.indicator.getTranslationY();
		// A higher slider value moves the indicator up, so its Y translation gets smaller.
		assertTrue(high < low);
	}

	@Test
	public void mappingIsDeletedOnlyAfterConfirmation() {
		USBJoystickCenter center = open();
		JoystickConnection c = connect(true);
		select(center, 0);
		addMapping(center, 10);
		// The connection already holds two entries; the new button is the third, at index 2.
		assertEquals(3, c.entries.size());
		ButtonMapping m = c.entries.get(2);

		m.deleteButton.performClick();
		// The delete click only opens a confirmation dialog, taken here from the Robolectric
		// dialog shadow.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cancelling must leave all three entries in place.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(3, c.entries.size());

		m.deleteButton.performClick();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming removes the mapping from the connection and from the button gallery.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, c.entries.size());
		assertFalse(c.entries.contains(m));
		assertEquals(2, center.buttonGallery.getButtonAdapter().getCount());
		// The removal is also saved to the preferences named from vendor 121, product 6 and 0; the
		// count is polled with waitFor.
		waitFor(() -> service.getSharedPreferences("JoyPrefsFile_HID_121_6_0", 0).getInt("button_count", 0) == 2);
	}

	@Test
	public void profileIsExportedListedLoadedAndDeleted() {
		USBJoystickCenter center = open();
		JoystickConnection c = connect(true);
		select(center, 0);
		addMapping(center, 60);
		assertEquals(3, c.entries.size());

		((EditText) center.findViewById(R.id.editText_profile_name)).setText("Race Pad");
		// The exported file name is the profile name with its space removed, joined by an
		// underscore to the preferences name: "Race Pad" gives
		// RacePad_JoyPrefsFile_HID_121_6_0.xml.
		center.findViewById(R.id.button_export).performClick();
		File file = new File(Environment.getExternalStorageDirectory(), "USBJoyGoldData/RacePad_JoyPrefsFile_HID_121_6_0.xml");
		// The file existing is not enough; exportingProfile must also be cleared before the
		// listing is checked.
		waitFor(() -> file.exists() && !PrefsManager.exportingProfile);
		// idle runs inside each poll so the file gallery can refresh while waiting for the new
		// entry.
		waitFor(() -> {
			idle();
			return fileLabel(center, 0).equals("RacePad");
		});

		// A fourth mapping that the file lacks shows that loading replaces the entries rather than
		// adding to them.
		addMapping(center, 10);
		assertEquals(4, c.entries.size());
		// Clicking file entry 0 loads that profile, which must bring back three entries with the
		// stick third.
		center.fileGallery.performItemClick(null, 0, 0);
		waitFor(() -> {
			idle();
			return c.entries.size() == 3 && center.buttonGallery.getButtonAdapter().getCount() == 3;
		});
		assertEquals(2, c.entries.get(2).buttonType);

		// The delete control of a file tile is its second child; the file must be gone right after
		// the click, with no waitFor.
		View item = center.fileGallery.getFileAdapter().getView(0, null, center.fileGallery);
		((ViewGroup) item).getChildAt(1).performClick();
		assertFalse(file.exists());
		assertFalse(fileLabel(center, 0).equals("RacePad"));
	}

	@Test
	public void defaultProfileLoadsFromTheAssets() {
		USBJoystickCenter center = open();
		// Waiting for the data folder before connecting makes the default profile load start from
		// a ready folder.
		waitFor(PrefsManager::dataFolderExists);
		// An 8-byte link this time; the connection starts with two entries.
		JoystickConnection c = connect(false);
		select(center, 0);
		assertEquals(2, c.entries.size());

		// The default button loads a profile with more than two mappings, and the gallery count
		// must then match the entries.
		center.findViewById(R.id.button_default).performClick();
		waitFor(() -> {
			idle();
			return c.entries.size() > 2 && center.buttonGallery.getButtonAdapter().getCount() == c.entries.size();
		});
	}

	@Test
	public void removedDeviceLeavesTheServiceAndTheList() {
		USBJoystickCenter center = open();
		JoystickConnection c = connect(true);
		select(center, 0);

		// The tile's holder carries the device's delete control.
		GalleryItem item = center.joystickGallery.getJoystickAdapter().getHolder(0);
		item.deleteButton.performClick();
		idle();
		// Removal takes the connection out of the service, clears the screen's selection and
		// brings back the placeholder tile.
		assertFalse(service.joysticks.contains(c));
		assertTrue(center.connection == null);
		assertEquals("No Devices - Press 'SEARCH' Button", label(center, 0));
	}

	/**
	 * setup runs the activity through create, start and resume; idle then runs work it posted.
	 */
	private USBJoystickCenter open() {
		USBJoystickCenter center = Robolectric.buildActivity(USBJoystickCenter.class).setup().get();
		idle();
		return center;
	}

	/**
	 * A controller on a 64-byte pushed-report link (customBuffer) or an 8-byte one, reading once its
	 * stored profile has loaded, handed to the service.
	 */
	private JoystickConnection connect(boolean customBuffer) {
		// customBuffer goes in as the nineteenth argument and its negation as the eleventh; vendor
		// 121, product 6 and 0 match the preferences name JoyPrefsFile_HID_121_6_0 used by the
		// save checks.
		JoystickConnection c = new JoystickConnection(service, null, null, null, null, null, "Pad", 121, 6, 0,
				!customBuffer, false, false, false, false, false, false, false, customBuffer, 7);
		// Order matters: wait for bufferDirty to be set, start reading with startMode4, then wait
		// until it is clear and a first report has arrived, so every test begins from a loaded
		// profile and a known report.
		waitFor(() -> c.bufferDirty);
		c.startMode4();
		waitFor(() -> !c.bufferDirty && c.lastReport != null);
		// Only then is it handed to the service, and idle lets the screen list it.
		service.addConnection(c);
		idle();
		return c;
	}

	/**
	 * Builds the tile for the position and clicks it as the gallery would; the screen must then
	 * have a current connection.
	 */
	private void select(USBJoystickCenter center, int position) {
		View view = center.joystickGallery.getJoystickAdapter().getView(position, null, center.joystickGallery);
		center.joystickGallery.performItemClick(view, position, position);
		idle();
		assertNotNull(center.connection);
	}

	/** Touches the add strip at height y (small screen: button, stick below 75, slider below). */
	private static void addMapping(USBJoystickCenter center, int y) {
		// A down and an up 50 ms later at x = 5 make a tap; only y decides the mapping type.
		View strip = center.findViewById(R.id.imageView_add_button);
		long t = SystemClock.uptimeMillis();
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
		idle();
	}

	/**
	 * Feeds the report as if it came from the device, then idles so UI updates made for it can be
	 * asserted.
	 */
	private static void send(JoystickConnection c, byte[] report) {
		c.processPacket(report);
		idle();
	}

	private static String label(USBJoystickCenter center, int position) {
		// getView is called first so the holder for the position exists and holds the current
		// text, which is joined to an empty string to give a String.
		center.joystickGallery.getJoystickAdapter().getView(position, null, center.joystickGallery);
		return "" + center.joystickGallery.getJoystickAdapter().getHolder(position).textView.getText();
	}

	private static String fileLabel(USBJoystickCenter center, int position) {
		return center.fileGallery.getFileAdapter().getEntry(position).label;
	}
}
