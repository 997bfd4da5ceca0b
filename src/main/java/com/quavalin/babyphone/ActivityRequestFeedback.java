/*
 * Runs a feedback prompt in up to three levels, each a new instance of this same activity whose
 * layout is chosen by the int in EXTRA_ACTION: an ask screen, then a review screen or an improve
 * screen. The static methods count long sessions in the default shared preferences and start the
 * ask level once enough have been recorded and no request is marked done. Each level starts the
 * next one for a result, and a RESULT_OK coming back makes that level finish too. The done flag is
 * written when the user declines, returns from the store, or returns from the email chooser.
 */
package com.quavalin.babyphone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.List;

// Note that this is not a AppCompat class.
public class ActivityRequestFeedback extends Activity {

	private static final String TAG = App.NAME
			+ ActivityRequestFeedback.class.getSimpleName();

	/** activity intent parameter: multiplexer */
	static final String EXTRA_ACTION = "action";
	/** actions */
	static final int ACTION_1ASK = 1;
	static final int ACTION_2REVIEW = 2;
	static final int ACTION_3IMPROVE = 3;
	/** request codes for starting for results */
	static final int REQUEST_I_LOVE_IT = 1;
	static final int REQUEST_COULD_BE_BETTER = 2;
	static final int REQUEST_RATE_ON_GOOGLE_PLAY = 3;
	static final int REQUEST_SEND_EMAIL = 4;

	/**
	 * Set at the end of onCreate and read only by feedbackRequestDone, which runs from click or
	 * result callbacks after onCreate has finished.
	 */
	private SharedPreferences mPrefs = null;

	Button mButtonLoveIt;
	Button mButtonCouldBeBetter;
	Button mButtonClose;
	Button mButtonLeaveReview;
	Button mButtonSendFeedback;
	Button mButtonNoThanks;

	/**
	 * Worked example: counts 0 to 3 start nothing; once recordLongSession has run four times the
	 * count is 4, which is greater than 3, so the ask level starts. Once
	 * PREF_FEEDBACK_REQUEST_DONE is true it never starts again.
	 */
	public static void checkForReviewRequest(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		int numberOfLongSessions = prefs.getInt(
				App.PREF_NUMBER_OF_20MIN_SESSIONS, 0);
		boolean feedbackRequestDone = prefs.getBoolean(
				App.PREF_FEEDBACK_REQUEST_DONE, false);

		if (BuildConfig.DEBUG)
			Log.d(TAG, "number of long sessions: " + numberOfLongSessions);

		// sufficient sessions and none requested yet?
		if ((numberOfLongSessions > 3) && (!feedbackRequestDone)) {
			startFeedbackRequest(context);
		}
	}

	/**
	 * Always opens the first level; because startActivity is used, no result comes back to the
	 * caller.
	 */
	public static void startFeedbackRequest(Context context) {
		// we should have enough data
		Intent intentNextActivity = new Intent(context,
				ActivityRequestFeedback.class);
		Bundle extras = new Bundle();
		extras.putInt(EXTRA_ACTION, ACTION_1ASK);
		intentNextActivity.putExtras(extras);
		context.startActivity(intentNextActivity);
	}

	/**
	 * record connection duration
	 */
	public static void recordLongSession(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Read, increment, then write back, so the count grows by one per call; 3 becomes 4.
		int numberOfLongSessions = prefs.getInt(
				App.PREF_NUMBER_OF_20MIN_SESSIONS, 0);

		// increase counter
		numberOfLongSessions++;

		if (BuildConfig.DEBUG)
			Log.d(TAG, "editor.putInt " + numberOfLongSessions);

		// save
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(App.PREF_NUMBER_OF_20MIN_SESSIONS, numberOfLongSessions);
		// commit writes synchronously, so a checkForReviewRequest call made right after this sees
		// the new count.
		editor.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		int action = 0;
		// intent
		if (extras != null) {
			// A missing key gives 0, which matches no action and lands in the default branch.
			action = extras.getInt(EXTRA_ACTION);

			// setup view
			switch (action) {
			case ACTION_1ASK:
				setupLayout(R.layout.act_request_feedback_1ask);
				break;
			case ACTION_2REVIEW:
				setupLayout(R.layout.act_request_feedback_2review);
				break;
			case ACTION_3IMPROVE:
				setupLayout(R.layout.act_request_feedback_3improve);
				break;
			default:
				Log.e(TAG, "unknown action");
				// finish does not return from onCreate, so the lines after the switch still run.
				finish();
				break;
			}
		} else {
			Log.e(TAG, "no action provided");
			finish();
		}

		// Default result: pressing back on a child level returns CANCELED, so the parent level
		// stays open.
		setResult(RESULT_CANCELED);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	private void setupLayout(int layout) {
		// The no-title feature has to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);

		// buttons
		mButtonLoveIt = (Button) findViewById(R.id.buttonLoveIt);
		// Each layout holds only some of the buttons; findViewById gives null for the others, so
		// their listeners are skipped.
		if (mButtonLoveIt != null) {
			mButtonLoveIt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentNextActivity = new Intent(
							getApplicationContext(),
							ActivityRequestFeedback.class);
					Bundle extras = new Bundle();
					extras.putInt(EXTRA_ACTION, ACTION_2REVIEW);
					intentNextActivity.putExtras(extras);
					// Opens the review level as a child; its result comes back under
					// REQUEST_I_LOVE_IT.
					startActivityForResult(intentNextActivity, REQUEST_I_LOVE_IT);
				}
			});
		}

		mButtonCouldBeBetter = (Button) findViewById(R.id.buttonCouldBeBetter);
		if (mButtonCouldBeBetter != null) {
			mButtonCouldBeBetter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentNextActivity = new Intent(
							getApplicationContext(),
							ActivityRequestFeedback.class);
					Bundle extras = new Bundle();
					extras.putInt(EXTRA_ACTION, ACTION_3IMPROVE);
					intentNextActivity.putExtras(extras);
					startActivityForResult(intentNextActivity, REQUEST_COULD_BE_BETTER);
				}
			});
		}

		mButtonClose = (Button) findViewById(R.id.buttonClose);
		if (mButtonClose != null) {
			mButtonClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishing with OK makes the parent level finish as well when it gets the
					// result.
					setResult(RESULT_OK); // close app
					finish();
				}
			});
		}

		mButtonLeaveReview = (Button) findViewById(R.id.buttonLeaveReview);
		if (mButtonLeaveReview != null) {
			mButtonLeaveReview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stays open; onActivityResult decides what happens after the store returns.
					leaveReviewOnGooglePlay();
				}
			});
		}

		mButtonNoThanks = (Button) findViewById(R.id.buttonNoThanks);
		if (mButtonNoThanks != null) {
			mButtonNoThanks.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_OK); // close app
					// Sets the flag that stops checkForReviewRequest from asking again.
					feedbackRequestDone(); // no more requests
					finish();
				}
			});
		}

		mButtonSendFeedback = (Button) findViewById(R.id.buttonSendFeedback);
		if (mButtonSendFeedback != null) {
			mButtonSendFeedback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEmail();
				}
			});
		}
	}

	/**
	 * RESULT_OK from a child closes this level and, through setResult, the levels above. CANCELED
	 * keeps this screen, but for the store's, which never sends OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case REQUEST_I_LOVE_IT:
			if (resultCode == RESULT_OK) {
				// close app
				finish();
			}
			break;

		case REQUEST_COULD_BE_BETTER:
			if (resultCode == RESULT_OK) {
				// close app
				finish();
			}
			break;

		case REQUEST_RATE_ON_GOOGLE_PLAY:
			// the store sends no result back, so any return ends the request
			setResult(RESULT_OK); // close app
			feedbackRequestDone(); // no more requests
			finish();
			break;

		case REQUEST_SEND_EMAIL:
			// not sure if check is possible, assume canceled
			feedbackRequestDone(); // no more requests
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK); // close app
				finish();
			}
			break;

		default:
			Log.i(TAG, "unknown requestCode " + requestCode);
			break;
		}
	}

	private void feedbackRequestDone() {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(App.PREF_FEEDBACK_REQUEST_DONE, true);
		editor.commit();
	}

	private void sendEmail() {
		// Fixed recipient, used both as mailto data and in EXTRA_EMAIL.
		String to = "feedback@feedback-mail.example";

		String subject = getResources().getString(R.string.emailSubject);
		String message = getResources().getString(R.string.emailMessage);

		try {
			// prepare the Intent
			final Intent email = new Intent(android.content.Intent.ACTION_SENDTO);
			email.setType("text/plain");
			email.setData(Uri.fromParts("mailto", to, null));

			email.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			email.putExtra(Intent.EXTRA_TEXT, message);

			PackageManager pm = getPackageManager();
			List<ResolveInfo> matches = pm.queryIntentActivities(email, 0);
			// If no activity handles the mailto data, the query is repeated with the data removed.
			if (matches.isEmpty()) {
				Log.w(TAG,
						"found no match for data 'mailto', trying w/o data field");
				email.setData(null);
				matches = pm.queryIntentActivities(email, 0);
			}
			
			// preselect gmail client, if found
			ResolveInfo best = null;
			// Takes the first match whose package ends in ".gm" or whose lowercased activity name
			// contains "gm".
			for (final ResolveInfo info : matches) {
				if (info.activityInfo.packageName.endsWith(".gm")
						|| info.activityInfo.name.toLowerCase().contains("gm")) {
					best = info;
					break;
				}
			}
			// Naming the class makes the inner intent explicit; with no match it stays implicit.
			if (best != null)
				email.setClassName(best.activityInfo.packageName,
						best.activityInfo.name);

			// send
			startActivityForResult(Intent.createChooser(email,
					getResources().getString(R.string.sendEmail)),
					REQUEST_SEND_EMAIL);
		} catch (ActivityNotFoundException anf) {
			// The error is only logged; this screen stays open and no result arrives.
			Log.e(TAG, "cannot send email", anf);
		}
	}

	private void leaveReviewOnGooglePlay() {
		String myAppPackageName = this.getPackageName();
		try {
			// Tries the market scheme first; if no app handles it, ActivityNotFoundException sends
			// control to the web URL below.
			startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + myAppPackageName
							+ "&reviewId=0")), REQUEST_RATE_ON_GOOGLE_PLAY);
		} catch (ActivityNotFoundException anf) {
			// This second start is not inside a try, so if nothing handles it either, the
			// exception leaves the method.
			startActivityForResult(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ myAppPackageName + "&reviewId=0")),
					REQUEST_RATE_ON_GOOGLE_PLAY);
		}
	}
}
