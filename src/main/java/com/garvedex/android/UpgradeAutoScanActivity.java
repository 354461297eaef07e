/*
 * Upgrade page free users reach from the drawer's Scheduled Scans item; its button opens
 * UpgradeActivity.
 */
package com.garvedex.android;

public class UpgradeAutoScanActivity extends PlainScreenActivity {
    public UpgradeAutoScanActivity() {
        super("Upgrade: Scheduled Scans", true);
    }
}
