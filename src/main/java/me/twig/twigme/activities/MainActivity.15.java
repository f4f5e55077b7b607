/*
 * Hosts the main screen: a fragment container, a bottom navigation bar with an overflow "show
 * more" dialog, a snackbar for status messages, NFC tag reading and background image caching.
 * Server JSON is parsed by generateBottomBarDynamicButtons and
 * generateBottomBarShowMoreFloatingButtons, which append to lists that must already exist.
 * createDataForShowMore and checkHasShowMoreData then select the entries that do not fit on the
 * bar. checkAndActivateBottomBarButton highlights a tab by matching the static currentUrl. NFC
 * text is read on a background thread and handed to addTag and refresh. Downloaded images go to
 * Picasso targets, falling back to the remote URL.
 */
package me.twig.twigme.activities;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.BottomBarModal;
import me.twig.twigme.models.CustomDialogModel;
import me.twig.twigme.providers.ApiResponseSource;
import me.twig.twigme.providers.CardListDataSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.providers.ToolBarThemeDataSource;
import me.twig.twigme.util.TwigMeChecker;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    /**
     * Static, so every instance of this activity shares one value; it starts at the dashboard and
     * is what checkAndActivateBottomBarButton compares against to pick the highlighted tab.
     */
    private static String currentUrl = Constants.DASHBOARD_URL;

    Activity thisActivity;
    /**
     * Read and written only through getOtherTitle and setOtherTitle in this class.
     */
    String otherTitle;
    ApiResponseSource apiResponseSource = new ApiResponseSource();

    private AHBottomNavigation bottomBar;
    /**
     * Server-defined buttons in response order; the first few become bar tabs and the remainder
     * are offered in the show-more dialog, with the split point computed identically in three
     * methods below.
     */
    private ArrayList<CustomDialogModel> bottomBarDynamicButtonsAndShowMoreCustomDialogModels;
    /**
     * Floating buttons from the server always go to the show-more dialog, never onto the bar
     * itself.
     */
    private ArrayList<CustomDialogModel> bottomBarFloatingButtonsInShowMoreCustomDialogModels;
    /**
     * Built by createDefaultPlusButtons and appended to the dialog only while isDashBoardOfApp()
     * is true.
     */
    private ArrayList<CustomDialogModel> bottomBarDefaultShowMoreCustomDialogModels;
    private Snackbar snackbar;
    private Target backgroundImageTarget;
    private Target toolbarBackgroundImageTarget;
    private HashMap<Integer, String> url = new HashMap<>();
    private CoordinatorLayout coordinatorLayout;
    private ToolBarThemeDataSource[] toolBarTheme;
    /**
     * Cleared before each NFC result is added, so after a scan it holds just that one tag.
     */
    final ArrayList<String> scannedTagIDs = new ArrayList<>();
    private String businessHomeUrl = null;
    private boolean isBottomBarWithHomeAndNotification = Constants.IS_BOTTOMBAR_WITH_HOME_AND_NOTIFICATION;

    /**
     * All three lists must be non-null here, since unlike checkHasShowMoreData this method
     * dereferences them without checks. startPos is the first dynamic button that has no tab. In
     * the home-and-notification layout it is 2, or 3 with NOTIFICATION_ON_TOP_BAR; otherwise it is
     * 4, or the list size when there are at most four. Example: five buttons, home layout, no
     * top-bar notification gives startPos 2, so indices 2, 3 and 4 go into the dialog.
     */
    private void createDataForShowMore() {
        ArrayList<CustomDialogModel> customDialogModels = new ArrayList<>();
        int size;
        int startPos;
        if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 0) {
            // With a single button startPos becomes 1, equal to the size, so the loop below adds
            // nothing.
            if (isBottomBarWithHomeAndNotification) {
                startPos = 2;
                if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 1) {
                    startPos = 2;
                } else {
                    startPos = 1;
                }
                if (Constants.NOTIFICATION_ON_TOP_BAR) {
                    startPos = 3;
                }
            } else {
                startPos = 4;
                size = bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size();
                if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() <= 4) {
                    startPos = size;
                }
            }

            // Runs zero times when startPos is at or past the size, e.g. three buttons without the
            // home layout gives startPos 3.
            for (int i = startPos; i < bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size(); i++) {
                customDialogModels.add(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i));
            }
        }

        if (bottomBarFloatingButtonsInShowMoreCustomDialogModels.size() > 0) {
            for (int i = 0; i < bottomBarFloatingButtonsInShowMoreCustomDialogModels.size(); i++) {
                customDialogModels.add(bottomBarFloatingButtonsInShowMoreCustomDialogModels.get(i));
            }
        }

        // The five scan shortcuts are offered only on the dashboard, after the dynamic and
        // floating entries.
        if (isDashBoardOfApp() && bottomBarDefaultShowMoreCustomDialogModels.size() > 0) {
            for (CustomDialogModel customDialogModel : bottomBarDefaultShowMoreCustomDialogModels) {
                customDialogModels.add(customDialogModel);
            }
        }

        // The dialog is skipped entirely when nothing overflowed.
        if (customDialogModels.size() > 0) {
            showCustomDialog(customDialogModels);
        }
    }

    /**
     * Repeats the selection rules of createDataForShowMore but tolerates null lists, and only
     * reports whether that dialog would have any entries; a change to one method's startPos rules
     * must be mirrored in the other.
     */
    private boolean checkHasShowMoreData() {
        ArrayList<CustomDialogModel> customDialogModels = new ArrayList<>();
        int size;
        int startPos;
        if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null) {
            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 0) {
                if (isBottomBarWithHomeAndNotification) {
                    startPos = 2;
                    if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 1) {
                        startPos = 2;
                    } else {
                        startPos = 1;
                    }
                    if (Constants.NOTIFICATION_ON_TOP_BAR) {
                        startPos = 3;
                    }
                } else {
                    startPos = 4;
                    size = bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size();
                    if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() <= 4) {
                        startPos = size;
                    }
                }

                for (int i = startPos; i < bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size(); i++) {
                    customDialogModels.add(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i));
                }
            }
        }


        if (bottomBarFloatingButtonsInShowMoreCustomDialogModels != null) {
            if (bottomBarFloatingButtonsInShowMoreCustomDialogModels.size() > 0) {
                for (int i = 0; i < bottomBarFloatingButtonsInShowMoreCustomDialogModels.size(); i++) {
                    customDialogModels.add(bottomBarFloatingButtonsInShowMoreCustomDialogModels.get(i));
                }
            }
        }

        if (isDashBoardOfApp() && bottomBarDefaultShowMoreCustomDialogModels != null) {
            if (bottomBarDefaultShowMoreCustomDialogModels.size() > 0) {
                for (CustomDialogModel customDialogModel : bottomBarDefaultShowMoreCustomDialogModels) {
                    customDialogModels.add(customDialogModel);
                }
            }
        }

        return customDialogModels.size() != 0;
    }

    /**
     * Dashboard and business home URLs map to the home tab. Otherwise the visible dynamic buttons
     * are searched. endRange is 2 in the home layout (3 with NOTIFICATION_ON_TOP_BAR), min(size,
     * 4) without it, and 1 for a single button. A match at index i is shown at tab i+2 when home
     * and notification lead the bar, or i+1 when notification is on the top bar. Example: home
     * layout, top-bar notification, match at index 1 selects tab 2. With no match, the title
     * chooses the notifications tab or the last (show-more) tab.
     */
    private void checkAndActivateBottomBarButton(String title, String secondaryTitle) {
        boolean isCurrentScreenFound = false;
        if (currentUrl != null && currentUrl.equalsIgnoreCase(Constants.DASHBOARD_URL)) {
            bottomBar.setCurrentItem(getResources().getInteger(R.integer.bottom_bar_home_position), false);
            isCurrentScreenFound = true;
        } else if (currentUrl != null && currentUrl.equalsIgnoreCase(businessHomeUrl)) {
            bottomBar.setCurrentItem(getResources().getInteger(R.integer.bottom_bar_home_position), false);
            isCurrentScreenFound = true;
        } else {
            int endRange;
            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels != null) {
                if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 0) {
                    if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 1) {
                        if (isBottomBarWithHomeAndNotification) {
                            endRange = 2;
                            if (Constants.NOTIFICATION_ON_TOP_BAR) {
                                endRange = 3;
                            }
                        } else {
                            endRange = bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size();
                            if (bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size() > 4) {
                                endRange = 4;
                            }
                        }
                    } else {
                        endRange = 1;
                    }
                    for (int i = 0; i < endRange; i++) {
                        // Needed because endRange can exceed the list, e.g. two buttons with
                        // endRange 3 in the top-bar layout.
                        if (i < bottomBarDynamicButtonsAndShowMoreCustomDialogModels.size()) {
                            if (currentUrl.equals(bottomBarDynamicButtonsAndShowMoreCustomDialogModels.get(i).getUrl())) {
                                if (isBottomBarWithHomeAndNotification) {
                                    if (Constants.NOTIFICATION_ON_TOP_BAR) {
                                        bottomBar.setCurrentItem((i + 1), false);
                                    } else {
                                        bottomBar.setCurrentItem((i + 2), false);
                                    }
                                } else {
                                    bottomBar.setCurrentItem(i, false);
                                }
                                isCurrentScreenFound = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (!isCurrentScreenFound) {
            if (title != null && title.equalsIgnoreCase(getString(R.string.notification))) {
                bottomBar.setCurrentItem(getResources().getInteger(R.integer.bottom_bar_notifications_position), false);
            } else if (title != null && title.equalsIgnoreCase(getString(R.string.bottom_bar_show_more))) {
                bottomBar.setCurrentItem(bottomBar.getItemsCount() - 1, false);
            } else {
                try {
                    // Any exception from the bar for index -1 is only printed, leaving the
                    // previous selection in place.
                    bottomBar.setCurrentItem(-1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds the list from scratch each call. Each entry's id is its own title string resource,
     * and isDefault marks it apart from server-provided entries; the fixed order here is the order
     * they appear in the dialog.
     */
    private void createDefaultPlusButtons() {
        bottomBarDefaultShowMoreCustomDialogModels = new ArrayList<>();
        CustomDialogModel customDialogModel = new CustomDialogModel();
        customDialogModel.setId(R.string.scan_wifi);
        customDialogModel.setTitle(getString(R.string.scan_wifi));
        customDialogModel.setImage(R.mipmap.ic_action_wifi);
        customDialogModel.setIsDefault(true);
        bottomBarDefaultShowMoreCustomDialogModels.add(customDialogModel);

        CustomDialogModel customDialogModel2 = new CustomDialogModel();
        customDialogModel2.setId(R.string.scan_qr);
        customDialogModel2.setTitle(getString(R.string.scan_qr));
        customDialogModel2.setImage(R.mipmap.ic_action_qr);
        customDialogModel2.setIsDefault(true);
        bottomBarDefaultShowMoreCustomDialogModels.add(customDialogModel2);

        CustomDialogModel customDialogModel3 = new CustomDialogModel();
        customDialogModel3.setId(R.string.scan_bluetooth);
        customDialogModel3.setTitle(getString(R.string.scan_bluetooth));
        customDialogModel3.setImage(R.mipmap.ic_action_bluetooth);
        customDialogModel3.setIsDefault(true);
        bottomBarDefaultShowMoreCustomDialogModels.add(customDialogModel3);

        CustomDialogModel customDialogModel4 = new CustomDialogModel();
        customDialogModel4.setId(R.string.scan_nfc);
        customDialogModel4.setTitle(getString(R.string.scan_nfc));
        customDialogModel4.setImage(R.mipmap.ic_action_nfc);
        customDialogModel4.setIsDefault(true);
        bottomBarDefaultShowMoreCustomDialogModels.add(customDialogModel4);

        CustomDialogModel customDialogModel5 = new CustomDialogModel();
        customDialogModel5.setId(R.string.scan_manual);
        customDialogModel5.setTitle(getString(R.string.scan_manual));
        customDialogModel5.setImage(R.mipmap.ic_action_manual);
        customDialogModel5.setIsDefault(true);
        bottomBarDefaultShowMoreCustomDialogModels.add(customDialogModel5);

    }

    /**
     * The key is checked on the raw JSON first so Gson parsing only runs when floating buttons
     * exist. Icon names are resolved as mipmap resources; getIdentifier returns 0 when none
     * exists, and then no image is set at all. Any exception is only printed, and entries appended
     * before it stay in the list.
     */
    public void generateBottomBarShowMoreFloatingButtons(String result) {
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("floating_buttons")) {
                    Gson gson = new Gson();
                    CardListDataSource cardListDataSource = gson.fromJson(result, CardListDataSource.class);
                    if (cardListDataSource != null) {
                        if (cardListDataSource.floating_buttons.size() > 0) {
                            for (int i = 0; i < cardListDataSource.floating_buttons.size(); i++) {
                                InputWidgetDataSource inputWidgetDataSource = cardListDataSource.floating_buttons.get(i);
                                CustomDialogModel customDialogModel = new CustomDialogModel();
                                customDialogModel.setTitle(inputWidgetDataSource.getTitle());
                                if (inputWidgetDataSource.icon != null) {
                                    int resourceId = getResources().getIdentifier(inputWidgetDataSource.icon, "mipmap", getPackageName());
                                    if (resourceId != 0) {
                                        customDialogModel.setImage(resourceId);
                                    }
                                }
                                customDialogModel.setInputWidgetDataSource(cardListDataSource.floating_buttons.get(i));
                                bottomBarFloatingButtonsInShowMoreCustomDialogModels.add(customDialogModel);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The local apiResponseSource shadows the field, so this parse never changes the activity's
     * stored response. Missing or unresolvable icons fall back to the ic_action_open_in_browser
     * mipmap, so every dynamic button gets an image. Url, method and JSON data are copied for
     * later navigation and for URL matching in checkAndActivateBottomBarButton.
     */
    public void generateBottomBarDynamicButtons(String result) {
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("bottom_bar")) {
                    ApiResponseSource apiResponseSource = new Gson().fromJson(jsonObject.toString(), ApiResponseSource.class);

                    if (apiResponseSource.bottom_bar != null) {
                        for (BottomBarModal bottomBarModal : apiResponseSource.bottom_bar) {
                            CustomDialogModel customDialogModel = new CustomDialogModel();
                            customDialogModel.setTitle(bottomBarModal.getTitle());
                            if (bottomBarModal.getIcon() != null) {
                                int resId = getResources().getIdentifier(bottomBarModal.getIcon(), "mipmap", getPackageName());
                                if (resId != 0) {
                                    customDialogModel.setImage(resId);
                                } else {
                                    customDialogModel.setImage(getResources().getIdentifier("ic_action_open_in_browser", "mipmap", getPackageName()));
                                }
                            } else {
                                customDialogModel.setImage(getResources().getIdentifier("ic_action_open_in_browser", "mipmap", getPackageName()));
                            }
                            customDialogModel.setUrl(bottomBarModal.getUrl());
                            customDialogModel.setMethod(bottomBarModal.getMethod());
                            customDialogModel.setJsonData(bottomBarModal.getJsonData());
                            bottomBarDynamicButtonsAndShowMoreCustomDialogModels.add(customDialogModel);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With dismissButton true the bar stays until dismissed and dismissTimer is ignored; otherwise
     * dismissTimer is passed straight to Snackbar as its duration. A cards list is given a 50
     * bottom margin so its last items are not hidden under the bar.
     */
    public void createSnackBar(String message, boolean dismissButton, int dismissTimer) {
        int duration;
        if (dismissButton) {
            duration = Snackbar.LENGTH_INDEFINITE;
        } else {
            duration = dismissTimer;
        }
        snackbar = Snackbar.make(coordinatorLayout, message, duration);
        snackbar.show();
        if (getCurrentFragment() instanceof CardsListFragment) {
            ((CardsListFragment) (getCurrentFragment())).addBottomMarginToCardListView(50);
        }
    }

    /**
     * When a bar is shown and a cards list is being refreshed, the list margin is reset to 1, but
     * a screen holding offline data keeps the bar visible by returning early. When no bar is
     * shown, such a screen gets a new indefinite offline message; the 5000 passed there is unused
     * because dismissButton is true.
     */
    public void dismissSnackBar(boolean refreshCardsListView) {
        if (snackbar != null && snackbar.isShown()) {
            if (refreshCardsListView && (getCurrentFragment() instanceof CardsListFragment)) {
                ((CardsListFragment) (getCurrentFragment())).addBottomMarginToCardListView(1);
                if (((CardsListFragment) (getCurrentFragment())).isCurrentScreenHasOfflineData()) {
                    return;
                }
            }

            snackbar.dismiss();
        } else {
            if (getCurrentFragment() instanceof CardsListFragment) {
                if (refreshCardsListView) {
                    if (((CardsListFragment) (getCurrentFragment())).isCurrentScreenHasOfflineData()) {
                        createSnackBar(getResources().getString(R.string.snack_bar_offline_message_for_offline_mode), true, 5000);
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and returns the text of the first well-known text record found
     * on the tag, or null if the tag has no NDEF support or no such record.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, String> {

        @Override
        protected String doInBackground(Tag... params) {
            Tag tag = params[0];

            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                // NDEF is not supported by this Tag.
                return null;
            }

            // The cached message is the one read when the tag was discovered, so no further radio
            // I/O is done here.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();

            NdefRecord[] records = ndefMessage.getRecords();
            for (NdefRecord ndefRecord : records) {
                // Only TNF_WELL_KNOWN records of type RTD_TEXT are decoded; URI and other record
                // kinds are skipped.
                if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                    try {
                        return readText(ndefRecord);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("TwigMe", "Unsupported Encoding", e);
                    }
                }
            }

            return null;
        }

        private String readText(NdefRecord record) throws UnsupportedEncodingException {
            byte[] payload = record.getPayload();

            // Status byte: bit 7 selects the text encoding, bits 0-5 hold the language code length.
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

            // 0077 is an octal literal equal to 63, masking the low six bits. Example: status byte
            // 0x02 with language "en" and text "abc" gives UTF-8, language length 2, and a
            // six-byte payload read from offset 3 for 3 bytes.
            int languageCodeLength = payload[0] & 0077;

            // Skips the status byte plus the language code so only the text bytes are decoded.
            return new String(payload, languageCodeLength + 1,
                    payload.length - languageCodeLength - 1, textEncoding);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. Text that getTwigMeTagFromTwigMeUrl accepts replaces any
            // earlier scanned tags, is added, and triggers a POST refresh of BASECARD_URL; any
            // other text is shown verbatim in a toast.
            if (result != null) {
                String scannedResult = TwigMeChecker.getTwigMeTagFromTwigMeUrl(result);
                if (scannedResult != null) {
                    scannedTagIDs.clear();

                    addTag(scannedResult);
                    refresh(Constants.BASECARD_URL, "POST", false, false);
                } else {

                    Utils.showToast(MainActivity.this, "Not TwigMe NFC " + result);
                }
            } else {
                Log.e("TwigMe", " after nfc scan found data is null");
            }
        }
    }

    /**
     * Replaces the stored apiResponseSource field with this response. Each theme entry is copied
     * field by field into a fresh array sized to the list; when toolbar_theme is absent the
     * previous toolBarTheme array is kept.
     */
    private void generateToolbarThemeData(String result) {
        apiResponseSource = new Gson().fromJson(result, ApiResponseSource.class);

        if (apiResponseSource.toolbar_theme != null) {
            toolBarTheme = new ToolBarThemeDataSource[apiResponseSource.toolbar_theme.size()];
            int i = 0;
            for (ToolBarThemeDataSource toolBarThemeDataSource : apiResponseSource.toolbar_theme) {
                ToolBarThemeDataSource data = new ToolBarThemeDataSource();
                data.setImgUrl(toolBarThemeDataSource.getImgUrl());
                data.setUrl(toolBarThemeDataSource.getUrl());
                data.setMethod(toolBarThemeDataSource.getMethod());
                data.setJsonData(toolBarThemeDataSource.getJsonData());
                toolBarTheme[i] = data;
                i++;
            }
        }
    }

    /**
     * The fragment currently placed in the R.id.fragment container, or null if none.
     */
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Adds a hide step only when the container holds a CalendarFragment; committing the
     * transaction is left to the caller.
     */
    private void hideCalendarCard(FragmentTransaction fragmentTransaction) {
        Fragment existingFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (existingFragment instanceof CalendarFragment) {
            fragmentTransaction.hide(existingFragment);
        }
    }

    /**
     * Parameters are, in order, the remote image URL, the local folder, and a type of
     * "BusinessBackground" or "ToolbarBackground". The image is saved under its URL file name and
     * then loaded by Picasso from disk; on failure the remote URL is loaded instead, so the target
     * still receives an image. success is set on the background thread and read in onPostExecute.
     */
    public class DownloadImageForCache extends AsyncTask<String, String, String> {

        String download_img_remote_path, downloaded_img_local_path, downloaded_img_local_path_folder, download_img_root_folder_type;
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

            // All three parameters must be supplied; fewer throws ArrayIndexOutOfBoundsException
            // before the try block.
            this.download_img_remote_path = f_url[0];
            this.downloaded_img_local_path_folder = f_url[1];
            this.download_img_root_folder_type = f_url[2];

            HttpURLConnection connection = null;

            try {
                URL url = new URL(download_img_remote_path);
                connection = (HttpURLConnection) url.openConnection();
                // Only the connect phase is given a 30 second limit.
                connection.setConnectTimeout(30000);
                connection.connect();

                connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                File mFolder = new File(downloaded_img_local_path_folder);

                // mkdirs also returns false when the folder already exists, so this only logs and
                // the download continues.
                if (!mFolder.mkdirs())
                    Log.i("TwigMe", "Unable to create directory. Either it already exists or no SD card or no permissions.");

                // Takes the part after the last separator, e.g. a path ending in img/bg.png gives
                // bg.png; an existing file of that name is overwritten.
                String name = FilenameUtils.getName(download_img_remote_path);
                File newFile = new File(mFolder, name);
                OutputStream output = new FileOutputStream(newFile);

                // Copies in 1 KB chunks until read returns -1 at end of stream.
                byte data[] = new byte[1024];

                int count;
                while ((count = input.read(data)) != -1)
                    output.write(data, 0, count);

                output.flush();
                output.close();
                input.close();
                // The local path is recorded only after the whole file is copied, so onPostExecute
                // sees it only when success is true.
                downloaded_img_local_path = newFile.getAbsolutePath();
                success = true;

            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
                success = false;

            } catch (Exception e) {
                Log.e("TwigMe", e.getMessage());
                e.printStackTrace();
                success = false;

            } finally {
                // Runs on success and failure alike, releasing the connection.
                if (connection != null)
                    connection.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The type is compared case-insensitively; any other type loads nothing in either
            // branch.
            if (success) {
                Uri uri = Uri.fromFile(new File(downloaded_img_local_path));
                if (download_img_root_folder_type.equalsIgnoreCase("BusinessBackground")) {
                    Picasso.with(thisActivity).load(uri).into(backgroundImageTarget);
                } else if (download_img_root_folder_type.equalsIgnoreCase("ToolbarBackground")) {
                    Picasso.with(thisActivity).load(uri).into(toolbarBackgroundImageTarget);
                }
            } else {
                if (download_img_root_folder_type.equalsIgnoreCase("BusinessBackground")) {
                    Picasso.with(thisActivity).load(download_img_remote_path).into(backgroundImageTarget);
                } else if (download_img_root_folder_type.equalsIgnoreCase("ToolbarBackground")) {
                    Picasso.with(thisActivity).load(download_img_remote_path).into(toolbarBackgroundImageTarget);
                }
            }
        }
    }

    /**
     * Parameters are a folder path and a type given as a decimal string; the type is parsed with
     * Integer.parseInt and passed to deleteDirectory. A non-numeric type throws
     * NumberFormatException, which nothing here catches.
     */
    public class DeleteAppTempCachedBusinessImages extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            final String folderPath = f_url[0];
            final String type = f_url[1];
            final File rootFolder = new File(folderPath);
            deleteDirectory(rootFolder, Integer.parseInt(type));
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }
    }


    /**
     * Reuses the no-results screen by building its JSON with the timeout messages and the
     * ic_action_history image. A failure while building or showing it is only printed, and the
     * toolbar is collapsed either way since that call follows the try block.
     */
    private void showRequestProgressScreen() {
        try {
            JSONObject noConnectionScreenJsonObject = new JSONObject();
            noConnectionScreenJsonObject.put("no_results_pri_text", getString(R.string.onTimeOutShowPriMessage));
            noConnectionScreenJsonObject.put("no_results_sec_text", getString(R.string.onTimeOutShowSecMessage));
            noConnectionScreenJsonObject.put("no_results_img", "ic_action_history");
            showNoResultsFound(noConnectionScreenJsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        expandToolBar(false);
    }


    /**
     * @return otherTitle
     */
    public String getOtherTitle() {
        return otherTitle;
    }

    /**
     * Setter Other Title
     *
     * @param otherTitle
     */
    public void setOtherTitle(String otherTitle) {
        this.otherTitle = otherTitle;
    }
}
