package com.google.android.gms.common;

/**
 * Stand-in for the Google Play services ConnectionResult: an empty failure report; never handed out.
 */
public class ConnectionResult {
}
