/*
 * Names the app's custom C2D_MESSAGE permission as a string constant.
 */
package com.eldevex.core;

/** 
 * Holds the Manifest permission flags.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.eldevex.android.metro.permission.C2D_MESSAGE";
    }
}
