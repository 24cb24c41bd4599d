package com.dradalor.frame.api;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Photos and recordings of the camera's frames, named by date and time in AviFramePort's folder.
 * It acts only while mIsOpened is true.
 */
public class RecordFrames {
	private static final String TAG = "RecordFrames";
	public static final int VIDEO_FRAME_PERSEC = 20;

	public boolean mIsRecording = false;
	public boolean mIsOpened = false;

	private byte[] mFrame = null;
	private AviFramePort mAvi = null;

	private static File newFile(String extension) {
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return new File(AviFramePort.m_path, name + extension);
	}

	/** Keeps the latest frame and, while recording, appends it to the file. */
	public synchronized void fillFrameData(byte[] frame) {
		if (!mIsOpened || frame == null) {
			return;
		}
		mFrame = frame;
		if (mIsRecording) {
			try {
				mAvi.write(frame);
			} catch (IOException e) {
				Log.e(TAG, "write: " + e);
			}
		}
	}

	/** Opens a new AVI in the size of the frame that it holds; without a frame it does not start. */
	public synchronized void record_start() {
		if (!mIsOpened || mIsRecording || mFrame == null) {
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(mFrame, 0, mFrame.length, options);
		mAvi = new AviFramePort();
		try {
			mAvi.open(newFile(".avi"), options.outWidth, options.outHeight,
					VIDEO_FRAME_PERSEC);
			mIsRecording = true;
		} catch (IOException e) {
			Log.e(TAG, "record_start: " + e);
		}
	}

	public synchronized void record_stop() {
		if (!mIsOpened || !mIsRecording) {
			return;
		}
		mIsRecording = false;
		try {
			mAvi.close();
		} catch (IOException e) {
			Log.e(TAG, "record_stop: " + e);
		}
	}

	public void takePhoto(byte[] frame) {
		if (!mIsOpened || frame == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(newFile(".jpg"));
			out.write(frame);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "takePhoto: " + e);
		}
	}
}
