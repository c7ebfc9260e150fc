package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics HitBuilders: d builds an empty screen-view hit map.
 */
public class HitBuilders {

	public static class d {

		public Map<String, String> a() {
			return new HashMap<String, String>();
		}
	}
}
