package com.game;

import compat.micro.edition.lcdui.Graphics;

/**
 * Refine window with the nine equipment slots and an inventory grid, where items are refined,
 * socketed, enchanted, equipped, used, inspected or discarded. stage 0 is the first screen, which
 * any tap or confirm turns into stage 1. viewMode 0 selects a worn slot and 1 an inventory cell.
 * popup 0 means none is open, 1 is the action menu, 2 details, 3 sockets, 4 enchantment, and 5 to
 * 7 the gem, enchantment and refine-material lists. Item rows hold [0] id, [1] data table, [2]
 * count, [3] type, [4] enchantment, [5]–[7] sockets, [8] refine level, [9] excellent flag and [10]
 * icon frame.
 */
public final class RefineWindow extends BasePanel
{

	int scrollIndex;

	/**
	 * Pixel offset of the auto-scrolling description, paced by scrollTicks. Both are reset
	 * whenever the selection changes.
	 */
	short scrollOffset = 0;

	short scrollTicks = 0;

	/**
	 * Wrapped text of the current description. paint rebuilds it, and handleTouch uses its length
	 * to bound detail scrolling.
	 */
	String[] textLines = {""};

	protected short[] successRates = {10000, 8500, 7500, 5000, 3000, 1500, 300, 100, 1};

	public RefineWindow(Game2 game2)
	{
		super(game2);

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
	 * Counts entries of items whose type (column 3) is 12, or returns 0 when items is null. Both
	 * counters move together, so either return gives the same count.
	 */
	private short countEnchantments()
	{
		short idx = 0;

		short cnt = 0;

		if (items != null)
		{
			for (int j = 0; j < items.length; j++)
			{
				if (items[j][3] == 12)
				{
					cnt++;

					idx++;
				}
			}

			return idx;
		}

		return cnt;
	}

	/**
	 * Same count for type 11. handleTouch builds gemList with the same test, so this count sizes
	 * that list exactly.
	 */
	private short countMaterials()
	{
		short idx = 0;

		short cnt = 0;

		if (items != null)
		{
			for (int j = 0; j < items.length; j++)
			{
				if (items[j][3] == 11)
				{
					cnt++;

					idx++;
				}
			}

			return idx;
		}

		return cnt;
	}

	/**
	 * Counts type-13 entries and, if there is at least one, rebuilds refineList with rows of {id,
	 * stack count, index into items}. With no match the previous refineList stays as it was, and
	 * paint then sees refineCount 0 and does not read it.
	 */
	private short countRefinables()
	{
		short idx = 0;

		short cnt = 0;

		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				if (items[i][3] == 13)
				{
					cnt++;

					idx++;
				}
			}

			if (cnt > 0)
			{
				game.player.refineList = new short[cnt][3];

				short idx2 = 0;

				for (int i = 0; i < items.length; i++)
				{
					if (items[i][3] == 13)
					{
						game.player.refineList[idx2][0] = items[i][0];

						game.player.refineList[idx2][1] = items[i][2];

						game.player.refineList[idx2][2] = (short) i;

						idx2++;
					}
				}
			}

			return cnt;
		} else
		{
			return cnt;
		}
	}

	/**
	 * Stores enchantment id k in column 4 of the slot-0 piece (view mode 0) or of filtered row j,
	 * then consumes one item from the chosen enchantList stack. No stats are adjusted here.
	 * Enchantment ids are 1-based against enchantOffset, just as gem ids are against gemOffset.
	 */
	private void applyEnchantment(int j, int k)
	{
		if (viewMode == 0)
		{
			game.player.equipment[0][4] = (short) k;
		} else
			if (viewMode == 1)
			{
				filteredItems[j][4] = (short) k;

				for (int i1 = 0; i1 < game.player.equipList.size(); i1++)
				{
					if (itemMap[j] == i1)
					{
						short[] curabob = (short[]) game.player.equipList.elementAt(i1);

						curabob[4] = (short) k;
					}
				}
			}

		changeItemCount(items[game.player.enchantList[menuIndex][2]][0], items[game.player.enchantList[menuIndex][2]][3], -1, items[game.player.enchantList[menuIndex][2]][1], 0, 0, 0, 0, 0, 0);

		filterItems(2, equipSlot);
	}

	/**
	 * Puts gem id k into socket socketIndex of the selected item and consumes one gem from the
	 * stack chosen in gemList. Socket ids are 1-based: 0 means empty, and id n reads consumableData row
	 * n + gemOffset - 1. Only the worn case adjusts player stats.
	 */
	private void applySocketGem(int j, int k)
	{
		if (viewMode == 0)
		{
			// The old gem's bonuses must come off before the socket is overwritten, because they
			// are looked up through the id still stored there.
			if (game.player.equipment[equipSlot][socketIndex + 5] > 0)
			{
				for (int i1 = 0; i1 < 6; i1++)
				{
					// Columns 3–5 of the gem row go to attributes 7–9, and column 5 also adds ten
					// times its value to extraStats[1]. Column 6 goes to bonusStats[0]. Column 7
					// goes to attribute 24 and, ten times over, to attribute 6. Column 8 goes to
					// bonusStats[4]. The adding loop below must mirror this one.
					short j1 = (short) GameLoop.readVectorValue(game.loop.consumableData, game.player.equipment[equipSlot][socketIndex + 5] + game.player.gemOffset - 1, i1 + 3, null);

					if (j1 != 0)
					{
						if (i1 < 3)
						{
							game.player.attrs[i1 + 7] = (short) (game.player.attrs[i1 + 7] - j1);

							if (i1 == 2)
							{
								game.player.stats[1] -= j1 * 10;
							}
						} else
							if (i1 == 3)
							{
								game.player.bonusStats[0] = (short) (game.player.bonusStats[0] - j1);
							} else
								if (i1 == 5)
								{
									game.player.bonusStats[4] = (short) (game.player.bonusStats[4] - j1);
								} else
								{
									game.player.attrs[24] = (short) (game.player.attrs[24] - j1);

									game.player.attrs[6] = (short) (game.player.attrs[6] - j1 * 10);
								}
					}
				}
			}

			game.player.equipment[equipSlot][socketIndex + 5] = (short) k;

			for (int i1 = 0; i1 < 6; i1++)
			{
				short j1 = (short) GameLoop.readVectorValue(game.loop.consumableData, game.player.equipment[equipSlot][socketIndex + 5] + game.player.gemOffset - 1, i1 + 3, null);

				if (j1 != 0)
				{
					if (i1 < 3)
					{
						game.player.attrs[i1 + 7] = (short) (game.player.attrs[i1 + 7] + j1);

						if (i1 == 2)
						{
							game.player.stats[1] += j1 * 10;
						}
					} else
						if (i1 == 3)
						{
							game.player.bonusStats[0] = (short) (game.player.bonusStats[0] + j1);
						} else
							if (i1 == 5)
							{
								game.player.bonusStats[4] = (short) (game.player.bonusStats[4] + j1);
							} else
							{
								game.player.attrs[24] = (short) (game.player.attrs[24] + j1);

								game.player.attrs[6] = (short) (game.player.attrs[6] + j1 * 10);
							}
				}
			}
		} else
			if (viewMode == 1)
			{
				// Both the filtered row and the inventory row at position itemMap[j] receive the
				// gem id.
				filteredItems[j][socketIndex + 5] = (short) k;

				for (int i1 = 0; i1 < game.player.equipList.size(); i1++)
				{
					if (itemMap[j] == i1)
					{
						short[] curabob = (short[]) game.player.equipList.elementAt(i1);

						curabob[socketIndex + 5] = (short) k;
					}
				}
			}

		// gemList[menuIndex][2] is an index into items recorded when the list was built, so items
		// must keep its order between opening the gem list and confirming.
		changeItemCount(items[game.player.gemList[menuIndex][2]][0], items[game.player.gemList[menuIndex][2]][3], -1, items[game.player.gemList[menuIndex][2]][1], 0, 0, 0, 0, 0, 0);

		filterItems(2, equipSlot);
	}

	/**
	 * Rolls one refine attempt on the selected item and reports the outcome. In view mode 0, j is
	 * ignored and equipSlot picks the worn piece. In view mode 1, j indexes filteredItems.
	 */
	private void attemptRefine(int j, int k)
	{
		byte delta;

		short level;

		// The draw is compared with k * 10000 / (level + 1), so k scales the odds. With k = 1 at
		// level 3 the threshold is 2500, or 25 %. With k = 4 it is 10000, which every draw below
		// 10000 passes. paint shows the same odds as 100 / (lv + 1) and 400 / (lv + 1) percent.
		int rng = game.random(0x2710);

		if (viewMode == 0)
		{
			level = game.player.equipment[equipSlot][8];
		} else
		{
			level = filteredItems[j][8];
		}

		// success raises the level; failure keeps it below level 6 and lowers it from there on
		if (rng < k * 0x2710 / (level + 1))
		{
			delta = 1;

		} else
		{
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

			if (equipSlot == 0)
			{
				// equipment[equipSlot][8] has already been changed above. On success the new level
				// is used, and on failure level + 1 gives back the old one. Slot 0 therefore gains
				// or loses 3 * column 13 * that level: going from 2 to 3 with column 13 = 4 adds
				// 36.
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
				// Other slots move attribute 12 by a flat 5 * column 13 per level step, whatever
				// the level.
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
				// and of the inventory row at itemMap[j] changes, and no attribute is touched.
				filteredItems[j][8] += delta;

				for (int i1 = 0; i1 < game.player.equipList.size(); i1++)
				{
					if (itemMap[j] == i1)
					{
						short[] curabob = (short[]) game.player.equipList.elementAt(i1);

						curabob[8] += delta;
					}
				}
			}

		recalcStats();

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
	 * Returns the display name, which is field 0 of the '/'-separated data string. attributes[j +
	 * 15] holds a 1-based equipData row, hence the - 1, while filtered rows hold the 0-based row.
	 * Slot 8 and empty slots give "".
	 */
	private String getItemName(int j)
	{
		String[] s1 = {""};

		if (viewMode == 0)
		{
			if (game.player.attrs[j + 15] > 0 && j != 8)
			{
				GameLoop.readVectorValue(loop.equipData, game.player.attrs[j + 15] - 1, 0, s1);

				s1 = GameLoop.splitLines(s1[0], '/');

				if (game.player.equipment[j][9] > 0)
				{
					s1[0] = "Excellent " + s1[0];
				}

				// Applied after the "Excellent " prefix, so a level-3 excellent piece reads
				// "+3Excellent " followed by the name.
				if (game.player.equipment[j][8] > 0)
				{
					s1[0] = "+" + game.player.equipment[j][8] + s1[0];
				}
			}
		} else
			if (viewMode == 1 && filteredItems != null && j < filteredItems.length)
			{
				// Column 1 selects the table: 2 means itemData shifted by itemSlotOffset, 1
				// means consumableData, and anything else means equipData.
				if (filteredItems[j][1] == 2)
				{
					GameLoop.readVectorValue(loop.itemData, filteredItems[j][0] - game.player.itemSlotOffset, 0, s1);

					s1 = GameLoop.splitLines(s1[0], '/');
				} else
					if (filteredItems[j][1] == 1)
					{
						GameLoop.readVectorValue(loop.consumableData, filteredItems[j][0], 0, s1);

						s1 = GameLoop.splitLines(s1[0], '/');
					} else
					{
						GameLoop.readVectorValue(loop.equipData, filteredItems[j][0], 0, s1);

						s1 = GameLoop.splitLines(s1[0], '/');

						if (filteredItems[j][9] > 0)
						{
							s1[0] = "Excellent " + s1[0];
						}

						if (filteredItems[j][8] > 0)
						{
							s1[0] = "+" + filteredItems[j][8] + s1[0];
						}
					}
			}

		return s1[0];
	}

	/**
	 * Returns the description, which is field 1 of the data string, or field 2 when column 9 marks
	 * the item excellent. Filtered rows whose column 1 lies outside 0–2 give "".
	 */
	private String getItemDetail(int j)
	{
		String[] s1 = {""};

		if (viewMode == 0)
		{
			if (game.player.attrs[j + 15] > 0 && j != 8)
			{
				if (game.player.equipment[j][9] > 0)
				{
					GameLoop.readVectorValue(loop.equipData, game.player.attrs[j + 15] - 1, 0, s1);

					s1 = GameLoop.splitLines(s1[0], '/');

					s1[0] = s1[2];
				} else
				{
					GameLoop.readVectorValue(loop.equipData, game.player.attrs[j + 15] - 1, 0, s1);

					s1 = GameLoop.splitLines(s1[0], '/');

					s1[0] = s1[1];
				}
			}
		} else
			if (viewMode == 1 && filteredItems != null && j < filteredItems.length)
			{
				if (filteredItems[j][1] == 2)
				{
					GameLoop.readVectorValue(loop.itemData, filteredItems[j][0] - game.player.itemSlotOffset, 0, s1);

					s1 = GameLoop.splitLines(s1[0], '/');

					s1[0] = s1[1];
				} else
					if (filteredItems[j][1] == 1)
					{
						GameLoop.readVectorValue(loop.consumableData, filteredItems[j][0], 0, s1);

						s1 = GameLoop.splitLines(s1[0], '/');

						s1[0] = s1[1];
					} else
						if (filteredItems[j][1] == 0)
						{
							if (filteredItems[j][9] > 0)
							{
								GameLoop.readVectorValue(loop.equipData, filteredItems[j][0], 0, s1);

								s1 = GameLoop.splitLines(s1[0], '/');

								s1[0] = s1[2];
							} else
							{
								GameLoop.readVectorValue(loop.equipData, filteredItems[j][0], 0, s1);

								s1 = GameLoop.splitLines(s1[0], '/');

								s1[0] = s1[1];
							}
						}
			}

		return s1[0];
	}

	/**
	 * Turns on optionFlags for the actions the item allows, then lists the set flag indices in
	 * ascending order in options. paint shows options[k] as an icon frame, and handleTouch
	 * dispatches on it. This method only sets flags to 1, so any clearing must happen before the
	 * call.
	 */
	private void buildOptions(int j)
	{
		byte byte2 = 0;

		if (viewMode == 0)
		{
			if (game.player.attrs[j + 15] > 0)
			{
				optionFlags[10] = 1;

				if (socketCount(game.player.attrs[j + 15] - 1) > 0)
				{
					optionFlags[5] = 1;
				}

				if (j == 0)
				{
					optionFlags[6] = 1;
				}
			}
		} else
			if (viewMode == 1 && filteredItems != null && j < filteredItems.length)
			{
				optionFlags[10] = 1;

				// Types 14, 15, 9 and 10 offer option 2 (use). Types below 9 are equipment and get
				// option 0, option 5 when sockets exist, and option 6 only for type 1. Other types
				// get just options 10 and 11.
				if (filteredItems[j][3] == 15)
				{
					optionFlags[2] = 1;
				} else
					if (filteredItems[j][3] == 14)
					{
						optionFlags[2] = 1;
					} else
						if (filteredItems[j][3] < 11)
						{
							if (filteredItems[j][3] >= 9)
							{
								optionFlags[2] = 1;
							} else
							{
								optionFlags[0] = 1;

								if (socketCount(filteredItems[j][0]) > 0)
								{
									optionFlags[5] = 1;
								}

								if (filteredItems[j][3] == 1)
								{
									optionFlags[6] = 1;
								}
							}
						}

				// Option 11 is offered only for inventory rows, never for worn pieces.
				optionFlags[11] = 1;
			}

		for (int k = 0; k < optionFlags.length; k++)
		{
			if (optionFlags[k] == 1)
			{
				byte2++;
			}
		}

		options = new byte[byte2];

		byte s1 = 0;

		for (int l = 0; l < optionFlags.length; l++)
		{
			if (optionFlags[l] == 1)
			{
				options[s1] = (byte) l;

				s1++;
			}
		}
	}

	/**
	 * Draws the slots, the inventory page, the refine panel, the selected item's text and any open
	 * popup. It also advances the description scroll, so every call moves that on.
	 */
	@Override
	final void paint(Graphics g)
	{
		drawBackground(g, layoutFrame, 0);

		int i = -1;

		int j = -1;

		short c1[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 2);

		loop.drawVectorFrame(g, game.player.avatarSprites[0], c1[0], c1[1], game.ticks[0] / 2, -1, game.avatarTransform);

		drawTitle(g, 17, false);

		// equipment slots
		for (int k = 0; k < 9; k++)
		{
			short c2[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, k + 3);

			loop.drawVectorFrame(g, loop.tileVectors, c2[0], c2[1], 4, 8, null);

			// i and j keep the selected slot's centre for the highlight drawn after the loop. They
			// stay -1 when equipSlot is outside 0–8.
			if (k == equipSlot)
			{
				i = c2[0];

				j = c2[1];
			}

			if (game.player.attrs[k + 15] > 0 && k != 8)
			{
				loop.drawVectorFrame(g, GameLoop.itemVectors, c2[0] - 7, c2[1] - 7, 9, game.player.equipment[k][10], null);
			}

			// Slot 8 always shows icon 55 and is never read from equipment.
			if (k == 8)
			{
				loop.drawVectorFrame(g, GameLoop.itemVectors, c2[0] - 7, c2[1] - 7, 9, 55, null);
			}
		}

		if (i != -1 && j != -1)
		{
			if (viewMode <= 1 && stage == 1)
			{
				loop.drawVectorFrame(g, loop.tileVectors, i, j, 4, 5, null);
			}
		}

		for (int k = 0; k < 8; k++)
		{
			short c3[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, k + 3);

			if (game.player.attrs[k + 15] > 0)
			{
				// Two-digit refine levels start the badge 12 px further left so the number fits.
				if (game.player.equipment[k][8] > 9)
				{
					loop.drawVectorFrame(g, loop.digitSprites, c3[0] - 8, c3[1] - 25, 26, 10, null);

					loop.drawSmallText(g, c3[0] - 8 + 12, c3[1] - 25, "" + game.player.equipment[k][8]);
				} else
					if (game.player.equipment[k][8] > 0)
					{
						loop.drawVectorFrame(g, loop.digitSprites, c3[0] - 8 + 12, c3[1] - 25, 26, 10, null);

						loop.drawSmallText(g, c3[0] - 8 + 24, c3[1] - 25, "" + game.player.equipment[k][8]);
					}

				byte byte1 = socketCount(game.player.attrs[k + 15] - 1);

				if (byte1 > 0)
				{
					// Socket columns start at 5. Frame 12 + l marks an empty socket and frame 15 +
					// l a filled one.
					for (int l = 0; l < byte1; l++)
					{
						if (game.player.equipment[k][l + 5] == 0)
						{
							loop.drawVectorFrame(g, loop.tileVectors, c3[0], c3[1], 4, l + 12, null);
						} else
						{
							loop.drawVectorFrame(g, loop.tileVectors, c3[0], c3[1], 4, l + 15, null);
						}
					}
				}
			}
		}

		short c4[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 55);

		short s1 = c4[0];

		loop.drawVectorFrame(g, GameLoop.itemVectors, c4[0], c4[1], 9, 64, null);

		game.loop.drawScaledText(g, s1 + 25, c4[1] + 2, "" + game.player.gold, null, 14, 10);

		short[] c5 = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 12);

		short s2 = c5[0];

		loop.drawVectorFrame(g, GameLoop.itemVectors, c5[0], c5[1], 9, 66, null);

		game.loop.drawScaledText(g, s2 + 25, c5[1] + 2, "" + loop.gemCount, null, 14, 10);

		// inventory grid
		short[] c6 = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 15);

		short cx1 = c6[0];

		short cy1 = c6[1];

		short[] c7 = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 16);

		byte byte1 = grid[2];

		byte byte2 = grid[0];

		// ox and oy centre the grid between layout points 15 and 16, with cells grid[2] px
		// apart and 16 px allowed for the last cell.
		int ox = (c7[0] - cx1 - (byte2 - 1) * byte1 - 16) / 2 - 2;

		int oy = (c7[1] - cy1 - (grid[1] - 1) * byte1 - 16) / 2;

		// Rows needed is itemCount / columns rounded up, capped at grid[1]. For example, 17
		// slots in 5 columns need 4 rows, which the cap cuts to 3.
		int pageSize = itemCount / byte2 + (itemCount % byte2 + (byte2 - 1)) / byte2;

		if (pageSize > grid[1])
		{
			pageSize = grid[1];
		}

		// startIdx rounds itemIndex down to the first slot of its page: with 15 slots per page,
		// itemIndex 17 gives 15.
		int startIdx = itemIndex / (pageSize * byte2) * (pageSize * byte2);

		int position = 0;

		int row = 0;

		int i4 = i;

		int j4 = j;

		int j3 = cy1 + oy + 0;

		while (row < pageSize)
		{
			for (int k4 = 0; k4 < byte2; k4++)
			{
				position = row * byte2 + k4 + startIdx;

				int i3 = k4 * byte1 + cx1 + ox;

				if (position >= itemCount)
				{
					break;
				}

				loop.drawVectorFrame(g, loop.tileVectors, i3 + 8, j3 + 8, 4, 4, null);

				if (filteredItems != null && position < filteredItems.length)
				{
					loop.drawVectorFrame(g, GameLoop.itemVectors, i3 + 1, j3 + 1, 9, filteredItems[position][10], null);

					// Equipment the player cannot use gets overlay frame 9. When only the level
					// check fails, the column 23 value is drawn beside icon 27 as well.
					if (filteredItems[position][3] < 9 && (!canEquipClass(filteredItems[position][0]) || !meetsLevel(filteredItems[position][0])))
					{
						loop.drawVectorFrame(g, loop.tileVectors, i3 + 8, j3 + 8, 4, 9, null);
					}

					if (filteredItems[position][3] < 9 && canEquipClass(filteredItems[position][0]) && !meetsLevel(filteredItems[position][0]))
					{
						int i5 = GameLoop.readVectorValue(game.loop.equipData, filteredItems[position][0], 23, null);

						loop.drawVectorFrame(g, GameLoop.itemVectors, i3 + 8, j3 + 8, 1, 27, null);

						if (i5 > 9)
						{
							game.loop.drawScaledText(g, i3 + 8 - 16, j3 + 8, "" + i5, null, 10, 16);
						} else
						{
							game.loop.drawScaledText(g, i3 + 8 - 8, j3 + 8, "" + i5, null, 10, 16);
						}
					}

					// Stack counts above 9 shift left 8 px.
					if (filteredItems[position][2] > 9)
					{
						game.loop.drawScaledText(g, i3 + 21 - 8, j3 + 17, "" + filteredItems[position][2], null, 21, 8);
					} else
					{
						game.loop.drawScaledText(g, i3 + 21, j3 + 17, "" + filteredItems[position][2], null, 21, 8);
					}
				}

				if (position == itemIndex)
				{
					i4 = i3 + 8;

					j4 = j3 + 8;
				}
			}

			// Stops once the last slot is drawn, so a short last page leaves its remaining cells
			// empty.
			if (position >= itemCount)
			{
				break;
			}

			row++;

			j3 += byte1;
		}

		if (i4 != -1 && j4 != -1)
		{
			if (viewMode == 1 && stage == 1)
			{
				loop.drawVectorFrame(g, loop.tileVectors, i4, j4, 4, 5, null);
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

			short l3;

			if (startIdx / (pageSize * byte2) == 0)
			{
				l3 = 0;

			} else
				if (startIdx / (pageSize * byte2) == pages - 1)
				{
					l3 = 132;

				} else
				{
					pages--;

					l3 = (short) (132 / pages * (startIdx / (pageSize * byte2)));
				}

			loop.drawVectorFrame(g, loop.digitSprites, c7[0] - 12, c7[1] - 166, 13, 0, null);

			loop.drawVectorFrame(g, loop.digitSprites, c7[0] - 12, c7[1] - 166, 13, 2, null);

			loop.drawVectorFrame(g, loop.digitSprites, c7[0] - 12, c7[1] - 166, 13, 3, null);

			loop.drawVectorFrame(g, loop.digitSprites, c7[0] - 12, c7[1] - 166 + l3, 13, 1, null);
		}

		// refine chances and costs
		if (viewMode == 0 && stage == 1 && equipSlot < 5 && game.player.attrs[equipSlot + 15] > 0 || viewMode == 1 && filteredItems != null && itemIndex < filteredItems.length && filteredItems[itemIndex][3] < 6)
		{
			// In view mode 0 this block is reached only at stage 1 with a worn piece in slots 0–4.
			// In view mode 1 it is reached at any stage for rows of type below 6, because && binds
			// tighter than ||. The refine cases in handleTouch use the same item test.
			short[] c8 = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 53);

			loop.drawVectorFrame(g, loop.digitSprites, c8[0], c8[1], 20, 0, null);

			loop.drawVectorFrame(g, loop.digitSprites, c8[0], c8[1], 20, 6, null);

			int lv = (viewMode == 0 ? game.player.equipment[equipSlot][8] : filteredItems[itemIndex][8]);

			// The gold odds are 100 / (lv + 1) percent, 33 % at level 2, and the diamond odds are
			// four times that. Anything above 100 % means the threshold exceeds every draw below
			// 10000.
			game.loop.drawScaledText(g, c8[0] - 60 + 25, c8[1] - 15 + 2, "" + 100 / (lv + 1) + "%", null, 21, 8);

			loop.drawVectorFrame(g, GameLoop.itemVectors, c8[0] - 60, c8[1] + 5, 9, 64, null);

			int val = GameLoop.readVectorValue(loop.equipData, (viewMode == 0 ? game.player.attrs[equipSlot + 15] - 1 : filteredItems[itemIndex][0]), 23, null);

			// Prices come from column 23: 100 + 10 * value gold and 2 + value / 10 diamonds. For
			// example, value 15 gives 250 gold and 3 diamonds.
			game.loop.drawScaledText(g, c8[0] - 60 + 25, c8[1] + 5 + 2, "" + (100 + val * 10), null, 21, 8);

			c8 = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 54);

			loop.drawVectorFrame(g, loop.digitSprites, c8[0], c8[1], 20, 1, null);

			loop.drawVectorFrame(g, loop.digitSprites, c8[0], c8[1], 20, 7, null);

			game.loop.drawScaledText(g, c8[0] - 60 + 25, c8[1] - 15 + 2, "" + 400 / (lv + 1) + "%", null, 21, 8);

			loop.drawVectorFrame(g, GameLoop.itemVectors, c8[0] - 60, c8[1] + 5, 9, 66, null);

			game.loop.drawScaledText(g, c8[0] - 60 + 25, c8[1] + 5 + 2, "" + (2 + val / 10), null, 21, 8);
		}

		short[] wop3 = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 13);

		int j7 = wop3[0];

		int k7 = wop3[1];

		short c9[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 14);

		String zs9 = getItemName(((viewMode == 1) ? itemIndex : equipSlot));

		// quality of the selected item picks the name colour
		int k9 = 0;

		if (viewMode == 0)
		{
			if (game.player.attrs[equipSlot + 15] > 0 && equipSlot != 8)
			{
				k9 = GameLoop.readVectorValue(loop.equipData, game.player.attrs[equipSlot + 15] - 1, 13, null);
			}
		} else
			if (viewMode == 1 && filteredItems != null && itemIndex < filteredItems.length && filteredItems[itemIndex][3] < 16)
			{
				if (filteredItems[itemIndex][3] < 9)
				{
					k9 = GameLoop.readVectorValue(loop.equipData, filteredItems[itemIndex][0], 13, null);
				} else
				{
					k9 = GameLoop.readVectorValue(loop.consumableData, filteredItems[itemIndex][0], 13, null);
				}
			}

		// Column 13 picks the name colour for values 0–6. Any other value keeps the colour left
		// from earlier drawing.
		switch (k9)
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
			g.drawString(zs9, (c9[0] - j7) / 2 + j7, k7 + 2 + 2, 17);

			if (viewMode == 0 && game.player.attrs[equipSlot + 15] > 0 && equipSlot != 8 || viewMode == 1 && filteredItems != null && itemIndex < filteredItems.length)
			{
				String socketInfo = "";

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

				byte cl13 = socketCount(((viewMode == 1) ? filteredItems[itemIndex][0] : game.player.attrs[equipSlot + 15] - 1));

				if (cl13 > 0 && viewMode == 0 || cl13 > 0 && viewMode == 1 && filteredItems[itemIndex][3] < 9)
				{
					for (int k14 = 0; k14 < cl13; k14++)
					{
						String[] s15 = {""};

						if ((viewMode == 0 ? game.player.equipment[equipSlot][k14 + 5] : filteredItems[itemIndex][k14 + 5]) > 0)
						{
							GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[equipSlot][k14 + 5] : filteredItems[itemIndex][k14 + 5]) + game.player.gemOffset - 1, 0, s15);

							s15 = GameLoop.splitLines(s15[0], '/');

							s15[0] = s15[1];
						} else
						{
							s15[0] = "None";
						}

						socketInfo = socketInfo + "\nSocket" + (k14 + 1) + "：" + s15[0];
					}
				}

				if (viewMode == 0 && game.player.equipment[equipSlot][8] > 0 || viewMode == 1 && filteredItems[itemIndex][8] > 0)
				{
					socketInfo = socketInfo + "\nRefine:+";

					if (viewMode == 0)
					{
						int base = GameLoop.readVectorValue(loop.equipData, game.player.attrs[equipSlot + 15] - 1, 13, null);

						int v4;

						if (equipSlot == 0)
						{
							v4 = Game2.refineMultiplier(game.player.equipment[equipSlot][8]);

						} else
						{
							v4 = game.player.equipment[equipSlot][8];
						}

						int i7 = v4 * base;

						socketInfo = socketInfo + (equipSlot == 0 ? i7 * 3 : i7 * 5);

						socketInfo = socketInfo + (equipSlot == 0 ? "Attack" : "Defend");

					} else
					{
						int base = GameLoop.readVectorValue(loop.equipData, filteredItems[itemIndex][0], 13, null);

						int v4;

						if (filteredItems[itemIndex][3] == 1)
						{
							v4 = Game2.refineMultiplier(filteredItems[itemIndex][8]);

						} else
						{
							v4 = filteredItems[itemIndex][8];
						}

						int i7 = v4 * base;

						socketInfo = socketInfo + (filteredItems[itemIndex][3] == 1 ? i7 * 3 : i7 * 5);

						socketInfo = socketInfo + (filteredItems[itemIndex][3] == 1 ? "Attack" : "Defend");
					}
				}

				socketInfo = getItemDetail(((viewMode == 1) ? itemIndex : equipSlot)) + socketInfo;

				textLines = GameLoop.wrapText(socketInfo, c9[0] - j7 - 20, false);

				g.setClip(j7, (c9[1] - k7) / 2 + k7 + 3, c9[0] - j7 + 0, (c9[1] - k7) / 2 - 6);

				int i2 = c9[1] - k7;

				int j2 = ((c9[1] - k7) / 2 - loop.lineStep) / 2 + 2;

				// i2 is a pixel height, so textLines.length is what actually limits the loop. The
				// clip set above hides lines outside the lower half of the box.
				for (int k2 = 0; k2 < i2 && k2 < textLines.length; k2++)
				{
					GameLoop.drawTwoToneText(textLines[k2], j7 + 10, (c9[1] + k7) / 2 + j2 - scrollOffset, g, 5513217, 5513217, 20);

					j2 += loop.lineStep;
				}

				// slowly scroll long descriptions
				if (textLines.length > 1 && popup == 0)
				{
					// Ticks rise by 3 per paint. The offset moves 1 px per paint while ticks lie
					// between lineHeight and 4 * lineHeight, and then ticks restart. With
					// lineHeight 20 the text pauses for 7 paints and then moves 20 px, one line,
					// over the next 20.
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

					// Past the last line both counters restart, so the text loops back to the top.
					// This runs only with no popup open, so a popup freezes it.
					if (scrollOffset > (textLines.length - 1) * loop.lineStep)
					{
						scrollTicks = 0;

						scrollOffset = 0;
					}
				}
			}
		}

		g.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);

		if (popup == 1)
		{
			// Menu height is 50 px per option plus one spare row.
			short i2 = (short) ((options.length + 1) * 50);

			loop.drawTiledFrame(g, GameLoop.screenWidth / 2 - 100 - 5, GameLoop.screenHeight / 2 - i2 / 2, 210, i2, 32, 32, 5, 3);

			drawButtons(g, GameLoop.screenWidth / 2 - 100, GameLoop.screenHeight / 2 + i2 / 2, 3);

			menuX = GameLoop.screenWidth / 2 - 100;

			menuY = GameLoop.screenHeight / 2 - i2 / 2 + 5;

			menuBottom = GameLoop.screenHeight / 2 + i2 / 2;

			menuWidth = 200;

			menuItemHeight = 50;

			for (int k2 = 0; k2 < options.length; k2++)
			{
				loop.drawVectorFrame(g, GameLoop.itemVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - i2 / 2 + 5 + 13 + k2 * 50, 22, options[k2], null);

				if (k2 == menuIndex)
				{
					// ticks / 2 % 3 + 1 cycles through 1, 2 and 3 px, which makes the cursor bob.
					int k4 = game.ticks[0] / 2 % 3 + 1;

					loop.drawVectorFrame(g, GameLoop.itemVectors, GameLoop.screenWidth / 2 + 6 + k4, GameLoop.screenHeight / 2 - i2 / 2 + 5 + k2 * 50 + k4 + 20, 5, 2, null);
				}
			}
		}

		if (popup == 2)
		{
			loop.drawTiledFrame(g, GameLoop.screenWidth / 2 - 140 - 5, GameLoop.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);

			String socketInfo = "";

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

			byte cl13 = socketCount(((viewMode == 1) ? filteredItems[itemIndex][0] : game.player.attrs[equipSlot + 15] - 1));

			if (cl13 > 0 && viewMode == 0 || cl13 > 0 && viewMode == 1 && filteredItems[itemIndex][3] < 9)
			{
				for (int k14 = 0; k14 < cl13; k14++)
				{
					String[] s15 = {""};

					if ((viewMode == 0 ? game.player.equipment[equipSlot][k14 + 5] : filteredItems[itemIndex][k14 + 5]) > 0)
					{
						GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[equipSlot][k14 + 5] : filteredItems[itemIndex][k14 + 5]) + game.player.gemOffset - 1, 0, s15);

						s15 = GameLoop.splitLines(s15[0], '/');

						s15[0] = s15[1];
					} else
					{
						s15[0] = "None";
					}

					socketInfo = socketInfo + "\nSocket" + (k14 + 1) + "：" + s15[0];
				}
			}

			if (viewMode == 0 && game.player.equipment[equipSlot][8] > 0 || viewMode == 1 && filteredItems[itemIndex][8] > 0)
			{
				socketInfo = socketInfo + "\nRefine:+";

				if (viewMode == 0)
				{
					int base = GameLoop.readVectorValue(loop.equipData, game.player.attrs[equipSlot + 15] - 1, 13, null);

					int v4;

					if (equipSlot == 0)
					{
						v4 = Game2.refineMultiplier(game.player.equipment[equipSlot][8]);

					} else
					{
						v4 = game.player.equipment[equipSlot][8];
					}

					int i7 = v4 * base;

					socketInfo = socketInfo + (equipSlot == 0 ? i7 * 3 : i7 * 5);

					socketInfo = socketInfo + (equipSlot == 0 ? "Attack" : "Defend");

				} else
				{
					int base = GameLoop.readVectorValue(loop.equipData, filteredItems[itemIndex][0], 13, null);

					int v4;

					if (filteredItems[itemIndex][3] == 1)
					{
						v4 = Game2.refineMultiplier(filteredItems[itemIndex][8]);

					} else
					{
						v4 = filteredItems[itemIndex][8];
					}

					int i7 = v4 * base;

					socketInfo = socketInfo + (filteredItems[itemIndex][3] == 1 ? i7 * 3 : i7 * 5);

					socketInfo = socketInfo + (filteredItems[itemIndex][3] == 1 ? "Attack" : "Defend");
				}
			}

			socketInfo = getItemName(((viewMode == 1) ? itemIndex : equipSlot)) + "：\n" + getItemDetail(((viewMode == 1) ? itemIndex : equipSlot)) + socketInfo;

			textLines = GameLoop.wrapText(socketInfo, 290 - 20, false);

			DialogHelper.of(game).drawTextBox(g, GameLoop.screenWidth / 2 - 140 + 5, GameLoop.screenHeight / 2 - 150 + 5, 290, 295, textLines, scrollIndex, null, 5513217, 5513217, false);

			// i3 is how many lines the 300 px box holds after a 10 px margin. The arrows show when
			// lines lie above or below the visible ones.
			int i3 = (300 - 10) / loop.lineStep;

			if (scrollIndex > 0)
			{
				loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2 - 35, GameLoop.screenHeight / 2 + 150 - 25, 4, 2, null);
			}

			if (scrollIndex + i3 < textLines.length)
			{
				loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2 + 5, GameLoop.screenHeight / 2 + 150 - 25, 4, 3, null);
			}

			drawButtons(g, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 150, 2);
		}

		if (popup == 3)
		{
			byte sockets = (byte) (0 + socketCount(((viewMode == 1) ? filteredItems[itemIndex][0] : game.player.attrs[equipSlot + 15] - 1)));

			loop.drawTiledFrame(g, GameLoop.screenWidth / 2 - 140 - 5, GameLoop.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);

			int k3 = GameLoop.screenWidth / 2 - 140 + 30;

			for (int l3 = 0; l3 < sockets; l3++)
			{
				int l4 = GameLoop.screenHeight / 2 - 150 + 35 + l3 * 60;

				loop.drawVectorFrame(g, loop.tileVectors, k3, l4, 4, 4, null);

				if ((viewMode == 0 ? game.player.equipment[equipSlot][l3 + 5] : filteredItems[itemIndex][l3 + 5]) > 0)
				{
					byte byte4 = (byte) GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[equipSlot][l3 + 5] : filteredItems[itemIndex][l3 + 5]) + game.player.gemOffset - 1, 14, null);

					loop.drawVectorFrame(g, GameLoop.itemVectors, k3 - 7, l4 - 7, 9, byte4, null);

					String[] zs7 = {""};

					GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[equipSlot][l3 + 5] : filteredItems[itemIndex][l3 + 5]) + game.player.gemOffset - 1, 0, zs7);

					zs7 = GameLoop.splitLines(zs7[0], '/');

					GameLoop.drawTwoToneText(zs7[0], k3 + 30, l4 - 9, g, 5513217, 5513217, 20);
				} else
				{
					GameLoop.drawTwoToneText("None", k3 + 30, l4 - 9, g, 5513217, 5513217, 20);
				}

				if ((viewMode == 0 ? game.player.equipment[equipSlot][socketIndex + 5] : filteredItems[itemIndex][socketIndex + 5]) > 0 && socketIndex == l3)
				{
					String[] zs7 = {""};

					GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[equipSlot][socketIndex + 5] : filteredItems[itemIndex][socketIndex + 5]) + game.player.gemOffset - 1, 0, zs7);

					zs7 = GameLoop.splitLines(zs7[0], '/');

					zs7[0] = zs7[1];

					GameLoop.drawTwoToneText(zs7[0], GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 150 + 25 + 180 - 9, g, 5513217, 5513217, 17);
				}

				if (l3 == socketIndex)
				{
					int i3 = game.ticks[0] / 2 % 3 + 1;

					loop.drawVectorFrame(g, GameLoop.itemVectors, k3 + i3, l4 + i3, 5, 2, null);
				}
			}

			drawButtons(g, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 150, 3);
		}

		if (popup == 4)
		{
			loop.drawTiledFrame(g, GameLoop.screenWidth / 2 - 140 - 5, GameLoop.screenHeight / 2 - 90, 290, 180, 32, 32, 5, 3);

			int k3 = GameLoop.screenWidth / 2 - 140 + 30;

			int l4 = GameLoop.screenHeight / 2 - 90 + 35;

			loop.drawVectorFrame(g, loop.tileVectors, k3, l4, 4, 4, null);

			if ((viewMode == 0 ? game.player.equipment[0][4] : filteredItems[itemIndex][4]) > 0)
			{
				byte byte4 = (byte) GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[0][4] : filteredItems[itemIndex][4]) + game.player.enchantOffset - 1, 14, null);

				loop.drawVectorFrame(g, GameLoop.itemVectors, k3 - 7, l4 - 7, 9, byte4, null);

				String[] s15 = {""};

				GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[0][4] : filteredItems[itemIndex][4]) + game.player.enchantOffset - 1, 0, s15);

				s15 = GameLoop.splitLines(s15[0], '/');

				GameLoop.drawTwoToneText(s15[0], k3 + 30, l4 - 9, g, 5513217, 5513217, 20);

				GameLoop.readVectorValue(loop.consumableData, (viewMode == 0 ? game.player.equipment[0][4] : filteredItems[itemIndex][4]) + game.player.enchantOffset - 1, 0, s15);

				s15 = GameLoop.splitLines(s15[0], '/');

				s15[0] = s15[1];

				GameLoop.drawTwoToneText(s15[0], GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 90 + 25 + 60 * 1 - 9, g, 5513217, 5513217, 17);
			} else
			{
				GameLoop.drawTwoToneText("None", k3 + 30, l4 - 9, g, 5513217, 5513217, 20);
			}

			int k4 = game.ticks[0] / 2 % 3 + 1;

			loop.drawVectorFrame(g, GameLoop.itemVectors, k3 + k4, l4 + k4, 5, 2, null);

			drawButtons(g, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 90, 3);
		}

		if (popup == 5)
		{
			loop.drawTiledFrame(g, GameLoop.screenWidth / 2 - 140 - 5, GameLoop.screenHeight / 2 - 150, 290, 300, 32, 32, 5, 3);

			short d3;
			short d1;

			if (game.player.gemCount != 0)
			{
				loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 150 + 8 + 200, 16, -1, null);

				for (int k5 = 0; k5 < game.player.gemCount; k5++)
				{
					// At most 4 rows are drawn, starting at scrollIndex. handleTouch keeps
					// menuIndex among them by setting scrollIndex to menuIndex - 3.
					if (k5 > 3)
					{
						continue;
					}

					d1 = (short) (GameLoop.screenWidth / 2);

					d3 = (short) (GameLoop.screenHeight / 2 - 150 + 8 + k5 * 50);

					String[] s10 = {""};

					GameLoop.readVectorValue(loop.consumableData, game.player.gemList[scrollIndex + k5][0], 0, s10);

					s10 = GameLoop.splitLines(s10[0], '/');

					GameLoop.drawTwoToneText(s10[0] + "   " + game.player.gemList[scrollIndex + k5][1], d1, d3, g, 5513217, 5513217, 17);

					if (scrollIndex + k5 == menuIndex)
					{
						String[] s11 = {""};

						GameLoop.readVectorValue(loop.consumableData, game.player.gemList[scrollIndex + k5][0], 0, s11);

						s11 = GameLoop.splitLines(s11[0], '/');

						s11[0] = s11[1];

						GameLoop.drawTwoToneText(s11[0], GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 150 + 18 + 200, g, 5513217, 5513217, 17);

						i4 = GameLoop.screenWidth / 2 - 5;

						j4 = d3 + 5;
					}
				}

				if (i4 != -1 && j4 != -1 && stage == 1)
				{
					int i5 = game.ticks[0] / 2 % 3 + 1;

					loop.drawVectorFrame(g, GameLoop.itemVectors, i4 + i5, j4 + i5, 5, 2, null);
				}

				// The arrows follow menuIndex, not the scroll position.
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

			menuX = GameLoop.screenWidth / 2 - 140;

			menuY = GameLoop.screenHeight / 2 - 150 + 4;

			menuWidth = 290 - 10;

			menuItemHeight = loop.lineStep + 4;

			short d3;
			short d1;

			if (game.player.enchantCount != 0)
			{
				loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 150 + 8 + 200, 16, -1, null);

				for (int k5 = 0; k5 < game.player.enchantCount; k5++)
				{
					if (k5 > 3)
					{
						continue;
					}

					d1 = (short) (GameLoop.screenWidth / 2);

					d3 = (short) (GameLoop.screenHeight / 2 - 150 + 8 + k5 * 50);

					String[] s10 = {""};

					GameLoop.readVectorValue(loop.consumableData, game.player.enchantList[scrollIndex + k5][0], 0, s10);

					s10 = GameLoop.splitLines(s10[0], '/');

					GameLoop.drawTwoToneText(s10[0] + "   " + game.player.enchantList[scrollIndex + k5][1], d1, d3, g, 5513217, 5513217, 17);

					if (scrollIndex + k5 == menuIndex)
					{
						String[] s11 = {""};

						GameLoop.readVectorValue(loop.consumableData, game.player.enchantList[scrollIndex + k5][0], 0, s11);

						s11 = GameLoop.splitLines(s11[0], '/');

						s11[0] = s11[1];

						GameLoop.drawTwoToneText(s11[0], GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 150 + 18 + 200, g, 5513217, 5513217, 17);

						i4 = GameLoop.screenWidth / 2 - 5;

						j4 = d3 + 5;
					}
				}

				if (i4 != -1 && j4 != -1 && stage == 1)
				{
					int i5 = game.ticks[0] / 2 % 3 + 1;

					loop.drawVectorFrame(g, GameLoop.itemVectors, i4 + i5, j4 + i5, 5, 2, null);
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

			short d3;
			short d1;

			if (game.player.refineCount != 0)
			{
				loop.drawVectorFrame(g, loop.tileVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 150 + 8 + 200, 16, -1, null);

				for (int k5 = 0; k5 < game.player.refineCount; k5++)
				{
					if (k5 > 3)
					{
						continue;
					}

					d1 = (short) (GameLoop.screenWidth / 2);

					d3 = (short) (GameLoop.screenHeight / 2 - 150 + 8 + k5 * 50);

					String[] s10 = {""};

					GameLoop.readVectorValue(loop.consumableData, game.player.refineList[scrollIndex + k5][0], 0, s10);

					s10 = GameLoop.splitLines(s10[0], '/');

					GameLoop.drawTwoToneText(s10[0] + "   " + game.player.refineList[scrollIndex + k5][1], d1, d3, g, 5513217, 5513217, 17);

					if (scrollIndex + k5 == menuIndex)
					{
						String[] s11 = {""};

						GameLoop.readVectorValue(loop.consumableData, game.player.refineList[scrollIndex + k5][0], 0, s11);

						s11 = GameLoop.splitLines(s11[0], '/');

						s11[0] = s11[1];

						GameLoop.drawTwoToneText(s11[0], GameLoop.screenWidth / 2, GameLoop.screenHeight / 2 - 150 + 18 + 200, g, 5513217, 5513217, 17);

						i4 = GameLoop.screenWidth / 2 - 5;

						j4 = d3 + 5;
					}
				}

				if (i4 != -1 && j4 != -1 && stage == 1)
				{
					int i5 = game.ticks[0] / 2 % 3 + 1;

					loop.drawVectorFrame(g, GameLoop.itemVectors, i4 + i5, j4 + i5, 5, 2, null);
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

		short c8[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 1);

		drawButtons(g, GameLoop.screenWidth - c8[0], c8[1], 4);

		// Clearing redrawFlags marks the frame as drawn. handleTouch sets bit 0 again after each
		// input.
		game.redrawFlags = 0;
	}

	/**
	 * Handles one input: i is a key or button code, and j is a packed touch position or 0. Touches
	 * are first hit-tested into codes, then everything goes through the switch. The save, load and
	 * dialog guard covers only the touch step, so key codes in i still reach the switch.
	 */
	final void handleTouch(int i, int j)
	{
		if (!game.player.isSaving && !game.player.inDialog && !game.player.isLoading)
		{
			loop.clearHits();

			// Items are refiltered and itemCount recounted before hit testing, so the grid here
			// matches the one paint draws.
			filterItems(2, equipSlot);

			itemCount = countItems(0);

			// j packs the touch position as x << 16 | y
			if (j != 0)
			{
				game.loop.handleKeyCodeState(53);

				int j2 = j >> 16;

				int k2 = j & 0xffff;

				loop.clearTouch();

				short c1[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 0);

				c1 = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 1);

				int l2 = c1[0];

				int i3 = c1[1] - 140 / 2;

				// The last argument is the code the switch below acts on when this area is hit; -7
				// is the back case.
				loop.setZone(1, l2 - 140, i3, 140, 140 / 2, -7);

				i = loop.hitTestZone(j2, k2);

				trackDrag(j2, k2);

				if (stage == 0)
				{
					// At stage 0 a tap almost anywhere, inside 800x390, yields -6, which enters
					// stage 1.
					loop.setZone(2, GameLoop.screenWidth / 2 - 400, GameLoop.screenHeight / 2 - 150, 800, 390, -6);

					i = loop.hitTestZone(j2, k2);

				} else
					if (popup == 0)
					{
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

						boolean flag1 = false;

						if (i == 0)
						{
							int abac[] = new int[4];

							for (int i4 = 0; i4 < 9; i4++)
							{
								short c2[] = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, i4 + 3);

								// Each equipment slot answers to a 60x60 box around its layout
								// point. Tapping the slot already selected in view mode 0 turns
								// the touch into 53, which opens its menu.
								abac[0] = c2[0] - 30;

								abac[1] = c2[1] - 30;

								abac[2] = c2[0] + 30;

								abac[3] = c2[1] + 30;

								if (GameLoop.pointInRect(abac, j2, k2))
								{
									if (i4 == equipSlot && viewMode == 0)
									{
										i = 53;
									}

									viewMode = 0;

									equipSlot = (short) i4;

									itemIndex = 0;

									filterItems(2, equipSlot);

									itemCount = countItems(0);

									flag1 = true;
								}
							}

							if (!flag1)
							{
								short[] c6 = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 53);

								// Codes 55 and 57 lead to the gold and diamond refine cases. Codes
								// 50 and 56 are handled together with the cursor codes.
								loop.setZone(2, c6[0] - 78, c6[1] - 40, 156, 80, 55);

								c6 = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 54);

								loop.setZone(3, c6[0] - 78, c6[1] - 40, 156, 80, 57);

								c6 = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 16);

								loop.setZone(4, c6[0] - 17, c6[1] - 166, 40, 40, 50);

								loop.setZone(5, c6[0] - 17, c6[1] - 30, 40, 40, 56);

								c6 = loop.getPoint(loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 15);

								i = loop.hitTestZone(j2, k2);

								if (i == 0)
								{
									byte rowSize = grid[0];

									int i4 = itemCount / rowSize;

									int j_ = (itemCount % rowSize + (rowSize - 1)) / rowSize + i4;

									if (j_ > grid[1])
									{
										j_ = grid[1];
									}

									// l_ is the first slot of the page on screen, computed as in
									// paint, so cell k4 maps to slot k4 + l_.
									int l_ = itemIndex / (j_ * rowSize) * (j_ * rowSize);

									int k4 = GameLoop.findHitIndex(j2, k2, j_, rowSize, c6[0] + 15, c6[1] - 5, grid[2], grid[2]);

									if (k4 != -1 && k4 + l_ < itemCount)
									{
										if (k4 + l_ == itemIndex && viewMode == 1)
										{
											i = 53;
										}

										itemIndex = (short) (k4 + l_);

										viewMode = 1;

										pendingSelection = true;

										// handleItemSelect clears pendingSelection, so this
										// runs once.
										for (; pendingSelection;)
										{
											scrollOffset = 0;

											scrollTicks = 0;

											handleItemSelect(i);
										}
									}
								}
							}
						}
					} else
						if (popup == 1)
						{
							i = menuTouch(j2, k2);
						} else
							if (popup == 2)
							{
								loop.clearTouch();

								loop.setZone(0, GameLoop.screenWidth / 2 + 140 - 75, GameLoop.screenHeight / 2 + 150 - 75, 75, 75, -7);

								loop.setZone(1, (GameLoop.screenWidth >> 1) - 140, GameLoop.screenHeight / 2 - 150, 140, 300, 0x32);

								loop.setZone(2, GameLoop.screenWidth >> 1, GameLoop.screenHeight / 2 - 150, 140, 300, 0x38);

								i = loop.hitTestZone(j2, k2);

							} else
								if (popup == 3)
								{
									loop.clearTouch();

									byte sockets = (byte) (0 + socketCount(((viewMode == 1) ? filteredItems[itemIndex][0] : game.player.attrs[equipSlot + 15] - 1)));

									short k3 = (short) (GameLoop.screenWidth / 2 - 140 + 30 - 30);

									short l3 = (short) (GameLoop.screenHeight / 2 - 150 + 35 - 30);

									loop.setZone(0, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 150 - 75, 75, 75, -6);

									loop.setZone(1, GameLoop.screenWidth / 2 + 140 - 75, GameLoop.screenHeight / 2 + 150 - 75, 75, 75, -7);

									i = loop.hitTestZone(j2, k2);

									// There is one 280x60 row per socket. Tapping the selected
									// socket again becomes 53, which opens the gem list.
									int i4 = GameLoop.findHitIndex(j2, k2, sockets, 1, k3, l3, 280, 60);

									if (i4 != -1)
									{
										if (i4 == socketIndex)
										{
											i = 53;
										}

										socketIndex = (short) i4;
									}
								} else
									if (popup == 4)
									{
										loop.clearTouch();

										short k3 = (short) (GameLoop.screenWidth / 2 - 140 + 30 - 30);

										short l3 = (short) (GameLoop.screenHeight / 2 - 90 + 35 - 30);

										loop.setZone(0, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 90 - 75, 75, 75, -6);

										loop.setZone(1, GameLoop.screenWidth / 2 + 140 - 75, GameLoop.screenHeight / 2 + 90 - 75, 75, 75, -7);

										loop.setZone(2, k3, l3, 280, 60, -5);

										i = loop.hitTestZone(j2, k2);

									} else
										if (popup == 5 || popup == 6 || popup == 7)
										{
											loop.clearTouch();

											loop.setZone(0, GameLoop.screenWidth / 2 - 140, GameLoop.screenHeight / 2 + 150 - 75, 75, 75, -6);

											loop.setZone(1, GameLoop.screenWidth / 2 + 140 - 75, GameLoop.screenHeight / 2 + 150 - 75, 75, 75, -7);

											loop.setZone(2, (GameLoop.screenWidth >> 1) - 140, GameLoop.screenHeight / 2 - 150, 140, 300, 0x32);

											loop.setZone(3, GameLoop.screenWidth >> 1, GameLoop.screenHeight / 2 - 150, 140, 300, 0x38);

											i = loop.hitTestZone(j2, k2);
										}
			}
		}

		switch (i)
		{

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

					// Slots wrap: left from 0 goes to 8, and right from 8 goes back to 0. The
					// inventory filter follows the new slot.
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
					// Same item test as the refine panel in paint, so refining applies only to
					// slots 0–4 and to inventory types below 6.
					if (viewMode == 0 && equipSlot < 5 && game.player.attrs[equipSlot + 15] > 0 || viewMode == 1 && filteredItems != null && itemIndex < filteredItems.length && filteredItems[itemIndex][3] < 6)
					{
						int cost = GameLoop.readVectorValue(loop.equipData, viewMode == 0 ? game.player.attrs[equipSlot + 15] - 1 : filteredItems[itemIndex][0], 23, null);

						// The call with false serves as the affordability test, and only when it
						// passes is the same call repeated with true. attemptRefine gets k = 1
						// here and k = 4 for diamonds.
						if (payCurrency(0, 2, false, cost))
						{
							payCurrency(0, 2, true, cost);

							// In view mode 0, attemptRefine ignores itemIndex and uses equipSlot.
							attemptRefine(itemIndex, 1);

							recalcStats();
						} else
						{
							DialogHelper.of(game).show("Not enough gold.", null, 2);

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
					if (i == -4 || i == -3 || i == 52 || i == 54)
					{
						switchTab(i, layoutFrame);
					}

					if (i == -2 || i == 56)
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
								int k1 = itemCount / grid[0] + (itemCount % grid[0] + (grid[0] - 1)) / grid[0];

								itemIndex = (short) moveGridCursor(itemIndex, k1, grid[0], itemCount - 1, i);

								break;

						}
					} else
						if (popup == 1)
						{
							menuIndex = (byte) GameLoop.updateIndex(menuIndex, options.length, i, 2);
						} else
							if (popup == 2)
							{
								int k2 = (300 - 10) / loop.lineStep;

								if (textLines.length > k2)
								{
									scrollIndex = GameLoop.updateIndex(scrollIndex, textLines.length - k2 + 1, i, 2);

								}
							} else
								if (popup == 3)
								{
									byte sockets = (byte) (0 + socketCount(((viewMode == 1) ? filteredItems[itemIndex][0] : game.player.attrs[equipSlot + 15] - 1)));

									socketIndex = (byte) GameLoop.updateIndex(socketIndex, sockets, i, 2);

								} else
									if (popup == 5)
									{
										if (game.player.gemCount > 0)
										{
											menuIndex = (byte) GameLoop.updateIndex(menuIndex, game.player.gemCount, i, 2);

											// Keeps the selection within the 4 visible rows:
											// menuIndex 5 gives scrollIndex 2, which shows rows
											// 2–5.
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
												menuIndex = (byte) GameLoop.updateIndex(menuIndex, game.player.enchantCount, i, 2);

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
													menuIndex = (byte) GameLoop.updateIndex(menuIndex, game.player.refineCount, i, 2);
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
				// Back closes the open popup. At stage 1 with none open it returns to stage 0, and
				// at stage 0 it closes the window.
				if (stage != 1 || popup != 0)
				{
					switch (popup)
					{
						case 0:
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

						// The gem and enchantment lists return to the socket and enchantment
						// popups they were opened from.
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
						// Slot 8 has no menu, so only slots up to 7 open one.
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
							switch (options[menuIndex])
							{
								default:
									break;

								case 0:
									// equip the selected item
									if (canEquipClass(filteredItems[itemIndex][0]) && meetsLevel(filteredItems[itemIndex][0]))
									{
										String[] s = {""};

										GameLoop.readVectorValue(game.loop.equipData, filteredItems[itemIndex][0], 0, s);

										s = GameLoop.splitLines(s[0], '/');

										if (filteredItems[itemIndex][9] > 0)
										{
											s[0] = "Excellent " + s[0];
										}

										// Type 1 goes to slot 0, and other types go to slot type -
										// 1. Worn ids are 1-based, so the old piece's stats are
										// removed with id - 1 before the transfer and the new ones
										// are added after it.
										if (filteredItems[itemIndex][3] == 1)
										{
											int k1 = game.player.equipment[0][0] - 1;

											applyEquipStats(k1, -1);

											loop.swapFrame(0, GameLoop.readVectorValue(game.loop.equipData, filteredItems[itemIndex][0], 15, null));

											transferItem(game.player.equipment[0], 1, 0, false);

											transferItem(filteredItems[itemIndex], 0, 0, false);

											int i3 = game.player.equipment[0][0] - 1;

											applyEquipStats(i3, 1);
										} else
										{
											int k1 = game.player.equipment[filteredItems[itemIndex][3] - 1][0] - 1;

											applyEquipStats(k1, -1);

											if (filteredItems[itemIndex][3] == 2)
											{
												loop.swapFrame(1, GameLoop.readVectorValue(game.loop.equipData, filteredItems[itemIndex][0], 15, null));
											}

											// Type 3 sets equip sprites 2, 3 and 4 from the same
											// column 15.
											if (filteredItems[itemIndex][3] == 3)
											{
												loop.swapFrame(2, GameLoop.readVectorValue(game.loop.equipData, filteredItems[itemIndex][0], 15, null));

												loop.swapFrame(3, GameLoop.readVectorValue(game.loop.equipData, filteredItems[itemIndex][0], 15, null));

												loop.swapFrame(4, GameLoop.readVectorValue(game.loop.equipData, filteredItems[itemIndex][0], 15, null));
											}

											transferItem(game.player.equipment[filteredItems[itemIndex][3] - 1], 1, filteredItems[itemIndex][3] - 1, false);

											// ad keeps the row's values from before transferItem,
											// and its id is what applyEquipStats receives.
											short ad[] = {filteredItems[itemIndex][0], filteredItems[itemIndex][1], filteredItems[itemIndex][2], filteredItems[itemIndex][3]};

											transferItem(filteredItems[itemIndex], 0, filteredItems[itemIndex][3] - 1, false);

											applyEquipStats(ad[0], 1);
										}

										DialogHelper.of(game).show(game.labels[102] + s[0], null, 2);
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
									// Level 9 is the highest; at 9 the refine-material list does
									// not open.
									int lv = (viewMode == 0 ? game.player.equipment[equipSlot][8] : filteredItems[itemIndex][8]);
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
									// Discarding removes the whole stack: the count is passed
									// negated, together with columns 4–9 of the row.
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
								scrollIndex = 0;

								game.player.gemCount = countMaterials();

								if (game.player.gemCount > 0)
								{
									// Rows are {id, stack count, index into items}. The index is
									// used later to consume the chosen gem.
									game.player.gemList = new short[game.player.gemCount][3];

									int l1 = 0;

									for (int j1 = 0; j1 < items.length; j1++)
									{
										if (items[j1][3] == 11)
										{
											game.player.gemList[l1][0] = items[j1][0];

											game.player.gemList[l1][1] = items[j1][2];

											game.player.gemList[l1][2] = (short) j1;

											l1++;
										}
									}
								}

								popup = 5;
							} else
								if (popup == 4)
								{
									scrollIndex = 0;

									game.player.enchantCount = countEnchantments();

									if (game.player.enchantCount > 0)
									{
										game.player.enchantList = new short[game.player.enchantCount][3];

										int l1 = 0;

										for (int j1 = 0; j1 < items.length; j1++)
										{
											if (items[j1][3] == 12)
											{
												game.player.enchantList[l1][0] = items[j1][0];

												game.player.enchantList[l1][1] = items[j1][2];

												game.player.enchantList[l1][2] = (short) j1;

												l1++;
											}
										}
									}

									popup = 6;
								} else
									if (popup == 5)
									{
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
