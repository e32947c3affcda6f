/*
 * Shows the date and time held in a Calendar as two centred lines of text, and lets the user
 * change the date by tapping. A tap opens a date picker seeded from the calendar. onDateSet either
 * applies a year between 2008 and 2080, redraws and forwards the date to the registered listeners,
 * or shows an error alert and keeps the old date. Text sizes are set in onLayout from the view
 * height, so onDraw relies on layout having run first.
 */
package com.alvovik.views;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.alvovik.app.R;

import java.util.Calendar;
import java.util.Vector;

public class DateView extends View implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

	public static final String TIME_SHOW_FORMAT = "%tl:%<tM%<Tp";

	private Paint paint;

	private float max_text_size;

	private float min_text_size;

	private Calendar calendar;

	private Vector<DatePickerDialog.OnDateSetListener> listeners;

	public DateView(Context context) {

		super(context);

	}

	// Run by every constructor, so a view inflated from a layout is set up as well.
	{
		calendar = Calendar.getInstance();

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		setOnClickListener(this);

		listeners = new Vector<DatePickerDialog.OnDateSetListener>();

	}

	public DateView(Context context, AttributeSet attrs) {

		super(context, attrs);

	}

	public DateView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

	}

	public void setDate(long date) {
		calendar.setTimeInMillis(date);
		invalidate();
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		super.onLayout(changed, left, top, right, bottom);

		// Example: a height of 210 px gives a 70 px time line and a 30 px date line.
		max_text_size = (getHeight() / 3F);
		min_text_size = (getHeight() / 7F);

	}

	@Override
	public void onDraw(Canvas canvas) {

		int width = getWidth();
		int height = getHeight();

		// With this format, 14:05 reads as "2:05PM": an unpadded 12-hour hour, the minutes, then
		// an upper-case AM/PM marker.
		String time = String.format(TIME_SHOW_FORMAT, calendar);
		String day = String.format("%1$ta, %1$tb %1$te", calendar);

		paint.setTextSize(max_text_size);
		canvas.drawText(time, width / 2F, height / 2F, paint);

		paint.setTextSize(min_text_size);
		// The date line's baseline sits one large text size below the centre, so it falls under
		// the time line.
		canvas.drawText(day, width / 2F, height / 2F + max_text_size, paint);

	}

	@Override
	public void onClick(View v) {

		// Calendar months are zero-based, which is what the dialog expects, so the value passes
		// through unchanged.
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		DatePickerDialog dialog = new DatePickerDialog(getContext(), this, year,
				month, day);
		dialog.show();

	}

	//通过DatePicker来提交信息
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			

			if (year >= 2008 && year <= 2080) {

				// A fresh instance carries the current clock time; only the year, month and day
				// come from the picker.
				calendar = Calendar.getInstance();
				calendar.set(year,
						monthOfYear,
						dayOfMonth);

				// Force the calendar to recompute its fields
				calendar.getTime();

				invalidate();

				// Listeners are called in the order they were added, and only for accepted dates.
				for (int i=0; i<listeners.size(); i++) {
					listeners.elementAt(i).onDateSet(view, year, monthOfYear, dayOfMonth);
				}
				
			}
			else {

				final AlertDialog.Builder alert = new AlertDialog.Builder(
						getContext());

				String message;
				// A rejected year below 2008 gets the minimum message; any other rejected year
				// lies above 2080.
				if (year < 2008)
					message = getResources().getString(R.string.alert_prev_date_min);
				else
					message = getResources().getString(R.string.alert_prev_date_max);

				alert.setTitle(getResources().getString(R.string.error));
				alert.setMessage(message);

				alert.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});

				alert.show();

			}
		}

	public void addOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
		// Duplicates are kept, so a listener added twice is notified twice.
		listeners.add(listener);
	}
}
