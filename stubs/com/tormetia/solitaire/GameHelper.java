package com.tormetia.solitaire;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Google Play Games sign-in helper: no real accounts. signIn() only connects the
 * games client on this device, disconnect() drops the connection, signOut() signs out. As with the
 * real helper, onStop drops the connection and onStart connects again when the sign-in bar
 * (connect on start) is enabled, telling the listener.
 */
public class GameHelper {

	public interface Listener {

		void onSignInSucceeded();

		void onGameStarted();
	}

	private final com.google.android.gms.common.api.c apiClient;
	private boolean connectOnStart = false;
	private Listener listener;

	public GameHelper(Activity activity, int clientType) {
		apiClient = new com.google.android.gms.common.api.c.a(activity).b();
	}

	public void setSignInBarEnabled(boolean enabled) {
		connectOnStart = enabled;
	}

	public com.google.android.gms.common.api.c getApiClient() {
		return apiClient;
	}

	public boolean isSignedIn() {
		return apiClient.e();
	}

	public void disconnect() {
		apiClient.c();
	}

	public void signOut() {
		connectOnStart = false;
		apiClient.c();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void onStart(Activity activity) {
		if(connectOnStart && !isSignedIn()) {
			signIn();
		}
	}

	public void onStop() {
		apiClient.c();
	}

	public void signIn() {
		connectOnStart = true;
		// Connects at once with no account picker, unlike the real helper.
		apiClient.connect();
		if(listener != null) {
			listener.onSignInSucceeded();
		}
	}
}
