/*
 * Fetches a screen of cards from the API and shows them, then themes the collapsing toolbar from
 * images named in the response. A request (url, method, optional JSON body) comes in by intent,
 * from other screens through refresh, or from an activity result. It is stored in static fields
 * that every instance shares, and fetchCards sends it through TwigmeAPI.fetch. The response text
 * goes to updateCards, which either runs an on-demand action and closes the screen, or sets the
 * titles, starts both image loads and hands the JSON to a CardsListFragment. Background images are
 * cached on external storage by a DownloadImageForCache task and loaded through Picasso into two
 * Target fields, whose callbacks set the toolbar and status bar colours.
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
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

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

import me.twig.collapsibleToolbar.HeaderView;
import me.twig.collapsibleToolbar.ViewBehavior;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are looked up once in initViews and initToolbar; showActionBarColor looks up the
 * toolbar and both header views again and replaces them.
 */
public class ShowCardsActivity extends BaseActivity {
    FloatingActionsMenu              fam;
    HeaderView                       floatHeaderView;
    String                           currentTagId;
    //Received intent task
    private static String            currentUrl        = Constants.BASECARD_URL;
    private static String            currentMethod     = "POST";
    /**
     * Base JSON body. fetchCards copies it and adds tagIds when a tag id is set; null means it
     * starts from an empty object.
     */
    private static String            currentJsonData   = null;
    /**
     * Only sourceJson is overwritten on each response; the whole object is replaced when
     * ApiResponseSource.parse succeeds.
     */
    ApiResponseSource                apiResponseSource = new ApiResponseSource();
    ProgressBar                      progressBar;
    private ImageView                img_toolbar_logo;
    /**
     * Static count of pending showScanProgress(true) calls, shared by all instances; the spinner
     * hides only when the count reaches zero or below.
     */
    static int                       progressBarCount  = 0;
    private CollapsingToolbarLayout  collapsing_toolbar_layout;
    Toolbar                          toolbar;
    HeaderView                       toolbarHeaderView;
    Activity                         thisActivity;
    /**
     * For these three colours, -1 means no colour was picked; all three are reset to -1 each time
     * a palette result arrives.
     */
    private int                      statusBarColor    = -1;
    public int                       toolbarBackGroundColor    = -1;
    private int                      toolbarTextColor  = -1;
    private TransparentProgressDialog transparentProgressDialog;
    /**
     * Held in fields because Picasso keeps only a weak reference to a Target; a local Target could
     * be collected before its bitmap arrives.
     */
    private Target                   backgroundImageTarget;
    private Target                   toolbarBackgroundImageTarget;
    private EditText                 searchEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Kept so the anonymous API callbacks and the download task can reach the activity.
        thisActivity = this;

        // initViews must come first: the targets and every fetch use searchEt, img_toolbar_logo
        // and the progress dialog that it creates.
        initViews();
        initToolbar(); // Configure floating header
        initVariables();

        Intent currentIntent = getIntent();
        // A fetch starts only when both a url extra and a tagid extra are present. With a url
        // alone, the request is stored but nothing loads until a later refresh.
        if (currentIntent != null && currentIntent.getStringExtra("url") != null) {
            setCurrentUrlParameters(
                    currentIntent.getStringExtra("url"),
                    currentIntent.getStringExtra("method"),
                    currentIntent.getStringExtra("jsondata")
            );
            currentTagId = currentIntent.getStringExtra("tagid");
            if (currentTagId != null) {
                // hideToolbar is honoured only for tagged requests, because it is checked inside
                // the tag id branch.
                if (currentIntent.hasExtra("hideToolbar") && currentIntent.getBooleanExtra("hideToolbar", false) && toolbar != null) {
                    toolbar.setVisibility(View.GONE);
                }
                // Goes through the five-argument refresh, so the body is currentJsonData with
                // tagIds added, and the progress dialog stays hidden. Example: jsondata {"a":1}
                // with tagid 7 sends {"a":1,"tagIds":"7"}.
                refresh(currentUrl, currentMethod, currentJsonData, false, false);
            }
        }
    }

    /**
     * Builds the two Picasso targets. It must run before any image load, since the cache check
     * methods and the download task pass these fields to into().
     */
    private void initVariables() {
        backgroundImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (bitmap != null) {
                    // Palette builds up to 24 colours in the background and calls onGenerated on
                    // the main thread, so the colours change some time after updateCards has
                    // returned.
                    Palette.from(bitmap).maximumColorCount(24)
                            .generate(new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {
                                    statusBarColor = -1;
                                    toolbarBackGroundColor = -1;
                                    toolbarTextColor = -1;
                                    // Takes the first swatch present, in this order: dark vibrant,
                                    // vibrant, light vibrant, muted, dark muted, light muted. The
                                    // title text colour is taken from the same swatch.
                                    if (palette.getDarkVibrantSwatch() != null) {
                                        toolbarBackGroundColor = palette.getDarkVibrantSwatch().getRgb();
                                        toolbarTextColor = palette.getDarkVibrantSwatch().getTitleTextColor();
                                    } else if (palette.getVibrantSwatch() != null) {
                                        toolbarBackGroundColor = palette.getVibrantSwatch().getRgb();
                                        toolbarTextColor = palette.getVibrantSwatch().getTitleTextColor();
                                    } else if (palette.getLightVibrantSwatch() != null) {
                                        toolbarBackGroundColor = palette.getLightVibrantSwatch().getRgb();
                                        toolbarTextColor = palette.getLightVibrantSwatch().getTitleTextColor();
                                    } else if (palette.getMutedSwatch() != null) {
                                        toolbarBackGroundColor = palette.getMutedSwatch().getRgb();
                                        toolbarTextColor = palette.getMutedSwatch().getTitleTextColor();
                                    } else if (palette.getDarkMutedSwatch() != null) {
                                        toolbarBackGroundColor = palette.getDarkMutedSwatch().getRgb();
                                        toolbarTextColor = palette.getDarkMutedSwatch().getTitleTextColor();
                                    } else if (palette.getLightMutedSwatch() != null) {
                                        toolbarBackGroundColor = palette.getLightMutedSwatch().getRgb();
                                        toolbarTextColor = palette.getLightMutedSwatch().getTitleTextColor();
                                    }
                                    // Here -1 means no swatch was found. An opaque white swatch
                                    // also has the RGB value -1 (0xFFFFFFFF), so it takes the
                                    // default branch as well.
                                    if (toolbarBackGroundColor != -1) {
                                        // The status bar colour is computed first because the next
                                        // line overwrites toolbarBackGroundColor, which this line
                                        // reads; both colours come from one swatch, scaled by 0.6
                                        // and 0.8.
                                        statusBarColor = Utils.makeColorDarkLight(toolbarBackGroundColor, 0.6f);
                                        toolbarBackGroundColor = Utils.makeColorDarkLight(toolbarBackGroundColor, 0.8f);
                                        showActionBarColor(statusBarColor, toolbarBackGroundColor, toolbarTextColor);
                                    } else {
                                        // No usable swatch: falls back to the theme's primary dark
                                        // and primary colours with white text.
                                        showActionBarColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark), ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary), Color.WHITE);
                                    }
                                }
                            });
                }
            }

            // A failed background load leaves the current toolbar and status bar colours as they
            // are.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        toolbarBackgroundImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (bitmap != null) {
                    // This bitmap becomes only the toolbar background; no colours are taken from
                    // it.
                    setToolBarBackGroundColor(bitmap);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.e("TwigMe", "Toolbar bitmap not loaded");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
        collapsing_toolbar_layout = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar_layout);
        img_toolbar_logo = (ImageView) findViewById(R.id.img_toolbar_logo);
        searchEt = (EditText) findViewById(R.id.search_et);
        transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
        transparentProgressDialog.setCancelable(false);
    }

    private void initToolbar() {
        toolbarHeaderView = (HeaderView) findViewById(R.id.toolbar_header_view);
        floatHeaderView = (HeaderView) findViewById(R.id.float_header_view);
        // Converts 16dp to pixels. On a density 2.0 screen that is 32px, and the cast truncates
        // any fraction.
        float off = 16 * getResources().getDisplayMetrics().density;
        int offset = (int) off;
        floatHeaderView.setPadding(offset, 0, 0, 0);
        CoordinatorLayout.LayoutParams headerViewLp = (CoordinatorLayout.LayoutParams) floatHeaderView.getLayoutParams();
        headerViewLp.setBehavior(new ViewBehavior(getApplicationContext(), false));
        floatHeaderView.requestLayout();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // Implemented just for up button
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Goes to the parent activity declared in the manifest instead of calling finish.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Example: two show(true) calls and one show(false) leave the count at 1, so the spinner stays
     * visible. The spinner is shown on every true, but because extra false calls can drive the
     * static count below zero, the matching false may then hide it straight away.
     */
    public void showScanProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            progressBarCount++;
        } else {
            progressBarCount--;
            if (progressBarCount <= 0) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the static request fields only; nothing is fetched here.
     */
    public void setCurrentUrlParameters(String inUrl, String inMethod, String inJsonData) {
        currentUrl      = inUrl;
        currentMethod   = inMethod;
        currentJsonData = inJsonData;
    }

    public void goBack() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Finishes instead of taking the default back behaviour, so the back key and goBack both
        // close this screen without first popping the fragment back stack.
        finish();
    }

    // Only currentUrl and currentMethod is passed
    public void refresh(String inUrl, String inMethod, boolean inDisableFama, boolean inShowProgressDialog) {
        // Clears the stored body, so fetchCards sends only tagIds, or no body when no tag id is
        // set.
        setCurrentUrlParameters(inUrl, inMethod, null);
        fetchCards(inDisableFama, inShowProgressDialog, inUrl, inMethod);
    }

    // currentUrl, currentMethod and currentJsonData
    public void refresh(String inUrl, String inMethod, String inJsonData, boolean inDisableFama, boolean inShowProgressDialog) {
        setCurrentUrlParameters(inUrl, inMethod, inJsonData);
        fetchCards(inDisableFama, inShowProgressDialog, inUrl, inMethod, inJsonData);
    }

    /**
     * Stores inJsonData but passes only url and method to fetchCards. With two params, fetchCards
     * builds the body from currentJsonData, which has just been set to inJsonData, plus tagIds; it
     * sends null when no tag id is set. This path always shows the progress dialog.
     */
    public void refresh(String inUrl, String inMethod, String inJsonData) {
        setCurrentUrlParameters(inUrl, inMethod, inJsonData);
        fetchCards(false, inUrl, inMethod);
    }

    // disableFama == true updates the current cards fragment, else a new fragment replaces it
    // Also displayCards if data available else call goBack
    public void fetchCards(boolean disableFama, String... params) {
        String url      = params[0];
        String method   = params[1];
        String jsonData = null;
        if (params.length > 2) {
            jsonData = params[2];
        } else if (currentTagId != null) {
            try {
                JSONObject jsonObject;
                if (currentJsonData != null) {
                    jsonObject = new JSONObject(currentJsonData);
                } else {
                    jsonObject = new JSONObject();
                }
                jsonObject.put("tagIds", currentTagId);
                jsonData = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        showScanProgressDialog(true);
        showProgressMessage(thisActivity.getString(R.string.please_wait));
        TwigmeAPI.fetch(thisActivity, url, method, jsonData, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                showScanProgressDialog(false);
                // The dialog is dismissed before updateCards runs, because updateCards may itself
                // close the activity or start another action.
                updateCards(result.getResponseText(), disableFama);
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                showScanProgressDialog(false);
                Utils.showToast(thisActivity, "" + result.getFailureMessage());
                Log.i("TwigMe", result.getFailureMessage());
                finish();
            }
        });
    }

    // disableFama == true updates the current cards fragment, else a new fragment replaces it
    // Also displayCards if data available else call goBack
    public void fetchCards(boolean disableFama, boolean inShowProgressDialog, String... params) {
        String url      = params[0];
        String method   = params[1];
        String jsonData = null;
        if (currentTagId != null) {
            try {
                JSONObject jsonObject;
                if (currentJsonData != null) {
                    jsonObject = new JSONObject(currentJsonData);
                } else {
                    jsonObject = new JSONObject();
                }
                jsonObject.put("tagIds", currentTagId);
                jsonData = jsonObject.toString();
                Log.e("TwigMe", "JSON:" + jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("TwigMe", "JSON Exception" + e.getMessage());
            }
        }
        showScanProgressDialog(inShowProgressDialog);
        // The message is set even when the dialog stays hidden.
        showProgressMessage(thisActivity.getString(R.string.please_wait));
        TwigmeAPI.fetch(thisActivity, url, method, jsonData, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                showScanProgressDialog(false);
                updateCards(result.getResponseText(), disableFama);
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                showScanProgressDialog(false);
                Utils.showToast(thisActivity, "" + result.getFailureMessage());
                Log.i("TwigMe", result.getFailureMessage());
                finish();
            }
        });
    }

    /**
     * Downloads one image into a folder on external storage off the main thread, then loads it
     * into one of the activity's two targets. execute takes three strings: the remote URL, the
     * local folder, and a type, either BusinessBackground or ToolbarBackground, matched ignoring
     * case. Any other type downloads the file but loads nothing. The class is non-static, so it
     * reaches the enclosing activity's targets directly.
     */
    public class DownloadImageForCache extends AsyncTask<String, String, String> {
        String download_img_remote_path;
        String downloaded_img_local_path;
        String downloaded_img_local_path_folder;
        String download_img_root_folder_type;
        /**
         * doInBackground returns null, so this flag carries the outcome to onPostExecute instead.
         */
        boolean success = false;
        Activity parentActivity;

        public DownloadImageForCache(Activity activity) {
            parentActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            HttpURLConnection urlConnection = null;
            InputStream input = null;
            OutputStream output = null;
            download_img_remote_path =  f_url[0];
            downloaded_img_local_path_folder = f_url[1];
            download_img_root_folder_type = f_url[2];
            try {
                URL url = new URL(download_img_remote_path);
                urlConnection = (HttpURLConnection)url.openConnection();
                // A 30 second limit on opening the connection.
                urlConnection.setConnectTimeout(30000);
                urlConnection.connect();

                urlConnection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream(),
                        8192);
                File branchDirectory=new File(downloaded_img_local_path_folder);
                // mkdirs also returns false when the folder already exists, so this message is
                // logged whenever a cache folder is reused. If the folder truly cannot be made,
                // the FileOutputStream below throws and the download counts as failed.
                boolean isDirectoryCreated= branchDirectory.mkdirs();
                if(!isDirectoryCreated) {
                    Log.i("TwigMe", "Unable to create directory. Either it already exists or no SD card or no permissions.");
                }
                // The cache file is named only by the last path segment of the URL; for example,
                // a/b/bg.jpg becomes bg.jpg. Two URLs ending in the same name therefore share one
                // file within a folder.
                String fileName = FilenameUtils.getName(download_img_remote_path);
                File branch_logo = new File(branchDirectory, fileName);

                output = new FileOutputStream(branch_logo);
                byte data[] = new byte[1024];
                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
                downloaded_img_local_path = branch_logo.getAbsolutePath();
                // Set only after both streams have closed without error; any exception above
                // leaves it false.
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            } finally {
                // Runs on every path, including after exceptions; closeQuietly accepts null and
                // ignores errors from streams that are already closed.
                IOUtils.closeQuietly(output);
                IOUtils.closeQuietly(input);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the main thread. After a successful download the local file is loaded;
            // otherwise Picasso fetches the remote URL directly, so the image still appears
            // without the cache.
            if (success) {
                Uri imageUri = Uri.fromFile(new File(downloaded_img_local_path));
                if (download_img_root_folder_type.equalsIgnoreCase("BusinessBackground")) {
                    Picasso.with(thisActivity).load(imageUri).into(backgroundImageTarget);
                } else if (download_img_root_folder_type.equalsIgnoreCase("ToolbarBackground")) {
                    Picasso.with(thisActivity).load(imageUri).into(toolbarBackgroundImageTarget);
                }
            } else {
                //load from remote if could not be downloaded.
                if (download_img_root_folder_type.equalsIgnoreCase("BusinessBackground")) {
                    Picasso.with(thisActivity).load(download_img_remote_path).into(backgroundImageTarget);
                } else if (download_img_root_folder_type.equalsIgnoreCase("ToolbarBackground")) {
                    Picasso.with(thisActivity).load(download_img_remote_path).into(toolbarBackgroundImageTarget);
                }
            }
        }
    }

    /**
     * Handles one API response in two stages. If data.ondemand_action parses into an action array,
     * the first action may run and the screen closes through goBack. Otherwise the raw JSON is
     * stored, the title and subtitle are set, and both image loads start. The JSON is then parsed
     * into ApiResponseSource: a non-error response with at least one element goes to the fragment,
     * and one with no elements closes the screen.
     */
    public void updateCards(String sourceJson, boolean disableFama) {
        try {
            JSONObject sourceJsonObject = new JSONObject(sourceJson);
            if (sourceJsonObject.has("data")) {
                JSONObject dataObj = sourceJsonObject.getJSONObject("data");
                if (dataObj.has("ondemand_action")) {
                    Gson gson = new Gson();
                    // Gson returns null for the text null, so a null action list falls through to
                    // the card path.
                    InputWidgetDataSource[] inputWidgetDataSourcesArray = gson.fromJson(dataObj.getString("ondemand_action"), InputWidgetDataSource[].class);
                    if (inputWidgetDataSourcesArray != null) {
                        boolean runFirstAction = true;
                        if (dataObj.has("show_in_dialog")) {
                            // The first action runs when show_in_dialog is missing or false, or
                            // when it is the only one.
                            runFirstAction = !dataObj.getBoolean("show_in_dialog");
                        }

                        // Example: with show_in_dialog true and two actions, nothing runs; with
                        // show_in_dialog true and a single action, that action still runs.
                        if (runFirstAction || inputWidgetDataSourcesArray.length == 1) {
                            ActionsListener actionsListener = new ActionsListener(getApplicationContext(), this, inputWidgetDataSourcesArray[0], null);
                            actionsListener.performAction(null);
                        }

                        // Closes this screen whether or not the action ran.
                        goBack();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure here is only logged; the response still goes on to the card path
            // below.
            e.printStackTrace();
        }
        //overwrite fresh json in ApiResponseSource
        apiResponseSource.sourceJson = sourceJson;
        if (apiResponseSource.sourceJson == null) return;  //return if no json
        //fill ApiResponseSource with json and initialize the view.
        try {
            JSONObject sourceJsonObject = new JSONObject(sourceJson);
            if (sourceJsonObject.has("data")) {
                JSONObject dataObj = sourceJsonObject.getJSONObject("data");
                // Repeats the on-demand check, but here the first action runs unconditionally and
                // the screen stays open. It is reached only when the first stage did not return.
                if (dataObj.has("ondemand_action")) {
                    Gson gson = new Gson();
                    InputWidgetDataSource[] inputWidgetDataSourcesArray = gson.fromJson(dataObj.getString("ondemand_action"), InputWidgetDataSource[].class);
                    if (inputWidgetDataSourcesArray != null) {
                        ActionsListener actionsListener = new ActionsListener(getApplicationContext(), this, inputWidgetDataSourcesArray[0], null);
                        actionsListener.performAction(null);
                        return;
                    }
                }
            }
            JSONObject apiResponseSourceJsonObject = new JSONObject(sourceJson);
            String title = null;
            String subTitle = null;
            String bgimgurl = null;
            String toolbarbgimgurl = null;
            // The title and subtitle change only when present, so a response without them keeps
            // the previous text.
            if (apiResponseSourceJsonObject.has("title")) {
                title = apiResponseSourceJsonObject.getString("title");
                setPageTitle(title);
            }
            if (apiResponseSourceJsonObject.has("subtitle")) {
                subTitle = apiResponseSourceJsonObject.getString("subtitle");
                setPageSubtitle(subTitle);
            }
            if (apiResponseSourceJsonObject.has("bgimgurl")) {
                bgimgurl = apiResponseSourceJsonObject.getString("bgimgurl");
            }
            if (apiResponseSourceJsonObject.has("toolbarbgimgurl")) {
                toolbarbgimgurl = apiResponseSourceJsonObject.getString("toolbarbgimgurl");
            }
            // Both calls run for every response. A missing bgimgurl resets the colours to the
            // theme defaults, and a missing toolbarbgimgurl shows the logo and search field again.
            extractColorFromBgImage(bgimgurl);
            setToolbarBackGroundFromBgImage(toolbarbgimgurl);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // If parsing fails, the earlier parsed object stays in place (its sourceJson already
        // replaced above) and nothing is displayed.
        ApiResponseSource parsedResponseSource = ApiResponseSource.parse(apiResponseSource.sourceJson);
        if (parsedResponseSource == null) return;
        apiResponseSource = parsedResponseSource;
        // An error response changes nothing on screen and does not close it.
        if (!apiResponseSource.error) {
            if (apiResponseSource.data != null &&  apiResponseSource.data.elements != null &&  apiResponseSource.data.elements.size() > 0) {
                initializeCards(sourceJson, disableFama);
            } else {
                goBack();
            }
        }
    }

    /**
     * Only callSrc 1 does anything. With disableFama true, a CardsListFragment must already be in
     * R.id.fragment, and it is refreshed in place. Otherwise a new fragment receives cardsJson and
     * retainState false as arguments and replaces the container's content.
     */
    public void displayCards(String sourceJson, boolean disableFama, int callSrc) {
        if (callSrc == 1) {
            if (disableFama) {
                CardsListFragment cardsListFragment = ((CardsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment));
                cardsListFragment.initializeCards(sourceJson, true, true, false);
            } else {
                CardsListFragment cardsListFragment = new CardsListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("cardsJson", sourceJson);
                bundle.putBoolean("retainState", false);
                cardsListFragment.setArguments(bundle);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment, cardsListFragment);
                transaction.commit();
            }
        }
    }

    public void initializeCards(String sourceJson, boolean disableFama) {
        displayCards(sourceJson, disableFama, 1);
    }

    /**
     * Loads a further page by sending a GET to NEXT_PAGE_JSON_URL with NEXT_PAGE_JSON as the body,
     * then merges the result into the current fragment through updateCards with disableFama true.
     * Unlike fetchCards, it shows no dialog, and a failure only shows a toast and logs, leaving
     * the screen open.
     */
    public void callLoader(Bundle extrasBundles) {
        TwigmeAPI.fetch(thisActivity, extrasBundles.getString("NEXT_PAGE_JSON_URL"), "GET", extrasBundles.getString("NEXT_PAGE_JSON"), true, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                String sourceJson = result.getResponseText();
                apiResponseSource.sourceJson = result.getResponseText();
                if (apiResponseSource.sourceJson == null) {
                    Utils.showToast(thisActivity, "Error in loading.");
                    return;
                }
                // Parsed here so error responses are rejected with a toast; updateCards parses the
                // same text again.
                ApiResponseSource parsedResponseSource = ApiResponseSource.parse(apiResponseSource.sourceJson);
                if (parsedResponseSource == null) {
                    Utils.showToast(thisActivity, "Error in loading.");
                    return;
                }
                apiResponseSource = parsedResponseSource;
                if (!apiResponseSource.error) {
                    updateCards(sourceJson, true); //Same page, so that main fragment does not change.
                } else {
                    Utils.showToast(thisActivity, "Error in loading.");
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                Utils.showToast(thisActivity, "" + result.getFailureMessage());
                Log.i("TwigMe", result.getFailureMessage());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On cancel, only REQUEST_RESULT_INTERACTION_INPUT closes the screen; a cancelled fetch
        // request leaves it as it is.
        if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case Constants.REQUEST_RESULT_INTERACTION_INPUT:
                    finish();
                    break;
            }
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.REQUEST_RESULT_INTERACTION_INPUT:
                    finish();
                    break;
                case Constants.REQUEST_RESULT_INTERACTION_INPUT_FETCH:
                    // Stores the returned request so later refreshes reuse it, then shows the
                    // returned response in a new fragment. data must be non-null here.
                    setCurrentUrlParameters(data.getStringExtra("url"), data.getStringExtra("method"), data.getStringExtra("jsondata"));
                    updateCards(data.getStringExtra("result"), false);
                    break;
                default:
                    break;
            }
        }
    }

    private void setPageTitle(String pageTitle) {
        if(pageTitle == null) {
            pageTitle = getString(R.string.app_name);
        }
        toolbarHeaderView.setTitle(pageTitle);
        floatHeaderView.setTitle(pageTitle);
    }

    private void setPageSubtitle(String pageSubTitle) {
        // A null or empty subtitle clears the subtitle on both headers.
        if((pageSubTitle != null) && pageSubTitle.length() > 0) {
            toolbarHeaderView.setSubTitle(pageSubTitle);
            floatHeaderView.setSubTitle(pageSubTitle);
        } else {
            //Remove old text
            toolbarHeaderView.setSubTitle(null);
            floatHeaderView.setSubTitle(null);
        }
    }

    /**
     * A null URL resets the theme colours immediately; otherwise the colours arrive later from the
     * palette callback once the image loads.
     */
    private void extractColorFromBgImage(String bgimgurl){
        if(bgimgurl != null) {
            checkAndShowBackgroundImage(bgimgurl);
        } else {
            showActionBarColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark), ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary), Color.WHITE);
        }
    }

    private void checkAndShowBackgroundImage(String bgimgurl) {
        String fileName = FilenameUtils.getName(bgimgurl);
        File root = Environment.getExternalStorageDirectory();
        String packageName = getPackageName();
        // Resolves to external
        // storage/Android/data/<package>/files/images/BusinessBackgroundImageTemp. A file already
        // there is reused without any check on whether the remote image has changed.
        String image_local_root_folder = root.getAbsolutePath() + File.separator+"Android"+File.separator+"data"+File.separator+packageName+File.separator+"files"+File.separator+"images"+File.separator+"BusinessBackgroundImageTemp";
        File branch_logo = new File(image_local_root_folder, fileName);
        if(branch_logo.exists()){
            Uri imageUri = Uri.fromFile(new File(branch_logo.getAbsolutePath()));
            Picasso.with(thisActivity).load(imageUri).into(backgroundImageTarget);
        } else {
            // Without write permission nothing is cached, so the image is fetched from the network
            // every time.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Download the image into the local cache; it is used from there next time
                (new DownloadImageForCache(thisActivity)).execute(bgimgurl, image_local_root_folder, "BusinessBackground");
            } else {
                //load from remote
                Picasso.with(thisActivity).load(bgimgurl).into(backgroundImageTarget);
            }
        }
    }

    /**
     * The parameter names don't match their use. The first argument becomes the status bar colour,
     * the second the collapsed toolbar scrim, and the third is used only for the collapsed title.
     * The expanded title and the header text are always white.
     */
    public void showActionBarColor(int toolbarBackGroundColor, int collapsingToolbarScrimColor, int toolbarTextColor) {
        collapsing_toolbar_layout.setContentScrimColor(collapsingToolbarScrimColor);
        collapsing_toolbar_layout.setCollapsedTitleTextColor(toolbarTextColor);
        collapsing_toolbar_layout.setExpandedTitleColor(Color.WHITE);
        // Looks up the toolbar and both header views again, overwriting the fields set in
        // initViews and initToolbar.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbarHeaderView = (HeaderView) toolbar.findViewById(R.id.toolbar_header_view);
        floatHeaderView   = (HeaderView) findViewById(R.id.float_header_view);
        toolbarHeaderView.setTitleSubtitleColor(Color.WHITE);
        setStatusBarColor(toolbarBackGroundColor);
    }

    public void setStatusBarColor(int toolbarBackGroundColor) {
        // Below Lollipop the status bar colour is left unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = thisActivity.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // setStatusBarColor takes effect only when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set
            // and FLAG_TRANSLUCENT_STATUS is cleared.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(toolbarBackGroundColor);
        }
    }

    public void setToolBarBackGroundColor (Bitmap toolbarBitmap) {
        // Hides the search field and logo so the bitmap shows across the collapsing layout. When a
        // later response has no toolbar image, both come back, but this background bitmap stays.
        searchEt.setVisibility(View.GONE);
        img_toolbar_logo.setVisibility(View.GONE);
        collapsing_toolbar_layout.setBackground(new BitmapDrawable(getResources(), toolbarBitmap));
    }

    private void setToolbarBackGroundFromBgImage(String toolBarbgImageUrl) {
        if (toolBarbgImageUrl != null) {
            checkAndShowToolbarBackgroundImage(toolBarbgImageUrl);
        } else {
            img_toolbar_logo.setVisibility(View.VISIBLE);
            searchEt.setVisibility(View.VISIBLE);
        }
    }

    private void checkAndShowToolbarBackgroundImage(String toolBarbgImageUrl) {
        String fileName = FilenameUtils.getName(toolBarbgImageUrl);
        File root = Environment.getExternalStorageDirectory();
        String packageName = getPackageName();
        // Uses the same cache scheme as the business background but a separate
        // BusinessToolbarBackgroundImageTemp folder, so equal file names in the two kinds don't
        // collide.
        String image_local_root_folder = root.getAbsolutePath() + File.separator+"Android"+File.separator+"data"+File.separator+packageName+File.separator+"files"+File.separator+"images"+File.separator+"BusinessToolbarBackgroundImageTemp";
        File branch_logo = new File(image_local_root_folder, fileName);
        if(branch_logo.exists()){
            Uri imageUri = Uri.fromFile(new File(branch_logo.getAbsolutePath()));
            Picasso.with(thisActivity).load(imageUri).into(toolbarBackgroundImageTarget);
        } else {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Download the image into the local cache; it is used from there next time
                (new DownloadImageForCache(thisActivity)).execute(toolBarbgImageUrl, image_local_root_folder, "ToolbarBackground");
            } else {
                //load from remote
                Picasso.with(thisActivity).load(toolBarbgImageUrl).into(toolbarBackgroundImageTarget);
            }
        }
    }

    /**
     * Shows or dismisses the single dialog created in initViews. The dialog is not cancelable, so
     * once shown it stays until a fetch callback dismisses it.
     */
    public synchronized void showScanProgressDialog(boolean shouldShow) {
        if(shouldShow) {
            transparentProgressDialog.show();
        } else {
            transparentProgressDialog.dismiss();
        }
    }

    /**
     * Sets the text whether or not the dialog is showing.
     */
    private void showProgressMessage(String string) {
        transparentProgressDialog.setProgressMessage(string);
    }
}
