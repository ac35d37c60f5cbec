/*
 * Runnable that shows the text it was built with as a short toast on the game activity, on the UI
 * thread.
 */
package com.game;

import android.widget.Toast;

import com.obvator.lostKingdom.GameActivity;

final class MessageTask implements Runnable {
    final String text;

    MessageTask(String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        Toast.makeText(GameActivity.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
