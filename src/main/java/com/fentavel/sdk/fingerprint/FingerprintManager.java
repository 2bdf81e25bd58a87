/*
 * Public entry point to the fingerprint module. Each method forwards to the shared Fingerprint
 * instance and uses a 3-second default where no timeout is given. Capture, enrollment,
 * authentication and feature-download calls return at once and report through the registered
 * listener. remove, removeAll and the two query methods block and return a result. init opens the
 * device, and destroy closes it and clears the listener and both static references.
 */
package com.fentavel.sdk.fingerprint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.util.BitmapUtils;
import com.fentavel.sdk.util.LogUtils;

import java.io.FileInputStream;

public class FingerprintManager {
	private static final String TAG = "FingerprintManager";

	private static final int TIME_OUT = 3;

	private static FingerprintManager fingerprintManager = null;
	private static Fingerprint fingerprint = null;

	private FingerprintManager() {
	}

	/**
	 * @return the fingerprint manager instance
	 */
	public static FingerprintManager getInstance(SmartPosJni smartPosImpl) {
		// Runs on every call, so the field is restored after destroy. Fingerprint itself keeps the
		// SmartPosJni it was first given.
		fingerprint = Fingerprint.getInstance(smartPosImpl);
		if (fingerprintManager == null) {
			synchronized (FingerprintManager.class) {
				if (fingerprintManager == null) {
					fingerprintManager = new FingerprintManager();
				}
			}
		}
		return fingerprintManager;
	}

	/**
	 * add fingerprint listener
	 */
	public void addFignerprintListener(FingerprintListener listener) {
		fingerprint.addListener(listener);
	}
	/**
	 * remove fingerprint listener
	 */
	public void removeFignerprintListener(FingerprintListener listener) {
		fingerprint.removeListener(listener);
	}
	/**
	 * Set the receive timeout
	 *
	 * @param timeout second
	 */
	public void setTimeout(int timeout) {
		fingerprint.setTimeout(timeout);
	}
	/**
	 * open fingerprint device
	 *
	 * @return true for open device successfully, otherwise false
	 */
	public boolean init() {
		int nRet = fingerprint.openFinger();
		LogUtils.d(TAG, "init ret:" + nRet);
		return nRet == 0;
	}
	/**
	 * close fingerprint device
	 *
	 * @return true for close device successfully, otherwise false
	 */
	public boolean close() {
		int nRet = fingerprint.closeFinger();
		LogUtils.d(TAG, "close ret:" + nRet);
		return nRet == 0;
	}

	public void destroy() {
		close();
		fingerprint.clearListener();
		// After this, every instance method would dereference null until getInstance is called
		// again.
		fingerprint = null;
		fingerprintManager = null;
	}

	public void capture() {
		capture(TIME_OUT);
	}

	public void capture(int timeout) {
		fingerprint.capture(timeout);
	}


	public void captureAndGetFeature() {
		captureAndGetFeature(TIME_OUT);
	}

	public void captureAndGetFeature(int timeout) {
		fingerprint.captureAndFeature(timeout);
	}

	public void captureAndGetISOFeature() {
		captureAndGetISOFeature(TIME_OUT);
	}

	public void captureAndGetISOFeature(int timeout) {
		fingerprint.captureAndGetISOFeature(timeout);
	}


	public void enrollment() {
		// Uses template id 0.
		enrollment(0, TIME_OUT);
	}

	public void enrollment(int fingerId) {
		enrollment(fingerId, TIME_OUT);
	}

	/**
	 * Queues the three steps in order. Each one reports progress with 2, 1 and then 0 steps
	 * remaining.
	 */
	public void enrollment(int fingerId, int timeout) {
		enrollment(fingerId, 1, timeout);
		enrollment(fingerId, 2, timeout);
		enrollment(fingerId, 3, timeout);
	}

	public void enrollment(int fingerId, int index, int timeout) {
		fingerprint.enroll(fingerId, index, timeout);
	}

	@Deprecated
	public void cancelEnrollment() {
	}


	public void authenticate() {
		authenticate(TIME_OUT);
	}

	public void authenticate(int timeout) {
		// Without an id this runs a search over all templates. The two-argument form matches
		// against one given id.
		fingerprint.identify(timeout);
	}

	public void authenticate(int fingerId, int timeout) {
		fingerprint.verify(fingerId, timeout);
	}

	@Deprecated
	public void cancelAuthentication() {

	}

	public void verifyWithFeature(byte[] feature) {
		fingerprint.downLoadFeatureMatch(feature);
	}

	public void verifyWithISOFeature(byte[] feature) {
		fingerprint.downLoadISOFeatureMatch(feature);
	}

	public void identifyWithFeature(byte[] feature) {
		fingerprint.downLoadFeatureSearch(feature);
	}

	public void identifyWithISOFeature(byte[] feature) {
		fingerprint.downLoadISOFeatureSearch(feature);
	}


	public int remove(int fingerId) {
		// Blocks for the reply. A return of 0 means the module reported success.
		return fingerprint.deleteTemplate(fingerId).error;
	}

	public int removeAll() {
		return fingerprint.emptyTemplate().error;
	}

	public Result getEnrolledCount() {
		return fingerprint.getTemplateCount();
	}

	public Result getEnrolledFingerprints() {
		return fingerprint.getEnrolledIdList();
	}

	/**
	 * Querying the fingerprints of a specified id is not supported
	 */
	@Deprecated
	public boolean hasEnrolledFingerprints(int fingerId) {
		return false;
	}

	/**
	 * get bitmap
	 */
	public Bitmap generateBmp(byte[] fingerBuff, String path) {
		FileInputStream fis;
		Bitmap bitmap = null;
		try {
			BitmapUtils bmpUtils = new BitmapUtils();
			bmpUtils.getBmpWith8(fingerBuff, path);
			fis = new FileInputStream(path);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

}
