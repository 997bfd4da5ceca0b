// Stand-in for the analytics service's tracker: send logs the hit it was given.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	public void send(Map<String, String> hit) {
		Log.i("Analytics", "hit " + hit);
	}
}
