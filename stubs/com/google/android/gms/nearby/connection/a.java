package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Google Nearby Connections listener and result types.
 */
public interface a {

	/** Endpoint discovery listener: found, lost. */
	interface a_2 {

		void a(String endpointId, String serviceId, String name, String endpointName);

		void a(String endpointId);
	}

	/** Connection request listener. */
	interface b {

		void a(String endpointId, String deviceId, String endpointName, byte[] payload);
	}

	/** Message listener: received, disconnected. */
	interface c {

		void a(String endpointId, byte[] payload, boolean reliable);

		void b(String endpointId);
	}

	/** Result of starting to advertise. */
	class d {

		private final Status status;

		public d(Status status) {
			this.status = status;
		}

		/** Status. */
		public Status b() {
			return status;
		}
	}
}
