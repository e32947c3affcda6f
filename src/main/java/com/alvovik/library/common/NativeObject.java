package com.alvovik.library.common;

import android.util.Log;

/**
 * JNI/NDK bridge between dalvik and native cpp objects 
 */
public abstract class NativeObject {

    /**
     * True by default. When true, finalize() releases the native object.
     */
    protected boolean     mTakeCare = true;
    public    final boolean getTakeCare() {return mTakeCare;}

    protected long mPeer;

    // load the libs for all derived objects
    static {
        // Runs once when the first derived class loads, so every native method below needs library
        // "tec" present or class loading fails.
        System.loadLibrary("tec");
        Log.i("NATIVE", "tec loaded");
    }

    /**
     * Explicitly release the memory allocated in C++
     */
    public abstract void free();

    /**
     * Runs on the finalizer thread at a time the garbage collector picks, so free() may run late
     * or not at all.
     */
    @Override
    public final void finalize() {
        // Native memory is released only when mTakeCare is true, so a wrapper set to false leaves
        // the C++ object for its owner to release.
        if (mTakeCare) {
            this.free();
        }
    }


}
