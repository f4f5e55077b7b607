/*
 * Shows a dialog for adding or editing a label whose text is typed in a rich-text editor.
 * newInstance packs the position, edit flag, id, text, metadata and attributes into the fragment
 * arguments. onViewCreated binds the views, connects the editor to its toolbar through an
 * RTManager, then reads those arguments back to fill the editor and four checkboxes. Pressing okay
 * merges the checkbox states into the metadata JSON and passes the editor's HTML to the listener
 * set with setOnLabelAddedListener, which must be set before okay is pressed.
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

import me.twig.rte.rteditor.RTEditText;
import me.twig.rte.rteditor.RTManager;
import me.twig.rte.rteditor.RTToolbar;
import me.twig.rte.rteditor.api.RTApi;
import me.twig.rte.rteditor.api.RTMediaFactoryImpl;
import me.twig.rte.rteditor.api.RTProxyImpl;
import me.twig.rte.rteditor.api.format.RTFormat;
import me.twig.twigme.R;

import org.json.JSONObject;

public class LabelDialogFragment extends DialogFragment {

    RTEditText label;
    TextInputLayout labelLayout;
    Button okay;
    Button cancel;
    CheckBox admin_view_check_box, chkHideThisElement, chkLazyLoad, chkLoadsWidgets;
    /**
     * Defaults used when metadata is missing, cannot be parsed or lacks a key; onViewCreated may
     * overwrite them from the metadata and then copies them into the checkboxes.
     */
    boolean IsAdminOnly = false, hideElement = false, isLazyLoad = false, isLoadsWidget = false, showAsLabel = false;
    String id;
    private OnLabelAddedListener onLabelAddedListener;
    private RTManager mRTManager;
    private RTToolbar rtToolbar;

    /**
     * Set from the arguments in onViewCreated after the click handlers are attached; the okay
     * handler reads metadata, index, isEdit and attributes only when clicked, by which time they
     * hold the argument values.
     */
    String name;
    String attributes;
    String metadata;
    String hint;
    int index;
    boolean isEdit;


    /**
     * Keeps a single receiver for the okay result; if none is set, the okay handler throws inside
     * its try block, the exception is printed and the dialog stays open.
     */
    public void setOnLabelAddedListener(OnLabelAddedListener onHeaderAddedListener) {

        this.onLabelAddedListener = onHeaderAddedListener;
    }

    public interface OnLabelAddedListener {
        /**
         * Called once for each accepted okay; the editor text, as HTML, is passed as both chkID
         * and label, and metadata is the merged JSON as a string.
         */
        void onLabelAdded(int articleIndex, boolean isEdit, String chkID, String label, String metadata, String attributes);
    }

    /**
     * The keys written here must match the ones read back in onViewCreated; keeping the values in
     * the arguments lets them survive the fragment being recreated.
     */
    public static LabelDialogFragment newInstance(int index, boolean isEdit, String id, String label, String metadata, String attributes) {
        LabelDialogFragment f = new LabelDialogFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putBoolean("isEdit", isEdit);
        args.putString("id", id);
        args.putString("name", label);
        args.putString("metadata", metadata);
        args.putString("attributes", attributes);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built, which happens after onCreate; it removes
        // the title bar and applies the light theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeLight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_text_view_attributes, container);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists only once the dialog is created, so the size is set here. getDialog
        // returns null when the fragment is not shown as a dialog. Width fills the screen and
        // height wraps the content.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        labelLayout = view.findViewById(R.id.label_edit_text_layout);
        label = view.findViewById(R.id.label_edit_text);
        // Multi-line input with no enter action makes the enter key insert line breaks instead of
        // submitting.
        label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        admin_view_check_box = view.findViewById(R.id.admin_view_check_box);
        chkLazyLoad = view.findViewById(R.id.chkLazyLoad);
        chkLoadsWidgets = view.findViewById(R.id.chkLoadsWidgets);
        chkHideThisElement = view.findViewById(R.id.chkHideThisElement);
        RTProxyImpl rtApiProvider = new RTProxyImpl(getActivity());
        RTMediaFactoryImpl mMediaFactory = new RTMediaFactoryImpl(getContext(), true);
        RTApi mRTApi = new RTApi(getContext(), rtApiProvider, mMediaFactory);
        mRTManager = new RTManager(mRTApi, savedInstanceState);
        // get the toolbar view
        ViewGroup toolbarContainer = (ViewGroup) view.findViewById(R.id.rte_toolbar_container_twig);
        rtToolbar = (RTToolbar) view.findViewById(R.id.rte_toolbar);
        // The toolbar is registered only when the layout contains it; the editor is registered
        // either way.
        if (rtToolbar != null) {
            mRTManager.registerToolbar(toolbarContainer, rtToolbar);
        }
        mRTManager.registerEditor(label, true);
        okay = view.findViewById(R.id.okay);
        cancel = view.findViewById(R.id.cancel);

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only text counts as empty: the error shows on the input layout and
                // the dialog stays open.
                if (label.getText().toString().trim().length() <= 0) {
                    labelLayout.setError(getContext().getResources().getString(R.string.labelIsRequired));
                } else {
                    try {
                        JSONObject jsonObject = null;
                        // Existing metadata is kept and only the four flag keys are overwritten,
                        // so other keys such as ShowAsTextView pass through unchanged. Null, blank
                        // or the literal "null" start a fresh object. Malformed metadata makes the
                        // constructor throw, and the catch below prints it without dismissing.
                        if (metadata != null && metadata.trim().length() != 0 && !metadata.equals("null")) {
                            jsonObject = new JSONObject(metadata);
                        } else {
                            jsonObject = new JSONObject();
                        }
                        jsonObject.put("IsAdminOnly", admin_view_check_box.isChecked());
                        jsonObject.put("HideElement", chkHideThisElement.isChecked());
                        jsonObject.put("LazyLoad", chkLazyLoad.isChecked());
                        jsonObject.put("LoadsWidgets", chkLoadsWidgets.isChecked());

                        onLabelAddedListener.onLabelAdded(index, isEdit, label.getText(RTFormat.HTML).toString(), label.getText(RTFormat.HTML).toString(), jsonObject.toString(), attributes);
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
            isEdit = bundle.getBoolean("isEdit", false);
            metadata = bundle.getString("metadata");
            attributes = bundle.getString("attributes");
            // Only the literal "null" is skipped here; an empty string reaches the parser, which
            // throws, and the catch keeps the defaults. Each flag changes only when its key is
            // present, so {"LazyLoad":true} checks that one box and leaves the others unchecked.
            if (metadata != null && !metadata.equals("null")) {
                try {
                    JSONObject jsonObject = new JSONObject(metadata);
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
                    if (jsonObject.has("ShowAsTextView")) {
                        showAsLabel = jsonObject.getBoolean("ShowAsTextView");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        // The editor is filled from the name argument, which is the label text passed to
        // newInstance.
        label.setRichTextEditing(true,name);
        admin_view_check_box.setChecked(IsAdminOnly);
        chkHideThisElement.setChecked(hideElement);
        chkLazyLoad.setChecked(isLazyLoad);
        chkLoadsWidgets.setChecked(isLoadsWidget);
        // Show soft keyboard automatically
        label.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

}
