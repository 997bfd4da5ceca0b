/*
 * Runs the baby monitor's main screen. It starts and binds BabyphoneService, receives the
 * service's status through mHandler, and switches the visible views between five screen states:
 * searching, role choice, active microphone, active speaker and reconnecting. Service messages,
 * lifecycle callbacks and button clicks all end in updateScreenCheckNewState(), which hides the
 * views of the stored mState and then shows those of the state derived from the service. Wi-Fi
 * discovery runs a UDP task and a TCP task in parallel; both report found devices to one listener
 * that adds a connect button per host address, and two flags make sure the search UI is reset only
 * after both tasks finish. While the activity is resumed, a background task redraws the battery
 * and temperature title every second, and a pulse thread lowers the level meter and recolors the
 * role image.
 */
package com.quavalin.babyphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityMain extends Activity {

	// Debugging
	private static final String TAG = "BabyPhone" + ActivityMain.class.getSimpleName();

	// Message types sent from the BabyphoneService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * Values of msg.what dispatched in mHandler. MESSAGE_RECEIVE_DATA only redraws the left title,
	 * while MESSAGE_RECONNECTING_INFO carries a device name and a millisecond count in its data
	 * bundle.
	 */
	public static final int MESSAGE_RECEIVE_DATA = 2;
	public static final int MESSAGE_WRITE_STRING = 3;
	public static final int MESSAGE_DEVICE_INFO = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_UPDATE_UI = 6;
	public static final int MESSAGE_DEVICE_WIFI_DISCOVERED = 7;
	public static final int MESSAGE_CONNECTION_LOST = 8;
	public static final int MESSAGE_CONNECTION_FAILED = 9;
	public static final int MESSAGE_PING_ALIVE = 10;
	public static final int MESSAGE_RECONNECTING_INFO = 11;
	
	// Key names received from the BabyphoneService Handler
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Bundle keys read by mHandler. The string behind TIME_LOST_CONNECTION_MS differs from the
	 * constant's name, so senders must use the constant and not a literal.
	 */
	public static final String DEVICE_ADDRESS = "device_address";
	public static final String TOAST = "toast";
	public static final String TIME_LOST_CONNECTION_MS = "time_left_ms";

	// Intent request codes
	private static final int REQUEST_CONNECT_BT_DEVICE = 1;
	/**
	 * Request codes matched in onActivityResult. Each one must stay distinct, because the switch
	 * there picks the follow-up action by this value alone.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_WIFI_CONNECT = 3;

	// Layout Views
	private TextView mTitleLeft;
	private TextView mTitleRight;
	private TextView mTvIntro;

	/**
	 * Holds the connect buttons and their dividers added by addButtonConnectToDevice, newest at
	 * the top. It is emptied whenever the search screen is hidden.
	 */
	private LinearLayout mLLdeviceList;
	private Button mButtonStopService;

	/**
	 * findViewById may return null here if the layout lacks this view, which is why onCreate
	 * checks it before hiding it.
	 */
	private LinearLayout mLLbuttonBar;
	/**
	 * Steps mMode through the values 0 to 5 and shows each as a screen state. The button is hidden
	 * right after its listener is set.
	 */
	private ImageButton mButtonMode;
	private ImageButton mButtonSettings;

	private ImageButton mImageParent;
	private ImageButton mImageChild;
	private ImageView mIVNetworkActivity;
	private ImageButton mImageIcon;

	/**
	 * The change listener is kept in a field so MESSAGE_UPDATE_UI can detach it while syncing the
	 * switch to the service's value, and that sync is not sent back through setNoiseFilter.
	 */
	private CompoundButton mSwitchNoise;
	private VisualizerView mViewVisualizer;
	private View mViewDeviderSwitchNoise;
	private CompoundButton.OnCheckedChangeListener mSwitchNoiseChangeListener;

	private Button mButtonSpeaker;
	private View mViewDeviderSpeaker;

	private Button mButtonMicrophone;
	private View mViewDeviderMicrophone;

	private Button mButtonWifiActivate;
	private View mViewDeviderWifiActivate;

	private Button mButtonStopSession;
	private View mViewDeviderStopSession;

	// Array adapter for the conversation thread
	private ArrayAdapter<String> mConversationArrayAdapter;

	// the service
	private BabyphoneService mBoundService;

	// Different layout states
	private static final int STATE_SEARCH_CONNECT = 1;
	/**
	 * Screen states numbered 1 to 5 in a row. mState starts at 0, which matches none of them, so
	 * the first transition hides through the default branch that covers every view.
	 */
	private static final int STATE_CHOOSE_ROLE = STATE_SEARCH_CONNECT + 1;
	private static final int STATE_ACTIVE_MIC = STATE_CHOOSE_ROLE + 1;
	private static final int STATE_ACTIVE_SPEAKER = STATE_ACTIVE_MIC + 1;
	private static final int STATE_RECONNECTING = STATE_ACTIVE_SPEAKER +1;
	private int mState = 0;

	/**
	 * Cycled by the mode button and passed straight in as a screen state. Values 1 to 5 show that
	 * state's views, while 0 falls to the default branch and shows every view at once.
	 */
	int mMode = 0;

	// animation
	private Animation mAnimationFadeIn;
	private Animation mAnimationFadeOut;
	/**
	 * mAnimationNetwork blinks the network icon on pings. Its end listener resets
	 * mNetworkAnimIsPlaying, so pings that arrive mid-blink do not restart it.
	 */
	private Animation mAnimationNetwork;

	private ProgressBar mProgressBarTitle;
	/**
	 * Both flags are set together in startWifiSearch and each is cleared by its own scan's done
	 * listener. The search UI is reset, and a new search is allowed from the intro click, only
	 * when both are false.
	 */
	private boolean mThreadSearchWifiUDPActive = false;
	private boolean mThreadSearchWifiTCPActive = false;

	/**
	 * Stores the last connected device's name and address and the last chosen role. The connected
	 * titles read the name back from here.
	 */
	private SharedPreferences mPrefs = null;

	/**
	 * True when the launch intent carried either lost-connection action or a
	 * MESSAGE_CONNECTION_LOST arrived. It gives the lost-connection screen priority, stops
	 * automatic discovery on bind, and is passed to the service as the alarm's visibility.
	 */
	private boolean mActivityIsOpenBecauseConnectionLostOrUnstable = false;
	/**
	 * Loop flag of UIControllerTask. onPreExecute sets it, and onPause and onDestroy clear it so
	 * the running loop exits at its next check.
	 */
	private boolean mThreadUIControllerActive = false;

	/**
	 * Intent extra read in onCreate. Both action values lead to the same lost-connection flag, and
	 * a missing extra reads as 0, which matches neither.
	 */
	public static final String EXTRA_ACTION = "action";
	public static final int ACTION_CONNECTION_LOST_TRY_RECONNECT = 1;
	public static final int ACTION_CONNECTION_LOST_COMPLETELY = 2;

	/**
	 * Guards the ping blink so only one animation runs. The animation's end callback clears it.
	 */
	private boolean mNetworkAnimIsPlaying = false;

	
	/**
	 * It is set as soon as bindService is called, before onServiceConnected runs, so it marks a
	 * bind already requested. This keeps onStart and onResume from binding twice.
	 */
	private boolean mIsBound = false; // True if the service is bound

	// Code to manage Service lifecycle.
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		// Runs once the bind completes. It gives the service mHandler, creates the Wi-Fi connector
		// if there is none, reports whether the lost-connection screen is shown, redraws the
		// screen, and if the connection is idle starts listening and possibly a discovery.
		public void onServiceConnected(ComponentName className, IBinder service)
		{
				// This is called when the connection with the service has been
				// established, giving us the service object we can use to
				// interact with the service. Because we have bound to a explicit
				// service that we know is running in our own process, we can
				// cast its IBinder to a concrete class and directly access it.
				mBoundService = ((BabyphoneService.LocalBinder) service).getService();

				// We want to change some settings on the UI, so let's make sure
				// we pass on the UI thread.
				mBoundService.setUIHandler(mHandler);
				
				// A connector is created only if the service holds none, so a rebind after pause
				// or recreation reuses the existing one and its connection.
				if (!mBoundService.hasConnector())
				{
					mBoundService.initializeWifiConnector();
				}

				// Hands the launch reason to the service as the alarm-visible state. Later, the
				// STATE_CONNECTED message and showing the speaker screen set it back to false.
				mBoundService.setAlarmIsVisibleConnectionLost(mActivityIsOpenBecauseConnectionLostOrUnstable);
				updateScreenCheckNewState();
				
				// Checked again because initializeWifiConnector might not have produced a
				// connector. Without one, the else branch only logs.
				if (mBoundService.hasConnector())
				{
					// start a connection if there is none
					if (mBoundService.getConnectionState() == Connection.STATE_NONE) mBoundService.startConnection();
	
					if (Wifi.wifiIsActiveAndConnected(ActivityMain.this))
					{
						// Discovery starts only when listening, the screen was not opened
						// after a lost connection, and the service is not reconnecting. This keeps
						// a search from disturbing a reconnect.
						if (mBoundService.getConnectionState() == Connection.STATE_LISTEN
							&& !mActivityIsOpenBecauseConnectionLostOrUnstable
							&& !mBoundService.isCurrentlyTryingToReconnect())
						{
							// discover other devices - only when
							// we`re waiting for
							// connection => don't disturb a
							// connection after reconnect!
							startWifiSearch();
						}
					}
				}
				else
				{
					Log.e(TAG, "onServiceConnected() no connector, this can happen on a device w/o bluetooth");
				}
		}

		// Clearing the reference makes every null-checked path treat the service as absent.
		// updateScreenCheckNewState then takes its last branch, which hides all views except the
		// stop-service button.
		public void onServiceDisconnected(ComponentName className)
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			mBoundService = null;
			updateScreenCheckNewState();
		}
	};

	// The Handler that gets information back from the BabyphoneService
	private final Handler mHandler = new Handler()
	{
		// Dispatches each service message by msg.what. Most cases change a title through post(),
		// and the state-related cases finish by deriving the screen again from the service.
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MESSAGE_STATE_CHANGE:
					// arg1 carries the connection state the service has moved to.
					switch (msg.arg1)
					{
						// STATE_CONNECTED shows the "connected to" title. If the screen was
						// opened because the connection was lost, the service is told the alarm is
						// no longer visible.
						case Connection.STATE_CONNECTED:
							mTitleRight.post(new Runnable()
							{
								@Override
								public void run()
								{
									mTitleRight.setText(getResources().getString(R.string.title_connected_to, mPrefs.getString(App.PREF_LAST_CONNECTED_DEVICE_NAME, null)));
								}
							});
							
							if (mActivityIsOpenBecauseConnectionLostOrUnstable)
							{
								mBoundService.setAlarmIsVisibleConnectionLost(false);
							}
							
							// Empties the list of written messages at the start of each new
							// connection.
							mConversationArrayAdapter.clear();
							break;
						case Connection.STATE_CONNECTING:
							mTitleRight.post(new Runnable()
							{
								@Override
								public void run()
								{
									mTitleRight.setText(R.string.title_connecting);
								}
							});
							break;
						case Connection.STATE_LISTEN:
						case Connection.STATE_NONE:
							// While either scan is running, the title keeps its searching text
							// instead of showing "not connected". The scans' done listeners clear
							// that text later.
							if (!mThreadSearchWifiUDPActive && !mThreadSearchWifiTCPActive)
							{
								mTitleRight.post(new Runnable()
								{
									@Override
									public void run()
									{
										mTitleRight.setText(R.string.title_not_connected);
									}
								});
							}
							break;
					}
					// Every state change, whichever of the cases above ran, derives the visible
					// screen again from the service's current state.
					updateScreenCheckNewState();
					break;
				case MESSAGE_RECEIVE_DATA:
					updateUIleftTitleThreadsafe();
					break;
				case MESSAGE_WRITE_STRING:
					String writeMessage = (String) msg.obj;
					mConversationArrayAdapter.add("Me: " + writeMessage);
					break;
				case MESSAGE_DEVICE_INFO:
					// save the connected device's name
					String connectedDeviceName = msg.getData().getString(DEVICE_NAME);
					// mKnownDevices is keyed by host address, so a reported name is replaced only
					// when it equals an address already found by discovery; it is then swapped for
					// the name that discovery gave.
					if (mKnownDevices.containsKey(connectedDeviceName))
					{
						connectedDeviceName = mKnownDevices.get(connectedDeviceName);
					}

					// The address and the name are committed before the title runnable is posted,
					// so that runnable reads the new name from the preferences.
					mPrefs.edit().putString(App.PREF_LAST_CONNECTED_DEVICE_ADDR, msg.getData().getString(DEVICE_ADDRESS)).commit();

					mPrefs.edit().putString(App.PREF_LAST_CONNECTED_DEVICE_NAME, connectedDeviceName).commit();
					
					mTitleRight.post(new Runnable()
					{
						@Override
						public void run()
						{
							mTitleRight.setText(getResources().getString(R.string.title_connected_to, mPrefs.getString(App.PREF_LAST_CONNECTED_DEVICE_NAME, null)));
						}
					});


					break;
				case MESSAGE_TOAST:
					Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_UPDATE_UI:
					updateUIleftTitleThreadsafe();
					updateScreenCheckNewState();
					updateUIpulseThreadsafe();
					
					// mBoundService can be null between a disconnect and the next bind, so the
					// switch is synced only while it is bound.
					if (mBoundService != null)
					{
						if (mBoundService.getNoiseFilter() != mSwitchNoise.isChecked())
						{
							// The listener is removed during setChecked so that mirroring the
							// service's value does not call setNoiseFilter back. It is then
							// attached again.
							mSwitchNoise.setOnCheckedChangeListener(null);
							mSwitchNoise.setChecked(mBoundService.getNoiseFilter());
							mSwitchNoise.setOnCheckedChangeListener(mSwitchNoiseChangeListener);
						}
					}
					break;
				case MESSAGE_DEVICE_WIFI_DISCOVERED:
					Log.i(TAG, "received MESSAGE_DEVICE_WIFI_DISCOVERED");
					// Discovered devices become buttons only while the search screen shows.
					// getByName parses the address string from the bundle, and an unresolvable
					// host is only printed.
					if (mState == STATE_SEARCH_CONNECT)
					{
						try
						{
							// Device is an inner class of Wifi, so a Wifi instance is created only
							// to construct it.
							Wifi w = new Wifi();
							ActivityMain.this.addButtonConnectToDevice(w.new Device(InetAddress.getByName(msg.getData().getString(DEVICE_ADDRESS)),
															msg.getData().getString(DEVICE_NAME)));
							
						}
						catch (UnknownHostException e)
						{
							e.printStackTrace();
						}
					}
					break;
				case MESSAGE_CONNECTION_LOST:
					Log.i(TAG, "received MESSAGE_CONNECTION_LOST");
					// The flag is set before the screen update, so that call picks the
					// lost-connection branch unless the connection is already STATE_CONNECTED.
					mActivityIsOpenBecauseConnectionLostOrUnstable = true;
					mTitleRight.post(new Runnable()
					{
						@Override
						public void run()
						{
							mTitleRight.setText(R.string.title_lost_connection);
						}
					});
					updateScreenCheckNewState();
					break;
				case MESSAGE_CONNECTION_FAILED:
					Log.i(TAG, "received MESSAGE_CONNECTION_FAILED");
					updateScreenCheckNewState();
					break;
				case MESSAGE_PING_ALIVE:
					// Each ping starts the network blink unless one is already playing, and
					// rewrites the connected title. That replaces a lost-connection title once
					// pings come back.
					if (!mNetworkAnimIsPlaying)
					{
						mNetworkAnimIsPlaying = true;
						mIVNetworkActivity.post(new Runnable()
						{
							@Override
							public void run()
							{
								mIVNetworkActivity.startAnimation(mAnimationNetwork);
							}
						});
					}
					mTitleRight.post(new Runnable()
					{
						@Override
						public void run()
						{
							mTitleRight.setText(getResources().getString(R.string.title_connected_to, mPrefs.getString(App.PREF_LAST_CONNECTED_DEVICE_NAME, null)));
						}
					});
					
					break;
				case MESSAGE_RECONNECTING_INFO:
					final String fDevice = msg.getData().getString(DEVICE_NAME);
					// The millisecond count is cut to whole seconds and shown as minutes:seconds.
					// For example, 125000 ms gives 125 s, formatted as 2:05.
					final long fTime = msg.getData().getLong(TIME_LOST_CONNECTION_MS) / 1000;
					mTvIntro.post(new Runnable()
					{
						@Override
						public void run()
						{
							mTvIntro.setText(getResources()
													.getString(R.string.intro_reconnecting, fDevice,
																String.format("%01d:%02d", fTime / 60, fTime % 60)));
							mTvIntro.setTextColor(getResources().getColor(R.color.white));
						}
					});
					break;
			}
		}
	};

	/**
	 * mProgressBarPulse holds the current level: updateUIpulseThreadsafe raises it at once and the
	 * pulse thread lowers it by 1 every 100 ms. mRLPulse is set GONE in every screen state.
	 */
	private ProgressBar mProgressBarPulse = null;
	private TextView mTVPulse = null;
	private RelativeLayout mRLPulse = null;
	/**
	 * Loop flag of the pulse thread. Clearing it makes the thread leave its loop, set the meter to
	 * 0 and restore the default background.
	 */
	private boolean mThreadPulseIsActive = false;

	// ip address => device name of the discovered devices
	HashMap<String, String> mKnownDevices = new HashMap<String, String>();

	/**
	 * Wires every view and listener, sizes the role images, loads the animations and reads the
	 * launch action. No service is bound yet, since that happens in onStart and onResume, so most
	 * listeners check mBoundService for null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// remove ActionBar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The requestWindowFeature call above must come before setContentView; the platform throws
		// if a window feature is requested after content was added.
		setContentView(R.layout.main2);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Set up the custom title
		mTitleLeft = (TextView) findViewById(R.id.title_left_text);
		mTitleLeft.setText(R.string.babyphone);
		mTitleLeft.setBackgroundResource(R.drawable.button_flat_selector);
		mTitleLeft.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mBoundService != null)
				{
					// A negative battery level means no reading from the child has arrived, and
					// then the click shows nothing.
					if (mBoundService.getChildBatteryLevel() >= 0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
						builder.setTitle(R.string.babyphone)
							.setMessage(ActivityMain.this.getResources().getString(R.string.msg_battery_left_on_child_device, mBoundService.getChildBatteryLevel()))
							.setIcon(R.drawable.icon_app)
							.setCancelable(true)
							.setNeutralButton(android.R.string.yes,
											new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int id)
												{
													dialog.dismiss();
												}
											});
						
						AlertDialog infoAlert = builder.create();
						infoAlert.show();

					}
				}
			}
		});

		// Set up the network activity icon
		mIVNetworkActivity = (ImageView) findViewById(R.id.title_network_activity);

		// Set up the progress indicator in the title
		mProgressBarTitle = (ProgressBar) findViewById(R.id.progressBarTitle);
		mProgressBarTitle.setVisibility(View.GONE);
		
		// Set up the custom title
		mTitleRight = (TextView) findViewById(R.id.title_right_text);
		mTitleRight.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mBoundService != null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
					// The dialog opens with the unformatted resource text as its message. The task
					// below replaces that text once a second with live values.
					final AlertDialog fDialog = builder.setTitle(getResources().getString(R.string.title_connected_to, mPrefs.getString(App.PREF_LAST_CONNECTED_DEVICE_NAME, null)))
						.setMessage(getResources().getString(R.string.msg_connection_info))
						.setIcon(R.drawable.icon_app)
						.setCancelable(true)
						.setNeutralButton(android.R.string.ok,
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();
											}
										}).create();

					fDialog.show();

					// Local polling task tied to fDialog. The loop keeps running only while that
					// dialog is showing, so dismissing it ends the task after at most one more
					// sleep.
					class UpdateConnectionInfoTask extends AsyncTask<Void, Void, Void>
					{
						protected void onPreExecute()
						{
						}

						protected Void doInBackground(Void... unused)
						{
							// Each pass posts one message update to the UI thread and then sleeps
							// 1 s. isShowing is checked from this background thread.
							while (fDialog != null && fDialog.isShowing())
							{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
										// Connected time is split into h:mm:ss; for example 3725 s
										// gives 1:02:05. The round trip is shown in seconds,
										// followed by the sum of the round-trip, parent and child
										// delays in seconds.
										long connectedSeconds = mBoundService.playingSinceMS() / 1000;
										// The rate is multiplied by 60 and divided by 1024, so
										// 2048 shows as 120.0. Fewer than 524288 received bytes
										// appear as whole kb (300000 gives 292kb), larger counts
										// as MiB with one decimal (1048576 gives 1.0).
										fDialog.setMessage(getResources()
															.getString(R.string.msg_connection_info,
																mPrefs.getString(App.PREF_LAST_CONNECTED_DEVICE_ADDR, null),
																String.format("%.1f", mBoundService.getCurrentTransferRateKBPM(true)*60f/1024f),
																String.format("%.1f", mBoundService.getDelayPingRoundtrip() / 1000f),
																String.format("%.1f", (mBoundService.getDelayPingRoundtrip() + mBoundService.getDelayParent() + mBoundService.getDelayChild()) / 1000f),
																String.format("%d:%02d:%02d", (connectedSeconds / 3600), (connectedSeconds % 3600) / 60, (connectedSeconds % 60)),
																(mBoundService.getReceivedBytes() < 512l * 1024) ? String.format("%dkb", mBoundService.getReceivedBytes() / 1024) : String.format("%.1f", mBoundService.getReceivedBytes() / 1024f / 1024f)));
								}
							});
                                try
                                {
                                    // wait 1s
                                    Thread.sleep(1000);
                                }
                                catch (InterruptedException e)
                                {
                                    Log.e(TAG, "AsyncTask sleep()", e);
                                }
							}
							return (null);
						}

						protected void onPostExecute(Void unused)
						{
						}
					}
					
					UpdateConnectionInfoTask updateTask = new UpdateConnectionInfoTask();
					// The thread pool executor lets this endless loop run next to UIControllerTask
					// instead of waiting behind it on AsyncTask's default serial executor.
					updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}				
			}
		});

		// Set up the intro, a click on it restarts the search
		mTvIntro = (TextView) findViewById(R.id.tvIntro);
		mTvIntro.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				// A new search starts only if neither scan is still running, so a click cannot
				// launch duplicate tasks. The reconnect alarm is stopped as well.
				if (!mThreadSearchWifiUDPActive && !mThreadSearchWifiTCPActive)
				{
					startWifiSearch();
					// stop the sound for the trying to re-connect
					Tools.vibrateAlarmStop();
				}				
			}
		});
		
		mViewVisualizer = (VisualizerView) findViewById(R.id.vVisualizer);

		mSwitchNoise = (CompoundButton) findViewById(R.id.switchNoise);
		mViewDeviderSwitchNoise = findViewById(R.id.vDeviderNoiseSwitch);
		mSwitchNoiseChangeListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (mBoundService != null)
				{
					mBoundService.setNoiseFilter(isChecked, true);
				}
			}
		};
		mSwitchNoise.setOnCheckedChangeListener(mSwitchNoiseChangeListener);

		mImageChild = (ImageButton) findViewById(R.id.imageButtonChild);
		mImageChild.setVisibility(View.GONE);
		mImageParent = (ImageButton) findViewById(R.id.imageButtonParent);
		mImageParent.setVisibility(View.GONE);
		mImageIcon = (ImageButton) findViewById(R.id.imageAppIcon);
		mImageIcon.setVisibility(View.GONE);

		mButtonStopSession = (Button) findViewById(R.id.buttonStopSession);
		mButtonStopSession.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopSession();
			}
		});
		mViewDeviderStopSession = findViewById(R.id.vDeviderStopSession);

		mButtonStopService = (Button) findViewById(R.id.buttonStopService);
		mButtonStopService.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopService();
				ActivityMain.this.finish();
			}
		});

		mButtonMicrophone = (Button) findViewById(R.id.buttonMicrophone);
		mButtonMicrophone.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Calls the service without a null check. These buttons are visible only in
				// STATE_CHOOSE_ROLE, which is reached only while the service is bound. The chosen
				// role is also saved.
				mBoundService.setChildDevice(true, true);
				mPrefs.edit().putString(App.PREF_LAST_ROLE, App.PREF_LAST_ROLE_CHILD).commit();
			}
		});
		mViewDeviderMicrophone = findViewById(R.id.vDeviderMicrophone);

		mButtonSpeaker = (Button) findViewById(R.id.buttonSpeaker);
		mButtonSpeaker.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				mBoundService.setParentDevice(true, true);
				mPrefs.edit().putString(App.PREF_LAST_ROLE, App.PREF_LAST_ROLE_PARENT).commit();
			}
		});
		mViewDeviderSpeaker = findViewById(R.id.vDeviderSpeaker);

		mProgressBarPulse = (ProgressBar) findViewById(R.id.progressBarPulse);
		mTVPulse = (TextView) findViewById(R.id.tvPulse);
		mRLPulse = (RelativeLayout) findViewById(R.id.rlPulse);

		// Initialize the array adapter for the conversation thread
		mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);

		mButtonWifiActivate = (Button) findViewById(R.id.buttonWifiEnable);

		mButtonWifiActivate.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivityWifiConnect();
			}
		});
		mViewDeviderWifiActivate = findViewById(R.id.vDeviderWifiEnable);

		mLLbuttonBar = (LinearLayout) findViewById(R.id.llButtonBar);
		if (mLLbuttonBar != null) mLLbuttonBar.setVisibility(View.GONE);

		mButtonSettings = (ImageButton) findViewById(R.id.imageButtonSettings);
		mButtonSettings.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityRequestFeedback.startFeedbackRequest(ActivityMain.this);
			}
		});

		mButtonMode = (ImageButton) findViewById(R.id.imageButtonMode);
		mButtonMode.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hides the current mode's views, advances the mode and shows the next one's
				// views. For example, from 5 it hides the STATE_RECONNECTING views, wraps to 0 and
				// shows every view through the default branch.
				updateScreenCheckNewState(mMode, true);
				if (mMode >= 5)
				{
					mMode = 0;
				}
				else
				{
					mMode ++;
				}
				updateScreenCheckNewState(mMode, false);
			}
		});
		mButtonMode.setVisibility(View.GONE);

		mLLdeviceList = (LinearLayout) findViewById(R.id.llDeviceList);

		// Sizes the role images for the configuration at start. onConfigurationChanged runs the
		// same sizing again on later changes.
		adjustImageSizesForNewScreenLayout(getResources().getConfiguration());

		// initialize animations
		mAnimationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mAnimationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		// Played on the network icon for each ping, as long as no earlier blink is still playing.
		mAnimationNetwork = AnimationUtils.loadAnimation(this, R.anim.anim_network);
		mAnimationNetwork.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation arg0)
			{
				// Lets the next MESSAGE_PING_ALIVE start a new blink.
				mNetworkAnimIsPlaying = false;								
			}
			
			@Override
			public void onAnimationStart(Animation animation) {}
		});

		// check if was started because connection was lost and we feel unhappy
		// reconnecting
		mActivityIsOpenBecauseConnectionLostOrUnstable = false;

		// getInt returns 0 for a missing key, so an intent without EXTRA_ACTION leaves the flag
		// false. The flag was reset just above, so a recreated activity is not treated as
		// lost-connection by mistake.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if (extras.getInt(EXTRA_ACTION) == ACTION_CONNECTION_LOST_COMPLETELY)
			{
				Log.i(TAG, "showing activity because connection was lost");
				mActivityIsOpenBecauseConnectionLostOrUnstable = true;
			}
		}

		if (extras != null)
		{
			if (extras.getInt(EXTRA_ACTION) == ACTION_CONNECTION_LOST_TRY_RECONNECT)
			{
				Log.i(TAG, "showing activity because connection was lost");
				mActivityIsOpenBecauseConnectionLostOrUnstable = true;
			}
		}

		try
		{
			// Allows every operation on this thread under StrictMode, which exists from
			// GINGERBREAD on. Any Throwable from setting it up is only logged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
		}
		catch (Throwable e)
		{
			Log.e(TAG, "onCreate", e);
		}
		Log.i(TAG, "onCreate() done");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		adjustImageSizesForNewScreenLayout(newConfig);
	}

	/**
	 * depending on the new screen configuration, the size of the main elements
	 * (App-Icon etc) gets adjusted
	 * 
	 * @param newConfig
	 */
	private void adjustImageSizesForNewScreenLayout(Configuration newConfig)
	{
		// In landscape the height is divided by 3, in portrait the width by 2. For example, a
		// portrait screen 1080 pixels wide gives 540×540 images, and a landscape screen 720 pixels
		// high gives 240×240.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;

		float factor;
		int displaySize;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			Log.i(TAG, "Landscape, " + width + "x" + height);
			displaySize = height;
			factor = 3f;
		}
		else
		{
			Log.i(TAG, "Portrait, " + width + "x" + height);
			displaySize = width;
			factor = 2f;
		}

		// The cast requires the child image, the parent image and the title progress bar to sit
		// inside LinearLayouts.
		LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) mImageChild.getLayoutParams();
		imageParams.height = (int) (displaySize / factor);
		imageParams.width = (int) (displaySize / factor);
		mImageChild.setLayoutParams(imageParams);

		imageParams = (LinearLayout.LayoutParams) mImageParent.getLayoutParams();
		imageParams.height = (int) (displaySize / factor);
		imageParams.width = (int) (displaySize / factor);
		mImageParent.setLayoutParams(imageParams);

		imageParams = (LinearLayout.LayoutParams) mProgressBarTitle.getLayoutParams();
		imageParams.height = (int) (displaySize / factor);
		imageParams.width = (int) (displaySize / factor);
		mProgressBarTitle.setLayoutParams(imageParams);
	}

	/**
	 * called when the activity gets visible
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Starts the service so it keeps running after an unbind, then binds to it unless a bind
		// is already pending.
		startService();
	}

	@Override
	public synchronized void onResume()
	{
		// Binds again if onPause unbound. If the service is already known, mHandler is attached
		// again and a state update is requested so the screen catches up. Each resume launches a
		// new UIControllerTask.
		super.onResume();

		if (!mIsBound)
		{
			bindService(new Intent(getApplicationContext(), BabyphoneService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		}

		// Right after bindService, mBoundService can still be null until onServiceConnected runs,
		// which repeats these steps.
		if (mBoundService != null)
			mBoundService.setUIHandler(mHandler);

		updateScreenCheckNewState();

		if (mBoundService != null)
			mBoundService.requestConnectionStateUpdate();

		// onPause clears the loop flag, so the task started by the previous resume exits after its
		// current sleep.
		UIControllerTask controllerTask = new UIControllerTask();
		controllerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public synchronized void onPause()
	{
		super.onPause();

		// Stops the alarm vibration whenever the screen leaves the foreground.
		Tools.vibrateAlarmStop();
		
		// Only the bind is released here. The service was also started, so it keeps running
		// without this activity.
		if (mIsBound)
		{
			// Detach our existing connection.
			unbindService(mServiceConnection);
			mIsBound = false;
		}

		mThreadUIControllerActive = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Ends the pulse thread when the activity is no longer visible. updateUIpulseThreadsafe
		// starts it again when a role is active.
		mThreadPulseIsActive = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		mThreadPulseIsActive = false;
		mThreadUIControllerActive = false;
	}

	private void ensureDiscoverable()
	{
		// Starts Bluetooth listening first, then asks the system to make the device discoverable
		// for 300 seconds unless it already is.
		mBoundService.listenViaBluetooth();
		if (mBoundService.bluetoothGetScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
		{
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	void startService()
	{
		// The started service outlives unbinding. The bind is requested only if none is pending,
		// because onResume binds too.
		startService(new Intent(getApplicationContext(), BabyphoneService.class));
		if (!mIsBound)
		{
			bindService(new Intent(getApplicationContext(), BabyphoneService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		}
	}

	void stopSession()
	{
		// wasParent is read before the roles are cleared, since isParentDevice returns false
		// afterwards. It decides whether a review request is checked at the end.
		boolean wasParent = false;
		if (mBoundService.isParentDevice())
		{
			wasParent = true;
			// A parent session longer than 20 minutes, that is more than 1200 s, is recorded as
			// long. For example, 1300000 ms gives 1300 s, which counts.
			if (mBoundService.playingSinceMS() / 1000L > 20 * 60) ActivityRequestFeedback.recordLongSession(this);
		}
		
		// The stop is reported to the service before the child or parent role is cleared. The
		// screen is then derived again.
		mBoundService.sessionStoppedByUser();

		if (mBoundService.isChildDevice())
		{
			mBoundService.setChildDevice(false, true);
		}
		if (mBoundService.isParentDevice())
		{
			mBoundService.setParentDevice(false, true);
		}
		updateScreenCheckNewState();
		// Runs last, after the screen has switched away from the active session.
		if (wasParent) ActivityRequestFeedback.checkForReviewRequest(this);
	}

	void stopService()
	{
		stopService(new Intent(getApplicationContext(), BabyphoneService.class));
	}

	private void showInfoThreadsafe(String info)
	{
	}

	/**
	 * update the UI text content (battery, temperature and delay warning of the child device) ThreadSafe
	 */
	private void updateUIleftTitleThreadsafe()
	{
		// Builds the left title from the child's battery level, its temperature and a bad-delay
		// warning, then posts it to the view. UIControllerTask calls it once a second, and the
		// data and UI messages call it too.
		if (mBoundService != null)
		{
			String msg = "";
			// transfer rate, delays, fast-forward-activity and frequency are computed but not shown
			String rate = mBoundService.getCurrentTransferRateKBPM(false) + "bpm\n";
			
			String delay = "";
			long delayChildMS = mBoundService.getDelayChild();
			long delayParentMS = mBoundService.getDelayParent();
			
			if (delayChildMS > 0)
			{
				delay += "delay child=" + delayChildMS/1000 + "s\n";
			}
			if (delayParentMS > 0)
			{
				delay += "delay parent=" + delayParentMS/1000 + "s\n";
			}
			if (mBoundService.getDelayPingRoundtrip() > 0)
			{
				delay += "delay roundtrip=" + (mBoundService.getDelayPingRoundtrip()/1000) + "s\n";
			}

			// delay > 5s
			if (mBoundService.getDelayPingRoundtrip() > 5 * 1000)
			{
				// %1.0f rounds the round trip to whole seconds; for example 7400 ms shows as 7.
				msg += "\n" + ActivityMain.this.getResources().getString(R.string.msg_bad_delay, String.format("%1.0f", mBoundService.getDelayPingRoundtrip() / 1000f));
			}
			
			String ff = "";
			if (mBoundService.isFastForwardingChild()) ff += " >>C";
			if (mBoundService.isFastForwardingParent()) ff += " >>P";

			String freq = "freq=" + mBoundService.mLastFreq;
			
			String temp = "";
			// Battery text appears only while connected and after a reading of 0 or more has
			// arrived.
			if (mBoundService != null && mBoundService.getConnectionState() == Connection.STATE_CONNECTED)
			{
				if (mBoundService.getChildBatteryLevel() >= 0)
				{
					temp += mBoundService.getChildBatteryLevel() + "% ";
				}
			}
			if (mBoundService != null)
			{
				// The temperature is appended only when the battery text is present, which
				// requires STATE_CONNECTED and a battery level of 0 or more.
				if (mBoundService.getChildTemperature() != null && temp.length() > 0)
				{
					int resIdDegree;
					int tempValue = mBoundService.getChildTemperature();

					// The unit is chosen by a boolean resource read through the service's
					// resources.
					if (mBoundService.getResources().getBoolean(R.bool.fahrenheit))
					{
						// Fahrenheit values are truncated to an int; for example 37 °C gives
						// 37*9/5+32 = 98.6, shown as 98.
						resIdDegree = R.string.degree_fahrenheit;
						// fahrenheit = 9/5 celsius + 32
						tempValue = (int) (tempValue * 9.0 / 5 + 32); 
					}
					else
					{
						resIdDegree = R.string.degree_celsius;
					}

					temp += " " + mBoundService.getResources().getString(resIdDegree, tempValue + "");
				}
			}				
			
			// Battery and temperature come first, then the warning. trim drops the leading newline
			// when only the warning is present.
			msg = temp + msg;
			msg = msg.trim();
			final String fMsg = msg;

			// The text turns red only on the parent device when the child's battery is between 0
			// and 20 percent inclusive. A level of -1, meaning no reading, stays white.
			final boolean fWarning = mBoundService.isParentDevice() && mBoundService.getChildBatteryLevel() <= 20 && mBoundService.getChildBatteryLevel() >= 0;
			mTitleLeft.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (fWarning)
					{
						mTitleLeft.setTextColor(getResources().getColor(R.color.red));
					}
					else
					{
						mTitleLeft.setTextColor(getResources().getColor(R.color.white));
					}
					mTitleLeft.setText(fMsg);
				}
			});
		}
	}

	/**
	 * update the pulse ThreadSafe in the UI
	 */
	private void updateUIpulseThreadsafe()
	{
		// The pulse thread runs only while a role is set. With no role, the flag is cleared and
		// the thread stops on its next pass.
		if (mBoundService.isChildDevice() || mBoundService.isParentDevice())
		{
			if (!mThreadPulseIsActive)
			{
				startPulseThread();
			}
		}
		else
		{
			mThreadPulseIsActive = false;
		}
		mProgressBarPulse.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The bar rises at once to a higher pulse, and lower values are ignored here.
				// Falling is left to the thread's 1-per-100 ms decay, so going from 50 to 0 takes
				// about 5 s.
				int value = mBoundService.getPulse();
				
				// up IMMEDIATELY, down in the other thread gradually
				if (mProgressBarPulse.getProgress() < value)
				{
					mProgressBarPulse.setProgress(value);
					mTVPulse.setText("" + value);
				}
			}
		});
		updateVisualizer_ThreadSafe();
	}
	
	
	/**
	 * update the visualizer
	 */
	private void updateVisualizer_ThreadSafe()
	{
		// Hands the service's current visualizer data to the view on the UI thread.
		mViewVisualizer.post(new Runnable()
		{
			@Override
			public void run()
			{
				mViewVisualizer.updateData(mBoundService.getVisualizerData());
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// For this code, data must carry the device's address under EXTRA_DEVICE_ADDRESS.
			case REQUEST_CONNECT_BT_DEVICE:
				// When BluetoothDeviceList returns with a device to connect
				if (resultCode == Activity.RESULT_OK)
				{
					// Get the device MAC address
					String address = data.getExtras().getString(ActivityDeviceList.EXTRA_DEVICE_ADDRESS);
					connectToBluetoothDevice(address);
				}
				break;
			// On success the service is started and bound again. If the user refuses, only a toast
			// is shown.
			case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK)
				{
					// Bluetooth is now enabled, so set up services
					startService();
				}
				else
				{
					// User did not enable Bluetooth or an error occured
					Toast.makeText(this, R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
				}
				break;
			case REQUEST_WIFI_CONNECT:
				// Discovery starts again only if Wi-Fi is connected after the user returns from
				// the settings screen.
				if (Wifi.wifiIsActiveAndConnected(this)) startWifiSearch();
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The bluetooth and testPlayer items are always hidden here. The Bluetooth connect and
		// discoverable items appear only when the device has a Bluetooth adapter.
		menu.findItem(R.id.bluetooth).setVisible(false);
		if (BluetoothAdapter.getDefaultAdapter() != null)
		{
			menu.findItem(R.id.connectViaBluetooth).setVisible(true);
			menu.findItem(R.id.discoverable).setVisible(true);
		}
		else
		{
			menu.findItem(R.id.connectViaBluetooth).setVisible(false);
			menu.findItem(R.id.discoverable).setVisible(false);
		}
		menu.findItem(R.id.testPlayer).setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.connectViaBluetooth:
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				// A missing or a disabled adapter both lead to the enable request. Its result
				// returns to onActivityResult as REQUEST_ENABLE_BT.
				if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
				{
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				}
				else
				{
					startActivityConnectBluetooth();
				}
				break;
			case R.id.discoverable:
				// Ensure this device is discoverable by others
				ensureDiscoverable();
				break;
			case R.id.testPlayer:
				Tools.test();
				break;
			default:
				handled = false;
				break;
		}

		return handled;
	}

	private void testMediaplayer()
	{
		// Creates a stream server on the service and shows its URI for this device's Wi-Fi
		// address. An IOException is only logged.
		MediaPlayer player = new MediaPlayer();
		try
		{
			
			mBoundService.mStreamServer = new HTTPStreamServer();
			Wifi.showInfo(this, mBoundService.mStreamServer.getUri(Wifi.getMyAddressInWifi(this)).toString());
		}
		catch (IOException e)
		{
			Log.e(TAG, "MediaPlayer not created: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Launch the WifiSettings
	 */
	private void startActivityWifiConnect()
	{
		// The result returns as REQUEST_WIFI_CONNECT, which restarts discovery if Wi-Fi is
		// connected by then.
		Intent serverIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivityForResult(serverIntent, REQUEST_WIFI_CONNECT);
	}

	/**
	 * Launch the DeviceListActivity to see devices and do scan
	 */
	private void startActivityConnectBluetooth()
	{
		// Launch the DeviceListActivity to see devices and do scan
		Intent serverIntent = new Intent(this, ActivityDeviceList.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_BT_DEVICE);
	}

	/**
	 * Connect to the Bluetooth Device specified by the address
	 * 
	 * @param macAddress
	 */
	private void connectToBluetoothDevice(String macAddress)
	{
		// Looks up the device by MAC address through the service, which then starts the connection
		// attempt.
		BluetoothDevice device = mBoundService.bluetoothGetRemoteDevice(macAddress);
		// Attempt to connect to the device
		mBoundService.connectToBluetoothDevice(device);
	}

	/**
	 * Connect to the given Wifi Device
	 * 
	 * @param device
	 */
	private void connectToWifiDevice(Wifi.Device device)
	{
		// Attempt to connect to the device
		mBoundService.connectToWifiDevice(device);
	}

	/**
	 * thread to make the pulse fade out
	 */
	private void startPulseThread()
	{
		// The flag is set before the thread starts, so further calls to updateUIpulseThreadsafe do
		// not start a second thread.
		mThreadPulseIsActive = true;
		Thread pulseThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Each 100 ms pass lowers the bar by 1, or sets it to 0 from 1 or below, then
				// recolors the role image and refreshes the visualizer. An exception only logs,
				// and the loop goes on.
				while (mThreadPulseIsActive)
				{
					// sleep 100ms
					try
					{
						Thread.sleep(100L);
						
						int p = mProgressBarPulse.getProgress();
						
						// down gradually
						if (p > 1)
						{
							mProgressBarPulse.setProgress(p - 1);
						}
						else
						{
							mProgressBarPulse.setProgress(0);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Log.e(TAG, "Exception: " + e);
					}

					updateAlarmColor_ThreadSafe(mProgressBarPulse.getProgress());
					updateVisualizer_ThreadSafe();
				}

				// After the flag is cleared, the meter is reset to 0 and the default background is
				// restored, so a stopped session shows no leftover level.
				mProgressBarPulse.setProgress(0);
				updateAlarmColor_ThreadSafe(0);
			}
		});
		pulseThread.setName(TAG + "_PulseThread");
		pulseThread.start();
	}

	/**
	 * Lazily built caches of 100 oval drawables and their colors, indexed by pulse values 0 to 99:
	 * 41 entries in pulse0, 40 blended, and 19 in pulse100.
	 */
	ArrayList<Drawable> mRedPulseDrawables = null;
	ArrayList<Integer> mRedPulseColors = null;


	/**
	 * change the background color of the role image and the pulse text according to the pulse
	 * 
	 * @param pulseValue
	 */
	private void updateAlarmColor_ThreadSafe(final int pulseValue)
	{
		// Both lists are built on the first call and reused afterwards. The colors are also handed
		// to the visualizer.
		if (mRedPulseDrawables == null || mRedPulseColors == null)
		{
			mRedPulseDrawables = new ArrayList<Drawable>();
			mRedPulseColors = new ArrayList<Integer>();

			// generate the pulse-shapes
			int red0 = Color.red(getResources().getColor(R.color.pulse0));
			int green0 = Color.green(getResources().getColor(R.color.pulse0));
			int blue0 = Color.blue(getResources().getColor(R.color.pulse0));
			int red100 = Color.red(getResources().getColor(R.color.pulse100));
			int green100 = Color.green(getResources().getColor(R.color.pulse100));
			int blue100 = Color.blue(getResources().getColor(R.color.pulse100));

			int c;
			// from 0 to 40 is in the color of pulse0
			for (int i = 0; i <= 40; i++)
			{
				ShapeDrawable sd = new ShapeDrawable(new OvalShape());

				c = Color.rgb(red0, green0, blue0);
				
				sd.getPaint().setColor(c);
				sd.getPaint().setStyle(Style.FILL);
				mRedPulseDrawables.add(sd);

				mRedPulseColors.add(c);
			}

			// gradient from 41 to 80 - pulse0 to pulse100
			for (int i = 41; i <= 80; i++)
			{
				// index runs from 2.5 to 100 percent. For example, i = 60 gives 50, an even mix of
				// the two colors, and i = 80 gives pure pulse100.
				double index = (i - 40.0) * 100.0 / 40;

				ShapeDrawable sd = new ShapeDrawable(new OvalShape());
				c = Color.rgb((int) (red0 * (100 - index) / 100 + red100 * index / 100), (int) (green0 * (100 - index) / 100 + green100 * index / 100),
								(int) (blue0 * (100 - index) / 100 + blue100 * index / 100));

				sd.getPaint().setColor(c);
				sd.getPaint().setStyle(Style.FILL);
				mRedPulseDrawables.add(sd);

				mRedPulseColors.add(c);
			}

			// from 81 to 99 is in the color of pulse100
			for (int i = 81; i < 100; i++)
			{
				ShapeDrawable sd = new ShapeDrawable(new OvalShape());

				c = Color.rgb(red100, green100, blue100);
				sd.getPaint().setColor(c);
				sd.getPaint().setStyle(Style.FILL);
				mRedPulseDrawables.add(sd);

				mRedPulseColors.add(c);
			}
			
			// The visualizer gets the same 100-step color ramp as the role images.
			mViewVisualizer.setColors(mRedPulseColors);
		}

		Drawable newBgDrawable;
		// Pulse values of 100 or more clamp to entry 99. Values of 0 or below use the default
		// circle drawable.
		if (pulseValue > 0)
		{
			if (pulseValue < 100)
			{
				newBgDrawable = mRedPulseDrawables.get(pulseValue);
			}
			else
			{
				newBgDrawable = mRedPulseDrawables.get(99);
			}
		}
		else
		{
			newBgDrawable = getResources().getDrawable(R.drawable.button_circle_default);
		}
		final Drawable fNewBgDrawable = newBgDrawable; 

		// change image-backgrounds
		mImageChild.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Only the image of the active role is recolored. With no role set, neither image
				// changes.
				if (mBoundService.isChildDevice()) mImageChild.setBackgroundDrawable(fNewBgDrawable);
				if (mBoundService.isParentDevice()) mImageParent.setBackgroundDrawable(fNewBgDrawable);
			}
		});
		
		mTVPulse.post(new Runnable()
		{
			@Override
			public void run()
			{
				// At 0 the text shows the service's raw pulse instead, or stays empty if the
				// service is gone.
				if (pulseValue == 0) 
				{
					if (mBoundService != null)
					{
						mTVPulse.setText(mBoundService.getPulse() + "");
					}
					else
					{
						mTVPulse.setText("");
					}
				}
				else mTVPulse.setText(pulseValue + "");
			}
		});

	}

	/**
	 * Starts a UDP broadcast task and a TCP scan task in parallel, which share one progress
	 * listener that adds a button for each found device. Each task has its own done listener, and
	 * only the one that finishes last resets the search UI.
	 */
	private void startWifiSearch()
	{
		// Scan devices tasks
		WifiDiscovery.DoneListener doneListenerUDP = new WifiDiscovery.DoneListener()
		{
			@Override
			public void onDone(ArrayList<Wifi.Device> devices)
			{
				Log.i(TAG, "UDP scan onDone()");
				// Clears only its own flag, so the reset below runs only if the TCP scan has
				// already finished.
				mThreadSearchWifiUDPActive = false;
				if (!mThreadSearchWifiUDPActive && !mThreadSearchWifiTCPActive)
				{
					mButtonWifiActivate.post(new Runnable()
					{
						@Override
						public void run()
						{
							mButtonWifiActivate.setEnabled(true);
						}
					});
					mProgressBarTitle.post(new Runnable()
					{
						@Override
						public void run()
						{
							mProgressBarTitle.setVisibility(View.GONE);
						}
					});
					mTitleRight.post(new Runnable()
					{
						@Override
						public void run()
						{
							// The title is cleared only if it still shows the searching text, so a
							// connecting or connected title set in the meantime stays.
							if (mTitleRight.getText().toString().equals(getResources().getString(R.string.searchingBabyphones)))
						mTitleRight.setText("");
						}
					});
					// If nothing was found and the search screen is still showing, the intro names
					// the Wi-Fi network. It appears only if Wi-Fi is still connected when the
					// runnable runs.
					if (!ActivityMain.this.didFindWifiDevices() && mState == STATE_SEARCH_CONNECT)
					{
						mTvIntro.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (Wifi.wifiIsActiveAndConnected(ActivityMain.this))
								{
									mTvIntro.setText(getResources().getString(R.string.intro_search, Wifi.getWifiName(ActivityMain.this)));
									mTvIntro.setTextColor(getResources().getColor(R.color.white));
									mTvIntro.setVisibility(View.VISIBLE);
								}
							}
						});
					}
					else
					{
						for (Wifi.Device device : devices)
						{
							showInfoThreadsafe(device.mAddress.getHostAddress());
						}
					}
				}
			}
		};

		// Scan devices tasks
		WifiDiscovery.DoneListener doneListenerTCP = new WifiDiscovery.DoneListener()
		{
			@Override
			public void onDone(ArrayList<Wifi.Device> devices)
			{
				Log.i(TAG, "TCP scan onDone()");
				// Mirrors the UDP listener with the TCP flag. Whichever of the two finishes second
				// performs the reset.
				mThreadSearchWifiTCPActive = false;
				if (!mThreadSearchWifiUDPActive && !mThreadSearchWifiTCPActive)
				{
					mButtonWifiActivate.post(new Runnable()
					{
						@Override
						public void run()
						{
							mButtonWifiActivate.setEnabled(true);
						}
					});
					mProgressBarTitle.post(new Runnable()
					{
						@Override
						public void run()
						{
							mProgressBarTitle.setVisibility(View.GONE);
						}
					});
					mTitleRight.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (mTitleRight.getText().toString().equals(getResources().getString(R.string.searchingBabyphones)))
						mTitleRight.setText("");
						}
					});
					if (!ActivityMain.this.didFindWifiDevices() && mState == STATE_SEARCH_CONNECT)
					{
						mTvIntro.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (Wifi.wifiIsActiveAndConnected(ActivityMain.this))
								{
									mTvIntro.setText(getResources().getString(R.string.intro_search, Wifi.getWifiName(ActivityMain.this)));
									mTvIntro.setTextColor(getResources().getColor(R.color.white));
									mTvIntro.setVisibility(View.VISIBLE);
								}
							}
						});
					}
					else
					{
						for (Wifi.Device device : devices)
						{
							showInfoThreadsafe(device.mAddress.getHostAddress());
						}
					}
				}
			}
		};

		WifiDiscovery.ProgressListener progressListener = new WifiDiscovery.ProgressListener()
		{
			@Override
			public void deviceFound(Wifi.Device device)
			{
				// add a button for that device
				if (device == null)
				{
					Log.e(TAG, "device is null");
				}
				else
				{
					showInfoThreadsafe(device.mName + " @" + device.mAddress.getHostAddress());
					ActivityMain.this.addButtonConnectToDevice(device);
				}
				// The spinner is hidden after any progress report, including a null device.
				mProgressBarTitle.post(new Runnable()
				{
					@Override
					public void run()
					{
						mProgressBarTitle.setVisibility(View.GONE);
					}
				});
				mTitleRight.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (mTitleRight.getText().toString().equals(getResources().getString(R.string.searchingBabyphones)))
						mTitleRight.setText("");
					}
				});
			}
		};

		// Both flags are set before either task starts, so a scan that finishes very fast still
		// sees the other as running.
		mThreadSearchWifiUDPActive = true;
		mThreadSearchWifiTCPActive = true;
		// A new WifiDiscovery is created for each task, because both task classes are inner
		// classes and need an enclosing instance.
		WifiDiscovery.UDPDiscoveryBroadcastTask taskUDP = new WifiDiscovery().new UDPDiscoveryBroadcastTask((WifiManager) getSystemService(Context.WIFI_SERVICE), doneListenerUDP, progressListener);
		taskUDP.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		WifiDiscovery.TCPDiscoveryScanTask taskTCP = new WifiDiscovery().new TCPDiscoveryScanTask((WifiManager) getSystemService(Context.WIFI_SERVICE), doneListenerTCP, progressListener);
		taskTCP.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// These views are changed directly rather than posted, so this method runs on the main
		// thread. Its callers are the bind callback, a click handler and onActivityResult.
		mButtonWifiActivate.setEnabled(false);
		mTvIntro.setVisibility(View.GONE);
		mImageIcon.setVisibility(View.GONE);
		mProgressBarTitle.setVisibility(View.VISIBLE);
		mTitleRight.post(new Runnable()
		{
			@Override
			public void run()
			{
				mTitleRight.setText(R.string.searchingBabyphones);
			}
		});
	}

	/**
	 * Adds one connect button for a discovered device, tagged with its host address, while the
	 * search screen shows. Two scans reporting the same device yield a single button.
	 */
	private void addButtonConnectToDevice(final Wifi.Device device)
	{
		// The name is recorded before any checks, so MESSAGE_DEVICE_INFO can map an address to
		// this name even when no button is added.
		mKnownDevices.put(device.mAddress.getHostAddress(), device.mName);
		
		if (mState != STATE_SEARCH_CONNECT)
		{
			Log.w(TAG, "already left STATE_SEARCH_CONNECT, not adding connect-button");
			return;
		}
		
		// Link-local addresses get no button.
		if (device.mAddress.isLinkLocalAddress())
		{
			Log.w(TAG, "not adding connect-button for local address");
			return;
		}

		// This device's own Wi-Fi address, which the scans can report too, gets no button either.
		if (!device.mAddress.getHostAddress().equals(Wifi.getMyAddressInWifi(this)))
		{
			mTvIntro.post(new Runnable()
			{
				@Override
				public void run()
				{
					mTvIntro.setVisibility(View.GONE);
				}
			});
			mProgressBarTitle.post(new Runnable()
			{
				@Override
				public void run()
				{
					mProgressBarTitle.setVisibility(View.GONE);
				}
			});

			// add a button, when we haven`t found the device already
			boolean alreadyIn = false;
			// The host-address tag detects a button already added for this device, for example by
			// the other scan.
			if (mLLdeviceList.findViewWithTag(device.mAddress.getHostAddress()) != null)
			{
				alreadyIn = true;
				Log.w(TAG, "already showing button for " + device.mAddress.getHostAddress());
			}

			if (!alreadyIn)
			{
				// devider
				View deviderView = new View(this);
				// The divider and then the button are both inserted at index 0, so each button
				// sits above its own divider and the newest device is at the top.
				deviderView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
				deviderView.setBackgroundColor(getResources().getColor(R.color.devider));
				mLLdeviceList.addView(deviderView, 0);

				// button
				Button connectButton = new Button(this);
				connectButton.setBackgroundResource(R.drawable.button_flat_selector);
				// The padding is copied from the stop-service button so the list entries match it.
				connectButton.setPadding(mButtonStopService.getPaddingLeft(), mButtonStopService.getPaddingTop(),
										mButtonStopService.getPaddingRight(), mButtonStopService.getPaddingBottom());
				connectButton.setTextColor(getResources().getColor(R.color.primaryText));
				connectButton.setTextAppearance(this, android.R.style.TextAppearance_Large);
				connectButton.setTag(device.mAddress.getHostAddress());

				connectButton.setText(getString(R.string.bt_connectWifi, device.mName));
				connectButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ActivityMain.this.connectToWifiDevice(device);
					}
				});
				final Button fConnectButton = connectButton;
				// The button is added through runOnUiThread, because the discovery progress
				// listener can call this method.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mLLdeviceList.addView(fConnectButton, 0);
					}
				});

				// Read by the scans' done listeners to decide between the "nothing found" intro
				// and the found list.
				mFoundWifiDevice = true;
			}

		}
	}

	/**
	 * Removes all buttons and dividers and resets the found flag, so the next search starts empty.
	 */
	private void clearButtonsConnectToDevice()
	{
		mLLdeviceList.removeAllViews();
		mFoundWifiDevice = false;
	}

	boolean mFoundWifiDevice = false;

	/**
	 * Tells the done listeners whether any button has been added since the list was last cleared.
	 */
	private boolean didFindWifiDevices()
	{
		return mFoundWifiDevice;
	}

	/**
	 * Each branch hides the old mState's views, shows the new state's views and stores the new
	 * state. With no service bound, the last branch hides every view and shows only the
	 * stop-service button.
	 */
	private void updateScreenCheckNewState()
	{
		// The branch order sets the precedence. The lost-connection screen wins unless the
		// connection is STATE_CONNECTED, and the role-choice screen needs it with no role set.
		if (mActivityIsOpenBecauseConnectionLostOrUnstable && mBoundService != null && mBoundService.hasConnector() && mBoundService.getConnectionState() != Connection.STATE_CONNECTED)
		{
			updateScreenCheckNewState(mState, true);
			// While the service is trying to reconnect, the reconnecting screen shows. Otherwise
			// the search screen shows with the lost-connection text.
			if (mBoundService.isCurrentlyTryingToReconnect())
			{
				updateScreenCheckNewState(STATE_RECONNECTING, false);
				mState = STATE_RECONNECTING;
				
			}
			else
			{
				updateScreenCheckNewState(STATE_SEARCH_CONNECT, false);
				mState = STATE_SEARCH_CONNECT;
			}
		}
		else if (mBoundService != null && mBoundService.hasConnector() && (mBoundService.getConnectionState() == Connection.STATE_LISTEN || mBoundService.getConnectionState() == Connection.STATE_CONNECTING || mBoundService.getConnectionState() == Connection.STATE_NONE))
		{
			// Listening, connecting and idle connections all show the search screen.
			updateScreenCheckNewState(mState, true);
			updateScreenCheckNewState(STATE_SEARCH_CONNECT, false);
			mState = STATE_SEARCH_CONNECT;
		}
		else if (mBoundService != null && mBoundService.hasConnector() && mBoundService.getConnectionState() == Connection.STATE_CONNECTED && !mBoundService.isChildDevice() && !mBoundService.isParentDevice())
		{
			// Connected with no role yet, so the user must pick microphone or speaker.
			updateScreenCheckNewState(mState, true);
			updateScreenCheckNewState(STATE_CHOOSE_ROLE, false);
			mState = STATE_CHOOSE_ROLE;
		}
		else if (mBoundService != null && mBoundService.isChildDevice())
		{
			// A set role wins from here on regardless of connection state, since the branches
			// above have already handled the other cases.
			updateScreenCheckNewState(mState, true);
			updateScreenCheckNewState(STATE_ACTIVE_MIC, false);
			mState = STATE_ACTIVE_MIC;
		}
		else if (mBoundService != null && mBoundService.isParentDevice())
		{
			updateScreenCheckNewState(mState, true);
			updateScreenCheckNewState(STATE_ACTIVE_SPEAKER, false);
			mState = STATE_ACTIVE_SPEAKER;
		}
		else if (mBoundService != null && (!mBoundService.hasConnector()))
		{
			// No connector at all, so the search screen shows the Wi-Fi button.
			updateScreenCheckNewState(mState, true);
			updateScreenCheckNewState(STATE_SEARCH_CONNECT, false);
			mState = STATE_SEARCH_CONNECT;
		}
		else
		{
			// -1 matches no state, so the default branch hides every view. mState is left
			// unchanged.
			updateScreenCheckNewState(-1, true);
			mButtonStopService.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps a screen state to its constant's name. Any other value, such as 0 or -1, gives "unknown
	 * state".
	 */
	private String getStateName(int state)
	{
		String name;
		switch (state)
		{
			case STATE_SEARCH_CONNECT:
				name = "STATE_SEARCH_CONNECT";
				break;
			case STATE_CHOOSE_ROLE:
				name = "STATE_CHOOSE_ROLE";
				break;
			case STATE_ACTIVE_MIC:
				name = "STATE_ACTIVE_MIC";
				break;
			case STATE_ACTIVE_SPEAKER:
				name = "STATE_ACTIVE_SPEAKER";
				break;
			case STATE_RECONNECTING:
				name = "STATE_RECONNECTING";
				break;
			default:
				name = "unknown state";
				break;
		}
		return name;
	}

	/**
	 * With removeOld true the state's views are set GONE, and with false they are shown. Some
	 * views are set GONE either way, such as the pulse layout, and the stop-service button in both
	 * active states.
	 */
	private void updateScreenCheckNewState(int state, boolean removeOld)
	{
		int newVisibility;
		
		if (removeOld)
			newVisibility = View.GONE;
		else
			newVisibility = View.VISIBLE;
		
		switch (state)
		{
			case STATE_SEARCH_CONNECT:
				// When hiding, these views always go. When showing, they appear only if Wi-Fi is
				// not connected, and are left as they were otherwise.
				if (newVisibility != View.VISIBLE || !Wifi.wifiIsActiveAndConnected(ActivityMain.this))
				{
					mButtonWifiActivate.setVisibility(newVisibility);
					mImageIcon.setVisibility(newVisibility);
					mViewDeviderWifiActivate.setVisibility(newVisibility);	
				}
				
				mButtonStopService.setVisibility(newVisibility);
				
				// Leaving the search screen also hides the intro and drops every device button
				// together with the found flag.
				if (newVisibility == View.GONE)
				{
					mTvIntro.setVisibility(newVisibility);
					mImageIcon.setVisibility(newVisibility);
					clearButtonsConnectToDevice();
				}
					
				// The lost-connection text in red replaces whatever intro text was there.
				if (mActivityIsOpenBecauseConnectionLostOrUnstable && newVisibility == View.VISIBLE)
				{
					mTvIntro.setVisibility(newVisibility);
					mTvIntro.setText(getResources().getString(R.string.intro_connection_lost));
					mTvIntro.setTextColor(getResources().getColor(R.color.red));
				}
				break;
			case STATE_CHOOSE_ROLE:
				mImageIcon.setVisibility(newVisibility);
				mIVNetworkActivity.setVisibility(newVisibility);
				mButtonSpeaker.setVisibility(newVisibility);
				mViewDeviderSpeaker.setVisibility(newVisibility);
				mButtonMicrophone.setVisibility(newVisibility);
				mViewDeviderMicrophone.setVisibility(newVisibility);
				mButtonStopService.setVisibility(newVisibility);
				break;
			case STATE_ACTIVE_MIC:
				mIVNetworkActivity.setVisibility(newVisibility);
				mImageChild.setVisibility(newVisibility);
				mViewVisualizer.setVisibility(newVisibility);
				mButtonStopSession.setVisibility(newVisibility);
				mViewDeviderStopSession.setVisibility(newVisibility);
				// In both active states the stop-service button stays hidden, whether the state is
				// being shown or removed. Only the stop-session button is offered.
				mButtonStopService.setVisibility(View.GONE);
				mRLPulse.setVisibility(View.GONE);
				break;
			case STATE_ACTIVE_SPEAKER:
				mIVNetworkActivity.setVisibility(newVisibility);
				mImageParent.setVisibility(newVisibility);
				mViewVisualizer.setVisibility(newVisibility);
				mSwitchNoise.setVisibility(newVisibility);
				mViewDeviderSwitchNoise.setVisibility(newVisibility);
				mButtonStopSession.setVisibility(newVisibility);
				mViewDeviderStopSession.setVisibility(newVisibility);
				mButtonStopService.setVisibility(View.GONE);
				mRLPulse.setVisibility(View.GONE);
				// The screen is kept on while the speaker screen shows, and the flag is cleared
				// when it is removed.
				if (removeOld)
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
				if (mActivityIsOpenBecauseConnectionLostOrUnstable) mBoundService.setAlarmIsVisibleConnectionLost(false);
				break;
			case STATE_RECONNECTING:
				mTvIntro.setVisibility(newVisibility);
				// Shows "0:00" and an empty device name until MESSAGE_RECONNECTING_INFO supplies
				// the real values.
				mTvIntro.setText(getResources().getString(R.string.intro_reconnecting, "", String.format("%01d:%02d", 0, 0)));
				mTvIntro.setTextColor(getResources().getColor(R.color.white));
				mButtonStopService.setVisibility(newVisibility);
				break;
			// Used for 0 and -1. It toggles every view of every state at once, while the pulse
			// layout is set GONE either way.
			default:
				mIVNetworkActivity.setVisibility(newVisibility);
				mImageChild.setVisibility(newVisibility);
				mImageParent.setVisibility(newVisibility);
				mImageIcon.setVisibility(newVisibility);
				mButtonSpeaker.setVisibility(newVisibility);
				mViewDeviderSpeaker.setVisibility(newVisibility);
				mViewVisualizer.setVisibility(newVisibility);
				mButtonMicrophone.setVisibility(newVisibility);
				mViewDeviderMicrophone.setVisibility(newVisibility);
				mSwitchNoise.setVisibility(newVisibility);
				mViewDeviderSwitchNoise.setVisibility(newVisibility);
				mButtonStopSession.setVisibility(newVisibility);
				mViewDeviderStopSession.setVisibility(newVisibility);
				mButtonWifiActivate.setVisibility(newVisibility);
				mViewDeviderWifiActivate.setVisibility(newVisibility);
				mButtonStopService.setVisibility(newVisibility);
				mRLPulse.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * Redraws the left title on the UI thread once a second while its flag is true. The flag is
	 * set in onPreExecute on the main thread, so it is already true when the loop first checks it.
	 */
	class UIControllerTask extends AsyncTask<Void, Void, Void>
	{
		protected void onPreExecute()
		{
			mThreadUIControllerActive = true;
		}

		
		protected Void doInBackground(Void... unused)
		{
			// The flag is checked only between sleeps, so the loop ends up to about a second after
			// onPause clears it.
			while (mThreadUIControllerActive)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						updateUIleftTitleThreadsafe();
					}
				});

				try
				{
					// wait 1s
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					Log.e(TAG, "UIControllerTask sleep()", e);
				}
			}
			
			return (null);
		}

		
		protected void onPostExecute(Void unused)
		{
		}
	}
}
