package com.quavalin.babyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finding and connecting over Wi-Fi on loopback. Every 127.0.0.x address is this machine, so
 * the phone's discovery servers answer for 127.0.0.2, and a peer service, listening before this
 * phone starts, takes the connection there.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTest
{
	private Host mHost;
	/**
	 * Set only in tapOnAPhoneConnectsBoth. It is null elsewhere and passed as it is to close.
	 */
	private BabyphoneService mPeer;

	@After
	public void tearDown() throws Exception
	{
		if (mHost != null) mHost.close(mPeer);
	}

	private String text(int id)
	{
		return ((TextView) mHost.activity.get().findViewById(id)).getText().toString();
	}

	@Test
	public void wifiButtonOpensSettingsAndSearchesOnReturn() throws Exception
	{
		mHost = new Host("127.0.0.1/31");
		WifiManager wifiManager = (WifiManager) mHost.app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is off before launch, so the screen offers the Wi-Fi button.
		wifiManager.setWifiEnabled(false);
		ActivityMain activity = mHost.launch(new Intent());
		mHost.run(200);

		Button wifiButton = activity.findViewById(R.id.buttonWifiEnable);
		assertEquals(View.VISIBLE, wifiButton.getVisibility());
		wifiButton.performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());

		wifiManager.setWifiEnabled(true);
		// With Wi-Fi back on, returning from the settings screen must start the search again.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		mHost.run(100);
		assertEquals(activity.getString(R.string.searchingBabyphones), text(R.id.title_right_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarTitle).getVisibility());
	}

	@Test
	public void searchShowsAButtonForTheOtherPhoneOnly() throws Exception
	{
		mHost = new Host("127.0.0.1/24");
		ActivityMain activity = mHost.launch(new Intent());
		LinearLayout list = activity.findViewById(R.id.llDeviceList);

		// The button is tagged with the answering address. Its label carries Build.MODEL because
		// the phone's own discovery server gives that reply.
		assertTrue(mHost.until(() -> list.findViewWithTag("127.0.0.2") != null, 5000));
		Button button = list.findViewWithTag("127.0.0.2");
		assertEquals(activity.getString(R.string.bt_connectWifi, Build.MODEL), button.getText().toString());
		assertFalse(activity.findViewById(R.id.buttonWifiEnable).isEnabled());

		// both scans end: the UDP one listens for 5 s, the TCP one scans the /24 in 13 steps of 0.5 s
		mHost.run(8000);
		// The phone's own address never gets a button, only the other one does.
		assertNull(list.findViewWithTag("127.0.0.1"));
		assertEquals(View.GONE, activity.findViewById(R.id.progressBarTitle).getVisibility());
		// Once both scans end, the title is emptied and the Wi-Fi button is enabled again.
		assertEquals("", text(R.id.title_right_text));
		assertTrue(activity.findViewById(R.id.buttonWifiEnable).isEnabled());
	}

	@Test
	public void searchWithWifiOffEndsOnceOnTheMainThread() throws Exception
	{
		mHost = new Host("127.0.0.1/31");
		WifiManager wifiManager = (WifiManager) mHost.app.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(false);
		List<String> ends = new CopyOnWriteArrayList<String>();
		// Each call records whether it ran on the main looper, plus its device list, so the assert
		// sees both the thread and the number of calls.
		WifiDiscovery.DoneListener done = devices -> ends.add((Looper.myLooper() == Looper.getMainLooper()) + " " + devices);
		new WifiDiscovery().new TCPDiscoveryScanTask(wifiManager, done, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new WifiDiscovery().new UDPDiscoveryBroadcastTask(wifiManager, done, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mHost.run(1000);
		// Exactly two entries: each task ends once, on the main thread, with an empty list.
		assertEquals(Arrays.asList("true []", "true []"), ends);
	}

	@Test
	public void searchFindingNothingNamesTheWifi() throws Exception
	{
		// a /31 holds no other address to scan, and the broadcast comes back from this phone only
		mHost = new Host("127.0.0.1/31");
		ActivityMain activity = mHost.launch(new Intent());
		mHost.run(6500);

		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.llDeviceList)).getChildCount());
		// When nothing is found, the intro is shown again with the network name quoted in it.
		assertEquals(activity.getString(R.string.intro_search, "\"loopback\""), text(R.id.tvIntro));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvIntro).getVisibility());
	}

	@Test
	public void beingFoundAnswersTheModelAndShowsTheAskingPhone() throws Exception
	{
		mHost = new Host("127.0.0.1/31");
		ActivityMain activity = mHost.launch(new Intent());
		mHost.run(500);

		// another phone's TCP scan reaches this one from 127.0.0.2
		String reply;
		try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), WifiDiscovery.PORT_DISCOVERY_SERVER,
				InetAddress.getByName("127.0.0.2"), 0))
		{
			OutputStream out = socket.getOutputStream();
			// The request is the Babyphone prefix followed by the calling phone's name.
			out.write("BabyphonePeerPhone".getBytes(StandardCharsets.UTF_8));
			out.flush();
			InputStream in = socket.getInputStream();
			// readAllBytes returns only when the phone closes its side, so the reply is complete.
			reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertEquals(Build.MODEL, reply);

		LinearLayout list = activity.findViewById(R.id.llDeviceList);
		assertTrue(mHost.until(() -> list.findViewWithTag("127.0.0.2") != null, 2000));
		// The new button is labelled with the name sent after the prefix.
		assertEquals(activity.getString(R.string.bt_connectWifi, "PeerPhone"),
				((Button) list.findViewWithTag("127.0.0.2")).getText().toString());
	}

	@Test
	public void tapOnAPhoneConnectsBoth() throws Exception
	{
		// Host.connectedTo takes the peer, so the peer must be running first.
		mPeer = Host.peer();
		mHost = Host.connectedTo(mPeer);
		ActivityMain activity = mHost.activity.get();

		assertEquals(Connection.STATE_CONNECTED, mHost.service.get().getConnectionState());
		assertEquals(activity.getString(R.string.title_connected_to, Build.MODEL), text(R.id.title_right_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonMicrophone).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSpeaker).getVisibility());
	}
}
