package me.twig.twigme.models;

/**
 * Reply of a read-only dynamic table on a form card.
 */
public class DynamicTableFormCardModel {

    private DynamicTableFormCardDataModel data;

    public DynamicTableFormCardDataModel getData() {
        return data;
    }
}
