/*
 * Runs PermissionManagerActivity with the camera permission as its one request. It asks the system
 * unless the permission is already held, then finishes with RESULT_OK whatever the outcome. The
 * answer travels as a boolean in "result", together with the caller's extras.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: the permission helper always answers RESULT_OK, the outcome in "result". */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerActivityTest {

    /**
     * The single permission requested in every run.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    private PermissionManagerActivity start() {
        // The url and position extras are the caller's own data, which assertAnswered expects to
        // come back unchanged.
        Intent intent = new Intent().putExtra("permissionNames", CAMERA).putExtra("message", "Camera access is needed to scan")
                .putExtra("url", "http://localhost:8765/v17/page/1").putExtra("position", 3);
        return Robolectric.buildActivity(PermissionManagerActivity.class, intent).setup().get();
    }

    private static void assertAnswered(Activity activity, boolean granted) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The fallback is the opposite of the expected answer, so a missing "result" extra fails
        // the check.
        assertEquals(granted, result.getBooleanExtra("result", !granted));
        // the caller's own extras come back with it
        assertEquals("http://localhost:8765/v17/page/1", result.getStringExtra("url"));
        assertEquals(3, result.getIntExtra("position", 0));
    }

    @Test
    public void asksTheSystemAndPassesTheAnswerOn() {
        PermissionManagerActivity denied = start();
        // The screen stays open while it waits for the system's answer.
        assertFalse(denied.isFinishing());
        assertEquals(Manifest.permission.CAMERA, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        // The test calls the callback itself with request code 200 and a denial, since Robolectric
        // does not answer the request.
        denied.onRequestPermissionsResult(200, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertAnswered(denied, false);

        PermissionManagerActivity allowed = start();
        allowed.onRequestPermissionsResult(200, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertAnswered(allowed, true);

        // held already: no question
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertAnswered(start(), true);
    }
}
