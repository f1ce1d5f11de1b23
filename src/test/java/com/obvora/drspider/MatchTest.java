package com.obvora.drspider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.PlayGames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.core.Card;
import app.game.GameState;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MatchTest {
    // toolbar buttons whose submenus start with Online Match and Channel Match
    private static final String NEW_GAME = "tap 540 1850", GAME = "tap 324 1850";

    @Before
    @After
    public void signedOut() {
        // the stand-ins' stores and GameActivity's statics outlive a test
        com.google.firebase.database.FirebaseDatabase.reset();
        com.google.firebase.firestore.FirebaseFirestore.reset();
        PlayGames.reset();
        GameActivity.signedIn = false;
        GameActivity.paused = false;
        GameActivity.offlineMode = false;
        GameActivity.playerName = "Player";
        GameActivity.playerId = "id";
    }

    private static Device launch() {
        Device device = new Device();
        device.launch();
        device.trust();
        return device;
    }

    private static Device board() {
        Device device = launch();
        device.frames(300);
        return device;
    }

    private static void menu(Device device, String submenu) throws Exception {
        device.command("tap 540 1872");
        device.command(submenu);
        device.command("tap 540 1442");
        // the activity takes the request on its next 100 ms tick
        device.frames(10);
    }

    private static void channel(Device device, String code) throws Exception {
        menu(device, GAME);
        device.command("type " + code);
        device.command("dialog-ok");
    }

    private static void resign(Device device) throws Exception {
        device.command("tap 540 1872");
        device.command(GAME);
    }

    private static void until(Device a, Device b, int frames, BooleanSupplier done) {
        for (int i = 0; i < frames && !done.getAsBoolean(); i++) {
            a.frames(1);
            if (b != null) b.frames(1);
        }
    }

    @Test
    public void onlineMatchWithNobodyWaitingIsPlayedAgainstTheAiRival() throws Exception {
        Device device = board();
        GameScreen game = device.activity.game;
        // not signed in: Online Match signs in first, then searches
        menu(device, NEW_GAME);
        assertTrue(GameActivity.signedIn);
        assertTrue(game.searching);

        // nobody joins within 9 to 28 s: a generated rival on a fixed one-suit deal, 300 s clocks
        until(device, null, 1900, () -> game.phase == 2);
        assertTrue(game.aiMatch);
        assertTrue(game.board.fixedDeal);
        assertEquals(1, game.board.suitCount);
        assertTrue(game.board.playerStats.elapsedTime > 290f && game.board.playerStats.elapsedTime <= 300f);
        assertFalse(game.board.rivalStats.playerName.equals("Player"));
        int stake = GameActivity.gameState.minusRating;
        assertTrue(stake >= 2);

        // resigning loses what was staked
        resign(device);
        assertEquals(4, game.phase);
        assertEquals("0 0 1 " + (8000 - stake) + " -1 3 1", record(GameActivity.gameState, game));
        assertEquals(0, GameActivity.gameState.minusRating);
    }

    @Test
    public void twoClientsMeetThroughTheDatabaseAndExchangeTheResult() throws Exception {
        // both find the phone's account signed in
        PlayGames.getGamesSignInClient(null).signIn();
        Device creator = launch(), joiner = launch();
        until(creator, joiner, 300, () -> false);
        GameScreen a = creator.activity.game, b = joiner.activity.game;

        menu(creator, NEW_GAME);
        until(creator, joiner, 10, () -> false);
        assertTrue(a.searching);
        menu(joiner, NEW_GAME);
        until(creator, joiner, 60, () -> a.phase == 2 && b.phase == 2);
        for (GameScreen g : new GameScreen[] {a, b}) {
            assertEquals(5, g.matchState);
            assertFalse(g.aiMatch);
            assertFalse(g.privateMatch);
            // P brought the peer's name, B the creator's deal
            assertEquals("Local Player", g.board.rivalStats.playerName);
        }
        assertEquals(a.menuText, b.menuText);
        for (int c = 0; c < 10; c++) {
            for (int r = 0; r < 5; r++) {
                Card x = a.board.columns[c][r], y = b.board.columns[c][r];
                assertEquals(x.rank * 4 + x.suit, y.rank * 4 + y.suit);
            }
        }
        assertTrue(GameActivity.gameState.minusRating >= 2);

        // the joiner resigns; O 5 makes it the creator's win
        resign(joiner);
        until(creator, joiner, 20, () -> a.phase == 4);
        // one GameState serves both: the joiner's loss, then the creator's win
        assertEquals("0 1 1 8002 1 2 0", record(GameActivity.gameState, a));
        assertEquals(1, b.board.playerStats.spareCount);
        assertEquals(0, GameActivity.gameState.minusRating);
    }

    // one result of a fresh match: the ratings and the runs each side completed
    private static GameState result(GameScreen game, int code, int rating, int rival, int sets, int rivalSets) {
        GameState state = new GameState("");
        state.rating += rating - 8000;
        state.streak = 2;
        state.minusRating = 40;
        GameActivity.gameState = state;
        game.board.fixedDeal = true;
        game.board.rivalStats.rating = rival;
        game.board.playerStats.completedSets = sets;
        game.board.rivalStats.completedSets = rivalSets;
        game.setState(2);
        game.applyMoveResult(code);
        assertEquals(4, game.phase);
        assertEquals(0, state.minusRating);
        return state;
    }

    // draws, wins, losses, rating, streak, the last result, the banner
    private static String record(GameState s, GameScreen game) {
        return s.draws + " " + s.wins + " " + s.losses + " " + s.getRating() + " " + s.streak + " " + s.lastStats[9] + " " + game.board.playerStats.spareCount;
    }

    @Test
    public void applyMoveResultCountsAndRatesEachOutcome() throws Exception {
        GameScreen game = board().activity.game;
        // 1 is a draw: no rating change, the streak kept
        GameState s = result(game, 1, 8000, 8000, 0, 0);
        assertEquals("1 0 0 8000 2 1 2", record(s, game));
        // 5 (and 2) is a win: K 200 x (1 - 0.5), the streak goes on
        s = result(game, 5, 8000, 8000, 0, 0);
        assertEquals("0 1 0 8100 3 2 0", record(s, game));
        assertEquals(100, game.board.playerStats.lastValue);
        // 4 and any other code is a loss: K 200 x 0.5, a winning streak turns to -1
        s = result(game, 4, 8000, 8000, 0, 0);
        assertEquals("0 0 1 7900 -1 3 1", record(s, game));
        // 7 compares the completed runs after the flags
        assertEquals(1, result(game, 7, 8000, 8000, 3, 3).draws);
        assertEquals(1, result(game, 7, 8000, 8000, 4, 3).wins);
        s = result(game, 7, 8000, 8000, 2, 3);
        assertEquals(1, s.losses);
        // a result arriving after the match has ended changes nothing
        game.applyMoveResult(5);
        assertEquals(0, s.wins);

        // a win from 12000 is halved, then 18 less (198 / 2 - 18); from 10000 only 8 less; a
        // near-certain win still gains 1
        assertEquals(12081, result(game, 5, 12000, 20000, 0, 0).getRating());
        assertEquals(10092, result(game, 5, 10000, 10000, 0, 0).getRating());
        assertEquals(12001, result(game, 5, 12000, 0, 0, 0).getRating());
        // under 6000 a loss costs 1, under 1000 nothing
        assertEquals(4999, result(game, 4, 5000, 5000, 0, 0).getRating());
        assertEquals(900, result(game, 4, 900, 900, 0, 0).getRating());
        // a channel match counts no win and moves no rating
        game.privateMatch = true;
        s = result(game, 5, 8000, 8000, 0, 0);
        assertEquals("0 8000", s.wins + " " + s.getRating());
    }

    @Test
    public void stakeIsTakenAtTheStartOfARatedMatchAndAForfeitChargesIt() throws Exception {
        Device device = board();
        GameScreen game = device.activity.game;
        GameState state = GameActivity.gameState;
        // a solo deal stakes nothing, a rated match what a loss would cost, at least 2
        game.setState(2);
        assertEquals(0, state.minusRating);
        game.board.fixedDeal = true;
        game.board.rivalStats.rating = 16000;
        game.setState(2);
        assertEquals(2, state.minusRating);
        assertTrue(game.saveRequested);
        game.board.rivalStats.rating = 8000;
        game.setState(2);
        assertEquals(100, state.minusRating);
        // a channel match stakes nothing
        game.privateMatch = true;
        state.minusRating = 0;
        game.setState(2);
        assertEquals(0, state.minusRating);
        game.privateMatch = false;
        game.setState(2);

        // 60 s paused in a match forfeits it: the stake is charged as the loss
        device.pause();
        device.frames(3800);
        assertEquals(9, game.matchState);
        assertEquals("0 0 1 7900 -1 3 1", record(state, game));
        assertEquals(0, state.minusRating);
    }

    @Test
    public void channelMatchTakesCodesFrom100To999AndNeverFallsBackToTheAi() throws Exception {
        Device device = board();
        GameScreen game = device.activity.game;
        // not signed in: Channel Match signs in, the next one asks for the code
        menu(device, GAME);
        assertTrue(GameActivity.signedIn);
        for (String code : new String[] {"12", "099", "1000"}) {
            int toasts = ShadowToast.shownToastCount();
            channel(device, code);
            assertEquals(code, toasts + 1, ShadowToast.shownToastCount());
            assertEquals(device.activity.getString(R.string.roomCodeMessage), ShadowToast.getTextOfLatestToast());
            assertFalse(game.searching);
        }
        channel(device, "555");
        assertTrue(game.searching);
        assertTrue(game.privateMatch);
        // a tap on the spinner cancels
        device.command("tap 60 72");
        assertFalse(game.searching);
        assertEquals(0, game.matchState);

        channel(device, "100");
        assertTrue(game.searching);
        // nobody with the code: no AI rival, and the search ends after 40 s
        until(device, null, 2600, () -> !game.searching);
        assertFalse(game.searching);
        assertFalse(game.aiMatch);

        // the next Online Match is a rated one again
        menu(device, NEW_GAME);
        assertTrue(game.searching);
        assertFalse(game.privateMatch);
    }
}
