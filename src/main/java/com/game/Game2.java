package com.game;

import android.graphics.Point;

import com.obvator.lostKingdom.GameActivity;

import java.util.Random;
import java.util.Vector;

import compat.micro.edition.lcdui.Graphics;

/**
 * The world of one game: the hero, the loaded map with its monsters and NPCs, travel, the open
 * panel and the per-frame update and draw GameLoop calls in play (state 101).
 */
public final class Game2 {
	/** Pad origin (set by GameLoop); the shell sets touchStart/touchEnd while the pad is dragged. */
	public static Point padPoint, touchStart, touchEnd;

	final GameLoop loop;
	public MainScene player;
	final Inventory inventory = new Inventory();
	final Nav mapNav = new Nav();
	final Hud hud = new Hud();
	final MapState map = new MapState();
	final Roster roster = new Roster();
	Tutorial tutorial = new Tutorial();
	BasePanel mapPanel, shopPanel, popupPanel;
	private final Random rnd = new Random();

	/** NPC interactions waiting for changeState(0, 19). */
	final Vector spells = new Vector();
	final Vector messageQueue = new Vector();
	/** PetChallengeScreen battle log. */
	final Vector rankings = new Vector();
	String[] labels;
	final int[] ticks = new int[1];
	int redrawFlags;
	int classIndex, saveSlot, playerLevel, stage, subStage;
	final int skillsPerClass = 6;
	final int[][] playerIndex = new int[1][2];
	final byte[] autoRecover = new byte[2];
	final int[][] quests = new int[16][5];
	int noticeState, bonusLevel, timerTicks, hpPotionsUsed, mpPotionsUsed;
	int pendingCount, pendingTargetType, pendingSkillType;
	byte[] pendingSkillTarget;
	boolean timerVisible, bubbleVisible, deathPending, lastAction, hitFlash, travelling;
	int buttonOffset = 27, buttonSize = 54;
	/** HUD switches and tutorial highlights MainScene reads. */
	boolean autoBattle, attackPressed, firstSkillLit, secondSkillLit, thirdSkillLit, extraButtonVisible;
	boolean returnEnabled = true, shopEnabled = true, menuEnabled = true;
	/** Frames whose input is dropped, and 1 while the pad is dragged. */
	int pauseFrames, touchCount;
	boolean refineOpen, lotteryActive;
	int screen, chapter, rewardPage;
	short[] avatarTransform;
	byte[] slotClass = new byte[3];
	short[] slotLevel = new short[3];
	private final boolean[] achieved = new boolean[20];
	/** Bits of the tutorials started: 1 skills (first skill point), 2 items (first equipment). */
	int tutorialsShown;

	/** The map as GameLoop.loadMap fills it. */
	int mapIndex = -1;
	private int shownMap = -1;
	final Vector actorList = new Vector(), effectList = new Vector(), eventList = new Vector();
	short[] frameIds, animIds, spawnPoints;
	String mapName;
	byte[] mapParams;
	int[] mapInfo;
	final short[][] layers = new short[2][];
	String[][] scriptStrings;
	int[][] scriptInts;
	int[][] tileGrid;
	final short[] mapMetrics = new short[12];
	final byte[][] visitedFlags;
	boolean bannerVisible;
	int bannerTick, bannerTextIndex;

	Game2(GameLoop loop, int mapCount) {
		this.loop = loop;
		Unit.game = this;
		visitedFlags = new byte[mapCount][];
		labels = GameLoop.splitLines(loop.strings[10], '\n');
	}

	final class Nav {
		/** Loads map (unless shown) and puts the hero on tile x,y; x < 0 uses the map's spawn point. */
		final void teleport(int map, int x, int y, int facing) {
			enterMap(map, x, y, facing);
		}
	}

	static final class Hud {
		boolean visible = true;
	}

	static final class MapState {
		/** [0] = map-to-screen shift of the camera. */
		final short[][] offsets = new short[1][2];
		/** Equipment lying on the map: short[5]{id, x, y, 0, 1}, picked up by walking over it. */
		final Vector drops = new Vector();
	}

	static final class Roster {
		final Vector entries = new Vector();
	}

	/** Clears the progress of a game (first run and new game). */
	final void resetStats() {
		for (int i = 0; i < quests.length; i++)
			quests[i] = new int[5];
		noticeState = bonusLevel = timerTicks = hpPotionsUsed = mpPotionsUsed = 0;
		for (int i = 0; i < achieved.length; i++)
			achieved[i] = false;
	}

	/** A fresh hero of classIndex at level 1; the map loads on the first update. */
	final void initCharacter() {
		resetStats();
		player = new MainScene(this);
		player.itemSlots = new short[256][5];
		player.itemSlotOffset = 128;
		player.materialSlots = new short[128][5];
		player.resetState();
		player.skills[player.skillSlots[0]][1] = 1;
		player.skills[player.skillSlots[1]][1] = 1;
		tutorial = new Tutorial();
		mapIndex = shownMap = -1;
		map.drops.removeAllElements();
		loop.preloadMaps();
	}

	final boolean confirmQuit() {
		return DialogHelper.of(this).confirm("Save and return to the title?", 0);
	}

	final boolean hasOverlay() {
		return mapPanel != null;
	}

	final int random(int n) {
		return n > 0 ? rnd.nextInt(n) : 0;
	}

	/** Mode 0 opens state id; mode 2 returns the current map id. */
	final int changeState(int mode, int id, boolean flag) {
		if (mode == 2)
			return mapIndex;
		switch (id) {
		case 4:
			boolean saved = mapIndex >= 0;
			enterMap(saved ? mapIndex : 0, saved ? player.state[0] : -1, player.state[1], player.facing);
			break;
		case 6:
			mapPanel = new RefineWindow(this);
			refineOpen = true;
			break;
		case 14:
			mapPanel = new LotteryPanel(this);
			lotteryActive = true;
			break;
		case 19:
			while (spells.size() > 0) {
				Spell spell = (Spell) spells.elementAt(0);
				spells.removeElementAt(0);
				spell.run();
			}
			player.setAction(player.state[9], player.state[11], 0, false);
			loop.resetInput();
			break;
		case 20:
			mapPanel = new PetChallengeScreen(this);
			break;
		case 21:
			mapPanel = new BonusPage(this);
			break;
		case 23:
			mapPanel = new ShopPage(this);
			break;
		}
		redrawFlags = 127;
		return mapIndex;
	}

	/** Offers SMS product n (RewardConfig index) on the UI thread; the shell answers through
	 * GameActivity.paidProduct. context (-1, or the class a gem purchase is for) is not needed by the shell. */
	final void requestPurchase(final int product, int context) {
		GameActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				GameActivity.getInstance().purchase(product);
			}
		});
	}

	/** Drinks one potion of HUD button b (0 HP: item slots 0-3, 1 MP: 4-7), the first slot in stock. */
	final void usePotion(int b, boolean silent) {
		for (int i = b * 4; i < b * 4 + 4; i++)
			if (player.itemSlots[i][2] > 0) {
				if (player.useItem(i, silent))
					player.giveReward(i, 6, -1, false, false);
				return;
			}
	}

	/** The one-shot part of a paid product: 1 revive with 3 lives and 10000 gold, 2 100 gems,
	 * 4 30000 gold, 7 the discount card. */
	private void applyPurchase(int product) {
		if (product == 1) {
			player.stats[0] = player.stats[1];
			player.lives += 3;
			player.giveReward(10000, 4, 1, true, false);
		} else if (product == 2)
			loop.gemCount += 100;
		else if (product == 4)
			player.giveReward(30000, 4, 1, true, false);
		else if (product == 7)
			loop.cards[0] = 1;
	}

	/** Unlocks achievement id once its goal is met: 5-9 gold, 16-17 potions used, 18-19 souls. */
	final void checkAchievement(int id) {
		int[] goals = { 1000, 10000, 100000, 1000000, 10000000 };
		boolean met = id >= 5 && id <= 9 ? player.gold >= goals[id - 5]
				: id == 16 ? hpPotionsUsed >= 10 : id == 17 ? mpPotionsUsed >= 10
				: id == 18 ? player.soulCount >= 100 : id == 19 && player.soulCount >= 1000;
		if (met && !achieved[id]) {
			achieved[id] = true;
			GameLoop.showMessage("Achievement unlocked!");
		}
	}

	/** Stack size of slot: materials when the flags are set (both flags are always equal). */
	final int countItem(int slot, boolean materials, boolean sameFlag) {
		return materials ? player.materialSlots[slot][2] : player.itemSlots[slot][2];
	}

	/** Level needed to learn a skill: skillData column 1. */
	final int skillLevelNeeded(int skillIndex) {
		return GameLoop.readVectorValue(loop.skillData, skillIndex, 1, null);
	}

	final int stat(int kind, Unit unit) {
		return unit.stat(kind);
	}

	/** The skill row holding the cooldown upgrade of skill id. */
	static int cooldownSkillIndex(int skillId) {
		return skillId + 21;
	}

	/** The passive skill row lowering MP costs. */
	static int costSkillIndex(int skillId) {
		return 43;
	}

	/** Mode 0: cooldown cut in delay units (row 39: heal percent); mode 1: cost percent change. */
	static int skillBonus(int bonusIndex, int level, int mode) {
		return mode == 1 ? -10 * level : bonusIndex == 39 ? 10 * level : level;
	}

	/** Refine level n raises a weapon's stats by 10% per level. */
	static int refineMultiplier(int n) {
		return 100 + 10 * n;
	}

	/** Screen point to map point (camera shift removed). */
	final void toScreen(int x, int y, short[] out) {
		out[0] = (short) (x - map.offsets[0][0]);
		out[1] = (short) (y - map.offsets[0][1]);
	}

	final short[] tileCentre(int tx, int ty) {
		return new short[] { (short) (tx * mapParams[6] + mapParams[6] / 2), (short) (ty * mapParams[8] + mapParams[8] / 2) };
	}

	final short[] toTile(int x, int y, boolean clamp) {
		int tx = x / mapParams[6], ty = y / mapParams[8];
		if (clamp) {
			tx = Math.max(0, Math.min(mapMetrics[10] - 1, tx));
			ty = Math.max(0, Math.min(mapMetrics[11] - 1, ty));
		}
		return new short[] { (short) tx, (short) ty };
	}

	/** The point step px ahead in direction dir, or x,y itself when its leading edge meets a wall. */
	final short[] locateTile(int x, int y, int step, int dir) {
		int nx = x + Unit.DX[dir] * step, ny = y + Unit.DY[dir] * step;
		int ex = nx + Unit.DX[dir] * (mapParams[6] / 2 - 1), ey = ny + Unit.DY[dir] * (mapParams[8] / 2 - 1);
		if (ex < 0 || ey < 0 || ex >= mapMetrics[8] || ey >= mapMetrics[9]
				|| (tileGrid[ey / mapParams[8]][ex / mapParams[6]] & 0x10000) != 0)
			return new short[] { (short) x, (short) y };
		return new short[] { (short) nx, (short) ny };
	}

	/** A living unit other than self and skip whose tile-sized box holds x,y. kinds: 1 the hero and
	 * monsters, 2 NPCs, 3 both. */
	final Unit findUnitAt(int x, int y, Unit self, Unit skip, int kinds) {
		for (int i = -1; i < actorList.size(); i++) {
			Unit unit = i < 0 ? player : (Unit) actorList.elementAt(i);
			if (unit != self && unit != skip && unit.stats[0] > 0 && (kinds & (unit.npc ? 2 : 1)) != 0
					&& Math.abs(unit.attrs[0] - x) < mapParams[6] && Math.abs(unit.attrs[1] - y) < mapParams[8])
				return unit;
		}
		return null;
	}

	/** Index in actorList after `after` of the unit made from script id: an NPC for kind 0, a monster
	 * otherwise; dead ones only when dead is set. -1 when none. */
	final byte findNpcIndex(int after, int id, int kind, boolean dead) {
		for (int i = after + 1; i < actorList.size(); i++) {
			Unit unit = (Unit) actorList.elementAt(i);
			if (unit.state[8] == id && unit.npc == (kind == 0) && (dead || unit.stats[0] > 0))
				return (byte) i;
		}
		return -1;
	}

	private void enterMap(int id, int x, int y, int facing) {
		if (id != shownMap || tileGrid == null) {
			Tutorial.reset();
			if (!loop.loadMap(id, this))
				return;
			mapIndex = shownMap = id;
			map.drops.removeAllElements();
			if (tileGrid != null) {
				if (visitedFlags[id] == null || visitedFlags[id].length < scriptInts.length) {
					visitedFlags[id] = new byte[scriptInts.length];
					for (int k = 0; k < scriptInts.length; k++)
						visitedFlags[id][k] = 1;
				}
				for (int k = 1; k < scriptInts.length; k++)
					if (visitedFlags[id][k] != 0)
						actorList.addElement(new Unit(this, k));
				playerIndex[0][0] = classIndex;
				playerIndex[0][1] = layers[1][classIndex];
				for (int i = 0; i < player.skills.length; i++)
					player.skills[i][2] = (byte) GameLoop.readVectorValue(loop.skillData, i, 2, null);
				loadPrizes();
				for (int i = 0; i < player.itemSlots.length; i++)
					if (player.itemSlots[i][2] > 0)
						refreshSlot(player.itemSlots[i], i < player.itemSlotOffset ? loop.consumableData : loop.itemData, i % player.itemSlotOffset,
								i < player.itemSlotOffset ? 1 : 2, i < player.itemSlotOffset ? 14 : 6);
				for (int i = 0; i < player.materialSlots.length; i++)
					if (player.materialSlots[i][2] > 0)
						refreshSlot(player.materialSlots[i], loop.materialData, i, 1, 10);
				player.gemOffset = (short) firstConsumable(11);
				player.enchantOffset = (short) firstConsumable(12);
			}
			Spawner.enabled = true;
			bannerVisible = true;
			bannerTick = 0;
			bannerTextIndex = id;
		}
		if (tileGrid == null)
			return;
		player.frames = loop.groupFrames[playerIndex[0][1]];
		Vector avatar = new Vector();
		avatar.addElement(frameIds);
		avatar.addElement(player.frames[0]);
		player.avatarSprites = new Vector[] { avatar };
		if (x < 0 && spawnPoints != null) {
			x = spawnPoints[0];
			y = spawnPoints[1];
		}
		short[] centre = tileCentre(x, y);
		player.attrs[0] = centre[0];
		player.attrs[1] = centre[1];
		player.state[0] = (byte) x;
		player.state[1] = (byte) y;
		player.facing = player.pendingFacing = facing;
		player.setAction(0, 0, Inventory.flyMode ? 12 : 0, true);
		player.idle = true;
		hud.visible = true;
		redrawFlags = 127;
	}

	/** Columns 3 and 4 of a slot filled before the data sets were loaded (a new game's first items). */
	private static void refreshSlot(short[] slot, Vector data, int row, int kindColumn, int iconColumn) {
		slot[3] = (short) GameLoop.readVectorValue(data, row, kindColumn, null);
		slot[4] = (short) GameLoop.readVectorValue(data, row, iconColumn, null);
	}

	/** Lottery prizes from data set 5 (columns 1 id, 2 prize type, 3 amount, 5 weight; 6 icon of souls/gold),
	 * shown like inventory rows: [3] type and [10] icon from the prize's own table. */
	private void loadPrizes() {
		Vector prizeData = loop.prizeData;
		Vector[] tables = { loop.equipData, loop.consumableData, loop.itemData, loop.materialData };
		int n = (prizeData.size() - 2) / 2;
		player.rewardSlots = new short[n][];
		player.rewardTable = new short[n][];
		for (int i = 0; i < n; i++) {
			short id = (short) GameLoop.readVectorValue(prizeData, i, 1, null), type = (short) GameLoop.readVectorValue(prizeData, i, 2, null);
			int row = type == 2 ? id - player.itemSlotOffset : id;
			int kind = type <= 3 ? GameLoop.readVectorValue(tables[type], row, type == 2 ? 2 : 1, null) : 9;
			int icon = type <= 3 ? GameLoop.readVectorValue(tables[type], row, new int[] { 14, 14, 6, 10 }[type], null)
					: GameLoop.readVectorValue(prizeData, i, 6, null);
			player.rewardSlots[i] = new short[] { id, type, (short) GameLoop.readVectorValue(prizeData, i, 3, null), (short) kind, 0, 0, 0, 0, 0, 0,
					(short) icon };
			player.rewardTable[i] = new short[] { id, type, (short) GameLoop.readVectorValue(prizeData, i, 5, null) };
		}
	}

	/** First consumableData row of kind (column 1): 11 socket gems, 12 enchant stones (gem/enchant id 1). */
	private int firstConsumable(int kind) {
		for (int i = 0; i < (loop.consumableData.size() - 2) / 2; i++)
			if (GameLoop.readVectorValue(loop.consumableData, i, 1, null) == kind)
				return i;
		return 0;
	}

	/** One frame of play. True = back to the title. */
	final boolean update(int key, int touch) {
		ticks[0]++;
		if (pauseFrames > 0) {
			pauseFrames--;
			key = touch = 0;
		}
		if (shownMap < 0)
			changeState(0, 4, true);
		if (mapPanel != null) {
			mapPanel.handleTouch(key, touch);
			return false;
		}
		Tutorial t = tutorial;
		boolean scripted = t != null && (t.skillTutorial || t.synthesisTutorial || t.itemTutorial || t.enchantTutorial
				|| t.refineTutorial || t.attributeTutorial || t.arenaTutorial || t.elfTutorial);
		if (key == -7 && !scripted && confirmQuit()) {
			loop.autoSave();
			shownMap = -1;
			return true;
		}
		int paid = GameActivity.paidProduct;
		if (paid >= 0) {
			GameActivity.paidProduct = -1;
			applyPurchase(paid);
		}
		if (tileGrid == null)
			return false;
		hud.visible = true;
		if (touch != 0) {
			int code = player.pickAction(touch >> 16, touch & 0xffff);
			if (code != 0)
				key = code;
			for (int button = 0; button < 2 && code == 0; button++) {
				short[] buttonPos = loop.getPoint(GameLoop.itemVectors, GameLoop.screenWidth, GameLoop.screenHeight, 0, button + 10);
				if (Math.abs((touch >> 16) - buttonPos[0] + 6) < 30 && Math.abs((touch & 0xffff) - buttonPos[1] + 6) < 30) {
					usePotion(button, false);
					loop.clearTouch();
				}
			}
		}
		if (player.stats[0] * 100 < player.stats[1] * autoRecover[0] && player.hpPotionCooldown == 0)
			usePotion(0, true);
		if (player.attrs[4] * 100 < player.attrs[6] * autoRecover[1] && player.mpPotionCooldown == 0)
			usePotion(1, true);
		touchCount = player.targetSlot != -1 || player.pendingSlot != -1 ? 1 : 0;
		player.control(key, true, touchCount);
		for (int i = 0; i < player.attackDelays.length; i++)
			if (player.attackDelays[i] > 0)
				player.attackDelays[i]--;
		// The message log rises a pixel a frame; the shown entry leaves a line above its place.
		Vector log = player.messageLog;
		for (int i = 1; i < log.size(); i += 2)
			((int[]) log.elementAt(i))[0]--;
		if (log.size() > 0 && ((int[]) log.elementAt(1))[0] < GameLoop.screenHeight - 30 - loop.lineStep) {
			log.removeElementAt(0);
			log.removeElementAt(0);
		}
		player.act();
		for (int i = 0; i < actorList.size(); i++) {
			Unit unit = (Unit) actorList.elementAt(i);
			if (!Spawner.enabled)
				break;
			unit.control(0, false, 0);
			unit.act();
			if (unit.stats[0] <= 0 && mapInfo[1] == 0)
				visitedFlags[mapIndex][unit.script] = 0;
		}
		for (int i = map.drops.size() - 1; i >= 0; i--) {
			short[] drop = (short[]) map.drops.elementAt(i);
			if (Geometry.distance(drop[1], drop[2], player.attrs[0], player.attrs[1]) < mapParams[6]
					&& player.giveReward(drop[0], 0, drop[4], true, false))
				map.drops.removeElementAt(i);
		}
		if (t != null && (tutorialsShown & 1) == 0 && player.skillPoints > 0) {
			tutorialsShown |= 1;
			t.skillTutorial = true;
		}
		if (t != null && (tutorialsShown & 2) == 0 && player.equipList.size() > 0) {
			tutorialsShown |= 2;
			t.itemTutorial = true;
		}
		if (timerVisible)
			timerTicks++;
		chapter = Math.min(2, player.attrs[25] / 34);
		return false;
	}

	/** The map, its units, the HUD and the open panel. */
	final void draw(Graphics g) {
		g.setColor(mapInfo == null ? 0 : mapInfo[0]);
		g.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
		if (tileGrid != null) {
			int tw = mapParams[6], th = mapParams[8];
			int ox = camera(player.attrs[0], mapMetrics[8], GameLoop.screenWidth);
			int oy = camera(player.attrs[1], mapMetrics[9], GameLoop.screenHeight);
			map.offsets[0][0] = (short) ox;
			map.offsets[0][1] = (short) oy;
			for (int y = Math.max(0, -oy / th); y < tileGrid.length && y * th + oy < GameLoop.screenHeight; y++)
				for (int x = Math.max(0, -ox / tw); x < tileGrid[y].length && x * tw + ox < GameLoop.screenWidth; x++)
					if ((tileGrid[y][x] & 0xffff) != 0xffff)
						loop.drawSpriteFrame(g, animIds, x * tw + tw / 2 + ox, y * th + th / 2 + oy, tileGrid[y][x] & 0xffff, -1, null);
			for (int i = 0; i < map.drops.size(); i++) {
				short[] drop = (short[]) map.drops.elementAt(i);
				loop.drawVectorFrame(g, GameLoop.itemVectors, drop[1] + ox, drop[2] + oy, 9,
						GameLoop.readVectorValue(loop.equipData, drop[0], 14, null), null);
			}
			for (int i = -1; i < actorList.size(); i++)
				drawUnit(g, i < 0 ? player : (Unit) actorList.elementAt(i), ox, oy);
		}
		if (hud.visible && player != null)
			player.draw(g);
		if (mapPanel != null)
			mapPanel.paint(g);
		redrawFlags = 0;
	}

	/** Map-to-screen shift that centres target, kept inside a map larger than the screen. */
	private static int camera(int target, int mapSize, int screenSize) {
		if (mapSize <= screenSize)
			return (screenSize - mapSize) / 2;
		return -Math.max(0, Math.min(mapSize - screenSize, target - screenSize / 2));
	}

	private void drawUnit(Graphics g, Unit unit, int ox, int oy) {
		if (unit.frames != null && unit.stats[0] > 0)
			loop.drawSpriteFrame(g, unit.frames[unit.state[7]], unit.attrs[0] + ox, unit.attrs[1] + oy, unit.state[6], -1, null);
		for (int i = 0; i + 1 < unit.damageTexts.size(); i += 2) {
			int[] textPos = (int[]) unit.damageTexts.elementAt(i + 1);
			GameLoop.drawOutlinedText((String) unit.damageTexts.elementAt(i), textPos[0] + ox, textPos[1] + oy - (20 - textPos[2]), g);
		}
	}

	/** The pad at its fixed origin. */
	final void drawControls(Graphics g) {
		if (padPoint != null)
			drawJoystick(g, (short) padPoint.x, (short) padPoint.y);
	}

	/** itemVectors frame 3: piece 0 pad base at x,y, piece 1 knob moved by the drag (at most 40 px). */
	final void drawJoystick(Graphics g, short x, short y) {
		loop.drawVectorFrame(g, GameLoop.itemVectors, x, y, 3, 0, null);
		int dx = 0, dy = 0;
		if (touchStart != null && touchEnd != null) {
			dx = touchEnd.x - touchStart.x;
			dy = touchEnd.y - touchStart.y;
			int distance = Geometry.distance(0, 0, dx, dy);
			if (distance > 40) {
				dx = dx * 40 / distance;
				dy = dy * 40 / distance;
			}
		}
		loop.drawVectorFrame(g, GameLoop.itemVectors, x + dx, y + dy, 3, 1, null);
	}
}
