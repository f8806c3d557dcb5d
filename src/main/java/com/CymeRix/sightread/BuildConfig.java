package com.CymeRix.sightread;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
