// Stand-in for com.google.android.gms.games.GamesSignInClient (Play Games Services v2): signIn()
// signs in the local player whose display name and id are read from the system properties
// stub.player.name and stub.player.id at that moment.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GamesSignInClient {
    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        final boolean authenticated;
        synchronized (PlayGames.class) {
            authenticated = PlayGames.player != null;
        }
        TaskCompletionSource<AuthenticationResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthenticationResult(authenticated));
        return source.getTask();
    }

    public Task<AuthenticationResult> signIn() {
        synchronized (PlayGames.class) {
            PlayGames.player = new Player(
                    System.getProperty("stub.player.name", "Local Player"),
                    System.getProperty("stub.player.id", "local-player-1"));
        }
        TaskCompletionSource<AuthenticationResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthenticationResult(true));
        return source.getTask();
    }
}
