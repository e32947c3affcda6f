/*
 * Java face of a native station: the constructor passes the harmonics file and station peer to
 * native init, and each IStation query and free are native calls on that state. Tide and Current
 * both build on it.
 */
package com.alvovik.library.xtide;

import com.alvovik.library.HarmonicsFile;
import com.alvovik.library.IStation;
import com.alvovik.library.common.NativeObject;

public class Station extends NativeObject implements IStation {
	
	
	public Station(HarmonicsFile harmonicsFile, long peer) {
		init(harmonicsFile, peer);
	}
	
	
	protected native boolean init(HarmonicsFile hf, long peer);
	@Override
	public native void free();

	@Override
	public native String getMetadataByName(String name);

	@Override
	public native String getStationName();

	@Override
	public native int getMoonPhase(long time);

	@Override
	public native IStation.RiseAndSet getMoonsetAndMoonrise(long time);

	@Override
	public native IStation.RiseAndSet getSunsetAndSunrise(long time);

}
