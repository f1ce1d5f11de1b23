/*
 * Drives the toolbar, its two submenus, the quit dialog and Back through tap, fling and key
 * commands on a Device, then checks GameScreen's private fields through DeviceReport's reflection.
 * Before each test, boardShown resets the sign-in and both databases and waits until the board is
 * shown. signedOut runs again after each test because those stores and GameActivity's statics live
 * as long as the process. shown, toolbarOpen and submenuOpen read the menu state. deal turns the
 * deck into a string, so a redeal is seen as a changed string.
 */
package com.obvora.drspider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.google.android.gms.games.PlayGames;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import app.core.Card;
import app.core.SlotPool;

/**
 * The toolbar menu, its submenus, the quit dialog and Back, played on the device stand-in
 * (1080x1920 portrait). Pixels are those the stand-in reports for the slots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MenuBackTest {
    /**
     * GAME and NEW_GAME are toolbar buttons in one row with OPTION. The ROW constants are the
     * submenu's three rows, top to bottom. CLOSE shuts an open submenu but leaves the toolbar up.
     * YES and NO are the quit dialog's buttons.
     */
    static final String MENU_CLOSED = "tap 540 1872", OPTION = "tap 108 1850", GAME = "tap 324 1850",
            NEW_GAME = "tap 540 1850", ROW_TOP = "tap 540 1442", ROW_MIDDLE = "tap 540 1574",
            ROW_BOTTOM = "tap 540 1706", CLOSE = "tap 828 1308", YES = "tap 300 1104", NO = "tap 780 1104";

    /**
     * A new Device is built before each test, so only the statics reset in signedOut carry over
     * between tests.
     */
    private Device device;

    /** What a fresh process starts with: signed out, empty databases. */
    @After
    public void signedOut() {
        PlayGames.reset();
        FirebaseDatabase.reset();
        FirebaseFirestore.reset();
        // These statics outlive the activity, so without this the next test would start signed in
        // under another name.
        GameActivity.signedIn = false;
        GameActivity.playerName = "Player";
    }

    @Before
    public void boardShown() throws Exception {
        // Calling it here as well makes the class's first test start signed out, whatever ran
        // earlier in the process.
        signedOut();
        device = new Device();
        device.launch();
        device.trust();
        // 300 frames take the activity past the loading screen (phase 0) to the board, phase 1.
        device.frames(300);
        assertEquals(1, game().phase);
    }

    private GameScreen game() {
        return device.activity.game;
    }

    private boolean shown(String slot) {
        // Looks up the slot index held in the named int field, then reports whether that slot of
        // the buttons pool is locked. These tests treat locked as shown and taking touches.
        SlotPool buttons = (SlotPool) DeviceReport.field(game(), "buttons");
        return buttons.slots[(Integer) DeviceReport.field(game(), slot)].locked;
    }

    private boolean toolbarOpen() {
        return (Boolean) DeviceReport.field(game(), "toolbarOpen");
    }

    private boolean submenuOpen() {
        return (Boolean) DeviceReport.field(game(), "submenuOpen");
    }

    private String deal() {
        StringBuilder s = new StringBuilder();
        // Card values are joined with commas, so two equal strings mean the same deal in the same
        // order.
        for (Object card : game().board.deck) {
            s.append(((Card) card).value).append(',');
        }
        return s.toString();
    }

    private boolean started(String action) {
        // True if any recorded event starts an activity whose text holds the action, such as
        // VIEW_LEADERBOARD.
        return device.events.stream().anyMatch(e -> e.startsWith("started activity") && e.contains(action));
    }

    @Test
    public void menuNewGameRandomDealDealsAFreshGameAndClosesTheMenu() throws Exception {
        String before = deal();
        device.command(MENU_CLOSED);
        assertTrue(toolbarOpen());
        device.command(NEW_GAME);
        // Mode 2 is the New Game submenu, whose three rows must all take touches.
        assertEquals(2, game().submenuMode);
        assertTrue(shown("menuTwoTop") && shown("panelTwoMiddleId") && shown("menuTwoBottom"));
        device.command(ROW_BOTTOM);
        // The bottom row is Random Deal: the deck differs, and the menu folds back to the single
        // menu button.
        assertNotEquals(before, deal());
        assertFalse(toolbarOpen());
        assertFalse(submenuOpen());
        assertTrue(shown("menuButtonId"));
        assertFalse(shown("menuTwoBottom") || shown("newGameButtonId"));
    }

    @Test
    public void eachSubmenuRowDoesWhatItsLabelSays() throws Exception {
        // Leaderboard signed out signs in and shows nothing
        device.command(MENU_CLOSED);
        device.command(GAME);
        device.command(ROW_MIDDLE);
        // 20 frames let the activity act on the request and finish the sign-in.
        device.frames(20);
        assertTrue(GameActivity.signedIn);
        assertFalse(started("VIEW_LEADERBOARD"));
        // Game: Leaderboard, Achievement, Channel Match
        device.command(GAME);
        device.command(ROW_MIDDLE);
        device.frames(20);
        assertTrue(started("VIEW_LEADERBOARD"));
        device.command(GAME);
        device.command(ROW_BOTTOM);
        device.frames(20);
        assertTrue(started("VIEW_ACHIEVEMENTS"));
        device.command(GAME);
        device.command(ROW_TOP);
        device.frames(20);
        assertFalse(toolbarOpen());
        // The top row closes the toolbar and opens an AlertDialog titled Channel Match. dialog-no
        // dismisses it so it doesn't cover the next taps.
        assertEquals("Channel Match", shadowOf((AlertDialog) Device.dialogShowing()).getTitle());
        device.command("dialog-no");
        // New Game: Winning Deal takes the saved deal of the suit count
        StringBuilder saved = new StringBuilder();
        for (int i = 0; i < 104; i++) {
            // Builds "0,1,…,103,", the form deal() gives for a deck whose values run 0 to 103, so
            // the middle row's result can be compared as a string.
            saved.append(i).append(',');
        }
        // The map is chosen by the unrestrictedDeal setting, so the planted deal is in the one the
        // game reads.
        Map<Object, Object> deals = GameActivity.gameState.unrestrictedDeal ? SpiderGame.savedDealsAlt1 : SpiderGame.savedDeals1;
        deals.put(saved.toString(), "");
        try {
            device.command(MENU_CLOSED);
            device.command(NEW_GAME);
            device.command(ROW_MIDDLE);
            assertEquals(saved.toString(), deal());
            assertFalse(toolbarOpen());
        } finally {
            // The map is static and outlives the test, so it is cleared even when an assertion
            // fails.
            deals.clear();
        }
    }

    @Test
    public void submenusSwitchToggleAndCloseAndFlingsMoveTheToolbar() throws Exception {
        // An upward fling opens the toolbar without a tap. The downward fling at the end closes it
        // again.
        device.command("fling 0 -6000");
        assertTrue(toolbarOpen());
        assertTrue(shown("optionsButtonId") && shown("hintButtonId") && shown("undoButtonId") && shown("gameButtonId"));
        device.command(GAME);
        assertTrue(shown("menuOneTop") && shown("menuOneMiddle") && shown("achievementSlot"));
        assertFalse(shown("menuButtonId") || shown("menuTwoTop"));
        // the other button switches the rows, the same button again closes them
        device.command(NEW_GAME);
        assertTrue(submenuOpen());
        assertTrue(shown("menuTwoTop") && !shown("menuOneTop"));
        device.command(NEW_GAME);
        assertFalse(submenuOpen());
        assertFalse(shown("menuTwoTop"));
        device.command(GAME);
        device.command(CLOSE);
        assertFalse(submenuOpen());
        assertTrue(shown("menuButtonId") && !shown("menuOneTop") && !shown("closeSubmenuButtonId"));
        assertTrue(toolbarOpen());
        device.command("fling 0 6000");
        assertFalse(toolbarOpen());
        assertFalse(shown("gameButtonId"));
    }

    @Test
    public void newGameRowsAreIgnoredDuringAMatch() throws Exception {
        device.command(MENU_CLOSED);
        device.command(NEW_GAME);
        String before = deal();
        // matchState is set straight on the field, with no real match. With 4 or 5 in it, neither
        // row deals, and both menus stay open.
        game().matchState = 4;
        device.command(ROW_BOTTOM);
        game().matchState = 5;
        device.command(ROW_MIDDLE);
        assertEquals(before, deal());
        assertTrue(submenuOpen());
        assertTrue(toolbarOpen());
    }

    @Test
    public void backOnTheBoardOpensTheQuitDialogOncePerPress() throws Exception {
        // Back on the board doesn't finish the activity. It moves to phase 10, the quit dialog the
        // game draws with its own yes and no slots.
        device.command("key BACK");
        assertEquals(10, game().phase);
        assertFalse(device.activity.isFinishing());
        assertTrue(shown("yesSlot") && shown("noSlot"));
        device.command(NO);
        assertEquals(1, game().phase);
        assertTrue(shown("menuButtonId"));
        // Each press opens the dialog afresh after No returned to phase 1.
        device.command("key BACK");
        assertEquals(10, game().phase);
        // Yes and No are drawn from half a second on
        device.frames(30);
        device.command(YES);
        assertTrue(device.activity.isFinishing());
        assertEquals(Device.DESTROYED, device.state);
    }

    @Test
    public void backLeavesOptionsAndASearchAndEndsTheActivityFromTheQuitDialog() throws Exception {
        device.command(MENU_CLOSED);
        device.command(OPTION);
        // Phase 5 is the options screen. Back returns to the board.
        assertEquals(5, game().phase);
        device.command("key BACK");
        assertEquals(1, game().phase);
        // New Game's Online Match signs in first, then searches
        device.command(MENU_CLOSED);
        device.command(NEW_GAME);
        device.command(ROW_TOP);
        device.frames(20);
        device.command(MENU_CLOSED);
        device.command(NEW_GAME);
        device.command(ROW_TOP);
        device.frames(20);
        assertTrue(game().searching);
        // Back during a search cancels it, clears matchState to 0 and opens the quit dialog, all
        // in the same press.
        device.command("key BACK");
        assertFalse(game().searching);
        assertEquals(0, game().matchState);
        assertEquals(10, game().phase);
        // Back while the quit dialog shows ends the activity.
        device.command("key BACK");
        assertEquals(Device.DESTROYED, device.state);
    }

    @Test
    public void loadingScreenShowsATipThenTheBoardWhereThePackageCheckStaysInForce() throws Exception {
        // Without trust the package check applies after the restart. The board is still reached
        // (phase 1), but the activity ends.
        device.trusted = false;
        device.command("restart");
        device.frames(30);
        assertEquals(0, game().phase);
        assertFalse(game().tipText.isEmpty());
        device.frames(300);
        assertEquals(1, game().phase);
        assertEquals(Device.DESTROYED, device.state);
        // Back on the loading screen ends the activity
        device.command("restart");
        device.frames(30);
        // Back on the loading screen ends the activity while the phase is still 0.
        device.command("key BACK");
        assertEquals(0, game().phase);
        assertEquals(Device.DESTROYED, device.state);
    }
}
