// Stand-in for the open/close listener of aakira ExpandableLayout, not served. Override what is
// needed.
package com.github.aakira.expandablelayout;

public abstract class ExpandableLayoutListenerAdapter {

    public void onPreOpen() {
    }

    public void onPreClose() {
    }
}
