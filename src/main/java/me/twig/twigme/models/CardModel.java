/*
 * Holds one card of a page as Gson parses it, and is then completed on the client before display.
 * Gson calls the public no-argument constructor and then fills fields by name, so the field
 * initializers run first and win whenever the reply leaves a key out: a card with no "columns" key
 * keeps 1, and one with no "tabPageNumber" key keeps -1. The long constructor takes twenty base
 * values. Every later field then holds its Java default or its initializer until a setter changes
 * it. Accessors hand back the stored references, so arrays, lists and JsonElements are shared with
 * every caller, and no method checks or converts a value.
 */
package me.twig.twigme.models;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * One card of a page (an element of "data.elements"). Parsed with Gson; the JSON keys are the
 * field names, except "actions" for the action buttons. The fields after the server's ones are set
 * by the list that shows the card.
 */
public class CardModel {

    /**
     * Each String field without an initializer stays null when its key is absent; otherwise Gson
     * stores the text exactly as sent.
     */
    private String tagId;
    private String cardType;
    private String title;
    private String titleIcon;
    private String subTitle;
    /**
     * showContent has a getter but no setter, so only parsing or the long constructor can fill it.
     */
    private String showContent;
    /**
     * Card text; for calendar cards a WeekViewEvent JSON text.
     */
    private String content;
    /**
     * The fields from youTubeUrl to cardsJsonUrl have getters only, so after parsing they can
     * change only by building a new CardModel.
     */
    private String youTubeUrl;
    private String youTubeThumbnailUrl;
    private String videoUrl;
    /**
     * imageThumbsUrls, imageUrls and imageCaptions are independent arrays; nothing here keeps
     * their lengths equal or their entries in step.
     */
    private String[] imageThumbsUrls;
    private String[] imageUrls;
    private String url;
    private String method;
    private String cardsJsonUrl;
    /**
     * "true" or "false".
     */
    private String showHeader;
    /**
     * backgroundImageUrl also has only a getter, like address and imageCaptions below.
     */
    private String backgroundImageUrl;
    /**
     * "lat,lng".
     */
    private String latLong;
    private String address;
    private String[] imageCaptions;
    /**
     * The card's action buttons.
     */
    @SerializedName("actions")
    private InputWidgetDataSource[] inputWidgetDataSources;
    /**
     * Int fields without an initializer, such as cardId and validity, read 0 when the reply omits
     * them, so 0 cannot be told apart from a missing key.
     */
    private int cardId;
    private String wid;
    /**
     * imageActions is read from its own "imageActions" key and is separate from the "actions"
     * array.
     */
    private InputWidgetDataSource[] imageActions;
    private boolean shifted;
    private int validity;
    private boolean fullWidthCard;
    private String cardIcon;
    private String cardColor;
    /**
     * ctUrl, ctMethod and ctJsonData have setters, while the lngCt trio below has getters only. A
     * client can replace the first set, but only the reply sets the second.
     */
    private String ctUrl;
    private String ctMethod;
    private String ctJsonData;
    private String lngCtUrl;
    private String lngCtMethod;
    private String lngCtJsonData;
    private String margin;
    private String jsonData;
    /**
     * Gson binds this field to the key "isBusiness" as spelled, and its accessors are
     * getIsBusiness and setIsBusiness rather than an is-prefixed getter.
     */
    private boolean isBusiness;
    /**
     * A JSON text, like an action's data.
     */
    private String data;
    /**
     * The JsonElement fields take any JSON value and keep it as given for the card view.
     */
    private JsonElement cardHeaderModel;
    /**
     * Like cardHeaderModel, cardFooterModel is null when its key is absent, and any object, array
     * or primitive is kept unconverted.
     */
    private JsonElement cardFooterModel;
    private String carouselPlaceHolderMessage;
    /**
     * Reads 0 when the reply omits it, as do cardPercentageWidth and cardPercentageHeight below.
     */
    private int carouselCardNumberOfVisibleColumns;
    private int cardPercentageWidth;
    private int cardPercentageHeight;
    private InputWidgetDataSource[] groupActions;
    private String layoutType;
    /**
     * Gson builds an ArrayList of LabelsModel from a JSON array; when the key is absent the list
     * is null, not empty.
     */
    private ArrayList<LabelsModel> labels;
    private String qrData;
    private JsonElement commentsSection;
    private int locTracCheckLastNPoints;
    private JsonElement sections;
    private String moreContent;
    private InputWidgetDataSource[] upperGroupActions;
    private InputWidgetDataSource[] lowerGroupActions;
    private boolean textCardHorizontal;
    private String lIndicatorColor;
    private String toplndicatorColor;
    /**
     * titleSize is 0 when the reply has no "titleSize" key.
     */
    private int titleSize;
    private String chartData;
    /**
     * cardInteraction holds a single InputWidgetDataSource, unlike the action fields around it,
     * which are arrays.
     */
    private InputWidgetDataSource cardInteraction;
    private InputWidgetDataSource[] verticalActions;
    private boolean verticalActionsCardType;
    /**
     * Its accessors are getvActionsDefVisible and setvActionsDefVisible, which keep the field's
     * lowercase first letter.
     */
    private boolean vActionsDefVisible;
    private boolean expandCollapseType;
    private boolean cardExpand;
    /**
     * Read through getTimeLineActive, not an is-prefixed getter.
     */
    private boolean timeLineActive;
    private boolean showMoreLessLowerCards;
    /**
     * A JSON text read as WFMetadataModel.
     */
    private String wfMetaData;
    private int cardInTabTableIndex;
    private boolean saveCardOffline;
    /**
     * cardMetaModel has a getter only and is null when the reply has no "cardMetaModel" object, so
     * calling getStatus through it then throws NullPointerException.
     */
    private CardMetaModel cardMetaModel;
    /**
     * Cleared for locked or assigned tasks; those cards then open without edit actions.
     */
    private boolean workflowTaskSubmissionViewAndShowEditAction = true;

    // Set on the client by the list that shows the card.
    private boolean inTimeLineView;
    /**
     * isShowActions starts true, also after the long constructor. Because it is an ordinary field,
     * a reply key of the same name would also set it.
     */
    private boolean isShowActions = true;
    /**
     * columns starts at 1, not the int default 0.
     */
    private int columns = 1;
    private boolean samePage;
    private boolean retainState;
    private boolean flatLayout;
    private boolean showFlatLayoutWithBorder;
    private boolean reduceChartCardHeight;
    /**
     * tabPageNumber starts at -1 rather than 0, so an unset value differs from page 0.
     */
    private int tabPageNumber = -1;
    private boolean workflowTaskView;
    private boolean workflowTaskSubmissionView;
    /**
     * Interaction stored offline for this card and not yet synced.
     */
    private SyncDataModel offlineUnSyncDataOnCard;

    /**
     * Without this constructor Gson would allocate cards without running any constructor. Then
     * true, 1 and -1 would become false, 0 and 0 for cards missing those keys.
     */
    public CardModel() {
    }

    /**
     * Copies the base values of a parsed card; the lists set the rest one by one.
     */
    public CardModel(String tagId, String cardType, String title, String titleIcon, String subTitle, String showContent,
                     String content, String youTubeUrl, String youTubeThumbnailUrl, String videoUrl, String[] imageThumbsUrls,
                     String[] imageUrls, String url, String method, String cardsJsonUrl, String showHeader,
                     String backgroundImageUrl, String latLong, String address, String[] imageCaptions) {
        // Stores each argument as given, arrays included, so the new card shares those arrays with
        // the caller; nothing is checked for null.
        this.tagId = tagId;
        this.cardType = cardType;
        this.title = title;
        this.titleIcon = titleIcon;
        this.subTitle = subTitle;
        this.showContent = showContent;
        this.content = content;
        this.youTubeUrl = youTubeUrl;
        this.youTubeThumbnailUrl = youTubeThumbnailUrl;
        this.videoUrl = videoUrl;
        this.imageThumbsUrls = imageThumbsUrls;
        this.imageUrls = imageUrls;
        this.url = url;
        this.method = method;
        this.cardsJsonUrl = cardsJsonUrl;
        this.showHeader = showHeader;
        this.backgroundImageUrl = backgroundImageUrl;
        this.latLong = latLong;
        this.address = address;
        this.imageCaptions = imageCaptions;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleIcon() {
        return titleIcon;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getShowContent() {
        return showContent;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getYouTubeUrl() {
        return youTubeUrl;
    }

    public String getYouTubeThumbnailUrl() {
        return youTubeThumbnailUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Returns the stored array itself, so writing into it changes this card.
     */
    public String[] getImageThumbsUrls() {
        return imageThumbsUrls;
    }

    public String[] getImageUrls() {
        return imageUrls;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getCardsJsonUrl() {
        return cardsJsonUrl;
    }

    public String getShowHeader() {
        return showHeader;
    }

    public void setShowHeader(String showHeader) {
        this.showHeader = showHeader;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getLatLong() {
        return latLong;
    }

    public String getAddress() {
        return address;
    }

    public String[] getImageCaptions() {
        return imageCaptions;
    }

    public InputWidgetDataSource[] getInputWidgetDataSources() {
        return inputWidgetDataSources;
    }

    /**
     * Replaces the whole array reference; the previous array is not copied or merged.
     */
    public void setInputWidgetDataSources(InputWidgetDataSource[] inputWidgetDataSources) {
        this.inputWidgetDataSources = inputWidgetDataSources;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public String getWid() {
        return wid;
    }

    public void setWid(String wid) {
        this.wid = wid;
    }

    public InputWidgetDataSource[] getImageActions() {
        return imageActions;
    }

    public void setImageActions(InputWidgetDataSource[] imageActions) {
        this.imageActions = imageActions;
    }

    public boolean isShifted() {
        return shifted;
    }

    public void setShifted(boolean shifted) {
        this.shifted = shifted;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public boolean isFullWidthCard() {
        return fullWidthCard;
    }

    public void setFullWidthCard(boolean fullWidthCard) {
        this.fullWidthCard = fullWidthCard;
    }

    public String getCardIcon() {
        return cardIcon;
    }

    public void setCardIcon(String cardIcon) {
        this.cardIcon = cardIcon;
    }

    public String getCardColor() {
        return cardColor;
    }

    public void setCardColor(String cardColor) {
        this.cardColor = cardColor;
    }

    public String getCtUrl() {
        return ctUrl;
    }

    public void setCtUrl(String ctUrl) {
        this.ctUrl = ctUrl;
    }

    public String getCtMethod() {
        return ctMethod;
    }

    public void setCtMethod(String ctMethod) {
        this.ctMethod = ctMethod;
    }

    public String getCtJsonData() {
        return ctJsonData;
    }

    public void setCtJsonData(String ctJsonData) {
        this.ctJsonData = ctJsonData;
    }

    public String getLngCtUrl() {
        return lngCtUrl;
    }

    public String getLngCtMethod() {
        return lngCtMethod;
    }

    public String getLngCtJsonData() {
        return lngCtJsonData;
    }

    public String getMargin() {
        return margin;
    }

    public void setMargin(String margin) {
        this.margin = margin;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * Returns false both for a reply that sent false and for one that never sent the key.
     */
    public boolean getIsBusiness() {
        return isBusiness;
    }

    public void setIsBusiness(boolean isBusiness) {
        this.isBusiness = isBusiness;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public JsonElement getCardHeaderModel() {
        return cardHeaderModel;
    }

    public void setCardHeaderModel(JsonElement cardHeaderModel) {
        this.cardHeaderModel = cardHeaderModel;
    }

    public JsonElement getCardFooterModel() {
        return cardFooterModel;
    }

    public void setCardFooterModel(JsonElement cardFooterModel) {
        this.cardFooterModel = cardFooterModel;
    }

    public String getCarouselPlaceHolderMessage() {
        return carouselPlaceHolderMessage;
    }

    public void setCarouselPlaceHolderMessage(String carouselPlaceHolderMessage) {
        this.carouselPlaceHolderMessage = carouselPlaceHolderMessage;
    }

    public int getCarouselCardNumberOfVisibleColumns() {
        return carouselCardNumberOfVisibleColumns;
    }

    public void setCarouselCardNumberOfVisibleColumns(int carouselCardNumberOfVisibleColumns) {
        this.carouselCardNumberOfVisibleColumns = carouselCardNumberOfVisibleColumns;
    }

    public int getCardPercentageWidth() {
        return cardPercentageWidth;
    }

    public void setCardPercentageWidth(int cardPercentageWidth) {
        this.cardPercentageWidth = cardPercentageWidth;
    }

    public int getCardPercentageHeight() {
        return cardPercentageHeight;
    }

    public void setCardPercentageHeight(int cardPercentageHeight) {
        this.cardPercentageHeight = cardPercentageHeight;
    }

    public InputWidgetDataSource[] getGroupActions() {
        return groupActions;
    }

    public void setGroupActions(InputWidgetDataSource[] groupActions) {
        this.groupActions = groupActions;
    }

    public String getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(String layoutType) {
        this.layoutType = layoutType;
    }

    /**
     * Returns the live list, so adding to it changes this card's labels.
     */
    public ArrayList<LabelsModel> getLabels() {
        return labels;
    }

    public void setLabels(ArrayList<LabelsModel> labels) {
        this.labels = labels;
    }

    public String getQrData() {
        return qrData;
    }

    public void setQrData(String qrData) {
        this.qrData = qrData;
    }

    public JsonElement getCommentsSection() {
        return commentsSection;
    }

    public void setCommentsSection(JsonElement commentsSection) {
        this.commentsSection = commentsSection;
    }

    public int getLocTracCheckLastNPoints() {
        return locTracCheckLastNPoints;
    }

    public void setLocTracCheckLastNPoints(int locTracCheckLastNPoints) {
        this.locTracCheckLastNPoints = locTracCheckLastNPoints;
    }

    public JsonElement getSections() {
        return sections;
    }

    public void setSections(JsonElement sections) {
        this.sections = sections;
    }

    public String getMoreContent() {
        return moreContent;
    }

    public void setMoreContent(String moreContent) {
        this.moreContent = moreContent;
    }

    public InputWidgetDataSource[] getUpperGroupActions() {
        return upperGroupActions;
    }

    public void setUpperGroupActions(InputWidgetDataSource[] upperGroupActions) {
        this.upperGroupActions = upperGroupActions;
    }

    public InputWidgetDataSource[] getLowerGroupActions() {
        return lowerGroupActions;
    }

    public void setLowerGroupActions(InputWidgetDataSource[] lowerGroupActions) {
        this.lowerGroupActions = lowerGroupActions;
    }

    public boolean isTextCardHorizontal() {
        return textCardHorizontal;
    }

    public void setTextCardHorizontal(boolean textCardHorizontal) {
        this.textCardHorizontal = textCardHorizontal;
    }

    public String getlIndicatorColor() {
        return lIndicatorColor;
    }

    public void setlIndicatorColor(String lIndicatorColor) {
        this.lIndicatorColor = lIndicatorColor;
    }

    public String getToplndicatorColor() {
        return toplndicatorColor;
    }

    public void setToplndicatorColor(String toplndicatorColor) {
        this.toplndicatorColor = toplndicatorColor;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public String getChartData() {
        return chartData;
    }

    public void setChartData(String chartData) {
        this.chartData = chartData;
    }

    public InputWidgetDataSource getCardInteraction() {
        return cardInteraction;
    }

    public void setCardInteraction(InputWidgetDataSource cardInteraction) {
        this.cardInteraction = cardInteraction;
    }

    public InputWidgetDataSource[] getVerticalActions() {
        return verticalActions;
    }

    public void setVerticalActions(InputWidgetDataSource[] verticalActions) {
        this.verticalActions = verticalActions;
    }

    public boolean isVerticalActionsCardType() {
        return verticalActionsCardType;
    }

    public void setVerticalActionsCardType(boolean verticalActionsCardType) {
        this.verticalActionsCardType = verticalActionsCardType;
    }

    public boolean getvActionsDefVisible() {
        return vActionsDefVisible;
    }

    public void setvActionsDefVisible(boolean vActionsDefVisible) {
        this.vActionsDefVisible = vActionsDefVisible;
    }

    public boolean isExpandCollapseType() {
        return expandCollapseType;
    }

    public void setExpandCollapseType(boolean expandCollapseType) {
        this.expandCollapseType = expandCollapseType;
    }

    public boolean isCardExpand() {
        return cardExpand;
    }

    public void setCardExpand(boolean cardExpand) {
        this.cardExpand = cardExpand;
    }

    public boolean getTimeLineActive() {
        return timeLineActive;
    }

    public void setTimeLineActive(boolean timeLineActive) {
        this.timeLineActive = timeLineActive;
    }

    public boolean isShowMoreLessLowerCards() {
        return showMoreLessLowerCards;
    }

    public void setShowMoreLessLowerCards(boolean showMoreLessLowerCards) {
        this.showMoreLessLowerCards = showMoreLessLowerCards;
    }

    public String getWfMetaData() {
        return wfMetaData;
    }

    public void setWfMetaData(String wfMetaData) {
        this.wfMetaData = wfMetaData;
    }

    public int getCardInTabTableIndex() {
        return cardInTabTableIndex;
    }

    public void setCardInTabTableIndex(int cardInTabTableIndex) {
        this.cardInTabTableIndex = cardInTabTableIndex;
    }

    public boolean isSaveCardOffline() {
        return saveCardOffline;
    }

    public void setSaveCardOffline(boolean saveCardOffline) {
        this.saveCardOffline = saveCardOffline;
    }

    public CardMetaModel getCardMetaModel() {
        return cardMetaModel;
    }

    /**
     * Returns true unless setWorkflowTaskSubmissionViewAndShowEditAction(false) was called or the
     * reply carried false under that key.
     */
    public boolean isWorkflowTaskSubmissionViewAndShowEditAction() {
        return workflowTaskSubmissionViewAndShowEditAction;
    }

    public void setWorkflowTaskSubmissionViewAndShowEditAction(boolean workflowTaskSubmissionViewAndShowEditAction) {
        this.workflowTaskSubmissionViewAndShowEditAction = workflowTaskSubmissionViewAndShowEditAction;
    }

    public boolean isInTimeLineView() {
        return inTimeLineView;
    }

    public void setInTimeLineView(boolean inTimeLineView) {
        this.inTimeLineView = inTimeLineView;
    }

    /**
     * Because of the field initializer, this returns true for a card built by either constructor
     * until setIsShowActions(false) is called.
     */
    public boolean getIsShowActions() {
        return isShowActions;
    }

    public void setIsShowActions(boolean isShowActions) {
        this.isShowActions = isShowActions;
    }

    /**
     * Returns 1 unless setColumns or a "columns" key changed it.
     */
    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public boolean isSamePage() {
        return samePage;
    }

    public void setSamePage(boolean samePage) {
        this.samePage = samePage;
    }

    public boolean isRetainState() {
        return retainState;
    }

    public void setRetainState(boolean retainState) {
        this.retainState = retainState;
    }

    public boolean isFlatLayout() {
        return flatLayout;
    }

    public void setFlatLayout(boolean flatLayout) {
        this.flatLayout = flatLayout;
    }

    public boolean isShowFlatLayoutWithBorder() {
        return showFlatLayoutWithBorder;
    }

    public void setShowFlatLayoutWithBorder(boolean showFlatLayoutWithBorder) {
        this.showFlatLayoutWithBorder = showFlatLayoutWithBorder;
    }

    public boolean isReduceChartCardHeight() {
        return reduceChartCardHeight;
    }

    public void setReduceChartCardHeight(boolean reduceChartCardHeight) {
        this.reduceChartCardHeight = reduceChartCardHeight;
    }

    /**
     * Returns -1 until setTabPageNumber or a "tabPageNumber" key changes it.
     */
    public int getTabPageNumber() {
        return tabPageNumber;
    }

    public void setTabPageNumber(int tabPageNumber) {
        this.tabPageNumber = tabPageNumber;
    }

    public boolean isWorkflowTaskView() {
        return workflowTaskView;
    }

    public void setWorkflowTaskView(boolean workflowTaskView) {
        this.workflowTaskView = workflowTaskView;
    }

    public boolean isWorkflowTaskSubmissionView() {
        return workflowTaskSubmissionView;
    }

    public void setWorkflowTaskSubmissionView(boolean workflowTaskSubmissionView) {
        this.workflowTaskSubmissionView = workflowTaskSubmissionView;
    }

    public SyncDataModel getOfflineUnSyncDataOnCard() {
        return offlineUnSyncDataOnCard;
    }

    public void setOfflineUnSyncDataOnCard(SyncDataModel offlineUnSyncDataOnCard) {
        this.offlineUnSyncDataOnCard = offlineUnSyncDataOnCard;
    }

    /**
     * The task state of a workflow card ("cardMetaModel": {"status": ...}).
     */
    public static class CardMetaModel {
        /**
         * Static nesting lets Gson build this without an outer CardModel. status stays null when
         * the object has no "status" key, and only Gson sets it, since there is no setter.
         */
        private String status;

        public String getStatus() {
            return status;
        }
    }
}
