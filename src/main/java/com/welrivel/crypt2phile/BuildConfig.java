package com.welrivel.crypt2phile;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
