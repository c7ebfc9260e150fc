package com.google.android.gms.nearby.connection;

/**
 * Stand-in for the Google Nearby AppIdentifier: holds the identifier.
 */
public final class AppIdentifier {

	private final String identifier;

	public AppIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
