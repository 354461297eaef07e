/*
 * Starts the HTTPS server from stubs with the keystore and data folder given as system properties.
 * It then launches whatever activity the manifest's launch intent names, runs the main looper
 * until idle, and prints the visible texts of that screen depth-first. The server is stopped in
 * the finally block, so a failing launch does not leave it running.
 */
package com.garvedex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * The README's run command (mvn -q test -Dtest=RunApp): starts the HTTPS stand-in of stubs/, then
 * the app's launcher activity from the manifest's MAIN/LAUNCHER intent, and prints the texts of
 * the first screen's visible views.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Both stub.keyStore and stub.dataDir must be set; a missing one gives a null path, and
        // new File throws NullPointerException.
        HttpsServer server = StubServer.start(new File(System.getProperty("stub.keyStore")), new File(System.getProperty("stub.dataDir")));
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // asSubclass throws ClassCastException if the launcher class is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Lets work posted during setup run, so the printed texts include it.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + launcher.getSimpleName());
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop(0);
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, and the rest are printed trimmed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
