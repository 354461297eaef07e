package com.garvedex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.tinylog.Logger;

/**
 * Second intro page. Its button opens the dashboard as the root of a new task, so Back from the
 * dashboard does not return to the intro.
 */
public class Intro2Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_2_activity);

        Logger.info("Intro 2 page loaded");
    }

    public void nextPage(View view){
        Intent myIntent = new Intent(Intro2Activity.this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the intro pages from the back stack, so the
        // dashboard becomes the root of the task.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(myIntent);
    }
}
