package com.garvedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Send Diagnostics zips the app's log files and uploads them. Alone in its class, so that this
 * JVM's app start is the one that set up the log file in this test's files folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    @Rule
    public final StubServerRule server = new StubServerRule();

    /** Confirms Send on the About page and waits for the dialog that ends it. */
    static AboutActivity sendDiagnostics() {
        // A fresh About screen per call, so each send starts from a newly built page.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.buttonDiagnostics).performClick();
        // The confirm dialog opened by the click must be showing here. The positive button starts
        // the send.
        TestScreens.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The progress bar going GONE marks the end of the send, on success or failure. Only after
        // that is the result dialog read.
        TestScreens.await(() -> about.findViewById(R.id.progressBarAbout).getVisibility() == View.GONE);
        return about;
    }

    @Test
    public void sendsTheAppLogsZippedUnderTheSupportPin() throws Exception {
        sendDiagnostics();
        assertEquals("Diagnostics successfully sent.", TestScreens.dialogMessage());

        String pin = TestScreens.prefs().getString("CertoSupportPin", "");
        // The pin is exactly six digits, and the upload is stored as that pin plus ".zip".
        assertTrue(pin.matches("[0-9]{6}"));
        File upload = new File(server.dataDir, pin + ".zip");
        assertTrue(upload.isFile());
        Set<String> entries = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(upload))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
                // Every entry must already contain the line logged when the user started the send,
                // so the log is zipped after that line is written.
                String log = new String(zip.readAllBytes());
                assertTrue(log.contains("User initiated send diagnostics"));
            }
        }
        // Exactly one entry, log.txt, and no other file from the files folder.
        assertEquals(Set.of("log.txt"), entries);
    }
}
