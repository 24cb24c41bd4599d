/*
 * Receives an error as its command, parameter and raw data.
 */
package com.dradalor.ivideoappss;

public interface OnErrorEventListener {
	void OnErrorEvent(int cmd, int param, byte[] data);
}
