/*
 * Draws a tide curve over a number of days from base_time, labels each high and low event with its
 * time and height, and reports the sample under the cursor to a listener. init must run before
 * drawing: it loads the prediction samples and the daily events from ITide and derives minvalue,
 * maxvalue and normvalue, which drawCurve, setMinute and the listener use to map heights to 0..1.
 * onLayout builds the fill gradient that drawCurve uses. onDateSet moves base_time to a picked
 * date, reruns init and repositions the cursor.
 */
package com.alvovik.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.DatePicker;

import com.alvovik.app.Consts;
import com.alvovik.app.R;
import com.alvovik.library.ITide;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class TideView extends TCBaseView 
{
	private ITide tide;
	/**
	 * Height samples indexed from base_time; the sample index is what setMinute and drawTarget
	 * receive as "minute".
	 */
	private float [] prediction;
	/**
	 * High events for every covered day plus one, appended day by day; refilled by each init.
	 */
	private Vector<ITide.TideSample> max_events;
	private Vector<ITide.TideSample> min_events;

	
	/**
	 * 0 shows heights in feet; any other value leaves metres.
	 */
	private int 			unit;
	private LinearGradient 	gradient;
	private int 			previsionDaysNumber;
	private OnSampleChanged listener;
	
	public TideView(	Context context, 
						Calendar timeStart, 
						ITide tide, 
						int days) throws IllegalArgumentException 
	{
		super(context, timeStart, days);
		setWillNotDraw(false);
		SharedPreferences pref   = context.getSharedPreferences(Consts.MY_PREFERENCES, Context.MODE_PRIVATE);
		unit = pref.getInt(Consts.UNITS, 0);
		this.tide = tide;
		previsionDaysNumber = days;
		// one sample every 3 minutes
		samples_no = previsionDaysNumber * 8 * 60;
		listener = null;
		max_events = new Vector<ITide.TideSample>();  
		min_events = new Vector<ITide.TideSample>();
	}

	public void init(int unit)
	{
		this.unit = unit;
		init();
	}
	
	public void init()
	{
		Calendar date = (Calendar) base_time.clone();
		
		if (previsionDaysNumber == 7)
			prediction = tide.getWeekTidePrediction(date.getTimeInMillis());
		else
			prediction = tide.getArbitraryDaysTidePrediction(date.getTimeInMillis(), previsionDaysNumber);
		
		max_events.clear();
		min_events.clear();
		
		// The scale starts from the first sample and is then widened only by event heights, not by
		// every sample.
		maxvalue = prediction[0];
		minvalue = prediction[0];
		
		Calendar today = (Calendar) base_time.clone();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);	
		
		// Runs one day past the requested count because base_time need not be midnight, so the
		// prediction can reach into a further calendar day.
		for(int dd=0;dd<previsionDaysNumber+1;dd++)
		{
			ITide.TideSample[][] events = tide.getDailyEvents(today.getTimeInMillis());		
			
			// index 1 holds the highs, index 0 the lows
			ITide.TideSample[] max_events_day = events[ITide.HIGH_LEVEL_EVENTS];
			ITide.TideSample[] min_events_day = events[ITide.LOW_LEVEL_EVENTS];
					
			for(int v=0; v<max_events_day.length; v++)
			{
				ITide.TideSample s = max_events_day[v];
				if (s.value > maxvalue)
					maxvalue = s.value;		
				
				max_events.add(s);
			}
		
			for(int v=0; v<min_events_day.length; v++)
			{
				ITide.TideSample s = min_events_day[v];
				if (s.value < minvalue)
					minvalue = s.value;
				
				min_events.add(s);
			}
			
			// Steps a fixed 86,400,000 ms rather than a calendar day.
			today.setTimeInMillis(today.getTimeInMillis()+24*3600*1000);
		}
		
		// Divisor for every normalisation; for example min 0.2 and max 1.8 give 1.6, so a height
		// of 1.0 normalises to 0.5.
		normvalue = maxvalue - minvalue;	
	}

	@Override 
	public void setMinute(float minute) 
	{
		super.setMinute(minute);
		
		if (prediction == null) 
			return;
 
		int sample = (int)minute; 

		if (listener != null){
			// Out-of-range cursors update the base class but send no callback.
			if ((sample < 0) || (sample >= samples_no)) 
				return;
			
			float value = (prediction[sample] - minvalue) / normvalue;			
			
			// Direction is 1 when the next sample is higher, else -1; the last sample compares
			// with its predecessor instead, as it has no successor.
			int dir = 1;
			if (sample < (prediction.length - 1)) 
				dir = (prediction[sample] < prediction[sample + 1])? 1 : -1;
			else
				dir = (prediction[sample - 1] <= prediction[sample])? 1 : -1;
			
			Calendar date = (Calendar) base_time.clone();
			// Converts the sample index back to a wall time by adding minutespersample minutes per
			// sample.
			date.add(Calendar.MINUTE, minutespersample*sample);
			listener.onSampleChanged(date, prediction[sample], value, dir);
		}
	}
	
	@Override 
	protected void onLayout(boolean changed,int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (changed)
		{
			// The gradient starts 10% below wave_top and is rebuilt only when the layout actually
			// changed.
			float offset = (wave_bottom - wave_top) * 0.1f;
			gradient = new LinearGradient(	0, wave_top + offset, 0, wave_bottom, 
											new int[]{Color.rgb(0x51, 0xB4,0xE1), Color.rgb(0x00, 0xB4, 0xFF)}, new float[]{0.3f, 0.7f},
											Shader.TileMode.CLAMP);
		}
	}

	@Override
	public void onDraw(Canvas canvas) 
	{
		if (prediction == null)
			return;
		
		
		drawCurve(canvas);
		
		// Dark band under the wave, where the low-tide labels are drawn.
		paint.setARGB(0xff, 11, 28, 40);
		canvas.drawRect(0, wave_bottom, getWidth(), wave_bottom + local_min_height, paint);
		
		long start_day = base_time.getTimeInMillis();
		long stop_day  = start_day + previsionDaysNumber*24*60*60*1000L;
		// Visible window in milliseconds, derived from the sample range that is scrolled into
		// view.
		long start_time = start_day + sample_start * minutespersample * 60 * 1000L;
		long stop_time  = start_day + sample_end * minutespersample * 60 * 1000L;
		
		paint.setARGB(0xff, 0, 0, 0);
		for(int v=0; v<max_events.size(); v++)
		{
			ITide.TideSample s = max_events.elementAt(v);

			// Events before the window or before base_time are skipped; the break below stops at
			// the first event past the window, which relies on events being stored in time order.
			if (s.time >= start_time && s.time >= start_day)
			{
				if (s.time > stop_time || s.time > stop_day)
					break;

				float max_y = text_margin + max_text_size;
				// Millisecond offset divided by the milliseconds per sample, times pixels per
				// sample; at 3 minutes per sample an event 30 minutes after start_time lands at 10
				// * pixelspersample.
				float max_x = (s.time - start_time)/(minutespersample*60*1000.0f) * pixelspersample;
							
				paint.setTextSize(max_text_size);
				paint.setTypeface(font_bold);
				
				Calendar hour = new GregorianCalendar();
				// Labels use the device's default time zone; the format yields text such as
				// "3:05PM".
				hour.setTimeZone(Calendar.getInstance().getTimeZone());
				hour.setTimeInMillis(s.time);
				canvas.drawText(String.format("%tl:%<tM%<Tp", hour), max_x, max_y, paint);
				max_y+=(min_text_size+text_margin);
						
				paint.setTextSize(min_text_size);
				paint.setTypeface(font_normal);
				canvas.drawText(formatPrediction(s.value), max_x, max_y, paint);
			}
		}
				
		paint.setARGB(0xff, 255, 255, 255);
		for(int v=0; v<min_events.size(); v++)
		{
			ITide.TideSample s = min_events.elementAt(v);
			if (s.time >= start_time && s.time >= start_day)
			{
				if (s.time > stop_time || s.time > stop_day)
					break;

				// Low events put their time just under wave_bottom and their height at the bottom
				// of the dark band.
				float min_y = wave_bottom + text_margin + max_text_size;
				float min_x = (s.time - start_time)/(minutespersample*60*1000.0f) * pixelspersample;
							
				paint.setTextSize(max_text_size);
				paint.setTypeface(font_bold);
				Calendar hour = new GregorianCalendar();
				hour.setTimeZone(Calendar.getInstance().getTimeZone());
				hour.setTimeInMillis(s.time);
				canvas.drawText(String.format("%tl:%<tM%<Tp", hour), min_x, min_y, paint);
				min_y = wave_bottom + local_min_height - text_margin;
						
				paint.setTextSize(min_text_size);
				paint.setTypeface(font_normal);
				canvas.drawText(formatPrediction(s.value), min_x, min_y, paint);
			}		
		}
							
		drawCurrentTime(start_time, stop_time, canvas);
		
		drawTimeBar(start_time, stop_time, canvas);
		
		drawTarget(canvas, prediction[(int)minute]);
	}
	
	private void drawCurve(Canvas canvas)
	{
		int sample = sample_start;
		float wave_height  =	wave_bottom - wave_top;
		// Heights map into the middle 80% of the wave area: normalised 0 sits 10% above
		// wave_bottom and 1 sits 10% below wave_top.
		float wave_min_y   =	wave_bottom - 0.1f * wave_height;
		float wave_max_y   = 	wave_top + 0.1f * wave_height;
		float real_height  = 	wave_min_y - wave_max_y;
		float x_point = 0;
		float y_point = wave_min_y - 0.05f * wave_height;
		
		path.reset();
		paint.setShader(gradient);
		path.moveTo(0, wave_bottom);
		
		// When the view scrolls before the data, a flat line at 15% of the wave height fills the
		// gap, and x_point is set so that sample 0 lands at its true screen position.
		if (sample < 0)
		{
			float y_zero   = wave_min_y - 0.05f * wave_height;
			path.lineTo(0, y_zero);
			 x_point = -sample * pixelspersample;
			path.lineTo(x_point, y_zero);
			sample = 0;			
		}
		
		while (sample <= sample_end && (sample < prediction.length))
		{
			float y_norm = (prediction[sample] - minvalue) / normvalue;
			
			y_point 	 = wave_min_y - y_norm * real_height;
			
			path.lineTo(x_point, y_point);
			
			x_point += pixelspersample;
			sample++;
		}
	
		// If the data ran out before sample_end, the flat filler continues to sample_end;
		// otherwise the last height is extended to the right edge.
		if (sample < sample_end)
		{
			sample = sample_end;
			float y_zero   = wave_min_y - 0.05f * wave_height;
			path.lineTo(x_point - pixelspersample, y_zero);
			path.lineTo(sample*pixelspersample, y_zero);
		}
		else
		{
			path.lineTo(getWidth(), y_point);
		}
	
		// Closes the shape along the bottom so it can be filled with the gradient, then strokes
		// the same path as a blue outline.
		path.lineTo(getWidth(), wave_bottom);
		path.lineTo(0, wave_bottom);
		
		canvas.drawPath(path, paint);
		
		paint.setShader(null);
		
		Paint line = new Paint();
		line.setStyle(Paint.Style.STROKE);
		line.setAntiAlias(true);
		line.setColor(Color.rgb(0, 140, 225));
		line.setStrokeWidth(2 * scale);
		canvas.drawPath(path, line);
	}	 	
	
	public void setOnSampleChangeListener(OnSampleChanged listener)
	{
		this.listener = listener;
		if (prediction != null)
		{
			float value = (prediction[(int)minute] - minvalue) / normvalue;			
			// The first callback always passes base_time and a direction of -1, whatever the
			// cursor position.
			listener.onSampleChanged(base_time, prediction[(int)minute], value, -1);
		}
	}
	
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) 
	{
		// Years outside 2010..2080 are rejected with an alert and leave the view unchanged.
		if (year < 2010 || year > 2080)
		{  					
	    	AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
	    	alert.setTitle(getResources().getString(R.string.error));
	    	alert.setMessage(getResources().getString(R.string.alert_prev_date));
	    	alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, 
						int whichButton) {
					dialog.cancel();
				}});
	    	alert.show();
	    	return;
		}
		
		// Moves base_time to the cursor first, so the time of day under the cursor carries over to
		// the new date.
		base_time.setTimeInMillis(base_time.getTimeInMillis() + (int)getMinute()*minutespersample*60*1000);
		
		base_time.setTimeZone(TimeZone.getDefault());
        // Each get forces the Calendar to recompute its fields, so every set or time-zone change
        // applies to the updated time.
        base_time.get(Calendar.DAY_OF_MONTH);
		base_time.set(year, month, day);
        base_time.get(Calendar.DAY_OF_MONTH);
        base_time.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        base_time.get(Calendar.DAY_OF_MONTH);
		
        // Rewinds 12 hours; the setMinute(240) below, at 3 minutes per sample, moves the cursor 12
        // hours forward onto the picked moment.
        base_time.setTimeInMillis(base_time.getTimeInMillis()-12*60*60*1000);
        base_time.get(Calendar.DAY_OF_MONTH);
        
		// Reloads the predictions for the day count, with their events and scale.
		init();
		
		// Uses the real prediction length instead of the count computed in the constructor.
		samples_no = prediction.length;
		
		setMinute(60*4);
		
	}
	
	public void setDrawingWidget(boolean value)
	{
		drawingWidget = value;
	}
	
	public void setDrawingHome(boolean value)
	{
		drawingHome = value;
		baloon = getResources().getDrawable(R.drawable.info_baloon_home);
	}
	
	/**
	 * For unit 1, 1.5 gives "1.50m"; Locale.US keeps the decimal point independent of the device
	 * locale.
	 */
	public String formatPrediction(float value)
	{
		String u = "m";
		
		switch(unit)
		{
			case 0:
				value *= Consts.MtoFeet;
				u = "ft";
			break;
		}
		
		return String.format(Locale.US,"%4.2f%s", value, u);
	}
	
	/**
	 * Returns the live vectors, which init clears and refills.
	 */
	public Vector<ITide.TideSample> getMinEvents() 
	{
		return min_events;
	}

	public Vector<ITide.TideSample> getMaxEvents() 
	{
		return max_events;
	}


	public interface OnSampleChanged
	{
		/**
		 * Receives the sample time, the raw height, the height normalised by the event range, and
		 * 1 for rising or -1 for falling.
		 */
		public void onSampleChanged(Calendar base, float value, float norm, int dir);
	}
	
	
	
}
