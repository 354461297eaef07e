/*
 * Asks the user for broad file access before a scan, then routes on the "sender" extra read in
 * onCreate. On Android 11 and newer it opens the system all-files-access settings screen and
 * checks the outcome in onActivityResult. On older versions it requests WRITE_EXTERNAL_STORAGE at
 * runtime and handles the answer in onRequestPermissionsResult. With "main", a grant or skip
 * writes the "SkipFiles" flag to "CertoPrefs" and moves on to ScanProgressActivity. With "auto",
 * the choice goes back to the caller through setResult.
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
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;

import javax.annotation.Nullable;

import org.tinylog.Logger;

public class StorageAccessActivity extends AppCompatActivity {
    /**
     * Set once in onCreate and read by every handler below; only "main" and "auto" lead anywhere,
     * and any other value makes each handler take no branch.
     */
    String sender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_access_activity);
        Logger.info("Storage access request page loaded");

        ImageView imageBackground = findViewById(R.id.imageViewBackgroundPattern);
        // Glide loads the background drawable into the view asynchronously, so the layout shows
        // before the image is decoded.
        Glide.with(this).load(R.drawable.background_pattern).into(imageBackground);

        Intent intent = getIntent();
        sender = intent.getStringExtra("sender");
    }

    @Override
    public void onBackPressed() {
        // For "main" the default back behaviour finishes this page; for "auto" the caller gets
        // RESULT_CANCELED so it can tell a back press from a choice.
        if (sender.equals("main")) {
            super.onBackPressed();
        } else if (sender.equals("auto")) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * Takes a View so it can serve as a click handler; for "auto" it returns RESULT_OK, the same
     * code a grant returns, so the caller cannot tell a skip from a grant by the result code
     * alone.
     */
    public void notNowButton(View view) {
        if (sender.equals("main")) {
            SharedPreferences userPreferences = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = userPreferences.edit();
            prefEditor.putBoolean("SkipFiles", true);
            // commit writes synchronously, so the flag is stored before ScanProgressActivity
            // starts and reads it.
            prefEditor.commit();

            Intent intent = new Intent(this, ScanProgressActivity.class);
            startActivity(intent);
            // Finishing here removes this page from the back stack, so backing out of the scan
            // does not return to the permission prompt.
            finish();
        } else if (sender.equals("auto")) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    public void permissionRequest(View view) {
        // From Android 11 (API 30), all-files access is granted on a settings screen rather than
        // through a runtime permission dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Opens the settings page for this package; if starting it throws, the catch opens
                // the general all-files-access list instead, and both use request code 10003 so
                // onActivityResult treats them alike.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                final int STORAGE_ACCESS_REQUEST_CODE = 10003;
                startActivityForResult(intent, STORAGE_ACCESS_REQUEST_CODE);
            } catch (Exception e) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                final int STORAGE_ACCESS_REQUEST_CODE = 10003;
                startActivityForResult(intent, STORAGE_ACCESS_REQUEST_CODE);
            }
        } else {
            // Request permission
            final int STORAGE_ACCESS_REQUEST_CODE = 10004;
            // Request code 10004 is what onRequestPermissionsResult matches to recognise this
            // request.
            ActivityCompat.requestPermissions(StorageAccessActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_ACCESS_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //  Android 11 or newer
        if (requestCode == 10003) {
            // The settings screen's resultCode is ignored; the real permission state is checked
            // instead, and on denial the user only sees this page again.
            if (Environment.isExternalStorageManager()) {
                if (sender.equals("main")) {
                    Logger.info("Permission granted, start scan");
                    SharedPreferences userPreferences = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = userPreferences.edit();
                    prefEditor.putBoolean("SkipFiles", false);
                    prefEditor.commit();

                    Intent intent = new Intent(this, ScanProgressActivity.class);
                    startActivity(intent);
                    finish();
                } else if (sender.equals("auto")) {
                    Logger.info("Permission granted, return to auto scan page");
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            } else {
                Logger.info("Permission not granted");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //  Android 10 or older
        if (requestCode == 10004) {
            // Only grantResults[0] is examined because a single permission was requested; an empty
            // array, which happens when the request is interrupted, falls through to the final
            // else.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED)) {
                // After a denial, a false rationale flag means the system will not show the dialog
                // again, so the only route left is the app's settings page.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                try {
                    if (showRationale) {
                        Logger.info("Permission denied but not permanently");
                    } else {
                        // If permission denied and permanently select "Never ask again", show a prompt
                        Logger.info("Permission denied permanently");
                        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                        alert.setTitle("Access to files");
                        alert.setMessage("You've skipped granting this permission, or chosen to permanently deny. If you wish to grant permission, please go to Settings.");
                        alert.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The package name is written out literally here rather than taken
                                // from getPackageName().
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.garvedex.android"));
                                startActivity(intent);
                            }
                        });
                        alert.setNegativeButton("Back", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = alert.create();
                        dialog.show();
                        ((TextView)dialog.findViewById(android.R.id.message)).setTypeface(ResourcesCompat.getFont(this, R.font.lausanne400));
                        ((TextView)dialog.findViewById(android.R.id.message)).setLineSpacing(0, 1.2f);
                    }
                } catch (WindowManager.BadTokenException e) {
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(e);
                }
            } else if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Mirrors the grant handling in onActivityResult: "main" clears SkipFiles and
                // starts the scan, and "auto" returns RESULT_OK.
                if (sender.equals("main")) {
                    Logger.info("Permission granted, start scan");
                    SharedPreferences userPreferences = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = userPreferences.edit();
                    prefEditor.putBoolean("SkipFiles", false);
                    prefEditor.commit();

                    Intent intent = new Intent(this, ScanProgressActivity.class);
                    startActivity(intent);
                    finish();
                } else if (sender.equals("auto")) {
                    Logger.info("Permission granted, return to auto scan page");
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            } else {
                // No result to read, so the user is told to retry; this page stays open and the
                // button can send the request again.
                Logger.info("Arrays empty");
                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    alert.setTitle("Error");
                    alert.setMessage("Unable to verify permission, please try again. Error code 4009");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = alert.create();
                    dialog.show();
                    ((TextView)dialog.findViewById(android.R.id.message)).setTypeface(ResourcesCompat.getFont(this, R.font.lausanne400));
                    ((TextView)dialog.findViewById(android.R.id.message)).setLineSpacing(0, 1.2f);
                } catch (WindowManager.BadTokenException e) {
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(e);
                }
            }
        }
    }
}
