/*
 * Dialog button listener that keeps a reference to the game activity and takes no action on click.
 */
package com.obvator.lostKingdom;

import android.content.DialogInterface;

final class NeutralDialogListener implements DialogInterface.OnClickListener {
    final GameActivity activity;
    NeutralDialogListener(GameActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
