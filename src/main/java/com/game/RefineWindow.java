/*
 * Runs a two-stage equipment screen where worn pieces and filtered inventory rows can be
 * inspected, refined with gold or diamonds, fitted with gems, enchanted, equipped, used or
 * discarded. handleTouch turns a touch into a key code through hit zones, dispatches on that code
 * and sets bit 0 of redrawFlags; paint draws from the same fields and clears redrawFlags. Stage 0
 * waits for a confirm, tab or back key. In stage 1, viewMode 0 selects a worn piece by equipSlot
 * and viewMode 1 selects a grid cell by itemIndex in filteredItems. popup layers an overlay: 1
 * options, 2 description, 3 sockets, 4 enchantment slot and 5 to 7 material lists, and confirming
 * popup 3 or 4 builds the gem or enchantment list before popup 5 or 6 opens. The apply and refine
 * methods write the item row and then refilter; applySocketGem and attemptRefine also adjust
 * player attributes for a worn piece.
 */
package com.game;

import compat.micro.edition.lcdui.Graphics;

/**
 * Fields such as stage, popup, viewMode, equipSlot, itemIndex, menuIndex, socketIndex, items,
 * filteredItems and itemMap are not declared in this class; they come from BasePanel or its
 * ancestors.
 */
public final class RefineWindow extends BasePanel
{

	/**
	 * Index of the first line shown in the description popup (2), and of the first row shown in
	 * the material lists (5 to 7). handleTouch sets it to 0 when it opens those popups. In popups
	 * 5 and 6 it becomes menuIndex - 3 once menuIndex passes 2.
	 */
	int scrollIndex;

	/**
	 * Pixel offset subtracted from each description line in stage 1. It grows by one per painted
	 * frame while the text auto-scrolls, and almost every input resets it to 0 so that a new
	 * selection's text starts at its first line.
	 */
	short scrollOffset = 0;

	/**
	 * Pacing counter for the auto-scroll. paint adds 3 per frame and advances scrollOffset only
	 * while the counter is above lineStep and at most 4 * lineStep, then resets the counter to 0.
	 * With a lineStep of 20, the frames at 3 to 18 pause, the frames at 21 to 78 move the text 20
	 * px, and 81 restarts the cycle, so about one line scrolls per cycle.
	 */
	short scrollTicks = 0;

	/**
	 * Wrapped text of the current description. paint rebuilds it, and handleTouch uses its length
	 * to bound detail scrolling.
	 */
	String[] textLines = {""};

	protected short[] successRates = {10000, 8500, 7500, 5000, 3000, 1500, 300, 100, 1};

	/**
	 * Sets the fixed layout. layoutFrame 1 selects the point set that getPoint reads for every
	 * element, and the grid is 5 columns by 3 rows with cells 55 px apart. Tabs are turned off,
	 * but stage 0 still calls switchTab for tab keys.
	 */
	public RefineWindow(Game2 game2)
	{
		super(game2);

		// Keeps a direct reference to the game's loop; the code here reaches the same object both
		// as loop and as game.loop.
		loop = game2.loop;

		layoutFrame = 1;

		// grid[0] is cells per row, [1] rows per page and [2] the cell pitch in pixels.
		// itemCount starts at one full page of 15.
		grid[2] = 55;

		grid[1] = 3;

		grid[0] = 5;

		itemCount = (short) (grid[0] * grid[1]);

		hasTabs = false;
	}

	/**
	 * Counts item rows whose column 3 is 12, the type that handleTouch collects into enchantList
	 * when popup 4 is confirmed, so the count sizes that list exactly. matches and count always
	 * hold the same value, and a null items gives 0.
	 */
	private short countEnchantments()
	{
		short matches = 0;

		short count = 0;

		if (items != null)
		{
			for (int j = 0; j < items.length; j++)
			{
				if (items[j][3] == 12)
				{
					count++;

					matches++;
				}
			}

			return matches;
		}

		return count;
	}

	/**
	 * Same count for type 11. handleTouch builds gemList with the same test, so this count sizes
	 * that list exactly.
	 */
	private short countMaterials()
	{
		short matches = 0;

		short count = 0;

		if (items != null)
		{
			for (int j = 0; j < items.length; j++)
			{
				if (items[j][3] == 11)
				{
					count++;

					matches++;
				}
			}

			return matches;
		}

		return count;
	}

	/**
	 * Counts item rows of type 13. When at least one matches, it rebuilds game.player.refineList
	 * with one row per match, holding the item id (column 0), the quantity (column 2) and the
	 * row's position in items. When none match, the old list stays, but the caller stores the 0 in
	 * refineCount, so popup 7 draws "No material" and does not index the list.
	 */
	private short countRefinables()
	{
		short matches = 0;

		short count = 0;

		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				if (items[i][3] == 13)
				{
					count++;

					matches++;
				}
			}

			if (count > 0)
			{
				// The list is sized exactly to count, and entry walks it in the same order as
				// items, so list order follows inventory order.
				game.player.refineList = new short[count][3];

				short entry = 0;

				for (int i = 0; i < items.length; i++)
				{
					if (items[i][3] == 13)
					{
						game.player.refineList[entry][0] = items[i][0];

						game.player.refineList[entry][1] = items[i][2];

						game.player.refineList[entry][2] = (short) i;

						entry++;
					}
				}
			}

			return count;
		} else
		{
			return count;
		}
	}

	/**
	 * Stores enchantment id enchantId in column 4 of the slot-0 piece (view mode 0) or of filtered row index,
	 * then consumes one item from the chosen enchantList stack. No stats are adjusted here.
	 * Enchantment ids are 1-based against enchantOffset, just as gem ids are against gemOffset.
	 */
	private void applyEnchantment(int index, int enchantId)
	{
		// A worn enchantment always goes on equipment row 0, whatever equipSlot is, and index is
		// read only in view mode 1. The option that leads here (6) is built only for worn slot 0
		// or for type-1 rows.
		if (viewMode == 0)
		{
			game.player.equipment[0][4] = (short) enchantId;
		} else
			if (viewMode == 1)
			{
				filteredItems[index][4] = (short) enchantId;

				// Scans equipList for the position stored in itemMap[index]. Positions are unique,
				// so only that inventory row gets the same id as the filtered copy.
				for (int invIndex = 0; invIndex < game.player.equipList.size(); invIndex++)
				{
					if (itemMap[index] == invIndex)
					{
						short[] invRow = (short[]) game.player.equipList.elementAt(invIndex);

						invRow[4] = (short) enchantId;
					}
				}
			}

		// enchantList[menuIndex][2] is the items position recorded when the list was built, so
		// menuIndex must still point at the chosen row here; handleTouch clears menuIndex only
		// after this call returns. The count change passed is -1.
		changeItemCount(items[game.player.enchantList[menuIndex][2]][0], items[game.player.enchantList[menuIndex][2]][3], -1, items[game.player.enchantList[menuIndex][2]][1], 0, 0, 0, 0, 0, 0);

		// Refilters with the current equipSlot, as each inventory-changing path in this class does
		// before the next paint.
		filterItems(2, equipSlot);
	}

	/**
	 * Puts gem id gemId into socket socketIndex of the selected item and consumes one gem from the
	 * stack chosen in gemList. Socket ids are 1-based: 0 means empty, and id n reads consumableData row
	 * n + gemOffset - 1. Only the worn case adjusts player stats.
	 */
	private void applySocketGem(int index, int gemId)
	{
		// In the worn case, the bonuses of the gem already in the socket are removed, the new id
		// is stored, and then the new gem's bonuses are added, so replacing a gem leaves only the
		// new gem's effect. Columns 3 to 8 of the gem's consumableData row feed six stats.
		if (viewMode == 0)
		{
			// Only a filled socket (id above 0) has bonuses to take back.
			if (game.player.equipment[equipSlot][socketIndex + 5] > 0)
			{
				// The stat mapping is mirrored exactly by the adding loop. Stats 0 to 2 go to
				// attrs[7] to attrs[9], and stat 2 also moves stats[1] by ten times the bonus.
				// Stat 3 goes to bonusStats[0], stat 5 to bonusStats[4], and stat 4 to attrs[24]
				// plus ten times that into attrs[6]. For example, a removed value of 4 in stat 2
				// takes 4 from attrs[9] and 40 from stats[1].
				for (int stat = 0; stat < 6; stat++)
				{
					short bonus = (short) GameLoop.readVectorValue(game.loop.consumableData, game.player.equipment[equipSlot][socketIndex + 5] + game.player.gemOffset - 1, stat + 3, null);

					if (bonus != 0)
					{
						if (stat < 3)
						{
							game.player.attrs[stat + 7] = (short) (game.player.attrs[stat + 7] - bonus);

							if (stat == 2)
							{
								game.player.stats[1] -= bonus * 10;
							}
						} else
							if (stat == 3)
							{
								game.player.bonusStats[0] = (short) (game.player.bonusStats[0] - bonus);
							} else
								if (stat == 5)
								{
									game.player.bonusStats[4] = (short) (game.player.bonusStats[4] - bonus);
								} else
								{
									game.player.attrs[24] = (short) (game.player.attrs[24] - bonus);

									game.player.attrs[6] = (short) (game.player.attrs[6] - bonus * 10);
								}
					}
				}
			}

			// The id must be stored before the next loop, because that loop reads the gem row back
			// through the equipment array.
			game.player.equipment[equipSlot][socketIndex + 5] = (short) gemId;

			for (int stat = 0; stat < 6; stat++)
			{
				short bonus = (short) GameLoop.readVectorValue(game.loop.consumableData, game.player.equipment[equipSlot][socketIndex + 5] + game.player.gemOffset - 1, stat + 3, null);

				if (bonus != 0)
				{
					if (stat < 3)
					{
						game.player.attrs[stat + 7] = (short) (game.player.attrs[stat + 7] + bonus);

						if (stat == 2)
						{
							game.player.stats[1] += bonus * 10;
						}
					} else
						if (stat == 3)
						{
							game.player.bonusStats[0] = (short) (game.player.bonusStats[0] + bonus);
						} else
							if (stat == 5)
							{
								game.player.bonusStats[4] = (short) (game.player.bonusStats[4] + bonus);
							} else
							{
								game.player.attrs[24] = (short) (game.player.attrs[24] + bonus);

								game.player.attrs[6] = (short) (game.player.attrs[6] + bonus * 10);
							}
				}
			}
		} else
			if (viewMode == 1)
			{
				// Both the filtered row and the inventory row at position itemMap[index] receive the
				// gem id.
				filteredItems[index][socketIndex + 5] = (short) gemId;

				for (int invIndex = 0; invIndex < game.player.equipList.size(); invIndex++)
				{
					if (itemMap[index] == invIndex)
					{
						short[] invRow = (short[]) game.player.equipList.elementAt(invIndex);

						invRow[socketIndex + 5] = (short) gemId;
					}
				}
			}

		// As in applyEnchantment, gemList[menuIndex][2] locates the stack in items, so menuIndex
		// must not change before this call. The count change passed is -1.
		changeItemCount(items[game.player.gemList[menuIndex][2]][0], items[game.player.gemList[menuIndex][2]][3], -1, items[game.player.gemList[menuIndex][2]][1], 0, 0, 0, 0, 0, 0);

		filterItems(2, equipSlot);
	}

	/**
	 * Rolls one refine attempt on the selected item and reports the outcome. In view mode 0, index is
	 * ignored and equipSlot picks the worn piece. In view mode 1, index indexes filteredItems.
	 */
	private void attemptRefine(int index, int oddsFactor)
	{
		// delta is the change in refine level: 1, 0 or -1.
		byte delta;

		short level;

		// The draw is compared with oddsFactor * 10000 / (level + 1), so oddsFactor scales the odds. With oddsFactor = 1 at
		// level 3 the threshold is 2500, or 25 %. With oddsFactor = 4 it is 10000, which every draw below
		// 10000 passes. paint shows the same odds as 100 / (lv + 1) and 400 / (lv + 1) percent.
		int roll = game.random(0x2710);

		// Column 8 holds the refine level in both worn and filtered rows.
		if (viewMode == 0)
		{
			level = game.player.equipment[equipSlot][8];
		} else
		{
			level = filteredItems[index][8];
		}

		// success raises the level; failure keeps it below level 6 and lowers it from there on
		if (roll < oddsFactor * 0x2710 / (level + 1))
		{
			delta = 1;

		} else
		{
			// A failure at level 5 leaves the level at 5, while a failure at level 6 drops it to
			// 5.
			if (level < 6)
			{
				delta = 0;

			} else
			{
				delta = -1;
			}
		}

		if (viewMode == 0)
		{
			game.player.equipment[equipSlot][8] += delta;

			// Only worn pieces change attributes. The weapon in slot 0 scales with the level:
			// success adds 3 * quality * new level to attrs[23], and a loss subtracts 3 * quality
			// * old level, where quality is column 13 of the equipData row. With quality 2, going
			// from level 3 to 4 adds 24, and dropping from 6 to 5 takes away 36.
			if (equipSlot == 0)
			{
				if (delta == 1)
				{
					game.player.attrs[23] = (short) (game.player.attrs[23] + 3 * GameLoop.readVectorValue(loop.equipData, game.player.equipment[equipSlot][0] - 1, 13, null) * game.player.equipment[equipSlot][8]);
				} else
					if (delta == -1)
					{
						game.player.attrs[23] = (short) (game.player.attrs[23] - 3 * GameLoop.readVectorValue(loop.equipData, game.player.equipment[equipSlot][0] - 1, 13, null) * (game.player.equipment[equipSlot][8] + 1));
					}
			} else
			{
				// Other slots change attrs[12] by a flat 5 * column 13 per level step, so quality
				// 3 gives +15 on success and -15 on a level loss.
				if (delta == 1)
				{
					game.player.attrs[12] = (short) (game.player.attrs[12] + 5 * GameLoop.readVectorValue(loop.equipData, game.player.equipment[equipSlot][0] - 1, 13, null));
				} else
					if (delta == -1)
					{
						game.player.attrs[12] = (short) (game.player.attrs[12] - 5 * GameLoop.readVectorValue(loop.equipData, game.player.equipment[equipSlot][0] - 1, 13, null));
					}
			}
		} else
			if (viewMode == 1)
			{
				// In view mode 1 the item is not worn. Only the refine level of the filtered row
				// and of the inventory row at itemMap[index] changes, and no attribute is touched.
				filteredItems[index][8] += delta;

				for (int invIndex = 0; invIndex < game.player.equipList.size(); invIndex++)
				{
					if (itemMap[index] == invIndex)
					{
						short[] invRow = (short[]) game.player.equipList.elementAt(invIndex);

						invRow[8] += delta;
					}
				}
			}

		// Stats are recalculated from the updated rows before the outcome dialog is shown.
		recalcStats();

		// delta 0 can come only from a failure below level 6, and delta -1 only from a failure at
		// level 6 or more, so each message matches one branch above.
		if (delta == 0)
		{
			DialogHelper.of(game).show("Refining failed. Refining level unchanged", null, 2);
		} else
			if (delta == 1)
			{
				DialogHelper.of(game).show("Refining successful. Refining level +1", null, 2);
			} else
			{
				DialogHelper.of(game).show("Refining failed. Refining level -1", null, 2);
			}

		filterItems(2, equipSlot);
	}

	/**
	 * Returns the display name, which is field 0 of the '/'-separated data string. attributes[index +
	 * 15] holds a 1-based equipData row, hence the - 1, while filtered rows hold the 0-based row.
	 * Slot 8 and empty slots give "".
	 */
	private String getItemName(int index)
	{
		String[] fields = {""};

		if (viewMode == 0)
		{
			if (game.player.attrs[index + 15] > 0 && index != 8)
			{
				GameLoop.readVectorValue(loop.equipData, game.player.attrs[index + 15] - 1, 0, fields);

				fields = GameLoop.splitLines(fields[0], '/');

				// Column 9 above 0 adds an "Excellent " prefix, and a refine level above 0 is
				// placed in front of that. Level 3 with column 9 set therefore yields "+3Excellent
				// " followed by the name.
				if (game.player.equipment[index][9] > 0)
				{
					fields[0] = "Excellent " + fields[0];
				}

				if (game.player.equipment[index][8] > 0)
				{
					fields[0] = "+" + game.player.equipment[index][8] + fields[0];
				}
			}
		} else
			if (viewMode == 1 && filteredItems != null && index < filteredItems.length)
			{
				// Column 1 selects the table: 2 means itemData shifted by itemSlotOffset, 1
				// means consumableData, and anything else means equipData.
				if (filteredItems[index][1] == 2)
				{
					GameLoop.readVectorValue(loop.itemData, filteredItems[index][0] - game.player.itemSlotOffset, 0, fields);

					fields = GameLoop.splitLines(fields[0], '/');
				} else
					if (filteredItems[index][1] == 1)
					{
						// Consumable ids index consumableData directly, with no offset.
						GameLoop.readVectorValue(loop.consumableData, filteredItems[index][0], 0, fields);

						fields = GameLoop.splitLines(fields[0], '/');
					} else
					{
						GameLoop.readVectorValue(loop.equipData, filteredItems[index][0], 0, fields);

						fields = GameLoop.splitLines(fields[0], '/');

						if (filteredItems[index][9] > 0)
						{
							fields[0] = "Excellent " + fields[0];
						}

						if (filteredItems[index][8] > 0)
						{
							fields[0] = "+" + filteredItems[index][8] + fields[0];
						}
					}
			}

		return fields[0];
	}

	/**
	 * Returns the description part of the same '/'-separated string that getItemName reads: field
	 * 1, or field 2 for equipment whose column 9 is above 0. Worn slots use the attrs entry minus
	 * one. Slot 8, empty slots and filtered rows whose column 1 is not 0, 1 or 2 give "". paint
	 * puts this text before the enchantment, socket and refine lines.
	 */
	private String getItemDetail(int index)
	{
		String[] fields = {""};

		if (viewMode == 0)
		{
			if (game.player.attrs[index + 15] > 0 && index != 8)
			{
				if (game.player.equipment[index][9] > 0)
				{
					GameLoop.readVectorValue(loop.equipData, game.player.attrs[index + 15] - 1, 0, fields);

					fields = GameLoop.splitLines(fields[0], '/');

					fields[0] = fields[2];
				} else
				{
					GameLoop.readVectorValue(loop.equipData, game.player.attrs[index + 15] - 1, 0, fields);

					fields = GameLoop.splitLines(fields[0], '/');

					fields[0] = fields[1];
				}
			}
		} else
			if (viewMode == 1 && filteredItems != null && index < filteredItems.length)
			{
				if (filteredItems[index][1] == 2)
				{
					GameLoop.readVectorValue(loop.itemData, filteredItems[index][0] - game.player.itemSlotOffset, 0, fields);

					fields = GameLoop.splitLines(fields[0], '/');

					fields[0] = fields[1];
				} else
					if (filteredItems[index][1] == 1)
					{
						GameLoop.readVectorValue(loop.consumableData, filteredItems[index][0], 0, fields);

						fields = GameLoop.splitLines(fields[0], '/');

						fields[0] = fields[1];
					} else
						if (filteredItems[index][1] == 0)
						{
							if (filteredItems[index][9] > 0)
							{
								GameLoop.readVectorValue(loop.equipData, filteredItems[index][0], 0, fields);

								fields = GameLoop.splitLines(fields[0], '/');

								fields[0] = fields[2];
							} else
							{
								GameLoop.readVectorValue(loop.equipData, filteredItems[index][0], 0, fields);

								fields = GameLoop.splitLines(fields[0], '/');

								fields[0] = fields[1];
							}
						}
			}

		return fields[0];
	}

	/**
	 * Turns on optionFlags for the actions the item allows, then lists the set flag indices in
	 * ascending order in options. paint shows options[k] as an icon frame, and handleTouch
	 * dispatches on it. This method only sets flags to 1, so any clearing must happen before the
	 * call.
	 */
	private void buildOptions(int index)
	{
		byte optionCount = 0;

		if (viewMode == 0)
		{
			// For a worn piece, detail (10) is always added, sockets (5) only when the equipData
			// row has any, and enchantment (6) only for slot 0. handleTouch calls this only for an
			// occupied slot from 0 to 7.
			if (game.player.attrs[index + 15] > 0)
			{
				optionFlags[10] = 1;

				if (socketCount(game.player.attrs[index + 15] - 1) > 0)
				{
					optionFlags[5] = 1;
				}

				if (index == 0)
				{
					optionFlags[6] = 1;
				}
			}
		} else
			if (viewMode == 1 && filteredItems != null && index < filteredItems.length)
			{
				// For a filtered row, the column-3 type picks the actions. Types 14 and 15 and
				// types 9 and 10 get use (2). Types below 9 get equip (0), sockets when present,
				// and enchantment for type 1. Types 11 to 13 and types above 15 get only detail
				// (10) and discard (11).
				optionFlags[10] = 1;

				if (filteredItems[index][3] == 15)
				{
					optionFlags[2] = 1;
				} else
					if (filteredItems[index][3] == 14)
					{
						optionFlags[2] = 1;
					} else
						if (filteredItems[index][3] < 11)
						{
							if (filteredItems[index][3] >= 9)
							{
								optionFlags[2] = 1;
							} else
							{
								optionFlags[0] = 1;

								if (socketCount(filteredItems[index][0]) > 0)
								{
									optionFlags[5] = 1;
								}

								if (filteredItems[index][3] == 1)
								{
									optionFlags[6] = 1;
								}
							}
						}

				optionFlags[11] = 1;
			}

		// The first pass sizes options and the second fills it in ascending flag order. A type-1
		// row with sockets gives {0, 5, 6, 10, 11}, five entries, which paint draws as a 300 px
		// tall menu.
		for (int flag = 0; flag < optionFlags.length; flag++)
		{
			if (optionFlags[flag] == 1)
			{
				optionCount++;
			}
		}

		options = new byte[optionCount];

		byte next = 0;

		for (int flag = 0; flag < optionFlags.length; flag++)
		{
			if (optionFlags[flag] == 1)
			{
				options[next] = (byte) flag;

				next++;
			}
		}
	}

	/**
	 * Draws one frame from the panel state. The order is background, avatar, the nine equipment
	 * slots with refine and socket marks, the gold and diamond totals, the paged inventory grid
	 * with its scroll bar, the refine odds and costs, the selected item's name and scrolling
	 * description, then whichever popup is open, and last the back button. It also rewrites
	 * textLines, and it stores the menu box geometry for popups 1, 6 and 7.
	 */
	@Override
	final void paint(Graphics g)
	{
		drawBackground(g, layoutFrame, 0);

		int slotX = -1;

		int slotY = -1;

		// Every position comes from getPoint on loop.digitSprites around the screen centre for
		// layoutFrame, and the last argument picks the point. Point 2 is the avatar, 3 to 11 the
		// slots, 12 diamonds, 13 and 14 the description box corners, 15 and 16 the grid corners,
		// 53 and 54 the refine buttons, 55 gold and 1 the back button.
		short avatarPt[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 2);

		// The avatar frame advances every second tick.
		loop.drawVectorFrame(g, game.player.avatarSprites[0], avatarPt[0], avatarPt[1], game.ticks[0] / 2, -1, game.avatarTransform);

		drawTitle(g, 17, false);

		// equipment slots
		for (int slot = 0; slot < 9; slot++)
		{
			short slotPt[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, slot + 3);

			loop.drawVectorFrame(g, loop.tileVectors, slotPt[0], slotPt[1], 4, 8, null);

			// slotX and slotY keep the selected slot's centre for the highlight drawn after the loop. They
			// stay -1 when equipSlot is outside 0–8.
			if (slot == equipSlot)
			{
				slotX = slotPt[0];

				slotY = slotPt[1];
			}

			// attrs[slot + 15] above 0 marks an occupied slot, and its icon frame is column 10 of
			// the worn row. Slot 8 never shows an item icon; it gets the fixed frame 55 instead.
			if (game.player.attrs[slot + 15] > 0 && slot != 8)
			{
				loop.drawVectorFrame(g, GameLoop.itemVectors, slotPt[0] - 7, slotPt[1] - 7, 9, game.player.equipment[slot][10], null);
			}

			if (slot == 8)
			{
				loop.drawVectorFrame(g, GameLoop.itemVectors, slotPt[0] - 7, slotPt[1] - 7, 9, 55, null);
			}
		}

		if (slotX != -1 && slotY != -1)
		{
			if (viewMode <= 1 && stage == 1)
			{
				loop.drawVectorFrame(g, loop.tileVectors, slotX, slotY, 4, 5, null);
			}
		}

		for (int slot = 0; slot < 8; slot++)
		{
			short slotPt[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, slot + 3);

			// Only slots 0 to 7 get badges. A refine level of 10 or more starts its badge 12 px
			// further left so that two digits fit.
			if (game.player.attrs[slot + 15] > 0)
			{
				if (game.player.equipment[slot][8] > 9)
				{
					loop.drawVectorFrame(g, loop.digitSprites, slotPt[0] - 8, slotPt[1] - 25, 26, 10, null);

					loop.drawSmallText(g, slotPt[0] - 8 + 12, slotPt[1] - 25, "" + game.player.equipment[slot][8]);
				} else
					if (game.player.equipment[slot][8] > 0)
					{
						loop.drawVectorFrame(g, loop.digitSprites, slotPt[0] - 8 + 12, slotPt[1] - 25, 26, 10, null);

						loop.drawSmallText(g, slotPt[0] - 8 + 24, slotPt[1] - 25, "" + game.player.equipment[slot][8]);
					}

				// socketCount takes a 0-based equipData row, so the slot's attrs entry is reduced
				// by one.
				byte slotSockets = socketCount(game.player.attrs[slot + 15] - 1);

				if (slotSockets > 0)
				{
					// Socket columns start at 5. Frame 12 + socket marks an empty socket and frame 15 +
					// socket a filled one.
					for (int socket = 0; socket < slotSockets; socket++)
					{
						if (game.player.equipment[slot][socket + 5] == 0)
						{
							loop.drawVectorFrame(g, loop.tileVectors, slotPt[0], slotPt[1], 4, socket + 12, null);
						} else
						{
							loop.drawVectorFrame(g, loop.tileVectors, slotPt[0], slotPt[1], 4, socket + 15, null);
						}
					}
				}
			}
		}

		// Gold shows game.player.gold beside item frame 64, and the diamond total shows
		// loop.gemCount beside frame 66. The refine buttons below reuse frames 64 and 66 for their
		// gold and diamond costs.
		short goldPt[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 55);

		short goldX = goldPt[0];

		loop.drawVectorFrame(g, GameLoop.itemVectors, goldPt[0], goldPt[1], 9, 64, null);

		game.loop.drawScaledText(g, goldX + 25, goldPt[1] + 2, "" + game.player.gold, null, 14, 10);

		short[] diamondPt = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 12);

		short diamondX = diamondPt[0];

		loop.drawVectorFrame(g, GameLoop.itemVectors, diamondPt[0], diamondPt[1], 9, 66, null);

		game.loop.drawScaledText(g, diamondX + 25, diamondPt[1] + 2, "" + loop.gemCount, null, 14, 10);

		// inventory grid
		short[] gridStart = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 15);

		short gridX = gridStart[0];

		short gridY = gridStart[1];

		short[] gridEnd = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 16);

		byte pitch = grid[2];

		byte columns = grid[0];

		// ox and oy centre the grid between layout points 15 and 16, with cells grid[2] px
		// apart and 16 px allowed for the last cell.
		int ox = (gridEnd[0] - gridX - (columns - 1) * pitch - 16) / 2 - 2;

		// With the grid corners 300 px apart horizontally, 5 columns and a 55 px pitch, ox = (300
		// - 220 - 16) / 2 - 2 = 30.
		int oy = (gridEnd[1] - gridY - (grid[1] - 1) * pitch - 16) / 2;

		// Rows needed is itemCount / columns rounded up, capped at grid[1]. For example, 17
		// slots in 5 columns need 4 rows, which the cap cuts to 3.
		int pageSize = itemCount / columns + (itemCount % columns + (columns - 1)) / columns;

		if (pageSize > grid[1])
		{
			pageSize = grid[1];
		}

		// startIdx is the first slot of the page that holds itemIndex. With 3 rows of 5, itemIndex
		// 17 gives 17 / 15 * 15 = 15, so the second page is drawn.
		int startIdx = itemIndex / (pageSize * columns) * (pageSize * columns);

		int position = 0;

		int row = 0;

		int cursorX = slotX;

		int cursorY = slotY;

		int cellY = gridY + oy + 0;

		while (row < pageSize)
		{
			for (int col = 0; col < columns; col++)
			{
				position = row * columns + col + startIdx;

				int cellX = col * pitch + gridX + ox;

				// Cells stop at itemCount, and the outer check below ends the page as well, so a
				// short last page leaves its remaining cells blank.
				if (position >= itemCount)
				{
					break;
				}

				loop.drawVectorFrame(g, loop.tileVectors, cellX + 8, cellY + 8, 4, 4, null);

				// Frame 4 marks every cell up to itemCount, but the icon, marks and quantity
				// appear only when filteredItems has a row at that slot.
				if (filteredItems != null && position < filteredItems.length)
				{
					loop.drawVectorFrame(g, GameLoop.itemVectors, cellX + 1, cellY + 1, 9, filteredItems[position][10], null);

					// Equipment (type below 9) gets frame 9 when its class or level requirement
					// fails. When only the level fails, the required level from column 23 is drawn
					// as well; column 23 is the same value the refine cost is based on.
					if (filteredItems[position][3] < 9 && (!canEquipClass(filteredItems[position][0]) || !meetsLevel(filteredItems[position][0])))
					{
						loop.drawVectorFrame(g, loop.tileVectors, cellX + 8, cellY + 8, 4, 9, null);
					}

					if (filteredItems[position][3] < 9 && canEquipClass(filteredItems[position][0]) && !meetsLevel(filteredItems[position][0]))
					{
						int reqLevel = GameLoop.readVectorValue(game.loop.equipData, filteredItems[position][0], 23, null);

						loop.drawVectorFrame(g, GameLoop.itemVectors, cellX + 8, cellY + 8, 1, 27, null);

						if (reqLevel > 9)
						{
							game.loop.drawScaledText(g, cellX + 8 - 16, cellY + 8, "" + reqLevel, null, 10, 16);
						} else
						{
							game.loop.drawScaledText(g, cellX + 8 - 8, cellY + 8, "" + reqLevel, null, 10, 16);
						}
					}

					// Column 2 is the quantity, and two-digit counts shift 8 px left.
					if (filteredItems[position][2] > 9)
					{
						game.loop.drawScaledText(g, cellX + 21 - 8, cellY + 17, "" + filteredItems[position][2], null, 21, 8);
					} else
					{
						game.loop.drawScaledText(g, cellX + 21, cellY + 17, "" + filteredItems[position][2], null, 21, 8);
					}
				}

				if (position == itemIndex)
				{
					cursorX = cellX + 8;

					cursorY = cellY + 8;
				}
			}

			if (position >= itemCount)
			{
				break;
			}

			row++;

			cellY += pitch;
		}

		// The grid cursor appears only in view mode 1; in view mode 0 the slot highlight drawn
		// earlier marks the selection. cursorX and cursorY start from the slot centre and are
		// reused below as the list cursor in popups 5 to 7.
		if (cursorX != -1 && cursorY != -1)
		{
			if (viewMode == 1 && stage == 1)
			{
				loop.drawVectorFrame(g, loop.tileVectors, cursorX, cursorY, 4, 5, null);
			}
		}

		// scroll bar
		short pages = itemCount;

		if (pages > grid[0] * grid[1])
		{
			// pages is the number of pages, a short last one included. The thumb sits at 0 on the
			// first page and at 132 on the last, and in between moves 132 / (pages - 1) per page.
			// For example, 60 slots give 4 pages, and page 2 puts the thumb at 88.
			pages = (short) ((pages + grid[0] * grid[1] - 1) / (grid[0] * grid[1]));

			short thumbY;

			// This branch needs more than grid[0] * grid[1] slots, so pageSize equals grid[1]
			// here. startIdx / (pageSize * columns) is therefore the page number on the same page
			// size used to count pages.
			if (startIdx / (pageSize * columns) == 0)
			{
				thumbY = 0;

			} else
				if (startIdx / (pageSize * columns) == pages - 1)
				{
					thumbY = 132;

				} else
				{
					pages--;

					thumbY = (short) (132 / pages * (startIdx / (pageSize * columns)));
				}

			// Frames 0, 2 and 3 draw the bar at a fixed 166 px above the grid corner, and frame 1
			// draws the thumb thumbY px lower. handleTouch places its scroll zones 4 and 5 at the
			// top and bottom of this bar.
			loop.drawVectorFrame(g, loop.digitSprites, gridEnd[0] - 12, gridEnd[1] - 166, 13, 0, null);

			loop.drawVectorFrame(g, loop.digitSprites, gridEnd[0] - 12, gridEnd[1] - 166, 13, 2, null);

			loop.drawVectorFrame(g, loop.digitSprites, gridEnd[0] - 12, gridEnd[1] - 166, 13, 3, null);

			loop.drawVectorFrame(g, loop.digitSprites, gridEnd[0] - 12, gridEnd[1] - 166 + thumbY, 13, 1, null);
		}

		// refine chances and costs
		if (viewMode == 0 && stage == 1 && equipSlot < 5 && game.player.attrs[equipSlot + 15] > 0 || viewMode == 1 && filteredItems != null && itemIndex < filteredItems.length && filteredItems[itemIndex][3] < 6)
		{
			// In view mode 0 this block is reached only at stage 1 with a worn piece in slots 0–4.
			// In view mode 1 it is reached at any stage for rows of type below 6, because && binds
			// tighter than ||. The refine cases in handleTouch use the same item test.
			short[] refinePt = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 53);

			loop.drawVectorFrame(g, loop.digitSprites, refinePt[0], refinePt[1], 20, 0, null);

			loop.drawVectorFrame(g, loop.digitSprites, refinePt[0], refinePt[1], 20, 6, null);

			// lv is the refine level, column 8 of the worn or filtered row.
			int lv = (viewMode == 0 ? game.player.equipment[equipSlot][8] : filteredItems[itemIndex][8]);

			// Gold odds show as 100 / (lv + 1) percent and diamond odds below as 400 / (lv + 1),
			// both in whole percent. Level 3 shows 25% and 100%, and level 6 shows 14% and 57%.
			game.loop.drawScaledText(g, refinePt[0] - 60 + 25, refinePt[1] - 15 + 2, "" + 100 / (lv + 1) + "%", null, 21, 8);

			loop.drawVectorFrame(g, GameLoop.itemVectors, refinePt[0] - 60, refinePt[1] + 5, 9, 64, null);

			// val is column 23 of the equipData row. The gold cost shown is 100 + 10 * val and the
			// diamond cost is 2 + val / 10, so val 15 shows 250 gold and 3 diamonds. handleTouch
			// passes the raw val to payCurrency.
			int val = GameLoop.readVectorValue(loop.equipData, (viewMode == 0 ? game.player.attrs[equipSlot + 15] - 1 : filteredItems[itemIndex][0]), 23, null);

			game.loop.drawScaledText(g, refinePt[0] - 60 + 25, refinePt[1] + 5 + 2, "" + (100 + val * 10), null, 21, 8);

			refinePt = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 54);

			loop.drawVectorFrame(g, loop.digitSprites, refinePt[0], refinePt[1], 20, 1, null);

			loop.drawVectorFrame(g, loop.digitSprites, refinePt[0], refinePt[1], 20, 7, null);

			game.loop.drawScaledText(g, refinePt[0] - 60 + 25, refinePt[1] - 15 + 2, "" + 400 / (lv + 1) + "%", null, 21, 8);

			loop.drawVectorFrame(g, GameLoop.itemVectors, refinePt[0] - 60, refinePt[1] + 5, 9, 66, null);

			game.loop.drawScaledText(g, refinePt[0] - 60 + 25, refinePt[1] + 5 + 2, "" + (2 + val / 10), null, 21, 8);
		}

		short[] boxStart = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 13);

		int boxX = boxStart[0];

		int boxY = boxStart[1];

		short boxEnd[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 14);

		// name is built before its colour is chosen, and it is drawn only in stage 1.
		String name = getItemName(((viewMode == 1) ? itemIndex : equipSlot));

		// quality of the selected item picks the name colour
		int quality = 0;

		if (viewMode == 0)
		{
			if (game.player.attrs[equipSlot + 15] > 0 && equipSlot != 8)
			{
				// quality is column 13 of the item's data row. equipData is used for worn pieces
				// and equipment types, consumableData for filtered types 9 to 15, and types 16 and
				// above keep 0.
				quality = GameLoop.readVectorValue(loop.equipData, game.player.attrs[equipSlot + 15] - 1, 13, null);
			}
		} else
			if (viewMode == 1 && filteredItems != null && itemIndex < filteredItems.length && filteredItems[itemIndex][3] < 16)
			{
				if (filteredItems[itemIndex][3] < 9)
				{
					quality = GameLoop.readVectorValue(loop.equipData, filteredItems[itemIndex][0], 13, null);
				} else
				{
					quality = GameLoop.readVectorValue(loop.consumableData, filteredItems[itemIndex][0], 13, null);
				}
			}

		// Qualities 0 and 1 share one colour, and 2 to 6 each get their own. Any other value
		// leaves the Graphics colour as it was.
		switch (quality)
		{
			default:
				break;

			case 0:
			case 1:
				g.setColor(0);

				break;

			case 2:
				g.setColor(490018);

				break;

			case 3:
				g.setColor(22448);

				break;

			case 4:
				g.setColor(12648664);

				break;

			case 5:
				g.setColor(15613440);

				break;

			case 6:
				g.setColor(16711680);

				break;
		}

		if (stage == 1)
		{
			g.drawString(name, (boxEnd[0] - boxX) / 2 + boxX, boxY + 2 + 2, 17);

			// The description needs a real item: an occupied worn slot other than 8, or an
			// existing filtered row.
			if (viewMode == 0 && game.player.attrs[equipSlot + 15] > 0 && equipSlot != 8 || viewMode == 1 && filteredItems != null && itemIndex < filteredItems.length)
			{
				String socketInfo = "";

				// Weapons (slot 0 or type 1) get an enchantment line first. Id 0 shows "None"; any
				// other id shows field 1 of consumableData row id + enchantOffset - 1.
				if (viewMode == 0 && equipSlot == 0 || viewMode == 1 && filteredItems[itemIndex][3] == 1)
				{
					String[] attackDetail = {""};

					int enchantmentIdx = (viewMode == 0 ? game.player.equipment[0][4] : filteredItems[itemIndex][4]);

					if (enchantmentIdx > 0)
					{
						GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[0][4] : filteredItems[itemIndex][4]) + game.player.enchantOffset - 1, 0, attackDetail);

						attackDetail = GameLoop.splitLines(attackDetail[0], '/');

						attackDetail[0] = attackDetail[1];
					} else
					{
						attackDetail[0] = "None";
					}

					socketInfo = socketInfo + "\nEnchantment:" + attackDetail[0];
				}

				// Socket lines come next. Mode 1 passes the filtered id as the 0-based row, and
				// mode 0 passes the slot entry minus one. In mode 1 only equipment types below 9
				// list sockets, and each empty socket shows "None".
				byte socketTotal = socketCount(((viewMode == 1) ? filteredItems[itemIndex][0] : game.player.attrs[equipSlot + 15] - 1));

				if (socketTotal > 0 && viewMode == 0 || socketTotal > 0 && viewMode == 1 && filteredItems[itemIndex][3] < 9)
				{
					for (int socket = 0; socket < socketTotal; socket++)
					{
						String[] gemText = {""};

						if ((viewMode == 0 ? game.player.equipment[equipSlot][socket + 5] : filteredItems[itemIndex][socket + 5]) > 0)
						{
							GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[equipSlot][socket + 5] : filteredItems[itemIndex][socket + 5]) + game.player.gemOffset - 1, 0, gemText);

							gemText = GameLoop.splitLines(gemText[0], '/');

							gemText[0] = gemText[1];
						} else
						{
							gemText[0] = "None";
						}

						socketInfo = socketInfo + "\nSocket" + (socket + 1) + "：" + gemText[0];
					}
				}

				// The refine line appears from level 1 up. Weapons use
				// Game2.refineMultiplier(level) * quality * 3 and say Attack; other pieces use
				// level * quality * 5 and say Defend. A level 2 piece of quality 3 therefore shows
				// "Refine:+30Defend".
				if (viewMode == 0 && game.player.equipment[equipSlot][8] > 0 || viewMode == 1 && filteredItems[itemIndex][8] > 0)
				{
					socketInfo = socketInfo + "\nRefine:+";

					if (viewMode == 0)
					{
						int base = GameLoop.readVectorValue(loop.equipData, game.player.attrs[equipSlot + 15] - 1, 13, null);

						int levelFactor;

						if (equipSlot == 0)
						{
							levelFactor = Game2.refineMultiplier(game.player.equipment[equipSlot][8]);

						} else
						{
							levelFactor = game.player.equipment[equipSlot][8];
						}

						int bonus = levelFactor * base;

						socketInfo = socketInfo + (equipSlot == 0 ? bonus * 3 : bonus * 5);

						socketInfo = socketInfo + (equipSlot == 0 ? "Attack" : "Defend");

					} else
					{
						int base = GameLoop.readVectorValue(loop.equipData, filteredItems[itemIndex][0], 13, null);

						int levelFactor;

						if (filteredItems[itemIndex][3] == 1)
						{
							levelFactor = Game2.refineMultiplier(filteredItems[itemIndex][8]);

						} else
						{
							levelFactor = filteredItems[itemIndex][8];
						}

						int bonus = levelFactor * base;

						socketInfo = socketInfo + (filteredItems[itemIndex][3] == 1 ? bonus * 3 : bonus * 5);

						socketInfo = socketInfo + (filteredItems[itemIndex][3] == 1 ? "Attack" : "Defend");
					}
				}

				// The detail text goes first, so the combined string starts with the description
				// and then lists the enchantment, sockets and refine bonus on new lines.
				socketInfo = getItemDetail(((viewMode == 1) ? itemIndex : equipSlot)) + socketInfo;

				// Wrapping to the box width minus 20 fills textLines, whose length handleTouch
				// also reads.
				textLines = GameLoop.wrapText(socketInfo, boxEnd[0] - boxX - 20, false);

				// The clip covers the lower half of the box, from its vertical midpoint plus 3 to
				// its bottom minus 3, so scrolled lines disappear at those edges.
				g.setClip(boxX, (boxEnd[1] - boxY) / 2 + boxY + 3, boxEnd[0] - boxX + 0, (boxEnd[1] - boxY) / 2 - 6);

				int boxHeight = boxEnd[1] - boxY;

				int lineY = ((boxEnd[1] - boxY) / 2 - loop.lineStep) / 2 + 2;

				// boxHeight is a pixel height, so textLines.length is what actually limits the loop. The
				// clip set above hides lines outside the lower half of the box.
				for (int line = 0; line < boxHeight && line < textLines.length; line++)
				{
					GameLoop.drawTwoToneText(textLines[line], boxX + 10, (boxEnd[1] + boxY) / 2 + lineY - scrollOffset, g, 5513217, 5513217, 20);

					lineY += loop.lineStep;
				}

				// slowly scroll long descriptions
				if (textLines.length > 1 && popup == 0)
				{
					scrollTicks += 3;

					if (scrollTicks > loop.lineStep)
					{
						if (scrollTicks <= loop.lineStep * 4)
						{
							scrollOffset++;

						} else
						{
							scrollTicks = 0;
						}
					}

					// Once the offset passes the start of the last line, (lines - 1) * lineStep,
					// the text jumps back to the top and the pause starts again.
					if (scrollOffset > (textLines.length - 1) * loop.lineStep)
					{
						scrollTicks = 0;

						scrollOffset = 0;
					}
				}
			}
		}

		// The clip is restored so that popups and buttons draw over the full screen.
		g.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);

		if (popup == 1)
		{
			// The menu height allows 50 px per option plus one more row for the button bar. Four
			// options give 250 px, centred on the screen.
			short menuHeight = (short) ((options.length + 1) * 50);

			loop.drawTiledFrame(g, GameLoop.screenWidth / 2 - 100 - 5, GameLoop.screenHeight / 2 - menuHeight / 2, 210, menuHeight, 32, 32, 5, 3);

			drawButtons(g, GameLoop.screenWidth / 2 - 100, GameLoop.screenHeight / 2 + menuHeight / 2, 3);

			// These fields record the drawn menu box on every frame, so they follow the current
			// option count.
			menuX = GameLoop.screenWidth / 2 - 100;

			menuY = GameLoop.screenHeight / 2 - menuHeight / 2 + 5;

			menuBottom = GameLoop.screenHeight / 2 + menuHeight / 2;

			menuWidth = 200;

			menuItemHeight = 50;

			for (int option = 0; option < options.length; option++)
			{
				loop.drawVectorFrame(g, GameLoop.itemVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - menuHeight / 2 + 5 + 13 + option * 50, 22, options[option], null);

				if (option == menuIndex)
				{
					// bob cycles through 1, 2 and 3, changing every second tick, which nudges the
					// cursor diagonally.
					int bob = game.ticks[0] / 2 % 3 + 1;

					loop.drawVectorFrame(g, GameLoop.itemVectors, GameLoop.screenWidth / 2 + 6 + bob, GameLoop.screenHeight / 2 - menuHeight / 2 + 5 + option * 50 + bob + 20, 5, 2, null);
				}
			}
		}

		if (popup == 2)
		{
			loop.drawTiledFrame(g, GameLoop.screenWidth / 2 - 140 - 5, GameLoop.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);

			String socketInfo = "";

			// The description popup builds the same enchantment, socket and refine lines as the
			// stage-1 box. It then puts the name in front and uses a fixed 290 px wide box.
			if (viewMode == 0 && equipSlot == 0 || viewMode == 1 && filteredItems[itemIndex][3] == 1)
			{
				String[] attackDetail = {""};

				int enchantmentIdx = (viewMode == 0 ? game.player.equipment[0][4] : filteredItems[itemIndex][4]);

				if (enchantmentIdx > 0)
				{
					GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[0][4] : filteredItems[itemIndex][4]) + game.player.enchantOffset - 1, 0, attackDetail);

					attackDetail = GameLoop.splitLines(attackDetail[0], '/');

					attackDetail[0] = attackDetail[1];
				} else
				{
					attackDetail[0] = "None";
				}

				socketInfo = socketInfo + "\nEnchantment:" + attackDetail[0];
			}

			byte socketTotal = socketCount(((viewMode == 1) ? filteredItems[itemIndex][0] : game.player.attrs[equipSlot + 15] - 1));

			if (socketTotal > 0 && viewMode == 0 || socketTotal > 0 && viewMode == 1 && filteredItems[itemIndex][3] < 9)
			{
				for (int socket = 0; socket < socketTotal; socket++)
				{
					String[] gemText = {""};

					if ((viewMode == 0 ? game.player.equipment[equipSlot][socket + 5] : filteredItems[itemIndex][socket + 5]) > 0)
					{
						GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[equipSlot][socket + 5] : filteredItems[itemIndex][socket + 5]) + game.player.gemOffset - 1, 0, gemText);

						gemText = GameLoop.splitLines(gemText[0], '/');

						gemText[0] = gemText[1];
					} else
					{
						gemText[0] = "None";
					}

					socketInfo = socketInfo + "\nSocket" + (socket + 1) + "：" + gemText[0];
				}
			}

			if (viewMode == 0 && game.player.equipment[equipSlot][8] > 0 || viewMode == 1 && filteredItems[itemIndex][8] > 0)
			{
				socketInfo = socketInfo + "\nRefine:+";

				if (viewMode == 0)
				{
					int base = GameLoop.readVectorValue(loop.equipData, game.player.attrs[equipSlot + 15] - 1, 13, null);

					int levelFactor;

					if (equipSlot == 0)
					{
						levelFactor = Game2.refineMultiplier(game.player.equipment[equipSlot][8]);

					} else
					{
						levelFactor = game.player.equipment[equipSlot][8];
					}

					int bonus = levelFactor * base;

					socketInfo = socketInfo + (equipSlot == 0 ? bonus * 3 : bonus * 5);

					socketInfo = socketInfo + (equipSlot == 0 ? "Attack" : "Defend");

				} else
				{
					int base = GameLoop.readVectorValue(loop.equipData, filteredItems[itemIndex][0], 13, null);

					int levelFactor;

					if (filteredItems[itemIndex][3] == 1)
					{
						levelFactor = Game2.refineMultiplier(filteredItems[itemIndex][8]);

					} else
					{
						levelFactor = filteredItems[itemIndex][8];
					}

					int bonus = levelFactor * base;

					socketInfo = socketInfo + (filteredItems[itemIndex][3] == 1 ? bonus * 3 : bonus * 5);

					socketInfo = socketInfo + (filteredItems[itemIndex][3] == 1 ? "Attack" : "Defend");
				}
			}

			socketInfo = getItemName(((viewMode == 1) ? itemIndex : equipSlot)) + "：\n" + getItemDetail(((viewMode == 1) ? itemIndex : equipSlot)) + socketInfo;

			// This rewrite of textLines uses width 270. While popup 2 is open, the line count that
			// handleTouch scrolls against is therefore the popup's count, not the stage-1 box's.
			textLines = GameLoop.wrapText(socketInfo, 290 - 20, false);

			DialogHelper.of(game).drawTextBox(g, GameLoop.screenWidth / 2 - 140 + 5, GameLoop.screenHeight / 2 - 150 + 5, 290, 295, textLines, scrollIndex, null, 5513217, 5513217, false);

			// visibleLines is how many lines the 300 px box holds after a 10 px margin. The arrows show when
			// lines lie above or below the visible ones.
			int visibleLines = (300 - 10) / loop.lineStep;

			if (scrollIndex > 0)
			{
				loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2 - 35, GameLoop.screenHeight / 2 + 150 - 25, 4, 2, null);
			}

			if (scrollIndex + visibleLines < textLines.length)
			{
				loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2 + 5, GameLoop.screenHeight / 2 + 150 - 25, 4, 3, null);
			}

			drawButtons(g, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 150, 2);
		}

		if (popup == 3)
		{
			// Popup 3 lists one 60 px row per socket. The row at socketIndex is marked, and when
			// that socket is filled its gem's detail text is drawn lower down.
			byte sockets = (byte) (0 + socketCount(((viewMode == 1) ? filteredItems[itemIndex][0] : game.player.attrs[equipSlot + 15] - 1)));

			loop.drawTiledFrame(g, GameLoop.screenWidth / 2 - 140 - 5, GameLoop.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);

			int listX = GameLoop.screenWidth / 2 - 140 + 30;

			for (int socket = 0; socket < sockets; socket++)
			{
				int rowY = GameLoop.screenHeight / 2 - 150 + 35 + socket * 60;

				loop.drawVectorFrame(g, loop.tileVectors, listX, rowY, 4, 4, null);

				if ((viewMode == 0 ? game.player.equipment[equipSlot][socket + 5] : filteredItems[itemIndex][socket + 5]) > 0)
				{
					// Column 14 of a gem's consumableData row is its icon frame, and the row shows
					// field 0 of the gem's name string.
					byte icon = (byte) GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[equipSlot][socket + 5] : filteredItems[itemIndex][socket + 5]) + game.player.gemOffset - 1, 14, null);

					loop.drawVectorFrame(g, GameLoop.itemVectors, listX - 7, rowY - 7, 9, icon, null);

					String[] gemText = {""};

					GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[equipSlot][socket + 5] : filteredItems[itemIndex][socket + 5]) + game.player.gemOffset - 1, 0, gemText);

					gemText = GameLoop.splitLines(gemText[0], '/');

					GameLoop.drawTwoToneText(gemText[0], listX + 30, rowY - 9, g, 5513217, 5513217, 20);
				} else
				{
					GameLoop.drawTwoToneText("None", listX + 30, rowY - 9, g, 5513217, 5513217, 20);
				}

				// Only the selected socket's gem description is drawn, at a fixed spot below the
				// list, so it does not move with the row.
				if ((viewMode == 0 ? game.player.equipment[equipSlot][socketIndex + 5] : filteredItems[itemIndex][socketIndex + 5]) > 0 && socketIndex == socket)
				{
					String[] gemText = {""};

					GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[equipSlot][socketIndex + 5] : filteredItems[itemIndex][socketIndex + 5]) + game.player.gemOffset - 1, 0, gemText);

					gemText = GameLoop.splitLines(gemText[0], '/');

					gemText[0] = gemText[1];

					GameLoop.drawTwoToneText(gemText[0], GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 150 + 25 + 180 - 9, g, 5513217, 5513217, 17);
				}

				if (socket == socketIndex)
				{
					int bob = game.ticks[0] / 2 % 3 + 1;

					loop.drawVectorFrame(g, GameLoop.itemVectors, listX + bob, rowY + bob, 5, 2, null);
				}
			}

			drawButtons(g, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 150, 3);
		}

		if (popup == 4)
		{
			// Popup 4 has a single row for the weapon's enchantment. In mode 0 it reads equipment
			// row 0 whatever equipSlot is, and the cursor always sits on that row.
			loop.drawTiledFrame(g, GameLoop.screenWidth / 2 - 140 - 5, GameLoop.screenHeight / 2 - 90, 290, 180, 32, 32, 5, 3);

			int listX = GameLoop.screenWidth / 2 - 140 + 30;

			int rowY = GameLoop.screenHeight / 2 - 90 + 35;

			loop.drawVectorFrame(g, loop.tileVectors, listX, rowY, 4, 4, null);

			if ((viewMode == 0 ? game.player.equipment[0][4] : filteredItems[itemIndex][4]) > 0)
			{
				byte icon = (byte) GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[0][4] : filteredItems[itemIndex][4]) + game.player.enchantOffset - 1, 14, null);

				loop.drawVectorFrame(g, GameLoop.itemVectors, listX - 7, rowY - 7, 9, icon, null);

				String[] enchantText = {""};

				GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[0][4] : filteredItems[itemIndex][4]) + game.player.enchantOffset - 1, 0, enchantText);

				enchantText = GameLoop.splitLines(enchantText[0], '/');

				GameLoop.drawTwoToneText(enchantText[0], listX + 30, rowY - 9, g, 5513217, 5513217, 20);

				GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[0][4] : filteredItems[itemIndex][4]) + game.player.enchantOffset - 1, 0, enchantText);

				enchantText = GameLoop.splitLines(enchantText[0], '/');

				enchantText[0] = enchantText[1];

				GameLoop.drawTwoToneText(enchantText[0], GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 90 + 25 + 60 * 1 - 9, g, 5513217, 5513217, 17);
			} else
			{
				GameLoop.drawTwoToneText("None", listX + 30, rowY - 9, g, 5513217, 5513217, 20);
			}

			int bob = game.ticks[0] / 2 % 3 + 1;

			loop.drawVectorFrame(g, GameLoop.itemVectors, listX + bob, rowY + bob, 5, 2, null);

			drawButtons(g, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 90, 3);
		}

		if (popup == 5)
		{
			loop.drawTiledFrame(g, GameLoop.screenWidth / 2 - 140 - 5, GameLoop.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);

			short rowY;
			short rowX;

			// handleTouch builds gemCount and gemList when popup 3 is confirmed. An empty list
			// shows "No material" with a two-button bar instead of three.
			if (game.player.gemCount != 0)
			{
				loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 150 + 8 + 200, 16, -1, null);

				// The loop runs gemCount times, but only entries 0 to 3 draw, so the highest index
				// read is scrollIndex + 3. With scrollIndex = menuIndex - 3 and menuIndex at most
				// gemCount - 1, that index stays inside gemList.
				for (int entry = 0; entry < game.player.gemCount; entry++)
				{
					// At most 4 rows are drawn, starting at scrollIndex. handleTouch keeps
					// menuIndex among them by setting scrollIndex to menuIndex - 3.
					if (entry > 3)
					{
						continue;
					}

					rowX = (short) (GameLoop.screenWidth / 2);

					rowY = (short) (GameLoop.screenHeight / 2 - 150 + 8 + entry * 50);

					String[] entryName = {""};

					// Each row shows field 0 of the gem's name string followed by the stack
					// quantity from column 1 of the list.
					GameLoop.readVectorValue(loop.consumableData, game.player.gemList[scrollIndex + entry][0], 0, entryName);

					entryName = GameLoop.splitLines(entryName[0], '/');

					GameLoop.drawTwoToneText(entryName[0] + "   " + game.player.gemList[scrollIndex + entry][1], rowX, rowY, g, 5513217, 5513217, 17);

					if (scrollIndex + entry == menuIndex)
					{
						String[] entryDetail = {""};

						GameLoop.readVectorValue(loop.consumableData, game.player.gemList[scrollIndex + entry][0], 0, entryDetail);

						entryDetail = GameLoop.splitLines(entryDetail[0], '/');

						entryDetail[0] = entryDetail[1];

						GameLoop.drawTwoToneText(entryDetail[0], GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 150 + 18 + 200, g, 5513217, 5513217, 17);

						// The list cursor overwrites cursorX and cursorY only when the selected
						// entry is one of the rows drawn.
						cursorX = GameLoop.screenWidth / 2 - 5;

						cursorY = rowY + 5;
					}
				}

				if (cursorX != -1 && cursorY != -1 && stage == 1)
				{
					int bob = game.ticks[0] / 2 % 3 + 1;

					loop.drawVectorFrame(g, GameLoop.itemVectors, cursorX + bob, cursorY + bob, 5, 2, null);
				}

				// The arrows depend on menuIndex, not on scrollIndex: up shows when menuIndex is
				// above 0, and down shows when entries follow it.
				if (game.player.gemCount > 1)
				{
					if (menuIndex > 0)
					{
						loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2 - 35, GameLoop.screenHeight / 2 + 150 - 25, 4, 2, null);
					}

					if (menuIndex + 1 < game.player.gemCount)
					{
						loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2 + 5, GameLoop.screenHeight / 2 + 150 - 25, 4, 3, null);
					}
				}

				drawButtons(g, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 150, 3);
			} else
			{
				GameLoop.drawTwoToneText("No material", GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - GameLoop.font.getLineHeight() / 2, g, 5513217, 5513217, 17);

				drawButtons(g, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 150, 2);
			}
		}

		if (popup == 6)
		{
			loop.drawTiledFrame(g, GameLoop.screenWidth / 2 - 140 - 5, GameLoop.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);

			// Popups 6 and 7 record their box geometry with a row height of lineStep + 4, while
			// their rows are drawn 50 px apart.
			menuX = GameLoop.screenWidth / 2 - 140;

			menuY = GameLoop.screenHeight / 2 - 150 + 4;

			menuWidth = 290 - 10;

			menuItemHeight = loop.lineStep + 4;

			short rowY;
			short rowX;

			// enchantList is built when popup 4 is confirmed, with the same [id, quantity, items
			// position] layout as gemList.
			if (game.player.enchantCount != 0)
			{
				loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 150 + 8 + 200, 16, -1, null);

				for (int entry = 0; entry < game.player.enchantCount; entry++)
				{
					if (entry > 3)
					{
						continue;
					}

					rowX = (short) (GameLoop.screenWidth / 2);

					rowY = (short) (GameLoop.screenHeight / 2 - 150 + 8 + entry * 50);

					String[] entryName = {""};

					GameLoop.readVectorValue(loop.consumableData, game.player.enchantList[scrollIndex + entry][0], 0, entryName);

					entryName = GameLoop.splitLines(entryName[0], '/');

					GameLoop.drawTwoToneText(entryName[0] + "   " + game.player.enchantList[scrollIndex + entry][1], rowX, rowY, g, 5513217, 5513217, 17);

					if (scrollIndex + entry == menuIndex)
					{
						String[] entryDetail = {""};

						GameLoop.readVectorValue(loop.consumableData, game.player.enchantList[scrollIndex + entry][0], 0, entryDetail);

						entryDetail = GameLoop.splitLines(entryDetail[0], '/');

						entryDetail[0] = entryDetail[1];

						GameLoop.drawTwoToneText(entryDetail[0], GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 150 + 18 + 200, g, 5513217, 5513217, 17);

						cursorX = GameLoop.screenWidth / 2 - 5;

						cursorY = rowY + 5;
					}
				}

				if (cursorX != -1 && cursorY != -1 && stage == 1)
				{
					int bob = game.ticks[0] / 2 % 3 + 1;

					loop.drawVectorFrame(g, GameLoop.itemVectors, cursorX + bob, cursorY + bob, 5, 2, null);
				}

				if (game.player.enchantCount > 1)
				{
					if (menuIndex > 0)
					{
						loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2 - 35, GameLoop.screenHeight / 2 + 150 - 25, 4, 2, null);
					}

					if (menuIndex + 1 < game.player.enchantCount)
					{
						loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2 + 5, GameLoop.screenHeight / 2 + 150 - 25, 4, 3, null);
					}
				}

				drawButtons(g, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 150, 3);
			} else
			{
				GameLoop.drawTwoToneText("No material", GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - GameLoop.font.getLineHeight() / 2, g, 5513217, 5513217, 17);

				drawButtons(g, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 150, 2);
			}
		}

		if (popup == 7)
		{
			loop.drawTiledFrame(g, GameLoop.screenWidth / 2 - 140 - 5, GameLoop.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);

			menuX = GameLoop.screenWidth / 2 - 140;

			menuY = GameLoop.screenHeight / 2 - 150 + 4;

			menuWidth = 290 - 10;

			menuItemHeight = loop.lineStep + 4;

			short rowY;
			short rowX;

			// refineList and refineCount come from countRefinables, which runs when the refine
			// option (4) is chosen, and the rows draw the same way as the gem list.
			if (game.player.refineCount != 0)
			{
				loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 150 + 8 + 200, 16, -1, null);

				for (int entry = 0; entry < game.player.refineCount; entry++)
				{
					if (entry > 3)
					{
						continue;
					}

					rowX = (short) (GameLoop.screenWidth / 2);

					rowY = (short) (GameLoop.screenHeight / 2 - 150 + 8 + entry * 50);

					String[] entryName = {""};

					GameLoop.readVectorValue(loop.consumableData, game.player.refineList[scrollIndex + entry][0], 0, entryName);

					entryName = GameLoop.splitLines(entryName[0], '/');

					GameLoop.drawTwoToneText(entryName[0] + "   " + game.player.refineList[scrollIndex + entry][1], rowX, rowY, g, 5513217, 5513217, 17);

					if (scrollIndex + entry == menuIndex)
					{
						String[] entryDetail = {""};

						GameLoop.readVectorValue(loop.consumableData, game.player.refineList[scrollIndex + entry][0], 0, entryDetail);

						entryDetail = GameLoop.splitLines(entryDetail[0], '/');

						entryDetail[0] = entryDetail[1];

						GameLoop.drawTwoToneText(entryDetail[0], GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 150 + 18 + 200, g, 5513217, 5513217, 17);

						cursorX = GameLoop.screenWidth / 2 - 5;

						cursorY = rowY + 5;
					}
				}

				if (cursorX != -1 && cursorY != -1 && stage == 1)
				{
					int bob = game.ticks[0] / 2 % 3 + 1;

					loop.drawVectorFrame(g, GameLoop.itemVectors, cursorX + bob, cursorY + bob, 5, 2, null);
				}

				if (game.player.refineCount > 1)
				{
					if (menuIndex > 0)
					{
						loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2 - 35, GameLoop.screenHeight / 2 + 150 - 25, 4, 2, null);
					}

					if (menuIndex + 1 < game.player.refineCount)
					{
						loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2 + 5, GameLoop.screenHeight / 2 + 150 - 25, 4, 3, null);
					}
				}

				drawButtons(g, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 150, 3);
			} else
			{
				GameLoop.drawTwoToneText("No material", GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - GameLoop.font.getLineHeight() / 2, g, 5513217, 5513217, 17);

				drawButtons(g, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 150, 2);
			}
		}

		// The back button's x is mirrored from the right edge: screenWidth minus the x of point 1.
		short buttonPt[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 1);

		drawButtons(g, GameLoop.screenWidth - buttonPt[0], buttonPt[1], 4);

		// Clearing redrawFlags marks the frame as drawn. handleTouch sets bit 0 again after each
		// input.
		game.redrawFlags = 0;
	}

	/**
	 * Handles one input: key is a key or button code, and touch is a packed touch position or 0. Touches
	 * are first hit-tested into codes, then everything goes through the switch. The save, load and
	 * dialog guard covers only the touch step, so key codes in key still reach the switch.
	 */
	final void handleTouch(int key, int touch)
	{
		// Hit zones are cleared and rebuilt on every call, so each state below registers only its
		// own zones.
		if (!game.player.isSaving && !game.player.inDialog && !game.player.isLoading)
		{
			loop.clearHits();

			// Items are refiltered and itemCount recounted before hit testing, so the grid here
			// matches the one paint draws.
			filterItems(2, equipSlot);

			itemCount = countItems(0);

			// touch packs the touch position as x << 16 | y
			if (touch != 0)
			{
				// Effect 53 plays for every touch, whether or not the touch lands on a zone.
				game.loop.playEffect(53);

				int touchX = touch >> 16;

				int touchY = touch & 0xffff;

				loop.clearTouch();

				short point[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 0);

				point = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 1);

				int backX = point[0];

				int backY = point[1] - 140 / 2;

				// Zone 1 is a 140 by 70 px area to the left of point 1 that yields -7, the code
				// the switch treats as back.
				loop.setZone(1, backX - 140, backY, 140, 140 / 2, -7);

				key = loop.hitTestZone(touchX, touchY);

				trackDrag(touchX, touchY);

				// In stage 0, a large central zone yields -6, which the switch treats as confirm,
				// so the touch enters stage 1.
				if (stage == 0)
				{
					loop.setZone(2, GameLoop.screenWidth / 2 - 400, GameLoop.screenHeight / 2 - 150, 800, 390, -6);

					key = loop.hitTestZone(touchX, touchY);

				} else
					if (popup == 0)
					{
						// A tap on the main screen resets the drag and scroll fields and the
						// description scroll, so a new selection starts at rest with its text at
						// the top.
						holdTime = 0;

						repeatDelay = 0;

						swipeSpeed = 0;

						swipeDistance = 0;

						lastTouchY = 0;

						lastTouchX = 0;

						touchStartY = 0;

						touchStartX = 0;

						scrollVelocity = 0;

						scrollDelta = 0;

						pressedKey = 0;

						scrollOffset = 0;

						scrollTicks = 0;

						boolean slotHit = false;

						if (key == 0)
						{
							int rect[] = new int[4];

							// Each slot is a 60 by 60 px square around its point. Tapping the worn
							// slot that is already selected becomes key 53 and opens its options.
							// Tapping another slot switches to view mode 0, selects that slot,
							// resets itemIndex and refilters. Slot 8 can be selected, but the
							// confirm case opens no menu for it.
							for (int slot = 0; slot < 9; slot++)
							{
								short slotPoint[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, slot + 3);

								rect[0] = slotPoint[0] - 30;

								rect[1] = slotPoint[1] - 30;

								rect[2] = slotPoint[0] + 30;

								rect[3] = slotPoint[1] + 30;

								if (GameLoop.pointInRect(rect, touchX, touchY))
								{
									if (slot == equipSlot && viewMode == 0)
									{
										key = 53;
									}

									viewMode = 0;

									equipSlot = (short) slot;

									itemIndex = 0;

									filterItems(2, equipSlot);

									itemCount = countItems(0);

									slotHit = true;
								}
							}

							// Away from the slots, four zones are tried: gold refine (55) and
							// diamond refine (57) over points 53 and 54, and the scroll bar's top
							// and bottom squares beside point 16, which give 50 and 56 for the
							// grid cursor.
							if (!slotHit)
							{
								short[] zonePoint = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 53);

								loop.setZone(2, zonePoint[0] - 78, zonePoint[1] - 40, 156, 80, 55);

								zonePoint = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 54);

								loop.setZone(3, zonePoint[0] - 78, zonePoint[1] - 40, 156, 80, 57);

								zonePoint = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 16);

								loop.setZone(4, zonePoint[0] - 17, zonePoint[1] - 166, 40, 40, 50);

								loop.setZone(5, zonePoint[0] - 17, zonePoint[1] - 30, 40, 40, 56);

								zonePoint = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 15);

								key = loop.hitTestZone(touchX, touchY);

								// When no zone is hit, the grid is tested. Rows are capped at
								// grid[1] as in paint, and cells are grid[2] px square, starting
								// 15 px right of and 5 px above point 15.
								if (key == 0)
								{
									byte rowSize = grid[0];

									int fullRows = itemCount / rowSize;

									int rows = (itemCount % rowSize + (rowSize - 1)) / rowSize + fullRows;

									if (rows > grid[1])
									{
										rows = grid[1];
									}

									// pageStart is the first slot of the page on screen, computed as in
									// paint, so cell hitCell maps to slot hitCell + pageStart.
									int pageStart = itemIndex / (rows * rowSize) * (rows * rowSize);

									int hitCell = GameLoop.findHitIndex(touchX, touchY, rows, rowSize, zonePoint[0] + 15, zonePoint[1] - 5, grid[2], grid[2]);

									if (hitCell != -1 && hitCell + pageStart < itemCount)
									{
										// A second tap on the cell already selected in view mode 1
										// becomes key 53, so the switch opens that cell's options.
										if (hitCell + pageStart == itemIndex && viewMode == 1)
										{
											key = 53;
										}

										itemIndex = (short) (hitCell + pageStart);

										viewMode = 1;

										pendingSelection = true;

										// handleItemSelect clears pendingSelection, so this
										// runs once.
										for (; pendingSelection;)
										{
											scrollOffset = 0;

											scrollTicks = 0;

											handleItemSelect(key);
										}
									}
								}
							}
						}
					} else
						if (popup == 1)
						{
							// menuTouch maps the tap onto the popup-1 menu and returns the key to
							// dispatch.
							key = menuTouch(touchX, touchY);
						} else
							if (popup == 2)
							{
								loop.clearTouch();

								// In the description popup, the bottom-right square closes (-7),
								// and the left and right halves of the box give 50 and 56, which
								// the switch passes to updateIndex to scroll.
								loop.setZone(0, GameLoop.screenWidth / 2 + 140 - 75, GameLoop.screenHeight / 2 + 150 - 75, 75, 75, -7);

								loop.setZone(1, (GameLoop.screenWidth >> 1) - 140, GameLoop.screenHeight / 2 - 150, 140, 300, 0x32);

								loop.setZone(2, GameLoop.screenWidth >> 1, GameLoop.screenHeight / 2 - 150, 140, 300, 0x38);

								key = loop.hitTestZone(touchX, touchY);

							} else
								if (popup == 3)
								{
									loop.clearTouch();

									byte sockets = (byte) (0 + socketCount(((viewMode == 1) ? filteredItems[itemIndex][0] : game.player.attrs[equipSlot + 15] - 1)));

									short listX = (short) (GameLoop.screenWidth / 2 - 140 + 30 - 30);

									short listY = (short) (GameLoop.screenHeight / 2 - 150 + 35 - 30);

									// In the socket popup, bottom-left confirms (-6) and
									// bottom-right backs out (-7). A tap on a socket row selects
									// it, and a second tap on the same row becomes 53.
									loop.setZone(0, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 150 - 75, 75, 75, -6);

									loop.setZone(1, GameLoop.screenWidth / 2 + 140 - 75, GameLoop.screenHeight / 2 + 150 - 75, 75, 75, -7);

									key = loop.hitTestZone(touchX, touchY);

									int hitSocket = GameLoop.findHitIndex(touchX, touchY, sockets, 1, listX, listY, 280, 60);

									if (hitSocket != -1)
									{
										if (hitSocket == socketIndex)
										{
											key = 53;
										}

										socketIndex = (short) hitSocket;
									}
								} else
									if (popup == 4)
									{
										loop.clearTouch();

										short listX = (short) (GameLoop.screenWidth / 2 - 140 + 30 - 30);

										short listY = (short) (GameLoop.screenHeight / 2 - 90 + 35 - 30);

										loop.setZone(0, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 90 - 75, 75, 75, -6);

										loop.setZone(1, GameLoop.screenWidth / 2 + 140 - 75, GameLoop.screenHeight / 2 + 90 - 75, 75, 75, -7);

										// In the enchantment popup, the single row is itself zone
										// 2 with code -5, so tapping it confirms at once, just as
										// the -6 button does.
										loop.setZone(2, listX, listY, 280, 60, -5);

										key = loop.hitTestZone(touchX, touchY);

									} else
										if (popup == 5 || popup == 6 || popup == 7)
										{
											loop.clearTouch();

											// The three material lists share one layout: confirm,
											// back, and the two box halves for stepping through
											// entries.
											loop.setZone(0, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 150 - 75, 75, 75, -6);

											loop.setZone(1, GameLoop.screenWidth / 2 + 140 - 75, GameLoop.screenHeight / 2 + 150 - 75, 75, 75, -7);

											loop.setZone(2, (GameLoop.screenWidth >> 1) - 140, GameLoop.screenHeight / 2 - 150, 140, 300, 0x32);

											loop.setZone(3, GameLoop.screenWidth >> 1, GameLoop.screenHeight / 2 - 150, 140, 300, 0x38);

											key = loop.hitTestZone(touchX, touchY);
										}
			}
		}

		switch (key)
		{

			// Key 48 switches stage 1 from the worn slots to the grid, starting at its first cell.
			// When the grid is already active, it only resets scrolling.
			case 48:
				holdTime = 0;
				repeatDelay = 0;
				swipeSpeed = 0;
				swipeDistance = 0;
				lastTouchY = 0;
				lastTouchX = 0;
				touchStartY = 0;
				touchStartX = 0;
				scrollVelocity = 0;
				scrollDelta = 0;
				pressedKey = 0;
				if (stage != 0 && popup == 0)
				{
					scrollOffset = 0;

					scrollTicks = 0;

					if (viewMode == 0)
					{
						viewMode = 1;
						itemIndex = 0;
					}
				}

				loop.resetInput();

				break;

			case 49:
				holdTime = 0;
				repeatDelay = 0;
				swipeSpeed = 0;
				swipeDistance = 0;
				lastTouchY = 0;
				lastTouchX = 0;
				touchStartY = 0;
				touchStartX = 0;
				scrollVelocity = 0;
				scrollDelta = 0;
				pressedKey = 0;
				if (stage == 1 && popup == 0)
				{
					scrollOffset = 0;

					scrollTicks = 0;

					// Key 49 steps equipSlot back through 0 to 8, wrapping from 0 to 8, and key 51
					// below steps forward, wrapping from 8 to 0. Both refilter and return the grid
					// to its first cell, without changing viewMode.
					if (equipSlot == 0)
					{
						equipSlot = 8;
					} else
					{
						equipSlot--;
					}

					filterItems(2, equipSlot);

					itemCount = countItems(0);

					itemIndex = 0;

					loop.resetInput();
				}

				break;

			case 51:
				holdTime = 0;
				repeatDelay = 0;
				swipeSpeed = 0;
				swipeDistance = 0;
				lastTouchY = 0;
				lastTouchX = 0;
				touchStartY = 0;
				touchStartX = 0;
				scrollVelocity = 0;
				scrollDelta = 0;
				pressedKey = 0;
				if (stage == 1 && popup == 0)
				{
					scrollOffset = 0;

					scrollTicks = 0;

					if (equipSlot != 8)
					{
						equipSlot++;

					} else
					{
						equipSlot = 0;
					}

					filterItems(2, equipSlot);

					itemCount = countItems(0);

					itemIndex = 0;

					loop.resetInput();
				}

				break;

			case 55:
				// refine with gold
				if (popup == 0)
				{
					if (viewMode == 0 && equipSlot < 5 && game.player.attrs[equipSlot + 15] > 0 || viewMode == 1 && filteredItems != null && itemIndex < filteredItems.length && filteredItems[itemIndex][3] < 6)
					{
						// Column 23 of the equipData row is the cost figure for both currencies.
						// The shortage message for currency 0 mentions gold, and the one for
						// currency 1 mentions diamonds.
						int cost = GameLoop.readVectorValue(loop.equipData, viewMode == 0 ? game.player.attrs[equipSlot + 15] - 1 : filteredItems[itemIndex][0], 23, null);

						// The call with false serves as the affordability test, and only when it
						// passes is the same call repeated with true. attemptRefine gets oddsFactor = 1
						// here and oddsFactor = 4 for diamonds.
						if (payCurrency(0, 2, false, cost))
						{
							payCurrency(0, 2, true, cost);

							// In view mode 0, attemptRefine ignores itemIndex and uses equipSlot.
							attemptRefine(itemIndex, 1);

							recalcStats();
						} else
						{
							DialogHelper.of(game).show("Not enough gold.", null, 2);

							// After the shortage dialog, requestPurchase is called with 4 for
							// gold, and with 2 for diamonds below.
							game.requestPurchase(4, -1);
						}

						loop.resetInput();
					}
				}

				break;

			case 57:
				// refine with diamonds
				if (popup == 0)
				{
					if (viewMode == 0 && equipSlot < 5 && game.player.attrs[equipSlot + 15] > 0 || viewMode == 1 && filteredItems != null && itemIndex < filteredItems.length && filteredItems[itemIndex][3] < 6)
					{
						int cost = GameLoop.readVectorValue(loop.equipData, viewMode == 0 ? game.player.attrs[equipSlot + 15] - 1 : filteredItems[itemIndex][0], 23, null);

						if (payCurrency(1, 2, false, cost))
						{
							payCurrency(1, 2, true, cost);

							attemptRefine(itemIndex, 4);

							recalcStats();
						} else
						{
							DialogHelper.of(game).show("You have consumed all diamonds.", null, 2);

							game.requestPurchase(2, -1);
						}

						loop.resetInput();
					}
				}

				break;

			case -4:
			case -3:
			case -2:
			case -1:
			case 50:
			case 52:
			case 54:
			case 56:
				holdTime = 0;
				repeatDelay = 0;
				swipeSpeed = 0;
				swipeDistance = 0;
				lastTouchY = 0;
				lastTouchX = 0;
				touchStartY = 0;
				touchStartX = 0;
				scrollVelocity = 0;
				scrollDelta = 0;
				pressedKey = 0;
				if (stage == 0)
				{
					// In stage 0, -4, -3, 52 and 54 switch tabs, while -2 and 56 enter stage 1
					// with a fresh filter.
					if (key == -4 || key == -3 || key == 52 || key == 54)
					{
						switchTab(key, layoutFrame);
					}

					if (key == -2 || key == 56)
					{
						scrollOffset = 0;

						scrollTicks = 0;

						stage = 1;

						filterItems(2, equipSlot);

						itemCount = countItems(0);
					}
				} else
					if (popup == 0)
					{
						scrollOffset = 0;

						scrollTicks = 0;

						switch (viewMode)
						{
							default:
								break;

							case 1:
								// The grid's row count, itemCount / columns rounded up.
								int gridRows = itemCount / grid[0] + (itemCount % grid[0] + (grid[0] - 1)) / grid[0];

								// moveGridCursor gets the full row count, not the page count, and
								// itemCount - 1 as the last index. For example, 17 slots in 5
								// columns give 3 + (2 + 4) / 5 = 4 rows. View mode 0 ignores these
								// keys.
								itemIndex = (short) moveGridCursor(itemIndex, gridRows, grid[0], itemCount - 1, key);

								break;

						}
					} else
						if (popup == 1)
						{
							menuIndex = (byte) GameLoop.updateIndex(menuIndex, options.length, key, 2);
						} else
							if (popup == 2)
							{
								// With a lineStep of 29, visibleLines is 290 / 29 = 10, so
								// scrolling starts only once the popup text wraps to 11 or more
								// lines.
								int visibleLines = (300 - 10) / loop.lineStep;

								if (textLines.length > visibleLines)
								{
									scrollIndex = GameLoop.updateIndex(scrollIndex, textLines.length - visibleLines + 1, key, 2);

								}
							} else
								if (popup == 3)
								{
									byte sockets = (byte) (0 + socketCount(((viewMode == 1) ? filteredItems[itemIndex][0] : game.player.attrs[equipSlot + 15] - 1)));

									// socketIndex moves within the item's socket count.
									socketIndex = (byte) GameLoop.updateIndex(socketIndex, sockets, key, 2);

								} else
									if (popup == 5)
									{
										if (game.player.gemCount > 0)
										{
											menuIndex = (byte) GameLoop.updateIndex(menuIndex, game.player.gemCount, key, 2);

											// Once menuIndex passes 2, scrollIndex = menuIndex - 3
											// makes the selected entry the last of the four rows
											// drawn; menuIndex 5 shows entries 2 to 5.
											if (menuIndex > 2)
											{
												scrollIndex = (short) (menuIndex - 3);
											}
										}
									} else
										if (popup == 6)
										{
											if (game.player.enchantCount > 0)
											{
												menuIndex = (byte) GameLoop.updateIndex(menuIndex, game.player.enchantCount, key, 2);

												if (menuIndex > 2)
												{
													scrollIndex = (short) (menuIndex - 3);
												}
											}
										} else
											if (popup == 7)
											{
												if (game.player.refineCount > 0)
												{
													menuIndex = (byte) GameLoop.updateIndex(menuIndex, game.player.refineCount, key, 2);
												}
											}

				loop.resetInput();
				break;

			case -7:
				holdTime = 0;
				repeatDelay = 0;
				swipeSpeed = 0;
				swipeDistance = 0;
				lastTouchY = 0;
				lastTouchX = 0;
				touchStartY = 0;
				touchStartX = 0;
				scrollVelocity = 0;
				scrollDelta = 0;
				pressedKey = 0;
				// Back (-7) unwinds one level. Outside stage 1 with no popup open, it closes the
				// panel; an open popup steps back; and in stage 1 with nothing open, it returns to
				// stage 0.
				if (stage != 1 || popup != 0)
				{
					switch (popup)
					{
						case 0:
							// Closing clears refineOpen and the selection and returns at once,
							// which skips the layoutFrame reset and the redraw flag at the end.
							game.refineOpen = false;

							itemIndex = 0;

							equipSlot = 0;

							close();

							return;

						case 1:
							menuIndex = 0;

							resetMenu();

							popup = 0;

							break;

						case 2:
							popup = 0;

							break;

						case 3:
							socketIndex = 0;

							popup = 0;

							break;

						case 4:
							popup = 0;

							break;

						// Backing out of a material list returns to the popup that opened it: 5
						// goes back to the sockets (3) and 6 to the enchantment slot (4). The
						// refine list (7) goes straight back to no popup.
						case 5:
							menuIndex = 0;

							popup = 3;

							break;

						case 6:
							menuIndex = 0;

							popup = 4;

							break;

						case 7:
							menuIndex = 0;

							popup = 0;

							break;

						default:
							break;
					}
				} else
				{
					// Going from stage 1 back to stage 0 returns all selection state to its start
					// and drops filteredItems.
					scrollOffset = 0;

					scrollTicks = 0;

					stage = 0;

					socketIndex = 0;

					menuIndex = 0;

					itemIndex = 0;

					equipSlot = 0;

					viewMode = 0;
					filteredItems = null;

					// Returning to stage 0 restores the constructor's one-page itemCount and drops
					// the filter.
					itemCount = (short) (grid[0] * grid[1]);
				}

				loop.resetInput();

				break;

			case 53:
			case -6:
			case -5:
				holdTime = 0;
				repeatDelay = 0;
				swipeSpeed = 0;
				swipeDistance = 0;
				lastTouchY = 0;
				lastTouchX = 0;
				touchStartY = 0;
				touchStartX = 0;
				scrollVelocity = 0;
				scrollDelta = 0;
				pressedKey = 0;
				// The confirm keys 53, -6 and -5 act by level: stage 0 enters stage 1, stage 1
				// with nothing open opens the options menu, and inside a popup they carry out the
				// highlighted choice.
				if (stage == 0)
				{
					scrollOffset = 0;

					scrollTicks = 0;

					stage = 1;

					filterItems(2, equipSlot);

					itemCount = countItems(0);
				} else
					if (popup == 0)
					{
						// Worn slot 8 and empty slots open no menu.
						if ((viewMode == 0 && equipSlot <= 7 && game.player.attrs[equipSlot + 15] > 0))
						{
							buildOptions(equipSlot);

							popup = 1;
						}

						if (viewMode == 1 && filteredItems != null && itemIndex < filteredItems.length)
						{
							buildOptions(itemIndex);

							popup = 1;
						}
					} else
						if (popup == 1)
						{
							// options[menuIndex] is the action code that buildOptions stored, so
							// menuIndex must stay below options.length.
							switch (options[menuIndex])
							{
								default:
									break;

								case 0:
									// equip the selected item
									if (canEquipClass(filteredItems[itemIndex][0]) && meetsLevel(filteredItems[itemIndex][0]))
									{
										String[] name = {""};

										GameLoop.readVectorValue(game.loop.equipData, filteredItems[itemIndex][0], 0, name);

										name = GameLoop.splitLines(name[0], '/');

										if (filteredItems[itemIndex][9] > 0)
										{
											name[0] = "Excellent " + name[0];
										}

										// Type 1 equips into worn row 0, and other equipment types
										// go into row type - 1. oldId is read from the worn row
										// and its stats are removed before the two transferItem
										// calls, which both come before the new stats are added.
										if (filteredItems[itemIndex][3] == 1)
										{
											// The worn column 0 is reduced by one before it
											// reaches applyEquipStats, while the filtered id in
											// the other branch is passed unchanged.
											int oldId = game.player.equipment[0][0] - 1;

											applyEquipStats(oldId, -1);

											// swapFrame gets column 15 of the new item's equipData
											// row. As its first argument, type 1 passes 0, type 2
											// passes 1, and type 3 passes 2, 3 and 4.
											loop.swapFrame(0, GameLoop.readVectorValue(game.loop.equipData, filteredItems[itemIndex][0], 15, null));

											transferItem(game.player.equipment[0], 1, 0, false);

											transferItem(filteredItems[itemIndex], 0, 0, false);

											int newId = game.player.equipment[0][0] - 1;

											applyEquipStats(newId, 1);
										} else
										{
											int oldId = game.player.equipment[filteredItems[itemIndex][3] - 1][0] - 1;

											applyEquipStats(oldId, -1);

											if (filteredItems[itemIndex][3] == 2)
											{
												loop.swapFrame(1, GameLoop.readVectorValue(game.loop.equipData, filteredItems[itemIndex][0], 15, null));
											}

											if (filteredItems[itemIndex][3] == 3)
											{
												loop.swapFrame(2, GameLoop.readVectorValue(game.loop.equipData, filteredItems[itemIndex][0], 15, null));

												loop.swapFrame(3, GameLoop.readVectorValue(game.loop.equipData, filteredItems[itemIndex][0], 15, null));

												loop.swapFrame(4, GameLoop.readVectorValue(game.loop.equipData, filteredItems[itemIndex][0], 15, null));
											}

											transferItem(game.player.equipment[filteredItems[itemIndex][3] - 1], 1, filteredItems[itemIndex][3] - 1, false);

											// newItem keeps the row's values from before transferItem,
											// and its id is what applyEquipStats receives.
											short newItem[] = {filteredItems[itemIndex][0], filteredItems[itemIndex][1], filteredItems[itemIndex][2], filteredItems[itemIndex][3]};

											transferItem(filteredItems[itemIndex], 0, filteredItems[itemIndex][3] - 1, false);

											applyEquipStats(newItem[0], 1);
										}

										// The success message is label 102 followed by the item's
										// name, with the Excellent prefix when column 9 is set.
										DialogHelper.of(game).show(game.labels[102] + name[0], null, 2);
									} else
										if (!canEquipClass(filteredItems[itemIndex][0]))
										{
											DialogHelper.of(game).show("Class incorrect. Cannot equip", null, 2);
										} else
											if (!meetsLevel(filteredItems[itemIndex][0]))
											{
												DialogHelper.of(game).show("Level too low. Cannot equip", null, 2);
											}

									scrollOffset = 0;
									scrollTicks = 0;
									popup = 0;
									menuIndex = 0;

									resetMenu();

									break;

								case 2:
									// useItem decides whether the item takes effect, and only then
									// does the stack get a -1 count change. The menu closes either
									// way.
									if (game.player.useItem(filteredItems[itemIndex][0], false))
									{
										changeItemCount(filteredItems[itemIndex][0], filteredItems[itemIndex][3], -1, filteredItems[itemIndex][1], 0, 0, 0, 0, 0, 0);
									}

									filterItems(2, equipSlot);

									popup = 0;
									menuIndex = 0;

									resetMenu();

									break;

								case 4:
									int lv = (viewMode == 0 ? game.player.equipment[equipSlot][8] : filteredItems[itemIndex][8]);
									// Level 9 counts as the top refine level and only shows a
									// message. Otherwise refineList and refineCount are rebuilt,
									// and popup 7 opens with its scroll reset.
									if (lv == 9)
									{
										DialogHelper.of(game).show("Refining has already reached the highest level", null, 2);
									} else
									{
										scrollIndex = 0;

										game.player.refineCount = countRefinables();

										popup = 7;
										menuIndex = 0;

										resetMenu();
									}

									break;

								case 5:
									popup = 3;
									menuIndex = 0;

									resetMenu();
									break;

								case 6:
									popup = 4;
									menuIndex = 0;

									resetMenu();
									break;

								case 10:
									scrollIndex = 0;

									popup = 2;
									menuIndex = 0;

									resetMenu();
									break;

								case 11:
									// Discard asks for confirmation with label 91. It passes minus
									// the whole quantity (column 2) together with columns 4 to 9
									// of the row. Declining leaves popup 1 open.
									if (DialogHelper.of(game).confirm(game.labels[91], 0))
									{
										changeItemCount(filteredItems[itemIndex][0], filteredItems[itemIndex][3], -filteredItems[itemIndex][2], filteredItems[itemIndex][1], filteredItems[itemIndex][4], filteredItems[itemIndex][5], filteredItems[itemIndex][6], filteredItems[itemIndex][7], filteredItems[itemIndex][8], filteredItems[itemIndex][9]);

										filterItems(2, equipSlot);

										popup = 0;

										menuIndex = 0;

										resetMenu();
									}
							}

							holdTime = 0;
							repeatDelay = 0;
							swipeSpeed = 0;
							swipeDistance = 0;
							lastTouchY = 0;
							lastTouchX = 0;
							touchStartY = 0;
							touchStartX = 0;
							scrollVelocity = 0;
							scrollDelta = 0;
							pressedKey = 0;
						} else
							if (popup == 3)
							{
								// Confirming the socket popup collects every type-11 item into
								// gemList as [id, quantity, items position]. It then opens popup 5
								// even when the list is empty, in which case paint shows "No
								// material".
								scrollIndex = 0;

								game.player.gemCount = countMaterials();

								if (game.player.gemCount > 0)
								{
									game.player.gemList = new short[game.player.gemCount][3];

									int entry = 0;

									for (int itemPos = 0; itemPos < items.length; itemPos++)
									{
										if (items[itemPos][3] == 11)
										{
											game.player.gemList[entry][0] = items[itemPos][0];

											game.player.gemList[entry][1] = items[itemPos][2];

											game.player.gemList[entry][2] = (short) itemPos;

											entry++;
										}
									}
								}

								popup = 5;
							} else
								if (popup == 4)
								{
									// Confirming the enchantment popup builds enchantList from
									// type-12 items in the same way, then opens popup 6.
									scrollIndex = 0;

									game.player.enchantCount = countEnchantments();

									if (game.player.enchantCount > 0)
									{
										game.player.enchantList = new short[game.player.enchantCount][3];

										int entry = 0;

										for (int itemPos = 0; itemPos < items.length; itemPos++)
										{
											if (items[itemPos][3] == 12)
											{
												game.player.enchantList[entry][0] = items[itemPos][0];

												game.player.enchantList[entry][1] = items[itemPos][2];

												game.player.enchantList[entry][2] = (short) itemPos;

												entry++;
											}
										}
									}

									popup = 6;
								} else
									if (popup == 5)
									{
										// Confirm does nothing on an empty gem list; back (-7)
										// then returns to popup 3.
										if (game.player.gemCount > 0)
										{
											// Column 2 of the chosen gem's consumableData row is the id
											// stored in the socket.
											applySocketGem(itemIndex, GameLoop.readVectorValue(loop.consumableData, game.player.gemList[menuIndex][0], 2, null));

											socketIndex = 0;

											menuIndex = 0;

											popup = 0;
										}
									} else
										if (popup == 6)
										{
											if (game.player.enchantCount > 0)
											{
												// As with gems, column 2 of the chosen
												// consumableData row is the id that gets stored,
												// here in column 4. menuIndex is cleared only after
												// applyEnchantment has read it.
												applyEnchantment(itemIndex, GameLoop.readVectorValue(loop.consumableData, game.player.enchantList[menuIndex][0], 2, null));

												menuIndex = 0;

												popup = 0;
											}
										}

				loop.resetInput();

				break;
		}

		// Every input leaves layoutFrame at 1 and flags a redraw, except the close path, which
		// returns early.
		layoutFrame = 1;

		game.redrawFlags |= 1;
	}

}
