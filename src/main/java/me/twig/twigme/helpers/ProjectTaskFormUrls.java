/*
 * Wraps the list of request entries that OfflineStoreProjectTaskForm receives as its task argument
 * and stores one by one.
 */
package me.twig.twigme.helpers;

import java.util.ArrayList;

public class ProjectTaskFormUrls {

    /**
     * The list may be replaced through the setter; OfflineStoreProjectTaskForm iterates over it.
     */
    ArrayList<ProjectTaskFormUrlDetails> arrProjectsOnClickUrl;

    public ArrayList<ProjectTaskFormUrlDetails> getArrProjectsOnClickUrl() {
        return arrProjectsOnClickUrl;
    }

    public void setArrProjectsOnClickUrl(ArrayList<ProjectTaskFormUrlDetails> arrProjectsOnClickUrl) {
        this.arrProjectsOnClickUrl = arrProjectsOnClickUrl;
    }

    public ProjectTaskFormUrls(ArrayList<ProjectTaskFormUrlDetails> arrProjectsOnClickUrl) {
        this.arrProjectsOnClickUrl = arrProjectsOnClickUrl;
    }
}
