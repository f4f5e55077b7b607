package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' ResultCallback: told the result of a pending call.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
