/*
 * Shows the user's chat rooms from the local message database in a RecyclerView, newest first, and
 * keeps that list current. room_list is the shared state: fetchrooms loads it and builds a fresh
 * adapter, and fetchsearchrooms refills it with search hits. A local broadcast receiver and the
 * result returned by the chat screen each patch single rooms and re-sort the list. Touches go
 * through a gesture detector: a tap opens the room's chat, and a long press starts a contextual
 * action mode. In that mode taps toggle selection, and the delete action removes the selected
 * conversations from the database and the list. fetchrooms must run before any search or update,
 * because those methods use room_list and chatRoomsAdapter.
 */
package me.twig.twigme.activities;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.adapters.ChatRoomsAdapter;
import me.twig.twigme.helpers.MessageDatabaseHelper;
import me.twig.twigme.helpers.SimpleDividerItemDecoration;
import me.twig.twigme.models.ChatRoomModel;
import me.twig.twigme.models.MessageModel;
import me.twig.twigme.models.UserModel;
import me.twig.twigme.util.Utils;

public class ContactActivity extends BaseActivity implements RecyclerView.OnItemTouchListener,View.OnClickListener,ActionMode.Callback {

    Toolbar toolbar;
    View Myview;
    GestureDetectorCompat gestureDetector;
    /**
     * Set by a long press and cleared when the action mode ends or a delete completes; while it is
     * true, a single tap toggles selection instead of opening the chat.
     */
    boolean longPressFlag = false;
    ChatRoomsAdapter chatRoomsAdapter;
    ActionMode actionMode;
    RecyclerView rv;
    ImageView del;
    TextView toolbarTitle;
    /**
     * Last contact id looked up: handlePushNotification writes it from the pushed user, and
     * onClick writes it from the database by room name.
     */
    long contact_id;
    /**
     * Rooms shown by the list, sorted newest first by sortRoomList after each full load or update.
     */
    ArrayList<ChatRoomModel> room_list;
    ListView lv;
    private SimpleDividerItemDecoration dividerDecoration;
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    public static final String PREFS_AUTH = "AuthDetails";


    /**
     * Reloads the rooms before handling the search intent. The new intent is stored with
     * setIntent, so later getIntent() calls return it as well.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        fetchrooms();
        handleIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        // get a reference to the RecyclerView object
        rv = (RecyclerView) findViewById(R.id.recycler_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.twigMeChat));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        del = (ImageView) findViewById(R.id.toolbar_delete);


        /**
         * Updates the room list when a push changes a conversation's
         * last message or unread count.
         * */
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // last message / unread count update received
                if (intent.getAction().equals("push_message_notification_last_message_unread_update")) {
                      // The broadcast must carry serializable "message" and "user" extras, which
                      // handlePushNotification reads.
                      handlePushNotification(intent);
                }
            }
        };
        // Registered here and unregistered in onDestroy, so updates are received only while this
        // activity exists.
        LocalBroadcastManager.getInstance(ContactActivity.this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("push_message_notification_last_message_unread_update"));

        // Loads the list and adapter before handleIntent, because a search intent clears room_list
        // and notifies chatRoomsAdapter, and fetchrooms creates both.
        fetchrooms();
        handleIntent(getIntent());
        rv.addOnItemTouchListener(ContactActivity.this);  // To recognize taps and long_press on screen
        gestureDetector = new GestureDetectorCompat(ContactActivity.this, new RecyclerViewDemoOnGestureListener());

    }

    /**
     * Re-reads the pushed contact's rooms from the database and copies their last message, unread
     * count and timestamp onto the rooms in room_list that have the same email. A room with no
     * match keeps its values, and nothing is added for a room not already in the list. The list is
     * then re-sorted, so an updated room can move up.
     */
    private void handlePushNotification(Intent intent) {
        MessageModel message = (MessageModel) intent.getSerializableExtra("message");
        UserModel user = (UserModel) intent.getSerializableExtra("user");
        String contact_name = user.getName();
        String email = user.getEmail();

        contact_id = user.getId();
        MessageDatabaseHelper messageDatabaseHelper = new MessageDatabaseHelper(ContactActivity.this);
        messageDatabaseHelper.open();

        ArrayList<ChatRoomModel> updated_room_list;
        updated_room_list = messageDatabaseHelper.get_unread_count(contact_id,contact_name,email);
        messageDatabaseHelper.close();
        ChatRoomModel update_room_temp,list_room_temp;
        for(int i =0;i<room_list.size();i++) {
            list_room_temp = room_list.get(i);
            for(int j =0;j<updated_room_list.size();j++){
                update_room_temp = updated_room_list.get(j);
                if(list_room_temp.getEmail().equals(update_room_temp.getEmail()) ) {
                    list_room_temp.setLastMessage(update_room_temp.getLastMessage());
                    list_room_temp.setUnreadCount(update_room_temp.getUnreadCount());
                    list_room_temp.setTimestamp(update_room_temp.getTimestamp());
                    // Removing and re-adding the same object at index i leaves the order
                    // unchanged; the break stops at the first matching update.
                    room_list.remove(i);
                    room_list.add(i, list_room_temp);
                    break;
                }
            }
        }
        this.sortRoomList();
        chatRoomsAdapter.notifyDataSetChanged();
    }
    /**
     * Sorts room_list in place, newest first, by comparing rhs to lhs, which reverses compareTo's
     * order. A room with a null timestamp compares equal to every other room, so it gets no
     * ordering against them.
     */
    private void sortRoomList (){
        Collections.sort(room_list, new Comparator<ChatRoomModel>() {
            @Override
            public int compare(ChatRoomModel lhs, ChatRoomModel rhs) {
                if (lhs.getTimestamp() == null || rhs.getTimestamp() == null)
                    return 0;
                else
                    return rhs.getTimestamp().compareTo(lhs.getTimestamp());
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Selection is cleared here only when no action mode is open; an open mode clears it in
        // onDestroyActionMode.
        if(actionMode == null)
            chatRoomsAdapter.clearSelection();
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {

            case android.R.id.home:
                // The up arrow behaves like the back button, including its slide animation.
                onBackPressed();
                break;

            case R.id.action_me:
                showIdentity();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Actions");
        menu.add(0, v.getId(), 0, "Delete");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only shows a toast; every item returns true, which marks the selection as handled.
        if(item.getTitle()=="Delete"){
            Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
        }
        else{
            return true;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A non-null result with request code 2 comes from the chat opened in onClick and carries
        // the room's id, name, last message and that message's timestamp. A null result detaches
        // the adapter, so the list shows nothing.
        if (result != null) {
            switch (requestCode) {
                case 2:
                    long contactid;
                    String chat_room_name;
                    String last_msg1, last_msg_timestamp;
                    // The id defaults to 0 when missing and is compared as text, so contact id 42
                    // matches a room whose getId() is "42".
                    contactid = result.getLongExtra("Contactid", 0);
                    chat_room_name = result.getStringExtra("Chatroomname");
                    last_msg1 = result.getStringExtra("Lastmessage");
                    last_msg_timestamp = result.getStringExtra("Lastmessagetimestamp");
                    for (ChatRoomModel r : room_list) {
                        if (r.getId().equals(String.valueOf(contactid))) {
                            int index = room_list.indexOf(r);
                            ChatRoomModel room = r;
                            room.setLastMessage(last_msg1);
                            // Coming back from the chat marks the room as read.
                            room.setUnreadCount(0);
                            room.setTimestamp(last_msg_timestamp);
                            room.setName(chat_room_name);
                            room_list.remove(index);
                            room_list.add(index, room);
                            break;
                        }
                    }
                    // Re-sorting moves the room to the top when its new timestamp is the newest.
                    sortRoomList();
                    chatRoomsAdapter.notifyDataSetChanged();
                    break;
                case 0:
                    break;
                case 1:
                    break;
            }
        } else
            rv.setAdapter(null);
    }

    /**
     * Builds a new list and a new adapter each call. The divider decoration is added only on
     * the first call.
     */
    public void fetchrooms() {
        String authPrefs;
        // The stored user name selects whose rooms are loaded; it may be null.
        authPrefs = me.twig.twigme.util.StoredData.get(this, "uname");
        if(authPrefs == null)
            authPrefs = null;
        MessageDatabaseHelper messageDatabaseHelper = new MessageDatabaseHelper(ContactActivity.this);
        messageDatabaseHelper.open();
        room_list = messageDatabaseHelper.get_room_list1(authPrefs);
        messageDatabaseHelper.close();
        sortRoomList();
        // create an Object for Adapter
        chatRoomsAdapter = new ChatRoomsAdapter(ContactActivity.this, room_list);
        // set the adapter object to the Recyclerview
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // fetchrooms runs again on every new intent, and adding the decoration a second time would
        // draw each divider twice.
        if (dividerDecoration == null) {
            dividerDecoration = new SimpleDividerItemDecoration(getApplicationContext());
            rv.addItemDecoration(dividerDecoration);
        }
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setLayoutManager(llm);
        rv.setAdapter(chatRoomsAdapter);


    }

    @Override
    public void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onDestroy();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The map view action from the shared menu has no use here, so it is hidden.
        menu.findItem(R.id.action_map_view).setVisible(false);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Ties the SearchView to this activity's searchable configuration, so a submitted query is
        // sent as an ACTION_SEARCH intent, which handleIntent processes.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        return true;
    }

    private void handleIntent(Intent intent) {

        // Intents with any other action are ignored, which leaves the full list from fetchrooms in
        // place.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (query != null) {
                fetchsearchrooms(query);
            } else
                Toast.makeText(this, getResources().getString(R.string.enterValidSearchString), Toast.LENGTH_SHORT).show();
        }
    }


    public void showIdentity() {

        Intent i = new Intent(this, ShowIdentityActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Replaces the contents of room_list in place so the current adapter, which holds the same
     * list, sees the results. With no results the list is left empty.
     */
    public void fetchsearchrooms(String que) {
        String authPrefs;
        authPrefs = me.twig.twigme.util.StoredData.get(this, "uname");
        if(authPrefs == null)
            authPrefs = null;
        MessageDatabaseHelper messageDatabaseHelper = new MessageDatabaseHelper(ContactActivity.this);
        messageDatabaseHelper.open();
        ArrayList<ChatRoomModel> search_room_list = new ArrayList<ChatRoomModel>();
        // The helper's result replaces the empty list created on the line above.
        search_room_list = messageDatabaseHelper.get_search_room_list(authPrefs, que);
        messageDatabaseHelper.close();
        room_list.clear();
        // Each hit is copied field by field into a new ChatRoomModel before it is added.
        if (!search_room_list.isEmpty()) {
            for (int i = 0; i < search_room_list.size(); i++) {
                ChatRoomModel chat_room = new ChatRoomModel();
                chat_room.setId(search_room_list.get(i).getId());
                chat_room.setName(search_room_list.get(i).getName());
                chat_room.setLastMessage(search_room_list.get(i).getLastMessage());
                chat_room.setUnreadCount(search_room_list.get(i).getUnreadCount());
                chat_room.setImage_profile(search_room_list.get(i).getImage_profile());
                chat_room.setTimestamp(search_room_list.get(i).getTimestamp());
                chat_room.setEmail(search_room_list.get(i).getEmail());

                room_list.add(chat_room);
            }
        } else
            Toast.makeText(this, getResources().getString(R.string.no_results), Toast.LENGTH_SHORT).show();
        chatRoomsAdapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
        // This is the tapped row's layout position; if it falls outside the list, room_list.get
        // throws, the catch logs the error and no chat opens.
        int item = rv.getChildLayoutPosition(v);
        try{
            ChatRoomModel chat_room=room_list.get(item);
            MessageDatabaseHelper messageDatabaseHelper = new MessageDatabaseHelper(ContactActivity.this);
            messageDatabaseHelper.open();
            String room_message_list_name = chat_room.getName();
            contact_id = messageDatabaseHelper.get_contact_id_from_name(room_message_list_name);
            messageDatabaseHelper.close();
            Intent intent = new Intent(this, MessageActivity.class);
            // The room id must be a numeric string for Long.parseLong; otherwise the exception is
            // caught below and no chat opens.
            intent.putExtra("Contact ID", Long.parseLong(chat_room.getId()));
            intent.putExtra("Chat Room Name",chat_room.getName());
            intent.putExtra("emailfrom", chat_room.getEmail());
            // Request code 2 sends the chat's returned result to the case 2 branch of
            // onActivityResult.
            startActivityForResult(intent, 2);

            NotificationManager nm = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // Cancels the notification posted with id 1.
            nm.cancel(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (actionMode != null) {
            myToggleSelection(item);

        }
    }

    /**
     * Turns the raw touch events forwarded by onInterceptTouchEvent into taps and long presses on
     * the row under the finger.
     */
    private class RecyclerViewDemoOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        public boolean onSingleTapConfirmed(MotionEvent e) {
            // findChildViewUnder returns null when the touch misses every row.
            Myview = rv.findChildViewUnder(e.getX(), e.getY());

            if (!longPressFlag)
                onClick(Myview);

            else {
                // -1 means no row is under the tap, so nothing is toggled.
                int idx = rv.getChildLayoutPosition(Myview);
                if (idx != -1) {
                    myToggleSelection(idx);
                }
            }
            return super.onSingleTapConfirmed(e);
        }

        public void onLongPress(MotionEvent e) {
            Myview = rv.findChildViewUnder(e.getX(), e.getY());
            // Only one action mode is started; a long press while a mode is open does nothing.
            if (actionMode != null) {
                return;
            }

            // Start the CAB with this activity as its ActionMode.Callback
            actionMode = startActionMode(ContactActivity.this);
            int idx = rv.getChildLayoutPosition(Myview);
            // From here on, single taps select rows instead of opening chats, until
            // onDestroyActionMode or a finished delete clears the flag.
            longPressFlag = true;
            if (idx != -1) {
                myToggleSelection(idx);
            }

            super.onLongPress(e);
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean arg0) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        // Every event goes to the gesture detector; returning false lets the RecyclerView keep
        // handling scrolls, so this listener never takes over the gesture.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {


    }

    /**
     * Toggles one row in the adapter and keeps the action mode in step. When the count drops to 0,
     * the mode is finished, and onDestroyActionMode then resets the long-press state. Otherwise
     * the title shows the count; for example, 3 selected rows give chat_message_selected_count
     * formatted with 3.
     */
    private void myToggleSelection(int idx) {

        chatRoomsAdapter.toggleSelection(idx);
        int count = chatRoomsAdapter.getSelectedItemCount();

        if (count <= 0) {

            if (actionMode != null) {
                actionMode.finish();
            }
        } else {

            String title = getString(R.string.chat_message_selected_count, count);
            if (actionMode != null) {
                actionMode.setTitle(title);
            }

        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The chat-message menu is reused with its copy item hidden, which leaves delete as the
        // action handled in onActionItemClicked.
        mode.getMenuInflater().inflate(R.menu.menu_chat_message, menu);
        MenuItem copy = menu.findItem(R.id.menu_chat_message_copy);
        copy.setVisible(false);
        Utils.tintMenuIcon(getApplicationContext(), copy, R.color.longPressMenuColor);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework that the menu was not changed.
        return false;
    }


    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {


        switch (item.getItemId()) {

            case R.id.menu_chat_message_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this);
                // The prompt places the selected count between the delete and conversations
                // strings, for example delete + 2 + conversations.
                builder.setMessage(getApplicationContext().getResources().getString(R.string.delete)+chatRoomsAdapter.getSelectedItemCount()+
                        getApplicationContext().getResources().getString(R.string.conversations) );
                builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                List<Integer> selectedItemPositions;
                                int currentPosition;
                                selectedItemPositions = chatRoomsAdapter.getSelectedItems();
                                MessageDatabaseHelper messageDatabaseHelper1 = new MessageDatabaseHelper(getApplicationContext());
                                messageDatabaseHelper1.open();
                                // Walks the selected positions from the end of that list; when
                                // they are in ascending order, later rows are removed first, so
                                // the earlier positions still point at the same rows.
                                for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
                                    currentPosition = selectedItemPositions.get(i);
                                    // Rooms are read by position, and their ids must be numeric
                                    // strings for Integer.parseInt; both the conversation and its
                                    // messages are deleted.
                                    ChatRoomModel chat_room_temp = room_list.get(currentPosition);
                                    messageDatabaseHelper1.delete_conversation(Integer.parseInt(chat_room_temp.getId()));
                                    messageDatabaseHelper1.delete_room_messages(Integer.parseInt(chat_room_temp.getId()));
                                    // Removes the deleted room itself from the list.
                                    for(int j=0;j<room_list.size();j++){
                                        ChatRoomModel r =room_list.get(j);
                                        // Matched by identity, so exactly the object just deleted
                                        // leaves the list, even if another room has equal fields.
                                        if(r == chat_room_temp){
                                            room_list.remove(j);
                                            chatRoomsAdapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                }
                                dialog.dismiss();
                                chatRoomsAdapter.notifyDataSetChanged();
                                chatRoomsAdapter.clearSelection();
                                if (mode != null) {
                                    // Finishing the mode runs onDestroyActionMode, which clears
                                    // the selection and the flag again.
                                    mode.finish();
                                }
                                messageDatabaseHelper1.close();
                                longPressFlag = false;
                            }
                        });
                builder.setNegativeButton(getApplicationContext().getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            // Cancelling keeps every room and only ends selection mode.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                chatRoomsAdapter.clearSelection();

                                if (mode != null) {

                                    mode.finish();
                                }
                            }
                        });

                builder.create();
                builder.show();
                return true;

            default:
                return false;

        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Resets all selection state, so the next long press starts a new mode and taps open chats
        // again.
        toolbar.setVisibility(View.VISIBLE);
        actionMode = null;
        longPressFlag = false;
        chatRoomsAdapter.clearSelection();

    }
}
