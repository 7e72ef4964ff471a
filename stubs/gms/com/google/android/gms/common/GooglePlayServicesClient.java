/*
 * The real interface also declares connect, disconnect and isConnected.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Google Play Services location, not the real library: a client of a device service,
 * with the two listeners the app implements.
 */
public interface GooglePlayServicesClient {

	/**
	 * Hears when the client has connected to the service or lost it.
	 */
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	/**
	 * Hears when the client could not connect.
	 */
	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
