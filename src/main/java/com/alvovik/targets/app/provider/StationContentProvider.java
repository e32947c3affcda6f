/*
 * Serves station rows from the SQLite database harmonics.db through content URIs and computes tide
 * and current predictions on demand. Each entry point matches the URI against the shared matcher
 * filled in the static block, then reads path segments by position; unmatched URIs give null or 0.
 * Listings are ordered by getOrder, which can fall back to the saved listing preference.
 * Prediction requests rebuild a native StationRef from a stations row and answer with a one-row
 * MatrixCursor.
 */
package com.alvovik.targets.app.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.alvovik.app.Consts;
import com.alvovik.app.HarmonicsFileSI;
import com.alvovik.library.ICurrent;
import com.alvovik.library.ITide;
import com.alvovik.library.StationRef;
import com.alvovik.targets.app.Defines;

import java.util.List;

public class StationContentProvider extends ContentProvider {
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + Defines.AUTHORITY);

	// schema definition
	public static final int ISCURRENT_INDEX     = 7;
	/**
	 * Column positions within a full stations row, as returned with a null projection; only the
	 * prediction case reads through them, so they must follow the table's column order.
	 */
	public static final int ISREFERENCE_INDEX   = 6;
	public static final int TIMEZONE_INDEX      = 5;
	public static final int LNG_INDEX           = 4;
	public static final int LAT_INDEX           = 3;
	public static final int NAME_INDEX          = 2;
	public static final int RECORDNUMBER_INDEX  = 1;
	

	// These are content URI's. I.E. "content://com.alvovik.app.stationprovider/...
	public static final int STATIONS_CODE           = 1;
	/**
	 * Codes returned by MATCHER.match for the patterns below; any other URI yields
	 * UriMatcher.NO_MATCH and takes each switch's default path.
	 */
	public static final int TIDES_CODE              = 2;
	public static final int CURRENTS_CODE           = 3;
	public static final int RECORDNO_CODE           = 4;
	public static final int SEARCH_NAME_CODE        = 5;
	public static final int SEARCH_LATLON_CODE      = 6; 
	public static final int SEARCH_SUGGEST_CODE     = 7; 
	public static final int GETPREDICT_CODE         = 8;
	public static final int DELETE_STATION_CODE     = 9;
	public static final int ADD_TO_FAVORITES_CODE   = 10;
	public static final int DELETE_FAVORITE_CODE    = 11;
	public static final int GET_FAVORITES_CODE      = 12;
	public static final int IS_FAVORITE_CODE        = 13;
	public static final int UPDATE_CODE             = 14;
	private StationDBOpenHelper mHelper;
	
	
	
	static{
		// Runs once, when this class is initialized; until then the matcher in Defines has no
		// patterns. # accepts only digits and * any single segment.
		Defines.MATCHER.addURI(Defines.AUTHORITY, "stations",                      STATIONS_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "tides",                         TIDES_CODE );
		Defines.MATCHER.addURI(Defines.AUTHORITY, "currents",                      CURRENTS_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "station/#",                     RECORDNO_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "station/#/prediction/#",        GETPREDICT_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "station/#/is_favorite",         IS_FAVORITE_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "stations/search/name/*",        SEARCH_NAME_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "stations/search/latlon/*/*/*/*",SEARCH_LATLON_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY,                   SEARCH_SUGGEST_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "station/#/delete",              DELETE_STATION_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "favorites",                     GET_FAVORITES_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "favorites/add/#",               ADD_TO_FAVORITES_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "favorites/del/#",               DELETE_FAVORITE_CODE);
		Defines.MATCHER.addURI(Defines.AUTHORITY, "station/update",                UPDATE_CODE);
	};

	@Override
	public boolean onCreate() {
		// Returning true tells the system the provider started.
		mHelper = new StationDBOpenHelper(getContext(), "harmonics.db", null, Defines.DBCurrentVersion);
		return true;
	}
	

	@Override
	public  Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Log.i("QUERY", "query uri = " + uri );
		
	    Cursor c = null;
	    
	    SQLiteDatabase db;
		db = mHelper.getReadableDatabase();
		
		String order = getOrder(sortOrder);
  
		switch (Defines.MATCHER.match(uri)) {
			case IS_FAVORITE_CODE:
				
				// For station/11/is_favorite this is "11"; the cursor has a row only when that
				// record is in favorites.
				String recordNumber = uri.getPathSegments().get(1); // 0 is 'station'
				c = db.query("favorites", null, 
						"recordNumber = ?", new String[] { recordNumber }, null, null, null); 
				
				break;
			case GETPREDICT_CODE: {
				
				
				//uri = content://com.alvovik.app.stationprovider/station/11/prediction/1310493425000
				List<String> uriPath = uri.getPathSegments();
				
				// For station/11/prediction/T the segments are station, 11, prediction, T: index 1
				// is the record number and index 3 the time given to the native predictor.
				String recordNo = uriPath.get(1);
				c = db.query("stations", null, 
						"recordNumber = ?", new String[] { recordNo }, null, null, order);
				// An unknown record number returns null rather than a prediction row.
				if (c == null || c.getCount() < 1 ) {
					if (c != null)
						c.close();
					c = null;
					break;
				}
				c.moveToFirst();
				
				// The row is read into a native station reference using the shared harmonics
				// file's path, so the cursor is closed only afterwards.
				StationRef pStationRef = new StationRef(HarmonicsFileSI.getInstance().getFilePath(), c.getInt(RECORDNUMBER_INDEX), c.getString(NAME_INDEX),c.getFloat(LAT_INDEX), c.getFloat(LNG_INDEX),c.getString(TIMEZONE_INDEX), c.getInt(ISREFERENCE_INDEX) > 0, c.getInt(ISCURRENT_INDEX) > 0);
				
				
				// close the old cursor and create a new matrix cursor w/ the prediction columns
				c.close();
				// _ID carries the record number, isCurrent is 1 or 0, value is the tide level or
				// current speed, bearing the current direction, minvalue and maxvalue the tide
				// extremes; the final 1 is the initial row capacity.
				MatrixCursor mc = new MatrixCursor(new String[] { BaseColumns._ID,
						"isCurrent",
						"value",
						"bearing",
						"minvalue",
						"maxvalue" },1);
			
				c = mc;
				// Current stations return here with zero extremes, so the code below runs only for
				// tide stations.
				if (pStationRef.isCurrent()) {

					ICurrent crtObj = HarmonicsFileSI.getInstance().getCurrent(pStationRef);
					ICurrent.CurrentSample currObj = crtObj.getPrediction(Long.parseLong(uriPath.get(3)));
					mc.addRow(new Object[] {pStationRef.getRecordNumber(),  1, new Float(currObj.speed), new Float(currObj.direction),  0.0F, 0.0F});
					
					break;
				}
				
				ITide tideObj = HarmonicsFileSI.getInstance().getTide(pStationRef);
				ITide.TideSample[][] hiLowEvents = tideObj.getDailyEvents(Long.parseLong(uriPath.get(3)));
				float   hiValue = tideObj.getPrediction(Long.parseLong(uriPath.get(3)));
				// Both extremes start at the level at the requested time, so with no events they
				// equal it; e.g. level 1.2, highs 2.5 and 2.1, low 0.3 give min 0.3 and max 2.5.
				float   maxValue = hiValue;
				float   minValue = hiValue;
				ITide.TideSample[] hiEvents = hiLowEvents[ITide.HIGH_LEVEL_EVENTS];
				ITide.TideSample[] lowEvents= hiLowEvents[ITide.LOW_LEVEL_EVENTS];
				for (int i = 0; i < hiEvents.length; i++) {
					ITide.TideSample sample = hiEvents[i];
					if (sample.value > maxValue) {
						maxValue = sample.value;
					}
				}
				for (int i = 0; i < lowEvents.length; i++) {
					ITide.TideSample sample = lowEvents[i];
					if (sample.value < minValue)
						minValue = sample.value;
				}
				mc.addRow(new Object[] {pStationRef.getRecordNumber(),  0, new Float(hiValue), 0.0F,  minValue, maxValue});
				
				
			}
			break;
			case GET_FAVORITES_CODE: {
			
				Log.i("QUERY", "favorites code" );
				String fields = "";
				
				// Each column is prefixed and quoted, e.g. {"name","lat"} becomes stations."name",
				// stations."lat"; the substring drops the trailing comma and space.
				if (projection != null) {
					for(int i = 0; i < projection.length; i++) {
						fields += "stations." + quoteIdentifier(projection[i]) + ", ";
					}
					fields = fields.substring(0,fields.length() - 2); // remove last coma
					
				}
				else
					fields = "\tstations.* ";
				
				
					
				
				
				// Without args, returns all favorites joined to stations. With args, only
				// selectionArgs[0] is used, as a station _id, and the station is returned only if it
				// is a favorite.
				if (selectionArgs == null)
					c = db.  rawQuery("SELECT " + fields + 
						" FROM \t" +
						"stations, favorites " +
						"WHERE  stations.recordNumber = favorites.recordNumber;", null);
				else
					c = db.  rawQuery("SELECT " + fields + 
							" FROM \t" +
							"stations, favorites " +
							"WHERE  stations.recordNumber = favorites.recordNumber AND stations._id = ?", new String[] { selectionArgs[0] });
				
				
				break;
			}
			case STATIONS_CODE:
					c = db.query("stations", projection, null, null, null, null, order);
			break;
			case TIDES_CODE:
				// The caller's selection is parenthesized so an OR inside it cannot escape the
				// filter: "a OR b" becomes "(a OR b) AND NOT isCurrent".
				if (selection == null)
					c = db.query("stations", projection, "NOT isCurrent", null, null, null, order);
				else
					c = db.query("stations", projection, "(" + selection + ") AND NOT isCurrent", selectionArgs, null, null, order);
			break;
			case CURRENTS_CODE:
				if (selection == null)
					c = db.query("stations", projection, "isCurrent", null, null, null, order);
				else
					c = db.query("stations", projection, "(" + selection + ") AND isCurrent", selectionArgs, null, null, order);
			break;
			case RECORDNO_CODE: {
					 String recordNo2 = uri.getPathSegments().get (1); // 0 is 'station'
                  c =  db.query("stations", null, 
                                 "recordNumber = ?", new String[] { recordNo2 }, null, null, order); 
                  break;
            }
            //=======================================================================     
			case SEARCH_NAME_CODE: {
             // get the name of the searched station from the string to be matched
             String name = uri.getPathSegments().get (3);
             // For stations/search/name/bay index 3 is "bay"; it is bound as an argument and
             // wrapped in % in SQL, so any name containing it matches, ignoring ASCII case as
             // SQLite's LIKE does.
             c =  db.query("stations", projection, 
                             "name LIKE '%'||?||'%'", new String[] { name }, null, null, order); 
            break;
         }
			//=======================================================================     
			case SEARCH_LATLON_CODE:
			 // stations contained in a map screen: south, west, north and east bounds
				List<String> p = uri.getPathSegments();
				// Segments 3 to 6 follow stations, search, latlon; Float.parseFloat throws
				// NumberFormatException if one is not a number.
				float latSouht = Float.parseFloat(p.get(3));
				float lngWest  = Float.parseFloat(p.get(4));
				float latNorth = Float.parseFloat(p.get(5));
				float lngEast  = Float.parseFloat(p.get(6));
				float centerLat = (latSouht + latNorth) / 2;
				float centerLng = (lngWest  + lngEast) / 2;
				
				String expression = "(abs(lat-(" + centerLat + "))+abs(lng-(" + centerLng + "))) ASC";
				// The bounds are bound as the original segment strings, inclusive on all sides,
				// and rows come sorted by latitude, then longitude.
				c =  db.query("stations", null, 
                        "lat >= ? AND lng >= ? AND lat <= ? AND lng <= ?", new String[] { p.get(3), p.get(4), p.get(5), p.get(6)}, null, null, "lat, lng ASC"); 
                    
			break;
			// With isCurrent 1 the icon sum yields the first constant and with 0 the second, so it
			// depends on isCurrent holding only 0 or 1.
			case SEARCH_SUGGEST_CODE:
				// the icon column picks one of two drawables depending on isCurrent
				c =  db.query("stations", 
						new String[] { BaseColumns._ID,
						"name AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
						"recordNumber AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
						"isCurrent*2130837664 + (1-isCurrent)* 2130837666 AS " + SearchManager.SUGGEST_COLUMN_ICON_1},
						selection, selectionArgs, null, null, order);
				break;
			
		}
		
		return c;
	}

	/**
	 * Doubles any embedded double quote and wraps the name in quotes: a"b becomes "a""b", read as
	 * one identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * A sortOrder of ALPHABET or DISTANCE is used directly; null reads the LISTING_ORDER
	 * preference, defaulting to ALPHABET. DISTANCE sorts by the summed absolute latitude and
	 * longitude differences from Consts, so from 10, 20 a row at 11, 21 (sum 2) precedes one at
	 * 10, 25 (sum 5); it applies only when the latitude is not exactly 0. Anything else ends as
	 * name ASC.
	 */
	private String getOrder(String sortOrder) {
		String order = null;
		if (sortOrder != null) {
			if ( sortOrder.equals("ALPHABET"))
				order = "name ASC";
			else if (sortOrder.equals("DISTANCE") && Consts.latitude != 0)
				order = "(abs(lat-(" + Consts.latitude + "))+abs(lng-(" + Consts.longitude + "))) ASC";
		}
		else // get the preference value and add the expression
		{
			order = "name ASC";
			
			SharedPreferences prefs = getContext().getSharedPreferences(Consts.MY_PREFERENCES, Context.MODE_PRIVATE);
			String sSort = prefs.getString(Consts.LISTING_ORDER, "ALPHABET");

			if ( sSort.equals("ALPHABET"))
				order = "name ASC";
			else if (sSort.equals("DISTANCE") && Consts.latitude != 0)
				order = "(abs(lat-(" + Consts.latitude + "))+abs(lng-(" + Consts.longitude + "))) ASC";
			
		}
		if (order == null)
			order = "name ASC";
		return order;
	}

	@Override
	public String getType(Uri uri) {
		// Return a string that identifies the MIME type
	    // for a Content Provider URI
	    switch (Defines.MATCHER.match(uri)) {
	        // List-style codes get a dir type and single-record codes an item type; the favorites
	        // add and delete codes are not listed and get null.
	        case STATIONS_CODE:
	        case TIDES_CODE:
	        case CURRENTS_CODE:
	        case SEARCH_NAME_CODE:
	        case SEARCH_LATLON_CODE:
	        case SEARCH_SUGGEST_CODE:
	        case GET_FAVORITES_CODE:
	            return "vnd.android.cursor.dir/vnd.alvovik.stationref";
	        case IS_FAVORITE_CODE:
	        	return "vnd.android.cursor.item/vnd.alvovik.isfavorite";
	        case GETPREDICT_CODE:
	        	return "vnd.android.cursor.item/vnd.alvovik.stationref.prediction";
	        case RECORDNO_CODE:
	        case UPDATE_CODE:
	        case DELETE_STATION_CODE:
	            return "vnd.android.cursor.item/vnd.alvovik.stationref";
	        default:
	          return null;
	    }
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase  db;
		db = mHelper.getWritableDatabase();

		switch (Defines.MATCHER.match(uri)) {
			case ADD_TO_FAVORITES_CODE: {
				
				List<String> pathSegments = uri.getPathSegments();
				// favorites/add/11 splits into favorites, add, 11; # guarantees digits, but a
				// value beyond int range makes parseInt throw.
				int recordNumber = Integer.parseInt(pathSegments.get(2));
				
				ContentValues v = new ContentValues();
				v.put("recordNumber", recordNumber);
				db.insert ("favorites", null, v);
				// The request uri itself is returned, not one naming a new row.
				return uri;
			}
			
			default:
				return null;
		}

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		 int delCount = 0;
		 SQLiteDatabase db;
		 db = mHelper.getWritableDatabase();
		 
		 
		 switch (Defines.MATCHER.match(uri)) {
		 	case DELETE_STATION_CODE: {
				
				// For station/11/delete index 1 is the record number; the number of removed rows
				// is returned.
				List<String> pathSegments = uri.getPathSegments();
				delCount = db.delete("stations", "recordNumber = ?", new String[]{pathSegments.get(1)});

			}
			break;
			
		 	case DELETE_FAVORITE_CODE:
		 		String recordNumber = uri.getPathSegments().get(2);
		 		delCount = db.delete("favorites", "recordNumber = ?", new String[] {recordNumber});
		 	break;
		 }

		 
		 return delCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		int rowCount = 0;
		SQLiteDatabase db = mHelper.getWritableDatabase();

		
		switch (Defines.MATCHER.match(uri)) {
			
			
		
			// Only station/update is handled; values, selection and selectionArgs go to stations
			// unchanged, so a null selection updates every row. Other URIs return 0.
			case UPDATE_CODE:
				
				//uri = content://com.alvovik.app.stationprovider/station/update
				rowCount = db.update("stations",
						values, selection, selectionArgs);
				
				break;
		}
				
		return rowCount;
	}
	

}
