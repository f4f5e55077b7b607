/*
 * Shows what a scanned QR code or an opened link points to, before the user has signed in. The
 * text arrives as the "result_text" intent extra. Text that TwigMeChecker accepts as a tag, share
 * URL or business URL triggers loginTwigMeForDummyUser and then a card request, and updateCards
 * turns the JSON response into a title, toolbar colours and either a CardsListFragment or a
 * NoResultsFoundFragment. Any other URL, or plain text, goes straight to a WebViewFragment.
 * Toolbar colours come from Palette swatches of a background image, and the toolbar may also take
 * a background image; both images load through Picasso, from an external-storage cache that
 * DownloadImageForCache fills. The login and the fetch share one progress dialog and one
 * no-connection layout whose button retries the login.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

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
import java.util.HashMap;
import java.util.List;

import me.twig.collapsibleToolbar.HeaderView;
import me.twig.collapsibleToolbar.ViewBehavior;
import me.twig.twigme.R;
import me.twig.twigme.adapters.ContextSpinnerAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.fragments.WebViewFragment;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.ContextModel;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = "ScanQRActivity";
    static int progressBarCount;
    AppBarLayout appBarLayout;
    Toolbar toolbar;
    HeaderView toolbarHeaderView;
    HeaderView floatHeaderView;
    ApiResponseSource apiResponseSource = new ApiResponseSource();
    NestedScrollView layNoInternetConnection;
    Button btnTryAgain, butsu, butli;
    Activity thisActivity;
    /**
     * Kept in fields because Picasso holds only a weak reference to a Target, so an unreferenced
     * one could be collected before the image arrives.
     */
    private Target backgroundImageTarget;
    private Target toolbarBackgroundImageTarget;
    private CollapsingToolbarLayout collapsing_toolbar_layout;
    private ImageView img_toolbar_logo;
    /**
     * -1 means no palette colour was picked. Because -1 is also the int for opaque white, a swatch
     * that is exactly white is treated as no colour.
     */
    private int statusBarColor = -1;
    private int toolbarBackGroundColor = -1;
    private int toolbarTextColor = -1;
    /**
     * Records which header the offset listener last showed. The expand branch hides the toolbar
     * header and sets this to true; the collapse branch shows that header again and sets it to
     * false.
     */
    private boolean isHideToolbarView = false;
    private TransparentProgressDialog transparentProgressDialog;
    /**
     * Holds the raw "users" JSON array under the key "users" when the last response had a
     * non-empty user list. setContextBar replaces it with an empty map on every call, and the
     * offset listener checks its size before asking for the context bar.
     */
    public HashMap<String, String> current_context_data = new HashMap<>();
    List<ContextModel> contextUserList = new ArrayList<>();
    private ContextSpinnerAdapter adapterSpinner;
    private Spinner spinner_context;
    private LinearLayout lay_context;
    private int contextLastSelectedPosition = 0;
    private boolean contextIsLoaded = false;
    /**
     * Read from data.ExpandBusinessToolbar in each response, false when that key is absent, and
     * passed to expandToolBar.
     */
    private boolean expandBusinessToolbar = false;
    private String pattern1 = "http://www." + Constants.DOMAIN + "/.*";
    private String pattern2 = "http://"+ Constants.DOMAIN + "/.*";
    private String pattern3 = "https://www." + Constants.DOMAIN + "/.*";
    private String pattern4 = "https://"+ Constants.DOMAIN + "/.*";
    private String result_text;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_scan_qr_result_on_signup_login_screen);
        thisActivity = this;

        transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
        // Not cancelable, so the back key cannot dismiss it while a login or card request runs;
        // each callback path hides it explicitly instead.
        transparentProgressDialog.setCancelable(false);

        // initToolbar must run first, because it binds the header views, collapsing layout and
        // spinner that the title, colour and context helpers use. initViews must run before
        // processData, whose offline path shows layNoInternetConnection.
        initToolbar();
        initViews();

        processData();
    }

    /**
     * Synchronized on the activity, so each show or dismiss completes before the next one starts
     * and calls take effect in order.
     */
    public synchronized void showScanProgressDialog(boolean show)
    {
        if(show)
        {
            transparentProgressDialog.show();
        }
        else
        {
            transparentProgressDialog.dismiss();
        }
    }


    /**
     * Public alias that only delegates to showScanProgressDialog.
     */
    public synchronized void showScanProgress(boolean show)
    {
        showScanProgressDialog(show);
    }

    /**
     * Routes the scanned or linked text. Recognised text goes through the login-and-fetch path.
     * Other URLs open in a WebViewFragment after their prefix is normalised, and any remaining
     * text is handed over as data.
     */
    private void processData()
    {
        Intent intentContext = getIntent();
        result_text = intentContext.getStringExtra("result_text");
        // Any one of the three checks is enough. tryTwigMeLogin repeats them in its own order to
        // pick the request.
        boolean isValid = TwigMeChecker.isTwigMeTag(result_text, true) || TwigMeChecker.isTwigMeShareURL(result_text)
                || TwigMeChecker.isTwigMeBusinessUrl(result_text);
        if (isValid)    //valid
        {
            tryTwigMeLogin();
        }
        else    //not valid
        {
            if(Utils.isUrl(result_text))    //url
            {
                if(!result_text.startsWith("www.") && !result_text.startsWith("http://") && !result_text.startsWith("https://"))
                {
                    result_text = "www." + result_text;
                }

                if(!result_text.startsWith("http://") && !result_text.startsWith("https://"))
                {
                    result_text = "http://" + result_text;
                }

                // Replaces the container content and adds a back-stack entry, so the first back
                // press pops it and onBackPressed then finishes the activity.
                WebViewFragment fragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("url", result_text);
                fragment.setArguments(bundle);
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment, fragment);
                trans.addToBackStack(null);
                trans.commit();
            }
            else    //data
            {
                // Text that is not a URL is passed unchanged under the "data" key rather than
                // "url".
                WebViewFragment fragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("data", result_text);
                fragment.setArguments(bundle);
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment, fragment);
                trans.addToBackStack(null);
                trans.commit();
            }
        }
    }

    /**
     * Binds the toolbar views, prepares the two Picasso targets and registers the listener that
     * swaps between the toolbar header and the floating header as the app bar collapses.
     */
    private void initToolbar()
    {
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        toolbarHeaderView = (HeaderView) findViewById(R.id.toolbar_header_view);
        toolbarHeaderView.setBackgroundColor(Color.TRANSPARENT);
        toolbarHeaderView.setPadding(0, 0, 0, 0);
        // Edits the toolbar header's params in place to wrap content. The cast requires that
        // header to be a direct child of the Toolbar.
        Toolbar.LayoutParams params = (Toolbar.LayoutParams) toolbarHeaderView.getLayoutParams();
        params.width = Toolbar.LayoutParams.WRAP_CONTENT;
        params.height = Toolbar.LayoutParams.WRAP_CONTENT;

        floatHeaderView = (HeaderView) findViewById(R.id.float_header_view);
        floatHeaderView.setBackgroundColor(Color.TRANSPARENT);
        float density = getResources().getDisplayMetrics().density;
        // Converts 16dp of left padding to pixels: density 2.0 gives 32px and 3.0 gives 48px. The
        // int cast truncates fractions, so 16 × 1.33 = 21.28 becomes 21.
        floatHeaderView.setPadding((int) (16 * density), 0, 0, 0);
        CoordinatorLayout.LayoutParams paramsFloat = (CoordinatorLayout.LayoutParams) floatHeaderView.getLayoutParams();
        // Installs ViewBehavior as the floating header's CoordinatorLayout behaviour.
        // requestLayout makes the changed params take effect.
        ViewBehavior viewBehavior = new ViewBehavior(getApplicationContext(), false);
        paramsFloat.setBehavior(viewBehavior);
        floatHeaderView.requestLayout();

        collapsing_toolbar_layout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);

        img_toolbar_logo = (ImageView) findViewById(R.id.img_toolbar_logo);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        //Context Spinner
        lay_context = (LinearLayout)floatHeaderView.findViewById(R.id.lay_context);
        spinner_context = (Spinner) lay_context.findViewById(R.id.spinner_context);
        contextIsLoaded = false;
        // The context bar starts hidden until a response supplies users.
        setContextBarVisibility(false);

        // Gives both headers a non-null title (the app name) before anything calls
        // HeaderViewBackGroundColor, which calls getTitle().equalsIgnoreCase.
        setPageTitle(null);

        // Turns a loaded background image into toolbar and status-bar colours through an
        // asynchronous Palette pass. A failed or null load leaves the current colours as they are.
        backgroundImageTarget = new Target()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                if(bitmap != null)
                {
                    // Caps the palette at 24 colours. The swatches are tried in the order below,
                    // and the first one present supplies both the fill colour and the title-text
                    // colour.
                    Palette.from(bitmap).maximumColorCount(24).generate(new Palette.PaletteAsyncListener()
                    {
                        @Override
                        public void onGenerated(Palette p)
                        {
                            // Reset first, so an image with no usable swatch takes the
                            // default-colour branch instead of keeping the previous image's
                            // colours.
                            statusBarColor = -1;
                            toolbarBackGroundColor = -1;
                            toolbarTextColor = -1;
                            if(p.getDarkVibrantSwatch() != null)
                            {
                                toolbarBackGroundColor = p.getDarkVibrantSwatch().getRgb();
                                toolbarTextColor = p.getDarkVibrantSwatch().getTitleTextColor();
                            }
                            else if(p.getVibrantSwatch() != null)
                            {
                                toolbarBackGroundColor = p.getVibrantSwatch().getRgb();
                                toolbarTextColor = p.getVibrantSwatch().getTitleTextColor();
                            }
                            else if(p.getLightVibrantSwatch() != null)
                            {
                                toolbarBackGroundColor = p.getLightVibrantSwatch().getRgb();
                                toolbarTextColor = p.getLightVibrantSwatch().getTitleTextColor();
                            }
                            else if(p.getMutedSwatch() != null)
                            {
                                toolbarBackGroundColor = p.getMutedSwatch().getRgb();
                                toolbarTextColor = p.getMutedSwatch().getTitleTextColor();
                            }
                            else if(p.getDarkMutedSwatch() != null)
                            {
                                toolbarBackGroundColor = p.getDarkMutedSwatch().getRgb();
                                toolbarTextColor = p.getDarkMutedSwatch().getTitleTextColor();
                            }
                            else if(p.getLightMutedSwatch() != null)
                            {
                                toolbarBackGroundColor = p.getLightMutedSwatch().getRgb();
                                toolbarTextColor = p.getLightMutedSwatch().getTitleTextColor();
                            }

                            // Derives both bars from one base colour, using factor 0.6 for the
                            // status bar and 0.8 for the toolbar, so they differ only by the
                            // shading Utils.makeColorDarkLight applies.
                            if(toolbarBackGroundColor != -1)
                            {
                                statusBarColor = Utils.makeColorDarkLight(toolbarBackGroundColor, 0.6f);
                                toolbarBackGroundColor = Utils.makeColorDarkLight(toolbarBackGroundColor, 0.8f);
                                showActionBarColor(statusBarColor, toolbarBackGroundColor, toolbarTextColor);
                            }
                            else
                            {
                                // With no swatch, falls back to the theme's primary colours and
                                // white title text.
                                showActionBarColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark)
                                        , ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary), Color.WHITE);
                            }
                        }
                    });
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable)
            {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable)
            {
            }
        };

        // Uses the loaded image itself as the collapsing layout's background. A failure only logs,
        // so the previous background stays.
        toolbarBackgroundImageTarget = new Target()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                if(bitmap != null)
                {
                    setToolBarBackGroundColor(bitmap);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable)
            {
                Log.e("TwigMe", "Toolbar bitmap not loaded");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable)
            {
            }
        };

        // Collapsing Toolbar
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                // verticalOffset is 0 only when fully expanded and goes negative as the bar
                // collapses. Only at exactly 0 does the floating header get its grey fill.
                if (verticalOffset == 0)
                {
                    // Fully Expanded.
                    HeaderViewBackGroundColor(floatHeaderView, true);
                }
                else
                {
                    // Not Fully Expanded.
                    HeaderViewBackGroundColor(floatHeaderView, false);
                }

                // Example: an offset of -150 with a range of 300 gives 0.5, which takes the expand
                // branch if the flag is false, while -300 gives 1.0, the collapse branch. With a
                // range of 0 and an offset of 0 the float division yields NaN, which fails both
                // tests, so neither branch runs.
                int scrollRange = appBarLayout.getTotalScrollRange();
                //percentage of collapse
                float percentage = (float) Math.abs(verticalOffset) / (float) scrollRange;
                // Collapse
                if (percentage == (float) 1 && isHideToolbarView)
                {
                    // Collapse branch: runs once per full collapse because it flips
                    // isHideToolbarView back to false. It shows the toolbar header, clears both
                    // fills and makes the toolbar transparent.
                    toolbarHeaderView.setVisibility(View.VISIBLE);
                    floatHeaderView.setVisibility(View.GONE);
                    HeaderViewBackGroundColor(toolbarHeaderView, false);
                    HeaderViewBackGroundColor(floatHeaderView, false);
                    isHideToolbarView = !isHideToolbarView;
                    setContextBarVisibility(false);
                    toolbar.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.color.transparent));
                    toolbarHeaderView.setSelected(true);
                }
                else if (percentage < (float) 1 && !isHideToolbarView)
                {//expand
                    // Expand branch: runs once when the bar leaves the fully collapsed state, and
                    // also on the first callback, since the flag starts false. It shows the
                    // floating header and asks for the context bar only when the last response
                    // listed users.
                    toolbarHeaderView.setVisibility(View.GONE);
                    floatHeaderView.setVisibility(View.VISIBLE);
                    HeaderViewBackGroundColor(toolbarHeaderView, false);
                    isHideToolbarView = !isHideToolbarView;
                    if(current_context_data.size() > 0)
                    {
                        setContextBarVisibility(true);
                    }
                    floatHeaderView.setSelected(true);
                }
            }
        });

        //Setting up default title
        String title = getIntent().getStringExtra("title");
        // Uses the "title" extra when present, otherwise Constants.APP_NAME.
        title = title == null ? Constants.APP_NAME: title;
        // Guarded because getSupportActionBar returns null when no action bar is installed.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    /**
     * Binds the no-connection layout and its buttons. onClick in this class handles all three
     * clicks.
     */
    private void initViews()
    {
        layNoInternetConnection = (NestedScrollView)findViewById(R.id.layNoInternetConnection);
        btnTryAgain = (Button)findViewById(R.id.btnTryAgain);
        butsu = (Button)findViewById(R.id.butsu);
        butli = (Button)findViewById(R.id.butli);

        butsu.setOnClickListener(this);
        butli.setOnClickListener(this);
        btnTryAgain.setOnClickListener(this);
    }

    /**
     * Logs in with loginTwigMeForDummyUser and, on success, chooses a card request from the kind
     * of scanned text. Both the offline path and a failure message equal to the no-connection text
     * show the retry layout.
     */
    private void tryTwigMeLogin()
    {
        // When offline, no request is made. The toast and retry layout let btnTryAgain call this
        // method again.
        if(Utils.isInternetAvailable(this))
        {
            showScanProgressDialog(true);

            try
            {
                // The catch below only sees RuntimeExceptions thrown synchronously by this call.
                // Failures reported through the callback go to failure() instead.
                TwigmeAPI.loginTwigMeForDummyUser(this, new TwigmeAPI.IAPICallback()
                {
                    @Override
                    public void success(TwigmeAPI.CallResult result)
                    {
                        showScanProgressDialog(false);
                        // The connection works at this point, so the retry layout is hidden before
                        // the fetch starts.
                        setNoInternetConnectionVisibilty(false);
                        
                        // Checks run in the order share URL, business URL, tag, so text matching
                        // several rules is handled by the first one. A share URL is fetched as is
                        // with GET.
                        if(TwigMeChecker.isTwigMeShareURL(result_text))
                        {
                            ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity.this.refresh(result_text,
                                    "GET");
                        }
                        else if(TwigMeChecker.isTwigMeBusinessUrl(result_text))
                        {
                            // Takes everything after the last slash, so "…/b/42" gives "42". A
                            // trailing slash gives an empty id, and text with no slash is taken
                            // whole, since -1 + 1 = 0.
                            String strIds = result_text.substring(result_text.lastIndexOf("/") + 1);
                            ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity.this.refresh(Constants.ACCESS_DETAILSCARD_FROM_STRING.concat(strIds),
                                    "GET");
                        }
                        else if(TwigMeChecker.isTwigMeTag(result_text, true))
                        {
                            try
                            {
                                // Builds {"tagIds":[tag]} around the single tag extracted from the
                                // scanned text and POSTs it to BASECARD_URL.
                                JSONObject baseCardjsonBody = new JSONObject();
                                ArrayList<String> tagIds = new ArrayList<>();
                                tagIds.add(TwigMeChecker.getTwigMeTagFromTwigMeUrl(result_text));
                                baseCardjsonBody.put("tagIds", new JSONArray(tagIds));

                                ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity.this.refresh(Constants.BASECARD_URL,
                                        "POST", baseCardjsonBody.toString());
                            }
                            catch (Exception ex)
                            {
                                // A JSON error here only prints its trace. The dialog was already
                                // hidden, so the screen stays as it was.
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void failure(TwigmeAPI.CallResult result)
                    {
                        showScanProgressDialog(false);
                        // Always toasts the failure message. The retry layout appears only when
                        // that message equals the no-connection string, ignoring case.
                        Utils.showToast(thisActivity, "" + result.getFailureMessage());

                        if(result.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.no_internet_connection_message)))
                        {
                            setNoInternetConnectionVisibilty(true);
                        }
                    }
                });
            }
            catch(RuntimeException e)
            {
                // Hides the dialog before leaving. NEW_TASK together with CLEAR_TASK starts
                // AuthenticationActivity as the only activity of a fresh task, and finish ends
                // this one.
                showScanProgressDialog(false);
                Log.e("TwigMe", e.toString());
                Intent sen = new Intent(this, AuthenticationActivity.class);
                sen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(sen);
                finish();
            }
        }
        else
        {
            Utils.showToast(this, getApplicationContext().getResources().getString(R.string.no_internet_connection_message));
            setNoInternetConnectionVisibilty(true);
        }
    }

    private void setNoInternetConnectionVisibilty(boolean isShow)
    {
        if(isShow)
        {
            layNoInternetConnection.setVisibility(View.VISIBLE);
        }
        else
        {
            layNoInternetConnection.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        // btnTryAgain repeats the login and fetch. butsu and butli do the same thing: open
        // AuthenticationActivity with CLEAR_TOP and close this screen.
        switch(v.getId())
        {
            case R.id.btnTryAgain:
                tryTwigMeLogin();
                break;

            case R.id.butsu:
                try
                {
                    Intent i = new Intent(this, AuthenticationActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    this.finish();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            break;

            case R.id.butli:
                try
                {
                    Intent i = new Intent(this, AuthenticationActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    this.finish();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Pops without calling super, so the default back handling never runs.
        // executePendingTransactions applies the pop immediately, so the count checked next is
        // current.
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().executePendingTransactions();

        // Example: after processData's WebViewFragment the count is 1, the pop leaves 0 and the
        // activity finishes. With two entries the pop leaves 1, which also finishes the activity.
        if(getSupportFragmentManager().getBackStackEntryCount() <= 1)
        {
            this.finish();
        }
    }

    /**
     * Stacks a NoResultsFoundFragment over the current content using add rather than replace, and
     * passes it the whole response plus the two image URLs.
     */
    public void showNoResultsFound(String sourceJson)
    {
        try
        {
            JSONObject parser = new JSONObject(sourceJson);
            String background_image_url = null;
            // Each URL stays null when its key is absent, and the fragment receives that null.
            if(parser.has("bgimgurl"))
            {
                background_image_url = parser.getString("bgimgurl");
            }

            String toolbar_background_image_url = null;
            if(parser.has("toolbarbgimgurl"))
            {
                toolbar_background_image_url = parser.getString("toolbarbgimgurl");
            }

            NoResultsFoundFragment aboutFragment = new NoResultsFoundFragment();
            Bundle args = new Bundle();
            args.putString("cardsJson", sourceJson);
            args.putString("bgimgurl", background_image_url);
            args.putString("toolbarbgimgurl", toolbar_background_image_url);
            aboutFragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, aboutFragment);
            transaction.addToBackStack(null);
            // commitAllowingStateLoss lets this run from a network callback after the activity
            // state has been saved; the transaction is then lost if the activity is recreated.
            transaction.commitAllowingStateLoss();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Both overloads load a new page (displayAsSamePage false). The three-argument form adds a
     * JSON request body.
     */
    public void refresh(String url, String method)
    {
        fetchCards(false, url, method);
    }

    public void refresh(String url, String method, String jsonBody)
    {
        fetchCards(false, url, method, jsonBody);
    }

    /**
     * params must hold the URL and the method, plus an optional body; fewer than two entries throw
     * ArrayIndexOutOfBoundsException before any request is made.
     */
    public void fetchCards(final boolean displayAsSamePage, String...params)
    {
        String url = params[0];
        String method = params[1];
        // Defaults to the text "{}" when no third parameter is given.
        String jsonBody = new JSONObject().toString();

        if(params.length>2)
            jsonBody = params[2];

        showScanProgressDialog(true);
        TwigmeAPI.fetch_for_dummy_user(thisActivity, url, method, jsonBody, false, new TwigmeAPI.IAPICallback()
        {
            @Override
            public void success(TwigmeAPI.CallResult result)
            {
                // updateCards runs before the dialog is hidden, so the dialog stays up while the
                // response is applied.
                ScanQRResultOnSignupLoginScreenAndLinkClickFromExternalSourceActivity.this.updateCards(result.getResponseText(),
                        displayAsSamePage);
                showScanProgressDialog(false);
                setNoInternetConnectionVisibilty(false);
            }

            @Override
            public void failure(TwigmeAPI.CallResult result)
            {
                Utils.showToast(thisActivity, "" + result.getFailureMessage());
                Log.i(TAG, result.getFailureMessage());
                showScanProgressDialog(false);

                if(result.getFailureMessage().equalsIgnoreCase(getResources().getString(R.string.no_internet_connection_message)))
                {
                    setNoInternetConnectionVisibilty(true);
                }
            }
        });
    }

    /**
     * Parses a card response once to set toolbar state, title, colours and the context spinner. It
     * then decides between the no-results screen and a second Gson parse that feeds the cards
     * fragment.
     */
    public void updateCards(String sourceJson, boolean displayAsSamePage)
    {
        boolean isShowNoResultsFound = false;
        try
        {
            JSONObject parser = new JSONObject(sourceJson);

            // pagetype defaults to 1 when the response omits it. It matters only for the
            // empty-list check below.
            int pagetype = 1;
            if(parser.has("pagetype"))
            {
                pagetype = parser.getInt("pagetype");
            }

            String background_image_url = null;
            if(parser.has("bgimgurl"))
            {
                background_image_url = parser.getString("bgimgurl");
            }

            String toolbar_background_image_url = null;
            if(parser.has("toolbarbgimgurl"))
            {
                toolbar_background_image_url = parser.getString("toolbarbgimgurl");
            }

            String title = null;
            if(parser.has("title"))
                title = parser.getString("title");

            String subtitle = null;
            if(parser.has("subtitle"))
                subtitle = parser.getString("subtitle");

            // read but not used; a wrongly typed value still fails the parse
            if(parser.has("numcolumns"))
                parser.getInt("numcolumns");

            if(parser.has("homeurl"))
            {
                parser.getString("homeurl");
            }

            if(parser.has("homemethod"))
            {
                parser.getString("homemethod");
            }

            if(parser.has("homejsondata"))
            {
                parser.getString("homejsondata");
            }

            JSONObject upperMetaData;

            // A response without "data", or with no ExpandBusinessToolbar flag in it, collapses
            // the toolbar again.
            if(parser.has("data"))
            {
                upperMetaData = parser.getJSONObject("data");
                if(upperMetaData.has("ExpandBusinessToolbar"))
                {
                    expandBusinessToolbar = upperMetaData.getBoolean("ExpandBusinessToolbar");
                }
                else
                {
                    expandBusinessToolbar = false;
                }
            }
            else
            {
                expandBusinessToolbar = false;
            }
            expandToolBar(expandBusinessToolbar);   // Expand Toolbar Business Card

            // setContextBar must run before the position is read, because it installs the adapter
            // and selects the flagged user.
            setContextBar(sourceJson);
            contextLastSelectedPosition = spinner_context.getSelectedItemPosition();

            setPageTitle(title);
            setPageSubtitle(subtitle);

            HeaderViewBackGroundColor(toolbarHeaderView, false); // Always set Back Ground Color as Transparent
            HeaderViewBackGroundColor(floatHeaderView, true); // Always set Back Ground as Grey
            floatHeaderView.invalidate();

            // A missing title or the app name itself keeps the theme colours and shows the logo.
            // Any other title takes its colours and background from the response's images.
            if(title == null || title.equalsIgnoreCase(getString(R.string.app_name)))
            {
                showActionBarColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark)
                        , ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary), Color.WHITE);

                setDefaultToolBarBackGroundColor(true);
            }
            else
            {
                extractColorFromBgImage(background_image_url);
                setToolbarBackGroundFromBgImage(toolbar_background_image_url);
            }

            // The empty-list check applies only to new pages, so a same-page refresh never
            // switches to the no-results screen.
            if(!displayAsSamePage)
            {
                JSONObject data = new JSONObject();
                if(parser.has("data"))
                {
                    data = parser.getJSONObject("data");
                    // If "elements" is present but not an array, getJSONArray throws. Control then
                    // reaches the catch below, which shows no results for a new page.
                    if(data.has("elements"))
                    {
                        if(data.get("elements") == null)
                        {
                            if(pagetype != Constants.PAGE_TYPE_CALENDAR)
                            {
                                isShowNoResultsFound = true;
                            }
                        }
                        else
                        {
                            //if list count is zero
                            int count = data.getJSONArray("elements").length();
                            // An empty list on a calendar page sets no flag. The Gson step then
                            // also skips the cards because the list is empty, so nothing new is
                            // shown.
                            if(count == 0)
                            {
                                if(pagetype != Constants.PAGE_TYPE_CALENDAR)
                                {
                                    isShowNoResultsFound = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any parse failure above, including a wrongly typed field, shows no results for a new
            // page. A same-page refresh continues to the Gson step with the same text.
            Log.e("TwigMe", "JSON Exception..." + e.getMessage());
            if(!displayAsSamePage)
                isShowNoResultsFound = true;
        }

        if(!isShowNoResultsFound)
        {
            //since google json processing is not giving exception explicitly even if it is not json
            //so we ll store whole json to this abstract class
            apiResponseSource.sourceJson = sourceJson;
            // A null response text shows nothing.
            if(apiResponseSource.sourceJson == null)
                return;

            //parse source json with google library
            Gson gson = new Gson();
            // Gson builds a new ApiResponseSource that replaces the field's old object. Cards are
            // shown only when error is false and data.elements has at least one entry.
            apiResponseSource = gson.fromJson(apiResponseSource.sourceJson, ApiResponseSource.class);
            if(!apiResponseSource.error && apiResponseSource.data != null && apiResponseSource.data.elements != null && apiResponseSource.data.elements.size() > 0)
            {
                initializeCards(sourceJson, displayAsSamePage);
            }
        }
        else
        {
            showNoResultsFound(sourceJson);
        }
    }

    /**
     * Only Constants.PAGE_TYPE_LIST is handled; any other pagetype shows nothing.
     */
    public void displayCards(String sourceJson, boolean displayAsSamePage, int pagetype)
    {
        CardsListFragment fragment;
        Bundle bundle;
        if(pagetype == Constants.PAGE_TYPE_LIST)
        {
            if(displayAsSamePage)
            {
                // For a same-page refresh, the fragment already in the container is reused. The
                // cast throws if that fragment is not a CardsListFragment.
                fragment = (CardsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                fragment.initializeCards(sourceJson, true, true, false);
            }
            else
            {
                // A new page replaces the container without a back-stack entry, so back does not
                // return to the previous cards.
                fragment = new CardsListFragment();
                bundle = new Bundle();
                bundle.putString("cardsJson", sourceJson);
                bundle.putBoolean("retainState", false);
                bundle.putBoolean("showActions", false);
                fragment.setArguments(bundle);

                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.fragment, fragment);
                trans.commit();
            }
        }
    }

    /**
     * Always passes the literal 1, the same value updateCards uses as its default pagetype,
     * whatever pagetype the response declared.
     */
    public void initializeCards(String sourceJson, boolean displayAsSamePage)
    {
        displayCards(sourceJson, displayAsSamePage, 1);
    }

    /**
     * Applies the palette or default colours to the collapsed toolbar and the status bar. The
     * expanded title and the header text stay white in every case.
     */
    public void showActionBarColor(int status_bar_color, int toolbar_color, int toolbar_text_color)
    {
        collapsing_toolbar_layout.setContentScrimColor(toolbar_color);
        collapsing_toolbar_layout.setCollapsedTitleTextColor(toolbar_text_color);
        collapsing_toolbar_layout.setExpandedTitleColor(Color.WHITE);
        // Re-binds the same ids that initToolbar bound, so these fields point at the views
        // currently in the layout.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarHeaderView = (HeaderView) toolbar.findViewById(R.id.toolbar_header_view);
        floatHeaderView = (HeaderView) findViewById(R.id.float_header_view);
        toolbarHeaderView.setTitleSubtitleColor(Color.WHITE);
        // Window.setStatusBarColor exists only from API 21, so older devices keep their status bar
        // colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setStatusBarColor(status_bar_color);
    }

    public void setStatusBarColor(int status_bar_color)
    {
        Window window = thisActivity.getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect.
        // Clearing FLAG_TRANSLUCENT_STATUS stops a translucent status bar from overriding the
        // colour.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(status_bar_color);
    }

    /**
     * Hides the logo, because the downloaded image replaces the plain background it sits on.
     */
    public void setToolBarBackGroundColor(Bitmap resource)
    {
        img_toolbar_logo.setVisibility(View.GONE);
        collapsing_toolbar_layout.setBackground(new BitmapDrawable(getResources(), resource));
    }

    /**
     * Resets the collapsing layout to the primary colour with white titles. The logo is shown only
     * when isDefault is true.
     */
    public void setDefaultToolBarBackGroundColor(boolean isDefault)
    {
        if(!isDefault)
        {
            img_toolbar_logo.setVisibility(View.GONE);
        }
        else
        {
            img_toolbar_logo.setVisibility(View.VISIBLE);
        }
        collapsing_toolbar_layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary));
        collapsing_toolbar_layout.setCollapsedTitleTextColor(Color.WHITE);
        collapsing_toolbar_layout.setExpandedTitleColor(Color.WHITE);
    }

    /**
     * Expands or collapses the app bar with the animation that setExpanded uses by default.
     */
    public void expandToolBar (boolean status)
    {
        appBarLayout.setExpanded(status);
    }

    /**
     * if the title is the app name or isSetGrey is false - make background transparent
     * if isSetGrey - make background gray color
     *
     * @param mHeaderView
     * @param isSetGrey
     */
    private void HeaderViewBackGroundColor(HeaderView mHeaderView, boolean isSetGrey)
    {
        // Needs a non-null title, which setPageTitle guarantees and which initToolbar sets before
        // registering the offset listener.
        if(mHeaderView.getTitle().equalsIgnoreCase(getString(R.string.app_name)))
        {
            mHeaderView.setBackgroundColor(Color.TRANSPARENT);
        }
        else if(isSetGrey)
        {
            mHeaderView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_transparent));
        }
        else
        {
            mHeaderView.setBackgroundColor(Color.TRANSPARENT); // Always set Back Ground Color as Transparent
        }
    }

    /**
     * A null title falls back to the app name. The collapsing layout gets a single-space title, so
     * it draws no text of its own and the two header views show the title instead.
     */
    private void setPageTitle(String title)
    {
        if(title == null)
            title = getString(R.string.app_name);

        collapsing_toolbar_layout.setTitle(" ");
        if(title.equals(R.string.app_name))
        {
            HeaderViewBackGroundColor(toolbarHeaderView, true);
        }
        toolbarHeaderView.setTitle(title);
        floatHeaderView.setTitle(title);
    }

    /**
     * A null or empty subtitle clears it on both headers, so a stale subtitle from an earlier
     * response does not remain.
     */
    private void setPageSubtitle(String subtitle)
    {
        if(subtitle != null && subtitle.length() > 0)
        {
            toolbarHeaderView.setSubTitle(subtitle);
            floatHeaderView.setSubTitle(subtitle);
        }
        else
        {
            toolbarHeaderView.setSubTitle(null);
            floatHeaderView.setSubTitle(null);
        }
    }

    /**
     * Without a toolbar image URL, the default background is used with the logo hidden (isDefault
     * false).
     */
    private void setToolbarBackGroundFromBgImage(String toolbar_background_image_url)
    {
        if(toolbar_background_image_url != null)
        {
            checkAndShowToolbarBackgroundImage(toolbar_background_image_url);
        }
        else
        {
            setDefaultToolBarBackGroundColor(false);
        }
    }

    /**
     * Without a background image URL there is nothing to take a palette from, so the theme colours
     * are applied directly.
     */
    private void extractColorFromBgImage(String background_image_url)
    {
        if(background_image_url != null)
        {
            checkAndShowBackgroundImage(background_image_url);
        }
        else
        {
            showActionBarColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark)
                    , ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary), Color.WHITE);
        }
    }

    /**
     * Loads the toolbar image from the cache folder when a copy exists. Otherwise it downloads and
     * caches the image when write permission is granted, or loads it from the network without
     * caching.
     */
    private void checkAndShowToolbarBackgroundImage(String parentImageUrl)
    {
        String filenameWithExtension = FilenameUtils.getName(parentImageUrl);   // return filename
        Uri uri = null;
        final File root = android.os.Environment.getExternalStorageDirectory();
        String packageName = getPackageName();
        // Cache folder: the external storage root, then Android/data/<package
        // name>/files/images/BusinessToolbarBackgroundImageTemp.
        String img_local_path_folder = root.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + packageName +
                File.separator + "files" + File.separator + "images" + File.separator + "BusinessToolbarBackgroundImageTemp";
        File file = new File(img_local_path_folder, filenameWithExtension);
        // The cache is keyed by file name only, so two URLs ending in the same name share one
        // cached file.
        if(file.exists())
        {
            uri = Uri.fromFile(new File(file.getAbsolutePath()));
            Picasso.with(thisActivity).load(uri).into(toolbarBackgroundImageTarget);
            return;
        }

        // permission check
        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // The task loads the saved file into toolbarBackgroundImageTarget, or falls back to
            // the remote URL if the download fails.
            new DownloadImageForCache(thisActivity).execute(parentImageUrl, img_local_path_folder, "ToolbarBackground");
        }
        else
        {
            // Without write permission, the image is fetched straight from the network and nothing
            // is cached.
            Picasso.with(thisActivity).load(parentImageUrl).into(toolbarBackgroundImageTarget);
        }
    }

    /**
     * Same cache-or-download logic as the toolbar image, using its own folder and feeding
     * backgroundImageTarget for palette extraction.
     */
    private void checkAndShowBackgroundImage(String parentImageUrl)
    {
        String filenameWithExtension = FilenameUtils.getName(parentImageUrl);   // return filename
        Uri uri = null;
        final File root = Environment.getExternalStorageDirectory();
        String packageName = getPackageName();
        String img_local_path_folder = root.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + packageName +
                File.separator + "files" + File.separator + "images" + File.separator + "BusinessBackgroundImageTemp";
        File file = new File(img_local_path_folder, filenameWithExtension);

        if(file.exists())
        {
            uri = Uri.fromFile(new File(file.getAbsolutePath()));
            Picasso.with(thisActivity).load(uri).into(backgroundImageTarget);
            return;
        }

        // permission check
        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            new DownloadImageForCache(thisActivity).execute(parentImageUrl, img_local_path_folder, "BusinessBackground");
        }
        else
        {
            Picasso.with(thisActivity).load(parentImageUrl).into(backgroundImageTarget);
        }
    }

    // Download Image from URL
    public class DownloadImageForCache extends AsyncTask<String, String, String>
    {
        /**
         * doInBackground sets these fields and onPostExecute reads them, which AsyncTask runs on
         * the UI thread after the background work. doInBackground itself always returns null.
         */
        boolean success = false;
        String download_img_remote_path;
        String downloaded_img_local_path_folder;
        String downloaded_img_local_path;
        String download_img_root_folder_type;
        Activity parentActivity;

        public DownloadImageForCache(Activity parentActivity)
        {
            this.parentActivity = parentActivity;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * f_url holds the image URL, the cache folder and the target type ("BusinessBackground" or
         * "ToolbarBackground"), in that order.
         */
        @Override
        protected String doInBackground(String... f_url)
        {
            int count;
            HttpURLConnection urlConnection = null;
            InputStream input = null;
            OutputStream output = null;
            try
            {
                download_img_remote_path = f_url[0];
                downloaded_img_local_path_folder = f_url[1];
                download_img_root_folder_type = f_url[2];

                URL url = new URL(download_img_remote_path);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(30 * 1000); // 30 Seconds
                urlConnection.connect();

                urlConnection.getContentLength();

                input = new BufferedInputStream(url.openStream(), 8192);      // download the file

                File dir = new File(downloaded_img_local_path_folder);    // create a folder
                if(!dir.mkdirs())
                {
                    Log.i("TwigMe", "Unable to create directory. Either it already exists or no SD card or no permissions.");
                }
                String filenameWithExtension = FilenameUtils.getName(download_img_remote_path);   // return filename
                // Saves under the URL's file name, which is the name the checkAndShow methods look
                // for, so a later load of that URL finds the cached copy.
                File file = new File(dir, filenameWithExtension);

                output = new FileOutputStream(file);       // Output stream

                // Copies in 1KB chunks until read returns -1 at end of stream.
                byte data[] = new byte[1024];
                while((count = input.read(data)) != -1)
                {
                    output.write(data, 0, count);
                }

                output.flush();     // flushing output
                output.close();     // closing streams
                input.close();
                downloaded_img_local_path = file.getAbsolutePath();
                // Set only after every byte is written and both streams are closed. Any exception
                // leaves success false.
                success = true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                success = false;
            }
            finally
            {
                // Closes streams that an exception left open. On the normal path they are already
                // closed, and closing them again has no effect.
                try
                {
                    if(output != null)
                        output.close();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                try
                {
                    if(input != null)
                        input.close();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                if(urlConnection != null)
                    urlConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url)
        {
            // The type string chooses the target, ignoring case; any other value loads nothing.
            if(success)
            {
                Uri uri = Uri.fromFile(new File(downloaded_img_local_path));
                if(download_img_root_folder_type.equalsIgnoreCase("BusinessBackground"))
                {
                    Picasso.with(thisActivity).load(uri).into(backgroundImageTarget);
                }
                else if(download_img_root_folder_type.equalsIgnoreCase("ToolbarBackground"))
                {
                    Picasso.with(thisActivity).load(uri).into(toolbarBackgroundImageTarget);
                }
            }
            else
            {
                // When the download fails, the image is loaded from its remote URL, so it still
                // shows without being cached.
                if(download_img_root_folder_type.equalsIgnoreCase("BusinessBackground"))
                {
                    Picasso.with(thisActivity).load(download_img_remote_path).into(backgroundImageTarget);
                }
                else if(download_img_root_folder_type.equalsIgnoreCase("ToolbarBackground"))
                {
                    Picasso.with(thisActivity).load(download_img_remote_path).into(toolbarBackgroundImageTarget);
                }
            }
        }
    }

    /**
     * Rebuilds the context spinner from the response's "users" array. A missing or empty array, or
     * any parse error, leaves the spinner untouched and hides the bar.
     */
    private void setContextBar(String sourceJson)
    {
        // Starts from empty state, so users from the previous response never carry over.
        current_context_data = new HashMap<>();
        contextUserList = new ArrayList<>();
        try
        {
            JSONObject upperMetaData = new JSONObject(sourceJson);
            if(upperMetaData.has("users"))
            {
                JSONArray list = upperMetaData.getJSONArray("users");
                if(list.length() == 0)
                {
                    contextUserList = new ArrayList<>();
                    setContextBarVisibility(false);
                }
                else
                {
                    current_context_data.put("users", list.toString());
                    // Asks for the bar only while the floating header is the visible one.
                    if(isHideToolbarView)
                    {
                        setContextBarVisibility(true);
                    }
                    else
                    {
                        setContextBarVisibility(false);
                    }

                    // The last entry whose "selected" parses as true wins, case-insensitively.
                    // With values false, TRUE, true it is position 2; with none it is 0.
                    int selectedPosition = 0;
                    for(int i = 0; i < list.length(); i++)
                    {
                        String test = "false";
                        if(list.getJSONObject(i).has("selected"))
                        {
                            test = list.getJSONObject(i).getString("selected");
                            if(Boolean.parseBoolean(test))
                                selectedPosition = i;
                        }

                        // Each entry must have "usertagid" and "usertagtitle". A missing one
                        // throws, and the catch hides the bar.
                        contextUserList.add(new ContextModel(list.getJSONObject(i).getString("usertagid"),
                                list.getJSONObject(i).getString("usertagtitle"), test));
                    }

                    if(contextUserList.size() != 0)
                    {
                        // Drop-down rows reuse the getView layout but with black text. The closed
                        // spinner shows white text for the toolbar.
                        adapterSpinner = new ContextSpinnerAdapter(this, R.layout.spinner_context_rows, contextUserList)
                        {
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent)
                            {
                                View view = super.getView(position, convertView, parent);

                                TextView tv = (TextView) view.findViewById(R.id.usertagtitle);
                                tv.setTextColor(Color.BLACK);

                                return view;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent)
                            {
                                View view = super.getView(position, convertView, parent);
                                TextView tv = (TextView) view.findViewById(R.id.usertagtitle);
                                tv.setTextColor(Color.WHITE);

                                return view;
                            }
                        };
                    }
                    else
                    {
                        adapterSpinner = null;
                    }

                    // Reset before the adapter and selection are applied, so selection events from
                    // this setup happen while it is false.
                    contextIsLoaded = false;
                    spinner_context.setAdapter(adapterSpinner);
                    spinner_context.setSelection(selectedPosition);
                }
            }
            else
            {
                setContextBarVisibility(false);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            setContextBarVisibility(false);
        }
    }

    // the context bar is kept hidden whatever is requested
    public void setContextBarVisibility(boolean isShow)
    {
        lay_context.setVisibility(View.GONE);
    }
}
