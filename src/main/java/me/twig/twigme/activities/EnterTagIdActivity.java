package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import me.twig.twigme.R;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;

/**
 * A tag id typed by hand (the "Manual" scan option). An id that keeps the tag rule of
 * TwigMeChecker goes back to MainActivity (request 10240) as "tagId", which opens that tag's
 * cards; any other text is refused on this screen.
 */
public class EnterTagIdActivity extends BaseActivity {

    EditText edtTagId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_tag_id);
        edtTagId = (EditText) findViewById(R.id.edtTagId);
        // Tag ids are capitals, so typed letters are taken as capitals.
        edtTagId.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        edtTagId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitTagId();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.btnTagIdOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitTagId();
            }
        });
    }

    private void submitTagId() {
        String tagId = edtTagId.getText().toString().trim().toUpperCase(Locale.US);
        if (!TwigMeChecker.isTwigMeTag(tagId, false)) {
            edtTagId.setError(getString(R.string.notTwigMeTag));
            return;
        }
        Utils.hideKeyboard(this);
        Intent data = new Intent();
        data.putExtra("tagId", tagId);
        setResult(RESULT_OK, data);
        finish();
    }
}
