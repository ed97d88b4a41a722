package me.twig.form.models;

/**
 * The suggestion last chosen in an AUTO_COMPLETE element ("SelectedAutoComplete" in its
 * metadata), with the same keys that AutoCompleteController reads.
 */
public class FormElementMetaDataSelectedAutoComplete {

  private String title;

  private String subtitle;

  private String imgurl;

  private String select;

  public String getTitle() {
    return title;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getImgurl() {
    return imgurl;
  }

  public String getSelect() {
    return select;
  }
}
