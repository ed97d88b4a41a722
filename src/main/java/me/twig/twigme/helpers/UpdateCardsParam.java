/*
 * Carries the options for one card update as plain fields with getters and setters, and nothing
 * here acts on them itself. The defaults are no tab page (-1), both workflow views off, the
 * edit-action flag on and the remove-and-refresh flag off.
 */
package me.twig.twigme.helpers;

public class UpdateCardsParam
{
    /**
     * Starts at -1; the setter stores any int without a range check.
     */
    int tabPageNumber = -1;
    boolean isWorkflowTaskView = false;
    boolean isWorkflowTaskSubmissionView = false;
    /**
     * The only flag that defaults to true, so callers must clear it to turn it off.
     */
    boolean isWorkflowTaskSubmissionViewAndShowEditAction = true;
    boolean onRefreshRemoveTillTopAndThenRefresh = false;


    public int getTabPageNumber()
    {
        return tabPageNumber;
    }

    public void setTabPageNumber(int tabPageNumber)
    {
        this.tabPageNumber = tabPageNumber;
    }

    public boolean isWorkflowTaskView()
    {
        return isWorkflowTaskView;
    }

    public void setWorkflowTaskView(boolean workflowTaskView)
    {
        isWorkflowTaskView = workflowTaskView;
    }

    public boolean isOnRefreshRemoveTillTopAndThenRefresh()
    {
        return onRefreshRemoveTillTopAndThenRefresh;
    }

    public void setOnRefreshRemoveTillTopAndThenRefresh(boolean onRefreshRemoveTillTopAndThenRefresh)
    {
        this.onRefreshRemoveTillTopAndThenRefresh = onRefreshRemoveTillTopAndThenRefresh;
    }

    public boolean isWorkflowTaskSubmissionView()
    {
        return isWorkflowTaskSubmissionView;
    }

    public void setWorkflowTaskSubmissionView(boolean workflowTaskSubmissionView)
    {
        isWorkflowTaskSubmissionView = workflowTaskSubmissionView;
    }

    public boolean isWorkflowTaskSubmissionViewAndShowEditAction()
    {
        return isWorkflowTaskSubmissionViewAndShowEditAction;
    }

    public void setWorkflowTaskSubmissionViewAndShowEditAction(boolean workflowTaskSubmissionViewAndShowEditAction)
    {
        isWorkflowTaskSubmissionViewAndShowEditAction = workflowTaskSubmissionViewAndShowEditAction;
    }
}
