/*
 * Displays a one-screen tutorial for the intruder-detection feature: two images loaded through
 * Glide and three numbered steps whose leading "n." is bold and coloured. On the first visit only,
 * the start button's text is changed to "GET STARTED". onResume then records that the tutorial has
 * been seen, so later visits keep the layout's button text. A button closes the screen.
 */
package com.garvedex.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import org.tinylog.Logger;

public class AntiTheftTutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.anti_theft_tutorial_activity);
        Logger.info("Intruder Detection tutorial loaded");

        final TextView step1 = findViewById(R.id.textViewStep1);
        final TextView step2 = findViewById(R.id.textViewStep2);
        final TextView step3 = findViewById(R.id.textViewStep3);

        Button getStartedButton = findViewById(R.id.buttonGetStarted);
        ImageView myImageView = findViewById(R.id.imageViewTutorial);
        ImageView myPatternView = findViewById(R.id.imageViewBackgroundPattern);
        // Glide decodes and scales the drawables off the main thread and sizes them to their
        // ImageViews.
        Glide.with(this)
                .load(R.drawable.intrusion_detection_tutorial)
                .into(myImageView);
        Glide.with(this)
                .load(R.drawable.background_pattern)
                .into(myPatternView);

        //Create a spannable for step 1
        int sColor = ContextCompat.getColor(getApplicationContext(), R.color.certoTextMain);
        SpannableStringBuilder builder = new SpannableStringBuilder("1. Choose a trigger. Select ‘Movement’ to detect if your device is moved when left unattended. Select ‘Incorrect PIN’ to detect someone trying to guess your PIN.");
        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(sColor);
        // Range 0 to 2 covers the digit and its dot, such as "1."; EXCLUSIVE_EXCLUSIVE keeps text
        // inserted at either edge from taking on the style.
        builder.setSpan(boldSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(foregroundColorSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        step1.setText(builder);

        //Create a spannable for step 2
        builder = new SpannableStringBuilder("2. Choose what happens when your trigger is activated. Either take a silent photo using the front camera or sound a loud alarm (return to the app to stop the alarm).");
        boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        foregroundColorSpan = new ForegroundColorSpan(sColor);
        builder.setSpan(boldSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(foregroundColorSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        step2.setText(builder);

        //Create a spannable for step 3
        builder = new SpannableStringBuilder("3. Tap to turn on (turn off to make changes).");
        boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        foregroundColorSpan = new ForegroundColorSpan(sColor);
        builder.setSpan(boldSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(foregroundColorSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        step3.setText(builder);

        //Check if this is the first run
        SharedPreferences prefs = getSharedPreferences("CertoPrefs", MODE_PRIVATE);
        // Defaults to true when the key has never been written, which is the case on the very
        // first visit.
        Boolean firstRun = prefs.getBoolean("AntiTheftFirstRun", true);
        if (firstRun) {
            // Only the first-run case sets text; on later visits the button keeps the label from
            // the layout.
            getStartedButton.setText("GET STARTED");
        }

    }

    /**
     * Runs right after onCreate, so the flag is stored as soon as the tutorial first appears, and
     * onCreate on the next visit reads false.
     */
    @Override
    public void onResume () {

        super.onResume();

        //Store that a first run has been completed
        SharedPreferences prefs = getSharedPreferences("CertoPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("AntiTheftFirstRun", false);
        // commit writes synchronously, so the flag is saved before the user can leave the screen.
        editor.commit();

    }

    /**
     * Public and taking a View, which is the signature an android:onClick layout attribute needs.
     */
    public void closeButton(View view) {
        finish();
    }

}
