package com.obvora.drspider;

import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.View;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import app.game.StringRes;

import app.core.Missile;

import q0.Game;

import r0.Camera;
import r0.FontDrawer;
import r0.FontRenderer;
import r0.MoveHistory;
import r0.SoundPlayer;
import r0.SpriteBatch;

import s0.BaseScreen;

import t0.Texture;

/**
 * The game screen receives raw touches through View.OnTouchListener and gesture callbacks through
 * GestureDetector.OnGestureListener.
 */
public class GameScreen extends BaseScreen implements View.OnTouchListener, GestureDetector.OnGestureListener {

    boolean showHints;
    private float scrollVelocity;
    private int actionSlot;
    int hintCount;
    boolean soundEnabled;
    private float scrollTarget;
    private int menuSlot;
    private int[] frameIds;
    boolean vibrationEnabled;
    private float scrollStart;
    private int bonusSlot;
    boolean musicEnabled;
    private float dragStartX;
    private int dialogOkSlot;
    boolean autoComplete;
    private float dragStartY;
    private int autoPlaySlot;
    boolean showTimer;
    private float dragDistance;
    private int dealSlot;
    boolean showMoves;
    private float cursorTargetX;
    private int foundationPileId;
    GameState board;
    boolean leftHanded;
    private float cursorTargetY;
    private int menuButtonSlot;
    GameState backupState;
    boolean largeCards;
    private float cursorOffsetX;
    private int firstCardSlot;
    GameState previewLevel;
    boolean animationsEnabled;
    private float dragOffsetY2;
    private int soundButtonSlot;
    Texture backgroundTexture;
    boolean autoPlace;
    private float flingVelocityX;
    private int musicButtonSlot;
    Texture cardTexture;
    boolean confirmExit;
    private float flingVelocityY;
    private int lastCardSlot;
    int levelCount;
    boolean keepScreenOn;
    private int pressedButton;
    private int achievementSlot;
    int[] columnOrder;
    private GestureDetector gestureDetector;
    private int releasedButton;
    private int backButtonId;
    float[][] cardOffsets;
    private StringBuffer textBuffer;
    private boolean isExpanded;
    private int dialogCancelSlot;
    Missile[] missiles;
    private boolean cardTapped;
    private boolean fastScroll;
    app.core.Particle[][] particles;
    boolean dragging;
    private boolean flinging;
    private boolean isBlocked;
    String[] levelNames;
    boolean isSelected;
    private boolean dragStarted;
    private boolean actionPending;
    String[] levelDescriptions;
    boolean showMenu;
    private boolean isMoving;
    private boolean hintRequested;
    app.core.SlotIndices[] effects;
    private boolean isAnimating;
    private boolean isLoaded;
    int effectCount;
    int moveCount;
    private boolean dragActive;
    private boolean checkPending;
    int missileCount;
    private int lastZone;
    private boolean touchDown;
    private boolean dialogVisible;
    public String statusText;
    int score;
    boolean paused;
    private int lastIndex;
    public boolean needsSave;
    long startTime;
    ArrayList history;
    private int selectedCell;
    String timeText;
    float[] cardPositions;
    private float touchX;
    int level;
    String scoreText;
    private float touchY;
    int bestScore;
    String movesText;
    float cardWidth;
    int gamesPlayed;
    String[] labels;
    float cardHeight;
    int gamesWon;
    String[] menuLabels;
    float cardSpacing;
    String titleText;
    String messageText;
    private int dealCount;
    String hintText;
    public int difficulty;
    private boolean autoPlayEnabled;
    String winText;
    private int[] colHeights;
    private boolean soundLoaded;
    String loseText;
    private boolean bounceUp;
    int state;
    private int menuIndex;
    private float baseY;
    int previousState;
    private int dialogSlot;
    private float animOffset;
    private int stockSlot;
    private float[] cellCoords;
    private float cellWidth;
    private int tickCount;
    private int wasteSlot;
    private float panelX;
    private float cellHeight;
    private float timer;
    private int undoSlot;
    private float panelY;
    boolean touchActive;
    private float lastDelta;
    private int redoSlot;
    private float panelWidth;
    boolean longPressed;
    private int hintSlot;
    private float panelHeight;
    boolean scrolled;
    float flashTime;
    private int columnSlot;
    private float panelAlpha;
    boolean gameOver;
    float boardAlpha;
    private int newGameSlot;
    private float panelScale;
    boolean gameWon;
    private int restartSlot;
    private float panelTargetY;
    boolean newRecord;
    private int settingsSlot;
    private float panelSpeed;
    boolean helpVisible;
    private int statsSlot;
    private float panelTime;
    boolean statsVisible;
    private int helpSlot;
    private boolean animDone;
    boolean settingsVisible;
    float scrollY;
    private int shareSlot;
    private boolean panelOpening;
    boolean rateVisible;
    private float clipOffset;
    private int rateSlot;
    private boolean panelClosing;
    boolean exitVisible;
    private int exitSlot;
    private boolean panelVisible;
    boolean dealing;
    private int currentSlot;
    private boolean textDirty;
    boolean undoAvailable;
    private float flingX;
    private int activeSlot;
    private boolean layoutDirty;
    boolean hintAvailable;
    private float flingY;
    private int resumeSlot;
    int suitCount;

	/**
	 * Field initializers run in textual order, so rowHeight must stay above cardGapSmall, which
	 * comes to 22.5 * 0.1 = 2.25.
	 */
	private float rowHeight = 22.5f * (float) 1.0f;
	private float cardGapSmall = rowHeight * 0.1f;
	private float cardGap = 30.4f * (float) 1.0f;

	boolean enabled=true;

	private int frameCount = 0;

    private app.core.SlotLayout columns = new app.core.SlotLayout();

    SoundPlayer audio;
    SpriteBatch batch;
	FontDrawer digits;
	private Camera cameraProjection;

    float accumulatedTime;

	private float viewWidth;
	private float boardOffsetX;
	private float viewHeight;
	private float screenHeight;
    private float scale;
	private float fade;

	FontRenderer textRenderer;

    public GameScreen(Game game) {

        super(game);

        audio = new SoundPlayer(graphics);
		audio.load();
        
        batch = new SpriteBatch(graphics, 150);
        digits = new MoveHistory(batch);

        cameraProjection = new Camera();
        accumulatedTime = 0;

        enabled = true;

        GL10 gl = graphics.getGL();

        int width = graphics.getWidth();
        int height = graphics.getHeight();

        // This logical width is fixed whatever the screen size. boardOffsetX is its centre, 240.
        viewWidth = 1.0f * 480.0f;
        boardOffsetX = viewWidth / 2.0f;
        // the visible height follows the screen's aspect ratio (integer division)
        viewHeight = height * 400 / width;
        // With a 480x800 screen, viewHeight is 800*400/480 = 666 after truncation, and
        // screenHeight is 333.
        screenHeight = viewHeight / 2.0f;

        // Scale relative to an 800-pixel-high screen: 1.0 at 800 and 2.0 at 1600. tmpScale below
        // is its inverse, 0.5 at 1600.
        scale = height / 800.0f;

        float tmpScale = 800.0f / (float) height;
        textRenderer = new FontRenderer(context, batch, tmpScale);

        fade = scale;

		gl.glEnable(GL10.GL_TEXTURE_2D);

        // Setting States
        gl.glEnable(GL10.GL_BLEND);

        // The source colour is added unscaled, so textures must carry premultiplied alpha.
        // Straight-alpha textures would show bright fringes along translucent edges.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// Kept last so that every field above is assigned before the first state is entered.
		setState(0);

    }

    private void loadStrings() {
		Resources resources = context.getResources();
		// Sized 237 to hold indices 0 to 236 exactly, so adding an entry needs a larger array.
		// Several indices share defaultLabel and show the same text. getString throws
		// Resources.NotFoundException for an unknown ID.
		labels =         new String[237];
		labels[0]          = resources.getString(StringRes.defaultLabel);
		labels[1]          = resources.getString(StringRes.defaultLabel);

		labels[2]          = resources.getString(StringRes.label2);
		labels[3]          = resources.getString(StringRes.label3);
		labels[4]          = resources.getString(StringRes.label4);
		labels[5]          = resources.getString(StringRes.label5);
		labels[6]          = resources.getString(StringRes.label6);
		labels[7]          = resources.getString(StringRes.label7);
		labels[8]          = resources.getString(StringRes.label8);
		labels[9]          = resources.getString(StringRes.label9);
		labels[10]          = resources.getString(StringRes.defaultLabel);
		labels[11]          = resources.getString(StringRes.label11);
		labels[12]          = resources.getString(StringRes.label12);
		labels[13]          = resources.getString(StringRes.label13);
		labels[14]          = resources.getString(StringRes.defaultLabel);
		labels[15]          = resources.getString(StringRes.label15);
		labels[16]          = resources.getString(StringRes.label16);
		labels[17]          = resources.getString(StringRes.label17);
		labels[18]          = resources.getString(StringRes.label18);
		labels[19]          = resources.getString(StringRes.label19);
		labels[20]          = resources.getString(StringRes.label20);
		labels[21]          = resources.getString(StringRes.label21);
		labels[22]          = resources.getString(StringRes.label22);
		labels[23]          = resources.getString(StringRes.label23);
		labels[24]          = resources.getString(StringRes.label24);
		labels[25]          = resources.getString(StringRes.label25);
		labels[26]          = resources.getString(StringRes.label26);
		labels[27]          = resources.getString(StringRes.label27);
		labels[28]          = resources.getString(StringRes.label28);
		labels[29]          = resources.getString(StringRes.label29);
		labels[30]          = resources.getString(StringRes.label30);
		labels[31]          = resources.getString(StringRes.label31);
		labels[32]          = resources.getString(StringRes.label32);
		labels[33]          = resources.getString(StringRes.label33);
		labels[34]          = resources.getString(StringRes.label34);
		labels[35]          = resources.getString(StringRes.label35);
		labels[36]          = resources.getString(StringRes.label36);
		labels[37]          = resources.getString(StringRes.label37);
		labels[38]          = resources.getString(StringRes.label38);
		labels[39]          = resources.getString(StringRes.label39);
		labels[40]          = resources.getString(StringRes.defaultLabel);
		labels[41]          = resources.getString(StringRes.label41);
		labels[42]          = resources.getString(StringRes.label42);
		labels[43]          = resources.getString(StringRes.label43);
		labels[44]          = resources.getString(StringRes.label44);
		labels[45]          = resources.getString(StringRes.label45);
		labels[46]          = resources.getString(StringRes.defaultLabel);
		labels[47]          = resources.getString(StringRes.label47);
		labels[48]          = resources.getString(StringRes.defaultLabel);
		labels[49]          = resources.getString(StringRes.label49);
		labels[50]          = resources.getString(StringRes.label50);
		labels[51]          = resources.getString(StringRes.label51);
		labels[52]          = resources.getString(StringRes.label52);
		labels[53]          = resources.getString(StringRes.label53);
		labels[54]          = resources.getString(StringRes.label54);
		labels[55]          = resources.getString(StringRes.label55);
		labels[56]          = resources.getString(StringRes.label56);
		labels[57]          = resources.getString(StringRes.label57);
		labels[58]          = resources.getString(StringRes.label58);
		labels[59]          = resources.getString(StringRes.label59);
		labels[60]          = resources.getString(StringRes.label60);
		labels[61]          = resources.getString(StringRes.label61);
		labels[62]          = resources.getString(StringRes.label62);
		labels[63]          = resources.getString(StringRes.defaultLabel);
		labels[64]          = resources.getString(StringRes.label64);
		labels[65]          = resources.getString(StringRes.label65);
		labels[66]          = resources.getString(StringRes.label66);
		labels[67]          = resources.getString(StringRes.defaultLabel);
		labels[68]          = resources.getString(StringRes.label68);
		labels[69]          = resources.getString(StringRes.label69);
		labels[70]          = resources.getString(StringRes.label70);
		labels[71]          = resources.getString(StringRes.label71);
		labels[72]          = resources.getString(StringRes.label72);
		labels[73]          = resources.getString(StringRes.label73);
		labels[74]          = resources.getString(StringRes.label74);
		labels[75]          = resources.getString(StringRes.label75);
		labels[76]          = resources.getString(StringRes.label76);
		labels[77]          = resources.getString(StringRes.label77);
		labels[78]          = resources.getString(StringRes.label78);
		labels[79]          = resources.getString(StringRes.label79);
		labels[80]          = resources.getString(StringRes.label80);
		labels[81]          = resources.getString(StringRes.label81);
		labels[82]          = resources.getString(StringRes.label82);
		labels[83]          = resources.getString(StringRes.label83);
		labels[84]          = resources.getString(StringRes.label84);
		labels[85]          = resources.getString(StringRes.label85);
		labels[86]          = resources.getString(StringRes.label86);
		labels[87]          = resources.getString(StringRes.label87);
		labels[88]          = resources.getString(StringRes.label88);
		labels[89]          = resources.getString(StringRes.label89);
		labels[90]          = resources.getString(StringRes.label90);
		labels[91]          = resources.getString(StringRes.label91);
		labels[92]          = resources.getString(StringRes.label92);
		labels[93]          = resources.getString(StringRes.label93);
		labels[94]          = resources.getString(StringRes.label94);
		labels[95]          = resources.getString(StringRes.label95);
		labels[96]          = resources.getString(StringRes.label96);
		labels[97]          = resources.getString(StringRes.label97);
		labels[98]          = resources.getString(StringRes.label98);
		labels[99]          = resources.getString(StringRes.label99);
		labels[100]          = resources.getString(StringRes.defaultLabel);
		labels[101]          = resources.getString(StringRes.label101);
		labels[102]          = resources.getString(StringRes.label102);
		labels[103]          = resources.getString(StringRes.label103);
		labels[104]          = resources.getString(StringRes.label104);
		labels[105]          = resources.getString(StringRes.label105);
		labels[106]          = resources.getString(StringRes.label106);
		labels[107]          = resources.getString(StringRes.label107);
		labels[108]          = resources.getString(StringRes.label108);
		labels[109]          = resources.getString(StringRes.label109);
		labels[110]          = resources.getString(StringRes.label110);
		labels[111]          = resources.getString(StringRes.label111);
		labels[112]          = resources.getString(StringRes.label112);
		labels[113]          = resources.getString(StringRes.label113);
		labels[114]          = resources.getString(StringRes.label114);
		labels[115]          = resources.getString(StringRes.label115);
		labels[116]          = resources.getString(StringRes.label116);
		labels[117]          = resources.getString(StringRes.label117);
		labels[118]          = resources.getString(StringRes.label118);
		labels[119]          = resources.getString(StringRes.label119);
		labels[120]          = resources.getString(StringRes.label120);
		labels[121]          = resources.getString(StringRes.label121);
		labels[122]          = resources.getString(StringRes.label122);
		labels[123]          = resources.getString(StringRes.label123);
		labels[124]          = resources.getString(StringRes.label124);
		labels[125]          = resources.getString(StringRes.label125);
		labels[126]          = resources.getString(StringRes.label126);
		labels[127]          = resources.getString(StringRes.label127);
		labels[128]          = resources.getString(StringRes.label128);
		labels[129]          = resources.getString(StringRes.label129);
		labels[130]          = resources.getString(StringRes.label130);
		labels[131]          = resources.getString(StringRes.label131);
		labels[132]          = resources.getString(StringRes.label132);
		labels[133]          = resources.getString(StringRes.label133);
		labels[134]          = resources.getString(StringRes.label134);
		labels[135]          = resources.getString(StringRes.label135);
		labels[136]          = resources.getString(StringRes.label136);
		labels[137]          = resources.getString(StringRes.label137);
		labels[138]          = resources.getString(StringRes.label138);
		labels[139]          = resources.getString(StringRes.label139);
		labels[140]          = resources.getString(StringRes.label140);
		labels[141]          = resources.getString(StringRes.label141);
		labels[142]          = resources.getString(StringRes.label142);
		labels[143]          = resources.getString(StringRes.defaultLabel);
		labels[144]          = resources.getString(StringRes.label144);
		labels[145]          = resources.getString(StringRes.label145);
		labels[146]          = resources.getString(StringRes.defaultLabel);
		labels[147]          = resources.getString(StringRes.label147);
		labels[148]          = resources.getString(StringRes.label148);
		labels[149]          = resources.getString(StringRes.label149);
		labels[150]          = resources.getString(StringRes.label150);
		labels[151]          = resources.getString(StringRes.label151);
		labels[152]          = resources.getString(StringRes.label152);
		labels[153]          = resources.getString(StringRes.defaultLabel);
		labels[154]          = resources.getString(StringRes.defaultLabel);
		labels[155]          = resources.getString(StringRes.label155);
		labels[156]          = resources.getString(StringRes.defaultLabel);
		labels[157]          = resources.getString(StringRes.label157);
		labels[158]          = resources.getString(StringRes.defaultLabel);
		labels[159]          = resources.getString(StringRes.label159);
		labels[160]          = resources.getString(StringRes.label160);
		labels[161]          = resources.getString(StringRes.label161);
		labels[162]          = resources.getString(StringRes.label162);
		labels[163]          = resources.getString(StringRes.label163);
		labels[164]          = resources.getString(StringRes.label164);
		labels[165]          = resources.getString(StringRes.label165);
		labels[166]          = resources.getString(StringRes.label166);
		labels[167]          = resources.getString(StringRes.label167);
		labels[168]          = resources.getString(StringRes.label168);
		labels[169]          = resources.getString(StringRes.label169);
		labels[170]          = resources.getString(StringRes.label170);
		labels[171]          = resources.getString(StringRes.defaultLabel);
		labels[172]          = resources.getString(StringRes.label172);
		labels[173]          = resources.getString(StringRes.label173);
		labels[174]          = resources.getString(StringRes.label174);
		labels[175]          = resources.getString(StringRes.label175);
		labels[176]          = resources.getString(StringRes.label176);
		labels[177]          = resources.getString(StringRes.label177);
		labels[178]          = resources.getString(StringRes.label178);
		labels[179]          = resources.getString(StringRes.label179);
		labels[180]          = resources.getString(StringRes.defaultLabel);
		labels[181]          = resources.getString(StringRes.label181);
		labels[182]          = resources.getString(StringRes.label182);
		labels[183]          = resources.getString(StringRes.label183);
		labels[184]          = resources.getString(StringRes.label184);
		labels[185]          = resources.getString(StringRes.label185);
		labels[186]          = resources.getString(StringRes.label186);
		labels[187]          = resources.getString(StringRes.label187);
		labels[188]          = resources.getString(StringRes.label188);
		labels[189]          = resources.getString(StringRes.defaultLabel);
		labels[190]          = resources.getString(StringRes.label190);
		labels[191]          = resources.getString(StringRes.label191);
		labels[192]          = resources.getString(StringRes.label192);
		labels[193]          = resources.getString(StringRes.label193);
		labels[194]          = resources.getString(StringRes.label194);
		labels[195]          = resources.getString(StringRes.label195);
		labels[196]          = resources.getString(StringRes.label196);
		labels[197]          = resources.getString(StringRes.label197);
		labels[198]          = resources.getString(StringRes.label198);
		labels[199]          = resources.getString(StringRes.label199);
		labels[200]          = resources.getString(StringRes.label200);
		labels[201]          = resources.getString(StringRes.label201);
		labels[202]          = resources.getString(StringRes.label202);
		labels[203]          = resources.getString(StringRes.label203);
		labels[204]          = resources.getString(StringRes.label204);
		labels[205]          = resources.getString(StringRes.label205);
		labels[206]          = resources.getString(StringRes.label206);
		labels[207]          = resources.getString(StringRes.label207);
		labels[208]          = resources.getString(StringRes.label208);
		labels[209]          = resources.getString(StringRes.label209);
		labels[210]          = resources.getString(StringRes.label210);
		labels[211]          = resources.getString(StringRes.label211);
		labels[212]          = resources.getString(StringRes.label212);
		labels[213]          = resources.getString(StringRes.label213);
		labels[214]          = resources.getString(StringRes.label214);
		labels[215]          = resources.getString(StringRes.label215);
		labels[216]          = resources.getString(StringRes.label216);
		labels[217]          = resources.getString(StringRes.label217);
		labels[218]          = resources.getString(StringRes.label218);
		labels[219]          = resources.getString(StringRes.label219);
		labels[220]          = resources.getString(StringRes.label220);
		labels[221]          = resources.getString(StringRes.defaultLabel);
		labels[222]          = resources.getString(StringRes.label222);
		labels[223]          = resources.getString(StringRes.label223);
		labels[224]          = resources.getString(StringRes.label224);
		labels[225]          = resources.getString(StringRes.label225);
		labels[226]          = resources.getString(StringRes.label226);
		labels[227]          = resources.getString(StringRes.label227);
		labels[228]          = resources.getString(StringRes.label228);
		labels[229]          = resources.getString(StringRes.label229);
		labels[230]          = resources.getString(StringRes.label230);
		labels[231]          = resources.getString(StringRes.label231);
		labels[232]          = resources.getString(StringRes.label232);
		labels[233]          = resources.getString(StringRes.label233);
		labels[234]          = resources.getString(StringRes.label234);
		labels[235]          = resources.getString(StringRes.label235);
		labels[236]          = resources.getString(StringRes.label236);

	}

	/**
	 * Clears the drag and selection flags and rewinds the bounce to its start, with bounceUp set.
	 */
	private void reset() {

		this.dragging = false;

		this.isSelected = false;
        this.animOffset = 0;
		this.bounceUp = true;

		// Starts 120 units beyond -screenHeight; with screenHeight 333 this gives -453.
		baseY = -screenHeight - 120.0f;

		cellCoords[0] = 0.0f;
		cellCoords[1] = 0.0f;

		colHeights[0] = 0;
		colHeights[1] = 0;

		// particles must hold 2 rows of at least 200 non-null entries, and cellCoords and
		// colHeights must be at least 2 long; otherwise this method throws.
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
     * previous one, and any other value only places the cursor. Does nothing unless autoPlace is
     * set and board is non-null.
     */
    private void navigate(float x, float y, int slot, int dir) {

        if (!autoPlace) {
            return;
        }

        if (board==null) {
            return;
        }

        int clip = findFreeSlot(slot);
        // No column was found for this slot. The cursor snaps straight to the slot's point and
        // both offsets are cleared, so no earlier offset carries over.
        if (clip==-1) {

            cursorOffsetX = 0;
            dragOffsetY2 = 0;

            touchX = x;
            cursorTargetX = x;
            touchY = y;
            cursorTargetY = y;

        } else {

            int length = board.getColumnHeight(clip);

            if (lastIndex != slot) {

                // The row is chosen afresh only when entering a different slot. It is the last
                // card when a selection exists or animDone is set, and the row from findMatchRow
                // otherwise. Revisiting the same slot keeps the previous row.
                selectedCell = board.hasSelection||animDone ?
                        length-1 : findMatchRow(clip);

                // Clamps an empty column, where length-1 is -1, and any negative result from
                // findMatchRow.
                if (selectedCell < 0) {
                    selectedCell = 0;
                }
            }

            // Stepping happens only with no selection and while animDone is false. dir -1, as
            // passed by selectIndex, matches neither branch, so the cursor is only repositioned.
            if (!board.hasSelection && !animDone) {
                if (dir==0) {
                    // find next; past the last card the cursor moves to another slot
                    if (++selectedCell>=length) {
                        // Past the last card the cursor leaves this column. autoPlayEnabled sends
                        // it to autoPlaySlot; otherwise column 9 goes to foundationPileId and
                        // every other column to activeSlot. selectIndex re-enters navigate with
                        // dir -1, which never steps again, so the recursion is only one level
                        // deep.
                        selectIndex(autoPlayEnabled ? autoPlaySlot : clip==9 ? foundationPileId : activeSlot);
                        // Returning here skips the lastIndex update at the end. The nested
                        // navigate call has already set lastIndex to the new slot, and the old
                        // slot must not overwrite it.
                        return;
                    }

                } else if (dir==1){
                    // Find previous, wrapping around to the last card
                    if (--selectedCell<0 && (selectedCell = length-1)<0) {
                        selectedCell=0;
                    }

                    // Stepping back onto a card that is not marked selected sends the cursor to
                    // the bottom card instead. A null entry leaves the row where it is.
                    app.core.Card card = board.columns[clip][selectedCell];
                    if (card != null && !card.selected) {
                        selectedCell=length-1;
                    }

                }
            }

            // Reached only when a column was found; the -1 path never scrolls.
            updateScroll(slot, clip);

        }

        // Kept so the next call can tell a move to a new slot from a repeat on the same one. No
        // early return above updates it.
        lastIndex = slot;

    }

    /**
     * Places the cursor on slot without stepping. slot must be a valid index into columns.slots.
     */
    private void selectIndex(int slot) {
        if (board == null) {
            return;
        }
        app.core.CardSlot slot2 = columns.slots[slot];
        navigate(slot2.x, slot2.y, slot, -1);
    }

    /**
     * Same as selectIndex, but dir is passed through, so 0 steps forward and 1 steps back.
     */
    private void navigateTo(int slot, int dir) {
        if (board==null) {
            return;
        }
        app.core.CardSlot slot2 = columns.slots[slot];
        navigate(slot2.x, slot2.y, slot, dir);
    }

    /**
     * True only while cardTapped and animDone are both false.
     */
    private boolean canControl() {
        return !cardTapped && !animDone;
    }
    
}
