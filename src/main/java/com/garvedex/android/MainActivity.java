/*
 * Builds the dashboard: a toolbar with a navigation drawer, a scan button and, on each resume, the
 * drawer icons and the one-time review popup. The scan button starts ScanProgressActivity directly
 * when file access is granted, and otherwise goes through StorageAccessActivity with sender
 * "main". onResume reads "CertoPrefs": "ProUser" picks locked or unlocked icons for drawer items 3
 * to 5, and a non-empty "ResultsJSON" from a finished scan opens the review popup once. Each
 * drawer selection opens its screen, sends free users to upgrade pages for the three Pro features,
 * then closes the drawer.
 */
package com.garvedex.android;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.tinylog.Logger;

/**
 * Dashboard: starts a scan, and shows the review popup once after the first scan.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Logger.info("Dashboard loaded");

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer button to the drawer, and syncState() sets its icon
        // to match whether the drawer is currently open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list leaves the menu icons in their own colours, so the locked and unlocked
        // drawables set in onResume show as drawn.
        navigationView.setItemIconTintList(null);

        Button scanButton = findViewById(R.id.buttonScan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without file access the user is asked first; StorageAccessActivity then starts
                // the scan itself.
                if (hasFileAccess()) {
                    startActivity(new Intent(MainActivity.this, ScanProgressActivity.class));
                } else {
                    Intent intent = new Intent(MainActivity.this, StorageAccessActivity.class);
                    intent.putExtra("sender", "main");
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * On API 30 (R) and later the check is whether the app holds all-files access. Below that it
     * is whether WRITE_EXTERNAL_STORAGE is granted.
     */
    private boolean hasFileAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
        // Icons are set on every resume rather than once in onCreate, so a change to ProUser made
        // while the dashboard sat in the back stack shows when the user returns. Items are picked
        // by position, so reordering the drawer menu would move these icons onto other entries.
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (prefs.getBoolean("ProUser", false)) {
            navigationView.getMenu().getItem(3).setIcon(R.drawable.vd_dashboard_auto);
            navigationView.getMenu().getItem(4).setIcon(R.drawable.vd_dashboard_theft);
            navigationView.getMenu().getItem(5).setIcon(R.drawable.vd_dashboard_pwned);
        } else {
            navigationView.getMenu().getItem(3).setIcon(R.drawable.vd_dashboard_auto_locked);
            navigationView.getMenu().getItem(4).setIcon(R.drawable.vd_dashboard_theft_locked);
            navigationView.getMenu().getItem(5).setIcon(R.drawable.vd_dashboard_pwned_locked);
        }

        // The review popup is offered once, the first time the dashboard comes back after a scan.
        if (!prefs.getString("ResultsJSON", "").isEmpty() && !prefs.getBoolean("ReviewPopupShown", false)) {
            // The flag is committed before show(), so closing the dialog or recreating the
            // activity does not lead to the popup being offered again.
            prefs.edit().putBoolean("ReviewPopupShown", true).commit();
            new ReviewPopupFragment().show(getSupportFragmentManager(), "review");
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Read on every selection, so the choice between the feature and its upgrade page follows
        // the current flag.
        Boolean isProUser = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE).getBoolean("ProUser", false);

        if (id == R.id.nav_privacy) {
            startActivity(new Intent(this, PermsCheckActivity.class));
        } else if (id == R.id.nav_security) {
            startActivity(new Intent(this, SecurityAuditActivity.class));
        } else if (id == R.id.nav_scheduled) {
            startActivity(new Intent(this, isProUser ? AutoScanActivity.class : UpgradeAutoScanActivity.class));
        } else if (id == R.id.nav_theft) {
            startActivity(new Intent(this, isProUser ? AntiTheftActivity.class : UpgradeAntiTheftActivity.class));
        } else if (id == R.id.nav_pwned) {
            startActivity(new Intent(this, isProUser ? PwnedCheckActivity.class : UpgradePwnedCheckActivity.class));
        } else if (id == R.id.nav_help) {
            // startActivity throws when no app can handle the view intent. The catch logs it and
            // shows an alert instead of letting the exception end the activity.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/support/")));
            } catch (Exception e) {
                Logger.error("Error launching support page in browser");
                Logger.error(e);
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    builder.setTitle("Error");
                    builder.setMessage("Unable to open support website. Please visit vendor.example/support in your browser instead.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    // Only the OK button closes the alert.
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                    // The message view exists only after show(), which is why the font and the
                    // 1.2x line spacing are applied after it.
                    TextView messageText = alert.findViewById(android.R.id.message);
                    messageText.setTypeface(ResourcesCompat.getFont(this, R.font.lausanne400));
                    messageText.setLineSpacing(0, 1.2f);
                } catch (WindowManager.BadTokenException e2) {
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(e2);
                }
            }
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }

        // The drawer is closed for every item, including ids that match no branch. Returning true
        // marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
