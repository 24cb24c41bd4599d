package com.dradalor.frame.api;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The folder where photos and videos go, and the writing of one AVI file of MJPEG frames: RIFF
 * headers, a movi list of 00dc chunks and an idx1 index, with sizes and counts set on close.
 */
public class AviFramePort {
	private static final String TAG = "AviFramePort";
	public static final String FOLDER = "iVideoApp";
	public static File m_path = null;

	// Offsets in the header that close() fills in.
	private static final int RIFF_SIZE = 4;
	private static final int AVIH_FRAMES = 48;
	private static final int STRH_LENGTH = 140;
	private static final int MOVI_SIZE = 216;
	private static final int MOVI_START = 220;
	private static final int HEADER_SIZE = 224;
	private static final int AVIIF_KEYFRAME = 0x10;
	private static final int AVIF_HASINDEX = 0x10;

	private RandomAccessFile m_file = null;
	private ByteArrayOutputStream m_index = new ByteArrayOutputStream();
	private int m_frames = 0;

	public static void init() {
		m_path = new File(Environment.getExternalStorageDirectory(), FOLDER);
		if (!m_path.isDirectory() && !m_path.mkdirs()) {
			Log.e(TAG, "cannot make " + m_path);
		}
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void fourcc(ByteBuffer b, String code) {
		for (int i = 0; i < 4; i++) {
			b.put((byte) code.charAt(i));
		}
	}

	public void open(File file, int width, int height, int fps) throws IOException {
		m_file = new RandomAccessFile(file, "rw");
		m_file.setLength(0);
		int imageSize = width * height * 3;

		ByteBuffer b = buffer(HEADER_SIZE);
		fourcc(b, "RIFF");
		b.putInt(0);
		fourcc(b, "AVI ");
		fourcc(b, "LIST");
		b.putInt(192);
		fourcc(b, "hdrl");
		fourcc(b, "avih");
		b.putInt(56);
		// Time per frame, max bytes per second, padding, flags, frames, initial frames, streams,
		// buffer size, width, height, four reserved.
		b.putInt(1000000 / fps).putInt(0).putInt(0).putInt(AVIF_HASINDEX).putInt(0).putInt(0)
				.putInt(1).putInt(imageSize).putInt(width).putInt(height)
				.putInt(0).putInt(0).putInt(0).putInt(0);
		fourcc(b, "LIST");
		b.putInt(116);
		fourcc(b, "strl");
		fourcc(b, "strh");
		b.putInt(56);
		fourcc(b, "vids");
		fourcc(b, "MJPG");
		// Flags, priority and language, initial frames, scale, rate, start, length, buffer size,
		// quality, sample size, then the frame's rectangle.
		b.putInt(0).putInt(0).putInt(0).putInt(1).putInt(fps).putInt(0).putInt(0)
				.putInt(imageSize).putInt(-1).putInt(0);
		b.putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
		fourcc(b, "strf");
		b.putInt(40);
		// BITMAPINFOHEADER
		b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24);
		fourcc(b, "MJPG");
		b.putInt(imageSize).putInt(0).putInt(0).putInt(0).putInt(0);
		fourcc(b, "LIST");
		b.putInt(0);
		fourcc(b, "movi");
		m_file.write(b.array());
	}

	public void write(byte[] jpeg) throws IOException {
		long offset = m_file.getFilePointer();
		ByteBuffer entry = buffer(16);
		fourcc(entry, "00dc");
		entry.putInt(AVIIF_KEYFRAME).putInt((int) (offset - MOVI_START)).putInt(jpeg.length);
		m_index.write(entry.array());

		ByteBuffer chunk = buffer(8);
		fourcc(chunk, "00dc");
		chunk.putInt(jpeg.length);
		m_file.write(chunk.array());
		m_file.write(jpeg);
		// Chunks start on even offsets.
		if (jpeg.length % 2 != 0) {
			m_file.write(0);
		}
		m_frames++;
	}

	public void close() throws IOException {
		long moviEnd = m_file.getFilePointer();
		ByteBuffer idx = buffer(8);
		fourcc(idx, "idx1");
		idx.putInt(m_index.size());
		m_file.write(idx.array());
		m_file.write(m_index.toByteArray());

		patch(RIFF_SIZE, (int) (m_file.length() - 8));
		patch(AVIH_FRAMES, m_frames);
		patch(STRH_LENGTH, m_frames);
		patch(MOVI_SIZE, (int) (moviEnd - MOVI_START));
		m_file.close();
	}

	private void patch(int offset, int value) throws IOException {
		m_file.seek(offset);
		m_file.write(buffer(4).putInt(value).array());
	}
}
