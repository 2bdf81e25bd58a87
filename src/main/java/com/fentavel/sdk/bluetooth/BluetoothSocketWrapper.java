/*
 * Hides the concrete socket, so the manager connects, streams and closes through one interface;
 * NativeBluetoothSocket forwards each call to a platform socket.
 */
package com.fentavel.sdk.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The link BluetoothManager talks through.
 */
public interface BluetoothSocketWrapper {

	void connect() throws IOException;

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;
}
