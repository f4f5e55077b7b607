/*
 * Builds a dialog where a text form element's settings are edited: its label, default text,
 * placeholder, a set of flags and an optional input type with type-specific extras. newInstance
 * packs the current values into the arguments bundle, and onViewCreated unpacks them and applies
 * them to the widgets. The widgets are the only live state while the dialog is open. On
 * confirmation the okay handler merges the widget states back into the metadata JSON and hands
 * everything to the registered OnEditTextAddedListener before dismissing. The type spinner and the
 * saved metadata both drive which of the min/max and send-notification sub-panels are visible.
 */
package me.twig.form.dialogfragments;

import android.app.Dialog;
import android.content.res.TypedArray;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class EditTextDialogFragment extends DialogFragment {

    EditText label;
    EditText defaultText;
    EditText placeholder;
    CheckBox required;
    Button okay;
    Button cancel;

    /**
     * Starts true, so an element whose metadata has no IsEditable key opens with the editable box
     * checked; the other flags start false.
     */
    boolean isEditable = true;
    boolean IsAdminOnly = false;

    TextInputLayout labelLayout;

    CheckBox chk_is_editable;
    CheckBox admin_view_check_box;
    CheckBox is_for_leader_board_check_box;
    CheckBox chkLazyLoad, chkLoadsWidgets;

    Spinner spnSelectType;

    LinearLayout laySendNotification, layMinMax;
    RelativeLayout layMinMaxSendNotification;

    /**
     * Replaced by addDefaultTypes before the adapter is built, so this initial empty list is never
     * what the spinner shows.
     */
    ArrayList<String> spinnerArray = new ArrayList<>();

    CheckBox chkSendNotification;
    ArrayAdapter<String> spinnerArrayAdapter;

    /**
     * These positions are compared against spinner indices, so the order of
     * R.array.form_text_element_type must match them: 0 means no type, 1 email, 2 mobile, 3 whole
     * number, 4 decimal.
     */
    int selectTypePos = 0;
    int typeEmailPos = 1;
    int typeMobilePos = 2;
    int typeNumberPos = 3;
    int typeDecimalPos = 4;

    EditText edtTxtMin, edtTxtMax;
    int index;
    String id, name, hint;
    boolean isRequired;
    boolean isEdit, useForLeadershipBoard;
    String metadata, attributes, defaultValue;
    private OnEditTextAddedListener onEditTextAddedListener;

    /**
     * Set only when a saved type is restored, and cleared by the first selection callback so that
     * callback does not wipe the restored min/max text.
     */
    boolean isFirstTime = false;

    CheckBox chkHideThisElement;
    boolean hideElement = false;
    boolean isLazyLoad = false;
    boolean isLoadsWidget = false;

    CheckBox chkShowAsLabel;
    boolean showAsLabel = false;

    public interface OnEditTextAddedListener {
        /**
         * tag and label always carry the same text, the label box contents, and attributes is
         * passed back exactly as it arrived.
         */
        void onEditTextAdded(int index, boolean isEdit, String tag, String label, String hint, boolean isRequired, String meta, boolean useForLeadershipBoard, String attributes, String defaultText);
    }

    /**
     * Must be called before the user presses okay, because the okay handler calls the listener
     * without a null check.
     */
    public void setOnEditTextAddedListener(OnEditTextAddedListener onEditTextAddedListener) {
        this.onEditTextAddedListener = onEditTextAddedListener;

    }

    /**
     * Values go into the arguments bundle rather than fields so they are still there if the
     * fragment is recreated; onViewCreated reads them back under the same keys.
     */
    public static EditTextDialogFragment newInstance(int index, boolean isEdit, String tag, String label, boolean isRequired, String hint, String metadata, boolean useForLeaderShip, String attributes, String defaultVal) {
        EditTextDialogFragment fragment = new EditTextDialogFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putBoolean("isEdit", isEdit);
        args.putString("id", tag);
        args.putString("name", label);
        args.putBoolean("required", isRequired);
        args.putString("hint", hint);
        args.putString("metadata", metadata);
        args.putString("attributes", attributes);
        args.putString("defaultValue", defaultVal);
        args.putBoolean("useForLeadershipBoard", useForLeaderShip);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.form_edittext_attributes, container);
        return rootView;
    }

    @Override
    public void onStart() {
        // Runs on each start, stretching the dialog window to full screen width with height fitted
        // to its content.
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        labelLayout = (TextInputLayout) view.findViewById(R.id.label_edit_text_layout);

        label = (EditText) view.findViewById(R.id.label_edit_text);
        // The label may span several lines, and IME_FLAG_NO_ENTER_ACTION keeps the keyboard's
        // enter key inserting a newline instead of firing an editor action.
        label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        defaultText = (EditText) view.findViewById(R.id.default_edit_text);
        placeholder = (EditText) view.findViewById(R.id.placeholder_edit_text);

        required = (CheckBox) view.findViewById(R.id.required_check_box);
        chk_is_editable = (CheckBox) view.findViewById(R.id.editable_check_box);
        admin_view_check_box = (CheckBox) view.findViewById(R.id.admin_view_check_box);

        is_for_leader_board_check_box = (CheckBox) view.findViewById(R.id.is_for_leader_board_check_box);

        chkLazyLoad = (CheckBox) view.findViewById(R.id.chkLazyLoad);
        chkLoadsWidgets = (CheckBox) view.findViewById(R.id.chkLoadsWidgets);

        spnSelectType = (Spinner) view.findViewById(R.id.spnSelectType);
        layMinMaxSendNotification = (RelativeLayout) view.findViewById(R.id.layMinMaxSendNotification);

        laySendNotification = (LinearLayout) view.findViewById(R.id.laySendNotification);
        layMinMax = (LinearLayout) view.findViewById(R.id.layMinMax);
        chkSendNotification = (CheckBox) view.findViewById(R.id.chkSendNotification);
        edtTxtMin = (EditText) view.findViewById(R.id.edtTxtMin);
        edtTxtMax = (EditText) view.findViewById(R.id.edtTxtMax);

        // Hidden by default; it is shown only when a type other than position 0 is restored below
        // or picked in the spinner.
        layMinMaxSendNotification.setVisibility(View.GONE);

        chkHideThisElement = (CheckBox) view.findViewById(R.id.chkHideThisElement);
        chkShowAsLabel = (CheckBox) view.findViewById(R.id.chkShowAsLabel);

        // Must run before the adapter is constructed, since the adapter keeps a reference to
        // whichever list spinnerArray points at when it is created.
        addDefaultTypes();

        spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.form_list_rows_dropdown, R.id.multiline_spinner_text_view, spinnerArray);
        spnSelectType.setAdapter(spinnerArrayAdapter);
        spnSelectType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Skip the selection callback triggered by restoring the saved type
                if (isFirstTime) {
                    isFirstTime = false;
                } else {
                    // For example, picking position 3 takes the final else branch: the
                    // notification row is hidden, the min/max row is shown, both boxes are cleared
                    // and their input is limited to whole numbers. Picking 4 does the same but
                    // also allows a decimal point.
                    if (i == selectTypePos) {
                        layMinMaxSendNotification.setVisibility(View.GONE);
                    } else {
                        layMinMaxSendNotification.setVisibility(View.VISIBLE);
                        if (i == typeEmailPos || i == typeMobilePos) {
                            laySendNotification.setVisibility(View.VISIBLE);
                            if (i == typeEmailPos) {
                                chkSendNotification.setText(getContext().getResources().getString(R.string.use_this_to_send_email));
                            } else if (i == typeMobilePos) {
                                chkSendNotification.setText(getContext().getResources().getString(R.string.use_this_to_send_sms));
                            }
                            // Email and mobile types have no range, so only the notification
                            // checkbox is offered, with its wording switched between email and
                            // SMS.
                            layMinMax.setVisibility(View.GONE);
                        } else {

                            laySendNotification.setVisibility(View.GONE);
                            layMinMax.setVisibility(View.VISIBLE);
                            // Clearing here drops a range typed for the previous number type, so a
                            // decimal bound such as 2.5 is not left in a box that now accepts
                            // whole numbers only.
                            edtTxtMin.setText("");
                            edtTxtMax.setText("");
                            if (i == typeNumberPos) {
                                edtTxtMin.setInputType(InputType.TYPE_CLASS_NUMBER);
                                edtTxtMax.setInputType(InputType.TYPE_CLASS_NUMBER);
                            } else if (i == typeDecimalPos) {
                                edtTxtMin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                edtTxtMax.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            }
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        okay = (Button) view.findViewById(R.id.okay);
        cancel = (Button) view.findViewById(R.id.cancel);

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or whitespace-only label blocks saving and shows an error on the label
                // layout; the dialog stays open.
                if (label.getText().toString().trim().length() > 0) {
                    try {
                        JSONObject metaObj = null;
                        // The literal string "null" is treated like a missing value, so the
                        // metadata starts as an empty object rather than failing to parse.
                        if (metadata == null || metadata.trim().length() == 0 || metadata.equals("null")) {
                            metaObj = new JSONObject();
                        } else {
                            metaObj = new JSONObject(metadata);
                        }


                        // Each type branch removes the keys that do not apply to it, so switching
                        // an element from a number type to email leaves no stale min/max values
                        // behind.
                        if (spnSelectType.getSelectedItemPosition() == selectTypePos) {
                            if (metaObj.has("TextFieldType")) {
                                metaObj.remove("TextFieldType");
                            }
                            if (metaObj.has("TextFieldMinVal")) {
                                metaObj.remove("TextFieldMinVal");
                            }
                            if (metaObj.has("TextFieldMaxVal")) {
                                metaObj.remove("TextFieldMaxVal");
                            }
                            if (metaObj.has("TextFieldSendNotification")) {
                                metaObj.remove("TextFieldSendNotification");
                            }
                        } else if (spnSelectType.getSelectedItemPosition() == typeEmailPos || spnSelectType.getSelectedItemPosition() == typeMobilePos) {
                            metaObj.put("TextFieldType", spnSelectType.getSelectedItem().toString());
                            metaObj.put("TextFieldSendNotification", chkSendNotification.isChecked());
                            if (metaObj.has("TextFieldMinVal")) {
                                metaObj.remove("TextFieldMinVal");
                            }
                            if (metaObj.has("TextFieldMaxVal")) {
                                metaObj.remove("TextFieldMaxVal");
                            }
                        } else if (spnSelectType.getSelectedItemPosition() == typeNumberPos || spnSelectType.getSelectedItemPosition() == typeDecimalPos) {

                            // The order check runs only when both bounds are filled. For example,
                            // min 10 and max 5 compare as 10.0 > 5.0, so focus moves to min, a
                            // toast appears and the handler returns without saving. Text that
                            // Double.valueOf cannot parse throws into the catch below, so the
                            // dialog also stays open in that case.
                            if (edtTxtMin.getText().toString().trim().length() > 0 && edtTxtMax.getText().toString().trim().length() > 0) {
                                if (Double.valueOf(edtTxtMin.getText().toString()) > Double.valueOf(edtTxtMax.getText().toString())) {
                                    edtTxtMin.requestFocus();
                                    Utils.showToast(getActivity(), getContext().getResources().getString(R.string.minShouldBeMax));
                                    return;
                                }
                            }

                            // The type is stored as the spinner's display string, which
                            // getCurrSelectedPos later matches exactly when the dialog reopens.
                            metaObj.put("TextFieldType", spnSelectType.getSelectedItem().toString());
                            // Bounds are saved as raw strings, empty ones included, when only one
                            // or neither is given.
                            metaObj.put("TextFieldMinVal", edtTxtMin.getText().toString());
                            metaObj.put("TextFieldMaxVal", edtTxtMax.getText().toString());

                            if (metaObj.has("TextFieldSendNotification")) {
                                metaObj.remove("TextFieldSendNotification");
                            }
                        }

                        // These flags are written on every save whatever the type, overwriting any
                        // earlier values in the metadata.
                        metaObj.put("IsEditable", chk_is_editable.isChecked());
                        metaObj.put("IsAdminOnly", admin_view_check_box.isChecked());
                        metaObj.put("HideElement", chkHideThisElement.isChecked());
                        metaObj.put("LazyLoad", chkLazyLoad.isChecked());
                        metaObj.put("LoadsWidgets", chkLoadsWidgets.isChecked());
                        metaObj.put("ShowAsTextView", chkShowAsLabel.isChecked());

                        onEditTextAddedListener.onEditTextAdded(index, isEdit, label.getText().toString(), label.getText().toString(), placeholder.getText().toString(), required.isChecked(), metaObj.toString(), is_for_leader_board_check_box.isChecked(), attributes, defaultText.getText().toString());
                        // Dismissal happens only after the listener returns normally; an exception
                        // from building the JSON or from the listener is printed and leaves the
                        // dialog open.
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    labelLayout.setError(getContext().getResources().getString(R.string.labelIsRequired));
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Arguments are applied after the listeners are attached, so restoring the spinner
        // selection goes through the guarded callback above.
        Bundle args = getArguments();
        if (args != null) {
            index = args.getInt("index");
            id = args.getString("id");
            name = args.getString("name");
            hint = args.getString("hint");
            isRequired = args.getBoolean("required", false);
            useForLeadershipBoard = args.getBoolean("useForLeadershipBoard", false);
            isEdit = args.getBoolean("isEdit", false);
            metadata = args.getString("metadata");
            attributes = args.getString("attributes");
            defaultValue = args.getString("defaultValue");

            // Only the flags present in the metadata override the field defaults. A parse failure
            // or missing key is printed and leaves the remaining flags at the values they had
            // reached so far.
            if (metadata != null && !metadata.equals("null")) {
                try {
                    JSONObject metaObj = new JSONObject(metadata);
                    if (metaObj.has("IsEditable")) {
                        isEditable = metaObj.getBoolean("IsEditable");
                    }
                    if (metaObj.has("IsAdminOnly")) {
                        IsAdminOnly = metaObj.getBoolean("IsAdminOnly");
                    }

                    if (metaObj.has("TextFieldType")) {

                        int selectedSpinnerPos = getCurrSelectedPos(metaObj.getString("TextFieldType"));

                        // -1 means the stored type text is not among the current spinner entries.
                        // The spinner then stays at position 0 with the extras hidden, and saving
                        // from there removes the type keys.
                        if (selectedSpinnerPos != -1) {

                            layMinMaxSendNotification.setVisibility(View.VISIBLE);
                            // The spinner reports this selection later, during layout, so setting
                            // isFirstTime right after the call still makes that callback skip its
                            // reset of the min/max boxes.
                            spnSelectType.setSelection(selectedSpinnerPos);

                            isFirstTime = true;

                            // Whether the notification or the min/max panel is restored depends on
                            // the presence of the TextFieldSendNotification key, not on the
                            // restored position; the okay handler keeps the two key sets apart.
                            if (metaObj.has("TextFieldSendNotification")) {
                                laySendNotification.setVisibility(View.VISIBLE);
                                if (selectedSpinnerPos == typeEmailPos) {
                                    chkSendNotification.setText(getContext().getResources().getString(R.string.use_this_to_send_email));
                                } else if (selectedSpinnerPos == typeMobilePos) {
                                    chkSendNotification.setText(getContext().getResources().getString(R.string.use_this_to_send_sms));
                                }
                                layMinMax.setVisibility(View.GONE);
                                chkSendNotification.setChecked(metaObj.getBoolean("TextFieldSendNotification"));
                            } else {
                                laySendNotification.setVisibility(View.GONE);
                                layMinMax.setVisibility(View.VISIBLE);

                                // getString throws when a key is absent, so a number type saved
                                // without bounds lands in the catch and skips the flags read after
                                // this point.
                                edtTxtMin.setText(metaObj.getString("TextFieldMinVal"));
                                edtTxtMax.setText(metaObj.getString("TextFieldMaxVal"));
                            }
                        }
                    }
                    if (metaObj.has("HideElement")) {
                        hideElement = metaObj.getBoolean("HideElement");
                    }
                    if (metaObj.has("LazyLoad")) {
                        isLazyLoad = metaObj.getBoolean("LazyLoad");
                    }
                    if (metaObj.has("LoadsWidgets")) {
                        isLoadsWidget = metaObj.getBoolean("LoadsWidgets");
                    }

                    if (metaObj.has("ShowAsTextView")) {
                        showAsLabel = metaObj.getBoolean("ShowAsTextView");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The label box shows the stored tag (the "id" argument), which the okay handler returns
        // as both tag and label.
        label.setText(id);
        defaultText.setText(defaultValue);
        placeholder.setText(hint);
        required.setChecked(isRequired);
        // Each checkbox is set from its field, which is either the default or the value read from
        // metadata above.
        chk_is_editable.setChecked(isEditable);
        admin_view_check_box.setChecked(IsAdminOnly);
        is_for_leader_board_check_box.setChecked(useForLeadershipBoard);
        chkHideThisElement.setChecked(hideElement);
        chkLazyLoad.setChecked(isLazyLoad);
        chkLoadsWidgets.setChecked(isLoadsWidget);
        chkShowAsLabel.setChecked(showAsLabel);

        label.requestFocus();
        // Asks for the soft keyboard to be shown so the focused label box can be typed in straight
        // away.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }


    private void addDefaultTypes() {

        // Built from the typed-array resource each time the view is created, with entries in
        // resource order so the position constants line up.
        spinnerArray = new ArrayList<>();

        TypedArray elementTypeVal = getActivity().getResources().obtainTypedArray(R.array.form_text_element_type);

        for (int i = 0; i < elementTypeVal.length(); i++) {
            spinnerArray.add(elementTypeVal.getString(i));
        }
        // recycle releases the TypedArray once its strings have been copied into the list.
        elementTypeVal.recycle();
    }

    /**
     * Linear search by exact, case-sensitive string equality that returns the first matching
     * index, or -1 when nothing matches.
     */
    private int getCurrSelectedPos(String item){
        for (int j= 0; j< spinnerArray.size(); j++){

            if (spinnerArray.get(j).equals(item)){
                return j;
            }
        }
        return -1;
    }
}
