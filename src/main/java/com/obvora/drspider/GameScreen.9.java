package com.obvora.drspider;

import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.View;
import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.khronos.opengles.GL10;

import app.game.GameAssets;
import app.game.ResourceIds;

import framework.BaseScreen;

import gfx.FontDrawer;
import gfx.FontRenderer;
import gfx.SpriteBatch;
import gfx.TextureRegion;

import util.TextUtil;

import app.core.CardSlot;
import app.core.Oscillator;
import app.core.SlotPool;

/**
 * Game screen that draws the HUD and switches between phases. It listens for touches and gestures.
 */
public class GameScreen extends BaseScreen implements View.OnTouchListener, GestureDetector.OnGestureListener {
	private float scrollY;
	private int actionSlotA;
	boolean touchLocked;
	private float fade;
	private int undoButtonId;
	private int hintButtonId;
	private float dragStartX;
	private int backButtonId;
	private int menuSlot;
	private int optionsSlotThree;
	GameState board;
	private int optionsSlotSix;
	boolean hintShown;
	private int optionsSlotSeven;
	private float animOffset;
	private int optionsSlotEight;
	boolean autoPlace;
	private int extraOptionSlotOne;
	private int extraOptionSlotTwo;
	int layoutMode;
	private int extraOptionSlotThree;
	private int optionsSlotNine;
	String[] digitLabels;
	boolean isFinished;
	ArrayList deck;
	float[] cardPositions;
	String message;
	float elapsed;
	String[] labels;
	float cellHeight;
	String[] rankNames;
	float cellWidth;
	private boolean autoPlayEnabled;
	private boolean animating;
	int phase;
	private int returnSlot;
	private float dragOffsetY;
	int previousPhase;
	private int dialogSlot;
	private float flingY;
	private int achievementSlot;
	private int messageIndex;
	private int leaderboardSlot;
	private float flingX;
	private float frameDelta;
	private int onlineMatchSlot;
	boolean dirty;
	boolean menuOpen;
	private int channelMatchSlot;
	float baseOffsetY;
	private int randomDealSlot;
	boolean dealing;
	float slideOffset;
	private int winningDealSlot;
	private int leftSlot;
	private int rightSlot;
	boolean gameWon;
	private int optionsSlotOne;
	boolean isPaused;
	private int optionsSlotTwo;
	boolean undoPending;
	private int optionsSlotFive;
	private float boardAlpha;
	private int optionsSlotFour;
	private int dealSlotOne;
	private int dealSlotTwo;
	boolean autoMoving;
	private int activeSlot;
	boolean dragging;
	private int gameButtonId;
	boolean enabled = true;
	private SlotPool columns = new SlotPool();
	SpriteBatch batch;
	FontDrawer digits;
	private float boardOffsetX;
	private float viewHeight;
	private float screenHeight;
	private float baseY;
	FontRenderer textRenderer;

	/**
	 * Draws the HUD moved vertically by yOffset. Order: clock, then score and moves offline or the
	 * two player panels online, then the menu panel while boardAlpha is below 1, then the toolbar
	 * icons and their labels.
	 */
	void drawGameHud(float yOffset) {
		GL10 gl = glGraphics.getGL();
		// Baseline of the top panel, 58 below the screen top and moved with yOffset. With
		// screenHeight 800 and yOffset 0 it is 742, and the clock digits sit at 705.
		float scale = this.screenHeight - 58.0F + yOffset;
		int elapsed = (int)this.board.player.elapsedTime;
		// A negative elapsed time is clamped so digitLabels is never indexed below zero.
		if (elapsed < 0) {
			elapsed = 0;
		}

		// digitLabels is indexed by both fields, so it needs at least 60 entries. 125 seconds
		// gives min 2, sec 5.
		int min = elapsed / 60;
		int sec = elapsed % 60;
		int min10 = min;
		// For 3725 seconds min is 62, so the clock shows 00:05 rather than the real minute count.
		if (min > 59) {
			min10 = 60;
		}

		// minutes past 59 wrap around to zero on the clock
		if (min10 > 59) {
			min10 = 0;
		}

		CardSlot selectedSlot = this.columns.slots[this.activeSlot];
		float tay = 0.0F;
		float anim = 0.0F;
		// A pressed slot shifts its sprite by 3 as press feedback.
		if (selectedSlot.pressed) {
			anim = 3.0F;
		}

		this.batch.beginBatch(GameAssets.uiTexture);
		this.batch.drawRotated(selectedSlot.x, this.screenHeight - 73.0F + anim + yOffset, 0.6F, 0.6F, 180.0F, GameAssets.uiRegions[21]);
		this.digits.drawText(-16.0F, scale - 37.0F, this.digitLabels[min10], 0, 0.4F);
		this.batch.drawAligned(0.0F, scale - 37.0F, 0.4F, 0.4F, 0, GameAssets.uiRegions[32]);
		this.digits.drawText(16.0F, scale - 37.0F, this.digitLabels[sec], 0, 0.4F);
		this.batch.endBatch();
		if (!this.board.online) {
			// Score and move counters appear only once boardAlpha passes 0.1, and only offline.
			if (this.boardAlpha > 0.1) {
				this.batch.beginBatch(GameAssets.uiTexture);
				this.batch.drawAligned(35.0F, scale - 2.0F, 0.4F, 0.4F, 9, GameAssets.uiRegions[31]);
				this.batch.drawAligned(95.0F, scale, 0.4F, 0.4F, 8, GameAssets.uiRegions[32]);
				this.digits.drawText(102.0F, scale + 3.0F, this.board.scoreText, 9, 0.4F);
				// The returned value offsets the separator and icon to the left, so they stay
				// clear of the move text whatever its length.
				tay = this.digits.drawText(-35.0F, scale + 3.0F, this.board.moveText, 10, 0.4F);
				this.batch.drawAligned(-42.0F - tay, scale, 0.4F, 0.4F, 8, GameAssets.uiRegions[32]);
				this.batch.drawAligned(-49.0F - tay, scale - 2.0F, 0.4F, 0.4F, 10, GameAssets.uiRegions[14]);
				this.batch.endBatch();
			}
		} else {
			this.batch.beginBatch(GameAssets.onlineTexture);
			this.batch.drawAligned(-55.0F, scale, 0.4F, 0.4F, 8, GameAssets.onlineRegions[0]);
			this.batch.drawAligned(55.0F, scale, 0.4F, 0.4F, 8, GameAssets.onlineRegions[0]);
			this.batch.endBatch();
			this.drawNameSlots(scale);
			this.batch.beginBatch(GameAssets.avatarTexture);
			this.batch.drawSprite(-90.0F, scale - 33.0F, 0.5F, 0.5F, GameAssets.avatarRegions[this.board.player.avatarIndex]);
			this.batch.drawSprite(90.0F, scale - 33.0F, 0.5F, 0.5F, GameAssets.avatarRegions[this.board.opponent.avatarIndex]);
			this.batch.endBatch();
			this.textRenderer.drawText(-105.0F, scale - 19.0F, this.rankNames[this.levelFromScore(this.board.player.rating)], 10, 18);
			this.textRenderer.drawText(105.0F, scale - 19.0F, this.rankNames[this.levelFromScore(this.board.opponent.rating)], 9, 18);
			// Widest a player name may be drawn: 234 when enabled, 500 otherwise. A wider name
			// scrolls at scale tax / tay, so a 300-wide name under a 234 limit is drawn at 0.78.
			float tax;
			if (this.enabled) {
				tax = 234.0F;
			} else {
				tax = 500.0F;
			}

			tay = this.textRenderer.measureText(this.board.player.playerName, 18);
			if (tay > tax) {
				Player player = this.board.player;
				Oscillator os = player.marquee;
				os.scale = tax / tay;
				os.offset = frameDelta * 0.1F;
				this.textRenderer.drawScrolling(-79.0F, scale, player.playerName, 18, 10, os);
			} else {
				this.textRenderer.drawText(-79.0F, scale, this.board.player.playerName, 10, 18);
			}

			tay = this.textRenderer.measureText(this.board.opponent.playerName, 18);
			if (tay > tax) {
				Player opponent = this.board.opponent;
				Oscillator os = opponent.marquee;
				os.scale = tax / tay;
				os.offset = frameDelta * 0.1F;
				this.textRenderer.drawScrolling(79.0F, scale, opponent.playerName, 18, 9, os);
			} else {
				this.textRenderer.drawText(79.0F, scale, this.board.opponent.playerName, 9, 18);
			}
		}

		// The menu panel slides with boardAlpha. anim = boardAlpha * 360 pushes every menu sprite
		// and label up: 0 is at rest, 0.5 is 180 higher, and from 1 on the panel is skipped.
		if (this.boardAlpha < 1.0F) {
			this.batch.beginBatch(GameAssets.uiTexture);
			anim = this.boardAlpha * 360.0F;
			this.batch.drawSprite(0.0F, this.screenHeight - 255.0F + anim, 150.0F, 25.0F, GameAssets.uiRegions[13]);
			this.batch.drawSprite(0.0F, this.screenHeight - 145.0F + anim, 150.0F, 88.0F, GameAssets.uiRegions[12]);
			selectedSlot = this.columns.slots[this.menuSlot];
			tay = 0.0F;
			if (selectedSlot.pressed) {
				tay = 3.0F;
			}

			this.batch.drawSprite(selectedSlot.x + tay, selectedSlot.y + tay + anim, 0.5F, 0.5F, GameAssets.uiRegions[9]);
			int layoutMode;

			// Header icon by layoutMode: 0 for Option, 1 for Game, 2 for New Game. Any other value
			// draws no header icon, and no header text below.
			layoutMode = this.layoutMode;
			if (layoutMode != 0) {
				if (layoutMode != 1) {
					if (layoutMode == 2) {
						this.batch.drawSprite(-120.0F, this.screenHeight - 255.0F + anim, 0.5F, 0.5F, GameAssets.uiRegions[8]);
					}
				} else {
					this.batch.drawSprite(-120.0F, this.screenHeight - 255.0F + anim, 0.55F, 0.55F, GameAssets.uiRegions[45]);
				}
			} else {
				this.batch.drawSprite(-120.0F, this.screenHeight - 255.0F + anim, 0.4F, 0.4F, GameAssets.toolbarRegions[1]);
			}

			// Every menu entry is drawn only while its slot is visible. Its sprites go into this
			// batch; its label is drawn after endBatch with the text renderer.
			selectedSlot = this.columns.slots[this.onlineMatchSlot];
			if (selectedSlot.visible) {
				this.batch.drawSprite(selectedSlot.x, selectedSlot.y + anim, 125.0F, 21.0F, GameAssets.uiRegions[selectedSlot.pressed ? 10 : 11]);
				this.batch.drawSprite(selectedSlot.x - 90.0F, selectedSlot.y + anim, 0.4F, 0.4F, GameAssets.uiRegions[27]);
			}

			selectedSlot = this.columns.slots[this.winningDealSlot];
			if (selectedSlot.visible) {
				this.batch.drawSprite(selectedSlot.x, selectedSlot.y + anim, 125.0F, 21.0F, GameAssets.uiRegions[selectedSlot.pressed ? 10 : 11]);
				this.batch.drawSprite(selectedSlot.x - 90.0F, selectedSlot.y + anim, 0.4F, 0.4F, GameAssets.uiRegions[26]);
			}

			selectedSlot = this.columns.slots[this.randomDealSlot];
			if (selectedSlot.visible) {
				this.batch.drawSprite(selectedSlot.x, selectedSlot.y + anim, 125.0F, 21.0F, GameAssets.uiRegions[selectedSlot.pressed ? 10 : 11]);
				this.batch.drawSprite(selectedSlot.x - 90.0F, selectedSlot.y + anim, 0.4F, 0.4F, GameAssets.uiRegions[25]);
			}

			selectedSlot = this.columns.slots[this.channelMatchSlot];
			if (selectedSlot.visible) {
				this.batch.drawSprite(selectedSlot.x, selectedSlot.y + anim, 125.0F, 21.0F, GameAssets.uiRegions[selectedSlot.pressed ? 10 : 11]);
				this.batch.drawSprite(selectedSlot.x - 90.0F, selectedSlot.y + anim, 0.4F, 0.4F, GameAssets.uiRegions[28]);
			}

			selectedSlot = this.columns.slots[this.achievementSlot];
			if (selectedSlot.visible) {
				this.batch.drawSprite(selectedSlot.x, selectedSlot.y + anim, 125.0F, 21.0F, GameAssets.uiRegions[selectedSlot.pressed ? 10 : 11]);
				this.batch.drawSprite(selectedSlot.x - 90.0F, selectedSlot.y + anim, 0.4F, 0.4F, GameAssets.uiRegions[29]);
			}

			selectedSlot = this.columns.slots[this.leaderboardSlot];
			if (selectedSlot.visible) {
				this.batch.drawSprite(selectedSlot.x, selectedSlot.y + anim, 125.0F, 21.0F, GameAssets.uiRegions[selectedSlot.pressed ? 10 : 11]);
				this.batch.drawSprite(selectedSlot.x - 90.0F, selectedSlot.y + anim, 0.4F, 0.4F, GameAssets.uiRegions[30]);
			}

			this.batch.endBatch();
			// Menu labels are tinted light grey. White is restored before the toolbar sprites.
			gl.glColor4f(0.91764706F, 0.91764706F, 0.91764706F, 1.0F);
			selectedSlot = this.columns.slots[this.onlineMatchSlot];
			if (selectedSlot.visible) {
				tay = 0.0F;
				if (selectedSlot.pressed) {
					tay = 3.0F;
				}

				// Labels shift 3 down and right with a pressed slot, matching its sprite.
				this.textRenderer.drawText(-60.0F, selectedSlot.y + tay + anim, "Online Match", 1, 20);
			}

			selectedSlot = this.columns.slots[this.winningDealSlot];
			if (selectedSlot.visible) {
				tay = 0.0F;
				if (selectedSlot.pressed) {
					tay = 3.0F;
				}

				this.textRenderer.drawText(-60.0F, selectedSlot.y + tay + anim, "Winning Deal", 1, 20);
			}

			selectedSlot = this.columns.slots[this.randomDealSlot];
			if (selectedSlot.visible) {
				tay = 0.0F;
				if (selectedSlot.pressed) {
					tay = 3.0F;
				}

				this.textRenderer.drawText(-60.0F, selectedSlot.y + tay + anim, "Random Deal", 1, 20);
			}

			selectedSlot = this.columns.slots[this.channelMatchSlot];
			if (selectedSlot.visible) {
				tay = 0.0F;
				if (selectedSlot.pressed) {
					tay = 3.0F;
				}

				this.textRenderer.drawText(-60.0F, selectedSlot.y + tay + anim, "Channel Match", 1, 20);
			}

			selectedSlot = this.columns.slots[this.achievementSlot];
			if (selectedSlot.visible) {
				tay = 0.0F;
				if (selectedSlot.pressed) {
					tay = 3.0F;
				}

				this.textRenderer.drawText(-60.0F, selectedSlot.y + tay + anim, "Achievement", 1, 20);
			}

			selectedSlot = this.columns.slots[this.leaderboardSlot];
			if (selectedSlot.visible) {
				tay = 0.0F;
				if (selectedSlot.pressed) {
					tay = 3.0F;
				}

				this.textRenderer.drawText(-60.0F, selectedSlot.y + tay + anim, "Leaderboard", 1, 20);
			}

			// Fake bold is on only for the header and turned off after it, so later text is not
			// bold.
			this.textRenderer.paint.setFakeBoldText(true);
			layoutMode = this.layoutMode;
			if (layoutMode != 0) {
				if (layoutMode != 1) {
					if (layoutMode == 2) {
						this.textRenderer.drawText(-95.0F, this.screenHeight - 255.0F + anim, "New Game", 1, 27);
					}
				} else {
					this.textRenderer.drawText(-95.0F, this.screenHeight - 255.0F + anim, "Game", 1, 27);
				}
			} else {
				this.textRenderer.drawText(-95.0F, this.screenHeight - 255.0F + anim, "Option", 1, 27);
			}

			this.textRenderer.paint.setFakeBoldText(false);
		}

		gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		this.batch.beginBatch(GameAssets.uiTexture);
		// The top bar stretches horizontally to boardOffsetX + 1.
		this.batch.drawSprite(0.0F, this.screenHeight - 28.0F + yOffset, this.boardOffsetX + 1.0F, 1.0F, GameAssets.uiRegions[0]);
		selectedSlot = this.columns.slots[this.backButtonId];
		// Toolbar regions come in pairs, the idle image at the even index and the pressed one next
		// to it. The game button uses 10/11 online and 6/7 offline.
		TextureRegion[] tempRegions = GameAssets.toolbarRegions;
		this.batch.drawSprite(selectedSlot.x, selectedSlot.y + yOffset + 7.0F, 0.4F, 0.4F, tempRegions[selectedSlot.pressed ? 1 : 0]);
		selectedSlot = this.columns.slots[this.hintButtonId];
		this.batch.drawSprite(selectedSlot.x, selectedSlot.y + yOffset + 7.0F, 0.4F, 0.4F, tempRegions[selectedSlot.pressed ? 3 : 2]);
		selectedSlot = this.columns.slots[this.actionSlotA];
		this.batch.drawSprite(selectedSlot.x, selectedSlot.y + yOffset + 7.0F, 0.4F, 0.4F, tempRegions[selectedSlot.pressed ? 9 : 8]);
		selectedSlot = this.columns.slots[this.undoButtonId];
		this.batch.drawSprite(selectedSlot.x, selectedSlot.y + yOffset + 7.0F, 0.4F, 0.4F, tempRegions[selectedSlot.pressed ? 5 : 4]);
		selectedSlot = this.columns.slots[this.gameButtonId];
		if (this.board.online) {
			this.batch.drawSprite(selectedSlot.x, selectedSlot.y + yOffset + 9.0F, 0.45F, 0.45F, tempRegions[selectedSlot.pressed ? 11 : 10]);
		} else {
			this.batch.drawSprite(selectedSlot.x, selectedSlot.y + yOffset + 9.0F, 0.45F, 0.45F, tempRegions[selectedSlot.pressed ? 7 : 6]);
		}

		this.batch.endBatch();
		// Toolbar labels use a darker grey while their button is pressed.
		selectedSlot = this.columns.slots[this.backButtonId];
		if (selectedSlot.pressed) {
			gl.glColor4f(0.3137255F, 0.3254902F, 0.36078432F, 1.0F);
		} else {
			gl.glColor4f(0.5647059F, 0.5803922F, 0.63529414F, 1.0F);
		}

		this.textRenderer.drawText(selectedSlot.x, selectedSlot.y - 29.0F + yOffset + 10.0F, "Option", 0, 14);
		selectedSlot = this.columns.slots[this.hintButtonId];
		if (selectedSlot.pressed) {
			gl.glColor4f(0.3137255F, 0.3254902F, 0.36078432F, 1.0F);
		} else {
			gl.glColor4f(0.5647059F, 0.5803922F, 0.63529414F, 1.0F);
		}

		this.textRenderer.drawText(selectedSlot.x, selectedSlot.y - 29.0F + yOffset + 10.0F, "Hint", 0, 14);
		selectedSlot = this.columns.slots[this.actionSlotA];
		// Online, the action button reads Reset Game and the game button resign; offline they read
		// New Game and Game.
		if (this.board.online) {
			if (selectedSlot.pressed) {
				gl.glColor4f(0.3137255F, 0.3254902F, 0.36078432F, 1.0F);
			} else {
				gl.glColor4f(0.5647059F, 0.5803922F, 0.63529414F, 1.0F);
			}

			this.textRenderer.drawText(selectedSlot.x, selectedSlot.y - 29.0F + yOffset + 10.0F, "Reset Game", 0, 14);
		} else {
			if (selectedSlot.pressed) {
				gl.glColor4f(0.3137255F, 0.3254902F, 0.36078432F, 1.0F);
			} else {
				gl.glColor4f(0.5647059F, 0.5803922F, 0.63529414F, 1.0F);
			}

			this.textRenderer.drawText(selectedSlot.x, selectedSlot.y - 29.0F + yOffset + 10.0F, "New Game", 0, 14);
		}

		selectedSlot = this.columns.slots[this.undoButtonId];
		if (selectedSlot.pressed) {
			gl.glColor4f(0.3137255F, 0.3254902F, 0.36078432F, 1.0F);
		} else {
			gl.glColor4f(0.5647059F, 0.5803922F, 0.63529414F, 1.0F);
		}

		this.textRenderer.drawText(selectedSlot.x, selectedSlot.y - 29.0F + yOffset + 10.0F, "Undo", 0, 14);
		selectedSlot = this.columns.slots[this.gameButtonId];
		if (this.board.online) {
			if (selectedSlot.pressed) {
				gl.glColor4f(0.3137255F, 0.3254902F, 0.36078432F, 1.0F);
			} else {
				gl.glColor4f(0.5647059F, 0.5803922F, 0.63529414F, 1.0F);
			}

			this.textRenderer.drawText(selectedSlot.x, selectedSlot.y - 29.0F + yOffset + 10.0F, "resign", 0, 14);
		} else {
			if (selectedSlot.pressed) {
				gl.glColor4f(0.3137255F, 0.3254902F, 0.36078432F, 1.0F);
			} else {
				gl.glColor4f(0.5647059F, 0.5803922F, 0.63529414F, 1.0F);
			}

			this.textRenderer.drawText(selectedSlot.x, selectedSlot.y - 29.0F + yOffset + 10.0F, "Game", 0, 14);
		}

		// GL colour is left white so drawing after the HUD is not tinted.
		gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
	}

	/**
	 * Records the outgoing phase in previousPhase and resets baseOffsetY, then sets up the new
	 * phase. 0 picks a tip, 1 and 2 rebuild the layout, 3 and 4 select leftSlot and reset, 5 opens
	 * options and 10 starts a deal. Any other value only updates the phase fields.
	 */
	public void setState(int state) {
		this.previousPhase = this.phase;
		this.phase = state;
		this.baseOffsetY = 0.0F;
		if (state != 0) {
			if (state != 1) {
				if (state != 2) {
					if (state != 3) {
						if (state != 4) {
							if (state != 5) {
								if (state == 10) {
									this.prepareDeal();
									this.baseOffsetY = 1.0F;
									// The deck is shuffled after prepareDeal, the first three card
									// positions are zeroed, and only the two deal slots are left
									// active.
									Collections.shuffle(this.deck);
									float[] boardPositions = this.cardPositions;
									boardPositions[2] = 0.0F;
									boardPositions[1] = 0.0F;
									boardPositions[0] = 0.0F;
									this.columns.clearAll();
									this.columns.activate(this.dealSlotOne);
									this.columns.activate(this.dealSlotTwo);
								}
							} else {
								this.scrollY = 0.0F;
								this.dragStartX = 1.0F;
								this.elapsed = 0.0F;
								this.cellHeight = 0.0F;
								this.cellWidth = 0.0F;
								this.columns.activate(this.optionsSlotOne);
								this.columns.activate(this.optionsSlotTwo);
								this.columns.activate(this.optionsSlotThree);
								this.columns.activate(this.optionsSlotFour);
								this.columns.activate(this.optionsSlotFive);
								this.columns.activate(this.optionsSlotSix);
								this.columns.activate(this.optionsSlotSeven);
								this.columns.activate(this.optionsSlotEight);
								this.columns.activate(this.optionsSlotNine);
								// The three extra option slots are shown only when autoPlace is
								// off.
								if (!this.autoPlace) {
									this.columns.activate(this.extraOptionSlotOne);
									this.columns.activate(this.extraOptionSlotTwo);
									this.columns.activate(this.extraOptionSlotThree);
								}

								this.columns.activate(this.returnSlot);
							}

							// Phases 5, 10 and every unlisted value return here without a layout
							// pass.
							return;
						} else {
							this.columns.clearAll();
							this.animating = false;
							if (this.autoPlayEnabled) {
								this.setSelectedMode(-1);
							}

						}
					} else {
						this.columns.clearAll();
						this.animating = false;
						if (this.autoPlayEnabled) {
							this.setSelectedMode(-1);
						}

						this.columns.activate(this.leftSlot);
						this.columns.activate(this.rightSlot);
					}

					// Phases 3 and 4 both end by selecting leftSlot and resetting; only phase 3
					// activates the left and right slots.
					this.selectIndex(this.leftSlot);
					this.reset();
					return;
				} else {
					this.scrollY = 0.0F;
					this.columns.clearAll();
					// The pause sound is skipped when returning from phase 4.
					if (this.previousPhase != 4) {
						GameAssets.playSoundAt(1, 0.6F);
					}

					this.isPaused = false;
					if (this.autoPlayEnabled) {
						this.setSelectedMode(-1);
					}

					// points at stake for an online game, never fewer than 2
					if (!this.isFinished && this.board.online) {
						// Stake is basePoints times winFactor, truncated by the int cast and
						// floored at 2. With 10 base points and a factor of 0.15 the product is
						// 1.5, cast to 1, then raised to 2.
						int layoutId = GameActivity.gameState.getLevel();
						float factor = TextUtil.winFactor(this.board.opponent.rating, layoutId);
						int boardId = (int)(TextUtil.basePoints(layoutId) * factor);
						if (boardId < 2) {
							boardId = 2;
						}

						GameActivity.gameState.pendingPoints = boardId;
						// Marks the state as changed after a new stake is stored.
						dirty = true;
					}
				}
			} else {
				this.scrollY = 0.0F;
				this.columns.clearAll();
				// Phase 1 always leaves the board offline.
				this.board.online = false;
				if (this.autoPlayEnabled) {
					this.setSelectedMode(-1);
				}

				this.animating = false;
				this.columns.activate(this.returnSlot);
			}

			// Only phases 1 and 2 reach this layout pass.
			this.layoutForOrientation(this.enabled);
		} else {
			// nextInt(24) yields 0 to 23; 0 takes the default branch and gets tip0. A draw of 20
			// is turned into 23, so tip23 has two chances in 24.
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

			Resources resources = activity.getResources();
			switch(this.messageIndex) {
				case 1:
					this.message = resources.getString(ResourceIds.tip1);
					return;
				case 2:
					this.message = resources.getString(ResourceIds.tip2);
					return;
				case 3:
					this.message = resources.getString(ResourceIds.tip3);
					return;
				case 4:
					this.message = resources.getString(ResourceIds.tip4);
					return;
				case 5:
					this.message = resources.getString(ResourceIds.tip5);
					return;
				case 6:
					this.message = resources.getString(ResourceIds.tip6);
					return;
				case 7:
					this.message = resources.getString(ResourceIds.tip7);
					return;
				case 8:
					this.message = resources.getString(ResourceIds.tip8);
					return;
				case 9:
					this.message = resources.getString(ResourceIds.tip9);
					return;
				case 10:
					this.message = resources.getString(ResourceIds.tip10);
					return;
				case 11:
					this.message = resources.getString(ResourceIds.tip11);
					return;
				case 12:
					this.message = resources.getString(ResourceIds.tip12);
					return;
				case 13:
					this.message = resources.getString(ResourceIds.tip13);
					return;
				case 14:
					this.message = resources.getString(ResourceIds.tip14);
					return;
				case 15:
					this.message = resources.getString(ResourceIds.tip15);
					return;
				case 16:
					this.message = resources.getString(ResourceIds.tip16);
					return;
				case 17:
					this.message = resources.getString(ResourceIds.tip17);
					return;
				case 18:
					this.message = resources.getString(ResourceIds.tip18);
					return;
				case 19:
					this.message = resources.getString(ResourceIds.tip19);
					return;
				case 20:
					this.message = resources.getString(ResourceIds.tip20);
					return;
				case 21:
					this.message = resources.getString(ResourceIds.tip21);
					return;
				case 22:
					this.message = resources.getString(ResourceIds.tip22);
					return;
				case 23:
					this.message = resources.getString(ResourceIds.tip23);
					return;
				default:
					this.message = resources.getString(ResourceIds.tip0);
			}
		}

	}
}
