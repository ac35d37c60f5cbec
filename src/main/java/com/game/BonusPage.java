/*
 * Draws a bonus panel with four slot frames and a close button, then turns taps into key values
 * that either close the panel or close it and teleport the player. Both paint and handleTouch look
 * up layout points of loop.digitSprites around the screen centre, using the same layoutFrame and
 * point indices, so the drawn positions and the hit areas line up. Every key except -7 ends by
 * resetting the frame and setting redraw bit 0, which paint clears again.
 */
package com.game;

import compat.micro.edition.lcdui.Graphics;

public final class BonusPage extends BasePanel
{
	public BonusPage(Game2 game)
	{
		super(game);
		this.loop = game.loop;
		layoutFrame = 8;
	}

	@Override
	final void paint(Graphics painter)
	{
		drawBackground(painter, layoutFrame, 0);
		for (int i = 0; i < 4; i++)
		{
			// Points 4 to 7 are the slot centres, the same indices handleTouch uses for its slot
			// rectangles.
			short[] pos = this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 4 + i);
			this.loop.drawVectorFrame(painter, this.loop.digitSprites, pos[0], pos[1], 25, 0, null);
		}
		short[] pos = this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 1);
		// The button x is mirrored from point 1 as screenWidth minus its x.
		drawButtons(painter, GameLoop.screenWidth - pos[0], pos[1], 4);
		this.game.redrawFlags = 0;
	}

	final void handleTouch(int key, int touch)
	{
		this.loop.clearTouch();
		this.loop.clearHits();
		if (touch != 0)
		{
			this.game.loop.playEffect(53);
			// touch position is packed as (x << 16) | y
			int x = touch >> 16;
			int y = touch & 65535;
			this.loop.clearTouch();
			this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 0);
			short[] closePos = this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 1);
			// Zone 1 is placed at point 1 offset by -140,-70 with extents 140 and 70, and it
			// reports -7.
			this.loop.setZone(1, closePos[0] - 140, closePos[1] - 70, 140, 70, -7);
			key = this.loop.hitTestZone(x, y);
			boolean hit = false;
			if (key == 0)
			{
				int[] rect = new int[4];
				for (int slot = 0; slot < 4; ++slot)
				{
					short[] pos = this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 4 + slot);
					// Each slot rectangle is built as left, top, right, bottom, 64 by 40 around
					// the point; a point at (200,100) gives 168,80 to 232,120.
					rect[0] = pos[0] - 32;
					rect[1] = pos[1] - 20;
					rect[2] = pos[0] + 32;
					rect[3] = pos[1] + 20;
					if (!GameLoop.pointInRect(rect, x, y)) continue;
					key = 48;
					hit = true;
				}
			}
			// Runs only when no slot matched, adding zones 2 and 3 (keys 50 and 56) and testing
			// the tap again.
			if (!hit)
			{
				short[] pos = this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 2);
				this.loop.setZone(2, pos[0] - 20, pos[1] - 15, 40, 30, 50);
				pos = this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 3);
				this.loop.setZone(3, pos[0] - 20, pos[1] - 15, 40, 30, 56);
				key = this.loop.hitTestZone(x, y);
			}
		}
		switch (key)
		{
			case -7: 
			{
				this.close();
				break;
			}
			case 48: 
			{
				this.close();
				// Uses the four stored values of teleportPoints[1] as the destination.
				this.game.mapNav.teleport(this.game.player.teleportPoints[1][0], this.game.player.teleportPoints[1][1], this.game.player.teleportPoints[1][2], this.game.player.teleportPoints[1][3]);
			}
			// falls through
			default: 
			{
				layoutFrame = 8;
				this.game.redrawFlags |= 1;
			}
		}
	}
}
