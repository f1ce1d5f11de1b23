/*
 * Exercises the signed-in services paths on a launched activity: a won online match that unlocks
 * achievements, posts a leaderboard score and writes a Firestore leaderboard entry; the choice
 * between the local and the cloud copy of the saved GameState at start and restart; and the
 * spacing of interstitial ads, counted from InterstitialAd log entries. Helpers write a GameState
 * into the app's preferences or the player's Users document before start() launches a Device.
 */
package com.obvora.drspider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.android.gms.games.PlayGames;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import app.game.GameState;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ServicesTest {
    private static final String ID = "local-player-1";

    @Before
    public void setUp() {
        // PlayGames, the two Firebase entry points and GameActivity's static fields carry state
        // across tests, so each is reset first; otherwise unlocks, scores, rooms or a sign-in from
        // an earlier test would reach later assertions.
        PlayGames.reset();
        FirebaseFirestore.reset();
        FirebaseDatabase.reset();
        GameActivity.signedIn = false;
        GameActivity.playerName = "Player";
        GameActivity.playerId = "id";
    }

    private static GameState state(String id, int wins, int resets, int rating) {
        GameState s = new GameState("");
        s.playerId = id;
        s.wins = wins;
        s.resetCount = resets;
        // The rating is stored offset by GameActivity.randomId, so the plain number passed in is
        // what the tests expect back from getRating(), as with 8300 below.
        s.rating = GameActivity.randomId + rating;
        return s;
    }

    private static void saveLocal(GameState s) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("GameActivity", Context.MODE_PRIVATE);
        s.saveTo(prefs, "game");
    }

    private static void saveCloud(GameState s) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("game", s.toString());
        // The serialised state goes into the test player's Users document, the cloud copy that
        // start-up weighs against the local one.
        FirebaseFirestore.getInstance().collection("Users").document(ID).set(doc);
    }

    /** The board after the package check, the player signed in earlier (sign-in at start). */
    private static Device start(boolean signedIn) {
        // Signing in before launch means start-up already sees a signed-in player.
        if (signedIn) PlayGames.getGamesSignInClient(null).signIn();
        Device device = new Device();
        device.launch();
        device.frames(120);
        device.trust();
        device.frames(180);
        return device;
    }

    private static void newDeal(Device device) throws Exception {
        device.command("tap 540 1872");
        device.command("tap 540 1850");
        device.frames(20);
        device.command("tap 540 1706");
        device.frames(20);
    }

    @Test
    public void matchWinUnlocksPassedAchievementsSubmitsTheRatingAndContinueShowsAnAd() throws Exception {
        // Nine wins, a streak of two and a rating of 9999 sit one step below several thresholds,
        // so a single win is expected to unlock the 10-wins, 3-streak and 10000-rating
        // achievements along with the first-game and first-win ones.
        GameState local = state(ID, 9, 0, 9999);
        local.streak = 2;
        saveLocal(local);
        Device device = start(true);
        assertEquals("Local Player", device.activity.game.board.playerStats.playerName);
        assertTrue(PlayGames.getAchievementsClient(null).getUnlocked().isEmpty());

        // Online Match (New Game submenu) creates a room; this test joins it as the rival.
        device.command("tap 540 1872");
        device.command("tap 540 1850");
        device.frames(20);
        device.command("tap 540 1442");
        device.frames(10);
        // The room id is read from the first entry under Waiting; it names the Gaming node whose
        // ToCreator list this test writes to as the rival.
        DataSnapshot waiting = FirebaseDatabase.getInstance().getReference("Waiting").get().getResult().getChildren()
                .iterator().next();
        DatabaseReference toCreator = FirebaseDatabase.getInstance().getReference("Gaming")
                .child(waiting.child("room").getValue(String.class)).child("ToCreator");
        String[] messages = {"S", "R " + GameActivity.version, "P 5 8000 Rival"};
        // Each message goes under the next numeric key, with frames between, so the game takes
        // them one at a time; after the three the match is in phase 2.
        for (int i = 0; i < messages.length; i++) {
            toCreator.updateChildren(Collections.singletonMap(Integer.toString(i), (Object) messages[i]));
            device.frames(10);
        }
        assertEquals(2, device.activity.game.phase);
        // The fourth message ends the match and the game reaches phase 4, the result screen.
        toCreator.updateChildren(Collections.singletonMap("3", (Object) "O 5"));
        device.frames(10);

        assertEquals(4, device.activity.game.phase);
        assertEquals(10, GameActivity.gameState.wins);
        Resources res = device.activity.getResources();
        assertEquals(Arrays.asList(res.getString(R.string.achievementFirstGame), res.getString(R.string.achievementFirstWin),
                res.getString(R.string.achievementWins10), res.getString(R.string.achievementStreak3),
                res.getString(R.string.achievementRating10000)), PlayGames.getAchievementsClient(null).getUnlocked());
        String board = res.getString(R.string.leaderboardId);
        // Exactly one score is posted, the rating after the win, tagged with the player's country
        // as a string.
        assertEquals(Collections.singletonList((long) GameActivity.gameState.getRating()),
                PlayGames.getLeaderboardsClient(null).getScores(board));
        assertEquals(Integer.toString(device.activity.game.board.playerStats.country),
                PlayGames.getLeaderboardsClient(null).getScoreTag(board));
        assertEquals("Local Player", FirebaseFirestore.getInstance().collection("Leaderboards").document(ID).get()
                .getResult().getString("name"));

        // Continue on the result screen leaves the match with an ad, however soon after the start
        assertEquals(0, ShadowLog.getLogsForTag("InterstitialAd").size());
        device.frames(240);
        device.command("tap 744 1416");
        assertEquals(1, device.activity.game.phase);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void cloudCopyWinsWithMoreResetsOrMoreGamesAndKeepsLocalSound() throws Exception {
        // Both copies have one reset, but the cloud copy has 7 wins against 5, so it replaces the
        // local game while the local musicDisabled setting is kept.
        GameState local = state(ID, 5, 1, 8000);
        local.musicDisabled = true;
        saveLocal(local);
        saveCloud(state(ID, 7, 1, 8300));
        Device device = start(true);
        assertEquals(7, GameActivity.gameState.wins);
        assertEquals(8300, GameActivity.gameState.getRating());
        assertTrue(GameActivity.gameState.musicDisabled);

        // same player, same resets, fewer games: the local copy stays (written while the app is
        // stopped, as onStop uploads the local copy)
        device.stop();
        // The 7-win game is already uploaded by onStop, so this copy is written after the stop;
        // with 6 wins against 7 it loses.
        saveCloud(state(ID, 6, 1, 8100));
        device.restart();
        device.frames(10);
        assertEquals(7, GameActivity.gameState.wins);

        // more resets win over more games
        device.stop();
        // Two resets beat one even with only 2 wins against 7, so this cloud copy is loaded.
        saveCloud(state(ID, 2, 2, 8050));
        device.restart();
        device.frames(10);
        assertEquals(2, GameActivity.gameState.wins);
        assertEquals(2, GameActivity.gameState.resetCount);
    }

    @Test
    public void interstitialsAreAtLeast150SecondsApart() throws Exception {
        // The first deal comes well inside the first 30 s, so no ad is logged.
        Device device = start(false);
        newDeal(device);
        assertEquals(0, ShadowLog.getLogsForTag("InterstitialAd").size());

        // 150 s after the last ad (the first may come 30 s after the start)
        device.frames(26_000 / Device.FRAME_MS);
        newDeal(device);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());

        // 140 s after that ad is under 150 s, so no ad; 12 s more brings it to about 152 s and the
        // second ad shows.
        device.frames(140_000 / Device.FRAME_MS);
        newDeal(device);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        device.frames(12_000 / Device.FRAME_MS);
        newDeal(device);
        assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());
    }
}
