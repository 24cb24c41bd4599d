package com.dradalor.frame.dat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One UDP packet, the same layout both ways, all numbers little-endian:
 *
 * <pre>
 *  0 int   command     four letters as NetCommand.stringToCommand makes them; 0 in a frame packet
 *  4 int   commandId   the sender's id of this command
 *  8 int   recivedId   the id of the last command that the sender received
 * 12 int   frameId     the frame that this packet is a piece of
 * 16 short packetIndex this piece's place in the frame, from 0
 * 18 short packetCount the frame's number of pieces; 0 when the packet carries no frame
 * 20 data  the rest: a command's data, whose first 4 bytes are its parameter, or a piece of a JPEG
 * </pre>
 */
public class FramePackage {
	public static final int HEADER_SIZE = 20;

	public int command = 0;
	public int commandId = 0;
	public int recivedId = 0;
	public int parament = 0;
	public int frameId = 0;
	public int packetIndex = 0;
	public int packetCount = 0;
	public byte[] data = null;

	/** A packet shorter than the header leaves every field empty. */
	public void init(byte[] array) {
		if (array == null || array.length < HEADER_SIZE) {
			return;
		}
		ByteBuffer buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN);
		command = buffer.getInt();
		commandId = buffer.getInt();
		recivedId = buffer.getInt();
		frameId = buffer.getInt();
		packetIndex = buffer.getShort() & 0xFFFF;
		packetCount = buffer.getShort() & 0xFFFF;
		data = new byte[buffer.remaining()];
		buffer.get(data);
		if (data.length >= 4) {
			parament = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
		}
	}
}
