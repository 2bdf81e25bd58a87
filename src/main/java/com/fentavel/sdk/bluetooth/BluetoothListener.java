/*
 * Callbacks for the reader's discovery and link. isReader filters the devices found,
 * startedConnect hands over a bonded reader, and the others report discovery start and end, a link
 * made and a link lost.
 */
package com.fentavel.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Discovery and link events of the Bluetooth reader; the caller implements it.
 */
public interface BluetoothListener {

	/**
	 * Whether a found device is a reader to connect to.
	 */
	boolean isReader(BluetoothDevice device);

	/**
	 * A reader was found and bonded: the caller connects to it (BluetoothManager.connect).
	 */
	void startedConnect(BluetoothDevice device);

	void startedDiscovery();

	void finishedDiscovery();

	void connected(BluetoothDevice device);

	void disConnect();
}
