/*
 * Shows a dialog for entering or editing a form date picker: a required label, whether a date is
 * required, and five display flags. newInstance stores the values as fragment arguments;
 * onViewCreated binds the views, wires the buttons, then restores the arguments and the flags
 * parsed from the metadata JSON into the widgets. Pressing okay merges the flags back into that
 * JSON and sends the label, the required state and the metadata to the listener given to
 * setOnDatePickerAddedListener. That listener must be set before okay is pressed.
 */
package me.twig.form.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import me.twig.twigme.R;

import org.json.JSONObject;

public class DatePickerDialogFragment extends DialogFragment {

    /**
     * Called once okay succeeds; label and name both carry the label text, and metadata holds the
     * merged JSON string.
     */
    public interface OnDatePickerAddedListener {
        void onDatePickerAdded(int index, boolean isEdit, String label, String name, boolean isRequired, String metadata, String attributes);
    }

    private OnDatePickerAddedListener onDatePickerAddedListener;

    public void setOnDatePickerAddedListener(OnDatePickerAddedListener onDatePickerAddedListener) {
        this.onDatePickerAddedListener = onDatePickerAddedListener;
    }

    /**
     * Everything goes into the argument bundle so it survives recreation of the fragment;
     * onViewCreated reads the same keys back.
     */
    public static DatePickerDialogFragment newInstance(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes) {
        DatePickerDialogFragment f = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("id", id);
        args.putString("name", name);
        args.putBoolean("required", required);
        args.putBoolean("isEdit", isEdit);
        args.putString("metadata", metadata);
        args.putString("attributes", attributes);
        f.setArguments(args);
        return f;
    }

    /**
     * Set from the arguments in onViewCreated; index, isEdit and attributes are returned to the
     * listener unchanged.
     */
    int index;
    String id;
    String name;
    boolean isRequired;
    boolean isEdit;
    String metadata;
    String attributes;

    EditText label;
    CheckBox required;
    CheckBox chk_is_editable;
    CheckBox admin_view_check_box;
    CheckBox chkHideThisElement;
    CheckBox chkLazyLoad;
    CheckBox chkLoadsWidgets;

    Button okay;
    Button cancel;

    /**
     * Used when metadata is missing or lacks a key: editable defaults to checked and the rest to
     * unchecked.
     */
    boolean isEditable = true;
    boolean IsAdminOnly = false;
    boolean hideElement = false;
    boolean isLazyLoad = false;
    boolean isLoadsWidget = false;

    TextInputLayout labelLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_datepicker_attributes, container);
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        // No dialog exists when the fragment is shown embedded; otherwise the window is widened to
        // full width and sized to its content in height.
        if (dialog != null) {
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        labelLayout = (TextInputLayout)view.findViewById(R.id.label_date_picker_layout);

        label = (EditText) view.findViewById(R.id.label_date_picker);
        // Multi-line input without an enter action allows long labels to wrap, with Enter adding a
        // newline instead of triggering an editor action.
        label.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        required = (CheckBox) view.findViewById(R.id.required_check_box);
        chk_is_editable = (CheckBox) view.findViewById(R.id.editable_check_box);
        admin_view_check_box = (CheckBox) view.findViewById(R.id.admin_view_check_box);
        chkHideThisElement = (CheckBox) view.findViewById(R.id.chkHideThisElement);
        chkLazyLoad = (CheckBox) view.findViewById(R.id.chkLazyLoad);
        chkLoadsWidgets = (CheckBox) view.findViewById(R.id.chkLoadsWidgets);

        okay = (Button) view.findViewById(R.id.okay);
        cancel = (Button) view.findViewById(R.id.cancel);

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty or whitespace-only label sets an error on the layout and keeps the
                // dialog open; an accepted label is passed untrimmed.
                if(label.getText().toString().trim().length() <= 0) {
                    labelLayout.setError(getResources().getString(R.string.labelIsRequired));
                } else {
                    try {
                        JSONObject object;
                        // Parsing the existing metadata preserves its unrelated keys, while null,
                        // blank or the text "null" begin a fresh object. Example:
                        // {"Format":"short","IsAdminOnly":false} with admin checked becomes Format
                        // short, IsAdminOnly true, plus the four other flags.
                        if(metadata != null && metadata.trim().length() != 0 && !metadata.equals("null")) {
                            object = new JSONObject(metadata);
                        } else {
                            object = new JSONObject();
                        }
                        object.put("IsEditable", chk_is_editable.isChecked());
                        object.put("IsAdminOnly", admin_view_check_box.isChecked());
                        object.put("HideElement", chkHideThisElement.isChecked());
                        object.put("LazyLoad", chkLazyLoad.isChecked());
                        object.put("LoadsWidgets", chkLoadsWidgets.isChecked());

                        onDatePickerAddedListener.onDatePickerAdded(index, isEdit, label.getText().toString(), label.getText().toString(), required.isChecked(),
                                object.toString(), attributes);

                        // Reached only if the listener call returns normally; any exception in
                        // this block is printed and the dialog stays open.
                        dismiss();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        // Read after the buttons are wired; the click handlers use these fields only at click
        // time, so the order does not matter.
        Bundle args = getArguments();
        if (args != null) {
            index = args.getInt("index");
            id = args.getString("id");
            name = args.getString("name");
            isRequired = args.getBoolean("required", false);
            isEdit = args.getBoolean("isEdit", false);
            metadata = args.getString("metadata");
            attributes = args.getString("attributes");

            // An empty string is not filtered here as it is on save; it fails to parse, gets
            // printed, and the flags keep their defaults. A key whose value is not a boolean stops
            // parsing there, leaving the keys checked after it at their defaults.
            if (metadata != null && !metadata.equals("null")) {
                try {
                    JSONObject object = new JSONObject(metadata);
                    if (object.has("IsEditable")) {
                        isEditable = object.getBoolean("IsEditable");
                    }
                    if (object.has("IsAdminOnly")) {
                        IsAdminOnly = object.getBoolean("IsAdminOnly");
                    }
                    if (object.has("HideElement")) {
                        hideElement = object.getBoolean("HideElement");
                    }
                    if (object.has("LazyLoad")) {
                        isLazyLoad = object.getBoolean("LazyLoad");
                    }
                    if (object.has("LoadsWidgets")) {
                        isLoadsWidget = object.getBoolean("LoadsWidgets");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The label shows id; without arguments id is null and the field is empty.
        label.setText(id);
        required.setChecked(isRequired);
        chk_is_editable.setChecked(isEditable);
        admin_view_check_box.setChecked(IsAdminOnly);
        chkHideThisElement.setChecked(hideElement);
        chkLazyLoad.setChecked(isLazyLoad);
        chkLoadsWidgets.setChecked(isLoadsWidget);

        // Focus and a visible soft keyboard let the label be typed straight away.
        label.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
