/*
 * Lets a form field take one file from a content or file URI, hold its bytes as a Base64 string,
 * and show the file's name and size in a card below an upload button. createFieldView builds the
 * views and brings back an earlier upload from the existing value and the JSON metadata.
 * processUpload is the entry point once a file is picked. For an image with a resolvable path it
 * first asks for a target size and may hand off to compressSingleImage. The media fields, the
 * model value under this field's name and the metaData JSON are kept in step by
 * setValueAndMetaData and reset together by clearFileData. processUpload must run after
 * createFieldView, since it writes to the card's views.
 */
package me.twig.form.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import me.twig.form.FormController;
import me.twig.libs.imageCompress.Luban;
import me.twig.twigme.R;
import me.twig.twigme.helpers.RealPathUtil;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class UploadController extends LabeledFieldController implements Serializable {
    private LinearLayout linearLayoutMain;
    private CardView fileUploadCardView;
    TextView fileUploadTextView, fileUploadTextViewSize;
    /**
     * Generated once per instance so the upload button gets its own view id.
     */
    private final int buttonId = FormController.generateViewId();
    /**
     * Kept apart from getContext() and only used to look up the dialog's button labels.
     */
    private Context context = null;
    private Activity parentActivity;
    public Button uploadButton;
    private int inputType;
    private String media_name;
    private String media_ext;
    /**
     * File size in bytes. It is boxed so clearFileData can null it, and it is unboxed by
     * Formatter.formatFileSize whenever the card is shown.
     */
    private Long media_size;
    private String media_type;
    /**
     * Set true on every image path that completes and written to the metadata. It is reset only by
     * clearFileData and is otherwise loaded from restored metadata.
     */
    private boolean media_compressed = false;
    /**
     * Either the chosen file's bytes as Base64 or the existing value passed in. getValue returns
     * it and the model receives it.
     */
    private String media;
    private String placeholder;
    private String existingValue;
    /**
     * JSON text that setValueAndMetaData and clearFileData rewrite whole, so getMetaData reflects
     * the latest file.
     */
    private String metaData;
    private String buttonLabel;
    /**
     * Taken from the IsEditable metadata key, and true when that key or the metadata is absent.
     */
    private boolean isEditable = true;
    private boolean isRequired;

    /**
     * Only stores the arguments, and no views exist until createFieldView runs. Every constructor
     * ends here, so the label given to the superclass is always null.
     */
    public UploadController(Context context, Activity parentActivity, String name, String buttonLabel, String placeholder, boolean isRequired, int inputType, String existingValue, String metaData) {
        super(context, name, null, isRequired, metaData);
        this.parentActivity = parentActivity;
        this.context = context;
        this.placeholder = placeholder;
        this.inputType = inputType;
        this.existingValue = existingValue;
        this.metaData = metaData;
        this.buttonLabel = buttonLabel;
        this.isRequired = isRequired;
    }

    public UploadController(Context context, Activity parentActivity, String name, String buttonLabel, String placeholder, boolean isRequired, String existingValue, String metaData) {
        // Defaults the input type to plain text.
        this(context, parentActivity, name, buttonLabel, placeholder, isRequired, InputType.TYPE_CLASS_TEXT, existingValue, metaData);
    }

    public UploadController(Context context, Activity parentActivity, String name, String buttonLabel, String placeholder, String existingValue) {
        // Defaults to not required with no metadata, so no file details or IsEditable flag can be
        // restored.
        this(context, parentActivity, name, buttonLabel, placeholder, false, InputType.TYPE_CLASS_TEXT, existingValue, null);
    }

    public UploadController(Context context, Activity parentActivity, String name, String buttonLabel, String existingValue) {
        // As above, but also without a placeholder.
        this(context, parentActivity, name, buttonLabel, null, false, InputType.TYPE_CLASS_TEXT, existingValue, null);
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    protected View createFieldView() {
        linearLayoutMain = new LinearLayout(getContext());
        // These params end up on the card's inner row. linearLayoutMain itself keeps whatever
        // params its parent gives it.
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutMain.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Screen density, used to turn dp into pixels. At density 2.0 the 4 dp margin becomes 8
        // px.
        double px = displayMetrics.density;
        linearLayoutMain.setOrientation(LinearLayout.VERTICAL);
        linearLayoutMain.setGravity(Gravity.CENTER);

        uploadButton = new Button(getContext());

        uploadButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_primary));
        uploadButton.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
        uploadButton.setText(buttonLabel);
        uploadButton.setId(buttonId);
        linearLayoutMain.addView(uploadButton);
        uploadButton.setAllCaps(false);

        fileUploadCardView = new CardView(getContext());
        fileUploadCardView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int) (4 * px), marginZero = (int) (0 * px);
        cardParams.setMargins(marginZero, margin, marginZero, margin);
        // Replaces the params set just above, giving the card a 4 dp top and bottom margin and no
        // side margin.
        fileUploadCardView.setLayoutParams(cardParams);

        LinearLayout cardLinearLayout = new LinearLayout(getContext());
        mainLayoutParams.setMargins(margin, margin, margin, margin);
        cardLinearLayout.setLayoutParams(mainLayoutParams);
        cardLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        cardLinearLayout.setGravity(Gravity.CENTER_VERTICAL);

        // layout to hold text
        LinearLayout cardTextLinearLayout = new LinearLayout(getContext());
        // Zero width with weight 1 lets the text column take all the width the clear button
        // leaves.
        LinearLayout.LayoutParams cardTextLinearLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardTextLinearLayoutParams.weight = 1;
        cardTextLinearLayout.setLayoutParams(cardTextLinearLayoutParams);
        cardTextLinearLayout.setOrientation(LinearLayout.VERTICAL);
        cardLinearLayout.addView(cardTextLinearLayout);

        Button clearIcon = new Button(getContext());
        // All four minimums are zeroed so the clear button can shrink to the size of its icon.
        clearIcon.setMinHeight(0);
        clearIcon.setMinWidth(0);
        clearIcon.setMinimumHeight(0);
        clearIcon.setMinimumWidth(0);
        clearIcon.setBackground(ContextCompat.getDrawable(parentActivity.getApplicationContext(), R.mipmap.ic_action_close));
        LinearLayout.LayoutParams buttonclearIcon = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int mergin = (int) (2 * px);
        buttonclearIcon.setMargins(mergin, mergin, mergin, mergin);
        // Padding is in raw pixels, unlike the density-scaled margins.
        clearIcon.setPadding(5, 0, 0, 0);
        clearIcon.setLayoutParams(buttonclearIcon);

        cardLinearLayout.addView(clearIcon);
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the file from the model, the fields and the metadata, and hides the card.
                clearFileData();
            }
        });

        fileUploadCardView.addView(cardLinearLayout);
        // Stays hidden until a file is restored or picked.
        fileUploadCardView.setVisibility(View.GONE);

        fileUploadTextView = new TextView(getContext());
        fileUploadTextView.setTypeface(Typeface.DEFAULT_BOLD);
        cardTextLinearLayout.addView(fileUploadTextView);
        fileUploadTextViewSize = new TextView(getContext());
        fileUploadTextViewSize.setTypeface(Typeface.DEFAULT_BOLD);
        cardTextLinearLayout.addView(fileUploadTextViewSize);

        // Being selected is what lets the single-line marquee scroll a long file name instead of
        // wrapping it.
        fileUploadTextView.setSelected(true);
        fileUploadTextView.setSingleLine(true);
        fileUploadTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        fileUploadCardView.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.material_drawer_selected)); // card background color
        linearLayoutMain.addView(fileUploadCardView);

        final ImageView imageViewShow = new ImageView(getContext());
        imageViewShow.setVisibility(View.GONE);
        linearLayoutMain.addView(imageViewShow);

        // The literal text "null" counts as no existing value, just like a real null.
        if (existingValue != null && !existingValue.equals("null")) {
            this.media = existingValue;
            try {
                // Metadata that cannot be parsed is printed and ignored. media then keeps the
                // existing value while the card stays hidden.
                JSONObject j = new JSONObject(metaData);
                // The card is only restored when the metadata names the file. The other keys are
                // optional.
                if (j.has("media_name")) {
                    if (j.has("media_name")) {
                        media_name = j.getString("media_name");
                    }
                    if (j.has("media_type")) {
                        media_type = j.getString("media_type");
                    }
                    if (j.has("media_ext")) {
                        media_ext = j.getString("media_ext");
                    }
                    if (j.has("media_size")) {
                        media_size = j.getLong("media_size");
                    }
                    if (j.has("media_compressed")) {
                        media_compressed = j.getBoolean("media_compressed");
                    }
                    // Also writes the existing value into the model under this field's name.
                    showExistingFileDetails();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Parsed a second time so IsEditable takes effect even when there is no existing value.
        if (metaData != null && metaData.trim().length() != 0) {
            try {
                JSONObject j = new JSONObject(metaData);
                if (j.has("IsEditable")) {
                    isEditable = j.getBoolean("IsEditable");
                    // Disables the upload button when IsEditable is false and enables it when
                    // true.
                    uploadButton.setEnabled(j.getBoolean("IsEditable"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return linearLayoutMain;
    }

    /**
     * Depends on media, media_name and media_size having just been loaded from the metadata.
     * media_size is unboxed for formatting.
     */
    private void showExistingFileDetails() {
        getModel().setValue(getName(), media);
        fileUploadCardView.setVisibility(View.VISIBLE);
        fileUploadTextView.setText(media_name);
        fileUploadTextViewSize.setText(Formatter.formatFileSize(getContext(), media_size));
    }

    public String getMetaData() {
        return metaData;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    /**
     * The Base64 text of the current file, the existing value from the constructor, or null after
     * clearing.
     */
    public String getValue() {
        return media;
    }

    public boolean getIsRequired() {
        return isRequired;
    }

    /**
     * Reads the picked file into media and updates the card, model and metadata. For an image with
     * a resolvable path, that update waits for the size dialog. Any exception clears all file data
     * and shows a toast.
     */
    public void processUpload(Uri uri) {
        try {
            // Snapshot of the current file, so Cancel or Proceed with nothing checked can put it
            // back.
            final String prevName = media_name, prevType = media_type, prevExt = media_ext, prevMedia = media;
            final Long prevSize = media_size;
            Utils.getFilePathFromUri(getContext(), uri);
            String returnPath = null;
            // Name, MIME type, size and extension come from the URI first. The name, and a missing
            // extension, may then be replaced from the real path.
            media_name = Utils.getFileNameFromUri(getContext(), uri);
            media_type = Utils.getFileMimeType(getContext(), uri);
            media_size = Utils.getFileSize(getContext(), uri);
            media_ext = Utils.getExtensionFromFileName(media_name);
            String uriString = uri.toString();


            if (uriString.toLowerCase().startsWith("file://")) {
                File myFile = new File(URI.create(uriString));
                returnPath = myFile.getAbsolutePath();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                returnPath = RealPathUtil.getRealPathFromURI_API11to18(getContext(), uri);
            } else
                returnPath = RealPathUtil.getRealPathFromURI_API19(getContext(), uri);

            // An image whose path cannot be resolved stops here, because compression works from a
            // file path.
            if (returnPath == null && Utils.isImageFile(media_ext, true)) {
                Utils.showToast(getContext(), null);
                return;
            }
            if (returnPath != null) {
                // The last path segment replaces the URI-derived name, e.g. /sdcard/DCIM/IMG_1.jpg
                // gives IMG_1.jpg.
                media_name = returnPath.substring(returnPath.lastIndexOf('/') + 1);

                if (media_ext == null) {
                    media_ext = Utils.getExtensionFromFileName(returnPath);
                }
            }
            // A name with no dot gets the extension appended, so IMG_1 with extension jpg becomes
            // IMG_1.jpg. With no known extension the name stays as it is.
            if (!media_name.contains(".")) {
                if (media_ext != null) {
                    media_name = media_name.concat(".").concat(media_ext);
                }
            }

            // Only images with a real path go through the size dialog. Everything else is encoded
            // and stored at once in the else branch.
            if (returnPath != null && Utils.isImageFile(returnPath, false)) {

                InputStream is = getContext().getContentResolver().openInputStream(uri);
                byte[] b;
                try {
                    // The whole file is read into memory before encoding, and closeQuietly runs
                    // even if the read fails.
                    b = IOUtils.toByteArray(is);
                } finally {
                    IOUtils.closeQuietly(is);
                }
                String encodedB = Base64.encodeToString(b, Base64.DEFAULT);

                // The full-size encoding stays in media. The Original choice and files already
                // under the limit use it unchanged, and compression overwrites it.
                media = encodedB;
                // show alert dialog to select image size
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                int imageSizeInKb = 0;
                try {
                    // The preferred size in KB is stored as a string and defaults to "200". A
                    // value that does not parse is rewritten as "200" and read again, so the
                    // second parse gets 200.
                    imageSizeInKb = Integer.parseInt(sharedPrefs.getString("mediaImageSize", "200"));
                } catch (Exception e) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("mediaImageSize", "200");
                    editor.commit();
                    imageSizeInKb = Integer.parseInt(sharedPrefs.getString("mediaImageSize", "200"));
                }


                final String[] itemLabelArray, itemkeyArray;
                // Each entry maps "key" to a KB size from the values array and "label" to the
                // shown text. The two resource arrays are paired by index. The values array
                // therefore needs at least as many integer entries as there are labels, or the
                // outer catch clears the file.
                ArrayList arrImageSize = new ArrayList<HashMap>();
                int selectedIndex = -1;
                itemLabelArray = getContext().getResources().getStringArray(R.array.media_image_size_list_preference);
                itemkeyArray = getContext().getResources().getStringArray(R.array.media_image_size_values_list_preference);
                for (int i = 0; i < itemLabelArray.length; i++) {
                    HashMap hm = new HashMap();
                    hm.put("key", itemkeyArray[i]);
                    hm.put("label", itemLabelArray[i]);

                    arrImageSize.add(hm);

                    // Pre-checks the entry that matches the stored preference. With keys 100, 200
                    // and 500 and a preference of 200, index 1 is checked. If nothing matches,
                    // selectedIndex stays -1 and no row is checked.
                    if (imageSizeInKb == Integer.parseInt(itemkeyArray[i]))
                        selectedIndex = i;
                }


                // Appended last, so Original sits after all resource sizes and is recognized by
                // its key rather than its position.
                HashMap map = new HashMap();
                map.put("key", "Original");
                map.put("label", "Original");
                arrImageSize.add(map);

                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                builder.setTitle("Please select image size");


                String[] stringArray = new String[arrImageSize.size()];
                for (int i = 0; i < arrImageSize.size(); i++) {
                    stringArray[i] = ((HashMap) arrImageSize.get(i)).get("label").toString();
                }
                // The click handler is empty because the checked row is tracked by the dialog's
                // ListView and read when Proceed is pressed.
                builder.setSingleChoiceItems(stringArray, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                // The dialog cannot be dismissed by tapping outside it. Cancel stores nothing in
                // the model and restores the previous file fields.
                builder.setCancelable(false);
                // Copied into a final local so the listener can pass the path on.
                final String finalPath = returnPath;
                builder.setPositiveButton(context.getResources().getString(R.string.proceed), (new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alert = (AlertDialog) dialog;
                        ListView lv = alert.getListView();
                        // getCheckedItemPosition() returns -1 when nothing was picked. In that
                        // case the previous file fields are restored and nothing is stored.
                        if (lv.getCheckedItemPosition() < 0) {
                            restoreFileFields(prevName, prevType, prevExt, prevSize, prevMedia);
                            return;
                        }
                        // Any key other than Original is parsed as a KB limit and passed with the
                        // path to compressSingleImage, e.g. key 200 compresses toward 200 KB.
                        if (!((String) ((HashMap) arrImageSize.get(lv.getCheckedItemPosition())).get("key")).equalsIgnoreCase("Original")) {
                            compressSingleImage(finalPath, Integer.parseInt(((HashMap) arrImageSize.get(lv.getCheckedItemPosition())).get("key").toString()));

                        } else {
                            try {
                                // Original keeps the full-size Base64 already in media. The card,
                                // model and metadata are then updated from the current fields.
                                media_compressed = true;
                                showFileNameAndSize();
                                setValueAndMetaData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }));
                builder.setNegativeButton(context.getResources().getString(R.string.cancel), (new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        restoreFileFields(prevName, prevType, prevExt, prevSize, prevMedia);
                    }
                }));
                AlertDialog mSelectImageSize = builder.create();
                mSelectImageSize.show();
            } else {
                // Reached for files with no real path and for paths not recognized as images.
                // These are stored uncompressed without a dialog.
                InputStream is = getContext().getContentResolver().openInputStream(uri);
                byte[] b;
                try {
                    b = IOUtils.toByteArray(is);
                } finally {
                    IOUtils.closeQuietly(is);
                }
                String encodedB = Base64.encodeToString(b, Base64.DEFAULT);

                media = encodedB;

                showFileNameAndSize();
                setValueAndMetaData();
            }
        } catch (Exception e) {
            // A failure at any step empties the model value, the fields and the file keys in
            // metaData, so nothing from a half-read file stays selected.
            clearFileData();
            e.printStackTrace();
            Utils.showToast(getContext(), null);
        }
    }

    /**
     * Puts back the snapshot taken at the start of processUpload. The model, metadata and card are
     * untouched, since they had not yet been updated for the new file.
     */
    private void restoreFileFields(String name, String type, String ext, Long size, String value) {
        media_name = name;
        media_type = type;
        media_ext = ext;
        media_size = size;
        media = value;
    }

    /**
     * media_size must be non-null here because it is unboxed for formatting.
     */
    private void showFileNameAndSize() {
        fileUploadCardView.setVisibility(View.VISIBLE);
        fileUploadTextView.setText(media_name);
        fileUploadTextViewSize.setText(Formatter.formatFileSize(getContext(), media_size));
    }

    /**
     * The model always receives media. The metadata is rewritten only when it already holds
     * non-blank JSON, so a field built without metadata records no file details there. The file
     * keys are overwritten and all other keys are kept.
     */
    private void setValueAndMetaData() {
        getModel().setValue(getName(), media);
        if (metaData != null && metaData.trim().length() != 0) {
            try {
                JSONObject jsonObject = new JSONObject(metaData);
                jsonObject.put("media_name", media_name);
                jsonObject.put("media_ext", media_ext);
                jsonObject.put("media_size", media_size);
                jsonObject.put("media_type", media_type);
                jsonObject.put("media_compressed", media_compressed);
                metaData = jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the model, card and fields to the empty state. It also strips the five file keys
     * from metaData, keeping any others such as IsEditable.
     */
    private void clearFileData() {
        getModel().setValue(getName(), null);
        fileUploadCardView.setVisibility(View.GONE);
        fileUploadTextView.setText("");
        fileUploadTextViewSize.setText("");

        media_compressed = false;
        media = null;
        media_name = null;
        media_ext = null;
        media_size = null;
        media_type = null;

        if (metaData != null && metaData.trim().length() != 0) {
            try {
                JSONObject jsonObject = new JSONObject(metaData);

                if (jsonObject.has("media_name"))
                    jsonObject.remove("media_name");

                if (jsonObject.has("media_ext"))
                    jsonObject.remove("media_ext");

                if (jsonObject.has("media_size"))
                    jsonObject.remove("media_size");

                if (jsonObject.has("media_type"))
                    jsonObject.remove("media_type");

                if (jsonObject.has("media_compressed"))
                    jsonObject.remove("media_compressed");

                metaData = jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compresses the image at realPath toward imageSizeInKb and stores the result. Luban's
     * Observable does the work asynchronously, and results are handled on the main thread.
     */
    private void compressSingleImage(final String realPath, int imageSizeInKb) {
        try {
            File myPhoto = new File(realPath);
            // Files up to the limit skip compression. With 200 KB the limit is 204800 bytes, so a
            // 150000-byte photo keeps its existing encoding.
            if (myPhoto.length() > imageSizeInKb * 1024) {
                // The output is capped at imageSizeInKb and at 600 by 800 pixels.
                Luban.get(getContext())
                        .load(new File(realPath))
                        .setMaxSize(imageSizeInKb)
                        .setMaxWidth(600)
                        .setMaxHeight(800)
                        .putGear(4)
                        .asObservable()
                        .doOnRequest(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                // Logs the original size once the subscription requests data.
                                Log.e("TwigMe", "File size before compress=" + Formatter.formatFileSize(getContext(), (new File(realPath)).length()));
                            }
                        })

                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<File>() {
                            @Override
                            public void call(File file) {
                                // compression completed successfully

                                Log.e("TwigMe", "File size after compress=" + Formatter.formatFileSize(getContext(), file.length()));
                                Log.e("TwigMe", "Cached compressed File path after compress=" + file.getAbsolutePath());
                                // check compressed file is exists
                                if (file.exists()) {
                                    try {
                                        // The compressed bytes replace the full-size encoding in
                                        // media, and their length replaces media_size. The name
                                        // and extension remain those of the original file.
                                        String encodedB = Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.DEFAULT);
                                        // Base64 output is ASCII, so this round trip through bytes
                                        // yields the same text.
                                        media = new String(encodedB.getBytes(), "UTF-8");
                                        media_size = file.length();
                                        media_compressed = true;
                                        showFileNameAndSize();
                                        setValueAndMetaData();
                                        // The cached compressed file is deleted only after its
                                        // bytes have been encoded and stored.
                                        if (file.delete()) {
                                            Log.e("TwigMe", "Cached compressed File deleted after used");
                                        }
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        Utils.showToast(getContext(), null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Utils.showToast(getContext(), null);
                                    }

                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                                // On this path media still holds the full-size encoding from
                                // processUpload, but the model and metadata are not updated.
                                Utils.showToast(getContext(), null);
                            }
                        });
            } else {
                // The file is already small enough, so the image is marked as compressed and its
                // full-size encoding is stored.
                media_compressed = true;
                showFileNameAndSize();
                setValueAndMetaData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getContext(), null);
        }
    }

    public boolean getIsEditable() {
        return isEditable;
    }

    /**
     * Empty because processUpload, compressSingleImage and clearFileData update the card and model
     * directly.
     */
    @Override
    public void refresh() {

    }
}
