// Stand-in for the rich text editor's API object (1gravity Android-RTEditor RTApi), not served.
package me.twig.rte.rteditor.api;

import android.content.Context;

public class RTApi {

    private Context context;

    public RTApi(Context context, RTProxyImpl proxy, RTMediaFactoryImpl mediaFactory) {
        this.context = context;
    }
}
