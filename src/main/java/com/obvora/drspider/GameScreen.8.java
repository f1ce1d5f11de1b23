package com.obvora.drspider;
import android.view.GestureDetector;
import android.view.View;

import javax.microedition.khronos.opengles.GL10;

import app.core.Card;
import app.core.CardSlot;
import app.core.Missile;
import app.core.Projectile;
import core.SlotLayout;
import engine.AudioPlayer;
import engine.FrameTimer;
import engine.SpriteBatch;
import engine.TextRenderer;

import app.game.GameAssets;
import res.StringIds;

import screen.BaseScreen;

import util.TextUtil;

/**
 * Main game screen: draws the board, the stock and the finished stacks,
 * applies game results and plays the end-of-game fireworks.
 */
public class GameScreen extends BaseScreen implements View.OnTouchListener, GestureDetector.OnGestureListener {
   private int[] frameIds;
   private float fadeAlpha;
   private float dragStartX;
   private int boardFrameId;
   SpiderGame board;
   private float cursorTargetY;
   private float cursorOffsetX;
   private float dragOffsetY2;
   boolean autoPlace;
   private float colSpacing;
   private int rowCount;
   int[] columnOrder;
   private int flashCol;
   float[][] cardOffsets;
   private boolean autoPlay2;
   Missile[] animators;
   Projectile[][] particles;
   private boolean showNotice;
   boolean ready;
   private boolean dragActive2;
   private boolean emptyHintActive;
   boolean isFinished;
   int activeEffects;
   int stage;
   int animTo;
   private int lastSlotV;
   int shortGameCount;
   long startTime;
   String titleText;
   int roundCount;
   int moveIndex;
   float scrollOffset;
   int hintIndex;
   float scrollSpeed;
   int clickCount;
   String statusText;
   private int savedRivalCounter;
   public int resultState;
   private boolean loaded;
   private int[] colHeights;
   private boolean bounceUp;
   int phase;
   private int cardSlotL1;
   private float baseY;
   int selectedIndex;
   private float[] launchTimers;
   private float baseX;
   private float baseY2;
   private float deltaTime;
   private int lineCount;
   boolean menuOpen;
   private float frameDelta;
   private float flashAlpha;
   boolean dirty;
   boolean optionsOpen;
   float baseOffsetY;
   boolean isAnimating2;
   float panelOffset;
   private int pageIndex;
   boolean restarting;
   private float dragDistance;
   boolean saved;
   private float flingSpeed;
   boolean isPaused;
   private boolean animDone;
   float introTime;
   private boolean animFinished;
   private float fadeTimer;
   boolean flingRequested;
   boolean isExiting;
   private float scrollY;
   boolean gameOver;
   private float rowHeight = 22.5F;
   private float cardGap = 30.4F;
   boolean enabled = true;
   private SlotLayout columns = new SlotLayout();
   AudioPlayer audio;
   SpriteBatch batch;
   private FrameTimer cameraProjection;
   float accumulatedTime;
   private float slideOffset;
   private float rotation;
   private float screenHeight;
   private float waveTime;
   TextRenderer textRenderer;

   public void applyMoveResult(int result) {
      // Results only apply during phase 2. Every applied result ends by marking the screen dirty
      // and switching to state 4.
      if (this.phase != 2) return;
      SpiderGame game = this.board;
      game.playerStats.counter = game.getBaseScore();
      this.resultState = 0;
      boolean rivalWin = false;
      boolean playerWin = false;
      switch (result) {
         case 1: playerWin = true; break;
         case 2:
         case 5: rivalWin = true; break;
         case 6:
            game.playerStats.spareCount = 3;
            game.rivalStats.spareCount = 3;
            break;
         case 7:
            // With equal counters, result 7 takes the playerWin branch, which increments
            // gameState.draws and sets spareCount 2. A higher player counter takes the rivalWin
            // branch. Otherwise neither flag is set.
            if (game.playerStats.counter == game.rivalStats.counter) playerWin = true;
            else if (game.playerStats.counter > game.rivalStats.counter) rivalWin = true;
            break;
      }
      int total = game.playerStats.counter + game.rivalStats.counter;
      GameActivity.gameState.moveCount = 0;
      // A negative counter total skips all stats, rating and streak changes. Only the spare counts
      // are set to 3.
      if (total < 0) {
         game.playerStats.spareCount = 3;
         game.rivalStats.spareCount = 3;
      } else {
         int rating = GameActivity.gameState.getRating();
         float ratio = TextUtil.ratio(game.rivalStats.wins, rating);
         float factor = TextUtil.factor(rating);
         if (!this.isFinished) {
            if (playerWin) {
               GameActivity.gameState.draws++;
            } else if (rivalWin) {
               GameActivity.gameState.wins++;
            } else {
               GameActivity.gameState.losses++;
            }
         }
         // Only non-finished, online games with a counter total of 0 or 1 that do not take the
         // playerWin branch count as short games.
         if (!playerWin && !this.isFinished && !GameActivity.offlineMode && total < 2) {
            this.shortGameCount++;
         }
         if (playerWin) {
            GameActivity.gameState.addStat(1);
            game.playerStats.spareCount = 2;
            game.rivalStats.spareCount = 2;
         } else if (rivalWin) {
            GameActivity.gameState.addStat(2);
            game.playerStats.spareCount = 0;
            game.rivalStats.spareCount = 1;
            // Gain for a rival win: factor * (1 - ratio), halved from rating 12000, then reduced
            // by 10 from 11000 and by a further 8 from 10000, so the top band loses 18 after
            // halving. Example: factor 40, ratio 0.25 gives 30; at rating 12500 that becomes 15 -
            // 10 - 8 = -3, which is then raised to 1.
            int delta = (int) (factor * (1.0F - ratio));
            if (rating >= 12000) delta /= 2;
            if (rating >= 11000) delta -= 10;
            if (rating >= 10000) delta -= 8;
            if (delta < 1) delta = 1;
            if (this.isFinished) delta = 0;
            game.playerStats.setTimeValue(delta);
            GameActivity.gameState.rating += delta;
            // Streak changes sign on the first result against it: it is reset to +1 (or -1 below)
            // rather than counting from the opposite side.
            if (GameActivity.gameState.streak < 0) GameActivity.gameState.streak = 1;
            else GameActivity.gameState.streak++;
         } else {
            GameActivity.gameState.addStat(3);
            game.playerStats.spareCount = 1;
            game.rivalStats.spareCount = 0;
            // Loss for the remaining outcome: factor * ratio, forced to 1 below rating 6000 and
            // never under 1, except that it is 0 below rating 1000. An isFinished game always
            // moves the rating by 0.
            int delta = (int) (factor * ratio);
            if (rating < 6000) {
               delta = 1;
            }
            if (delta < 1) delta = 1;
            if (rating < 1000) delta = 0;
            if (this.isFinished) delta = 0;
            game.playerStats.setTimeValue(-delta);
            GameActivity.gameState.rating -= delta;
            if (GameActivity.gameState.streak > 0) GameActivity.gameState.streak = -1;
            else GameActivity.gameState.streak--;
         }
         this.refreshState();
         this.isAnimating2 = true;
         this.flingRequested = true;
         this.titleText = Integer.toString(game.playerStats.losses);
         this.startTime = GameActivity.gameState.getRating();
      }
      this.dirty = true;
      this.setState(4);
   }

   public void setPendingMove(byte value) {
      // While paused the value goes straight onto the board. Otherwise it is kept in
      // savedRivalCounter.
      if (GameActivity.paused) {
         this.board.rivalStats.counter = value;
      } else {
         this.savedRivalCounter = value;
      }
   }

   void updateColumns() {
      if (this.bounceUp) {
         // Eases baseY toward -20 with an extra +1.5 per frame. It snaps to -20 once it
         // overshoots, and then the downward phase (easing to -40 with -0.5) takes over.
         this.baseY += (-20.0F - this.baseY) * this.frameDelta * 9.0F + 1.5F;
         if (this.baseY > -20.0F) {
            this.baseY = -20.0F;
            this.bounceUp = false;
         }
      } else {
         this.baseY += (-40.0F - this.baseY) * this.frameDelta * 9.0F - 0.5F;
         if (this.baseY < -40.0F) this.baseY = -40.0F;
      }
      // Fireworks run in every phase except phase 4 with spare cards left.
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
               switch (this.colHeights[1]) {
                  case 0: threshold = 1.2F; velocityY = 200; velocityX = 100; break;
                  case 1: threshold = 1.8F; spread = 0.4F; break;
                  case 2: threshold = 0.6F; velocityY = 200; break;
                  case 3: threshold = 1.2F; velocityX = 100; spread = 0.4F; break;
                  default: spread = lastSpread; velocityX = lastVelocityX; velocityY = lastVelocityY; break;
               }
            } else {
               switch (this.colHeights[0]) {
                  case 0: threshold = 1.0F; lastSpread = 0.4F; lastVelocityX = -100; lastVelocityY = -200; break;
                  case 1: threshold = 1.5F; lastSpread = 0.2F; lastVelocityX = 100; lastVelocityY = 200; break;
                  case 2: threshold = 1.0F; lastSpread = 0.4F; lastVelocityX = 100; lastVelocityY = -200; break;
                  case 3: threshold = 0.8F; lastSpread = 0.2F; lastVelocityX = -100; lastVelocityY = 200; break;
               }
               spread = lastSpread;
               velocityX = lastVelocityX;
               velocityY = lastVelocityY;
            }
            // Each side fires at most 4 bursts of 200 particles. colHeights counts the bursts, and
            // launchTimers sets the interval between them. particles and frameIds need at least
            // 200 entries per side.
            if (this.colHeights[col] < 4) {
               float[] timers = this.launchTimers;
               if ((timers[col] += this.deltaTime) > threshold) {
                  timers[col] = 0.0F;
                  for (int i = 0; i < 200; i++) {
                     this.particles[col][i].launch(velocityX, velocityY, true, (short) GameActivity.random.nextInt(5), i, spread, this.frameIds[i]);
                  }
                  int[] heights = this.colHeights;
                  heights[col]++;
                  GameAssets.playSound(11);
               }
            }
            // Particles only move once more than 0.5 s has accumulated in baseOffsetY.
            if (this.colHeights[col] < 5 && this.baseOffsetY > 0.5F) {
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
      if (this.textRenderer != null) {
         this.textRenderer.release();
      }
      if (this.batch != null) {
         this.batch.texture = null;
      }
   }

   @Override
   public void render(float dt) {
      int fc = this.cameraProjection.frameCount;
      // From a frameCount of 55 up, a fixed step of 1 / frameCount is used instead of the measured
      // dt. For example, 60 gives about 0.0167.
      if (fc < 55) {
         this.frameDelta = dt;
      } else {
         this.frameDelta = 1.0F / (float) fc;
      }
      this.deltaTime = dt;
      // Clamped to 0.1 so that a long stall advances the burst timers by at most 0.1 s.
      if (this.deltaTime > 0.1F) {
         this.deltaTime = 0.1F;
      }
      this.accumulatedTime += dt;
      this.baseOffsetY += dt;
      GL10 gl = this.glGraphics.getGL();
      gl.glClear(16640);
      // Set after the clear, so the colour applies to the next frame's clear.
      gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      if (this.autoPlace) {
         this.processPendingAction();
      }
      switch (this.phase) {
         case 0:
            this.handleIdleTimer();
            this.drawTitle();
            break;
         case 1:
            this.handleButtonPress();
            this.refreshLayout();
            if (this.fadeAlpha < 1.0F) {
               this.drawMenu();
            }
            break;
         case 2:
            this.updateGameState();
            this.drawScrollingPanels();
            if (this.fadeAlpha < 1.0F) {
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
            if (this.fadeAlpha > 0.0F) {
               this.drawBoard();
            }
            this.drawMenu();
            break;
         case 10:
            this.handleOptionTap();
            this.drawQuitDialog();
            break;
      }
      if (this.autoPlace) {
         this.drawDropHighlight();
      }
      if (this.isPaused) {
         this.introTime += this.deltaTime;
         this.drawIntro();
      }
      // Consumes the pending flag on the slot. If the intro is showing, it also ends the intro and
      // starts the exit.
      if (this.columns != null && this.clickCount >= 100) {
         CardSlot frame = this.columns.slots[this.cardSlotL1];
         if (frame.pending) {
            frame.pending = false;
            if (this.isPaused) {
               this.isPaused = false;
               this.isExiting = true;
            }
         }
      }
      // Shows the game-over screen once and resets the trigger.
      if (this.lastSlotV > 0) {
         this.lastSlotV = 0;
         this.showGameOver();
      }
      this.cameraProjection.apply();
   }

   @Override
   public void resume() {
      if (this.enabled) {
         this.audio.resume();
      } else {
         this.audio.pause();
      }
      // Re-enables GL_TEXTURE_2D and GL_BLEND with (GL_ONE, GL_ONE_MINUS_SRC_ALPHA) blending on
      // every resume. The renderer and batch texture are dropped so that they are bound again.
      this.glGraphics.getGL().glEnable(3553);
      this.glGraphics.getGL().glEnable(3042);
      this.glGraphics.getGL().glBlendFunc(1, 771);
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

   void drawBoard() {
      float scale;
      if (this.enabled) {
         scale = 0.38F;
      } else {
         scale = 0.48F;
      }

      this.drawBackgroundTiles(GameAssets.backgroundTex, 0, 0.0F);

      float columnTopY;
      if (this.enabled) {
         columnTopY = -this.screenHeight + 110.0F;
      } else {
         columnTopY = -this.screenHeight + 60.0F;
      }

      // One stock pile is drawn per remaining deal, offset 10 px to the left each. One fewer is
      // drawn while a deal is finishing.
      int remaining = 5 - this.board.dealsUsed;
      CardSlot stack = this.columns.slots[this.boardFrameId];

      this.batch.bindTexture(GameAssets.cardTex);

      if (this.animFinished) {
         --remaining;
      }

      for (int i = 0; i < remaining; ++i) {
         this.batch.draw((float) stack.x - (float) (i * 10), (float) stack.y, scale, scale, GameAssets.cardSlots[4]);
      }

      int r;
      Card card;
      float animX;
      float animY;
      // The stock hint only shows when no animator is running.
      if (this.dragActive2 && this.activeEffects == this.animTo && !this.animators[0].launched && !this.animators[1].launched) {
         float alpha = this.dragDistance;
         // blinking: shown while the fractional part of the timer is above 0.3
         if (alpha - (float) ((int) alpha) > 0.3F) {
            float t = scale / 0.5F;

            this.batch.flush();
            this.batch.bindTexture(GameAssets.uiTex);

            this.batch.draw(
               (float) stack.x - (float) (remaining * 10) + 10.0F,
               (float) stack.y - t * 37.0F,
               scale, scale, GameAssets.uiSprites[1]);

            this.batch.draw(
               (float) stack.x - (float) (remaining * 10) + 10.0F,
               (float) stack.y - t * 1.0F,
               scale, scale, GameAssets.uiSprites[2]);

            this.batch.draw(
               (float) stack.x - (float) (remaining * 10) + 10.0F,
               (float) stack.y + t * 35.0F,
               scale, scale, GameAssets.uiSprites[3]);

            this.batch.flush();
            this.batch.bindTexture(GameAssets.cardTex);
         }
      }

      int c;
      for (c = 0; c < 8; ++c) {
         card = this.board.stacks[c][0];
         if (card != null) {
            // Drawing stops at the set that a type-15 animation is still carrying to the finished
            // area.
            if (this.animators[0].launched && this.animators[0].type == 15 && c == this.board.completedSets - 1) {
               break;
            }
            // Finished sets are laid out horizontally 30 px apart in one layout and vertically
            // rowHeight apart in the other.
            if (this.enabled) {
               animX = this.baseX + (float) (c * 30);
               animY = this.baseY2;
            } else {
               animX = this.baseX;
               animY = this.baseY2 + (float) c * this.rowHeight;
            }
            this.drawCard(card, animX, animY);
         }
      }

      for (c = 0; c < 10; ++c) {
         stack = this.columns.slots[this.columnOrder[c]];
         this.batch.draw(stack.x, columnTopY, scale, scale, GameAssets.cardSlotB);

         // A column is drawn top-down up to 80 cards. Drawing stops at the first gap, at the held
         // card (held cards follow the cursor), and at cards that a landed animator is drawing.
         for (int h = 0; h < 80; ++h) {
            card = this.board.columns[c][h];
            if (card == null) {
               break;
            }
            if (this.board.holding && this.board.selColumn == c && this.board.selRow == h) {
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

            // Cards of column rowCount - 10 from row flashCol down are drawn in full, shifted by
            // colSpacing.
            if (this.autoPlay2 && c == this.rowCount - 10 && h >= this.flashCol) {
               this.drawCard(card, (float) stack.x + this.colSpacing, animY);
               continue;
            }

            // The top card is covered only while the deal animation is running and not yet
            // finished.
            if (h == this.board.getColumnHeight(c) - 1) {
               if (this.animDone && !this.animFinished) {
                  continue;
               }
               skip = true;
            } else if (this.animators[0].launched || this.animators[1].launched) {
               if (this.animators[0].launched) {
                  // A card right above the first card an animator carries is drawn in full.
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
            } else if (this.board.holding) {
               if (this.board.selColumn == c && this.board.selRow - 1 == h) {
                  skip = true;
               }
            } else if (this.animDone && h == this.board.getColumnHeight(c) - 2) {
               skip = true;
            }

            this.drawCardBody(card, (float) stack.x, animY, skip);
         }
      }

      if (this.animDone) {
         for (c = 0; c < 10; ++c) {
            stack = this.columns.slots[this.columnOrder[c]];
            int h = this.board.getColumnHeight(c) - 1;
            // An empty column stops the dealt-card drawing for it and every later column.
            if (h == -1) {
               break;
            }
            // The card being dealt to column c is deck entry 10 * dealsUsed + 54 + c. For example,
            // dealsUsed 1 and column 3 give entry 67.
            if (this.animFinished) {
               card = (Card) this.board.deck.get(10 * this.board.dealsUsed + 54 + c);
               animY = (float) (stack.y + stack.height) - this.cardGap + this.rowHeight;
            } else {
               card = this.board.columns[c][h];
               animY = (float) (stack.y + stack.height) - this.cardGap;
            }
            animX = (float) stack.x - (float) this.columns.slots[this.boardFrameId].x
                    + (float) ((5 - this.board.dealsUsed) * 10);
            float motionY = animY - (float) this.columns.slots[this.boardFrameId].y;
            // Each column lags the previous one by 1. For example, flashAlpha -2.5 leaves columns
            // 0-2 at 0 (drawn face-up in place), puts column 3 halfway toward the stock (0.5), and
            // stops the loop at column 4 (1.5). Later columns are not drawn.
            float slotScale = this.animFinished ? this.flashAlpha : this.flashAlpha + (float) c;
            if (slotScale > 1.0F) {
               break;
            }
            if (slotScale < 0.0F) slotScale = 0.0F;
            // At 0 the card sits on its column and at 1 it sits on the top stock card. Values in
            // between interpolate linearly.
            animX *= slotScale;
            motionY *= slotScale;
            if (slotScale > 0.0F) {
               this.batch.draw((float) stack.x - animX, animY - motionY, scale, scale, GameAssets.cardSlots[4]);
            } else {
               this.drawCardBody(card, (float) stack.x - animX, animY - motionY, true);
            }
         }
      }

      float startX;
      if (this.board.holding) {
         // Held cards are drawn from selRow down at the cursor position, rowHeight apart.
         for (r = this.board.selRow; r < 80; ++r) {
            card = this.board.columns[this.board.selColumn][r];
            if (card == null) {
               break;
            }
            startX = this.dragStartX - this.cursorOffsetX;
            float dragY = this.cursorTargetY - this.dragOffsetY2 + (float) (r - this.board.selRow) * this.rowHeight;
            this.drawCard(card, startX, dragY);
         }
      } else {
         this.drawColumn(this.animators[0]);
         this.drawColumn(this.animators[1]);
      }

      this.batch.flush();

      // These blinking markers appear only over empty columns.
      if (this.emptyHintActive) {
         float alpha = this.flingSpeed;
         if (alpha - (float) ((int) alpha) > 0.3F) {
            float t = scale / 0.5F;
            this.batch.bindTexture(GameAssets.uiTex);
            for (int c2 = 0; c2 < 10; ++c2) {
               if (this.board.columns[c2][0] == null) {
                  stack = this.columns.slots[this.columnOrder[c2]];
                  this.batch.draw((float) stack.x + 0.5F, columnTopY - t * 37.0F,
                          scale, scale, GameAssets.uiSprites[1]);
                  this.batch.draw((float) stack.x + 0.5F, columnTopY - 1.0F,
                          scale, scale, GameAssets.uiSprites[2]);
                  this.batch.draw((float) stack.x + 0.5F, t * 35.0F + columnTopY,
                          scale, scale, GameAssets.uiSprites[3]);
               }
            }
            this.batch.flush();
         }
      }

      if (this.showNotice) {
         // The notice is cleared for good once animator 0 launches.
         if (!this.animators[0].launched) {
            this.textRenderer.paint.setFakeBoldText(true);
            this.textRenderer.drawText(0.0F, this.screenHeight - 150.0F,
                    this.context.getString(StringIds.notice));
            this.textRenderer.paint.setFakeBoldText(false);
         } else {
            this.showNotice = false;
         }
      }
   }

}
