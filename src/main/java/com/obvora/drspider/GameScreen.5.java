package com.obvora.drspider;

import android.view.GestureDetector;
import android.view.View;

import app.core.Card;
import app.core.CardSlot;
import app.core.Missile;
import app.core.SlotIndices;
import app.core.SlotPool;
import app.game.GameAssets;
import app.screen.BaseScreen;

public class GameScreen extends BaseScreen implements View.OnTouchListener, GestureDetector.OnGestureListener {

	boolean gameOver;
	int lastRowCount;
	private int clearButtonId;
	private int foundationPileId;
	private float dragStartX;
	boolean paused;
	private float flashFlipX;
	boolean ended;
	private float cursorTargetX;
	private int boardFrameId;
	Board board;
	private float cursorTargetY;
	Board backupState;
	private float cursorOffsetX;
	private float dragOffsetY2;
	boolean autoPlace;
	private float shakeOffset;
	private float flashTime;
	private int flashCol;
	int[] columnOrder;
	private int flashRow;
	float[][] cardOffsets;
	private boolean dragActive;
	Missile[] animators;
	private boolean checkPending;
	private boolean hintRequested;
	private boolean isAnimating2;
	private boolean isMoving;
	private boolean dragActive2;
	private boolean flinging;
	SlotIndices[] effects;
	int activeEffects;
	int animTo;
	private boolean hitCheckEnabled;
	boolean active;
	private int lastIndex;
	long startTime;
	private int selectedCell;
	String message;
	float elapsed;
	String[] messages;
	String[] labels;
	float cellWidth;
	private int anchorIndex;
	private boolean autoPlayEnabled;
	private int[] savedOrder;
	private boolean animating;
	String caption;
	private boolean autoPlay;
	int phase;
	private int cardCount;
	private int slotIndex;
	private float animOffset;
	private float baseX;
	private int slotRow;
	private float baseY;
	private float deltaTime;
	private int slotColumn;
	private float idleTime;
	boolean dropping;
	private float frameDelta;
	private float flashAlpha;
	boolean downRequested;
	boolean animating2;
	float scale;
	boolean animating4;
	private float dragDistance;
	boolean autoPlay2;
	private float flingSpeed;
	boolean soundOn;
	private boolean animDone;
	boolean musicOn;
	private boolean animFinished;
	boolean vibrateOn;
	private float boardAlpha;
	boolean showTimer;
	private boolean isExpanded;
	boolean showMoves;
	private boolean isYLocked;
	boolean showHints;
	private float rowHeight = 22.5f;
	private float cardGapSmall = 22.5f * 0.1f;
	private float cardGap = 30.4f;
	boolean enabled = true;
	private SlotPool columns = new SlotPool();

	private void updateFrame2() {
		
		if (autoPlayEnabled) {
			// The +0.001 term makes the ease reach the clamp in a finite time instead of creeping
			// toward it forever.
			boardAlpha -= boardAlpha * 20f * frameDelta + 0.001f;
			if (boardAlpha < 0) boardAlpha = 0;
		}
		else {
			boardAlpha += (1 - boardAlpha) * 20f * frameDelta + 0.001f;
			if (boardAlpha > 1) boardAlpha = 1;
		}

		if (!isExpanded) {
			int count = board.rivalStats.counter;
			// Below the anchor, the counter rises by one step per frame. Above it, the counter
			// jumps straight down and the old value is kept in lastRowCount.
			if (count < anchorIndex) {

				idleTime = 0;
				isExpanded = true;
				isYLocked = true;

				board.rivalStats.counter++;
				if (board.rivalStats.counter > anchorIndex) board.rivalStats.counter = anchorIndex;
			}
			else if (count > anchorIndex) {

				idleTime = 0;
				isExpanded = true;
				isYLocked = false;
				lastRowCount = count;

				board.rivalStats.counter = anchorIndex;
			}
		}

		// Animation - short intro
		dragStartX += (1.2f - dragStartX) * frameDelta * 10f + 0.01f;
		if (dragStartX > 1.2f) dragStartX = 1.2f;
		scale += deltaTime;

		// The fades and the intro ease run even when inactive. Nothing below them does.
		if (!active) return;

		animators[0].update(frameDelta);
		animators[1].update(frameDelta);
		board.adjustTime(deltaTime, phase);

		checkSwipeLimit();

		int loaded = board.animator.count;
		if (columns.takeFlagIf(boardFrameId, false)) {
			resetDragState();
			if (!animators[0].launched && !animators[1].launched && !animDone && !(animating && !enabled)) {
				int res = board.dealRow(true);
				if (res == 2) {
					flingSpeed = 0;
					flinging = true;
				}
				else if (res == 3) {
					cancelDrag();
					flashAlpha = 1;
					animDone = true;
					animFinished = false;
					checkPending = true;
					
					// Once 5 deals are used, the column at columnOrder[9] is selected.
					if (board.dealsUsed >= 5) selectIndex(columnOrder[9]);
					return;
				}
			}
		}
		
		// Only one column is handled per frame, because every path through a locked widget ends in
		// break.
		for (int x = 0 ; x < 10 ; x++) {

			CardSlot widget = columns.slots[columnOrder[x]];
			if (widget.locked) {
				resetDragState();
				if (!canControl() || board.hasSelection) break;

				int offset = -1;
				int rx = board.getColumnHeight(x) - 1;

				// rx is the top card's index. The top card is tested over its full height, and the
				// lower cards only over the gap up to the next offset. cardOffsets[x] needs at
				// least rx + 1 entries.
				if (rx > 0) {
					
					float slotTop = widget.y - widget.height + cardOffsets[x][rx];
					if (cursorTargetY > slotTop && cursorTargetY < widget.y + widget.height) {

						cursorOffsetX = widget.offsetX;
						dragOffsetY2 = cursorTargetY - (slotTop + cardGap);
						offset = rx;
					}
					else {

						for (int hy = 0 ; hy < rx ; hy++) {

							slotTop = widget.y - widget.height + cardOffsets[x][hy];
							float slotBottom = widget.y - widget.height + cardOffsets[x][hy + 1];

							if (cursorTargetY > slotTop && cursorTargetY < slotBottom) {

								cursorOffsetX = widget.offsetX;
								dragOffsetY2 = cursorTargetY - (slotTop + cardGap);
								offset = hy;
								break;
							}
						}
					}
				}
				else if (rx == 0) {
					cursorOffsetX = widget.offsetX;
					dragOffsetY2 = widget.offsetY;
					offset = 0;
				}
				else
					break;

				if (offset != -1 && canControl() && board.selectCard(x, offset)) {
					
					animators[0].reset();
					animators[0].x = cursorTargetX - cursorOffsetX;
					animators[0].y = cursorTargetY - dragOffsetY2;
					// Collect the picked card and every card under it up to the first null, with
					// 80 as the column capacity.
					for (rx = offset ; rx < 80 ; rx++) {
						Card card = board.columns[x][rx];
						if (card == null) break;
						animators[0].history.add(card);
					}
				}
				break;
			}
			else {
				if (columns.takeFlagIf(columnOrder[x], false) && canControl() && board.hasSelection) {
					
					if (x == board.selColumn) {
						
						// rx is the number of cards held and i is how many cards must already sit
						// below the king in the target so that the run totals 13. For example, 4
						// held cards give i = 8, so the target needs a rank-12 card 8 places under
						// its top and at least 9 cards.
						int rx = board.getColumnHeight(board.selColumn) - board.selRow;
						int i = 13 - rx - 1;
						
						// first try a column whose cards complete a full run with the selection
						boolean b = false;
						for (int y = 0 ; y < 10 ; y++) {
							if (x == y) continue;
							Card destCard = board.columns[y][0];
							if (destCard != null) {
								if (i >= 0 && board.columns[y][i] != null) {
									if (board.columns[y][board.getColumnHeight(y) - 1 - i].rank == 12 && board.getColumnHeight(y) + rx >= 13) {
										int ty = board.getColumnHeight(y) - 1;
										if (ty < 0) ty = 0;
										if (board.columns[y][ty].canFollow(board.columns[board.selColumn][board.selRow], true)) {
											if (board.checkRun(y, ty - i) != -1) {
												
												int m = board.moveSelectionTo(y);
												if (m != -1) {
													drawHintCard(m, y);
													b = true;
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
						if (!b) {
							Card destCard = board.columns[board.selColumn][board.selRow];
							if (destCard != null) {
								for (int y = x + 1 ; y < 10 ; y++) {
									Card destCard2 = board.columns[y][0];
									if (destCard2 == null) {
										if (free == -1) free = y;
										continue;
									}
									if (destCard.suit == board.columns[y][board.getColumnHeight(y) - 1].suit) {
										
										int m = board.moveSelectionTo(y);
										if (m != -1) {
											drawHintCard(m, y);
											b = true;
											break;
										}
									}
								}
							}
						}
						
						if (!b) {
							Card destCard = board.columns[board.selColumn][board.selRow];
							if (destCard != null) {
								for (int y = 0 ; y < x ; y++) {
									Card destCard2 = board.columns[y][0];
									if (destCard2 == null) {
										if (free == -1) free = y;
										continue;
									}
									if (destCard.suit == board.columns[y][board.getColumnHeight(y) - 1].suit) {
										
										int m = board.moveSelectionTo(y);
										if (m != -1) {
											drawHintCard(m, y);
											b = true;
											break;
										}
									}
								}
							}
						}
						
						if (!b) {
							for (int y = x + 1 ; y < 10 ; y++) {
								Card destCard = board.columns[y][0];
								if (destCard == null) {
									if (free == -1) free = y;
									continue;
								}
								int m = board.moveSelectionTo(y);
								if (m != -1) {
									drawHintCard(m, y);
									b = true;
									break;
								}
							}
						}
						
						if (!b) {
							for (int y = 0 ; y < x ; y++) {
								Card destCard = board.columns[y][0];
								if (destCard == null) {
									if (free == -1) free = y;
									continue;
								}
								int m = board.moveSelectionTo(y);
								if (m != -1) {
									drawHintCard(m, y);
									b = true;
									break;
								}
							}
						}
						
						if (!b) {
							if (free != -1) {
								int m = board.moveSelectionTo(free);
								if (m != -1) {
									CardSlot dWidget = columns.slots[columnOrder[free]];
									animators[0].launchFrom(dWidget.x, dWidget.y, 11);
									cancelDrag();
									checkPending = true;
									// This break leaves the column loop, so the shake below is
									// skipped even though b is still false.
									break;
								}
							}
						}
							
						if (!b) {
							// nowhere to move: shake the selected card
							GameAssets.playSoundAt(9, 0.4f);
							flashTime = 0;
							dragActive = true;
							flashCol = 10 + board.selColumn;
							flashRow = board.selRow;
						}
					}
					else {
						int moved = board.moveSelectionTo(x);
						if (moved != -1) {
							
							// final card movement for a run
							if (board.collectCompleteRun(x, false, true) == -1) {
								cancelDrag();
								break;
							}
							checkPending = true;
							break;
						}
					}
				}
			}
		}
				
		if ((board.hasSelection || animDone) && hitCheckEnabled) {
			checkCardHit(loaded);
			board.clearSelection();
			startFlash();
		}

		// The run is tested on the backup copy first, so the live board is only changed when a run
		// exists. While an animation is running, checkPending stays set and the check repeats on
		// the next frame.
		if (checkPending) {
			copyStateToBackup();
			if (backupState.collectAnyRun(true) != -1) {
				
				if (!animDone && !animators[0].launched) {
					int index = board.collectAnyRun(true);
					if (index != -1) {
						
						if (autoPlace) {
							cancelDrag();
							int free = findFreeSlot(lastIndex);
							if (free != -1) {
								selectedCell = findMatchRow(free);
								startFlash();
							}
						}
						
						// Run results are packed as column * 100 + row, so 305 means column 3, row
						// 5. The moveSelectionTo results below are split the same way.
						int startRow = index / 100;
						int sideIndex = index % 100;
						CardSlot onCell = columns.slots[columnOrder[startRow]];
						
						animators[0].reset();
						// set cards
						for (int j = 0 ; j < 13 ; j++) animators[0].history.add(board.stacks[board.completedSets - 1][j]);

						cancelDrag();
						
						float rowY = computeOffset(onCell, startRow, sideIndex); 
						
						int size = board.animator.count - 1;
						// A last record ending in 1 lifts the start point by rowHeight -
						// cardGapSmall = 22.5 - 2.25 = 20.25.
						if (size >= 0 && board.animator.records[size] % 10 == 1)
							rowY -= rowHeight - cardGapSmall;
						
						// Clamped so the first set lands at the base position.
						int im = board.completedSets - 1;
						if (im < 0) im = 0;
						
						// Completed sets are laid out left to right 30 apart when enabled, and
						// otherwise top to bottom rowHeight apart.
						if (enabled) {
							animators[0].launch(onCell.x, rowY, baseX + im * 30, baseY, 15);
						}
						else {
							animators[0].launch(onCell.x, rowY, baseX, baseY + im * rowHeight, 15);
						}

						board.updateScore();
						advanceTurn();
					}
					checkPending = false;
				}
			}
			else
				checkPending = false;
		}
		else if (canControl() && !animators[0].launched)
			dragPiece();

		if (animators[0].finished) {
			drawCellRow(animators[0].gridY);
			drawCellRow(animators[0].gridX);
			animators[0].clearGrid();
			animators[0].finished = false;
		}

		if (animators[1].finished) {
			drawCellRow(animators[0].gridY);
			drawCellRow(animators[0].gridX);
			animators[0].clearGrid();
			animators[1].finished = false;
		}

		// checking dealer button clicked
		if (columns.takeFlag(clearButtonId) || hintRequested) {
			// deal the cards below
			dealFromStock();
			hintRequested = false;

			if (board.fixedDeal) {
				advanceTurn();
			}

			if (autoPlace) {
				cancelDrag();
				int free = findFreeSlot(lastIndex);
				if (free != -1) {
					selectedCell = findMatchRow(free);
					startFlash();
				}
			}
		}

		if (columns.takeFlag(foundationPileId) || isMoving) {
			resetDragState();
			computeHints();
			
			cancelDrag();
			isMoving = false;
		}

		animateStep();

		if (flinging) {
			flingSpeed += deltaTime;
			// The flinging state lasts 3 seconds of deltaTime.
			if (flingSpeed > 3f) {
				flingSpeed = 0;
				flinging = false;
			}
		}

		if (dragActive2) {
			// The 3-second countdown runs only while activeEffects equals animTo and both
			// animators are idle.
			if (activeEffects == animTo) {
				if (!animators[0].launched && !animators[1].launched)
					if ((dragDistance += deltaTime) > 3f) {
						dragDistance = 0;
						dragActive2 = false;
					}
			}
		}

		if (dragActive) {
			flashTime += frameDelta * 3.5f;
			if (flashTime < 0.6f) {
				// flashTime gains 3.5 per second and the shake stops at 0.6, after about 0.17 s.
				// The ±1.5 offset flips sign every 0.1 of flashTime.
				shakeOffset = (int)(flashTime * 10f) % 2 == 0 ? 1.5f : -1.5f;
			}
			else {
				dragActive = false;
				flashTime = 0;
				shakeOffset = 0;
				flashCol = -1;
				flashRow = -1;
			}
		}

		if (animDone) {
			if (!animFinished) {
				// This phase counts frames, not time. Starting from 1, it ends after 40 frames (1
				// - 0.25 * 40 = -9 < -8.75), and a sound plays every fourth frame.
				flashAlpha -= 0.25f;
				if ((flashFlipX += 0.25f) >= 1) {
					GameAssets.playSound(10);
					flashFlipX = 0;
				}
				if (flashAlpha < -8.75f) {
					flashAlpha = 0;
					animDone = false;
				}
			}
			else {
				flashAlpha += frameDelta * 10f;
				if (flashAlpha > 1) {
					animDone = false;
					animFinished = false;
					flashAlpha = 0;
				}
			}
		}
	}

	/**
	 * Returns the row of the first selected card. An empty column, or one with no selected card,
	 * gives 0.
	 */
	private int findMatchRow(int x) {
		int limit = board.getColumnHeight(x);
		for (int y = 0 ; y < limit ; y++) {
			Card card = board.columns[x][y];
			if (card == null) break;
			if (card.selected) return y;
		}
		return 0;
	}

	/**
	 * Hints are worked out on the backup copy, which copyStateToBackup restores after each
	 * successful trial move.
	 */
	private void computeHints() {
		clearPending();
		copyStateToBackup();

		// first look for a move that completes a run
		for (int x = 0; x < 10 ; x++) {
			for (int y = 0 ; y < 80 ; y++) {
				Card card = backupState.columns[x][y];
				if (card == null) break;
				if (card.selected) {
					backupState.clearSelection();
					if (backupState.selectCard(x, y)) {
						for (int z = 0 ; z < 10 ; z++) {
							if (x == z) continue;
							int m = backupState.moveSelectionTo(z);
							if (m != -1) {
								if (backupState.collectAnyRunEx(false, true) != -1) {
									int ix = m / 100;
									int iy = m % 100;
									SlotIndices tmp = effects[activeEffects];
									// Hint columns are stored with 10 added, the same offset that
									// flashCol uses.
									tmp.firstIndex = x + 10;
									tmp.secondIndex = y;
									tmp.thirdIndex = ix + 10;
									tmp.fourthIndex = iy;
									activeEffects++;
									return;
								}
								copyStateToBackup();
							}
						}
					}
				}
			}
		}

		// At most one hint is recorded per source column, because found ends the search.
		for (int x = 0; x < 10 ; x++) {

			boolean found = false;

			int free = -1;
			for (int y = 0 ; y < 80 ; y++) {
				Card card2 = backupState.columns[x][y];
				if (card2 == null) break;
				if (card2.selected) {
					backupState.clearSelection();
					if (backupState.selectCard(x, y)) {

						if (!found) {
							for (int z = x + 1 ; z < 10 ; z++) {
								Card card3 = board.columns[z][0];
								if (card3 == null) {
									if (free == -1) free = z;
									continue;
								}
								if (backupState.getColumnHeight(z) >= 1) {
									if (card2.suit == backupState.columns[z][backupState.getColumnHeight(z) - 1].suit) {

										int m = backupState.moveSelectionTo(z);

										if (m != -1) {
											copyStateToBackup();

											int ix = m / 100;
											int iy = m % 100;
											// Skip moving a rank-12 card from the bottom of its
											// column onto an empty column's bottom, because
											// nothing changes.
											if (board.columns[x][y].rank != 12 || y != 0 || iy != 0) {
												// When the cards just above source and destination
												// are both selected and share a rank, keep the hint
												// only if the moved card matches the destination
												// suit and the two cards above differ in suit.
												if (y > 0 && iy > 0) {
													Card ca = board.columns[x][y - 1];
													Card cb = board.columns[ix][iy - 1];
													if (ca.selected && cb.selected && ca.rank == cb.rank) {
														if (card2.suit != cb.suit || ca.suit == cb.suit) continue;
													}
												}

												SlotIndices tmp = effects[activeEffects];
												tmp.firstIndex = x + 10;
												tmp.secondIndex = y;
												tmp.thirdIndex = ix + 10;
												tmp.fourthIndex = iy;
												activeEffects++;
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
								Card card3 = board.columns[z][0];
								if (card3 == null) {
									if (free == -1) free = z;
									continue;
								}
								if (card2.suit == backupState.columns[z][backupState.getColumnHeight(z) - 1].suit) {
									
									int m = backupState.moveSelectionTo(z);
									if (m != -1) {

										copyStateToBackup();

										int ix = m / 100;
										int iy = m % 100;
										if (board.columns[x][y].rank != 12 || y != 0 || iy != 0) {
											if (y > 0 && iy > 0) {
												Card ca = board.columns[x][y - 1];
												Card cb = board.columns[ix][iy - 1];
												if (ca.selected && cb.selected && ca.rank == cb.rank) {
													if (card2.suit != cb.suit || ca.suit == cb.suit) continue;
												}
											}

											SlotIndices tmp = effects[activeEffects];
											tmp.firstIndex = x + 10;
											tmp.secondIndex = y;
											tmp.thirdIndex = ix + 10;
											tmp.fourthIndex = iy;
											activeEffects++;
											found = true;

											break;
										}
									}
								}
							}
						}

						if (!found) {
							for (int z = x + 1 ; z < 10 ; z++) {
								Card card3 = board.columns[z][0];
								if (card3 == null) {
									if (free == -1) free = z;
									continue;
								}
								int m = backupState.moveSelectionTo(z);
								if (m != -1) {
									copyStateToBackup();

									// Any-suit hints stop being added once 20 are stored.
									if (activeEffects >= 20) continue;
									
									int ix = m / 100;
									int iy = m % 100;
									if (board.columns[x][y].rank != 12 || y != 0 || iy != 0) {
										if (y > 0 && iy > 0) {
											Card ca = board.columns[x][y - 1];
											Card cb = board.columns[ix][iy - 1];
											if (ca.selected && cb.selected && ca.rank == cb.rank) {
												if (card2.suit != cb.suit || ca.suit == cb.suit) continue;
											}
										}

										SlotIndices tmp = effects[activeEffects];
										tmp.firstIndex = x + 10;
										tmp.secondIndex = y;
										tmp.thirdIndex = ix + 10;
										tmp.fourthIndex = iy;
										activeEffects++;
										found = true;

										break;
									}
								}
							}
						}

						if (!found) {
							for (int z = 0 ; z < x ; z++) {
								Card card3 = board.columns[z][0];
								if (card3 == null) {
									if (free == -1) free = z;
									continue;
								}
								int m = backupState.moveSelectionTo(z);
								if (m != -1) {
									copyStateToBackup();

									if (activeEffects >= 20) continue;
									
									int ix = m / 100;
									int iy = m % 100;
									if (board.columns[x][y].rank != 12 || y != 0 || iy != 0) {
										if (y > 0 && iy > 0) {
											Card ca = board.columns[x][y - 1];
											Card cb = board.columns[ix][iy - 1];
											if (ca.selected && cb.selected && ca.rank == cb.rank) {
												if (card2.suit != cb.suit || ca.suit == cb.suit) continue;
											}
										}

										SlotIndices tmp = effects[activeEffects];
										tmp.firstIndex = x + 10;
										tmp.secondIndex = y;
										tmp.thirdIndex = ix + 10;
										tmp.fourthIndex = iy;
										activeEffects++;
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
		
		// With no hints left after 5 deals, an empty column starts the flinging state and
		// otherwise sets isAnimating2. Before that, a board with no empty column sets dragActive2.
		if (activeEffects == 0) {
			boolean complete = !board.hasEmptyColumn();

			if (board.dealsUsed >= 5) {
				for (int x = 0; x < 10 ; x++) {
					if (board.columns[x][0] == null) {
						flingSpeed = 0;
						flinging = true;
						break;
					}
				}
				if (!flinging) isAnimating2 = true;
				return;
			}
			
			if (complete) {
				dragActive2 = true;
				dragDistance = 0;
			}
			else {
				flingSpeed = 0;
				flinging = true;
			}
		}
	}

}
