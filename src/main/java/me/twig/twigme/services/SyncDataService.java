/*
 * Sends queued requests stored in the sync database to the server on a background work queue.
 * onHandleWork counts the stored entries, cancels the periodic sync alarm and stops when there are
 * none, and otherwise calls SyncDataFromDB if the device is online. Each request is fired
 * asynchronously, and its entry is deleted only from the success callback, so failed ones remain
 * for the next run.
 */
package me.twig.twigme.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import java.util.ArrayList;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.SyncDataDatabaseHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.receivers.SyncDataAlarmReceiver;
import me.twig.twigme.util.Utils;

public class SyncDataService extends JobIntentService {

    /**
     * A fixed job id for this service, different from the card-interaction service's id.
     */
    private static final int UNIQUE_JOB_ID = 299101;
    private Context context;
    private SyncDataDatabaseHelper syncDataDatabaseHelper;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SyncDataService.class, UNIQUE_JOB_ID, work);
    }

    @Override
    public void onHandleWork(Intent intent) {
        context = getApplicationContext();
        try {
            syncDataDatabaseHelper = new SyncDataDatabaseHelper(context);
            syncDataDatabaseHelper.open();
            long totalRows = syncDataDatabaseHelper.getNumberOfSyncEntries();
            syncDataDatabaseHelper.close();
            // A zero count means the queue is empty, so the alarm that schedules this work is
            // cancelled.
            if (totalRows == 0) {
                SyncDataAlarmReceiver syncDataAlarmReceiver = new SyncDataAlarmReceiver();
                syncDataAlarmReceiver.cancelAlarm(getApplicationContext());
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (Utils.isInternetAvailable(getApplicationContext())) {
            SyncDataFromDB();
        }
    }

    private void SyncDataFromDB() {
        try {
            syncDataDatabaseHelper = new SyncDataDatabaseHelper(context);
            syncDataDatabaseHelper.open();
            ArrayList<SyncDataModel> allUnsyncedUrls = syncDataDatabaseHelper.getUnsyncedUrls();
            syncDataDatabaseHelper.close();
            // The loop does not wait for responses, so all requests are started back to back and
            // their callbacks may run in any order.
            for (SyncDataModel urlModel : allUnsyncedUrls) {

                final long offlineDataID = urlModel.getId();

                TwigmeAPI.fetch(context, offlineDataID, urlModel.getUrl(), urlModel.getMethod(),
                        urlModel.getJsonData(), true, null,
                        new TwigmeAPI.IAPICallback() {
                            @Override
                            public void success(TwigmeAPI.CallResult result) {
                                // The entry to delete comes from the id on the result, which is
                                // the offline id given to that request.
                                final long callResultRowId = result.getId();
                                syncDataDatabaseHelper = new SyncDataDatabaseHelper(context);
                                syncDataDatabaseHelper.open();
                                syncDataDatabaseHelper.deleteEntrySyncUrl(callResultRowId);
                                syncDataDatabaseHelper.close();
                            }

                            @Override
                            public void failure(TwigmeAPI.CallResult result) {
                                // Failures are only logged; the entry stays in the database and is
                                // sent again on the next run.
                                Log.e("TwigMe", "Failed to sync data. Message=" + result.getResponseText());
                            }
                        }
                );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
