package com.obvator.lostKingdom;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.TextView;

import com.game.Game2;
import com.game.GameLoop;
import com.game.MainScene;

/**
 * The game's view: starts the game at its first size and turns touches into game input. The pad
 * fields are in game pixels; GameLoop places padCenter and actionButton once a game exists.
 */
public final class GameSurfaceView extends SurfaceView {
	public Point padCenter;
	public Point padOrigin;
	public Point actionButton;
	public boolean padLocked;
	// Sizes for screens of 600 px and more; GameLoop sets smaller ones below.
	public int padRadius = 80;
	public int knobRadius = 45;
	public int padTouchRadius = 80;
	public int buttonTouchRadius = 150;
	public int padDragRadius = 80;
	final TextView label;

	GameSurfaceView(Context context) {
		super(context);
		label = new TextView(context);
		setFocusable(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		GameThread.start(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		GameThread thread = GameThread.instance();
		if (thread == null || GameLoop.scaleX <= 0)
			return true;
		int action = event.getActionMasked();
		// A move reports every pointer; the other actions one.
		for (int i = action == MotionEvent.ACTION_MOVE ? 0 : event.getActionIndex(); i < event.getPointerCount(); i++) {
			touch(thread.loop, action, event.getPointerId(i), event.getX(i) / GameLoop.scaleX, event.getY(i) / GameLoop.scaleY);
			if (action != MotionEvent.ACTION_MOVE)
				break;
		}
		return true;
	}

	/** Pointer 0 goes to GameLoop; a finger on the pad steers the hero, one on the action button attacks. */
	private void touch(GameLoop loop, int action, int id, float x, float y) {
		MainScene hero = loop.game == null ? null : loop.game.player;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if (id == 0)
				loop.onTouchDown(x, y);
			if (hero == null || padCenter == null)
				break;
			if (Math.hypot(x - padCenter.x, y - padCenter.y) <= padTouchRadius) {
				hero.targetSlot = (byte) id;
				Game2.touchStart = new Point(padCenter);
				movePad(x, y);
			} else if (actionButton != null && Math.hypot(x - actionButton.x, y - actionButton.y) <= buttonTouchRadius)
				hero.pendingSlot = (byte) id;
			break;
		case MotionEvent.ACTION_MOVE:
			if (id == 0)
				loop.onTouchMove(x, y);
			if (hero != null && id == hero.targetSlot)
				movePad(x, y);
			break;
		default: // up, pointer up, cancel
			if (id == 0)
				loop.onTouchUp(x, y);
			if (hero == null)
				break;
			if (id == hero.targetSlot) {
				hero.targetSlot = -1;
				Game2.touchEnd = Game2.touchStart;
				Game2.padPoint = new Point(padOrigin);
			}
			if (id == hero.pendingSlot)
				hero.pendingSlot = -1;
		}
	}

	/** The knob follows the finger up to padDragRadius from the pad centre. */
	private void movePad(float x, float y) {
		float dx = x - padCenter.x;
		float dy = y - padCenter.y;
		float distance = (float) Math.hypot(dx, dy);
		if (distance > padDragRadius) {
			dx = dx * padDragRadius / distance;
			dy = dy * padDragRadius / distance;
		}
		Game2.padPoint = new Point(padCenter.x + (int) dx, padCenter.y + (int) dy);
		Game2.touchEnd = new Point(Game2.padPoint);
	}
}
