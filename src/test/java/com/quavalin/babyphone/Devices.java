package com.quavalin.babyphone;

import android.media.AudioManager;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The sound devices: a microphone that hears a tone, a speaker that keeps what it plays, the audio settings. */
class Devices
{
	/**
	 * A tone of the given amplitude that the microphone hears at the recording rate: a read waits
	 * until the sound it asks for has been heard, as a real one does.
	 */
	static class Mic implements ShadowAudioRecord.AudioRecordSource
	{
		volatile int amplitude;
		private long mHeardSince;
		private long mDelivered;
		private long mLastRead;

		@Override
		public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking)
		{
			for (int i = 0; i < sizeInShorts; i++)
			{
				audioData[offsetInShorts + i] = (short) (amplitude * Math.sin(i * 2 * Math.PI / 16));
			}
			long now = System.currentTimeMillis();
			if (now - mLastRead > 1000)
			{
				// a new recording
				mHeardSince = now;
				mDelivered = 0;
			}
			mDelivered += sizeInShorts;
			long wait = mHeardSince + mDelivered / 8 - now;
			try
			{
				if (wait > 0) Thread.sleep(wait);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			mLastRead = System.currentTimeMillis();
			return sizeInShorts;
		}
	}

	/**
	 * AudioTrack with a speaker: each write plays all it is given at once; the loudest sample is
	 * kept. The playback head, which tells how far it has played, lags sLag samples behind what
	 * was written; with sRealTime a write lasts as long as its sound, and the head moves on meanwhile.
	 */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack
	{
		static volatile long sPlayed;
		static volatile int sLoudest;
		static volatile int sLag;
		static volatile boolean sRealTime;
		private volatile int mWritten;
		private volatile long mWriteStarted;
		private volatile int mWriting;

		@Implementation
		protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking)
		{
			for (int i = offsetInShorts; i < offsetInShorts + sizeInShorts; i++)
			{
				sLoudest = Math.max(sLoudest, Math.abs(audioData[i]));
			}
			sPlayed += sizeInShorts;
			if (sRealTime)
			{
				mWriting = sizeInShorts;
				mWriteStarted = System.currentTimeMillis();
				try
				{
					Thread.sleep(sizeInShorts / 8);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
			mWriteStarted = 0;
			mWritten += sizeInShorts;
			return sizeInShorts;
		}

		@Implementation
		@Override
		protected int getPlaybackHeadPosition()
		{
			long started = mWriteStarted;
			int playing = started > 0 ? (int) Math.min(mWriting, (System.currentTimeMillis() - started) * 8) : 0;
			return Math.max(0, mWritten + playing - sLag);
		}
	}

	/**
	 * AudioManager as on Android, which takes "key=value" parameters with or without a closing
	 * ';' (Robolectric's wants the ';'). Every run uses it: robolectric.properties names it.
	 */
	@Implements(AudioManager.class)
	public static class AudioSettings extends ShadowAudioManager
	{
		@Implementation
		@Override
		protected void setParameters(String keyValuePairs)
		{
			super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
		}
	}
}
