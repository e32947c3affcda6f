package com.alvovik.library;

import com.alvovik.library.common.NativeObject;

public final class StationRef extends NativeObject {
	
	/**
	 * Wraps an existing native station reference.
	 * @param peer - pointer to cpp object
	 * @param name - name of station
	 * @param isCurrent - current (true) or tide
	 */
	public StationRef(long peer, String name, boolean isCurrent) {
		// The name and isCurrent arguments are ignored here; the native side reads only the peer.
		init(peer);
	}
	/**
	 * Creates a station reference from a station record.
	 * @param harmonicsFileName - path of the harmonics file
	 * @param locationName - location name
	 */
	public StationRef (String harmonicsFileName, int recordNumber, String locationName, float lat, float lng, String timeZone, boolean is_ref, boolean is_current) {
		// Builds the native reference from database columns instead of from the harmonics file
		// index.
		init(harmonicsFileName, recordNumber, locationName, lat, lng, timeZone, is_ref, is_current);
	}

	/**
	 * Returns the native name so lists show the station name.
	 */
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * The peer is the native handle given to HarmonicsFile.getTide and getCurrent.
	 */
	public long getPeer() {
		return mPeer;
	}

    private native void init(long jPeer);
    private native void init(String harmonicsFileName, int recordNumber, String locationName, float lat, float lng, String timeZone, boolean is_ref, boolean is_current);
    @Override
    public native void free();


    // CPP side objects
	public native int    getRecordNumber();
	public native String getName();
	public native float  getLatitude();
	public native float  getLongitude();
	public native String getTimeZone();
	public native boolean isReference();
	public native boolean isCurrent();
	
	
	
}
