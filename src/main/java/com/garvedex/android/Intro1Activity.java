/*
 * Builds the first intro screen: a background pattern loaded with Glide, two tagline lines that
 * mix a bold and a light font through spans, and a notice whose EULA and privacy links open when
 * tapped. nextPage starts Intro2Activity.
 */
package com.garvedex.android;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;

import org.tinylog.Logger;

public class Intro1Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_1_activity);

        Logger.info("Intro 1 page loaded");

        TextView taglineView1 = findViewById(R.id.textViewTagline1);
        TextView taglineView2 = findViewById(R.id.textViewTagline2);
        TextView linksView = findViewById(R.id.textViewLinks);
        ImageView imageBackground = findViewById(R.id.imageViewBackgroundPattern);
        Glide.with(this).load(R.drawable.background_pattern).into(imageBackground);

        Typeface boldFont = ResourcesCompat.getFont(this, R.font.lausanne800);
        Typeface lightFont = ResourcesCompat.getFont(this, R.font.lausanne200);
        SpannableStringBuilder str = new SpannableStringBuilder("Safeguard your data and");
        // The span from 0 to 9 makes "Safeguard" bold, and the span from 10 to the end makes "your
        // data and" light; the space at index 9 keeps the view's default font.
        str.setSpan(new CustomTypefaceSpan(boldFont), 0, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new CustomTypefaceSpan(lightFont), 10, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        taglineView1.setText(str);

        SpannableStringBuilder str2 = new SpannableStringBuilder("secure your mobile world");
        // Here the order flips: 0 to 11 is "secure your" in light, and 12 to the end is "mobile
        // world" in bold.
        str2.setSpan(new CustomTypefaceSpan(lightFont), 0, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str2.setSpan(new CustomTypefaceSpan(boldFont), 12, str2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        taglineView2.setText(str2);


        linksView.setText(
                Html.fromHtml("By proceeding, you agree with our " +
                        "<a href=\"https://www.vendor.example/end-user-license-agreement-android/\" target=\"_blank\" rel=\"noopener\">End User License Agreement (EULA)</a> " +
                        "and " +
                        "<a href=\"https://www.vendor.example/privacy-policy/\" target=\"_blank\" rel=\"noopener\">Privacy Policy</a>.\n"
                )
        );
        // Html.fromHtml turns each anchor into a link span, but taps only reach those spans once
        // LinkMovementMethod is set; without it the links show but do nothing.
        linksView.setMovementMethod(LinkMovementMethod.getInstance());



    }

    /**
     * The single View parameter matches the signature Android needs for a layout onClick handler;
     * this activity is not finished, so pressing back returns here.
     */
    public void nextPage(View view){
        Intent myIntent = new Intent(Intro1Activity.this, Intro2Activity.class);
        Intro1Activity.this.startActivity(myIntent);

    }

    /**
     * A MetricAffectingSpan changes both measuring and drawing, so both overrides hand their paint
     * to apply and the measured width matches the drawn font.
     */
    public class CustomTypefaceSpan extends MetricAffectingSpan {

        private final Typeface typeface;

        public CustomTypefaceSpan(final Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(final TextPaint ds) {
            apply(ds);
        }

        @Override
        public void updateMeasureState(final TextPaint paint) {
            apply(paint);
        }

        private void apply(final Paint paint) {
            final Typeface currentTypeface = paint.getTypeface();
            // A paint with no typeface counts as NORMAL.
            final int currentStyle = (currentTypeface != null) ? currentTypeface.getStyle() : Typeface.NORMAL;

            // Determine if we need to apply fake bold or italic
            final int targetStyle = this.typeface.getStyle();
            // Keeps the style bits the text already has that the new font lacks. For example,
            // current BOLD_ITALIC (3) and target BOLD (1) give 3 & ~1 = 2, which is ITALIC and is
            // then faked.
            final int fakeStyle = currentStyle & ~targetStyle;

            if ((fakeStyle & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fakeStyle & Typeface.ITALIC) != 0) {
                // A skew of -0.25 slants the glyphs to imitate italic.
                paint.setTextSkewX(-0.25f);
            }

            // Apply the typeface
            paint.setTypeface(this.typeface);
        }
    }
}
