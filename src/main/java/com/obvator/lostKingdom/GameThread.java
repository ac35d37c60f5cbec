package com.obvator.lostKingdom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.game.GameLoop;

import compat.micro.edition.lcdui.Graphics;

/**
 * Runs the one GameLoop of the process and draws its frames. The loop has no stop of its own, so
 * exit() makes the next pump() throw ThreadDeath, which run() lets end the thread.
 */
public final class GameThread extends Thread {
	public static final class Settings {
		/** true: fixed controls; false: the joystick is placed again each frame. */
		public boolean fastMode;
	}

	public static GameSurfaceView view;
	public static final Settings settings = new Settings();
	/** The last frame in game pixels (screenWidth x screenHeight); the surface shows it scaled. */
	static Bitmap frame;
	private static GameThread thread;
	private static volatile boolean exitRequested;

	final GameLoop loop;

	private GameThread(GameLoop loop) {
		super("game");
		this.loop = loop;
	}

	public static GameThread instance() {
		return thread;
	}

	/** Starts the game once per process (again only after exit): w, h = the view size in pixels. */
	static void start(int w, int h) {
		if (w <= 0 || h <= 0 || (thread != null && thread.isAlive()))
			return;
		GameLoop.touchX = w;
		GameLoop.touchY = h;
		exitRequested = false;
		frame = null;
		thread = new GameThread(new GameLoop());
		thread.start();
	}

	/** Ends the game thread at its next frame; a paused game is unpaused to reach it. */
	static void exit() {
		exitRequested = true;
		if (thread != null)
			thread.loop.endPause();
	}

	@Override
	public final void run() {
		try {
			loop.run();
		} catch (ThreadDeath e) {
		}
	}

	/** Draws one frame now on the calling thread: into frame, then scaled onto the surface. */
	public final void pump() {
		if (exitRequested)
			throw new ThreadDeath();
		synchronized (GameThread.class) {
			if (frame == null)
				frame = Bitmap.createBitmap(GameLoop.screenWidth, GameLoop.screenHeight, Bitmap.Config.ARGB_8888);
			loop.render(new Graphics(new Canvas(frame)));
		}
		SurfaceHolder holder = view.getHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas == null)
			return;
		canvas.scale(GameLoop.scaleX, GameLoop.scaleY);
		canvas.drawBitmap(frame, 0, 0, null);
		holder.unlockCanvasAndPost(canvas);
	}

	/** A copy of the last frame drawn, or null before the first. */
	public static synchronized Bitmap snapshot() {
		return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
	}
}
