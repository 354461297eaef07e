package com.garvedex.android;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.tinylog.Logger;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7's error paths. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsErrorsTest {

    @Test
    public void uploadServerUnreachableGives1006() throws IOException {
        // The stand-in is not running here.
        new File(TestScreens.app().getFilesDir(), "notes.txt").createNewFile();
        DiagnosticsTest.sendDiagnostics();
        assertTrue(TestScreens.dialogMessage().endsWith("Error code 1006"));
    }

    @Test
    public void noLogFilesGives1008() {
        // The log writer opens its file with the first entry; that file is then removed.
        Logger.info("Diagnostics test");
        for (File file : TestScreens.app().getFilesDir().listFiles()) {
            file.delete();
        }
        DiagnosticsTest.sendDiagnostics();
        assertTrue(TestScreens.dialogMessage().endsWith("Error code 1008"));
    }
}
