package me.twig.rte.rteditor;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText of the rich-text editor. With rich-text editing on, content is read as HTML and shown
 * formatted; with it off, content is shown as plain text.
 */
public class RTEditText extends EditText {

    public RTEditText(Context context) {
        super(context);
    }

    public RTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RTEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the text with content, read as HTML when useRTFormatting is on and as plain text
     * when it is off. A null content leaves the text as it is.
     */
    @SuppressWarnings("deprecation")
    public void setRichTextEditing(boolean useRTFormatting, String content) {
        if (content != null) {
            setText(useRTFormatting ? Html.fromHtml(content) : content);
        }
    }
}
