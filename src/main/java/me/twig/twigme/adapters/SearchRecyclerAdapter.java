/*
 * Shows search suggestions in a RecyclerView with HTML-formatted titles and subtitles and
 * Picasso-loaded thumbnails, and filters them by title. originalList is the full list passed in,
 * and mItemList is what is currently shown. The Filter from getFilter always computes its result
 * from originalList and then, on publishing, replaces mItemList and refreshes the view, so filters
 * never narrow an already filtered result.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.models.SearchSuggestionModel;

public class SearchRecyclerAdapter extends RecyclerView.Adapter<SearchRecyclerAdapter.MyViewHolder> implements Filterable {

    Context context;
    private List<SearchSuggestionModel> mItemList;
    /**
     * This starts as the same list object as mItemList, and filtering never modifies it, so an
     * empty constraint brings every item back.
     */
    private List<SearchSuggestionModel> originalList;
    /**
     * Overwritten on every bind that has an image URL. Each row's own target lives in its
     * thumbnail tag, so this field refers only to the latest one.
     */
    private Target backgroundImageTarget;

    public SearchRecyclerAdapter(final Context context, final List<SearchSuggestionModel> itemList) {
        this.context = context;
        this.mItemList = itemList;
        this.originalList = mItemList;
    }

    @Override
    public Filter getFilter() {

        final Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mItemList = (List<SearchSuggestionModel>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs this off the UI thread and then calls publishResults on the UI
                // thread, so mItemList is swapped only where the RecyclerView reads it.
                FilterResults oReturn = new FilterResults();
                List<SearchSuggestionModel> results;
                if (constraint.length() == 0)
                    results = originalList;
                else
                    results = getFilteredResults(constraint.toString().toLowerCase());

                oReturn.values = results;
                return oReturn;
            }
        };
        return filter;
    }

    //return a list containing the items whose title contains the constraint
    protected List<SearchSuggestionModel> getFilteredResults(String constraint) {
        List<SearchSuggestionModel> results = new ArrayList<SearchSuggestionModel>();
        for (SearchSuggestionModel item : originalList) {
            // This is a substring match anywhere in the title, so "form" also matches "Reform".
            if (item.getTitle().toLowerCase().contains(constraint))
                results.add(item);
        }
        return results;
    }

    @Override
    public MyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // we are inflating the search_suggestion_item
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_suggestion_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // setting related data to specific views
        final SearchSuggestionModel si = mItemList.get(position);

        holder.title.setText(Html.fromHtml(si.getTitle()));
        holder.subtitle.setText(Html.fromHtml(si.getSubtitle()));
        // The placeholder icon goes in the background and the image drawable is cleared, so a
        // recycled row shows the placeholder until its own bitmap arrives.
        holder.thumbnail.setBackgroundResource(R.mipmap.ic_action_photo);
        holder.thumbnail.setImageDrawable(null);
        final Object previousTarget = holder.thumbnail.getTag();
        // Cancel the request started for the item this row showed before; otherwise a late result
        // could paint the old item's image over the new one.
        if (previousTarget instanceof Target) {
            Picasso.with(context).cancelRequest((Target) previousTarget);
        }
        holder.thumbnail.setTag(null);
        if (si.getImgurl() != null)

        {
            // Picasso keeps Target objects only weakly, so each target is also kept as the
            // thumbnail's tag, which holds it for as long as the row shows this item.
            backgroundImageTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
                    if (bitmap != null) {
                        // Clearing the background removes the placeholder behind the loaded image.
                        // A failed load leaves the placeholder in place, since onBitmapFailed does
                        // nothing.
                        holder.thumbnail.setBackgroundResource(0);
                        holder.thumbnail.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onBitmapFailed(final Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(final Drawable placeHolderDrawable) {
                }
            };
            holder.thumbnail.setTag(backgroundImageTarget);
            Picasso.with(context)
                    .load(si.getImgurl()).into(backgroundImageTarget);
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.title);
            this.subtitle = (TextView) view.findViewById(R.id.subtitle);
            this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }
}
