/*
 * Keeps one GameHelper per activity, created lazily with the stored client type and sign-in-bar
 * flag, and forwards the activity's lifecycle and sign-in calls to it. onCreate makes sure the
 * helper exists and registers the activity as its listener. After that, onStart, onStop and
 * onActivityResult pass through to it. The flag setter also updates a helper that already exists.
 */
package com.tormetia.solitaire;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class BaseGameActivity extends Activity implements GameHelper.Listener {

	protected GameHelper helper;
	protected int clientType = 1;
	protected boolean signInBarEnabled = false;

	protected BaseGameActivity() {
		super();
	}

	protected BaseGameActivity(int clientType) {
		super();
		this.setClientType(clientType);
	}

	/**
	 * Builds the helper only on the first call, using the clientType set so far. A later
	 * setClientType does not change a helper that already exists.
	 */
	public GameHelper getHelper() {
		if(this.helper == null) {
			this.helper = new GameHelper(this, this.clientType);
			this.helper.setSignInBarEnabled(this.signInBarEnabled);
		}

		return this.helper;
	}

	protected void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public void setSignInBarEnabled(boolean signInBarEnabled) {
		this.signInBarEnabled = signInBarEnabled;
		if(this.helper != null) {
			this.helper.setSignInBarEnabled(signInBarEnabled);
		}
	}

	/**
	 * These delegates use the helper field directly, so they assume getHelper or onCreate has
	 * already run.
	 */
	public com.google.android.gms.common.api.c getApiClient() {
		return this.helper.getApiClient();
	}

	public boolean isSignedIn() {
		return this.helper.isSignedIn();
	}

	public void disconnect() {
		this.helper.disconnect();
	}

	public void signIn() {
		this.helper.signIn();
	}

	public void signOut() {
		this.helper.signOut();
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		this.helper.onActivityResult(requestCode, responseCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		if(this.helper == null) {
			this.getHelper();
		}

		this.helper.setListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.helper.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.helper.onStop();
	}
}
