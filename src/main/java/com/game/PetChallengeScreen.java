/*
 * Runs one panel whose view is picked by mode: modes 0 and 1 are small option menus, modes 2 to 4
 * a paged item grid with a description and buy or sell quantity popups, mode 5 a priced list of
 * pet challenges, mode 6 a replay of a battle log and mode 7 a bare background. handleTouch turns
 * a key code or packed touch into an action through hit zones, then either moves itemIndex or
 * page, confirms the current choice, or closes the panel; paint draws whatever mode, itemIndex,
 * popup and page hold. Confirming a challenge charges its cost, loads monster stats from the
 * challenge entry and pet stats from the player, runs the whole fight at once through runBattle
 * and switches to mode 6. Paint then advances the playback counters in game.rankings each frame
 * and sets rankingAtEnd at the last line, and the next handleTouch grants the reward or reports
 * failure and returns to mode 5. Each input path ends by setting bit 0x1 of game.redrawFlags,
 * which paint clears after drawing.
 */
package com.game;

import java.util.Vector;

import compat.micro.edition.lcdui.Graphics;

/**
 * The grid, item, cursor and popup fields used here (items, itemIndex, itemCount, popup, page,
 * grid, mode, layoutFrame, game, loop) are not declared in this class, so they come from BasePanel
 * or above.
 */
public final class PetChallengeScreen extends BasePanel
{
	/**
	 * Pixel amount subtracted from the description text's Y in paint; it grows during auto-scroll
	 * and is set back to 0 whenever the selection changes, a sale rebuilds the list, or the scroll
	 * passes the last line.
	 */
	short listScrollOffset = 0;
	/**
	 * Frame counter for auto-scroll, raised by 3 each frame. With lineStep 20 the ticks run 3 to
	 * 18 with no movement, 21 to 78 move the text one pixel per frame (20 frames, one full line),
	 * and 81 resets the counter, so the text pauses and then moves a line at a time.
	 */
	short listScrollTicks = 0;
	/**
	 * Number of whole text lines that fit in the description area, recomputed in paint and used as
	 * the auto-scroll limit.
	 */
	int linesPerPage = 0;
	/**
	 * Wrapped description last built in paint; the auto-scroll check reads it even on frames where
	 * it was not rebuilt.
	 */
	String[] descriptionLines = { "" };
	String[] tipLines = { "" };
	/**
	 * Set by the mode 6 playback once the last window of log lines is reached; handleTouch reads
	 * it, applies the battle result and clears it.
	 */
	boolean rankingAtEnd = false;
	/**
	 * Monster side of the current challenge, loaded from fields 2 to 8 of the chosen entry when a
	 * challenge is confirmed; monsterHp falls during the fight while monsterMaxHp stays fixed to
	 * scale the HP bar.
	 */
	int monsterHp;
	int monsterMaxHp;
	int monsterAttack;
	int monsterDefense;
	int monsterSpeed;
	int monsterMagic;
	int monsterLuck;
	int monsterExp;
	/**
	 * Pet side of the fight, loaded from the player's stats just before runBattle; petMaxHp scales
	 * the pet HP bar in mode 6.
	 */
	int petHp;
	int petMaxHp;
	int petAttack;
	int petDefense;
	int petSpeed;
	int petMagic;
	int petLuck;
	int petBonusFlags;
	boolean petAlive;
	boolean petDefeated;
	// raw challenge definitions, one per line, fields separated by '|'
	String[] challengeEntries;
	/**
	 * First '|' field of each challenge entry, with the same index as challengeEntries; shown in
	 * the list and used as the monster's label in the battle log.
	 */
	String[] challengeNames;
	/**
	 * Field 1 of each entry, parsed and narrowed to short; it is the gold charged when that
	 * challenge is confirmed.
	 */
	short[] challengeCosts;
	/**
	 * Upper bound for the quantity chosen in the buy and sell popups: 99 minus the held count when
	 * buying, the held count itself when selling.
	 */
	byte maxPurchaseCount;

	/**
	 * Copies the game loop, starts on layout frame 10 and takes its starting view from
	 * game.screen. The challenge table is parsed only when that view is 5, so challengeEntries,
	 * challengeNames and challengeCosts stay null for every other view.
	 */
	public PetChallengeScreen( Game2 world )
	  {
	    super(world);
	    loop = world.loop;
	    layoutFrame = 10;

	    // grid[2] is the cell spacing in pixels, grid[1] the visible row count and grid[0] the
	    // column count, as paint and handleTouch read them, so one grid page holds 5 × 5 = 25
	    // cells.
	    grid[2] = 55;
	    grid[1] = 5;
	    grid[0] = 5;
	    mode = game.screen;
	    if (mode == 5)
	    {
		// Each newline-separated line of loop.strings[13] is one challenge; splitting again on '|'
		// gives 0 name, 1 cost, 2 to 8 monster stats, 9 reward type and 10 reward id.
		challengeEntries = GameLoop.splitLines( loop.strings[13], '\n' );
		challengeNames = new String[challengeEntries.length];
		challengeCosts = new short[challengeEntries.length];
		for (int i = 0; i < challengeEntries.length; ++i)
		{
		  challengeNames[i] = GameLoop.splitLines( challengeEntries[i],'|')[0];
		  // A non-numeric cost field throws NumberFormatException here, while the panel is being
		  // built.
		  challengeCosts[i] = (short)Integer.parseInt( GameLoop.splitLines( challengeEntries[i], '|' )[ 1 ] );
		}
	    }
	  }

	// runs until one side is defeated; each strike is one attack, the faster side first (twice if over twice as fast)
	private void runBattle()
	  {
	  	// Rounds repeat until battleState reports a loser. On equal speeds the pet strikes first,
	  	// and a side strikes twice only when its speed is strictly above double the other's: with
	  	// pet speed 25 against 12 the pet hits twice (25 > 24), while with 24 it hits once. Every
	  	// strike removes at least 1 HP, so the loop ends for any finite starting HP.
	  	while (battleState() == 0)
	  	{
	  		int outcome;
	  		if (petSpeed >= monsterSpeed)
	  		{
	  			// Each break stops the round as soon as a side reaches 0 HP, so the defeated side
	  			// never answers with its own strike.
	  			outcome = strike(true);
	  			if (outcome > 0) break;
	  			if (petSpeed > monsterSpeed * 2) outcome = strike(true);
	    			if (outcome > 0) break;
	    			outcome = strike(false);
	    			if (outcome > 0) break;
	    		}else{
	    			outcome = strike(false);
	    			if (outcome > 0) break;
	    			if (monsterSpeed > petSpeed * 2) outcome = strike(false);
	    			if (outcome > 0) break;
	    			outcome = strike(true);
	    			if (outcome > 0) break;
	    		}
	    	}
	  }

	// one attack: attack less defence, at least 1, doubled when a roll falls under luck; logged for mode 6
	private int strike(boolean byPet)
	  {
	    // Damage is the attacker's attack minus the defender's defence with a floor of 1: pet
	    // attack 50 against monster defence 20 deals 30, and attack 30 against defence 35 still
	    // deals 1. The doubling roll compares game.random(100) with the attacker's luck, so luck
	    // 25 doubles only when the roll comes in under 25.
	    int damage = Math.max(1, byPet ? petAttack - monsterDefense : monsterAttack - petDefense);
	    if (game.random(100) < (byPet ? petLuck : monsterLuck)) damage *= 2;
	    // HP is clamped at 0 so battleState sees exactly 0 and the HP bars in mode 6 never get a
	    // negative width.
	    if (byPet) monsterHp = Math.max(0, monsterHp - damage);
	    else petHp = Math.max(0, petHp - damage);
	    // Every hit is logged with the attacker's name, the damage and both HP values after the
	    // hit; mode 6 reads its HP bars from the same game.rankings list, which is emptied just
	    // before the battle starts.
	    logBattle((byPet ? "Amos" : challengeNames[itemIndex]) + " -" + damage, petHp, monsterHp);
	    return battleState();
	  }

	// 1 = pet defeated, 2 = monster defeated, 0 = battle still running
	private int battleState()
	  {
	    // The pet is checked first, so a pet at 0 HP counts as a loss even if the monster is also
	    // at 0; strike lowers one side per call, so both can only be 0 if a side started there.
	    if (petHp <= 0) return 1;
	    if (monsterHp <= 0) return 2;
	    return 0;
	  }

	/**
	 * Turns the fought challenge's reward fields into one giveReward call, whose second argument
	 * is 0, 5, 6, 4 or 7 depending on the reward type, then shows a dialog listing what was
	 * gained.
	 */
	private void grantReward()
	  {
	    Vector acquired = new Vector();
	    // One-element array that readVectorValue fills with the looked-up name string, used as an
	    // out-parameter.
	    String[] rewardNameBuffer = {""};
	    // Fields 9 and 10 of the entry give the reward type and id, so itemIndex must still point at
	    // the challenge that was fought.
	    int rewardType = Integer.parseInt( GameLoop.splitLines( challengeEntries[itemIndex],'|')[9] );
	    int rewardId = Integer.parseInt( GameLoop.splitLines( challengeEntries[itemIndex],'|')[10] );
	    // Random stack size used by reward types 2, 3 and 5; type 1 always gives one piece and
	    // type 4 gives gold.
	    int quantity = 1 + game.random(3);

	    switch (rewardType)
	      {
	        case 1:
	          game.player.giveReward(rewardId, 0, 1, false, false);
	          loop.readVectorValue( loop.equipData, rewardId, 0, rewardNameBuffer );
	          // A name record holds several '/'-separated parts; part 0 is the short name used in
	          // the dialog, while paint uses parts 1 and 2 for the long description.
	          rewardNameBuffer[0] = GameLoop.splitLines( rewardNameBuffer[0], '/' )[0];
	          acquired.addElement( rewardNameBuffer[0] + " X1" );
	          break;
	        case 2:
	          // rewardId selects a level group (tens) and optionally a sub level (ones)
	          Vector candidates = new Vector();
	          // Each item's level comes from column 4 of itemData. Reward id 30 accepts any level
	          // from 30 to 39 (tens match, ones digit 0), while reward id 32 accepts only level 32
	          // (tens 3 and ones 2 both match).
	          for (int i = 0; i <= loop.itemData.size() / 2 - 2; ++i)
	          {
	            int level = loop.readVectorValue( loop.itemData, i, 4, null );
	            if (level / 10 == rewardId / 10)
	            {
	              if (rewardId % 10 == 0) candidates.addElement(String.valueOf(i));
	              else if (level % 10 == rewardId % 10) candidates.addElement(String.valueOf(i));
	            }
	          }
	          // When no item matches, nothing is given and acquired stays empty, so the plain
	          // "Challenge completed" dialog is shown.
	          if (candidates.size() > 0)
	          {
	            int selected = game.random( candidates.size() );
	            rewardId = (byte)Integer.parseInt( candidates.elementAt( (byte)selected ).toString() );
	            game.player.giveReward(rewardId, 5, quantity, false, false);
	            loop.readVectorValue( loop.itemData, rewardId, 0, rewardNameBuffer );
	            rewardNameBuffer[0] = GameLoop.splitLines( rewardNameBuffer[0], '/' )[0];
	            acquired.addElement( rewardNameBuffer[0] + " X" + quantity );
	          }
	          break;
	        case 3:
	          game.player.giveReward(rewardId, 6, quantity, false, false);
	          loop.readVectorValue( loop.consumableData, rewardId, 0, rewardNameBuffer );
	          rewardNameBuffer[0] = GameLoop.splitLines( rewardNameBuffer[0], '/' )[0];
	          acquired.addElement( rewardNameBuffer[0] + " X" + quantity );
	          break;
	        case 4:
	          // gold reward varies by -20% to +20%
	          int swing = game.random(41) - 20;
	          game.player.giveReward(rewardId * swing / 100 + rewardId, 4, 0, false, false);
	          // The label repeats the same formula with the factors in a different order, which
	          // gives the same integer, so the amount shown matches the amount granted.
	          acquired.addElement( "Gold" + (swing * rewardId / 100 + rewardId) );
	          break;
	        case 5:
	          game.player.giveReward(rewardId, 7, quantity, false, false);
	          loop.readVectorValue( loop.materialData, rewardId, 0, rewardNameBuffer );
	          rewardNameBuffer[0] = GameLoop.splitLines( rewardNameBuffer[0], '/' )[0];
	          acquired.addElement( rewardNameBuffer[0] + " X" + quantity );
	          break;
	        // An unknown reward type grants nothing and falls through to the plain completion
	        // dialog.
	        default:
	          break;
	      }

	    // Each reward case adds at most one entry, so only the first string ever appears and
	    // second and third stay empty.
	    if (acquired.size() > 0)
	    {
	      String first = acquired.elementAt(0).toString();
	      String second = acquired.size() > 1 ? "," + acquired.elementAt(1).toString() : "";
	      String third = acquired.size() > 2 ? "," + acquired.elementAt(2).toString() : "";
	      DialogHelper.of( game ).show( "Challenge completed. Obtain" + first + second + third, null, 2 );
	    }
	    else
	    {
	      DialogHelper.of( game ).show( "Challenge completed", null, 2 );
	    }
	  }

	/**
	 * Returns column 2 (the held count) of slot id from materialSlots when kind is 3, otherwise
	 * from itemSlots, narrowed to byte. The loop compares each index to id, so an id at or past
	 * the end of the table yields 0 rather than an exception.
	 */
	private byte getLevelValue(int id, int kind)
	  {
	    byte count = 0;
	    if (kind == 3)
	    {
	      for (int i = 0; i < game.player.materialSlots.length; ++i)
	        if (i == id) count = (byte)game.player.materialSlots[i][2];
	      return count;
	    }
	    for (int i = 0; i < game.player.itemSlots.length; ++i)
	      if (i == id) count = (byte)game.player.itemSlots[i][2];
	    return count;
	  }

	/**
	 * Builds the short display name for grid entry index by its type in column 1: 3 reads
	 * materialData, 2 reads itemData shifted by itemSlotOffset, 1 reads consumableData and 0 reads
	 * equipData. Outside modes 2 to 4, with no items, or with an index past the end it returns the
	 * empty string.
	 */
	private String getItemName(int index)
	  {
	    String[] name = {""};
	    if ((mode == 2 || mode == 3 || mode == 4) && items != null && index < items.length)
	    {
	      if (items[index][1] == 3)
	      {
	        loop.readVectorValue( loop.materialData, items[index][0], 0, name );
	        name[0] = GameLoop.splitLines( name[0], '/' )[0];
	      }
	      else if (items[index][1] == 2)
	      {
	        // Armor ids are offset by itemSlotOffset relative to the itemData table.
	        loop.readVectorValue( loop.itemData, items[index][0] - game.player.itemSlotOffset, 0, name );
	        name[0] = GameLoop.splitLines( name[0], '/' )[0];
	      }
	      else if (items[index][1] == 1)
	      {
	        loop.readVectorValue( loop.consumableData, items[index][0], 0, name );
	        name[0] = GameLoop.splitLines( name[0], '/' )[0];
	      }
	      else if (items[index][1] == 0)
	      {
	        loop.readVectorValue( loop.equipData, items[index][0], 0, name );
	        name[0] = GameLoop.splitLines( name[0], '/' )[0];
	        // The "Excellent " prefix is added before the refine prefix, so an excellent item
	        // refined to 3 reads "+3Excellent " followed by the name, with no space after the
	        // number.
	        if (items[index][9] > 0) name[0] = "Excellent " + name[0];
	        if (items[index][8] > 0) name[0] = "+" + items[index][8] + name[0];
	      }
	    }
	    return name[0];
	  }

	  @Override
	  final void paint(Graphics g)
	  {
		// Cell spacing and column count for the grid views, copied once per frame.
		byte spacing = grid[2];
		byte cols = grid[0];
	    // -1 means no grid cell holds the cursor; only the grid loop in modes 2 to 4 sets these.
	    int hoverX = -1, hoverY = -1;
	    switch (mode)
	    {
		case 0:
		case 1:
		{
		    // Mode 0 offers three options and mode 1 two, giving a panel 200 or 150 pixels tall
		    // with 50 pixels per option plus one spare row.
		    int optionCount = mode == 1 ? 2 : 3;
		    short panelHeight = (short)((optionCount + 1) * 50);
		    byte margin = 5;
		    byte borderWidth = 3;
		    // The 210-pixel panel starts 105 pixels left of the screen centre, so it sits centred
		    // with its 5-pixel margin.
		    int panelX = GameLoop.screenWidth / 2 - 100 - margin;
		    int panelY = GameLoop.screenHeight / 2 - panelHeight / 2;
		    int panelW = 210;
		    loop.drawTiledFrame( g, panelX, panelY, panelW, panelHeight, 32, 32, margin, borderWidth );
		    drawButtons( g, GameLoop.screenWidth/2-100, GameLoop.screenHeight/2+panelHeight/2, 3 );
		    for (int i = 0; i < optionCount; ++i)
		    {
			loop.drawVectorFrame( g, GameLoop.itemVectors, GameLoop.screenWidth/2, GameLoop.screenHeight/2-panelHeight/2+13+i*50, 22, i+12, null );
			if (i == itemIndex)
			{
			    // The cursor bounce cycles through 1, 2 and 3 as ticks advances.
			    int offset = (game.ticks[0]/2)%3 + 1;
			    loop.drawVectorFrame( g, GameLoop.itemVectors, GameLoop.screenWidth/2+6+offset, GameLoop.screenHeight/2-panelHeight/2+i*50+20+offset, 5, 2, null );
			}
		    }
		    break;
		}

		case 2:
		case 3:
		case 4:
		{
		    // Layout points 2 and 3 of the current layout frame bound the grid area; the frame's
		    // stored points are read relative to the screen centre.
		    drawBackground( g, layoutFrame, 0 );
		    short[] topLeft = loop.getPoint( loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 2 );
		    short left = topLeft[0], top = topLeft[1];
		    short[] corner = loop.getPoint( loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 3 );
		    // Ceiling division that gives rows, not items: 12 items in 5 columns give 12 / 5 = 2
		    // plus (2 + 4) / 5 = 1, so 3 rows.
		    int totalItems = itemCount / cols + (itemCount % cols + (cols - 1)) / cols;
		    byte itemRadius = 8;
		    // Centres the cell block inside the layout area; the vertical offset is lifted a
		    // further 10 pixels.
		    int xOffset = (corner[0] - left - (cols-1) * spacing - itemRadius*2) / 2;
		    int yOffset = (corner[1] - top - (grid[1]-1) * spacing - itemRadius*2) / 2 - 10;
		    // Caps the row count at grid[1], so a page holds at most rows × columns cells and the
		    // page arithmetic below divides by that.
		    if (totalItems > grid[1]) totalItems = grid[1];
		    // This is the first index on the itemIndex's page; with 25 cells per page, itemIndex 27
		    // gives 25.
		    int pageOffset = (itemIndex / (totalItems * cols)) * (totalItems * cols);
		    int currentIdx = 0;
		    int cellY = yOffset + top;
		    for (int i = 0; i < totalItems; ++i)
		    {
			for (int j = 0; j < cols; ++j)
			{
			    currentIdx = i * cols + j + pageOffset;
			    int cellX = j * spacing + left + xOffset;
			    // Stops the row at the last item; the check after the inner loop then ends the
			    // outer loop as well.
			    if (currentIdx >= itemCount) break;
			    loop.drawVectorFrame( g, loop.tileVectors, cellX + 8, cellY + 8, 4, 4, null);
			    // In sell mode itemCount comes from countItems(0) rather than items.length, so the
			    // array bound is checked separately before reading a cell's data.
			    if (items != null && currentIdx < items.length)
			    {
				  loop.drawVectorFrame(g, GameLoop.itemVectors, cellX+1, cellY+1, 9, items[currentIdx][10], null);
				  // Column 3 below 9 marks single-piece gear (stacked goods go through the
				  // quantity popup). The overlay frame is drawn when the class or level check
				  // fails, and when only the level is short the required level from equipData
				  // column 23 is also printed.
				  if (items[currentIdx][3] < 9 && (!canEquipClass(items[currentIdx][0]) || !meetsLevel(items[currentIdx][0])))
				  {
					loop.drawVectorFrame( g, loop.tileVectors, cellX+8, cellY+8, 4, 9, null);
				  }
				  if (items[currentIdx][3] < 9 && canEquipClass(items[currentIdx][0]) && !meetsLevel(items[currentIdx][0]))
				  {
					int requiredLevel = loop.readVectorValue(game.loop.equipData, items[currentIdx][0], 23, null);
					loop.drawVectorFrame(g, GameLoop.itemVectors, cellX+8, cellY+8, 1, 27, null);
					// Two-digit levels start 16 pixels left and one-digit levels 8, keeping the
					// number close to the same right edge.
					if (requiredLevel > 9) game.loop.drawScaledText(g, cellX+8-16, cellY+8, ""+requiredLevel, null, 10, 16);
					else game.loop.drawScaledText(g, cellX+8-8, cellY+8, ""+requiredLevel, null, 10, 16);
				  }
				  // Sell mode prints the held count from column 2 in each cell, moved 8 pixels
				  // left when it has two digits.
				  if (mode == 3)
				  {
				    if (items[currentIdx][2] > 9)
				    {
				      game.loop.drawScaledText( g, cellX + 21 - 8, cellY + 17, "" + items[currentIdx][2], null, 21, 8 );
				    }
				    else
				    {
				      game.loop.drawScaledText( g, cellX + 21, cellY + 17, "" + items[currentIdx][2], null, 21, 8 );
				    }
				  }
			    }
			    if (currentIdx == itemIndex)
			    {
				hoverX = cellX + 8;
				hoverY = cellY + 8;
			    }
			}
			if (currentIdx >= itemCount) break;
			cellY += spacing;
		    }
		    // page arrows
		    if (itemIndex >= totalItems * cols)
		    {
			loop.drawVectorFrame( g, loop.tileVectors, corner[0] + 11, top + 13, 4, 2, null );
		    }
		    // The down arrow shows while the itemIndex is before the start of the last page; 30 items
		    // at 25 per page put the last page at 25.
		    if (itemIndex < ((itemCount - 1) / (totalItems * cols)) * (totalItems * cols))
		    {
			loop.drawVectorFrame( g, loop.tileVectors, corner[0] + 11, top + 264, 4, 3, null);
		    }
		    if (mode == 2 || mode == 3 || mode == 4)
		    {
			  // The gold total is drawn along the bottom of the grid area in every grid view.
			  loop.drawVectorFrame( g, GameLoop.itemVectors, left + 11, corner[1] - 20, 9, 64, null );
			  game.loop.drawScaledText( g, left + 30, corner[1] - 17, "" + game.player.gold, null, 14, 10 );
		    }

		    // Layout points 6, 7, 4 and 5 give the title band and the description text box.
		    topLeft = loop.getPoint( loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 6 );
		    left = topLeft[0];
		    top = topLeft[1];
		    corner = loop.getPoint( loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 7 );
		    short titleRight = corner[0];
		    short textTop = corner[1];
		    corner = loop.getPoint( loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 4 );
		    short textLeft = corner[0];
		    short textAreaTop = corner[1];
		    short[] textEnd = loop.getPoint( loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 5 );
		    if (items != null && itemIndex < items.length)
		    {
			  String title = getItemName(itemIndex);
			  // title colour depends on the item's quality tier
			  int tier = 0;
			  if (items[itemIndex][1] < 2)
			  {
			    Vector source = (items[itemIndex][1] == 0 ? loop.equipData : loop.consumableData);
			    tier = loop.readVectorValue( source, (items[itemIndex][0]), 13, null );
			  }
			  if (items[itemIndex][1] == 3)
			  {
			    tier = loop.readVectorValue( loop.materialData, items[itemIndex][0], 4, null );
			  }
			  switch (tier)
			  {
			    case 0:
			    case 1:
				  g.setColor( 0x000000 );
				  break;
			    case 2:
				  g.setColor( 0x077A22 );
				  break;
			    case 3:
				  g.setColor( 0x0057B0 );
				  break;
			    case 4:
				  g.setColor( 0xC100D8 );
				  break;
			    case 5:
				  g.setColor( 0xEE3E00 );
				  break;
			    case 6:
				  g.setColor( 0xFF0000 );
				  break;
			    default:
				  break;
			  }
			  // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the title is centred between left
			  // and titleRight.
			  g.drawString( title, (left + titleRight) / 2, top + 2, 17 );
		    }
		    // Only buy and sell views draw the description, the auto-scroll and the hover marker;
		    // mode 4 shows only the grid and the title.
		    if (mode == 2 || mode == 3)
		    {
			  if (items != null && itemIndex < items.length)
			  {
			    g.setColor( 0x000000 );
			    int price = priceOf( items[itemIndex] );
			    // The buy price is divided by cards[0] + 1 and the sell price by 10. A price of
			    // 300 with the discount card (cards[0] = 1) shows 150 to buy and 30 to sell.
			    if (mode == 2) price /= loop.cards[0] + 1;
			    if (mode == 3) price /= 10;
			    String priceInfo = "";
			    priceInfo += "Price" + price + (price != 1 ? "\n" : "\n");
			    String enchantInfo = "";
			    // Type 1 entries list their enchantment: a value of 1 in column 4 reads
			    // consumableData at enchantOffset itself, and 0 prints "None". The long name (part
			    // 1) is used.
			    if (items[itemIndex][3] == 1)
			    {
				  String[] enchantName = {""};
				  if (items[itemIndex][4] > 0)
				  {
				    loop.readVectorValue( loop.consumableData, items[itemIndex][4] + game.player.enchantOffset - 1, 0, enchantName );
				    enchantName[0] = GameLoop.splitLines( enchantName[0], '/' )[1];
				  }
				  else
				  {
				    enchantName[0] = "None";
				  }
				  enchantInfo = "" + "\n" + "Enchantment:" + enchantName[0];
			    }
			    // Sockets read columns 5 upward, one per slot that socketCount reports for the
			    // item id, with gem ids shifted by gemOffset - 1 in the same way as enchantments.
			    if (items[itemIndex][3] < 9)
			    {
				byte maxSlots = socketCount(items[itemIndex][0]);
				if (maxSlots > 0)
				  for (int i = 0; i < maxSlots; ++i)
				  {
				    String[] socketName = {""};
				    if (items[itemIndex][i + 5] > 0)
				    {
				      loop.readVectorValue( loop.consumableData, items[itemIndex][i + 5] + game.player.gemOffset - 1, 0, socketName );
				      socketName[0] = GameLoop.splitLines( socketName[0], '/' )[1];
				    }
				    else
				    {
				      socketName[0] = "None";
				    }
				    enchantInfo = enchantInfo + "\n" + "Socket" + (i+1) + "\uff1a" + socketName[0];
				  }
			    }
			    // Refine bonus: refine 2 on a non-weapon whose equipData column 13 holds 10 shows
			    // 2 × 10 × 5 = 100 Defend, while a weapon uses refineMultiplier(2) × 10 × 3
			    // Attack.
			    if (items[itemIndex][8] > 0)
			    {
				enchantInfo = enchantInfo + "\n" + "Refine:+";
				int baseDefense = loop.readVectorValue( loop.equipData, items[itemIndex][0], 13, null );
				int refineBonus = items[itemIndex][3] == 1 ? Game2.refineMultiplier( items[itemIndex][8] ) : items[itemIndex][8];
				int totalBonus = refineBonus * baseDefense;
				enchantInfo = enchantInfo + (items[itemIndex][3] == 1 ? totalBonus * 3 : totalBonus * 5) + (items[itemIndex][3] == 1 ? "Attack" : "Defend");
			    }
			    // the description uses the long form of the item name
			    String[] nameText = {""};
			    // The long description is name part 1, or part 2 for equipment marked excellent in
			    // column 9.
			    if ((mode == 2 || mode == 3 || mode == 4) && items != null && itemIndex < items.length)
			    {
				if (items[itemIndex][1] == 3)
				{
				  loop.readVectorValue( loop.materialData, items[itemIndex][0], 0, nameText );
				  nameText[0] = GameLoop.splitLines( nameText[0], '/' )[1];
				}
				else if (items[itemIndex][1] == 2)
				{
				  loop.readVectorValue( loop.itemData, items[itemIndex][0] - game.player.itemSlotOffset, 0, nameText );
				  nameText[0] = GameLoop.splitLines( nameText[0], '/' )[1];
				}
				else if (items[itemIndex][1] == 1)
				{
				  loop.readVectorValue( loop.consumableData, items[itemIndex][0], 0, nameText );
				  nameText[0] = GameLoop.splitLines( nameText[0], '/' )[1];
				}
				else if (items[itemIndex][1] == 0)
				{
				  if (items[itemIndex][9] > 0)
				  {
				    loop.readVectorValue( loop.equipData, items[itemIndex][0], 0, nameText );
				    nameText[0] = GameLoop.splitLines( nameText[0], '/' )[2];
				  }
				  else
				  {
				    loop.readVectorValue( loop.equipData, items[itemIndex][0], 0, nameText );
				    nameText[0] = GameLoop.splitLines( nameText[0], '/' )[1];
				  }
				}
			    }
			    String itemDescription = priceInfo + nameText[0] + enchantInfo;
			    // Wrapping leaves 40 pixels of the text box free, matching the 20-pixel indent
			    // used when the lines are drawn.
			    descriptionLines = GameLoop.wrapText( itemDescription, textEnd[0] - textLeft - 40, false);
			    // The clip hides lines pushed above or below the text box by listScrollOffset.
			    g.setClip( textLeft + 5, textTop + 2, textEnd[0] - textLeft - 10, textEnd[1] - textTop - 5 );
			    linesPerPage = (textEnd[1] - textTop) / loop.lineStep;
			    int maxLines = textEnd[1] - textAreaTop;
			    // Centres the leftover space: a 130-pixel box with lineStep 20 fits 6 lines and
			    // starts (130 - 120) / 2 = 5 pixels down.
			    int textY = (textEnd[1] - textTop - loop.lineStep * linesPerPage) / 2;
			    for (int i = 0; i < maxLines && i < descriptionLines.length; ++i)
			    {
				GameLoop.drawTwoToneText( descriptionLines[i], textLeft + 20, textTop + textY - listScrollOffset, g, 0x542001, 0x542001, 20 );
				textY += loop.lineStep;
			    }
			  }
			    // auto-scroll long descriptions
			    if (descriptionLines.length > linesPerPage && popup == 0)
			    {
				listScrollTicks += 3;
				if (listScrollTicks > loop.lineStep)
				{
					if (listScrollTicks <= loop.lineStep * 4) ++listScrollOffset;
					else listScrollTicks = 0;
				}
				// Jumps back to the top once the last line has scrolled into view: 8 lines with 6
				// per page and lineStep 20 reset when the offset passes 40.
				if (listScrollOffset > (descriptionLines.length - linesPerPage) * loop.lineStep)
				{
					listScrollTicks = 0;
					listScrollOffset = 0;
				}
			    }
			    if (hoverX != -1 && hoverY != -1)
			    {
				loop.drawVectorFrame(g, loop.tileVectors, hoverX, hoverY, 4, 5, null);
			    }
		    }
		    // quantity dialog for buying
		    if (popup == 1)
		    {
			loop.drawTiledFrame( g, GameLoop.screenWidth/2-100 - 5, GameLoop.screenHeight/2 - 100, 210, 200, 32, 32, 5, 3 );
			int tx = GameLoop.screenWidth/2-100 + 35, ty = GameLoop.screenHeight/2-100 + 38, offset;
			loop.drawVectorFrame(g, loop.tileVectors, tx, ty, 4, 4, null);
			loop.drawVectorFrame(g, GameLoop.itemVectors, tx - 7, ty - 7, 9, items[itemIndex][10], null);
			loop.drawVectorFrame(g, GameLoop.itemVectors, tx + 48, ty - 5, 6, 13, null);
			offset = (game.ticks[0]/2)%3 + 1;
			loop.drawVectorFrame(g, loop.tileVectors, tx + 101 - offset, ty, 4, 0, null);
			loop.drawVectorFrame(g, loop.tileVectors, tx + 121 + offset, ty, 4, 1, null);
			if (page + 1 > 9) game.loop.drawScaledText( g, tx + 102, ty - 7, "" + (page + 1), null, 14, 10 );
			else game.loop.drawScaledText( g, tx + 102 + 5, ty - 7, "" + (page + 1), null, 14, 10 );
			loop.drawVectorFrame(g, GameLoop.itemVectors, tx + 5, ty + 36, 22, 15, null);
			// The discount is applied to one unit before multiplying, so rounding happens once per
			// unit, the same way the purchase itself charges.
			int totalPrice = priceOf( items[itemIndex] ) / (loop.cards[0] + 1);
			game.loop.drawScaledText( g, GameLoop.font.stringWidth( "Price" ) + tx + 27, ty + 38, "" + totalPrice * (page + 1), null, 14, 10 );
			loop.drawVectorFrame(g, GameLoop.itemVectors, tx + 5, ty + 61, 22, 16, null);
			game.loop.drawScaledText( g, GameLoop.font.stringWidth( "Gold" ) + tx + 27, ty + 63, "" + game.player.gold, null, 14, 10 );
			drawButtons( g, GameLoop.screenWidth/2-100, GameLoop.screenHeight/2+100, 3 );
		    }
		    // quantity dialog for selling
		    if (popup == 2)
		    {
			loop.drawTiledFrame( g, GameLoop.screenWidth/2-100 - 5, GameLoop.screenHeight/2 - 100, 210, 200, 32, 32, 5, 3 );
			int tx = GameLoop.screenWidth/2-100 + 35, ty = GameLoop.screenHeight/2-100 + 38, offset;
			loop.drawVectorFrame(g, loop.tileVectors, tx, ty, 4, 4, null);
			loop.drawVectorFrame(g, GameLoop.itemVectors, tx - 7, ty - 7, 9, items[itemIndex][10], null);
			loop.drawVectorFrame(g, GameLoop.itemVectors, tx + 48, ty - 5, 6, 13, null);
			offset = (game.ticks[0]/2)%3 + 1;
			loop.drawVectorFrame(g, loop.tileVectors, tx + 101 - offset, ty, 4, 0, null);
			loop.drawVectorFrame(g, loop.tileVectors, tx + 121 + offset, ty, 4, 1, null);
			if (page + 1 > 9) game.loop.drawScaledText( g, tx + 102, ty - 7, "" + (page + 1), null, 14, 10 );
			else game.loop.drawScaledText( g, tx + 102 + 5, ty - 7, "" + (page + 1), null, 14, 10 );
			loop.drawVectorFrame(g, GameLoop.itemVectors, tx + 5, ty + 36, 22, 15, null);
			int totalPrice = priceOf( items[itemIndex] );
			game.loop.drawScaledText( g, GameLoop.font.stringWidth( "Price" ) + tx + 27, ty + 38, "" + (totalPrice / 10) * (page + 1), null, 14, 10 );
			loop.drawVectorFrame(g, GameLoop.itemVectors, tx + 5, ty + 61, 22, 16, null);
			game.loop.drawScaledText( g, GameLoop.font.stringWidth( "Gold" ) + tx + 27, ty + 63, "" + game.player.gold, null, 14, 10 );
			drawButtons( g, GameLoop.screenWidth/2-100, GameLoop.screenHeight/2+100, 3 );
		    }
		    break;
		}
		case 5:
		{
		    drawBackground( g, layoutFrame, 1 );
		    short[] topLeft = loop.getPoint( loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 2 );
		    // The list column starts 60 pixels right of layout point 2.
		    short left = (short)(topLeft[0] + 60), top = topLeft[1];
		    short[] bottomRight = loop.getPoint( loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 5 );
		    // eight entries are visible; scroll once the itemIndex passes the last one
		    int offset = 0;
		    // Only eight rows are drawn, and past index 7 the itemIndex stays on the bottom row.
		    // Cursor 10 gives offset 3, showing rows 3 to 10. The loop always reads eight names,
		    // so the challenge table needs at least eight entries.
		    if (itemIndex >= 8) offset = itemIndex - 8 + 1;
		    // Header over the cost column.
		    GameLoop.drawTwoToneText( "Gold", left + 105, top + 2, g, 0x542001, 0x542001, 20 );
		    for (int i = 0; i < 8; ++i)
		    {
			GameLoop.drawTwoToneText( challengeNames[i + offset], left + 10, top + 22 + i * 25, g, 0x542001, 0x542001, 20 );
			game.loop.drawScaledText( g, left + 125, top + 27 + i * 25, "" + challengeCosts[i + offset], null, 14, 10 );
		    }
		    loop.drawVectorFrame( g, GameLoop.itemVectors, left + 98, top + 21 + 8 * 25, 9, 64, null );
		    game.loop.drawScaledText( g, left + 98 + 17, top + 21 + 8 * 25 + 5, "" + game.player.gold, null, 14, 10 );
		    // The arrow and the highlight sit on row itemIndex, or on row 7 once the list has
		    // scrolled.
		    loop.drawVectorFrame( g, loop.tileVectors, left - 10, top + 31 + (itemIndex >= 8 ? 7 : itemIndex) * 25, 4, 1, null );
		    g.setColor( 0xFFFF00 );
		    g.drawSelection( left + 5, (itemIndex >= 8 ? 7 : itemIndex) * 25 + top + 21, loop.lineStep );
		    // The up arrow shows unless the first entry is selected, and the down arrow unless the
		    // last entry is selected.
		    if (itemIndex > 0)
		    {
			loop.drawVectorFrame( g, loop.tileVectors, (GameLoop.screenWidth>>1) - 4, top + 8, 4, 2, null );
		    }
		    if (itemIndex != challengeEntries.length - 1)
		    {
			loop.drawVectorFrame( g, loop.tileVectors, (GameLoop.screenWidth>>1) - 4, bottomRight[1] + 4 - 22, 4, 3, null );
		    }
		    break;
		}
		case 6:
		{
		    drawBackground( g, layoutFrame, 1 );
		    short[] topLeft = loop.getPoint( loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 2 );
		    short left = (short)(topLeft[0] + 60), top = topLeft[1];
		    short[] bottomRight = loop.getPoint( loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 5 );

		    // rankings holds pairs: label, then {step, petHp, monsterHp, ...}
		    // each frame moves the playback on; line i shows from step i * 10
		    for (int i = 1; i < game.rankings.size(); i += 2) ((int[])game.rankings.elementAt(i))[0]++;
		    // The first log pair's counter acts as the playback clock for choosing the window and
		    // the HP values.
		    int[] baseRecord = (int[])(game.rankings.elementAt( (byte)1 ));

		    int firstPair = (baseRecord[0] >= 50) ? (baseRecord[0] / 10 - 5 + 1) : 0;
		    if (firstPair >= (game.rankings.size() / 2 - 5) && (game.rankings.size() / 2 - 5) >= 0) { firstPair = (game.rankings.size() / 2 - 5); rankingAtEnd = true; }
		    // With fewer than five log lines the window never moves and the end comes when clock /
		    // 10 + 1 covers them all: with 3 lines, at a clock of 20.
		    if ((game.rankings.size() / 2 - 5) < 0 && (baseRecord[0] / 10 + 1) >= (game.rankings.size() / 2)) { firstPair = 0; rankingAtEnd = true; }

		    for (int i = 0; i < 5; ++i)
		    {
			// Stops after the last line when fewer than five exist.
			if (5 > (game.rankings.size() / 2) && i == (game.rankings.size() / 2)) break;
			// Line k of the log appears once its own counter reaches k × 10.
			if (((int[])(game.rankings.elementAt( (i+firstPair)*2 + 1 )))[0] >= (i+firstPair)*10)
				GameLoop.drawTwoToneText( game.rankings.elementAt((i+firstPair)*2).toString( ), GameLoop.screenWidth / 2 - (bottomRight[0] - left) / 2 + 6, top + 60 + i * 25, g, 0x542001, 0x542001, 20 );
		    }

		    int recordIdx = baseRecord[0] / 10;
		    if (recordIdx >= (game.rankings.size() / 2 - 1)) recordIdx = (game.rankings.size() / 2 - 1);
		    int[] record = (int[])game.rankings.elementAt( recordIdx * 2 + 1 );

		    int petHpShown = record[1];
		    int monsterHpShown = record[2];

		    GameLoop.drawTwoToneText( challengeNames[itemIndex], left + 95, top + 10, g, 0x542001, 0x542001, 20 );
		    loop.drawVectorFrame( g, GameLoop.itemVectors, left + 10, top + 12, 16, 2, null );
		    // The bar width is 55 × HP / max HP, so full HP fills the 56-pixel outline and 40 of
		    // 80 draws 27 pixels.
		    int hpBar = monsterHpShown * 55 / monsterMaxHp;
		    g.setColor( 0 );
		    g.drawRect( left + 27, top + 17, 56, 4 );
		    g.setColor( 0xff0000 );
		    g.fillRect( left + 28, top + 18, hpBar, 3 );
		    GameLoop.drawTwoToneText( "Amos", left+10, bottomRight[1] - 30, g, 0x542001, 0x542001, 20 );
		    loop.drawVectorFrame( g, GameLoop.itemVectors, left + 85, bottomRight[1] - 30, 16, 2, null );
		    hpBar = petHpShown * 55 / petMaxHp;
		    g.setColor( 0 );
		    g.drawRect( left + 102, bottomRight[1] - 23, 56, 4 );
		    g.setColor( 0xff0000 );
		    g.fillRect( left + 103, bottomRight[1] - 22, hpBar, 3 );
		    break;
		}
		case 7:
		    drawBackground( g, layoutFrame, 2 );
		    // Both layout points are read here but their results are not used.
		    loop.getPoint( loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 2 );
		    loop.getPoint( loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 5 );
		    break;
		default:
		    break;
	    }
	    if (hoverX != -1 && hoverY != -1 && mode < 2)
	    {
		int bounce = (game.ticks[0]/2)%3 + 1;
		loop.drawVectorFrame( g, GameLoop.itemVectors, hoverX + bounce, hoverY + bounce, 5, 2, null );
	    }
	    // Every view from mode 2 on gets the close button, drawn at the horizontal mirror of
	    // layout point 1.
	    if (mode >= 2)
	    {
		short[] closePos = loop.getPoint( loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 1 );
		drawButtons( g, GameLoop.screenWidth - closePos[0], closePos[1], 4 );
	    }
	    // Clears the redraw request; the input paths set bit 0x1 again when the view changes.
	    game.redrawFlags = 0x0;
	  }

	  /**
	   * Takes a key action code, or a touch packed with x in the upper 16 bits and y in the lower
	   * 16; with a touch, the action is replaced by whatever the hit zones report.
	   */
	  final void handleTouch(int action, int pointer)
	  {
		// once the whole ranking list has been shown the battle result is applied
		if (mode == 6 && rankingAtEnd)
		{
			rankingAtEnd = false;
			// After the result is applied the view is already 5, so the rest of this call handles
			// the same input as a challenge-list input.
			if (battleState() == 1)
			{
				DialogHelper.of( game ).show( "Challenge failed. Try again!", null, 2 );
			}else{
				grantReward();
			}
			mode = 5;
		}
	    // Hit zones from the previous call are dropped before new ones are registered.
	    loop.clearHits();

	    if (pointer != 0)
	    {
		game.loop.playEffect(53);
		// A pointer of 0x00C80064 unpacks to x = 200 and y = 100.
		int px = pointer >> 16;
		int py = pointer & 0xffff;
		loop.clearTouch();
		short exitX = loop.getPoint( loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 0 )[0];
		short[] closePos = loop.getPoint( loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 1 );
		short dlgW = 140, dlgH = 70;
		// Zone 0 is a 40-pixel square at layout point 0 and zone 1 a 140 × 70 box ending at layout
		// point 1; the last argument of each zone is the value that comes back as the action on a
		// hit (-6 and -7 here).
		loop.setZone( 0, exitX, closePos[1] - 40, 40, 40, -6 );
		loop.setZone( 1, closePos[0] - dlgW, closePos[1] - dlgH, dlgW, dlgH, -7 );
		action = loop.hitTestZone( px, py );
		if (mode >= 2 && mode <= 4)
		{
		    if (popup == 0)
		    {
			// The grid is tested only when neither general zone was hit, which leaves the action
			// at 0.
			if (action == 0)
			{
			    short btnW = 35, btnH = 35;
			    short[] gridTopLeft = loop.getPoint( loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 2 );
			    short gridLeft = gridTopLeft[0], gridTop = gridTopLeft[1];
			    short[] gridBottomRight = loop.getPoint( loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 3 );
			    // These zones sit on the up arrow, the down arrow and the gold display drawn by
			    // paint (at corner + 11 and top + 13 or top + 264), widened by 10 pixels of
			    // padding, and report 50, 56 and 48.
			    loop.setZone( 0, gridBottomRight[0] + 11 - 10, gridTop + 13 - 10, btnW, btnH, 50 );
			    loop.setZone( 1, gridBottomRight[0] + 11 - 10, gridTop + 264 - 10, btnW, btnH, 56 );
			    loop.setZone( 2, gridLeft + 218 - 8, gridBottomRight[1] - 20, 80, 24, 48 );
			    action = loop.hitTestZone( px, py );
			    short[] gridOrigin = loop.getPoint( loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 2 );
			    byte cols = grid[0];
			    int maxRows = itemCount / cols + (itemCount % cols + (cols - 1)) / cols;
			    if (maxRows > grid[1]) maxRows = grid[1];
			    int pageOffset = (itemIndex / (maxRows * cols)) * (maxRows * cols);
			    // findHitIndex gives a cell on the visible page, so the page start is added: the
			    // third cell on the second page with 25 cells per page becomes index 27.
			    int idx = loop.findHitIndex(px, py, maxRows, cols, gridOrigin[0] + 15, gridOrigin[1] + 15, grid[2], grid[2]);
			    if (idx != -1 && idx + pageOffset < itemCount)
			    {
				// tapping the selected cell again confirms it
				if (idx + pageOffset == itemIndex) action = 53;
				else listScrollOffset = 0;
				itemIndex = (short)(idx + pageOffset);
			    }
			}
		    }
		    else if (popup == 1 || popup == 2)
		    {
			// Popup zones: the two bottom corners report -6 and -7, and the areas beside the
			// quantity arrows report 52 and 54.
			int tx = GameLoop.screenWidth/2-100 + 35, ty = GameLoop.screenHeight/2-100 + 38;
			loop.setZone( 0, GameLoop.screenWidth/2-100, GameLoop.screenHeight/2+100 - 50, 50, 50, -6 );
			loop.setZone( 1, GameLoop.screenWidth/2+100 - 50, GameLoop.screenHeight/2+100 - 50, 50, 50, -7 );
			loop.setZone( 2, tx + 101 - 35, ty - 18, 35, 35, 52 );
			loop.setZone( 3, tx + 121 - 2, ty - 18, 35, 35, 54 );
			action = loop.hitTestZone( px, py );
		    }
		}
		else
		{
		    loop.clearTouch();
		    loop.setZone( 0, GameLoop.screenWidth/2-100, GameLoop.screenHeight/2+100 - 50, 50, 50, -6 );
		    loop.setZone( 1, GameLoop.screenWidth/2+100 - 50, GameLoop.screenHeight/2+100 - 50, 50, 50, -7 );
		    action = loop.hitTestZone(px, py);
		    // Modes 0 and 1 test three 50-pixel rows across the 200-pixel option panel.
		    int idx = loop.findHitIndex(px, py, 3, 1, GameLoop.screenWidth/2-100 - 5, GameLoop.screenHeight/2-100, 200, 50);
		    if (mode == 5)
		    {
			// the challenge list's eight 25-pixel rows, where paint draws them from layout point 2
			short[] listTopLeft = loop.getPoint( loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 2 );
			idx = loop.findHitIndex(px, py, 8, 1, listTopLeft[0] + 65, listTopLeft[1] + 21, 150, 25);
		    }
		    // while the battle plays (mode 6), itemIndex stays on the challenge fought
		    if (idx != -1 && mode != 6)
		    {
			// Tapping the selected row again turns into confirm action 53.
			action = idx == itemIndex ? 53 : action;
			itemIndex = (short)idx;
		    }
		}
	    }
	    // -7 cancels or closes, -6, -5 and 53 confirm, the remaining listed codes move the cursor
	    // or quantity, and 48 only resets input.
	    switch (action)
	    {
		case -7:
		// Inside a popup, cancel closes only the popup and sets the quantity back to one.
		if (popup == 1 || popup == 2)
		{
			popup = 0;
			page = 0;
		}else{
		    switch (mode)
		    {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			    close();
			    return;
			case 6:
			    // skip the remaining ranking animation
			    for (int i = 0; i < game.rankings.size() / 2; i++)
				((int[])(game.rankings.elementAt( i * 2 + 1 )))[ 0 ] += 100000;
			    if (battleState() == 1)
				DialogHelper.of( game ).show( "Challenge failed. Try again!", null, 2 );
			    else
				grantReward();
			    // The result is applied here directly, so this path returns to the list without
			    // waiting for rankingAtEnd.
			    mode = 5;
			    loop.resetInput();
			    return;
			default:
			    loop.resetInput();
			    layoutFrame = 10;
			    game.redrawFlags |= 0x1;
			    return;
		    }
		}
		break;
		case -6:
		case -5:
		case 53:
		switch (mode)
		{
			case 0:
			    // Option 0 opens the buy grid over filterItems(1, 0), counted by array length;
			    // option 1 opens the sell grid over filterItems(2, 10), counted by countItems(0);
			    // option 2 closes the panel.
			    switch (itemIndex)
			    {
			      case 0:
				mode = 2;
				itemIndex = 0;
				filterItems(1, 0);
				itemCount = (short)items.length;
				break;
			      case 1:
				mode = 3;
				itemIndex = 0;
				filterItems(2, 10);
				itemCount = countItems(0);
				break;
			      case 2:
				close();
				return;
			      default:
				break;
			    }
			    break;
			case 1:
			    // Option 0 opens the mode 4 grid over filterItems(3, 0); option 1 closes.
			    switch (itemIndex)
			    {
			      case 0:
				mode = 4;
				itemIndex = 0;
				filterItems(3, 0);
				itemCount = (short)items.length;
				break;
			      case 1:
				close();
				return;
			      default:
				break;
			    }
			    break;
			case 2:
			{
			    if (popup == 0)
			    {
				// Single pieces are bought at once for the discounted price, and gold is taken
				// only when buyItem reports success; a shortfall shows a dialog and calls
				// requestPurchase(4, -1).
				int price = priceOf(items[itemIndex]) / (loop.cards[0] + 1);
				if (items[itemIndex][3] < 9)
				{
					if (game.player.gold >= price)
					{
						if (buyItem(items[itemIndex], 1))
						{
							game.player.gold -= price;
							DialogHelper.of( game ).show( "Purchase complete" + getItemName(itemIndex), null, 2 );
						}
						break;
					}
					DialogHelper.of( game ).show( "Not enough gold.", null, 2 );
					game.requestPurchase(4, -1);
					break;
				}
				// stackable items: ask for a quantity up to the free space
				maxPurchaseCount = (byte)(99 - getLevelValue( items[itemIndex][0], items[itemIndex][1] ));
				if (maxPurchaseCount == 0)
				{
					DialogHelper.of( game ).show( game.labels[40] + ", cannot purchase", null, 2 );
					break;
				}
				popup = 1;
				break;
			    }
			    if (popup == 1)
			    {
				// The popup charges the unit price times page + 1: unit 150 at quantity 3 needs at
				// least 450 gold.
				int price = priceOf(items[itemIndex]) / (loop.cards[0] + 1);
				if (game.player.gold >= (page + 1) * price)
				{
					if (buyItem(items[itemIndex], page + 1))
					{
						game.player.gold -= price * (page + 1);
						DialogHelper.of( game ).show( "Purchase complete" + getItemName(itemIndex), null, 2 );
						popup = 0;
						page = 0;
					}
					break;
				}
				DialogHelper.of( game ).show( "Not enough gold.", null, 2 );
				// A shortfall also closes the popup and resets the quantity before asking for the
				// purchase.
				popup = 0;
				page = 0;
				game.requestPurchase(4, -1);
			    }
			    break;
			}
			case 3:
			    if (popup == 0)
			    {
				if (items != null && itemIndex < items.length)
				{
					if (items[itemIndex][3] < 9)
					{
						// A single piece sells for a tenth of its price, rounded down, and gold is
						// capped at 99999999. Achievements 5 to 9 are checked after gold changes,
						// and the list is rebuilt and rescrolled because the sold entry is gone.
						int price = priceOf(items[itemIndex]);
						game.player.gold += price / 10;
						if (game.player.gold > 99999999) game.player.gold = 99999999;

						game.checkAchievement(5);
						game.checkAchievement(6);
						game.checkAchievement(7);
						game.checkAchievement(8);
						game.checkAchievement(9);
						// The negative count makes changeItemCount remove the sold amount: -1 for one
						// piece, -(page + 1) for a stack.
						changeItemCount( items[itemIndex][0], items[itemIndex][3], -1, items[itemIndex][1], items[itemIndex][4],items[itemIndex][5], items[itemIndex][6],items[itemIndex][7],items[itemIndex][8],items[itemIndex][9] );
						DialogHelper.of( game ).show( game.labels[86] + (price / 10), null, 2 );
						filterItems(2, 10);
						itemCount = countItems(0);
						listScrollOffset = 0;
						listScrollTicks = 0;
						break;
					}
					// Stacks open the sell popup with the held count as the largest quantity.
					maxPurchaseCount = getLevelValue( items[itemIndex][0], items[itemIndex][1] );
					popup = 2;
				}
				break;
			    }
			    if (popup == 2)
			    {
				int price = priceOf(items[itemIndex]);
				// A stack earns the rounded-down tenth per unit times the quantity, under the same
				// gold cap.
				game.player.gold += (price / 10) * (page + 1);
				if (game.player.gold > 99999999) game.player.gold = 99999999;

				game.checkAchievement(5);
				game.checkAchievement(6);
				game.checkAchievement(7);
				game.checkAchievement(8);
				game.checkAchievement(9);
				changeItemCount( items[itemIndex][0], items[itemIndex][3], -(page + 1), items[itemIndex][1], items[itemIndex][4],items[itemIndex][5], items[itemIndex][6],items[itemIndex][7],items[itemIndex][8],items[itemIndex][9] );
				DialogHelper.of( game ).show( game.labels[86] + ((price / 10) * (page + 1)), null, 2 );
				filterItems(2, 10);
				itemCount = countItems(0);
				listScrollOffset = 0;
				listScrollTicks = 0;
				popup = 0;
				page = 0;
			    }
			    break;
			case 5:
			{
			    // The challenge's cost is charged before the fight and is not refunded on a loss.
			    int price = challengeCosts[itemIndex];
			    if (game.player.gold >= price)
			    {
				game.player.gold -= price;
				// monster stats come from fields 2..8 of the challenge entry
				int[] monsterStats = new int[7];
				// Fields 2 to 8 give max HP, attack, defence, speed, magic, luck and experience,
				// in the order they are assigned below.
				for (int i = 0; i < 7; i++)
					monsterStats[i] = Integer.parseInt( GameLoop.splitLines( challengeEntries[itemIndex], '|' )[i + 2] );
				monsterHp = monsterMaxHp = monsterStats[0];
				monsterAttack = monsterStats[1];
				monsterDefense = monsterStats[2];
				monsterSpeed = monsterStats[3];
				monsterMagic = monsterStats[4];
				monsterLuck = monsterStats[5];
				monsterExp = monsterStats[6];
				petAlive = false;
				petDefeated = false;
				// Pet HP comes from player.stats[1] and speed from attrs[8]; attack, defence,
				// magic and luck come from game.stat with indexes 0, 1, 3 and 2.
				petHp = petMaxHp = game.player.stats[1];
				petAttack = game.stat(0, game.player);
				petDefense = game.stat(1, game.player);
				petSpeed = game.player.attrs[8];
				petMagic = game.stat(3, game.player);
				petLuck = game.stat(2, game.player);
				// one bit per occupied slot 10..13
				petBonusFlags = 0;
				for (int i = 0; i < 4; i++)
					if (game.player.equipment[i + 10][1] > 0)
						petBonusFlags += new int[]{1,2,4,8}[i];

				// Clearing the log first means the replay shows only this fight, and rankingAtEnd
				// starts false so the result is not applied before playback ends.
				game.rankings.removeAllElements();
				rankingAtEnd = false;
				// The view switches to the replay before the fight is computed; runBattle finishes
				// the whole fight here, and two closing lines are appended for the winner.
				mode = 6;
				runBattle();
				if (battleState() == 1)
				{
					logBattle("Your pet is dead", petHp, monsterHp);
					logBattle("Pet challenge failed", petHp, monsterHp);
					break;
				}
				logBattle("The monster is dead", petHp, monsterHp);
				logBattle("Pet challenge completed", petHp, monsterHp);
				break;
			    }
			    DialogHelper.of( game ).show( "Not enough gold.", null, 2 );
			    game.requestPurchase(4, -1);
			    break;
			}
			default:
			    break;
		}
		// Every confirm path that does not return early resets input, returns to layout frame 10
		// and requests a redraw.
		loop.resetInput();
		layoutFrame = 10;
		game.redrawFlags |= 0x1;
		return;
		case -4:
		case -3:
		case -2:
		case -1:
		case 50:
		case 52:
		case 54:
		case 56:
		switch (mode)
		{
			case 0:
				// The itemIndex passes through a byte cast, so in mode 5 only the first 128 challenge
				// entries are reachable.
				itemIndex = (byte)GameLoop.updateIndex( itemIndex, 3, action, 2 );
				break;
			case 1:
				// Mode 1 moves over its two options through the same byte cast.
				itemIndex = (byte)GameLoop.updateIndex( itemIndex, 2, action, 2 );
				break;
			case 2:
			case 3:
			case 4:
			if (popup == 0)
			{
				listScrollOffset = 0;
				listScrollTicks = 0;
				// The full row count is passed without the page cap, and moveGridCursor bounds the
				// index by itemCount - 1.
				int maxRows = itemCount / grid[0] + (itemCount % grid[0] + (grid[0] - 1)) / grid[0];
				itemIndex = (short)moveGridCursor( itemIndex, maxRows, grid[0], itemCount - 1, action );
			}
			else if (popup == 1)
			{
				// page holds the quantity minus one; updateIndex bounds it by maxPurchaseCount
				// while the buy popup is open.
				page = (byte)GameLoop.updateIndex( page, maxPurchaseCount, action, 5 );
			}
			else if (popup == 2)
			{
				// The sell popup bounds the quantity by the held count stored in maxPurchaseCount.
				page = (byte)GameLoop.updateIndex( page, maxPurchaseCount, action, 5 );
			}
			break;
			case 5:
				// The challenge list moves over every entry, and paint scrolls the eight visible
				// rows to follow.
				itemIndex = (byte)GameLoop.updateIndex( itemIndex, challengeEntries.length, action, 2 );
				break;
			default:
				break;
		}
		loop.resetInput();
		layoutFrame = 10;
		game.redrawFlags |= 0x1;
		return;
		// The gold zone's code does nothing and falls to the common reset at the end.
		case 48:
		break;
		// Any other code requests a redraw without resetting input.
		default:
		layoutFrame = 10;
		game.redrawFlags |= 0x1;
		return;
	    }
	    loop.resetInput();
	    layoutFrame = 10;
	    game.redrawFlags |= 0x1;
	  }
	}
