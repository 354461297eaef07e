/*
 * Covers StorageAccessActivity, the page a scan request passes through while all-files access is
 * missing; its "sender" extra decides what happens once the user answers. With "main" the page
 * starts ScanProgressActivity itself and finishes; with "auto" it sets a result code for its
 * caller and starts nothing. "NOT NOW" sets SkipFiles and a granted access clears it, and a return
 * from the settings page is judged by the actual access state, not by its result code. Runtime
 * permission answers are tested by calling onRequestPermissionsResult directly, as the system
 * would.
 */
package com.garvedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** File access before a scan, for the dashboard ("main") and the scheduled-scan page ("auto"). */
@RunWith(RobolectricTestRunner.class)
public class StorageAccessTest {

    @Before
    public void noAccessYet() {
        // Every test starts without access and grants it midway to stand for the user's choice in
        // settings.
        TestScreens.allFilesAccess(false);
    }

    private static StorageAccessActivity open(String sender) {
        Intent intent = new Intent(TestScreens.app(), StorageAccessActivity.class).putExtra("sender", sender);
        return Robolectric.buildActivity(StorageAccessActivity.class, intent).setup().get();
    }

    private static void assertScanStarted(Activity page) {
        assertEquals(ScanProgressActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void dashboardNotNowSkipsFilesAndStartsTheScan() {
        StorageAccessActivity page = open("main");
        // The button is found by its visible label, so the test follows what the user sees.
        TestScreens.click(page.getWindow().getDecorView(), "NOT NOW");
        assertTrue(TestScreens.prefs().getBoolean("SkipFiles", false));
        assertScanStarted(page);
    }

    @Test
    public void dashboardAllowOpensAllFilesSettingsAndScansOnceGranted() {
        // SkipFiles starts true to show that a later grant clears it.
        TestScreens.setPref("SkipFiles", true);
        StorageAccessActivity page = open("main");
        TestScreens.click(page.getWindow().getDecorView(), "ALLOW");
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings intent names this app through a package: URI, so the page opens on this
        // app's own toggle.
        assertEquals(Uri.parse("package:com.garvedex.android"), settings.getData());

        // Back from settings without the grant: the page stays.
        shadowOf(page).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Returning without the grant neither finishes the page nor starts a scan.
        assertFalse(page.isFinishing());

        TestScreens.allFilesAccess(true);
        // The result is still RESULT_CANCELED, yet the scan starts: the page checks the access
        // itself, which is now granted.
        shadowOf(page).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(TestScreens.prefs().getBoolean("SkipFiles", true));
        assertScanStarted(page);
    }

    @Test
    public void scheduledScanCallerGetsResults() {
        StorageAccessActivity page = open("auto");
        TestScreens.click(page.getWindow().getDecorView(), "NOT NOW");
        // With "auto", skipping still yields RESULT_OK and no activity is started.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertNull(shadowOf(page).getNextStartedActivity());

        page = open("auto");
        // Backing out gives RESULT_CANCELED and closes the page.
        page.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());

        page = open("auto");
        TestScreens.click(page.getWindow().getDecorView(), "ALLOW");
        TestScreens.allFilesAccess(true);
        // The intent passed back is the settings intent the ALLOW click started.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }

    @Test
    public void runtimePermissionAnswers() {
        // Before Android 11 the answer comes back to onRequestPermissionsResult, as the system calls it.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        StorageAccessActivity page = open("main");
        // A denial shows a dialog whose positive button opens this app's details page in settings.
        page.onRequestPermissionsResult(10004, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(TestScreens.dialogMessage().startsWith("You've skipped granting this permission, or chosen to permanently deny."));
        TestScreens.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent details = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());

        // An empty grant array is its own case, answered with a dialog that ends with an error
        // code.
        page.onRequestPermissionsResult(10004, storage, new int[0]);
        assertTrue(TestScreens.dialogMessage().endsWith("Error code 4009"));

        // A grant clears SkipFiles and starts the scan, as for the dashboard.
        page.onRequestPermissionsResult(10004, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(TestScreens.prefs().getBoolean("SkipFiles", true));
        assertScanStarted(page);
    }
}
