// Stand-in for the unavailable ad SDK: the ad request builder. No ad is ever requested from a network.
package com.google.android.gms.ads;

public final class c_2 {
	/** Builds the request (the stand-in's request carries nothing). */
	public final c_2 a() {
		return this;
	}
}
