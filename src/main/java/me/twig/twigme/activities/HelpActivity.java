package me.twig.twigme.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;

/**
 * How to use the app. Once shown, FIRST_TIME_HELP_SHOWN is set in the default preferences, so
 * MainActivity.initShowHelp does not show it again by itself.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(Constants.FIRST_TIME_HELP_SHOWN, 1).apply();
    }
}
