/*
 * Shows a dialog with a grid of drawable icons and reports the tapped one to a listener, closing
 * the dialog at the same time. The icon list starts as a fixed set of ten mipmap resources and can
 * be replaced, and the column count defaults to four. Both are read only when show builds the
 * grid, so set them before calling it. Cancel closes the dialog without calling the listener.
 */
package me.twig.twigme.util.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

import me.twig.twigme.R;

/**
 * Icon dialog: a grid of drawable resources (a default set of card icons unless setAssets gives
 * others). Tapping one reports its position and resource id and closes the dialog.
 */
public class AssetPicker {

    public interface OnChooseAssetListener {
        void onChooseAsset(int position, int resourceId);
    }

    private static final int[] DEFAULT_ASSETS = {R.mipmap.ic_action_event, R.mipmap.ic_action_description,
            R.mipmap.ic_action_home, R.mipmap.ic_action_info, R.mipmap.ic_action_photo, R.mipmap.ic_action_pin_drop,
            R.mipmap.ic_action_qr, R.mipmap.ic_action_settings, R.mipmap.ic_action_star_half, R.mipmap.ic_action_storage};

    private final Activity activity;
    private ArrayList<Integer> assets = new ArrayList<>();
    private int columns = 4;
    private OnChooseAssetListener onChooseAssetListener;

    public AssetPicker(Activity activity) {
        this.activity = activity;
        for (int asset : DEFAULT_ASSETS) {
            assets.add(asset);
        }
    }

    public AssetPicker setAssets(ArrayList<Integer> assets) {
        // Stores the caller's list itself, not a copy, so later edits to that list show in the
        // grid the next time it is drawn. A null list makes show throw when the grid asks for its
        // count.
        this.assets = assets;
        return this;
    }

    public AssetPicker setColumns(int columns) {
        this.columns = columns;
        return this;
    }

    public AssetPicker setOnChooseAssetListener(OnChooseAssetListener listener) {
        this.onChooseAssetListener = listener;
        return this;
    }

    public void show() {
        // Each icon cell is a 48 dp square: at density 3 it is 144 px, and the grid padding of a
        // third of that is 48 px.
        final int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        GridView gridView = new GridView(activity);
        gridView.setNumColumns(columns);
        gridView.setPadding(size / 3, size / 3, size / 3, 0);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return assets.size();
            }

            @Override
            public Object getItem(int position) {
                return assets.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast holds because this adapter only ever creates ImageViews.
                ImageView imageView = convertView != null ? (ImageView) convertView : new ImageView(activity);
                imageView.setLayoutParams(new GridView.LayoutParams(size, size));
                imageView.setImageResource(assets.get(position));
                return imageView;
            }
        });

        // The dialog is created but not shown before the click listener is set, because the
        // listener needs this dialog to dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.assetpicker_title)
                .setView(gridView)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes before the listener is called, so it is gone by the time the
                // listener runs.
                dialog.dismiss();
                if (onChooseAssetListener != null) {
                    // The position indexes the same list the adapter drew from, so the id matches
                    // the tapped icon.
                    onChooseAssetListener.onChooseAsset(position, assets.get(position));
                }
            }
        });
        dialog.show();
    }
}
