/*
 * Lets a user edit a rating-bar form field. newInstance stores the index, edit flag, id, required
 * flag and metadata JSON as arguments, and onViewCreated shows them in a label and six check
 * boxes. The OK and Cancel handlers are attached before the arguments are read; they only read the
 * fields when clicked, so by then the fields are filled. OK rejects a blank label, merges the five
 * flag check boxes into the metadata JSON, and passes everything to the registered listener.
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

public class RatingBarDialogFragment extends DialogFragment {

    EditText label;
    TextInputLayout labelLayout;
    Button okay,cancel;
    /**
     * Passed back to the listener unchanged.
     */
    int index;
    boolean isEdit;
    String name;
    String id;
    boolean isRequired;
    CheckBox required,chk_is_editable,admin_view_check_box;
    /**
     * Must be set before OK is pressed; otherwise the call throws, the catch prints it, and the
     * dialog stays open.
     */
    private OnRatingBarAddedListener onRatingBarAddedListener;
    String metadata;
    String attributes;
    CheckBox chkHideThisElement,chkLazyLoad,chkLoadsWidgets;
    /**
     * Defaults shown when the metadata lacks a key or cannot be parsed.
     */
    boolean isEditable=true;
    boolean IsAdminOnly=false;
    boolean hideElement=false;
    boolean isLazyLoad=false;
    boolean isLoadsWidget=false;
    public void setOnRatingBarAddedListener(OnRatingBarAddedListener onRatingBarAddedListener) {
        this.onRatingBarAddedListener = onRatingBarAddedListener;
    }

    /**
     * Receives the edited field, with the label text as both id and name and the required box
     * state as isRequired.
     */
    public interface OnRatingBarAddedListener {
        void onRatingBarAdded(int index, boolean isEdit, String id, String name, boolean isRequired, String metadata, String attributes);
    }

    /**
     * The required flag is stored under the key "required", which onViewCreated reads back with a
     * default of false.
     */
    public static RatingBarDialogFragment newInstance(int index, boolean isEdit, String id, String name, boolean isRequired,String metadata,String attributes) {
        RatingBarDialogFragment dialogFragment = new RatingBarDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putString("id", id);
        bundle.putString("name", name);
        bundle.putBoolean("required", isRequired);
        bundle.putBoolean("isEdit", isEdit);
        bundle.putString("metadata",metadata);
        bundle.putString("attributes",attributes);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.form_ratingbar_attributes, container);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs once the dialog window exists and stretches it to full width with content height.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        labelLayout = (TextInputLayout) view.findViewById(R.id.label_rating_bar_layout);
        label = (EditText) view.findViewById(R.id.label_rating_bar);
        label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        required=(CheckBox) view.findViewById(R.id.required_check_box);
        chk_is_editable=(CheckBox) view.findViewById(R.id.editable_check_box);
        admin_view_check_box=(CheckBox) view.findViewById(R.id.admin_view_check_box);
        chkHideThisElement=(CheckBox) view.findViewById(R.id.chkHideThisElement);
        chkLazyLoad=(CheckBox) view.findViewById(R.id.chkLazyLoad);
        chkLoadsWidgets=(CheckBox) view.findViewById(R.id.chkLoadsWidgets);
        okay = (Button) view.findViewById(R.id.okay);
        cancel = (Button) view.findViewById(R.id.cancel);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A label of only whitespace is rejected with an error under the field, and the
                // dialog stays open.
                if (label.getText().toString().trim().length() <= 0) {
                    labelLayout.setError(getContext().getResources().getString(R.string.labelCanNotBeEmpty));
                } else {
                    try {
                        JSONObject metadataObject;
                        // Builds on the incoming metadata so keys other than the five flags
                        // survive; blank, "null" or unparsable metadata starts an empty object.
                        metadataObject = new JSONObject();
                        if (metadata != null && metadata.trim().length() != 0 && !metadata.equals("null")) {
                            try {
                                metadataObject = new JSONObject(metadata);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        metadataObject.put("IsEditable", chk_is_editable.isChecked());
                        metadataObject.put("IsAdminOnly", admin_view_check_box.isChecked());
                        metadataObject.put("HideElement",chkHideThisElement.isChecked());
                        metadataObject.put("LazyLoad", chkLazyLoad.isChecked());
                        metadataObject.put("LoadsWidgets",chkLoadsWidgets.isChecked());
                        // Sends the untrimmed label text. The required value comes from the check
                        // box at click time, not from the stored argument.
                        onRatingBarAddedListener.onRatingBarAdded(index, isEdit, label.getText().toString(), label.getText().toString(), required.isChecked(),metadataObject.toString(),attributes);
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

        Bundle bundle=getArguments();
        if(bundle!=null){
            index = bundle.getInt("index");
            id = bundle.getString("id");
            name = bundle.getString("name");
            isRequired = bundle.getBoolean("required", false);
            isEdit = bundle.getBoolean("isEdit", false);
            metadata = bundle.getString("metadata");
            attributes = bundle.getString("attributes");

            // A string of "null" counts as no metadata. If parsing or a getBoolean fails, the
            // error is printed and the flags not yet read keep their defaults; e.g. a bad
            // "HideElement" leaves HideElement, LazyLoad and LoadsWidgets at their defaults.
            if(metadata!=null && !metadata.equals("null")){
                try{
                    JSONObject md = new JSONObject(metadata);
                    if(md.has("IsEditable"))
                        isEditable=md.getBoolean("IsEditable");
                    if(md.has("IsAdminOnly"))
                        IsAdminOnly=md.getBoolean("IsAdminOnly");
                    if(md.has("HideElement"))
                        hideElement=md.getBoolean("HideElement");
                    if(md.has("LazyLoad"))
                        isLazyLoad=md.getBoolean("LazyLoad");
                    if(md.has("LoadsWidgets"))
                        isLoadsWidget=md.getBoolean("LoadsWidgets");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // The label shows the incoming id; name is read but never shown.
        label.setText(id);
        required.setChecked(isRequired);
        chk_is_editable.setChecked(isEditable);
        admin_view_check_box.setChecked(IsAdminOnly);
        chkHideThisElement.setChecked(hideElement);
        chkLazyLoad.setChecked(isLazyLoad);
        chkLoadsWidgets.setChecked(isLoadsWidget);
        // The title is a fixed English string, unlike the radio group dialog, which uses a
        // resource. Focus plus the visible-keyboard mode let the user type the label straight
        // away.
        getDialog().setTitle("Enter RatingBar details");
        label.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
