/*
 * Receives location fixes for one widget, stores the coordinates in the shared static fields of
 * Consts and tells its owner which widget to refresh. It also tracks whether the network and GPS
 * providers are disabled. When both are off, it resets the coordinates to zero and notifies the
 * owner anyway.
 */
package com.alvovik.app.widget;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.alvovik.app.Consts;

public class WidgetLocationListener implements LocationListener {
	/**
	 * Both flags start false and change only through the provider callbacks below.
	 */
	private boolean isNetworkProviderDisabled = false;
	private boolean isGPSProviderDisabled = false;
	
	private WidgetLocationChangeListener mListener;
	private int mAppWidgetId;
	private Context mContext;
	
	public interface WidgetLocationChangeListener {
		public void onLocationChanged(Context context, int appWidgetId);
	}
	
	public WidgetLocationListener(WidgetLocationChangeListener listener, int appWidgetId, Context context) {
		mListener = listener;
		mAppWidgetId = appWidgetId;
		mContext = context;
	}

	@Override
	public void onLocationChanged(Location location) {
		Consts.latitude = location.getLatitude();
		Consts.longitude = location.getLongitude();
		mListener.onLocationChanged(mContext, mAppWidgetId);
	}

	@Override
	public void onProviderDisabled(String provider) {
		if(provider.equals(LocationManager.NETWORK_PROVIDER)) {
			isNetworkProviderDisabled = true;
		}
		if(provider.equals(LocationManager.GPS_PROVIDER)) {
			isGPSProviderDisabled = true;
		}
		if(isGPSProviderDisabled && isNetworkProviderDisabled) {
			// A latitude of zero is what getTag in WidgetProvider treats as no location when no
			// station id is given.
			Consts.latitude = 0;
			Consts.longitude = 0;
			// Notifies the owner even without a fix, so the widget still gets updated.
			mListener.onLocationChanged(mContext, mAppWidgetId);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if(provider.equals(LocationManager.NETWORK_PROVIDER)) {
			isNetworkProviderDisabled = false;
		}
		if(provider.equals(LocationManager.GPS_PROVIDER)) {
			isGPSProviderDisabled = false;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
}
