/*
 * Shows the about layout with Constants.BUILD_NUMBER formatted into its version line.
 */
package me.twig.twigme.activities;

import android.os.Bundle;
import android.widget.TextView;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;

/**
 * The app's name, version and what it is for.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the version view is looked up in it.
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.txtAboutVersion)).setText(getString(R.string.about_version, Constants.BUILD_NUMBER));
    }
}
