/*
 * Shows the outcome of a device scan: a JSON results document stored in shared preferences under
 * "ResultsJSON" is parsed into a colored header with totals and a list of rows for high threats, a
 * no-premium prompt, medium threats, root status and passed checks. The activity keeps that JSON
 * in resultsJsonString. Removing, uninstalling or ignoring a threat edits the JSON, writes it back
 * to preferences, clears the row container and calls buildResultsPage again, so the page is always
 * redrawn from the stored document rather than patched. Package uninstalls go through the system
 * uninstaller and finish in onActivityResult, using the id and level saved in fields when Remove
 * was tapped. A finish broadcast closes the screen, and the navigation drawer routes to other
 * screens, sending non-pro users to upgrade screens for three of its items.
 */
package com.garvedex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;

import org.tinylog.Logger;

/**
 * Implements the drawer listener itself, so onNavigationItemSelected below receives taps from the
 * NavigationView registered in onCreate.
 */
public class ScanResultsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Header views are looked up again on every buildResultsPage call, so they hold valid
     * references only after the first build in onCreate.
     */
    TextView textViewIssueCount;
    TextView textViewIssueStatus;
    TextView textViewAppsScanned;
    TextView textViewFilesScanned;
    TextView textViewScanDuration;
    TextView textViewIgnoredThreats;
    ConstraintLayout issueBackground;
    ImageView imageViewStatus;
    Toolbar toolbar;
    /**
     * Current results document, loaded in onCreate and replaced by removeItem, ignoreItem and
     * ignoreRoot after each edit; each of those writes it back under "ResultsJSON" so the stored
     * and in-memory copies match.
     */
    String resultsJsonString;
    /**
     * Id and level of the threat whose package uninstall is pending; set just before the
     * uninstaller starts and read in onActivityResult, so a later Remove tap overwrites an earlier
     * one that has not yet returned.
     */
    Integer threatIDToDelete;
    String threatLevelToDelete;
    /**
     * Container that receives every results row; a rebuilt page must start with removeAllViews on
     * it, or rows from the earlier build stay above the new ones.
     */
    private ViewGroup resultsLinearLayout;
    /**
     * Intent action other screens broadcast to close this one; onCreate registers finishAlert for
     * exactly this action.
     */
    public static final String FINISH_ALERT = "finish_alert";

    /**
     * Closes the activity whenever a FINISH_ALERT broadcast arrives; it stays registered from
     * onCreate until onDestroy.
     */
    BroadcastReceiver finishAlert = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_results_activity);

        // start the toolbar
        toolbar = findViewById(R.id.toolbar);
        // Making the toolbar the action bar lets the drawer toggle below draw its menu button in
        // it.
        setSupportActionBar(toolbar);

        // log when entering the page for clear parsing
        Logger.info("Scan Results page loaded");

        // construct a nav drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar button; syncState after adding the listener
        // sets the icon to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // build the nav drawer items
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Passing null keeps each menu icon's own colors, which onResume relies on when it swaps
        // in locked and unlocked drawables.
        navigationView.setItemIconTintList(null);  // disable the icon tinting

        // register the receiver to listen for the finish intent
        registerReceiver(finishAlert, new IntentFilter(FINISH_ALERT));

        // get shared preferences for loading the JSON
        SharedPreferences sharedPreferences = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
        // An absent key gives an empty string, which fails to parse as an object, so
        // buildResultsPage falls back to its defaults: zero counts, a green header and all three
        // clear rows.
        resultsJsonString = sharedPreferences.getString("ResultsJSON", "");
        Logger.info("JSON String from intent: " + resultsJsonString);

        // build the results page
        buildResultsPage(resultsJsonString);
    }

    @Override
    protected void onResume() {
        // The pro flag is read on every resume, not only at creation, so the icons reflect an
        // upgrade made on another screen before returning here.
        super.onResume();

        // lock the nav drawer items if not a pro user
        Boolean premiumUser = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE).getBoolean("ProUser", false);
        if (premiumUser) {
            // update nav drawer icons
            NavigationView navigationView = findViewById(R.id.nav_view);
            // Menu positions 3 to 5 are taken to hold those three entries; reordering the drawer
            // menu would put these icons on the wrong items.
            navigationView.getMenu().getItem(3).setIcon(R.drawable.vd_dashboard_auto);  // 3 -> scheduled autoscan
            navigationView.getMenu().getItem(4).setIcon(R.drawable.vd_dashboard_theft);  // 4 -> theft
            navigationView.getMenu().getItem(5).setIcon(R.drawable.vd_dashboard_pwned);  // 5 -> pwned
        } else {
            // update nav drawer icons to locked
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.getMenu().getItem(3).setIcon(R.drawable.vd_dashboard_auto_locked);  // 3 -> scheduled autoscan
            navigationView.getMenu().getItem(4).setIcon(R.drawable.vd_dashboard_theft_locked);  // 4 -> theft
            navigationView.getMenu().getItem(5).setIcon(R.drawable.vd_dashboard_pwned_locked);  // 5 -> pwned
        }
    }

    /**
     * Fills the header and appends every row from one results document. It is called once from
     * onCreate and again after each edit, and it only appends, so callers must clear
     * resultsLinearLayout first. Counters such as ignoredThreatCount are locals, so each build
     * starts them at zero.
     */
    private void buildResultsPage(String jsonString) {
        // extract data from the JSON string to build the page
        String scanDurationJSON = "00:00";
        // Defaults used when the JSON cannot be read; premiumUserJSON starts true so an unreadable
        // document does not show the no-premium row.
        Integer appsScannedJSON = 0, filesScannedJSON = 0, resultsThreatCountHighJSON = 0, resultsThreatCountMedJSON = 0, threatIssueCount = 0, ignoredThreatCount = 0;
        Boolean rootFoundJSON = false, rootIgnoredJSON = false, premiumUserJSON = true, foundTrackingApp = false, foundMalware = false;
        JsonArray threatDetectionListJSON = new JsonArray();

        // Fields are read in order, so if one is missing or has the wrong type, the ones before it
        // keep their parsed values and the rest keep the defaults above; the page still builds
        // from that mix.
        try {
            JsonParser parser = new JsonParser();  // create parser instance
            JsonObject resultsObject = parser.parse(jsonString).getAsJsonObject();  // object from json parser

            // The duration text is shown exactly as stored, or "00:00" when it cannot be read.
            scanDurationJSON = resultsObject.get("scanDuration").getAsString();
            appsScannedJSON = resultsObject.get("appsScanned").getAsInt();
            filesScannedJSON = resultsObject.get("filesScanned").getAsInt();
            resultsThreatCountHighJSON = resultsObject.get("threatCountHigh").getAsInt();
            resultsThreatCountMedJSON = resultsObject.get("threatCountMed").getAsInt();
            // The header total is the sum of the two stored counts, not the length of the list, so
            // removeItem, ignoreItem and ignoreRoot must adjust these counts themselves. Example:
            // threatCountHigh 2 and threatCountMed 1 give 3.
            threatIssueCount = resultsThreatCountHighJSON + resultsThreatCountMedJSON;
            rootFoundJSON = resultsObject.get("rootFound").getAsBoolean();
            rootIgnoredJSON = resultsObject.get("rootIgnored").getAsBoolean();
            premiumUserJSON = resultsObject.get("premiumUser").getAsBoolean();
            threatDetectionListJSON = resultsObject.get("threatDetectionList").getAsJsonArray();
        } catch (Exception e) {
            Logger.error("Failed to extract data from JSON");
            Logger.error(e);
        }

        // fill the data

        // top of page header
        imageViewStatus = findViewById(R.id.statusImage);
        textViewIssueCount = findViewById(R.id.textViewIssueCount);
        textViewIssueStatus = findViewById(R.id.textViewIssueStatus);
        textViewIgnoredThreats = findViewById(R.id.textViewIgnoredThreats);
        textViewAppsScanned = findViewById(R.id.textViewAppsScanned);
        textViewFilesScanned = findViewById(R.id.textViewFilesScanned);
        textViewScanDuration = findViewById(R.id.textViewScanDuration);
        issueBackground = findViewById(R.id.statusConstraintLayout);

        // The boxed Integer is turned into a string first; setText with an int would be taken as a
        // string resource id.
        textViewIssueCount.setText(threatIssueCount.toString());
        // Only a total of exactly one is singular; zero reads "0 Issues found".
        if (threatIssueCount == 1) {
            textViewIssueStatus.setText(" Issue found");
        } else {
            textViewIssueStatus.setText(" Issues found");
        }
        // The header color follows the worst level present: any high count gives red, else any
        // medium count gives orange, else green with a tick. Example: high 0 and med 2 give
        // orange; both 0 give green.
        if (resultsThreatCountHighJSON > 0) {
            int color = ContextCompat.getColor(getApplicationContext(), R.color.certoRed);
            issueBackground.setBackgroundResource(R.drawable.top_area_red);
            // Toolbar and status bar get the same color so the top of the screen matches the
            // header background.
            toolbar.setBackgroundColor(color);
            changeStatusBarColor(color);
            imageViewStatus.setImageResource(R.drawable.vd_general_exclamation);
        } else if (resultsThreatCountMedJSON > 0) {
            int color = ContextCompat.getColor(getApplicationContext(), R.color.certoOrange);
            issueBackground.setBackgroundResource(R.drawable.top_area_orange);
            toolbar.setBackgroundColor(color);
            changeStatusBarColor(color);
            imageViewStatus.setImageResource(R.drawable.vd_general_exclamation);
        } else {
            int color = ContextCompat.getColor(getApplicationContext(), R.color.certoGreen);
            issueBackground.setBackgroundResource(R.drawable.top_area_green);
            toolbar.setBackgroundColor(color);
            changeStatusBarColor(color);
            imageViewStatus.setImageResource(R.drawable.vd_general_tick);
        }
        textViewAppsScanned.setText(appsScannedJSON.toString());
        textViewFilesScanned.setText(filesScannedJSON.toString());
        textViewScanDuration.setText(scanDurationJSON);

        // list of threats
        resultsLinearLayout = findViewById(R.id.linearLayoutForResults);
        // Entries are split into two lists first so all high rows can be added before the
        // no-premium row and all medium rows after it, whatever order the scan listed them in.
        JsonArray resultsThreatListHigh = new JsonArray();
        JsonArray resultsThreatListMed = new JsonArray();

        // Each entry is classified by threatLevel and isIgnored: unignored high entries go to the
        // high list and set foundMalware; unignored med entries go to the medium list; any ignored
        // high or med entry only adds one to ignoredThreatCount. Entries with another level are
        // left out of both lists and the count.
        for (int i = 0; i < threatDetectionListJSON.size(); i++) {
            // A per-entry try lets one malformed entry be logged and skipped while the rest are
            // still sorted.
            try {
                JsonObject currentBag = threatDetectionListJSON.get(i).getAsJsonObject();
                // An entry missing threatLevel or isIgnored throws here or on the next line and
                // lands in the catch below, so it is neither listed nor counted.
                String threatLevelJSON = currentBag.getAsJsonPrimitive("threatLevel").getAsString();
                Boolean isIgnored = currentBag.getAsJsonPrimitive("isIgnored").getAsBoolean();
                if (threatLevelJSON.equals("high") && (isIgnored==false)) {
                    // add to high array
                    resultsThreatListHigh.add(currentBag);
                    foundMalware = true;
                } else if (threatLevelJSON.equals("high") && (isIgnored==true)) {
                    // increment ignored threat count
                    ignoredThreatCount += 1;
                } else if (threatLevelJSON.equals("med") && (isIgnored==false)) {
                    // add to med array
                    resultsThreatListMed.add(currentBag);
                    // check for tracking apps
                    String malwareTypeJSON = currentBag.getAsJsonPrimitive("malwareType").getAsString();
                    // A medium entry of type "Tracking App" hides the "No tracking apps detected"
                    // row but does not count as malware; medium entries of any other type hide the
                    // "No malware detected" row.
                    if (malwareTypeJSON.equals("Tracking App")) {
                        foundTrackingApp = true;
                    } else {
                        foundMalware = true;
                    }
                } else if (threatLevelJSON.equals("med") && (isIgnored==true)) {
                    // increment ignored threat count
                    ignoredThreatCount += 1;
                }
            } catch (Exception e) {
                Logger.error("Failed to sort into high/med arrays for object: " + threatDetectionListJSON.get(i).getAsJsonObject());
                Logger.error(e);
            }
        }
        Logger.info("High threats: " + resultsThreatListHigh);
        Logger.info("Med threats: " + resultsThreatListMed);

        // add malware results rows for high threats
        for (int i = 0; i < resultsThreatListHigh.size(); i++) {
            try {
                JsonObject currentBag = resultsThreatListHigh.get(i).getAsJsonObject();
                addResultsRowMalware(currentBag);
            } catch (Exception e) {
                Logger.error("Failed to add a high threat row: " + i);
                Logger.error(e);
            }
        }

        // not premium user row if applicable
        if (!premiumUserJSON) {
            addResultsRowNoPremium();
        }

        // add malware results rows for med threats
        for (int i = 0; i < resultsThreatListMed.size(); i++) {
            try {
                JsonObject currentBag = resultsThreatListMed.get(i).getAsJsonObject();
                addResultsRowMalware(currentBag);
            } catch (Exception e) {
                Logger.error("Failed to add a med threat row: " + i);
                Logger.error(e);
            }
        }

        // root found? (do only add if not ignored)
        if (rootFoundJSON && !rootIgnoredJSON) {
            addResultsRowRooted();
        } else if (rootFoundJSON && rootIgnoredJSON) {
            ignoredThreatCount += 1;
        }

        // add results rows that are clear
        if (!foundMalware) {
            addResultsRowClear("No malware detected", "Great news! Your device is free of malware.");
        }

        if (!rootFoundJSON) {
            addResultsRowClear("No root detected", "Your system has not been modified or rooted.");
        }

        if (!foundTrackingApp) {
            addResultsRowClear("No tracking apps detected", "Your device does not contain any known tracking apps.");
        }

        // ignored threats text view
        if (ignoredThreatCount > 0) {
            // OR-ing the underline bit into the current flags keeps any other paint flags the view
            // has; later builds set the same bit again with no further effect.
            textViewIgnoredThreats.setPaintFlags(textViewIgnoredThreats.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);  // underline
            textViewIgnoredThreats.setText(ignoredThreatCount.toString() + " Ignored Issues");
            textViewIgnoredThreats.setVisibility(View.VISIBLE);
            // setOnClickListener replaces the listener from an earlier build, so a tap never opens
            // the ignored screen twice.
            textViewIgnoredThreats.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // start the ignored threats activity
                    Intent sendToIgnoredThreats = new Intent(ScanResultsActivity.this, ScanIgnoredActivity.class);
                    startActivity(sendToIgnoredThreats);
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the view also gives up its space when nothing is
            // ignored.
            textViewIgnoredThreats.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one threat row from a detection entry and wires its two buttons. The listeners
     * capture this entry's id, level, package and path, so each row acts on its own entry. All
     * nine fields are read before the row is added, so an entry missing any of them is logged in
     * the catch and produces no row at all.
     */
    private void addResultsRowMalware(JsonObject malwareBag) {
        // parse the data and add a malware results row view

        try {
            // get the row view
            LayoutInflater layoutInflater = LayoutInflater.from(ScanResultsActivity.this);
            // Inflating with the container as parent but attachToRoot false gives the row the
            // container's layout params; it is attached only by the addView at the end, after
            // every field has been read and set.
            View resultsRowMalware = layoutInflater.inflate(R.layout.scan_results_row_malware, resultsLinearLayout, false);
            ConstraintLayout malwareCL = resultsRowMalware.findViewById(R.id.malwareConstraintLayout);
            TextView textViewMalwareTitle = resultsRowMalware.findViewById(R.id.malwareTitle);
            TextView textViewMalwareName = resultsRowMalware.findViewById(R.id.malwareName);
            TextView textViewMalwareDescription = resultsRowMalware.findViewById(R.id.malwareDescription);
            TextView textViewMalwarePackageFilename = resultsRowMalware.findViewById(R.id.malwarePackage);
            Button buttonRemove = resultsRowMalware.findViewById(R.id.buttonRemove);
            Button buttonIgnore = resultsRowMalware.findViewById(R.id.buttonIgnore);

            // get the values from the JSON bag and set the views
            Integer malwareID = malwareBag.getAsJsonPrimitive("id").getAsInt();
            String malwareThreatLevel = malwareBag.getAsJsonPrimitive("threatLevel").getAsString();
            String malwareType = malwareBag.getAsJsonPrimitive("malwareType").getAsString();
            String threat = malwareBag.getAsJsonPrimitive("threat").getAsString();
            String description = malwareBag.getAsJsonPrimitive("description").getAsString();
            String malwarePackage = malwareBag.getAsJsonPrimitive("package").getAsString();
            String filename = malwareBag.getAsJsonPrimitive("filename").getAsString();
            String fullpath = malwareBag.getAsJsonPrimitive("fullpath").getAsString();
            String detectionType = malwareBag.getAsJsonPrimitive("detectionType").getAsString();

            textViewMalwareTitle.setText(malwareType + " detected");
            textViewMalwareName.setText(threat);
            textViewMalwareDescription.setText(description);
            // Entries with detectionType "appSearch" name an installed package and are removed by
            // uninstalling it; any other detection type is treated as a file, removed by deleting
            // fullpath after a confirmation dialog.
            if (detectionType.equals("appSearch")) {
                // package based search
                textViewMalwarePackageFilename.setText("Package name: " + malwarePackage);
                buttonRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The system uninstaller asks the user to confirm; with
                        // EXTRA_RETURN_RESULT set it reports back through onActivityResult under
                        // request code 10005, and only RESULT_OK there removes the entry.
                        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                        intent.setData(Uri.parse("package:" + malwarePackage));
                        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                        // The result callback carries nothing about which row started it, so the
                        // id and level are stored in fields before launch.
                        threatIDToDelete = malwareID;
                        threatLevelToDelete = malwareThreatLevel;
                        startActivityForResult(intent,10005);
                    }
                });

            } else {
                // filesystem based search
                textViewMalwarePackageFilename.setText("Filename: " + filename);
                buttonRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            //Make an alert builder, and set view.
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanResultsActivity.this, R.style.AlertDialogTheme);

                            builder.setTitle("Delete File");
                            builder.setMessage("Are you sure you want to delete?");

                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Logger.info("YES clicked");
                                    try {
                                        File fileToDelete = new File(fullpath);
                                        // delete reports failure by returning false; a file that
                                        // is still there keeps its entry and shows the error.
                                        if (!fileToDelete.delete() && fileToDelete.exists()) {
                                            throw new IOException("File not deleted");
                                        }
                                        // Reached when delete succeeded or the file no longer
                                        // exists, for example when it was removed outside the app,
                                        // so the entry is dropped from the results either way.
                                        removeItem(malwareID, malwareThreatLevel);
                                    } catch (Exception e) {
                                        Logger.error("Failed to delete the file: " + fullpath);
                                        Logger.error(e);
                                        Toast.makeText(ScanResultsActivity.this, "Error: Failed to delete the file", Toast.LENGTH_LONG).show();
                                    } finally {
                                        // close the dialog box
                                        dialog.dismiss();
                                    }
                                }
                            });

                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Logger.info("NO clicked");
                                    // close the dialog box
                                    dialog.dismiss();
                                }
                            });
                            //Create an alertdialog from the builder, and show it.
                            AlertDialog dialogAlertDeleteFile = builder.create();
                            // show must come before findViewById on the dialog, since the message
                            // view is created when the dialog is first shown; looked up earlier it
                            // would be null.
                            dialogAlertDeleteFile.show();

                            // update styles
                            TextView textView = dialogAlertDeleteFile.findViewById(android.R.id.message);
                            // Typeface and line spacing are applied to the built-in message view
                            // after showing; the same steps repeat for every dialog in this
                            // activity.
                            textView.setTypeface(ResourcesCompat.getFont(ScanResultsActivity.this, R.font.lausanne400));
                            textView.setLineSpacing(0, 1.2f);
                        } catch (WindowManager.BadTokenException e) {  // runs if activity has ended
                            Logger.error("Cannot display alert, activity has been destroyed");
                            Logger.error(e);
                        }
                    }
                });
            }
            // Ignoring works for both package and file entries: after confirmation the full entry
            // is appended to the stored ignored list and ignoreItem then flags it in the results.
            buttonIgnore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //Make an alert builder, and set view.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ScanResultsActivity.this, R.style.AlertDialogTheme);

                        builder.setTitle("Ignore");
                        builder.setMessage("Are you sure you want to ignore this issue?");
                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.info("YES clicked");
                                try {
                                    // add the json bag to the Ignored Threats List in SharedPreferences
                                    SharedPreferences sharedPreferences = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
                                    // The ignored list is kept as a JSON array string; an absent
                                    // key yields an empty string, which is replaced by "[]" so the
                                    // parse below always gets an array.
                                    String ignoredThreatsListJSON = sharedPreferences.getString("IgnoredThreatsList", "");

                                    // if blank, make into blank JSON array
                                    if (ignoredThreatsListJSON.equals("")) {
                                        JsonArray blankArray = new JsonArray();
                                        ignoredThreatsListJSON = blankArray.toString();
                                    }

                                    JsonParser parser = new JsonParser();  // create parser instance
                                    JsonArray ignoredThreatsBag = parser.parse(ignoredThreatsListJSON).getAsJsonArray();
                                    // The entry is stored as it was shown, before ignoreItem marks
                                    // it, because ignoreItem works on a fresh parse of
                                    // resultsJsonString rather than on this object.
                                    ignoredThreatsBag.add(malwareBag);
                                    String ignoredThreatsListJSONUpdated = ignoredThreatsBag.toString();
                                    SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                                    prefsEditor.putString("IgnoredThreatsList", ignoredThreatsListJSONUpdated);
                                    // commit writes synchronously, so the ignored list is saved
                                    // before ignoreItem rebuilds the page; a failure anywhere
                                    // above skips ignoreItem and shows the error toast instead.
                                    prefsEditor.commit();  // save the changes

                                    // mark the item as ignored in the results list
                                    ignoreItem(malwareID, malwareThreatLevel);
                                } catch (Exception e) {
                                    Logger.error("Failed to ignore the threat: " + malwareID);
                                    Logger.error(e);
                                    Toast.makeText(ScanResultsActivity.this, "Error: There was a problem ignoring this threat", Toast.LENGTH_LONG).show();
                                } finally {
                                    // close the dialog box
                                    dialog.dismiss();
                                }
                            }
                        });
                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.info("NO clicked");
                                // close the dialog box
                                dialog.dismiss();
                            }
                        });
                        //Create an alertdialog from the builder, and show it.
                        AlertDialog dialogAlertIgnoreItem = builder.create();
                        dialogAlertIgnoreItem.show();

                        // update styles
                        TextView textView = dialogAlertIgnoreItem.findViewById(android.R.id.message);
                        textView.setTypeface(ResourcesCompat.getFont(ScanResultsActivity.this, R.font.lausanne400));
                        textView.setLineSpacing(0, 1.2f);
                    } catch (WindowManager.BadTokenException e) {  // runs if activity has ended
                        Logger.error("Cannot display alert, activity has been destroyed");
                        Logger.error(e);
                    }
                }
            });

            // set row view background colour
            if (malwareThreatLevel.equals("high")) {
                malwareCL.setBackgroundResource(R.drawable.results_row_red);
            } else {
                malwareCL.setBackgroundResource(R.drawable.results_row_orange);
            }

            // add the row view to the results list
            resultsLinearLayout.addView(resultsRowMalware);
        } catch (Exception e) {  // broken row bag
            Logger.error("Failed to create the row: " + malwareBag);
            Logger.error(e);
        }
    }

    /**
     * Appends one passed-check row with the given title and text; it has no buttons, so nothing in
     * it is tied to an entry.
     */
    private void addResultsRowClear(String checkName, String checkDescription) {
        // add "passed" results rows
        LayoutInflater layoutInflater = LayoutInflater.from(ScanResultsActivity.this);
        View resultsRowClear = layoutInflater.inflate(R.layout.scan_results_row_clear, resultsLinearLayout, false);
        TextView textViewCheckName = resultsRowClear.findViewById(R.id.checkName);
        TextView textViewCheckDescription = resultsRowClear.findViewById(R.id.checkDescription);
        textViewCheckName.setText(checkName);
        textViewCheckDescription.setText(checkDescription);
        resultsLinearLayout.addView(resultsRowClear);
    }

    /**
     * Offers scheduled scans. The button reads the current pro flag at tap time, not the premium
     * value in the results document, so a user who upgraded after the scan goes straight to the
     * schedule screen.
     */
    private void addResultsRowNoPremium() {
        // allow user to enable schedule scans option

        LayoutInflater layoutInflater = LayoutInflater.from(ScanResultsActivity.this);
        View resultsRowNoPremium = layoutInflater.inflate(R.layout.scan_results_row_nopremium, resultsLinearLayout, false);
        Button buttonFixPremium = resultsRowNoPremium.findViewById(R.id.buttonFixPremium);
        buttonFixPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // determine if pro user or not, send appropriately
                Boolean premiumUser = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE).getBoolean("ProUser", false);
                if (premiumUser) {
                    Intent startAutoScanScheduleActivity = new Intent(ScanResultsActivity.this, AutoScanActivity.class);
                    startActivity(startAutoScanScheduleActivity);
                } else {
                    Intent startUpgradeAutoscan = new Intent(ScanResultsActivity.this, UpgradeAutoScanActivity.class);
                    startActivity(startUpgradeAutoscan);
                }
            }
        });
        resultsLinearLayout.addView(resultsRowNoPremium);
    }

    /**
     * Adds the rooted-device row with an info dialog and an ignore action; buildResultsPage calls
     * it only when root was found and not ignored.
     */
    private void addResultsRowRooted() {
        // create the results row for rooted devices
        LayoutInflater layoutInflater = LayoutInflater.from(ScanResultsActivity.this);
        View resultsRowRooted = layoutInflater.inflate(R.layout.scan_results_row_rooted, resultsLinearLayout, false);
        Button buttonInfoRoot = resultsRowRooted.findViewById(R.id.buttonInfoRoot);
        Button buttonIgnoreRoot = resultsRowRooted.findViewById(R.id.buttonIgnoreRoot);

        buttonInfoRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //Make an alert builder, and set view.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanResultsActivity.this, R.style.AlertDialogTheme);

                    // add the title and body message
                    builder.setTitle("Android Rooting");
                    builder.setMessage("We are unable to un-root your device for you as rooting methods vary depending on the device.\n\nTo un-root, please search online for the un-root method for your device.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // close the dialog box
                            dialog.dismiss();
                        }
                    });

                    //Create an alertdialog from the builder, and show it.
                    AlertDialog dialogAlertAndroidRooting = builder.create();
                    dialogAlertAndroidRooting.show();

                    // update styles
                    TextView textView = dialogAlertAndroidRooting.findViewById(android.R.id.message);
                    textView.setTypeface(ResourcesCompat.getFont(ScanResultsActivity.this, R.font.lausanne400));
                    textView.setLineSpacing(0, 1.2f);
                } catch (WindowManager.BadTokenException e) {  // runs if activity has ended
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(e);
                }
            }
        });

        buttonIgnoreRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //Make an alert builder, and set view.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanResultsActivity.this, R.style.AlertDialogTheme);

                    // add the title and body message
                    builder.setTitle("Ignore");
                    builder.setMessage("Are you sure you want to ignore this issue?");
                    // Confirming saves the IsRootIgnored flag first, then ignoreRoot rewrites the
                    // results so the rebuilt page counts root as ignored.
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.info("YES clicked");
                            SharedPreferences sharedPreferences = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

                            // update the shared preference
                            prefsEditor.putBoolean("IsRootIgnored", true);
                            // commit is synchronous, so the flag is saved before the page is
                            // rebuilt.
                            prefsEditor.commit();  // save the changes

                            // mark root as ignored in the results
                            ignoreRoot();

                            // close the dialog box
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.info("NO clicked");
                            // close the dialog box
                            dialog.dismiss();
                        }
                    });
                    //Create an alertdialog from the builder, and show it.
                    AlertDialog dialogAlertIgnoreRooted = builder.create();
                    dialogAlertIgnoreRooted.show();

                    // update styles
                    TextView textView = dialogAlertIgnoreRooted.findViewById(android.R.id.message);
                    textView.setTypeface(ResourcesCompat.getFont(ScanResultsActivity.this, R.font.lausanne400));
                    textView.setLineSpacing(0, 1.2f);
                } catch (WindowManager.BadTokenException e) {  // runs if activity has ended
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(e);
                }
            }
        });

        // Added after the medium rows and before the clear rows, following its call position in
        // buildResultsPage.
        resultsLinearLayout.addView(resultsRowRooted);

    }

    /**
     * Drops every entry with the given id from the stored results, lowers the count for the given
     * level, saves the document and redraws. It starts from resultsJsonString, not from the views,
     * so the redrawn page reflects exactly what was saved.
     */
    private void removeItem(Integer id, String threatLevel) {
        Logger.info("JSON String before remove: " + resultsJsonString);

        try {
            // init vars
            JsonParser parser = new JsonParser();  // create parser instance
            JsonObject resultsObject = parser.parse(resultsJsonString).getAsJsonObject();  // object from json parser
            JsonArray filteredList = resultsObject.get("threatDetectionList").getAsJsonArray();
            Integer updatedHighCount = resultsObject.get("threatCountHigh").getAsInt();
            Integer updatedMedCount = resultsObject.get("threatCountMed").getAsInt();

            // filter the list removing all items matching the id
            for (int i = 0; i < filteredList.size(); i++) {
                JsonObject currentMalwareBag = filteredList.get(i).getAsJsonObject();
                Integer currentId = currentMalwareBag.getAsJsonPrimitive("id").getAsInt();
                // More than one entry can share an id; each match goes, and the index steps back
                // so the entry that moves into this place is checked too.
                if (currentId.equals(id)) {
                    filteredList.remove(i);
                    i--;
                }
            }

            // update the threat counts
            if (threatLevel.equals("high")) {
                updatedHighCount = updatedHighCount -1;
            } else if (threatLevel.equals("med")) {
                updatedMedCount = updatedMedCount -1;
            }

            // build the JSON String again with the filtered list and updated counts
            resultsObject.add("threatDetectionList", filteredList);
            resultsObject.addProperty("threatCountHigh", updatedHighCount);
            resultsObject.addProperty("threatCountMed", updatedMedCount);
            resultsJsonString = resultsObject.toString();

            // save the updated String to Shared Preferences
            Logger.info("JSON String after remove: " + resultsJsonString);
            SharedPreferences sharedPreferences = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putString("ResultsJSON", resultsJsonString);
            // Saving before the redraw means a recreated activity reads the edited results from
            // preferences in onCreate.
            prefsEditor.commit();

            // refresh the view
            resultsLinearLayout.removeAllViews();
            buildResultsPage(resultsJsonString);
        } catch (Exception e) {
            Logger.error("Error removing item from JSON: " + id);
            Logger.error(e);

            // can't do anything, fall back to refreshing the scan
            Intent reset = new Intent(ScanResultsActivity.this, ScanProgressActivity.class);
            startActivity(reset);
            finish();
        }
    }

    /**
     * Same flow as removeItem, except that matching entries stay in the list with isIgnored set
     * true; the next build counts them as ignored and shows no row for them.
     */
    private void ignoreItem(Integer id, String threatLevel) {
        Logger.info("JSON String before ignore: " + resultsJsonString);

        try {
            // init vars
            JsonParser parser = new JsonParser();  // create parser instance
            JsonObject resultsObject = parser.parse(resultsJsonString).getAsJsonObject();  // object from json parser
            JsonArray filteredList = resultsObject.get("threatDetectionList").getAsJsonArray();
            Integer updatedHighCount = resultsObject.get("threatCountHigh").getAsInt();
            Integer updatedMedCount = resultsObject.get("threatCountMed").getAsInt();

            // mark all items matching the id as ignored
            for (int i = 0; i < filteredList.size(); i++) {
                JsonObject currentMalwareBag = filteredList.get(i).getAsJsonObject();
                Integer currentId = currentMalwareBag.getAsJsonPrimitive("id").getAsInt();
                if (currentId.equals(id)) {
                    // addProperty overwrites an existing isIgnored value, and set writes the same
                    // object back to its index; every entry with the id is marked, not only the
                    // first.
                    currentMalwareBag.addProperty("isIgnored", true);
                    filteredList.set(i, currentMalwareBag);
                }
            }

            // update the threat counts
            if (threatLevel.equals("high")) {
                updatedHighCount = updatedHighCount -1;
            } else if (threatLevel.equals("med")) {
                updatedMedCount = updatedMedCount -1;
            }

            // build the JSON String again with the updated list and counts
            resultsObject.add("threatDetectionList", filteredList);
            resultsObject.addProperty("threatCountHigh", updatedHighCount);
            resultsObject.addProperty("threatCountMed", updatedMedCount);
            resultsJsonString = resultsObject.toString();

            // save the updated String to Shared Preferences
            Logger.info("JSON String after ignore: " + resultsJsonString);
            SharedPreferences sharedPreferences = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putString("ResultsJSON", resultsJsonString);
            prefsEditor.commit();

            // refresh the view
            resultsLinearLayout.removeAllViews();
            buildResultsPage(resultsJsonString);
        } catch (Exception e) {
            Logger.error("Error ignoring item: " + id);
            Logger.error(e);

            // can't do anything, fall back to refreshing the scan
            Intent reset = new Intent(ScanResultsActivity.this, ScanProgressActivity.class);
            startActivity(reset);
            finish();
        }
    }

    /**
     * Marks root as ignored and subtracts one from threatCountMed, so root is counted among medium
     * threats in the stored totals, then saves and redraws like removeItem. The rebuilt page shows
     * no rooted row and adds one to the ignored total, and because rootFound stays true it shows
     * no "No root detected" row either.
     */
    private void ignoreRoot() {
        Logger.info("JSON String before root ignore: " + resultsJsonString);

        try {
            // init vars
            JsonParser parser = new JsonParser();  // create parser instance
            JsonObject resultsObject = parser.parse(resultsJsonString).getAsJsonObject();  // object from json parser
            Integer updatedMedCount = resultsObject.get("threatCountMed").getAsInt();

            // decrement the threat count
            updatedMedCount = updatedMedCount -1;

            // build the JSON String again with root ignored and the updated med count
            resultsObject.addProperty("rootIgnored", true);
            resultsObject.addProperty("threatCountMed", updatedMedCount);
            resultsJsonString = resultsObject.toString();

            // save the updated String to Shared Preferences
            Logger.info("JSON String after root ignore: " + resultsJsonString);
            SharedPreferences sharedPreferences = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putString("ResultsJSON", resultsJsonString);
            prefsEditor.commit();

            // refresh the view
            resultsLinearLayout.removeAllViews();
            buildResultsPage(resultsJsonString);
        } catch (Exception e) {
            Logger.error("Error ignoring root");
            Logger.error(e);

            // can't do anything, fall back to refreshing the scan
            Intent reset = new Intent(ScanResultsActivity.this, ScanProgressActivity.class);
            startActivity(reset);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the uninstall launched from a package row uses request code 10005; other results
        // reach the superclass and are otherwise not handled here.
        if (requestCode == 10005) {
            if (resultCode == RESULT_OK) {
                Logger.info("onActivityResult: user accepted the uninstall");
                // Uses the id and level stored when Remove was tapped; the entry leaves the
                // results only after the system reports a successful uninstall.
                removeItem(threatIDToDelete, threatLevelToDelete);
            } else if (resultCode == RESULT_CANCELED) {
                Logger.info("onActivityResult: user cancelled the uninstall");
            } else if (resultCode == RESULT_FIRST_USER) {
                Logger.info("onActivityResult: failed to uninstall");
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receiver registered in onCreate is released here, so each creation's registration is
        // matched by one unregister.
        super.onDestroy();
        //unregister the broadcast receiver
        unregisterReceiver(finishAlert);
    }

    /**
     * Sets the status bar to the given color. The translucent flag is cleared and the
     * draws-system-bar-backgrounds flag added because setStatusBarColor only takes effect when the
     * window draws the bar background itself and the bar is not translucent.
     */
    private void changeStatusBarColor(int color) {
        // update the color of the status bar
        Window window = this.getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(color);
    }

    /**
     * Starts the screen for the chosen drawer item, then closes the drawer for every item,
     * including ids that match no branch; returning true shows the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // handle nav drawer actions

        int id = item.getItemId();
        // Read on each tap, so the three gated items always use the current pro flag.
        Boolean premiumUser = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE).getBoolean("ProUser", false);

        if (id == R.id.nav_dashboard) {
            Intent intent = new Intent(this, MainActivity.class);
            // With CLEAR_TOP, if the dashboard is already in the task, every activity above it,
            // this one included, is finished and the existing dashboard is brought forward instead
            // of a second copy being started.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // replace primary activity
            startActivity(intent);
        } else if (id == R.id.nav_privacy) {
            // start a privacy check activity
            Intent startPrivacyCheckActivity = new Intent(ScanResultsActivity.this, PermsCheckActivity.class);
            startActivity(startPrivacyCheckActivity);

        } else if (id == R.id.nav_security) {
            // start a security audit activity
            Intent startAuditActivity = new Intent(ScanResultsActivity.this, SecurityAuditActivity.class);
            startActivity(startAuditActivity);

        } else if (id == R.id.nav_scheduled) {
            // determine if pro user or not, send appropriately
            if (premiumUser) {
                Intent startScheduledActivity = new Intent(ScanResultsActivity.this, AutoScanActivity.class);
                startActivity(startScheduledActivity);
            } else {
                Intent startUpgradeActivity = new Intent(ScanResultsActivity.this, UpgradeAutoScanActivity.class);
                startActivity(startUpgradeActivity);
            }

        } else if (id == R.id.nav_theft) {
            // determine if pro user or not, send appropriately
            if (premiumUser) {
                Intent startAntiTheftActivity = new Intent(ScanResultsActivity.this, AntiTheftActivity.class);
                startActivity(startAntiTheftActivity);
            } else {
                Intent startUpgradeAntiTheft = new Intent(ScanResultsActivity.this, UpgradeAntiTheftActivity.class);
                startActivity(startUpgradeAntiTheft);
            }

        } else if (id == R.id.nav_pwned) {
            // determine if pro user or not, send appropriately
            if (premiumUser) {
                Intent startAccountBreachActivity = new Intent(ScanResultsActivity.this, PwnedCheckActivity.class);
                startActivity(startAccountBreachActivity);
            } else {
                Intent startUpgradeActivity = new Intent(ScanResultsActivity.this, UpgradePwnedCheckActivity.class);
                startActivity(startUpgradeActivity);
            }

        } else if (id == R.id.nav_help) {
            // open the website in a browser
            try {
                // If no app can handle the view intent, startActivity throws and the error dialog
                // below is shown instead.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-site.example/support/"));
                startActivity(browserIntent);
            } catch (Exception e) {
                Logger.error("Error launching support page in browser");
                Logger.error(e);

                try {
                    // error
                    //Make an alert builder, and set view.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanResultsActivity.this, R.style.AlertDialogTheme);

                    // add the title and body message
                    builder.setTitle("Error");
                    builder.setMessage("Unable to open support website. Please visit vendor-site.example/support in your browser instead.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // close the dialog box
                            dialog.dismiss();
                        }
                    });

                    //Create an alertdialog from the builder, and show it.
                    AlertDialog dialogAlertSupport = builder.create();
                    // The dialog closes only through its OK button, not by a tap outside it.
                    dialogAlertSupport.setCanceledOnTouchOutside(false);
                    dialogAlertSupport.show();

                    // update styles
                    TextView textView = dialogAlertSupport.findViewById(android.R.id.message);
                    textView.setTypeface(ResourcesCompat.getFont(this, R.font.lausanne400));
                    textView.setLineSpacing(0, 1.2f);
                } catch (WindowManager.BadTokenException e2) {  // runs if activity has ended
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(e2);
                }
            }
        } else if (id == R.id.nav_about) {
            // open the about page
            Intent aboutActivityIntent = new Intent(this, AboutActivity.class);
            startActivity(aboutActivityIntent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);  // close the drawer
        return true;
    }
}
