/*
 * A RecyclerView adapter that draws each message of a list as a bubble, aligned and coloured by
 * whether the user sent it, with its text and formatted time. The user's own messages also get a
 * delivery status icon. The selection kept by SelectableAdapter shows through each row's activated
 * state.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.models.MessageModel;
import me.twig.twigme.util.Utils;

/**
 * Messages of one chat room. Sent_flag 0 marks the user's own messages (shown on the right with
 * their delivery state, Message_sent_status 1 once the server confirmed them); 1 marks received
 * ones (left). MessageActivity handles taps and long presses itself.
 */
public class ChatRoomThreadAdapter extends SelectableAdapter<ChatRoomThreadAdapter.MessageViewHolder> {

    private final Context context;
    /**
     * The list is held by reference, not copied, so callers that change it must call the notify
     * methods before the rows update.
     */
    private final ArrayList<MessageModel> messageArrayList;

    public ChatRoomThreadAdapter(Context context, ArrayList<MessageModel> messageArrayList) {
        this.context = context;
        this.messageArrayList = messageArrayList;
    }

    /**
     * Views are looked up once per inflated row, then reused on every rebind of that holder.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        LinearLayout bubble;
        TextView message;
        TextView time;
        ImageView status;

        public MessageViewHolder(View v) {
            super(v);
            bubble = (LinearLayout) v.findViewById(R.id.chat_message_bubble);
            message = (TextView) v.findViewById(R.id.chat_message_text);
            time = (TextView) v.findViewById(R.id.chat_message_time);
            status = (ImageView) v.findViewById(R.id.chat_message_status);
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets RecyclerView attach the row itself, while the parent still supplies
        // its layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_chat_thread_message, parent, false);
        return new MessageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        MessageModel message = messageArrayList.get(position);
        boolean isOwnMessage = message.getSent_flag() == 0;
        // Setting this on every bind lets a state-list background mark selected rows, and clears a
        // highlight left over from a recycled row.
        holder.itemView.setActivated(isSelected(position));
        ((LinearLayout) holder.itemView).setGravity(isOwnMessage ? Gravity.END : Gravity.START);
        holder.bubble.setBackgroundColor(ContextCompat.getColor(context, isOwnMessage ? R.color.md_blue_50 : R.color.md_grey_100));
        holder.message.setText(message.getMessage());
        // A null time clears the text, so a recycled row does not keep the time of an earlier
        // message.
        holder.time.setText(message.getCreatedAt() != null ? Utils.getTimeStampFromString(message.getCreatedAt()) : null);
        // Both branches set the icon's visibility, because a recycled holder may still be hidden
        // from a received message.
        if (isOwnMessage) {
            // Status 1 shows the check box; 0 or any other value shows the clock icon.
            holder.status.setImageResource(message.getMessage_sent_status() == 1 ? R.mipmap.ic_action_check_box : R.mipmap.ic_action_access_time);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return messageArrayList.size();
    }
}
