/*
 * Header layout for a collapsing toolbar, showing a title, a subtitle, a progress percentage block
 * and a context bar. Child views are looked up by ButterKnife in onFinishInflate, so every method
 * that touches them works only after inflation has finished. Title and subtitle hide themselves
 * when they are given empty text. Scaling and color calls apply to the title and subtitle
 * together, so the two move as one while the toolbar collapses.
 */
package me.twig.collapsibleToolbar;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import me.twig.twigme.R;
import me.twig.twigme.util.Utils;

public class HeaderView extends LinearLayout {

    @BindView(R.id.header_view_title)
    TextView title;

    @BindView(R.id.header_view_sub_title)
    TextView subTitle;

    @BindView(R.id.lin_header_title_subtitle)
    LinearLayout lin_header_title_subtitle;

    @BindView(R.id.relLayProgressPercentage)
    RelativeLayout relLayProgressPercentage;

    @BindView(R.id.txtToolBarProgressPercentage)
    TextView txtToolBarProgressPercentage;

    @BindView(R.id.progressBarToolBarProgressPercentage)
    ProgressBar progressBarToolBarProgressPercentage;

    @BindView(R.id.lay_context)
    LinearLayout lay_context;

    public HeaderView(Context context) {
        super(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fills the @BindView fields from the inflated children. Before this runs, all of them are
        // null.
        ButterKnife.bind(this);
    }


    public void bindTo(String title) {
        // Passing "" hides the subtitle.
        bindTo(title, "");
    }

    public void bindTo(String title, String subTitle) {
        hideOrSetText(this.title, title);
        hideOrSetText(this.subTitle, subTitle);
    }

    public void setTitle(String title) {
        hideOrSetText(this.title, title);
    }

    public void setSubTitle(String subTitle) {
        hideOrSetText(this.subTitle, subTitle);
    }

    /**
     * Null or "" sets the view to GONE, while any other text makes it VISIBLE. The text is set in
     * both cases, so a hidden view also drops its old text and getTitle or getSubTitle then
     * returns "".
     */
    private void hideOrSetText(TextView textView, String text) {
        if (text == null || text.equals("")) {
            textView.setVisibility(GONE);
            textView.setText(text);
        } else {
            textView.setVisibility(VISIBLE);
            textView.setText(text);
        }
    }

    public String getTitle() {
        return title.getText().toString();
    }

    public String getSubTitle() {
        return subTitle.getText().toString();
    }

    public void setOnClickProgressBarHint() {
        relLayProgressPercentage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only shows a toast explaining the percentage; it changes no state.
                Utils.showToast(getContext(), "Shows percentage of total number of projects cached in app");
            }
        });
    }

    public void setVisibilityOfContextBar(boolean show) {
        if (show) {
            lay_context.setVisibility(VISIBLE);
        } else {
            lay_context.setVisibility(GONE);
        }
    }

    public void setTxtToolBarProgressPercentage(int percentage) {
        // For example, 42 shows "42%" and sets the bar to 42. The ProgressBar clamps the value to
        // its own range, while the text shows the number unchanged.
        txtToolBarProgressPercentage.setText(String.valueOf(percentage).concat("%"));
        progressBarToolBarProgressPercentage.setProgress(percentage);
    }

    public void setVisibilityOfTxtToolBarProgressPercentage(boolean show) {
        if (show) {
            relLayProgressPercentage.setVisibility(VISIBLE);
        } else {
            relLayProgressPercentage.setVisibility(GONE);
        }
    }

    public void setTitleSubtitleColor(int color) {
        title.setTextColor(color);
        subTitle.setTextColor(color);
    }

    public void setScaleXTitle(float scaleX) {
        title.setScaleX(scaleX);
        // A pivot of 0 keeps the left edge in place while the text shrinks or grows horizontally.
        title.setPivotX(0f);
        subTitle.setScaleX(scaleX);
        subTitle.setPivotX(0f);
    }

    public void setScaleYTitle(float scaleY) {
        title.setScaleY(scaleY);
        // The vertical pivot is a fixed 20 pixels from the top, applied to both views.
        title.setPivotY(20f);
        subTitle.setScaleY(scaleY);
        subTitle.setPivotY(20f);
    }

    @Override
    public void setSelected(boolean selected) {
        // Passes selection on to both text views, which TextView uses for marquee scrolling when
        // the text is ellipsized as a marquee.
        title.setSelected(selected);
        subTitle.setSelected(selected);
    }

}
