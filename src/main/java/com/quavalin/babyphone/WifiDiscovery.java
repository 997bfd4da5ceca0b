/*
 * Finds other devices running this discovery code on the local Wi-Fi subnet, and answers their
 * searches. A searcher runs UDPDiscoveryBroadcastTask, which sends DISCOVERY_NAME plus the device
 * model to the subnet broadcast address and collects replies for five seconds. It can also run
 * TCPDiscoveryScanTask, which connects to each host address of the subnet on the TCP discovery
 * port. Both tasks hand devices to a ProgressListener on the UI thread and a list to a
 * DoneListener at the end. startDiscoveryServer runs one UDP and one TCP server thread that answer
 * requests beginning with DISCOVERY_NAME with the model name and post a message to a UI Handler;
 * both loop while the static flag sDiscoveryServerIsActive is set, and stopDiscoveryServer clears
 * it and closes their sockets.
 */
package com.quavalin.babyphone;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class WifiDiscovery {
	//Discovery uses UDP broadcast as well as a fallback to scanning TCP
	static final int PORT_DISCOVERY_UDP_REQUEST = 8081; //receive discovery UDP requests here
	static final int PORT_DISCOVERY_UDP_RESPONSE = 8082; //send discovery UDP responses here
	static final int PORT_DISCOVERY_SERVER = 8083; //TCP discovery server listens on this port
	static final String DISCOVERY_NAME = "Babyphone"; //broadcast this string so we're recognized by other babyphones
	/**
	 * Static, but assigned by the instance initializer below, so it stays null until the first
	 * WifiDiscovery is constructed; the tasks and server threads are inner classes and need such
	 * an instance anyway. With model "M1" the bytes spell "BabyphoneM1".
	 */
	static byte[] DISCOVERY_NAME_BYTES;
	{
		try {
			DISCOVERY_NAME_BYTES = (DISCOVERY_NAME + Build.MODEL).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			// Falls back to the platform default charset if UTF-8 is refused.
			DISCOVERY_NAME_BYTES = (DISCOVERY_NAME + Build.MODEL).getBytes();
		}
	}
    private final static String TAG = "BabyPhone" + WifiDiscovery.class.getSimpleName();
    public interface ProgressListener {
    	void deviceFound(Wifi.Device device);
    }
    public interface DoneListener {
    	void onDone(ArrayList<Wifi.Device> devices);
    }
    /**
     * Milliseconds the TCP scan waits after starting each batch of probe threads before starting
     * the next batch.
     */
    final long TCP_SCAN_TIMEOUT = 500;
    /**
     * Shared by both server threads as their loop condition; it is set before the threads start
     * and cleared before their sockets are closed.
     */
    private static boolean sDiscoveryServerIsActive = false;

    public WifiDiscovery() {
    }

    public class TCPDiscoveryScanTask extends AsyncTask<Void,Wifi.Device,Long> {
    	WifiManager mWifiManager;
    	DoneListener mDoneListener;
    	ProgressListener mProgress;
    	/**
    	 * Written by the probe threads and copied in onPostExecute, so every access is
    	 * synchronized on the list; doInBackground replaces it with a fresh list before any probe
    	 * starts.
    	 */
    	ArrayList<Wifi.Device> mHosts = new ArrayList<Wifi.Device>();
    	int mMyAddress, mAddressGateway, mSubnet, mSubnetSize, mNetmask;
    	/**
    	 * Number of probe threads started per batch.
    	 */
    	final int MAX_THREADS = 20;
    	boolean mKeepSearching;

    	public TCPDiscoveryScanTask(WifiManager wifiManager, DoneListener onDone, ProgressListener onProgress) {
    		mKeepSearching = false;
    		mWifiManager = wifiManager;
    		mDoneListener = onDone;
    		mProgress = onProgress;
    	}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Long doInBackground(Void... arg0) {
			// Each early exit leaves the done listener to onPostExecute, on the UI thread, with no
			// devices.
			if (!Wifi.wifiIsActiveAndConnected(mWifiManager)) {
				Log.w(TAG, "Wifi not active, stop searching");
				return 0L;
			}
			WifiInfo info = mWifiManager.getConnectionInfo();
			DhcpInfo dhcp = mWifiManager.getDhcpInfo();
			mMyAddress = info.getIpAddress();
			mAddressGateway = dhcp.gateway;
			// The netmask keeps the network bits of our address; the complement of the netmask has
			// ones exactly on the host bits.
			mSubnet= dhcp.netmask & info.getIpAddress();
			mSubnetSize  = ~dhcp.netmask;
			mNetmask = dhcp.netmask;
			// A zero DHCP netmask would make every address look like one subnet, so the mask is
			// rebuilt from the prefix length of the interface that holds our own address.
			if (mNetmask == 0) { //Lollipop bug  https://code.google.com/p/android/issues/detail?id=82477
				Log.w(TAG, "ran into Lollipop bug https://code.google.com/p/android/issues/detail?id=82477");
				InetAddress myInetAddr = null;
				try {
					myInetAddr = InetAddress.getByName(Tools.intToIpAddressString(mMyAddress));
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				NetworkInterface networkInterface = null;
				try {
					networkInterface = NetworkInterface.getByInetAddress(myInetAddr);
				} catch (SocketException e) {
					e.printStackTrace();
				}
				if (networkInterface != null) {
					for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
						if (interfaceAddress.getAddress().equals(myInetAddr)) {
							short netPrefix = interfaceAddress.getNetworkPrefixLength();
							// Example: a prefix of 24 gives zeroBits 8; shifting the all-ones
							// value right by 8 without sign extension leaves 24 one bits, the mask
							// for that prefix.
							int zeroBits = 32 - netPrefix;
							int tmp = Tools.bytesToInt(new byte[] {(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff});
							mNetmask = tmp >>> zeroBits;
							Log.w(TAG, "found " + Tools.intToIpAddressString(mNetmask) + " via net-intf-workaround, netPrefix=" + netPrefix);
						}
					}
				}
			}
			mHosts = new ArrayList<Wifi.Device>();
			mKeepSearching = false;
			// Both exits return 0, so onPostExecute still calls onDone, with an empty list.
			if (mMyAddress==0) {
				Log.e(TAG, "Wifi IP address is 0, exiting scan");
				return 0L;
			}
			if (mNetmask==0) {
				Log.e(TAG, "Wifi IP netmask is 0, exiting scan");
				return 0L;
			}
			Log.i(TAG, "TCP scan netmask:"+Tools.intToIpAddressString(mNetmask)+" my address:"+Tools.intToIpAddressString(mMyAddress));
			// expandSubnet stops after 1000 addresses, so a large subnet is scanned only in part.
			ArrayList<Integer> addressList = expandSubnet(mNetmask, mMyAddress);
			if (addressList.size() > 1)
				Log.i(TAG, "TCP scanning range " + Tools.intToIpAddressString(addressList.get(0)) + " - " + Tools.intToIpAddressString(addressList.get(addressList.size()-1)));
			else
				Log.i(TAG, "TCP scanning range=" + addressList.size());
			//We now use many threads to search through the subnet, it's fairly fast
			mKeepSearching = true;
			int startAt = 0;
			// startAt and endAt mark the window into addressList for the current batch.
			int endAt = startAt + MAX_THREADS;
			// Addresses are probed in batches of MAX_THREADS, with a fixed TCP_SCAN_TIMEOUT wait
			// after each batch. The threads are never joined. For example, 254 hosts take 13
			// batches, or at least 6.5 s. A probe still running after the last wait still shows
			// its device through publishProgress; onDone gets a copy of the devices found by then.
			while (mKeepSearching) {
				// Clamps the last batch; with 254 addresses the final window is 240 to 254.
				if (endAt > addressList.size())
					endAt = addressList.size();
				for (final Integer fAddressInt : addressList.subList(startAt, endAt)) {
					// fAddressInt is unboxed here, so this compares values; our own address and
					// the gateway are never probed.
					if (fAddressInt==mMyAddress || fAddressInt==mAddressGateway)
						continue;
					// Each probe blocks for the connect, a 400 ms pause and one read, so it often
					// outlives the TCP_SCAN_TIMEOUT wait; results arrive whenever the thread
					// finishes.
					Thread addressCheckThread = new Thread(new Runnable() {
						public void run() {
							String response = checkForBabyphoneAtAddress(Tools.intToIpAddressString(fAddressInt));
							if (response!=null) {
								try {
									InetAddress fDeviceAddress = InetAddress.getByName(Tools.intToIpAddressString(fAddressInt));
									// Device is an inner class of Wifi, so a Wifi instance is
									// created just to build it.
									Wifi.Device dev = new Wifi().new Device(fDeviceAddress, response);
									synchronized (mHosts) {
										mHosts.add(dev);
									}
									// publishProgress hands the device to onProgressUpdate on the
									// UI thread, which forwards it to the ProgressListener.
									publishProgress(dev);
								} catch (UnknownHostException e) {
									Log.e(TAG, "not using device "+response+": "+e.toString());
									e.printStackTrace();
								}
							}
						}
					});
					addressCheckThread.setName(TAG+"_ScanThread");
					addressCheckThread.start();
				}
				try {
					Thread.sleep(TCP_SCAN_TIMEOUT);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				startAt += MAX_THREADS;
				endAt += MAX_THREADS;
				// Ends the loop once the next window would start past the list; the sleep above
				// has already run for the last batch.
				if (startAt >= addressList.size())
					mKeepSearching = false;
			}
			Log.i(TAG, "TCP scan finished");
			return 1L; //we succeeded
		}

	    @Override
	    protected void onProgressUpdate(Wifi.Device... progress) {
	    	Log.i(TAG, "found "+progress[0].mName+" at "+progress[0].mAddress.getHostAddress());
	    	mProgress.deviceFound(progress[0]);
	    }

        @Override
        protected void onPostExecute(Long completed) {
        	// A copy is handed over so probe threads that finish later cannot change the
        	// listener's list.
        	synchronized (mHosts) {
        		mDoneListener.onDone(new ArrayList<Wifi.Device>(mHosts));
        	}
        }
	}

    public class UDPDiscoveryBroadcastTask extends AsyncTask<Void,Wifi.Device,Long> {
    	WifiManager mWifiManager;
    	DoneListener mDoneListener;
    	ProgressListener mProgress;
    	ArrayList<Wifi.Device> mDevices;
    	int mMyAddress, mAddressGateway, mSubnet, mSubnetSize, mNetmask, mAddressBroadcast;
    	boolean mKeepSearching;

    	public UDPDiscoveryBroadcastTask(WifiManager wifiManager, DoneListener onDone, ProgressListener onProgress) {
    		mKeepSearching = false;
    		mWifiManager = wifiManager;
    		mDoneListener = onDone;
    		mProgress = onProgress;
    	}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and fixes the addresses used for the
			// broadcast and for recognizing our own reply.
			WifiInfo info = mWifiManager.getConnectionInfo();
			DhcpInfo dhcp = mWifiManager.getDhcpInfo();
			mMyAddress = info.getIpAddress();
			mAddressGateway = dhcp.gateway;
			mSubnet= dhcp.netmask & info.getIpAddress();
			mSubnetSize  = ~dhcp.netmask;
			// Subnet bits with every host bit set give the last address of the subnet, the
			// broadcast address.
			mAddressBroadcast = mSubnet | mSubnetSize;
			mNetmask = dhcp.netmask;
			mDevices = new ArrayList<Wifi.Device>();
			mKeepSearching = false;
		}

		@Override
		protected Long doInBackground(Void... arg0) {
			if (!Wifi.wifiIsActiveAndConnected(mWifiManager)) {
				Log.w(TAG, "Wifi not active, stop searching");
				return 0L;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//Create the UDP socket
			DatagramSocket socketUDP = null;
			try {
				// Bound to the response port because the servers send their replies to the
				// sender's address on PORT_DISCOVERY_UDP_RESPONSE, not to the source port of the
				// request.
				socketUDP = new DatagramSocket(PORT_DISCOVERY_UDP_RESPONSE);
				socketUDP.setBroadcast(true);
				// A 1 s receive timeout lets the loop below recheck its deadline at least once a
				// second.
				socketUDP.setSoTimeout(1000);
			} catch (SocketException e) {
				Log.e(TAG, "UDP broadcast cannot create UDP socket: "+e.toString());
				return 0L;
			}
			//Send the UDP broadcast
			try {
				DatagramPacket datagramSendPacket = new DatagramPacket(DISCOVERY_NAME_BYTES, DISCOVERY_NAME_BYTES.length,
						InetAddress.getByName(Tools.intToIpAddressString(mAddressBroadcast)), PORT_DISCOVERY_UDP_REQUEST);
				socketUDP.send(datagramSendPacket);
				Log.i(TAG, "UDP discovery broadcast request to "+Tools.intToIpAddressString(mAddressBroadcast));
			} catch (IOException e) {
				Log.e(TAG, "cannot send UDP discovery request to "+Tools.intToIpAddressString(mAddressBroadcast)+": "+e.toString());
				socketUDP.close();
				return 0L;
			}
			//Now listen for replies until 5 seconds have passed
			boolean receivedMyOwnResponse = false;
			long timeNow = System.currentTimeMillis();
			long timeEnd = timeNow + 5*1000;
			// Collects every reply for five seconds; a receive still waiting at the deadline can
			// run up to about one more second.
			while (System.currentTimeMillis() < timeEnd) {
				try {
					byte[] packetReceiveBuf = new byte[1024];
					DatagramPacket packetReceive = new DatagramPacket(packetReceiveBuf, packetReceiveBuf.length);
					socketUDP.receive(packetReceive);
					byte[] msgData = BabyphoneService.truncArray(packetReceive.getData(), packetReceive.getLength());
					String messageReceive = new String(msgData, "UTF-8");
					Log.i(TAG, "UDP response received: " + messageReceive);
					if (packetReceive.getLength() > 1000) {
						Log.e(TAG, "UDP response was longer than expected");
					}
					// Every received packet becomes a device here, including our own server's
					// answer to this broadcast; onProgressUpdate filters those out for the
					// listener, but mDevices keeps them.
					if (messageReceive != null) {
						//We found a babyphone!
						Wifi.Device dev = new Wifi().new Device(packetReceive.getAddress(), messageReceive);
						mDevices.add(dev);
						publishProgress(dev);
						// Our own UDP server, when running, answers the broadcast too; seeing that
						// reply shows the broadcast went out.
						if (packetReceive.getAddress().getHostAddress().equals(Tools.intToIpAddressString(mMyAddress)))
							receivedMyOwnResponse = true;
					}
				} catch (InterruptedIOException e) { //receive timeout
				} catch (IOException e) {
					Log.e(TAG, "error receiving UDP discovery response: "+e.toString());
				}
			}
			if (receivedMyOwnResponse==false)
				Log.e(TAG, "UDP discovery request: did not see my own response");
			if (socketUDP != null)
				socketUDP.close();
			return 1L; //we succeeded
		}

	    @Override
	    protected void onProgressUpdate(Wifi.Device... progress) {
	    	Log.i(TAG, "found "+progress[0].mName+" at "+progress[0].mAddress.getHostAddress());
	    	// Link-local senders and our own address are logged and not forwarded to the
	    	// ProgressListener.
	    	if (progress[0].mAddress.isLinkLocalAddress())
	    		Log.w(TAG, "...but "+progress[0].mAddress.getHostAddress()+" seems to be the local address");
	    	else if (progress[0].mAddress.getHostAddress().equals(Tools.intToIpAddressString(mMyAddress)))
	    		Log.i(TAG, "...but "+progress[0].mAddress.getHostAddress()+" seems to be my own address");
	    	else
	    		mProgress.deviceFound(progress[0]);
	    }

	    @Override
	    protected void onPostExecute(Long completed) {
	    	// Passes mDevices itself, unlike the TCP task, which passes a copy.
	    	mDoneListener.onDone(mDevices);
	    }
	}

    //Lists all host addresses of the subnet, excluding the subnet and broadcast addresses (at most 1000)
    public static ArrayList<Integer> expandSubnet(int netmask, int addressHint) {
		ArrayList<Integer> addressList = new ArrayList<Integer>();
		// Example with a 24-bit prefix: the host part has 8 bits, the subnet address has them all
		// zero and the broadcast address has them all one.
		int subnet= netmask & addressHint;
		int subnetSize  = ~netmask;
		int broadcastAddr = subnet | subnetSize;
		// Starts one past the subnet address, which is never listed.
		int nextAddress = Tools.addressAddOne(subnet);
		int roundsLoopDebug = 0;
    	// Stops just before the broadcast address or after 1000 entries, so a 24-bit prefix yields
    	// 254 addresses and a 16-bit prefix only the first 1000 of its hosts.
    	while ( nextAddress != broadcastAddr && roundsLoopDebug < 1000) {
     		addressList.add(nextAddress);
    		nextAddress = Tools.addressAddOne(nextAddress);
    		roundsLoopDebug += 1;
    	}
    	return addressList;
    }
    
    //TCP
    private String checkForBabyphoneAtAddress(String address) {
    	// Sends DISCOVERY_NAME_BYTES, waits 400 ms for the peer to answer, then reads once;
    	// returns the reply text, which a TCPDiscoveryResponseThread makes the responder's model
    	// name, or null when the host is unknown or any I/O step fails.
    	Socket socket = null;
    	String receivedString = null;
    	try {
			socket = new Socket(address, PORT_DISCOVERY_SERVER);
			OutputStream out = socket.getOutputStream();
			out.write(DISCOVERY_NAME_BYTES, 0 ,DISCOVERY_NAME_BYTES.length);
			out.flush();
			try {
				Thread.sleep(400);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			byte[] recvBuffer = new byte[1024];
			InputStream in = socket.getInputStream();
			int bytesRead = in.read(recvBuffer, 0, recvBuffer.length);
			receivedString = new String(BabyphoneService.truncArray(recvBuffer, bytesRead), "UTF-8");
			Log.i(TAG, "TCP scan received response "+receivedString+" from "
					+socket.getInetAddress().getHostAddress()
					+":"+socket.getPort());
			in.close();
			out.close();
		} catch (UnknownHostException e) {
			receivedString = null;
		} catch (IOException e) {
			receivedString = null;
		} finally {
			  // Runs on every path, so the socket is closed whether the exchange worked or not.
			  if (socket != null) {
				  try {
					  socket.close();
				  } catch (IOException e) {
					  e.printStackTrace();
				  }
			  }
		}
    	return receivedString;
    }

    public static void startDiscoveryServer(Handler uiHandler, Context context) {
    	// Set before the threads start so their loops do not end at once.
    	sDiscoveryServerIsActive = true;
    	// Each server thread is an inner class and needs an outer instance; creating one also
    	// fills DISCOVERY_NAME_BYTES before any reply is compared or sent.
    	sDiscoveryServerThreadUDP = new WifiDiscovery().new UDPDiscoveryServerThread(context);
    	sDiscoveryServerThreadUDP.setUIHandler(uiHandler);
    	sDiscoveryServerThreadUDP.start();
    	Log.i(TAG, "Wifi discovery server started, UDP");
    	sDiscoveryServerThreadTCP = (new WifiDiscovery()).new TCPDiscoveryServerThread();
    	sDiscoveryServerThreadTCP.setUIHandler(uiHandler);
    	sDiscoveryServerThreadTCP.start();
    	Log.i(TAG, "Wifi discovery server started, TCP");
    }
    /**
     * Redirects later discovery messages of running server threads to another handler; a thread
     * not yet created is skipped.
     */
    public static void setUIHandlerDiscoveryServer(Handler uiHandler) {
    	if (sDiscoveryServerThreadUDP != null)
    		sDiscoveryServerThreadUDP.setUIHandler(uiHandler);
    	if (sDiscoveryServerThreadTCP != null)
    		sDiscoveryServerThreadTCP.setUIHandler(uiHandler);
    }
    private static DeviceDiscoveryServerThread sDiscoveryServerThreadUDP = null;
    private static DeviceDiscoveryServerThread sDiscoveryServerThreadTCP = null;
    public static void stopDiscoveryServer() {
    	// The flag is cleared before the sockets close, so the exception each blocked thread then
    	// gets ends its loop instead of starting another round. Must follow startDiscoveryServer,
    	// since both thread fields are null before it.
    	sDiscoveryServerIsActive = false;
    	//closing the sockets unblocks threads that are waiting for tcp or udp connections
    	sDiscoveryServerThreadUDP.cancel();
    	sDiscoveryServerThreadTCP.cancel();
    }
    
    public class TCPDiscoveryServerThread extends DeviceDiscoveryServerThread {
		ServerSocket mServerSocket = null;
		@Override
		public void cancel() {
			//Cancelling is a bit tricky here, because the socket stays open unless closed explicitly.
			//It stays open when blocking waiting for incoming connections, thread.interrupt() is not enough.
			if (mServerSocket != null && !mServerSocket.isClosed()) {
				try {
					mServerSocket.close(); //this will cause exceptions to be thrown from pending connections
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		public void run() {
	        try {
	    		mServerSocket = new ServerSocket(PORT_DISCOVERY_SERVER);
				// accept() then throws a timeout exception once a second, caught below as
				// InterruptedIOException, so the loop can recheck sDiscoveryServerIsActive.
				mServerSocket.setSoTimeout(1000); //all sockets are blocking on server, this ensures we don't wait forever at accept()
	        } catch (IOException e) {
	            Log.e(TAG, "Cannot create TCP discovery socket: "+e.toString());
	            return;
	        }
	        // Serves one requester at a time: accept, read once, reply and close before accepting
	        // the next.
	        while (sDiscoveryServerIsActive) {
	            Socket socketHost = null;
	            try {
		        	try {
				        socketHost = mServerSocket.accept();
				        Log.i(TAG, "TCP discovery request from "+socketHost.getInetAddress()+":"+socketHost.getPort());
				        byte[] recvBuffer = new byte[1024];
				        InputStream in = socketHost.getInputStream();
				        // One read of at most 1024 bytes; a request sent in several pieces is seen
				        // only in part.
				        int bytesRead = in.read(recvBuffer, 0, recvBuffer.length);
				        if (bytesRead > 1000) {
							Log.e(TAG, "TCP packet received was longer than expected");
						}
				        String receivedString = new String(BabyphoneService.truncArray(recvBuffer, bytesRead), "UTF-8");
				        Log.i(TAG, "TCP discovery request: " + receivedString);
						// Only requests beginning with DISCOVERY_NAME get a reply and a UI
						// message; others are closed without an answer.
						if (receivedString.startsWith(DISCOVERY_NAME)) {
				        	TCPDiscoveryResponseThread hostreply = new TCPDiscoveryResponseThread(socketHost);
				        	hostreply.start();
					        if (mHandlerUiCallback != null) {
					        	// MESSAGE_DEVICE_WIFI_DISCOVERED carries DEVICE_NAME, which is the request
					        	// text after DISCOVERY_NAME (the requester's model), and DEVICE_ADDRESS.
					        	// The UDP server sends the same message.
					        	Message msg = mHandlerUiCallback.obtainMessage(ActivityMain.MESSAGE_DEVICE_WIFI_DISCOVERED);
					    		Bundle bundle = new Bundle();
					    		bundle.putString(ActivityMain.DEVICE_NAME, receivedString.substring(DISCOVERY_NAME.length()));
					    		bundle.putString(ActivityMain.DEVICE_ADDRESS, socketHost.getInetAddress().getHostAddress());
					    		msg.setData(bundle);
					    		mHandlerUiCallback.sendMessage(msg);
				        	}
							try {
								// Waits for the reply to finish before the socket is closed below.
								hostreply.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
				        }
				        in.close();
				        socketHost.close();
		        	} catch (InterruptedIOException e) { //receive timeout
		        	} finally {
		        		if (socketHost != null)
		        			socketHost.close(); // also when the read failed
		        	}
		      } catch (IOException e) {
		          // Also reached when cancel() closes the server socket; the loop then sees the
		          // cleared flag and ends.
		          Log.e(TAG, "TCP discovery server exception, active="+sDiscoveryServerIsActive+", "+e.toString());
		      }
	        }
	        if (mServerSocket != null) {
				try {
					mServerSocket.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
	        }
	        Log.i(TAG, "Wifi TCP discovery server stopped, active="+sDiscoveryServerIsActive);
		}
    }
    private class TCPDiscoveryResponseThread extends Thread {
    	private Socket mHostThreadSocket;
        TCPDiscoveryResponseThread(Socket socket) {
        	super();
        	mHostThreadSocket = socket;
        }
    	@Override
    	public void run() {
    		// The reply is only the model name, without the DISCOVERY_NAME prefix.
    		String msgReply = Build.MODEL;
        	OutputStream out;
			try {
				out = mHostThreadSocket.getOutputStream();
				PrintStream printStream = new PrintStream(out);
				printStream.print(msgReply);
				printStream.flush();
				// Closing the PrintStream closes the socket's output stream and with it the
				// socket, so the requester reads the model and then end of stream.
				printStream.close();
				Log.i(TAG, "discovery reply to "+mHostThreadSocket.getInetAddress()+":"+mHostThreadSocket.getPort()+" message: "+msgReply);
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			}
    	}
    }

    //UDP
    public class UDPDiscoveryServerThread extends DeviceDiscoveryServerThread {
    	DatagramSocket mServerSocket = null;
    	WifiManager.MulticastLock mLock;
    	public UDPDiscoveryServerThread(Context context) {
	        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        // The lock keeps Wi-Fi from filtering out the broadcast requests while the server
	        // runs.
	        mLock = wifi.createMulticastLock("BabyPhone");
	        // With reference counting off, the single release() when run() ends frees the lock
	        // however often acquire() ran. Without the lock, Wi-Fi may filter out the broadcast
	        // requests.
	        mLock.setReferenceCounted(false);
	        mLock.acquire();
	        Log.i(TAG, "acquired multicast lock "+mLock.isHeld());
    	}
		@Override
		public void cancel() {
			if (mServerSocket != null && !mServerSocket.isClosed())
				mServerSocket.close();
		}
		@Override
		public void run() {
	        try {
	    		mServerSocket = new DatagramSocket(PORT_DISCOVERY_UDP_REQUEST);
	    		mServerSocket.setSoTimeout(1000); //all sockets are blocking on server, this ensures we don't wait forever at receive()
	        } catch (IOException e) {
	            Log.w(TAG, "Cannot create UDP discovery socket, 1st try: "+e.toString());
	        }
	        // If the port could not be bound, one more attempt is made after 2 s; if that also
	        // fails, the lock is released and the thread ends.
	        if (mServerSocket == null) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				try {
		    		mServerSocket = new DatagramSocket(PORT_DISCOVERY_UDP_REQUEST);
		    		mServerSocket.setSoTimeout(1000);
		        } catch (IOException e) {
		            Log.e(TAG, "Cannot create UDP discovery socket, 2nd try: "+e.toString());
		            mLock.release();
		            return;
		        }
	        }
	        // Each receive times out after 1 s, so the loop rechecks sDiscoveryServerIsActive at
	        // least once a second.
	        while (sDiscoveryServerIsActive) {
	            try {
					byte[] packetReceiveBuf = new byte[1024];
					DatagramPacket packetReceive = new DatagramPacket(packetReceiveBuf, packetReceiveBuf.length);
					mServerSocket.receive(packetReceive);
					byte[] msgData = BabyphoneService.truncArray(packetReceive.getData(), packetReceive.getLength());
					String messageReceive = new String(msgData, "UTF-8");
					Log.i(TAG, "UDP packet received: " + messageReceive);
					if (packetReceive.getLength() > 1000) {
						Log.e(TAG, "UDP packet received was longer than expected");
					}
					Log.i(TAG, "UDP discovery request from "+packetReceive.getAddress()+":"+packetReceive.getPort() + " with message " + messageReceive);
					// Only requests beginning with DISCOVERY_NAME get a reply and a UI message.
					if (messageReceive.startsWith(DISCOVERY_NAME)) {
						//reply right away on this thread instead of starting a separate one
						UDPDiscoveryResponseThread udpReply = new UDPDiscoveryResponseThread(mServerSocket, packetReceive.getAddress());
						udpReply.run();
				        if (mHandlerUiCallback != null) {
				        	Message msg = mHandlerUiCallback.obtainMessage(ActivityMain.MESSAGE_DEVICE_WIFI_DISCOVERED);
				    		Bundle bundle = new Bundle();
				    		bundle.putString(ActivityMain.DEVICE_NAME, messageReceive.substring(DISCOVERY_NAME.length()));
				    		bundle.putString(ActivityMain.DEVICE_ADDRESS, packetReceive.getAddress().getHostAddress());
				    		msg.setData(bundle);
				    		mHandlerUiCallback.sendMessage(msg);
				        }
					}
	        	} catch (InterruptedIOException e) { //receive timeout, continue
	        	} catch (IOException e) {
	        		Log.e(TAG, "error receiving UDP discovery request: "+e.toString());
	        	}
	        }
	        // Released once on every normal exit; with reference counting off this frees the lock.
	        mLock.release();
	        Log.i(TAG, "released multicast lock "+ mLock.isHeld());
	        if (mServerSocket != null && !mServerSocket.isClosed())
	        	mServerSocket.close();
	        Log.i(TAG, "Wifi UDP discovery server stopped, active="+sDiscoveryServerIsActive);
		}
    }

    /**
     * Sends the model name as UTF-8 in one datagram to mRespondTo on PORT_DISCOVERY_UDP_RESPONSE
     * through the socket it is given; here run() is called directly by the server thread, not
     * started.
     */
    private class UDPDiscoveryResponseThread extends Thread {
        private DatagramSocket mHostThreadSocket;
        private InetAddress mRespondTo;
        UDPDiscoveryResponseThread(DatagramSocket socket, InetAddress respondTo) {
        	mHostThreadSocket = socket;
        	mRespondTo = respondTo;
        }
    	@Override
    	public void run() {
    		String msgReply = Build.MODEL;
    		try {
            	DatagramPacket packetSend = new DatagramPacket(msgReply.getBytes("UTF-8"), msgReply.getBytes("UTF-8").length,
    					mRespondTo, PORT_DISCOVERY_UDP_RESPONSE);
            	// A failed send is only printed; the requester simply does not hear from this
            	// device.
            	mHostThreadSocket.send(packetSend);
    			Log.i(TAG, "UDP discovery reply ["+msgReply+"] to "+mRespondTo.getHostAddress()+":"+PORT_DISCOVERY_UDP_RESPONSE);
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
    	}
    }
    
}
