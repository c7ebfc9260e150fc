package com.google.android.gms.common.api;

/**
 * Stand-in for the Google Play services pending result: a(callback) hands the result over at once;
 * a pending result without one never calls back.
 */
public class PendingResult<R> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void a(h<R> callback) {
		// Calls back at once, unlike Play services, which posts the result to the main thread.
		if(result != null) {
			callback.a(result);
		}
	}
}
