package com.game;

import com.obvator.lostKingdom.GameActivity;

final class SaveMenuClosedTask implements Runnable {
    final GameLoop loop;

    SaveMenuClosedTask(GameLoop loop) {
        this.loop = loop;
    }

    @Override
    public final void run() {
        // Back from the save slots: the banner panel shows on the title only.
        GameActivity.getInstance().setPanelVisible(Boolean.valueOf(GameLoop.mState == 100));
    }
}
