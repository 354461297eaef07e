/*
 * Robolectric tests for the Intruder Detection path: the drawer entry, its tutorial shown once,
 * and the photo gallery. The gallery tests write JPEG files into the app's Photos folder and wait
 * for the gallery's loader. They check order, thumbnails, the dates the viewer shows, deletion,
 * and the viewer surviving recreation. The grid helper blocks on the loader, then idles the main
 * looper, before the test reads the adapter.
 */
package com.garvedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Intruder Detection tutorial and photo gallery, on a Pro user's path. */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftTest {

    @Test
    public void proUserOpensIntruderDetectionAndItsTutorialOnce() {
        // ProUser must be true, so that the drawer's theft item opens AntiTheftActivity instead of
        // its upgrade page.
        TestScreens.setPref("ProUser", true);
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_theft, 0);
        Intent theft = shadowOf(dashboard).getNextStartedActivity();
        AntiTheftActivity antiTheft = Robolectric.buildActivity(AntiTheftActivity.class, theft).setup().get();

        // On a first visit the entry must start the tutorial by itself, since AntiTheftFirstRun
        // still defaults to true.
        Intent first = shadowOf(antiTheft).getNextStartedActivity();
        assertEquals(AntiTheftTutorialActivity.class.getName(), first.getComponent().getClassName());
        AntiTheftTutorialActivity tutorial = Robolectric.buildActivity(AntiTheftTutorialActivity.class, first).setup().get();
        int[] steps = {R.id.textViewStep1, R.id.textViewStep2, R.id.textViewStep3};
        for (int i = 0; i < 3; i++) {
            Spanned step = (Spanned) ((TextView) tutorial.findViewById(steps[i])).getText();
            assertTrue(step.toString().startsWith((i + 1) + ". "));
            // Each step starts with its number and a dot. The test expects the first two
            // characters, such as "1.", to be bold and in the main text colour.
            StyleSpan bold = step.getSpans(0, 1, StyleSpan.class)[0];
            assertEquals(Typeface.BOLD, bold.getStyle());
            assertEquals(2, step.getSpanEnd(bold));
            assertEquals(ContextCompat.getColor(tutorial, R.color.certoTextMain),
                    step.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        }
        assertEquals("GET STARTED", ((TextView) tutorial.findViewById(R.id.buttonGetStarted)).getText().toString());
        // Setting up the tutorial must already store false, before any button is pressed.
        assertFalse(TestScreens.prefs().getBoolean("AntiTheftFirstRun", true));
        TestScreens.click(tutorial.getWindow().getDecorView(), "GET STARTED");
        assertTrue(tutorial.isFinishing());

        // Seen once: the entry no longer opens it by itself, its buttons open tutorial and gallery.
        antiTheft = Robolectric.buildActivity(AntiTheftActivity.class, theft).setup().get();
        // With the flag now false, creating the entry must start no activity.
        assertNull(shadowOf(antiTheft).getNextStartedActivity());
        TestScreens.click(antiTheft.getWindow().getDecorView(), "HOW IT WORKS");
        Intent again = shadowOf(antiTheft).getNextStartedActivity();
        tutorial = Robolectric.buildActivity(AntiTheftTutorialActivity.class, again).setup().get();
        // Opened again, the tutorial's button must read CLOSE instead of GET STARTED.
        assertEquals("CLOSE", ((TextView) tutorial.findViewById(R.id.buttonGetStarted)).getText().toString());
        TestScreens.click(antiTheft.getWindow().getDecorView(), "INTRUDER PHOTOS");
        assertEquals(AntiTheftGalleryActivity.class.getName(), shadowOf(antiTheft).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Writes a blank 64 by 48 RGB JPEG into files/Photos, creating the folder if needed, and
     * returns the file.
     */
    private static File photo(String name) throws IOException {
        File folder = new File(TestScreens.app().getFilesDir(), "Photos");
        folder.mkdirs();
        File file = new File(folder, name);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * True only when the view holds a BitmapDrawable with a non-null bitmap, which is how a loaded
     * image is detected.
     */
    private static boolean bitmapShown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    /**
     * Waits up to 20 seconds for the gallery's file-loading task and turns any failure into an
     * AssertionError. It then idles the main looper so the results reach the grid before the
     * caller reads it.
     */
    private static GridView grid(AntiTheftGalleryActivity gallery) {
        GridView grid = gallery.findViewById(R.id.gridView);
        try {
            // get() rethrows what the loader's background work threw.
            gallery.myAsyncTaskLoadFiles.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        TestScreens.idle();
        return grid;
    }

    /** Taps a photo and returns the date the viewer shows. */
    private static String open(AntiTheftGalleryActivity gallery, int position) {
        GridView grid = grid(gallery);
        grid.performItemClick(null, position, 0);
        TestScreens.idle();
        // The viewer is found by its "dialog" tag and must already show a decoded image before its
        // date text is returned.
        DialogFragment viewer = (DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(bitmapShown((ImageView) viewer.getView().findViewById(R.id.image)));
        return ((TextView) viewer.getView().findViewById(R.id.textPath)).getText().toString();
    }

    @Test
    public void galleryShowsPhotosByNameWithTheirDatesAndDeletes() throws Exception {
        // One photo gets an Exif DateTime and the other only a file modification time, so both
        // date sources are tested.
        File withExif = photo("b_20240501.jpg");
        ExifInterface exif = new ExifInterface(withExif.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:01 10:20:30");
        exif.saveAttributes();
        File plain = photo("a_plain.JPG");
        assertTrue(plain.setLastModified(1600000000000L));
        // notes.png holds JPEG data under a .png name, and the expected count of 2 shows it is
        // left out of the grid.
        photo("notes.png").renameTo(new File(plain.getParent(), "notes.png"));
        // A stored count of 3 new photos is expected to be reset to 0 once the gallery opens.
        TestScreens.setPref("NewPhotos", 3);

        ActivityController<AntiTheftGalleryActivity> controller = Robolectric.buildActivity(AntiTheftGalleryActivity.class).setup();
        AntiTheftGalleryActivity gallery = controller.get();
        assertEquals(0, TestScreens.prefs().getInt("NewPhotos", -1));
        GridView grid = grid(gallery);
        // Items are absolute paths, with a_plain.JPG before b_20240501.jpg. The photos are
        // therefore ordered by name, and an upper-case extension is accepted.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(plain.getAbsolutePath(), grid.getAdapter().getItem(0));
        assertEquals(withExif.getAbsolutePath(), grid.getAdapter().getItem(1));

        // Each cell gets a thumbnail, also for a photo without an Exif thumbnail.
        ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
        // The thumbnail is decoded in the background, so the test polls until the cell shows a
        // bitmap.
        TestScreens.await(() -> bitmapShown(cell));

        // The viewer's date uses the default locale's short date-time format. It comes from the
        // file modification time for the plain photo and from the parsed Exif DateTime for the
        // other.
        DateFormat shortDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        assertEquals(shortDate.format(new Date(1600000000000L)), open(gallery, 0));
        String exifDate = shortDate.format(new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2024:05:01 10:20:30"));
        assertEquals(exifDate, open(gallery, 1));

        // The viewer is recreated after the process was killed, which empties the static field.
        AntiTheftGalleryActivity.jpgdialogFile = null;
        // The restored viewer must still show the Exif date with the static field emptied.
        gallery = controller.recreate().get();
        TestScreens.idle();
        DialogFragment viewer = (DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(exifDate, ((TextView) viewer.getView().findViewById(R.id.textPath)).getText().toString());
        viewer.getView().findViewById(R.id.deleteDialogButton).performClick();
        // Confirming the delete dialog must remove the file from disk.
        TestScreens.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(withExif.exists());
        // Regaining window focus is expected to reload the grid, which then holds one photo.
        controller.windowFocusChanged(true);
        assertEquals(1, grid(gallery).getAdapter().getCount());
    }

    @Test
    public void newUserWithoutPhotosFolderGetsAnEmptyGallery() {
        // No Photos folder is created first, so the gallery must load zero items without failing
        // and keep the grid visible.
        AntiTheftGalleryActivity gallery = Robolectric.buildActivity(AntiTheftGalleryActivity.class).setup().get();
        assertEquals(0, grid(gallery).getAdapter().getCount());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gridView).getVisibility());
    }
}
