/*
 * Static helpers for the app: converting between ints, byte arrays, dotted IP strings and 16-bit
 * audio samples, GZIP packing of byte arrays, halving sample arrays, and vibration patterns. Int
 * conversions use big-endian byte arrays, while the sample conversions use little-endian order.
 * The alarm keeps its Vibrator in a static field, so vibrateAlarmStop only has something to cancel
 * after vibrateAlarmStart has run.
 */
package com.quavalin.babyphone;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Tools
{
	private static final String TAG = "BabyPhone" + Tools.class.getSimpleName() ;
	
	private static Vibrator sVibratorAlarm = null ;
	/**
	 * Alarm vibration pattern: alternating off and on durations in milliseconds, starting with no
	 * delay.
	 */
	private static long[] sPatternVibrate = { 0, 100, 50, 100, 250 } ;
	
	public static int bytesToInt( byte[] bytes )
	{
		// Reads the first four bytes big-endian, most significant first, so {0, 0, 1, 1} gives
		// 257; a shorter array throws ArrayIndexOutOfBoundsException.
		return ( bytes[ 3 ] & 0xFF ) | ( bytes[ 2 ] & 0xFF ) << 8 | ( bytes[ 1 ] & 0xFF ) << 16 | ( bytes[ 0 ] & 0xFF ) << 24 ; 
	}
	public static int bytesToInt2( byte[] bytes )
	{
		// A wrong length is only logged; getInt still reads the first four bytes and throws
		// BufferUnderflowException if fewer than four exist.
		if( bytes.length != 4 )
		{
			Log.e( TAG, "cannot convert byte array to int, bad length" ) ;
			new Throwable().printStackTrace() ;
		}
		return java.nio.ByteBuffer.wrap( bytes ).getInt() ;
	}
	
    public static int addressAddOne( int address )
    {
    	byte[] bytes = Tools.intToBytes( address ) ;
		// The native byte order picks which end is incremented first; in either branch a byte that
		// wraps from 0xFF to 0 carries one into its neighbour, for up to three carries.
		if( ByteOrder.nativeOrder() == java.nio.ByteOrder.LITTLE_ENDIAN )
		{
			bytes[ 0 ] ++ ;
			if( bytes[ 0 ] == 0 )
			{
				bytes[1] ++ ;
				if( bytes[1] == 0 )
				{
					bytes[2] ++ ;
					if( bytes[2] == 0 )
					{
						bytes[3] ++ ;
					}
				}
			}
		} else
		{
			bytes[ 3 ] ++ ;
			if( bytes[ 3 ] == 0 )
			{
				bytes[2] ++ ;
				if( bytes[2] == 0 )
				{
					bytes[1] ++ ;
					if( bytes[1] == 0 )
					{
						bytes[0] ++ ;
					}
				}
			}
		}
		return Tools.bytesToInt( bytes ) ;
    }
	
	public static String intToIpAddressString( int ip )
	{
		byte[] bytes = intToBytes( ip ) ;
		// Prints the lowest byte of the int first: 0x0100A8C0 splits into {1, 0, 168, 192} and
		// prints as 192.168.0.1.
		return String.format( "%d.%d.%d.%d", toUnsignedInt( bytes[ 3 ] ), toUnsignedInt( bytes[ 2 ] ), toUnsignedInt( bytes[ 1 ] ),
				toUnsignedInt( bytes[ 0 ] ) ) ;
	}
	
	public static byte[] intToBytes( int value )
	{
		return new byte[] { 
				(byte)( value >> 24 & 0xFF ),
				(byte)( value >> 16 & 0xFF ), 
				(byte)( value >> 8 & 0xFF ), 
				(byte)( value & 0xFF )
		} ;
	}
	public static byte[] intToBytes2( int value )
	{
		ByteBuffer bb = ByteBuffer.allocate( 4 ) ;
		bb.putInt( value ) ;
		return bb.array() ;
	}
	
	public static void test()
	{
		Log.e( "TEST",  "0: " + bytesToInt( intToBytes( 0 ) ) ) ;
		Log.e( "TEST",  "10: " + bytesToInt( intToBytes( 10 ) ) ) ;
		Log.e( "TEST",  "257: " + bytesToInt( intToBytes( 257 ) ) ) ;
		Log.e( "TEST",  "70000: " + bytesToInt( intToBytes( 70000 ) ) ) ;
		Log.e( "TEST",  "200000000: " + bytesToInt( intToBytes( 200000000 ) ) ) ;
	}
	
	public static int toUnsignedInt( byte b )
	{
		return b & 0xFF ;
	}
	
	public static byte[] shortToBytes( short[] input )
	{
		byte[] out = new byte[ input.length * 2 ] ;

		// Two bytes per sample, low byte first: the sample 0x1234 becomes {0x34, 0x12}.
		ByteBuffer.wrap( out ).order( ByteOrder.LITTLE_ENDIAN ).asShortBuffer().put( input ) ;

		return out ;
	}

	public static short[] bytesToShort( byte[] input )
	{
		// The length is halved with integer division, so an odd trailing byte is dropped: 5 bytes
		// give 2 samples.
		short[] out = new short[ input.length / 2 ] ;

		ByteBuffer.wrap( input ).order( ByteOrder.LITTLE_ENDIAN ).asShortBuffer().get( out ) ;

		return out ;
	}
	
	public static byte[] zip( byte[] rawByteArray ) throws IOException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream() ;
		GZIPOutputStream gzipOS = new GZIPOutputStream( output ) ;
		gzipOS.write( rawByteArray ) ;
		// finish() writes the GZIP trailer; the bytes must be taken after it, or the array would
		// hold an incomplete stream.
		gzipOS.finish() ;
		gzipOS.flush() ;
		byte[] compressedByteArray = output.toByteArray() ;
		gzipOS.close() ;
		output.close() ;
        return compressedByteArray ;
	}

	
	public static byte[] unzip( byte[] compressedByteArray )
	{
		InputStream input = new ByteArrayInputStream( compressedByteArray ) ;

		int readCount ;
		byte[] buffer = new byte[ 1024 ] ;
		GZIPInputStream gzipIS ;
		ByteArrayOutputStream out ;
		try
		{
			gzipIS = new GZIPInputStream( input ) ;

			out = new ByteArrayOutputStream( compressedByteArray.length * 10 ) ;

			while( true )
			{
				readCount = gzipIS.read( buffer ) ;
				if( readCount == -1 )
					break ;
				out.write( buffer, 0, readCount ) ;
			}

			gzipIS.close() ;

			out.close() ;

			return out.toByteArray() ;
		} catch( IOException e )
		{
			Log.e( TAG, "unzip(): " + e.toString() ) ;
			e.printStackTrace() ;
			// Any read failure, including empty or corrupt input, yields an empty array instead of
			// an exception, so callers must treat length 0 as failure.
			return new byte[ 0 ] ;
		}
	}
	

    public static short[] shrinkAudioDataToHalf( short[] buffer )
    {
    	// Keeps the even-indexed samples: {a, b, c, d, e} becomes {a, c}.
    	short[] shortblock = new short[ buffer.length / 2 ] ;
		for( int i = 0 ; i < buffer.length / 2 ; i ++ )
			shortblock[ i ] = buffer[ i * 2 ] ;
		return shortblock ;		
    }
    
	public static void vibratePulse( Context ui )
	{
		Vibrator vibrator = ( Vibrator ) ui.getSystemService( Context.VIBRATOR_SERVICE ) ;
		vibrator.vibrate( new long[] { 0, 50 }, -1 ) ;
	}

	public static void vibrateConnectionUnstable( Context ui )
	{
		Vibrator vibrator = ( Vibrator ) ui.getSystemService( Context.VIBRATOR_SERVICE ) ;
		vibrator.vibrate( new long[] { 0, 100, 50, 100 }, -1 ) ;
	}
	
	public static void vibrateAlarmStart( Context context )
	{
		if( sVibratorAlarm == null )
			sVibratorAlarm = ( Vibrator ) context.getSystemService( Context.VIBRATOR_SERVICE ) ;

		// Repeat index 0 loops the whole pattern until vibrateAlarmStop cancels it.
		sVibratorAlarm.vibrate( sPatternVibrate, 0 ) ;
	}
	
	public static void vibrateAlarmStop()
	{
		// Does nothing if no alarm was ever started.
		if( sVibratorAlarm != null )
			sVibratorAlarm.cancel() ;
	}

}
