/*
 * Builds a fillable form screen from a JSON form definition passed in the launching Intent, then
 * sends the user's answers back to a URL taken from the same Intent. initForm runs the setup in
 * order: initParams parses the "jsondata" extra into jsonObject, initToolbar sets up the toolbar
 * and context bar, and editSectionTitle creates one section and calls initElements, which turns
 * each element definition into a controller through addInputWidget. The elements list and
 * elementIndex record each widget label in creation order, and prepareFormJson uses them to look
 * each controller up again and rebuild jsonObject's "Elements" from the current values. saveForm
 * posts that JSON and finishActivity returns the response to the caller. Upload fields go through
 * openFilePickerIntent, an optional crop in performCrop, and onActivityResult, which hands the
 * chosen file to the upload controller recorded in currUploadController.
 */
package me.twig.twigme.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.soundcloud.android.crop.Crop;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.form.FormController;
import me.twig.form.FormElementController;
import me.twig.form.FormWithAppCompatActivity;
import me.twig.form.controllers.AdminListController;
import me.twig.form.controllers.AutoCompleteController;
import me.twig.form.controllers.CheckBoxController;
import me.twig.form.controllers.DatePickerController;
import me.twig.form.controllers.EditDeleteButtonController;
import me.twig.form.controllers.EditTextController;
import me.twig.form.controllers.FormSectionController;
import me.twig.form.controllers.RadioButtonController;
import me.twig.form.controllers.RatingBarController;
import me.twig.form.controllers.SelectionController;
import me.twig.form.controllers.TimePickerController;
import me.twig.form.controllers.UploadController;
import me.twig.form.controllers.WorkSheetController;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.ContextModel;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitFormActivity extends FormWithAppCompatActivity
{
    /**
     * Target URL from the "url" extra. saveForm sends to a local copy of it, so the field itself
     * never changes.
     */
    String actionUrl;
    /**
     * Request method from the "method" extra, passed unchanged to TwigmeAPI.fetch.
     */
    String actionMethod;
    /**
     * Raw form definition from the "jsondata" extra. initParams parses it into jsonObject, and
     * that parsed object is what every later step reads.
     */
    String actionData;
    /**
     * Context data from the "CONTEXT_DATA" extra. initToolbar shows the context bar only when this
     * is non-null and not blank.
     */
    String curr_context_data;
    /**
     * Background image URL from the "background_url" extra. When it is null, no background is
     * loaded and the toolbar keeps its theme colours.
     */
    String backGroundImage;
    Button btnSubmit;
    /**
     * Progress item from the options menu. It is assigned only in onCreateOptionsMenu, so
     * showHideProgressBar must not be called before the menu exists.
     */
    MenuItem miActionProgressItem;
    /**
     * Labels in creation order. Index 0 holds the form title added by editSectionTitle, and each
     * later index holds the label of a widget added by addInputWidget. prepareFormJson looks
     * controllers up by these labels.
     */
    ArrayList<String> elements = new ArrayList<>();
    /**
     * Next free position in elements. Every add uses elementIndex++ as its position, so this
     * always equals elements.size().
     */
    int elementIndex = 0;
    /**
     * Section header JSON built by editSectionTitle from the last SECTION entry among the
     * top-level elements. prepareFormJson attaches the serialized fields to it as its "Elements".
     */
    JSONObject sectionJsonObject = null;
    /**
     * Serialized field objects. prepareFormJson replaces this array on every call, so repeated
     * submits do not pile up duplicates.
     */
    JSONArray jsonArrayElements;
    /**
     * One-entry array holding sectionJsonObject. prepareFormJson rebuilds it on every call and
     * stores it as jsonObject's "Elements".
     */
    JSONArray jsonArraySections;
    /**
     * Parsed form definition. Its "FormTitle" and "Elements" drive the screen, prepareFormJson
     * overwrites "Elements" with the filled-in section, and saveForm sends the whole object as the
     * request body.
     */
    JSONObject jsonObject;
    /**
     * When true, finishActivity puts the raw response text in the result Intent as well as the
     * refresh flag.
     */
    boolean isSubmitAndFetch = false;
    /**
     * Section that addInputWidget adds controllers to, and the scope of its duplicate-label check.
     */
    FormSectionController currentSection;
    /**
     * Kept in a field so the Picasso target stays reachable while images load, because Picasso
     * does not hold a strong reference to a Target.
     */
    Target backgroundImageTarget;
    /**
     * Type codes for the switch in addInputWidget. initElements maps each ElementType string to
     * one of these, and never passes SECTION_ATTRIBUTES.
     */
    final int SECTION_ATTRIBUTES = 1;
    final int EDIT_TEXT_ATTRIBUTES = 2;
    final int CHECK_BOX_ATTRIBUTES = 3;
    final int RADIO_GROUP_ATTRIBUTES = 4;
    final int SPINNER_ATTRIBUTES = 5;
    final int DATE_PICKER_ATTRIBUTES = 6;
    final int TIME_PICKER_ATTRIBUTES = 7;
    final int RATING_BAR_ATTRIBUTES = 8;
    final int WORK_SHEET_ATTRIBUTES = 9;
    final int AUTO_COMPLETE_ATTRIBUTES = 10;
    final int ADMIN_LIST_ATTRIBUTES = 11;
    final int UPLOAD_ATTRIBUTES = 12;
    /**
     * Request code for the crop step. performCrop starts the cropper with the literal 2, so its
     * result reaches the PIC_CROP case in onActivityResult. It shares the value 2 with
     * EDIT_TEXT_ATTRIBUTES, but the two are used in unrelated places.
     */
    final int PIC_CROP = 2;
    /**
     * File URI that the camera apps are told to write to (EXTRA_OUTPUT). It is set in
     * openFilePickerIntent and read by performCrop as the crop source, so a crop only makes sense
     * after the picker has been opened.
     */
    private Uri outputFileUri;
    /**
     * Shows or hides the toolbar progress item. It needs onCreateOptionsMenu to have run first.
     */
    public void showHideProgressBar(boolean show)
    {
        if(show==true)
        {
            miActionProgressItem.setVisible(true);
        }

        else
        {
            miActionProgressItem.setVisible(false);
        }
    }


    /**
     * Blocking progress dialog shown while the form is submitted. It is created at the end of
     * initForm and made non-cancelable, so the user cannot dismiss it while a request is in
     * flight.
     */
    private TransparentProgressDialog transparentProgressDialog;


    /**
     * Screen setup. The order matters: initParams must fill jsonObject and curr_context_data
     * before initToolbar and editSectionTitle read them, and backgroundImageTarget must exist
     * before any Picasso load into it.
     */
    @Override
    protected void initForm() {


        btnSubmit=(Button) findViewById(R.id.btnSubmit);
        // The floating actions menu from the layout is not used on this screen and is hidden when
        // present.
        FloatingActionsMenu famMenu = (FloatingActionsMenu) findViewById(R.id.fam);

        if (famMenu != null)
        {
            famMenu.setVisibility(View.GONE);
        }




        // Starts PermissionManagerActivity for storage access right away. Its result comes back
        // under the same request code the upload button uses, and onActivityResult only logs it.
        askPermissions();
        initParams();
        initToolbar();



        // Builds the section, the toolbar title and all widgets from jsonObject. This is the step
        // that fills elements and elementIndex.
        editSectionTitle();

        // Picasso target that only derives colours from the loaded image: the bitmap is sampled
        // for a palette and never displayed here.
        backgroundImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // Palette generation runs asynchronously with at most 24 colours. The toolbar is
                // recoloured only when onGenerated fires.
                Palette.from(bitmap)
                        .maximumColorCount(24)
                        .generate(new Palette.PaletteAsyncListener()
                        {
                            @Override
                            public void onGenerated(Palette palette)
                            {
                                // Swatches are tried in this order: dark vibrant, vibrant, light
                                // vibrant, muted, dark muted, light muted. The first non-null one
                                // supplies statusBarColor, and -1 marks that none was found.
                                int statusBarColor=0;
                                int actionBarColor=0;
                                int actionBarTextColor=0;

                                if (palette.getDarkVibrantSwatch() != null)
                                {
                                    statusBarColor = palette.getDarkVibrantSwatch().getRgb();
                                    actionBarTextColor=palette.getDarkVibrantSwatch().getTitleTextColor();

                                }

                                else if (palette.getVibrantSwatch() != null)
                                {
                                    statusBarColor = palette.getVibrantSwatch().getRgb();
                                    actionBarTextColor=palette.getVibrantSwatch().getTitleTextColor();

                                }

                                else if (palette.getLightVibrantSwatch() != null)
                                {
                                    statusBarColor = palette.getLightVibrantSwatch().getRgb();
                                    actionBarTextColor=palette.getLightVibrantSwatch().getTitleTextColor();

                                }

                                else if (palette.getMutedSwatch() != null)
                                {
                                    statusBarColor = palette.getMutedSwatch().getRgb();
                                    actionBarTextColor=palette.getMutedSwatch().getTitleTextColor();

                                }

                                else if (palette.getDarkMutedSwatch() != null)
                                {
                                    statusBarColor = palette.getDarkMutedSwatch().getRgb();
                                    actionBarTextColor=palette.getDarkMutedSwatch().getTitleTextColor();

                                }

                                else if (palette.getLightMutedSwatch() != null)
                                {
                                    statusBarColor = palette.getLightMutedSwatch().getRgb();
                                    actionBarTextColor=palette.getLightMutedSwatch().getTitleTextColor();

                                }

                                else
                                {
                                    statusBarColor=-1;
                                }


                                if(statusBarColor!=-1)
                                {
                                    // The status bar gets the 0.6 variant and the toolbar the 0.8
                                    // variant of the swatch colour, both computed by
                                    // Utils.makeColorDarkLight from the same base.
                                    int darkStatusColor = Utils.makeColorDarkLight(statusBarColor, 0.6f);
                                    actionBarColor = Utils.makeColorDarkLight(statusBarColor, 0.8f);
                                    showActionBarColor(darkStatusColor, actionBarColor, -1);
                                }

                                else
                                {
                                    // With no usable swatch, the theme's primary colours are used
                                    // instead.
                                    actionBarColor = ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark);
                                    statusBarColor = ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary);
                                    showActionBarColor(actionBarColor, statusBarColor, -1);
                                }
                            }
                        });
            }

            // A failed load is only logged, and the toolbar keeps whatever colours it already has.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

                Log.e("TwigMe","In create form background image not loaded");

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // Two requests go to the same target: checkAndShowBackgroundImage loads a local copy when
        // one exists and the URL otherwise, and the following call loads the URL again.
        if (backGroundImage != null)
        {
            checkAndShowBackgroundImage(backGroundImage);
            Picasso.with(getApplicationContext())
                    .load(backGroundImage)
                    .into(backgroundImageTarget);
        }

        // Submit path: clear old errors, validate through the form controller, then serialize and
        // send. prepareFormJson returns false when the JSON is ready, so saveForm runs only in
        // that case.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getFormController().resetValidationErrors();

                if (getFormController().isValidInput()) {
                   // A true return means prepareFormJson has already shown a toast, for a JSON
                   // error or a required admin-list or auto-complete field without a value, and
                   // nothing is sent.
                   if(prepareFormJson()==false)
                   {
                       saveForm();
                   }
                } else {

                    getFormController().showValidationErrors();

                }

            }
        });


        // The dialog is created last, so showScanProgressDialog must not be called while initForm
        // is still running.
        transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
        transparentProgressDialog.setCancelable(false);
    }

   /**
    * Synchronized on the activity, so show and dismiss calls from different callers do not
    * interleave.
    */
   synchronized public void showScanProgressDialog(boolean show)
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
     * Forwards to showScanProgressDialog under the same lock.
     */
    synchronized public void showScanProgress(boolean show)
    {

            this.showScanProgressDialog(show);

    }


    /**
     * Sends the permission list, a message string and a file type to PermissionManagerActivity,
     * which handles the request itself. Its outcome arrives in onActivityResult under the
     * file-pick permission code.
     */
    private void askPermissions()
    {
        // String arry of permissions need by Application
        String[] permissionsNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        Intent i=new Intent(this, PermissionManagerActivity.class);
        i.putExtra("permissionNames",permissionsNeeded);
        i.putExtra("message",getApplicationContext().getResources().getString(R.string.storageAccessRequired));
        i.putExtra("type", "file/*");
        startActivityForResult(i, Constants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FILE_PICK);
    }


    /**
     * Handles three request codes: the file or camera chooser, the cropper, and the permission
     * screen. Any exception, including ActivityNotFoundException, is caught and printed so a bad
     * result cannot crash the form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try
        {
            switch (requestCode)
            {
                // A picked file arrives as a content URI in data. A camera capture writes to
                // outputFileUri instead and usually returns no data URI, so that case goes to
                // performCrop and picked files skip cropping.
                case Constants.REQUEST_RESULT_FILE_PICK: // file picker / camera chooser
                    if(resultCode == RESULT_OK)
                    {

                        Uri uri=null;
                        if(data!=null)
                        {
                            uri=data.getData();
                        }
                        if(data == null || data.getData() == null)
                        {
                            performCrop();
                            break;
                        }
                        if(uri!=null)
                        {
                            try {
                                if (currUploadController != null)
                                {
                                    // currUploadController is set by the upload button just before
                                    // the chooser opens. If it is null, the picked URI is ignored.
                                    currUploadController.processUpload(uri);
                                }
                            }

                            catch (Exception e)
                            {
                                e.printStackTrace();
                                Utils.showToast(getApplicationContext(), null);
                            }
                        }

                        else
                        {
                            Utils.showToast(getApplicationContext(), null);
                        }
                    }

                    break;



                // Rebuilds the exact path that performCrop wrote to. The folder names and
                // "temporary_holder.jpg" must stay the same in both methods, or the upload would
                // read a different file.
                case PIC_CROP:
                        // Only RESULT_OK counts as success here, so an error result code from
                        // the cropper does not lead to an upload.
                        if(resultCode==RESULT_OK)
                        {

                            String mediaPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constants.APP_NAME;
                            mediaPath = mediaPath.concat(File.separator + "Media");
                            File mediaFolder = new File(mediaPath);
                            if (!mediaFolder.exists())
                            {
                                // Creates the folders again in case they were removed while the
                                // cropper was running. Each mkdir makes a single level only.
                                mediaFolder.mkdir();
                            }

                            String imagesFolderPath = mediaPath.concat(File.separator + Constants.TWIGME_MEDIA_IMAGE_FOLDER);
                            File imagesFolder = new File(imagesFolderPath);
                            if (!imagesFolder.exists())
                            {
                                imagesFolder.mkdir();
                            }
                            String tempFileName = "temporary_holder.jpg";
                            String fullCroppedPath = imagesFolderPath.concat(File.separator).concat(tempFileName);

                            File croppedFile = new File(fullCroppedPath);



                            Uri croppedUri = Uri.fromFile(croppedFile);
                            if(croppedUri!=null)
                            {
                                try {
                                    if (currUploadController != null) {
                                        // Hands the cropped image to the same upload controller
                                        // that opened the chooser.
                                        currUploadController.processUpload(croppedUri);
                                    }
                                }

                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    Utils.showToast(getApplicationContext(), null);
                                }
                            }

                            else
                            {
                                Utils.showToast(getApplicationContext(), null);
                            }

                        }

                    break;

                // The permission result is only logged. The picker is not reopened, so the user
                // has to tap the upload button again after granting access.
                case Constants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FILE_PICK: // permission request

                    try
                    {
                        Log.e("TwigMe","PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FILE_PICK granted");

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;



            }
        }

        catch (ActivityNotFoundException ae)
        {
            ae.printStackTrace();
        }

        catch(Exception e)
        {
            e.printStackTrace();
        }

    }




    /**
     * Copies the launch extras into fields. If "jsondata" fails to parse, the JSONException is
     * printed and jsonObject stays unset.
     */
    private void initParams()
    {
        actionUrl = getIntent().getStringExtra("url");
        actionMethod = getIntent().getStringExtra("method");
        actionData = getIntent().getStringExtra("jsondata");
        curr_context_data = getIntent().getStringExtra("CONTEXT_DATA");

        // isSubmitAndFetch stays false unless the extra is present.
        if(getIntent().hasExtra("isSubmitAndFetch"))
        {
            isSubmitAndFetch = getIntent().getBooleanExtra("isSubmitAndFetch", false);
        }

        backGroundImage = getIntent().getStringExtra("background_url");


        try {
            jsonObject = new JSONObject(actionData);
            // Both arrays start empty here and are replaced again by prepareFormJson on every
            // submit.
            jsonArrayElements = new JSONArray();
            jsonArraySections = new JSONArray();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs the layout toolbar as the action bar with a placeholder title. editSectionTitle
     * later replaces that title with the form's FormTitle.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            getSupportActionBar().setTitle(getApplicationContext().getResources().getString(R.string.createNewForm));
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        if(toolbar != null)
            toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));

        // The context bar is shown only for non-blank context data. saveForm decides whether to
        // add the users parameter by whether lay_context is visible.
        if(curr_context_data!=null && curr_context_data.trim().length() != 0)
        {
            this.setContextBar(curr_context_data);
        }


    }

    /**
     * Looks for a copy of the image under the app's external files folder, in
     * images/BusinessBackgroundImageTemp, using the URL's last path segment as the file name. For
     * example, ".../bg/photo.jpg" is looked up as "photo.jpg". A local copy, when present, is
     * loaded instead of the URL.
     */
    private void checkAndShowBackgroundImage(String backgroundImageUrl)
    {

        String filename = FilenameUtils.getName(backgroundImageUrl);
        File root = android.os.Environment.getExternalStorageDirectory();
        String packageName=getPackageName();
        File path = new File(root.getAbsolutePath()+File.separator+"Android"+File.separator+"data"+ File.separator + packageName+File.separator+"files" + File.separator+"images"+File.separator+"BusinessBackgroundImageTemp");
        File dest = new File(path, filename);

        if(dest!=null &&dest.exists())
        {

            Uri uri = Uri.fromFile(new File(dest.getAbsolutePath()));

            Picasso.with(thisActivity)
                    .load(uri)

                    .into(backgroundImageTarget)
            ;

        }

        else
        {
            Picasso.with(thisActivity)
                    .load(backgroundImageUrl)
                    .into(backgroundImageTarget);
        }

    }


    /**
     * Applies the toolbar background, the title and subtitle text colour, and, on API 21 and
     * above, the status bar colour.
     */
    public void showActionBarColor(int statusColor, int actionbarColor, int textColor)
    {
        Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);

        actionBar.setBackgroundColor(actionbarColor);

        actionBar.setTitleTextColor(textColor);
        actionBar.setSubtitleTextColor(textColor);

        if(Build.VERSION.SDK_INT>=21)
        {
            setStatusBarColor(statusColor);
        }


    }

    /**
     * Sets up the window so it draws the status bar background itself and is no longer
     * translucent, then applies the colour. Window.setStatusBarColor exists only from API 21,
     * hence the version check.
     */
    public void setStatusBarColor(int statusbarColor)
    {
        //if it is not set then toolbar will overlap on statusbar
        Window w=thisActivity.getWindow();

        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);



        if(Build.VERSION.SDK_INT>=21)
        {
            w.setStatusBarColor(statusbarColor);
        }


    }


    /**
     * Turns each field definition into a widget. The fields live in the "Elements" array of the
     * first top-level element, one level below the array that editSectionTitle scans. Keys read
     * with getString or getInt throw when missing; the single catch then ends the whole loop, so
     * that element and every later one get no widget.
     */
    private void initElements()
    {
        String linkedTo=null;
        String column=null;
        String metaData=null;
        String value=null;
        String fieldLabel = null;
        String elementType = null;
        String formMetaId = null;
        String dataType = null;
        String valueType = null;
        String elementId = null;
        JSONArray optionsArray;

        boolean required = false;
        boolean checkBoxDefault = false;
        String radioButtonDefault = null;
        String selectionDefault = null;
        // These flags are declared outside the loop and reset for each element, so an element
        // that lacks the keys gets false.
        boolean useThisToNotification = false;
        boolean allowUserInput = false;

        String hint = null;
        ArrayList<String> radioOptions = new ArrayList<String>();
        ArrayList<String> spinnerOptions = new ArrayList<String>();
        ArrayList<String> adminListOptions = new ArrayList<String>();

        try
        {
            // Only index 0 of the top-level array is read, so fields belonging to other top-level
            // entries are not shown.
            JSONArray elementsArray =jsonObject.getJSONArray("Elements").getJSONObject(0).getJSONArray("Elements");

            for(int i=0;i<elementsArray.length();i++)
            {
                JSONObject element = elementsArray.getJSONObject(i);
                if(element.isNull("ElementID")==false)
                {
                    elementId = element.getString("ElementID");

                }

                fieldLabel = element.getString("FieldLabel");

                // Only a Required value of exactly 1 makes the field required.
                if(element.getInt("Required") == 1)
                {
                    required = true;
                }

                else
                {
                    required = false;
                }

                elementType = element.getString("ElementType");
                formMetaId = element.getString("FormMetaID");
                dataType = element.getString("DataType");
                valueType = element.getString("ValueType");
                value=element.getString("Value");
                // column starts as the LinkedTo value and is replaced by MetaData.Column when that
                // key is present.
                linkedTo = element.getString("LinkedTo");
                column = element.getString("LinkedTo");
                // An element without MetaData gets an empty object, which prepareFormJson can parse.
                metaData = "{}";
                useThisToNotification = false;
                allowUserInput = false;

                if (element.has("MetaData"))
                {
                    // The MetaData text is kept as a string for the controller. The object form is
                    // read only when that text is not the literal "null", to pick up Column,
                    // UseThisToSendNotification and AllowUserInput.
                    metaData=element.getString("MetaData");
                    if(metaData!=null && !metaData.equals("null"))
                    {
                        if(element.getJSONObject("MetaData").has("Column"))
                        {
                            column=element.getJSONObject("MetaData").getString("Column");
                        }
                        if(element.getJSONObject("MetaData").has("UseThisToSendNotification"))
                        {
                            useThisToNotification=element.getJSONObject("MetaData").getBoolean("UseThisToSendNotification");
                        }
                        if(element.getJSONObject("MetaData").has("AllowUserInput"))
                        {
                            allowUserInput=element.getJSONObject("MetaData").getBoolean("AllowUserInput");
                        }
                    }
                }


                // SECTION and TEXT_VIEW entries create no widget. An ElementType not listed here
                // matches no case, so that element is skipped without a message.
                switch (elementType)
                {

                    case "SECTION":
                        break;
                    case "TEXT_VIEW":
                        break;
                    case "EDIT_TEXT":
                        hint = element.getString("Hint");
                        addInputWidget(EDIT_TEXT_ATTRIBUTES, formMetaId, fieldLabel, dataType, valueType, required, true, hint, checkBoxDefault, radioOptions, radioButtonDefault, spinnerOptions, selectionDefault, linkedTo, column, useThisToNotification,metaData,value,allowUserInput);
                        break;
                    case "CHECK_BOX":
                        // Boolean.valueOf gives true only for the text "true", in any letter case.
                        // Any other text, such as "1", gives false.
                        checkBoxDefault = Boolean.valueOf(element.getString("DefaultValue"));
                        addInputWidget(CHECK_BOX_ATTRIBUTES, formMetaId, fieldLabel, dataType, valueType, required, true, hint, checkBoxDefault, radioOptions, radioButtonDefault, spinnerOptions, selectionDefault, linkedTo, column, useThisToNotification,metaData,value,allowUserInput);
                        break;
                    case "RADIO_GROUP":
                        // The shared option list is cleared and refilled for each radio group.
                        // addInputWidget deep-clones it, so every controller keeps its own copy.
                        radioOptions.clear();
                        optionsArray = element.getJSONArray("Options");
                        if(optionsArray!=null)
                        {
                            for(int k=0 ; k < optionsArray.length() ; k++)
                            {
                                radioOptions.add(optionsArray.get(k).toString());
                            }
                        }
                        // A DefaultValue of the text "null" is skipped, so radioButtonDefault is
                        // left as it was.
                        if(element.getString("DefaultValue")!=null && !element.getString("DefaultValue").equalsIgnoreCase("null"))
                        radioButtonDefault = element.getString("DefaultValue");
                        addInputWidget(RADIO_GROUP_ATTRIBUTES, formMetaId, fieldLabel, dataType, valueType, required, true, hint, checkBoxDefault, radioOptions, radioButtonDefault, spinnerOptions, selectionDefault, linkedTo, column, useThisToNotification,metaData,value,allowUserInput);
                        break;
                    case "SPINNER":
                        spinnerOptions.clear();
                        optionsArray = element.getJSONArray("Options");
                        if(optionsArray!=null)
                        {
                            for(int k=0 ; k < optionsArray.length() ; k++)
                            {
                                spinnerOptions.add(optionsArray.get(k).toString());
                            }
                        }
                        selectionDefault = element.getString("DefaultValue");
                        addInputWidget(SPINNER_ATTRIBUTES, formMetaId, fieldLabel, dataType, valueType, required, true, hint, checkBoxDefault, radioOptions, radioButtonDefault, spinnerOptions, selectionDefault, linkedTo, column, useThisToNotification,metaData,value,allowUserInput);
                        break;

                    case "RATING_BAR" :
                        addInputWidget(RATING_BAR_ATTRIBUTES, formMetaId, fieldLabel, dataType, valueType, required, true, hint, checkBoxDefault, radioOptions, radioButtonDefault, spinnerOptions, selectionDefault, linkedTo, column, useThisToNotification,metaData,value,allowUserInput);
                        break;
                    case "DATE_PICKER":

                        addInputWidget(DATE_PICKER_ATTRIBUTES, formMetaId, fieldLabel, dataType, valueType, required, true, hint, checkBoxDefault, radioOptions, radioButtonDefault, spinnerOptions, selectionDefault, linkedTo, column, useThisToNotification,metaData,value,allowUserInput);
                        break;

                    case "TIME_PICKER":

                        addInputWidget(TIME_PICKER_ATTRIBUTES, formMetaId, fieldLabel, dataType, valueType, required, true, hint, checkBoxDefault, radioOptions, radioButtonDefault, spinnerOptions, selectionDefault, linkedTo, column, useThisToNotification,metaData,value,allowUserInput);
                        break;

                    case "AUTO_COMPLETE" :
                        hint = element.getString("Hint");
                        addInputWidget(AUTO_COMPLETE_ATTRIBUTES, formMetaId, fieldLabel, dataType, valueType, required, true, hint, checkBoxDefault, radioOptions, radioButtonDefault, spinnerOptions, selectionDefault, linkedTo, column, useThisToNotification,metaData,value,allowUserInput);
                        break;

                    case "TEMP_ADMIN_LIST" :

                        // Admin-list options go into the spinner-options parameter of
                        // addInputWidget, which is where the ADMIN_LIST case reads them.
                        adminListOptions.clear();
                        optionsArray = element.getJSONArray("Options");
                        if(optionsArray!=null)
                        {
                            for(int k=0 ; k < optionsArray.length() ; k++)
                            {
                                adminListOptions.add(optionsArray.get(k).toString());
                            }
                        }
                        selectionDefault = element.getString("DefaultValue");
                        addInputWidget(ADMIN_LIST_ATTRIBUTES, formMetaId, fieldLabel, dataType, valueType, required, true, hint, checkBoxDefault, radioOptions, radioButtonDefault, adminListOptions, selectionDefault, linkedTo, column, useThisToNotification,metaData,value,allowUserInput);
                        break;

                    case "DATA_SOURCE" :

                        // A DATA_SOURCE element passes its whole JSON definition in the metaData
                        // slot instead of the MetaData text.
                        addInputWidget(WORK_SHEET_ATTRIBUTES, formMetaId, fieldLabel, dataType, valueType, required, true, hint, checkBoxDefault, radioOptions, radioButtonDefault, spinnerOptions, selectionDefault, linkedTo, column, useThisToNotification,element.toString(),value,allowUserInput);
                        break;
                    case "UPLOAD_FILE_IMAGE":
                        addInputWidget(UPLOAD_ATTRIBUTES, formMetaId, fieldLabel, dataType, valueType, required, true, hint, checkBoxDefault, radioOptions, radioButtonDefault, spinnerOptions, selectionDefault, linkedTo, column, useThisToNotification, metaData, value, allowUserInput);
                        break;


                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the one visible section, titled with FormTitle, and records that title at
     * elements[0]. It then takes the SequenceNo 1 section header from the top-level "Elements" and
     * finally builds the widgets. If several SECTION entries exist, the last one's label and id
     * win.
     */
    protected void editSectionTitle()
    {
        String sectionTitle;
        try
        {
            sectionTitle = this.jsonObject.getString("FormTitle");

            currentSection = new FormSectionController(thisActivity, sectionTitle, sectionTitle);
            // This entry is the one prepareFormJson skips by starting at index 1.
            elements.add(elementIndex++, sectionTitle);

            getFormController().addSection(currentSection);

            recreateViews();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(sectionTitle);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            }

            try
            {
                // A JSONException inside this scan jumps past initElements, so the form would show
                // the section with no widgets.
                JSONArray elementsArray = this.jsonObject.getJSONArray("Elements");
                for(int i=0;i<elementsArray.length();i++)
                {
                    JSONObject element = elementsArray.getJSONObject(i);

                    String fieldLabel = element.getString("FieldLabel");

                    String elementType = element.getString("ElementType");
                    String formMetaId = element.getString("FormMetaID");



                    if(elementType.equals("SECTION"))
                    {
                        this.sectionJsonObject = new JSONObject();
                        this.sectionJsonObject.put("ElementType", "SECTION");
                        this.sectionJsonObject.put("SequenceNo", 1);
                        this.sectionJsonObject.put("FieldLabel", fieldLabel);
                        this.sectionJsonObject.put("FormMetaID", formMetaId);

                    }

                }
        // Runs only after sectionJsonObject is known, so the section header and the widgets come
        // from one pass over the definition.
        initElements();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The menu starts with the progress item and the save item both hidden, so submitting normally
     * goes through btnSubmit.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.form_actionbar, menu);

        miActionProgressItem = menu.findItem(R.id.menu_progress);
        miActionProgressItem.setVisible(false);
        MenuItem item=menu.findItem(R.id.menu_save);
        item.setVisible(false);

        return true;
    }


    /**
     * The save item, when shown, follows the same validate, serialize and send path as btnSubmit.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save)
        {

            getFormController().resetValidationErrors();

            if (getFormController().isValidInput())
            {
              if(prepareFormJson()==false)
              {
                  saveForm();
              }

            }

            else
            {
                getFormController().showValidationErrors();
            }


        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends jsonObject to actionUrl. When the context bar is visible, the selected context's user
     * tag id is added as a users query parameter, with "?" if the URL has no query yet and "&"
     * otherwise. For example, "/forms/submit" becomes "/forms/submit?users={"selected":...}",
     * while "/forms/submit?a=1" gets "&users=...".
     */
    private void saveForm()
    {
        Utils.logComplete(jsonObject.toString());
        String url_saved = actionUrl;

        if (lay_context.getVisibility() == View.VISIBLE)
        {
            try
            {
                JSONObject users = new JSONObject();
                // Reads the selected spinner item as a ContextModel. Any failure here is printed,
                // and the form is still sent without the users parameter.
                users.put("selected", ((ContextModel) spinner_context.getSelectedItem()).getUsertagid());
                Uri uri = Uri.parse(url_saved);
                Set<String> params = uri.getQueryParameterNames();
                int param_count = params.size();
                if (param_count == 0) {
                    url_saved = url_saved.concat("?users=").concat(users.toString());
                } else {
                    url_saved = url_saved.concat("&users=").concat(users.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The blocking dialog stays up until one of the two callbacks below dismisses it.
        showScanProgressDialog(true);
        TwigmeAPI.fetch(this, url_saved, actionMethod, jsonObject.toString(), true, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                showScanProgressDialog(false);

                // refresh defaults to false. A response that is not JSON, or has no "refresh" key,
                // still closes the screen as a success.
                boolean doRefresh = false;
                JSONObject response = null;
                String resultString = result.getResponseText();
                try {
                    response = new JSONObject(resultString);

                    if (response.has("refresh")) {
                        doRefresh = response.getBoolean("refresh");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                finishActivity(doRefresh,result.getResponseText());
            }

            @Override
            public void failure(TwigmeAPI.CallResult stat) {
                showScanProgressDialog(false);
                // On failure the screen stays open with the user's input, so the user can submit
                // again.
                Utils.showToast(thisActivity, "" + stat.getFailureMessage());
            }
        });
    }

    /**
     * Returns RESULT_OK with "refresh", plus "result" when isSubmitAndFetch is set, and closes the
     * screen.
     */
    public void finishActivity(boolean doRefresh, String result)
    {
        Intent intent = new Intent();
        if (isSubmitAndFetch) {
            intent.putExtra("result", result);

        }

        intent.putExtra("refresh", doRefresh);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Rebuilds jsonObject's "Elements" from the controllers' current state and returns false when
     * it is ready to send. It returns true after showing a toast, either for a JSON error or for a
     * required, editable admin-list or auto-complete field without a value. The put into
     * jsonObject is the last step, so an early return leaves jsonObject's Elements unchanged.
     */
    private  boolean prepareFormJson()
    {
        FormController formController = getFormController();
        try
        {
            // Sequence numbers count only the fields actually written. For elements [Title, Name,
            // Agree], Name gets 1 and Agree gets 2.
            int sequenceNo = 1;
            this.jsonArrayElements = new JSONArray();
            this.jsonArraySections = new JSONArray();

            for(int i=1;i<elementIndex;i++)// This will start from one as : To ignore section title which is already added in section Json
            {
                JSONObject jElement = null;

                // The lookup works by label, which is why addInputWidget refuses a second widget
                // with the same label in the section.
                FormElementController formElement = formController.getElement(elements.get(i));

                if(formElement instanceof CheckBoxController)
                {
                    jElement = new JSONObject();


                    jElement.put("SequenceNo", sequenceNo++);
                    jElement.put("ElementType", "CHECK_BOX");
                    jElement.put("ElementID", formElement.getName());
                    jElement.put("FieldLabel", formElement.getName());
                    if(((CheckBoxController)formElement).isRequired())
                    {
                        jElement.put("Required", 1);
                    }

                    else
                    {
                        jElement.put("Required", 0);
                    }

                    jElement.put("DefaultValue", Boolean.toString(((CheckBoxController)formElement).getDefaultValue()));
                    jElement.put("FormMetaID", formElement.getMetaId());
                    jElement.put("DataType", formElement.getDataType());
                    jElement.put("ValueType", formElement.getValueType());
                    jElement.put("Value", this.getModel().getValue(formElement.getName()));
                    // The metaData string is parsed into an object so it nests in the payload as
                    // JSON rather than as a quoted string. Text that is not a JSON object throws,
                    // which leads to the toast and a true return.
                    JSONObject metaData=new JSONObject(((CheckBoxController)formElement).getMetaData());
                    jElement.put("MetaData", metaData);


                }

                else if(formElement instanceof DatePickerController)
                {
                    jElement = new JSONObject();


                    jElement.put("SequenceNo", sequenceNo++);
                    jElement.put("ElementType", "DATE_PICKER");
                    jElement.put("ElementID", formElement.getName());
                    jElement.put("FieldLabel", ((DatePickerController) formElement).getLabel());
                    if(((DatePickerController)formElement).isRequired())
                    {
                        jElement.put("Required", 1);
                    }

                    else
                    {
                        jElement.put("Required", 0);
                    }
                    jElement.put("FormMetaID", formElement.getMetaId());
                    jElement.put("DataType", formElement.getDataType());
                    jElement.put("ValueType", formElement.getValueType());
                    jElement.put("Value", this.getModel().getValue(formElement.getName()));
                    JSONObject metaData=new JSONObject(((DatePickerController)formElement).getMetaData());
                    jElement.put("MetaData", metaData);

                }

                else if(formElement instanceof EditTextController)
                {
                    jElement = new JSONObject();


                    jElement.put("SequenceNo", sequenceNo++);
                    jElement.put("ElementType", "EDIT_TEXT");
                    jElement.put("ElementID", formElement.getName());
                    jElement.put("FieldLabel", ((EditTextController) formElement).getLabel());
                    jElement.put("Hint", ((EditTextController) formElement).getPlaceholder());

                    if(((EditTextController)formElement).isRequired())
                    {
                        jElement.put("Required", 1);
                    }

                    else
                    {
                        jElement.put("Required", 0);
                    }
                    jElement.put("FormMetaID", formElement.getMetaId());
                    jElement.put("DataType", formElement.getDataType());
                    jElement.put("ValueType", formElement.getValueType());
                    jElement.put("Value", this.getModel().getValue(formElement.getName()));
                    JSONObject metaData=new JSONObject(((EditTextController)formElement).getMetaData());
                    jElement.put("MetaData", metaData);

                }


                else if(formElement instanceof UploadController)
                {
                    jElement = new JSONObject();


                    jElement.put("SequenceNo", sequenceNo++);
                    jElement.put("ElementType", "UPLOAD_FILE_IMAGE");
                    jElement.put("ElementID", formElement.getName());
                    jElement.put("FieldLabel", ((UploadController) formElement).getButtonLabel());
                    jElement.put("Hint", ((UploadController) formElement).getPlaceholder());
                    if(((UploadController)formElement).isRequired())
                    {
                        jElement.put("Required", 1);
                    }
                    else
                    {
                        jElement.put("Required", 0);
                    }
                    jElement.put("FormMetaID", formElement.getMetaId());
                    jElement.put("DataType", formElement.getDataType());
                    jElement.put("ValueType", formElement.getValueType());
                    jElement.put("Value", this.getModel().getValue(formElement.getName()));
                    JSONObject metaData=new JSONObject(((UploadController)formElement).getMetaData());
                    jElement.put("MetaData", metaData);

                }


                else if(formElement instanceof RadioButtonController)
                {
                    jElement = new JSONObject();


                    jElement.put("SequenceNo", sequenceNo++);
                    jElement.put("ElementType", "RADIO_GROUP");
                    jElement.put("ElementID", formElement.getName());
                    jElement.put("FieldLabel", ((RadioButtonController) formElement).getLabel());
                    if(((RadioButtonController)formElement).isRequired())
                    {
                        jElement.put("Required", 1);
                    }
                    else
                    {
                        jElement.put("Required", 0);
                    }
                    jElement.put("DefaultValue", ((RadioButtonController) formElement).getDefaultValue());
                    jElement.put("FormMetaID", formElement.getMetaId());
                    jElement.put("DataType", formElement.getDataType());
                    jElement.put("ValueType", formElement.getValueType());

                    // Options are written back from the controller, so the payload carries the
                    // options the controller holds.
                    jElement.put("Options", new JSONArray(((RadioButtonController)formElement).getOptions()));
                    jElement.put("Value", this.getModel().getValue(formElement.getName()));
                    JSONObject metaData=new JSONObject(((RadioButtonController)formElement).getMetaData());
                    jElement.put("MetaData", metaData);

                }

                else if(formElement instanceof RatingBarController)
                {
                    jElement = new JSONObject();


                    jElement.put("SequenceNo", sequenceNo++);
                    jElement.put("ElementType", "RATING_BAR");
                    jElement.put("ElementID", formElement.getName());
                    jElement.put("FieldLabel", ((RatingBarController) formElement).getLabel());
                    if(((RatingBarController)formElement).isRequired())
                    {
                        jElement.put("Required", 1);
                    }
                    else
                    {
                        jElement.put("Required", 0);
                    }
                    jElement.put("FormMetaID", formElement.getMetaId());
                    jElement.put("DataType", formElement.getDataType());
                    jElement.put("ValueType", formElement.getValueType());
                    jElement.put("Value", this.getModel().getValue(formElement.getName()));

                    JSONObject metaData=new JSONObject(((RatingBarController)formElement).getMetaData());
                    jElement.put("MetaData", metaData);

                }

                else if(formElement instanceof SelectionController)
                {
                    jElement = new JSONObject();


                    jElement.put("SequenceNo", sequenceNo++);
                    jElement.put("ElementType", "SPINNER");
                    jElement.put("ElementID", formElement.getName());
                    jElement.put("FieldLabel", ((SelectionController) formElement).getLabel());
                    jElement.put("Required", ((SelectionController) formElement).isRequired());
                    if(((SelectionController)formElement).isRequired())
                    {
                        jElement.put("Required", 1);
                    }
                    else
                    {
                        jElement.put("Required", 0);
                    }
                    jElement.put("DefaultValue", ((SelectionController) formElement).getDefaultValue());

                    jElement.put("Options", new JSONArray(((SelectionController)formElement).getOptions()));
                    jElement.put("FormMetaID", formElement.getMetaId());
                    jElement.put("DataType", formElement.getDataType());
                    jElement.put("ValueType", formElement.getValueType());
                    JSONObject metaData=new JSONObject(((SelectionController)formElement).getMetaData());
                    // A linked spinner is sent with ValueType LINKED_VALUE and its LinkedTo, and
                    // its notification flag is copied into MetaData.
                    if(((SelectionController)formElement).getLinkedTo()!=null && !((SelectionController)formElement).getLinkedTo().equalsIgnoreCase("null"))
                    {
                        jElement.put("ValueType", "LINKED_VALUE");
                        jElement.put("LinkedTo",((SelectionController)formElement).getLinkedTo());
                        metaData.put("UseThisToSendNotification",((SelectionController)formElement).getUseThisToSendNotification());
                    }
                    jElement.put("MetaData", metaData);
                    // A value equal to the "select" placeholder string, in any letter case, means
                    // nothing was picked and is sent as JSON null.
                    if(!this.getModel().getValue(formElement.getName()).toString().equalsIgnoreCase(getResources().getString(R.string.select)))
                    {
                        jElement.put("Value", this.getModel().getValue(formElement.getName()));
                    }

                    else
                    {
                        jElement.put("Value", JSONObject.NULL);
                    }

                }


                else if(formElement instanceof AdminListController)
                {
                    jElement = new JSONObject();


                    jElement.put("SequenceNo", sequenceNo++);
                    jElement.put("ElementType", "TEMP_ADMIN_LIST");
                    jElement.put("ElementID", formElement.getName());
                    jElement.put("FieldLabel", ((AdminListController) formElement).getLabel());
                    jElement.put("Required", ((AdminListController) formElement).isRequired());
                    if(((AdminListController)formElement).isRequired())
                    {
                        jElement.put("Required", 1);

                        // Blocks the submit only when the list is required, editable, and
                        // hasValidValue reports false.
                        if(((AdminListController) formElement).getIsEditable())
                        {
                            if(((AdminListController) formElement).hasValidValue() == false)
                            {
                                Utils.showToast(getApplicationContext(), "Please select ".concat(((AdminListController) formElement).getLabel()).concat(" value"));
                                return true;
                            }
                        }
                    }
                    else
                    {
                        jElement.put("Required", 0);
                    }
                    jElement.put("DefaultValue", ((AdminListController) formElement).getDefaultValue());

                    jElement.put("Options", new JSONArray(((AdminListController)formElement).getOptions()));
                    jElement.put("FormMetaID", formElement.getMetaId());
                    jElement.put("DataType", formElement.getDataType());
                    jElement.put("ValueType", formElement.getValueType());
                    JSONObject metaData=new JSONObject(((AdminListController)formElement).getMetaData());
                    if(((AdminListController)formElement).getLinkedTo()!=null && !((AdminListController)formElement).getLinkedTo().equalsIgnoreCase("null"))
                    {
                        jElement.put("ValueType", "LINKED_VALUE");
                        jElement.put("LinkedTo",((AdminListController)formElement).getLinkedTo());
                        metaData.put("UseThisToSendNotification",((AdminListController)formElement).getUseThisToSendNotification());
                        jElement.put("MetaData", metaData);
                    }

                    // Same placeholder rule as the spinner: the "select" text is sent as JSON
                    // null.
                    if(!this.getModel().getValue(formElement.getName()).toString().equalsIgnoreCase(getResources().getString(R.string.select)))
                    {
                        jElement.put("Value", this.getModel().getValue(formElement.getName()));

                    }

                    else
                    {
                        jElement.put("Value", JSONObject.NULL);
                    }

                    jElement.put("MetaData", metaData);

                }

                else if(formElement instanceof  TimePickerController)
                {
                    jElement = new JSONObject();


                    jElement.put("SequenceNo", sequenceNo++);
                    jElement.put("ElementType", "TIME_PICKER");
                    jElement.put("ElementID", formElement.getName());
                    jElement.put("FieldLabel", ((TimePickerController) formElement).getLabel());
                    if(((TimePickerController)formElement).isRequired())
                    {
                        jElement.put("Required", 1);
                    }
                    else
                    {
                        jElement.put("Required", 0);
                    }
                    jElement.put("FormMetaID", formElement.getMetaId());
                    jElement.put("DataType", formElement.getDataType());
                    jElement.put("ValueType", formElement.getValueType());
                    jElement.put("Value", this.getModel().getValue(formElement.getName()));
                    JSONObject metaData=new JSONObject(((TimePickerController)formElement).getMetaData());
                    jElement.put("MetaData", metaData);

                }

                else if(formElement instanceof WorkSheetController)
                {
                    // Starts from the controller's stored JSON and then overrides only SequenceNo,
                    // FormMetaID, DataType and ValueType, so every other key passes through as
                    // stored.
                    jElement = new JSONObject(((WorkSheetController)formElement).jsonData);

                    jElement.put("SequenceNo", sequenceNo++);


                    jElement.put("FormMetaID", formElement.getMetaId());
                    jElement.put("DataType", formElement.getDataType());
                    jElement.put("ValueType", formElement.getValueType());

                }

                else if(formElement instanceof EditDeleteButtonController)
                {
                    // Skipped before sequenceNo is incremented, so it leaves no gap in the
                    // numbering.
                    continue;
                }

                else if(formElement instanceof AutoCompleteController)
                {
                    jElement = new JSONObject();


                    jElement.put("SequenceNo", sequenceNo++);
                    jElement.put("ElementType", "AUTO_COMPLETE");
                    jElement.put("ElementID", formElement.getName());
                    jElement.put("FieldLabel", ((AutoCompleteController) formElement).getLabel());
                    jElement.put("FormMetaID", formElement.getMetaId());
                    jElement.put("DataType", formElement.getDataType());
                    jElement.put("ValueType", formElement.getValueType());
                    // As with the spinner, a linkedTo of null or the text "null" means the field
                    // is not linked.
                    if(((AutoCompleteController)formElement).getLinkedTo()!=null && !((AutoCompleteController)formElement).getLinkedTo().equalsIgnoreCase("null"))
                    {
                        jElement.put("ValueType", "LINKED_VALUE");
                        jElement.put("LinkedTo",((AutoCompleteController)formElement).getLinkedTo());
                        // The selected item's title, subtitle, image URL and select value are all
                        // sent when both title and select are set and not the text "null".
                        // Otherwise all four are JSON null.
                        JSONObject selectedItem = new JSONObject();
                        if(((AutoCompleteController)formElement).getTitle()!=null && !((AutoCompleteController)formElement).getTitle().equalsIgnoreCase("null") && ((AutoCompleteController)formElement).getSelect()!=null && !((AutoCompleteController)formElement).getSelect().equalsIgnoreCase("null"))
                        {
                            selectedItem.put("title",((AutoCompleteController)formElement).getTitle());
                            selectedItem.put("subtitle",((AutoCompleteController)formElement).getSubtitle());
                            selectedItem.put("imgurl",((AutoCompleteController)formElement).getImgUrl());
                            selectedItem.put("select",((AutoCompleteController)formElement).getSelect());
                        }

                        else
                        {
                            selectedItem.put("title",JSONObject.NULL);
                            selectedItem.put("subtitle",JSONObject.NULL);
                            selectedItem.put("imgurl",JSONObject.NULL);
                            selectedItem.put("select",JSONObject.NULL);
                        }

                        JSONObject metaData=new JSONObject(((AutoCompleteController)formElement).getMetaData());
                        metaData.put("SelectedAutoComplete",selectedItem);
                        jElement.put("MetaData", metaData);
                    }

                    if(((AutoCompleteController)formElement).isRequired())
                    {
                        jElement.put("Required", 1);

                        if(((AutoCompleteController) formElement).getIsEditable())
                        {
                            // Only a null model value blocks the submit. An empty string passes
                            // this check.
                            if(this.getModel().getValue(formElement.getName()) == null)
                            {
                                Utils.showToast(getApplicationContext(), "Invalid ".concat(((AutoCompleteController) formElement).getLabel()).concat(" value"));
                                return true;
                            }

                        }

                    }
                    else
                    {
                        jElement.put("Required", 0);
                    }


                    // A null value is sent as "" so the Value key is always present.
                    String enteredValue=(this.getModel().getValue(formElement.getName()) != null) ? this.getModel().getValue(formElement.getName()).toString() : "";

                    jElement.put("Value", enteredValue);

                }

                // Controllers that match none of the types above leave jElement null and are not
                // written.
                if(jElement !=null)
                {
                    this.jsonArrayElements.put(jElement);
                }
            }

            if(this.sectionJsonObject !=null)
            {
                this.sectionJsonObject.put("Elements",this.jsonArrayElements);
            }

            // The form is always sent as exactly one section whose "Elements" holds every
            // serialized field.
            this.jsonArraySections.put(this.sectionJsonObject);
            this.jsonObject.put("Elements",this.jsonArraySections);

        }

        catch (JSONException e)
        {
            // The toast and the true return stop the caller from sending a half-built payload.
            e.printStackTrace();
            Utils.showToast(getApplicationContext(), null);
            return true;
        }

        return false;
    }



    /**
     * Creates one controller of the given type, using fieldLabel as both its name and its label.
     * It then copies formMetaId, valueType and dataType onto it, adds it to currentSection and
     * appends the label to elements. Both option lists are deep-copied first, because initElements
     * reuses and clears the same lists for every element.
     */
    public void addInputWidget(int type,String formMetaId,String fieldLabel, String dataType, String valueType,boolean required,boolean enable, String hint,boolean checkBoxDefault,ArrayList<String> radioOptionsDeep,String radioButtonDefault, ArrayList<String> spinnerOptionsDeep,String selectionDefault,String linkedTo,String column, boolean useNotification,String metaData,String value,boolean allowUserInput )
    {

        ArrayList<String> spinnerOptions = deepClone(spinnerOptionsDeep);

        ArrayList<String> radioOptions = deepClone(radioOptionsDeep);


        // Labels must be unique in the section. A second element labelled, for example, "Email" is
        // refused with a toast, so elements never holds the same label twice.
        if(currentSection.getElement(fieldLabel) != null)
        {
            Utils.showToast(thisActivity, getApplicationContext().getResources().getString(R.string.elementWithThisNameAlreadyExists));
            return;
        }

        // Resource id looked up by name in mipmap. getIdentifier returns 0 when no such resource
        // exists. Only the worksheet controller uses it.
        int imageResource = thisActivity.getResources().getIdentifier("ic_action_grid_on", "mipmap", thisActivity.getPackageName());

        switch (type)
        {
            // A new section becomes currentSection, so every widget added after it goes into that
            // section.
            case SECTION_ATTRIBUTES:
                if(fieldLabel!=null && fieldLabel.length()>0) {

                    elements.add(elementIndex++,fieldLabel);
                    currentSection = new FormSectionController(thisActivity,fieldLabel);
                    getFormController().addSection(currentSection);

                    recreateViews();
                }
                break;
            case EDIT_TEXT_ATTRIBUTES:
                if(fieldLabel!=null && fieldLabel.length()>0)
                {

                    // Widgets are built only for a non-empty label. recreateViews still runs when
                    // the label is empty.
                    EditTextController editTextController = new EditTextController(thisActivity,fieldLabel,fieldLabel,hint,required,value,metaData);
                    editTextController.setMetaId(formMetaId);
                    editTextController.setValueType(valueType);
                    editTextController.setDataType(dataType);
                    currentSection.addElement(editTextController);
                    elements.add(elementIndex++, fieldLabel);


                }
                recreateViews();

                break;
            case CHECK_BOX_ATTRIBUTES:
                if(fieldLabel!=null && fieldLabel.length()>0)
                {

                    // The check box uses its label as the single option text, with checkBoxDefault
                    // as that option's initial state.
                    CheckBoxController checkboxController = new CheckBoxController(this, fieldLabel, null, false, Collections.singletonList(fieldLabel), Collections.singletonList(checkBoxDefault),checkBoxDefault,value,metaData);
                    checkboxController.setMetaId(formMetaId);
                    checkboxController.setValueType(valueType);
                    checkboxController.setDataType(dataType);
                    currentSection.addElement(checkboxController);
                    elements.add(elementIndex++, fieldLabel);

                }

                recreateViews();
                break;
            case RADIO_GROUP_ATTRIBUTES:
                if(fieldLabel!=null && fieldLabel.length()>0)
                {

                    RadioButtonController radioController = new RadioButtonController(this, fieldLabel, fieldLabel, required, radioOptions, radioOptions,radioButtonDefault,value,metaData);
                    radioController.setMetaId(formMetaId);
                    radioController.setValueType(valueType);
                    radioController.setDataType(dataType);
                    currentSection.addElement(radioController);
                    elements.add(elementIndex++, fieldLabel);


                }
                recreateViews();
                break;
            case SPINNER_ATTRIBUTES:
                if(fieldLabel!=null && fieldLabel.length()>0)
                {

                    // The spinner controller also receives linkedTo, column and the notification
                    // flag, which prepareFormJson reads back for linked spinners.
                    SelectionController selectionController = new SelectionController(this, fieldLabel, fieldLabel, required, null, spinnerOptions, spinnerOptions,selectionDefault,linkedTo,column,useNotification,value,metaData);
                    selectionController.setMetaId(formMetaId);
                    selectionController.setValueType(valueType);
                    selectionController.setDataType(dataType);
                    currentSection.addElement(selectionController);
                    elements.add(elementIndex++, fieldLabel);

                }
                recreateViews();

                break;
            case DATE_PICKER_ATTRIBUTES:
                if(fieldLabel!=null && fieldLabel.length()>0)
                {
                    // Dates are formatted year-month-day, for example "2000-01-31", in the device
                    // locale.
                    DatePickerController datePickerController = new DatePickerController(this, fieldLabel, fieldLabel, required, new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()),value,metaData);
                    datePickerController.setMetaId(formMetaId);
                    datePickerController.setValueType(valueType);
                    datePickerController.setDataType(dataType);
                    currentSection.addElement(datePickerController);
                    elements.add(elementIndex++, fieldLabel);

                }
                recreateViews();
                break;

            case TIME_PICKER_ATTRIBUTES:
                if(fieldLabel!=null && fieldLabel.length()>0)
                {
                    // Times use the 24-hour pattern hour:minute:second, for example "14:05:00".
                    TimePickerController timePickerController = new TimePickerController(this, fieldLabel, fieldLabel, required, new SimpleDateFormat("HH:mm:ss", Locale.getDefault()),value,metaData);
                    timePickerController.setMetaId(formMetaId);
                    timePickerController.setValueType(valueType);
                    timePickerController.setDataType(dataType);
                    currentSection.addElement(timePickerController);
                    elements.add(elementIndex++, fieldLabel);

                }
                recreateViews();
                break;

            case RATING_BAR_ATTRIBUTES:
                if(fieldLabel!=null && fieldLabel.length()>0)
                {
                    RatingBarController ratingBarController = new RatingBarController(this, fieldLabel,fieldLabel,required, value,metaData);
                    ratingBarController.setMetaId(formMetaId);
                    ratingBarController.setValueType(valueType);
                    ratingBarController.setDataType(dataType);
                    currentSection.addElement(ratingBarController);
                    elements.add(elementIndex++, fieldLabel);

                }
                recreateViews();
                break;
            case WORK_SHEET_ATTRIBUTES:
                if(fieldLabel!=null && fieldLabel.length()>0)
                {
                    // The worksheet controller gets the image resource found above and, through
                    // metaData, the element's full JSON from initElements.
                    WorkSheetController workSheetController = new WorkSheetController(thisActivity, fieldLabel, null, required, imageResource,metaData);
                    workSheetController.setMetaId(formMetaId);
                    workSheetController.setValueType(valueType);
                    workSheetController.setDataType(dataType);
                    currentSection.addElement(workSheetController);
                    elements.add(elementIndex++, fieldLabel);
                }
                recreateViews();
                break;

            case AUTO_COMPLETE_ATTRIBUTES:
                if(fieldLabel!=null && fieldLabel.length()>0)
                {

                    AutoCompleteController autoCompleteController = new AutoCompleteController(thisActivity,fieldLabel,fieldLabel,hint,required,linkedTo,column,useNotification,value,metaData,allowUserInput);
                    autoCompleteController.setMetaId(formMetaId);
                    autoCompleteController.setValueType(valueType);
                    autoCompleteController.setDataType(dataType);
                    currentSection.addElement(autoCompleteController);
                    elements.add(elementIndex++, fieldLabel);


                }
                recreateViews();
                break;

            case ADMIN_LIST_ATTRIBUTES:
                if(fieldLabel!=null && fieldLabel.length()>0)
                {

                    // spinnerOptions here is the deep copy of the admin-list options that
                    // initElements passed in the spinner slot.
                    AdminListController targetAudienceController = new AdminListController(this, fieldLabel, fieldLabel, required, null, spinnerOptions, spinnerOptions,selectionDefault,linkedTo,column,useNotification,value,metaData);
                    targetAudienceController.setMetaId(formMetaId);
                    targetAudienceController.setValueType(valueType);
                    targetAudienceController.setDataType(dataType);
                    currentSection.addElement(targetAudienceController);
                    elements.add(elementIndex++, fieldLabel);

                }
                recreateViews();

                break;



            case UPLOAD_ATTRIBUTES:
                if(fieldLabel!=null && fieldLabel.length()>0)
                {

                    // The upload case calls recreateViews only when a controller was created,
                    // before its button listener is attached.
                    final UploadController uploadController = new UploadController(thisActivity,this,fieldLabel, fieldLabel,hint,required,value,metaData);
                    uploadController.setMetaId(formMetaId);
                    uploadController.setValueType(valueType);
                    uploadController.setDataType(dataType);
                    currentSection.addElement(uploadController);
                    elements.add(elementIndex++, fieldLabel);
                    recreateViews();
                    if (uploadController != null)
                    {
                        // The button opens the chooser only when both storage and camera access
                        // are granted, and records this controller so onActivityResult knows where
                        // to send the file. Otherwise it asks for both permissions under the same
                        // request code as askPermissions, and the user taps again once they are
                        // granted.
                        uploadController.uploadButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (ContextCompat.checkSelfPermission(SubmitFormActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                        ContextCompat.checkSelfPermission(SubmitFormActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                                {

                                                currUploadController = uploadController;
                                                openFilePickerIntent("*/*");

                                }

                                else
                                {
                                    Intent i = new Intent(SubmitFormActivity.this, PermissionManagerActivity.class);
                                    String[] permissionsNeeded = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    i.putExtra("permissionNames", permissionsNeeded);
                                    i.putExtra("message", getApplicationContext().getResources().getString(R.string.cameraAndStorageAccess));
                                    i.putExtra("type", "file/*");
                                    startActivityForResult(i, Constants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FILE_PICK);
                                }
                            }
                        });
                    }
                }


                break;
        }
    }




    /**
     * Asks for confirmation before leaving. "Yes" calls finish without setResult, so the caller
     * receives RESULT_CANCELED and nothing is sent.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(thisActivity);
        alertDialog.setTitle(getApplicationContext().getResources().getString(R.string.alert));
        alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.leaveThisForm));
        alertDialog.setNegativeButton(getApplicationContext().getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel Button Clicked
                        dialog.dismiss();


                    }
                });

        alertDialog.setPositiveButton(getApplicationContext().getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Ok Button clicked
                        finish();
                    }
                });
        // The dialog cannot be cancelled by tapping outside it, so the user must choose yes or no.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Upload controller that opened the most recent chooser. onActivityResult sends the picked or
     * cropped file to it and does nothing with the file while it is null.
     */
    UploadController currUploadController;

    /**
     * Prepares an empty "temporary_holder_before_crop.jpg" in the media images folder and points
     * outputFileUri at it. It then builds one capture intent for each installed camera activity,
     * each writing to that file, and shows a chooser with the given MIME type.
     */
    public void openFilePickerIntent(String customMimeType)
    {
        String mediaPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constants.APP_NAME;
        mediaPath = mediaPath.concat(File.separator + "Media");
        File mediaFolder = new File(mediaPath);

        if (!mediaFolder.exists())
        {
            mediaFolder.mkdir();
        }

        String imagesFolderPath = mediaPath.concat(File.separator + Constants.TWIGME_MEDIA_IMAGE_FOLDER);
        File imagesFolder = new File(imagesFolderPath);

        if (!imagesFolder.exists())
        {
            imagesFolder.mkdir();
        }

        String tempFileName = "temporary_holder_before_crop.jpg";
        String fullCroppedPath = imagesFolderPath.concat(File.separator).concat(tempFileName);

        final File root = new File(fullCroppedPath);

        try
        {


            // Deleting and recreating the file means a camera capture always writes into a fresh,
            // empty file.
            if (root.exists())
            {
                root.delete();
            }


            root.createNewFile();
        }
        catch (IOException e)
        {
            Log.e("io",e.getMessage());
        }


        // performCrop later reads this URI as the crop source.
        outputFileUri = Uri.fromFile(root);


        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        // Each matching camera activity gets its own explicit intent, so each appears as a
        // separate entry in the chooser.
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

        for(ResolveInfo res : listCam)
        {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            cameraIntents.add(intent);

        }


        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType(customMimeType);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent myFileIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        myFileIntent.putExtra("CONTENT_TYPE", customMimeType);
        myFileIntent.addCategory(Intent.CATEGORY_DEFAULT);

        final Intent chooserIntent;



        // When the device resolves the PICK_DATA action in myFileIntent, that file manager becomes
        // the chooser's main intent and the standard GET_CONTENT picker joins the extra entries.
        // Otherwise GET_CONTENT is the main intent.
        if(getApplicationContext().getPackageManager().resolveActivity(myFileIntent, 0) != null)
        {
            chooserIntent = Intent.createChooser(myFileIntent, getApplicationContext().getResources().getString(R.string.openFilePictureFromCamera));
            cameraIntents.add(galleryIntent);
        }
        else
        {
            chooserIntent = Intent.createChooser(galleryIntent, getApplicationContext().getResources().getString(R.string.openFilePictureFromCamera));
        }

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        try
        {
            // The result arrives under REQUEST_RESULT_FILE_PICK. When no activity can handle the
            // chooser, the user is told that no file manager was found.
            SubmitFormActivity.this.startActivityForResult(chooserIntent, Constants.REQUEST_RESULT_FILE_PICK);
        }
        catch (android.content.ActivityNotFoundException ex)
        {
            Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.noSuitableFileManagerWasFound));
        }



    }

    /**
     * Crops the camera capture from outputFileUri into a freshly emptied "temporary_holder.jpg".
     * The result code 2 equals PIC_CROP, and that case in onActivityResult reads the same file
     * path and uploads it.
     */
    private void performCrop()
    {
        String mediaPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constants.APP_NAME;
        mediaPath = mediaPath.concat(File.separator + "Media");
        File mediaFolder = new File(mediaPath);
        if (!mediaFolder.exists())
        {
            mediaFolder.mkdir();
        }

        String imagesFolderPath = mediaPath.concat(File.separator + Constants.TWIGME_MEDIA_IMAGE_FOLDER);
        File imagesFolder = new File(imagesFolderPath);
        if (!imagesFolder.exists())
        {
            imagesFolder.mkdir();
        }


        String tempFileName = "temporary_holder.jpg";
        String fullCroppedPath = imagesFolderPath.concat(File.separator).concat(tempFileName);

        File croppedFile = new File(fullCroppedPath);


        //delete if exist
        try {


            if (croppedFile.exists()) {
                croppedFile.delete();
            }


            croppedFile.createNewFile();
        } catch (IOException e) {
            Log.e("io", e.getMessage());
        }


        Uri croppedFileUri = Uri.fromFile(croppedFile);

        // The crop source is outputFileUri, so openFilePickerIntent must have run earlier in this
        // activity's life.
        Crop.of(outputFileUri, croppedFileUri).start(this, 2);
    }

    /**
     * Copies the list by writing it to a byte array with Java serialization and reading it back,
     * so the copy shares no list object with the input. It returns null when serialization fails,
     * and a null input also comes back as null because writeObject accepts null.
     */
    private ArrayList<String> deepClone(ArrayList<String> list)
    {
        Serializable list1 =null;
        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            ObjectOutputStream oos = new ObjectOutputStream(baos);

            oos.writeObject(list);

            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

            ObjectInputStream ois = new ObjectInputStream(bais);

            list1 = (Serializable) ois.readObject();
        }
        catch(IOException ioe){
            return null;

        }
        catch (ClassNotFoundException cne) {
            return null;
        }
        // The unchecked cast holds because the stream contains exactly the ArrayList<String>
        // written above.
        return (ArrayList<String>) list1;
    }


}
