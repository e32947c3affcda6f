/*
 * Lazily creates one HarmonicsFile for the fixed harmonics path on external storage and hands that
 * same object to every caller. The first getInstance call builds it, and later calls reuse it.
 */
package com.alvovik.app;

import android.os.Environment;

import com.alvovik.library.HarmonicsFile;

import java.io.File;

/**
 * Singleton class for access to Harmonics file
 */
public class HarmonicsFileSI
{

	/**
	 * Folder under the external storage root; InitializeActivity creates it and copies the bundled
	 * harmonics data into harmonicsFile.
	 */
	public static final File harmonicsDir = new File(Environment.getExternalStorageDirectory(), "AlvoVik");

	public static final File harmonicsFile = new File(harmonicsDir, "harmonics.tcd");

	private static HarmonicsFileSI mSingleInstance;
	
	private HarmonicsFile mHarmonicsFile;
	
	private HarmonicsFileSI()
	{
		this.mHarmonicsFile = new HarmonicsFile(harmonicsFile);
	}
	
	/**
	 * @return the shared harmonics file
	 */
	public static HarmonicsFile getInstance()
	{
		if (mSingleInstance == null)
		{
			mSingleInstance = new HarmonicsFileSI();
		}
		
		return mSingleInstance.mHarmonicsFile;
	}
}
