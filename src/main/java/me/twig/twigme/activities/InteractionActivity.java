/*
 * Renders a server-described form, collects what the user enters and sends it back as one JSON
 * string. onCreate decodes the description and has InteractionHelper build the views;
 * prepareWidgets then enables and wires each view from the same view-to-properties map that submit
 * later walks. Values are read per view type by getWidgetValue; values of table-row cards,
 * gathered by tableCardUpfrontWidgetChanged, are nested under their table IDs. executeAPI either
 * stores the request for later sync or fetches and returns the answer to the caller. Picker round
 * trips come back through onActivityResult, using currUploadFileWidget and pickedValues to
 * remember which input asked.
 */
package me.twig.twigme.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.twig.rte.rteditor.RTEditText;
import me.twig.rte.rteditor.api.format.RTFormat;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.AssetPickerView;
import me.twig.twigme.helpers.ContactsCompletionView;
import me.twig.twigme.helpers.CustomAutoCompleteTextView;
import me.twig.twigme.helpers.CustomEditText;
import me.twig.twigme.helpers.CustomProgressSlider;
import me.twig.twigme.helpers.DateTimePicker;
import me.twig.twigme.helpers.InteractionHelper;
import me.twig.twigme.helpers.LocalAutoComplete;
import me.twig.twigme.helpers.LocationCaptureWidget;
import me.twig.twigme.helpers.MultiChoiceListLayout;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.helpers.TableInputWidget;
import me.twig.twigme.helpers.TableRowAsCardWidget;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.helpers.UploadFileWidget;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.models.InputWidgetDataModel;
import me.twig.twigme.models.SearchSuggestionModel;
import me.twig.twigme.models.SuperSpinnerModel;
import me.twig.twigme.models.TableInputModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The INPUT / INPUT_FETCH screen. The action arrives gzipped in "INPUT_WIDGETS"; InteractionHelper
 * builds its inputs into the table, and on submit each input's value is put, as a string, under
 * its ID property into the action's data, which goes to actionUrl. The server's answer goes back
 * to the caller under "result" (909: refresh/redirect/submitFetch, 910: a page). With saveOffline
 * and no connection the body is kept in the card's offline interaction row for
 * SyncCardInteractionService instead.
 */
public class InteractionActivity extends BaseActivity {

    /**
     * Request codes let onActivityResult tell results apart; PICK_FILE covers both a gallery pick
     * and a camera shot, because the chooser decides which app answers.
     */
    private static final int PICK_FILE = 931;
    private static final int PIC_CROP = 932;
    private static final int PICK_IDENTITY = 933;

    private InputWidgetDataSource inputWidgetDataSource;
    private InteractionHelper interactionHelper;
    private TableLayout tableLayout;
    private ScrollView scrollView;
    private TransparentProgressDialog transparentProgressDialog;
    private boolean saveOffline;
    /**
     * Defaults to 0 when the extra is absent; it keys the offline row and is returned as
     * "clickedCardId".
     */
    private int cardID;
    private String currContextUsertagid;
    /**
     * Set when an upload button is clicked, so the picked or cropped file reaches the widget that
     * asked; only one pick can be in flight. While it is null, every result except PICK_IDENTITY
     * is ignored.
     */
    private UploadFileWidget currUploadFileWidget;
    /**
     * Table rows shown as cards; their upfront widget values are kept per card in
     * tableCardsValues and sent with the rest.
     */
    private List<TableRowAsCardWidget> tableCardsViews = new ArrayList<>();
    /**
     * Keyed by card id; each value is a JSONObject of column widget name to string value. It is
     * replaced whole on each change.
     */
    private JSONObject tableCardsValues = new JSONObject();
    /** What ScanIdentityActivity or GetBarcodeActivity returned for an identity or ISBN input, by its ID. */
    private Map<String, String> pickedValues = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interaction);

        transparentProgressDialog = new TransparentProgressDialog(this, R.drawable.progress_dialog);
        transparentProgressDialog.setCancelable(false);

        saveOffline = getIntent().getBooleanExtra("saveOffline", false);
        cardID = getIntent().getIntExtra("cardID", 0);
        currContextUsertagid = getIntent().getStringExtra("CONTEXT_DATA_Usertagid");
        // A missing extra, bad gzip or bad JSON ends here: a toast, then finish. The return is
        // needed because finish() does not stop onCreate, and everything below assumes
        // inputWidgetDataSource is set.
        try {
            String json = Utils.ungzip(getIntent().getByteArrayExtra("INPUT_WIDGETS"));
            inputWidgetDataSource = new Gson().fromJson(json, InputWidgetDataSource.class);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getApplicationContext(), getResources().getString(R.string.errorInLoading));
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(inputWidgetDataSource.getTitle());

        scrollView = (ScrollView) findViewById(R.id.interaction_scroll_view);
        tableLayout = (TableLayout) findViewById(R.id.interaction_table_layout);
        interactionHelper = new InteractionHelper(this, this, tableLayout);
        // The views must exist before prepareWidgets reads the helper's view map.
        interactionHelper.generateAndAddWidgetsOnScreen(inputWidgetDataSource);
        prepareWidgets();

        Button btnSubmit = (Button) findViewById(R.id.btn_interaction_submit);
        if (inputWidgetDataSource.getSubmitTitle() != null) {
            btnSubmit.setText(inputWidgetDataSource.getSubmitTitle());
        }
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        Button btnCancel = (Button) findViewById(R.id.btn_interaction_cancel);
        // When the cancel button is shown without its own title, it keeps the layout's text.
        if (inputWidgetDataSource.isShowCancel()) {
            if (inputWidgetDataSource.getCancelTitle() != null) {
                btnCancel.setText(inputWidgetDataSource.getCancelTitle());
            }
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeCustomPopup();
                }
            });
        } else {
            btnCancel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (transparentProgressDialog != null) {
            transparentProgressDialog.dismiss();
        }
    }

    /**
     * The action's own actions go to the toolbar menu; their FETCH and CLOSE_POPUP come back to
     * executeAPI and closeCustomPopup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The null check covers a screen that finished early in onCreate after a decoding failure.
        if (inputWidgetDataSource != null && inputWidgetDataSource.getInputWidgetDataSources() != null) {
            for (InputWidgetDataSource action : inputWidgetDataSource.getInputWidgetDataSources()) {
                menu.add(action.getTitle()).setOnMenuItemClickListener(new MenuItemActionsListener(this, this, action));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * InteractionHelper builds every view read only; here the ones without READ_ONLY "true" are
     * opened for input, and the widgets it only constructs get their views built.
     */
    private void prepareWidgets() {
        // Maps input ID to widget type name, which the view map does not carry. Inputs without an
        // ID are skipped, and a repeated ID keeps the last input's widget name.
        Map<String, String> widgetNames = new HashMap<>();
        if (inputWidgetDataSource.inputs != null) {
            for (InputWidgetDataModel input : inputWidgetDataSource.inputs) {
                String id = getPropertyValue(toMap(input.getProperties()), "ID");
                if (id != null) {
                    widgetNames.put(id, input.getWidget());
                }
            }
        }
        for (Map.Entry<View, Map<String, InputWidgetDataModel.WidgetProperties>> entry : interactionHelper.getViewWidgetPropertiesMap().entrySet()) {
            View view = entry.getKey();
            Map<String, InputWidgetDataModel.WidgetProperties> props = entry.getValue();
            // Only READ_ONLY "true" in any case locks a view; an absent or other value leaves it
            // editable.
            boolean enable = !"true".equalsIgnoreCase(getPropertyValue(props, "READ_ONLY"));
            String defaultValue = getPropertyValue(props, "DEFAULT");

            if (view instanceof UploadFileWidget) {
                final UploadFileWidget uploadFileWidget = (UploadFileWidget) view;
                uploadFileWidget.setEnable(enable);
                uploadFileWidget.setOfflineMode(saveOffline);
                uploadFileWidget.uploadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currUploadFileWidget = uploadFileWidget;
                        openFilePicker(uploadFileWidget);
                    }
                });
            } else if (view instanceof LocationCaptureWidget) {
                LocationCaptureWidget locationCaptureWidget = (LocationCaptureWidget) view;
                locationCaptureWidget.setEnable(enable);
                locationCaptureWidget.createLocationCaptureWidget();
                if (getPropertyValue(props, "TEXT") != null) {
                    locationCaptureWidget.setSaveLocationButtonText(getPropertyValue(props, "TEXT"));
                }
                locationCaptureWidget.setDefaultValue(defaultValue);
            } else if (view instanceof CustomProgressSlider) {
                CustomProgressSlider slider = (CustomProgressSlider) view;
                slider.setEnable(enable);
                // MIN, MAX, STEP and DEFAULT must be integer strings, since Integer.parseInt
                // throws on anything else.
                if (getPropertyValue(props, "MIN") != null) slider.setMin(Integer.parseInt(getPropertyValue(props, "MIN")));
                if (getPropertyValue(props, "MAX") != null) slider.setMax(Integer.parseInt(getPropertyValue(props, "MAX")));
                if (getPropertyValue(props, "STEP") != null) slider.setStep(Integer.parseInt(getPropertyValue(props, "STEP")));
                if (defaultValue != null) slider.setDefaultValue(Integer.parseInt(defaultValue));
                // The setters run first so the slider is created with the configured range and
                // default.
                slider.createProgressSliderWidget();
            } else if (view instanceof TableInputWidget) {
                TableInputWidget tableInputWidget = (TableInputWidget) view;
                tableInputWidget.setEnable(enable);
                // DEFAULT carries the table model as JSON; a null string gives Gson a null model.
                tableInputWidget.setTableInputModel(new Gson().fromJson(defaultValue, TableInputModel.class));
                tableInputWidget.createTableInputWidget();
            } else if (view instanceof TableRowAsCardWidget) {
                // Cards only need collecting here; submit and tableCardUpfrontWidgetChanged read
                // this list.
                tableCardsViews.add((TableRowAsCardWidget) view);
            } else if (view instanceof RadioGroup) {
                // Disabling a RadioGroup does not disable its buttons, so each child is set on its
                // own.
                for (int i = 0; i < ((RadioGroup) view).getChildCount(); i++) {
                    ((RadioGroup) view).getChildAt(i).setEnabled(enable);
                }
            }
            // Every view gets the flag after its type-specific setup.
            view.setEnabled(enable);

            String widgetName = widgetNames.get(getPropertyValue(props, "ID"));
            // Date and time pickers are attached only to editable CustomEditText fields whose
            // widget name is known.
            if (enable && view instanceof CustomEditText && widgetName != null) {
                setPickerOnClick((CustomEditText) view, widgetName);
            }
            // The scanner is started with this input's ID as "id", so onActivityResult can store
            // the answer under it in pickedValues. This hookup does not depend on enable.
            if ("IdentityInput".equals(widgetName) || "ISBNIdentityInput".equals(widgetName)) {
                final Intent pick = new Intent(this, "IdentityInput".equals(widgetName) ? ScanIdentityActivity.class : GetBarcodeActivity.class)
                        .putExtra("id", getPropertyValue(props, "ID"));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(pick, PICK_IDENTITY);
                    }
                });
            }
        }
    }

    /**
     * Date fields take yyyy-MM-dd, time fields HH:mm and date-time fields yyyy-MM-dd HH:mm:ss,
     * the forms the helper's DEFAULT handling and Utils read.
     */
    private void setPickerOnClick(final CustomEditText editText, final String widgetName) {
        // "DateTimePicker" also ends with "TimePicker", so both flags are true and the date branch
        // wins. Whether a time dialog follows the date is decided by the view being a
        // DateTimePicker, not by the name.
        final boolean withDate = widgetName.endsWith("DatePicker") || widgetName.endsWith("DateTimePicker");
        final boolean withTime = widgetName.endsWith("TimePicker");
        if (!withDate && !withTime) {
            return;
        }
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh Calendar per click opens the dialogs at the current date and time; it
                // also carries the picked date into the time callback.
                final Calendar c = Calendar.getInstance();
                final TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // For example, hour 9 and minute 5 give "09:05"; Locale.US keeps the
                        // digits ASCII.
                        String time = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
                        if (editText instanceof DateTimePicker) {
                            // %tF writes c as yyyy-MM-dd, then the time follows with ":00"
                            // seconds, matching the date-time form.
                            editText.setText(String.format(Locale.US, "%tF %s:00", c, time));
                        } else {
                            editText.setText(time);
                        }
                    }
                };
                if (withDate) {
                    new DatePickerDialog(InteractionActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            // DatePicker's month is zero-based, as Calendar.set expects, so it
                            // passes straight through.
                            c.set(year, month, dayOfMonth);
                            if (editText instanceof DateTimePicker) {
                                // The final true selects a 24-hour clock, matching the HH:mm
                                // output.
                                new TimePickerDialog(InteractionActivity.this, onTimeSet, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
                            } else {
                                editText.setText(String.format(Locale.US, "%tF", c));
                            }
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
                } else {
                    new TimePickerDialog(InteractionActivity.this, onTimeSet, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
                }
            }
        });
    }

    /**
     * The gallery or files, with the camera offered beside them; the widget may be set to show only
     * one of the two. The camera writes the photo into the before-crop holder file, shared through the
     * app's file provider.
     */
    private void openFilePicker(UploadFileWidget uploadFileWidget) {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("*/*");
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // holderFile removes any earlier photo before the camera writes a new one. Because the
        // photo goes to EXTRA_OUTPUT, the camera's result carries no data Uri, which is how
        // onActivityResult tells it from a gallery pick.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "me.twig.twigme.SwiggyInnovation.provider", holderFile(Constants.temporaryHolderBeforeCropFileName)));
        // The camera app needs write permission on the content Uri to save the photo there.
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent chooserIntent;
        // Camera-only launches the capture intent directly, with no chooser.
        if (uploadFileWidget.isShowOnlyCamera()) {
            chooserIntent = captureIntent;
        } else {
            chooserIntent = Intent.createChooser(galleryIntent, getResources().getString(R.string.openFilePictureFromCamera));
            // The camera is added as an extra entry in the chooser unless the widget allows file
            // browsing only.
            if (!uploadFileWidget.isShowOnlyFileBrowse()) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
            }
        }
        // If no app can handle the intent, a toast explains and nothing else happens.
        try {
            startActivityForResult(chooserIntent, PICK_FILE);
        } catch (android.content.ActivityNotFoundException ex) {
            Utils.showToast(getApplicationContext(), getResources().getString(R.string.noSuitableFileManagerWasFound));
        }
    }

    /** A holder file for camera photos and their crops, emptied for each use. */
    private File holderFile(String name) {
        // The file sits in the app-specific external directory. It is deleted but not created, and
        // the result of delete() is not checked.
        File file = new File(getExternalFilesDir(null), name);
        if (file.exists()) {
            file.delete();
        }
        return file;
    }

    /**
     * A picked file goes to the widget as it is; a camera photo (no data) is cropped first,
     * unless the config bypasses cropping.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IDENTITY && resultCode == RESULT_OK) {
            // The scanner's "zviceid" extra is preferred over "scanresult" when present. On
            // RESULT_OK, data is taken to be non-null.
            pickedValues.put(data.getStringExtra("id"), data.getStringExtra(data.hasExtra("zviceid") ? "zviceid" : "scanresult"));
        }
        // A PICK_IDENTITY result also reaches this point, but it matches none of the branches
        // below, so it only fills pickedValues.
        if (resultCode != RESULT_OK || currUploadFileWidget == null) {
            return;
        }
        File beforeCrop = new File(getExternalFilesDir(null), Constants.temporaryHolderBeforeCropFileName);
        // A gallery or file pick returns a data Uri and is uploaded as is.
        if (requestCode == PICK_FILE && data != null && data.getData() != null) {
            currUploadFileWidget.processUpload(data.getData());
        } else if (requestCode == PICK_FILE && Constants.BY_PASS_CROP_IMAGE) {
            currUploadFileWidget.processUpload(Uri.fromFile(beforeCrop));
        } else if (requestCode == PICK_FILE) {
            // The crop goes to a second, freshly cleared holder file and comes back under
            // PIC_CROP.
            Crop.of(Uri.fromFile(beforeCrop), Uri.fromFile(holderFile(Constants.temporaryHolderFileName))).start(this, PIC_CROP);
        } else if (requestCode == PIC_CROP) {
            // The crop result is read from the same holder file named when the crop started.
            currUploadFileWidget.processUpload(Uri.fromFile(new File(getExternalFilesDir(null), Constants.temporaryHolderFileName)));
        }
    }

    /**
     * Collects every input under its ID, stops at the first REQUIRED one left empty, merges the
     * values into the action's data and sends it.
     */
    private void submit() {
        try {
            // The values start from the action's own data, so its fixed fields are sent too; an
            // input with the same key replaces them.
            JSONObject jsonData = (inputWidgetDataSource.data != null && inputWidgetDataSource.data.trim().length() > 0)
                    ? new JSONObject(inputWidgetDataSource.data) : new JSONObject();
            for (Map.Entry<View, Map<String, InputWidgetDataModel.WidgetProperties>> entry : interactionHelper.getViewWidgetPropertiesMap().entrySet()) {
                View view = entry.getKey();
                Map<String, InputWidgetDataModel.WidgetProperties> props = entry.getValue();
                String id = getPropertyValue(props, "ID");
                // Views without an ID, and types that hold no value (labels and the like), are
                // skipped.
                if (id == null || !isInputWidget(view)) {
                    continue;
                }
                String value = getWidgetValue(view, props);
                // Empty or whitespace-only counts as missing. Only the first missing REQUIRED
                // input is reported, and nothing is sent. A non-required empty string is still put
                // below.
                if ((value == null || value.trim().length() == 0) && "true".equalsIgnoreCase(getPropertyValue(props, "REQUIRED"))) {
                    // The message names the input by its HINT, falling back to its ID.
                    String label = getPropertyValue(props, "HINT") != null ? getPropertyValue(props, "HINT") : id;
                    String message = getResources().getString(R.string.interaction_input_required, label);
                    if (view instanceof EditText) {
                        ((EditText) view).setError(message);
                    }
                    Utils.showToast(getApplicationContext(), message);
                    return;
                }
                // A null value leaves any same-named key from the action's data untouched.
                if (value != null) {
                    jsonData.put(id, value);
                }
            }
            // Card values are nested as a JSON string under the table ID. For example, table "t"
            // with card "c1" gives jsonData "t" = "{\"c1\":{...}}". If an input already wrote "t",
            // that string is parsed and extended; a value that is not a JSON object throws into
            // the catch below.
            for (TableRowAsCardWidget card : tableCardsViews) {
                if (tableCardsValues.has(card.getCardId())) {
                    JSONObject tableValues = jsonData.has(card.getTableId()) ? new JSONObject(jsonData.getString(card.getTableId())) : new JSONObject();
                    tableValues.put(card.getCardId(), tableCardsValues.getJSONObject(card.getCardId()));
                    jsonData.put(card.getTableId(), tableValues.toString());
                }
            }

            String url = inputWidgetDataSource.actionUrl;
            if (currContextUsertagid != null) {
                // The context parameter is joined with "?" when the url has no query parameters,
                // or "&" otherwise. For example, ".../a" becomes ".../a?" plus the parameter, and
                // ".../a?x=1" becomes ".../a?x=1&" plus the parameter.
                url = url.concat(Uri.parse(url).getQueryParameterNames().size() == 0 ? "?" : "&").concat(Utils.makeUserContextUrlParameter(currContextUsertagid));
            }
            Utils.hideKeyboard(this);
            executeAPI(url, inputWidgetDataSource.method, jsonData.toString(), inputWidgetDataSource.actionType);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getApplicationContext(), null);
        }
    }

    /**
     * Sends the request and hands the answer to the caller: "result" for 909 and 910, the sent
     * url/method/jsondata for 910's history, "submitFetch" from the action and "otp_verify" when
     * the server asks for an OTP first. Without a connection, a card action that may be saved
     * offline is kept for SyncCardInteractionService and the caller reloads its page.
     */
    public void executeAPI(final String url, final String method, final String json, String actionType) {
        // A null method becomes GET; any other method is upper-cased, so "post" is sent as "POST".
        final String httpMethod = method == null ? "GET" : method.toUpperCase();
        // Only "INPUT" actions on a card opened with saveOffline are queued, and only when there
        // is no connection. Menu actions with other types always go online.
        if (saveOffline && "INPUT".equals(actionType) && !Utils.isInternetAvailable(getApplicationContext())) {
            OfflineDbHelper offlineDbHelper = new OfflineDbHelper(getApplicationContext());
            offlineDbHelper.open();
            // The row is written and the database closed before the sync service starts, so the
            // service can find it.
            offlineDbHelper.setOfflineCardInteractionData(String.valueOf(cardID), url, httpMethod, json);
            offlineDbHelper.close();
            Utils.startCardInteractionDataSynService(getApplicationContext());
            Utils.showToast(getApplicationContext(), getResources().getString(R.string.interaction_saved_offline));
            Intent iData = new Intent();
            // The caller gets "offlineMode" and the card id in place of a "result".
            iData.putExtra("offlineMode", true);
            iData.putExtra("clickedCardId", String.valueOf(cardID));
            setResult(RESULT_OK, iData);
            finish();
            return;
        }

        // The dialog cannot be cancelled, so the form stays blocked until a callback dismisses it.
        showScanProgress(true);
        TwigmeAPI.fetch(getApplicationContext(), url, httpMethod, json, false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult callResult) {
                showScanProgress(false);
                Intent iData = new Intent();
                iData.putExtra("result", callResult.getResponseText());
                iData.putExtra("url", url);
                iData.putExtra("method", httpMethod);
                iData.putExtra("jsondata", json);
                iData.putExtra("submitFetch", inputWidgetDataSource.isSubmitFetch());
                try {
                    // If the response does not parse, only "refresh" and "otp_verify" are lost;
                    // "result" is still returned.
                    JSONObject response = new JSONObject(callResult.getResponseText());
                    iData.putExtra("refresh", response.optBoolean("refresh"));
                    // "otp_verify" is copied only when "data" is a JSON object that holds it, as
                    // its string form.
                    if (response.has("data") && response.get("data") instanceof JSONObject && response.getJSONObject("data").has("otp_verify")) {
                        iData.putExtra("otp_verify", response.getJSONObject("data").get("otp_verify").toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setResult(RESULT_OK, iData);
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }

            @Override
            public void failure(TwigmeAPI.CallResult callResult) {
                // On failure the screen stays open with the entered values, so the user can submit
                // again.
                showScanProgress(false);
                Utils.showToast(getApplicationContext(), "" + callResult.getFailureMessage());
            }
        });
    }

    /**
     * This screen is the popup: closing it returns to the caller without a result.
     */
    public void closeCustomPopup() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Shows the dialog for true and dismisses it for false; submit, the menu actions and the API
     * callbacks all go through here.
     */
    public synchronized void showScanProgress(boolean state) {
        if (state) {
            transparentProgressDialog.show();
        } else {
            transparentProgressDialog.dismiss();
        }
    }

    /**
     * Scrolls so the bottom of the widget (a file card just added) is in view.
     */
    public void scrollToBottomOfWidget(final UploadFileWidget uploadFileWidget, final boolean smooth) {
        // Posting waits for the layout pass, so a card just added has its final position and
        // height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int[] widgetLocation = new int[2];
                int[] scrollLocation = new int[2];
                uploadFileWidget.getLocationInWindow(widgetLocation);
                scrollView.getLocationInWindow(scrollLocation);
                // This is the scroll position at which the widget's bottom meets the viewport's
                // bottom. For example, with scrollY 100, the widget top 500 px below the scroll
                // view top, height 200 and viewport 600: 100+500+200-600 = 200.
                int y = scrollView.getScrollY() + widgetLocation[1] + uploadFileWidget.getHeight() - scrollLocation[1] - scrollView.getHeight();
                // Scrolls only downward, so a widget already fully in view never moves the page
                // up.
                if (y > scrollView.getScrollY()) {
                    if (smooth) {
                        scrollView.smoothScrollTo(0, y);
                    } else {
                        scrollView.scrollTo(0, y);
                    }
                }
            }
        });
    }

    /**
     * An upfront widget of a table card changed: the card's upfront values are kept under its
     * card id, named by the card's column widget names.
     */
    public void tableCardUpfrontWidgetChanged(View widget) {
        for (TableRowAsCardWidget card : tableCardsViews) {
            // Finds the card or cards whose column widgets include the changed view.
            if (card.getColWidgets() != null && card.getColWidgets().contains(widget)) {
                try {
                    JSONObject values = new JSONObject();
                    for (int i = 0; i < card.getColWidgets().size(); i++) {
                        // Names and widgets are paired by index, so both lists must line up. With
                        // an empty property map the value comes from the widget alone, and
                        // property-based lookups find nothing.
                        values.put(card.getColWidgetsNames().get(i), getWidgetValue(card.getColWidgets().get(i), new HashMap<String, InputWidgetDataModel.WidgetProperties>()));
                    }
                    tableCardsValues.put(card.getCardId(), values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public List getTableCardsViews() {
        return tableCardsViews;
    }

    private boolean isInputWidget(View view) {
        // Button covers the identity inputs. CheckBox is itself a Button, and so it is accepted
        // either way.
        return view instanceof EditText || view instanceof CheckBox || view instanceof RadioGroup || view instanceof RatingBar
                || view instanceof Spinner || view instanceof MultiChoiceListLayout || view instanceof UploadFileWidget
                || view instanceof LocationCaptureWidget || view instanceof CustomProgressSlider || view instanceof AssetPickerView
                || view instanceof TableInputWidget || view instanceof Button;
    }

    /**
     * The value as the server takes it, always a string (lists and files as JSON text, which
     * SyncCardInteractionService also expects for offline files), or null when nothing is set.
     */
    private String getWidgetValue(View view, Map<String, InputWidgetDataModel.WidgetProperties> props) {
        // Specific types are tested before the general EditText, CheckBox and Button cases, so
        // each view is read by the first branch that fits it. CheckBox must come before Button
        // because CheckBox is a Button.
        if (view instanceof UploadFileWidget) {
            return ((UploadFileWidget) view).getFileWidgetData(true);
        } else if (view instanceof LocationCaptureWidget) {
            return ((LocationCaptureWidget) view).getLocationTrackWidgetData();
        } else if (view instanceof CustomProgressSlider) {
            return ((CustomProgressSlider) view).getValue();
        } else if (view instanceof AssetPickerView) {
            return ((AssetPickerView) view).getCurrentSelectedImageName();
        } else if (view instanceof TableInputWidget) {
            TableInputModel tableInputModel = ((TableInputWidget) view).getTableInputModel();
            return tableInputModel == null ? null : new Gson().toJson(tableInputModel);
        } else if (view instanceof MultiChoiceListLayout) {
            JSONArray selected = new JSONArray();
            for (int i = 0; i < ((MultiChoiceListLayout) view).getChildCount(); i++) {
                View child = ((MultiChoiceListLayout) view).getChildAt(i);
                if (child instanceof CheckBox && ((CheckBox) child).isChecked()) {
                    selected.put(child.getTag());
                }
            }
            // The tags of checked boxes form a JSON array; for example, checked tags "a" and "b"
            // give ["a","b"]. No checked box gives null, so REQUIRED catches it.
            return selected.length() > 0 ? selected.toString() : null;
        } else if (view instanceof RTEditText) {
            return ((RTEditText) view).getText(RTFormat.HTML);
        } else if (view instanceof ContactsCompletionView) {
            JSONArray selected = new JSONArray();
            for (Object object : ((ContactsCompletionView) view).getObjects()) {
                selected.put(((SearchSuggestionModel) object).getSelect());
            }
            // Each chosen contact's select value goes into a JSON array; none gives null.
            return selected.length() > 0 ? selected.toString() : null;
        } else if (view instanceof CustomAutoCompleteTextView) {
            // A tag, when one is set, takes precedence over the typed text.
            return view.getTag() != null ? view.getTag().toString() : ((CustomAutoCompleteTextView) view).getText().toString();
        } else if (view instanceof LocalAutoComplete) {
            // The field shows a display text of the LIST metadata; its return object is sent.
            String text = ((LocalAutoComplete) view).getText().toString();
            InputWidgetDataModel.WidgetProperties list = getProperty(props, "LIST");
            if (list != null && list.getMetadata() != null) {
                for (InputWidgetDataModel.WidgetMetadata metadata : list.getMetadata()) {
                    // The match ignores case; text that matches no display text gives null, even
                    // when the field is not empty.
                    if (text.equalsIgnoreCase(metadata.getDisplayText())) {
                        return metadata.getReturnObject();
                    }
                }
            }
            return null;
        } else if (view instanceof EditText) {
            return ((EditText) view).getText().toString();
        } else if (view instanceof CheckBox) {
            // Always "true" or "false", never empty, so REQUIRED never stops on a checkbox.
            return String.valueOf(((CheckBox) view).isChecked());
        } else if (view instanceof RadioGroup) {
            // With nothing checked the id is -1, findViewById finds no view, and the value is
            // null.
            View checked = view.findViewById(((RadioGroup) view).getCheckedRadioButtonId());
            return checked instanceof RadioButton ? ((RadioButton) checked).getText().toString() : null;
        } else if (view instanceof RatingBar) {
            // The rating as a float string, for example "3.5".
            return String.valueOf(((RatingBar) view).getRating());
        } else if (view instanceof Button) {
            // A value exists only once the scanner has returned for this input's ID.
            return pickedValues.get(getPropertyValue(props, "ID"));
        } else if (view instanceof Spinner) {
            Object item = ((Spinner) view).getSelectedItem();
            if (item instanceof SuperSpinnerModel) {
                // A SuperSpinnerModel sends its return object; any other item sends its toString.
                return ((SuperSpinnerModel) item).getReturn_obj();
            }
            return item == null ? null : item.toString();
        }
        return null;
    }

    private static Map<String, InputWidgetDataModel.WidgetProperties> toMap(InputWidgetDataModel.WidgetProperties[] properties) {
        // A later property with the same name replaces an earlier one. Names keep their case,
        // which getProperty then ignores.
        Map<String, InputWidgetDataModel.WidgetProperties> map = new HashMap<>();
        if (properties != null) {
            for (InputWidgetDataModel.WidgetProperties wp : properties) {
                map.put(wp.getName(), wp);
            }
        }
        return map;
    }

    /**
     * Property names are matched ignoring case, as the helper does.
     */
    private static InputWidgetDataModel.WidgetProperties getProperty(Map<String, InputWidgetDataModel.WidgetProperties> props, String name) {
        // A linear scan, since keys are matched ignoring case and so cannot be looked up directly.
        for (Map.Entry<String, InputWidgetDataModel.WidgetProperties> entry : props.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static String getPropertyValue(Map<String, InputWidgetDataModel.WidgetProperties> props, String name) {
        InputWidgetDataModel.WidgetProperties property = getProperty(props, name);
        return property == null ? null : property.getValue();
    }
}
