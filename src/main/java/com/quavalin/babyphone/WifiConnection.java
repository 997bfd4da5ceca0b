/*
 * Implements Connection over TCP on the local network. One side listens: start() runs an
 * AcceptThread on the control port, while the other calls connect(), whose ConnectThread opens a
 * socket to the peer. Both paths end in connected(), which stops the other threads, records the
 * peer, starts a ConnectedThread that reads packets while the state stays connected, tells the UI
 * the peer's name and address and sets STATE_CONNECTED. A separate streaming socket on the stream
 * port comes from getStreamSocket once the control link exists. Thread fields and state changes
 * are guarded by this object's monitor.
 */
package com.quavalin.babyphone;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class WifiConnection extends Connection
{
	static final String TAG = "BabyPhone" + WifiConnection.class.getSimpleName() ;

	static final int PORT_CONTROL_TCP = 8084 ;
	static final int PORT_STREAM_TCP = 8085 ;

	/**
	 * Milliseconds; the read timeout of the client control socket and the accept timeout of the
	 * streaming server socket.
	 */
	static final int TIMEOUT_CONNECTION = 1000 ;
	
	/**
	 * Shared by getStreamSocket and closeStreamSocket; null means none is open, so the next
	 * getStreamSocket creates one.
	 */
	Socket mStreamingSocket ;


	private AcceptThread mAcceptThread ;
	private ConnectThread mConnectThread ;
	private ConnectedThread mConnectedThread ;


	public WifiConnection( Context context, Handler handler, DataReceiver receiver )
	{
		mState = STATE_NONE ;
		mUiHandler = handler ;
		mReceiver = receiver ;
	}

	@Override
	public synchronized void start()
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

		// Closing the old server socket first frees the control port for the new AcceptThread's
		// ServerSocket.
		if( mAcceptThread != null )
		{
			mAcceptThread.cancel() ;
			mAcceptThread = null ;
		}

		if( mAcceptThread == null )
		{
			mAcceptThread = new AcceptThread() ;
			mAcceptThread.start() ;
		}

		setState( STATE_LISTEN ) ;

	}


	@Override
	public synchronized void connect( BluetoothDevice device, Wifi.Device wifiDevice )
	{

		if( mState == STATE_CONNECTING )
		{
			if( mConnectThread != null )
			{
				mConnectThread.cancel() ;
				mConnectThread = null ;
			}
		}

		if( mConnectedThread != null )
		{
			mConnectedThread.cancel() ;
			mConnectedThread = null ;
		}

		// Only wifiDevice is used. The ConnectThread constructor opens the TCP connection itself,
		// so this happens on the calling thread while this lock is held; run() then hands the
		// socket to connected().
		mConnectThread = new ConnectThread( wifiDevice ) ;
		mConnectThread.start() ;
		setState( STATE_CONNECTING ) ;
	}


	private synchronized void connected( Socket socket, InetAddress remoteHost, String remoteDeviceName )
	{

		// Cancelling AcceptThread closes its server socket, which ends its accept loop; the socket
		// passed in here is a separate one and stays open.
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

		mCurrentWifiDeviceConnected = new Wifi().new Device( remoteHost , remoteDeviceName  ) ;
		

		mConnectedThread = new ConnectedThread( socket ) ;
		mConnectedThread.start() ;

		Message msg = mUiHandler.obtainMessage( ActivityMain.MESSAGE_DEVICE_INFO ) ;
		Bundle bundle = new Bundle() ;
		bundle.putString( ActivityMain.DEVICE_NAME, remoteDeviceName  ) ;
		bundle.putString( ActivityMain.DEVICE_ADDRESS, remoteHost.getHostAddress() ) ;
		msg.setData( bundle ) ;
		mUiHandler.sendMessage( msg ) ;

		setState( STATE_CONNECTED ) ;
		
	}

	@Override
	public synchronized void stop()
	{

		super.stop() ;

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
		
		setState( STATE_NONE ) ;


		closeStreamSocket() ;
	}

	
	@Override
	protected void writeRaw( byte[] out )
	{
		if( mConnectedThread != null )
		{
			mConnectedThread.write( out ) ;

		} else
		{
			// Without a connected thread the data is dropped, with only a log line.
			Log.e( TAG, "writeRaw() " + getStateName( mState ) + " mConnectedThread is null, not sending "
					+ out.length + "b" ) ;
		}

	}


	private class AcceptThread extends Thread
	{
		private final int TIMEOUT_LISTENER = 1000 ;
		
		private final ServerSocket mmServerSocket ;

		public AcceptThread()
		{
			
			setName( TAG + "_AcceptThread" ) ;
			
			ServerSocket tmp = null ;
			try
			{
				// If binding fails, mmServerSocket stays null and run() returns at once.
				tmp = new ServerSocket( PORT_CONTROL_TCP ) ;
				if( tmp != null )
					tmp.setSoTimeout( TIMEOUT_LISTENER ) ;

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

			// The 1 s accept timeout lets the loop recheck the state; it ends once connected or
			// once cancel() closes the server socket.
			while( mState != STATE_CONNECTED && !mmServerSocket.isClosed() )
			{
				
				Socket socket = null ;
					try
					{
						socket = mmServerSocket.accept() ;
						// Reads on the accepted control socket also time out after 1 s.
						socket.setSoTimeout( TIMEOUT_LISTENER ) ;
	
					} catch( InterruptedIOException e ) 
					{
						// accept() timed out, check the state and listen again
					} catch( IOException e )
					{
						if( mState == STATE_CONNECTED )
							Log.i( TAG, "accept() stopped in " + getStateName( mState ) ) ;
						else
							Log.e( TAG, "accept() failed in " + getStateName( mState ), e ) ;
					}
	
					if( socket != null )
					{
						synchronized( WifiConnection.this )
						{

							// Under the lock, a socket is taken only while listening or
							// connecting, and closed otherwise. The peer's host address doubles as
							// its name.
							switch( mState )
							{
							case STATE_LISTEN:
							case STATE_CONNECTING:
								connected(
										socket,
										socket.getInetAddress(),
										socket.getInetAddress().getHostAddress()
										) ;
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
		private final Socket mmSocket ;
		private final Wifi.Device mmHost ;

		public ConnectThread( Wifi.Device wifiDevice )
		{
			setName( TAG + "_ConnectThread" ) ;
			
			mmHost = wifiDevice;
			Socket tmp = null ;

			try
			{
				
				// On failure the UI is told at once and mmSocket stays null, so run() stops the
				// whole connection.
				tmp = new Socket( mmHost.mAddress.getHostAddress(), PORT_CONTROL_TCP ) ;
				tmp.setSoTimeout( TIMEOUT_CONNECTION ) ;
				
			} catch( IOException e )
			{
				Log.e( TAG, "create() failed", e ) ;
				connectionFailedTellUI() ;
			}
			mmSocket = tmp ;
		}

		@Override
		public void run()
		{

			if( mmSocket == null )
			{
				Log.e( TAG, "TCP socket is null, stopping here" ) ;
				WifiConnection.this.stop() ;
				return ;
			}

			synchronized( WifiConnection.this )
			{
				// Cleared first so connected() does not cancel this thread, which would close the
				// very socket being handed over.
				mConnectThread = null ;
			}

			connected( mmSocket, mmHost.mAddress, mmHost.mName ) ;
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
		private final Socket mmSocket ;
		private final InputStream mmInStream ;
		private final OutputStream mmOutStream ;

		public ConnectedThread( Socket socket )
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
			sendAlivePing() ;

			while( mState == STATE_CONNECTED )
			{
				try
				{
					// Any exception or error from readPacket ends the loop after connectionLost().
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
				mmOutStream.write( buffer ) ;

			} catch( IOException e )
			{
				// A write failure counts as a lost connection; the caller gets no exception.
				Log.e( TAG, "error writing data", e ) ;
				connectionLost() ;
			}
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

	@Override
	public Socket getStreamSocket( boolean isMicrophone ) throws IOException 
	{
		// Both sides must call this within overlapping 5 s windows: the listening side waits up to
		// 5 s for the peer, and the microphone side keeps trying to connect until the same
		// deadline.
		final long TIMEOUT = 5000 ;
		long timeStart = System.currentTimeMillis() ;
		try
		{
			long maxtime = timeStart + TIMEOUT ;

			// An already open streaming socket is returned as is.
			if( mStreamingSocket == null )
			{
				if( !isMicrophone )
				{

					ServerSocket ss = new ServerSocket( PORT_STREAM_TCP ) ;
					ss.setSoTimeout( TIMEOUT_CONNECTION ) ;

					while( ( mStreamingSocket == null ) && ( System.currentTimeMillis() < maxtime ) )
					{
						try
						{
							mStreamingSocket = ss.accept() ;

						} catch( InterruptedIOException e )
						{
							// accept() timed out, keep waiting until maxtime
						}
					}
					// Closing the listener leaves the accepted socket open; if the deadline
					// passed, null is returned.
					ss.close() ;
					if( mStreamingSocket != null )
						Log.i( TAG, "streaming socket created (server), connected=" + mStreamingSocket.isConnected() ) ;
					else
						Log.e( TAG, "cannot create streaming socket (server): timeout" ) ;

				} else
				{
					IOException ioe = null ;

					while( ( mStreamingSocket == null ) && ( System.currentTimeMillis() < maxtime ) )
					{
						try
						{
							// Needs an established control connection, as the peer address comes
							// from the connected thread's socket. Failed attempts are retried
							// immediately until the deadline.
							mStreamingSocket = new Socket( mConnectedThread.mmSocket.getInetAddress().getHostAddress(),
									PORT_STREAM_TCP ) ;
						} catch( IOException e )
						{
							ioe = e ;
						}
					}

					// Only the last failure is rethrown; an UnknownHostException is caught below
					// and becomes a null return.
					if( mStreamingSocket == null && ioe != null )
						throw ioe ;

					Log.e( TAG, "streaming socket created (client)" ) ;
				}
			}
		} catch( UnknownHostException e )
		{
			Log.e( TAG, "cannot create streaming socket: " + e.toString() ) ;
			e.printStackTrace() ;
			return null ;
		}
		return mStreamingSocket ;
	}
	
	
	@Override
	public void closeStreamSocket()
	{

		if( mStreamingSocket != null && !mStreamingSocket.isClosed() )
		{
			try
			{
				mStreamingSocket.close() ;
			} catch( IOException e )
			{
				e.printStackTrace() ;
			}
		}
		// Reset even if closing failed, so the next getStreamSocket builds a new socket.
		mStreamingSocket = null ;
	}

}
