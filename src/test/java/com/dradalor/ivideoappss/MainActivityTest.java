/*
 * Drives MainActivity under Robolectric against a CameraStub on the loopback address: start-up
 * commands, buttons, panels, photos, AVI recording checked byte by byte, shutdown, camera keys and
 * the file list, Wi-Fi setup, refusals while the camera is silent and saving the address. Each
 * test seeds the preferences with the stub's port, starts the activity and polls with waitFor.
 */
package com.dradalor.ivideoappss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalor.frame.api.AviFramePort;

import camera.CameraStub;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity as the program joins it, against the camera stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private CameraStub camera;
	private ActivityController<MainActivity> controller;
	private MainActivity app;

	@Before
	public void setUp() throws Exception {
		// Port 0 binds the stub to a free loopback port, which the preferences below then carry.
		camera = new CameraStub(0);
		prefs().edit().putString("ip_addr", "127.0.0.1")
				.putInt("ip_port", camera.socket.getLocalPort()).commit();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		// Closing the socket ends the stub's receive and stream loops.
		camera.socket.close();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("iVideoApp", 0);
	}

	private void startApp(boolean cameraOn) {
		if (cameraOn) {
			camera.start();
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		app = controller.get();
	}

	/**
	 * Polls every 20 ms for up to 10 s, idling the main looper before each check so work posted to
	 * it runs.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private void waitForFrame() throws InterruptedException {
		ImageView image = app.findViewById(R.id.image_frames);
		// Cleared first so the wait ends on a frame drawn after this call, not one already shown.
		image.setImageDrawable(null);
		waitFor(() -> image.getDrawable() != null);
	}

	private void click(int id) {
		app.findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	private static File[] files(String extension) {
		return AviFramePort.m_path.listFiles((dir, name) -> name.endsWith(extension));
	}

	@Test
	public void connectsShowsFramesAndStopsResendingTheAcknowledgedClen() throws Exception {
		startApp(true);
		waitForFrame();
		assertEquals(List.of("PAUS 0", "INVE 1", "ZOOM 1"), camera.received.subList(0, 3));
		assertTrue(camera.received.get(3).startsWith("CLEN"));
		ImageView image = app.findViewById(R.id.image_frames);
		// The stub draws 320-pixel-wide frames; 640 is ImageTools.FRAME_WIDTH.
		assertEquals(640, image.getDrawable().getIntrinsicWidth());

		int count = camera.received.size();
		// Each stub packet echoes the last command id it received; 1.5 s with no new command means
		// CLEN was not sent again.
		Thread.sleep(1500);
		assertEquals(count, camera.received.size());
	}

	@Test
	public void lightZoomAndFlipReachTheCamera() throws Exception {
		startApp(true);
		waitForFrame();
		click(R.id.button_light);
		click(R.id.button_zoom);
		click(R.id.button_flip);
		waitFor(() -> camera.received.containsAll(List.of("LED+ 0", "ZOOM 2", "INVE 2")));
		// One zoom click, the one that sent ZOOM 2, is expected to leave the image at 1.5 times.
		assertEquals(1.5f, app.findViewById(R.id.image_frames).getScaleX(), 0);
	}

	@Test
	public void tapAndLongPressToggleThePanels() throws Exception {
		startApp(false);
		View image = app.findViewById(R.id.image_frames);
		image.performClick();
		assertEquals(View.GONE, app.findViewById(R.id.panel_tools).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.panel_title).getVisibility());
		image.performLongClick();
		assertEquals(View.VISIBLE, app.findViewById(R.id.panel_tools).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.panel_title).getVisibility());
	}

	@Test
	public void photoButtonSavesTheNextFrame() throws Exception {
		startApp(true);
		waitForFrame();
		click(R.id.button_photo);
		// Waits for bytes as well as the file, since FileOutputStream creates the file before
		// anything is written.
		waitFor(() -> files(".jpg").length == 1 && files(".jpg")[0].length() > 0);
		byte[] photo = Files.readAllBytes(files(".jpg")[0].toPath());
		assertEquals(640, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
		assertTrue(camera.received.contains("PHOT 0"));
	}

	@Test
	public void recordWritesAnAviAtTwentyFramesASecond() throws Exception {
		startApp(true);
		waitForFrame();
		click(R.id.button_record);
		waitFor(() -> text(R.id.osd_text).equals("0:00:01"));
		click(R.id.button_record);
		assertEquals(View.GONE, app.findViewById(R.id.osd_display).getVisibility());
		// The first PAUS 0 comes at connection; one after index 3 means the stop reached the
		// camera.
		waitFor(() -> camera.received.contains("PAUS 0") && camera.received.contains("PLAY 0")
				&& camera.received.lastIndexOf("PAUS 0") > 3);

		byte[] avi = Files.readAllBytes(files(".avi")[0].toPath());
		ByteBuffer b = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size, patched by AviFramePort.close, counts everything after its own 8 bytes.
		assertEquals(avi.length - 8, b.getInt(4));
		// Offset 32 is the avih time per frame, 1000000 / 20 = 50000 microseconds; offset 132 is
		// the strh rate, 20.
		assertEquals(50000, b.getInt(32));
		assertEquals(20, b.getInt(132));
		// Offsets 48 and 140 hold the avih frame count and the strh length, both patched from the
		// same counter.
		int frames = b.getInt(48);
		assertTrue(frames >= 20);
		assertEquals(frames, b.getInt(140));
		assertEquals(640, b.getInt(64));

		// The movi size counts from the movi tag at offset 220, so 220 plus it is where idx1
		// begins.
		int idx1 = 220 + b.getInt(216);
		assertEquals("idx1", new String(avi, idx1, 4));
		// Each index entry is 16 bytes: tag, flags, offset and size.
		assertEquals(frames * 16, b.getInt(idx1 + 4));
		for (int i = 0; i < frames; i++) {
			int entry = idx1 + 8 + i * 16;
			// Index offsets are relative to the movi tag too, so 220 plus one lands on the chunk's
			// 00dc header.
			int chunk = 220 + b.getInt(entry + 8);
			assertEquals("00dc", new String(avi, chunk, 4));
			assertEquals(b.getInt(entry + 12), b.getInt(chunk + 4));
			// The chunk's data, 8 bytes past its header, must decode as a picture.
			assertNotNull(BitmapFactory.decodeByteArray(avi, chunk + 8, b.getInt(chunk + 4)));
		}
	}

	@Test
	public void exitWhileRecordingClosesTheVideoAndStopsTheTicks() throws Exception {
		startApp(true);
		waitForFrame();
		click(R.id.button_record);
		waitFor(() -> text(R.id.osd_text).equals("0:00:01"));
		// Destroying mid-recording must still leave a finished AVI and no java.util.Timer thread,
		// whose names start with Timer-.
		controller.destroy();
		controller = null;
		byte[] avi = Files.readAllBytes(files(".avi")[0].toPath());
		assertEquals(avi.length - 8, ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("Timer-")));
	}

	@Test
	public void cameraKeysMakeFilesThatTheFileScreenOpens() throws Exception {
		startApp(true);
		waitForFrame();
		// Keys the stub sends as commands: PHOT should make a photo, PLAY start a video and PAUS
		// stop it.
		camera.key("PHOT");
		waitFor(() -> files(".jpg").length == 1);
		camera.key("PLAY");
		waitFor(() -> files(".avi").length == 1);
		camera.key("PAUS");
		waitFor(() -> camera.received.lastIndexOf("PAUS 0") > 3);

		click(R.id.button_file);
		Intent intent = shadowOf(app).getNextStartedActivity();
		VideoActivity files = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		ListView list = files.getListView();
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			String name = (String) list.getAdapter().getItem(i);
			shadowOf(list).performItemClick(i);
			Intent view = shadowOf(files).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(new File(AviFramePort.m_path, name).getPath(), view.getData().getPath());
			assertEquals(name.endsWith(".avi") ? "video/avi" : "image/jpeg", view.getType());
		}
	}

	@Test
	public void wifiSetupChecksSendsAndFollowsTheAnswer() throws Exception {
		startApp(true);
		// Recreating, then forcing collection and finalization of the old instance, checks that
		// frames still reach the new one.
		controller.recreate();
		app = controller.get();
		System.gc();
		System.runFinalization();
		waitForFrame();
		click(R.id.button_setup);
		Intent intent = shadowOf(app).getNextStartedActivity();
		WifiActivity wifi = Robolectric.buildActivity(WifiActivity.class, intent).setup().get();

		enter(wifi, "ab", "12345", "54321");
		assertEquals(wifi.getString(R.string.msg_text_lenght_wrong), dialogMessage());

		// The wrong old password makes the stub answer ERRO 1 and keep its name.
		enter(wifi, "HOME", "00000", "54321");
		waitFor(() -> wifi.getString(R.string.msg_password_wrong).equals(dialogMessage()));
		assertEquals("CAMERA", camera.ssid);

		// With the right old password the stub answers ERRO 0 and stores name and password; the
		// activity should then finish.
		enter(wifi, "HOME", "12345", "54321");
		waitFor(wifi::isFinishing);
		assertEquals("HOME", camera.ssid);
		assertEquals("54321", camera.password);
	}

	private static void enter(WifiActivity wifi, String ssid, String oldPwd, String newPwd) {
		((EditText) wifi.findViewById(R.id.edit_ssid_name)).setText(ssid);
		((EditText) wifi.findViewById(R.id.edit_old_pwd)).setText(oldPwd);
		((EditText) wifi.findViewById(R.id.edit_new_pwd)).setText(newPwd);
		((EditText) wifi.findViewById(R.id.edit_rep_pwd)).setText(newPwd);
		wifi.findViewById(R.id.button_ok).performClick();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void buttonsRefuseWhileTheCameraIsSilent() throws Exception {
		startApp(false);
		String noConnect = app.getString(R.string.no_connect);
		click(R.id.button_photo);
		assertEquals(noConnect, ShadowToast.getTextOfLatestToast());

		camera.start();
		waitForFrame();
		click(R.id.button_photo);
		waitFor(() -> camera.received.contains("PHOT 0"));

		// The client's 3000 ms receive timeout must pass before silence shows, so the click
		// repeats inside waitFor; the reset keeps the earlier toast from counting.
		camera.socket.close();
		ShadowToast.reset();
		waitFor(() -> {
			click(R.id.button_photo);
			return noConnect.equals(ShadowToast.getTextOfLatestToast());
		});
	}

	@Test
	public void exitSavesTheAddress() throws Exception {
		startApp(false);
		// A port changed on the live activity must be stored in the preferences on destroy.
		app.m_ip_port = camera.socket.getLocalPort() + 1;
		controller.destroy();
		controller = null;
		assertEquals("127.0.0.1", prefs().getString("ip_addr", null));
		assertEquals(camera.socket.getLocalPort() + 1, prefs().getInt("ip_port", 0));
	}
}
