/*
 * Runs one Bluetooth RFCOMM link for the Connection base class through three worker threads.
 * AcceptThread waits on a server socket registered under SERVICE_UUID, and ConnectThread dials
 * that UUID on a chosen device. Whichever gets a socket first calls connected(), which cancels
 * every thread, starts a ConnectedThread on that socket, sends the remote name and address to the
 * UI handler and sets STATE_CONNECTED. The thread fields change only under this object's monitor,
 * which the threads also take. Cancelling a thread closes its socket, so its blocked accept,
 * connect or read throws and the thread ends.
 */
package com.quavalin.babyphone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.UUID;

/**
 * The connection over Bluetooth (RFCOMM): listens, connects and talks like WifiConnection, with
 * the same packets, states and UI messages.
 */
public class BluetoothConnection extends Connection
{
	static final String TAG = "BabyPhone" + BluetoothConnection.class.getSimpleName() ;

	static final String SERVICE_NAME = "Babyphone" ;
	/**
	 * Both phones must use this UUID: the listener registers it and the dialler looks it up on the
	 * remote device.
	 */
	static final UUID SERVICE_UUID = UUID.fromString( "749b2944-bdee-4950-b8f9-444d93756f8b" ) ;

	private final BluetoothAdapter mAdapter ;

	private AcceptThread mAcceptThread ;
	private ConnectThread mConnectThread ;
	private ConnectedThread mConnectedThread ;


	public BluetoothConnection( BluetoothAdapter adapter, Handler handler, DataReceiver receiver )
	{
		mAdapter = adapter ;
		// No socket is opened here; nothing happens until start() or connect().
		mState = STATE_NONE ;
		mUiHandler = handler ;
		mReceiver = receiver ;
	}

	@Override
	public synchronized void start()
	{
		// Any link or pending dial is dropped before a fresh server socket is opened.
		cancelThreads() ;

		mAcceptThread = new AcceptThread() ;
		mAcceptThread.start() ;

		setState( STATE_LISTEN ) ;
	}


	@Override
	public synchronized void connect( BluetoothDevice device, Wifi.Device wifiDevice )
	{
		// Only a pending dial is replaced here; the accept thread keeps running, so a call that
		// comes in while this phone dials can still be taken.
		if( mState == STATE_CONNECTING && mConnectThread != null )
		{
			mConnectThread.cancel() ;
			mConnectThread = null ;
		}

		if( mConnectedThread != null )
		{
			mConnectedThread.cancel() ;
			mConnectedThread = null ;
		}

		mConnectThread = new ConnectThread( device ) ;
		mConnectThread.start() ;
		setState( STATE_CONNECTING ) ;
	}


	private synchronized void connected( BluetoothSocket socket, BluetoothDevice device )
	{
		// This also closes the server socket, so no further calls are accepted once connected.
		// When AcceptThread itself calls this, it closes its own server socket, and its loop then
		// ends because the state is STATE_CONNECTED by the time it is checked again.
		cancelThreads() ;

		mConnectedThread = new ConnectedThread( socket ) ;
		mConnectedThread.start() ;

		// The name and address sent here are what the UI shows for the phone at the other end.
		Message msg = mUiHandler.obtainMessage( ActivityMain.MESSAGE_DEVICE_INFO ) ;
		Bundle bundle = new Bundle() ;
		bundle.putString( ActivityMain.DEVICE_NAME, device.getName() ) ;
		bundle.putString( ActivityMain.DEVICE_ADDRESS, device.getAddress() ) ;
		msg.setData( bundle ) ;
		mUiHandler.sendMessage( msg ) ;

		setState( STATE_CONNECTED ) ;
	}

	@Override
	public synchronized void stop()
	{
		super.stop() ;

		cancelThreads() ;

		setState( STATE_NONE ) ;
	}

	private void cancelThreads()
	{
		if( mConnectThread != null )
		{
			mConnectThread.cancel() ;
			mConnectThread = null ;
		}

		if( mConnectedThread != null )
		{
			mConnectedThread.cancel() ;
			mConnectedThread = null ;
		}

		if( mAcceptThread != null )
		{
			mAcceptThread.cancel() ;
			mAcceptThread = null ;
		}
	}


	@Override
	protected void writeRaw( byte[] out )
	{
		// Bytes written before a link exists or after stop() are logged and dropped.
		if( mConnectedThread != null )
		{
			mConnectedThread.write( out ) ;

		} else
		{
			Log.e( TAG, "writeRaw() " + getStateName( mState ) + " mConnectedThread is null, not sending "
					+ out.length + "b" ) ;
		}
	}


	private class AcceptThread extends Thread
	{
		private final BluetoothServerSocket mmServerSocket ;

		public AcceptThread()
		{
			setName( TAG + "_AcceptThread" ) ;

			BluetoothServerSocket tmp = null ;
			try
			{
				tmp = mAdapter.listenUsingRfcommWithServiceRecord( SERVICE_NAME, SERVICE_UUID ) ;
			} catch( IOException e )
			{
				Log.e( TAG, "listen() failed", e ) ;
			}
			mmServerSocket = tmp ;
		}

		@Override
		public void run()
		{
			if( mmServerSocket == null )
			{
				Log.e( TAG, "mmServerSocket is null" ) ;
				return ;
			}

			while( mState != STATE_CONNECTED )
			{
				BluetoothSocket socket ;
				try
				{
					socket = mmServerSocket.accept() ;
				} catch( IOException e )
				{
					// cancel() closed the server socket
					Log.i( TAG, "accept() stopped in " + getStateName( mState ) ) ;
					break ;
				}

				// Holding the connection's lock makes the state check and connected() a single
				// step with respect to connect(), stop() and start().
				synchronized( BluetoothConnection.this )
				{
					switch( mState )
					{
					case STATE_LISTEN:
					case STATE_CONNECTING:
						// A call that arrives while this phone is still dialling wins: connected()
						// cancels the dialling thread and its socket.
						connected( socket, socket.getRemoteDevice() ) ;
						break ;
					case STATE_NONE:
					case STATE_CONNECTED:
						try
						{
							socket.close() ;
						} catch( IOException e )
						{
							Log.e( TAG, "Could not close unwanted socket", e ) ;
						}
						break ;
					}
				}
			}
		}

		public void cancel()
		{
			try
			{
				if( mmServerSocket != null )
					mmServerSocket.close() ;
			} catch( IOException e )
			{
				Log.e( TAG, "close() of server failed", e ) ;
			}
		}
	}

	private class ConnectThread extends Thread
	{
		private final BluetoothSocket mmSocket ;
		private final BluetoothDevice mmDevice ;

		public ConnectThread( BluetoothDevice device )
		{
			setName( TAG + "_ConnectThread" ) ;

			mmDevice = device ;
			BluetoothSocket tmp = null ;
			try
			{
				tmp = device.createRfcommSocketToServiceRecord( SERVICE_UUID ) ;
			} catch( IOException e )
			{
				Log.e( TAG, "create() failed", e ) ;
			}
			mmSocket = tmp ;
		}

		@Override
		public void run()
		{
			// discovery slows the connection down
			mAdapter.cancelDiscovery() ;

			try
			{
				mmSocket.connect() ;
			} catch( IOException e )
			{
				Log.e( TAG, "connect() failed", e ) ;
				// The thread closes its socket and informs the UI, then ends without changing the
				// state itself.
				cancel() ;
				connectionFailedTellUI() ;
				return ;
			}

			synchronized( BluetoothConnection.this )
			{
				// Clearing this before connected() keeps cancelThreads from closing mmSocket, the
				// socket that has just connected.
				mConnectThread = null ;
			}

			connected( mmSocket, mmDevice ) ;
		}

		public void cancel()
		{
			try
			{
				if( mmSocket != null )
					mmSocket.close() ;
			} catch( IOException e )
			{
				Log.e( TAG, "close() of connect socket failed", e ) ;
			}
		}
	}


	private class ConnectedThread extends Thread
	{
		private final BluetoothSocket mmSocket ;
		private final InputStream mmInStream ;
		private final OutputStream mmOutStream ;

		public ConnectedThread( BluetoothSocket socket )
		{
			setName( TAG + "_ConnectedThread" ) ;

			mmSocket = socket ;
			InputStream tmpIn = null ;
			OutputStream tmpOut = null ;

			try
			{
				tmpIn = socket.getInputStream() ;
				tmpOut = socket.getOutputStream() ;

			} catch( IOException e )
			{
				Log.e( TAG, "cannot open streams on socket", e ) ;
			}
			mmInStream = tmpIn ;
			mmOutStream = tmpOut ;
		}

		@Override
		public void run()
		{
			// A ping goes out before the first read.
			sendAlivePing() ;

			while( mState == STATE_CONNECTED )
			{
				try
				{
					// readPacket blocks on the stream. Catching Throwable means that a runtime
					// error in packet handling also ends the link through connectionLost().
					readPacket( mmInStream ) ;

				} catch( Throwable e )
				{
					Log.e( TAG, "error reading packet", e ) ;
					connectionLost() ;
					break ;
				}
			}
		}

		public void write( byte[] buffer )
		{
			try
			{
				// This runs on the caller's thread, not on the ConnectedThread.
				mmOutStream.write( buffer ) ;

			} catch( IOException e )
			{
				Log.e( TAG, "error writing data", e ) ;
				connectionLost() ;
			}
		}

		public void cancel()
		{
			try
			{
				mmSocket.close() ;
			} catch( IOException e )
			{
				Log.e( TAG, "close() of connect socket failed", e ) ;
			}
		}
	}

	/** Bluetooth carries everything on its one socket: there is no stream socket */
	@Override
	public Socket getStreamSocket( boolean isMicrophone ) throws IOException
	{
		return null ;
	}

	@Override
	public void closeStreamSocket()
	{
	}

}
