/*
 * Shows a dialog for adding or editing a location-capture element: a plain text label plus
 * required, editable, admin-only, hide, lazy-load and loads-widgets checkboxes. newInstance stores
 * the inputs as fragment arguments. onViewCreated binds the views, attaches the button handlers,
 * then reads the arguments and the metadata JSON to set the starting text and checkbox states. On
 * okay, a non-blank label is sent with the required flag and the merged metadata to the listener
 * set through setOnLocationCaptureAddedListener, and the dialog closes.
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

public class LocationCaptureFragment extends DialogFragment {
    EditText label;
    TextInputLayout labelLayout;
    Button okay;
    Button cancel;
    CheckBox required, chk_is_editable, admin_view_check_box, chkHideThisElement, chkLazyLoad, chkLoadsWidgets;
    /**
     * isEditable starts true, so its box is checked when metadata is absent or lacks IsEditable;
     * the other flags start false.
     */
    boolean isEditable = true, IsAdminOnly = false, hideElement = false, isLazyLoad = false, isLoadsWidget = false;
    String id;
    /**
     * Required travels as its own argument and listener parameter, not inside the metadata JSON.
     */
    boolean isRequired;
    private OnLocationCaptureAddedListener onLocationCaptureAddedListener;
    String name;
    String attributes;
    String metadata;
    String hint;
    int index;
    boolean isEdit;

    public void setOnLocationCaptureAddedListener(OnLocationCaptureAddedListener onLocationCaptureAddedListener) {

        this.onLocationCaptureAddedListener = onLocationCaptureAddedListener;
    }

    public interface OnLocationCaptureAddedListener {
        /**
         * The label text is passed as both chkID and label; metadata is the merged JSON as a
         * string.
         */
        void onLocationCaptureAdded(int articleIndex, boolean isEdit, String chkID, String label, boolean required, String metadata, String attributes);
    }

    public static LocationCaptureFragment newInstance(int index, boolean isEdit, String id, String label, boolean required, String metadata, String attributes) {
        LocationCaptureFragment f = new LocationCaptureFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putBoolean("isEdit", isEdit);
        args.putString("id", id);
        args.putString("name", label);
        args.putBoolean("required", required);
        args.putString("metadata", metadata);
        args.putString("attributes", attributes);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_location_capture_attributes, container);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // The window exists only after the dialog is created, so the full-width, content-height
        // size is applied here rather than in onCreateView.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        labelLayout = view.findViewById(R.id.label_upload_text_layout);
        label = view.findViewById(R.id.label_upload_text);
        label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        required = view.findViewById(R.id.required_check_box);
        chk_is_editable = view.findViewById(R.id.editable_check_box);
        admin_view_check_box = view.findViewById(R.id.admin_view_check_box);
        chkHideThisElement = view.findViewById(R.id.chkHideThisElement);
        chkLazyLoad = view.findViewById(R.id.chkLazyLoad);
        chkLoadsWidgets = view.findViewById(R.id.chkLoadsWidgets);
        okay = view.findViewById(R.id.okay);
        cancel = view.findViewById(R.id.cancel);

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only text shows the error on the input layout and keeps the
                // dialog open.
                if (label.getText().toString().trim().length() <= 0) {
                    labelLayout.setError(getContext().getResources().getString(R.string.labelCanNotBeEmpty));
                } else {
                    try {
                        JSONObject jsonObject = null;
                        // Keys not set below survive from the incoming metadata, while the five
                        // flags are overwritten. Null, blank or the literal "null" start from an
                        // empty object; malformed text throws, and the catch prints it without
                        // dismissing.
                        if (metadata != null && metadata.trim().length() != 0 && !metadata.equals("null")) {
                            jsonObject = new JSONObject(metadata);
                        } else {
                            jsonObject = new JSONObject();
                        }
                        jsonObject.put("IsEditable", chk_is_editable.isChecked());
                        jsonObject.put("IsAdminOnly", admin_view_check_box.isChecked());
                        jsonObject.put("HideElement", chkHideThisElement.isChecked());
                        jsonObject.put("LazyLoad", chkLazyLoad.isChecked());
                        jsonObject.put("LoadsWidgets", chkLoadsWidgets.isChecked());

                        // dismiss runs only after the listener returns; if the listener is unset
                        // or throws, the catch prints the error and the dialog stays open.
                        onLocationCaptureAddedListener.onLocationCaptureAdded(index, isEdit, label.getText().toString(), label.getText().toString(), required.isChecked(), jsonObject.toString(), attributes);
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        Bundle bundle = getArguments();
        if (bundle != null) {
            index = bundle.getInt("index");
            id = bundle.getString("id");
            name = bundle.getString("name");
            hint = bundle.getString("hint");
            // Missing booleans fall back to false, and missing strings come back null.
            isRequired = bundle.getBoolean("required", false);
            isEdit = bundle.getBoolean("isEdit", false);
            metadata = bundle.getString("metadata");
            attributes = bundle.getString("attributes");
            // An empty metadata string is not filtered here, so the parser throws and every flag
            // keeps its field default.
            if (metadata != null && !metadata.equals("null")) {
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
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        // The text box starts with the id argument; a null id leaves it empty.
        label.setText(id);
        required.setChecked(isRequired);
        chk_is_editable.setChecked(isEditable);
        admin_view_check_box.setChecked(IsAdminOnly);
        chkHideThisElement.setChecked(hideElement);
        chkLazyLoad.setChecked(isLazyLoad);
        chkLoadsWidgets.setChecked(isLoadsWidget);
        // Show soft keyboard automatically
        label.requestFocus();
        // Set after requestFocus so the keyboard opens on the label field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

}
