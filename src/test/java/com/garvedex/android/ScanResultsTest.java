/*
 * Checks the scan results page built from a results JSON stored in ResultsJSON. The tests cover
 * header counts and colours, the result rows, the remove and ignore actions with how they rewrite
 * the saved JSON, the ignored-threats list, and the finish broadcast. threat builds one detection
 * entry and open wraps entries with fixed scan stats before launching the page. saved reads back
 * what the page wrote, and row finds a threat's row by its name text.
 */
package com.garvedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The results page on a saved results JSON, and the ignored-threats list. */
@RunWith(RobolectricTestRunner.class)
public class ScanResultsTest {

    /**
     * Builds one detection entry. The detection type follows the package: "com.spy" gives
     * appSearch and an empty package gives fileSearch. The filename is the path's last segment, so
     * a path ending in bank_update.apk gives bank_update.apk, and an empty path gives an empty
     * filename.
     */
    private static JsonObject threat(int id, String level, String type, String name, String pkg, String path, boolean ignored) {
        JsonObject threat = new JsonObject();
        threat.addProperty("id", id);
        threat.addProperty("threatLevel", level);
        threat.addProperty("isIgnored", ignored);
        threat.addProperty("malwareType", type);
        threat.addProperty("threat", name);
        threat.addProperty("description", name + " description");
        threat.addProperty("package", pkg);
        threat.addProperty("filename", path.isEmpty() ? "" : new File(path).getName());
        threat.addProperty("fullpath", path);
        threat.addProperty("detectionType", pkg.isEmpty() ? "fileSearch" : "appSearch");
        return threat;
    }

    /**
     * The high and medium counts are passed separately and not derived from the list, so each test
     * states the totals the page starts from.
     */
    private static ScanResultsActivity open(int high, int med, boolean root, JsonObject... threats) {
        JsonObject results = new JsonObject();
        results.addProperty("scanDuration", "01:05");
        results.addProperty("appsScanned", 42);
        results.addProperty("filesScanned", 1234);
        results.addProperty("threatCountHigh", high);
        results.addProperty("threatCountMed", med);
        results.addProperty("rootFound", root);
        results.addProperty("rootIgnored", false);
        results.addProperty("premiumUser", false);
        JsonArray list = new JsonArray();
        for (JsonObject threat : threats) list.add(threat);
        results.add("threatDetectionList", list);
        // Stored before the activity is built, because the page reads it during setup.
        TestScreens.setPref("ResultsJSON", results.toString());
        return Robolectric.buildActivity(ScanResultsActivity.class).setup().get();
    }

    private static JsonObject saved() {
        // Parses what the page saved; throws if the preference is empty.
        return JsonParser.parseString(TestScreens.prefs().getString("ResultsJSON", "")).getAsJsonObject();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The row that shows this threat name, or null. */
    private static View row(Activity page, String threatName) {
        View name = TestScreens.findByText(page.findViewById(R.id.linearLayoutForResults), threatName);
        // The parent of the name text is taken as the row, so this expects the name view to sit
        // directly in the row layout.
        return name == null ? null : (View) name.getParent();
    }

    private static File file(String name) throws IOException {
        File file = new File(TestScreens.app().getFilesDir(), name);
        // createNewFile returning true checks that the file did not already exist.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void headerRowsAndIgnoredLink() {
        ScanResultsActivity page = open(1, 2, true,
                threat(101, "high", "Spyware", "Spy", "com.spy", "", false),
                threat(201, "med", "Tracking App", "Tracker", "com.track", "", false),
                threat(202, "med", "Adware", "Ads", "com.ads", "", true));
        // The count shows 3 = threatCountHigh 1 + threatCountMed 2; the ignored Ads entry is not
        // part of either count.
        assertEquals("3", text(page, R.id.textViewIssueCount));
        // Plural label with a leading space after the count.
        assertEquals(" Issues found", text(page, R.id.textViewIssueStatus));
        assertEquals(R.drawable.top_area_red, TestScreens.resId(page.findViewById(R.id.statusConstraintLayout).getBackground()));
        assertEquals("42", text(page, R.id.textViewAppsScanned));
        assertEquals("1234", text(page, R.id.textViewFilesScanned));
        assertEquals("01:05", text(page, R.id.textViewScanDuration));

        // high row, upgrade row, med row, root row; malware, root and tracking were all found.
        ViewGroup rows = page.findViewById(R.id.linearLayoutForResults);
        // Four rows: the ignored Ads entry gets no row, and a free user sees the upgrade row
        // between the high and medium rows.
        assertEquals(4, rows.getChildCount());
        assertEquals("Spyware detected", text(page, R.id.malwareTitle));
        assertEquals("Package name: com.spy", ((TextView) row(page, "Spy").findViewById(R.id.malwarePackage)).getText().toString());
        assertNotNull(rows.getChildAt(1).findViewById(R.id.buttonFixPremium));
        assertEquals(row(page, "Tracker"), rows.getChildAt(2));
        assertNotNull(rows.getChildAt(3).findViewById(R.id.buttonIgnoreRoot));

        // The upgrade row's button starts the Upgrade auto scan screen.
        rows.getChildAt(1).findViewById(R.id.buttonFixPremium).performClick();
        assertEquals(UpgradeAutoScanActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // The link counts entries flagged isIgnored; here only Ads is.
        assertEquals("1 Ignored Issues", text(page, R.id.textViewIgnoredThreats));
        page.findViewById(R.id.textViewIgnoredThreats).performClick();
        assertEquals(ScanIgnoredActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void headerColourFollowsTheWorstThreat() {
        ScanResultsActivity page = open(0, 1, false, threat(201, "med", "Tracking App", "Tracker", "com.track", "", false));
        // A count of one gives the singular label, and medium threats alone give the orange
        // header.
        assertEquals(" Issue found", text(page, R.id.textViewIssueStatus));
        assertEquals(R.drawable.top_area_orange, TestScreens.resId(page.findViewById(R.id.statusConstraintLayout).getBackground()));
        assertNotNull(TestScreens.findByText(page.getWindow().getDecorView(), "No malware detected"));

        // With no threats, the header turns green, all three clear lines show, and the ignored
        // link is hidden.
        page = open(0, 0, false);
        assertEquals("0", text(page, R.id.textViewIssueCount));
        assertEquals(R.drawable.top_area_green, TestScreens.resId(page.findViewById(R.id.statusConstraintLayout).getBackground()));
        for (String clear : new String[]{"No malware detected", "No root detected", "No tracking apps detected"}) {
            assertNotNull(clear, TestScreens.findByText(page.getWindow().getDecorView(), clear));
        }
        assertEquals(View.GONE, page.findViewById(R.id.textViewIgnoredThreats).getVisibility());
    }

    @Test
    public void removeAppUninstallsAndDropsItOnlyWhenDone() {
        ScanResultsActivity page = open(1, 0, false, threat(101, "high", "Spyware", "Spy", "com.spy", "", false));
        row(page, "Spy").findViewById(R.id.buttonRemove).performClick();
        Intent uninstall = shadowOf(page).getNextStartedActivity();
        // Remove on an app row asks the system to uninstall that package.
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.spy"), uninstall.getData());

        // A cancelled uninstall keeps the row; only RESULT_OK drops it, sets threatCountHigh from
        // 1 to 0, and removes the entry from the saved list.
        shadowOf(page).receiveResult(uninstall, Activity.RESULT_CANCELED, null);
        assertNotNull(row(page, "Spy"));
        shadowOf(page).receiveResult(uninstall, Activity.RESULT_OK, null);
        assertNull(row(page, "Spy"));
        assertEquals(0, saved().get("threatCountHigh").getAsInt());
        assertEquals(0, saved().getAsJsonArray("threatDetectionList").size());
        assertEquals("0", text(page, R.id.textViewIssueCount));
    }

    @Test
    public void removeFileDeletesItAndEveryEntryWithItsIdOrShowsTheError() throws IOException {
        File first = file("bank_update.apk");
        File copy = file("bank_update_copy.apk");
        // Both Bank entries share id 102 but point at different files.
        ScanResultsActivity page = open(2, 1, false,
                threat(102, "high", "Trojan", "Bank", "", first.getPath(), false),
                threat(102, "high", "Trojan", "Bank copy", "", copy.getPath(), false),
                threat(201, "med", "Tracking App", "Tracker", "com.track", "", false));
        row(page, "Bank").findViewById(R.id.buttonRemove).performClick();
        // Declining the confirmation keeps the file.
        TestScreens.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.exists());

        row(page, "Bank").findViewById(R.id.buttonRemove).performClick();
        TestScreens.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.exists());
        // Deleting Bank removes every entry with id 102, so only Tracker (201) is left, and Bank
        // copy loses its row too.
        JsonArray left = saved().getAsJsonArray("threatDetectionList");
        assertEquals(1, left.size());
        assertEquals(201, left.get(0).getAsJsonObject().get("id").getAsInt());
        assertNull(row(page, "Bank copy"));
        // threatCountHigh goes from 2 to 1 here even though two entries left the list.
        assertEquals(1, saved().get("threatCountHigh").getAsInt());

        // A path that delete cannot remove (a folder with content) keeps its entry and shows why.
        File stuck = new File(TestScreens.app().getFilesDir(), "dropper.apk");
        // File.delete cannot remove a folder that still holds content, so deleting this path
        // fails.
        assertTrue(new File(stuck, "part").mkdirs());
        page = open(1, 0, false, threat(103, "high", "Trojan", "Dropper", "", stuck.getPath(), false));
        row(page, "Dropper").findViewById(R.id.buttonRemove).performClick();
        TestScreens.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(row(page, "Dropper"));
        assertEquals(1, saved().get("threatCountHigh").getAsInt());
        // On failure the row and the count stay, and a toast states the error.
        assertEquals("Error: Failed to delete the file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ignoreThreatAndRootAreSavedAndListed() {
        ScanResultsActivity page = open(0, 2, true, threat(201, "med", "Tracking App", "Tracker", "com.track", "", false));
        // Ignoring Tracker adds its id to IgnoredThreatsList, flags it isIgnored, and lowers
        // threatCountMed from 2 to 1.
        row(page, "Tracker").findViewById(R.id.buttonIgnore).performClick();
        TestScreens.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        JsonArray ignored = JsonParser.parseString(TestScreens.prefs().getString("IgnoredThreatsList", "")).getAsJsonArray();
        assertEquals(201, ignored.get(0).getAsJsonObject().get("id").getAsInt());
        assertTrue(saved().getAsJsonArray("threatDetectionList").get(0).getAsJsonObject().get("isIgnored").getAsBoolean());
        assertEquals(1, saved().get("threatCountMed").getAsInt());
        assertNull(row(page, "Tracker"));
        assertEquals("1 Ignored Issues", text(page, R.id.textViewIgnoredThreats));

        // Ignoring root sets both IsRootIgnored and rootIgnored and lowers threatCountMed from 1
        // to 0. That turns the header green and adds one to the ignored count, giving 2.
        page.findViewById(R.id.buttonIgnoreRoot).performClick();
        TestScreens.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestScreens.prefs().getBoolean("IsRootIgnored", false));
        assertTrue(saved().get("rootIgnored").getAsBoolean());
        assertEquals(0, saved().get("threatCountMed").getAsInt());
        assertEquals(R.drawable.top_area_green, TestScreens.resId(page.findViewById(R.id.statusConstraintLayout).getBackground()));
        assertEquals("2 Ignored Issues", text(page, R.id.textViewIgnoredThreats));

        // Built with no intent, so the ignored list is rendered from the stored preferences alone.
        ScanIgnoredActivity list = Robolectric.buildActivity(ScanIgnoredActivity.class).setup().get();
        View root = list.getWindow().getDecorView();
        assertNotNull(TestScreens.findByText(root, "Tracking App detected"));
        assertNotNull(TestScreens.findByText(root, "Tracker description"));
        assertNotNull(TestScreens.findByText(root, "Package name: com.track"));
    }

    @Test
    public void finishAlertClosesThePage() {
        ScanResultsActivity page = open(0, 0, false);
        // The page closes itself when it receives the FINISH_ALERT broadcast; the idle below
        // delivers it.
        TestScreens.app().sendBroadcast(new Intent(ScanResultsActivity.FINISH_ALERT));
        TestScreens.idle();
        assertTrue(page.isFinishing());
    }
}
