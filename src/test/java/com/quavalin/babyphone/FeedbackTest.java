/*
 * Robolectric tests of the feedback request steps in ActivityRequestFeedback: ask, review and
 * improve. They check which step each button starts, when PREF_FEEDBACK_REQUEST_DONE is set, and
 * after how many long sessions the ask step opens by itself. Started activities are only recorded
 * here, not run, so step() builds each next step directly from its EXTRA_ACTION, and action()
 * reads the step back out of a recorded intent. Results are fed back by hand with receiveResult.
 */
package com.quavalin.babyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * The same default preferences the app uses, read by done() and edited by the tests to set the
	 * session count or clear the done flag.
	 */
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	private Host mHost;

	@After
	public void tearDown() throws Exception
	{
		if (mHost != null) mHost.close(null);
	}

	private static ActivityRequestFeedback step(int action)
	{
		Bundle extras = new Bundle();
		extras.putInt(ActivityRequestFeedback.EXTRA_ACTION, action);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityRequestFeedback.class).putExtras(extras);
		// setup() takes the activity through create, start and resume, so its buttons can be
		// clicked right away.
		return Robolectric.buildActivity(ActivityRequestFeedback.class, intent).setup().get();
	}

	private static int action(Intent intent)
	{
		assertEquals(ActivityRequestFeedback.class.getName(), intent.getComponent().getClassName());
		// This returns 0 when the intent carries no step.
		return intent.getIntExtra(ActivityRequestFeedback.EXTRA_ACTION, 0);
	}

	private boolean done()
	{
		return mPrefs.getBoolean(App.PREF_FEEDBACK_REQUEST_DONE, false);
	}

	@Test
	public void settingsButtonOpensTheAskStepAndItsButtonsLeadOn() throws Exception
	{
		mHost = new Host("127.0.0.1/31");
		ActivityMain main = mHost.launch(new Intent());
		main.findViewById(R.id.imageButtonSettings).performClick();
		// The settings button opens the ask step directly, without waiting for any session count.
		assertEquals(ActivityRequestFeedback.ACTION_1ASK, action(shadowOf(main).getNextStartedActivity()));

		ActivityRequestFeedback ask = step(ActivityRequestFeedback.ACTION_1ASK);
		ask.findViewById(R.id.buttonLoveIt).performClick();
		assertEquals(ActivityRequestFeedback.ACTION_2REVIEW, action(shadowOf(ask).getNextStartedActivity()));
		ask.findViewById(R.id.buttonCouldBeBetter).performClick();
		assertEquals(ActivityRequestFeedback.ACTION_3IMPROVE, action(shadowOf(ask).getNextStartedActivity()));

		ask.findViewById(R.id.buttonClose).performClick();
		assertTrue(ask.isFinishing());
		// Closing the ask step finishes it without marking the request done, so it can be asked
		// again later.
		assertFalse(done());
	}

	@Test
	public void reviewStepOpensTheStorePageOrSaysNoThanks()
	{
		// no store app here, only a browser
		shadowOf(mApp).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
				+ mApp.getPackageName() + "&reviewId=0"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "a.browser";
		browser.activityInfo.name = "a.browser.Main";
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(web, browser);

		ActivityRequestFeedback ask = step(ActivityRequestFeedback.ACTION_1ASK);
		ask.findViewById(R.id.buttonLoveIt).performClick();
		Intent toReview = shadowOf(ask).getNextStartedActivity();

		ActivityRequestFeedback review = step(ActivityRequestFeedback.ACTION_2REVIEW);
		review.findViewById(R.id.buttonLeaveReview).performClick();
		Intent store = shadowOf(review).getNextStartedActivity();
		// The review step must open the web store page, since only the browser can handle it here.
		assertEquals(web.getData(), store.getData());
		// The step stays open while the store page shows; it only closes when that page returns.
		assertFalse(review.isFinishing());
		// back from the store, which sends no result: the request is done and the steps close
		shadowOf(review).receiveResult(store, Activity.RESULT_CANCELED, null);
		assertTrue(done());
		assertTrue(review.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
		// The review step's RESULT_OK is passed up to the ask step, which closes in turn.
		shadowOf(ask).receiveResult(toReview, Activity.RESULT_OK, null);
		assertTrue(ask.isFinishing());

		// The done flag is cleared, so the "no thanks" path is seen setting it again on its own.
		mPrefs.edit().remove(App.PREF_FEEDBACK_REQUEST_DONE).commit();
		ActivityRequestFeedback noThanks = step(ActivityRequestFeedback.ACTION_2REVIEW);
		noThanks.findViewById(R.id.buttonNoThanks).performClick();
		assertTrue(noThanks.isFinishing());
		assertTrue(done());
	}

	@Test
	public void improveStepMailsTheFeedbackAndIsDoneOnReturn()
	{
		ActivityRequestFeedback improve = step(ActivityRequestFeedback.ACTION_3IMPROVE);
		improve.findViewById(R.id.buttonSendFeedback).performClick();
		Intent chooser = shadowOf(improve).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps the mail intent, so address, subject and text are read from its
		// EXTRA_INTENT.
		assertEquals("feedback@feedback-mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(mApp.getString(R.string.emailSubject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(mApp.getString(R.string.emailMessage), email.getStringExtra(Intent.EXTRA_TEXT));
		// Only opening the chooser does not yet count as done.
		assertFalse(done());

		shadowOf(improve).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertTrue(done());
		// Unlike the review step, the improve step stays open after the mail app returns.
		assertFalse(improve.isFinishing());
	}

	@Test
	public void reviewRequestOpensFromTheFourthLongSessionUntilDone()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With the count preset to 2, the request stays closed after one more recorded session and
		// opens after a second.
		mPrefs.edit().putInt(App.PREF_NUMBER_OF_20MIN_SESSIONS, 2).commit();
		ActivityRequestFeedback.recordLongSession(activity);
		ActivityRequestFeedback.checkForReviewRequest(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());

		ActivityRequestFeedback.recordLongSession(activity);
		ActivityRequestFeedback.checkForReviewRequest(activity);
		assertEquals(ActivityRequestFeedback.ACTION_1ASK, action(shadowOf(activity).getNextStartedActivity()));

		// Once the request is done, recording further sessions never opens it again.
		mPrefs.edit().putBoolean(App.PREF_FEEDBACK_REQUEST_DONE, true).commit();
		ActivityRequestFeedback.recordLongSession(activity);
		ActivityRequestFeedback.checkForReviewRequest(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
