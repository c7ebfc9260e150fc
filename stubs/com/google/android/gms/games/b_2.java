package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.PendingResult;

import java.util.Locale;

/**
 * Stand-in for the Google Play Games entry point: j, the leaderboards, keeps this device's best
 * score per leaderboard id in the app's own preferences file "leaderboards". The player is the only one, so a held score ranks #1.
 * Calls on a client that is not connected (not signed in) store nothing and never call back.
 */
public final class b_2 {

	public static final Leaderboards j = new Leaderboards();

	public static final class Leaderboards {

		private static SharedPreferences bestScores(com.google.android.gms.common.api.c client) {
			return client.context.getSharedPreferences("leaderboards", 0);
		}

		/** Loads the player's score: the result holds the best score kept for the id, if any. */
		public PendingResult<c.m.b> b(com.google.android.gms.common.api.c client, String leaderboardId, int timeSpan, int collection) {
			if(!client.e()) {
				return new PendingResult<c.m.b>(null);
			}
			SharedPreferences best = bestScores(client);
			// Rank is always 1; Play Games ranks among all players.
			return new PendingResult<c.m.b>(new c.m.b(best.contains(leaderboardId) ? new c.e(1, best.getLong(leaderboardId, 0)) : null));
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
			SharedPreferences best = bestScores(client);
			// Order is read from the id; Play Games sets it per board.
			boolean lowerFirst = leaderboardId.toUpperCase(Locale.ROOT).contains("TIME");
			if(!best.contains(leaderboardId) || (lowerFirst ? score < best.getLong(leaderboardId, 0) : score > best.getLong(leaderboardId, 0))) {
				best.edit().putLong(leaderboardId, score).commit();
			}
		}
	}
}
