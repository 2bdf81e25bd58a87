/*
 * Callbacks for the asynchronous fingerprint calls: enrollment reports one step per press, image
 * capture returns the raw image or its feature bytes, and matching returns the finger id and score
 * or an error code.
 */
package com.fentavel.sdk.fingerprint;

/**
 * Results of the asynchronous fingerprint calls; the caller implements it. Callbacks arrive on
 * the SDK's single-thread executor.
 */
public interface FingerprintListener {

	/**
	 * @param remaining presses still needed: 2, 1, then 0 when enrolled
	 */
	void onEnrollmentProgress(int fingerId, int remaining, int error);

	/**
	 * @param image the 92,160-byte grey image, or null on error
	 */
	void onGetImageComplete(int error, byte[] image);

	void onGetImageFeature(int error, byte[] feature);

	void onGetImageISOFeature(int error, byte[] feature);

	void onAuthenticationSucceeded(int fingerId, int score);

	void onAuthenticationFailed(int error);
}
