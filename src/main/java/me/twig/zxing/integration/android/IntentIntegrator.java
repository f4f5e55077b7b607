package me.twig.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;

import me.twig.zxing.client.android.CaptureActivity;

/**
 * Starts the app's scanner (zxing-android-embedded's IntentIntegrator) and adds extra data for the
 * scanner and a prompt message.
 */
public class IntentIntegrator {

    private com.google.zxing.integration.android.IntentIntegrator integrator;

    public IntentIntegrator(Activity activity) {
        integrator = new com.google.zxing.integration.android.IntentIntegrator(activity);
        integrator.setCaptureActivity(CaptureActivity.class);
    }

    public IntentIntegrator setRequestCode(int requestCode) {
        integrator.setRequestCode(requestCode);
        return this;
    }

    // JSON the scanner reads (isInLockMode, lockScreen, ...)
    public IntentIntegrator setExtraData(String extraData) {
        integrator.addExtra(CaptureActivity.EXTRA_DATA, extraData);
        return this;
    }

    public void initiateScan() {
        integrator.initiateScan();
    }

    public void initiateScanWithMessage(String message) {
        integrator.setPrompt(message);
        integrator.initiateScan();
    }

    /**
     * The callers pick their own request codes and check them before calling, so the result is
     * read whatever the code.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        return new IntentResult(com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(resultCode, intent),
                intent != null && intent.getBooleanExtra(CaptureActivity.IS_IN_LOCK_MODE, false));
    }
}
