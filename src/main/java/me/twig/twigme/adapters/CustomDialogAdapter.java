package me.twig.twigme.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.models.CustomDialogModel;

/**
 * Items of the bottom sheet (DialogPlus) of actions: icon and title. getItem returns the
 * CustomDialogModel itself, which the sheet hands to its item click listener.
 */
public class CustomDialogAdapter extends BaseAdapter {

    private final int layoutResource;
    private final ArrayList<CustomDialogModel> customDialogModels;
    /**
     * The grid and list item layouts are told apart by layoutResource alone.
     */
    private final boolean isGrid;
    private final Activity parentActivity;

    public CustomDialogAdapter(Context context, int layoutResource, ArrayList<CustomDialogModel> customDialogModels, boolean isGrid, Activity parentActivity) {
        this.layoutResource = layoutResource;
        this.customDialogModels = customDialogModels;
        this.isGrid = isGrid;
        this.parentActivity = parentActivity;
    }

    @Override
    public int getCount() {
        return customDialogModels.size();
    }

    @Override
    public Object getItem(int position) {
        return customDialogModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The activity's inflater keeps the app theme, which the application context lacks.
        View v = convertView != null ? convertView : parentActivity.getLayoutInflater().inflate(layoutResource, parent, false);
        CustomDialogModel customDialogModel = customDialogModels.get(position);
        ((TextView) v.findViewById(R.id.custom_dialog_title)).setText(customDialogModel.getTitle());
        ImageView imageView = (ImageView) v.findViewById(R.id.custom_dialog_image);
        if (customDialogModel.getImage() != 0) {
            imageView.setImageResource(customDialogModel.getImage());
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(isGrid ? View.INVISIBLE : View.GONE);
        }
        return v;
    }
}
