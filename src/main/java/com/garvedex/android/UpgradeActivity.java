/*
 * Name-only "Upgrade" screen opened by the upgrade pages' button; it has no button itself.
 */
package com.garvedex.android;

public class UpgradeActivity extends PlainScreenActivity {
    public UpgradeActivity() {
        super("Upgrade", false);
    }
}
