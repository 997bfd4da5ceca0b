// Stand-in for the analytics service's client (not served by any registry here): hands out a
// Tracker that logs each hit instead of sending it.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleAnalytics();
		return sInstance;
	}

	/** configResId names the tracker's settings; the stand-in reads none of them */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
