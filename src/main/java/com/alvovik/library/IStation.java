/*
 * Declares what each station view offers: metadata looked up by name, the station name, moon phase
 * for a time in seconds since 1970, and moon and sun rise and set times. MOON_ constants step from
 * 0 (new) to 7 around the cycle, with -1 for an error.
 */
package com.alvovik.library;

public interface IStation {
	public final static int MOON_ERROR          = -1;
	public final static int MOON_NEW            = 0;
	public final static int MOON_WAXING_CRESCENT= 1;
	public final static int MOON_FIRST_QUARTER  = 2;
	public final static int MOON_WAXING_GIBBOUS = 3;
	public final static int MOON_FULL           = 4;
	public final static int MOON_WANING_GIBBOUS = 5;
	public final static int MOON_LAST_QUARTER   = 6;
	public final static int MOON_WANING_CRESCENT= 7;
	
	
	public final static class RiseAndSet {
		public Long riseTime = null;
		public Long setTime  = null;
	}
	
	
	
	public String getMetadataByName(String name);
	public String getStationName();
	public int    getMoonPhase(long secondsFrom1970);
	public RiseAndSet getMoonsetAndMoonrise(long time);
	public RiseAndSet getSunsetAndSunrise(long time);

	

	
}
