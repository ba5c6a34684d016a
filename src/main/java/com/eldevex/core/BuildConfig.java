package com.eldevex.core;

/** 
 * Holds the build config settings.
 */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
