/*
 * A settings screen that mirrors four on/off preferences and shows the selected server account.
 * refresh reads KeyValuePrefs into the switches and labels on create and on every resume, so
 * returning from the account list shows the new selection. save writes the four switch states back
 * on each way out: the Android 13+ back callback, onBackPressed, the action bar home item and
 * onSupportNavigateUp. The change-account button opens DisplayAccountListActivity and is shown
 * only when more than one account is stored. The help button opens HelpMenuActivity.
 */
package com.dormerex.cyberaccess.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NavUtils;

import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;

import java.util.ArrayList;

/**
 * Activity where the settings are shown
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Replaced on each refresh. save relies on refresh having run first, which onCreate ensures.
     */
    private KeyValuePrefs prefs;

    /**
     * When the activity is created, bind all the values to the page
     *
     * @param savedInstanceState {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        EdgeToEdge.enable(this);
        MainActivity.setLightDarkTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        MainActivity.setBackgroundColors(getWindow(), this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 (TIRAMISU), back events reach this callback, which saves and then
            // closes the activity.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, ()->{
                save();
                finish();
            });
        }


        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        refresh();
        Button helpBtn = findViewById(R.id.settingHelpBtn);
        helpBtn.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), HelpMenuActivity.class);
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // save runs right after navigateUpFromSameTask, in the same call, while the switches
            // can still be read.
            NavUtils.navigateUpFromSameTask(this);
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Saves and reports the event handled without navigating anywhere itself.
        save();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Below Android 13 the back button comes here instead of the callback set in onCreate.
        save();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        // Rereads everything on each resume, so changes made on the account list screen, such as a
        // new selection, appear.
        refresh();
        super.onResume();
    }

    /**
     * Method to read the stored preferences and set them in the setting page
     */
    public void refresh() {
        SupportLog.log("Updating settings page");

        prefs = new KeyValuePrefs(this);

        ((SwitchCompat) findViewById(R.id.send_notification)).setChecked(prefs.getSendNotification());
        ((SwitchCompat) findViewById(R.id.compatibility_mode)).setChecked(prefs.getFlashAccessCompatibilityMode());
        ((SwitchCompat) findViewById(R.id.flash_access_do_not_display_warning)).setChecked(prefs.getFlashAccessDoNotDisplayWarning());
        ((SwitchCompat) findViewById(R.id.flash_access_do_not_display_instructions)).setChecked(prefs.getFlashAccessDoNotDisplayInstructions());

        String rawSelectedServer = prefs.getServerSelection();
        SupportLog.log("Settings page server selection: " + rawSelectedServer);
        if (rawSelectedServer != null) {
            String[] serverParts = rawSelectedServer.split(",");
            if (serverParts.length == 3) {
                String serverSelection = "https://" + serverParts[0];
                ((TextView) findViewById(R.id.server_address)).setText(serverSelection);
                ((TextView) findViewById(R.id.account_name)).setText(serverParts[1]);
                ((TextView) findViewById(R.id.issued_to)).setText(serverParts[2]);
            }
        }

        Button changeAccountButton = findViewById(R.id.change_account);
        ArrayList<ServerData> serverData = prefs.getServerData(this);
        // A single account leaves nothing to switch to, so the button appears only with two or
        // more.
        if ((serverData != null) && (serverData.size() > 1)) {
            changeAccountButton.setVisibility(View.VISIBLE);
        } else {
            changeAccountButton.setVisibility(View.GONE);
        }
        // Set again on every refresh, replacing the previous listener.
        changeAccountButton.setOnClickListener(v -> {
            Intent displayServerList = new Intent(v.getContext(), DisplayAccountListActivity.class);
            startActivity(displayServerList);
        });
    }

    /**
     * Method to save the changed settings to the stored preferences
     */
    public void save() {
        // Only these four switches are written back. The server fields are display-only here.
        SwitchCompat sendNotif = findViewById(R.id.send_notification);
        prefs.setSendNotification(sendNotif.isChecked());

        SwitchCompat compatibilityMode = findViewById(R.id.compatibility_mode);
        prefs.setFlashAccessCompatibilityMode(compatibilityMode.isChecked());

        SwitchCompat doNotDisplayFlashAccessWarning = findViewById(R.id.flash_access_do_not_display_warning);
        prefs.setFlashAccessDoNotDisplayWarning(doNotDisplayFlashAccessWarning.isChecked());

        SwitchCompat doNotDisplayFlashAccessInstructions = findViewById(R.id.flash_access_do_not_display_instructions);
        prefs.setFlashAccessDoNotDisplayInstructions(doNotDisplayFlashAccessInstructions.isChecked());
    }
}
