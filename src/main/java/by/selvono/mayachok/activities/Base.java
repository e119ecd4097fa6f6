/*
 * Base for the app's screens. It gives them the shared preferences from Services and a toolbar
 * action bar.
 */
package by.selvono.mayachok.activities;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import by.selvono.mayachok.R;
import by.selvono.mayachok.services.Services;

/**
 * Screens with the layout's toolbar as their action bar; Up closes the screen.
 */
public class Base extends AppCompatActivity {

    protected SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set only here, so subclasses must call super.onCreate before they use
        // preferences.
        preferences = Services.get(this).preferences;
    }

    /**
     * Call this after setContentView. The layout must contain R.id.toolbar, and once it is set as
     * the action bar, getSupportActionBar is not null.
     */
    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
