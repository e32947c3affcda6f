/*
 * Provides an abstract scrollable chart view whose position is a float sample index, each sample
 * covering three minutes after a base calendar time. Flings from the GestureDetector are replayed
 * frame by frame by an inner Scroller runnable, while down and move events fall through to
 * onTouchEvent for dragging; both routes end in moveByDelta and setMinute, which clamp the index,
 * recompute the visible window and invalidate. onLayout sizes the vertical bands that the drawing
 * helpers for the target marker, date bar and current-time line rely on, and those helpers share
 * one Paint.
 */
package com.alvovik.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.alvovik.app.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.TimeZone;

public  abstract class TCBaseView extends View 
implements DatePickerDialog.OnDateSetListener, GestureDetector.OnGestureListener {
    protected Calendar base_time           = null;
    protected long current_millis;
    protected long gmt_offset;  // time zone difference
    /**
     * Not set in this class; drawTarget maps a value to a height through (value - minvalue) /
     * normvalue.
     */
    protected float maxvalue, minvalue;
    protected float normvalue;
    /**
     * Current position as a sample index, not minutes; setMinute keeps it within 0..samples_no - 1
     * and keeps any fraction.
     */
    protected float minute;
    protected int samples_no;

    protected int wave_bottom;
    protected int wave_top;
    protected int local_min_height;
    protected int local_max_height;
    protected int text_margin;
    protected int time_height;
    protected int max_text_size;
    protected int min_text_size;
    
    protected Paint paint;
    
    protected Typeface font_bold;
    protected Typeface font_normal;

    /**
     * Visible index window around the position; -1 until initSampleRange runs, and not clamped to
     * valid samples.
     */
    protected int sample_start = -1;
    protected int sample_end   = -1;
    protected float pixelspersample;
    protected final int minutespersample = 3;
    protected Drawable target;
    protected final float wave_margin_proportion = 0.1f;
    protected float action_start_x;
    protected float action_start_y;
    private GestureDetector mGestureDetector;
    protected Path path;
    protected float density;
    protected float scale;
    protected boolean drawingWidget = false;
    protected Drawable baloon;
    protected boolean drawingHome = false; 
    private FlingRunnable mFlingRunnable;
    public TCBaseView(Context c, Calendar time, int prevision_days){
        super(c);
        scale = c.getResources().getDisplayMetrics().density;
        this.baloon = c.getResources().getDrawable(R.drawable.info_baloon);
        this.mFlingRunnable = new FlingRunnable(); 
        mGestureDetector = new GestureDetector(this);
        Calendar c1 = Calendar.getInstance();
        // Offset of the default zone at this instant, daylight saving included. Switching the
        // calendar to GMT leaves the instant unchanged, so current_millis is simply now.
        this.gmt_offset = c1.getTimeZone().getOffset(c1.getTimeInMillis());
        c1.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        this.current_millis = c1.getTimeInMillis();  // needed for "Now" vertical bar
        this.base_time = (Calendar)time.clone();
        // Each sample spans three minutes, so a day has 1440 / 3 = 480 samples; 4 days give
        // indices 0 to 1919.
        this.samples_no = prevision_days * 480;  
        // Before layout, width and pixelspersample are zero, so initSampleRange computes 0/0f =
        // NaN, which casts to 0; the window stays collapsed until onLayout runs.
        this.setMinute(0f);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setTypeface(Typeface.MONOSPACE);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.path = new Path();
        this.font_bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        this.font_normal = Typeface.SANS_SERIF;
        this.target = c.getResources().getDrawable(R.drawable.target);
        this.density = c.getResources().getDisplayMetrics().density;
        // Requests a software layer through reflection; where the field or method is absent the
        // exception is swallowed and the default layer stays.
        try {
            Field field = View.class.getField("LAYER_TYPE_SOFTWARE");
            Integer flag = new Integer(field.getInt(this));
            Method method = View.class.getDeclaredMethod("setLayerType", Integer.TYPE, Paint.class);
            method.invoke(this, flag, null);
        } catch (Exception ignore) {}
    }
    public float getMinute(){
        return this.minute;
    }
    public int getMinutePerSample(){
        return this.minutespersample;
    }
    /**
     * Returning true claims the up event; onScroll and onDown return false so down and move events
     * reach the switch in onTouchEvent.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        mFlingRunnable.startUsingVelocity((int)velocityX);
        return true;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }
    public boolean onDown(MotionEvent e) {
        return false;
    }
    public void onLongPress(MotionEvent e) {
    }
    public void onShowPress(MotionEvent e) {
    }
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    private boolean mShouldStopFling;
    private class FlingRunnable implements Runnable {
        private Scroller mScroller;
        private int mLastFlingX;

        public FlingRunnable() {
            mScroller = new Scroller(getContext());
        }

        private void startCommon() {
            // Remove any pending flings
            removeCallbacks(this);
        }

        public void startUsingVelocity(int initialVelocity) {
            if (initialVelocity == 0) return;
            startCommon();
            // A negative fling starts at Integer.MAX_VALUE and a positive one at 0, giving the
            // Scroller, bounded to 0..Integer.MAX_VALUE, room to travel.
            int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingX = initialX;
            mScroller.fling(initialX, 0, initialVelocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            post(this);
        }

        public void stop(boolean scrollIntoSlots) {
            removeCallbacks(this);
            endFling(scrollIntoSlots);
        }

        private void endFling(boolean scrollIntoSlots) {
            mScroller.forceFinished(true);
        }

        /**
         * Per frame the change in X becomes a move: X rising from 0 to 40 gives delta -40, so
         * moveByDelta(40) lowers the index by 40. It reposts itself while the Scroller reports
         * more motion.
         */
        public void run() {
            mShouldStopFling = false;
            final Scroller scroller = mScroller;
            boolean more = scroller.computeScrollOffset();
            final int x = scroller.getCurrX();
            int delta = mLastFlingX - x;
            moveByDelta(-delta);
            if (more && !mShouldStopFling) {
                mLastFlingX = x;
                post(this);
            } else {
                endFling(true);
            }
        }
    }
    /**
     * Clamps and redraws. Example with 1920 samples: 2500.3 becomes 1919, while anything below 1,
     * such as 0.9, becomes 0 because its integer part is not positive.
     */
    public void setMinute(float minute){
        this.minute = minute;
        int sample = (int)this.minute;
        if(sample <= 0){
            sample = 0; 
            this.minute = 0; 
        }
        if(sample >= this.samples_no - 1){
            this.minute = this.samples_no - 1;
        }
        initSampleRange();
        invalidate();
    }
    /**
     * Half the width in samples: 720 px at 1.5 px per sample gives 240, so position 1000 shows
     * 760..1240.
     */
    protected void initSampleRange(){
        int range = (int)((this.getWidth()/2)/pixelspersample);
        sample_start = (int)this.minute - range;
        sample_end =  (int)this.minute + range;
    }
    /**
     * Positive deltas move toward earlier samples. Drags pass raw pixels, so one pixel of finger
     * motion moves one sample.
     */
    public void moveByDelta(float x) {
        this.setMinute(this.minute - x);
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(changed) {
            // Example with height 400 px and scale 2: one eighth is 50, time_height keeps 50
            // (floor 40), both side bands rise to the 60 floor, so wave_top is 60 and wave_bottom
            // 290; text_margin is 2 and both text sizes 27.
            int offset = (bottom - top);
            this.local_max_height = this.local_min_height = this.time_height = offset/8;
            if(time_height < scale * 20){
                time_height = (int)(scale * 20);
            }
            if(local_min_height < scale * 30){
                local_max_height = local_min_height = (int)(scale * 30);
            }
            this.wave_top = local_max_height;
            this.wave_bottom = offset - time_height - local_min_height;
            this.text_margin = (int)(this.local_min_height / (15.0f * scale));
            int text_height_sum = this.local_min_height - 3 * text_margin;
            max_text_size = (int)(text_height_sum * 0.5f);
            min_text_size = (int)(text_height_sum * 0.5f);
            this.pixelspersample = scale * 0.75f; 
            initSampleRange();
        }
    }
    /**
     * Leaves the shared paint black, fake bold and at 14 dp text size; the balloon and label are
     * skipped when drawingWidget is set.
     */
    protected void drawTarget(Canvas canvas, float sample) {
        // draw the target baloon
        float min_bound = (float)(this.wave_bottom - this.wave_top) * this.wave_margin_proportion;
        float bottom_bound = (float)this.wave_bottom;
        float top_bound    = bottom_bound - min_bound;
        float mins_range = (float)(this.wave_bottom - this.wave_top) - min_bound - min_bound; 

        float proportional_height = ((sample - minvalue)/normvalue) * mins_range;
        float y = top_bound - proportional_height - target.getIntrinsicHeight()/2;
        float x = (float)(this.getWidth()/2) - target.getIntrinsicWidth()/2;
        target.setBounds((int)x, (int)y, (int)(x + target.getIntrinsicWidth()), (int)(y + target.getIntrinsicHeight()));
        target.draw(canvas);
        float baloon_y = y - baloon.getIntrinsicHeight();
        if(drawingHome){
            baloon_y = y;
        }
        baloon.setAlpha(180);
        //info box
        if(drawingHome){
            baloon.setBounds((int)(x + target.getIntrinsicWidth()), (int)baloon_y, (int)(x + target.getIntrinsicWidth() + baloon.getIntrinsicWidth()), (int)(baloon_y + baloon.getIntrinsicHeight()));    
        }else{
            baloon.setBounds((int)x, (int)baloon_y, (int)(x + baloon.getIntrinsicWidth()), (int)(baloon_y + baloon.getIntrinsicHeight()));
        }
        if(!drawingWidget){
            baloon.draw(canvas);
        }

        Calendar c = (Calendar)this.base_time.clone();
        c.setTimeZone(TimeZone.getDefault());
        // The truncated index times three minutes is added to the base, then shown in the default
        // zone as 1–12 hour, minutes and upper-case AM/PM; index 25 adds 75 minutes.
        c.add(Calendar.MINUTE, (int)this.minute * minutespersample);
        String s = String.format("%tl:%<tM%<Tp", c);
        paint.setColor(Color.BLACK);
        paint.setTextSize(14 * scale);
        paint.setFakeBoldText(true);
        if(drawingWidget == false){
            if(drawingHome){
                canvas.drawText(s, x + target.getIntrinsicWidth() + 3*scale + baloon.getIntrinsicWidth()/2, baloon_y + baloon.getIntrinsicHeight()/2 + 5 * scale, paint);
            }else{
                canvas.drawText(s, x + baloon.getIntrinsicWidth()/2, baloon_y + baloon.getIntrinsicHeight()/2 + 2 * scale, paint);
            }
        }
    }
    /**
     * Only events the detector does not claim reach the switch. Down stops a fling and anchors;
     * each move shifts by the X change since the last event and re-anchors.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Give everything to the gesture detector
        if (!mGestureDetector.onTouchEvent(event)) {
            int action = event.getAction();
            switch (action) {

            case MotionEvent.ACTION_DOWN:
                mFlingRunnable.stop(false);
                action_start_x = event.getX();
                action_start_y = event.getY();
                break;

            case MotionEvent.ACTION_MOVE: {
                float x = event.getX() - action_start_x; // we don't need this to be expressed in pixels
                this.moveByDelta(x);
                action_start_x = event.getX();
                action_start_y = event.getY();
                break;
            }

            default:
                return false;
            }
        }
        return true;
    }
    /**
     * Zero-padded 24-hour HH:MM, wrapping at midnight: sample 500 is 1500 minutes, 25 h, giving
     * 01:00.
     */
    protected String sampleToTime(int sample){
        String s = new String();
        int minutes = sample * minutespersample;
        int min = minutes % 60;
        int hour = (minutes / 60)%24;
        if(hour < 10){
            s += "0" + hour + ":";
        }else{
            s += hour + ":";
        }
        if(min < 10){
            s += "0" + min;
        }else{
            s += min;
        }
        return s;
    }
    /**
     * For 0–23: 0 gives 12AM, 12 gives 12PM, 9 gives 9AM, 15 gives 3PM.
     */
    protected String hourToString(int hour){
        String ret = new String();
        if(hour == 0){
            ret = "12AM";
        }else if(hour == 12){
            ret = "12PM";
        }else if((hour / 12) == 0){
            ret = hour % 12 + "AM";
        }else{
            ret = hour % 12 + "PM";
        }
        return ret;
    }
    protected void drawTimeBar(long startTime,long endTime,Canvas c){
        // Baseline that vertically centres text of max_text_size in the time bar, which starts
        // below the lower band.
        float y = wave_bottom + local_min_height + (time_height - max_text_size) / 2 + max_text_size;
        float x = 5*scale;
        this.paint.setColor(Color.LTGRAY);
        c.drawRect(0, wave_bottom + local_min_height, this.getWidth(), wave_bottom + local_min_height + time_height, this.paint);

        if(!drawingWidget){
            TextPaint tp = new TextPaint();
            tp.setTextSize(14 * scale);
            tp.setFakeBoldText(true);

            // Weekday on the left and month, day and year on the right, both for the current
            // position.
            Calendar c1 = (Calendar)base_time.clone();
            c1.add(Calendar.MINUTE, (int)(minute * minutespersample));
            c1.setTimeZone(TimeZone.getDefault());
            String left = String.format("%1$tA", c1);
            String right = String.format("%1$tB %1$te, %1$tY", c1);        
            tp.setTextAlign(Paint.Align.LEFT);
            c.drawText(capitalize(left), x, y, tp);

            x = this.getWidth() - 5*scale;
            tp.setTextAlign(Paint.Align.RIGHT);
            c.drawText(capitalize(right), x, y, tp);
        }
    }
    /**
     * For example "MONDAY" becomes "Monday"; an empty string is returned unchanged.
     */
    public static String capitalize(String s) {
        return (s.length() == 0) ? s : 
                s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }
    protected void drawCurrentTime( long startTime, 
                                    long endTime, 
                                    Canvas c ){
        if(current_millis >= startTime && current_millis <= endTime){
            // Elapsed milliseconds over 180000 per sample, times pixels per sample: 90 minutes
            // after startTime is 30 samples, 45 px at 1.5 px each. Leaves stroke width 3 on the
            // shared paint.
            float x = (float)(current_millis - startTime) / (minutespersample * 60f * 1000f) * pixelspersample;
            paint.setARGB(255, 0, 0, 0);
            paint.setStrokeWidth(3.0f);
            c.drawLine(x, wave_top, x, wave_bottom, paint);
        }
    }

}
