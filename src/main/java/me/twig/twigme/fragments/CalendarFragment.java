/*
 * Shows calendar cards from the app's JSON API either as a month grid (CustomCalendarView) or as a
 * WeekView with 1, 3 or 7 visible days, picked by the viewType argument. Card JSON from the
 * arguments, from later month fetches or from searches is turned by initializeCards into
 * WeekViewEvent objects in the shared events list, and each event is mapped to the CardModel whose
 * requests run on tap and long press. Parsing runs in AsyncTasks off the UI thread, while painting
 * (initEvents for the month grid, getEvents for WeekView) runs on it. Once a month's fetch
 * succeeds, later visits to that month repaint from memory, and every fetch URL carries filter and
 * users query parameters plus optional fns_filter and fns_sort. initVariables must run before any
 * view setup, because viewType, currentDate, cardsJson and nextMonthUrl all come from it.
 */
package me.twig.twigme.fragments;

import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import me.twig.calendar.CalendarListener;
import me.twig.calendar.CustomCalendarView;
import me.twig.calendar.DateTimeInterpreter;
import me.twig.calendar.MonthLoader;
import me.twig.calendar.WeekView;
import me.twig.calendar.WeekViewEvent;
import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.CustomEditText;
import me.twig.twigme.helpers.FilterSortDialog;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CalendarDayViewModel;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.CardListDataSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own WeekView listener for taps, long presses on events and on empty slots,
 * and for month loading; initWeekViewCalendar registers it for all four.
 */
public class CalendarFragment extends Fragment implements WeekView.EventClickListener, MonthLoader.MonthChangeListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener
{
    /**
     * View modes, compared with == against viewType. getInterval maps them to spans of 30, 7, 3
     * and 1 days, and initCalendarView maps them to a visible view and a day count.
     */
    public static int MONTH_VIEW = 0;
    public static int WEEK_VIEW = 1;
    public static int THREE_DAY_VIEW = 2;
    public static int DAY_VIEW = 3;
    LinearLayout laySearchFilterSort, laySearch;
    CustomEditText txt_search;
    ProgressBar progress_spinner;
    private View rootView;
    private WeekView mWeekView;
    private TextView txtWeekViewMessage;

    /**
     * initializeCards adds and removes entries on AsyncTask worker threads while getEvents reads
     * on the UI thread. A copy-on-write list lets for-each iterate over a snapshot, so a
     * concurrent add does not throw ConcurrentModificationException.
     */
    final List<WeekViewEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Date in focus. It changes on date selection, on month change and in initEvents, and it picks
     * the month that is cleared, cached and sent as the year/month filter.
     */
    private Date currentDate = Calendar.getInstance().getTime();
    /**
     * Set only when a long press on an empty slot runs the single day-view action, formatted
     * "yyyy-MM-dd HH:mm:ss". It stays empty until then.
     */
    private String currentLongPressDateTime = "";
    CustomCalendarView mMonthView;
    /**
     * Replaced from the arguments in initVariables, so this default only holds when the fragment
     * has no arguments.
     */
    int viewType = MONTH_VIEW;
    /**
     * cardsJson holds the most recent response (arguments, month fetch or search refresh).
     * cardsJsonMain keeps the argument JSON, so clearing the search box can restore the original
     * events.
     */
    String cardsJson, cardsJsonMain;
    boolean showOptionsMenu = true;

    /**
     * Taken from the "next_page" key of the argument JSON. While it is null, the month grid's
     * onMonthChanged does nothing, neither fetching nor repainting.
     */
    String nextMonthUrl = null;
    /**
     * Raw response JSON keyed by the "MM-yyyy" form of a date, in the default locale.
     * onDateSelected passes the entry for the chosen month to the day view, or null if that month
     * was never stored.
     */
    private HashMap<String, String> eventsJson = new HashMap<String, String>();
    /**
     * Fetch state is kept by year, and by year * 100 + month number (1..12), in two separate maps.
     * onMonthChanged treats a month as already loaded when the year key and the month key are both
     * present.
     */
    private HashMap<Integer, Boolean> yearEventsFetched = new HashMap<Integer, Boolean>();
    /**
     * Month keys are year * 100 + month, so months 1..12 of different years never share a key:
     * month 3 of year Y is Y*100+3.
     */
    private HashMap<Integer, Boolean> monthEventsFetched = new HashMap<Integer, Boolean>();
    /**
     * Filled together with events in initializeCards. Taps and long presses use it to find the
     * card whose request URLs to call; entries are added only there and are not removed when
     * events are.
     */
    HashMap<WeekViewEvent, CardModel> eventCardModelHashMap = new HashMap<WeekViewEvent, CardModel>();
    /**
     * Passed on unchanged to MainActivity.changeCalendarView when a day is opened, so the day view
     * keeps the same background, toolbar theme and organisation id.
     */
    public String bgImgUrl = null, toolBarThemeData = null, toolbarbgimgurl = null, orgZviceID = null;
    /**
     * Set by initializeCards only in DAY_VIEW. onEmptyViewLongPress reads its actions.
     */
    CalendarDayViewModel calendarDayViewModel;

    /**
     * Parsed from data.searchAndFilter in initSearchFilterSortVariables, and replaced by a deep
     * clone when the filter dialog is applied. Its advanced filter and sort become the fns_filter
     * and fns_sort query parameters.
     */
    SearchFilterSortModel searchFilterSortModel;
    private Button btnFilterAndSort;
    /**
     * True after a search response has been shown. Emptying the search box restores cardsJsonMain
     * only while this is set, so plain typing and clearing does not reparse.
     */
    boolean isSearchResult = false;
    /**
     * Request body for a search: the search model's jsondata (or an empty object) plus a
     * "searchQuery" key. The text watcher or the filter dialog builds it before typingTimeout runs
     * and serialises it.
     */
    JSONObject jsonObject;

    /**
     * Fragments need a public no-argument constructor to be recreated by the framework; state
     * comes in through newInstance and the arguments bundle instead.
     */
    public CalendarFragment()
    {

    }

    public int getViewType()
    {
        return viewType;
    }

    /**
     * Every value goes into the arguments bundle under the keys that initVariables and
     * onCreateOptionsMenu read back. currentDate must be "dd-MM-yyyy" or null; any other text
     * makes initVariables stop at the parse, leaving the fields after it unset and currentDate at
     * the time of construction.
     */
    public static CalendarFragment newInstance(String cardsJson, int viewType, String currentDate, boolean showOptionsMenu, String bgImgUrl, String toolbarbgimgurl, String toolBarThemeData, String orgZviceID)
    {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putString("cardsJson", cardsJson);
        args.putInt("viewType", viewType);
        args.putString("currentDate", currentDate);
        args.putBoolean("showOptionsMenu", showOptionsMenu);
        args.putString("bgimgurl", bgImgUrl);
        args.putString("toolbarbgimgurl", toolbarbgimgurl);
        args.putString("toolBarThemeData", toolBarThemeData);
        args.putString("orgZviceID", orgZviceID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without setHasOptionsMenu(true), onCreateOptionsMenu and onOptionsItemSelected are not
     * called for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Rebuilds the whole menu each time: fixed items from two menu resources, then actions from
     * the argument JSON. Actions not flagged for the day view are added when showOptionsMenu is
     * true, and flagged ones when viewType is DAY_VIEW, so in a day view with the menu on each
     * action appears once.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items left by the activity or an earlier fragment, so the two
        // inflates below do not add duplicates.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        Bundle args = getArguments();
        showOptionsMenu = args.getBoolean("showOptionsMenu");

        if (showOptionsMenu)
        {
            inflater.inflate(R.menu.menu_calendar, menu);
            inflater.inflate(R.menu.menu_main, menu);
            menu.findItem(R.id.action_progress).setVisible(false);
            menu.findItem(R.id.action_map_view).setVisible(false);
            menu.findItem(R.id.action_me).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_scan_qr).setVisible(Constants.SHOW_QR_ON_MENU);
            if (Constants.NOTIFICATION_ON_TOP_BAR)
            {
                ((MainActivity)getActivity()).setupNotificationOnTopBar(menu, orgZviceID);
            }

            // This local shadows the cardsJson field and reads the arguments, so menu actions
            // always come from the first JSON, never from later month fetches or searches.
            String cardsJson = args.getString("cardsJson");

            if (cardsJson != null)
            {
                Gson gson = new Gson();
                ApiResponseCardListSource apiResponseCardListSource = gson.fromJson(cardsJson, ApiResponseCardListSource.class);
                if (apiResponseCardListSource != null && apiResponseCardListSource.data != null && apiResponseCardListSource.data.actions != null)
                {
                    for (int i = 0; i < apiResponseCardListSource.data.actions.size(); i++)
                    {
                        InputWidgetDataSource item = apiResponseCardListSource.data.actions.get(i);
                        if (!item.isShowInDayView())
                        {
                            // Items added this way get no id, so onOptionsItemSelected's switch
                            // ignores them; their own MenuItemActionsListener handles the click.
                            menu.add(item.title).setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), apiResponseCardListSource.data.actions.get(i)));
                        }
                    }
                }
            }
        }

        if (viewType == DAY_VIEW)
        {
            String cardsJson = args.getString("cardsJson");
            if (cardsJson != null)
            {
                Gson gson = new Gson();
                ApiResponseCardListSource apiResponseCardListSource = gson.fromJson(cardsJson, ApiResponseCardListSource.class);
                if (apiResponseCardListSource != null && apiResponseCardListSource.data != null && apiResponseCardListSource.data.actions != null)
                {
                    for (int i = 0; i < apiResponseCardListSource.data.actions.size(); i++)
                    {
                        InputWidgetDataSource item = apiResponseCardListSource.data.actions.get(i);
                        if (item.isShowInDayView())
                        {
                            menu.add(item.title).setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), apiResponseCardListSource.data.actions.get(i)));
                        }
                    }
                }
            }
        }
    }

    /**
     * If another fragment sits in R.id.fragment on top of the calendar, it is popped and the pop
     * is run at once, so the view switch below acts on a calendar that is visible again. Ids other
     * than the four view actions fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (!(currentFragment instanceof CalendarFragment))
        {
            getActivity().getSupportFragmentManager().popBackStack();
            getActivity().getSupportFragmentManager().executePendingTransactions();
        }

        switch (item.getItemId())
        {
            case R.id.action_month_view:
                mMonthView.setVisibility(View.VISIBLE);
                mWeekView.setVisibility(View.GONE);
                break;

            case R.id.action_week_view:
                mMonthView.setVisibility(View.GONE);
                mWeekView.setVisibility(View.VISIBLE);
                // Week, three-day and today modes all jump to today rather than currentDate,
                // unlike initCalendarView which uses goToDate.
                mWeekView.setNumberOfVisibleDays(7);
                mWeekView.goToToday();
                break;

            case R.id.action_three_day_view:
                mMonthView.setVisibility(View.GONE);
                mWeekView.setVisibility(View.VISIBLE);
                mWeekView.setNumberOfVisibleDays(3);
                mWeekView.goToToday();
                break;

            case R.id.action_today:
                mMonthView.setVisibility(View.GONE);
                mWeekView.setVisibility(View.VISIBLE);
                mWeekView.setNumberOfVisibleDays(1);
                mWeekView.goToToday();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Views are looked up before initVariables, and initVariables runs before the branch because
     * viewType only becomes valid there. The search and filter bar is shown only for MONTH_VIEW.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        laySearchFilterSort = (LinearLayout) view.findViewById(R.id.laySearchFilterSort);
        laySearch = (LinearLayout) view.findViewById(R.id.laySearch);
        txt_search = (CustomEditText) view.findViewById(R.id.txt_search);
        progress_spinner = (ProgressBar) view.findViewById(R.id.progress_spinner);
        btnFilterAndSort = (Button) view.findViewById(R.id.btnFilterAndSort);
        txtWeekViewMessage = (TextView) view.findViewById(R.id.txtWeekViewMessage);

        initVariables();

        if (viewType == DAY_VIEW)
        {
            // The task starts before the calendars are set up, but its onPostExecute runs on the
            // UI thread after onCreateView returns, so mWeekView exists by then.
            // txtWeekViewMessage, used from doInBackground, is already found.
            new AsyncTaskLoadInitializeEventsInCalendar().execute("");
            initMonthViewCalendar(view);
            initWeekViewCalendar(view);
        }
        else
        {
            initMonthViewCalendar(view);
            initWeekViewCalendar(view);
            // Other modes show the calendar at once and load events afterwards. "init_event" with
            // the formatted date makes onPostExecute paint that month's cells through initEvents.
            initCalendarView(false);
            AsyncTaskLoadEventsInCalendar mLoadEventsInCalendar = new AsyncTaskLoadEventsInCalendar();
            // This pattern must match the one onPostExecute parses with; a mismatch would end in a
            // ParseException and no cells would be painted.
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String result = sdf.format(currentDate);
            mLoadEventsInCalendar.execute("init_event", cardsJson, result);
        }

        laySearchFilterSort.setVisibility(View.GONE);
        if (viewType == MONTH_VIEW)
        {
            laySearchFilterSort.setVisibility(View.VISIBLE);
            btnFilterAndSort.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final FilterSortDialog mFilterSortDialog = new FilterSortDialog(getActivity(), searchFilterSortModel);
                    mFilterSortDialog.setCancelable(true);
                    WindowManager.LayoutParams lp = mFilterSortDialog.getWindow().getAttributes();
                    lp.dimAmount = 0.75f;
                    mFilterSortDialog.getWindow().setAttributes(lp);
                    mFilterSortDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    mFilterSortDialog.getWindow().setGravity(Gravity.CENTER);
                    mFilterSortDialog.setCallback(new FilterSortDialog.FilterSortDialogListener()
                    {
                        @Override
                        public void onApplyFilterPressed(SearchFilterSortModel mSearchFilterSortModel)
                        {
                            // The applied model becomes the fragment's model, so its filter and
                            // sort go into the next request URL.
                            searchFilterSortModel = mSearchFilterSortModel.deepClone();
                            try
                            {
                                // A jsondata of the literal text "null", in any case, counts as
                                // absent, and an empty JSON object is used instead.
                                if (searchFilterSortModel.getSearchModel().getJsondata() != null && !searchFilterSortModel.getSearchModel().getJsondata().equalsIgnoreCase("null"))
                                {
                                    jsonObject = new JSONObject(searchFilterSortModel.getSearchModel().getJsondata());
                                }
                                else
                                {
                                    jsonObject = new JSONObject();
                                }
                                jsonObject.put("searchQuery", txt_search.getText().toString());
                                // Applying the dialog searches after 100 ms with the current
                                // search text, instead of the 1000 ms typing delay.
                                timeoutHandler.postDelayed(typingTimeout, 100);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    mFilterSortDialog.show();
                }
            });

            // initSearchFilterSortVariables sets searchFilterSortModel, which
            // initializeSearchFilterSortElements checks, so this order must be kept.
            initSearchFilterSortVariables();
            initializeSearchFilterSortElements();
        }

        return view;
    }

    /**
     * Sets up the month grid: Monday as first weekday, overflow dates shown, and listeners that
     * open a day view or fetch a newly shown month.
     */
    private void initMonthViewCalendar(View view)
    {
        mMonthView = (CustomCalendarView) view.findViewById(R.id.calendar_month_view);
        mMonthView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (getActivity() instanceof  MainActivity)
                {
                    ((MainActivity)getActivity()).showFloatHeaderView();
                }
                // Returning false leaves the touch unconsumed, so the calendar still handles
                // swipes and taps after the header is shown.
                return false;
            }
        });

        // Set first day of the week
        mMonthView.setFirstDayOfWeek(Calendar.MONDAY);

        // Show days that not belong to the month
        mMonthView.setShowOverflowDate(true);

        mMonthView.setCalendarListener(new CalendarListener()
        {
            @Override
            public void onDateSelected(Date date)
            {
                // The date is formatted "dd-MM-yyyy", the pattern initVariables parses in the new
                // day-view fragment, and the month's cached JSON is passed so that view starts
                // with the same cards.
                currentDate = date;
                SimpleDateFormat sdf= new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                String result = sdf.format(date);

                String currentMonthEventJson = eventsJson.get(new SimpleDateFormat("MM-yyyy", Locale.getDefault()).format(date));
                ((MainActivity)getActivity()).changeCalendarView(currentMonthEventJson, CalendarFragment.DAY_VIEW, result, bgImgUrl, toolbarbgimgurl, toolBarThemeData, orgZviceID);
            }

            // Decides between fetching and repainting. The month is fetched unless both its year
            // key and month key are present with true. On first visit neither key exists, so it
            // fetches; after a success both are true and later visits only call initEvents. A
            // stored false in either map forces a fetch again.
            @Override
            public void onMonthChanged(final Date date)
            {
                currentDate = date;

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Calendar.MONTH is zero-based, so the third month yields 2 + 1 = 3. This 1..12
                // value is used for both the server filter and the month key.
                final int month = cal.get(Calendar.MONTH)+1;
                final int year = cal.get(Calendar.YEAR);
                final int monthKey = year * 100 + month;

                if (nextMonthUrl != null)
                {
                    boolean needToCheck = true;
                    if (yearEventsFetched.containsKey(year) && monthEventsFetched.containsKey(monthKey))
                    {
                        needToCheck = false;
                    }

                    if (yearEventsFetched.containsKey(year) && yearEventsFetched.get(year).booleanValue() == false)
                    {
                        needToCheck = true;
                    }

                    if (monthEventsFetched.containsKey(monthKey) && monthEventsFetched.get(monthKey).booleanValue() == false)
                    {
                        needToCheck = true;
                    }

                    if (needToCheck)
                    {
                        try
                        {
                            JSONObject jsonFilter = new JSONObject();
                            jsonFilter.put("year", year);
                            jsonFilter.put("month", month);
                            // The interval matches the 30 that getInterval returns for the month
                            // view.
                            jsonFilter.put("interval", 30);

                            String postUrl = nextMonthUrl;
                            // A URL with no query parameters gets "?filter=", otherwise
                            // "&filter=". URLEncoder turns the JSON braces, quotes and colons into
                            // percent escapes so the object fits in one parameter.
                            Uri uri = Uri.parse(postUrl);
                            try
                            {
                                if (uri.getQueryParameterNames().size() == 0)
                                {
                                    postUrl += "?filter=";
                                }
                                else
                                {
                                    postUrl += "&filter=";
                                }
                                String jsonParams = jsonFilter.toString();
                                postUrl += URLEncoder.encode(jsonParams, "UTF-8");
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            ((MainActivity)getActivity()).setCurrentUrlParameters(postUrl, "GET", null, false);

                            // The users parameter wraps MainActivity's current context selection
                            // as {"selected": ...}. Each later step reparses the URL, so after the
                            // first parameter every one is joined with "&".
                            if (getActivity() instanceof MainActivity)
                            {
                                uri = Uri.parse(postUrl);
                                JSONObject jsonObjectUsers = new JSONObject();
                                jsonObjectUsers.put("selected", ((MainActivity) getActivity()).getCurrentSelectedContextData());

                                try
                                {
                                    if (uri.getQueryParameterNames().size() == 0)
                                    {
                                        postUrl = postUrl.concat("?users=").concat(URLEncoder.encode(jsonObjectUsers.toString(), "UTF-8"));
                                    }
                                    else
                                    {
                                        postUrl = postUrl.concat("&users=").concat(URLEncoder.encode(jsonObjectUsers.toString(), "UTF-8"));
                                    }

                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                                // fns_filter and fns_sort are only added when the model has a
                                // selected advanced filter or sort; a null value leaves that
                                // parameter out.
                                if (searchFilterSortModel != null)
                                {
                                    String tempHolder = searchFilterSortModel.getAdvanceSelectedFilter();
                                    if (tempHolder != null)
                                    {
                                        uri = Uri.parse(postUrl);
                                        try
                                        {
                                            if (uri.getQueryParameterNames().size() == 0)
                                            {
                                                postUrl = postUrl.concat("?fns_filter=").concat(URLEncoder.encode(tempHolder, "UTF-8"));
                                            }
                                            else
                                            {
                                                postUrl = postUrl.concat("&fns_filter=").concat(URLEncoder.encode(tempHolder, "UTF-8"));
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                    tempHolder = searchFilterSortModel.getSelectedSort();
                                    if (tempHolder != null)
                                    {
                                        uri = Uri.parse(postUrl);
                                        try
                                        {
                                            if (uri.getQueryParameterNames().size() == 0)
                                            {
                                                postUrl = postUrl.concat("?fns_sort=").concat(URLEncoder.encode(tempHolder, "UTF-8"));
                                            }
                                            else
                                            {
                                                postUrl = postUrl.concat("&fns_sort=").concat(URLEncoder.encode(tempHolder, "UTF-8"));
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            }

                            // On success both fetched flags are set and the raw JSON is stored,
                            // then parsing moves to a background task whose onPostExecute paints
                            // this month through initEvents.
                            TwigmeAPI.fetch(getActivity(), postUrl, "GET", null, false, new TwigmeAPI.IAPICallback()
                            {
                                public void success(TwigmeAPI.CallResult result)
                                {
                                    yearEventsFetched.put(year, true);
                                    monthEventsFetched.put(monthKey, true);
                                    cardsJson = result.getResponseText();

                                    eventsJson.put(new SimpleDateFormat("MM-yyyy", Locale.getDefault()).format(date), cardsJson);
                                    SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String initDate = sdf.format(date);

                                    AsyncTaskLoadEventsInCalendar mLoadEventsInCalendar = new AsyncTaskLoadEventsInCalendar();
                                    mLoadEventsInCalendar.execute("init_event", result.getResponseText(), initDate);
                                }

                                // Failure leaves the fetched flags untouched, so returning to this
                                // month tries the fetch again.
                                public void failure(TwigmeAPI.CallResult result)
                                {
                                    Utils.showToast(getActivity(), "" + result.getFailureMessage());
                                    Log.e("TwigMe", "" + result.getFailureMessage());
                                }
                            });
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // Events for this month are already in the list, so only the grid cells
                        // are painted again.
                        initEvents(date);
                    }
                }
            }

            @Override
            public void onDateLongClicked(Date date)
            {

            }
        });
    }

    /**
     * Registers the fragment for every WeekView callback, uses full weekday names, and starts at
     * one visible day; initCalendarView later sets the day count for the current viewType.
     */
    private void initWeekViewCalendar(View view)
    {
        // Get a reference for the week view in the layout.
        mWeekView = (WeekView) view.findViewById(R.id.calendar_week_view);

        if (mWeekView != null)
        {
            mWeekView.setOnEventClickListener(this);
            mWeekView.setMonthChangeListener(this);
            mWeekView.setEventLongPressListener(this);
            mWeekView.setEmptyViewLongPressListener(this);

            setupDateTimeInterpreter(false);
            mWeekView.setNumberOfVisibleDays(1);
        }
    }

    /**
     * Shows the view for viewType and moves it to currentDate. For the month view it only
     * refetches or repaints when hasSearchFilterSort is true, as it is from refreshCalendar.
     */
    private void initCalendarView(boolean hasSearchFilterSort)
    {
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(currentDate);

        if (viewType == MONTH_VIEW)
        {
            mMonthView.setVisibility(View.VISIBLE);
            mWeekView.setVisibility(View.GONE);
            if (hasSearchFilterSort)
            {
                // refreshCalendar marks the month fetched before calling here, so (when
                // nextMonthUrl is set) onMonthChanged takes the repaint path through initEvents,
                // not a new fetch.
                mMonthView.getCalendarListener().onMonthChanged(currentDate);
            }
        }
        else if (viewType == WEEK_VIEW)
        {
            mMonthView.setVisibility(View.GONE);
            mWeekView.setVisibility(View.VISIBLE);
            mWeekView.setNumberOfVisibleDays(7);
            mWeekView.goToDate(currentCal);
        }
        else if (viewType == THREE_DAY_VIEW)
        {
            mMonthView.setVisibility(View.GONE);
            mWeekView.setVisibility(View.VISIBLE);
            mWeekView.setNumberOfVisibleDays(3);
            mWeekView.goToDate(currentCal);
        }
        else if (viewType == DAY_VIEW)
        {
            mMonthView.setVisibility(View.GONE);
            mWeekView.setVisibility(View.VISIBLE);
            mWeekView.setNumberOfVisibleDays(1);
            mWeekView.goToDate(currentCal);

            // Scroll to the earliest event of the day, or to 10 AM when there is none
            double hourToGo = 24;
            // getEvents takes the zero-based Calendar.MONTH, the same base it compares against.
            List<WeekViewEvent> dayEvents = getEvents(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));
            for (WeekViewEvent weekviewEvent: dayEvents)
            {
                Calendar cal = (Calendar) weekviewEvent.getStartTime().clone();
                // Only the hour is kept, so an earliest event at 14:45 scrolls to 14. Since
                // HOUR_OF_DAY is at most 23, a value of 24 still means no event was found.
                double hour = cal.get(Calendar.HOUR_OF_DAY);
                if (hourToGo > hour)
                {
                    hourToGo = hour;
                }
            }

            if (hourToGo < 24)
            {
                mWeekView.goToHour(hourToGo);
            }
            else
            {
                mWeekView.goToHour(10);
            }
        }
    }

    /**
     * Marks the grid cells for every event that starts or ends in the month of date. Each event is
     * walked one day at a time from its start to its end, and only days inside that month are set
     * on mMonthView.
     */
    private void initEvents(Date date)
    {
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(date);
        currentDate = date;

        int currentMonth = currentCal.get(Calendar.MONTH);
        List<WeekViewEvent> monthEvents = getEvents(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH));
        for (WeekViewEvent weekviewEvent: monthEvents)
        {
            // The start is cloned because it is moved forward below, while the event keeps its own
            // start time; the end is only compared.
            Calendar startCal = (Calendar) weekviewEvent.getStartTime().clone();
            Calendar endCal = weekviewEvent.getEndTime();

            ArrayList<Date> dates = new ArrayList<Date>();
            // After the first step the time is set to 00:00:30 of each following day. An event
            // from 22:00 on the last day of the prior month to 09:00 on the 2nd skips the first
            // day, then marks the 1st and the 2nd; the 3rd at 00:00:30 is after the end and stops
            // the loop. An event ending at exactly 00:00:00 does not mark that day.
            while (!startCal.after(endCal))
            {
                if (currentMonth == startCal.get(Calendar.MONTH))
                {
                    dates.add(startCal.getTime());
                    startCal.add(Calendar.DATE, 1);
                    startCal.set(Calendar.HOUR_OF_DAY, 0);
                    startCal.set(Calendar.MINUTE, 0);
                    startCal.set(Calendar.SECOND, 30);
                }
                else
                {
                    startCal.add(Calendar.DATE, 1);
                    startCal.set(Calendar.HOUR_OF_DAY, 0);
                    startCal.set(Calendar.MINUTE, 0);
                    startCal.set(Calendar.SECOND, 30);
                }
            }

            for (Date aDay: dates)
            {
                mMonthView.setEvent(aDay, weekviewEvent.getTitle(), weekviewEvent.getDisplayColor());
            }
        }
    }

    /**
     * Copies arguments into fields. A ParseException on the date is caught for the whole block, so
     * viewType and cardsJson are set but showOptionsMenu, nextMonthUrl and the theme fields keep
     * their defaults.
     */
    private void initVariables()
    {
        Bundle args = getArguments();
        try
        {
            if (args != null)
            {
                cardsJson = args.getString("cardsJson");
                // Keeps the argument JSON apart from cardsJson, which month fetches and searches
                // overwrite.
                cardsJsonMain = cardsJson;
                viewType = args.getInt("viewType");
                String currentDate = args.getString("currentDate");
                if (currentDate != null)
                {
                    this.currentDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(currentDate);
                }
                else
                {
                    this.currentDate = Calendar.getInstance().getTime();
                }
                showOptionsMenu = args.getBoolean("showOptionsMenu");

                if (cardsJson != null)
                {
                    // Seeds the month cache with the argument JSON under the month of currentDate,
                    // so selecting a day in that month passes the same cards on.
                    eventsJson.put(new SimpleDateFormat("MM-yyyy", Locale.getDefault()).format(this.currentDate), cardsJson);
                    try
                    {
                        JSONObject jsonObjectBase = new JSONObject(cardsJson);
                        if (jsonObjectBase.has("next_page"))
                        {
                            // Without a "next_page" key, nextMonthUrl stays null and month changes
                            // never fetch.
                            this.nextMonthUrl = jsonObjectBase.getString("next_page");
                        }
                    }
                    catch (JSONException ex)
                    {
                        ex.printStackTrace();
                    }
                }

                bgImgUrl = args.getString("bgimgurl");
                toolbarbgimgurl = args.getString("toolbarbgimgurl");
                toolBarThemeData = args.getString("toolBarThemeData");
                orgZviceID = args.getString("orgZviceID");
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Labels for WeekView. With shortDate only the first letter of the weekday is kept; it is then
     * upper-cased.
     */
    private void setupDateTimeInterpreter(final boolean shortDate)
    {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter()
        {
            @Override
            public String interpretDay(Calendar date)
            {
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEE", Locale.getDefault());
                String weekday = weekdayNameFormat.format(date.getTime());
                if (shortDate)
                {
                    weekday = String.valueOf(weekday.charAt(0));
                }

                return weekday.toUpperCase();
            }

            @Override
            public String interpretDate(Calendar date)
            {
                // "d/M" gives day then month without leading zeros, for example 5/3 for the fifth
                // of March.
                SimpleDateFormat monthDayFormat = new SimpleDateFormat("d/M", Locale.getDefault());
                return monthDayFormat.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour)
            {
                // Hours 0..23 map to 12-hour labels: 0 gives "12 AM", 12 gives "12 PM", 13 gives
                // "1 PM" and 9 gives "9 AM".
                if (hour == 0)
                {
                    return "12 AM";
                }

                if (hour == 12)
                {
                    return "12 PM";
                }

                return hour > 11 ? (hour - 12) + " PM" : (hour) + " AM";
            }
        });
    }

    /**
     * Runs the tapped card's request from its ct URL, method and JSON data. On success those
     * values become MainActivity's current URL parameters and the response replaces the shown
     * cards through updateCards.
     */
    @Override
    public void onEventClick(final WeekViewEvent event, RectF eventRect)
    {
        final CardModel cardModel = eventCardModelHashMap.get(event);
        TwigmeAPI.fetch(getActivity(), cardModel.getCtUrl(), cardModel.getCtMethod(), cardModel.getCtJsonData(), false, new TwigmeAPI.IAPICallback()
        {
            public void success(TwigmeAPI.CallResult result)
            {
                try
                {
                    ((MainActivity)getActivity()).setCurrentUrlParameters(cardModel.getCtUrl(), cardModel.getCtMethod(), cardModel.getCtJsonData(), true);
                    ((MainActivity)getActivity()).updateCards(result.getResponseText(), false, false, -1, false, null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            public void failure(TwigmeAPI.CallResult result)
            {
                Utils.showToast(getActivity(), "" + result.getFailureMessage());
                Log.e("TwigMe", "" + result.getFailureMessage());
            }
        });
    }

    /**
     * The card's long-press request is sent only when both its URL and method are set; the success
     * response is not used and only failures are reported.
     */
    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect)
    {
        final CardModel cardModel = eventCardModelHashMap.get(event);
        if (cardModel.getLngCtUrl() != null && cardModel.getLngCtMethod() != null)
        {
            TwigmeAPI.fetch(getActivity(), cardModel.getLngCtUrl(), cardModel.getLngCtMethod(), cardModel.getLngCtJsonData(), false, new TwigmeAPI.IAPICallback()
            {
                public void success(TwigmeAPI.CallResult result)
                {

                }

                public void failure(TwigmeAPI.CallResult result)
                {
                    Utils.showToast(getActivity(), "" + result.getFailureMessage());
                    Log.e("TwigMe", "" + result.getFailureMessage());
                }
            });
        }
    }

    /**
     * Nothing happens without day-view actions. One action records the pressed time and runs at
     * once, so it can read getCurrentLongPressDateTime; several actions open MainActivity's
     * chooser dialog without recording the time.
     */
    @Override
    public void onEmptyViewLongPress(Calendar time)
    {
        if (calendarDayViewModel != null && calendarDayViewModel.getActions() != null && calendarDayViewModel.getActions().length != 0)
        {
            if (calendarDayViewModel.getActions().length == 1)
            {
                SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                currentLongPressDateTime = sdf.format(time.getTime());

                InputWidgetDataSource tempInputWidgetDataSource = calendarDayViewModel.getActions()[0];
                if (getContext() instanceof  MainActivity)
                {
                    ActionsListener mActionsListener = new ActionsListener(getContext(), getActivity(), tempInputWidgetDataSource, null);
                    mActionsListener.performAction(null);
                }
            }
            else
            {
                if (getContext() instanceof  MainActivity)
                {
                    MainActivity mainActivity = (MainActivity) getContext();
                    mainActivity.generateCustomDialog(calendarDayViewModel.getActions());
                }
            }
        }
    }

    /**
     * WeekView's MonthLoader callback; getEvents compares newMonth directly with the zero-based
     * Calendar.MONTH.
     */
    @Override
    public List<? extends WeekViewEvent> onMonthChanged(int newYear, int newMonth)
    {
        return getEvents(newYear, newMonth);
    }

    /**
     * Parses card JSON off the UI thread. params are the mode, the JSON and, for "init_event", a
     * "yyyy-MM-dd HH:mm:ss" date; the result carries the mode and that date to onPostExecute.
     */
    private class AsyncTaskLoadEventsInCalendar extends AsyncTask<String, String, String[]>
    {
        @Override
        protected void onPreExecute()
        {
            if (getActivity() instanceof MainActivity)
            {
                ((MainActivity) getActivity()).showScanProgress(true);
            }
        }

        @Override
        protected String[] doInBackground(String... params)
        {
            String[] response = new String[2];
            response[0] = params[0];
            String cardsJsonInner = params[1];
            if ((params[0].equalsIgnoreCase("init_event")) && params.length > 1)
            {
                response[1] = params[2];
            }

            // deleteOld is false, so events already loaded stay, and new events whose id is
            // already present are skipped.
            initializeCards(cardsJsonInner, false);
            return response;
        }

        @Override
        protected void onPostExecute(String... result)
        {
            // Parsing and painting are split because initEvents changes the month view, which has
            // to happen on the UI thread.
            if (result[0].equalsIgnoreCase("init_event"))
            {
                SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = null;
                try
                {
                    date = sdf.parse(result[1]);
                    initEvents(date);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }

            if (getActivity() instanceof MainActivity)
            {
                ((MainActivity) getActivity()).showScanProgress(false);
            }
        }

        @Override
        protected void onProgressUpdate(String... text)
        {

        }
    }

    /**
     * Day-view loader. It replaces the current month's events from the cardsJson field in the
     * background, then positions the WeekView on the day and earliest hour.
     */
    private class AsyncTaskLoadInitializeEventsInCalendar extends AsyncTask<String, String, String>
    {

        @Override
        protected void onPreExecute()
        {
            if (getActivity() instanceof MainActivity)
            {
                ((MainActivity) getActivity()).showScanProgress(true);
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            initializeCards(cardsJson, true);
            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {
            initCalendarView(false);
            if (getActivity() instanceof MainActivity)
            {
                ((MainActivity) getActivity()).showScanProgress(false);
            }
        }
    }

    /**
     * Turns a card list response into events. With deleteOld, events of currentDate's month are
     * removed first, so a fresh response for that month replaces them instead of being merged. In
     * DAY_VIEW it also keeps the day-view actions and shows their message.
     */
    private void initializeCards(String cardsJson, boolean deleteOld)
    {
        if (deleteOld)
        {
            //delete old events
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);
            // Events are matched by start or end month, so an event crossing into the next month
            // is removed here as well.
            List<WeekViewEvent> monthEvents = getEvents(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
            for (WeekViewEvent weekviewEvent: monthEvents)
            {
                events.remove(weekviewEvent);
            }
        }

        try
        {
            Gson gson = new Gson();
            ApiResponseCardListSource apiResponseCardListSource = gson.fromJson(cardsJson, ApiResponseCardListSource.class);
            if (apiResponseCardListSource != null)
            {
                if (apiResponseCardListSource.data != null && apiResponseCardListSource.data.elements != null)
                {
                    for (int index = 0; index < apiResponseCardListSource.data.elements.size(); index++)
                    {
                        try
                        {
                        CardModel cardModel = new CardModel(
                                apiResponseCardListSource.data.elements.get(index).getTagId(),
                                apiResponseCardListSource.data.elements.get(index).getCardType(),
                                apiResponseCardListSource.data.elements.get(index).getTitle(),
                                apiResponseCardListSource.data.elements.get(index).getTitleIcon(),
                                apiResponseCardListSource.data.elements.get(index).getSubTitle(),
                                apiResponseCardListSource.data.elements.get(index).getShowContent(),
                                apiResponseCardListSource.data.elements.get(index).getContent(),
                                apiResponseCardListSource.data.elements.get(index).getYouTubeUrl(),
                                apiResponseCardListSource.data.elements.get(index).getYouTubeThumbnailUrl(),
                                apiResponseCardListSource.data.elements.get(index).getVideoUrl(),
                                apiResponseCardListSource.data.elements.get(index).getImageThumbsUrls(),
                                apiResponseCardListSource.data.elements.get(index).getImageUrls(),
                                apiResponseCardListSource.data.elements.get(index).getUrl(),
                                apiResponseCardListSource.data.elements.get(index).getMethod(),
                                apiResponseCardListSource.data.elements.get(index).getCardsJsonUrl(),
                                apiResponseCardListSource.data.elements.get(index).getShowHeader(),
                                apiResponseCardListSource.data.elements.get(index).getBackgroundImageUrl(),
                                apiResponseCardListSource.data.elements.get(index).getLatLong(),
                                apiResponseCardListSource.data.elements.get(index).getAddress(),
                                apiResponseCardListSource.data.elements.get(index).getImageCaptions()
                        );

                        InputWidgetDataSource[] inputWidgetDataSources = apiResponseCardListSource.data.elements.get(index).getInputWidgetDataSources();
                        cardModel.setInputWidgetDataSources(inputWidgetDataSources);
                        cardModel.setImageActions(apiResponseCardListSource.data.elements.get(index).getImageActions());
                        cardModel.setShifted(apiResponseCardListSource.data.elements.get(index).isShifted());
                        cardModel.setValidity(apiResponseCardListSource.data.elements.get(index).getValidity());
                        cardModel.setFullWidthCard(apiResponseCardListSource.data.elements.get(index).isFullWidthCard());
                        cardModel.setCardIcon(apiResponseCardListSource.data.elements.get(index).getCardIcon());
                        cardModel.setCardColor(apiResponseCardListSource.data.elements.get(index).getCardColor());

                        cardModel.setCtUrl(apiResponseCardListSource.data.elements.get(index).getCtUrl());
                        cardModel.setCtMethod(apiResponseCardListSource.data.elements.get(index).getCtMethod());
                        cardModel.setCtJsonData(apiResponseCardListSource.data.elements.get(index).getCtJsonData());
                        cardModel.setLngCtUrl(apiResponseCardListSource.data.elements.get(index).getLngCtUrl());
                        cardModel.setLngCtMethod(apiResponseCardListSource.data.elements.get(index).getLngCtMethod());
                        cardModel.setLngCtJsonData(apiResponseCardListSource.data.elements.get(index).getLngCtJsonData());
                        String content = apiResponseCardListSource.data.elements.get(index).getContent();
                        // Each card's content is itself a JSON string holding the event's fields,
                        // parsed with the same Gson instance.
                        WeekViewEvent weekViewEventItem = gson.fromJson(content, WeekViewEvent.class);
                        if (weekViewEventItem != null)
                        {
                            String startDateTime = weekViewEventItem.getStartDateTime();
                            String endDateTime = weekViewEventItem.getEndDateTime();
                            // Times are converted with Utils.convertDateTimeLocal, keeping the
                            // same pattern on both sides, and then parsed with the default locale
                            // into the Calendar start and end times WeekView draws with.
                            startDateTime = Utils.convertDateTimeLocal(startDateTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                            endDateTime = Utils.convertDateTimeLocal(endDateTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");

                            weekViewEventItem.setStartDateTime(startDateTime);
                            weekViewEventItem.setEndDateTime(endDateTime);
                            Calendar startTime = Calendar.getInstance();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            Date date = sdf.parse(startDateTime);
                            startTime.setTime(date);
                            Calendar endTime = Calendar.getInstance();
                            date = sdf.parse(endDateTime);
                            endTime.setTime(date);

                            weekViewEventItem.setStartTime(startTime);
                            weekViewEventItem.setEndTime(endTime);

                            String allDay = weekViewEventItem.getAllDayStr();

                            // "YES" in any case marks an all-day event; any other value, or none,
                            // leaves the parsed default.
                            if ("YES".equalsIgnoreCase(allDay))
                            {
                                weekViewEventItem.setAllDay(true);
                            }

                            // Duplicates are found by id only, so a card with a known id but new
                            // times keeps the older copy unless deleteOld removed it first.
                            if (!isEventExists(weekViewEventItem))
                            {
                                events.add(weekViewEventItem);
                                eventCardModelHashMap.put(weekViewEventItem, cardModel);
                            }
                        }
                        }
                        catch (Exception e)
                        {
                            Log.i("TwigMe", e.toString());
                        }
                    }
                }

                if (viewType == DAY_VIEW)
                {
                    if (apiResponseCardListSource.data != null && apiResponseCardListSource.data.calendarDayViewActions != null)
                    {
                        calendarDayViewModel = apiResponseCardListSource.data.calendarDayViewActions;
                        final CalendarDayViewModel dayViewModel = calendarDayViewModel;
                        // This method can run on an AsyncTask worker thread, and views may only
                        // change on the UI thread, so the message update is posted to the view.
                        txtWeekViewMessage.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (dayViewModel != null && dayViewModel.getMessage() != null)
                                {
                                    txtWeekViewMessage.setVisibility(View.VISIBLE);
                                    txtWeekViewMessage.setText(dayViewModel.getMessage());
                                }
                                else
                                {
                                    txtWeekViewMessage.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failing card is skipped. Any other failure ends parsing, and events added before it stay in the list.
            Log.i("TwigMe", e.toString());
        }
    }

    /**
     * Linear scan over the events list comparing ids with ==. Its result decides whether
     * initializeCards adds a parsed event.
     */
    private boolean isEventExists(WeekViewEvent eventItem)
    {
        boolean isEventExists = false;
        int itemInt, eventSize;
        eventSize = events.size();
        for (itemInt = 0; itemInt < eventSize; itemInt++)
        {
            WeekViewEvent singleEvent = events.get(itemInt);
            if (singleEvent.getId() == eventItem.getId())
            {
                isEventExists = true;
                break;
            }
        }

        return isEventExists;
    }

    /**
     * Returns events whose start or end date falls in the given year and zero-based month. Only
     * the "yyyy-MM-dd" prefix of each time is parsed, so the time of day is ignored. Events
     * without a start are skipped, and one that fails to parse is logged and skipped.
     */
    public List<WeekViewEvent> getEvents(final int newYear, final int newMonth)
    {
        List<WeekViewEvent> matchedEvents = new ArrayList<WeekViewEvent>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        for (WeekViewEvent event: events)
        {
            try
            {
                if (event.getStartDateTime() != null)
                {
                    Date date = sdf.parse(event.getStartDateTime());
                    Calendar startCal = Calendar.getInstance();
                    startCal.setTime(date);

                    date = sdf.parse(event.getEndDateTime());
                    Calendar endCal = Calendar.getInstance();
                    endCal.setTime(date);

                    // The else branch keeps an event that starts and ends in the same month from
                    // being added twice.
                    if (startCal.get(Calendar.MONTH) == newMonth && startCal.get(Calendar.YEAR) == newYear)
                    {
                        matchedEvents.add(event);
                    }
                    else
                    {
                        if (endCal.get(Calendar.MONTH) == newMonth && endCal.get(Calendar.YEAR) == newYear)
                        {
                            matchedEvents.add(event);
                        }
                    }
                }
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }

        return matchedEvents;
    }

    /**
     * Returns events that start on the given day, with a zero-based month; a multi-day event
     * counts only for its start day.
     */
    public List<WeekViewEvent> getEvents(final int newYear, final int newMonth, final int newDay)
    {
        List<WeekViewEvent> matchedEvents = new ArrayList<WeekViewEvent>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        for (WeekViewEvent event: events)
        {
            try
            {
                if (event.getStartDateTime() != null)
                {
                    Date date = sdf.parse(event.getStartDateTime());
                    Calendar startCal = Calendar.getInstance();
                    startCal.setTime(date);

                    if (startCal.get(Calendar.DATE) == newDay && startCal.get(Calendar.MONTH) == newMonth && startCal.get(Calendar.YEAR) == newYear)
                    {
                        matchedEvents.add(event);
                    }
                }
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }

        return matchedEvents;
    }

    /**
     * Replaces the current month's events with a new response, such as a search result, and marks
     * that month as fetched so the month grid repaints from memory instead of fetching. Both views
     * are then redrawn and initCalendarView(true) repositions them.
     */
    public void refreshCalendar(String cardsJson)
    {
        this.cardsJson = cardsJson;
        initializeCards(cardsJson, true);

        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        final int month = cal.get(Calendar.MONTH)+1;
        final int year = cal.get(Calendar.YEAR);
        yearEventsFetched.put(year, true);
        monthEventsFetched.put(year * 100 + month, true);
        eventsJson.put(new SimpleDateFormat("MM-yyyy", Locale.getDefault()).format(currentDate), cardsJson);

        mMonthView.refreshDrawableState();
        mMonthView.refreshCalendar(cal);

        mWeekView.refreshDrawableState();
        mWeekView.notifyDatasetChanged();
        initCalendarView(true);
    }

    /**
     * Reads the search and filter settings from the "data" object of cardsJson. Search box and
     * button are shown or hidden from them; any exception hides the button, and a response without
     * "data" changes nothing.
     */
    private void initSearchFilterSortVariables()
    {
        try
        {
            JSONObject jsonObjectBase = new JSONObject(cardsJson);
            if (jsonObjectBase.has("data"))
            {
                Gson gson = new Gson();
                CardListDataSource cardListDataSource = gson.fromJson(jsonObjectBase.getString("data"), CardListDataSource.class);

                if (cardListDataSource != null && cardListDataSource.searchAndFilter != null)
                {
                    this.searchFilterSortModel = cardListDataSource.searchAndFilter;

                    if (cardListDataSource.searchAndFilter.isShowSearch())
                    {
                        laySearch.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        laySearch.setVisibility(View.GONE);
                    }

                    if (cardListDataSource.searchAndFilter.getFilterModel() != null)
                    {
                        btnFilterAndSort.setVisibility(View.VISIBLE);
                        // Without a search box, the filter button turns into a text button 35 dp
                        // high. For example, a density of 2.75 gives 2.75 * 35, truncated to
                        // 96 px.
                        if (!cardListDataSource.searchAndFilter.isShowSearch())
                        {
                            double scale = getResources().getDisplayMetrics().density;
                            btnFilterAndSort.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_primary));
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (scale * 35));
                            params.setMargins(0,0,0,0);
                            btnFilterAndSort.setLayoutParams(params);

                            btnFilterAndSort.setText(getString(R.string.filter));
                            btnFilterAndSort.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
                            btnFilterAndSort.setAllCaps(false);
                            // The cast applies to scale before the multiply, so a density of 2.75
                            // gives 2 * 5 = 10 px of side padding.
                            btnFilterAndSort.setPadding((int)scale*5, 0, (int)scale*5, 0);
                        }
                    }
                    else
                    {
                        btnFilterAndSort.setVisibility(View.GONE);
                    }
                }
                else
                {
                    btnFilterAndSort.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            btnFilterAndSort.setVisibility(View.GONE);
        }
    }

    private String auto_complete_url, auto_complete_method;
    private boolean isTyping = false;
    /**
     * Delay in milliseconds between the last keystroke and the search request.
     */
    private final int TYPING_TIMEOUT = 1000;
    /**
     * A Handler built with no Looper binds to the thread that constructs the fragment and runs
     * typingTimeout there.
     */
    private final Handler timeoutHandler = new Handler();
    private Runnable typingTimeout;
    /**
     * Wires the search box. typingTimeout builds the search URL from the model's URL with filter,
     * users, fns_filter and fns_sort parameters, sends jsonObject as the body with the model's
     * method, and feeds the response to refreshCalendar. The text watcher schedules it with a
     * delay.
     */
    private void initializeSearchFilterSortElements()
    {
        if (searchFilterSortModel != null)
        {
            laySearchFilterSort.setVisibility(View.VISIBLE);
            auto_complete_url = searchFilterSortModel.getSearchModel().getUrl();
            auto_complete_method = searchFilterSortModel.getSearchModel().getMethod();

            typingTimeout = new Runnable()
            {
                @Override
                public void run()
                {
                    isTyping = false;

                    // The spinner is hidden again in both the success and the failure callback.
                    progress_spinner.setVisibility(View.VISIBLE);
                    String postUrl = auto_complete_url;
                    Uri uri = Uri.parse(postUrl);

                    try
                    {
                        Calendar currentCal = Calendar.getInstance();
                        currentCal.setTime(currentDate);
                        // The filter uses the month of currentDate, zero-based month plus one,
                        // with the month view's interval of 30, so a search covers the month being
                        // shown.
                        final int month = currentCal.get(Calendar.MONTH) + 1;
                        final int year = currentCal.get(Calendar.YEAR);

                        JSONObject jsonFilter = new JSONObject();
                        jsonFilter.put("year", year);
                        jsonFilter.put("month", month);
                        jsonFilter.put("interval", 30);

                        if (uri.getQueryParameterNames().size() == 0)
                        {
                            postUrl += "?filter=" + URLEncoder.encode(jsonFilter.toString(), "UTF-8");
                        }
                        else
                        {
                            postUrl += "&filter=" + URLEncoder.encode(jsonFilter.toString(), "UTF-8");
                        }

                        JSONObject jsonObjectUsers = new JSONObject();
                        jsonObjectUsers.put("selected", ((MainActivity) getActivity()).getCurrentSelectedContextData());

                        uri = Uri.parse(postUrl);
                        if (uri.getQueryParameterNames().size() == 0)
                        {
                            postUrl = postUrl.concat("?users=").concat(URLEncoder.encode(jsonObjectUsers.toString(), "UTF-8"));
                        }
                        else
                        {
                            postUrl = postUrl.concat("&users=").concat(URLEncoder.encode(jsonObjectUsers.toString(), "UTF-8"));
                        }
                    }
                    catch (Exception e)
                    {
                        // An encoding or users failure skips the rest of this block, but the fns
                        // parameters below are still tried and the request is still sent.
                        e.printStackTrace();
                    }

                    String tempHolder = searchFilterSortModel.getAdvanceSelectedFilter();
                    if (tempHolder != null)
                    {
                        uri = Uri.parse(postUrl);
                        try
                        {
                            if (uri.getQueryParameterNames().size() == 0)
                            {
                                postUrl = postUrl.concat("?fns_filter=").concat(URLEncoder.encode(tempHolder, "UTF-8"));
                            }
                            else
                            {
                                postUrl = postUrl.concat("&fns_filter=").concat(URLEncoder.encode(tempHolder, "UTF-8"));
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    tempHolder = searchFilterSortModel.getSelectedSort();
                    if (tempHolder != null)
                    {
                        uri = Uri.parse(postUrl);
                        try
                        {
                            if (uri.getQueryParameterNames().size() == 0)
                            {
                                postUrl = postUrl.concat("?fns_sort=").concat(URLEncoder.encode(tempHolder, "UTF-8"));
                            }
                            else
                            {
                                postUrl = postUrl.concat("&fns_sort=").concat(URLEncoder.encode(tempHolder, "UTF-8"));
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // jsonObject has to be built before this runnable is posted; the text watcher
                    // and the filter dialog both do that right before posting.
                    TwigmeAPI.fetch(getContext(), postUrl, auto_complete_method, jsonObject.toString(), false, new TwigmeAPI.IAPICallback()
                    {
                        public void success(TwigmeAPI.CallResult result)
                        {
                            try
                            {
                                refreshCalendar(result.getResponseText());
                                // Set after refreshCalendar, so clearing the box later restores
                                // cardsJsonMain.
                                isSearchResult = true;
                                Utils.hideKeyboard(getActivity());
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            progress_spinner.setVisibility(View.GONE);
                        }

                        public void failure(TwigmeAPI.CallResult result)
                        {
                            progress_spinner.setVisibility(View.GONE);
                            Utils.showToast(getContext(), "" + result.getFailureMessage());
                        }
                    });
                }
            };

            try
            {
                txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        // The search key is reported as handled, so the keyboard action stops
                        // there; searches only start from text changes through the delay.
                        boolean handled = actionId == EditorInfo.IME_ACTION_SEARCH;
                        return handled;
                    }
                });

                if (searchFilterSortModel.getSearchModel().getHint() != null)
                {
                    txt_search.setHint(searchFilterSortModel.getSearchModel().getHint());
                }

                if (searchFilterSortModel.getSearchModel().getDefaultText() != null)
                {
                    txt_search.setText(searchFilterSortModel.getSearchModel().getDefaultText());
                }

                txt_search.addTextChangedListener(new TextWatcher()
                {
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        // The close icon is set on every change; tapping it empties the box, which
                        // calls onTextChanged again with empty text.
                        txt_search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_close, 0);
                        txt_search.setDrawableClickListener(new CustomEditText.DrawableClickListener()
                        {
                            public void onClick(DrawablePosition target)
                            {
                                switch (target)
                                {
                                    case RIGHT:
                                        txt_search.setText("");
                                        break;
                                    default:
                                        break;
                                }

                            }

                        });

                        String text = s.toString();

                        // Restart the search delay on every change
                        timeoutHandler.removeCallbacks(typingTimeout);
                        // Searches need more than one non-blank character: "a" does nothing, "ab"
                        // searches 1000 ms after the last change. Only the length test trims; the
                        // untrimmed text is sent.
                        if (text.trim().length() > 1)
                        {
                            try
                            {
                                if (searchFilterSortModel.getSearchModel().getJsondata() != null && !searchFilterSortModel.getSearchModel().getJsondata().equalsIgnoreCase("null"))
                                {
                                    jsonObject = new JSONObject(searchFilterSortModel.getSearchModel().getJsondata());
                                }
                                else
                                {
                                    jsonObject = new JSONObject();
                                }
                                jsonObject.put("searchQuery", text);
                                timeoutHandler.postDelayed(typingTimeout, TYPING_TIMEOUT);

                                if (!isTyping)
                                {
                                    isTyping = true;
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            isTyping = false;
                            // One character cancels the pending search but keeps the results; only
                            // an empty box after a search restores the original events.
                            if (text.trim().length() == 0 && isSearchResult)
                            {
                                // Runs on the UI thread and removes the current month's search
                                // events before re-adding those from the argument JSON.
                                initializeCards(cardsJsonMain, true);
                                isSearchResult = false;
                                Utils.hideKeyboard(getActivity());
                            }
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    public void afterTextChanged(Editable s)
                    {

                    }
                });
            }
            catch (Exception e)
            {
                Log.e("TwigMe", "JSON syntax error");
            }
        }
        else
        {
            laySearchFilterSort.setVisibility(View.GONE);
        }
    }

    /**
     * Tints the search bar and recolours the tune icon white on dark colours and dark gray on
     * light ones. This replaces any background set on the button in initSearchFilterSortVariables,
     * and does nothing while there is no search model.
     */
    public void setSearchFilterSortBackgroundColor(int tintColor)
    {
        if (searchFilterSortModel != null)
        {
            laySearchFilterSort.setBackgroundColor(tintColor);

            if (Utils.isColorDark(tintColor))
            {
                btnFilterAndSort.setBackground(Utils.changeDrawableColor(getContext(), R.mipmap.ic_action_tune, Color.WHITE));
            }
            else
            {
                btnFilterAndSort.setBackground(Utils.changeDrawableColor(getContext(), R.mipmap.ic_action_tune, Color.DKGRAY));
            }
        }
    }

    public Date getCurrentDate()
    {
        return currentDate;
    }

    public String getCurrentLongPressDateTime()
    {
        // Empty until a long press on an empty slot runs a single day-view action.
        return currentLongPressDateTime;
    }

    /**
     * Number of days the current view covers: 1, 3, 7 or 30. Any other viewType is treated as a
     * month.
     */
    public int getInterval()
    {
        if (viewType == DAY_VIEW)
        {
            return 1;
        }
        else if (viewType == THREE_DAY_VIEW)
        {
            return 3;
        }
        else if (viewType == WEEK_VIEW)
        {
            return 7;
        }
        else if (viewType == MONTH_VIEW)
        {
            return 30;
        }

        return 30;
    }
}
