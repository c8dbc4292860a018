package me.tango.fishepic;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
