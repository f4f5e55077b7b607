/*
 * Lets the user compose a comment with up to ten file attachments and posts it, with the text and
 * every file's bytes Base64-encoded into one JSON body, to the url and method given in the
 * launching Intent; on success the server's response text becomes this activity's result. The
 * attachment list lives in multiAttachmentModels, whose last element is a placeholder row flagged
 * as add-attachment type, so inserts, the size limit and the upload loop all work around that
 * trailing row. Adding a file runs through a permission activity, then a file-picker chooser, then
 * onActivityResult, which resolves a filesystem path, rejects duplicates and, for images, may
 * offer a target size and compress through compressSingleImage. An optional background image is
 * read from an external-storage cache or downloaded into it, and Picasso hands the bitmap to
 * backgroundImageTarget, which tints the toolbar and status bar from a Palette. onDestroy starts a
 * background task that deletes the compressed-image directory.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.twig.libs.imageCompress.Luban;
import me.twig.twigme.R;
import me.twig.twigme.adapters.MultiAttachmentAdapter;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.RealPathUtil;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.MultiAttachmentModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class AddMultiAttachment extends BaseActivity implements MultiAttachmentAdapter.onCallFromAdapterAttachmentRow {
    /**
     * Request code for PermissionManagerActivity; onActivityResult opens the file picker when this
     * result reports success.
     */
    private static final int MEDIA_FILE_PERMISSION_REQUEST_CODE = 206;
    public static int RETURNCODE = 87680;
    /**
     * Request code for the picker chooser; onActivityResult turns its returned Uri into an
     * attachment row.
     */
    private static final int REQUEST_FOR_FILE_OPEN = 920;
    private ApiResponseCardListSource apiResponseSource;
    /**
     * When true, picking an image shows the size dialog before adding it; when false, images are
     * added uncompressed with media_compressed false.
     */
    boolean compress = true;
    Button btnAddAttachment;
    ImageButton btnSend;
    EditText edtMessage;
    MultiAttachmentAdapter multiAttachmentAdapter;
    ListView lstMultiAttachment;
    Toolbar toolbar;
    TextView toolbarTitle;
    TextView toolbarSubTitle;
    ProgressBar progress_spinner;
    private String url;
    private String method;
    private String jsonData;
    private String currUploadAttachmentResult;
    /**
     * Taken from the "bgimgurl" extra; null means the fixed background5 drawable is used instead
     * of a downloaded image.
     */
    public String bgImgUrl = null;
    /**
     * These three hold -1 as "no colour chosen"; the Palette listener resets them before each
     * pick.
     */
    private int statusBarColor = -1;
    private int toolbarBackGroundColor = -1;
    private int toolbarTextColor = -1;
    /**
     * Kept in a field because Picasso holds targets only weakly, so a local target could be
     * collected before the bitmap arrives.
     */
    Target backgroundImageTarget;
    private TransparentProgressDialog transparentProgressDialog;
    /**
     * Directory under the app's external files dir that onDestroy deletes; built once in
     * initializeVariables.
     */
    private String compressImagePath;
    private ProgressDialog progressDialog;
    private Button progressPositive;
    private Button progressClose;
    LinearLayout layMainRoot;
    /**
     * From the "lastCardId" extra, -1 when absent, and sent to the server as "cardid".
     */
    private int lastCardId;
    /**
     * Limit on real attachments; the list itself may reach maxAttachment + 1 because of the
     * trailing placeholder row.
     */
    private int maxAttachment = 10;

    /**
     * Backing list for the adapter set up in initializeView; each change here is followed by
     * notifyDataSetChanged so the ListView redraws.
     */
    ArrayList<MultiAttachmentModel> multiAttachmentModels = new ArrayList<>();

    /**
     * Adapter callback: a row's remove action deletes that index, the placeholder row's add action
     * starts the attach flow, and any other action string is ignored.
     */
    @Override
    public void callFromAdapter(int pos, String action) {
        if (action.equals(MultiAttachmentAdapter.callFromAdapterRemove)) {
            removeRowFrom(pos);
        } else if (action.equals(MultiAttachmentAdapter.callFromAdapterAddClick)) {
            addAttachmentClick();
        }
    }

    /**
     * Removes by list index as reported by the adapter, then redraws the list.
     */
    private void removeRowFrom(int pos) {
        multiAttachmentModels.remove(pos);
        multiAttachmentAdapter.notifyDataSetChanged();
    }

    /**
     * Blocks a new pick once the list is full, then asks PermissionManagerActivity for storage
     * access; its answer arrives in onActivityResult. Example: ten files plus the placeholder give
     * size 11, 11 >= 10 + 1, so the toast is shown and nothing opens.
     */
    private void addAttachmentClick() {
        // The list always holds one extra row for the "add attachment" button
        if (multiAttachmentModels.size() >= (maxAttachment + 1)) {
            Utils.showToast(getApplicationContext(), getResources().getString(R.string.moreThanTenAttachment));
            return;
        }
        Intent permissionManager = new Intent(this, PermissionManagerActivity.class);
        permissionManager.putExtra("permissionNames", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionManager.putExtra("message", getResources().getString(R.string.storageAccessRequired));
        startActivityForResult(permissionManager, MEDIA_FILE_PERMISSION_REQUEST_CODE);
    }

    /**
     * Perform the back action.
     */
    @Override
    public void onBackPressed() {
        // super finishes the activity first; the keyboard is then hidden and the exit animation
        // replaced by the slide pair.
        super.onBackPressed();
        Utils.hideKeyboard(this);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Perform the back action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow behaves exactly like the back key, including the keyboard hide and
            // slide animation.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_multi_attachment);

        // Order matters: initializeVariables creates the Target and dialog that initializeParams
        // may use for the background load, and initializeView must assign layMainRoot and the
        // toolbar views before initializeParams writes into them.
        initializeVariables();
        initializeView();
        initializeParams();
    }

    private void initializeView() {
        layMainRoot = (LinearLayout) findViewById(R.id.layMainRoot);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        progress_spinner = (ProgressBar) toolbar.findViewById(R.id.progress_spinner);
        btnAddAttachment = (Button) findViewById(R.id.btnAddAttachment);
        btnSend = (ImageButton) findViewById(R.id.btnSend);
        edtMessage = (EditText) findViewById(R.id.edtMessage);

        lstMultiAttachment = (ListView) findViewById(R.id.lstMultiAttachment);
        // The adapter gets this activity as callback so row clicks come back through
        // callFromAdapter.
        multiAttachmentAdapter = new MultiAttachmentAdapter(AddMultiAttachment.this, multiAttachmentModels);
        lstMultiAttachment.setAdapter(multiAttachmentAdapter);
        multiAttachmentAdapter.setCallback(this);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        btnAddAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAttachmentClick();
            }
        });
        // The standalone button is hidden; adding is driven from the placeholder row in the list
        // instead.
        btnAddAttachment.setVisibility(View.GONE);
        // Must come after the adapter and ListView are assigned, because addItemInList redraws and
        // scrolls them; on the empty list the placeholder goes to index 0 and becomes the last
        // row.
        createDummyRowForAddAttachmentButton();

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendComment();
            }
        });

    }

    /**
     * Creates the add-attachment placeholder row that addItemInList, addAttachmentClick and the
     * upload loop all expect at the end of the list.
     */
    private void createDummyRowForAddAttachmentButton() {
        MultiAttachmentModel multiAttachmentModel = new MultiAttachmentModel();
        multiAttachmentModel.setIsAddAttachmentType(true);
        addItemInList(multiAttachmentModel);
    }

    /**
     * Reads the launching Intent: title, subtitle and background image for display, and url,
     * method, jsonData and lastCardId for the later upload.
     */
    private void initializeParams() {
        // The app name is always overwritten by one of the two branches below; the title extra
        // wins, otherwise the multi-attachment title string is used.
        toolbarTitle.setText(getString(R.string.app_name));
        if (this.getIntent().hasExtra("title")) {
            toolbarTitle.setText(this.getIntent().getStringExtra("title"));
        } else {
            toolbarTitle.setText(getResources().getString(R.string.commentMultiAttachmentTitle));
        }

        // The subtitle view stays in its layout visibility unless a "subTitle" extra is present.
        if (this.getIntent().hasExtra("subTitle")) {
            toolbarSubTitle.setVisibility(View.VISIBLE);
            toolbarSubTitle.setText(this.getIntent().getStringExtra("subTitle"));
        }

        bgImgUrl = getIntent().getStringExtra("bgimgurl");
        if (bgImgUrl != null) {
            checkAndShowBackgroundImage(bgImgUrl);
        } else {
            layMainRoot.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.background5));
        }

        url = getIntent().getStringExtra("url");
        method = getIntent().getStringExtra("method");
        jsonData = getIntent().getStringExtra("jsonData");
        // -1 is the default when the caller passes no card id.
        lastCardId = getIntent().getIntExtra("lastCardId", -1);
    }

    /**
     * Creates the non-cancelable progress dialog, the compressed-image directory path and the
     * Picasso target before any view or Intent data is read.
     */
    private void initializeVariables() {
        transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
        transparentProgressDialog.setCancelable(false);

        compressImagePath = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() +
                File.separator + "images" + File.separator + "luban_disk_cache";

        // Picasso calls these on the main thread, so views can be set directly; a null bitmap or a
        // failed load both fall back to background5.
        backgroundImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (bitmap != null) {
                    layMainRoot.setBackground(new BitmapDrawable(getResources(), bitmap));
                    // Generation runs asynchronously with up to 24 colours; the listener fires
                    // later on the main thread and only then recolours the bars.
                    Palette.from(bitmap).maximumColorCount(24).generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            statusBarColor = -1;
                            toolbarBackGroundColor = -1;
                            toolbarTextColor = -1;
                            // Swatches are tried in a fixed order, dark vibrant, vibrant, light
                            // vibrant, muted, dark muted, light muted, and the first non-null one
                            // supplies both background and title colour.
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

                            // A found swatch gives the status bar a 0.6 and the toolbar a 0.8
                            // variant of its colour via Utils.makeColorDarkLight; with no swatch
                            // at all the theme primary colours are used.
                            if (toolbarBackGroundColor != -1) {
                                statusBarColor = Utils.makeColorDarkLight(toolbarBackGroundColor, 0.6f);
                                toolbarBackGroundColor = Utils.makeColorDarkLight(toolbarBackGroundColor, 0.8f);
                                showActionBarColor(statusBarColor, toolbarBackGroundColor, toolbarTextColor);

                            } else {
                                showActionBarColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark), ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary), -1);
                            }
                        }
                    });
                } else {
                    layMainRoot.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.background5));
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                layMainRoot.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.background5));
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
    }

    /**
     * Builds a generic ACTION_GET_CONTENT for the given MIME type limited to openable items; if a
     * device file-manager pick action resolves, its chooser is used with the generic intent added
     * as an extra choice, otherwise a plain chooser wraps the generic intent.
     */
    public void openFilePickerIntent(String fillType) {
        Intent openIntent = new Intent(Intent.ACTION_GET_CONTENT);
        openIntent.setType(fillType);
        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        openIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // Passed as resolveActivity's flags, so no extra match flags are applied.
        final int myFilemanagerSeries = 0;
        boolean isMyFileExist = false;

        final String intentActionPick = "com.sec.android.app.myfiles.PICK_DATA";
        Intent myFilesIntent = new Intent(intentActionPick);
        myFilesIntent.putExtra("CONTENT_TYPE", fillType);
        myFilesIntent.addCategory(Intent.CATEGORY_DEFAULT);

        PackageManager pm = getPackageManager();
        // A null resolve means no installed app answers that pick action, and only the generic
        // chooser is used.
        if (pm.resolveActivity(myFilesIntent, myFilemanagerSeries) != null) {
            myFilesIntent = Intent.createChooser(myFilesIntent, "Open file");
            // EXTRA_INITIAL_INTENTS lists the generic GET_CONTENT intent alongside the
            // file-manager option in the same chooser.
            myFilesIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{openIntent});
            isMyFileExist = true;
        }

        Intent chooseFile = null;
        if (isMyFileExist) {
            chooseFile = myFilesIntent;
        } else {
            chooseFile = Intent.createChooser(openIntent, "Open file");
        }

        // If no activity can take the chooser, a toast is shown instead of crashing.
        try {
            startActivityForResult(chooseFile, REQUEST_FOR_FILE_OPEN);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.noSuitableFileManagerWasFound),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // Call Back method  to get the Message form other Activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two request codes are handled; any exception in either path is logged by the outer catch
        // and the activity stays as it was.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == MEDIA_FILE_PERMISSION_REQUEST_CODE) {
                try {
                    // The picker opens for any MIME type only when the permission screen returned
                    // result true; a missing extra reads as false and nothing happens.
                    if (data.getBooleanExtra("result", false)) {
                        openFilePickerIntent("*/*");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (requestCode == REQUEST_FOR_FILE_OPEN) {
                // If the file selection was successful
                if (resultCode == RESULT_OK) {
                    // Get the URI of the selected file
                    final Uri uri = data.getData();
                    if (uri == null)
                        return;

                    try {
                        Utils.getFilePathFromUri(getApplicationContext(), uri);
                        String filename = Utils.getFileNameFromUri(getApplicationContext(), uri);
                        String fileMimeType = Utils.getFileMimeType(getApplicationContext(), uri);
                        Utils.getFileSize(getApplicationContext(), uri);
                        String fileExt = Utils.getExtensionFromFileName(filename);

                        String uriString = uri.toString();
                        String realPath = null;
                        if (uriString.toLowerCase().startsWith("file://")) {
                            realPath = new File(URI.create(uriString)).getAbsolutePath();

                        } else {
                            if (Build.VERSION.SDK_INT < 19) {
                                realPath = RealPathUtil.getRealPathFromURI_API11to18(this, uri);
                            } else {
                                realPath = RealPathUtil.getRealPathFromURI_API19(this, uri);
                            }
                        }

                        // A null path stops images here; a non-image with a null path goes on but
                        // is rejected with the same toast in the non-image branch below.
                        if (realPath == null) {
                            if (Utils.isImageFile(fileExt, true)) {
                                Utils.showToast(getApplicationContext(),
                                        getResources().getString(R.string.notSupportedAndPleaseTryAgain));
                                return;
                            }
                        }

                        // Duplicates are matched on the original picked path, so the same source
                        // file is refused even after an earlier copy was compressed to a different
                        // local path.
                        if (checkDuplicate(realPath)) {
                            Utils.showToast(getApplicationContext(),
                                    getResources().getString(R.string.selectedFileAlreadyInList));
                            return;
                        }

                        // When a path is known its last segment replaces the provider's display
                        // name, and the path supplies the extension if the Uri gave none.
                        if (realPath != null) {
                            filename = realPath.substring(realPath.lastIndexOf('/') + 1);

                            if (fileExt == null) {
                                fileExt = Utils.getExtensionFromFileName(realPath);
                            }
                        }

                        // Names without a dot get the extension appended; for example "report"
                        // with extension "pdf" becomes "report.pdf".
                        if (!filename.contains(".") && fileExt != null) {
                            filename = filename.concat(".").concat(fileExt);
                        }

                        // Three outcomes: an image with compression on opens the size dialog, an
                        // image with compression off is added as picked, and any other file is
                        // added as picked with its path-derived name.
                        if (realPath != null && Utils.isImageFile(realPath, false)) {
                            if (compress) {
                                // The target size is stored as a string preference
                                // "mediaImageSize" in kilobytes; an unparsable value is reset to
                                // "200" and read again.
                                final SharedPreferences imageSizeSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                                int currImageSizeInKb = 0;
                                try {
                                    currImageSizeInKb = Integer.parseInt(imageSizeSharedPreferences.getString("mediaImageSize", "200"));
                                } catch (Exception ex) {
                                    SharedPreferences.Editor editor = imageSizeSharedPreferences.edit();
                                    editor.putString("mediaImageSize", "200");
                                    editor.commit();
                                    currImageSizeInKb = Integer.parseInt(imageSizeSharedPreferences.getString("mediaImageSize", "200"));
                                }

                                // Each entry maps "key" to the kilobyte value and "label" to the
                                // display text, taken pairwise from the two resource arrays, so
                                // the arrays must be the same length.
                                final List<HashMap<String, String>> fullStickerList = new ArrayList<>();
                                HashMap<String, String> item;
                                String[] labels = getResources().getStringArray(R.array.media_image_size_list_preference);
                                String[] values = getResources().getStringArray(R.array.media_image_size_values_list_preference);
                                int selectedPos = -1;
                                for (int i = 0; i < labels.length; i++) {
                                    item = new HashMap<String, String>();
                                    item.put("key", values[i]);
                                    item.put("label", labels[i]);
                                    fullStickerList.add(item);
                                    // Preselects the row whose value equals the stored size; if
                                    // none matches selectedPos stays -1 and no row starts checked.
                                    if (currImageSizeInKb == Integer.parseInt(values[i]))
                                        selectedPos = i;
                                }

                                // "Original" is appended last and means the picked file is
                                // attached without compression.
                                item = new HashMap<String, String>();
                                item.put("key", "Original");
                                item.put("label", "Original");
                                fullStickerList.add(item);


                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(getResources().getString(R.string.selectImageFile));
                                String[] items = new String[fullStickerList.size()];
                                for (int i = 0; i < fullStickerList.size(); i++) {
                                    items[i] = fullStickerList.get(i).get("label").toString();
                                }
                                // The click listener is empty because the choice is read from the
                                // dialog's ListView when Proceed is pressed.
                                builder.setSingleChoiceItems(items, selectedPos, new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });

                                // Not cancelable, so the dialog only closes through Proceed or
                                // Cancel.
                                builder.setCancelable(false);
                                // A final copy is needed for the anonymous listener to capture the
                                // path.
                                final String finalRealPath = realPath;
                                builder.setPositiveButton(getResources().getString(R.string.proceed), new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                final ListView lv = ((AlertDialog) arg0).getListView();
                                                // With no row checked, Proceed just closes the
                                                // dialog and adds nothing.
                                                if (lv.getCheckedItemPosition() < 0) {
                                                    return;
                                                }
                                                // A numeric key is parsed to kilobytes, for example
                                                // "200" becomes 200, and handed to
                                                // compressSingleImage; "Original" adds the picked
                                                // file with its own path as both local and original
                                                // path.
                                                if (!fullStickerList.get(lv.getCheckedItemPosition()).get("key").equalsIgnoreCase("Original")) {
                                                    compressSingleImage(
                                                            finalRealPath,
                                                            Integer.parseInt(fullStickerList.get(lv.getCheckedItemPosition()).get("key").toString()));
                                                } else {
                                                    try {
                                                        MultiAttachmentModel multiAttachmentModel = new MultiAttachmentModel();
                                                        multiAttachmentModel.setMedia_ext(Utils.getExtensionFromFileName(finalRealPath));
                                                        multiAttachmentModel.setMedia_name(Utils.getFileNameFromUri(getApplicationContext(), uri));
                                                        multiAttachmentModel.setMedia_size(Formatter.formatFileSize(AddMultiAttachment.this, Utils.getFileSize(getApplicationContext(), uri)));
                                                        multiAttachmentModel.setMedia_type(Utils.getFileMimeType(getApplicationContext(), uri));
                                                        multiAttachmentModel.setImageFile(true);
                                                        multiAttachmentModel.setMedia_compressed(true);
                                                        multiAttachmentModel.setMedia_local_path(finalRealPath);
                                                        multiAttachmentModel.setIsAddAttachmentType(false);
                                                        multiAttachmentModel.setMedia_original_path(finalRealPath);
                                                        addItemInList(multiAttachmentModel);
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                // Cancel closes the dialog and the file is not attached.
                                builder.setNegativeButton(getResources().getString(R.string.button_cancel), new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                            }
                                        });
                                builder.show();
                            } else {
                                // Compression disabled: the picked image is attached as-is and
                                // flagged media_compressed false.
                                MultiAttachmentModel multiAttachmentModel = new MultiAttachmentModel();
                                multiAttachmentModel.setMedia_ext(Utils.getExtensionFromFileName(realPath));
                                multiAttachmentModel.setMedia_name(Utils.getFileNameFromUri(getApplicationContext(), uri));
                                multiAttachmentModel.setMedia_size(Formatter.formatFileSize(AddMultiAttachment.this, Utils.getFileSize(getApplicationContext(), uri)));
                                multiAttachmentModel.setMedia_type(Utils.getFileMimeType(getApplicationContext(), uri));
                                multiAttachmentModel.setImageFile(true);
                                multiAttachmentModel.setMedia_compressed(false);
                                multiAttachmentModel.setMedia_local_path(realPath);
                                multiAttachmentModel.setIsAddAttachmentType(false);
                                multiAttachmentModel.setMedia_original_path(realPath);
                                addItemInList(multiAttachmentModel);
                            }
                        } else {
                            // Non-image files need a real path because their size is read from the
                            // file and their bytes are later read from that path.
                            if (realPath == null) {
                                Utils.showToast(getApplicationContext(),
                                        getResources().getString(R.string.notSupportedAndPleaseTryAgain));
                                return;
                            }
                            MultiAttachmentModel multiAttachmentModel = new MultiAttachmentModel();
                            multiAttachmentModel.setMedia_ext(fileExt);
                            multiAttachmentModel.setMedia_name(filename);
                            File file = new File(realPath);
                            // Formatter.formatFileSize turns the byte count into a short
                            // human-readable string, which is what gets sent as media_size.
                            multiAttachmentModel.setMedia_size(Formatter.formatFileSize(AddMultiAttachment.this, file.length()));
                            multiAttachmentModel.setMedia_type(fileMimeType);
                            multiAttachmentModel.setImageFile(false);
                            multiAttachmentModel.setMedia_compressed(false);
                            multiAttachmentModel.setMedia_local_path(realPath);
                            multiAttachmentModel.setIsAddAttachmentType(false);
                            multiAttachmentModel.setMedia_original_path(realPath);
                            addItemInList(multiAttachmentModel);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Utils.showToast(getApplicationContext(), null);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Files larger than the limit in bytes are compressed through Luban with max size
     * currImageSizeInKb and max 600 by 800 dimensions; smaller files are attached unchanged.
     * Example: a 200 KB limit is 204800 bytes, so a 350000-byte photo is compressed and a
     * 150000-byte one is added directly.
     */
    private void compressSingleImage(final String finalRealPath, int currImageSizeInKb) {
        try {
            if (new File(finalRealPath).length() > (currImageSizeInKb * 1024)) {
                Luban.get(this)
                        .load(new File(finalRealPath))
                        .setMaxSize(currImageSizeInKb)
                        .setMaxWidth(600)
                        .setMaxHeight(800)
                        .putGear(4)
                        .asObservable()
                        .doOnRequest(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                // Logs the size before compression when the observable is first
                                // requested.
                                Log.e("TwigMe", "File size before compress=" +
                                        Formatter.formatFileSize(AddMultiAttachment.this, new File(finalRealPath).length()));
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<File>() {
                            @Override
                            public void call(File file) {
                                Log.e("TwigMe", "File size after compress=" +
                                        Formatter.formatFileSize(AddMultiAttachment.this, file.length()));
                                Log.e("TwigMe", "Cached compressed File path after compress=" +
                                        file.getAbsolutePath());
                                // The compressed file becomes the local path to upload while the
                                // picked path stays as original path, which keeps checkDuplicate
                                // matching the source file.
                                if (file.exists()) {
                                    try {
                                        MultiAttachmentModel multiAttachmentModel = new MultiAttachmentModel();
                                        multiAttachmentModel.setMedia_ext(Utils.getFileExtensionFromUrl(file.getAbsolutePath()));
                                        multiAttachmentModel.setMedia_name(file.getName());
                                        multiAttachmentModel.setMedia_size(Formatter.formatFileSize(AddMultiAttachment.this, file.length()));
                                        multiAttachmentModel.setMedia_type(Utils.getMimeType(getApplicationContext(), Uri.fromFile(file)));
                                        multiAttachmentModel.setImageFile(true);
                                        multiAttachmentModel.setMedia_compressed(true);
                                        multiAttachmentModel.setMedia_local_path(file.getAbsolutePath());
                                        multiAttachmentModel.setIsAddAttachmentType(false);
                                        multiAttachmentModel.setMedia_original_path(finalRealPath);
                                        addItemInList(multiAttachmentModel);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Any compression error is logged and reported with the generic
                                // not-supported toast; nothing is added.
                                throwable.printStackTrace();
                                Utils.showToast(getApplicationContext(),
                                        getResources().getString(R.string.notSupportedAndPleaseTryAgain));
                            }
                        });
            } else {
                // Already small enough: the picked file itself is used as the local path, with no
                // copy made.
                Log.e("TwigMe", "File already in compressed format=" +
                        Formatter.formatFileSize(this, new File(finalRealPath).length()));
                File file = new File(finalRealPath);
                MultiAttachmentModel multiAttachmentModel = new MultiAttachmentModel();
                multiAttachmentModel.setMedia_ext(Utils.getFileExtensionFromUrl(file.getAbsolutePath()));
                multiAttachmentModel.setMedia_name(file.getName());
                multiAttachmentModel.setMedia_size(Formatter.formatFileSize(AddMultiAttachment.this, file.length()));
                multiAttachmentModel.setMedia_type(Utils.getMimeType(getApplicationContext(), Uri.fromFile(file)));
                multiAttachmentModel.setImageFile(true);
                multiAttachmentModel.setMedia_compressed(true);
                multiAttachmentModel.setMedia_local_path(finalRealPath);
                multiAttachmentModel.setIsAddAttachmentType(false);
                multiAttachmentModel.setMedia_original_path(finalRealPath);
                addItemInList(multiAttachmentModel);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Linear scan skipping the placeholder row and rows without an original path; a null filePath
     * never matches because equals(null) is false.
     */
    private boolean checkDuplicate(String filePath) {
        for (int i = 0; i < multiAttachmentModels.size(); i++) {
            if (!multiAttachmentModels.get(i).getIsAddAttachmentType() &&
                    multiAttachmentModels.get(i).getMedia_original_path() != null &&
                    multiAttachmentModels.get(i).getMedia_original_path().equals(filePath)) {
                return true;
            }
        }
        return false;
    }

    // New items go before the trailing "add attachment" row
    private void addItemInList(MultiAttachmentModel multiAttachmentModel) {
        // Example: with [A, placeholder] the new item goes to index 1, giving [A, B, placeholder];
        // an empty list takes the item at 0, which is how the placeholder first enters. The scroll
        // then brings the last row, the placeholder, into view.
        if (multiAttachmentModels.size() != 0) {
            multiAttachmentModels.add(multiAttachmentModels.size() - 1, multiAttachmentModel);
        } else {
            multiAttachmentModels.add(0, multiAttachmentModel);
        }
        multiAttachmentAdapter.notifyDataSetChanged();
        lstMultiAttachment.smoothScrollToPosition(multiAttachmentModels.size() - 1);
    }

    int numAttachmentsUpload = 0;

    /**
     * A message is required, checked after trimming, so "   " is refused with a toast and focus;
     * attachments are optional and the media array may be empty.
     */
    private void sendComment() {
        if (edtMessage.getText().toString().trim().length() == 0) {
            Utils.showToast(getApplicationContext(), getResources().getString(R.string.typeMessage));
            edtMessage.requestFocus();
            return;
        }

        createAndUploadAttachments();
    }

    /**
     * Starts from the caller's jsonData when given, so its other fields are kept while Text,
     * cardid and media are set or overwritten, then posts the whole body through TwigmeAPI.fetch.
     */
    private void createAndUploadAttachments() {
        try {
            JSONObject jsonObject;

            if (jsonData == null) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(jsonData);
            }

            jsonObject.put("Text", edtMessage.getText().toString().trim());
            jsonObject.put("cardid", lastCardId);
            final JSONArray MediaList = new JSONArray();

            // The last row is the "add attachment" button and is skipped
            for (int i = 0; i < multiAttachmentModels.size() - 1; i++) {
                MultiAttachmentModel multiAttachmentModel = multiAttachmentModels.get(i);
                JSONObject mediaObject = new JSONObject();
                mediaObject.put("media_type", multiAttachmentModel.getMedia_type());
                mediaObject.put("media_ext", multiAttachmentModel.getMedia_ext());
                mediaObject.put("media_size", multiAttachmentModel.getMedia_size());
                // Each file is read fully into memory and Base64-encoded with DEFAULT flags, which
                // wrap lines; a read failure throws to the catch below before the progress dialog
                // is shown, so no dialog is left open.
                mediaObject.put("media", Base64.encodeToString(FileUtils.readFileToByteArray(new File(multiAttachmentModel.getMedia_local_path())), Base64.DEFAULT));
                mediaObject.put("media_name", multiAttachmentModel.getMedia_name());
                mediaObject.put("media_compressed", multiAttachmentModel.getMedia_compressed());
                MediaList.put(mediaObject);
            }
            jsonObject.put("media", MediaList);

            // Shown only once the body is fully built; both API callbacks hide it again.
            showScanProgressDialog(true);

            TwigmeAPI.fetch(getApplicationContext(), url, method, jsonObject.toString(), false, new TwigmeAPI.IAPICallback() {
                @Override
                public void success(TwigmeAPI.CallResult callResult) {
                    // On success the text is cleared and the activity finishes, returning the
                    // response text to the caller.
                    showScanProgressDialog(false);
                    edtMessage.setText("");
                    finishActivity(callResult.getResponseText());
                }

                @Override
                public void failure(TwigmeAPI.CallResult callResult) {
                    // On failure the activity stays open with the message and attachments intact,
                    // so the user can send again.
                    showScanProgressDialog(false);
                    Utils.showToast(getApplicationContext(), "" + callResult.getFailureMessage());
                    Log.e("TwigMe", "" + callResult.getFailureMessage());
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.showToast(getApplicationContext(), "" + ex.getMessage());
        }
    }

    /**
     * The caller receives RESULT_OK with the server response under the "result" extra.
     */
    public void finishActivity(String result) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", result);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Both show and dismiss go through this synchronized method on the single shared dialog.
     */
    public synchronized void showScanProgressDialog(final boolean show) {
        if (show) {
            transparentProgressDialog.show();
        } else {
            transparentProgressDialog.dismiss();
        }
    }


    /**
     * Shows or hides the progress dialog.
     *
     * @param show true -> Show the dialog, false - Hide the dialog
     */
    public synchronized void showScanProgress(final boolean show) {
        // Same behaviour as showScanProgressDialog under another name.
        showScanProgressDialog(show);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Delete app cached images.
        new DeleteAppTempCachedBusinessImages().execute(compressImagePath, String.valueOf(0));

        // Dismissing here keeps the dialog's window from outliving the destroyed activity.
        if (transparentProgressDialog != null)
            transparentProgressDialog.dismiss();
    }

    /**
     * params[0] is the directory to clear and params[1] the file-count threshold as a decimal
     * string, which is parsed before deleteDirectory runs.
     */
    public class DeleteAppTempCachedBusinessImages extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(
                String... params
        ) {
            String directoryPath = params[0];
            String numberOfFile = params[1];
            deleteDirectory(new File(directoryPath), Integer.parseInt(numberOfFile));
            return null;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String unused) {
        }
    }

    /**
     * Recursively deletes a directory's contents only when it holds more than numberOfFile
     * entries, then tries to delete the directory itself and returns that result. Example:
     * threshold 3 with two files deletes nothing and returns false since the directory is not
     * empty; a missing directory also returns false.
     */
    public static boolean deleteDirectory(File dir, int numberOfFile) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) {
                // The directory could not be listed
                return true;
            }
            if (files.length > numberOfFile) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i], numberOfFile);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return (dir.delete());
    }

    /**
     * Downloads the background image into the local cache and shows it.
     */
    public class DownloadBusinessBackgroundImageForCache extends AsyncTask<String, String, String> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes background writes
         * visible to onPostExecute.
         */
        boolean success = false;

        String downloaded_img_local_path;
        Activity parentActivity;
        String download_img_remote_path;

        public DownloadBusinessBackgroundImageForCache(
                Activity activity
        ) {
            parentActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(
                String... f_url
        ) {
            {
                int count;
                // The single parameter is the remote image URL; it is also used as a fallback in
                // onPostExecute.
                download_img_remote_path = f_url[0];
                HttpURLConnection conection = null;
                InputStream input = null;
                OutputStream output = null;
                try {
                    URL url = new URL(download_img_remote_path);
                    conection = (HttpURLConnection) url.openConnection();
                    // Only the connect timeout is set, at 30 seconds; the bytes themselves are
                    // read from url.openStream() through an 8192-byte buffer.
                    conection.setConnectTimeout(30000);
                    conection.connect();
                    conection.getContentLength();

                    // download the file
                    input = new BufferedInputStream(url.openStream(),
                            8192);

                    File storage = Environment.getExternalStorageDirectory();
                    String packName = getApplicationContext().getPackageName();
                    // This cache path must match the one checkAndShowBackgroundImage checks, or
                    // cached images will never be found.
                    File newFile = new File(storage.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + packName + File.separator + "files" + File.separator + "images" + File.separator + "BusinessBackgroundImageTemp");
                    // mkdirs also returns false when the directory already exists, so a false
                    // result is only logged.
                    boolean dirCreated = newFile.mkdirs();
                    if (!dirCreated) {
                        Log.i("TwigMe", "Unable to create directory. Either it exists or no SD card or no permissions.");
                    }
                    // The cache file is named after the URL's last path segment, for example
                    // ".../images/bg.jpg" gives "bg.jpg"; two URLs ending in the same name share
                    // one cache file.
                    String filename = FilenameUtils.getName(download_img_remote_path);

                    File destinationImageFile = new File(newFile, filename);
                    // Output stream to write file
                    output = new FileOutputStream(destinationImageFile);

                    byte data[] = new byte[1024];

                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((count = input.read(data)) != -1) {
                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();

                    // The path and success flag are set only after the full copy; any exception on
                    // the way leaves success false.
                    downloaded_img_local_path = destinationImageFile.getAbsolutePath();
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                } finally {
                    // The finally block closes both streams again quietly and disconnects,
                    // covering the exception path where the explicit closes were skipped.
                    IOUtils.closeQuietly(output);
                    IOUtils.closeQuietly(input);
                    if (conection != null) {
                        conection.disconnect();
                    }
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(String unused) {
            // Runs on the main thread: a successful download is shown from the local file,
            // otherwise Picasso fetches the URL directly so the background still appears.
            if (success) {
                Uri uri = Uri.fromFile(new File(downloaded_img_local_path));
                Picasso.with(getApplicationContext()).load(uri).into(backgroundImageTarget);
            } else {
                Picasso.with(getApplicationContext()).load(download_img_remote_path).into(backgroundImageTarget);
            }
        }
    }

    /**
     * Shows the background image from the local cache, downloading it into the cache first when possible.
     */
    private void checkAndShowBackgroundImage(String url) {
        // Three cases: a cached file is loaded locally, a missing file is downloaded into the
        // cache when storage write permission is granted, and without that permission Picasso
        // loads the URL directly without writing the cache.
        String fileName = FilenameUtils.getName(url);
        final File storage = Environment.getExternalStorageDirectory();
        String packName = getApplicationContext().getPackageName();
        final File file = new File(storage.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + packName + File.separator + "files" + File.separator + "images" + File.separator + "BusinessBackgroundImageTemp" + File.separator + fileName);
        if (file.exists()) {

            Uri uri = Uri.fromFile(new File(file.getAbsolutePath()));
            Picasso.with(getApplicationContext()).load(uri).into(backgroundImageTarget);
        } else {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new DownloadBusinessBackgroundImageForCache(AddMultiAttachment.this).execute(url);
            } else {
                Picasso.with(getApplicationContext()).load(url).into(backgroundImageTarget);
            }
        }
    }

    /**
     * Looks the toolbar up again, paints its background, and sets title and subtitle text to
     * white; the status bar is only coloured from API 21 where that call exists.
     */
    public void showActionBarColor(int statusBarColor, int toolBarBackGroundColor, int toolBarTextColor) {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(toolBarBackGroundColor);
        toolbarTitle.setTextColor(Color.WHITE);
        toolbarSubTitle.setTextColor(Color.WHITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColor(statusBarColor);
        }
    }

    @TargetApi(21)
    public void setStatusBarColor(int statusBarColor) {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and FLAG_TRANSLUCENT_STATUS cleared, or
        // setStatusBarColor has no visible effect.
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(statusBarColor);
    }
}
