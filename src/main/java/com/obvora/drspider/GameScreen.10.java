package com.obvora.drspider;

import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.View;

import javax.microedition.khronos.opengles.GL10;

import app.core.Card;
import app.core.CardSlot;
import app.core.Missile;
import app.core.Projectile;
import app.core.SlotPool;
import app.game.GameAssets;
import app.game.ResourceIds;
import math.Vec2;
import render.FontDrawer;
import render.FontRenderer;
import render.SpriteBatch;
import render.TextureRegion;
import screen.BaseScreen;

/**
 * Game screen: renders the board, the cards, animations and player statistics.
 */
public class GameScreen extends BaseScreen implements View.OnTouchListener, GestureDetector.OnGestureListener {

	int lastRowCount;
	SpiderGame board;
	Projectile[][] particles;
	String[] digitLabels;
	private boolean fastScroll;
	String message;
	String titleText;
	float scale;
	int columnCount;
	String[] labels;
	String footerText;
	private int anchorIndex;
	String hint;
	private int[] colHeights;
	int phase;
	private int cardCount;
	private float baseY;
	int lastZone;
	private int selectedIndex;
	private float animOffset;
	private int dragIndex;
	private float deltaTime;
	private float animTime;
	private float rightAnimTime;
	boolean paused;
	private float frameDelta;
	boolean autoPlay;
	boolean showHint;
	float baseOffsetY;
	boolean finished;
	float elapsed;
	private int leftSlot;
	private int rightSlot;
	boolean running;
	private int selectedRow;
	boolean locked;
	float introTime;
	boolean downRequested;
	private boolean animating3;
	private boolean animateForward;
	private boolean isExpanded;
	private boolean isYLocked;
	boolean dealing;
	int leftShownIndex;
	private float rowHeight = 22.5F;
	private float wideRowHeight = 30.4F;
	boolean enabled = true;
	private SlotPool columns = new SlotPool();
	SpriteBatch batch;
	FontDrawer digits;
	private float viewWidth;
	private float boardOffsetX;
	private float viewHeight;
	private float screenHeight;
	private float offsetX;
	private float offsetY;
	FontRenderer textRenderer;

	/**
	 * Returns the level (0 to 12) for a score, one step per 2000 points.
	 */
	public int levelFromScore(int score) {
		// Negative scores also land here; plain division would give negative levels, e.g. -4000
		// gives -2.
		if (score < 2000) {
			return 0;
		} else if (score > 24000) {
			return 12;
		}

		// Integer division truncates, e.g. 7999 gives 3. Exactly 24000 gives 12.
		return score / 2000;
	}

	/**
	 * Draws overlay effects such as progress shadows and board status indicators.
	 */
	void drawOverlay() {
		if (!board.fixedDeal) {
			return;
		}

		GL10 gl = device.getGL();
		float viewY = baseY;
		float alphaY = baseOffsetY;
		gl.glColor4f(1, 1, 1, (alphaY > 0.8f) ? 0.8f : alphaY);
		batch.begin(GameAssets.logoTex);
		batch.draw(0, 0, boardOffsetX + 1, screenHeight + 1,
				GameAssets.logoShadow);
		batch.end();
		gl.glColor4f(1, 1, 1, 1);

		// Rating panel
		if (baseOffsetY > 1) {
			GameStats playerStats = board.playerStats;
			// Shown divided by ten, so 15230 displays as 1523.
			int rating = (playerStats.wins - playerStats.currentValue);
			float textX = 0;

			// Below 10000 the shown value has at most three digits, so the trend markers shift 13
			// units left.
			if (rating < 10000)
				textX = -13;

			batch.begin(GameAssets.uiTex);
			TextureRegion[] uiSprites = GameAssets.uiSprites;
			batch.draw(-56, viewY + 63, 0.5f, 0.5f, uiSprites[22]);
			batch.draw(-13, viewY + 65, 0.5f, 0.5f, uiSprites[32]);

			digits.drawText(-8, viewY + 65, Integer.toString(rating / 10), 1,
					0.45f);
			batch.end();

			// Positive lastValue draws sprite 48 tinted blue; negative draws sprite 49 tinted red;
			// zero draws neither.
			if (board.playerStats.lastValue > 0) {
				gl.glColor4f(0.13725491f, 0.25490198f, 0.5921569f, 1f);
				batch.draw(textX + 65, viewY + 65, 0.45f, 0.45f, uiSprites[48]);
			} else if (board.playerStats.lastValue < 0) {
				gl.glColor4f(0.8392157f, 0.2f, 0.23137255f, 1f);
				batch.draw(textX + 67, viewY + 65, 0.45f, 0.45f, uiSprites[49]);
			}

			// This group is drawn in the tint chosen above.
			if (board.playerStats.lastValue != 0) {
				float textY = viewY + 65;
				batch.draw(textX + 55, textY, 0.45f, 0.45f, uiSprites[46]);
				digits.drawText(textX + 85, textY,
						board.playerStats.timeText, 0, 0.45f);
				batch.draw(textX + 105, textY, 0.45f, 0.45f, uiSprites[47]);
			}

			batch.end();
			// Resets the tint so later draws are not coloured.
			gl.glColor4f(1, 1, 1, 1);
		}

		batch.begin(GameAssets.animationTex);

		for (int i = 0; i < 2; i++) {
			// Each of the two particle sets holds 200 entries and is skipped once its colHeights
			// value reaches 5.
			if (this.colHeights[i] < 5) {
				for (int j = 0; j < 200; j++) {
					Projectile fx = particles[i][j];

					// Only lanes 0 to 4 are drawn, which keeps the frame index inside
					// animationFrames.
					if (fx.active && fx.lane >= 0 && fx.lane <= 4) {
						int frame = fx.lane;
						Vec2 pos = fx.position;
						float px = pos.x;
						float py = pos.y;
						float size = fx.power;
						batch.drawRotated(px, py, size, size, fx.angle,
								GameAssets.animationFrames[frame]);
					}
				}
			}
		}

		batch.end();
		int yOfset = (enabled) ? -20 : -45;
		batch.begin(GameAssets.uiTex);
		TextureRegion[] uiSprites = GameAssets.uiSprites;
		// Sprite index is offset by 18, so spareCount 0 uses sprite 18.
		batch.draw(0, viewY + yOfset, 1.2f, 1.2f,
				uiSprites[board.playerStats.spareCount + 18]);

		// Column markers appear only once baseOffsetY passes 1.5.
		if (baseOffsetY > 1.5f) {
			CardSlot column = columns.slots[leftSlot];

			if (column.marked) {
				batch.drawAt(column.x, column.y,
						uiSprites[column.faceUp ? 34 : 33]);
			}

			column = columns.slots[rightSlot];

			if (column.marked) {
				batch.drawAt(column.x + 8, column.y,
						uiSprites[column.faceUp ? 36 : 35]);
			}
		}

		batch.end();
	}

	/**
	 * Refreshes the cached player statistics from the activity's game state.
	 */
	public void refreshState() {
		// Returns before touching any field if a source is missing, so stats are never half
		// updated.
		if (board == null) {
			return;
		}

		if (board.playerStats == null) {
			return;
		}

		if (GameActivity.gameState == null)
			return;

		board.playerStats.playerName = GameActivity.playerName;
		board.playerStats.wins = GameActivity.gameState.getRating();
		board.playerStats.netPoints = GameActivity.gameState.streak;
		board.playerStats.ties = GameActivity.gameState.wins;
		board.playerStats.firstWins = GameActivity.gameState.losses;
		board.playerStats.firstLosses = GameActivity.gameState.draws;
		int count[] = new int[] { 0, 0, 0 };
		
		// Only the first 10 entries are counted; values other than 1, 2 and 3 are ignored.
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
		
		board.playerStats.secondTies = count[0];
		board.playerStats.secondWins = count[1];
		board.playerStats.secondLosses = count[2];
		// Labels are rebuilt last, after every field they read has been set.
		board.playerStats.buildLabels(this.context.getResources());
	}

	/**
	 * Draws the game title and related header artwork.
	 */
	void drawTitle() {
		batch.begin(GameAssets.logoTex);
		batch.draw(0, 0, boardOffsetX + 1, screenHeight + 1,
				GameAssets.logoSpriteAlt);
		batch.draw(0, 0, 0.625f, 0.625f, GameAssets.logoImage);

		batch.drawAt(-boardOffsetX + 148, screenHeight - 36,
				GameAssets.logoLetters[0]);
		// Letter sprites start at index 1 here because index 0 is drawn above.
		batch.draw(-boardOffsetX + 36, screenHeight - 36, 0.75f, 0.75f,
				GameAssets.logoLetters[dragIndex + 1]);
		batch.end();

		device.getGL().glColor4f(0, 0, 0, 1f);
		textRenderer.drawText(-boardOffsetX + 68, screenHeight - 52,
				"Example Studio", 1, 18);
		textRenderer.drawText(-boardOffsetX + 68, screenHeight - 24, message, 1, 22);
		device.getGL().glColor4f(1, 1, 1, 1f);
	}

	public void drawCard(Card card, float x, float y) {
		drawCardBody(card, x, y, true);
	}

	/**
	 * Draws the cards carried by a moving stack, framed while it is airborne.
	 */
	public void drawColumn(Missile missile) {
		if (missile.launched) {
			int lastIndex;
			Card cardList;
			// Ends whatever batch the caller had open so the cards can be drawn from the card
			// texture.
			batch.end();
			batch.begin(GameAssets.cardTex);
			int a = missile.history.size();

			// Type 15 spreads its rows by timer; at timer 0.5 the rows sit 11.25 apart instead of
			// 22.5.
			if (missile.type == 15) {
				for (int i = 0; i < a; i++) {
					cardList = (Card) missile.history.get(i);

					// A null entry ends the stack, so no card after it is drawn.
					if (cardList == null) {
						break;
					}

					drawCard(cardList, missile.posX, missile.posY + i
							* rowHeight * missile.timer);
				}
			} else {
				for (int i = 0; i < a; i++) {
					cardList = (Card) missile.history.get(i);
					if (cardList == null)
						break;
					drawCard(cardList, missile.posX, missile.posY + i
							* rowHeight);
				}
			}

			batch.end();

			if (missile.isAirborne()) {
				// An empty history clamps lastIndex to 0, so the frame still wraps a single card's
				// height.
				lastIndex = a - 1;

				if (lastIndex < 0) {
					lastIndex = 0;
				}

				float frameScale = enabled ? 0.38f : 0.48f;
				float counter = frameScale / 0.5f;
				float capHeight = 47.0f * counter;
				// Frame height scale for the carried stack. With frameScale 0.38, counter is 0.76
				// and capHeight is 35.72; three rows below the top card (lastIndex 3) give (67.5 +
				// 35.72) / 35.72 * 0.38 ≈ 1.10.
				float stretch = (rowHeight * lastIndex + capHeight)
						/ capHeight * frameScale;

				TextureRegion[] uiSprites = GameAssets.uiSprites;
				batch.begin(GameAssets.uiTex);
				batch.draw(missile.posX, missile.posY - 37.0f * counter,
						frameScale, frameScale, uiSprites[1]);
				batch.draw(missile.posX,
						missile.posY + rowHeight * lastIndex * 0.5f - 1 * counter,
						frameScale, stretch, uiSprites[2]);
				batch.draw(missile.posX,
						missile.posY + counter * 35.0f + lastIndex * rowHeight,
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

		float a;
		TextureRegion cardTexture;

		// The enabled layout draws cards at 0.38, the other at 0.48; drawColumn frames stacks with
		// the same scales.
		if (enabled) {

			if (card.selected) { // front
				batch.draw(posX, posY, 0.38f, 0.38f, GameAssets.cardSlotA);
				a = posY - 20;
				batch.draw(posX + 12, a, 0.44f, 0.44f,
						GameAssets.smallIcons[card.suit]);

				if (drawSuit) {
					batch.draw(posX, posY + 8, 0.34f, 0.34f,
							GameAssets.cardSuitIcons[card.suit]);
				}

				// Suits 3 and 0 take face row 1; all other suits take row 0.
				cardTexture = (card.suit == 3 || card.suit == 0) ? GameAssets.cardFaces[1][card.rank]
						: GameAssets.cardFaces[0][card.rank];

				// Ranks 1 to 8 sit 2 units further left than other ranks.
				if (card.rank >= 1 && card.rank <= 8) {
					batch.draw(posX - 14, a, 0.44f, 0.44f, cardTexture);
				} else {
					batch.draw(posX - 12, a, 0.44f, 0.44f, cardTexture);
				}
			} else { // back
				cardTexture = GameAssets.cardSlots[4];
				batch.draw(posX, posY, 0.38f, 0.38f, cardTexture);
			}
		} else {
			if (card.selected) { // front
				batch.draw(posX, posY, 0.48f, 0.48f, GameAssets.cardSlotA);

				a = posY - 27;
				batch.draw(posX + 18, a, 0.5f, 0.5f,
						GameAssets.smallIcons[card.suit]);

				if (drawSuit) {
					batch.draw(posX, posY + 10, 0.4f, 0.4f,
							GameAssets.cardSuitIcons[card.suit]);
				}

				// rank
				cardTexture = (card.suit == 3 || card.suit == 0) ? GameAssets.cardFaces[1][card.rank]
						: GameAssets.cardFaces[0][card.rank];
				batch.draw(posX - 18, a, 0.5f, 0.5f, cardTexture);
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
		GL10 gl = device.getGL();
		drawFrame();

		if (baseOffsetY > 1.5f) {
			float y;

			if (enabled) {
				y = 108;
			} else {
				y = 75;
			}

			// The shaded bar appears only in states 0, 7, 8 and 9, the ones that draw text below.
			if (this.columnCount == 0 || columnCount == 7 || columnCount == 8
					|| columnCount == 9) {
				gl.glColor4f(0.1f, 0.1f, 0.1f, 0.4f);
				batch.begin(GameAssets.logoTex);
				batch.draw(0, y, boardOffsetX, 20f, GameAssets.logoSprite);
				batch.end();
				gl.glColor4f(1, 1, 1, 1);
			}

			// Only the fractional part matters here. Text shows while it is below 0.7, so the
			// message blinks on for 70% of each whole unit.
			float fraction = baseOffsetY - (int) baseOffsetY;

			if (fraction < 0.7f) {
				Resources resources = this.context.getResources();

				String text;

				if (columnCount == 9) {
					text = resources.getString(ResourceIds.stateNineText);
					textRenderer.drawText(0, y, text, 0, 18);
				} else if (columnCount == 7) {
					text = resources.getString(ResourceIds.stateSevenText);
					textRenderer.drawText(0, y, text, 0, 18);
				} else if (columnCount == 8) {
					text = resources.getString(ResourceIds.stateEightText);
					textRenderer.drawText(0, y, text, 0, 18);
				} else if (columnCount == 0 && phase == 4 && !downRequested) {
					// With spareCount at 1 the prompt stays hidden until baseOffsetY passes 2.
					if (board.playerStats.spareCount != 1 || baseOffsetY > 2) {
						text = resources.getString(ResourceIds.turnPromptText);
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

		// Name panels exist only while baseOffsetY is below 2.
		if (baseOffsetY < 2) {
			float b;
			GL10 gl = device.getGL();
			gl.glColor4f(1, 1, 1, 0.7f);

			if (baseOffsetY < 1) {
				// Panels ease in quadratically: b is boardOffsetX at 0, a quarter of it at 0.5,
				// and 0 at 1. They hold still until 1.9, then slide out fast, reaching
				// boardOffsetX again at 2.
				b = boardOffsetX * (1.0f - baseOffsetY) * (1.0f - baseOffsetY);
			} else if (baseOffsetY < 1.9f) {
				b = 0;
			} else {
				b = boardOffsetX * 10.0f * (baseOffsetY - 1.9f);
			}

			batch.begin(GameAssets.logoTex);
			batch.draw(-b - boardOffsetX / 2f, 0, boardOffsetX / 2f, 24,
					GameAssets.logoShadow);
			batch.draw(b + boardOffsetX / 2f, 0, boardOffsetX / 2f, 24,
					GameAssets.logoSprite);
			batch.end();
			gl.glColor4f(1, 1, 1, 1);
			batch.begin(GameAssets.worldTex);
			batch.draw(30 + b, 0, 0.75f, 0.75f,
					GameAssets.worldTiles[board.rivalStats.losses]);
			batch.draw(-30 - b, 0, 0.75f, 0.75f,
					GameAssets.worldTiles[board.playerStats.losses]);
			batch.end();
			textRenderer.drawText(-b - 54f, 0, board.playerStats.playerName, 2,
					20);
			gl.glColor4f(0, 0, 0, 1f);
			textRenderer.drawText(b + 54f, 0, board.rivalStats.playerName, 1,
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

		// Nothing is drawn during the first 0.7 of introTime.
		if (introTime < 0.7f) {
			return;
		}

		float angle = introTime * 180f;
		batch.begin(GameAssets.logoTex);

		if (introTime < 5.5f) {
			// Grows at half rate, so the marker reaches full size at introTime 2.7.
			float progress = (introTime - 0.7f) * 0.5f;

			if (progress > 1f) {
				size = 1;
			} else {
				size = progress;
			}

			float alpha = progress > 0.7f ? 0.7f : progress;
			device.getGL().glColor4f(1, 1, 1, alpha);
			batch.draw(0, 0, boardOffsetX + 1, screenHeight + 1,
					GameAssets.logoShadow);
			batch.end();
			device.getGL().glColor4f(1, 1, 1, 1);
			x = 0;
			y = 0;
		} else if (introTime < 6f) {
			// Move the marker towards its slot while it shrinks
			float progress = introTime - 5.5f;
			x = (-viewWidth + 60) * progress;
			y = columns.slots[this.cardCount].y * progress * 2;
			size = 1 - progress;

			float fade = 1 - progress * 2;
			float alpha = fade > 0.7f ? 0.7f : fade;
			device.getGL().glColor4f(1, 1, 1, alpha);
			batch.draw(0, 0, boardOffsetX + 1, screenHeight + 1,
					GameAssets.logoShadow);
			batch.end();
			device.getGL().glColor4f(1, 1, 1, 1);
		} else {
			// After 6 the marker rests on its slot.
			CardSlot slot = columns.slots[this.cardCount];
			x = slot.x;
			y = slot.y;
		}

		batch.begin(GameAssets.uiTex);
		TextureRegion[] uiSprites = GameAssets.uiSprites;
		batch.draw(x, y, size, size, uiSprites[42]);
		batch.drawSpun(x, y, size, size, 0, angle, uiSprites[43]);

		// The slot badge appears only after the intro ends and the slot is marked.
		if (introTime > 6f && columns.slots[this.cardCount].marked) {
			batch.draw(x + 20, y - 20, 0.6f, 0.6f, uiSprites[44]);
		}

		batch.end();

		// The intro text shows only between 1.5 and 5.5.
		if (introTime > 1.5f && introTime < 5.5f) {
			textRenderer.drawText(0, 70, this.context.getResources().getString(
					ResourceIds.introText), 0, 30);
		}
	}

	void drawNameSlots(float y) {
		int frame;
		int previous;
		String[] names = this.digitLabels;

		if (!animating3) {
			textRenderer.drawText(-55, y, names[board.playerStats.counter], 8,
					24);
		} else {
			if (!fastScroll) {
				animTime += frameDelta * 8;
			} else {
				animTime += frameDelta * 65;
			}

			if (animateForward) {
				textRenderer.drawText(-55, y, names[board.playerStats.counter],
						8, 24);
				// Forward animation steps through panel frames 1 to 5 and stops once animTime
				// reaches 5.
				frame = (int) animTime + 1;

				if (frame > 5) {
					animating3 = false;
					animTime = 0;
				} else {
					batch.begin(GameAssets.animationTex);
					batch.drawTiled(-55, y, 0.4f, 0.4f, 8,
							GameAssets.menuPanels[frame]);
					batch.end();
					previous = board.playerStats.counter - 1;
					// Clamps at counter 0 so names is never indexed at -1.
					if (previous < 0) {
						previous = 0;
					}

					// The outgoing name shows only in frames 1 and 2, shrinking to 0.85 and then
					// 0.4 of its height as it drops.
					if (frame == 1) {
						textRenderer.drawTextScaled(-55, y - 8.5f, names[previous],
								8, 24, 1, 0.85f);
					} else if (frame == 2) {
						textRenderer.drawTextScaled(-55, y - 23, names[previous],
								8, 24, 1, 0.4f);
					}
				}
			} else {
				// Backward animation counts frames 5 down to 1 and records the shown index when it
				// reaches 0.
				frame = 5 - (int) animTime;

				if (frame <= 0) {
					animating3 = false;
					animTime = 0;
					leftShownIndex = board.playerStats.counter;
				}

				textRenderer.drawText(-55, y, names[board.playerStats.counter],
						8, 24);

				if (frame > 0) {
					batch.begin(GameAssets.animationTex);
					batch.drawTiled(-55, y, 0.4f, 0.4f, 8,
							GameAssets.menuPanels[frame]);
					batch.end();
					previous = board.playerStats.counter;
					if (previous < 0) {
						previous = 0;
					}

					if (frame == 1) {
						textRenderer.drawTextScaled(-55, y - 8.5f, names[previous],
								8, 24, 1, 0.85f);
					} else if (frame == 2) {
						textRenderer.drawTextScaled(-55, y - 23, names[previous],
								8, 24, 1, 0.4f);
					}
				}
			}
		}

		if (!isExpanded) {
			textRenderer.drawText(55, y, names[board.rivalStats.counter], 8, 24);
		} else {
			// anchorIndex 52 runs the right-hand animation at 65 per unit of frameDelta instead of
			// 15.
			if (anchorIndex == 52) {
				rightAnimTime += frameDelta * 65;
			} else {
				rightAnimTime += frameDelta * 15;
			}

			if (isYLocked) {
				textRenderer.drawText(55, y, names[board.rivalStats.counter], 8,
						24);
				frame = (int) rightAnimTime + 1;

				if (frame > 5) {
					isExpanded = false;
					rightAnimTime = 0;
				} else {
					batch.begin(GameAssets.animationTex);
					batch.drawTiled(55, y, 0.4f, 0.4f, 8,
							GameAssets.menuPanels[frame]);
					batch.end();

					previous = board.rivalStats.counter - 1;
					if (previous < 0) {
						previous = 0;
					}

					if (frame == 1) {
						textRenderer.drawTextScaled(55, screenHeight - 8.5f,
								names[previous], 8, 24, 1, 0.85f);
					} else if (frame == 2) {
						textRenderer.drawTextScaled(55, screenHeight - 23,
								names[previous], 8, 24, 1, 0.4f);
					}
				}
			} else {
				frame = 5 - (int) rightAnimTime;

				if (frame <= 0) {
					isExpanded = false;
					rightAnimTime = 0;
					lastRowCount = board.rivalStats.counter;
				}

				// Draws lastRowCount, which catches up with the counter only when the animation
				// ends.
				textRenderer.drawText(55, y, names[lastRowCount], 8, 24);

				if (frame > 0) {
					batch.begin(GameAssets.animationTex);
					batch.drawTiled(55, y, 0.4f, 0.4f, 8,
							GameAssets.menuPanels[frame]);
					batch.end();

					previous = board.rivalStats.counter;
					if (previous < 0) {
						previous = 0;
					}

					if (frame == 1) {
						textRenderer.drawTextScaled(55, screenHeight - 8.5f,
								names[previous], 8, 24, 1, 0.85f);
					} else if (frame == 2) {
						textRenderer.drawTextScaled(55, screenHeight - 23,
								names[previous], 8, 24, 1, 0.4f);
					}
				}
			}
		}
	}
}
