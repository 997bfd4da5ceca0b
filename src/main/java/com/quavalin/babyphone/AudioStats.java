package com.quavalin.babyphone;

import android.util.Log;

/**
 * Per-buffer statistics. sSmoothHistory is static and shared by all instances.
 */
public class AudioStats {
	private static short[] sSmoothHistory;

	/** numbers of available samples */
	int mSamples;
	/** bias of values (offset from zero) */
	float mBias;
	/** range of the values around the bias */
	float mRange;
	/** RMS (Root Mean Square) of the values (unbiased) */
	float mRMS;
	/** range of the values with bias correction */
	float mRangeBiased;
	/** zero crossings (for tone/frequency detection) */
	int mZeroCrossCount;

	public int getSamples() {
		return mSamples;
	}

	public float getBias() {
		return mBias;
	}

	public float getRange() {
		return mRange;
	}

	public float getRangeBiased() {
		return mRangeBiased;
	}

	public float getRMS() {
		return mRMS;
	}

	/**
	 * Integer math. E.g. 10 crossings, 8000 Hz, 800 samples: 10*8000/800 = 100. bufferSize 0
	 * throws.
	 */
	public int getFrequencyByZeroCrossCount(int sampleRate, int bufferSize) {
		// 1st approach to find noise -> sounds with distinct tone/frequency
		return (mZeroCrossCount * sampleRate) / bufferSize;
	}

	@Override
	public String toString() {
		String type = "";
		// The three checks are exclusive, so exactly one label is set.
		if (isNothingRMS())
			type = "nothi";
		if (isNoiseRMS())
			type = "noise";
		if (isActionRMS())
			type = "actio";

		return "r" + (int) mRange + " rm=" + (int) mRMS + type;
	}

	/**
	 * detection thresholds
	 *
	 * These are the most relevant values for noise detection.
	 * - If a value is higher, detection starts.
	 * -  If a value is lower, detection stops.
	 */

	/** Below this, the sound is ignored. */
	static final float THRESHOLD_NOTHING;
	static {
		// Value from the actual RMS output (non-boosted). This is MIC
		// dependent.
		final float actualRMS = 50f
		// Values below are boosted in the software, so calculate
		// the relative value by the AMP factor.
				* (float) Math.sqrt(App.AMPLIFICATION);
		// 50 * sqrt(4) = 100.
		THRESHOLD_NOTHING = actualRMS;
	};

	/** Loud enough to be detected as action. */
	static final float THRESHOLD_ACTION;
	static {
		// Value from the actual RMS output (non-boosted). This is MIC
		// dependent.
		final float actualRMS = 200f
				// Values below are boosted in the software, so calculate
				// the relative value by the AMP factor.
				* (float) Math.sqrt(App.AMPLIFICATION);
		// 200 * sqrt(4) = 400.
		THRESHOLD_ACTION = actualRMS;
	};

	public boolean isNothingRMS() {
		return (mRMS < THRESHOLD_NOTHING);
	}

	public boolean isNoiseRMS() {
		// Both bounds inclusive, so together with the other two checks every non-NaN RMS falls
		// into exactly one class.
		return ((THRESHOLD_NOTHING <= mRMS) && (mRMS <= THRESHOLD_ACTION));
	}

	public boolean isActionRMS() {
		return (mRMS > THRESHOLD_ACTION);
	}

	/**
	 * With thresholds 100 and 400: RMS 250 -> 150*50/300 = 25. RMS 2400 -> 2000*50/4000 + 50 = 75.
	 * 100 is reached at RMS 4400, i.e. 11 times the action threshold.
	 */
	public int toPercent() {
		return isNothingRMS() ? 0
				: isNoiseRMS() ?
				// noise -> linear 0..50 %
						(int) ((mRMS - THRESHOLD_NOTHING) * 50f / (THRESHOLD_ACTION - THRESHOLD_NOTHING))
						// action -> stretch to 10*action = 100%
						// -> linear 51..100 %
						: Math.min(
								100,
								(int) ((mRMS - THRESHOLD_ACTION)
										* 50f / (10f * THRESHOLD_ACTION) + 50));
	}

	/**
	 * Test the amplification.
	 * <p>
	 * {@link #amplify(short, float)}. <br>
	 * {@link #amplifyActions(short, float)}.
	 */
	public static void test() {
		Log.e("test", "10 " + amplifyActions((short) 10, 3f));
		Log.e("test", "100 " + amplifyActions((short) 100, 3f));
		Log.e("test", "500 " + amplifyActions((short) 500, 3f));
		Log.e("test", "1000 " + amplifyActions((short) 1000, 3f));
		Log.e("test", "5000 " + amplifyActions((short) 5000, 3f));
		Log.e("test", "-5000 " + amplifyActions((short) -5000, 3f));
		Log.e("test", "20000 " + amplifyActions((short) 20000, 3f));
	}

	/**
	 * Amplify a sample by the given factor, clipped to 16 bit.
	 */
	private static short amplify(short fValue, float factor) {
		// E.g. 10000 * 4 = 40000 is clipped to 32767. The int cast comes before min so large
		// values clip rather than wrap.
		return (fValue >= 0) ?
		// cast to (int) to avoid problems with MAX_VALUE
				(short) Math.min((int) (fValue * factor), Short.MAX_VALUE)
				: (short) Math.max(fValue * factor, Short.MIN_VALUE);
	}

	/**
	 * Process action sounds (crying, yelling, etc) to get visible, but no
	 * clipping.
	 * <p>
	 * fullValue = maximum value of the short (@link {@link Short#MAX_VALUE}).
	 * 
	 * @param fValue
	 *            input sample
	 * @param factor
	 *            gain
	 * @return amplified / reduced value.
	 */
	@SuppressWarnings("unused")
	private static short amplifyActions(short fValue, float factor) {
		// how high is the max "allowed" output?
		double fMax = Math.atan(Short.MAX_VALUE * factor);

		// value in relation to the max_value
		double inValue = (fValue * factor) / (double) Short.MAX_VALUE;

		// apply the atan algorithm to get the compressed value
		double outValue = Math.atan(inValue) / fMax;

		// make sure to be 16bit
		short compressedValue = (outValue >= 0d) ?
						(short) Math.min(Short.MAX_VALUE,
								Short.MAX_VALUE * outValue)
						: (short) Math.max(Short.MIN_VALUE,
								Short.MAX_VALUE * outValue);

		return compressedValue;
	}

	/**
	 * Requires initSmoothing first. Shifts the history by one, dropping the last entry, and
	 * returns the truncated mean.
	 */
	private static short smooth(short value) {
		// overwrite oldest entry
		for (int i = sSmoothHistory.length - 2; i >= 0; i--) {
			sSmoothHistory[i + 1] = sSmoothHistory[i];
		}
		// insert value as first entry
		sSmoothHistory[0] = value;

		// average
		int sum = 0;
		for (int i = 0; i < sSmoothHistory.length; i++) {
			sum += sSmoothHistory[i];
		}
		return (short) (sum / sSmoothHistory.length);
	}

	private static void initSmoothing(int queueLength) {
		// init with zeros
		sSmoothHistory = new short[queueLength];
		for (int i = 0; i < sSmoothHistory.length; i++) {
			sSmoothHistory[i] = 0;
		}
	}

	/**
	 * Statistics use the raw samples. With amplification, sdata is overwritten in place and zero
	 * crossings are counted on the amplified values. For an empty array mBias is NaN and mRMS
	 * stays 0.
	 */
	public static AudioStats calculate(short[] sdata, boolean doAmplification) {
		short min = Short.MAX_VALUE;
		short max = Short.MIN_VALUE;

		// calculate factor
		float factor = doAmplification ?
		// boost signal
				App.AMPLIFICATION
				// do not change signal
				: 1f;

		// initialize math values
		int total = 0;
		// val*val fits in int; the sum needs long. total is int and stays exact up to 65536
		// full-scale samples.
		long totalRMS = 0;
		// smoothing queue length
		int SMOOTH_QUEUE = 5;
		initSmoothing(SMOOTH_QUEUE);
		// sliding window of values, amplified
		int ZERO_CROSS_THRESHOLD = (int) THRESHOLD_NOTHING; // see above
		int zeroCrossCount = 0;
		short u0 = 0;
		for (int i = 0; i < sdata.length; i++) {
			// sum
			short val = sdata[i];
			total += val;
			totalRMS += val * val;
			// detect range
			if (val < min)
				min = val;
			if (val > max)
				max = val;
			// amplify?
			if (doAmplification) {
				// modifier clears distortions -> add/subtract 64
				short compressedValue = amplify(sdata[i], factor);
				// Clearing the low 6 bits rounds down to a multiple of 64: 100 -> 64, -100 ->
				// -128.
				sdata[i] = (short) (compressedValue & (short) ~63);
			}
			// zero crossing (detect "consistent wave")
			if ((u0 > ZERO_CROSS_THRESHOLD)
					&& (sdata[i] < (-1 * ZERO_CROSS_THRESHOLD))) {
				zeroCrossCount++;
			} else if ((u0 < (-1 * ZERO_CROSS_THRESHOLD))
					&& (sdata[i] > ZERO_CROSS_THRESHOLD)) {
				zeroCrossCount++;
			}
			u0 = sdata[i];
		}

		// create results
		AudioStats result = new AudioStats();
		result.mSamples = sdata.length;
		result.mBias = total / (float) sdata.length;
		result.mRange = Math.abs(max - min) / 2f;
		// re-do range for with bias corrections
		float bmin = min + result.mBias;
		float bmax = max - result.mBias;
		// Equals |range - bias|. E.g. min -100, max 300, bias 50: range 200, biased 150.
		result.mRangeBiased = Math.abs(bmax - bmin) / 2f;
		if (sdata.length > 0) {
			// calculate and correct RMS
			result.mRMS = (float) Math.sqrt((totalRMS / sdata.length));
		}

		result.mZeroCrossCount = zeroCrossCount;

		// return
		return result;
	}

	/**
	 * An empty array counts as zero.
	 */
	public static boolean isZero(short[] sdata) {
		for (short sd : sdata) {
			if (sd != 0) {
				return false;
			}
		}
		return true;
	}

}
