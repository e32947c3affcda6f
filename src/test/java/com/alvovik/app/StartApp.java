/*
 * Runs the launch path once under Robolectric with real rendering. A GPS last-known fix is placed,
 * then the first screen is started and followed to the activity it launches. The test waits for
 * that screen's text, then prints its class, title and visible texts and saves a PNG of its
 * window.
 */
package com.alvovik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of the start command (README): Android's launcher, here under Robolectric. It
 * starts InitializeActivity with storage mounted and a location fix, lets the first-run setup
 * finish, and reports the screen it reaches, with a screenshot in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.8);
		fix.setLongitude(-122.4);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Only the last-known GPS location is set; no updates are simulated.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		InitializeActivity init = TestApp.start().get();
		Intent next = shadowOf(init).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
			Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Polls until any visible text contains "mi", even inside a longer word.
		TestApp.waitFor(() -> texts(screen.getWindow().getDecorView(), new StringBuilder()).indexOf("mi") >= 0);

		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getName());
		System.out.println("Title: " + screen.getTitle());
		System.out.println("Texts: " + texts(root, new StringBuilder()));
		// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes the draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, whose target folder must exist.
		// Try-with-resources closes the file even if compress throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private static StringBuilder texts(View v, StringBuilder out)
	{
		// A view that is not VISIBLE is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(" | ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}
}
