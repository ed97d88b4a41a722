package me.twig.twigme.providers;

import java.util.ArrayList;

import me.twig.twigme.models.BottomBarModal;
import me.twig.twigme.models.CardModel;

/**
 * The common reply envelope: the error flag, the cards, the bottom bar and the toolbar theme.
 */
public class ApiResponseSource {

    /**
     * The raw reply text, kept by the caller; not read from JSON.
     */
    public transient String sourceJson;
    public boolean error;
    public Data data;
    public ArrayList<BottomBarModal> bottom_bar;
    public ArrayList<ToolBarThemeDataSource> toolbar_theme;

    public static class Data {
        public ArrayList<CardModel> elements;
    }
}
