/*
 * Dialog button listener that, on any click, sets the shared static flag GameActivity.inited to
 * true; the dialog and button index are ignored.
 */
package com.obvator.lostKingdom;

import android.content.DialogInterface;

final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final GameActivity activity;
    ConfirmDialogListener(GameActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameActivity.inited = true;
    }
}
