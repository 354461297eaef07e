/*
 * Shows the JPEG photos kept in the app's private "Photos" folder as a grid of thumbnails and
 * opens any tapped photo in a dialog where it can be viewed or deleted. A background task lists
 * the folder and feeds each path to the adapter. The adapter then decodes each thumbnail on its
 * own background task, using the embedded Exif thumbnail when the file has one. A tap passes the
 * path to a dialog fragment through its arguments and through a static field that the fragment's
 * buttons read. Whenever the window regains focus, for example after the dialog closes, the grid
 * is rebuilt with a new adapter and a fresh load, so deleted photos drop out. The navigation
 * drawer's icons and some of its destinations depend on the ProUser preference.
 */
package com.garvedex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.tinylog.Logger;

public class AntiTheftGalleryActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds the grid whose adapter is replaced each time the window regains focus.
     */
    GridView gridView;
    /**
     * Static so that the static dialog fragment's delete handler can reach it; the row tap and the
     * fragment's onCreateView both set it to the photo being shown.
     */
    static File jpgdialogFile;
    /**
     * The load that is currently running; it is cancelled before a replacement is started.
     */
    AsyncTaskLoadFiles myAsyncTaskLoadFiles;
    /**
     * The adapter currently attached to gridView; the load task fills this same instance.
     */
    ImageAdapter myImageAdapter;
    /**
     * Thumbnail size in pixels, computed once in onCreate and used both for grid cell sizes and as
     * the target size for decoding.
     */
    int thumbnailWidth;
    int thumbnailHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.anti_theft_gallery_activity);

        //Nav drawer
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Logger.info("Intruder Detection gallery loaded");

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's hamburger button to the drawer; syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //Remove dynamic shading from vector drawables
        navigationView.setItemIconTintList(null);

        gridView = findViewById(R.id.gridView);
        // The adapter starts empty; the task fills it and calls notifyDataSetChanged when it
        // finishes.
        myImageAdapter = new ImageAdapter(this);
        gridView.setAdapter(myImageAdapter);
        myAsyncTaskLoadFiles = new AsyncTaskLoadFiles(myImageAdapter);
        myAsyncTaskLoadFiles.execute();

        gridView.setOnItemClickListener(myOnItemClickListener);

        //Thumbnail size: a quarter of the screen width, 4:3
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        // Integer division at each step, for example a 1080 px wide screen gives 270 wide, then
        // 270/4 = 67 times 3 = 201 high, slightly under an exact 4:3.
        thumbnailWidth = displaymetrics.widthPixels/4;
        thumbnailHeight = (thumbnailWidth/4)*3;

        // Resets the NewPhotos value to 0 each time the gallery is created; commit writes the
        // change to disk synchronously before returning.
        SharedPreferences prefs = getSharedPreferences("CertoPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("NewPhotos", 0);
        editor.commit();

    }

    /**
     * Runs on every return to the screen, so a change to ProUser made in another screen appears
     * here without recreating the activity.
     */
    @Override
    protected void onResume() {

        super.onResume();

        //Check for pro user and adjust nav icons accordingly
        SharedPreferences prefs = getSharedPreferences("CertoPrefs", MODE_PRIVATE);
        final Boolean isProUser = prefs.getBoolean("ProUser", false);
        if (isProUser) {
            NavigationView navigationView = findViewById(R.id.nav_view);
            // Items are addressed by position, so these indexes depend on the order of items in
            // the drawer menu resource.
            navigationView.getMenu().getItem(3).setIcon(R.drawable.vd_dashboard_auto);
            navigationView.getMenu().getItem(4).setIcon(R.drawable.vd_dashboard_theft);
            navigationView.getMenu().getItem(5).setIcon(R.drawable.vd_dashboard_pwned);
        } else {
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.getMenu().getItem(3).setIcon(R.drawable.vd_dashboard_auto_locked);
            navigationView.getMenu().getItem(4).setIcon(R.drawable.vd_dashboard_theft_locked);
            navigationView.getMenu().getItem(5).setIcon(R.drawable.vd_dashboard_pwned_locked);
        }

    }

    /**
     * The adapter's items are path strings, so getItemAtPosition returns a String that can be cast
     * directly.
     */
    AdapterView.OnItemClickListener myOnItemClickListener
            = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            String chosenFile = (String) parent.getItemAtPosition(position);
            // Also stored statically because the fragment's delete handler reads this field rather
            // than its arguments.
            jpgdialogFile = new File(chosenFile);

            if (jpgdialogFile != null) {
                // Any earlier dialog with the same tag is removed in the same transaction so only
                // one photo dialog is open at a time. Adding the transaction to the back stack
                // lets the back key dismiss it.
                FragmentTransaction showft = getSupportFragmentManager().beginTransaction();
                Fragment myFragment = getSupportFragmentManager().findFragmentByTag("dialog");
                if (myFragment != null) {
                    showft.remove(myFragment);
                }
                showft.addToBackStack(null);
                DialogFragment newFragment = new imageViewDialogFragment();
                Bundle args = new Bundle();
                // The path goes into the arguments because, unlike the static field, arguments are
                // restored with the fragment after the process is recreated.
                args.putString("path", chosenFile);
                newFragment.setArguments(args);
                newFragment.show(showft, "dialog");
            } else {
                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(AntiTheftGalleryActivity.this, R.style.AlertDialogTheme);
                    alert.setTitle("Photo Error");
                    alert.setMessage("An error occurred accessing this photo. Please fully close and reopen the app and try again. If you continue to receive this error please contact support. Error code 1005");
                    alert.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                    TextView textView = alertDialog.findViewById(android.R.id.message);
                    Typeface face = ResourcesCompat.getFont(AntiTheftGalleryActivity.this, R.font.lausanne400);
                    textView.setTypeface(face);
                    textView.setLineSpacing(0, 1.2f);
                } catch (WindowManager.BadTokenException e) {
                    //use a log message
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(e);
                }
            }
        }

    };

    /**
     * The window also regains focus after the photo dialog or the delete confirmation closes.
     * Rebuilding here picks up files deleted in the dialog. The old task is cancelled first, and a
     * brand-new adapter is used so that old thumbnail tasks cannot write into the new list.
     */
    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );
        if ( hasFocus ) {
            myAsyncTaskLoadFiles.cancel(true);
            myImageAdapter = new ImageAdapter(AntiTheftGalleryActivity.this);
            gridView.setAdapter(myImageAdapter);
            myAsyncTaskLoadFiles = new AsyncTaskLoadFiles(myImageAdapter);
            myAsyncTaskLoadFiles.execute();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        SharedPreferences prefs = getSharedPreferences("CertoPrefs", MODE_PRIVATE);
        // Read on every selection so the scheduled-scan and pwned-check items open either the
        // feature or its upgrade screen, based on the current value.
        Boolean isProUser = prefs.getBoolean("ProUser", false);

        if (id == R.id.nav_dashboard) {
            Intent dashboardIntent = new Intent(this, MainActivity.class);
            // With CLEAR_TOP, if the dashboard is already in the task, the activities above it,
            // this one included, are closed instead of another dashboard copy being stacked.
            dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dashboardIntent);

        } else if (id == R.id.nav_privacy) {
            Intent privacyIntent = new Intent(this, PermsCheckActivity.class);
            startActivity(privacyIntent);

        } else if (id == R.id.nav_security) {
            Intent securitycheckIntent = new Intent(this, SecurityAuditActivity.class);
            startActivity(securitycheckIntent);

        } else if (id == R.id.nav_scheduled) {
            if (isProUser) {
                Intent autoscanIntent = new Intent(this, AutoScanActivity.class);
                startActivity(autoscanIntent);
            } else {
                Intent upgradeIntent = new Intent(this, UpgradeAutoScanActivity.class);
                startActivity(upgradeIntent);
            }

        } else if (id == R.id.nav_theft) {
            // This item is the current section, so finishing returns to whatever screen opened the
            // gallery.
            finish();

        } else if (id == R.id.nav_pwned) {
            if (isProUser) {
                Intent pwnedCheckIntent = new Intent(this, PwnedCheckActivity.class);
                startActivity(pwnedCheckIntent);
            } else {
                Intent upgradeIntent = new Intent(this, UpgradePwnedCheckActivity.class);
                startActivity(upgradeIntent);
            }

        } else if (id == R.id.nav_help) {
            // startActivity throws if no installed app can handle a web link; the catch logs the
            // error and shows a dialog telling the user to open the page manually.
            try {
                Intent supportIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/support/"));
                startActivity(supportIntent);
            } catch (Exception e) {
                Logger.error("Error launching support page in browser");
                Logger.error(e);

                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(AntiTheftGalleryActivity.this, R.style.AlertDialogTheme);
                    alert.setTitle("Error");
                    alert.setMessage("Unable to open support website. Please visit vendor.example/support in your browser instead.");
                    alert.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = alert.create();
                    // The user has to press OK; tapping outside the dialog does not dismiss it.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                    TextView textView = alertDialog.findViewById(android.R.id.message);
                    Typeface face = ResourcesCompat.getFont(AntiTheftGalleryActivity.this, R.font.lausanne400);
                    textView.setTypeface(face);
                    textView.setLineSpacing(0, 1.2f);
                } catch (WindowManager.BadTokenException f) {
                    //use a log message
                    Logger.error("Cannot display alert, activity has been destroyed");
                    Logger.error(f);
                }
            }

        } else if (id == R.id.nav_about) {
            Intent aboutIntent = new Intent(this, AboutActivity.class);
            startActivity(aboutIntent);
        }

        // The drawer is closed on every path, and returning true marks the tapped item as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        //close nav drawer
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    /**
     * Lists the photo folder off the UI thread. onPreExecute, onProgressUpdate and onPostExecute
     * run on the UI thread, so the adapter's list is only changed there.
     */
    public class AsyncTaskLoadFiles extends AsyncTask<Void, String, Void> {

        File targetDirectory;
        /**
         * The adapter given at construction, not the activity's current field, so a task that
         * outlives its adapter never fills the new one.
         */
        ImageAdapter myTaskAdapter;

        public AsyncTaskLoadFiles(ImageAdapter adapter) {
            myTaskAdapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            // getFilesDir is app-private internal storage, so the folder is not visible to other
            // apps.
            targetDirectory = new File(getFilesDir(), "Photos");
            // Clearing happens before any path is added, so a reused adapter would not keep
            // entries from a previous load.
            myTaskAdapter.clear();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only names ending in exactly ".jpg" or ".JPG" are included; mixed-case endings such
            // as ".Jpg" are skipped.
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jpg") || name.endsWith(".JPG");
                }
            };

            // listFiles returns null if the folder does not exist yet or cannot be read; that is
            // an empty gallery.
            File[] files = targetDirectory.listFiles(filter);
            if (files == null) return null;
            //Sort by name (ascending)
            Arrays.sort(files);

            // Cancellation is checked after each publish, so one more path can still be added
            // after cancel is called.
            for (File file : files) {
                publishProgress(file.getAbsolutePath());
                if (isCancelled()) break;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // add does not notify the grid, so new items appear all at once when onPostExecute
            // calls notifyDataSetChanged.
            myTaskAdapter.add(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Not called when the task was cancelled, so a cancelled load's adapter is never
            // refreshed; it has already been detached from the grid by then.
            myTaskAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

    /**
     * Backs the grid with a list of absolute file paths. It builds square-cropped image cells and
     * decodes each thumbnail in the background.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * Filled only by the load task through add and clear, both on the UI thread.
         */
        ArrayList<String> itemList = new ArrayList<String>();

        public ImageAdapter(Context c) {
            mContext = c;
        }

        void add(String path) {
            itemList.add(path);
        }

        void clear() {
            itemList.clear();
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the path String, which the item click listener casts back to String.
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click listener uses the position, not the id.
            return 0;
        }

        /**
         * Every call starts a new background decode, including calls for the same cell when the
         * grid scrolls or redraws.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {

                final ImageView imageView = new ImageView(mContext);
                convertView = imageView;
                imageView.setLayoutParams(new GridView.LayoutParams(thumbnailWidth, thumbnailHeight));
                // CENTER_CROP fills the whole 4:3 cell and trims whatever part of the image falls
                // outside it.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                holder = new ViewHolder();
                holder.image = imageView;

                convertView.setTag(holder);
            } else {
                // A recycled cell still shows its previous photo, so it is blanked until its new
                // bitmap is ready.
                holder = (ViewHolder) convertView.getTag();
                ((ImageView) convertView).setImageBitmap(null);
            }
            // Records which position this cell now shows; onPostExecute compares against it to
            // drop results for a cell that has since been reused.
            holder.position = position;


            // The decode uses the position captured when getView was called. If the view is
            // recycled before it finishes, the holder has a new position and the older result is
            // dropped.
            new AsyncTask<ViewHolder, Void, Bitmap>() {
                // Set in doInBackground and read in onPostExecute, which the task framework runs
                // after doInBackground returns.
                private ViewHolder v;

                @Override
                protected Bitmap doInBackground(ViewHolder... params) {
                    Bitmap thumbnail = null;
                    boolean result;

                    try {
                        // Reads itemList from the background thread, using the position captured
                        // when getView ran.
                        ExifInterface exif = new ExifInterface(itemList.get(position));

                        // The embedded Exif thumbnail is preferred because it is small and cheap
                        // to decode. If the file has none, thumbnail stays null and the fallback
                        // below decodes the file itself.
                        if (exif.hasThumbnail()) {
                            byte[] thumbnailBytes = exif.getThumbnail();
                            thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
                        }
                        result = true;
                    } catch (IOException e) {
                        result = false;
                        Logger.error("Error loading thumbnail image");
                        Logger.error(e);
                    }

                    //Fall back to decoding the full file if Exif could not be read or had no thumbnail
                    if (!result || thumbnail == null){
                        // Also reached when the Exif data was read but held no thumbnail. If the
                        // file itself cannot be decoded, BitmapFactory returns null and the cell
                        // stays blank.
                        thumbnail = decodeSampledBitmapFromUri(itemList.get(position), thumbnailWidth, thumbnailHeight);
                    }

                    v = params[0];
                    return thumbnail;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    // Only applied if the holder still refers to the position this task was
                    // started for.
                    if (v.position == position) v.image.setImageBitmap(result);
                }
            }.execute(holder);

            return convertView;
        }

        /**
         * Two passes: the first reads only the image size without allocating pixels, and the
         * second decodes a downscaled copy.
         */
        public Bitmap decodeSampledBitmapFromUri(String path, int reqWidth, int reqHeight) {

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        }

        /**
         * The factor is the rounded ratio of the shorter side to its target. For example, a
         * 4000x3000 photo with a 270x201 target is landscape, so it uses round(3000/201) =
         * round(14.93) = 15. An image already within both targets keeps 1.
         */
        public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            // Math.round can yield 0 when the chosen side is less than half its target.
            // BitmapFactory treats any inSampleSize below 1 as 1.
            if (height > reqHeight || width > reqWidth) {
                if (width > height) {
                    inSampleSize = Math.round((float) height / (float) reqHeight);
                } else {
                    inSampleSize = Math.round((float) width / (float) reqWidth);
                }
            }
            return inSampleSize;
        }


        /**
         * Ties a reused cell's ImageView to the position it currently shows.
         */
        class ViewHolder {
            ImageView image;
            int position;
        }
    }

    /**
     * Static so that the system can recreate it after configuration changes; this is also why it
     * reaches the photo through the outer class's static field.
     */
    public static class imageViewDialogFragment extends DialogFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A style of 0 keeps the theme's default dialog style and only hides the title bar.
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

            // The static field is empty again after the process was killed; the fragment's
            // arguments keep the path.
            jpgdialogFile = new File(getArguments().getString("path"));
            final View view = inflater.inflate(R.layout.anti_theft_photoview, container, false);
            ImageView iv = view.findViewById(R.id.image);
            final TextView dateTextView = view.findViewById(R.id.textPath);
            Button closeButton = view.findViewById(R.id.closeDialogButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // getDialog returns null if the fragment is not shown as a dialog, so the
                        // NullPointerException is caught and logged.
                        getDialog().dismiss();
                    } catch (NullPointerException e) {
                        Logger.error("Unable to dismiss the dialog");
                        Logger.error(e);
                    }
                }
            });

            Button deleteButton = view.findViewById(R.id.deleteDialogButton);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try {
                        // The confirmation dialog is built from the fragment's context;
                        // BadTokenException is caught below in case that window is no longer
                        // valid.
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                        alertBuilder.setTitle("Delete Photo");
                        alertBuilder.setMessage("Are you sure you want to delete?");
                        alertBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.info("YES clicked");

                                //Delete the file
                                try {
                                    // Deletes whatever jpgdialogFile points to when YES is
                                    // pressed. The gallery drops the photo when it reloads after
                                    // focus returns.
                                    jpgdialogFile.delete();

                                } catch (Exception e) {
                                    Logger.error("Failed to delete the file: " + jpgdialogFile.getPath() );
                                    Logger.error(e);
                                    Toast.makeText(getContext(), "Error: Failed to delete the photo", Toast.LENGTH_LONG).show();

                                } finally {
                                    // Runs whether or not deletion succeeded; it closes the
                                    // confirmation and then the photo dialog.
                                    dialog.dismiss();
                                    try {
                                        getDialog().dismiss();
                                    } catch (NullPointerException e) {
                                        Logger.error("Unable to dismiss the dialog");
                                        Logger.error(e);
                                    }

                                }

                            }
                        });

                        alertBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.info("NO clicked");
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alertDialog = alertBuilder.create();
                        alertDialog.show();
                        TextView textView = alertDialog.findViewById(android.R.id.message);
                        Typeface face = ResourcesCompat.getFont(getContext(), R.font.lausanne400);
                        textView.setTypeface(face);
                        textView.setLineSpacing(0, 1.2f);
                    } catch (WindowManager.BadTokenException e) {
                        //use a log message
                        Logger.error("Cannot display alert, activity has been destroyed");
                        Logger.error(e);
                    }
                }
            });

            // The date line is filled only for an existing file; otherwise it keeps whatever text
            // the layout gives it.
            if (jpgdialogFile.exists()) {
                ExifInterface exif = null;

                //try and get the Exif date first
                try {
                    // The Exif date text has the form "yyyy:MM:dd HH:mm:ss". If the attribute is
                    // missing, parse throws and the catch clears exif, so the file date below is
                    // used instead.
                    exif = new ExifInterface(jpgdialogFile.getPath());
                    Logger.info("Using Exif date");
                    String dateString = exif.getAttribute(ExifInterface.TAG_DATETIME);
                    SimpleDateFormat jpgSdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
                    // A missing attribute gives null here, which makes parse throw; a value that
                    // does not match the pattern also throws.
                    Date date = jpgSdf.parse(dateString);
                    DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                    dateTextView.setText(sdf.format(date));
                } catch (Exception e) {
                    Logger.error("Error retrieving Exif data");
                    Logger.error(e);
                    exif = null;
                }

                //as a backup method use file last modified date
                if (exif == null) {
                    Logger.info("Exif date not found, using file last modified date");
                    // lastModified returns 0 when the time cannot be read, which formats as the
                    // epoch start.
                    Date lastModDate = new Date(jpgdialogFile.lastModified());
                    DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                    dateTextView.setText(sdf.format(lastModDate));
                }
            }

            // The photo is decoded at no more than the screen's size.
            iv.setImageBitmap(decodeSampledBitmapFromUri(jpgdialogFile.getPath()));
            return view;

        }

    }

    /**
     * Static and independent of the adapter, so the dialog fragment can call it. It sizes the
     * decode to the device screen rather than to a requested size.
     */
    public static Bitmap decodeSampledBitmapFromUri(String path) {
        // Bounds first, then the largest reduction that still covers the screen.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        // Integer division rounds each ratio down, and the smaller one is used, so the result
        // still covers the screen on at least one side. For example, an 8000x6000 photo on a
        // 1080x2340 screen gives min(7, 2) = 2. An image smaller than the screen gives 0, and max
        // lifts it to 1.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / screen.widthPixels, options.outHeight / screen.heightPixels));
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

}
