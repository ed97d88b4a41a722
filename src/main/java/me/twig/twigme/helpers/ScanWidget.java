/*
 * A vertical LinearLayout that, once startCreatingWidget runs, holds a bold scan button, a
 * centered selectable text view showing a value, and a close-icon button that clears that value.
 * setScanValueText is the single path for changing the shown value and keeps the close button
 * visible only while that value has non-blank content. setDefaultValue and setEnable are read once
 * inside startCreatingWidget, so they must be called before it. setScanValueText and
 * getScannedValue use views created there and throw NullPointerException if called earlier.
 */
package me.twig.twigme.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import me.twig.twigme.R;

public class ScanWidget extends LinearLayout {
    private Context context = null;
    /**
     * Display density scale factor, set by initVariables. Sizes in dp are multiplied by it and
     * truncated to int pixels, e.g. 15 dp at density 2.0 gives a 30 px bottom margin.
     */
    double pixelDensity;

    Button btnScan;
    CustomTextView scanValueTextView;
    Button btnRemoveFile;

    Activity parentActivity;
    String defaultValue;


    /**
     * This is the only constructor that sets the bottom margin, and startCreatingWidget builds
     * its views from the stored context.
     */
    public ScanWidget(Context context) {
        super(context);
        this.context = context;
        initVariables();
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams
                (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        parms.setMargins(0, 0, 0, (int) (pixelDensity * 15));
        this.setLayoutParams(parms);

        this.setOrientation(LinearLayout.VERTICAL);

    }


    /**
     * This constructor and the next leave pixelDensity at 0 until startCreatingWidget calls
     * initVariables, and set no layout params or orientation in code.
     */
    public ScanWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public ScanWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Read only when startCreatingWidget builds the remove button, so changing it afterwards does
     * not affect an existing button.
     */
    boolean enable;


    public Button getBtnScan() {
        return btnScan;
    }

    public void setBtnScan(Button btnScan) {
        this.btnScan = btnScan;
    }

    public CustomTextView getScanValueTextView() {
        return scanValueTextView;
    }

    public void setScanValueTextView(CustomTextView scanValueTextView) {
        this.scanValueTextView = scanValueTextView;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    void initVariables() {
        pixelDensity = getResources().getDisplayMetrics().density;
    }

    public void startCreatingWidget() {

        initVariables();

        btnScan = new Button(context);
        btnScan.setText(context.getString(R.string.scan));
        btnScan.setTypeface(Typeface.DEFAULT_BOLD);
        btnScan.setAllCaps(false);
        btnScan.setBackgroundResource(R.drawable.button_primary);
        btnScan.setTextColor(ContextCompat.getColor(context, R.color.md_white_1000));
        btnScan.setVisibility(VISIBLE);
        LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // At density 1.5 this gives a 52 px height, 3 px margins and 7 px padding (5 * 1.5 = 7.5,
        // truncated).
        lP.height = (int) (pixelDensity * 35);
        int margin = (int) (pixelDensity * 2);

        lP.setMargins(margin, margin, margin, margin);

        int padding = (int) (pixelDensity * 5);
        btnScan.setPadding(padding, padding, padding, padding);

        btnScan.setLayoutParams(lP);
        // No click listener is attached here; a listener added later through getBtnScan makes the
        // button clickable again, as Android's setOnClickListener does.
        btnScan.setClickable(false);
        addView(btnScan);


        //Text
        scanValueTextView = new CustomTextView(context);
        scanValueTextView.setTypeface(Typeface.DEFAULT_BOLD);
        scanValueTextView.setLongClickable(true);
        scanValueTextView.setFocusable(true);
        scanValueTextView.setTextIsSelectable(true);
        scanValueTextView.setEnabled(true);
        scanValueTextView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpPrice = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        lpPrice.setMargins(margin, margin, margin, margin);
        lpPrice.gravity = Gravity.CENTER;
        scanValueTextView.setLayoutParams(lpPrice);

        addView(scanValueTextView);


        //removeFile

        btnRemoveFile = new Button(context);

        // When enable is false the button stays disabled, so its clear listener never fires.
        if (!isEnable()) {
            btnRemoveFile.setEnabled(false);
        }

        // Zeroing both the TextView and View minimums lets the button shrink to its icon
        // background instead of the default button minimum size.
        btnRemoveFile.setMinHeight(0);
        btnRemoveFile.setMinWidth(0);
        btnRemoveFile.setMinimumHeight(0);
        btnRemoveFile.setMinimumWidth(0);


        btnRemoveFile.setBackground(ContextCompat.getDrawable(context.getApplicationContext(), R.mipmap.ic_action_close));

        LinearLayout.LayoutParams lpDelete = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        margin = (int) (pixelDensity * 0);
        lpDelete.setMargins(margin, margin, margin, margin);

        btnRemoveFile.setPadding((int) (5 * pixelDensity), 0, 0, 0);
        lpDelete.gravity = Gravity.CENTER;
        btnRemoveFile.setLayoutParams(lpDelete);

        // Hidden until setScanValueText receives non-blank text.
        btnRemoveFile.setVisibility(GONE);
        addView(btnRemoveFile);

        btnRemoveFile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clearing goes through setScanValueText so the remove button also hides itself.
                setScanValueText("");
            }
        });


        // A null default becomes an empty string, which leaves the text empty and the remove
        // button hidden.
        String dummyValue = "";
        if (defaultValue != null) {
            dummyValue = defaultValue;
        }
        setScanValueText(dummyValue);

    }

    public void setScanValueText(String text) {
        // Whitespace-only input counts as empty: "  " clears the view and hides the remove button
        // instead of showing blanks.
        if (text != null && text.trim().length() > 0) {
            scanValueTextView.setText(text);
            btnRemoveFile.setVisibility(VISIBLE);
        } else {
            btnRemoveFile.setVisibility(GONE);
            scanValueTextView.setText("");
        }
    }


    /**
     * Returns the text as currently displayed, which is "" after a clear or a blank set.
     */
    public String getScannedValue() {
        return scanValueTextView.getText().toString();
    }


}
