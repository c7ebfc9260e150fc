package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads AdListener: empty callbacks; the ad stand-ins never call them.
 */
public abstract class AdListener {

	public void a() {
	}

	public void b() {
	}

	public void c() {
	}

	public void d() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
