package com.alvovik.library;

public interface ITide extends IStation {
	
	public class TideSample {
		/**
		 *  Constructor for TideSample
		 * @param val
		 * @param time
		 */
		public TideSample(float val, long time) {
			value = val;
			this.time = time; 
		}
		
		
		public float  value;
		public long   time;

	
	}
	/**
	 * Indices into the array pair returned by getDailyEvents: 0 for lows, 1 for highs.
	 */
	public final int LOW_LEVEL_EVENTS  = 0;
	public final int HIGH_LEVEL_EVENTS = 1;
	

	
	public TideSample[] getDailyPrediction(long date);
	/**
	 * return's element[0] - low events, element[1] - high events
	 */
	public TideSample[][] getDailyEvents(long dateInSeconds);
	
	/**
	 * Returns a single tide prediction at time
	 * @param time
	 * @return single float, the tide
	 */
	public float getPrediction(long time);
	
	/**
	 * Returns an array of tide predictions beginning at time.
	 * @param time
	 * @return float array of tide predictions
	 */
	public float[] getWeekTidePrediction(long time);
	
	
	/**
	 * Returns an array of tide predictions for the given number of days beginning at time.
	 * @param time
	 * @param days
	 * @return an array of tide predictions
	 */
	public float[] getArbitraryDaysTidePrediction(long time, int days);
	
}
