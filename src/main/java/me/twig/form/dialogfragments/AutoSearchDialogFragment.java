/*
 * Runs a dialog that configures an auto-search form element and hands the result back to a
 * listener. newInstance packs the element's current values into the arguments Bundle, and
 * onViewCreated unpacks them. It reads flag values from the metadata JSON and data sources from
 * the autoCompleteDataSource JSON, then fills the checkboxes and a data-source spinner. Choosing a
 * data source rebuilds the column spinner from that source's Columns JSON. Okay merges the
 * checkbox states and the chosen source and column into a metadata JSON, passes it with the other
 * values to the listener, and dismisses the dialog.
 */
package me.twig.form.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.adapters.FormDataSourceFieldsSpinnerAdapter;
import me.twig.twigme.adapters.FormDataSourceSpinnerAdapter;
import me.twig.twigme.models.FormDataSourceFieldModel;
import me.twig.twigme.models.FormDataSourceModel;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers should build it through newInstance so the argument keys match the ones onViewCreated
 * reads, and should set a listener before the user can press Okay.
 */
public class AutoSearchDialogFragment  extends DialogFragment {

    EditText label;
    TextInputLayout labelLayout;
    LinearLayout linearLayout;
    EditText placeholder;
    TextView txtSelectDataSource;
    Spinner spinner_element,spinner_field;
    Button cancel;
    ArrayList<String> spinnerArray = new ArrayList<String>();
    /**
     * Each checkbox is filled from a flag field in onViewCreated and read back directly in the
     * Okay handler, so the flag fields hold only the loaded values, not later edits.
     */
    CheckBox use_for_notification, required,chk_is_editable,admin_view_check_box, chkLazyLoad, chkLoadsWidgets,chkIsUserGroupAutoSearch,chkAttachUserSearch,chkHideThisElement, chkIsUnique, chkTyping;
    private OnAutoSearchAddedListener onAutoSearchAddedListener;
    String id;
    int index;
    String name;
    String hint;
    String autoCompleteDataSource;
    /**
     * notifyUser is the value passed in, while notify is the value shown, which comes from
     * notifyUser on edit and from the data source JSON otherwise.
     */
    boolean notifyUser;
    boolean isEdit;
    String linkedTo;
    String column;
    String metadata;
    String attributes;
    boolean isRequired;
    /**
     * Stays true unless the data source JSON's Editable value is read; false disables both
     * spinners so the chosen source and column cannot change.
     */
    boolean editable = true;
    JSONArray ElementDataSource;
    String dataSourceKey;
    private FormDataSourceSpinnerAdapter formDataSourceSpinnerAdapter;
    private FormDataSourceFieldsSpinnerAdapter formDataSourceFieldsSpinnerAdapter;
    /**
     * Built in onViewCreated from ElementDataSource; the selection listener indexes into it by
     * spinner position, so its order must match the adapter's.
     */
    List<FormDataSourceModel> formDataSourceList = null;
    List<FormDataSourceFieldModel> formDataSourceFieldList = null;
    boolean notify = true;
    Button okay;
    /**
     * These defaults apply when metadata is absent, is the text "null", or lacks the matching key.
     */
    boolean allowUserInput = false, isEditable = true, IsAdminOnly = false, isLazyLoad = false,isLoadsWidget = false, hideElement = false, isUserGroupAutoSearch = false, isAttachUserSearch = false, isUnique = false, typing = true;

    /**
     * The listener is used only by the Okay handler; no callback is made on Cancel.
     */
    public void setOnAutoSearchAddedListener(OnAutoSearchAddedListener onAutoSearchAddedListener) {
        this.onAutoSearchAddedListener = onAutoSearchAddedListener;
    }

    /**
     * The values go into the arguments Bundle, so they survive fragment recreation; placeHolder is
     * read back into hint, and the other keys keep their names.
     */
    public static AutoSearchDialogFragment newInstance(int index, boolean isEdit, String id, String name, String linkedTo, String column, boolean notifyUser, String autoCompleteDataSource, boolean required, String dataSourceKey, String metadata, String placeHolder, String attributes) {
        AutoSearchDialogFragment f = new AutoSearchDialogFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("id", id);
        args.putString("placeHolder", placeHolder);
        args.putString("name", name);
        args.putString("autoCompleteDataSource", autoCompleteDataSource);
        args.putBoolean("isEdit", isEdit);
        args.putString("linkedTo", linkedTo);
        args.putString("column", column);
        args.putBoolean("notifyUser", notifyUser);
        args.putBoolean("required", required);
        args.putString("dataSourceKey", dataSourceKey);
        args.putString("metadata", metadata);
        args.putString("attributes", attributes);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The two-argument inflate attaches the layout to container when container is non-null;
        // when container is null it returns the inflated layout itself.
        return inflater.inflate(R.layout.form_autosearch_attributes, container);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not shown as a dialog, which the null check
        // guards.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Applied here because the dialog window exists once the dialog starts; it makes the
            // dialog span the screen width and fit its content height.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        labelLayout = (TextInputLayout) view.findViewById(R.id.label_spinner_layout);
        linearLayout = (LinearLayout) view.findViewById(R.id.layout_root);
        label = (EditText) view.findViewById(R.id.label_spinner);
        // Multi-line text plus IME_FLAG_NO_ENTER_ACTION lets the Enter key insert a line break
        // instead of running an editor action.
        label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        placeholder = (EditText) view.findViewById(R.id.placeholder_edit_text);
        // These three views are made in code and appended after the inflated children of
        // layout_root, so they appear below them in this order: prompt, data-source spinner,
        // column spinner.
        txtSelectDataSource = new TextView(getActivity());
        txtSelectDataSource.setText(getActivity().getResources().getString(R.string.select_data_source));
        linearLayout.addView(txtSelectDataSource);
        spinner_element = new Spinner(getActivity());
        linearLayout.addView(spinner_element);
        spinner_field = new Spinner(getActivity());
        linearLayout.addView(spinner_field);
        use_for_notification = (CheckBox)view.findViewById(R.id.use_for_notification);
        required = (CheckBox)view.findViewById(R.id.required_check_box);
        chk_is_editable = (CheckBox)view.findViewById(R.id.editable_check_box);
        admin_view_check_box = (CheckBox)view.findViewById(R.id.admin_view_check_box);
        chkLazyLoad = (CheckBox)view.findViewById(R.id.chkLazyLoad);
        chkLoadsWidgets = (CheckBox)view.findViewById(R.id.chkLoadsWidgets);
        chkIsUserGroupAutoSearch = (CheckBox)view.findViewById(R.id.chkIsUserGroupAutoSearch);
        chkAttachUserSearch = (CheckBox)view.findViewById(R.id.chkAttachUserSearch);
        chkHideThisElement = (CheckBox)view.findViewById(R.id.chkHideThisElement);
        chkIsUnique = (CheckBox)view.findViewById(R.id.chkIsUnique);
        chkTyping = (CheckBox)view.findViewById(R.id.chkTyping);

        Bundle args = getArguments();
        // With no arguments every field keeps its default, and autoCompleteDataSource stays null,
        // so its parse below fails and both spinners get no adapter.
        if (args != null) {
            index = args.getInt("index");
            id = args.getString("id");
            name = args.getString("name");
            hint = args.getString("placeHolder");
            autoCompleteDataSource = args.getString("autoCompleteDataSource");
            isEdit = args.getBoolean("isEdit", false);
            linkedTo = args.getString("linkedTo");
            dataSourceKey = args.getString("dataSourceKey");
            column = args.getString("column");
            notifyUser = args.getBoolean("notifyUser");
            isRequired = args.getBoolean("required", false);
            // newInstance never stores this key, so on this path allowUserInput is always false.
            // The AllowUserInput value in metadata can set it, and for a new element the value in
            // autoCompleteDataSource replaces it.
            allowUserInput = args.getBoolean("allowUserInput", false);
            metadata = args.getString("metadata");
            attributes = args.getString("attributes");

            // Each key is read only if present. A getBoolean that throws ends the block at that
            // key, so keys checked after it keep their defaults.
            if(metadata != null && !metadata.equals("null")){
                try {
                    JSONObject jsonObject = new JSONObject(metadata);
                    if(jsonObject.has("IsEditable"))
                        isEditable = jsonObject.getBoolean("IsEditable");
                    if(jsonObject.has("IsAdminOnly"))
                        IsAdminOnly = jsonObject.getBoolean("IsAdminOnly");
                    if(jsonObject.has("LazyLoad"))
                        isLazyLoad = jsonObject.getBoolean("LazyLoad");
                    if(jsonObject.has("LoadsWidgets"))
                        isLoadsWidget = jsonObject.getBoolean("LoadsWidgets");
                    if(jsonObject.has("IsUserGroupAutoSearch"))
                        isUserGroupAutoSearch = jsonObject.getBoolean("IsUserGroupAutoSearch");
                    if(jsonObject.has("AttachUserSearch"))
                        isAttachUserSearch = jsonObject.getBoolean("AttachUserSearch");
                    if (jsonObject.has("HideElement"))
                        hideElement = jsonObject.getBoolean("HideElement");
                    if(jsonObject.has("IsUnique"))
                        isUnique = jsonObject.getBoolean("IsUnique");
                    if(jsonObject.has("Typing"))
                        typing = jsonObject.getBoolean("Typing");
                    if(jsonObject.has("AllowUserInput"))
                        allowUserInput = jsonObject.getBoolean("AllowUserInput");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        // A null hint leaves the placeholder field as the layout defines it.
        if (hint!=null)
            placeholder.setText(hint);

        chk_is_editable.setChecked(isEditable);
        admin_view_check_box.setChecked(IsAdminOnly);
        chkHideThisElement.setChecked(hideElement);
        chkLazyLoad.setChecked(isLazyLoad);
        chkLoadsWidgets.setChecked(isLoadsWidget);
        chkIsUserGroupAutoSearch.setChecked(isUserGroupAutoSearch);
        chkAttachUserSearch.setChecked(isAttachUserSearch);
        chkIsUnique.setChecked(isUnique);
        chkTyping.setChecked(typing);

        try{
            // Any exception in this block skips every later step in it. For example, a new element
            // whose JSON lacks Notify never sets required, Editable or the spinner adapter.
            JSONObject jsonObject = new JSONObject(autoCompleteDataSource);
            if (isEdit) {
                notify = notifyUser;
            }else{
                // For a new element both Notify and AllowUserInput must be present here, or
                // getBoolean throws.
                notify = jsonObject.getBoolean("Notify");
                allowUserInput = jsonObject.getBoolean("AllowUserInput");
            }
            required.setChecked(isRequired);
            editable = jsonObject.getBoolean("Editable");
            use_for_notification.setChecked(notify);
            spinner_element.setEnabled(editable);
            spinner_field.setEnabled(editable);
            JSONArray elementDataSource = jsonObject.getJSONArray("ElementDataSource");
            // Keeps the last index whose DataSourceKey equals dataSourceKey, and stays 0 when
            // linkedTo is null or nothing matches. For example, keys A, B, C with dataSourceKey
            // "B" give position 1.
            int position = 0;
            formDataSourceList = new ArrayList<FormDataSourceModel>();
            for (int i = 0; i < elementDataSource.length(); i++) {
                // When linkedTo is non-null, an entry without DataSourceKey throws here, although
                // the model below would accept it with an empty key.
                if ( linkedTo != null && elementDataSource.getJSONObject(i).getString("DataSourceKey").equals(dataSourceKey) ) {
                    position = i;
                }
                formDataSourceList.add(new FormDataSourceModel(elementDataSource.getJSONObject(i).getString("DataSourceName"),
                        elementDataSource.getJSONObject(i).getString("DisplayName"),
                        elementDataSource.getJSONObject(i).has("Url") ? elementDataSource.getJSONObject(i).getString("Url") : "",
                        elementDataSource.getJSONObject(i).has("Method") ? elementDataSource.getJSONObject(i).getString("Method") : "",
                        elementDataSource.getJSONObject(i).has("JsonData") ? elementDataSource.getJSONObject(i).getString("JsonData") : "",
                        elementDataSource.getJSONObject(i).has("Columns") ? elementDataSource.getJSONObject(i).getString("Columns") : "",
                        elementDataSource.getJSONObject(i).has("DataSourceKey") ? elementDataSource.getJSONObject(i).getString("DataSourceKey") : ""));
            }
            // An empty ElementDataSource leaves the spinner with no adapter, so getSelectedItem is
            // null and Okay shows the select-data-source toast.
            if(formDataSourceList.size()!=0)
                formDataSourceSpinnerAdapter = new FormDataSourceSpinnerAdapter(getContext(), R.layout.spinner_form_data_source_rows, formDataSourceList);
            else
                formDataSourceSpinnerAdapter = null;
            spinner_element.setAdapter(formDataSourceSpinnerAdapter);
            // The listener is attached after this. Once laid out, the spinner reports its current
            // selection to the listener, which fills the column spinner for the preselected
            // source.
            spinner_element.setSelection(position);

        }catch (Exception e){
            e.printStackTrace();
        }

        // The label field shows id, and Okay sends the label text back as both label and id.
        label.setText(id);

        spinner_element.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A fresh list on each selection, so columns from the previously chosen source
                // never carry over.
                formDataSourceFieldList = new ArrayList<FormDataSourceFieldModel>();
                try {
                    // Columns holds a JSON array string. The "" fallback for a missing Columns
                    // makes this throw, which leaves the field spinner empty.
                    JSONArray jsonArray = new JSONArray(formDataSourceList.get(i).getColumns());

                    // Like the source position, the last ColumnName equal to column wins, else 0.
                    // For example, columns a, b with column "b" give pos 1.
                    int pos = 0;

                    for (int j = 0; j < jsonArray.length(); j++) {
                        // Each column needs ColumnName, DisplayName and Query; a missing one
                        // throws and clears the column spinner through the catch.
                        if (jsonArray.getJSONObject(j).getString("ColumnName").equals(column))
                            pos = j;
                        formDataSourceFieldList.add(new FormDataSourceFieldModel(jsonArray.getJSONObject(j).getString("DisplayName"),
                                jsonArray.getJSONObject(j).getString("ColumnName"),
                                jsonArray.getJSONObject(j).getString("Query")));
                    }
                    if (formDataSourceFieldList.size() != 0)
                        formDataSourceFieldsSpinnerAdapter = new FormDataSourceFieldsSpinnerAdapter(getContext(), R.layout.spinner_form_data_source_fields_rows, formDataSourceFieldList);
                    else
                        formDataSourceFieldsSpinnerAdapter = null;
                    spinner_field.setAdapter(formDataSourceFieldsSpinnerAdapter);
                    spinner_field.setSelection(pos);
                }catch (Exception e){
                    e.printStackTrace();
                    formDataSourceFieldsSpinnerAdapter = null;
                    spinner_field.setAdapter(null);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        okay = (Button)view.findViewById(R.id.okay);
        cancel = (Button)view.findViewById(R.id.cancel);

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A label that is empty after trimming shows an error on the label layout and
                // sends nothing.
                if(label.getText().toString().trim().length()>0){
                    // A missing selection, or the placeholder entry whose display name is
                    // "<Select>" and whose key is "None" (case-insensitive), counts as no data
                    // source chosen.
                    if(spinner_element.getSelectedItem() == null || (((FormDataSourceModel)spinner_element.getSelectedItem()).getDisplayName().equalsIgnoreCase("<Select>") &&
                            ((FormDataSourceModel)spinner_element.getSelectedItem()).getDataSourceKey().equalsIgnoreCase("None"))){
                        Utils.showToast(getActivity().getApplicationContext(), getContext().getResources().getString(R.string.selectDataSource));
                        return;
                    }
                    boolean notification = use_for_notification.isChecked();
                    try {
                        // If metadata holds text that is not valid JSON, this parse throws, the
                        // catch prints it, and the dialog stays open.
                        JSONObject jsonObject = null;
                        // Existing metadata is used as the base, so keys this dialog does not set
                        // survive an edit. The keys listed below are always overwritten. Null,
                        // blank text and the literal "null" count as empty, as in the check above.
                        if(metadata == null || metadata.trim().length() == 0 || metadata.equals("null")){
                            jsonObject = new JSONObject();
                        }else
                            jsonObject = new JSONObject(metadata);
                        jsonObject.put("IsEditable", chk_is_editable.isChecked());
                        jsonObject.put("IsAdminOnly", admin_view_check_box.isChecked());
                        jsonObject.put("DataSourceKey", ( (FormDataSourceModel)spinner_element.getSelectedItem()).getDataSourceKey());
                        // A null column selection, such as when the column spinner has no adapter,
                        // throws here. The catch leaves the dialog open with no message to the
                        // user.
                        jsonObject.put("Column", ( (FormDataSourceFieldModel)spinner_field.getSelectedItem()).getColumnName());
                        jsonObject.put("Query", ( (FormDataSourceFieldModel)spinner_field.getSelectedItem()).getQuery());
                        jsonObject.put("Url", ( (FormDataSourceModel)spinner_element.getSelectedItem()).getUrl());
                        jsonObject.put("Method", ((FormDataSourceModel)spinner_element.getSelectedItem()).getMethod());
                        jsonObject.put("JsonData", ((FormDataSourceModel)spinner_element.getSelectedItem()).getJsonData());
                        jsonObject.put("UseThisToSendNotification", notification);
                        // No checkbox controls this value, so it is written back as loaded from
                        // metadata or, for a new element, from autoCompleteDataSource.
                        jsonObject.put("AllowUserInput", allowUserInput);
                        jsonObject.put("HideElement", chkHideThisElement.isChecked());
                        jsonObject.put("LazyLoad", chkLazyLoad.isChecked());
                        jsonObject.put("LoadsWidgets", chkLoadsWidgets.isChecked());
                        jsonObject.put("IsUserGroupAutoSearch", chkIsUserGroupAutoSearch.isChecked());
                        jsonObject.put("AttachUserSearch", chkAttachUserSearch.isChecked());
                        jsonObject.put("IsUnique", chkIsUnique.isChecked());
                        jsonObject.put("Typing", chkTyping.isChecked());
                        // Throws if no listener was set through setOnAutoSearchAddedListener. The
                        // catch swallows this and the dialog stays open.
                        onAutoSearchAddedListener.onAutoSearchAdded(index, isEdit, label.getText().toString(), label.getText().toString(),
                                ((FormDataSourceModel)spinner_element.getSelectedItem()).getDataSourceName(),
                                ((FormDataSourceFieldModel)spinner_field.getSelectedItem()).getColumnName(), jsonObject.toString(),autoCompleteDataSource,
                                notification, required.isChecked(), ((FormDataSourceModel)spinner_element.getSelectedItem()).getDataSourceKey(), placeholder.getText().toString(),
                                attributes);
                        // Reached only when every put and the callback complete without throwing,
                        // so a failure keeps the user's entries on screen.
                        AutoSearchDialogFragment.this.dismiss();

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    labelLayout.setError(getContext().getResources().getString(R.string.labelCanNotBeEmpty));
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without calling the listener, so the element keeps its previous values.
                AutoSearchDialogFragment.this.dismiss();
            }
        });

        // Runs last, after the views are wired; the label gets focus and the soft keyboard is
        // asked to show for it.
        getDialog().setTitle(getContext().getResources().getString(R.string.enterAutoSearchDetails));
        label.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    /**
     * Receives the edited values. isEdit and index come back as passed in, so the receiver can
     * tell a new element from an edit of the element at index.
     */
    public interface OnAutoSearchAddedListener {
        void onAutoSearchAdded(int index, boolean isEdit, String label, String id, String name, String column, String metadata, String autoCompleteDataSource,
                               boolean notifyUser, boolean required, String dataSourceKey, String placeholder, String attributes);
    }

}
