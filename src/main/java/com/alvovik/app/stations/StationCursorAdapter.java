/*
 * Binds station rows from a cursor to list items that show the name, a current or tide icon and,
 * when a location is known, the distance in miles or kilometres. Each item view keeps a Tag filled
 * from its row, which is Serializable so it can also travel in intents. The _PARTIAL indexes
 * describe a five-column cursor (_id, name, lat, lng, isCurrent), and the other indexes a
 * nine-column full station row. An optional AlphabetIndexer over the name column backs the
 * SectionIndexer methods.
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
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alvovik.app.Consts;
import com.alvovik.app.R;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class StationCursorAdapter extends CursorAdapter implements SectionIndexer
{
    private LayoutInflater mInflater;
    private AlphabetIndexer mAlphaIndexer;
    /**
     * Outside favorites mode, every row is marked current or tide from this single flag rather
     * than from the cursor.
     */
    private boolean isCurrent;
    /**
     * In favorites mode the rows can mix both kinds, so isCurrent is read from column 4 of each
     * row instead.
     */
    private boolean isFavorites;
    /**
     * 0 means miles; any other value means kilometres.
     */
    private int mUnitPreference;
    
    public static final int ID_INDEX_PARTIAL = 0;
    public static final int NAME_INDEX_PARTIAL = 1;
    public static final int LAT_INDEX_PARTIAL = 2;
    public static final int LNG_INDEX_PARTIAL = 3;
    public static final int ISCURRENT_INDEX_PARTIAL = 4;
    
    public static final int ID_INDEX = 0;
    public static final int RECORDNUMBER_INDEX = 1;
    public static final int NAME_INDEX = 2;
    public static final int LAT_INDEX = 3;
    public static final int LNG_INDEX = 4;
    public static final int TIMEZONE_INDEX = 5;
    public static final int ISREFERENCE_INDEX = 6;
    public static final int ISCURRENT_INDEX = 7;
    public static final int ISFAVORITE_INDEX = 8;
    
    public StationCursorAdapter(Context context, Cursor c, boolean autoRequery, boolean isCurrent, boolean isFavorites, int unitPreference)
    {
    	super(context, c, autoRequery);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isCurrent = isCurrent;
        this.isFavorites = isFavorites;
        mUnitPreference = unitPreference;
    }

    /**
     * Builds the indexer over whatever cursor the adapter holds at this moment, using the name
     * column. Call it only after a cursor is set; the indexer stays on that cursor even if a later
     * one is swapped in.
     */
    public void addIndexer(String alphabet)
    {
        mAlphaIndexer = new AlphabetIndexer(getCursor(), NAME_INDEX_PARTIAL, alphabet);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
    	Tag tag = new StationCursorAdapter.Tag();
    	
    	if(isFavorites) tag.fillFromPartialCursorFavorites(cursor);
    	else { tag.fillFromPartialCursor(cursor); tag.isCurrent = isCurrent; }
    	
        View layout = mInflater.inflate(R.layout.listitem, null);
        layout.setTag(tag);
        
        TextView tv = (TextView) layout.findViewById(R.id.nameTextView);
        ImageView iv = (ImageView) layout.findViewById(R.id.imageView1);
        
        if (tag.isCurrent) iv.setImageResource(R.drawable.ic_tab_current);
    	else iv.setImageResource(R.drawable.ic_tab_tide);
        
        // The name is encoded to ISO-8859-1 bytes, and those bytes are decoded again with the
        // platform default charset before display.
        String rs = tag.name;
        Charset latin1 = Charset.forName("ISO-8859-1");
        ByteBuffer utf8Bytes = latin1.encode(rs);
        String s = new String(utf8Bytes.array());
        tv.setText(s);
        tv.setTextColor(Color.BLACK);
    	
        TextView distanceView = (TextView)layout.findViewById(R.id.distanceView);
        // A latitude of exactly 0 is taken to mean no known location, and the distance is hidden.
        if (Consts.latitude == 0)
        {
        	distanceView.setVisibility(View.GONE);
        }
        else
        {
        	float[] res = new float[1];
        	// distanceBetween writes the distance in metres into res[0].
        	Location.distanceBetween(Consts.latitude, Consts.longitude, tag.lat, tag.lng, res);
        	int distance = 0;
        	// Both branches truncate to whole units. For 2500 m, miles gives 2500 × 0.000621371 =
        	// 1.55, shown as "1 mi"; kilometres give 2500 / 1000 = 2.5, shown as "2 Km".
        	if(mUnitPreference == 0) 
        	{
        		//miles
        		distance = (int)(res[0] * 0.000621371192237334);
        		distanceView.setText("" + distance + " mi");
        	}
        	else 
        	{
        		//km
        		distance = (int)(res[0] / 1000.0F);
        		distanceView.setText("" + distance + " Km");
        	}
        	
        	distanceView.setTextColor(Color.BLACK);
        	// The whole-unit distance is also kept on the tag for code that reads the tag later.
        	tag.distance = distance;
        	distanceView.setVisibility(View.VISIBLE);
        }
        
        return layout;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
    	// CursorAdapter calls this for new and recycled views alike, so the tag and every widget
    	// are refilled here from the current row.
    	Tag tag = (Tag)view.getTag();
    	
    	if(isFavorites) tag.fillFromPartialCursorFavorites(cursor);
    	else { tag.fillFromPartialCursor(cursor); tag.isCurrent = isCurrent; }
        
        TextView tv = (TextView)view.findViewById(R.id.nameTextView);
        String rs = tag.name;
        Charset latin1 = Charset.forName("ISO-8859-1");
        ByteBuffer utf8Bytes = latin1.encode(rs);
        String s = new String(utf8Bytes.array());
        
        tv.setText(s);
        tv.setTextColor(Color.BLACK);

        ImageView iv = (ImageView)view.findViewById(R.id.imageView1);
        
        if(tag.isCurrent) iv.setImageResource(R.drawable.ic_tab_current);
        else iv.setImageResource(R.drawable.ic_tab_tide);
   
        TextView distanceView = (TextView)view.findViewById(R.id.distanceView);
        if (Consts.latitude == 0)
        {
        	distanceView.setVisibility(View.GONE);
        }
        else
        {
        	float[] res = new float[1];
        	Location.distanceBetween(Consts.latitude, Consts.longitude, tag.lat, tag.lng, res);
        	int distance = 0;
        	if(mUnitPreference == 0) 
        	{
        		distance = (int)(res[0] * 0.000621371192237334);
        		distanceView.setText("" + distance + " mi");
        	}
        	else 
        	{
        		distance = (int)(res[0] / 1000.0F);
        		distanceView.setText("" + distance + " Km");
        	}
        	
        	distanceView.setTextColor(Color.BLACK);
        	tag.distance = distance;
        	distanceView.setVisibility(View.VISIBLE);
        }
    }
    
    public void setUnitPreference(int unit)
    {
    	mUnitPreference = unit;
    }
    
    public int getUnitPreference()
    {
    	return mUnitPreference;
    }

	/**
	 * Without an indexer, every section maps to position 0, every position to section 0, and
	 * getSections returns null.
	 */
	public int getPositionForSection(int sectionIndex)
	{
        return mAlphaIndexer != null ? mAlphaIndexer.getPositionForSection(sectionIndex) : 0;
	}

	public int getSectionForPosition(int position)
	{        
        return mAlphaIndexer != null ? mAlphaIndexer.getSectionForPosition(position) : 0; 
	}

	public Object[] getSections()
	{        
        return mAlphaIndexer != null ? mAlphaIndexer.getSections() : null;
	}
    
    /**
     * Drops the indexer and swaps in a null cursor, which releases the current cursor without
     * closing it.
     */
    public void destroyAdapter() { mAlphaIndexer = null; swapCursor(null); }
    
	/**
	 * Row data attached to each list item; it is Serializable so it can be put into an intent as
	 * an extra.
	 */
	public static class Tag implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public int _id;
		public int recordNumber;
		public String name;
		public float lat;
		public float lng;
		public String timeZone;
		public boolean isReference;
		public boolean isCurrent;
		/**
		 * Set only by the adapter when a location is known, in whole miles or kilometres according
		 * to the unit preference.
		 */
		public int distance;
		
		/**
		 * Leaves isCurrent untouched; the adapter then sets it from its own flag.
		 */
		public void fillFromPartialCursor(Cursor cursor)
		{
			_id = cursor.getInt(ID_INDEX_PARTIAL);
			name = cursor.getString(NAME_INDEX_PARTIAL);
			lat = cursor.getFloat(LAT_INDEX_PARTIAL);
			lng = cursor.getFloat(LNG_INDEX_PARTIAL);
		}
		
		public void fillFromPartialCursorFavorites(Cursor cursor)
		{
			_id = cursor.getInt(ID_INDEX_PARTIAL);
			name = cursor.getString(NAME_INDEX_PARTIAL);
			lat = cursor.getFloat(LAT_INDEX_PARTIAL);
			lng = cursor.getFloat(LNG_INDEX_PARTIAL);
			isCurrent = cursor.getInt(ISCURRENT_INDEX_PARTIAL) > 0;
		}
		
		/**
		 * Reads the nine-column layout. It is the only fill method that sets recordNumber,
		 * timeZone and isReference.
		 */
		public void fillFromFullCursor(Cursor cursor)
		{
			_id = cursor.getInt(ID_INDEX);
			recordNumber = cursor.getInt(RECORDNUMBER_INDEX);
			name = cursor.getString(NAME_INDEX);
			lat = cursor.getFloat(LAT_INDEX);
			lng = cursor.getFloat(LNG_INDEX);
			timeZone = cursor.getString(TIMEZONE_INDEX);
			isReference = cursor.getInt(ISREFERENCE_INDEX) > 0;
			isCurrent = cursor.getInt(ISCURRENT_INDEX) > 0;
		}
	}
}
