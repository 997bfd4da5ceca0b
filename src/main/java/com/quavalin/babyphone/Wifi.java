/*
 * Reads the phone's Wi-Fi state through WifiManager: its own IP address, the network name, whether
 * Wi-Fi is on with an address, and a dialog listing addresses, netmask, gateway and the derived
 * broadcast address. Address ints from WifiInfo and DhcpInfo are formatted with
 * Tools.intToIpAddressString. Device pairs a peer's address with a display name.
 */
package com.quavalin.babyphone;

import android.app.AlertDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;

public class Wifi
{
	private static final String TAG = "BabyPhone" + Wifi.class.getSimpleName() ;
	
	/**
	 * Inner, non-static class, so it is created through a Wifi instance, as in new Wifi().new
	 * Device(...).
	 */
	public class Device
	{
		InetAddress mAddress ;
		String mName ;
		
		public Device( InetAddress address, String name )
		{
			mAddress = address ;
			mName = name ; 
		}
	}
	
	public static String getMyAddressInWifi( Context context )
	{
		String ipAddress = null ;
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if( wm != null )
		{
			WifiInfo wifiInfo = wm.getConnectionInfo() ;
			if( wifiInfo != null )
				ipAddress = Tools.intToIpAddressString( wifiInfo.getIpAddress() );
		}
		// Null when the Wi-Fi service or its connection info is unavailable.
		return ipAddress ;
		
	}
	
	public static String getWifiName( Context context )
	{
		WifiManager wifiMgr = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );
		return ( wifiMgr != null && wifiMgr.getConnectionInfo() != null ? wifiMgr.getConnectionInfo().getSSID() : null ) ;
	}
	
	public static boolean wifiIsActiveAndConnected( Context context )
	{
		WifiManager wifiMgr = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );
		return wifiIsActiveAndConnected( wifiMgr ) ;
	}

	public static boolean wifiIsActiveAndConnected( WifiManager wifiMgr )
	{
		// An IP address of 0 means none is assigned, so that case counts as not connected.
		return ( 
			wifiMgr != null && 
			wifiMgr.isWifiEnabled() && 
			wifiMgr.getConnectionInfo() != null && 
			wifiMgr.getConnectionInfo().getIpAddress() != 0
		);
	}

	public static void showInfo(final Context context, final String title)
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		Log.e(TAG, "wifiInfo: " + wifiInfo.toString());
		final String SSID = "SSID: " + wifiInfo.getSSID();
		final String IP =
				"IP: " + Tools.intToIpAddressString(wifiInfo.getIpAddress());
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		final String IP2 = "IP: " + Tools.intToIpAddressString(dhcpInfo.ipAddress);
		final String NETMASK =
				"netmask: " + Tools.intToIpAddressString(dhcpInfo.netmask);
		final String GATEWAY =
				"gateway: " + Tools.intToIpAddressString(dhcpInfo.gateway);
		final String NOTNETMASK =
				"~netmask: " + Tools.intToIpAddressString(~dhcpInfo.netmask);
		final String NETMASKWITHIP =
				"netmask&myIP: " + Tools.intToIpAddressString(dhcpInfo.netmask & wifiInfo.getIpAddress());
		final String BROADCAST =
				"broadcast: " + Tools.intToIpAddressString(( dhcpInfo.netmask & wifiInfo.getIpAddress() )
						| ( ~dhcpInfo.netmask ));
		final String info =
				SSID + "\n" + IP + "\n" + IP2 + "\n" + NETMASK + "\n" + GATEWAY + "\n" + NOTNETMASK
						+ "\n" + NETMASKWITHIP + "\n" + BROADCAST;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Cancelable, so the user can dismiss it with the back key.
		builder.setTitle(title).setMessage(info).setCancelable(true).create()
				.show();
	}
}
