package com.game;

import com.obvator.lostKingdom.GameActivity;

final class SaveMenuOpenedTask implements Runnable {
    final GameLoop loop;

    SaveMenuOpenedTask(GameLoop loop) {
        this.loop = loop;
    }

    @Override
    public final void run() {
        // The save slots cover the screen: the banner panel is hidden.
        GameActivity.getInstance().setPanelVisible(Boolean.valueOf(false));
    }
}
