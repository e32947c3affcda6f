/*
 * The home screen: NUM_STATIONS boxes, each showing the graph of one station. The boxes are kept
 * in the MY_PREFERENCES file under HOME_STATIONS_IDS as "stationId:isTide" pairs separated by
 * commas. DEFAULT_TIDE_ID and DEFAULT_CURRENT_ID mean the closest station of that kind, and -1 an
 * empty box. A tap opens the box's station; a long-press, or a tap on an empty box, chooses it.
 */
package com.alvovik.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alvovik.app.choose.ChooseStationActivity;
import com.alvovik.app.stations.CurrentActivity;
import com.alvovik.app.stations.StationCursorAdapter;
import com.alvovik.app.stations.StationsListActivity;
import com.alvovik.app.stations.TideActivity;
import com.alvovik.library.HarmonicsFile;
import com.alvovik.library.StationRef;
import com.alvovik.views.CurrentView;
import com.alvovik.views.TCBaseView;
import com.alvovik.views.TideView;

import java.util.Calendar;

public class HomeActivity extends SherlockActivity implements MyLocationListener.BoxLocationListener,
	View.OnClickListener, View.OnLongClickListener
{

	/**
	 * One box's choice as kept in preferences. stationId is a station id, DEFAULT_TIDE_ID or
	 * DEFAULT_CURRENT_ID for the closest station, or -1 for an empty box. When the box follows the
	 * closest station, isTide tells which kind it takes.
	 */
	public static class BoxIdentifier
	{
		public int stationId;
		public boolean isTide;

		public BoxIdentifier(int stationId, boolean isTide)
		{
			this.stationId = stationId;
			this.isTide = isTide;
		}

		/** The box shows the closest station of its kind. */
		boolean isClosest()
		{
			return this.stationId == Consts.DEFAULT_TIDE_ID || this.stationId == Consts.DEFAULT_CURRENT_ID;
		}
	}

	/**
	 * Indexed like the children of mBoxesView, so box i, its view's tag i and mTags[i] all refer
	 * to the same box. Filled in onCreate, then replaced one entry at a time in onActivityResult.
	 */
	private final BoxIdentifier[] mBoxes = new BoxIdentifier[Consts.NUM_STATIONS];

	/**
	 * The station each box shows, null for an empty box or no closest station.
	 */
	private final StationCursorAdapter.Tag[] mTags = new StationCursorAdapter.Tag[Consts.NUM_STATIONS];

	private ViewGroup mBoxesView;
	private SharedPreferences mPrefs;
	private LocationManager mLocationManager;
	private MyLocationListener mLocationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_layout);
		setTitle(R.string.app_name);

		this.mPrefs = getSharedPreferences(Consts.MY_PREFERENCES, MODE_PRIVATE);
		// With nothing saved, the default holds two pairs. Box 0 then follows the closest tide
		// station, box 1 the closest current station, and every later box starts empty.
		String[] saved = this.mPrefs.getString(Consts.HOME_STATIONS_IDS,
			Consts.DEFAULT_TIDE_ID + ":true," + Consts.DEFAULT_CURRENT_ID + ":false").split(",");

		this.mBoxesView = (ViewGroup) findViewById(R.id.home_boxes);
		for (int i = 0; i < Consts.NUM_STATIONS; i++)
		{
			// Boxes past the saved pairs become empty tide boxes, "-1:true". Boolean.parseBoolean
			// reads anything but "true", in any case, as false.
			String[] box = i < saved.length ? saved[i].split(":") : new String[] { "-1", "true" };
			this.mBoxes[i] = new BoxIdentifier(Integer.parseInt(box[0]), Boolean.parseBoolean(box[1]));

			View boxView = getLayoutInflater().inflate(R.layout.home_box, this.mBoxesView, false);
			// The tag is the box index, which onClick and onLongClick read back. drawBox finds the
			// view with getChildAt(i), so the children must stay in this order.
			boxView.setTag(i);
			boxView.setOnClickListener(this);
			boxView.setOnLongClickListener(this);
			this.mBoxesView.addView(boxView);
		}

		this.mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		this.mLocationListener = new MyLocationListener(this);
		// The GPS last fix is preferred, and the network one is used only when GPS has none. The
		// fix seeds the shared Consts.latitude and Consts.longitude before the first draw.
		Location last = this.mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last == null)
			last = this.mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (last != null)
		{
			Consts.latitude = last.getLatitude();
			Consts.longitude = last.getLongitude();
		}
		// Each provider gets its own try, since requestLocationUpdates throws
		// IllegalArgumentException for a provider the device lacks. That way one missing provider
		// does not stop the other from registering.
		try
		{
			this.mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.mLocationListener);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		try
		{
			this.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.mLocationListener);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}

		drawBoxes();
	}

	@Override
	protected void onDestroy()
	{
		// Unregistering keeps location callbacks from redrawing the boxes of a destroyed activity.
		this.mLocationManager.removeUpdates(this.mLocationListener);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// HomeSettingsActivity's Up navigation comes back here with its request code.
		if (intent.getIntExtra("result_code", -1) == Consts.SETTINGS_ACTIVITY_REQ_CODE)
			drawBoxes();
	}

	private void drawBoxes()
	{
		for (int i = 0; i < Consts.NUM_STATIONS; i++)
			drawBox(i);
	}

	/**
	 * Rebuilds one box from mBoxes[i]: it looks up the station, records it in mTags[i] and
	 * replaces the graph.
	 */
	private void drawBox(int i)
	{
		BoxIdentifier box = this.mBoxes[i];
		View boxView = this.mBoxesView.getChildAt(i);
		TextView name = (TextView) boxView.findViewById(R.id.home_box_name);
		ViewGroup graph = (ViewGroup) boxView.findViewById(R.id.home_box_graph);
		// Clearing first makes a redraw replace the old graph rather than add a second one. It
		// also leaves the box blank when no station is found below.
		graph.removeAllViews();

		boolean closest = box.isClosest();
		StationCursorAdapter.Tag tag = closest ? Utils.getTag(this, box.isTide) : Utils.getTag(this, box);
		// Stored even when null, so that a tap on a box without a station opens the chooser.
		this.mTags[i] = tag;
		if (tag == null)
		{
			// A closest box that found no station gets a different prompt from a chosen or empty
			// box with no station.
			name.setText(closest ? R.string.no_closest_station : R.string.choose_station);
			return;
		}
		name.setText(tag.name);

		HarmonicsFile hf = HarmonicsFileSI.getInstance();
		StationRef ref = new StationRef(hf.getFilePath(), tag.recordNumber, tag.name, tag.lat, tag.lng, tag.timeZone,
			tag.isReference, tag.isCurrent);
		Calendar start = Utils.setCalendar(null);
		// These are the defaults when the settings were never saved: 7 days and unit 0.
		int days = this.mPrefs.getInt(Consts.PREVISION_DAYS, 7);
		int unit = this.mPrefs.getInt(Consts.UNITS, 0);
		TCBaseView view;
		// The tag's isCurrent, not the box's isTide, picks the graph type.
		if (tag.isCurrent)
		{
			CurrentView currentView = new CurrentView(this, start, hf.getCurrent(ref), days);
			currentView.setDrawingHome(true);
			currentView.init(unit);
			view = currentView;
		}
		else
		{
			TideView tideView = new TideView(this, start, hf.getTide(ref), days);
			tideView.setDrawingHome(true);
			tideView.init(unit);
			view = tideView;
		}
		graph.addView(view);
		// The same cursor position as the station screens: the present, twelve hours after start.
		view.setMinute((Calendar.getInstance().getTimeInMillis() - start.getTimeInMillis()) / 60000 - 480);
	}

	/**
	 * Only boxes that follow the closest station depend on the location, so boxes with a fixed
	 * station are left as drawn.
	 */
	@Override
	public void onLocationChanged()
	{
		for (int i = 0; i < Consts.NUM_STATIONS; i++)
		{
			if (this.mBoxes[i].isClosest())
				drawBox(i);
		}
	}

	@Override
	public void onClick(View v)
	{
		// The view's tag gives the box index. A box with no station behaves like a long-press and
		// opens the chooser.
		StationCursorAdapter.Tag tag = this.mTags[(Integer) v.getTag()];
		if (tag == null)
		{
			onLongClick(v);
			return;
		}
		Intent intent = new Intent(this, tag.isCurrent ? CurrentActivity.class : TideActivity.class);
		intent.putExtra("station", tag);
		intent.putExtra("from_home", true);
		startActivity(intent);
	}

	@Override
	public boolean onLongClick(View v)
	{
		Intent intent = new Intent(this, ChooseStationActivity.class);
		// ChooseStationActivity gets the box index and returns it in the same extra, which tells
		// onActivityResult which box to replace.
		intent.putExtra("layout_tag_choosing", (Integer) v.getTag());
		startActivityForResult(intent, Consts.CHOOSE_STATION_REQ_CODE);
		// Returning true consumes the long-press, so no click is delivered after it.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every box is redrawn, whatever the result code, because drawBox reads the days and units
		// from preferences.
		if (requestCode == Consts.SETTINGS_ACTIVITY_REQ_CODE)
		{
			drawBoxes();
		}
		else if (requestCode == Consts.CHOOSE_STATION_REQ_CODE && resultCode == RESULT_OK)
		{
			int i = data.getIntExtra("layout_tag_choosing", -1);
			boolean isTide = data.getBooleanExtra("isTide_choosing", true);
			int stationId = data.getIntExtra("station_id_choosing", -1);
			// Choosing the location option stores the closest-station constant of the chosen kind
			// instead of an id, so the box then follows the location.
			if (data.getBooleanExtra("gps_choosing", false))
				stationId = isTide ? Consts.DEFAULT_TIDE_ID : Consts.DEFAULT_CURRENT_ID;
			this.mBoxes[i] = new BoxIdentifier(stationId, isTide);

			// Every box is written back, each as id:isTide followed by a comma. For example, boxes
			// (185, true) and (-1, true) give "185:true,-1:true,". The trailing comma is harmless
			// because String.split drops trailing empty strings when onCreate reads it.
			StringBuilder ids = new StringBuilder();
			for (BoxIdentifier box : this.mBoxes)
				ids.append(box.stationId).append(':').append(box.isTide).append(',');
			// commit writes synchronously before the redraw. Only box i is redrawn, since the
			// other boxes are unchanged.
			this.mPrefs.edit().putString(Consts.HOME_STATIONS_IDS, ids.toString()).commit();
			drawBox(i);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.home_action_bar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_stations:
				startActivity(new Intent(this, StationsListActivity.class));
				return true;
			case R.id.menu_settings:
				// Started for a result so that onActivityResult redraws the boxes on return.
				startActivityForResult(new Intent(this, HomeSettingsActivity.class), Consts.SETTINGS_ACTIVITY_REQ_CODE);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
