/*
 * Runs MainActivity under Robolectric against the camera at the given address for a set time,
 * printing its log, then saves a picture of its window; it makes no assertions.
 */
package com.dradalor.ivideoappss;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric hosts MainActivity, pointed at the camera at -Dip:-Dport, for -Dseconds
 * with its log on the console, then draws the window into target/screen.png.
 * mvn -B test -Dtest=Start [-Dip=127.0.0.1] [-Dport=8000] [-Dseconds=10]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		// Sends every Log call to the console.
		ShadowLog.stream = System.out;
		RuntimeEnvironment.getApplication().getSharedPreferences("iVideoApp", 0).edit()
				.putString("ip_addr", System.getProperty("ip", "127.0.0.1"))
				.putInt("ip_port", Integer.getInteger("port", 8000)).commit();
		ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class).setup();

		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
		while (System.currentTimeMillis() < end) {
			// idleFor moves the looper's clock 20 ms and runs what falls due; the real sleep gives
			// network threads time to work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}

		// Draws the decor view, the whole window, into a bitmap of its laid-out size.
		View window = controller.get().getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// A path relative to the working directory, target/ under Maven.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file.getAbsolutePath());
		controller.destroy();
	}
}
