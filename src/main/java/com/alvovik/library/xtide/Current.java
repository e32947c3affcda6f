/*
 * Current-station view: super(hf, peer) binds the native station, and queries for speed, direction
 * and the day's events go straight to native methods on that binding.
 */
package com.alvovik.library.xtide;

import com.alvovik.library.HarmonicsFile;
import com.alvovik.library.ICurrent;

public class Current extends Station implements ICurrent {

	
	public Current(HarmonicsFile hf, long peer) {
		super(hf, peer);
	}


	@Override
	public ICurrent.CurrentSample[] getDailyPrediction(long date) {
		// not implemented
		return null;
	}

	@Override
	public native ICurrent.CurrentSample[] getArbitraryDaysCurrentPrediction(long date, int days);


	@Override
	public native CurrentSample[][] getDailyEvents(long date);


	@Override
	public native CurrentSample getPrediction(long time);


	@Override
	public native CurrentSample[] getWeekCurrentPrediction(long date);


}
