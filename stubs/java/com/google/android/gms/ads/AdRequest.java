// Stand-in for Google Play services ads (AdMob), which no registry here serves: an empty ad request.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		/**
		 * This builder takes no options, while AdMob's adds keywords and test devices.
		 */
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
