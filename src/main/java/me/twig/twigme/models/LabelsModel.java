package me.twig.twigme.models;

/**
 * A tag chip on a card ("labels"): its text and colour.
 */
public class LabelsModel {

    private String title;
    private String labelColor;

    public String getTitle() {
        return title;
    }

    public String getLabelColor() {
        return labelColor;
    }
}
