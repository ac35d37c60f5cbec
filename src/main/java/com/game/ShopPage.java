/*
 * Shows a shop panel that lists six items, the gem count and a recharge-reward panel, and maps
 * taps and keys to purchases and reward claims. initTexts fills the static text and tier tables,
 * and it must run before paint or any tier check. handleTouch first turns a packed touch into a
 * key value: -7 for close, 53 with itemIndex for an item, 48 for a claim. A switch then acts on
 * that key. Reward progress is kept in the static gemsPaid, tierIndex and allClaimed; the
 * constructor calls RewardConfig.loadRewardState and each claim calls saveRewardState.
 */
package com.game;

import com.obvator.lostKingdom.GameActivity;

import compat.micro.edition.lcdui.Graphics;

public final class ShopPage extends BasePanel
{
	public static int purchaseCount = 0;
	static String[][] descriptions = new String[8][5];
	static String[] titles = new String[8];
	static String[] subtitles = new String[8];

	public static int gemsPaid = 0;
	public static int tierIndex = 0;
	public static boolean allClaimed = false;
	/**
	 * Column 0 is the recharge target that gemsPaid is compared against, and column 1 is the gems
	 * credited on a claim; for example, tier 0 needs 2 and pays 50.
	 */
	static String[][] tiers = new String[6][2];
	protected ConfirmDialog subDialog;

	/**
	 * Integer.parseInt throws NumberFormatException on a null string, so a tier check that runs
	 * before this method fails.
	 */
	public static void initTexts()
	{
		descriptions[3][0] = "立即激活双倍经验,加速您的人物成长，";
		descriptions[4][0] = "获得兑换3万金币，首次点播赠送双倍金钱功能（怪物掉落），让你获取金钱更轻松，";
		descriptions[7][0] = "立即获得打折卡，让你半价购买装备，附魔，药水，精炼石，";
		descriptions[2][0] = "立即获得100钻石币，轻松强化合成修炼，神装人物等你来，";
		descriptions[0][0] = "美女公主已经出现，更多惊险的挑战即将到来，立即开启游戏所有关卡！！";
		descriptions[6][0] = "立即获得开锁技能，开启所有高级宝箱锁，";
		descriptions[1][0] = "角色死亡后原地复活，短时间无敌，赠送3次免费复活，一万金钱，";
		descriptions[5][0] = "立即与契约武器定下誓言，解除所有契约武器的封印，各种地图武器等你来拿，";
		titles[0] = "双倍经验";
		titles[1] = "金钱礼包";
		titles[2] = "惊喜打折";
		titles[3] = "钻石礼包";
		titles[4] = "最强武器";
		titles[5] = "最强防具";
		subtitles[0] = "加速人物升级";
		subtitles[1] = "获得大量金钱";
		subtitles[2] = "半价购买道具";
		subtitles[3] = "使用游戏中超多vip功能";
		subtitles[4] = "获得游戏中最强武器";
		subtitles[5] = "获得最强防具套装";
		tiers[0][0] = "2";
		tiers[1][0] = "4";
		tiers[2][0] = "8";
		tiers[3][0] = "16";
		tiers[4][0] = "30";
		tiers[5][0] = "100";
		tiers[0][1] = "50";
		tiers[1][1] = "100";
		tiers[2][1] = "200";
		tiers[3][1] = "400";
		tiers[4][1] = "800";
		tiers[5][1] = "3000";
	}

	/**
	 * These are layout point indices: items are drawn at 28 to 33 but tapped at 22 to 27, the
	 * recharge panel is at 36, its button at 37 and the gem banner at 42.
	 */
	private int firstItemSlot = 28;

	private int rechargeSlot = 36;

	private int rechargeButtonSlot = 37;

	private int shopItemSlot = 22;

	private int bannerSlot = 42;

	public ShopPage(Game2 game)
	{
		super(game);
		this.loop = game.loop;
		layoutFrame = 9;
		// The visible row count is the span between points 2 and 3, minus 8, divided by the row
		// height of 50, capped at maxRows. A span of 258 gives 250 / 50 = 5.
		int span = layoutSpan(layoutFrame, 2, layoutFrame, 3);
		span -= 8;
		maxRows = 5;
		grid[2] = 50;
		grid[1] = (byte)(span / grid[2]);
		if (grid[1] > maxRows)
		{
			grid[1] = (byte)maxRows;
		}
		RewardConfig.loadRewardState();
	}

	private static boolean hasEnoughGems()
	{
		// Example: gemsPaid 3 at tierIndex 1 (target "4") returns false.
		if (gemsPaid >= Integer.parseInt(tiers[tierIndex][0]))
		{
			return true;
		}
		return false;
	}

	@Override
	final void paint(Graphics painter)
	{
		this.drawBackground(painter, layoutFrame, 0);
		painter.setColor(2296324);
		for (int item = 0; item < 6; ++item)
		{
			short[] itemPos = this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, item + this.firstItemSlot);
			painter.drawString(titles[item], itemPos[0] + 10, itemPos[1], 0);
			painter.drawString(subtitles[item], itemPos[0] + 10, itemPos[1] + GameLoop.font.getLineHeight(), 0);
		}
		short[] bannerPos = this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, this.bannerSlot);
		this.loop.drawVectorFrame(painter, GameLoop.itemVectors, bannerPos[0], bannerPos[1], 9, 66, null);
		this.game.loop.drawScaledText(painter, bannerPos[0] + 25, bannerPos[1] + 2, "" + this.loop.gemCount, null, 14, 10);
		if (!allClaimed)
		{
			short[] rechargePos = this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, this.rechargeSlot);
			this.loop.drawVectorFrame(painter, this.loop.digitSprites, rechargePos[0], rechargePos[1], 28, 1, null);
			// The text block starts half a line above the panel point, and the three lines are
			// stacked one line height apart.
			int textY = rechargePos[1] - GameLoop.font.getLineHeight() / 2;
			painter.drawString(tiers[tierIndex][1] + "钻石", rechargePos[0] + 80, textY, 0);
			painter.drawString("充值目标 " + tiers[tierIndex][0] + "元", rechargePos[0] + 80, textY + GameLoop.font.getLineHeight(), 0);
			painter.drawString("进度 " + gemsPaid + "/" + tiers[tierIndex][0], rechargePos[0] + 80, textY + GameLoop.font.getLineHeight() * 2, 0);
			short[] buttonPos = this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, this.rechargeButtonSlot);
			// The button frame reflects the same hasEnoughGems condition that handleTouch requires
			// before it accepts a claim tap.
			if (!hasEnoughGems())
			{
				this.loop.drawVectorFrame(painter, this.loop.digitSprites, buttonPos[0], buttonPos[1], 28, 2, null);
			}
			else
			{
				this.loop.drawVectorFrame(painter, this.loop.digitSprites, buttonPos[0], buttonPos[1], 25, 9, null);
			}
		}
		else
		{
			short[] rechargePos = this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, this.rechargeSlot);
			String message = "您已领取所有的充值奖励!";
			// When allClaimed is set, this single message replaces the tier panel.
			painter.drawString(message, GameLoop.screenWidth / 4 - GameLoop.font.stringWidth(message) / 2, rechargePos[1], 0);
		}
		short[] closePos = this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 1);
		this.drawButtons(painter, GameLoop.screenWidth - closePos[0], closePos[1], 4);
		this.game.redrawFlags = 0;
	}

	final void handleTouch(int key, int touch)
	{
		this.loop.clearTouch();
		this.loop.clearHits();
		if (touch != 0)
		{
			this.game.loop.playEffect(53);
			// touch position is packed as (x << 16) | y
			int x = touch >> 16;
			int y = touch & 65535;
			this.loop.clearTouch();
			this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 0);
			short[] closePos = this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, 1);
			this.loop.setZone(1, closePos[0] - 140, closePos[1] - 70, 140, 70, -7);
			key = this.loop.hitTestZone(x, y);
			// The loop does not stop at the first match, so the last item whose box contains the
			// tap sets key and itemIndex.
			for (int item = 0; item < 6; ++item)
			{
				short[] itemPos = this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, this.shopItemSlot + item);
				// Skips unless the tap lies strictly inside a 140 by 60 box centred on the item
				// point.
				if (itemPos[0] - 70 >= x || x >= itemPos[0] + 70 || itemPos[1] - 30 >= y || y >= itemPos[1] + 30) continue;
				key = 53;
				this.itemIndex = (short)item;
			}
			short[] buttonPos = this.loop.getPoint(this.loop.digitSprites, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, layoutFrame, this.rechargeButtonSlot);
			// A claimable button tap is checked last, so it overrides a close or item result.
			if (hasEnoughGems() && !allClaimed && buttonPos[0] - 40 < x && x < buttonPos[0] + 40 && buttonPos[1] - 20 < y && y < buttonPos[1] + 20)
			{
				key = 48;
			}
		}
		switch (key)
		{
			case -7: 
			{
				this.close();
				return;
			}
			case -4: 
			case -3: 
			case -2: 
			case -1: 
			case 52: 
			case 54: 
			case 56: 
			case 50: 
			{
				// GameLoop.updateIndex derives the new selection from the key within six entries,
				// and the result is narrowed to byte.
				this.itemIndex = (byte)GameLoop.updateIndex(this.itemIndex, 6, key, 6);
				this.loop.resetInput();
				break;
			}
			case 48: 
			{
				if (!hasEnoughGems() || allClaimed) break;
				// The gem count grows by the tier's column 1; for example, claiming tier 0 adds
				// 50.
				this.loop.gemCount = this.loop.gemCount + Integer.parseInt(tiers[tierIndex][1]);
				// Claiming tier 5 would leave tierIndex at 6, outside tiers. Clamping it back to 5
				// keeps paint and hasEnoughGems indexing a valid row, while allClaimed blocks
				// further claims.
				if (++tierIndex > 5)
				{
					allClaimed = true;
					tierIndex = 5;
				}
				// The dialog is created, written once and dropped, and then the reward state is
				// saved.
				this.subDialog = new ConfirmDialog(this.game);
				this.subDialog.write();
				this.subDialog = null;
				RewardConfig.saveRewardState();
				break;
			}
			case -6: 
			case -5: 
			case 53: 
			{
				// Items 0 to 3 request purchases 3, 4, 7 and 2, subject to their checks; items 4
				// and 5 spend gems directly after a confirmation.
				switch (itemIndex)
				{
					case 0: 
					{
						// attrs[25] is compared against 99, and values above 99 take neither
						// branch, so nothing is shown.
						if (game.player.attrs[25] < 99)
						{
							if (!GameActivity.doubleExp)
							{
								this.game.requestPurchase(3, -1);
							}
							else
							{
								DialogHelper.of(game).show("您已购买双倍经验", null, 2);
							}
						}
						else if (game.player.attrs[25] == 99)
						{
							DialogHelper.of(game).show("Max level reached", null, 2);
						}
						break;
					}
					case 1: 
					{
						// Gold at or above 99999999 shows the refusal instead of the purchase.
						if (game.player.gold < 99999999)
						{
							this.game.requestPurchase(4, -1);
						}
						else
						{
							DialogHelper.of(game).show("You have too much Gold. Unable to complete the purchase", null, 2);
						}
						break;
					}
					case 5:
					{
						String msg = "Do you want to spend200gems to buy the most powerful armor set?";
						if(DialogHelper.of(game).confirm(msg, 0))
						{
							if(loop.gemCount >= 200)
							{
								loop.gemCount -= 200;
								int baseId = 0;
								// The set's base id depends on the chapter; for example, chapter 1
								// gives ids 351 to 354.
								switch(game.chapter)
								{
								case 0:
									baseId = 359;
									break;
								case 1:
									baseId = 351;
									break;
								case 2:
									baseId = 355;
									break;
								}
								// the armor set is four consecutive item ids
								for(int i = 0; i < 4; i++)
								{
									int id = baseId + i;
									// When giveReward returns false, the item becomes a map drop.
									// The entry is id, screen x, screen y, 0, 1, and the position
									// is the player position plus map offset, converted by
									// toScreen.
									if(!game.player.giveReward(id, 0, 1, true, false))
									{
										short[] fullItem = new short[5];
										short[] itemScreenPos = new short[2];
										int x = game.player.attrs[0] + game.map.offsets[0][0];
										int y = game.player.attrs[1] + game.map.offsets[0][1];
										fullItem[0] = (short)id;
										fullItem[3] = 0;
										fullItem[4] = 1;
										game.toScreen(x, y, itemScreenPos);
										fullItem[1] = itemScreenPos[0];
										fullItem[2] = itemScreenPos[1];
										game.map.drops.addElement(fullItem);
									}
								}
								// Saves right after the gems are deducted and the items are
								// granted or dropped.
								loop.autoSave();
							}
							else
							{
								// With too few gems, the message is shown and then the same
								// purchase 2 as item 3 is opened.
								DialogHelper.of(game).show("You have consumed all diamonds.", null, 2);
								game.requestPurchase(2, -1);
							}
						}
						break;
					}
					case 4:
					{
						String msg = "Do you want to spend600gems to purchase the most powerful weapons?";
						if(DialogHelper.of(game).confirm(msg, 0))
						{
							if(loop.gemCount >= 600)
							{
								loop.gemCount -= 600;
								int id = 0;
								switch(game.chapter)
								{
								case 0:
									id = 98;
									break;
								case 1:
									id = 96;
									break;
								case 2:
									id = 97;
									break;
								}
								// Same fallback as the armor set: an item that is not taken is
								// dropped at the player's screen position.
								if(!game.player.giveReward(id, 0, 1, true, false))
								{
									short[] fullItem = new short[5];
									short[] itemScreenPos = new short[2];
									int x = game.player.attrs[0] + game.map.offsets[0][0];
									int y = game.player.attrs[1] + game.map.offsets[0][1];
									fullItem[0] = (short)id;
									fullItem[3] = 0;
									fullItem[4] = 1;
									game.toScreen(x, y, itemScreenPos);
									fullItem[1] = itemScreenPos[0];
									fullItem[2] = itemScreenPos[1];
									game.map.drops.addElement(fullItem);
								}
								loop.autoSave();
							}
							else
							{
								DialogHelper.of(game).show("You have consumed all diamonds.", null, 2);
								game.requestPurchase(2, -1);
							}
						}
						break;
					}
					case 2:
					{
						// When cards[0] is 1 the card is already owned, so only the notice is
						// shown.
						if(loop.cards[0] == 1)
						{
							DialogHelper.of(game).show("Discount card purchased", null, 2);
						}
						else
						{
							game.requestPurchase(7, -1);
						}
						break;
					}
					case 3:
					{
						game.requestPurchase(2, -1);
						break;
					}
				}
				this.loop.resetInput();
				break;
			}
		}
		// Runs after every key except -7, which returns early, and resets the frame and requests a
		// repaint.
		this.layoutFrame = 9;
		this.game.redrawFlags |= 1;
	}

}
