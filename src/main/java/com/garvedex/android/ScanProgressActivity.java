/*
 * Creating the page starts a background task that produces the scan summary. The task loads the
 * bundled definitions and collects the ids of ignored threats. It then matches every installed
 * package and, unless skipped, every file under external storage, adding each hit through
 * addDetection, which also keeps the counts. After the root check it builds the JSON summary. On
 * the main thread the summary is saved, a finish broadcast is sent, and this page is replaced by
 * the results page.
 */
package com.garvedex.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.tinylog.Logger;

/**
 * Runs the scan in the background: installed apps by package name and, unless "SkipFiles", the
 * files under external storage by file name, against the threat definitions shipped in
 * assets/threat_definitions.json, plus SecurityAuditActivity's root checks. The result is saved as
 * "ResultsJSON", which ScanResultsActivity reads.
 */
public class ScanProgressActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_progress_activity);
        Logger.info("Scan progress page loaded");

        // Each onCreate starts its own task. The task's onPostExecute saves the results and moves
        // on to the results page.
        new ScanTask().execute();
    }

    /**
     * Holds the state for one scan: the loaded definitions, the ignored ids, and the counters and
     * detections that doInBackground turns into the results JSON. These fields are filled only on
     * the background thread.
     */
    private class ScanTask extends AsyncTask<Void, Void, String> {

        private JsonArray definitions;
        private final HashSet<Integer> ignoredIds = new HashSet<>();
        private final JsonArray detections = new JsonArray();
        private int threatCountHigh;
        private int threatCountMed;
        private int filesScanned;

        @Override
        protected String doInBackground(Void... unused) {
            long start = SystemClock.elapsedRealtime();
            SharedPreferences prefs = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);

            // If the asset cannot be read or parsed, the scan still runs with an empty definition
            // list, so nothing is detected and the stored DBVersion keeps its earlier value.
            try (Reader reader = new InputStreamReader(getAssets().open("threat_definitions.json"), StandardCharsets.UTF_8)) {
                JsonObject database = JsonParser.parseReader(reader).getAsJsonObject();
                definitions = database.getAsJsonArray("threats");
                // The About page shows this stored value as the database version.
                prefs.edit().putInt("DBVersion", database.get("version").getAsInt()).commit();
            } catch (Exception e) {
                Logger.error("Unable to read the threat definitions");
                Logger.error(e);
                definitions = new JsonArray();
            }

            // Ignored threats are remembered by definition id. A detection with an ignored id is
            // still listed but is left out of the counts.
            String ignoredList = prefs.getString("IgnoredThreatsList", "");
            if (!ignoredList.isEmpty()) {
                for (JsonElement ignored : JsonParser.parseString(ignoredList).getAsJsonArray()) {
                    ignoredIds.add(ignored.getAsJsonObject().get("id").getAsInt());
                }
            }

            // Flag 0 asks only for basic package info, and packageName is all the match needs.
            List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
            for (PackageInfo packageInfo : packages) {
                // Package names are compared exactly, case included, and only the first matching
                // definition is used.
                JsonObject definition = findDefinition("package", packageInfo.packageName);
                if (definition != null) {
                    addDetection(definition, "appSearch", packageInfo.packageName, "", "");
                }
            }

            if (!prefs.getBoolean("SkipFiles", false)) {
                // Walks the external storage root recursively. A folder whose listing comes back
                // null is treated as empty.
                scanFolder(Environment.getExternalStorageDirectory());
            }

            // Root is not checked on an emulator. A root finding the user has ignored is still
            // reported in the summary but adds nothing to the medium count.
            boolean rootFound = !SecurityAuditActivity.isEmulator() && SecurityAuditActivity.checkRoot();
            boolean rootIgnored = prefs.getBoolean("IsRootIgnored", false);
            if (rootFound && !rootIgnored) {
                threatCountMed += 1;
            }

            // The duration is whole seconds shown as mm:ss. For example, 125 s gives 125 / 60 = 2
            // and 125 % 60 = 5, so "02:05". Beyond 99 minutes the minutes field just grows wider.
            long seconds = (SystemClock.elapsedRealtime() - start) / 1000;
            JsonObject results = new JsonObject();
            results.addProperty("scanDuration", String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            // Counts every installed package, matched or not.
            results.addProperty("appsScanned", packages.size());
            results.addProperty("filesScanned", filesScanned);
            results.addProperty("threatCountHigh", threatCountHigh);
            results.addProperty("threatCountMed", threatCountMed);
            results.addProperty("rootFound", rootFound);
            results.addProperty("rootIgnored", rootIgnored);
            results.addProperty("premiumUser", prefs.getBoolean("ProUser", false));
            results.add("threatDetectionList", detections);
            return results.toString();
        }

        /**
         * Depth-first walk in which only non-directory entries are counted and matched, by bare
         * file name without the path. A folder whose listFiles() returns null is skipped.
         */
        private void scanFolder(File folder) {
            File[] files = folder.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    scanFolder(file);
                } else {
                    filesScanned += 1;
                    JsonObject definition = findDefinition("filename", file.getName());
                    if (definition != null) {
                        addDetection(definition, "fileSearch", "", file.getName(), file.getAbsolutePath());
                    }
                }
            }
        }

        /**
         * Linear search that returns the first definition whose string at key equals the value
         * exactly, or null when none matches. Every definition needs this key, since get(key)
         * returns null for a missing key and getAsString() on it throws.
         */
        private JsonObject findDefinition(String key, String value) {
            for (JsonElement element : definitions) {
                JsonObject definition = element.getAsJsonObject();
                if (definition.get(key).getAsString().equals(value)) {
                    return definition;
                }
            }
            return null;
        }

        /**
         * Adds one detection and counts it unless its id is in the ignored set: "high" goes to the
         * high count, and any other level to the medium count. For example, an ignored high threat
         * is listed with isIgnored true but changes neither count. Fields that do not apply to the
         * detection type are filled with empty strings.
         */
        private void addDetection(JsonObject definition, String detectionType, String packageName, String filename, String fullpath) {
            int id = definition.get("id").getAsInt();
            String threatLevel = definition.get("threatLevel").getAsString();
            boolean isIgnored = ignoredIds.contains(id);
            if (!isIgnored && threatLevel.equals("high")) {
                threatCountHigh += 1;
            } else if (!isIgnored) {
                threatCountMed += 1;
            }

            JsonObject detection = new JsonObject();
            detection.addProperty("id", id);
            detection.addProperty("threatLevel", threatLevel);
            detection.addProperty("isIgnored", isIgnored);
            detection.addProperty("malwareType", definition.get("malwareType").getAsString());
            detection.addProperty("threat", definition.get("threat").getAsString());
            detection.addProperty("description", definition.get("description").getAsString());
            detection.addProperty("package", packageName);
            detection.addProperty("filename", filename);
            detection.addProperty("fullpath", fullpath);
            detection.addProperty("detectionType", detectionType);
            detections.add(detection);
            Logger.info("Threat found: " + detection);
        }

        @Override
        protected void onPostExecute(String resultsJSON) {
            // commit() writes synchronously, so the results are stored before the results page
            // started below reads them.
            getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE).edit()
                    .putString("ResultsJSON", resultsJSON).commit();
            // Closes a results page left open by an earlier scan.
            sendBroadcast(new Intent(ScanResultsActivity.FINISH_ALERT));
            startActivity(new Intent(ScanProgressActivity.this, ScanResultsActivity.class));
            // finish() removes the progress page, so Back from the results does not return to a
            // completed scan.
            finish();
        }
    }
}
