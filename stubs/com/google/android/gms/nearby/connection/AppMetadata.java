package com.google.android.gms.nearby.connection;

import java.util.List;

/**
 * Stand-in for the Google Nearby AppMetadata: holds the app identifiers.
 */
public final class AppMetadata {

	private final List<AppIdentifier> appIdentifiers;

	public AppMetadata(List<AppIdentifier> appIdentifiers) {
		this.appIdentifiers = appIdentifiers;
	}
}
