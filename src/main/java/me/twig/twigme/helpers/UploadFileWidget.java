/*
 * Provides an Android form widget that lets the user attach files, shows each one as a card with a
 * thumbnail and a delete button in a horizontally scrolling strip, and keeps a matching JSON
 * record for each card. The caller must run createFileWidget first. processUpload is then called
 * for each picked Uri. It fills the staging media_* fields, reads the file into Base64, and for
 * images asks for a target size and may compress with Luban. The file is then either recorded
 * directly, uploaded to upload_url with the returned file_url stored, or, in offline mode, copied
 * to a local folder with its file URI stored. getFileWidgetData serializes the records and
 * setDefaultValue rebuilds cards from that output.
 */
package me.twig.twigme.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.twig.libs.imageCompress.Luban;
import me.twig.twigme.R;
import me.twig.twigme.activities.ImageDetailActivity;
import me.twig.twigme.activities.InteractionActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.FileUploadOfflineFilesModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Each card in arrAllFileDetailsCards and its record in jsonArrayAllFilesData share one
 * millisecond id, held as the card's tag and the record's "id" key. Both lists are appended
 * together in createAddViewAndCreateFileData, so positions line up unless one list is changed
 * alone.
 */
public class UploadFileWidget extends LinearLayout {

    /**
     * Created in createFileWidget, so it is null before that call; setUploadButtonText and the
     * focus requests in the add and delete paths need it.
     */
    public Button uploadButton;
    private Context context = null;
    /**
     * Staging fields for the one file being processed. processUpload, setDefaultValue and the
     * compression or upload callbacks fill them, createAddViewAndCreateFileData copies them into a
     * card and a record, and resetFileDetailsData clears them afterwards.
     */
    private String media_name, media_type, media_ext, media;
    private boolean media_compressed = false, media_local = false;
    /**
     * Stays null until the first record is added; removals replace it with a freshly built array
     * rather than changing it in place.
     */
    private JSONArray jsonArrayAllFilesData;
    private HorizontalScrollView horizontalFileCardsScrollView;
    private LinearLayout linearLayoutMain, linearLayoutFileCards;
    /**
     * Created lazily on the first card; removal code checks it for null.
     */
    private ArrayList<CardView> arrAllFileDetailsCards;
    /**
     * Options for the image size dialog, each a map with "key" (size value or "Original") and
     * "label". It is rebuilt on every image pick.
     */
    private ArrayList<HashMap<String, String>> arrImageSize;
    /**
     * Screen density, set in createFileWidget and used to turn dp into pixels; for example, 4 dp
     * at density 2.0 gives 8 px.
     */
    double pixelDensity;
    private Long media_size;
    /**
     * When true, a picked file goes to upload_url, or to the local offline folder, before its card
     * and record are made, and media then holds a URL or file URI instead of Base64.
     */
    private boolean upload_to_api_first = false;
    private String upload_url, upload_http_method, upload_json_data;
    private UploadFileWidget selfUploadFileWidget;
    private boolean isMultiUploadEnabled = false;
    /**
     * Read only by isMaxLimitReached; nothing here blocks adding more files.
     */
    private int maxMultiUpload = 10;
    private boolean isEnable = true;
    /**
     * Right edge of the card strip, captured after each card is added, and used as the scroll
     * target.
     */
    private int smoothScrollToPosition = 0;
    private boolean showOnlyCamera = Constants.SHOW_ONLY_CAMERA_IN_IMAGE_FILE_PICKER;
    private boolean showOnlyFileBrowse = Constants.SHOW_ONLY_FILE_BROWSE_IN_IMAGE_FILE_PICKER;
    /**
     * Makes the upload-first path copy files locally instead of calling the server, keeps
     * media_local in prepared output, and wraps getFileWidgetData output in an object.
     */
    private boolean offlineMode = false;

    /**
     * Only this constructor sets layout params, centre gravity and selfUploadFileWidget.
     */
    public UploadFileWidget(Context context) {
        super(context);
        this.context = context;
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setGravity(Gravity.CENTER);
        selfUploadFileWidget = this;
    }

    /**
     * Stores only the context; createFileWidget is still needed to build the child views.
     */
    public UploadFileWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public UploadFileWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public boolean isShowOnlyFileBrowse() {
        return showOnlyFileBrowse;
    }

    public void setShowOnlyFileBrowse(boolean showOnlyFileBrowse) {
        this.showOnlyFileBrowse = showOnlyFileBrowse;
    }

    public boolean isShowOnlyCamera() {
        return showOnlyCamera;
    }

    public void setShowOnlyCamera(boolean showOnlyCamera) {
        this.showOnlyCamera = showOnlyCamera;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public boolean isMultiUploadEnabled() {
        return isMultiUploadEnabled;
    }

    public void setMultiUploadEnabled(boolean multiUploadEnabled) {
        isMultiUploadEnabled = multiUploadEnabled;
    }

    public int getMaxMultiUpload() {
        return maxMultiUpload;
    }

    public void setMaxMultiUpload(int maxMultiUpload) {
        this.maxMultiUpload = maxMultiUpload;
    }

    public boolean isUpload_to_api_first() {
        return upload_to_api_first;
    }

    public void setUpload_to_api_first(boolean upload_to_api_first) {
        this.upload_to_api_first = upload_to_api_first;
    }

    public String getUpload_url() {
        return upload_url;
    }

    public void setUpload_url(String upload_url) {
        this.upload_url = upload_url;
    }

    public String getUpload_http_method() {
        return upload_http_method;
    }

    public void setUpload_http_method(String upload_http_method) {
        this.upload_http_method = upload_http_method;
    }

    public String getUpload_json_data() {
        return upload_json_data;
    }

    public void setUpload_json_data(String upload_json_data) {
        this.upload_json_data = upload_json_data;
    }

    public UploadFileWidget getSelfUploadFileWidget() {
        return selfUploadFileWidget;
    }

    public void setSelfUploadFileWidget(UploadFileWidget selfUploadFileWidget) {
        this.selfUploadFileWidget = selfUploadFileWidget;
    }

    /**
     * Builds the view tree: a vertical container holding the upload button and a horizontal scroll
     * view around the card strip. isEnable is read here, so a later setEnable call does not change
     * an already created button.
     */
    public void createFileWidget() {
        pixelDensity = context.getResources().getDisplayMetrics().density;
        linearLayoutMain = new LinearLayout(context);
        linearLayoutMain.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        linearLayoutMain.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        linearLayoutMain.setOrientation(LinearLayout.VERTICAL);
        linearLayoutMain.setGravity(Gravity.CENTER);

        uploadButton = new Button(context);

        if(!isEnable()){
            uploadButton.setEnabled(false);
        }

        uploadButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_primary));
        uploadButton.setTextColor(ContextCompat.getColor(context, R.color.md_white_1000));

        // 4 dp on every side, used both as the button's margin and as its padding.
        int buttonPadding = (int) (4 * pixelDensity);
        int buttonPaddingB = (int) (4 * pixelDensity);
        int buttonPaddingR = (int) (4 * pixelDensity);
        int buttonPaddingL = (int) (4 * pixelDensity);
        final LinearLayout.LayoutParams lpLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpLL.setMargins(buttonPaddingL, buttonPadding, buttonPaddingR, buttonPaddingB);
        uploadButton.setPadding(buttonPaddingL, buttonPadding, buttonPaddingR, buttonPaddingB);
        uploadButton.setLayoutParams(lpLL);
        uploadButton.setAllCaps(false);


        linearLayoutMain.addView(uploadButton);

        // The card strip sits inside this scroll view so that many cards scroll sideways instead
        // of widening the widget.
        horizontalFileCardsScrollView = new HorizontalScrollView(context);
        LinearLayout.LayoutParams llScrlParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        llScrlParam.gravity = Gravity.CENTER;

        horizontalFileCardsScrollView.setLayoutParams(llScrlParam);

        linearLayoutFileCards = new LinearLayout(context);
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        llParam.gravity = Gravity.CENTER;

        linearLayoutFileCards.setLayoutParams(llParam);
        linearLayoutFileCards.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        linearLayoutFileCards.setOrientation(LinearLayout.HORIZONTAL);
        linearLayoutFileCards.setGravity(Gravity.CENTER);
        horizontalFileCardsScrollView.addView(linearLayoutFileCards);

        linearLayoutMain.addView(horizontalFileCardsScrollView);
        addView(linearLayoutMain);

    }

    /**
     * Needs createFileWidget to have run, because uploadButton is created there.
     */
    public void setUploadButtonText(String text) {
        uploadButton.setText(text);
    }

    /**
     * Drops all records and removes every card from the strip. The card list is kept but cleared,
     * and the staging fields are left as they are.
     */
    public void resetView() {
        jsonArrayAllFilesData = null;
        if (arrAllFileDetailsCards != null) {
            for (CardView cardView : arrAllFileDetailsCards) {
                linearLayoutFileCards.removeView(cardView);
            }
            arrAllFileDetailsCards.clear();
        }
    }

    /**
     * Rebuilds cards from a saved value in one of two formats: a plain JSON array of records, or
     * the offline wrapper object written by getFileWidgetData. A null value or the text "null" is
     * ignored. Each restored card gets isRestored true, so it neither takes focus nor scrolls, and
     * its thumbnail treats media as a URL or path.
     */
    public void setDefaultValue(String defValue) {
        if (defValue == null || defValue.equals("null"))
            return;
        try {
            // A wrapper object is not an array, so this constructor throws and control moves to
            // the catch block, which tries the wrapper format.
            JSONArray jsonArray = new JSONArray(defValue);

            if (jsonArray != null && jsonArray.length() > 0) {

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Entries without media_name are skipped. Any other missing key keeps the null
                    // or false left by resetFileDetailsData after the previous card.
                    if (jsonObject.has("media_name")) {

                        if (jsonObject.has("media_name")) {
                            media_name = jsonObject.getString("media_name");
                        }

                        if (jsonObject.has("media_type")) {
                            media_type = jsonObject.getString("media_type");
                        }

                        if (jsonObject.has("media_ext")) {
                            media_ext = jsonObject.getString("media_ext");
                        }

                        if (jsonObject.has("media_size")) {
                            media_size = jsonObject.getLong("media_size");
                        }
                        if (jsonObject.has("media_compressed")) {
                            media_compressed = jsonObject.getBoolean("media_compressed");
                        }

                        if (jsonObject.has("media")) {
                            media = jsonObject.getString("media");
                        }
                        createAddViewAndCreateFileData(true);
                    }
                }
            }
        } catch (Exception e) {
            // The stack trace is printed even when the value turns out to be a valid wrapper and
            // is restored below.
            e.printStackTrace();
            // Not a plain array: try the offline wrapper format produced by getFileWidgetData
            if (defValue != null && defValue.contains("upload_file_element_has_offline_upload_files") && defValue.contains("upload_file_element_with_offline_upload_files")) {
                Gson gson = new Gson();
                // Gson maps the wrapper into the model class; its size and compressed flag come
                // back as strings and are parsed below.
                FileUploadOfflineFilesModel uploadOfflineFilesModel = gson.fromJson(defValue, FileUploadOfflineFilesModel.class);
                List<FileUploadOfflineFilesModel.FileDetails> fileDetailsList = uploadOfflineFilesModel.getUploadFileElementWithOfflineUploadFiles();
                for (FileUploadOfflineFilesModel.FileDetails fileDetails : fileDetailsList) {

                    if (fileDetails.getMediaName() != null) {
                        media_name = fileDetails.getMediaName();
                    }

                    if (fileDetails.getMediaType() != null) {
                        media_type = fileDetails.getMediaType();
                    }

                    if (fileDetails.getMediaExt() != null) {
                        media_ext = fileDetails.getMediaExt();
                    }

                    if (fileDetails.getMediaSize() != null) {
                        // Long.parseLong throws NumberFormatException on a non-numeric size, and
                        // that exception is not caught inside this catch block.
                        media_size = Long.parseLong(fileDetails.getMediaSize());
                    }
                    if (fileDetails.getMediaCompressed() != null) {
                        media_compressed = Boolean.parseBoolean(fileDetails.getMediaCompressed());
                    }

                    if (fileDetails.getMedia() != null) {
                        media = fileDetails.getMedia();
                    }

                    // media_local is set from each entry only on this path; the plain-array path
                    // never reads it.
                    if (fileDetails.isMediaLocal()) {
                        media_local = true;
                    } else {
                        media_local = false;
                    }

                    createAddViewAndCreateFileData(true);
                }

            }

        }
    }

    /**
     * Main entry for a picked file. It gathers name, MIME type, size and extension from the Uri,
     * resolves a real file path, and Base64-encodes the whole file into media. Non-image files go
     * straight to recording or upload; image files go through the size choice and compression
     * first. Any exception shows a toast and adds nothing.
     */
    public void processUpload(Uri fileUri) {
        try {

            Utils.getFilePathFromUri(context, fileUri);

            // Get file name from Uri
            media_name = Utils.getFileNameFromUri(context, fileUri);

            // Get file mime type from Uri
            media_type = Utils.getFileMimeType(context, fileUri);

            media_size = Utils.getFileSize(context, fileUri);
            media_ext = Utils.getExtensionFromFileName(media_name);

            String uriPathFromURI;
            String uriString = fileUri.toString();
            File fileFromUri = null;

            if (uriString.toLowerCase().startsWith("file://")) {
                fileFromUri = new File(URI.create(uriString));
                uriPathFromURI = fileFromUri.getAbsolutePath();
            } else if (Build.VERSION.SDK_INT < 19) {
                // API 11 to 18
                uriPathFromURI = RealPathUtil.getRealPathFromURI_API11to18(context, fileUri);
            } else {
                // SDK >= 19 (API 19)
                uriPathFromURI = RealPathUtil.getRealPathFromURI_API19(context, fileUri);
            }

            // Without a real path nothing can be recorded, so the user is told and the method
            // returns with no card added.
            if (uriPathFromURI == null) {
                Utils.showToast(context, context.getResources().getString(R.string.notSupportedAndPleaseTryAgain));
                return;
            }

            if (uriPathFromURI != null) {
                // The name is taken from the last path segment and overrides the Uri-derived one;
                // for example, "/sdcard/DCIM/a.png" gives "a.png".
                media_name = uriPathFromURI.substring(uriPathFromURI.lastIndexOf('/') + 1);
                if (media_ext == null) {
                    media_ext = Utils.getExtensionFromFileName(uriPathFromURI);
                }
            }
            // Adds a missing extension, so a name "photo" with extension "jpg" becomes
            // "photo.jpg".
            if (!media_name.contains(".") && media_ext != null) {
                media_name = media_name.concat(".").concat(media_ext);
            }

            // Placeholder capture names are replaced with the current date-time in the given
            // pattern plus ".jpg", so saved files get distinct names.
            if (media_name.equalsIgnoreCase("temporary_holder.jpg") || media_name.equalsIgnoreCase("temporary_holder_before_crop.jpg")) {
                media_name = Utils.GetDateTimeAsString(false, "dd_MMM_yyyy_hh_mm_ss_a").concat(".jpg");
            }

            // Non-image branch: a path that fails Utils.isImageFile is recorded without any size
            // dialog or compression.
            if (!(uriPathFromURI != null && Utils.isImageFile(uriPathFromURI, false))) {

                // In single-file mode the previous card and record are removed before the new one
                // is added.
                if (!isMultiUploadEnabled) {
                    removeExistingIfNotMultiUpload();
                }

                InputStream fileStream = context.getContentResolver().openInputStream(fileUri);
                byte[] data;
                try {
                    data = IOUtils.toByteArray(fileStream);
                } finally {
                    IOUtils.closeQuietly(fileStream);
                }
                // media now holds the file as Base64. In the offline upload-first path,
                // handleOfflineFile replaces it with a local file URI.
                media = Base64.encodeToString(data, Base64.DEFAULT);

                if (upload_to_api_first) {
                    if (offlineMode) {
                        handleOfflineFile(uriPathFromURI);
                    } else {
                        uploadFileToServerFirst();
                    }
                } else {
                    createAddViewAndCreateFileData(false);
                    checkForTableCardView();
                }

            } else {
                // Image branch: this Base64 copy is what gets recorded when the user picks
                // "Original" or when the file is already under the size limit; a compressed result
                // replaces it.
                InputStream imageStream = context.getContentResolver().openInputStream(fileUri);
                byte[] imageData;
                try {
                    imageData = IOUtils.toByteArray(imageStream);
                } finally {
                    IOUtils.closeQuietly(imageStream);
                }
                media = Base64.encodeToString(imageData, Base64.DEFAULT);

                // The preferred size is stored as a string. If it does not parse as an integer,
                // the stored value is overwritten with "200" and read again, so the dialog always
                // has a numeric default.
                SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(context);
                int mediaImageSize = 0;
                try {
                    mediaImageSize = Integer.parseInt(mSettings.getString("mediaImageSize", "200"));
                } catch (Exception ex) {
                    SharedPreferences.Editor edit = mSettings.edit();
                    edit.putString("mediaImageSize", "200");
                    edit.commit();
                    mediaImageSize = Integer.parseInt(mSettings.getString("mediaImageSize", "200"));
                }

                if (arrImageSize == null) {
                    arrImageSize = new ArrayList<>();
                } else {
                    arrImageSize.clear();
                }

                // Labels and values are parallel resource arrays matched by index. The entry whose
                // value equals the preference becomes the preselected item, and
                // selectedInListPosition stays -1 when none matches.
                String[] mediaImageSizeListStringArray = context.getResources().getStringArray(R.array.media_image_size_list_preference);
                String[] mediaImageSizeValuesListStringArray = context.getResources().getStringArray(R.array.media_image_size_values_list_preference);
                int selectedInListPosition = -1;
                for (int mSize = 0; mSize < mediaImageSizeListStringArray.length; mSize++) {
                    HashMap<String, String> hmImgSize = new HashMap<>();
                    hmImgSize.put("key", mediaImageSizeValuesListStringArray[mSize]);
                    hmImgSize.put("label", mediaImageSizeListStringArray[mSize]);
                    arrImageSize.add(hmImgSize);

                    if (mediaImageSize == Integer.parseInt(mediaImageSizeValuesListStringArray[mSize])) {
                        selectedInListPosition = mSize;
                    }
                }

                // "Original" is added last with a non-numeric key; the ternary in the Proceed
                // handler maps it to 0 instead of parsing it.
                HashMap<String, String> hmImgSize = new HashMap<>();
                hmImgSize.put("key", "Original");
                hmImgSize.put("label", "Original");
                arrImageSize.add(hmImgSize);

                final String finalUriPathFromURI = uriPathFromURI;

                // The dialog is skipped and the image is compressed straight to the fixed 900
                // limit; any label other than "Original" takes the compression path.
                if (Constants.BY_PASS_COMPRESS_POPUP) {
                    compressImageFromQuality(uriPathFromURI, "Large", 900);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getString(R.string.selectImageSize));


                    String[] items = new String[(arrImageSize.size())];
                    for (int a = 0; a < arrImageSize.size(); a++) {
                        items[a] = arrImageSize.get(a).get("label").toString();
                    }


                    // The item click does nothing; the chosen row is read from the dialog's list
                    // view when Proceed is tapped.
                    builder.setSingleChoiceItems(items, selectedInListPosition, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }

                    });
                    // The dialog cannot be dismissed by back or outside taps, only through Proceed
                    // or Cancel.
                    builder.setCancelable(false);

                    builder.setPositiveButton(context.getResources().getString(R.string.proceed), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // If no row is checked, the dialog still closes but no file is added.
                            if (((AlertDialog) dialog).getListView().getCheckedItemPosition() < 0) {
                                return;
                            }

                            // compressImageFromQuality clears again in single-file mode; the
                            // second pass finds an empty card list and does nothing.
                            if (!isMultiUploadEnabled) {
                                removeExistingIfNotMultiUpload();
                            }

                            ListView listView = ((AlertDialog) dialog).getListView();
                            String sizeKey = arrImageSize.get(listView.getCheckedItemPosition()).get("key");
                            // For example, key "200" compresses to a 200 KB limit, while
                            // "Original" passes 0 and skips compression.
                            compressImageFromQuality(finalUriPathFromURI, sizeKey, sizeKey.equalsIgnoreCase("Original") ? 0 : Integer.parseInt(sizeKey));
                        }
                    });

                    builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(context, null);
        }
    }

    private void handleOfflineFile(String uriPathFromURI) {
        File file = new File(uriPathFromURI);
        if (!file.exists()) {
            Utils.showToast(getContext(), null);
            return;
        }
        media_name = file.getName();
        if (media_name.equalsIgnoreCase("temporary_holder.jpg") || media_name.equalsIgnoreCase("temporary_holder_before_crop.jpg")) {
            media_name = Utils.GetDateTimeAsString(false, "dd_MMM_yyyy_hh_mm_ss_a").concat(".jpg");
        }

        // Sets media as a side effect; the null check below relies on that.
        uploadFileToLocalFolderFirst(file, media_name);

        if (media == null) {
            Utils.showToast(getContext(), null);
        } else {
            media_size = file.length();
            media_ext = Utils.getExtensionFromFileName(media_name);
            this.media_local = true;
            createAddViewAndCreateFileData(false);
        }
    }

    /**
     * Clears existing files in single-file mode, then either compresses to mediaImageSize KB or,
     * for "Original", routes the uncompressed image. The original is marked compressed too.
     */
    private void compressImageFromQuality(String uriPathFromURI, String imSize, int mediaImageSize) {

        if (!isMultiUploadEnabled) {
            removeExistingIfNotMultiUpload();
        }

        final String finalUriPathFromURI = uriPathFromURI;
        if (!imSize.equalsIgnoreCase("Original")) {

            compressSingleImage(finalUriPathFromURI, mediaImageSize);

        } else {
            try {
                media_compressed = true;

                if (upload_to_api_first) {
                    if (offlineMode) {
                        handleOfflineFile(finalUriPathFromURI);
                    } else {
                        uploadFileToServerFirst();
                    }
                } else {
                    createAddViewAndCreateFileData(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks backwards so that index i points to the same position in both the card list and the
     * record array, which are kept in the same order. Removing from the end keeps lower indexes
     * valid.
     */
    private void removeExistingIfNotMultiUpload() {
        if (arrAllFileDetailsCards != null) {
            for (int i = arrAllFileDetailsCards.size() - 1; i >= 0; i--) {
                View view = arrAllFileDetailsCards.get(i);
                linearLayoutFileCards.removeView(view);
                arrAllFileDetailsCards.remove(view);
                jsonArrayAllFilesData = remove(i, jsonArrayAllFilesData);
            }
        }
    }


    /**
     * Stamps the staged file with a millisecond id, builds its card, then its record, then clears
     * the staging fields. Clearing must come last because the card reads media and media_ext
     * directly for its thumbnail.
     */
    private void createAddViewAndCreateFileData(boolean isRestored) {
        Long id = System.currentTimeMillis();

        addFileDetailsCardView(media_name, media_size, id, isRestored);
        addFilesDetailsData(media_name, media_size, media_ext, media_type, media_compressed, media, id, media_local);

        resetFileDetailsData();

        // Only newly picked files move focus to the button and scroll the strip; restored ones
        // leave the screen as it is.
        if (!isRestored) {
            uploadButton.requestFocus();
            uploadButton.requestFocusFromTouch();

            scrollToAddedCard();
        }
    }

    private void addFileDetailsCardView(String mediaName, Long mediaSize, Long id, boolean isRestored) {
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        final CardView cvFileDetails = new CardView(context);
        cvFileDetails.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));


        LinearLayout.LayoutParams cvParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        int cardMarginT = (int) (4 * pixelDensity);
        int cardMarginB = (int) (4 * pixelDensity);
        int cardMarginR = (int) (4 * pixelDensity);
        int cardMarginL = (int) (4 * pixelDensity);
        cvParams.setMargins(cardMarginL, cardMarginT, cardMarginR, cardMarginB);
        cvFileDetails.setLayoutParams(cvParams);


        LinearLayout llFileCardDetails = new LinearLayout(context);

        if(!isEnable()){
            llFileCardDetails.setEnabled(false);
        }

        int llFileCardDetailsPaddingR = (int) (0 * pixelDensity);
        int llFileCardDetailsPaddingB = (int) (0 * pixelDensity);
        int llFileCardDetailsPaddingL = (int) (0 * pixelDensity);
        int llFileCardDetailsPaddingT = (int) (0 * pixelDensity);


        // llParam is reused as the card content's params: full width with zero margins, centred.
        LinearLayout.LayoutParams llCardDetailsParam = llParam;
        llCardDetailsParam.setMargins(llFileCardDetailsPaddingL, llFileCardDetailsPaddingT, llFileCardDetailsPaddingR, llFileCardDetailsPaddingB);
        llCardDetailsParam.gravity = Gravity.CENTER;

        llFileCardDetails.setLayoutParams(llCardDetailsParam);

        llFileCardDetails.setOrientation(LinearLayout.VERTICAL);
        llFileCardDetails.setGravity(Gravity.CENTER_VERTICAL);

        ImageView imgFileQuickLook = new ImageView(context);
        if(!isEnable()){
            imgFileQuickLook.setEnabled(false);
        }


        LinearLayout.LayoutParams b1 = new LinearLayout.LayoutParams(
                (int) (45 * pixelDensity),
                (int) (45 * pixelDensity)
        );
        int bMarginT = (int) (0 * pixelDensity);
        int bMarginB = (int) (0 * pixelDensity);
        int bMarginR = (int) (0 * pixelDensity);
        int bMarginL = (int) (0 * pixelDensity);
        b1.setMargins(bMarginL, bMarginT, bMarginR, bMarginB);
        imgFileQuickLook.setLayoutParams(b1);
        llFileCardDetails.addView(imgFileQuickLook);


        // When neither uploading first nor restoring, media holds Base64, so image thumbnails are
        // decoded in memory. Otherwise media holds a URL or file URI, which Picasso loads, and
        // tapping it opens the image viewer. Non-image files show a generic document icon in both
        // cases.
        if (!upload_to_api_first && !isRestored) {
            if (Utils.isImageFile(media_ext, true)) {
                byte[] data = Base64.decode(media, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                imgFileQuickLook.setImageBitmap(bitmap);
            } else {
                Picasso.with(context).load(R.mipmap.ic_action_description).into(imgFileQuickLook);
            }
        } else {
            if (Utils.isImageFile(media, false)) {
                Picasso.with(context).load(media).into(imgFileQuickLook);
                String[] arrayImgUrl = {media};
                // The listener casts the context to Activity, so this widget must live inside an
                // Activity when a URL-backed image is shown.
                imgFileQuickLook.setOnClickListener(new ImageListener((Activity) context, arrayImgUrl, null, null));
            } else {
                Picasso.with(context).load(R.mipmap.ic_action_description).into(imgFileQuickLook);
            }
        }


        Button imgBDeleteFile = new Button(context);
        if(!isEnable()){
            imgBDeleteFile.setEnabled(false);
        }
        imgBDeleteFile.setMinHeight(0);
        imgBDeleteFile.setMinWidth(0);
        imgBDeleteFile.setMinimumHeight(0);
        imgBDeleteFile.setMinimumWidth(0);
        imgBDeleteFile.setBackground(ContextCompat.getDrawable(context.getApplicationContext(), R.mipmap.ic_action_close));


        LinearLayout.LayoutParams b2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        int bCloseMargin = (int) (2 * pixelDensity);
        b2.setMargins(bCloseMargin, bCloseMargin, bCloseMargin, bCloseMargin);
        int bClosePaddingL = (int) (5 * pixelDensity);
        imgBDeleteFile.setPadding(bClosePaddingL, 0, 0, 0);
        b2.gravity = Gravity.CENTER;
        imgBDeleteFile.setLayoutParams(b2);

        llFileCardDetails.addView(imgBDeleteFile);

        // The id tag lets the delete handler find both the card and its JSON record.
        imgBDeleteFile.setTag(id);
        imgBDeleteFile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the card, then the matching record, then tells the hosting activity so
                // table cards can refresh.
                removeFileDetailsCard((Long) v.getTag());
                removeFileData((Long) v.getTag());
                checkForTableCardView();
            }
        });


        cvFileDetails.addView(llFileCardDetails);

        cvFileDetails.setTag(id);

        linearLayoutFileCards.addView(cvFileDetails);
        smoothScrollToPosition = linearLayoutFileCards.getRight();

        if (arrAllFileDetailsCards == null) {
            arrAllFileDetailsCards = new ArrayList<>();
        }
        arrAllFileDetailsCards.add(cvFileDetails);

    }

    /**
     * Appends one record with the given fields and the shared id. With org.json, putting a null
     * value removes that key, so a file with no extension or type is stored without those keys.
     */
    private void addFilesDetailsData(String mediaName, Long mediaSize, String mediaExt, String mediaType, boolean mediaCompressed, String media, Long id, boolean mediaLocal) {
        if (jsonArrayAllFilesData == null) {
            jsonArrayAllFilesData = new JSONArray();
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("media_name", mediaName);
            obj.put("media_ext", mediaExt);
            obj.put("media_size", mediaSize);
            obj.put("media_type", mediaType);
            obj.put("media", media);
            obj.put("media_compressed", mediaCompressed);
            obj.put("media_local", mediaLocal);
            obj.put("id", id);
            jsonArrayAllFilesData.put(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scrollToBottom() {
        if ((Activity) context instanceof InteractionActivity) {
            ((InteractionActivity) context).scrollToBottomOfWidget(this, true);
        }
    }

    /**
     * Clears the staged file after it has been recorded, so the next pick or restored entry starts
     * empty.
     */
    private void resetFileDetailsData() {
        media_name = null;
        media_size = null;
        media_ext = null;
        media_type = null;
        media_compressed = false;
        media = null;
    }

    /**
     * Finds the card whose tag matches the id and removes it from both the list and the strip. The
     * loop stops right after the removal, so iteration does not continue over the changed list.
     */
    private void removeFileDetailsCard(Long id) {
        if (arrAllFileDetailsCards != null) {
            for (CardView view : arrAllFileDetailsCards) {
                if (((Long) view.getTag() == id)) {
                    arrAllFileDetailsCards.remove(view);
                    linearLayoutFileCards.removeView(view);
                    uploadButton.requestFocus();
                    uploadButton.requestFocusFromTouch();
                    break;
                }
            }
        }
    }

    /**
     * Removes the first record whose "id" matches and replaces the array with the rebuilt copy
     * from remove. An id that is not found leaves the array unchanged.
     */
    private void removeFileData(Long id) {
        try {
            if (jsonArrayAllFilesData != null) {
                for (int i = 0; i < jsonArrayAllFilesData.length(); i++) {
                    JSONObject item = jsonArrayAllFilesData.getJSONObject(i);
                    if (item.has("id") && item.getLong("id") == id) {
                        jsonArrayAllFilesData = remove(i, jsonArrayAllFilesData);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compresses only when the file is larger than the limit in KB; for example, a limit of 200
     * means more than 204800 bytes. Larger files go through Luban asynchronously with a 1080 by
     * 1920 size cap. Smaller files are routed as they are, keeping the Base64 read in
     * processUpload.
     */
    private void compressSingleImage(final String finalUriPathFromURI, int mediaImageSize) {
        try {
            File imgFile = new File(finalUriPathFromURI);
            if (imgFile.length() > mediaImageSize * 1024) {
                Luban.get(context)
                        .load(imgFile)
                        .setMaxSize(mediaImageSize)
                        .setMaxWidth(1080)
                        .setMaxHeight(1920)
                        .putGear(4)
                        .asObservable()
                        .doOnRequest(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                Log.e("TwigMe", "File size before compress=" + Formatter.formatFileSize(context, new File(finalUriPathFromURI).length()));
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<File>() {
                            @Override
                            public void call(File file) {
                                Log.e("TwigMe", "File size after compress=" + Formatter.formatFileSize(context, file.length()));
                                Log.e("TwigMe", "Cached compressed File path after compress=" + file.getAbsolutePath());

                                // In offline mode the compressed file is copied into the offline
                                // folder and the cached file is then deleted. Otherwise its bytes
                                // replace media as Base64 and it is uploaded or recorded before
                                // deletion.
                                if (file.exists()) {
                                    if (offlineMode) {
                                        handleOfflineFile(file.getAbsolutePath());
                                        if (file.delete()) {
                                            Log.e("TwigMe", "Cached compressed File deleted after used");
                                        }
                                    } else {
                                        try {
                                            String byteCode = Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.DEFAULT);
                                            // Base64 output is ASCII, so round-tripping it through
                                            // UTF-8 bytes leaves the text unchanged.
                                            media = new String(byteCode.getBytes(), "UTF-8");

                                            media_size = file.length();
                                            media_compressed = true;

                                            if (upload_to_api_first) {
                                                uploadFileToServerFirst();
                                            } else {
                                                createAddViewAndCreateFileData(false);
                                            }

                                            if (file.delete()) {
                                                Log.e("TwigMe", "Cached compressed File deleted after used");
                                            }
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                            Utils.showToast(context, null);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Utils.showToast(context, null);
                                        }
                                    }
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                                Utils.showToast(context, null);
                            }
                        });
            } else {
                // The file is already within the limit. It is marked compressed and media keeps
                // the Base64 of the original file.
                media_compressed = true;

                if (upload_to_api_first) {
                    if (offlineMode) {
                        handleOfflineFile(finalUriPathFromURI);
                    } else {
                        uploadFileToServerFirst();
                    }
                } else {
                    createAddViewAndCreateFileData(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(context, null);
        }
    }

    /**
     * Serializes the records. Each entry is copied by re-parsing its text, so edits here never
     * touch the stored records. With prepareForUplodOnServer, "id" is dropped, and "media_local"
     * is dropped too when online. Offline output is wrapped in an object with the upload URL and
     * method, in the format setDefaultValue reads back. The method returns null when there are no
     * records or when an error occurs.
     */
    public String getFileWidgetData(boolean prepareForUplodOnServer) {
        try {

            if (jsonArrayAllFilesData != null && jsonArrayAllFilesData.length() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < jsonArrayAllFilesData.length(); i++) {
                    JSONObject jsonObject = new JSONObject(jsonArrayAllFilesData.getJSONObject(i).toString());
                    if (prepareForUplodOnServer) {
                        if (jsonObject.has("id")) {
                            // These removals apply to a copy, so the stored entries keep their
                            // ids for later deletes.
                            jsonObject.remove("id");
                        }
                        if (!offlineMode) {
                            jsonObject.remove("media_local");
                        }
                    }
                    if (jsonObject.has("media_local")) {
                        jsonObject.getBoolean("media_local");
                    }

                    jsonArray.put(jsonObject);
                }

                // The two flag keys written here are the ones setDefaultValue looks for to choose
                // the wrapper path.
                if (offlineMode) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("upload_file_element_has_offline_upload_files", true);
                    jsonObject.put("upload_file_element_with_offline_upload_files", jsonArray);
                    jsonObject.put("upload_Url", upload_url);
                    jsonObject.put("upload_url_method", upload_http_method);
                    return jsonObject.toString();
                }
                return jsonArray.toString();

            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(context, null);
        }
        return null;
    }

    /**
     * Sends the staged file to upload_url, starting the body from upload_json_data and adding the
     * file fields only for POST. On success, media becomes the returned file_url before the card
     * and record are made. upload_http_method must be set: a null value throws before any request,
     * and the catch only logs it. The context must be an InteractionActivity for the progress
     * calls.
     */
    private void uploadFileToServerFirst() {
        media_local = false;
        JSONObject uploadSingleFileData;
        try {
            if (upload_json_data != null) {
                uploadSingleFileData = new JSONObject(upload_json_data);
            } else {
                uploadSingleFileData = new JSONObject();
            }
            if (upload_http_method.equals("POST")) {
                uploadSingleFileData.put("media_type", media_type);
                uploadSingleFileData.put("media_ext", media_ext);
                uploadSingleFileData.put("media_size", media_size);
                uploadSingleFileData.put("media", media);
                uploadSingleFileData.put("media_compressed", media_compressed);
            }

            ((InteractionActivity) context).showScanProgress(true);
            TwigmeAPI.fetch(context, upload_url, upload_http_method, uploadSingleFileData.toString(), false, new TwigmeAPI.IAPICallback() {
                @Override
                public void success(TwigmeAPI.CallResult callResult) {
                    ((InteractionActivity) context).showScanProgress(false);
                    try {
                        // Expects a body whose "data" holds a JSON object with "file_url"; any
                        // other shape shows a toast and adds no card.
                        JSONObject jsonObjectRsp = new JSONObject(callResult.getResponseText());
                        String dataKey = "data";
                        if (jsonObjectRsp.has(dataKey)) {
                            JSONObject jsonObjectFileUrl = new JSONObject(jsonObjectRsp.getString(dataKey));
                            if (jsonObjectFileUrl.has("file_url")) {
                                media = jsonObjectFileUrl.getString("file_url");

                                createAddViewAndCreateFileData(false);

                                checkForTableCardView();

                            } else {
                                Utils.showToast(context, null);
                            }
                        } else {
                            Utils.showToast(context, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.showToast(context, null);
                    }
                }

                @Override
                public void failure(TwigmeAPI.CallResult callResult) {
                    ((InteractionActivity) context).showScanProgress(false);
                    // The "" prefix turns a null failure message into the text "null" instead of
                    // passing null.
                    Utils.showToast(context, "" + callResult.getFailureMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadFileToLocalFolderFirst(File file, String fileName) {
        File folderlocation = new File(getContext().getExternalFilesDir(null).getAbsolutePath() + File.separator, "OfflineInteractionImages");

        InputStream in = null;
        OutputStream out = null;
        try {
            if (!folderlocation.exists()) {
                folderlocation.mkdirs();
            }

            // Copy the file into the offline images folder
            in = new FileInputStream(file.getAbsolutePath());
            out = new FileOutputStream(folderlocation + File.separator + fileName);

            int n;
            // Copies in 1 KB chunks until read returns -1 at end of file.
            byte[] buffer = new byte[1024];
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            File localFile = new File(getContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + "OfflineInteractionImages" + File.separator + fileName);
            in.close();
            out.flush();
            out.close();

            if (localFile.exists()) {
                media = Uri.fromFile(localFile).toString();
            } else {
                media = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            media = null;
        } finally {
            // Closing again after the explicit close in the try block is harmless, and it also
            // closes the streams when the copy throws midway.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Click handler that opens ImageDetailActivity with a set of image URLs, optional captions and
     * per-image actions, starting at currentUrlIndex.
     */
    public static class ImageListener implements View.OnClickListener {
        int currentUrlIndex;
        String[] urls;
        String[] captions;

        InputWidgetDataSource[][] actions = null;
        BroadcastReceiver onImageDownloadListener;
        Activity parentActivity;
        Boolean downloadImageAndShowOnClick = false;
        View view;

        public ImageListener(Activity parentActivity, String[] imgUrls, String[] captions, InputWidgetDataSource[][] actions) {
            this.urls = imgUrls;
            this.captions = captions;
            this.actions = actions;
            this.parentActivity = parentActivity;
        }

        public ImageListener(Activity parentActivity, String[] imgUrls, String[] captions, InputWidgetDataSource[][] actions, boolean downloadImageAndShowOnClick, View imageView) {
            this.urls = imgUrls;
            this.captions = captions;
            this.actions = actions;
            this.parentActivity = parentActivity;
            this.downloadImageAndShowOnClick = downloadImageAndShowOnClick;
            this.view = imageView;
        }

        /**
         * Sets which URL the viewer opens first; the index starts at 0 when this is never called.
         */
        public void setCurrentUrlIndex(int index) {
            currentUrlIndex = index;
        }

        /**
         * Actions are passed as a Gson JSON string so the nested array fits in an Intent extra.
         * The activity is started for a result with the refresh request code.
         */
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(parentActivity, ImageDetailActivity.class);
            intent.putExtra("urls", urls);
            intent.putExtra("captions", captions);
            intent.putExtra("currentUrlIndex", currentUrlIndex);
            Gson gson = new Gson();
            String jsonActions = gson.toJson(actions);
            intent.putExtra("actions", jsonActions);
            parentActivity.startActivityForResult(intent, Constants.REQUEST_REFRESH_NEEDED);

            parentActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
        }
    }

    /**
     * Posting delays the scroll until after the pending layout pass, so the new card has a
     * position to scroll to.
     */
    private void scrollToAddedCard() {

        horizontalFileCardsScrollView.post(new Runnable() {
            @Override
            public void run() {
                horizontalFileCardsScrollView.smoothScrollTo(smoothScrollToPosition, 0);
            }
        });
    }

    /**
     * Needs an InteractionActivity context. It notifies the activity only when it has at least one
     * table card view.
     */
    private void checkForTableCardView() {
        int tableCardsViewsCnt = ((InteractionActivity) context).getTableCardsViews().size();

        if (tableCardsViewsCnt > 0) {
            ((InteractionActivity) context).tableCardUpfrontWidgetChanged(this);
        }
    }

    /**
     * True only when the record count equals maxMultiUpload exactly; for example, with the default
     * 10 it is true at 10 records and false at 9.
     */
    public boolean isMaxLimitReached() {
        return jsonArrayAllFilesData != null && jsonArrayAllFilesData.length() == maxMultiUpload;
    }

    /**
     * Returns a new array without the entry at idx, leaving the input unchanged, so callers must
     * assign the result. idx counts only object entries, because asList skips others, and an index
     * out of range throws IndexOutOfBoundsException.
     */
    public static JSONArray remove(final int idx, final JSONArray from) {
        final List<JSONObject> objs = asList(from);
        objs.remove(idx);

        final JSONArray ja = new JSONArray();
        for (final JSONObject obj : objs) {
            ja.put(obj);
        }

        return ja;
    }

    /**
     * optJSONObject gives null for entries that are not objects, and those are left out, so the
     * list can be shorter than the array.
     */
    public static List<JSONObject> asList(final JSONArray ja) {
        final int len = ja.length();
        final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
            final JSONObject obj = ja.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }
}
