package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for the Google Analytics Tracker: takes settings and hits and records nothing.
 */
public class Tracker {

	public void a(boolean enabled) {
	}

	public void b(boolean enabled) {
	}

	public void c(boolean enabled) {
	}

	/** Name (app or screen). */
	public void a(String name) {
	}

	public void b(String name) {
	}

	public void c(String version) {
	}

	/** Sends a hit. */
	public void a(Map<String, String> hit) {
	}
}
