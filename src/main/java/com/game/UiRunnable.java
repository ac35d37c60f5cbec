package com.game;

import com.obvator.lostKingdom.GameActivity;

final class UiRunnable implements Runnable {
    final MainScene scene;

    UiRunnable(MainScene scene) {
        this.scene = scene;
    }

    @Override
    public final void run() {
        // The locked game's activation button: the purchase offer of product 0.
        GameActivity.getInstance().purchase(0);
    }
}
