package com.obvator.lostKingdom;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;

/** Logs the ad events; subclasses add what each ad does next. */
class BaseAdListener extends AdListener {
	final Context context;

	BaseAdListener(Context context) {
		this.context = context;
	}

	@Override
	public void onAdClosed() {
		Log.d("ad", "closed");
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		Log.d("ad", "failed to load: " + errorCode);
	}

	@Override
	public void onAdLoaded() {
		Log.d("ad", "loaded");
	}
}
