/*
 * Robolectric tests for the About page and the breach-check upgrade page, using the TestScreens
 * helpers for preferences, clicks and dialogs. They check the shown app version, plan, database
 * version and support PIN, and that the PIN survives another application start. They also check
 * the address each link starts, and that link clicks show an error dialog when the test expects no
 * app to handle them. Finally, the upgrade page's four bullets must each carry one bullet span,
 * and its button must open UpgradeActivity.
 */
package com.garvedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About page and breach-check upgrade page. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Returns a view's text on the About page as a plain String for equality checks.
     */
    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionPlanDatabaseAndSupportIdAndOpensItsLinks() {
        // Set before the page is built, because the database version the page is expected to show
        // is this stored 3.
        TestScreens.setPref("DBVersion", 3);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("2.2.0", text(about, R.id.textViewAppVersion));
        assertEquals("Free", text(about, R.id.textViewSubscriptionStatus));
        assertEquals("3", text(about, R.id.textViewDBVersion));
        // The PIN must be six digits with no leading zero, which fits SecurityApplication's 100000
        // plus a random number below 900000.
        String pin = TestScreens.prefs().getString("CertoSupportPin", "");
        assertTrue(pin.matches("[1-9][0-9]{5}"));
        assertEquals(pin, text(about, R.id.textViewSupportID));
        // Running the application's onCreate again must keep the existing PIN, because a new one
        // is made only when the key is absent.
        TestScreens.app().onCreate();
        assertEquals(pin, TestScreens.prefs().getString("CertoSupportPin", ""));

        TextView manage = about.findViewById(R.id.textViewManageSubscription);
        Spanned line = (Spanned) manage.getText();
        // Takes the first clickable span in the manage-subscription line, checks the text it
        // covers, and clicks it to read the address of the activity it starts.
        ClickableSpan googlePlay = line.getSpans(0, line.length(), ClickableSpan.class)[0];
        assertEquals("Google Play", line.subSequence(line.getSpanStart(googlePlay), line.getSpanEnd(googlePlay)).toString());
        googlePlay.onClick(manage);
        assertEquals(Uri.parse("https://play.google.com/store/account/subscriptions"), shadowOf(about).getNextStartedActivity().getData());

        View root = about.getWindow().getDecorView();
        TestScreens.click(root, "End User License Agreement");
        assertEquals(Uri.parse("https://www.examplesoft.example/end-user-license-agreement-android/"), shadowOf(about).getNextStartedActivity().getData());
        TestScreens.click(root, "Privacy Policy");
        assertEquals(Uri.parse("https://www.examplesoft.example/privacy-policy/"), shadowOf(about).getNextStartedActivity().getData());
    }

    @Test
    public void premiumUserAndLinksWithoutBrowserFallBackToDialogs() {
        TestScreens.setPref("ProUser", true);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Premium", text(about, R.id.textViewSubscriptionStatus));

        // After TestScreens.onlyAppsFor(), each link click is expected to end in an error dialog
        // whose message names the document that could not be opened.
        TestScreens.onlyAppsFor();
        View root = about.getWindow().getDecorView();
        TestScreens.click(root, "End User License Agreement");
        assertTrue(TestScreens.dialogMessage().startsWith("Unable to open License Agreement."));
        TestScreens.click(root, "Privacy Policy");
        assertTrue(TestScreens.dialogMessage().startsWith("Unable to open Privacy Policy."));
    }

    @Test
    public void breachCheckUpgradePageShowsBulletsAndOpensUpgrade() {
        UpgradePwnedCheckActivity page = Robolectric.buildActivity(UpgradePwnedCheckActivity.class).setup().get();
        String[] bullets = {"Search for your email address or username.", "Data from over 700 hacked websites and services.",
                "More than 12 billion individual records.", "Checks data leaked on the dark web."};
        int[] ids = {R.id.textViewBullet1, R.id.textViewBullet2, R.id.textViewBullet3, R.id.textViewBullet4};
        // Each bullet's text must match exactly and carry exactly one BulletSpan.
        for (int i = 0; i < 4; i++) {
            Spanned bullet = (Spanned) ((TextView) page.findViewById(ids[i])).getText();
            assertEquals(bullets[i], bullet.toString());
            assertEquals(1, bullet.getSpans(0, bullet.length(), BulletSpan.class).length);
        }
        TestScreens.click(page.getWindow().getDecorView(), "UPGRADE");
        Intent upgrade = shadowOf(page).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        // Building UpgradeActivity from the captured intent checks that it starts without
        // throwing.
        Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup();
    }
}
