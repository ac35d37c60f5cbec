package com.game;

import com.obvator.lostKingdom.GameActivity;

final class LoadingFinishedTask implements Runnable {
    final GameLoop loop;

    LoadingFinishedTask(GameLoop loop) {
        this.loop = loop;
    }

    @Override
    public final void run() {
        // Loading done: the banner panel comes back except in play.
        GameActivity.getInstance().setPanelVisible(Boolean.valueOf(GameLoop.mState != 101));
    }
}
