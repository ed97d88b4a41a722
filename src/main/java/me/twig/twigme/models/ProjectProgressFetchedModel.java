package me.twig.twigme.models;

/**
 * Offline caching progress of a project: one queued request row, or the totals per project that
 * the list adds up from those rows.
 */
public class ProjectProgressFetchedModel {

    private String projectId;
    private int total;
    private int fetched;
    /**
     * 1 once the row's reply is stored.
     */
    private int isResponseFetched;
    private int tasksCount;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFetched() {
        return fetched;
    }

    public void setFetched(int fetched) {
        this.fetched = fetched;
    }

    public int getIsResponseFetched() {
        return isResponseFetched;
    }

    public void setIsResponseFetched(int isResponseFetched) {
        this.isResponseFetched = isResponseFetched;
    }

    public int getTasksCount() {
        return tasksCount;
    }

    public void setTasksCount(int tasksCount) {
        this.tasksCount = tasksCount;
    }
}
