package com.dradalor.ivideoappss;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One UDP socket to the camera. Received datagrams go to the listener from the socket's own
 * thread; sends go out in order on a second thread, since Android forbids network on the main one.
 */
public class UDPClientApi {
	private static final String TAG = "UDPClientApi";
	// This long without a packet counts as a lost connection, and again for each further silence.
	private static final int SILENCE_MS = 3000;

	public String m_addr = null;
	public int m_port = 0;

	private OnNetEventListener m_listener = null;
	private DatagramSocket m_socket = null;
	private ExecutorService m_sender = Executors.newSingleThreadExecutor();

	public void setOnNetEventListener(OnNetEventListener listener) {
		m_listener = listener;
	}

	public void Open() {
		try {
			m_socket = new DatagramSocket();
			m_socket.setSoTimeout(SILENCE_MS);
		} catch (SocketException e) {
			Log.e(TAG, "Open: " + e);
			m_listener.OnConnect(this, false);
			return;
		}
		final DatagramSocket socket = m_socket;
		new Thread(() -> receive(socket), TAG).start();
		m_listener.OnConnect(this, true);
	}

	private void receive(DatagramSocket socket) {
		byte[] buffer = new byte[65536];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				m_listener.OnDisconnect(this);
				continue;
			} catch (IOException e) {
				break;
			}
			m_listener.OnRecive(this, packet.getAddress(),
					Arrays.copyOf(packet.getData(), packet.getLength()));
		}
	}

	public synchronized void Close() {
		if (m_socket != null) {
			m_socket.close();
		}
		m_sender.shutdown();
	}

	/** Goes to m_addr:m_port as they stand now; after Close it does nothing. */
	public synchronized void Send(final byte[] data) {
		final DatagramSocket socket = m_socket;
		if (socket == null || m_sender.isShutdown()) {
			return;
		}
		final String addr = m_addr;
		final int port = m_port;
		m_sender.execute(() -> {
			try {
				socket.send(new DatagramPacket(data, data.length,
						InetAddress.getByName(addr), port));
			} catch (IOException e) {
				Log.e(TAG, "Send: " + e);
			}
		});
	}
}
