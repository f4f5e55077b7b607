/*
 * Shows a form-builder dialog for defining a dropdown field with a label, a list of option
 * strings, a default option and seven checkboxes. newInstance packs the field's current values
 * into the fragment arguments. onViewCreated reads them back, decodes six flags from the metadata
 * JSON, fills the checkboxes and the spinner, and wires the add, remove, okay and cancel buttons.
 * spinnerArray is the working option list that the add and remove handlers both change and that
 * okay hands to the listener, while defaultOption tracks the chosen default across those handlers.
 * setOnSpinnerAddedListener must be called before okay is pressed, because the okay handler calls
 * the listener without a null check; if it was never set, the call throws inside the try, the
 * exception is printed and the dialog stays open.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class SpinnerDialogFragment extends DialogFragment {

    EditText label;
    Button okay, cancel;
    CheckBox required, chk_is_editable, admin_view_check_box, is_tag_list_check_box;
    CheckBox chkHideThisElement, chkLazyLoad, chkLoadsWidgets;
    Spinner spinner;
    /**
     * Working option list; every adapter given to the spinner is built over this same list, and
     * the add and remove handlers change it in place.
     */
    ArrayList<String> spinnerArray = new ArrayList<String>();
    /**
     * Option list read from the arguments and only copied into spinnerArray, so edits here never
     * reach it; it is null when none was supplied.
     */
    ArrayList<String> options = new ArrayList<String>();
    ArrayAdapter<String> spinnerArrayAdapter;
    /**
     * Returned unchanged to the listener, as is isEdit, so the caller can tell which field was
     * edited.
     */
    int index;
    boolean isRequired;
    /**
     * Defaults used when metadata is absent, is the literal "null", lacks a key or fails to parse:
     * editable is on, every other flag is off.
     */
    boolean isEdit, isEditable = true, IsAdminOnly = false, isTagList = false,
            hideElement = false, isLazyLoad = false, isLoadsWidget = false;
    /**
     * metadata holds the raw JSON string from the arguments; it sets the initial checkbox states
     * and is the base object that okay adds its keys to.
     */
    String id, name, defaultOption, metadata, attributes;
    Button addSpinnerOption, removeSpinnerOption;
    LinearLayout linearLayout;
    TextInputLayout labelLayout;
    private OnSpinnerAddedListener onSpinnerAddedListener;

    /**
     * Stores each parameter under its own Bundle key, and onViewCreated reads them back with the
     * same literal keys, so renaming a key means changing both places.
     */
    public static SpinnerDialogFragment newInstance(int index, boolean isEdit, String id, String name, ArrayList<String> options,
                                                    String defaultOption, String metadata, boolean required, String attributes) {
        SpinnerDialogFragment f = new SpinnerDialogFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("id", id);
        args.putString("name", name);
        args.putStringArrayList("options", options);
        args.putString("defaultOption", defaultOption);
        args.putBoolean("isEdit", isEdit);
        args.putString("metadata", metadata);
        args.putString("attributes", attributes);
        args.putBoolean("required", required);
        f.setArguments(args);

        return f;
    }

    public void setOnSpinnerAddedListener(OnSpinnerAddedListener onSpinnerAddedListener) {
        this.onSpinnerAddedListener = onSpinnerAddedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_spinner_attributes, container);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, so the window is widened
        // to full width only when one exists; height still wraps the content.
        Dialog f = getDialog();
        if (f != null) {
            f.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        labelLayout = (TextInputLayout) view.findViewById(R.id.label_spinner_layout);
        required = (CheckBox) view.findViewById(R.id.required_check_box);
        chk_is_editable = (CheckBox) view.findViewById(R.id.editable_check_box);
        admin_view_check_box = (CheckBox) view.findViewById(R.id.admin_view_check_box);
        chkHideThisElement = (CheckBox) view.findViewById(R.id.chkHideThisElement);
        chkLazyLoad = (CheckBox) view.findViewById(R.id.chkLazyLoad);
        chkLoadsWidgets = (CheckBox) view.findViewById(R.id.chkLoadsWidgets);
        is_tag_list_check_box = (CheckBox) view.findViewById(R.id.is_tag_list_check_box);

        linearLayout = (LinearLayout) view.findViewById(R.id.layout_root);

        label = (EditText) view.findViewById(R.id.label_spinner);
        label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        label.setSingleLine(false);
        label.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        // The spinner is created in code and appended as the last child of layout_root rather than
        // declared in the layout.
        spinner = new Spinner(getActivity());

        linearLayout.addView(spinner);

        Bundle args = getArguments();
        if (args != null) {
            index = args.getInt("index");
            id = args.getString("id");
            name = args.getString("name");
            isRequired = args.getBoolean("required", false);
            options = args.getStringArrayList("options");
            defaultOption = args.getString("defaultOption");
            isEdit = args.getBoolean("isEdit", false);
            metadata = args.getString("metadata");
            attributes = args.getString("attributes");

            // The literal string "null" counts as no metadata. On a parse error or a non-boolean
            // value the exception is printed, flags read before the failure keep their new values
            // and later ones keep their defaults.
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
                    if (metaObj.has("ContainsTag"))
                        isTagList = metaObj.getBoolean("ContainsTag");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        required.setChecked(isRequired);
        chk_is_editable.setChecked(isEditable);
        admin_view_check_box.setChecked(IsAdminOnly);
        chkHideThisElement.setChecked(hideElement);
        chkLazyLoad.setChecked(isLazyLoad);
        chkLoadsWidgets.setChecked(isLoadsWidget);
        is_tag_list_check_box.setChecked(isTagList);


        // The label shows id; name is read but never shown, and okay returns the label text as
        // both id and name.
        label.setText(id);

        // With no options the spinner gets no adapter and spinnerArray starts empty, so okay
        // rejects the dialog until an option is added.
        if (options != null) {
            Log.e("TwigMe", "Options not NULL" + options);

            for (int i = 0; i < options.size(); i++) {
                spinnerArray.add(options.get(i));
            }

            spinnerArrayAdapter = new ArrayAdapter<String>
                    (getActivity(), R.layout.form_list_rows_dropdown, R.id.multiline_spinner_text_view, spinnerArray);

            spinner.setAdapter(spinnerArrayAdapter);

            if (defaultOption != null) {
                // getPosition matches with equals and returns the first equal entry, so with
                // duplicate texts the earliest one is selected.
                int position = spinnerArrayAdapter.getPosition(defaultOption);
                spinner.setSelection(position);
            }
        }

        // Empty listener: picking an item in the spinner does not change defaultOption. Only the
        // add dialog's default checkbox and the removal of the default option change it.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        addSpinnerOption = (Button) view.findViewById(R.id.btn_add_radio_button);

        addSpinnerOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a second dialog asking for the option text and whether it becomes the
                // default.
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                final View promptsView = inflater.inflate(R.layout.form_options_attributes_dialog, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setView(promptsView);

                final EditText title = (EditText) promptsView.findViewById(R.id.title_edit_text);
                final CheckBox defaultValue = (CheckBox) promptsView.findViewById(R.id.default_value);

                // Not cancelable, so back or an outside tap cannot close it; only its two buttons
                // can.
                alertDialogBuilder
                        .setCancelable(false)
                        .setTitle(getContext().getResources().getString(R.string.enterOptionLabel))
                        .setNegativeButton(getContext().getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })

                        .setPositiveButton(getContext().getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Empty text adds nothing. The text is not trimmed, so
                                        // whitespace-only text is added, and duplicates are
                                        // allowed.
                                        if (title.getText().toString().length() > 0) {
                                            spinnerArray.add(title.getText().toString());

                                            // A fresh adapter over the same spinnerArray replaces
                                            // the current one, using the platform dropdown row
                                            // instead of the custom row layout from the initial
                                            // setup.
                                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                                                    android.R.layout.simple_spinner_dropdown_item,
                                                    spinnerArray);
                                            spinner.setAdapter(adapter);

                                            // Example: with ["A","B"] and a new default "A", the
                                            // list becomes ["A","B","A"] and getPosition selects
                                            // index 0, the first equal entry.
                                            if (defaultValue.isChecked()) {
                                                defaultOption = title.getText().toString();
                                                int position = adapter.getPosition(title.getText().toString());
                                                spinner.setSelection(position);
                                            }
                                        }

                                        // The keyboard is hidden whether or not an option was
                                        // added.
                                        Utils.hideKeyboard(getActivity());
                                    }
                                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                // show it
                alertDialog.show();
            }
        });

        removeSpinnerOption = (Button) view.findViewById(R.id.btn_remove_radio_button);

        removeSpinnerOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(getContext().getResources().getString(R.string.selectItemToBeRemoved));

                // Lists a snapshot of spinnerArray in single-choice rows; tapping an entry removes
                // it at once, with no confirm step.
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.select_dialog_singlechoice);

                for (String option : spinnerArray) {
                    arrayAdapter.add(option);
                }

                builder.setNegativeButton(getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // remove(Object) deletes the first equal entry. With ["A","B","A"],
                        // tapping the third row removes index 0, leaving ["B","A"], which holds
                        // the same texts as removing index 2 would.
                        String option = arrayAdapter.getItem(which);
                        spinnerArray.remove(option);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_spinner_dropdown_item,
                                spinnerArray);

                        // The adapter is rebuilt over the shortened list, and no selection is set
                        // afterwards.
                        spinner.setAdapter(adapter);

                        // The default is cleared only when it exactly matches the removed option.
                        if (defaultOption != null) {
                            if (defaultOption.equals(option))
                                defaultOption = null;
                        }
                    }
                });

                builder.show();

            }
        });

        okay = (Button) view.findViewById(R.id.okay);
        cancel = (Button) view.findViewById(R.id.cancel);

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is checked first, after trimming, then the option count. Both errors
                // show on the label layout, and the dialog stays open either way.
                if (label.getText().toString().trim().length() <= 0)
                    labelLayout.setError(getContext().getResources().getString(R.string.labelCanNotBeEmpty));
                else if (spinnerArray.size() <= 0) {
                    labelLayout.setError(getContext().getResources().getString(R.string.atleastOneOption));
                } else {
                    try {
                        JSONObject metaObj;
                        // Existing metadata is used as the base, so keys this dialog does not edit
                        // survive. The literal "null" starts from an empty object. Any other
                        // non-empty string that is not JSON throws here, the exception is only
                        // printed, and the dialog stays open with no callback.
                        if (metadata != null && metadata.trim().length() != 0 && !metadata.equals("null"))
                            metaObj = new JSONObject(metadata);
                        else
                            metaObj = new JSONObject();

                        // These six keys overwrite whatever the base object held for them, and any
                        // other keys pass through unchanged.
                        metaObj.put("IsEditable", chk_is_editable.isChecked());
                        metaObj.put("IsAdminOnly", admin_view_check_box.isChecked());
                        metaObj.put("HideElement", chkHideThisElement.isChecked());
                        metaObj.put("LazyLoad", chkLazyLoad.isChecked());
                        metaObj.put("LoadsWidgets", chkLoadsWidgets.isChecked());
                        metaObj.put("ContainsTag", is_tag_list_check_box.isChecked());

                        // The listener receives the same spinnerArray object, not a copy, and
                        // defaultOption, which may be null.
                        onSpinnerAddedListener.onSpinnerAdded(index, isEdit, label.getText().toString(), label.getText().toString(),
                                spinnerArray, defaultOption, metaObj.toString(), required.isChecked(), attributes);
                        // Dismissal happens only if the listener returns without throwing; an
                        // exception is caught below and printed, and the dialog stays open.
                        SpinnerDialogFragment.this.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpinnerDialogFragment.this.dismiss();
            }
        });

        // The dialog title is set here, and focus goes to the label with the keyboard requested
        // visible, so typing can start at once.
        getDialog().setTitle(getContext().getResources().getString(R.string.enterListDetails));
        label.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }


    /**
     * Receives the finished field; metadata is a JSON string and selected is the default option or
     * null.
     */
    public interface OnSpinnerAddedListener {
        void onSpinnerAdded(int index, boolean isEdit, String id, String name, ArrayList<String> options, String selected, String metadata, boolean required, String Attributes);
    }

}
