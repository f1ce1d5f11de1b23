package com.obvora.drspider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.Card;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SaveResumeTest {
    // A one-suit deck (indexes into the 104 one-suit cards) laid out so that PLAY wins it: 50
    // moves that turn up the card below and collect four runs, then five deals, each followed by
    // moves that collect a run.
    static final String DECK = "32,36,40,44,48,49,24,28,33,37,41,45,0,4,8,12,16,20,13,17,21,25,29,50,"
            + "30,34,38,42,46,9,14,18,22,26,47,1,5,2,6,51,3,7,10,100,31,35,39,43,96,11,15,19,23,27,"
            + "88,84,80,76,72,68,64,92,60,56,101,97,93,89,85,81,77,52,73,69,65,61,57,53,102,98,94,90,"
            + "86,82,74,70,66,62,78,58,54,103,99,95,87,83,79,75,71,67,63,91,59,55";
    // "ab" moves column a's top card onto column b, "D" deals from the stock.
    static final String PLAY = "10 10 10 10 10 10 20 20 20 20 20 20 43 43 43 43 43 53 53 53 53 53 63 63 "
            + "87 87 87 87 87 97 97 97 97 97 67 67 01 01 01 01 01 31 31 31 31 31 71 71 71 67 D "
            + "07 17 27 37 47 57 67 87 97 D 10 20 30 40 50 60 80 90 D 10 20 30 54 64 74 84 94 D "
            + "04 14 24 34 54 64 87 97 D 07 17 27 37 47 57 67 87 97";

    private Device device;

    @Before
    public void launch() {
        device = new Device();
        device.trust();
        device.launch();
        device.frames(300);
    }

    private SpiderGame board() {
        return device.activity.game.board;
    }

    /** Columns top to bottom (## face down), stacks, deals, score and moves. */
    private static String show(SpiderGame board) {
        StringBuilder text = new StringBuilder();
        for (int c = 0; c < 10; c++) {
            for (int r = 0; r < board.getColumnHeight(c); r++) {
                Card card = board.columns[c][r];
                text.append(card.faceUp ? card.rank + "/" + card.suit : "##").append(' ');
            }
            text.append('|');
        }
        return text + " stacks " + board.completedSets + " deals " + board.dealsUsed
                + " score " + board.score + " moves " + board.moves;
    }

    /** The next start restores DECK with no moves, as the loading screen would a stored game. */
    private void restartOnDeck() {
        device.stop();
        GameActivity.gameState.notation.dealCode = DECK;
        GameActivity.gameState.notation.count = 0;
        device.restart();
        device.frames(300);
    }

    /** Plays the first steps of PLAY on the board in play with the calls a touch ends in. */
    private void play(int steps) {
        SpiderGame board = board();
        String[] all = PLAY.split(" ");
        for (int i = 0; i < steps; i++) {
            if (all[i].equals("D")) {
                board.dealRow(true);
            } else {
                int from = all[i].charAt(0) - '0';
                board.selectCard(from, board.getColumnHeight(from) - 1);
                board.moveSelectionTo(all[i].charAt(1) - '0');
                board.clearSelection();
            }
            if (board.collectAnyRun(true) != -1) {
                board.updateScore();
            }
        }
    }

    @Test
    public void stoppedGameComesBackOnTheNextStart() throws Exception {
        assertEquals(1, device.activity.game.phase);
        assertEquals(0, board().moves);
        // a card of the random deal (it moves or shakes), then the stock
        device.command("tap 270 345");
        device.frames(60);
        device.command("tap 1008 96");
        device.frames(300);
        assertEquals(1, board().dealsUsed);
        String before = show(board());
        float time = board().playerStats.elapsedTime;

        device.restart();
        device.frames(300);
        assertEquals(1, device.activity.game.phase);
        assertEquals(before, show(board()));
        // the clock goes on from the whole seconds stored
        float now = board().playerStats.elapsedTime;
        assertTrue(now + " after " + time, now >= (int) time && now < time + 3f);

        // the restored game keeps its record for the next stop
        device.restart();
        device.frames(300);
        assertEquals(before, show(board()));

        // a stop on the loading screen, before the game is restored, keeps it too
        device.restart();
        device.frames(60);
        assertEquals(0, device.activity.game.phase);
        device.stop();
        device.restart();
        device.frames(300);
        assertEquals(before, show(board()));
    }

    @Test
    public void replayBringsBackDealsRevealsAndCollectedRuns() {
        restartOnDeck();
        // four runs collected by moves that turn up cards, a deal, moves onto the dealt cards
        play(57);
        SpiderGame board = board();
        assertEquals(4, board.completedSets);
        assertEquals(1, board.dealsUsed);
        String before = show(board);

        device.restart();
        device.frames(300);
        assertEquals(1, device.activity.game.phase);
        assertEquals(before, show(board()));
    }

    @Test
    public void storedGameAlreadyWonIsNotOfferedAgain() {
        restartOnDeck();
        play(PLAY.split(" ").length);
        assertTrue(board().isWon());

        device.restart();
        device.frames(300);
        // a fresh deal on the board, not the won game and its win panel
        assertEquals(1, device.activity.game.phase);
        assertEquals(0, board().completedSets);
        assertEquals(0, board().dealsUsed);
        assertEquals(0, board().moves);
    }
}
