package com.garvedex.android;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.tinylog.Logger;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Send Diagnostics error paths. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsErrorsTest {

    /**
     * The first send runs with no stub server listening. The second runs with a server that fails
     * to store the upload. Both must end in 1006.
     */
    @Test
    public void uploadServerUnreachableOrFailingGives1006() throws Exception {
        // The stand-in is not running here.
        new File(TestScreens.app().getFilesDir(), "notes.txt").createNewFile();
        DiagnosticsTest.sendDiagnostics();
        assertTrue(TestScreens.dialogMessage().endsWith("Error code 1006"));

        // Now it runs but cannot store the zip (a folder has its name), so it answers 500.
        StubServerRule server = new StubServerRule();
        // A folder named after the support pin plus ".zip" blocks the server from writing the
        // upload. mkdirs must succeed, or this case never happens.
        assertTrue(new File(server.dataDir, TestScreens.prefs().getString("CertoSupportPin", "") + ".zip").mkdirs());
        server.before();
        try {
            DiagnosticsTest.sendDiagnostics();
        } finally {
            // Stopped in finally so the server shuts down even when the send throws.
            server.after();
        }
        assertTrue(TestScreens.dialogMessage().endsWith("Error code 1006"));
    }

    @Test
    public void noLogFilesGives1008() {
        // The log writer opens its file with the first entry; that file is then removed.
        Logger.info("Diagnostics test");
        // Deleting every file, including the log just opened, leaves nothing to zip. That is the
        // 1008 case.
        for (File file : TestScreens.app().getFilesDir().listFiles()) {
            file.delete();
        }
        DiagnosticsTest.sendDiagnostics();
        assertTrue(TestScreens.dialogMessage().endsWith("Error code 1008"));
    }
}
