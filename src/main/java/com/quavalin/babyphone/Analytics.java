/*
 * Sends analytics events from a Service: each public method starts a named background thread,
 * which gets the App instance and its lazily created default tracker and sends one event in
 * category "Action". The call returns as soon as the thread starts.
 */
package com.quavalin.babyphone;

import android.app.Application;
import android.app.Service;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Have all analytics in this class.
 */
public class Analytics {

	private static final String TAG = App.NAME
			+ Analytics.class.getSimpleName();

	public static App getApp(Service s) {
		// The cast fails with ClassCastException if the service's application is not an App.
		App app = (App) s.getApplication();
		return app;
	}

	public static void trackConnectionEvent(final Service s) {
		Thread analyticsThread = new Thread(new Runnable() {
			public void run() {
				App app = getApp(s);
				// Get tracker.
				Tracker t = app.getDefaultTracker();
				
				// Build and send an Event.
				t.send(new HitBuilders.EventBuilder()
						.setCategory("Action")
						.setAction("Connect")
						.build());
			}
		});
		analyticsThread.setName(TAG + "_AnalyticsThread");
		analyticsThread.start();
	}

	public static void trackConnectionDuration(final Service s,
			final long minutes) {
		Thread analyticsThread = new Thread(new Runnable() {
			public void run() {
				App app = getApp(s);
				// Get tracker.
				Tracker t = app.getDefaultTracker();
				
				// Build and send an Event.
				t.send(new HitBuilders.EventBuilder()
						.setCategory("Action")
						.setAction("MinutesMonitored")
						.setValue(minutes)
						.build());
			}
		});
		analyticsThread.setName(TAG + "_AnalyticsThread");
		analyticsThread.start();
	}
}
