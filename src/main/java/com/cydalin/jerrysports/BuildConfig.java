package com.cydalin.jerrysports;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
