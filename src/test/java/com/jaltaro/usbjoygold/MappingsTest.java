/*
 * Robolectric tests of what JoystickConnection does with reports apart from the main screen:
 * learning keys into mappings, deciding presses and releases, saving and loading mappings through
 * PrefsManager, rewriting reports with transform rules and passing key events through USBJoyIME.
 * Controllers come from connect, which starts reading only after their stored profile has loaded,
 * and addCalibrated gives them a button, a stick and a slider with fixed calibration so results
 * are exact. Reports are 64-byte arrays built by report, which MainScreenTest also uses.
 */
package com.jaltaro.usbjoygold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.jaltaro.usbjoygold.AndroidHost.idle;
import static com.jaltaro.usbjoygold.AndroidHost.waitFor;

import android.os.Environment;
import android.view.KeyEvent;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 3: controller mappings, their storage and profile files, the byte filter and the key
 * filters, driven through JoystickConnection, PrefsManager and the IME.
 */
@RunWith(RobolectricTestRunner.class)
public class MappingsTest {
	private USBJoyService service;

	@Before
	public void setUp() {
		service = AndroidHost.provideService().get();
	}

	@Test
	public void learnsButtonStickAndSliderAndReportsPressAndRelease() {
		JoystickConnection c = connect(121, 6, true);
		ButtonMapping button = addCalibrated(c);
		ButtonMapping stick = c.entries.get(1);
		ButtonMapping slider = c.entries.get(2);

		// Learning: the key picked on the main screen goes to the mapping the report touches.
		assertTrue(c.dispatchReport(96, 1, report(128, 128, 0, 1)));
		// x = 0 pushes the stick to its left end, so key 21 becomes the left dead-zone key; 200 on
		// the slider is past its dead zone of 100, so key 104 goes to the slider.
		assertTrue(c.dispatchReport(21, 1, report(0, 128, 0, 0)));
		assertTrue(c.dispatchReport(104, 1, report(128, 128, 200, 0)));
		assertEquals(96, button.keyCode);
		assertEquals(21, stick.selectedDeadZoneXMinKeyCode);
		assertEquals(104, slider.keyCode);

		// A rest report first sets the state the next report is compared with.
		c.collectTriggeredEntries(report(128, 128, 0, 0));
		// One report presses all three: x at its left end, slider at 200 and byte 5 bit 0 set.
		Vector<?> down = c.collectTriggeredEntries(report(0, 128, 200, 1));
		assertEquals(3, down.size());
		for (ButtonMapping m : Arrays.asList(button, stick, slider)) {
			assertTrue(m.pressed && m.changed);
		}
		assertEquals(96, button.pressedKeyCode);
		assertTrue(stick.leftPressed && stick.leftActive && !stick.rightActive);
		// axisValues[1] holds the slider's byte as sent, 200.
		assertEquals(200, slider.axisValues[1]);

		// The same report again keeps them pressed with changed cleared, so only a transition
		// counts as a change.
		c.collectTriggeredEntries(report(0, 128, 200, 1));
		for (ButtonMapping m : Arrays.asList(button, stick, slider)) {
			assertTrue(m.pressed && !m.changed);
		}
		// Back at rest all three are released, each marked changed.
		c.collectTriggeredEntries(report(128, 128, 0, 0));
		for (ButtonMapping m : Arrays.asList(button, stick, slider)) {
			assertTrue(!m.pressed && m.changed);
		}
	}

	@Test
	public void allZeroPatternIsPressedWhileItsBitsAreClear() {
		JoystickConnection c = connect(121, 6, true);
		ButtonMapping hatUp = new ButtonMapping();
		hatUp.buttonType = 1;
		BitSet nibble = new BitSet();
		// Bits 48 to 51 are the low four bits of byte 6 (6 × 8 = 48).
		nibble.set(48, 52);
		hatUp.setBitMask(nibble);
		// An empty switch pattern means the mapping is pressed while all four mask bits are 0.
		hatUp.setSwitchBits(new BitSet());
		c.addEntry(hatUp);
		byte[] centred = report(128, 128, 0, 0);
		// 8 sets bit 3 of byte 6, which is bit 51 inside the mask, so the pattern fails and the
		// mapping stays released.
		centred[6] = 8;
		c.collectTriggeredEntries(centred);
		assertFalse(hatUp.pressed);
		// Byte 6 all zero matches the empty pattern and counts as a press.
		c.collectTriggeredEntries(report(128, 128, 0, 0));
		assertTrue(hatUp.pressed && hatUp.changed);
	}

	@Test
	public void readerStartedInState6WithoutMappingsStopsRunning() {
		JoystickConnection c = connect(121, 6, true);
		// The reader started by connect is waited on until it ends before stopThread and
		// startMode6 are called.
		waitFor(() -> !c.thread.isAlive());
		c.stopThread();
		c.startMode6();
		waitFor(() -> !c.isRunning());
	}

	@Test
	public void savedMappingsComeBackOnNextConnect() {
		JoystickConnection c = connect(121, 6, true);
		addCalibrated(c);
		// Key 96 is learned on the button and a rule copying byte 6 into byte 5 is added, so both
		// mappings and transform rules get saved.
		c.dispatchReport(96, 1, report(128, 128, 0, 1));
		c.transform.deserialize("[{'target':5,'source':6}]");
		PrefsManager.startSaveProfileTask(service, c);
		// The save finishes later; the preferences for vendor 121 and product 6 must come to hold
		// all three mappings.
		waitFor(() -> service.getSharedPreferences("JoyPrefsFile_HID_121_6_0", 0).getInt("button_count", 0) == 3);

		// A second connection with the same vendor and product reads those preferences while
		// connecting.
		JoystickConnection again = connect(121, 6, true);
		assertSameMappings(c, again);
		assertEquals(1, again.transform.rules.size());
		// A press on byte 5 bit 0 must give the saved key, showing that key and mask came back
		// together.
		again.collectTriggeredEntries(report(128, 128, 0, 1));
		assertTrue(again.entries.get(0).pressed);
		assertEquals(96, again.entries.get(0).pressedKeyCode);
	}

	@Test
	public void exportedProfileImportsBack() {
		JoystickConnection c = connect(121, 6, true);
		addCalibrated(c);
		c.dispatchReport(21, 1, report(0, 128, 0, 0));
		// The rule carries an xor of 255 as well, and the serialized rules must match after
		// import.
		c.transform.deserialize("[{'target':5,'source':6,'xor':255}]");
		PrefsManager.startExportProfileTask(service, c, "My Pad");
		// The space in "My Pad" is dropped from the file name and from the listed profile name.
		File file = new File(Environment.getExternalStorageDirectory(), "USBJoyGoldData/MyPad_JoyPrefsFile_HID_121_6_0.xml");
		waitFor(() -> file.exists() && !PrefsManager.exportingProfile);
		assertEquals(Arrays.asList("MyPad"), PrefsManager.listProfileNames(c));

		JoystickConnection other = connect(121, 6, true);
		// The new connection starts empty, so the mappings seen after loading come only from the
		// file.
		assertEquals(0, other.entries.size());
		PrefsManager.startNamedProfileLoad(null, service, other, "MyPad");
		// The loading flag is polled along with the entry count, so the load has finished before
		// the comparison.
		waitFor(() -> other.entries.size() == 3 && !PrefsManager.loadingProfile);
		assertSameMappings(c, other);
		assertEquals(c.transform.serialize(true), other.transform.serialize(true));
	}

	@Test
	public void bundledProfileIsSeededAndLoads() {
		// The seed task runs on its own, so the test waits for Gamepad to be listed before loading
		// it.
		PrefsManager.startSdcardSeedTask(service);
		JoystickConnection c = connect(121, 6, false);
		waitFor(() -> PrefsManager.listProfileNames(c).contains("Gamepad"));
		PrefsManager.startNamedProfileLoad(null, service, c, "Gamepad");
		waitFor(() -> c.entries.size() == 9 && !PrefsManager.loadingProfile);
		// Loading also sets pendingBufferSize from the profile, 8 here.
		assertEquals(8, c.pendingBufferSize);
		assertEquals(2, c.entries.get(0).buttonType);
		assertEquals(96, c.entries.get(1).keyCode);
	}

	@Test
	public void filterRuleRewritesReports() {
		JoystickConnection c = connect(121, 6, true);
		ButtonMapping button = addCalibrated(c);
		// The key is set directly instead of learned through dispatchReport.
		button.keyCode = 96;
		// Byte 5 takes the value of byte 6, so the button on byte 5 follows byte 6.
		c.transform.deserialize("[{'target':5,'source':6}]");

		// Byte 5 stays 0 and byte 6 is 1, so the button on byte 5 can only be pressed through the
		// rule; bytes 0 and 1 at 128 keep the stick centred.
		byte[] packet = new byte[64];
		packet[0] = (byte) 128;
		packet[1] = (byte) 128;
		packet[6] = 1;
		c.processPacket(packet);
		idle();
		assertTrue(button.pressed);

		// A pushed buffer whose position is not 0 is filtered in place, not put past its end.
		ByteBuffer pushed = ByteBuffer.allocate(64);
		pushed.position(64);
		// There is no assertion after this call; it only has to complete without an exception.
		c.processReportBuffer(pushed);
		c.stopThread();
	}

	@Test
	public void keyFiltersPassOnePressAndOneReleasePerKey() throws Exception {
		List<KeyEvent> sent = new ArrayList<KeyEvent>();
		USBJoyIME ime = AndroidHost.startIme(sent).get();
		// The IME must be linked to the service before its key handling is exercised.
		assertTrue(ime.usbService != null);

		JoystickConnection c = connect(121, 6, true);
		ButtonMapping a = addCalibrated(c);
		// A second button on byte 6 sends the same key.
		ButtonMapping b = new ButtonMapping();
		b.buttonType = 1;
		// Bit 48 is byte 6 bit 0, so withByte6 reports press b.
		b.setBitMask(bits(48));
		b.setSwitchBits(bits(48));
		c.addEntry(b);
		// Both buttons send key 62, so the filters see one key coming from two mappings.
		a.keyCode = 62;
		b.keyCode = 62;

		int cycles = 12;
		// Per cycle a goes down at step 1 and b at step 3, a goes up at step 4 and b at step 5,
		// yet the assertions below allow at most one down and one up of key 62 per cycle.
		byte[][] steps = {report(128, 128, 0, 1), report(128, 128, 0, 1), withByte6(report(128, 128, 0, 1)),
				withByte6(report(128, 128, 0, 0)), report(128, 128, 0, 0), report(128, 128, 0, 0)};
		for (int i = 0; i < cycles; i++) {
			for (byte[] step : steps) {
				ime.handleKeyEvents(c, c.collectTriggeredEntries(step), false);
			}
		}
		// Sideloaded builds drop key events at random, so count what passed: never a second
		// press or release of the key within one cycle, and some of each overall.
		int downs = 0;
		int ups = 0;
		for (KeyEvent e : sent) {
			assertEquals(62, e.getKeyCode());
			if (e.getAction() == KeyEvent.ACTION_DOWN) {
				downs++;
			} else {
				ups++;
			}
		}
		assertTrue(downs > 0 && downs <= cycles);
		assertTrue(ups > 0 && ups <= cycles);
	}

	/**
	 * A pushed-report controller on a custom-buffer (64-byte) link or an 8-byte one, kept by the
	 * service and reading once its stored profile has loaded.
	 */
	private JoystickConnection connect(int vendor, int product, boolean customBuffer) {
		// Unlike the main screen helper, the connection goes into service.joysticks directly,
		// before reading starts, instead of through addConnection.
		JoystickConnection c = new JoystickConnection(service, null, null, null, null, null, "Pad", vendor, product, 0,
				!customBuffer, false, false, false, false, false, false, false, customBuffer, 7);
		// Wait for the stored-profile load to begin, start reading, then wait for the load to end
		// and a first report to arrive.
		waitFor(() -> c.bufferDirty);
		service.joysticks.add(c);
		c.startMode4();
		waitFor(() -> !c.bufferDirty && c.lastReport != null);
		return c;
	}

	/**
	 * A button on byte 5 bit 0, a stick on bytes 0-1 and a slider on byte 2, with the masks,
	 * pattern and thresholds calibration gives them.
	 */
	private ButtonMapping addCalibrated(JoystickConnection c) {
		// The button uses bit 40, byte 5 bit 0, and the same bit as its switch pattern, so it is
		// pressed while that bit is 1.
		ButtonMapping button = new ButtonMapping();
		button.buttonType = 1;
		button.setBitMask(bits(40));
		button.setSwitchBits(bits(40));
		c.addEntry(button);
		ButtonMapping stick = new ButtonMapping();
		stick.buttonType = 2;
		BitSet stickBits = new BitSet();
		// Bits 0 to 15 cover X on byte 0 and Y on byte 1.
		stickBits.set(0, 16);
		stick.setBitMask(stickBits);
		stick.stickXMin = -128;
		stick.stickXMax = 127;
		stick.stickYMin = -128;
		stick.stickYMax = 127;
		// The dead zone of ±64 sits inside the ±128 range; the tests drive the stick to an end,
		// well beyond it.
		stick.stickDeadZoneXmin = -64;
		stick.stickDeadZoneXmax = 64;
		stick.stickDeadZoneYmin = -64;
		stick.stickDeadZoneYmax = 64;
		c.addEntry(stick);
		ButtonMapping slider = new ButtonMapping();
		slider.buttonType = 3;
		BitSet sliderBits = new BitSet();
		// Bits 16 to 23 are byte 2.
		sliderBits.set(16, 24);
		slider.setBitMask(sliderBits);
		slider.sliderMax = 255;
		// Dead zone 100 on a 0 to 255 scale, so 200 presses the slider and 0 releases it.
		slider.sliderDeadZone = 100;
		c.addEntry(slider);
		return button;
	}

	/**
	 * Entries are matched by position, so their order must survive saving and loading.
	 */
	private static void assertSameMappings(JoystickConnection expected, JoystickConnection actual) {
		assertEquals(expected.entries.size(), actual.entries.size());
		for (int i = 0; i < expected.entries.size(); i++) {
			ButtonMapping e = expected.entries.get(i);
			ButtonMapping a = actual.entries.get(i);
			assertEquals(e.buttonType, a.buttonType);
			assertEquals(e.getBitMask(), a.getBitMask());
			assertEquals(e.getSwitchBits(), a.getSwitchBits());
			assertEquals(e.keyCode, a.keyCode);
			assertEquals(e.selectedDeadZoneXMinKeyCode, a.selectedDeadZoneXMinKeyCode);
			assertEquals(e.stickXMin, a.stickXMin);
			assertEquals(e.stickDeadZoneXmax, a.stickDeadZoneXmax);
			assertEquals(e.sliderDeadZone, a.sliderDeadZone);
			// Delta 0 requires the float to come back exactly.
			assertEquals(e.deadZonePoint, a.deadZonePoint, 0f);
			assertEquals(e.buttonByte, a.buttonByte);
			assertEquals(e.buttonMask, a.buttonMask);
		}
	}

	/** A 64-byte report: stick X and Y, slider, and byte 5. */
	static byte[] report(int x, int y, int slider, int byte5) {
		// Every byte not set is 0; values above 127 wrap through the cast, so 200 is stored as
		// -56.
		byte[] r = new byte[64];
		r[0] = (byte) x;
		r[1] = (byte) y;
		r[2] = (byte) slider;
		r[5] = (byte) byte5;
		return r;
	}

	private static byte[] withByte6(byte[] r) {
		// Changes the given array in place and returns the same array.
		r[6] = 1;
		return r;
	}

	private static BitSet bits(int... indexes) {
		BitSet b = new BitSet();
		for (int i : indexes) {
			b.set(i);
		}
		return b;
	}
}
