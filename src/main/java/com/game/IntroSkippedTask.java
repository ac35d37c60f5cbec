package com.game;

import com.obvator.lostKingdom.GameActivity;

final class IntroSkippedTask implements Runnable {
    final GameLoop loop;

    IntroSkippedTask(GameLoop loop) {
        this.loop = loop;
    }

    @Override
    public final void run() {
        // The title shows: so does the banner panel.
        GameActivity.getInstance().setPanelVisible(Boolean.valueOf(true));
    }
}
