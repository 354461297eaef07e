/*
 * Reads the "IgnoredThreatsList" JSON array from preferences and inflates one results-style row
 * per entry into the ignored list. Each row gets its title, threat name, description and package
 * or file line. The remove and ignore buttons are hidden, and the background colour follows the
 * threat level.
 */
package com.garvedex.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.tinylog.Logger;

/**
 * Lists the threats the user chose to ignore on the results page ("IgnoredThreatsList"), with the
 * same fields as a results row and without its buttons.
 */
public class ScanIgnoredActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_ignored_activity);
        Logger.info("Ignored threats page loaded");

        ViewGroup ignoredLayout = findViewById(R.id.linearLayoutForIgnored);
        String ignoredThreatsListJSON = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE).getString("IgnoredThreatsList", "");
        // An empty stored value means nothing has been ignored yet, so the page keeps no rows.
        if (ignoredThreatsListJSON.isEmpty()) {
            return;
        }
        for (JsonElement element : JsonParser.parseString(ignoredThreatsListJSON).getAsJsonArray()) {
            // Each entry must carry malwareType, threat, description, detectionType, package or
            // filename, and threatLevel. get() returns null for a missing key, and the call on
            // that null throws.
            JsonObject threat = element.getAsJsonObject();
            // Inflated with attachToRoot false, so the row takes its layout params from the list
            // but is added only after it has been filled.
            View row = LayoutInflater.from(this).inflate(R.layout.scan_results_row_malware, ignoredLayout, false);
            ((TextView) row.findViewById(R.id.malwareTitle)).setText(threat.get("malwareType").getAsString() + " detected");
            ((TextView) row.findViewById(R.id.malwareName)).setText(threat.get("threat").getAsString());
            ((TextView) row.findViewById(R.id.malwareDescription)).setText(threat.get("description").getAsString());
            // Same rule as the results page: app detections show their package, the rest a file.
            ((TextView) row.findViewById(R.id.malwarePackage)).setText(threat.get("detectionType").getAsString().equals("appSearch")
                    ? "Package name: " + threat.get("package").getAsString()
                    : "Filename: " + threat.get("filename").getAsString());
            // Ignored entries offer no actions here, so both row buttons are removed from the
            // layout instead of merely hidden.
            row.findViewById(R.id.buttonRemove).setVisibility(View.GONE);
            row.findViewById(R.id.buttonIgnore).setVisibility(View.GONE);
            // Only the level "high" gives the red row; any other value, such as a medium level,
            // gets orange.
            row.setBackgroundResource(threat.get("threatLevel").getAsString().equals("high")
                    ? R.drawable.results_row_red : R.drawable.results_row_orange);
            ignoredLayout.addView(row);
        }
    }
}
