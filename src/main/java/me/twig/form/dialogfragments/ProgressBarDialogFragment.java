/*
 * Shows a dialog for adding or editing a progress-bar element defined by a label, minimum, maximum
 * and step, plus required, editable, admin-only, hide and leaderboard checkboxes. newInstance
 * stores the inputs as fragment arguments. onViewCreated binds the views, attaches the button
 * handlers and fills the fields from the arguments and the metadata JSON. On okay, the label must
 * be non-blank and the step must fit at least twice into the maximum. Then min, max, step and the
 * flags are written into the metadata and passed, with the required and leaderboard flags, to the
 * listener, and the dialog closes.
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
import android.widget.RelativeLayout;
import android.widget.Spinner;

import me.twig.twigme.R;
import me.twig.twigme.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressBarDialogFragment extends DialogFragment {
    EditText label, edtTxtMax, edtTxtMin, edtTxtStep;
    TextInputLayout labelLayout;
    Button okay;
    Button cancel;
    CheckBox required, is_for_leader_board_check_box, chkShowAsProgress, chk_is_editable, admin_view_check_box, chkSendNotification, chkHideThisElement;
    /**
     * isEditable starts true, so its box is checked when metadata lacks IsEditable; the other two
     * flags start false.
     */
    boolean isEditable = true, IsAdminOnly = false, hideElement = false;
    String id;
    /**
     * Both travel as separate arguments and listener parameters rather than inside the metadata
     * JSON.
     */
    boolean isRequired, useForLeadershipBoard;
    private OnProgressBarAddedListener onProgressBarAddedListener;
    String name;
    RelativeLayout layMinMaxSendNotification;
    Spinner spnSelectType;
    String attributes;
    String metadata;
    int index;
    boolean isEdit;


    public void setOnProgressBarAddedListener(OnProgressBarAddedListener onHeaderAddedListener) {

        this.onProgressBarAddedListener = onHeaderAddedListener;
    }

    public interface OnProgressBarAddedListener {
        /**
         * The label text is passed as both chkID and label; metadata carries the range, step and
         * flags as a JSON string.
         */
        void onProgressBarAdded(int articleindex, boolean isEdit, String chkID, String label, boolean required, String metadata, boolean useForLeadershipBoard, String attributes);
    }

    public static ProgressBarDialogFragment newInstance(int index, boolean isEdit, String id, String label, boolean required, String metadata, boolean useForLeadershipBoard, String attributes) {
        ProgressBarDialogFragment f = new ProgressBarDialogFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putBoolean("isEdit", isEdit);
        args.putString("id", id);
        args.putString("name", label);
        args.putBoolean("required", required);

        args.putString("metadata", metadata);
        args.putString("attributes", attributes);
        args.putBoolean("useForLeadershipBoard", useForLeadershipBoard);

        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_progressbar_attributes, container);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Applied once the dialog window exists: full screen width, height wrapping the
            // content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        labelLayout = view.findViewById(R.id.label_edit_text_layout);
        label = view.findViewById(R.id.label_edit_text);
        label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        required = view.findViewById(R.id.required_check_box);
        chk_is_editable = view.findViewById(R.id.editable_check_box);
        admin_view_check_box = view.findViewById(R.id.admin_view_check_box);
        is_for_leader_board_check_box = view.findViewById(R.id.is_for_leader_board_check_box);
        edtTxtMin = view.findViewById(R.id.edtTxtMin);
        edtTxtMax = view.findViewById(R.id.edtTxtMax);
        edtTxtStep = view.findViewById(R.id.edtTxtStep);
        chkHideThisElement = view.findViewById(R.id.chkHideThisElement);
        okay = view.findViewById(R.id.okay);
        cancel = view.findViewById(R.id.cancel);

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only text shows the error on the input layout and keeps the
                // dialog open.
                if (label.getText().toString().trim().length() <= 0) {
                    labelLayout.setError(getContext().getResources().getString(R.string.labelIsRequired));
                } else {
                    try {
                        JSONObject jsonObject = null;
                        // The literal "null" is not filtered here. It and any malformed text fail
                        // to parse and fall back to an empty object, so saving goes on instead of
                        // stopping.
                        if (metadata != null && metadata.trim().length() != 0) {
                            try {
                                jsonObject = new JSONObject(metadata);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                jsonObject = new JSONObject();
                            }
                        } else {
                            jsonObject = new JSONObject();
                        }
                        // A blank step box skips the check below and keeps this default of 1.
                        double step = 1;
                        if (edtTxtStep.getText().toString().trim().length() != 0) {
                            try {
                                step = Double.valueOf(edtTxtStep.getText().toString().trim());
                                // The maximum must be at least twice the step, so the bar has at
                                // least two steps. For example, max 10 with step 6 gives 1.67, so
                                // the toast is shown and saving stops. A blank max is checked as
                                // 100, the value saved for it. A non-numeric max or step throws
                                // here, and the toast is shown and saving stops.
                                String maxText = edtTxtMax.getText().toString().trim();
                                if (Double.valueOf(maxText.length() > 0 ? maxText : "100") / step < 2) {
                                    Utils.showToast(getActivity(), getContext().getResources().getString(R.string.stepHalfThanMax));
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.showToast(getActivity(), getContext().getResources().getString(R.string.stepHalfThanMax));
                                return;
                            }
                        }
                        // Min and max are stored as the trimmed text, or "0" and "100" when blank,
                        // matching the defaults shown when editing.
                        jsonObject.put("TextFieldMinVal", edtTxtMin.getText().toString().trim().length() > 0 ? edtTxtMin.getText().toString().trim() : "0");
                        jsonObject.put("TextFieldMaxVal", edtTxtMax.getText().toString().trim().length() > 0 ? edtTxtMax.getText().toString().trim() : "100");
                        // ShowAsProgress and TextFieldType are fixed values, and LazyLoad and
                        // LoadsWidgets are always written as false, since this dialog binds no
                        // boxes for them.
                        jsonObject.put("ShowAsProgress", true);
                        jsonObject.put("TextFieldType", "Number");
                        // A step of 0 passes the check above, because max divided by zero is
                        // infinite, and is saved as 1. A negative step with a positive max gives a
                        // negative ratio and is stopped earlier by the toast.
                        jsonObject.put("ProgressStep", step > 0 ? step : 1);
                        jsonObject.put("IsEditable", chk_is_editable.isChecked());
                        jsonObject.put("IsAdminOnly", admin_view_check_box.isChecked());
                        jsonObject.put("HideElement", chkHideThisElement.isChecked());
                        jsonObject.put("LazyLoad", false);
                        jsonObject.put("LoadsWidgets", false);

                        // The leaderboard flag comes from its checkbox and is passed apart from
                        // the metadata. dismiss runs only after the listener returns; if it
                        // throws, the outer catch prints the error and the dialog stays open.
                        onProgressBarAddedListener.onProgressBarAdded(index, isEdit, label.getText().toString(), label.getText().toString(), required.isChecked(), jsonObject.toString(), is_for_leader_board_check_box.isChecked(), attributes);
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
            // Missing keys fall back to 0, null or false.
            index = bundle.getInt("index");
            id = bundle.getString("id");
            name = bundle.getString("name");
            isRequired = bundle.getBoolean("required", false);
            useForLeadershipBoard = bundle.getBoolean("useForLeadershipBoard", false);
            isEdit = bundle.getBoolean("isEdit", false);
            metadata = bundle.getString("metadata");
            attributes = bundle.getString("attributes");
            // Blank metadata is not filtered here, so the parser throws and the checkboxes keep
            // their field defaults.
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

                    // These run only when the metadata parses, so without metadata the min and max
                    // boxes keep what the layout gives them; a parsed object lacking the keys
                    // shows 0 and 100.
                    edtTxtMin.setText(jsonObject.has("TextFieldMinVal") ? jsonObject.getString("TextFieldMinVal") : "0");
                    edtTxtMax.setText(jsonObject.has("TextFieldMaxVal") ? jsonObject.getString("TextFieldMaxVal") : "100");

                    // Without ProgressStep the step box is left as the layout sets it, and an okay
                    // with that box blank saves 1.
                    if (jsonObject.has("ProgressStep")) {
                        // A fractional step is shown as it is, so 2.5 shows as 2.5, and a step that
                        // cannot be read shows as 1.
                        double progressStep = 1;
                        try {
                            progressStep = jsonObject.getDouble("ProgressStep");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Whole values drop the decimal part, so 5.0 shows as 5; the infinity test
                        // sends an infinite value to String.valueOf instead of the cast to long.
                        edtTxtStep.setText(progressStep == Math.floor(progressStep) && !Double.isInfinite(progressStep) ? String.valueOf((long) progressStep) : String.valueOf(progressStep));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        // The label box starts with the id argument; a null id leaves it empty.
        label.setText(id);
        required.setChecked(isRequired);
        chk_is_editable.setChecked(isEditable);
        admin_view_check_box.setChecked(IsAdminOnly);
        is_for_leader_board_check_box.setChecked(useForLeadershipBoard);
        chkHideThisElement.setChecked(hideElement);
        // Show soft keyboard automatically
        label.requestFocus();
        // Set after requestFocus so the keyboard opens on the label field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

}
