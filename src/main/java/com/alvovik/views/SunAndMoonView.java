/*
 * Draws sunrise, sunset, moonrise and moonset markers, plus the sun and moon-phase images,
 * swinging along two arcs. They cover a time window of three minutes per pixel centred on
 * curr_time. init() or onDateSet fills alternating rise/set lists from the station for riseset_no
 * days; the constructor leaves these lists empty. onLayout and onSampleChanged only recompute the
 * window, so moving the sample pans over events that are already loaded. When drawing, each time
 * becomes an x position and then an angle, from -90 at the left edge to +90 at the right, and
 * markers outside that open range are skipped.
 */
package com.alvovik.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.DatePicker;

import com.alvovik.app.Consts;
import com.alvovik.app.R;
import com.alvovik.library.IStation;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class SunAndMoonView extends View implements TideView.OnSampleChanged, DatePickerDialog.OnDateSetListener {

	private int sun_top;
	private int sun_image_y;
	private int bar_height;
	private int margin;

	private float density;

	/**
	 * Density relative to 1.5, used to scale the fixed pixel offsets below; at density 3 it is 2,
	 * so 169 * factor becomes 338 px.
	 */
	private float factor;

	/**
	 * Start of the loaded data: initData drops rise and set events earlier than this.
	 */
	private Calendar base_time;

	private Calendar curr_time;

	private IStation station;

	private Drawable background, gradient;

	/**
	 * Alternating rise and set times that start with a rise: even indexes are rises and each odd
	 * index is the matching set, and the list may end with an unmatched rise.
	 */
	private Vector<Long> sunSequence;

	private Drawable arrow_up;

	private Drawable arrow_down;

	private Drawable circles;

	private Vector<Long> moonSequence;

	/**
	 * Holds one phase per moonrise, so the pair starting at moonSequence index i uses moonPhases
	 * index i / 2.
	 */
	private Vector<Integer> moonPhases;

	/**
	 * Indexed by the phase value from the station, so any phase other than MOON_ERROR must be 0 to
	 * 7.
	 */
	private Drawable[] moon_phases_images;

	private Typeface font;

	private long time_min;

	private long time_max;

	private Paint paint;

	private Drawable sun_image;

	private float font_size;

	/**
	 * Number of days queried; the default of 7 prevision days gives 9.
	 */
	private int riseset_no;

	/**
	 * Shared by every label drawer to format event times.
	 */
	private Calendar internal_calendar;

	public SunAndMoonView(Context context, Calendar centerTime, IStation station) {
		super(context);

		SharedPreferences pref = context.getSharedPreferences(Consts.MY_PREFERENCES, Context.MODE_PRIVATE);
		int previsionDaysNumber = pref.getInt(Consts.PREVISION_DAYS, 7);

		riseset_no = previsionDaysNumber + 2;

		density = context.getResources().getDisplayMetrics().density;
		factor = density / 1.5f;

		this.station = station;

		// Clones are used, so later changes to the caller's calendar do not move this view's
		// times.
		base_time = (Calendar) centerTime.clone();
		curr_time = (Calendar) centerTime.clone();

		// Before layout, getWidth() is 0, so the window collapses to curr_time until onLayout
		// recomputes it.
		initTimeInterval();

		Resources res = context.getResources();

		moon_phases_images = new Drawable[8];
		moon_phases_images[0] = res.getDrawable(R.drawable.moon0);
		moon_phases_images[1] = res.getDrawable(R.drawable.moon1);
		moon_phases_images[2] = res.getDrawable(R.drawable.moon2);
		moon_phases_images[3] = res.getDrawable(R.drawable.moon3);
		moon_phases_images[4] = res.getDrawable(R.drawable.moon4);
		moon_phases_images[5] = res.getDrawable(R.drawable.moon5);
		moon_phases_images[6] = res.getDrawable(R.drawable.moon6);
		moon_phases_images[7] = res.getDrawable(R.drawable.moon7);

		background = new ColorDrawable(res.getColor(android.R.color.white)); // <-- setting background color
		arrow_up = res.getDrawable(R.drawable.day_arrow_up);
		arrow_down = res.getDrawable(R.drawable.day_arrow_down);
		sun_image = res.getDrawable(R.drawable.sun);
		circles = res.getDrawable(R.drawable.day_circle);

		paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		font = Typeface.SANS_SERIF;

		moonSequence = new Vector<Long>();
		sunSequence = new Vector<Long>();
		moonPhases = new Vector<Integer>();
		
		internal_calendar = new GregorianCalendar();
		
	}

	/**
	 * Must be called after construction to load events; it rebuilds the lists from base_time and
	 * then recentres the window.
	 */
	public void init() {

		initData();

		initTimeInterval();

	}
	
	private void initData() {
		
		Calendar endtime = (Calendar) base_time.clone();
		endtime.add(Calendar.DAY_OF_YEAR, riseset_no);
		
		// Start from the midnight before base time
		Calendar iterTime = (Calendar) base_time.clone();
		iterTime.set(Calendar.HOUR_OF_DAY, 0);
		iterTime.set(Calendar.MINUTE, 0);
		
		sunSequence.clear();
		moonSequence.clear();
		moonPhases.clear();
		
		boolean lastIsSunrise = false;
		boolean lastIsMoonrise = false;
		
		// Each pass asks the station for one day's sun and moon events and merges them into the
		// alternating lists. lastIsSunrise and lastIsMoonrise record, across days, whether a rise
		// is still waiting for its set.
		for (int i=0; i<riseset_no; i++) {
	
			IStation.RiseAndSet sun_ras = station.getSunsetAndSunrise(iterTime.getTimeInMillis());
		
			// An event counts only if it is present (null means none that day) and not earlier
			// than base_time.
			boolean storeRise = (sun_ras.riseTime != null && sun_ras.riseTime >= base_time.getTimeInMillis());
			boolean storeSet =  (sun_ras.setTime  != null && sun_ras.setTime  >= base_time.getTimeInMillis());
			
			// Only the set is in range. A waiting rise is closed by it; otherwise the earlier rise
			// is taken so the set has a partner. A set with no rise at all is dropped.
			if (!storeRise) {
				if (storeSet) {
					if (!lastIsSunrise && sun_ras.riseTime != null) {
						sunSequence.add(sun_ras.riseTime);
						lastIsSunrise = true;
					}
					if (lastIsSunrise) {
						sunSequence.add(sun_ras.setTime);
						lastIsSunrise = false;
					}
				}
			}
			else {
				// Only the rise is in range; it opens a new pair unless this is the last day
				// queried.
				if (!storeSet) {
					if (i < riseset_no-1 && !lastIsSunrise) {
						sunSequence.add(sun_ras.riseTime);
						lastIsSunrise = true;
					}
					if (lastIsSunrise && sun_ras.setTime != null && sun_ras.riseTime < sun_ras.setTime) {
						sunSequence.add(sun_ras.setTime);
						lastIsSunrise = false;
					}
				}
				else {
					// Both are in range. Example: rise 06:00 and set 18:00 adds both, or just the
					// set if a rise is waiting. Set 01:00 before rise 23:00 closes any waiting
					// rise with 01:00 and leaves 23:00 waiting.
					if (sun_ras.riseTime < sun_ras.setTime) {
						if (!lastIsSunrise) {
							sunSequence.add(sun_ras.riseTime);
						}
						sunSequence.add(sun_ras.setTime);
						lastIsSunrise = false;
					}
					else {
						if (lastIsSunrise) {
							sunSequence.add(sun_ras.setTime);
						}
						sunSequence.add(sun_ras.riseTime);
						lastIsSunrise = true;
					}
				}
			}
				
			// The moon goes through the same merge and also records the phase at each moonrise it
			// adds.
			IStation.RiseAndSet moon_ras = station.getMoonsetAndMoonrise(iterTime.getTimeInMillis());
			
			storeRise = (moon_ras.riseTime != null && moon_ras.riseTime >= base_time.getTimeInMillis());
			storeSet =  (moon_ras.setTime  != null && moon_ras.setTime  >= base_time.getTimeInMillis());
			
			if (!storeRise) {
				if (storeSet) {
					if (!lastIsMoonrise && moon_ras.riseTime != null) {
						moonSequence.add(moon_ras.riseTime);
						moonPhases.add(station.getMoonPhase(moon_ras.riseTime));
						lastIsMoonrise = true;
					}
					if (lastIsMoonrise) {
						moonSequence.add(moon_ras.setTime);
						lastIsMoonrise = false;
					}
				}
			}
			else {
				if (!storeSet) {
					if (i < riseset_no-1 && !lastIsMoonrise) {
						moonSequence.add(moon_ras.riseTime);
						moonPhases.add(station.getMoonPhase(moon_ras.riseTime));
						lastIsMoonrise = true;
					}
					if (lastIsMoonrise && moon_ras.setTime != null && moon_ras.riseTime < moon_ras.setTime) {
						moonSequence.add(moon_ras.setTime);
						lastIsMoonrise = false;
					}
				}
				else {
					if (moon_ras.riseTime < moon_ras.setTime) {
						if (!lastIsMoonrise) {
							moonSequence.add(moon_ras.riseTime);
							moonPhases.add(station.getMoonPhase(moon_ras.riseTime));
						}
						moonSequence.add(moon_ras.setTime);
						lastIsMoonrise = false;
					}
					else {
						if (lastIsMoonrise) {
							moonSequence.add(moon_ras.setTime);
						}
						moonSequence.add(moon_ras.riseTime);
						moonPhases.add(station.getMoonPhase(moon_ras.riseTime));
						lastIsMoonrise = true;
					}
				}
			}
						
			iterTime.add(Calendar.HOUR, 24);
			iterTime.getTimeInMillis();
			
		}

	}
	
	
	private void initTimeInterval() {

		int width = getWidth();

		// 180000 ms is three minutes per pixel, so a 480 px width spans 24 hours, 12 on either
		// side of curr_time. The products are int, which holds for widths up to 11930 px.
		time_min = curr_time.getTimeInMillis() - 180000 * width / 2;
		time_max = time_min + 180000 * width;

	}

	private float timeToX(long time) {

		// Inverse of the window: time_min maps to 0 and time_max to the view width.
		return (time - time_min) / 180000f;

	}

	@Override
	public void onDraw(Canvas canvas) {

		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(font_size);
		paint.setTypeface(font);

		// The day circle is drawn at two thirds of its intrinsic size, centred horizontally on the
		// bottom edge.
		int w = (int) (circles.getIntrinsicWidth() / 1.5);
		int h = (int) (circles.getIntrinsicHeight() / 1.5);
		int x = (getWidth() - w) / 2;
		int y = getHeight() - h;

		// The drawing order sets the stacking: background, circle, moon arc, sun arc, then the
		// footer gradient on top.
		drawBackground(canvas);
		circles.setBounds(x, y, x + w, y + h);
		circles.draw(canvas);
		drawMoonbar(canvas);
		drawSunbar(canvas);
			
		drawFooter(canvas);
		
	}

	private void drawFooter(Canvas canvas) {
		
		// The gradient is loaded on the first draw and then reused; it covers the bottom 50 px.
		if (gradient == null) {
			gradient = getContext().getResources().getDrawable(R.drawable.bottom_s_m);
		}
		gradient.setBounds(0, getHeight() - 50, getWidth(), getHeight());
		gradient.draw(canvas);
		
	}

	private void drawBackground(Canvas canvas) {
		background.setBounds(0, 0, getWidth(), getHeight());
		background.draw(canvas);
	}

	private void drawMoonbar(Canvas canvas) {

		int mri = 0;
		// Skips whole pairs whose rise precedes the window, then steps back one pair. An event
		// that rose before time_min but may set inside the window is still drawn.
		while(mri < moonSequence.size() && moonSequence.elementAt(mri) < time_min) {
			mri = mri+2;
		}
		
		if (mri >= 2)
			mri = mri - 2;
		
		if (mri < moonSequence.size()) {
			
			// Stops at a trailing unmatched rise (the pair needs index + 1) or once a rise lies
			// past time_max.
			for (; mri < moonSequence.size()-1 && moonSequence.elementAt(mri) <= time_max; mri=mri+2) {
	
				float srx = timeToX(moonSequence.elementAt(mri));
				float ssx = timeToX(moonSequence.elementAt(mri+1));
								
				drawMoonPhase(srx, ssx, moonPhases.elementAt(mri/2), canvas);
				drawMoonrise(srx, moonSequence.elementAt(mri), canvas);
				drawMoonset(ssx, moonSequence.elementAt(mri+1), canvas);
				
			}
	
			paint.setShader(null);
			
		}
		
	}
	
	private void drawMoonPhase(float mrx, float msx, int phase, Canvas canvas) {
		
		if (phase == IStation.MOON_ERROR) {
			return;
		}
		
		int h = moon_phases_images[phase].getIntrinsicHeight();
		int w = moon_phases_images[phase].getIntrinsicWidth();
		int y = getHeight() - (int) (62 * factor);
		
		// The phase image sits at the midpoint between the rise and set positions.
		int moon_x = (int)(mrx + msx) / 2;
		float delta = 180F / getWidth();
		// Example: width 480 and moon_x 120 give delta 0.375 and angle -45; x 240 gives 0,
		// straight up.
		float angle = -90f + ((moon_x * delta));
		float center_y = 169 * factor;
		canvas.save();
		canvas.translate(getWidth()/2f, y);
		// Rotating about a point center_y below the translated origin swings the image along an
		// arc of that radius.
		canvas.rotate(angle, 0, center_y);
		moon_phases_images[phase].setBounds(-w/2, -h/2, w/2, h/2);
		// Angles of ±90 or beyond lie at or past the arc's ends, so nothing is drawn there.
		if (Math.abs(angle) < 90) {
			moon_phases_images[phase].draw(canvas);
		}
		canvas.restore();
		
	}
	
	private void drawMoonrise(float mrx, long time, Canvas canvas) {

		internal_calendar.setTimeInMillis(time);
		String hour = String.format("%tl:%<tM%<Tp", internal_calendar);

		int w = arrow_up.getIntrinsicWidth();
		int h = arrow_up.getIntrinsicHeight();
		// Uses the same x-to-angle mapping as the phase image, but from the unrounded x.
		float angle = -90 + ((180F / getWidth() * mrx));
		canvas.save();
		canvas.translate(getWidth()/2, getHeight() - 63 * factor);
		canvas.rotate(angle, 0, 169 * factor);
		arrow_up.setBounds(-w/2, 0, w/2, h);
		if (Math.abs(angle) < 90) {
			arrow_up.draw(canvas);
		}
		paint.setARGB(255, 0, 0, 0);
		// Fake bold stays set on the shared paint, so once a moon marker has been handled, later
		// labels, including the sun's, are bold too.
		paint.setFakeBoldText(true);
		float scale = getContext().getResources().getDisplayMetrics().density;

		if (Math.abs(angle) < 90) {
			// The time label sits 3 dp above the arrow's top and turns with it.
			canvas.drawText(hour, 0, -3 * scale, paint);
		}

		canvas.restore();
		
	}
	
	private void drawMoonset(float msx, long time, Canvas canvas) {

		internal_calendar.setTimeInMillis(time);
		String hour = String.format("%tl:%<tM%<Tp", internal_calendar);

		int w = arrow_down.getIntrinsicWidth();
		int h = arrow_down.getIntrinsicHeight();
		float angle = -90 + (180F / getWidth() * msx);
		canvas.save();
		canvas.translate(getWidth()/2, getHeight() - 63 * factor);
		canvas.rotate(angle, 0, 169 * factor);
		arrow_down.setBounds(-w/2, 0, w/2, h);
		if (Math.abs(angle) < 90) {
			arrow_down.draw(canvas);
		}
		paint.setARGB(255, 0, 0, 0);
		paint.setFakeBoldText(true);
		float scale = getContext().getResources().getDisplayMetrics().density;
		if (Math.abs(angle) < 90) {
			canvas.drawText(hour, 0, -3 * scale, paint);
		}
		canvas.restore();
		
	}
	
	private void drawSunbar(Canvas canvas) {

		int sri = 0;
		// Uses the same pair-scanning scheme as the moon arc.
		while(sri < sunSequence.size() && sunSequence.elementAt(sri) < time_min) {
			sri = sri + 2;
		}
		
		if (sri >= 2) {
			sri = sri - 2;
		}
		
			
		if (sri < sunSequence.size()) {
			
			for (; sri < sunSequence.size()-1 && sunSequence.elementAt(sri) <= time_max; sri=sri+2) {
				
				float srx = timeToX(sunSequence.elementAt(sri));
				float ssx = timeToX(sunSequence.elementAt(sri+1));
								
				drawDaylight(srx, ssx, canvas);
				drawSunrise(srx, sunSequence.elementAt(sri), canvas);
				drawSunset(ssx, sunSequence.elementAt(sri+1), canvas);
				
			}
	
			paint.setShader(null);
			
		}
		
	}

	private void drawSunrise(float srx, long time, Canvas canvas) {

		internal_calendar.setTimeInMillis(time);
		String hour = String.format("%tl:%<tM%<Tp", internal_calendar);

		int w = arrow_up.getIntrinsicWidth();
		int h = arrow_up.getIntrinsicHeight();
		float angle = -90 + (180F / getWidth() * srx);
		canvas.save();
		// The sun arc pivots 245 * factor below a higher origin, a larger radius than the moon's
		// 169 * factor, so the two arcs stay apart.
		canvas.translate(getWidth()/2, getHeight() - 135 * factor);
		canvas.rotate(angle, 0, 245 * factor);
		arrow_up.setBounds(-w/2, 0, w/2, h);
		if (Math.abs(angle) < 90) {
			arrow_up.draw(canvas);
		}
		paint.setARGB(255, 0, 0, 0);
		float scale = getContext().getResources().getDisplayMetrics().density;
		if (Math.abs(angle) < 90) {
			canvas.drawText(hour, 0, -3 * scale, paint);
		}
		canvas.restore();
		
	}
	
	private void drawSunset(float ssx, long time, Canvas canvas) {

		internal_calendar.setTimeInMillis(time);
		String hour = String.format("%tl:%<tM%<Tp", internal_calendar);

		int w = arrow_up.getIntrinsicWidth();
		int h = arrow_up.getIntrinsicHeight();
		float angle = -90 + (180F / getWidth() * ssx);
		canvas.save();
		canvas.translate(getWidth()/2, getHeight() - 135 * factor);
		canvas.rotate(angle, 0, 245 * factor);
		arrow_down.setBounds(-w/2, 0, w/2, h);
		if (Math.abs(angle) < 90) {
			arrow_down.draw(canvas);
		}
		paint.setARGB(255, 0, 0, 0);
		float scale = getContext().getResources().getDisplayMetrics().density;
		if (Math.abs(angle) < 90) {
			canvas.drawText(hour, 0, -3 * scale, paint);
		}
		canvas.restore();
		
	}

	private void drawDaylight(float srx, float ssx, Canvas canvas) {
		int sHeight = sun_image.getIntrinsicHeight();
		int sWidth = sun_image.getIntrinsicWidth();
		//Angle proportional to time
		int sun_x = (int)(srx + ssx) / 2;
		float delta = 180F / getWidth();
		float angle = -90f + ((sun_x * delta));
		// Adding sun_image_y from onLayout makes the sun's pivot depend on the view height.
		float center_y = sun_image_y + 245 * factor;
		canvas.save();
		canvas.translate(getWidth()/2f, getHeight() - 130 * factor);
		canvas.rotate(angle, 0, center_y);
		sun_image.setBounds(-sWidth/2, -sHeight/2, sWidth/2, sHeight/2);
		if (Math.abs(angle) < 90) {
			sun_image.draw(canvas);
		}
		canvas.restore();
		
	}

	@Override
	public void onSampleChanged(Calendar date, float value, float percent, int direction) {

		// Only recentres the window on the sample's time. The event lists are not rebuilt, so
		// panning past the loaded days shows no markers.
		curr_time = (Calendar) date.clone();

		initTimeInterval();

		invalidate();

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		super.onLayout(changed, left, top, right, bottom);

		if (changed) {

			int height = bottom - top;

			// Example: height 400 and density 2 give bar_height 50, margin 100, sun_top 100 and
			// sun_image_y 125 minus half the sun's height; font_size becomes 24 px.
			bar_height = (int) ((height) / 4F / density);
			margin = (height - bar_height * 2) / 3;
			sun_top = margin;
			sun_image_y = sun_top + bar_height / 2 - sun_image.getIntrinsicHeight() / 2;

			font_size = 12 * density;

			initTimeInterval();

			setDayCircleBounds();
			
		}

	}

	private void setDayCircleBounds() {

		int width = getWidth();
		int height = getHeight();

		circles.setBounds(0, 0, width, height);

	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		
		// Only an upper limit applies here; any year below 2080 is accepted.
		if (year < 2080) {
			
			base_time = (Calendar)curr_time.clone();

			// The picked date is set in local time and keeps curr_time's clock time.
			base_time.setTimeZone(TimeZone.getDefault());
			base_time.set(year, monthOfYear, dayOfMonth);
			
			//Necessary due to timezone shift
			base_time.get(Calendar.DAY_OF_MONTH);
			
			// Each get() after a set() or a zone change makes the calendar compute its instant
			// right away. This fixes the chosen date as local time before the switch to GMT+0,
			// which keeps the instant and changes only how the fields read.
			base_time.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			base_time.get(Calendar.DAY_OF_MONTH);
			
			curr_time = (Calendar)base_time.clone();
			curr_time.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			curr_time.get(Calendar.DAY_OF_MONTH);
			
			// Loading starts 12 hours before curr_time, so events in the left half of a 480 px
			// window are kept.
			base_time.setTimeInMillis(base_time.getTimeInMillis() - 43200000); //12 hours of shift
			base_time.get(Calendar.DAY_OF_MONTH);
			
			// Both steps are needed: the lists follow the new base_time, and the window follows
			// the new curr_time.
			initData();
			
			initTimeInterval();

			invalidate();

		}
		
	}

}
