package me.twig.twigme.models;

/**
 * A request kept for a later send or fetch: a queued location report, an offline card
 * interaction, or a project task page to cache. The stores fill id and retry count from their rows.
 */
public class SyncDataModel {

    private long id;
    private String url;
    private String method;
    private String jsonData;
    private String pageContext;
    private String projectId;
    private int syncRetryCount;

    public SyncDataModel() {
    }

    public SyncDataModel(String url, String method, String jsonData) {
        this.url = url;
        this.method = method;
        this.jsonData = jsonData;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public String getPageContext() {
        return pageContext;
    }

    public void setPageContext(String pageContext) {
        this.pageContext = pageContext;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public int getSyncRetryCount() {
        return syncRetryCount;
    }

    public void setSyncRetryCount(int syncRetryCount) {
        this.syncRetryCount = syncRetryCount;
    }
}
