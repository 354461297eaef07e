/*
 * Name-only screen "Privacy Check", opened by the drawer's privacy item, without an Upgrade
 * button.
 */
package com.garvedex.android;

public class PermsCheckActivity extends PlainScreenActivity {
    public PermsCheckActivity() {
        super("Privacy Check", false);
    }
}
