package me.twig.twigme.helpers;

/**
 * One page to fetch and keep for offline use: its request (url, method, json data), which page
 * it is (pageContext: a project card, one of its task lists, or a task form) and the project it
 * belongs to.
 */
public class ProjectTaskFormUrlDetails {

    private String url;
    private String method;
    private String jsonData;
    private String pageContext;
    private String projectId;

    public ProjectTaskFormUrlDetails(String url, String method, String jsonData, String pageContext, String projectId) {
        this.url = url;
        this.method = method;
        this.jsonData = jsonData;
        this.pageContext = pageContext;
        this.projectId = projectId;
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

    public String getJsonData() {
        return jsonData;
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
}
