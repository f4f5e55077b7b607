// Stand-in for the rich text editor's media store (1gravity Android-RTEditor RTMediaFactoryImpl),
// not served. The stand-in editor takes no pictures, so nothing is stored.
package me.twig.rte.rteditor.api;

import android.content.Context;

public class RTMediaFactoryImpl {

    public RTMediaFactoryImpl(Context context, boolean externalStorage) {
    }
}
