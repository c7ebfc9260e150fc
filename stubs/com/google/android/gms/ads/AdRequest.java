package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads AdRequest and its Builder: an empty request.
 */
public final class AdRequest {

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
