/*
 * Passes each BluetoothSocketWrapper call straight to the wrapped platform socket and adds
 * nothing; an IOException from the socket reaches the caller unchanged.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * BluetoothSocketWrapper over a platform RFCOMM socket.
 */
public class NativeBluetoothSocket implements BluetoothSocketWrapper {

	/**
	 * Set once at construction and never replaced, so one wrapper serves a single socket for its
	 * whole life.
	 */
	private final BluetoothSocket socket;

	public NativeBluetoothSocket(BluetoothSocket socket) {
		this.socket = socket;
	}

	@Override
	public void connect() throws IOException {
		socket.connect();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
