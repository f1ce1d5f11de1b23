package com.obvora.drspider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.Card;
import app.core.CardSlot;
import app.core.SlotPool;

/**
 * A solo deal played on the device stand-in through GameActivity and GameScreen. The deal comes in
 * by the program's own resume path: while the title shows, GameActivity.gameState holds the
 * settings and a saved game of a known deck code with no moves, as GameScreen.saveProgress keeps
 * it, and the end of loading (GameScreen.restoreState) loads that deck with SpiderGame.loadDeck.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SoloGameTest {
    /**
     * One suit, won in 51 moves: columns 0-4 show kings and 5-9 sevens, the five deals lay Q..8 on
     * the kings and 6..2 on the sevens, an ace lies under each seven, and the cards left, turned up
     * column by column from 8 down to 0, fall onto the three kings under column 9's ace.
     */
    static final String WIN_DEAL = "A2345K 6789TK JQA23K 45678K 9TJQK A23A7 456A7 789A7 TJQA7 KKKA7"
            + " QQQQQ66666 JJJJJ55555 TTTTT44444 9999933333 8888822222";

    Device device;
    GameScreen game;
    SpiderGame board;

    /**
     * The deck code that deals these cards: bottom to top, column after column, then the stock.
     * A capital is a spade, a small letter a heart (two suits), '?' and the cards past the end are
     * the lowest cards left.
     */
    static String deckCode(String cards) {
        cards = cards.replace(" ", "");
        List<Integer> left = new ArrayList<>();
        for (int i = 0; i < 104; i++) left.add(i);
        int[] code = new int[104];
        for (int i = 0; i < cards.length(); i++) {
            char c = cards.charAt(i);
            if (c == '?') continue;
            int r = "A23456789TJQK".indexOf(Character.toUpperCase(c));
            int[] order = Character.isLowerCase(c) ? new int[] {2, 3, 54, 55} : new int[] {0, 1, 52, 53, 2, 3, 54, 55};
            int k = 0;
            while (!left.contains(r * 4 + order[k])) k++;
            code[i] = r * 4 + order[k];
            left.remove((Integer) code[i]);
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 104; i++) {
            out.append(i > 0 ? "," : "").append(i < cards.length() && cards.charAt(i) != '?' ? code[i] : left.remove(0));
        }
        return out.toString();
    }

    private void start(String cards, int suits, boolean unrestrictedDeal) {
        device = new Device();
        device.launch();
        GameActivity.gameState.cardSuit = suits;
        GameActivity.gameState.unrestrictedDeal = unrestrictedDeal;
        GameActivity.gameState.notation.dealCode = deckCode(cards);
        device.trust();
        device.frames(300);
        game = device.activity.game;
        board = game.board;
        assertEquals(1, game.phase);
    }

    private CardSlot slot(int id) {
        return ((SlotPool) DeviceReport.field(game, "buttons")).slots[id];
    }

    private String pixel(float x, float y) {
        return DeviceReport.pixel(game, device.activity.getGraphics(), x, y).replaceAll("[(),]", " ").trim();
    }

    /** The middle of the visible strip of a card, as the device report places it. */
    private String at(int c, int row) {
        CardSlot s = slot(game.columnOrder[c]);
        float top = s.y - s.halfH;
        float bottom = row + 1 < board.getColumnHeight(c) ? top + game.cardOffsets[c][row + 1] : s.y + s.halfH;
        return pixel(s.x, (top + game.cardOffsets[c][row] + bottom) / 2);
    }

    private void tap(String where) throws Exception {
        device.command("tap " + where);
        device.frames(40);
    }

    private void tapSlot(String field) throws Exception {
        CardSlot s = slot((Integer) DeviceReport.field(game, field));
        tap(pixel(s.x, s.y));
    }

    private Card top(int c) {
        return board.columns[c][board.getColumnHeight(c) - 1];
    }

    @Test
    public void soloDealIsPlayedFromTheFreshBoardToTheWinPanelAndANewGame() throws Exception {
        start(WIN_DEAL, 1, true);
        for (int c = 0; c < 10; c++) {
            assertEquals(c < 4 ? 6 : 5, board.getColumnHeight(c));
            for (int r = 0; r < board.getColumnHeight(c); r++) assertEquals(r == board.getColumnHeight(c) - 1, board.columns[c][r].faceUp);
        }
        assertEquals("500", board.scoreText);
        assertEquals("0", board.movesText);
        float time = board.playerStats.elapsedTime;
        device.frames(30);
        assertTrue(board.playerStats.elapsedTime > time);

        // five deals from the stock, one card up on every column; a sixth tap deals nothing
        for (int i = 0; i < 6; i++) tapSlot("dealButtonId");
        assertEquals(5, board.dealsUsed);
        assertEquals(11, board.getColumnHeight(0));
        assertEquals(1, top(9).rank);
        assertTrue(top(9).faceUp);
        assertEquals("5", board.movesText);

        // a run dropped where it does not fit flies back; onto the 8 it moves, the ace turns up
        device.command("drag " + at(6, 4) + " " + at(9, 9));
        assertEquals(10, board.getColumnHeight(6));
        assertFalse(board.hasSelection);
        assertEquals("5", board.movesText);
        device.command("drag " + at(5, 4) + " " + at(0, 10));
        device.frames(30);
        assertEquals(17, board.getColumnHeight(0));
        assertEquals(4, board.getColumnHeight(5));
        assertTrue(top(5).faceUp);
        assertEquals("494", board.scoreText);

        // a tapped ace goes to the king run it completes, not to column 6's 2 scanned first,
        // and the run flies to the completed stacks
        device.command("tap " + at(5, 3));
        for (int i = 0; i < 40 && board.completedSets == 0; i++) device.frames(1);
        assertEquals(1, board.completedSets);
        assertTrue(game.animators[0].launched);
        assertEquals(13, game.animators[0].history.size());
        device.frames(40);
        assertEquals(5, board.getColumnHeight(0));
        assertTrue(top(0).faceUp);
        assertEquals(10, board.getColumnHeight(6));
        assertEquals("593", board.scoreText);

        for (int c = 6; c < 10; c++) tap(at(c, 4));
        for (int c = 6; c < 10; c++) tap(at(c, 3));
        assertEquals(5, board.completedSets);
        for (int c = 8; c >= 0; c--) {
            for (int n = board.getColumnHeight(c); n > 0; n--) tap(at(c, n - 1));
        }

        // the win panel: score, moves and time stand, the fireworks go off
        assertEquals(3, game.phase);
        assertEquals(8, board.completedSets);
        assertEquals("51", board.movesText);
        assertEquals("1249", board.scoreText);
        time = board.playerStats.elapsedTime;
        device.frames(100);
        assertEquals(time, board.playerStats.elapsedTime, 0f);
        assertTrue(((int[]) DeviceReport.field(game, "burstCount"))[0] > 0);

        // the rate dialog raised at the win is answered first; New Game deals afresh
        device.command("dialog-no");
        tapSlot("leftSlot");
        assertEquals(1, game.phase);
        assertEquals(0, board.completedSets);
        assertEquals(0, board.dealsUsed);
        assertEquals("500", board.scoreText);
        assertEquals(6, board.getColumnHeight(0));
        assertEquals(5, board.getColumnHeight(9));
    }

    @Test
    public void tapPicksSameSuitThenAnyThenAnEmptyColumnAndTheStockWaitsForEmptyColumns() throws Exception {
        // two suits, Unrestricted Deal off; column 5 holds 8-9-10-J-Q of spades
        start("?????K ?????K ?????Q ?????3 ????2 89TJQ ????k ????4 ???Aj ????5", 2, false);
        assertEquals(2, board.suitCount);

        // a king with nowhere to go shakes and stays
        device.command("tap " + at(1, 5));
        assertTrue((Boolean) DeviceReport.field(game, "shakeActive"));
        assertEquals(6, board.getColumnHeight(1));
        assertEquals("0", board.movesText);
        device.frames(40);

        // the jack of hearts finds only the queen of spades on column 2
        tap(at(8, 4));
        assertEquals(1, top(2).suit);
        assertEquals(10, top(2).rank);

        // the queen of spades passes the king of hearts on column 6 for the king of spades
        tap(at(5, 4));
        assertEquals(5, board.getColumnHeight(6));
        assertEquals(7, board.getColumnHeight(0));
        for (int i = 0; i < 4; i++) tap(at(5, board.getColumnHeight(5) - 1));
        assertEquals(0, board.getColumnHeight(5));
        assertEquals(11, board.getColumnHeight(0));

        // with column 5 empty the stock is refused and the empty columns blink
        tapSlot("dealButtonId");
        assertEquals(0, board.dealsUsed);
        assertTrue((Boolean) DeviceReport.field(game, "emptyBlink"));
        assertEquals("6", board.movesText);

        // a king now goes to the empty column, and the stock deals again
        tap(at(1, 5));
        assertEquals(12, top(5).rank);
        assertEquals(5, board.getColumnHeight(1));
        tapSlot("dealButtonId");
        assertEquals(1, board.dealsUsed);
        assertEquals(2, board.getColumnHeight(5));
    }
}
