/*
 * Static helpers shared by the Robolectric tests, with no state of their own: each call goes to
 * the Robolectric application, its "CertoPrefs" preferences, the main looper, or the shadow dialog
 * and package manager. Views are found by visible text and clicked as a user would, and each click
 * or dialog press is followed by idle() so that posted work runs before the test asserts. await()
 * polls a condition while pumping the main looper, which is how tests wait for background work.
 * allFilesAccess and onlyAppsFor change what the app sees of its file access and of installed
 * handlers.
 */
package com.garvedex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the tests: finding views as a user sees them, waiting for background work. */
final class TestScreens {

    private TestScreens() {
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setPref(String key, Object value) {
        // Values other than Boolean or Integer are cast to String, so any other type throws
        // ClassCastException.
        android.content.SharedPreferences.Editor editor = app().getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        // commit writes synchronously, so an activity built right afterwards already sees the
        // value.
        editor.commit();
    }

    static android.content.SharedPreferences prefs() {
        return app().getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
    }

    /** The visible view whose text is exactly the given text, or null. */
    static View findByText(View root, String text) {
        // A view that is not VISIBLE hides its whole subtree, so hidden buttons are never matched.
        if (root.getVisibility() != View.VISIBLE) return null;
        // The match is exact and case-sensitive: "ALLOW" does not match "Allow".
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            // Depth-first in child order; the first match wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(View root, String text) {
        View view = findByText(root, text);
        // fail throws, so performClick is never reached with null.
        if (view == null) fail("no visible view with text " + text);
        view.performClick();
        idle();
    }

    static void idle() {
        // Runs the tasks already due on the main looper, where background work posts its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: background tasks post their results there. */
    static void await(BooleanSupplier condition) {
        // The 20-second limit is checked only while the condition is false; a condition that
        // already holds returns without pumping at all.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            try {
                // The short sleep gives background threads time to progress between pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Dialog latestDialog() {
        // Tests rely on the dialog they just opened being the latest one shown.
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The cast expects an appcompat AlertDialog; any other dialog type throws ClassCastException.
     */
    static void clickDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(which).performClick();
        idle();
    }

    static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** All-files access (Android 11+) as the user left it in settings. */
    static void allFilesAccess(boolean granted) {
        // Adds an external directory named "sdcard" to the shadow environment before the mode is
        // set.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        android.app.AppOpsManager appOps = app().getSystemService(android.app.AppOpsManager.class);
        // Denied is MODE_ERRORED rather than a default mode, so the app reads an explicit refusal.
        appOps.setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app().getPackageName(),
                granted ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /** Makes startActivity refuse intents that no installed app handles, except the given actions. */
    static void onlyAppsFor(String... actions) {
        // With activity checking on, startActivity throws ActivityNotFoundException for any intent
        // that no registered activity matches.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String action : actions) {
            // The handler class name is made from the action with dots replaced, e.g.
            // "android.settings.SETTINGS" gives com.example.handler.android_settings_SETTINGS.
            ComponentName handler = new ComponentName("com.example.handler", "com.example.handler." + action.replace('.', '_'));
            shadowOf(app().getPackageManager()).addActivityIfNotPresent(handler);
            IntentFilter filter = new IntentFilter(action);
            // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so a filter without
            // it would not match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(handler, filter);
        }
    }
}
