package com.obvora.drspider;

import android.view.GestureDetector;
import android.view.View;

import audio.Music;
import app.game.GameAssets;
import common.GameRecord;
import common.GameState;
import app.core.Card;
import app.core.CardSlot;
import app.core.Missile;
import app.core.SlotIndices;
import app.core.SlotPool;
import framework.BaseScreen;

/**
 * Game screen driving card animations, option menus, a timed match against a rival and TV focus
 * movement; buttons are addressed by id into a SlotPool.
 */
public class GameScreen extends BaseScreen implements View.OnTouchListener, GestureDetector.OnGestureListener {
    boolean promoRequested;
    private float optionsScroll;
    private int secondaryButtonId;
    private float flingX;
    boolean moreRequested;
    private float flingY;
    boolean loadingDone;
    private float highlightFade;
    private int optionsButtonId;
    boolean actionPending;
    private float optionsScrollMin;
    private int closeSubmenuButtonId;
    boolean timeUp;
    private float menuProgress;
    private int optionsBackButtonId;
    boolean exitConfirmed;
    private float cursorX;
    SpiderGame board;
    boolean hintVisible;
    private float cursorY;
    private int oneSuitButtonId;
    boolean orientationChanged;
    private int twoSuitButtonId;
    private float selectionOffsetY;
    private int fourSuitButtonId;
    boolean tvMode;
    private float menuOffsetX;
    private int orientation0ButtonId;
    boolean gameStarted;
    private int orientation1ButtonId;
    boolean matchMode;
    private int hintCount;
    private int orientation2ButtonId;
    int[] columnButtonIds;
    private int undoCount;
    private int unrestrictedDealButtonId;
    float[][] cardOffsets;
    private boolean dragging;
    private int optionsScrollAreaId;
    Missile[] animators;
    private boolean moveAnimating;
    boolean tutorialShown;
    boolean statsVisible;
    SlotIndices[] effects;
    int effectCount;
    int resultCode;
    int effectIndex;
    private int selectedMenuItem;
    public String statusText;
    int missCount;
    boolean hasSavedGame;
    private int focusedButtonId;
    public boolean gameCompleted;
    long startTime;
    private int selectedCell;
    String rivalName;
    private float cursorTargetX;
    int bestScore;
    int currentScore;
    String titleText;
    float scrollVelocity;
    int playMode;
    String[] menuLabels;
    float scrollPosition;
    int loadingProgress;
    String[] optionLabels;
    float scrollAnchor;
    String messageText;
    String scoreText;
    private int rivalNextCount;
    String timeText;
    String movesText;
    private int[] scoreHistory;
    private boolean menuOpen;
    String bestText;
    int gameType;
    int previousState;
    private int hintButtonId;
    private float hintAlpha;
    private int leaderboardButtonId;
    private float pileX;
    private int achievementsButtonId;
    private float pileY;
    private float rivalSpeed;
    private int undoButtonId;
    boolean helpRequested;
    private float frameDelta;
    private int rateButtonId;
    boolean exitRequested;
    private int moreButtonId;
    private float musicAlpha;
    boolean settingsChanged;
    float stateTime;
    private int menuNewGameButtonId;
    private float soundAlpha;
    boolean signInRequested;
    float menuAlpha;
    private int replayButtonId;
    private float tickTimer;
    boolean leaderboardRequested;
    private int newGameButtonId;
    private float unrestrictedAlpha;
    boolean achievementsRequested;
    private int continueButtonId;
    boolean rateRequested;
    private int musicButtonId;
    boolean rated;
    private int soundButtonId;
    private boolean animDone;
    boolean newGameRequested;
    private int helpButtonId;
    private boolean animFinished;
    boolean continueRequested;
    private int promoButtonId;
    boolean rewardShown;
    private int exitConfirmButtonId;
    private int exitCancelButtonId;
    boolean adShown;
    private int menuButtonId;
    private int primaryButtonId;
    /**
     * rowHeight spaces stacked completed piles and the extra row below a column; cardGap offsets
     * card positions from a slot's top and bottom edges.
     */
    private float rowHeight = 22.5F;
    private float cardGap = 30.4F;
    /**
     * When true, completed piles spread 30 units sideways; otherwise they step down by rowHeight.
     */
    boolean completedSetsInRow = true;
    private int frameCount = 0;
    private SlotPool buttons = new SlotPool();
    private float screenWidth;
    private float screenHeight;
    private float touchScale;

    private void drawColumn(int index, Missile animator) {
        int move = board.record.moves[index];
        if (move == 0) {
            return;
        }
        // a recorded move packs target, source, target row, source row and a flag digit
        int target = move / 10000000 - 1;
        int source = move % 10000000 / 100000;
        int targetRow = move % 100000 / 1000 - 1;
        int sourceRow = move % 1000 / 10;
        int flagDigit = move % 10;
        int cardIndex = 0;
        boolean flag;
        if (flagDigit == 1) {
            flag = true;
        } else {
            flag = false;
        }
        animator.cards.clear();
        // A decoded target of 1 moves no cards; instead it marks both animation flags and the
        // first animator as finished.
        if (target != 1) {
            // A source below 10 indexes completedPiles, so all 13 cards of that pile fly from the
            // pile stack to the column. With three completed piles the start is pileX + 90 in a
            // row, or pileY + 67.5 when stacked.
            if (target >= 10 && source < 10) {
                // a completed pile goes back to a column
                int column = target - 10;
                float startX;
                float startY;
                if (completedSetsInRow) {
                    startX = pileX + board.completedCount * 30;
                    startY = pileY;
                } else {
                    startX = pileX;
                    startY = pileY + board.completedCount * rowHeight;
                }
                CardSlot slot = buttons.slots[columnButtonIds[column]];
                float endX = slot.x;
                float endY = stackCardY(slot, flag, column, targetRow);
                for (; cardIndex < 13; cardIndex++) {
                    animator.cards.add(board.completedPiles[source][cardIndex]);
                }
                animator.launch(startX, startY, endX, endY, 151);
                animator.setGrid(source, column);
                return;
            }
            // Column numbers are stored offset by 10; subtracting restores the index into
            // columnButtonIds and board.columns.
            source -= 10;
            int column = target - 10;
            CardSlot[] slots = buttons.slots;
            int[] ids = columnButtonIds;
            CardSlot sourceSlot = slots[ids[source]];
            float startX = sourceSlot.x;
            float startY = sourceSlot.y - sourceSlot.halfHeight + cardOffsets[source][sourceRow] + cardGap;
            CardSlot targetSlot = slots[ids[column]];
            float endX = targetSlot.x;
            float endY = stackCardY(targetSlot, flag, column, targetRow);
            // Takes every card from the source row down to the first empty cell; 80 is the row
            // capacity of a column.
            for (; sourceRow < 80; sourceRow++) {
                Card card = board.columns[source][sourceRow];
                if (card == null) {
                    break;
                }
                animator.cards.add(card);
            }
            // The second animator starts at the completed-pile position, and its cards are removed
            // from the first animator so that no card is animated by both.
            if (animator == animators[1]) {
                if (completedSetsInRow) {
                    startX = pileX + board.completedCount * 30;
                    startY = pileY;
                } else {
                    startX = pileX;
                    startY = pileY + board.completedCount * rowHeight;
                }
                int size = animator.cards.size();
                for (int i = 0; i < size; i++) {
                    animators[0].cards.remove(animator.cards.get(i));
                }
            }
            animator.launch(startX, startY, endX, endY, 110);
            animator.setGrid(source, column);
            return;
        }
        animDone = true;
        animFinished = true;
        animators[0].finished = true;
    }

    private boolean dragPiece() {
        // Returns true whenever the board is won, even for a game type that takes no action here.
        if (board.isWon()) {
            int type = this.gameType;
            if (type == 1) {
                startAction();
                statusText = board.deckCode;
                gameCompleted = true;
            } else if (type == 2) {
                resultCode = 4;
                actionPending = true;
                setResult(5);
            }
            return true;
        }
        return false;
    }

    private void handleShiftDown() {
        int count = effectCount;
        int index = effectIndex;
        if (count != index) {
            Missile animator = animators[0];
            // Only one queued effect plays at a time. The index advances only after an effect is
            // launched, so the next one waits until the first animator stops moving.
            if (!animator.moving) {
                SlotIndices move = effects[index];
                int fromColumn = move.fromColumn;
                int toColumn = move.toColumn;
                int fromRow = move.fromRow;
                int toRow = move.toRow;
                if (fromColumn != 1 && toColumn >= 10) {
                    fromColumn -= 10;
                    toColumn -= 10;
                    CardSlot[] slots = buttons.slots;
                    int[] ids = columnButtonIds;
                    CardSlot fromSlot = slots[ids[fromColumn]];
                    CardSlot toSlot = slots[ids[toColumn]];
                    animator.reset();
                    for (int i = 0; i < 80; i++) {
                        int row = fromRow + i;
                        if (row >= 80) {
                            break;
                        }
                        Card card = board.columns[fromColumn][row];
                        if (card == null) {
                            break;
                        }
                        animators[0].cards.add(card);
                    }
                    float bottom = toSlot.y + toSlot.halfHeight;
                    float gap = this.cardGap;
                    // The landing point is the slot bottom minus one card gap, one row lower
                    // unless the target row is 0. With y 100 and half height 200 that is 269.6 for
                    // row 0 and 292.1 otherwise.
                    float endY = bottom - gap + (toRow == 0 ? 0.0F : rowHeight);
                    animators[0].launch(fromSlot.x, fromSlot.y - fromSlot.halfHeight + gap + cardOffsets[fromColumn][fromRow],
                            toSlot.x, endY, 1100);
                    effectIndex++;
                    return;
                }
            }
        }
    }

    private boolean restoreState() {
        GameRecord saved = GameActivity.gameState.savedRecord;
        if (saved != null) {
            String deckCode = saved.deckCode;
            if (deckCode != null && !deckCode.isEmpty()) {
                // The board is reset to a fresh game before the saved deck is loaded, so nothing
                // from the current game remains under the replay.
                resetState(false, false, false);
                board.startGame(false, false, false, "");
                SpiderGame spider = board;
                PlayerStats player = spider.playerStats;
                GameState state = GameActivity.gameState;
                GameRecord savedRecord = state.savedRecord;
                player.timeLeft = savedRecord.timeLeft;
                GameRecord record = spider.record;
                // moveCount must be copied before the arraycopy below, which uses it as the number
                // of moves to copy and replay.
                record.moveCount = savedRecord.moveCount;
                spider.loadDeck(record.deckCode = savedRecord.deckCode, state.suitCount);
                int[] moves = GameActivity.gameState.savedRecord.moves;
                GameRecord current = board.record;
                System.arraycopy(moves, 0, current.moves, 0, current.moveCount);
                replayMoves(board.record.moveCount);
                board.setProgress(GameActivity.gameState.savedRecord.progress);
                // A saved game that is already won is restored but no longer offered; the method
                // still returns true.
                if (board.isWon()) {
                    hasSavedGame = false;
                }
                return true;
            }
        }
        return false;
    }

    private void animateColumnMove(int move, int column) {
        // The move packs the source index times 100 plus the row; 1207 gives source 12 and row 7.
        int sourceIndex = move / 100;
        int row = move % 100;
        CardSlot slot = buttons.slots[columnButtonIds[column]];
        // moveAnimating ends up true whether or not the move is accepted. A rejected move also
        // cancels the drag, and the first animator still glides to the row position.
        if (board.tryMove(sourceIndex, false, true) != -1) {
            moveAnimating = true;
        } else {
            cancelDrag();
        }
        moveAnimating = true;
        float y = cardCenterY(slot, column, row);
        animators[0].moveTo(slot.x, y, 11);
    }

    private void updateScroll(int buttonId, int column) {
        int height = board.columnHeight(column);
        int lastRow = height - 1;
        // An empty column gives lastRow -1; topRow clamps that to 0.
        int topRow = lastRow < 0 ? 0 : lastRow;
        CardSlot slot = buttons.slots[buttonId];
        SpiderGame spider = board;
        if (!spider.hasSelection) {
            float y = slot.y;
            float halfHeight = slot.halfHeight;
            float[] offsets = cardOffsets[column];
            // Without a selection the cursor sits midway between the top of the selected card and
            // the top of the next one, or the slot bottom minus one card gap for the last card.
            int row = selectedCell;
            float top = y - halfHeight + offsets[row];
            float bottom = y + halfHeight - cardGap;
            if (row < lastRow) {
                row++;
                bottom = y - halfHeight + offsets[row];
            }
            float half = (bottom - top) * 0.5F;
            cursorX = cursorTargetX = slot.x;
            cursorY = cursorTargetY = top + half;
        } else {
            cursorX = cursorTargetX = slot.x;
            int selected = spider.selectedColumn;
            float targetY;
            // Over a non-empty column other than the selected one, the cursor goes one row below
            // that column's bottom card position.
            if (selected != column && height > 0) {
                float offset = selectionOffsetY;
                targetY = slot.y + slot.halfHeight - cardGap + rowHeight + offset;
            } else {
                // A topRow of 0 means the column holds at most one card, so no card offset is
                // added.
                if (topRow == 0) {
                    cursorY = cursorTargetY = -screenHeight + 60.0F + selectionOffsetY;
                    return;
                }
                targetY = -screenHeight + 60.0F + selectionOffsetY + cardOffsets[column][selected];
            }
            cursorTargetY = targetY;
            cursorY = targetY;
        }
    }

    private void layoutButtons() {
        // optionsScroll is clamped to optionsScrollMin..0; with a minimum of -700, -900 becomes
        // -700 and 50 becomes 0.
        float adjust = optionsScroll < optionsScrollMin ? optionsScrollMin : optionsScroll > 0 ? 0 : optionsScroll;
        buttons.place(musicButtonId, 1, -1, screenWidth - 60, -screenHeight + 580 + adjust, 70, 30, false);
        buttons.place(soundButtonId, 1, -1, screenWidth - 60, -screenHeight + 640 + adjust, 70, 30, false);

        buttons.place(oneSuitButtonId, 1, -1, screenWidth - 70, -screenHeight + 800 + adjust, 50, 30, false);
        buttons.place(twoSuitButtonId, 1, -1, screenWidth - 70, -screenHeight + 860 + adjust, 50, 30, false);
        buttons.place(fourSuitButtonId, 1, -1, screenWidth - 70, -screenHeight + 920 + adjust, 50, 30, false);
        buttons.place(unrestrictedDealButtonId, 1, -1, screenWidth - 70, -screenHeight + 1080 + adjust, 50, 30, false);

        // Without the orientation rows on TV, the promo and help row moves up from 1500 to 1220.
        if (!tvMode) {
            buttons.place(orientation0ButtonId, 1, -1, screenWidth - 70, -screenHeight + 1240 + adjust, 50, 30, false);
            buttons.place(orientation1ButtonId, 1, -1, screenWidth - 70, -screenHeight + 1300 + adjust, 50, 30, false);
            buttons.place(orientation2ButtonId, 1, -1, screenWidth - 70, -screenHeight + 1360 + adjust, 50, 30, false);
        }

        float datumY = tvMode ? -screenHeight + 1220 + adjust : -screenHeight + 1500 + adjust;
        buttons.place(promoButtonId, 1, -1, screenWidth - 80, datumY,
                30f, 30f, false);
        buttons.place(helpButtonId, 1, -1, -screenWidth + 80, datumY,
                30f, 30f, false);
    }

    private void startFlash() {
        // keep the cursor on the focused column
        if (tvMode) {
            int column = rightColumnIndex(focusedButtonId);
            if (column != -1) {
                SpiderGame spider = board;
                // On TV the selected cell moves to the column's last card when it points past it,
                // and to 0 for an empty column.
                if (spider.columns[column][selectedCell] == null && (selectedCell = spider.columnHeight(column) - 1) < 0) {
                    selectedCell = 0;
                }
                updateScroll(focusedButtonId, column);
            }
        }
    }

    private void startAction() {
        GameAssets.playSound(8);
        setState(3);
    }

    private void handleMenuTap() {
        updateColumns();
        if (buttons.wasClicked(newGameButtonId)) {
            gameStarted = true;
            restart();
            setState(1);
        }

        if (buttons.wasClicked(continueButtonId)) {
            gameStarted = true;
            setState(1);
            hasSavedGame = false;
        }

    }

    private void handleOptionTap() {
        if (buttons.wasClicked(exitConfirmButtonId)) {
            exitConfirmed = true;
        } else if (buttons.wasClicked(exitCancelButtonId)) {
            setState(previousState);
            stateTime = 1f;
        }
    }

    private void checkSwipeLimit() {
        if (buttons.slots[menuButtonId].visible) {
            if (!menuOpen) {
                // Flings are compared in touch-scaled units, with a larger threshold to open the
                // hints than to close them.
                if (flingY < touchScale * -2200f) {
                    // Clearing both values makes one fling act at most once.
                    flingX = 0;
                    flingY = 0;
                    toggleHints();
                }
            } else {
                if (flingY > touchScale * 1700f) {
                    flingX = 0;
                    flingY = 0;
                    toggleHints();
                }
            }
        }

        // A negative horizontal fling past 2000 scaled units deals from the stock, whether or not
        // the menu is open.
        if (flingX < touchScale * -2000f) {
            flingX = 0;
            flingY = 0;
            dealFromStock();
        }

    }

    private void handleIdleTimer() {
        frameCount++;
        // Textures load on the third frame and the screen is set up on the fourth. The game is
        // restored or restarted only after 2.5 s, once saved state has loaded or 4 s have passed.
        if (frameCount == 3) {

            GameAssets.loadTextures(game);

        } else if (frameCount == 4) {

            initScreen();

        } else if (frameCount > 4 && stateTime > 2.5f && (stateTime > 4f || GameActivity.stateLoaded)) {
            if (!restoreState()) {
                restart();
            }
            setState(1);
            loadingProgress = 100;
            loadingDone = true;
        }
    }

    private void updateTimers() {
        updateFrame2();
        // After 2 s the displayed score offset steps 10 toward zero every 0.05 s; on the negative
        // side it stops at 0 rather than overshooting.
        if (stateTime > 2f && (tickTimer += frameDelta) > 0.05f) {
            PlayerStats player = board.playerStats;
            if (player.scoreOffset > 0) {
                player.scoreOffset -= 10;
                if (player.score < 0)
                    player.scoreOffset = 0;
            } else if (player.scoreOffset < 0) {
                player.scoreOffset += 10;
                if (player.scoreOffset > 0)
                    player.scoreOffset = 0;
            }
            tickTimer = 0;
        }

        updateColumns();

        // After 3.5 s the new game and continue buttons are hidden while the menu is open and
        // shown otherwise.
        if (stateTime > 3.5f) {
            if (menuOpen) {
                if (buttons.get(newGameButtonId).visible)
                    buttons.hide(newGameButtonId);
                if (buttons.get(continueButtonId).visible)
                    buttons.hide(continueButtonId);
            } else {
                if (!buttons.get(newGameButtonId).visible)
                    buttons.show(newGameButtonId);
                if (!buttons.get(continueButtonId).visible)
                    buttons.show(continueButtonId);
            }
        }

        if (buttons.wasClicked(newGameButtonId)) {
            // A new game is requested only outside play modes 7, 0 and 9 and with fewer than two
            // misses; the click is consumed either way.
            if (playMode != 7 && playMode != 0 && playMode != 9 && missCount < 2) {
                newGameRequested = true;
            }
            return;
        }

        if (buttons.wasClicked(continueButtonId)) {
            continueRequested = true;
            restoreState();
            return;
        }

        if (matchMode && stateTime > 4f) {
            playMode = 0;
        }
    }

    private void handleButtonPress() {
        updateFrame2();

        // The chain is else-if, so at most one button is handled per frame, in this order.
        if (buttons.wasClicked(menuButtonId)) {
            toggleHints();
        } else if (buttons.wasClicked(optionsButtonId)) {
            selectIndex(optionsBackButtonId);
            setState(5);
        } else if (buttons.wasClicked(primaryButtonId)) {
            setSelectedMode(1);
        } else if (buttons.wasClicked(secondaryButtonId)) {
            setSelectedMode(2);
        } else if (buttons.wasClicked(achievementsButtonId)) {
            setSelectedMode(-1);
            achievementsRequested = true;
        } else if (buttons.wasClicked(leaderboardButtonId)) {
            setSelectedMode(-1);
            leaderboardRequested = true;
        } else if (buttons.wasClicked(rateButtonId)) {
            if (!rated)
                rateRequested = true;
            toggleHints();
            setSelectedMode(-1);
        } else if (buttons.wasClicked(moreButtonId)) {
            moreRequested = true;
            toggleHints();
            setSelectedMode(-1);
        } else if (buttons.wasClicked(menuNewGameButtonId)) {
            // Starting over is ignored in play modes 4 and 5.
            if (playMode != 4 && playMode != 5) {
                restart();
                cancelDrag();
                toggleHints();
                setSelectedMode(-1);
                gameStarted = true;
            }
        } else if (buttons.wasClicked(replayButtonId)) {
            if (playMode != 4 && playMode != 5) {

                resetState(false, true, true);
                cancelDrag();
                toggleHints();
                setSelectedMode(-1);
                gameStarted = true;
            }
        } else if (buttons.wasClicked(closeSubmenuButtonId)) {
            setSelectedMode(-1);
            selectIndex(menuButtonId);
        }
    }

    private void updateGameState() {
        // The time is read before the frame update, so the run-out is caught on the single frame
        // where it crosses zero.
        float oldTime = board.playerStats.timeLeft;
        updateFrame2();
        // the clock has just run out
        if (oldTime > 0f && board.playerStats.timeLeft <= 0f) {
            timeUp = true;
            if (matchMode) {
                // More completed sets than the rival gives result 5, fewer gives 4, and a tie
                // gives 1.
                if (board.playerStats.completedSets > board.rivalStats.completedSets)
                    setResult(5);
                else if (board.playerStats.completedSets < board.rivalStats.completedSets)
                    setResult(4);
                else
                    setResult(1);
            }
            return;
        }

        if (matchMode && stateTime > 10f) {
            // Eight completed rival sets end the match with play mode 6 and result 3.
            if (board.rivalStats.completedSets >= 8) {
                playMode = 6;
                setResult(3);
                return;
            }
            // the rival completes its next set at random, faster when it is behind
            int delay = (int) (500000f / board.rivalStats.skill / rivalSpeed);
            if (board.playerStats.completedSets > board.rivalStats.completedSets * 3 / 2 + 1)
                delay /= 2;
            if (board.rivalStats.completedSets > board.playerStats.completedSets * 3 / 2 + 1)
                delay *= 2;
            if (delay < 20)
                delay = 20;
            if (GameActivity.random.nextInt(delay) == 1)
                rivalNextCount = board.rivalStats.completedSets + 1;
        }

        if (buttons.wasClicked(secondaryButtonId)) {
            board.record.clear();
            board.redeal();
            cancelDrag();
            advanceTurn();
        } else if (buttons.wasClicked(primaryButtonId)) {
            resultCode = 5;
            actionPending = true;
            setResult(4);
        } else if (buttons.wasClicked(menuButtonId)) {
            toggleHints();
        }

    }

    private void updateFrame() {
        if (GameActivity.signedIn) {
            // The promo button shows only when signed in, saved state has loaded, the rating is
            // below 10000 and playCount is below 3.
            if (GameActivity.stateLoaded && GameActivity.gameState.getRating() < 10000
                    && GameActivity.gameState.playCount < 3) {
                if (!buttons.slots[promoButtonId].visible)
                    buttons.show(promoButtonId);
            } else {
                if (buttons.slots[promoButtonId].visible)
                    buttons.hide(promoButtonId);
            }
        } else {
            if (buttons.slots[promoButtonId].visible)
                buttons.hide(promoButtonId);
        }

        // drag or coast the options list before the buttons are laid out
        if (!tvMode) {
            CardSlot area = buttons.slots[optionsScrollAreaId];
            if (area.touched) {
                // While touched, the list follows the finger from where the last coast stopped.
                // Velocity is the average of the previous velocity and this frame's movement.
                float position = scrollAnchor + area.touchY - area.touchStartY;
                scrollVelocity = (scrollVelocity + (position - scrollPosition)) * 0.5f;
                scrollPosition = position;
            } else {
                // Once released, the list keeps moving and loses 5% speed per frame until under 1
                // unit. It is then held within 0 to -optionsScrollMin.
                scrollPosition += scrollVelocity;

                if (scrollVelocity > 1 || scrollVelocity < -1)
                    scrollVelocity *= 0.95f;
                else
                    scrollVelocity = 0;

                if (scrollPosition < 0)
                    scrollPosition = 0;
                if (scrollPosition > -optionsScrollMin)
                    scrollPosition = -optionsScrollMin;
                scrollAnchor = scrollPosition;
            }
            // optionsScroll is the negated position, so it stays within optionsScrollMin to 0
            // while not dragging.
            optionsScroll = -scrollPosition;
        }

        layoutButtons();
        // Help returns at once, so other option clicks in the same frame are not handled.
        if (buttons.wasClicked(helpButtonId)) {
            helpRequested = true;
            return;
        }
        if (buttons.slots[promoButtonId].visible && buttons.wasClicked(promoButtonId)) {
            buttons.hide(promoButtonId);
            promoRequested = true;
        }
        if (buttons.wasClicked(optionsBackButtonId)) {
            optionsScroll = 0;
            setState(1);
            return;
        }
        // The fade loses ten times its value per second plus 0.01 per frame, so it reaches zero
        // rather than only approaching it; 1.0 at a 0.016 s frame becomes 0.83.
        highlightFade -= highlightFade * 10 * frameDelta + 0.01f;
        if (highlightFade < 0)
            highlightFade = 0;
        if (buttons.wasClicked(orientation0ButtonId)) {
            // Settings are flagged only when the orientation actually changes.
            if (GameActivity.gameState.orientation != 0) {
                GameActivity.gameState.orientation = 0;
                settingsChanged = true;
                orientationChanged = true;
            }
        }
        if (buttons.wasClicked(orientation1ButtonId)) {
            if (GameActivity.gameState.orientation != 1) {
                GameActivity.gameState.orientation = 1;
                settingsChanged = true;
                orientationChanged = true;
            }
        }
        if (buttons.wasClicked(orientation2ButtonId)) {
            if (GameActivity.gameState.orientation != 2) {
                GameActivity.gameState.orientation = 2;
                settingsChanged = true;
                orientationChanged = true;
            }
        }
        if (buttons.wasClicked(musicButtonId)) {
            boolean wasOff = GameActivity.gameState.musicOff;
            GameActivity.gameState.musicOff = !wasOff;
            Music music = GameAssets.music;
            // wasOff is the value before the toggle, so music resumes when it had been off and
            // pauses when it had been on.
            if (wasOff) {
                music.play();
            } else {
                music.pause();
            }
            settingsChanged = true;
        }
        if (buttons.wasClicked(soundButtonId)) {
            GameActivity.gameState.soundOff ^= true;
            settingsChanged = true;
            return;
        }
        if (buttons.wasClicked(oneSuitButtonId)) {
            // Choosing the current suit count does nothing; a new count restarts the game.
            if (GameActivity.gameState.suitCount != 1) {
                GameActivity.gameState.suitCount = 1;
                restart();
                cancelDrag();
                settingsChanged = true;
            }
        }
        if (buttons.wasClicked(twoSuitButtonId)) {
            if (GameActivity.gameState.suitCount != 2) {
                GameActivity.gameState.suitCount = 2;
                restart();
                cancelDrag();
                settingsChanged = true;
            }
        }
        if (buttons.wasClicked(fourSuitButtonId)) {
            if (GameActivity.gameState.suitCount != 4) {
                GameActivity.gameState.suitCount = 4;
                restart();
                cancelDrag();
                settingsChanged = true;
            }
        }
        if (buttons.wasClicked(unrestrictedDealButtonId)) {
            // Unlike the suit buttons, this toggle always restarts the game.
            GameActivity.gameState.unrestrictedDeal ^= true;
            restart();
            cancelDrag();
            settingsChanged = true;
            return;
        }
        // Each toggle's alpha moves 10 per second toward its state, so a full fade takes 0.1 s,
        // clamped to 0..1.
        if (!GameActivity.gameState.unrestrictedDeal) {
            if (unrestrictedAlpha > 0 && (unrestrictedAlpha -= frameDelta * 10) < 0)
                unrestrictedAlpha = 0;
        } else {
            if (unrestrictedAlpha < 1 && (unrestrictedAlpha += frameDelta * 10) > 1)
                unrestrictedAlpha = 1;
        }
        if (GameActivity.gameState.musicOff) {
            if (musicAlpha > 0 && (musicAlpha -= frameDelta * 10) < 0)
                musicAlpha = 0;
        } else {
            if (musicAlpha < 1 && (musicAlpha += frameDelta * 10) > 1)
                musicAlpha = 1;
        }
        if (GameActivity.gameState.soundOff) {
            if (soundAlpha > 0 && (soundAlpha -= frameDelta * 10) < 0)
                soundAlpha = 0;
        } else {
            if (soundAlpha < 1 && (soundAlpha += frameDelta * 10) > 1)
                soundAlpha = 1;
        }

    }

    private void scrollToCard() {
        // move the focus to the next option button
        if (focusedButtonId == optionsBackButtonId) {
            optionsScroll = screenHeight - 580;
            layoutButtons();
            selectIndex(musicButtonId);
        } else if (focusedButtonId == musicButtonId) {
            optionsScroll = screenHeight - 640;
            layoutButtons();
            selectIndex(soundButtonId);
        } else if (focusedButtonId == soundButtonId) {
            optionsScroll = screenHeight - 800;
            layoutButtons();
            selectIndex(oneSuitButtonId);
        } else if (focusedButtonId == oneSuitButtonId) {
            optionsScroll = screenHeight - 860;
            layoutButtons();
            selectIndex(twoSuitButtonId);
        } else if (focusedButtonId == twoSuitButtonId) {
            optionsScroll = screenHeight - 920;
            layoutButtons();
            selectIndex(fourSuitButtonId);
        } else if (focusedButtonId == fourSuitButtonId) {
            optionsScroll = screenHeight - 1000;
            layoutButtons();
            selectIndex(unrestrictedDealButtonId);
        } else if (focusedButtonId == unrestrictedDealButtonId) {
            optionsScroll = screenHeight - 1100;
            layoutButtons();
            selectIndex(helpButtonId);
        } else if (focusedButtonId == helpButtonId || focusedButtonId == promoButtonId) {
            optionsScroll = 0;
            layoutButtons();
            selectIndex(optionsBackButtonId);
        }
    }
}
