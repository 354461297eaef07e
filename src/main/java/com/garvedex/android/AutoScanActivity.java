/*
 * Name-only screen "Scheduled Scans", which the dashboard drawer opens for Pro users.
 */
package com.garvedex.android;

public class AutoScanActivity extends PlainScreenActivity {
    public AutoScanActivity() {
        super("Scheduled Scans", false);
    }
}
