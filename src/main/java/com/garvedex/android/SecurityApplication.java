package com.garvedex.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Random;

import org.tinylog.configuration.Configuration;

/**
 * Sets up logging once, when the app starts: tinylog writes the app's log to log.txt in the app's
 * files folder, where the About page's Send Diagnostics picks up the ".txt" files. Also makes the
 * support PIN on the first start, which About shows and names the diagnostics upload by.
 */
public class SecurityApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The configuration freezes with the first log entry, so only the first start in a
        // process can set it.
        if (!Configuration.isFrozen()) {
            Configuration.set("writer", "file");
            Configuration.set("writer.file", new File(getFilesDir(), "log.txt").getAbsolutePath());
            // Append keeps earlier sessions' entries in the same file.
            Configuration.set("writer.append", "true");
            Configuration.set("writer.format", "{date: yyyy-MM-dd HH:mm:ss} {level}: {message}");
        }
        SharedPreferences prefs = getSharedPreferences("CertoPrefs", Context.MODE_PRIVATE);
        if (!prefs.contains("CertoSupportPin")) {
            // The PIN ranges from 100000 to 999999: always six digits with no leading zero. It is
            // made only when the key is absent, so it stays fixed across starts.
            prefs.edit().putString("CertoSupportPin", String.valueOf(100000 + new Random().nextInt(900000))).apply();
        }
    }
}
