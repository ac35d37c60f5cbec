package com.game;

import java.util.Vector;

import compat.micro.edition.lcdui.Graphics;

/**
 * A full-screen panel over the map. Game2 keeps the open one in mapPanel and, each frame, passes it the
 * input (handleTouch) and lets it draw (paint). Item rows: [0] id, [1] table 0-3, [2] count, [3] type,
 * [4] enchantment, [5]-[7] sockets, [8] refine, [9] excellent, [10] icon.
 */
abstract class BasePanel
{
	/** Soft-key and list state GameLoop and MainScene reset on map changes. */
	static int selectedIndex = -1, pressTimer, activeIndex;

	Game2 game;
	GameLoop loop;
	/** Layout frame of digitSprites the panel reads its points from. */
	int layoutFrame;
	/** [0] columns, [1] rows, [2] cell pitch in pixels. */
	byte[] grid = new byte[3];
	int maxRows;
	/** Cells in the grid (countItems after a list is built). */
	short itemCount;
	/** items: the list filterItems built; filteredItems: its rows shown; itemMap: their equipList index or -1. */
	short[][] items, filteredItems;
	int[] itemMap;
	short itemIndex;
	/** Open popup or sub-dialog, 0 = none. */
	int popup;
	int stage, viewMode, mode;
	byte menuIndex;
	byte page;
	short socketIndex, equipSlot;
	byte[] optionFlags = new byte[12];
	byte[] options = {};
	boolean hasTabs, pendingSelection, wrapCoords;
	int cursor, animFrame, animTimer, animLimit;
	int holdTime, repeatDelay, swipeSpeed, swipeDistance, lastTouchY, lastTouchX, touchStartY, touchStartX, scrollVelocity, scrollDelta, pressedKey;
	/** Option menu geometry, set while painting it and read by menuTouch. */
	int menuX, menuY, menuBottom, menuWidth, menuItemHeight;

	BasePanel(Game2 game)
	{
		this.game = game;
		this.loop = game.loop;
	}

	abstract void paint(Graphics g);

	abstract void handleTouch(int key, int touch);

	/** Leaves the panel: Game2 stops passing it input and drawing it. */
	final void close()
	{
		game.mapPanel = null;
	}

	/** On resume: drops the built lists; the next input builds them again. */
	final void releaseVectors()
	{
		items = filteredItems = null;
		itemMap = null;
	}

	/** Clears the option menu's flags before buildOptions sets them again. */
	final void resetMenu()
	{
		for (int k = 0; k < optionFlags.length; k++)
		{
			optionFlags[k] = 0;
		}
		options = new byte[0];
	}

	private Vector dataOf(int table)
	{
		return table == 0 ? loop.equipData : table == 1 ? loop.consumableData : table == 2 ? loop.itemData : loop.materialData;
	}

	/** Worn slot an item type goes to: type 1 weapon to 0, types 2-8 to 1-7, everything else to 8. */
	private static int slotOf(int type)
	{
		return type <= 1 ? 0 : type < 9 ? type - 1 : 8;
	}

	/** The row of one piece of table's data row rowIndex (table 2 ids carry the item offset). */
	private short[] dataRow(int table, int rowIndex)
	{
		Vector data = dataOf(table);
		return new short[]{(short) (table == 2 ? rowIndex + game.player.itemSlotOffset : rowIndex), (short) table, 1, (short) GameLoop.readVectorValue(data, rowIndex, table == 2 ? 2 : 1, null), 0, 0, 0, 0, 0, 0, (short) GameLoop.readVectorValue(data, rowIndex, table == 0 || table == 1 ? 14 : table == 2 ? 6 : 10, null)};
	}

	private short[] row(short[] slot)
	{
		return new short[]{slot[0], slot[1], slot[2], slot[3], 0, 0, 0, 0, 0, 0, slot[4]};
	}

	/**
	 * Builds items for list kind: 1 the trader's stock, 2 the inventory (equipment, items, materials),
	 * 3 every material, 5 the lottery prizes of rewardPage. For kind 2, filteredItems keeps the
	 * rows of worn slot filter (0-8; slot 8 holds all non-equipment) or all rows when filter > 8.
	 */
	final void filterItems(int kind, int filter)
	{
		MainScene hero = game.player;
		Vector rows = new Vector();
		Vector map = new Vector();
		if (kind == 2)
		{
			for (int i = 0; i < hero.equipList.size(); i++)
			{
				rows.addElement(((short[]) hero.equipList.elementAt(i)).clone());
				map.addElement(Integer.valueOf(i));
			}
			for (int group = 0; group < 2; group++)
			{
				short[][] slots = group == 0 ? hero.itemSlots : hero.materialSlots;
				for (int i = 0; slots != null && i < slots.length; i++)
				{
					if (slots[i][2] > 0)
					{
						rows.addElement(row(slots[i]));
						map.addElement(Integer.valueOf(-1));
					}
				}
			}
		} else
			if (kind == 5)
			{
				for (int i = game.rewardPage * 10; i < game.rewardPage * 10 + 10 && i < hero.rewardSlots.length; i++)
				{
					rows.addElement(hero.rewardSlots[i]);
				}
			} else
			{
				// kind 1: the trader's stock (data set 6: column 1 table, 2 row); kind 3: every material
				Vector data = kind == 1 ? loop.stockData : loop.materialData;
				for (int i = 0; i < (data.size() - 2) / 2; i++)
				{
					rows.addElement(kind == 1 ? dataRow(GameLoop.readVectorValue(data, i, 1, null), GameLoop.readVectorValue(data, i, 2, null)) : dataRow(3, i));
				}
			}
		items = new short[rows.size()][];
		rows.copyInto(items);
		filteredItems = items;
		if (kind == 2 && filter <= 8)
		{
			Vector shown = new Vector();
			for (int i = items.length - 1; i >= 0; i--)
			{
				if (slotOf(items[i][3]) == filter)
				{
					shown.insertElementAt(items[i], 0);
				} else
				{
					map.removeElementAt(i);
				}
			}
			filteredItems = new short[shown.size()][];
			shown.copyInto(filteredItems);
		}
		itemMap = new int[map.size()];
		for (int i = 0; i < itemMap.length; i++)
		{
			itemMap[i] = ((Integer) map.elementAt(i)).intValue();
		}
	}

	/** Grid cells for the rows shown from index from on: at least one page of grid[0] * grid[1]. */
	final short countItems(int from)
	{
		return (short) Math.max(filteredItems == null ? 0 : filteredItems.length - from, grid[0] * grid[1]);
	}

	/** Sockets equipment row id has (equipData column 22). */
	final byte socketCount(int id)
	{
		return (byte) GameLoop.readVectorValue(loop.equipData, id, 22, null);
	}

	/** The hero's class may wear equipment id: equipData column 2 is 0 (any) or class + 1. */
	final boolean canEquipClass(int id)
	{
		int requiredClass = GameLoop.readVectorValue(loop.equipData, id, 2, null);
		return requiredClass == 0 || requiredClass == game.classIndex + 1;
	}

	/** The hero's level reaches equipment id's required level (equipData column 23). */
	final boolean meetsLevel(int id)
	{
		return game.player.attrs[25] >= GameLoop.readVectorValue(loop.equipData, id, 23, null);
	}

	/**
	 * Adds delta to the count of a stacked item (tables 1-3), or with a negative delta removes the one
	 * piece of equipment (table 0) that matches id and columns 4-9.
	 */
	final void changeItemCount(int id, int type, int delta, int table, int enchant, int s1, int s2, int s3, int refine, int excellent)
	{
		MainScene hero = game.player;
		if (table != 0)
		{
			(table == 3 ? hero.materialSlots : hero.itemSlots)[id][2] += delta;
			return;
		}
		for (int i = 0; delta < 0 && i < hero.equipList.size(); i++)
		{
			short[] piece = (short[]) hero.equipList.elementAt(i);
			if (piece[0] == id && piece[3] == type && piece[4] == enchant && piece[5] == s1 && piece[6] == s2 && piece[7] == s3 && piece[8] == refine && piece[9] == excellent)
			{
				hero.equipList.removeElementAt(i);
				return;
			}
		}
	}

	/** Adds (sign 1) or removes (sign -1) equipData row id's stat columns 3-8, as sockets do with gems. */
	final void applyEquipStats(int id, int sign)
	{
		MainScene hero = game.player;
		// An empty slot passes id -1.
		for (int column = 0; id >= 0 && column < 6; column++)
		{
			int value = sign * GameLoop.readVectorValue(loop.equipData, id, column + 3, null);
			if (column < 3)
			{
				hero.attrs[column + 7] += value;
				if (column == 2)
				{
					hero.stats[1] += value * 10;
				}
			} else
				if (column == 3)
				{
					hero.bonusStats[0] += value;
				} else
					if (column == 5)
					{
						hero.bonusStats[4] += value;
					} else
					{
						hero.attrs[24] += value;
						hero.attrs[6] += value * 10;
					}
		}
	}

	/** dir 1: the piece worn in slot goes back to the bag; dir 0: bag row item is worn in slot. */
	final void transferItem(short[] item, int dir, int slot, boolean unused)
	{
		MainScene hero = game.player;
		short[] moved = item.clone();
		if (dir == 1)
		{
			if (moved[0] > 0)
			{
				moved[0]--;
				hero.equipList.addElement(moved);
			}
			hero.equipment[slot] = new short[item.length];
			hero.attrs[slot + 15] = 0;
		} else
		{
			changeItemCount(item[0], item[3], -1, 0, item[4], item[5], item[6], item[7], item[8], item[9]);
			moved[0]++;
			hero.equipment[slot] = moved;
			hero.attrs[slot + 15] = moved[0];
		}
	}

	/** Unit price: column 12 of the row's data table. */
	final int priceOf(short[] item)
	{
		return GameLoop.readVectorValue(dataOf(item[1]), item[1] == 2 ? item[0] - game.player.itemSlotOffset : item[0], 12, null);
	}

	/** Gives the player qty of row item; false when the bag has no room. */
	final boolean buyItem(short[] item, int qty)
	{
		switch (item[1])
		{
			case 0:
				return game.player.giveReward(item[0], 0, 1, false, false);
			case 1:
				return game.player.giveReward(item[0], 6, qty, false, false);
			case 2:
				return game.player.giveReward(item[0] - game.player.itemSlotOffset, 5, qty, false, false);
			default:
				return game.player.giveReward(item[0], 7, qty, false, false);
		}
	}

	/**
	 * Refine price of equipment whose column 23 is value: 100 + 10 * value gold (currency 0) or 2 + value /
	 * 10 diamonds (1). Pays it when commit is set; returns whether it is affordable. use 2 = refining.
	 */
	final boolean payCurrency(int currency, int use, boolean commit, int value)
	{
		int cost = currency == 0 ? 100 + value * 10 : 2 + value / 10;
		int have = currency == 0 ? game.player.gold : loop.gemCount;
		if (commit && have >= cost)
		{
			if (currency == 0)
			{
				game.player.gold -= cost;
			} else
			{
				loop.gemCount -= cost;
			}
		}
		return have >= cost;
	}

	/** After equipment changes: HP and MP no higher than their maxima. */
	final void recalcStats()
	{
		MainScene hero = game.player;
		if (hero.stats[0] > hero.stats[1])
		{
			hero.stats[0] = hero.stats[1];
		}
		if (hero.attrs[4] > hero.attrs[6])
		{
			hero.attrs[4] = hero.attrs[6];
		}
	}

	/** Grid step: left/right by 1, up/down by a row of cols, within 0..max. */
	final int moveGridCursor(int cur, int rows, int cols, int max, int key)
	{
		return GameLoop.updateIndexExtended(GameLoop.updateIndex(cur, max + 1, key, 1), max + 1, key, 2, cols);
	}

	/** Draws the panel art of layout frame frame + variant, centred on the screen. */
	final void drawBackground(Graphics g, int frame, int variant)
	{
		loop.drawVectorFrame(g, loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, frame + variant, -1, null);
	}

	/** Title piece titleId of itemVectors frame 23 at layout point 0; with tabs, arrows on both sides. */
	final void drawTitle(Graphics g, int titleId, boolean tabs)
	{
		short[] titlePos = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 0);
		loop.drawVectorFrame(g, GameLoop.itemVectors, titlePos[0], titlePos[1], 23, titleId, null);
		if (tabs)
		{
			loop.drawVectorFrame(g, loop.tileVectors, titlePos[0] - 80, titlePos[1], 4, 0, null);
			loop.drawVectorFrame(g, loop.tileVectors, titlePos[0] + 80, titlePos[1], 4, 1, null);
		}
	}

	/** Left/right keys move to the neighbouring tab's layout frame when the panel has tabs. */
	final void switchTab(int key, int frame)
	{
		if (hasTabs)
		{
			layoutFrame = frame + (key == -4 || key == 54 ? 1 : -1);
		}
	}

	/**
	 * Panel buttons (tileVectors frame 8): kind 2 back, 3 confirm and back, 4 close. x, y is the
	 * bottom-left corner of a centred box, so back and close sit at the mirrored x.
	 */
	final void drawButtons(Graphics g, int x, int y, int kind)
	{
		if (kind == 4)
		{
			loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth - x - 35, y - 35, 8, 2, null);
			return;
		}
		if (kind == 3)
		{
			loop.drawVectorFrame(g, loop.tileVectors, x + 25, y - 25, 8, 0, null);
		}
		loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth - x - 25, y - 25, 8, 1, null);
	}

	/** Soft-key labels: left at x, right mirrored at screenWidth - x. */
	static void drawButtons(Graphics g, String left, String right, int x, int y, int color)
	{
		g.setColor(color);
		g.drawString(left, x, y, 20);
		g.drawString(right, GameLoop.screenWidth - x, y, 24);
	}

	/** Records a touch: its start, the last point and the step since the previous one. */
	final void trackDrag(int x, int y)
	{
		if (holdTime++ == 0)
		{
			touchStartX = x;
			touchStartY = y;
			lastTouchY = y;
		}
		scrollDelta = y - lastTouchY;
		swipeDistance = y - touchStartY;
		lastTouchX = x;
		lastTouchY = y;
	}

	/**
	 * Option menu hit test: confirm (-6) and back (-7) at the box's bottom corners, one row per option.
	 * A tap on the highlighted row gives 53; on another row it moves the highlight.
	 */
	final int menuTouch(int x, int y)
	{
		loop.clearTouch();
		loop.setZone(0, menuX, menuBottom - 50, 50, 50, -6);
		loop.setZone(1, menuX + menuWidth - 50, menuBottom - 50, 50, 50, -7);
		int key = loop.hitTestZone(x, y);
		int row = GameLoop.findHitIndex(x, y, options.length, 1, menuX, menuY, menuWidth, menuItemHeight);
		if (key == 0 && row != -1)
		{
			key = row == menuIndex ? 53 : 0;
			menuIndex = (byte) row;
		}
		return key;
	}

	/** A new grid item is selected: its option menu and socket choice start at the top. */
	final void handleItemSelect(int key)
	{
		menuIndex = 0;
		socketIndex = 0;
		pendingSelection = false;
	}

	/** Appends a battle log line with both HPs to game.rankings; its reveal counter starts at 0. */
	final void logBattle(String label, int petHp, int monsterHp)
	{
		game.rankings.addElement(label);
		game.rankings.addElement(new int[]{0, petHp, monsterHp});
	}

	/** Lottery roll: cycles the prize icons at (x, y); true once the roll has run. */
	final boolean rollPrizes(Graphics g, int x, int y)
	{
		if (items.length > 0)
		{
			loop.drawVectorFrame(g, GameLoop.itemVectors, x - 7, y - 7, 9, items[animFrame % items.length][10], null);
		}
		return animate(10);
	}

	/** Shows the won prize framed for a while; true when done. */
	final boolean showPrize(Graphics g, int x, int y)
	{
		loop.drawVectorFrame(g, loop.tileVectors, x, y, 4, 5, null);
		return animate(20);
	}

	private boolean animate(int steps)
	{
		if (++animTimer >= animLimit)
		{
			animTimer = 0;
			animFrame++;
		}
		if (animFrame < steps)
		{
			return false;
		}
		animFrame = 0;
		return true;
	}

	/** Vertical distance from point ptA of frameA to point ptB of frameB. */
	final int layoutSpan(int frameA, int ptA, int frameB, int ptB)
	{
		return loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, frameB, ptB)[1] - loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, frameA, ptA)[1];
	}
}
