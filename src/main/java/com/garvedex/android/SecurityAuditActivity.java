/*
 * Runs a set of device security checks off the main thread and shows one result row per check,
 * plus a summary banner whose colour follows the results. Each onResume shows a spinner and starts
 * a fresh securityAudit task. Its doInBackground fills an OutputWrapper with five booleans from
 * the check methods. Its onPostExecute hides the spinner, paints the rows, and wires a settings
 * button for each insecure row. The banner, toolbar and status bar start green, and any failing
 * check turns them orange, including the asynchronous SafetyNet verify-apps query used on Android
 * 8 and later in place of the unknown-sources check. The navigation drawer opens other screens,
 * choosing full or upgrade screens from a stored ProUser flag.
 */
package com.garvedex.android;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.tinylog.Logger;

/**
 * Activity that hosts the audit screen and also acts as the drawer's item listener, so
 * onNavigationItemSelected below receives every drawer click.
 */
public class SecurityAuditActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Spinner shown while the audit runs. It is looked up in onResume rather than onCreate and is
     * only read by onPostExecute, which always runs after the onResume that started the task.
     */
    private ProgressBar progressBar;
    /**
     * Kept as a field because onPostExecute and the asynchronous SafetyNet listener both recolour
     * it long after onCreate has returned.
     */
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before any findViewById call below, or those lookups return
        // null.
        setContentView(R.layout.security_audit_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Logger.info("System Adviser page loaded");

        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation icon to the drawer. It is registered as a
        // drawer listener so the icon animates with the drawer, and syncState aligns the icon with
        // the drawer's current open or closed state.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Passing null removes the default tint, so the menu icons keep their own colours, which
        // is what makes the locked and unlocked icon variants set in onResume tell apart.
        navigationView.setItemIconTintList(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume shows the spinner again because a new audit starts below and only its
        // onPostExecute hides it.
        progressBar = findViewById(R.id.progressBarSecurity);
        progressBar.setVisibility(View.VISIBLE);

        SharedPreferences certoPrefs = this.getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
        // Read on every resume, so a change to the ProUser flag made on another screen shows up as
        // soon as the user returns. A missing key counts as not pro.
        Boolean proVersion = certoPrefs.getBoolean("ProUser", false);

        if (proVersion) {
            NavigationView navigationView = findViewById(R.id.nav_view);
            // Menu items are addressed by position, so positions 3, 4 and 5 must stay the
            // scheduled, anti-theft and pwned entries in the drawer menu; reordering the menu
            // would put these icons on the wrong items.
            navigationView.getMenu().getItem(3).setIcon(R.drawable.vd_dashboard_auto);
            navigationView.getMenu().getItem(4).setIcon(R.drawable.vd_dashboard_theft);
            navigationView.getMenu().getItem(5).setIcon(R.drawable.vd_dashboard_pwned);
        } else {
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.getMenu().getItem(3).setIcon(R.drawable.vd_dashboard_auto_locked);
            navigationView.getMenu().getItem(4).setIcon(R.drawable.vd_dashboard_theft_locked);
            navigationView.getMenu().getItem(5).setIcon(R.drawable.vd_dashboard_pwned_locked);
        }

        // An AsyncTask instance can be executed only once, so each resume creates a new one. Every
        // return to the screen reruns all checks and repaints every row.
        new securityAudit().execute();
    }

    /**
     * Carries the check results from the worker thread to onPostExecute. Fields default to false,
     * and checkUnknownSrcResult stays false on Android 8 and later because doInBackground never
     * sets it there.
     */
    public class OutputWrapper {
        public boolean checkRootResult;
        public boolean checkPasscodeResult;
        public boolean checkDevModeResult;
        public boolean checkEncryptionResult;
        public boolean checkUnknownSrcResult;
    }

    /**
     * Runs the checks on a background thread and applies the results to the views on the main
     * thread. It is an inner class, so it reaches the activity's views, toolbar and check methods
     * directly.
     */
    public class securityAudit extends AsyncTask<Void, Void, OutputWrapper> {

        @Override
        protected OutputWrapper doInBackground(Void... unused) {
            OutputWrapper wrapper = new OutputWrapper();

            // Emulators are never reported as rooted, and checkRoot is skipped entirely on them.
            // For example, a build whose HARDWARE contains "ranchu" yields a false root result
            // without running any root check.
            if (isEmulator()) {
                wrapper.checkRootResult = false;
            } else if (checkRoot()) {
                wrapper.checkRootResult = true;
            } else {
                wrapper.checkRootResult = false;
            }

            if (checkPasscode()) {
                wrapper.checkPasscodeResult = true;
            } else {
                wrapper.checkPasscodeResult = false;
            }

            if (checkDevMode()) {
                wrapper.checkDevModeResult = true;
            } else {
                wrapper.checkDevModeResult = false;
            }

            if (checkEncryption()) {
                wrapper.checkEncryptionResult = true;
            } else {
                wrapper.checkEncryptionResult = false;
            }

            // INSTALL_NON_MARKET_APPS is only read below Android 8. On newer versions the matching
            // row is filled by checkPlayProtect instead.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                if (checkUnknownSrc()) {
                    wrapper.checkUnknownSrcResult = true;
                } else {
                    wrapper.checkUnknownSrcResult = false;
                }
            }

            return wrapper;
        }

        @Override
        protected void onPostExecute(OutputWrapper result) {
            progressBar.setVisibility(View.GONE);

            ConstraintLayout root_cl = findViewById(R.id.rooted_container);
            ConstraintLayout passcode_cl = findViewById(R.id.passcode_container);
            ConstraintLayout crypto_cl = findViewById(R.id.encrypted_container);
            ConstraintLayout unknown_src_cl = findViewById(R.id.playprot_container);
            ConstraintLayout devmode_cl = findViewById(R.id.dev_container);

            ConstraintLayout securitystatus_cl = findViewById(R.id.security_audit_status_area);
            ImageView securitystatus_iv = findViewById(R.id.security_audit_status_image);
            TextView securitystatus_tv = findViewById(R.id.security_audit_status_text);

            // Colours are resolved once here and reused by every branch below, so a failing row
            // and the toolbar use the same orange.
            int greenColor = ContextCompat.getColor(getApplicationContext(), R.color.certoGreen);
            int orangeColor = ContextCompat.getColor(getApplicationContext(), R.color.certoOrange);

            //start with certoGreen, change if insecure setting detected
            securitystatus_cl.setBackgroundResource(R.drawable.top_area_green);
            securitystatus_iv.setImageResource(R.drawable.vd_general_tick);
            securitystatus_tv.setText("Your settings are secure");

            // Resetting to green on every run is what lets the screen recover after the user fixes
            // a setting and returns, because onResume reruns the whole audit.
            toolbar.setBackgroundColor(greenColor);
            changeStatusBarColor(greenColor);

            //on Android 8+ the container shows the Play Protect status instead of Unknown Sources
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // The query returns at once and its listener runs later on the main thread. Its
                // outcome can therefore only add orange after this method has finished and never
                // turns the banner green.
                checkPlayProtect();
            }

            TextView rooted_container_title = findViewById(R.id.rooted_container_title);
            TextView rooted_container_text = findViewById(R.id.rooted_container_text);
            Button rooted_container_button = findViewById(R.id.rooted_container_button);

            // The rooted row is orange and shows a button that only opens an explanatory dialog,
            // since no settings page is launched for this case.
            if (result.checkRootResult) {
                root_cl.setBackgroundResource(R.drawable.results_row_orange);
                rooted_container_title.setText("Device is rooted");
                rooted_container_text.setText("Rooting removes important security restrictions from your device and allows files to be modified that would normally be protected. This makes your device more vulnerable to malware.");
                rooted_container_button.setVisibility(View.VISIBLE);
                // setOnClickListener replaces any listener from an earlier run. The green branch
                // hides the button instead of clearing its listener.
                rooted_container_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // The dialog is themed and built fresh on each click, so nothing is
                            // held between clicks.
                            AlertDialog.Builder builder = new AlertDialog.Builder(SecurityAuditActivity.this, R.style.AlertDialogTheme);
                            builder.setTitle("Android Rooting");
                            builder.setMessage("We are unable to un-root your device for you as rooting methods vary depending on the device.\n\nTo un-root, please search online for the un-root method for your device.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();

                            // The message view exists only once the dialog has been shown, which
                            // is why the font and 1.2 line spacing are applied after show().
                            TextView dialogmessage = alert.findViewById(android.R.id.message);
                            Typeface lausanne400 = ResourcesCompat.getFont(SecurityAuditActivity.this, R.font.lausanne400);
                            dialogmessage.setTypeface(lausanne400);
                            dialogmessage.setLineSpacing(0, 1.2f);
                        } catch (WindowManager.BadTokenException e) {
                            Logger.error("Cannot display alert, activity has been destroyed");
                            Logger.error(e);
                        }
                    }
                });

                // Marks the whole screen as insecure. The passcode, developer, encryption and
                // unknown-source branches repeat this same block.
                securitystatus_cl.setBackgroundResource(R.drawable.top_area_orange);
                securitystatus_iv.setImageResource(R.drawable.vd_general_exclamation);
                securitystatus_tv.setText("Insecure settings detected");

                toolbar.setBackgroundColor(orangeColor);
                changeStatusBarColor(orangeColor);
            } else {
                // Not rooted, or running on an emulator as decided in doInBackground.
                root_cl.setBackgroundResource(R.drawable.results_row_green);
                rooted_container_title.setText("Not rooted");
                rooted_container_text.setText("Your device is not rooted. Rooting can make your device more vulnerable to malicious apps.");
                rooted_container_button.setVisibility(View.GONE);
            }

            TextView passcode_container_title = findViewById(R.id.passcode_container_title);
            TextView passcode_container_text = findViewById(R.id.passcode_container_text);
            Button passcode_container_button = findViewById(R.id.passcode_container_button);

            // Unlike root, a true flag here is the secure case, so the green branch comes first.
            if (result.checkPasscodeResult) {
                passcode_cl.setBackgroundResource(R.drawable.results_row_green);
                passcode_container_title.setText("PIN, Pattern or Password");
                passcode_container_text.setText("Your device is protected with a PIN, Pattern or Password. This helps prevent unauthorized access.");
                passcode_container_button.setVisibility(View.GONE);
            } else {
                passcode_cl.setBackgroundResource(R.drawable.results_row_orange);
                passcode_container_title.setText("PIN, Pattern or Password");
                passcode_container_text.setText("Your device does not have a PIN, Pattern or Password. This means someone could gain unauthorized access to your device.");
                passcode_container_button.setVisibility(View.VISIBLE);
                passcode_container_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SecurityAuditActivity.this, R.style.AlertDialogTheme);
                            builder.setTitle("Device Settings");
                            builder.setMessage("Vantor cannot make this change automatically. You will now leave the app and be taken to your device\u2019s settings page to make this change.");
                            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The dialog is dismissed before leaving the app so it is not
                                    // still showing when the user comes back.
                                    dialog.dismiss();

                                    try {
                                        // Opens the system screen for choosing a new screen lock.
                                        // If no activity handles it, the general settings screen
                                        // opens instead.
                                        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Logger.error("Error opening specific settings page, opening main settings page instead");
                                        Logger.error(e);
                                        // The fallback is launched without its own catch, so it
                                        // relies on the general settings screen being present.
                                        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                                    }
                                }
                            });
                            builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();

                            TextView dialogmessage = alert.findViewById(android.R.id.message);
                            Typeface lausanne400 = ResourcesCompat.getFont(SecurityAuditActivity.this, R.font.lausanne400);
                            dialogmessage.setTypeface(lausanne400);
                            dialogmessage.setLineSpacing(0, 1.2f);
                        } catch (WindowManager.BadTokenException e) {
                            Logger.error("Cannot display alert, activity has been destroyed");
                            Logger.error(e);
                        }
                    }
                });

                securitystatus_cl.setBackgroundResource(R.drawable.top_area_orange);
                securitystatus_iv.setImageResource(R.drawable.vd_general_exclamation);
                securitystatus_tv.setText("Insecure settings detected");

                toolbar.setBackgroundColor(orangeColor);
                changeStatusBarColor(orangeColor);
            }

            TextView dev_container_title = findViewById(R.id.dev_container_title);
            TextView dev_container_text = findViewById(R.id.dev_container_text);
            Button dev_container_button = findViewById(R.id.dev_container_button);

            // A true flag means developer options are on, the insecure case, so this row turns
            // orange.
            if (result.checkDevModeResult) {
                devmode_cl.setBackgroundResource(R.drawable.results_row_orange);
                dev_container_title.setText("Developer options");
                dev_container_text.setText("Developer options are turned on. We recommend turning this off unless you are a developer as some features could be exploited for malicious purposes.");
                dev_container_button.setVisibility(View.VISIBLE);
                dev_container_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SecurityAuditActivity.this, R.style.AlertDialogTheme);
                            builder.setTitle("Device Settings");
                            builder.setMessage("Vantor cannot make this change automatically. You will now leave the app and be taken to your device\u2019s settings page to make this change.");
                            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    try {
                                        // Opens the developer options page directly, falling back
                                        // to the top-level settings screen when the device has no
                                        // handler for it.
                                        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                                    } catch (ActivityNotFoundException e) {
                                        Logger.error("Error opening specific settings page, opening main settings page instead");
                                        Logger.error(e);
                                        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                                    }
                                }
                            });
                            builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();

                            TextView dialogmessage = alert.findViewById(android.R.id.message);
                            Typeface lausanne400 = ResourcesCompat.getFont(SecurityAuditActivity.this, R.font.lausanne400);
                            dialogmessage.setTypeface(lausanne400);
                            dialogmessage.setLineSpacing(0, 1.2f);
                        } catch (WindowManager.BadTokenException e) {
                            Logger.error("Cannot display alert, activity has been destroyed");
                            Logger.error(e);
                        }
                    }
                });

                securitystatus_cl.setBackgroundResource(R.drawable.top_area_orange);
                securitystatus_iv.setImageResource(R.drawable.vd_general_exclamation);
                securitystatus_tv.setText("Insecure settings detected");

                toolbar.setBackgroundColor(orangeColor);
                changeStatusBarColor(orangeColor);
            } else {
                devmode_cl.setBackgroundResource(R.drawable.results_row_green);
                dev_container_title.setText("Developer options");
                dev_container_text.setText("Developer options are turned off. These options are recommended for advanced users only as some features could be exploited for malicious purposes.");
                dev_container_button.setVisibility(View.GONE);
            }

            TextView encrypted_container_title = findViewById(R.id.encrypted_container_title);
            TextView encrypted_container_text = findViewById(R.id.encrypted_container_text);
            Button encrypted_container_button = findViewById(R.id.encrypted_container_button);

            // True means storage encryption is active in one of the three forms accepted by
            // checkEncryption.
            if (result.checkEncryptionResult) {
                crypto_cl.setBackgroundResource(R.drawable.results_row_green);
                encrypted_container_title.setText("Device encryption");
                encrypted_container_text.setText("Your device is encrypted. Device encryption protects your files and folders from unauthorized access if your device is lost or stolen.");
                encrypted_container_button.setVisibility(View.GONE);
            } else {
                crypto_cl.setBackgroundResource(R.drawable.results_row_orange);
                encrypted_container_title.setText("Device encryption");
                encrypted_container_text.setText("Your device is not encrypted. Device encryption protects your files and folders from unauthorized access if your device is lost or stolen.");
                encrypted_container_button.setVisibility(View.VISIBLE);
                encrypted_container_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SecurityAuditActivity.this, R.style.AlertDialogTheme);
                            builder.setTitle("Device Settings");
                            // The security settings page is the target here because no intent
                            // action is used to jump straight to an encryption toggle.
                            builder.setMessage("Vantor cannot make this change automatically. You will now leave the app and be taken to your device's settings page to make this change.\n\nPlease locate the encryption option and turn it on.");
                            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    try {
                                        // Encryption has no dedicated intent here, so the security
                                        // settings page is opened and the dialog text asks the
                                        // user to find the option.
                                        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                                    } catch (ActivityNotFoundException e) {
                                        Logger.error("Error opening specific settings page, opening main settings page instead");
                                        Logger.error(e);
                                        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                                    }
                                }
                            });
                            builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();

                            TextView dialogmessage = alert.findViewById(android.R.id.message);
                            Typeface lausanne400 = ResourcesCompat.getFont(SecurityAuditActivity.this, R.font.lausanne400);
                            dialogmessage.setTypeface(lausanne400);
                            dialogmessage.setLineSpacing(0, 1.2f);
                        } catch (WindowManager.BadTokenException e) {
                            Logger.error("Cannot display alert, activity has been destroyed");
                            Logger.error(e);
                        }
                    }
                });

                securitystatus_cl.setBackgroundResource(R.drawable.top_area_orange);
                securitystatus_iv.setImageResource(R.drawable.vd_general_exclamation);
                securitystatus_tv.setText("Insecure settings detected");

                toolbar.setBackgroundColor(orangeColor);
                changeStatusBarColor(orangeColor);
            }

            // Only check and display unknown source alert on Android versions before Oreo
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                // The unknown-sources result reuses the playprot_* views. Below Android 8 this
                // block alone fills that row; on newer versions checkPlayProtect fills it instead.
                TextView unknown_src_container_title = findViewById(R.id.playprot_container_title);
                TextView unknown_src_container_text = findViewById(R.id.playprot_container_text);
                Button unknown_src_container_button = findViewById(R.id.playprot_container_button);

                // True means INSTALL_NON_MARKET_APPS read as 1, the insecure case.
                if (result.checkUnknownSrcResult) {
                    unknown_src_cl.setBackgroundResource(R.drawable.results_row_orange);
                    unknown_src_container_title.setText("Apps from unknown sources");
                    unknown_src_container_text.setText("Your device allows installation of apps from sources other than the Google Play Store. This makes your device more vulnerable to malicious apps.");
                    unknown_src_container_button.setVisibility(View.VISIBLE);
                    unknown_src_container_button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(SecurityAuditActivity.this, R.style.AlertDialogTheme);
                                builder.setTitle("Device Settings");
                                builder.setMessage("Vantor cannot make this change automatically. You will now leave the app and be taken to your device's settings page to make this change.\n\nPlease locate the Unknown Sources option and turn it off.");
                                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();

                                        try {
                                            // Below Android 8 the unknown-sources toggle lives
                                            // under security settings, so that page is opened.
                                            startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                                        } catch (ActivityNotFoundException e) {
                                            Logger.error("Error opening specific settings page, opening main settings page instead");
                                            Logger.error(e);
                                            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                                        }
                                    }
                                });
                                builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                                AlertDialog alert = builder.create();
                                alert.show();

                                TextView dialogmessage = alert.findViewById(android.R.id.message);
                                Typeface lausanne400 = ResourcesCompat.getFont(SecurityAuditActivity.this, R.font.lausanne400);
                                dialogmessage.setTypeface(lausanne400);
                                dialogmessage.setLineSpacing(0, 1.2f);
                            } catch (WindowManager.BadTokenException e) {
                                Logger.error("Cannot display alert, activity has been destroyed");
                                Logger.error(e);
                            }
                        }
                    });

                    securitystatus_cl.setBackgroundResource(R.drawable.top_area_orange);
                    securitystatus_iv.setImageResource(R.drawable.vd_general_exclamation);
                    securitystatus_tv.setText("Insecure settings detected");

                    toolbar.setBackgroundColor(orangeColor);
                    changeStatusBarColor(orangeColor);
                } else {
                    // Any value other than 1, including a missing setting read as the default 0,
                    // shows this green row.
                    unknown_src_cl.setBackgroundResource(R.drawable.results_row_green);
                    unknown_src_container_title.setText("Apps from unknown sources");
                    unknown_src_container_text.setText("Only apps downloaded from the Google Play Store can be installed on your device.");
                    unknown_src_container_button.setVisibility(View.GONE);
                }
            }
        }
    }

    //if device has a secure screen lock (PIN, pattern or password)
    private boolean checkPasscode() {
        // isKeyguardSecure is true only for a PIN, pattern or password lock (or a locked SIM), not
        // for swipe or no lock.
        KeyguardManager keyguardManager = (KeyguardManager) this.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);

        if (keyguardManager.isKeyguardSecure()) {
            return true;
        }

        return false;
    }

    //if developer mode is on
    private boolean checkDevMode() {
        // Reads the global developer-options flag with a default of 0 when the setting is absent.
        // Only an exact 1 counts as enabled.
        if (Settings.Global.getInt(getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1) {
            return true;
        }

        return false;
    }

    //check if device is rooted
    static boolean checkRoot() {
        // The || chain stops at the first true result. The process-spawning methods 3 and 4
        // therefore run only when the build-tag and file checks both found nothing.
        return (checkRootMethod1() || checkRootMethod2() || checkRootMethod3() || checkRootMethod4());
    }

    //check if device encrypted
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkEncryption() {
        // getStorageEncryptionStatus reports an int status. Only the three ACTIVE variants count
        // as encrypted; unsupported, inactive and activating all return false.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
        int status = devicePolicyManager.getStorageEncryptionStatus();

        if (status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE ||
                status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY ||
                status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER ) {
            return true;
        }

        return false;
    }

    private boolean checkUnknownSrc() {
        // Read from Settings.Secure through the application context with a default of 0. Only
        // called below Android 8, where this setting is still used.
        int unknownSrcEnabled = Settings.Secure.getInt(getApplicationContext().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);

        if (unknownSrcEnabled == 1) {
            return true;
        }

        return false;
    }

    //check if Google Play Protect is enabled (SafetyNet)
    @TargetApi(Build.VERSION_CODES.O)
    private void checkPlayProtect() {
        // Views are fetched here and declared final so the anonymous listener can use them after
        // this method returns.
        final ConstraintLayout playprot_cl = findViewById(R.id.playprot_container);
        final TextView playprot_container_title = findViewById(R.id.playprot_container_title);
        final TextView playprot_container_text = findViewById(R.id.playprot_container_text);
        final Button playprot_container_button = findViewById(R.id.playprot_container_button);

        // Asks SafetyNet whether app verification is on. The result comes back later on the main
        // thread, after onPostExecute has finished painting the other rows.
        SafetyNet.getClient(this).isVerifyAppsEnabled().addOnCompleteListener(new OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>() {
            @Override
            public void onComplete(@NonNull Task<SafetyNetApi.VerifyAppsUserResponse> task) {
                // On a failed task only an error is logged. The row keeps whatever the layout
                // shows by default, and the banner is left as the other checks set it.
                if (task.isSuccessful()) {
                    SafetyNetApi.VerifyAppsUserResponse result = task.getResult();

                    // A null result is treated like a disabled feature and gives the orange row.
                    if (result != null && result.isVerifyAppsEnabled()) {
                        playprot_cl.setBackgroundResource(R.drawable.results_row_green);
                        playprot_container_title.setText("Google Play Protect");
                        playprot_container_text.setText("Google Play Protect is enabled. This built-in feature checks your device for potentially harmful apps.");
                        playprot_container_button.setVisibility(View.GONE);
                    } else {
                        playprot_cl.setBackgroundResource(R.drawable.results_row_orange);
                        playprot_container_title.setText("Google Play Protect");
                        playprot_container_text.setText("Google Play Protect is disabled. This built-in feature checks your device for potentially harmful apps. We recommend enabling this feature.");
                        playprot_container_button.setVisibility(View.VISIBLE);
                        playprot_container_button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SecurityAuditActivity.this, R.style.AlertDialogTheme);
                                    builder.setTitle("Device Settings");
                                    builder.setMessage("Vantor cannot make this change automatically. You will now leave the app and be taken to your device\u2019s settings page to make this change.");
                                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();

                                            try {
                                                Intent intent = new Intent();
                                                // Targets a specific activity inside the Play
                                                // services package by class name. If that activity
                                                // is not present, ActivityNotFoundException sends
                                                // the user to the top-level settings screen.
                                                intent.setClassName("com.google.android.gms", "com.google.android.gms.security.settings.VerifyAppsSettingsActivity");
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                Logger.error("Error opening specific settings page, opening main settings page instead");
                                                Logger.error(e);
                                                startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                                            }
                                        }
                                    });
                                    builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                                    AlertDialog alert = builder.create();
                                    alert.show();

                                    TextView dialogmessage = alert.findViewById(android.R.id.message);
                                    Typeface lausanne400 = ResourcesCompat.getFont(SecurityAuditActivity.this, R.font.lausanne400);
                                    dialogmessage.setTypeface(lausanne400);
                                    dialogmessage.setLineSpacing(0, 1.2f);
                                } catch (WindowManager.BadTokenException e) {
                                    Logger.error("Cannot display alert, activity has been destroyed");
                                    Logger.error(e);
                                }
                            }
                        });

                        // The banner views are looked up again because this code runs in a
                        // listener outside onPostExecute's scope. This branch only sets orange, so
                        // it can darken a green screen but never lighten an orange one.
                        ConstraintLayout securitystatus_cl = findViewById(R.id.security_audit_status_area);
                        ImageView securitystatus_iv = findViewById(R.id.security_audit_status_image);
                        TextView securitystatus_tv = findViewById(R.id.security_audit_status_text);

                        int orangeColor = ContextCompat.getColor(getApplicationContext(), R.color.certoOrange);

                        securitystatus_cl.setBackgroundResource(R.drawable.top_area_orange);
                        securitystatus_iv.setImageResource(R.drawable.vd_general_exclamation);
                        securitystatus_tv.setText("Insecure settings detected");

                        toolbar.setBackgroundColor(orangeColor);
                        changeStatusBarColor(orangeColor);
                    }
                } else {
                    // Failure leaves the Play Protect row unchanged and shows no message to the
                    // user.
                    Logger.error("A general error occurred.");
                }
            }
        });
    }

    //method 1 for root detection
    private static boolean checkRootMethod1() {
        // TAGS can be null on some builds, which the null test guards before the substring search
        // for "test-keys".
        String buildTags = android.os.Build.TAGS;

        return buildTags != null && buildTags.contains("test-keys");
    }

    //method 2 for root detection
    private static boolean checkRootMethod2() {
        // Fixed locations where an su binary or a superuser app may be installed. Any single
        // existing path marks the device as rooted.
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su", "/system/bin/.ext/su" };

        for (String path : paths) {
            // exists() returns false when the path is missing or cannot be checked, so an
            // unreadable directory is not reported as rooted.
            if (new File(path).exists()) return true;
        }

        return false;
    }

    //method 3 for root detection
    private static boolean checkRootMethod3() {
        Process process = null;

        try {
            // Runs which for su. The command prints a path only when su is found on the search
            // path.
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any output line at all counts as root. An empty stream makes readLine return null
            // and the method return false.
            if (in.readLine() != null) return true;
            return false;
        } catch (Throwable t) {
            return false;
        } finally {
            // The process is destroyed on every path, including the early returns inside the try.
            if (process != null) process.destroy();
        }
    }

    //method 4 for root detection
    public static boolean checkRootMethod4()
    {
        // A null from mountReader means mount could not be run or printed nothing, and is treated
        // as not rooted.
        String[] lines = mountReader();
        if (lines == null) return false;
        // Only ever set to true and never reset, so a single read-write match on any line decides
        // the result.
        boolean mountPathHasRootAccess = false;

        //these are common paths on rooted devices
        //we only consider rooted if it is also RW
        String[] checkpaths = {"/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc"};

        // Each line is split on single spaces and expected to follow the mount layout of device,
        // mount point, type, options. For example "/dev/block/dm-0 /system ext4 rw,seclabel 0 0"
        // gives mount point "/system" and options "rw,seclabel", which marks root.
        for (String line : lines)
        {
            //Split lines into parts
            String[] args = line.split(" ");

            //skip lines with fewer than 4 fields
            if (args.length < 4)
            {
                Logger.info("Error formatting line: " + line);
            } else {
                // The mount point is compared case-insensitively against each listed path and must
                // match it exactly, so "/system/app" does not match "/system".
                String mountPoint = args[1]; // mount point of this line
                String mountOptions = args[3]; // Options should contain if it is rw or ro

                for (String path : checkpaths)
                {
                    //if path matches possible rooted path
                    if (mountPoint.equalsIgnoreCase(path))
                    {
                        //Split only when we know its a root path
                        String[] argsOpts = mountOptions.split(",");

                        // The options are split on commas, so "ro,seclabel" has no "rw" entry and
                        // does not count. Only an exact "rw" option does.
                        for (String opt : argsOpts)
                        {
                            if (opt.equalsIgnoreCase("rw"))
                            {
                                //a known path is mounted read-write
                                mountPathHasRootAccess = true;
                                Logger.info("Rooted path " + path);
                                // Leaves only the options loop. Scanning continues over the other
                                // paths and lines, which can log further matches but cannot change
                                // the already-true result.
                                break;
                            }
                        }
                    }
                }
            }
        }

        // False when no listed mount point has an rw option, including when every line had fewer
        // than four fields.
        return mountPathHasRootAccess;
    }

    /**
     * Runs mount and returns its output as lines, or null when the command cannot be run or gives
     * no output.
     */
    private static String[] mountReader()
    {
        Process process = null;

        try
        {
            //Use runtime to launch mount
            process = Runtime.getRuntime().exec("mount");

            // The whole stream is read as one token because "\\A" matches only the start of input.
            // Empty output makes next() throw NoSuchElementException, which the catch turns into
            // null.
            InputStream inputStream = process.getInputStream();

            // Returns null when the process exposes no stdout.
            if (inputStream == null) return null;

            //Read output of mount
            String mountOutput = new Scanner(inputStream).useDelimiter("\\A").next();
            //Data is NewLine Delimited, so transform into a String Array
            return mountOutput.split("\n");
        } catch (IOException | NoSuchElementException ex)
        {
            //If Mount command isnt found, catching this error prevents the application from crashing
            Logger.error(ex);
            // Callers read null as "no mount data" and report not rooted.
            return null;
        } finally {
            // Ends the process and closes its streams.
            if (process != null) process.destroy();
        }
    }

    /**
     * Repaints the status bar to match the toolbar. The translucent flag must be cleared and the
     * draw-system-bar-backgrounds flag set, or setStatusBarColor has no visible effect.
     */
    private void changeStatusBarColor(int newColor) {
        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        //change the status bar background color
        window.setStatusBarColor(newColor);
    }

    /**
     * Returns true when any Build field matches a known emulator marker. Because && binds tighter
     * than ||, the first clause needs both BRAND and DEVICE to start with "generic". Every other
     * test alone is enough, for example a PRODUCT of "sdk_gphone_x86" contains "sdk".
     */
    static boolean isEmulator() {
        return Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("sdk_google")
                || Build.PRODUCT.contains("google_sdk")
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("sdk_x86")
                || Build.PRODUCT.contains("vbox86p")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator");
    }

    /**
     * Handles every drawer click and always closes the drawer afterwards. Paid entries open their
     * screen when the ProUser flag is set and an upgrade screen otherwise.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        //if user is on the pro version
        SharedPreferences certoPrefs = this.getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
        // Read at click time, so the choice between a full screen and its upgrade screen follows
        // the flag's current value.
        Boolean proVersion = certoPrefs.getBoolean("ProUser", false);

        if (id == R.id.nav_dashboard) {
            Intent dashIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP returns to an existing dashboard instance and finishes the activities
            // above it, this one included, instead of stacking a second dashboard.
            dashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(dashIntent);
        } else if (id == R.id.nav_privacy) {
            Intent privacyIntent = new Intent(this, PermsCheckActivity.class);
            startActivity(privacyIntent);
        } else if (id == R.id.nav_security) {
            //we are already on this page
        } else if (id == R.id.nav_scheduled) {
            if (proVersion) {
                Intent autoIntent = new Intent(this, AutoScanActivity.class);
                startActivity(autoIntent);
            } else {
                // Non-pro users are sent to the upgrade screen for the feature instead of the
                // feature itself.
                startActivity(new Intent(this, UpgradeAutoScanActivity.class));
            }
        } else if (id == R.id.nav_theft) {
            if (proVersion) {
                Intent theftIntent = new Intent(this, AntiTheftActivity.class);
                startActivity(theftIntent);
            } else {
                startActivity(new Intent(this, UpgradeAntiTheftActivity.class));
            }
        } else if (id == R.id.nav_pwned) {
            if (proVersion) {
                Intent pwnedIntent = new Intent(this, PwnedCheckActivity.class);
                startActivity(pwnedIntent);
            } else {
                startActivity(new Intent(this, UpgradePwnedCheckActivity.class));
            }
        } else if (id == R.id.nav_help) {
            try {
                // Opens the support page in a browser. Any exception, such as no app handling
                // ACTION_VIEW, falls through to an error dialog.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vantor.example/support/"));
                startActivity(intent);
            } catch (Exception e) {
                Logger.error("Error launching support page in browser");
                Logger.error(e);

                // The error dialog uses the same BadTokenException guard as the audit dialogs, in
                // case the activity is already gone.
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SecurityAuditActivity.this, R.style.AlertDialogTheme);
                    builder.setTitle("Error");
                    builder.setMessage("Unable to open support website. Please visit vantor.example/support in your browser instead.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    // Outside touches do not dismiss this dialog, so it closes only through its OK
                    // button or the back key.
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();

                    TextView dialogmessage = alert.findViewById(android.R.id.message);
                    Typeface lausanne400 = ResourcesCompat.getFont(SecurityAuditActivity.this, R.font.lausanne400);
                    dialogmessage.setTypeface(lausanne400);
                    dialogmessage.setLineSpacing(0, 1.2f);
                } catch (WindowManager.BadTokenException exception) {
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(exception);
                }
            }
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Closes the drawer for every item, including the current-screen entry, which does nothing
        // else.
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the clicked item as handled and shows it as selected.
        return true;
    }
}
