/*
 * Adds one callback to the card search callbacks: the external port's data and its byte count.
 */
package com.fentavel.sdk.listener;

/**
 * A card search that also hands on what the external port receives meanwhile.
 */
public interface OnSearchAndRecvListener extends OnSearchCardListener {

    void onExternalPortRcv(int length, byte[] data);
}
