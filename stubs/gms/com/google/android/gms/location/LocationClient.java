/*
 * onDisconnected is never called here, unlike the real client, which calls it when the service
 * drops the connection.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Stand-in for Google Play Services location, not the real library. Like the device service it
 * stands for, connect() returns at once and onConnected follows on the main thread; the last
 * location is the platform LocationManager's newest last known fix over all enabled providers.
 */
public class LocationClient implements GooglePlayServicesClient {

	private final Context _context;
	private final ConnectionCallbacks _connectionCallbacks;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private boolean _connected;

	private final Runnable _onConnected = new Runnable() {
		@Override
		public void run() {
			_connected = true;
			_connectionCallbacks.onConnected(null);
		}
	};

	/**
	 * The listener for failures is kept by the real client only; this one always connects.
	 */
	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		_context = context;
		_connectionCallbacks = connectionCallbacks;
	}

	/**
	 * Connects in the background; isConnected is true from onConnected on.
	 */
	public void connect() {
		_handler.removeCallbacks(_onConnected);
		_handler.post(_onConnected);
	}

	/**
	 * Disconnects at once, and cancels a connect still under way. No callback is made.
	 */
	public void disconnect() {
		_handler.removeCallbacks(_onConnected);
		_connected = false;
	}

	public boolean isConnected() {
		return _connected;
	}

	/**
	 * The newest last known location of the enabled providers, or null when there is none or the
	 * app may not read it.
	 */
	public Location getLastLocation() {
		// Works even before connecting, unlike the real client, which throws IllegalStateException
		// until onConnected.
		LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			return null;
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location;
			try {
				location = locationManager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				// location permission not granted
				continue;
			}
			if (location != null && (best == null || location.getTime() > best.getTime()))
				best = location;
		}
		return best;
	}
}
