// Stand-in for the rich text editor's activity proxy (1gravity Android-RTEditor RTProxyImpl), not
// served.
package me.twig.rte.rteditor.api;

import android.app.Activity;

public class RTProxyImpl {

    private Activity activity;

    public RTProxyImpl(Activity activity) {
        this.activity = activity;
    }
}
