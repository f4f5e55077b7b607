/*
 * Resends chat messages that the local message database still holds as unsent, with one pass on
 * the worker thread for each intent from ChatMessageAlarmReceiver. Each pass first counts pending
 * entries. At zero it cancels the receiver's alarm and stops. Otherwise, when the network status
 * text reports a connection, it loads the unsent messages and posts each valid one through
 * TwigmeAPI.notify. A successful post marks the entry using the message id returned by the server
 * and may broadcast a local sent-status update.
 */
package me.twig.twigme.services.chat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.gcm.NotificationUtils;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.models.MessageModel;
import me.twig.twigme.models.UserModel;
import me.twig.twigme.receivers.ChatMessageAlarmReceiver;
import me.twig.twigme.util.NetworkUtil;
import me.twig.twigme.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUnsentMessageService extends IntentService {
    private String TAG = "ChatService";
    private Context context;
    public ChatUnsentMessageService() {
        super(ChatUnsentMessageService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in a field because ResendChatMessagesFromDB and its success callback read it
        // instead of taking a parameter.
        context = getApplicationContext();

        // Check for messages to send in background
        try {
            MessageDatabaseHelper messageDatabaseHelper = new MessageDatabaseHelper(context);
            messageDatabaseHelper.open();
            // The helper is closed right after counting, so it is not held open during the network
            // work below. Only a count of exactly zero ends the pass early.
            long database_has_unsent_messages = messageDatabaseHelper.getNumberOfSyncEntries();
            messageDatabaseHelper.close();
            if (database_has_unsent_messages == 0) {
                // Cancel the alarm if the database has no unsent messages
                ChatMessageAlarmReceiver chatMessageAlarmReceiver = new ChatMessageAlarmReceiver();
                chatMessageAlarmReceiver.cancelAlarm(getApplicationContext());

                // Stop the service because there is no unsent messages
                stopSelf();
                // Release the wake lock provided by the BroadcastReceiver.
                ChatMessageAlarmReceiver.completeWakefulIntent(intent);
                // Returning here skips the network check, so the wake lock has to be released
                // before the return or this path would leave the device held awake.
                return;
            }
        } catch (Exception e){
            // If opening or counting fails, the exception is only logged and the pass carries on
            // to the network check, so a resend is still attempted.
            e.printStackTrace();
        }
        // Only resend when connected to the internet
        String networkStatus = NetworkUtil.getConnectivityStatusString(context);
        // Only this exact status text blocks resending. Any other text from NetworkUtil is treated
        // as connected.
        if(!networkStatus.equals("Not connected to Internet")){
            // Lets try to start send messages in background from storage
            ResendChatMessagesFromDB();
        }
        // Release the wake lock provided by the BroadcastReceiver.
        ChatMessageAlarmReceiver.completeWakefulIntent(intent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads all unsent messages in one database session, closes it, then sends them one by one. An
     * exception on any message, such as a non-numeric id failing Long.parseLong, is caught below
     * and ends the loop for the messages after it.
     */
    private void ResendChatMessagesFromDB() {
        try {
            MessageDatabaseHelper messageDatabaseHelper = new MessageDatabaseHelper(context);
            messageDatabaseHelper.open();
            ArrayList<MessageModel> unsent_messages_array = messageDatabaseHelper.search_unsent_messages();
            messageDatabaseHelper.close();

            for (int i = 0; i < unsent_messages_array.size(); i++) {
                String fromEmail = unsent_messages_array.get(i).getUser().getMeemail();
                String toEmail=String.valueOf(unsent_messages_array.get(i).getUser().getEmail());
                String message = Utils.convertToUTF8(unsent_messages_array.get(i).getMessage());
                String createdAt=unsent_messages_array.get(i).getCreatedAt();
                String roomName= unsent_messages_array.get(i).getChat_roomname();
                long messageID=Long.parseLong(unsent_messages_array.get(i).getId());
                // A message is skipped, and left as it is in the database, when its id is not
                // positive, its room name is empty, or either address is null or empty. For
                // example, id 0 is never sent.
                if((messageID  > 0) && (!roomName.isEmpty()) && (fromEmail!=null  && !fromEmail.isEmpty()) && (toEmail!=null  && !toEmail.isEmpty())){
                    TwigmeAPI.notify(context, messageID, fromEmail, toEmail, message, 0,createdAt,roomName,
                            new TwigmeAPI.IAPICallback() {
                                @Override
                                public void success(TwigmeAPI.CallResult callResult) {
                                    // The helper used for the search is already closed, so the
                                    // callback opens its own.
                                    MessageDatabaseHelper messageDatabaseHelper = new MessageDatabaseHelper(context);
                                    messageDatabaseHelper.open();
                                    try {
                                        JSONObject response_json = new JSONObject(callResult.getResponseText());
                                        JSONObject data = response_json.getJSONObject("data");
                                        // GET MESSAGEID
                                        long messageID = data.getInt("messageid");
                                        messageDatabaseHelper.updateEntryMessage(messageID, 1, 1);

                                        // Mode 0 is Context.MODE_PRIVATE. With nothing stored,
                                        // chat_state defaults to nonactive and emailfrom to null,
                                        // and equalsIgnoreCase(null) is false, so no update is
                                        // broadcast.
                                        SharedPreferences settings1 = context.getSharedPreferences("CHATSTATE", 0);
                                        String chat_state = settings1.getString("chat_state", "nonactive");
                                        String chat_room_name_current = settings1.getString("room_name", null);
                                        String emailfrom_current = settings1.getString("emailfrom", null);

                                        UserModel notificationUserModel = messageDatabaseHelper.get_user_info_from_message_id(messageID);
                                        if((notificationUserModel.getEmail()!=null && !(notificationUserModel.getEmail().isEmpty()))) {
                                            if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
                                                // The broadcast goes out only when the stored
                                                // chat_state is active and the stored emailfrom
                                                // matches the recipient address of the sent message,
                                                // ignoring case.
                                                if ((chat_state.equals("active")) & (notificationUserModel.getEmail().equalsIgnoreCase(emailfrom_current))) {
                                                    // Receivers of message_sent_update_status get type
                                                    // 2, the server message id as a string, and the
                                                    // sender and recipient addresses.
                                                    Intent resultIntent = new Intent("message_sent_update_status");
                                                    resultIntent.putExtra("type", 2);
                                                    resultIntent.putExtra("messageid", String.valueOf(messageID));
                                                    resultIntent.putExtra("from", notificationUserModel.getMeemail());
                                                    resultIntent.putExtra("to", notificationUserModel.getEmail());
                                                    LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
                                                }
                                            }
                                        }
                                        messageDatabaseHelper.close();
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    } finally {
                                        // The finally block closes the helper on every path,
                                        // including a JSONException from a malformed response.
                                        messageDatabaseHelper.close();
                                    }
                                }
                                // Nothing is written on failure, so the database entry for that
                                // message is left as it was.
                                @Override
                                public void failure(TwigmeAPI.CallResult callResult) {
                                }
                            });
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }
}
