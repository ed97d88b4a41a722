package me.twig.rte.rteditor;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the rich-text editors of one screen.
 */
public class RTManager {

    private final List<RTEditText> mEditors = new ArrayList<>();

    /**
     * Adds the editor to this screen's editors; useRichTextEditing is how its content is read
     * (see RTEditText.setRichTextEditing). Its current text stays.
     */
    public void registerEditor(RTEditText editor, boolean useRichTextEditing) {
        if (!mEditors.contains(editor)) {
            mEditors.add(editor);
        }
    }
}
