package com.jaltaro.usbjoygold;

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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the app under Robolectric, which records startService and bindService
 * calls but creates no service: it creates USBJoyService as the system would and hands its binder
 * to every bindService call for it, and gives the input method a text field.
 */
public final class AndroidHost {
	private AndroidHost() {
	}

	public static ServiceController<USBJoyService> provideService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, USBJoyService.class);
		ServiceController<USBJoyService> service = Robolectric.buildService(USBJoyService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, USBJoyService.class), service.get().onBind(intent));
		return service;
	}

	/**
	 * Creates USBJoyIME and starts its input on a text field, as Android does when a field takes
	 * focus; the field adds each key event the IME sends to typed.
	 */
	public static USBJoyIME startIme(final List<KeyEvent> typed) {
		USBJoyIME ime = Robolectric.buildService(USBJoyIME.class).create().get();
		EditorInfo info = new EditorInfo();
		info.inputType = InputType.TYPE_CLASS_TEXT;
		ime.onCreateInputMethodInterface().startInput(
				new BaseInputConnection(new EditText(RuntimeEnvironment.getApplication()), true) {
					@Override
					public boolean sendKeyEvent(KeyEvent event) {
						typed.add(event);
						return true;
					}
				}, info);
		idle();
		return ime;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
