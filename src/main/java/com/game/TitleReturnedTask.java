package com.game;

import com.obvator.lostKingdom.GameActivity;

final class TitleReturnedTask implements Runnable {
    final GameLoop loop;

    TitleReturnedTask(GameLoop loop) {
        this.loop = loop;
    }

    @Override
    public final void run() {
        // Back on the title: the banner panel shows.
        GameActivity.getInstance().setPanelVisible(Boolean.valueOf(true));
    }
}
