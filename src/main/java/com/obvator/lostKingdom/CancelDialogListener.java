/*
 * Dialog button listener that keeps a reference to the game activity but does nothing when
 * clicked.
 */
package com.obvator.lostKingdom;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    final GameActivity activity;
    CancelDialogListener(GameActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
