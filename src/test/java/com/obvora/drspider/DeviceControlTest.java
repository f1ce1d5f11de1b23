/*
 * Drives the card game end to end under Robolectric through Device, which launches the activity,
 * runs frames and takes key, tap and rotate commands as text. Each test calls start first, then
 * reads GameScreen fields by name through DeviceReport.field to find the focus, button ids and
 * slots, and checks the board after each step. Points are given in world units and turned into
 * surface pixels by tap, using the world width of the current layout.
 */
package com.obvora.drspider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.Card;
import app.core.CardSlot;
import app.core.SlotPool;

/**
 * The D-pad on a TV, rotation on a phone, driven through the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DeviceControlTest {
    private Device device;
    private GameScreen game;

    /**
     * The TV property is set only around the Device constructor and cleared in finally, so it
     * cannot leak into later tests.
     */
    private void start(boolean tv) {
        if (tv) {
            System.setProperty("device.tv", "true");
        }
        try {
            device = new Device();
        } finally {
            System.clearProperty("device.tv");
        }
        device.launch();
        device.trust();
        device.frames(300);
        game = device.activity.game;
        assertEquals(1, game.phase);
    }

    private int id(String field) {
        return (Integer) DeviceReport.field(game, field);
    }

    private int focus() {
        return id("focusSlot");
    }

    private CardSlot slot(int id) {
        return ((SlotPool) DeviceReport.field(game, "buttons")).slots[id];
    }

    private void key(String name) throws Exception {
        device.command("key " + name);
    }

    /**
     * A raw DPAD_CENTER event with a chosen action lets a press and a release be sent apart, so a
     * selection can be held while the focus moves.
     */
    private void center(int action) {
        long now = SystemClock.uptimeMillis();
        device.activity.dispatchKeyEvent(new KeyEvent(now, now, action, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        device.frames(3);
    }

    /** A touch at a world point, the world being worldWidth units across the surface. */
    private void tap(float x, float y, float worldWidth) throws Exception {
        // The world is centred on the surface: with worldWidth 800 on a 1600-pixel surface, scale
        // is 2, world x 0 lands at pixel 800 and world y 0 at half the surface height.
        float scale = device.surfaceWidth / worldWidth;
        device.command("tap " + (x + worldWidth / 2) * scale + " " + (y * scale + device.surfaceHeight / 2f));
    }

    private void tapLastCard(int column, float worldWidth) throws Exception {
        CardSlot strip = slot(game.columnOrder[column]);
        float top = strip.y - strip.halfH;
        float bottom = strip.y + strip.halfH;
        // The tap lands midway between the last card's top edge, the strip top plus that card's
        // offset, and the strip's bottom.
        tap(strip.x, (top + game.cardOffsets[column][height(column) - 1] + bottom) / 2, worldWidth);
    }

    private int height(int column) {
        return game.board.getColumnHeight(column);
    }

    private Card last(int column) {
        return game.board.columns[column][height(column) - 1];
    }

    /**
     * A column whose last card can go onto another column's last card, and that column; the stock
     * deals until there is one.
     */
    private int[] move(float worldWidth) throws Exception {
        while (true) {
            for (int from = 0; from < 10; from++) {
                for (int to = 0; to < 10; to++) {
                    if (to != from && last(to).canFollow(last(from), true)) {
                        return new int[] {from, to};
                    }
                }
            }
            // Five deals at most: once they are used up without a move, the assertion fails
            // instead of the loop running on.
            assertTrue(game.board.dealsUsed < 5);
            CardSlot stock = slot(id("dealButtonId"));
            tap(stock.x, stock.y, worldWidth);
            device.frames(60);
        }
    }

    @Test
    public void dpadCarriesACardToAnotherColumnOnTv() throws Exception {
        start(true);
        assertTrue(game.tvMode);
        int[] move = move(800);
        Card card = last(move[0]);
        int moves = game.board.recorder.count;
        // Focus starts on columnOrder[0] and each right press steps one column, so move[0] presses
        // reach column move[0].
        for (int i = 0; i < move[0]; i++) {
            key("DPAD_RIGHT");
        }
        assertEquals(game.columnOrder[move[0]], focus());
        // The focus enters a column on its first face-up card; down steps to the last one.
        for (int row = height(move[0]) - 1; game.board.columns[move[0]][row - 1].faceUp; row--) {
            key("DPAD_DOWN");
        }
        center(KeyEvent.ACTION_DOWN);
        assertTrue(game.board.hasSelection);
        // The index wraps modulo 10, so a target left of the source is reached by going right past
        // column 9.
        for (int i = move[0]; i != move[1]; i = (i + 1) % 10) {
            key("DPAD_RIGHT");
        }
        assertEquals(game.columnOrder[move[1]], focus());
        center(KeyEvent.ACTION_UP);
        device.frames(40);
        assertSame(card, last(move[1]));
        assertEquals(moves + 1, game.board.recorder.count);

        key("BUTTON_L1");
        device.frames(40);
        assertSame(card, last(move[0]));
    }

    @Test
    public void rotationKeepsTheGameAndTouchesFollowTheLayout() throws Exception {
        start(false);
        // Portrait uses a world 450 units wide and landscape 800; these are the widths passed to
        // move and tap.
        assertEquals(450f, (Float) DeviceReport.field(game, "viewWidth"), 0f);
        int[] move = move(450);
        Card[] tops = new Card[10];
        for (int c = 0; c < 10; c++) {
            tops[c] = last(c);
        }
        int moves = game.board.recorder.count;

        device.command("rotate");
        assertFalse(game.portraitLayout);
        assertEquals(800f, (Float) DeviceReport.field(game, "viewWidth"), 0f);
        // The rotation keeps the same GameScreen and every column's last card, so the move found
        // before it still applies.
        assertSame(game, device.activity.game);
        for (int c = 0; c < 10; c++) {
            assertSame(tops[c], last(c));
        }
        // A single tap moves the card with no target given, so the destination column is searched
        // for afterwards instead of assumed to be move[1].
        tapLastCard(move[0], 800);
        device.frames(40);
        assertEquals(moves + 1, game.board.recorder.count);
        int to = 0;
        while (last(to) != tops[move[0]]) {
            to++;
        }
        assertTrue(game.board.columns[to][height(to) - 2].canFollow(tops[move[0]], true));

        device.command("rotate");
        assertTrue(game.portraitLayout);
        assertSame(tops[move[0]], last(to));
    }

    @Test
    public void columnsWrapAndLeadToTheStockAndTheMenuButton() throws Exception {
        start(true);
        int[] columns = game.columnOrder;
        assertEquals(columns[0], focus());
        key("DPAD_LEFT");
        assertEquals(columns[9], focus());
        key("DPAD_RIGHT");
        assertEquals(columns[0], focus());
        key("DPAD_LEFT");
        // Down steps past the one face-up card and leaves column 9 for the stock.
        key("DPAD_DOWN");
        assertEquals(id("dealButtonId"), focus());
        key("DPAD_RIGHT");
        assertEquals(id("menuButtonId"), focus());
        // Up from the menu button goes to columns[5], while up from the stock, further down, goes
        // to columns[9].
        key("DPAD_UP");
        assertEquals(columns[5], focus());
        key("DPAD_DOWN");
        assertEquals(id("menuButtonId"), focus());
        key("DPAD_LEFT");
        assertEquals(id("dealButtonId"), focus());
        key("DPAD_UP");
        assertEquals(columns[9], focus());
    }

    @Test
    public void toolbarOpensOnCenterAndItsButtonsRing() throws Exception {
        start(true);
        // Two lefts wrap from column 0 to 9 and then 8; down from column 8 leads to the menu
        // button, where from 9 it led to the stock.
        key("DPAD_LEFT");
        key("DPAD_LEFT");
        key("DPAD_DOWN");
        int menu = id("menuButtonId");
        assertEquals(menu, focus());
        key("DPAD_CENTER");
        assertTrue((Boolean) DeviceReport.field(game, "toolbarOpen"));
        assertEquals(menu, focus());
        // While the toolbar is open the stock is out of reach.
        key("DPAD_RIGHT");
        assertEquals(menu, focus());
        key("DPAD_DOWN");
        assertEquals(id("newGameButtonId"), focus());
        String[] ring = {"hintButtonId", "undoButtonId", "optionsButtonId", "gameButtonId", "newGameButtonId"};
        for (String next : ring) {
            key("DPAD_RIGHT");
            assertEquals(next, id(next), focus());
        }
        key("DPAD_LEFT");
        key("DPAD_LEFT");
        assertEquals(id("optionsButtonId"), focus());
        key("DPAD_CENTER");
        // Center on options opens phase 5 with the focus on its back button, so the first down
        // press wraps round to music.
        assertEquals(5, game.phase);
        assertEquals(id("optionsBackButtonId"), focus());
        // On a TV the orientation rows are hidden: down goes from Unrestricted Deal to Help.
        String[] rows = {"musicButtonId", "soundButtonId", "oneSuitButtonId", "twoSuitButtonId",
                "fourSuitButtonId", "unrestrictedDealButtonId", "helpButtonId", "optionsBackButtonId"};
        for (String next : rows) {
            key("DPAD_DOWN");
            assertEquals(next, id(next), focus());
        }
        assertFalse(slot(id("orientation0ButtonId")).locked);
        key("DPAD_UP");
        assertEquals(id("helpButtonId"), focus());
        key("BACK");
        assertEquals(1, game.phase);
        assertEquals(game.columnOrder[0], focus());
    }

    @Test
    public void quitDialogTakesTheFocusOnTv() throws Exception {
        start(true);
        key("BACK");
        assertEquals(10, game.phase);
        // The quit dialog, phase 10, opens with yes focused; left moves to no, and center on no
        // closes it.
        assertEquals(id("yesSlot"), focus());
        key("DPAD_LEFT");
        assertEquals(id("noSlot"), focus());
        key("DPAD_CENTER");
        assertEquals(1, game.phase);
        assertEquals(game.columnOrder[0], focus());
        key("BACK");
        key("DPAD_CENTER");
        assertTrue(device.activity.isFinishing());
    }
}
