package com.game;

import com.obvator.lostKingdom.GameActivity;

final class SettingsClosedTask implements Runnable {
    final GameLoop loop;

    SettingsClosedTask(GameLoop loop) {
        this.loop = loop;
    }

    @Override
    public final void run() {
        // Back from settings: the banner panel shows on the title only.
        GameActivity.getInstance().setPanelVisible(Boolean.valueOf(GameLoop.mState == 100));
    }
}
