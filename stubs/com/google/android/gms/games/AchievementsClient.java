// Stand-in for com.google.android.gms.games.AchievementsClient (Play Games Services v2): records
// the achievement ids unlocked (getUnlocked() lets tests read them); the achievements intent
// carries them for whatever shows it.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AchievementsClient {
    private final Set<String> unlocked = new LinkedHashSet<>();

    AchievementsClient() {
    }

    public synchronized void unlock(String id) {
        unlocked.add(id);
    }

    public Task<Intent> getAchievementsIntent() {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        intent.putExtra("unlocked", getUnlocked().toArray(new String[0]));
        TaskCompletionSource<Intent> source = new TaskCompletionSource<>();
        source.setResult(intent);
        return source.getTask();
    }

    /** For tests: the ids unlocked so far, in order. */
    public synchronized List<String> getUnlocked() {
        return new ArrayList<>(unlocked);
    }

    synchronized void clear() {
        unlocked.clear();
    }
}
