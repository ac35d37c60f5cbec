/*
 * Dialog button listener that, on any click, asks its game activity to run postHideBanner; the
 * dialog and button index are ignored.
 */
package com.obvator.lostKingdom;

import android.content.DialogInterface;

final class DialogRetryListener implements DialogInterface.OnClickListener {
    final GameActivity activity;
    DialogRetryListener(GameActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.postHideBanner();
    }
}
