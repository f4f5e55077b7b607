/*
 * Lets a user build or edit a form definition held as JSON and send it to a server URL taken from
 * the launching intent. The intent supplies the form JSON as a byte array unpacked by
 * Utils.ungzip, the target URL and method, an edit flag, an optional user tag and an optional
 * background image. A title dialog creates the form's single section first; in edit mode it then
 * replays the saved elements through the same add*InputWidget builders that new elements use. Each
 * element receives one integer from elementIndex that serves at once as its view tag, its
 * SequenceNo, its key in elements and its slot in jsonArrayElements, so these four must stay in
 * step. A bottom-sheet picker opens a dialog fragment for the chosen type, and that fragment's
 * callback builds both the JSON entry and a draggable card. saveForm later reads the cards in
 * on-screen order, renumbers them, nests them under the section and posts the whole document.
 */
package me.twig.twigme.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.twig.dragLinearLayout.DragLinearLayout;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.form.dialogfragments.AutoSearchDialogFragment;
import me.twig.form.dialogfragments.CheckBoxDialogFragment;
import me.twig.form.dialogfragments.DatePickerDialogFragment;
import me.twig.form.dialogfragments.EditTextDialogFragment;
import me.twig.form.dialogfragments.LabelDialogFragment;
import me.twig.form.dialogfragments.LocationCaptureFragment;
import me.twig.form.dialogfragments.ProgressBarDialogFragment;
import me.twig.form.dialogfragments.RadioGroupDialogFragment;
import me.twig.form.dialogfragments.RatingBarDialogFragment;
import me.twig.form.dialogfragments.SpinnerAdminsDialogFragment;
import me.twig.form.dialogfragments.SpinnerDialogFragment;
import me.twig.form.dialogfragments.TimePickerDialogFragment;
import me.twig.form.dialogfragments.UploadDialogFragment;
import me.twig.twigme.R;
import me.twig.twigme.adapters.CustomDialogAdapter;
import me.twig.twigme.adapters.FormDataSourceFieldsSpinnerAdapter;
import me.twig.twigme.adapters.FormDataSourceSpinnerAdapter;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.CustomProgressSlider;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CustomDialogModel;
import me.twig.twigme.models.FormDataSourceFieldModel;
import me.twig.twigme.models.FormDataSourceModel;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in instance fields rather than in a model object: the parsed document, the
 * sparse element array, the ID map and the card views are all updated side by side by each builder
 * method, and saveForm stitches them together.
 */
public class CreateFormActivity extends BaseActivity {

    /**
     * The element-type picker sheet currently built by showCompleteDialog, or null after
     * dismissCustomDialog or showCompleteDialog clears it; holding it here lets a new picker close
     * an old one first.
     */
    private DialogPlus customDialog;
    /**
     * Next index to hand out. On a fresh screen the section card takes 0, the section JSON takes 1
     * and the first element takes 2. Deleting an element does not lower it, so removed indexes are
     * not handed out again.
     */
    int elementIndex = 0;
    /**
     * Maps an element index to its ElementID for elements still on the form. The duplicate-name
     * check in every builder uses containsValue, so removing an entry makes that ID available
     * again.
     */
    HashMap<Integer, String> elements = new HashMap<>();

    /**
     * Same object as this; it is used as the Context for views and dialogs created inside
     * anonymous listener classes, where a bare this would refer to the listener.
     */
    Activity thisActivity;

    /**
     * Request method for the final save, taken from the "method" extra and passed unchanged to
     * TwigmeAPI.fetch.
     */
    String actionMethod;
    /**
     * Target URL for the save. saveForm may append a users query parameter to a local copy; this
     * field itself is not changed.
     */
    String actionUrl;
    /**
     * Unpacked text of the "jsondata" extra, parsed once into jsonObject by initParams.
     */
    String actionData;
    /**
     * Optional "CONTEXT_DATA_Usertagid" extra; when present, saveForm adds it to the URL as the
     * "selected" value of a users parameter.
     */
    String curr_context_Usertagid;
    /**
     * True when the "edit" extra is set. It makes the title dialog prefill from the document and
     * makes initElements rebuild saved elements; it is distinct from the isEdit parameters of the
     * builders, which mean "replace an existing card".
     */
    boolean isEdit;
    /**
     * The whole form document. The title dialog writes FormTitle, FormDescription and MetaData
     * into it, saveForm replaces its Elements, and the result is posted as the request body.
     * Several methods declare a local with this name, so document-level reads there go through
     * this.jsonObject.
     */
    JSONObject jsonObject;
    /**
     * At save time it holds exactly one entry, the section, at index 0, and becomes the document's
     * Elements value.
     */
    JSONArray jsonArraySections;
    /**
     * Sparse array indexed by elementIndex. Slots below the first element's index and slots of
     * deleted elements hold null, so every reader checks isNull before calling getJSONObject.
     */
    JSONArray jsonArrayElements;
    /**
     * Container of the section card and the element cards; the order of its children is the order
     * saveForm writes.
     */
    DragLinearLayout formElementsLayout;
    /**
     * Save action, hidden while a save request is running and shown again if it fails.
     */
    MenuItem miActionSaveItem;
    /**
     * Progress indicator action, shown in place of the save action while a request runs.
     */
    MenuItem miActionProgressItem;
    /**
     * The section element built by the title dialog's OK handler; its Elements list is filled only
     * at save time from the ordered cards.
     */
    JSONObject sectionJsonObject = null;
    /**
     * Read by onBackPressed to decide whether to ask before leaving. Every builder sets it, so in
     * edit mode it is already true once the saved elements have been replayed.
     */
    private boolean didSomeChangesInForm = false;
    private HashMap<Integer, JSONObject> autoCompleteTextViewMapping = new HashMap<>();
    private boolean isTyping = false;
    private JSONObject jsonObjectAutoSearch = null;
    /**
     * Receives the background bitmap for toolbar theming. Picasso keeps targets only by weak
     * reference, so this field keeps the listener alive until the image arrives.
     */
    Target backgroundImageTarget;
    /**
     * Background image URL from the "background_url" extra; when null, no image is loaded and the
     * toolbar keeps its theme colours.
     */
    String backGroundImage;

    /**
     * MetaData of the first section in the incoming Elements. New elements start with its text as
     * their metaData, and getMataData falls back to it when an element has none.
     */
    JSONObject rootMetadata;
    /**
     * Form-level MetaData. The title dialog reads and writes the acknowledgement, click-through
     * and disableBack flags here and then stores the object back under the document's MetaData
     * key.
     */
    JSONObject formRootMetaData;
    /**
     * Text of the DataSource entry chosen for auto-complete elements. initElements resets it on
     * entry, and choosing the search item in the picker resets it before searching again.
     */
    String autoCompleteDataSource;

    //========================================//
    // Method to save the screen attributes   //
    //========================================//

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A Bundle cannot hold org.json objects, so the counter, the flags and the four JSON
        // values are stored as strings. These calls require jsonObject, sectionJsonObject and both
        // arrays to be non-null, which initParams sets up once the form JSON parses.
        outState.putInt("elementIndex", elementIndex);
        outState.putString("actionUrl", actionUrl);
        outState.putString("actionMethod", actionMethod);
        outState.putString("actionData", actionData);
        outState.putBoolean("isEdit", isEdit);
        outState.putString("jsonObject", jsonObject.toString());
        outState.putString("sectionJsonObject", sectionJsonObject.toString());
        outState.putString("jsonArrayElements", jsonArrayElements.toString());
        outState.putString("jsonArraySections", jsonArraySections.toString());
        super.onSaveInstanceState(outState);
    }

    //========================================//
    // Method to restore the screen attributes//
    //========================================//

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // The platform calls this after onStart, and so after onCreate has already run initParams;
        // the values read here therefore replace those taken from the intent.
        super.onRestoreInstanceState(savedInstanceState);

        elementIndex = savedInstanceState.getInt("elementIndex");
        actionUrl = savedInstanceState.getString("actionUrl");
        actionMethod = savedInstanceState.getString("actionMethod");
        actionData = savedInstanceState.getString("actionData");
        isEdit = savedInstanceState.getBoolean("isEdit");

        // Each key is null-checked on its own, so a missing key keeps the field's current value.
        // All four parses share one try block, so a parse error stops the keys that follow it.
        try {
            String jsonObjectString = savedInstanceState.getString("jsonObject");
            if (jsonObjectString != null) {
                jsonObject = new JSONObject(jsonObjectString);
            }

            String sectionJsonObjectString = savedInstanceState.getString("sectionJsonObject");
            if (sectionJsonObjectString != null) {
                sectionJsonObject = new JSONObject(sectionJsonObjectString);
            }

            String jsonArrayElementsString = savedInstanceState.getString("jsonArrayElements");
            if (jsonArrayElementsString != null) {
                jsonArrayElements = new JSONArray(jsonArrayElementsString);
            }

            String jsonArraySectionsString = savedInstanceState.getString("jsonArraySections");
            if (jsonArraySectionsString != null) {
                jsonArraySections = new JSONArray(jsonArraySectionsString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The order below matters. initParams must run first, because the title dialog reads
        // jsonObject and formRootMetaData and its OK handler writes into the arrays initParams
        // creates. generateCustomDialog fills defaultCustomDialogModels before any menu listener
        // can ask for it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_from);
        thisActivity = this;

        // The floating menu is made visible here whatever its visibility in the layout; the null
        // check guards layouts that have no such view.
        FloatingActionsMenu expandableMenu = (FloatingActionsMenu) findViewById(R.id.fam);
        if(expandableMenu != null) {
            expandableMenu.setVisibility(View.VISIBLE);
        }

        // The field name is kept exactly as declared below initParams; both views come from the
        // activity_create_from layout.
        scrollVieFormElements = (ScrollView) findViewById(R.id.scrollVieFormElements);
        formElementsLayout = (DragLinearLayout) findViewById(R.id.form_elements_container);

        initParams();
        initToolbar();
        editSectionTitle();

        // Only builds the list of picker entries; the picker sheet itself opens later from the
        // floating menu.
        generateCustomDialog();

        // The drag layout is given its enclosing ScrollView before any card is registered as
        // draggable.
        formElementsLayout.setContainerScrollView(scrollVieFormElements);
        formElementsLayout.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {

            @Override
            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {

            }

            public JSONArray RemoveJSONArrayElement(JSONArray jarray, int pos) {
                JSONArray Njarray = new JSONArray();
                try {
                    for (int i = 0; i < jarray.length(); i++) {
                        if (!jarray.isNull(i)) {
                            if (i != pos)
                                Njarray.put(jarray.get(i));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return Njarray;
            }
        });

        // Theming runs in two asynchronous steps: Picasso delivers the bitmap, then Palette
        // analyses it off the main thread and reports back in onGenerated.
        backgroundImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The colour count is capped at 24, which bounds the work Palette does on large
                // images.
                Palette.from(bitmap).maximumColorCount(24).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {

                        // -1 marks "no swatch found". Both values are overwritten together from
                        // the same swatch, so the text colour always matches the background it was
                        // chosen for.
                        int primaryColor = -1;
                        int primaryTextColor = -1;

                        // Swatches are tried in a fixed order: dark vibrant, vibrant, light
                        // vibrant, muted, dark muted, light muted. The first one present wins, and
                        // its title text colour is used so the toolbar title contrasts with that
                        // background.
                        if (palette.getDarkVibrantSwatch() != null) {
                            primaryColor = palette.getDarkVibrantSwatch().getRgb();
                            primaryTextColor = palette.getDarkVibrantSwatch().getTitleTextColor();
                        } else if (palette.getVibrantSwatch() != null) {
                            primaryColor = palette.getVibrantSwatch().getRgb();
                            primaryTextColor = palette.getVibrantSwatch().getTitleTextColor();
                        } else if (palette.getLightVibrantSwatch() != null) {
                            primaryColor = palette.getLightVibrantSwatch().getRgb();
                            primaryTextColor = palette.getLightVibrantSwatch().getTitleTextColor();
                        } else if (palette.getMutedSwatch() != null) {
                            primaryColor = palette.getMutedSwatch().getRgb();
                            primaryTextColor = palette.getMutedSwatch().getTitleTextColor();
                        } else if (palette.getDarkMutedSwatch() != null) {
                            primaryColor = palette.getDarkMutedSwatch().getRgb();
                            primaryTextColor = palette.getDarkMutedSwatch().getTitleTextColor();
                        } else if (palette.getLightMutedSwatch() != null) {
                            primaryColor = palette.getLightMutedSwatch().getRgb();
                            primaryTextColor = palette.getLightMutedSwatch().getTitleTextColor();
                        }

                        // Two shades are derived from one base colour through
                        // Utils.makeColorDarkLight: factor 0.6 for the status bar and 0.8 for the
                        // toolbar background.
                        if (primaryColor != -1) {
                            int  primaryColorDark = Utils.makeColorDarkLight(primaryColor, 0.6F);
                            int secondaryColorForHeader = Utils.makeColorDarkLight(primaryColor, 0.8F);
                            showActionBarColor(primaryColorDark, secondaryColorForHeader, primaryTextColor);
                        } else {
                            // With no usable swatch, the theme's dark and primary colours are used
                            // and the text colour is -1, which as an ARGB int is 0xFFFFFFFF,
                            // opaque white.
                            showActionBarColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark), ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary), -1);
                        }
                    }
                });
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // A failed load is only logged; the toolbar keeps the white title that initToolbar
                // set.
                Log.e("TwigMe", "In create form background image not loaded");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // The target must be assigned before these loads start; both requests deliver into that
        // same target.
        if (backGroundImage != null) {
            checkAndShowBackgroundImage(backGroundImage);
            Picasso.with(getApplicationContext()).load(backGroundImage).into(backgroundImageTarget);
        }

        FloatingActionsMenu expMenu = (FloatingActionsMenu)findViewById(R.id.fam);
        // Expanding and collapsing both open the element picker, so every toggle of the floating
        // menu shows it.
        expMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                showCustomDialog(defaultCustomDialogModels);
            }

            @Override
            public void onMenuCollapsed() {
                showCustomDialog(defaultCustomDialogModels);
            }
        });

        // findViewById on a view also matches the view itself, so this click listener is attached
        // to the floating menu found just above.
        expMenu.findViewById(R.id.fam).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showCustomDialog(defaultCustomDialogModels);
            }
        });
    }

    //=============================================================//
    // method to set initial Params based upon the launching intent //
    //=============================================================//

    ScrollView scrollVieFormElements;

    private void initParams() {

        // Both values are read straight from the intent; a missing extra leaves the field null.
        actionUrl = getIntent().getStringExtra("url");
        actionMethod = getIntent().getStringExtra("method");
        try{
            // The form JSON arrives as bytes and is unpacked by Utils.ungzip. Any failure,
            // including a missing extras bundle, shows a toast and returns before the JSON fields
            // below are created.
            actionData = Utils.ungzip(getIntent().getExtras().getByteArray("jsondata"));
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(thisActivity, null);
            return;
        }
        // Defaults to false, so a plain launch builds a new form.
        isEdit = getIntent().getBooleanExtra("edit", false);
        curr_context_Usertagid = getIntent().getStringExtra("CONTEXT_DATA_Usertagid");
        // Stays null when no background is supplied, which skips the image loading in onCreate.
        backGroundImage = getIntent().getStringExtra("background_url");

        try {

            jsonObject = new JSONObject(actionData);

            // The section and both arrays start empty; the section is filled by the title dialog
            // and the arrays by the element builders and saveForm.
            sectionJsonObject = new JSONObject();
            jsonArrayElements = new JSONArray();
            jsonArraySections = new JSONArray();

            // A MetaData key that is absent, or whose text is "NULL" in any case, gives a fresh
            // empty object. getString turns a JSON null into the text "null", so {"MetaData":null}
            // also ends up with an empty object.
            if(jsonObject.has("MetaData") && jsonObject.getString("MetaData") != null && !jsonObject.getString("MetaData").equalsIgnoreCase("NULL")) {
                formRootMetaData = jsonObject.getJSONObject("MetaData");
            } else {
                formRootMetaData = new JSONObject();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //=================================================================//
    // method to set initial tool bar values based upon input context //
    //=================================================================//

    private void initToolbar() {

        // The title shows the generic "create new form" text until the title dialog's OK handler
        // replaces it with the form title.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.createNewForm));
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // Title text is shown in white.
        if (toolbar != null) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
        }

    }

    //==============================================================================//
    // method to check availability of background image on the path mentioned below //
    //==============================================================================//

    private void checkAndShowBackgroundImage(String strImagePath) {

        // Only the last path segment of the image address is used as the cache file name; an
        // address ending in /images/bg.jpg gives "bg.jpg".
        String filename = FilenameUtils.getName(strImagePath);

        // The cache folder is <external
        // storage>/Android/data/<package>/files/images/BusinessBackgroundImageTemp, the
        // app-specific files area on external storage.
        File extStore = Environment.getExternalStorageDirectory();
        String packageName = getPackageName();
        String absPath = extStore.getAbsolutePath()+File.separator+"Android"+File.separator+"data"+File.separator+packageName+File.separator+"files"+File.separator+"images"+File.separator+"BusinessBackgroundImageTemp";

        File imageFile = new File(absPath, filename);

        // A cached local copy is used when it exists; otherwise Picasso fetches the original
        // address. Either way the bitmap goes to backgroundImageTarget.
        if (imageFile.exists()) {
            Uri myUri = Uri.fromFile(new File(imageFile.getAbsolutePath()));
            Picasso.with(thisActivity).load(myUri).into(backgroundImageTarget);
        } else {
            Picasso.with(thisActivity).load(strImagePath).into(backgroundImageTarget);
        }
    }


    //============================================================================//
    // method to color the tool bar with color wrt background image representation//
    //============================================================================//

    public void showActionBarColor(int primaryColor, int secondaryColor, int primaryTextColor){

        // The toolbar background takes the lighter derived shade; the title and subtitle both take
        // the swatch's title text colour.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(secondaryColor);
        toolbar.setTitleTextColor(primaryTextColor);
        toolbar.setSubtitleTextColor(primaryTextColor);

        // setting color to status bar
        if (Build.VERSION.SDK_INT >= 21) {
            setStatusBarColor(primaryColor);
        }

    }

    public void setStatusBarColor(int primaryColor) {

        // setStatusBarColor has a visible effect only when the window draws system bar backgrounds
        // and the translucent status flag is off, so both flags are adjusted first.
        Window window = thisActivity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The version is checked again here, so a direct call to this public method on an older
        // device skips the colour call.
        if (Build.VERSION.SDK_INT >= 21)  window.setStatusBarColor(primaryColor);

    }


    //============================================================================//
    // method to generate dialog box to insert form title and corresponding description and to add form
    //============================================================================//

    protected void editSectionTitle() {

        // The dialog's layout is inflated without a parent because AlertDialog becomes its parent
        // through setView.
        View dialogContent = View.inflate(this, R.layout.form_title_attributes_dialog, null);
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(thisActivity);
        alertDialog.setView(dialogContent);

        // Multi-line input with no Enter action means the Enter key inserts a line break instead
        // of triggering an IME action; the subtitle below gets the same treatment.
        final EditText title = (EditText) dialogContent.findViewById(R.id.title_edit_text);
        title.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
        title.setSingleLine(false);
        title.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        final TextView titleError = (TextView) dialogContent.findViewById(R.id.title_error);

        final EditText subtitle = (EditText) dialogContent.findViewById(R.id.subtitle_edit_text);
        subtitle.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
        subtitle.setSingleLine(false);
        subtitle.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        // The error toggles on the raw length while typing, but the OK handler checks the trimmed
        // length, so a title of only spaces hides the error here and is still rejected on OK.
        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String strTitle = title.getText().toString();

                if(strTitle.length() <=0) {
                    titleError.setVisibility(View.VISIBLE);
                } else {
                    titleError.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The three checkboxes map to the MetaData flags ClickThroughForSubmission,
        // IsFormAcknowledgementAllowed and disableBack, both when prefilling and when saving.
        final CheckBox chkFormCardClickToOpenInteraction = (CheckBox) dialogContent.findViewById(R.id.chkFormCardClickToOpenInteraction);
        final CheckBox chkIsAcknowledge = (CheckBox) dialogContent.findViewById(R.id.chkIsAcknowledge);
        final CheckBox chkFormSubmissionBackDisable = (CheckBox) dialogContent.findViewById(R.id.chkFormSubmissionBackDisable);
        final LinearLayout layAckMessage = (LinearLayout) dialogContent.findViewById(R.id.layAckMessage);
        final EditText form_ack_edit_text = (EditText) dialogContent.findViewById(R.id.form_ack_edit_text);
        form_ack_edit_text.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);


        // Ticking acknowledgement reveals the message row and moves focus into it; unticking hides
        // the row but keeps its text until the dialog is confirmed.
        chkIsAcknowledge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((CheckBox) v).isChecked()) {
                    layAckMessage.setVisibility(View.VISIBLE);
                    form_ack_edit_text.requestFocus();
                } else {
                    layAckMessage.setVisibility(View.GONE);
                }
            }
        });


        // Prefill happens only in edit mode. FormTitle is mandatory here: getString throws when it
        // is missing, and the catch then skips the rest of the prefill.
        if (isEdit) {
            try {
                String strFormTitle = jsonObject.getString("FormTitle");
                if(strFormTitle != null) {
                    title.setText(strFormTitle);
                } else {
                    title.setText(null);
                }

                // The description is optional; a missing key or JSON null leaves the field empty.
                if(jsonObject.has("FormDescription") && !jsonObject.isNull("FormDescription")) {
                    String strFormDescription = jsonObject.getString("FormDescription");
                    if(strFormDescription != null) {
                        subtitle.setText(strFormDescription);
                    } else {
                        subtitle.setText(null);
                    }
                }

                // The box is ticked only when the flag is present, non-null and true. The message
                // row becomes visible only when there is a real message, so "null" text from a
                // JSON null is not shown.
                if(formRootMetaData.has("IsFormAcknowledgementAllowed") && !formRootMetaData.isNull("IsFormAcknowledgementAllowed") && formRootMetaData.getBoolean("IsFormAcknowledgementAllowed")) {

                    chkIsAcknowledge.setChecked(true);

                    if(formRootMetaData.has("FormAcknowledgementMessage") && !formRootMetaData.isNull("FormAcknowledgementMessage") && !formRootMetaData.getString("FormAcknowledgementMessage").equalsIgnoreCase("null")) {
                        form_ack_edit_text.setText(formRootMetaData.getString("FormAcknowledgementMessage"));
                        layAckMessage.setVisibility(View.VISIBLE);
                    } else {
                        form_ack_edit_text.setText("");
                    }
                } else {
                    chkIsAcknowledge.setChecked(false);
                    form_ack_edit_text.setText("");
                }

                // A missing or null flag counts as false, as does the disableBack check below.
                if(formRootMetaData.has("ClickThroughForSubmission") && !formRootMetaData.isNull("ClickThroughForSubmission") && formRootMetaData.getBoolean("ClickThroughForSubmission")) {
                    chkFormCardClickToOpenInteraction.setChecked(true);
                } else {
                    chkFormCardClickToOpenInteraction.setChecked(false);
                }

                if(formRootMetaData.has("disableBack") && !formRootMetaData.isNull("disableBack")  && formRootMetaData.getBoolean("disableBack")) {
                    chkFormSubmissionBackDisable.setChecked(true);
                } else {
                    chkFormSubmissionBackDisable.setChecked(false);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both buttons get null listeners here; the real handlers are attached in onShow below.
        // AlertDialog's built-in button handling dismisses on every click, which would close the
        // dialog even when the title is invalid.
        alertDialog.setCancelable(false).setTitle(thisActivity.getResources().getString(R.string.enterFormDetails))
                .setNegativeButton(thisActivity.getResources().getString(R.string.cancel), null)
                .setPositiveButton(thisActivity.getResources().getString(R.string.ok), null);

        // The buttons exist only once the dialog is shown, which is why the handlers are attached
        // inside the OnShowListener.
        final AlertDialog alertD = alertDialog.create();
        alertD.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // Cancel closes not just the dialog but the whole screen, returning RESULT_OK with
                // refresh false through finishActivity.
                Button btnCancel = alertD.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        alertD.dismiss();
                        Utils.hideKeyboard(thisActivity);
                        finishActivity(false);
                    }
                });
                Button positiveButton = alertD.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The changed flag is set before validation, so even a rejected OK arms
                        // the unsaved-changes prompt in onBackPressed.
                        setChangesInFormStatus(true);
                        String strTitle = title.getText().toString();
                        // Trimmed check: "   " counts as empty and keeps the dialog open with the
                        // error shown.
                        if(strTitle.trim().length() <= 0) {
                            titleError.setVisibility(View.VISIBLE);
                        } else {
                            Utils.hideKeyboard(thisActivity);

                            if (strTitle.length() > 0) {
                                // The section card is added first, so it takes the tag
                                // elementIndex (0 on a fresh screen) and advances the counter. The
                                // section JSON then takes the next value: tag 0, SequenceNo 1, and
                                // the first element gets index 2.
                                addSectionInputWidget(strTitle);
                                if (getSupportActionBar() != null) {
                                    getSupportActionBar().setTitle(strTitle);
                                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                                }

                                try {
                                    // A new section object is built on every accepted OK; any
                                    // earlier sectionJsonObject is replaced.
                                    sectionJsonObject = new JSONObject();
                                    sectionJsonObject.put("ElementType", "SECTION");
                                    sectionJsonObject.put("SequenceNo", elementIndex++);
                                    sectionJsonObject.put("FieldLabel", strTitle);
                                    // FormTitle is written on the document here, while the toolbar
                                    // title was set just above.
                                    jsonObject.put("FormTitle", strTitle);

                                    // Elements are loaded only after the section exists, so they
                                    // receive indexes that follow the section's and their cards
                                    // land below it.
                                    initElements();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            // An empty description is not written, so in edit mode the previous
                            // FormDescription stays in the document.
                            if (subtitle.getText().toString().length() > 0) {
                                try {
                                    jsonObject.put("FormDescription", subtitle.getText().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Insert Acknowledgement
                            try {

                                // With acknowledgement off, the message is stored as JSON null
                                // instead of being removed, so the key stays present in the
                                // output.
                                if(chkIsAcknowledge.isChecked()) {
                                    formRootMetaData.put("IsFormAcknowledgementAllowed", true);
                                    formRootMetaData.put("FormAcknowledgementMessage", form_ack_edit_text.getText().toString());
                                } else {
                                    formRootMetaData.put("IsFormAcknowledgementAllowed", false);
                                    formRootMetaData.put("FormAcknowledgementMessage", JSONObject.NULL);
                                }

                                formRootMetaData.put("ClickThroughForSubmission", chkFormCardClickToOpenInteraction.isChecked());

                                if(chkFormSubmissionBackDisable.isChecked()) {
                                    formRootMetaData.put("disableBack", true);
                                } else {
                                    formRootMetaData.put("disableBack", false);
                                }

                                // formRootMetaData is the same object read during prefill, so the
                                // edit replaces flags inside it and keeps any other keys it
                                // already had.
                                jsonObject.put("MetaData", formRootMetaData);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The dialog closes only on a valid title; an invalid one leaves it
                            // open with the error visible.
                            alertD.dismiss();
                        }
                    }
                });
            }
        });
        // The keyboard opens together with the dialog so the title can be typed at once.
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertD.show();
    }


    //============================================================================//
    // method to fill form elements
    //============================================================================//

    private void initElements() {

        // These locals are reset at the top of every loop pass, so values from one element do not
        // carry into the next.
        String column;
        String defaultOption;
        boolean required;
        String adminDataSource;
        String hint;
        String attributes;
        String elementID, fieldLabel;
        ArrayList<String> spinnerOptions = new ArrayList<>();
        ArrayList<String> radioGroupOptions = new ArrayList<>();
        // Reset so that a data source found for an earlier load is not reused.
        autoCompleteDataSource = null;


        if (isEdit) {
            try {


                // Edit mode expects Elements[0] to be the section, whose own Elements list holds
                // the fields; only the first section is read.
                JSONArray jsonArray = jsonObject.getJSONArray("Elements");
                JSONObject sectionObject = jsonArray.getJSONObject(0);
                if(sectionObject.has("MetaData")) {
                    rootMetadata = sectionObject.getJSONObject("MetaData");
                }
                jsonArray = sectionObject.getJSONArray("Elements");

                String elementDefaultValue = null;
                String listDefaultValue = null;
                String dataSourceKey = null;
                boolean userForLeaderShipBoard;
                // Each element is dispatched by ElementType to the builder that also serves the
                // dialog callbacks, so loaded and newly added elements produce identical cards and
                // JSON.
                for (int i = 0; i < jsonArray.length(); i++) {

                    spinnerOptions.clear();
                    radioGroupOptions.clear();
                    adminDataSource = null;
                    column = null;
                    listDefaultValue = null;
                    elementDefaultValue = null;
                    required = false;
                    userForLeaderShipBoard = false;
                    hint = null;
                    attributes = null;
                    // This local shadows the document field; keys of the document itself are read
                    // through this.jsonObject below.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // ElementID, FieldLabel, Required, ElementType and LinkedTo are mandatory: a
                    // missing key throws, the outer catch ends the whole loop, and the elements
                    // that follow are not loaded.
                    elementID = jsonObject.getString("ElementID");
                    fieldLabel = jsonObject.getString("FieldLabel");
                    // Required is stored as an int: 1 means required, any other value means
                    // optional.
                    required = jsonObject.getInt("Required") == 1;
                    // UseForLeadershipBoard is optional; only the value 1 turns it on.
                    userForLeaderShipBoard = jsonObject.has("UseForLeadershipBoard")?jsonObject.getInt("UseForLeadershipBoard") == 1:false;
                    String elementType = jsonObject.getString("ElementType");
                    String linkedTo_elements = jsonObject.getString("LinkedTo");


                    // getString renders a JSON null as the text "null", so that text is treated
                    // the same as a missing key.
                    if (jsonObject.has("Attributes")) {
                        if (jsonObject.getString("Attributes") != null && !jsonObject.getString("Attributes").equals("null")) {
                            attributes = jsonObject.getString("Attributes");
                        }
                    }


                    // The same "null" text rule keeps a JSON null DefaultValue out of
                    // elementDefaultValue.
                    if (jsonObject.has("DefaultValue")) {
                        if (jsonObject.getString("DefaultValue") != null && !jsonObject.getString("DefaultValue").equals("null")) {

                            elementDefaultValue = jsonObject.getString("DefaultValue");
                        }
                    }

                    // elementMetaData keeps the raw MetaData text, which AUTO_COMPLETE and
                    // TEMP_ADMIN_LIST receive as is; the other types go through getMataData.
                    String elementMetaData = null;
                    boolean showAsProgress = false;
                    boolean useThisToSendNotification = false;
                    // Column, UseThisToSendNotification, DataSourceKey and ShowAsProgress are each
                    // read only when present, so absent keys keep their defaults.
                    if (jsonObject.has("MetaData")) {
                        elementMetaData = jsonObject.getString("MetaData");
                        if (elementMetaData != null && !elementMetaData.equals("null")) {
                            if (jsonObject.getJSONObject("MetaData").has("Column")) {
                                column = jsonObject.getJSONObject("MetaData").getString("Column");
                            }

                            if (jsonObject.getJSONObject("MetaData").has("UseThisToSendNotification")) {
                                useThisToSendNotification = jsonObject.getJSONObject("MetaData").getBoolean("UseThisToSendNotification");
                            }


                            if(jsonObject.getJSONObject("MetaData").has("DataSourceKey")) {
                                dataSourceKey = jsonObject.getJSONObject("MetaData").getString("DataSourceKey");
                            }

                            if(jsonObject.getJSONObject("MetaData").has("ShowAsProgress")) {
                                showAsProgress = jsonObject.getJSONObject("MetaData").getBoolean("ShowAsProgress");
                            }

                        }
                    }

                    // The admin data source is document-level, so every element gets the same
                    // value; a lookup failure leaves it null.
                    try {
                        adminDataSource = null;
                        if (this.jsonObject.has("TempAdminDataSource")) {
                            if (this.jsonObject.getJSONObject("TempAdminDataSource").has("ElementDataSource")) {
                                adminDataSource = this.jsonObject.getJSONObject("TempAdminDataSource").getJSONObject("ElementDataSource").toString();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // If data source available for this API, then loop through each element type and get the data source
                    // that contains the element type, to fill in the autoCompleteDataSource variable.
                    if (this.jsonObject.has("DataSource")) {
                        JSONArray jsonArrayDataSource = this.jsonObject.getJSONArray("DataSource");
                        for (int j = 0; j < jsonArrayDataSource.length(); j++) {
                            JSONObject objDataSource = jsonArrayDataSource.getJSONObject(j);
                            if (objDataSource.get("ElementType").toString().equals(elementType)) {
                                autoCompleteDataSource = objDataSource.toString();
                                break;
                            }
                        }
                    }


                    // Each case uses the next elementIndex and passes isEdit false, so a saved
                    // form that repeats an ElementID gets a toast and the repeated element is
                    // skipped.
                    switch (elementType) {

                        //==========================//
                        // case of LABEL element    //
                        //==========================//

                        case "TEXT_VIEW":

                            // Labels carry no Required flag and no default value; only text,
                            // metadata and attributes.
                            addLabelInputWidget(elementIndex++, false, elementID, fieldLabel, getMataData(elementMetaData),attributes);

                            break;

                        //==========================//
                        // case of EDITBox element  //
                        //==========================//

                        case "EDIT_TEXT":
                            // Hint is mandatory for EDIT_TEXT: getString throws on a missing key.
                            hint = jsonObject.getString("Hint");

                            // A progress slider is saved as EDIT_TEXT, so the ShowAsProgress
                            // metadata flag is what tells the two apart on reload.
                            if(showAsProgress) {
                                addProgressBarInputWidget(elementIndex++, false, elementID, fieldLabel, required, getMataData(elementMetaData), userForLeaderShipBoard, attributes);
                            } else {
                                addEditTextInputWidget(elementIndex++, false, elementID, fieldLabel, hint, required, getMataData(elementMetaData), userForLeaderShipBoard, attributes, elementDefaultValue);
                            }

                            break;

                        //=============================//
                        // case of CHECKBOX element    //
                        //=============================//

                        case "CHECK_BOX":

                            // Boolean.valueOf gives true only for "true" in any letter case; "1",
                            // "yes" or "null" all give false.
                            boolean defaultValue = Boolean.valueOf(jsonObject.getString("DefaultValue"));
                            addCheckBoxInputWidget(elementIndex++, false, elementID, fieldLabel, defaultValue, getMataData(elementMetaData), attributes);

                            break;

                        //==============================//
                        // case of RADIOGROUP element   //
                        //==============================//

                        case "RADIO_GROUP":

                            // radioGroupOptions is cleared and reused on each pass, so the builder
                            // keeps its own copy for the card's edit button.
                            JSONArray optionsArray = jsonObject.getJSONArray("Options");

                            if (optionsArray != null) {
                                for (int j = 0; j < optionsArray.length(); j++) {
                                    radioGroupOptions.add(optionsArray.get(j).toString());
                                }
                            }

                            // A JSON null default becomes the text "null" here, which matches no
                            // option, so no radio button starts checked.
                            defaultOption = jsonObject.getString("DefaultValue");
                            addRadioGroupInputWidget(elementIndex++, false, elementID, fieldLabel, radioGroupOptions, defaultOption, getMataData(elementMetaData), attributes);
                            break;

                        //==============================//
                        // case of SPINNER element      //
                        //==============================//

                        case "SPINNER":

                            JSONArray optionsArraySpinner = jsonObject.getJSONArray("Options");
                            if (optionsArraySpinner != null) {
                                for (int j = 0; j < optionsArraySpinner.length(); j++) {
                                    spinnerOptions.add(optionsArraySpinner.get(j).toString());
                                }
                            }

                            // Unlike the radio group, a JSON null default is kept as a real null
                            // here.
                            listDefaultValue = null;
                            if (!jsonObject.isNull("DefaultValue")) {
                                listDefaultValue = jsonObject.getString("DefaultValue");
                            }

                            addSpinnerInputWidget(elementIndex++, false, elementID, fieldLabel, spinnerOptions, listDefaultValue, getMataData(elementMetaData), required, attributes);
                            break;

                        //====================================//
                        // case of RATING BAR element         //
                        //====================================//

                        case "RATING_BAR":

                            // Rating bar, date picker and time picker need only the common fields
                            // plus metadata.
                            addRatingBarInputWidget(elementIndex++, false, elementID, fieldLabel, required, getMataData(elementMetaData), attributes);
                            break;

                        //=========================================//
                        // case of DATE PICKER element             //
                        //=========================================//

                        case "DATE_PICKER":

                            addDatePickerInputWidget(elementIndex++, false, elementID, fieldLabel, required, getMataData(elementMetaData), attributes);

                            break;

                        //=========================================//
                        // case of TIME PICKER element             //
                        //=========================================//

                        case "TIME_PICKER":

                            addTimePickerInputWidget(elementIndex++, false, elementID, fieldLabel, required, getMataData(elementMetaData), attributes);

                            break;


                        //=========================================//
                        // case of AUTO SEARCH element             //
                        //=========================================//
                        case "AUTO_COMPLETE":
                            // Auto-complete gets the raw element metadata, with no section
                            // fallback, together with the data source found for its type above.
                            hint = jsonObject.getString("Hint");

                            addAutoSearchInputWidget(elementIndex++, false, elementID, fieldLabel, linkedTo_elements, column, elementMetaData, autoCompleteDataSource, useThisToSendNotification, required, dataSourceKey, hint, attributes);
                            break;

                        //=========================================//
                        // case of FILL ADMIN DYNAMIC LIST element //
                        //=========================================//

                        case "TEMP_ADMIN_LIST":

                            // The admin list also receives raw element metadata, plus the
                            // document-level admin data source found above.
                            addSpinnerAdminsInputWidget(elementIndex++, false, required, elementID, fieldLabel, elementMetaData, adminDataSource, attributes);
                            break;

                        //============================================//
                        // case of FILL UPLOAD DYNAMIC Button element //
                        //============================================//

                        case "UPLOAD_FILE_IMAGE":

                            addUploadInputWidget(elementIndex++, false, elementID, fieldLabel, required, getMataData(elementMetaData), attributes);
                            break;

                        //============================================//
                        // case of FILL LOCATION CAPTURE Button element //
                        //============================================//

                        case "GPS":

                            addLocationCaptureInputWidget(elementIndex++, false, elementID, fieldLabel, required, getMataData(elementMetaData), attributes);
                            break;

                        // The section itself is not replayed as a card; addSectionInputWidget
                        // already made its card before initElements ran.
                        case "SECTION":
                            break;

                        default:
                            break;
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            try {
                // A new form only takes over the first section's metadata, so new elements start
                // with it as their metaData.
                if (jsonObject.has("Elements")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("Elements");
                    JSONObject sectionObject = jsonArray.getJSONObject(0);
                    if(sectionObject.has("MetaData")) {
                        rootMetadata = sectionObject.getJSONObject("MetaData");
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Element metadata wins whenever it is non-blank. Otherwise the section metadata text is
     * returned, and null when both are missing; for example, a null element value with a section
     * metadata of {"a":1} returns that section text.
     */
    private String getMataData(String elementMetaData) {

        String metaData = null;

        if(rootMetadata != null) {
            metaData = rootMetadata.toString();
        }

        // Element metadata takes precedence over the section metadata.
        if(elementMetaData != null && elementMetaData.trim().length() != 0) {
            metaData = elementMetaData;
        }

        return metaData;
    }


    /**
     * Copies by serialising the object to JSON with Gson and parsing it back, so the copy shares
     * no references with the original for the fields Gson handles; any failure is printed and
     * gives null.
     */
    public <T> T deepCopy(T object, Class<T> oClass) {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(object, oClass);
            return gson.fromJson(json, oClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //============================================================//
    // AUTO SEARCH
    //============================================================//

    private void showAutoSearchDialog(int elementIndex, boolean isEdit, String elementId, String elementName, String linkedTo_elements, String column, boolean useThisToSendNotification, String AutoCompleteDataSource, boolean required, String dataSourceKey, String metaData, String hint, String attributes) {

        // Every show*Dialog method follows one pattern: build the fragment with the current values
        // (nulls for a new element), forward its callback to the matching add*InputWidget builder,
        // block back-press and outside-touch dismissal, then show it. elementIndex and isEdit
        // travel through the fragment unchanged, so the callback rebuilds the same slot.
        FragmentManager fm = getSupportFragmentManager();
        AutoSearchDialogFragment autoSearchDialogFragment = AutoSearchDialogFragment.newInstance(elementIndex, isEdit, elementId, elementName, linkedTo_elements, column, useThisToSendNotification, AutoCompleteDataSource, required, dataSourceKey, metaData, hint,attributes);
        // The callback lists metaData before the data source, while newInstance takes them the
        // other way round; this forwarding passes them in the builder's own parameter order.
        autoSearchDialogFragment.setOnAutoSearchAddedListener(new AutoSearchDialogFragment.OnAutoSearchAddedListener() {
            @Override
            public void onAutoSearchAdded(int elementIndex, boolean isEdit, String elementId, String elementName, String linkedTo_elements, String column, String metaData, String autoCompleteDataSource, boolean useThisToSendNotification, boolean required, String dataSourceKey, String hint, String attributes) {
                addAutoSearchInputWidget(elementIndex, isEdit, elementId, elementName, linkedTo_elements, column, metaData, autoCompleteDataSource, useThisToSendNotification, required, dataSourceKey, hint,attributes);
            }
        });
        // Not cancelable, so a back press or outside touch does not dismiss it.
        autoSearchDialogFragment.setCancelable(false);
        autoSearchDialogFragment.show(fm, "fragment_autosearch");
    }

    /**
     * Same flow for a location capture element; the callback rebuilds the card at the same index
     * it was opened with.
     */
    private void showLocationCaptureDialog(int elementIndex, boolean isEdit, String elementId, String elementName, boolean required, String metaData, String attributes) {
        FragmentManager fm = getSupportFragmentManager();
        LocationCaptureFragment locationCaptureFragment = LocationCaptureFragment.newInstance(elementIndex, isEdit, elementId, elementName, required, metaData,attributes);
        locationCaptureFragment.setOnLocationCaptureAddedListener(new LocationCaptureFragment.OnLocationCaptureAddedListener() {
            @Override
            public void onLocationCaptureAdded(int elementIndex, boolean isEdit, String elementId, String elementName, boolean required, String metaData, String attributes) {
                addLocationCaptureInputWidget(elementIndex, isEdit, elementId, elementName, required, metaData,attributes);
            }
        });
        locationCaptureFragment.setCancelable(false);
        locationCaptureFragment.show(fm, "fragment_location_capture");
    }

    /**
     * Same flow for an upload element; its card is a button preview labelled with the element
     * name.
     */
    private void showUploadDialog(int elementIndex, boolean isEdit, String elementId, String elementName, boolean required, String metaData,String attributes) {

        FragmentManager fm = getSupportFragmentManager();
        UploadDialogFragment uploadDialogFragment = UploadDialogFragment.newInstance(elementIndex, isEdit, elementId, elementName, required,metaData,attributes);
        uploadDialogFragment.setOnUploadButtonAddedListener(new UploadDialogFragment.OnUploadButtonAddedListener() {
            @Override
            public void onUploadButtonAdded(int elementIndex, boolean isEdit, String elementId, String elementName, boolean required, String metaData,String attributes) {
                addUploadInputWidget(elementIndex, isEdit, elementId, elementName, required, metaData,attributes);
            }
        });
        uploadDialogFragment.setCancelable(false);
        uploadDialogFragment.show(fm, "fragment_upload");
    }

    /**
     * The progress dialog reports back through addProgressBarInputWidget, which stores the element
     * as EDIT_TEXT.
     */
    private void showProgressBarDialog(int elementIndex, boolean isEdit, String elementId, String elementName, boolean required, String metaData, boolean userForLeaderShipBoard, String attributes) {

        FragmentManager fm = getSupportFragmentManager();
        ProgressBarDialogFragment progressBarDialogFragment = ProgressBarDialogFragment.newInstance(elementIndex, isEdit, elementId, elementName, required, metaData,userForLeaderShipBoard,attributes);
        progressBarDialogFragment.setOnProgressBarAddedListener(new ProgressBarDialogFragment.OnProgressBarAddedListener() {
            @Override
            public void onProgressBarAdded(int elementIndex, boolean isEdit, String elementId, String elementName, boolean required, String metaData, boolean userForLeaderShipBoard, String attributes) {
                addProgressBarInputWidget(elementIndex, isEdit, elementId, elementName, required, metaData,userForLeaderShipBoard,attributes);
            }

        });
        progressBarDialogFragment.setCancelable(false);
        progressBarDialogFragment.show(fm, "fragment_progress_bar");
    }

    /**
     * Labels carry only ID, text, metadata and attributes, so this dialog passes no required flag.
     */
    private void showLabelDialog(int elementIndex, boolean isEdit, String elementId, String elementName, String metaData, String attributes) {

        FragmentManager fm = getSupportFragmentManager();
        LabelDialogFragment labelDialogFragment = LabelDialogFragment.newInstance(elementIndex, isEdit, elementId, elementName, metaData, attributes);
        labelDialogFragment.setOnLabelAddedListener(new LabelDialogFragment.OnLabelAddedListener() {
            @Override
            public void onLabelAdded(int elementIndex, boolean isEdit, String elementId, String elementName, String metaData, String attributes) {
                addLabelInputWidget(elementIndex, isEdit, elementId, elementName, metaData,attributes);
            }

        });
        labelDialogFragment.setCancelable(false);
        labelDialogFragment.show(fm, "fragment_label");
    }

    /**
     * newInstance takes required before hint, while the callback and the builder take hint before
     * required; the forwarding below keeps the builder's order.
     */
    private void showEditTextDialog(int elementIndex, boolean isEdit, String elementId, String elementName, boolean required, String hint, String metaData, boolean userForLeaderShipBoard, String attributes,String defaultValue) {
        FragmentManager fm = getSupportFragmentManager();
        EditTextDialogFragment editTextDialogFragment = EditTextDialogFragment.newInstance(elementIndex, isEdit, elementId, elementName, required, hint, metaData, userForLeaderShipBoard, attributes,defaultValue);
        editTextDialogFragment.setOnEditTextAddedListener(new EditTextDialogFragment.OnEditTextAddedListener() {
            @Override
            public void onEditTextAdded(int elementIndex, boolean isEdit, String elementId, String elementName, String hint, boolean required, String metaData, boolean userForLeaderShipBoard, String attributes, String defaultValue) {
                addEditTextInputWidget(elementIndex, isEdit, elementId, elementName, hint, required, metaData, userForLeaderShipBoard, attributes,defaultValue);
            }

        });
        editTextDialogFragment.setCancelable(false);
        editTextDialogFragment.show(fm, "fragment_edit_text");
    }

    /**
     * The default value for a checkbox is a boolean here and is stored as the text "true" or
     * "false" by the builder.
     */
    private void showCheckBoxDialog(int elementIndex, boolean isEdit, String elementId, String elementName, boolean defaultValue, String metaData, String attributes) {
        FragmentManager fm = getSupportFragmentManager();
        CheckBoxDialogFragment checkBoxDialogFragment = CheckBoxDialogFragment.newInstance(elementIndex, isEdit, elementId, elementName, defaultValue, metaData,attributes);
        checkBoxDialogFragment.setOnCheckBoxAddedListener(new CheckBoxDialogFragment.OnCheckBoxAddedListener() {
            @Override
            public void onCheckBoxAdded(int elementIndex, boolean isEdit, String elementId, String elementName, boolean defaultValue, String metaData, String attributes) {
                addCheckBoxInputWidget(elementIndex, isEdit, elementId, elementName, defaultValue, metaData,attributes);
            }

        });
        checkBoxDialogFragment.setCancelable(false);
        checkBoxDialogFragment.show(fm, "fragment_edit_text");
    }

    /**
     * The date picker dialog defines the element only; the calendar shown on the card is opened by
     * the no-argument overload.
     */
    private void showDatePickerDialog(int elementIndex, boolean isEdit, String elementId, String elementName, boolean required, String metaData, String attributes) {

        FragmentManager fm = getSupportFragmentManager();
        DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment.newInstance(elementIndex, isEdit, elementId, elementName, required, metaData,attributes);
        datePickerDialogFragment.setOnDatePickerAddedListener(new DatePickerDialogFragment.OnDatePickerAddedListener() {
            @Override
            public void onDatePickerAdded(int elementIndex, boolean isEdit, String elementId, String elementName, boolean required, String metaData, String attributes) {
                addDatePickerInputWidget(elementIndex, isEdit, elementId, elementName, required, metaData,attributes);
            }

        });
        datePickerDialogFragment.setCancelable(false);
        datePickerDialogFragment.show(fm, "fragment_date_picker");
    }


    /**
     * As with dates, this configures the element; the card's clock is opened by the no-argument
     * overload.
     */
    private void showTimePickerDialog(int elementIndex, boolean isEdit, String elementId, String elementName, boolean required, String metaData, String attributes){

        FragmentManager fm = getSupportFragmentManager();
        TimePickerDialogFragment timePickerDialogFragment = TimePickerDialogFragment.newInstance(elementIndex, isEdit, elementId, elementName, required, metaData, attributes);
        timePickerDialogFragment.setOnTimePickerAddedListener(new TimePickerDialogFragment.OnTimePickerAddedListener() {
            @Override
            public void onTimePickerAdded(int elementIndex, boolean isEdit, String elementId, String elementName, boolean required, String metaData, String attributes) {
                addTimePickerInputWidget(elementIndex, isEdit, elementId, elementName, required, metaData ,attributes);
            }
        });

        timePickerDialogFragment.setCancelable(false);
        timePickerDialogFragment.show(fm, "fragment_time_picker");
    }


    /**
     * Same flow for a rating bar element.
     */
    private void showRatingBarDialog(int elementIndex, boolean isEdit, String elementId, String elementName, boolean required, String metaData, String attributes) {
        FragmentManager fm = getSupportFragmentManager();
        RatingBarDialogFragment ratingBarDialogFragment = RatingBarDialogFragment.newInstance(elementIndex, isEdit, elementId, elementName, required, metaData, attributes);
        ratingBarDialogFragment.setOnRatingBarAddedListener(new RatingBarDialogFragment.OnRatingBarAddedListener() {
            @Override
            public void onRatingBarAdded(int elementIndex, boolean isEdit, String elementId, String elementName, boolean required, String metaData, String attributes) {
                addRatingBarInputWidget(elementIndex, isEdit, elementId, elementName, required, metaData,attributes);
            }
        });
        ratingBarDialogFragment.setCancelable(false);
        ratingBarDialogFragment.show(fm, "fragment_rating_bar");
    }

    /**
     * The option list is passed both ways; the builder copies it before keeping it for a later
     * edit.
     */
    private void showRadioGroupDialog(int elementIndex, boolean isEdit, String elementId, String elementName, ArrayList<String> spinnerOptions, String defaultOption, String metaData, String attributes) {

        FragmentManager fm = getSupportFragmentManager();
        RadioGroupDialogFragment radioGroupDialogFragment = RadioGroupDialogFragment.newInstance(elementIndex, isEdit, elementId, elementName, spinnerOptions, defaultOption, metaData,attributes);
        radioGroupDialogFragment.setOnRadioGroupAddedListener(new RadioGroupDialogFragment.OnRadioGroupAddedListener() {
            @Override
            public void onRadioGroupAdded(int elementIndex, boolean isEdit, String elementId, String elementName, ArrayList<String> spinnerOptions, String defaultOption, String metaData, String attributes) {
                addRadioGroupInputWidget(elementIndex, isEdit, elementId, elementName, spinnerOptions, defaultOption, metaData,attributes);
            }

        });
        radioGroupDialogFragment.setCancelable(false);
        radioGroupDialogFragment.show(fm, "fragment_radio_group");

    }

    /**
     * Unlike the other dialogs, this one also receives the activity, together with the admin data
     * source taken from the document.
     */
    private void showSpinnerAdminsDialog(int elementIndex, boolean isEdit, boolean required, String elementId, String elementName, String metaData, String adminDataSource, String attributes) {

        FragmentManager fm = getSupportFragmentManager();
        SpinnerAdminsDialogFragment spinnerDialogFragment = SpinnerAdminsDialogFragment.newInstance(elementIndex, isEdit, required, elementId, elementName, metaData, adminDataSource, thisActivity, attributes);
        spinnerDialogFragment.setOnSpinnerAdminsAddedListener(new SpinnerAdminsDialogFragment.OnSpinnerAdminsAddedListener() {
            @Override
            public void onSpinnerAdminsAdded(int elementIndex, boolean isEdit, boolean required, String elementId, String elementName, String metaData, String adminDataSource, String attributes) {
                addSpinnerAdminsInputWidget(elementIndex, isEdit, required, elementId, elementName, metaData, adminDataSource,attributes);
            }

        });
        spinnerDialogFragment.setCancelable(false);
        spinnerDialogFragment.show(fm, "fragment_spinner");
    }

    /**
     * Same flow for a spinner; the builder copies the options before keeping them.
     */
    private void showSpinnerDialog(int elementIndex, boolean isEdit, String elementId, String elementName, ArrayList<String> spinnerOptions, String defaultOption, String metaData, boolean required, String attributes) {

        FragmentManager fm = getSupportFragmentManager();
        SpinnerDialogFragment spinnerDialogFragment = SpinnerDialogFragment.newInstance(elementIndex, isEdit, elementId, elementName, spinnerOptions, defaultOption, metaData, required,attributes);
        spinnerDialogFragment.setOnSpinnerAddedListener(new SpinnerDialogFragment.OnSpinnerAddedListener() {
            @Override
            public void onSpinnerAdded(int elementIndex, boolean isEdit, String elementId, String elementName, ArrayList<String> spinnerOptions, String defaultOption, String metaData, boolean required, String attributes) {
                addSpinnerInputWidget(elementIndex, isEdit, elementId, elementName, spinnerOptions, defaultOption, metaData, required,attributes);
            }

        });
        spinnerDialogFragment.setCancelable(false);
        spinnerDialogFragment.show(fm, "fragment_spinner");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The two items are cached so saveForm can swap them while a request runs.
        getMenuInflater().inflate(R.menu.form_actionbar, menu);
        miActionSaveItem = menu.findItem(R.id.menu_save);
        miActionProgressItem = menu.findItem(R.id.menu_progress);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The save action validates and uploads through saveForm; every item is still passed to
        // the superclass afterwards.
        if (id == R.id.menu_save) {
            prepareFormJson();
            saveForm();
        }
        return super.onOptionsItemSelected(item);
    }

    //========================================//
    // method to create Edit Button
    //========================================//

    private Button getEditButton() {

        // Builds a small icon-only button for a card's action row.
        Button button = new Button(thisActivity);

        // The icon is looked up by resource name at run time; getIdentifier returns 0 when no such
        // mipmap exists.
        int editId = thisActivity.getResources().getIdentifier("ic_action_edit", "mipmap", thisActivity.getPackageName());
        button.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.transparent));
        button.setTextColor(ContextCompat.getColor(thisActivity, R.color.ColorPrimaryText));
        // The image resource replaces the transparent background colour set just above, so the
        // icon is what shows.
        button.setBackgroundResource(editId);
        // All minimum sizes are zeroed so the button shrinks to its background drawable instead of
        // the default touch-target size.
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setMinimumHeight(0);
        button.setMinimumWidth(0);
        // The 16 here is in raw pixels, not density-independent units.
        button.setPadding((16),0,0,0);
        button.setGravity(Gravity.CENTER_VERTICAL);

        return button;
    }

    //========================================//
    // method to create Delete Button
    //========================================//

    private Button getDeleteButton() {

        // Same construction as getEditButton, with the delete icon.
        Button button = new Button(thisActivity);

        int deleteId = thisActivity.getResources().getIdentifier("ic_action_delete", "mipmap", thisActivity.getPackageName());
        button.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.transparent));
        button.setTextColor(ContextCompat.getColor(thisActivity, R.color.ColorPrimaryText));
        button.setBackgroundResource(deleteId);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setMinimumHeight(0);
        button.setMinimumWidth(0);
        button.setPadding((16),0,0,0);
        button.setGravity(Gravity.CENTER_VERTICAL);

        return button;
    }


    //========================================//
    // method to remove Element
    //========================================//

    private void removeElementAt(final int index) {

        // Deletion happens only after the user confirms; "no" just closes the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(thisActivity);
        alertDialog.setTitle(thisActivity.getResources().getString(R.string.alert));
        alertDialog.setMessage(thisActivity.getResources().getString(R.string.deleteThisElement));
        alertDialog.setPositiveButton(thisActivity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // instanceof is false for a null result, so a missing card skips the removal
                // without a null error.
                if(formElementsLayout.findViewWithTag(index) instanceof LinearLayout) {
                    LinearLayout linearLayout = (LinearLayout) formElementsLayout.findViewWithTag(index);
                    if(linearLayout != null) {
                        formElementsLayout.removeView(linearLayout);
                    }
                }

                // The map entry goes so its ElementID can be reused. The JSON slot is set to null
                // rather than removed, so every other element keeps its index, and saveForm and
                // isInputValid skip the null.
                elements.remove(index);
                try {
                    jsonArrayElements.put(index, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(thisActivity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    //========================================//
    // method to Add Section Input Widget
    //========================================//

    private void addSectionInputWidget(String strTitle) {

        // Builds the non-editable header card for the section title; it has no edit or delete
        // buttons and no JSON entry of its own.
        LinearLayout linearLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        float density = getResources().getDisplayMetrics().density;
        // The 60dp left margin lines this card up with element cards, which sit to the right of a
        // 50dp move icon plus their own 10dp margin; at density 3 it is 180 px.
        int leftMargin = (int) (60 * density);
        int rightMargin = (int) (10 * density);
        int padding = (int) (10 * density);

        linearLayoutParams.setMargins(leftMargin, 0, rightMargin, 0);

        linearLayout.setPadding(padding, padding, padding, padding);
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The card takes the current index and the counter then advances, so on a fresh screen the
        // card is tagged 0 and the section JSON built afterwards gets 1.
        linearLayout.setTag(elementIndex);
        elementIndex++;

        TextView textView = new TextView(thisActivity);
        textView.setText(strTitle);
        textView.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) (5 * density));
        textView.setLayoutParams(params);

        // Add the textView
        linearLayout.addView(textView);

        View view = new View(thisActivity);
        // The divider is 5 raw pixels high and spans the card's width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5);
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(Color.parseColor("#B3B3B3"));
        linearLayout.addView(view);

        // Added without setViewDraggable, so the header is not registered for dragging like the
        // element cards are.
        formElementsLayout.addView(linearLayout);

    }


    //====================================================================//
    // REMOVE SELECTED ELEMENT FROM A LAYOUT USING INDEX //
    //====================================================================//
    private void removeElementFromLayoutAt(int index){

        // Used by every builder before rebuilding a card, so an edit replaces the old card instead
        // of adding a second one with the same tag.
        if(formElementsLayout.findViewWithTag(index) instanceof LinearLayout){
            LinearLayout linearLayout = (LinearLayout) formElementsLayout.findViewWithTag(index);
            if(linearLayout != null) {
                formElementsLayout.removeView(linearLayout);
            }
        }

    }


    //====================================================================//
    // ADD UPLOAD INPUT WIDGET TO A LAYOUT //
    //====================================================================//

    private void addUploadInputWidget(final int elementIndex, boolean isEdit, final String elementId, final String elementName, final boolean required, final String metaData,final String attributes) {

        // The duplicate check runs only for new elements; an edit keeps its own ElementID, which
        // is already in the map.
        if (!isEdit) {
            if (elements.containsValue(elementId)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        setChangesInFormStatus(true);
        // indexOfChild gives -1 when no card has this tag, which marks a new element; for an edit
        // it records where the old card sat before removing it.
        int oldPosition = formElementsLayout.indexOfChild(formElementsLayout.findViewWithTag(elementIndex));
        removeElementFromLayoutAt(elementIndex);

        //====================================================================//
        //CREATE JSON OBJECT FOR UPLOAD TAKEN AS INPUT
        //====================================================================//

        try {
            // SequenceNo starts as the element index and is renumbered by saveForm to the card's
            // on-screen position.
            JSONObject uploadObject = new JSONObject();
            uploadObject.put("SequenceNo",elementIndex);
            uploadObject.put("ElementType","UPLOAD_FILE_IMAGE");
            uploadObject.put("ElementID", elementId);
            uploadObject.put("FieldLabel", elementName);
            if(required) {
                uploadObject.put("Required", 1);
            } else {
                uploadObject.put("Required", 0);
            }
            // metaData must parse as a JSON object. If it throws, the catch skips both the array
            // slot and the map entry for this index, while the card below is still built.
            uploadObject.put("MetaData",new JSONObject(metaData));
            // Without attributes the key is written as JSON null, so it is present in the output
            // either way.
            if(attributes != null){
                uploadObject.put("Attributes", new JSONObject(attributes));
            } else{
                uploadObject.put("Attributes", JSONObject.NULL);
            }

            // JSONArray.put at an index beyond the end pads the gap with nulls, which is where the
            // array's leading null slots come from.
            jsonArrayElements.put(elementIndex, uploadObject);
            elements.put(elementIndex, elementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //====================================================================//
        //upload add cell to layout
        //====================================================================//

        LinearLayout linearLayout = new LinearLayout(thisActivity);
        // The outer row carries the tag that findViewWithTag, removeElementAt and saveForm use to
        // find this element.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setTag(elementIndex);

        float density = getResources().getDisplayMetrics().density;


        // The left column holds only the 50dp move icon that marks the card as draggable.
        LinearLayout moveIconContainer = new LinearLayout(thisActivity);
        moveIconContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        moveIconContainer.setOrientation(LinearLayout.VERTICAL);

        //initialize move icon for each layout in dynamic way

        ImageView moveImageView = new ImageView(thisActivity);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
        imageViewParams.gravity = Gravity.CENTER;
        moveImageView.setLayoutParams(imageViewParams);
        moveImageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        moveIconContainer.addView(moveImageView);

        linearLayout.addView(moveIconContainer);

        // The bordered inner card holds the preview widget and the action row and fills the
        // remaining width.
        LinearLayout linearLayoutInnerContent = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutInnerContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutInnerContent.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        int leftRightMargin = (int) (10 * density);
        int padding = (int) (10 * density);

        linearLayoutInnerContentParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);

        linearLayoutInnerContent.setPadding(padding, padding, padding, padding);
        linearLayoutInnerContent.setLayoutParams(linearLayoutInnerContentParams);
        linearLayoutInnerContent.setOrientation(LinearLayout.VERTICAL);


        // Add the button
        Button button = new Button(thisActivity);
        button.setText(elementName);
        button.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.gravity = Gravity.CENTER;
        buttonLayoutParams.setMargins(0, 0, 0, (int) (5 * density));

        button.setLayoutParams(buttonLayoutParams);
        button.setGravity(Gravity.CENTER);
        button.setPadding((int) (5 * density), 0, (int) (5 * density), 0);
        button.setAllCaps(false);
        button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_primary));

        // Add the button
        linearLayoutInnerContent.addView(button);

        // The action row right-aligns the edit and delete icons.
        LinearLayout layoutRow = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(8, 16, 8, 16);
        layoutRow.setLayoutParams(rowLayoutParams);
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setGravity(Gravity.END);

        // Edit reopens the upload dialog with the values captured when this card was built and
        // isEdit true, so the callback replaces this card and its JSON slot.
        Button editButtonNew = getEditButton();
        editButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUploadDialog(elementIndex, true, elementId, elementName, required, metaData,attributes);
            }
        });

        layoutRow.addView(editButtonNew);

        // Delete asks for confirmation, then removes this card's view, map entry and JSON slot.
        Button deleteButtonNew = getDeleteButton();
        deleteButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(elementIndex);
            }
        });

        layoutRow.addView(deleteButtonNew);

        // Add the row
        linearLayoutInnerContent.addView(layoutRow);

        linearLayoutInnerContent.setClickable(true);

        linearLayout.addView(linearLayoutInnerContent);

        // An edited row goes back to the position it had. Otherwise appends when the index is past
        // the end of the list, or inserts at index-1. Example: with 4 children and index 3, the row
        // goes in at position 2.
        if (oldPosition >= 0) {
            formElementsLayout.addView(linearLayout, oldPosition);
        } else if (formElementsLayout.getChildCount() < elementIndex) {
            formElementsLayout.addView(linearLayout);
        } else {
            formElementsLayout.addView(linearLayout, elementIndex - 1);
        }
        // The whole row is registered as its own drag handle, so it can be picked up anywhere on
        // it.
        formElementsLayout.setViewDraggable(linearLayout, linearLayout);

        // Hides the keyboard that the element dialog may have left open.
        Utils.hideKeyboard(thisActivity);
    }


    //====================================================================//
    // ADD LOCATION CAPTURE INPUT WIDGET //
    //====================================================================//

    private void addLocationCaptureInputWidget(final int elementIndex, boolean isEdit, final String elementId, final String elementName, final boolean required, final String metaData, final String attributes) {

        // Same duplicate rule as the other builders: only new elements are checked against
        // existing IDs.
        if (!isEdit) {
            if (elements.containsValue(elementId)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        // Remove any element saved at this index.
        setChangesInFormStatus(true);
        // Position of the card being replaced, or -1 for a new location element.
        int oldPosition = formElementsLayout.indexOfChild(formElementsLayout.findViewWithTag(elementIndex));
        removeElementFromLayoutAt(elementIndex);

        //====================================================================//
        // CREATE JSON OBJECT FOR LOCATION CAPTURE INPUT
        //====================================================================//

        try {
            // The GPS element has no default value or hint; its behaviour comes from metadata and
            // attributes.
            JSONObject locationCaptureObject = new JSONObject();
            locationCaptureObject.put("SequenceNo",elementIndex);
            locationCaptureObject.put("ElementType","GPS");
            locationCaptureObject.put("ElementID", elementId);
            locationCaptureObject.put("FieldLabel", elementName);
            if(required) {
                locationCaptureObject.put("Required", 1);
            } else {
                locationCaptureObject.put("Required", 0);
            }
            // A null or non-object metaData throws here and leaves this index out of
            // jsonArrayElements and elements.
            locationCaptureObject.put("MetaData",new JSONObject(metaData));
            if(attributes != null){
                locationCaptureObject.put("Attributes", new JSONObject(attributes));
            } else{
                locationCaptureObject.put("Attributes", JSONObject.NULL);
            }

            // The JSON slot and the map entry are written together, so the duplicate check and
            // saveForm see the same elements.
            jsonArrayElements.put(elementIndex, locationCaptureObject);
            elements.put(elementIndex, elementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //====================================================================//
        // DYNAMIC CODE TO ADD LOCATION BUTTON
        //====================================================================//

        LinearLayout linearLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        // This tag is matched later against the JSON SequenceNo, compared as text in saveForm.
        linearLayout.setTag(elementIndex);

        float density = getResources().getDisplayMetrics().density;


        LinearLayout moveIconContainer = new LinearLayout(thisActivity);
        moveIconContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        moveIconContainer.setOrientation(LinearLayout.VERTICAL);

        //initialize move icon for each layout in dynamic way

        ImageView moveImageView = new ImageView(thisActivity);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
        imageViewParams.gravity = Gravity.CENTER;
        moveImageView.setLayoutParams(imageViewParams);
        moveImageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        moveIconContainer.addView(moveImageView);

        linearLayout.addView(moveIconContainer);

        LinearLayout linearLayoutInnerContent = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutInnerContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutInnerContent.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        int leftRightMargin = (int) (10 * density);
        int padding = (int) (10 * density);

        linearLayoutInnerContentParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);
        linearLayoutInnerContent.setPadding(padding, padding, padding, padding);
        linearLayoutInnerContent.setLayoutParams(linearLayoutInnerContentParams);
        linearLayoutInnerContent.setOrientation(LinearLayout.VERTICAL);


        // Add the button
        Button button = new Button(thisActivity);
        button.setText(elementName);
        button.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.gravity = Gravity.CENTER;
        buttonLayoutParams.setMargins(0, 0, 0, (int) (5 * density));

        button.setLayoutParams(buttonLayoutParams);
        button.setGravity(Gravity.CENTER);
        button.setPadding((int) (5 * density), 0, (int) (5 * density), 0);
        button.setAllCaps(false);
        button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_primary));

        // Add the button
        linearLayoutInnerContent.addView(button);

        LinearLayout layoutRow = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(8, 16, 8, 16);
        layoutRow.setLayoutParams(rowLayoutParams);
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setGravity(Gravity.END);


        // Editing reopens the location dialog prefilled from this card's captured values.
        Button editButtonNew = getEditButton();
        editButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationCaptureDialog(elementIndex, true, elementId, elementName, required, metaData, attributes);
            }
        });

        layoutRow.addView(editButtonNew);

        Button deleteButtonNew = getDeleteButton();
        deleteButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(elementIndex);
            }
        });

        layoutRow.addView(deleteButtonNew);

        // Add the row
        linearLayoutInnerContent.addView(layoutRow);

        linearLayoutInnerContent.setClickable(true);

        linearLayout.addView(linearLayoutInnerContent);

        // Restores an edited card to its old slot; new cards follow the same placement rule the
        // upload builder explains.
        if (oldPosition >= 0) {
            formElementsLayout.addView(linearLayout, oldPosition);
        } else if (formElementsLayout.getChildCount() < elementIndex) {
            formElementsLayout.addView(linearLayout);
        } else {
            formElementsLayout.addView(linearLayout, elementIndex - 1);
        }
        // Registers the row with the drag layout so the user can reorder it before saving.
        formElementsLayout.setViewDraggable(linearLayout, linearLayout);

        Utils.hideKeyboard(thisActivity);
    }

    //====================================================================//
    // ADD EDIT TEXT INPUT WIDGET TO A LAYOUT //
    //====================================================================//

    private void addEditTextInputWidget(final int elementIndex, boolean isEdit, final String elementId, final String elementName, final String hint, final boolean required, final String metaData, final boolean userForLeaderShipBoard, final String attributes,final String defaultValue) {

        // Only new edit-text elements are checked for a clashing ElementID.
        if (!isEdit) {
            if (elements.containsValue(elementId)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        // Remove any element saved at this index.
        setChangesInFormStatus(true);
        // Records where an edited card sat, or -1 when this is a new one.
        int oldPosition = formElementsLayout.indexOfChild(formElementsLayout.findViewWithTag(elementIndex));
        removeElementFromLayoutAt(elementIndex);

        //===============================================================//
        // SAVE EDIT TEXT OBJECT INTO JSON OBJECT
        //===============================================================//

        try {
            JSONObject editTextObject = new JSONObject();
            editTextObject.put("SequenceNo",elementIndex);
            editTextObject.put("ElementType","EDIT_TEXT");
            editTextObject.put("ElementID", elementId);
            editTextObject.put("FieldLabel", elementName);
            // JSONObject.put with a null value leaves the key out, so a field with no default or
            // no hint has no DefaultValue or Hint key.
            editTextObject.put("DefaultValue",defaultValue);
            if(required) {
                editTextObject.put("Required", 1);
            } else {
                editTextObject.put("Required", 0);
            }
            // The leaderboard flag is stored as 1 or 0, matching how initElements reads it back.
            if(userForLeaderShipBoard) {
                editTextObject.put("UseForLeadershipBoard", 1);
            } else {
                editTextObject.put("UseForLeadershipBoard", 0);
            }
            editTextObject.put("Hint", hint);
            editTextObject.put("MetaData", new JSONObject(metaData));
            if(attributes != null){
                editTextObject.put("Attributes", new JSONObject(attributes));
            } else{
                editTextObject.put("Attributes", JSONObject.NULL);
            }

            // Overwrites the slot when editing, so the old JSON for this element is replaced.
            jsonArrayElements.put(elementIndex, editTextObject);
            elements.put(elementIndex, elementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //====================================================================//
        // dynamic code to add edittext box
        //====================================================================//

        LinearLayout linearLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        // The tag ties this card to the JSON slot written above.
        linearLayout.setTag(elementIndex);

        float density = getResources().getDisplayMetrics().density;


        LinearLayout moveIconContainer = new LinearLayout(thisActivity);
        moveIconContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        moveIconContainer.setOrientation(LinearLayout.VERTICAL);

        //initialize move icon for each layout in dynamic way

        ImageView moveImageView = new ImageView(thisActivity);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
        imageViewParams.gravity = Gravity.CENTER;
        moveImageView.setLayoutParams(imageViewParams);
        moveImageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        moveIconContainer.addView(moveImageView);

        linearLayout.addView(moveIconContainer);

        LinearLayout linearLayoutInnerContent = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutInnerContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutInnerContent.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        int leftRightMargin = (int) (10 * density);
        int padding = (int) (10 * density);

        linearLayoutInnerContentParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);

        linearLayoutInnerContent.setPadding(padding, padding, padding, padding);
        linearLayoutInnerContent.setLayoutParams(linearLayoutInnerContentParams);
        linearLayoutInnerContent.setOrientation(LinearLayout.VERTICAL);

        // Add a text input label
        TextView textView = new TextView(thisActivity);
        textView.setText(elementName);
        textView.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) (5 * density));
        textView.setLayoutParams(params);

        // Add the textView
        linearLayoutInnerContent.addView(textView);


        // Add the EditText box
        EditText editText = new EditText(thisActivity);

        // The preview box shows the default text and hint but is disabled, so nothing can be typed
        // while designing.
        editText.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.edit_text_box));
        editText.setText(defaultValue);
        editText.setEnabled(false);
        editText.setHint(hint);
        linearLayoutInnerContent.addView(editText);

        LinearLayout layoutRow = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(8, 16, 8, 16);
        layoutRow.setLayoutParams(rowLayoutParams);
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setGravity(Gravity.END);

        Button editButtonNew = getEditButton();
        editButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit button reopens the dialog with the values this card was built from,
                // including the default value.
                showEditTextDialog(elementIndex, true, elementId, elementName, required, hint, metaData, userForLeaderShipBoard, attributes,defaultValue);

            }
        });

        layoutRow.addView(editButtonNew);

        Button deleteButtonNew = getDeleteButton();
        deleteButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(elementIndex);
            }
        });

        layoutRow.addView(deleteButtonNew);

        // Add the row
        linearLayoutInnerContent.addView(layoutRow);

        linearLayoutInnerContent.setClickable(true);

        linearLayout.addView(linearLayoutInnerContent);

        // An edited card returns to its old position; a new one is appended or inserted as the
        // upload builder's comment shows.
        if (oldPosition >= 0) {
            formElementsLayout.addView(linearLayout, oldPosition);
        } else if (formElementsLayout.getChildCount() < elementIndex) {
            formElementsLayout.addView(linearLayout);
        } else {
            formElementsLayout.addView(linearLayout, elementIndex - 1);
        }
        formElementsLayout.setViewDraggable(linearLayout, linearLayout);

        Utils.hideKeyboard(thisActivity);
    }


    //====================================================================//
    // ADD LABEL INPUT WIDGET TO A LAYOUT //
    //====================================================================//

    private void addLabelInputWidget(final int elementIndex, boolean isEdit, final String elementId, final String elementName, final String metaData,final String attributes) {

        // Labels go through the same duplicate-ID check as other elements.
        if (!isEdit) {
            if (elements.containsValue(elementId)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        // Remove any element saved at this index.
        setChangesInFormStatus(true);
        // Captures the current position of an edited label, or -1 for a new one.
        int oldPosition = formElementsLayout.indexOfChild(formElementsLayout.findViewWithTag(elementIndex));
        removeElementFromLayoutAt(elementIndex);

        // Now Save the label Object into JSONObject.
        try {
            // A label's JSON has no Required, Hint or DefaultValue keys.
            JSONObject editTextObject = new JSONObject();
            editTextObject.put("SequenceNo",elementIndex);
            editTextObject.put("ElementType","TEXT_VIEW");
            editTextObject.put("ElementID", elementId);
            editTextObject.put("FieldLabel", elementName);
            // Label metadata must parse as a JSON object; otherwise the catch skips storing this
            // element's JSON and ID.
            editTextObject.put("MetaData", new JSONObject(metaData));
            if(attributes != null){
                editTextObject.put("Attributes", new JSONObject(attributes));
            } else{
                editTextObject.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(elementIndex, editTextObject);
            elements.put(elementIndex, elementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //================================//
        //dynamic code to add textView
        //================================//

        LinearLayout linearLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        // The tag links this label card to its JSON slot.
        linearLayout.setTag(elementIndex);

        float density = getResources().getDisplayMetrics().density;

        LinearLayout moveIconContainer = new LinearLayout(thisActivity);
        moveIconContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        moveIconContainer.setOrientation(LinearLayout.VERTICAL);

        //initialize move icon for each layout in dynamic way

        ImageView moveImageView = new ImageView(thisActivity);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
        imageViewParams.gravity = Gravity.CENTER;
        moveImageView.setLayoutParams(imageViewParams);
        moveImageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        moveIconContainer.addView(moveImageView);

        linearLayout.addView(moveIconContainer);

        LinearLayout linearLayoutInnerContent = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutInnerContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutInnerContent.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        int leftRightMargin = (int) (10 * density);
        int padding = (int) (10 * density);

        linearLayoutInnerContentParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);

        linearLayoutInnerContent.setPadding(padding, padding, padding, padding);
        linearLayoutInnerContent.setLayoutParams(linearLayoutInnerContentParams);
        linearLayoutInnerContent.setOrientation(LinearLayout.VERTICAL);

        // Add a text input label
        TextView textView = new TextView(thisActivity);
        // Label text goes through Utils.getValueFromHtml rather than being shown as plain text
        // like the other cards' titles.
        textView.setText(Utils.getValueFromHtml(elementName));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) (5 * density));
        textView.setLayoutParams(params);

        // Add the textView
        linearLayoutInnerContent.addView(textView);

        LinearLayout layoutRow = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(8, 16, 8, 16);
        layoutRow.setLayoutParams(rowLayoutParams);
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setGravity(Gravity.END);

        Button editButtonNew = getEditButton();
        editButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit reopens the label dialog with this card's captured text and metadata.
                showLabelDialog(elementIndex, true, elementId, elementName, metaData,attributes);
            }
        });

        layoutRow.addView(editButtonNew);

        Button deleteButtonNew = getDeleteButton();
        deleteButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(elementIndex);
            }
        });

        layoutRow.addView(deleteButtonNew);

        // Add the row
        linearLayoutInnerContent.addView(layoutRow);

        linearLayoutInnerContent.setClickable(true);

        linearLayout.addView(linearLayoutInnerContent);

        // Edited labels keep their place; new ones follow the shared placement rule.
        if (oldPosition >= 0) {
            formElementsLayout.addView(linearLayout, oldPosition);
        } else if (formElementsLayout.getChildCount() < elementIndex) {
            formElementsLayout.addView(linearLayout);
        } else {
            formElementsLayout.addView(linearLayout, elementIndex - 1);
        }
        formElementsLayout.setViewDraggable(linearLayout, linearLayout);

        Utils.hideKeyboard(thisActivity);
    }


    //====================================================================//
    // ADD PROGRESS BAR WIDGET TO A LAYOUT //
    //====================================================================//

    private void addProgressBarInputWidget(final int elementIndex, boolean isEdit, final String elementId, final String elementName, final boolean required, final String metaData, final boolean useForLeaderShipBoard, final String attributes) {

        // Progress elements use the same duplicate-ID check as the others.
        if (!isEdit) {
            if (elements.containsValue(elementId)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        // Remove any element saved at this index.
        setChangesInFormStatus(true);
        // Position of the card being replaced, or -1 for a new progress element.
        int oldPosition = formElementsLayout.indexOfChild(formElementsLayout.findViewWithTag(elementIndex));
        removeElementFromLayoutAt(elementIndex);

        //===============================================================//
        // SAVE PROGRESS BAR (AS EDIT TEXT) OBJECT INTO JSON OBJECT
        //===============================================================//

        try {
            // Stored as an EDIT_TEXT; the ShowAsProgress flag inside MetaData is what makes
            // initElements rebuild it as a slider.
            JSONObject editTextObject = new JSONObject();
            editTextObject.put("SequenceNo",elementIndex);
            editTextObject.put("ElementType","EDIT_TEXT");
            editTextObject.put("ElementID", elementId);
            editTextObject.put("FieldLabel", elementName);
            if(required) {
                editTextObject.put("Required", 1);
            } else {
                editTextObject.put("Required", 0);
            }
            // UseForLeadershipBoard is written as 0 here; the flag passed in is only handed back
            // to the edit dialog.
            editTextObject.put("UseForLeadershipBoard", 0);

            // The hint is stored as an empty string, so the key is present, which initElements
            // needs because it reads Hint for every EDIT_TEXT.
            editTextObject.put("Hint", "");
            editTextObject.put("MetaData", new JSONObject(metaData));
            if(attributes != null){
                editTextObject.put("Attributes", new JSONObject(attributes));
            } else{
                editTextObject.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(elementIndex, editTextObject);
            elements.put(elementIndex, elementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //====================================================================//
        // dynamic code to add progress slider
        //====================================================================//

        LinearLayout linearLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        // The tag ties the slider card to its JSON slot.
        linearLayout.setTag(elementIndex);

        float density = getResources().getDisplayMetrics().density;


        LinearLayout moveIconContainer = new LinearLayout(thisActivity);
        moveIconContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        moveIconContainer.setOrientation(LinearLayout.VERTICAL);

        //initialize move icon for each layout in dynamic way

        ImageView moveImageView = new ImageView(thisActivity);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
        imageViewParams.gravity = Gravity.CENTER;
        moveImageView.setLayoutParams(imageViewParams);
        moveImageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        moveIconContainer.addView(moveImageView);

        linearLayout.addView(moveIconContainer);

        LinearLayout linearLayoutInnerContent = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutInnerContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutInnerContent.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        int leftRightMargin = (int) (10 * density);
        int padding = (int) (10 * density);

        linearLayoutInnerContentParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);

        linearLayoutInnerContent.setPadding(padding, padding, padding, padding);
        linearLayoutInnerContent.setLayoutParams(linearLayoutInnerContentParams);
        linearLayoutInnerContent.setOrientation(LinearLayout.VERTICAL);

        // Add a text input label
        TextView textView = new TextView(thisActivity);
        textView.setText(elementName);
        textView.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) (5 * density));
        textView.setLayoutParams(params);

        // Add the textView
        linearLayoutInnerContent.addView(textView);


        // Add the seek bar item
        CustomProgressSlider customProgressSlider = new CustomProgressSlider(thisActivity);
        // The slider range comes from metadata. Min and max are read as strings and parsed; the
        // step is read as an int; the defaults are 0, 100 and 1. For example
        // {"TextFieldMinVal":"10","TextFieldMaxVal":"50"} gives 10 to 50 in steps of 1.
        try {
            JSONObject jsonObject = new JSONObject(metaData);
            if(jsonObject != null) {
                int minVal = 0;
                int maxVal = 100;
                int step = 1;

                if(jsonObject.has("TextFieldMinVal")) {
                    minVal = Integer.parseInt(jsonObject.getString("TextFieldMinVal"));
                }

                if(jsonObject.has("TextFieldMaxVal")) {
                    maxVal = Integer.parseInt(jsonObject.getString("TextFieldMaxVal"));
                }

                if(jsonObject.has("ProgressStep")) {
                    step = jsonObject.getInt("ProgressStep");
                }

                // The setters run only after all three values are read, so any parse failure skips
                // all of them and the slider keeps its own initial values.
                customProgressSlider.setMin(minVal);
                customProgressSlider.setMax(maxVal);
                customProgressSlider.setStep(step);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The widget is built after min, max and step are set, so it uses this range.
        customProgressSlider.createProgressSliderWidget();
        linearLayoutInnerContent.addView(customProgressSlider);

        LinearLayout layoutRow = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(8, 16, 8, 16);
        layoutRow.setLayoutParams(rowLayoutParams);
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setGravity(Gravity.END);

        Button editButtonNew = getEditButton();
        editButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing reopens the progress dialog with the captured leaderboard flag.
                showProgressBarDialog(elementIndex, true, elementId, elementName, required, metaData, useForLeaderShipBoard, attributes);

            }
        });

        layoutRow.addView(editButtonNew);

        Button deleteButtonNew = getDeleteButton();
        deleteButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(elementIndex);
            }
        });

        layoutRow.addView(deleteButtonNew);

        // Add the row
        linearLayoutInnerContent.addView(layoutRow);

        linearLayoutInnerContent.setClickable(true);

        linearLayout.addView(linearLayoutInnerContent);

        // Edited sliders return to their old slot; new ones follow the shared placement rule.
        if (oldPosition >= 0) {
            formElementsLayout.addView(linearLayout, oldPosition);
        } else if (formElementsLayout.getChildCount() < elementIndex) {
            formElementsLayout.addView(linearLayout);
        } else {
            formElementsLayout.addView(linearLayout, elementIndex - 1);
        }
        formElementsLayout.setViewDraggable(linearLayout, linearLayout);

        Utils.hideKeyboard(thisActivity);
    }


    //====================================================================//
    // ADD CHECK BOX WIDGET TO A LAYOUT //
    //====================================================================//


    private void addCheckBoxInputWidget(final int elementIndex, boolean isEdit, final String elementId, final String elementName, final boolean defaultValue, final String metaData,final String attributes) {

        // Checkboxes are checked for duplicate IDs like every other element.
        if (!isEdit) {
            if (elements.containsValue(elementId)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        // Remove any element saved at this index.
        setChangesInFormStatus(true);
        // Records the edited card's position before it is removed.
        int oldPosition = formElementsLayout.indexOfChild(formElementsLayout.findViewWithTag(elementIndex));
        removeElementFromLayoutAt(elementIndex);

        //===============================================================//
        // SAVE CHECK BOX OBJECT INTO JSON OBJECT
        //===============================================================//

        try {
            JSONObject checkBoxObject = new JSONObject();
            checkBoxObject.put("SequenceNo",elementIndex);
            checkBoxObject.put("ElementType","CHECK_BOX");
            checkBoxObject.put("ElementID", elementId);
            checkBoxObject.put("FieldLabel", elementName);
            // Checkboxes are stored as never required.
            checkBoxObject.put("Required", 0);
            // The default is stored as the text "true" or "false", which Boolean.valueOf in
            // initElements reads back to the same value.
            checkBoxObject.put("DefaultValue",Boolean.toString(defaultValue));
            checkBoxObject.put("MetaData", new JSONObject(metaData));
            if(attributes != null){
                checkBoxObject.put("Attributes", new JSONObject(attributes));
            } else{
                checkBoxObject.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(elementIndex, checkBoxObject);
            elements.put(elementIndex, elementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //====================================================================//
        // dynamic code to add check box
        //====================================================================//

        LinearLayout linearLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        // The tag links this checkbox card to its JSON slot.
        linearLayout.setTag(elementIndex);

        float density = getResources().getDisplayMetrics().density;


        LinearLayout moveIconContainer = new LinearLayout(thisActivity);
        moveIconContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        moveIconContainer.setOrientation(LinearLayout.VERTICAL);

        //initialize move icon for each layout in dynamic way

        ImageView moveImageView = new ImageView(thisActivity);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
        linearLayoutParams.gravity = Gravity.CENTER;
        moveImageView.setLayoutParams(imageViewParams);
        moveImageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        moveIconContainer.addView(moveImageView);

        linearLayout.addView(moveIconContainer);

        LinearLayout linearLayoutInnerContent = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutInnerContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutInnerContent.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        int leftRightMargin = (int) (10 * density);
        int padding = (int) (10 * density);

        linearLayoutInnerContentParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);

        linearLayoutInnerContent.setPadding(padding, padding, padding, padding);
        linearLayoutInnerContent.setLayoutParams(linearLayoutInnerContentParams);
        linearLayoutInnerContent.setOrientation(LinearLayout.VERTICAL);

        // Add a text input label
        TextView textView = new TextView(thisActivity);
        textView.setText(elementName);
        textView.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) (5 * density));
        textView.setLayoutParams(params);

        // Add the textView
        linearLayoutInnerContent.addView(textView);


        // Add the checkBox item
        CheckBox checkBox = new CheckBox(thisActivity);
        // The element name appears twice: as the bold heading above and as the checkbox's own
        // text.
        checkBox.setText(elementName);
        // The preview box starts in the default state the designer chose.
        checkBox.setChecked(defaultValue);
        linearLayoutInnerContent.addView(checkBox);

        LinearLayout layoutRow = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(8, 16, 8, 16);
        layoutRow.setLayoutParams(rowLayoutParams);
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setGravity(Gravity.END);

        Button editButtonNew = getEditButton();
        editButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit reopens the checkbox dialog with the captured default state.
                showCheckBoxDialog(elementIndex, true, elementId, elementName, defaultValue, metaData,attributes);

            }
        });

        layoutRow.addView(editButtonNew);

        Button deleteButtonNew = getDeleteButton();
        deleteButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(elementIndex);
            }
        });

        layoutRow.addView(deleteButtonNew);

        // Add the row
        linearLayoutInnerContent.addView(layoutRow);

        linearLayoutInnerContent.setClickable(true);

        linearLayout.addView(linearLayoutInnerContent);

        // Edited checkboxes keep their place; new ones follow the shared placement rule.
        if (oldPosition >= 0) {
            formElementsLayout.addView(linearLayout, oldPosition);
        } else if (formElementsLayout.getChildCount() < elementIndex) {
            formElementsLayout.addView(linearLayout);
        } else {
            formElementsLayout.addView(linearLayout, elementIndex - 1);
        }
        formElementsLayout.setViewDraggable(linearLayout, linearLayout);

        Utils.hideKeyboard(thisActivity);
    }


    //====================================================================//
    // ADD DATE PICKER WIDGET TO A LAYOUT //
    //====================================================================//

    private void addDatePickerInputWidget(final int elementIndex, boolean isEdit, final String elementId, final String elementName, final boolean required, final String metaData, final String attributes) {

        // Date fields are checked for duplicate IDs like the other types.
        if (!isEdit) {
            if (elements.containsValue(elementId)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        // Remove any element saved at this index.
        setChangesInFormStatus(true);
        // Position of the card being replaced, or -1 for a new date field.
        int oldPosition = formElementsLayout.indexOfChild(formElementsLayout.findViewWithTag(elementIndex));
        removeElementFromLayoutAt(elementIndex);

        //===============================================================//
        // SAVE DATE PICKER OBJECT INTO JSON OBJECT
        //===============================================================//

        try {
            JSONObject checkBoxObject = new JSONObject();
            checkBoxObject.put("SequenceNo",elementIndex);
            checkBoxObject.put("ElementType","DATE_PICKER");
            checkBoxObject.put("ElementID", elementId);
            checkBoxObject.put("FieldLabel", elementName);
            if(required) {
                checkBoxObject.put("Required", 1);
            } else {
                checkBoxObject.put("Required", 0);
            }
            // As in the other builders, metadata must parse or the JSON and the ID are not stored.
            checkBoxObject.put("MetaData", new JSONObject(metaData));
            if(attributes != null){
                checkBoxObject.put("Attributes", new JSONObject(attributes));
            } else{
                checkBoxObject.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(elementIndex, checkBoxObject);
            elements.put(elementIndex, elementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //====================================================================//
        // dynamic code to add date picker field
        //====================================================================//

        LinearLayout linearLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        // The tag links this date card to its JSON slot.
        linearLayout.setTag(elementIndex);

        float density = getResources().getDisplayMetrics().density;


        LinearLayout moveIconContainer = new LinearLayout(thisActivity);
        moveIconContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        moveIconContainer.setOrientation(LinearLayout.VERTICAL);

        //initialize move icon for each layout in dynamic way

        ImageView moveImageView = new ImageView(thisActivity);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
        linearLayoutParams.gravity = Gravity.CENTER;
        moveImageView.setLayoutParams(imageViewParams);
        moveImageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        moveIconContainer.addView(moveImageView);

        linearLayout.addView(moveIconContainer);

        LinearLayout linearLayoutInnerContent = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutInnerContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutInnerContent.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        int leftRightMargin = (int) (10 * density);
        int padding = (int) (10 * density);

        linearLayoutInnerContentParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);

        linearLayoutInnerContent.setPadding(padding, padding, padding, padding);
        linearLayoutInnerContent.setLayoutParams(linearLayoutInnerContentParams);
        linearLayoutInnerContent.setOrientation(LinearLayout.VERTICAL);

        // Add a text input label
        TextView textView = new TextView(thisActivity);
        textView.setText(elementName);
        textView.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) (5 * density));
        textView.setLayoutParams(params);

        // Add the textView
        linearLayoutInnerContent.addView(textView);


        // Add the EditText box
        final EditText editText = new EditText(thisActivity);

        // Zero width with weight 1 lets the field take whatever width the 50dp calendar icon
        // leaves in the row.
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textViewParams.weight = 1.0f;
        textViewParams.gravity = Gravity.CENTER_VERTICAL;

        editText.setLayoutParams(textViewParams);

        editText.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_edit_text_box));

        // Not focusable, so a tap opens the date picker instead of the keyboard.
        editText.setFocusable(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        // The field and the icon share a fixed 50dp-high horizontal row.
        LinearLayout linearLayoutRowText = new LinearLayout(getApplicationContext());
        linearLayoutRowText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (50 * density)
        ));
        linearLayoutRowText.setOrientation(LinearLayout.HORIZONTAL);

        // date picker icon
        ImageView datePickerImageView = new ImageView(thisActivity);

        LinearLayout.LayoutParams microImageViewParams = new LinearLayout.LayoutParams(
                (int) (50 * density),
                (int) (50 * density)
        );

        microImageViewParams.gravity = Gravity.CENTER_VERTICAL;
        datePickerImageView.setLayoutParams(microImageViewParams);
        // The calendar icon is resolved by name in the mipmap resources, like the edit and delete
        // icons.
        datePickerImageView.setImageResource(getApplicationContext().getResources().getIdentifier("ic_action_event", "mipmap", getApplicationContext().getPackageName()));
        datePickerImageView.setPadding((int) (5 * density), 0, 0, 0);
        // The icon opens the same picker as tapping the field.
        datePickerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        linearLayoutRowText.addView(editText);
        linearLayoutRowText.addView(datePickerImageView);


        linearLayoutInnerContent.addView(linearLayoutRowText);

        LinearLayout layoutRow = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(8, 16, 8, 16);
        layoutRow.setLayoutParams(rowLayoutParams);
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setGravity(Gravity.END);

        Button editButtonNew = getEditButton();
        editButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit button reopens the element dialog; the calendar above only opens the
                // date picker.
                showDatePickerDialog(elementIndex, true, elementId, elementName, required, metaData, attributes);
            }
        });

        layoutRow.addView(editButtonNew);

        Button deleteButtonNew = getDeleteButton();
        deleteButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(elementIndex);
            }
        });

        layoutRow.addView(deleteButtonNew);

        // Add the row
        linearLayoutInnerContent.addView(layoutRow);

        linearLayoutInnerContent.setClickable(true);

        linearLayout.addView(linearLayoutInnerContent);

        // Edited date fields keep their place; new ones follow the shared placement rule.
        if (oldPosition >= 0) {
            formElementsLayout.addView(linearLayout, oldPosition);
        } else if (formElementsLayout.getChildCount() < elementIndex) {
            formElementsLayout.addView(linearLayout);
        } else {
            formElementsLayout.addView(linearLayout, elementIndex - 1);
        }
        formElementsLayout.setViewDraggable(linearLayout, linearLayout);

        Utils.hideKeyboard(thisActivity);
    }


    /**
     * Opens a date picker preset to today. Calendar.MONTH is zero-based, which is the month form
     * DatePickerDialog expects.
     */
    private void showDatePickerDialog() {

        // current date
        final Date date=new Date();

        //getting calendar
        final Calendar calendar= Calendar.getInstance(Locale.getDefault());

        //setting date to calendar
        calendar.setTime(date);

        DatePickerDialog d = new DatePickerDialog(thisActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {

            }
        }, calendar.get(Calendar.YEAR),  calendar.get(Calendar.MONTH),  calendar.get(Calendar.DAY_OF_MONTH));

        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        d.show();
    }


    //====================================================================//
    // ADD TIME PICKER WIDGET TO A LAYOUT //
    //====================================================================//

    private void addTimePickerInputWidget(final int elementIndex, boolean isEdit, final String elementId, final String elementName, final boolean required, final String metaData, final String attributes) {

        // Time fields are checked for duplicate IDs like the other types.
        if (!isEdit) {
            if (elements.containsValue(elementId)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        // Remove any element saved at this index.
        setChangesInFormStatus(true);
        // Position of the card being replaced, or -1 for a new time field.
        int oldPosition = formElementsLayout.indexOfChild(formElementsLayout.findViewWithTag(elementIndex));
        removeElementFromLayoutAt(elementIndex);

        //===============================================================//
        // SAVE TIME PICKER OBJECT INTO JSON OBJECT
        //===============================================================//

        try {
            JSONObject checkBoxObject = new JSONObject();
            checkBoxObject.put("SequenceNo",elementIndex);
            checkBoxObject.put("ElementType","TIME_PICKER");
            checkBoxObject.put("ElementID", elementId);
            checkBoxObject.put("FieldLabel", elementName);
            if(required) {
                checkBoxObject.put("Required", 1);
            } else {
                checkBoxObject.put("Required", 0);
            }
            // Metadata must parse as a JSON object or this index stays out of the array and the
            // map.
            checkBoxObject.put("MetaData", new JSONObject(metaData));
            if(attributes != null){
                checkBoxObject.put("Attributes", new JSONObject(attributes));
            } else{
                checkBoxObject.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(elementIndex, checkBoxObject);
            elements.put(elementIndex, elementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //====================================================================//
        // dynamic code to add time picker field
        //====================================================================//

        LinearLayout linearLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        // The tag links this time card to its JSON slot.
        linearLayout.setTag(elementIndex);

        float density = getResources().getDisplayMetrics().density;


        LinearLayout moveIconContainer = new LinearLayout(thisActivity);
        moveIconContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        moveIconContainer.setOrientation(LinearLayout.VERTICAL);

        //initialize move icon for each layout in dynamic way

        ImageView moveImageView = new ImageView(thisActivity);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
        linearLayoutParams.gravity = Gravity.CENTER;
        moveImageView.setLayoutParams(imageViewParams);
        moveImageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        moveIconContainer.addView(moveImageView);

        linearLayout.addView(moveIconContainer);

        LinearLayout linearLayoutInnerContent = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutInnerContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutInnerContent.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        int leftRightMargin = (int) (10 * density);
        int padding = (int) (10 * density);

        linearLayoutInnerContentParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);

        linearLayoutInnerContent.setPadding(padding, padding, padding, padding);
        linearLayoutInnerContent.setLayoutParams(linearLayoutInnerContentParams);
        linearLayoutInnerContent.setOrientation(LinearLayout.VERTICAL);

        // Add a text input label
        TextView textView = new TextView(thisActivity);
        textView.setText(elementName);
        textView.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) (5 * density));
        textView.setLayoutParams(params);

        // Add the textView
        linearLayoutInnerContent.addView(textView);


        // Add the EditText box
        final EditText editText = new EditText(thisActivity);

        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textViewParams.weight = 1.0f;
        textViewParams.gravity = Gravity.CENTER_VERTICAL;

        editText.setLayoutParams(textViewParams);

        editText.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_edit_text_box));

        // Not focusable, so a tap opens the clock instead of the keyboard.
        editText.setFocusable(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog();
            }
        });

        LinearLayout linearLayoutRowText = new LinearLayout(getApplicationContext());
        linearLayoutRowText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (50 * density)
        ));
        linearLayoutRowText.setOrientation(LinearLayout.HORIZONTAL);

        // time picker icon
        ImageView datePickerImageView = new ImageView(thisActivity);

        LinearLayout.LayoutParams microImageViewParams = new LinearLayout.LayoutParams(
                (int) (50 * density),
                (int) (50 * density)
        );

        microImageViewParams.gravity = Gravity.CENTER_VERTICAL;
        datePickerImageView.setLayoutParams(microImageViewParams);
        // The clock icon is looked up by name, like the other mipmap icons in this class.
        datePickerImageView.setImageResource(getApplicationContext().getResources().getIdentifier("ic_action_schedule", "mipmap", getApplicationContext().getPackageName()));
        datePickerImageView.setPadding((int) (5 * density), 0, 0, 0);
        datePickerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog();
            }
        });

        linearLayoutRowText.addView(editText);
        linearLayoutRowText.addView(datePickerImageView);


        linearLayoutInnerContent.addView(linearLayoutRowText);

        LinearLayout layoutRow = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(8, 16, 8, 16);
        layoutRow.setLayoutParams(rowLayoutParams);
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setGravity(Gravity.END);

        Button editButtonNew = getEditButton();
        editButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit reopens the time element dialog with the captured values.
                showTimePickerDialog(elementIndex, true, elementId, elementName, required, metaData, attributes);
            }
        });

        layoutRow.addView(editButtonNew);

        Button deleteButtonNew = getDeleteButton();
        deleteButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(elementIndex);
            }
        });

        layoutRow.addView(deleteButtonNew);

        // Add the row
        linearLayoutInnerContent.addView(layoutRow);

        linearLayoutInnerContent.setClickable(true);

        linearLayout.addView(linearLayoutInnerContent);

        // Edited time fields keep their place; new ones follow the shared placement rule.
        if (oldPosition >= 0) {
            formElementsLayout.addView(linearLayout, oldPosition);
        } else if (formElementsLayout.getChildCount() < elementIndex) {
            formElementsLayout.addView(linearLayout);
        } else {
            formElementsLayout.addView(linearLayout, elementIndex - 1);
        }
        formElementsLayout.setViewDraggable(linearLayout, linearLayout);

        Utils.hideKeyboard(thisActivity);
    }


    /**
     * Opens a time picker at the current time of day.
     */
    private void showTimePickerDialog() {

        // current time
        final Date date = new Date();

        // Calendar.getInstance already holds the current time, so the hour and minute read here
        // are the present ones even though setTime comes after.
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        //setting date to calendar
        calendar.setTime(date);

        // The final true selects the 24-hour view, matching HOUR_OF_DAY's 0 to 23 range.
        TimePickerDialog d = new TimePickerDialog(thisActivity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            }
        }, hour, minute, true);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        d.show();
    }


    //====================================================================//
    // ADD RATING BAR WIDGET TO A LAYOUT //
    //====================================================================//


    private void addRatingBarInputWidget(final int elementIndex, boolean isEdit, final String elementId, final String elementName, final boolean required, final String metaData, final String attributes) {

        // Rating bars are checked for duplicate IDs like the other types.
        if (!isEdit) {
            if (elements.containsValue(elementId)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        // Remove any element saved at this index.
        setChangesInFormStatus(true);
        // Position of the card being replaced, or -1 for a new rating bar.
        int oldPosition = formElementsLayout.indexOfChild(formElementsLayout.findViewWithTag(elementIndex));
        removeElementFromLayoutAt(elementIndex);

        //===============================================================//
        // SAVE RATING BAR OBJECT INTO JSON OBJECT
        //===============================================================//

        try {
            JSONObject checkBoxObject = new JSONObject();
            checkBoxObject.put("SequenceNo",elementIndex);
            checkBoxObject.put("ElementType","RATING_BAR");
            checkBoxObject.put("ElementID", elementId);
            checkBoxObject.put("FieldLabel", elementName);
            if(required) {
                checkBoxObject.put("Required", 1);
            } else {
                checkBoxObject.put("Required", 0);
            }
            // Metadata must parse or this rating bar's JSON and ID are not stored.
            checkBoxObject.put("MetaData", new JSONObject(metaData));
            if(attributes != null){
                checkBoxObject.put("Attributes", new JSONObject(attributes));
            } else{
                checkBoxObject.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(elementIndex, checkBoxObject);
            elements.put(elementIndex, elementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //====================================================================//
        // dynamic code to add rating bar
        //====================================================================//

        LinearLayout linearLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        // The tag links this rating card to its JSON slot.
        linearLayout.setTag(elementIndex);

        float density = getResources().getDisplayMetrics().density;


        LinearLayout moveIconContainer = new LinearLayout(thisActivity);
        moveIconContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        moveIconContainer.setOrientation(LinearLayout.VERTICAL);

        //initialize move icon for each layout in dynamic way

        ImageView moveImageView = new ImageView(thisActivity);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
        linearLayoutParams.gravity = Gravity.CENTER;
        moveImageView.setLayoutParams(imageViewParams);
        moveImageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        moveIconContainer.addView(moveImageView);

        linearLayout.addView(moveIconContainer);

        LinearLayout linearLayoutInnerContent = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutInnerContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutInnerContent.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        int leftRightMargin = (int) (10 * density);
        int padding = (int) (10 * density);

        linearLayoutInnerContentParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);

        linearLayoutInnerContent.setPadding(padding, padding, padding, padding);
        linearLayoutInnerContent.setLayoutParams(linearLayoutInnerContentParams);
        linearLayoutInnerContent.setOrientation(LinearLayout.VERTICAL);

        // Add a text input label
        TextView textView = new TextView(thisActivity);
        textView.setText(elementName);
        textView.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) (5 * density));
        textView.setLayoutParams(params);

        // Add the textView
        linearLayoutInnerContent.addView(textView);


        // Add the rating bar item
        RatingBar ratingBar = new RatingBar(thisActivity);
        // The preview rating bar uses the widget's default star count and is only shown, not read.
        ratingBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayoutInnerContent.addView(ratingBar);

        LinearLayout layoutRow = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(8, 16, 8, 16);
        layoutRow.setLayoutParams(rowLayoutParams);
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setGravity(Gravity.END);

        Button editButtonNew = getEditButton();
        editButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit reopens the rating dialog with the captured values.
                showRatingBarDialog(elementIndex, true, elementId, elementName, required, metaData,attributes);

            }
        });

        layoutRow.addView(editButtonNew);

        Button deleteButtonNew = getDeleteButton();
        deleteButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(elementIndex);
            }
        });

        layoutRow.addView(deleteButtonNew);

        // Add the row
        linearLayoutInnerContent.addView(layoutRow);

        linearLayoutInnerContent.setClickable(true);

        linearLayout.addView(linearLayoutInnerContent);

        // Edited rating bars keep their place; new ones follow the shared placement rule.
        if (oldPosition >= 0) {
            formElementsLayout.addView(linearLayout, oldPosition);
        } else if (formElementsLayout.getChildCount() < elementIndex) {
            formElementsLayout.addView(linearLayout);
        } else {
            formElementsLayout.addView(linearLayout, elementIndex - 1);
        }
        formElementsLayout.setViewDraggable(linearLayout, linearLayout);

        Utils.hideKeyboard(thisActivity);
    }


    //====================================================================//
    // ADD RADIO GROUP INPUT WIDGET TO A LAYOUT //
    //====================================================================//

    private void addRadioGroupInputWidget(final int elementIndex, boolean isEdit, final String elementId, final String elementName, ArrayList<String> spinnerOptions, final String defaultOption, final String metaData,final String attributes) {

        // Radio groups are checked for duplicate IDs like the other types.
        if (!isEdit) {
            if (elements.containsValue(elementId)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        // Create a copy of the options
        final ArrayList<String> radioGroupOptions = new ArrayList<>(spinnerOptions);

        // Remove any element saved at this index.
        setChangesInFormStatus(true);
        // Position of the card being replaced, or -1 for a new radio group.
        int oldPosition = formElementsLayout.indexOfChild(formElementsLayout.findViewWithTag(elementIndex));
        removeElementFromLayoutAt(elementIndex);

        // Now Save the radio group Object into JSONObject.
        try {
            JSONObject radioGroupObject = new JSONObject();
            radioGroupObject.put("SequenceNo",elementIndex);
            radioGroupObject.put("ElementType","RADIO_GROUP");
            radioGroupObject.put("ElementID", elementId);
            radioGroupObject.put("FieldLabel", elementName);



            // A null default leaves the DefaultValue key out, since put with a null value stores
            // nothing.
            radioGroupObject.put("DefaultValue", defaultOption);
            // Options are written from the list as passed in, in its order.
            radioGroupObject.put("Options", new JSONArray(spinnerOptions));
            radioGroupObject.put("MetaData", new JSONObject(metaData));
            if(attributes != null){
                radioGroupObject.put("Attributes", new JSONObject(attributes));
            } else{
                radioGroupObject.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(elementIndex, radioGroupObject);
            elements.put(elementIndex, elementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //====================================================================//
        // Add Radio group input widget to layout
        //====================================================================//

        LinearLayout linearLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        // The tag links this radio card to its JSON slot.
        linearLayout.setTag(elementIndex);

        float density = getResources().getDisplayMetrics().density;


        LinearLayout moveIconContainer = new LinearLayout(thisActivity);
        moveIconContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        moveIconContainer.setOrientation(LinearLayout.VERTICAL);

        //initialize move icon for each layout in dynamic way

        ImageView moveImageView = new ImageView(thisActivity);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
        linearLayoutParams.gravity = Gravity.CENTER;
        moveImageView.setLayoutParams(imageViewParams);
        moveImageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        moveIconContainer.addView(moveImageView);

        linearLayout.addView(moveIconContainer);

        LinearLayout linearLayoutInnerContent = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutInnerContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutInnerContent.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        int leftRightMargin = (int) (10 * density);
        int padding = (int) (10 * density);

        linearLayoutInnerContentParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);

        linearLayoutInnerContent.setPadding(padding, padding, padding, padding);
        linearLayoutInnerContent.setLayoutParams(linearLayoutInnerContentParams);
        linearLayoutInnerContent.setOrientation(LinearLayout.VERTICAL);

        // Add a text input label
        TextView textView = new TextView(thisActivity);
        textView.setText(elementName);
        textView.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) (5 * density));
        textView.setLayoutParams(params);

        // Add the textView
        linearLayoutInnerContent.addView(textView);


        // Add the radio group item
        RadioGroup radioGroup = new RadioGroup(thisActivity);

        // One button per option; the option equal to the default starts checked, and a null
        // default checks none.
        for (String option : spinnerOptions) {
            RadioButton radioButton = new RadioButton(thisActivity);
            radioButton.setText(option);
            radioGroup.addView(radioButton);

            if (option.equals(defaultOption)) {
                radioButton.setChecked(true);
            }
        }

        linearLayoutInnerContent.addView(radioGroup);

        LinearLayout layoutRow = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(8, 16, 8, 16);
        layoutRow.setLayoutParams(rowLayoutParams);
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setGravity(Gravity.END);

        Button editButtonNew = getEditButton();
        editButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit button uses the copy made above, because the caller's list may be
                // cleared afterwards; initElements reuses one list for every radio element.
                showRadioGroupDialog(elementIndex, true, elementId, elementName, radioGroupOptions, defaultOption, metaData,attributes);
            }
        });

        layoutRow.addView(editButtonNew);

        Button deleteButtonNew = getDeleteButton();
        deleteButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(elementIndex);
            }
        });

        layoutRow.addView(deleteButtonNew);

        // Add the row
        linearLayoutInnerContent.addView(layoutRow);

        linearLayoutInnerContent.setClickable(true);

        linearLayout.addView(linearLayoutInnerContent);

        // Edited radio groups keep their place; new ones follow the shared placement rule.
        if (oldPosition >= 0) {
            formElementsLayout.addView(linearLayout, oldPosition);
        } else if (formElementsLayout.getChildCount() < elementIndex) {
            formElementsLayout.addView(linearLayout);
        } else {
            formElementsLayout.addView(linearLayout, elementIndex - 1);
        }
        formElementsLayout.setViewDraggable(linearLayout, linearLayout);

        Utils.hideKeyboard(thisActivity);
    }


    //====================================================================//
    // ADD SPINNER ADMINS INPUT WIDGET TO A LAYOUT //
    //====================================================================//

    private void addSpinnerAdminsInputWidget(final int elementIndex, boolean isEdit, final boolean required, final String elementId, final String elementName, final String metaData, final String adminDataSource,final String attributes) {

        // Admin lists are checked for duplicate IDs like the other types.
        if (!isEdit) {
            if (elements.containsValue(elementId)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        // Remove any element saved at this index.
        setChangesInFormStatus(true);
        // Position of the card being replaced, or -1 for a new admin list.
        int oldPosition = formElementsLayout.indexOfChild(formElementsLayout.findViewWithTag(elementIndex));
        removeElementFromLayoutAt(elementIndex);

        // Now Save the admin list Object into JSONObject.
        ArrayList<String> adminList = new ArrayList<>();
        try {
            JSONObject listObject = new JSONObject();
            listObject.put("SequenceNo",elementIndex);
            listObject.put("ElementType","TEMP_ADMIN_LIST");
            listObject.put("ElementID", elementId);
            listObject.put("FieldLabel", elementName);
            // Required is written only when true, so an optional admin list has no Required key at
            // all.
            if(required) {
                listObject.put("Required", 1);
            }


            // Each TempAdminList entry contributes its MapKey as one option; with no TempAdminList
            // the options array is empty.
            JSONObject jsonObject = new JSONObject(metaData);
            if (jsonObject.has("TempAdminList")) {

                JSONArray adminListArray = jsonObject.getJSONArray("TempAdminList");
                for (int j = 0; j < adminListArray.length(); j++) {
                    adminList.add(adminListArray.getJSONObject(j).getString("MapKey"));
                }
            }

            listObject.put("Options", new JSONArray(adminList));
            listObject.put("MetaData", new JSONObject(metaData));
            if(attributes != null){
                listObject.put("Attributes", new JSONObject(attributes));
            } else{
                listObject.put("Attributes", JSONObject.NULL);
            }


            jsonArrayElements.put(elementIndex, listObject);
            elements.put(elementIndex, elementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //====================================================================//
        // Add Spinner Admins input widget to layout
        //====================================================================//


        LinearLayout linearLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        // The tag links this admin-list card to its JSON slot.
        linearLayout.setTag(elementIndex);

        float density = getResources().getDisplayMetrics().density;


        LinearLayout moveIconContainer = new LinearLayout(thisActivity);
        moveIconContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        moveIconContainer.setOrientation(LinearLayout.VERTICAL);

        //initialize move icon for each layout in dynamic way

        ImageView moveImageView = new ImageView(thisActivity);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
        linearLayoutParams.gravity = Gravity.CENTER;
        moveImageView.setLayoutParams(imageViewParams);
        moveImageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        moveIconContainer.addView(moveImageView);

        linearLayout.addView(moveIconContainer);

        LinearLayout linearLayoutInnerContent = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutInnerContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutInnerContent.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        int leftRightMargin = (int) (10 * density);
        int padding = (int) (10 * density);

        linearLayoutInnerContentParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);

        linearLayoutInnerContent.setPadding(padding, padding, padding, padding);
        linearLayoutInnerContent.setLayoutParams(linearLayoutInnerContentParams);
        linearLayoutInnerContent.setOrientation(LinearLayout.VERTICAL);

        // Add a text input label
        TextView textView = new TextView(thisActivity);
        textView.setText(elementName);
        textView.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) (5 * density));
        textView.setLayoutParams(params);

        // Add the textView
        linearLayoutInnerContent.addView(textView);


        // Add the spinner item
        LinearLayout spinnerContainer = new LinearLayout(getApplicationContext());

        LinearLayout.LayoutParams spinnerEditTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        spinnerEditTextParams.setMargins((int) (3 * density), 0, (int) (3 * density), 0);
        spinnerContainer.setPadding((int) (3 * density), (int) (3 * density), (int) (3 * density), (int) (3 * density));
        spinnerContainer.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));
        spinnerContainer.setLayoutParams(spinnerEditTextParams);
        spinnerContainer.setOrientation(LinearLayout.VERTICAL);

        // The preview spinner lists the MapKeys gathered above.
        Spinner spinner = new Spinner(thisActivity);

        // Initializing an ArrayAdapter
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                thisActivity, R.layout.form_list_rows_dropdown, R.id.multiline_spinner_text_view, adminList);
        spinner.setAdapter(spinnerArrayAdapter);

        spinnerContainer.addView(spinner);

        linearLayoutInnerContent.addView(spinnerContainer);

        LinearLayout layoutRow = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(8, 16, 8, 16);
        layoutRow.setLayoutParams(rowLayoutParams);
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setGravity(Gravity.END);

        Button editButtonNew = getEditButton();
        editButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit reopens the admin dialog with the metadata and admin data source captured
                // when this card was built.
                showSpinnerAdminsDialog(elementIndex, true, required, elementId, elementName, metaData, adminDataSource,attributes);
            }
        });

        layoutRow.addView(editButtonNew);

        Button deleteButtonNew = getDeleteButton();
        deleteButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(elementIndex);
            }
        });

        layoutRow.addView(deleteButtonNew);

        // Add the row
        linearLayoutInnerContent.addView(layoutRow);

        linearLayoutInnerContent.setClickable(true);

        linearLayout.addView(linearLayoutInnerContent);

        // Edited admin lists keep their place; new ones follow the shared placement rule.
        if (oldPosition >= 0) {
            formElementsLayout.addView(linearLayout, oldPosition);
        } else if (formElementsLayout.getChildCount() < elementIndex) {
            formElementsLayout.addView(linearLayout);
        } else {
            formElementsLayout.addView(linearLayout, elementIndex - 1);
        }
        formElementsLayout.setViewDraggable(linearLayout, linearLayout);

        Utils.hideKeyboard(thisActivity);
    }


    //====================================================================//
    // ADD SPINNER INPUT WIDGET TO A LAYOUT //
    //====================================================================//

    private void addSpinnerInputWidget(final int elementIndex, boolean isEdit, final String elementId, final String elementName, ArrayList<String> spinnerOptions, final String defaultOption, final String metaData, final boolean required,final String attributes) {

        // Spinners are checked for duplicate IDs like the other types.
        if (!isEdit) {
            if (elements.containsValue(elementId)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        // Create a copy of the options
        final ArrayList<String> spinnerOptionsCopy = new ArrayList<>(spinnerOptions);

        // Remove any element saved at this index.
        setChangesInFormStatus(true);
        // Position of the card being replaced, or -1 for a new spinner.
        int oldPosition = formElementsLayout.indexOfChild(formElementsLayout.findViewWithTag(elementIndex));
        removeElementFromLayoutAt(elementIndex);

        // Now Save the spinner Object into JSONObject.
        try {
            JSONObject spinnerObject = new JSONObject();
            spinnerObject.put("SequenceNo",elementIndex);
            spinnerObject.put("ElementType","SPINNER");
            spinnerObject.put("ElementID", elementId);
            spinnerObject.put("FieldLabel", elementName);
            // Required is always written, as 1 or 0, unlike the admin list.
            if(required) {
                spinnerObject.put("Required",1);
            } else {
                spinnerObject.put("Required",0);
            }

            // A null default leaves the key out of the JSON.
            spinnerObject.put("DefaultValue", defaultOption);
            spinnerObject.put("Options", new JSONArray(spinnerOptions));
            spinnerObject.put("MetaData", new JSONObject(metaData));
            if(attributes != null){
                spinnerObject.put("Attributes", new JSONObject(attributes));
            } else{
                spinnerObject.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(elementIndex, spinnerObject);
            elements.put(elementIndex, elementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //====================================================================//
        // Add Spinner input widget to layout
        //====================================================================//


        LinearLayout linearLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        // The tag links this spinner card to its JSON slot.
        linearLayout.setTag(elementIndex);

        float density = getResources().getDisplayMetrics().density;


        LinearLayout moveIconContainer = new LinearLayout(thisActivity);
        moveIconContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        moveIconContainer.setOrientation(LinearLayout.VERTICAL);

        //initialize move icon for each layout in dynamic way

        ImageView moveImageView = new ImageView(thisActivity);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
        linearLayoutParams.gravity = Gravity.CENTER;
        moveImageView.setLayoutParams(imageViewParams);
        moveImageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        moveIconContainer.addView(moveImageView);

        linearLayout.addView(moveIconContainer);

        LinearLayout linearLayoutInnerContent = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutInnerContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutInnerContent.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        int leftRightMargin = (int) (10 * density);
        int padding = (int) (10 * density);

        linearLayoutInnerContentParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);

        linearLayoutInnerContent.setPadding(padding, padding, padding, padding);
        linearLayoutInnerContent.setLayoutParams(linearLayoutInnerContentParams);
        linearLayoutInnerContent.setOrientation(LinearLayout.VERTICAL);

        // Add a text input label
        TextView textView = new TextView(thisActivity);
        textView.setText(elementName);
        textView.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) (5 * density));
        textView.setLayoutParams(params);

        // Add the textView
        linearLayoutInnerContent.addView(textView);


        // Add the spinner item
        LinearLayout spinnerContainer = new LinearLayout(getApplicationContext());

        LinearLayout.LayoutParams spinnerEditTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        spinnerEditTextParams.setMargins((int) (3 * density), 0, (int) (3 * density), 0);
        spinnerContainer.setPadding((int) (3 * density), (int) (3 * density), (int) (3 * density), (int) (3 * density));
        spinnerContainer.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));
        spinnerContainer.setLayoutParams(spinnerEditTextParams);
        spinnerContainer.setOrientation(LinearLayout.VERTICAL);

        Spinner spinner = new Spinner(thisActivity);

        // Initializing an ArrayAdapter on its own copy of the options
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                thisActivity, R.layout.form_list_rows_dropdown, R.id.multiline_spinner_text_view, new ArrayList<String>(spinnerOptions));
        spinner.setAdapter(spinnerArrayAdapter);
        // getPosition returns -1 when the default is null or not among the options.
        spinner.setSelection(spinnerArrayAdapter.getPosition(defaultOption));

        spinnerContainer.addView(spinner);

        linearLayoutInnerContent.addView(spinnerContainer);

        LinearLayout layoutRow = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(8, 16, 8, 16);
        layoutRow.setLayoutParams(rowLayoutParams);
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setGravity(Gravity.END);

        Button editButtonNew = getEditButton();
        editButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit passes the copy kept for this card, not the caller's list, which
                // initElements clears and refills for the next spinner.
                showSpinnerDialog(elementIndex, true, elementId, elementName, spinnerOptionsCopy, defaultOption, metaData, required,attributes);
            }
        });

        layoutRow.addView(editButtonNew);

        Button deleteButtonNew = getDeleteButton();
        deleteButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(elementIndex);
            }
        });

        layoutRow.addView(deleteButtonNew);

        // Add the row
        linearLayoutInnerContent.addView(layoutRow);

        linearLayoutInnerContent.setClickable(true);

        linearLayout.addView(linearLayoutInnerContent);

        // Edited spinners keep their place; new ones follow the shared placement rule.
        if (oldPosition >= 0) {
            formElementsLayout.addView(linearLayout, oldPosition);
        } else if (formElementsLayout.getChildCount() < elementIndex) {
            formElementsLayout.addView(linearLayout);
        } else {
            formElementsLayout.addView(linearLayout, elementIndex - 1);
        }
        formElementsLayout.setViewDraggable(linearLayout, linearLayout);

        Utils.hideKeyboard(thisActivity);
    }

    //====================================================================//
    // ADD AUTO SEARCH INPUT WIDGET TO A LAYOUT //
    //====================================================================//
    private void addAutoSearchInputWidget(final int elementIndex, boolean isEdit, final String elementId, final String elementName, final String linkedTo_elements, final  String column, final String metaData, final String AutoCompleteDataSource, final boolean useThisToSendNotification, final boolean required, final String dataSourceKey, final String hint,  final String attributes) {

        // Auto-search fields are checked for duplicate IDs like the other types.
        if (!isEdit) {
            if (elements.containsValue(elementId)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        // Remove any element saved at this index.
        setChangesInFormStatus(true);
        // Position of the card being replaced, or -1 for a new auto-search field.
        int oldPosition = formElementsLayout.indexOfChild(formElementsLayout.findViewWithTag(elementIndex));
        removeElementFromLayoutAt(elementIndex);

        //====================================================================//
        // Add Auto Search input widget to layout
        //====================================================================//


        LinearLayout linearLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        // The tag links this auto-search card to the JSON slot written at the end of the method.
        linearLayout.setTag(elementIndex);

        float density = getResources().getDisplayMetrics().density;


        LinearLayout moveIconContainer = new LinearLayout(thisActivity);
        moveIconContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        moveIconContainer.setOrientation(LinearLayout.VERTICAL);

        //initialize move icon for each layout in dynamic way

        ImageView moveImageView = new ImageView(thisActivity);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams((int) (50 * density), (int) (50 * density));
        linearLayoutParams.gravity = Gravity.CENTER;
        moveImageView.setLayoutParams(imageViewParams);
        moveImageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        moveIconContainer.addView(moveImageView);

        linearLayout.addView(moveIconContainer);

        LinearLayout linearLayoutInnerContent = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutInnerContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutInnerContent.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        int leftRightMargin = (int) (10 * density);
        int padding = (int) (10 * density);

        linearLayoutInnerContentParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);

        linearLayoutInnerContent.setPadding(padding, padding, padding, padding);
        linearLayoutInnerContent.setLayoutParams(linearLayoutInnerContentParams);
        linearLayoutInnerContent.setOrientation(LinearLayout.VERTICAL);

        // Add a text input label
        TextView textView = new TextView(thisActivity);
        textView.setText(elementName);
        textView.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) (5 * density));
        textView.setLayoutParams(params);

        // Add the textView
        linearLayoutInnerContent.addView(textView);

        //==========================================================//
        // Add Data Source Spinner - to show the data source list   //
        //==========================================================//
        boolean isDataValid = false;
        try {
            // The data source text must parse and hold AllowUserInput as a boolean; a null source,
            // bad text or a missing key throws and skips both spinners, leaving isDataValid false.
            JSONObject jsonObjectAutoCompleteDataSource = new JSONObject(AutoCompleteDataSource);
            jsonObjectAutoCompleteDataSource.getBoolean("AllowUserInput");

            final Spinner spinnerDataSource = new Spinner(getApplicationContext());
            final Spinner spinnerDataSourceFields = new Spinner(getApplicationContext());

            TextView textViewSelectedDataSource = new TextView(thisActivity);
            textViewSelectedDataSource.setText(thisActivity.getResources().getString(R.string.selected_data_source));

            LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            paramsTextView.setMargins(0, 20, 0, 0);
            textViewSelectedDataSource.setLayoutParams(paramsTextView);

            linearLayoutInnerContent.addView(textViewSelectedDataSource);
            linearLayoutInnerContent.addView(spinnerDataSource);
            linearLayoutInnerContent.addView(spinnerDataSourceFields);

            // Both spinners are disabled: they show which source and column the element uses but
            // cannot be changed on the card.
            spinnerDataSource.setEnabled(false);
            spinnerDataSourceFields.setEnabled(false);

            JSONArray jsonArrayDataSource = jsonObjectAutoCompleteDataSource.getJSONArray("ElementDataSource");


            final List<FormDataSourceModel> formDataSourceList = new ArrayList<>();
            int selectPositionDataSource = 0;
            // A match needs a non-null LinkedTo and an equal DataSourceKey; the last match wins.
            // For keys "a" and "b" with dataSourceKey "b", position 1 is selected and the data
            // counts as valid.
            for(int i = 0; i < jsonArrayDataSource.length(); i++) {

                if(linkedTo_elements != null) {
                    if (jsonArrayDataSource.getJSONObject(i).getString("DataSourceKey").equals(dataSourceKey)) {
                        selectPositionDataSource = i;

                        isDataValid = true;
                    }
                }

                // Url, Method, JsonData, Columns and DataSourceKey are optional and default to
                // empty text; DataSourceName and DisplayName are required.
                FormDataSourceModel dataSourceModel = new FormDataSourceModel(jsonArrayDataSource.getJSONObject(i).getString("DataSourceName"),
                        jsonArrayDataSource.getJSONObject(i).getString("DisplayName"),
                        jsonArrayDataSource.getJSONObject(i).has("Url") ? jsonArrayDataSource.getJSONObject(i).getString("Url") : "",
                        jsonArrayDataSource.getJSONObject(i).has("Method") ? jsonArrayDataSource.getJSONObject(i).getString("Method") : "",
                        jsonArrayDataSource.getJSONObject(i).has("JsonData") ? jsonArrayDataSource.getJSONObject(i).getString("JsonData") : "",
                        jsonArrayDataSource.getJSONObject(i).has("Columns") ? jsonArrayDataSource.getJSONObject(i).getString("Columns") : "",
                        jsonArrayDataSource.getJSONObject(i).has("DataSourceKey") ? jsonArrayDataSource.getJSONObject(i).getString("DataSourceKey") : "");
                formDataSourceList.add(dataSourceModel);
            }

            // With no data sources the spinner gets a null adapter and stays empty.
            final FormDataSourceSpinnerAdapter dataSourceSpinnerAdapter = formDataSourceList.size() != 0 ? new FormDataSourceSpinnerAdapter(thisActivity, R.layout.spinner_form_data_source_rows, formDataSourceList) : null;

            spinnerDataSource.setAdapter(dataSourceSpinnerAdapter);
            spinnerDataSource.setSelection(selectPositionDataSource);
            // Runs for the programmatic selection above as well as any later one, so the field
            // spinner is filled as soon as the source is set.
            spinnerDataSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    final List<FormDataSourceFieldModel> fieldSourceList = new ArrayList<>();
                    try {
                        // Columns is JSON text; an empty value fails to parse and the field
                        // spinner is left without an adapter.
                        JSONArray jsonArrayColumns = new JSONArray(formDataSourceList.get(i).getColumns());
                        int selectPositionColumns = 0;
                        for(int j = 0; j < jsonArrayColumns.length(); j++) {

                            // The column whose ColumnName equals this element's Column is
                            // selected; the last match wins, and with no match position 0 is used.
                            if(jsonArrayColumns.getJSONObject(j).getString("ColumnName").equals(column)) {
                                selectPositionColumns = j;
                            }

                            FormDataSourceFieldModel fieldModel = new FormDataSourceFieldModel(jsonArrayColumns.getJSONObject(j).getString("DisplayName"),
                                    jsonArrayColumns.getJSONObject(j).getString("ColumnName"),
                                    jsonArrayColumns.getJSONObject(j).getString("Query"));
                            fieldSourceList.add(fieldModel);
                        }

                        FormDataSourceFieldsSpinnerAdapter dataSourceFieldsSpinnerAdapter = fieldSourceList.size() != 0 ? new FormDataSourceFieldsSpinnerAdapter(thisActivity, R.layout.spinner_form_data_source_fields_rows, fieldSourceList) : null;
                        spinnerDataSourceFields.setAdapter(dataSourceFieldsSpinnerAdapter);
                        spinnerDataSourceFields.setSelection(selectPositionColumns);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }



        LinearLayout layoutRow = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(8, 16, 8, 16);
        layoutRow.setLayoutParams(rowLayoutParams);
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setGravity(Gravity.END);

        Button editButtonNew = getEditButton();
        editButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAutoSearchDialog(elementIndex, true, elementId, elementName, linkedTo_elements, column, useThisToSendNotification, AutoCompleteDataSource, required, dataSourceKey, metaData, hint, attributes);
            }
        });

        layoutRow.addView(editButtonNew);

        Button deleteButtonNew = getDeleteButton();
        deleteButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(elementIndex);
            }
        });

        layoutRow.addView(deleteButtonNew);

        // Add the row
        linearLayoutInnerContent.addView(layoutRow);

        linearLayoutInnerContent.setClickable(true);

        linearLayout.addView(linearLayoutInnerContent);

        if (oldPosition >= 0) {
            formElementsLayout.addView(linearLayout, oldPosition);
        } else if (formElementsLayout.getChildCount() < elementIndex) {
            formElementsLayout.addView(linearLayout);
        } else {
            formElementsLayout.addView(linearLayout, elementIndex - 1);
        }
        formElementsLayout.setViewDraggable(linearLayout, linearLayout);

        Utils.hideKeyboard(thisActivity);


        //===============================================================//
        // SAVE AUTO SEARCH OBJECT INTO JSON OBJECT
        //===============================================================//

        try {

            // The JSON entry is built after the card, unlike the other builders, so that
            // isDataValid from the spinner step is known.
            JSONObject spinnerObject = new JSONObject();
            spinnerObject.put("SequenceNo",elementIndex);
            spinnerObject.put("ElementType","AUTO_COMPLETE");
            spinnerObject.put("ElementID", elementId);
            spinnerObject.put("FieldLabel", elementName);
            if(required) {
                spinnerObject.put("Required",1);
            } else {
                spinnerObject.put("Required",0);
            }

            // Auto-search elements always start with an empty default value and an empty options
            // list.
            spinnerObject.put("DefaultValue", "");

            spinnerObject.put("Options",new JSONArray());
            // The value type is fixed as LINKED_VALUE, and the element's link target is stored in
            // LinkedTo next to it.
            spinnerObject.put("ValueType","LINKED_VALUE");
            spinnerObject.put("LinkedTo", linkedTo_elements);
            spinnerObject.put("Hint", hint);

            // MetaData must contain JsonData. Its text is parsed and stored back as a nested
            // object, so the saved metadata holds JsonData as an object rather than a string.
            JSONObject jsonObjectMetaData = new JSONObject(metaData);

            JSONObject jsonObjectJsonData = new JSONObject(jsonObjectMetaData.getString("JsonData"));
            jsonObjectMetaData.put("JsonData", jsonObjectJsonData);
            // The validity found above travels inside the metadata, where isInputValid reads it.
            jsonObjectMetaData.put("IsDataValid", isDataValid);

            spinnerObject.put("MetaData", jsonObjectMetaData);
            if(attributes != null){
                spinnerObject.put("Attributes", new JSONObject(attributes));
            } else{
                spinnerObject.put("Attributes", JSONObject.NULL);
            }



            jsonArrayElements.put(elementIndex, spinnerObject);
            elements.put(elementIndex, elementId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    /**
     * Collects the cards in their on-screen order, nests them under the section, adds the user tag
     * to the URL when one is given and posts the document. The screen closes when the request
     * succeeds.
     */
    private void saveForm() {

        // Validate the value inserted in the form and check whether the form is okay to be submitted or not.
        if(isInputValid() == false) {
            return;
        }

        // The save action is swapped for a progress indicator until the request ends, preventing a
        // second tap during the request.
        miActionSaveItem.setVisible(false);
        miActionProgressItem.setVisible(true);

        try {
            JSONArray jsonArraySorted = new JSONArray();
            // Children are walked in display order, which reflects any dragging the user did.
            for (int i = 0; i < formElementsLayout.getChildCount(); i++) {

                // Each card's tag is its element index; the section header's tag matches no
                // element JSON.
                String strSequenceNo =  formElementsLayout.getChildAt(i).getTag().toString();

                // Null slots are skipped, so deleted elements and the leading padding never match
                // a card.
                for(int j = 0; j < jsonArrayElements.length(); j++) {
                    if(jsonArrayElements.isNull(j)){
                        continue;
                    }

                    // The match is copied through its text form, so renumbering does not touch
                    // jsonArrayElements and a later save can still match the original SequenceNo
                    // values.
                    JSONObject objStart = new JSONObject(jsonArrayElements.getJSONObject(j).toString());
                    // getString on an int gives its decimal text, so a tag of 3 matches SequenceNo
                    // 3.
                    if(strSequenceNo.equalsIgnoreCase(objStart.getString("SequenceNo"))) {
                        // The new number is the child position plus one. With the section at child
                        // 0 and two elements below it, the elements get 2 and 3 and slot 0 stays
                        // empty.
                        objStart.put("SequenceNo",i+1);
                        jsonArraySorted.put(i, objStart);
                        break;
                    }

                }
            }

            // put at index i pads any unset earlier slots with null; this loop drops those nulls,
            // so [null, A, B] becomes [A, B].
            JSONArray jsonArrayNull = new JSONArray();
            int jsonArraySize=jsonArraySorted.length();
            if (jsonArraySorted!= null) {
                for (int i=0;i<jsonArraySize;i++){
                    if(!jsonArraySorted.isNull(i))
                        jsonArrayNull.put(jsonArraySorted.get(i));
                }
            }

            // The section receives the compacted, renumbered list as its Elements.
            if(sectionJsonObject != null) {
                sectionJsonObject.put("Elements", jsonArrayNull);
            }

            // This replaces the first entry, so a second save in the same session does not add
            // the section again.
            jsonArraySections.put(0, sectionJsonObject);
            // The document's Elements now holds just the section, replacing whatever Elements the
            // incoming JSON had.
            jsonObject.put("Elements", jsonArraySections);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String strUrl = actionUrl;
        // The user tag is sent as users={"selected":"<tag>"}; "?" starts the query when the URL
        // has no parameters yet, otherwise "&" joins it to the existing ones.
        if(curr_context_Usertagid != null) {
            try {
                JSONObject json_to_users = new JSONObject();
                json_to_users.put("selected", curr_context_Usertagid);

                Uri myUri = Uri.parse(strUrl);
                Set<String> params =  myUri.getQueryParameterNames();
                if(params.size() == 0) {
                    strUrl = strUrl.concat("?").concat("users").concat("=").concat(json_to_users.toString());
                } else {
                    strUrl = strUrl.concat("&").concat("users").concat("=").concat(json_to_users.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The document's text is the request body, sent with the method from the intent.
        TwigmeAPI.fetch(this, strUrl, actionMethod, jsonObject.toString(), true, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {

                // The response may carry a refresh flag; a missing key or an unparsable response
                // leaves it false, and the screen still closes.
                String strCallResult = result.getResponseText();
                boolean refresh = false;
                try {

                    JSONObject jsonObject = new JSONObject(strCallResult);
                    if(jsonObject.has("refresh")) {
                        refresh = jsonObject.getBoolean("refresh");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                finishActivity(refresh);
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                // On failure the message is shown and the save action is restored so the user can
                // try again.
                Utils.showToast(thisActivity, ""+result.getFailureMessage());

                miActionSaveItem.setVisible(true);
                miActionProgressItem.setVisible(false);
            }
        });
    }

    /**
     * Returns RESULT_OK even when called from the title dialog's cancel path; the refresh extra
     * tells the caller whether to reload.
     */
    public void finishActivity(boolean refresh){

        Intent intent = new Intent();
        intent.putExtra("refresh", refresh);
        setResult(RESULT_OK, intent);
        finish();
    }


    private void setChangesInFormStatus(boolean didSomeChangesInForm) {
        this.didSomeChangesInForm = didSomeChangesInForm;
    }

    /**
     * With changes pending, back opens a prompt with three choices: Cancel stays, Save runs the
     * same path as the menu action, and Discard closes without setting a result, so the caller
     * receives the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {

        if(didSomeChangesInForm == true) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(thisActivity);
            alertDialog.setTitle(thisActivity.getResources().getString(R.string.alert));
            alertDialog.setMessage(thisActivity.getResources().getString(R.string.youHaveUnsavedChanges));
            alertDialog.setNeutralButton(thisActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton(thisActivity.getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Save does not close the dialog itself; the screen closes only when the
                    // request succeeds.
                    prepareFormJson();
                    saveForm();
                }
            });
            alertDialog.setPositiveButton(thisActivity.getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CreateFormActivity.this.finish();
                }
            });

            alertDialog.setCancelable(false);
            alertDialog.show();

        }
    }

    private void prepareFormJson() {

    }

    /**
     * Scans only AUTO_COMPLETE entries. The first one whose metadata has IsDataValid false blocks
     * saving with a toast. Entries without that key pass, and an exception while scanning ends the
     * scan with a result of true.
     */
    public boolean isInputValid(){

        try {

            for(int i = 0; i < jsonArrayElements.length(); i++) {

                if (jsonArrayElements.isNull(i) || !jsonArrayElements.getJSONObject(i).has("ElementType") || !jsonArrayElements.getJSONObject(i).get("ElementType").equals("AUTO_COMPLETE")) {
                    continue;
                }

                JSONObject jsonObject = jsonArrayElements.getJSONObject(i);


                if(jsonObject.has("MetaData")) {

                    JSONObject jsonObjectMetaData = jsonObject.getJSONObject("MetaData");

                    if(jsonObjectMetaData.has("IsDataValid")) {

                        if(jsonObjectMetaData.getBoolean("IsDataValid") == false) {
                            Utils.showToast(getApplicationContext(), thisActivity.getResources().getString(R.string.invalidDataSource));
                            return false;
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Picker entries built once by generateCustomDialog and shown on every toggle of the floating
     * menu.
     */
    ArrayList<CustomDialogModel> defaultCustomDialogModels;
    /**
     * Builds 13 picker entries. Each id comes from an integer resource that handleOnItemClick
     * compares against, and the list order is the order the grid shows.
     */
    private void generateCustomDialog() {

        defaultCustomDialogModels = new ArrayList<>();

        CustomDialogModel modelLabel = new CustomDialogModel();
        modelLabel.setIsDefault(true);
        modelLabel.setId(getResources().getInteger(R.integer.create_form_label));
        modelLabel.setTitle(getResources().getString(R.string.add_label));
        modelLabel.setImage(R.mipmap.ic_action_description);
        defaultCustomDialogModels.add(modelLabel);

        CustomDialogModel modelEditText = new CustomDialogModel();
        modelEditText.setIsDefault(true);
        modelEditText.setId(getResources().getInteger(R.integer.create_form_edit_text));
        modelEditText.setTitle(getResources().getString(R.string.add_edit_text));
        modelEditText.setImage(R.mipmap.ic_action_edit);
        defaultCustomDialogModels.add(modelEditText);

        CustomDialogModel modelSearch = new CustomDialogModel();
        modelSearch.setIsDefault(true);
        modelSearch.setId(getResources().getInteger(R.integer.create_form_search));
        modelSearch.setTitle(getResources().getString(R.string.add_edit_auto_search_text));
        modelSearch.setImage(R.mipmap.ic_action_search);
        defaultCustomDialogModels.add(modelSearch);

        CustomDialogModel modelCheckBox = new CustomDialogModel();
        modelCheckBox.setIsDefault(true);
        modelCheckBox.setId(getResources().getInteger(R.integer.create_form_check_box));
        modelCheckBox.setTitle(getResources().getString(R.string.add_checkbox));
        modelCheckBox.setImage(R.mipmap.ic_action_check_box);
        defaultCustomDialogModels.add(modelCheckBox);

        CustomDialogModel modelRadioButton = new CustomDialogModel();
        modelRadioButton.setIsDefault(true);
        modelRadioButton.setId(getResources().getInteger(R.integer.create_form_radio_button));
        modelRadioButton.setTitle(getResources().getString(R.string.add_radio_group));
        modelRadioButton.setImage(R.mipmap.ic_action_radio_button_checked);
        defaultCustomDialogModels.add(modelRadioButton);

        CustomDialogModel modelList = new CustomDialogModel();
        modelList.setIsDefault(true);
        modelList.setTitle(getResources().getString(R.string.add_spinner));
        modelList.setId(getResources().getInteger(R.integer.create_form_list));
        modelList.setImage(R.mipmap.ic_action_format_list_bulleted);
        defaultCustomDialogModels.add(modelList);

        CustomDialogModel modelDatePicker = new CustomDialogModel();
        modelDatePicker.setIsDefault(true);
        modelDatePicker.setId(getResources().getInteger(R.integer.create_form_date_picker));
        modelDatePicker.setTitle(getResources().getString(R.string.add_date_picker));
        modelDatePicker.setImage(R.mipmap.ic_action_event);
        defaultCustomDialogModels.add(modelDatePicker);

        CustomDialogModel modelTimePicker = new CustomDialogModel();
        modelTimePicker.setIsDefault(true);
        modelTimePicker.setTitle(getResources().getString(R.string.add_time_picker));
        modelTimePicker.setId(getResources().getInteger(R.integer.create_form_time_picker));
        modelTimePicker.setImage(R.mipmap.ic_action_schedule);
        defaultCustomDialogModels.add(modelTimePicker);

        CustomDialogModel modelRatingBar = new CustomDialogModel();
        modelRatingBar.setIsDefault(true);
        modelRatingBar.setId(getResources().getInteger(R.integer.create_form_rating_bar));
        modelRatingBar.setTitle(getResources().getString(R.string.add_rating_bar));
        modelRatingBar.setImage(R.mipmap.ic_action_star_half);
        defaultCustomDialogModels.add(modelRatingBar);

        CustomDialogModel modelListAdminList = new CustomDialogModel();
        modelListAdminList.setIsDefault(true);
        modelListAdminList.setTitle(getResources().getString(R.string.add_spinner_admins));
        modelListAdminList.setId(getResources().getInteger(R.integer.create_form_admin_list));
        modelListAdminList.setImage(R.mipmap.ic_action_storage);
        defaultCustomDialogModels.add(modelListAdminList);

        CustomDialogModel modelUpload = new CustomDialogModel();
        modelUpload.setIsDefault(true);
        modelUpload.setId(getResources().getInteger(R.integer.create_form_upload_file));
        modelUpload.setTitle(getResources().getString(R.string.add_upload));
        modelUpload.setImage(R.mipmap.ic_action_upload);
        defaultCustomDialogModels.add(modelUpload);

        CustomDialogModel modelProgressBar = new CustomDialogModel();
        modelProgressBar.setIsDefault(true);
        modelProgressBar.setId(getResources().getInteger(R.integer.create_form_progress_bar));
        modelProgressBar.setTitle(getResources().getString(R.string.add_progress_bar));
        modelProgressBar.setImage(R.mipmap.ic_action_trending_flat);
        defaultCustomDialogModels.add(modelProgressBar);

        CustomDialogModel modelLocationCapture = new CustomDialogModel();
        modelLocationCapture.setIsDefault(true);
        modelLocationCapture.setId(getResources().getInteger(R.integer.create_form_location_capture));
        modelLocationCapture.setTitle(getResources().getString(R.string.add_location_capture));
        modelLocationCapture.setImage(R.mipmap.ic_action_pin_drop);
        defaultCustomDialogModels.add(modelLocationCapture);

    }


    private void showCustomDialog(ArrayList<CustomDialogModel> customDialogModels) {

        // The layout is fixed to "Grid", so the grid branch is the one that runs.
        String feedsViewType = "Grid";

        Holder viewHolder = null;
        BaseAdapter baseAdapter = null;

        switch (feedsViewType) {

            case "List":
                viewHolder = new ListHolder();
                baseAdapter = new CustomDialogAdapter(getApplicationContext(), R.layout.custom_dialog_list_item, customDialogModels, false, this);
                break;

            case "Grid":
                // Up to three columns: 13 entries give 3 columns and 5 rows, while 2 entries give
                // 2 columns.
                int numberOfColumns = customDialogModels.size() < 3 ? customDialogModels.size() : 3;
                viewHolder = new GridHolder(numberOfColumns);
                baseAdapter = new CustomDialogAdapter(getApplicationContext(), R.layout.custom_dialog_grid_item, customDialogModels, true, this);
                break;

            default:
                break;
        }


        // The item-click handling that takes effect is the one installed inside
        // showCompleteDialog; the dismiss, cancel and back-press listeners given here are passed
        // on to the dialog.
        showCompleteDialog(viewHolder, Gravity.BOTTOM, baseAdapter, new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                Log.e("TwigMe", "Onclick listener called");
            }
        }, new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                Log.e("TwigMe", "onCustomDialogItemClick() called with: item = [" + item + "], position = [" + position + "]");
            }
        }, new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus dialog) {
                Log.e("TwigMe", "dismiss listener invoked!");

                if (customDialog != null) {
                    customDialog.show();
                }

            }
        }, new OnCancelListener() {
            @Override
            public void onCancel(DialogPlus dialog) {
                Log.e("TwigMe", "cancel listener invoked!");
                // Cancelling or pressing back closes the sheet through dismissCustomDialog, which
                // also clears the field.
                dismissCustomDialog();
            }
        }, new OnBackPressListener() {
            @Override
            public void onBackPressed(DialogPlus dialog) {
                Log.e("TwigMe", "backpress listener invoked!");
                dismissCustomDialog();
            }
        }, false);
    }

    /**
     * Builds and shows the picker sheet, closing any sheet that is already open so only one is on
     * screen.
     */
    private void showCompleteDialog(Holder viewHolder, int gravity, BaseAdapter baseAdapter, OnClickListener onClickListener, final OnItemClickListener onItemClickListener,
                                    OnDismissListener onDismissListener, OnCancelListener onCancelListener, OnBackPressListener onBackPressListener,
                                    final boolean keepSelection) {

        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
            customDialog = null;
        }

        // Density converts the 10dp top and bottom padding into pixels below.
        float px = getResources().getDisplayMetrics().density;

        DialogPlusBuilder dialogPlusBuilder = DialogPlus.newDialog(this)
                .setContentHolder(viewHolder)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(baseAdapter)
                .setOnItemClickListener(new OnItemClickListener() {
                    // A tap closes the sheet before the element dialog opens; the cast relies on
                    // the adapter's items being CustomDialogModel objects.
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        Log.e("TwigMe", "onCustomDialogItemClick() called with: item = [" + item + "], position = [" + position + "]");
                        dismissCustomDialog();
                        handleOnItemClick((CustomDialogModel) item);
                    }
                })
                .setOnDismissListener(onDismissListener)
                .setExpanded(keepSelection)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setOnCancelListener(onCancelListener);

        String feedsViewType = "Grid";
        switch (feedsViewType) {
            case "List":
                dialogPlusBuilder.setOverlayBackgroundResource(R.color.black_semi_transparent)
                        .setContentBackgroundResource(R.drawable.custom_dialog_corner_background)
                        .setOutMostMargin(0, 0, 0, 0);
                break;

            case "Grid":
                dialogPlusBuilder.setOverlayBackgroundResource(R.color.black_semi_transparent)
                        .setContentBackgroundResource(R.drawable.custom_dialog_corner_background)
                        .setOutMostMargin(0, 0, 0, 0);
                break;

            default:
                break;
        }

        // The header layout and the padding are set last, and the built dialog is kept in
        // customDialog so later calls can close it.
        customDialog = dialogPlusBuilder
                .setPadding(0, (int) (px * 10), 0, (int) (px * 10))
                .setOnBackPressListener(onBackPressListener)
                .setHeader(R.layout.custom_dialog_header)
                .create();
        customDialog.show();

    }

    /**
     * Clearing the field after dismissing keeps isShowing checks elsewhere from touching a closed
     * dialog.
     */
    public void dismissCustomDialog() {

        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
            customDialog = null;
        }
    }

    /**
     * Dispatches on the entry's resource id. Each branch passes elementIndex++ (the current value,
     * then advances the counter) with a null ID and name so the dialog starts blank, and the
     * section metadata as the starting metaData.
     */
    private void handleOnItemClick(CustomDialogModel item) {


        if (item.getId() == getResources().getInteger(R.integer.create_form_search)) {

            // Cleared so that a source chosen for an earlier search entry does not carry over.
            autoCompleteDataSource = null;

            try {

                // If data source available for this API, then loop through each element type and get the data source
                // that contains the element type, to fill in the autoCompleteDataSource variable.
                if (jsonObject.has("DataSource")) {

                    JSONArray jsonArray = jsonObject.getJSONArray("DataSource");
                    for (int i = 0; i < jsonArray.length(); i++) {



                        JSONObject objDataSource = jsonArray.getJSONObject(i);
                        // The first DataSource whose ElementType is AUTO_COMPLETE supplies the
                        // auto-complete source.
                        if (objDataSource.get("ElementType").toString().equals("AUTO_COMPLETE")) {

                            // When that source forbids multiples and an AUTO_COMPLETE element
                            // already exists, a toast is shown and the method returns before any
                            // index is used. A missing AllowMultiple key throws, and the dialog
                            // then opens with no data source.
                            if (objDataSource.getBoolean("AllowMultiple") == false) {

                                // Check if another of same type exists, in that case show toast message saying multiple is not
                                // allowed.
                                for (int k = 0; k < jsonArrayElements.length(); k++) {
                                    if (jsonArrayElements.isNull(k)) {
                                        continue;
                                    }

                                    // Only live elements count; null slots from deletions were
                                    // skipped above, so deleting the existing auto-search allows a
                                    // new one.
                                    if (jsonArrayElements.getJSONObject(k).get("ElementType").equals(objDataSource.get("ElementType"))) {
                                        Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.onlyOneAutoSearchAllowed));
                                        return;
                                    }
                                }
                            }

                            autoCompleteDataSource = objDataSource.toString();
                            break;
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // New auto-search fields start with the notification flag on and not required.
            showAutoSearchDialog(elementIndex++, false, null, null, null, null, true, autoCompleteDataSource, false, null, rootMetadata != null ? rootMetadata.toString() : null, null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_label)) {

            showLabelDialog(elementIndex++, false, null, null, rootMetadata != null ? rootMetadata.toString() : null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_edit_text)) {

            showEditTextDialog(elementIndex++, false, null, null, false, null, rootMetadata != null ? rootMetadata.toString() : null, false, null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_check_box)) {

            showCheckBoxDialog(elementIndex++, false, null, null, false, rootMetadata != null ? rootMetadata.toString() : null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_radio_button)) {

            showRadioGroupDialog(elementIndex++, false, null, null, null, null, rootMetadata != null ? rootMetadata.toString() : null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_list)) {

            showSpinnerDialog(elementIndex++, false, null, null, null, null, rootMetadata != null ? rootMetadata.toString() : null, false, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_date_picker)) {

            showDatePickerDialog(elementIndex++, false, null, null, false, rootMetadata != null ? rootMetadata.toString() : null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_time_picker)) {

            showTimePickerDialog(elementIndex++, false, null, null, false, rootMetadata != null ? rootMetadata.toString() : null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_rating_bar)) {

            showRatingBarDialog(elementIndex++, false, null, null, false, rootMetadata != null ? rootMetadata.toString() : null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_admin_list)) {

            // The admin list reads its data source from the document's
            // TempAdminDataSource.ElementDataSource, or null when it is absent.
            String adminDataSource = null;
            try {
                if (jsonObject.has("TempAdminDataSource")) {
                    if (jsonObject.getJSONObject("TempAdminDataSource").has("ElementDataSource")) {
                        adminDataSource = jsonObject.getJSONObject("TempAdminDataSource").getJSONObject("ElementDataSource").toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            showSpinnerAdminsDialog(elementIndex++, false, false, null, null, rootMetadata != null ? rootMetadata.toString() : null, adminDataSource, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_upload_file)) {

            showUploadDialog(elementIndex++, false, null, null, false, rootMetadata != null ? rootMetadata.toString() : null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_progress_bar)) {

            // A new progress element starts optional and off the leaderboard, and its dialog
            // reports back through addProgressBarInputWidget.
            showProgressBarDialog(elementIndex++, false, null, null, false, rootMetadata != null ? rootMetadata.toString() : null, false, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_location_capture)) {

            showLocationCaptureDialog(elementIndex++, false, null, null, false, rootMetadata != null ? rootMetadata.toString() : null, null);

        }
    }


}
