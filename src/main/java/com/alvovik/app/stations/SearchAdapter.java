/*
 * Fills list rows from a partial station cursor (id, name, lat, lng, isCurrent) for search
 * results. Each row shows the name, a tide or current icon, and the distance from
 * Consts.latitude/longitude in miles or kilometres, chosen by mUnitPreference. newView builds a
 * row and attaches a SearchTag. bindView refills that same tag when the row is reused, so both
 * paths must stay in step.
 */
package com.alvovik.app.stations;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovik.app.Consts;
import com.alvovik.app.R;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class SearchAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	private int mUnitPreference;
	/**
	 * Column positions the partial cursor must follow; the query's projection has to list its
	 * columns in this order.
	 */
	public static final int ID_INDEX_PARTIAL 			= 0;
	public static final int NAME_INDEX_PARTIAL 			= 1;
	public static final int LAT_INDEX_PARTIAL 			= 2;
	public static final int LNG_INDEX_PARTIAL 			= 3;
	public static final int ISCURRENT_INDEX_PARTIAL 	= 4;
	
	/**
	 * Only _id, name, lat, lng and isCurrent come from the cursor; distance is filled by the
	 * adapter. recordNumber, isReference and timeZone keep their defaults.
	 */
	public static class SearchTag implements Serializable
	{	
		private static final long	serialVersionUID	= 1L;
		public int		_id;
		public int		recordNumber;
		public String	name;
		public float	lat;
		public float	lng;
		public boolean	isReference;
		public boolean	isCurrent;
		public String	timeZone;
		public int 		distance;
		
		public void fillFromPartialCursor(final Cursor cursor) {
			this._id 		= cursor.getInt(ID_INDEX_PARTIAL);
			this.name 		= cursor.getString(NAME_INDEX_PARTIAL);
			this.lat  		= cursor.getFloat(LAT_INDEX_PARTIAL);
			this.lng  		= cursor.getFloat(LNG_INDEX_PARTIAL);
			// Any positive value counts as a current station; 0 or negative means a tide station.
			this.isCurrent 	= cursor.getInt(ISCURRENT_INDEX_PARTIAL) > 0;
		}
	}
	
	public SearchAdapter(Context context, Cursor c, boolean autoRequery, int unitPreference) {
		super(context, c, autoRequery);
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mUnitPreference = unitPreference;
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final SearchTag item = new SearchTag();
		item.fillFromPartialCursor(cursor);
		// The tag goes on the row view, where bindView later reads it back and refills it.
		final View layout = mInflater.inflate(R.layout.listitem, null);
		layout.setTag(item);

		TextView tv = (TextView)layout.findViewById(R.id.nameTextView);
		ImageView iv = (ImageView)layout.findViewById(R.id.imageView1);
		if ( item.isCurrent ) iv.setImageResource(R.drawable.ic_tab_current);
		else iv.setImageResource(R.drawable.ic_tab_tide);	
		
		final String tagName = item.name;
		// The name is encoded to ISO-8859-1 bytes, then decoded with the platform default charset.
		// Characters outside ISO-8859-1 become the encoder's replacement byte.
		final ByteBuffer utf8Bytes = Charset.forName("ISO-8859-1").encode(tagName);
		final String	 text = new String(utf8Bytes.array());
		tv.setText(text);
		tv.setTextColor(Color.BLACK);
		
		final TextView distanceView = (TextView)layout.findViewById(R.id.distanceView);
		// A latitude of exactly 0.0 is treated as no known location, and the distance is hidden.
		if ( Consts.latitude == 0.0 ) { 
			distanceView.setVisibility(TextView.GONE); 
		} else {
			final float[] res = new float[1];
			Location.distanceBetween(Consts.latitude, Consts.longitude, item.lat, item.lng, res);
			int distance;
			if ( mUnitPreference == 0 ) {
				// meters to miles
				distance = (int)(res[0] * 0.000621371192237334);
				distanceView.setText(distance + " mi");					
			}
			else {
				// Integer truncation again: 1999 m gives "1 Km".
				distance = (int)(res[0] / 1000.0f);
				distanceView.setText(distance + " Km");	
			}
			distanceView.setTextColor(Color.BLACK);
			// The shown rounded value is kept on the tag for whoever reads the row's tag later.
			item.distance = distance;
			distanceView.setVisibility(TextView.VISIBLE);				
		}		
		
		return layout;
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		// The row is assumed to come from newView, so its tag is a SearchTag. Every field and
		// visibility is reset because the view may have shown another station.
		final SearchTag item = (SearchTag) view.getTag();
		item.fillFromPartialCursor(cursor);
		TextView tv = (TextView)view.findViewById(R.id.nameTextView);
		final String tagName = item.name;
		final ByteBuffer utf8Bytes = Charset.forName("ISO-8859-1").encode(tagName);
		final String text = new String(utf8Bytes.array());
		tv.setText(text);
		tv.setTextColor(Color.BLACK);
		
		final ImageView iv = (ImageView)view.findViewById(R.id.imageView1);
		if ( item.isCurrent ) iv.setImageResource(R.drawable.ic_tab_current);
		else iv.setImageResource(R.drawable.ic_tab_tide);
		
		final TextView distanceView = (TextView)view.findViewById(R.id.distanceView);
		if ( Consts.latitude != 0.0 ) {
			final float[] res = new float[1];
			Location.distanceBetween(Consts.latitude, Consts.longitude, item.lat, item.lng, res);
			int distance;
			if ( mUnitPreference == 0 ) {
				// meters to miles
				distance = (int)(res[0] * 0.000621371192237334);
				distanceView.setText(distance + " mi");	
			}
			else {
				distance = (int)(res[0] / 1000.0f);
				distanceView.setText(distance + " Km");	
			}
			distanceView.setTextColor(Color.BLACK);
			item.distance = distance;
			distanceView.setVisibility(TextView.VISIBLE);	
		}
		else {
			distanceView.setVisibility(TextView.GONE); 
		}
	}
	
	public void setUnitPreference(int unit) {
		this.mUnitPreference = unit;
	}
	
	public int getUnitPreference() {
		return this.mUnitPreference;
	}

	/**
	 * Detaches the current cursor and leaves the adapter with no rows.
	 */
	public void destroyAdapter() {
		this.swapCursor(null);
	}
}
