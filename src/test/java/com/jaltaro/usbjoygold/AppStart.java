/*
 * Starts the app the way Android would and saves a PNG of the main screen under target. The
 * service is provided first, so both the activity and the IME find it when they bind. The line
 * printed afterwards shows whether the IME got its binder and how many controllers the activity's
 * service lists.
 */
package com.jaltaro.usbjoygold;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric (README: the start command), doing the host's part only: it
 * launches USBJoystickCenter, gives USBJoyIME a text field so that it starts and binds
 * USBJoyService, and saves a picture of the main screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		// This must come before the activity and the IME, because both bind USBJoyService.
		AndroidHost.provideService();
		USBJoystickCenter center = Robolectric.buildActivity(USBJoystickCenter.class).setup().get();

		USBJoyIME ime = AndroidHost.startIme(new ArrayList<KeyEvent>()).get();

		View screen = center.getWindow().getDecorView();
		// The picture is the size of the laid-out decor view; at mdpi one dp is one pixel, so the
		// landscape qualifiers give about 1280 by 800 pixels.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/main-screen.png").getAbsoluteFile();
		// Creates target if it is missing, so the output stream can open the file.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started USBJoystickCenter; USBJoyIME has a text field and "
				+ (ime.usbService != null ? "is bound to USBJoyService" : "is NOT bound to USBJoyService")
				+ "; controllers listed: " + (center.service != null ? center.service.joysticks.size() : 0));
		System.out.println("Main screen picture: " + file);
	}
}
