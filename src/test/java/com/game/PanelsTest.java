package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.obvator.lostKingdom.GameActivity;
import com.obvator.lostKingdom.GameThread;

import compat.micro.edition.lcdui.Graphics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The five panels opened through Game2 as play opens them, driven by keys, plus the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelsTest {
	GameLoop loop;
	Game2 game;
	MainScene hero;
	GameActivity launched;

	/** A data set as loadDataSet builds it: column 0 text, other columns ints. */
	static Vector table(String[] names, int[][] rows) {
		Vector v = new Vector();
		v.addElement(new int[0]);
		int[] desc = new int[rows[0].length];
		for (int c = 1; c < desc.length; c++)
			desc[c] = 1 | c << 8 | 32 << 24;
		v.addElement(desc);
		for (int i = 0; i < rows.length; i++) {
			v.addElement(new String[] { names[i] });
			v.addElement(rows[i]);
		}
		return v;
	}

	static int[] cols(int... kv) {
		int[] r = new int[24];
		for (int i = 0; i < kv.length; i += 2)
			r[kv[i]] = kv[i + 1];
		return r;
	}

	@Before
	public void setUp() {
		GameLoop.mState = 0;
		Robolectric.buildActivity(GameActivity.class).create();
		loop = new GameLoop();
		loop.strings = new String[20];
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < 110; i++)
			labels.append("L").append(i).append('\n');
		for (int i = 0; i < 20; i++)
			loop.strings[i] = i == 10 ? labels.toString() : "x";
		game = new Game2(loop, 120);
		loop.game = game;
		game.initCharacter();
		game.update(0, 0);
		hero = game.player;
		// equipment: 0 sword (type 1, level 1, 2 sockets, +5 attrs[7]), 1 heavy armour (type 2, level 90)
		loop.equipData = table(new String[] { "Sword/a sword/an excellent sword", "Plate/plate/plate" },
				new int[][] { cols(1, 1, 3, 5, 12, 300, 22, 2, 23, 1), cols(1, 2, 12, 500, 23, 90) });
		// consumables: 0 potion (type 9, price 100), 1 gem (type 11, socket id 1, +4 attrs[7])
		loop.consumableData = table(new String[] { "Potion/heals", "Ruby/+4" },
				new int[][] { cols(1, 9, 12, 100), cols(1, 11, 2, 1, 3, 4, 12, 50) });
		// the trader sells the potion
		loop.stockData = table(new String[] { "Potion" }, new int[][] { cols(1, 1, 2, 0) });
		hero.gemOffset = 1;
		hero.gold = 1000;
		RewardConfig.initTables();
	}

	void key(int k) {
		game.update(k, 0);
	}

	/** DialogHelper.confirm draws through the game thread: start it, pause it at the title, build this game again. */
	void launchPaused() throws Exception {
		DialogHelper.dismiss();
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
		for (int i = 0; i < 1200 && GameLoop.mState != 100; i++)
			Thread.sleep(50);
		launched = c.pause().get();
		setUp();
	}

	/** Key 53 on a thread of its own, which waits in DialogHelper.confirm until the test answers yes. */
	void confirmYes() throws Exception {
		Thread t = new Thread(() -> key(53));
		t.start();
		for (int i = 0; i < 500 && t.isAlive(); i++) {
			loop.setKey(53);
			t.join(20);
		}
		assertFalse(t.isAlive());
		loop.resetInput();
	}

	@After
	public void tearDown() throws Exception {
		GameThread t = GameThread.instance();
		if (launched != null) {
			GameLoop.mState = 102;
			launched.exitGame();
			t.join(5000);
		}
	}

	/** The SMS offer put on screen since the last call: its product's name, or null. */
	static CharSequence offer() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ShadowDialog.reset();
		return d == null ? null : shadowOf(d).getTitle();
	}

	@Test
	public void refineWindowEquipsSocketsAndRefines() {
		assertTrue(hero.giveReward(0, 0, 1, false, false));
		assertTrue(hero.giveReward(1, 6, 2, false, false));
		int attack = hero.attrs[7];
		game.changeState(0, 6, true);
		assertTrue(game.mapPanel instanceof RefineWindow && game.refineOpen);
		key(53); // stage 1
		key(48); // inventory grid, the sword
		key(53); // option menu: equip first
		key(53);
		assertEquals(1, hero.attrs[15]);
		assertEquals(attack + 5, hero.attrs[7]);
		assertEquals(0, hero.equipList.size());
		key(-7); // back to stage 0, worn view
		key(53);
		key(55); // refine with gold: 100 + 10 * level 1, sure at refine 0
		assertEquals(1000 - 110, hero.gold);
		assertEquals(1, hero.equipment[0][8]);
		key(53); // menu of the worn sword: sockets, enchant, details
		key(53); // sockets
		key(53); // gem list
		key(53); // socket the ruby
		assertEquals(1, hero.equipment[0][5]);
		assertEquals(1, hero.itemSlots[1][2]);
		assertEquals(attack + 9, hero.attrs[7]);
		key(-7);
		key(-7);
		assertNull(game.mapPanel);
		assertFalse(game.refineOpen);
	}

	@Test
	public void refineWindowOffersEnchantsDetailsAndDiscards() throws Exception {
		launchPaused();
		// consumable 2: an enchantment (type 12), id 1 = row 1 + enchantOffset - 1
		loop.consumableData = table(new String[] { "Potion/heals", "Ruby/+4", "Rune/+fire" },
				new int[][] { cols(1, 9, 12, 100), cols(1, 11, 2, 1, 3, 4, 12, 50), cols(1, 12, 2, 1) });
		hero.enchantOffset = 2;
		assertTrue(hero.giveReward(0, 0, 1, false, false));
		assertTrue(hero.giveReward(2, 6, 1, false, false));
		game.changeState(0, 6, true);
		RefineWindow rw = (RefineWindow) game.mapPanel;
		key(53);
		key(48); // the sword in the bag
		hero.gold = 0;
		loop.gemCount = 0;
		key(55);
		assertEquals(RewardConfig.itemNames[4], offer());
		key(57);
		assertEquals(RewardConfig.itemNames[2], offer());
		key(53); // menu: equip, sockets, enchant, details, discard
		key(56);
		key(56);
		key(53); // enchantment popup
		key(53); // enchantment list
		key(53); // the rune
		assertEquals(1, ((short[]) hero.equipList.elementAt(0))[4]);
		assertEquals(0, hero.itemSlots[2][2]);
		key(53);
		for (int i = 0; i < 3; i++)
			key(56);
		key(53); // details
		assertEquals(2, rw.popup);
		key(-7);
		assertEquals(0, rw.popup);
		key(53);
		for (int i = 0; i < 4; i++)
			key(56);
		confirmYes(); // discard
		assertEquals(0, hero.equipList.size());
	}

	/** A tap on the centre of the drawn bag cell selects that cell; a second tap opens its menu. */
	@Test
	public void bagCellAnswersATapWhereItIsDrawn() {
		assertTrue(hero.giveReward(0, 0, 1, false, false));
		game.changeState(0, 6, true);
		RefineWindow rw = (RefineWindow) game.mapPanel;
		key(53); // stage 1
		short[] a = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, 1, 15);
		short[] b = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, 1, 16);
		// paint centres the 5x3 grid of 55 px between points 15 and 16; cell 0's piece sits 8 + 19 px on
		int tap = (a[0] + (b[0] - a[0] - 4 * 55 - 16) / 2 - 2 + 27) << 16 | (a[1] + (b[1] - a[1] - 2 * 55 - 16) / 2 + 27);
		game.update(0, tap);
		assertEquals(1, rw.viewMode);
		assertEquals(0, rw.itemIndex);
		game.update(0, tap);
		assertEquals(1, rw.popup);
	}

	/** A bag of 16 to 29 items paints its second, short page. */
	@Test
	public void bagSecondPagePaints() throws Exception {
		loadTiles();
		for (int i = 0; i < 20; i++)
			assertTrue(hero.giveReward(0, 0, 1, false, false));
		game.changeState(0, 6, true);
		RefineWindow rw = (RefineWindow) game.mapPanel;
		key(53);
		key(48); // the bag
		for (int i = 0; i < 3; i++)
			key(56);
		assertEquals(15, rw.itemIndex);
		rw.paint(new Graphics(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888))));
	}

	@Test
	public void refineCostAndOdds() {
		game.changeState(0, 6, true);
		BasePanel p = game.mapPanel;
		hero.gold = 249;
		assertFalse(p.payCurrency(0, 2, false, 15));
		hero.gold = 250;
		assertTrue(p.payCurrency(0, 2, true, 15));
		assertEquals(0, hero.gold);
		loop.gemCount = 3;
		assertTrue(p.payCurrency(1, 2, true, 15));
		assertEquals(0, loop.gemCount);
	}

	@Test
	public void petScreenBuysAndSells() {
		int owned = hero.itemSlots[0][2];
		game.screen = 0;
		game.changeState(0, 20, true);
		key(53); // buy
		key(53); // the potion: quantity dialog
		key(54); // 2
		key(53);
		assertEquals(owned + 2, hero.itemSlots[0][2]);
		assertEquals(800, hero.gold);
		key(-7);
		assertNull(game.mapPanel);
		game.changeState(0, 20, true);
		key(56);
		key(53); // sell
		key(53); // the potions: quantity dialog
		key(53); // sell one at a tenth of 100
		assertEquals(810, hero.gold);
		assertEquals(owned + 1, hero.itemSlots[0][2]);
	}

	@Test
	public void pricesFollowTheDataAndTheDiscountCard() {
		game.changeState(0, 20, true);
		BasePanel p = game.mapPanel;
		assertEquals(300, p.priceOf(new short[] { 0, 0 }));
		assertEquals(100, p.priceOf(new short[] { 0, 1 }));
		loop.cards[0] = 1;
		game.screen = 0;
		game.changeState(0, 20, true);
		key(53);
		key(53);
		key(53); // one potion at half price
		assertEquals(950, hero.gold);
	}

	@Test
	public void petChallengeFightsToTheEnd() {
		loop.strings[13] = "Rat|50|30|8|0|1|0|0|5|4|100";
		game.screen = 5;
		game.changeState(0, 20, true);
		PetChallengeScreen pc = (PetChallengeScreen) game.mapPanel;
		key(53);
		assertTrue(pc.petHp <= 0 || pc.monsterHp <= 0);
		assertTrue(game.rankings.size() >= 6);
		int paid = hero.gold;
		assertEquals(950, paid);
		key(-7); // skip the log
		assertEquals(5, pc.mode);
		if (pc.monsterHp <= 0)
			assertTrue(hero.gold >= paid + 80 && hero.gold <= paid + 120);
		else
			assertEquals(paid, hero.gold);
	}

	/** A tap on the menu rows while the battle plays leaves the challenge fought, and its reward is paid. */
	@Test
	public void tapDuringTheBattleKeepsTheChallengeFought() {
		loop.strings[13] = "Rat|50|30|8|0|1|0|0|5|4|100\nBat|50|30|8|0|1|0|0|5|1|0";
		game.screen = 5;
		game.changeState(0, 20, true);
		PetChallengeScreen pc = (PetChallengeScreen) game.mapPanel;
		key(53);
		assertEquals(6, pc.mode);
		game.update(0, 400 << 16 | (GameLoop.screenHeight / 2 - 100 + 75)); // the second row
		assertEquals(0, pc.itemIndex);
		int paid = hero.gold;
		key(-7);
		assertEquals(pc.monsterHp <= 0, hero.gold > paid);
	}

	@Test
	public void lotteryRollsByWeight() {
		hero.rewardSlots = new short[10][];
		hero.rewardTable = new short[10][];
		for (int i = 0; i < 10; i++) {
			hero.rewardSlots[i] = new short[] { (short) i, 3, 3, 9, 0, 0, 0, 0, 0, 0, 1 };
			hero.rewardTable[i] = new short[] { (short) i, 3, (short) (i == 4 ? 1 : 0) };
		}
		loop.gemCount = 100;
		game.changeState(0, 14, true);
		LotteryPanel lp = (LotteryPanel) game.mapPanel;
		key(55);
		assertEquals(40, loop.gemCount);
		loop.gemCount = 100;
		key(55); // while the roll plays: no second charge
		assertEquals(100, loop.gemCount);
		loop.gemCount = 40;
		Graphics g = new Graphics(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
		for (int i = 0; i < 200 && lp.popup != 0; i++)
			lp.paint(g);
		assertEquals(0, lp.popup);
		assertEquals(3, hero.materialSlots[4][2]);
		key(57); // 120 > 40: the diamond offer instead
		assertEquals(40, loop.gemCount);
		assertEquals(RewardConfig.itemNames[2], offer());
		GameActivity a = GameActivity.getInstance();
		View banner = ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
		a.setPanelVisible(true);
		key(-7); // closing hides the banner through PanelCloser
		assertNull(game.mapPanel);
		assertFalse(game.lotteryActive);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void shopOffersAndGemGoods() throws Exception {
		launchPaused();
		game.changeState(0, 23, true);
		GameActivity.doubleExp = true;
		loop.cards[0] = 1;
		key(53); // double EXP already bought: a note, no offer
		key(56);
		key(56);
		key(53); // discount card owned: a note, no offer
		assertTrue(DialogHelper.current != null);
		assertNull(offer());
		GameActivity.doubleExp = false;
		loop.cards[0] = 0;
		key(50);
		key(50);
		for (int p : new int[] { 3, 4, 7, 2 }) { // double EXP, gold pack, discount card, diamond pack
			key(53);
			assertEquals(RewardConfig.itemNames[p], offer());
			key(56);
		}
		loop.gemCount = 599; // the best weapon: short of gems, the diamond offer after confirming
		confirmYes();
		assertEquals(RewardConfig.itemNames[2], offer());
		assertEquals(599, loop.gemCount);
		// bag full: weapon 98 and armour set 359-362 (chapter 0) land on the map under the hero
		while (hero.equipList.size() < Inventory.BAG_SIZE)
			hero.equipList.addElement(new short[13]);
		loop.gemCount = 800;
		confirmYes();
		key(56);
		confirmYes();
		assertEquals(0, loop.gemCount);
		assertEquals(5, game.map.drops.size());
		for (int i = 0; i < 5; i++) {
			short[] d = (short[]) game.map.drops.elementAt(i);
			assertEquals(i == 0 ? 98 : 358 + i, d[0]);
			assertEquals(hero.attrs[0], d[1]);
			assertEquals(hero.attrs[1], d[2]);
		}
	}

	@Test
	public void shopClaimsRechargeTiersOnce() {
		ShopPage.initTexts();
		ShopPage.gemsPaid = 10;
		ShopPage.tierIndex = 0;
		ShopPage.allClaimed = false;
		RewardConfig.saveRewardState();
		game.changeState(0, 23, true);
		loop.gemCount = 0;
		key(48);
		key(48);
		key(48);
		assertEquals(50 + 100 + 200, loop.gemCount);
		assertEquals(3, ShopPage.tierIndex);
		RewardConfig.loadRewardState();
		assertEquals(3, ShopPage.tierIndex);
	}

	/** The shipped data paints each panel with a row selected; GameLoop.render would only print a throw. */
	@Test
	public void panelsPaintTheShippedDataWithARowSelected() throws Exception {
		launchPaused();
		Field f = GameThread.class.getDeclaredField("loop");
		f.setAccessible(true);
		loop = (GameLoop) f.get(GameThread.instance());
		game = loop.game;
		game.initCharacter();
		game.player.gold = 100000;
		assertTrue(game.player.giveReward(13, 0, 1, false, false));
		Graphics g = new Graphics(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
		game.changeState(0, 6, true);
		for (int k : new int[] { 53, 48, 53 }) // the sword in the bag, its option menu
			key(k);
		game.mapPanel.paint(g);
		game.screen = 0;
		game.changeState(0, 20, true);
		key(53); // buy: the trader's first offer
		game.mapPanel.paint(g);
		game.screen = 5;
		game.changeState(0, 20, true);
		key(56); // the challenge list's second row
		game.mapPanel.paint(g);
		game.changeState(0, 14, true);
		key(53); // the first prize's details
		game.mapPanel.paint(g);
	}

	@Test
	public void bonusPageWarpsAndCloses() {
		game.changeState(0, 21, true);
		key(48);
		assertNull(game.mapPanel);
		assertEquals(112, game.changeState(2, 0, false));
	}

	/** The close button of each panel is drawn inside its tap zone at the bottom right, and a tap there closes. */
	@Test
	public void closeButtonShowsInItsZoneAndClosesOnTap() throws Exception {
		loadTiles();
		ShopPage.initTexts();
		for (int id : new int[] { 6, 14, 21, 23 }) { // RefineWindow, LotteryPanel, BonusPage, ShopPage
			game.changeState(0, id, true);
			BasePanel p = game.mapPanel;
			Bitmap b = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
			p.paint(new Graphics(new Canvas(b)));
			short[] c = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, p.layoutFrame, 1);
			assertTrue("close drawn, panel " + id, Color.alpha(b.getPixel(c[0] - 10, c[1] - 10)) != 0);
			game.update(0, (c[0] - 10) << 16 | (c[1] - 10));
			assertNull("closed, panel " + id, game.mapPanel);
		}
	}

	/** The settings values sit between their arrows (tileVectors frame 4 pieces 0 and 1 at 22 px either side). */
	@Test
	public void valueArrowsLeaveTheValueBetweenThemClear() throws Exception {
		loadTiles();
		Bitmap b = Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888);
		Graphics g = new Graphics(new Canvas(b));
		loop.drawVectorFrame(g, loop.tileVectors, 100 - 22, 25, 4, 0, null);
		loop.drawVectorFrame(g, loop.tileVectors, 100 + 22, 25, 4, 1, null);
		for (int x = 100 - 21; x <= 100 + 21; x++)
			assertEquals("clear at " + x, 0, Color.alpha(b.getPixel(x, 25)));
		assertTrue(Color.alpha(b.getPixel(100 - 30, 25)) != 0 && Color.alpha(b.getPixel(100 + 30, 25)) != 0);
	}

	/** The interface tiles (buttons, arrows), which the game loads as it starts. */
	void loadTiles() throws Exception {
		Method load = GameLoop.class.getDeclaredMethod("loadResourceSet", int.class, Vector.class, boolean.class);
		load.setAccessible(true);
		load.invoke(loop, 1, loop.tileVectors, false);
	}
}
