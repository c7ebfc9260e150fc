package com.google.android.gms.games;

/**
 * Stand-in for the Google Play Games leaderboard types: m.b is the result of loading the player's
 * score, e the player's score entry (rank and raw score).
 */
public final class c {

	public static final class m {

		/** Result of loading the player's score. */
		public static class b {

			private final e score;

			public b(e score) {
				this.score = score;
			}

			/** The player's score entry, null when the player has none. */
			public e c() {
				return score;
			}
		}
	}

	/** The player's score entry. */
	public static class e {

		private final long rank;
		private final long rawScore;

		public e(long rank, long rawScore) {
			this.rank = rank;
			this.rawScore = rawScore;
		}

		/** Rank. */
		public long b() {
			return rank;
		}

		/** Raw score. */
		public long e() {
			return rawScore;
		}
	}
}
