/*
 * Runnable for the activity's UI thread that tells the game activity to hide its panel view.
 */
package com.game;

import com.obvator.lostKingdom.GameActivity;

final class PanelCloser implements Runnable {
    final LotteryPanel panel;

    PanelCloser(LotteryPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void run() {
        GameActivity.getInstance().setPanelVisible(Boolean.valueOf(false));
    }
}
