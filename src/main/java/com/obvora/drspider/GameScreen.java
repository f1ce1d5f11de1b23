package com.obvora.drspider;

import android.content.res.Resources;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import javax.microedition.khronos.opengles.GL10;
import app.audio.Music;
import app.core.Card;
import app.core.CardSlot;
import app.core.Missile;
import app.core.Oscillator;
import app.core.Projectile;
import app.core.SlotIndices;
import app.core.SlotPool;
import app.framework.Game;
import app.game.EventRecorder;
import app.game.GameAssets;
import app.graphics.Canvas;
import app.graphics.FontDrawer;
import app.graphics.FontRenderer;
import app.graphics.GLGraphics;
import app.graphics.SpriteBatch;
import app.graphics.TextureRegion;
import app.graphics.Viewport;
import app.math.Collision;
import app.math.HitRect;
import app.math.Vec2;
import engine.FrameTimer;
import engine.TextUtil;
import framework.BaseScreen;

/**
 * The screen is its own touch and gesture listener. bindTouch registers it on a view, and onTouch
 * passes every event to a GestureDetector, made on the first touch, before handling the event
 * itself.
 */
public class GameScreen extends BaseScreen implements View.OnTouchListener, GestureDetector.OnGestureListener {

    /**
     * World point that the pointer or key cursor aims at. Touch writes it on down and, once past
     * the 7-unit drag threshold, on move. Key navigation sets it together with focusX. Drag and
     * drop hit tests use it minus the grab offset.
     */
    private float cursorTargetX;
    /**
     * Index in buttons of the stock pile slot. A tap on it deals a row in updateBoard, and
     * drawBoard draws the remaining piles 10 units apart, leftward from it.
     */
    private int dealButtonId;
    /**
     * Live game. It stays null until initScreen runs on the fourth frame of phase 0, so the key
     * and cursor entry points return early until then.
     */
    SpiderGame board;
    private float cursorTargetY;
    /**
     * Offset from the grabbed card's centre to the touch point, set when a column is grabbed.
     * Drawing and hit testing subtract it, so the held run keeps its place under the finger
     * instead of jumping to centre on it.
     */
    private float grabOffsetX;
    private float grabOffsetY;
    /**
     * Key-driven mode. When set, render calls processPendingAction and drawDropHighlight, navigate
     * works, and the orientation rows of the options list are neither placed, finished nor drawn.
     */
    boolean tvMode;
    private int closeSubmenuButtonId;
    /**
     * Two sets of 200 particles for the burst effect of the result panels, indexed
     * [side][particle]. updateResultPanel launches and moves them, and drawPanel and drawOverlay
     * draw the active ones.
     */
    Projectile[][] particles;
    /**
     * Outline around the stock pile. It is raised when computeHints finds no hint while deals
     * remain and no column is empty, and updateBoard clears it after 3 s of idle time.
     */
    boolean stockBlink;
    /**
     * Raised after any move or deal. While it is set, canControl is false, and updateBoard tests
     * the board for a complete run every frame until that check is done.
     */
    private boolean runCheckPending;
    /**
     * Slot index the key cursor is on. navigate writes it last, and the key handlers compare it
     * against the slot ids to choose the next slot.
     */
    private int focusSlot;
    /**
     * Row of the card under the key cursor within the focused column. updateScroll turns it into a
     * world point.
     */
    private int cursorRow;
    /**
     * Where drawDropHighlight draws the key cursor icon, and where holdCenter and releaseCenter
     * press and release.
     */
    private float focusX;
    private float focusY;
    /**
     * Display names filled by loadStrings, index-aligned with countryCodes, so one country index
     * from countryIndex picks both the name and the world tile.
     */
    String[] countryNames;
    private boolean submenuOpen;
    /**
     * Per side of the result panel, how many particle bursts have fired. updateResultPanel stops
     * each side at 4, and reset zeroes it.
     */
    private int[] burstCount;
    /**
     * Direction of the result panel bounce: true while the panel eases toward -20, then false
     * while it settles at -40.
     */
    private boolean panelBounceUp;
    /**
     * Vertical position of the result and win panels. reset starts it out of view, and
     * updateResultPanel eases it in.
     */
    private float panelY;
    /**
     * Seconds accumulated per side since the last burst. A burst fires when this passes that
     * side's current threshold.
     */
    private float[] burstTimers;
    /**
     * True while ten cards fly from the stock to the columns, or back during an undone deal. It
     * blocks control, and during a forward deal it hides each column's last card.
     */
    private boolean dealAnimating;
    private int currentSlot;
    private int menuButtonId;
    /**
     * Chooses the 450-wide portrait world or the 800-wide landscape one. Layout, card scale, touch
     * mapping and pile placement all branch on it.
     */
    boolean portraitLayout = true;
    /**
     * All hit areas of the screen. initScreen adds every slot, so the ids held in the int fields
     * are fixed for the life of the screen; the layout code only moves the slots.
     */
    private SlotPool buttons = new SlotPool();
    Viewport viewport;
    SpriteBatch batch;
    /**
     * Bitmap digit font drawn through batch, used for the clock, score, moves and rating.
     */
    FontDrawer digits;
    /**
     * Counts frames. render reads its frameCount to choose frameDelta and calls countFrame at the
     * end of every frame.
     */
    private FrameTimer frameTimer;
    /**
     * World width of the view: 480 after init, then 450 or 800 from layoutForOrientation.
     * halfWidth is half of it, and the world spans -halfWidth to halfWidth horizontally.
     */
    private float viewWidth;
    private float halfWidth;
    /**
     * World height matching the screen's aspect ratio. halfHeight is half of it, and onTouch maps
     * the top edge of the screen to -halfHeight and the bottom edge to halfHeight.
     */
    private float worldHeight;
    private float halfHeight;
    /**
     * Screen height over 800, so 1 for an 800-pixel-high screen. handleFlings multiplies its
     * pixel-per-second thresholds by it.
     */
    private float pixelScale;
    /**
     * Text renderer whose paint the menu code switches to fake bold and back. The scale passed at
     * init is 800 over the screen height.
     */
    FontRenderer textRenderer;
    String countryCode;
    boolean resetRequested;
    /**
     * Scroll of the options list in world units: 0 with nothing scrolled, negative further along.
     * layoutButtons and drawMenu clamp it to optionsScrollMin..0 before use.
     */
    float optionsScroll;
    private int newGameButtonId;
    private float flingX;
    boolean storeRequested;
    private float flingY;
    boolean integrityCheckPending;
    /**
     * Slide of the options page. At 0 the page is in place; larger values push it away by
     * worldHeight times the value. updateFrame eases it to 0 and updateBoard eases it to 1.2, and
     * phases 1 and 2 still draw the page while it is below 1.
     */
    float optionsSlide;
    private int optionsButtonId;
    boolean opCodeRequested;
    /**
     * Most negative value optionsScroll may take. layoutForOrientation sets it so the end of the
     * list can scroll into view.
     */
    private float optionsScrollMin;
    boolean flagRequested;
    private int optionsBackButtonId;
    boolean exitRequested;
    private int oneSuitButtonId;
    boolean orientationRequested;
    private int twoSuitButtonId;
    private int fourSuitButtonId;
    private int orientation0ButtonId;
    boolean gameStarted;
    private int orientation1ButtonId;
    boolean aiMatch;
    private int orientation2ButtonId;
    /**
     * Slot ids of the ten tableau columns. Position i holds the slot of board column i, and
     * findColumnIndex maps a slot back to its column.
     */
    int[] columnOrder;
    private int unrestrictedDealButtonId;
    /**
     * Per column, how far each row sits below row 0. computeRowOffsets rebuilds it whenever
     * placeColumns runs.
     */
    float[][] cardOffsets;
    /**
     * Slot covering the whole view, placed with its last argument true. updateFrame scrolls the
     * options list while it is held.
     */
    private int fullScreenSlot;
    /**
     * Two card carriers. Index 0 is used for picked runs, hint moves, automatic moves, collected
     * runs and undos; index 1 only for the second record of a double undo.
     */
    Missile[] animators;
    /**
     * Up to 20 hint moves from computeHints, with columns stored plus 10.
     */
    SlotIndices[] hintMoves;
    /**
     * Number of filled entries in hintMoves; hintIndex counts how many of them playNextHint has
     * played.
     */
    int hintCount;
    /**
     * Code raised together with opCodeRequested: 4 when a match is won on the board, and 5 when
     * the resign button ends it.
     */
    int pendingOpCode;
    int hintIndex;
    public String statusText;
    int turnCount;
    boolean hasSavedGame;
    public boolean gameCompleted;
    float scrollVelocity;
    /**
     * Match status. drawLevelLabel chooses its banner for 0, 7, 8 and 9, updateGameState sets 6
     * when the rival reaches 8 sets, and the menu refuses new deals in 4 and 5.
     */
    int matchState;
    float scrollPosition;
    /**
     * Set to 100 when loading finishes. Until then render ignores taps on searchSlot.
     */
    int loadingProgress;
    float scrollAnchor;
    /**
     * Rival set count that updateBoard moves completedSets toward, one step per counter animation.
     * setRivalSets and the random rival roll in updateGameState raise it.
     */
    int rivalTarget;
    private boolean toolbarOpen;
    /**
     * Current screen phase. It is set only through setState, which also keeps the old value in
     * previousPhase for the quit dialog's No button.
     */
    int phase;
    int previousPhase;
    private int menuOneMiddle;
    private float pileX;
    private int achievementSlot;
    private float pileY;
    /**
     * Frame time capped at 0.1 s in render. Game timers use it, so a long stall cannot jump them
     * far ahead.
     */
    private float deltaTime;
    boolean ignoredRequest;
    /**
     * Frame time for easing and animation; render chooses it from dt and the frame counter.
     */
    private float frameDelta;
    private int menuTwoTop;
    private int menuOneTop;
    /**
     * Knob positions of the music, sound and deal switches, each 0 or 1 at rest. updateFrame moves
     * them toward the saved setting, and drawMenu slides the knob 44 units with them.
     */
    private float musicSwitch;
    boolean lazySaveRequested;
    /**
     * Seconds since the last setState. Most delays and fades in the draw and update code read it.
     */
    float stateTime;
    private int menuTwoBottom;
    private float soundSwitch;
    boolean signInRequested;
    private int panelTwoMiddleId;
    /**
     * Accumulates frameDelta in phase 4. Once 0.05 s has passed, one 10-point step of the rating
     * count runs.
     */
    private float tickTimer;
    boolean leaderboardRequested;
    private int leftSlot;
    private float dealSwitch;
    boolean achievementsRequested;
    private int rightSlot;
    boolean rateRequested;
    private int musicButtonId;
    boolean rated;
    private int soundButtonId;
    boolean abandonRequested;
    private int helpButtonId;
    private boolean dealReverse;
    boolean quitRequested;
    private int promoButtonId;
    private int yesSlot;
    private int noSlot;
    boolean adRequested;
    boolean leaveRequested;
    private int gameButtonId;
    boolean searchRequested;
    boolean privateRoomRequested;
    boolean rateDialogRequested;
    boolean achievementsUpdateRequested;
    /**
     * Spacing between a face-up card and the next card in a column, 22.5 in both layouts.
     */
    private float rowHeight = 22.5F;
    /**
     * Half height of a card: 30.4 in portrait and 38.4 in landscape, the same as a column slot's
     * base half height, so slot.y - slot.halfH + cardGap is the centre of row 0.
     */
    private float cardGap = 30.4F;
    private int frameCount = 0;
    private int undoButtonId;
    private int hintButtonId;
    boolean matchStarted;
    HitRect slotRect;
    HitRect cursorRect;
    /**
     * Which submenu is shown: 1 is the Game menu (menuOneTop, menuOneMiddle, achievementSlot) and
     * 2 is the New Game menu (menuTwoTop, panelTwoMiddleId, menuTwoBottom). drawGameHud also draws
     * a header for 0.
     */
    int submenuMode;
    private boolean emptyBlink;
    /**
     * Pending key directions raised by pressLeft and the others. processPendingAction handles one
     * per frame and clears it.
     */
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean upPressed;
    private boolean downPressed;
    String[] classNames;
    /**
     * Seconds the stock outline has shown. drawBoard shows the outline while the fractional part
     * is above 0.3, which makes it blink once a second.
     */
    private float stockBlinkTime;
    private float emptyBlinkTime;
    /**
     * Scratch board whose arrays copyStateToBackup refreshes from board, so moves can be tried
     * without touching the live game.
     */
    SpiderGame backupState;
    /**
     * Zero-padded labels 00 to 59 for the clock and the set counters. An index past 59 throws.
     */
    String[] digitLabels;
    float toolbarTime;
    /**
     * Slide of the submenu panel: 0 fully shown, 1 hidden. updateBoard eases it toward the state
     * of submenuOpen, and drawGameHud shifts the panel by 360 times it.
     */
    private float submenuSlide;
    /**
     * Rival count kept on screen while the counter animates down, so the old value stays visible
     * until the animation ends.
     */
    int rivalShownCount;
    /**
     * Counts forward deal steps so a card sound plays every fourth frame.
     */
    private float dealSoundTick;
    /**
     * Horizontal shake of ±1.5 units for a run that could not be moved. shakeTime drives it, and
     * shakeColumn (stored plus 10) and shakeRow pick the cards.
     */
    private float shakeOffset;
    private float shakeTime;
    private int shakeColumn;
    private int shakeRow;
    private boolean shakeActive;
    private boolean undoRequested;
    private boolean noMovesNotice;
    private boolean hintRequested;
    /**
     * Raised by a touch release and by the key handlers, and cleared by a touch down or move and
     * by holdCenter. updateBoard drops a held run when it sees it.
     */
    private boolean pointerUp;
    /**
     * Set by resetState. Until then updateBoard only runs its easing and skips all game logic.
     */
    boolean boardReady;
    private float rivalAnimTime;
    /**
     * Deal animation position. It counts down 0.25 per frame from 1 for a forward deal, and up
     * from 0 to 1 for an undone deal.
     */
    private float dealProgress;
    private boolean rivalAnimating;
    private boolean rivalAnimUp;
    /**
     * Gap after a face-down card: 2.25 until layoutForOrientation sets it to 0.3 times rowHeight,
     * 6.75.
     */
    private float cardGapSmall = 22.5f * 0.1f;
    /**
     * Reused buffer for the options score line, created in initScreen.
     */
    private StringBuffer textBuffer;
    private boolean cursorPressed;
    /**
     * Raised together with setsToSend by advanceTurn whenever the player's set count changes in a
     * match.
     */
    int sendSetsPending;
    public int setsToSend;
    /**
     * Counter flip animation for the player's sets, mirroring the rival fields. drawNameSlots
     * advances playerAnimTime and ends the animation.
     */
    private float playerAnimTime;
    private boolean playerAnimating;
    private boolean playerAnimUp;
    /**
     * Player count kept on screen while the counter animates down.
     */
    int playerShownCount;
    /**
     * 200 angles in degrees, one per particle slot, passed to every burst so each particle keeps
     * the same direction every time.
     */
    private int[] particleAngles;
    boolean isVisible;
    SpiderGame dealBoard;
    String[] numberLabels;
    /**
     * Speeds the player's counter animation from 8 to 65 per second; resetState clears it.
     */
    private boolean fastCount;
    private int dirtyFlag;
    /**
     * Pairs of an int and a tip string. setState shuffles the list when the quit dialog opens.
     */
    ArrayList tips;
    /**
     * Three floats that setState zeroes when the quit dialog opens.
     */
    float[] cardPositions;
    /**
     * Text passed to startGame when resetState is called with menuExit set.
     */
    String menuText;
    String hint;
    String label;
    String footerText;
    String message;
    private int searchSlot;
    private int cornerButtonSlot;
    private int sideButtonSlot;
    boolean privateMatch;
    /**
     * Set by requestMatchStart. render runs startMatch at the end of the next frame and clears it.
     */
    private int matchStartPending;
    /**
     * Rating sent with scoreTag, both filled in by applyMoveResult after a rated result.
     */
    long pendingScore;
    String scoreTag;
    public int resultState;
    boolean saveRequested;
    boolean infoRequested;
    /**
     * While set, render advances searchTime and draws the search intro over every phase; a tap on
     * searchSlot ends it.
     */
    boolean searching;
    /**
     * Seconds since searching began, driving drawIntro; render adds the capped deltaTime to it.
     */
    float searchTime;
    boolean cancelRequested;
    float accumulatedTime;
    String tipText;
    /**
     * Random tip index chosen by setState(0) and used to look up tipText.
     */
    private int messageIndex;
    private int dragIndex;
    boolean downRequested;
    boolean complete;
    /**
     * Created on the first touch from the application context, with this screen as the listener.
     */
    private GestureDetector gestureDetector;
    /**
     * Whether the pointer has moved more than 7 units since going down. Until it has, moves do not
     * change cursorTargetX and cursorTargetY.
     */
    private boolean dragStarted;

    /**
     * ISO 3166 two-letter codes, aligned by index with countryNames and GameAssets.worldTiles. The
     * indices that loadStrings fills with defaultLabel have no code and hold "".
     */
    private static final String[] countryCodes = {
        /*   0 */ "", "", "ad", "ae", "af", "ag", "al", "am", "ao", "ar",
        /*  10 */ "", "as", "at", "au", "", "aw", "az", "ba", "bb", "bd",
        /*  20 */ "be", "bf", "bg", "bh", "bi", "bj", "bm", "bn", "bo", "br",
        /*  30 */ "bs", "bt", "bw", "by", "bz", "ca", "cd", "cf", "cg", "ch",
        /*  40 */ "", "ci", "ck", "cl", "cm", "cn", "", "co", "", "cr",
        /*  50 */ "cu", "cv", "cw", "cy", "cz", "de", "dj", "dk", "dm", "do",
        /*  60 */ "dz", "ec", "ee", "", "eg", "er", "es", "", "et", "fi",
        /*  70 */ "fj", "fm", "fo", "fr", "ga", "gb", "gd", "ge", "gg", "gh",
        /*  80 */ "gi", "gl", "gm", "gn", "gq", "gr", "gt", "gu", "gw", "gy",
        /*  90 */ "hk", "hn", "hr", "ht", "hu", "id", "ie", "il", "im", "in",
        /* 100 */ "", "iq", "ir", "is", "it", "je", "jm", "jo", "jp", "ke",
        /* 110 */ "kg", "kh", "ki", "km", "kn", "kp", "kr", "kw", "ky", "kz",
        /* 120 */ "la", "lb", "lc", "li", "lk", "lr", "ls", "lt", "lu", "lv",
        /* 130 */ "ly", "ma", "mc", "md", "me", "mg", "mh", "mk", "ml", "mm",
        /* 140 */ "mn", "mo", "mp", "", "mr", "mt", "", "mu", "mv", "mw",
        /* 150 */ "mx", "my", "mz", "", "", "na", "", "nc", "", "ne",
        /* 160 */ "ng", "ni", "nl", "no", "np", "nr", "nz", "om", "pa", "pe",
        /* 170 */ "pf", "", "pg", "ph", "pk", "pl", "pr", "ps", "pt", "pw",
        /* 180 */ "", "py", "qa", "ro", "rs", "ru", "rw", "sa", "sb", "",
        /* 190 */ "sc", "sd", "se", "sg", "si", "sk", "sl", "sm", "sn", "so",
        /* 200 */ "sr", "ss", "st", "sv", "sy", "sz", "td", "tg", "th", "tj",
        /* 210 */ "tl", "tm", "tn", "to", "tr", "tt", "tv", "tw", "tz", "ua",
        /* 220 */ "ug", "", "us", "uy", "uz", "va", "vc", "ve", "vg", "vi",
        /* 230 */ "vn", "vu", "ws", "ye", "za", "zm", "zw"
    };

    public GameScreen(Game game) {

        super(game);

        portraitLayout = true;

    }

    /**
     * Called by GameActivity once, right after the constructor, on the GL thread: binds graphics
     * and sets up the viewport, the batch, the fonts, the frame timer and the GL state.
     */
    public void init(GLGraphics g) {

        // Keeps a graphics object BaseScreen may already hold, and only adopts g when there is
        // none.
        if (graphics == null) {
            graphics = g;
        }

        viewport = new Viewport(graphics);
		viewport.apply();
        
        batch = new SpriteBatch(graphics, 150);
        digits = new FontDrawer(batch);

        frameTimer = new FrameTimer();

        GL10 gl = graphics.getGL();

        int width = graphics.getWidth();
        int height = graphics.getHeight();

        // This logical width is fixed whatever the screen size. halfWidth is its centre, 240.
        viewWidth = 1.0f * 480.0f;
        halfWidth = viewWidth / 2.0f;
        // the visible height follows the screen's aspect ratio (integer division)
        worldHeight = height * 400 / width;
        // With a 480x800 screen, worldHeight is 800*400/480 = 666 after truncation, and
        // halfHeight is 333.
        halfHeight = worldHeight / 2.0f;

        pixelScale = height / 800.0f;

        float tmpScale = 800.0f / height;
        textRenderer = new FontRenderer(context, batch, tmpScale);

		// Texturing and blending are enabled once here, and again in resume.
		gl.glEnable(GL10.GL_TEXTURE_2D);

        // Setting States
        gl.glEnable(GL10.GL_BLEND);

        // The source colour is added in full and the destination is scaled by one minus the source
        // alpha, the blend used for textures with premultiplied alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// Starts phase 0. With board still null, setState(0) only picks a tip text.
		setState(0);

    }

    /**
     * Builds countryNames with one getString per index. The defaultLabel entries sit at exactly
     * the indices where countryCodes has no code, so the two arrays stay aligned.
     */
    private void loadStrings() {
		Resources resources = context.getResources();
		// 237 entries, the same length as countryCodes; countryIndex returns indices into both
		// arrays.
		countryNames =         new String[237];
		countryNames[0]          = resources.getString(R.string.defaultLabel);
		countryNames[1]          = resources.getString(R.string.defaultLabel);

		countryNames[2]          = resources.getString(R.string.label2);
		countryNames[3]          = resources.getString(R.string.label3);
		countryNames[4]          = resources.getString(R.string.label4);
		countryNames[5]          = resources.getString(R.string.label5);
		countryNames[6]          = resources.getString(R.string.label6);
		countryNames[7]          = resources.getString(R.string.label7);
		countryNames[8]          = resources.getString(R.string.label8);
		countryNames[9]          = resources.getString(R.string.label9);
		countryNames[10]          = resources.getString(R.string.defaultLabel);
		countryNames[11]          = resources.getString(R.string.label11);
		countryNames[12]          = resources.getString(R.string.label12);
		countryNames[13]          = resources.getString(R.string.label13);
		countryNames[14]          = resources.getString(R.string.defaultLabel);
		countryNames[15]          = resources.getString(R.string.label15);
		countryNames[16]          = resources.getString(R.string.label16);
		countryNames[17]          = resources.getString(R.string.label17);
		countryNames[18]          = resources.getString(R.string.label18);
		countryNames[19]          = resources.getString(R.string.label19);
		countryNames[20]          = resources.getString(R.string.label20);
		countryNames[21]          = resources.getString(R.string.label21);
		countryNames[22]          = resources.getString(R.string.label22);
		countryNames[23]          = resources.getString(R.string.label23);
		countryNames[24]          = resources.getString(R.string.label24);
		countryNames[25]          = resources.getString(R.string.label25);
		countryNames[26]          = resources.getString(R.string.label26);
		countryNames[27]          = resources.getString(R.string.label27);
		countryNames[28]          = resources.getString(R.string.label28);
		countryNames[29]          = resources.getString(R.string.label29);
		countryNames[30]          = resources.getString(R.string.label30);
		countryNames[31]          = resources.getString(R.string.label31);
		countryNames[32]          = resources.getString(R.string.label32);
		countryNames[33]          = resources.getString(R.string.label33);
		countryNames[34]          = resources.getString(R.string.label34);
		countryNames[35]          = resources.getString(R.string.label35);
		countryNames[36]          = resources.getString(R.string.label36);
		countryNames[37]          = resources.getString(R.string.label37);
		countryNames[38]          = resources.getString(R.string.label38);
		countryNames[39]          = resources.getString(R.string.label39);
		countryNames[40]          = resources.getString(R.string.defaultLabel);
		countryNames[41]          = resources.getString(R.string.label41);
		countryNames[42]          = resources.getString(R.string.label42);
		countryNames[43]          = resources.getString(R.string.label43);
		countryNames[44]          = resources.getString(R.string.label44);
		countryNames[45]          = resources.getString(R.string.label45);
		countryNames[46]          = resources.getString(R.string.defaultLabel);
		countryNames[47]          = resources.getString(R.string.label47);
		countryNames[48]          = resources.getString(R.string.defaultLabel);
		countryNames[49]          = resources.getString(R.string.label49);
		countryNames[50]          = resources.getString(R.string.label50);
		countryNames[51]          = resources.getString(R.string.label51);
		countryNames[52]          = resources.getString(R.string.label52);
		countryNames[53]          = resources.getString(R.string.label53);
		countryNames[54]          = resources.getString(R.string.label54);
		countryNames[55]          = resources.getString(R.string.label55);
		countryNames[56]          = resources.getString(R.string.label56);
		countryNames[57]          = resources.getString(R.string.label57);
		countryNames[58]          = resources.getString(R.string.label58);
		countryNames[59]          = resources.getString(R.string.label59);
		countryNames[60]          = resources.getString(R.string.label60);
		countryNames[61]          = resources.getString(R.string.label61);
		countryNames[62]          = resources.getString(R.string.label62);
		countryNames[63]          = resources.getString(R.string.defaultLabel);
		countryNames[64]          = resources.getString(R.string.label64);
		countryNames[65]          = resources.getString(R.string.label65);
		countryNames[66]          = resources.getString(R.string.label66);
		countryNames[67]          = resources.getString(R.string.defaultLabel);
		countryNames[68]          = resources.getString(R.string.label68);
		countryNames[69]          = resources.getString(R.string.label69);
		countryNames[70]          = resources.getString(R.string.label70);
		countryNames[71]          = resources.getString(R.string.label71);
		countryNames[72]          = resources.getString(R.string.label72);
		countryNames[73]          = resources.getString(R.string.label73);
		countryNames[74]          = resources.getString(R.string.label74);
		countryNames[75]          = resources.getString(R.string.label75);
		countryNames[76]          = resources.getString(R.string.label76);
		countryNames[77]          = resources.getString(R.string.label77);
		countryNames[78]          = resources.getString(R.string.label78);
		countryNames[79]          = resources.getString(R.string.label79);
		countryNames[80]          = resources.getString(R.string.label80);
		countryNames[81]          = resources.getString(R.string.label81);
		countryNames[82]          = resources.getString(R.string.label82);
		countryNames[83]          = resources.getString(R.string.label83);
		countryNames[84]          = resources.getString(R.string.label84);
		countryNames[85]          = resources.getString(R.string.label85);
		countryNames[86]          = resources.getString(R.string.label86);
		countryNames[87]          = resources.getString(R.string.label87);
		countryNames[88]          = resources.getString(R.string.label88);
		countryNames[89]          = resources.getString(R.string.label89);
		countryNames[90]          = resources.getString(R.string.label90);
		countryNames[91]          = resources.getString(R.string.label91);
		countryNames[92]          = resources.getString(R.string.label92);
		countryNames[93]          = resources.getString(R.string.label93);
		countryNames[94]          = resources.getString(R.string.label94);
		countryNames[95]          = resources.getString(R.string.label95);
		countryNames[96]          = resources.getString(R.string.label96);
		countryNames[97]          = resources.getString(R.string.label97);
		countryNames[98]          = resources.getString(R.string.label98);
		countryNames[99]          = resources.getString(R.string.label99);
		countryNames[100]          = resources.getString(R.string.defaultLabel);
		countryNames[101]          = resources.getString(R.string.label101);
		countryNames[102]          = resources.getString(R.string.label102);
		countryNames[103]          = resources.getString(R.string.label103);
		countryNames[104]          = resources.getString(R.string.label104);
		countryNames[105]          = resources.getString(R.string.label105);
		countryNames[106]          = resources.getString(R.string.label106);
		countryNames[107]          = resources.getString(R.string.label107);
		countryNames[108]          = resources.getString(R.string.label108);
		countryNames[109]          = resources.getString(R.string.label109);
		countryNames[110]          = resources.getString(R.string.label110);
		countryNames[111]          = resources.getString(R.string.label111);
		countryNames[112]          = resources.getString(R.string.label112);
		countryNames[113]          = resources.getString(R.string.label113);
		countryNames[114]          = resources.getString(R.string.label114);
		countryNames[115]          = resources.getString(R.string.label115);
		countryNames[116]          = resources.getString(R.string.label116);
		countryNames[117]          = resources.getString(R.string.label117);
		countryNames[118]          = resources.getString(R.string.label118);
		countryNames[119]          = resources.getString(R.string.label119);
		countryNames[120]          = resources.getString(R.string.label120);
		countryNames[121]          = resources.getString(R.string.label121);
		countryNames[122]          = resources.getString(R.string.label122);
		countryNames[123]          = resources.getString(R.string.label123);
		countryNames[124]          = resources.getString(R.string.label124);
		countryNames[125]          = resources.getString(R.string.label125);
		countryNames[126]          = resources.getString(R.string.label126);
		countryNames[127]          = resources.getString(R.string.label127);
		countryNames[128]          = resources.getString(R.string.label128);
		countryNames[129]          = resources.getString(R.string.label129);
		countryNames[130]          = resources.getString(R.string.label130);
		countryNames[131]          = resources.getString(R.string.label131);
		countryNames[132]          = resources.getString(R.string.label132);
		countryNames[133]          = resources.getString(R.string.label133);
		countryNames[134]          = resources.getString(R.string.label134);
		countryNames[135]          = resources.getString(R.string.label135);
		countryNames[136]          = resources.getString(R.string.label136);
		countryNames[137]          = resources.getString(R.string.label137);
		countryNames[138]          = resources.getString(R.string.label138);
		countryNames[139]          = resources.getString(R.string.label139);
		countryNames[140]          = resources.getString(R.string.label140);
		countryNames[141]          = resources.getString(R.string.label141);
		countryNames[142]          = resources.getString(R.string.label142);
		countryNames[143]          = resources.getString(R.string.defaultLabel);
		countryNames[144]          = resources.getString(R.string.label144);
		countryNames[145]          = resources.getString(R.string.label145);
		countryNames[146]          = resources.getString(R.string.defaultLabel);
		countryNames[147]          = resources.getString(R.string.label147);
		countryNames[148]          = resources.getString(R.string.label148);
		countryNames[149]          = resources.getString(R.string.label149);
		countryNames[150]          = resources.getString(R.string.label150);
		countryNames[151]          = resources.getString(R.string.label151);
		countryNames[152]          = resources.getString(R.string.label152);
		countryNames[153]          = resources.getString(R.string.defaultLabel);
		countryNames[154]          = resources.getString(R.string.defaultLabel);
		countryNames[155]          = resources.getString(R.string.label155);
		countryNames[156]          = resources.getString(R.string.defaultLabel);
		countryNames[157]          = resources.getString(R.string.label157);
		countryNames[158]          = resources.getString(R.string.defaultLabel);
		countryNames[159]          = resources.getString(R.string.label159);
		countryNames[160]          = resources.getString(R.string.label160);
		countryNames[161]          = resources.getString(R.string.label161);
		countryNames[162]          = resources.getString(R.string.label162);
		countryNames[163]          = resources.getString(R.string.label163);
		countryNames[164]          = resources.getString(R.string.label164);
		countryNames[165]          = resources.getString(R.string.label165);
		countryNames[166]          = resources.getString(R.string.label166);
		countryNames[167]          = resources.getString(R.string.label167);
		countryNames[168]          = resources.getString(R.string.label168);
		countryNames[169]          = resources.getString(R.string.label169);
		countryNames[170]          = resources.getString(R.string.label170);
		countryNames[171]          = resources.getString(R.string.defaultLabel);
		countryNames[172]          = resources.getString(R.string.label172);
		countryNames[173]          = resources.getString(R.string.label173);
		countryNames[174]          = resources.getString(R.string.label174);
		countryNames[175]          = resources.getString(R.string.label175);
		countryNames[176]          = resources.getString(R.string.label176);
		countryNames[177]          = resources.getString(R.string.label177);
		countryNames[178]          = resources.getString(R.string.label178);
		countryNames[179]          = resources.getString(R.string.label179);
		countryNames[180]          = resources.getString(R.string.defaultLabel);
		countryNames[181]          = resources.getString(R.string.label181);
		countryNames[182]          = resources.getString(R.string.label182);
		countryNames[183]          = resources.getString(R.string.label183);
		countryNames[184]          = resources.getString(R.string.label184);
		countryNames[185]          = resources.getString(R.string.label185);
		countryNames[186]          = resources.getString(R.string.label186);
		countryNames[187]          = resources.getString(R.string.label187);
		countryNames[188]          = resources.getString(R.string.label188);
		countryNames[189]          = resources.getString(R.string.defaultLabel);
		countryNames[190]          = resources.getString(R.string.label190);
		countryNames[191]          = resources.getString(R.string.label191);
		countryNames[192]          = resources.getString(R.string.label192);
		countryNames[193]          = resources.getString(R.string.label193);
		countryNames[194]          = resources.getString(R.string.label194);
		countryNames[195]          = resources.getString(R.string.label195);
		countryNames[196]          = resources.getString(R.string.label196);
		countryNames[197]          = resources.getString(R.string.label197);
		countryNames[198]          = resources.getString(R.string.label198);
		countryNames[199]          = resources.getString(R.string.label199);
		countryNames[200]          = resources.getString(R.string.label200);
		countryNames[201]          = resources.getString(R.string.label201);
		countryNames[202]          = resources.getString(R.string.label202);
		countryNames[203]          = resources.getString(R.string.label203);
		countryNames[204]          = resources.getString(R.string.label204);
		countryNames[205]          = resources.getString(R.string.label205);
		countryNames[206]          = resources.getString(R.string.label206);
		countryNames[207]          = resources.getString(R.string.label207);
		countryNames[208]          = resources.getString(R.string.label208);
		countryNames[209]          = resources.getString(R.string.label209);
		countryNames[210]          = resources.getString(R.string.label210);
		countryNames[211]          = resources.getString(R.string.label211);
		countryNames[212]          = resources.getString(R.string.label212);
		countryNames[213]          = resources.getString(R.string.label213);
		countryNames[214]          = resources.getString(R.string.label214);
		countryNames[215]          = resources.getString(R.string.label215);
		countryNames[216]          = resources.getString(R.string.label216);
		countryNames[217]          = resources.getString(R.string.label217);
		countryNames[218]          = resources.getString(R.string.label218);
		countryNames[219]          = resources.getString(R.string.label219);
		countryNames[220]          = resources.getString(R.string.label220);
		countryNames[221]          = resources.getString(R.string.defaultLabel);
		countryNames[222]          = resources.getString(R.string.label222);
		countryNames[223]          = resources.getString(R.string.label223);
		countryNames[224]          = resources.getString(R.string.label224);
		countryNames[225]          = resources.getString(R.string.label225);
		countryNames[226]          = resources.getString(R.string.label226);
		countryNames[227]          = resources.getString(R.string.label227);
		countryNames[228]          = resources.getString(R.string.label228);
		countryNames[229]          = resources.getString(R.string.label229);
		countryNames[230]          = resources.getString(R.string.label230);
		countryNames[231]          = resources.getString(R.string.label231);
		countryNames[232]          = resources.getString(R.string.label232);
		countryNames[233]          = resources.getString(R.string.label233);
		countryNames[234]          = resources.getString(R.string.label234);
		countryNames[235]          = resources.getString(R.string.label235);
		countryNames[236]          = resources.getString(R.string.label236);

	}

    /**
     * Index into countryNames and worldTiles of an ISO 3166 two-letter code, in either case. An
     * unknown code gives 1, which shows defaultLabel.
     */
    int countryIndex(String code) {
        // Linear search over all 237 codes; the first match wins. A null code matches nothing,
        // because equalsIgnoreCase returns false for null, and so also gives 1.
        for (int i = 0; i < countryCodes.length; i++) {
            if (countryCodes[i].length() > 0 && countryCodes[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 1;
    }

	/**
	 * Clears the stock blink flag and rewinds the bounce to its start, with panelBounceUp set.
	 */
	private void reset() {

		this.stockBlink = false;

		this.panelBounceUp = true;

		// Starts 120 units beyond -halfHeight; with halfHeight 333 this gives -453.
		panelY = -halfHeight - 120.0f;

		// Zeroing the timers and counts lets updateResultPanel fire its four bursts per side again
		// from the start.
		burstTimers[0] = 0.0f;
		burstTimers[1] = 0.0f;

		burstCount[0] = 0;
		burstCount[1] = 0;

		// particles must hold 2 rows of at least 200 non-null entries, and burstTimers and
		// burstCount must be at least 2 long; otherwise this method throws.
		for (int x = 0; x < 2; x++) {
			for (int y = 0; y < 200; y++) {
				particles[x][y].reset();

            }
        }

	}

    private void selectCurrent() {
        selectIndex(currentSlot);
    }

    /**
     * Moves the cursor to slot at point (x, y). dir 0 steps to the next card, dir 1 to the
     * previous one, and any other value only places the cursor. Does nothing unless tvMode is
     * set and board is non-null.
     */
    private void navigate(float x, float y, int slot, int dir) {

        if (!tvMode) {
            return;
        }

        if (board==null) {
            return;
        }

        // findColumnIndex gives -1 for any slot that is not a column, such as a button.
        int column = findColumnIndex(slot);
        if (column==-1) {

            grabOffsetX = 0;
            grabOffsetY = 0;

            focusX = x;
            cursorTargetX = x;
            focusY = y;
            cursorTargetY = y;

        } else {

            // Number of cards in the column; the row stepping below wraps and clamps against it.
            int length = board.getColumnHeight(column);

            if (focusSlot != slot) {

                // The row is chosen afresh only when entering a different slot. It is the last
                // card when a selection exists or dealAnimating is set, and the row from findMatchRow
                // otherwise. Revisiting the same slot keeps the previous row.
                cursorRow = board.hasSelection||dealAnimating ?
                        length-1 : findMatchRow(column);

                if (cursorRow < 0) {
                    cursorRow = 0;
                }
            }

            // Stepping happens only with no selection and while dealAnimating is false. dir -1, as
            // passed by selectIndex, matches neither branch, so the cursor is only repositioned.
            if (!board.hasSelection && !dealAnimating) {
                if (dir==0) {
                    // find next; past the last card the cursor moves to another slot
                    if (++cursorRow>=length) {
                        // Past the last card the cursor leaves this column. submenuOpen sends
                        // it to closeSubmenuButtonId; otherwise column 9 goes to dealButtonId and
                        // every other column to menuButtonId. selectIndex re-enters navigate with
                        // dir -1, which never steps again, so the recursion is only one level
                        // deep.
                        selectIndex(submenuOpen ? closeSubmenuButtonId : column==9 ? dealButtonId : menuButtonId);
                        // Returning here skips the focusSlot update at the end. The nested
                        // navigate call has already set focusSlot to the new slot, and the old
                        // slot must not overwrite it.
                        return;
                    }

                } else if (dir==1){
                    // Find previous, wrapping around to the last card
                    if (--cursorRow<0 && (cursorRow = length-1)<0) {
                        cursorRow=0;
                    }

                    // Stepping back onto a card that is face down sends the cursor to
                    // the bottom card instead. A null entry leaves the row where it is.
                    Card card = board.columns[column][cursorRow];
                    if (card != null && !card.faceUp) {
                        cursorRow=length-1;
                    }

                }
            }

            // updateScroll converts cursorRow, or the held run, into focusX, focusY and the cursor
            // target.
            updateScroll(slot, column);

        }

        // Recording the slot last lets the next call tell whether the cursor has entered a new
        // slot.
        focusSlot = slot;

    }

    /**
     * Places the cursor on slot without stepping. slot must be a valid index into buttons.slots.
     */
    private void selectIndex(int slot) {
        if (board == null) {
            return;
        }
        CardSlot target = buttons.slots[slot];
        navigate(target.x, target.y, slot, -1);
    }

    /**
     * Same as selectIndex, but passes dir through, so a column slot steps the cursor one card down
     * for 0 or up for 1.
     */
    private void navigateTo(int slot, int dir) {
        if (board==null) {
            return;
        }
        CardSlot target = buttons.slots[slot];
        navigate(target.x, target.y, slot, dir);
    }

    /**
     * True only while runCheckPending and dealAnimating are both false.
     */
    private boolean canControl() {
        return !runCheckPending && !dealAnimating;
    }

    /**
     * Prepares the reverse animation for record index: fills animator.history with the cards that
     * move back and launches it from where they lie now to where they return, or starts a reversed
     * deal. It only animates; undoMove rebuilds the board afterwards with replayMoves.
     */
    private void launchUndo(int index, Missile animator) {
        int move = board.recorder.records[index];
        // A zero record holds no move, so nothing is animated.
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
        animator.history.clear();
        // A target of 1 marks a dealt row. Only that case reaches the code after this block, which
        // reverses the deal animation.
        if (target != 1) {
            // A source below 10 indexes stacks, so all 13 cards of that pile fly from the
            // pile stack to the column. With three completed piles the start is pileX + 60 in a
            // row, or pileY + 45 when stacked, where the third pile lies.
            if (target >= 10 && source < 10) {
                // a completed pile goes back to a column
                int column = target - 10;
                float startX;
                float startY;
                if (portraitLayout) {
                    startX = pileX + (board.completedSets - 1) * 30;
                    startY = pileY;
                } else {
                    startX = pileX;
                    startY = pileY + (board.completedSets - 1) * rowHeight;
                }
                CardSlot slot = buttons.slots[columnOrder[column]];
                float endX = slot.x;
                // bottomCardY puts the landing point one step below the target column's current
                // last card, using the small gap when flag is set.
                float endY = bottomCardY(slot, flag, column, targetRow);
                for (; cardIndex < 13; cardIndex++) {
                    animator.history.add(board.stacks[source][cardIndex]);
                }
                animator.launch(startX, startY, endX, endY, 151);
                // The two column indices are kept on the animator so that updateBoard can re-place
                // those columns once the animation finishes.
                animator.setGrid(source, column);
                return;
            }
            // Column numbers are stored offset by 10; subtracting restores the index into
            // columnOrder and board.columns.
            source -= 10;
            int column = target - 10;
            CardSlot[] slots = buttons.slots;
            int[] ids = columnOrder;
            CardSlot sourceSlot = slots[ids[source]];
            float startX = sourceSlot.x;
            // The start is the current position of sourceRow in the source column: the centre of
            // row 0 plus that row's offset.
            float startY = sourceSlot.y - sourceSlot.halfH + cardOffsets[source][sourceRow] + cardGap;
            CardSlot targetSlot = slots[ids[column]];
            float endX = targetSlot.x;
            float endY = bottomCardY(targetSlot, flag, column, targetRow);
            // Every card from sourceRow down to the first gap moves; 80 is the column capacity.
            for (; sourceRow < 80; sourceRow++) {
                Card card = board.columns[source][sourceRow];
                if (card == null) {
                    break;
                }
                animator.history.add(card);
            }
            // For the second animator of a double undo, the cards start from the completed-pile
            // position at index completedSets, and are taken out of the first animator's list so
            // no card is drawn by both.
            if (animator == animators[1]) {
                if (portraitLayout) {
                    startX = pileX + board.completedSets * 30;
                    startY = pileY;
                } else {
                    startX = pileX;
                    startY = pileY + board.completedSets * rowHeight;
                }
                int size = animator.history.size();
                for (int i = 0; i < size; i++) {
                    animators[0].history.remove(animator.history.get(i));
                }
            }
            animator.launch(startX, startY, endX, endY, 110);
            animator.setGrid(source, column);
            return;
        }
        // Deal undo: dealReverse makes updateBoard grow dealProgress to 1, and marking the first
        // animator finished makes updateBoard re-place its columns on the next frame.
        dealAnimating = true;
        dealReverse = true;
        animators[0].finished = true;
    }

    /**
     * Only the test is shared; the win handling differs by phase. It returns true for any won
     * board, even when the phase is neither 1 nor 2 or the win was already handled.
     */
    private boolean checkWon() {
        if (board.isWon()) {
            int type = this.phase;
            // gameCompleted keeps a solo win from being handled twice, since updateBoard calls
            // this every idle frame.
            if (type == 1 && !gameCompleted) {
                startAction();
                statusText = board.deckCode;
                gameCompleted = true;
                achievementsUpdateRequested = true;
                if (!rated)
                    rateDialogRequested = true;
            } else if (type == 2) {
                // In a match a win ends it at once: code 4 is raised and applyMoveResult takes
                // result 5.
                pendingOpCode = 4;
                opCodeRequested = true;
                applyMoveResult(5);
            }
            return true;
        }
        return false;
    }

    /**
     * Plays the next queued hint, at most one per call and only while the first animator is idle.
     * The run from the hint's source row is copied into animators[0] and launched from its place
     * to just below the target column's last card.
     */
    private void playNextHint() {
        int count = hintCount;
        int index = hintIndex;
        // count equal to index means every queued hint has been played, or that none was queued.
        if (count != index) {
            Missile animator = animators[0];
            if (!animator.launched) {
                SlotIndices move = hintMoves[index];
                int fromColumn = move.firstIndex;
                int toColumn = move.thirdIndex;
                int fromRow = move.secondIndex;
                int toRow = move.fourthIndex;
                // Hints are stored with 10 added to each column, and the offset is taken off
                // before columnOrder is indexed.
                if (fromColumn != 1 && toColumn >= 10) {
                    fromColumn -= 10;
                    toColumn -= 10;
                    CardSlot[] slots = buttons.slots;
                    int[] ids = columnOrder;
                    CardSlot fromSlot = slots[ids[fromColumn]];
                    CardSlot toSlot = slots[ids[toColumn]];
                    animator.reset();
                    // Copies from fromRow down to the first gap, never past the 80-row capacity.
                    for (int i = 0; i < 80; i++) {
                        int row = fromRow + i;
                        if (row >= 80) {
                            break;
                        }
                        Card card = board.columns[fromColumn][row];
                        if (card == null) {
                            break;
                        }
                        animators[0].history.add(card);
                    }
                    float bottom = toSlot.y + toSlot.halfH;
                    float gap = this.cardGap;
                    float endY = bottom - gap + (toRow == 0 ? 0.0F : rowHeight);
                    // The start point is the source card's centre: the centre of row 0 plus
                    // fromRow's offset.
                    animators[0].launch(fromSlot.x, fromSlot.y - fromSlot.halfH + gap + cardOffsets[fromColumn][fromRow],
                            toSlot.x, endY, 1100);
                    hintIndex++;
                    return;
                }
            }
        }
    }

    /**
     * Rebuilds a saved game from GameActivity.gameState.notation and returns true if one was
     * restored and is not yet won. The deck code, elapsed time, records and move count are all
     * applied. A null saved state or a missing deck code gives false without touching the board.
     */
    private boolean restoreState() {
        EventRecorder saved = GameActivity.gameState.notation;
        if (saved != null) {
            String deckCode = saved.dealCode;
            if (deckCode != null && !deckCode.isEmpty()) {
                // Clears animators, flags and hints without dealing; the deal follows from the
                // saved deck.
                resetState(false, false, false);
                board.startGame(false, false, false, "");
                board.playerStats.elapsedTime = saved.elapsedTime;
                EventRecorder record = board.recorder;
                // count must be copied before the arraycopy below, which uses it as the number
                // of moves to copy and replay.
                record.count = saved.count;
                board.loadDeck(record.dealCode = saved.dealCode, GameActivity.gameState.cardSuit);
                System.arraycopy(saved.records, 0, record.records, 0, record.count);
                // Replays every copied record, so the board ends in the saved position.
                replayMoves(record.count);
                // setMoves restores the saved move counter after the replay.
                board.setMoves(saved.moveCount);
                // A saved game that is already won is no longer offered: false, so the loading
                // screen deals afresh.
                if (board.isWon()) {
                    hasSavedGame = false;
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Finishes an automatic move made by tapping the selected column. move is the result of
     * moveSelectionTo, packed as column * 100 + row, so 304 means column 3, row 4. The first
     * animator is then launched with that row's position.
     */
    private void animateColumnMove(int move, int column) {
        int sourceIndex = move / 100;
        int row = move % 100;
        CardSlot slot = buttons.slots[columnOrder[column]];
        // runCheckPending ends up true whether or not the move is accepted. A rejected move also
        // re-places the column slots, and the first animator still glides to the row position.
        if (board.collectCompleteRun(sourceIndex, false, true) != -1) {
            runCheckPending = true;
        } else {
            placeAllColumns();
        }
        runCheckPending = true;
        // cardPositionY gives the y that the moved row now has in its column.
        float y = cardPositionY(slot, column, row);
        animators[0].launchFrom(slot.x, y, 11);
    }

    /**
     * Turns the key cursor into a world point for a column slot. Without a held run the point lies
     * between the top edge of the card at cursorRow and the top edge of the next card. With a held
     * run it follows the run's drop position.
     */
    private void updateScroll(int buttonId, int column) {
        int height = board.getColumnHeight(column);
        int lastRow = height - 1;
        // topRow is the last row, or 0 for an empty column, so 0 means the column holds at most
        // one card.
        int topRow = lastRow < 0 ? 0 : lastRow;
        CardSlot slot = buttons.slots[buttonId];
        SpiderGame spider = board;
        if (!spider.hasSelection) {
            float y = slot.y;
            float halfHeight = slot.halfH;
            float[] offsets = cardOffsets[column];
            int row = cursorRow;
            float top = y - halfHeight + offsets[row];
            // For the last card the lower bound is that card's centre, since y + halfH - cardGap
            // lands there once placeColumns has sized the slot, so the cursor sits in the card's
            // upper half.
            float bottom = y + halfHeight - cardGap;
            if (row < lastRow) {
                row++;
                bottom = y - halfHeight + offsets[row];
            }
            // Example: offsets 13.5 and 36 for rows 2 and 3 put top and bottom 13.5 and 36 below
            // the slot's upper edge, and the cursor at 24.75 below it.
            float half = (bottom - top) * 0.5F;
            cursorTargetX = focusX = slot.x;
            cursorTargetY = focusY = top + half;
        } else {
            cursorTargetX = focusX = slot.x;
            int selected = spider.selColumn;
            float targetY;
            // Over another non-empty column the drop point is one row below that column's last
            // card, moved by the grab offset.
            if (selected != column && height > 0) {
                float offset = grabOffsetY;
                targetY = slot.y + slot.halfH - cardGap + rowHeight + offset;
            } else {
                if (topRow == 0) {
                    cursorTargetY = focusY = -halfHeight + 60.0F + grabOffsetY;
                    return;
                }
                targetY = -halfHeight + 60.0F + grabOffsetY + cardOffsets[column][spider.selRow];
            }
            focusY = targetY;
            cursorTargetY = targetY;
        }
    }

    /**
     * Places the options rows at fixed list positions, all moved by the clamped scroll: music and
     * sound at 580 and 640, the three suit rows 60 apart from 800, unrestricted deal at 1080, the
     * orientation rows from 1240, and help and promo on one line at the end. Example: with
     * halfHeight 487.5 and no scroll, the music row lands at y 92.5.
     */
    private void layoutButtons() {
        // Same clamp as drawMenu, so the slots and the drawn rows agree.
        float adjust = optionsScroll < optionsScrollMin ? optionsScrollMin : optionsScroll > 0 ? 0 : optionsScroll;
        buttons.placeOptional(musicButtonId, 1, -1, halfWidth - 60, -halfHeight + 580 + adjust, 70, 30, false);
        buttons.placeOptional(soundButtonId, 1, -1, halfWidth - 60, -halfHeight + 640 + adjust, 70, 30, false);

        buttons.placeOptional(oneSuitButtonId, 1, -1, halfWidth - 70, -halfHeight + 800 + adjust, 50, 30, false);
        buttons.placeOptional(twoSuitButtonId, 1, -1, halfWidth - 70, -halfHeight + 860 + adjust, 50, 30, false);
        buttons.placeOptional(fourSuitButtonId, 1, -1, halfWidth - 70, -halfHeight + 920 + adjust, 50, 30, false);
        buttons.placeOptional(unrestrictedDealButtonId, 1, -1, halfWidth - 70, -halfHeight + 1080 + adjust, 50, 30, false);

        if (!tvMode) {
            buttons.placeOptional(orientation0ButtonId, 1, -1, halfWidth - 70, -halfHeight + 1240 + adjust, 50, 30, false);
            buttons.placeOptional(orientation1ButtonId, 1, -1, halfWidth - 70, -halfHeight + 1300 + adjust, 50, 30, false);
            buttons.placeOptional(orientation2ButtonId, 1, -1, halfWidth - 70, -halfHeight + 1360 + adjust, 50, 30, false);
        }

        // Without the orientation rows, the last line moves up from 1500 to 1220.
        float datumY = tvMode ? -halfHeight + 1220 + adjust : -halfHeight + 1500 + adjust;
        buttons.placeOptional(promoButtonId, 1, -1, halfWidth - 80, datumY,
                30f, 30f, false);
        buttons.placeOptional(helpButtonId, 1, -1, -halfWidth + 80, datumY,
                30f, 30f, false);
    }

    /**
     * After a held run is dropped or moved, keeps the key cursor on a real card: if cursorRow now
     * points past the column's end it moves to the last card, and then the cursor point is
     * recomputed.
     */
    private void startFlash() {
        // keep the cursor on the focused column
        if (tvMode) {
            int column = findColumnIndex(focusSlot);
            if (column != -1) {
                if (board.columns[column][cursorRow] == null && (cursorRow = board.getColumnHeight(column) - 1) < 0) {
                    cursorRow = 0;
                }
                updateScroll(focusSlot, column);
            }
        }
    }

    /**
     * Solo win: plays sound 8, opens the win panel of phase 3 and raises adRequested.
     */
    private void startAction() {
        GameAssets.playSound(8);
        setState(3);
        adRequested = true;
    }

    /**
     * Phase 3 step: animates the panel, then leftSlot deals a new game, while rightSlot returns to
     * phase 1 on the finished board and drops the saved-game offer.
     */
    private void handleMenuTap() {
        updateResultPanel();
        if (buttons.takeFlag(leftSlot)) {
            gameStarted = true;
            restart();
            setState(1);
        }

        if (buttons.takeFlag(rightSlot)) {
            gameStarted = true;
            setState(1);
            hasSavedGame = false;
        }

    }

    /**
     * Yes raises exitRequested. No returns to the phase that was showing, with stateTime 1, so
     * that phase resumes as if its first second had already passed.
     */
    private void handleQuitTap() {
        if (buttons.takeFlag(yesSlot)) {
            exitRequested = true;
        } else if (buttons.takeFlag(noSlot)) {
            setState(previousPhase);
            stateTime = 1f;
        }
    }

    /**
     * Turns accumulated fling speed into commands: a fast upward fling opens the toolbar, a fast
     * downward one closes it, and a fast leftward one undoes a move. Speeds arrive in pixels per
     * second and are summed in onFling; each command zeroes both sums so it fires once. Example:
     * on a 1600-pixel-high screen pixelScale is 2, so opening needs an upward speed above 4400.
     */
    private void handleFlings() {
        // Toolbar flings count only while the menu button's slot is locked, the flag the draw code
        // checks before drawing a slot.
        if (buttons.slots[menuButtonId].locked) {
            if (!toolbarOpen) {
                if (flingY < pixelScale * -2200f) {
                    flingX = 0;
                    flingY = 0;
                    toggleToolbar();
                }
            } else {
                if (flingY > pixelScale * 1700f) {
                    flingX = 0;
                    flingY = 0;
                    toggleToolbar();
                }
            }
        }

        if (flingX < pixelScale * -2000f) {
            flingX = 0;
            flingY = 0;
            undoMove();
        }

    }

    /**
     * Phase 0 step, counting frames: textures load on frame 3 and initScreen runs on frame 4, so
     * board exists from then on. After that it waits at least 2.5 s, and for the saved state up to
     * 4 s, then restores the saved game or deals a new one and enters phase 1.
     */
    private void handleIdleTimer() {
        frameCount++;
        if (frameCount == 3) {

            GameAssets.loadTextures(game);

        } else if (frameCount == 4) {

            initScreen();

        } else if (frameCount > 4 && stateTime > 2.5f && (stateTime > 4f || GameActivity.stateLoaded)) {
            if (!restoreState()) {
                restart();
            }
            setState(1);
            // From now on render accepts taps on searchSlot.
            loadingProgress = 100;
            integrityCheckPending = true;
        }
    }

    /**
     * Phase 4 step (match result): runs updateBoard, counts the shown rating change down, animates
     * the panel, shows the two buttons after 3.5 s unless the toolbar is open, and handles taps on
     * them.
     */
    private void updateTimers() {
        updateBoard();
        // After 2 s the displayed score offset steps 10 toward zero every 0.05 s; on either side
        // it stops at 0 rather than overshooting.
        if (stateTime > 2f && (tickTimer += frameDelta) > 0.05f) {
            GameStats player = board.playerStats;
            if (player.currentValue > 0) {
                player.currentValue -= 10;
                if (player.currentValue < 0)
                    player.currentValue = 0;
            } else if (player.currentValue < 0) {
                player.currentValue += 10;
                if (player.currentValue > 0)
                    player.currentValue = 0;
            }
            tickTimer = 0;
        }

        updateResultPanel();

        // Once 3.5 s have passed, the buttons are kept in step with the toolbar every frame:
        // cleared while it is open and finished while it is closed.
        if (stateTime > 3.5f) {
            if (toolbarOpen) {
                if (buttons.get(leftSlot).locked)
                    buttons.clear(leftSlot);
                if (buttons.get(rightSlot).locked)
                    buttons.clear(rightSlot);
            } else {
                if (!buttons.get(leftSlot).locked)
                    buttons.finish(leftSlot);
                if (!buttons.get(rightSlot).locked)
                    buttons.finish(rightSlot);
            }
        }

        // A tap on either button ends this frame's work, so the aiMatch reset below waits for a
        // frame without taps. The left button raises abandonRequested only outside match states 0,
        // 7 and 9 and while turnCount is below 2.
        if (buttons.takeFlag(leftSlot)) {
            if (matchState != 7 && matchState != 0 && matchState != 9 && turnCount < 2) {
                abandonRequested = true;
            }
            return;
        }

        if (buttons.takeFlag(rightSlot)) {
            quitRequested = true;
            // Reloads the saved solo game into board.
            restoreState();
            return;
        }

        // With aiMatch set, matchState returns to 0 once 4 s have passed.
        if (aiMatch && stateTime > 4f) {
            matchState = 0;
        }
    }

    /**
     * Phase 1 step: runs updateBoard, then handles at most one toolbar or submenu tap per frame.
     * The else-if chain never calls takeFlag for later slots, so their flags wait for the next
     * frame.
     */
    private void handleButtonPress() {
        updateBoard();

        if (buttons.takeFlag(menuButtonId)) {
            toggleToolbar();
        } else if (buttons.takeFlag(optionsButtonId)) {
            selectIndex(optionsBackButtonId);
            setState(5);
        } else if (buttons.takeFlag(gameButtonId)) {
            // The Game and New Game buttons toggle their submenu through setSelectedMode. The
            // other items pass -1, which toggles whatever is open, usually closing it.
            setSelectedMode(1);
        } else if (buttons.takeFlag(newGameButtonId)) {
            setSelectedMode(2);
        } else if (buttons.takeFlag(achievementSlot)) {
            setSelectedMode(-1);
            achievementsRequested = true;
        } else if (buttons.takeFlag(menuOneMiddle)) {
            setSelectedMode(-1);
            leaderboardRequested = true;
        } else if (buttons.takeFlag(menuTwoTop)) {
            searchRequested = true;
            toggleToolbar();
            setSelectedMode(-1);
        } else if (buttons.takeFlag(menuOneTop)) {
            privateRoomRequested = true;
            toggleToolbar();
            setSelectedMode(-1);
        } else if (buttons.takeFlag(menuTwoBottom)) {
            // A new deal is refused while matchState is 4 or 5.
            if (matchState != 4 && matchState != 5) {
                restart();
                placeAllColumns();
                toggleToolbar();
                setSelectedMode(-1);
                gameStarted = true;
                adRequested = true;
                leaveRequested = searching;
            }
        } else if (buttons.takeFlag(panelTwoMiddleId)) {
            if (matchState != 4 && matchState != 5) {

                // Calls resetState with blockResume set, which is passed on to board.startGame;
                // restart passes false for it.
                resetState(false, true, true);
                placeAllColumns();
                toggleToolbar();
                setSelectedMode(-1);
                gameStarted = true;
                adRequested = true;
                leaveRequested = searching;
            }
        } else if (buttons.takeFlag(closeSubmenuButtonId)) {
            setSelectedMode(-1);
            selectIndex(menuButtonId);
        }
    }

    /**
     * Phase 2 step (match): runs updateBoard, ends the match when the clock runs out or the rival
     * reaches 8 sets, rolls the rival's next set at random, and handles the Reset Game, resign and
     * menu buttons.
     */
    private void updateGameState() {
        // Reading elapsedTime before updateBoard lets the test below catch only the frame on which
        // it crosses from positive to zero or below.
        float oldTime = board.playerStats.elapsedTime;
        updateBoard();
        // the clock has just run out
        if (oldTime > 0f && board.playerStats.elapsedTime <= 0f) {
            flagRequested = true;
            if (aiMatch) {
                // More sets than the rival gives result 5, fewer gives 4, and a tie gives 1. In
                // applyMoveResult, 5 takes the branch that raises the rating, 4 the one that
                // lowers it, and 1 the one that leaves it unchanged.
                if (board.playerStats.completedSets > board.rivalStats.completedSets)
                    applyMoveResult(5);
                else if (board.playerStats.completedSets < board.rivalStats.completedSets)
                    applyMoveResult(4);
                else
                    applyMoveResult(1);
            }
            return;
        }

        if (aiMatch && stateTime > 10f) {
            // Result 3 matches no case in applyMoveResult's switch, so it takes the
            // rating-lowering branch.
            if (board.rivalStats.completedSets >= 8) {
                matchState = 6;
                applyMoveResult(3);
                return;
            }
            // the rival completes its next set at random, faster when it is behind
            int delay = (int) (500000f / board.rivalStats.rating / deltaTime);
            // The player counts as well ahead above rival * 3 / 2 + 1 in integer maths; with the
            // rival at 4 sets the player needs more than 7 to halve the delay.
            if (board.playerStats.completedSets > board.rivalStats.completedSets * 3 / 2 + 1)
                delay /= 2;
            if (board.rivalStats.completedSets > board.playerStats.completedSets * 3 / 2 + 1)
                delay *= 2;
            if (delay < 20)
                delay = 20;
            // nextInt(delay) == 1 has a 1 in delay chance per frame. With rating 1250 and
            // deltaTime 1/60, delay is 500000 / 1250 * 60 = 24000, about one set every 400 s at 60
            // frames per second; the floor of 20 caps the chance at 1 in 20.
            if (GameActivity.random.nextInt(delay) == 1)
                rivalTarget = board.rivalStats.completedSets + 1;
        }

        // In a match this button is labelled Reset Game: it clears the record and restarts the
        // same deal.
        if (buttons.takeFlag(newGameButtonId)) {
            board.recorder.reset();
            board.restartGame();
            placeAllColumns();
            advanceTurn();
        } else if (buttons.takeFlag(gameButtonId)) {
            // This button is labelled resign in a match. It raises code 5 and applies result 4,
            // the rating-lowering branch.
            pendingOpCode = 5;
            opCodeRequested = true;
            applyMoveResult(4);
        } else if (buttons.takeFlag(menuButtonId)) {
            toggleToolbar();
        }

    }

    /**
     * Phase 5 step (options): shows or hides the promo button, scrolls the list, lays out the
     * rows, handles option taps and eases the switch knobs toward the saved settings. Every
     * changed setting raises lazySaveRequested, and changing the suit count or the deal rule also
     * deals a new game at once.
     */
    private void updateFrame() {
        if (GameActivity.signedIn) {
            // The promo button shows only when signed in, saved state has loaded, the rating is
            // below 10000 and resetCount is below 3.
            if (GameActivity.stateLoaded && GameActivity.gameState.getRating() < 10000
                    && GameActivity.gameState.resetCount < 3) {
                if (!buttons.slots[promoButtonId].locked)
                    buttons.finish(promoButtonId);
            } else {
                if (buttons.slots[promoButtonId].locked)
                    buttons.clear(promoButtonId);
            }
        } else {
            if (buttons.slots[promoButtonId].locked)
                buttons.clear(promoButtonId);
        }

        // drag or coast the options list before the buttons are laid out
        if (!tvMode) {
            CardSlot area = buttons.slots[fullScreenSlot];
            // While the full-screen slot is held, the list follows the finger from the position it
            // had when the drag began.
            if (area.held) {
                float position = scrollAnchor + area.lastY - area.grabY;
                // Velocity is the average of its old value and this frame's movement: an old value
                // of 10 and a 20-unit move give 15.
                scrollVelocity = (scrollVelocity + (position - scrollPosition)) * 0.5f;
                scrollPosition = position;
            } else {
                scrollPosition += scrollVelocity;

                // After release the list coasts, losing 5% of its speed per frame until the speed
                // is below 1 unit per frame: 20, then 19, then 18.05, and so on.
                if (scrollVelocity > 1 || scrollVelocity < -1)
                    scrollVelocity *= 0.95f;
                else
                    scrollVelocity = 0;

                // scrollPosition is kept between 0 and -optionsScrollMin, the positive form of the
                // scroll range.
                if (scrollPosition < 0)
                    scrollPosition = 0;
                if (scrollPosition > -optionsScrollMin)
                    scrollPosition = -optionsScrollMin;
                scrollAnchor = scrollPosition;
            }
            // optionsScroll takes the negated position, which lies in optionsScrollMin..0.
            optionsScroll = -scrollPosition;
        }

        layoutButtons();
        // The help button raises ignoredRequest and ends this frame's options handling.
        if (buttons.takeFlag(helpButtonId)) {
            ignoredRequest = true;
            return;
        }
        // The promo button works only while it is shown, and hides itself once tapped.
        if (buttons.slots[promoButtonId].locked && buttons.takeFlag(promoButtonId)) {
            buttons.clear(promoButtonId);
            resetRequested = true;
        }
        // Back leaves options for phase 1 with the scroll reset.
        if (buttons.takeFlag(optionsBackButtonId)) {
            optionsScroll = 0;
            setState(1);
            return;
        }
        // Eases optionsSlide to 0 so the page slides in: from 1.0 at 60 frames per second the
        // first step gives 1 - 0.167 - 0.01 = 0.823.
        optionsSlide -= optionsSlide * 10 * frameDelta + 0.01f;
        if (optionsSlide < 0)
            optionsSlide = 0;
        // The three orientation buttons save a new setting only when it differs from the current
        // one, and raise orientationRequested.
        if (buttons.takeFlag(orientation0ButtonId)) {
            if (GameActivity.gameState.orientation != 0) {
                GameActivity.gameState.orientation = 0;
                lazySaveRequested = true;
                orientationRequested = true;
            }
        }
        if (buttons.takeFlag(orientation1ButtonId)) {
            if (GameActivity.gameState.orientation != 1) {
                GameActivity.gameState.orientation = 1;
                lazySaveRequested = true;
                orientationRequested = true;
            }
        }
        if (buttons.takeFlag(orientation2ButtonId)) {
            if (GameActivity.gameState.orientation != 2) {
                GameActivity.gameState.orientation = 2;
                lazySaveRequested = true;
                orientationRequested = true;
            }
        }
        if (buttons.takeFlag(musicButtonId)) {
            // The flag flips and the music follows its new value: it plays when it was off and
            // pauses when it was on.
            boolean wasOff = GameActivity.gameState.musicDisabled;
            GameActivity.gameState.musicDisabled = !wasOff;
            Music music = GameAssets.bgm;
            if (wasOff) {
                music.play();
            } else {
                music.pause();
            }
            lazySaveRequested = true;
        }
        // The sound toggle returns at once, as the unrestricted deal toggle does below, leaving
        // the later buttons and the knob easing to the next frame.
        if (buttons.takeFlag(soundButtonId)) {
            GameActivity.gameState.soundDisabled ^= true;
            lazySaveRequested = true;
            return;
        }
        // Choosing a different suit count deals a new game; choosing the current one does nothing.
        if (buttons.takeFlag(oneSuitButtonId)) {
            if (GameActivity.gameState.cardSuit != 1) {
                GameActivity.gameState.cardSuit = 1;
                restart();
                placeAllColumns();
                lazySaveRequested = true;
            }
        }
        if (buttons.takeFlag(twoSuitButtonId)) {
            if (GameActivity.gameState.cardSuit != 2) {
                GameActivity.gameState.cardSuit = 2;
                restart();
                placeAllColumns();
                lazySaveRequested = true;
            }
        }
        if (buttons.takeFlag(fourSuitButtonId)) {
            if (GameActivity.gameState.cardSuit != 4) {
                GameActivity.gameState.cardSuit = 4;
                restart();
                placeAllColumns();
                lazySaveRequested = true;
            }
        }
        if (buttons.takeFlag(unrestrictedDealButtonId)) {
            GameActivity.gameState.unrestrictedDeal ^= true;
            restart();
            placeAllColumns();
            lazySaveRequested = true;
            return;
        }
        // Each knob moves 10 per second of frameDelta toward 0 or 1, so a full slide takes 0.1 s.
        if (!GameActivity.gameState.unrestrictedDeal) {
            if (dealSwitch > 0 && (dealSwitch -= frameDelta * 10) < 0)
                dealSwitch = 0;
        } else {
            if (dealSwitch < 1 && (dealSwitch += frameDelta * 10) > 1)
                dealSwitch = 1;
        }
        if (GameActivity.gameState.musicDisabled) {
            if (musicSwitch > 0 && (musicSwitch -= frameDelta * 10) < 0)
                musicSwitch = 0;
        } else {
            if (musicSwitch < 1 && (musicSwitch += frameDelta * 10) > 1)
                musicSwitch = 1;
        }
        if (GameActivity.gameState.soundDisabled) {
            if (soundSwitch > 0 && (soundSwitch -= frameDelta * 10) < 0)
                soundSwitch = 0;
        } else {
            if (soundSwitch < 1 && (soundSwitch += frameDelta * 10) > 1)
                soundSwitch = 1;
        }

    }

    /**
     * Moves the key focus one row down the options list and sets optionsScroll to halfHeight minus
     * that row's list position, which, within the clamp, brings the row to world y 0. Example:
     * halfHeight 487.5 and the sound row at 640 give -152.5, and -487.5 + 640 - 152.5 = 0. From
     * help or promo it wraps to the back button with no scroll.
     */
    private void focusNextOption() {
        // move the focus to the next option button
        if (focusSlot == optionsBackButtonId) {
            optionsScroll = halfHeight - 580;
            layoutButtons();
            selectIndex(musicButtonId);
        } else if (focusSlot == musicButtonId) {
            optionsScroll = halfHeight - 640;
            layoutButtons();
            selectIndex(soundButtonId);
        } else if (focusSlot == soundButtonId) {
            optionsScroll = halfHeight - 800;
            layoutButtons();
            selectIndex(oneSuitButtonId);
        } else if (focusSlot == oneSuitButtonId) {
            optionsScroll = halfHeight - 860;
            layoutButtons();
            selectIndex(twoSuitButtonId);
        } else if (focusSlot == twoSuitButtonId) {
            optionsScroll = halfHeight - 920;
            layoutButtons();
            selectIndex(fourSuitButtonId);
        } else if (focusSlot == fourSuitButtonId) {
            optionsScroll = halfHeight - 1000;
            layoutButtons();
            selectIndex(unrestrictedDealButtonId);
        } else if (focusSlot == unrestrictedDealButtonId) {
            optionsScroll = halfHeight - 1100;
            layoutButtons();
            selectIndex(helpButtonId);
        } else if (focusSlot == helpButtonId || focusSlot == promoButtonId) {
            optionsScroll = 0;
            layoutButtons();
            selectIndex(optionsBackButtonId);
        }
    }

    // Moves the focus one row up in the options list, wrapping from the top row to the bottom one.
    private void focusPreviousOption() {
        // Row 1 wraps to row 8 and resets optionsScroll to 0. The other branches set optionsScroll to
        // halfHeight minus a per-row constant. For halfHeight 1280, moving to row 1 gives 700
        // and moving to row 7 gives 180.
        if (this.focusSlot == this.musicButtonId) {
            this.optionsScroll = 0.0f;
            // In every branch optionsScroll is assigned before layoutButtons and selectIndex run.
            layoutButtons();
            selectIndex(this.optionsBackButtonId);
        } else if (this.focusSlot == this.soundButtonId) {
            this.optionsScroll = (this.halfHeight - 580.0f);
            layoutButtons();
            selectIndex(this.musicButtonId);
        } else if (this.focusSlot == this.oneSuitButtonId) {
            this.optionsScroll = (this.halfHeight - 640.0f);
            layoutButtons();
            selectIndex(this.soundButtonId);
        } else if (this.focusSlot == this.twoSuitButtonId) {
            this.optionsScroll = (this.halfHeight - 800.0f);
            layoutButtons();
            selectIndex(this.oneSuitButtonId);
        } else if (this.focusSlot == this.fourSuitButtonId) {
            this.optionsScroll = (this.halfHeight - 860.0f);
            layoutButtons();
            selectIndex(this.twoSuitButtonId);
        } else if (this.focusSlot == this.unrestrictedDealButtonId) {
            this.optionsScroll = (this.halfHeight - 920.0f);
            layoutButtons();
            selectIndex(this.fourSuitButtonId);
        } else if ((this.focusSlot == this.helpButtonId)
                || (this.focusSlot == this.promoButtonId)) {
            this.optionsScroll = (this.halfHeight - 1000.0f);
            layoutButtons();
            selectIndex(this.unrestrictedDealButtonId);
        } else {
            // If focusSlot matches no row, neither optionsScroll nor the focus changes.
            if (this.focusSlot == this.optionsBackButtonId) {
                this.optionsScroll = (this.halfHeight - 1100.0f);
                layoutButtons();
                selectIndex(this.helpButtonId);
            }
        }
    }

    /**
     * Switches into a match (phase 2) unless one is already showing. It saves the solo game unless
     * the board is a fixed deal, then resets with menuExit, a new deal and blockResume, and raises
     * matchStarted.
     */
    private void startMatch() {
        if (this.phase == 2) {
            return;
        }
        if (!this.board.fixedDeal) {
            saveProgress();
        }
        this.textRenderer.drawText(0.0f, -500.0f, this.board.playerStats.playerName, 0,
                20);
        this.textRenderer.drawText(0.0f, -500.0f, this.board.rivalStats.playerName, 0,
                20);

        // levelFromScore's result indexes classNames directly, so it must stay within that
        // array's bounds for both scores.
        this.textRenderer.drawText(0.0f, -500.0f,
                this.classNames[levelFromScore(this.board.playerStats.rating)], 0, 20);
        this.textRenderer.drawText(0.0f, -500.0f,
                this.classNames[levelFromScore(this.board.rivalStats.rating)], 0, 20);

        // toolbarOpen must be false before setState(2), whose layoutForOrientation places the menu
        // button by this flag.
        this.toolbarOpen = false;
        resetState(true, true, true);
        this.matchStarted = true;

        setState(2);
    }

    // Moves the focus according to the pending direction key, then clears that key.
    private void processPendingAction() {
        // Keys are ignored until initScreen has built the board.
        if (this.board == null) {
            return;
        }

        // One direction is handled per frame, checked in the order right, left, down, up; the
        // others stay raised for later frames.
        if (this.rightPressed) {
            if ((this.phase == 1) || (this.phase == 2)) {
                // In play, right steps through the columns in order and wraps from the last to the
                // first. The toolbar items form their own ring.
                if (this.focusSlot == this.columnOrder[0]) {
                    selectIndex(this.columnOrder[1]);
                } else if (this.focusSlot == this.columnOrder[1]) {
                    selectIndex(this.columnOrder[2]);
                } else if (this.focusSlot == this.columnOrder[2]) {
                    selectIndex(this.columnOrder[3]);
                } else if (this.focusSlot == this.columnOrder[3]) {
                    selectIndex(this.columnOrder[4]);
                } else if (this.focusSlot == this.columnOrder[4]) {
                    selectIndex(this.columnOrder[5]);
                } else if (this.focusSlot == this.columnOrder[5]) {
                    selectIndex(this.columnOrder[6]);
                } else if (this.focusSlot == this.columnOrder[6]) {
                    selectIndex(this.columnOrder[7]);
                } else if (this.focusSlot == this.columnOrder[7]) {
                    selectIndex(this.columnOrder[8]);
                } else if (this.focusSlot == this.columnOrder[8]) {
                    selectIndex(this.columnOrder[9]);
                } else if (this.focusSlot == this.columnOrder[9]) {
                    selectIndex(this.columnOrder[0]);
                } else if (this.focusSlot == this.dealButtonId) {
                    // From the deal button, right and left both go to the menu button.
                    selectIndex(this.menuButtonId);
                } else if (this.focusSlot == this.menuButtonId) {
                    // Focus moves from the side button to the deal button only while toolbarOpen is
                    // false and fewer than 5 deals are used. Otherwise it stays on the side
                    // button.
                    if ((!this.toolbarOpen) && (this.board.dealsUsed < 5)) {
                        selectIndex(this.dealButtonId);
                    }
                } else if (this.focusSlot == this.gameButtonId) {
                    selectIndex(this.newGameButtonId);
                } else if (this.focusSlot == this.newGameButtonId) {
                    selectIndex(this.hintButtonId);
                } else if (this.focusSlot == this.hintButtonId) {
                    selectIndex(this.undoButtonId);
                } else if (this.focusSlot == this.undoButtonId) {
                    selectIndex(this.optionsButtonId);
                } else if (this.focusSlot == this.optionsButtonId) {
                    selectIndex(this.gameButtonId);
                }
            } else if (this.phase == 5) {
                // In options, right moves up the list, except that from help it goes to promo.
                if (this.focusSlot == this.helpButtonId) {
                    selectIndex(this.promoButtonId);
                } else {
                    focusPreviousOption();
                }
            } else if (this.phase == 10) {
                // The dialog and result buttons simply swap, so every direction toggles between
                // the two.
                if (this.focusSlot == this.yesSlot) {
                    selectIndex(this.noSlot);
                } else if (this.focusSlot == this.noSlot) {
                    selectIndex(this.yesSlot);
                }
            } else if ((this.phase == 3) || (this.phase == 4)) {
                if (this.focusSlot == this.leftSlot) {
                    selectIndex(this.rightSlot);
                } else if (this.focusSlot == this.rightSlot) {
                    selectIndex(this.leftSlot);
                }
            }
            this.rightPressed = false;
        } else if (this.leftPressed) {
            if ((this.phase == 1) || (this.phase == 2)) {
                // Left walks the columns backward and wraps from the first to the last.
                if (this.focusSlot == this.columnOrder[9]) {
                    selectIndex(this.columnOrder[8]);
                } else if (this.focusSlot == this.columnOrder[8]) {
                    selectIndex(this.columnOrder[7]);
                } else if (this.focusSlot == this.columnOrder[7]) {
                    selectIndex(this.columnOrder[6]);
                } else if (this.focusSlot == this.columnOrder[6]) {
                    selectIndex(this.columnOrder[5]);
                } else if (this.focusSlot == this.columnOrder[5]) {
                    selectIndex(this.columnOrder[4]);
                } else if (this.focusSlot == this.columnOrder[4]) {
                    selectIndex(this.columnOrder[3]);
                } else if (this.focusSlot == this.columnOrder[3]) {
                    selectIndex(this.columnOrder[2]);
                } else if (this.focusSlot == this.columnOrder[2]) {
                    selectIndex(this.columnOrder[1]);
                } else if (this.focusSlot == this.columnOrder[1]) {
                    selectIndex(this.columnOrder[0]);
                } else if (this.focusSlot == this.columnOrder[0]) {
                    selectIndex(this.columnOrder[9]);
                } else if (this.focusSlot == this.menuButtonId) {
                    if ((!this.toolbarOpen) && (this.board.dealsUsed < 5)) {
                        selectIndex(this.dealButtonId);
                    }
                } else if (this.focusSlot == this.dealButtonId) {
                    selectIndex(this.menuButtonId);
                } else if (this.focusSlot == this.newGameButtonId) {
                    selectIndex(this.gameButtonId);
                } else if (this.focusSlot == this.gameButtonId) {
                    selectIndex(this.optionsButtonId);
                } else if (this.focusSlot == this.optionsButtonId) {
                    selectIndex(this.undoButtonId);
                } else if (this.focusSlot == this.undoButtonId) {
                    selectIndex(this.hintButtonId);
                } else if (this.focusSlot == this.hintButtonId) {
                    selectIndex(this.newGameButtonId);
                }
            } else if (this.phase == 5) {
                if (this.focusSlot == this.promoButtonId) {
                    selectIndex(this.helpButtonId);
                } else {
                    focusPreviousOption();
                }
            } else if (this.phase == 10) {
                if (this.focusSlot == this.yesSlot) {
                    selectIndex(this.noSlot);
                } else if (this.focusSlot == this.noSlot) {
                    selectIndex(this.yesSlot);
                }
            } else if ((this.phase == 3) || (this.phase == 4)) {
                if (this.focusSlot == this.leftSlot) {
                    selectIndex(this.rightSlot);
                } else if (this.focusSlot == this.rightSlot) {
                    selectIndex(this.leftSlot);
                }
            }
            this.leftPressed = false;
        } else if (this.downPressed) {
            if ((this.phase == 1) || (this.phase == 2)) {
                // Down on a column steps the cursor one card lower. Past the last card, navigate
                // sends it on to the close, deal or menu button.
                if (this.focusSlot != this.columnOrder[0]) {
                    if (this.focusSlot != this.columnOrder[1]) {
                        if (this.focusSlot != this.columnOrder[2]) {
                            if (this.focusSlot != this.columnOrder[3]) {
                                if (this.focusSlot != this.columnOrder[4]) {
                                    if (this.focusSlot != this.columnOrder[5]) {
                                        if (this.focusSlot != this.columnOrder[6]) {
                                            if (this.focusSlot != this.columnOrder[7]) {
                                                if (this.focusSlot != this.columnOrder[8]) {
                                                    if (this.focusSlot == this.columnOrder[9]) {
                                                        navigateTo(this.columnOrder[9], 0);
                                                    } else if (this.focusSlot == this.dealButtonId) {
                                                        selectIndex(this.menuButtonId);
                                                    } else if (this.focusSlot == this.menuButtonId) {
                                                        // The side button leads down to the second toolbar
                                                        // item only while toolbarOpen. Otherwise focus stays
                                                        // put.
                                                        if (this.toolbarOpen) {
                                                            selectIndex(this.newGameButtonId);
                                                        }
                                                    } else if (this.focusSlot == this.newGameButtonId) {
                                                        // submenuOpen decides whether down goes through the
                                                        // panel header or straight into a panel.
                                                        if (this.submenuOpen) {
                                                            selectIndex(this.closeSubmenuButtonId);
                                                        } else {
                                                            selectIndex(this.menuTwoTop);
                                                        }
                                                    } else if (this.focusSlot == this.menuTwoTop) {
                                                        selectIndex(this.panelTwoMiddleId);
                                                    } else if (this.focusSlot == this.panelTwoMiddleId) {
                                                        selectIndex(this.menuTwoBottom);
                                                    } else if (this.focusSlot == this.menuTwoBottom) {
                                                        selectIndex(this.newGameButtonId);
                                                    } else if (this.focusSlot == this.closeSubmenuButtonId) {
                                                        // Only submenuMode 1 or 2 moves focus from the
                                                        // header. Any other value leaves it in place.
                                                        if (this.submenuMode == 1) {
                                                            selectIndex(this.menuOneTop);
                                                        } else if (this.submenuMode == 2) {
                                                            selectIndex(this.menuTwoTop);
                                                        }
                                                    } else if (this.focusSlot == this.gameButtonId) {
                                                        if (this.submenuOpen) {
                                                            selectIndex(this.closeSubmenuButtonId);
                                                        } else {
                                                            selectIndex(this.menuOneMiddle);
                                                        }
                                                    } else if (this.focusSlot == this.menuOneMiddle) {
                                                        selectIndex(this.achievementSlot);
                                                    } else if (this.focusSlot == this.achievementSlot) {
                                                        selectIndex(this.gameButtonId);
                                                    } else if (this.focusSlot == this.menuOneTop) {
                                                        selectIndex(this.menuOneMiddle);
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
                focusNextOption();
            } else if (this.phase == 10) {
                if (this.focusSlot == this.yesSlot) {
                    selectIndex(this.noSlot);
                } else if (this.focusSlot == this.noSlot) {
                    selectIndex(this.yesSlot);
                }
            } else if ((this.phase == 3) || (this.phase == 4)) {
                if (this.focusSlot == this.leftSlot) {
                    selectIndex(this.rightSlot);
                } else if (this.focusSlot == this.rightSlot) {
                    selectIndex(this.leftSlot);
                }
            }
            this.downPressed = false;
        } else if (this.upPressed) {
            if ((this.phase == 1) || (this.phase == 2)) {
                // Up on a column steps one card higher and wraps to the last card. From the menu
                // button it jumps to the sixth column.
                if (this.focusSlot != this.menuButtonId) {
                    if (this.focusSlot != this.columnOrder[0]) {
                        if (this.focusSlot != this.columnOrder[1]) {
                            if (this.focusSlot != this.columnOrder[2]) {
                                if (this.focusSlot != this.columnOrder[3]) {
                                    if (this.focusSlot != this.columnOrder[4]) {
                                        if (this.focusSlot != this.columnOrder[5]) {
                                            if (this.focusSlot != this.columnOrder[6]) {
                                                if (this.focusSlot != this.columnOrder[7]) {
                                                    if (this.focusSlot != this.columnOrder[8]) {
                                                        if (this.focusSlot == this.columnOrder[9]) {
                                                            navigateTo(this.columnOrder[9], 1);
                                                        } else if (this.focusSlot == this.dealButtonId) {
                                                            // Up from the deal button returns to the last
                                                            // column.
                                                            selectIndex(this.columnOrder[9]);
                                                        } else if (this.focusSlot == this.newGameButtonId) {
                                                            if (this.submenuOpen) {
                                                                if (this.submenuMode == 1) {
                                                                    selectIndex(this.achievementSlot);
                                                                } else if (this.submenuMode == 2) {
                                                                    selectIndex(this.menuTwoBottom);
                                                                }
                                                            } else {
                                                                // Without submenuOpen, up from the toolbar jumps
                                                                // back into the columns: from the second item to
                                                                // column 5, and from the first to column 3.
                                                                navigateTo(this.columnOrder[5], 0);
                                                            }
                                                        } else if (this.focusSlot == this.menuTwoBottom) {
                                                            selectIndex(this.panelTwoMiddleId);
                                                        } else if (this.focusSlot == this.panelTwoMiddleId) {
                                                            selectIndex(this.menuTwoTop);
                                                        } else if (this.focusSlot == this.menuTwoTop) {
                                                            selectIndex(this.closeSubmenuButtonId);
                                                        } else if (this.focusSlot == this.closeSubmenuButtonId) {
                                                            if (this.submenuMode == 1) {
                                                                selectIndex(this.gameButtonId);
                                                            } else if (this.submenuMode == 2) {
                                                                selectIndex(this.newGameButtonId);
                                                            }
                                                        } else if (this.focusSlot == this.menuOneMiddle) {
                                                            selectIndex(this.menuOneTop);
                                                        } else if (this.focusSlot == this.achievementSlot) {
                                                            selectIndex(this.menuOneMiddle);
                                                        } else if (this.focusSlot == this.menuOneTop) {
                                                            selectIndex(this.closeSubmenuButtonId);
                                                        } else if (this.focusSlot == this.gameButtonId) {
                                                            if (this.submenuOpen) {
                                                                if (this.submenuMode == 1) {
                                                                    selectIndex(this.achievementSlot);
                                                                } else if (this.submenuMode == 2) {
                                                                    selectIndex(this.menuTwoBottom);
                                                                }
                                                            } else {
                                                                navigateTo(this.columnOrder[3], 0);
                                                            }
                                                        } else if (this.focusSlot == this.closeSubmenuButtonId) {
                                                            if (this.submenuMode == 1) {
                                                                selectIndex(this.menuOneTop);
                                                            } else if (this.submenuMode == 2) {
                                                                selectIndex(this.newGameButtonId);
                                                            }
                                                        } else if ((this.focusSlot == this.optionsButtonId) ||
                                                                (this.focusSlot == this.hintButtonId) ||
                                                                (this.focusSlot == this.undoButtonId)) {
                                                            // Up from the options, hint or undo button returns
                                                            // to the menu button.
                                                            selectIndex(this.menuButtonId);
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
                focusPreviousOption();
            } else if (this.phase == 10) {
                if (this.focusSlot == this.yesSlot) {
                    selectIndex(this.noSlot);
                } else if (this.focusSlot == this.noSlot) {
                    selectIndex(this.yesSlot);
                }
            } else if ((this.phase == 3) || (this.phase == 4)) {
                if (this.focusSlot == this.leftSlot) {
                    selectIndex(this.rightSlot);
                } else if (this.focusSlot == this.rightSlot) {
                    selectIndex(this.leftSlot);
                }
            }

            this.upPressed = false;
        } else {
            // Returning here means buttons.drag runs only after a key was consumed.
            return;
        }

        // Passes the new focus point to buttons.drag, as a touch move would, so the slot under the
        // cursor follows the key.
        this.buttons.drag(this.focusX, this.focusY);
    }

    /**
     * Takes back the last recorded move: animates it with launchUndo, and rebuilds the board by
     * replaying every earlier record. Nothing happens while either animator is launched or
     * finished but not yet handled, during a deal animation, or with 700 or more records.
     */
    private void undoMove() {
        // 700 is the number of record slots that saveProgress copies.
        if (this.board.recorder.count >= 700) {
            return;
        }

        if (!this.animators[0].launched && !this.animators[0].finished) {
            if (!this.animators[1].launched && !this.animators[1].finished) {
                resetDragState();
                if (!this.dealAnimating) {
                    int lastMove = this.board.recorder.count - 1;
                    if (lastMove >= 0) {
                        launchUndo(lastMove, this.animators[0]);
                        replayMoves(lastMove);

                        // If the rebuilt board holds a run that can be collected, one more record
                        // is undone with the second animator and replayed away, and the full
                        // stacks are counted again.
                        if (this.board.collectAnyRunEx(false, true) != -1) {
                            lastMove--;
                            launchUndo(lastMove, this.animators[1]);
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
     * only while hintCount is non-zero.
     */
    private void resetDragState() {
        this.emptyBlinkTime = 0.0f;
        this.emptyBlink = false;
        this.stockBlink = false;
        this.stockBlinkTime = 0.0f;

        if (this.hintCount != 0) {
            this.animators[0].reset();
            this.animators[1].reset();
            clearPending();
        }
    }

    /**
     * Fills the screen with a grid of background tiles from sprite backgroundIndex, two more per
     * axis than fit so the edges stay covered, centred on the origin. In landscape each tile is
     * drawn turned 90 degrees, with the width and height steps swapped. The batch is begun on
     * canvas here and ended at the end.
     */
    private void drawBackgroundTiles(Canvas canvas, int backgroundIndex,
                                     float deltaTime) {
        int width = graphics.getWidth();
        int height = graphics.getHeight();
        int cols;
        float tileScale;
        int rows;
        int col;
        int row;
        if (this.portraitLayout) {
            // Example: a 1080-pixel-wide portrait screen gives 1080 / 320 + 2 = 5 columns and a
            // tileScale of 450 / 1080 ≈ 0.417, so the tiles sit about 133 units apart.
            cols = width / 320 + 2;
            rows = height / 400 + 2;
            tileScale = 450.0F / width;
            this.batch.begin(canvas);
            col = 0;
            while (col < cols) {
                row = 0;
                while (row < rows) {
                    // (col - 0.5 * cols + 0.5) centres the grid: for 5 columns the factors run
                    // from -2 to 2.
                    this.batch.draw((col - 0.5F * cols + 0.5F)
                                    * tileScale * 320.0F,
                            (row - 0.5F * rows + 0.5F) * tileScale * 400.0F, tileScale, tileScale,
                            GameAssets.backgroundSprites[backgroundIndex]);
                    row++;
                }
                col++;
            }
        } else {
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

    /**
     * Drops a held run on the first column, scanning left to right, whose slot overlaps a
     * card-sized box at the dragged position and that accepts the move. It does nothing when
     * nothing is held, or when a move was already recorded this frame, which moveCount, captured
     * by updateBoard, detects.
     */
    private void checkCardHit(int moveCount) {
        if ((moveCount != this.board.recorder.count) || (!this.board.hasSelection)) {
            return;
        }
        float rectWidth;
        float rectHeight;
        if (this.portraitLayout) {
            rectWidth = 22.8F;
            rectHeight = 30.4F;
        } else {
            rectWidth = 28.8F;
            rectHeight = 38.399998F;
        }
        // The box is the held card: its centre is the drag point minus the grab offset, and its
        // half size matches the layout's column slot.
        this.cursorRect.set(this.cursorTargetX - this.grabOffsetX,
                this.cursorTargetY - this.grabOffsetY, rectWidth, rectHeight);

        int col = 0;
        while (col < 10) {
            CardSlot slot = this.buttons.slots[this.columnOrder[col]];

            this.slotRect.set(slot.x, slot.y,
                    slot.halfW, slot.halfH);

            if (Collision.overlap(this.slotRect, this.cursorRect)) {
                if (this.board.moveSelectionTo(col) != -1) {
                    // On the first accepted move the column slots are re-placed and the scan stops, so at
                    // most one move is made per call.
                    placeAllColumns();
                    this.runCheckPending = true;
                    break;
                }
            }

            col++;
        }
    }

    private void placeAllColumns() {
        placeColumns(-1);
    }

	/**
	 * Draws the HUD with the toolbar closed: the menu arrow and the clock near the halfHeight
	 * edge, then score and moves for a solo game, or both players' set counters, flags, classes
	 * and names in a match.
	 */
	private void drawTimerPanel (float offset) {
		float timerY = this.halfHeight - 37.0F;
		// Example: 125.7 s of elapsedTime shows 02:05, and a negative time shows 00:00.
		int intTimer = (int)board.playerStats.elapsedTime;
		intTimer = intTimer < 0 ? 0 : intTimer;
		int minutes = intTimer / 60;
		int seconds = intTimer % 60;
		// Minutes past 59 become 60 and then 0, so the clock never indexes digitLabels past 59.
		minutes = minutes > 59 ? 60 : minutes;
		minutes = minutes > 59 ? 0 : minutes;
		float vertOffset = 0;
		CardSlot s = buttons.slots[menuButtonId];
		// The menu arrow moves 3 units while hovered.
		vertOffset = s.hovered ? 3 : 0;
		batch.begin(GameAssets.uiTex);
		TextureRegion[] uiSprites = GameAssets.uiSprites;
		batch.draw(s.x, this.halfHeight - 15.0F + vertOffset, 0.6F, 0.6F, uiSprites[21]);

		digits.drawText(-16.0F, timerY, this.digitLabels[minutes], 0, 0.4F);
		batch.drawAligned(0.0F, timerY, 0.4F, 0.4F, 0, uiSprites[32]);
		digits.drawText(16.0F, timerY, this.digitLabels[seconds], 0, 0.4F);
		batch.end();
		if (!this.board.fixedDeal) {
			this.batch.begin(GameAssets.uiTex);
			this.batch.drawAligned(35.0F, this.halfHeight - 2.0F, 0.4F, 0.4F, 9, uiSprites[31]);
			this.batch.drawAligned(95.0F, this.halfHeight, 0.4F, 0.4F, 8, uiSprites[32]);
			this.digits.drawText(102.0F, this.halfHeight + 3.0F, this.board.movesText, 9, 0.4F);
			// the score is right-aligned, so its width places the icons left of it
			float dx = this.digits.drawText(-35.0F, this.halfHeight + 3.0F, this.board.scoreText, 10, 0.4F);
			this.batch.drawAligned(-42.0F - dx, this.halfHeight, 0.4F, 0.4F, 8, uiSprites[32]);
			this.batch.drawAligned(-49.0F - dx, this.halfHeight - 2.0F, 0.4F, 0.4F, 10, uiSprites[14]);
			this.batch.end();
		} else {
			this.batch.begin(GameAssets.animationTex);
			this.batch.drawAligned(-55.0F, this.halfHeight, 0.4F, 0.4F, 8, GameAssets.menuPanels[0]);
			this.batch.drawAligned(55.0F, this.halfHeight, 0.4F, 0.4F, 8, GameAssets.menuPanels[0]);
			this.batch.end();
			this.drawNameSlots(this.halfHeight);
			this.batch.begin(GameAssets.worldTex);
			this.batch.draw(-90.0F, this.halfHeight - 33, 0.5F, 0.5F, GameAssets.worldTiles[board.playerStats.country]);
			this.batch.draw(90.0F, this.halfHeight - 33, 0.5F, 0.5F, GameAssets.worldTiles[board.rivalStats.country]);
			this.batch.end();
			this.textRenderer.drawText(-105.0F, this.halfHeight - 19, this.classNames[this.levelFromScore(board.playerStats.rating)], 10, 18);
			this.textRenderer.drawText(105.0F, this.halfHeight - 19, this.classNames[this.levelFromScore(board.rivalStats.rating)], 9, 18);
			// names wider than the available space are drawn squeezed and waving
			float maxWidth = this.portraitLayout ? 234.f : 500.0f;
			float nameWidth = this.textRenderer.measureWidth(board.playerStats.playerName, 18);
			if (nameWidth > maxWidth) {
				GameStats stats = board.playerStats;
				Oscillator wave = stats.nameScroll;
				wave.amplitude = maxWidth / nameWidth;
				wave.speed = this.frameDelta * 0.1F;
				this.textRenderer.drawScrolling(-79.0F, this.halfHeight, stats.playerName, 18, 10, wave);
			} else {
				this.textRenderer.drawText(-79.0F, this.halfHeight, board.playerStats.playerName, 10, 18);
			}
			nameWidth = this.textRenderer.measureWidth(board.rivalStats.playerName, 18);
			if (nameWidth > maxWidth) {
				GameStats stats = board.rivalStats;
				Oscillator wave = stats.nameScroll;
				wave.amplitude = maxWidth / nameWidth;
				wave.speed = this.frameDelta * 0.1F;
				this.textRenderer.drawScrolling(79.0F, this.halfHeight, stats.playerName, 18, 9, wave);
			} else {
				this.textRenderer.drawText(79.0F, this.halfHeight, board.rivalStats.playerName, 9, 18);
			}
		}
	}

	// Places the touch areas of the columns; -1 places all ten, any other index only that column
	private void placeColumns (int startIndex) {
		if (this.portraitLayout) {
			// This centres the ten columns, spaced 45 apart, in a width of 225. For example, with
			// halfWidth 240 the row spans 210.6, so each column moves right by 7.2.
			float centeringOffset = (225.0F - (-halfWidth + 22.8F + 405.0F + 22.8F)) * 0.5F;
			int firstColumn = startIndex != -1 ? startIndex : 0;
			for (int i = firstColumn; i < 10; ++i) {
				computeRowOffsets(i, false);
				int j = board.getColumnHeight(i) - 1;
				if (j < 0) {
					j = 0;
				}
				// The slot is centred half the stack's extra length further down and grows by the
				// same amount, which keeps its upper edge fixed. Example: offset 90 gives
				// halfOffset 45, centre -halfHeight + 155 and half height 75.4, so the slot spans
				// -halfHeight + 79.6 to -halfHeight + 230.4.
				float halfOffset = cardOffsets[i][j] * 0.5F;
				buttons.place(columnOrder[i], 1, -1, -halfWidth + 22.8F + centeringOffset + i * 45.0F,
						-halfHeight + 110.0F + halfOffset, 22.8F, 30.4F + halfOffset);
				if (startIndex != -1) {
					return;
				}
			}
			return;
		}
		// This centres the ten columns, spaced 69.09 apart, in a width of 380. For example, with
		// halfWidth 240 the row spans 208.5, so each column moves right by 85.75.
		float centeringOffset = (380.0F - (-this.halfWidth + 28.8F + 690.9091F + 28.8F)) * 0.5F;
		int firstColumn = startIndex != -1 ? startIndex : 0;
		for (int i = firstColumn; i < 10; ++i) {
			this.computeRowOffsets(i, false);
			int columnEndIndex = this.board.getColumnHeight(i) - 1;
			if (columnEndIndex < 0) {
				columnEndIndex = 0;
			}

			float halfOffset = this.cardOffsets[i][columnEndIndex] * 0.5F;
			float columnX = -this.halfWidth + 28.8F + centeringOffset + i * 69.09091F;
			this.buttons.place(this.columnOrder[i], 1, -1, columnX, -this.halfHeight + 60.0F + halfOffset, 28.8F, 38.399998F + halfOffset);
			// If the column's slot now reaches past y 150, its offsets are rebuilt in compressed
			// form and the slot is placed again with them.
			if (this.isCellHigh(i)) {
				this.computeRowOffsets(i, true);
				halfOffset = this.cardOffsets[i][columnEndIndex] * 0.5F;
				this.buttons.place(this.columnOrder[i], 1, -1, columnX, -this.halfHeight + 60.0F + halfOffset, 28.8F, 38.399998F + halfOffset);
			}

			if (startIndex != -1) {
				break;
			}
		}
	}

	/**
	 * Draws the HUD for phases 1, 2 and 3. For the first half second after a phase change, or
	 * while the toolbar is closed and settled, it draws the compact panel of drawTimerPanel;
	 * otherwise drawGameHud with a vertical offset.
	 */
	private void drawTransition () {
		float maxSlideFix = this.pixelScale * 320.0F - this.submenuSlide + 5.0F;
		float time = this.stateTime;
		float offset = 0.0F;
		if (time < 0.5F) {
			// the panel slides in during the first half of the transition
			float slide = maxSlideFix - time * (2.0F * maxSlideFix);
			if (this.phase != 3 && this.phase != 4) {
				offset = slide;
			}
		} else if (this.toolbarOpen) {
			// Below toolbarTime 0.058 the HUD offset scales by 1000. While toolbarOpen it shrinks
			// from 58 to 0, otherwise it grows from 0 to 58.
			if (this.toolbarTime < 0.058F) {
				this.drawGameHud(58.0F - this.toolbarTime * 1000.0F);
				return;
			}
			this.drawGameHud(0.0F);
			return;
		} else if (this.toolbarTime < 0.058F) {
			this.drawGameHud(this.toolbarTime * 1000.0F);
			return;
		}
		this.drawTimerPanel(offset);
	}

	/**
	 * Returns the column whose slot id is code, or -1 for any other slot.
	 */
	private int findColumnIndex (int code) {
		for (int i = 0; i < 10; ++i) {
			if (this.columnOrder[i] == code) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Phase 3 drawing. drawOverlay draws only for fixed deals and drawPanel only otherwise, so one
	 * of the two result panels appears over the board and HUD.
	 */
	private void drawFrame() {
		this.drawBoard();
		this.drawTransition();
		this.drawOverlay();
		this.drawPanel();
	}

	/**
	 * True when the lower edge of the column's slot reaches past world y 150, that is, when the
	 * column has grown long.
	 */
	private boolean isCellHigh (int cell) {
		CardSlot slot = this.buttons.slots[this.columnOrder[cell]];
		return slot.y + slot.halfH > 150.0F;
	}

	/**
	 * Solo win panel of phase 3: a shade that fades in, the score, moves and time rows revealed
	 * one by one, the particle bursts, the banner, and the two buttons after 1.5 s. All rows sit
	 * relative to panelY, 20 units further in portrait than in landscape.
	 */
	private void drawPanel() {
		if (this.board.fixedDeal || this.phase != 3) {
			return;
		}
		GL10 gl = this.graphics.getGL();
		float baseY = this.panelY;
		// The shade's alpha follows stateTime but never exceeds 0.8.
		gl.glColor4f(1.0f, 1.0f, 1.0f, this.stateTime > 0.8F ? 0.8F : this.stateTime);
		batch.begin(GameAssets.logoTex);
		// The shade is stretched to the view's half extents plus 1, so it covers the whole view.
		batch.draw(0.0f, 0.0f, this.halfWidth + 1, this.halfHeight + 1, GameAssets.logoShadow);
		batch.end();
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		this.batch.begin(GameAssets.uiTex);
		TextureRegion[] uiSprites = GameAssets.uiSprites;

		// Score, moves and time appear one after another as stateTime passes 1, 1.5 and 2.
		if (this.stateTime > 1.0F) {
			if (this.portraitLayout) {
				batch.draw(-26.0F, baseY + 63, 0.5F, 0.5F, uiSprites[14]);
				this.batch.draw(14.0F, baseY + 65, 0.5F, 0.5F, uiSprites[32]);
				this.digits.drawText(24.0F, baseY + 65, this.board.scoreText, 1, 0.5F);
			} else {
				batch.draw(-26.0F, baseY + 43, 0.5F, 0.5F, uiSprites[14]);
				this.batch.draw(14.0F, baseY + 45, 0.5F, 0.5F, uiSprites[32]);
				this.digits.drawText(24.0F, baseY + 45, this.board.scoreText, 1, 0.5F);
			}
		}
		if (this.stateTime > 1.5F) {
			if (this.portraitLayout) {
				batch.draw(-26.0F, baseY + 100, 0.5F, 0.5F, uiSprites[31]);
				this.batch.draw(14.0F, baseY + 102, 0.5F, 0.5F, uiSprites[32]);
				this.digits.drawText(24.0F, baseY + 102, this.board.movesText, 1, 0.5F);
			} else {
				batch.draw(-26.0F, baseY + 80, 0.5F, 0.5F, uiSprites[31]);
				this.batch.draw(14.0F, baseY + 82, 0.5F, 0.5F, uiSprites[32]);
				this.digits.drawText(24.0F, baseY + 82, this.board.movesText, 1, 0.5F);
			}
		}
		if (this.stateTime > 2.0F) {
			int intTimer = (int)this.board.playerStats.elapsedTime;
			intTimer = intTimer < 0 ? 0 : intTimer;
			int minutes = intTimer / 60;
			int seconds = intTimer % 60;
			minutes = minutes > 59 ? 60 : minutes;
			minutes = minutes > 59 ? 0 : minutes;
			if (this.portraitLayout) {
				batch.draw(-50.0F, baseY + 138, 0.5F, 0.5F, uiSprites[15]);
				this.batch.draw(-6.0F, baseY + 140, 0.5F, 0.5F, uiSprites[32]);
				this.digits.drawText(20.0F, baseY + 140, this.digitLabels[minutes], 0, 0.5F);
				batch.drawAligned(40.0F, baseY + 140, 0.5F, 0.5F, 0, uiSprites[32]);
				this.digits.drawText(60.0F, baseY + 140, this.digitLabels[seconds], 0, 0.5F);
			} else {
				batch.draw(-50.0F, baseY + 118, 0.5F, 0.5F, uiSprites[15]);
				this.batch.draw(-6.0F, baseY + 120, 0.5F, 0.5F, uiSprites[32]);
				this.digits.drawText(20.0F, baseY + 120, this.digitLabels[minutes], 0, 0.5F);
				batch.drawAligned(40.0F, baseY + 120, 0.5F, 0.5F, 0, uiSprites[32]);
				this.digits.drawText(60.0F, baseY + 120, this.digitLabels[seconds], 0, 0.5F);
			}
		}
		this.batch.end();
		this.batch.begin(GameAssets.animationTex);
		for (int j = 0; j < 2; ++j) {
			// A particle set is skipped once its burstCount reaches 5. Each set holds 200
			// particles.
			if (this.burstCount[j] >= 5) {
				continue;
			}
			for (int i = 0; i < 200; ++i) {
				Projectile p = this.particles[j][i];
				if (!p.active) {
					continue;
				}
				Vec2 position = p.position;
				this.batch.drawRotated(position.x, position.y, p.power, p.power,
						p.angle, GameAssets.animationFrames[p.lane]);
			}
		}
		this.batch.end();
		// Banner offset from panelY: -20 in portrait and -45 in landscape.
		int i = this.portraitLayout ? -20 : -45;
		this.batch.begin(GameAssets.uiTex);
		batch.draw(0.0F, baseY + i, 1.2F, 1.2F, uiSprites[17]);
		if (this.stateTime > 1.5F) {
			CardSlot button = this.buttons.slots[this.leftSlot];
			if (button.locked) {
				this.batch.drawAt(button.x, button.y, uiSprites[button.hovered ? 34 : 33]);
			}
			button = this.buttons.slots[this.rightSlot];
			if (button.locked) {
				this.batch.drawAt(button.x + 8.0F, button.y, uiSprites[button.hovered ? 36 : 35]);
			}
		}
		this.batch.end();
	}

	private void clearPending() {
		this.emptyBlinkTime = 0.0F;
		this.stockBlinkTime = 0.0F;
		this.stockBlink = false;
		this.emptyBlink = false;
		// Blink state is always cleared. The hintMoves and hintIndex are reset only while some
		// hint is queued.
		if (this.hintCount == 0) {
			return;
		} else {
			this.hintCount = 0;
		}
		this.hintIndex = 0;
		for (int i = 0; i < 20; ++i) {
			this.hintMoves[i].reset();
		}
	}

	/**
	 * Phase 10 drawing over the board. setState(10) starts stateTime at 1, so a counts up from 0:
	 * the shade's alpha is 2a until a passes 0.4, then 0.8, and the buttons and text appear once a
	 * passes 0.5. Example: a = 0.3 gives alpha 0.6.
	 */
	private void drawQuitDialog() {
		this.drawBoard();
		GL10 gl = this.graphics.getGL();
		float a = this.stateTime - 1.0F;
		gl.glColor4f(1.0F, 1.0F, 1.0F, a > 0.4F ? 0.8F : a * 2.0F);
		this.batch.begin(GameAssets.logoTex);
		this.batch.draw(0.0F, 0.0F, this.halfWidth + 1, this.halfHeight + 1, GameAssets.logoShadow);
		this.batch.end();
		gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		if (a > 0.5F) {
			this.batch.begin(GameAssets.uiTex);
			TextureRegion[] uiSprites = GameAssets.uiSprites;
			CardSlot button = this.buttons.slots[this.yesSlot];
			boolean down = button.hovered;
			// A hovered button and its label shift 3 units on both axes together.
			float shift = button.hovered ? 3 : 0;
			batch.drawAt(button.x + shift, button.y + shift, uiSprites[down ? 39 : 38]);
			button = this.buttons.slots[this.noSlot];
			down = button.hovered;
			shift = button.hovered ? 3 : 0;
			batch.drawAt(button.x + shift, button.y + shift, uiSprites[down ? 39 : 38]);
			this.batch.end();
			this.textRenderer.drawText(0.0F, this.halfHeight * -0.1F - 20, game.getString(R.string.gameQuit));
			gl.glColor4f(247.0F / 255.0F, 244.0F / 255.0F, 238.0F / 255.0F, 1.0F);

			button = this.buttons.slots[this.yesSlot];
			shift = button.hovered ? 3 : 0;
			this.textRenderer.drawText(button.x + shift, button.y + shift, "Yes");
			button = this.buttons.slots[this.noSlot];
			shift = button.hovered ? 3 : 0;
			this.textRenderer.drawText(button.x + shift, button.y + shift, "No");
			gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		}
	}

	/**
	 * Copies suitCount and the stacks, columns and heights of board into backupState. Only the
	 * arrays are copied, so both boards hold the same Card objects, and fields outside these
	 * arrays, such as the selection, are not carried over.
	 */
	private void copyStateToBackup() {
		this.backupState.suitCount = this.board.suitCount;
		for (int i = 0; i < 8; ++i) {
			System.arraycopy(this.board.stacks[i], 0, this.backupState.stacks[i], 0, 13);
		}
		for (int i = 0; i < 10; ++i) {
			System.arraycopy(this.board.columns[i], 0, this.backupState.columns[i], 0, 80);
			this.backupState.columnHeights[i] = this.board.columnHeights[i];
		}
	}

	/**
	 * Main game step of phases 1, 2 and 4. It eases the submenu and the rival counter, then, once
	 * boardReady is set, runs the animators and the clock, deals, picks up and drops runs, finds
	 * and collects complete runs, checks for a win, handles undo and hints, and advances the
	 * blink, shake and deal timers. Several branches break or return early, so at most one column
	 * action happens per frame.
	 */
	private void updateBoard() {
		
		// Eases toward 0 when the submenu is open and toward 1 when it is closed, at 20 per
		// second, with a 0.001 nudge so it always arrives.
		if (submenuOpen) {
			submenuSlide -= submenuSlide * 20f * frameDelta + 0.001f;
			if (submenuSlide < 0) submenuSlide = 0;
		}
		else {
			submenuSlide += (1 - submenuSlide) * 20f * frameDelta + 0.001f;
			if (submenuSlide > 1) submenuSlide = 1;
		}

		// A rival step is taken only when no counter animation runs, and it starts one, so the
		// display climbs one set per animation.
		if (!rivalAnimating) {
			int count = board.rivalStats.completedSets;
			// Below the anchor, the counter rises by one step per frame. Above it, the counter
			// jumps straight down and the old value is kept in rivalShownCount.
			if (count < rivalTarget) {

				rivalAnimTime = 0;
				rivalAnimating = true;
				rivalAnimUp = true;

				board.rivalStats.completedSets++;
				if (board.rivalStats.completedSets > rivalTarget) board.rivalStats.completedSets = rivalTarget;
			}
			else if (count > rivalTarget) {

				rivalAnimTime = 0;
				rivalAnimating = true;
				rivalAnimUp = false;
				rivalShownCount = count;

				board.rivalStats.completedSets = rivalTarget;
			}
		}

		// Animation - short intro
		optionsSlide += (1.2f - optionsSlide) * frameDelta * 10f + 0.01f;
		if (optionsSlide > 1.2f) optionsSlide = 1.2f;
		// toolbarTime counts up from the 0 set by toggleToolbar; drawTransition reads it for the
		// toolbar slide.
		toolbarTime += deltaTime;

		if (!boardReady) return;

		animators[0].update(frameDelta);
		animators[1].update(frameDelta);
		board.adjustTime(deltaTime, phase);

		handleFlings();

		// Captured before any move this frame, so that checkCardHit can tell whether one has
		// already been made.
		int moveCount = board.recorder.count;
		// A deal is refused while anything is flying or dealing, and while the toolbar is open in
		// landscape.
		if (buttons.takeFlagIf(dealButtonId, false)) {
			resetDragState();
			if (!animators[0].launched && !animators[1].launched && !dealAnimating && !(toolbarOpen && !portraitLayout)) {
				int res = board.dealRow(true);
				// Result 2 of dealRow makes the empty columns blink and 3 starts the deal
				// animation; other results do nothing here.
				if (res == 2) {
					emptyBlinkTime = 0;
					emptyBlink = true;
				}
				else if (res == 3) {
					placeAllColumns();
					dealProgress = 1;
					dealAnimating = true;
					dealReverse = false;
					runCheckPending = true;
					
					if (board.dealsUsed >= 5) selectIndex(columnOrder[9]);
					// After a deal the rest of the frame is skipped.
					return;
				}
			}
		}
		
		// Only one column is handled per frame, because every path through a held widget ends in
		// break.
		for (int x = 0 ; x < 10 ; x++) {

			CardSlot widget = buttons.slots[columnOrder[x]];
			if (widget.held) {
				resetDragState();
				// A held column is ignored while control is blocked or a run is already held.
				if (!canControl() || board.hasSelection) break;

				int offset = -1;
				int rx = board.getColumnHeight(x) - 1;

				if (rx > 0) {
					
					float slotTop = widget.y - widget.halfH + cardOffsets[x][rx];
					// A touch between the upper edge of the last card and the slot's lower edge
					// grabs the last card; grabOffsetY is the touch's distance from that card's
					// centre, slotTop + cardGap.
					if (cursorTargetY > slotTop && cursorTargetY < widget.y + widget.halfH) {

						grabOffsetX = widget.grabX;
						grabOffsetY = cursorTargetY - (slotTop + cardGap);
						offset = rx;
					}
					else {

						// Otherwise each earlier row owns the band from its own upper edge to the
						// next card's upper edge.
						for (int hy = 0 ; hy < rx ; hy++) {

							slotTop = widget.y - widget.halfH + cardOffsets[x][hy];
							float slotBottom = widget.y - widget.halfH + cardOffsets[x][hy + 1];

							if (cursorTargetY > slotTop && cursorTargetY < slotBottom) {

								grabOffsetX = widget.grabX;
								grabOffsetY = cursorTargetY - (slotTop + cardGap);
								offset = hy;
								break;
							}
						}
					}
				}
				else if (rx == 0) {
					// A single card uses the slot's own grab point as the offset.
					grabOffsetX = widget.grabX;
					grabOffsetY = widget.grabY;
					offset = 0;
				}
				else
					break;

				// On a valid pick the first animator is placed at the card and loaded with the
				// picked run.
				if (offset != -1 && canControl() && board.selectCard(x, offset)) {
					
					animators[0].reset();
					animators[0].x = cursorTargetX - grabOffsetX;
					animators[0].y = cursorTargetY - grabOffsetY;
					for (rx = offset ; rx < 80 ; rx++) {
						Card card = board.columns[x][rx];
						if (card == null) break;
						animators[0].history.add(card);
					}
				}
				break;
			}
			else {
				// A tap on a column while a run is held, rather than a drag. On the selected
				// column it looks for a destination itself; on any other column it moves the run
				// there.
				if (buttons.takeFlagIf(columnOrder[x], false) && canControl() && board.hasSelection) {
					
					// Search order: a column where the held run would complete a 13-card run, then
					// a same-suit last card to the right and then to the left, then any column to
					// the right and then to the left, and finally the first empty column met in
					// the later scans.
					if (x == board.selColumn) {
						
						// heldCount is the number of cards held and belowCount is how many cards must
						// already sit below the king in the target so that the run totals 13. For
						// example, 4 held cards give belowCount = 8, so the target needs a rank-12 card 8
						// places under its top and at least 9 cards.
						int heldCount = board.getColumnHeight(board.selColumn) - board.selRow;
						int belowCount = 13 - heldCount - 1;
						
						// first try a column whose cards complete a full run with the selection
						boolean moved = false;
						for (int y = 0 ; y < 10 ; y++) {
							if (x == y) continue;
							Card destCard = board.columns[y][0];
							if (destCard != null) {
								if (belowCount >= 0 && board.columns[y][belowCount] != null) {
									if (board.columns[y][board.getColumnHeight(y) - 1 - belowCount].rank == 12 && board.getColumnHeight(y) + heldCount >= 13) {
										int ty = board.getColumnHeight(y) - 1;
										if (ty < 0) ty = 0;
										// The run must also fit on the target's last card, and
										// checkRun must accept the run starting belowCount rows
										// above that card.
										if (board.columns[y][ty].canFollow(board.columns[board.selColumn][board.selRow], true)) {
											if (board.checkRun(y, ty - belowCount) != -1) {
												
												int m = board.moveSelectionTo(y);
												if (m != -1) {
													animateColumnMove(m, y);
													moved = true;
													break;
												}
											}
										}
									}
								}
							}
						}

						// try finding a same type of suit to move all card in hand
						int free = -1;
						if (!moved) {
							Card destCard = board.columns[board.selColumn][board.selRow];
							if (destCard != null) {
								for (int y = x + 1 ; y < 10 ; y++) {
									Card firstCard = board.columns[y][0];
									if (firstCard == null) {
										if (free == -1) free = y;
										continue;
									}
									// Only the suits of the held run's first card and the target's
									// last card are compared; moveSelectionTo still decides
									// whether the move is legal.
									if (destCard.suit == board.columns[y][board.getColumnHeight(y) - 1].suit) {
										
										int m = board.moveSelectionTo(y);
										if (m != -1) {
											animateColumnMove(m, y);
											moved = true;
											break;
										}
									}
								}
							}
						}
						
						if (!moved) {
							Card destCard = board.columns[board.selColumn][board.selRow];
							if (destCard != null) {
								for (int y = 0 ; y < x ; y++) {
									Card firstCard = board.columns[y][0];
									if (firstCard == null) {
										if (free == -1) free = y;
										continue;
									}
									if (destCard.suit == board.columns[y][board.getColumnHeight(y) - 1].suit) {
										
										int m = board.moveSelectionTo(y);
										if (m != -1) {
											animateColumnMove(m, y);
											moved = true;
											break;
										}
									}
								}
							}
						}
						
						if (!moved) {
							for (int y = x + 1 ; y < 10 ; y++) {
								Card destCard = board.columns[y][0];
								if (destCard == null) {
									if (free == -1) free = y;
									continue;
								}
								int m = board.moveSelectionTo(y);
								if (m != -1) {
									animateColumnMove(m, y);
									moved = true;
									break;
								}
							}
						}
						
						if (!moved) {
							for (int y = 0 ; y < x ; y++) {
								Card destCard = board.columns[y][0];
								if (destCard == null) {
									if (free == -1) free = y;
									continue;
								}
								int m = board.moveSelectionTo(y);
								if (m != -1) {
									animateColumnMove(m, y);
									moved = true;
									break;
								}
							}
						}
						
						if (!moved) {
							if (free != -1) {
								int m = board.moveSelectionTo(free);
								if (m != -1) {
									CardSlot freeSlot = buttons.slots[columnOrder[free]];
									// A move to an empty column glides from the empty slot's
									// centre.
									animators[0].launchFrom(freeSlot.x, freeSlot.y, 11);
									placeAllColumns();
									runCheckPending = true;
									// This break leaves the column loop, so the shake below is
									// skipped even though moved is still false.
									break;
								}
							}
						}
							
						if (!moved) {
							// nowhere to move: shake the selected card
							GameAssets.playSoundAt(9, 0.4f);
							shakeTime = 0;
							shakeActive = true;
							shakeColumn = 10 + board.selColumn;
							shakeRow = board.selRow;
						}
					}
					else {
						// Dropping a held run on another column by tapping it: a complete run then
						// sets the run check, otherwise the columns are re-placed.
						int moved = board.moveSelectionTo(x);
						if (moved != -1) {
							
							// final card movement for a run
							if (board.collectCompleteRun(x, false, true) == -1) {
								placeAllColumns();
								break;
							}
							runCheckPending = true;
							break;
						}
					}
				}
			}
		}
				
		// When the pointer lifts with a run held, or during a deal, the run is dropped where the
		// cursor is, the selection is cleared either way, and the key cursor is fixed up.
		if ((board.hasSelection || dealAnimating) && pointerUp) {
			checkCardHit(moveCount);
			board.clearSelection();
			startFlash();
		}

		// The run is tested on the backup copy first, so the live board is only changed when a run
		// exists. While an animation is running, runCheckPending stays set and the check repeats on
		// the next frame.
		if (runCheckPending) {
			copyStateToBackup();
			if (backupState.collectAnyRun(true) != -1) {
				
				if (!dealAnimating && !animators[0].launched) {
					int index = board.collectAnyRun(true);
					if (index != -1) {
						
						if (tvMode) {
							placeAllColumns();
							int focusColumn = findColumnIndex(focusSlot);
							if (focusColumn != -1) {
								cursorRow = findMatchRow(focusColumn);
								startFlash();
							}
						}
						
						// collectAnyRun packs its result like moveSelectionTo: column * 100 + row.
						int column = index / 100;
						int row = index % 100;
						CardSlot slot = buttons.slots[columnOrder[column]];
						
						animators[0].reset();
						// set cards
						for (int j = 0 ; j < 13 ; j++) animators[0].history.add(board.stacks[board.completedSets - 1][j]);

						placeAllColumns();
						
						float rowY = cardPositionY(slot, column, row); 
						
						int lastRecord = board.recorder.count - 1;
						// If the last record ends in flag digit 1, the run's start point moves up
						// by rowHeight minus the small gap.
						if (lastRecord >= 0 && board.recorder.records[lastRecord] % 10 == 1)
							rowY -= rowHeight - cardGapSmall;
						
						int pile = board.completedSets - 1;
						if (pile < 0) pile = 0;
						
						// Completed sets are laid out left to right 30 apart in portraitLayout, and
						// otherwise top to bottom rowHeight apart.
						if (portraitLayout) {
							animators[0].launch(slot.x, rowY, pileX + pile * 30, pileY, 15);
						}
						else {
							animators[0].launch(slot.x, rowY, pileX, pileY + pile * rowHeight, 15);
						}

						// The score is updated, and a match's set counter synced, once the
						// collected run is on its way.
						board.updateScore();
						advanceTurn();
					}
					runCheckPending = false;
				}
			}
			else
				runCheckPending = false;
		}
		else if (canControl() && !animators[0].launched)
			checkWon();

		// A finished animation re-places the two columns stored on the first animator and clears
		// them, so the column slots match the board again.
		if (animators[0].finished) {
			placeColumns(animators[0].gridY);
			placeColumns(animators[0].gridX);
			animators[0].clearGrid();
			animators[0].finished = false;
		}

		if (animators[1].finished) {
			placeColumns(animators[0].gridY);
			placeColumns(animators[0].gridX);
			animators[0].clearGrid();
			animators[1].finished = false;
		}

		// checking the undo button
		if (buttons.takeFlag(undoButtonId) || undoRequested) {
			// step back one move
			undoMove();
			undoRequested = false;

			// In a match the set counter is synced after an undo, since the undo may have taken
			// back a completed run.
			if (board.fixedDeal) {
				advanceTurn();
			}

			// In key mode the cursor returns to the first face-up card of its column.
			if (tvMode) {
				placeAllColumns();
				int focusColumn = findColumnIndex(focusSlot);
				if (focusColumn != -1) {
					cursorRow = findMatchRow(focusColumn);
					startFlash();
				}
			}
		}

		// Hints are computed afresh on each request; clearPending inside computeHints drops any
		// queued ones first.
		if (buttons.takeFlag(hintButtonId) || hintRequested) {
			resetDragState();
			computeHints();
			
			placeAllColumns();
			hintRequested = false;
		}

		// Called every frame, so queued hints play one after another.
		playNextHint();

		if (emptyBlink) {
			emptyBlinkTime += deltaTime;
			// The emptyBlink state lasts 3 seconds of deltaTime.
			if (emptyBlinkTime > 3f) {
				emptyBlinkTime = 0;
				emptyBlink = false;
			}
		}

		if (stockBlink) {
			// The 3-second countdown runs only while hintCount equals hintIndex and both
			// animators are idle.
			if (hintCount == hintIndex) {
				if (!animators[0].launched && !animators[1].launched)
					if ((stockBlinkTime += deltaTime) > 3f) {
						stockBlinkTime = 0;
						stockBlink = false;
					}
			}
		}

		if (shakeActive) {
			shakeTime += frameDelta * 3.5f;
			if (shakeTime < 0.6f) {
				// shakeTime gains 3.5 per second and the shake stops at 0.6, after about 0.17 s.
				// The ±1.5 offset flips sign every 0.1 of shakeTime.
				shakeOffset = (int)(shakeTime * 10f) % 2 == 0 ? 1.5f : -1.5f;
			}
			else {
				shakeActive = false;
				shakeTime = 0;
				shakeOffset = 0;
				shakeColumn = -1;
				shakeRow = -1;
			}
		}

		if (dealAnimating) {
			if (!dealReverse) {
				// A forward deal steps 0.25 per frame rather than per second: from 1 it passes
				// -8.75 after 40 frames, and since dealSoundTick reaches 1 every fourth frame, the
				// sound plays ten times in all.
				dealProgress -= 0.25f;
				if ((dealSoundTick += 0.25f) >= 1) {
					GameAssets.playSound(10);
					dealSoundTick = 0;
				}
				if (dealProgress < -8.75f) {
					dealProgress = 0;
					dealAnimating = false;
				}
			}
			else {
				// An undone deal runs on time instead, at 10 per second, so from 0 it ends after
				// about 0.1 s.
				dealProgress += frameDelta * 10f;
				if (dealProgress > 1) {
					dealAnimating = false;
					dealReverse = false;
					dealProgress = 0;
				}
			}
		}
	}

	/**
	 * Returns the row of the first face-up card. An empty column, or one with no face-up card,
	 * gives 0.
	 */
	private int findMatchRow(int x) {
		int limit = board.getColumnHeight(x);
		for (int y = 0 ; y < limit ; y++) {
			Card card = board.columns[x][y];
			if (card == null) break;
			if (card.faceUp) return y;
		}
		return 0;
	}

	/**
	 * Fills hintMoves by trying moves on backupState. The first pass makes the first move anywhere
	 * that lets a complete run be collected the only hint. Otherwise each column may add one hint,
	 * preferring a same-suit target to the right, then to the left, then any target to the right
	 * and to the left. If no hint is found, the stock outline, the empty-column outline or the
	 * no-moves notice is raised.
	 */
	private void computeHints() {
		clearPending();
		copyStateToBackup();

		// first look for a move that completes a run
		for (int x = 0; x < 10 ; x++) {
			// Every face-up card is tried as the start of a run, from row 0 of the column down.
			for (int y = 0 ; y < 80 ; y++) {
				Card card = backupState.columns[x][y];
				if (card == null) break;
				if (card.faceUp) {
					backupState.clearSelection();
					if (backupState.selectCard(x, y)) {
						for (int z = 0 ; z < 10 ; z++) {
							if (x == z) continue;
							int m = backupState.moveSelectionTo(z);
							if (m != -1) {
								if (backupState.collectAnyRunEx(false, true) != -1) {
									int ix = m / 100;
									int iy = m % 100;
									SlotIndices move = hintMoves[hintCount];
									// Hint columns are stored with 10 added, the same offset that
									// shakeColumn uses.
									move.firstIndex = x + 10;
									move.secondIndex = y;
									move.thirdIndex = ix + 10;
									move.fourthIndex = iy;
									hintCount++;
									return;
								}
								// A trial that did not complete a run is undone by copying the
								// live arrays back.
								copyStateToBackup();
							}
						}
					}
				}
			}
		}

		for (int x = 0; x < 10 ; x++) {

			// found limits each column to one hint, and free remembers an empty column seen while
			// scanning.
			boolean found = false;

			int free = -1;
			for (int y = 0 ; y < 80 ; y++) {
				Card card = backupState.columns[x][y];
				if (card == null) break;
				if (card.faceUp) {
					backupState.clearSelection();
					if (backupState.selectCard(x, y)) {

						if (!found) {
							for (int z = x + 1 ; z < 10 ; z++) {
								Card firstCard = board.columns[z][0];
								if (firstCard == null) {
									if (free == -1) free = z;
									continue;
								}
								if (backupState.getColumnHeight(z) >= 1) {
									if (card.suit == backupState.columns[z][backupState.getColumnHeight(z) - 1].suit) {

										int m = backupState.moveSelectionTo(z);

										if (m != -1) {
											// The trial move is undone right away; only its packed
											// result, target column * 100 + row, is kept.
											copyStateToBackup();

											int ix = m / 100;
											int iy = m % 100;
											// Skips moving a rank-12 card from row 0 to row 0 of
											// another column.
											if (board.columns[x][y].rank != 12 || y != 0 || iy != 0) {
												// When the cards above the source and the target are
												// face up and of equal rank, the move is kept only
												// if the moved card matches the target parent's suit
												// and the source parent does not.
												if (y > 0 && iy > 0) {
													Card ca = board.columns[x][y - 1];
													Card cb = board.columns[ix][iy - 1];
													if (ca.faceUp && cb.faceUp && ca.rank == cb.rank) {
														if (card.suit != cb.suit || ca.suit == cb.suit) continue;
													}
												}

												SlotIndices move = hintMoves[hintCount];
												move.firstIndex = x + 10;
												move.secondIndex = y;
												move.thirdIndex = ix + 10;
												move.fourthIndex = iy;
												hintCount++;
												found = true;

												break;
											}
										}
									}
								}
							}
						}

						if (!found) {
							for (int z = 0 ; z < x ; z++) {
								Card firstCard = board.columns[z][0];
								if (firstCard == null) {
									if (free == -1) free = z;
									continue;
								}
								if (card.suit == backupState.columns[z][backupState.getColumnHeight(z) - 1].suit) {
									
									int m = backupState.moveSelectionTo(z);
									if (m != -1) {

										copyStateToBackup();

										int ix = m / 100;
										int iy = m % 100;
										if (board.columns[x][y].rank != 12 || y != 0 || iy != 0) {
											if (y > 0 && iy > 0) {
												Card ca = board.columns[x][y - 1];
												Card cb = board.columns[ix][iy - 1];
												if (ca.faceUp && cb.faceUp && ca.rank == cb.rank) {
													if (card.suit != cb.suit || ca.suit == cb.suit) continue;
												}
											}

											SlotIndices move = hintMoves[hintCount];
											move.firstIndex = x + 10;
											move.secondIndex = y;
											move.thirdIndex = ix + 10;
											move.fourthIndex = iy;
											hintCount++;
											found = true;

											break;
										}
									}
								}
							}
						}

						if (!found) {
							for (int z = x + 1 ; z < 10 ; z++) {
								Card firstCard = board.columns[z][0];
								if (firstCard == null) {
									if (free == -1) free = z;
									continue;
								}
								int m = backupState.moveSelectionTo(z);
								if (m != -1) {
									copyStateToBackup();

									// In the last two scans no hint is stored once 20 are queued.
									if (hintCount >= 20) continue;
									
									int ix = m / 100;
									int iy = m % 100;
									if (board.columns[x][y].rank != 12 || y != 0 || iy != 0) {
										if (y > 0 && iy > 0) {
											Card ca = board.columns[x][y - 1];
											Card cb = board.columns[ix][iy - 1];
											if (ca.faceUp && cb.faceUp && ca.rank == cb.rank) {
												if (card.suit != cb.suit || ca.suit == cb.suit) continue;
											}
										}

										SlotIndices move = hintMoves[hintCount];
										move.firstIndex = x + 10;
										move.secondIndex = y;
										move.thirdIndex = ix + 10;
										move.fourthIndex = iy;
										hintCount++;
										found = true;

										break;
									}
								}
							}
						}

						if (!found) {
							for (int z = 0 ; z < x ; z++) {
								Card firstCard = board.columns[z][0];
								if (firstCard == null) {
									if (free == -1) free = z;
									continue;
								}
								int m = backupState.moveSelectionTo(z);
								if (m != -1) {
									copyStateToBackup();

									if (hintCount >= 20) continue;
									
									int ix = m / 100;
									int iy = m % 100;
									if (board.columns[x][y].rank != 12 || y != 0 || iy != 0) {
										if (y > 0 && iy > 0) {
											Card ca = board.columns[x][y - 1];
											Card cb = board.columns[ix][iy - 1];
											if (ca.faceUp && cb.faceUp && ca.rank == cb.rank) {
												if (card.suit != cb.suit || ca.suit == cb.suit) continue;
											}
										}

										SlotIndices move = hintMoves[hintCount];
										move.firstIndex = x + 10;
										move.secondIndex = y;
										move.thirdIndex = ix + 10;
										move.fourthIndex = iy;
										hintCount++;
										found = true;

										break;
									}
								}
							}
						}

						if (!found && free != -1) {
							board.moveSelectionTo(free);
						}
					}
				}
			}

		}
		
		// With no hints left after 5 deals, an empty column starts the emptyBlink state and
		// otherwise sets noMovesNotice. Before that, a board with no empty column sets stockBlink.
		if (hintCount == 0) {
			boolean complete = !board.hasEmptyColumn();

			if (board.dealsUsed >= 5) {
				for (int x = 0; x < 10 ; x++) {
					if (board.columns[x][0] == null) {
						emptyBlinkTime = 0;
						emptyBlink = true;
						break;
					}
				}
				if (!emptyBlink) noMovesNotice = true;
				return;
			}
			
			if (complete) {
				stockBlink = true;
				stockBlinkTime = 0;
			}
			else {
				emptyBlinkTime = 0;
				emptyBlink = true;
			}
		}
	}

	/**
	 * Draws the options page: background, the profile block with flag, class, score and player
	 * stats, the section headers, switches and radio buttons, and the title bar. Row sprites
	 * follow the slot positions from layoutButtons plus startY, which slides the whole page with
	 * optionsSlide.
	 */
	private void drawMenu() {
		final float startY = worldHeight * optionsSlide;
		final GL10 gl = graphics.getGL();
		final Resources res = context.getResources();
		// The scroll offset is clamped to the range optionsScrollMin..0, so the menu cannot scroll past
		// either end. startY then slides the whole menu with optionsSlide.
		float dx = optionsScroll;
		if (dx < optionsScrollMin)
			dx = optionsScrollMin;
		else if (dx > 0f)
			dx = 0f;
		dx += startY;
		// The profile block sits 230 units into the list from -halfHeight and moves with the
		// scroll.
		final float profileY = -halfHeight + 230f + dx;
		final float buttonLeft = -halfWidth + 50f;
		final float textLeft = -halfWidth + 60f;
		drawBackgroundTiles(GameAssets.optionTex, 1, startY);
		batch.draw(buttonLeft, -halfHeight + 120f + dx, 0.7f, 0.7f, GameAssets.optionRegions[10]);
		batch.draw(0f, -halfHeight + 160f + dx, 20f, 1f, GameAssets.optionRegions[3]);
		batch.draw(buttonLeft, profileY + 105f, 2f, 25f, GameAssets.optionRegions[1]);
		batch.draw(buttonLeft, profileY + 175f, 2f, 25f, GameAssets.optionRegions[1]);
		batch.draw(buttonLeft, profileY + startY, 2f, 42f, GameAssets.optionRegions[1]);
		CardSlot c = buttons.slots[musicButtonId];
		batch.draw(buttonLeft, c.y - 80f + startY, 0.7f, 0.7f, GameAssets.optionRegions[2]);
		batch.draw(0f, c.y - 40f + startY, 20f, 1f, GameAssets.optionRegions[3]);
		batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
		c = buttons.slots[soundButtonId];
		batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
		c = buttons.slots[oneSuitButtonId];
		batch.draw(buttonLeft, c.y - 80f + startY, 0.7f, 0.7f, GameAssets.optionRegions[7]);
		batch.draw(0f, c.y - 40f + startY, 20f, 1f, GameAssets.optionRegions[3]);
		batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
		c = buttons.slots[twoSuitButtonId];
		batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
		c = buttons.slots[fourSuitButtonId];
		batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
		c = buttons.slots[unrestrictedDealButtonId];
		batch.draw(buttonLeft, c.y - 80f + startY, 0.7f, 0.7f, GameAssets.optionRegions[7]);
		batch.draw(0f, c.y - 40f + startY, 20f, 1f, GameAssets.optionRegions[3]);
		batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
		if (!tvMode) {
			c = buttons.slots[orientation0ButtonId];
			batch.draw(buttonLeft, c.y - 80f + startY, 0.7f, 0.7f, GameAssets.optionRegions[14]);
			batch.draw(0f, c.y - 40f + startY, 20f, 1f, GameAssets.optionRegions[3]);
			batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
			c = buttons.slots[orientation1ButtonId];
			batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
			c = buttons.slots[orientation2ButtonId];
			batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
		}
		c = buttons.slots[helpButtonId];
		if (c.locked) {
			float shift = c.hovered ? 3f : 0f;
			batch.draw(c.x + shift, c.y + startY + shift, 0.5f, 0.5f, GameAssets.optionRegions[11]);
		}
		c = buttons.slots[promoButtonId];
		if (c.locked) {
			float shift = c.hovered ? 3f : 0f;
			batch.draw(c.x + shift, c.y + startY + shift, 0.5f, 0.5f, GameAssets.optionRegions[13]);
		}
		batch.end();
		batch.begin(GameAssets.worldTex);
		batch.drawAligned(-halfWidth + 60f, profileY - 30f, 0.6f, 0.6f, 1,
				GameAssets.worldTiles[board.playerStats.country]);
		batch.end();
		gl.glColor4f(0.917647058823529f, 0.917647058823529f, 0.917647058823529f, 1f);

		int profileScore = GameActivity.gameState.getRating();
		int levelIndex = levelFromScore(profileScore);
		textRenderer.drawText(-halfWidth + 95f, profileY - 30f, classNames[levelIndex], 1, 22);
		textBuffer.setLength(0);
		textBuffer.append(res.getString(R.string.scoreLabel));
		textBuffer.append(" ");
		// The displayed score is the rating divided by 10, so 12345 shows as 1234.
		textBuffer.append((profileScore / 10));
		textRenderer.drawText(-halfWidth + 60f, profileY + 2f, textBuffer.toString(), 1, 22);
		textRenderer.drawText(-halfWidth + 60f, profileY + 32f, board.playerStats.playerName, 1, 22);
		gl.glColor4f(216f/255f,169f/255f,85f/255f,1f);
		textRenderer.paint.setFakeBoldText(true);
		textRenderer.drawText(textLeft, profileY + 90f, res.getString(R.string.firstStatsTitle), 1, 22);
		textRenderer.drawText(textLeft, profileY + 160f, res.getString(R.string.secondStatsTitle), 1, 22);
		textRenderer.paint.setFakeBoldText(false);
		gl.glColor4f(1f, 1f, 1f, 1f);
		textRenderer.drawText(textLeft, profileY + 120f, board.playerStats.firstStatsText, 1, board.playerStats.fontSize);
		textRenderer.drawText(textLeft, profileY + 190f, board.playerStats.secondStatsText, 1, board.playerStats.fontSize);
		c = buttons.slots[helpButtonId];
		if (c.locked) {
			float shift = c.hovered ? 3f : 0f;
			textRenderer.drawText(c.x + shift, c.y + startY + shift + 45f, res.getString(R.string.firstBarButtonLabel), 0, 18);
		}
		c = buttons.slots[promoButtonId];
		if (c.locked) {
			float shift = c.hovered ? 3f : 0f;
			textRenderer.drawText(c.x + shift, 45f + (c.y + startY + shift), res.getString(R.string.secondBarButtonLabel), 0, 18);
		}
		batch.begin(GameAssets.optionTex);
		c = buttons.slots[soundButtonId];
		batch.draw(halfWidth - 60f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[4]);
		c = buttons.slots[musicButtonId];
		batch.draw(halfWidth - 60f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[4]);
		c = buttons.slots[unrestrictedDealButtonId];
		batch.draw(halfWidth - 60f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[4]);
		batch.end();
		textRenderer.paint.setFakeBoldText(true);
		gl.glColor4f(216f/255f,169f/255f,85f/255f,1f);
		c = buttons.slots[musicButtonId];
		// Each switch has ON at halfWidth - 78 and OFF at halfWidth - 42. A knob at 1 (setting on)
		// is drawn at halfWidth - 38, over the OFF label, leaving ON visible; at 0 it covers ON.
		textRenderer.drawText(halfWidth - 78f, c.y + startY, "ON", 0, 14);
		c = buttons.slots[soundButtonId];
		textRenderer.drawText(halfWidth - 78f, c.y + startY, "ON", 0, 14);
		c = buttons.slots[unrestrictedDealButtonId];
		textRenderer.drawText(halfWidth - 78f, c.y + startY, "ON", 0, 14);
		gl.glColor4f(60f/255f,65f/255f,79f/255f,1f);
		c = buttons.slots[musicButtonId];
		textRenderer.drawText(halfWidth - 42f, c.y + startY, "OFF", 0, 14);
		c = buttons.slots[soundButtonId];
		textRenderer.drawText(halfWidth - 42f, c.y + startY, "OFF", 0, 14);
		c = buttons.slots[unrestrictedDealButtonId];
		textRenderer.drawText(halfWidth - 42f, c.y + startY, "OFF", 0, 14);
		gl.glColor4f(1f, 1f, 1f, 1f);
		textRenderer.paint.setFakeBoldText(false);
		batch.begin(GameAssets.optionTex);
		c = buttons.slots[musicButtonId];
		// The knob slides 44 units between its two ends. A position of 0 draws it at halfWidth
		// - 82 and a position of 1 at halfWidth - 38.
		batch.draw(halfWidth - 82f + musicSwitch * 44f, c.y + startY, 0.7f, 0.7f,
				GameAssets.optionRegions[GameActivity.gameState.musicDisabled ? 5 : 6]);
		c = buttons.slots[soundButtonId];
		batch.draw(halfWidth - 82f + soundSwitch * 44f, c.y + startY, 0.7f, 0.7f,
				GameAssets.optionRegions[GameActivity.gameState.soundDisabled ? 5 : 6]);
		c = buttons.slots[unrestrictedDealButtonId];
		// As for music and effect, region 6 is drawn when the option is on; only here the flag
		// is the option itself rather than its disabled flag.
		batch.draw(halfWidth - 82f + dealSwitch * 44f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[GameActivity.gameState.unrestrictedDeal ? 6 : 5]);
		c = buttons.slots[oneSuitButtonId];
		// Radio sprite 9 marks the chosen suit count and sprite 8 the others.
		batch.draw(halfWidth - 70f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[(GameActivity.gameState.cardSuit == 1) ? 9 : 8]);
		c = buttons.slots[twoSuitButtonId];
		batch.draw(halfWidth - 70f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[(GameActivity.gameState.cardSuit == 2) ? 9 : 8]);
		c = buttons.slots[fourSuitButtonId];
		batch.draw(halfWidth - 70f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[(GameActivity.gameState.cardSuit == 4) ? 9 : 8]);
		// The orientation rows are drawn, outlined and labelled only when tvMode is false. All
		// three places check the same flag, so they must stay in step.
		if (!tvMode) {
			c = buttons.slots[orientation0ButtonId];
			batch.draw(halfWidth - 70f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[(GameActivity.gameState.orientation == 0) ? 9 : 8]);
			c = buttons.slots[orientation1ButtonId];
			batch.draw(halfWidth - 70f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[(GameActivity.gameState.orientation == 1) ? 9 : 8]);
			c = buttons.slots[orientation2ButtonId];
			batch.draw(halfWidth - 70f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[(GameActivity.gameState.orientation == 2) ? 9 : 8]);
		}
		batch.end();
		gl.glColor4f(0.917647058823529f, 0.917647058823529f, 0.917647058823529f, 1f);
		textRenderer.paint.setFakeBoldText(true);
		textRenderer.drawText(-halfWidth + 80f, -halfHeight + 120f + dx, "Profile", 1, 27);
		c = buttons.slots[musicButtonId];
		textRenderer.drawText(-halfWidth + 80f, c.y - 80f + startY, "Sound", 1, 27);
		c = buttons.slots[oneSuitButtonId];
		textRenderer.drawText(-halfWidth + 80f, c.y - 80f + startY, "Suit", 1, 27);
		c = buttons.slots[unrestrictedDealButtonId];
		textRenderer.drawText(-halfWidth + 80f, c.y - 80f + startY, "Draw", 1, 27);
		if (!tvMode) {
			c = buttons.slots[orientation0ButtonId];
			textRenderer.drawText(-halfWidth + 80f, c.y - 80f + startY, "Orientation", 1, 27);
		}
		textRenderer.paint.setFakeBoldText(false);
		c = buttons.slots[musicButtonId];
		textRenderer.drawText(textLeft, c.y + startY, "Music", 1, 27);
		c = buttons.slots[soundButtonId];
		textRenderer.drawText(textLeft, c.y + startY, "Effect", 1, 27);
		c = buttons.slots[oneSuitButtonId];
		textRenderer.drawText(textLeft, c.y + startY, "1 Suit", 1, 27);
		c = buttons.slots[twoSuitButtonId];
		textRenderer.drawText(textLeft, c.y + startY, "2 Suit", 1, 27);
		c = buttons.slots[fourSuitButtonId];
		textRenderer.drawText(textLeft, c.y + startY, "4 Suit", 1, 27);
		c = buttons.slots[unrestrictedDealButtonId];
		textRenderer.drawText(textLeft, c.y + startY, "UnrestrictedDeal", 1, 27);
		if (!tvMode) {
			c = buttons.slots[orientation0ButtonId];
			textRenderer.drawText(textLeft, c.y + startY, "Auto", 1, 27);
			c = buttons.slots[orientation1ButtonId];
			textRenderer.drawText(textLeft, c.y + startY, "Portrait", 1, 27);
			c = buttons.slots[orientation2ButtonId];
			textRenderer.drawText(textLeft, c.y + startY, "Landscape", 1, 27);
		}
		gl.glColor4f(1f, 1f, 1f, 1f);
		batch.begin(GameAssets.optionTex);
		batch.draw(0f, -halfHeight + 30f + startY, halfWidth + 1f, 35f, GameAssets.optionRegions[1]);
		batch.draw(-halfWidth + 40f, -halfHeight + 32f + startY, 0.7f, 0.7f, GameAssets.optionRegions[0]);
		batch.end();
		batch.begin(GameAssets.uiTex);
		batch.draw(halfWidth - 50f, -halfHeight + 32f + startY, 0.7f, 0.7f, GameAssets.uiSprites[9]);
		batch.end();
		gl.glColor4f(0.917647058823529f, 0.917647058823529f, 0.917647058823529f, 1f);
		textRenderer.paint.setFakeBoldText(true);
		textRenderer.drawText(-halfWidth + 70f, -halfHeight + 32f + startY, "Option", 1, 34);
		textRenderer.paint.setFakeBoldText(false);
		gl.glColor4f(1f, 1f, 1f, 1f);
	}

	/**
	 * Landing y for cards returning to column at a row above 0: one step below the column's last
	 * card, using the small step when compact is set. A one-card column lands one step below the
	 * slot centre, and row 0 or an empty column lands on the slot centre.
	 */
	private float bottomCardY(final CardSlot slot, final boolean compact, final int column, final int row) {
		if (row - 1 >= 0) {
			int last = board.getColumnHeight(column) - 1;
			if (last - 1 >= 0) {
				float gap = compact ? cardGapSmall : rowHeight;
				return slot.y + slot.halfH - cardGap + gap;
			}
			if (last == 0) {
				float gap = compact ? cardGapSmall : rowHeight;
				return slot.y + gap;
			}
		}
		return slot.y;
	}

	/**
	 * y of the card at row. Row 0 is at the centre of the top card; every other row is one gap
	 * below the row above, the gap being rowHeight after a face-up card and cardGapSmall after a
	 * face-down one, times 0.7 for a long landscape column. Example: in portrait, with row 2 at
	 * offset 45 and face up, row 3 lies 45 + 22.5 below row 0.
	 */
	private float cardPositionY(final CardSlot slot, final int column, final int row) {
		int previous = row - 1;
		float y;
		if (previous < 0) {
			y = slot.y - slot.halfH + cardGap;
		} else {
			float base = slot.y - slot.halfH + cardGap + cardOffsets[column][previous];
			float gap = board.columns[column][previous].faceUp ? rowHeight : cardGapSmall;
			if (!portraitLayout && isCellHigh(column))
				gap = gap * 0.7f;
			y = base + gap;
		}
		return y;
	}

	/**
	 * Resets the board to its dealt state and applies the first moveCount records again. Undo and
	 * restore both rebuild positions this way instead of reversing moves.
	 */
	private void replayMoves(final int moveCount) {
		board.restartGame();
		EventRecorder history = board.recorder;
		for (int i = 0; i < moveCount; i++) {
			// each recorded move packs source, target and row into decimal digit groups
			int move = history.records[i];
			int from = move / 10000000 - 1;
			int to = move % 10000000 / 100000;
			int row = move % 100000 / 1000 - 1;
			// A first group of 1 is a deal, a first group of 10 or more with a second below 10 is
			// a run collection, and anything else is a run moved between two columns stored plus
			// 10.
			if (from == 1) {
				board.dealRow(false);
			} else if (from >= 10 && to < 10) {
				board.collectAnyRun(false);
			} else {
				from -= 10;
				board.selectCard(from, row);
				to -= 10;
				board.moveSelectedRun(to, false);
				board.clearSelection();
			}
		}
		EventRecorder current = board.recorder;
		// The count is set last, so the record ends at moveCount, or 0 for a negative count,
		// whatever the replayed calls did to it.
		current.count = moveCount;
		if (moveCount < 0)
			current.count = 0;
	}

	/**
	 * Draws the key cursor icon just off the focus point, pressed or not. On the stock pile the
	 * focus follows the piles: 10 units leftward per remaining deal, one fewer during an undone
	 * deal, the same spacing drawBoard uses.
	 */
	private void drawDropHighlight() {
		if (board == null) {
			return;
		}
		if (phase == 0)
			return;
		if (focusSlot == dealButtonId) {
			int dealsLeft = 5 - board.dealsUsed;
			if (dealReverse)
				dealsLeft--;
			final CardSlot dealSlot = buttons.slots[dealButtonId];
			focusX = dealSlot.x - dealsLeft * 10;
		}
		batch.begin(GameAssets.cardTex);
		batch.draw(focusX + 18f, focusY + 15f, 0.3f, 0.3f, GameAssets.selectionIcons[cursorPressed ? 1 : 0]);
		batch.end();
	}

	/**
	 * In a match, syncs the player's shown set count with the board's completedSets. If the count
	 * changed, it starts the counter animation up or down and raises sendSetsPending with the new
	 * count.
	 */
	public void advanceTurn() {
		if (!board.fixedDeal)
			return;
		if (board.playerStats.completedSets < board.completedSets) {
			board.playerStats.completedSets = board.completedSets;

			playerAnimating = true;
			playerAnimUp = true;
		} else if (board.playerStats.completedSets > board.completedSets) {
			playerShownCount = board.playerStats.completedSets;
			board.playerStats.completedSets = board.completedSets;
			playerAnimating = true;
			playerAnimUp = false;
		} else
			return;
		playerAnimTime = 0;
		setsToSend = board.completedSets;
		sendSetsPending = 1;
	}

    /**
     * Builds everything that needs the board, run once on frame 4 of phase 0: the three boards,
     * animators, particles and hint slots, the strings, and every slot in buttons. Slot ids follow
     * the order of the buttons.add calls, so adding or reordering a call here shifts every later
     * id.
     */
    void initScreen() {
        isVisible = false;
        stateTime = 0;
        dirtyFlag = 0;
        textBuffer = new StringBuffer("");
        Resources res = context.getResources();

        board = new SpiderGame();
        backupState = new SpiderGame(true);
        dealBoard = new SpiderGame();

        hintMoves = new SlotIndices[20];
        optionsSlide = 1.2f;
        slotRect = new HitRect();
        cursorRect = new HitRect();
        burstCount = new int[2];
        burstTimers = new float[2];
        animators = new Missile[2];
        animators[0] = new Missile();
        animators[1] = new Missile();
        columnOrder = new int[10];
        cardOffsets = new float[10][80];
        particles = new Projectile[2][200];
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 200; j++) particles[i][j] = new Projectile();
        for (int i = 0; i < 20; i++) hintMoves[i] = new SlotIndices();

        loadStrings();
        cardPositions = new float[3];

        tips = new ArrayList();
        tips.add(new Pair(1, res.getString(R.string.deckItem1)));
        tips.add(new Pair(2, res.getString(R.string.deckItem2)));
        tips.add(new Pair(3, res.getString(R.string.deckItem3)));
        tips.add(new Pair(4, res.getString(R.string.deckItem4)));
        tips.add(new Pair(5, res.getString(R.string.deckItem5)));
        tips.add(new Pair(6, res.getString(R.string.deckItem6)));
        tips.add(new Pair(7, res.getString(R.string.deckItem7)));
        tips.add(new Pair(8, res.getString(R.string.deckItem8)));
        tips.add(new Pair(9, res.getString(R.string.deckItem9)));
        tips.add(new Pair(10, res.getString(R.string.deckItem10)));
        tips.add(new Pair(11, res.getString(R.string.deckItem11)));
        tips.add(new Pair(12, res.getString(R.string.deckItem12)));
        tips.add(new Pair(13, res.getString(R.string.deckItem13)));
        tips.add(new Pair(14, res.getString(R.string.deckItem14)));
        tips.add(new Pair(15, res.getString(R.string.deckItem15)));
        tips.add(new Pair(16, res.getString(R.string.deckItem16)));
        tips.add(new Pair(17, res.getString(R.string.deckItem17)));
        tips.add(new Pair(18, res.getString(R.string.deckItem18)));
        tips.add(new Pair(19, res.getString(R.string.deckItem19)));
        tips.add(new Pair(20, res.getString(R.string.deckItem20)));
        tips.add(new Pair(22, res.getString(R.string.deckItem22)));
        tips.add(new Pair(23, res.getString(R.string.deckItem23)));
        tips.add(new Pair(24, res.getString(R.string.deckItem24)));

        board.playerStats.playerName = TextUtil.format(GameActivity.playerName);

        hint = res.getString(R.string.hint);
        label = res.getString(R.string.label);
        footerText = res.getString(R.string.footer);
        message = res.getString(R.string.message);

        // Thirteen class names, one per level from levelFromScore.
        classNames = new String[13];
        classNames[0] = "Class J";
        classNames[1] = "Class I";
        classNames[2] = "Class H";
        classNames[3] = "Class G";
        classNames[4] = "Class F";
        classNames[5] = "Class E";
        classNames[6] = "Class D";
        classNames[7] = "Class C";
        classNames[8] = "Class B";
        classNames[9] = "Class A";
        classNames[10] = "Expert";
        classNames[11] = "National Master";
        classNames[12] = "Senior Master";
        numberLabels = new String[60];
        digitLabels = new String[60];
        // digitLabels pads single digits with a zero for the clock; numberLabels does not.
        for (int i = 0; i < 60; i++) {
            if (i < 10) {
                digitLabels[i] = "0" + i;
            } else {
                digitLabels[i] = Integer.toString(i);
            }
            numberLabels[i] = Integer.toString(i);
        }

        // refreshState copies the profile into board.playerStats now that board exists.
        refreshState();
        leftSlot = buttons.add(1, -1, -85, 140, 85, 40);
        rightSlot = buttons.add(1, -1, 85, 140, 85, 40);

        sideButtonSlot = buttons.add(1, -1, -170, -2, 60, 60);
        cornerButtonSlot = buttons.add(1, -1, 178, 239, 50, 50);
        musicButtonId = buttons.add(1, -1, -180, -240, 50, 50);
        soundButtonId = buttons.add(1, -1, -60, -240, 50, 50);
        promoButtonId = buttons.add(1, -1, 180, -240, 50, 50);
        helpButtonId = buttons.add(1, -1, 0, 70, 130, 30);
        searchSlot = buttons.add(1, -1, halfWidth - 20, -264, 20, 20);

        yesSlot = buttons.add(1, -1, -100, 300, 70, 46);
        noSlot = buttons.add(1, -1, 100, 300, 70, 46);

        // The ten column slots take consecutive ids; placeColumns positions them later.
        for (int i = 0; i < 10; i++) {
            columnOrder[i] = buttons.add(1, -1, -1000, -1000, 25.8f, 34.4f);
        }
        // the remaining slots start off-screen and are placed by the layout code
        gameButtonId = buttons.add(1, -1, -1000, -1000, 50, 20);
        newGameButtonId = buttons.add(1, -1, -1000, -1000, 50, 20);
        undoButtonId = buttons.add(1, -1, -1000, -1000, 50, 20);
        hintButtonId = buttons.add(1, -1, -1000, -1000, 50, 20);
        menuButtonId = buttons.add(1, -1, -1000, -1000, 50, 20);
        optionsButtonId = buttons.add(1, -1, -1000, -1000, 50, 20);
        menuTwoBottom = buttons.add(1, -1, -1000, -1000, 50, 20);
        menuOneTop = buttons.add(1, -1, -1000, -1000, 50, 20);
        menuTwoTop = buttons.add(1, -1, -1000, -1000, 50, 20);
        panelTwoMiddleId = buttons.add(1, -1, -1000, -1000, 50, 20);
        closeSubmenuButtonId = buttons.add(1, -1, -1000, -1000, 50, 20);
        achievementSlot = buttons.add(1, -1, -1000, -1000, 50, 20);
        menuOneMiddle = buttons.add(1, -1, -1000, -1000, 50, 20);
        optionsBackButtonId = buttons.add(1, -1, -1000, -1000, 50, 20);
        musicButtonId = buttons.add(1, -1, -1000, -1000, 50, 20);
        soundButtonId = buttons.add(1, -1, -1000, -1000, 50, 20);
        helpButtonId = buttons.add(1, -1, -1000, -1000, 30, 30);
        promoButtonId = buttons.add(1, -1, -1000, -1000, 30, 30);
        oneSuitButtonId = buttons.add(1, -1, -1000, -1000, 30, 30);
        twoSuitButtonId = buttons.add(1, -1, -1000, -1000, 30, 30);
        fourSuitButtonId = buttons.add(1, -1, -1000, -1000, 30, 30);
        unrestrictedDealButtonId = buttons.add(1, -1, -1000, -1000, 30, 30);
        orientation0ButtonId = buttons.add(1, -1, -1000, -1000, 34, 51);
        orientation1ButtonId = buttons.add(1, -1, -1000, -1000, 34, 51);
        orientation2ButtonId = buttons.add(1, -1, -1000, -1000, 34, 51);
        dealButtonId = buttons.add(1, -1, -1000, -1000, 34, 51);
        fullScreenSlot = buttons.add(1, -1, -1000, -1000, 34, 51);

        textRenderer.drawText(0, -500, res.getString(R.string.startText), 0, 30);

        particleAngles = new int[200];
        // A fixed seed makes particleAngles the same sequence of 200 values in [0, 360) on every init.
        Random rand = new Random(3084);
        for (int i = 0; i < 200; i++) {
            particleAngles[i] = rand.nextInt(360);
        }
    }

    /**
     * startNew is true here, so a restart always calls board.startGame.
     */
    void restart() {
        resetState(false, true, false);
    }

    /**
     * Clears per-game state: animators, pending hints and run checks, notices and toolbar timing.
     * menuExit also resets both set counter animations and rivalTarget and is passed to startGame
     * with menuText; startNew deals a new game, passing blockResume on.
     */
    void resetState(boolean menuExit, boolean startNew, boolean blockResume) {
        boardReady = true;
        gameCompleted = false;
        submenuSlide = 1f;
        toolbarTime = 1f;
        fastCount = false;
        runCheckPending = false;
        noMovesNotice = false;
        animators[0].reset();
        animators[1].reset();

        clearPending();

        if (menuExit) {
            rivalAnimating = false;
            playerAnimating = false;
            rivalAnimTime = 0;
            playerAnimTime = 0;
            rivalShownCount = 0;
            playerShownCount = 0;
            rivalTarget = 0;
        }
        if (startNew) {
            board.startGame(menuExit, true, blockResume, (menuExit ? menuText : ""));
        }
    }

    /**
     * Switches between the portrait and landscape worlds: applies the viewport, recomputes the
     * world size, card spacing and pile positions, then places every slot. The column, toolbar and
     * dialog slots are placed only once board exists.
     */
    public void layoutForOrientation(boolean portrait) {
        if (portrait) {
            portraitLayout = true;
            // The viewport takes the portrait projection here and the landscape one below.
            viewport.applyPortrait();
            int screenW = graphics.getWidth();
            int screenH = graphics.getHeight();
            // 450 is also the width onTouch maps portrait touches into, so the two must stay
            // equal.
            viewWidth = 450f;
            halfWidth = viewWidth / 2f;
            // Scales the screen height into a world 450 units wide. A 1080x2340 panel gives 975,
            // so halfHeight is 487.5 and optionsScrollMin is -800 - (800 - 975) = -625.
            worldHeight = screenH * 450f / screenW;
            halfHeight = worldHeight / 2f;
            optionsScrollMin = -800f - (800f - worldHeight);

            rowHeight = 22.5f;
            cardGapSmall = rowHeight * 0.3f;
            cardGap = 30.4f;
            // Completed piles start near the -halfWidth, -halfHeight corner in portrait and step
            // 30 along x; in landscape they start near the halfWidth, -halfHeight corner and step
            // rowHeight along y.
            pileX = -halfWidth + 60;
            pileY = -halfHeight + 40;

            if (board != null) {
                placeAllColumns();
                // These two y values must match the ones toggleToolbar uses, so that re-laying out
                // keeps menuButtonId where the current toolbarOpen state put it.
                if (toolbarOpen)
                    buttons.place(menuButtonId, 1, -1, 0, halfHeight - 78, 50, 20);
                else buttons.place(menuButtonId, 1, -1, 0, halfHeight - 20, 50, 20);
                // The stock sits near the halfWidth, -halfHeight corner in portrait, and near the
                // halfWidth, halfHeight corner in landscape.
                buttons.place(dealButtonId, 1, -1, halfWidth - 30, -halfHeight + 40, 80, 40);
                // The five tool slots step 90 apart from -halfWidth + 45, which gives x = -180,
                // -90, 0, 90, 180 for halfWidth 225.
                buttons.placeOptional(optionsButtonId, 1, -1, -halfWidth + 45 + 0, halfHeight - 29, 30, 20, false);
                buttons.placeOptional(gameButtonId, 1, -1, -halfWidth + 45 + 90, halfHeight - 29, 30, 20, false);
                buttons.placeOptional(newGameButtonId, 1, -1, -halfWidth + 45 + 180, halfHeight - 29, 30, 20, false);
                buttons.placeOptional(hintButtonId, 1, -1, -halfWidth + 45 + 270, halfHeight - 29, 30, 20, false);
                buttons.placeOptional(undoButtonId, 1, -1, -halfWidth + 45 + 360, halfHeight - 29, 30, 20, false);

                buttons.placeOptional(yesSlot, 1, -1, -100, halfHeight * 0.1f + 20, 70, 46, false);
                buttons.placeOptional(noSlot, 1, -1, 100, halfHeight * 0.1f + 20, 70, 46, false);
            }

            buttons.placeOptional(leftSlot, 1, -1, -85, 190, 85, 40, false);
            buttons.placeOptional(rightSlot, 1, -1, 85, 190, 85, 40, false);
            buttons.placeOptional(closeSubmenuButtonId, 1, -1, 120, halfHeight - 255, 30, 30, false);
            buttons.placeOptional(menuTwoTop, 1, -1, 0, halfHeight - 199, 225, 20, false);
            buttons.placeOptional(panelTwoMiddleId, 1, -1, 0, halfHeight - 144, 225, 20, false);
            buttons.placeOptional(menuTwoBottom, 1, -1, 0, halfHeight - 89, 225, 20, false);
            buttons.placeOptional(menuOneTop, 1, -1, 0, halfHeight - 199, 225, 20, false);
            buttons.placeOptional(menuOneMiddle, 1, -1, 0, halfHeight - 144, 225, 20, false);
            buttons.placeOptional(achievementSlot, 1, -1, 0, halfHeight - 89, 225, 20, false);
            buttons.placeOptional(optionsBackButtonId, 1, -1, halfWidth - 50, -halfHeight + 32, 50, 20, false);
            buttons.placeOptional(searchSlot, 1, -1, -halfWidth + 25, -halfHeight + 30, 20, 20, false);
            buttons.placeOptional(fullScreenSlot, 1, -1, 0, 0, halfWidth, halfHeight, true);
            layoutButtons();
        } else {
            portraitLayout = false;
            viewport.applyLandscape();
            int screenW = graphics.getWidth();
            int screenH = graphics.getHeight();
            // 800 is also the width onTouch maps landscape touches into.
            viewWidth = 800f;
            halfWidth = viewWidth / 2f;
            // The landscape world is 800 wide. A 1920x1080 panel gives 450, so halfHeight is 225
            // and optionsScrollMin is -1150.
            worldHeight = screenH * 800f / screenW;
            halfHeight = worldHeight / 2f;
            optionsScrollMin = -800f - (800f - worldHeight);

            rowHeight = 22.5f;
            cardGapSmall = rowHeight * 0.3f;
            cardGap = 38.399998f;
            pileX = halfWidth - 50;
            pileY = -halfHeight + 100;

            if (board != null) {
                placeAllColumns();
                if (toolbarOpen)
                    buttons.place(menuButtonId, 1, -1, 0, halfHeight - 78, 50, 20);
                else buttons.place(menuButtonId, 1, -1, 0, halfHeight - 20, 50, 20);
                buttons.place(dealButtonId, 1, -1, halfWidth - 40, halfHeight - 45, 80, 40);
                // The landscape tool slots step 160 apart, which gives x = -320, -160, 0, 160, 320
                // for halfWidth 400.
                buttons.placeOptional(optionsButtonId, 1, -1, -halfWidth + 80 + 0, halfHeight - 29, 50, 20, false);
                buttons.placeOptional(gameButtonId, 1, -1, -halfWidth + 80 + 160, halfHeight - 29, 50, 20, false);
                buttons.placeOptional(newGameButtonId, 1, -1, -halfWidth + 80 + 320, halfHeight - 29, 50, 20, false);
                buttons.placeOptional(hintButtonId, 1, -1, -halfWidth + 80 + 480, halfHeight - 29, 50, 20, false);
                buttons.placeOptional(undoButtonId, 1, -1, -halfWidth + 80 + 640, halfHeight - 29, 50, 20, false);

                buttons.placeOptional(yesSlot, 1, -1, -100, halfHeight * 0.1f + 20, 70, 46, false);
                buttons.placeOptional(noSlot, 1, -1, 100, halfHeight * 0.1f + 20, 70, 46, false);

                // Only the landscape branch moves the key cursor to the first column.
                selectIndex(columnOrder[0]);
            }

            buttons.placeOptional(leftSlot, 1, -1, -85, halfHeight * 0.4f + 66, 85, 40, false);
            buttons.placeOptional(rightSlot, 1, -1, 85, halfHeight * 0.4f + 66, 85, 40, false);
            buttons.placeOptional(closeSubmenuButtonId, 1, -1, 120, halfHeight - 255, 30, 30, false);
            buttons.placeOptional(menuTwoTop, 1, -1, 0, halfHeight - 199, 225, 20, false);
            buttons.placeOptional(panelTwoMiddleId, 1, -1, 0, halfHeight - 144, 225, 20, false);
            buttons.placeOptional(menuTwoBottom, 1, -1, 0, halfHeight - 89, 225, 20, false);
            buttons.placeOptional(menuOneTop, 1, -1, 0, halfHeight - 199, 225, 20, false);
            buttons.placeOptional(menuOneMiddle, 1, -1, 0, halfHeight - 144, 225, 20, false);
            buttons.placeOptional(achievementSlot, 1, -1, 0, halfHeight - 89, 225, 20, false);
            buttons.placeOptional(optionsBackButtonId, 1, -1, halfWidth - 50, -halfHeight + 32, 50, 20, false);
            buttons.placeOptional(searchSlot, 1, -1, -halfWidth + 25, -halfHeight + 30, 20, 20, false);
            buttons.placeOptional(fullScreenSlot, 1, -1, 0, 0, halfWidth, halfHeight, true);
            layoutButtons();
        }
    }

    public void markDirty() {
        dirtyFlag = 1;
    }

    /**
     * Passes the touch point to buttons.hover and moves the cursor target there. It leaves
     * pointerUp false and cursorPressed true.
     */
    void holdCenter() {
        if (board == null) return;
        buttons.hover(focusX, focusY);
        cursorTargetX = focusX;
        cursorTargetY = focusY;

        pointerUp = false;
        cursorPressed = true;
    }

    /**
     * Passing the current mode or -1 toggles submenuOpen. Passing any other mode always turns
     * it on. The mode is stored either way.
     */
    public void setSelectedMode(int origMode) {
        if (submenuMode == origMode || origMode == -1) {
            submenuOpen = !submenuOpen;
        } else {
            submenuOpen = true;
        }
        submenuMode = origMode;
        if (submenuOpen) {
            buttons.clear(menuButtonId);
            buttons.clear(achievementSlot);
            buttons.clear(menuOneMiddle);
            buttons.clear(menuTwoBottom);
            buttons.clear(menuOneTop);
            buttons.clear(menuTwoTop);
            buttons.clear(panelTwoMiddleId);
            // closeSubmenuButtonId gets clear and then finish, in that order, so it ends finished in
            // every enabled mode.
            buttons.clear(closeSubmenuButtonId);
            buttons.finish(closeSubmenuButtonId);
            for (int i = 0; i < 10; i++) {
                buttons.clear(columnOrder[i]);
            }
            submenuSlide = 1f;
            // Only modes 1 and 2 finish a set of three menu slots. Any other mode finishes no menu
            // slots beyond closeSubmenuButtonId.
            switch (submenuMode) {
                case 1:
                    buttons.finish(menuOneTop);
                    buttons.finish(achievementSlot);
                    buttons.finish(menuOneMiddle);
                    return;
                case 2:
                    buttons.finish(menuTwoTop);
                    buttons.finish(panelTwoMiddleId);
                    buttons.finish(menuTwoBottom);
                    return;
                default:
                    return;
            }
        }
        // The disabled path sets submenuSlide to 0 and finishes menuButtonId and all ten column
        // slots instead of the menus.
        submenuSlide = 0f;
        buttons.clear(achievementSlot);
        buttons.clear(menuOneMiddle);
        buttons.clear(menuTwoBottom);
        buttons.clear(menuOneTop);
        buttons.clear(menuTwoTop);
        buttons.clear(panelTwoMiddleId);
        buttons.clear(closeSubmenuButtonId);
        buttons.finish(menuButtonId);
        for (int i = 0; i < 10; i++) {
            buttons.finish(columnOrder[i]);
        }
    }

    /**
     * Mirrors holdCenter. It passes the touch point to buttons.release and leaves pointerUp true
     * and cursorPressed false.
     */
    void releaseCenter() {
        if (board == null) return;
        buttons.release(focusX, focusY);
        cursorTargetX = focusX;
        cursorTargetY = focusY;
        pointerUp = true;
        cursorPressed = false;
    }

    /**
     * Flips toolbarOpen and resets toolbarTime to 0. menuButtonId moves between halfHeight - 78 and
     * halfHeight - 20.
     */
    void toggleToolbar() {
        toolbarOpen = !toolbarOpen;
        toolbarTime = 0;
        if (toolbarOpen) {
            buttons.placeOptional(menuButtonId, 1, -1, 0, halfHeight - 78, 50, 20, true);
            // The tool slots are finished only in phase 1 or 2. Turning toolbarOpen off clears them
            // in any phase.
            if (phase == 2 || phase == 1) {
                buttons.finish(newGameButtonId);
                buttons.finish(undoButtonId);
                buttons.finish(hintButtonId);
                buttons.finish(optionsButtonId);
                buttons.finish(gameButtonId);
            }
        } else {
            buttons.placeOptional(menuButtonId, 1, -1, 0, halfHeight - 20, 50, 20, true);

            buttons.clear(newGameButtonId);
            buttons.clear(undoButtonId);
            buttons.clear(hintButtonId);
            buttons.clear(gameButtonId);
            buttons.clear(optionsButtonId);
        }
        if (tvMode) selectIndex(menuButtonId);
    }

    /**
     * Only raises downPressed. Calls made while it is already set, or before board exists, change
     * nothing.
     */
    public void pressDown() {
        if (board == null) return;
        if (!downPressed) {
            downPressed = true;
        }
    }

    /**
     * Builds cumulative vertical offsets for column column, so cardOffsets[column][k] is how far
     * card k sits below card 0. Slot 0 is never written. With rowHeight 22.5 and cardGapSmall
     * 6.75, a face-down card adds 6.75, or 4.725 when flag is set. column must be below 10 and
     * the height at most 80, or the cache indexing throws.
     */
    public void computeRowOffsets(int column, boolean flag) {
        int height = this.board.getColumnHeight(column);
        if (height < 1) return;
        float accum = 0;
        int lastSelected = -1;

        for (int k = 1; k < height; k++) {
            Card card;
            if ((card = this.board.columns[column][k - 1]) != null) {
                if (!card.faceUp) {
                    float gap = flag ? cardGapSmall * 0.7F : cardGapSmall;
                    accum += gap;
                } else if (flag) {
                    // In compressed form, a face-up card for which checkRun returns -1 adds 0.7 of
                    // rowHeight, 15.75. Any other face-up card adds 0.9 of it, 20.25, or 15.75
                    // when it comes right after such a card.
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
     * Sets hintRequested only in phase 1 or 2 while no undo is pending, so hintRequested and
     * undoRequested are never both raised here. pointerUp and cursorPressed are reset even when the guard
     * fails.
     */
    void pressRightShoulder() {
        if ((phase == 1 || phase == 2) && !undoRequested && !hintRequested && canControl()) {
            hintRequested = true;
        }
        pointerUp = true;
        cursorPressed = false;
    }

    /**
     * Only raises leftPressed, with the same once-only and null-board rule as pressDown.
     */
    public void pressLeft() {
        if (board == null) return;
        if (!leftPressed) {
            leftPressed = true;
        }
    }

    /**
     * Only raises rightPressed, with the same rule.
     */
    void pressRight() {
        if (board == null) return;
        if (!rightPressed) {
            rightPressed = true;
        }
    }

    public void pressLeftShoulder() {
        // This guard is the same as in pressRightShoulder, with the roles of undoRequested and
        // hintRequested swapped.
        if ((phase == 1 || phase == 2) && !undoRequested && !hintRequested && canControl()) {
            undoRequested = true;
        }
        pointerUp = true;
        cursorPressed = false;
    }

    /**
     * Only raises upPressed, with the same rule.
     */
    public void pressUp() {
        if (board == null) return;
        if (!upPressed) {
            upPressed = true;
        }
    }

   public void applyMoveResult(int result) {
      // Results only apply during phase 2. Every applied result ends by raising saveRequested and
      // adRequested and switching to state 4.
      if (this.phase != 2) return;
      SpiderGame spider = this.board;
      // The board's base score becomes the player's set count before any comparison.
      spider.playerStats.completedSets = spider.getBaseScore();
      this.resultState = 0;
      boolean rivalWin = false;
      boolean playerWin = false;
      // Results 1, and 7 on a tie, take the branch that counts draws; 2, 5, and 7 with more player
      // sets take the one that counts wins; 3, 4, 6, 7 with fewer player sets, and any other value
      // take the one that counts losses.
      switch (result) {
         case 1: playerWin = true; break;
         case 2:
         case 5: rivalWin = true; break;
         case 6:
            spider.playerStats.spareCount = 3;
            spider.rivalStats.spareCount = 3;
            break;
         case 7:
            if (spider.playerStats.completedSets == spider.rivalStats.completedSets) playerWin = true;
            else if (spider.playerStats.completedSets > spider.rivalStats.completedSets) rivalWin = true;
            break;
      }
      int total = spider.playerStats.completedSets + spider.rivalStats.completedSets;
      // minusRating, the stake stored when the match began, is cleared now that the result is
      // known.
      GameActivity.gameState.minusRating = 0;
      // A negative total only sets both spare counts to 3 and changes no stats.
      if (total < 0) {
         spider.playerStats.spareCount = 3;
         spider.rivalStats.spareCount = 3;
      } else {
         int rating = GameActivity.gameState.getRating();
         float ratio = TextUtil.ratio(spider.rivalStats.rating, rating);
         float factor = TextUtil.factor(rating);
         if (!this.privateMatch) {
            if (playerWin) {
               GameActivity.gameState.draws++;
            } else if (rivalWin) {
               GameActivity.gameState.wins++;
            } else {
               GameActivity.gameState.losses++;
            }
         }
         // Only non-private, online games with a counter total of 0 or 1 that do not take the
         // playerWin branch count as short games.
         if (!playerWin && !this.privateMatch && !GameActivity.offlineMode && total < 2) {
            this.turnCount++;
         }
         if (playerWin) {
            GameActivity.gameState.addStat(1);
            spider.playerStats.spareCount = 2;
            spider.rivalStats.spareCount = 2;
         } else if (rivalWin) {
            GameActivity.gameState.addStat(2);
            spider.playerStats.spareCount = 0;
            spider.rivalStats.spareCount = 1;
            // Example: factor 32 and ratio 0.25 give 24. At a rating of 12000 or more all three
            // reductions apply, 12, then 2, then -6, which is raised to the floor of 1.
            int delta = (int) (factor * (1.0F - ratio));
            if (rating >= 12000) delta /= 2;
            if (rating >= 11000) delta -= 10;
            if (rating >= 10000) delta -= 8;
            if (delta < 1) delta = 1;
            if (this.privateMatch) delta = 0;
            spider.playerStats.setTimeValue(delta);
            GameActivity.gameState.rating += delta;
            // A win extends a winning streak, or starts one at 1 after losses.
            if (GameActivity.gameState.streak < 0) GameActivity.gameState.streak = 1;
            else GameActivity.gameState.streak++;
         } else {
            GameActivity.gameState.addStat(3);
            spider.playerStats.spareCount = 1;
            spider.rivalStats.spareCount = 0;
            // Loss for the remaining outcome: factor * ratio, forced to 1 below rating 6000 and
            // never under 1, except that it is 0 below rating 1000. A private match always
            // moves the rating by 0.
            int delta = (int) (factor * ratio);
            // Example: factor 32, ratio 0.5 and rating 7000 give a loss of 16; at rating 5000 it
            // is 1, and below 1000 it is 0.
            if (rating < 6000) {
               delta = 1;
            }
            if (delta < 1) delta = 1;
            if (rating < 1000) delta = 0;
            if (this.privateMatch) delta = 0;
            spider.playerStats.setTimeValue(-delta);
            GameActivity.gameState.rating -= delta;
            // A loss extends a losing streak, counted as a negative number, or starts one at -1.
            if (GameActivity.gameState.streak > 0) GameActivity.gameState.streak = -1;
            else GameActivity.gameState.streak--;
         }
         // refreshState copies the new rating and tallies into playerStats before the panel shows
         // them.
         this.refreshState();
         this.infoRequested = true;
         this.achievementsUpdateRequested = true;
         this.scoreTag = Integer.toString(spider.playerStats.country);
         this.pendingScore = GameActivity.gameState.getRating();
      }
      this.saveRequested = true;
      this.adRequested = true;
      this.setState(4);
   }

   void requestMatchStart() {
      // Runs startMatch on the GL thread at the end of the next render.
      this.matchStartPending = 1;
   }

   public void setRivalSets(byte value) {
      // While paused the value goes straight onto the board. Otherwise it is kept in
      // rivalTarget.
      if (GameActivity.paused) {
         this.board.rivalStats.completedSets = value;
      } else {
         this.rivalTarget = value;
      }
   }

   /**
    * Animates the result and win panels every frame: eases panelY into place, fires up to four
    * particle bursts per side on a schedule, and moves the active particles. The particle part is
    * skipped in phase 4 when the player's spareCount is not 0.
    */
   void updateResultPanel() {
      if (this.panelBounceUp) {
         // Eases panelY toward -20 with an extra +1.5 per frame. It snaps to -20 once it
         // overshoots, and then the downward phase (easing to -40 with -0.5) takes over.
         this.panelY += (-20.0F - this.panelY) * this.frameDelta * 9.0F + 1.5F;
         // Example at 60 frames per second from -453: (-20 + 453) * 0.15 + 1.5 adds 66.45, giving
         // -386.55 after the first frame.
         if (this.panelY > -20.0F) {
            this.panelY = -20.0F;
            this.panelBounceUp = false;
         }
      } else {
         this.panelY += (-40.0F - this.panelY) * this.frameDelta * 9.0F - 0.5F;
         if (this.panelY < -40.0F) this.panelY = -40.0F;
      }
      if (this.phase != 4 || this.board.playerStats.spareCount == 0) {
         float threshold = 1.0F;
         float lastSpread = 1.0F;
         int lastVelocityX = 0;
         int lastVelocityY = 0;
         for (int col = 0; col < 2; col++) {
            int velocityY = -200;
            int velocityX = -100;
            float spread = 0.2F;
            if (col != 0) {
               // the second side falls back to the first side's values after its last burst
               switch (this.burstCount[1]) {
                  case 0: threshold = 1.2F; velocityY = 200; velocityX = 100; break;
                  case 1: threshold = 1.8F; spread = 0.4F; break;
                  case 2: threshold = 0.6F; velocityY = 200; break;
                  case 3: threshold = 1.2F; velocityX = 100; spread = 0.4F; break;
                  default: spread = lastSpread; velocityX = lastVelocityX; velocityY = lastVelocityY; break;
               }
            } else {
               // Side 0's intervals are 1.0, 1.5, 1.0 and 0.8 s; side 1's are 1.2, 1.8, 0.6 and
               // 1.2 s, each burst with its own speed and spread.
               switch (this.burstCount[0]) {
                  case 0: threshold = 1.0F; lastSpread = 0.4F; lastVelocityX = -100; lastVelocityY = -200; break;
                  case 1: threshold = 1.5F; lastSpread = 0.2F; lastVelocityX = 100; lastVelocityY = 200; break;
                  case 2: threshold = 1.0F; lastSpread = 0.4F; lastVelocityX = 100; lastVelocityY = -200; break;
                  case 3: threshold = 0.8F; lastSpread = 0.2F; lastVelocityX = -100; lastVelocityY = 200; break;
               }
               spread = lastSpread;
               velocityX = lastVelocityX;
               velocityY = lastVelocityY;
            }
            // Each side fires at most 4 bursts of 200 particles. burstCount counts the bursts, and
            // burstTimers sets the interval between them. particles and particleAngles need at
            // least 200 entries per side.
            if (this.burstCount[col] < 4) {
               float[] timers = this.burstTimers;
               if ((timers[col] += this.deltaTime) > threshold) {
                  timers[col] = 0.0F;
                  for (int i = 0; i < 200; i++) {
                     // The lane, 0 to 4 from nextInt(5), picks the particle's frame; drawOverlay
                     // draws only lanes in that range.
                     this.particles[col][i].launch(velocityX, velocityY, true, (short) GameActivity.random.nextInt(5), i, spread, this.particleAngles[i]);
                  }
                  this.burstCount[col]++;
                  GameAssets.playSound(11);
               }
            }
            // Particles only move once more than 0.5 s has accumulated in stateTime.
            if (this.burstCount[col] < 5 && this.stateTime > 0.5F) {
               for (int i = 0; i < 200; i++) {
                  Projectile p = this.particles[col][i];
                  if (p.active) {
                     p.update(this.frameDelta);
                  }
               }
            }
            lastSpread = spread;
            lastVelocityY = velocityY;
            lastVelocityX = velocityX;
         }
      }
   }

   @Override
   public void dispose() {
   }

   @Override
   public void pause() {
      // Releases the text renderer and clears the batch's texture field; resume does the same
      // after restoring the GL state.
      if (this.textRenderer != null) {
         this.textRenderer.release();
      }
      if (this.batch != null) {
         this.batch.texture = null;
      }
   }

   @Override
   public void render(float dt) {
      // For the first 55 counted frames frameDelta is the raw dt; after that it is 1 / frameCount,
      // 1/60 for a count of 60.
      int fc = this.frameTimer.frameCount;
      if (fc < 55) {
         this.frameDelta = dt;
      } else {
         this.frameDelta = 1.0F / fc;
      }
      this.deltaTime = dt;
      // Only deltaTime is capped at 0.1 s; frameDelta is not.
      if (this.deltaTime > 0.1F) {
         this.deltaTime = 0.1F;
      }
      this.accumulatedTime += dt;
      this.stateTime += dt;
      GL10 gl = this.graphics.getGL();
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
      // The clear colour set here applies from the next glClear on.
      gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      // Key input is handled before the phase update, so a move made by a key is seen in the same
      // frame.
      if (this.tvMode) {
         this.processPendingAction();
      }
      // Each phase runs its update before its drawing; phases 1 and 2 also draw the options page
      // while it slides away.
      switch (this.phase) {
         case 0:
            this.handleIdleTimer();
            this.drawTitle();
            break;
         case 1:
            this.handleButtonPress();
            this.refreshLayout();
            if (this.optionsSlide < 1.0F) {
               this.drawMenu();
            }
            break;
         case 2:
            this.updateGameState();
            this.drawScrollingPanels();
            if (this.optionsSlide < 1.0F) {
               this.drawMenu();
            }
            break;
         case 3:
            this.handleMenuTap();
            this.drawFrame();
            break;
         case 4:
            this.updateTimers();
            this.drawLevelLabel();
            break;
         case 5:
            this.updateFrame();
            if (this.optionsSlide > 0.0F) {
               this.drawBoard();
            }
            this.drawMenu();
            break;
         case 10:
            this.handleQuitTap();
            this.drawQuitDialog();
            break;
      }
      if (this.tvMode) {
         this.drawDropHighlight();
      }
      // While searching, searchTime advances with the capped deltaTime and the search intro is
      // drawn on top of the phase.
      if (this.searching) {
         this.searchTime += this.deltaTime;
         this.drawIntro();
      }
      // Consumes the flagged state of the slot. If the intro is showing, it also ends the intro and
      // starts the exit.
      if (this.buttons != null && this.loadingProgress >= 100) {
         CardSlot frame = this.buttons.slots[this.searchSlot];
         if (frame.flagged) {
            frame.flagged = false;
            if (this.searching) {
               this.searching = false;
               this.cancelRequested = true;
            }
         }
      }
      // Starts the match once and resets the trigger.
      if (this.matchStartPending > 0) {
         this.matchStartPending = 0;
         this.startMatch();
      }
      this.frameTimer.countFrame();
   }

   @Override
   public void resume() {
      // Re-applies the projection chosen by layoutForOrientation and the GL state set in init,
      // then resets the text renderer and the batch texture as pause does.
      if (this.portraitLayout) {
         this.viewport.applyPortrait();
      } else {
         this.viewport.applyLandscape();
      }
      this.graphics.getGL().glEnable(GL10.GL_TEXTURE_2D);
      this.graphics.getGL().glEnable(GL10.GL_BLEND);
      this.graphics.getGL().glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
      if (this.textRenderer != null) {
         this.textRenderer.release();
      }
      if (this.batch != null) {
         this.batch.texture = null;
      }
   }

   @Override
   public void tick(float dt) {
   }

   public void bindTouch(View v) {
      v.setOnTouchListener(this);
   }

   /**
    * Draws the play area: background, stock piles, completed piles, each column's cards, the deal
    * animation, the held run or the flying cards, the empty-column outlines and the no-moves
    * notice. Cards are drawn at scale 0.38 in portrait and 0.48 in landscape.
    */
   void drawBoard() {
      float scale;
      if (this.portraitLayout) {
         scale = 0.38F;
      } else {
         scale = 0.48F;
      }

      this.drawBackgroundTiles(GameAssets.backgroundTex, 0, 0.0F);

      float columnTopY;
      if (this.portraitLayout) {
         columnTopY = -this.halfHeight + 110.0F;
      } else {
         columnTopY = -this.halfHeight + 60.0F;
      }

      // One pile per remaining deal, 10 units apart leftward from the stock slot. During an undone
      // deal one pile fewer is drawn, so the pile being returned does not show until its cards
      // arrive.
      int remaining = 5 - this.board.dealsUsed;
      CardSlot stack = this.buttons.slots[this.dealButtonId];

      this.batch.begin(GameAssets.cardTex);

      if (this.dealReverse) {
         --remaining;
      }

      for (int i = 0; i < remaining; ++i) {
         this.batch.draw(stack.x - i * 10, stack.y, scale, scale, GameAssets.cardSlots[4]);
      }

      int r;
      Card card;
      float animX;
      float animY;
      if (this.stockBlink && this.hintCount == this.hintIndex && !this.animators[0].launched && !this.animators[1].launched) {
         float alpha = this.stockBlinkTime;
         // blinking: shown while the fractional part of the timer is above 0.3
         if (alpha - (int) alpha > 0.3F) {
            float t = scale / 0.5F;

            this.batch.end();
            this.batch.begin(GameAssets.uiTex);

            this.batch.draw(
               stack.x - remaining * 10 + 10.0F,
               stack.y - t * 37.0F,
               scale, scale, GameAssets.uiSprites[1]);

            this.batch.draw(
               stack.x - remaining * 10 + 10.0F,
               stack.y - t * 1.0F,
               scale, scale, GameAssets.uiSprites[2]);

            this.batch.draw(
               stack.x - remaining * 10 + 10.0F,
               stack.y + t * 35.0F,
               scale, scale, GameAssets.uiSprites[3]);

            this.batch.end();
            this.batch.begin(GameAssets.cardTex);
         }
      }

      int c;
      // While a collected run flies to its pile (type 15), that pile and the ones after it are not
      // drawn yet.
      for (c = 0; c < 8; ++c) {
         card = this.board.stacks[c][0];
         if (card != null) {
            if (this.animators[0].launched && this.animators[0].type == 15 && c == this.board.completedSets - 1) {
               break;
            }
            if (this.portraitLayout) {
               animX = this.pileX + c * 30;
               animY = this.pileY;
            } else {
               animX = this.pileX;
               animY = this.pileY + c * this.rowHeight;
            }
            this.drawCard(card, animX, animY);
         }
      }

      for (c = 0; c < 10; ++c) {
         stack = this.buttons.slots[this.columnOrder[c]];
         this.batch.draw(stack.x, columnTopY, scale, scale, GameAssets.columnSlot);

         // Each column is drawn from row 0 down and stops at the first card drawn elsewhere: the
         // start of the held run, or a card still listed in a launched animator that is not
         // airborne.
         for (int h = 0; h < 80; ++h) {
            card = this.board.columns[c][h];
            if (card == null) {
               break;
            }
            if (this.board.hasSelection && this.board.selColumn == c && this.board.selRow == h) {
               break;
            }
            if (this.animators[0].launched && !this.animators[0].isAirborne() && !this.animators[0].history.isEmpty() && this.animators[0].history.indexOf(card) != -1) {
               break;
            }
            if (this.animators[1].launched && !this.animators[1].isAirborne() && !this.animators[1].history.isEmpty() && this.animators[1].history.indexOf(card) != -1) {
               break;
            }

            animY = this.cardOffsets[c][h] + columnTopY;
            // whether the card is drawn face-up in full rather than as a covered card
            boolean skip = false;

            // Cards of column shakeColumn - 10 from row shakeRow down are drawn in full, shifted by
            // shakeOffset.
            if (this.shakeActive && c == this.shakeColumn - 10 && h >= this.shakeRow) {
               this.drawCard(card, stack.x + this.shakeOffset, animY);
               continue;
            }

            // The last card shows its full face, except during a forward deal, when the flying
            // copy stands in for it.
            if (h == this.board.getColumnHeight(c) - 1) {
               if (this.dealAnimating && !this.dealReverse) {
                  continue;
               }
               skip = true;
            } else if (this.animators[0].launched || this.animators[1].launched) {
               if (this.animators[0].launched) {
                  if (h + 1 >= 80 || this.animators[0].history.isEmpty()) {
                     continue;
                  }
                  if (this.board.columns[c][h + 1] == this.animators[0].history.get(0)) {
                     skip = true;
                  }
               }
               if (!skip && this.animators[1].launched) {
                  if (h + 1 >= 80 || this.animators[1].history.isEmpty()) {
                     continue;
                  }
                  if (this.board.columns[c][h + 1] == this.animators[1].history.get(0)) {
                     skip = true;
                  }
               }
            } else if (this.board.hasSelection) {
               // With a run held, the card above it is drawn in full.
               if (this.board.selColumn == c && this.board.selRow - 1 == h) {
                  skip = true;
               }
            } else if (this.dealAnimating && h == this.board.getColumnHeight(c) - 2) {
               skip = true;
            }

            this.drawCardBody(card, stack.x, animY, skip);
         }
      }

      if (this.dealAnimating) {
         for (c = 0; c < 10; ++c) {
            stack = this.buttons.slots[this.columnOrder[c]];
            int h = this.board.getColumnHeight(c) - 1;
            if (h == -1) {
               break;
            }
            if (this.dealReverse) {
               // In an undone deal the card is read from the deck at index 54 + 10 * dealsUsed +
               // c, so with dealsUsed 1, column 3 reads index 67.
               card = (Card) this.board.deck.get(10 * this.board.dealsUsed + 54 + c);
               animY = stack.y + stack.halfH - this.cardGap + this.rowHeight;
            } else {
               card = this.board.columns[c][h];
               animY = stack.y + stack.halfH - this.cardGap;
            }
            // animX starts as the distance from the column to the stock and is then scaled by
            // slotScale: 0 leaves the card in the column and 1 puts it on the stock.
            animX = stack.x - this.buttons.slots[this.dealButtonId].x
                    + (5 - this.board.dealsUsed) * 10;
            float motionY = animY - this.buttons.slots[this.dealButtonId].y;
            // Each column lags the previous one by 1. For example, dealProgress -2.5 leaves columns
            // 0-2 at 0 (drawn face-up in place), puts column 3 halfway toward the stock (0.5), and
            // stops the loop at column 4 (1.5). Later columns are not drawn.
            float slotScale = this.dealReverse ? this.dealProgress : this.dealProgress + c;
            if (slotScale > 1.0F) {
               break;
            }
            if (slotScale < 0.0F) slotScale = 0.0F;
            animX *= slotScale;
            motionY *= slotScale;
            if (slotScale > 0.0F) {
               this.batch.draw(stack.x - animX, animY - motionY, scale, scale, GameAssets.cardSlots[4]);
            } else {
               this.drawCardBody(card, stack.x - animX, animY - motionY, true);
            }
         }
      }

      float startX;
      if (this.board.hasSelection) {
         for (r = this.board.selRow; r < 80; ++r) {
            card = this.board.columns[this.board.selColumn][r];
            if (card == null) {
               break;
            }
            startX = this.cursorTargetX - this.grabOffsetX;
            // The held run is drawn at the drag point, one rowHeight per card.
            float dragY = this.cursorTargetY - this.grabOffsetY + (r - this.board.selRow) * this.rowHeight;
            this.drawCard(card, startX, dragY);
         }
      } else {
         this.drawColumn(this.animators[0]);
         this.drawColumn(this.animators[1]);
      }

      this.batch.end();

      if (this.emptyBlink) {
         float alpha = this.emptyBlinkTime;
         // Empty columns get a three-piece outline that blinks like the stock outline.
         if (alpha - (int) alpha > 0.3F) {
            float t = scale / 0.5F;
            this.batch.begin(GameAssets.uiTex);
            for (int column = 0; column < 10; ++column) {
               if (this.board.columns[column][0] == null) {
                  stack = this.buttons.slots[this.columnOrder[column]];
                  this.batch.draw(stack.x + 0.5F, columnTopY - t * 37.0F,
                          scale, scale, GameAssets.uiSprites[1]);
                  this.batch.draw(stack.x + 0.5F, columnTopY - 1.0F,
                          scale, scale, GameAssets.uiSprites[2]);
                  this.batch.draw(stack.x + 0.5F, t * 35.0F + columnTopY,
                          scale, scale, GameAssets.uiSprites[3]);
               }
            }
            this.batch.end();
         }
      }

      // The no-moves notice shows until the next animation starts, which clears it.
      if (this.noMovesNotice) {
         if (!this.animators[0].launched) {
            this.textRenderer.paint.setFakeBoldText(true);
            this.textRenderer.drawText(0.0F, this.halfHeight - 150.0F,
                    this.context.getString(R.string.notice));
            this.textRenderer.paint.setFakeBoldText(false);
         } else {
            this.noMovesNotice = false;
         }
      }
   }

	/**
	 * Draws the HUD moved vertically by yOffset. Order: clock, then score and moves offline or the
	 * two player panels online, then the menu panel while submenuSlide is below 1, then the toolbar
	 * icons and their labels.
	 */
	void drawGameHud(float yOffset) {
		GL10 gl = graphics.getGL();
		// Baseline of the top panel, 58 below the screen top and moved with yOffset. With
		// halfHeight 800 and yOffset 0 it is 742, and the clock digits sit at 705.
		float baselineY = this.halfHeight - 58.0F + yOffset;
		int elapsed = (int)this.board.playerStats.elapsedTime;
		if (elapsed < 0) {
			elapsed = 0;
		}

		int min = elapsed / 60;
		int sec = elapsed % 60;
		int shownMin = min;
		if (min > 59) {
			shownMin = 60;
		}

		// minutes past 59 wrap around to zero on the clock
		if (shownMin > 59) {
			shownMin = 0;
		}

		CardSlot selectedSlot = this.buttons.slots[this.menuButtonId];
		float textWidth = 0.0F;
		float anim = 0.0F;
		if (selectedSlot.hovered) {
			anim = 3.0F;
		}

		this.batch.begin(GameAssets.uiTex);
		this.batch.drawRotated(selectedSlot.x, this.halfHeight - 73.0F + anim + yOffset, 0.6F, 0.6F, 180.0F, GameAssets.uiSprites[21]);
		this.digits.drawText(-16.0F, baselineY - 37.0F, this.digitLabels[shownMin], 0, 0.4F);
		this.batch.drawAligned(0.0F, baselineY - 37.0F, 0.4F, 0.4F, 0, GameAssets.uiSprites[32]);
		this.digits.drawText(16.0F, baselineY - 37.0F, this.digitLabels[sec], 0, 0.4F);
		this.batch.end();
		if (!this.board.fixedDeal) {
			// Score and move counters appear only once submenuSlide passes 0.1, and only offline.
			if (this.submenuSlide > 0.1) {
				this.batch.begin(GameAssets.uiTex);
				this.batch.drawAligned(35.0F, baselineY - 2.0F, 0.4F, 0.4F, 9, GameAssets.uiSprites[31]);
				this.batch.drawAligned(95.0F, baselineY, 0.4F, 0.4F, 8, GameAssets.uiSprites[32]);
				this.digits.drawText(102.0F, baselineY + 3.0F, this.board.scoreText, 9, 0.4F);
				textWidth = this.digits.drawText(-35.0F, baselineY + 3.0F, this.board.movesText, 10, 0.4F);
				this.batch.drawAligned(-42.0F - textWidth, baselineY, 0.4F, 0.4F, 8, GameAssets.uiSprites[32]);
				this.batch.drawAligned(-49.0F - textWidth, baselineY - 2.0F, 0.4F, 0.4F, 10, GameAssets.uiSprites[14]);
				this.batch.end();
			}
		} else {
			this.batch.begin(GameAssets.animationTex);
			this.batch.drawAligned(-55.0F, baselineY, 0.4F, 0.4F, 8, GameAssets.menuPanels[0]);
			this.batch.drawAligned(55.0F, baselineY, 0.4F, 0.4F, 8, GameAssets.menuPanels[0]);
			this.batch.end();
			this.drawNameSlots(baselineY);
			this.batch.begin(GameAssets.worldTex);
			this.batch.draw(-90.0F, baselineY - 33.0F, 0.5F, 0.5F, GameAssets.worldTiles[this.board.playerStats.country]);
			this.batch.draw(90.0F, baselineY - 33.0F, 0.5F, 0.5F, GameAssets.worldTiles[this.board.rivalStats.country]);
			this.batch.end();
			this.textRenderer.drawText(-105.0F, baselineY - 19.0F, this.classNames[this.levelFromScore(this.board.playerStats.rating)], 10, 18);
			this.textRenderer.drawText(105.0F, baselineY - 19.0F, this.classNames[this.levelFromScore(this.board.rivalStats.rating)], 9, 18);
			// Widest a player name may be drawn: 234 when portraitLayout, 500 otherwise. A wider name
			// scrolls at scale maxWidth / textWidth, so a 300-wide name under a 234 limit is drawn at 0.78.
			float maxWidth;
			if (this.portraitLayout) {
				maxWidth = 234.0F;
			} else {
				maxWidth = 500.0F;
			}

			textWidth = this.textRenderer.measureWidth(this.board.playerStats.playerName, 18);
			if (textWidth > maxWidth) {
				GameStats player = this.board.playerStats;
				Oscillator os = player.nameScroll;
				os.amplitude = maxWidth / textWidth;
				os.speed = frameDelta * 0.1F;
				this.textRenderer.drawScrolling(-79.0F, baselineY, player.playerName, 18, 10, os);
			} else {
				this.textRenderer.drawText(-79.0F, baselineY, this.board.playerStats.playerName, 10, 18);
			}

			textWidth = this.textRenderer.measureWidth(this.board.rivalStats.playerName, 18);
			if (textWidth > maxWidth) {
				GameStats opponent = this.board.rivalStats;
				Oscillator os = opponent.nameScroll;
				os.amplitude = maxWidth / textWidth;
				os.speed = frameDelta * 0.1F;
				this.textRenderer.drawScrolling(79.0F, baselineY, opponent.playerName, 18, 9, os);
			} else {
				this.textRenderer.drawText(79.0F, baselineY, this.board.rivalStats.playerName, 9, 18);
			}
		}

		// The menu panel slides with submenuSlide. anim = submenuSlide * 360 pushes every menu sprite
		// and label up: 0 is at rest, 0.5 is 180 higher, and from 1 on the panel is skipped.
		if (this.submenuSlide < 1.0F) {
			this.batch.begin(GameAssets.uiTex);
			anim = this.submenuSlide * 360.0F;
			this.batch.draw(0.0F, this.halfHeight - 255.0F + anim, 150.0F, 25.0F, GameAssets.uiSprites[13]);
			this.batch.draw(0.0F, this.halfHeight - 145.0F + anim, 150.0F, 88.0F, GameAssets.uiSprites[12]);
			selectedSlot = this.buttons.slots[this.closeSubmenuButtonId];
			float pressShift = 0.0F;
			if (selectedSlot.hovered) {
				pressShift = 3.0F;
			}

			this.batch.draw(selectedSlot.x + pressShift, selectedSlot.y + pressShift + anim, 0.5F, 0.5F, GameAssets.uiSprites[9]);
			int layoutMode;

			// Header icon by submenuMode: 0 for Option, 1 for Game, 2 for New Game. Any other value
			// draws no header icon, and no header text below.
			layoutMode = this.submenuMode;
			if (layoutMode != 0) {
				if (layoutMode != 1) {
					if (layoutMode == 2) {
						this.batch.draw(-120.0F, this.halfHeight - 255.0F + anim, 0.5F, 0.5F, GameAssets.uiSprites[8]);
					}
				} else {
					this.batch.draw(-120.0F, this.halfHeight - 255.0F + anim, 0.55F, 0.55F, GameAssets.uiSprites[45]);
				}
			} else {
				this.batch.draw(-120.0F, this.halfHeight - 255.0F + anim, 0.4F, 0.4F, GameAssets.roundButtons[1]);
			}

			// Every menu entry is drawn only while its slot is visible. Its sprites go into this
			// batch; its label is drawn after end with the text renderer.
			selectedSlot = this.buttons.slots[this.menuTwoTop];
			if (selectedSlot.locked) {
				this.batch.draw(selectedSlot.x, selectedSlot.y + anim, 125.0F, 21.0F, GameAssets.uiSprites[selectedSlot.hovered ? 10 : 11]);
				this.batch.draw(selectedSlot.x - 90.0F, selectedSlot.y + anim, 0.4F, 0.4F, GameAssets.uiSprites[27]);
			}

			selectedSlot = this.buttons.slots[this.panelTwoMiddleId];
			if (selectedSlot.locked) {
				this.batch.draw(selectedSlot.x, selectedSlot.y + anim, 125.0F, 21.0F, GameAssets.uiSprites[selectedSlot.hovered ? 10 : 11]);
				this.batch.draw(selectedSlot.x - 90.0F, selectedSlot.y + anim, 0.4F, 0.4F, GameAssets.uiSprites[26]);
			}

			selectedSlot = this.buttons.slots[this.menuTwoBottom];
			if (selectedSlot.locked) {
				this.batch.draw(selectedSlot.x, selectedSlot.y + anim, 125.0F, 21.0F, GameAssets.uiSprites[selectedSlot.hovered ? 10 : 11]);
				this.batch.draw(selectedSlot.x - 90.0F, selectedSlot.y + anim, 0.4F, 0.4F, GameAssets.uiSprites[25]);
			}

			selectedSlot = this.buttons.slots[this.menuOneTop];
			if (selectedSlot.locked) {
				this.batch.draw(selectedSlot.x, selectedSlot.y + anim, 125.0F, 21.0F, GameAssets.uiSprites[selectedSlot.hovered ? 10 : 11]);
				this.batch.draw(selectedSlot.x - 90.0F, selectedSlot.y + anim, 0.4F, 0.4F, GameAssets.uiSprites[28]);
			}

			selectedSlot = this.buttons.slots[this.achievementSlot];
			if (selectedSlot.locked) {
				this.batch.draw(selectedSlot.x, selectedSlot.y + anim, 125.0F, 21.0F, GameAssets.uiSprites[selectedSlot.hovered ? 10 : 11]);
				this.batch.draw(selectedSlot.x - 90.0F, selectedSlot.y + anim, 0.4F, 0.4F, GameAssets.uiSprites[29]);
			}

			selectedSlot = this.buttons.slots[this.menuOneMiddle];
			if (selectedSlot.locked) {
				this.batch.draw(selectedSlot.x, selectedSlot.y + anim, 125.0F, 21.0F, GameAssets.uiSprites[selectedSlot.hovered ? 10 : 11]);
				this.batch.draw(selectedSlot.x - 90.0F, selectedSlot.y + anim, 0.4F, 0.4F, GameAssets.uiSprites[30]);
			}

			this.batch.end();
			gl.glColor4f(0.91764706F, 0.91764706F, 0.91764706F, 1.0F);
			selectedSlot = this.buttons.slots[this.menuTwoTop];
			if (selectedSlot.locked) {
				pressShift = 0.0F;
				if (selectedSlot.hovered) {
					pressShift = 3.0F;
				}

				this.textRenderer.drawText(-60.0F, selectedSlot.y + pressShift + anim, "Online Match", 1, 20);
			}

			selectedSlot = this.buttons.slots[this.panelTwoMiddleId];
			if (selectedSlot.locked) {
				pressShift = 0.0F;
				if (selectedSlot.hovered) {
					pressShift = 3.0F;
				}

				this.textRenderer.drawText(-60.0F, selectedSlot.y + pressShift + anim, "Winning Deal", 1, 20);
			}

			selectedSlot = this.buttons.slots[this.menuTwoBottom];
			if (selectedSlot.locked) {
				pressShift = 0.0F;
				if (selectedSlot.hovered) {
					pressShift = 3.0F;
				}

				this.textRenderer.drawText(-60.0F, selectedSlot.y + pressShift + anim, "Random Deal", 1, 20);
			}

			selectedSlot = this.buttons.slots[this.menuOneTop];
			if (selectedSlot.locked) {
				pressShift = 0.0F;
				if (selectedSlot.hovered) {
					pressShift = 3.0F;
				}

				this.textRenderer.drawText(-60.0F, selectedSlot.y + pressShift + anim, "Channel Match", 1, 20);
			}

			selectedSlot = this.buttons.slots[this.achievementSlot];
			if (selectedSlot.locked) {
				pressShift = 0.0F;
				if (selectedSlot.hovered) {
					pressShift = 3.0F;
				}

				this.textRenderer.drawText(-60.0F, selectedSlot.y + pressShift + anim, "Achievement", 1, 20);
			}

			selectedSlot = this.buttons.slots[this.menuOneMiddle];
			if (selectedSlot.locked) {
				pressShift = 0.0F;
				if (selectedSlot.hovered) {
					pressShift = 3.0F;
				}

				this.textRenderer.drawText(-60.0F, selectedSlot.y + pressShift + anim, "Leaderboard", 1, 20);
			}

			this.textRenderer.paint.setFakeBoldText(true);
			layoutMode = this.submenuMode;
			if (layoutMode != 0) {
				if (layoutMode != 1) {
					if (layoutMode == 2) {
						this.textRenderer.drawText(-95.0F, this.halfHeight - 255.0F + anim, "New Game", 1, 27);
					}
				} else {
					this.textRenderer.drawText(-95.0F, this.halfHeight - 255.0F + anim, "Game", 1, 27);
				}
			} else {
				this.textRenderer.drawText(-95.0F, this.halfHeight - 255.0F + anim, "Option", 1, 27);
			}

			this.textRenderer.paint.setFakeBoldText(false);
		}

		gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		this.batch.begin(GameAssets.uiTex);
		// The top bar stretches horizontally to halfWidth + 1.
		this.batch.draw(0.0F, this.halfHeight - 28.0F + yOffset, this.halfWidth + 1.0F, 1.0F, GameAssets.uiSprites[0]);
		selectedSlot = this.buttons.slots[this.optionsButtonId];
		TextureRegion[] roundButtons = GameAssets.roundButtons;
		// Each icon pair in roundButtons is normal then hovered. The game button uses 10 and 11 in
		// a match and 6 and 7 otherwise.
		this.batch.draw(selectedSlot.x, selectedSlot.y + yOffset + 7.0F, 0.4F, 0.4F, roundButtons[selectedSlot.hovered ? 1 : 0]);
		selectedSlot = this.buttons.slots[this.hintButtonId];
		this.batch.draw(selectedSlot.x, selectedSlot.y + yOffset + 7.0F, 0.4F, 0.4F, roundButtons[selectedSlot.hovered ? 3 : 2]);
		selectedSlot = this.buttons.slots[this.newGameButtonId];
		this.batch.draw(selectedSlot.x, selectedSlot.y + yOffset + 7.0F, 0.4F, 0.4F, roundButtons[selectedSlot.hovered ? 9 : 8]);
		selectedSlot = this.buttons.slots[this.undoButtonId];
		this.batch.draw(selectedSlot.x, selectedSlot.y + yOffset + 7.0F, 0.4F, 0.4F, roundButtons[selectedSlot.hovered ? 5 : 4]);
		selectedSlot = this.buttons.slots[this.gameButtonId];
		if (this.board.fixedDeal) {
			this.batch.draw(selectedSlot.x, selectedSlot.y + yOffset + 9.0F, 0.45F, 0.45F, roundButtons[selectedSlot.hovered ? 11 : 10]);
		} else {
			this.batch.draw(selectedSlot.x, selectedSlot.y + yOffset + 9.0F, 0.45F, 0.45F, roundButtons[selectedSlot.hovered ? 7 : 6]);
		}

		this.batch.end();
		selectedSlot = this.buttons.slots[this.optionsButtonId];
		// Labels are drawn darker while their button is hovered.
		if (selectedSlot.hovered) {
			gl.glColor4f(0.3137255F, 0.3254902F, 0.36078432F, 1.0F);
		} else {
			gl.glColor4f(0.5647059F, 0.5803922F, 0.63529414F, 1.0F);
		}

		this.textRenderer.drawText(selectedSlot.x, selectedSlot.y - 29.0F + yOffset + 10.0F, "Option", 0, 14);
		selectedSlot = this.buttons.slots[this.hintButtonId];
		if (selectedSlot.hovered) {
			gl.glColor4f(0.3137255F, 0.3254902F, 0.36078432F, 1.0F);
		} else {
			gl.glColor4f(0.5647059F, 0.5803922F, 0.63529414F, 1.0F);
		}

		this.textRenderer.drawText(selectedSlot.x, selectedSlot.y - 29.0F + yOffset + 10.0F, "Hint", 0, 14);
		selectedSlot = this.buttons.slots[this.newGameButtonId];
		if (this.board.fixedDeal) {
			if (selectedSlot.hovered) {
				gl.glColor4f(0.3137255F, 0.3254902F, 0.36078432F, 1.0F);
			} else {
				gl.glColor4f(0.5647059F, 0.5803922F, 0.63529414F, 1.0F);
			}

			this.textRenderer.drawText(selectedSlot.x, selectedSlot.y - 29.0F + yOffset + 10.0F, "Reset Game", 0, 14);
		} else {
			if (selectedSlot.hovered) {
				gl.glColor4f(0.3137255F, 0.3254902F, 0.36078432F, 1.0F);
			} else {
				gl.glColor4f(0.5647059F, 0.5803922F, 0.63529414F, 1.0F);
			}

			this.textRenderer.drawText(selectedSlot.x, selectedSlot.y - 29.0F + yOffset + 10.0F, "New Game", 0, 14);
		}

		selectedSlot = this.buttons.slots[this.undoButtonId];
		if (selectedSlot.hovered) {
			gl.glColor4f(0.3137255F, 0.3254902F, 0.36078432F, 1.0F);
		} else {
			gl.glColor4f(0.5647059F, 0.5803922F, 0.63529414F, 1.0F);
		}

		this.textRenderer.drawText(selectedSlot.x, selectedSlot.y - 29.0F + yOffset + 10.0F, "Undo", 0, 14);
		selectedSlot = this.buttons.slots[this.gameButtonId];
		if (this.board.fixedDeal) {
			if (selectedSlot.hovered) {
				gl.glColor4f(0.3137255F, 0.3254902F, 0.36078432F, 1.0F);
			} else {
				gl.glColor4f(0.5647059F, 0.5803922F, 0.63529414F, 1.0F);
			}

			this.textRenderer.drawText(selectedSlot.x, selectedSlot.y - 29.0F + yOffset + 10.0F, "resign", 0, 14);
		} else {
			if (selectedSlot.hovered) {
				gl.glColor4f(0.3137255F, 0.3254902F, 0.36078432F, 1.0F);
			} else {
				gl.glColor4f(0.5647059F, 0.5803922F, 0.63529414F, 1.0F);
			}

			this.textRenderer.drawText(selectedSlot.x, selectedSlot.y - 29.0F + yOffset + 10.0F, "Game", 0, 14);
		}

		gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
	}

	/**
	 * Records the outgoing phase in previousPhase and resets stateTime, then sets up the new
	 * phase. 0 picks a tip, 1 and 2 rebuild the layout, 3 and 4 select leftSlot and reset, 5 opens
	 * options and 10 opens the quit dialog. Any other value only updates the phase fields.
	 */
	public void setState(int state) {
		this.previousPhase = this.phase;
		this.phase = state;
		this.stateTime = 0.0F;
		if (state != 0) {
			if (state != 1) {
				if (state != 2) {
					if (state != 3) {
						if (state != 4) {
							if (state != 5) {
								if (state == 10) {
									this.closeMenus();
									this.stateTime = 1.0F;
									// The tips are shuffled after closeMenus, the three cardPositions
									// are zeroed, and only the Yes and No slots are left
									// active, the focus on Yes.
									Collections.shuffle(this.tips);
									float[] boardPositions = this.cardPositions;
									boardPositions[2] = 0.0F;
									boardPositions[1] = 0.0F;
									boardPositions[0] = 0.0F;
									this.buttons.clearAll();
									this.buttons.finish(this.yesSlot);
									this.buttons.finish(this.noSlot);
									this.selectIndex(this.yesSlot);
								}
							} else {
								this.optionsScroll = 0.0F;
								this.optionsSlide = 1.0F;
								this.scrollVelocity = 0.0F;
								this.scrollPosition = 0.0F;
								this.scrollAnchor = 0.0F;
								// Options finish every row slot, the back button and searchSlot;
								// the list starts unscrolled with optionsSlide at 1, so
								// updateFrame slides it in.
								this.buttons.finish(this.musicButtonId);
								this.buttons.finish(this.soundButtonId);
								this.buttons.finish(this.oneSuitButtonId);
								this.buttons.finish(this.twoSuitButtonId);
								this.buttons.finish(this.fourSuitButtonId);
								this.buttons.finish(this.unrestrictedDealButtonId);
								this.buttons.finish(this.helpButtonId);
								this.buttons.finish(this.promoButtonId);
								this.buttons.finish(this.optionsBackButtonId);
								// The three extra option slots are shown only when tvMode is
								// off.
								if (!this.tvMode) {
									this.buttons.finish(this.orientation0ButtonId);
									this.buttons.finish(this.orientation1ButtonId);
									this.buttons.finish(this.orientation2ButtonId);
								}

								this.buttons.finish(this.searchSlot);
							}

							return;
						} else {
							// Phase 4 closes menus and clears every slot; its buttons appear later
							// in updateTimers.
							this.buttons.clearAll();
							this.toolbarOpen = false;
							if (this.submenuOpen) {
								this.setSelectedMode(-1);
							}

						}
					} else {
						this.buttons.clearAll();
						this.toolbarOpen = false;
						if (this.submenuOpen) {
							this.setSelectedMode(-1);
						}

						// Phase 3 finishes its two buttons at once, while phase 4 leaves them to
						// updateTimers after 3.5 s.
						this.buttons.finish(this.leftSlot);
						this.buttons.finish(this.rightSlot);
					}

					// Both result phases put the key focus on the left button and restart the
					// panel bounce and bursts.
					this.selectIndex(this.leftSlot);
					this.reset();
					return;
				} else {
					this.optionsScroll = 0.0F;
					this.buttons.clearAll();
					// The entry sound plays except when coming back from the result panel.
					if (this.previousPhase != 4) {
						GameAssets.playSoundAt(1, 0.6F);
					}

					this.searching = false;
					if (this.submenuOpen) {
						this.setSelectedMode(-1);
					}

					// points at stake for an online game, never fewer than 2
					if (!this.privateMatch && this.board.fixedDeal) {
						// minusRating receives the stake and saveRequested is raised, so the stake
						// is recorded before play begins.
						int rating = GameActivity.gameState.getRating();
						float factor = TextUtil.winFactor(this.board.rivalStats.rating, rating);
						int stake = (int)(TextUtil.basePoints(rating) * factor);
						if (stake < 2) {
							stake = 2;
						}

						GameActivity.gameState.minusRating = stake;
						saveRequested = true;
					}
				}
			} else {
				this.optionsScroll = 0.0F;
				this.buttons.clearAll();
				// Phase 1 is always a solo game, so fixedDeal is cleared.
				this.board.fixedDeal = false;
				if (this.submenuOpen) {
					this.setSelectedMode(-1);
				}

				this.toolbarOpen = false;
				this.buttons.finish(this.searchSlot);
			}

			// Phases 1 and 2 end by placing every slot again for the current orientation.
			this.layoutForOrientation(this.portraitLayout);
		} else {
			// nextInt(24) gives 0 to 23; 20 is turned into 23, and 0 falls to the default tip.
			this.messageIndex = GameActivity.random.nextInt(24);
			if (messageIndex == 20) {
				messageIndex = 23;
			}

			if (this.messageIndex < 0) {
				this.messageIndex = 0;
			}

			if (this.messageIndex > 23) {
				this.messageIndex = 23;
			}

			Resources resources = context.getResources();
			switch(this.messageIndex) {
				case 1:
					this.tipText = resources.getString(R.string.tip1);
					return;
				case 2:
					this.tipText = resources.getString(R.string.tip2);
					return;
				case 3:
					this.tipText = resources.getString(R.string.tip3);
					return;
				case 4:
					this.tipText = resources.getString(R.string.tip4);
					return;
				case 5:
					this.tipText = resources.getString(R.string.tip5);
					return;
				case 6:
					this.tipText = resources.getString(R.string.tip6);
					return;
				case 7:
					this.tipText = resources.getString(R.string.tip7);
					return;
				case 8:
					this.tipText = resources.getString(R.string.tip8);
					return;
				case 9:
					this.tipText = resources.getString(R.string.tip9);
					return;
				case 10:
					this.tipText = resources.getString(R.string.tip10);
					return;
				case 11:
					this.tipText = resources.getString(R.string.tip11);
					return;
				case 12:
					this.tipText = resources.getString(R.string.tip12);
					return;
				case 13:
					this.tipText = resources.getString(R.string.tip13);
					return;
				case 14:
					this.tipText = resources.getString(R.string.tip14);
					return;
				case 15:
					this.tipText = resources.getString(R.string.tip15);
					return;
				case 16:
					this.tipText = resources.getString(R.string.tip16);
					return;
				case 17:
					this.tipText = resources.getString(R.string.tip17);
					return;
				case 18:
					this.tipText = resources.getString(R.string.tip18);
					return;
				case 19:
					this.tipText = resources.getString(R.string.tip19);
					return;
				case 20:
					this.tipText = resources.getString(R.string.tip20);
					return;
				case 21:
					this.tipText = resources.getString(R.string.tip21);
					return;
				case 22:
					this.tipText = resources.getString(R.string.tip22);
					return;
				case 23:
					this.tipText = resources.getString(R.string.tip23);
					return;
				default:
					this.tipText = resources.getString(R.string.tip0);
			}
		}

	}

	/**
	 * Closes the toolbar and any open submenu before the quit dialog opens, as phases 1, 3 and 4 do.
	 */
	void closeMenus() {
		this.toolbarOpen = false;
		if (this.submenuOpen) {
			this.setSelectedMode(-1);
		}
	}

	/**
	 * Returns the level (0 to 12) for a score, one step per 2000 points.
	 */
	public int levelFromScore(int score) {
		if (score < 2000) {
			return 0;
		} else if (score > 24000) {
			return 12;
		}

		// Example: 13999 gives 6, 24000 gives 12, and anything under 2000 gives 0.
		return score / 2000;
	}

	/**
	 * Draws overlay hintMoves such as progress shadows and board status indicators.
	 */
	void drawOverlay() {
		// Only match results use this overlay; solo wins use drawPanel.
		if (!board.fixedDeal) {
			return;
		}

		GL10 gl = graphics.getGL();
		float viewY = panelY;
		float alpha = stateTime;
		gl.glColor4f(1, 1, 1, (alpha > 0.8f) ? 0.8f : alpha);
		batch.begin(GameAssets.logoTex);
		batch.draw(0, 0, halfWidth + 1, halfHeight + 1,
				GameAssets.logoShadow);
		batch.end();
		gl.glColor4f(1, 1, 1, 1);

		// Rating panel
		if (stateTime > 1) {
			GameStats playerStats = board.playerStats;
			// The shown rating lags by currentValue, which updateTimers walks to 0 in steps of 10,
			// so the number counts toward the new rating.
			int rating = (playerStats.rating - playerStats.currentValue);
			float textX = 0;

			// Below 10000 the shown value has one digit fewer, so the change badge moves 13 units
			// left.
			if (rating < 10000)
				textX = -13;

			batch.begin(GameAssets.uiTex);
			TextureRegion[] uiSprites = GameAssets.uiSprites;
			batch.draw(-56, viewY + 63, 0.5f, 0.5f, uiSprites[22]);
			batch.draw(-13, viewY + 65, 0.5f, 0.5f, uiSprites[32]);

			digits.drawText(-8, viewY + 65, Integer.toString(rating / 10), 1,
					0.45f);
			batch.end();
			batch.begin(GameAssets.uiTex);

			// The sign of lastValue picks the arrow sprite and its colour.
			if (board.playerStats.lastValue > 0) {
				gl.glColor4f(0.13725491f, 0.25490198f, 0.5921569f, 1f);
				batch.draw(textX + 65, viewY + 65, 0.45f, 0.45f, uiSprites[48]);
			} else if (board.playerStats.lastValue < 0) {
				gl.glColor4f(0.8392157f, 0.2f, 0.23137255f, 1f);
				batch.draw(textX + 67, viewY + 65, 0.45f, 0.45f, uiSprites[49]);
			}

			if (board.playerStats.lastValue != 0) {
				float textY = viewY + 65;
				batch.draw(textX + 55, textY, 0.45f, 0.45f, uiSprites[46]);
				digits.drawText(textX + 85, textY,
						board.playerStats.timeText, 0, 0.45f);
				batch.draw(textX + 105, textY, 0.45f, 0.45f, uiSprites[47]);
			}

			batch.end();
			gl.glColor4f(1, 1, 1, 1);
		}

		batch.begin(GameAssets.animationTex);

		for (int i = 0; i < 2; i++) {
			// Each of the two particle sets holds 200 entries and is skipped once its burstCount
			// value reaches 5.
			if (this.burstCount[i] < 5) {
				for (int j = 0; j < 200; j++) {
					Projectile fx = particles[i][j];

					if (fx.active && fx.lane >= 0 && fx.lane <= 4) {
						Vec2 pos = fx.position;
						float size = fx.power;
						batch.drawRotated(pos.x, pos.y, size, size, fx.angle,
								GameAssets.animationFrames[fx.lane]);
					}
				}
			}
		}

		batch.end();
		int yOffset = (portraitLayout) ? -20 : -45;
		batch.begin(GameAssets.uiTex);
		TextureRegion[] uiSprites = GameAssets.uiSprites;
		// spareCount 0 to 3 picks banner sprite 18 to 21.
		batch.draw(0, viewY + yOffset, 1.2f, 1.2f,
				uiSprites[board.playerStats.spareCount + 18]);

		// The left and right buttons appear only once stateTime passes 1.5.
		if (stateTime > 1.5f) {
			CardSlot button = buttons.slots[leftSlot];

			if (button.locked) {
				batch.drawAt(button.x, button.y,
						uiSprites[button.hovered ? 34 : 33]);
			}

			button = buttons.slots[rightSlot];

			if (button.locked) {
				batch.drawAt(button.x + 8, button.y,
						uiSprites[button.hovered ? 36 : 35]);
			}
		}

		batch.end();
	}

	/**
	 * Refreshes the cached player statistics from the activity's game state.
	 */
	public void refreshState() {
		if (board == null) {
			return;
		}

		if (board.playerStats == null) {
			return;
		}

		if (GameActivity.gameState == null)
			return;

		board.playerStats.playerName = GameActivity.playerName;
		board.playerStats.country = countryIndex(countryCode);
		board.playerStats.rating = GameActivity.gameState.getRating();
		board.playerStats.streak = GameActivity.gameState.streak;
		board.playerStats.wins = GameActivity.gameState.wins;
		board.playerStats.losses = GameActivity.gameState.losses;
		board.playerStats.draws = GameActivity.gameState.draws;
		int count[] = new int[] { 0, 0, 0 };
		
		// Counts the last ten outcomes by code. The codes match the addStat calls in
		// applyMoveResult: 1 goes with draws, 2 with wins and 3 with losses.
		for (int i = 0; i < 10; i++) {
			switch (GameActivity.gameState.lastStats[i]) {
			case 1:
				count[0]++;
				break;
			case 2:
				count[1]++;
				break;
			case 3:
				count[2]++;
				break;
			}
		}
		
		board.playerStats.recentDraws = count[0];
		board.playerStats.recentWins = count[1];
		board.playerStats.recentLosses = count[2];
		board.playerStats.buildLabels(this.context.getResources());
	}

	/**
	 * Draws the game title and related header artwork.
	 */
	void drawTitle() {
		batch.begin(GameAssets.logoTex);
		batch.draw(0, 0, halfWidth + 1, halfHeight + 1,
				GameAssets.logoSpriteAlt);
		batch.draw(0, 0, 0.625f, 0.625f, GameAssets.logoImage);

		batch.drawAt(-halfWidth + 148, halfHeight - 36,
				GameAssets.logoLetters[0]);
		batch.draw(-halfWidth + 36, halfHeight - 36, 0.75f, 0.75f,
				GameAssets.logoLetters[dragIndex + 1]);
		batch.end();

		graphics.getGL().glColor4f(0, 0, 0, 1f);
		textRenderer.drawText(-halfWidth + 68, halfHeight - 52,
				"Example Studio", 1, 18);
		textRenderer.drawText(-halfWidth + 68, halfHeight - 24, tipText, 1, 22);
		graphics.getGL().glColor4f(1, 1, 1, 1f);
	}

	/**
	 * Shorthand for drawCardBody with the suit icon shown.
	 */
	public void drawCard(Card card, float x, float y) {
		drawCardBody(card, x, y, true);
	}

	/**
	 * Draws the cards carried by a moving stack, framed while it is airborne.
	 */
	public void drawColumn(Missile missile) {
		if (missile.launched) {
			int lastIndex;
			Card card;
			batch.end();
			batch.begin(GameAssets.cardTex);
			int count = missile.history.size();

			// A collected run (type 15) spreads its cards by rowHeight times the animator's timer,
			// so the spacing follows the animation.
			if (missile.type == 15) {
				for (int i = 0; i < count; i++) {
					card = (Card) missile.history.get(i);

					if (card == null) {
						break;
					}

					drawCard(card, missile.posX, missile.posY + i
							* rowHeight * missile.timer);
				}
			} else {
				for (int i = 0; i < count; i++) {
					card = (Card) missile.history.get(i);
					if (card == null)
						break;
					drawCard(card, missile.posX, missile.posY + i
							* rowHeight);
				}
			}

			batch.end();

			if (missile.isAirborne()) {
				lastIndex = count - 1;

				if (lastIndex < 0) {
					lastIndex = 0;
				}

				float frameScale = portraitLayout ? 0.38f : 0.48f;
				float ratio = frameScale / 0.5f;
				float capHeight = 47.0f * ratio;
				// Frame height scale for the carried stack. With frameScale 0.38, ratio is 0.76
				// and capHeight is 35.72; three rows below the top card (lastIndex 3) give (67.5 +
				// 35.72) / 35.72 * 0.38 ≈ 1.10.
				float stretch = (rowHeight * lastIndex + capHeight)
						/ capHeight * frameScale;

				TextureRegion[] uiSprites = GameAssets.uiSprites;
				batch.begin(GameAssets.uiTex);
				batch.draw(missile.posX, missile.posY - 37.0f * ratio,
						frameScale, frameScale, uiSprites[1]);
				batch.draw(missile.posX,
						missile.posY + rowHeight * lastIndex * 0.5f - 1 * ratio,
						frameScale, stretch, uiSprites[2]);
				batch.draw(missile.posX,
						missile.posY + ratio * 35.0f + lastIndex * rowHeight,
						frameScale, frameScale, uiSprites[3]);
				batch.end();
			}
		}
	}

	/**
	 * Draws a card's face, or its back when the face is not shown.
	 */
	public void drawCardBody(Card card, float posX, float posY,
			boolean drawSuit) {
		if (card == null)
			return;

		float iconY;
		TextureRegion cardTexture;

		// The portrait layout draws cards at 0.38, the other at 0.48; drawColumn frames stacks with
		// the same scales.
		if (portraitLayout) {

			if (card.faceUp) { // front
				batch.draw(posX, posY, 0.38f, 0.38f, GameAssets.cardFront);
				iconY = posY - 20;
				batch.draw(posX + 12, iconY, 0.44f, 0.44f,
						GameAssets.smallIcons[card.suit]);

				if (drawSuit) {
					batch.draw(posX, posY + 8, 0.34f, 0.34f,
							GameAssets.cardSuitIcons[card.suit]);
				}

				// Suits 0 and 3 take their rank art from row 1 of cardFaces, the other suits from
				// row 0.
				cardTexture = (card.suit == 3 || card.suit == 0) ? GameAssets.cardFaces[1][card.rank]
						: GameAssets.cardFaces[0][card.rank];

				// In portrait, ranks 1 to 8 sit 2 units further left than the others.
				if (card.rank >= 1 && card.rank <= 8) {
					batch.draw(posX - 14, iconY, 0.44f, 0.44f, cardTexture);
				} else {
					batch.draw(posX - 12, iconY, 0.44f, 0.44f, cardTexture);
				}
			} else { // back
				// A face-down card uses the same back sprite as the stock piles.
				cardTexture = GameAssets.cardSlots[4];
				batch.draw(posX, posY, 0.38f, 0.38f, cardTexture);
			}
		} else {
			if (card.faceUp) { // front
				batch.draw(posX, posY, 0.48f, 0.48f, GameAssets.cardFront);

				iconY = posY - 27;
				batch.draw(posX + 18, iconY, 0.5f, 0.5f,
						GameAssets.smallIcons[card.suit]);

				if (drawSuit) {
					batch.draw(posX, posY + 10, 0.4f, 0.4f,
							GameAssets.cardSuitIcons[card.suit]);
				}

				// rank
				cardTexture = (card.suit == 3 || card.suit == 0) ? GameAssets.cardFaces[1][card.rank]
						: GameAssets.cardFaces[0][card.rank];
				batch.draw(posX - 18, iconY, 0.5f, 0.5f, cardTexture);
			} else { // back
				cardTexture = GameAssets.cardSlots[4];
				batch.draw(posX, posY, 0.48f, 0.48f, cardTexture);
			}
		}
	}

	/**
	 * Draws the status banner and its blinking message for the current state.
	 */
	void drawLevelLabel() {
		GL10 gl = graphics.getGL();
		drawFrame();

		if (stateTime > 1.5f) {
			float y;

			if (portraitLayout) {
				y = 108;
			} else {
				y = 75;
			}

			// States 0, 7, 8 and 9 get a dark strip behind their text.
			if (this.matchState == 0 || matchState == 7 || matchState == 8
					|| matchState == 9) {
				gl.glColor4f(0.1f, 0.1f, 0.1f, 0.4f);
				batch.begin(GameAssets.logoTex);
				batch.draw(0, y, halfWidth, 20f, GameAssets.logoSprite);
				batch.end();
				gl.glColor4f(1, 1, 1, 1);
			}

			float fraction = stateTime - (int) stateTime;

			// The text blinks: it shows while the fractional part of stateTime is below 0.7.
			if (fraction < 0.7f) {
				Resources resources = this.context.getResources();

				String text;

				if (matchState == 9) {
					text = resources.getString(R.string.stateNineText);
					textRenderer.drawText(0, y, text, 0, 18);
				} else if (matchState == 7) {
					text = resources.getString(R.string.stateSevenText);
					textRenderer.drawText(0, y, text, 0, 18);
				} else if (matchState == 8) {
					text = resources.getString(R.string.stateEightText);
					textRenderer.drawText(0, y, text, 0, 18);
				} else if (matchState == 0 && phase == 4 && !downRequested) {
					// With spareCount at 1 the prompt stays hidden until stateTime passes 2.
					if (board.playerStats.spareCount != 1 || stateTime > 2) {
						text = resources.getString(R.string.turnPromptText);
						textRenderer.drawText(0, y, text, 0, 18);
					}
				}
			}
		}
	}

	/**
	 * Draws the board followed by the transition layer.
	 */
	void refreshLayout() {
		drawBoard();
		drawTransition();
	}

	/**
	 * Draws the board with the sliding name panels of both players.
	 */
	void drawScrollingPanels() {

		drawBoard();

		// Name panels exist only while stateTime is below 2.
		if (stateTime < 2) {
			float slide;
			GL10 gl = graphics.getGL();
			gl.glColor4f(1, 1, 1, 0.7f);

			if (stateTime < 1) {
				// Panels ease in quadratically: slide is halfWidth at 0, a quarter of it at 0.5,
				// and 0 at 1. They hold still until 1.9, then slide out fast, reaching
				// halfWidth again at 2.
				slide = halfWidth * (1.0f - stateTime) * (1.0f - stateTime);
			} else if (stateTime < 1.9f) {
				slide = 0;
			} else {
				slide = halfWidth * 10.0f * (stateTime - 1.9f);
			}

			batch.begin(GameAssets.logoTex);
			batch.draw(-slide - halfWidth / 2f, 0, halfWidth / 2f, 24,
					GameAssets.logoShadow);
			batch.draw(slide + halfWidth / 2f, 0, halfWidth / 2f, 24,
					GameAssets.logoSprite);
			batch.end();
			gl.glColor4f(1, 1, 1, 1);
			batch.begin(GameAssets.worldTex);
			batch.draw(30 + slide, 0, 0.75f, 0.75f,
					GameAssets.worldTiles[board.rivalStats.country]);
			batch.draw(-30 - slide, 0, 0.75f, 0.75f,
					GameAssets.worldTiles[board.playerStats.country]);
			batch.end();
			textRenderer.drawText(-slide - 54f, 0, board.playerStats.playerName, 2,
					20);
			gl.glColor4f(0, 0, 0, 1f);
			textRenderer.drawText(slide + 54f, 0, board.rivalStats.playerName, 1,
					20);
			gl.glColor4f(1, 1, 1, 1f);
		}

		drawTransition();
	}

	/**
	 * Draws the introductory transition shown when the scene starts.
	 */
	void drawIntro() {
		float size = 0.5f;
		float x, y;

		// Nothing is drawn during the first 0.7 of searchTime.
		if (searchTime < 0.7f) {
			return;
		}

		// The spinner turns 180 degrees per second of searchTime.
		float angle = searchTime * 180f;
		batch.begin(GameAssets.logoTex);

		if (searchTime < 5.5f) {
			// Grows at half rate, so the marker reaches full size at searchTime 2.7.
			float progress = (searchTime - 0.7f) * 0.5f;

			if (progress > 1f) {
				size = 1;
			} else {
				size = progress;
			}

			float alpha = progress > 0.7f ? 0.7f : progress;
			graphics.getGL().glColor4f(1, 1, 1, alpha);
			batch.draw(0, 0, halfWidth + 1, halfHeight + 1,
					GameAssets.logoShadow);
			batch.end();
			graphics.getGL().glColor4f(1, 1, 1, 1);
			x = 0;
			y = 0;
		} else if (searchTime < 6f) {
			// Move the marker towards its slot while it shrinks
			float progress = searchTime - 5.5f;
			// At searchTime 6 progress is 0.5, which puts the marker at x = -halfWidth + 30 and at
			// the slot's y, next to searchSlot at -halfWidth + 25, and its size of 0.5 matches the
			// resting size.
			x = (-viewWidth + 60) * progress;
			y = buttons.slots[this.searchSlot].y * progress * 2;
			size = 1 - progress;

			float fade = 1 - progress * 2;
			float alpha = fade > 0.7f ? 0.7f : fade;
			graphics.getGL().glColor4f(1, 1, 1, alpha);
			batch.draw(0, 0, halfWidth + 1, halfHeight + 1,
					GameAssets.logoShadow);
			batch.end();
			graphics.getGL().glColor4f(1, 1, 1, 1);
		} else {
			CardSlot slot = buttons.slots[this.searchSlot];
			x = slot.x;
			y = slot.y;
		}

		batch.begin(GameAssets.uiTex);
		TextureRegion[] uiSprites = GameAssets.uiSprites;
		batch.draw(x, y, size, size, uiSprites[42]);
		batch.drawRotated(x, y, size, size, 0, angle, uiSprites[43]);

		// The slot badge appears only after the intro ends and the slot is locked.
		if (searchTime > 6f && buttons.slots[this.searchSlot].locked) {
			batch.draw(x + 20, y - 20, 0.6f, 0.6f, uiSprites[44]);
		}

		batch.end();

		if (searchTime > 1.5f && searchTime < 5.5f) {
			textRenderer.drawText(0, 70, this.context.getResources().getString(
					R.string.introText), 0, 30);
		}
	}

	/**
	 * Draws both set counters at y, animating changes with five panel frames. When counting up,
	 * the new number shows at once under the flipping panel; when counting down, the old number
	 * stays until the panel finishes. At 8 per second the player's animation lasts 0.625 s, about
	 * 0.08 s with fastCount, and the rival's at 15 per second lasts about 0.33 s.
	 */
	void drawNameSlots(float y) {
		int frame;
		int previous;
		String[] labels = this.digitLabels;

		if (!playerAnimating) {
			textRenderer.drawText(-55, y, labels[board.playerStats.completedSets], 8,
					24);
		} else {
			if (!fastCount) {
				playerAnimTime += frameDelta * 8;
			} else {
				playerAnimTime += frameDelta * 65;
			}

			if (playerAnimUp) {
				textRenderer.drawText(-55, y, labels[board.playerStats.completedSets],
						8, 24);
				// Forward animation steps through panel frames 1 to 5 and stops once playerAnimTime
				// reaches 5.
				frame = (int) playerAnimTime + 1;

				if (frame > 5) {
					playerAnimating = false;
					playerAnimTime = 0;
				} else {
					batch.begin(GameAssets.animationTex);
					batch.drawAligned(-55, y, 0.4f, 0.4f, 8,
							GameAssets.menuPanels[frame]);
					batch.end();
					previous = board.playerStats.completedSets - 1;
					// Clamps at counter 0 so labels is never indexed at -1.
					if (previous < 0) {
						previous = 0;
					}

					if (frame == 1) {
						textRenderer.drawTextScaled(-55, y - 8.5f, labels[previous],
								8, 24, 1, 0.85f);
					} else if (frame == 2) {
						textRenderer.drawTextScaled(-55, y - 23, labels[previous],
								8, 24, 1, 0.4f);
					}
				}
			} else {
				frame = 5 - (int) playerAnimTime;

				if (frame <= 0) {
					playerAnimating = false;
					playerAnimTime = 0;
					playerShownCount = board.playerStats.completedSets;
				}

				textRenderer.drawText(-55, y, labels[playerShownCount],
						8, 24);

				if (frame > 0) {
					batch.begin(GameAssets.animationTex);
					batch.drawAligned(-55, y, 0.4f, 0.4f, 8,
							GameAssets.menuPanels[frame]);
					batch.end();
					previous = board.playerStats.completedSets;
					if (previous < 0) {
						previous = 0;
					}

					if (frame == 1) {
						textRenderer.drawTextScaled(-55, y - 8.5f, labels[previous],
								8, 24, 1, 0.85f);
					} else if (frame == 2) {
						textRenderer.drawTextScaled(-55, y - 23, labels[previous],
								8, 24, 1, 0.4f);
					}
				}
			}
		}

		if (!rivalAnimating) {
			textRenderer.drawText(55, y, labels[board.rivalStats.completedSets], 8, 24);
		} else {
			// rivalTarget 52 runs the right-hand animation at 65 per unit of frameDelta instead of
			// 15.
			if (rivalTarget == 52) {
				rivalAnimTime += frameDelta * 65;
			} else {
				rivalAnimTime += frameDelta * 15;
			}

			if (rivalAnimUp) {
				textRenderer.drawText(55, y, labels[board.rivalStats.completedSets], 8,
						24);
				frame = (int) rivalAnimTime + 1;

				if (frame > 5) {
					rivalAnimating = false;
					rivalAnimTime = 0;
				} else {
					batch.begin(GameAssets.animationTex);
					batch.drawAligned(55, y, 0.4f, 0.4f, 8,
							GameAssets.menuPanels[frame]);
					batch.end();

					previous = board.rivalStats.completedSets - 1;
					if (previous < 0) {
						previous = 0;
					}

					if (frame == 1) {
						textRenderer.drawTextScaled(55, halfHeight - 8.5f,
								labels[previous], 8, 24, 1, 0.85f);
					} else if (frame == 2) {
						textRenderer.drawTextScaled(55, halfHeight - 23,
								labels[previous], 8, 24, 1, 0.4f);
					}
				}
			} else {
				frame = 5 - (int) rivalAnimTime;

				if (frame <= 0) {
					rivalAnimating = false;
					rivalAnimTime = 0;
					rivalShownCount = board.rivalStats.completedSets;
				}

				// Draws rivalShownCount, which catches up with the counter only when the animation
				// ends.
				textRenderer.drawText(55, y, labels[rivalShownCount], 8, 24);

				if (frame > 0) {
					batch.begin(GameAssets.animationTex);
					batch.drawAligned(55, y, 0.4f, 0.4f, 8,
							GameAssets.menuPanels[frame]);
					batch.end();

					previous = board.rivalStats.completedSets;
					if (previous < 0) {
						previous = 0;
					}

					if (frame == 1) {
						textRenderer.drawTextScaled(55, halfHeight - 8.5f,
								labels[previous], 8, 24, 1, 0.85f);
					} else if (frame == 2) {
						textRenderer.drawTextScaled(55, halfHeight - 23,
								labels[previous], 8, 24, 1, 0.4f);
					}
				}
			}
		}
	}

	public boolean onDown(MotionEvent e) {
		// A new touch discards any fling speed left from the last gesture.
		flingX = flingY = 0;
		return false;
	}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, 	float velocityY) 
	{
		// Speeds add up across flings until handleFlings uses them or a touch starts; holding a
		// run discards them.
		if (board != null)
			if (!board.hasSelection) {
				// Register fling velocities
				flingX += velocityX;
				flingY += velocityY;
			} else {
				flingX = 0;
				flingY = 0;
			}
		return false; 
	} 
	public void onLongPress(MotionEvent e) {}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) 
	{
		if (phase == 5) {
			// In options, the scroll distance in pixels is scaled to world units by 800 over the
			// screen height.
			float h = 800.0f / graphics.getHeight();
			optionsScroll -= distanceY * h;
		}
		return false; 
	}
	public void onShowPress(MotionEvent e) {}
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap also clears the fling sums.
		flingX = flingY = 0;
		return false;
	}

	void saveProgress()
	{
		System.arraycopy(board.recorder.records, 0, GameActivity.gameState.notation.records, 0, 700);
		GameActivity.gameState.notation.count = board.recorder.count;
		GameActivity.gameState.notation.elapsedTime = (int)board.playerStats.elapsedTime;
		GameActivity.gameState.notation.moveCount = board.moves;
		
		int count = board.deck.size();

		GameActivity.gameState.notation.dealCode = "";
		for (int i=0; i < count; i++) {
			Card card = (Card) board.deck.get(i);
			GameActivity.gameState.notation.dealCode += "" + card.value + ",";
		}
	}
	
	public boolean onTouch(View view, MotionEvent event) 
	{
		if (gestureDetector == null) gestureDetector = new GestureDetector(context.getApplicationContext(), this);
		gestureDetector.onTouchEvent(event);
		
		// Both axes are scaled by the screen width, and y is centred by half the scaled height.
		int width = graphics.getWidth(), height = graphics.getHeight();

		int action = event.getAction();
		// Phase 0 takes every touch and flags completion on any release, so the buttons never see
		// it.
		if (phase == 0) {
			if (action == MotionEvent.ACTION_UP ||
					action == MotionEvent.ACTION_OUTSIDE ||
					action == MotionEvent.ACTION_CANCEL ||
					action == MotionEvent.ACTION_POINTER_UP) {
				complete = true;
			}
			return true;
		}
		
		if (buttons == null) return false;
		
		float x;
		float y;
		
		// Touch coordinates are mapped into a virtual space centred on the screen,
		// 450 units wide when portraitLayout is set, otherwise 800 units wide.
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if (portraitLayout) {
					x = event.getX() * 450 / width - 225;
					y = event.getY() * 450 / width - (height*225.0f/width);
				} else {
					x = event.getX() * 800 / width - 400;
					y = event.getY() * 800 / width - (height*400/width);
				}
				
				cursorTargetX = x;
				cursorTargetY = y;
				
				dragStarted = false;
				pointerUp = false;
				buttons.hover(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (portraitLayout) {
					x = event.getX() * 450 / width - 225;
					y = event.getY() * 450 / width - (height*225.0f/width);
				} else {
					x = event.getX() * 800 / width - 400;
					y = event.getY() * 800 / width - (height*400/width);
				}
				if (!dragStarted) {
					float mx = cursorTargetX - x, my = cursorTargetY - y;
					if (mx > 7 || mx < -7 || my > 7 || my < -7) dragStarted = true;
				} else {
					cursorTargetX = x;
					cursorTargetY = y;
				}
				buttons.drag(x, y);
				pointerUp = false;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_POINTER_UP:
				if (portraitLayout) {
					x = event.getX() * 450 / width - 225;
					y = event.getY() * 450 / width - (height*225.0f/width);
				} else {
					x = event.getX() * 800 / width - 400;
					y = event.getY() * 800 / width - (height*400/width);
				}
				buttons.release(x, y);
				pointerUp = true;
				break;
		}

		return true;
	}

}
