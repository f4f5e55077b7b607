/*
 * Drives the background sync paths end to end against the test server and context inherited from
 * the screen test base. It covers a request queued while the server is down and delivered later
 * through alarm, job and service, card interactions with a retry limit and file uploads, and the
 * offline prefetch of project and task pages. Each test seeds the matching database helper, calls
 * a Robolectric-built service's onHandleWork directly, and then checks what the server's sink
 * received, the helper's tables and which alarm is armed next. Helpers are opened only for each
 * read or write and closed straight after.
 */
package me.twig.twigme.services;

import static me.twig.stubserver.StubServer.cardsPage;
import static me.twig.stubserver.StubServer.json;
import static me.twig.stubserver.StubServer.jsonArray;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.activities.ServerScreenTest;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.helpers.OfflineStoreProjectTaskFormDbHelper;
import me.twig.twigme.helpers.SyncDataDatabaseHelper;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.receivers.OfflineProjectTasksFormFetchAlarmReceiver;
import me.twig.twigme.receivers.SyncDataAlarmReceiver;
import me.twig.twigme.threads.SyncWorkerThread;

/**
 * The background sync jobs: queued requests, offline card interactions, and the offline
 * project/task prefetch that the "My projects" page starts, each from the alarm its starter arms
 * to the server. (A card's offline input with its files: DataEntryTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest extends ServerScreenTest {

    /** The receiver class the next alarm will broadcast to, or null when none is armed. */
    private String nextAlarmReceiver() {
        // Robolectric's shadow alarm manager gives the earliest scheduled alarm, and the saved
        // intent of its PendingIntent names the receiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    private long queuedRequests() {
        // A new helper is opened for each count and closed again before returning.
        SyncDataDatabaseHelper db = new SyncDataDatabaseHelper(context);
        db.open();
        long n = db.getNumberOfSyncEntries();
        db.close();
        return n;
    }

    @Test
    public void requestsQueuedWhileTheServerIsDownReachItWhenTheSyncRuns() throws Exception {
        final List<TwigmeAPI.CallResult> failures = new ArrayList<>();
        // Callbacks are posted to the main looper; only failures are recorded, so the test can
        // wait for the first failed attempt.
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
        // The handler is prepared only after start has launched the thread.
        worker.prepareHandler();

        // With the server stopped the queued POST fails; the finally block restarts the server and
        // quits the worker even if the wait below gives up.
        server.stop();
        try {
            // The body's lat and lon are checked again once the request finally reaches the
            // server.
            worker.queueTask(2, new SyncDataModel(server.sink.url("track", "7"), "POST", "{\"lat\":12.9,\"lon\":77.6}"));
            waitFor(() -> failures.size() == 1);
        } finally {
            server.start();
            worker.quit();
        }
        // The failed request is kept as exactly one queued row, and the next alarm targets the
        // sync receiver.
        assertEquals(1, queuedRequests());
        assertEquals(SyncDataAlarmReceiver.class.getName(), nextAlarmReceiver());

        // The alarm's receiver hands the work to the service through the job scheduler.
        new SyncDataAlarmReceiver().onReceive(context, new Intent(context, SyncDataAlarmReceiver.class));
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only the first pending job is inspected; its service must be SyncDataService.
        assertEquals(SyncDataService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        Intent work = new Intent(context, SyncDataService.class);
        // onHandleWork is called by hand rather than by the job system, and delivery can finish
        // later, hence the two waits: first for the body to arrive, then for the queued row to be
        // removed.
        Robolectric.buildService(SyncDataService.class, work).create().get().onHandleWork(work);
        waitFor(() -> server.sink.received("track", "7").size() == 1);
        waitFor(() -> queuedRequests() == 0);
        List<JsonObject> received = server.sink.received("track", "7");
        // lon 77.6 arriving at the server shows the stored body was sent unchanged.
        assertEquals(77.6, received.get(0).get("lon").getAsDouble(), 0);

        // Nothing left: the next run cancels the alarm.
        Robolectric.buildService(SyncDataService.class, work).create().get().onHandleWork(work);
        assertNull(nextAlarmReceiver());
    }

    @Test
    public void offlineCardInteractionThatFailsIsRetriedFiveTimesOnly() throws Exception {
        OfflineDbHelper db = new OfflineDbHelper(context);
        db.open();
        // The insert's row id is used to set the retry count, while the request data is attached
        // by card id 13.
        int row = (int) db.createOfflineCardInteractionEntry(null, "13", "done", null, null, null);
        db.setOfflineCardInteractionData("13", server.sink.url("interaction", "13"), "POST", "{\"note\":\"late\"}");
        db.setFailRetryCountOfOfflineCardInteraction(row, 3);
        db.close();
        Intent work = new Intent(context, SyncCardInteractionService.class);
        server.stop();
        try {
            Robolectric.buildService(SyncCardInteractionService.class, work).create().get().onHandleWork(work);
            db.open();
            // Seeded at 3, one failed run raises the count to 4.
            assertEquals(4, db.getUnSyncDataOfCardInteractionTable().get(0).getSyncRetryCount());
            db.close();
            // A second failed run reaches five attempts, after which the row is expected to be
            // dropped rather than kept.
            Robolectric.buildService(SyncCardInteractionService.class, work).create().get().onHandleWork(work);
        } finally {
            server.start();
        }
        db.open();
        assertTrue(db.getUnSyncDataOfCardInteractionTable().isEmpty());
        db.close();
        // With the server back up there is nothing left to send, so the interaction URL never gets
        // a request.
        Robolectric.buildService(SyncCardInteractionService.class, work).create().get().onHandleWork(work);
        assertTrue(server.sink.received("interaction", "13").isEmpty());
    }

    @Test
    public void offlineCardInteractionWhoseSecondFileCannotBeReadKeepsTheFirstForTheRetry() throws Exception {
        // Only the first file is written to disk; the second path is never created, so reading it
        // fails.
        File first = new File(context.getFilesDir(), "first.jpg"), missing = new File(context.getFilesDir(), "missing.jpg");
        Files.write(first.toPath(), new byte[]{1, 2, 3});
        JsonArray files = new JsonArray();
        // Both files are described the same way; media holds the file URI and media_local marks it
        // as a local file.
        for (File file : new File[]{first, missing})
            files.add(json("media_name", file.getName(), "media_type", "image/jpeg", "media_ext", "jpg", "media_size", "3",
                    "media_compressed", "false", "media", file.toURI().toString(), "media_local", true));
        // The upload block names the upload URL and the two files, and is nested as a JSON string
        // under files in the interaction body.
        String value = json("upload_file_element_has_offline_upload_files", true, "upload_Url", server.sink.url("upload", "14"),
                "upload_url_method", "POST", "upload_file_element_with_offline_upload_files", files).toString();
        OfflineDbHelper db = new OfflineDbHelper(context);
        db.open();
        db.createOfflineCardInteractionEntry(null, "14", "done", null, null, null);
        db.setOfflineCardInteractionData("14", server.sink.url("interaction", "14"), "POST", json("files", value).toString());
        db.close();
        Intent work = new Intent(context, SyncCardInteractionService.class);
        Robolectric.buildService(SyncCardInteractionService.class, work).create().get().onHandleWork(work);
        // the first file went up, the second could not be read: the row and the file it still names stay
        assertEquals(1, server.sink.received("upload", "14").size());
        // The interaction itself is not posted while one of its files is still outstanding.
        assertTrue(server.sink.received("interaction", "14").isEmpty());
        db.open();
        // The stored JSON still names the first file's URI, and that file is still on disk.
        assertTrue(db.getUnSyncDataOfCardInteractionTable().get(0).getJsonData().contains(first.toURI().toString()));
        db.close();
        assertTrue(first.exists());
    }

    @Test
    public void projectsListedOnTheDashboardsProjectPageAreFetchedForOffline() throws Exception {
        // Logs in on the main screen and opens the projects page from the More menu.
        MainActivity main = mainScreen(logInAnn()).get();
        openFromMore(main, "My projects");
        waitFor(() -> card(main, "Shop fit-out") != null);
        // the Active tab's projects are stored for the prefetch, whose alarm is set
        waitFor(() -> alarm(OfflineProjectTasksFormFetchAlarmReceiver.class) != null);
        Intent work = new Intent(context, OfflineProjectTaskFetchService.class);
        // A single run of the fetch service empties the list of entries still to fetch.
        Robolectric.buildService(OfflineProjectTaskFetchService.class, work).create().get().onHandleWork(work);
        OfflineStoreProjectTaskFormDbHelper store = new OfflineStoreProjectTaskFormDbHelper(context);
        store.open();
        assertEquals(0, store.getNumberOfUnFetchEntries());
        store.close();
        // each active project's page and its task lists are kept, as the app asks for them
        OfflineDbHelper cache = new OfflineDbHelper(context);
        cache.open();
        // Each project page is cached under its full URL with a users filter holding the logged-in
        // user's tag, the GET method and an empty JSON body, and the lookup needs that exact key.
        for (String project : new String[]{"1", "2"})
            assertNotNull(cache.getOfflineEntry(server.urlHost + "/v17/projects/page?project=" + project
                    + "&users={\"selected\":\"" + server.accounts.user(ANN).tag + "\"}", "GET", "{}", false));
        cache.close();

        // nothing left to fetch: the next run stops the alarm
        Robolectric.buildService(OfflineProjectTaskFetchService.class, work).create().get().onHandleWork(work);
        // With nothing left to fetch, the prefetch alarm is gone.
        assertNull(alarm(OfflineProjectTasksFormFetchAlarmReceiver.class));
    }

    @Test
    public void taskListStoredWithoutAUserIsFetchedWithItsTaskFormsInOnePass() throws Exception {
        // a task list kept for offline use whose link names no user, and the form of its task
        server.route("GET", "/v17/site/(tasks|form)", r -> {
            JsonObject page = cardsPage("Site", 1, r.param(1).equals("form") ? new JsonArray() : jsonArray(json("cardtype", "textcard",
                    "cardID", 1, "title", "Fix door", "cturl", server.urlHost + "/v17/site/form?task=1", "ctmethod", "GET", "ctjsondata", "{}")));
            page.addProperty("saveOffline", true);
            return page;
        });
        OfflineStoreProjectTaskFormDbHelper store = new OfflineStoreProjectTaskFormDbHelper(context);
        store.open();
        // Only the task list is stored, as a tasksActive entry for project 1 whose URL names no
        // user.
        store.createProjectTaskFormEntry(server.urlHost + "/v17/site/tasks?project=1", "GET", "{}", "tasksActive", "1");
        store.close();
        Intent work = new Intent(context, OfflineProjectTaskFetchService.class);
        // One run is expected to fetch the list, follow its card's link to the form and cache
        // both, leaving nothing unfetched.
        Robolectric.buildService(OfflineProjectTaskFetchService.class, work).create().get().onHandleWork(work);
        store.open();
        assertEquals(0, store.getNumberOfUnFetchEntries());
        store.close();
        OfflineDbHelper cache = new OfflineDbHelper(context);
        cache.open();
        assertNotNull(cache.getOfflineEntry(server.urlHost + "/v17/site/form?task=1", "GET", "{}", false));
        cache.close();
    }
}
