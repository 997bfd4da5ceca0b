package com.quavalin.babyphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric: the Wi-Fi that WifiManager reports, the
 * service that startService and bindService hand over, and the main looper.
 */
class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<BabyphoneService> service;
	ActivityController<ActivityMain> activity;

	/** wifi is "address/prefix", e.g. 127.0.0.1/24 */
	Host(String wifi) throws Exception
	{
		String[] parts = wifi.split("/");
		InetAddress address = InetAddress.getByName(parts[0]);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(address);
		shadowOf(info).setSSID("loopback");
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = androidOrder(address.getAddress());
		dhcp.netmask = Integer.reverseBytes(-1 << (32 - Integer.parseInt(parts[1])));
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		shadowOf(wifiManager).setConnectionInfo(info);
		shadowOf(wifiManager).setDhcpInfo(dhcp);
		// as on Android: unbinding does not disconnect, and the speaker plays any sound it is given
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** an address as WifiInfo and DhcpInfo give it: the first byte lowest */
	static int androidOrder(byte[] b)
	{
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}

	/** starts the service as startService would, hands its binder to bindService, shows ActivityMain */
	ActivityMain launch(Intent intent)
	{
		if (service == null)
		{
			service = Robolectric.buildService(BabyphoneService.class).create().startCommand(0, 1);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BabyphoneService.class),
					service.get().onBind(intent));
		}
		activity = Robolectric.buildActivity(ActivityMain.class, intent).setup();
		return activity.get();
	}

	/** runs the main looper for ms of real time; stops the service when the app asked for it */
	void run(long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
			if (service != null && shadowOf(app).getNextStoppedService() != null)
			{
				service.destroy();
				service = null;
			}
		}
		while (System.currentTimeMillis() < end);
	}

	/** runs the main looper until the condition holds, at most ms */
	boolean until(BooleanSupplier condition, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) return false;
			run(20);
		}
		return true;
	}

	/** another phone in this process: the app's service, listening, with no screen */
	static BabyphoneService peer()
	{
		BabyphoneService peer = Robolectric.buildService(BabyphoneService.class).create().get();
		peer.setUIHandler(new Handler(Looper.getMainLooper()));
		peer.initializeWifiConnector();
		peer.startConnection();
		return peer;
	}

	/** launches this phone on 127.0.0.1/30 and connects it from the screen to the peer at 127.0.0.2 */
	static Host connectedTo(BabyphoneService peer) throws Exception
	{
		Host host = new Host("127.0.0.1/30");
		ActivityMain activity = host.launch(new Intent());
		LinearLayout list = activity.findViewById(R.id.llDeviceList);
		if (!host.until(() -> list.findViewWithTag("127.0.0.2") != null, 5000)) throw new AssertionError("peer not found");
		list.findViewWithTag("127.0.0.2").performClick();
		if (!host.until(() -> peer.getConnectionState() == Connection.STATE_CONNECTED, 3000)) throw new AssertionError("not connected");
		host.run(200);
		return host;
	}

	/**
	 * Frees what the app and the peer hold, its ports above all. A connection that the other's
	 * stop made lost restarts itself a second later, so it is stopped once more after that.
	 */
	void close(BabyphoneService peer) throws Exception
	{
		BabyphoneService mine = service != null ? service.get() : null;
		for (BabyphoneService s : new BabyphoneService[] {mine, peer})
		{
			if (s != null) s.sessionStoppedByUser();
		}
		if (activity != null) activity.pause().stop().destroy();
		if (service != null) service.destroy();
		if (peer != null) peer.onDestroy();
		run(1500);
		for (BabyphoneService s : new BabyphoneService[] {mine, peer})
		{
			if (s != null && connection(s) != null) connection(s).stop();
		}
	}

	/** the service's connection to the other phone */
	static Connection connection(BabyphoneService service) throws Exception
	{
		Field connection = BabyphoneService.class.getDeclaredField("mConnection");
		connection.setAccessible(true);
		return (Connection) connection.get(service);
	}

	/** writes one message packet, as a peer that speaks the app's protocol does */
	static void sendMessage(Socket socket, String message) throws IOException
	{
		byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeByte(Connection.TYPE_MESSAGE);
		out.writeInt(bytes.length);
		out.writeByte(0);
		out.write(bytes);
		out.flush();
	}
}
