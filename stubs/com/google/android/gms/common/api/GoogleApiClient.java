// Stand-in for Google Play services' GoogleApiClient (a sign-in service not available here).
// It never signs in: connect() reports a failed connection to the registered listener and
// isConnected() stays false.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final List<OnConnectionFailedListener> failedListeners;

	private GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
		this.failedListeners = failedListeners;
	}

	public void connect() {
		for (OnConnectionFailedListener listener : failedListeners) {
			// In this stub the failure reaches each listener synchronously inside connect(),
			// whereas the real client reports connection results asynchronously after connect()
			// returns.
			listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
		}
	}

	public void disconnect() {
	}

	public boolean isConnected() {
		return false;
	}

	public static class Builder {
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			// The callbacks are dropped in this stub, so onConnected is never called.
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(Object scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(failedListeners);
		}
	}
}
