// Stand-in for the interstitial of Google's ads SDK, which no registry here serves.
// No ad is fetched or drawn: loading marks it loaded, and show() uses it up.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void loadAd(AdRequest request) {
		// In this stub the ad counts as loaded at once, while Google's SDK fetches over the
		// network and reports loaded only later.
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
	}
}
