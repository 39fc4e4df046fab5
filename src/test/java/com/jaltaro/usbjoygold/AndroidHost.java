package com.jaltaro.usbjoygold;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the app's service under Robolectric, which records startService and
 * bindService calls but creates no service: it creates USBJoyService as the system would and hands
 * its binder to every bindService call for it.
 */
final class AndroidHost {
	private AndroidHost() {
	}

	static ServiceController<USBJoyService> provideService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, USBJoyService.class);
		ServiceController<USBJoyService> service = Robolectric.buildService(USBJoyService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, USBJoyService.class), service.get().onBind(intent));
		return service;
	}
}
