package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c;

/**
 * Stand-in for Google Nearby: a is the Connections Api token, b the Connections calls. There are
 * no nearby devices: starts and accepts fail, stops and rejects do nothing.
 */
public final class a {

	public static final Api a = new Api();

	public static final Connections b = new Connections();

	/** A status code meaning the Nearby service is not there. */
	private static final int UNAVAILABLE = 8;

	public static final class Connections {

		/** Stop advertising. */
		public void a(c client) {
		}

		/** Stop discovery. */
		public void a(c client, String serviceId) {
		}

		/** Disconnect from an endpoint. */
		public void c(c client, String endpointId) {
		}

		/** Reject a connection request. */
		public void b(c client, String endpointId) {
		}

		/** Start discovery. */
		public PendingResult<Status> a(c client, String serviceId, long durationMillis, com.google.android.gms.nearby.connection.a.a_2 listener) {
			// Fails at once; real discovery looks for devices.
			return new PendingResult<Status>(new Status(UNAVAILABLE));
		}

		/** Start advertising. */
		public PendingResult<com.google.android.gms.nearby.connection.a.d> a(c client, String name, com.google.android.gms.nearby.connection.AppMetadata appMetadata, long durationMillis, com.google.android.gms.nearby.connection.a.b listener) {
			// Always fails here, unlike real advertising.
			return new PendingResult<com.google.android.gms.nearby.connection.a.d>(new com.google.android.gms.nearby.connection.a.d(new Status(UNAVAILABLE)));
		}

		/** Accept a connection request. */
		public PendingResult<Status> a(c client, String endpointId, byte[] payload, com.google.android.gms.nearby.connection.a.c listener) {
			return new PendingResult<Status>(new Status(UNAVAILABLE));
		}
	}
}
