package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import me.twig.twigme.R;
import me.twig.twigme.helpers.LanguageHelper;

/**
 * The app's language. The choice is stored and applied through LanguageHelper, and the screen
 * returns at once with "languageChanged", which MainActivity (result 931, or 1 through the
 * settings) answers by restarting in the new language.
 */
public class LanguageSettingsActivity extends BaseActivity {

    private String[] codes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_settings);
        codes = getResources().getStringArray(R.array.language_codes);
        String[] names = getResources().getStringArray(R.array.language_names);
        // The language the screens show now: the chosen one, else the device's.
        final String current = getResources().getConfiguration().locale.getLanguage();
        RadioGroup group = (RadioGroup) findViewById(R.id.radioGroupLanguages);
        for (int i = 0; i < codes.length; i++) {
            RadioButton button = new RadioButton(this);
            button.setId(i + 1);
            button.setText(names[i]);
            group.addView(button);
            if (codes[i].equals(current)) {
                group.check(button.getId());
            }
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                String language = codes[checkedId - 1];
                LanguageHelper.setLocale(LanguageSettingsActivity.this, language);
                Intent data = new Intent();
                data.putExtra("languageChanged", !language.equals(current));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
