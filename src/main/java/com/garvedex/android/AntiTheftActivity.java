package com.garvedex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.tinylog.Logger;

/**
 * Intruder Detection entry for Pro users. The tutorial opens by itself until it has been seen once.
 */
public class AntiTheftActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anti_theft_activity);
        Logger.info("Intruder Detection page loaded");

        // AntiTheftTutorialActivity stores false once it has been shown.
        if (getSharedPreferences("CertoPrefs", MODE_PRIVATE).getBoolean("AntiTheftFirstRun", true)) {
            openTutorial(null);
        }
    }

    /**
     * Opens the tutorial on request. onCreate also calls it with a null view, so it must never
     * read its argument.
     */
    public void openTutorial(View view) {
        startActivity(new Intent(this, AntiTheftTutorialActivity.class));
    }

    /**
     * Opens the intruder photo gallery. The view argument is unused.
     */
    public void openGallery(View view) {
        startActivity(new Intent(this, AntiTheftGalleryActivity.class));
    }
}
