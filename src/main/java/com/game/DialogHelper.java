package com.game;

import com.obvator.lostKingdom.GameThread;

import compat.micro.edition.lcdui.Graphics;

/**
 * The modal message box drawn over the game, the blocking yes/no box, and the scrolling text box
 * used by the text pages and panels. One instance per game.
 */
public final class DialogHelper {
	/** The box on show, or null. */
	static DialogHelper current;
	private static DialogHelper instance;
	private static final int BOX_W = 440;
	private final Game2 game;
	private String[] lines;
	private boolean question;

	private DialogHelper(Game2 game) {
		this.game = game;
	}

	static DialogHelper of(Game2 game) {
		if (instance == null || instance.game != game)
			instance = new DialogHelper(game);
		return instance;
	}

	/**
	 * Shows text until the next tap or key; GameLoop.run swallows that input. Pending input is
	 * dropped so the press that led here does not close it.
	 */
	final void show(String text, Object unused, int mode) {
		lines = GameLoop.wrapText(text, BOX_W - 20, false);
		question = false;
		current = this;
		game.loop.resetInput();
		game.loop.clearTouch();
		game.redrawFlags = 127;
	}

	/**
	 * Asks a yes/no question on the game thread and waits, drawing frames and reading input
	 * itself every 40 ms. Yes: -6, -5, 53 or the left half of the buttons row; no: -7 or the
	 * right half.
	 */
	final boolean confirm(String text, int mode) {
		GameLoop loop = game.loop;
		show(text, null, mode);
		question = true;
		int answer = 0;
		while (answer == 0) {
			int key = loop.tick();
			int touch = loop.pollTouch();
			if (touch != 0) {
				int[] box = box();
				int px = touch >> 16;
				int py = touch & 0xffff;
				int mid = box[0] + BOX_W / 2;
				if (GameLoop.pointInRect(new int[] { box[0], box[3] - 50, mid, box[3] }, px, py))
					key = -6;
				else if (GameLoop.pointInRect(new int[] { mid, box[3] - 50, box[2], box[3] }, px, py))
					key = -7;
			}
			if (key == -6 || key == -5 || key == 53)
				answer = 1;
			else if (key == -7)
				answer = 2;
			game.redrawFlags = 127;
			GameThread.instance().pump();
			try {
				Thread.sleep(40L);
			} catch (InterruptedException e) {
				answer = 2;
			}
		}
		dismiss();
		loop.resetInput();
		loop.clearTouch();
		return answer == 1;
	}

	static void dismiss() {
		current = null;
	}

	/** The box as [left, top, right, bottom], centred; a question adds a 50 px buttons row. */
	private int[] box() {
		int h = lines.length * game.loop.lineStep + 20 + (question ? 50 : 0);
		int x = (GameLoop.screenWidth - BOX_W) / 2;
		int y = (GameLoop.screenHeight - h) / 2;
		return new int[] { x, y, x + BOX_W, y + h };
	}

	final void draw(Graphics g) {
		int[] box = box();
		game.loop.drawTiledFrame(g, box[0], box[1], BOX_W, box[3] - box[1], 32, 32, 5, 3);
		drawTextBox(g, box[0] + 5, box[1] + 5, BOX_W - 10, box[3] - box[1] - 10, lines, 0, null,
				5513217, 5513217, false);
		if (question) {
			GameLoop.drawTwoToneText("Yes", box[0] + BOX_W / 4, box[3] - 35, g, 5513217, 0xffffff, 17);
			GameLoop.drawTwoToneText("No", box[2] - BOX_W / 4, box[3] - 35, g, 5513217, 0xffffff, 17);
		}
	}

	/**
	 * Draws the lines from firstLine on that fit in the w by h box at (x, y), clipped to it. With
	 * arrows, the scroll arrows (tileVectors frame 4 pieces 2 and 3) show under the box when lines
	 * lie above or below.
	 */
	final void drawTextBox(Graphics g, int x, int y, int w, int h, String[] text, int firstLine,
			Object unused, int color, int edgeColor, boolean arrows) {
		int step = game.loop.lineStep;
		int rows = (h - 10) / step;
		g.clipRect(x, y, w, h);
		for (int i = firstLine; i < text.length && i < firstLine + rows; i++)
			GameLoop.drawTwoToneText(text[i], x + 5, y + 5 + (i - firstLine) * step, g, color, edgeColor, 20);
		g.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
		if (arrows) {
			if (firstLine > 0)
				game.loop.drawVectorFrame(g, game.loop.tileVectors, GameLoop.screenWidth / 2 - 35, y + h, 4, 2, null);
			if (firstLine + rows < text.length)
				game.loop.drawVectorFrame(g, game.loop.tileVectors, GameLoop.screenWidth / 2 + 5, y + h, 4, 3, null);
		}
	}
}
