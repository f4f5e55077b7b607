/*
 * Saves a batch of request entries for projects, tasks and forms on a background thread, then
 * calls Utils.startProjectTaskFormService. doInBackground reads the list from the first
 * ProjectTaskFormUrls argument and writes each entry through a fresh
 * OfflineStoreProjectTaskFormDbHelper that it opens and closes. It returns false if anything
 * throws, and onPostExecute starts the service only when the result is true.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import me.twig.twigme.util.Utils;

public class OfflineStoreProjectTaskForm extends AsyncTask<ProjectTaskFormUrls, Void, Boolean> {
    Context context;

    public OfflineStoreProjectTaskForm(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(ProjectTaskFormUrls... projectTaskFormUrls) {
        boolean flag = true;
        try {
            ArrayList<ProjectTaskFormUrlDetails> arrayListProjectTaskForm = projectTaskFormUrls[0].getArrProjectsOnClickUrl();
            for (ProjectTaskFormUrlDetails projectTaskFormUrlDetails : arrayListProjectTaskForm) {
                OfflineStoreProjectTaskFormDbHelper projectTaskFormDbHelper = new OfflineStoreProjectTaskFormDbHelper(context);
                projectTaskFormDbHelper.open();
                // Null url, method, JSON and project id are stored as empty strings; the page
                // context is passed on unchanged.
                projectTaskFormDbHelper.createProjectTaskFormEntry(projectTaskFormUrlDetails.getUrl() != null ? projectTaskFormUrlDetails.getUrl() : "", projectTaskFormUrlDetails.getMethod() != null ? projectTaskFormUrlDetails.getMethod() : "", projectTaskFormUrlDetails.getJsonData() != null ? projectTaskFormUrlDetails.getJsonData() : "", projectTaskFormUrlDetails.getPageContext(), projectTaskFormUrlDetails.getProjectId() != null ? projectTaskFormUrlDetails.getProjectId() : "");
                projectTaskFormDbHelper.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Entries stored before the failure stay in the table, and the service is not started.
            flag = false;
        }
        return flag;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (aBoolean) {
            Utils.startProjectTaskFormService(context);
        }
    }
}
