/*
 * Drives a screen whose bottom navigation bar is rebuilt from lists of CustomDialogModel entries:
 * optional home and notifications tabs, up to four dynamic tabs, and a trailing "show more" tab
 * that opens a bottom-sheet DialogPlus for the overflow entries. Tab taps and dialog item taps end
 * in one of three ways: reloading content through refresh(url, method, jsonData, ...), running an
 * ActionsListener, or starting a QR, NFC, Wi-Fi, Bluetooth or manual tag scan. The three model
 * lists, the static currentLevel and currentUrl, and the single customDialog field are shared
 * state. The tab handler reads them, so the lists must be filled before createAndHandleBottomBar
 * runs.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import java.util.ArrayList;
import java.util.HashMap;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.adapters.CustomDialogAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.CardNotificationsGroupFragment;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CustomDialogModel;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    /**
     * Together with Constants.NOTIFICATION_ON_TOP_BAR, this flag decides which tab index maps to
     * which model. With it set, indices 0 and 1 belong to home and notifications, and dynamic tabs
     * start after them.
     */
    private boolean isBottomBarWithHomeAndNotification = Constants.IS_BOTTOMBAR_WITH_HOME_AND_NOTIFICATION;
    /**
     * Static, so every instance of this activity shares it. It is the key into
     * levelFloatingActionButtonData when the show-more tab's title and icon are chosen.
     */
    private static int currentLevel;
    /**
     * Static and shared across instances. Tab handlers compare it with a model's URL so that
     * tapping the tab for the page already shown does not call refresh again.
     */
    private static String currentUrl = Constants.DASHBOARD_URL;
    private AHBottomNavigation bottomBar;
    private ArrayList<CustomDialogModel> bottomBarDefaultShowMoreCustomDialogModels;
    /**
     * Dynamic tab models in display order. The first few become tabs, and any beyond that are what
     * the show-more check compares against.
     */
    private ArrayList<CustomDialogModel> bottomBarDynamicButtonsAndShowMoreCustomDialogModels;
    private ArrayList<CustomDialogModel> bottomBarFloatingButtonsInShowMoreCustomDialogModels;
    /**
     * The only dialog this activity keeps. showCompleteDialog replaces it, and dismissCustomDialog
     * clears it, so at most one is referenced at a time.
     */
    private DialogPlus customDialog;
    private WifiManager wifiManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set to true only when the Bluetooth scan path turns the adapter on itself.
     */
    private boolean TURN_OFF_BLUETOOTH = false;
    Activity thisActivity;
    /**
     * Maps a navigation level to a JSON string. Its optional "menu_button" object can override the
     * show-more tab's "title" and "icon".
     */
    private HashMap<Integer, String> levelFloatingActionButtonData = new HashMap<>();
    private boolean isDashBoard = false;
    /**
     * These three fields form a business home target and are read together. The home tab navigates
     * to it when it is set and falls back to the app home when businessHomeUrl is null.
     */
    private String businessHomeUrl = null;
    private String businessHomeMethod = null;
    private String businessHomeJsondata = null;

    /**
     * Opens the overflow sheet for the given models. Every listener passed to it closes through
     * dismissCustomDialog, which both dismisses the dialog and clears the field.
     */
    private void showCustomDialog(final ArrayList<CustomDialogModel> dataList) {
        Holder holder;
        CustomDialogAdapter dialogAdapter;
        if (!"List".equals("List")) {
            int size = dataList.size() < 3 ? dataList.size() : 3;
            holder = new GridHolder(size);
            dialogAdapter = new CustomDialogAdapter(getApplicationContext(), R.layout.custom_dialog_grid_item,
                    dataList, true, this);
        } else {
            // The list path uses the list-item layout and passes false as the adapter's grid flag,
            // so rows are laid out one per line.
            holder = new ListHolder();
            dialogAdapter = new CustomDialogAdapter(getApplicationContext(), R.layout.custom_dialog_list_item,
                    dataList, false, this);
        }

        showCompleteDialog(
                holder,
                Gravity.BOTTOM,
                dialogAdapter,
                new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                    }
                },
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                    }
                },
                new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        // Re-shows the dialog whenever the field still references one when a
                        // dismiss arrives. Paths that mean to close it go through
                        // dismissCustomDialog, which nulls the field.
                        Log.e("TwigMe", "dismiss listener invoked!");
                        if (customDialog != null) {
                            customDialog.show();
                        }
                    }
                },
                new OnCancelListener() {
                    @Override
                    public void onCancel(DialogPlus dialog) {
                        Log.e("TwigMe", "cancel listener invoked!");
                        dismissCustomDialog();
                    }
                },
                new OnBackPressListener() {
                    @Override
                    public void onBackPressed(DialogPlus dialogPlus) {
                        Log.e("TwigMe", "backpress listener invoked!");
                        dismissCustomDialog();
                    }
                },false);
    }

    /**
     * Builds and shows a bottom-anchored DialogPlus with the given holder, adapter and listeners.
     * Item taps are always routed to onCustomDialogItemClick, so the adapter must hold
     * CustomDialogModel items or the cast there fails.
     */
    private void showCompleteDialog(Holder holder, int gravity, BaseAdapter adapter, OnClickListener clickListener,
                                    OnItemClickListener itemClickListener, OnDismissListener dismissListener,OnCancelListener cancelListener,OnBackPressListener backPressListener, boolean isExpanded) {
        // Closes any dialog already on screen before a new one is created, so two sheets are never
        // stacked and the old instance is not left showing.
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
            customDialog = null;
        }
        // Density converts the padding below from dp to pixels. The cast binds before the
        // multiply, so a density of 2.75 gives (int) 2.75 = 2, and 2 × 10 = 20 px of top and
        // bottom padding.
        float scale = getResources().getDisplayMetrics().density;
        customDialog = DialogPlus.newDialog(this)
                .setContentHolder(holder)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(adapter)
                .setOnClickListener(clickListener)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        Log.e("TwigMe", "onCustomDialogItemClick() called with: item = [" + item + "], position = [" + position + "]");
                        onCustomDialogItemClick((CustomDialogModel) item);
                    }
                })
                .setOnDismissListener(dismissListener)
                .setExpanded(isExpanded)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setOnCancelListener(cancelListener)
                .setOverlayBackgroundResource(R.color.black_semi_transparent)
                .setContentBackgroundResource(R.drawable.custom_dialog_corner_background)
                .setOutMostMargin(0, 0, 0, 0)
                .setPadding(0, (int) scale * 10, 0, (int) scale * 10)
                .setOnBackPressListener(backPressListener)
                .setHeader(R.layout.custom_dialog_header)
                .create();

        customDialog.show();
    }

    /**
     * Non-default models are server-defined actions. If they carry an input widget data source
     * they run through ActionsListener; otherwise they reload the content from their URL, method
     * and JSON body. Default models are built-in scan actions, chosen by comparing the model id
     * with string resource ids.
     */
    private void onCustomDialogItemClick(CustomDialogModel customDialogModel) {
        if (!customDialogModel.getIsDefault()) {
            if(customDialogModel.getInputWidgetDataSource()!=null){
                ActionsListener actionsListener = new ActionsListener(getApplicationContext(),MainActivity.this,customDialogModel.getInputWidgetDataSource(),null);
                actionsListener.performAction(null);
            }else {
                refresh(
                        customDialogModel.getUrl(),
                        customDialogModel.getMethod(),
                        customDialogModel.getJsonData(),
                        false,
                        false);
            }
        } else if (customDialogModel.getIsDefault()) {
            if (customDialogModel.getId() == R.string.scan_qr) {
                // Camera access goes through PermissionManagerActivity. Request code 201 lets
                // onActivityResult tell its result apart from the manual tag entry, which uses
                // 10240.
                Intent intent = new Intent(thisActivity, PermissionManagerActivity.class);
                intent.putExtra("permissionNames", new String[]{Manifest.permission.CAMERA});
                intent.putExtra("message", getApplicationContext().getResources().getString(R.string.cameraAccess));
                startActivityForResult(intent, 201);

            } else if (customDialogModel.getId() == R.string.scan_nfc) {
                showNfcStatus();
            } else if (customDialogModel.getId() == R.string.scan_wifi) {
                // Marks this as a user-started scan and registers the Wi-Fi receiver before asking
                // the system to enable Wi-Fi. When Wi-Fi is off, only the enable request is made
                // here, and no scan is started on this path.
                wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                setManualScan(true);
                registerWifiReceiver();
                if (!isWifiOn()) {
                    if (wifiManager != null) {
                        wifiManager.setWifiEnabled(true);
                    }
                } else {
                    // Wi-Fi is already on, so the scan starts at once, with type 2 for Wi-Fi and
                    // type 1 for Bluetooth.
                    startDeviceScan(2);
                }

            } else if (customDialogModel.getId() == R.string.scan_bluetooth) {
                // getDefaultAdapter returns null on devices without Bluetooth, which is why enable
                // is guarded. When the adapter was off, only the enable request and the
                // TURN_OFF_BLUETOOTH flag are set here.
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                registerBluetoothReceiver();
                if (!isBluetoothOn()) {
                    if (bluetoothAdapter != null){
                        bluetoothAdapter.enable();
                TURN_OFF_BLUETOOTH = true;
                }
                } else {
                    startDeviceScan(1);
                }
            } else if (customDialogModel.getId() == R.string.scan_manual) {
                startActivityForResult(new Intent(thisActivity, EnterTagIdActivity.class), 10240);
            }
        }
    }

    /**
     * Does nothing unless a dialog exists and is showing. When one is, the field is nulled after
     * dismiss, so the dismiss listener's re-show check finds nothing to show.
     */
    public void dismissCustomDialog() {
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
            customDialog = null;
        }
    }

    public boolean isDashBoardOfApp(){
        return isDashBoard;
    }

    /**
     * Each flag means "keep this list as it is". A false flag empties that list, or creates an
     * empty one if it was null, so every cleared list is non-null afterwards.
     */
    private void clearBottomBarVariables(boolean isBottomBarWithDynamicData,boolean isBottomBarWithFloatingData) {

        if(!isBottomBarWithFloatingData) {
            if (bottomBarFloatingButtonsInShowMoreCustomDialogModels != null)
                bottomBarFloatingButtonsInShowMoreCustomDialogModels.clear();
            else
                bottomBarFloatingButtonsInShowMoreCustomDialogModels = new ArrayList<>();
        }

        if(!isBottomBarWithDynamicData) {
            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null)
                bottomBarDynamicButtonsAndShowMoreCustomDialogModels.clear();
            else
                bottomBarDynamicButtonsAndShowMoreCustomDialogModels = new ArrayList<>();
        }
    }

    /**
     * Rebuilds all tabs from the current state: home and notifications first, then dynamic tabs,
     * then the show-more tab. It also restyles the bar and installs the tab handler. If bottomBar
     * is null, nothing happens.
     */
    private void createAndHandleBottomBar(String orgVid) {
        if (bottomBar != null) {
            bottomBar.removeAllItems();

            if(isBottomBarWithHomeAndNotification) {
                AHBottomNavigationItem twigme_home = new AHBottomNavigationItem(getString(R.string.bottom_bar_home), R.mipmap.ic_action_home);
                bottomBar.addItem(twigme_home);
                if (!Constants.NOTIFICATION_ON_TOP_BAR) {
                    AHBottomNavigationItem notifications = new AHBottomNavigationItem(getString(R.string.bottom_bar_notification), R.mipmap.ic_action_notifications);
                    bottomBar.addItem(notifications);
                }
            }

            if(bottomBarDynamicButtonsAndShowMoreCustomDialogModels!=null && bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size()>0){
                // Decides how many dynamic tabs to add. With home and notifications shown, a list
                // of size 1 gives 1 tab and anything larger gives 2. Without them, the count is
                // the list size capped at 4, so a list of 6 gives 4.
                int iterationSize = 1;
                if(isBottomBarWithHomeAndNotification){
                    if(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() <= 1)
                        iterationSize = 1;
                    else{
                        if(isBottomBarWithHomeAndNotification)
                            iterationSize = 2;
                        else if(Constants.NOTIFICATION_ON_TOP_BAR)
                            iterationSize = 3;
                        else{
                            iterationSize = bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size();
                            if(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 4)
                                iterationSize = 4;
                        }
                    }
                }else{
                    iterationSize = bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size();
                    if(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 4)
                        iterationSize = 4;
                }

                for (int i = 0; i < iterationSize; i++) {
                    // The guard prevents reading past the list when the chosen count is larger
                    // than the list.
                    if (i < bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size()) {
                        AHBottomNavigationItem bottomMenuItem = new AHBottomNavigationItem(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getTitle(), bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getImage());
                        bottomBar.addItem(bottomMenuItem);
                    }
                }
            }

            // The badge count is refreshed only when notifications sit in the bottom bar. A
            // non-null orgVid selects the business-specific count.
            if (!Constants.NOTIFICATION_ON_TOP_BAR) {
                if (orgVid != null)
                    updateBusinessNotificationCount(orgVid);
                else
                    updateNotificationCount(true);
            }

            if (checkHasShowMoreData()) {
                int expId;
                String title = getString(R.string.bottom_bar_show_more),icon="ic_action_explore";
                // The defaults are the show-more string and "ic_action_explore". A stored
                // menu_button object for the current level can replace either one, and JSON parse
                // failures just keep the defaults.
                if (levelFloatingActionButtonData.get(currentLevel) != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(levelFloatingActionButtonData.get(currentLevel));
                        if(jsonObject.has("menu_button")){
                            JSONObject menubutton = jsonObject.getJSONObject("menu_button");
                            if(menubutton.has("title")){
                                title = menubutton.getString("title");
                            }
                            if(menubutton.has("icon")){
                                icon = menubutton.getString("icon");
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // getIdentifier returns 0 when no mipmap has that name. For example, an unknown
                // icon name such as "foo" falls back to ic_action_explore.
                expId = getResources().getIdentifier(icon, "mipmap", getPackageName());
                if (expId == 0)
                    expId = getResources().getIdentifier("ic_action_explore", "mipmap", getPackageName());
                AHBottomNavigationItem bottomMenuItem = new AHBottomNavigationItem(title, expId);
                bottomBar.addItem(bottomMenuItem);
            }

            // Set background color
            bottomBar.setDefaultBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.black));

            bottomBar.setBehaviorTranslationEnabled(false);
            bottomBar.setAccentColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_dark));
            bottomBar.setInactiveColor(ContextCompat.getColor(getApplicationContext(), R.color.md_white_1000));
            bottomBar.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
            bottomBar.setColored(false);
            bottomBar.setNotificationBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.materialcolorpicker__red));
            bottomBar.setNotificationTextColor(ContextCompat.getColor(this, R.color.md_white_1000));

            //i=position index
            bottomBar.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
                @Override
                public boolean onTabSelected(int i, boolean b) {
                    // A negative index is treated as handled at once, without touching any list.
                    if (i < 0)
                        return true;
                    int extraIndex=0;
                    if(Constants.NOTIFICATION_ON_TOP_BAR){
                        extraIndex = 1;
                    }
                    // k is the number of dynamic models that fit as tabs before show-more is
                    // needed. It is 2 normally and 3 when notifications move to the top bar.
                    int k = 2 + extraIndex;

                    // The last tab counts as show-more only if it is neither home nor the bottom
                    // notifications tab and there is overflow to list. Overflow means more dynamic
                    // models than k, any floating-button models, or default models on the
                    // dashboard. Returning false leaves the previously selected tab highlighted
                    // while the sheet opens.
                    if (isBottomBarWithHomeAndNotification && i == bottomBar.getItemsCount()-1 && i!=getResources().getInteger(R.integer.bottom_bar_home_position) && (i!=getResources().getInteger(R.integer.bottom_bar_notifications_position) || Constants.NOTIFICATION_ON_TOP_BAR) && ((bottomBarDynamicButtonsAndShowMoreCustomDialogModels!= null && bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > k)||
                            (bottomBarFloatingButtonsInShowMoreCustomDialogModels!=null && bottomBarFloatingButtonsInShowMoreCustomDialogModels.size() > 0) || (isDashBoard && bottomBarDefaultShowMoreCustomDialogModels!=null && bottomBarDefaultShowMoreCustomDialogModels.size() > 0))) {
                        createDataForShowMore();
                        return false;
                    }else if (!isBottomBarWithHomeAndNotification && i == bottomBar.getItemsCount()-1 && ((bottomBarDynamicButtonsAndShowMoreCustomDialogModels!= null && bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 4)||
                            (bottomBarFloatingButtonsInShowMoreCustomDialogModels!=null && bottomBarFloatingButtonsInShowMoreCustomDialogModels.size() > 0) || (isDashBoard && bottomBarDefaultShowMoreCustomDialogModels!=null && bottomBarDefaultShowMoreCustomDialogModels.size() > 0))) {
                        createDataForShowMore();
                        return false;
                    } else if (isBottomBarWithHomeAndNotification && i == getResources().getInteger(R.integer.bottom_bar_home_position)) {
                        // b is true when the home tab was already selected. In that case, a second
                        // tap while on the business home page drops the business home target and
                        // returns to the app home.
                        if (b){
                            if ((businessHomeUrl != null) && (currentUrl.equals(businessHomeUrl)) && currentUrl != Constants.DASHBOARD_URL){
                                gotoTwigMeHome();
                                businessHomeUrl= null;
                                businessHomeMethod = null;
                                businessHomeJsondata = null;
                            }

                        }else{
                            if (businessHomeUrl != null) {
                                goToBusinessHome(businessHomeUrl, businessHomeMethod, businessHomeJsondata);
                            } else {
                                gotoTwigMeHome();
                            }
                        }
                    } else if (isBottomBarWithHomeAndNotification && i == getResources().getInteger(R.integer.bottom_bar_notifications_position)) {
                        // With notifications on the top bar, this slot shows the first dynamic
                        // model instead of the notifications screen. A first tap on the bottom
                        // notifications tab (b false) opens the notifications fragment.
                        if (Constants.NOTIFICATION_ON_TOP_BAR) {
                            if(bottomBarDynamicButtonsAndShowMoreCustomDialogModels!=null && !currentUrl.equals(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(0).getUrl())) {
                                refresh(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(0).getUrl(),
                                        bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(0).getMethod(),
                                        bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(0).getJsonData(),
                                        false,false);
                            }
                        } else if (!b) {
                            dismissSnackBar(false);
                            showNotificationFragment();
                        }
                    }else{
                        // The notifications fragment is popped first so that the dynamic page does
                        // not load underneath it.
                        if (getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof CardNotificationsGroupFragment)
                            getSupportFragmentManager().popBackStackImmediate();
                        // In the home-and-notifications layout, the third tab maps to dynamic
                        // index 0 and the fourth to index 1. When notifications are on the top
                        // bar, both indices shift up by one.
                        int iterationNumber = 0;
                        if (isBottomBarWithHomeAndNotification) {
                            if(Constants.NOTIFICATION_ON_TOP_BAR){
                               iterationNumber = 1;
                            }
                            if (i == getResources().getInteger(R.integer.bottom_third_position) && (!b)) {
                                if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && !currentUrl.equals(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber).getUrl())) {
                                    refresh(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber).getUrl(),
                                            bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber).getMethod(),
                                            bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber).getJsonData(),
                                            false, false);
                                }
                            } else {
                                if (i == getResources().getInteger(R.integer.bottom_bar_fourth_position)&& (!b)) {
                                    if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && !currentUrl.equals(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber+1).getUrl())){
                                        refresh(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber+1).getUrl(),
                                                bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber+1).getMethod(),
                                                bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(iterationNumber+1).getJsonData(),
                                                false, false);
                                    }
                                }
                            }
                        }else if(bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null && !currentUrl.equals(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getUrl())) {
                            refresh(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getUrl(),
                                    bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getMethod(),
                                    bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getJsonData(),
                                    false, false);
                        }
                    }
                    return true;
                }
            });

            //Position index of bottomBar
            bottomBar.setOnNavigationPositionListener(new AHBottomNavigation.OnNavigationPositionListener() {
                @Override
                public void onPositionChange(int i) {
                }
            });
        }
    }

    /**
     * Returns early if the notifications fragment is already on top, so repeated taps do not stack
     * copies.
     */
    private void showNotificationFragment() {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof CardNotificationsGroupFragment)
            return;
        Bundle bundle = new Bundle();
        // The fragment is told which organisation to show, using the id read from the current
        // content fragment.
        bundle.putString("orgZviceID", getCurrentOrgZviceIDFromFragment());
        CardNotificationsGroupFragment fragment = CardNotificationsGroupFragment.createInstance();
        fragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // add is used rather than replace, and the transaction goes on the back stack, so Back
        // removes the notifications view and the page below it reappears. The tag carries
        // currentLevel. commitAllowingStateLoss lets the commit run even after state has been
        // saved, at the cost of the transaction not being restored.
        ft.add(R.id.fragment, fragment, "fragment" + currentLevel);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        setPageSubtitle(getString(R.string.bottom_bar_notification));
    }
}
