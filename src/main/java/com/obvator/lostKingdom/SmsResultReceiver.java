/*
 * Handles the result broadcast of a billing SMS and moves forward a two-step purchase for the item
 * at GameActivity.pendingPurchaseIndex, using static fields shared with GameActivity. Each index
 * from 0 to 9 has its own slot in smsSentFlags. A success while the slot is false sends again,
 * marks the slot true and stores it. A success while it is true sends again, grants that index's
 * reward flag, clears the slot and stores it. Any other result code abandons the purchase: it
 * shows a toast, removes the matching waiting dialog and resets the purchase state.
 */
package com.obvator.lostKingdom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * Must be given the activity whose dialogs it removes on failure and which is passed to sendSms.
 */
final class SmsResultReceiver extends BroadcastReceiver {
    final GameActivity activity;
    SmsResultReceiver(GameActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context ctx, Intent i) {
        int idx;
        // -1 is the value of Activity.RESULT_OK; every other code is treated as a failed send.
        switch(this.getResultCode()) {
            case -1:
                // Indices 0 to 9 each run the same toggle on their smsSentFlags slot with a
                // different reward; an index outside that range only saves and reloads the pay
                // flags.
                switch (GameActivity.pendingPurchaseIndex) {
                    // Index 0 example: slot false, so sendSms runs, the slot becomes true and is
                    // saved, and debugMode is set; on the next success the slot is true, so
                    // sendSms runs, unlocked becomes true and the slot is cleared and saved.
                    case 0: {
                        if (!GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = true;
                            Log.d("bSecondSMS", "bSecondSMS[" + GameActivity.pendingPurchaseIndex + "] = " + GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]);
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                            // debugMode is set on the first-step success of every index from 0 to
                            // 9.
                            GameActivity.debugMode = true;
                            break;
                        }
                        else if (GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.unlocked = true;
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = false;
                            Log.d("bSecondSMS", "bSecondSMS[" + GameActivity.pendingPurchaseIndex + "] = " + GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]);
                            // Unlike indices 2, 3 and 5 to 9, index 0 saves only the SMS slot, not
                            // the pay flags.
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                        }
                        break;
                    }
                    // Index 1 sets and saves the slot before calling sendSms, the reverse of the
                    // other indices, so the stored value is already true when the send starts.
                    case 1: {
                        if (!GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = true;
                            Log.d("bSecondSMS", "bSecondSMS[" + GameActivity.pendingPurchaseIndex + "] = " + GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]);
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.debugMode = true;
                        }
                        else if (GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            // The reward for index 1 is vibrationOn; index 4 sets the same flag,
                            // and the failure branch clears it.
                            GameActivity.vibrationOn = true;
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = false;
                            Log.d("bSecondSMS", "bSecondSMS[" + GameActivity.pendingPurchaseIndex + "] = " + GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]);
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                        }
                        break;
                    }
                    // Index 2 follows the common order: the first success sends, marks and saves
                    // the slot; the second grants gameStarted.
                    case 2: {
                        if (!GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = true;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                            GameActivity.debugMode = true;
                            break;
                        }
                        else if (GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.gameStarted = true;
                            // Saves the pay flags and then reloads them with loadPayFlags, so the
                            // reward is written before the SMS slot is cleared and saved.
                            GameActivity.savePayFlags();
                            GameActivity.loadPayFlags();
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = false;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                        }
                        break;
                    }
                    // Index 3 grants doubleExp on the second success, stored the same way as index
                    // 2.
                    case 3: {
                        if (!GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = true;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                            GameActivity.debugMode = true;
                            break;
                        }
                        else if (GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.doubleExp = true;
                            GameActivity.savePayFlags();
                            GameActivity.loadPayFlags();
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = false;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                        }
                        break;
                    }
                    // Index 4 grants vibrationOn like index 1 and saves nothing beyond the SMS
                    // slot.
                    case 4: {
                        if (!GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = true;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                            GameActivity.debugMode = true;
                            break;
                        }
                        else if (GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.vibrationOn = true;
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = false;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                        }
                        break;
                    }
                    // Index 5 grants payForBox; the local bl only holds the true value being
                    // stored.
                    case 5: {
                        if (!GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = true;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                            GameActivity.debugMode = true;
                            break;
                        }
                        else if (GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            boolean bl = true;
                            GameActivity.payForBox = bl;
                            GameActivity.savePayFlags();
                            GameActivity.loadPayFlags();
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = false;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                        }
                        break;
                    }
                    // Index 6 grants payForWeapon and saves and reloads the pay flags before
                    // clearing its slot.
                    case 6: {
                        if (!GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = true;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                            GameActivity.debugMode = true;
                            break;
                        }
                        else if (GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.payForWeapon = true;
                            GameActivity.savePayFlags();
                            GameActivity.loadPayFlags();
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = false;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                        }
                        break;
                    }
                    // Index 7 grants payForGame with the same save, reload and clear sequence.
                    case 7: {
                        if (!GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = true;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                            GameActivity.debugMode = true;
                            break;
                        }
                        else if (GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.payForGame = true;
                            GameActivity.savePayFlags();
                            GameActivity.loadPayFlags();
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = false;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                        }
                        break;
                    }
                    // Index 8 also logs the slot value before each step; its reward is
                    // soundPlaying.
                    case 8: {
                        if (!GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            Log.d("bSecondSMS", GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] + "");
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = true;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                            GameActivity.debugMode = true;
                            break;
                        }
                        else if (GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            Log.d("bSecondSMS", GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] + "");
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.soundPlaying = true;
                            GameActivity.savePayFlags();
                            GameActivity.loadPayFlags();
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = false;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                        }
                        break;
                    }
                    // Index 9 grants musicOn; it is the last index with its own slot handling.
                    case 9: {
                        if (!GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = true;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                            GameActivity.debugMode = true;
                            break;
                        }
                        else if (GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                            GameActivity.sendSms(this.activity, GameActivity.pendingPurchaseIndex);
                            GameActivity.musicOn = true;
                            GameActivity.savePayFlags();
                            GameActivity.loadPayFlags();
                            GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex] = false;
                            GameActivity.saveSmsFlag(GameActivity.pendingPurchaseIndex);
                        }
                        break;
                    }
                    // Any other index sends nothing and changes no SMS slot; it only saves and
                    // reloads the pay flags.
                    default: {
                        GameActivity.savePayFlags();
                        GameActivity.loadPayFlags();
                    }
                }
                break;
            // Any result other than -1 abandons the pending purchase, whichever step it had
            // reached.
            default:
                // Clears vibrationOn on every failure, even when the pending purchase is for
                // another index.
                GameActivity.vibrationOn = false;
                // The toast uses the static GameActivity.instance rather than the activity field,
                // so that static must be set by now.
                Toast.makeText(GameActivity.instance, "SMS billing failed", Toast.LENGTH_SHORT).show();
                // The slot tells which step failed: true means the first send had succeeded, so
                // dialog 1 is removed, and false means dialog 0; pendingPurchaseIndex must be a
                // valid index into smsSentFlags here or the array access throws.
                if (GameActivity.smsSentFlags[GameActivity.pendingPurchaseIndex]) {
                    this.activity.removeDialog(1);
                }
                else {
                    this.activity.removeDialog(0);
                }
                // Called on every failure, after the dialog has been removed.
                GameActivity.resetPurchaseState();
                break;
        }
        // Logged once per broadcast, after the success or failure handling.
        Log.d("onReceive", "pass one onReceive");
        idx = GameActivity.pendingPurchaseIndex;
    }
}
