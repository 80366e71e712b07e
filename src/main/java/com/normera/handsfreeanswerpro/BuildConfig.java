package com.normera.handsfreeanswerpro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
