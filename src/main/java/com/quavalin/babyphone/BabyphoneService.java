/*
 * Runs one phone's side of a two-device audio monitor as a bound, sticky Android service. In the
 * child role it records microphone audio on a background thread and sends it over the current
 * connection; in the parent role it queues received audio into a player thread backed by an
 * AudioTrack. One DataReceiver, built in initializeWifiConnector, takes audio packets and text
 * control messages from whichever Wi-Fi or Bluetooth connection is active. Those messages drive
 * role changes, fast-forward switching, delay probes, battery and temperature reports, and
 * reconnects. Recorder, player and receiver all feed the shared packet-size history, pulse and
 * visualizer state, which the bound activity reads through getters after handler messages tell it
 * to refresh.
 */
package com.quavalin.babyphone;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onCreate sets up the notification, Bluetooth adapter, battery receiver and temperature source.
 * onDestroy tears these down along with any active playback, connection, discovery server, stream
 * server and MP3 player. initializeWifiConnector must run before any connect or listen call, and
 * setUIHandler must run before any step that posts to the UI.
 */
public class BabyphoneService extends Service {

	private static final String TAG = "BabyPhone" + BabyphoneService.class.getSimpleName();
	
	// recording
	private static final int RECORDING_RATE = 8000;
	/**
	 * Mono 16-bit PCM at 8000 samples per second, so one second of audio is 8000 shorts or 16000
	 * bytes; every buffer size below is measured against this.
	 */
	private static final int CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * getMinBufferSize returns bytes; the recorder gets 20 times that minimum and the player 5
	 * times, so the recorder has four times the player's slack.
	 */
	private static int BUFFER_SIZE_INIT_RECORDER = AudioRecord.getMinBufferSize(RECORDING_RATE, CHANNEL, FORMAT) * 20;
	public static int BUFFER_SIZE_INIT_PLAYER = AudioRecord.getMinBufferSize(RECORDING_RATE, CHANNEL, FORMAT) * 5;
	/**
	 * Samples per recorder read: 2000 shorts at 8000 Hz is 250 ms of audio per sent packet.
	 */
	private static int BUFFER_SIZE_RECORDING_PACKAGE = 2000;
	/**
	 * Samples per packet the parent asks for; startPlaying doubles it to 16000 bytes, which is one
	 * second of audio.
	 */
	public static int BUFFER_SIZE_PLAYING_PACKAGE = 8000;
	/**
	 * 1000*60*2 = 120000 ms. The ReconnectTask loop and the connection-lost handler both compare
	 * the time since mTimeStartedReconnecting with this limit.
	 */
	public static final long TIMEOUT_RECONNECT = 1000*60*2; // milliseconds
	
	/**
	 * Hysteresis band in ms for fast-forwarding: switching on needs a delay above 4000 and
	 * switching off needs one below 2000. A delay in between, such as 3000, keeps the current
	 * state.
	 */
	static final long DELAY_THRESHOLD_LOWER = 2000;
	static final long DELAY_THRESHOLD_UPPER = 4000;
	
	
	private SharedPreferences mPrefs = null;
	NotificationManager mNM;
    private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Active transport; initializeWifiConnector creates the first one and useConnection replaces
	 * it, so methods that use it without a null check need initializeWifiConnector to have run.
	 */
	private Connection mConnection = null;
	/** the one receiver of both the Wi-Fi and the Bluetooth connection */
	private DataReceiver mDataReceiver;
	private Temperature mTemperature = null;
	private AudioRecord mRecorder = null;
	private MediaRecorder mRecorderMP3 = null;
	private MediaPlayer mPlayerMP3 = null;
	public HTTPStreamServer mStreamServer;
	private PlayerThread mPlayerThread;
	private Thread mThreadRecording;
	private Thread mThreadRecordingController;
	private boolean mThreadRecordingIsActive = false;
	/**
	 * Zero-filled by Java default; when the noise filter judges a packet silent, a slice of its
	 * head of the same length is sent instead of the recording.
	 */
	private static short[] sAudioDataQuiet = new short[BUFFER_SIZE_RECORDING_PACKAGE];
	/**
	 * Filled by the instance initializer below, so each new service instance refills this shared
	 * static array.
	 */
	private static short[] sAudioDataWhiteNoise = new short[BUFFER_SIZE_RECORDING_PACKAGE];
	/**
	 * Created lazily by updateVisualizerData and set back to null whenever either role ends.
	 */
	private short[] mVisualizerData; // 100 items, index 0 is lastest in time, 99 is oldest in time
	/**
	 * Totals counted in samples (shorts), not bytes: played on the parent, recorded on the child.
	 */
	private long mCountPlayed = 0;
	private long mCountRecorded = 0;
	/**
	 * On the child, while this is true the recording thread passes each packet through
	 * Tools.shrinkAudioDataToHalf before sending. On the parent it mirrors the last start or stop
	 * request sent, so doHouseKeepingOnParentDevice messages the child only on a change.
	 */
	private boolean mFastForwardingChild = false;
	/**
	 * Set by play() from the local player backlog; while it is true, incoming packets are halved
	 * before queueing.
	 */
	private boolean mFastForwardingParent = false;
	/**
	 * Level from 0 to 100 written by updatePulseSingle; reset to 0 when recording or playing
	 * stops.
	 */
	private int mPulse;
	private String mWebcamUrlLastKnown;
	/**
	 * Battery levels stored as raw EXTRA_LEVEL values, with -1 meaning not yet known.
	 */
	int mBatteryLevelMy = -1;
	int mBatteryLevelChild = -1;
	int mTemperatureChild = -1;
	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering in onCreate delivers the
	 * current level at once, and each later change updates mBatteryLevelMy.
	 */
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
		public void onReceive(Context ctxt, Intent intent) {
			mBatteryLevelMy = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		}
	};

	// UI
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Target for every UI notice; updateUI and the receiver callbacks use it without a null check,
	 * so setUIHandler must have run first.
	 */
	Handler mHandlerMainAct;
	/**
	 * Only setAlarmIsVisibleConnectionLost changes this flag. While it is true,
	 * showConnectionErrorToUser neither vibrates, opens the activity nor plays the alarm again.
	 */
	boolean mAlarmIsVisibleConnectionLost = false;
	/**
	 * Set by ReconnectTask.onPreExecute and cleared in onPostExecute, so a second connection-lost
	 * message during an attempt starts no further task.
	 */
	boolean mCurrentlyTryingToReconnect = false;
	long mTimeStartedReconnecting = 0;
	
	// state management
	private boolean mSessionStoppedByUser = false;
	private boolean mIsChildDevice = false;
	private boolean mIsParentDevice = false;
	/**
	 * Stays true after parent mode ends, so a parent whose role was dropped still qualifies for
	 * reconnecting; entering child mode clears it.
	 */
	private boolean mWasParentDevice = false;
	/**
	 * Start time of the current AudioRecord; the recording loop rebuilds the recorder once this is
	 * more than 60 s old.
	 */
	private long mRecorderRunningSince = 0;
	/**
	 * Both start at 0, so the recording loop's first pass sends the battery level and temperature
	 * at once.
	 */
	private long mLastBatteryCheck = 0;
	private long mLastTempCheck = 0;
	
	/**
	 * Crossing rate written by the recording loop and by updatePulseSingle. With 500 zero
	 * crossings over 2000 samples, the loop stores 500*8000/2000 = 2000.
	 */
	public int mLastFreq;
	
	// in bytes
	LinkedHashMap<Long, PacketSize> mLastPacketSizes = new LinkedHashMap<Long, PacketSize>() {
		// Runs after every put, and once the map holds 50 entries the oldest is evicted, so at
		// most 49 remain. Keys are millisecond timestamps, so two packets logged in the same
		// millisecond share one entry and the later size replaces the earlier.
		protected boolean removeEldestEntry(Map.Entry<Long, PacketSize> eldest) {
			return size() >= 50;
		}
	};
	/**
	 * Bytes per logged packet: raw is the uncompressed PCM size (samples times 2) and compressed
	 * is what crossed the link.
	 */
	class PacketSize {
		public int raw;
		public int compressed;
		public PacketSize(int raw, int compressed) {
			this.raw = raw;
			this.compressed = compressed;
		}
	};
	/**
	 * Compressed bytes received since playing started; startPlaying and stopPlaying reset it.
	 */
	long mBytesReceived = 0;
	private long mTimeStartedPlaying = 0;
	/**
	 * Pulse block length in samples: 2000 at 8000 Hz is 250 ms, which is also how long
	 * updatePulseSingle sleeps per block.
	 */
	private int BUFFER_SIZE_PULSE = 2000;
	/**
	 * Tail of the last updatePulse input that did not fill a whole block; it is prepended to the
	 * next call's data.
	 */
	private short[] mLeftOverAudioData = new short[0];
	boolean mNoiseFilter = true;
	/**
	 * Parent's send time of the last delay probe; 0 forces a probe on the next housekeeping pass.
	 */
	long mLastDelayAsked = 0;
	long TIMEOUT_DELAY_CHECK = 1000; // in ms
	/**
	 * Round trip in ms of the last delay probe. Both timestamps come from the parent's clock, so
	 * the two devices' clocks need not agree.
	 */
	long mDelayChildMessageBased = 0; 
	/**
	 * Typed as Object because the audio effects are created and driven only through Reflection, in
	 * initRecorderAndAudioFX and releaseAudioFX.
	 */
	private Object mNoiseSupressor;
	private Object mAutomaticGainControl;
	
	
	{
		// fill buffer with white noise
		for (int i=0; i<sAudioDataWhiteNoise.length; i++) {
			// Math.random() lies in [0, 1) and the cast truncates toward zero, so samples span
			// -999 to 999.
			sAudioDataWhiteNoise[i] = (short) (Math.random() * 2000 - 1000);
		}
	}
	
	
	/**
	 * Class for clients to access.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with
	 * IPC.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Hands the service object itself to a client bound in the same process, so the client
		 * calls its public methods directly.
		 */
		BabyphoneService getService() {
			return BabyphoneService.this;
		}
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same LocalBinder instance.
		return mBinder;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    // Posted under the id R.string.service_running; onDestroy cancels it by the same id.
	    showNotification();
	    // getDefaultAdapter returns null on a device without Bluetooth. hasBluetoothAdapter
	    // reports this, and the bluetooth helper methods below assume a non-null adapter.
	    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    registerReceiver(this.mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

	    mTemperature = new Temperature(this);
	}

	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        // Discovery gets the handler as it stands at this moment; setUIHandler later passes a
        // newer one on through WifiDiscovery.setUIHandlerDiscoveryServer.
        WifiDiscovery.startDiscoveryServer(mHandlerMainAct, getApplicationContext());
        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // again with a null intent.
        return Service.START_STICKY; // Run until explicitly stopped
    }
    

    @Override
    public void onStart(Intent intent, int startId) {
    }

    
	public IBinder onUnBind(Intent arg0) {
        return null;
    }

    
	public void onStop() {
    }
    
    
    public void onPause() {
	}

    
    @Override
	public void onDestroy() {
        stopPlaying();
        if (mConnection != null) {
        	mConnection.stop();
        }
        WifiDiscovery.stopDiscoveryServer();
        mNM.cancel(R.string.service_running);
        if (mStreamServer != null) {
        	mStreamServer.shutdown();
        }
        if (mPlayerMP3 != null) {
        	mPlayerMP3.release();
        }
        unregisterReceiver(this.mBatteryInfoReceiver);
        mTemperature.cancel();

        // Forgets the last role and peer. ReconnectTask reads the peer address from these keys and
        // does not try to reconnect when the address is missing.
        mPrefs.edit().remove(App.PREF_LAST_ROLE).commit();
		mPrefs.edit().remove(App.PREF_LAST_CONNECTED_DEVICE_ADDR).commit();
		mPrefs.edit().remove(App.PREF_LAST_CONNECTED_DEVICE_NAME).commit();
		
        super.onDestroy();
    }

    
    @Override
    public void onLowMemory() {
    	Log.e(TAG, "onLowMemory()");
    	super.onLowMemory();
    }
    
    
    /**
     * Raw level last reported by the child, or -1 before any report has arrived.
     */
    public int getChildBatteryLevel() {
    	return mBatteryLevelChild;
    }
    
    
    private void showNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        	.setSmallIcon(R.drawable.icon_notification)
	        .setContentTitle(getText(R.string.babyphone))
	        .setContentText(getText(R.string.service_running));
        
        // Tapping the notification opens ActivityMain; FLAG_UPDATE_CURRENT reuses the
        // PendingIntent for request code 0 and refreshes its extras.
        Intent resultIntent = new Intent(this, ActivityMain.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                this,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.setContentIntent(resultPendingIntent);
        
        mNM.notify(R.string.service_running, builder.build());
    }
    
    
    public boolean hasBluetoothAdapter() {
    	return mBluetoothAdapter != null;
    }
    
    
    public boolean bluetoothIsEnabled() {
    	// Precondition for these Bluetooth helpers: hasBluetoothAdapter() returns true.
    	return mBluetoothAdapter.isEnabled();
    }
    
    
    public int bluetoothGetScanMode() {
    	return mBluetoothAdapter.getScanMode();
    }
    
    
    public BluetoothDevice bluetoothGetRemoteDevice(String address) {
	    return mBluetoothAdapter.getRemoteDevice(address);
	}


	public boolean hasConnector() {
    	return mConnection != null;
    }
    
    
    public int getConnectionState() {
    	// Precondition for these connection helpers: hasConnector() returns true.
    	return mConnection.getState();
    }
    
    
    public void startConnection() {
    	mConnection.start();
    }
   

    public void connectToBluetoothDevice(BluetoothDevice device) {
    	// Switches the transport to Bluetooth first, so a BluetoothConnection dials the given
    	// device; the Wi-Fi target argument is passed as null.
    	listenViaBluetooth();
    	mConnection.connect(device, null);
    }
    
    
    public void connectToWifiDevice(Wifi.Device device) {
    	// A Wi-Fi connect made during a Bluetooth session first swaps in a new WifiConnection that
    	// shares mDataReceiver; a connect while Wi-Fi is already active reuses the existing
    	// connection.
    	if (!(mConnection instanceof WifiConnection)) {
    		useConnection(new WifiConnection(this, mHandlerMainAct, mDataReceiver));
    	}
    	mConnection.connect(null, device);
    }
    
    
    /** the Bluetooth connection takes the Wi-Fi one's place and listens for the other phone */
    public void listenViaBluetooth() {
    	// When Bluetooth is already the active transport nothing changes, so repeated calls do not
    	// restart listening.
    	if (!(mConnection instanceof BluetoothConnection)) {
    		useConnection(new BluetoothConnection(mBluetoothAdapter, mHandlerMainAct, mDataReceiver));
    	}
    }
    
    
    /**
     * Stops the old transport before starting the new one. Both are built with the same
     * mDataReceiver, so message handling carries over unchanged. Requires mConnection to be set
     * already, which initializeWifiConnector does.
     */
    private void useConnection(Connection connection) {
    	mConnection.stop();
    	mConnection = connection;
    	mConnection.start();
    }
    
    
    public boolean isAlarmVisibleConnectionLost() {
    	return mAlarmIsVisibleConnectionLost;
    }
    
    
    public void setAlarmIsVisibleConnectionLost(boolean state) {
    	this.mAlarmIsVisibleConnectionLost = state;
    }
    
    
    public boolean isCurrentlyTryingToReconnect() {
    	return mCurrentlyTryingToReconnect;
    }
    

    /**
     * Builds the single DataReceiver that every later connection is given, then creates a first
     * WifiConnection with the handler as it is now. This must run before any connect, listen or
     * useConnection call.
     */
    public void initializeWifiConnector() {
    	
        // create the connector
    	mDataReceiver = new DataReceiver() {

    		// Audio path on the parent: logs the packet's raw size (samples times 2) against its
    		// compressed size and adds to the received total. It then plays the packet and tells
    		// the UI how many samples arrived.
    		public void onReceiveStreamData(short[] buffer, int compressedSizeInBytes) {
    			
    			// Uses the same lock as the recording thread, the stop methods and
    			// getCurrentTransferRateKBPM, because the map is touched from several threads.
    			synchronized(BabyphoneService.this.mLastPacketSizes) {
    				mLastPacketSizes.put(System.currentTimeMillis(), new PacketSize(buffer.length*2, compressedSizeInBytes));
    				mBytesReceived += compressedSizeInBytes;
    			}
    			
    			play(buffer);
    			mHandlerMainAct.obtainMessage(ActivityMain.MESSAGE_RECEIVE_DATA, buffer.length, -1, null).sendToTarget(); // stream data read
    		}
    		

    		public void onReceiveMessage(String message) {
    			
    			synchronized(BabyphoneService.this.mLastPacketSizes) {
    				// Control messages count 2 bytes per character for both sizes, so they add to
    				// the transfer rate with no compression gain.
    				mLastPacketSizes.put(System.currentTimeMillis(), new PacketSize(message.length()*2, message.length()*2));
    				mBytesReceived += message.length() * 2;
    			}
    			
    			// Delay, battery and temperature messages arrive periodically, so they are kept
    			// out of the log.
    			if (!message.startsWith(DeviceMessage.MSG_ASK_DELAY)
    				&& !message.startsWith(DeviceMessage.MSG_TELL_DELAY)
    				&& !message.startsWith(DeviceMessage.MSG_BATTERY_LEVEL)
    				&& !message.startsWith(DeviceMessage.MSG_TEMPERATURE)) {
    				Log.i(TAG, "received message: " + message);
    			}
    			
    			// Role messages are applied with sendMessage false. The peer has already taken its
    			// own role, and sending a message back would bounce start or stop messages between
    			// the devices.
    			if (message.equals(DeviceMessage.MSG_RECEIVE_STREAM_START)) {
    				setParentDevice(true, false);
    			}
    			else if (message.equals(DeviceMessage.MSG_RECEIVE_STREAM_STOP)) {
    				setParentDevice(false, false);
    				// The peer ended the session on purpose, so a connection-lost message that
    				// follows must not start a reconnect. Starting either role clears this flag
    				// again.
    				mSessionStoppedByUser = true;
    				Log.i(TAG, "received stop message, setting mSessionStoppedByUser=true");
    			}
    			else if (message.equals(DeviceMessage.MSG_SEND_STREAM_START)) {
    				setChildDevice(true, false);
    			}
    			else if (message.equals(DeviceMessage.MSG_SEND_STREAM_STOP)) {
    				setChildDevice(false, false);
    			}
    			else if (message.startsWith(DeviceMessage.MSG_WEBCAM_ADDRESS)) {
    				// The text after the prefix is the stream URL. It is kept so that an I/O error
    				// in the MP3 player can restart the same stream.
    				String address = message.substring(DeviceMessage.MSG_WEBCAM_ADDRESS.length());
    				mWebcamUrlLastKnown = address;
					playStreamFrom(address);
    			}
    			else if (message.startsWith(DeviceMessage.MSG_SET_NOISE_FILTER)) {
    				// Boolean.parseBoolean yields true only for "true", ignoring case; any other
    				// text turns the filter off. The value is applied without being sent back.
    				boolean noiseFilter = Boolean.parseBoolean(message.substring(DeviceMessage.MSG_SET_NOISE_FILTER.length()));
    				setNoiseFilter(noiseFilter, false);
    			}
    			else if (message.startsWith(DeviceMessage.MSG_PACKAGE_SIZE)) {
    				int size = Integer.parseInt(message.substring(DeviceMessage.MSG_PACKAGE_SIZE.length()));
    				// Sizes are in bytes; a value outside 1 to PAYLOAD_MAX_BYTES is logged and the
    				// current size is kept.
    				if (size > 0 && size <= Connection.PAYLOAD_MAX_BYTES) {
    					Connection.setPackageSize(size); // in bytes
    				}
    				else {
    					Log.e(TAG, "package size out of range: " + size);
    				}
    			}
    			else if (message.startsWith(DeviceMessage.MSG_ASK_DELAY)) { // running on child device, received from parent
    				// The child sends the parent's own timestamp back unchanged, so the parent can
    				// measure the round trip against its clock alone.
    				long delayAsked = Long.parseLong(message.substring(DeviceMessage.MSG_ASK_DELAY.length()));
    				mConnection.sendMessage(DeviceMessage.MSG_TELL_DELAY + delayAsked);
    			}
    			else if (message.startsWith(DeviceMessage.MSG_TELL_DELAY)) { // running on parent device, received from child 
    				long delayAsked = Long.parseLong(message.substring(DeviceMessage.MSG_TELL_DELAY.length()));
    				// The round trip is now minus the echoed timestamp. For example, a probe sent
    				// at 10000 and answered at 12500 gives 2500 ms, which lies inside the
    				// hysteresis band.
    				updateDelayChildAfterMessage(delayAsked, System.currentTimeMillis());
    			}
    			else if (message.equals(DeviceMessage.MSG_START_FAST_FORWARD_CHILD)) { // running on child device, received from parent
    				mFastForwardingChild = true; // ask the child to start compressing audio
    				Log.i(TAG, "parent device asked to start FFC");
    			}
    			else if (message.equals(DeviceMessage.MSG_STOP_FAST_FORWARD_CHILD)) { // running on child device, received from parent
    				mFastForwardingChild = false; // ask the child to start sending original unfiltered audio data
    				Log.i(TAG, "parent device asked to stop FFC");
    			}
    			else if (message.startsWith(DeviceMessage.MSG_BATTERY_LEVEL)) { // running on parent device
    				mBatteryLevelChild = Integer.parseInt(message.substring(DeviceMessage.MSG_BATTERY_LEVEL.length()));
    			}
    			else if (message.startsWith(DeviceMessage.MSG_TEMPERATURE)) { // running on parent device
    				mTemperatureChild = Integer.parseInt(message.substring(DeviceMessage.MSG_TEMPERATURE.length()));
    			}
    			else if (message.equals(DeviceMessage.MSG_CONNECTION_ESTABLISHED_IN_THIS_DEVICE)) { // running on child device, received from parent
					// the parent is connected, stop alarming
    				Tools.vibrateAlarmStop();
    			}
    			else if (message.equals(DeviceMessage.MSG_CONNECTION_STOPPED)) { // running on the parent device
    				// Ends whichever role is active locally, passing sendMessage false so nothing
    				// is sent to the peer.
    				Log.i(TAG, "connection stopped, checking if services are still active," +
    						" child:"+isChildDevice()+" parent:"+isParentDevice());

					// child
    				if (isChildDevice()) {
						setChildDevice(false, false);
					}

					// parent
					if (isParentDevice()) {
						setParentDevice(false, false);
					}
    			}
    			else if (message.equals(DeviceMessage.MSG_CONNECTION_LOST_IN_THIS_DEVICE)) {
    				// Only a device that is or was parent reconnects; setChildDevice also turns
    				// the connection's own reconnecting off.
    				if (!mSessionStoppedByUser) {
    					if (!isParentDevice() && !wasParentDevice()) {
        					Log.e(TAG, "is/was not parent, don't know what to do");
    					}
	    				else {
	    					
	    					if (wasParentDevice()) {
	    					}
	    					
	    					// The first lost message starts a ReconnectTask on the thread pool
	    					// executor, so it runs beside other AsyncTasks, and vibrates the
	    					// phone. Later lost messages during that attempt only check whether
	    					// the two-minute limit has passed.
	    					if (!mCurrentlyTryingToReconnect) {
			    				
			    				// reconnect
			    				new ReconnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								
				        		Tools.vibrateConnectionUnstable(BabyphoneService.this);
	    					}
	    					else if (System.currentTimeMillis() - mTimeStartedReconnecting >= TIMEOUT_RECONNECT) {
	    						Log.i(TAG, "re-connect timeout reached, show error to user");
	    						showConnectionErrorToUser();
	    					}
	    				}
    				}
    			}
    			else if (message.equals(DeviceMessage.MSG_PLEASE_RESTART)) { // can run on either parent or child
    				
    				// A restart blocks the thread that delivered the message for one second
    				// between stopping and starting the same connection object.
    				mConnection.stop();
    				Log.i(TAG, "received restart message, connection stopped by service");
    				
    				try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    				
    				mConnection.start();
    				Log.i(TAG, "received restart message:, connection started by service");
    			}
    			else {
    				Log.e(TAG, "unknown message: "+message);
    			}  				
    		} // onReceiveMessage
    	
    	};
    	mConnection = new WifiConnection(this, mHandlerMainAct, mDataReceiver); // create connector
        
        Log.i(TAG, "Connection buffer="+Connection.PAYLOAD_MAX_BYTES+"b, "+(Connection.PAYLOAD_MAX_BYTES/2/RECORDING_RATE)+"ms");
    }
    
    
    /**
     * Acts only while mAlarmIsVisibleConnectionLost is false; this method reads the flag but never
     * sets it.
     */
    private void showConnectionErrorToUser() {
		if (!mAlarmIsVisibleConnectionLost) {
			Log.i(TAG, "connection lost, alarm user");
			Tools.vibrateAlarmStart(this);
			try {
				// start the main activity
				Intent actMainIntent = new Intent(getApplicationContext(), ActivityMain.class);		
				Bundle b = new Bundle();
				b.putInt(ActivityMain.EXTRA_ACTION, ActivityMain.ACTION_CONNECTION_LOST_COMPLETELY);
				actMainIntent.putExtras(b);
				// A service is not an activity context, so launching an activity needs
				// FLAG_ACTIVITY_NEW_TASK. A failed launch is only logged, so the alarm sound below
				// still plays.
				actMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(actMainIntent);
				
			} catch (Throwable e) {
				Log.e(TAG, "error starting activity", e);
			}
        	
        	// The alarm player releases itself in its completion listener, and no reference to it
        	// is kept.
        	MediaPlayer playerAlarm = MediaPlayer.create(getApplicationContext(), R.raw.alarm);
        	playerAlarm.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        		public void onCompletion(MediaPlayer player) {
        			player.release();
        		}
        	});
        	playerAlarm.start();
        	
		} else {
        	Log.i(TAG, "connection lost, already showing reconnect alarm");
        }
    }
    
    
    public void sessionStoppedByUser() {
    	mSessionStoppedByUser = true;
    }
    
    
    public boolean isChildDevice() {
    	return mIsChildDevice;
    }
    
    
    /**
     * Turns child mode on or off. With sendMessage true the peer is told to take or leave the
     * parent role; the message handlers pass false.
     */
    public void setChildDevice(boolean flag, boolean sendMessage) {
    	
    	if (flag) {
    		mSessionStoppedByUser = false; // reset flag
    	}
    	
    	mIsChildDevice = flag;
    	if (flag) {
    		// A device entering child mode no longer counts as a former parent for reconnecting.
    		mWasParentDevice = false;
    	}
    	
    	if (flag) {
    		startRecording();
    		
    		// also signal this to parent
    		if (sendMessage && mConnection != null) {
    			mConnection.sendMessage(DeviceMessage.MSG_RECEIVE_STREAM_START);
    		}
    	}
    	else {
    		stopRecording();
    		
    		// also signal this to parent
    		if (sendMessage && mConnection != null) {
    			mConnection.sendMessage(DeviceMessage.MSG_RECEIVE_STREAM_STOP);
    		}
    	}
    	
    	if (mConnection != null) {
    		// The child side never reconnects; setParentDevice turns reconnecting back on.
    		mConnection.setTryToReconnect(false); // if acting as child, no need to reconnect
    	}
    	
    	if (!flag) {
    		mVisualizerData = null;
    	}
    	
    	if (!flag) {
    		// The role is removed from preferences only on stop; starting writes nothing here.
    		mPrefs.edit().remove(App.PREF_LAST_ROLE).commit();
    	}
    	
    	updateUI();
    	
    	// set ringer mode
    	AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
    	// The current ringer mode is saved before silencing. Stopping restores it, falling back to
    	// RINGER_MODE_NORMAL when nothing was saved, such as when child mode was never started.
    	if (mgr != null) {
    		if (flag) {
    			// remember current setting, then mute
    			mPrefs.edit().putInt(App.PREF_LAST_RINGER_MODE, mgr.getRingerMode()).commit();
    			mgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    		}
    		else {
    			// reset previous setting
    			mgr.setRingerMode(mPrefs.getInt(App.PREF_LAST_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
    			mPrefs.edit().remove(App.PREF_LAST_RINGER_MODE).commit();
    		}
    	}
    	
    	if (flag) {
			Log.i(TAG, "Babyphone is in child-mode");
    	}
    	else {
			Log.i(TAG, "Babyphone finished child-mode");
    	}
    }
    
    
    public boolean isParentDevice() {
    	return mIsParentDevice;
    }
    
    
    public boolean wasParentDevice() {
    	return mWasParentDevice;
    }
    
    
    /**
     * Parent counterpart of setChildDevice: starts or stops playback and, with sendMessage true,
     * tells the peer to start or stop sending. In that case mConnection must be set.
     */
    public void setParentDevice(boolean flag, boolean sendMessage) {
    	
    	if (flag) {
    		mSessionStoppedByUser = false; // reset flag
    	}
    	
    	mIsParentDevice = flag;
    	if (flag) {
    		// Stays true after parent mode stops, letting a dropped parent reconnect through the
    		// connection-lost handler.
    		mWasParentDevice = true;
    	}
    	
    	if (flag) {
    		// startPlaying also sends the package-size request, so mConnection must be set even
    		// when sendMessage is false.
    		startPlaying();
    		
    		if (sendMessage) {
    			mConnection.sendMessage(DeviceMessage.MSG_SEND_STREAM_START); // tell child device to start sending as well
    		}
    	}
    	else {
    		stopPlaying();
    		
    		if (sendMessage) {
    			mConnection.sendMessage(DeviceMessage.MSG_SEND_STREAM_STOP); // tell child device to stop sending as well
    		}
    	}
    	
    	if (mConnection != null) {
    		// The parent side keeps retrying a lost link.
    		mConnection.setTryToReconnect(true);
    	}
    	
    	if (!flag) {
    		mVisualizerData = null;
    	}
    	
    	if (!flag) {
    		mPrefs.edit().remove(App.PREF_LAST_ROLE).commit();
    	}
    	
    	updateUI();
    	
    	if (flag) {
			Log.i(TAG, "Babyphone is in parent-mode");
    	}
    	else {
			Log.i(TAG, "Babyphone finished parent-mode");
    	}
    	
    	if (flag) {
    		// Counted once for each start of parent mode.
    		Analytics.trackConnectionEvent(this);
    	}
    }


	/**
	 * The active flag is set before either thread starts because both loops test it on entry.
	 */
	private void startRecording() {

		Log.i(TAG, "Starting the audio stream");
		mThreadRecordingIsActive = true;
		mCountRecorded = 0;
		synchronized(mLastPacketSizes) {
			mLastPacketSizes.clear();
		}
		// The child sends full packets until the parent asks otherwise.
		mFastForwardingChild = false; // default
		
		startRecordingAndSendingStreamThread();
		// The controller restarts the recording thread if that thread dies while the active flag
		// is still true.
		startControllerThread(); // restarts a recording thread that died
		
		updateUI();
	}


	/**
	 * Clearing the flag ends the recording and controller loops at their next check. The effects
	 * are released before the recorder they are attached to.
	 */
	private void stopRecording() {

		if (mThreadRecordingIsActive)
			Log.i(TAG, "Stopping the audio stream");
		else
			Log.i(TAG, "Audio stream is already stopped");
		
        mThreadRecordingIsActive = false;
        releaseAudioFX();
        if (mRecorder != null) {
        	mRecorder.release();
        }
        mPulse = 0;
        synchronized(mLastPacketSizes) {
        	mLastPacketSizes.clear();
        }

        updateUI();
	}

	
	private void startRecordingAndSendingStreamThread() {
		Log.i(TAG, "Starting the background thread to stream the audio data");

		// Each pass reads up to 250 ms of PCM, picks silence or the recording, optionally halves
		// it and sends it. It then logs the packet sizes, updates the pulse and UI, and sends
		// periodic battery and temperature reports.
		mThreadRecording = new Thread(new Runnable() {

			public void run() { 

				try {

					// set the noise suppression flag
					AudioManager audioManager = (AudioManager)BabyphoneService.this.getSystemService(Context.AUDIO_SERVICE);
					// Sets a global AudioManager parameter string, passed through as is.
					audioManager.setParameters("noise_suppression=auto");
					
					short[] buffer_16 = new short[BUFFER_SIZE_RECORDING_PACKAGE];

					initRecorderAndAudioFX();									
					mRecorder.startRecording();
					mRecorderRunningSince = System.currentTimeMillis();
					
					while (mThreadRecordingIsActive) {
						
						// The recorder and its effects are torn down and rebuilt every 60 s, with
						// the effects released before the recorder they belong to.
						if (System.currentTimeMillis() - mRecorderRunningSince > 60 * 1000) { // restart recorder every 60 seconds
							mRecorder.stop();
							releaseAudioFX();
							mRecorder.release();
							
							initRecorderAndAudioFX();
							mRecorder.startRecording();
							mRecorderRunningSince = System.currentTimeMillis();
						}
						
						// Blocks until it has read up to 2000 samples; the count may be lower, so
						// later steps use bufferReadResult rather than the buffer length.
						int bufferReadResult = mRecorder.read(buffer_16, 0, buffer_16.length);
						
						// Any of these three error codes ends the loop by clearing the active
						// flag. A count of zero passes this test and yields an empty packet.
						if (bufferReadResult != AudioRecord.ERROR_BAD_VALUE && bufferReadResult != AudioRecord.ERROR_INVALID_OPERATION && bufferReadResult != AudioRecord.ERROR) {
							short[] recordedAudioData = truncArray(buffer_16, bufferReadResult);
		
							int sentBytes = 0;
							
							// only send while connected and recording
							if (mConnection != null && getConnectionState() == Connection.STATE_CONNECTED) { // connected
		
								// Stats are computed only while connected, so mLastFreq is not
								// updated from this loop while the link is down.
								AudioStats lastAudioStats = AudioStats.calculate(recordedAudioData, mIsChildDevice);
								if (recordedAudioData.length > 0) {
									mLastFreq = lastAudioStats.mZeroCrossCount * RECORDING_RATE / recordedAudioData.length;
								}
								// With the noise filter on, a packet that AudioStats judges silent
								// is replaced by zeros with the same sample count.
								if (mNoiseFilter && lastAudioStats.isNothingRMS()) { // child silent
									
									// send silence
									if (mFastForwardingChild) {
										// Child fast-forward halves the packet before sending, in
										// both the silence branch and the recording branch.
										sentBytes = mConnection.sendData(Tools.shrinkAudioDataToHalf(truncArray(sAudioDataQuiet, bufferReadResult)));
									}
									else {
										sentBytes = mConnection.sendData(truncArray(sAudioDataQuiet, bufferReadResult));
									}
								}
								else {
	
									if (mFastForwardingChild) {
										sentBytes = mConnection.sendData(Tools.shrinkAudioDataToHalf(recordedAudioData));
									}
									else {
										// send recorded audio
										sentBytes = mConnection.sendData(recordedAudioData);
									}
								}
							}
							else { // not connected
								// Losing the link ends recording here: stopRecording clears the
								// flag and releases the recorder, and the loop stops after this
								// pass.
								Log.e(TAG, "Babyphone appearently not connected, stop recording");
								stopRecording(); // stop here...
							}
							
	    					synchronized(BabyphoneService.this.mLastPacketSizes) {
	    						// sentBytes stays 0 when nothing was sent, so a disconnected pass
	    						// logs raw bytes with a compressed size of 0.
	    						mLastPacketSizes.put(System.currentTimeMillis(), new PacketSize(bufferReadResult*2, sentBytes));
	    					}
	
							// analytics
							mCountRecorded += recordedAudioData.length;
							updatePulse(recordedAudioData);
							updateUI();
						}
						else {
							mThreadRecordingIsActive = false;
							Log.e(TAG, "Recorder error: "+bufferReadResult);
						}
						
						// housekeeping
						if (mLastBatteryCheck < System.currentTimeMillis() - 1000*60) {
							// The battery level is sent at most once a minute, as the raw
							// EXTRA_LEVEL value.
							mLastBatteryCheck = System.currentTimeMillis();
							mConnection.sendMessage(DeviceMessage.MSG_BATTERY_LEVEL + mBatteryLevelMy);
						}
						if (mLastTempCheck < System.currentTimeMillis() - 1000*60) {
							mLastTempCheck = System.currentTimeMillis();
							// Temperature is sent at most once a minute, and only when Temperature
							// currently has a value.
							if (mTemperature.getTemperature() != null) {
								mConnection.sendMessage(DeviceMessage.MSG_TEMPERATURE + mTemperature.getTemperature());
							}
						}
						
					} // while
					
					Log.i(TAG, "AudioRecord discontinued recording");
				}
				catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Exception: "+e);
				}
			}
		});

		mThreadRecording.setName(TAG + "_" + "RecordingThread");
		mThreadRecording.start();
	}
	
	
	public long getReceivedBytes() {
		return mBytesReceived;
	}


	/**
	 * Rate over the logged window, in bytes per millisecond times 60, which is thousands of bytes
	 * per minute. For example, 200000 raw bytes with the oldest entry 20000 ms old gives
	 * 200000*60/20000 = 600. An empty map returns 0, because the oldest time then equals now.
	 */
	public int getCurrentTransferRateKBPM(boolean compressed) {
		
		long n = System.currentTimeMillis();
		
		long oldestTime = n;
		int sumPacketSizeRaw = 0;
		int sumPacketSizeCompressed = 0;
		
		try {
			// The lock is held only while reading the map; the rate arithmetic runs outside it.
			synchronized(BabyphoneService.this.mLastPacketSizes) {
	    		for (long l : mLastPacketSizes.keySet()) {
	    			if (l < oldestTime) {
	    				oldestTime = l;
	    			}
	    		} 
	    		for (PacketSize l : mLastPacketSizes.values()) {
	    			sumPacketSizeRaw += l.raw;
	    		} 
	    		for (PacketSize l : mLastPacketSizes.values()) {
	    			sumPacketSizeCompressed += l.compressed;
	    		} 
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		int ret = 0;
		if (n - oldestTime == 0) {
			return 0;
		} else {
			int kbpmRaw = (int) (sumPacketSizeRaw * 60 / (n - oldestTime)); 
			int kbpmCompressed = (int) (sumPacketSizeCompressed * 60 / (n - oldestTime));
			ret = compressed ? kbpmCompressed : kbpmRaw;
		}

		return ret;
	}
	
	
	/**
	 * Checks every 2 s. Both loops share mThreadRecordingIsActive, so the controller ends together
	 * with recording and restarts only a thread that died with the flag still true, such as after
	 * an exception in its run method. Each pass also posts a status line to the UI.
	 */
	private void startControllerThread() {
		Log.i(TAG, "Starting the background thread to controll the recorder");

		mThreadRecordingController = new Thread(new Runnable() {

			public void run() {

				try {
					
					Log.e(TAG, "Starting controller thread");
					
			        while (mThreadRecordingIsActive) {
			        	
			        	Thread.sleep(2000);
			        	
			        	if (!mThreadRecording.isAlive()) {
				    		Log.e(TAG, "Controller: found inactive recorder, restarting");
				    		startRecordingAndSendingStreamThread();
				    		mHandlerMainAct.obtainMessage(ActivityMain.MESSAGE_WRITE_STRING, -1, -1, "Me: restarted recorder").sendToTarget(); // debug message
			        	}
			        	else {
			        		// The timestamp modulo 60000 shows the milliseconds within the current
			        		// minute.
			        		mHandlerMainAct.obtainMessage(ActivityMain.MESSAGE_WRITE_STRING, -1, -1, "Me: connection="+(getConnectionState() == Connection.STATE_CONNECTED)+", recorder is running @"+System.currentTimeMillis() % (1000*60)).sendToTarget();
			        	}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Exception: "+e);
				}	
			}
		});

		mThreadRecordingController.setName(TAG + "_" + "RecordingControllerThread");
		mThreadRecordingController.start();
	}
	
	
	/**
	 * Replaces any previous MP3 player and prepares the new one asynchronously; playback starts in
	 * onPrepared, not here.
	 */
	private void playStreamFrom(String url) {
		
		Log.i(TAG, "webcam URL is " + url);

		// stop playing previous stream if any
		if (mPlayerMP3 != null) {
			mPlayerMP3.release();
		}
		
		mPlayerMP3 = new MediaPlayer();
		
		mPlayerMP3.setOnInfoListener(new MediaPlayer.OnInfoListener() {			
			public boolean onInfo(MediaPlayer mr, int what, int extra) {
				Log.e(TAG, "Player.onInfo() "+what+" "+extra);
				return false;
			}
		});
		
		mPlayerMP3.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mr, int what, int extra) {
				Log.e(TAG, "Player.onError() "+what+" "+extra);
				// Only MEDIA_ERROR_IO in extra triggers a restart from mWebcamUrlLastKnown.
				// Returning false makes MediaPlayer call the completion listener afterwards.
				switch (extra) {
					case MediaPlayer.MEDIA_ERROR_IO:
						Log.e(TAG, "MEDIA_ERROR_IO, trying to restart");
				        mPlayerMP3.reset();
				        mPlayerMP3.release();
				        playStreamFrom(mWebcamUrlLastKnown);
						break;
					default:
						break;
				}
				return false;
			}
		});

		mPlayerMP3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer arg0) {
				Log.e(TAG, "Player.onCompletion()");
			}
		});
		
		mPlayerMP3.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer arg0) {
				Log.e(TAG, "Player.onPrepared()");
				Log.e(TAG, "duration="+arg0.getDuration());
		        mPlayerMP3.start();
			}
		});
		
		mPlayerMP3.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer arg0, int arg1) {
			}
		});
		
		mPlayerMP3.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(MediaPlayer arg0) {
				Log.e(TAG, "Player.onSeekComplete()");
			}
		});
		
		// The stream type has to be set before the data source is prepared.
		mPlayerMP3.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mPlayerMP3.setDataSource(url);
			mPlayerMP3.prepareAsync(); // play the stream
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sets 16000-byte packages (8000 samples, one second of audio) locally and asks the child for
	 * the same size before the player thread starts. The child checks the size against
	 * PAYLOAD_MAX_BYTES when it arrives.
	 */
	private void startPlaying() {

		Connection.setPackageSize(BUFFER_SIZE_PLAYING_PACKAGE*2); // needs to be in bytes, that is why *2
		mConnection.sendMessage(DeviceMessage.MSG_PACKAGE_SIZE+(BUFFER_SIZE_PLAYING_PACKAGE*2));
		Log.i(TAG, "asking child device for package size "+(BUFFER_SIZE_PLAYING_PACKAGE*2)+"b, "+BUFFER_SIZE_PLAYING_PACKAGE+"s");
		
        mPlayerThread = new PlayerThread();
        mPlayerThread.start();
        
        mCountPlayed = 0;
        mFastForwardingParent = false;
		synchronized(mLastPacketSizes) {
			mLastPacketSizes.clear();
		}
		
		mBytesReceived = 0;
		// Start time used by playingSinceMS and by the duration that stopPlaying reports.
		mTimeStartedPlaying = System.currentTimeMillis();
	}
	
	
	/**
	 * Decouples network arrival from AudioTrack writes: receiver callbacks append to mmDataNew
	 * under this thread object's lock, and run() drains the queue every 100 ms.
	 */
	private class PlayerThread extends Thread {

		/**
		 * mmDataNew holds samples appended since the last drain, and mmDataLeftover holds samples
		 * the last write did not accept. mmDataWritten counts samples the AudioTrack accepted, for
		 * the backlog calculation.
		 */
		private short[] mmDataNew = new short[0];
		private short[] mmDataLeftover = new short[0];
		private long mmDataWritten = 0;
		private AudioTrack mmPlayer = null;
		private boolean mmPlayerActive = false;
		
		public PlayerThread() {
			super();
			mmPlayerActive = true;
			this.setName("PlayerThread");
			Log.i(TAG, "AudioPlayer buffer=" + BUFFER_SIZE_INIT_PLAYER * 2 + "b=" + BUFFER_SIZE_INIT_PLAYER + "s=" + String.format("%s", BUFFER_SIZE_INIT_PLAYER * 1000 / RECORDING_RATE) + "ms");
			// Streaming AudioTrack with the recorder's rate, channel and encoding; it is set
			// playing at once and is fed later by run().
			mmPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, RECORDING_RATE, CHANNEL, FORMAT, BUFFER_SIZE_INIT_PLAYER, AudioTrack.MODE_STREAM);
			Log.i(TAG, "setting volume to " + AudioTrack.getMaxVolume());
			// The volume is changed only when the reported maximum exceeds 1.1.
			if (AudioTrack.getMaxVolume() > 1.1f) {
				mmPlayer.setVolume(AudioTrack.getMaxVolume());
			}
			mmPlayer.play();
		}
		
		/**
		 * Clearing the flag ends run() after its current sleep; pause and flush drop any queued
		 * audio before the track is released.
		 */
		public void shutdown() {
			this.mmPlayerActive = false;
			if (mmPlayer != null) {
				mmPlayer.pause();
				mmPlayer.flush();
				mmPlayer.release();
			}
			mmPlayer = null;
		}

		/**
		 * Our parent calls us with new data.
		 * @param data
		 */
		public void play(short[] data) {
			// Packets that arrive while the track is not playing are dropped with a log line.
			if (mmPlayer.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				Log.e(TAG, "Player is not playing");
				return;
			}
			
			// append data
			if (data.length > 0) {
				// Appends by reallocating: the old contents are copied to tmp, then tmp and the
				// new data are copied into an array of the summed length. For example, 8000 queued
				// samples plus 8000 new ones give 16000.
				synchronized (this) {
					if (mmDataNew.length == 0) {
						mmDataNew = new short[data.length];
						System.arraycopy(data, 0, mmDataNew, 0, data.length);
					} else {
						short[] tmp = new short[mmDataNew.length];
						System.arraycopy(mmDataNew, 0, tmp, 0, mmDataNew.length);
						mmDataNew = new short[tmp.length + data.length];
						System.arraycopy(tmp, 0, mmDataNew, 0, tmp.length);
						System.arraycopy(data, 0, mmDataNew, tmp.length, data.length);
					}
				}
			}
		}
		
		/**
		 * Returns the written data that the playback head has not reached plus the not yet written data, in ms
		 * @return
		 */
		public long getPlayerBacklog() {
			long ret = 0;
			try {
				// Backlog in samples is written minus the playback head plus both queues,
				// converted to ms. For example, 40000 written, head at 24000 and 8000 queued gives
				// 24000*1000/8000 = 3000 ms. Returns 0 without a player or on any exception.
				if (mmPlayer != null && mmPlayer.getSampleRate() > 0) {
					ret = (mmDataWritten - mmPlayer.getPlaybackHeadPosition() + mmDataLeftover.length + mmDataNew.length) * 1000 / mmPlayer.getSampleRate();
				}
			} catch (Throwable t) {
				Log.w(TAG, "getPlayerBacklog()", t);
			}
			return ret;
		}

		@Override
		public void run() {
			while (mmPlayerActive) {
				
				try {
					synchronized (this) {
						// Holding the lock across the write means play() waits until the write
						// returns.
						if (mmDataLeftover.length + mmDataNew.length > 0) {
							// merge leftover and new data
							short[] dataToPlay = new short[mmDataLeftover.length + mmDataNew.length];
							if (mmDataLeftover.length > 0) {
								System.arraycopy(mmDataLeftover, 0, dataToPlay, 0, mmDataLeftover.length);
							}
							if (mmDataNew.length > 0) {
								System.arraycopy(mmDataNew, 0, dataToPlay, mmDataLeftover.length, mmDataNew.length);
							}
		
							// In stream mode, write may accept fewer samples than offered, and the
							// rest is kept as leftover for the next pass. For example, 12000
							// offered and 10000 accepted leaves 2000.
							int ret = mmPlayer.write(dataToPlay, 0, dataToPlay.length);
							if (ret != dataToPlay.length) {
								Log.w(TAG, "didn't write all audio data: " + ret + "/" + dataToPlay.length);
							}
		
							// clear new data, add not written to leftover data
							mmDataNew = new short[0];
							mmDataLeftover = new short[dataToPlay.length - ret];
							System.arraycopy(dataToPlay, ret, mmDataLeftover, 0, dataToPlay.length - ret);						
							// Only accepted samples count toward the written total used by the
							// backlog.
							mmDataWritten += ret;
						}
					}
			    } catch (Throwable t) {
			    	Log.e(TAG, "PlayerThread.run()", t);
			    }
				
				try {
					// wait a little bit before we continue, to give us a chance to receive more data
					Thread.sleep(100); // currently our delay is in the range of seconds, so this small delay is ignorable
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Also runs when no player exists. The duration is reported only if playback had started, in
	 * whole minutes by integer division: 150000 ms gives 2.
	 */
	private void stopPlaying() {
		if (mPlayerThread != null) {
			mPlayerThread.shutdown();		
		}
		mPlayerThread = null;
        mPulse = 0;
		synchronized(mLastPacketSizes) {
			mLastPacketSizes.clear();
		}
		
		mBytesReceived = 0;

		if (mTimeStartedPlaying > 0) {
			Analytics.trackConnectionDuration(this, this.playingSinceMS() / 1000 / 60);
		}
		mTimeStartedPlaying = 0;
	}
	
	
	/**
	 * Meaningful only while playing; when mTimeStartedPlaying is 0 it returns the current epoch
	 * time.
	 */
	public long playingSinceMS() {
		return System.currentTimeMillis() - mTimeStartedPlaying;
	}
	

	/**
	 * Parent path for each received packet. It counts the samples and sets parent fast-forward
	 * from the player backlog with the 2000/4000 ms hysteresis. It then queues the packet, halved
	 * while fast-forwarding, updates pulse and UI, and runs parent housekeeping.
	 */
	private void play(short[] audioData) {
		mCountPlayed += audioData.length;
		
		long delay = getDelayParent();
		
		// parent fast forward
		if (delay > DELAY_THRESHOLD_UPPER) {
			if (!mFastForwardingParent) {
				Log.i(TAG, "delay="+delay+", starting FFP");
			}
			mFastForwardingParent = true;
		}
		if (delay < DELAY_THRESHOLD_LOWER) {
			if (mFastForwardingParent) {
				Log.i(TAG, "delay="+delay+", stopping FFP");
			}
			mFastForwardingParent = false;
		}
		
		if (mFastForwardingParent) {
			Log.i(TAG, "currently FFP, delay="+delay);
		}
		
		if (mPlayerThread != null) {
			
			// Packets that AudioStats.isZero flags are not queued, but they still feed the pulse.
			if (!AudioStats.isZero(audioData)) {
				if (mFastForwardingParent) {
					// copy half of the audioData
					mPlayerThread.play(Tools.shrinkAudioDataToHalf(audioData));
				} else {
					mPlayerThread.play(audioData);
				}
			}
			
	        updatePulse(audioData);
			updateUI();
	
	        //
	        // correct parent delay
	        //
	        doHouseKeepingOnParentDevice();
		}
	}
		

	/**
	 * Passes the handler on to the connection and the discovery server too, so status messages
	 * after a rebind reach the new handler.
	 */
	public void setUIHandler(Handler handler) {
		mHandlerMainAct = handler;
		if (mConnection != null) {
			mConnection.updateUIHandler(handler);
		}
		WifiDiscovery.setUIHandlerDiscoveryServer(handler);
		updateUI();
	}
	
	
	public void requestConnectionStateUpdate() {
		if (mConnection != null) {
			mConnection.requestConnectionStateUpdate();
		}
	}
	

	/**
	 * Returns a new array holding the first length items; length must lie between 0 and
	 * data.length, otherwise the allocation or arraycopy throws.
	 */
	public static byte[] truncArray(byte[] data, int length) {
		byte[] xdata = new byte[length];
		System.arraycopy(data, 0, xdata, 0, length);
		return xdata;
	}

	
	public static short[] truncArray(short[] data, int length) {
		short[] xdata = new short[length];
		System.arraycopy(data, 0, xdata, 0, length);
		return xdata;
	}


	/**
	 * Requires mHandlerMainAct to be set. It is called from recorder, player, pulse and role code
	 * on several threads, which Handler messaging allows.
	 */
	private void updateUI() {
		mHandlerMainAct.obtainMessage(ActivityMain.MESSAGE_UPDATE_UI, -1, -1, null).sendToTarget(); // UI update
	}
	
    
    public int getPulse() {
		return mPulse;
	}


    /**
     * Calls updatePulseSingle() for segmented audioData in a new thread, which paces the blocks
     * @param data
     */
    private void updatePulse(short[] data) {
    	
    	// Leftover and new data are joined, then cut into 2000-sample blocks. For example, 500
    	// leftover plus 3000 new gives 3500: one block is analysed and the last 1500 samples
    	// become the new leftover. An exact multiple leaves no leftover, because the leftover was
    	// reset just above.
    	short[] allData = new short[mLeftOverAudioData.length + data.length];
    	System.arraycopy(mLeftOverAudioData, 0, allData, 0, mLeftOverAudioData.length);
    	System.arraycopy(data, 0, allData, mLeftOverAudioData.length, data.length);
		mLeftOverAudioData = new short[0];
    	
    	final ArrayList<AudioStats> audioStats = new ArrayList<AudioStats>();
    	
    	int blockEndsAt = BUFFER_SIZE_PULSE;
    	while (blockEndsAt <= allData.length) {
    		short[] toPlay = new short[BUFFER_SIZE_PULSE];
    		System.arraycopy(allData, blockEndsAt-BUFFER_SIZE_PULSE, toPlay, 0, BUFFER_SIZE_PULSE);
    		blockEndsAt += BUFFER_SIZE_PULSE;
    		AudioStats lastAudioStats;
    		if (mIsParentDevice) { // parent and child have different delay's, however the child should give the more accurate result for detection 
    			lastAudioStats = AudioStats.calculate(toPlay, false); 
    		}
    		else {
    			lastAudioStats = AudioStats.calculate(toPlay, true);
    		}
    		audioStats.add(lastAudioStats);
    	}
    	
    	// Each call starts its own thread, so the 250 ms pacing in updatePulseSingle does not
    	// block the recording or receiving thread.
    	new Thread(new Runnable() {
			@Override
			public void run() {
    			updatePulseSingle(audioStats);
			}
    	}).start();
    	
		if (allData.length % BUFFER_SIZE_PULSE != 0) {
	    	mLeftOverAudioData = new short[allData.length % BUFFER_SIZE_PULSE];
			System.arraycopy(allData, allData.length - mLeftOverAudioData.length, mLeftOverAudioData, 0, mLeftOverAudioData.length);
		}
    }
    
    
    /**
     * Called from the thread that updatePulse starts for the recorder's or the player's data
     * @param stats
     */
	private void updatePulseSingle(ArrayList<AudioStats> stats) { 
		
		// For each block, a block whose RMS exceeds the action threshold with a crossing frequency
		// over 1000 forces the pulse to 100; otherwise toPercent is used. Values outside 0 to 100
		// leave mPulse unchanged but still reach the visualizer. On the parent, an action-level
		// block vibrates the phone. Each block then sleeps 2000*1000/8000 = 250 ms, spreading the
		// pulse values over the audio's duration. An empty list sets the pulse to 0.
		if (stats.size() > 0) {
		
			for (AudioStats lastAudioStats : stats) {
			
				int pulse = lastAudioStats.toPercent();
				if (pulse >= 0 && pulse <= 100) {
					if (lastAudioStats.getRMS() > AudioStats.THRESHOLD_ACTION && lastAudioStats.getFrequencyByZeroCrossCount(RECORDING_RATE, BUFFER_SIZE_PULSE) > 1000) {
						mPulse = 100;
					}
					else {
						mPulse = pulse;
					}
				}
				else {
					Log.e(TAG, "pulse="+pulse);
				}
				updateVisualizerData((short) pulse);
				
				// vibrate device
				if (isParentDevice() && lastAudioStats.isActionRMS()) {
					Tools.vibratePulse(BabyphoneService.this);
				}
				
				mLastFreq = lastAudioStats.getFrequencyByZeroCrossCount(RECORDING_RATE, BUFFER_SIZE_PULSE);
				
				try {
					Thread.sleep(BUFFER_SIZE_PULSE * 1000 / RECORDING_RATE);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			mPulse = 0;
		}
	}
	
	
	/**
	 * Counts are in samples, not bytes.
	 */
	public long getRecorded() {
	  	  return mCountRecorded;
	}

	
	public long getPlayed() {
	  	  return mCountPlayed;
	}
	
	
	/*
	 * child to parent delay, measured on the parent
	 */
	public long getDelayChild() {
		return mDelayChildMessageBased;
	}

	
	/*
	 * parent backlog delay, running only on parent
	 */
	public long getDelayParent() {
		// Returns 0 when no player thread exists, so a child or idle device reports no parent
		// delay.
		return mPlayerThread != null ? mPlayerThread.getPlayerBacklog() : 0;
	}

	
	/*
	 * ping roundtrip delay, running only on parent
	 */
	public long getDelayPingRoundtrip() {
		// Returns 0 when there is no connection.
		if (mConnection == null) {
			return 0;
		}
		else {
			return mConnection.getPingRoundtripTime();
		}
	}


	/**
	 * -1 means no report has arrived yet and is returned as null.
	 */
	public Integer getChildTemperature() {
		return mTemperatureChild == -1 ? null : mTemperatureChild;
	}

	
	public boolean isFastForwardingParent() {
		return mFastForwardingParent;
	}

	
	public boolean isFastForwardingChild() {
		return mFastForwardingChild;
	}
    
	
	public boolean getNoiseFilter() {
		return mNoiseFilter;
	}
	
	
	/**
	 * Acts only on a change, so an incoming value equal to the current one sends nothing. With
	 * sendMessage true the peer gets the new value.
	 */
	public void setNoiseFilter(boolean active, boolean sendMessage) {
		if (mNoiseFilter != active) {
			mNoiseFilter = active;
			if (sendMessage) {
				mConnection.sendMessage(DeviceMessage.MSG_SET_NOISE_FILTER+active);
			}
		}
	}
	
	
	/**
	 * Release goes through Reflection because the fields hold the effects as plain Object. A
	 * failure is logged, and the other effect is still released.
	 */
	private void releaseAudioFX() {	
		
		if (mNoiseSupressor != null) {
			try {
				Reflection.invokeMethod(mNoiseSupressor, "release", new Class[] {}, new Object[] {});
			} catch (Exception e) {
				Log.e(TAG, "NoiseSupressor not released: " + e.toString());
				e.printStackTrace();
			}
		}
		
		if (mAutomaticGainControl != null) {
			try {
				Reflection.invokeMethod(mAutomaticGainControl, "release", new Class[] {}, new Object[] {});
			} catch (Exception e) {
				Log.e(TAG, "AutomaticGainControl not released: " + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	
	// recording device with noise supression
	private void initRecorderAndAudioFX() { 
		
		// Uses the VOICE_RECOGNITION source with the shared rate, channel and encoding, and a
		// buffer 20 times the minimum.
		mRecorder = new AudioRecord(
				MediaRecorder.AudioSource.VOICE_RECOGNITION,
				RECORDING_RATE,
				CHANNEL,
				FORMAT,
				BUFFER_SIZE_INIT_RECORDER
		);
		
		Log.i(TAG, "initialized recorder: rate="+RECORDING_RATE+", "+(BUFFER_SIZE_INIT_RECORDER*2)+"b, " + String.format("%s", BUFFER_SIZE_INIT_RECORDER * 1000 / RECORDING_RATE) + "ms");

		// Noise supression
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // Android 4.1
	    	try {
	    		// NoiseSuppressor is looked up by class name, checked with isAvailable, created on
	    		// the recorder's audio session id and enabled; the read-back state is only logged.
	    		// Any failure, including a missing class, is logged and recording continues
	    		// without the effect.
	    		if (((Boolean) Reflection.invokeStaticMethod(Class.forName("android.media.audiofx.NoiseSuppressor"), "isAvailable", new Class[] {}, new Object[] {})).booleanValue()) {
					Log.i(TAG, "NoiseSupressor is available");
					mNoiseSupressor = Reflection.invokeStaticMethod(Class.forName("android.media.audiofx.NoiseSuppressor"), "create", new Class[] {int.class}, new Object[] {mRecorder.getAudioSessionId()});
					Log.i(TAG, "NoiseSupressor created: "+mNoiseSupressor);
					Reflection.invokeMethod(mNoiseSupressor, "setEnabled", new Class[] {boolean.class}, new Object[] {true});
					boolean enabled = (Boolean) Reflection.invokeMethod(mNoiseSupressor, "getEnabled", new Class[] {}, new Object[] {});
					Log.i(TAG, "NoiseSupressor enabled: "+enabled);
				}
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "NoiseSupressor class not found: "+e.toString());
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "NoiseSupressor: "+e.toString());
				e.printStackTrace();
			}
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // Android 4.1
	    	try {
	    		// AutomaticGainControl goes through the same steps on the same audio session id.
	    		if (((Boolean) Reflection.invokeStaticMethod(Class.forName("android.media.audiofx.AutomaticGainControl"), "isAvailable", new Class[] {}, new Object[] {})).booleanValue()) {
					Log.i(TAG, "AutomaticGainControl is available");
					mAutomaticGainControl = Reflection.invokeStaticMethod(Class.forName("android.media.audiofx.AutomaticGainControl"), "create", new Class[] {int.class}, new Object[] {mRecorder.getAudioSessionId()});
					Log.i(TAG, "AutomaticGainControl created: "+mAutomaticGainControl);
					Reflection.invokeMethod(mAutomaticGainControl, "setEnabled", new Class[] {boolean.class}, new Object[] {true});
					boolean enabled = (Boolean) Reflection.invokeMethod(mAutomaticGainControl, "getEnabled", new Class[] {}, new Object[] {});
					Log.i(TAG, "AutomaticGainControl enabled: "+enabled);
				}
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "NoiseSupressor class not found: "+e.toString());
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "NoiseSupressor: "+e.toString());
				e.printStackTrace();
			}
		}		
	}


	public short[] getVisualizerData() {
		return mVisualizerData;
	}


	/**
	 * Shifts every entry one place toward the end, dropping index 99, then stores the newest value
	 * at index 0. After a role stop nulls the array, it starts again as 100 zeros.
	 */
	private void updateVisualizerData(short value) {
		
		if (mVisualizerData == null) {
			mVisualizerData = new short[100];
		}
		
		for (int i=mVisualizerData.length-1; i>0; i--) {
			mVisualizerData[i] = mVisualizerData[i-1];
		}
		mVisualizerData[0] = value;
	}

	
	private void doHouseKeepingOnParentDevice() {
		
		// ask child about current delay
		if (mLastDelayAsked == 0 || mLastDelayAsked < System.currentTimeMillis() - TIMEOUT_DELAY_CHECK) {
			mLastDelayAsked = System.currentTimeMillis();
			mConnection.sendMessage(DeviceMessage.MSG_ASK_DELAY+mLastDelayAsked);
		}
		
		long delay = getDelayChild();
		// Applies the same 2000/4000 ms hysteresis, here to the probe round trip. The local flag
		// records each request, so each transition sends one message.
		if (delay > DELAY_THRESHOLD_UPPER && !mFastForwardingChild) {
			Log.i(TAG, "network delay="+delay+", asking child to start FF");
			mFastForwardingChild = true;
			mConnection.sendMessage(DeviceMessage.MSG_START_FAST_FORWARD_CHILD);						
		}
		if (delay < DELAY_THRESHOLD_LOWER && mFastForwardingChild) {
			Log.i(TAG, "network delay="+delay+", asking child to stop FF");
			mFastForwardingChild = false;
			mConnection.sendMessage(DeviceMessage.MSG_STOP_FAST_FORWARD_CHILD);						
		}
	}
	
	
	/**
	 * Both arguments are parent-clock times; for example, 10000 and 12500 give 2500 ms.
	 */
	void updateDelayChildAfterMessage(long timeAsked, long timeReceivedResponse) {
		mDelayChildMessageBased = timeReceivedResponse - timeAsked;
	}
	
	
	/**
	 * Started by the connection-lost handler. It waits 3 s, then once a second until connected or
	 * two minutes after the start, launching a connect attempt unless a connection is already in
	 * progress. On success it takes the parent role again. A Timer reports the elapsed time to the
	 * UI every second.
	 */
	private class ReconnectTask extends AsyncTask<Void, Long, Void> {
		
		int mReconnectCount = 0;
		String mDeviceAddress; // host name or ip
		String mDeviceName;
		Timer mTimer;
		
		class ProgressTimerTask extends TimerTask {
	        public void run() {
	            // Called from the Timer's thread; onProgressUpdate then runs on the main thread.
	            publishProgress(System.currentTimeMillis());
	        }
	    }
		
		@Override
		protected void onPreExecute() {
			Log.i(TAG, "ReconnectTask start");
			// onPreExecute runs on the main thread before doInBackground, so these fields are set
			// before the loop reads them.
			mTimeStartedReconnecting = System.currentTimeMillis();
			mCurrentlyTryingToReconnect = true;
			// Uses the last saved peer address and name. onDestroy clears these keys, and a null
			// address ends the task without any attempt.
			mDeviceAddress = mPrefs.getString(App.PREF_LAST_CONNECTED_DEVICE_ADDR, null);
			mDeviceName = mPrefs.getString(App.PREF_LAST_CONNECTED_DEVICE_NAME, null);
			mReconnectCount = 0;
			mTimer = new Timer();
            mTimer.schedule(new ProgressTimerTask(), 1000, 1000);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mDeviceAddress != null) {
				
				Log.i(TAG, "waiting 3sec for the other device to go into listen-mode");
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					Log.e(TAG, "cannot wait for reconnect", e1);
				}
				
				long now = System.currentTimeMillis();
				// A pass that finds the connection in state CONNECTING waits instead of starting
				// another attempt.
				while (now - mTimeStartedReconnecting < TIMEOUT_RECONNECT && getConnectionState() != Connection.STATE_CONNECTED) { // not connected
					
					if (getConnectionState() == Connection.STATE_CONNECTING) { // connecting
						// wait for connection to finish establishing before trying again
						Log.i(TAG, "currently establishing connection, waiting a moment (@"+(now - mTimeStartedReconnecting)/1000+"s)");
					}
					else {
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Each attempt runs on its own thread so the loop keeps its 1
									// s pace; InetAddress.getByName may perform a DNS lookup for a
									// host name.
									mReconnectCount += 1;
									Log.i(TAG, "trying to reconnect to " + mDeviceName + " at " + mDeviceAddress + "(#"+mReconnectCount+" @"+(System.currentTimeMillis() - mTimeStartedReconnecting)/1000+"s)");
									// connectToWifiDevice swaps in a WifiConnection first if
									// Bluetooth is the active transport.
									connectToWifiDevice((new Wifi()).new Device(InetAddress.getByName(mDeviceAddress), mDeviceName));
								} catch (UnknownHostException e) {
									Log.e(TAG, "cannot start reconnecting", e);
								}
							}
						});
						thread.setName(TAG+"_reconnectThread");
						thread.start();
					}
					
					try {
						// let the system breath
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.e(TAG, "cannot wait for reconnect", e);
					}
					now = System.currentTimeMillis();
				}
				
				// Only a device holding neither role is made parent again; sendMessage true asks
				// the peer to start sending.
				if (getConnectionState() == Connection.STATE_CONNECTED && !isParentDevice() && !isChildDevice()) {
					Log.i(TAG, "reconnected to " + mDeviceName + " after "+((now - mTimeStartedReconnecting)/1000)+"s, now make this device parent again");
					setParentDevice(true, true); // re-activate device
				}
				else {
					Log.w(TAG, "could not reconnect to " + mDeviceName + " after "+((now - mTimeStartedReconnecting)/1000)+"s");
				}
			}
			else {
				Log.e(TAG, "don't know the address to reconnect to");
			}
			
			return null;
		}
		
	    protected void onProgressUpdate(Long... progress) {
	    	long timePassed = progress[0] - mTimeStartedReconnecting;
	       	Message msg = mHandlerMainAct.obtainMessage(ActivityMain.MESSAGE_RECONNECTING_INFO);
    		Bundle bundle = new Bundle();
    		bundle.putString(ActivityMain.DEVICE_NAME, mDeviceName);
    		bundle.putLong(ActivityMain.TIME_LOST_CONNECTION_MS, timePassed);
    		msg.setData(bundle); 
	       	mHandlerMainAct.sendMessage(msg);
	    }
		
		protected void onPostExecute(Void result) {
			// On failure the full connection-lost alarm is raised; in either case the reconnect
			// flags are reset and the timer is stopped.
			if (getConnectionState() != Connection.STATE_CONNECTED) {
				showConnectionErrorToUser();
			}
			
			mTimeStartedReconnecting = 0;
			mCurrentlyTryingToReconnect = false;
			
			if (mTimer != null) {
	            mTimer.cancel();
	            mTimer.purge();
			}
			
			Log.i(TAG, "ReconnectTask end");
		}	
	}
}
