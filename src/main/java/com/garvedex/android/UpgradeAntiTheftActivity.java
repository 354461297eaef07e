/*
 * Upgrade page free users reach from the drawer's Intruder Detection item; its button opens
 * UpgradeActivity.
 */
package com.garvedex.android;

public class UpgradeAntiTheftActivity extends PlainScreenActivity {
    public UpgradeAntiTheftActivity() {
        super("Upgrade: Intruder Detection", true);
    }
}
