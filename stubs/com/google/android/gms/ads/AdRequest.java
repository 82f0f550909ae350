// Stand-in for the Google Mobile Ads request, which the package registries here don't serve.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
