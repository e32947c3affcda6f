/*
 * Draws a current arrow rotated to the flow direction, red while speed is rising and blue
 * otherwise, with the speed written under it. It gets its data as a CurrentView.OnSampleChanged
 * listener: onSampleChanged stores speed, direction and trend and asks for a redraw, and onDraw
 * paints from those fields. onLayout sets the square arrow box and the text size from screen
 * density, so it has to run before a useful draw. The unit is read from shared preferences when
 * the view is built and can be changed with setUnit. Widget mode swaps the arrow bitmaps and hides
 * the speed text.
 */
package com.alvovik.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.alvovik.app.Consts;
import com.alvovik.app.R;
import com.alvovik.library.ICurrent.CurrentSample;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Locale;

public class CurrDirectionView extends View implements CurrentView.OnSampleChanged {

	/**
	 * 0 shows knots, and any other value shows metres per second.
	 */
	private int unit;
	private Paint paint;
	private Bitmap arrowblue, arrowred;
	private RectF arrow_box;
	private float current_speed, current_direction;
	/**
	 * When true, onDraw uses the red arrow.
	 */
	private boolean current_speed_increasing;
	private int text_max_size;
	private Typeface font_bold;
	private boolean isWidget = false;
	
	public CurrDirectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SharedPreferences settings;

		settings = context.getSharedPreferences(Consts.MY_PREFERENCES, Context.MODE_PRIVATE);
		unit = settings.getInt(Consts.UNITS, 0);

		paint = new Paint();

		arrowblue = BitmapFactory.decodeResource(context.getResources(), R.drawable.currentarrowblue);
		arrowred = BitmapFactory.decodeResource(context.getResources(), R.drawable.currentarrowred);
		arrow_box = new RectF();

		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		font_bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

		try {
			// Switch to a software layer through reflection; any failure is ignored
			Field layerTypeSoftwareField = View.class.getField("LAYER_TYPE_SOFTWARE");
			Integer fieldValue = new Integer(layerTypeSoftwareField.getInt(this));
			Method setLayerTypeMethod = View.class.getDeclaredMethod("setLayerType", int.class, Paint.class);
			setLayerTypeMethod.invoke(this, fieldValue, null);
		} catch (Exception e) {
		}
	}

	/**
	 * invalidate schedules onDraw, which reads the speed, direction and trend stored here.
	 */
	public void onSampleChanged(Calendar date, CurrentSample cprediction, boolean speed_increasing) {
		current_speed = (float) cprediction.speed;
		current_direction = (float) cprediction.direction;
		this.current_speed_increasing = speed_increasing;
		this.invalidate();
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if(changed) {
			float density = getContext().getResources().getDisplayMetrics().density;
			// For example, density 2 gives text 70 pixels high.
			this.text_max_size = (int) (35*density);

			float margin = 10*density;

			arrow_box.top = margin;
			arrow_box.left = margin;
			// The arrow box is square, with the view height used for both edges. For example
			// height 200 at density 2 gives 20..180.
			arrow_box.right = (bottom-top)-margin;
			arrow_box.bottom = (bottom-top)-margin;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		// Rotates about the arrow box's horizontal centre and the view's vertical centre, so the
		// bitmap spins in place. save/restore keeps the rotation off the speed text.
		canvas.rotate(current_direction, arrow_box.left + (arrow_box.right - arrow_box.left)/2f, getHeight()/2f);
		if (this.current_speed_increasing) {
			canvas.drawBitmap(arrowred, null, arrow_box, paint);
		} else {
			canvas.drawBitmap(arrowblue, null, arrow_box, paint);
		}
		canvas.restore();

		// paint speed
		paint.setARGB(255, 0, 0, 0);
		paint.setTextSize(text_max_size);
		paint.setTypeface(font_bold);
		// Replaces the CENTER alignment set in the constructor, so the text starts at the view's
		// mid-width.
		paint.setTextAlign(Paint.Align.LEFT);
		float pred = current_speed;
		float density = getContext().getResources().getDisplayMetrics().density;
		// The sign is dropped, so only the arrow shows the direction.
		String value_str = formatPrediction(Math.abs(pred));
		if (!this.isWidget)
			canvas.drawText(value_str, (float) (getWidth() / 2.0), getHeight() - 15 * density, paint);
	}

	/**
	 * Uses knots as they are, or multiplies by 0.5144… for metres per second. For example, 2 knots
	 * gives "2.00kts" or "1.03m/s". Locale.US keeps a decimal point whatever the device locale.
	 */
	private String formatPrediction(float prediction) {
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
	 * Turning widget mode off keeps whichever bitmaps are already loaded.
	 */
	public void setIsWidget(boolean isWidget) {
		this.isWidget = isWidget;
		if (this.isWidget) {
			arrowblue = BitmapFactory.decodeResource(getResources(), R.drawable.widget_currentarrowblue);
			arrowred = BitmapFactory.decodeResource(getResources(), R.drawable.widget_currentarrowred);
		}
	}
	
	/**
	 * Returns the same text onDraw would write, even in widget mode where it is not drawn.
	 */
	public String getFormatedSpeed() {
		return formatPrediction(Math.abs(current_speed));
	}
	
	/**
	 * Does not call invalidate, so the new unit shows at the next redraw.
	 */
	public void setUnit(int new_unit) {
		this.unit = new_unit;
	}
}
