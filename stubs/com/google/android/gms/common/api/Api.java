package com.google.android.gms.common.api;

/**
 * Stand-in for the Google Play services Api token a client builder is given: carries nothing.
 */
public final class Api {
}
