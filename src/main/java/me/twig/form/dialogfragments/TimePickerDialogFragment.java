/*
 * Shows a form-builder dialog for a time-picker field with a label, a required flag and five
 * metadata flags. newInstance stores the field's values as fragment arguments. onViewCreated wires
 * the okay and cancel buttons, then reads the arguments, decodes the flags from the metadata JSON
 * and sets the checkboxes. On okay the label is validated, the flag values are merged into the
 * existing metadata, and everything goes to the listener from setOnTimePickerAddedListener. That
 * listener must be set first, or the call throws inside the try, the exception is printed and the
 * dialog stays open.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import me.twig.twigme.R;

import org.json.JSONObject;

public class TimePickerDialogFragment extends DialogFragment {

    EditText label;
    Button okay, cancel;
    CheckBox required, chk_is_editable, admin_view_check_box;
    CheckBox chkHideThisElement, chkLazyLoad, chkLoadsWidgets;
    int index;
    boolean isRequired;
    /**
     * Defaults used when metadata is absent, is the literal "null", lacks a key or fails to parse:
     * editable is on, every other flag is off.
     */
    boolean isEdit, isEditable = true, IsAdminOnly = false,
            hideElement = false, isLazyLoad = false, isLoadsWidget = false;
    String id, name, metadata, attributes;
    TextInputLayout labelLayout;
    private OnTimePickerAddedListener onTimePickerAddedListener;

    public void setOnTimePickerAddedListener(OnTimePickerAddedListener onTimePickerAddedListener) {
        this.onTimePickerAddedListener = onTimePickerAddedListener;
    }

    /**
     * Parameter order differs from the spinner dialog's factory, with required before metadata;
     * the Bundle keys are the ones onViewCreated reads.
     */
    public static TimePickerDialogFragment newInstance(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes) {
        TimePickerDialogFragment f = new TimePickerDialogFragment();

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_timepicker_attributes, container);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog f = getDialog();
        if (f != null) {
            // Widens the dialog to full width only when the fragment is shown as a dialog; height
            // wraps the content.
            f.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        labelLayout = (TextInputLayout) view.findViewById(R.id.label_time_picker_layout);

        label = (EditText) view.findViewById(R.id.label_time_picker);
        label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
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

        // Registered before the arguments are read, which works because the handler reads the
        // fields only when clicked, after onViewCreated has finished.
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A label that is empty after trimming shows an error and leaves the dialog open;
                // there is no other check.
                if (label.getText().toString().trim().length() <= 0)
                    labelLayout.setError(getContext().getResources().getString(R.string.labelCanNotBeEmpty));
                else {
                    try {
                        JSONObject metaObj;
                        // Metadata that is present is merged rather than replaced, so keys such as
                        // ContainsTag written by other dialogs are kept. Non-JSON text, including
                        // the literal "null", starts from an empty object instead.
                        if (metadata != null && metadata.trim().length() != 0) {
                            try {
                                metaObj = new JSONObject(metadata);
                            } catch (Exception ex) {
                                metaObj = new JSONObject();
                            }
                        } else
                            metaObj = new JSONObject();

                        // These five keys overwrite their values in the base object; a key this
                        // dialog does not edit, such as ContainsTag, keeps its value.
                        metaObj.put("IsEditable", chk_is_editable.isChecked());
                        metaObj.put("IsAdminOnly", admin_view_check_box.isChecked());
                        metaObj.put("HideElement", chkHideThisElement.isChecked());
                        metaObj.put("LazyLoad", chkLazyLoad.isChecked());
                        metaObj.put("LoadsWidgets", chkLoadsWidgets.isChecked());

                        // The label text is sent as both id and name, so the name from the
                        // arguments is never returned.
                        onTimePickerAddedListener.onTimePickerAdded(index, isEdit, label.getText().toString(), label.getText().toString(),
                                required.isChecked(), metaObj.toString(), attributes);
                        // Dismisses only after the listener returns normally; a thrown exception
                        // is printed and the dialog stays open.
                        TimePickerDialogFragment.this.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialogFragment.this.dismiss();
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            index = args.getInt("index");
            id = args.getString("id");
            name = args.getString("name");
            isRequired = args.getBoolean("required", false);
            isEdit = args.getBoolean("isEdit", false);
            metadata = args.getString("metadata");
            attributes = args.getString("attributes");

            // The literal "null" is skipped. A parse error or a non-boolean value is printed,
            // flags read before the failure keep their new values and later ones keep their
            // defaults.
            if (metadata != null && !metadata.equals("null")) {
                try {
                    JSONObject metaObj = new JSONObject(metadata);
                    if (metaObj.has("IsEditable"))
                        isEditable = metaObj.getBoolean("IsEditable");
                    if (metaObj.has("IsAdminOnly"))
                        IsAdminOnly = metaObj.getBoolean("IsAdminOnly");
                    if (metaObj.has("HideElement"))
                        hideElement = metaObj.getBoolean("HideElement");
                    if (metaObj.has("LazyLoad"))
                        isLazyLoad = metaObj.getBoolean("LazyLoad");
                    if (metaObj.has("LoadsWidgets"))
                        isLoadsWidget = metaObj.getBoolean("LoadsWidgets");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        chk_is_editable.setChecked(isEditable);
        admin_view_check_box.setChecked(IsAdminOnly);
        chkHideThisElement.setChecked(hideElement);
        chkLazyLoad.setChecked(isLazyLoad);
        chkLoadsWidgets.setChecked(isLoadsWidget);
        // The label shows id; name is read but never displayed.
        label.setText(id);
        required.setChecked(isRequired);

        // The dialog title is set here, and focus goes to the label with the keyboard requested
        // visible, so typing can start at once.
        getDialog().setTitle(getContext().getResources().getString(R.string.enterTimePickerDetails));
        label.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }


    public interface OnTimePickerAddedListener {
        void onTimePickerAdded(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes);
    }

}
