package com.dradalor.frame.dat;

import java.util.TreeMap;

/** Puts frames together from their packets, which may come in any order. */
public class FrameList {
	public int m_frameId = 0;

	private final TreeMap<Integer, byte[][]> m_frames = new TreeMap<Integer, byte[][]>();

	/**
	 * Keeps a frame packet. True when it is its frame's last piece, so that the frame may be
	 * complete; m_frameId is then that frame.
	 */
	public boolean add(FramePackage fp) {
		if (fp.packetIndex >= fp.packetCount) {
			return false;
		}
		byte[][] pieces = m_frames.get(fp.frameId);
		if (pieces == null) {
			pieces = new byte[fp.packetCount][];
			m_frames.put(fp.frameId, pieces);
		}
		pieces[fp.packetIndex] = fp.data;
		m_frameId = fp.frameId;
		return fp.packetIndex == pieces.length - 1;
	}

	/**
	 * The frame's bytes in packet order, letting go of it and every older frame; null while a
	 * piece is missing.
	 */
	public byte[] mix(int frameId) {
		byte[][] pieces = m_frames.get(frameId);
		if (pieces == null) {
			return null;
		}
		int length = 0;
		for (byte[] piece : pieces) {
			if (piece == null) {
				return null;
			}
			length += piece.length;
		}
		byte[] frame = new byte[length];
		int offset = 0;
		for (byte[] piece : pieces) {
			System.arraycopy(piece, 0, frame, offset, piece.length);
			offset += piece.length;
		}
		m_frames.headMap(frameId, true).clear();
		return frame;
	}
}
