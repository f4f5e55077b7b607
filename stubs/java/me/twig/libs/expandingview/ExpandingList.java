// Stand-in for the expandable list (diegodobelo AndroidExpandingViewLibrary ExpandingList), not
// served: a vertical list of ExpandingItems.
package me.twig.libs.expandingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class ExpandingList extends LinearLayout {

    public ExpandingList(Context context) {
        this(context, null);
    }

    public ExpandingList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    // The layout's root must be an ExpandingItem
    public ExpandingItem createNewItem(int layoutId) {
        ExpandingItem item = (ExpandingItem) LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(item);
        return item;
    }
}
