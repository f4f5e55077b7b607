/*
 * Lets a user configure a file-upload form element: a label, a required flag, five metadata flags
 * and two upload-source flags. The result goes to a registered listener. newInstance packs the
 * starting values into the argument Bundle. onViewCreated binds the views, reads those arguments
 * into fields, parses the metadata and attributes JSON strings and sets the checkboxes from them.
 * The OK handler later reads the same metadata and attributes fields, overwrites only the keys
 * this dialog owns and passes the rebuilt JSON strings to the listener, so
 * setOnUploadButtonAddedListener must be called before OK is pressed. onStart stretches the dialog
 * window to full width.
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

public class UploadDialogFragment extends DialogFragment {
    Button okay,cancel;
    EditText  label;
    TextInputLayout labelLayout;
    String id,name,hint;
    CheckBox required,chk_is_editable,admin_view_check_box,chkHideThisElement,chkLazyLoad,chkLoadsWidgets,chkFileUploadThroughCameraOnly,chkFileUploadThroughFileOnly;
    /**
     * isEdit and index are only read from the arguments and handed back unchanged to the listener.
     */
    boolean isRequired,isEdit;
    int index;
    /**
     * Raw JSON strings from the arguments. The OK handler builds on them, so keys it does not
     * write survive the edit.
     */
    String metadata,attributes;
    /**
     * These are the defaults used when the metadata lacks a key or fails to parse: editable on,
     * the other four flags off.
     */
    boolean isEditable=true;
    boolean IsAdminOnly=false, hideElement = false, isLazyLoad = false, isLoadsWidget = false;
    private OnUploadButtonAddedListener onUploadButtonAddedListener;

    public interface OnUploadButtonAddedListener {
        /**
         * Receives the finished element. id and name both carry the label text, required is the
         * checkbox state, and metaData and attributes are JSON object strings.
         */
        void onUploadButtonAdded(int index,boolean isEdit,String id, String name,boolean required,String metaData,String attributes);
    }

    public UploadDialogFragment(){

    }
    public void setOnUploadButtonAddedListener(UploadDialogFragment.OnUploadButtonAddedListener onUploadButtonAddedListener) {
        this.onUploadButtonAddedListener = onUploadButtonAddedListener;
    }

    /**
     * fieldLabel is stored under "id", which onViewCreated shows as the label text, and hint is
     * stored under "name".
     */
    public static UploadDialogFragment newInstance(int index,boolean isEdit,String fieldLabel,String hint,boolean required,String metadata,String attributes) {
        UploadDialogFragment fragment = new UploadDialogFragment();
        Bundle args = new Bundle();
        args.putInt("index",index);
        args.putBoolean("isEdit",isEdit);
        args.putString("id",fieldLabel);
        args.putString("name",hint);
        args.putBoolean("required",required);
        args.putString("metadata",metadata);
        args.putString("attributes",attributes);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.form_upload_file_images_attributes,container);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null)
        {
            // Full width and content height are set in onStart because the dialog window exists
            // only once the dialog has started. The null check covers a fragment that is not shown
            // as a dialog.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        labelLayout=(TextInputLayout)view.findViewById(R.id.label_upload_text_layout);
        label=(EditText) view.findViewById(R.id.label_upload_text);
        // Multi-line text with no enter action, so the Enter key adds a new line instead of firing
        // an editor action.
        label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        //CheckBox
        required=(CheckBox)view.findViewById(R.id.required_check_box);
        chk_is_editable=(CheckBox)view.findViewById(R.id.editable_check_box);
        admin_view_check_box=(CheckBox)view.findViewById(R.id.admin_view_check_box);
        chkHideThisElement=(CheckBox)view.findViewById(R.id.chkHideThisElement);
        chkLazyLoad=(CheckBox)view.findViewById(R.id.chkLazyLoad);
        chkLoadsWidgets=(CheckBox)view.findViewById(R.id.chkLoadsWidgets);
        chkFileUploadThroughCameraOnly=(CheckBox)view.findViewById(R.id.chkFileUploadThroughCameraOnly);
        chkFileUploadThroughFileOnly=(CheckBox)view.findViewById(R.id.chkFileUploadThroughFileOnly);

        //Button ok cancel
        okay=(Button) view.findViewById(R.id.okay);
        cancel=(Button) view.findViewById(R.id.cancel);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A label made only of spaces counts as empty; it shows the error on the layout
                // and leaves the dialog open.
                if(label.getText().toString().trim().length()>0){
                try{
                    JSONObject meta_json;
                    // Starts from the existing metadata JSON so keys this dialog does not edit are
                    // kept. A blank string starts an empty object. The literal "null" is
                    // treated as blank here, as in onViewCreated.
                    if(metadata!=null&&metadata.trim().length()!=0&&!metadata.equals("null")){
                        meta_json = new JSONObject(metadata);
                    }else{
                        meta_json = new JSONObject();
                    }
                    // All five keys are written on every OK, so an unchecked box stores false
                    // instead of removing the key.
                    meta_json.put("IsEditable",chk_is_editable.isChecked());
                    meta_json.put("IsAdminOnly",admin_view_check_box.isChecked());
                    meta_json.put("HideElement",chkHideThisElement.isChecked());
                    meta_json.put("LazyLoad",chkLazyLoad.isChecked());
                    meta_json.put("LoadsWidgets",chkLoadsWidgets.isChecked());

                    //Now Move with Attributes
                    JSONObject attributes_json;
                    // Attributes use the same rule as metadata: null, blank or the literal "null"
                    // start an empty object.
                    if(attributes!=null&&attributes.trim().length()!=0&&!attributes.equals("null")) attributes_json = new JSONObject(attributes);
                    else  attributes_json = new JSONObject();

                    // Both upload-source keys are written every time, true or false, replacing any
                    // value from the incoming attributes.
                    if(chkFileUploadThroughCameraOnly.isChecked()) attributes_json.put("UploadThroughCameraOnly",true);
                    else attributes_json.put("UploadThroughCameraOnly",false);
                    if(chkFileUploadThroughFileOnly.isChecked()) attributes_json.put("UploadThroughFileOnly",true);
                    else attributes_json.put("UploadThroughFileOnly",false);

                    // The label text is passed as both id and name. The dialog is dismissed only
                    // after the listener returns. A JSON parse error is caught and printed before
                    // that point, which leaves the dialog open.
                    onUploadButtonAddedListener.onUploadButtonAdded(index,
                            isEdit, label.getText().toString(),label.getText().toString(),
                            required.isChecked(),meta_json.toString(),attributes_json.toString());
                    UploadDialogFragment.this.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }

                }else labelLayout.setError(getContext().getResources().getString(R.string.labelCanNotBeEmpty));
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UploadDialogFragment.this.dismiss();
            }
        });

        //Get arguments
        Bundle args=getArguments();
        // Without arguments every field keeps its default, so the label starts empty and the
        // checkboxes take the defaults.
        if (args!=null){
           index= args.getInt("index");
            id=args.getString("id");
            name=args.getString("name");
            hint=args.getString("hint");
            isRequired=args.getBoolean("required",false);
            isEdit=args.getBoolean("isEdit",false);
            metadata=args.getString("metadata");
            attributes=args.getString("attributes");

            //MetaData
            if(metadata!=null&&!metadata.equals("null")) {
                try {
                    JSONObject json_meta = new JSONObject(metadata);
                    if (json_meta.has("IsEditable")) isEditable = json_meta.getBoolean("IsEditable");
                    if (json_meta.has("IsAdminOnly")) IsAdminOnly = json_meta.getBoolean("IsAdminOnly");
                    if (json_meta.has("HideElement")) hideElement = json_meta.getBoolean("HideElement");
                    if (json_meta.has("LazyLoad")) isLazyLoad = json_meta.getBoolean("LazyLoad");
                    if (json_meta.has("LoadsWidgets")) isLoadsWidget = json_meta.getBoolean("LoadsWidgets");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            //Attributes
            if(attributes!=null&&!attributes.equals("null")) {
                try {
                    JSONObject json_attributes = new JSONObject(attributes);
                    if(json_attributes.has("UploadThroughCameraOnly")) chkFileUploadThroughCameraOnly.setChecked(json_attributes.getBoolean("UploadThroughCameraOnly"));
                    if(json_attributes.has("UploadThroughFileOnly")) chkFileUploadThroughFileOnly.setChecked(json_attributes.getBoolean("UploadThroughFileOnly"));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
        // The checkboxes are set after parsing, so values found in the metadata replace the field
        // defaults.
        label.setText(id);
        required.setChecked(isRequired);
        chk_is_editable.setChecked(isEditable);
        admin_view_check_box.setChecked(IsAdminOnly);
        chkHideThisElement.setChecked(hideElement);
        chkLazyLoad.setChecked(isLazyLoad);
        chkLoadsWidgets.setChecked(isLoadsWidget);
        // Focuses the label and asks for the soft keyboard to be shown when the dialog window
        // opens.
        label.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }
}
