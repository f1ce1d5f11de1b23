/*
 * Drives undo and hints through device commands and compares the board before and after. start()
 * can plant an EventRecorder holding a deck code and recorded moves into
 * GameActivity.gameState.notation before trust(), so loading resumes that deal with those moves
 * replayed; deck() builds one-suit codes with chosen ranks at chosen tableau positions. Hints come
 * from BUTTON_R1 or a tap sequence and fill game.hintMoves; undo comes from BUTTON_L1, a fling or
 * a toolbar tap, and the columns() snapshot shows whether an undo restores the board exactly.
 */
package com.obvora.drspider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.Card;
import app.core.SlotIndices;
import app.core.SlotPool;
import app.game.EventRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UndoHintTest {
    /**
     * Ranks count from 0 for the ace, so 12 is the king and 11 the queen.
     */
    private static final int K = 12, Q = 11;
    private Device device;
    private GameScreen game;
    private SpiderGame board;

    /** Starts the game; a saved deal (and the moves saved records) is resumed by the board. */
    private void start(String savedDeal, EventRecorder saved) {
        device = new Device();
        device.launch();
        // The recorder is planted before trust() and the later frames, so the board picks it up
        // when loading ends; with null the test plays whatever deal the launch produces.
        if (savedDeal != null) {
            GameActivity.gameState.notation = saved;
            saved.dealCode = savedDeal;
        }
        device.frames(120);
        device.trust();
        device.frames(150);
        game = device.activity.game;
        board = game.board;
        assertEquals(1, game.phase);
    }

    /** Deck positions: column c, row r of the tableau, and the face-up top of each column. */
    private static int at(int c, int r) {
        // Columns 0-3 hold six cards and 4-9 five, so column 4 starts at 24; for example at(9, 4)
        // is 24 + 25 + 4 = 53, the last tableau card.
        return c < 4 ? 6 * c + r : 24 + 5 * (c - 4) + r;
    }

    /**
     * at(c, height - 1) for each column, the card dealt face up on top.
     */
    private static final int[] TOPS = {5, 11, 17, 23, 28, 33, 38, 43, 48, 53};

    /** A one-suit deck code (value v has rank v % 52 / 4) with these ranks here, the rest in order. */
    private static String deck(int[] positions, int... ranks) {
        Integer[] deck = new Integer[104];
        List<Integer> rest = new ArrayList<>();
        for (int v = 0; v < 104; v++) rest.add(v);
        for (int i = 0; i < ranks.length; i++) {
            int rank = ranks[i];
            // Each requested rank takes the lowest unused value of that rank: for kings 48, 49,
            // 50, 51, then 100 to 103, since 100 % 52 / 4 is also 12. Each rank has eight values,
            // so a ninth request for one rank finds none and get() throws.
            deck[positions[i]] = rest.stream().filter(v -> v % 52 / 4 == rank).findFirst().get();
            rest.remove(deck[positions[i]]);
        }
        // Positions not asked for take the remaining values in ascending order.
        for (int p = 0; p < 104; p++) if (deck[p] == null) deck[p] = rest.remove(0);
        return Arrays.stream(deck).map(String::valueOf).collect(Collectors.joining(","));
    }

    /** Each column's cards by value, face up (+) or down (-). */
    private String columns() {
        StringBuilder s = new StringBuilder();
        for (int c = 0; c < 10; c++, s.append('|')) {
            // Empty slots are null and skipped, so the string depends only on the cards present
            // and which way they face.
            for (Card card : board.columns[c]) if (card != null) s.append(card.value).append(card.faceUp ? "+ " : "- ");
        }
        return s.toString();
    }

    private Card last(int c) {
        return board.columns[c][board.getColumnHeight(c) - 1];
    }

    private void tapLast(int c) throws Exception {
        StringBuilder out = new StringBuilder();
        device.report.board(out, game, board);
        // The report's line for column c ends with the screen point of its last card, which the
        // tap then hits.
        Matcher m = Pattern.compile("c" + c + ":.*\\| last \\((\\d+),(\\d+)\\)").matcher(out);
        assertTrue(m.find());
        device.command("tap " + m.group(1) + " " + m.group(2));
    }

    private Object field(String name) {
        return DeviceReport.field(game, name);
    }

    /** Hint i moves the cards from column, row to column, row (columns are stored + 10). */
    private void assertEffect(int i, int... move) {
        SlotIndices e = game.hintMoves[i];
        // Subtracting 10 from the first and third indices turns the stored column ids back into
        // column numbers.
        assertArrayEquals(move, new int[] {e.firstIndex - 10, e.secondIndex, e.thirdIndex - 10, e.fourthIndex});
    }

    @Test
    public void undoTakesBackTheLastMove() throws Exception {
        start(null, null);
        int from = -1;
        // Looks for a column whose top card is one rank below another column's top, of any suit;
        // when none exists it taps 1008 96 to deal and tries again, giving up after five deals.
        for (int deals = 0; from < 0 && deals <= 5; deals++) {
            for (int c = 0; c < 10 && from < 0; c++) {
                for (int d = 0; d < 10; d++) if (d != c && last(d).rank == last(c).rank + 1) from = c;
            }
            if (from < 0) device.command("tap 1008 96");
            device.frames(60);
        }
        String columns = columns();
        // The move and its undo each cost one move and one point of score, so afterwards moves are
        // two higher and the score two lower, while the columns and record count are back.
        int moves = board.moves, score = Integer.parseInt(board.scoreText), count = board.recorder.count;
        tapLast(from);
        device.frames(40);
        assertEquals(count + 1, board.recorder.count);

        device.command("key BUTTON_L1");
        // The key starts an animator of type 110 at once; the board is checked only after it has
        // run 40 frames.
        assertEquals(110, game.animators[0].type);
        device.frames(40);
        assertEquals(columns, columns());
        assertEquals(count, board.recorder.count);
        // the undo counts as a move
        assertEquals(moves + 2, board.moves);
        assertEquals(String.valueOf(score - 2), board.scoreText);
    }

    @Test
    public void hintShowsTheOnlyMove() throws Exception {
        // Eight columns show kings, column 8 a 5 (rank 4) and column 9 a 6 (rank 5), so the only
        // move is column 8's card onto column 9, landing at row 5.
        start(deck(TOPS, K, K, K, K, K, K, K, K, 4, 5), new EventRecorder());
        String columns = columns();
        device.command("tap 540 1872");
        device.command("tap 756 1850");
        assertEquals(1, game.hintCount);
        assertEffect(0, 8, 4, 9, 5);
        assertEquals(1100, game.animators[0].type);
        assertEquals(1, game.animators[0].history.size());
        assertSame(board.columns[8][4], game.animators[0].history.get(0));
        // After 30 frames the hinted card is over column 9; after 60 more the flight is over,
        // hintIndex is past the single hint and the board is unchanged.
        device.frames(30);
        assertEquals(((SlotPool) field("buttons")).slots[game.columnOrder[9]].x, game.animators[0].posX, 0.01f);
        device.frames(60);
        assertFalse(game.animators[0].launched);
        assertEquals(1, game.hintIndex);
        assertEquals(columns, columns());
    }

    @Test
    public void aMoveThatCompletesARunIsHintedAloneAndUndoneWithTheRun() throws Exception {
        int[] positions = Arrays.copyOf(TOPS, 22);
        // Positions 10-21 are row 4 of columns 1-3, under their tops, then row 3 of columns 1-9.
        for (int c = 1; c < 13; c++) positions[9 + c] = c < 4 ? at(c, 4) : at(c - 3, 3);
        EventRecorder saved = new EventRecorder();
        // saved moves: K..2 onto column 0 (K..4 were tops, 3 and 2 under them), A left on column 3
        for (int c = 1; c < 10; c++) saved.record(c + 10, 10, c < 4 ? 5 : 4, 5 + c, true);
        for (int c = 1; c < 3; c++) saved.record(c + 10, 10, 4, 14 + c, true);
        // Tops are a king on column 0 and Q down to 4 on columns 1-9; the 3, 2 and ace lie under
        // columns 1-3, then kings and two queens below. The saved moves put Q..4 at rows 6-14 of
        // column 0, then the 3 and 2 at rows 15 and 16, so the ace on column 3 completes the run
        // at row 17.
        start(deck(positions, K, Q, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, K, K, K, K, K, K, K, Q, Q), saved);
        assertEquals(1, last(0).rank);
        Card ace = last(3);

        device.command("key BUTTON_R1");
        assertEquals(1, game.hintCount);
        assertEffect(0, 3, 4, 0, 17);
        device.frames(80);

        tapLast(3);
        device.frames(80);
        // The ace move and the collection of the run add two records to the eleven saved ones,
        // giving 13.
        assertEquals(1, board.completedSets);
        assertEquals(13, board.recorder.count);

        // a later move (a queen onto a king) is undone alone, over the replayed run
        tapLast(8);
        // Column 8 now shows a queen, which goes onto a king; the leftward fling undoes it, so the
        // count is 13 again.
        device.frames(40);
        device.command("fling -6000 0");
        device.frames(40);
        assertEquals(13, board.recorder.count);
        assertEquals(1, board.completedSets);
        assertEquals(Q, last(8).rank);
        int moves = board.moves;

        // the run flies back from its pile, with the move that completed it (L1 acts on key up)
        device.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L1));
        // One frame starts both animators: type 151 from the pile position for the run and type
        // 110 for the move that completed it.
        device.frames(1);
        assertEquals(151, game.animators[0].type);
        assertEquals((Float) field("pileX"), game.animators[0].posX, 0.01f);
        assertEquals((Float) field("pileY"), game.animators[0].posY, 0.01f);
        assertEquals(110, game.animators[1].type);
        device.frames(40);
        // Both records go, 13 - 2 = 11; the card under the ace is face down again and the 2 is
        // back at row 16 of column 0.
        assertEquals(11, board.recorder.count);
        assertEquals(0, board.completedSets);
        assertNull(board.stacks[0][0]);
        assertSame(ace, last(3));
        assertFalse(board.columns[3][3].faceUp);
        assertEquals(1, board.columns[0][16].rank);
        // The undo counts as one more move, and with no set complete the score is 500 less the
        // moves.
        assertEquals(moves + 1, board.moves);
        assertEquals(String.valueOf(500 - board.moves), board.scoreText);
    }

    @Test
    public void undoWaitsForEveryHintFlightAndTheDealAndNeedsARecord() throws Exception {
        int[] positions = Arrays.copyOf(TOPS, 11);
        positions[10] = at(8, 3);
        // Tops are kings, a 4 (rank 3) on column 6, a 5 on column 8 and a 6 on column 9, with a
        // queen under column 8's top at row 3.
        start(deck(positions, K, K, K, K, K, K, 3, K, 4, 5, Q), new EventRecorder());
        // With nothing recorded the undo key does nothing, so moves stay 0.
        device.command("key BUTTON_L1");
        assertEquals(0, board.moves);

        // The 5 goes onto the 6 and turns up the queen under it, giving one record.
        tapLast(8);
        device.frames(40);
        assertEquals(1, board.recorder.count);
        device.command("key BUTTON_R1");
        // Two hints: the 4 onto that 5, now at row 6 of column 9, and the queen onto column 0's
        // king.
        assertEquals(2, game.hintCount);
        assertEffect(0, 6, 4, 9, 6);
        assertEffect(1, 8, 3, 0, 6);
        assertSame(board.columns[6][4], game.animators[0].history.get(0));
        // Undo during a hint flight is ignored; the count stays 1 after each of the two presses.
        device.command("key BUTTON_L1");
        assertEquals(1, board.recorder.count);
        device.frames(70);
        assertEquals(2, game.hintIndex);
        assertSame(board.columns[8][3], game.animators[0].history.get(0));
        device.command("key BUTTON_L1");
        assertEquals(1, board.recorder.count);
        device.frames(80);

        // two deals; the toolbar Undo does nothing while the second is dealt, then takes it back
        device.command("tap 540 1872");
        // The first deal happens before the snapshot, so undoing the second must restore exactly
        // this board.
        device.command("tap 1008 96");
        device.frames(60);
        String columns = columns();
        device.command("tap 1008 96");
        // This undo tap comes while the second deal is still animating and is ignored: two deals
        // used, three records.
        device.command("tap 972 1850");
        assertEquals(2, board.dealsUsed);
        assertEquals(3, board.recorder.count);
        device.frames(60);
        // Once the deal has landed the same tap takes it back; moves are 4 from one card move, two
        // deals and the undo.
        device.command("tap 972 1850");
        assertEquals(1, board.dealsUsed);
        assertEquals(2, board.recorder.count);
        assertEquals(true, field("dealReverse"));
        assertEquals(columns, columns());
        assertEquals(4, board.moves);
    }

    @Test
    public void withNoMoveTheStockOrTheEmptyColumnsBlinkOrNoMovesIsNoticed() throws Exception {
        // Kings on eight columns and jacks on the other two leave no move, so a hint finds none
        // and the stock blinks instead.
        start(deck(TOPS, K, K, K, K, K, K, K, K, 10, 10), new EventRecorder());
        device.command("key BUTTON_R1");
        assertEquals(0, game.hintCount);
        assertTrue(game.stockBlink);

        // an empty column blinks instead, unless any deal is allowed
        for (int r = 0; r < 5; r++) board.columns[9][r] = null;
        // With column 9 emptied the stock still blinks while useAltDeals is set, since deals may
        // then go onto empty columns; clearing it makes the empty column blink instead.
        board.updateColumnHeights();
        device.command("key BUTTON_R1");
        assertTrue(game.stockBlink);
        assertEquals(false, field("emptyBlink"));
        board.useAltDeals = false;
        device.command("key BUTTON_R1");
        assertFalse(game.stockBlink);
        assertEquals(true, field("emptyBlink"));

        // with no deal left: the empty column blinks, and with none "no moves" is noticed
        board.dealsUsed = 5;
        // With all five deals used only the empty column can help; once the jack moves into it no
        // column is empty and the no-moves notice shows.
        device.command("key BUTTON_R1");
        assertEquals(true, field("emptyBlink"));
        assertEquals(false, field("noMovesNotice"));
        board.columns[9][0] = board.columns[8][4];
        board.columns[8][4] = null;
        board.updateColumnHeights();
        device.command("key BUTTON_R1");
        assertEquals(false, field("emptyBlink"));
        assertEquals(true, field("noMovesNotice"));
        assertFalse(game.stockBlink);
    }
}
