package com.quavalin.babyphone;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/** global parameters for application */
public class App extends Application {

	/** analytics */
	private Tracker mTracker;

	/** name of app / app tag. also used for log and notifications */
	public static final String NAME = "BabyPhone";
	
	/**
	 * Same flag as BuildConfig.DEBUG.
	 */
	public static final boolean D = BuildConfig.DEBUG;

	/** Preferences keys (strings) */
	public static final String PREF_LAST_ROLE = "lastRole";
	/**
	 * These strings are stored keys and values; renaming one loses what is already saved under it.
	 */
	public static final String PREF_LAST_ROLE_PARENT = "parentDevice";
	public static final String PREF_LAST_ROLE_CHILD = "childDevice";
	public static final String PREF_LAST_CONNECTED_DEVICE_NAME = "lastConnectedDeviceName";
	public static final String PREF_LAST_CONNECTED_DEVICE_ADDR = "lastConnectedDeviceAddr";
	/** number of sessions that lasted longer than 20 minutes */
	public static final String PREF_NUMBER_OF_20MIN_SESSIONS = "numberOfLongSessions";
	/**
	 * Used for the "request feedback".
	 */
	public static final String PREF_FEEDBACK_REQUEST_DONE = "feedbackRequestDone";
	/**
	 * We keep feedback in A/B test, so we need to have a constant option.
	 */
	public static final String PREF_FEEDBACK_AB_RANDOM_SEED = "feedbackABRandomSeed";

	/** noise monitoring */
	public static final double RECORDING_BUFFER_FACTOR = 0.25;
	/**
	 * AudioStats scales its thresholds by the square root of this: with 4 the factor is 2, giving
	 * 100 and 400.
	 */
	public static final float AMPLIFICATION = 4f; // needs to be >=1.0
	// ringer mode control
	public static final String PREF_LAST_RINGER_MODE = "lastRingerMode";
	
	// switches
	public static final boolean SWITCH_TEST_NOISE = false;
	/**
	 * Compile-time constants, so disabled branches are dropped from the build.
	 */
	public static final boolean SWITCH_PULSE = false;
	public static final boolean SWITCH_MEDIAPLAYER = false;
	public static final boolean SWITCH_FEEDBACK = true;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Gets the default {@link Tracker} for this {@link Application}.
	 * @return tracker
	 */
	synchronized public Tracker getDefaultTracker() {
		// Synchronized because Analytics threads call this concurrently; the tracker is created
		// once, lazily.
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			// Tracker info is in app_tracker.xml.
			mTracker = analytics.newTracker(R.xml.app_tracker);
		}
		return mTracker;
	}
}
