package com.tormetia.solitaire;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Google Play Games sign-in helper: no real accounts. Signing in only connects
 * the games client on this device. disconnect() while signed out signs in (the app's only sign-in
 * entry), signOut() signs out. As with the real helper, onStop drops the connection and onStart
 * connects again when the sign-in bar (connect on start) is enabled, telling the listener.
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

	/** Signed in: drops the connection; signed out: signs in. */
	public void disconnect() {
		if(isSignedIn()) {
			apiClient.c();
		} else {
			connectOnStart = true;
			signIn();
		}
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

	private void signIn() {
		apiClient.connect();
		if(listener != null) {
			listener.onSignInSucceeded();
		}
	}
}
