/*
 * Ad callbacks that defer to the base listener and, whenever a load fails, make the activity's
 * bannerAd call a() with the value built by a new c_2.
 */
package com.obvator.lostKingdom;

import android.content.Context;

import com.google.android.gms.ads.c_2;

final class InterstitialReloadListener extends BaseAdListener {
    final GameActivity activity;
    InterstitialReloadListener(GameActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        activity.bannerAd.a(new c_2().a());
    }

    @Override
    public final void onAdLoaded() {
        super.onAdLoaded();
    }

}
