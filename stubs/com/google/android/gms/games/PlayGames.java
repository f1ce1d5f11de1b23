// Stand-in for com.google.android.gms.games.PlayGames (Play Games Services v2): one local account
// for the whole process, signed out at start; achievements and leaderboards are recorded in
// process-wide clients that tests can read.
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {
    static Player player;
    private static final AchievementsClient achievements = new AchievementsClient();
    private static final LeaderboardsClient leaderboards = new LeaderboardsClient();

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return achievements;
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return leaderboards;
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    /** For tests: signs out and forgets recorded unlocks and scores. */
    public static synchronized void reset() {
        player = null;
        achievements.clear();
        leaderboards.clear();
    }
}
