package com.obvora.drspider;

import android.view.GestureDetector;
import android.view.View;

import javax.microedition.khronos.opengles.GL10;

import app.game.GameAssets;
import app.game.ResourceIds;

import app.core.CardSlot;
import app.core.Oscillator;
import app.core.Projectile;
import app.core.SlotIndices;
import app.core.SlotPool;

import framework.BaseScreen;

import gfx.FontDrawer;
import gfx.FontRenderer;
import gfx.SpriteBatch;
import gfx.TextureRegion;

import math.Vec2;

// SpiderGame Screen
public class GameScreen extends BaseScreen implements View.OnTouchListener, GestureDetector.OnGestureListener {

	GameBoard board;
	GameBoard backupState;
	private float fade;
	/**
	 * Maps each of the ten columns to its slot index in columns.
	 */
	int[] columnOrder;
	/**
	 * Indexed by [column][card position].
	 */
	float[][] cardOffsets;
	Projectile[][] particles;
	String[] digitLabels;
	private boolean flinging;
	private boolean dragActive2;
	SlotIndices[] effects;
	int activeEffects;
	int animTo;
	String hint;
	float scale2;
	String[] labels;
	String[] buttonLabels;
	String footerText;
	String titleText;
	private int[] dealsUsed;
	private boolean animating;
	int phase;
	private int cardCount;
	private float baseY;
	int dealIndex;
	private int dragIndex;
	private float animOffset;
	private float baseX;
	private int rival;
	private float flashTime;
	boolean autoPlay2;
	private float frameDelta;
	boolean animating2;
	boolean isSoundOn;
	float baseOffsetY;
	boolean paused;
	float scale;
	boolean isQuitting;
	private int leftSlot;
	private int rightSlot;
	private float dragDistance;
	private float flingSpeed;
	boolean musicOn;
	private int yesSlot;
	private int noSlot;
	boolean showHint;
	private float dragStartY;
	private int activeSlot;
	boolean gameOverShown;
	boolean enabled = true;
	private int frameCount = 0;
	private SlotPool columns = new SlotPool();
	SpriteBatch batch;
	FontDrawer digits;
	float accumulatedTime;
	private float boardOffsetX;
	private float screenHeight;
	private float aspectRatio;
	FontRenderer textRenderer;

	private void drawTimerPanel (float scale) {
		float optionY = this.screenHeight - 37.0F;
		int intTimer = (int)board.playerStats.elapsedTime;
		intTimer = intTimer < 0 ? 0 : intTimer;
		int minutes = intTimer / 60;
		int seconds = intTimer % 60;
		minutes = minutes > 59 ? 60 : minutes;
		// An hour or more shows as 0 minutes, because digitLabels is indexed by minutes and
		// seconds. For example, 3725 s gives 62 min, which becomes 60 and then 0. Negative time
		// was already clamped to 0.
		minutes = minutes > 59 ? 0 : minutes;
		float vertOffset = 0;
		CardSlot s = columns.slots[activeSlot];
		boolean startingSlot = s.pressed;
		vertOffset = startingSlot ? 3 : 0;
		batch.bindTexture(GameAssets.uiTex);
		TextureRegion[] uiSprites = GameAssets.uiSprites;
		batch.drawRegion(s.x, this.screenHeight - 15.0F + vertOffset, 0.6F, 0.6F, uiSprites[21]);

		digits.drawText(-16.0F, optionY, this.digitLabels[minutes], 0, 0.4F);
		batch.drawFlipped(0.0F, optionY, 0.4F, 0.4F, 0, uiSprites[32]);
		digits.drawText(16.0F, optionY, this.digitLabels[seconds], 0, 0.4F);
		batch.end();
		if (!this.board.complete) {
			this.batch.bindTexture(GameAssets.uiTex);
			this.batch.drawFlipped(35.0F, this.screenHeight - 2.0F, 0.4F, 0.4F, 9, uiSprites[31]);
			this.batch.drawFlipped(95.0F, this.screenHeight, 0.4F, 0.4F, 8, uiSprites[32]);
			this.digits.drawText(102.0F, this.screenHeight + 3.0F, this.board.movesText, 9, 0.4F);
			// the score is right-aligned, so its width places the icons left of it
			float dx = this.digits.drawText(-35.0F, this.screenHeight + 3.0F, this.board.scoreText, 10, 0.4F);
			this.batch.drawFlipped(-42.0F - dx, this.screenHeight, 0.4F, 0.4F, 8, uiSprites[32]);
			this.batch.drawFlipped(-49.0F - dx, this.screenHeight - 2.0F, 0.4F, 0.4F, 10, uiSprites[14]);
			this.batch.end();
		} else {
			this.batch.bindTexture(GameAssets.animationTex);
			this.batch.drawFlipped(-55.0F, this.screenHeight, 0.4F, 0.4F, 8, GameAssets.menuPanels[0]);
			this.batch.drawFlipped(55.0F, this.screenHeight, 0.4F, 0.4F, 8, GameAssets.menuPanels[0]);
			this.batch.end();
			this.drawNameSlots(this.screenHeight);
			this.batch.bindTexture(GameAssets.worldTex);
			this.batch.drawRegion(-90.0F, this.screenHeight - 33, 0.5F, 0.5F, GameAssets.worldTiles[board.playerStats.iconIndex]);
			this.batch.drawRegion(90.0F, this.screenHeight - 33, 0.5F, 0.5F, GameAssets.worldTiles[board.rivalStats.iconIndex]);
			this.batch.end();
			this.textRenderer.drawLabel(-105.0F, this.screenHeight - 19, this.buttonLabels[this.levelFromScore(board.playerStats.wins)], 10, 18);
			this.textRenderer.drawLabel(105.0F, this.screenHeight - 19, this.buttonLabels[this.levelFromScore(board.rivalStats.wins)], 9, 18);
			// names wider than the available space are drawn squeezed and waving
			float w = this.enabled ? 234.f : 500.0f;
			float n = this.textRenderer.measureWidth(board.playerStats.playerName, 18);
			if (n > w) {
				GameStats stats = board.playerStats;
				Oscillator w2 = stats.history;
				// The amplitude is the squeeze ratio. For example, a 300-wide name in 234 gives
				// 0.78.
				w2.amplitude = w / n;
				w2.speed = this.frameDelta * 0.1F;
				this.textRenderer.drawWavy(-79.0F, this.screenHeight, stats.playerName, 18, 10, w2);
			} else {
				this.textRenderer.drawLabel(-79.0F, this.screenHeight, board.playerStats.playerName, 10, 18);
			}
			n = this.textRenderer.measureWidth(board.rivalStats.playerName, 18);
			if (n > w) {
				GameStats stats1 = board.rivalStats;
				Oscillator w2 = stats1.history;
				w2.amplitude = w / n;
				w2.speed = this.frameDelta * 0.1F;
				this.textRenderer.drawWavy(79.0F, this.screenHeight, stats1.playerName, 18, 9, w2);
			} else {
				this.textRenderer.drawLabel(79.0F, this.screenHeight, board.rivalStats.playerName, 9, 18);
			}
		}
	}

	// Places the touch areas of the columns; -1 places all ten, any other index only that column
	private void drawCellRow (int startIndex) {
		if (this.enabled) {
			// This centres the ten columns, spaced 45 apart, in a width of 225. For example, with
			// boardOffsetX 240 the row spans 210.6, so each column moves right by 7.2.
			float centeringOffset = (225.0F - (-boardOffsetX + 22.8F + 405.0F + 22.8F)) * 0.5F;
			int startIndex1 = startIndex != -1 ? startIndex : 0;
			for (int i = startIndex1; i < 10; ++i) {
				computeRowOffsets(i, false);
				int j = board.getColumnHeight(i) - 1;
				// An empty column has height 0, and the clamp makes it use its first offset entry
				// instead of index -1.
				if (j < 0) {
					j = 0;
				}
				// Both the y position and the last size grow by half the offset of the column's
				// last card, so the touch area follows the stack's length.
				float ofFrame = cardOffsets[i][j] * 0.5F;
				columns.place(columnOrder[i], 1, -1, -boardOffsetX + 22.8F + centeringOffset + i * 45.0F,
						-screenHeight + 110.0F + ofFrame, 22.8F, 30.4F + ofFrame);
				if (startIndex != -1) {
					return;
				}
			}
			return;
		}
		// This centres the ten columns, spaced 69.09 apart, in a width of 380. For example, with
		// boardOffsetX 240 the row spans 208.5, so each column moves right by 85.75.
		float centeringOffset = (380.0F - (-this.boardOffsetX + 28.8F + 690.9091F + 28.8F)) * 0.5F;
		int startIndex1 = startIndex != -1 ? startIndex : 0;
		for (int i = startIndex1; i < 10; ++i) {
			this.computeRowOffsets(i, false);
			int columnEndIndex = this.board.getColumnHeight(i) - 1;
			if (columnEndIndex < 0) {
				columnEndIndex = 0;
			}

			float cardWidthFraction = this.cardOffsets[i][columnEndIndex] * 0.5F;
			float columnX = -this.boardOffsetX + 28.8F + centeringOffset + i * 69.09091F;
			this.columns.place(this.columnOrder[i], 1, -1, columnX, -this.screenHeight + 60.0F + cardWidthFraction, 28.8F, 38.399998F + cardWidthFraction);
			// If the touch area reaches above y 150, the offsets are recomputed with the flag set
			// and the column is placed again. Only this layout does that.
			if (this.isCellHigh(i)) {
				this.computeRowOffsets(i, true);
				cardWidthFraction = this.cardOffsets[i][columnEndIndex] * 0.5F;
				this.columns.place(this.columnOrder[i], 1, -1, columnX, -this.screenHeight + 60.0F + cardWidthFraction, 28.8F, 38.399998F + cardWidthFraction);
			}

			if (startIndex != -1) {
				break;
			}
		}
	}

	private void drawTransition () {
		float maxSlideFix = this.aspectRatio * 320.0F - this.dragStartY + 5.0F;
		float baseYRatio = this.baseOffsetY;
		float dx0 = 0.0F;
		if (baseYRatio < 0.5F) {
			// the panel slides in during the first half of the transition
			float slide = maxSlideFix - baseYRatio * (2.0F * maxSlideFix);
			if (this.phase != 3 && this.phase != 4) {
				dx0 = slide;
			}
		} else if (this.animating) {
			// Below scale 0.058 the HUD offset scales by 1000. While animating it shrinks from 58
			// to 0, otherwise it grows from 0 to 58.
			if (this.scale < 0.058F) {
				this.drawGameHud(58.0F - this.scale * 1000.0F);
				return;
			}
			this.drawGameHud(0.0F);
			return;
		} else if (this.scale < 0.058F) {
			this.drawGameHud(this.scale * 1000.0F);
			return;
		}
		this.drawTimerPanel(dx0);
	}

	/**
	 * This reverses columnOrder, turning a slot index back into a column, and returns -1 when no
	 * column uses it.
	 */
	private int findColumnIndex (int code) {
		for (int i = 0; i < 10; ++i) {
			if (this.columnOrder[i] == code) {
				return i;
			}
		}
		return -1;
	}

	private void drawFrame() {
		// The board is drawn first, so the transition, overlay and panel cover it in that order.
		this.drawBoard();
		this.drawTransition();
		this.drawOverlay();
		this.drawPanel();
	}

	private boolean isCellHigh (int cell) {
		CardSlot slot = this.columns.slots[this.columnOrder[cell]];
		return slot.y + slot.height > 150.0F;
	}

	private void drawPanel() {
		if (this.board.complete || this.phase != 3) {
			return;
		}
		GL10 gl = this.glGraphics.getGL();
		float optionY = this.baseY;
		// The shade's alpha follows baseOffsetY but never exceeds 0.8.
		gl.glColor4f(1.0f, 1.0f, 1.0f, this.baseOffsetY > 0.8F ? 0.8F : this.baseOffsetY);
		batch.bindTexture(GameAssets.logoTex);
		batch.drawRegion(0.0f, 0.0f, this.boardOffsetX + 1, this.screenHeight + 1, GameAssets.logoShadow);
		batch.end();
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		this.batch.bindTexture(GameAssets.uiTex);
		TextureRegion[] uiSprites = GameAssets.uiSprites;

		// Score, moves and time appear one after another as baseOffsetY passes 1, 1.5 and 2.
		if (this.baseOffsetY > 1.0F) {
			if (this.enabled) {
				batch.drawRegion(-26.0F, optionY + 63, 0.5F, 0.5F, uiSprites[14]);
				this.batch.drawRegion(14.0F, optionY + 65, 0.5F, 0.5F, uiSprites[32]);
				this.digits.drawText(24.0F, optionY + 65, this.board.scoreText, 1, 0.5F);
			} else {
				batch.drawRegion(-26.0F, optionY + 43, 0.5F, 0.5F, uiSprites[14]);
				this.batch.drawRegion(14.0F, optionY + 45, 0.5F, 0.5F, uiSprites[32]);
				this.digits.drawText(24.0F, optionY + 45, this.board.scoreText, 1, 0.5F);
			}
		}
		if (this.baseOffsetY > 1.5F) {
			if (this.enabled) {
				batch.drawRegion(-26.0F, optionY + 100, 0.5F, 0.5F, uiSprites[31]);
				this.batch.drawRegion(14.0F, optionY + 102, 0.5F, 0.5F, uiSprites[32]);
				this.digits.drawText(24.0F, optionY + 102, this.board.movesText, 1, 0.5F);
			} else {
				batch.drawRegion(-26.0F, optionY + 80, 0.5F, 0.5F, uiSprites[31]);
				this.batch.drawRegion(14.0F, optionY + 82, 0.5F, 0.5F, uiSprites[32]);
				this.digits.drawText(24.0F, optionY + 82, this.board.movesText, 1, 0.5F);
			}
		}
		if (this.baseOffsetY > 2.0F) {
			int intTimer = (int)this.board.playerStats.elapsedTime;
			intTimer = intTimer < 0 ? 0 : intTimer;
			int minutes = intTimer / 60;
			int seconds = intTimer % 60;
			minutes = minutes > 59 ? 60 : minutes;
			// The same clamp as the timer panel: an hour or more shows as 0 minutes, so
			// digitLabels is never indexed past 59.
			minutes = minutes > 59 ? 0 : minutes;
			if (this.enabled) {
				batch.drawRegion(-50.0F, optionY + 138, 0.5F, 0.5F, uiSprites[15]);
				this.batch.drawRegion(-6.0F, optionY + 140, 0.5F, 0.5F, uiSprites[32]);
				this.digits.drawText(20.0F, optionY + 140, this.digitLabels[minutes], 0, 0.5F);
				batch.drawFlipped(40.0F, optionY + 140, 0.5F, 0.5F, 0, uiSprites[32]);
				this.digits.drawText(60.0F, optionY + 140, this.digitLabels[seconds], 0, 0.5F);
			} else {
				batch.drawRegion(-50.0F, optionY + 118, 0.5F, 0.5F, uiSprites[15]);
				this.batch.drawRegion(-6.0F, optionY + 120, 0.5F, 0.5F, uiSprites[32]);
				this.digits.drawText(20.0F, optionY + 120, this.digitLabels[minutes], 0, 0.5F);
				batch.drawFlipped(40.0F, optionY + 120, 0.5F, 0.5F, 0, uiSprites[32]);
				this.digits.drawText(60.0F, optionY + 120, this.digitLabels[seconds], 0, 0.5F);
			}
		}
		this.batch.end();
		this.batch.bindTexture(GameAssets.animationTex);
		for (int j = 0; j < 2; ++j) {
			// A particle set is skipped once its dealsUsed count reaches 5. Each set holds 200
			// particles.
			if (this.dealsUsed[j] >= 5) {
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
		int i = this.enabled ? -20 : -45;
		this.batch.bindTexture(GameAssets.uiTex);
		batch.drawRegion(0.0F, optionY + i, 1.2F, 1.2F, uiSprites[17]);
		// The left and right buttons appear together with the moves line.
		if (this.baseOffsetY > 1.5F) {
			CardSlot cn0 = this.columns.slots[this.leftSlot];
			if (cn0.visible) {
				this.batch.drawAt(cn0.x, cn0.y, uiSprites[cn0.pressed ? 34 : 33]);
			}
			cn0 = this.columns.slots[this.rightSlot];
			if (cn0.visible) {
				this.batch.drawAt(cn0.x + 8.0F, cn0.y, uiSprites[cn0.pressed ? 36 : 35]);
			}
		}
		this.batch.end();
	}

	private void clearPending() {
		this.flingSpeed = 0.0F;
		this.dragDistance = 0.0F;
		this.dragActive2 = false;
		this.flinging = false;
		// Drag and fling state is always cleared. The effects and animTo are reset only while some
		// effect is active.
		if (this.activeEffects == 0) {
			return;
		} else {
			this.activeEffects = 0;
		}
		this.animTo = 0;
		for (int i = 0; i < 20; ++i) {
			this.effects[i].reset();
		}
	}

	private void drawQuitDialog() {
		this.drawBoard();
		GL10 gl = this.glGraphics.getGL();
		// The shade fades in as a * 2 up to 0.8 at a = 0.4 and then holds there. The buttons and
		// text appear only once a passes 0.5.
		float a = this.baseOffsetY - 1.0F;
		gl.glColor4f(1.0F, 1.0F, 1.0F, a > 0.4F ? 0.8F : a * 2.0F);
		this.batch.bindTexture(GameAssets.logoTex);
		this.batch.drawRegion(0.0F, 0.0F, this.boardOffsetX + 1, this.screenHeight + 1, GameAssets.logoShadow);
		this.batch.end();
		gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		if (a > 0.5F) {
			this.batch.bindTexture(GameAssets.uiTex);
			TextureRegion[] uiSprites = GameAssets.uiSprites;
			CardSlot cn0 = this.columns.slots[this.yesSlot];
			boolean down = cn0.pressed;
			// A pressed button is drawn 3 units right and up, and its label below uses the same
			// shift so it stays on the button.
			float dx0 = cn0.pressed ? 3 : 0;
			batch.drawAt(cn0.x + dx0, cn0.y + dx0, uiSprites[down ? 39 : 38]);
			cn0 = this.columns.slots[this.noSlot];
			down = cn0.pressed;
			dx0 = cn0.pressed ? 3 : 0;
			batch.drawAt(cn0.x + dx0, cn0.y + dx0, uiSprites[down ? 39 : 38]);
			this.batch.end();
			this.textRenderer.drawCentered(0.0F, this.screenHeight * -0.1F - 20, game.getString(ResourceIds.gameQuit));
			gl.glColor4f(247.0F / 255.0F, 244.0F / 255.0F, 238.0F / 255.0F, 1.0F);

			cn0 = this.columns.slots[this.yesSlot];
			dx0 = cn0.pressed ? 3 : 0;
			this.textRenderer.drawCentered(cn0.x + dx0, cn0.y + dx0, "Yes");
			cn0 = this.columns.slots[this.noSlot];
			dx0 = cn0.pressed ? 3 : 0;
			this.textRenderer.drawCentered(cn0.x + dx0, cn0.y + dx0, "No");
			// This restores white so that later draws are not tinted by the label colour.
			gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		}
	}

	/**
	 * Only the suit count, the 8 stacks of 13, the 10 columns of 80 and the column heights are
	 * copied, so the backup arrays need at least those sizes.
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

}
