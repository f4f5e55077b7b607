/*
 * A RecyclerView adapter for the chat room list, binding each room's name, last message, formatted
 * time, unread badge and profile image. The image is loaded through Picasso. Selected rows are
 * highlighted through the activated state that SelectableAdapter tracks.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.models.ChatRoomModel;
import me.twig.twigme.util.Utils;

/**
 * Rows of the chat room list: contact name, last message, its time and the unread count.
 * ContactActivity handles taps and long presses itself, through a gesture detector.
 */
public class ChatRoomsAdapter extends SelectableAdapter<ChatRoomsAdapter.ChatRoomViewHolder> {

    private final Context context;
    /**
     * The list is kept by reference, so changes made by the caller appear only after the notify
     * methods are called.
     */
    private final ArrayList<ChatRoomModel> chatRoomArrayList;

    public ChatRoomsAdapter(Context context, ArrayList<ChatRoomModel> chatRoomArrayList) {
        this.context = context;
        this.chatRoomArrayList = chatRoomArrayList;
    }

    public static class ChatRoomViewHolder extends RecyclerView.ViewHolder {
        ImageView imageProfile;
        TextView name;
        TextView lastMessage;
        TextView timestamp;
        TextView unreadCount;

        public ChatRoomViewHolder(View v) {
            super(v);
            imageProfile = (ImageView) v.findViewById(R.id.chat_room_image);
            name = (TextView) v.findViewById(R.id.chat_room_name);
            lastMessage = (TextView) v.findViewById(R.id.chat_room_message);
            timestamp = (TextView) v.findViewById(R.id.chat_room_timestamp);
            unreadCount = (TextView) v.findViewById(R.id.chat_room_unread);
        }
    }

    @Override
    public ChatRoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_chat_room, parent, false);
        return new ChatRoomViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ChatRoomViewHolder holder, int position) {
        ChatRoomModel chatRoom = chatRoomArrayList.get(position);
        // Set on every bind, so a recycled row loses any highlight it carried from another
        // position.
        holder.itemView.setActivated(isSelected(position));
        holder.name.setText(chatRoom.getName());
        holder.lastMessage.setText(chatRoom.getLastMessage());
        // A null timestamp clears the field rather than leaving the previous room's time.
        holder.timestamp.setText(chatRoom.getTimestamp() != null ? Utils.getTimeStampFromString(chatRoom.getTimestamp()) : null);
        // A count of 3 shows "3" in the badge; zero or a negative count hides the badge.
        if (chatRoom.getUnreadCount() > 0) {
            // String.valueOf is required because setText(int) would treat the number as a string
            // resource id.
            holder.unreadCount.setText(String.valueOf(chatRoom.getUnreadCount()));
            holder.unreadCount.setVisibility(View.VISIBLE);
        } else {
            holder.unreadCount.setVisibility(View.GONE);
        }
        // A null or empty URL skips Picasso and goes straight to the default avatar.
        if (chatRoom.getImage_profile() != null && chatRoom.getImage_profile().length() > 0) {
            // The placeholder fills the view while the image loads, so the picture of the row's
            // earlier room does not linger.
            Picasso.with(context).load(chatRoom.getImage_profile()).placeholder(R.mipmap.account_circle_grey).into(holder.imageProfile);
        } else {
            // The default avatar is set explicitly, since a recycled view may still hold another
            // room's picture.
            holder.imageProfile.setImageResource(R.mipmap.account_circle_grey);
        }
    }

    @Override
    public int getItemCount() {
        return chatRoomArrayList.size();
    }
}
