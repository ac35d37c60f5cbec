/*
 * Shows a 5 by 5 page of lottery prizes, lets the player inspect one in a detail popup, and sells
 * single or triple rolls for gems that grant a weighted-random prize. State lives in popup: 0 is
 * the grid, 1 the detail popup, 2 the roll animation and 3 the prize display. handleTouch turns
 * touches and keys into action codes and moves between states. paint draws each state, and while
 * popup is 2 or 3 it also advances the roll, calling applyReward once per roll and cycling 2 then
 * 3 until rollsLeft reaches zero. handleTouch refreshes items and itemCount before each input, and
 * paint reads them.
 */
package com.game;

import com.obvator.lostKingdom.GameActivity;

import compat.micro.edition.lcdui.Graphics;

public final class LotteryPanel extends BasePanel {

    /**
     * First wrapped line shown in the detail popup. The up arrow appears when it is above zero,
     * and the down arrow appears while lines remain below the visible window.
     */
    int detailScroll;
    /**
     * Vertical offset subtracted from every line of the recent-messages box.
     */
    short scrollY = 0;
    short selectedSlot = 0;
    String[] wrappedLines = {""};
    /**
     * Gem price of one roll; premiumCost buys three rolls at once. Both are drawn on the panel and
     * checked against loop.gemCount before paying.
     */
    short refreshCost = 60;
    short premiumCost = 120;
    /**
     * Rolls still to play in the current purchase. It is set to 1 or 3 when paid and decremented
     * after each prize is shown; reaching zero returns to the grid.
     */
    byte rollsLeft = 0;
    /**
     * Slot of the last prize won, or -1 before any roll. paint draws that prize's icon except
     * during the roll animation.
     */
    int winnerIndex = -1;

    public LotteryPanel(Game2 game) {
        super(game);
        loop = game.loop;
        // Frame 30 of digitSprites supplies every anchor point this panel reads through getPoint.
        layoutFrame = 30;
        // grid holds columns, rows and cell size in pixels: 5 by 5 cells of 55 px, so one page
        // holds 25 items.
        grid[2] = 55;
        grid[1] = 5;
        grid[0] = 5;
        itemCount = (short)(grid[0] * grid[1]);
        itemIndex = 0;
        winnerIndex = -1;
        // Empties the three message lines drawn in the details box.
        this.game.player.recentMessages[0] = "";
        this.game.player.recentMessages[1] = "";
        this.game.player.recentMessages[2] = "";
    }

    /**
     * Picks a prize by cumulative weights and grants it. Example: weights 5, 15, 0 give cumulative
     * 5, 20, 20. A roll of 7 is first below 20, so slot 1 wins, and slot 2 with weight 0 can never
     * win. total is a short, so the ten weights must sum to at most 32767. If no entry exceeds the
     * roll, winnerIndex keeps its previous value.
     */
    private void applyReward() {
        short[] weights = new short[10];
        short[] cumulative = new short[10];
        short total = 0;
        for (int i = 0; i < 10; i++) {
            // The ten weights come from page rewardPage of rewardTable, but the prize is read from
            // items. Both must list the same prizes in the same order.
            weights[i] = game.player.rewardTable[game.rewardPage * 10 + i][2];
            total += weights[i];
            cumulative[i] = total;
        }
        int roll = game.random(total);
        for (int i = 0; i < 10; i++) {
            if (roll < cumulative[i]) { winnerIndex = i; break; }
        }

        // Column 1 is the prize type and column 0 its id. Type 2 ids are shifted by itemSlotOffset,
        // the same shift used for the name lookup.
        switch (items[winnerIndex][1]) {
            // Column 2 is the amount for types 1 to 3, while type 0 always grants one. For types 4
            // (soul) and 5 (gold), column 2 goes in the first argument with 0 as the third.
            case 0: game.player.giveReward(items[winnerIndex][0], 0, 1, false, true); break;
            case 1: game.player.giveReward(items[winnerIndex][0], 6, items[winnerIndex][2], false, true); break;
            case 2: game.player.giveReward(items[winnerIndex][0] - game.player.itemSlotOffset, 5, items[winnerIndex][2], false, true); break;
            case 3: game.player.giveReward(items[winnerIndex][0], 7, items[winnerIndex][2], false, true); break;
            case 4: game.player.giveReward(items[winnerIndex][2], 8, 0, false, true); break;
            case 5: game.player.giveReward(items[winnerIndex][2], 4, 0, false, true); break;
        }
        // Saves after every prize, so each roll of a triple is stored as soon as it is granted.
        loop.autoSave();
    }

    /**
     * Draws the background, then the current page of prize cells with the selection highlight, the
     * title, gem balance and roll prices. After those come the last prize, the message box,
     * whatever popup is active, and finally the close button. For popups 2 and 3 it also drives
     * the roll: the prize is granted from here once rollPrizes reports true.
     */
    @Override
    final void paint(Graphics canvas) {
        drawBackground(canvas, layoutFrame, 0);
        short[] topLeft = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 2);
        short panelX0 = topLeft[0], panelY0 = topLeft[1];
        short[] bottomRight = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 3);
        byte cellSize = grid[2];
        byte cols = grid[0];
        // Centres the columns in the panel. Example: a 300 px wide panel with 5 columns of 55
        // gives (300 - 220 - 16) / 2 - 2 = 30 px of left padding.
        int gridPadX = (bottomRight[0] - panelX0 - (cols - 1) * cellSize - 16) / 2 - 2;
        int gridPadY = (bottomRight[1] - panelY0 - (grid[1] - 1) * cellSize - 16) / 2;
        int iconY = panelY0 + gridPadY;

        // Rows needed is itemCount divided by cols rounded up, capped at grid[1]. Example: 12
        // items in 5 columns give 2 + (2 + 4) / 5 = 3 rows.
        int visibleRows = itemCount / cols + (itemCount % cols + (cols - 1)) / cols;
        if (visibleRows > grid[1]) visibleRows = grid[1];
        // Finds the page holding the selection. With 25 cells per page, itemIndex 30 shows
        // page 1, starting at item 25.
        int rowGroup = itemIndex / (visibleRows * cols);
        int firstItem = rowGroup * (visibleRows * cols);

        int absIdx = 0;
        int selX = -1, selY = -1;

        for (int curRow = 0; curRow < visibleRows; curRow++, iconY += cellSize) {
            for (int curCol = 0; curCol < cols; curCol++) {
                absIdx = curCol + curRow * cols + firstItem;
                int drawX = panelX0 + gridPadX + curCol * cellSize;
                // Stops at the first slot past itemCount. The outer loop repeats the check, so a
                // partial last row ends the drawing.
                if (absIdx >= itemCount) break;

                // Cell background goes first so the prize icon drawn next sits on top.
                loop.drawVectorFrame(canvas, loop.tileVectors,
                        drawX + 8, iconY + 8, 4, 4, null);

                if (items != null && absIdx < items.length) {
                    // Column 10 holds the icon frame number in itemVectors.
                    loop.drawVectorFrame(canvas, GameLoop.itemVectors, drawX + 1, iconY + 1,
                            9, items[absIdx][10], null);

                    // quantity or lock icon
                    if (items[absIdx][3] >= 9
                            || canEquipClass(items[absIdx][0]) && meetsLevel(items[absIdx][0])) {
                        // nothing extra for fully equipped
                    } else {
                        // Overlay drawn when column 3 is below 9 and column 0, taken as an
                        // equipment id, fails either the class check or the level check.
                        loop.drawVectorFrame(canvas, loop.tileVectors, drawX + 8, iconY + 8, 4, 9, null);
                    }

                    // Only class-allowed entries that fail meetsLevel get the badge plus field 23
                    // of their equipment record. Values above 9 start 16 px left of the cell
                    // centre instead of 8, leaving room for the second digit.
                    if (items[absIdx][3] < 9
                            && canEquipClass(items[absIdx][0]) && !meetsLevel(items[absIdx][0])) {
                        int qty = GameLoop.readVectorValue(game.loop.equipData,
                                items[absIdx][0], 23, null);
                        loop.drawVectorFrame(canvas, GameLoop.itemVectors, drawX + 8, iconY + 8,
                                1, 27, null);
                        if (qty > 9) {
                            game.loop.drawScaledText(canvas, drawX + 8 - 16, iconY + 8,
                                    "" + qty, null, 10, 16);
                        } else {
                            game.loop.drawScaledText(canvas, drawX + 8 - 8, iconY + 8,
                                    "" + qty, null, 10, 16);
                        }
                    }
                }

                // Remembers the selected cell's centre. The highlight is drawn after the loop so
                // it lies above every icon, and it is not drawn at all when the selection is on
                // another page.
                if (absIdx == itemIndex) {
                    selX = drawX + 8;
                    selY = iconY + 8;
                }
            }
            if (absIdx >= itemCount) break;
        }

        if (selX != -1 && selY != -1) {
            loop.drawVectorFrame(canvas, loop.tileVectors, selX, selY, 4, 5, null);
        }

        // title
        canvas.setColor(0);
        canvas.drawString("Win one of the following items. Lottery", panelX0 + 10, panelY0 - 30, 0x14);
        canvas.drawString("100% Chance. High chance to get high quality weapons", panelX0 + 10,
                panelY0 - 30 + loop.lineStep, 0x14);

        // diamond balance
        short[] ticketStart = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 4);
        short[] ticketEnd = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 5);
        short[] ticketIcon = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 6);

        loop.drawVectorFrame(canvas, GameLoop.itemVectors, ticketIcon[0], ticketIcon[1],
                9, 66, null);

        game.loop.drawScaledText(canvas, ticketIcon[0] + 25, ticketIcon[1] + 2,
                "" + loop.gemCount, null, 14, 10);

        // single roll cost
        short[] refreshBtn = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 13);
        game.loop.drawScaledText(canvas, refreshBtn[0] + 25, refreshBtn[1] - 5,
                "" + refreshCost, null, 14, 10);

        // triple roll cost
        short[] premiumBtn = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 14);
        game.loop.drawScaledText(canvas, premiumBtn[0] + 25, premiumBtn[1] - 5,
                "" + premiumCost, null, 14, 10);

        // display won item
        if (winnerIndex != -1 && popup != 2) {
            // Hidden while popup is 2, so the previous prize is not drawn during the next roll's
            // animation; during popup 3 the new winner appears here.
            short[] resultPos = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 10);
            loop.drawVectorFrame(canvas, GameLoop.itemVectors, resultPos[0] - 7, resultPos[1] - 7,
                    9, items[winnerIndex][10], null);
        }

        // details box
        short[] dStart = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 4);
        short[] dEnd = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 5);
        // Clips to the box between anchors 4 and 5, inset 2 px sideways and 3 px vertically, so
        // scrolled message lines are cut at its edges.
        canvas.setClip(dStart[0] + 2, dStart[1] + 3, dEnd[0] - dStart[0] - 4, dEnd[1] - dStart[1] - 6);

        int regionH = dEnd[1] - dStart[1];
        // Starts where three lines sit vertically centred, plus 2 px. Example: a 100 px box with
        // lineStep 20 starts at (100 - 60) / 2 + 2 = 22.
        int lineY = (dEnd[1] - dStart[1] - loop.lineStep * 3) / 2 + 2;
        for (int i = 0; i < regionH && i < game.player.recentMessages.length; i++) {
            GameLoop.drawTwoToneText(game.player.recentMessages[i], dStart[0] + 5, dStart[1] + lineY - scrollY,
                    canvas, 0x542001, 0x542001, 0x14);
            lineY += loop.lineStep;
        }

        // handle roll result confirmation
        if (popup == 2) {
            // rollPrizes returning true ends the animation. applyReward runs before popup becomes
            // 3 so showPrize finds winnerIndex already set, and it runs only once per roll because
            // popup leaves 2 on the same frame.
            short[] resultConfirm = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 10);
            if (rollPrizes(canvas, resultConfirm[0], resultConfirm[1])) {
                applyReward();
                popup = 3;
            }
        }

        // check if done rolling
        if (popup == 3) {
            short[] doneConfirm = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 10);
            if (showPrize(canvas, doneConfirm[0], doneConfirm[1])) {
                // Each shown prize uses up one roll, so with rollsLeft 3 the panel passes through
                // 2 and 3 three times. Before each further roll, the animation fields are reset to
                // the same values a purchase sets.
                rollsLeft--;
                if (rollsLeft == 0) {
                    popup = 0;
                } else {
                    popup = 2;
                    animFrame = 0;
                    animTimer = 0;
                    animLimit = 3;
                }
            }
        }

        // item detail popup
        if (popup == 1) {
            loop.drawTiledFrame(canvas, GameLoop.screenWidth/2 - 140 - 5, GameLoop.screenHeight/2 - 150, 290, 300, 32, 32, 5, 3);

            String details = "";
            // Column 3 at 1 adds an enchantment line, and any value below 9 adds one line per
            // socket. Both always read None here.
            if (items[itemIndex][3] == 1) {
                String[] spellName = {""};
                spellName[0] = "None";
                details += "\nEnchantment:" + spellName[0];
            }
            if (items[itemIndex][3] < 9) {
                byte socketCount = socketCount(items[itemIndex][0]);
                if (socketCount > 0) {
                    for (int socket = 0; socket < socketCount; socket++) {
                        String[] gemName = {""};
                        gemName[0] = "None";
                        details += "\nSocket" + (socket + 1) + "：" + gemName[0];
                    }
                }
            }

            // name is the first '/'-separated part of the table entry
            short index = itemIndex;
            // The type selects the table: 3 materials, 2 special items shifted by itemSlotOffset, 1
            // consumables, 0 equipment. Types 4 and 5 have fixed names.
            String[] itemName = {""};
            if (items != null && index < items.length) {
                if (items[index][1] == 3) {
                    GameLoop.readVectorValue(loop.materialData, items[index][0], 0, itemName);
                    itemName[0] = GameLoop.splitLines(itemName[0], '/')[0];
                } else if (items[index][1] == 2) {
                    GameLoop.readVectorValue(loop.itemData, items[index][0] - game.player.itemSlotOffset, 0, itemName);
                    itemName[0] = GameLoop.splitLines(itemName[0], '/')[0];
                } else if (items[index][1] == 1) {
                    GameLoop.readVectorValue(loop.consumableData, items[index][0], 0, itemName);
                    itemName[0] = GameLoop.splitLines(itemName[0], '/')[0];
                } else if (items[index][1] == 0) {
                    GameLoop.readVectorValue(loop.equipData, items[index][0], 0, itemName);
                    itemName[0] = GameLoop.splitLines(itemName[0], '/')[0];
                    // Both prefixes may apply: "+" and the column 8 value go before "Excellent "
                    // with no space, so column 8 at 3 gives "+3Excellent " followed by the name.
                    if (items[index][9] > 0) {
                        itemName[0] = "Excellent " + itemName[0];
                    }
                    if (items[index][8] > 0) {
                        itemName[0] = "+" + items[index][8] + itemName[0];
                    }
                } else if (items[index][1] == 4) {
                    itemName[0] = "Soul";
                } else if (items[index][1] == 5) {
                    itemName[0] = "Gold";
                }
            }
            // The title ends in a full-width colon and a line break, so the description starts on
            // its own line.
            String titleText = itemName[0] + "：\n";

            // description is the second part, or the third for excellent equipment
            short descIndex = itemIndex;
            String[] itemDesc = {""};
            if (items != null && descIndex < items.length) {
                if (items[descIndex][1] == 3) {
                    GameLoop.readVectorValue(loop.materialData, items[descIndex][0], 0, itemDesc);
                    // Taking part 1, or part 2 for excellent equipment, requires the entry to
                    // contain that many '/' separators.
                    itemDesc[0] = GameLoop.splitLines(itemDesc[0], '/')[1];
                } else if (items[descIndex][1] == 2) {
                    GameLoop.readVectorValue(loop.itemData, items[descIndex][0] - game.player.itemSlotOffset, 0, itemDesc);
                    itemDesc[0] = GameLoop.splitLines(itemDesc[0], '/')[1];
                } else if (items[descIndex][1] == 1) {
                    GameLoop.readVectorValue(loop.consumableData, items[descIndex][0], 0, itemDesc);
                    itemDesc[0] = GameLoop.splitLines(itemDesc[0], '/')[1];
                } else if (items[descIndex][1] == 0) {
                    if (items[descIndex][9] > 0) {
                        GameLoop.readVectorValue(loop.equipData, items[descIndex][0], 0, itemDesc);
                        itemDesc[0] = GameLoop.splitLines(itemDesc[0], '/')[2];
                    } else {
                        GameLoop.readVectorValue(loop.equipData, items[descIndex][0], 0, itemDesc);
                        itemDesc[0] = GameLoop.splitLines(itemDesc[0], '/')[1];
                    }
                } else if (items[descIndex][1] == 4) {
                    itemDesc[0] = "Item used for Synthesis";
                } else if (items[descIndex][1] == 5) {
                    itemDesc[0] = "Game Currency";
                }
            }
            // Rebuilt every frame from the current selection and wrapped to 270 px, so it fits
            // inside the 290 px box.
            wrappedLines = GameLoop.wrapText(titleText + itemDesc[0] + details,
                    270, false);

            DialogHelper.of(game).drawTextBox(canvas, GameLoop.screenWidth/2 - 140 + 5, GameLoop.screenHeight/2 - 150 + 5,
                    290, 295, wrappedLines, detailScroll, null, 0x542001, 0x542001, false);

            // Lines fitting in the box, e.g. 290 / 20 = 14 with lineStep 20. The down arrow shows
            // while detailScroll + 14 is below the wrapped line count.
            int visLines = 290 / loop.lineStep;
            if (detailScroll > 0) {
                loop.drawVectorFrame(canvas, loop.tileVectors, GameLoop.screenWidth/2 - 35,
                        GameLoop.screenHeight/2 + 150 - 25, 4, 2, null);
            }
            if (detailScroll + visLines < wrappedLines.length) {
                loop.drawVectorFrame(canvas, loop.tileVectors, GameLoop.screenWidth/2 + 5,
                        GameLoop.screenHeight/2 + 150 - 25, 4, 3, null);
            }

            drawButtons(canvas, GameLoop.screenWidth/2 - 140, GameLoop.screenHeight/2 + 150, 2);
        }

        // close button
        short[] closePos = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 1);
        // The close button's x is mirrored from the right edge of the screen.
        drawButtons(canvas, GameLoop.screenWidth - closePos[0], closePos[1], 4);

        // Clears the repaint request, which handleTouch sets again through bit 0x1.
        game.redrawFlags = 0;
    }

    /**
     * Turns a key action or a packed touch into one action code and applies it. Touch actions come
     * from zones set for the current popup, then from the grid. Every path except closing from the
     * grid ends by resetting layoutFrame to 30 and requesting a repaint.
     */
    final void handleTouch(int action, int touch) {
        if (popup == 2 || popup == 3) {
            // locked during roll/confirm: keys too, so a roll key does not pay again
            action = 0;
        } else {
            loop.clearHits();
            // Refreshes items and itemCount before any hit test, so grid taps and paint use the
            // same list.
            filterItems(5, cursor);
            itemCount = countItems(0);

            if (touch != 0) {
                game.loop.playEffect(53);
                // The touch packs x in the high 16 bits and y in the low 16: 0x00780190 gives tx
                // 120 and ty 400.
                int tx = touch >> 16;
                int ty = touch & 0xFFFF;
                loop.clearTouch();

                loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 0);
                short[] closePos = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 1);
                // The close zone is 140 by 70 px, ends at anchor 1 and maps to -7.
                loop.setZone(1, closePos[0] - 140, closePos[1] - 70, 140, 70, -7);
                action = loop.hitTestZone(tx, ty);

                if (popup == 0) {
                    // single roll button
                    short[] rollPos = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 11);
                    // Roll buttons are 136 by 50 px, centred on anchors 11 and 12 and mapped to 55
                    // and 57.
                    loop.setZone(2, rollPos[0] - 68, rollPos[1] - 25, 136, 50, 55);
                    // triple roll button
                    short[] premPos = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 12);
                    loop.setZone(3, premPos[0] - 68, premPos[1] - 25, 136, 50, 57);

                    short[] gridTL = loop.getPoint(loop.digitSprites, GameLoop.screenWidth/2, GameLoop.screenHeight/2, layoutFrame, 2);
                    action = loop.hitTestZone(tx, ty);

                    // The grid is tested only when no button matched. Its page math is the same as
                    // in paint, with rowGroupStart being the page size.
                    if (action == 0) {
                        byte cols = grid[0];
                        int fullRows = itemCount / cols;
                        int rowCount = fullRows + (itemCount % cols + (cols - 1)) / cols;
                        if (rowCount > grid[1]) rowCount = grid[1];
                        int rowGroup = itemIndex / (rowCount * cols);
                        int rowGroupStart = rowCount * cols;
                        int firstItem = rowGroup * rowGroupStart;

                        int hitIdx = GameLoop.findHitIndex(tx, ty, rowCount, cols,
                                gridTL[0] + 15, gridTL[1] + 15, grid[2], grid[2]);
                        if (hitIdx != -1 && hitIdx + firstItem < itemCount) {
                            // Tapping the selected cell again gives 53 and opens the detail popup,
                            // while tapping another cell only moves the selection. Example: with
                            // itemIndex 27, firstItem is 25, so cell 2 gives 53 and cell 0 moves
                            // the selection to 25.
                            action = (hitIdx + firstItem == itemIndex) ? 53 : action;
                            itemIndex = (short)(hitIdx + firstItem);
                        }
                    }
                } else if (popup == 1) {
                    loop.clearTouch();
                    // In the detail popup, the 75 px corner closes it with -7, and the two 140 px
                    // halves give 50 and 56, which the switch only consumes.
                    loop.setZone(0,
                            GameLoop.screenWidth/2 + 140 - 75, GameLoop.screenHeight/2 + 150 - 75, 75, 75, -7);
                    loop.setZone(1,
                            (GameLoop.screenWidth >> 1) - 140, GameLoop.screenHeight/2 - 150, 140, 300, 50);
                    loop.setZone(2,
                            GameLoop.screenWidth >> 1, GameLoop.screenHeight/2 - 150, 140, 300, 56);
                    action = loop.hitTestZone(tx, ty);
                }
            }
        }

        switch (action) {
            case -7: // close
                switch (popup) {
                    case 0:
                        // Closing from the grid resets the panel and hides its view. The early
                        // return skips the layoutFrame and repaint updates below.
                        game.lotteryActive = false;
                        itemIndex = 0;
                        cursor = 0;
                        close();
                        GameActivity.getInstance().runOnUiThread(new PanelCloser(this));
                        return;
                    case 1:
                        // Closing the detail popup returns to the grid and keeps the selection.
                        popup = 0;
                        break;
                }
                loop.resetInput();
                break;
            case -6:
            case -5:
            case 53: // main action/select
                // The popup opens only from the grid, and only for a selection inside items.
                if (popup == 0 && items != null && itemIndex < items.length) {
                    popup = 1;
                }
                loop.resetInput();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            // These codes only clear input, yet still reach the repaint request below.
            case 50:
            case 52:
            case 54:
            case 56:
                loop.resetInput();
                break;
            case 48:
                loop.resetInput();
                break;

            // single roll
            case 55:
                // Gems are taken before the animation starts. Example: 100 gems buy a single roll
                // leaving 40, but not a triple at 120.
                if (loop.gemCount >= refreshCost) {
                    loop.gemCount -= refreshCost;
                    rollsLeft = 1;
                    popup = 2;
                    animFrame = 0;
                    animTimer = 0;
                    animLimit = 3;
                } else {
                    // With too few gems nothing is charged: a message shows, a purchase request is
                    // made and popup stays 0.
                    DialogHelper.of(game).show("You have consumed all diamonds.", null, 2);
                    game.requestPurchase(2, -1);
                }
                loop.resetInput();
                break;

            // triple roll
            case 57:
                if (loop.gemCount >= premiumCost) {
                    loop.gemCount -= premiumCost;
                    // Same as the single roll, but premiumCost buys three rolls.
                    rollsLeft = 3;
                    popup = 2;
                    animFrame = 0;
                    animTimer = 0;
                    animLimit = 3;
                } else {
                    DialogHelper.of(game).show("You have consumed all diamonds.", null, 2);
                    game.requestPurchase(2, -1);
                }
                loop.resetInput();
                break;
        }

        layoutFrame = 30;
        game.redrawFlags |= 0x1;
    }
}
