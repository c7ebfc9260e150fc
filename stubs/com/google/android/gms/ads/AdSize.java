package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads AdSize: only the banner size constant, carrying nothing.
 */
public final class AdSize {

	/** Banner. */
	public static final AdSize a = new AdSize();
}
