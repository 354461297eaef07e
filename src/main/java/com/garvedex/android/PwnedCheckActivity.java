/*
 * Name-only screen "Breach Check", which the dashboard drawer opens for Pro users.
 */
package com.garvedex.android;

public class PwnedCheckActivity extends PlainScreenActivity {
    public PwnedCheckActivity() {
        super("Breach Check", false);
    }
}
