/*
 * Gson model of a form element's metadata JSON object, mapping each JSON key through
 * @SerializedName to a field reached by plain getters and setters. The HideElement key is the same
 * one UploadDialogFragment writes into its metadata string.
 */
package me.twig.form.models;

import com.google.gson.annotations.SerializedName;

import me.twig.twigme.models.DynamicTableApiModel;

public class FormElementMetaData {

  @SerializedName("media_name")
  private String media_name;

  @SerializedName("media_ext")
  private String media_ext;

  /**
   * This is a boxed Long, so it stays null when media_size is absent from the JSON, and
   * getMedia_size then returns null.
   */
  @SerializedName("media_size")
  private Long media_size;

  @SerializedName("media_type")
  private String media_type;

  @SerializedName("media_compressed")
  private boolean media_compressed;

  @SerializedName("Formula")
  private String formula;

  /**
   * Nested object under the api_details key, parsed by Gson into a DynamicTableApiModel. It is
   * null when the key is absent.
   */
  @SerializedName("api_details")
  private DynamicTableApiModel tableFetchDetails;

  public DynamicTableApiModel getTableFetchDetails() {
    return tableFetchDetails;
  }

  public void setTableFetchDetails(DynamicTableApiModel tableFetchDetails) {
    this.tableFetchDetails = tableFetchDetails;
  }

  /**
   * Gson builds this class through its implicit no-argument constructor, so these initial values
   * remain whenever the JSON omits the key.
   */
  @SerializedName("ShowBalance")
  private boolean showBalance = false;

  @SerializedName("ShowTotal")
  private boolean showTotal = false;

  /**
   * The JSON key is ShowLabel while the field is showOnlyLabel. It defaults to true, unlike the
   * other display flags.
   */
  @SerializedName("ShowLabel")
  private boolean showOnlyLabel = true;

  @SerializedName("SelectedAutoComplete")
  private FormElementMetaDataSelectedAutoComplete SelectedAutoComplete;
  /**
   * Defaults to 0 when the key is absent.
   */
  @SerializedName("Columns")
  private int Columns = 0;

  @SerializedName("ShowAsProgress")
  private boolean ShowAsProgress = false;

  @SerializedName("HideElement")
  private boolean hideElement = false;

  public boolean isHideElement() {
    return hideElement;
  }

  public void setHideElement(boolean hideElement) {
    this.hideElement = hideElement;
  }

  public boolean isShowAsProgress() {
    return ShowAsProgress;
  }

  public void setShowAsProgress(boolean showAsProgress) {
    ShowAsProgress = showAsProgress;
  }

  public boolean isShowOnlyLabel() {
    return showOnlyLabel;
  }

  public void setShowOnlyLabel(boolean showOnlyLabel) {
    this.showOnlyLabel = showOnlyLabel;
  }

  public boolean isShowBalance() {
    return showBalance;
  }

  public void setShowBalance(boolean showBalance) {
    this.showBalance = showBalance;
  }

  public boolean isShowTotal() {
    return showTotal;
  }

  public void setShowTotal(boolean showTotal) {
    this.showTotal = showTotal;
  }

  public int getColumns() {
    return Columns;
  }

  public void setColumns(int columns) {
    Columns = columns;
  }

  public String getMedia_name() {
    return media_name;
  }

  public void setMedia_name(String media_name) {
    this.media_name = media_name;
  }

  public String getMedia_ext() {
    return media_ext;
  }

  public void setMedia_ext(String media_ext) {
    this.media_ext = media_ext;
  }

  public Long getMedia_size() {
    return media_size;
  }

  public void setMedia_size(Long media_size) {
    this.media_size = media_size;
  }

  public boolean getMedia_compressed() {
    return media_compressed;
  }

  public void setMedia_compressed(boolean media_compressed) {
    this.media_compressed = media_compressed;
  }

  public String getFormula() {
    return formula;
  }

  public void setFormula(String formula) {
    this.formula = formula;
  }

  public FormElementMetaDataSelectedAutoComplete getSelectedAutoComplete() {
    return SelectedAutoComplete;
  }
}
