/*
 * Dismiss listener that logs the dismissal and then calls confirmPurchase with the shared
 * pendingPurchaseIndex and false, so each dismissal of the waiting dialog goes on to that purchase
 * index.
 */
package com.obvator.lostKingdom;

import android.content.DialogInterface;
import android.util.Log;

final class WaitingDialogDismissListener implements DialogInterface.OnDismissListener {
    final GameActivity activity;
    WaitingDialogDismissListener(GameActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Log.d("onDismiss", "onDismiss: DIALOG_WAITING_FOR_FIRST_SMS");
        this.activity.confirmPurchase(GameActivity.pendingPurchaseIndex, false);
    }
}
