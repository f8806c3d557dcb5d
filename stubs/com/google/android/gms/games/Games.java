// Stand-in for Google Play games services (achievements and leaderboards, not available here).
// Its client never connects, so each call refuses as the service does for a client that is not connected.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
	public static final Object API = new Object();
	public static final Object SCOPE_GAMES = new Object();

	private static void requireConnected(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}

	public static final class Achievements {
		public static void unlock(GoogleApiClient client, String id) {
			requireConnected(client);
		}
	}

	public static final class Leaderboards {
		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			requireConnected(client);
		}
	}
}
