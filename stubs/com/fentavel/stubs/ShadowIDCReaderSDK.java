/*
 * Stand-in for the ID photo decoder library behind com.renrazo.android.IDCReader.IDCReaderSDK.
 * The decoder and its licence can't be had: it initialises, and unpack always refuses, so IDUtil
 * gives the text fields of a card without the photo.
 */
package com.fentavel.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.renrazo.android.IDCReader.IDCReaderSDK", isInAndroidSdk = false)
public class ShadowIDCReaderSDK {

    @Implementation
    protected static int Init() {
        return 0;
    }

    @Implementation
    protected static int InitWithPath(String path) {
        return 0;
    }

    @Implementation
    protected static int unpack(byte[] data, byte[] licence) {
        return -1;
    }
}
