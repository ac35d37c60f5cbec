/*
 * Sets the surface view's label to each message's "text" bundle string, running on the looper of
 * the thread that created the handler.
 */
package com.obvator.lostKingdom;

import android.os.Handler;
import android.os.Message;

final class TextUpdateHandler extends Handler {
    final GameSurfaceView surfaceView;
    TextUpdateHandler(GameSurfaceView surfaceView) {
        super();
        this.surfaceView = surfaceView;
    }

    @Override
    public final void handleMessage(Message message) {
        this.surfaceView.label.setText(message.getData().getString("text"));
    }
}
