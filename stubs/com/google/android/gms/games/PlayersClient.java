// Stand-in for com.google.android.gms.games.PlayersClient (Play Games Services v2): the current
// player is the one signIn() signed in; before that the task fails.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class PlayersClient {
    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        final Player player;
        synchronized (PlayGames.class) {
            player = PlayGames.player;
        }
        TaskCompletionSource<Player> source = new TaskCompletionSource<>();
        if (player != null) source.setResult(player);
        else source.setException(new IllegalStateException("Not signed in"));
        return source.getTask();
    }
}
