package com.obvora.drspider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Card;
import app.game.GameState;

@RunWith(RobolectricTestRunner.class)
public class SpiderGameTest {
    private SpiderGame game;

    @Before
    public void setUp() {
        GameActivity.gameState = new GameState("");
        game = new SpiderGame();
        game.setMoves(0);
    }

    private static Card card(int suit, int rank, boolean faceUp) {
        Card c = new Card((byte) suit, (short) rank, (short) 0);
        c.faceUp = faceUp;
        return c;
    }

    private void column(int col, Card... cards) {
        for (int i = 0; i < cards.length; i++) game.columns[col][i] = cards[i];
        game.updateColumnHeights();
    }

    private static String identityCode() {
        StringBuilder code = new StringBuilder("0");
        for (int i = 1; i < 104; i++) code.append(',').append(i);
        return code.toString();
    }

    @Test
    public void runsFollowRankAndSuitAndOnlyTheirHeadIsSelected() {
        // canFollow: one rank lower, of any suit unless sameSuit is asked
        Card five = card(0, 4, true);
        assertTrue(five.canFollow(card(1, 3, true), false));
        assertFalse(five.canFollow(card(1, 3, true), true));
        assertTrue(five.canFollow(card(0, 3, true), true));
        assertFalse(five.canFollow(card(0, 2, true), false));
        assertFalse(five.canFollow(null, false));

        // checkRun: the last card's rank, -2 for one card, -1 when face down, broken or empty
        column(0, card(0, 9, false), card(0, 8, true), card(0, 7, true), card(0, 6, true));
        column(1, card(0, 8, true), card(1, 7, true));
        column(2, card(0, 8, true), card(0, 6, true));
        assertEquals(6, game.checkRun(0, 1));
        assertEquals(-2, game.checkRun(0, 3));
        assertEquals(-1, game.checkRun(0, 0));
        assertEquals(-1, game.checkRun(0, 4));
        assertEquals(-1, game.checkRun(0, -1));
        assertEquals(-1, game.checkRun(1, 0));
        assertEquals(-1, game.checkRun(2, 0));

        // selectCard: a run's head only, and one selection at a time
        assertFalse(game.selectCard(1, 0));
        assertFalse(game.hasSelection);
        assertTrue(game.selectCard(0, 1));
        assertEquals(0, game.selColumn);
        assertEquals(1, game.selRow);
        assertFalse(game.selectCard(0, 2));
        assertEquals(1, game.selRow);
    }

    @Test
    public void selectedRunMovesOntoOneRankHigherOrAnEmptyColumn() {
        column(0, card(0, 12, false), card(0, 7, true), card(0, 6, true));
        column(1, card(1, 8, true));
        column(2, card(0, 4, true));

        // refused: the destination's top card is not one rank higher; nothing changes
        assertTrue(game.selectCard(0, 1));
        assertEquals(-1, game.moveSelectedRun(2, true));
        assertEquals(3, game.getColumnHeight(0));
        assertEquals(1, game.getColumnHeight(2));
        assertEquals(0, game.moves);
        assertEquals(0, game.recorder.count);

        // onto a card one rank higher of another suit: the card above turns up, moves +1, score -1
        assertEquals(101, game.moveSelectedRun(1, true));
        assertEquals(1, game.getColumnHeight(0));
        assertTrue(game.columns[0][0].faceUp);
        assertEquals(3, game.getColumnHeight(1));
        assertEquals(6, game.columns[1][2].rank);
        assertEquals(1, game.moves);
        assertEquals("499", game.scoreText);
        // recorded as (from 0+10, to 1+10, row 1, landing row 1, revealed)
        assertEquals(1, game.recorder.count);
        assertEquals(111102011, game.recorder.records[0]);

        // onto an empty column: lands at row 0, nothing to reveal
        game.clearSelection();
        assertEquals(-1, game.moveSelectedRun(3, true));
        assertTrue(game.selectCard(1, 1));
        assertEquals(300, game.moveSelectedRun(3, true));
        assertEquals(1, game.getColumnHeight(1));
        assertEquals(2, game.getColumnHeight(3));
        assertEquals(7, game.columns[3][0].rank);
        assertEquals(2, game.moves);
        assertEquals("498", game.scoreText);
        assertEquals(121302000, game.recorder.records[1]);
    }

    @Test
    public void deckCodeDealsTheTableauAndStockDealsFiveRows() {
        // loadDeck: cards in code order, 6,6,6,6 then 5s, only the top card face up
        String code = identityCode();
        game.loadDeck(code, 1);
        int[] heights = {6, 6, 6, 6, 5, 5, 5, 5, 5, 5};
        for (int i = 0; i < 10; i++) assertEquals(heights[i], game.getColumnHeight(i));
        assertSame(game.allCards.get(5), game.columns[0][5]);
        assertTrue(game.columns[0][5].faceUp);
        assertFalse(game.columns[0][4].faceUp);
        assertSame(game.allCards.get(53), game.columns[9][4]);
        assertEquals(code, game.getDeckCode());

        // the 2- and 4-suit codes draw on their own card sets
        SpiderGame two = new SpiderGame();
        two.loadDeck(code, 2);
        assertEquals(1, two.columns[0][2].suit);
        SpiderGame four = new SpiderGame();
        four.loadDeck(code, 4);
        assertEquals(3, four.columns[0][3].suit);

        // dealRow 2: refused while a column is empty, nothing dealt
        Card[] saved = game.columns[9].clone();
        for (int j = 0; j < 5; j++) game.columns[9][j] = null;
        game.updateColumnHeights();
        assertEquals(2, game.dealRow(true));
        assertEquals(0, game.dealsUsed);
        assertEquals(6, game.getColumnHeight(0));
        assertEquals(0, game.moves);

        // Unrestricted Deal deals onto the empty column too: 3, one card up on each column
        game.useAltDeals = true;
        assertEquals(3, game.dealRow(true));
        assertSame(game.allCards.get(54), game.columns[0][6]);
        assertTrue(game.columns[0][6].faceUp);
        assertSame(game.allCards.get(63), game.columns[9][0]);
        assertEquals(1, game.moves);
        assertEquals(20001000, game.recorder.records[0]);

        // five deals in all, then 1
        System.arraycopy(saved, 0, game.columns[9], 1, 5);
        game.updateColumnHeights();
        game.useAltDeals = false;
        for (int n = 2; n <= 5; n++) assertEquals(3, game.dealRow(true));
        assertSame(game.allCards.get(103), game.columns[9][9]);
        assertEquals(1, game.dealRow(true));
        assertEquals(5, game.dealsUsed);
        assertEquals(11, game.getColumnHeight(0));
    }

    @Test
    public void completeRunIsCollectedScoredAndEightStacksWin() {
        // a King-to-Ace run with one suit break is not collected
        Card[] mixed = new Card[13];
        for (int k = 0; k < 12; k++) mixed[k] = card(0, 12 - k, true);
        mixed[12] = card(1, 0, true);
        column(2, mixed);
        assertEquals(-1, game.collectCompleteRun(2, true, false));

        Card[] run = new Card[14];
        run[0] = card(1, 3, false);
        for (int k = 0; k < 13; k++) run[k + 1] = card(0, 12 - k, true);
        column(4, run);

        // hidden: found but left in place
        assertEquals(401, game.collectCompleteRun(4, false, true));
        assertEquals(14, game.getColumnHeight(4));
        assertNull(game.stacks[0][0]);

        // collected into the first stack, the card above turned up, recorded as (4+10, stack 0, row 1)
        assertEquals(401, game.collectAnyRun(true));
        assertEquals(1, game.getColumnHeight(4));
        assertTrue(game.columns[4][0].faceUp);
        assertEquals(12, game.stacks[0][0].rank);
        assertEquals(0, game.stacks[0][12].rank);
        assertEquals(1, game.completedSets);
        assertEquals(150002001, game.recorder.records[0]);

        // score: 500 + 100 a set - 1 a move, never below 0
        game.updateScore();
        assertEquals(600, game.score);
        assertEquals("600", game.scoreText);
        game.recordMove();
        assertEquals("599", game.scoreText);
        game.setMoves(700);
        assertEquals(0, game.score);
        assertEquals("0", game.scoreText);

        // isWon only with all eight stacks, and then keeps the deck code
        assertFalse(game.isWon());
        for (int s = 1; s < 8; s++) game.stacks[s][0] = card(0, 12, true);
        game.deck.addAll(game.allCards);
        assertTrue(game.isWon());
        assertEquals(identityCode(), game.deckCode);
    }
}
