/*
 * Drives the review popup the dashboard shows after a scan. The popup appears once ResultsJSON is
 * stored and the dashboard resumes. Its pages live in the popup's own child fragment container.
 * The star rating is saved to preferences, and non-empty feedback is posted to the StubServerRule
 * server, which writes it as feedback-1.json in its data folder. The second test checks that empty
 * feedback stays on page three, writes no file, and that closing from there removes the popup.
 */
package com.garvedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The review popup the dashboard shows once after a scan; feedback goes to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    /**
     * Runs the server for the length of each test; dataDir is where it stores what it receives.
     */
    @Rule
    public final StubServerRule server = new StubServerRule();

    private static Fragment page(DialogFragment popup) {
        // The current page is whatever fragment sits in the popup's container, so callers look it
        // up again after each step instead of keeping it.
        return popup.getChildFragmentManager().findFragmentById(R.id.reviewFragmentContainer);
    }

    private static DialogFragment popupAfterScan(ActivityController<MainActivity> dashboard) {
        // A minimal results JSON with no high threats is enough to count as a finished scan.
        TestScreens.setPref("ResultsJSON", "{\"threatCountHigh\":0}");
        // The dashboard was built before this preference existed, so a pause and resume makes it
        // check again.
        dashboard.pause().resume();
        TestScreens.idle();
        // Null when the dashboard decided not to show the popup.
        return (DialogFragment) dashboard.get().getSupportFragmentManager().findFragmentByTag("review");
    }

    @Test
    public void ratingAndFeedbackAreSentOnceAfterTheFirstScan() throws Exception {
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        // No popup appears before any scan result is stored.
        assertNull(dashboard.get().getSupportFragmentManager().findFragmentByTag("review"));

        DialogFragment popup = popupAfterScan(dashboard);
        ((RatingBar) page(popup).getView().findViewById(R.id.ratingBarReview)).setRating(4);
        page(popup).getView().findViewById(R.id.buttonReviewNext2).performClick();
        TestScreens.idle();
        // The rating is saved when leaving page two and read back as a float, compared with zero
        // tolerance.
        assertEquals(4f, TestScreens.prefs().getFloat("FeedbackRating", 0), 0f);

        assertTrue(page(popup) instanceof FragmentReview3);
        ((EditText) page(popup).getView().findViewById(R.id.editTextFeedback)).setText("Found the tracker, thanks");
        page(popup).getView().findViewById(R.id.buttonReviewNext3).performClick();
        // Polls until page four shows, and only then reads the file the server wrote.
        TestScreens.await(() -> page(popup) instanceof FragmentReview4);
        String sent = Files.readString(new File(server.dataDir, "feedback-1.json").toPath());
        // The exact body, with Stars, Message and Source in that order.
        assertEquals("{\"Stars\":4,\"Message\":\"Found the tracker, thanks\",\"Source\":\"Android\"}", sent);

        page(popup).getView().findViewById(R.id.buttonReviewClose4).performClick();
        TestScreens.idle();
        assertNull(dashboard.get().getSupportFragmentManager().findFragmentByTag("review"));

        // Shown once only.
        dashboard.pause().resume();
        TestScreens.idle();
        assertNull(dashboard.get().getSupportFragmentManager().findFragmentByTag("review"));
    }

    @Test
    public void emptyFeedbackSendsNothingAndCloseEndsThePopup() throws Exception {
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        DialogFragment popup = popupAfterScan(dashboard);
        page(popup).getView().findViewById(R.id.buttonReviewNext2).performClick();
        TestScreens.idle();
        page(popup).getView().findViewById(R.id.buttonReviewNext3).performClick();
        // The sleep and idle give any background send time to happen before checking that nothing
        // was written.
        Thread.sleep(500);
        TestScreens.idle();
        assertTrue(page(popup) instanceof FragmentReview3);
        assertFalse(new File(server.dataDir, "feedback-1.json").exists());

        // Closing from page three ends the popup without going on to page four.
        page(popup).getView().findViewById(R.id.buttonReviewClose3).performClick();
        TestScreens.idle();
        assertNull(dashboard.get().getSupportFragmentManager().findFragmentByTag("review"));
    }
}
