/*
 * Plots current speed over several days as a curve, marks flood and ebb events with their times,
 * speeds and direction arrows, and reports the sample under the cursor to a listener. The
 * constructor sets the sample count from the number of days. init then loads predictions from the
 * ICurrent source, collects each day's events and builds a vertical scale that is symmetric about
 * zero. onDraw maps each speed to a y inside the wave band and each time to an x through
 * pixelspersample. setMinute passes the sample at the new position to the OnSampleChanged
 * listener, and choosing a date moves base_time and reloads everything.
 */
package com.alvovik.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.widget.DatePicker;

import com.alvovik.app.Consts;
import com.alvovik.app.R;
import com.alvovik.library.ICurrent;
import com.alvovik.library.ICurrent.CurrentSample;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class CurrentView extends TCBaseView {

	/**
	 * One sample every minutespersample minutes from base_time. setMinute and onDraw use the
	 * integer part of minute as the index into this array.
	 */
	private CurrentSample[] prediction;
	private ICurrent current;
	private OnSampleChanged listener;
	private int unit;
	/**
	 * Three colour stops (top, middle, bottom) for the vertical gradient built in onLayout.
	 */
	private final int[] gradient_colors = { 
			Color.rgb(81, 180, 225), 
			Color.rgb(0, 180, 255), 
			Color.rgb(81, 180, 225) 
	};
	private LinearGradient gradient;
	/**
	 * Events from every loaded day, one day after another, in the order getDailyEvents returns
	 * them.
	 */
	private Vector<CurrentSample> flood_events;
	private Vector<CurrentSample> ebb_events;
	private Bitmap direction;
	private int previsionDaysNumber;

	public interface OnSampleChanged {
		abstract public void onSampleChanged(Calendar date, CurrentSample sample, boolean speedIncreasing);
	}

	public CurrentView(Context context, Calendar date, ICurrent current, int previsionDaysNumber) throws IllegalArgumentException {
		super(context, date, 7);
		SharedPreferences settings;

		settings = context.getSharedPreferences(Consts.MY_PREFERENCES, Context.MODE_PRIVATE);
		unit = settings.getInt(Consts.UNITS, 0);
		
		this.previsionDaysNumber = previsionDaysNumber;

		this.current = current;
		// Integer division. For example, if minutespersample is 3, 7 days give 7*24*60/3 = 3360
		// samples.
		this.samples_no = previsionDaysNumber * 24 * 60 / minutespersample;
		this.listener = null;
		
		flood_events = new Vector<CurrentSample>();
		ebb_events = new Vector<CurrentSample>();
		direction = BitmapFactory.decodeResource(getResources(), R.drawable.direction);
	}
	
	/**
	 * Stores the unit first so that reloading and later labels use it.
	 */
	public void init(int unit) {
		this.unit = unit;
		init();
	}

	public void init() {

		// Seven days use the week call, and any other count uses the arbitrary-days call with the
		// same start time.
		if(this.previsionDaysNumber == 7)
			this.prediction = this.current.getWeekCurrentPrediction(base_time.getTimeInMillis());
		else
			this.prediction = this.current.getArbitraryDaysCurrentPrediction(base_time.getTimeInMillis(), previsionDaysNumber);
		
		flood_events.clear();
		ebb_events.clear();
		// Starting values chosen so that the event speeds replace them. The flood loop raises
		// maxvalue and the ebb loop lowers minvalue.
		maxvalue = Float.MIN_VALUE;
		minvalue = Float.MAX_VALUE;

		Calendar tmp = (Calendar) base_time.clone();
		// Collection starts at midnight of the base day and covers one extra day, so events just
		// before base_time and after the last midnight are picked up. onDraw filters them later.
		tmp.set(Calendar.HOUR_OF_DAY, 0);
		tmp.set(Calendar.MINUTE,0);

		//Getting all events, including from first (before start) and last (after midnight) days
		for (int i=0; i<previsionDaysNumber+1; i++) {
			CurrentSample events[][] = current.getDailyEvents(tmp.getTimeInMillis());
			CurrentSample flood_events[] = events[ICurrent.FLOOD_EVENTS];
			CurrentSample ebb_events[] = events[ICurrent.EBB_EVENTS];

			for (int j=0; j<flood_events.length; j++) {
				CurrentSample prediction = flood_events[j];
				this.flood_events.add(prediction);
				if (prediction.speed > maxvalue)
					maxvalue = (float) prediction.speed;
			}

			for (int j=0; j<ebb_events.length; j++) {
				CurrentSample prediction = ebb_events[j];
				this.ebb_events.add(prediction);
				if (prediction.speed < minvalue)
					minvalue = (float) prediction.speed;

			}
			
			// Steps forward exactly 24 hours in milliseconds rather than one calendar day.
			tmp.setTimeInMillis(tmp.getTimeInMillis() + 1000 * 60 * 60 * 24);
		}
		
		// Makes the scale symmetric. For example, a top flood speed of 2.5 and a lowest ebb speed
		// of -3.0 give maxvalue 3.0, minvalue -3.0 and normvalue 6.0, so speed 0 sits mid-band.
		maxvalue = Math.abs(maxvalue);
		minvalue = Math.abs(minvalue);
		maxvalue = maxvalue > minvalue ? maxvalue:minvalue;
		minvalue = -maxvalue;
		normvalue = 2 * maxvalue;
	}

	@Override
	public void setMinute(float minute) {
		super.setMinute(minute);
		// No callback is sent when the index falls outside 0..samples_no-1.
		int sample_no = (int) minute;

		if (this.listener != null && sample_no >= 0 && sample_no < this.samples_no) {

			Calendar tmp = (Calendar) base_time.clone();
			// The sample's time is base_time plus index × minutespersample minutes.
			tmp.add(Calendar.MINUTE, sample_no * minutespersample);
			this.listener.onSampleChanged(tmp, prediction[sample_no], isSpeedIncreasing(sample_no));

		}
	}
	
	/**
	 * Compares magnitudes with the next sample, or with the previous one for the last sample, so
	 * flood and ebb are treated alike. For example, going from -1.2 to -1.5 counts as increasing.
	 */
	private boolean isSpeedIncreasing(int sample_no) {
		boolean speed_increasing = false;
		if (sample_no < this.samples_no-1) {
			if (Math.abs(this.prediction[sample_no].speed) < Math.abs(this.prediction[sample_no+1].speed)) {
				speed_increasing = true;
			}
		} else {
			if (Math.abs(this.prediction[sample_no-1].speed) < Math.abs(this.prediction[sample_no].speed)) {
				speed_increasing = true;
			}
		}
				
		return speed_increasing;
	}	

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if(changed) {
			// Rebuilt only when the layout changes, spanning wave_top to wave_bottom.
			gradient = new LinearGradient(0, wave_top, 0, wave_bottom, gradient_colors, new float[] { 0, 0.5f, 1 }, Shader.TileMode.CLAMP);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (prediction != null) {
			float min_value_y, height;
			height = (wave_bottom - wave_top);
			float margin = height * 0.1f;
			min_value_y = wave_bottom - margin;
			height -= 2 * margin; // leave some space at top and bottom

			paint.setShader(gradient);
			paint.setShader(null);

			// Draw the curve
			drawCurve(canvas);
			
			paint.setARGB(255, 11, 48, 90);
			// Dark band under the wave, where the ebb labels go.
			canvas.drawRect(0, wave_bottom, getWidth(), wave_bottom+local_min_height, paint);

			long base = base_time.getTimeInMillis();
			// max is the end of the loaded prediction data. start_time and end_time span the
			// visible samples sample_start..sample_end.
			long max = base + previsionDaysNumber * 24 * 60 * 60 * 1000L;
			long start_time = base + sample_start * minutespersample * 60 * 1000L;
			long end_time = base + sample_end * minutespersample * 60 * 1000L;
			CurrentSample cprediction;

			// write flood events
			paint.setARGB(255, 0, 0, 0);
			for (int i=0; i<flood_events.size(); i++) {
				cprediction = flood_events.elementAt(i);

				//If the event is behind the visible - or outside - timeframe, just ignore it
				if (cprediction.time<start_time || cprediction.time<base) continue;
				//If the event is past the visible timeframe or the available data, end everything
				if (cprediction.time>end_time || cprediction.time>max) break;

				float y = this.text_margin + max_text_size;
				// Milliseconds since start_time divided by 180000 (three minutes), times
				// pixelspersample. For example, an event 30 minutes in at 2 pixels per sample gets
				// x = 20.
				float x = (cprediction.time-start_time) / (180 * 1000f) * pixelspersample;
				paint.setTextSize(max_text_size);
				paint.setTypeface(font_bold);
				// The event time is read as GMT and then moved to the device's zone, so %tH:%<tM
				// prints local wall-clock time. %<tM reuses the same argument.
				Calendar tmp = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));				
				tmp.setTimeInMillis(cprediction.time);
				tmp.setTimeZone(Calendar.getInstance().getTimeZone());
				String date = String.format("%tH:%<tM", tmp);
				canvas.drawText(date, x, y, paint);
				
				y += text_margin + min_text_size;

				paint.setTextSize(min_text_size);
				paint.setTypeface(font_normal);
				canvas.drawText(formatPrediction((float) cprediction.speed), x, y, paint);
				
				canvas.save();
				// Same mapping as the curve: minvalue lands at min_value_y and maxvalue lands
				// height pixels above it.
				float sample_y = min_value_y - (((float) cprediction.speed - minvalue)/normvalue)*height;
				canvas.translate(x, sample_y);

				// Turns the arrow to the event's direction, with the bitmap centred on the event's
				// point on the curve.
				canvas.rotate((float) cprediction.direction, 0, 0);
				canvas.drawBitmap(direction, null, new Rect(-direction.getWidth()/2, -direction.getHeight()/2, direction.getWidth()/2, direction.getHeight()/2), paint);
				canvas.restore();
			}

			// write ebb events
			paint.setARGB(255, 255, 255, 255);
			for (int i=0; i<ebb_events.size(); i++) {
				cprediction = ebb_events.elementAt(i);

				//If the event is behind the visible - or outside - timeframe, just ignore it
				if (cprediction.time<start_time || cprediction.time<base) continue;
				//If the event is past the visible timeframe or the available data, end everything
				if (cprediction.time>end_time || cprediction.time>max) break;

				// Ebb times go just below the wave band, while flood times sit at the top of the
				// view.
				float y = this.wave_bottom + this.text_margin + max_text_size;
				float x = (cprediction.time-start_time) / (180 * 1000f) * pixelspersample;
				paint.setTextSize(max_text_size);
				paint.setTypeface(font_bold);
				Calendar tmp = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
				tmp.setTimeInMillis(cprediction.time);
				tmp.setTimeZone(Calendar.getInstance().getTimeZone());
				String date = String.format("%tH:%<tM", tmp);

				canvas.drawText(date, x, y, paint);

				// Ebb speed is anchored to the bottom of the dark band.
				y = this.wave_bottom + local_min_height - this.text_margin;
				paint.setTextSize(min_text_size);
				paint.setTypeface(font_normal);
				canvas.drawText(formatPrediction((float) cprediction.speed), x, y, paint);
				
				canvas.save();
				float sample_y = min_value_y - (((float) cprediction.speed - minvalue)/normvalue)*height;
				canvas.translate(x, sample_y);

				canvas.rotate((float) cprediction.direction, 0, 0);
				canvas.drawBitmap(direction, null, new Rect(-direction.getWidth()/2, -direction.getHeight()/2, direction.getWidth()/2, direction.getHeight()/2), paint);
				canvas.restore();
			}

			drawCurrentTime(start_time, end_time, canvas);
			drawTimeBar(start_time, end_time, canvas);
			// The target marker uses the speed at the integer part of minute, which has to be a
			// valid index into prediction.
			drawTarget(canvas, (float) prediction[(int) minute].speed);
		}
	}

	/**
	 * Same conversion as in CurrDirectionView, but public, so other code can format event speeds.
	 */
	public String formatPrediction(float prediction) {
		String unit_m;

		switch (unit) {
		case 0:
			unit_m = "kts";
			break;
		default:
			unit_m = "m/s";
			prediction *= 0.5144444444444445;
			break;
		}
		return String.format(Locale.US, "%4.2f%s", prediction, unit_m);
	}

	/**
	 * Builds one path over the visible samples, plus a line across the middle of the band for zero
	 * speed.
	 */
	private void drawCurve(Canvas canvas) {
		int sample_index = sample_start;
		float min_value_y, height, sealevel_y;
		float x = 0;
		height = (wave_bottom - wave_top);
		sealevel_y = wave_top + height/2;
		float margin = height * 0.1f;
		min_value_y = wave_bottom - margin;
		height -= 2 * margin; // leave some space at top and bottom

		float min_x = 0;
		float max_x = getWidth();

		path.reset();

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth((int) (2 * density));
		paint.setAntiAlias(true);

		paint.setARGB(255, 30,30,30);
		canvas.drawLine(min_x, sealevel_y, max_x, sealevel_y, paint);

		paint.setARGB(255, 30,30,30);

		float sample_y;
		// fill starting area in case sample_start is negative
		if (sample_index < 0) {
			path.moveTo(0f, sealevel_y);
			// For example, sample_start -5 at 2 pixels per sample draws a flat line from x 0 to
			// 10, and the curve then starts at sample 0.
			x = -sample_index * pixelspersample;
			path.lineTo(x, sealevel_y);
			sample_index = 0;
		} else {
			// draw first full point
			sample_y = min_value_y - (((float) prediction[sample_index].speed - minvalue)/normvalue)*height;
			path.moveTo(x, sample_y);
			x += pixelspersample;
			sample_index ++;
		}

		// draw the curve
		for (; sample_index <= sample_end && sample_index < prediction.length; sample_index ++) {
			sample_y = min_value_y - (((float) prediction[sample_index].speed - minvalue)/normvalue)*height;
			path.lineTo(x, sample_y);
			x += pixelspersample;
		}

		// fill ending area when the data ends before sample_end
		if (sample_index < sample_end) {
			float prev_sample_x = x - pixelspersample;
			// Drops from the last drawn point to zero level and then runs flat to where sample_end
			// would be.
			float sample_x = sample_end * pixelspersample;
			path.lineTo(prev_sample_x, sealevel_y);
			path.lineTo(sample_x, sealevel_y);
		}

		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	public void setOnSampleChangeListener(OnSampleChanged listener) {
		this.listener = listener;
		// Sends the current sample, with its own time, to the new listener at once; a null
		// listener would fail here.
		Calendar tmp = (Calendar) base_time.clone();
		// prediction has to be loaded by init before this runs, since it is indexed right away.
		tmp.add(Calendar.MINUTE, (int) this.minute * minutespersample);
		this.listener.onSampleChanged(tmp, this.prediction[(int) this.minute], isSpeedIncreasing((int) this.minute));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Years after 2080 get an error dialog, and base_time stays as it was.
		if(year>2080)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

			alert.setTitle(getResources().getString(R.string.error));
			alert.setMessage(getResources().getString(R.string.alert_prev_date));

			alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.cancel();
				}
			});

			alert.show();
			return;
		}
		// First moves base_time to the time at the current position, so set keeps that time of day
		// on the new date. The get calls between steps make Calendar recompute its fields, so each
		// time-zone change applies to up-to-date fields.
		base_time.setTimeInMillis(base_time.getTimeInMillis() + (int)getMinute()*60*1000*minutespersample);
		base_time.setTimeZone(TimeZone.getDefault());
		base_time.get(Calendar.DAY_OF_MONTH);
		base_time.set(year, monthOfYear, dayOfMonth);
		base_time.get(Calendar.DAY_OF_MONTH);
		base_time.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		base_time.get(Calendar.DAY_OF_MONTH);
		// Starts the data 12 hours before the chosen moment. If minutespersample is 3,
		// setMinute(240) then lands 12 hours in, at that moment.
		base_time.setTimeInMillis(base_time.getTimeInMillis() - (12*60*60*1000));
		base_time.get(Calendar.DAY_OF_MONTH);
		// init loads previsionDaysNumber days from the new base_time, and samples_no follows
		// that array.
		init();
		this.samples_no = prediction.length;
		setMinute(24*10f);
	}
	
	public void setDrawingWidget(boolean drawingWidget) {
		this.drawingWidget = drawingWidget;		
	}
	
	public void setDrawingHome(boolean drawingHome) {
		this.drawingHome = drawingHome;
		// Home mode also swaps in its own info balloon drawable.
		baloon = getResources().getDrawable(R.drawable.info_baloon_home);		
	}
	
	/**
	 * Returns the live vectors, which init clears and refills.
	 */
	public Vector<CurrentSample> getFloodEvents() {
		return flood_events;
	}
	
	public Vector<CurrentSample> getEbbEvents() {
		return ebb_events;
	}
}
