/*
 * Robolectric tests of losing the link between a parent on this phone and a child on a peer
 * service reached over loopback Wi-Fi. startSession connects the two through Host.connectedTo and
 * starts a session, with the peer playing the child. The tests cover the parent reconnecting to a
 * peer that listens again, the alarm when the peer stays away past TIMEOUT_RECONNECT, the restart
 * request sent to a peer that falls silent, a restart request received, and a session stopped by
 * the user that must not reconnect. Two tests talk to the app through a raw socket, using the
 * packet layout that Host.sendMessage writes.
 */
package com.quavalin.babyphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** A parent on this phone, its child on the peer service at 127.0.0.2, and a peer that goes away. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest
{
	private final Devices.Mic mMic = new Devices.Mic();
	private Host mHost;
	private BabyphoneService mPeer;
	private ServerSocket mPortHolder;

	@Before
	public void setUp()
	{
		mMic.amplitude = 2000;
		// Every recording hears a tone of amplitude 2000, and the played-sample counter starts
		// from zero, so later checks can tell that sound arrived.
		ShadowAudioRecord.setSource(mMic);
		Devices.Speaker.sPlayed = 0;
	}

	@After
	public void tearDown() throws Exception
	{
		if (mHost != null) mHost.close(mPeer);
		// The port holder is closed after the host, since it stands in for this phone's listener
		// until then.
		if (mPortHolder != null) mPortHolder.close();
	}

	private void startSession() throws Exception
	{
		mPeer = Host.peer();
		mHost = Host.connectedTo(mPeer);
		view(R.id.buttonSpeaker).performClick();
		// The session counts as running once the peer is the child and this phone's speaker has
		// played anything.
		assertTrue(mHost.until(() -> mPeer.isChildDevice() && Devices.Speaker.sPlayed > 0, 5000));
	}

	private TextView view(int id)
	{
		return mHost.activity.get().findViewById(id);
	}

	@Test
	public void parentReconnectsToThePeerThatComesBack() throws Exception
	{
		startSession();
		// the peer's connection drops, and it listens again
		Host.connection(mPeer).stop();
		mPeer.startConnection();

		assertTrue(mHost.until(() -> view(R.id.title_right_text).getText().toString()
				.equals(mHost.app.getString(R.string.title_lost_connection)), 5000));
		// The reconnect text goes on past this prefix, so only its start is compared.
		String reconnecting = mHost.app.getString(R.string.intro_reconnecting, Build.MODEL, "0:0");
		assertTrue(mHost.until(() -> view(R.id.tvIntro).getText().toString().startsWith(reconnecting), 3000));
		assertEquals(View.VISIBLE, view(R.id.tvIntro).getVisibility());

		assertTrue(mHost.until(() -> mHost.service.get().isParentDevice() && mPeer.isChildDevice(), 10000));
		// A snapshot of the played samples; sound after the reconnect is proven by the count
		// growing beyond it.
		long played = Devices.Speaker.sPlayed;
		assertTrue(mHost.until(() -> Devices.Speaker.sPlayed > played, 5000));
	}

	@Test
	public void peerNotBackInTwoMinutesRaisesTheAlarm() throws Exception
	{
		AtomicReference<ShadowMediaPlayer> alarm = new AtomicReference<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> alarm.set(shadow));
		startSession();
		Host.connection(mPeer).stop();
		// nobody answers at 127.0.0.2 now; this holds the port that this phone would listen on,
		// since on loopback its listener would take its own reconnect attempts
		mPortHolder = new ServerSocket(WifiConnection.PORT_CONTROL_TCP, 1, InetAddress.getByName("127.0.0.3"));

		Vibrator vibrator = (Vibrator) mHost.app.getSystemService(Context.VIBRATOR_SERVICE);
		Intent reopened = null;
		// Polls every 500 ms for the reopened screen, allowing 20 s beyond the reconnect timeout
		// before giving up.
		long end = System.currentTimeMillis() + BabyphoneService.TIMEOUT_RECONNECT + 20000;
		while (reopened == null && System.currentTimeMillis() < end)
		{
			mHost.run(500);
			reopened = shadowOf(mHost.app).getNextStartedActivity();
		}
		assertEquals(ActivityMain.class.getName(), reopened.getComponent().getClassName());
		assertEquals(ActivityMain.ACTION_CONNECTION_LOST_COMPLETELY, reopened.getIntExtra(ActivityMain.EXTRA_ACTION, 0));
		assertArrayEquals(new long[] {0, 100, 50, 100, 250}, shadowOf(vibrator).getPattern());
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(R.raw.alarm, alarm.get().getSourceResId());
		assertTrue(mHost.until(() -> alarm.get().getState() == ShadowMediaPlayer.State.STARTED, 2000));

		// launch keeps the existing service and only builds a new ActivityMain from the intent
		// that reopened it.
		ActivityMain activity = mHost.launch(reopened);
		mHost.run(200);
		assertEquals(mHost.app.getString(R.string.intro_connection_lost), view(R.id.tvIntro).getText().toString());
		assertEquals(mHost.app.getColor(R.color.red), view(R.id.tvIntro).getCurrentTextColor());

		// A tap on the red intro text stops the vibration and sends this phone back to searching.
		view(R.id.tvIntro).performClick();
		mHost.run(100);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(activity.getString(R.string.searchingBabyphones), view(R.id.title_right_text).getText().toString());
	}

	@Test
	public void silentPeerIsAskedToRestartAndThisPhoneListensAgain() throws Exception
	{
		mHost = new Host("127.0.0.1/31");
		mHost.launch(new Intent());
		mHost.run(300);
		// A raw socket plays a peer that connects to the app's control port on 127.0.0.1.
		try (Socket peer = new Socket("127.0.0.1", WifiConnection.PORT_CONTROL_TCP))
		{
			// one alive ping, then nothing
			DataOutputStream out = new DataOutputStream(peer.getOutputStream());
			// An alive ping is one type byte followed by one zero byte.
			out.writeByte(Connection.TYPE_ALIVE_PING);
			out.writeByte(0);
			out.flush();
			assertTrue(mHost.until(() -> mHost.service.get().getConnectionState() == Connection.STATE_CONNECTED, 2000));

			// the pings it sends, then after 10 s the restart request
			DataInputStream in = new DataInputStream(peer.getInputStream());
			// The restart request comes after 10 s; a read timeout of 15 s leaves room for that
			// and turns a missing request into a failure instead of a hang.
			peer.setSoTimeout(15000);
			// Each ping's second byte is skipped. The first other type byte ends the loop and is
			// taken as the message's type.
			while (in.readByte() == Connection.TYPE_ALIVE_PING)
			{
				in.readByte();
			}
			// As in Host.sendMessage, a message is an int length, one flag byte, then that many
			// UTF-8 bytes.
			byte[] message = new byte[in.readInt()];
			in.readByte();
			in.readFully(message);
			assertEquals(DeviceMessage.MSG_PLEASE_RESTART, new String(message, StandardCharsets.UTF_8));
		}
		// After the peer socket closes, the service goes back to listening on its own.
		assertTrue(mHost.until(() -> mHost.service.get().getConnectionState() == Connection.STATE_LISTEN, 3000));
	}

	@Test
	public void restartRequestRestartsTheConnection() throws Exception
	{
		mHost = new Host("127.0.0.1/31");
		mHost.launch(new Intent());
		mHost.run(300);
		try (Socket peer = new Socket("127.0.0.1", WifiConnection.PORT_CONTROL_TCP))
		{
			assertTrue(mHost.until(() -> mHost.service.get().getConnectionState() == Connection.STATE_CONNECTED, 2000));
			Host.sendMessage(peer, DeviceMessage.MSG_PLEASE_RESTART);
			// The request drops the link while the peer socket is still open.
			assertTrue(mHost.until(() -> mHost.service.get().getConnectionState() == Connection.STATE_NONE, 2000));
		}
		assertTrue(mHost.until(() -> mHost.service.get().getConnectionState() == Connection.STATE_LISTEN, 3000));
		// and it takes a connection again
		try (Socket again = new Socket("127.0.0.1", WifiConnection.PORT_CONTROL_TCP))
		{
			assertTrue(mHost.until(() -> mHost.service.get().getConnectionState() == Connection.STATE_CONNECTED, 2000));
		}
	}

	@Test
	public void sessionStoppedByTheUserIsNotReconnected() throws Exception
	{
		startSession();
		view(R.id.buttonStopSession).performClick();
		assertTrue(mHost.until(() -> !mPeer.isChildDevice(), 3000));
		// The peer drops and listens again, just as in the reconnect test, but here the session
		// was stopped first.
		Host.connection(mPeer).stop();
		mPeer.startConnection();

		assertTrue(mHost.until(() -> mHost.service.get().getConnectionState() == Connection.STATE_LISTEN, 5000));
		// Five more seconds of looper time give a reconnect attempt the chance to start; none must
		// begin, and the state must stay STATE_LISTEN.
		mHost.run(5000);
		assertFalse(mHost.service.get().isCurrentlyTryingToReconnect());
		assertEquals(Connection.STATE_LISTEN, mHost.service.get().getConnectionState());
	}
}
