package com.google.android.gms.ads;

// Ad service stand-in
public class AdListener {

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}

	public void onAdLoaded() {
	}
}
