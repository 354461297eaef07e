/*
 * Walks the first-run flow from the manifest's launch intent. It checks Intro1Activity's two
 * taglines with their per-word fonts and its two legal links, then follows NEXT to Intro2Activity
 * and GET STARTED to the dashboard on a cleared task. spanFace reads the typeface a
 * CustomTypefaceSpan applies at one character by letting the span draw into a scratch TextPaint,
 * and the result is compared by identity with fonts loaded from resources.
 */
package com.garvedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    private static Typeface spanFace(Spanned text, int at) {
        // Takes the first span covering the range [at, at + 1), and throws if no span covers that
        // character.
        Intro1Activity.CustomTypefaceSpan span = text.getSpans(at, at + 1, Intro1Activity.CustomTypefaceSpan.class)[0];
        TextPaint paint = new TextPaint();
        // Writing the span's state into a fresh paint is how its typeface is read back.
        span.updateDrawState(paint);
        return paint.getTypeface();
    }

    @Test
    public void launcherShowsTaglinesAndLeadsThroughSecondPageToDashboard() {
        // Resolved through the package manager, so the test follows whichever activity the
        // manifest marks as the launcher.
        Intent launch = TestScreens.app().getPackageManager().getLaunchIntentForPackage("com.garvedex.android");
        assertEquals(Intro1Activity.class.getName(), launch.getComponent().getClassName());
        Intro1Activity intro = Robolectric.buildActivity(Intro1Activity.class, launch).setup().get();

        // Compared with assertSame below, so these must be the same Typeface objects the spans
        // hold.
        Typeface bold = ResourcesCompat.getFont(intro, R.font.lausanne800);
        Typeface light = ResourcesCompat.getFont(intro, R.font.lausanne200);
        Spanned tagline1 = (Spanned) ((TextView) intro.findViewById(R.id.textViewTagline1)).getText();
        Spanned tagline2 = (Spanned) ((TextView) intro.findViewById(R.id.textViewTagline2)).getText();
        assertEquals("Safeguard your data and", tagline1.toString());
        assertSame(bold, spanFace(tagline1, 0));
        // Index 10 is the y of "your" (the word "Safeguard" fills 0 to 8 and a space sits at 9),
        // so the light face starts there.
        assertSame(light, spanFace(tagline1, 10));
        assertEquals("secure your mobile world", tagline2.toString());
        assertSame(light, spanFace(tagline2, 0));
        // In "secure your mobile world", index 12 is the m of "mobile", the bold word.
        assertSame(bold, spanFace(tagline2, 12));

        Spanned links = (Spanned) ((TextView) intro.findViewById(R.id.textViewLinks)).getText();
        assertTrue(links.toString().startsWith("By proceeding, you agree with our End User License Agreement (EULA) and Privacy Policy."));
        // The URL spans come back in text order: the EULA link first, then the privacy policy.
        URLSpan[] urls = links.getSpans(0, links.length(), URLSpan.class);
        assertEquals("https://www.vendor.example/end-user-license-agreement-android/", urls[0].getURL());
        assertEquals("https://www.vendor.example/privacy-policy/", urls[1].getURL());

        // Clicks the view in the window whose text is NEXT.
        TestScreens.click(intro.getWindow().getDecorView(), "NEXT");
        Intent second = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intro2Activity.class.getName(), second.getComponent().getClassName());

        Intro2Activity intro2 = Robolectric.buildActivity(Intro2Activity.class, second).setup().get();
        TestScreens.click(intro2.getWindow().getDecorView(), "GET STARTED");
        Intent dashboard = shadowOf(intro2).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), dashboard.getComponent().getClassName());
        // The flags must be exactly new-task plus clear-task, so the intro screens do not stay on
        // the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, dashboard.getFlags());
        // Building the dashboard from that intent checks that it starts without throwing.
        Robolectric.buildActivity(MainActivity.class, dashboard).setup();
    }
}
