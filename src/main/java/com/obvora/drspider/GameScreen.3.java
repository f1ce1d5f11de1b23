package com.obvora.drspider;

import android.view.GestureDetector;
import android.view.View;

import app.core.CardSlot;
import app.core.Missile;
import app.core.SlotPool;
import app.game.GameAssets;
import geom.Collision;
import geom.HitRect;
import gfx.Canvas;
import gfx.FontRenderer;
import gfx.SpriteBatch;
import screen.BaseScreen;

/**
 * Game screen that takes touch and gesture input. It also moves focus between numbered ids from
 * direction keys, tiles the background, and hit-tests a dragged selection against the ten columns.
 */
public class GameScreen extends BaseScreen implements View.OnTouchListener,
        GestureDetector.OnGestureListener {

    private float scrollY;
    private int toolbarSecondId;
    private int toolbarFourthId;
    private int toolbarThirdId;
    private float dragStartX;
    private int toolbarFifthId;
    boolean paused;
    private float dragOffsetY;
    private int panelHeaderId;
    private float flingVelocityY;
    private int optionRow8Id;
    private float cursorTargetX;
    private int dealButtonId;
    SpiderGame board;
    boolean gameWon;
    private float cursorTargetY;
    private int optionRow3Id;
    private float cursorOffsetX;
    private int optionRow4Id;
    private float cursorOffsetY;
    private int optionRow5Id;
    HitRect slotRect;
    HitRect cursorRect;
    int layoutMode;
    /**
     * Maps board column 0..9 to the slot and focus id used for it. Every loop and branch below
     * reads indices 0 to 9, so it must hold at least ten entries.
     */
    int[] columnOrder;
    private int pointerId;
    private int optionRow6Id;
    /**
     * Indices 0 and 1 are both read without a length check, so at least two animators must exist.
     */
    Missile[] animators;
    private boolean cardTapped;
    private boolean dragging;
    private boolean flinging;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean upPressed;
    int activeEffects;
    private boolean downPressed;
    private int lastIndex;
    private float touchX;
    private float touchY;
    String[] buttonLabels;
    String menuText;
    private boolean compactMenu;
    String footerText;
    private int[] colHeights;
    private boolean animating;
    int phase;
    private int homeButtonId;
    private float idleTime;
    private int panelOneBottomId;
    private float clipOffset;
    private int panelOneMiddleId;
    private float animSpeed;
    private int backButtonId;
    private float animOffsetX;
    private int panelTwoBottomId;
    private int panelOneTopId;
    boolean autoPlay;
    private int panelTwoTopId;
    float scale;
    private int panelTwoMiddleId;
    private int leftSlot;
    private int rightSlot;
    private float dragDistance;
    private int optionRow1Id;
    private float flingSpeed;
    private int optionRow2Id;
    private boolean animDone;
    private int optionRow7LeftId;
    private int optionRow7RightId;
    private int popupRightId;
    private int popupLeftId;
    boolean autoPlayEnabled;
    private int sideButtonId;
    boolean hintRequested;
    private int toolbarFirstId;
    private float dragEndX;
    private float rowHeight = 22.5F;
    /**
     * A tenth of rowHeight: 22.5 * 0.1 = 2.25.
     */
    private float cardGapSmall = 22.5F * 0.1F;
    /**
     * Equals the cursor rectangle height used by checkCardHit when enabled is true.
     */
    private float cardGap = 30.4F;
    boolean enabled = true;
    private SlotPool columns = new SlotPool();
    SpriteBatch batch;
    private float screenHeight;
    FontRenderer textRenderer;

    // Moves the focus one row up in the options list, wrapping from the top row to the bottom one.
    private void snapToColumn() {
        // Row 1 wraps to row 8 and resets scrollY to 0. The other branches set scrollY to
        // screenHeight minus a per-row constant. For screenHeight 1280, moving to row 1 gives 700
        // and moving to row 7 gives 180.
        if (this.lastIndex == this.optionRow1Id) {
            this.scrollY = 0.0f;
            // In every branch scrollY is assigned before layoutButtons and selectIndex run.
            layoutButtons();
            selectIndex(this.optionRow8Id);
        } else if (this.lastIndex == this.optionRow2Id) {
            this.scrollY = (this.screenHeight - 580.0f);
            layoutButtons();
            selectIndex(this.optionRow1Id);
        } else if (this.lastIndex == this.optionRow3Id) {
            this.scrollY = (this.screenHeight - 640.0f);
            layoutButtons();
            selectIndex(this.optionRow2Id);
        } else if (this.lastIndex == this.optionRow4Id) {
            this.scrollY = (this.screenHeight - 800.0f);
            layoutButtons();
            selectIndex(this.optionRow3Id);
        } else if (this.lastIndex == this.optionRow5Id) {
            this.scrollY = (this.screenHeight - 860.0f);
            layoutButtons();
            selectIndex(this.optionRow4Id);
        } else if (this.lastIndex == this.optionRow6Id) {
            this.scrollY = (this.screenHeight - 920.0f);
            layoutButtons();
            selectIndex(this.optionRow5Id);
        } else if ((this.lastIndex == this.optionRow7LeftId)
                || (this.lastIndex == this.optionRow7RightId)) {
            this.scrollY = (this.screenHeight - 1000.0f);
            layoutButtons();
            selectIndex(this.optionRow6Id);
        } else {
            // If lastIndex matches no row, neither scrollY nor the focus changes.
            if (this.lastIndex == this.optionRow8Id) {
                this.scrollY = (this.screenHeight - 1100.0f);
                layoutButtons();
                selectIndex(this.optionRow7LeftId);
            }
        }
    }

    private void showGameOver() {
        // Once phase is 2, nothing below runs, so no second save and no second text draw.
        if (this.phase == 2) {
            return;
        }
        // Progress is saved only for games whose deal is not fixed.
        if (!this.board.fixedDeal) {
            saveProgress();
        }
        this.textRenderer.drawText(0.0f, -500.0f, this.board.playerStats.name, 0,
                20);
        this.textRenderer.drawText(0.0f, -500.0f, this.board.rivalStats.name, 0,
                20);

        // levelFromScore's result indexes buttonLabels directly, so it must stay within that
        // array's bounds for both scores.
        this.textRenderer.drawText(0.0f, -500.0f,
                this.buttonLabels[levelFromScore(this.board.playerStats.score)], 0, 20);
        this.textRenderer.drawText(0.0f, -500.0f,
                this.buttonLabels[levelFromScore(this.board.rivalStats.score)], 0, 20);

        // These flags are set before setState(2), which is the last step.
        this.animating = false;
        resetState(true, true, true);
        this.gameWon = true;

        setState(2);
    }

    // Moves the focus according to the pending direction key, then clears that key.
    private void processPendingAction() {
        // With no board, pending keys are left set and no drag is issued.
        if (this.board == null) {
            return;
        }

        // Only one key is handled per call, in the order right, left, down, up. Any other pressed
        // key stays set for a later call.
        if (this.rightPressed) {
            // Phases 1 and 2 share the same focus graph. Columns cycle through columnOrder, with 9
            // wrapping to 0, and the five toolbar ids cycle with fifth wrapping to first.
            if ((this.phase == 1) || (this.phase == 2)) {
                if (this.lastIndex == this.columnOrder[0]) {
                    selectIndex(this.columnOrder[1]);
                } else if (this.lastIndex == this.columnOrder[1]) {
                    selectIndex(this.columnOrder[2]);
                } else if (this.lastIndex == this.columnOrder[2]) {
                    selectIndex(this.columnOrder[3]);
                } else if (this.lastIndex == this.columnOrder[3]) {
                    selectIndex(this.columnOrder[4]);
                } else if (this.lastIndex == this.columnOrder[4]) {
                    selectIndex(this.columnOrder[5]);
                } else if (this.lastIndex == this.columnOrder[5]) {
                    selectIndex(this.columnOrder[6]);
                } else if (this.lastIndex == this.columnOrder[6]) {
                    selectIndex(this.columnOrder[7]);
                } else if (this.lastIndex == this.columnOrder[7]) {
                    selectIndex(this.columnOrder[8]);
                } else if (this.lastIndex == this.columnOrder[8]) {
                    selectIndex(this.columnOrder[9]);
                } else if (this.lastIndex == this.columnOrder[9]) {
                    selectIndex(this.columnOrder[0]);
                } else if (this.lastIndex == this.dealButtonId) {
                    selectIndex(this.sideButtonId);
                } else if (this.lastIndex == this.sideButtonId) {
                    // Focus moves from the side button to the deal button only while nothing is
                    // animating and fewer than 5 deals are used. Otherwise it stays on the side
                    // button.
                    if ((!this.animating) && (this.board.dealsUsed < 5)) {
                        selectIndex(this.dealButtonId);
                    }
                } else if (this.lastIndex == this.toolbarFirstId) {
                    selectIndex(this.toolbarSecondId);
                } else if (this.lastIndex == this.toolbarSecondId) {
                    selectIndex(this.toolbarThirdId);
                } else if (this.lastIndex == this.toolbarThirdId) {
                    selectIndex(this.toolbarFourthId);
                } else if (this.lastIndex == this.toolbarFourthId) {
                    selectIndex(this.toolbarFifthId);
                } else if (this.lastIndex == this.toolbarFifthId) {
                    selectIndex(this.toolbarFirstId);
                }
            } else if (this.phase == 5) {
                if (this.lastIndex == this.optionRow7LeftId) {
                    selectIndex(this.optionRow7RightId);
                } else {
                    snapToColumn();
                }
            } else if (this.phase == 10) {
                if (this.lastIndex == this.popupLeftId) {
                    selectIndex(this.popupRightId);
                } else if (this.lastIndex == this.popupRightId) {
                    selectIndex(this.popupLeftId);
                }
            } else if ((this.phase == 3) || (this.phase == 4)) {
                if (this.lastIndex == this.leftSlot) {
                    selectIndex(this.rightSlot);
                } else if (this.lastIndex == this.rightSlot) {
                    selectIndex(this.leftSlot);
                }
            }
            this.rightPressed = false;
        } else if (this.leftPressed) {
            // Mirror of the right-key graph, with column 0 wrapping to 9 and toolbar first
            // wrapping to fifth.
            if ((this.phase == 1) || (this.phase == 2)) {
                if (this.lastIndex == this.columnOrder[9]) {
                    selectIndex(this.columnOrder[8]);
                } else if (this.lastIndex == this.columnOrder[8]) {
                    selectIndex(this.columnOrder[7]);
                } else if (this.lastIndex == this.columnOrder[7]) {
                    selectIndex(this.columnOrder[6]);
                } else if (this.lastIndex == this.columnOrder[6]) {
                    selectIndex(this.columnOrder[5]);
                } else if (this.lastIndex == this.columnOrder[5]) {
                    selectIndex(this.columnOrder[4]);
                } else if (this.lastIndex == this.columnOrder[4]) {
                    selectIndex(this.columnOrder[3]);
                } else if (this.lastIndex == this.columnOrder[3]) {
                    selectIndex(this.columnOrder[2]);
                } else if (this.lastIndex == this.columnOrder[2]) {
                    selectIndex(this.columnOrder[1]);
                } else if (this.lastIndex == this.columnOrder[1]) {
                    selectIndex(this.columnOrder[0]);
                } else if (this.lastIndex == this.columnOrder[0]) {
                    selectIndex(this.columnOrder[9]);
                } else if (this.lastIndex == this.sideButtonId) {
                    if ((!this.animating) && (this.board.dealsUsed < 5)) {
                        selectIndex(this.dealButtonId);
                    }
                } else if (this.lastIndex == this.dealButtonId) {
                    selectIndex(this.sideButtonId);
                } else if (this.lastIndex == this.toolbarSecondId) {
                    selectIndex(this.toolbarFirstId);
                } else if (this.lastIndex == this.toolbarFirstId) {
                    selectIndex(this.toolbarFifthId);
                } else if (this.lastIndex == this.toolbarFifthId) {
                    selectIndex(this.toolbarFourthId);
                } else if (this.lastIndex == this.toolbarFourthId) {
                    selectIndex(this.toolbarThirdId);
                } else if (this.lastIndex == this.toolbarThirdId) {
                    selectIndex(this.toolbarSecondId);
                }
            } else if (this.phase == 5) {
                if (this.lastIndex == this.optionRow7RightId) {
                    selectIndex(this.optionRow7LeftId);
                } else {
                    snapToColumn();
                }
            } else if (this.phase == 10) {
                if (this.lastIndex == this.popupLeftId) {
                    selectIndex(this.popupRightId);
                } else if (this.lastIndex == this.popupRightId) {
                    selectIndex(this.popupLeftId);
                }
            } else if ((this.phase == 3) || (this.phase == 4)) {
                if (this.lastIndex == this.leftSlot) {
                    selectIndex(this.rightSlot);
                } else if (this.lastIndex == this.rightSlot) {
                    selectIndex(this.leftSlot);
                }
            }
            this.leftPressed = false;
        } else if (this.downPressed) {
            if ((this.phase == 1) || (this.phase == 2)) {
                // Each column hands down-movement to navigateTo for that same column with 0. The
                // up key passes 1 instead.
                if (this.lastIndex != this.columnOrder[0]) {
                    if (this.lastIndex != this.columnOrder[1]) {
                        if (this.lastIndex != this.columnOrder[2]) {
                            if (this.lastIndex != this.columnOrder[3]) {
                                if (this.lastIndex != this.columnOrder[4]) {
                                    if (this.lastIndex != this.columnOrder[5]) {
                                        if (this.lastIndex != this.columnOrder[6]) {
                                            if (this.lastIndex != this.columnOrder[7]) {
                                                if (this.lastIndex != this.columnOrder[8]) {
                                                    if (this.lastIndex == this.columnOrder[9]) {
                                                        navigateTo(this.columnOrder[9], 0);
                                                    } else if (this.lastIndex == this.dealButtonId) {
                                                        selectIndex(this.sideButtonId);
                                                    } else if (this.lastIndex == this.sideButtonId) {
                                                        // The side button leads down to the second toolbar
                                                        // item only while animating. Otherwise focus stays
                                                        // put.
                                                        if (this.animating) {
                                                            selectIndex(this.toolbarSecondId);
                                                        }
                                                    } else if (this.lastIndex == this.toolbarSecondId) {
                                                        // compactMenu decides whether down goes through the
                                                        // panel header or straight into a panel.
                                                        if (this.compactMenu) {
                                                            selectIndex(this.panelHeaderId);
                                                        } else {
                                                            selectIndex(this.panelTwoTopId);
                                                        }
                                                    } else if (this.lastIndex == this.panelTwoTopId) {
                                                        selectIndex(this.panelTwoMiddleId);
                                                    } else if (this.lastIndex == this.panelTwoMiddleId) {
                                                        selectIndex(this.panelTwoBottomId);
                                                    } else if (this.lastIndex == this.panelTwoBottomId) {
                                                        selectIndex(this.toolbarSecondId);
                                                    } else if (this.lastIndex == this.panelHeaderId) {
                                                        // Only layoutMode 1 or 2 moves focus from the
                                                        // header. Any other value leaves it in place.
                                                        if (this.layoutMode == 1) {
                                                            selectIndex(this.panelOneTopId);
                                                        } else if (this.layoutMode == 2) {
                                                            selectIndex(this.panelTwoTopId);
                                                        }
                                                    } else if (this.lastIndex == this.toolbarFirstId) {
                                                        if (this.compactMenu) {
                                                            selectIndex(this.panelHeaderId);
                                                        } else {
                                                            selectIndex(this.panelOneMiddleId);
                                                        }
                                                    } else if (this.lastIndex == this.panelOneMiddleId) {
                                                        selectIndex(this.panelOneBottomId);
                                                    } else if (this.lastIndex == this.panelOneBottomId) {
                                                        selectIndex(this.toolbarFirstId);
                                                    } else if (this.lastIndex == this.panelOneTopId) {
                                                        selectIndex(this.panelOneMiddleId);
                                                    }
                                                } else {
                                                    navigateTo(this.columnOrder[8], 0);
                                                }
                                            } else {
                                                navigateTo(this.columnOrder[7], 0);
                                            }
                                        } else {
                                            navigateTo(this.columnOrder[6], 0);
                                        }
                                    } else {
                                        navigateTo(this.columnOrder[5], 0);
                                    }
                                } else {
                                    navigateTo(this.columnOrder[4], 0);
                                }
                            } else {
                                navigateTo(this.columnOrder[3], 0);
                            }
                        } else {
                            navigateTo(this.columnOrder[2], 0);
                        }
                    } else {
                        navigateTo(this.columnOrder[1], 0);
                    }
                } else {
                    navigateTo(this.columnOrder[0], 0);
                }
            } else if (this.phase == 5) {
                scrollToCard();
            } else if (this.phase == 10) {
                if (this.lastIndex == this.popupLeftId) {
                    selectIndex(this.popupRightId);
                } else if (this.lastIndex == this.popupRightId) {
                    selectIndex(this.popupLeftId);
                }
            } else if ((this.phase == 3) || (this.phase == 4)) {
                if (this.lastIndex == this.leftSlot) {
                    selectIndex(this.rightSlot);
                } else if (this.lastIndex == this.rightSlot) {
                    selectIndex(this.leftSlot);
                }
            }
            this.downPressed = false;
        } else if (this.upPressed) {
            if ((this.phase == 1) || (this.phase == 2)) {
                // Up from the side button goes to column 5, bypassing navigateTo.
                if (this.lastIndex != this.sideButtonId) {
                    if (this.lastIndex != this.columnOrder[0]) {
                        if (this.lastIndex != this.columnOrder[1]) {
                            if (this.lastIndex != this.columnOrder[2]) {
                                if (this.lastIndex != this.columnOrder[3]) {
                                    if (this.lastIndex != this.columnOrder[4]) {
                                        if (this.lastIndex != this.columnOrder[5]) {
                                            if (this.lastIndex != this.columnOrder[6]) {
                                                if (this.lastIndex != this.columnOrder[7]) {
                                                    if (this.lastIndex != this.columnOrder[8]) {
                                                        if (this.lastIndex == this.columnOrder[9]) {
                                                            navigateTo(this.columnOrder[9], 1);
                                                        } else if (this.lastIndex == this.dealButtonId) {
                                                            selectIndex(this.columnOrder[9]);
                                                        } else if (this.lastIndex == this.toolbarSecondId) {
                                                            if (this.compactMenu) {
                                                                if (this.layoutMode == 1) {
                                                                    selectIndex(this.panelOneBottomId);
                                                                } else if (this.layoutMode == 2) {
                                                                    selectIndex(this.panelTwoBottomId);
                                                                }
                                                            } else {
                                                                // Without compactMenu, up from the toolbar jumps
                                                                // back into the columns: from the second item to
                                                                // column 5, and from the first to column 3.
                                                                navigateTo(this.columnOrder[5], 0);
                                                            }
                                                        } else if (this.lastIndex == this.panelTwoBottomId) {
                                                            selectIndex(this.panelTwoMiddleId);
                                                        } else if (this.lastIndex == this.panelTwoMiddleId) {
                                                            selectIndex(this.panelTwoTopId);
                                                        } else if (this.lastIndex == this.panelTwoTopId) {
                                                            selectIndex(this.panelHeaderId);
                                                        } else if (this.lastIndex == this.panelHeaderId) {
                                                            if (this.layoutMode == 1) {
                                                                selectIndex(this.toolbarFirstId);
                                                            } else if (this.layoutMode == 2) {
                                                                selectIndex(this.toolbarSecondId);
                                                            }
                                                        } else if (this.lastIndex == this.panelOneMiddleId) {
                                                            selectIndex(this.panelOneTopId);
                                                        } else if (this.lastIndex == this.panelOneBottomId) {
                                                            selectIndex(this.panelOneMiddleId);
                                                        } else if (this.lastIndex == this.panelOneTopId) {
                                                            selectIndex(this.panelHeaderId);
                                                        } else if (this.lastIndex == this.toolbarFirstId) {
                                                            if (this.compactMenu) {
                                                                if (this.layoutMode == 1) {
                                                                    selectIndex(this.panelOneBottomId);
                                                                } else if (this.layoutMode == 2) {
                                                                    selectIndex(this.panelTwoBottomId);
                                                                }
                                                            } else {
                                                                navigateTo(this.columnOrder[3], 0);
                                                            }
                                                        } else if (this.lastIndex == this.panelHeaderId) {
                                                            if (this.layoutMode == 1) {
                                                                selectIndex(this.panelOneTopId);
                                                            } else if (this.layoutMode == 2) {
                                                                selectIndex(this.toolbarSecondId);
                                                            }
                                                        } else if ((this.lastIndex == this.toolbarFifthId) ||
                                                                (this.lastIndex == this.toolbarThirdId) ||
                                                                (this.lastIndex == this.toolbarFourthId)) {
                                                            selectIndex(this.sideButtonId);
                                                        }
                                                    } else {
                                                        navigateTo(this.columnOrder[8], 1);
                                                    }
                                                } else {
                                                    navigateTo(this.columnOrder[7], 1);
                                                }
                                            } else {
                                                navigateTo(this.columnOrder[6], 1);
                                            }
                                        } else {
                                            navigateTo(this.columnOrder[5], 1);
                                        }
                                    } else {
                                        navigateTo(this.columnOrder[4], 1);
                                    }
                                } else {
                                    navigateTo(this.columnOrder[3], 1);
                                }
                            } else {
                                navigateTo(this.columnOrder[2], 1);
                            }
                        } else {
                            navigateTo(this.columnOrder[1], 1);
                        }
                    } else {
                        navigateTo(this.columnOrder[0], 1);
                    }
                } else {
                    selectIndex(this.columnOrder[5]);
                }
            } else if (this.phase == 5) {
                snapToColumn();
            } else if (this.phase == 10) {
                if (this.lastIndex == this.popupLeftId) {
                    selectIndex(this.popupRightId);
                } else if (this.lastIndex == this.popupRightId) {
                    selectIndex(this.popupLeftId);
                }
            } else if ((this.phase == 3) || (this.phase == 4)) {
                if (this.lastIndex == this.leftSlot) {
                    selectIndex(this.rightSlot);
                } else if (this.lastIndex == this.rightSlot) {
                    selectIndex(this.leftSlot);
                }
            }

            this.upPressed = false;
        } else {
            // Returning here means columns.drag runs only after a key was consumed.
            return;
        }

        // Re-issues the drag at the last touch position after focus has moved.
        this.columns.drag(this.touchX, this.touchY);
    }

    /**
     * Steps back through the move history. It does nothing when 700 or more moves are recorded, or
     * when either animator is still moving or delayed.
     */
    private void dealFromStock() {
        if (this.board.animator.count >= 700) {
            return;
        }

        if (!this.animators[0].moving && !this.animators[0].delayed) {
            if (!this.animators[1].moving && !this.animators[1].delayed) {
                resetDragState();
                if (!this.animDone) {
                    // With a move count of 0, lastMove is -1. Nothing is replayed and recordMove
                    // is not called.
                    int lastMove = this.board.animator.count - 1;
                    if (lastMove >= 0) {
                        drawColumn(lastMove, this.animators[0]);
                        replayMoves(lastMove);

                        // When collectAnyRunEx returns anything but -1, one further move is
                        // stepped back on the second animator, and full stacks are counted again.
                        if (this.board.collectAnyRunEx(false, true) != -1) {
                            lastMove--;
                            drawColumn(lastMove, this.animators[1]);
                            replayMoves(lastMove);
                            this.board.countFullStacks();
                        }
                        this.board.recordMove();
                    }
                }
            }
        }
    }

    /**
     * Drag and fling state is always cleared. The animators are reset and pending work is cleared
     * only while activeEffects is non-zero.
     */
    private void resetDragState() {
        this.flingSpeed = 0.0f;
        this.flinging = false;
        this.dragging = false;
        this.dragDistance = 0.0f;

        if (this.activeEffects != 0) {
            this.animators[0].reset();
            this.animators[1].reset();
            clearPending();
        }
    }

    /**
     * backgroundIndex must be a valid index into GameAssets.backgroundSprites. begin and end are
     * called once per call, around whichever branch runs.
     */
    private void drawBackgroundTiles(Canvas canvas, int backgroundIndex,
                                     float deltaTime) {
        int width = device.getWidth();
        int height = device.getHeight();
        int cols;
        float tileScale;
        int rows;
        int col;
        int row;
        if (this.enabled) {
            // Integer division, plus 2 extra tiles so the grid still covers the screen after
            // rounding down. For width 720: cols = 720 / 320 + 2 = 4 and tileScale = 450 / 720 =
            // 0.625.
            cols = width / 320 + 2;
            rows = height / 400 + 2;
            tileScale = 450.0F / width;
            this.batch.begin(canvas);
            col = 0;
            while (col < cols) {
                row = 0;
                while (row < rows) {
                    // (col - 0.5 * cols + 0.5) centres the grid on the origin. With 4 columns the
                    // factors are -1.5, -0.5, 0.5 and 1.5. With tiles 0.625 * 320 = 200 units
                    // apart, x is -300, -100, 100 and 300.
                    this.batch.draw((col - 0.5F * cols + 0.5F)
                                    * tileScale * 320.0F,
                            (row - 0.5F * rows + 0.5F) * tileScale * 400.0F, tileScale, tileScale,
                            GameAssets.backgroundSprites[backgroundIndex]);
                    row++;
                }
                col++;
            }
        } else {
            // Spacing is 400 across and 320 down, the other branch's spacing swapped, matching the
            // 90-degree rotation below.
            cols = width / 400 + 2;
            rows = height / 320 + 2;
            tileScale = 800.0F / width;
            this.batch.begin(canvas);
            col = 0;
            while (col < cols) {
                row = 0;
                while (row < rows) {
                    this.batch.drawRotated((col - 0.5F * cols + 0.5F)
                                    * tileScale * 400.0F,
                            (row - 0.5F * rows + 0.5F) * tileScale * 320.0F, tileScale, tileScale, 90.0f,
                            GameAssets.backgroundSprites[backgroundIndex]);
                    row++;
                }
                col++;
            }
        }
        this.batch.end();
    }

    private void checkCardHit(int moveCount) {
        // Runs only if no move was recorded since moveCount was taken and the board still has a
        // selection.
        if ((moveCount != this.board.animator.count) || (!this.board.hasSelection)) {
            return;
        }
        float rectWidth;
        float rectHeight;
        // Both sizes keep a 3:4 ratio. 22.8 / 30.4 = 28.8 / 38.4 = 0.75.
        if (this.enabled) {
            rectWidth = 22.8F;
            rectHeight = 30.4F;
        } else {
            rectWidth = 28.8F;
            rectHeight = 38.399998F;
        }
        // The rectangle's corner is the cursor target shifted back by the grab offset.
        this.cursorRect.set(this.cursorTargetX - this.cursorOffsetX,
                this.cursorTargetY - this.cursorOffsetY, rectWidth, rectHeight);

        // Columns are tested in order 0..9. A column whose overlap is found but whose move fails
        // (-1) is skipped, and the scan continues.
        int col = 0;
        while (col < 10) {
            // Slots are looked up through columnOrder, but moveSelectionTo receives the board
            // column index col.
            CardSlot slot = this.columns.slots[this.columnOrder[col]];

            this.slotRect.set(slot.x, slot.y,
                    slot.width, slot.height);

            if (Collision.overlap(this.slotRect, this.cursorRect)) {
                if (this.board.moveSelectionTo(col) != -1) {
                    // On the first accepted move the drag is cancelled and the scan stops, so at
                    // most one move is made per call.
                    cancelDrag();
                    this.cardTapped = true;
                    break;
                }
            }

            col++;
        }
    }

    private void cancelDrag() {
        drawCellRow(-1);
    }
}
