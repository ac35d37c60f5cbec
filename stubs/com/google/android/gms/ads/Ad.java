// Stand-in for the unavailable ad SDK (banner and full-screen ad): it never loads an ad and answers
// every load with a failure later, on the main looper, never inside the call.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class Ad {
	/** No fill: the SDK's "no ad" error code. */
	static final int ERROR_NO_FILL = 3;
	/** Listeners reload on failure, so the failure comes after a delay rather than at once. */
	static final long FAILURE_DELAY_MS = 30000L;

	private final AdListener listener;

	public Ad(AdListener listener) {
		this.listener = listener;
	}

	/** Is an ad loaded: never. */
	public final boolean a() {
		return false;
	}

	/** Shows the loaded ad: there is none, so nothing is shown. */
	public final void b() {
	}

	/** Loads an ad for the request: answered later with a failure. */
	public final void a(c_2 request) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				listener.onAdFailedToLoad(ERROR_NO_FILL);
			}
		}, FAILURE_DELAY_MS);
	}
}
