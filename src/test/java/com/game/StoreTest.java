/*
 * Tests the save store in ConfirmDialog against GameActivity's shared preferences without the game
 * thread: the activity is only created, never started. Each test writes through one Game2, then
 * reads back through a fresh GameLoop and Game2, as after a restart. saveSlots is static and is
 * nulled before reading, so the labels come from storage. readAll fills the slot labels and
 * summaries, loadSlot picks a slot by its 1-based number, and readGame restores the hero.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvator.lostKingdom.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The save store (ConfirmDialog) against the activity's preferences, without the game thread. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private GameLoop loop;
	private Game2 game;

	@Before
	public void setUp() {
		Robolectric.buildActivity(GameActivity.class).create();
		ConfirmDialog.saveSlots = null;
		GameLoop.itemsLoaded = false;
		game = newGame();
		loop = game.loop;
	}

	/** A fresh GameLoop and Game2, as after a restart. */
	private static Game2 newGame() {
		GameLoop l = new GameLoop();
		l.game = new Game2(l, 0);
		return l.game;
	}

	/** A hero of class 2 in slot 2 with some progress, saved in play. */
	private void saveHero() {
		game.classIndex = 2;
		game.saveSlot = 1;
		game.initCharacter();
		MainScene p = game.player;
		p.attrs[25] = 7;
		p.gold = 1234;
		p.expGauge[0] = 56;
		p.itemSlots[3][2] = 9;
		p.state[0] = 11;
		p.state[1] = 10;
		game.mapIndex = 68;
		ConfirmDialog d = new ConfirmDialog(game);
		// labels[83] marks index 1 as holding a save; labels[81] marks it emptied.
		ConfirmDialog.saveSlots[1] = game.labels[83];
		d.write();
	}

	@Test
	public void slotRoundTrip() {
		saveHero();
		ConfirmDialog.saveSlots = null;
		Game2 g = newGame();
		ConfirmDialog d = new ConfirmDialog(g);
		d.readAll();
		assertEquals(g.labels[83], ConfirmDialog.saveSlots[1]);
		assertEquals(2, g.slotClass[1]);
		assertEquals(7, g.slotLevel[1]);
		assertTrue(d.loadSlot(2));
		d.readGame();
		assertEquals(1, g.saveSlot);
		assertEquals(2, g.classIndex);
		assertEquals(7, g.player.attrs[25]);
		assertEquals(1234, g.player.gold);
		assertEquals(56, g.player.expGauge[0]);
		assertEquals(9, g.player.itemSlots[3][2]);
		// Number 1 is index 0, which was never written, so it cannot load.
		assertFalse(d.loadSlot(1));
	}

	@Test
	public void deletedSlotCannotBeLoaded() {
		saveHero();
		ConfirmDialog.saveSlots[1] = game.labels[81];
		new ConfirmDialog(game).write();
		ConfirmDialog.saveSlots = null;
		Game2 g = newGame();
		ConfirmDialog d = new ConfirmDialog(g);
		d.readAll();
		assertEquals(g.labels[81], ConfirmDialog.saveSlots[1]);
		assertFalse(d.loadSlot(2));
	}

	@Test
	public void settingsPersist() {
		loop.musicSetting = 0;
		loop.effectsLevel = 0;
		loop.gemCount = 321;
		game.autoRecover[0] = 70;
		new ConfirmDialog(game).write();
		Game2 g = newGame();
		ConfirmDialog d = new ConfirmDialog(g);
		d.readAll();
		// applyLoaded puts the read settings on the new loop; effectsLevel 0 comes back as
		// effectsOn false.
		d.applyLoaded();
		assertTrue(GameLoop.itemsLoaded);
		assertEquals(0, g.loop.musicSetting);
		assertFalse(g.loop.effectsOn);
		assertEquals(321, g.loop.gemCount);
		assertEquals(70, g.autoRecover[0]);
	}
}
