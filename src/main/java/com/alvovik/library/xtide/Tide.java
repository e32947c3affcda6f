/*
 * Tide-station view built on Station's native binding; levels for one time, a week or a number of
 * days, and the day's low and high events, are computed natively.
 */
package com.alvovik.library.xtide;

import com.alvovik.library.HarmonicsFile;
import com.alvovik.library.ITide;

public class Tide extends Station implements ITide {

	public Tide(HarmonicsFile hf, long peer) {
		super(hf, peer);
	}

	@Override
	public ITide.TideSample[] getDailyPrediction(long date) {
		// not implemented
		return null;
	}

	@Override
	public native float[] getArbitraryDaysTidePrediction(long time, int days);

	@Override
	public native ITide.TideSample [][] getDailyEvents(long dateInSeconds); // 0 - low, 1 - high
	

	@Override
	public native float getPrediction(long time);

	@Override
	public native float[] getWeekTidePrediction(long time);
	


}
