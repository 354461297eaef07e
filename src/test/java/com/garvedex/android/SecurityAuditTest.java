/*
 * Checks SecurityAuditActivity against device state faked through Robolectric shadows: the @Before
 * step makes all four audited settings secure, and a test flips some of them before the activity
 * is built. audit() builds the activity and pumps the main looper until the progress bar is gone,
 * the sign that the checks have posted their results. Rows and the header are judged by their text
 * and by the drawable resource their background was created from. An insecure row's button opens a
 * dialog whose positive button starts a settings intent, and when no app handles that intent the
 * activity falls back to the main settings page.
 */
package com.garvedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The audit rows and header follow the device state; each insecure row leads to its settings. */
@RunWith(RobolectricTestRunner.class)
public class SecurityAuditTest {

    @Before
    public void secureDevice() {
        // A real (not emulator) device, release keys, a screen lock, no developer options, encrypted.
        ShadowBuild.setFingerprint("maker/device/device:15/ID/1:user/release-keys");
        ShadowBuild.setProduct("device");
        // release-keys tags give the "Not rooted" row; the insecure test switches them to
        // test-keys.
        ShadowBuild.setTags("release-keys");
        // A secure keyguard stands for a screen lock, which turns the passcode row green and hides
        // its button.
        shadowOf((KeyguardManager) TestScreens.app().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        Settings.Global.putInt(TestScreens.app().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        // ACTIVE_PER_USER is the encrypted case here; the insecure test uses
        // ENCRYPTION_STATUS_INACTIVE.
        shadowOf((DevicePolicyManager) TestScreens.app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER);
    }

    private SecurityAuditActivity audit() {
        SecurityAuditActivity audit = Robolectric.buildActivity(SecurityAuditActivity.class).setup().get();
        // The lambda looks the view up again on each poll; await fails the test after 20 seconds
        // if the bar never hides.
        TestScreens.await(() -> audit.findViewById(R.id.progressBarSecurity).getVisibility() == View.GONE);
        return audit;
    }

    private static String text(SecurityAuditActivity audit, int id) {
        return ((TextView) audit.findViewById(id)).getText().toString();
    }

    /**
     * Yields the resource id the view's background drawable was created from, so it can be
     * compared with R.drawable constants.
     */
    private static int background(SecurityAuditActivity audit, int id) {
        return TestScreens.resId(audit.findViewById(id).getBackground());
    }

    @Test
    public void secureDeviceGivesGreenHeaderAndPlayProtectKeepsItsText() {
        SecurityAuditActivity audit = audit();
        assertEquals("Your settings are secure", text(audit, R.id.security_audit_status_text));
        assertEquals(R.drawable.top_area_green, background(audit, R.id.security_audit_status_area));
        // All four checked rows must be green; the Play Protect row is judged only by its text
        // below.
        for (int row : new int[]{R.id.rooted_container, R.id.passcode_container, R.id.dev_container, R.id.encrypted_container}) {
            assertEquals(R.drawable.results_row_green, background(audit, row));
        }
        assertEquals("Not rooted", text(audit, R.id.rooted_container_title));
        // A secure passcode row hides its button, leaving nothing to act on.
        assertEquals(View.GONE, audit.findViewById(R.id.passcode_container_button).getVisibility());
        // No Google Play services here: the SafetyNet request fails and the row stays as laid out.
        assertEquals("Checking Google Play Protect…", text(audit, R.id.playprot_container_text));
        // A fully secure result leaves the audit open.
        assertFalse(audit.isFinishing());
    }

    @Test
    public void eachInsecureSettingTurnsItsRowAndTheHeaderOrange() {
        // All four checks are made insecure at once, so every row and the header must turn orange.
        ShadowBuild.setTags("test-keys");
        shadowOf((KeyguardManager) TestScreens.app().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(false);
        Settings.Global.putInt(TestScreens.app().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        shadowOf((DevicePolicyManager) TestScreens.app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        SecurityAuditActivity audit = audit();

        assertEquals("Insecure settings detected", text(audit, R.id.security_audit_status_text));
        assertEquals(R.drawable.top_area_orange, background(audit, R.id.security_audit_status_area));
        assertEquals("Device is rooted", text(audit, R.id.rooted_container_title));
        for (int row : new int[]{R.id.rooted_container, R.id.passcode_container, R.id.dev_container, R.id.encrypted_container}) {
            assertEquals(R.drawable.results_row_orange, background(audit, row));
        }

        // Root: advice only.
        audit.findViewById(R.id.rooted_container_button).performClick();
        assertTrue(TestScreens.dialogMessage().startsWith("We are unable to un-root your device"));

        // The others: Continue opens the matching settings page.
        String[][] rows = {{"passcode", DevicePolicyManager.ACTION_SET_NEW_PASSWORD},
                {"dev", Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS}, {"encrypted", Settings.ACTION_SECURITY_SETTINGS}};
        for (String[] row : rows) {
            // Button ids are looked up by name, e.g. "passcode" gives passcode_container_button,
            // so the table drives all three rows.
            int button = audit.getResources().getIdentifier(row[0] + "_container_button", "id", audit.getPackageName());
            audit.findViewById(button).performClick();
            // The positive button is the dialog's Continue; the intent it starts must carry the
            // row's settings action.
            TestScreens.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // click's intent.
            assertEquals(row[1], shadowOf(audit).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void settingsPageThatCannotStartFallsBackToMainSettings() {
        shadowOf((KeyguardManager) TestScreens.app().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(false);
        // With this, starting ACTION_SET_NEW_PASSWORD fails for lack of a handler while
        // ACTION_SETTINGS succeeds, so the passcode button has to fall back.
        TestScreens.onlyAppsFor(Settings.ACTION_SETTINGS);
        SecurityAuditActivity audit = audit();
        audit.findViewById(R.id.passcode_container_button).performClick();
        TestScreens.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(audit).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, started.getAction());
    }
}
