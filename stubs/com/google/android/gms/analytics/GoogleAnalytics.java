package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Stand-in for Google Analytics: hands out a Tracker and reports nothing.
 */
public class GoogleAnalytics {

	public static GoogleAnalytics getInstance(Context context) {
		// A new instance each call, unlike the real singleton.
		return new GoogleAnalytics();
	}

	public void enableAutoActivityReports(Application application) {
	}

	/** Dispatch period in seconds. */
	public void b(int seconds) {
	}

	/** Dry run. */
	public void a(boolean dryRun) {
	}

	/** A tracker configured from an XML resource. */
	public Tracker a(int configResId) {
		return new Tracker();
	}

	/** Activity start report. */
	public void a(Activity activity) {
	}

	/** Activity stop report. */
	public void c(Activity activity) {
	}
}
