/*
 * Runs the player character. control turns key codes and touch drags into moves, attacks, skill
 * casts and screen changes, and it reads the action codes that pickAction derives from touch
 * zones. draw paints the whole HUD each frame from the same player state. giveReward grants or
 * removes gold, souls, consumables, materials and equipment; useItem, grantRandomItem and
 * resetState all go through it, and it reports to the on-screen log through addMessage and to a
 * three-entry list through pushRecentMessage. addExp and addBonus fill two [current, threshold]
 * gauges, and respawn applies the death penalties and may teleport to the first teleport point.
 * Skill state lives in three places that must agree: skillSlots holds the ids, each skill's
 * columns [2] and [4] mark readiness, and attackDelays holds the per-slot countdowns that control
 * sets and draw turns into cooldown arcs.
 */
package com.game;

import android.graphics.Point;

import com.obvator.lostKingdom.GameActivity;

import java.util.Vector;

import compat.micro.edition.lcdui.Graphics;

/**
 * Player-controlled unit: touch input, HUD drawing, rewards, item use and respawn.
 */
public final class MainScene extends Unit {
    /**
     * Touch areas outlined in red while touch debugging is enabled.
     */
    public static int[][] highlightRects = new int[12][2];
    /**
     * Cooldown counters of the skill slots (0 means ready).
     */
    protected int[] attackDelays = new int[6];
    /**
     * Read by control. While targetSlot is not -1 and pendingSlot is -1, a touch drag is read as a
     * joystick direction. Otherwise a touch gives no direction and control passes a direction of
     * 0.
     */
    public byte targetSlot = -1;
    /**
     * While this is not -1 and a touch is active, control replaces the key with the attack code 53
     * and sets game.attackPressed, so draw shows the pressed attack button.
     */
    public byte pendingSlot = -1;
    /**
     * A key code waiting to be replayed. On the next touched frame control uses it instead of the
     * touch direction, then resets it to -1, so each queued code is used once.
     */
    public byte queuedSlot = -1;
    public byte mode = 0;
    public byte cursorX = 0, cursorY = 0, cursorZ = 0;
    protected Vector equipList = new Vector<>();
    protected Vector questList = new Vector<>();

    /**
     * The three most recent reward notices from server grants, oldest first, kept by
     * pushRecentMessage. An empty string marks a free entry, so the entries must never be null.
     */
    String[] recentMessages;
    /**
     * Column count of bossTable, fixed at 13 in the constructor.
     */
    protected final byte maxEnemies;
    protected short[][] bossTable;
    protected short hitTimer;
    protected short rechargeLevel;
    /**
     * Progress gauges as [current, threshold].
     */
    protected int[] expGauge, bonusGauge;
    /**
     * A flat list of pairs: a message String at each even index, followed by an int[]{y, colour}
     * at the next odd index. addMessage appends both halves together, and draw reads only the
     * first pair, so code that removes entries must remove them two at a time.
     */
    protected Vector messageLog;
    /**
     * giveReward caps it at 99999999. respawn removes 10% of it, and the return button in control
     * spends 50 gold per player level.
     */
    protected int gold;
    /**
     * Has its own 99999999 cap in giveReward type 8. Losses go through the same method with a
     * negative value.
     */
    protected int soulCount;
    /**
     * addExp adds one per level gained. While it is above zero, draw blinks the skill icon even
     * when no unlearned skill is available.
     */
    protected short skillPoints;
    protected short[] cooldowns;
    protected int[] buffs;

    /**
     * When true, draw returns at once and paints nothing, not even the HUD frame.
     */
    protected boolean noDraw;

    protected short maxFrameLimit;

    /**
     * Rows of [row index, kind, count, data column, data column]. Kind 1 rows are indexed by
     * consumable id, and kind 2 rows start at itemSlotOffset. draw sums the counts of rows 0-3 and
     * rows 4-7 for the two potion buttons, and giveReward keeps every count at or below 99.
     */
    protected short[][] itemSlots;
    /**
     * Material rows laid out like itemSlots, with kind 3, indexed by material id and filled only
     * by giveReward type 7.
     */
    protected short[][] materialSlots;
    protected short[][] storageSlots;
    protected short storageCount;
    protected short[][] shopSlots;
    protected short shopCount;
    protected short[][] rewardSlots;
    protected short rewardCount;
    /** Lottery weights: [i][2] of prize row i. */
    protected short[][] rewardTable;
    /** Worn rows 0-8 and pet gear 10-13, laid out like equipList rows. */
    protected short[][] equipment = new short[14][13];
    protected short[][] gemList, enchantList, refineList;
    protected short gemCount, enchantCount, refineCount;
    /** consumableData rows of socket gem 1 and enchant stone 1. */
    protected short gemOffset, enchantOffset;
    protected short[] bonusStats = new short[5];
    protected Vector[] avatarSprites;
    protected boolean isSaving, inDialog, isLoading;
    /**
     * Offset of the type 5 items inside {@link #itemSlots}.
     */
    protected short itemSlotOffset;
    protected short slotLimit;
    protected short[][] skillTable;
    protected short[][] effectTable;
    /**
     * respawn creates it only to call saveNow and then sets it back to null, so it is null between
     * deaths.
     */
    protected ConfirmDialog respawnFlow;
    /**
     * Six skill ids, with -1 for an empty slot. Slots 0-3 fire on keys 49, 51, 55 and 57, and slot
     * 4 fires on key 42. draw shows buttons for slots 0-2 only, while control refreshes readiness
     * for all six.
     */
    protected byte[] skillSlots;
    /**
     * Read in control's attack block. When it is set while an attack animation is in its last four
     * frames, the combo step state[12] advances once and the flag is cleared.
     */
    protected boolean showingMenu;
    /**
     * grantRandomItem passes this value as the stack size to giveReward.
     */
    protected byte pendingRank;
    /**
     * Category filter for grantRandomItem. The tens digit of an item's category must match it, and
     * a units digit of 0 accepts every subtype of that tens group.
     */
    protected short pendingItemType;
    protected byte pendingFlag;
    Unit linkedUnit;
    protected String titleText;
    protected String subtitleText;
    protected short hitCount;
    /**
     * control counts it down once per call. When it reaches zero, control clears game.hitFlash.
     */
    protected byte hitFlashTimer;
    protected short energyMax;
    protected byte energyRate;
    protected byte selectedBuff;
    protected byte buffCount;
    protected byte teleportSlot;
    protected short comboCount;
    protected short[] comboX;
    protected short[] comboY;
    protected short comboIndex;
    protected short[] comboTimes;
    protected boolean comboActive;
    /**
     * Shown in the HUD next to "@" only when positive, right-aligned by digit count.
     */
    protected short lives;
    protected byte upgradeStep;
    /**
     * Starts at 10. Key 48 refuses to toggle flight and shows a notice while this value still
     * equals 10.
     */
    protected short upgradeLevel;
    protected short upgradeMax;
    protected boolean shieldOn;
    protected short shieldTime;
    protected boolean hasteOn;
    protected short hasteTime;
    protected boolean rageOn;
    protected short rageTime;
    protected boolean guardOn;
    protected short guardTime;
    protected boolean regenOn;
    protected short regenTime;
    protected boolean luckOn;
    protected short luckTime;
    protected boolean focusOn;
    protected short focusTime;
    protected boolean blessOn;
    protected short blessTime;
    protected byte reviveCount;
    protected boolean reviving;
    protected final short maxLevel;
    protected final short maxBonusLevel;
    /**
     * Rows of [map id, x, y, flag]; the four values go straight to mapNav.teleport. Row 0 is the
     * destination for both respawn and the return button, so reordering rows changes where the
     * player is sent.
     */
    protected byte[][] teleportPoints;
    protected byte tutorialStep;
    protected boolean tutorialShown;
    protected boolean tutorialDone;
    protected short cameraTimer;
    /**
     * Joystick centre that draw rewrites each frame when fast mode is off. It starts as {0, 0}.
     */
    short[] camera;
    /**
     * Fixed once in the constructor: 200 when the screen height hint exceeds 600, and 120
     * otherwise.
     */
    final short screenHalf;
    /**
     * The GameLoop that game.loop referenced at construction. It is used for drawing and for the
     * touch zones that pickAction and control register and clear.
     */
    private GameLoop uiRenderer;

    /**
     * Creates the player unit.
     * @param game reference to the main game engine
     */
    public MainScene(Game2 game) {
        super(game);
        // Must be assigned before the next line, because bossTable takes its column count from it.
        this.maxEnemies = 13;
        this.bossTable = new short[8][this.maxEnemies];

        this.hitTimer = 8;
        this.rechargeLevel = 35;
        this.hitCount = 0;

        // expGauge is the experience gauge that drives levels in addExp. bonusGauge is the
        // bonus-level gauge used by addBonus. resetState restores both to these starting values.
        this.expGauge = new int[]{0, 100};
        this.bonusGauge = new int[]{0, 50};
        this.messageLog = new Vector<>();
        this.gold = 0;
        this.soulCount = 0;
        this.skillPoints = 0;
        this.cooldowns = new short[5];
        this.buffs = new int[6];
        this.hitFlashTimer = 0;
        this.energyMax = 600;
        this.energyRate = 50;
        this.selectedBuff = -1;
        this.buffCount = 0;
        this.teleportSlot = 0;
        this.comboCount = 0;
        this.comboX = new short[4];
        this.comboY = new short[4];
        this.comboIndex = 0;
        this.comboTimes = new short[4];
        this.comboActive = false;
        this.noDraw = false;
        this.lives = 0;
        this.upgradeStep = 0;
        this.upgradeLevel = 10;
        this.upgradeMax = 3;
        this.shieldOn = false;
        this.shieldTime = 0;
        this.hasteOn = false;
        this.hasteTime = 0;
        this.rageOn = false;
        this.rageTime = 0;
        this.guardOn = false;
        this.guardTime = 0;
        this.regenOn = false;
        this.regenTime = 0;
        this.luckOn = false;
        this.luckTime = 0;
        this.focusOn = false;
        this.focusTime = 0;
        this.blessOn = false;
        this.blessTime = 0;
        this.reviveCount = 0;
        this.reviving = false;
        this.maxLevel = 99;
        this.maxBonusLevel = 10;
        // Both points start with column 3 equal to 1. unlockTeleport matches rows on column 0
        // only.
        this.teleportPoints = new byte[][]{{68, 11, 10, 1}, {112, 7, 14, 1}};
        this.tutorialStep = 0;
        this.tutorialShown = false;
        this.tutorialDone = false;
        // Three empty strings mark every entry of pushRecentMessage's list as free. Replacing them
        // with null would make its equals calls throw.
        this.recentMessages = new String[]{"", "", ""};
        this.cameraTimer = 0;
        this.camera = new short[2];
        // Derived from the height hint only here, so a later change to the hint does not move
        // anything that reads screenHalf.
        this.screenHalf = (short) (GameLoop.screenHeightHint > 600 ? 200 : 120);
        this.uiRenderer = game.loop;
        this.maxFrameLimit = 32000;
        // Runs last, so it sees every field above with its starting value.
        this.setup(true);
    }

    final void unlockTeleport(int mapId) {
        // Only the first row whose map id matches is changed, and teleportSlot records that row's
        // index. For example, mapId 112 sets row 1's flag to 1 and teleportSlot to 1, while mapId
        // 5 matches no row and returns after the loop with nothing changed.
        for (int index = 0; index < this.teleportPoints.length; ++index) {
            // Column 0 is matched against mapId. Column 3 set to 1 is passed on as the fourth argument
            // of teleport. An unknown mapId changes nothing.
            if (mapId == this.teleportPoints[index][0]) {
                this.teleportPoints[index][3] = (byte) 1;
                this.teleportSlot = (byte) index;
                return;
            }
        }

    }

    private static boolean isSafeAction (byte action) {
        // These are the action states from which a direction key may start or turn movement.
        // control uses 0 and 12 as resting actions and 1 and 11 as walking ones; the second of
        // each pair is the fly-mode variant. Any other state, such as attack action 3, makes
        // direction keys give moveDirection -1.
        return action == 0 || action == 1 || action == 11 || action == 12;
    }

    /**
     * Checks whether the player owns enough gold or items.
     * @return true if the requirement is met
     */
    static boolean ownsEnough (int itemCategory, int itemSlot, int quantityOffset) {
        // Category 0 counts gold in hundreds, so a quantityOffset of 3 needs 300 gold. Categories
        // 1 and 2 count the slot with different countItem flags. Any other category adds
        // itemSlotOffset to reach the type 5 rows. The method reads the static game and its
        // player, not the instance it is called on.
        return itemCategory == 0
                ? game.player.gold >= quantityOffset * 100
                : (itemCategory == 1
                ? game.countItem(itemSlot, true, true) >= quantityOffset
                : (itemCategory == 2
                ? game.countItem(itemSlot, false, false) >= quantityOffset
                : game.countItem(game.player.itemSlotOffset + itemSlot, false, false) >= quantityOffset));
    }

    final void draw(Graphics graphics) {
        // Nothing is drawn until the unit's frames are loaded, or while noDraw is set.
        if (this.frames != null && !this.noDraw) {
            if (GameLoop.isDebug()) {
                for (int index = 0; index < highlightRects.length; ++index) {
                    graphics.setColor(16711680);
                    graphics.drawRect(highlightRects[index][0], highlightRects[index][1], 54, 54);
                }
            }

            // Anchor frames go at the four screen corners: (0,0), (0,height), (width,0) and
            // (width,height). At the top-right corner frame 12 is drawn in both branches, and
            // frame 14 is added only when the game is unlocked.
            this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, 0, 0, 0, -1, null);
            this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, 0, GameLoop.screenHeight, 0, -1, null);
            if (GameActivity.unlocked) {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, GameLoop.screenWidth, 0, 0, 12, null);
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, GameLoop.screenWidth, 0, 0, 14, null);
            } else {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, GameLoop.screenWidth, 0, 0, 12, null);
            }

            if (this.game.extraButtonVisible) {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, GameLoop.screenWidth, 0, 0, 13, null);
            }

            this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, GameLoop.screenWidth, GameLoop.screenHeight, 0, -1, null);

            // In fast mode the game draws its own controls. Otherwise the joystick goes at point
            // 7, resolved from the screen centre with wrapCoords, and that point is kept in camera
            // for later reads.
            if (com.obvator.lostKingdom.GameThread.settings.fastMode) {
                this.game.drawControls(graphics);
            } else {
                this.camera = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, 0, 7, this.uiRenderer.wrapCoords);
                this.game.drawJoystick(graphics, this.camera[0], this.camera[1]);
            }

            short[] pos = this.uiRenderer.getPoint(GameLoop.itemVectors, 0, 0, 0, 8);
            // Frame 16 is drawn for class index 2 and frame 15 for every other class.
            this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], pos[1], 1, (this.game.classIndex == 2 ? 1 : 0) + 15, null);

            // HP, MP and experience bars, each 134 pixels wide when full
            short[] hpPos = this.uiRenderer.getPoint(GameLoop.itemVectors, 0, 0, 0, 0);
            // Each bar is a clipped fill with an unclipped frame drawn over it. The fill width is
            // current * 134 / max with integer division. For example, 50 of 200 HP gives 33
            // pixels, so the clip runs from x to x+33 and 15 pixels down.
            int width = this.stats[0] * 134 / this.stats[1];
            short[] hpClip = new short[]{hpPos[0], hpPos[1], (short) (width + hpPos[0]), (short) (hpPos[1] + 15)};
            this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, hpPos[0], hpPos[1], 1, 0, hpClip);
            this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, hpPos[0], hpPos[1], 1, 12, null);
            short[] mpPos = this.uiRenderer.getPoint(GameLoop.itemVectors, 0, 0, 0, 1);
            // The MP bar uses the same scale, with attrs[4] as the current value and attrs[6] as
            // the maximum, the same pair useItem raises and caps.
            width = this.attrs[4] * 134 / this.attrs[6];
            short[] mpClip = new short[]{mpPos[0], mpPos[1], (short) (width + mpPos[0]), (short) (mpPos[1] + 15)};
            this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, mpPos[0], mpPos[1], 1, 1, mpClip);
            this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, mpPos[0], mpPos[1], 1, 13, null);
            short[] expPos = this.uiRenderer.getPoint(GameLoop.itemVectors, 0, 0, 0, 2);
            // The experience fill uses the expGauge pair. After resetState that pair is {0, 100},
            // which gives a width of 0 and an empty bar.
            width = this.expGauge[0] * 134 / this.expGauge[1];
            short[] expClip = new short[]{expPos[0], expPos[1], (short) (width + expPos[0]), (short) (expPos[1] + 15)};
            this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, expPos[0], expPos[1], 1, 2, expClip);
            this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, expPos[0], expPos[1], 1, 14, null);

            pos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth, GameLoop.screenHeight, 0, 3);
            // A lit skill slot gets frames 23 and 25, an unlit one gets frame 22. The bouncing
            // marker for lit slots is drawn later, after the skill icons, so it stays on top.
            if (this.game.firstSkillLit) {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], pos[1], 1, 23, null);
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], pos[1], 1, 25, null);
            } else {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], pos[1], 1, 22, null);
            }

            pos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth, GameLoop.screenHeight, 0, 4);
            if (this.game.secondSkillLit) {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], pos[1], 1, 23, null);
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], pos[1], 1, 25, null);
            } else {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], pos[1], 1, 22, null);
            }

            pos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth, GameLoop.screenHeight, 0, 5);
            if (this.game.thirdSkillLit) {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], pos[1], 1, 23, null);
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], pos[1], 1, 25, null);
            } else {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], pos[1], 1, 22, null);
            }

            pos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth, GameLoop.screenHeight, 0, 6);
            // control clears attackPressed at the start of every call and sets it only on the
            // touch attack path. The pressed frame 9 therefore reflects the latest control call.
            if (this.game.attackPressed) {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], pos[1], 1, 9, null);
            } else {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], pos[1], 1, 8, null);
            }

            pos = this.uiRenderer.getPoint(GameLoop.itemVectors, 0, 0, 0, 9);
            short levelX = pos[0];
            short levelY = pos[1];
            // attrs[25] holds the player level, the value addExp raises and the return button uses
            // for its price.
            String levelText = "" + this.game.player.attrs[25];
            this.game.loop.drawScaledText(graphics, levelX, levelY, levelText, null, 10, 16);

            short[] statusPos = this.uiRenderer.getPoint(GameLoop.itemVectors, 0, 0, 0, 18);
            this.uiRenderer.drawVectorFrame(graphics, this.uiRenderer.digitSprites, statusPos[0], statusPos[1], 19, 10, null);
            this.uiRenderer.drawVectorFrame(graphics, this.uiRenderer.digitSprites, statusPos[0], statusPos[1], 19, 1, null);
            // Poison, burn and freeze or stun share one spot 50 pixels below point 18, so when
            // several are active the later icon covers the earlier one. ticks/5 % 2 alternates
            // frames 46 and 47 every five ticks.
            if (this.poisonTimer > 0) {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, statusPos[0], statusPos[1] + 50, 1, 43, null);
                int blink = this.game.ticks[0] / 5 % 2;
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, statusPos[0], statusPos[1] + 50, 1, blink + 46, null);
            }

            if (this.burnTimer > 0) {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, statusPos[0], statusPos[1] + 50, 1, 44, null);
                int blink = this.game.ticks[0] / 5 % 2;
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, statusPos[0], statusPos[1] + 50, 1, blink + 46, null);
            }

            if (this.freezeTimer > 0 || this.stunTimer > 0) {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, statusPos[0], statusPos[1] + 50, 1, 45, null);
                int blink = this.game.ticks[0] / 5 % 2;
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, statusPos[0], statusPos[1] + 50, 1, blink + 46, null);
            }

            pos = this.uiRenderer.getPoint(GameLoop.itemVectors, 0, 0, 0, 16);
            if (this.game.returnEnabled) {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], pos[1], 1, 42, null);
            }

            pos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth, 0, 0, 15);
            if (this.game.shopEnabled) {
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], pos[1], 1, 51, null);
            }

            pos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth, 0, 0, 17);
            // Blink the skill icon when an unlearned skill is available at the current level
            boolean skillAvailable = false;
            // Twelve skills are checked. Indexes 0-5 are the class's own six skills (classIndex*6
            // + index), and indexes 6-11 map to the shared skills 18-23. Each level is read from
            // player.skills[skillIndex + 21][1]. For example, classIndex 1 with index 2 gives
            // skill 8 in row 29, and index 7 gives skill 19 in row 40. Any skill still at level 0
            // whose needed level is reached marks the icon.
            for (int index = 0; index < 12; ++index) {
                int skillIndex;
                if (index < 6) {
                    skillIndex = this.game.classIndex * 6 + index;
                } else {
                    skillIndex = index + 12;
                }

                if (this.game.player.skills[skillIndex + 21][1] == 0 && this.game.skillLevelNeeded(skillIndex) <= this.game.player.attrs[25]) {
                    skillAvailable = true;
                }
            }

            if (this.skillPoints > 0 || skillAvailable) {
                // ticks/5 % 3 cycles frames 39, 40 and 41, showing each for five ticks.
                int blink = this.game.ticks[0] / 5 % 3;
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], pos[1], 1, blink + 39, null);
            }
            graphics.setColor(1827328);
            if (this.game.timerVisible) {
                // 1200 ticks make a minute and 20 ticks a second. For example, 1500 ticks shows
                // "01:15", because 1500/1200 = 1 and 300/20 = 15. Both fields are padded to two
                // digits by prefixing "0" below 10.
                int minutes = this.game.timerTicks / 1200;
                if (minutes < 10) {
                    this.game.loop.drawScaledText(graphics, GameLoop.screenWidth - 88, 20, "0" + minutes, null, 7, 35);
                } else {
                    this.game.loop.drawScaledText(graphics, GameLoop.screenWidth - 88, 20, "" + minutes, null, 7, 35);
                }

                this.game.loop.drawScaledText(graphics, GameLoop.screenWidth - 49, 20, ":", null, 7, 35);
                int seconds = this.game.timerTicks % 1200 / 20;
                if (seconds < 10) {
                    this.game.loop.drawScaledText(graphics, GameLoop.screenWidth - 75 + 35, 20, "0" + seconds, null, 7, 35);
                } else {
                    this.game.loop.drawScaledText(graphics, GameLoop.screenWidth - 75 + 35, 20, "" + seconds, null, 7, 35);
                }
            }

            int fontHeight = GameLoop.font.getLineHeight();
            // The count is right-aligned against the "@" by moving left 35 pixels per digit. For
            // example, 7 lives starts 35 pixels to the left and 250 lives starts 105 pixels to the
            // left.
            if (this.lives > 0) {
                this.game.loop.drawScaledText(graphics, GameLoop.screenWidth - 70, fontHeight + 160, "@", null, 7, 35);
                if (this.lives < 10) {
                    this.game.loop.drawScaledText(graphics, GameLoop.screenWidth - 70 - 35, fontHeight + 160, "" + this.lives, null, 7, 35);
                } else if (this.lives < 100) {
                    this.game.loop.drawScaledText(graphics, GameLoop.screenWidth - 70 - 70, fontHeight + 160, "" + this.lives, null, 7, 35);
                } else if (this.lives < 1000) {
                    this.game.loop.drawScaledText(graphics, GameLoop.screenWidth - 70 - 105, fontHeight + 160, "" + this.lives, null, 7, 35);
                } else {
                    this.game.loop.drawScaledText(graphics, GameLoop.screenWidth - 70 - 140, fontHeight + 160, "" + this.lives, null, 7, 35);
                }
            }

            // Potion buttons with their cooldown overlay and stock count
            for (int slot = 0; slot < 2; ++slot) {
                short[] potionPos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth, GameLoop.screenHeight, 0, slot + 10);
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, potionPos[0] - 6, potionPos[1] - 6, 1, 48, null);
                // The cooldown overlay clip starts cooldown*49/50 pixels below the top of the
                // 50-pixel icon. At 50, the value useItem sets, the clip begins 49 pixels down and
                // only one row shows. The icon fills back in as the counter falls to 0, and at 0
                // it is drawn unclipped.
                if (slot == 0) {
                    if (this.hpPotionCooldown == 0) {
                        this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, potionPos[0] - 6, potionPos[1] - 6, 1, 49, null);
                    } else {
                        int offset = this.hpPotionCooldown * 49 / 50;
                        short[] clip = new short[]{(short) (potionPos[0] - 6 - 16), (short) (offset + (potionPos[1] - 6 - 25)), (short) (potionPos[0] - 6 + 16), (short) (potionPos[1] - 6 + 25)};
                        this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, potionPos[0] - 6, potionPos[1] - 6, 1, 49, clip);
                    }
                } else if (slot == 1) {
                    if (this.mpPotionCooldown == 0) {
                        this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, potionPos[0] - 6, potionPos[1] - 6, 1, 50, null);
                    } else {
                        int offset = this.mpPotionCooldown * 49 / 50;
                        short[] clip = new short[]{(short) (potionPos[0] - 6 - 16), (short) (offset + (potionPos[1] - 6 - 25)), (short) (potionPos[0] - 6 + 16), (short) (potionPos[1] - 6 + 25)};
                        this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, potionPos[0] - 6, potionPos[1] - 6, 1, 50, clip);
                    }
                }

                // A button's stock is the sum of the count column over four rows: rows 0-3 for the
                // first button and rows 4-7 for the second. resetState seeds rows 0 and 4.
                short total = 0;

                for (int index = 0; index < 4; ++index) {
                    total += this.itemSlots[slot * 4 + index][2];
                }

                // The number is right-aligned by shifting 8 pixels per missing digit. For example,
                // 5 is drawn 16 pixels to the right and 42 is drawn 8 pixels to the right.
                if (total > 99) {
                    this.game.loop.drawScaledText(graphics, potionPos[0] + 2, potionPos[1] + 0, "" + total, null, 10, 16);
                } else if (total > 9) {
                    this.game.loop.drawScaledText(graphics, potionPos[0] + 2 + 8, potionPos[1] + 0, "" + total, null, 10, 16);
                } else {
                    this.game.loop.drawScaledText(graphics, potionPos[0] + 2 + 16, potionPos[1] + 0, "" + total, null, 10, 16);
                }
            }

            // Skill buttons with MP shortage mark and cooldown arc
            for (int slot = 0; slot < 3; ++slot) {
                short[] skillPos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth, GameLoop.screenHeight, 0, slot + 3);
                // Empty slots (-1) get neither an icon nor a cooldown arc.
                if (this.skillSlots[slot] >= 0) {
                    this.game.loop.drawVectorFrame(graphics, GameLoop.itemVectors, skillPos[0] + 0, skillPos[1] + 1, 8, this.skillSlots[slot], null);
                    // Frame 21 marks a skill that costs more MP than the player has. It uses the
                    // same getSkillCost that gates the cast in control.
                    if (this.attrs[4] < this.getSkillCost(this.skillSlots[slot])) {
                        this.game.loop.drawVectorFrame(graphics, GameLoop.itemVectors, skillPos[0], skillPos[1], 8, 21, null);
                    }

                    // A skill is cooling while its ready counter [4] is below its base delay [2].
                    // control sets [4] to 0 on a cast and copies [2] back once the slot's
                    // attackDelays reaches 0.
                    if (this.skills[this.skillSlots[slot]][4] < this.skills[this.skillSlots[slot]][2]) {
                        int elapsed = this.attackDelays[slot] * 40 * 360;
                        byte baseDelay = this.skills[this.skillSlots[slot]][2];
                        int reduction;
                        if (isSpecialSkill(this.skillSlots[slot])) {
                            int bonusIndex = Game2.cooldownSkillIndex(this.skillSlots[slot]);
                            reduction = Game2.skillBonus(bonusIndex, this.game.player.skills[Game2.cooldownSkillIndex(this.skillSlots[slot])][1], 0);
                        } else {
                            reduction = 0;
                        }

                        // The arc angle is the remaining share of 360 degrees. A cast sets
                        // attackDelays to (delay - reduction) * 1000 / 40. With a delay of 5 and
                        // no reduction, the counter starts at 125, giving 125*40*360/5000 = 360.
                        // At 62 the arc is 178 degrees, and it shrinks to 0.
                        int angle = elapsed / ((baseDelay - reduction) * 1000);
                        graphics.setColor(1973790);
                        graphics.drawCooldownArc(skillPos[0] - 23 - 4, skillPos[1] - 23 - 4, angle);
                    }
                }
            }

            pos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth, GameLoop.screenHeight, 0, 3);
            if (this.game.firstSkillLit) {
                // ticks % 10 + 1 moves frame 26 down by 1 to 10 pixels in a repeating sawtooth
                // over the lit slot.
                int bounce = this.game.ticks[0] % 10 + 1;
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], bounce + pos[1], 1, 26, null);
            }

            pos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth, GameLoop.screenHeight, 0, 4);
            if (this.game.secondSkillLit) {
                int bounce = this.game.ticks[0] % 10 + 1;
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], bounce + pos[1], 1, 26, null);
            }

            pos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth, GameLoop.screenHeight, 0, 5);
            if (this.game.thirdSkillLit) {
                int bounce = this.game.ticks[0] % 10 + 1;
                this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, pos[0], bounce + pos[1], 1, 26, null);
            }

            if (!this.game.bubbleVisible) {
                // Only the first stored message is drawn, because the loop breaks at index 1. Its
                // background frame sits centred at y 290, and the text is vertically centred in a
                // 30-pixel band there.
                for (int index = 0; index < this.messageLog.size() / 2; ++index) {
                    if (index == 0) {
                        this.uiRenderer.drawVectorFrame(graphics, GameLoop.itemVectors, GameLoop.screenWidth / 2, 290, 1, 3, null);
                    }

                    if (index > 0) {
                        break;
                    }

                    // addMessage gives the first message the y value screenHeight - 30, so it
                    // passes this test. Entries stored later get larger y values and would not.
                    if (((int[]) this.messageLog.elementAt(index * 2 + 1))[0] <= GameLoop.screenHeight - 30) {
                        GameLoop.drawOutlinedText(this.messageLog.elementAt(index * 2).toString(), GameLoop.screenWidth / 2, (30 - GameLoop.font.getLineHeight()) / 2 + 290, graphics);
                    }
                }
            }

            // Clipped frames above may leave a clip rectangle set. Restoring the full screen keeps
            // later drawing in the frame unclipped.
            graphics.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        }
    }

    /**
     * Adds points to the bonus gauge and raises the bonus level (up to 10) when it fills.
     * @param exp amount to add
     */
    public final void addBonus(int exp) {
        // For example, with the gauge at {0, 50} and bonus level 0, adding 60 raises the level to
        // 1 and leaves {10, 150}, because each new threshold grows by the new level times 100. One
        // call raises at most one level. Reaching level 10, or already being there, pins the gauge
        // at its threshold so the bar reads full.
        this.bonusGauge[0] += exp;
        if (this.bonusGauge[0] >= this.bonusGauge[1]) {
            if (this.game.bonusLevel < 10) {
                ++this.game.bonusLevel;
                if (this.game.bonusLevel != 10) {
                    this.bonusGauge[0] -= this.bonusGauge[1];
                    this.bonusGauge[1] = this.bonusGauge[1] + this.game.bonusLevel * 100;
                } else {
                    this.bonusGauge[0] = this.bonusGauge[1];
                }
            } else {
                this.bonusGauge[0] = this.bonusGauge[1];
            }
        }

    }

    /**
     * Adds a status message to the HUD message log.
     * @param message text to display
     */
    private void addMessage(String message) {
        // Hides the speech bubble, because draw shows the message log only while the bubble is
        // hidden.
        this.game.bubbleVisible = false;
        // A new entry is skipped when the newest stored message already equals labels[39], the
        // text giveReward shows when there is no room, so repeated failures do not stack. With
        // fewer than two elements there is no newest message to compare, and the entry is added.
        if (this.messageLog.size() <= 1 || !this.game.labels[39].equals(this.messageLog.elementAt(this.messageLog.size() - 2).toString())) {
            // The y value starts at screenHeight - 30 and grows by one lineStep for each pair
            // already stored. The colour stays fixed for every entry.
            int[] textSpec = new int[]{GameLoop.screenHeight - 30 + this.messageLog.size() / 2 * this.uiRenderer.lineStep, 0xffffff};
            this.messageLog.addElement(message);
            this.messageLog.addElement(textSpec);
        }

    }

    /**
     * Intentionally does nothing.
     */
    static void reset() {
    }

    /**
     * Adds experience and levels the player up while the threshold is reached.
     * @param amount experience to add
     * @param showMsg when false the amount is doubled if the double experience bonus is active
     */
    public final void addExp(int amount, boolean showMsg) {
        if (!showMsg) {
            if (GameActivity.doubleExp) {
                this.expGauge[0] += amount * 2;
            } else {
                this.expGauge[0] += amount;
            }
        } else {
            this.expGauge[0] += amount;
        }

        // A loop, so one large gain can raise several levels. For example, at level 1 with {90,
        // 100}, adding 30 gives 120: 100 is subtracted and the threshold becomes 100 + 1*1 + 100 =
        // 201, leaving {20, 201} at level 2. The square uses the level read before applyLevel
        // raises it.
        while (this.expGauge[0] >= this.expGauge[1]) {
            short level = this.attrs[25];
            if (level < 99) {
                this.expGauge[0] -= this.expGauge[1];
                this.expGauge[1] = this.expGauge[1] + this.attrs[25] * this.attrs[25] + 100;
                // applyLevel raises attrs[25] first. The skill point and message follow it, so the
                // message shows the new level.
                this.applyLevel(this.attrs[25] + 1, 1, true);
                // Resets state[47] to the number of frames in frame list 1 of the player's group.
                this.state[47] = (byte) this.game.loop.groupFrames[this.game.playerIndex[0][1]][1].length;
                this.game.player.skillPoints++;
                this.addMessage(this.game.labels[99] + this.attrs[25]);
                continue;
            }
            // At level 99 the surplus is dropped and the gauge is set to 0. That ends the loop as
            // long as the threshold is above zero.
            this.expGauge[0] = 0;
        }

    }

    /**
     * Grants or removes gold (type 4), items (5, 6), materials (7), souls (8) or equipment (other types).
     * @return false if the inventory has no room for the reward
     */
    final boolean giveReward(int value, int type, int amount, boolean showDetail, boolean fromServer) {
        // result stays false and is returned only by the early exits for a full inventory. Every
        // other path returns true, including stacks that were capped at 99 and equipment removals
        // that found no match.
        boolean result = false;
        String[] name = {""};
        if (type == 4) {
            // A negative value takes gold away. The balance is capped at 99999999 here but has no
            // floor in this method.
            this.gold += value;
            if (this.gold > 99999999) {
                this.gold = 99999999;
            }

            if (value < 0) {
                if (showDetail) {
                    this.addMessage("Lose" + this.game.labels[41] + -value);
                }
            } else {
                if (showDetail) {
                    this.addMessage("Obtain " + this.game.labels[41] + " " + value);
                }

                if (fromServer) {
                    this.pushRecentMessage("Obtain " + this.game.labels[41] + " " + value);
                }
            }

            // Achievement checks 5 to 9 run after every gold change, whether it was a gain or a
            // loss.
            this.game.checkAchievement(5);
            this.game.checkAchievement(6);
            this.game.checkAchievement(7);
            this.game.checkAchievement(8);
            this.game.checkAchievement(9);
        } else if (type == 5) {
            // Type 5 items live at row itemSlotOffset + value. A stack that would pass 99 is set
            // to 99 and reported as full, without the room check below.
            if (this.itemSlots[this.game.player.itemSlotOffset + value][2] + amount > 99) {
                this.itemSlots[this.game.player.itemSlotOffset + value][2] = 99;
                if (showDetail) {
                    this.addMessage(this.game.labels[40]);
                }

                if (fromServer) {
                    this.pushRecentMessage("You have reached the maximum number of items. Unable to obtain");
                }
            } else {
                int slot = this.game.player.itemSlotOffset + value;
                // hasRoom is asked with item data column 2, the same value stored in column 3 of
                // the row just below.
                if (!this.game.inventory.hasRoom(slot, GameLoop.readVectorValue(this.uiRenderer.itemData, value, 2, null), amount, false)) {
                    if (showDetail) {
                        this.addMessage(this.game.labels[39]);
                    }

                    return result;
                }

                // Row layout: [0] the row's own index, [1] kind 2, [2] count, [3] item data column
                // 2, [4] item data column 6. The amount is added to the count, so a negative
                // amount removes items.
                this.itemSlots[this.game.player.itemSlotOffset + value][0] = (short) (this.game.player.itemSlotOffset + value);
                this.itemSlots[this.game.player.itemSlotOffset + value][1] = 2;
                this.itemSlots[this.game.player.itemSlotOffset + value][2] += amount;
                this.itemSlots[this.game.player.itemSlotOffset + value][3] = (short) GameLoop.readVectorValue(this.uiRenderer.itemData, value, 2, null);
                this.itemSlots[this.game.player.itemSlotOffset + value][4] = (short) GameLoop.readVectorValue(this.uiRenderer.itemData, value, 6, null);
                GameLoop.readVectorValue(this.game.loop.itemData, value, 0, name);
                // Only the text before the first '/' becomes the display name. The equipment,
                // consumable and material branches use the same rule.
                name[0] = GameLoop.splitLines(name[0], '/')[0];
                if (amount < 0) {
                    if (showDetail) {
                        this.addMessage("Lose" + name[0] + " X" + -amount);
                    }
                } else {
                    // Only gains of type 5 advance collection quests, and this happens before the
                    // message.
                    progressQuest(value, amount);
                    if (showDetail) {
                        this.addMessage("Obtain " + name[0] + " X" + amount);
                    }

                    if (fromServer) {
                        this.pushRecentMessage("Obtain " + name[0] + " X" + amount);
                    }
                }
            }
        } else if (type == 6) {
            // Type 6 uses value directly as the row index, sets kind 1, and reads consumable data
            // columns 1 and 14 for the last two columns.
            if (this.itemSlots[value][2] + amount > 99) {
                this.itemSlots[value][2] = 99;
                if (showDetail) {
                    this.addMessage(this.game.labels[40]);
                }

                if (fromServer) {
                    this.pushRecentMessage("You have reached the maximum number of items. Unable to obtain");
                }
            } else {
                if (!this.game.inventory.hasRoom(value, GameLoop.readVectorValue(this.uiRenderer.consumableData, value, 1, null), amount, false)) {
                    if (showDetail) {
                        this.addMessage(this.game.labels[39]);
                    }

                    return result;
                }

                this.itemSlots[value][0] = (short) value;
                this.itemSlots[value][1] = 1;
                this.itemSlots[value][2] += amount;
                this.itemSlots[value][3] = (short) GameLoop.readVectorValue(this.uiRenderer.consumableData, value, 1, null);
                this.itemSlots[value][4] = (short) GameLoop.readVectorValue(this.uiRenderer.consumableData, value, 14, null);
                GameLoop.readVectorValue(this.game.loop.consumableData, value, 0, name);
                name[0] = GameLoop.splitLines(name[0], '/')[0];
                if (amount < 0) {
                    if (showDetail) {
                        this.addMessage("Lose" + name[0] + " X" + -amount);
                    }
                } else {
                    if (showDetail) {
                        this.addMessage("Obtain " + name[0] + " X" + amount);
                    }

                    if (fromServer) {
                        this.pushRecentMessage("Obtain " + name[0] + " X" + amount);
                    }
                }
            }
        } else if (type == 7) {
            // Materials have no room check and add no recent-message entry. A stack that would
            // pass 99 is set to 99 without the new items.
            if (this.materialSlots[value][2] + amount > 99) {
                this.materialSlots[value][2] = 99;
                if (showDetail) {
                    this.addMessage(this.game.labels[40]);
                }
            } else {
                this.materialSlots[value][0] = (short) value;
                this.materialSlots[value][1] = 3;
                this.materialSlots[value][2] += amount;
                this.materialSlots[value][3] = (short) GameLoop.readVectorValue(this.uiRenderer.materialData, value, 1, null);
                this.materialSlots[value][4] = (short) GameLoop.readVectorValue(this.uiRenderer.materialData, value, 10, null);
                GameLoop.readVectorValue(this.game.loop.materialData, value, 0, name);
                name[0] = GameLoop.splitLines(name[0], '/')[0];
                if (amount < 0) {
                    if (showDetail) {
                        this.addMessage("Lose" + name[0] + " X" + -amount);
                    }
                } else if (showDetail) {
                    this.addMessage("Obtain " + name[0] + " X" + amount);
                }
            }
        } else if (type == 8) {
            // Souls follow the gold rules, with their own cap and achievement checks 18 and 19.
            this.soulCount += value;
            if (this.soulCount > 99999999) {
                this.soulCount = 99999999;
            }

            if (value < 0) {
                if (showDetail) {
                    this.addMessage("Lose Soul " + -value);
                }
            } else {
                if (showDetail) {
                    this.addMessage("Obtain Soul " + value);
                }

                if (fromServer) {
                    this.pushRecentMessage("Obtain Soul " + value);
                }
            }

            this.game.checkAchievement(18);
            this.game.checkAchievement(19);
        } else {
            // Every other type is treated as equipment. The room check uses a size of 1 and comes
            // before both gains and losses.
            if (!this.game.inventory.hasRoom(value, 1, amount, false)) {
                if (showDetail) {
                    this.addMessage(this.game.labels[39]);
                }

                return result;
            }

            GameLoop.readVectorValue(this.game.loop.equipData, value, 0, name);
            name[0] = GameLoop.splitLines(name[0], '/')[0];
            if (amount < 0) {
                // Removal deletes only the first entry whose id and column 1 match value and type.
                // It returns true even when nothing matched.
                for (int j = 0; j < this.equipList.size(); ++j) {
                    short[] equip = (short[]) this.equipList.elementAt(j);
                    if (value == equip[0] && type == equip[1]) {
                        this.equipList.removeElementAt(j);
                        break;
                    }
                }

                if (showDetail) {
                    this.addMessage("Lose" + name[0] + " X" + -amount);
                }

                return true;
            }

            // A single 13-column entry is added whatever the amount is. Column 1 starts at 0,
            // column 2 at 1 and columns 4-9 at 0, while columns 3, 10, 11 and 12 copy equipment
            // data columns 1, 14, 22 and 23.
            short[] equip = new short[13];
            equip[0] = (short) value;
            equip[1] = 0;
            equip[2] = 1;
            equip[3] = (short) GameLoop.readVectorValue(this.uiRenderer.equipData, value, 1, null);
            equip[4] = 0;
            equip[5] = 0;
            equip[6] = 0;
            equip[7] = 0;
            equip[8] = 0;
            equip[9] = 0;
            equip[10] = (short) GameLoop.readVectorValue(this.uiRenderer.equipData, value, 14, null);
            equip[11] = (short) GameLoop.readVectorValue(this.uiRenderer.equipData, value, 22, null);
            equip[12] = (short) GameLoop.readVectorValue(this.uiRenderer.equipData, value, 23, null);
            this.equipList.addElement(equip);
            if (showDetail) {
                this.addMessage("Obtain " + name[0] + " X" + amount);
            }

            if (fromServer) {
                this.pushRecentMessage("Obtain " + name[0] + " X" + amount);
            }
        }
        return true;
    }

    private void pushRecentMessage(String message) {
        // Fills the first free entry. When all three are taken, the oldest is dropped and the
        // others move up. For example, {"A", "B", "C"} plus "D" becomes {"B", "C", "D"}.
        if (this.recentMessages[0].equals("")) {
            this.recentMessages[0] = message;
        } else if (this.recentMessages[1].equals("")) {
            this.recentMessages[1] = message;
        } else if (this.recentMessages[2].equals("")) {
            this.recentMessages[2] = message;
        } else {
            this.recentMessages[0] = this.recentMessages[1];
            this.recentMessages[1] = this.recentMessages[2];
            this.recentMessages[2] = message;
        }

    }

    /**
     * Player death handler: clears pending skill state and runs the respawn sequence.
     */
    @Override
    final void onDeath() {
        // Clears every pending skill target and lit skill slot, the casting and guarding flags,
        // and the HUD, before respawn runs. This way no queued cast or highlight carries over into
        // the next life.
        this.game.deathPending = true;
        this.game.autoBattle = false;
        this.game.pendingCount = 0;
        this.game.pendingTargetType = 0;
        this.game.pendingSkillType = 0;
        this.game.pendingSkillTarget = null;
        this.game.firstSkillLit = false;
        this.game.secondSkillLit = false;
        this.game.thirdSkillLit = false;
        this.casting = false;
        this.guarding = false;
        this.game.hud.visible = false;
        this.respawn();
    }

    /**
     * Moves one step in the facing direction, or interacts with the unit standing there.
     * @param mode 1 to interact with the unit in the way
     */
    @Override
    final boolean tryMove(int mode) {
        boolean moved = false;
        // The step is twice state[22]. If the unit was idle, this call only switches to action 12
        // with a step of 0, so the first call after idling settles in place without moving.
        byte step = (byte) (this.state[22] * 2);
        if (this.idle) {
            this.setAction(this.state[9], this.state[11], 12, false);
            this.idle = false;
            step = 0;
        }

        // locateTile gives the pixel position one step ahead in facing direction state[9], and
        // findUnitAt looks for a unit there.
        short[] target = this.game.locateTile(this.attrs[0], this.attrs[1], step, this.state[9]);
        short targetX = target[0];
        short targetY = target[1];
        Unit unit = this.game.findUnitAt(targetX, targetY, this, null, 3);
        if (unit != null && unit != this) {
            // In mode 1, a unit that accepts interaction 4 gets a Spell, the game switches to
            // state 19 with pauseFrames set to 4, and the method returns before any move.
            if (mode == 1) {
                if (unit.frames == null) {
                    return true;
                }

                if (unit.canInteract(4)) {
                    Spell spell = new Spell(unit.state[8], 4, this.game.findNpcIndex(-1, unit.state[8], 0, false), unit);
                    this.game.spells.addElement(spell);
                    this.game.pauseFrames = 4;
                    this.game.changeState(0, 19, true);
                    return true;
                }
            }

            // A unit without frames does not block. In mode 0 it is treated as absent, so the
            // player moves onto its tile.
            if (unit.frames == null) {
                unit = null;
            }
        }

        // A move writes the pixel position to attrs[0] and attrs[1] and the tile to state[0] and
        // state[1], then sets redraw bit 2.
        if (unit == null) {
            this.attrs[0] = targetX;
            this.attrs[1] = targetY;
            short[] tile = this.game.toTile(this.attrs[0], this.attrs[1], true);
            this.state[0] = (byte) tile[0];
            this.state[1] = (byte) tile[1];
            this.game.redrawFlags |= 2;
        }

        // moved is never set, so this path returns false. true comes only from the two mode 1
        // exits above.
        return moved;
    }

    /**
     * Handles the player's death: restores HP and MP, takes 10% of experience and gold
     * and may return the player to the first teleport point.
     */
    public final void respawn() {
        // Stops auto battle, returns to action 0, sets a respawn timer of 200, and clears floating
        // damage texts before any penalty is applied.
        this.game.lastAction = true;
        GameLoop.showMessage("You are dead. Automatically teleport to the map");
        this.game.autoBattle = false;
        this.setAction(this.state[9], this.state[11], 0, false);
        this.game.deathPending = false;
        this.game.player.respawnTimer = 200;
        // The save runs here, before HP, MP, experience and gold are changed below.
        this.respawnFlow = new ConfirmDialog(this.game);
        this.respawnFlow.saveNow();
        this.respawnFlow = null;
        this.damageTexts.removeAllElements();

        // Clears effect timers 8 to 13. Earlier entries keep their values.
        for (int index = 0; index < 6; ++index) {
            this.effectTimers[index + 8] = 0;
        }

        // state[75] and state[22] are restored from state[31] and state[32]. state[22] is the step
        // size that tryMove doubles.
        this.state[43] = 0;
        this.state[75] = this.state[31];
        this.state[22] = this.state[32];
        this.stats[0] = this.stats[1];
        this.attrs[4] = this.attrs[6];
        // The penalty is 10% of the threshold, not of the current experience. For example, {300,
        // 1000} drops to 200, while {50, 1000} would go below zero and is clamped to 0. The level
        // itself never drops.
        this.expGauge[0] -= this.expGauge[1] * 10 / 100;
        if (this.expGauge[0] < 0) {
            this.expGauge[0] = 0;
        }

        // Gold loses 10%, rounded down. For example, 555 loses 55 and keeps 500, and balances
        // below 10 lose nothing.
        this.gold -= this.gold * 10 / 100;
        if (this.gold < 0) {
            this.gold = 0;
        }

        // The teleport to row 0 happens only when changeState(2, 0, false) returns a non-zero
        // value.
        if (this.game.changeState(2, 0, false) != 0) {
            this.game.mapNav.teleport(this.teleportPoints[0][0], this.teleportPoints[0][1],
                    this.teleportPoints[0][2], this.teleportPoints[0][3]);
        }

    }

    /**
     * Grants a random item whose category matches {@link #pendingItemType}.
     */
    final void grantRandomItem() {
        Vector candidates = new Vector<>();

        // Scans rows 0 to itemData.size()/2 - 2, reading column 4 as the category. With a
        // pendingItemType of 30, every category from 30 to 39 qualifies; with 32, only category 32
        // does.
        for (int i = 0; i <= this.uiRenderer.itemData.size() / 2 - 2; ++i) {
            int category = GameLoop.readVectorValue(this.uiRenderer.itemData, i, 4, null);
            if (category / 10 == this.pendingItemType / 10) {
                if (this.pendingItemType % 10 == 0) {
                    candidates.addElement(i + "");
                } else if (category % 10 == this.pendingItemType % 10) {
                    candidates.addElement(i + "");
                }
            }
        }

        if (candidates.size() > 0) {
            // Candidate rows are stored as strings and parsed back. game.random over the list size
            // picks one, which is granted as type 5 with pendingRank as the amount and the message
            // shown. No candidates means no grant.
            this.giveReward((byte) Integer.parseInt(candidates.elementAt((byte) this.game.random(candidates.size())).toString()), 5, this.game.player.pendingRank, true,
                    false);
        }

    }

    /**
     * Maps a touch position to a HUD action code.
     * @param x touch x
     * @param y touch y
     * @return the action code, or 0 if nothing was hit
     */
    public final byte pickAction(int x, int y) {
        // Stays 0 when no zone is hit.
        byte hit = 0;
        // Zones from the previous call are cleared first, so only the zones registered here can
        // match.
        this.uiRenderer.clearHits();

        for (int i = 0; i < 3; ++i) {
            // Button points are resolved from the screen centre with wrapCoords, the same way draw
            // places the joystick. Skill zones get a 5-pixel margin on each side.
            short[] pos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, 0, i + 3, this.uiRenderer.wrapCoords);
            // Skill buttons are registered one at a time and tested after each addition, so the
            // first hit stops the loop. Regions 3, 4 and 5 become the skill keys 49, 51 and 55
            // that control() expects.
            this.uiRenderer.setZone(i, pos[0] - this.game.buttonOffset - 5, pos[1] - this.game.buttonOffset - 5, this.game.buttonSize + 10, this.game.buttonSize + 10, i + 3);
            hit = (byte) this.uiRenderer.hitTestZone(x, y);
            hit = hit == 3 ? 49 : (hit == 4 ? 51 : (hit == 5 ? 55 : hit));
            if (hit != 0) {
                break;
            }
        }

        // Other buttons are tested only when no skill button was hit. Their results are translated
        // into the codes handled in control(): 14→99, 12→-6, 13→-7, 15→102, 16→101.
        if (hit == 0) {
            // Clears the skill zones so only these five are tested. Three buttons get an 8-pixel
            // margin, while the last two use fixed boxes of 62x88 and 90x86 centred on their
            // points.
            this.uiRenderer.clearHits();
            short[] pos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, 0, 12, this.uiRenderer.wrapCoords);
            this.uiRenderer.setZone(6, pos[0] - this.game.buttonOffset - 8, pos[1] - this.game.buttonOffset - 8, this.game.buttonSize + 16, this.game.buttonSize + 16, 12);
            pos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, 0, 14, this.uiRenderer.wrapCoords);
            this.uiRenderer.setZone(7, pos[0] - this.game.buttonOffset - 8, pos[1] - this.game.buttonOffset - 8, this.game.buttonSize + 16, this.game.buttonSize + 16, 14);
            pos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, 0, 13, this.uiRenderer.wrapCoords);
            this.uiRenderer.setZone(8, pos[0] - this.game.buttonOffset - 8, pos[1] - this.game.buttonOffset - 8, this.game.buttonSize + 16, this.game.buttonSize + 16, 13);
            pos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, 0, 15, this.uiRenderer.wrapCoords);
            this.uiRenderer.setZone(9, pos[0] - 62 / 2, pos[1] - 88 / 2, 62, 88, 15);
            pos = this.uiRenderer.getPoint(GameLoop.itemVectors, GameLoop.screenWidth / 2, GameLoop.screenHeight / 2, 0, 16, this.uiRenderer.wrapCoords);
            this.uiRenderer.setZone(10, pos[0] - 90 / 2, pos[1] - 86 / 2, 90, 86, 16);
            hit = (byte) this.uiRenderer.hitTestZone(x, y);
            if (hit == 14) {
                hit = 99;
                // Each non-skill hit also clears the touch state. Skill hits leave it in place.
                this.uiRenderer.clearTouch();
            } else if (hit == 12) {
                hit = -6;
                this.uiRenderer.clearTouch();
            } else if (hit == 13) {
                hit = -7;
                this.uiRenderer.clearTouch();
            } else if (hit == 15) {
                hit = 102;
                this.uiRenderer.clearTouch();
            } else if (hit == 16) {
                hit = 101;
                this.uiRenderer.clearTouch();
            }
        }

        return hit;
    }

    /**
     * Per-frame input handler: turns keys and touch gestures into movement, skills and menu actions.
     * @param keyCode action code, 0 if none
     * @param stopWhenIdle return to the idle animation when there is no input
     * @param pointerState non-zero while the screen is touched
     */
    @Override
    final void control(int keyCode, boolean stopWhenIdle, int pointerState) {
        // Cleared on every call. Only the touch attack path below sets it again, and draw reads it
        // for the attack button frame.
        this.game.attackPressed = false;
        if (this.hitFlashTimer > 0) {
            --this.hitFlashTimer;
            if (this.hitFlashTimer <= 0) {
                this.game.hitFlash = false;
            }
        }

        // A skill whose slot cooldown counter has run out is marked ready again by copying its
        // base delay [2] into its ready counter [4]. Only slots 0 to 5 of skillSlots are
        // checked, and negative ids are skipped.
        for (int slot = 0; slot < 6; ++slot) {
            if (this.skillSlots[slot] >= 0 && this.skills[this.skillSlots[slot]][4] < this.skills[this.skillSlots[slot]][2] && this.attackDelays[slot] == 0) {
                this.skills[this.skillSlots[slot]][4] = this.skills[this.skillSlots[slot]][2];
            }
        }

        // With no key and no touch, the method marks a redraw. When stopWhenIdle is set, a
        // non-resting action returns to rest: 12 in fly mode, 0 otherwise. Action 11 sets idle,
        // which makes the next tryMove settle instead of stepping.
        if (keyCode == 0 && pointerState == 0) {
            this.game.redrawFlags |= 1;
            if (stopWhenIdle && this.state[10] != 0 && this.state[10] != 12) {
                if (Inventory.flyMode) {
                    this.setAction(this.state[9], this.state[11], 12, false);
                } else {
                    this.setAction(this.state[9], this.state[11], 0, false);
                }
            }

            if (this.state[10] == 11) {
                this.idle = true;
            }
        } else if (this.state[10] != 8 && this.state[10] != 5) {
            int attackHeld = 0;
            // A touch overrides keyCode. With at least one active touch and pendingSlot set, it
            // becomes attack code 53. Otherwise it becomes 0, so the touch is read as a direction
            // below.
            if (pointerState != 0) {
                this.uiRenderer.clearHits();
                if (this.game.touchCount != 0) {
                    if (this.pendingSlot != -1) {
                        this.game.attackPressed = true;
                        keyCode = 53;
                    } else {
                        keyCode = 0;
                    }
                } else {
                    keyCode = 0;
                }

                if (keyCode == 0) {
                    byte direction;
                    if (this.targetSlot != -1 && this.pendingSlot == -1) {
                        this.uiRenderer.clearHits();
                        int dirCode = -1;
                        if (this.game.touchCount != 0) {
                            // Joystick drag: convert the swipe angle into one of eight directions
                            short angle = (short) Math.round(Geometry.angleBetween(new Point(Game2.touchStart), new Point(Game2.touchEnd)) / Math.PI * 180.0);
                            short degrees;
                            // The radian angle is converted to degrees and folded into 0-360. For
                            // example, -90 becomes 90, and +45 becomes 180 - 45 + 180 = 315.
                            if (angle <= 0) {
                                degrees = (short) -angle;
                            } else {
                                degrees = (short) (180 - angle + 180);
                            }

                            int distance = Geometry.distance(Game2.touchStart.x, Game2.touchStart.y, Game2.touchEnd.x, Game2.touchEnd.y);
                            dirCode = -1;
                            int newFacing = this.facing;
                            // Eight 45-degree sectors, centred on 0, 45, ..., 315, choose the
                            // direction code: 0 gives 54, 90 gives 50, 180 gives 52 and 270 gives
                            // 56, while the diagonals give -10, -11, -12 and -13.
                            if (degrees < 23 && degrees >= 0 || degrees >= 338 && degrees < 360) {
                                dirCode = 54;
                                newFacing = 1;
                            } else if (23 <= degrees && degrees < 68) {
                                dirCode = -10;
                                newFacing = 1;
                            } else if (degrees >= 68 && degrees < 113) {
                                dirCode = 50;
                            } else if (degrees >= 113 && degrees < 158) {
                                dirCode = -11;
                                newFacing = 0;
                            } else if (degrees >= 158 && degrees < 203) {
                                dirCode = 52;
                                newFacing = 0;
                            } else if (degrees >= 203 && degrees < 248) {
                                dirCode = -12;
                                newFacing = 0;
                            } else if (degrees >= 248 && degrees < 293) {
                                dirCode = 56;
                            } else if (degrees >= 293 && degrees < 338) {
                                dirCode = -13;
                            }

                            // Wider bands then fix the facing: 290-360 and 0-70 face 1, and
                            // 110-250 face 0. Angles from 71 to 109 and from 251 to 289 keep the
                            // current facing.
                            if (290 <= degrees || degrees <= 70) {
                                newFacing = 1;
                            }

                            if (degrees >= 110 && degrees <= 250) {
                                newFacing = 0;
                            }

                            // A facing change is only recorded here. The movement code at the end
                            // applies it and clears facingChanged.
                            if (this.pendingFacing != newFacing) {
                                this.pendingFacing = newFacing;
                                this.facingChanged = true;
                            }

                            // A drag shorter than 10 pixels counts as no direction, even though
                            // the facing above may already have been updated.
                            if (distance < 10) {
                                direction = 0;
                            } else {
                                direction = (byte) dirCode;
                            }
                        } else {
                            direction = (byte) dirCode;
                        }
                    } else {
                        direction = 0;
                    }

                    // A queued key takes priority over the touch direction and is used only once.
                    if (this.queuedSlot != -1) {
                        keyCode = this.queuedSlot;
                        this.queuedSlot = -1;
                    } else {
                        keyCode = direction;
                    }

                    // When a touch gives no direction while walking (action 1), the unit returns
                    // to rest.
                    if (keyCode == 0 && this.state[10] == 1) {
                        if (Inventory.flyMode) {
                            this.setAction(this.state[9], this.state[11], 12, false);
                        } else {
                            this.setAction(this.state[9], this.state[11], 0, false);
                        }
                    }
                }
            }

            int moveDirection;
            // Direction codes map to moveDirection 0-7: 56/-2 to 0, 54/-4 to 1, 50/-1 to 2, 52/-3
            // to 3, and the diagonal codes -13, -10, -11 and -12 to 4, 5, 6 and 7. Each is
            // accepted only from an action that isSafeAction allows. Every other code leaves
            // moveDirection at -1.
            switch (keyCode) {
                case -13:
                    if (isSafeAction(this.state[10])) {
                        moveDirection = 4;
                        break;
                    }
                    moveDirection = -1;
                    break;
                case -12:
                    if (isSafeAction(this.state[10])) {
                        moveDirection = 7;
                        break;
                    }
                    moveDirection = -1;
                    break;
                case -11:
                    if (isSafeAction(this.state[10])) {
                        moveDirection = 6;
                        break;
                    }
                    moveDirection = -1;
                    break;
                case -10:
                    if (isSafeAction(this.state[10])) {
                        moveDirection = 5;
                        break;
                    }
                    moveDirection = -1;
                    break;
                case -9:
                case -6:
                    if (keyCode != 0) {
                        // Switches to state 6, empties and trims the message queue, sets
                        // travelling, and sets pauseFrames to 4. The same sequence is used for the
                        // menu and the shop below.
                        this.game.changeState(0, 6, true);
                        this.game.messageQueue.removeAllElements();
                        this.game.messageQueue.trimToSize();
                        this.game.travelling = true;
                        this.game.pauseFrames = 4;
                    }

                    this.uiRenderer.resetInput();
                    this.uiRenderer.clearTouch();
                    moveDirection = -1;
                    break;
                case -7:
                    this.uiRenderer.resetInput();
                    this.uiRenderer.clearTouch();
                    moveDirection = -1;
                    break;
                case -5:
                case 53: {
                    // The attack key first checks one step of state[22] ahead, without the
                    // doubling tryMove applies. A unit there that accepts interaction 7 gets a
                    // Spell and state 19 instead of an attack.
                    short[] target = this.game.locateTile(this.attrs[0], this.attrs[1], this.state[22], this.state[9]);
                    short targetX = target[0];
                    short targetY = target[1];
                    Unit unit = this.game.findUnitAt(targetX, targetY, this, null, 3);
                    if (unit != null && unit != this) {
                        if (unit.frames != null && unit.canInteract(7)) {
                            byte npcId = unit.state[8];
                            byte npcIndex = this.game.findNpcIndex(-1, unit.state[8], 0, false);
                            Spell spell = new Spell(npcId, 7, npcIndex, unit);
                            this.game.spells.addElement(spell);
                            this.game.pauseFrames = 4;
                            this.game.changeState(0, 19, true);
                            moveDirection = -1;
                            break;
                        }
                    }

                    // attackHeld is 1 unless awayFromTown reports otherwise, and it drives
                    // the attack block after the switch.
                    attackHeld = awayFromTown() ? 1 : 0;
                    this.uiRenderer.clearHits();
                    moveDirection = -1;
                    break;
                }
                case -4:
                case 54:
                    if (isSafeAction(this.state[10])) {
                        moveDirection = 1;
                        break;
                    }
                    moveDirection = -1;
                    break;
                case -3:
                case 52:
                    if (isSafeAction(this.state[10])) {
                        moveDirection = 3;
                        break;
                    }
                    moveDirection = -1;
                    break;
                case -2:
                case 56:
                    if (isSafeAction(this.state[10])) {
                        moveDirection = 0;
                        break;
                    }
                    moveDirection = -1;
                    break;
                case -1:
                case 50:
                    if (isSafeAction(this.state[10])) {
                        moveDirection = 2;
                        break;
                    }
                    moveDirection = -1;
                    break;
                case 35:
                    awayFromTown();
                    // Runs the same town test as the attack key but ignores its result, then marks
                    // a redraw and resets input. The touch is kept while a target slot is active.
                    this.game.redrawFlags |= 1;
                    this.uiRenderer.resetInput();
                    if (this.targetSlot == -1) {
                        this.uiRenderer.clearTouch();
                    }

                    this.uiRenderer.clearHits();
                    moveDirection = -1;
                    break;
                case 42:
                    // Every skill key runs the same three stages. First, a pending skill target of
                    // the key's type is cast with mode 2. Next, a pending target of that type is
                    // cast with mode 1. Last, the slot's own skill is cast with mode 0, but only
                    // if the slot is filled, ready ([4] >= [2]), affordable, and castSkill accepts
                    // it. Key 42 uses slot 4 and type 5.
                    if (this.game.pendingTargetType == 5) {
                        this.game.inventory.castSkill(this, this.skills[this.skillSlots[4]], this.state[9], 5, 1);
                    }

                    if (this.skillSlots[4] >= 0 && this.skills[this.skillSlots[4]][4] >= this.skills[this.skillSlots[4]][2] && this.attrs[4] >= this.getSkillCost(this.skillSlots[4])
                            && this.game.inventory.castSkill(this, this.skills[this.skillSlots[4]], this.state[9], 5, 0)) {
                        // A successful cast records the skill in state[44], pays its MP, and
                        // starts the slot's countdown. For example, with a delay of 8 and a
                        // reduction of 2, attackDelays becomes 6*1000/40 = 150 and the ready
                        // counter drops to 0 until the countdown ends.
                        this.state[44] = this.skillSlots[4];
                        this.attrs[4] -= this.getSkillCost(this.skillSlots[4]);
                        byte baseDelay = this.skills[this.skillSlots[4]][2];
                        int reduction;
                        if (isSpecialSkill(this.skillSlots[4])) {
                            int bonusIndex = Game2.cooldownSkillIndex(this.skillSlots[4]);
                            reduction = Game2.skillBonus(bonusIndex, this.game.player.skills[Game2.cooldownSkillIndex(this.skillSlots[4])][1], 0);
                        } else {
                            reduction = 0;
                        }

                        this.attackDelays[4] = (baseDelay - reduction) * 1000 / 40;
                        this.skills[this.skillSlots[4]][4] = 0;
                    }

                    this.game.redrawFlags |= 1;
                    this.uiRenderer.resetInput();
                    if (this.targetSlot == -1) {
                        this.uiRenderer.clearTouch();
                    }

                    this.uiRenderer.clearHits();
                    moveDirection = -1;
                    break;
                case 48:
                    if (this.upgradeLevel == 10) {
                        // Flight is toggled only after upgradeLevel has moved away from its
                        // starting 10. Either way the touch and zones are cleared.
                        DialogHelper.of(this.game).show("Flying Story line has not been unlocked", null, 2);
                    } else {
                        this.game.inventory.toggleFlight(this.state[9]);
                    }

                    this.game.redrawFlags |= 1;
                    this.uiRenderer.resetInput();
                    this.uiRenderer.clearTouch();
                    this.uiRenderer.clearHits();
                    moveDirection = -1;
                    break;
                case 49:
                    // Key 49 drives slot 0 with type 1. Key 51 drives slot 1 with type 2, and key
                    // 55 drives slot 2 with type 3.
                    if (this.game.pendingSkillType == 1) {
                        this.game.inventory.castSkill(this, this.game.pendingSkillTarget, this.state[9], 1, 2);
                    }

                    if (this.game.pendingTargetType == 1) {
                        this.game.inventory.castSkill(this, this.skills[this.skillSlots[0]], this.state[9], 1, 1);
                    }

                    if (this.skillSlots[0] >= 0 && this.skills[this.skillSlots[0]][4] >= this.skills[this.skillSlots[0]][2] && this.attrs[4] >= this.getSkillCost(this.skillSlots[0])
                            && this.game.inventory.castSkill(this, this.skills[this.skillSlots[0]], this.state[9], 1, 0)) {
                        this.state[44] = this.skillSlots[0];
                        this.attrs[4] -= this.getSkillCost(this.skillSlots[0]);
                        byte baseDelay = this.skills[this.skillSlots[0]][2];
                        int reduction;
                        if (isSpecialSkill(this.skillSlots[0])) {
                            int bonusIndex = Game2.cooldownSkillIndex(this.skillSlots[0]);
                            reduction = Game2.skillBonus(bonusIndex, this.game.player.skills[Game2.cooldownSkillIndex(this.skillSlots[0])][1], 0);
                        } else {
                            reduction = 0;
                        }

                        this.attackDelays[0] = (baseDelay - reduction) * 1000 / 40;
                        this.skills[this.skillSlots[0]][4] = 0;
                    }

                    this.game.redrawFlags |= 1;
                    this.uiRenderer.resetInput();
                    if (this.targetSlot == -1) {
                        this.uiRenderer.clearTouch();
                    }

                    this.uiRenderer.clearHits();
                    moveDirection = -1;
                    break;
                case 51:
                    if (this.game.pendingSkillType == 2) {
                        this.game.inventory.castSkill(this, this.game.pendingSkillTarget, this.state[9], 2, 2);
                    }

                    if (this.game.pendingTargetType == 2) {
                        this.game.inventory.castSkill(this, this.skills[this.skillSlots[1]], this.state[9], 2, 1);
                    }

                    if (this.skillSlots[1] >= 0 && this.skills[this.skillSlots[1]][4] >= this.skills[this.skillSlots[1]][2] && this.attrs[4] >= this.getSkillCost(this.skillSlots[1])
                            && this.game.inventory.castSkill(this, this.skills[this.skillSlots[1]], this.state[9], 2, 0)) {
                        this.state[44] = this.skillSlots[1];
                        this.attrs[4] -= this.getSkillCost(this.skillSlots[1]);
                        byte baseDelay = this.skills[this.skillSlots[1]][2];
                        int reduction;
                        if (isSpecialSkill(this.skillSlots[1])) {
                            int bonusIndex = Game2.cooldownSkillIndex(this.skillSlots[1]);
                            reduction = Game2.skillBonus(bonusIndex, this.game.player.skills[Game2.cooldownSkillIndex(this.skillSlots[1])][1], 0);
                        } else {
                            reduction = 0;
                        }

                        this.attackDelays[1] = (baseDelay - reduction) * 1000 / 40;
                        this.skills[this.skillSlots[1]][4] = 0;
                    }

                    this.game.redrawFlags |= 1;
                    this.uiRenderer.resetInput();
                    if (this.targetSlot == -1) {
                        this.uiRenderer.clearTouch();
                    }

                    this.uiRenderer.clearHits();
                    moveDirection = -1;
                    break;
                case 55:
                    if (this.game.pendingSkillType == 3) {
                        this.game.inventory.castSkill(this, this.game.pendingSkillTarget, this.state[9], 3, 2);
                    }

                    if (this.game.pendingTargetType == 3) {
                        this.game.inventory.castSkill(this, this.skills[this.skillSlots[2]], this.state[9], 3, 1);
                    }

                    if (this.skillSlots[2] >= 0 && this.skills[this.skillSlots[2]][4] >= this.skills[this.skillSlots[2]][2] && this.attrs[4] >= this.getSkillCost(this.skillSlots[2])
                            && this.game.inventory.castSkill(this, this.skills[this.skillSlots[2]], this.state[9], 3, 0)) {
                        this.state[44] = this.skillSlots[2];
                        this.attrs[4] -= this.getSkillCost(this.skillSlots[2]);
                        byte baseDelay = this.skills[this.skillSlots[2]][2];
                        int reduction;
                        if (isSpecialSkill(this.skillSlots[2])) {
                            int bonusIndex = Game2.cooldownSkillIndex(this.skillSlots[2]);
                            reduction = Game2.skillBonus(bonusIndex, this.game.player.skills[Game2.cooldownSkillIndex(this.skillSlots[2])][1], 0);
                        } else {
                            reduction = 0;
                        }

                        this.attackDelays[2] = (baseDelay - reduction) * 1000 / 40;
                        this.skills[this.skillSlots[2]][4] = 0;
                    }

                    this.game.redrawFlags |= 1;
                    this.uiRenderer.resetInput();
                    if (this.targetSlot == -1) {
                        this.uiRenderer.clearTouch();
                    }

                    this.uiRenderer.clearHits();
                    moveDirection = -1;
                    break;
                case 57:
                    // Key 57 drives slot 3 and casts with type 4, while its pending-target stage
                    // matches pendingSkillType 5.
                    if (this.game.pendingSkillType == 5) {
                        this.game.inventory.castSkill(this, this.game.pendingSkillTarget, this.state[9], 4, 2);
                    }

                    if (this.game.pendingTargetType == 4) {
                        this.game.inventory.castSkill(this, this.skills[this.skillSlots[3]], this.state[9], 4, 1);
                    }

                    if (this.skillSlots[3] >= 0 && this.skills[this.skillSlots[3]][4] >= this.skills[this.skillSlots[3]][2] && this.attrs[4] >= this.getSkillCost(this.skillSlots[3])
                            && this.game.inventory.castSkill(this, this.skills[this.skillSlots[3]], this.state[9], 4, 0)) {
                        this.state[44] = this.skillSlots[3];
                        this.attrs[4] -= this.getSkillCost(this.skillSlots[3]);
                        byte baseDelay = this.skills[this.skillSlots[3]][2];
                        int reduction;
                        if (isSpecialSkill(this.skillSlots[3])) {
                            int bonusIndex = Game2.cooldownSkillIndex(this.skillSlots[3]);
                            reduction = Game2.skillBonus(bonusIndex, this.game.player.skills[Game2.cooldownSkillIndex(this.skillSlots[3])][1], 0);
                        } else {
                            reduction = 0;
                        }

                        this.attackDelays[3] = (baseDelay - reduction) * 1000 / 40;
                        this.skills[this.skillSlots[3]][4] = 0;
                    }

                    this.game.redrawFlags |= 1;
                    this.uiRenderer.resetInput();
                    if (this.targetSlot == -1) {
                        this.uiRenderer.clearTouch();
                    }

                    this.uiRenderer.clearHits();
                    moveDirection = -1;
                    break;
                case 99:
                    // Code 99 comes from one of pickAction's corner buttons. It only stops
                    // movement here, because pickAction has already cleared the touch.
                    moveDirection = -1;
                    break;
                case 100:
                    if (this.game.menuEnabled && keyCode != 0) {
                        // Switches to state 14 only when the menu is enabled. Input is reset in
                        // either case.
                        this.game.changeState(0, 14, true);
                        this.game.messageQueue.removeAllElements();
                        this.game.messageQueue.trimToSize();
                        this.game.travelling = true;
                        this.game.pauseFrames = 4;
                    }

                    this.uiRenderer.resetInput();
                    this.uiRenderer.clearTouch();
                    moveDirection = -1;
                    break;
                case 101:
                    if (this.game.returnEnabled) {
                        // Returning costs 50 gold per level; for example, level 12 costs 600. If
                        // gold is short, a notice is shown and a type 4 purchase is requested,
                        // with no teleport.
                        int cost = this.attrs[25] * 50;
                        if (DialogHelper.of(this.game).confirm("Return to the map? Will consume gold" + cost, 0)) {
                            if (this.gold >= cost) {
                                this.gold -= cost;
                                this.game.mapNav.teleport(this.teleportPoints[0][0], this.teleportPoints[0][1],
                                        this.teleportPoints[0][2], this.teleportPoints[0][3]);
                            } else {
                                DialogHelper.of(this.game).show("Not enough gold.", null, 2);
                                this.game.requestPurchase(4, -1);
                            }
                        }
                    }

                    this.uiRenderer.resetInput();
                    this.uiRenderer.clearTouch();
                    moveDirection = -1;
                    break;
                case 102:
                    if (this.game.shopEnabled && keyCode != 0) {
                        // Switches to state 23 only when the shop is enabled, using the same queue
                        // and pause steps as the menu.
                        this.game.changeState(0, 23, true);
                        this.game.messageQueue.removeAllElements();
                        this.game.messageQueue.trimToSize();
                        this.game.travelling = true;
                        this.game.pauseFrames = 4;
                    }

                    this.uiRenderer.resetInput();
                    this.uiRenderer.clearTouch();
                    moveDirection = -1;
                    break;
                case 150:
                    if (!GameActivity.unlocked) {
                        // Only while the game is not unlocked. The runnable runs later on the
                        // Android UI thread, not inside this frame.
                        GameActivity.getInstance().runOnUiThread(new UiRunnable(this));
                    }

                    this.uiRenderer.resetInput();
                    this.uiRenderer.clearTouch();
                    moveDirection = -1;
                    break;
                default:
                    moveDirection = -1;
                    break;
            }

            if (attackHeld > 0) {
                // From rest or walking, the attack resets the combo counter state[12] and
                // state[42] and starts action 3. During action 3, once frame state[6] is within
                // the last four frames, showingMenu advances the combo by one, and a count past 3
                // wraps back to 0.
                switch (this.state[10]) {
                    case 0:
                    case 1:
                        this.state[12] = 0;
                        this.state[42] = 0;
                        this.setAction(this.state[9], this.state[11], 3, false);
                        break;
                    case 3:
                        if (this.state[6] > this.frames[this.state[7]].length - 4) {
                            if (this.showingMenu) {
                                this.state[12]++;
                                this.showingMenu = false;
                            }

                            if (this.state[12] > 3) {
                                this.state[12] = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }

                this.game.redrawFlags |= 1;
            }

            // A new direction turns the unit while keeping its current action. The same direction
            // with a pending facing change applies that facing. Otherwise a unit that is not
            // walking starts walking from frame 1, using action 11 in fly mode and 1 otherwise.
            if (moveDirection >= 0) {
                this.idle = false;
                if (this.state[9] != moveDirection) {
                    this.setAction(moveDirection, moveDirection, this.state[10], false);
                } else if (this.facingChanged) {
                    this.facing = this.pendingFacing;
                    this.setAction(moveDirection, moveDirection, this.state[10], false);
                    this.facingChanged = false;
                } else if (this.state[10] != 1 && this.state[10] != 11) {
                    if (Inventory.flyMode) {
                        this.setAction(moveDirection, moveDirection, 11, false);
                    } else {
                        this.setAction(moveDirection, moveDirection, 1, false);
                    }

                    this.state[6] = 1;
                    this.game.redrawFlags |= 1;
                }
            }
        }
    }

    /**
     * Uses a consumable item (HP potion, MP potion, fortune bag or teleport scroll).
     * @param itemId item ID to use
     * @param silent suppress the cooldown message
     * @return true if the item was used successfully
     */
    final boolean useItem(int itemId, boolean silent) {
        // Column 1 of the consumable data picks the effect: 9 heals HP, 10 restores MP, 14 opens a
        // fortune bag and 15 teleports. Any other kind does nothing, yet still runs the
        // achievement checks and returns true.
        int kind = GameLoop.readVectorValue(this.game.loop.consumableData, itemId, 1, null);
        if (kind == 9) {
            // Full HP refuses the potion even in silent mode. silent hides only the cooldown
            // notice.
            if (this.stats[0] == this.stats[1]) {
                DialogHelper.of(this.game).show("Unable to use potion at full HP", null, 2);
                return false;
            }

            if (this.hpPotionCooldown > 0) {
                if (!silent) {
                    DialogHelper.of(this.game).show("Unable to use remedy within too short amount of time", null, 2);
                }

                return false;
            }

            // With skill 39 at level 4, the 50-step cooldown is not started.
            if (this.game.player.skills[39][1] != 4) {
                this.hpPotionCooldown = 50;
            }

            // Healing is column 3 times 10, raised by skill 39's bonus percent. For example, a
            // column 3 of 20 with a bonus of 15 heals 200 * 115 / 100 = 230, capped at max HP.
            int base = GameLoop.readVectorValue(this.game.loop.consumableData, itemId, 3, null) * 10;
            int heal = base * (Game2.skillBonus(39, this.game.player.skills[39][1], 0) + 100) / 100;
            this.stats[0] = heal + this.stats[0];
            if (this.stats[0] > this.stats[1]) {
                this.stats[0] = this.stats[1];
            }

            this.game.hpPotionsUsed++;
        } else if (kind == 10) {
            if (this.attrs[4] == this.attrs[6]) {
                DialogHelper.of(this.game).show("Unable to use potion at full MP", null, 2);
                return false;
            }

            if (this.mpPotionCooldown > 0) {
                if (!silent) {
                    DialogHelper.of(this.game).show("Unable to use magic water within too short amount of time", null, 2);
                }

                return false;
            }

            if (this.game.player.skills[39][1] != 4) {
                this.mpPotionCooldown = 50;
            }

            // MP restore uses the same formula and cap, applied to attrs[4] and attrs[6].
            int base = GameLoop.readVectorValue(this.game.loop.consumableData, itemId, 3, null) * 10;
            int restore = base * (Game2.skillBonus(39, this.game.player.skills[39][1], 0) + 100) / 100;
            this.attrs[4] = (short) (restore + this.attrs[4]);
            if (this.attrs[4] > this.attrs[6]) {
                this.attrs[4] = this.attrs[6];
            }

            this.game.mpPotionsUsed++;
        } else if (kind == 14) {
            // Fortune bag: up to three random rewards
            Vector rewards = new Vector<>();
            String[] name = new String[]{""};

            for (int i = 0; i < 3; ++i) {
                // Three entries are rolled independently, each from columns i*3+2 (reward type),
                // i*3+3 (id or amount) and i*3+4 (percent chance). A roll of random(100) below the
                // chance wins, and each win gets its own count of 1 to 3.
                int rewardType = GameLoop.readVectorValue(this.game.loop.consumableData, itemId, i * 3 + 2, null);
                int chance = GameLoop.readVectorValue(this.game.loop.consumableData, itemId, i * 3 + 4, null);
                int roll = this.game.random(100);
                if (rewardType != 0 && roll < chance) {
                    int rewardId = GameLoop.readVectorValue(this.game.loop.consumableData, itemId, i * 3 + 3, null);
                    int count = this.game.random(3) + 1;
                    switch (rewardType) {
                        case 1: {
                            // Type 1 is equipment: giveReward type 0 falls into its equipment
                            // branch, always with an amount of 1.
                            this.giveReward(rewardId, 0, 1, false, false);
                            GameLoop.readVectorValue(this.game.loop.equipData, rewardId, 0, name);
                            name[0] = GameLoop.splitLines(name[0], '/')[0];
                            rewards.addElement(name[0] + " X1");
                            break;
                        }
                        case 2: {
                            // Type 2 picks a random item with the same category filter as
                            // grantRandomItem, using the entry's id as the category.
                            Vector candidates = new Vector<>();

                            for (int index = 0; index <= this.uiRenderer.itemData.size() / 2 - 2; ++index) {
                                int category = GameLoop.readVectorValue(this.uiRenderer.itemData, index, 4, null);
                                if (category / 10 == rewardId / 10) {
                                    if (rewardId % 10 == 0) {
                                        candidates.addElement(index + "");
                                    } else if (category % 10 == rewardId % 10) {
                                        candidates.addElement(index + "");
                                    }
                                }
                            }

                            if (candidates.size() > 0) {
                                byte picked = (byte) Integer.parseInt(candidates.elementAt((byte) this.game.random(candidates.size())).toString());
                                this.giveReward(picked, 5, count, false, false);
                                GameLoop.readVectorValue(this.game.loop.itemData, picked, 0, name);
                                name[0] = GameLoop.splitLines(name[0], '/')[0];
                                rewards.addElement(name[0] + " X" + count);
                            }
                            break;
                        }
                        case 3: {
                            this.giveReward(rewardId, 6, count, false, false);
                            GameLoop.readVectorValue(this.game.loop.consumableData, rewardId, 0, name);
                            name[0] = GameLoop.splitLines(name[0], '/')[0];
                            rewards.addElement(name[0] + " X" + count);
                            break;
                        }
                        case 4: {
                            // Gold varies from -20% to +20%. For example, an amount of 1000 with a
                            // bonus of -15 gives 850, and the notice computes the same figure.
                            int bonus = this.game.random(41) - 20;
                            this.giveReward(rewardId + rewardId * bonus / 100, 4, 0, false, false);
                            rewards.addElement("Gold" + (bonus * rewardId / 100 + rewardId));
                            break;
                        }
                        case 5: {
                            this.giveReward(rewardId, 7, count, false, false);
                            GameLoop.readVectorValue(this.game.loop.materialData, rewardId, 0, name);
                            name[0] = GameLoop.splitLines(name[0], '/')[0];
                            rewards.addElement(name[0] + " X" + count);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

            // Up to three won rewards are joined with commas into one dialog, in roll order.
            if (rewards.size() > 0) {
                String first = rewards.elementAt(0).toString();
                String second = rewards.size() > 1 ? "," + rewards.elementAt(1).toString() : "";
                String third = rewards.size() > 2 ? "," + rewards.elementAt(2).toString() : "";
                DialogHelper.of(this.game).show("Congratulations on obtaining" + first + second + third, null, 2);
            } else {
                DialogHelper.of(this.game).show("There is nothing inside the Fortune Bag. Good luck.", null, 2);
            }
        } else if (kind == 15) {
            // The selection index is reset first. Columns 2 to 5 give the map, x, y and the fourth
            // teleport argument.
            BasePanel.selectedIndex = 0;
            int mapId = GameLoop.readVectorValue(this.game.loop.consumableData, itemId, 2, null);
            int targetX = GameLoop.readVectorValue(this.game.loop.consumableData, itemId, 3, null);
            int targetY = GameLoop.readVectorValue(this.game.loop.consumableData, itemId, 4, null);
            int targetFacing = GameLoop.readVectorValue(this.game.loop.consumableData, itemId, 5, null);
            this.game.mapNav.teleport(mapId, targetX, targetY, targetFacing);
        }

        // Achievement checks 16 and 17 run after every kind that did not return early.
        this.game.checkAchievement(16);
        this.game.checkAchievement(17);
        return true;
    }

    private static boolean isSpecialSkill(int skillId) {
        // Skills whose delay is shortened by the bonus of the skill that Game2.cooldownSkillIndex
        // names. draw and control both subtract that bonus from the base delay, so the two lists
        // must stay in step.
        return skillId == 6 || skillId == 7 || skillId == 8 || skillId == 10 || skillId == 15 || skillId == 16 || skillId == 18 || skillId == 20;
    }

    /**
     * MP cost of a skill, scaled by its level and halved while skill 43 is at level 4.
     */
    private short getSkillCost(int skillId) {
        // The base cost is skill data column 3 plus 5 per level above 1, then scaled by the
        // percent bonus of the skill that costSkillIndex names. For example, a base of 20 at level
        // 3 is 30, a bonus of 10 makes it 33, and with skill 43 at level 4 it is halved to 16.
        short cost = (short) ((short) GameLoop.readVectorValue(this.game.loop.skillData, skillId, 3, null) + (this.skills[skillId][1] - 1) * 5);
        int bonusIndex = Game2.costSkillIndex(skillId);
        byte[][] playerSkills = this.game.player.skills;
        short scaled = (short) (cost * (Game2.skillBonus(bonusIndex, playerSkills[Game2.costSkillIndex(skillId)][1], 1) + 100) / 100);
        return this.game.player.skills[43][1] == 4 ? (short) (scaled / 2) : scaled;
    }

    private static boolean awayFromTown() {
        // Reads through the static game. It returns true for every result of changeState(2, 0,
        // false) except 68.
        return game.changeState(2, 0, false) != 68;
    }

    @Override
    final void resetState() {
        // Every skill level is zeroed before applyLevel rebuilds the level 1 stats for the current
        // class.
        for (int index = 0; index < this.game.player.skills.length; ++index) {
            this.game.player.skills[index][1] = 0;
        }

        for (int index = 0; index < this.effectTimers.length; ++index) {
            this.effectTimers[index] = 0;
        }

        this.attrs[12] = 0;
        this.attrs[23] = 0;
        // Fresh arrays drop any earlier slot and buff contents. The slots are refilled just below.
        this.skillSlots = new byte[6];
        this.buffs = new int[6];
        this.state[13] = 1;
        this.applyLevel(1, this.game.classIndex, false);
        this.hitCount = 0;
        // Each class starts with its first two skills: with a skillsPerClass of 6 and classIndex 2
        // these are 12 and 13. The other slots use -1 for empty, which the draw and input code
        // skip.
        this.skillSlots[0] = (byte) (this.game.skillsPerClass * this.game.classIndex + 0);
        this.skillSlots[1] = (byte) (this.game.skillsPerClass * this.game.classIndex + 1);
        this.skillSlots[2] = -1;
        this.skillSlots[3] = -1;
        this.skillSlots[4] = -1;
        this.skillSlots[5] = -1;
        this.teleportSlot = 0;
        this.expGauge[0] = 0;
        this.expGauge[1] = 100;
        this.bonusGauge[0] = 0;
        this.bonusGauge[1] = 50;
        // Gives ten each of consumables 0 and 4, the first rows of the two groups that draw sums,
        // so both potion buttons start at 10.
        this.giveReward(0, 6, 10, false, false);
        this.giveReward(4, 6, 10, false, false);
    }

    /**
     * Advances the active collection quests (slots 11 to 15) that wait for the given item.
     */
    private static void progressQuest(int itemId, int amount) {
        // Quest rows 11 to 15 hold [0] the state (1 active, 2 complete), [2] the wanted item, [3]
        // the target and [4] the progress. Only the first active quest for the item receives the
        // amount, which may overshoot the target.
        for (int slot = 0; slot < 5; ++slot) {
            if (game.quests[slot + 11][0] == 1 && itemId == game.quests[slot + 11][2]) {
                game.quests[slot + 11][4] += amount;
                if (game.quests[slot + 11][4] >= game.quests[slot + 11][3]) {
                    game.quests[slot + 11][0] = 2;
                    // noticeState is set to 9 only when it is 0, so a notice already pending is
                    // kept.
                    if (game.noticeState == 0) {
                        game.noticeState = 9;
                    }
                }
                break;
            }
        }

    }
}
