package me.twig.twigme.providers;

import java.util.ArrayList;

import me.twig.twigme.models.InputWidgetDataModel;
import me.twig.twigme.models.SearchActionModel;

/**
 * One action of a card, a page menu, a floating button or an on-demand reply. The JSON keys are
 * the field names. The listeners read most values straight from the public fields; the rest have
 * getters only.
 */
public class InputWidgetDataSource {

    public String actionType;
    public String actionNative;
    public String actionUrl;
    public String method;
    /**
     * Request data of the action, a JSON text (not a nested object).
     */
    public String data;
    public String title;
    /**
     * Mipmap resource name.
     */
    public String icon;
    public String nextIcon;
    public String toggleIcon;
    public String toggleTitle;
    public String scanTitle;
    public String targetActionUrl;
    public String targetMethod;
    public String targetJsondata;
    public boolean autorun;
    /**
     * Widgets of an INPUT or INPUT_FETCH form.
     */
    public InputWidgetDataModel[] inputs;
    /**
     * Actions of an INPUT or INPUT_FETCH form's screen, shown in its menu (CLOSE_POPUP, FETCH).
     */
    public ArrayList<InputWidgetDataSource> actions;

    private String payData;
    private SearchActionModel searchData;
    private String helpInformation;
    private String geoFenceData;
    private boolean doNotStoreInHistory;
    private boolean sendTimeZone;
    private boolean fetchOnSamePage;
    private boolean longPressSendDateTime;
    private boolean showInDayView;
    private boolean toggleSendOnlyData;
    private boolean submitFetch;
    /**
     * "1" runs the action when the card itself is tapped. Anything else leaves it a button.
     */
    private String callOnCardClick = "0";
    /**
     * False hides the action's button (an action run only on card click).
     */
    private boolean visibility = true;
    /**
     * Value of the last toggle request; kept on the client.
     */
    private boolean nextValue;

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionNative() {
        return actionNative;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setNextIcon(String nextIcon) {
        this.nextIcon = nextIcon;
    }

    public String getTargetActionUrl() {
        return targetActionUrl;
    }

    public String getTargetMethod() {
        return targetMethod;
    }

    public String getTargetJsondata() {
        return targetJsondata;
    }

    public String getPayData() {
        return payData;
    }

    public SearchActionModel getSearchData() {
        return searchData;
    }

    public String getHelpInformation() {
        return helpInformation;
    }

    public String getGeoFenceData() {
        return geoFenceData;
    }

    public boolean getDoNotStoreInHistory() {
        return doNotStoreInHistory;
    }

    public boolean getSendTimeZone() {
        return sendTimeZone;
    }

    public boolean isFetchOnSamePage() {
        return fetchOnSamePage;
    }

    public boolean isLongPressSendDateTime() {
        return longPressSendDateTime;
    }

    public boolean isShowInDayView() {
        return showInDayView;
    }

    public boolean isToggleSendOnlyData() {
        return toggleSendOnlyData;
    }

    public boolean isSubmitFetch() {
        return submitFetch;
    }

    public String getCallOnCardClick() {
        return callOnCardClick;
    }

    public void setCallOnCardClick(String callOnCardClick) {
        this.callOnCardClick = callOnCardClick;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public boolean getNextValue() {
        return nextValue;
    }

    public void setNextValue(boolean nextValue) {
        this.nextValue = nextValue;
    }
}
