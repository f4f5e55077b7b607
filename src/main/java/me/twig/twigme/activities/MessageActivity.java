/*
 * Shows one conversation with a contact and lets the user send, copy and delete its messages.
 * onResume loads the messages from the local database into c_list, which backs the adapter.
 * Sending stores a row first, appends it to c_list and then calls the server; the server reply or
 * a local broadcast marks the matching entry as sent. Incoming push messages arrive through a
 * local broadcast receiver registered in onCreate and removed in onDestroy. The CHATSTATE
 * preferences record whether this chat is in front: they are set active on create, resume and
 * rename, and cleared on pause and back.
 */
package me.twig.twigme.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.twig.twigme.R;
import me.twig.twigme.adapters.ChatRoomThreadAdapter;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.MessageModel;
import me.twig.twigme.models.UserModel;
import me.twig.twigme.receivers.ChatMessageAlarmReceiver;
import me.twig.twigme.util.StoredData;
import me.twig.twigme.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own touch listener for the list, its own click handler for list rows, and
 * its own callback for the multi-select action mode, so one object holds all selection state.
 */
public class MessageActivity extends BaseActivity implements RecyclerView.OnItemTouchListener, View.OnClickListener, ActionMode.Callback {

    private RecyclerView rv;
    private Button b1;
    private EditText sourceeT;
    /**
     * Holds the messages on screen. The adapter is built on this list, so changes are shown after
     * notifyDataSetChanged. onResume replaces it with a fresh list read from the database.
     */
    public ArrayList<MessageModel> c_list = new ArrayList<>();
    /**
     * Created in onResume, not onCreate. The send button, push and status handlers use it, so they
     * depend on onResume having run first.
     */
    private ChatRoomThreadAdapter ca;
    String chat_roomname = null;
    /**
     * Written to the CHATSTATE preferences as "active" while this screen is in front and
     * "nonactive" once it leaves.
     */
    String Chat_state = null;
    private UserModel user = new UserModel();
    Picasso picasso;
    String ppUrl;
    String useremail = null;
    /**
     * Database id of the contact, read from the "Contact ID" extra with 0 as the default. Every
     * database lookup on this screen is keyed by it.
     */
    private long contact_id;
    Toolbar toolbar;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private Button delete;
    TextView txt_chat_room_name;
    ImageView pp_iv;
    private ImageView imgEditChatRoomName;
    /**
     * Taken from the "emailfrom" extra and copied into CHATSTATE while the chat is active.
     */
    private String emailfrom=null;
    /**
     * Opens a dialog that validates a new chat room name, saves it to the database and refreshes
     * the title and CHATSTATE.
     */
    private  View.OnClickListener imgEditChatRoomNameOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MessageActivity.this);
            alertDialog.setTitle(getApplicationContext().getResources().getString(R.string.changeName));
            alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.enterNewName));
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok),null);
            alertDialog.setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), null);
            final EditText input = new EditText(MessageActivity.this);
            input.setHint(getApplicationContext().getResources().getString(R.string.typeNewNameHere));

            alertDialog.setView(input);


            // The dialog must be shown before getButton returns the positive button. The button
            // was given a null listener, so replacing its listener here stops a failed validation
            // from closing the dialog.
            AlertDialog alert = alertDialog.create();
            alert.show();
            Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Trimmed before checking, so "  ab " counts as two characters and is
                    // rejected.
                    String chatRoomNewName = input.getText().toString().trim();
                    Long rowID=0L;
                    // Three rules apply in order. Under three characters is refused, a name made
                    // only of digits such as "12345" is refused, and anything else, such as "a1b",
                    // is saved.
                    if(chatRoomNewName.length()<3)
                    {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.minThreeChars),Toast.LENGTH_SHORT).show();
                    }
                    else if(chatRoomNewName.matches("^[0-9]*$"))
                    {
                        Toast.makeText(getApplicationContext(),getApplicationContext().getResources().getString(R.string.onlyNumberAllowed),Toast.LENGTH_SHORT).show();
                    }else{
                        MessageDatabaseHelper helper = new MessageDatabaseHelper(MessageActivity.this);
                        helper.open();
                        rowID =  helper.updateChatRoomName(contact_id,chatRoomNewName);
                        helper.close();
                        // A returned row id of zero or less is treated as a failed update, and the
                        // dialog stays open.
                        if(rowID<=0L)
                        {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.oopsSomethingWentWrong),Toast.LENGTH_SHORT).show();
                        }else{
                            Chat_state="active";
                            SharedPreferences pref1 = getApplicationContext().getSharedPreferences("CHATSTATE", 0); // 0 - for private mode//
                            SharedPreferences.Editor editor1 = pref1.edit();
                            editor1.putString("chat_state", Chat_state);
                            editor1.putString("room_name", chatRoomNewName);
                            editor1.putString("emailfrom", emailfrom);
                            // commit writes synchronously, so the new room name is stored before
                            // the dialog closes.
                            editor1.commit();
                            txt_chat_room_name.setText(chatRoomNewName);
                            chat_roomname = chatRoomNewName;
                            // The dialog is dismissed only on a successful save, because the
                            // positive button's default dismiss was replaced above.
                            alert.dismiss();
                            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.nameChangedSuccessfully),Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);
        // One receiver serves all three registrations below. Only the push and sent-status actions
        // lead to work; any other action falls through both checks.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().equals("push_message_notification")) {

                    handlePushNotification(intent);

                } else if (intent.getAction().equals("message_sent_update_status")) {

                    handleUpdateMessageSentStatus(intent);
                }
            }
        };

        // Each registration adds a filter for the same receiver, so the single unregister in
        // onDestroy removes all three.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("push_message_notification"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("message_sent_update_status"));

        sourceeT = (EditText) findViewById(R.id.message);
        b1 = (Button) findViewById(R.id.btn_send);
        Intent chatR = getIntent();
        contact_id = chatR.getLongExtra("Contact ID", 0);
        chat_roomname = chatR.getStringExtra("Chat Room Name");
        emailfrom = chatR.getStringExtra("emailfrom");
        // Marks this room as the chat in front as soon as the screen is created, before any
        // message is loaded.
        Chat_state = "active";
        SharedPreferences pref1 = getApplicationContext().getSharedPreferences("CHATSTATE", 0); // 0 - for private mode//
        SharedPreferences.Editor editor1 = pref1.edit();
        editor1.putString("chat_state", Chat_state);
        editor1.putString("room_name", chat_roomname);
        editor1.putString("emailfrom", emailfrom);
        editor1.commit();

        // The signed-in user's address is stored under "uname". It becomes the sender of outgoing
        // messages and filters the message query in onResume.
        String userEmail = StoredData.get(MessageActivity.this, "uname");

        if (userEmail != null) {
            useremail = userEmail;
        }

        MessageDatabaseHelper helper = new MessageDatabaseHelper(this);
        helper.open();
        toolbar = (Toolbar) findViewById(R.id.toolbar);


        // The profile picture URL is read from the contact's database row; the picture view is set
        // up only when one is found.
        ppUrl = helper.get_contact_pp(contact_id);
        helper.close();

        if(ppUrl!=null) {
            Picasso picasso = Picasso.with(this);

            pp_iv = (ImageView) findViewById(R.id.pp_iv);

            // Picasso loads the picture asynchronously and scales it to 48 by 48 pixels before
            // putting it into the view.
            picasso.load(ppUrl)
                    .resize(48, 48)
                    .into(pp_iv);

            if (pp_iv != null) {
                pp_iv.setClickable(true);
            }

            pp_iv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String[] urls = {ppUrl};

                    if (!ppUrl.equals("null")) { //check if default user image. if not show the larger image
                        final Intent intent = new Intent(MessageActivity.this, ImageDetailActivity.class);
                        intent.putExtra("urls", urls); //adding the imageUrls array.
                        intent.putExtra("currentUrlIndex", 0); //adding the current url index from the array.
                        MessageActivity.this.startActivity(intent);
                    } else {
                        Toast.makeText(MessageActivity.this, getApplicationContext().getResources().getString(R.string.noResultFound), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        imgEditChatRoomName = (ImageView) findViewById(R.id.imgEditChatRoomName);
        imgEditChatRoomName.setOnClickListener(imgEditChatRoomNameOnClickListener);
        getResources();
        rv = (RecyclerView) findViewById(R.id.recycler_view);
        MessageDatabaseHelper latestmessage = new MessageDatabaseHelper(this);
        latestmessage.open();

        // Loads the contact as a UserModel, whose id marks that contact's messages as read and
        // whose name becomes the toolbar title.
        this.user = latestmessage.get_contact_name(contact_id);
        latestmessage.setAllMessagesAsRead(this.user.getId());
        latestmessage.close();

        setSupportActionBar(toolbar);
        // The toolbar's own title is cleared because the contact name is shown in
        // txt_chat_room_name instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        txt_chat_room_name =(TextView)findViewById((R.id.txt_chat_room_name));
        txt_chat_room_name.setText(this.user.getName());

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                java.util.Date noteTS= new Date();

                final String message = sourceeT.getText().toString();

                // TextUtils.isEmpty rejects only a zero-length string. A message made only of
                // spaces is still sent.
                if (TextUtils.isEmpty(message)) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.enterMessage), Toast.LENGTH_SHORT).show();
                } else {
                    // The input is cleared before the slow work below, so a second tap finds it
                    // empty and does not send the text twice.
                    sourceeT.setText("");

                    // Builds the server-format timestamp in UTC, for example "yyyy-MM-dd HH:mm:ss"
                    // gives a value like 2000-01-31 13:05:09.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd hh:mm a", Locale.getDefault());
                    sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));

                    String currentDateandTimeServer = sdf.format(noteTS); //sending/storing the timestamp always in UTC time. Timestamp is in the server standard
                    String currentDateandTimeClient = sdf.format(noteTS);//sending/storing the timestamp always in UTC time. Timestamp is in the server standard

                    String fromUser = "";
                    String toUser = "";
                    MessageDatabaseHelper helper = new MessageDatabaseHelper(getApplicationContext());
                    helper.open();
                    // The recipient's address comes from the database. The sender is the signed-in
                    // user, or an empty string when none is stored.
                    toUser = helper.get_contact_email(contact_id);
                    String toUserName = helper.get_contact_name_only((int) contact_id);
                    String meEmail = useremail;
                    if (meEmail != null) {
                        fromUser = meEmail;
                    }
                    // The local row is written before the server call. Its row id is the message
                    // id sent to the server and later matched against the server's reply.
                    Long rowId = helper.createEntryMessage(contact_id, message, currentDateandTimeClient, 0, 0, 1, 0, chat_roomname, "0");
                    helper.close();
                    UserModel userNow = new UserModel(user.getId(),user.getName(),user.getEmail(),user.getMeemail());

                    MessageModel msgItem = new MessageModel();
                    msgItem.setSent_flag(0);
                    msgItem.setMessage_sent_status(0);
                    msgItem.setChat_roomname(chat_roomname);
                    msgItem.setMessage(message);
                    // The list shows local time, so the UTC timestamp is converted back using the
                    // same pattern on both sides.
                    msgItem.setCreatedAt(Utils.convertUTCTimeToLocalTime("yyyy-MM-dd HH:mm:ss",
                            "yyyy-MM-dd HH:mm:ss", currentDateandTimeServer));
                    msgItem.setUser(userNow);
                    // Stored as a string of the row id, so the success handler and the status
                    // broadcast can match it by value.
                    msgItem.setId(String.valueOf(rowId));
                    // The message is shown right away with sent status 0, before the server
                    // replies.
                    c_list.add(msgItem);
                    ca.notifyDataSetChanged();

                    // The list stacks from the end, so with one item nothing needs scrolling. With
                    // more, it scrolls to the newest entry at index count minus 1.
                    if(ca.getItemCount() > 1)
                    {
                        rv.getLayoutManager().smoothScrollToPosition(rv, null, ca.getItemCount() - 1);
                    }

                    String messageStr = Utils.convertToUTF8(message);
                    //notify the server to send the message to the recipient
                    TwigmeAPI.notify(MessageActivity.this, rowId, fromUser, toUser, messageStr, 0, currentDateandTimeClient, chat_roomname, new TwigmeAPI.IAPICallback() {
                        @Override
                        public void success(TwigmeAPI.CallResult result) {
                            try {
                                // The reply carries data.messageid, the same row id passed to
                                // notify. It finds the entry both on screen and in the database.
                                JSONObject obj = new JSONObject(result.getResponseText());
                                int messageid = obj.getJSONObject("data").getInt("messageid");

                                int index;
                                // Searches from the newest entry backwards, since the reply is
                                // usually for a recent message. It stops at the first id that
                                // matches.
                                for (index = c_list.size() - 1; index >= 0; index--) {
                                    try {
                                        // Each id is parsed as an integer. An entry whose id does
                                        // not parse is logged and skipped, and the search
                                        // continues.
                                        int message_id = Integer.parseInt(c_list.get(index).getId());
                                        if (messageid == message_id) {
                                            MessageModel msg = c_list.get(index);
                                            msg.setMessage_sent_status(1);
                                            c_list.set(index, msg);
                                            ca.notifyDataSetChanged();
                                            break;
                                        }
                                    } catch (Exception e) {
                                        Log.e("TwigMe", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                                MessageDatabaseHelper helper = new MessageDatabaseHelper(getApplicationContext());
                                helper.open();
                                // The database row is marked sent whether or not the entry was
                                // still on screen, because the list may have been reloaded in the
                                // meantime.
                                helper.updateEntryMessage(messageid,1,1);
                                helper.close();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void failure(TwigmeAPI.CallResult result) {
                            try {
                                JSONObject obj = new JSONObject(result.getResponseText());
                                int messageid = obj.getJSONObject("data").getInt("messageid");
                                MessageDatabaseHelper helper = new MessageDatabaseHelper(getApplicationContext());
                                helper.open();
                                // The row is stored with sent status 0, so the unsent-message
                                // alarm below can retry it.
                                helper.updateEntryMessage(messageid,0,1);
                                helper.close();
                            } catch (JSONException | NullPointerException e) {
                                // no body when the server was not reached; the row stays unsent
                                e.printStackTrace();
                            }
                            // Cancelling before setting leaves a single schedule, repeating at the
                            // interval from the integer resource.
                            ChatMessageAlarmReceiver chatAlarm = new ChatMessageAlarmReceiver();
                            chatAlarm.cancelAlarm(getApplicationContext());
                            chatAlarm.setAlarm(getApplicationContext(), getApplicationContext().getResources().getInteger(R.integer.CHAT_UNSENT_MESSAGE_SERVICE_REPEAT_INTERVAL));
                        }
                    });

                }
            }
        });

        // Row touches pass through onInterceptTouchEvent, which feeds this gesture detector for
        // taps and long presses.
        rv.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(this, new RecyclerViewDemoOnGestureListener());
    }

    private void toggleSelection(int position) {
        ca.toggleSelection(position);
    }

    /**
     * Required by the item touch listener. Touches are never claimed, because
     * onInterceptTouchEvent always returns false.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back to the screen marks this room as the chat in front again, restoring what
        // onPause cleared.
        Chat_state="active";
        SharedPreferences pref1 = getApplicationContext().getSharedPreferences("CHATSTATE", 0); // 0 - for private mode//
        SharedPreferences.Editor editor1 = pref1.edit();
        editor1.putString("chat_state", Chat_state);
        editor1.putString("room_name", chat_roomname);
        editor1.putString("emailfrom", emailfrom);
        editor1.commit();

        // Resets the unsent-message alarm so that exactly one repeating schedule is active while
        // the chat is open.
        ChatMessageAlarmReceiver chatAlarm = new ChatMessageAlarmReceiver();
        chatAlarm.cancelAlarm(this);
        chatAlarm.setAlarm(this, getResources().getInteger(R.integer.CHAT_UNSENT_MESSAGE_SERVICE_REPEAT_INTERVAL));

        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification with id 1 now that the conversation is visible.
        nManager.cancel(1);


        MessageDatabaseHelper ch = new MessageDatabaseHelper(this);
        ch.open();

        // Rebuilds the list from the database on every resume, filtered by contact and signed-in
        // user. Entries changed only in memory are replaced by the stored rows.
        c_list = ch.get_message_by_contact(contact_id, useremail);
        ch.close();


        // A new adapter is created on the new list, because the old adapter still refers to the
        // previous list object.
        ca = new ChatRoomThreadAdapter(this, c_list);
        LinearLayoutManager llm1 = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages at the bottom of the screen when the
        // list is shorter than the view.
        llm1.setStackFromEnd(true);
        rv.setLayoutManager(llm1);

        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(ca);

        if(ca.getItemCount() > 0)
        {
            rv.getLayoutManager().smoothScrollToPosition(rv, null, ca.getItemCount() - 1);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MessageDatabaseHelper helper = new MessageDatabaseHelper(getApplicationContext());
        helper.open();
        if(helper!=null) {
            // Messages that arrived while the chat was open are marked read before leaving.
            helper.setAllMessagesAsRead(this.user.getId());  //set all messages of the contact to read status.
        }
        helper.close();

        // Clears the room name and sender, so no chat counts as in front while this screen is
        // paused.
        Chat_state="nonactive";
        SharedPreferences pref1 = getApplicationContext().getSharedPreferences("CHATSTATE", 0); // 0 - for private mode//
        SharedPreferences.Editor editor1 = pref1.edit();
        editor1.putString("chat_state", Chat_state);
        editor1.putString("room_name","");
        editor1.putString("emailfrom","");
        editor1.commit();
    }

    //Handles new push notification
    private void handlePushNotification(Intent intent) {
        MessageModel rMsg = (MessageModel) intent.getSerializableExtra("message");
        if (rMsg != null && rMsg.getChat_roomname() != null) {
            // Copies the sender into a new UserModel and the fields into a new MessageModel rather
            // than adding the received object itself.
            UserModel userNow = new UserModel(rMsg.getUser().getId(), rMsg.getUser().getName(), rMsg.getUser().getEmail(), rMsg.getUser().getMeemail());
            MessageModel msgItem2 = new MessageModel();
            msgItem2.setChat_roomname(rMsg.getChat_roomname());
            msgItem2.setMessage(rMsg.getMessage());

            msgItem2.setCreatedAt(rMsg.getCreatedAt());
            msgItem2.setSent_flag(rMsg.getSent_flag());
            msgItem2.setMessage_sent_status(rMsg.getMessage_sent_status());
            msgItem2.setUser(userNow);
            c_list.add(msgItem2);
            //sort an array list according to the timestamp.
            Collections.sort(c_list, new Comparator<MessageModel>() {
                @Override
                public int compare(MessageModel p1, MessageModel p2) {
                    if(p1.getCreatedAt()!=null && p2.getCreatedAt()!=null) {
                        return p1.getCreatedAt().compareTo(p2.getCreatedAt());
                    } else {
                        return 0;
                    }
                }
            });
            ca.notifyDataSetChanged();

            if(ca.getItemCount() > 1)
            {
                rv.getLayoutManager().smoothScrollToPosition(rv, null, ca.getItemCount() - 1);
            }
        }
    }

    /**
     * Required by the item touch listener; there is nothing to do when a child asks not to be
     * intercepted.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Builds a context menu with one delete entry whose item id is the pressed view's id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getApplicationContext().getResources().getString(R.string.actions));
        menu.add(0, v.getId(), 0, getApplicationContext().getResources().getString(R.string.delete));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle() == "Delete") {
            Toast.makeText(this, getApplicationContext().getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Sets the slide animation used when this activity closes.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
         // Clears the in-front chat state here as well as in onPause, so it is already cleared
         // when the result reaches the caller.
         Chat_state="nonactive";
        SharedPreferences pref1 = getApplicationContext().getSharedPreferences("CHATSTATE", 0); // 0 - for private mode//
        SharedPreferences.Editor editor1 = pref1.edit();
        editor1.putString("chat_state", Chat_state);
        editor1.putString("room_name","");
        editor1.putString("emailfrom", "");
        editor1.commit();
        Intent returnIntent = new Intent();
        // Returns result code 2 with the contact id, room name and latest message, so the calling
        // screen can refresh its row for this chat.
        returnIntent.putExtra("Contactid", user.getId());


        // With no messages the last message and its time are returned as empty strings. Otherwise
        // they come from the final entry, which is the newest after the sort in the push handler.
        if(c_list.isEmpty()){
            returnIntent.putExtra("Chatroomname", chat_roomname);
            returnIntent.putExtra("Lastmessage", "");
            returnIntent.putExtra("Lastmessagetimestamp", "");
            setResult(2,returnIntent);

            this.finish();
            super.onBackPressed();
        }else{
            returnIntent.putExtra("Chatroomname", chat_roomname);
            returnIntent.putExtra("Lastmessage", c_list.get(c_list.size() - 1).getMessage());
            returnIntent.putExtra("Lastmessagetimestamp", c_list.get(c_list.size()-1).getCreatedAt());
            setResult(2,returnIntent);

            this.finish();
            super.onBackPressed();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The toolbar's up arrow follows the same path as the back button, including the result
        // sent to the caller.
        if (id == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }
    //for action mode, onClick listener
    @Override
    public void onClick(View view) {
        int currentPosition = rv.getChildLayoutPosition(view);

        if (actionMode != null) {
            myToggleSelection(currentPosition);
            return;
        }
    }


    //gesture detector class used to long click
    GestureDetectorCompat gestureDetector;
    /**
     * Non-null only while the multi-select bar is open. onDestroyActionMode sets it back to null.
     */
    ActionMode actionMode;

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);

        return false;
    }

    /**
     * Turns raw touches on the list into row selection. A long press opens the action mode, and
     * later taps add or remove rows.
     */
    private class RecyclerViewDemoOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Finds the row under the tap and passes it to onClick, which toggles it only in
            // action mode.
            View view = rv.findChildViewUnder(e.getX(), e.getY());
            onClick(view);

            return super.onSingleTapConfirmed(e);
        }

        public void onLongPress(MotionEvent e) {
            View view = rv.findChildViewUnder(e.getX(), e.getY());
            // A long press during an open action mode is ignored, so a second bar never starts
            // over the first.
            if (actionMode != null) {
                return;
            }

            // Start the CAB using this activity as the ActionMode.Callback
            actionMode = startActionMode(MessageActivity.this);
            int currentPosition = rv.getChildLayoutPosition(view);
            myToggleSelection(currentPosition);
            super.onLongPress(e);
        }
    }

    //toggles the selection on click event/tap
    private void myToggleSelection(int idx) {
        ca.toggleSelection(idx);
        int count = ca.getSelectedItemCount();

        // When the last selected row is unselected, the count drops to zero and the action mode
        // closes, which in turn clears selections and shows the toolbar.
        if (count <= 0) {
            actionMode.finish();
        } else {
            // The title comes from a string resource formatted with the count, so three selected
            // rows give that text with 3 filled in.
            String msgTxt = getString(R.string.chat_message_selected_count, count);
            actionMode.setTitle(msgTxt);
        }
    }

    /**
     * Handles the action bar's copy and delete buttons. It returns false for any other item so the
     * system can handle it.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_chat_message_copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                List<Integer> selected2 = ca.getSelectedItems();
                String selectedMessages = "";
                // Joins the selected messages in the order the adapter reports them, each followed
                // by the line separator. For example, "hi" and "yo" become "hi", newline, "yo",
                // newline.
                for (int i = 0; i < selected2.size(); i++) {
                    int idx = selected2.get(i);
                    MessageModel msg = c_list.get(idx);
                    String message = msg.getMessage();
                    selectedMessages = selectedMessages.concat(message + System.getProperty("line.separator"));
                }

                // Puts the joined text on the clipboard as plain text labelled "text", replacing
                // what was there.
                ClipData messageOnClipboard = ClipData.newPlainText("text", selectedMessages);
                clipboard.setPrimaryClip(messageOnClipboard);
                Toast.makeText(getApplicationContext(),getApplicationContext().getResources().getString(R.string.textCopied),Toast.LENGTH_SHORT).show();
                mode.finish(); //finish context menu
                break;
            case R.id.menu_chat_message_delete:
                // Deleting asks for confirmation first. The message shows the selected count
                // between the delete and messages strings.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // set dialog message
                alertDialogBuilder
                        .setMessage(getApplicationContext().getResources().getString(R.string.delete) + ca.getSelectedItemCount() + getApplicationContext().getResources().getString(R.string.messages))
                        .setPositiveButton(getApplicationContext().getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                List<Integer> selected = ca.getSelectedItems();
                                // Walks the selection backwards. Entries are removed by object,
                                // not by index, so removals do not shift the entries fetched after
                                // them.
                                for (int i = selected.size() - 1; i >= 0; i--) {
                                    int idx = selected.get(i);
                                    MessageModel msg = c_list.get(idx);

                                    MessageDatabaseHelper helper = new MessageDatabaseHelper(MessageActivity.this);
                                    helper.open();
                                    // Each message is deleted with its own open and close of the
                                    // helper. The stored id is parsed as an integer row id.
                                    int rowsAffected = msg.getId() == null ? -1 : helper.delete_message_by_id(Integer.parseInt(msg.getId()));
                                    helper.close();

                                    // The entry leaves the visible list unless the helper returns
                                    // -1 or the entry has no id. Any other value, including 0,
                                    // counts as done.
                                    if (rowsAffected != -1) {
                                        c_list.remove(msg);
                                    }
                                }
                                // The list is refreshed once, after every selected row has been
                                // handled.
                                ca.notifyDataSetChanged();

                                dialog.dismiss();
                                ca.clearSelection();
                                mode.finish(); //finish context menu
                            }

                        })
                        .setNegativeButton(getApplicationContext().getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling deletes nothing but still clears the selection and
                                // closes the action bar.
                                dialog.dismiss();
                                ca.clearSelection();
                                mode.finish(); //finish context menu
                            }

                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
                break;

            default:
                return false;
        }
        return true;

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_chat_message, menu);
        Utils.tintMenuIcon(getApplicationContext(), menu.findItem(R.id.menu_chat_message_copy), R.color.longPressMenuColor);
        toolbar.setVisibility(View.GONE);
        return true;
    }

    /**
     * Nothing in the menu changes between calls, so false reports that no update was made.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        toolbar.setVisibility(View.VISIBLE);
        actionMode = null;
        ca.clearSelections();
    }
    @Override
    protected void onDestroy() {
        ChatMessageAlarmReceiver chatAlarm = new ChatMessageAlarmReceiver();
        chatAlarm.cancelAlarm(this);
        chatAlarm.setAlarm(this, getResources().getInteger(R.integer.CHAT_UNSENT_MESSAGE_SERVICE_REPEAT_INTERVAL));
        // unregister from the receiver
        LocalBroadcastManager.getInstance(MessageActivity.this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onDestroy();
    }
    /**
     * Marks an entry as sent when a local broadcast reports its message id.
     */
    private void handleUpdateMessageSentStatus(Intent intent) {
        String from = intent.getStringExtra("from");
        String to = intent.getStringExtra("to");
        String messageid = intent.getStringExtra("messageid");

        if (c_list != null) {
            int index = 0;

            for (index = c_list.size() - 1; index >= 0; index--) {
                // Compares the broadcast id with each entry's string id, newest first, and stops
                // after the first match.
                if (messageid.equals(c_list.get(index).getId())) {
                    MessageModel msg = c_list.get(index);
                    msg.setMessage_sent_status(1);
                    c_list.set(index, msg);
                    ca.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

}
