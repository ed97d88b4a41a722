/*
 * Base activity for the app's screens: it routes the base context through LanguageHelper.onAttach
 * before attaching it, and builds a ThemeColors for each screen once it is created.
 */
package me.twig.twigme.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import me.twig.twigme.helpers.LanguageHelper;
import me.twig.twigme.helpers.ThemeColors;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ThemeColors(this);
    }
}
