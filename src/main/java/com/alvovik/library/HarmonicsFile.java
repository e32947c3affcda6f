/*
 * Opens a harmonics file through native init and hands out tide and current views over its
 * stations. The path is stored in Java, so getFilePath does not depend on native state. getTide
 * and getCurrent wrap a station peer, passed in directly or taken from a StationRef, in a Tide or
 * Current bound to this file.
 */
package com.alvovik.library;

import com.alvovik.library.common.NativeObject;
import com.alvovik.library.xtide.Current;
import com.alvovik.library.xtide.Tide;

import java.io.File;
import java.util.List;

public  class HarmonicsFile extends NativeObject {
	
	
	
	public HarmonicsFile(File file) {
		this(file.getAbsolutePath());
	}
	
	public HarmonicsFile(String s) {
		super();
		mFilePath = s;
		init(s);
	}
	
	private List<StationRef> mStationRefList;
 
	/**
	 * Initialize the harmonics file.
	 * @param pathName
	 */
	private native void init(String pathName);
	
	public native StationRef getNextStationRef();
	
	public ITide    getTide(StationRef ref) { return new Tide(this, ref.getPeer()); }
	public ITide    getTide(long peer)      { return new Tide(this, peer);}
	
	public ICurrent getCurrent(StationRef ref) {return new Current(this, ref.getPeer());}
	public ICurrent getCurrent(long peer)      {return new Current(this, peer);}

   
	
	private String mFilePath;
	
	public  String getFilePath() {
		return mFilePath;
	}
	@Override
	public native void free();
	
}
