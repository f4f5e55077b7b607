package me.twig.zxing.integration.android;

/**
 * A scan's result (zxing-android-embedded's IntentResult) and whether the scanner ran in lock mode.
 */
public class IntentResult {

    private com.google.zxing.integration.android.IntentResult result;
    private boolean isInLockMode;

    IntentResult(com.google.zxing.integration.android.IntentResult result, boolean isInLockMode) {
        this.result = result;
        this.isInLockMode = isInLockMode;
    }

    public String getContents() {
        return result.getContents();
    }

    public String getFormatName() {
        return result.getFormatName();
    }

    public boolean getIsInLockMode() {
        return isInLockMode;
    }
}
