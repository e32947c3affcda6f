package com.alvovik.library;

public interface ICurrent extends IStation {
	
	public final class CurrentSample {
		/**
		 * Constructor 
		 * @param speed
		 * @param dir - direction of the current
		 * @param time
		 */
		public CurrentSample(double speed, double dir, long time) {
			this.speed     = speed;
			this.direction = dir;
			this.time      = time;
		}
		public double speed;
		public double direction;
		public long   time;
	}

	/**
	 * These values index the outer array returned by getDailyEvents.
	 */
	public final static int FLOOD_EVENTS = 0;
	public final static int EBB_EVENTS   = 1;
	public final static int SLACK_EVENTS = 2;
	
	
	/**
	 * Returns the daily prediction for date.
	 * @param date
	 */
	public CurrentSample[] getDailyPrediction(long date);

	/**
	 * Returns the day's current events.
	 * @param day
	 */
	public CurrentSample[][] getDailyEvents(long day);
	
	/**
	 * returns a single speed prediction.
	 * @param time
	 */
	public CurrentSample getPrediction(long time);
	
	/**
	 * returns an array of current predictions beginning at time.
	 * @param time
	 * @return an array of current predictions
	 */
	public CurrentSample[] getWeekCurrentPrediction(long time);
	
	
	/**
	 * returns an array of current predictions for the given number of days beginning at time.
	 * @param time
	 * @param days
	 * @return an arbitrary size array
	 */
	public CurrentSample[] getArbitraryDaysCurrentPrediction(long time, int days);
	
	
}
