/*
 * Static helpers. One builds a time base twelve hours before the current minute. The two getTag
 * methods read station rows from the station content provider into StationCursorAdapter.Tag
 * objects, either by id or as the nearest station within CLOSEST_STATION_DISTANCE of the position
 * stored in Consts.
 */
package com.alvovik.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.alvovik.app.stations.StationCursorAdapter;
import com.alvovik.targets.app.provider.StationContentProvider;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Utils
{

	public static Calendar setCalendar(Calendar base_time)
	{
		Calendar localtime = Calendar.getInstance();
		Calendar gmttime = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));

		localtime.set(Calendar.SECOND, 0);
		localtime.set(Calendar.MILLISECOND, 0);

		base_time = (Calendar) gmttime.clone();
		base_time.setTimeInMillis(localtime.getTimeInMillis());
		base_time.set(Calendar.HOUR_OF_DAY, 0);
		base_time.set(Calendar.MINUTE, 0);
		base_time.set(Calendar.SECOND, 0);
		base_time.set(Calendar.MILLISECOND, 0);

		// The returned value is the current time with seconds and milliseconds zeroed, moved back
		// twelve hours and held in a GMT calendar. Example: at 14:30:45 local time the result is
		// the instant of 02:30:00 local time that day, with its fields read in GMT.
		localtime.setTimeInMillis(localtime.getTimeInMillis() - 12 * 3600 * 1000);

		gmttime.setTimeInMillis(localtime.getTimeInMillis());

		return gmttime;
	}

	public static StationCursorAdapter.Tag getTag(Context context, HomeActivity.BoxIdentifier boxIdef)
	{
		StationCursorAdapter.Tag result = null;
		ContentResolver contentResolver = context.getContentResolver();

		// Negative ids, such as DEFAULT_TIDE_ID (-2) and DEFAULT_CURRENT_ID (-3), skip the query
		// and return null.
		if (boxIdef.stationId >= 0)
		{
			Cursor c;
			// isTide picks the tides or the currents table; only the first matching row fills the
			// Tag, and no match returns null.
			if (boxIdef.isTide)
			{
				c = contentResolver.query(Uri.parse(StationContentProvider.CONTENT_URI + "/tides"), null, "_id = ?",
					new String[] {
						boxIdef.stationId + ""
				}, null);
			}
			else
			{
				c = contentResolver.query(Uri.parse(StationContentProvider.CONTENT_URI + "/currents"), null, "_id = ?",
					new String[] {
						boxIdef.stationId + ""
				}, null);
			}

			if (c != null)
			{
				if (c.moveToFirst())
				{
					result = new StationCursorAdapter.Tag();
					result.fillFromFullCursor(c);
				}

				c.close();
			}
		}

		return result;
	}

	public static StationCursorAdapter.Tag getTag(Context context, boolean isTide)
	{
		StationCursorAdapter.Tag result = null;
		ContentResolver contentResolver = context.getContentResolver();

		// only for search nearest station
		{
			Cursor c;
			if (isTide)
			{
				// Rows are sorted by DISTANCE, so the first row is taken as the closest station.
				c = contentResolver.query(Uri.parse(StationContentProvider.CONTENT_URI + "/tides"), null, null, null,
					"DISTANCE");
			}
			else
			{
				c = contentResolver.query(Uri.parse(StationContentProvider.CONTENT_URI + "/currents"), null, null, null,
					"DISTANCE");
			}

			if (c != null)
			{
				if (c.moveToFirst())
				{
					result = new StationCursorAdapter.Tag();
					result.fillFromFullCursor(c);
					float res[] = new float[1];
					// Computes the distance in meters from the Consts coordinates to the station;
					// above 30000 the result is null. Example: a station 45,000 m away gives null,
					// while one 12,000 m away is returned.
					Location.distanceBetween(Consts.latitude, Consts.longitude, result.lat, result.lng, res);

					if (res[0] > Consts.CLOSEST_STATION_DISTANCE)
					{
						result = null;
					}
				}

				c.close();
			}
		}

		return result;
	}
}
