/*
 * Holds static ten-slot text tables for purchasable items, and saves or loads three ShopPage
 * reward fields in the private "data" SharedPreferences file. initTables fills the tables and must
 * run before they are read, since untouched slots are null. saveRewardState and loadRewardState
 * use the same three keys, so values written by one are returned by the other.
 */
package com.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvator.lostKingdom.GameActivity;

public final class RewardConfig {

    public static String[] itemNames    = new String[10];
    public static String[] itemCodes    = new String[10];
    public static String[] itemSuffixes = new String[10];
    public static String[] itemLimits   = new String[10];
    public static String[] itemDescriptions = new String[10];

    public static int rewardIndex = 0;
    static boolean firstRun = true;
    public static String pendingText = "";

    public static void initTables() {
        itemNames[0] = "正版激活";
        itemNames[1] = "原地复活";
        itemNames[2] = "钻石道具";
        itemNames[3] = "经验礼包";
        itemNames[4] = "双倍金币礼包";
        itemNames[5] = "契约之誓";
        itemNames[6] = "英雄之触";
        itemNames[7] = "惊喜打折";
        itemNames[8] = "最强武器";
        itemNames[9] = "最强防具";

        itemDescriptions[0] = "美女公主已经出现，更多惊险的挑战即将到来，立即开启游戏所有关卡！！";
        itemDescriptions[1] = "角色死亡后原地复活，短时间无敌，赠送3次免费复活，一万金钱。";
        itemDescriptions[2] = "立即获得100钻石币，轻松强化合成修炼，神装人物等你来！";
        itemDescriptions[3] = "立即激活双倍经验，加速您的人物成长。";
        itemDescriptions[4] = "获得兑换3万金币，首次点播赠送双倍金钱功能（怪物掉落），让你获取金钱更轻松！";
        itemDescriptions[5] = "立即与契约武器定下誓言，解除所有契约武器的封印，各种地图武器等你来拿！";
        itemDescriptions[6] = "立即获得开锁技能，开启所有高级宝箱锁。";
        itemDescriptions[7] = "立即获得打折卡，让你半价购买装备，附魔，药水，精炼石。";
        itemDescriptions[8] = "立即获得最强传奇武器。";
        itemDescriptions[9] = "立即获得最强传奇防具。";

        // Codes, suffixes and limits are filled only for slots 0 to 7, so slots 8 and 9 stay null
        // in those tables, while names and descriptions cover all ten.
        itemCodes[0] = "130506000900";
        itemCodes[1] = "130506000901";
        itemCodes[2] = "130506000902";
        itemCodes[3] = "130506000903";
        itemCodes[4] = "130506000904";
        itemCodes[5] = "130506000905";
        itemCodes[6] = "130506000906";
        itemCodes[7] = "130506000907";

        itemSuffixes[0] = "000";
        itemSuffixes[1] = "001";
        itemSuffixes[2] = "002";
        itemSuffixes[3] = "003";
        itemSuffixes[4] = "004";
        itemSuffixes[5] = "005";
        itemSuffixes[6] = "006";
        itemSuffixes[7] = "007";

        // Limits are stored as decimal strings, so a reader must parse them: 4 for slot 0, 2 for
        // the rest.
        itemLimits[0] = "4";
        itemLimits[1] = "2";
        itemLimits[2] = "2";
        itemLimits[3] = "2";
        itemLimits[4] = "2";
        itemLimits[5] = "2";
        itemLimits[6] = "2";
        itemLimits[7] = "2";
    }

    public static void saveRewardState() {
        SharedPreferences prefs = GameActivity.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("feesHasPaid", ShopPage.gemsPaid);
        editor.putBoolean("isRewardFullComplete", ShopPage.allClaimed);
        editor.putInt("rewardsMileStone", ShopPage.tierIndex);
        // commit writes synchronously and returns only after the values are stored, unlike apply.
        editor.commit();
    }

    public static void loadRewardState() {
        SharedPreferences prefs = GameActivity.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        // Missing keys, as on a first launch, load as 0 paid, not complete and milestone 0.
        ShopPage.gemsPaid = prefs.getInt("feesHasPaid", 0);
        ShopPage.allClaimed = prefs.getBoolean("isRewardFullComplete", false);
        ShopPage.tierIndex = prefs.getInt("rewardsMileStone", 0);
    }
}
