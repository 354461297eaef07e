/*
 * Checks the navigation drawer on several screens, in free and in pro mode, with Robolectric.
 * checkDrawer does the work for each case: it checks the three pro-feature icons, which activity
 * each drawer item starts, the help item's web intent, and the error dialog shown when no app can
 * open that page. Each test passes the screen, the ProUser flag, the support URL that screen
 * opens, and one expected class per ITEMS entry. A null class marks the item the screen itself
 * stands for. A last test checks that the theft item on the gallery screen finishes that screen.
 */
package com.garvedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every screen's own copy of the drawer handler. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Drawer item ids in the order the expected varargs are read. Each test must pass exactly
     * seven classes in this order, because expected[i] is read for every i below ITEMS.length.
     */
    private static final int[] ITEMS = {R.id.nav_dashboard, R.id.nav_privacy, R.id.nav_security,
            R.id.nav_scheduled, R.id.nav_theft, R.id.nav_pwned, R.id.nav_about};

    /** What each item opens, in ITEMS order; null where the screen is that item itself. */
    private static void checkDrawer(Class<? extends Activity> screen, boolean pro, String supportUrl, Class<?>... expected) {
        // Stored before the activity is built, so the screen's setup sees this mode when it fills
        // in the menu.
        TestScreens.setPref("ProUser", pro);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();

        // Free mode expects the locked icon variants and pro mode the plain ones, for the auto
        // scan, theft and pwned items in that order.
        int[] icons = pro
                ? new int[]{R.drawable.vd_dashboard_auto, R.drawable.vd_dashboard_theft, R.drawable.vd_dashboard_pwned}
                : new int[]{R.drawable.vd_dashboard_auto_locked, R.drawable.vd_dashboard_theft_locked, R.drawable.vd_dashboard_pwned_locked};
        for (int i = 0; i < 3; i++) {
            // Those three items sit at menu positions 3, 4 and 5, after dashboard, privacy and
            // security. So item 3 + i is compared with icons[i]; for example, i = 1 checks
            // position 4, the theft item.
            assertEquals(screen.getSimpleName(), icons[i], TestScreens.resId(menu.getItem(3 + i).getIcon()));
        }

        for (int i = 0; i < ITEMS.length; i++) {
            // Each item is fired through the menu as a tap would fire it.
            menu.performIdentifierAction(ITEMS[i], 0);
            // Taking the next started intent removes it from the shadow's queue, so each pass sees
            // only what this item started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (expected[i] == null) {
                // A null expectation means the item must start nothing, as for the entry of the
                // screen being tested.
                assertNull(screen.getSimpleName() + " item " + i, started);
            } else {
                // Only the target class name is compared, so extras and flags on the intent do not
                // affect the result.
                assertEquals(screen.getSimpleName() + " item " + i, expected[i].getName(), started.getComponent().getClassName());
            }
        }

        menu.performIdentifierAction(R.id.nav_help, 0);
        // The help item should produce an ACTION_VIEW intent whose data is the caller's support
        // URL.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse(supportUrl), help.getData());

        // With no app that opens a web page, the error dialog comes up instead.
        TestScreens.onlyAppsFor();
        // The same item is tapped again now that no app handles the intent.
        menu.performIdentifierAction(R.id.nav_help, 0);
        // Pending work runs here so the error dialog exists before its message is read.
        TestScreens.idle();
        assertTrue(TestScreens.dialogMessage().startsWith("Unable to open support website."));
    }

    @Test
    public void dashboard() {
        // On the dashboard, item 0 is the screen itself (null), and in free mode the three pro
        // items open their Upgrade screens.
        checkDrawer(MainActivity.class, false, "https://www.vendor.example/support/",
                null, PermsCheckActivity.class, SecurityAuditActivity.class, UpgradeAutoScanActivity.class,
                UpgradeAntiTheftActivity.class, UpgradePwnedCheckActivity.class, AboutActivity.class);
    }

    @Test
    public void dashboardPro() {
        // Pro mode sends the same three items to the feature screens instead of the Upgrade
        // screens.
        checkDrawer(MainActivity.class, true, "https://www.vendor.example/support/",
                null, PermsCheckActivity.class, SecurityAuditActivity.class, AutoScanActivity.class,
                AntiTheftActivity.class, PwnedCheckActivity.class, AboutActivity.class);
    }

    @Test
    public void about() {
        // On About, the last item (index 6) is the screen itself, and the dashboard item opens
        // MainActivity.
        checkDrawer(AboutActivity.class, false, "https://www.examplesoft.example/support/",
                MainActivity.class, PermsCheckActivity.class, SecurityAuditActivity.class, UpgradeAutoScanActivity.class,
                UpgradeAntiTheftActivity.class, UpgradePwnedCheckActivity.class, null);
    }

    @Test
    public void aboutPro() {
        checkDrawer(AboutActivity.class, true, "https://www.examplesoft.example/support/",
                MainActivity.class, PermsCheckActivity.class, SecurityAuditActivity.class, AutoScanActivity.class,
                AntiTheftActivity.class, PwnedCheckActivity.class, null);
    }

    @Test
    public void scanResults() {
        // The results screen is not a drawer item, so all seven items start something.
        checkDrawer(ScanResultsActivity.class, false, "https://www.vendor-site.example/support/",
                MainActivity.class, PermsCheckActivity.class, SecurityAuditActivity.class, UpgradeAutoScanActivity.class,
                UpgradeAntiTheftActivity.class, UpgradePwnedCheckActivity.class, AboutActivity.class);
    }

    @Test
    public void scanResultsPro() {
        checkDrawer(ScanResultsActivity.class, true, "https://www.vendor-site.example/support/",
                MainActivity.class, PermsCheckActivity.class, SecurityAuditActivity.class, AutoScanActivity.class,
                AntiTheftActivity.class, PwnedCheckActivity.class, AboutActivity.class);
    }

    @Test
    public void securityAudit() {
        // On the security audit screen, index 2 is null.
        checkDrawer(SecurityAuditActivity.class, false, "https://www.vantor.example/support/",
                MainActivity.class, PermsCheckActivity.class, null, UpgradeAutoScanActivity.class,
                UpgradeAntiTheftActivity.class, UpgradePwnedCheckActivity.class, AboutActivity.class);
    }

    @Test
    public void securityAuditPro() {
        checkDrawer(SecurityAuditActivity.class, true, "https://www.vantor.example/support/",
                MainActivity.class, PermsCheckActivity.class, null, AutoScanActivity.class,
                AntiTheftActivity.class, PwnedCheckActivity.class, AboutActivity.class);
    }

    @Test
    public void upgradePwnedCheck() {
        // The Upgrade pwned-check screen owns index 5, so that slot is null in both modes.
        checkDrawer(UpgradePwnedCheckActivity.class, false, "https://www.vendor.example/support/",
                MainActivity.class, PermsCheckActivity.class, SecurityAuditActivity.class, UpgradeAutoScanActivity.class,
                UpgradeAntiTheftActivity.class, null, AboutActivity.class);
    }

    @Test
    public void upgradePwnedCheckPro() {
        // In pro mode the pwned item still starts nothing here.
        checkDrawer(UpgradePwnedCheckActivity.class, true, "https://www.vendor.example/support/",
                MainActivity.class, PermsCheckActivity.class, SecurityAuditActivity.class, AutoScanActivity.class,
                AntiTheftActivity.class, null, AboutActivity.class);
    }

    @Test
    public void antiTheftGallery() {
        // The gallery screen owns the theft slot (index 4), which starts no activity in either
        // mode.
        checkDrawer(AntiTheftGalleryActivity.class, false, "https://www.vendor.example/support/",
                MainActivity.class, PermsCheckActivity.class, SecurityAuditActivity.class, UpgradeAutoScanActivity.class,
                null, UpgradePwnedCheckActivity.class, AboutActivity.class);
    }

    @Test
    public void antiTheftGalleryPro() {
        checkDrawer(AntiTheftGalleryActivity.class, true, "https://www.vendor.example/support/",
                MainActivity.class, PermsCheckActivity.class, SecurityAuditActivity.class, AutoScanActivity.class,
                null, PwnedCheckActivity.class, AboutActivity.class);
    }

    @Test
    public void galleryTheftItemGoesBack() {
        // Built on its own to check what the theft item does on the gallery screen.
        Activity gallery = Robolectric.buildActivity(AntiTheftGalleryActivity.class).setup().get();
        ((NavigationView) gallery.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_theft, 0);
        // The gallery finishes itself instead of starting an activity, which is why the gallery
        // tests expect null at index 4.
        assertTrue(gallery.isFinishing());
    }
}
