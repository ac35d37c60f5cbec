package com.game;

import com.obvator.lostKingdom.GameActivity;

final class HelpClosedTask implements Runnable {
    final GameLoop loop;

    HelpClosedTask(GameLoop loop) {
        this.loop = loop;
    }

    @Override
    public final void run() {
        // Back from help: the banner panel shows on the title only.
        GameActivity.getInstance().setPanelVisible(Boolean.valueOf(GameLoop.mState == 100));
    }
}
