/*
 * One time-stamped row of the details table, tagged with one type constant. Value, direction and
 * phase are filled only for the types that use them.
 */
package com.alvovik.app.details;

public class DetailsEvent implements Comparable<DetailsEvent>{
	public long time;
	
	public int eventType;
	
	public int phase;
	
	public float value;
	
	public float direction;
	
	public static final int MOONRISE = 0;
	public static final int MOONSET = 1;
	public static final int SUNRISE = 2;
	public static final int SUNSET = 3;
	
	public static final int HIGH = 4;
	public static final int LOW = 5;
	
	public static final int FLOOD = 6;
	public static final int EBB = 7;
	public static final int SLACK = 8;
	
	@Override
	public int compareTo(DetailsEvent another) {
		if (time > another.time)
			return 1;
		
		if (time < another.time)
			return -1;
		
		return 0;
	}
}
