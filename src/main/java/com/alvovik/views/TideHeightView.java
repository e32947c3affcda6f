/*
 * Draws a square gauge for one tide sample: framed rounded rectangles, a vertical gradient whose
 * dark lower part grows with the fill fraction, an up or down triangle for the direction, and the
 * height with an "m" unit. onSampleChanged stores the values pushed by TideView and invalidates;
 * onLayout precomputes the rectangles, text sizes and triangle paths that onDraw uses, so layout
 * must happen before drawing.
 */
package com.alvovik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;

public class TideHeightView extends View implements TideView.OnSampleChanged {

	/**
	 * The first two stops share the light color so the area stays flat above the transition; the
	 * third is the dark fill.
	 */
	private int[] gradient_colors = {Color.argb(0xff,0xE6,0xE5,0xFE),
			Color.argb(0xff,0xE6,0xE5,0xFE),
			Color.argb(0xff,0x11,0x33,0x9E)
	};
	private float tide_height;
	private float percent;
	private int direction;
	private float area_bottom;
	private float area_top;
	private float area_left;
	private float area_right;
	private RectF area;
	private RectF inner_border;
	private RectF outer_border;
	private final float border_radius = 20;
	private Paint paint;
	private Path triangle_up;
	private Path triangle_down;
	private int text_max_size;
	private int text_min_size;
	
	private  Typeface font_bold;
	private  Typeface font_normal;
	
	public TideHeightView(Context context,AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		triangle_up = new Path();
		triangle_down = new Path();
		this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		this.paint.setTextAlign(Paint.Align.CENTER);
		font_bold   = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		font_normal = Typeface.SANS_SERIF;
	}
	public void onSampleChanged(Calendar time,float height,float percent,int direction){
		this.tide_height = height;
		this.percent = percent;
		this.direction = direction;
		invalidate();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// Uses the smaller dimension for both sides, keeping the gauge square.
		w = w < h ? w : h;
		this.setMeasuredDimension(w, w);
	}
	@Override
	public void onLayout(boolean changed,int left,int top,int right,int bottom){
		super.onLayout(changed, left, top, right, bottom);
		if(changed){
			// Border offset and margin are 3% and 5% of width, with floors 1 and 2 for tiny views.
			// Example, width 200: offset 6, margin 10, area 16..184, text sizes 50 and 33.
			float offset = (right - left) * 0.03f;
			float margin = (right - left) * 0.05f;
			if(offset < 1){
				offset = 1;
				margin = 2;
			}
			area_top = area_left = offset + margin;
			area_bottom =  area_right = (right-left) - area_top;
			area = new RectF(area_left,area_top, area_right, area_bottom);
		    inner_border = new RectF(offset,offset,getWidth() - offset,getHeight() - offset);
			outer_border = new RectF(0,0,getWidth(),getHeight());
			text_max_size = getWidth() / 4;
			text_min_size = getWidth() / 6;
			float tmid = getWidth()/2f;
			float tl = getWidth()/3f;
			float tr = getWidth()*2f/3f;
			// For width 200 the triangles share a 50 px high box: base y 168, top y 118, x from
			// 66.7 to 133.3; the up shape has its apex at the top, the down one at the bottom.
			float tb = area_bottom - margin - offset;
			float tt = tb - getHeight()*0.25f;
			triangle_up.reset();
			triangle_up.moveTo(tl,tb);
			triangle_up.lineTo(tr,tb);
			triangle_up.lineTo(tmid,tt);
			triangle_up.lineTo(tl,tb);
		    triangle_down.reset();
		    triangle_down.moveTo(tmid,tb);
		    triangle_down.lineTo(tr,tt);
		    triangle_down.lineTo(tl,tt);
		    triangle_down.lineTo(tmid,tb);    
		}
	}	
	public void onDraw(Canvas canvas){
		this.paint.setStrokeWidth(5);
		this.paint.setARGB(255, 0x22, 0x47, 0x7e);
		
		canvas.drawRoundRect(outer_border, border_radius, border_radius, this.paint);
		this.paint.setStrokeWidth(10);
		this.paint.setARGB(255, 0x41, 0x96, 0xcf);
		canvas.drawRoundRect(inner_border, border_radius, border_radius, this.paint);
		// Stops at 0, 0.9 - percent and 1 - percent of the area height: with percent 0.3 the area
		// is light down to 60%, blends to dark by 70%, and the clamp keeps it dark to the bottom.
		LinearGradient g = new LinearGradient(area_left,area_top, area_left, area_bottom, gradient_colors, new float[]{0,(0.9f - percent),(1 - percent)}, Shader.TileMode.CLAMP);
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setShader(g);
		canvas.drawRoundRect(area, border_radius, border_radius, this.paint);
		this.paint.setShader(null);
		// Direction 1 shows the light blue up arrow; any other value shows the red down arrow.
		if(direction == 1) {
			// up arrow
			this.paint.setARGB(255, 0x7f, 0xc6, 0xf0);
			canvas.drawPath(triangle_up, paint);
		}else{
			this.paint.setARGB(255,0xb5,0x1d,0x1c);
			canvas.drawPath(triangle_down,paint);
		}
		this.paint.setARGB(255, 0x00, 0x00, 0x00);
		
		this.paint.setTextSize(text_max_size);
		this.paint.setTypeface(font_bold);
		double thc = tide_height;
		String unit = "m";
		// The US locale forces a decimal point, so 1.5 prints as "1.50", with the unit on the line
		// below.
		canvas.drawText(String.format(Locale.US,"%4.2f", thc),this.getWidth()/2f,text_max_size + 10,this.paint);
		this.paint.setTextSize(text_min_size);
		this.paint.setTypeface(font_normal);
		canvas.drawText(unit, this.getWidth()/2f, text_max_size  + 15 + text_min_size,this.paint);
	}
}
