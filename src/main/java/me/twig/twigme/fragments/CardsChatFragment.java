/*
 * Shows one chat thread as a grid of cards, with a message box, an attach button, page menu
 * actions and a contextual action bar for long-pressed cards. The cards JSON in the fragment
 * arguments is parsed by initializeCards into CardModel objects for a CardAdapter. Each parsed
 * response can also set the comments endpoint (url, method, jsonData). sendData and processQueue
 * post to that endpoint and feed the reply back through initializeCards. A typed message first
 * shows as a local placeholder card, which the reply replaces. Push broadcasts for this thread
 * queue comment ids, and each fetch runs only after the one before it succeeds.
 */
package me.twig.twigme.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import me.twig.twigme.R;
import me.twig.twigme.activities.AddMultiAttachment;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.activities.PermissionManagerActivity;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.NotificationDatabaseHelper;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * The fragment is three handlers at once: the RecyclerView's item touch listener, which feeds the
 * gesture detector; the click handler that taps are routed to; and the callback for the contextual
 * action mode that a long press starts.
 */
public class CardsChatFragment extends Fragment implements RecyclerView.OnItemTouchListener, View.OnClickListener, ActionMode.Callback {

    private MenuInflater menuInflater;
    RecyclerView cardsRecyclerView;
    CardAdapter cardAdapter;
    /**
     * Span count of the grid; it is overwritten from the "numColumns" argument and is also copied
     * into every CardModel built here.
     */
    int numColumns = 2;
    /**
     * Copied into each CardModel that initializeCards builds; it comes from the "showActions"
     * argument.
     */
    boolean showActions = true;
    /**
     * Read from the "bgimgurl" argument, used to load the background and passed on to
     * AddMultiAttachment.
     */
    public String bgImgUrl = null;
    /**
     * This and toolBarThemeData are filled from the arguments; in this file they are only stored.
     */
    public String toolbarbgimgurl = null;
    public String toolBarThemeData = null;
    LinearLayout layMainRoot;
    /**
     * Kept in a field because Picasso holds a Target only by a weak reference, so a target held
     * nowhere else could be collected before the bitmap arrives.
     */
    Target backgroundImageTarget;
    private GestureDetectorCompat gestureDetector;
    private ActionMode actionMode;
    /**
     * Adapter position of the card that started the current action mode, or -1 when none.
     * onLongPress sets it before the action mode starts, onCreateActionMode and the copy action
     * read it, and onDestroyActionMode resets it.
     */
    private int currLongPressPos = -1;
    /**
     * Set in onCreateOptionsMenu; generatePageLevelMenu and showScanProgressMenu dereference it,
     * so it must exist before either runs.
     */
    private Menu menu;
    /**
     * Set once the fragment is detached; network callbacks check it before touching views or the
     * menu, since a reply can arrive after the fragment is gone.
     */
    private boolean isCurrentFragmentDetached = false;
    /**
     * Bundle key under which the layout manager's scroll state is saved and restored.
     */
    private static final String BUNDLE_RECYCLER_LAYOUT = "classname.recycler.layout";
    /**
     * Business id from the arguments; pushes are matched against it, case-insensitively, and it is
     * written to shared preferences while the fragment is resumed.
     */
    public String orgZviceID = null;
    /**
     * The comments endpoint from the latest response that carried data.comments. These three
     * fields stay null until such a response is parsed, and a later response without comments
     * leaves them unchanged.
     */
    private String url;
    private String method;
    /**
     * A JSON object text used as the base of every request body; null gives an empty object.
     */
    private String jsonData;
    /**
     * Registered in onCreate and unregistered in onDestroy, so pushes are heard for the whole life
     * of the fragment, not only while it is visible.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private ScrollView msgScrollView;
    /**
     * Comment ids from pushes, boxed as Integer. The head is the id whose fetch is running, so a
     * non-empty queue means a fetch is in progress and new ids only wait.
     */
    private Queue notificationQueue;
    /**
     * Card id of the thread's parent, from the arguments; only pushes naming this id are handled.
     */
    private String pageParentCardId;
    ImageButton btnSend;
    Button btnAttach;
    EditText edtMessage;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu and, below, the inflater are stored before generatePageLevelMenu runs, because
        // that method reads both fields instead of taking them as parameters.
        this.menu = menu;
        super.onCreateOptionsMenu(this.menu, inflater);
        this.menu.clear();
        inflater.inflate(R.menu.menu_main, this.menu);
        menuInflater = inflater;
        // Builds the menu from the cardsJson argument. showScanProgressMenu(false) invalidates the
        // options menu, which makes this method run again, so the page actions are rebuilt after
        // each fetch.
        generatePageLevelMenu(getArguments().getString("cardsJson"));
    }

    /**
     * Rebuilds the whole menu from menu_main: the search, map and "me" items are hidden, the QR
     * item follows a constant, a refresh item is added, and so is a notification item when the
     * constant asks for one. One item is then added for each entry of data.actions in the given
     * JSON. A null json leaves only the fixed items.
     */
    private void generatePageLevelMenu(String json) {
        menu.clear();
        menuInflater.inflate(R.menu.menu_main, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_map_view);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_me);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.action_scan_qr);
        menuItem.setVisible(Constants.SHOW_QR_ON_MENU);

        //Add my custom icons to this menu:

        menuItem = menu.add(getContext().getResources().getString(R.string.refresh));
        menuItem.setIcon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.mipmap.ic_action_refresh));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        Utils.tintMenuIcon(getContext(), menuItem, R.color.longPressMenuColor);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // A null text adds no "Text" key to the body, and local id -1 tells
                // initializeCards that there is no placeholder card to replace. The request just
                // asks for comments newer than the last server card.
                sendData(null, Long.parseLong("-1"));
                return false;
            }
        });

        if (Constants.NOTIFICATION_ON_TOP_BAR == true) {
            ((MainActivity) (getActivity())).setupNotificationOnTopBar(menu, orgZviceID);
        }

        if (json != null) {
            ApiResponseCardListSource fetchedCards =
                    new Gson().fromJson(json, ApiResponseCardListSource.class);
            if (fetchedCards != null && fetchedCards.data != null && fetchedCards.data.actions != null) {
                for (int i = 0; i < fetchedCards.data.actions.size(); i++) {
                    InputWidgetDataSource iwds = fetchedCards.data.actions.get(i);
                    menuItem = menu.add(iwds.title);
                    // Each action item gets its own MenuItemActionsListener that holds that
                    // action's data source.
                    menuItem.setOnMenuItemClickListener(
                            new MenuItemActionsListener(getContext(), getActivity(), fetchedCards.data.actions.get(i)));
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only ever set to true here, so a detached fragment keeps ignoring replies from its
        // earlier requests.
        isCurrentFragmentDetached = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu would not be invoked, and the menu
        // field that later code uses would stay null.
        setHasOptionsMenu(true);

        // Without write permission, storage access is requested through PermissionManagerActivity.
        // It is started from the activity, so the result goes to the activity's onActivityResult,
        // not to this fragment.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            Intent i = new Intent(getActivity(), PermissionManagerActivity.class);
            i.putExtra("permissionNames", new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE});
            i.putExtra("message", getContext().getResources().getString(R.string.writeToStorageAccessRequired));
            i.putExtra("onlyAskPermission", true);
            getActivity().startActivityForResult(i, Constants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter already limits the action; the check here keeps other actions from
                // reaching handlePushNotification if the filter is widened.
                if (intent.getAction().equals("push_chat_card_notification")) {
                    handlePushNotification(intent);
                }
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("push_chat_card_notification"));

        // Created after the receiver is registered; a push arriving before this line would find
        // notificationQueue still null.
        notificationQueue = new LinkedList();
    }

    /**
     * Handles a push for this business and this parent card, matched case-insensitively: it marks
     * the thread read and decides whether a fetch is needed. An id at or below the newest server
     * card is dropped. A missing "comment_id" reads as -1, which getLastCardID (never below 0)
     * always beats. For example, with 120 as the last server id, a push for 118 is ignored. A push
     * for 121 on an empty queue is queued and fetched at once, and a push for 122 during that
     * fetch only waits in the queue.
     */
    private void handlePushNotification(Intent intent) {
        if (intent.getStringExtra("business_id").equalsIgnoreCase(orgZviceID) &&
                intent.getStringExtra("card_id").equalsIgnoreCase(pageParentCardId)) {
            markAsRead(intent.getStringExtra("business_id"), intent.getStringExtra("card_id"));
        } else {
            // Pushes for other threads return here without marking anything read.
            return;
        }
        if (intent.getIntExtra("comment_id", -1) <= getLastCardID()) {
            return;
        } else if (notificationQueue.size() == 0) {
            notificationQueue.offer(Integer.valueOf(intent.getIntExtra("comment_id", -1)));
            processQueue();
        } else {
            notificationQueue.offer(Integer.valueOf(intent.getIntExtra("comment_id", -1)));
        }
    }

    /**
     * Opens a new database helper for each call and closes it right after, so no connection stays
     * open between pushes.
     */
    private void markAsRead(String businessId, String cardId) {
        NotificationDatabaseHelper notificationDatabaseHelper;
        notificationDatabaseHelper = new NotificationDatabaseHelper(getContext());
        notificationDatabaseHelper.open();
        notificationDatabaseHelper.markAsReadGroupNotification(businessId, cardId, 1);
        notificationDatabaseHelper.close();
    }

    /**
     * Scans the adapter from the newest card backwards for a matching card id. It returns false
     * when the adapter is null or empty.
     */
    private boolean checkIfExistingComment(int cardId) {
        if (cardAdapter != null) {
            for (int position = cardAdapter.getItemCount() - 1; position >= 0; position--) {
                if (cardId == cardAdapter.getItem(position).getCardId()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View cardsView = inflater.inflate(R.layout.fragment_chat_cards, container, false);
        // Arguments are read before anything else, because the mark-read call and initializeCards
        // depend on orgZviceID, pageParentCardId, numColumns and showActions.
        Bundle b = getArguments();
        if (b != null) {
            numColumns = b.getInt("numColumns", 2);
            showActions = b.getBoolean("showActions", true);
            orgZviceID = b.getString("orgZviceID");
            pageParentCardId = b.getString("pageParentCardId");
        }
        // The thread is marked read as soon as its view is built, not only when a push arrives.
        markAsRead(orgZviceID, pageParentCardId);
        layMainRoot = (LinearLayout) cardsView.findViewById(R.id.layMainRoot);
        cardsRecyclerView = (RecyclerView) cardsView.findViewById(R.id.cards_recycler_view);
        btnAttach = (Button) cardsView.findViewById(R.id.btnAttach);
        btnSend = (ImageButton) cardsView.findViewById(R.id.btnSend);
        msgScrollView = (ScrollView) cardsView.findViewById(R.id.msgScrollView);
        edtMessage = (EditText) cardsView.findViewById(R.id.edtMessage);
        msgScrollView.setSmoothScrollingEnabled(true);
        // Every touch on the list first goes through onInterceptTouchEvent, which passes it to the
        // gesture detector made just below.
        cardsRecyclerView.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(getContext(), new RecyclerViewDemoOnGestureListener());
        // Returning false lets the RecyclerView still scroll and handle the event after the
        // floating header is shown.
        cardsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showFloatHeaderView();
                }
                return false;
            }
        });
        cardsRecyclerView.setHasFixedSize(true);
        // The adapter starts empty; initializeCards fills it below from the arguments.
        cardAdapter = new CardAdapter(getActivity().getApplicationContext(), getActivity(), new ArrayList(), true);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numColumns);
        // Full-width cards, and cards whose adapter type is 1 or 2, span every column; all others
        // take one column. With numColumns = 2, two ordinary cards share a row, while a full-width
        // chat card takes a row by itself.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                CardModel item = cardAdapter.getItem(position);
                if (item.isFullWidthCard()) {
                    return numColumns;
                } else {
                    switch (cardAdapter.getCardType(item)) {
                        case 1:
                            return numColumns;
                        case 2:
                            return numColumns;
                        default:
                            return 1;
                    }
                }
            }
        });
        cardsRecyclerView.setLayoutManager(layoutManager);
        backgroundImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // When the bitmap is null, the default background is used instead; a fragment
                // that is gone keeps its background.
                if (bitmap != null && cardsRecyclerView != null && getActivity() != null && getActivity().getResources() != null) {
                    layMainRoot.setBackground(new BitmapDrawable(getActivity().getResources(), bitmap));
                } else if (getActivity() != null) {
                    layMainRoot.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background5));
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // On failure the default background is used, but only while the fragment still has
                // an activity and a root layout.
                if (getActivity() != null && layMainRoot != null) {
                    layMainRoot.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background5));
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // With no arguments, no cards are loaded and no background is set.
        if (b != null) {
            bgImgUrl = b.getString("bgimgurl");
            if (bgImgUrl != null) {
                checkAndShowBackgroundImage(bgImgUrl);
            } else {
                layMainRoot.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background5));
            }
            toolbarbgimgurl = b.getString("toolbarbgimgurl");
            toolBarThemeData = b.getString("toolBarThemeData");
            // Index -1, the default, loads the page by appending and then scrolling to the end.
            // Any other index inserts the cards at that position through the five-argument
            // initializeCards, with local id -1.
            int index = b.getInt("index", -1);
            if (index != -1) {
                try {
                    // Guarded because the options menu may not exist yet at this point, and a
                    // failure building the menu must not stop the cards from loading.
                    generatePageLevelMenu(b.getString("cardsJson"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                initializeCards(b.getString("cardsJson"), b.getBoolean("samePage"), b.getBoolean("retainState"), index, -1);
            } else {
                initializeCards(b.getString("cardsJson"), b.getBoolean("samePage"), b.getBoolean("retainState"));
                cardsRecyclerView.setAdapter(cardAdapter);
                // Scrolls to the newest card; with an empty adapter this asks for position -1.
                cardsRecyclerView.scrollToPosition(cardAdapter.getItemCount() - 1);
            }
        }

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Messages that are blank after trimming are not sent; the box keeps focus so the
                // user can type.
                if (edtMessage.getText().toString().trim().length() == 0) {
                    Utils.showToast(getContext(), getContext().getResources().getString(R.string.typeMessage));
                    edtMessage.requestFocus();
                    return;
                } else {
                    // The placeholder is built before the box is cleared, because
                    // generateDummyChatCard reads its text from edtMessage. Its local id goes with
                    // the request so the reply can replace that same card.
                    Long localId = generateDummyChatCard();
                    sendData(edtMessage.getText().toString().trim(), localId);
                    edtMessage.setText("");
                }
            }
        });

        btnAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The attachment screen gets the same comments endpoint and the last server card
                // id. It is started from the activity, so its result is delivered there.
                Intent intent = new Intent(getContext(), AddMultiAttachment.class);
                intent.putExtra("bgimgurl", bgImgUrl);
                intent.putExtra("url", url);
                intent.putExtra("method", method);
                intent.putExtra("jsonData", jsonData);
                intent.putExtra("lastCardId", getLastCardID());
                getActivity().startActivityForResult(intent, Constants.REQUEST_RESULT_MULTIPLE_ATTACHMENT);
            }
        });

        return cardsView;
    }

    /**
     * Fetches comments newer than the last server card for the id at the head of
     * notificationQueue. On success the reply is appended, and the finished id is removed. If the
     * next id is already in the adapter, that id is dropped too, and another fetch starts only
     * while ids remain. For example, with queue [121, 122, 123] and a reply holding 121 and 122:
     * 121 is polled, 122 is found and polled, and one more fetch runs for 123.
     */
    private void processQueue() {
        try {
            JSONObject existing = null;
            if (jsonData == null) {
                existing = new JSONObject();
            } else {
                existing = new JSONObject(jsonData);
            }
            // "cardid" tells the server the newest comment already shown, so only later ones come
            // back.
            existing.put("cardid", getLastCardID());

            showScanProgressMenu(true);
            // Passes -1 as the fetch id, where sendData passes the placeholder's local id. The
            // success handler hands the value from getId to initializeCards as its local id.
            TwigmeAPI.fetch(getActivity(), -1, url, method, existing.toString(), true, null, new TwigmeAPI.IAPICallback() {
                @Override
                public void success(TwigmeAPI.CallResult cr) {
                    if (!isCurrentFragmentDetached) {
                        // Same-page and retain-state are both true, so existing cards stay and the
                        // new ones are added.
                        initializeCards(cr.getResponseText(), true, true, -1, cr.getId());
                        showScanProgressMenu(false);
                        if (notificationQueue.poll() != null && notificationQueue.size() != 0) {
                            String cardId = notificationQueue.peek().toString();
                            // If the next queued comment is already in the adapter, its id is
                            // dropped, and a fetch is started only if more ids wait.
                            if (checkIfExistingComment(Integer.parseInt(cardId))) {
                                notificationQueue.poll();
                                if (notificationQueue.size() == 0)
                                    return;
                            }
                            processQueue();
                        }
                    }
                }

                @Override
                public void failure(TwigmeAPI.CallResult cr) {
                    // The queued ids are dropped, so the next push starts a fetch of all newer
                    // comments.
                    notificationQueue.clear();
                    if (!isCurrentFragmentDetached) {
                        Utils.showToast(getActivity(), "" + cr.getFailureMessage());
                        Log.e("TwigMe", "" + cr.getFailureMessage());
                        showScanProgressMenu(false);
                    }
                }
            });
        } catch (Exception e) {
            // JSON parse errors from jsonData and failures while starting the request end up here;
            // no fetch is queued, and notificationQueue keeps its ids.
            Utils.showToast(getContext(), null);
            e.printStackTrace();
        }
    }

    /**
     * Posts to the comments endpoint and merges the reply into the list. The body is jsonData plus
     * "Text" when text is given, plus "cardid", which is the last server card id. For example,
     * sending "hi" with 120 as the newest server card posts jsonData's fields with "Text":"hi" and
     * "cardid":120. The placeholder's local id travels with the call, so initializeCards can put
     * the returned cards where the placeholder was.
     */
    private void sendData(String data, Long localId) {
        try {
            JSONObject existing = null;
            if (jsonData == null) {
                existing = new JSONObject();
            } else {
                existing = new JSONObject(jsonData);
            }
            if (data != null) {
                existing.put("Text", data);
            }
            existing.put("cardid", getLastCardID());

            // Shows the progress item while the request runs; this needs the options menu to exist
            // already.
            showScanProgressMenu(true);
            TwigmeAPI.fetch(getActivity(), Long.parseLong(localId.toString()), url, method, existing.toString(), true, null, new TwigmeAPI.IAPICallback() {
                @Override
                public void success(TwigmeAPI.CallResult cr) {
                    if (!isCurrentFragmentDetached) {
                        // Start -1 with the reply's id makes initializeCards remove the matching
                        // placeholder and insert the returned cards at its position.
                        initializeCards(cr.getResponseText(), true, true, -1, cr.getId());
                        showScanProgressMenu(false);
                    }
                }

                @Override
                public void failure(TwigmeAPI.CallResult cr) {
                    if (!isCurrentFragmentDetached) {
                        Utils.showToast(getActivity(), "" + cr.getFailureMessage());
                        Log.e("TwigMe", "" + cr.getFailureMessage());
                        showScanProgressMenu(false);
                    }
                }
            });
        } catch (Exception e) {
            Utils.showToast(getContext(), null);
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes "active" with this thread's business and parent card ids under the CARDSCHATSTATE
        // preferences each time the fragment resumes.
        setChatCardsState("active", orgZviceID, pageParentCardId);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The state is reset in onDestroy, not in onPause, so it stays "active" while the fragment
        // is only paused.
        setChatCardsState("inActive", "", "");
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    /**
     * commit writes the preferences synchronously on the calling thread, which here is the main
     * thread.
     */
    private void setChatCardsState(String chatState, String orgId, String pageParentCardId) {
        SharedPreferences sharedPref = getContext().getSharedPreferences(
                "CARDSCHATSTATE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("chat_state", chatState);
        editor.putString("org_id", orgId);
        editor.putString("parent_card_id", pageParentCardId);
        editor.commit();
    }

    /**
     * Adds a right-aligned, full-width chat card made from the typed text, with the current time
     * and the user's display name, and returns the millisecond time as its local id. getLastCardID
     * skips cards with a non-zero local id, so this placeholder is never sent as "cardid".
     */
    private Long generateDummyChatCard() {
        Long localId = System.currentTimeMillis();
        CardModel card = new CardModel();
        card.setTitle(Utils.getDisplayName(getContext()));
        card.setCardType("chatcard");
        card.setContent(edtMessage.getText().toString().trim());
        card.setShowHeader("true");
        card.setFullWidthCard(true);
        card.setAlign("right");
        card.setLocalId(localId);
        card.setChatCommentDateTime(Utils.GetDateTimeAsString(true, "yyyy-MM-dd HH:mm:ss"));
        // Appended at position -1 and then scrolled into view, so the message shows before the
        // server answers.
        cardAdapter.add(card, -1);
        cardsRecyclerView.scrollToPosition(cardAdapter.getItemCount() - 1);
        return localId;
    }

    /**
     * Showing only makes the progress item visible. Hiding it also invalidates the options menu,
     * which makes onCreateOptionsMenu rebuild the menu from the arguments.
     */
    public void showScanProgressMenu(boolean show) {
        if (show) {
            menu.findItem(R.id.action_progress).setVisible(true);
        } else {
            menu.findItem(R.id.action_progress).setVisible(false);
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }
    }

    /**
     * Returns the card id of the newest card whose local id is 0, that is, a card built from a
     * server response, or 0 when there is none. With [server 118, server 120, placeholder], it
     * returns 120.
     */
    private int getLastCardID() {
        if (cardAdapter != null) {
            for (int position = cardAdapter.getItemCount() - 1; position >= 0; position--) {
                if (cardAdapter.getItem(position).getLocalId() == 0) {
                    return cardAdapter.getItem(position).getCardId();
                }
            }
        }
        return 0;
    }

    /**
     * Parses a cards response and appends its elements to the adapter. It also stores the comments
     * endpoint when the response has one. It does not scroll; callers do that.
     */
    public void initializeCards(String cardsJson, boolean isSamePage, boolean retainState) {
        if (cardAdapter == null) {
            return;
        }
        try {
            ApiResponseCardListSource fetchedCards =
                    new Gson().fromJson(cardsJson, ApiResponseCardListSource.class);
            // The adapter's removeNextCard runs whenever retainState is set, before it is known
            // whether the response has any elements.
            if (retainState == true) {
                cardAdapter.removeNextCard();
            }
            if (fetchedCards != null && fetchedCards.data != null && fetchedCards.data.comments != null) {
                url = fetchedCards.data.comments.getUrl();
                method = fetchedCards.data.comments.getMethod();
                jsonData = fetchedCards.data.comments.getJsonData();
            }
            if (fetchedCards != null && fetchedCards.data != null && fetchedCards.data.elements != null) {
                // Existing cards are kept only when retainState and isSamePage are both true; any
                // other combination clears the adapter before the new cards are added.
                if (retainState == false || isSamePage == false) {
                    cardAdapter.removeAll();
                }
                for (int i = 0; i < fetchedCards.data.elements.size(); i++) {
                    // Each element is copied field by field into a new CardModel. The flags that
                    // come from this fragment (showActions, numColumns, isSamePage, retainState)
                    // are applied through the setters below.
                    CardModel cm = new CardModel(fetchedCards.data.elements.get(i).getTagId(),
                            fetchedCards.data.elements.get(i).getCardType(),
                            fetchedCards.data.elements.get(i).getTitle(),
                            fetchedCards.data.elements.get(i).getTitleIcon(),
                            fetchedCards.data.elements.get(i).getSubTitle(),
                            fetchedCards.data.elements.get(i).getShowContent(),
                            fetchedCards.data.elements.get(i).getContent(),
                            fetchedCards.data.elements.get(i).getYouTubeUrl(),
                            fetchedCards.data.elements.get(i).getYouTubeThumbnailUrl(),
                            fetchedCards.data.elements.get(i).getVideoUrl(),
                            fetchedCards.data.elements.get(i).getImageThumbsUrls(),
                            fetchedCards.data.elements.get(i).getImageUrls(),
                            fetchedCards.data.elements.get(i).getUrl(),
                            fetchedCards.data.elements.get(i).getMethod(),
                            fetchedCards.data.elements.get(i).getCardsJsonUrl(),
                            fetchedCards.data.elements.get(i).getShowHeader(),
                            fetchedCards.data.elements.get(i).getBackgroundImageUrl(),
                            fetchedCards.data.elements.get(i).getLatLong(),
                            fetchedCards.data.elements.get(i).getAddress(),
                            fetchedCards.data.elements.get(i).getImageCaptions()
                    );
                    cm.setInputWidgetDataSources(fetchedCards.data.elements.get(i).getInputWidgetDataSources());
                    cm.setImageActions(fetchedCards.data.elements.get(i).getImageActions());
                    cm.setShifted(fetchedCards.data.elements.get(i).isShifted());
                    cm.setValidity(fetchedCards.data.elements.get(i).getValidity());
                    cm.setFullWidthCard(fetchedCards.data.elements.get(i).isFullWidthCard());
                    cm.setCardIcon(fetchedCards.data.elements.get(i).getCardIcon());
                    cm.setCardColor(fetchedCards.data.elements.get(i).getCardColor());
                    cm.setCtUrl(fetchedCards.data.elements.get(i).getCtUrl());
                    cm.setCtMethod(fetchedCards.data.elements.get(i).getCtMethod());
                    cm.setCtJsonData(fetchedCards.data.elements.get(i).getCtJsonData());
                    cm.setMargin(fetchedCards.data.elements.get(i).getMargin());
                    cm.setJsonData(fetchedCards.data.elements.get(i).getJsonData());
                    cm.setIsShowActions(showActions);
                    cm.setColumns(numColumns);
                    cm.setIsBusiness(fetchedCards.data.elements.get(i).getIsBusiness());
                    cm.setData(fetchedCards.data.elements.get(i).getData());
                    cm.setSamePage(isSamePage);
                    cm.setRetainState(retainState);
                    cm.setCardHeaderModel(fetchedCards.data.elements.get(i).getCardHeaderModel());
                    cm.setCardFooterModel(fetchedCards.data.elements.get(i).getCardFooterModel());
                    cm.setCarouselPlaceHolderMessage(fetchedCards.data.elements.get(i).getCarouselPlaceHolderMessage());
                    cm.setCarouselCardNumberOfVisibleColumns(fetchedCards.data.elements.get(i).getCarouselCardNumberOfVisibleColumns());
                    cm.setCardPercentageWidth(fetchedCards.data.elements.get(i).getCardPercentageWidth());
                    cm.setCardPercentageHeight(fetchedCards.data.elements.get(i).getCardPercentageHeight());
                    cm.setGroupActions(fetchedCards.data.elements.get(i).getGroupActions());
                    cm.setChatCommentDateTime(fetchedCards.data.elements.get(i).getChatCommentDateTime());
                    cm.setAlign(fetchedCards.data.elements.get(i).getAlign());
                    cm.setLongPressActions(fetchedCards.data.elements.get(i).getLongPressActions());
                    cm.setCardId(fetchedCards.data.elements.get(i).getCardId());
                    cm.getCardType().equals("nextcard");
                    // A response with exactly one element is forced to full width. With two
                    // columns, that lone card spans the whole row through the span lookup.
                    if (fetchedCards.data.elements.size() == 1) {
                        cm.setFullWidthCard(true);
                    }
                    // Position -1 is used for every append in this file.
                    cardAdapter.add(cm, -1);
                }
            }
        } catch (Exception ex) {
            // Parse and adapter errors are only logged at info level, so a failure partway leaves
            // the cards added so far in place.
            Log.i("TwigMe", ex.toString());
        }
    }

    /**
     * Merges a response in one of three modes. Start -1 appends, after first removing the
     * placeholder whose local id is given. A start together with a local id places cards at the
     * removed placeholder's spot through addOrSkipChatCard. A start with local id -1 inserts cards
     * at that index in order. Each mode then scrolls and adjusts or ends the selection.
     */
    public void initializeCards(String cardsJson, boolean isSamePage, boolean retainState, int start, long localId) {
        if (cardAdapter == null) {
            return;
        }
        try {
            ApiResponseCardListSource fetchedCards =
                    new Gson().fromJson(cardsJson, ApiResponseCardListSource.class);
            // removeNextCard(start) runs only for an explicit insertion index, as when the page is
            // opened with an "index" argument.
            if (retainState == true && start != -1) {
                cardAdapter.removeNextCard(start);
            }
            if (fetchedCards != null && fetchedCards.data != null && fetchedCards.data.comments != null) {
                url = fetchedCards.data.comments.getUrl();
                method = fetchedCards.data.comments.getMethod();
                jsonData = fetchedCards.data.comments.getJsonData();
            }
            if (fetchedCards != null && fetchedCards.data != null && fetchedCards.data.elements != null) {
                if (retainState == false || isSamePage == false) {
                    cardAdapter.removeAll();
                }
                // The placeholder's removal returns its position, which then becomes the insertion
                // point. If it returns -1, the reply is appended instead.
                if (start == -1 && localId != -1) {
                    start = cardAdapter.removeLocalChatCard(localId);
                }
                for (int i = 0; i < fetchedCards.data.elements.size(); i++) {
                    CardModel cm = new CardModel(fetchedCards.data.elements.get(i).getTagId(),
                            fetchedCards.data.elements.get(i).getCardType(),
                            fetchedCards.data.elements.get(i).getTitle(),
                            fetchedCards.data.elements.get(i).getTitleIcon(),
                            fetchedCards.data.elements.get(i).getSubTitle(),
                            fetchedCards.data.elements.get(i).getShowContent(),
                            fetchedCards.data.elements.get(i).getContent(),
                            fetchedCards.data.elements.get(i).getYouTubeUrl(),
                            fetchedCards.data.elements.get(i).getYouTubeThumbnailUrl(),
                            fetchedCards.data.elements.get(i).getVideoUrl(),
                            fetchedCards.data.elements.get(i).getImageThumbsUrls(),
                            fetchedCards.data.elements.get(i).getImageUrls(),
                            fetchedCards.data.elements.get(i).getUrl(),
                            fetchedCards.data.elements.get(i).getMethod(),
                            fetchedCards.data.elements.get(i).getCardsJsonUrl(),
                            fetchedCards.data.elements.get(i).getShowHeader(),
                            fetchedCards.data.elements.get(i).getBackgroundImageUrl(),
                            fetchedCards.data.elements.get(i).getLatLong(),
                            fetchedCards.data.elements.get(i).getAddress(),
                            fetchedCards.data.elements.get(i).getImageCaptions()
                    );
                    cm.setInputWidgetDataSources(fetchedCards.data.elements.get(i).getInputWidgetDataSources());
                    cm.setImageActions(fetchedCards.data.elements.get(i).getImageActions());
                    cm.setShifted(fetchedCards.data.elements.get(i).isShifted());
                    cm.setValidity(fetchedCards.data.elements.get(i).getValidity());
                    cm.setFullWidthCard(fetchedCards.data.elements.get(i).isFullWidthCard());
                    cm.setCardIcon(fetchedCards.data.elements.get(i).getCardIcon());
                    cm.setCardColor(fetchedCards.data.elements.get(i).getCardColor());
                    cm.setCtUrl(fetchedCards.data.elements.get(i).getCtUrl());
                    cm.setCtMethod(fetchedCards.data.elements.get(i).getCtMethod());
                    cm.setCtJsonData(fetchedCards.data.elements.get(i).getCtJsonData());
                    cm.setMargin(fetchedCards.data.elements.get(i).getMargin());
                    cm.setJsonData(fetchedCards.data.elements.get(i).getJsonData());
                    cm.setIsShowActions(showActions);
                    cm.setColumns(numColumns);
                    cm.setIsBusiness(fetchedCards.data.elements.get(i).getIsBusiness());
                    cm.setData(fetchedCards.data.elements.get(i).getData());
                    cm.setSamePage(isSamePage);
                    cm.setRetainState(retainState);
                    cm.setCardHeaderModel(fetchedCards.data.elements.get(i).getCardHeaderModel());
                    cm.setCardFooterModel(fetchedCards.data.elements.get(i).getCardFooterModel());
                    cm.setCarouselPlaceHolderMessage(fetchedCards.data.elements.get(i).getCarouselPlaceHolderMessage());
                    cm.setCarouselCardNumberOfVisibleColumns(fetchedCards.data.elements.get(i).getCarouselCardNumberOfVisibleColumns());
                    cm.setCardPercentageWidth(fetchedCards.data.elements.get(i).getCardPercentageWidth());
                    cm.setCardPercentageHeight(fetchedCards.data.elements.get(i).getCardPercentageHeight());
                    cm.setGroupActions(fetchedCards.data.elements.get(i).getGroupActions());
                    cm.setChatCommentDateTime(fetchedCards.data.elements.get(i).getChatCommentDateTime());
                    cm.setAlign(fetchedCards.data.elements.get(i).getAlign());
                    cm.setLongPressActions(fetchedCards.data.elements.get(i).getLongPressActions());
                    cm.setCardId(fetchedCards.data.elements.get(i).getCardId());
                    cm.getCardType().equals("nextcard");
                    if (fetchedCards.data.elements.size() == 1) {
                        cm.setFullWidthCard(true);
                    }
                    if (start == -1) {
                        cardAdapter.add(cm, -1);
                    } else if (start != -1 && localId != -1) {
                        // start advances only when addOrSkipChatCard reports that the card was
                        // added, so skipped cards leave no gaps.
                        if (cardAdapter.addOrSkipChatCard(start, cm)) {
                            start++;
                        }
                    } else {
                        // Post-increment keeps the response order. With start 5 and three
                        // elements, the cards land at positions 5, 6 and 7, and start ends at 8.
                        cardAdapter.add(cm, start++);
                    }
                }
            }
            // After the loop, start is either -1 or one past the last card placed, and the scroll
            // target is chosen from that.
            if (start == -1) {
                cardsRecyclerView.scrollToPosition(cardAdapter.getItemCount() - 1);
                // An open action mode is finished, because its selected positions may no longer
                // match the cards after the append.
                if (cardAdapter.getSelectedItemCount() > 0 && actionMode != null) {
                    actionMode.finish();
                }
            } else if (start != -1 && localId != -1) {
                cardsRecyclerView.scrollToPosition(start);
                if (cardAdapter.getSelectedItemCount() > 0 && actionMode != null) {
                    actionMode.finish();
                }
            } else {
                cardsRecyclerView.scrollToPosition(start);
                // Passing false keeps the action mode open while the selection is adjusted. With
                // position 5 selected and three new cards, positions 5 and 7 are toggled.
                if (cardAdapter.getSelectedItemCount() > 0) {
                    //cards were inserted in the middle, so the selected position needs correcting:
                    int selectedPosition = Integer.parseInt(cardAdapter.getSelectedItems().get(0).toString());
                    myToggleSelection(selectedPosition, false);
                    //unselect the newly added card as well:
                    myToggleSelection(selectedPosition + fetchedCards.data.elements.size() - 1, false);
                }
            }
        } catch (Exception ex) {
            // A null response, or a missing elements list in the insert branch, ends here and is
            // only logged.
            Log.i("TwigMe", ex.toString());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            Parcelable listState = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
            // The view exists by now because onCreateView runs before this. The saved scroll
            // position is applied to the layout manager that onCreateView attached.
            cardsRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The null check covers a state save that happens before onCreateView has created the
        // view.
        if (cardsRecyclerView != null) {
            Parcelable recyclerViewState;
            recyclerViewState = cardsRecyclerView.getLayoutManager().onSaveInstanceState();
            bundle.putParcelable(BUNDLE_RECYCLER_LAYOUT, recyclerViewState);
        }
    }

    /**
     * Returns a new full-width header card with single-space title and subtitle and no content; it
     * is not added to the adapter here.
     */
    public CardModel getNewDummyCard() {
        CardModel card = new CardModel();
        card.setCardType("headercard");
        card.setTitle(" ");
        card.setSubTitle(" ");
        card.setContent(null);
        card.setShowHeader("true");
        card.setFullWidthCard(true);
        return card;
    }

    /**
     * Looks for a cached copy named after the URL's last path segment, under
     * Android/data/<package>/files/images/BusinessBackgroundImageTemp on external storage. If the
     * file exists, it is loaded from disk. If not, the image is downloaded into that folder when
     * write permission is held, and loaded straight from the URL otherwise. Two URLs that end in
     * the same file name map to the same cached file.
     */
    private void checkAndShowBackgroundImage(String imageUrl) {
        String fileName = FilenameUtils.getName(imageUrl);
        File imgFile = null;
        File appExternalFileDir = Environment.getExternalStorageDirectory();
        String packageName = getActivity().
                getApplicationContext().getPackageName();
        File destDir = new File(appExternalFileDir.getAbsolutePath() + File.separator
                + "Android" + File.separator
                + "data" + File.separator + packageName
                + File.separator + "files" + File.separator + "images"
                + File.separator + "BusinessBackgroundImageTemp" + File.separator + fileName);
        if (destDir.exists() == true) {
            imgFile = destDir;
            Uri myUri = Uri.fromFile(new File(imgFile.getAbsolutePath()));
            Picasso.with(getActivity()).
                    load(myUri).into(backgroundImageTarget);
        } else {
            if (ContextCompat.checkSelfPermission(getActivity().
                            getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                new DownloadBusinessBackgroundImageForCache(getActivity()).
                        execute(imageUrl);
            } else {
                Picasso.with(getActivity()).load(imageUrl).into(backgroundImageTarget);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The tapped child's layout position is the adapter index that the selection methods use.
        int cardIndex = cardsRecyclerView.getChildLayoutPosition(view);
        // Taps toggle selection only while an action mode is open; otherwise this handler does
        // nothing.
        if (actionMode != null) {
            myToggleSelection(cardIndex, true);
            return;
        }
    }

    /**
     * Toggles one card's selection; when the last selected card is cleared and finishActionMode is
     * true, the action mode ends.
     */
    private void myToggleSelection(int idx, boolean finishActionMode) {
        cardAdapter.toggleSelection(idx);
        if (cardAdapter.getSelectedItemCount() <= 0) {
            if (finishActionMode) {
                // Finishing calls onDestroyActionMode, which clears all selections and resets
                // currLongPressPos.
                actionMode.finish();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returning false means the listener only watches events; the RecyclerView still scrolls
        // and dispatches them as usual.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Builds the action bar: menu_main_temp, a copy action, then the long-pressed card's own
        // long-press actions. It returns true so that the action mode starts.
        actionMode.getMenuInflater().inflate(R.menu.menu_main_temp, menu);
        if (currLongPressPos != -1) {
            createLocalCardsSpecificAction(menu);
            CardModel cm = cardAdapter.getItem(currLongPressPos);
            if (cm != null && cm.getLongPressActions() != null) {
                for (int i = 0; i < cm.getLongPressActions().length; i++) {
                    InputWidgetDataSource menuItem = cm.getLongPressActions()[i];
                    MenuItem item = menu.add(menuItem.title);
                    // Icons are looked up by name among the mipmap resources; getIdentifier
                    // returns 0 when there is no match, and the item then has no icon.
                    int drawableResourceId = getContext().getResources().
                            getIdentifier(menuItem.icon, "mipmap", getActivity().getPackageName());
                    if (drawableResourceId != 0) {
                        item.setIcon(ContextCompat.getDrawable(getActivity().getApplicationContext(), drawableResourceId));
                    }
                    // Indices 0 to 4 are always shown as actions; later ones appear only if there
                    // is room. With seven actions, the sixth and seventh go to overflow when space
                    // runs out.
                    if (i > 4) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    } else {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                    item.setOnMenuItemClickListener(
                            new MenuItemActionsListener(getContext(), getActivity(),
                                    cm.getLongPressActions()[i]));
                    Utils.tintMenuIcon(getContext(), item, R.color.longPressMenuColor);
                }
            }
        }
        return true;
    }

    /**
     * Adds a copy item that puts the long-pressed card's content on the clipboard as plain text
     * and then closes the action mode.
     */
    private void createLocalCardsSpecificAction(Menu menu) {
        MenuItem item = menu.add(getContext().getResources().getString(R.string.menu_chat_message_copy));
        item.setIcon(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.mipmap.ic_action_content_copy));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        Utils.tintMenuIcon(getContext(), item, R.color.longPressMenuColor);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // currLongPressPos is still valid here, because it is reset only when the action
                // mode is destroyed, and that happens after this read.
                CardModel cardModel = cardAdapter.getItem(currLongPressPos);
                ClipboardManager clipboard =
                        (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", cardModel.getContent());
                clipboard.setPrimaryClip(clip);
                Utils.showToast(getContext(), "Message copied");
                if (actionMode != null) {
                    actionMode.finish();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Every item has its own click listener, so this callback adds no handling and reports the
        // click as handled.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Resets all action-mode state, so the next long press starts a new mode with a clean
        // selection.
        this.actionMode = null;
        cardAdapter.clearSelections();
        currLongPressPos = -1;
    }

    /**
     * Turns confirmed single taps into onClick calls, and long presses into a new action mode with
     * that card selected.
     */
    private class RecyclerViewDemoOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A confirmed single tap fires only after the double-tap timeout, so a double tap is never
         * seen as two separate clicks.
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View view = cardsRecyclerView.findChildViewUnder(e.getX(), e.getY());
            onClick(view);
            return super.onSingleTapConfirmed(e);
        }

        public void onLongPress(MotionEvent e) {
            View view = cardsRecyclerView.findChildViewUnder(e.getX(), e.getY());
            // A long press during an open action mode is ignored, so only one mode and one
            // long-pressed card exist at a time.
            if (actionMode != null) {
                return;
            }
            int cardIndex = cardsRecyclerView.getChildLayoutPosition(view);
            // Set before startActionMode, because that call runs onCreateActionMode at once, and
            // that method reads this position to build the card's actions.
            currLongPressPos = cardIndex;
            // Start the CAB using this fragment as the ActionMode.Callback
            actionMode = getActivity().startActionMode(CardsChatFragment.this);
            myToggleSelection(cardIndex, true);
            super.onLongPress(e);
        }
    }

    /**
     * Downloads a background image into the app's external images folder on a worker thread, then
     * loads the local copy into backgroundImageTarget. On any failure it loads the remote URL
     * instead.
     */
    public class DownloadBusinessBackgroundImageForCache extends AsyncTask<String, String, String> {

        /**
         * The first URL given to execute; onPostExecute falls back to it when the download fails.
         */
        String download_img_remote_path;
        /**
         * Set only after the whole file has been written, at the same point success becomes true.
         */
        String downloaded_img_local_path;
        boolean success = false;
        Activity parentActivity;

        public DownloadBusinessBackgroundImageForCache(Activity activity) {
            parentActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads the image in 1024-byte chunks through an 8192-byte buffered stream into a file
         * named after the URL's last segment. It returns null; the outcome is passed through the
         * success and path fields.
         */
        @Override
        protected String doInBackground(String... f_url) {
            HttpURLConnection conn = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                download_img_remote_path = f_url[0];
                int count;
                URL url = new URL(download_img_remote_path);
                conn = (HttpURLConnection) url.openConnection();
                // Connection attempts give up after 30 seconds; no read timeout is set here.
                conn.setConnectTimeout(30000);
                conn.connect();
                conn.getContentLength();
                // download the file
                input = new BufferedInputStream(url.openStream(), 8192);
                File appExternalFileDir = Environment.getExternalStorageDirectory();
                String packageName = getActivity().
                        getApplicationContext().getPackageName();
                File destDir = new File(appExternalFileDir.getAbsolutePath() + File.separator
                        + "Android" + File.separator
                        + "data" + File.separator + packageName
                        + File.separator + "files" + File.separator + "images"
                        + File.separator + "BusinessBackgroundImageTemp");
                // mkdirs also returns false when the folder already exists, so this only logs and
                // the download goes on. A folder that really could not be made makes the file open
                // fail, which the catch handles.
                if (!destDir.mkdirs()) {
                    Log.i("TwigMe", "Unable to create directory. Either it exists or no SD card or no permissions.");
                }
                // Output stream to write file
                String fileName = FilenameUtils.getName(download_img_remote_path);
                File destFile = new File(destDir, fileName);
                output = new FileOutputStream(destFile);
                byte data[] = new byte[1024];
                while ((count = input.read(data)) != -1) {
                    //writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
                downloaded_img_local_path = destFile.getAbsolutePath();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            } finally {
                IOUtils.closeQuietly(output);
                IOUtils.closeQuietly(input);
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        /**
         * Runs on the main thread once the download ends. It loads the written file on success,
         * and otherwise the original URL, so the background is still tried either way.
         */
        @Override
        protected void onPostExecute(String file_url) {
            if (success == true) {
                Uri myUri = Uri.fromFile(new File(downloaded_img_local_path));
                Picasso.with(getActivity()).
                        load(myUri).into(backgroundImageTarget);
            } else {
                Picasso.with(getActivity()).
                        load(download_img_remote_path).into(backgroundImageTarget);
            }
        }
    }
}
