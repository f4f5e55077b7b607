/*
 * Builds the keep-alive service with Robolectric and checks that creating it puts it in the
 * foreground with notification id 1. It then checks that destroying it stops the foreground state
 * and asks for that notification to be removed.
 */
package me.twig.twigme.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/**
 * Housekeeping: the foreground keep-alive service.
 */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

    @Test
    public void dummyForegroundServiceHoldsItsNotificationUntilDestroyed() {
        // create runs only onCreate, so the foreground notification has to come from creation
        // alone.
        ServiceController<DummyForegroundService> controller = Robolectric.buildService(DummyForegroundService.class).create();
        ShadowService service = shadowOf(controller.get());
        assertNotNull(service.getLastForegroundNotification());
        assertEquals(1, service.getLastForegroundNotificationId());

        controller.destroy();
        assertTrue(service.isForegroundStopped());
        assertTrue(service.getNotificationShouldRemoved());
    }
}
