/*
 * Callbacks from UDPClientApi: open result, each receive silence, each datagram.
 */
package com.dradalor.ivideoappss;

import java.net.InetAddress;

public interface OnNetEventListener {
	void OnConnect(Object obj, boolean success);

	void OnDisconnect(Object obj);

	void OnRecive(Object obj, InetAddress addr, byte[] array);
}
