/*
 * Entries are built through two constructors, the longer one chaining to the shorter. Only
 * display_text and return_obj are always set; the rest stay null unless passed in or set
 * afterwards.
 */
package me.twig.twigme.models;

/**
 * One entry of a SuperSpinner: the text shown and the value returned. Business entries also carry
 * the business domain.
 */
public class SuperSpinnerModel {

    private String display_text;
    private String return_obj;
    /**
     * Together with on_dep_id, this links an entry to an entry of another list. Both stay null for
     * entries made with the two-argument constructor.
     */
    private String dep_id;
    private String on_dep_id;
    private String imgurl;
    private String subtitle;
    /**
     * No constructor sets this field; only setBusinessDomain does, so it is null until that is
     * called.
     */
    private String businessDomain;

    /**
     * Leaves dep_id, on_dep_id, imgurl and subtitle null.
     */
    public SuperSpinnerModel(String display_text, String return_obj) {
        this.display_text = display_text;
        this.return_obj = return_obj;
    }

    /**
     * A list entry with its dependency ids (see InputWidgetDataModel.WidgetMetadata).
     */
    public SuperSpinnerModel(String display_text, String return_obj, String dep_id, String on_dep_id, String imgurl, String subtitle) {
        // Chains to the two-argument constructor, so the shown text and the returned value are
        // assigned in one place.
        this(display_text, return_obj);
        this.dep_id = dep_id;
        this.on_dep_id = on_dep_id;
        this.imgurl = imgurl;
        this.subtitle = subtitle;
    }

    public String getDisplay_text() {
        return display_text;
    }

    public String getReturn_obj() {
        return return_obj;
    }

    public String getDep_id() {
        return dep_id;
    }

    public String getOn_dep_id() {
        return on_dep_id;
    }

    public String getImgurl() {
        return imgurl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getBusinessDomain() {
        return businessDomain;
    }

    public void setBusinessDomain(String businessDomain) {
        this.businessDomain = businessDomain;
    }
}
