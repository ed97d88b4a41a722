package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Slider over min..max in steps of step, with the chosen value shown beside it. Set the bounds and
 * step, then call createProgressSliderWidget once to build it; it starts at min.
 */
public class CustomProgressSlider extends LinearLayout {

    private int min = 0;
    private int max = 100;
    private int step = 1;

    private SeekBar seekBar;
    private TextView valueTextView;

    public CustomProgressSlider(Context context) {
        super(context);
    }

    public CustomProgressSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    /**
     * A step below 1 counts as 1.
     */
    public void setStep(int step) {
        this.step = step;
    }

    public void createProgressSliderWidget() {
        final int stepSize = Math.max(step, 1);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        seekBar = new SeekBar(getContext());
        // the bar counts whole steps from min; a max below min leaves a single position
        seekBar.setMax(Math.max(max - min, 0) / stepSize);
        seekBar.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        valueTextView = new TextView(getContext());
        valueTextView.setMinEms(3);
        valueTextView.setGravity(Gravity.END);
        valueTextView.setText(String.valueOf(min));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                valueTextView.setText(String.valueOf(min + progress * stepSize));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        addView(seekBar);
        addView(valueTextView);
    }
}
