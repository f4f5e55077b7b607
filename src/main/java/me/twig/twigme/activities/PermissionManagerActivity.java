/*
 * Checks a set of runtime permissions named in the launching intent and reports the outcome to the
 * caller as a boolean "result" extra. onCreate reads the names and the rationale message.
 * initPermissions then does one of three things: it finishes at once when all are granted, shows a
 * rationale dialog, or asks the system directly. onRequestPermissionsResult turns the system's
 * answer into the same finishActivity call. finishActivity always ends with RESULT_OK, so callers
 * must read "result" to learn the outcome, and it echoes the launch extras back to the caller.
 */
package me.twig.twigme.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.logger.Log;

public class PermissionManagerActivity extends BaseActivity {
    String[] permissionNames;
    String message;
    /**
     * All extras of the launching intent, kept so finishActivity can copy them into the reply.
     */
    Bundle bundle;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null) {
            permissionNames = intent.getStringArrayExtra("permissionNames");
            message = intent.getStringExtra("message");
            bundle = intent.getExtras();

            initPermissions(this, message, permissionNames);
        }
    }

    /**
     * One missing permission is enough to start a request, and the request then asks for the whole
     * array again, including names already granted. Whether to show the rationale is decided from
     * the first name only; with {CAMERA, LOCATION}, only CAMERA's rationale state counts.
     */
    public void initPermissions(final Activity activity, String message, final String[] permissionNames) {
        int perm;
        int hasPermission = 0;

        for (String permissionName : permissionNames) {
            perm = ContextCompat.checkSelfPermission(activity, permissionName);

            if (perm != PackageManager.PERMISSION_GRANTED) {
                // Set to 1 when at least one permission is missing, so a non-zero value means a
                // request is needed.
                hasPermission = 1;
            }
        }

        if (hasPermission != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionNames[0])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Uses PERMISSION_REQUEST_CODE, so the system's answer arrives in
                                // onRequestPermissionsResult below.
                                ActivityCompat.requestPermissions(activity, permissionNames, Constants.PERMISSION_REQUEST_CODE);
                            }
                        })
                        .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();

                                // Declining the rationale counts as a denial without asking the
                                // system at all.
                                finishActivity(false);
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                ActivityCompat.requestPermissions(this, permissionNames, Constants.PERMISSION_REQUEST_CODE);
            }
        } else {
            finishActivity(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case Constants.PERMISSION_REQUEST_CODE: {
                boolean granted;

                Log.e("TwigMe", "grantResults length:" + grantResults.length);

                // An empty grantResults array, as when the request is interrupted, is counted as
                // denied here.
                if (grantResults.length > 0) {
                    granted = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                        }
                    }
                } else {
                    granted = false;
                }

                if (granted) {
                    Log.e("TwigMe", "Permission granted");

                    finishActivity(true);
                } else {
                    Log.e("TwigMe", "Permission denied");

                    finishActivity(false);
                }
            }
        }
    }

    /**
     * Only String, Integer and Boolean extras are copied back; other types, such as the String[]
     * "permissionNames" extra, are dropped. "result" is written after the copy, so it overrides
     * any "result" that came in with the launch extras.
     */
    public void finishActivity(boolean result) {
        Intent intent = new Intent();

        for (String key : bundle.keySet()) {
            Object obj = bundle.get(key);

            if (obj != null) {
                switch (obj.getClass().getName()) {
                    case "java.lang.String":
                        intent.putExtra(key, (String) obj);
                        break;

                    case "java.lang.Integer":
                        intent.putExtra(key, ((Integer) obj).intValue());
                        break;

                    case "java.lang.Boolean":
                        intent.putExtra(key, ((Boolean) obj).booleanValue());
                        break;
                }
            }
        }

        intent.putExtra("result", result);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
