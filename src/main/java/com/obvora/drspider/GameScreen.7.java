package com.obvora.drspider;

import android.content.res.Resources;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

import app.core.Card;
import app.core.Missile;
import app.core.Projectile;
import app.core.SlotIndices;
import app.core.SlotPool;
import engine.Camera;
import engine.FontRenderer;
import engine.SoundPlayer;
import screen.BaseScreen;
import ui.HitRect;
import util.TextUtil;
import values.StringIds;

public class GameScreen extends BaseScreen implements View.OnTouchListener, GestureDetector.OnGestureListener {
    private float animOffset;
    private int actionSlotA;
    int lastRowCount;
    private int clearButtonId;
    private int[] frameIds;
    boolean autoPlay;
    private int foundationPileId;
    boolean isVisible;
    private float dragStartX;
    private int backButtonId;
    boolean hasFocus;
    private float clipOffset;
    private int menuCornerSlot;
    boolean waiting;
    private int bottomRightSlot;
    private float cursorTargetX;
    private int boardFrameId;
    GameState board;
    private float cursorTargetY;
    private int firstIconSlot;
    GameState backupState;
    boolean inputBlocked;
    private float cursorOffsetX;
    private int secondIconSlot;
    GameState previewLevel;
    boolean dragging;
    private float cursorOffsetY;
    private int thirdIconSlot;
    HitRect backgroundTexture;
    boolean autoPlace;
    private float dragOffsetY;
    private int autoColumn;
    HitRect endPoint;
    boolean locked;
    private float flashTime;
    private int bonusSlotB;
    int layoutMode;
    boolean moved;
    private int bonusSlotC;
    int[] columnOrder;
    private GestureDetector gestureDetector;
    private int flashCol;
    private int fourthIconSlot;
    float[][] cardOffsets; // cached height of columns
    private StringBuffer textBuffer;
    private int fullScreenSlot;
    Missile[] animators;
    private boolean cardTapped;
    private boolean hintRequested;
    Projectile[][] particles;
    boolean showHints;
    private boolean isAnimating2;
    private boolean isMoving;
    String[] digitLabels;
    private boolean isBlocked;
    String[] numberLabels;
    private boolean hintRequestedFlag;
    SlotIndices[] effects;
    private boolean fastScroll;
    private boolean isLoaded2;
    private boolean isCaptured;
    private int dirtyFlag;
    private boolean checkPending;
    private boolean highlighted;
    boolean boardReady;
    ArrayList deck;
    float[] cardPositions;
    private float touchX;
    private float touchY;
    String playerName;
    String[] titleStrings;
    String[] buttonLabels;
    String menuText;
    String hint;
    private int anchorIndex;
    String label;
    private boolean autoPlayEnabled;
    String footerText;
    private int[] colHeights;
    private boolean animating;
    String message2;
    int phase;
    private int cardCount;
    private int cornerButtonSlot;
    private float scrollVelocity;
    private int achievementSlot;
    private float[] cellCoords;
    private float baseX;
    private int menuOneMiddle;
    private float animTime;
    private float baseY;
    private int sideButtonSlot;
    private float idleTime;
    private int menuTwoBottom;
    private int menuOneTop;
    boolean showMenu;
    float baseOffsetY;
    private int menuTwoTop;
    boolean paused;
    float scale;
    private int bonusCount;
    private int leftSlot;
    private int rightSlot;
    private int lowerLeftSlot;
    private int lowerMiddleSlot;
    private int lowerRightSlot;
    private float boardAlpha;
    private int bottomBarId;
    private boolean animating3;
    private int prevSlot;
    private int nextSlot;
    private boolean isExpanded;
    private int activeSlot;
    private int secondToolSlot;
    int lastZone;
    /**
     * layoutForOrientation overwrites these three, and there cardGapSmall becomes rowHeight * 0.3
     * = 6.75.
     */
    private float rowHeight = 22.5f;
    private float cardGapSmall = rowHeight * 0.1f;
    private float cardGap = 30.4f;
    boolean portraitLayout = true;
    private SlotPool buttons = new SlotPool();
    SoundPlayer audio;
    private Camera camera;
    private float viewWidth;
    private float boardOffsetX;
    private float screenHeight;
    private float viewHeight;
    FontRenderer textRenderer;

    void initScreen() {
        isVisible = false;
        baseOffsetY = 0;
        dirtyFlag = 0;
        textBuffer = new StringBuffer("");
        Resources res = context.getResources();

        board = new GameState();
        backupState = new GameState(true);
        previewLevel = new GameState();

        effects = new SlotIndices[20];
        dragStartX = 1.2f;
        backgroundTexture = new HitRect();
        endPoint = new HitRect();
        colHeights = new int[2];
        cellCoords = new float[2];
        animators = new Missile[2];
        animators[0] = new Missile();
        animators[1] = new Missile();
        columnOrder = new int[10];
        cardOffsets = new float[10][80];
        particles = new Projectile[2][200];
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 200; j++) particles[i][j] = new Projectile();
        for (int i = 0; i < 20; i++) effects[i] = new SlotIndices();

        loadStrings();
        cardPositions = new float[3];

        deck = new ArrayList();
        deck.add(new Pair(1, res.getString(StringIds.deckItem1)));
        deck.add(new Pair(2, res.getString(StringIds.deckItem2)));
        deck.add(new Pair(3, res.getString(StringIds.deckItem3)));
        deck.add(new Pair(4, res.getString(StringIds.deckItem4)));
        deck.add(new Pair(5, res.getString(StringIds.deckItem5)));
        deck.add(new Pair(6, res.getString(StringIds.deckItem6)));
        deck.add(new Pair(7, res.getString(StringIds.deckItem7)));
        deck.add(new Pair(8, res.getString(StringIds.deckItem8)));
        deck.add(new Pair(9, res.getString(StringIds.deckItem9)));
        deck.add(new Pair(10, res.getString(StringIds.deckItem10)));
        deck.add(new Pair(11, res.getString(StringIds.deckItem11)));
        deck.add(new Pair(12, res.getString(StringIds.deckItem12)));
        deck.add(new Pair(13, res.getString(StringIds.deckItem13)));
        deck.add(new Pair(14, res.getString(StringIds.deckItem14)));
        deck.add(new Pair(15, res.getString(StringIds.deckItem15)));
        deck.add(new Pair(16, res.getString(StringIds.deckItem16)));
        deck.add(new Pair(17, res.getString(StringIds.deckItem17)));
        deck.add(new Pair(18, res.getString(StringIds.deckItem18)));
        deck.add(new Pair(19, res.getString(StringIds.deckItem19)));
        deck.add(new Pair(20, res.getString(StringIds.deckItem20)));
        // Ids jump from 20 to 22, so list index i holds id i + 1 only up to index 19. Look entries
        // up by the Pair's first value, not by position.
        deck.add(new Pair(22, res.getString(StringIds.deckItem22)));
        deck.add(new Pair(23, res.getString(StringIds.deckItem23)));
        deck.add(new Pair(24, res.getString(StringIds.deckItem24)));

        board.playerStats.name = TextUtil.format(playerName);

        hint = res.getString(StringIds.hint);
        label = res.getString(StringIds.label);
        footerText = res.getString(StringIds.footer);
        message2 = res.getString(StringIds.message);

        buttonLabels = new String[13];
        buttonLabels[0] = "Class J";
        buttonLabels[1] = "Class I";
        buttonLabels[2] = "Class H";
        buttonLabels[3] = "Class G";
        buttonLabels[4] = "Class F";
        buttonLabels[5] = "Class E";
        buttonLabels[6] = "Class D";
        buttonLabels[7] = "Class C";
        buttonLabels[8] = "Class B";
        buttonLabels[9] = "Class A";
        buttonLabels[10] = "Expert";
        buttonLabels[11] = "National Master";
        buttonLabels[12] = "Senior Master";
        numberLabels = new String[60];
        digitLabels = new String[60];
        // Both tables cover 0 to 59. digitLabels is zero-padded to two digits ("07"), while
        // numberLabels is not ("7").
        for (int i = 0; i < 60; i++) {
            if (i < 10) {
                digitLabels[i] = "0" + i;
            } else {
                digitLabels[i] = Integer.toString(i);
            }
            numberLabels[i] = Integer.toString(i);
        }

        refreshState();
        leftSlot = buttons.add(1, -1, -85, 140, 85, 40);
        rightSlot = buttons.add(1, -1, 85, 140, 85, 40);

        sideButtonSlot = buttons.add(1, -1, -170, -2, 60, 60);
        cornerButtonSlot = buttons.add(1, -1, 178, 239, 50, 50);
        lowerLeftSlot = buttons.add(1, -1, -180, -240, 50, 50);
        lowerMiddleSlot = buttons.add(1, -1, -60, -240, 50, 50);
        lowerRightSlot = buttons.add(1, -1, 180, -240, 50, 50);
        bottomBarId = buttons.add(1, -1, 0, 70, 130, 30);
        cardCount = buttons.add(1, -1, boardOffsetX - 20, -264, 20, 20);

        prevSlot = buttons.add(1, -1, -100, 300, 70, 46);
        nextSlot = buttons.add(1, -1, 100, 300, 70, 46);

        for (int i = 0; i < 10; i++) {
            // Ten column slots are created in order, and columnOrder[i] holds the id of the i-th
            // one.
            columnOrder[i] = buttons.add(1, -1, -1000, -1000, 25.8f, 34.4f);
        }
        // the remaining slots start off-screen and are placed by the layout code
        secondToolSlot = buttons.add(1, -1, -1000, -1000, 50, 20);
        actionSlotA = buttons.add(1, -1, -1000, -1000, 50, 20);
        clearButtonId = buttons.add(1, -1, -1000, -1000, 50, 20);
        foundationPileId = buttons.add(1, -1, -1000, -1000, 50, 20);
        activeSlot = buttons.add(1, -1, -1000, -1000, 50, 20);
        backButtonId = buttons.add(1, -1, -1000, -1000, 50, 20);
        menuTwoBottom = buttons.add(1, -1, -1000, -1000, 50, 20);
        menuOneTop = buttons.add(1, -1, -1000, -1000, 50, 20);
        menuTwoTop = buttons.add(1, -1, -1000, -1000, 50, 20);
        bonusCount = buttons.add(1, -1, -1000, -1000, 50, 20);
        menuCornerSlot = buttons.add(1, -1, -1000, -1000, 50, 20);
        achievementSlot = buttons.add(1, -1, -1000, -1000, 50, 20);
        menuOneMiddle = buttons.add(1, -1, -1000, -1000, 50, 20);
        bottomRightSlot = buttons.add(1, -1, -1000, -1000, 50, 20);
        lowerLeftSlot = buttons.add(1, -1, -1000, -1000, 50, 20);
        lowerMiddleSlot = buttons.add(1, -1, -1000, -1000, 50, 20);
        bottomBarId = buttons.add(1, -1, -1000, -1000, 30, 30);
        lowerRightSlot = buttons.add(1, -1, -1000, -1000, 30, 30);
        firstIconSlot = buttons.add(1, -1, -1000, -1000, 30, 30);
        secondIconSlot = buttons.add(1, -1, -1000, -1000, 30, 30);
        thirdIconSlot = buttons.add(1, -1, -1000, -1000, 30, 30);
        fourthIconSlot = buttons.add(1, -1, -1000, -1000, 30, 30);
        autoColumn = buttons.add(1, -1, -1000, -1000, 34, 51);
        bonusSlotB = buttons.add(1, -1, -1000, -1000, 34, 51);
        bonusSlotC = buttons.add(1, -1, -1000, -1000, 34, 51);
        boardFrameId = buttons.add(1, -1, -1000, -1000, 34, 51);
        fullScreenSlot = buttons.add(1, -1, -1000, -1000, 34, 51);

        textRenderer.addText(0, -500, res.getString(StringIds.startText), 0, 30);

        frameIds = new int[200];
        // A fixed seed makes frameIds the same sequence of 200 values in [0, 360) on every init.
        Random rand = new Random(3084);
        for (int i = 0; i < 200; i++) {
            frameIds[i] = rand.nextInt(360);
        }
    }

    /**
     * flag1 is true here, so a restart always calls board.startGame.
     */
    void restart() {
        resetState(false, true, false);
    }

    /**
     * The animators are reset on every call. The menu-related counters are zeroed only when
     * menuExit is set.
     */
    void resetState(boolean menuExit, boolean flag1, boolean flag2) {
        boardReady = true;
        boardAlpha = 1f;
        scale = 1f;
        fastScroll = false;
        cardTapped = false;
        isAnimating2 = false;
        animators[0].reset();
        animators[1].reset();

        clearPending();

        if (menuExit) {
            isExpanded = false;
            animating3 = false;
            idleTime = 0;
            animTime = 0;
            lastRowCount = 0;
            lastZone = 0;
            anchorIndex = 0;
        }
        if (flag1) {
            // menuText is passed only on a menu exit. Otherwise startGame receives an empty
            // string.
            board.startGame(menuExit, true, flag2, (menuExit ? menuText : ""));
        }
    }

    public void layoutForOrientation(boolean portrait) {
        if (portrait) {
            portraitLayout = true;
            // Audio resumes in portrait and pauses in landscape.
            audio.resume();
            int screenW = display.getWidth();
            int screenH = display.getHeight();
            viewWidth = 450f;
            boardOffsetX = viewWidth / 2f;
            // Scales the screen height into a world 450 units wide. A 1080x2340 panel gives 975,
            // so viewHeight is 487.5 and clipOffset is -800 - (800 - 975) = -625.
            screenHeight = screenH * 450f / screenW;
            viewHeight = screenHeight / 2f;
            clipOffset = -800f - (800f - screenHeight);

            rowHeight = 22.5f;
            cardGapSmall = rowHeight * 0.3f;
            cardGap = 30.4f;
            // The board origin is -225 + 60 = -165 in portrait and 400 - 50 = 350 in landscape.
            baseX = -boardOffsetX + 60;
            baseY = -viewHeight + 40;

            // Slots that depend on the board are placed only once board exists. The menu and
            // corner slots below are placed either way.
            if (board != null) {
                cancelDrag();
                // These two y values must match the ones toggleHints uses, so that re-laying out
                // keeps activeSlot where the current animating state put it.
                if (animating)
                    buttons.place(activeSlot, 1, -1, 0, viewHeight - 78, 50, 20);
                else buttons.place(activeSlot, 1, -1, 0, viewHeight - 20, 50, 20);
                buttons.place(boardFrameId, 1, -1, boardOffsetX - 30, -viewHeight + 40, 80, 40);
                // The five tool slots step 90 apart from -boardOffsetX + 45, which gives x = -180,
                // -90, 0, 90, 180 for boardOffsetX 225.
                buttons.placeOptional(backButtonId, 1, -1, -boardOffsetX + 45 + (float) 0, viewHeight - 29, 30, 20, false);
                buttons.placeOptional(secondToolSlot, 1, -1, -boardOffsetX + 45 + (float) 90, viewHeight - 29, 30, 20, false);
                buttons.placeOptional(actionSlotA, 1, -1, -boardOffsetX + 45 + (float) 180, viewHeight - 29, 30, 20, false);
                buttons.placeOptional(foundationPileId, 1, -1, -boardOffsetX + 45 + (float) 270, viewHeight - 29, 30, 20, false);
                buttons.placeOptional(clearButtonId, 1, -1, -boardOffsetX + 45 + (float) 360, viewHeight - 29, 30, 20, false);

                buttons.placeOptional(prevSlot, 1, -1, -100, viewHeight * 0.1f + 20, 70, 46, false);
                buttons.placeOptional(nextSlot, 1, -1, 100, viewHeight * 0.1f + 20, 70, 46, false);
            }

            buttons.placeOptional(leftSlot, 1, -1, -85, 190, 85, 40, false);
            buttons.placeOptional(rightSlot, 1, -1, 85, 190, 85, 40, false);
            buttons.placeOptional(menuCornerSlot, 1, -1, 120, viewHeight - 255, 30, 30, false);
            // The menuOne and menuTwo slots share the same three y positions. setSelectedMode
            // decides which set is finished.
            buttons.placeOptional(menuTwoTop, 1, -1, 0, viewHeight - 199, 225, 20, false);
            buttons.placeOptional(bonusCount, 1, -1, 0, viewHeight - 144, 225, 20, false);
            buttons.placeOptional(menuTwoBottom, 1, -1, 0, viewHeight - 89, 225, 20, false);
            buttons.placeOptional(menuOneTop, 1, -1, 0, viewHeight - 199, 225, 20, false);
            buttons.placeOptional(menuOneMiddle, 1, -1, 0, viewHeight - 144, 225, 20, false);
            buttons.placeOptional(achievementSlot, 1, -1, 0, viewHeight - 89, 225, 20, false);
            buttons.placeOptional(bottomRightSlot, 1, -1, boardOffsetX - 50, -viewHeight + 32, 50, 20, false);
            buttons.placeOptional(cardCount, 1, -1, -boardOffsetX + 25, -viewHeight + 30, 20, 20, false);
            buttons.placeOptional(fullScreenSlot, 1, -1, 0, 0, boardOffsetX, viewHeight, true);
            layoutButtons();
        } else {
            portraitLayout = false;
            audio.pause();
            int screenW = display.getWidth();
            int screenH = display.getHeight();
            viewWidth = 800f;
            boardOffsetX = viewWidth / 2f;
            // The landscape world is 800 wide. A 1920x1080 panel gives 450, so viewHeight is 225
            // and clipOffset is -1150.
            screenHeight = screenH * 800f / screenW;
            viewHeight = screenHeight / 2f;
            clipOffset = -800f - (800f - screenHeight);

            rowHeight = 22.5f;
            cardGapSmall = rowHeight * 0.3f;
            cardGap = 38.399998f;
            baseX = boardOffsetX - 50;
            baseY = -viewHeight + 100;

            if (board != null) {
                cancelDrag();
                if (animating)
                    buttons.place(activeSlot, 1, -1, 0, viewHeight - 78, 50, 20);
                else buttons.place(activeSlot, 1, -1, 0, viewHeight - 20, 50, 20);
                buttons.place(boardFrameId, 1, -1, boardOffsetX - 40, viewHeight - 45, 80, 40);
                // The landscape tool slots step 160 apart, which gives x = -320, -160, 0, 160, 320
                // for boardOffsetX 400.
                buttons.placeOptional(backButtonId, 1, -1, -boardOffsetX + 80 + (float) 0, viewHeight - 29, 50, 20, false);
                buttons.placeOptional(secondToolSlot, 1, -1, -boardOffsetX + 80 + (float) 160, viewHeight - 29, 50, 20, false);
                buttons.placeOptional(actionSlotA, 1, -1, -boardOffsetX + 80 + (float) 320, viewHeight - 29, 50, 20, false);
                buttons.placeOptional(foundationPileId, 1, -1, -boardOffsetX + 80 + (float) 480, viewHeight - 29, 50, 20, false);
                buttons.placeOptional(clearButtonId, 1, -1, -boardOffsetX + 80 + (float) 640, viewHeight - 29, 50, 20, false);

                buttons.placeOptional(prevSlot, 1, -1, -100, viewHeight * 0.1f + 20, 70, 46, false);
                buttons.placeOptional(nextSlot, 1, -1, 100, viewHeight * 0.1f + 20, 70, 46, false);

                // Only the landscape layout calls selectIndex on the first column slot after
                // placing the board slots.
                selectIndex(columnOrder[0]);
            }

            buttons.placeOptional(leftSlot, 1, -1, -85, viewHeight * 0.4f + 66, 85, 40, false);
            buttons.placeOptional(rightSlot, 1, -1, 85, viewHeight * 0.4f + 66, 85, 40, false);
            buttons.placeOptional(menuCornerSlot, 1, -1, 120, viewHeight - 255, 30, 30, false);
            buttons.placeOptional(menuTwoTop, 1, -1, 0, viewHeight - 199, 225, 20, false);
            buttons.placeOptional(bonusCount, 1, -1, 0, viewHeight - 144, 225, 20, false);
            buttons.placeOptional(menuTwoBottom, 1, -1, 0, viewHeight - 89, 225, 20, false);
            buttons.placeOptional(menuOneTop, 1, -1, 0, viewHeight - 199, 225, 20, false);
            buttons.placeOptional(menuOneMiddle, 1, -1, 0, viewHeight - 144, 225, 20, false);
            buttons.placeOptional(achievementSlot, 1, -1, 0, viewHeight - 89, 225, 20, false);
            buttons.placeOptional(bottomRightSlot, 1, -1, boardOffsetX - 50, -viewHeight + 32, 50, 20, false);
            buttons.placeOptional(cardCount, 1, -1, -boardOffsetX + 25, -viewHeight + 30, 20, 20, false);
            buttons.placeOptional(fullScreenSlot, 1, -1, 0, 0, boardOffsetX, viewHeight, true);
            layoutButtons();
        }
    }

    public void markDirty() {
        dirtyFlag = 1;
    }

    /**
     * Passes the touch point to buttons.hover and moves the cursor target there. It leaves
     * checkPending false and highlighted true.
     */
    void endDrag() {
        if (board == null) return;
        buttons.hover(touchX, touchY);
        cursorTargetX = touchX;
        cursorTargetY = touchY;

        checkPending = false;
        highlighted = true;
    }

    /**
     * Passing the current mode or -1 toggles autoPlayEnabled. Passing any other mode always turns
     * it on. The mode is stored either way.
     */
    public void setSelectedMode(int origMode) {
        if (layoutMode == origMode || origMode == -1) {
            autoPlayEnabled = !autoPlayEnabled;
        } else {
            autoPlayEnabled = true;
        }
        layoutMode = origMode;
        if (autoPlayEnabled) {
            buttons.clear(activeSlot);
            buttons.clear(achievementSlot);
            buttons.clear(menuOneMiddle);
            buttons.clear(menuTwoBottom);
            buttons.clear(menuOneTop);
            buttons.clear(menuTwoTop);
            buttons.clear(bonusCount);
            // menuCornerSlot gets clear and then finish, in that order, so it ends finished in
            // every enabled mode.
            buttons.clear(menuCornerSlot);
            buttons.finish(menuCornerSlot);
            for (int i = 0; i < 10; i++) {
                buttons.clear(columnOrder[i]);
            }
            boardAlpha = 1f;
            // Only modes 1 and 2 finish a set of three menu slots. Any other mode finishes no menu
            // slots beyond menuCornerSlot.
            switch (layoutMode) {
                case 1:
                    buttons.finish(menuOneTop);
                    buttons.finish(achievementSlot);
                    buttons.finish(menuOneMiddle);
                    return;
                case 2:
                    buttons.finish(menuTwoTop);
                    buttons.finish(bonusCount);
                    buttons.finish(menuTwoBottom);
                    return;
                default:
                    return;
            }
        }
        // The disabled path hides the board by alpha 0 and finishes activeSlot and all ten column
        // slots instead of the menus.
        boardAlpha = 0f;
        buttons.clear(achievementSlot);
        buttons.clear(menuOneMiddle);
        buttons.clear(menuTwoBottom);
        buttons.clear(menuOneTop);
        buttons.clear(menuTwoTop);
        buttons.clear(bonusCount);
        buttons.clear(menuCornerSlot);
        buttons.finish(activeSlot);
        for (int i = 0; i < 10; i++) {
            buttons.finish(columnOrder[i]);
        }
    }

    /**
     * Mirrors endDrag. It passes the touch point to buttons.release and leaves checkPending true
     * and highlighted false.
     */
    void beginDrag() {
        if (board == null) return;
        buttons.release(touchX, touchY);
        cursorTargetX = touchX;
        cursorTargetY = touchY;
        checkPending = true;
        highlighted = false;
    }

    /**
     * Flips animating and resets scale to 0. activeSlot moves between viewHeight - 78 and
     * viewHeight - 20.
     */
    void toggleHints() {
        animating = !animating;
        scale = 0;
        if (animating) {
            buttons.placeOptional(activeSlot, 1, -1, 0, viewHeight - 78, 50, 20, true);
            // The tool slots are finished only in phase 1 or 2. Turning animating off clears them
            // in any phase.
            if (phase == 2 || phase == 1) {
                buttons.finish(actionSlotA);
                buttons.finish(clearButtonId);
                buttons.finish(foundationPileId);
                buttons.finish(backButtonId);
                buttons.finish(secondToolSlot);
            }
        } else {
            buttons.placeOptional(activeSlot, 1, -1, 0, viewHeight - 20, 50, 20, true);

            buttons.clear(actionSlotA);
            buttons.clear(clearButtonId);
            buttons.clear(foundationPileId);
            buttons.clear(secondToolSlot);
            buttons.clear(backButtonId);
        }
        if (autoPlace) selectIndex(activeSlot);
    }

    /**
     * Only raises isCaptured. Calls made while it is already set, or before board exists, change
     * nothing.
     */
    public void requestUndo() {
        if (board == null) return;
        if (!isCaptured) {
            isCaptured = true;
        }
    }

    /**
     * Builds cumulative vertical offsets for column column, so cardOffsets[column][k] is how far
     * card k sits below card 0. Slot 0 is never written. With rowHeight 22.5 and cardGapSmall
     * 6.75, an unselected card adds 6.75, or 4.725 when flag is set. column must be below 10 and
     * the height at most 80, or the cache indexing throws.
     */
    public void computeRowOffsets(int column, boolean flag) {
        int height = this.board.getColumnHeight(column);
        // An empty column leaves its cached offsets untouched. A height of 1 also writes nothing,
        // because the loop starts at 1.
        if (height < 1) return;
        float accum = 0;
        int lastSelected = -1;

        for (int k = 1; k < height; k++) {
            Card card;
            // A null card at k - 1 skips offset k, so that slot keeps whatever value it held
            // before.
            if ((card = this.board.columns[column][k - 1]) != null) {
                if (!card.selected) {
                    float gap = flag ? cardGapSmall * 0.7F : cardGapSmall;
                    accum += gap;
                } else if (flag) {
                    // With flag set, a card where checkRun returns -1 adds 0.7 * 22.5 = 15.75 and
                    // becomes lastSelected. The next card then adds 15.75 again instead of the
                    // usual 0.9 * 22.5 = 20.25.
                    if (board.checkRun(column, k) == -1) {
                        accum += rowHeight * 0.7F;
                        lastSelected = k;
                    } else {
                        float gap = rowHeight;
                        accum += lastSelected == k - 1 ? gap * 0.7F : gap * 0.9F;
                    }
                } else accum += rowHeight;
                this.cardOffsets[column][k] = accum;
            }
        }
    }

    /**
     * Sets isMoving only in phase 1 or 2 while no solve is pending, so isMoving and hintRequested
     * are never both raised here. checkPending and highlighted are reset even when the guard
     * fails.
     */
    void checkSolved() {
        if ((phase == 1 || phase == 2) && !hintRequested && !isMoving && canControl()) {
            isMoving = true;
        }
        checkPending = true;
        highlighted = false;
    }

    /**
     * Only raises isBlocked, with the same once-only and null-board rule as requestUndo.
     */
    public void requestNext() {
        if (board == null) return;
        if (!isBlocked) {
            isBlocked = true;
        }
    }

    /**
     * Only raises hintRequestedFlag, with the same rule.
     */
    void requestHint() {
        if (board == null) return;
        if (!hintRequestedFlag) {
            hintRequestedFlag = true;
        }
    }

    public void requestSolve() {
        // This guard is the same as in checkSolved, with the roles of hintRequested and isMoving
        // swapped.
        if ((phase == 1 || phase == 2) && !hintRequested && !isMoving && canControl()) {
            hintRequested = true;
        }
        checkPending = true;
        highlighted = false;
    }

    /**
     * Only raises isLoaded2, with the same rule.
     */
    public void requestRedo() {
        if (board == null) return;
        if (!isLoaded2) {
            isLoaded2 = true;
        }
    }
}
