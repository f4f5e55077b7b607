/*
 * Shows a dialog for entering or editing a form check box: a required label, the box's default
 * state and five display flags. newInstance packs the values into the fragment arguments.
 * onViewCreated finds the views, wires both buttons, then unpacks the arguments, parses the
 * metadata JSON into the flag fields and copies everything into the widgets. On okay, the flags
 * are written back into the metadata JSON and handed, with the label and default state, to the
 * listener from setOnCheckBoxAddedListener, which must be set before okay is pressed.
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

public class CheckBoxDialogFragment extends DialogFragment {

    /**
     * Receives the result once okay is accepted; the label text arrives as both id and name, and
     * metadata is the merged JSON string.
     */
    public interface OnCheckBoxAddedListener {
        void onCheckBoxAdded(int index, boolean isEdit, String id, String name, boolean defaultValue, String metadata, String attributes);
    }

    private OnCheckBoxAddedListener onCheckBoxAddedListener;
    public void setOnCheckBoxAddedListener(OnCheckBoxAddedListener onCheckBoxAddedListener) {
        this.onCheckBoxAddedListener = onCheckBoxAddedListener;
    }

    /**
     * Values are stored in the argument bundle rather than in fields so they survive the fragment
     * being recreated; onViewCreated reads them back under these same keys.
     */
    public static CheckBoxDialogFragment newInstance(int index, boolean isEdit, String id, String name, boolean defaultValue, String metadata, String attributes) {
        CheckBoxDialogFragment f = new CheckBoxDialogFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("id", id);
        args.putString("name", name);
        args.putBoolean("defaultValue", defaultValue);
        args.putBoolean("isEdit", isEdit);
        args.putString("metadata", metadata);
        args.putString("attributes", attributes);
        f.setArguments(args);
        return f;
    }

    /**
     * Filled from the arguments in onViewCreated; index, isEdit and attributes are handed back to
     * the listener exactly as received.
     */
    int index;
    String id;
    String name;
    boolean defaultVal;
    boolean isEdit;
    String metadata;
    String attributes;

    EditText label;
    CheckBox defaultValue;
    CheckBox chk_is_editable;
    CheckBox admin_view_check_box;
    CheckBox chkLazyLoad;
    CheckBox chkLoadsWidgets;
    CheckBox chkHideThisElement;

    Button okay;
    Button cancel;

    /**
     * Flag defaults used when metadata is absent or lacks a key: editable starts checked, the
     * other four unchecked.
     */
    boolean isEditable = true;
    boolean IsAdminOnly = false;
    boolean hideElement = false;
    boolean isLazyLoad = false;
    boolean isLoadsWidget = false;

    TextInputLayout labelLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_checkbox_attributes, container);
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is embedded as a plain view; otherwise the window is
        // stretched to full width, with its height fitting the content.
        if (dialog != null)
        {
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        labelLayout = (TextInputLayout)view.findViewById(R.id.label_check_box_layout);

        label = (EditText) view.findViewById(R.id.label_check_box);
        // Multi-line input with no enter action lets long labels wrap and makes Enter insert a
        // newline instead of triggering an editor action.
        label.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        defaultValue = (CheckBox) view.findViewById(R.id.default_value);
        chk_is_editable = (CheckBox) view.findViewById(R.id.editable_check_box);
        admin_view_check_box = (CheckBox) view.findViewById(R.id.admin_view_check_box);
        chkLazyLoad = (CheckBox) view.findViewById(R.id.chkLazyLoad);
        chkLoadsWidgets = (CheckBox) view.findViewById(R.id.chkLoadsWidgets);
        chkHideThisElement = (CheckBox) view.findViewById(R.id.chkHideThisElement);

        okay = (Button) view.findViewById(R.id.okay);
        cancel = (Button) view.findViewById(R.id.cancel);

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A blank or whitespace-only label shows an error and keeps the dialog open; a
                // valid label is sent untrimmed.
                if(label.getText().toString().trim().length() <= 0) {
                    labelLayout.setError(getContext().getResources().getString(R.string.labelIsRequired));
                } else {
                    try {
                        JSONObject object;
                        // Existing metadata is parsed so its other keys are kept; null, blank or
                        // the literal text "null" start an empty object. Example:
                        // {"Color":"red","LazyLoad":true} with LazyLoad unchecked becomes Color
                        // red, LazyLoad false, plus the other four flags.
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

                        onCheckBoxAddedListener.onCheckBoxAdded(index, isEdit, label.getText().toString(), label.getText().toString(), defaultValue.isChecked(),
                                object.toString(), attributes);

                        // Dismissal happens only after the listener returns; any exception from
                        // parsing, putting or the listener is printed and leaves the dialog open.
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

        // Arguments are read after the click handlers are attached; this is safe because the
        // handlers read these fields only when clicked.
        Bundle args = getArguments();
        if(args != null) {
            index = args.getInt("index");
            id = args.getString("id");
            name = args.getString("name");
            defaultVal = args.getBoolean("defaultValue", false);
            isEdit = args.getBoolean("isEdit", false);
            metadata = args.getString("metadata");
            attributes = args.getString("attributes");

            // Unlike the save path, an empty string passes this check, fails to parse, is printed,
            // and every flag keeps its default. A value that cannot be read as a boolean stops
            // reading at that key, so the keys after it keep their defaults.
            if (metadata != null && !metadata.equals("null")) {
                try {
                    JSONObject object = new JSONObject(metadata);
                    if (object.has("IsEditable")) {
                        isEditable = object.getBoolean("IsEditable");
                    }
                    if (object.has("IsAdminOnly")) {
                        IsAdminOnly = object.getBoolean("IsAdminOnly");
                    }
                    if (object.has("LazyLoad")) {
                        isLazyLoad = object.getBoolean("LazyLoad");
                    }
                    if (object.has("LoadsWidgets")) {
                        isLoadsWidget = object.getBoolean("LoadsWidgets");
                    }
                    if (object.has("HideElement")) {
                        hideElement = object.getBoolean("HideElement");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The label is filled from id; with no arguments id is null and the field starts empty.
        label.setText(id);
        defaultValue.setChecked(defaultVal);
        chk_is_editable.setChecked(isEditable);
        admin_view_check_box.setChecked(IsAdminOnly);
        chkHideThisElement.setChecked(hideElement);
        chkLazyLoad.setChecked(isLazyLoad);
        chkLoadsWidgets.setChecked(isLoadsWidget);


        // Focusing the label and forcing the soft keyboard visible lets the user start typing at
        // once.
        getDialog().setTitle(getContext().getResources().getString(R.string.enterCheckBoxDetails));
        label.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }
}
