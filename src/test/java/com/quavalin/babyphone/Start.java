package com.quavalin.babyphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the app's host. Shows ActivityMain and keeps the main looper running
 * until the screen closes or babyphone.seconds (0: no limit) have passed; the app's log goes to
 * stdout. babyphone.wifi sets the Wi-Fi address and prefix that the phone reports. The microphone
 * hears silence in real time; the speaker is robolectric.properties'.
 *
 *   mvn -q test -Dtest=Start -Dbabyphone.seconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		ShadowLog.stream = System.out;
		ShadowAudioRecord.setSource(new Devices.Mic());
		Host host = new Host(System.getProperty("babyphone.wifi", "127.0.0.1/24"));
		ActivityMain activity = host.launch(new Intent());
		long seconds = Long.getLong("babyphone.seconds", 0);
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		while (System.currentTimeMillis() < end && !activity.isFinishing())
		{
			host.run(100);
			// the service brings the screen up again when the connection is lost for good
			Intent started = shadowOf(host.app).getNextStartedActivity();
			if (started != null && ActivityMain.class.getName().equals(started.getComponent().getClassName()))
			{
				activity = host.launch(started);
			}
		}
		host.close(null);
	}
}
