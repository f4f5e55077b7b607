package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: the result codes of a connection or an
 * availability check. Play services runs on the phone, not here, so the checks answer SUCCESS.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
