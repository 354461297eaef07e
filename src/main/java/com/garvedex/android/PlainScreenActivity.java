package com.garvedex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.tinylog.Logger;

/**
 * A screen that only shows its name, for the pages the drawer and the results page open that this
 * app does not hold yet. An upgrade page also has an Upgrade button that opens UpgradeActivity.
 */
public class PlainScreenActivity extends AppCompatActivity {

    private final String screenName;
    private final boolean upgradeButton;

    /**
     * Package-private: only subclasses set the name and the button. The system creates them
     * through their public no-argument constructors.
     */
    PlainScreenActivity(String screenName, boolean upgradeButton) {
        this.screenName = screenName;
        this.upgradeButton = upgradeButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(screenName + " page loaded");

        // The page is built in code, so these screens need no layout resource. The name text is
        // the page's only content apart from the optional button.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(screenName);
        layout.addView(name);
        if (upgradeButton) {
            Button upgrade = new Button(this);
            upgrade.setText("UPGRADE");
            upgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(PlainScreenActivity.this, UpgradeActivity.class));
                }
            });
            layout.addView(upgrade);
        }
        setContentView(layout);
    }
}
