package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.PendingResult;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Google Play Games entry point: j, the leaderboards, keeps this device's best
 * score per leaderboard id in memory. The player is the only one, so a held score ranks #1.
 * Calls on a client that is not connected (not signed in) store nothing and never call back.
 */
public final class b_2 {

	public static final Leaderboards j = new Leaderboards();

	public static final class Leaderboards {

		private static final Map<String, Long> bestScores = new HashMap<String, Long>();

		/** Loads the player's score: the result holds the best score kept for the id, if any. */
		public PendingResult<c.m.b> b(com.google.android.gms.common.api.c client, String leaderboardId, int timeSpan, int collection) {
			if(!client.e()) {
				return new PendingResult<c.m.b>(null);
			}
			Long best = bestScores.get(leaderboardId);
			return new PendingResult<c.m.b>(new c.m.b(best == null ? null : new c.e(1, best)));
		}

		/** The leaderboard screen: a plain Intent naming the leaderboard; no activity shows it. */
		public Intent a(com.google.android.gms.common.api.c client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboard", leaderboardId);
		}

		/**
		 * Submits a score; the better of it and the kept one stays. A leaderboard whose id names a
		 * TIME board ranks lower values first, the others higher values first.
		 */
		public void a(com.google.android.gms.common.api.c client, String leaderboardId, long score) {
			if(!client.e()) {
				return;
			}
			Long best = bestScores.get(leaderboardId);
			boolean lowerFirst = leaderboardId.toUpperCase(Locale.ROOT).contains("TIME");
			if(best == null || (lowerFirst ? score < best : score > best)) {
				bestScores.put(leaderboardId, score);
			}
		}
	}
}
