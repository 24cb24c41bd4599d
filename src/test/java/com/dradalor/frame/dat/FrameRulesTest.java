/*
 * Checks, under Robolectric, how FrameList rebuilds frames from FramePackage pieces and refuses
 * command or short packets, how ImageTools scales a JPEG to 640x480 and turns it for flip 2, and
 * that RecordFrames will not record without a held frame.
 */
package com.dradalor.frame.dat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.dradalor.frame.api.AviFramePort;
import com.dradalor.frame.api.RecordFrames;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
	/**
	 * Builds a frame packet through FramePackage.init, setting only frameId, packetIndex and
	 * packetCount at their header offsets.
	 */
	private static FramePackage piece(int frameId, int index, int count, String data) {
		ByteBuffer b = ByteBuffer.allocate(FramePackage.HEADER_SIZE + data.length())
				.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(12, frameId).putShort(16, (short) index).putShort(18, (short) count);
		b.position(FramePackage.HEADER_SIZE);
		b.put(data.getBytes());
		FramePackage fp = new FramePackage();
		fp.init(b.array());
		return fp;
	}

	@Test
	public void framesComeTogetherOnlyWithEveryPiece() {
		FrameList list = new FrameList();
		assertFalse(list.add(piece(1, 1, 3, "b")));
		assertFalse(list.add(piece(1, 0, 3, "a")));
		assertTrue(list.add(piece(1, 2, 3, "c")));
		assertEquals(1, list.m_frameId);
		assertArrayEquals("abc".getBytes(), list.mix(1));

		// Index 1 of 2 is the last slot, so add returns true although piece 0 never came; mix then
		// finds the gap and returns null.
		assertTrue(list.add(piece(2, 1, 2, "y")));
		assertNull(list.mix(2));
		assertTrue(list.add(piece(3, 0, 1, "z")));
		assertArrayEquals("z".getBytes(), list.mix(3));
		// Frame 3 let go of frame 2: its late piece starts it anew.
		assertFalse(list.add(piece(2, 0, 2, "x")));
		assertNull(list.mix(2));

		FramePackage command = new FramePackage();
		// A command packet has packetCount 0, so packetIndex 0 >= 0 and add refuses it; data bytes
		// 1, 0, 0, 0 read little-endian as parament 1.
		command.init(NetCommand.makeCommandPackage(NetCommand.stringToCommand("ERRO"), 7,
				new byte[] { 1, 0, 0, 0 }));
		assertEquals(1, command.parament);
		assertFalse(list.add(command));
		FramePackage tooShort = new FramePackage();
		// Three bytes are shorter than the header, so every field stays 0 and add refuses it by
		// the same check.
		tooShort.init(new byte[3]);
		assertFalse(list.add(tooShort));
	}

	@Test
	public void framesAreScaledAndTurnedForFlipTwo() {
		Bitmap src = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.RED);
		// Zero pixels fill the lower half, leaving red above and dark below, so the colour at
		// (320, 20) shows which way up the frame is.
		src.setPixels(new int[320 * 120], 0, 320, 0, 120, 320, 120);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		src.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

		for (int flip = 1; flip <= 2; flip++) {
			byte[] out = ImageTools.resizeBitmapData(jpeg.toByteArray(), flip);
			Bitmap frame = BitmapFactory.decodeByteArray(out, 0, out.length);
			assertEquals(640, frame.getWidth());
			assertEquals(480, frame.getHeight());
			assertEquals(flip == 1, Color.red(frame.getPixel(320, 20)) > 200);
		}
		byte[] notAPicture = { 1, 2, 3 };
		assertArrayEquals(notAPicture, ImageTools.resizeBitmapData(notAPicture, 2));
	}

	@Test
	public void recordingNeedsAFrame() {
		AviFramePort.init();
		RecordFrames recorder = new RecordFrames();
		recorder.mIsOpened = true;
		// No frame was ever passed to fillFrameData, so record_start returns before opening any
		// file.
		recorder.record_start();
		assertFalse(recorder.mIsRecording);
	}
}
