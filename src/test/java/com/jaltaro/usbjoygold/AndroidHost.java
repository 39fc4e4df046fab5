/*
 * Stands in for Android's system side so the app's USBJoyService and USBJoyIME can run together
 * under Robolectric. provideService must run before startIme, because starting the IME's input
 * makes it bind USBJoyService, and that binding only succeeds once the service's binder is
 * registered. The remaining helpers let tests drive the single main looper, poll for results
 * produced on worker threads, and search the key events that the text field recorded.
 */
package com.jaltaro.usbjoygold;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the app under Robolectric, which records startService and bindService
 * calls but creates no service: it creates USBJoyService as the system would and hands its binder
 * to every bindService call for it, and gives the input method a text field. It also runs the
 * main looper, waits for the app's worker threads and reads what the IME typed, for the tests.
 */
public final class AndroidHost {
	private AndroidHost() {
	}

	public static ServiceController<USBJoyService> provideService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, USBJoyService.class);
		ServiceController<USBJoyService> service = Robolectric.buildService(USBJoyService.class, intent).create();
		// Registers the binder from onBind for this component, so every later bindService for
		// USBJoyService receives this same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, USBJoyService.class), service.get().onBind(intent));
		return service;
	}

	/**
	 * Creates USBJoyIME and starts its input on a text field, as Android does when a field takes
	 * focus; the field adds each key event the IME sends to typed.
	 */
	public static ServiceController<USBJoyIME> startIme(final List<KeyEvent> typed) {
		ServiceController<USBJoyIME> ime = Robolectric.buildService(USBJoyIME.class).create();
		EditorInfo info = new EditorInfo();
		info.inputType = InputType.TYPE_CLASS_TEXT;
		// The connection is a full editor whose sendKeyEvent only records the event and reports
		// success, so typed is the only trace of what the IME typed.
		ime.get().onCreateInputMethodInterface().startInput(
				new BaseInputConnection(new EditText(RuntimeEnvironment.getApplication()), true) {
					@Override
					public boolean sendKeyEvent(KeyEvent event) {
						typed.add(event);
						return true;
					}
				}, info);
		// Runs the main-looper work that starting input posted, so the IME is bound by the time
		// this returns.
		idle();
		return ime;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to five seconds for the app's worker threads to make condition true. */
	public static void waitFor(BooleanSupplier condition) {
		// This never idles the main looper, so the condition must be made true by worker threads,
		// or the condition must call idle itself.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			// Fails once more than 5000 ms have passed, checking about every 10 ms.
			assertFalse("timed out", System.currentTimeMillis() > end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Whether the IME typed keyCode with action into the field. */
	public static boolean typed(List<KeyEvent> events, int keyCode, int action) {
		for (KeyEvent e : events) {
			// Both the key code and the action must match; an empty list gives false.
			if (e.getKeyCode() == keyCode && e.getAction() == action) return true;
		}
		return false;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt ends the test as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
}
