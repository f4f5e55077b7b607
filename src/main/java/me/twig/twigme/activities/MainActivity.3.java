/*
 * Hosts the main screen's collapsible app bar and keeps its headers, colours and page history in
 * step with navigation. initToolbar wires the views, sets up two Picasso targets whose bitmaps
 * drive the bar colours, and either locks the bar collapsed or listens to scroll offsets to swap
 * between the large float header and the compact toolbar header. Navigation state lives in static
 * fields plus per-level maps, so the current URL, method and payload survive across instances.
 * goToBusinessHome walks those maps backwards while popping the fragment back stack, and the title
 * and subtitle setters then re-derive header text for the level that ends on top.
 */
package me.twig.twigme.activities;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.pixelcan.inkpageindicator.InkPageIndicator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import java.util.HashMap;
import me.twig.collapsibleToolbar.HeaderView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ToolBarThemeDataSource;
import me.twig.twigme.util.Utils;

public class MainActivity extends BaseActivity
        implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    /**
     * Static, so every MainActivity instance shares one navigation position; currentLevel is the
     * key into the url, method, jsonData, levelTitle and levelSubitle maps.
     */
    private static int currentLevel;
    private static String currentUrl = Constants.DASHBOARD_URL;
    private static String currentMethod = "GET";
    private static String currentJsonData;
    Toolbar toolbar;
    HeaderView toolbarHeaderView;
    private AutoScrollViewPager pager_theme;
    LinearLayout layNoInternetConnection;
    private InkPageIndicator inkPageIndicator;
    private ImageView img_toolbar_logo;
    AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsing_toolbar_layout;
    String title;
    /**
     * Any entry here makes the scroll listener show the context bar again when the app bar leaves
     * the fully collapsed state.
     */
    public HashMap<String, String> current_context_data = new HashMap<>();
    private ToolBarThemeDataSource toolBarTheme[];
    private Handler mHandlerToHideFloatHeaderView;
    private Runnable mRunnableToHideFloatHeaderView;
    /**
     * Picasso keeps its targets only weakly, so these fields hold the anonymous targets alive
     * until their bitmaps arrive.
     */
    private Target backgroundImageTarget;
    private Target toolbarBackgroundImageTarget;
    private AHBottomNavigation bottomBar;
    private CoordinatorLayout coordinatorLayout;
    HeaderView floatHeaderView;
    /**
     * -1 marks a colour not yet chosen, but Color.WHITE is also -1, so the palette default of
     * white is indistinguishable from unset.
     */
    private int statusBarColor = -1;
    public int toolbarBackGroundColor = -1;
    private int toolbarTextColor = -1;
    /**
     * Each level's request data is stored under its level number so that popping back can restore
     * the earlier URL, method and JSON payload.
     */
    private HashMap<Integer, String> url = new HashMap<>();
    private HashMap<Integer, String> method = new HashMap<>();
    private HashMap<Integer, String> jsonData = new HashMap<>();
    private HashMap<Integer, String> levelTitle = new HashMap<>();
    private HashMap<Integer, String> levelSubitle = new HashMap<>();
    boolean hasAutoHidden = false;
    /**
     * True while the compact toolbar header is hidden; flipping it in the offset listener makes
     * each collapse or expand transition run its branch only once.
     */
    private boolean isHideToolbarView = true;
    private boolean isDashBoard = false;
    private boolean toolBarExpandLock = Constants.TOOL_BAR_EXPAND_LOCK;

    /**
     * Must run after the content view is set, since every view is looked up by id here; it
     * finishes by expanding the toolbar.
     */
    private void initToolbar() {

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

        toolbarHeaderView = (HeaderView) findViewById(R.id.toolbar_header_view);
        toolbarHeaderView.setBackgroundColor(Color.TRANSPARENT);
        toolbarHeaderView.setPadding(0, 0, 0, 0);
        // Wrap-content sizing lets the header take only the width its title and subtitle need
        // inside the toolbar.
        Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) toolbarHeaderView.getLayoutParams();
        layoutParams.width = Toolbar.LayoutParams.WRAP_CONTENT;
        layoutParams.height = Toolbar.LayoutParams.WRAP_CONTENT;

        floatHeaderView = (HeaderView) findViewById(R.id.float_header_view);
        floatHeaderView.setBackgroundColor(Color.TRANSPARENT);
        floatHeaderView.setPadding(16, 0, 0, 0);

        collapsing_toolbar_layout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        pager_theme = (AutoScrollViewPager) findViewById(R.id.pager_theme);
        inkPageIndicator = (InkPageIndicator) findViewById(R.id.indicator);
        img_toolbar_logo = (ImageView) findViewById(R.id.img_toolbar_logo);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        bottomBar = (AHBottomNavigation) findViewById(R.id.bottomBar);

        // The image targets and the title are only prepared when the layout has a toolbar; the app
        // bar handling below runs regardless.
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            Intent intent = getIntent();
            // A title passed in the launching intent wins; otherwise the app name is used.
            title = intent.getStringExtra("title");
            if (title == null) {
                title = getString(R.string.app_name);
            }

            // A single space rather than an empty title keeps the collapsing layout from drawing
            // its own large title, leaving the header views to show it.
            collapsing_toolbar_layout.setTitle(" ");

            backgroundImageTarget = new Target() {

                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                    if (bitmap != null) {
                        // With the bar locked collapsed there is no image area to match, so the
                        // theme's primary colours are used directly.
                        if (toolBarExpandLock) {
                            showActionBarColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark), ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary), Color.WHITE);

                        } else {
                            // Derive the toolbar colours from the most prominent swatch of the image
                            Palette.from(bitmap)
                                    .maximumColorCount(24)
                                    .generate(new Palette.PaletteAsyncListener() {
                                        @Override
                                        public void onGenerated(final Palette palette) {

                                            // All three start as white; if no swatch matches, the
                                            // background stays white, which equals -1 and so
                                            // selects the default primary colours below.
                                            statusBarColor = Color.WHITE;
                                            toolbarBackGroundColor = Color.WHITE;
                                            toolbarTextColor = Color.WHITE;

                                            // Swatches are tried in a fixed order, dark vibrant
                                            // first and light muted last, and the first non-null
                                            // one supplies both background and title text colour.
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

                                            // Example: a swatch background is darkened by factor
                                            // 0.6 for the status bar and 0.8 for the toolbar, so
                                            // the status bar is always the deeper of the two
                                            // shades.
                                            if (toolbarBackGroundColor != -1) {
                                                statusBarColor = Utils.makeColorDarkLight(toolbarBackGroundColor, 0.6f);
                                                toolbarBackGroundColor = Utils.makeColorDarkLight(toolbarBackGroundColor, 0.8f);

                                                showActionBarColor(statusBarColor, toolbarBackGroundColor, toolbarTextColor);

                                                // The search, filter and sort area and the tab pager
                                                // get the same toolbar shade so the whole header
                                                // reads as one colour.
                                                showSearchFilterSortBackgroundColor(toolbarBackGroundColor);
                                                showTabPagerBackgroundColor(toolbarBackGroundColor);
                                            } else {
                                                showActionBarColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark), ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary), Color.WHITE);
                                            }
                                        }

                                    });
                        }
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            // Unlike the background target, this one hands the bitmap straight to
            // setToolBarBackGroundColor and logs a failure instead of ignoring it.
            toolbarBackgroundImageTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (bitmap != null) {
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

        // A locked bar never scrolls, so the offset listener is only installed when the bar may
        // expand.
        if (toolBarExpandLock) {
            lockAppBarClosed();
        } else {
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                    // An offset of 0 means fully expanded; the float header stays visible there
                    // only if it has been auto-hidden, and any other offset hides it.
                    if (verticalOffset == 0) {
                        HeaderViewBackGroundColor(floatHeaderView, false);

                        if (!hasAutoHidden) {
                            floatHeaderView.setVisibility(View.GONE);
                        }
                    } else {
                        HeaderViewBackGroundColor(floatHeaderView, false);
                        floatHeaderView.setVisibility(View.GONE);
                    }

                    // Example: with a scroll range of 300 px and an offset of -300, percentage is
                    // 1.0 and the bar counts as fully collapsed.
                    int maxScroll = appBarLayout.getTotalScrollRange();
                    float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

                    // Fully collapsed: show the toolbar header; otherwise hide it again
                    if (percentage == 1f && isHideToolbarView) {
                        toolbarHeaderView.setVisibility(View.VISIBLE);
                        HeaderViewBackGroundColor(toolbarHeaderView, false);
                        HeaderViewBackGroundColor(floatHeaderView, false);

                        // Flipping here means the next collapsed callbacks skip this branch until
                        // the bar opens again.
                        isHideToolbarView = !isHideToolbarView;
                        setContextBarVisibility(false);
                        toolbar.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.color.transparent));

                        toolbarHeaderView.setSelected(true);
                    } else if (percentage < 1f && !isHideToolbarView) {

                        // Partially or fully open again: both headers are hidden and the context
                        // bar returns only if context data exists.
                        toolbarHeaderView.setVisibility(View.GONE);
                        floatHeaderView.setVisibility(View.GONE);

                        HeaderViewBackGroundColor(toolbarHeaderView, false);
                        HeaderViewBackGroundColor(floatHeaderView, false);

                        isHideToolbarView = !isHideToolbarView;
                        if (current_context_data.size() > 0) {
                            setContextBarVisibility(true);
                        }

                        floatHeaderView.setSelected(true);
                    }
                }
            });
        }

        // Any touch on the coordinator restarts the float header timer; returning false lets the
        // touch continue to child views.
        coordinatorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showFloatHeaderView();
                return false;
            }
        });

        expandToolBar(true);
    }

    /**
     * Resolves the theme's actionBarSize attribute into pixels for the current display density; it
     * stays 0 when the attribute cannot be resolved on newer platforms.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        } else {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Collapses without animation and shrinks the app bar to one action bar height, so only the
     * compact header is ever shown.
     */
    public void lockAppBarClosed() {
        appBarLayout.setExpanded(false, false);
        appBarLayout.setActivated(false);
        CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        coordinatorParams.height = getActionBarHeight();
        toolbarHeaderView.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing once the toolbar header is visible, i.e. while the bar is fully collapsed.
     */
    public void showFloatHeaderView() {
        if (isHideToolbarView) {
            hasAutoHidden = false;
            floatHeaderView.setVisibility(View.GONE);
            // Removing pending callbacks first means repeated touches restart the 3-second delay
            // instead of queueing several runs.
            mHandlerToHideFloatHeaderView.removeCallbacks(mRunnableToHideFloatHeaderView);
            mHandlerToHideFloatHeaderView.postDelayed(mRunnableToHideFloatHeaderView, 3000L);
        }
    }

    /**
     * Same timer reset as showFloatHeaderView but without the collapsed check, and it makes the
     * float header visible.
     */
    public void showFloatHeaderViewForcefully() {
        hasAutoHidden = false;
        floatHeaderView.setVisibility(View.VISIBLE);
        mHandlerToHideFloatHeaderView.removeCallbacks(mRunnableToHideFloatHeaderView);
        mHandlerToHideFloatHeaderView.postDelayed(mRunnableToHideFloatHeaderView, 3000L);
    }

    /**
     * The offline layout takes priority: while it is visible the header is always transparent,
     * even for the titled variant.
     */
    private void HeaderViewBackGroundColor(HeaderView headerView, boolean isTitle) {

        if (layNoInternetConnection.getVisibility() == View.VISIBLE) {
            headerView.setBackgroundColor(Color.TRANSPARENT);
        } else if (isTitle) {
            headerView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_transparent));
        } else {
            headerView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void setPageTitle(String pageTitle) {

        // In business workflow mode with the username option on, the logged-in user's display name
        // replaces any given title.
        if (Constants.IS_WORKFLOW_TYPE_BUSINESS && Constants.SHOW_LOGGED_IN_USERNAME_AS_TITLE_IN_APP) {
            pageTitle = Utils.getDisplayName(MainActivity.this);
        }

        if (pageTitle == null) {
            pageTitle = getString(R.string.app_name);
        }

        collapsing_toolbar_layout.setTitle(" ");
        // Only the app-name title gets the grey translucent header background.
        if (pageTitle.equals(getString(R.string.app_name))) {
            HeaderViewBackGroundColor(toolbarHeaderView, true);
        }
        toolbarHeaderView.setTitle(pageTitle);
        // On the dashboard the float header carries no title; the compact header always does.
        if (isDashBoard) {
            floatHeaderView.setTitle(null);

        } else {
            floatHeaderView.setTitle(pageTitle);
        }
    }

    private void setPageSubtitle(String pageSubitle) {

        // In business workflow mode these three section names, compared ignoring case, are treated
        // as no subtitle at all.
        if (Constants.IS_WORKFLOW_TYPE_BUSINESS) {
            if (pageSubitle != null) {
                if (pageSubitle.equalsIgnoreCase("My Workflows") ||
                        pageSubitle.equalsIgnoreCase("WorkFlow Search") ||
                        pageSubitle.equalsIgnoreCase("Cards")) {
                    pageSubitle = null;
                }
            }
        }

        // When the compact title is the app name, the subtitle appears only in the compact header
        // and the float header's is cleared.
        if (pageSubitle != null && pageSubitle.length() > 0) {
            if (toolbarHeaderView.getTitle().equals(getString(R.string.app_name))) {
                toolbarHeaderView.setSubTitle(pageSubitle);
                floatHeaderView.setSubTitle(null);
            } else {
                toolbarHeaderView.setSubTitle(pageSubitle);
                floatHeaderView.setSubTitle(pageSubitle);
            }
        } else {
            toolbarHeaderView.setSubTitle(null);
            floatHeaderView.setSubTitle(null);
        }
    }

    private void setToolbarBackGroundFromBgImage(String current_offline_toolbar_bg_img_path) {
        if (current_offline_toolbar_bg_img_path != null) {
            // A configured toolbar theme takes precedence over the single background image path.
            if (toolBarTheme != null && toolBarTheme.length > 0) {
                showToolbarTheme();
            } else {
                checkAndShowToolbarBackgroundImage(current_offline_toolbar_bg_img_path);
            }
        } else {
            setDefaultToolBarBackGroundColor(false);
        }
    }

    /**
     * Without an image path the bar falls back to the theme's primary colours with white text.
     */
    private void extractColorFromBgImage(String current_offline_bg_img_path) {
        if (current_offline_bg_img_path != null) {
            checkAndShowBackgroundImage(current_offline_bg_img_path);
        } else {
            showActionBarColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark), ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary), Color.WHITE);
        }
    }

    /**
     * The click handler is only attached when the feature flag is on, a toolbar exists and a home
     * URL is given.
     */
    private void setPageTitleAction(final String homepage_url, final String homepage_method, final String homepage_jsondata) {
        if (Constants.TITLE_BAR_TO_HOME_NAVIGATION) {
            if (toolbar != null) {
                if (homepage_url != null) {
                    toolbar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Clicking while already on the home URL does nothing.
                            if (!MainActivity.currentUrl.equals(homepage_url)) {
                                goToBusinessHome(homepage_url, homepage_method, homepage_jsondata);
                            }

                        }
                    });
                }
            }
        }
    }

    /**
     * Returns to the home page either by a fresh load or by unwinding the level history until the
     * dashboard or home URL is current.
     */
    private void goToBusinessHome(String homepage_url, String homepage_method, String homepage_jsondata) {
        // With at most one entry, the stack is popped and the home page is loaded directly.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            getSupportFragmentManager().popBackStack();
            refresh(homepage_url, homepage_method, homepage_jsondata, false, false);
        } else {
            checkAndRemoveNotificationGroupFragment();
            checkAndRemoveNoResultFoundFragment();
            // Pop levels until the dashboard or the home page is on top
            while (getSupportFragmentManager().getBackStackEntryCount() > 1 && currentUrl != null && !currentUrl.equals(Constants.DASHBOARD_URL) && !currentUrl.equals(homepage_url)) {
                checkAndRemoveNotificationGroupFragment();
                checkAndRemoveNoResultFoundFragment();
                // Each pop steps one level back and restores that level's URL, method and payload
                // before popping the matching fragment synchronously.
                currentLevel--;
                currentUrl = url.get(currentLevel);
                currentMethod = method.get(currentLevel);
                currentJsonData = jsonData.get(currentLevel);
                getSupportFragmentManager().popBackStackImmediate();
            }
            checkAndRemoveNotificationGroupFragment();
            checkAndRemoveNoResultFoundFragment();
            // If the stack emptied, the home page is loaded afresh; otherwise it is only
            // redisplayed when the unwinding stopped on the home URL itself.
            if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                showCurrentFragmentData();
                refresh(homepage_url, homepage_method, homepage_jsondata, false, false);
            } else {
                if (currentUrl.equals(homepage_url)) {
                    showCurrentFragmentData();
                }
            }

            // The header text is re-derived from the level that ended up on top.
            setPageTitle(levelTitle.get(currentLevel));
            setPageSubtitle(levelSubitle.get(currentLevel));
        }
    }

}
