package com.obvora.drspider;

import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.View;

import javax.microedition.khronos.opengles.GL10;

import app.game.GameAssets;
import app.game.MoveHistory;
import app.game.ResourceIds;
import app.core.CardSlot;
import app.core.SlotPool;
import r0.FontRenderer;
import r0.SpriteBatch;

import s0.BaseScreen;

public class GameScreen extends BaseScreen implements View.OnTouchListener, GestureDetector.OnGestureListener {
	boolean menuOpen;
	private float scrollY;
	private float menuSlideFactor;
	private float clipOffset;
	private int boardFrameId;
	SpiderGame board;
	private int suit1Slot;
	private int suit2Slot;
	private int suit4Slot;
	boolean autoPlace;
	private int autoOrientationSlot;
	private int portraitSlot;
	private int landscapeSlot;
	private int drawSlot;
	float[][] cardOffsets;
	private StringBuffer sb;
	private boolean highlighted;
	private int lastIndex;
	private float touchX;
	int clickCount;
	private float touchY;
	int rowNumber;
	String[] labels;
	String footerText;
	private int[] slotIds;
	int phase;
	private int menuState;
	private float scrollVelocity;
	private int pressedSlot;
	private float scrollStartY;
	private float animTime;
	boolean paused;
	private float musicSwitchPos;
	private float effectSwitchPos;
	float fadeAlpha;
	private float drawSwitchPos;
	private int musicSlot;
	private int effectSlot;
	private int secondBarButtonId;
	private boolean animFinished;
	private float pressX;
	private int bottomBarId;
	private boolean animating3;
	boolean dragging;
	private boolean animateForward;
	boolean dragRight;
	boolean dragDown;
	private float pressY;
	boolean flingRequested;
	int lastZone;
	private float cardGap = 22.5F;
	private float cardGapSmall = 22.5F * 0.1F;
	private float cardTopMargin = 30.4F;
	private SlotPool columns = new SlotPool();
	SpriteBatch batch;
	private float boardOffsetX;
	private float boardHeight;
	private float viewHeight;
	FontRenderer textRenderer;

	private void drawMenu() {
		final float startY = boardHeight * menuSlideFactor;
		final GL10 gl = device.getGL();
		final Resources res = activity.getResources();
		// The scroll offset is clamped to the range clipOffset..0, so the menu cannot scroll past
		// either end. startY then slides the whole menu with menuSlideFactor.
		float dx = scrollY;
		if (dx < clipOffset)
			dx = clipOffset;
		else if (dx > 0f)
			dx = 0f;
		dx += startY;
		final float startX = -viewHeight + 230f + dx;
		final float buttonLeft = -boardOffsetX + 50f;
		final float textLeft = -boardOffsetX + 60f;
		drawBackgroundTiles(GameAssets.optionTex, 1, startY);
		batch.draw(buttonLeft, -viewHeight + 120f + dx, 0.7f, 0.7f, GameAssets.optionRegions[10]);
		batch.draw(0f, -viewHeight + 160f + dx, 20f, 1f, GameAssets.optionRegions[3]);
		batch.draw(buttonLeft, startX + 105f, 2f, 25f, GameAssets.optionRegions[1]);
		batch.draw(buttonLeft, startX + 175f, 2f, 25f, GameAssets.optionRegions[1]);
		batch.draw(buttonLeft, startX + startY, 2f, 42f, GameAssets.optionRegions[1]);
		CardSlot c = columns.slots[musicSlot];
		batch.draw(buttonLeft, c.y - 80f + startY, 0.7f, 0.7f, GameAssets.optionRegions[2]);
		batch.draw(0f, c.y - 40f + startY, 20f, 1f, GameAssets.optionRegions[3]);
		batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
		c = columns.slots[effectSlot];
		batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
		c = columns.slots[suit1Slot];
		batch.draw(buttonLeft, c.y - 80f + startY, 0.7f, 0.7f, GameAssets.optionRegions[7]);
		batch.draw(0f, c.y - 40f + startY, 20f, 1f, GameAssets.optionRegions[3]);
		batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
		c = columns.slots[suit2Slot];
		batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
		c = columns.slots[suit4Slot];
		batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
		c = columns.slots[drawSlot];
		batch.draw(buttonLeft, c.y - 80f + startY, 0.7f, 0.7f, GameAssets.optionRegions[7]);
		batch.draw(0f, c.y - 40f + startY, 20f, 1f, GameAssets.optionRegions[3]);
		batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
		if (!autoPlace) {
			c = columns.slots[autoOrientationSlot];
			batch.draw(buttonLeft, c.y - 80f + startY, 0.7f, 0.7f, GameAssets.optionRegions[14]);
			batch.draw(0f, c.y - 40f + startY, 20f, 1f, GameAssets.optionRegions[3]);
			batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
			c = columns.slots[portraitSlot];
			batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
			c = columns.slots[landscapeSlot];
			batch.draw(buttonLeft, c.y + startY, 2f, 15f, GameAssets.optionRegions[1]);
		}
		c = columns.slots[bottomBarId];
		if (c.visible) {
			// A pressed button is drawn 3 units down and right to look pushed in. Its label at 165
			// uses the same shift so the two stay aligned.
			float ofx = c.pressed ? 3f : 0f;
			batch.draw(c.x + ofx, c.y + startY + ofx, 0.5f, 0.5f, GameAssets.optionRegions[11]);
		}
		c = columns.slots[secondBarButtonId];
		if (c.visible) {
			float ofx = c.pressed ? 3f : 0f;
			batch.draw(c.x + ofx, c.y + startY + ofx, 0.5f, 0.5f, GameAssets.optionRegions[13]);
		}
		// The option batch has to be ended before begin is called with another texture. The
		// profile text that follows is drawn outside any batch.
		batch.end();
		batch.begin(GameAssets.worldTex);
		batch.drawAnchored(-boardOffsetX + 60f, startX - 30f, 0.6f, 0.6f, 1,
				GameAssets.worldTiles[board.playerStats.losses]);
		batch.end();
		// glColor4f tints everything drawn after it, so each tinted block is followed by a reset
		// to white.
		gl.glColor4f(0.917647058823529f, 0.917647058823529f, 0.917647058823529f, 1f);

		int profileScore = GameActivity.gameState.getScore();
		int levelIndex = levelFromScore(profileScore);
		textRenderer.drawText(-boardOffsetX + 95f, startX - 30f, labels[levelIndex], 1, 22);
		sb.setLength(0);
		sb.append(res.getString(ResourceIds.scoreLabel));
		sb.append(" ");
		// The stored score is shown divided by 10.
		sb.append((profileScore / 10));
		textRenderer.drawText(-boardOffsetX + 60f, startX + 2f, sb.toString(), 1, 22);
		textRenderer.drawText(-boardOffsetX + 60f, startX + 32f, board.playerStats.playerName, 1, 22);
		gl.glColor4f(216f/255f,169f/255f,85f/255f,1f);
		textRenderer.paint.setFakeBoldText(true);
		textRenderer.drawText(textLeft, startX + 90f, res.getString(ResourceIds.firstStatsTitle), 1, 22);
		textRenderer.drawText(textLeft, startX + 160f, res.getString(ResourceIds.secondStatsTitle), 1, 22);
		textRenderer.paint.setFakeBoldText(false);
		gl.glColor4f(1f, 1f, 1f, 1f);
		textRenderer.drawText(textLeft, startX + 120f, board.playerStats.firstStatsText, 1, board.playerStats.fontSize);
		textRenderer.drawText(textLeft, startX + 190f, board.playerStats.secondStatsText, 1, board.playerStats.fontSize);
		c = columns.slots[bottomBarId];
		if (c.visible) {
			float ofx = c.pressed ? 3f : 0f;
			textRenderer.drawText(c.x + ofx, c.y + startY + ofx + 45f, res.getString(ResourceIds.firstBarButtonLabel), 0, 18);
		}
		c = columns.slots[secondBarButtonId];
		if (c.visible) {
			float ofx = c.pressed ? 3f : 0f;
			textRenderer.drawText(c.x + ofx, 45f + (c.y + startY + ofx), res.getString(ResourceIds.secondBarButtonLabel), 0, 18);
		}
		batch.begin(GameAssets.optionTex);
		c = columns.slots[effectSlot];
		batch.draw(boardOffsetX - 60f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[4]);
		c = columns.slots[musicSlot];
		batch.draw(boardOffsetX - 60f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[4]);
		c = columns.slots[drawSlot];
		batch.draw(boardOffsetX - 60f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[4]);
		batch.end();
		textRenderer.paint.setFakeBoldText(true);
		gl.glColor4f(216f/255f,169f/255f,85f/255f,1f);
		c = columns.slots[musicSlot];
		textRenderer.drawText(boardOffsetX - 78f, c.y + startY, "ON", 0, 14);
		c = columns.slots[effectSlot];
		textRenderer.drawText(boardOffsetX - 78f, c.y + startY, "ON", 0, 14);
		c = columns.slots[drawSlot];
		textRenderer.drawText(boardOffsetX - 78f, c.y + startY, "ON", 0, 14);
		gl.glColor4f(60f/255f,65f/255f,79f/255f,1f);
		c = columns.slots[musicSlot];
		textRenderer.drawText(boardOffsetX - 42f, c.y + startY, "OFF", 0, 14);
		c = columns.slots[effectSlot];
		textRenderer.drawText(boardOffsetX - 42f, c.y + startY, "OFF", 0, 14);
		c = columns.slots[drawSlot];
		textRenderer.drawText(boardOffsetX - 42f, c.y + startY, "OFF", 0, 14);
		gl.glColor4f(1f, 1f, 1f, 1f);
		textRenderer.paint.setFakeBoldText(false);
		batch.begin(GameAssets.optionTex);
		c = columns.slots[musicSlot];
		// The knob slides 44 units between its two ends. A position of 0 draws it at boardOffsetX
		// - 82 and a position of 1 at boardOffsetX - 38.
		batch.draw(boardOffsetX - 82f + musicSwitchPos * 44f, c.y + startY, 0.7f, 0.7f,
				GameAssets.optionRegions[GameActivity.gameState.musicOn ? 5 : 6]);
		c = columns.slots[effectSlot];
		batch.draw(boardOffsetX - 82f + effectSwitchPos * 44f, c.y + startY, 0.7f, 0.7f,
				GameAssets.optionRegions[GameActivity.gameState.effectOn ? 5 : 6]);
		c = columns.slots[drawSlot];
		// Here the region choice is reversed from music and effect: region 6 is drawn when
		// unrestrictedDeal is true.
		batch.draw(boardOffsetX - 82f + drawSwitchPos * 44f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[GameActivity.gameState.unrestrictedDeal ? 6 : 5]);
		c = columns.slots[suit1Slot];
		batch.draw(boardOffsetX - 70f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[(GameActivity.gameState.suitCount == 1) ? 9 : 8]);
		c = columns.slots[suit2Slot];
		batch.draw(boardOffsetX - 70f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[(GameActivity.gameState.suitCount == 2) ? 9 : 8]);
		c = columns.slots[suit4Slot];
		batch.draw(boardOffsetX - 70f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[(GameActivity.gameState.suitCount == 4) ? 9 : 8]);
		// The orientation rows are drawn, outlined and labelled only when autoPlace is false. All
		// three places check the same flag, so they must stay in step.
		if (!autoPlace) {
			c = columns.slots[autoOrientationSlot];
			batch.draw(boardOffsetX - 70f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[(GameActivity.gameState.orientation == 0) ? 9 : 8]);
			c = columns.slots[portraitSlot];
			batch.draw(boardOffsetX - 70f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[(GameActivity.gameState.orientation == 1) ? 9 : 8]);
			c = columns.slots[landscapeSlot];
			batch.draw(boardOffsetX - 70f, c.y + startY, 0.7f, 0.7f, GameAssets.optionRegions[(GameActivity.gameState.orientation == 2) ? 9 : 8]);
		}
		batch.end();
		gl.glColor4f(0.917647058823529f, 0.917647058823529f, 0.917647058823529f, 1f);
		textRenderer.paint.setFakeBoldText(true);
		textRenderer.drawText(-boardOffsetX + 80f, -viewHeight + 120f + dx, "Profile", 1, 27);
		c = columns.slots[musicSlot];
		textRenderer.drawText(-boardOffsetX + 80f, c.y - 80f + startY, "Sound", 1, 27);
		c = columns.slots[suit1Slot];
		textRenderer.drawText(-boardOffsetX + 80f, c.y - 80f + startY, "Suit", 1, 27);
		c = columns.slots[drawSlot];
		textRenderer.drawText(-boardOffsetX + 80f, c.y - 80f + startY, "Draw", 1, 27);
		if (!autoPlace) {
			c = columns.slots[autoOrientationSlot];
			textRenderer.drawText(-boardOffsetX + 80f, c.y - 80f + startY, "Orientation", 1, 27);
		}
		textRenderer.paint.setFakeBoldText(false);
		c = columns.slots[musicSlot];
		textRenderer.drawText(textLeft, c.y + startY, "Music", 1, 27);
		c = columns.slots[effectSlot];
		textRenderer.drawText(textLeft, c.y + startY, "Effect", 1, 27);
		c = columns.slots[suit1Slot];
		textRenderer.drawText(textLeft, c.y + startY, "1 Suit", 1, 27);
		c = columns.slots[suit2Slot];
		textRenderer.drawText(textLeft, c.y + startY, "2 Suit", 1, 27);
		c = columns.slots[suit4Slot];
		textRenderer.drawText(textLeft, c.y + startY, "4 Suit", 1, 27);
		c = columns.slots[drawSlot];
		textRenderer.drawText(textLeft, c.y + startY, "UnrestrictedDeal", 1, 27);
		if (!autoPlace) {
			c = columns.slots[autoOrientationSlot];
			textRenderer.drawText(textLeft, c.y + startY, "Auto", 1, 27);
			c = columns.slots[portraitSlot];
			textRenderer.drawText(textLeft, c.y + startY, "Portrait", 1, 27);
			c = columns.slots[landscapeSlot];
			textRenderer.drawText(textLeft, c.y + startY, "Landscape", 1, 27);
		}
		gl.glColor4f(1f, 1f, 1f, 1f);
		batch.begin(GameAssets.optionTex);
		batch.draw(0f, -viewHeight + 30f + startY, boardOffsetX + 1f, 35f, GameAssets.optionRegions[1]);
		batch.draw(-boardOffsetX + 40f, -viewHeight + 32f + startY, 0.7f, 0.7f, GameAssets.optionRegions[0]);
		batch.end();
		batch.begin(GameAssets.uiTex);
		batch.draw(boardOffsetX - 50f, -viewHeight + 32f + startY, 0.7f, 0.7f, GameAssets.sprites[9]);
		batch.end();
		gl.glColor4f(0.917647058823529f, 0.917647058823529f, 0.917647058823529f, 1f);
		textRenderer.paint.setFakeBoldText(true);
		textRenderer.drawText(-boardOffsetX + 70f, -viewHeight + 32f + startY, "Option", 1, 34);
		textRenderer.paint.setFakeBoldText(false);
		gl.glColor4f(1f, 1f, 1f, 1f);
	}

	private float bottomCardY(final CardSlot slot, final boolean compact, final int column, final int row) {
		// Row 0, or a column with no cards, puts the next card at the slot's own y.
		if (row - 1 >= 0) {
			int last = board.columnLength(column) - 1;
			// With two or more cards, the next card goes below the slot's bottom edge. With
			// exactly one card, it goes one gap below the slot top.
			if (last - 1 >= 0) {
				float gap = compact ? cardGapSmall : cardGap;
				return slot.y + slot.height - cardTopMargin + gap;
			}
			if (last == 0) {
				float gap = compact ? cardGapSmall : cardGap;
				return slot.y + gap;
			}
		}
		return slot.y;
	}

	private float cardPositionY(final CardSlot slot, final int column, final int row) {
		int previous = row - 1;
		float y;
		// The first card sits at the slot top. Every later card is placed relative to the stored
		// offset of the card above it.
		if (previous < 0) {
			y = slot.y - slot.height + cardTopMargin;
		} else {
			float base = slot.y - slot.height + cardTopMargin + cardOffsets[column][previous];
			// A face-down card above leaves only a tenth of the gap (2.25 instead of 22.5).
			// Compact columns shrink either gap to 70%, giving 15.75 or 1.575.
			float gap = board.cards[column][previous].faceUp ? cardGap : cardGapSmall;
			if (isCompactColumn(column))
				gap = gap * 0.7f;
			y = base + gap;
		}
		return y;
	}

	private void replayMoves(final int moveCount) {
		// Replay always starts from the initial layout, so the moves are applied in their recorded
		// order on top of it.
		board.resetBoard();
		MoveHistory history = board.moveHistory;
		for (int i = 0; i < moveCount; i++) {
			// each recorded move packs source, target and row into decimal digit groups
			int move = history.moves[i];
			// Worked example: move 121503000 gives from = 12 - 1 = 11, to = 15 and row = 3 - 1 =
			// 2. That is not a deal or a completed stack, so after removing the offset of 10 it
			// moves the cards from column 1, row 2 onto column 5.
			int from = move / 10000000 - 1;
			int to = move % 10000000 / 100000;
			int row = move % 100000 / 1000 - 1;
			// A stored source group of 2 marks a stock deal. A source of 10 or more with a target
			// below 10 marks a completed stack. Anything else is a card move whose column numbers
			// carry an offset of 10.
			if (from == 1) {
				board.dealStock(false);
			} else if (from >= 10 && to < 10) {
				board.completeStack(false);
			} else {
				from -= 10;
				board.selectCards(from, row);
				to -= 10;
				board.moveSelection(to, false);
				board.finishMove();
			}
		}
		// The count is set after the loop, so it ends at moveCount whatever the replayed calls did
		// to it. A negative count replays nothing and clamps to 0.
		MoveHistory current = board.moveHistory;
		current.count = moveCount;
		if (moveCount < 0)
			current.count = 0;
	}

	private void drawDropHighlight() {
		if (board == null) {
			return;
		}
		if (phase == 0)
			return;
		if (lastIndex == boardFrameId) {
			// The deal marker steps 10 units left for each deal still unused. For example, 2 deals
			// used gives 3 steps, or 30 units. Once the deal animation has finished, one step
			// fewer is used.
			int dealsSinceDraw = 5 - board.dealsUsed;
			if (animFinished)
				dealsSinceDraw--;
			final CardSlot dealSlot = columns.slots[boardFrameId];
			touchX = dealSlot.x - dealsSinceDraw * 10;
		}
		batch.begin(GameAssets.cardTex);
		batch.draw(touchX + 18f, touchY + 15f, 0.3f, 0.3f, GameAssets.selectionIcons[highlighted ? 1 : 0]);
		batch.end();
	}

	public void advanceTurn() {
		// Counter syncing and its animation apply only to fixed deals.
		if (!board.fixedDeal)
			return;
		if (board.playerStats.counter < board.completedSets) {
			board.playerStats.counter = board.completedSets;

			animating3 = true;
			animateForward = true;
		} else if (board.playerStats.counter > board.completedSets) {
			// The old counter is kept before it is overwritten, so the backward animation knows
			// where it starts.
			lastZone = board.playerStats.counter;
			board.playerStats.counter = board.completedSets;
			animating3 = true;
			animateForward = false;
		} else
			return;
		animTime = 0;
		rowNumber = board.completedSets;
		clickCount = 1;
	}
}
