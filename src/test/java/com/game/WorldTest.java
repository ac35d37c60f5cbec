/*
 * Drives a Game2 on the shipped maps frame by frame, without the game thread. setUp builds the
 * GameLoop and Game2 by hand, creates the hero and runs one update with no key, which enters map
 * 0. Each test sets hero, monster or map state directly, then calls update with a key code and a
 * tap packed as x << 16 | y. It checks combat, levels, skills, walking, messages, panels and
 * quests. run holds one key for n frames; monster returns the first actor that is not an NPC.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.obvator.lostKingdom.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The world's jobs on the shipped maps, driven through Game2.update as play drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldTest {
	GameLoop loop;
	Game2 game;
	MainScene hero;

	@Before
	public void setUp() {
		GameLoop.mState = 0;
		Robolectric.buildActivity(GameActivity.class).create();
		loop = new GameLoop();
		game = new Game2(loop, 113); // the shipped maps 0..112
		loop.game = game;
		game.initCharacter();
		game.update(0, 0); // a new game enters map 0
		hero = game.player;
	}

	/** Steps n frames with key held. */
	void run(int key, int n) {
		// Each update is one frame, with the key held and no tap.
		for (int i = 0; i < n; i++)
			game.update(key, 0);
	}

	Unit monster() {
		for (int i = 0; i < game.actorList.size(); i++)
			if (!((Unit) game.actorList.elementAt(i)).npc)
				return (Unit) game.actorList.elementAt(i);
		// Fails with the map number rather than returning null.
		throw new AssertionError("no monster on map " + game.mapIndex);
	}

	@Test
	public void newGameEntersStartMap() {
		assertEquals(0, game.mapIndex);
		assertEquals(game.spawnPoints[0], hero.state[0]);
		assertTrue(hero.frames != null && game.actorList.size() > 0);
	}

	@Test
	public void deathOfMonsterGivesExpAndGold() {
		Unit m = monster();
		int gold = hero.gold, exp = hero.expGauge[0];
		// Damage equal to stats[1], which expLevelsUp treats as max HP, takes stats[0] to 0.
		m.hurt(m.stats[1]);
		assertEquals(0, m.stats[0]);
		// Gold rises by exactly the monster's stats[3].
		assertEquals(gold + m.stats[3], hero.gold);
		// Either the gauge rose or the hero levelled up, which may have reset it.
		assertTrue(hero.expGauge[0] > exp || hero.attrs[25] > 1);
	}

	/** The HUD log shows one message at a time: the second once the first has gone, then none. */
	@Test
	public void messagesShowInTurnAndLeave() {
		hero.giveReward(5, 4, 0, true, false);
		hero.giveReward(7, 4, 0, true, false);
		// After lineStep + 1 frames the first message has gone; the log holds the second's text
		// and an int[] whose first value must be on screen.
		run(0, loop.lineStep + 1);
		assertEquals(2, hero.messageLog.size());
		assertEquals("Obtain Gold 7", hero.messageLog.elementAt(0));
		assertTrue("shows", ((int[]) hero.messageLog.elementAt(1))[0] <= GameLoop.screenHeight - 30);
		run(0, loop.lineStep);
		assertEquals(0, hero.messageLog.size());
	}

	@Test
	public void attackKeyHurtsMonsterInFront() {
		Unit m = monster();
		// Puts the monster mapParams[6] to the right of the hero, on the same row.
		m.attrs[0] = (short) (hero.attrs[0] + game.mapParams[6]);
		m.attrs[1] = hero.attrs[1];
		hero.setAction(1, 1, 0, false); // face right
		int hp = m.stats[0];
		run(53, 1);
		// One frame of key 53, then 30 frames for the blow to land.
		run(0, 30);
		assertTrue(m.stats[0] < hp);
	}

	@Test
	public void expLevelsUp() {
		int maxHp = hero.stats[1];
		// Adding exactly expGauge[1] reaches level 2, with higher max HP and HP refilled.
		hero.addExp(hero.expGauge[1], true);
		assertEquals(2, hero.attrs[25]);
		assertTrue(hero.stats[1] > maxHp);
		assertEquals(hero.stats[1], hero.stats[0]);
	}

	@Test
	public void skillCostsMpAndCoolsDown() {
		int id = hero.skillSlots[0];
		// Index 4 holds the cooldown that is counted down; it starts full at 2.
		hero.skills[id][2] = 2; // 2 s = 50 frames
		hero.skills[id][4] = 2;
		int mp = hero.attrs[4];
		// Key 49 fires the skill in skillSlots[0], which takes MP and empties its cooldown.
		run(49, 1);
		assertTrue(hero.attrs[4] < mp);
		assertEquals(0, hero.skills[id][4]);
		// 51 frames is one past the 50 that 2 s take, so the cooldown is back to 2.
		run(0, 51);
		assertEquals(0, hero.attackDelays[0]);
		assertEquals(2, hero.skills[id][4]);
	}

	@Test
	public void arrowKeysWalk() {
		int x = hero.attrs[0];
		run(-4, 12);
		assertTrue(hero.attrs[0] > x);
		run(0, 2);
		// state[10] is back to 0 two frames after the key is let go.
		assertEquals(0, hero.state[10]);
	}

	@Test
	public void actionKeyTalksToNpcAndOpensPanel() {
		game.mapNav.teleport(68, 8, 4, 1); // below the smith (8,3)
		hero.setAction(2, 2, 0, false); // face up
		run(53, 1);
		assertTrue(game.mapPanel instanceof RefineWindow);
	}

	@Test
	public void deathOnFieldSendsHeroToTown() {
		// Map 1 is a field, so death there sends the hero to town.
		game.mapNav.teleport(1, -1, 0, 1);
		hero.gold = 1000;
		hero.hurt(hero.stats[0]);
		assertEquals(68, game.mapIndex);
		// Dying here costs 100 of the 1000 gold, and HP is full on arrival.
		assertEquals(900, hero.gold);
		assertEquals(hero.stats[1], hero.stats[0]);
	}

	@Test
	public void padDragWalks() {
		Game2.touchStart = new Point(100, 300);
		// A 60 px drag to the right on the pad sets state[9] to 1 and walks the hero right.
		Game2.touchEnd = new Point(160, 300); // dragged right
		hero.targetSlot = 0;
		int x = hero.attrs[0];
		run(0, 12);
		assertEquals(1, hero.state[9]);
		assertTrue(hero.attrs[0] > x);
	}

	@Test
	public void potionButtonAndAutoRecoverHeal() {
		short[] p = loop.getPoint(GameLoop.itemVectors, GameLoop.screenWidth, GameLoop.screenHeight, 0, 10);
		int stock = hero.itemSlots[0][2];
		hero.stats[0] = 1;
		// The tap is 6 px up and left of itemVectors frame 0 piece 10, placed at the screen's
		// size.
		game.update(0, (p[0] - 6) << 16 | (p[1] - 6));
		assertTrue(hero.stats[0] > 1);
		assertEquals(stock - 1, hero.itemSlots[0][2]);
		assertTrue(hero.hpPotionCooldown > 0);
		// 50 frames pass before auto-recover is checked at an autoRecover[0] of 50.
		run(0, 50);
		hero.stats[0] = 1;
		game.autoRecover[0] = 50;
		run(0, 1);
		assertTrue(hero.stats[0] > 1);
	}

	@Test
	public void questCountsCollectedItems() {
		// Quest 11 counts at index 0; each giveReward(3, 5, ...) adds one.
		game.quests[11] = new int[] { 1, 0, 3, 2, 0 };
		hero.giveReward(3, 5, 1, false, false);
		assertEquals(1, game.quests[11][0]);
		hero.giveReward(3, 5, 1, false, false);
		assertEquals(2, game.quests[11][0]);
	}

	@Test
	public void fieldScrollBoughtInTownLeadsBackToTheField() {
		game.mapNav.teleport(68, 11, 10, 0);
		// 80 gold buys exactly one field scroll, leaving 0.
		hero.gold = 80;
		game.screen = 0;
		game.changeState(0, 20, true); // the trader
		run(53, 1); // buy
		run(54, 5); // the field scroll, beside the town scroll
		run(53, 2); // one
		assertEquals(0, hero.gold);
		run(-7, 1);
		game.changeState(0, 6, true); // the bag
		run(53, 1);
		run(49, 1); // the slot of everything but equipment
		run(48, 1);
		run(54, 2); // after the HP and MP potions
		run(53, 2); // use
		// The scroll leads back to map 0, and monster() fails if no monster is there.
		assertEquals(0, game.mapIndex);
		monster();
	}
}
