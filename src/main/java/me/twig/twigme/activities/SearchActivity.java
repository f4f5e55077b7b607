/*
 * Shows a search screen whose toolbar text field drives two server requests, both configured by a
 * SearchActionModel that arrives as a JSON string extra. Each text change cancels any pending
 * autocomplete request and, when the trimmed query is longer than one character, schedules a new
 * one a second later. The response's data.elements array is parsed into suggestion models and
 * shown in a RecyclerView. Tapping a suggestion, pressing the keyboard search key or tapping the
 * right-hand search icon opens MainActivity with ACTION_SEARCH and the URL, method and JSON body
 * to load. The delayed typingTimeout runnable reads the jsonObject field, which the text watcher
 * fills just before posting it.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.adapters.SearchRecyclerAdapter;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.CustomEditText;
import me.twig.twigme.helpers.DividerItemDecoration;
import me.twig.twigme.listeners.RecyclerItemClickListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SearchActionModel;
import me.twig.twigme.models.SearchSuggestionModel;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

    RecyclerView lstSearchSuggestion;
    CustomEditText txt_search;
    Toolbar toolbar;
    TextView toolbarTitle;
    TextView toolbarSubTitle;
    ProgressBar progress_spinner;
    private SearchActionModel searchActionModel;
    private String auto_complete_url, auto_complete_method, search_url, search_method;
    private JSONObject auto_complete_json_data, search_json_data;
    SearchRecyclerAdapter searchRecyclerAdapter;
    /**
     * Set to true when an autocomplete request is scheduled, and back to false when it runs or
     * when the query drops to one character or fewer.
     */
    private boolean isTyping = false;
    /**
     * Backing list for the suggestion adapter; the item click listener indexes it by adapter
     * position, so it must keep the same order as the rows on screen.
     */
    List<SearchSuggestionModel> lstSuggestion = new ArrayList<SearchSuggestionModel>();
    /**
     * Quiet period before autocomplete fires; typing "ab" then "abc" within 1000 ms sends only one
     * request, for "abc".
     */
    private final int TYPING_TIMEOUT = 1000; // ms
    /**
     * Created with the activity on the main thread, so the posted runnable and the UI updates in
     * its callbacks run on that thread.
     */
    private final Handler timeoutHandler = new Handler();
    private Runnable typingTimeout;
    /**
     * Autocomplete request body, rebuilt on each qualifying text change and read when
     * typingTimeout runs.
     */
    JSONObject jsonObject;
    String curr_context_Usertagid;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        txt_search = (CustomEditText) toolbar.findViewById(R.id.txt_search);
        progress_spinner = (ProgressBar) toolbar.findViewById(R.id.progress_spinner);

        lstSearchSuggestion= (RecyclerView)findViewById(R.id.lstSearchSuggestion);


        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Order matters: initializeParams sets searchActionModel, which the next two calls read,
        // and initializeVariables creates typingTimeout before initializeView registers the
        // watcher that posts it.
        initializeParams();
        initializeVariables();
        initializeView();
    }

    private void initializeParams() {
        Gson gson = new Gson();
        // Gson returns null for a missing extra; the endpoint fields then stay null, and
        // initializeView's hint lookup throws into its outer catch.
        searchActionModel = gson.fromJson( getIntent().getStringExtra("SEARCH_DATA"),SearchActionModel.class);

        curr_context_Usertagid = getIntent().getStringExtra("CONTEXT_DATA_Usertagid");
    }

    private void initializeVariables() {
        if(searchActionModel != null) {
            auto_complete_url = searchActionModel.getAuto_complete_url();
            auto_complete_method = searchActionModel.getAuto_complete_method();
            search_url = searchActionModel.getSearch_url();
            search_method = searchActionModel.getSearch_method();

        }

        // Runs once the user has paused typing: it shows the spinner and sends the current
        // jsonObject to the autocomplete endpoint.
        typingTimeout = new Runnable() {
            public void run() {
                isTyping = false;


                progress_spinner.setVisibility(View.VISIBLE);

                TwigmeAPI.fetch(SearchActivity.this, auto_complete_url, auto_complete_method, jsonObject.toString(), true, new TwigmeAPI.IAPICallback()  {
                    @Override
                    public void success(TwigmeAPI.CallResult result) {

                        try {
                            // The previous suggestions are cleared before parsing, so a failed
                            // parse leaves an empty or partly filled list rather than stale rows.
                            if (lstSuggestion == null) {
                                lstSuggestion = new ArrayList<SearchSuggestionModel>();
                            }
                            else {
                                lstSuggestion.clear();
                            }
                            // The expected shape is {"data":{"elements":[...]}}, and every element
                            // needs all seven string keys; a missing key makes getString throw and
                            // stops the loop.
                            JSONObject jsonobj = new JSONObject(result.getResponseText());
                            JSONObject data =  jsonobj.getJSONObject("data");
                            JSONArray elements = data.getJSONArray("elements");

                            for (int i = 0; i < elements.length(); i++) {
                                JSONObject elements_obj = elements.getJSONObject(i);
                                String title = elements_obj.getString("title");
                                String subtitle = elements_obj.getString("subtitle");
                                String imgurl = elements_obj.getString("imgurl");
                                String select = elements_obj.getString("select");
                                String url = elements_obj.getString("url");
                                String method = elements_obj.getString("method");
                                String jsondata = elements_obj.getString("jsondata");
                                SearchSuggestionModel searchSuggestionModel = new SearchSuggestionModel(title,
                                        subtitle, imgurl,
                                        select, url, method, jsondata);
                                lstSuggestion.add(searchSuggestionModel);
                            }

                            // A new adapter is attached for each response rather than notifying
                            // the old one.
                            searchRecyclerAdapter = new SearchRecyclerAdapter(getApplicationContext(), lstSuggestion);
                            lstSearchSuggestion.setAdapter(searchRecyclerAdapter);

                        } catch ( Exception e ) {
                            e.printStackTrace();
                            // Even on a parse failure the adapter is reset, so the list shows
                            // whatever was added before the exception.
                            searchRecyclerAdapter = new SearchRecyclerAdapter(getApplicationContext(), lstSuggestion);
                            lstSearchSuggestion.setAdapter(searchRecyclerAdapter);
                        }

                        progress_spinner.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void failure(TwigmeAPI.CallResult result) {

                        progress_spinner.setVisibility(View.INVISIBLE);
                        // The empty-string concatenation turns a null failure message into the
                        // text "null" instead of passing null.
                        Utils.showToast(SearchActivity.this, "" + result.getFailureMessage());
                    }
                });
            }
        };
    }

    private void initializeView() {

        try {

            // Puts the search icon in the right compound-drawable slot; only taps reported as
            // RIGHT trigger a search.
            txt_search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_search, 0);
            txt_search.setDrawableClickListener(new CustomEditText.DrawableClickListener() {
                @Override
                public void onClick(DrawablePosition target) {
                    switch (target) {
                        case RIGHT:
                            performSearch(txt_search.getText().toString().trim());
                            break;

                        default:
                            break;
                    }
                }
            });

            txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the IME search action is consumed; returning false lets other editor
                    // actions fall through to default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        performSearch(txt_search.getText().toString().trim());

                        return true;
                    }
                    return false;
                }
            });

            // If searchActionModel is null, this call throws and the outer catch skips registering
            // the text watcher below.
            if (searchActionModel.getSearch_hint() != null) {
                txt_search.setHint( searchActionModel.getSearch_hint() );
            }

            txt_search.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // user is typing: reset already started timer (if existing)
                    String searchquery = cs.toString();

                    // Cancels the request scheduled by the previous keystroke, so only the last
                    // change inside the timeout window reaches the server.
                    timeoutHandler.removeCallbacks(typingTimeout);

                    // A query of " a " trims to length 1 and sends nothing, while "ab" schedules a
                    // request; the untrimmed text is what goes into searchQuery.
                    if (searchquery.trim().length() > 1) {

                        try {
                            // The configured template string is parsed afresh each time, so every
                            // request is the base fields plus the latest searchQuery.
                            jsonObject = new JSONObject( searchActionModel.getAuto_complete_json_data() );

                            jsonObject.put("searchQuery", searchquery);

                            timeoutHandler.postDelayed(typingTimeout, TYPING_TIMEOUT);
                            if (isTyping == false) {
                                isTyping = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        // The pending request was already removed above, so nothing is sent and
                        // the last suggestions stay visible.
                        isTyping = false;
                    }
                }
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }
                public void afterTextChanged(Editable s) {
                }
            });

        } catch (Exception e) {
            // Any exception during listener setup lands here, including one caused by a null
            // searchActionModel.
            Log.e("TwigMe", "JSON syntax error");
        }


        // Creating RecyclerView.LayoutManager extending the LayoutManager abstract class.It defines the positioning of Items within the RecyclerView.


        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());


        // Adding LinearLayoutManager which will place the items in a linear list.
        lstSearchSuggestion.setLayoutManager(layoutManager);


        // Adding an inbuilt DefaultItemAnimator which uses the Item Add / Remove Animations.

        lstSearchSuggestion.setItemAnimator(new DefaultItemAnimator());

        lstSearchSuggestion.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // The position reported here indexes lstSuggestion directly, which relies on the adapter
        // showing that list in the same order.
        lstSearchSuggestion.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), lstSearchSuggestion,new RecyclerItemClickListener.OnItemClickListener()
        {

            @Override

            public void onItemClick(View view, int position)

            {

                showResultOnSuggestionClick( lstSuggestion.get(position) );
            }

            @Override

            public void onLongItemClick(View view, int position) {

            }
        }
        ));

    }

    /**
     * Sends a suggestion's own URL, method and JSON body to MainActivity, with the same display
     * flags that performSearch uses.
     */
    public void showResultOnSuggestionClick(SearchSuggestionModel searchSuggestionModel ) {

        Intent searchIntent = new Intent(this, MainActivity.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra("url", searchSuggestionModel.getUrl() );
        searchIntent.putExtra("method", searchSuggestionModel.getMethod() );
        searchIntent.putExtra("jsondata", searchSuggestionModel.getJsondata() );
        searchIntent.putExtra("expandToolbar", false);
        searchIntent.putExtra("loginrequired", false);
        searchIntent.putExtra("showSidebarMenu", true);
        searchIntent.putExtra("showFloatingActionMenu",false);

        startActivity(searchIntent);

    }

    /**
     * Uses the search endpoint from the model, plus its search JSON template with searchQuery
     * added; if the template fails to parse, jsondata is left out but MainActivity is still
     * started.
     */
    public void performSearch(String search_qry) {

        // search results will be shown in mainactivity

        Intent searchIntent = new Intent(this, MainActivity.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra("url", search_url );
        searchIntent.putExtra("method", search_method );

        try {
            JSONObject jsonObject_search = new JSONObject( searchActionModel.getSearch_json_data() );
            jsonObject_search.put( "searchQuery", search_qry );

            searchIntent.putExtra("jsondata", jsonObject_search.toString() );
        } catch (Exception e) {
            e.printStackTrace();
        }

        searchIntent.putExtra("expandToolbar", false);
        searchIntent.putExtra("loginrequired", false);
        searchIntent.putExtra("showSidebarMenu", true);
        searchIntent.putExtra("showFloatingActionMenu",false);


        startActivity(searchIntent);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Hides the soft keyboard, which the search field may have opened, as the screen closes.
        Utils.hideKeyboard(this);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow follows the same path as the back key, including keyboard hiding
        // and the slide animation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
