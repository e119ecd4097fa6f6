/*
 * Shows the app's name and version in the about text, reading the version from the installed
 * package.
 */
package by.selvono.mayachok.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import by.selvono.mayachok.R;

/**
 * The app's name, version and what it does.
 */
public class About extends Base {
    private static final String TAG = About.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        setupToolbar();
        // The version stays empty when the package lookup fails, and the error is logged.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "onCreate: ", e);
        }
        ((TextView) findViewById(R.id.about_text)).setText(getString(R.string.about_text, getString(R.string.app_name), version));
    }
}
