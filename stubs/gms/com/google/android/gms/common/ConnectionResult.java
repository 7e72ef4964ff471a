package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services location, not the real library: the app only names this type
 * in OnConnectionFailedListener. The stand-in never fails to connect, so none is ever made.
 */
public class ConnectionResult {
}
