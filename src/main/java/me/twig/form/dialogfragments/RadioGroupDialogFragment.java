/*
 * Lets a user edit a single-choice form field. The caller builds the fragment with an index, edit
 * flag, id, options, default option and metadata JSON. onViewCreated turns these into a label,
 * five flag check boxes and a RadioGroup holding one RadioButton per option. Two nested alert
 * dialogs add an option, optionally marking it as the default, or remove one picked from a list,
 * and each keeps the group's views, buttonsArray and the buttons map in step. On OK the label and
 * options are checked, the check box states are merged into the metadata JSON, and the result goes
 * to the registered listener.
 */
package me.twig.form.dialogfragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.twig.twigme.R;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class RadioGroupDialogFragment extends DialogFragment {
    EditText label;
    RadioGroup radioGroup;
    Button addRadioButton,removeRadioButton;
    TextInputLayout labelLayout;
    LinearLayout linearLayout;
    Button okay,cancel;
    /**
     * Passed back to the listener unchanged; nothing else in this class reads or alters it.
     */
    int index;
    boolean isEdit;
    String name;
    String id;
    /**
     * Label of the option to preselect. It is set when an added option is marked default, cleared
     * when that option is removed, and handed to the listener, possibly still null.
     */
    String defaultOption;
    /**
     * Must be set through the setter before OK is pressed: a null listener makes the call throw,
     * the catch there prints it, and the dialog stays open.
     */
    private OnRadioGroupAddedListener onRadioGroupAddedListener;
    ArrayList<String> options;
    String metadata;
    String attributes;
    CheckBox chk_is_editable,admin_view_check_box;
    /**
     * Option labels in the same order as their buttons in radioGroup. This list, not the map, is
     * what the remove dialog shows and what OK hands to the listener.
     */
    ArrayList<String> buttonsArray=new ArrayList<>();
    /**
     * Keyed by label text, so adding a second option with the same label replaces the map entry
     * while buttonsArray keeps both; removal therefore goes by list position, which matches the
     * order of views in the group.
     */
    private final Map<String, RadioButton> buttons=new HashMap<>();
    /**
     * Defaults used when the metadata lacks a key or cannot be parsed; a flag is overwritten only
     * by a key that is present.
     */
    boolean isEditable=true;
    boolean IsAdminOnly=false;
    CheckBox chkHideThisElement,chkLazyLoad,chkLoadsWidgets;
    boolean hideElement=false;
    boolean isLazyLoad=false;
    boolean isLoadsWidget=false;
    public void setOnRadioGroupAddedListener(OnRadioGroupAddedListener onRadioGroupAddedListener) {
        this.onRadioGroupAddedListener = onRadioGroupAddedListener;
    }

    /**
     * Receives the edited field, with the label text passed as both id and name.
     */
    public interface OnRadioGroupAddedListener {
        void onRadioGroupAdded(int index, boolean isEdit, String id, String name, ArrayList<String> options, String defaultOption, String metadata, String attributes);
    }

    /**
     * Every argument goes into the arguments Bundle, so onViewCreated reads the values back from
     * there and they survive the framework recreating the fragment.
     */
    public static RadioGroupDialogFragment newInstance(int index, boolean isEdit, String id, String name, ArrayList<String> options, String defaultOption,String metadata,String attributes) {
        RadioGroupDialogFragment dialogFragment = new RadioGroupDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putString("id", id);
        bundle.putString("name", name);
        bundle.putStringArrayList("options", options);
        bundle.putString("defaultOption", defaultOption);
        bundle.putBoolean("isEdit", isEdit);
        bundle.putString("metadata",metadata);
        bundle.putString("attributes",attributes);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.form_radiogroup_attributes, container);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window is sized in onStart because the dialog window exists by then; this makes
            // the dialog span the screen width and wrap its content height.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        labelLayout = (TextInputLayout) view.findViewById(R.id.label_radio_group_layout);
        linearLayout = (LinearLayout) view.findViewById(R.id.layout_root);
        label = (EditText) view.findViewById(R.id.label_radio_group);
        label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        // The group is built in code and appended as the last child of layout_root, so it shows
        // below whatever the layout already holds.
        radioGroup = new RadioGroup(getActivity());
        chk_is_editable=(CheckBox) view.findViewById(R.id.editable_check_box);
        admin_view_check_box=(CheckBox) view.findViewById(R.id.admin_view_check_box);
        linearLayout.addView(radioGroup);
        chkHideThisElement=(CheckBox) view.findViewById(R.id.chkHideThisElement);
        chkLazyLoad=(CheckBox) view.findViewById(R.id.chkLazyLoad);
        chkLoadsWidgets=(CheckBox) view.findViewById(R.id.chkLoadsWidgets);
        Bundle bundle=getArguments();
        if(bundle!=null){
            index = bundle.getInt("index");
            id = bundle.getString("id");
            name = bundle.getString("name");
            options = bundle.getStringArrayList("options");
            defaultOption = bundle.getString("defaultOption");
            isEdit = bundle.getBoolean("isEdit", false);
            metadata = bundle.getString("metadata");
            attributes = bundle.getString("attributes");

            // The literal string "null" is treated like missing metadata. A parse error is printed
            // and leaves every flag not yet read at its default; e.g. if "IsAdminOnly" holds a
            // non-boolean, getBoolean throws and the three flags after it keep their defaults.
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
        chk_is_editable.setChecked(isEditable);
        admin_view_check_box.setChecked(IsAdminOnly);
        chkHideThisElement.setChecked(hideElement);
        chkLazyLoad.setChecked(isLazyLoad);
        chkLoadsWidgets.setChecked(isLoadsWidget);
        // The label shows the incoming id, not name; OK later sends this text back as both.
        label.setText(id);
        // Buttons are created in the order of options, so view i in the group matches entry i in
        // buttonsArray. With options [A, B] and defaultOption B, only the second button starts
        // checked.
        if(options!=null) {
            for (int i = 0; i < options.size(); i++) {
                RadioButton button = new RadioButton(getActivity());
                button.setText(options.get(i));
                // The button is added to the group before being checked, so the group tracks the
                // checked button and unchecks the others.
                radioGroup.addView(button);
                if(defaultOption!=null)
                    if(options.get(i).equals(defaultOption))
                        button.setChecked(true);
                buttonsArray.add(options.get(i));
                buttons.put(options.get(i), button);
            }
        }

        addRadioButton = (Button) view.findViewById(R.id.btn_add_radio_button);
        addRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a second, non-cancelable dialog that asks for the new option's label and
                // whether it becomes the default.
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View renameView = inflater.inflate(R.layout.form_options_attributes_dialog, null);
                AlertDialog.Builder renameDialog = new AlertDialog.Builder(getActivity());
                renameDialog.setView(renameView);
                final EditText title = (EditText) renameView.findViewById(R.id.title_edit_text);
                final CheckBox defaultValue=(CheckBox) renameView.findViewById(R.id.default_value);
                renameDialog.setCancelable(false)
                        .setTitle(getContext().getResources().getString(R.string.enterOptionLabel))
                        .setNegativeButton(getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // An empty label adds nothing. The text is not trimmed, so a label
                                // made only of spaces is still accepted.
                                if(title.getText().toString().length()>0) {
                                    RadioButton button = new RadioButton(getActivity());
                                    button.setText(title.getText().toString());
                                    radioGroup.addView(button);
                                    // Ticking the default box moves the group's selection to the
                                    // new button.
                                    button.setChecked(defaultValue.isChecked());
                                    buttonsArray.add(title.getText().toString());
                                    buttons.put(title.getText().toString(), button);
                                    // Only a ticked default box changes defaultOption; adding an
                                    // unticked option leaves an earlier default in place.
                                    if(defaultValue.isChecked())
                                        defaultOption=title.getText().toString();
                                }
                                // The keyboard is hidden whether or not an option was added.
                                Utils.hideKeyboard(getActivity());
                            }
                        });
                final AlertDialog renameAlert = renameDialog.create();
                // Requests the soft keyboard at once so the user can type the label without
                // tapping the field.
                renameAlert.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                renameAlert.show();
            }
        });


        removeRadioButton = (Button) view.findViewById(R.id.btn_remove_radio_button);
        removeRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getContext().getResources().getString(R.string.selectItemToBeRemoved));
                // The adapter is filled from buttonsArray in order, so the clicked position points
                // to the same option in the adapter, the list and the group.
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                        getActivity(), android.R.layout.select_dialog_singlechoice);
                for(String op : buttonsArray)
                    arrayAdapter.add(op);
                builder.setNegativeButton(getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String option = arrayAdapter.getItem(which);
                        // The view is removed by its position, which matches its index in
                        // buttonsArray and in the adapter.
                        radioGroup.removeViewAt(which);
                        buttonsArray.remove(which);
                        buttons.remove(option);
                        // The default is cleared with an exact match, the same way defaults are
                        // set.
                        if(defaultOption!=null)
                            if(defaultOption.equals(option))
                                defaultOption=null;
                    }
                });
                builder.show();
            }
        });

        okay = (Button) view.findViewById(R.id.okay);
        cancel = (Button) view.findViewById(R.id.cancel);

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both failures reuse the label's error slot: an all-whitespace label is rejected
                // first, then an empty option list.
                if (label.getText().toString().trim().length() <= 0) {
                    labelLayout.setError(getContext().getResources().getString(R.string.labelCanNotBeEmpty));
                } else if(buttonsArray.size()<=0){
                    labelLayout.setError(getContext().getResources().getString(R.string.atleastOneOption));
                }else {
                    try{
                        JSONObject metadataObject;
                        // Existing metadata is kept and only the five flag keys are overwritten.
                        // If it does not parse, the exception lands in the catch below, nothing is
                        // sent, and the dialog stays open.
                        if (metadata != null && metadata.trim().length() != 0 && !metadata.equals("null"))
                            metadataObject = new JSONObject(metadata);
                        else
                            metadataObject = new JSONObject();
                        metadataObject.put("IsEditable", chk_is_editable.isChecked());
                        metadataObject.put("IsAdminOnly", admin_view_check_box.isChecked());
                        metadataObject.put("HideElement",chkHideThisElement.isChecked());
                        metadataObject.put("LazyLoad", chkLazyLoad.isChecked());
                        metadataObject.put("LoadsWidgets",chkLoadsWidgets.isChecked());
                        // The label text is sent untrimmed as both id and name, along with the
                        // buttonsArray list itself and a defaultOption that may be null.
                        onRadioGroupAddedListener.onRadioGroupAdded(index, isEdit, label.getText().toString(), label.getText().toString(), buttonsArray,defaultOption,metadataObject.toString(),attributes);
                        dismiss();
                        dismiss();
                    }catch (Exception exe){
                        exe.printStackTrace();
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
        // The title and keyboard are set here, after the view exists, so the label has focus and
        // the keyboard is showing when the dialog opens.
        getDialog().setTitle(getContext().getResources().getString(R.string.enterRadioGroupDetails));
        label.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
