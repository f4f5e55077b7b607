/*
 * Drives location features from the main screen's Locations page. Card actions are tapped through
 * ActionsListener, and each recorded screen start is then built from its intent. Upload and track
 * services are created through ServiceControllers that are destroyed after each test. Their work
 * runs on a background thread with no looper, as JobIntentService would run it. Fake GPS fixes go
 * to the shadow LocationManager, and the server's location store is read back for journeys,
 * points, fences, fence events and places.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.JobIntentService;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.receivers.LocationTrackingOffAlarmReceiver;
import me.twig.twigme.services.GeofenceTransitionsIntentService;
import me.twig.twigme.services.LTShareLocationService;
import me.twig.twigme.services.LTTrackLocationService;

/**
 * Location jobs (55-60) from the server's location page on the main screen: a driver's journey,
 * the upload service and its geofences, auto-stop, geofences set on the map, geofence events, a
 * place moved on the map and the track view.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends ServerScreenTest {

    /**
     * Set by logIn before each test. main is set only by openPage, so tests that skip it must not
     * use card, run or startedScreen.
     */
    String loginResponse, annTag;
    MainActivity main;
    /**
     * Every service controller made through started, or added directly, so destroyServices can
     * destroy it.
     */
    List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void logIn() {
        loginResponse = logInAnn();
        annTag = server.accounts.user("ann@example.com").tag;
        // Fine location is granted up front for the screens and services that check it.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // JobIntentService keeps the job scheduler of the first app it enqueued for; each test has its own.
        ReflectionHelpers.setStaticField(JobIntentService.class, "sClassWorkEnqueuer", new HashMap<>());
    }

    /** The main screen showing the server's location page. */
    void openPage() {
        main = mainScreen(loginResponse).get();
        openFromMore(main, "Locations");
        // The page's cards arrive asynchronously; the wait ends once Route 7 is among them.
        waitFor(() -> card("Route 7") != null);
    }

    CardModel card(String title) {
        return card(main, title);
    }

    InputWidgetDataSource action(String cardTitle, String actionType) {
        // Returns the first of the card's actions with that type, so a card with two such actions
        // only ever yields the first.
        for (InputWidgetDataSource action : card(cardTitle).getInputWidgetDataSources())
            if (action.actionType.equals(actionType))
                return action;
        // Fails with the card and the type named, instead of returning null.
        throw new AssertionError("no " + actionType + " on " + cardTitle);
    }

    /** Taps the card's action button. */
    void run(String cardTitle, String actionType) {
        // The null is cast to Button to pick the constructor that takes a button; performAction
        // gets a fresh Button as the tapped view.
        new ActionsListener(context, main, action(cardTitle, actionType), (Button) null).performAction(new Button(main));
    }

    static GoogleMap map(Activity activity, int fragmentId) {
        // A one-slot array, because the lambda can only write into an effectively final holder.
        // The callback may come later, so the wait ends when it has filled the slot.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    static Location fix(double lat, double lng, int second, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Wall time is a fixed base plus the given seconds, and elapsed realtime is the seconds
        // themselves. For example, second 13 gives time 1700000013000 ms, which the server records
        // as ts 1700000013.
        location.setTime(1700000000000L + second * 1000L);
        location.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(second));
        location.setAccuracy(accuracy);
        return location;
    }

    void simulate(Location... fixes) {
        // Fixes are delivered in argument order.
        for (Location fix : fixes)
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Route 7's fences as its journey start hands them to the upload service. */
    String startRoute7(String fenceData) {
        // Null skips saving fences. Otherwise the fences are posted to the card's geofence URL
        // before the start, and the start's answer carries them in geoFences.
        if (fenceData != null)
            api(cb -> TwigmeAPI.fetch(context, server.urlHost + "/v17/geofence/7", "POST", "{\"fenceData\":" + fenceData + "}", false, cb));
        // JSON or request failures become an AssertionError, so callers need not declare
        // exceptions.
        try {
            return new JSONObject(api(cb -> TwigmeAPI.fetch(context, server.urlHost + "/v17/journey/7/start", "POST", "{}", false, cb))
                    .getResponseText()).getString("geoFences");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The upload service as the job scheduler runs the work the share screen enqueues. */
    LTShareLocationService startService(String geoFences) {
        // The extras ask for tracking and sending for card 7, with the fence data added only when
        // given.
        Intent work = new Intent(context, LTShareLocationService.class).putExtra("trackAndSendData", true).putExtra("LTCardID", "7");
        if (geoFences != null)
            work.putExtra("geoFenceData", geoFences);
        // Created through started so it is destroyed after the test; onHandleWork is then called
        // directly on a job thread instead of through the scheduler.
        LTShareLocationService service = started(Robolectric.buildService(LTShareLocationService.class, work));
        onJobThread(() -> service.onHandleWork(work));
        return service;
    }

    /** A service created as the system does; it is destroyed after the test. */
    <T extends Service> T started(ServiceController<T> controller) {
        // Recorded before create, so destroyServices reaches it after the test.
        services.add(controller);
        return controller.create().get();
    }

    /** Runs the work as JobIntentService does, on a background thread that has no looper. */
    static void onJobThread(Runnable work) {
        // Anything thrown by the work is kept here and rethrown on the test thread as an
        // AssertionError. A failure in the job then fails the test instead of ending only the
        // background thread.
        Throwable[] thrown = new Throwable[1];
        Thread job = new Thread(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        job.start();
        waitFor(() -> !job.isAlive());
        // Once the thread ends, runs what the work posted to the main looper before any error is
        // reported.
        ShadowLooper.idleMainLooper();
        if (thrown[0] != null)
            throw new AssertionError(thrown[0]);
    }

    @After
    public void destroyServices() {
        // Runs whether or not the test failed, destroying services in the order they were created.
        for (ServiceController<?> service : services)
            service.destroy();
    }

    /** The next screen started of that class or action (the main screen may start others meanwhile). */
    Intent startedScreen(String classOrAction) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            // Started intents are taken one at a time, and those that do not match are dropped, so
            // later calls cannot see them. Because && binds tighter than ||, the component is
            // compared only when it is non-null.
            while (found[0] == null && (intent = shadowOf(main).getNextStartedActivity()) != null)
                if (classOrAction.equals(intent.getAction()) || intent.getComponent() != null && classOrAction.equals(intent.getComponent().getClassName()))
                    found[0] = intent;
            return found[0] != null;
        });
        return found[0];
    }

    String pendingJob() {
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only the first pending job is reported, as its service class name, or null when nothing
        // is pending.
        return jobs.getAllPendingJobs().isEmpty() ? null : jobs.getAllPendingJobs().get(0).getService().getClassName();
    }

    @Test
    public void driverStartsAndStopsTheJourneyOnTheServerAndSharesTheTrackLink() {
        openPage();
        run("Route 7", "SHARE_LOCATION");
        // Sharing first starts a permission request for result with code 207. Answering RESULT_OK
        // with result true lets the share screen start next.
        ShadowActivity.IntentForResult permission = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(207, permission.requestCode);
        shadowOf(main).receiveResult(permission.intent, Activity.RESULT_OK, new Intent().putExtra("result", true));
        LTShareLocationActivity share = Robolectric.buildActivity(LTShareLocationActivity.class, startedScreen(LTShareLocationActivity.class.getName())).setup().get();
        Button journey = share.findViewById(R.id.btnShareLocation);
        assertEquals("Start journey", journey.getText().toString());

        journey.performClick();
        // The server's state is read right after the label flips, so the wait also orders the
        // journey checks after the start call.
        waitFor(() -> "Stop journey".contentEquals(journey.getText()));
        assertTrue(server.locations.journey("7").get("started").getAsBoolean());
        assertEquals("7", server.locations.journey("7").get("LTCardID").getAsString());
        // Starting the journey enqueues the upload service as a job.
        assertEquals(LTShareLocationService.class.getName(), pendingJob());
        journey.performClick();
        waitFor(() -> "Start journey".contentEquals(journey.getText()));
        // Stopping sends the route id and clears started on the same journey record.
        assertEquals("7", server.locations.journey("7").get("route").getAsString());
        assertFalse(server.locations.journey("7").get("started").getAsBoolean());

        shadowOf(share).clickMenuItem(R.id.menu_share_url);
        Intent send = startedScreen(Intent.ACTION_SEND);
        // The shared text is the track URL the server gives for the user's tag.
        assertEquals(server.locations.trackUrl(annTag), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fixesFromTheLocationManagerReachTheServerAndComeBackOnTheTrackView() {
        openPage();
        // One fence of 300 metres around 12.97, 77.59, saved first and then returned by the
        // journey start.
        String geoFences = startRoute7("[{\"lat\":12.97,\"lng\":77.59,\"radius\":300}]");
        LTShareLocationService service = startService(geoFences);
        assertEquals("Sharing your location", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        // The fence is registered with the shadow geofencing API under 7-1.
        waitFor(() -> LocationServices.GeofencingApi.getRegisteredGeofences().containsKey("7-1"));

        // Three fixes at seconds 10, 13 and 16, with accuracies of 30, 8 and 12 metres; the server
        // is expected to end up with exactly two points.
        simulate(fix(12.90, 77.50, 10, 30), fix(12.91, 77.51, 13, 8), fix(12.92, 77.52, 16, 12));
        // Moves the main looper clock 20 seconds ahead so timed upload work can run.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        waitFor(() -> server.locations.points(annTag).size() == 2);
        JsonArray points = server.locations.points(annTag);
        assertEquals(12.90, points.get(0).getAsJsonObject().get("lat").getAsDouble(), 0);
        assertEquals(1700000013L, points.get(1).getAsJsonObject().get("ts").getAsLong());

        run("Route 7", "PLOT_LOCATION_LINE");
        LTTrackLocationActivity track = Robolectric.buildActivity(LTTrackLocationActivity.class, startedScreen(LTTrackLocationActivity.class.getName())).setup().get();
        // Opening the track view enqueues the track service; its work is then run by hand with the
        // user's track URL and GET.
        assertEquals(LTTrackLocationService.class.getName(), pendingJob());
        Intent work = new Intent(context, LTTrackLocationService.class).putExtra("track_url", server.locations.trackUrl(annTag))
                .putExtra("track_url_method", "GET");
        LTTrackLocationService tracking = started(Robolectric.buildService(LTTrackLocationService.class, work));
        onJobThread(() -> tracking.onHandleWork(work));
        GoogleMap map = map(track, R.id.fragment_track_location);
        waitFor(() -> !map.getPolylines().isEmpty());
        // The polyline holds the two uploaded points in upload order.
        assertEquals(List.of(new LatLng(12.90, 77.50), new LatLng(12.91, 77.51)), map.getPolylines().get(0).getPoints());
    }

    @Test
    public void trackingStopsItselfWhenTheAlarmGoesOff() {
        LTShareLocationService service = startService(null);
        // Starting the service schedules an alarm aimed at LocationTrackingOffAlarmReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertEquals(LocationTrackingOffAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // 240 minutes is 14,400,000 ms, four hours from now, which matches the toast below. The
        // clock has not moved since the alarm was scheduled, so the difference is exact.
        assertEquals(240 * 60 * 1000L, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());

        // The receiver is called directly instead of by firing the alarm. It enqueues a job for
        // the share service, and the test then hands the stop work to onHandleWork on the test
        // thread.
        new LocationTrackingOffAlarmReceiver().onReceive(context, new Intent(context, LocationTrackingOffAlarmReceiver.class));
        assertEquals(LTShareLocationService.class.getName(), pendingJob());
        service.onHandleWork(new Intent(context, LTShareLocationService.class).putExtra("stopService", true));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(3000, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Location tracking", shadowOf(shadowOf(notifications).getNotification(12134569)).getContentTitle());
        assertEquals("Location sharing stopped by itself after 4 hours", ShadowToast.getTextOfLatestToast());
        // Stopping cancels the alarm, so none is left scheduled.
        assertNull(nextAlarm());
    }

    @Test
    public void trackingStopsWhenTheUserTapsStopOnItsNotification() {
        LTShareLocationService service = startService(null);
        Notification sharing = shadowOf(service).getLastForegroundNotification();
        int toasts = ShadowToast.shownToastCount();

        // The second action of the sharing notification carries a stop intent; its saved intent is
        // handed to the service as a job would deliver it.
        service.onHandleWork(shadowOf(sharing.actions[1].actionIntent).getSavedIntent());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Unlike the alarm path, this stop posts no new foreground notification and shows no
        // toast.
        assertSame(sharing, shadowOf(service).getLastForegroundNotification());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        // Null when no alarm is scheduled.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    @Test
    public void fencesSetOnTheMapAreSavedWithinTheirLimitsAndComeBackAsExisting() {
        openPage();
        run("Route 7", "SET_GEOFENCE");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(927, started.requestCode);
        SetGeoFenceLocationActivity geo = Robolectric.buildActivity(SetGeoFenceLocationActivity.class, started.intent).setup().get();
        GoogleMap map = map(geo, R.id.fragment_set_geo_fence);

        // Each map click opens a radius dialog prefilled with 1000 metres.
        map.click(new LatLng(12.97, 77.59));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText radius = dialog.findViewById(R.id.edtEnterRadius);
        assertEquals("1000", radius.getText().toString());
        radius.setText("50");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 50 is below the 100 to 1000 metre range, so the fence is refused and no marker is added.
        assertEquals("Radius must be from 100 to 1000 metres", radius.getError().toString());
        assertTrue(map.getMarkers().isEmpty());
        radius.setText("250");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The second fence keeps the default radius of 1000.
        map.click(new LatLng(12.98, 77.60));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2, map.getCircles().size());
        // With two fences set, a third click is refused with a toast and adds no marker.
        map.click(new LatLng(12.99, 77.61));
        assertEquals(context.getString(R.string.deleteExistingFence), ShadowToast.getTextOfLatestToast());
        assertEquals(2, map.getMarkers().size());

        shadowOf(geo).clickMenuItem(R.id.menu_save_geo_fence);
        waitFor(geo::isFinishing);
        // Fences are saved in the order they were set: first 250 m at 77.59, then 1000 m at 77.60.
        JsonArray fences = server.locations.fences("7");
        assertEquals(2, fences.size());
        assertEquals(250, fences.get(0).getAsJsonObject().get("radius").getAsDouble(), 0);
        assertEquals(77.60, fences.get(1).getAsJsonObject().get("lng").getAsDouble(), 0);

        // The fence screen's result goes back to the main screen under the original intent. The
        // wait ends when the reloaded card's fence data holds the 250 m fence.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(geo).getResultIntent());
        waitFor(() -> card("Route 7") != null && action("Route 7", "SET_GEOFENCE").getGeoFenceData().contains("250"));
        run("Route 7", "SET_GEOFENCE");
        Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
        SetGeoFenceLocationActivity reopened = Robolectric.buildActivity(SetGeoFenceLocationActivity.class, again).setup().get();
        // When reopened, the screen draws the two saved fences as existing markers.
        assertEquals(2, map(reopened, R.id.fragment_set_geo_fence).getMarkers().size());
    }

    @Test
    public void aGeofenceEntryIsReportedOnceWithTheNextFixes() throws Exception {
        startService(startRoute7("[{\"lat\":12.97,\"lng\":77.59,\"radius\":300}]"));
        waitFor(() -> LocationServices.GeofencingApi.getRegisteredGeofences().containsKey("7-1"));

        // Fires the pending intent the service registered for 7-1, with the extras an enter
        // transition carries.
        LocationServices.GeofencingApi.getPendingIntent("7-1").send(context, 0, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{"7-1"}));
        // Other services may have been started first, so the loop skips ahead to the geofence
        // transition service.
        Intent event = shadowOf(context).getNextStartedService();
        while (!event.getComponent().getClassName().equals(GeofenceTransitionsIntentService.class.getName()))
            event = shadowOf(context).getNextStartedService();
        // Created and started with flags 0 and start id 1, and added to services so it is
        // destroyed after the test.
        services.add(Robolectric.buildService(GeofenceTransitionsIntentService.class, event).create().startCommand(0, 1));
        // The entered fence is taken out of registration, so the same entry cannot be reported
        // twice.
        waitFor(() -> !LocationServices.GeofencingApi.getRegisteredGeofences().containsKey("7-1"));

        // A fix inside the fence; the entry event reaches the server alongside this single point.
        simulate(fix(12.97, 77.59, 30, 5));
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        waitFor(() -> server.locations.fenceEvents("7").size() == 1);
        assertEquals("7-1", server.locations.fenceEvents("7").get(0).get("geoFenceId").getAsString());
        assertEquals("geoFenceEntry", server.locations.fenceEvents("7").get(0).get("geoFenceType").getAsString());
        assertEquals(1, server.locations.points(annTag).size());
    }

    @Test
    public void aPlaceMovedOnTheMapIsPostedAndTheCardShowsIt() {
        openPage();
        run("Acme Store", "SET_LOCATION");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        GetLocationActivity pick = Robolectric.buildActivity(GetLocationActivity.class, started.intent).setup().get();
        GoogleMap map = map(pick, R.id.fragment_get_location);
        // The existing marker sits at the place's stored location.
        assertEquals(new LatLng(12.9716, 77.5946), map.getMarkers().get(0).getPosition());

        map.click(new LatLng(13.01, 77.65));
        // Clicking the new marker's info window confirms the pick and finishes the screen with
        // that position in its result.
        map.clickInfoWindow(map.getMarkers().get(1));
        assertTrue(pick.isFinishing());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        // Once the main screen has posted the place and reloaded, the card's subtitle shows it as
        // lat,lng.
        waitFor(() -> card("Acme Store") != null && "13.01,77.65".equals(card("Acme Store").getSubTitle()));
        assertEquals("13.01,77.65", server.locations.place("store"));
    }

    @Test
    public void aPlaceWithoutALocationYetOpensTheMapToo() {
        openPage();
        // Empty action data leaves the place with no location, yet the map screen still opens.
        action("Acme Store", "SET_LOCATION").data = "{}";
        run("Acme Store", "SET_LOCATION");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        assertEquals(GetLocationActivity.class.getName(), started.intent.getComponent().getClassName());
    }
}
