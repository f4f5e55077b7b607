/*
 * Lists NotificationModel entries as cards with a title, message, formatted time and optional
 * image. Unread cards are bold on white, and read cards use normal type on grey. The adapter also
 * keeps a set of selected positions, changed by toggleSelection, selectView and removeSelection
 * and read by getSelectedCount and getSelectedIds; each change calls notifyDataSetChanged.
 * getTimeStamp is a static helper that callers can use without an adapter.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.twig.twigme.R;
import me.twig.twigme.models.NotificationModel;

public class NotificationAdapter extends ArrayAdapter<NotificationModel> {

    private final Context context;
    private final ArrayList<NotificationModel> notifications;
    /**
     * Holds only true entries, because selectView deletes an index instead of storing false. As a
     * result, size() equals the number of selected rows.
     */
    private SparseBooleanArray mSelectedItemsIds;
    final Picasso picasso;

    public NotificationAdapter(Context context, ArrayList<NotificationModel> values) {
        super(context, R.layout.adapter_notification, values);
        this.context = context;
        this.notifications = values;
        // One Picasso handle is shared by all rows instead of being fetched on each bind.
        picasso = Picasso.with(context);
        mSelectedItemsIds = new SparseBooleanArray();
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (rowView == null)
            rowView = inflater.inflate(R.layout.adapter_notification, parent, false);

        final CardView card = (CardView) rowView.findViewById(R.id.notificationCardView);
        final TextView title = (TextView) rowView.findViewById(R.id.not_title);
        final TextView msg = (TextView) rowView.findViewById(R.id.not_msg);
        final TextView timeStamp = (TextView) rowView.findViewById(R.id.not_time);
        final ImageView cardImgIv = (ImageView) rowView.findViewById(R.id.not_img_iv);

        cardImgIv.setVisibility(View.GONE);
        final NotificationModel notify = notifications.get(position);

        // Newlines become <br/> because Html.fromHtml collapses raw line breaks. The title is then
        // turned into a plain String, which drops its styling, while the message keeps its spans.
        title.setText(Html.fromHtml(notify.getTitle().replaceAll("(\r\n|\n)", "<br/>")).toString());
        msg.setText(Html.fromHtml(notify.getMessage().replaceAll("(\r\n|\n)", "<br/>")));
        timeStamp.setText(NotificationAdapter.getTimeStamp(notify.getTimestamp()));

        // To check whether notification is read or not
        if (notify.getRead() != 0) {
            card.setBackgroundColor(ContextCompat.getColor(context, R.color.md_grey_100));
            title.setTypeface(Typeface.DEFAULT);
            msg.setTypeface(Typeface.DEFAULT);
        } else {
            card.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
            title.setTypeface(Typeface.DEFAULT_BOLD);
            msg.setTypeface(Typeface.DEFAULT_BOLD);
        }

        msg.setTextColor(Color.GRAY);

        // The literal text "null" counts as a missing URL, the same as null or the empty string.
        if (notify.getCardImgUrl() != null && notify.getCardImgUrl().length() > 0 && !notify.getCardImgUrl().equalsIgnoreCase("null")) {
            cardImgIv.setVisibility(View.VISIBLE);
            picasso.load(notify.getCardImgUrl()).into(cardImgIv);
        } else {
            cardImgIv.setVisibility(View.GONE);
            cardImgIv.setImageBitmap(null);
            cardImgIv.setVisibility(View.GONE);
        }

        return rowView;
    }

    public void toggleSelection(int index) {
        // SparseBooleanArray.get returns false for an index it does not hold, so an unselected row
        // becomes selected and a selected one is removed.
        selectView(index, !mSelectedItemsIds.get(index));
    }

    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int index, boolean value) {
        if (value)
            mSelectedItemsIds.put(index, value);
        else
            mSelectedItemsIds.delete(index);
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        // Returns the live array, not a copy. removeSelection swaps in a new array, so a reference
        // taken earlier does not follow later changes.
        return mSelectedItemsIds;
    }

    /**
     * To convert date in desire format of string
     *
     * @param creationTimeStamp   :yyyy-MM-dd HH:mm:ss
     */
    public static String getTimeStamp(String creationTimeStamp) {
        // For example, an input time of 14:05:00 comes out as 02:05 PM, after the day, the
        // abbreviated month and the year. Month names and AM/PM follow the default locale. If
        // parsing fails, the stack trace is printed and the empty string is returned.
        SimpleDateFormat input, output;
        String dateAsString = "";
        Date creationTimeStampDate;
        input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            creationTimeStampDate = input.parse(creationTimeStamp);
            output = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
            dateAsString = output.format(creationTimeStampDate).toString();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateAsString;
    }

}
