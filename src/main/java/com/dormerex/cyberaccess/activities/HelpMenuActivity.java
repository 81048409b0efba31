/*
 * A static help screen with an Up button. Any options item, Up included, finishes it and returns
 * to the previous screen.
 */
package com.dormerex.cyberaccess.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dormerex.cyberaccess.R;

public class HelpMenuActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        EdgeToEdge.enable(this);
        // The theme is applied before super.onCreate so the inflated help layout uses it.
        MainActivity.setLightDarkTheme( this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_menu);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        MainActivity.setBackgroundColors(getWindow(), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes for every menu item, not only home, and reports the event handled.
        finish();
        return true;
    }
}
