package com.game;

import java.util.Vector;

/**
 * Base of every creature on a map: the hero (MainScene), monsters and NPCs.
 */
class Unit {
	static Game2 game;
	/** Step offsets per direction 0 down, 1 right, 2 up, 3 left, 4-7 diagonals. */
	static final byte[] DX = { 0, 1, 0, -1, 1, 1, -1, -1 };
	static final byte[] DY = { 1, 0, -1, 0, 1, -1, -1, 1 };

	/** [0],[1] tile; [6] frame; [7] animation; [8] id; [9] direction; [10] action; [11] second direction;
	 * [12] combo step; [22] step px; [31]/[32] defaults of [75]/[22]; [42] hit done; [44] last skill. */
	byte[] state = new byte[80];
	/** [0],[1] pixel x,y; [4] MP, [6] max MP; [7] attack, [8] speed, [9] defence, [10] magic,
	 * [11] luck; [25] level. */
	short[] attrs = new short[30];
	/** [0] HP, [1] max HP, [2] EXP given, [3] gold given. */
	int[] stats = new int[4];
	/** Row per skill: [0] id, [1] level, [2] base cooldown, [4] ready counter. */
	byte[][] skills = new byte[45][5];
	int[] effectTimers = new int[14];
	short[][] frames;
	boolean idle;
	int facing, pendingFacing;
	boolean facingChanged;
	int hpPotionCooldown, mpPotionCooldown;
	int poisonTimer, burnTimer, freezeTimer, stunTimer;
	boolean casting, guarding;
	/** Pairs of (String, int[]{x, y, ticks left}). */
	Vector damageTexts = new Vector();
	int respawnTimer;
	/** Map script the unit was made from (0 for the hero), and true for an NPC. */
	int script;
	boolean npc;
	short spawnX, spawnY;

	Unit(Game2 game) {
		Unit.game = game;
	}

	/** Makes a monster or NPC from script scriptIndex of the loaded map. */
	Unit(Game2 game, int scriptIndex) {
		this(game);
		int[] scriptData = game.scriptInts[scriptIndex];
		script = scriptIndex;
		npc = scriptData[0] == 1;
		state[8] = (byte) scriptIndex;
		frames = game.loop.groupFrames[scriptData[1]];
		short[] spawn = game.tileCentre(scriptData[2], scriptData[3]);
		spawnX = spawn[0];
		spawnY = spawn[1];
		stats[1] = scriptData[4];
		attrs[7] = (short) scriptData[5];
		attrs[9] = (short) scriptData[6];
		stats[2] = scriptData[7];
		stats[3] = scriptData[8];
		attrs[25] = (short) scriptData[12];
		setup(false);
		resetState();
	}

	/** Sets the step length and the skill ids; the hero also takes its map sprites. */
	void setup(boolean hero) {
		state[22] = 2;
		state[32] = state[22];
		for (int i = 0; i < skills.length; i++)
			skills[i][0] = (byte) i;
		if (hero && game.tileGrid != null)
			frames = game.loop.groupFrames[game.playerIndex[0][1]];
		setAction(0, 0, 0, true);
	}

	/** Starts action (0 idle, 1 walk, 3 attack, 11 fly, 12 fly idle) facing dir. */
	void setAction(int dir, int dir2, int action, boolean restart) {
		state[9] = (byte) dir;
		state[11] = (byte) dir2;
		if (restart || state[10] != action) {
			state[10] = (byte) action;
			state[6] = 0;
			state[42] = 0;
			int anim = action == 1 || action == 11 ? 1 : action == 3 ? 2 : action == 5 || action == 8 ? 3 : 0;
			state[7] = (byte) (frames != null && anim < frames.length ? anim : 0);
		}
	}

	/** Sets the attributes of a level. keep adds one level's growth on top of the current values
	 * (gear bonuses stay), otherwise they are computed afresh for class cls. HP and MP are refilled. */
	void applyLevel(int level, int cls, boolean keep) {
		int levels = keep ? level - attrs[25] : level - 1;
		if (!keep) {
			stats[1] = 100 + cls * 10;
			attrs[6] = (short) (30 + (2 - cls) * 10);
			attrs[7] = (short) (10 + cls * 2);
			attrs[8] = 5;
			attrs[9] = 5;
			attrs[10] = (short) (5 + cls * 3);
			attrs[11] = 5;
		}
		stats[1] += levels * 20;
		attrs[6] += levels * 8;
		attrs[7] += levels * 3;
		attrs[9] += levels * 2;
		attrs[10] += levels;
		attrs[25] = (short) level;
		stats[0] = stats[1];
		attrs[4] = attrs[6];
	}

	/** NPCs answer the action key (7); a bump (4) only blocks, so a held pad does not reopen the talk. */
	boolean canInteract(int trigger) {
		return npc && stats[0] > 0 && trigger == 7;
	}

	/** One step in direction state[9]; false when a wall or a unit is in the way. */
	boolean tryMove(int mode) {
		short[] next = game.locateTile(attrs[0], attrs[1], (byte) (state[22] * 2), state[9]);
		if (next[0] == attrs[0] && next[1] == attrs[1] || game.findUnitAt(next[0], next[1], this, null, 3) != null)
			return false;
		attrs[0] = next[0];
		attrs[1] = next[1];
		short[] tile = game.toTile(next[0], next[1], true);
		state[0] = (byte) tile[0];
		state[1] = (byte) tile[1];
		return true;
	}

	/** A monster's death pays the hero EXP, gold and its drops (consumable [9], item [13]), then waits to respawn. */
	void onDeath() {
		MainScene hero = game.player;
		hero.addExp(stats[2], false);
		hero.giveReward(stats[3], 4, 1, true, false);
		int[] scriptData = game.scriptInts[script];
		if (scriptData[9] >= 0)
			hero.giveReward(scriptData[9], 6, 1, true, false);
		if (scriptData.length > 13 && scriptData[13] >= 0)
			hero.giveReward(scriptData[13], 5, 1, true, false);
		respawnTimer = game.mapInfo[1];
	}

	/** Monster brain: chases the hero within 5 tiles and attacks next to him. */
	void control(int keyCode, boolean stopWhenIdle, int pointerState) {
		if (npc || state[10] == 3)
			return;
		MainScene hero = game.player;
		int dx = hero.attrs[0] - attrs[0], dy = hero.attrs[1] - attrs[1];
		int tw = game.mapParams[6];
		int distance = Geometry.distance(attrs[0], attrs[1], hero.attrs[0], hero.attrs[1]);
		if (hero.stats[0] <= 0 || distance > tw * 5) {
			setAction(state[9], state[11], 0, false);
			return;
		}
		int dir = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2);
		if (distance <= tw + tw / 2 && game.random(8) == 0)
			setAction(dir, dir, 3, false);
		else if (distance > tw)
			setAction(dir, dir, 1, false);
		else
			setAction(dir, dir, 0, false);
	}

	/** Back to full HP at the spawn point. */
	void resetState() {
		stats[0] = stats[1];
		attrs[0] = spawnX;
		attrs[1] = spawnY;
		short[] tile = game.toTile(spawnX, spawnY, true);
		state[0] = (byte) tile[0];
		state[1] = (byte) tile[1];
		setAction(0, 0, 0, true);
	}

	/** Effective 0 attack, 1 defence, 2 luck, 3 magic. */
	final int stat(int kind) {
		return kind == 0 ? attrs[7] + attrs[23] : kind == 1 ? attrs[9] + attrs[12] : kind == 2 ? attrs[11] : attrs[10];
	}

	/** Takes damage; at 0 HP the unit dies. */
	final void hurt(int damage) {
		if (stats[0] <= 0)
			return;
		stats[0] -= damage;
		damageTexts.addElement("-" + damage);
		damageTexts.addElement(new int[] { attrs[0], attrs[1] - 30, 20 });
		if (stats[0] <= 0) {
			stats[0] = 0;
			onDeath();
		}
	}

	/** Hits the first enemy one tile ahead: attack minus half the defence, +10% per combo step. */
	final void strike() {
		int tw = game.mapParams[6];
		Unit target = game.findUnitAt((short) (attrs[0] + DX[state[9]] * tw), (short) (attrs[1] + DY[state[9]] * tw), this, null, 3);
		if (target != null && !target.npc && (target == game.player) != (this == game.player))
			target.hurt(Math.max(1, stat(0) * (10 + state[12]) / 10 - target.stat(1) / 2));
	}

	/** Per-frame timers, animation, walking and the attack hit. */
	final void act() {
		if (hpPotionCooldown > 0)
			hpPotionCooldown--;
		if (mpPotionCooldown > 0)
			mpPotionCooldown--;
		for (int i = damageTexts.size() - 1; i > 0; i -= 2)
			if (--((int[]) damageTexts.elementAt(i))[2] <= 0) {
				damageTexts.removeElementAt(i);
				damageTexts.removeElementAt(i - 1);
			}
		if (stats[0] <= 0) {
			if (respawnTimer > 0 && --respawnTimer == 0)
				resetState();
			return;
		}
		if (frames == null)
			return;
		int len = frames[state[7]].length;
		state[6]++;
		if (state[10] == 3 && state[42] == 0 && state[6] >= len / 2) {
			state[42] = 1;
			strike();
		}
		if (state[6] >= len) {
			state[6] = 0;
			if (state[10] == 3)
				setAction(state[9], state[11], 0, false);
		}
		if (state[10] == 1 || state[10] == 11)
			tryMove(1);
	}
}
