package com.alvovik.app;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
