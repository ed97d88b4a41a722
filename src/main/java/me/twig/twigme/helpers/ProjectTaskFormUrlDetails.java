package me.twig.twigme.helpers;

/**
 * One project page request to cache offline: url, method and JSON body, with its page context
 * ("project", "tasksActive", "tasksUpcoming", "tasksCompleted" or "taskForm") and project id.
 */
public class ProjectTaskFormUrlDetails
{
    private String url;
    private String method;
    private String jsonData;
    private String pageContext;
    private String projectId;

    public ProjectTaskFormUrlDetails(String url, String method, String jsonData, String pageContext, String projectId)
    {
        this.url = url;
        this.method = method;
        this.jsonData = jsonData;
        this.pageContext = pageContext;
        this.projectId = projectId;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getMethod()
    {
        return method;
    }

    public String getJsonData()
    {
        return jsonData;
    }

    public String getPageContext()
    {
        return pageContext;
    }

    public void setPageContext(String pageContext)
    {
        this.pageContext = pageContext;
    }

    public String getProjectId()
    {
        return projectId;
    }
}
