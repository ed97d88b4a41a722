/*
 * The step index is the only state. showStep writes it and refreshes the title, text, counter and
 * button label from two parallel string arrays, and onClick either moves it forward or ends the
 * flow. Next advances until the last step; Skip, or Next on the last step, ends the flow.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import me.twig.twigme.R;

/**
 * The introduction, one step at a time. Before the first sign-in (from AuthenticationActivity) it
 * ends by setting "onboarding_complete" in "my_preferences" and opening sign-in; shown as help
 * from the menu ("isShowHelp") it just closes.
 */
public class OnboardingActivity extends BaseActivity implements View.OnClickListener {

    TextView txtTitle;
    TextView txtText;
    TextView txtStep;
    Button btnNext;
    private String[] titles;
    private String[] texts;
    private int step;
    private boolean isShowHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        isShowHelp = getIntent().getBooleanExtra("isShowHelp", false);
        titles = getResources().getStringArray(R.array.onboarding_titles);
        // texts is indexed by the same step as titles, so it needs at least as many entries; the
        // counter and the last-step test use only titles.length.
        texts = getResources().getStringArray(R.array.onboarding_texts);
        txtTitle = (TextView) findViewById(R.id.txtOnboardingTitle);
        txtText = (TextView) findViewById(R.id.txtOnboardingText);
        txtStep = (TextView) findViewById(R.id.txtOnboardingStep);
        btnNext = (Button) findViewById(R.id.btnOnboardingNext);
        btnNext.setOnClickListener(this);
        findViewById(R.id.btnOnboardingSkip).setOnClickListener(this);
        showStep(0);
    }

    private void showStep(int index) {
        step = index;
        txtTitle.setText(titles[step]);
        txtText.setText(texts[step]);
        // Passes the step counted from 1 and the total, e.g. index 0 of 4 titles gives 1 and 4.
        txtStep.setText(getString(R.string.onboarding_step, step + 1, titles.length));
        btnNext.setText(step == titles.length - 1 ? R.string.onboarding_done : R.string.label_next);
    }

    @Override
    public void onClick(View view) {
        // Skip has no step check, so it always goes on to end the flow.
        if (view.getId() == R.id.btnOnboardingNext && step < titles.length - 1) {
            showStep(step + 1);
            return;
        }
        if (!isShowHelp) {
            // apply writes the flag in the background, without blocking the click.
            getSharedPreferences("my_preferences", MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).apply();
            startActivity(new Intent(this, AuthenticationActivity.class));
        }
        finish();
    }
}
