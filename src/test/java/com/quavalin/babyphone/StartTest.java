/*
 * Checks the first screen after a start and the Bluetooth device picker. One test launches
 * ActivityMain on a host with a /30 loopback network and expects the search title, the stop button
 * shown, the microphone button hidden and the running-service notification. The other gives the
 * Bluetooth adapter one bonded device, adds one found by a scan, and taps the found one to get its
 * address back as the activity result. tearDown closes the host when the test made one.
 */
package com.quavalin.babyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/**
	 * Only the first test sets it; the device-list test leaves it null, so tearDown skips it.
	 */
	private Host mHost;

	@After
	public void tearDown() throws Exception
	{
		if (mHost != null) mHost.close(null);
	}

	@Test
	public void startShowsSearchScreenAndServiceNotification() throws Exception
	{
		mHost = new Host("127.0.0.1/30");
		ActivityMain activity = mHost.launch(new Intent());
		// Running 200 ms lets the service start the search before the views are read.
		mHost.run(200);

		TextView title = activity.findViewById(R.id.title_right_text);
		assertEquals(activity.getString(R.string.searchingBabyphones), title.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonStopService).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.buttonMicrophone).getVisibility());

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the id R.string.service_running.
		Notification notification = shadowOf(nm).getNotification(R.string.service_running);
		assertEquals(activity.getString(R.string.service_running), shadowOf(notification).getContentText());
	}

	@Test
	public void deviceListReturnsTheTappedDevice()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
		ActivityController<ActivityDeviceList> controller = Robolectric.buildActivity(ActivityDeviceList.class).setup();
		ActivityDeviceList list = controller.get();

		// one more that the scan finds
		BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// Runs the pending main-looper work, so the ACTION_FOUND broadcast reaches the list before
		// the rows are counted.
		shadowOf(Looper.getMainLooper()).idle();

		ListView listView = list.findViewById(R.id.lvDevices);
		// Two rows: the bonded device and the one just found.
		assertEquals(2, listView.getAdapter().getCount());
		// Row 1 must be the found device, as the address check below shows.
		shadowOf(listView).performItemClick(1);

		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("66:77:88:99:AA:BB", shadowOf(list).getResultIntent().getStringExtra(ActivityDeviceList.EXTRA_DEVICE_ADDRESS));
	}
}
