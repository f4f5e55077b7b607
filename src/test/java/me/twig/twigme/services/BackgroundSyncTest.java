package me.twig.twigme.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.twig.stubserver.StubServer;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.helpers.OfflineStoreProjectTaskForm;
import me.twig.twigme.helpers.OfflineStoreProjectTaskFormDbHelper;
import me.twig.twigme.helpers.ProjectTaskFormUrlDetails;
import me.twig.twigme.helpers.ProjectTaskFormUrls;
import me.twig.twigme.helpers.SyncDataDatabaseHelper;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.receivers.CardInteractionSyncAlarmReceiver;
import me.twig.twigme.receivers.OfflineProjectTasksFormFetchAlarmReceiver;
import me.twig.twigme.receivers.SyncDataAlarmReceiver;
import me.twig.twigme.threads.SyncWorkerThread;

/**
 * The background sync jobs: queued requests, offline card interactions with their files, and the
 * offline project/task prefetch, each from the alarm its starter arms to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    private static StubServer server;
    private Application context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        server.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds (the API answers on a background thread). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    /** The receiver class the next alarm will broadcast to, or null when none is armed. */
    private String nextAlarmReceiver() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    private long queuedRequests() {
        SyncDataDatabaseHelper db = new SyncDataDatabaseHelper(context);
        db.open();
        long n = db.getNumberOfSyncEntries();
        db.close();
        return n;
    }

    @Test
    public void requestsQueuedWhileTheServerIsDownReachItWhenTheSyncRuns() throws Exception {
        final List<TwigmeAPI.CallResult> failures = new ArrayList<>();
        SyncWorkerThread worker = new SyncWorkerThread(context, new Handler(Looper.getMainLooper()), new SyncWorkerThread.Callback() {
            @Override
            public void onDataSyncSuccess(int what, TwigmeAPI.CallResult callResult) {
            }

            @Override
            public void onDataSyncFailure(int what, TwigmeAPI.CallResult callResult) {
                failures.add(callResult);
            }
        });
        worker.start();
        worker.prepareHandler();

        server.stop();
        try {
            worker.queueTask(2, new SyncDataModel(server.sink.url("track", "7"), "POST", "{\"lat\":12.9,\"lon\":77.6}"));
            waitFor(() -> failures.size() == 1);
        } finally {
            server.start();
            worker.quit();
        }
        assertEquals(1, queuedRequests());
        assertEquals(SyncDataAlarmReceiver.class.getName(), nextAlarmReceiver());

        // The alarm's receiver hands the work to the service through the job scheduler.
        new SyncDataAlarmReceiver().onReceive(context, new Intent(context, SyncDataAlarmReceiver.class));
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(SyncDataService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        Intent work = new Intent(context, SyncDataService.class);
        Robolectric.buildService(SyncDataService.class, work).create().get().onHandleWork(work);
        waitFor(() -> server.sink.received("track", "7").size() == 1);
        waitFor(() -> queuedRequests() == 0);
        List<JsonObject> received = server.sink.received("track", "7");
        assertEquals(77.6, received.get(0).get("lon").getAsDouble(), 0);

        // Nothing left: the next run cancels the alarm.
        Robolectric.buildService(SyncDataService.class, work).create().get().onHandleWork(work);
        assertNull(nextAlarmReceiver());
    }

    @Test
    public void offlineCardInteractionUploadsItsFileThenSendsAndLeavesTheStore() throws Exception {
        File photo = new File(context.getCacheDir(), "offline_photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        JSONObject file = new JSONObject().put("media_local", true).put("media", photo.toURI().toString().replace("file:/", "file:///"))
                .put("media_type", "image").put("media_ext", "jpg").put("media_size", "3").put("media_compressed", "false");
        JSONObject upload = new JSONObject().put("upload_file_element_has_offline_upload_files", true)
                .put("upload_Url", server.sink.url("upload", "1")).put("upload_url_method", "POST")
                .put("upload_file_element_with_offline_upload_files", new JSONArray().put(file));
        JSONObject interaction = new JSONObject().put("note", "done").put("photo", upload.toString());

        OfflineDbHelper db = new OfflineDbHelper(context);
        db.open();
        db.createOfflineCardInteractionEntry(null, "12", "done", null, null, null);
        db.setOfflineCardInteractionData("12", server.sink.url("interaction", "12"), "POST", interaction.toString());
        db.close();
        new CardInteractionSyncAlarmReceiver().setAlarm(context, 15);
        assertEquals(CardInteractionSyncAlarmReceiver.class.getName(), nextAlarmReceiver());

        Intent work = new Intent(context, SyncCardInteractionService.class);
        Robolectric.buildService(SyncCardInteractionService.class, work).create().get().onHandleWork(work);

        List<JsonObject> sent = server.sink.received("interaction", "12");
        assertEquals(1, sent.size());
        JSONObject sentFile = new JSONArray(sent.get(0).get("photo").getAsString()).getJSONObject(0);
        assertEquals("AQID", server.sink.file(sentFile.getString("media")).trim());
        assertFalse(photo.exists());
        db.open();
        assertTrue(db.getUnSyncDataOfCardInteractionTable().isEmpty());
        db.close();

        Robolectric.buildService(SyncCardInteractionService.class, work).create().get().onHandleWork(work);
        assertNull(nextAlarmReceiver());
    }

    @Test
    public void offlineCardInteractionThatFailsIsRetriedFiveTimesOnly() throws Exception {
        OfflineDbHelper db = new OfflineDbHelper(context);
        db.open();
        int row = (int) db.createOfflineCardInteractionEntry(null, "13", "done", null, null, null);
        db.setOfflineCardInteractionData("13", server.sink.url("interaction", "13"), "POST", "{\"note\":\"late\"}");
        db.setFailRetryCountOfOfflineCardInteraction(row, 3);
        db.close();
        Intent work = new Intent(context, SyncCardInteractionService.class);
        server.stop();
        try {
            Robolectric.buildService(SyncCardInteractionService.class, work).create().get().onHandleWork(work);
            db.open();
            assertEquals(4, db.getUnSyncDataOfCardInteractionTable().get(0).getSyncRetryCount());
            db.close();
            Robolectric.buildService(SyncCardInteractionService.class, work).create().get().onHandleWork(work);
        } finally {
            server.start();
        }
        db.open();
        assertTrue(db.getUnSyncDataOfCardInteractionTable().isEmpty());
        db.close();
        Robolectric.buildService(SyncCardInteractionService.class, work).create().get().onHandleWork(work);
        assertTrue(server.sink.received("interaction", "13").isEmpty());
    }

    @Test
    public void projectPagesStoredForOfflineAreFetchedAndCached() throws Exception {
        ArrayList<ProjectTaskFormUrlDetails> details = new ArrayList<>();
        details.add(new ProjectTaskFormUrlDetails(server.sink.url("project", "3"), "POST", "{\"project\":3}", "projects", "3"));
        new OfflineStoreProjectTaskForm(context).execute(new ProjectTaskFormUrls(details));
        waitFor(() -> OfflineProjectTasksFormFetchAlarmReceiver.class.getName().equals(nextAlarmReceiver()));

        Intent work = new Intent(context, OfflineProjectTaskFetchService.class);
        Robolectric.buildService(OfflineProjectTaskFetchService.class, work).create().get().onHandleWork(work);

        assertEquals(1, server.sink.received("project", "3").size());
        OfflineDbHelper cache = new OfflineDbHelper(context);
        cache.open();
        assertNotNull(cache.getOfflineEntry(server.sink.url("project", "3"), "POST", "{\"project\":3}", true));
        cache.close();
        OfflineStoreProjectTaskFormDbHelper store = new OfflineStoreProjectTaskFormDbHelper(context);
        store.open();
        assertEquals(0, store.getNumberOfUnFetchEntries());
        store.close();
    }
}
