/*
 * Shows an upgrade pitch for the breach-check feature inside a screen with a side navigation
 * drawer. onCreate sets up the toolbar, drawer toggle, background image and four purple-bulleted
 * lines of text. onResume then sets three drawer icons to locked or unlocked forms from the
 * "ProUser" flag in the "CertoPrefs" preferences. Drawer taps go through onNavigationItemSelected,
 * which reads that flag again so that Pro-only entries open either the feature or its upgrade
 * page.
 */
package com.garvedex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;

import org.tinylog.Logger;

/**
 * The activity is its own navigation listener, so every drawer tap arrives in
 * onNavigationItemSelected below.
 */
public class UpgradePwnedCheckActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, because those lookups search this
        // layout and return null without it.
        setContentView(R.layout.upgrade_pwned_check_activity);

        // Load color palette
        int primaryPurple = ContextCompat.getColor(getApplicationContext(), R.color.certoPrimaryPurple);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar before the drawer toggle is built, because the toggle
        // draws its drawer icon on this toolbar.
        setSupportActionBar(toolbar);

        Logger.info("Upgrade Breach Check page loaded");

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState sets the toggle icon to match whether the drawer is currently open or closed;
        // without it the icon can show the wrong state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Make it possible to render static category icons (non-tinted)
        navigationView.setItemIconTintList(null);

        ImageView imageView = findViewById(R.id.imageViewBackgroundPattern);
        // Glide loads the background drawable off the main thread and ties the request to this
        // activity's lifecycle.
        Glide.with(this).load(R.drawable.background_pattern).into(imageView);

        // Create bullet list text views for page
        // First bullet
        TextView tv1 = findViewById(R.id.textViewBullet1);
        SpannableString ss1 = new SpannableString("Search for your email address or username.");
        // The bullet has a 30-pixel gap and the primary purple colour, and it spans the whole
        // string from 0 to its length; the exclusive flags keep text added at either edge out of
        // the span. The three bullets below repeat this pattern.
        ss1.setSpan(new BulletSpan(30,primaryPurple), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv1.setText(ss1);

        // Second bullet
        TextView tv2 = findViewById(R.id.textViewBullet2);
        SpannableString ss2 = new SpannableString("Data from over 700 hacked websites and services.");
        ss2.setSpan(new BulletSpan(30,primaryPurple), 0, ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv2.setText(ss2);

        // Third bullet
        TextView tv3 = findViewById(R.id.textViewBullet3);
        SpannableString ss3 = new SpannableString("More than 12 billion individual records.");
        ss3.setSpan(new BulletSpan(30,primaryPurple), 0, ss3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv3.setText(ss3);

        // Fourth bullet
        TextView tv4 = findViewById(R.id.textViewBullet4);
        SpannableString ss4 = new SpannableString("Checks data leaked on the dark web.");
        ss4.setSpan(new BulletSpan(30,primaryPurple), 0, ss4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv4.setText(ss4);

    }


    // Set side menu icons depending on Pro state
    @Override
    protected void onResume() {
        super.onResume();

        // Preferences are read on every resume rather than once in onCreate, so an upgrade
        // finished on another screen shows unlocked icons when the user comes back.
        SharedPreferences sharedPref = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
        // A missing key defaults to false, so a fresh install with no stored flag gets the locked
        // icons.
        Boolean isProUser = sharedPref.getBoolean("ProUser", false);

        if (isProUser) {
            // For Pro users
            NavigationView navigationView = findViewById(R.id.nav_view);
            // Items are fetched by position (3, 4 and 5), not by ID, so reordering the drawer menu
            // resource changes which entries get these icons.
            navigationView.getMenu().getItem(3).setIcon(R.drawable.vd_dashboard_auto);
            navigationView.getMenu().getItem(4).setIcon(R.drawable.vd_dashboard_theft);
            navigationView.getMenu().getItem(5).setIcon(R.drawable.vd_dashboard_pwned);
        } else {
            // For non-Pro users
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.getMenu().getItem(3).setIcon(R.drawable.vd_dashboard_auto_locked);
            navigationView.getMenu().getItem(4).setIcon(R.drawable.vd_dashboard_theft_locked);
            navigationView.getMenu().getItem(5).setIcon(R.drawable.vd_dashboard_pwned_locked);
        }
    }


    // Open upgrade page
    public void upgradeBtnPwnedCheck(View view) {
        // A plain intent with no flags puts the upgrade screen on top of this one, so Back returns
        // here.
        Intent intent = new Intent(this, UpgradeActivity.class);
        startActivity(intent);
    }


    // On item selected in side menu, launch relevant activity unless already launched
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        SharedPreferences sharedPref = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
        // The flag is read again at tap time rather than taken from onResume, so the choice of
        // destination follows the stored value at the moment of the tap.
        Boolean isProUser = sharedPref.getBoolean("ProUser", false);

        if (id == R.id.nav_dashboard) {
            Intent intent = new Intent(this, MainActivity.class);
            // With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
            // including this one, are finished and that instance is brought forward instead of
            // stacking a new dashboard.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } else if (id == R.id.nav_privacy) {
            Intent intent = new Intent(this, PermsCheckActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_security) {
            Intent intent = new Intent(this, SecurityAuditActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_scheduled) {
            // Non-Pro users go to the matching upgrade page instead of the feature itself; the
            // theft entry below follows the same rule.
            if (isProUser) {
                Intent intent = new Intent(this, AutoScanActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, UpgradeAutoScanActivity.class);
                startActivity(intent);
            }

        } else if (id == R.id.nav_theft) {
            if (isProUser) {
                Intent intent = new Intent(this, AntiTheftActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, UpgradeAntiTheftActivity.class);
                startActivity(intent);
            }

        } else if (id == R.id.nav_pwned) {
            // Nothing to do, already launched

        } else if (id == R.id.nav_help) {
            // Launch support web page in default browser
            try {
                // ACTION_VIEW hands the support address to whichever app handles web links; if no
                // app can take it, startActivity throws and the catch below shows a dialog
                // instead.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.vendor.example/support/"));
                startActivity(intent);
            } catch (Exception e) {
                Logger.error("Error launching support page in browser");
                Logger.error(e);

                try {
                    // The dialog is built in its own try block because showing it after the
                    // activity's window is gone throws BadTokenException, which is logged here
                    // rather than crashing the app.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this, R.style.AlertDialogTheme);
                    alertDialogBuilder.setTitle("Error");
                    alertDialogBuilder.setMessage("Unable to open support website. Please visit vendor.example/support in your browser instead.");
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // Touches outside the dialog do not dismiss it, so the OK button is how the
                    // user closes it.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();

                    // Apply the app font and line spacing to the dialog message
                    TextView textView = alertDialog.findViewById(android.R.id.message);
                    // The font and line spacing are applied after show(), because the dialog's
                    // message view is found only once the dialog has been created; a 1.2
                    // multiplier adds 20% to the normal line height.
                    Typeface face = ResourcesCompat.getFont(UpgradePwnedCheckActivity.this, R.font.lausanne400);
                    textView.setTypeface(face);
                    textView.setLineSpacing(0,1.2F);

                } catch (WindowManager.BadTokenException e2) {
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(e2);
                }
            }

        } else if (id == R.id.nav_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);

        }

        // The drawer closes after every branch, including the entry for this page, and returning
        // true marks the tapped item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

}
