package com.garvedex.android;

/**
 * App-wide flag that can be changed at runtime.
 */
public class AppConstants {

    //Whether this is a test device
    public static boolean IsTestDevice = false;

}
