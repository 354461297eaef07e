/*
 * Shows the app's about screen: app version, subscription tier, database version and support PIN,
 * all but the version read from one shared preferences file, plus links to the license, privacy
 * policy and support pages. A navigation drawer routes to the app's other screens, sending
 * non-premium users to upgrade screens for three features and swapping those menu icons on each
 * resume. The diagnostics button asks for confirmation, then sendLogs logs device details and
 * starts SendLogsAsync. That task zips every .txt file in the app's files directory, posts the
 * archive as a multipart form and returns a status string, which onPostExecute turns into a result
 * dialog before hiding the progress bar that sendLogs showed.
 */
package com.garvedex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.tinylog.Logger;

public class AboutActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Shown by sendLogs and hidden in onPostExecute, so it stays visible for the whole background
     * collection and upload.
     */
    private ProgressBar progressBar;
    /**
     * Holds the most recently started upload task; each press of Send replaces it with a new
     * instance, since an AsyncTask can be executed only once.
     */
    SendLogsAsync sendLogsAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Logger.info("About page loaded");

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Called after the listener is attached so the toolbar's drawer indicator matches the
        // drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Clearing the tint list draws menu icons in their own colors, which keeps the locked and
        // unlocked icon variants set in onResume distinct.
        navigationView.setItemIconTintList(null);

        ImageView backgroundPattern = findViewById(R.id.imageViewBackgroundPattern);
        // Glide loads the background drawable into the image view asynchronously, tied to this
        // activity's lifecycle.
        Glide.with(this).load(R.drawable.background_pattern).into(backgroundPattern);

        TextView textViewAppVersion = findViewById(R.id.textViewAppVersion);
        TextView textViewSubscription = findViewById(R.id.textViewSubscriptionStatus);
        TextView textViewDBVersion = findViewById(R.id.textViewDBVersion);
        TextView textViewSupportID = findViewById(R.id.textViewSupportID);
        Button buttonDiagnostics = findViewById(R.id.buttonDiagnostics);
        progressBar = findViewById(R.id.progressBarAbout);

        // The version shown here is a literal, separate from the one logSystemInformation writes,
        // so both must be changed together.
        textViewAppVersion.setText("2.2.0");

        final SharedPreferences sharedPref = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
        // A missing ProUser key counts as a free user.
        Boolean isProUser = sharedPref.getBoolean("ProUser", false);
        if(isProUser)
            textViewSubscription.setText("Premium");
        else
            textViewSubscription.setText("Free");

        // getInt throws ClassCastException if the stored value is not an int; the catch logs it
        // and leaves the field at its layout text instead of failing onCreate.
        try {
            textViewDBVersion.setText(String.valueOf(sharedPref.getInt("DBVersion", 0)));
        }
        catch(Exception e) {
            Logger.error("Error getting database version");
            Logger.error(e);
        }

        // The same preference also names the diagnostics ZIP built in SendLogsAsync.
        textViewSupportID.setText(sharedPref.getString("CertoSupportPin", ""));

        SpannableString manageSubscriptionString = new SpannableString("(Manage your subscription on Google Play)");
        // The span covers offsets 29 to 39 of the text, the two words before the closing
        // parenthesis; editing the text means recomputing these offsets, or the link lands on the
        // wrong characters, and setSpan throws if the end passes the text length.
        manageSubscriptionString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
                startActivity(browserIntent);
            }
        }, 29, 40, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textViewManageSubscription = findViewById(R.id.textViewManageSubscription);
        textViewManageSubscription.setText(manageSubscriptionString);
        textViewManageSubscription.setMovementMethod(LinkMovementMethod.getInstance()); // without this, onClick() will not be triggered

        // Only shows a confirmation dialog; nothing is collected or sent unless the user presses
        // Send.
        buttonDiagnostics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this, R.style.AlertDialogTheme);
                    builder.setTitle("Send Diagnostics?");
                    builder.setMessage("This will send diagnostic data about this app to Examplesoft. You should only do this when requested by a customer support representative.");
                    builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses the dialog, then starts collection; sendLogs returns at
                            // once because the work runs in SendLogsAsync.
                            dialog.dismiss();
                            sendLogs();
                        }
                    });

                    builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                    // The message view is looked up after show(), because the dialog sets up its
                    // views only when shown; the same font and line spacing styling repeats for
                    // every dialog here.
                    TextView messageText = alert.findViewById(android.R.id.message);
                    messageText.setTypeface(ResourcesCompat.getFont(AboutActivity.this, R.font.lausanne400));
                    messageText.setLineSpacing(0, 1.2f);
                }
                catch(WindowManager.BadTokenException e) {
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(e);
                }

            }
        });

    }

    /**
     * Reapplies the menu icons on every resume, not only at creation, so a change to the ProUser
     * flag made on another screen shows when the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences sharedPref = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
        Boolean isProUser = sharedPref.getBoolean("ProUser", false);
        if(isProUser) {
            //change menu icons
            NavigationView navigationView = findViewById(R.id.nav_view);
            // Items are addressed by positions 3, 4 and 5, so reordering the drawer menu resource
            // changes which entries get these icons.
            navigationView.getMenu().getItem(3).setIcon(R.drawable.vd_dashboard_auto);
            navigationView.getMenu().getItem(4).setIcon(R.drawable.vd_dashboard_theft);
            navigationView.getMenu().getItem(5).setIcon(R.drawable.vd_dashboard_pwned);
        }
        else {
            //change menu icons
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.getMenu().getItem(3).setIcon(R.drawable.vd_dashboard_auto_locked);
            navigationView.getMenu().getItem(4).setIcon(R.drawable.vd_dashboard_theft_locked);
            navigationView.getMenu().getItem(5).setIcon(R.drawable.vd_dashboard_pwned_locked);
        }
    }

    /**
     * Opens the license page in a browser; the View parameter fits the signature of a layout click
     * handler. If no activity can handle the URL, startActivity throws and a dialog gives the user
     * the address to visit instead.
     */
    public void openLicenseAgreement(View view) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.examplesoft.example/end-user-license-agreement-android/"));
            startActivity(browserIntent);
        }
        catch(Exception e) {
            Logger.error("Error launching license agreement in browser");
            Logger.error(e);
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this, R.style.AlertDialogTheme);
                builder.setTitle("Error");
                builder.setMessage("Unable to open License Agreement. Please visit examplesoft.example/end-user-license-agreement-android in your browser instead.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });

                AlertDialog alert = builder.create();
                // Touches outside the dialog do not dismiss it; OK does, and the back key can
                // still cancel it.
                alert.setCanceledOnTouchOutside(false);
                alert.show();

                TextView messageText = alert.findViewById(android.R.id.message);
                messageText.setTypeface(ResourcesCompat.getFont(AboutActivity.this, R.font.lausanne400));
                messageText.setLineSpacing(0, 1.2f);
            } catch(WindowManager.BadTokenException err) {
                Logger.error("Cannot display alert, activity has been destroyed");
                Logger.error(err);
            }
        }

    }
    /**
     * Same browser-or-dialog flow as openLicenseAgreement, for the privacy policy page.
     */
    public void openPrivacyPolicy(View view) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.examplesoft.example/privacy-policy/"));
            startActivity(browserIntent);
        }
        catch(Exception e) {
            Logger.error("Error launching privacy policy in browser");
            Logger.error(e);
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this, R.style.AlertDialogTheme);
                builder.setTitle("Error");
                builder.setMessage("Unable to open Privacy Policy. Please visit examplesoft.example/privacy-policy in your browser instead.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });

                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();

                TextView messageText = alert.findViewById(android.R.id.message);
                messageText.setTypeface(ResourcesCompat.getFont(AboutActivity.this, R.font.lausanne400));
                messageText.setLineSpacing(0, 1.2f);
            } catch(WindowManager.BadTokenException err) {
                Logger.error("Cannot display alert, activity has been destroyed");
                Logger.error(err);
            }
        }

    }

    /**
     * Runs on the UI thread: shows the progress bar, records device details in the log, then
     * starts the background task, so those entries are written before the task begins scanning for
     * log files.
     */
    private void sendLogs() {

        progressBar.setVisibility(View.VISIBLE);
        Logger.info("User initiated send diagnostics");
        logSystemInformation();

        sendLogsAsync = new SendLogsAsync();
        // execute starts doInBackground on a worker thread and returns immediately; the result
        // arrives later in onPostExecute.
        sendLogsAsync.execute("STRING");      //send to async task

    }

    /**
     * Writes app version, time zone display name, manufacturer, model, API level and OS release,
     * each as its own info line.
     */
    private void logSystemInformation() {
        Logger.info("App Version: 2.2.0");
        Logger.info("Time Zone: " + TimeZone.getDefault().getDisplayName());
        Logger.info("Manufacturer: " + android.os.Build.MANUFACTURER);
        Logger.info("Model: " + android.os.Build.MODEL);
        Logger.info("SDK: " + Build.VERSION.SDK_INT);
        Logger.info("Version Code: " + Build.VERSION.RELEASE);
    }

    /**
     * Runs collection, zipping and upload off the UI thread and reports the outcome as one of the
     * strings done, upload_failed, zip_failed, no_zip, no_logs or no_directory, which
     * onPostExecute maps to a dialog.
     */
    private class SendLogsAsync extends AsyncTask<String, Void, String> {

        /**
         * Scans only the top level of the files directory; subdirectories are skipped, not
         * searched.
         */
        protected String doInBackground(String... userParameter) {

            //read log file(s) and upload to server for processing
            File directory = getFilesDir();
            if (directory.exists()) {
                // A set, so each path is zipped once; its iteration order is not defined, so the
                // order of entries in the ZIP can vary between runs.
                HashSet<String> filePaths = new HashSet<>();
                File[] files = directory.listFiles();
                // listFiles returns null on an I/O error, which is treated like an empty directory
                // and ends in no_logs.
                if (files != null) {
                    for (File file : files) {
                        if(!file.isDirectory()) {

                            //look for txt files
                            if(file.getName().endsWith(".txt")) {
                                filePaths.add(file.getAbsolutePath());
                                Logger.info("Log file found: " + file.getAbsolutePath());
                            }
                        }
                    }
                }

                if (filePaths.size() > 0) {

                    //zip log file(s)
                    final SharedPreferences sharedPref = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
                    String userPIN = sharedPref.getString("CertoSupportPin", "");

                    // The archive sits in the same directory but ends in .zip, so a later scan
                    // does not pick it up as a log.
                    String zipFileName = directory.getAbsolutePath() + "/" + userPIN + ".zip";
                    File zipFile = new File(zipFileName);
                    //delete existing zip
                    if (zipFile.exists())
                        zipFile.delete();
                    try {
                        // Reassigned for each file and closed after that file's entry is copied.
                        BufferedInputStream origin = null;
                        FileOutputStream dest = new FileOutputStream(zipFileName);
                        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
                        // Each log is copied in 4096-byte chunks; read returns -1 at end of file,
                        // which ends the inner loop.
                        final int BUFFER_SIZE = 4096;
                        byte data[] = new byte[BUFFER_SIZE];

                        for (String filePath : filePaths) {
                            Logger.info("Adding file to ZIP: \"{}\"", filePath);
                            FileInputStream fi = new FileInputStream(filePath);
                            origin = new BufferedInputStream(fi, BUFFER_SIZE);
                            // The entry name is the path after its last slash, for example
                            // /data/files/app.txt becomes app.txt, so the archive holds flat file
                            // names without directories.
                            ZipEntry entry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));
                            out.putNextEntry(entry);
                            int count;

                            while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                                out.write(data, 0, count);
                            }
                            origin.close();
                        }

                        // Closing the ZipOutputStream writes the archive's central directory and
                        // closes the buffered and file streams beneath it; without it the archive
                        // would be unreadable.
                        out.close();

                    } catch (Exception e) {
                        Logger.error("Error zipping files");
                        Logger.error(e);
                        //This is the signal for error zipping files.
                        return "zip_failed";
                    }

                    // Form field name used in the Content-Disposition header of the file part.
                    final String attachmentName = "fileToUpload";

                    //1MB buffer size for the upload
                    final int maxBufferSize = 1 * 1024 * 1024;

                    // Any exception from here on, including network failures, maps to
                    // upload_failed.
                    try {
                        // Returns no_zip if the archive is absent after zipping, which
                        // onPostExecute reports with the same dialog as zip_failed.
                        if (!zipFile.isFile()) {
                            Logger.error("uploadFile (" + zipFileName + ") doesn't exist");
                            return "no_zip";
                        }

                        // open connection
                        FileInputStream fileInputStream = new FileInputStream(zipFile);
                        // openConnection only creates the connection object; no network traffic
                        // happens before getOutputStream is called.
                        HttpsURLConnection connection = (HttpsURLConnection)
                                new URL("https://upload.examplesoft.example/app/android/receive-logs.php")
                                .openConnection();
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                        // The boundary declared here, five asterisks, must match the delimiter
                        // lines written into the body below, or the body cannot be split into its
                        // parts.
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
                        connection.setRequestProperty("fileToUpload", zipFileName);

                        // Write file
                        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

                        //write pin field to stream
                        outputStream.writeBytes("--*****\r\n");
                        // First part: a plain text field named pin.
                        outputStream.writeBytes("Content-Disposition: form-data; name=\"pin\"\r\n");
                        outputStream.writeBytes("Content-Type: text/plain; charset=US-ASCII\r\n");
                        outputStream.writeBytes("Content-Transfer-Encoding: 8bit\r\n");
                        outputStream.writeBytes("\r\n");
                        outputStream.writeBytes("UPLOAD_PIN_PLACEHOLDER" + "\r\n");
                        // Boundary line separating the pin part from the file part.
                        outputStream.writeBytes("--*****\r\n");

                        //write file to stream
                        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\""
                                + zipFileName + "\"\r\n");
                        // The blank line ends the file part's headers and the archive bytes follow
                        // directly; the filename sent is the full absolute path of the ZIP.
                        outputStream.writeBytes("\r\n");

                        // create a buffer of maximum size
                        int bytesAvailable = fileInputStream.available();
                        // Chunk size is the bytes available, capped at 1 MB. For a 2.5 MB archive
                        // the loop reads 1 MB, 1 MB, then 0.5 MB; after that available returns 0,
                        // the next read asks for 0 bytes and returns 0, and the loop stops.
                        int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        byte[] buffer = new byte[bufferSize];

                        // read file and write it into form...
                        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                        while (bytesRead > 0) {
                            outputStream.write(buffer, 0, bufferSize);
                            bytesAvailable = fileInputStream.available();
                            bufferSize = Math.min(bytesAvailable, maxBufferSize);
                            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                        }

                        // send multipart form data necesssary after file data...
                        outputStream.writeBytes("\r\n");
                        // The boundary followed by two dashes marks the end of the multipart body.
                        outputStream.writeBytes("--*****--\r\n");

                        // Asking for the response code is what sends the request and waits for the
                        // reply. Only 200 counts as done; any other code is an upload failure.
                        int serverResponseCode = connection.getResponseCode();
                        Logger.info("HTTP Response is : "
                                + connection.getResponseMessage() + ": " + serverResponseCode);

                        if (serverResponseCode == HttpsURLConnection.HTTP_OK) {
                            Logger.info("File Upload Completed");

                        }

                        // The streams are closed after the response code is read; the returned
                        // string depends only on that code.
                        fileInputStream.close();
                        outputStream.flush();
                        outputStream.close();

                        return serverResponseCode == HttpsURLConnection.HTTP_OK ? "done" : "upload_failed";
                    } catch (Exception e) {
                        Logger.error("Error during log file upload");
                        Logger.error(e);
                        //This is the signal for upload failure, which will tell the user there was an error
                        return "upload_failed";
                    }

                } else {
                    //This is the signal for no log files found, showing the user an error
                    Logger.error("No log files found");
                    return "no_logs";
                }
            } else {
                //This is the signal for a missing files directory, showing the user an error
                Logger.error("App files directory does not exist");
                return "no_directory";
            }

        }

        /**
         * Runs on the UI thread after doInBackground. upload_failed shows code 1006, zip_failed
         * and no_zip show 1007, no_logs and no_directory show 1008, and any other value, including
         * done, shows the success dialog, so a new status string needs its own branch or it is
         * reported as success.
         */
        protected void onPostExecute(String result) {
            if(result.equals("upload_failed")) {

                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this, R.style.AlertDialogTheme);
                    builder.setTitle("Send Error");
                    builder.setMessage("Please check your internet connection and try again. Error code 1006");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();

                    TextView messageText = alert.findViewById(android.R.id.message);
                    messageText.setTypeface(ResourcesCompat.getFont(AboutActivity.this, R.font.lausanne400));
                    messageText.setLineSpacing(0, 1.2f);
                } catch (WindowManager.BadTokenException e) {
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(e);
                }

            }
            else if(result.equals("zip_failed") || result.equals("no_zip")) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this, R.style.AlertDialogTheme);
                    builder.setTitle("Send Error");
                    builder.setMessage("Please try again later. If you continue to receive this error, please contact support. Error code 1007");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();

                    TextView messageText = alert.findViewById(android.R.id.message);
                    messageText.setTypeface(ResourcesCompat.getFont(AboutActivity.this, R.font.lausanne400));
                    messageText.setLineSpacing(0, 1.2f);
                } catch (WindowManager.BadTokenException e) {
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(e);
                }
            }
            else if(result.equals("no_logs") || result.equals("no_directory")) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this, R.style.AlertDialogTheme);
                    builder.setTitle("Send Error");
                    builder.setMessage("Please try again later. If you continue to receive this error, please contact support. Error code 1008");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();

                    TextView messageText = alert.findViewById(android.R.id.message);
                    messageText.setTypeface(ResourcesCompat.getFont(AboutActivity.this, R.font.lausanne400));
                    messageText.setLineSpacing(0, 1.2f);
                } catch (WindowManager.BadTokenException e) {
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(e);
                }
            }
            else {
                //upload finished
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this, R.style.AlertDialogTheme);
                    builder.setTitle("Send Complete");
                    builder.setMessage("Diagnostics successfully sent.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();

                    TextView messageText = alert.findViewById(android.R.id.message);
                    messageText.setTypeface(ResourcesCompat.getFont(AboutActivity.this, R.font.lausanne400));
                    messageText.setLineSpacing(0, 1.2f);
                } catch (WindowManager.BadTokenException e) {
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(e);
                }
            }
            // Runs after whichever branch ran, so the progress bar is hidden even when a dialog
            // could not be shown.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Routes drawer selections. Three feature entries open their screen for premium users and an
     * upgrade screen otherwise, and the help entry falls back to a dialog if no browser can open
     * the support page. Unknown ids start nothing, and in each case the drawer closes and the
     * selection is reported as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Read fresh on each selection, so a subscription change takes effect without recreating
        // the activity.
        final SharedPreferences sharedPref = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
        Boolean isProUser = sharedPref.getBoolean("ProUser", false);
        if (id == R.id.nav_dashboard) {
            Intent i = new Intent(AboutActivity.this, MainActivity.class);
            // CLEAR_TOP brings back an existing dashboard instance by finishing the activities
            // above it in the task, rather than stacking another copy.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else if (id == R.id.nav_privacy) {
            startActivity(new Intent(this, PermsCheckActivity.class));
        }  else if (id == R.id.nav_security) {
            startActivity(new Intent(this, SecurityAuditActivity.class));
        } else if (id == R.id.nav_scheduled) {
            if(isProUser)
                startActivity(new Intent(this, AutoScanActivity.class));
            else
                startActivity(new Intent(this, UpgradeAutoScanActivity.class));
        } else if (id == R.id.nav_theft) {
            if(isProUser)
                startActivity(new Intent(this, AntiTheftActivity.class));
            else
                startActivity(new Intent(this, UpgradeAntiTheftActivity.class));
        }  else if (id == R.id.nav_pwned) {
            if(isProUser)
                startActivity(new Intent(this, PwnedCheckActivity.class));
            else
                startActivity(new Intent(this, UpgradePwnedCheckActivity.class));
        } else if (id == R.id.nav_help) {

            // Same browser-or-dialog fallback as openLicenseAgreement, for the support page.
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.examplesoft.example/support/"));
                startActivity(browserIntent);
            }
            catch(Exception e) {
                Logger.error("Error launching support page in browser");
                Logger.error(e);
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this, R.style.AlertDialogTheme);
                    builder.setTitle("Error");
                    builder.setMessage("Unable to open support website. Please visit examplesoft.example/support in your browser instead.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();

                    TextView messageText = alert.findViewById(android.R.id.message);
                    messageText.setTypeface(ResourcesCompat.getFont(AboutActivity.this, R.font.lausanne400));
                    messageText.setLineSpacing(0, 1.2f);
                } catch (WindowManager.BadTokenException err) {
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(err);
                }
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer slides in from the start edge, so closing START closes it; returning true
        // shows the tapped item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
