/*
 * Receives location updates and copies each fix into the shared Consts.latitude and
 * Consts.longitude before notifying a BoxLocationListener. That callback takes no arguments and
 * reads those fields itself. The class also tracks whether the network and GPS providers are
 * disabled; once both are, it sets the coordinates to 0,0 and notifies the listener.
 */
package com.alvovik.app;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocationListener implements LocationListener
{

	private BoxLocationListener mListener;

	/**
	 * Both flags start false and change only through the provider callbacks.
	 */
	private boolean isNetworkProviderDisabled = false;

	private boolean isGPSProviderDisabled = false;

	public MyLocationListener(BoxLocationListener listener)
	{
		this.mListener = listener;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		Consts.latitude = location.getLatitude();
		Consts.longitude = location.getLongitude();
		this.mListener.onLocationChanged();
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		if (provider.equals(LocationManager.NETWORK_PROVIDER))
		{
			this.isNetworkProviderDisabled = true;
		}

		if (provider.equals(LocationManager.GPS_PROVIDER))
		{
			this.isGPSProviderDisabled = true;
		}

		// Needs both providers reported disabled; a single disabled provider leaves the last
		// coordinates in place.
		if (this.isGPSProviderDisabled && this.isNetworkProviderDisabled)
		{
			Consts.latitude = 0;
			Consts.longitude = 0;
			this.mListener.onLocationChanged();
		}
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		// Re-enabling a provider clears its flag but sends no notification; the listener hears of
		// the next fix through onLocationChanged.
		if (provider.equals(LocationManager.NETWORK_PROVIDER))
		{
			this.isNetworkProviderDisabled = false;
		}

		if (provider.equals(LocationManager.GPS_PROVIDER))
		{
			this.isGPSProviderDisabled = false;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{}

	public interface BoxLocationListener
	{

		void onLocationChanged();
	}
}
