/*
 * Edits the settings of a list form element whose entries come from admin rows, each row pairing a
 * title with chosen users or groups, plus a main title and several flags kept in a metadata JSON.
 * newInstance packs the caller's values into arguments. onViewCreated reads them back, parses the
 * data-source JSON and the metadata, builds the row models and hands them to the RecyclerView
 * adapter, which holds the list from then on. Rows are added through the add button or the adapter
 * callback and removed through the callback. Pressing OK checks the title and the rows, writes the
 * flags and rows back into the metadata and passes everything to the registered listener.
 */
package me.twig.form.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.adapters.FormAdminRecyclerAdapter;
import me.twig.twigme.adapters.MultiAttachmentAdapter;
import me.twig.twigme.models.FormAdminsModel;
import me.twig.twigme.models.UserAndUserGroupDetails;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the row adapter's callback so rows can ask the dialog to add or remove entries. The
 * listener must be set before OK is pressed, because the OK handler calls it directly.
 */
public class SpinnerAdminsDialogFragment extends DialogFragment implements FormAdminRecyclerAdapter.onCallFromFormsAdminsRow {

    /**
     * Filled from the arguments in onViewCreated. The three multiAutoComplete values come from the
     * Url, Method and JsonData keys of the data-source JSON, and each stays null when its key is
     * absent or the JSON can't be parsed.
     */
    String attributes, autoCompleteAdminDataSource, defaultOption, id, metadata, name, multiAutoCompleteUrl, multiAutoCompleteMethod, multiAutoCompleteJsonData;
    int index;
    /**
     * isEditable starts true and the flags on the next line start false; each keeps its default
     * unless the metadata holds the matching key.
     */
    boolean isEdit, isEditable = true;
    boolean isRequired, IsAdminOnly = false, hideElement = false, isLazyLoad = false, isLoadsWidget = false;
    EditText label;
    TextInputLayout labelLayout;
    CheckBox required, chk_is_editable, admin_view_check_box, chkHideThisElement, chkLazyLoad, chkLoadsWidgets;
    LinearLayout linearLayout;

    Button okay, cancel;
    /**
     * Replaced in onViewCreated by whatever the arguments hold under "options".
     */
    ArrayList<String> options = new ArrayList<>();

    RecyclerView lstAdmins;
    FormAdminRecyclerAdapter formAdminRecyclerAdapter;
    /**
     * Built from the metadata's TempAdminList before the adapter is created, then passed to the
     * adapter, which is queried for rows from then on.
     */
    private ArrayList<FormAdminsModel> formAdminsModels = new ArrayList<>();
    private LinearLayout layAddAdmins;
    private SpinnerAdminsDialogFragment.OnSpinnerAdminsAddedListener onSpinnerAddedListener;
    static Activity thisActivity;

    /**
     * The OK handler passes the label text both as label and as listOptions, and passes as
     * metadata the JSON it built with the flags and TempAdminList.
     */
    public interface OnSpinnerAdminsAddedListener {
        void onSpinnerAdminsAdded(int index, boolean isEdit, boolean isRequired, String label, String listOptions, String metadata, String autoCompleteAdminDataSource, String attributes);
    }

    public void setOnSpinnerAdminsAddedListener(SpinnerAdminsDialogFragment.OnSpinnerAdminsAddedListener onSpinnerAddedListener) {
        this.onSpinnerAddedListener = onSpinnerAddedListener;
    }

    /**
     * The adapter reports actions with the constant strings of MultiAttachmentAdapter; any other
     * action string is ignored.
     */
    @Override
    public void callFromAdapter(int mPosition, String action) {
        if (action.equals(MultiAttachmentAdapter.callFromAdapterRemove)) {
            removeRowFrom(mPosition);
        } else if (action.equals(MultiAttachmentAdapter.callFromAdapterAddClick)) {
            addNewRowClick();
        }
    }

    /**
     * Removal is delegated to the adapter, since it holds the list shown on screen and used by
     * validation.
     */
    private void removeRowFrom(int mPosition) {
        formAdminRecyclerAdapter.remove(mPosition);
    }

    /**
     * The new row gets an empty user list and no title is set on it. It copies the Url, Method and
     * JsonData parsed in onViewCreated, so it only carries real values when called after that
     * parsing.
     */
    private void addNewRowClick() {
        FormAdminsModel model = new FormAdminsModel();
        model.setIsAddAttachmentType(false);
        model.setUrl(multiAutoCompleteUrl);
        model.setMethod(multiAutoCompleteMethod);
        model.setJsondata(multiAutoCompleteJsonData);
        model.setUserAndUserGroupDetails(new ArrayList<>());
        addItemInList(model);
    }

    /**
     * The list options go under the "id" key and the label under "name"; onViewCreated later shows
     * the "id" value in the label field, so the two keys are not interchangeable. The activity is
     * kept in a static field rather than the Bundle until the dialog is destroyed; the row adapter
     * is given the attached activity instead. A newer call replaces it for every instance.
     */
    public static SpinnerAdminsDialogFragment newInstance(int index, boolean isEdit, boolean isRequired, String listOptions, String label, String metadata, String autoCompleteAdminDataSource, Activity activity, String attributes) {
        SpinnerAdminsDialogFragment frag = new SpinnerAdminsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("id", listOptions);
        args.putString("name", label);
        args.putBoolean("required", isRequired);
        args.putBoolean("isEdit", isEdit);
        args.putString("metadata", metadata);
        args.putString("attributes", attributes);
        args.putString("autoCompleteAdminDataSource", autoCompleteAdminDataSource);
        frag.setArguments(args);
        thisActivity = activity;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_spinner_admins_attributes, container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        thisActivity = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is shown embedded rather than as a dialog, and
        // then the size change is skipped. Otherwise the window spans the full width and wraps its
        // content height.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        labelLayout = view.findViewById(R.id.label_spinner_layout);
        required = view.findViewById(R.id.required_check_box);
        chk_is_editable = view.findViewById(R.id.editable_check_box);
        admin_view_check_box = view.findViewById(R.id.admin_view_check_box);
        chkHideThisElement = view.findViewById(R.id.chkHideThisElement);
        chkLazyLoad = view.findViewById(R.id.chkLazyLoad);
        chkLoadsWidgets = view.findViewById(R.id.chkLoadsWidgets);
        linearLayout = view.findViewById(R.id.layout_root);
        label = view.findViewById(R.id.label_spinner);
        // Allows multi-line text, and the Enter key adds a line break instead of running an editor
        // action.
        label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        lstAdmins = view.findViewById(R.id.lstAdmins);
        layAddAdmins = view.findViewById(R.id.layAddAdmins);

        // Clicks can only arrive once the view is shown, and by then the adapter created further
        // down exists.
        layAddAdmins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewRowClick();
            }
        });

        Bundle bundle = getArguments();
        if (bundle != null) {
            index = bundle.getInt("index");
            id = bundle.getString("id");
            name = bundle.getString("name");
            options = bundle.getStringArrayList("options");
            defaultOption = bundle.getString("defaultOption");
            isRequired = bundle.getBoolean("required", false);
            isEdit = bundle.getBoolean("isEdit", false);
            autoCompleteAdminDataSource = bundle.getString("autoCompleteAdminDataSource");
            // If the data source is missing or not a JSON object, the exception is logged and the
            // three search values stay null. Both loaded rows and new rows then carry null search
            // settings.
            try {
                JSONObject mainDataSourceObject = new JSONObject(autoCompleteAdminDataSource);
                multiAutoCompleteUrl = mainDataSourceObject.has("Url") ? mainDataSourceObject.getString("Url") : null;
                multiAutoCompleteMethod = mainDataSourceObject.has("Method") ? mainDataSourceObject.getString("Method") : null;
                multiAutoCompleteJsonData = mainDataSourceObject.has("JsonData") ? mainDataSourceObject.getString("JsonData") : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            metadata = bundle.getString("metadata");
            attributes = bundle.getString("attributes");
            // Metadata may be the literal text "null" as well as null. Both skip parsing and leave
            // the default flags and an empty row list.
            if (metadata != null && !(metadata.equals("null"))) {
                try {
                    JSONObject jsonObject = new JSONObject(metadata);
                    if (jsonObject.has("IsEditable")) {
                        isEditable = jsonObject.getBoolean("IsEditable");
                    }
                    if (jsonObject.has("IsAdminOnly")) {
                        IsAdminOnly = jsonObject.getBoolean("IsAdminOnly");
                    }
                    if (jsonObject.has("HideElement")) {
                        hideElement = jsonObject.getBoolean("HideElement");
                    }
                    if (jsonObject.has("LazyLoad")) {
                        isLazyLoad = jsonObject.getBoolean("LazyLoad");
                    }
                    if (jsonObject.has("LoadsWidgets")) {
                        isLoadsWidget = jsonObject.getBoolean("LoadsWidgets");
                    }
                    // Each TempAdminList entry holds MapKey and a MapValue array whose items have
                    // title, subtitle, id and type. "id" goes into the select field, matching
                    // getAdminDataSource, so the data round-trips through this dialog.
                    if (jsonObject.has("TempAdminList")) {
                        JSONArray TempAdminListArray = jsonObject.getJSONArray("TempAdminList");
                        for (int i = 0; i < TempAdminListArray.length(); i++) {
                            FormAdminsModel model = new FormAdminsModel();
                            model.setLabel(TempAdminListArray.getJSONObject(i).getString("MapKey"));
                            ArrayList<UserAndUserGroupDetails> list = new ArrayList<>();
                            JSONArray MapValueArray = TempAdminListArray.getJSONObject(i).getJSONArray("MapValue");
                            for (int j = 0; j < MapValueArray.length(); j++) {
                                UserAndUserGroupDetails details = new UserAndUserGroupDetails();
                                details.setTitle(MapValueArray.getJSONObject(j).getString("title"));
                                details.setSubtitle(MapValueArray.getJSONObject(j).getString("subtitle"));
                                details.setSelect(MapValueArray.getJSONObject(j).getString("id"));
                                details.setType(MapValueArray.getJSONObject(j).getString("type"));
                                list.add(details);
                            }
                            model.setUserAndUserGroupDetails(list);
                            model.setUrl(multiAutoCompleteUrl);
                            model.setMethod(multiAutoCompleteMethod);
                            model.setJsondata(multiAutoCompleteJsonData);
                            formAdminsModels.add(model);
                        }
                    }

                } catch (Exception e) {
                    // Flags and rows are stored one at a time, so whatever was read before a
                    // failure is kept. For example, if the third entry has no "subtitle", the
                    // first two rows still appear.
                    e.printStackTrace();
                }
            }
        }
        // The flags come from the metadata or their defaults; required comes from the arguments.
        required.setChecked(isRequired);
        chk_is_editable.setChecked(isEditable);
        admin_view_check_box.setChecked(IsAdminOnly);
        chkHideThisElement.setChecked(hideElement);
        chkLazyLoad.setChecked(isLazyLoad);
        chkLoadsWidgets.setChecked(isLoadsWidget);

        label.setText(id);

        // The adapter receives the list filled above, so loaded rows show at once. Setting the
        // callback routes row add and remove actions to callFromAdapter.
        formAdminRecyclerAdapter = new FormAdminRecyclerAdapter(formAdminsModels, getContext(), getActivity());
        lstAdmins.setAdapter(formAdminRecyclerAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        lstAdmins.setLayoutManager(llm);
        formAdminRecyclerAdapter.setCallback(this);

        okay = (Button) view.findViewById(R.id.okay);
        cancel = (Button) view.findViewById(R.id.cancel);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aview) {
                // The checks run in order: non-empty title, valid rows, then unique row titles.
                // Each failing check shows its own message and leaves the dialog open.
                if (label.getText().toString().trim().length() > 0) {
                    if (isValidAdmins()) {
                        if (!checkDuplicatesLabel()) {
                            JSONObject mainObj = null;
                            try {
                                // Existing metadata is parsed and updated rather than replaced, so
                                // keys this dialog doesn't manage survive. A blank string or the
                                // literal "null" starts a fresh object.
                                if (metadata == null || metadata.trim().length() == 0 || metadata.equals("null")) {
                                    mainObj = new JSONObject();
                                } else {
                                    mainObj = new JSONObject(metadata);
                                }
                                mainObj.put("IsEditable", chk_is_editable.isChecked());
                                // Only rows with a title and at least one user or group are
                                // written; see getAdminDataSource.
                                mainObj.put("TempAdminList", getAdminDataSource());
                                mainObj.put("IsAdminOnly", admin_view_check_box.isChecked());
                                mainObj.put("HideElement", chkHideThisElement.isChecked());
                                mainObj.put("LazyLoad", chkLazyLoad.isChecked());
                                mainObj.put("LoadsWidgets", chkLoadsWidgets.isChecked());
                                // If parsing the metadata or the listener call throws, the stack
                                // trace is printed and dismiss is skipped, so the dialog stays
                                // open.
                                onSpinnerAddedListener.onSpinnerAdminsAdded(index, isEdit, required.isChecked(), label.getText().toString(), label.getText().toString(), mainObj.toString(), autoCompleteAdminDataSource, attributes);
                                dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Shows the error on the title field's layout and moves focus there. The rows
                    // are not checked until a title is entered.
                    labelLayout.setError(getContext().getResources().getString(R.string.labelCanNotBeEmpty));
                    labelLayout.requestFocus();
                }
            }


        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        getDialog().setTitle(getContext().getResources().getString(R.string.enterListDetails));
        // Pan mode shifts the window up for the keyboard instead of resizing the dialog.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    // Each row needs both a title and at least one user or group; fully blank rows are skipped,
    // but not every row may be blank.
    private boolean isValidAdmins() {
        boolean isValid = false;
        int isallEmptyCount = 0;
        if (formAdminRecyclerAdapter.getItemCount() == 0) {
            Utils.showToast(getContext(), getString(R.string.formAdminSearchAtLeastOneGroup));
            return isValid;
        } else {
            for (int i = 0; i < formAdminRecyclerAdapter.getItemCount(); i++) {
                FormAdminsModel item = formAdminRecyclerAdapter.getItem(i);
                // The first failing row shows one message, scrolls into view and ends the check at
                // the return below. Later rows are not examined.
                if (item.getLabel() == null && item.getUserAndUserGroupDetails().size() != 0) {
                    isValid = false;
                    Utils.showToast(getContext(), getString(R.string.formAdminSearchValidTitle));
                    lstAdmins.smoothScrollToPosition(i);
                } else if (item.getLabel() != null && item.getUserAndUserGroupDetails().size() == 0) {
                    isValid = false;
                    Utils.showToast(getContext(), getString(R.string.formAdminSearchValidGroup) + getString(R.string.formAdminSearchTypeToSearchMessage) + item.getLabel());
                    lstAdmins.smoothScrollToPosition(i);
                } else if (item.getLabel() == null || item.getLabel().trim().length() == 0) {
                    if (item.getLabel() != null && item.getLabel().trim().length() == 0) {
                        if (item.getUserAndUserGroupDetails().size() == 0) {
                            isValid = true;
                        } else {
                            isValid = false;
                            Utils.showToast(getContext(), getString(R.string.formAdminSearchValidTitle));
                            lstAdmins.smoothScrollToPosition(i);
                        }
                    } else {
                        isValid = true;
                    }
                } else if (item.getUserAndUserGroupDetails().size() != 0) {
                    isValid = true;
                } else {
                    isValid = false;
                    Utils.showToast(getContext(), getString(R.string.formAdminSearchValidGroup) + getString(R.string.formAdminSearchTypeToSearchMessage) + item.getLabel());
                    lstAdmins.smoothScrollToPosition(i);
                }

                // Counts rows with no title and no users. Any row still being checked at this
                // point is either such a row with a null title or a complete row.
                if ((item.getLabel() == null || item.getLabel().trim().length() == 0) && item.getUserAndUserGroupDetails().size() == 0)
                    isallEmptyCount = isallEmptyCount + 1;

                if (!isValid) {
                    return isValid;
                }
            }

            // For example, two rows that both have a null title and an empty list each pass on
            // their own. The count reaches 2, which equals the item count, so the all-blank
            // message shows and false is returned.
            if (isallEmptyCount == formAdminRecyclerAdapter.getItemCount()) {
                isValid = false;
                Utils.showToast(getContext(), getString(R.string.formAdminSearchAllBlankRow));
            }

        }

        return isValid;
    }

    /**
     * Returns true when two rows share a title, comparing trimmed titles case-insensitively and
     * ignoring null or blank ones. For example, "Sales " and "sales" match. Each pair is compared
     * once, and the first match shows the message and stops the search.
     */
    private boolean checkDuplicatesLabel() {
        for (int i = 0; i < formAdminRecyclerAdapter.getItemCount(); i++) {
            if (formAdminRecyclerAdapter.getItem(i).getLabel() != null && formAdminRecyclerAdapter.getItem(i).getLabel().trim().length() > 0) {
                String compareString = formAdminRecyclerAdapter.getItem(i).getLabel().trim();
                for (int j = i + 1; j < formAdminRecyclerAdapter.getItemCount(); j++) {
                    if (formAdminRecyclerAdapter.getItem(j).getLabel() != null && formAdminRecyclerAdapter.getItem(j).getLabel().trim().length() > 0) {
                        String dupcomparestring = formAdminRecyclerAdapter.getItem(j).getLabel().trim();
                        if (compareString.equalsIgnoreCase(dupcomparestring)) {
                            Utils.showToast(getContext(), getContext().getResources().getString(R.string.duplicateTitlesNotAllowed));
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Serializes rows in adapter order into TempAdminList entries of the same shape onViewCreated
     * parses. Rows without a non-blank title or without users are left out, and titles are stored
     * untrimmed. If a put throws, the entries built so far are returned.
     */
    private JSONArray getAdminDataSource() {
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < formAdminRecyclerAdapter.getItemCount(); i++) {
                JSONObject object = new JSONObject();
                FormAdminsModel item = formAdminRecyclerAdapter.getItem(i);
                if (item.getLabel() != null && item.getLabel().trim().length() != 0 && item.getUserAndUserGroupDetails() != null && item.getUserAndUserGroupDetails().size() != 0) {
                    object.put("MapKey", item.getLabel());
                    JSONArray MapValueArray = new JSONArray();
                    ArrayList<UserAndUserGroupDetails> userAndUserGroupDetails = item.getUserAndUserGroupDetails();
                    for (int x = 0; x < userAndUserGroupDetails.size(); x++) {
                        JSONObject MapValueObject = new JSONObject();
                        MapValueObject.put("title", userAndUserGroupDetails.get(x).getTitle());
                        MapValueObject.put("subtitle", userAndUserGroupDetails.get(x).getSubtitle());
                        MapValueObject.put("id", userAndUserGroupDetails.get(x).getSelect());
                        MapValueObject.put("type", userAndUserGroupDetails.get(x).getType());
                        MapValueArray.put(MapValueObject);
                    }
                    object.put("MapValue", MapValueArray);
                    jsonArray.put(object);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    private void addItemInList(FormAdminsModel model) {
        // The adapter decides where the new row goes; the list then scrolls to its last position.
        formAdminRecyclerAdapter.add(model, -1);
        lstAdmins.smoothScrollToPosition(formAdminRecyclerAdapter.getItemCount() - 1);
    }

}
