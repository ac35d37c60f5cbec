/*
 * Starts the real activity under Robolectric with native graphics and waits for the game thread to
 * reach the title state. It then pauses the loop and checks that the title art, two maps and the
 * data tables load with the values the game code reads. The loop is read from GameThread by
 * reflection, because its field is package-private in another package. The finally block ends the
 * game thread, so it does not outlive the test.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.obvator.lostKingdom.GameActivity;
import com.obvator.lostKingdom.GameThread;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The shipped assets (tools/make_assets.py) load as the game loads them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssetsTest {

	@Test
	public void assetsLoadAsTheGameLoadsThem() throws Exception {
		// Resets the static state, so a value left by an earlier test cannot end the wait at once.
		GameLoop.mState = 0;
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Waits up to 60 seconds in 50 ms steps; the assert below fails if the title is not
		// reached in that time.
		long end = SystemClock.uptimeMillis() + 60000;
		while (GameLoop.mState != 100 && SystemClock.uptimeMillis() < end)
			Thread.sleep(50);
		assertEquals("title reached", 100, GameLoop.mState);
		Field f = GameThread.class.getDeclaredField("loop");
		f.setAccessible(true);
		GameLoop loop = (GameLoop) f.get(GameThread.instance());
		// Pausing keeps the game thread from changing the shared state while the checks read and
		// reload it.
		loop.beginPause();
		try {
			// Title: cover, and four buttons on screen around the centre.
			assertEquals(800, GameLoop.screenWidth);
			assertNotNull(loop.coverImage);
			for (int t = 0; t < 4; t++) {
				// 400, 240 is the centre of the 800 by 480 game screen; each button point must
				// fall strictly inside the screen.
				short[] p = loop.getPoint(loop.menuSprites, 400, 240, 0, t);
				assertTrue(p[0] > 0 && p[0] < 800 && p[1] > 0 && p[1] < 480);
			}
			// Field map 0: monsters; town 68: NPCs opening the panels (map-format.md).
			Game2 game = loop.game;
			assertTrue(loop.loadMap(0, game));
			int monsters = 0;
			// Row 0 is skipped; a row counts as a monster when column 0 is 0 and column 4 is
			// positive.
			for (int k = 1; k < game.scriptInts.length; k++)
				if (game.scriptInts[k][0] == 0 && game.scriptInts[k][4] > 0)
					monsters++;
			assertTrue(monsters > 0);
			assertTrue(loop.loadMap(68, game));
			assertEquals("Town", game.mapName);
			int opens = 0;
			// Each NPC row (column 0 equal to 1) sets the bit for its column 10 in opens, so id 14
			// sets bit 14; ids must stay below 32 to fit the int mask.
			for (int k = 1; k < game.scriptInts.length; k++)
				if (game.scriptInts[k][0] == 1)
					opens |= 1 << game.scriptInts[k][10];
			for (int id : new int[] { 6, 14, 20, 21, 23 })
				assertTrue("an NPC opens " + id, (opens >> id & 1) != 0);
			assertTrue(game.tileGrid.length > 10 && game.tileGrid[10].length > 11);
			assertNotNull("tiles", loop.frames[game.frameIds[0]]);
			// Data sets with the columns the code reads.
			assertEquals(1, GameLoop.readVectorValue(loop.equipData, 0, 1, null));
			assertTrue(GameLoop.readVectorValue(loop.equipData, 0, 14, null) < 70);
			assertTrue(GameLoop.readVectorValue(loop.equipData, 0, 23, null) >= 1);
			assertEquals(9, GameLoop.readVectorValue(loop.consumableData, 0, 1, null));
			assertEquals(10, GameLoop.readVectorValue(loop.consumableData, 4, 1, null));
			assertTrue(GameLoop.readVectorValue(loop.consumableData, 0, 3, null) > 0);
			assertTrue(GameLoop.readVectorValue(loop.itemData, 0, 12, null) > 0);
			assertTrue(GameLoop.readVectorValue(loop.materialData, 0, 12, null) > 0);
			assertTrue(GameLoop.readVectorValue(loop.skillData, 17, 3, null) > 0);
			// The one-element array receives the text value as an out parameter.
			String[] name = { null };
			GameLoop.readVectorValue(loop.equipData, 0, 0, name);
			assertEquals("Wooden Sword", GameLoop.splitLines(name[0], '/')[0]);
			Vector[] sets = { loop.prizeData, loop.stockData, loop.dataSet7, loop.dataSet8,
					loop.dataSet9, loop.dataSet10 };
			for (Vector v : sets)
				assertTrue(v.size() > 2);
			// The first line of string 13 must split on '|' into exactly 11 fields.
			assertEquals(11, GameLoop.splitLines(loop.strings[13].split("\n")[0], '|').length);
		} finally {
			// Runs even when an assert fails, so the game thread ends and the activity finishes in
			// every case.
			activity.exitGame();
		}
	}
}
