/*
 * Shows a modal dialog with a five-column grid of round colour swatches from the default palette
 * and an opacity SeekBar, and hands the result to one listener when OK is pressed. The picker
 * instance holds the palette, the tapped position and the opacity as shared state. The grid
 * adapter, the click listener, the SeekBar and the OK button all read or write that state. Call
 * setColors and setOnChooseColorListener before show. Each show starts with nothing selected and
 * full opacity, and Cancel reports nothing.
 */
package me.twig.twigme.util.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import me.twig.twigme.R;

/**
 * Colour dialog: a grid of colour swatches and an opacity bar. OK reports the chosen swatch's
 * position (-1 when none was tapped), its colour and the opacity as two hex digits ("FF" opaque).
 */
public class ColorPicker {

    public interface OnChooseColorListener {
        void onChooseColor(int position, int color, String alphaHex);
    }

    private final Activity activity;
    private final ArrayList<Integer> colors = new ArrayList<>();
    private OnChooseColorListener onChooseColorListener;
    /**
     * -1 means no swatch has been tapped; setColors and show both set it back to -1.
     */
    private int selectedPosition = -1;
    /**
     * Ranges over 0..255, matching the SeekBar; 255 is fully opaque and is formatted as "FF".
     */
    private int alpha = 255;
    /**
     * Null until the first show, and each show replaces it, so setColors refreshes only the grid
     * of the latest dialog.
     */
    private BaseAdapter adapter;

    public ColorPicker(Activity activity) {
        this.activity = activity;
        setColors();
    }

    /**
     * Fills the grid with the default palette.
     */
    public ColorPicker setColors() {
        colors.clear();
        // Each palette string goes through Color.parseColor, which throws IllegalArgumentException
        // for an entry it cannot parse, here during construction.
        for (String color : activity.getResources().getStringArray(R.array.colorpicker_default_colors)) {
            colors.add(Color.parseColor(color));
        }
        // A new palette may be shorter than the old one, so an old position could point past its
        // end; clearing it keeps the OK handler from indexing outside the list.
        selectedPosition = -1;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return this;
    }

    public ColorPicker setOnChooseColorListener(OnChooseColorListener listener) {
        this.onChooseColorListener = listener;
        return this;
    }

    public void show() {
        // Sizes below are in dp multiplied by density; for example, a 40 dp swatch is 80 px at
        // density 2.
        final float density = activity.getResources().getDisplayMetrics().density;
        selectedPosition = -1;
        alpha = 255;

        final GridView gridView = new GridView(activity);
        gridView.setNumColumns(5);
        gridView.setVerticalSpacing((int) (8 * density));
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return colors.size();
            }

            @Override
            public Object getItem(int position) {
                return colors.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reused views keep their old background, so every swatch gets a fresh circle
                // drawable and stroke for its current position.
                View swatch = convertView != null ? convertView : new View(activity);
                swatch.setLayoutParams(new GridView.LayoutParams((int) (40 * density), (int) (40 * density)));
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(colors.get(position));
                // the chosen swatch gets a dark ring
                circle.setStroke(position == selectedPosition ? (int) (3 * density) : 0, Color.DKGRAY);
                swatch.setBackground(circle);
                return swatch;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                // Redraws all swatches so the ring moves from the previous choice to the new one.
                adapter.notifyDataSetChanged();
            }
        });

        TextView txtOpacity = new TextView(activity);
        txtOpacity.setText(R.string.colorpicker_opacity);
        SeekBar seekBarOpacity = new SeekBar(activity);
        seekBarOpacity.setMax(255);
        seekBarOpacity.setProgress(alpha);
        seekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is taken as the alpha directly, so the bar's 0..255 maps one to one
                // onto the reported value.
                alpha = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * density);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(gridView);
        layout.addView(txtOpacity);
        layout.addView(seekBarOpacity);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.colorpicker_title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onChooseColorListener != null) {
                            // With nothing tapped, the listener gets position -1 and colour 0
                            // rather than a palette entry.
                            int color = selectedPosition == -1 ? 0 : colors.get(selectedPosition);
                            // %02X pads to two upper-case hex digits, so alpha 128 gives "80" and
                            // alpha 10 gives "0A"; Locale.US keeps the digits ASCII in any device
                            // locale.
                            onChooseColorListener.onChooseColor(selectedPosition, color, String.format(Locale.US, "%02X", alpha));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
