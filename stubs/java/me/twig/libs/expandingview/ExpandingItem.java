// Stand-in for an item of the expandable list (diegodobelo AndroidExpandingViewLibrary
// ExpandingItem), not served: its own views form the header, and a tap on the header shows or
// hides the sub-items, each inflated from the item's sub_item_layout.
package me.twig.libs.expandingview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import me.twig.twigme.R;

public class ExpandingItem extends LinearLayout {

    private int subItemLayout;
    private LinearLayout subItems;

    public ExpandingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ExpandingItem);
        subItemLayout = array.getResourceId(R.styleable.ExpandingItem_sub_item_layout, 0);
        array.recycle();

        subItems = new LinearLayout(context);
        subItems.setOrientation(VERTICAL);
        subItems.setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                subItems.setVisibility(subItems.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        addView(subItems);
    }

    public void createSubItems(int count) {
        for (int i = 0; i < count; i++) {
            LayoutInflater.from(getContext()).inflate(subItemLayout, subItems, true);
        }
    }

    public View getSubItemView(int position) {
        return subItems.getChildAt(position);
    }
}
