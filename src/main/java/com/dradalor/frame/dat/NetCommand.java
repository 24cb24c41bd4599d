package com.dradalor.frame.dat;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NetCommand {
	private static final String TAG = "NetCommand";

	/** "PLAY" becomes 'P' | 'L' << 8 | 'A' << 16 | 'Y' << 24: the letters in wire order. */
	public static int stringToCommand(String cmd) {
		int value = 0;
		for (int i = 3; i >= 0; i--) {
			value = (value << 8) | (cmd.charAt(i) & 0xFF);
		}
		return value;
	}

	/** A command packet in FramePackage's layout, carrying no frame; data may be null. */
	public static byte[] makeCommandPackage(int cmd, int id, byte[] data) {
		int length = (data == null) ? 0 : data.length;
		ByteBuffer buffer = ByteBuffer.allocate(FramePackage.HEADER_SIZE + length)
				.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(cmd).putInt(id);
		buffer.position(FramePackage.HEADER_SIZE);
		if (data != null) {
			buffer.put(data);
		}
		return buffer.array();
	}

	public static void dump(byte[] data) {
		if (data == null) {
			Log.d(TAG, "(null)");
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			sb.append(String.format("%02X ", data[i]));
			if (i % 16 == 15 || i == data.length - 1) {
				Log.d(TAG, sb.toString());
				sb.setLength(0);
			}
		}
	}
}
