// Stand-in for the Google Mobile Ads SDK entry point, which the package registries here don't
// serve. There is no ad service to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

	public static void initialize(Context context, String applicationCode) {
	}
}
