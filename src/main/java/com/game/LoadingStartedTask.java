package com.game;

import com.obvator.lostKingdom.GameActivity;

final class LoadingStartedTask implements Runnable {
    final GameLoop loop;

    LoadingStartedTask(GameLoop loop) {
        this.loop = loop;
    }

    @Override
    public final void run() {
        // The loading bar shows: the banner panel is hidden.
        GameActivity.getInstance().setPanelVisible(Boolean.valueOf(false));
    }
}
