package com.google.android.gms.common.api;

/**
 * Stand-in for the Google Play services result callback.
 */
public interface h<R> {

	void a(R result);
}
