package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {

    @Test
    public void savedStateLoadsBackWithSettingsResultsAndRecord() throws Exception {
        GameState state = new GameState("");
        state.musicDisabled = true;
        state.soundDisabled = true;
        state.unrestrictedDeal = false;
        state.cardSuit = 4;
        state.orientation = 2;
        state.rating += 123;
        state.streak = -2;
        state.bestStreak = 5;
        state.wins = 4;
        state.losses = 3;
        state.draws = 2;
        state.resetCount = 1;
        state.dissWin = 6;
        state.playerId = "abc";
        state.addStat(1);
        state.addStat(2);
        state.addStat(3);
        state.lastStats[0] = 7;
        state.notation.record(1, 0, 0, 0, false);
        state.notation.record(11, 15, 2, 4, true);
        state.notation.dealCode = "5,3,";
        state.notation.moveCount = 7;
        state.notation.elapsedTime = 42;

        // the JSON holds the rating without the in-memory offset, and the last ten in 2 bits each,
        // a result above 3 masked so that it does not bleed into its neighbour
        JSONObject json = new JSONObject(state.toString());
        assertEquals(8123, json.getInt("iRating"));
        assertEquals(3 | 1 << 14 | 2 << 16 | 3 << 18, json.getInt("iLastStats"));

        // through the preferences as the activity saves and loads it
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("test", Context.MODE_PRIVATE);
        state.saveTo(prefs, "game");
        GameState loaded = new GameState(prefs, "game");
        assertTrue(loaded.musicDisabled);
        assertTrue(loaded.soundDisabled);
        assertFalse(loaded.unrestrictedDeal);
        assertEquals(4, loaded.cardSuit);
        assertEquals(2, loaded.orientation);
        assertEquals(8123, loaded.getRating());
        assertEquals(-2, loaded.streak);
        assertEquals(5, loaded.bestStreak);
        assertEquals(4, loaded.wins);
        assertEquals(3, loaded.losses);
        assertEquals(2, loaded.draws);
        assertEquals(1, loaded.resetCount);
        assertEquals(6, loaded.dissWin);
        assertEquals("abc", loaded.playerId);
        assertArrayEquals(new int[] {3, 0, 0, 0, 0, 0, 0, 1, 2, 3}, loaded.lastStats);
        assertEquals(2, loaded.notation.count);
        assertEquals(7, loaded.notation.moveCount);
        assertEquals(42, loaded.notation.elapsedTime);
        assertEquals("5,3,", loaded.notation.dealCode);
        assertEquals(state.notation.records[1], loaded.notation.records[1]);

        // nothing stored yet: the defaults
        GameState fresh = new GameState(prefs, "none");
        assertEquals(8000, fresh.getRating());
        assertEquals(1, fresh.cardSuit);
        assertTrue(fresh.unrestrictedDeal);
    }

    @Test
    public void otherVersionOrSuitCountFallsBackToDefaults() throws Exception {
        GameState state = new GameState("");
        state.musicDisabled = true;
        state.cardSuit = 2;
        state.wins = 9;
        state.rating += 500;
        JSONObject json = new JSONObject(state.toString());

        // a version other than 1.0 is not read
        json.put("version", "2.0");
        GameState other = new GameState(json.toString());
        assertFalse(other.musicDisabled);
        assertEquals(1, other.cardSuit);
        assertEquals(0, other.wins);
        assertEquals(8000, other.getRating());

        // a suit count other than 1, 2 or 4 reads as 1
        json.put("version", "1.0");
        json.put("iCardSuit", 3);
        GameState badSuit = new GameState(json.toString());
        assertEquals(1, badSuit.cardSuit);
        assertTrue(badSuit.musicDisabled);
        assertEquals(9, badSuit.wins);
    }

    @Test
    public void stakeLeftOnSaveIsTakenAsALossOnceOnLoad() {
        // a stored minusRating is a loss: rating less the stake, one more loss, result 3 last,
        // a winning streak turned into -1, and cleared so a later save does not take it again
        GameState state = new GameState("");
        state.streak = 2;
        state.losses = 1;
        state.minusRating = 30;
        GameState loaded = new GameState(state.toString());
        assertEquals(7970, loaded.getRating());
        assertEquals(2, loaded.losses);
        assertEquals(3, loaded.lastStats[9]);
        assertEquals(-1, loaded.streak);
        assertEquals(0, loaded.minusRating);
        GameState again = new GameState(loaded.toString());
        assertEquals(7970, again.getRating());
        assertEquals(2, again.losses);

        // a losing streak grows by one
        state.streak = -2;
        assertEquals(-3, new GameState(state.toString()).streak);
    }

    @Test
    public void resetSessionClearsResultsButKeepsRatingAndSettings() {
        GameState state = new GameState("");
        state.rating += 700;
        state.cardSuit = 4;
        state.wins = 5;
        state.losses = 4;
        state.draws = 3;
        state.streak = 2;
        state.bestStreak = 3;
        state.minusRating = 10;
        state.addStat(1);
        state.resetSession();
        assertEquals(0, state.wins + state.losses + state.draws);
        assertEquals(0, state.streak);
        assertEquals(0, state.bestStreak);
        assertEquals(0, state.minusRating);
        assertArrayEquals(new int[10], state.lastStats);
        assertEquals(8700, state.getRating());
        assertEquals(4, state.cardSuit);
        assertEquals(1, state.resetCount);
    }

    @Test
    public void recordPacksEachFieldInItsOwnDecimalPlaces() {
        // (first + 1) * 10^7 + second * 10^5 + (third + 1) * 10^3 + fourth * 10 + flag:
        // a deal, a move from column 1 row 2 onto column 5 with a reveal, a run collected
        // from column 4 row 30 into stack 7
        EventRecorder record = new EventRecorder();
        record.record(1, 0, 0, 0, false);
        record.record(11, 15, 2, 4, true);
        record.record(14, 7, 30, 0, false);
        assertEquals(20001000, record.records[0]);
        assertEquals(121503041, record.records[1]);
        assertEquals(150731000, record.records[2]);
        assertEquals(3, record.count);

        // 700 at most; reset empties the record
        for (int i = 3; i < 705; i++) record.record(1, 0, 0, 0, false);
        assertEquals(700, record.count);
        record.reset();
        assertEquals(0, record.count);
        assertEquals(0, record.records[699]);
    }
}
