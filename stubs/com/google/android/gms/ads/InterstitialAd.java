package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads InterstitialAd: never loaded; show does nothing.
 */
public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
	}

	public void loadAd(AdRequest adRequest) {
	}

	/** Whether an ad is loaded: never. */
	public boolean a() {
		// Always false, unlike the real ad, which reports its load state.
		return false;
	}

	/** Show. */
	public void b() {
	}
}
