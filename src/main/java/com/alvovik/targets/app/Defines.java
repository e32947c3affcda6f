/*
 * Holds constants shared across the app: a build flag, the database schema version, the broadcast
 * action for showing a station, the content provider authority and one UriMatcher. MATCHER starts
 * empty with NO_MATCH as its default; StationContentProvider's static block fills it, and that
 * provider's entry points all match against it.
 */
package com.alvovik.targets.app;

import android.content.UriMatcher;

/**
 * This class collects defines that are used by more than one class.
 *
 */
public class Defines {
	
	/**
	 * ---------------------------------------------------------------------------------------------------
	 * Build target
	 * ---------------------------------------------------------------------------------------------------
	 */
	public final static boolean isFreeApp        = true;
	/**
	 * StationContentProvider passes this as the version when it opens harmonics.db.
	 */
	public final static int     DBCurrentVersion = 4;
	
	
    /**
     * ---------------------------------------------------------------------------------------------------
     * Broadcasting
     * ---------------------------------------------------------------------------------------------------
     * 
     */
    public static String SHOW_STATION_INTENT_ACTION = "com.alvovik.app.SHOW_STATION";    // broadcast filter



    /**
     * ---------------------------------------------------------------------------------------------------
     * Constant Strings
     * ---------------------------------------------------------------------------------------------------
     */
    public final static String AUTHORITY              = "com.alvovik.app.stationprovider"; // Content provider


	/**
	 * ---------------------------------------------------------------------------------------------------
	 *  Database and content providers
	 * ---------------------------------------------------------------------------------------------------
	 */
   
	public  static final UriMatcher MATCHER           = new UriMatcher(UriMatcher.NO_MATCH);
    
	
    
   
    
}
