package com.game;

import com.obvator.lostKingdom.GameActivity;

final class HelpOpenedTask implements Runnable {
    final GameLoop loop;

    HelpOpenedTask(GameLoop loop) {
        this.loop = loop;
    }

    @Override
    public final void run() {
        // The help page covers the screen: the banner panel is hidden.
        GameActivity.getInstance().setPanelVisible(Boolean.valueOf(false));
    }
}
