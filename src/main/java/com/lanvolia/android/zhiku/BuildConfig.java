package com.lanvolia.android.zhiku;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
