/*
 * Shows locally stored notifications in one of two modes picked by the "groupType" argument:
 * grouped cards in an expanding list, or a flat list with multi-select. onCreateView binds the
 * views and reads the arguments, then initView loads rows from NotificationDatabaseHelper and
 * either shows the empty state or hands off to createItems (grouped) or initAllNotificationView
 * (flat). Tapping an entry marks it read in the database, then either asks MainActivity to load
 * the entry's url and method or starts MainActivity with them as extras. In the flat list, a long
 * press opens an action mode that marks selected rows read or deletes them after a confirmation
 * dialog. The notifications list, arrBadge and actionMode are shared between these paths and their
 * listeners.
 */
package me.twig.twigme.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Set;

import me.twig.libs.expandingview.ExpandingItem;
import me.twig.libs.expandingview.ExpandingList;
import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.activities.NotificationsActivity;
import me.twig.twigme.adapters.NotificationAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.helpers.NotificationDatabaseHelper;
import me.twig.twigme.interfaces.FragmentLifecycle;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.NotificationModel;
import me.twig.twigme.util.Utils;

/**
 * Implements FragmentLifecycle so a host can signal pause and resume; both callbacks here only
 * log.
 */
public class CardNotificationsGroupFragment extends Fragment implements FragmentLifecycle {

    View rootView;
    ExpandingList mExpandingList;
    RelativeLayout relLayList;
    ListView lv;
    /**
     * Replaced by every initView call and after each flat-list tap, so listeners must read the
     * field at tap time rather than hold an old copy.
     */
    ArrayList<NotificationModel> notifications = new ArrayList<NotificationModel>();
    NotificationAdapter notificationAdapter;
    Context context;
    private Activity parentActivity;
    NestedScrollView nestedScrollViewNoResultFound;
    LinearLayout layNoResultFound;
    /**
     * Badge views for the grouped cards, appended in creation order, so entry i belongs to the
     * i-th created card; the child click handler indexes into it.
     */
    private ArrayList<View> arrBadge = new ArrayList<>();

    private TextView no_results_pri_text, no_results_sec_text;

    /**
     * Returns a fragment with no arguments, so groupType and orgZviceID keep their defaults unless
     * arguments are set before onCreateView.
     */
    public static CardNotificationsGroupFragment createInstance() {
        return new CardNotificationsGroupFragment();
    }

    /**
     * True selects the grouped cards and false the flat list; the default comes from Constants and
     * is overridden by the "groupType" argument.
     */
    public boolean groupType = Constants.IS_GROUP_TYPE_NOTIFICATIONS;
    /**
     * Passed to getGroupNotificationList to pick which groups to load; stays null when no
     * arguments were set.
     */
    public String orgZviceID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_notifications_group_cards, container, false);

        // Cached here so the click, dialog and action-mode callbacks below can use them without
        // calling back into the fragment.
        context = getContext();
        parentActivity = getActivity();

        nestedScrollViewNoResultFound = (NestedScrollView) rootView.findViewById(R.id.nestedScrollViewNoResultFound);
        mExpandingList = (ExpandingList) rootView.findViewById(R.id.expanding_list_main);
        relLayList = (RelativeLayout) rootView.findViewById(R.id.relLayList);
        lv = (ListView) rootView.findViewById(R.id.list);
        layNoResultFound = (LinearLayout) rootView.findViewById(R.id.layNoResultFound);
        no_results_pri_text = (TextView) rootView.findViewById(R.id.no_results_pri_text);
        no_results_sec_text = (TextView) rootView.findViewById(R.id.no_results_sec_text);

        // Read before initView because initView branches on groupType and queries by orgZviceID.
        Bundle args = getArguments();
        if (args != null) {
            groupType = args.getBoolean("groupType", Constants.IS_GROUP_TYPE_NOTIFICATIONS);
            orgZviceID = args.getString("orgZviceID");
        }

        initView();

        return rootView;
    }

    /**
     * Sums the per-entry unread counts of the loaded list, e.g. groups with 2, 0 and 5 unread give
     * 7; an empty list gives 0.
     */
    public int getTotalCurrUnreadCount(){
        int totalCount = 0;
        for (int i = 0; i < notifications.size(); i++){
            totalCount += notifications.get(i).getNotificationUnreadCount();
        }
        return totalCount;
    }

    public void initView() {

        // With no context, for example before the fragment is attached, nothing is loaded and the
        // views stay as inflated.
        if (null != context) {
            // Resets the empty-state block to hidden with its default texts, so a reload that
            // finds data does not leave an old empty message showing.
            noResultFoundVisibility(false, null, null);
            if (groupType) {

                NotificationDatabaseHelper dbhelper = new NotificationDatabaseHelper(context);
                dbhelper.open();
                // Each helper is opened, queried and closed in turn, so no database connection
                // stays open between calls.
                notifications = dbhelper.getGroupNotificationList(orgZviceID);
                dbhelper.close();

                // An empty result shows the empty-state block and hides all three list containers,
                // whichever mode was shown last.
                if (notifications.size() == 0) {
                    noResultFoundVisibility(true, null, null);
                    mExpandingList.setVisibility(View.GONE);
                    relLayList.setVisibility(View.GONE);
                    lv.setVisibility(View.GONE);

                } else {
                    mExpandingList.setVisibility(View.VISIBLE);

                    // Clearing the old cards and arrBadge together keeps each badge index matched
                    // to its card when initView runs again; otherwise a reload would duplicate
                    // cards and shift indexes.
                    mExpandingList.removeAllViews();
                    arrBadge.clear();

                    createItems();
                }

            } else {

                // The flat list turns off the host's swipe-to-refresh, and under MainActivity it
                // also collapses the toolbar.
                if (parentActivity instanceof MainActivity) {

                    ((MainActivity) getActivity()).enableSwipeToRefresh(false);
                    ((MainActivity) getActivity()).expandToolBar(false);

                } else if (parentActivity instanceof NotificationsActivity) {

                    ((NotificationsActivity) getActivity()).enableSwipeToRefresh(false);

                }

                // Only the flat-list path hides this scroll wrapper.
                nestedScrollViewNoResultFound.setVisibility(View.GONE);

                // Loads every notification, not only those of one organisation.
                NotificationDatabaseHelper dbhelper = new NotificationDatabaseHelper(context);
                dbhelper.open();
                notifications = dbhelper.getNotificationList();
                dbhelper.close();

                if (notifications.size() == 0) {

                    noResultFoundVisibility(true, null, null);

                    mExpandingList.setVisibility(View.GONE);
                    relLayList.setVisibility(View.GONE);
                    lv.setVisibility(View.GONE);

                } else {

                    // Shows and wires the flat list; the grouped container is left untouched in
                    // this branch.
                    initAllNotificationView();

                }
            }

            // Runs in both modes after loading, removing the status-bar notification posted with
            // this id.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(2);

        }
    }


    /**
     * Only logs; no state is saved or released on pause.
     */
    @Override
    public void onPauseFragment() {
        Log.e("TwigMe", "CardsGridFragment: onPauseFragment()");
    }

    @Override
    public void onResumeFragment() {
        // Only logs; data is not reloaded on resume, so a refresh needs an explicit initView call.
        Log.e("TwigMe", "CardsGridFragment: onResumeFragment()");
    }

    /**
     * Builds one expanding card per group from the notification_group_root layout. Each card shows
     * an image, an unread badge, a title, a message and a time. A group with children gets one sub
     * item holding its own ListView of child notifications.
     */
    private void createItems() {

        for (int i = 0; i < notifications.size(); ++i) {
            final NotificationModel notification = notifications.get(i);

            // A null item is skipped completely, so no badge is added for that group.
            final ExpandingItem item = mExpandingList.createNewItem(R.layout.notification_group_root);

            if (item != null) {

                ImageView imgLeft = ((ImageView) item.findViewById(R.id.img_left));
                // The image URL is loaded only when it is non-null, non-empty and not the literal
                // text "null"; otherwise the image is cleared.
                if (null != notification.getImgurl() && notification.getImgurl().length() > 0 && !notification.getImgurl().equalsIgnoreCase("null")) {
                    Picasso.with(context).load(notification.getImgurl()).into(imgLeft);
                } else {
                    imgLeft.setImageBitmap(null);
                }

                TextView txtUnreadCount = (TextView) item.findViewById(R.id.badge_notification_unread_count);
                // The badge is stored even when hidden, so groups with zero unread still take up
                // an index in arrBadge.
                arrBadge.add(txtUnreadCount);

                // A zero count hides the badge and empties its text; the child click handler later
                // treats empty text as "already cleared".
                if (notification.getNotificationUnreadCount() != 0) {
                    txtUnreadCount.setVisibility(View.VISIBLE);
                    txtUnreadCount.setText(String.valueOf(notification.getNotificationUnreadCount()));
                } else {
                    txtUnreadCount.setVisibility(View.GONE);
                    txtUnreadCount.setText("");
                }

                String strtitle = "";
                if (notification.getGroupTitle() != null) {
                    // Newlines are turned into <br/> before Html.fromHtml so line breaks survive
                    // the HTML parsing; the title is then reduced to plain text.
                    strtitle = Html.fromHtml(notification.getGroupTitle().replaceAll("(\r\n|\n)", "<br/>")).toString();
                }

                ((TextView) item.findViewById(R.id.txtSubtitle)).setText(Html.fromHtml(notification.getMessage().replaceAll("(\r\n|\n)", "<br/>")));
                ((TextView) item.findViewById(R.id.txtDateTime)).setText(Utils.getTimeStampFromString(notification.getTimestamp()));
                ((TextView) item.findViewById(R.id.txtTitle)).setText(strtitle);

                // Groups without children get no sub item, so the card has nothing to expand and
                // no child click handling.
                final ArrayList<NotificationModel> notificationChilds = notification.getChildren();
                if (notificationChilds.size() > 0) {

                    // Exactly one sub item is created; it holds the whole child list instead of
                    // one sub item per child.
                    item.createSubItems(1);
                    View subItem = item.getSubItemView(0);

                    ListView listView = (ListView) subItem.findViewById(R.id.lstNotifications);
                    final NotificationAdapter notificationChildAdapter = new NotificationAdapter(context, notificationChilds);
                    listView.setAdapter(notificationChildAdapter);

                    // Sub item height covers at most the first three children
                    int totalHeight = 0;
                    // Each child row is measured unconstrained to get its natural height. Row 3 is
                    // measured before the break but not added, so only rows 0 to 2 count. For
                    // example, heights 60, 80, 60 and 80 give 200, and two rows of 70 give 140.
                    for (int j = 0; j < notificationChildAdapter.getCount(); j++) {
                        View mView = notificationChildAdapter.getView(j, null, listView);

                        mView.measure(
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                        if (j >= 3) {
                            break;
                        }

                        totalHeight += mView.getMeasuredHeight();
                    }

                    // Fixing the sub item to that height leaves any further children reachable by
                    // scrolling the inner list.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight);
                    subItem.setLayoutParams(params);

                    // The inner list sits inside a scrolling parent. On touch down the parent is
                    // told not to intercept, so drags scroll the inner list, and on touch up it
                    // may intercept again. The event is passed to the list and then reported as
                    // consumed.
                    listView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // Disallow ScrollView to intercept touch events.
                                    v.getParent().requestDisallowInterceptTouchEvent(true);
                                    break;

                                case MotionEvent.ACTION_UP:
                                    // Allow ScrollView to intercept touch events.
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                            }

                            // Handle ListView touch events.
                            v.onTouchEvent(event);
                            return true;
                        }
                    });

                    // Tapping any child marks every unread child of that group as read, clears the
                    // group's badge, and then opens the tapped child's target.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View parentaView, int position, long parentId) {

                            try {

                                // Taken before the loop below changes the read flags; the url,
                                // method and JSON used for navigation come from this entry.
                                NotificationModel model = notificationChildAdapter.getItem(position);

                                String strIds = "";

                                // Collects the ids of all unread children as a comma-joined string
                                // and flips their read flag in memory, e.g. unread ids 12 and 15
                                // give "12,15,".
                                for (int i = 0; i < notificationChilds.size(); i++) {
                                    if (notificationChilds.get(i).getRead() == 0) {
                                        strIds = strIds.concat(String.valueOf(notificationChilds.get(i).getNotificationId()));
                                        notificationChilds.get(i).setRead(1);
                                        strIds += ",";
                                        notificationChildAdapter.notifyDataSetChanged();
                                    }
                                }

                                // Nothing is written when every child was already read, so the
                                // badge is also left alone.
                                if (strIds.trim().length() != 0) {

                                    // Drops the trailing comma, turning "12,15," into "12,15"
                                    // before the database update.
                                    strIds = strIds.substring(0, strIds.length() - 1);
                                    NotificationDatabaseHelper database = new NotificationDatabaseHelper(context);
                                    database.open();
                                    database.updateEntryNotification(strIds, 1);
                                    database.close();

                                    // The tapped child's row id serves as the group's index in
                                    // both arrBadge and notifications.
                                    TextView txtUnreadCount = (TextView) arrBadge.get(notificationChilds.get(position).getRowId());
                                    String badgeCount = txtUnreadCount.getText().toString();

                                    // Empty badge text means the count was already cleared, so the
                                    // in-memory count is not reset a second time.
                                    if (badgeCount.trim().length() != 0) {

                                        // Resets the group's unread count in memory so
                                        // getTotalCurrUnreadCount reflects the change without a
                                        // reload.
                                        NotificationModel item = notifications.get(notificationChilds.get(position).getRowId());
                                        item.setNotificationUnreadCount(0);
                                        notifications.set(notificationChilds.get(position).getRowId(), item);

                                        txtUnreadCount.setText("");
                                        txtUnreadCount.refreshDrawableState();
                                        txtUnreadCount.setVisibility(View.GONE);

                                    }
                                }

                                // A url or method stored as the text "null" counts as nothing to
                                // open; only a toast is shown, but the read marking above has
                                // already happened.
                                if (model.getUrl().equalsIgnoreCase("null") || model.getMethod().equalsIgnoreCase("null")) {
                                    Utils.showToast(context, context.getResources().getString(R.string.noDataFoundToDisplay));

                                } else {

                                    if (parentActivity instanceof MainActivity) {

                                        // The host's counters are refreshed before navigating,
                                        // either through the top bar or through the per-business
                                        // and global counts, depending on
                                        // Constants.NOTIFICATION_ON_TOP_BAR and on whether an
                                        // organisation is current.
                                        String currentZviceId = ((MainActivity) parentActivity).getCurrentOrgZviceIDFromFragment();
                                        if (null != currentZviceId) {
                                            if (Constants.NOTIFICATION_ON_TOP_BAR) {
                                                ((MainActivity) parentActivity).updateNotificationsOnTopBar(currentZviceId);
                                            } else {
                                                ((MainActivity) parentActivity).updateBusinessNotificationCount(currentZviceId);
                                                ((MainActivity) parentActivity).updateNotificationCount(false);
                                            }
                                        } else {
                                            if (Constants.NOTIFICATION_ON_TOP_BAR) {
                                                ((MainActivity) parentActivity).updateNotificationsOnTopBar(null);
                                            } else {
                                                ((MainActivity) parentActivity).updateNotificationCount(true);
                                            }
                                        }
                                        ((MainActivity) parentActivity).refresh(model.getUrl(), model.getMethod(), model.getJsonData(), false, false);

                                    } else if (parentActivity instanceof NotificationsActivity) {

                                        // Under NotificationsActivity the target is handed to a
                                        // new MainActivity through extras, with login not required
                                        // and REQUEST_NOTIFICATIONS as the result code.
                                        Intent intent = new Intent(parentActivity, MainActivity.class);
                                        intent.putExtra("url", model.getUrl());
                                        intent.putExtra("method", model.getMethod());
                                        intent.putExtra("jsondata", model.getJsonData());
                                        intent.putExtra("loginrequired", false);
                                        startActivityForResult(intent, Constants.REQUEST_NOTIFICATIONS);

                                    }
                                }

                            } catch (Exception e) {
                                // Any exception is printed and swallowed, so a failure part way
                                // through leaves the later steps undone, for example read marking
                                // saved but no navigation.
                                e.printStackTrace();
                            }

                        }
                    });

                }
            }
        }
    }

    /**
     * Shows the flat list of all notifications and wires item taps and long-press multi-selection
     * to the same notifications list and adapter.
     */
    public void initAllNotificationView() {

        relLayList.setVisibility(View.VISIBLE);
        lv.setVisibility(View.VISIBLE);

        // Lets the list raise a context menu as well as the modal selection set up below.
        registerForContextMenu(lv);

        notificationAdapter = new NotificationAdapter(context, notifications);

        lv.setAdapter(notificationAdapter);

        // Modal multiple choice makes a long press start an ActionMode driven by
        // lvMultiChoiceModeListener.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                try {

                    // Positions match the list because the adapter was built from this same list.
                    final NotificationModel model = notifications.get(pos);
                    if (model.getUrl().equalsIgnoreCase("null") || model.getMethod().equalsIgnoreCase("null")) {

                        Utils.showToast(context, context.getResources().getString(R.string.noDataFoundToDisplay));

                    } else {

                        if (parentActivity instanceof MainActivity) {

                            // If the url has a do_not_store_in_history query parameter equal to
                            // "true" (case-insensitive), the group fragment is removed and the
                            // call goes through executeAPI. Any other value, or no such parameter,
                            // falls through to refresh.
                            Uri uri = Uri.parse(model.getUrl());
                            Set<String> args = uri.getQueryParameterNames();
                            boolean isValue = false;
                            for (String arg : args) {
                                if (arg.equalsIgnoreCase("do_not_store_in_history")) {
                                    if (null != uri.getQueryParameter("do_not_store_in_history") && uri.getQueryParameter("do_not_store_in_history").equalsIgnoreCase("true")) {
                                        ((MainActivity) getActivity()).checkAndRemoveNotificationGroupFragment();
                                        ((MainActivity) getActivity()).executeAPI(model.getUrl(), model.getMethod(), model.getJsonData(), null, false, false, false, true);
                                        // Stops the normal refresh below from also loading the
                                        // same url.
                                        isValue = true;
                                        break;
                                    }
                                }
                            }

                            if (!isValue) {

                                // Only POST passes the stored JSON body; other methods refresh
                                // with url and method alone.
                                if (null != model.getMethod() && model.getMethod().equals("POST")) {
                                    ((MainActivity) getActivity()).refresh(model.getUrl(), model.getMethod(), model.getJsonData(), false, false);
                                } else {
                                    ((MainActivity) getActivity()).refresh(model.getUrl(), model.getMethod(), false, false);
                                }
                            }
                        } else if (parentActivity instanceof NotificationsActivity) {

                            // Same hand-off to MainActivity as in the grouped child click, with
                            // REQUEST_NOTIFICATIONS as the result code.
                            Intent intent = new Intent(parentActivity, MainActivity.class);

                            intent.putExtra("url", model.getUrl());
                            intent.putExtra("method", model.getMethod());
                            intent.putExtra("jsondata", model.getJsonData());
                            intent.putExtra("loginrequired", false);

                            startActivityForResult(intent, Constants.REQUEST_NOTIFICATIONS);
                        }
                    }

                    // Runs after whichever branch was taken, including the "null" toast case, so
                    // the tapped notification is always marked read unless an exception came
                    // first.
                    NotificationDatabaseHelper dbhelper = new NotificationDatabaseHelper(context);
                    dbhelper.open();
                    dbhelper.updateEntryNotification(String.valueOf(model.getNotificationId()), 1);
                    dbhelper.close();


                    // The list is reloaded and given a new adapter so the read state shows; the
                    // field is replaced, so later taps and selections use the new rows.
                    NotificationDatabaseHelper dbHelperGet = new NotificationDatabaseHelper(context);
                    dbHelperGet.open();
                    notifications = dbHelperGet.getNotificationList();
                    notificationAdapter = new NotificationAdapter(context, notifications);
                    lv.setAdapter(notificationAdapter);
                    dbHelperGet.close();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        lv.setMultiChoiceModeListener(lvMultiChoiceModeListener);

    }

    /**
     * Shows or hides the empty-state block. A null or blank title or message falls back to the
     * default notification texts, and hiding also restores those defaults.
     */
    private void noResultFoundVisibility(boolean visible, String title, String message) {

        if (visible) {

            layNoResultFound.setVisibility(View.VISIBLE);

            if (null != title && title.trim().length() > 0) {
                no_results_pri_text.setText(title);
            } else {
                no_results_pri_text.setText(getContext().getString(R.string.no_notification_pri_text));
            }

            if (null != message && message.trim().length() > 0) {
                no_results_sec_text.setText(message);
            } else {
                no_results_sec_text.setText(getContext().getString(R.string.no_notification_sec_text));
            }

        } else {

            layNoResultFound.setVisibility(View.GONE);
            no_results_pri_text.setText(getContext().getString(R.string.no_notification_pri_text));
            no_results_sec_text.setText(getContext().getString(R.string.no_notification_sec_text));
        }
    }

    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode; the dialog and action handlers
     * end the mode through it.
     */
    private ActionMode actionMode = null;

    /**
     * Drives the long-press selection. The ListView's checked state and the adapter's own
     * selection set are toggled together, and the adapter's set decides which rows the actions
     * affect.
     */
    private AbsListView.MultiChoiceModeListener lvMultiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, final boolean checked) {
            // The title shows the ListView's checked count, e.g. "3  Selected"; the adapter
            // selection is toggled to mirror the row's new state.
            mode.setTitle(lv.getCheckedItemCount() + "  Selected");
            notificationAdapter.toggleSelection(position);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.action_message_options_mark_as_read: {

                    // Scans the selection for at least one unread row; only then is the
                    // mark-as-read dialog worth showing.
                    boolean isVisible = false;
                    SparseBooleanArray selected = notificationAdapter.getSelectedIds();
                    for (int i = (selected.size() - 1); i >= 0; i--) {
                        if (selected.valueAt(i)) {
                            NotificationModel selecteditem = notificationAdapter.getItem(selected.keyAt(i));
                            if (selecteditem.getRead() == 0) {
                                isVisible = true;
                            }
                        }
                    }

                    // When every selected row is already read, a singular or plural toast is shown
                    // based on the selection size, and the mode ends without a dialog.
                    if (!isVisible) {

                        if (selected.size() > 1) {

                            Utils.showToast(context, context.getResources().getString(R.string.notificationsAlreadyMarkedAsRead));

                        } else {

                            Utils.showToast(context, context.getResources().getString(R.string.notificationAlreadyMarkedAsRead));

                        }
                        actionMode.finish();
                    } else {
                        mark_as("read", 1);
                    }

                    return true;
                }
                case R.id.action_message_options_select_all: {

                    // The adapter selection is cleared first because checking a row in modal mode
                    // reports back through onItemCheckedStateChanged, which toggles it. Starting
                    // empty keeps both selections in step, and the title is then set to the full
                    // row count.
                    int checkedCount = notifications.size();
                    notificationAdapter.removeSelection();
                    for (int i = 0; i < checkedCount; i++) {
                        lv.setItemChecked(i, true);
                    }
                    mode.setTitle(checkedCount + "  Selected");
                    return true;
                }
                case R.id.action_message_options_delete: {

                    // Deletion always goes through the confirmation dialog; the value 1 is not
                    // used on the delete path.
                    mark_as("delete", 1);
                    return true;
                }

            }
            return false;
        }

        // Asks for confirmation, then applies type ("read" or "delete", compared
        // case-insensitively) to the selected rows: the adapter changes first, then one database
        // call with the comma-joined ids. For read, value becomes each row's read flag.
        private void mark_as(final String type, final int value) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.mipmap.ic_action_help);
            builder.setTitle(context.getResources().getString(R.string.confirm));

            if (type.equalsIgnoreCase("READ")) {
                builder.setMessage(context.getResources().getString(R.string.sureMarkReadNotification));
            } else if (type.equalsIgnoreCase("DELETE")) {
                builder.setMessage(context.getResources().getString(R.string.sureMarkDeleteNotification));
            }

            builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    String strIds = "";
                    SparseBooleanArray selected = notificationAdapter.getSelectedIds();
                    // Walking from the highest selected position down means removing or
                    // reinserting a row never shifts a position still to be visited, e.g. with 1
                    // and 4 selected, 4 is handled first and 1 stays in place.
                    for (int i = (selected.size() - 1); i >= 0; i--) {
                        if (selected.valueAt(i)) {
                            NotificationModel selecteditem = notificationAdapter.getItem(selected.keyAt(i));
                            if (type.equalsIgnoreCase("READ")) {
                                if (selecteditem.getRead() == 0) {
                                    selecteditem.setRead(value);
                                    // Removing and reinserting at the same position refreshes that
                                    // row with its new read flag.
                                    notificationAdapter.remove(selecteditem);
                                    notificationAdapter.insert(selecteditem, selected.keyAt(i));
                                    // Only rows that were unread add their ids for a read update;
                                    // already-read rows are left out of the database call.
                                    strIds = strIds.concat(String.valueOf(selecteditem.getNotificationId()));
                                    strIds += ",";
                                }
                            } else if (type.equalsIgnoreCase("DELETE")) {
                                notificationAdapter.remove(selecteditem);
                                strIds = strIds.concat(String.valueOf(selecteditem.getNotificationId()));
                                strIds += ",";
                            }
                        }
                    }

                    // An empty id string means nothing changed, so a toast is shown and no
                    // database call is made.
                    if (!strIds.equalsIgnoreCase("")) {

                        strIds = strIds.substring(0, strIds.length() - 1);

                        if (type.equalsIgnoreCase("READ")) {

                            NotificationDatabaseHelper database = new NotificationDatabaseHelper(context);
                            database.open();
                            database.updateEntryNotificationMarkAsRead(strIds);
                            database.close();

                            // The toast count is the selection size, which includes any selected
                            // rows that were already read.
                            if (selected.size() > 1) {
                                Utils.showToast(context, String.valueOf(selected.size()) + context.getResources().getString(R.string.notificationsMarkedAsRead));
                            } else {
                                Utils.showToast(context, String.valueOf(selected.size()) + context.getResources().getString(R.string.notificationMarkedAsRead));
                            }

                        } else if (type.equalsIgnoreCase("DELETE")) {

                            NotificationDatabaseHelper database = new NotificationDatabaseHelper(context);
                            database.open();
                            database.deleteMultipleEntryNotification(strIds);
                            database.close();

                            if (selected.size() > 1) {
                                Utils.showToast(context, String.valueOf(selected.size()) + context.getResources().getString(R.string.notificationsDeleted));
                            } else {
                                Utils.showToast(context, String.valueOf(selected.size()) + context.getResources().getString(R.string.notificationDeleted));
                            }
                        }

                        // Redraws the list after the removals and reinsertions.
                        notificationAdapter.notifyDataSetChanged();

                        // Under MainActivity the unread counters are updated after the database
                        // change, so the badges match the stored state.
                        if (parentActivity instanceof MainActivity) {
                            if (Constants.NOTIFICATION_ON_TOP_BAR) {
                                ((MainActivity) parentActivity).updateNotificationsOnTopBar(((MainActivity) parentActivity).getCurrentOrgZviceIDFromFragment());
                            } else {
                                ((MainActivity) parentActivity).updateNotificationCount(true);
                            }
                        }

                    } else {
                        Utils.showToast(context, context.getResources().getString(R.string.noDataFroChange));
                    }
                    // Ends the mode in every outcome; onDestroyActionMode then clears the adapter
                    // selection.
                    actionMode.finish();
                }
            });
            // Cancelling also ends the mode, so the selection is dropped rather than kept for
            // another try.
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    actionMode.finish();
                }
            });
            builder.create().show();

        }

        // Inflates the action menu, keeps the mode for later finish calls, and tints the three
        // action icons.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.menu_notification, menu);
            actionMode = mode;

            Utils.tintMenuIcon(context, menu.findItem(R.id.action_message_options_select_all), R.color.longPressMenuColor);
            Utils.tintMenuIcon(context, menu.findItem(R.id.action_message_options_mark_as_read), R.color.longPressMenuColor);
            Utils.tintMenuIcon(context, menu.findItem(R.id.action_message_options_delete), R.color.longPressMenuColor);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Clearing the adapter selection here means the next long press starts with nothing
            // selected.
            notificationAdapter.removeSelection();
            actionMode = null;

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

    };
}
