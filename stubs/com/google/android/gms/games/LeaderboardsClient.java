// Stand-in for com.google.android.gms.games.LeaderboardsClient (Play Games Services v2): records
// each submitted score and its tag per leaderboard (getScores()/getScoreTag() let tests read
// them); the leaderboard intent carries the leaderboard id and its best score.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    private final Map<String, List<Long>> scores = new HashMap<>();
    private final Map<String, String> tags = new HashMap<>();

    LeaderboardsClient() {
    }

    public synchronized void submitScore(String leaderboardId, long score, String scoreTag) {
        scores.computeIfAbsent(leaderboardId, k -> new ArrayList<>()).add(score);
        tags.put(leaderboardId, scoreTag);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES");
        intent.putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        List<Long> submitted = getScores(leaderboardId);
        if (!submitted.isEmpty()) intent.putExtra("best_score", Collections.max(submitted));
        TaskCompletionSource<Intent> source = new TaskCompletionSource<>();
        source.setResult(intent);
        return source.getTask();
    }

    /** For tests: the scores submitted to a leaderboard, in order. */
    public synchronized List<Long> getScores(String leaderboardId) {
        List<Long> submitted = scores.get(leaderboardId);
        return submitted == null ? new ArrayList<>() : new ArrayList<>(submitted);
    }

    /** For tests: the tag of the last score submitted to a leaderboard. */
    public synchronized String getScoreTag(String leaderboardId) {
        return tags.get(leaderboardId);
    }

    synchronized void clear() {
        scores.clear();
        tags.clear();
    }
}
