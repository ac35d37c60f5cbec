/*
 * Full-screen ad callbacks that run the base listener's handling first and then check the
 * activity. Closing or failing to load ends the ad flow through GameActivity.finishAdFlow when
 * adDismissed is set.
 */
package com.obvator.lostKingdom;

import android.content.Context;

final class GameInterstitialListener extends BaseAdListener {
    final GameActivity activity;
    GameInterstitialListener(GameActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onAdClosed() {
        super.onAdClosed();
        if (activity.adDismissed)
            GameActivity.finishAdFlow(activity);
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        if (activity.adDismissed)
            GameActivity.finishAdFlow(activity);
        else {
            // Without adDismissed, each failed load requests another, so this repeats until a load
            // succeeds.
            activity.loadFullScreenAd();
        }
    }

    @Override
    public final void onAdLoaded() {
        super.onAdLoaded();
        if (!activity.finishOnResume && activity.fullScreenAd.a())
            activity.fullScreenAd.b();
    }
}
