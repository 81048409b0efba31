package com.dormerex.cyberlib.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the library's screens: an AppCompat activity, for the AppCompat dialogs and widgets
 * they use.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public BaseActivity() {
        super();
    }

}
