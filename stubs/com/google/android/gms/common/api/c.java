package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for the Google Play services API client: only a connected flag. Nothing here connects
 * it; the GameHelper stand-in connects the games client on sign-in.
 */
public class c {

	private boolean connected = false;

	public void connect() {
		connected = true;
	}

	/** Disconnect. */
	public void c() {
		connected = false;
	}

	/** Whether connected. */
	public boolean e() {
		return connected;
	}

	/** Builder: keeps nothing of what it is given. */
	public static class a {

		public a(Context context) {
		}

		public a a(b connectionCallbacks) {
			return this;
		}

		public a a(c_2 connectionFailedListener) {
			return this;
		}

		public a a(Api api) {
			return this;
		}

		/** Build. */
		public c b() {
			return new c();
		}
	}

	/** Connection callbacks: connected, suspended. */
	public interface b {

		void a(Bundle connectionHint);

		void a(int cause);
	}

	/** Connection failure listener. */
	public interface c_2 {

		void a(ConnectionResult result);
	}
}
