/*
 * Shows the bonded devices as soon as the screen opens, then adds each device that discovery
 * reports through ACTION_FOUND broadcasts to mReceiver. addDevice skips any address it already
 * holds, so each device appears once. A tap cancels discovery and hands back the tapped row's
 * address. onDestroy cancels discovery and unregisters the receiver that onCreate registered.
 */
package com.quavalin.babyphone;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices and those that a scan finds. A tap returns the device's
 * address under EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class ActivityDeviceList extends Activity
{
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevicesArrayAdapter;
	/**
	 * Addresses in row order, kept in step with mDevicesArrayAdapter by addDevice, so a tapped
	 * row's position indexes its address here.
	 */
	private ArrayList<String> mAddresses = new ArrayList<String>();

	// a device found by the scan
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// This is the default result, so leaving by Back or any way other than a tap reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		mDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
		ListView listView = (ListView) findViewById(R.id.lvDevices);
		listView.setAdapter(mDevicesArrayAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Discovery is stopped before the screen finishes, so the scan does not go on once
				// a device is chosen.
				mBtAdapter.cancelDiscovery();
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices())
		{
			addDevice(device);
		}
		mBtAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void addDevice(BluetoothDevice device)
	{
		// Bonded devices are added before discovery starts, so a bonded device that the scan finds
		// again is skipped here instead of getting a second row.
		if (!mAddresses.contains(device.getAddress()))
		{
			mAddresses.add(device.getAddress());
			mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		}
	}
}
