/*
 * Runs the main screen: it themes the collapsing toolbar and status bar, shows background images,
 * fills a context spinner from JSON, and keeps floating-menu and bottom-bar data for other code to
 * read later. Fragments and adapters call its public methods, and it in turn looks up the fragment
 * in R.id.fragment and dispatches on that fragment's concrete class. Background images are read
 * from a folder in the app's external-storage area first. If the file is not there, they are
 * downloaded into that folder when write permission is granted, or loaded straight from the URL by
 * Picasso when it is not. Parsed JSON is kept as strings in the current_* maps, and the per-level
 * maps are keyed by the static currentLevel.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;
import com.google.gson.Gson;
import com.pixelcan.inkpageindicator.InkPageIndicator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import me.twig.collapsibleToolbar.HeaderView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.adapters.ContextSpinnerAdapter;
import me.twig.twigme.adapters.CustomThemePagerAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.fragments.CardFragment;
import me.twig.twigme.fragments.CardNotificationsGroupFragment;
import me.twig.twigme.fragments.CardsChatFragment;
import me.twig.twigme.fragments.CardsGridFragment;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.CardsMapFragment;
import me.twig.twigme.fragments.CardsNotificationsPagerGridFragment;
import me.twig.twigme.fragments.CardsPagerFragment;
import me.twig.twigme.fragments.CustomizeCardsListFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.fragments.TableReportPagerFragment;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.ContextModel;
import me.twig.twigme.models.CustomDialogModel;
import me.twig.twigme.models.NativeActionDataModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.providers.ToolBarThemeDataSource;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives expand and collapse callbacks from the floating actions menu through the listener
 * interface it implements.
 */
public class MainActivity extends BaseActivity
        implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
    Toolbar toolbar;
    AppBarLayout appBarLayout;
    EditText searchEt;
    Activity thisActivity;
    /**
     * Static, so every instance of this activity shares one value; it is the key into the
     * per-level maps below.
     */
    private static int currentLevel;
    private CollapsingToolbarLayout collapsing_toolbar_layout;
    private ImageView img_toolbar_logo;
    private ToolBarThemeDataSource[] toolBarTheme;
    private AutoScrollViewPager pager_theme;
    private InkPageIndicator inkPageIndicator;
    private Spinner spinner_context;
    private LinearLayout lay_context;
    private ContextSpinnerAdapter adapterSpinner;
    HeaderView floatHeaderView;
    HeaderView toolbarHeaderView;
    /**
     * Rebuilt by every successful setContextBar call; its size decides whether
     * getCurrentSelectedContextData reads the spinner at all.
     */
    List<ContextModel> contextUserList = new ArrayList<>();
    /**
     * Replaced with a new map rather than cleared; the "users" entry holds the raw JSON array text
     * exactly as it was received.
     */
    public HashMap<String, String> current_context_data = new HashMap<>();
    /**
     * Reset to false each time a new spinner adapter is set.
     */
    private boolean contextIsLoaded = false;
    public HashMap<String, String> current_floating_button_data = new HashMap<>();
    public HashMap<String, String> current_bottom_bar_data = new HashMap<>();
    /**
     * These maps record, for each navigation level, the request URL, the method, the JSON body,
     * the title and a refresh flag.
     */
    private HashMap<Integer, String> url = new HashMap<>();
    private HashMap<Integer, String> method = new HashMap<>();
    private HashMap<Integer, String> jsonData = new HashMap<>();
    private HashMap<Integer, String> levelTitle = new HashMap<>();
    private HashMap<Integer, Boolean> refreshLevel = new HashMap<>();
    /**
     * Chooses which argument setContextBar passes to setContextBarVisibility; it starts as true.
     */
    private boolean isHideToolbarView = true;
    /**
     * When true, checkAndShowToolbarBackgroundImage returns at once, so no toolbar image is loaded
     * or downloaded.
     */
    private boolean toolBarExpandLock = Constants.TOOL_BAR_EXPAND_LOCK;
    /**
     * Picasso keeps only a weak reference to a Target, so both are held in fields to stay
     * reachable until their loads finish.
     */
    private Target backgroundImageTarget;
    private Target toolbarBackgroundImageTarget;

    /**
     * The cast is unchecked, so the fragment in R.id.fragment must be a CustomizeCardsListFragment
     * when this runs.
     */
    public void customizeCardsAction(View view) {
        CustomizeCardsListFragment ccListFragment =
                (CustomizeCardsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        ccListFragment.customizeCardsOrder();
    }

    public void printPageInfo() {
        // Walks down from currentLevel and stops before level 1. For example, currentLevel 3 logs
        // levels 3 and 2, and a value of 1 or less logs nothing. A missing map entry prints as
        // "null".
        for (int i = currentLevel; i > 1; i--) {
            Log.e("TwigMe", "Current level:" + i);
            Log.e("TwigMe", "Current Url:" + url.get(i) + ", method:" + method.get(i) + ", jsonData:" + jsonData.get(i));
            Log.e("TwigMe", "Title:" + levelTitle.get(i));
            Log.e("TwigMe", "Refresh:" + refreshLevel.get(i));
        }
    }

    /**
     * Looks in a local folder for the image before going to the network, unless the expand lock is
     * set.
     */
    private void checkAndShowToolbarBackgroundImage(String imageUrl) {
        if (toolBarExpandLock) {
            return;
        }

        String fileName = FilenameUtils.getName(imageUrl);
        File root = Environment.getExternalStorageDirectory();

        String packageName = getPackageName();
        // Builds Android/data/<package>/files/images/BusinessToolbarBackgroundImageTemp under
        // external storage. This folder is separate from the one checkAndShowBackgroundImage uses.
        String folderPath = root.getAbsolutePath() + File.separator + "Android" + File.separator +
                "data" + File.separator + packageName + File.separator + "files" + File.separator +
                "images" + File.separator + "BusinessToolbarBackgroundImageTemp";

        File file = new File(folderPath, fileName);
        // On a hit, the image is loaded from a file Uri, which avoids any network fetch.
        if (file.exists()) {
            Uri imageUri = Uri.fromFile(new File(file.getAbsolutePath()));
            Picasso.with(thisActivity).load(imageUri).into(toolbarBackgroundImageTarget);
        } else {
            // Write permission decides the path. With it, the image is downloaded asynchronously
            // into the folder with the tag "ToolbarBackground"; without it, the download is
            // skipped.
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new DownloadImageForCache(thisActivity)
                        .execute(new String[] { imageUrl, folderPath, "ToolbarBackground" });
            } else {
                // Without the permission, Picasso loads the remote URL directly and nothing is
                // written to the folder.
                Picasso.with(thisActivity).load(imageUrl).into(toolbarBackgroundImageTarget);
            }
        }
    }

    /**
     * Follows the same cache-or-download steps as the toolbar version, but with no expand-lock
     * check, its own folder and the tag "BusinessBackground".
     */
    private void checkAndShowBackgroundImage(String imageUrl) {
        String fileName = FilenameUtils.getName(imageUrl);
        File root = Environment.getExternalStorageDirectory();

        String packageName = getPackageName();
        String folderPath = root.getAbsolutePath() + File.separator + "Android" + File.separator +
                "data" + File.separator + packageName + File.separator + "files" + File.separator +
                "images" + File.separator + "BusinessBackgroundImageTemp";

        File file = new File(folderPath, fileName);
        if (file.exists()) {
            Uri imageUri = Uri.fromFile(new File(file.getAbsolutePath()));
            Picasso.with(thisActivity).load(imageUri).into(backgroundImageTarget);
        } else {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new DownloadImageForCache(thisActivity)
                        .execute(new String[] { imageUrl, folderPath, "BusinessBackground" });
            } else {
                Picasso.with(thisActivity).load(imageUrl).into(backgroundImageTarget);
            }
        }
    }

    /**
     * Starts the same asynchronous download with folder and name chosen by the caller; the
     * arguments must stay in the order URL, folder, name.
     */
    public void callDownLoadForCache(String imageUrl, String folderPath, String fileName) {
        new DownloadImageForCache(thisActivity).execute(new String[] { imageUrl, folderPath, fileName });
    }

    /**
     * The scrim shown when the toolbar collapses takes title_textColor, while the expanded title
     * and the header title and subtitle are always white. The toolbar and header views are looked
     * up again on every call, which refreshes those fields.
     */
    public void showActionBarColor(int statusBarColor, int title_textColor, int collapse_title_textColor) {
        collapsing_toolbar_layout.setContentScrimColor(title_textColor);
        collapsing_toolbar_layout.setCollapsedTitleTextColor(collapse_title_textColor);
        collapsing_toolbar_layout.setExpandedTitleColor(Color.WHITE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarHeaderView = (HeaderView) toolbar.findViewById(R.id.toolbar_header_view);
        floatHeaderView = (HeaderView) findViewById(R.id.float_header_view);
        toolbarHeaderView.setTitleSubtitleColor(Color.WHITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColor(statusBarColor);
        }
    }

    /**
     * Only list and grid fragments receive this color; any other fragment, or no fragment, ignores
     * it.
     */
    public void showSearchFilterSortBackgroundColor(int color) {
        // CardsListFragment
        Fragment settingsFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);

        if (settingsFragment instanceof CardsListFragment) {
            ((CardsListFragment) settingsFragment).setSearchFilterSortBackgroundColor(color);
        } else if (settingsFragment instanceof CardsGridFragment) {
            ((CardsGridFragment) settingsFragment).setSearchFilterSortBackgroundColor(color);
        }
    }

    /**
     * The two checks are independent, so a fragment matching both types would have the color
     * applied twice.
     */
    public void showTabPagerBackgroundColor(int color) {
        // CardsPagerFragment
        Fragment settingsFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);

        if (settingsFragment instanceof CardsPagerFragment) {
            ((CardsPagerFragment) settingsFragment).setTabPagerBackgroundColor(color);
        }
        if (settingsFragment instanceof TableReportPagerFragment) {
            ((TableReportPagerFragment) settingsFragment).setTabPagerBackgroundColor(color);
        }
    }

    /**
     * The window must draw system bar backgrounds, with translucent status cleared, before
     * setStatusBarColor has any visible effect.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = thisActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Hides the search field, logo, theme pager and indicator, stopping auto-scroll first, so the
     * bitmap background is not covered.
     */
    public void setToolBarBackGroundColor(Bitmap image) {
        searchEt.setVisibility(View.GONE);
        img_toolbar_logo.setVisibility(View.GONE);
        pager_theme.stopAutoScroll();
        inkPageIndicator.setVisibility(View.GONE);
        pager_theme.setVisibility(View.GONE);
        collapsing_toolbar_layout.setBackground(new BitmapDrawable(getResources(), image));
    }

    /**
     * Builds a fresh adapter from toolBarTheme on each call. Pages advance every 3000 ms, each
     * page animation runs five times slower than normal, scrolling stops on touch, and the toolbar
     * is expanded so the pager can be seen.
     */
    private void showToolbarTheme() {
        searchEt.setVisibility(View.GONE);
        img_toolbar_logo.setVisibility(View.GONE);
        pager_theme.setVisibility(View.VISIBLE);
        inkPageIndicator.setVisibility(View.VISIBLE);

        CustomThemePagerAdapter widgetAdapter = new CustomThemePagerAdapter(getApplicationContext(), toolBarTheme,
                this);
        pager_theme.setAdapter(widgetAdapter);
        pager_theme.setInterval(3000);
        pager_theme.startAutoScroll();
        pager_theme.setCurrentItem(0);
        pager_theme.setStopScrollWhenTouch(true);

        pager_theme.setScrollDurationFactor(5);
        pager_theme.setBorderAnimation(false);
        inkPageIndicator.setViewPager(pager_theme);
        expandToolBar(true);
    }

    /**
     * When a theme array is present, the pager is shown whatever showImage says. Otherwise
     * showImage only decides whether the search field and logo are shown or hidden, with the pager
     * hidden in both cases.
     */
    public void setDefaultToolBarBackGroundColor(boolean showImage) {
        if (showImage == false) {
            if (toolBarTheme != null && toolBarTheme.length > 0) {
                showToolbarTheme();
            } else {
                searchEt.setVisibility(View.GONE);
                img_toolbar_logo.setVisibility(View.GONE);
                pager_theme.stopAutoScroll();
                inkPageIndicator.setVisibility(View.GONE);
                pager_theme.setVisibility(View.GONE);
            }
        } else {
            if (toolBarTheme != null && toolBarTheme.length > 0) {
                showToolbarTheme();
            } else {
                pager_theme.stopAutoScroll();
                inkPageIndicator.setVisibility(View.GONE);
                pager_theme.setVisibility(View.GONE);
                searchEt.setVisibility(View.VISIBLE);
                img_toolbar_logo.setVisibility(View.VISIBLE);
            }
        }

        // Runs on every branch and replaces any bitmap background set earlier by
        // setToolBarBackGroundColor.
        collapsing_toolbar_layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary));
        collapsing_toolbar_layout.setCollapsedTitleTextColor(Color.WHITE);
        collapsing_toolbar_layout.setExpandedTitleColor(Color.WHITE);
    }

    public void expandToolBar(boolean isExpand) {
        appBarLayout.setExpanded(isExpand);
    }

    /**
     * Expects JSON like {"users":[{"usertagid":..,"usertagtitle":..,"selected":..}]}; a missing or
     * empty "users" hides the bar.
     */
    private void setContextBar(String context) {
        try {
            JSONObject contextJson = new JSONObject(context);
            if (contextJson.has("users")) {
                JSONArray userContextArray = contextJson.getJSONArray("users");
                if (userContextArray.length() != 0) {
                    current_context_data = new HashMap<>();
                    current_context_data.put("users", userContextArray.toString());

                    if (isHideToolbarView) {
                        setContextBarVisibility(true);
                    } else {
                        setContextBarVisibility(false);
                    }

                    contextUserList = new ArrayList<>();
                    int position = 0;
                    for (int i = 0; i < userContextArray.length(); i++) {
                        String selectedValue = "false";

                        // position ends up as the last index that has a "selected" key, whatever
                        // its value. With the key on items 0 and 2, item 2 is preselected; with no
                        // key at all, item 0 is.
                        if (userContextArray.getJSONObject(i).has("selected")) {
                            selectedValue = userContextArray.getJSONObject(i).getString("selected");
                            position = i;
                        }
                        // getString throws if usertagid or usertagtitle is missing. The catch
                        // below then hides the bar, leaving contextUserList partly filled.
                        contextUserList.add(new ContextModel(
                                userContextArray.getJSONObject(i).getString("usertagid"),
                                userContextArray.getJSONObject(i).getString("usertagtitle"), selectedValue));
                    }

                    if (contextUserList.size() != 0) {
                        adapterSpinner = new ContextSpinnerAdapter(this, R.layout.spinner_context_rows,
                                contextUserList) {
                            // Dropdown rows are built with getView and then given black text,
                            // while the closed spinner shows white text on the toolbar.
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);
                                ((TextView) v.findViewById(R.id.usertagtitle)).setTextColor(Color.BLACK);
                                return v;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);
                                ((TextView) v.findViewById(R.id.usertagtitle)).setTextColor(Color.WHITE);
                                return v;
                            }
                        };
                    } else {
                        adapterSpinner = null;
                    }
                    contextIsLoaded = false;
                    spinner_context.setAdapter(adapterSpinner);
                    // Sets the adapter before selecting the item, because the selection index must
                    // refer to the new adapter's items.
                    spinner_context.setSelection(position);
                } else {
                    setContextBarVisibility(false);
                }
            } else {
                setContextBarVisibility(false);
            }
        } catch (Exception e) {
            // Any parse failure ends here. Fields assigned before the failure, such as
            // current_context_data, keep their new values.
            e.printStackTrace();
            setContextBarVisibility(false);
        }
    }

    public void setContextBarVisibility(boolean show) {
        // the context bar is always hidden, whatever is asked for
        lay_context = (LinearLayout) floatHeaderView.findViewById(R.id.lay_context);
        lay_context.setVisibility(View.GONE);
    }

    /**
     * Returns null while the list is empty; otherwise the selected spinner item, cast to
     * ContextModel, supplies its usertagid.
     */
    public String getCurrentSelectedContextData() {
        String usertagid = null;
        if (contextUserList.size() > 0) {
            usertagid = ((ContextModel) spinner_context.getSelectedItem()).getUsertagid();
        }
        return usertagid;
    }

    /**
     * Accepts two shapes: {"data":{"floating_menu":{...}}}, or menu_button and floating_buttons at
     * the top level. The map is replaced first, so invalid JSON or missing keys leave it empty,
     * and an empty floating_buttons array is never stored.
     */
    public void checkDataHasFAM(String data) {
        current_floating_button_data = new HashMap<>();
        try {
            JSONObject dataJson = new JSONObject(data);
            // The nested form is used only when "data" contains "floating_menu"; otherwise the
            // top-level keys are checked, even when "data" is present.
            if (dataJson.has("data") && dataJson.getJSONObject("data").has("floating_menu")) {
                JSONObject floating_menu_json = dataJson.getJSONObject("data").getJSONObject("floating_menu");
                if (floating_menu_json.has("menu_button")) {
                    JSONObject menu_button_json = floating_menu_json.getJSONObject("menu_button");
                    current_floating_button_data.put("menu_button", menu_button_json.toString());
                }
                if (floating_menu_json.has("floating_buttons")) {
                    JSONArray floatingDataArr = floating_menu_json.getJSONArray("floating_buttons");
                    if (floatingDataArr.length() > 0) {
                        current_floating_button_data.put("floating_buttons", floatingDataArr.toString());
                    }
                }
            } else {
                if (dataJson.has("menu_button")) {
                    JSONObject menu_button_json = dataJson.getJSONObject("menu_button");
                    current_floating_button_data.put("menu_button", menu_button_json.toString());
                }
                if (dataJson.has("floating_buttons")) {
                    JSONArray floatingDataArr = dataJson.getJSONArray("floating_buttons");
                    if (floatingDataArr.length() > 0) {
                        current_floating_button_data.put("floating_buttons", floatingDataArr.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaced first, so the map is left empty unless a non-empty "bottom_bar" array is found;
     * parse errors are only printed.
     */
    public void checkDataHasBottomBar(String data) {
        current_bottom_bar_data = new HashMap<>();
        try {
            JSONObject dataJson = new JSONObject(data);
            if (dataJson.has("bottom_bar")) {
                JSONArray bottom_bar_arr = dataJson.getJSONArray("bottom_bar");
                if (bottom_bar_arr.length() > 0) {
                    current_bottom_bar_data.put("bottom_bar", bottom_bar_arr.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a square icon size by screen density, for example 96x96 on xhdpi; densities with no
     * case here keep 72x72.
     */
    public void createShortcut(String imageName, String data) {
        // create shortcut for twigme
        int width = 72;
        int height = 72;
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                width = 36;
                height = 36;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                width = 48;
                height = 48;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                width = 72;
                height = 72;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                width = 96;
                height = 96;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                width = 144;
                height = 144;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                width = 192;
                height = 192;
                break;
            case DisplayMetrics.DENSITY_TV:
                width = 72;
                height = 72;
                break;
            default:
        }
        NativeActionDataModel nDataModel = null;
        if (data != null) {
            Gson gson = new Gson();
            // Gson maps the JSON onto NativeActionDataModel; the code then reads its name, url,
            // method and jsondata.
            nDataModel = gson.fromJson(data, NativeActionDataModel.class);
        }
        try {
            Intent shortcutIntent = new Intent(this, MainActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            String title = nDataModel.name;

            /* remove if already created */
            Intent removeIntent = new Intent();
            removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            // The uninstall broadcast matches on the same launch intent and name. Its failures are
            // caught, so installing still goes ahead.
            sendBroadcast(removeIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent shortcutIntent = new Intent(this, MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        // These extras travel inside the shortcut, so opening it starts this activity carrying the
        // saved request.
        shortcutIntent.putExtra("url", nDataModel.url);
        shortcutIntent.putExtra("method", nDataModel.method);
        shortcutIntent.putExtra("jsondata", nDataModel.jsondata);

        File imgFile = new File(imageName);
        // Decodes the image file from its path and scales it to the size chosen by density.
        Bitmap bitmap = Utils.getResizedBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()), width, height);
        // The density is cast to int before multiplying, so 2.625 gives 2*5=10 px and 1.5 gives 5
        // px.
        int cornerRadius = (int) getResources().getDisplayMetrics().density * 5;
        bitmap = Utils.getRoundedCornerBitmap(bitmap, cornerRadius);

        // Then, set the extras appropriately
        Intent putShortCutIntent = new Intent();
        putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, nDataModel.name);
        putShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

        // Finally
        putShortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(putShortCutIntent);

        String msg = getApplicationContext().getResources().getString(R.string.shortcutCreated);
        // The toast is shown straight after the broadcast, without waiting for any reply from the
        // launcher.
        Utils.showToast(getApplicationContext(), msg);
    }

    /**
     * Reads the public bgImgUrl field of whichever fragment is current; unknown fragments, or
     * none, give null.
     */
    public String getCurrentFragmentBackgroundUrl() {
        String bgImgUrl;
        Fragment settingsFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (settingsFragment instanceof CardsListFragment) {
            bgImgUrl = ((CardsListFragment) settingsFragment).bgImgUrl;
        } else if (settingsFragment instanceof CardsGridFragment) {
            bgImgUrl = ((CardsGridFragment) settingsFragment).bgImgUrl;
        } else if (settingsFragment instanceof CardsChatFragment) {
            bgImgUrl = ((CardsChatFragment) settingsFragment).bgImgUrl;
        } else if (settingsFragment instanceof CalendarFragment) {
            bgImgUrl = ((CalendarFragment) settingsFragment).bgImgUrl;
        } else if (settingsFragment instanceof CardFragment) {
            bgImgUrl = ((CardFragment) settingsFragment).bgImgUrl;
        } else if (settingsFragment instanceof CustomizeCardsListFragment) {
            bgImgUrl = ((CustomizeCardsListFragment) settingsFragment).bgImgUrl;
        } else if (settingsFragment instanceof NoResultsFoundFragment) {
            bgImgUrl = ((NoResultsFoundFragment) settingsFragment).bgImgUrl;
        } else {
            bgImgUrl = null;
        }

        // TableReportPagerFragment is not in the chain above, so it first falls through to null
        // and is then set by this separate check.
        if (settingsFragment instanceof TableReportPagerFragment) {
            bgImgUrl = ((TableReportPagerFragment) settingsFragment).bgImgUrl;
        }

        return bgImgUrl;
    }

    /**
     * Same dispatch on the current fragment's type, returning its orgZviceID; any other fragment,
     * or none, gives null.
     */
    public String getCurrentOrgZviceIDFromFragment() {
        String orgZviceID;
        Fragment settingsFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (settingsFragment instanceof CardsListFragment) {
            orgZviceID = ((CardsListFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof CardsGridFragment) {
            orgZviceID = ((CardsGridFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof CardsChatFragment) {
            orgZviceID = ((CardsChatFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof CalendarFragment) {
            orgZviceID = ((CalendarFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof CardFragment) {
            orgZviceID = ((CardFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof CustomizeCardsListFragment) {
            orgZviceID = ((CustomizeCardsListFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof NoResultsFoundFragment) {
            orgZviceID = ((NoResultsFoundFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof CardNotificationsGroupFragment) {
            orgZviceID = ((CardNotificationsGroupFragment) settingsFragment).orgZviceID;
        } else if (settingsFragment instanceof TableReportPagerFragment) {
            orgZviceID = ((TableReportPagerFragment) settingsFragment).orgZviceID;
        } else {
            orgZviceID = null;
        }

        return orgZviceID;
    }

    /**
     * Returns true for map, single-card, customize and chat fragments, and false for anything
     * else, including null.
     */
    private boolean checkCurrentFragmentForNotShowFAM(Fragment settingsFragment) {
        if (settingsFragment instanceof CardsMapFragment) {
            return true;
        }
        if (settingsFragment instanceof CardFragment) {
            return true;
        }
        if (settingsFragment instanceof CustomizeCardsListFragment) {
            return true;
        }
        if (settingsFragment instanceof CardsChatFragment) {
            return true;
        }
        return false;
    }

    /**
     * After each back-stack change, a CardsNotificationsPagerGridFragment that is now in
     * R.id.fragment is told through onFragmentPopBack.
     */
    private FragmentManager.OnBackStackChangedListener getOnBackStackChangedListener() {
        return new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = MainActivity.this.getSupportFragmentManager();
                if (manager != null) {
                    Fragment settingsFragment = manager.findFragmentById(R.id.fragment);
                    if (settingsFragment instanceof CardsNotificationsPagerGridFragment) {
                        ((CardsNotificationsPagerGridFragment) settingsFragment).onFragmentPopBack();
                    }
                }
            }
        };
    }

    /**
     * A null or empty array only shows the "no actions" toast. Otherwise each entry becomes one
     * dialog row, and the dialog is shown only when at least one row was built.
     */
    public void generateCustomDialog(InputWidgetDataSource[] inputArray) {
        ArrayList<CustomDialogModel> customDialogList = new ArrayList<>();
        if (inputArray != null) {
            if (inputArray.length > 0) {
                for (int i = 0; i < inputArray.length; i++) {
                    InputWidgetDataSource single = inputArray[i];
                    CustomDialogModel model = new CustomDialogModel();
                    model.setTitle(single.getTitle());
                    if (single.icon != null) {
                        // The icon name is looked up as a mipmap in this package; getIdentifier
                        // returns 0 when none exists, and the row is then left without an image.
                        int iconId = getResources().getIdentifier(single.icon, "mipmap", getPackageName());
                        if (iconId != 0) {
                            model.setImage(iconId);
                        }
                    }
                    model.setInputWidgetDataSource(single);
                    customDialogList.add(model);
                }
                if (customDialogList.size() > 0) {
                    showCustomDialog(customDialogList);
                }
            } else {
                String msg = getString(R.string.no_actions_on_demand);
                Utils.showToast(getApplicationContext(), msg);
            }
        } else {
            String msg = getString(R.string.no_actions_on_demand);
            Utils.showToast(getApplicationContext(), msg);
        }
    }

}
