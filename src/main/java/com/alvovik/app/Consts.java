/*
 * Holds the app-wide constants: preference file names and keys, activity request codes, a unit
 * conversion factor and station limits. It also holds two mutable static coordinates that act as
 * shared location state. MyLocationListener writes latitude and longitude, and Utils.getTag reads
 * them to measure the distance to the nearest station. Until a fix arrives, both coordinates hold
 * 0.0.
 */
package com.alvovik.app;

/**
 * Two preference files are in use. MY_PREFERENCES holds UNITS (0 feet, 1 meters) and
 * PREVISION_DAYS (1, 3 or 7, default 7), which HomeSettingsActivity writes. SETTINGS holds the
 * VER1 flags and INSTALLED_DB_VERSION, which InitializeActivity compares with 4.
 * CLOSEST_STATION_DISTANCE is compared in meters with Location.distanceBetween results.
 */
public class Consts
{
	/**
	 * User default latitude
	 */
	public static double latitude;

	/**
	 * User default longitude
	 */
	public static double longitude;

	/**
	 * Identificator of the Activity for the result. Used for choose station Task
	 */
	public static final int CHOOSE_STATION_REQ_CODE = 12;

	/**
	 * Identificator of the Activity for the result. Used for perform search
	 * Task
	 */
	public static final int CHOOSE_SEARCH_REQ_CODE = 13;
	
	/**
	 * Identificator of the Activity for the result. Used for home settings
	 * Task
	 */
	public static final int SETTINGS_ACTIVITY_REQ_CODE  = 33;

	/**
	 * Constants for shared preferences 
	 */
	public static final String MY_PREFERENCES = "PREFERENCES";
	
	/**
	 * Constants for shared preferences 
	 */
	public static final String HOME_STATIONS_IDS = "HOME_STATIONS_IDS";
	
	/**
	 * Constants for shared preferences 
	 */
	public static final String SHOW_FAVORITES_INSTRUCTIONS = "SHOW_FAVORITES_INSTRUCTIONS";
	
	/**
	 * Constants for shared preferences 
	 */
	public static final String UNITS = "UNITS";
	
	/**
	 * Constants for shared preferences 
	 */
	public static final String PREVISION_DAYS = "PREVISION_DAYS";

	/**
	 * Constants for shared preferences 
	 */
	public static final String LISTING_ORDER = "LISTING_ORDER";
	
	/**
	 * Constants for shared preferences 
	 */
	public static String SETTINGS = "TIDE_AND_CURRENT_SETTINGS_NAME";

	/**
	 * Constants for shared preferences 
	 */
	public static String VER1_INITIALIZED = "TIDE_AND_CURRENT_INITIALIZATED";

	/**
	 * Constants for shared preferences 
	 */
	public static String VER1_UPGRADED = "VER1_UPGRADED";
	
	/**
	 * Constants for shared preferences 
	 */
	public static String INSTALLED_DB_VERSION = "NEW_INT_DB_INITIALIZED";
	
	/**
	 * Conversion factor from meters to feet
	 */
	public static final double MtoFeet = 3.2808399;
	
	/**
	 * number of stations listed in Home
	 */
	public static final int NUM_STATIONS = 6;
	
	/**
	 * The max distance in meters from a station for be considered home station.
	 */
	public static final int CLOSEST_STATION_DISTANCE = 30000;

	/**
	 * The default id for the tide station
	 */
	public static final int DEFAULT_TIDE_ID = -2;
	
	/**
	 * The default id for the current station
	 */
	public static final int DEFAULT_CURRENT_ID = -3;
}
