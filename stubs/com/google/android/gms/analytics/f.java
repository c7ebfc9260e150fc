package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders: a builds an event hit map (category, action,
 * label), d an empty screen-view hit map.
 */
public class f {

	public static class a {

		private final Map<String, String> hit = new HashMap<String, String>();

		public a a(String category) {
			hit.put("category", category);
			return this;
		}

		public a b(String action) {
			hit.put("action", action);
			return this;
		}

		public a c(String label) {
			hit.put("label", label);
			return this;
		}

		public Map<String, String> a() {
			return hit;
		}
	}

	public static class d {

		public Map<String, String> a() {
			// Empty; the real builder sets the hit type.
			return new HashMap<String, String>();
		}
	}
}
