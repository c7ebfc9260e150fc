package com.google.android.gms.common.api;

/**
 * Stand-in for the Google Play services Status: a status code, 0 meaning success.
 */
public class Status {

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	/** Whether it succeeded. */
	public boolean e() {
		// The real Status also counts negative codes as success.
		return statusCode == 0;
	}

	/** Whether it was interrupted: never. */
	public boolean f() {
		return false;
	}
}
