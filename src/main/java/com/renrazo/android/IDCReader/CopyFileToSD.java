/*
 * Copies two raw resources bundled with the app, R.raw.wt and R.raw.license_wt, out to the file
 * paths held in AppConfig, after creating the AppConfig.RootFile directory. initDB is the entry
 * point: it checks each target path and calls the matching copy method only when that file is
 * absent, so an existing file is never overwritten. Each copy method streams its resource in
 * 2048-byte chunks and returns true on a full copy or false on failure.
 */
package com.renrazo.android.IDCReader;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFileToSD {
	public void initDB(Context context) {

		File wtLib = new File(AppConfig.WITLIB);
		File LicLib = new File(AppConfig.LIC);
		File MRoot = new File(AppConfig.RootFile);
		// The root directory is made before the copies because FileOutputStream cannot create
		// missing parent directories; mkdir creates only this one level, so its parent must
		// already exist.
		if (!MRoot.exists()) {
			MRoot.mkdir();
		}
		if (!wtLib.exists()) {
			InitDeviceB(context);
		}
		if (!LicLib.exists()) {
			InitDeviceL(context);
		}

	}

	/**
	 * initDB ignores the result. On FileNotFoundException, when the output cannot be opened, it
	 * returns false without deleting anything.
	 */
	private boolean InitDeviceB(Context context) {
		InputStream myInput;

		OutputStream myOutput = null;
		myInput = context.getResources().openRawResource(R.raw.wt);
		try {

			myOutput = new FileOutputStream(AppConfig.WITLIB);

			byte[] buffer = new byte[2048];
			int length;
			// read returns -1 at end of stream, which ends the loop; a 5000-byte resource is
			// written as 2048, 2048 and 904 bytes.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			return true;

		} catch (FileNotFoundException e) {
			Log.e("123", e.getMessage());
		} catch (IOException e) {
			Log.e("123", e.getMessage());
			// A partial copy is removed, so the next initDB copies the file again.
			new File(AppConfig.WITLIB).delete();
		} finally {

			// Runs after return true as well, so both streams are closed on every path; errors
			// while flushing or closing are swallowed.
			try {
				if (myOutput != null) {
					myOutput.flush();
					myOutput.close();
				}
				myInput.close();
			} catch (IOException e) {

			}

		}

		return false;

	}

	/**
	 * Same steps as InitDeviceB, but for the license resource and the AppConfig.LIC path.
	 */
	private boolean InitDeviceL(Context context) {
		InputStream myInput;

		OutputStream myOutput = null;
		myInput = context.getResources().openRawResource(R.raw.license_wt);

		try {

			myOutput = new FileOutputStream(AppConfig.LIC);

			byte[] buffer = new byte[2048];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			return true;

		} catch (FileNotFoundException e) {
			Log.e("123", e.getMessage());
		} catch (IOException e) {
			Log.e("123", e.getMessage());
			// A partial copy is removed, so the next initDB copies the file again.
			new File(AppConfig.LIC).delete();
		} finally {

			try {
				if (myOutput != null) {
					myOutput.flush();
					myOutput.close();
				}
				myInput.close();
			} catch (IOException e) {

			}

		}

		return false;

	}
}
