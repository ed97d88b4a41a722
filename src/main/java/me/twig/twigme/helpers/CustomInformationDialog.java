package me.twig.twigme.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import me.twig.twigme.R;

/**
 * Dialog that shows a piece of information (a help text, a card's help) with an optional title
 * and an OK button that closes it.
 */
public class CustomInformationDialog extends Dialog {

    public CustomInformationDialog(Activity activity, String message) {
        this(activity, null, message);
    }

    /**
     * A null or blank title shows no title line.
     */
    public CustomInformationDialog(Activity activity, String title, String message) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_information_dialog);

        TextView titleView = (TextView) findViewById(R.id.txtInformationTitle);
        if (title != null && title.trim().length() > 0) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.txtInformationMessage)).setText(message);
        findViewById(R.id.btnInformationOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
