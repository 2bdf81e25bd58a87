package com.renrazo.android.IDCReader;

/**
 * JNI class of the ID photo decoder library: it turns the WLT photo of a card read into
 * wltlib/zp.bmp under the path it was initialised with.
 */
public class IDCReaderSDK {
	static {
		// Loads the decoder's native library before any call; failure aborts class loading.
		System.loadLibrary("wltdecode");
	}

	/**
	 * Initialises the decoder with its files under external storage. 0 on success.
	 */
	public static native int Init();

	/**
	 * Initialises the decoder with its files under path. 0 on success.
	 */
	public static native int InitWithPath(String path);

	/**
	 * Decodes the photo of a card read with the licence data; 1 on success.
	 */
	public static native int unpack(byte[] data, byte[] licence);
}
