package com.obvora.drspider;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import framework.BaseScreen;
import app.core.Card;
import app.core.SlotPool;

public class GameScreen extends BaseScreen implements View.OnTouchListener, GestureDetector.OnGestureListener 
{
	public int lastMove;
	String label;

	SpiderGame board;
	private SlotPool columns = new SlotPool();
	boolean enabled = true;
	boolean complete;
	private GestureDetector gestureDetector;
	private float flingVelocityY;
	private float flingX, flingY;
	private boolean dragStarted;
	private int[] colHeights;
	float scale;
	private int bonusCount;
    private float scrollY;
    private boolean checkPending;
    private float cursorTargetX;
    private float cursorTargetY;
    int phase;
    
    String footerText;

	public boolean onDown(MotionEvent e) {
		flingX = flingY = 0;
		return false;
	}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, 	float velocityY) 
	{
		flingVelocityY = velocityY;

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
			// Scroll distance is scaled to an 800-unit screen height, and only phase 5 scrolls.
			float h = 800.0f / Device.getHeight();
			scrollY -= distanceY * h;
		}
		return false; 
	}
	public void onShowPress(MotionEvent e) {}
	public boolean onSingleTapUp(MotionEvent e) {
		flingX = flingY = 0;
		return false;
	}

	void saveProgress()
	{
		// Both record arrays must hold at least 700 entries.
		System.arraycopy(board.animator.records, 0, GameActivity.gameState.game.records, 0, 700);
		GameActivity.gameState.game.count = board.animator.count;
		GameActivity.gameState.game.mode = (int)board.playerStats.mode;
		GameActivity.gameState.game.slot = board.moves;
		
		int s = board.deck.size();

		GameActivity.gameState.game.label = "";
		for (int a=0; a < s; a++) {
			Card d = board.deck.get(a);
			// This builds comma-terminated values such as "3,12,", and an empty deck leaves "".
			GameActivity.gameState.game.label += "" + (int)d.value + ",";
		}
	}
	
	public boolean onTouch(View view, MotionEvent event) 
	{
		if (gestureDetector == null) gestureDetector = new GestureDetector(activity.getApplicationContext(), this);
		gestureDetector.onTouchEvent(event);
		
		// Width feeds h and height feeds w, so both axes are scaled by the screen width and y is
		// centred by half the scaled height.
		int h = Device.getWidth(), w = Device.getHeight();

		int action = event.getAction();
		// Phase 0 takes every touch and flags completion on any release, so the columns never see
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
		
		if (columns == null) return false;
		
		float x;
		float y;
		
		// Touch coordinates are mapped into a virtual space centred on the screen,
		// 450 units wide when enabled, otherwise 800 units wide.
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if (enabled) {
					// On a 1080x1920 screen, pixel (540,960) maps to (0,0): 540*450/1080-225 = 0,
					// and 960*450/1080-400 = 0.
					x = event.getX() * 450 / h - 225;
					y = event.getY() * 450 / h - (w*225.0f/h);
				} else {
					x = event.getX() * 800 / h - 400;
					y = event.getY() * 800 / h - (w*400/h);
				}
				
				cursorTargetX = x;
				cursorTargetY = y;
				
				dragStarted = false;
				checkPending = false;
				columns.hover(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (enabled) {
					x = event.getX() * 450 / h - 225;
					y = event.getY() * 450 / h - (w*225.0f/h);
				} else {
					x = event.getX() * 800 / h - 400;
					y = event.getY() * 800 / h - (w*400/h);
				}
				if (!dragStarted) {
					float mx = cursorTargetX - x, my = cursorTargetY - y;
					// Moving more than 7 virtual units on either axis starts a drag; until then
					// the cursor target stays at the press point.
					if (mx > 7 || mx < -7 || my > 7 || my < -7) dragStarted = true;
				} else {
					cursorTargetX = x;
					cursorTargetY = y;
				}
				columns.drag(x, y);
				checkPending = false;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_POINTER_UP:
				if (enabled) {
					x = event.getX() * 450 / h - 225;
					y = event.getY() * 450 / h - (w*225.0f/h);
				} else {
					x = event.getX() * 800 / h - 400;
					y = event.getY() * 800 / h - (w*400/h);
				}
				columns.release(x, y);
				// This is set only on release, and a later down or move clears it.
				checkPending = true;
				break;
		}

		return true;
	}

}
