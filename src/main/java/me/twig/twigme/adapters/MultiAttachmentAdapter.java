/*
 * Shows attachments in a list. Each MultiAttachmentModel is either an "add attachment" row or a
 * detail row with a file's name, its size, a remove button and, for image files, a thumbnail. Taps
 * on the add row and on remove buttons are not acted on here: they go to the
 * onCallFromAdapterAttachmentRow callback with the row position and one of the two flag strings.
 * Tapping a thumbnail opens ImageDetailActivity on that local file directly.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.activities.ImageDetailActivity;
import me.twig.twigme.models.MultiAttachmentModel;

public class MultiAttachmentAdapter extends ArrayAdapter<MultiAttachmentModel> {

    private final Context context;
    private final ArrayList<MultiAttachmentModel> multiAttachmentModels;
    /**
     * This is optional; while it is null, add and remove taps do nothing.
     */
    onCallFromAdapterAttachmentRow callback;
    /**
     * These are the values passed as the second argument of callFromAdapter, so a callback tells
     * an add tap from a remove tap by comparing against these fields.
     */
    public static String callFromAdapterAddClick = "Add";
    public static String callFromAdapterRemove = "Remove";

    public MultiAttachmentAdapter(Context context, ArrayList<MultiAttachmentModel> values) {
        super(context, R.layout.adapter_multi_attachment, values);
        this.context = context;
        this.multiAttachmentModels = values;
    }

    @Override
    public View getView(final int position, View rowView, final ViewGroup parent) {

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (rowView == null)
            rowView = inflater.inflate(R.layout.adapter_multi_attachment, parent, false);

        final LinearLayout layAddAttachment = (LinearLayout) rowView.findViewById(R.id.layAddAttachment);
        LinearLayout layDetails = (LinearLayout) rowView.findViewById(R.id.layDetails);

        final MultiAttachmentModel multiAttachmentModel = multiAttachmentModels.get(position);

        // Rows are recycled between the two kinds, so each branch sets the visibility of both
        // layouts instead of relying on what was inflated.
        if (multiAttachmentModel.getIsAddAttachmentType()) {
            layAddAttachment.setVisibility(View.VISIBLE);
            layDetails.setVisibility(View.GONE);

            layAddAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The position is captured at bind time. The listener is replaced on every
                    // getView call, so a recycled row reports the position it shows now.
                    if (callback != null)
                        callback.callFromAdapter(position, callFromAdapterAddClick);
                }
            });

        } else {
            layAddAttachment.setVisibility(View.GONE);
            layDetails.setVisibility(View.VISIBLE);

            // Reset the thumbnail to hidden, not clickable and empty before checking the file
            // type, so a row that last showed an image does not carry it over to a non-image file.
            ImageView imageView = (ImageView) rowView.findViewById(R.id.img_attachment);
            imageView.setVisibility(View.GONE);
            imageView.setClickable(Boolean.FALSE);
            imageView.setImageBitmap(null);

            TextView txtTitle = (TextView) rowView.findViewById(R.id.txt_attachment_title);
            TextView txtSize = (TextView) rowView.findViewById(R.id.txt_attachment_size);
            Button btnRemove = (Button) rowView.findViewById(R.id.btnRemoveAttachment);


            txtTitle.setText(multiAttachmentModel.getMedia_name());
            txtSize.setText(multiAttachmentModel.getMedia_size());
            // A TextView with marquee ellipsizing scrolls a long name only while it is in the
            // selected state.
            txtTitle.setSelected(true);

            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null)
                        callback.callFromAdapter(position, callFromAdapterRemove
                        );
                }
            });

            if (multiAttachmentModel.getIsImageFile()) {
                imageView.setVisibility(View.VISIBLE);

                // The image is read from the model's local path, wrapped as a file URI for
                // Picasso.
                Picasso.with(context).load(Uri.fromFile(new File(multiAttachmentModel.getMedia_local_path()))).into(imageView);

                if (imageView != null)
                    imageView.setClickable(Boolean.TRUE);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // ImageDetailActivity gets a one-element "urls" array and a
                        // "currentUrlIndex" of 0, so it opens on this single image.
                        String[] strArrUrls = new String[1];
                        strArrUrls[0] = Uri.fromFile(new File(multiAttachmentModel.getMedia_local_path())).toString();
                        Intent i = new Intent(context, ImageDetailActivity.class);
                        i.putExtra("urls", strArrUrls);
                        i.putExtra("currentUrlIndex", 0);
                        context.startActivity(i);
                    }
                });

            }
        }

        return rowView;
    }

    public void setCallback(onCallFromAdapterAttachmentRow callback) {
        this.callback = callback;
    }

    public interface onCallFromAdapterAttachmentRow {
        void callFromAdapter(int position, String flag);
    }
}
