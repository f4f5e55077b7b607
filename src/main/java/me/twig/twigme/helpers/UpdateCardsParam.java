package me.twig.twigme.helpers;

/**
 * Extra instructions for MainActivity.updateCards: the tab page to show, whether the page is a
 * workflow task view, and whether a refresh first removes the pages above it.
 */
public class UpdateCardsParam {

    private int tabPageNumber = 0;
    private boolean workflowTaskView = false;
    private boolean onRefreshRemoveTillTopAndThenRefresh = false;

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

    public boolean isOnRefreshRemoveTillTopAndThenRefresh() {
        return onRefreshRemoveTillTopAndThenRefresh;
    }

    public void setOnRefreshRemoveTillTopAndThenRefresh(boolean onRefreshRemoveTillTopAndThenRefresh) {
        this.onRefreshRemoveTillTopAndThenRefresh = onRefreshRemoveTillTopAndThenRefresh;
    }
}
