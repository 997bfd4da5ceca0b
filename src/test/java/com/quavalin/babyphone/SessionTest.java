/*
 * Runs whole sessions between this phone, driven through its screen, and a peer service, and
 * checks roles, sound delivery, noise filtering, delay control, status display and shutdown. Most
 * tests call connect first, because mPeer, mHost and mAudioManager are set only there and view
 * depends on mHost; the packet test builds its own host instead. Sound enters through mMic, which
 * setUp installs as the recorder source, and is measured through the static counters of
 * Devices.Speaker. Conditions are awaited with mHost.until and a limit in milliseconds. tearDown
 * releases SlowWifi's server socket and closes the host together with the peer.
 */
package com.quavalin.babyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/** Two connected phones: this one with its screen, and the peer service at 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
	/**
	 * The fake microphone shared by the tests; its amplitude sets how loud its samples are, for
	 * example 2000 for sound and 50 for what the noise filter drops.
	 */
	private final Devices.Mic mMic = new Devices.Mic();
	/**
	 * This phone: its application, activity, service and looper control. It stays null until a
	 * test creates it, which tearDown checks.
	 */
	private Host mHost;
	/**
	 * The second phone's service, made by Host.peer. It has to exist before this phone connects to
	 * it.
	 */
	private BabyphoneService mPeer;
	private AudioManager mAudioManager;
	/**
	 * Set only by the fast-forward test. tearDown closes its server socket, so a thread still
	 * waiting in accept ends.
	 */
	private SlowWifi mSlowWifi;

	@Before
	public void setUp()
	{
		// Every recorder reads from mMic unless a test installs another source, as the
		// failing-recorder test does.
		ShadowAudioRecord.setSource(mMic);
		// The speaker counters are static, so they would carry the previous test's values unless
		// zeroed here. sPlayed and sLoudest are read back, while sLag and sRealTime change how the
		// speaker plays.
		Devices.Speaker.sPlayed = 0;
		Devices.Speaker.sLoudest = 0;
		Devices.Speaker.sLag = 0;
		Devices.Speaker.sRealTime = false;
	}

	@After
	public void tearDown() throws Exception
	{
		// Closing the server makes a pending accept in SlowWifi.run throw an IOException, so its
		// thread stops.
		if (mSlowWifi != null) mSlowWifi.mServer.close();
		// Passing mPeer closes the peer service along with this phone. It is null in tests that
		// made no peer.
		if (mHost != null) mHost.close(mPeer);
	}

	/**
	 * Starts the peer first and then this phone connected to it. The order matters, because
	 * Host.connectedTo takes the running peer.
	 */
	private void connect() throws Exception
	{
		mPeer = Host.peer();
		mHost = Host.connectedTo(mPeer);
		mAudioManager = (AudioManager) mHost.app.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Reads the activity through mHost.activity on every call instead of caching it, so the lookup
	 * follows whatever activity the host holds at that moment.
	 */
	private View view(int id)
	{
		return mHost.activity.get().findViewById(id);
	}

	@Test
	public void microphoneMakesThisPhoneTheChildAndThePeerTheParent() throws Exception
	{
		// Registers noise suppression and gain control effects with the shadow before connecting,
		// so they are there when the child starts recording and the log lines checked at the end
		// can appear.
		ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_NS.toString(),
				"58b4b260-8e06-11e0-aa8e-0002a5d5c51b", "Pre Processing", "Noise Suppression", "test"));
		ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AGC.toString(),
				"aa8130e0-66fc-11e0-bad0-0002a5d5c51b", "Pre Processing", "Automatic Gain Control", "test"));
		connect();
		// The ringer starts as normal, so a later change to silent can only come from the session.
		mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		// Tapping the microphone makes this phone the child, and the peer must turn parent within
		// 3 s.
		view(R.id.buttonMicrophone).performClick();
		assertTrue(mHost.until(() -> mPeer.isParentDevice() && view(R.id.imageButtonChild).getVisibility() == View.VISIBLE, 3000));
		assertTrue(mHost.service.get().isChildDevice());
		assertTrue(mHost.until(() -> mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT, 1000));
		assertEquals(View.VISIBLE, view(R.id.buttonStopSession).getVisibility());
		assertEquals(View.GONE, view(R.id.buttonMicrophone).getVisibility());

		// the recorder runs with noise suppression and gain control switched on
		assertTrue(mHost.until(() -> logged("NoiseSupressor enabled: true") && logged("AutomaticGainControl enabled: true"), 2000));
	}

	/**
	 * True once any entry logged under the service's tag equals message exactly. A partial match
	 * does not count.
	 */
	private static boolean logged(String message)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BabyPhoneBabyphoneService"))
		{
			if (item.msg.equals(message)) return true;
		}
		return false;
	}

	@Test
	public void childMicrophoneReachesTheParentWithPulseAndVibration() throws Exception
	{
		connect();
		// An amplitude of 2000 is loud enough to pass the noise filter, which the filter test
		// shows is on by default.
		mMic.amplitude = 2000;
		// The speaker button makes this phone the parent and the peer the child, the reverse of
		// the microphone test.
		view(R.id.buttonSpeaker).performClick();
		assertTrue(mHost.until(() -> mPeer.isChildDevice() && view(R.id.imageButtonParent).getVisibility() == View.VISIBLE, 3000));

		// 8000 samples make one second here, as the packet test's three seconds show, so this
		// waits for one second of sound to reach the speaker.
		assertTrue(mHost.until(() -> Devices.Speaker.sPlayed >= 8000, 5000));
		// the child sends its sound amplified 4 times, to multiples of 64
		assertEquals(8000, Devices.Speaker.sLoudest);
		assertTrue(mHost.until(() -> ((ProgressBar) view(R.id.progressBarPulse)).getProgress() > 50, 3000));
		assertNotEquals("0", ((TextView) view(R.id.tvPulse)).getText().toString());
		assertNotNull(mHost.service.get().getVisualizerData());
		assertTrue(mHost.service.get().getVisualizerData()[0] > 50);
		assertTrue(mHost.until(() -> view(R.id.imageButtonParent).getBackground() instanceof ShapeDrawable, 2000));
		Vibrator vibrator = (Vibrator) mHost.app.getSystemService(Context.VIBRATOR_SERVICE);
		// In an Android vibration pattern, index 1 is the first vibration length in ms, which is
		// expected to be 50.
		assertEquals(50, shadowOf(vibrator).getPattern()[1]);

		// quiet: with the noise filter on, silence goes, and silence is not played
		mMic.amplitude = 50;
		// The first 2.5 s give the filter time to settle on the quieter signal before the counter
		// is sampled.
		mHost.run(2500);
		long played = Devices.Speaker.sPlayed;
		mHost.run(2000);
		// An unchanged count over the next 2 s means the filtered silence never reached the
		// speaker.
		assertEquals(played, Devices.Speaker.sPlayed);
	}

	@Test
	public void pulseDoesNotHoldUpWhatTheParentReceives() throws Exception
	{
		// A /31 network leaves the search nothing to find, and no peer service is started. The
		// socket below plays the child on the control port.
		mHost = new Host("127.0.0.1/31");
		mHost.launch(new Intent());
		mHost.run(300);
		try (Socket child = new Socket("127.0.0.1", WifiConnection.PORT_CONTROL_TCP))
		{
			// This message makes this phone the parent, so it starts reading sound from the
			// socket.
			Host.sendMessage(child, DeviceMessage.MSG_RECEIVE_STREAM_START);
			assertTrue(mHost.until(() -> mHost.service.get().isParentDevice(), 2000));

			// three seconds of sound at once, as a child that had fallen behind sends them
			short[] second = new short[8000];
			// One second of 8000 samples, each 1000. They are turned into bytes and compressed
			// into one packet that is sent three times.
			Arrays.fill(second, (short) 1000);
			byte[] packet = Tools.zip(Tools.shortToBytes(second));
			DataOutputStream out = new DataOutputStream(child.getOutputStream());
			for (int i = 0; i < 3; i++)
			{
				// Each frame is a type byte, the payload length as a big-endian int, a zero byte,
				// and then the compressed payload.
				out.writeByte(Connection.TYPE_DATA);
				out.writeInt(packet.length);
				out.writeByte(0);
				out.write(packet);
			}
			// The battery message sits behind 3 s of sound on the same socket. The parent must
			// show 42 within 1.5 s, so it cannot wait for that sound to play before reading on.
			Host.sendMessage(child, DeviceMessage.MSG_BATTERY_LEVEL + 42);
			assertTrue(mHost.until(() -> mHost.service.get().getChildBatteryLevel() == 42, 1500));
		}
	}

	@Test
	public void childRecorderThatFailsIsStartedAgain() throws Exception
	{
		// A microphone that throws on its first read and then behaves like mMic. The method is
		// synchronized, so two reads cannot both see mFailed as false.
		Devices.Mic busyOnce = new Devices.Mic()
		{
			private boolean mFailed;

			@Override
			public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking)
			{
				if (!mFailed)
				{
					mFailed = true;
					throw new IllegalStateException("the microphone is in use");
				}
				return super.readInShortArray(audioData, offsetInShorts, sizeInShorts, isBlocking);
			}
		};
		busyOnce.amplitude = 2000;
		ShadowAudioRecord.setSource(busyOnce);
		connect();
		view(R.id.buttonSpeaker).performClick();
		assertTrue(mHost.until(() -> mPeer.isChildDevice(), 3000));
		// Sound reaching the speaker within 6 s shows that the child started its recorder again
		// after the failure.
		assertTrue(mHost.until(() -> Devices.Speaker.sPlayed > 0, 6000));
	}

	@Test
	public void parentNoiseSwitchSetsTheChildFilter() throws Exception
	{
		connect();
		// At amplitude 50, the child's filter, which is on by default, lets nothing through until
		// it is switched off.
		mMic.amplitude = 50;
		view(R.id.buttonSpeaker).performClick();
		assertTrue(mHost.until(() -> mPeer.isChildDevice(), 3000));
		assertTrue(mPeer.getNoiseFilter());

		((CompoundButton) view(R.id.switchNoise)).setChecked(false);
		assertTrue(mHost.until(() -> !mPeer.getNoiseFilter(), 2000));
		// now the quiet sound reaches the parent, amplified
		assertTrue(mHost.until(() -> Devices.Speaker.sPlayed > 0, 5000));
		// Only the quiet signal plays now, so the peak comes from amplitude 50, expected as 256
		// after amplification.
		assertEquals(256, Devices.Speaker.sLoudest);
	}

	@Test
	public void childBatteryAndTemperatureShowInTheParentTitle() throws Exception
	{
		// The thermometer is added before connect, so it exists when the services start.
		SensorManager sensorManager = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor thermometer = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
		shadowOf(sensorManager).addSensor(thermometer);
		connect();
		// Battery level 15 and 23 °C are reported before the roles are chosen.
		mHost.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 15));
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(thermometer, new float[] {23f}).build());

		view(R.id.buttonSpeaker).performClick();
		TextView title = (TextView) view(R.id.title_left_text);
		assertTrue(mHost.until(() -> title.getText().toString().equals("15%  23°C"), 4000));
		// Red is expected for a battery at 15 %.
		assertEquals(mHost.app.getColor(R.color.red), title.getCurrentTextColor());

		// Tapping the title opens a dialog whose message is the battery string formatted with the
		// same level.
		title.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mHost.app.getString(R.string.msg_battery_left_on_child_device, 15), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void connectionInfoIsRefreshedEverySecond() throws Exception
	{
		connect();
		mMic.amplitude = 2000;
		view(R.id.buttonSpeaker).performClick();
		mHost.run(1000);

		view(R.id.title_right_text).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// After 1.2 s, the dialog text has already been filled in by a refresh.
		mHost.run(1200);
		String first = shadowOf(dialog).getMessage().toString();
		assertTrue(first, first.startsWith("Address: 127.0.0.2\n"));
		// The rate line holds digits, a point or a comma as the locale writes it, one decimal, and
		// then MB/h.
		assertTrue(first, first.matches("(?s).*\nRate: \\d+[.,]\\d MB/h\n.*"));
		mHost.run(2000);
		// Two more seconds must change the text, which shows the refresh keeps running while the
		// dialog is open.
		assertNotEquals(first, shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
	}

	@Test
	public void parentAsksTheChildToFastForwardPast4sAndToStopBelow2s() throws Exception
	{
		// what the child sends reaches the parent 5 s late
		mSlowWifi = new SlowWifi(5000);
		mPeer = Host.peer();
		mPeer.connectToWifiDevice(new Wifi().new Device(InetAddress.getByName("127.0.0.3"), "ThisPhone"));
		mHost = Host.connectedTo(mPeer);
		mMic.amplitude = 2000;
		// This phone becomes the parent, so the peer's sound takes the slow, delayed direction.
		view(R.id.buttonSpeaker).performClick();
		assertTrue(mHost.until(() -> mPeer.isChildDevice(), 3000));

		// The 5 s latency pushes the child's delay past the upper threshold. The 30 s limit leaves
		// time for that backlog to build.
		assertTrue(mHost.until(() -> mPeer.isFastForwardingChild(), 30000));
		assertTrue(mHost.service.get().getDelayChild() > BabyphoneService.DELAY_THRESHOLD_UPPER);

		// the Wi-Fi hands over all it holds and is fast from now on
		mSlowWifi.mLatency = 0;
		// With mLatency at 0, all held chunks go out at once. The delay must then fall below the
		// lower threshold before fast-forwarding stops.
		assertTrue(mHost.until(() -> !mPeer.isFastForwardingChild(), 30000));
		assertTrue(mHost.service.get().getDelayChild() < BabyphoneService.DELAY_THRESHOLD_LOWER);
	}

	@Test
	public void parentFastForwardsWhileItsSpeakerIsOver4sBehind() throws Exception
	{
		connect();
		mMic.amplitude = 2000;
		// 5 × 8000 samples is 5 s of sound at 8000 samples a second, which the test expects to
		// exceed DELAY_THRESHOLD_UPPER.
		Devices.Speaker.sLag = 5 * 8000;
		view(R.id.buttonSpeaker).performClick();
		assertTrue(mHost.until(() -> mHost.service.get().isFastForwardingParent(), 15000));
		assertTrue(mHost.service.get().getDelayParent() > BabyphoneService.DELAY_THRESHOLD_UPPER);

		Devices.Speaker.sLag = 0;
		assertTrue(mHost.until(() -> !mHost.service.get().isFastForwardingParent(), 5000));
	}

	@Test
	public void parentBacklogCountsTheChunkItsSpeakerIsStillPlaying() throws Exception
	{
		connect();
		mMic.amplitude = 2000;
		// In real time, the speaker still holds the chunk it is playing when the parent measures
		// its backlog.
		Devices.Speaker.sRealTime = true;
		view(R.id.buttonSpeaker).performClick();
		assertTrue(mHost.until(() -> Devices.Speaker.sPlayed > 0, 5000));
		// Because of assertFalse, until must time out: the parent delay may not go negative at any
		// point in the 3 s.
		assertFalse(mHost.until(() -> mHost.service.get().getDelayParent() < 0, 3000));
	}

	@Test
	public void stopSessionEndsBothRolesAndCountsALongSession() throws Exception
	{
		connect();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mHost.app);
		// Three earlier long sessions are stored, so one more counted session gives four.
		prefs.edit().putInt(App.PREF_NUMBER_OF_20MIN_SESSIONS, 3).commit();
		// Vibrate rather than normal, so the check after stopping shows that the previous mode
		// itself is restored.
		mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		view(R.id.buttonSpeaker).performClick();
		assertTrue(mHost.until(() -> mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT, 3000));

		// the session started 21 minutes ago
		Field started = BabyphoneService.class.getDeclaredField("mTimeStartedPlaying");
		// The field is private, so reflection moves the start 21 minutes back, past the 20-minute
		// mark.
		started.setAccessible(true);
		started.setLong(mHost.service.get(), System.currentTimeMillis() - 21 * 60 * 1000);

		view(R.id.buttonStopSession).performClick();
		assertTrue(mHost.until(() -> !mPeer.isChildDevice() && mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE, 3000));
		assertFalse(mHost.service.get().isParentDevice());
		assertTrue(mHost.until(() -> view(R.id.buttonMicrophone).getVisibility() == View.VISIBLE, 1000));
		assertEquals(4, prefs.getInt(App.PREF_NUMBER_OF_20MIN_SESSIONS, 0));
		// The feedback screen is expected as the next activity this screen started.
		Intent feedback = shadowOf(mHost.activity.get()).getNextStartedActivity();
		assertEquals(ActivityRequestFeedback.class.getName(), feedback.getComponent().getClassName());
	}

	@Test
	public void stopServiceStopsEverythingAndClosesTheScreen() throws Exception
	{
		connect();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mHost.app);
		// A role is stored before stopping, so the test can see it cleared.
		prefs.edit().putString(App.PREF_LAST_ROLE, App.PREF_LAST_ROLE_PARENT).commit();
		// Connecting is expected to have stored the peer's address.
		assertNotNull(prefs.getString(App.PREF_LAST_CONNECTED_DEVICE_ADDR, null));

		// Kept in a local because mHost.service is null after the service has stopped.
		BabyphoneService service = mHost.service.get();
		view(R.id.buttonStopService).performClick();
		// The screen closes at once, and the service teardown is given 1.5 s.
		assertTrue(mHost.activity.get().isFinishing());
		mHost.run(1500);
		assertNull(mHost.service);
		assertEquals(Connection.STATE_NONE, service.getConnectionState());
		assertNull(prefs.getString(App.PREF_LAST_ROLE, null));
		assertNull(prefs.getString(App.PREF_LAST_CONNECTED_DEVICE_ADDR, null));
		assertNull(prefs.getString(App.PREF_LAST_CONNECTED_DEVICE_NAME, null));
		NotificationManager nm = (NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		// The peer learns of the end only over the network, so it gets up to 15 s.
		assertTrue(mHost.until(() -> mPeer.getConnectionState() != Connection.STATE_CONNECTED, 15000));
		try
		{
			// A refused connection shows the discovery server no longer listens. Any answer fails
			// the test.
			new Socket("127.0.0.1", WifiDiscovery.PORT_DISCOVERY_SERVER).close();
			throw new AssertionError("discovery server still answers");
		}
		catch (java.net.ConnectException expected)
		{
		}
	}

	@Test
	public void peerWebcamAddressIsPlayedBesideTheChildsSound() throws Exception
	{
		String url = "http://127.0.0.1:9/webcam";
		// Holds the shadow of the most recent MediaPlayer, set by the create listener, because the
		// lambda cannot assign a local.
		AtomicReference<ShadowMediaPlayer> player = new AtomicReference<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> player.set(shadow));
		connect();
		mMic.amplitude = 2000;
		view(R.id.buttonSpeaker).performClick();
		assertTrue(mHost.until(() -> Devices.Speaker.sPlayed > 0, 5000));

		// The address is sent from the peer's end of the connection, as the child would send it.
		Host.connection(mPeer).sendMessage(DeviceMessage.MSG_WEBCAM_ADDRESS + url);
		assertTrue(mHost.until(() -> player.get() != null && player.get().getState() == ShadowMediaPlayer.State.STARTED, 3000));
		// DataSource.toDataSource gives the key ShadowMediaPlayer stores for a URL, so equal keys
		// show the player opened this address.
		assertEquals(DataSource.toDataSource(url), player.get().getDataSource());
		long played = Devices.Speaker.sPlayed;
		// Sound keeps reaching the speaker after the player starts, so both play side by side.
		assertTrue(mHost.until(() -> Devices.Speaker.sPlayed > played, 3000));
	}

	/**
	 * The Wi-Fi between the phones: it holds TCP 8084, takes the child's call and then the
	 * parent's, and passes on what each sends, the child's mLatency ms late.
	 */
	private static class SlowWifi extends Thread
	{
		/**
		 * volatile because the test thread lowers it while run reads it in its wait loop.
		 */
		volatile long mLatency;
		/**
		 * Bound in the field initializer, before the constructor starts the thread, so the port is
		 * already held when the constructor returns.
		 */
		final ServerSocket mServer = new ServerSocket(WifiConnection.PORT_CONTROL_TCP);

		SlowWifi(long latency) throws IOException
		{
			mLatency = latency;
			// A daemon thread, so one stuck in accept or take cannot keep the JVM running.
			setDaemon(true);
			start();
		}

		@Override
		public void run()
		{
			// The first call accepted is the child and the second the parent. Closing the server
			// right after refuses any further call.
			try (Socket child = mServer.accept(); Socket parent = mServer.accept())
			{
				mServer.close();
				LinkedBlockingQueue<Object[]> line = new LinkedBlockingQueue<Object[]>();
				// The child's bytes wait in the queue together with the time they arrived.
				pass(child.getInputStream(), chunk -> line.add(new Object[] {System.currentTimeMillis(), chunk}));
				OutputStream toChild = child.getOutputStream();
				// The parent's bytes go to the child straight away, with no delay.
				pass(parent.getInputStream(), chunk -> toChild.write(chunk));
				OutputStream toParent = parent.getOutputStream();
				while (true)
				{
					// Chunks leave in arrival order. Each waits in 10 ms steps until mLatency ms
					// after it arrived, and mLatency is read again at each step, so dropping it to
					// 0 releases the queue at once.
					Object[] sent = line.take();
					while (System.currentTimeMillis() < (Long) sent[0] + mLatency) Thread.sleep(10);
					// A failed write or an interrupt lands in the catch, which ends the thread and
					// closes both sockets.
					toParent.write((byte[]) sent[1]);
				}
			}
			catch (IOException | InterruptedException e)
			{
				// a phone hung up
			}
		}

		/**
		 * A chunk consumer that may throw IOException, which java.util.function.Consumer does not
		 * allow.
		 */
		interface Chunks
		{
			void take(byte[] chunk) throws IOException;
		}

		/** hands what in reads, chunk by chunk, to chunks, on a thread of its own */
		private static void pass(InputStream in, Chunks chunks)
		{
			Thread thread = new Thread(() -> {
				// Each read fills at most 65536 bytes. A copy of the bytes read is handed on
				// because the buffer is reused on the next read.
				byte[] buffer = new byte[65536];
				try
				{
					// read returns -1 when the phone closes its side, which ends the loop.
					for (int n; (n = in.read(buffer)) > 0; ) chunks.take(Arrays.copyOf(buffer, n));
				}
				catch (IOException e)
				{
					// a phone hung up
				}
			});
			thread.setDaemon(true);
			thread.start();
		}
	}
}
