package me.twig.twigme.helpers;

/**
 * Client-side options of one request. TwigmeAPI never sends them to the server; it reads the
 * timeout and toast flags itself and hands the object back in CallResult.getApiLocalHelper(), so
 * the callback knows what the request was for. cardInTableIndex is -1 when no tab is meant; the
 * edit-action flag and the toast flag start true, every other flag false.
 */
public class APILocalHelper
{
    boolean fetchForMyBusiness = false;
    boolean fetchNotificationData = false;
    boolean workflowTaskView = false;
    boolean workflowTaskSubmissionView = false;
    boolean workflowTaskSubmissionViewAndShowEditAction = true;
    boolean onRefreshRemoveTillTopAndThenRefresh = false;
    int cardInTableIndex = -1;
    String horizontalFilterClickUrl;
    String onClickId;
    String onClickUrl;
    boolean setOfflineConnectionTimeOut = false;
    boolean showToastMessage = true;
    long uniqueId;

    public boolean isFetchForMyBusiness()
    {
        return fetchForMyBusiness;
    }

    public void setFetchForMyBusiness(boolean fetchForMyBusiness)
    {
        this.fetchForMyBusiness = fetchForMyBusiness;
    }

    public boolean isFetchNotificationData()
    {
        return fetchNotificationData;
    }

    public void setFetchNotificationData(boolean fetchNotificationData)
    {
        this.fetchNotificationData = fetchNotificationData;
    }

    public boolean isWorkflowTaskView()
    {
        return workflowTaskView;
    }

    public void setWorkflowTaskView(boolean workflowTaskView)
    {
        this.workflowTaskView = workflowTaskView;
    }

    public boolean isWorkflowTaskSubmissionView()
    {
        return workflowTaskSubmissionView;
    }

    public void setWorkflowTaskSubmissionView(boolean workflowTaskSubmissionView)
    {
        this.workflowTaskSubmissionView = workflowTaskSubmissionView;
    }

    public boolean isWorkflowTaskSubmissionViewAndShowEditAction()
    {
        return workflowTaskSubmissionViewAndShowEditAction;
    }

    public void setWorkflowTaskSubmissionViewAndShowEditAction(boolean workflowTaskSubmissionViewAndShowEditAction)
    {
        this.workflowTaskSubmissionViewAndShowEditAction = workflowTaskSubmissionViewAndShowEditAction;
    }

    public boolean isOnRefreshRemoveTillTopAndThenRefresh()
    {
        return onRefreshRemoveTillTopAndThenRefresh;
    }

    public void setOnRefreshRemoveTillTopAndThenRefresh(boolean onRefreshRemoveTillTopAndThenRefresh)
    {
        this.onRefreshRemoveTillTopAndThenRefresh = onRefreshRemoveTillTopAndThenRefresh;
    }

    public int getCardInTableIndex()
    {
        return cardInTableIndex;
    }

    public void setCardInTableIndex(int cardInTableIndex)
    {
        this.cardInTableIndex = cardInTableIndex;
    }

    public String getHorizontalFilterClickUrl()
    {
        return horizontalFilterClickUrl;
    }

    public void setHorizontalFilterClickUrl(String horizontalFilterClickUrl)
    {
        this.horizontalFilterClickUrl = horizontalFilterClickUrl;
    }

    public void setOnClickId(String onClickId)
    {
        this.onClickId = onClickId;
    }

    public void setOnClickUrl(String onClickUrl)
    {
        this.onClickUrl = onClickUrl;
    }

    /**
     * True for background requests that cache pages for offline use: they get TwigmeAPI's longer
     * offline timeouts.
     */
    public boolean isSetOfflineConnectionTimeOut()
    {
        return setOfflineConnectionTimeOut;
    }

    public void setSetOfflineConnectionTimeOut(boolean setOfflineConnectionTimeOut)
    {
        this.setOfflineConnectionTimeOut = setOfflineConnectionTimeOut;
    }

    /**
     * Whether TwigmeAPI.fetchSynchronously, which has no failure callback, shows its failure
     * message as a toast.
     */
    public boolean isShowToastMessage()
    {
        return showToastMessage;
    }

    public void setShowToastMessage(boolean showToastMessage)
    {
        this.showToastMessage = showToastMessage;
    }

    public void setUniqueId(long uniqueId)
    {
        this.uniqueId = uniqueId;
    }
}
