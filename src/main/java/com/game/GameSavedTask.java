/*
 * Runnable that shows a short "Game saved" toast on the game activity; Toast needs a looper
 * thread, so run it on the UI thread.
 */
package com.game;

import android.widget.Toast;

import com.obvator.lostKingdom.GameActivity;

final class GameSavedTask implements Runnable {
    final GameLoop loop;

    GameSavedTask(GameLoop loop) {
        this.loop = loop;
    }

    @Override
    public final void run() {
        // Tells the player the save is done.
        Toast.makeText(GameActivity.getInstance(), "Game saved", Toast.LENGTH_SHORT).show();
    }
}
