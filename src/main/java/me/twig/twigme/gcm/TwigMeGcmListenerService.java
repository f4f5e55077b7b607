/*
 * Receives Google Cloud Messaging pushes and, while a user name is stored, routes them by their
 * numeric "id": type 1 chat messages go to sendMessageNotification and type 2 business
 * notifications go to sendGeneralNotification. Both paths first store the payload through a
 * database helper, then either send it by local broadcast to an open screen or post a grouped
 * inbox-style notification, or both. Which chat is open comes from the CHATSTATE and
 * CARDSCHATSTATE preference files. User settings come from default shared preferences: mute, tone,
 * vibration length and a time window. Chat summaries post under notification id 1 and general
 * notifications under id 2, so each post replaces the previous one of its kind.
 */
package me.twig.twigme.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.twig.twigme.R;
import me.twig.twigme.activities.ContactActivity;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.activities.MessageActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.helpers.NotificationDatabaseHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.MessageModel;
import me.twig.twigme.models.NotificationModel;
import me.twig.twigme.models.UserModel;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

/**
 * GcmListenerService is a class to handle the messages from Google Cloud Messaging (GCM)
 */
public class TwigMeGcmListenerService extends GcmListenerService {

    private static final String TAG = "TMGcmService";
    /**
     * Group key for the chat message summary posted by sendMessageNotificationList, where each
     * post is marked as the group summary.
     */
    static final String GROUP_KEY_MESSAGES = "group_key_messages";
    /**
     * Group key for the general notification summary posted by sendGeneralNotification.
     */
    static final String GROUP_KEY_NOTIFICATIONS = "group_key_notifications";
    public static int numNotifications;
    private NotificationUtils notificationUtils;
    public MessageActivity messageActivity;

    /**
     * Called when message is received
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        // The payload is a JSON string under the "message" key; its "id" field selects the handler
        // in handleMessage.
        String message = data.getString("message");

        Log.i(TAG, "From: " + from);
        Log.i(TAG, "Message: " + message);

        // A stored user name serves as the logged-in check; without it the push is only logged,
        // and nothing is stored or shown.
        String uname = StoredData.get(getApplicationContext(), "uname");
        if (uname != null) {
            handleMessage(message);
        } else {
            Log.e("TwigMe", "Notification is discarded because user is logged out");
        }
    }

    /**
     * Parses received message.
     *
     * @param message
     */
    public void handleMessage(String message) {
        try {
            // A parse failure, a missing "id" or "msg", or an exception thrown by either handler
            // is caught below and only logged.
            JSONObject jsonObject = new JSONObject(message);
            int mType = jsonObject.getInt("id");
            // Ids other than 1 and 2 match no case and are ignored.
            switch (mType) {
                case 1: // type = 1  Messages from individual
                    // The nested "msg" object is passed on as a string and parsed again by the
                    // handler.
                    sendMessageNotification(jsonObject.getJSONObject("msg").toString());
                    break;
                case 2: // type = 2 Notifications
                    sendGeneralNotification(jsonObject.getJSONObject("msg").toString());
                    break;
            }

        } catch (Exception je) {
            Log.i(TAG, "JSON exception" + je.getMessage());
        }
    }

    private void sendMessageNotification(String msg) {
        // Opened here and closed on each exit path: the two duplicate-message returns and the line
        // after the try block.
        MessageDatabaseHelper messageDatabaseHelper = new MessageDatabaseHelper(TwigMeGcmListenerService.this);
        messageDatabaseHelper.open();
        Date d = new Date();
        Date formalized_date = new Date();


        // CHATSTATE tells which chat screen is open: chat_state is "active" while one is,
        // emailfrom is its peer and room_name its room name. These decide both the stored room
        // name and whether to broadcast or notify.
        SharedPreferences sharedPreferences1 = getSharedPreferences("CHATSTATE", Context.MODE_PRIVATE);
        String chat_state = sharedPreferences1.getString("chat_state", "nonactive");
        String chat_user_email =sharedPreferences1.getString("emailfrom",null);
        String chat_room_name =sharedPreferences1.getString("room_name",null);

        String uname = null;
        String name = null;
        String contact_name = null;
        String email_from = null;
        String chatroomname = null;
        String ppUrl = null;
        String message = null;
        String ts = null;
        String formalizedTS = null;
        String messageid = null;

        long user_id = 0;

        try {
            DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm a", Locale.getDefault());
            DateFormat receivedDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


            JSONObject jObj = new JSONObject(msg);


            email_from = jObj.getString("emailfrom");
            ts = jObj.getString("ts");
            name = jObj.getString("name");
            ppUrl = jObj.getString("ppurl");
            chatroomname = jObj.getString("chatroomname");
            messageid = jObj.getString("messageid");

            // These parses only validate; their results are discarded. If ts does not match
            // yyyy-MM-dd HH:mm:ss, the exception is swallowed, formalizedTS stays null and the
            // message is still stored with the raw ts.
            try {
                receivedDateFormat.parse(ts);
                // formalizedTS becomes the created-at value of the broadcast MessageModel, while
                // the database receives the original ts.
                formalizedTS = Utils.convertUTCTimeToLocalTime("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", ts);
                receivedDateFormat.parse(formalizedTS);
            } catch (ParseException pe) {
                pe.printStackTrace();
            }

            message = Utils.convertFromUTF8(jObj.getString("msg"));
            uname = StoredData.get(TwigMeGcmListenerService.this, "uname");
            if (uname == null) {
                uname = null;
            }

            // A contact id of -1 means the sender is not yet a contact of this user.
            user_id = messageDatabaseHelper.get_contact_id(uname, email_from);
            contact_name = messageDatabaseHelper.get_contact_name(uname, email_from);
            if (user_id != -1) {
                messageDatabaseHelper.updateContactPPUrl(ppUrl, user_id);
                // Duplicate check on sender id, message id, timestamp and text; a repeated
                // delivery stops here without storing, broadcasting or notifying.
                boolean entryMessageFound = messageDatabaseHelper.checkEntryMessageFound(user_id, messageid, ts, message);

                if (entryMessageFound) {
                    messageDatabaseHelper.close();
                    return;
                } else {
                    // The stored room name is the contact name, unless the app is in the
                    // foreground with this sender's chat open. In that case the open chat's room
                    // name from CHATSTATE is kept. The sender email comparison ignores case.
                    if (NotificationUtils.isAppIsInBackground(getApplicationContext())) {
                        messageDatabaseHelper.createEntryMessage(user_id, message, ts, 1, 0, 0, 0, contact_name, messageid);
                        chat_room_name = contact_name;

                    } else {
                        if (!(chat_state.equals("active") && ((email_from.equalsIgnoreCase(chat_user_email))))) {
                            messageDatabaseHelper.createEntryMessage(user_id, message, ts, 1, 0, 0, 0, contact_name, messageid);
                            chat_room_name = contact_name;
                        } else {
                            // chat with this sender is open, keep its room name
                            messageDatabaseHelper.createEntryMessage(user_id, message, ts, 1, 0, 0, 0, chat_room_name, messageid);

                        }
                    }

                }
            } else {
                // New sender: the payload's display name becomes the room name. A contact row is
                // created and its id read back, and a chatroom entry is made before the message is
                // stored.
                chat_room_name = name;
                messageDatabaseHelper.createEntryContact(uname, name, ppUrl, email_from, null);
                user_id = messageDatabaseHelper.get_contact_id(uname, email_from);

                //insert chatroom entry
                long id_created_entry_chatroom = messageDatabaseHelper.createChatroomEntry(chat_room_name, ts);
                Log.d("TwigMe", "Creating chatroom entry -" + chat_room_name + " and id is" + id_created_entry_chatroom);


                boolean entryMessageFound = messageDatabaseHelper.checkEntryMessageFound(user_id, messageid, ts, message);


                if (entryMessageFound) {
                    messageDatabaseHelper.close();
                    return;
                } else {
                    messageDatabaseHelper.createEntryMessage(user_id, message, ts, 1, 0, 0, 0, chat_room_name, messageid);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // On any failure inside the try, the room name is cleared. The routing below still
            // runs with whatever fields were read before the failure.
            chat_room_name = null;
        }

        messageDatabaseHelper.close();

        //if chat window with the sender is opened, update the list, otherwise show the notification
        if (!NotificationUtils.isAppIsInBackground(getApplicationContext())
                && (chat_state.equals("active") && email_from.equalsIgnoreCase(chat_user_email))) {

            // Foreground with this sender's chat open: no system notification is posted, and the
            // message and user models reach the open screen only by local broadcast.
            UserModel user = new UserModel();
            user.setId(user_id);
            user.setName(chat_room_name);
            user.setEmail(email_from);
            user.setMeemail(uname);
            user.setUserImageUrl(ppUrl);


            MessageModel message1 = new MessageModel();
            message1.setId(String.valueOf(user_id));
            message1.setMessage(message);
            message1.setUser(user);
            message1.setCreatedAt(formalizedTS);
            message1.setSent_flag(1);
            message1.setMessage_sent_status(0);
            message1.setChat_roomname(chat_room_name);

            Intent pushNotification = new Intent("push_message_notification");
            pushNotification.putExtra("type", 2);
            pushNotification.putExtra("message", message1);
            pushNotification.putExtra("user", user);
            pushNotification.putExtra("chatroomname", chat_room_name);
            LocalBroadcastManager.getInstance(this).
                    sendBroadcast(pushNotification);

        } else if (NotificationUtils.isAppIsInBackground(getApplicationContext()) && chat_state.equals("active")) {

            UserModel user = new UserModel();
            user.setId(user_id);
            user.setName(chat_room_name);
            user.setEmail(email_from);
            user.setMeemail(uname);
            user.setUserImageUrl(ppUrl);


            MessageModel message1 = new MessageModel();
            message1.setId(String.valueOf(user_id));
            message1.setMessage(message);
            message1.setUser(user);
            message1.setCreatedAt(formalizedTS);
            message1.setSent_flag(1);
            message1.setMessage_sent_status(0);
            message1.setChat_roomname(chat_room_name);

            Intent resultIntent = new Intent(getApplicationContext(), ContactActivity.class);
            // App in background while CHATSTATE still reads "active": only the summary of unread
            // messages is posted; the models built above are not sent anywhere.
            sendMessageNotificationList(uname);

        } else {

            UserModel user = new UserModel();
            user.setId(user_id);
            user.setName(chat_room_name);
            user.setEmail(email_from);
            user.setMeemail(uname);
            user.setUserImageUrl(ppUrl);


            MessageModel message1 = new MessageModel();
            message1.setId(String.valueOf(user_id));
            message1.setMessage(message);
            message1.setUser(user);
            message1.setCreatedAt(formalizedTS);
            message1.setSent_flag(1);
            message1.setMessage_sent_status(0);
            message1.setChat_roomname(chat_room_name);


            Intent resultIntent = new Intent(getApplicationContext(), ContactActivity.class);
            // Every other case posts the unread summary and also broadcasts the message under a
            // separate action, with the same extras as the open-chat broadcast.
            sendMessageNotificationList(uname);
            Intent pushNotification = new Intent("push_message_notification_last_message_unread_update");
            pushNotification.putExtra("type", 2);
            pushNotification.putExtra("message", message1);
            pushNotification.putExtra("user", user);
            pushNotification.putExtra("chatroomname", chat_room_name);
            LocalBroadcastManager.getInstance(this).
                    sendBroadcast(pushNotification);

        }


    }


    //Download bitmap from url
    public Bitmap getBitmapFromURL(String strURL) {
        // Downloads and decodes the image on the calling thread and returns null on any
        // IOException. The connection is disconnected in finally on both paths.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Shows notification based on type notification and data.
     *
     * @param msg
     */
    private void sendGeneralNotification(String msg) {
        String zvicerTitle = null;
        String zvicerMsg = null;
        String zvicerURL = null;
        String zvicerImg = null;

        String zvicerJsonData = null;
        String zvicerMethod = null;
        String zvicerInnerDescription = null;
        String zvicerCardImageUrl = null;
        String zvicerGroupTitle = null;
        // Default org and group ids, used when the payload omits orgZviceID or groupSuffix.
        String orgZviceId = "9999999999";
        String parentZviceId = "9999999999";
        // -1 stands for no comment id and no stored row; both values are forwarded unchanged in
        // the card chat broadcast.
        int commentID = -1;
        long insertedRowId = -1;
        // Falls back to the current time if parsing fails before the "timestamp" field is read.
        long zvicerTimeStamp = Calendar.getInstance().getTimeInMillis();

        // type = 2 Notifications
        try {
            JSONObject jObj = new JSONObject(msg);

            // Required fields are read in order, and the first missing one throws. That field and
            // all later ones keep their defaults, and the method continues after the log line.
            zvicerTitle = jObj.getString("title");
            zvicerMsg = jObj.getString("msg");
            zvicerImg = jObj.getString("img");
            zvicerURL = jObj.getString("url");
            zvicerMethod = jObj.getString("method");
            zvicerJsonData = jObj.getString("jsondata");
            zvicerTimeStamp = jObj.getLong("timestamp"); // get timestamp of push
            if (jObj.has("orgZviceID"))
                orgZviceId = jObj.getString("orgZviceID");
            if (jObj.has("groupSuffix"))
                parentZviceId = jObj.getString("groupSuffix");
            // Optional fields: the inner description and group title default to empty strings, and
            // the card image URL stays null.
            if (jObj.has("inner_description"))
                zvicerInnerDescription = jObj.getString("inner_description");
            else
                zvicerInnerDescription = "";
            if (jObj.has("cardImageUrl"))
                zvicerCardImageUrl = jObj.getString("cardImageUrl");
            if (jObj.has("groupTitle")) {
                zvicerGroupTitle = jObj.getString("groupTitle");

            } else {
                zvicerGroupTitle = "";
            }
            if (jObj.has("commentID")) {
                commentID = jObj.getInt("commentID");
            }
        } catch (Exception je) {
            Log.i(TAG, "Exception" + je.getMessage());
        }

        // If Business push Then

        if (Constants.BUSINESS_TAG_ID.equalsIgnoreCase(orgZviceId)) {
        } else {
            // Only pushes whose org id equals Constants.BUSINESS_TAG_ID, ignoring case, are stored
            // and shown; all others are dropped here.
            return;
        }


        // Insert into local DB
        try {
            NotificationDatabaseHelper mNotificationDatabaseHelper = new NotificationDatabaseHelper(
                    TwigMeGcmListenerService.this);
            mNotificationDatabaseHelper.open();
            // The returned row id goes into the tap intent and the card chat broadcast. It stays
            // -1 if the insert fails, and the notification is still built.
            insertedRowId = mNotificationDatabaseHelper.createEntryNotification(zvicerTitle,
                    zvicerMsg, zvicerImg, zvicerURL, zvicerMethod, zvicerJsonData, zvicerTimeStamp, 0, orgZviceId, parentZviceId, zvicerInnerDescription, zvicerCardImageUrl, zvicerGroupTitle);
            mNotificationDatabaseHelper.close();
        } catch (Exception e) {
            Log.i(TAG, "Exception" + e.getMessage());
        }

        // Creating a notification showing what it does
        try {
            NotificationDatabaseHelper mNotificationDatabaseHelper = new NotificationDatabaseHelper(
                    TwigMeGcmListenerService.this);
            mNotificationDatabaseHelper.open();
            // The unread list read back after the insert drives both the layout choice and the
            // count text.
            ArrayList<NotificationModel> mNotificationUnreadList = mNotificationDatabaseHelper
                    .getUnreadNotificationList();
            mNotificationDatabaseHelper.close();

            RemoteViews views = new RemoteViews(getPackageName(),
                    R.layout.notification_remote_big_content_views);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // Exactly one unread item with an image URL that is neither null nor the text "null"
            // gets the custom big view with a downloaded picture. Anything else gets an inbox
            // style listing every unread title. For example, three unread items give the summary
            // "3 new notifications" and three lines.
            if (mNotificationUnreadList.size() == 1 && zvicerImg != null &&
                    !zvicerImg.equalsIgnoreCase("null")) {
                // Line breaks become <br/> so that Html.fromHtml keeps them as breaks, while
                // toString leaves plain text without markup.
                views.setTextViewText(R.id.title, Html.fromHtml(zvicerTitle.replaceAll("(\r\n|\n)", "<br/>")).toString());
                views.setTextViewText(R.id.subTitle, Html.fromHtml(zvicerMsg.replaceAll("(\r\n|\n)", "<br/>")).toString());
                // A failed download passes null as the picture bitmap; the title and subtitle are
                // still set.
                Bitmap myBitmap = getBitmapFromURL(zvicerImg);
                views.setImageViewBitmap(R.id.big_icon, BitmapFactory.decodeResource(getApplicationContext().getResources(),
                        R.mipmap.ic_notification));
                views.setImageViewBitmap(R.id.big_picture, myBitmap);
            } else {
                inboxStyle = new NotificationCompat.InboxStyle()
                        .setBigContentTitle(getResources().getString(R.string.app_name))
                        .setSummaryText(mNotificationUnreadList.size()+" new notifications");
                for (int i = 0; i < mNotificationUnreadList.size(); i++) {
                    inboxStyle.addLine(Html.fromHtml(mNotificationUnreadList.get(i).getTitle().replaceAll("(\r\n|\n)", "<br/>")));
                }
            }


            Intent resultIntent = new Intent(TwigMeGcmListenerService.this, MainActivity.class);
            resultIntent.putExtra("url", zvicerURL);
            resultIntent.putExtra("method", zvicerMethod);
            resultIntent.putExtra("jsondata", zvicerJsonData);
            resultIntent.putExtra("notifications_size", mNotificationUnreadList.size());
            resultIntent.putExtra("inserted_row_id", insertedRowId);
            resultIntent.setAction(Intent.ACTION_VIEW);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for the
            // same MainActivity intent, so a tap delivers this push's url, method, jsondata and
            // row id.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(TwigMeGcmListenerService.this,
                    0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            //Notification-General settings-Starts//
            SharedPreferences sharedPreferences= PreferenceManager
                    .getDefaultSharedPreferences(this);

            boolean muteNotificationAll = sharedPreferences.getBoolean("muteNotificationAll", false);
            // Muting everything returns before the card chat broadcast at the end, so an open card
            // chat is not told about this push either.
            if (muteNotificationAll) {
                return;
            }
            boolean muteNotificationTone = sharedPreferences.getBoolean("muteNotificationTone", false);
            // Vibration length is stored as a string of milliseconds. A non-numeric value throws
            // NumberFormatException into the outer catch, so nothing is shown or broadcast.
            String vibrateNotification = sharedPreferences.getString("vibrateNotification", "500");
            boolean showNotificationInBetweenTimeOnly = sharedPreferences.getBoolean("showNotificationInBetweenTimeOnly", false);
            // Window format is "HH:mm-HH:mm". The default 00:00-23:59 covers the whole day except
            // the final minute, because isTimeBetweenTwoTime excludes the end.
            String showNotificationInBetweenTime = sharedPreferences.getString("show_notification_in_between_time", "00:00-23:59");


            int vibrateNotificationMilliSeconds = Integer.parseInt(vibrateNotification);
            boolean isPresent = false;

            if (showNotificationInBetweenTimeOnly) {
                // A value without "-" makes time[1] throw, and a malformed time makes
                // isTimeBetweenTwoTime throw; both end in the outer catch.
                String[] time = showNotificationInBetweenTime.split("-");
                String mDate;
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                mDate = dateFormat.format(new Date());
                isPresent = isTimeBetweenTwoTime(time[0], time[1], mDate);
            }

            // Shows the notification when the window option is off or the current minute lies
            // inside the window. Otherwise the stored row stays unshown, but the card chat check
            // below still runs.
            if ((showNotificationInBetweenTimeOnly == false) || (showNotificationInBetweenTimeOnly == true && isPresent)) {

                NotificationCompat.Builder builder = new NotificationCompat.Builder(
                        TwigMeGcmListenerService.this);
                builder.setContentTitle(getResources().getString(
                        R.string.app_name));
                builder.setSmallIcon(R.mipmap.ic_notification);
                builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                        R.mipmap.ic_notification));

                // The inbox style is applied only when the custom big view is not used; the same
                // condition sets bigContentView after build.
                if (views != null && mNotificationUnreadList.size() == 1 && zvicerImg != null &&
                        !zvicerImg.equalsIgnoreCase("null")) {
                } else
                    builder.setStyle(inboxStyle);


                builder.setGroup(GROUP_KEY_NOTIFICATIONS);
                // Marked as the summary of the general-notification group.
                builder.setGroupSummary(true);

                if (!muteNotificationTone) {

                    String notificationTone = sharedPreferences.getString("notificationTone", "DEFAULT_SOUND");
                    // Any value other than DEFAULT_SOUND is taken as a ringtone URI string.
                    if (notificationTone.equals("DEFAULT_SOUND")) {
                        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        builder.setSound(alarmSound);
                    } else {
                        String ringtoneUri = sharedPreferences.getString("notificationTone", "DEFAULT_SOUND");
                        builder.setSound(Uri.parse(ringtoneUri));
                    }

                }

                if ((vibrateNotificationMilliSeconds != 0)) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator.hasVibrator()) {
                        // The pattern alternates off and on durations. With the default "500":
                        // wait 200 ms, vibrate 500 ms, wait 200 ms, vibrate 500 ms. A value of 0,
                        // or a device without a vibrator, sets no pattern.
                        builder.setVibrate(new long[]{200, vibrateNotificationMilliSeconds, 200, vibrateNotificationMilliSeconds});

                    }
                }


                //Notification-General settings-Ends//


                builder.setContentIntent(resultPendingIntent);
                builder.setAutoCancel(true);
                // The plural is used only above one, so one or zero unread items read "1 new
                // notification" or "0 new notification".
                if (mNotificationUnreadList.size() > 1)
                    builder.setContentText(mNotificationUnreadList.size() + " new notifications");
                else
                    builder.setContentText(mNotificationUnreadList.size() + " new notification");


                Notification notification = builder.build();
                if (views != null && mNotificationUnreadList.size() == 1 && zvicerImg != null &&
                        !zvicerImg.equalsIgnoreCase("null")) {
                    // Set on the built notification, replacing the big view the builder produced.
                    notification.bigContentView = views;
                }
                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Fixed id 2 replaces any previous general notification instead of stacking a new
                // one.
                mNotifyMgr.notify(2, notification);
                // Same action as the open-chat message broadcast, but the only extra is
                // business_id.
                Intent pushNotification = new Intent("push_message_notification");
                pushNotification.putExtra("business_id", orgZviceId);
                LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

            }
            //if chat window is opened, update the list
            SharedPreferences sharedPreferences1 = getSharedPreferences("CARDSCHATSTATE", Context.MODE_PRIVATE);
            // CARDSCHATSTATE describes an open card chat. When it is active and its org and parent
            // card ids match this push, ignoring case, the comment and row ids are sent by local
            // broadcast. The background and foreground branches do the same thing.
            String chat_state = sharedPreferences1.getString("chat_state", "nonactive");
            String org_id = sharedPreferences1.getString("org_id", "");
            String card_id = sharedPreferences1.getString("parent_card_id", "");
            if (NotificationUtils.isAppIsInBackground(getApplicationContext())) {

                if ((chat_state.equalsIgnoreCase("active"))) {
                    if (org_id.equalsIgnoreCase(orgZviceId) &&
                            card_id.equalsIgnoreCase(parentZviceId)) {
                        Intent mIntent = new Intent("push_chat_card_notification");
                        mIntent.putExtra("business_id", orgZviceId);
                        mIntent.putExtra("card_id", parentZviceId);
                        mIntent.putExtra("comment_id", commentID);
                        mIntent.putExtra("inserted_row_id", insertedRowId);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
                    }

                } else {

                }

            } else {

                if ((chat_state.equalsIgnoreCase("active"))) {
                    if (org_id.equalsIgnoreCase(orgZviceId) &&
                            card_id.equalsIgnoreCase(parentZviceId)) {
                        Intent mIntent = new Intent("push_chat_card_notification");
                        mIntent.putExtra("business_id", orgZviceId);
                        mIntent.putExtra("card_id", parentZviceId);
                        mIntent.putExtra("comment_id", commentID);
                        mIntent.putExtra("inserted_row_id", insertedRowId);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
                    }

                } else {

                }


            }


        } catch (Exception e) {
            // Failures anywhere in the display logic are printed and swallowed; the row inserted
            // above stays in the database.
            e.printStackTrace();
        }

    }

    private void sendMessageNotificationList(String uname) {
        try {
            // CLEAR_TOP with SINGLE_TOP reuses an existing ContactActivity at the top of the stack
            // instead of stacking a new one. FLAG_CANCEL_CURRENT replaces any earlier pending
            // intent for it.
            Intent resultIntent = new Intent(this, ContactActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            final PendingIntent resultPendingIntent = PendingIntent.getActivity(TwigMeGcmListenerService.this,
                    0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            MessageDatabaseHelper messageDatabaseHelper = new MessageDatabaseHelper(TwigMeGcmListenerService.this);
            messageDatabaseHelper.open();

            // Read after the caller has stored the new message, so the count covers everything
            // still unread for this user.
            ArrayList<MessageModel> messageList = messageDatabaseHelper.getUnreadMessageList(uname);
            messageDatabaseHelper.close();
            String summary = "";
            // The plural is used above one: two unread give "2 new messages" and one gives "1 new
            // message". This text is both the inbox summary and the collapsed content text.
            if (messageList.size() > 1)
                summary = (messageList.size()) + " new messages";
            else
                summary = (messageList.size()) + " new message";
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                    .setBigContentTitle(getResources().getString(R.string.app_name))
                    .setSummaryText(summary);

            for (int i = 0; i < messageList.size(); i++) {
                // One inbox line per unread message, formatted as room name, a colon, then the
                // message text.
                inboxStyle.addLine(messageList.get(i).getChat_roomname() + ": " + messageList.get(i).getMessage());

            }



            SharedPreferences sharedPreferences= PreferenceManager
                    .getDefaultSharedPreferences(this);

            // Same settings as for general notifications: mute-all returns without posting, and a
            // bad vibration value or time window throws into the catch below.
            boolean muteNotificationAll = sharedPreferences.getBoolean("muteNotificationAll", false);
            if (muteNotificationAll) {
                return;
            }
            boolean muteNotificationTone = sharedPreferences.getBoolean("muteNotificationTone", false);
            String vibrateNotification = sharedPreferences.getString("vibrateNotification", "500");
            boolean showNotificationInBetweenTimeOnly = sharedPreferences.getBoolean("showNotificationInBetweenTimeOnly", false);
            String showNotificationInBetweenTime = sharedPreferences.getString("show_notification_in_between_time", "00:00-23:59");


            int vibrateNotificationMilliSeconds = Integer.parseInt(vibrateNotification);
            boolean isPresent = false;

            if (showNotificationInBetweenTimeOnly) {
                String[] time = showNotificationInBetweenTime.split("-");
                String mDate;
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                mDate = dateFormat.format(new Date());
                isPresent = isTimeBetweenTwoTime(time[0], time[1], mDate);
            }

            // Posted only when the window option is off or the current minute is inside the
            // window; otherwise no alert is shown.
            if ((showNotificationInBetweenTimeOnly == false) || (showNotificationInBetweenTimeOnly == true && isPresent)) {

                NotificationCompat.Builder builder = new NotificationCompat.Builder(
                        TwigMeGcmListenerService.this);
                builder.setContentTitle(getResources().getString(
                        R.string.app_name));
                builder.setSmallIcon(R.mipmap.ic_notification);
                builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                        R.mipmap.ic_notification));

                builder.setStyle(inboxStyle);
                builder.setGroup(GROUP_KEY_MESSAGES);
                builder.setGroupSummary(true);


                //Notification-General settings-Starts//

                if (!muteNotificationTone) {

                    String notificationTone = sharedPreferences.getString("notificationTone", "DEFAULT_SOUND");
                    if (notificationTone.equals("DEFAULT_SOUND")) {
                        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        builder.setSound(alarmSound);
                    } else {
                        String ringtoneUri = sharedPreferences.getString("notificationTone", "DEFAULT_SOUND");
                        builder.setSound(Uri.parse(ringtoneUri));
                    }

                }

                if ((vibrateNotificationMilliSeconds != 0)) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator.hasVibrator()) {
                        builder.setVibrate(new long[]{200, vibrateNotificationMilliSeconds, 200, vibrateNotificationMilliSeconds});

                    }
                }


                //Notification-General settings-Ends//

                builder.setContentIntent(resultPendingIntent);
                builder.setAutoCancel(true);
                builder.setContentText(summary);


                Notification notification = builder.build();

                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Fixed id 1 makes each post replace the previous chat summary, so the shown list
                // reflects the latest unread state.
                mNotifyMgr.notify(1, notification);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Decides whether currentTime lies between initialTime (inclusive) and finalTime (exclusive),
     * including windows that cross midnight. All three are parsed as HH:mm on the same base day,
     * and the shifts below move some of them to the next day so one comparison on a continuous
     * timeline works.
     */
    public boolean isTimeBetweenTwoTime(String initialTime, String finalTime,
                                        String currentTime) throws ParseException {
        // Accepts only two-digit hours 00–23 and minutes 00–59, such as "07:30" but not "7:30" or
        // "24:00"; anything else throws IllegalArgumentException before parsing.
        String reg = "^([0-1][0-9]|2[0-3]):([0-5][0-9])$";
        if (!initialTime.matches(reg) || !finalTime.matches(reg)
                || !currentTime.matches(reg)) {
            throw new IllegalArgumentException(
                    "Not a valid time, expecting HH:MM:SS format");
        }

        SimpleDateFormat simpleDateFormat;
        simpleDateFormat = new SimpleDateFormat("HH:mm");

        Date inTime = simpleDateFormat.parse(initialTime);
        Calendar inCalendar = Calendar.getInstance();
        inCalendar.setTime(inTime);

        Date checkTime = simpleDateFormat.parse(currentTime);
        Calendar checkCalendar = Calendar.getInstance();
        checkCalendar.setTime(checkTime);

        Date finTime = simpleDateFormat.parse(finalTime);
        Calendar finCalendar = Calendar.getInstance();
        finCalendar.setTime(finTime);

        // Overnight window 22:00-06:00 at 03:00: the check time is before 06:00, so it moves to
        // the next day, and the start stays. Next-day 03:00 is not before 22:00 and is after
        // 06:00, so the end also moves, and 03:00 is before next-day 06:00: true. At 12:00 nothing
        // moves, and 12:00 is before 22:00: false.
        if (checkTime.compareTo(finTime) < 0) {
            checkCalendar.add(Calendar.DATE, 1);
            checkTime = checkCalendar.getTime();
        }
        // Same-day window 00:00-23:59 at 10:00: the check time and the start both move a day. The
        // check is not before the start but is after the unshifted end, so the end moves too, and
        // 10:00 is before it: true. At 23:59 only the start moves, so the check falls before it:
        // false.
        if (inTime.compareTo(finTime) < 0) {
            inCalendar.add(Calendar.DATE, 1);
            inTime = inCalendar.getTime();
        }

        if (checkTime.before(inTime)) {
            return false;
        } else {
            if (checkTime.after(finTime)) {
                finCalendar.add(Calendar.DATE, 1);
                finTime = finCalendar.getTime();
            }
            // Equal start and end exclude only that exact minute; for example, 08:00-08:00 gives
            // false at 08:00 and true at any other minute.
            if (checkTime.before(finTime)) {
                return true;
            } else {
                return false;
            }
        }
    }


}
