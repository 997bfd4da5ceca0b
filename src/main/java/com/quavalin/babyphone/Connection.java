package com.quavalin.babyphone;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** talking to another device, either via BT or Wifi
 *
 **/
public abstract class Connection {
    
	/**
	 * Name of the charset used on both sides for text message payloads.
	 */
	public static final String UTF8 = "UTF-8";

	/**
	 * Type bytes start every packet; both devices must use the same values or readPacket restarts
	 * the connection.
	 */
	public static final byte TYPE_DATA=1;
	public static final byte TYPE_MESSAGE=2;
	public static final byte TYPE_ALIVE_PING=3;

	/**
	 * readPacket sends an alive ping once more than this many ms have passed since the last one
	 * received.
	 */
	static final long PING_RESPOND_TIME = 1000*1;
	/**
	 * Only applies once a ping has been received on the current connection, because setState
	 * resets the ping time to 0.
	 */
	static final long TIMEOUT_LOST_CONNECTION = 1000*10;

	public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device

	static final String TAG = "BabyPhone" + Connection.class.getSimpleName();
	protected static final long READ_TIMEOUT_MS = 5000;

	public abstract void start();

    public void stop() {
        mStopCounter++;
        mReceiver.onReceiveMessage(DeviceMessage.MSG_CONNECTION_STOPPED);
    }

    public abstract void connect(BluetoothDevice device, Wifi.Device deviceWifi);

	public static final int BYTES_IN_INT = 4; // 4*8=32 bit

	protected int mState = STATE_NONE;
	protected boolean mTryToReconnect = false;
	/** if not null, it is connected to this device (or trying to) */
	protected Wifi.Device mCurrentWifiDeviceConnected = null;
	/**
	 * One counter shared by data, message and ping packets. It cycles 0..9 and is written after
	 * every type byte; readPacket reads it and ignores it.
	 */
	byte mSeed = 0; // to verify bytes in stream kind-of

    public void setTryToReconnect(boolean active) {
        mTryToReconnect = active;
    }

	/** to write as raw bytes, because I use a packet layout:
	 * first byte tells what the packet contains
	 * next 4 bytes are the payload size: [int]
	 * then a seed byte counting 0..9
	 * rest is payload
	 */
	protected abstract void writeRaw(byte[] out);

	/**
	 * Static, so it is shared by every connection. It is both the receive limit and the basis of
	 * the send split of PAYLOAD_MAX_BYTES / 2 shorts. At 50000 each packet holds 25000 shorts,
	 * which is 50000 raw bytes before zipping.
	 */
	protected static int PAYLOAD_MAX_BYTES = 50000;

	protected DataReceiver mReceiver;
	protected Handler mUiHandler;
	/** callback for UI */
	public void updateUIHandler(Handler uiHandler) {
	   mUiHandler = uiHandler;	   
	}

    public static int getPackageSize() {
        return PAYLOAD_MAX_BYTES;
    }
    /**
     * Both devices need the same value, or the receiver rejects packets that are bigger than its
     * own limit.
     */
    public static void setPackageSize(int bytes) {
        PAYLOAD_MAX_BYTES = bytes;
        Log.i(Connection.TAG,"set connection package size="+ PAYLOAD_MAX_BYTES + "b");
    }

    // quality monitor
    long mLastAlivePingReceivedAt = 0;
    long mTimeSinceLastPingReceived = 0; // ms

    /**
     * Returns 0 until a ping has arrived. After that it is the gap between the last ping and the
     * start of the latest readPacket call, not a measured round trip.
     */
    public long getPingRoundtripTime() {
        if (mLastAlivePingReceivedAt == 0)
            return 0;
        else
            return mTimeSinceLastPingReceived;
    }



    /**
     * Reads at most one packet per call, so callers loop. A timed-out or empty read sleeps 100 ms
     * and returns without waiting further.
     */
    protected void readPacket(InputStream is) throws IOException {


        // instead of waiting for a TCP/IP alive ping, I implemented
        // this mechanism which checks if a ping was received in X sec.
        long now = System.currentTimeMillis();
        // Computed before the ping branch updates the timestamp, so a ping packet still sees the
        // gap since the previous ping.
        mTimeSinceLastPingReceived = now - mLastAlivePingReceivedAt;
        if (mState == Connection.STATE_CONNECTED && mLastAlivePingReceivedAt > 0 &&
                mTimeSinceLastPingReceived > Connection.TIMEOUT_LOST_CONNECTION) {
            // last alive package was received a while ago

            Log.e(TAG, "TIMEOUT_LOST_CONNECTION " + mTimeSinceLastPingReceived + "ms in " + getStateName(mState));
            // TODO should I wait a few sec or too early?
            restartConnectionAndTellOtherDevice();

        } else {



            // peek at the first byte to see what type of data it is
            int first = -1;
            // A SocketTimeoutException leaves first at -1, which is handled like no data.
            try {
                first = is.read();
            } catch (SocketTimeoutException e) {
                // ignore here
            } catch (IOException e) {
                Log.e(TAG, "socket.read() " + Connection.getStateName(mState), e);
                restartConnectionAndTellOtherDevice(); // TODO really swallow?
                return;
            }

            if (first == -1) {

                // nothing read yet, wait a bit
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } else if (first == TYPE_DATA) {

                byte buffSize[] = new byte[Connection.BYTES_IN_INT];
                int r = fillBufferCompletely(is, buffSize, Connection.BYTES_IN_INT);
                if (Connection.BYTES_IN_INT != r) {
                    Log.e(TAG, "payload size error, dumping connection");
                    restartConnectionAndTellOtherDevice();
                } else {

                    // The seed is consumed only to keep the stream aligned; its value is never
                    // compared.
                    is.read(); // seed

                    int payLoadSize = Tools.bytesToInt(buffSize);

                    // Checked before allocating, since a corrupt header can decode to a negative
                    // or huge size.
                    if (payLoadSize < 0 || payLoadSize > PAYLOAD_MAX_BYTES) {
                        Log.e(TAG, "readPacket() " + "data payloadSize=" + payLoadSize + ", max=" + PAYLOAD_MAX_BYTES);
                        restartConnectionAndTellOtherDevice();

                    } else {
                        byte[] buffer = new byte[0];

                        try {
                            buffer = new byte[payLoadSize];
                        } catch (OutOfMemoryError e) {
                            Log.e(TAG, "OOM, tried to allocate " + payLoadSize, e);
                            restartConnectionAndTellOtherDevice();
                        }
                        r = 0;
                        // After a failed allocation the buffer stays empty, so the read is skipped
                        // and r stays 0. The IOException below then follows unless the size was 0.
                        if (buffer.length == payLoadSize) {
                            r = fillBufferCompletely(is, buffer, payLoadSize);
                        }

                        if (r != payLoadSize) {
                            throw new IOException(TAG + " cannot read data payload (size, timeout)?");
                        } else {

                            // Extract the audio data
                            final byte[] decompressed = Tools.unzip(buffer);
                            final short[] dataShort = Tools.bytesToShort(decompressed);

                            // Pass it on for playback etc
                            mReceiver.onReceiveStreamData(dataShort, payLoadSize);
                        }
                    }
                }
            } else if (first == TYPE_MESSAGE) {
                // probably a command/message/string of some kind
                byte buffSize[] = new byte[Connection.BYTES_IN_INT];
                int r = fillBufferCompletely(is, buffSize, Connection.BYTES_IN_INT);
                if (Connection.BYTES_IN_INT != r) {
                    Log.e(TAG, "message size error, dumping connection");
                    restartConnectionAndTellOtherDevice();

                } else {
                    is.read(); // seed

                    int payLoadSize = Tools.bytesToInt(buffSize);

                    if (payLoadSize < 0 || payLoadSize > PAYLOAD_MAX_BYTES) {
                        Log.e(TAG, "readPacket() " + "message payloadSize=" + payLoadSize + ", max=" + PAYLOAD_MAX_BYTES);
                        restartConnectionAndTellOtherDevice();
                    } else {
                        byte[] buffer = new byte[0];

                        try {
                            buffer = new byte[payLoadSize];
                        } catch (OutOfMemoryError e) {
                            Log.e(TAG, "OOM, tried to allocate " + payLoadSize, e);
                            restartConnectionAndTellOtherDevice();
                        }


                        r = fillBufferCompletely(is, buffer, payLoadSize);
                        if (r != payLoadSize) {
                            throw new IOException(TAG + " cannot read message payload, size or timeout issue?");
                        } else {

                            // Decoded as UTF-8 to match sendMessage.
                            String rec = new String(buffer, UTF8);
                            mReceiver.onReceiveMessage(rec);
                        }
                    }
                }
            } else if (first == TYPE_ALIVE_PING) {
                is.read(); // seed
                // Integer division: a 5999 ms gap gives 5 and is not logged, a 6000 ms gap gives 6
                // and is.
                if (mLastAlivePingReceivedAt > 0 && (mTimeSinceLastPingReceived / 1000) > 5) {
                    Log.e(TAG, "time since last alive-ping: " + mTimeSinceLastPingReceived + "ms");
                }
                // already updated before, could be 0
                mLastAlivePingReceivedAt = now;

                // mUiHandler must be set before packets are read, or this line throws a
                // NullPointerException.
                mUiHandler.obtainMessage(ActivityMain.MESSAGE_PING_ALIVE, 0, 0).sendToTarget();

            } else {
                // Without a known type the packet length is unknown, so the stream cannot be
                // realigned and the connection is restarted.
                Log.e(TAG, "unknown first byte: " + first);
                restartConnectionAndTellOtherDevice();
            }

            //
            // send a ping every couple of sec
            //
            if (mTimeSinceLastPingReceived > Connection.PING_RESPOND_TIME) {
                sendAlivePing();
            }
        }
    }

    /**
     * Falls back to listening, then sends MESSAGE_CONNECTION_FAILED to the UI.
     */
    protected void connectionFailedTellUI() {
        setState(STATE_LISTEN);


        // Send a failure message back to the Activity
        Message msg = mUiHandler.obtainMessage(ActivityMain.MESSAGE_CONNECTION_FAILED);
        mUiHandler.sendMessage(msg);
    }


    /*
     * asks the connected device to restart as well, then restarts this side
     */
    protected void restartConnectionAndTellOtherDevice() {
        // The restart request is only written while connected; in any other state sendMessage
        // would drop it.
        if (mState == STATE_CONNECTED) {
            Log.e(TAG, "something went wrong, asking connected device to hang up and restart");
            sendMessage(DeviceMessage.MSG_PLEASE_RESTART); // TODO turn into command
        } else {
            Log.e(TAG, "something went wrong, current state=" + getStateName(mState));
        }
        connectionLost();
    }

    /**
     * Stops, waits 1 s, then starts again, unless stop() came first. This blocks the calling
     * thread, often the reading thread.
     */
    protected void connectionLost() {
        // TODO make sure this can only be done once in a while depending on last time done

        // stop() leaves STATE_NONE: a connection stopped on purpose is not started again
        if (mState == STATE_NONE) {
            return;
        }

        long now = System.currentTimeMillis();




        // try again
        stop();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        start(); // TODO prevent spamming this method

        if (mTryToReconnect) {

            Log.i(TAG,"connectionLost(), trying to reconnect");

            // The receiver is told only when reconnecting is enabled.
            mReceiver.onReceiveMessage(DeviceMessage.MSG_CONNECTION_LOST_IN_THIS_DEVICE); // super important
            mUiHandler.obtainMessage(ActivityMain.MESSAGE_CONNECTION_LOST,0,0).sendToTarget();
            mLastConnectionLostAt = now;
        } else {

            Log.i(TAG,"connectionLost(), but not trying to reconnect");
        }

    }

    protected long mLastConnectionLostAt = 0;

    /**
     * Each state change resets the ping time, so the lost-connection timeout and
     * getPingRoundtripTime start over for every connection.
     */
    protected synchronized void setState(int state) {
        // Give the new state to the Handler so the UI Activity can update

        String stateNameBefore = getStateName(mState);
        String stateNameAfter = getStateName(state);
        Log.d(TAG, "setState() " + stateNameBefore + " --> " + stateNameAfter);
        mState = state;
        mLastAlivePingReceivedAt = 0; // to allow new connection to reset this

        // The receiver hears about a new connection before the UI gets MESSAGE_STATE_CHANGE.
        if (mState == STATE_CONNECTED) {
            // super important to let main activity handle this
            mReceiver.onReceiveMessage(DeviceMessage.MSG_CONNECTION_ESTABLISHED_IN_THIS_DEVICE);
        }

        // arg1 carries the new state.
        mUiHandler.obtainMessage(ActivityMain.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();


    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Sends the current state to the UI again without changing it.
     */
    public void requestConnectionStateUpdate() {
        mUiHandler.obtainMessage(ActivityMain.MESSAGE_STATE_CHANGE, mState, -1).sendToTarget();
    }

    /**
     * Values outside the four states give "unknown state N".
     */
    public static String getStateName(int state) {
        String stateName = "unknown state "+state;
        switch (state) {
            case STATE_NONE:
                stateName = "STATE_NONE";
                break;
            case STATE_LISTEN:
                stateName = "STATE_LISTEN";
                break;
            case STATE_CONNECTING:
                stateName = "STATE_CONNECTING";
                break;
            case STATE_CONNECTED:
                stateName = "STATE_CONNECTED";
                break;
        }
        return stateName;
    }


    public abstract Socket getStreamSocket(boolean b) throws IOException;

    public abstract void closeStreamSocket();

    //
    //  MAIN PUBLIC THINGS FOR CALLIING
    //

    /** write processed audio to the output stream, i.e. to be sent to
     *  the other device */
    public int sendData(short [] dataRaw) {
        int allBytesZipped = 0;

        synchronized (this) {

            if (mState == Connection.STATE_CONNECTED) {

                int offShorts = 0; // current offset in shorts
                while (offShorts < dataRaw.length) {

                    //
                    // split data in parts to be copied to suitable packet size
                    //
                    int sizePart = Math.min(Connection.PAYLOAD_MAX_BYTES / 2, mLeftOverData.length + dataRaw.length - offShorts);


                    short[] dataPacketShort;

                    dataPacketShort = new short[sizePart];
                    if (mLeftOverData.length > 0) {
                        System.arraycopy(mLeftOverData, 0, dataPacketShort, 0, mLeftOverData.length);
                        // Leftover data only exists on the first pass, when offShorts is 0, so
                        // copying from index 0 of dataRaw matches the offset.
                        System.arraycopy(dataRaw, 0, dataPacketShort, mLeftOverData.length, dataPacketShort.length - mLeftOverData.length);
                        offShorts += (dataPacketShort.length) - (mLeftOverData.length);
                        mLeftOverData = new short[0];
                    } else {
                        System.arraycopy(dataRaw, offShorts, dataPacketShort, 0, dataPacketShort.length);
                        offShorts += dataPacketShort.length;
                    }

                    // Every packet sent carries exactly PAYLOAD_MAX_BYTES / 2 shorts. A short tail
                    // waits for the next call, and the loop then ends because offShorts has reached
                    // dataRaw.length.
                    if (sizePart < Connection.PAYLOAD_MAX_BYTES / 2) {
                        // keep the incomplete part for the next call
                        mLeftOverData = new short[sizePart];
                        System.arraycopy(dataPacketShort, 0, mLeftOverData, 0, sizePart);
                        continue;
                    }


                    //
                    // compress
                    //
                    byte[] dataPacket;
                    try {
                        dataPacket = Tools.zip(Tools.shortToBytes(dataPacketShort));
                    } catch (IOException e) {
                        Log.e(TAG, "compression error: " + e.toString());
                        e.printStackTrace();
                        return 0; // TODO only when testing
                    }

                    // A block that grew when zipped is dropped and that audio is not sent.
                    if (dataPacket.length > dataPacketShort.length * 2) {
                        Log.e(TAG, "compression error: " + dataPacketShort.length * 2 + " zipped to " + dataPacket.length + ", won't send this block");
                    } else if (dataPacket.length > Connection.PAYLOAD_MAX_BYTES) {
                        Log.e(TAG, "block size error: " + dataPacketShort.length * 2 + " zipped to " + dataPacket.length + ", max=" + Connection.PAYLOAD_MAX_BYTES + ", won't send this block");
                    } else {
                        //
                        // first write type byte
                        //
                        writeRaw(new byte[]{TYPE_DATA});

                        //
                        // next write the size of the compressed payload
                        //
                        writeRaw(Tools.intToBytes(dataPacket.length));

                        // add seed
                        writeRaw(new byte[]{mSeed++});
                        // Post-increment sends 0..9, then wraps to 0.
                        if (mSeed > 9) {
                            mSeed = 0; // reset
                        }

                        //
                        // now write the data itself
                        //
                        writeRaw(dataPacket);
                    }


                    allBytesZipped += dataPacket.length;
                }
            }

        }

        return allBytesZipped;
    }

    /** sends a text message to the other device */
    public void sendMessage(String command) {

        byte[] dataPacket;

        try {
            // Encoded before taking the lock, so the length written below is a byte count, not a
            // character count.
            dataPacket = command.getBytes(Connection.UTF8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // should never throw, but just in case
            dataPacket = command.getBytes();
        }

        synchronized (this) {

            // When not connected the message is dropped without notice.
            if (mState == Connection.STATE_CONNECTED) {

                //
                // first write type byte
                //
                writeRaw(new byte[]{TYPE_MESSAGE});

                //
                // next write the size of the message
                //
                writeRaw(Tools.intToBytes(dataPacket.length));

                // then the seed
                writeRaw(new byte[]{mSeed++});
                if (mSeed > 9) {
                    mSeed = 0; // reset
                }

                //
                // now write the data itself
                //
                writeRaw(dataPacket);


            }
        }
    }

    /** tells the other device that this connection is alive */
    protected void sendAlivePing() {

        // A ping is two bytes, type and seed, with no size field; the reader reads exactly one
        // byte after the type.
        synchronized (this) {
            if (mState == Connection.STATE_CONNECTED) {

                // first write type byte
                writeRaw(new byte[]{TYPE_ALIVE_PING});

                // next add seed for validation
                writeRaw(new byte[]{mSeed++});

                if (mSeed > 9) {
                    mSeed = 0; // reset
                }
            }
        }
    }

    /**
     * Holds shorts carried over between sendData calls. It is only accessed while holding the lock
     * on this.
     */
    private short[] mLeftOverData = new short[0];

    /** will use patient behaviour to read stream */
    protected static int fillBufferCompletely(InputStream is, byte[] buffer, int size) throws IOException {

        long timeoutAfter = System.currentTimeMillis() + READ_TIMEOUT_MS;

        int offset = 0;
        while (offset < size) {
            int readThis = is.read(buffer,offset,size-offset);
            if (readThis == -1) {

                if (System.currentTimeMillis() > timeoutAfter) {
                    Log.e(TAG, "read timeout (max " + READ_TIMEOUT_MS + "ms)");
                    // timeout, will return -1 or less than expected size
                    if (offset == 0) {
                        // -1 tells "nothing read" apart from a partial read.
                        offset = -1;
                    }
                    return offset;
                }

                // this is probably ok, just wait for more bytes
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, "fillBufferCompletely(): " + e.toString());
                    e.printStackTrace();
                    // An interrupt ends the read as an IOException.
                    throw new IOException(TAG + " reading thread interrupted");
                }
            } else {
                offset += readThis;
            }
        }
        if (offset != size) {
            Log.e(TAG, "offset " + offset + " != size " + size);
        }
        return offset;
    }
    /**
     * Incremented by every stop() call, including the ones made by connectionLost.
     */
    protected int mStopCounter = 0; // number of times connection (bluetooth/wifi) was stopped



}
