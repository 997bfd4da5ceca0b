/*
 * Robolectric tests that drive ActivityMain on this phone against a second BabyphoneService, the
 * peer, running in the same process. radio() stands in for the air link: it hands a shadow socket
 * to the listener's accept thread and cross-links its streams with the dialler's socket. The tests
 * cover asking to turn Bluetooth on from the menu, connecting through the device list's result,
 * accepting the peer's call after the discoverable request, and a full session with sound and
 * battery status. tearDown frees both services through Host.close.
 */
package com.quavalin.babyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** This phone and the peer service over Bluetooth, the test playing the radio between them. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest
{
	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	/** the peer as this phone sees it, and this phone as the peer sees it */
	private BluetoothDevice mPeerDevice;
	private BluetoothDevice mThisDevice;
	private Host mHost;
	private BabyphoneService mPeer;

	@Before
	public void setUp()
	{
		// Fixed addresses and names; the names set here are what the screen's title later shows
		// for the phone at the other end.
		mPeerDevice = mAdapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(mPeerDevice).setName("PeerPhone");
		mThisDevice = mAdapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(mThisDevice).setName("ThisPhone");
		// With the adapter on, the Bluetooth menu item goes straight to the device list. The first
		// test turns it off to get the enable request instead.
		shadowOf(mAdapter).setEnabled(true);
	}

	@After
	public void tearDown() throws Exception
	{
		if (mHost != null) mHost.close(mPeer);
	}

	private static Object field(Object object, String name) throws Exception
	{
		// getDeclaredField looks only at fields declared by the object's own class, so this
		// reaches mAcceptThread on a BluetoothConnection but no inherited field.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/**
	 * The radio: the listening phone takes a call from `caller`, and the socket that a connect to
	 * `dialled` gets is linked to it, so that what each side writes the other reads.
	 */
	private static void radio(BabyphoneService listening, BluetoothDevice caller, BluetoothDevice dialled) throws Exception
	{
		BluetoothSocket dialling = dialled.createRfcommSocketToServiceRecord(BluetoothConnection.SERVICE_UUID);
		Connection connection = Host.connection(listening);
		// This reads the accept thread of the listening side's connection, so the listener must
		// already be in Bluetooth listening mode.
		BluetoothServerSocket server = (BluetoothServerSocket) field(field(connection, "mAcceptThread"), "mmServerSocket");
		// This is the same monitor that AcceptThread takes before calling connected(). Holding it
		// keeps the accepted socket's streams from being picked up by a ConnectedThread until both
		// directions are linked.
		synchronized (connection)
		{
			// The caller passed here becomes the accepted socket's remote device, which is the
			// name the listener reports.
			BluetoothSocket accepted = shadowOf(server).deviceConnected(caller);
			shadowOf(dialling).setOutputStream(shadowOf(accepted).getInputStreamFeeder());
			shadowOf(accepted).setOutputStream(shadowOf(dialling).getInputStreamFeeder());
		}
	}

	private TextView view(int id)
	{
		return mHost.activity.get().findViewById(id);
	}

	/** this phone connects from its menu to the peer, which listens */
	private ActivityMain connectViaBluetooth() throws Exception
	{
		mPeer = Host.peer();
		mPeer.listenViaBluetooth();
		mHost = new Host("127.0.0.1/31");
		ActivityMain activity = mHost.launch(new Intent());
		mHost.run(200);
		// The link is prepared before the menu click, so the accept queue already holds a call
		// when this phone dials.
		radio(mPeer, mThisDevice, mPeerDevice);

		shadowOf(activity).clickMenuItem(R.id.connectViaBluetooth);
		Intent deviceList = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityDeviceList.class.getName(), deviceList.getComponent().getClassName());
		// No ActivityDeviceList runs: its result, carrying the peer's address, is delivered by
		// hand.
		shadowOf(activity).receiveResult(deviceList, Activity.RESULT_OK,
				new Intent().putExtra(ActivityDeviceList.EXTRA_DEVICE_ADDRESS, mPeerDevice.getAddress()));
		assertTrue(mHost.until(() -> mHost.service.get().getConnectionState() == Connection.STATE_CONNECTED
				&& mPeer.getConnectionState() == Connection.STATE_CONNECTED, 3000));
		mHost.run(200);
		return activity;
	}

	@Test
	public void menuConnectsViaBluetoothOnceItIsOn() throws Exception
	{
		shadowOf(mAdapter).setEnabled(false);
		mHost = new Host("127.0.0.1/31");
		ActivityMain off = mHost.launch(new Intent());
		shadowOf(off).clickMenuItem(R.id.connectViaBluetooth);
		Intent enable = shadowOf(off).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// Refusing the enable request must show the bt_not_enabled toast and start no connection.
		shadowOf(off).receiveResult(enable, Activity.RESULT_CANCELED, null);
		assertEquals(off.getString(R.string.bt_not_enabled), ShadowToast.getTextOfLatestToast());
		// The first host is closed before a new one is built in connectViaBluetooth, so that
		// host's service does not stay running.
		mHost.close(null);

		shadowOf(mAdapter).setEnabled(true);
		ActivityMain activity = connectViaBluetooth();
		assertEquals(activity.getString(R.string.title_connected_to, "PeerPhone"), view(R.id.title_right_text).getText().toString());
		assertTrue(view(R.id.buttonMicrophone).isShown());
		assertTrue(view(R.id.buttonSpeaker).isShown());
	}

	@Test
	public void discoverablePhoneAcceptsThePeersCall() throws Exception
	{
		mPeer = Host.peer();
		mHost = new Host("127.0.0.1/31");
		ActivityMain activity = mHost.launch(new Intent());
		mHost.run(200);

		shadowOf(activity).clickMenuItem(R.id.discoverable);
		Intent discoverable = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

		// This comes after the discoverable click, since radio needs this phone's accept thread.
		// The peer is given as the caller, so this phone's title names the peer.
		radio(mHost.service.get(), mPeerDevice, mThisDevice);
		mPeer.connectToBluetoothDevice(mThisDevice);
		assertTrue(mHost.until(() -> mHost.service.get().getConnectionState() == Connection.STATE_CONNECTED
				&& mPeer.getConnectionState() == Connection.STATE_CONNECTED, 3000));
		assertTrue(mHost.until(() -> view(R.id.buttonMicrophone).isShown(), 1000));
		assertEquals(activity.getString(R.string.title_connected_to, "PeerPhone"), view(R.id.title_right_text).getText().toString());
	}

	@Test
	public void sessionRunsOverBluetooth() throws Exception
	{
		Devices.Mic mic = new Devices.Mic();
		mic.amplitude = 2000;
		ShadowAudioRecord.setSource(mic);
		Devices.Speaker.sPlayed = 0;
		connectViaBluetooth();
		mHost.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));

		view(R.id.buttonSpeaker).performClick();
		// Devices.Mic paces its tone at 8 samples per millisecond, so 8000 played samples is about
		// one second of sound.
		assertTrue(mHost.until(() -> mPeer.isChildDevice() && Devices.Speaker.sPlayed >= 8000, 5000));
		// The battery level of 80 broadcast above is expected to reach this phone's left title as
		// "80%".
		assertTrue(mHost.until(() -> view(R.id.title_left_text).getText().toString().equals("80%"), 3000));

		view(R.id.buttonStopSession).performClick();
		assertTrue(mHost.until(() -> !mPeer.isChildDevice(), 3000));
	}
}
