package com.game;

import com.obvator.lostKingdom.GameActivity;

final class SettingsOpenedTask implements Runnable {
    final GameLoop loop;

    SettingsOpenedTask(GameLoop loop) {
        this.loop = loop;
    }

    @Override
    public final void run() {
        // The settings page covers the screen: the banner panel is hidden.
        GameActivity.getInstance().setPanelVisible(Boolean.valueOf(false));
    }
}
