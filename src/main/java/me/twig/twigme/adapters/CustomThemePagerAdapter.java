/*
 * Backs a view pager of toolbar themes: each page inflates one layout, shows the theme's image
 * through Picasso, and becomes clickable when the theme has both a URL and a method. A click
 * passes the theme's URL and method to the hosting activity's refresh call. For any method other
 * than GET it also passes the theme's JSON data. Pages are added to the container when created and
 * removed when destroyed, and the inflated root view itself is the page key.
 */
package me.twig.twigme.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.providers.ToolBarThemeDataSource;

public class CustomThemePagerAdapter extends PagerAdapter {

    Context mContext;
    LayoutInflater mLayoutInflater;
    ToolBarThemeDataSource[] toolbarThemeData;
    Activity parentActivity;

    public CustomThemePagerAdapter(Context context, ToolBarThemeDataSource[] itemData, Activity parentActivity) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        toolbarThemeData = itemData;
        this.parentActivity = parentActivity;
    }

    @Override
    public int getCount() {
        return toolbarThemeData.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated root view as the key, so a page matches only its
        // own view; the cast requires that root to be a LinearLayout.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = mLayoutInflater.inflate(R.layout.theme_pager_item, container, false);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
        container.addView(itemView);

        // The placeholder stays until Picasso has loaded the image URL.
        Picasso.with(mContext)
                .load(toolbarThemeData[position].getImgUrl())
                .placeholder(R.drawable.empty_photo)
                .into(imageView);

        // A theme missing either the URL or the method gets no click listener, so tapping its
        // image does nothing.
        if ((toolbarThemeData[position].getUrl() != null) && (toolbarThemeData[position].getMethod() != null))
            imageView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick (View v){
                    // Nothing happens unless the hosting activity is a MainActivity; GET in any
                    // letter case refreshes without a body, and every other method also passes the
                    // JSON data.
                    if (parentActivity instanceof MainActivity) {
                        if (toolbarThemeData[position].getMethod().equalsIgnoreCase("GET"))
                            ((MainActivity) parentActivity)
                                    .refresh(toolbarThemeData[position].getUrl(),
                                            toolbarThemeData[position].getMethod(), false, false);
                        else
                            ((MainActivity) parentActivity)
                                    .refresh(toolbarThemeData[position].getUrl(),
                                            toolbarThemeData[position].getMethod(),
                                            toolbarThemeData[position].getJsonData(), false, false);
                    }
                }
              }
            );
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }

}
