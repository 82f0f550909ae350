// Stand-in for the Google Mobile Ads listener, which the package registries here don't serve.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
