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

	/** The app's context, where the games stand-in keeps this device's scores. */
	public final Context context;

	public c(Context context) {
		this.context = context;
	}

	public void connect() {
		// Connected at once and tells no callbacks, unlike the real client, which connects
		// asynchronously.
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

	/** Builder: keeps the context only. */
	public static class a {

		private final Context context;

		public a(Context context) {
			this.context = context;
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
			return new c(context);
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
