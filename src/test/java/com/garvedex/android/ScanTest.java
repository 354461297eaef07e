/*
 * Exercises the scan flow under Robolectric: the @Before step fakes a release-keys device with two
 * extra packages and two files in Download, then each test drives either the dashboard Scan button
 * or ScanProgressActivity through scan(). scan() waits until the progress screen finishes, checks
 * that it handed off to ScanResultsActivity, and parses the "ResultsJSON" preference for the
 * assertions. Preferences set before scan() (SkipFiles, IgnoredThreatsList, IsRootIgnored,
 * ProUser) and the build tags decide what the saved results contain. State shared between steps
 * lives in the "CertoPrefs" preferences and the shadow package manager, both reached through
 * TestScreens.
 */
package com.garvedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Dashboard Scan and the scan that writes the results page reads. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Before
    public void deviceWithAppsAndFiles() throws IOException {
        // Fingerprint, product and the default tags describe a release build;
        // skippedFilesIgnoredThreatsAndRoot later switches the tags to test-keys, which the
        // results then report as rootFound.
        ShadowBuild.setFingerprint("maker/device/device:15/ID/1:user/release-keys");
        ShadowBuild.setProduct("device");
        // com.phonemonitor.agent is the package the scan reports as entry 101 (high, Spyware);
        // com.example.notes is installed too, so the scan sees more than one added app and reports
        // only the listed one.
        install("com.phonemonitor.agent");
        install("com.example.notes");
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        // familylocator.apk becomes entry 201 (med), while holiday.jpg only counts toward
        // filesScanned (2); the bytes are there just so the files exist.
        Files.write(new File(downloads, "familylocator.apk").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(downloads, "holiday.jpg").toPath(), new byte[]{4, 5, 6});
    }

    /**
     * Only the package name is filled in, on both PackageInfo and its ApplicationInfo; the
     * installed-package count that appsScanned is compared with includes these entries.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(TestScreens.app().getPackageManager()).installPackage(info);
    }

    /** Runs the scan as the app starts it and returns the saved results. */
    private static JsonObject scan() {
        // setup() takes the activity through create, start and resume, which starts the scan;
        // await then pumps the main looper until the activity calls finish.
        ScanProgressActivity progress = Robolectric.buildActivity(ScanProgressActivity.class).setup().get();
        TestScreens.await(progress::isFinishing);
        Intent next = shadowOf(progress).getNextStartedActivity();
        assertEquals(ScanResultsActivity.class.getName(), next.getComponent().getClassName());
        // Results are read back from the preference ScanResultsActivity opens on, as the page
        // check at the end of the second test shows.
        return JsonParser.parseString(TestScreens.prefs().getString("ResultsJSON", "")).getAsJsonObject();
    }

    /**
     * In these tests index 0 is the app hit and index 1 the file hit, so list order is part of
     * what is asserted.
     */
    private static JsonObject entry(JsonObject results, int index) {
        return results.getAsJsonArray("threatDetectionList").get(index).getAsJsonObject();
    }

    @Test
    public void dashboardScanAsksForFileAccessFirst() {
        // Without all-files access the Scan button detours to StorageAccessActivity with sender
        // "main", the value that page uses to start the scan itself afterwards.
        TestScreens.allFilesAccess(false);
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        dashboard.findViewById(R.id.buttonScan).performClick();
        Intent access = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(StorageAccessActivity.class.getName(), access.getComponent().getClassName());
        assertEquals("main", access.getStringExtra("sender"));

        // Same dashboard instance: once access is granted the next click goes straight to
        // ScanProgressActivity, so access is checked on each click, not once at creation.
        TestScreens.allFilesAccess(true);
        dashboard.findViewById(R.id.buttonScan).performClick();
        assertEquals(ScanProgressActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanFindsListedAppAndFileAndClosesOldResults() {
        // An older results page is left open first; the scan must finish it so that only the new
        // page remains.
        ScanResultsActivity oldResults = Robolectric.buildActivity(ScanResultsActivity.class).setup().get();
        JsonObject results = scan();

        assertTrue(oldResults.isFinishing());
        assertEquals(3, TestScreens.prefs().getInt("DBVersion", 0));
        // The duration depends on timing, so only its shape is checked: two digits, a colon, two
        // digits, e.g. "00:01".
        assertTrue(results.get("scanDuration").getAsString().matches("\\d\\d:\\d\\d"));
        // appsScanned equals every package the package manager reports, not just the two added in
        // setup.
        assertEquals(TestScreens.app().getPackageManager().getInstalledPackages(0).size(), results.get("appsScanned").getAsInt());
        // Both Download files are counted though only one is a threat: 2 scanned, 1 high (the app)
        // and 1 med (the file).
        assertEquals(2, results.get("filesScanned").getAsInt());
        assertEquals(1, results.get("threatCountHigh").getAsInt());
        assertEquals(1, results.get("threatCountMed").getAsInt());
        assertFalse(results.get("rootFound").getAsBoolean());
        assertFalse(results.get("rootIgnored").getAsBoolean());
        assertFalse(results.get("premiumUser").getAsBoolean());
        assertEquals(2, results.getAsJsonArray("threatDetectionList").size());

        JsonObject app = entry(results, 0);
        assertEquals(101, app.get("id").getAsInt());
        assertEquals("high", app.get("threatLevel").getAsString());
        assertFalse(app.get("isIgnored").getAsBoolean());
        assertEquals("Spyware", app.get("malwareType").getAsString());
        assertEquals("Android.Spy.PhoneMonitor", app.get("threat").getAsString());
        assertEquals("com.phonemonitor.agent", app.get("package").getAsString());
        assertEquals("appSearch", app.get("detectionType").getAsString());
        // Every entry carries description, filename and fullpath keys, even an app hit.
        assertTrue(app.has("description") && app.has("filename") && app.has("fullpath"));

        JsonObject file = entry(results, 1);
        assertEquals(201, file.get("id").getAsInt());
        assertEquals("med", file.get("threatLevel").getAsString());
        assertEquals("Tracking App", file.get("malwareType").getAsString());
        assertEquals("familylocator.apk", file.get("filename").getAsString());
        // fullpath is absolute, built from the external storage root the files were written under.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Download/familylocator.apk").getAbsolutePath(),
                file.get("fullpath").getAsString());
        assertEquals("fileSearch", file.get("detectionType").getAsString());

        // The results page opens on what the scan saved.
        ScanResultsActivity page = Robolectric.buildActivity(ScanResultsActivity.class).setup().get();
        // The page's issue count shows the two saved entries as the text "2".
        assertEquals("2", ((android.widget.TextView) page.findViewById(R.id.textViewIssueCount)).getText().toString());
    }

    @Test
    public void skippedFilesIgnoredThreatsAndRoot() {
        // Skipping files, ignoring only id 101 and test-keys tags each change a different part of
        // the result.
        TestScreens.setPref("SkipFiles", true);
        JsonArray ignored = new JsonArray();
        JsonObject spyware = new JsonObject();
        spyware.addProperty("id", 101);
        ignored.add(spyware);
        TestScreens.setPref("IgnoredThreatsList", ignored.toString());
        ShadowBuild.setTags("test-keys");

        // With files skipped nothing in Download is scanned, so only the app entry remains; it is
        // marked isIgnored and drops out of threatCountHigh (1 to 0).
        JsonObject results = scan();
        assertEquals(0, results.get("filesScanned").getAsInt());
        assertEquals(1, results.getAsJsonArray("threatDetectionList").size());
        assertTrue(entry(results, 0).get("isIgnored").getAsBoolean());
        assertEquals(0, results.get("threatCountHigh").getAsInt());
        // test-keys tags make rootFound true; with no file entry left, the one medium threat here
        // is the root finding.
        assertTrue(results.get("rootFound").getAsBoolean());
        assertEquals(1, results.get("threatCountMed").getAsInt());

        // Ignoring root takes it out of threatCountMed (1 to 0), and ProUser comes back as
        // premiumUser.
        TestScreens.setPref("IsRootIgnored", true);
        TestScreens.setPref("ProUser", true);
        // The second scan reuses the preferences set above, including SkipFiles and the ignore
        // list.
        results = scan();
        assertTrue(results.get("rootIgnored").getAsBoolean());
        assertTrue(results.get("premiumUser").getAsBoolean());
        assertEquals(0, results.get("threatCountMed").getAsInt());
    }
}
