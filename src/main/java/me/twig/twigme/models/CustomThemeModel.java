package me.twig.twigme.models;

/**
 * Look of a card list ("data.custom_theme"): flat cards, with borders, or as a timeline.
 */
public class CustomThemeModel {

    private boolean flat;
    private boolean showBorder;
    private boolean timeLineView;

    public boolean isFlat() {
        return flat;
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public boolean isTimeLineView() {
        return timeLineView;
    }
}
