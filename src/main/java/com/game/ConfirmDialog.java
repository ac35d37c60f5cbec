package com.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.obvator.lostKingdom.GameActivity;

import compat.micro.edition.lcdui.Graphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The save store: settings, gems, class unlocks and three game slots, kept as Base64 records in the
 * activity's preferences "data" ("save" for the summary, "save1".."save3" for the games). Also the
 * slot list of state 103.
 */
public final class ConfirmDialog {
	/** Slot names; an entry equal to game.labels[81] is an empty slot. */
	static String[] saveSlots;
	private final Game2 game;
	/** 1 once a slot is loaded, 2 when loading failed or was cancelled. */
	byte loadState;
	private int cursor;
	/** The slot's game as loaded, not yet read into the hero. */
	private byte[] slotData;
	private boolean settingsRead, gameRead, heroRead;
	private byte music, effects, hpRecover, mpRecover;
	private int gems;
	private boolean classA, classB;
	private int map, tileX, tileY, facing;

	ConfirmDialog(Game2 game) {
		this.game = game;
		if (saveSlots == null)
			saveSlots = new String[] { game.labels[81], game.labels[81], game.labels[81] };
	}

	private static SharedPreferences prefs() {
		GameActivity activity = GameActivity.getInstance();
		return activity == null ? null : activity.getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	private static byte[] load(String key) {
		String encoded = prefs().getString(key, null);
		return encoded == null ? null : Base64.decode(encoded, Base64.DEFAULT);
	}

	/** Reads settings, gems, unlocks and the slot summary (names, class, level). */
	final void readAll() {
		byte[] record = load("save");
		if (record == null)
			return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			music = in.readByte();
			effects = in.readByte();
			hpRecover = in.readByte();
			mpRecover = in.readByte();
			gems = in.readInt();
			classA = in.readBoolean();
			classB = in.readBoolean();
			for (int i = 0; i < 3; i++) {
				saveSlots[i] = in.readUTF();
				game.slotClass[i] = in.readByte();
				game.slotLevel[i] = in.readShort();
			}
			settingsRead = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Makes slot slotNumber (1-based) the current one with its stored game; false when there is none. */
	final boolean loadSlot(int slotNumber) {
		slotData = load("save" + slotNumber);
		if (slotData == null)
			return false;
		game.saveSlot = slotNumber - 1;
		return true;
	}

	final boolean isSlotAvailable(int slotNumber) {
		return slotNumber >= 1 && slotNumber <= saveSlots.length && prefs() != null;
	}

	/**
	 * Reads the current slot's game into a hero of its class. An empty slot has none, so a new
	 * hero stays as initCharacter made it.
	 */
	final void readGame() {
		if (slotData == null && !saveSlots[game.saveSlot].equals(game.labels[81]))
			slotData = load("save" + (game.saveSlot + 1));
		gameRead = true;
		if (slotData == null)
			return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(slotData));
			game.classIndex = in.readByte();
			game.initCharacter();
			MainScene hero = game.player;
			map = in.readShort();
			tileX = in.readUnsignedByte();
			tileY = in.readUnsignedByte();
			facing = in.readByte();
			hero.attrs = (short[]) GameLoop.readArray(in, 0, 2);
			hero.stats = (int[]) GameLoop.readArray(in, 0, 1);
			hero.expGauge = (int[]) GameLoop.readArray(in, 0, 1);
			hero.bonusGauge = (int[]) GameLoop.readArray(in, 0, 1);
			hero.gold = in.readInt();
			hero.skills = (byte[][]) readRows(in, 3);
			hero.itemSlots = (short[][]) readRows(in, 2);
			hero.materialSlots = (short[][]) readRows(in, 2);
			hero.equipment = (short[][]) readRows(in, 2);
			Object[] list = readRows(in, 2);
			hero.equipList.removeAllElements();
			for (int i = 0; i < list.length; i++)
				hero.equipList.addElement(list[i]);
			heroRead = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts what was read into play: the settings into the GameLoop (itemsLoaded marks that saved
	 * data exists), and after readGame the hero into the world at its saved place, or a new hero
	 * into the world's start.
	 */
	final void applyLoaded() {
		GameLoop loop = game.loop;
		if (settingsRead) {
			loop.musicSetting = music;
			loop.effectsLevel = effects;
			loop.effectsOn = effects > 0;
			game.autoRecover[0] = hpRecover;
			game.autoRecover[1] = mpRecover;
			loop.gemCount = gems;
			loop.classAUnlocked = classA;
			loop.classBUnlocked = classB;
			GameLoop.itemsLoaded = true;
		}
		loop.cards[0] = GameActivity.payForGame ? 1 : 0;
		if (heroRead)
			game.mapNav.teleport(map, tileX, tileY, facing);
		else if (gameRead)
			game.changeState(0, 4, true);
	}

	/**
	 * Persists settings, gems, unlocks and the slot summary. The game in play is written to its
	 * slot when that slot is in use; the games of empty slots are deleted.
	 */
	final void write() {
		GameLoop loop = game.loop;
		SharedPreferences.Editor editor = prefs().edit();
		try {
			int slot = game.saveSlot;
			if (game.mapIndex >= 0 && !saveSlots[slot].equals(game.labels[81])) {
				game.slotClass[slot] = (byte) game.classIndex;
				game.slotLevel[slot] = game.player.attrs[25];
				editor.putString("save" + (slot + 1), Base64.encodeToString(writeGame(), Base64.DEFAULT));
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeByte(loop.musicSetting);
			out.writeByte(loop.effectsLevel);
			out.writeByte(game.autoRecover[0]);
			out.writeByte(game.autoRecover[1]);
			out.writeInt(loop.gemCount);
			out.writeBoolean(loop.classAUnlocked);
			out.writeBoolean(loop.classBUnlocked);
			for (int i = 0; i < 3; i++) {
				if (saveSlots[i].equals(game.labels[81]))
					editor.remove("save" + (i + 1));
				out.writeUTF(saveSlots[i]);
				out.writeByte(game.slotClass[i]);
				out.writeShort(game.slotLevel[i]);
			}
			editor.putString("save", Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		editor.commit();
	}

	/** Saves now (MainScene on death, ShopPage after a recharge reward). */
	final void saveNow() {
		write();
	}

	final byte getResult() {
		return loadState;
	}

	/** The hero: class, map and tile, then the saved arrays. */
	private byte[] writeGame() throws IOException {
		MainScene hero = game.player;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeByte(game.classIndex);
		out.writeShort(game.mapIndex);
		out.writeByte(hero.state[0]);
		out.writeByte(hero.state[1]);
		out.writeByte(hero.facing);
		GameLoop.writeArray(out, hero.attrs, 2);
		GameLoop.writeArray(out, hero.stats, 1);
		GameLoop.writeArray(out, hero.expGauge, 1);
		GameLoop.writeArray(out, hero.bonusGauge, 1);
		out.writeInt(hero.gold);
		writeRows(out, hero.skills, 3);
		writeRows(out, hero.itemSlots, 2);
		writeRows(out, hero.materialSlots, 2);
		writeRows(out, hero.equipment, 2);
		Object[] list = new Object[hero.equipList.size()];
		hero.equipList.copyInto(list);
		writeRows(out, list, 2);
		return bos.toByteArray();
	}

	private static void writeRows(DataOutputStream out, Object[] rows, int type) throws IOException {
		out.writeShort(rows == null ? 0 : rows.length);
		for (int i = 0; rows != null && i < rows.length; i++)
			GameLoop.writeArray(out, rows[i], type);
	}

	private static Object[] readRows(DataInputStream in, int type) throws IOException {
		int n = in.readShort();
		Object[] rows = type == 3 ? new byte[n][] : new short[n][];
		for (int i = 0; i < n; i++)
			rows[i] = GameLoop.readArray(in, 0, type);
		return rows;
	}

	/**
	 * State 103: up/down or a tap on a 100 px row picks a slot; confirm loads it (saveMode: saves
	 * the game to it), -7 cancels. Either ends the state through actionReady.
	 */
	final void update(boolean saveMode, int key, int touch) {
		GameLoop loop = game.loop;
		if (touch != 0) {
			int row = GameLoop.findHitIndex(touch >> 16, touch & 0xffff, 3, 1, GameLoop.screenWidth / 2 - 180, 40, 360, 100);
			if (row != -1) {
				cursor = row;
				key = -6;
			}
		}
		if (key == 0)
			return;
		cursor = GameLoop.updateIndex(cursor, 3, key, 2);
		if (key == -6 || key == -5 || key == 53) {
			if (saveMode) {
				game.saveSlot = cursor;
				saveSlots[cursor] = game.labels[cursor + 82];
				write();
				loop.actionReady = true;
			} else if (!saveSlots[cursor].equals(game.labels[81])) {
				if (loadSlot(cursor + 1)) {
					readGame();
					applyLoaded();
					loadState = 1;
				} else
					loadState = 2;
				loop.actionReady = true;
			}
		} else if (key == -7) {
			loadState = 2;
			loop.actionReady = true;
		}
		loop.resetInput();
		loop.clearTouch();
		game.redrawFlags = 127;
	}

	final void draw(Graphics g) {
		game.loop.drawTiledFrame(g, 0, 0, GameLoop.screenWidth, GameLoop.screenHeight, 60, 60, 5, 0);
		for (int i = 0; i < 3; i++) {
			String label = saveSlots[i];
			if (!label.equals(game.labels[81]))
				label += "  Lv " + game.slotLevel[i];
			GameLoop.drawTwoToneText(label, GameLoop.screenWidth / 2, 40 + i * 100 + 40, g,
					i == cursor ? 0xffffff : 5513217, 5513217, 17);
		}
		BasePanel.drawButtons(g, "Confirm", "Return", 25, GameLoop.screenHeight - 20, 5513217);
	}
}
