/*
 * Spinner whose only adapter row is the comma-joined text of the chosen items; tapping it opens a
 * dialog over the same items. The items array and the parallel selection flags are replaced
 * together in setItems and changed by setSelection or the dialog's click handlers, and each change
 * ends in showSelection, which rewrites the adapter row. Closing the dialog in either mode sends
 * the chosen indices and strings to the listener, if one is set.
 */
package me.twig.twigme.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner that opens a dialog of its items, with check boxes when it allows several choices and
 * radio buttons otherwise, and shows the chosen items joined by commas. Item 0 is the placeholder
 * ("Please select"): it stands chosen while nothing else is.
 */
public class MultiSelectionSpinner extends Spinner {

    private boolean multiple;
    /**
     * items and selection keep the same length, since setItems sets both together; selection[i]
     * says whether items[i] is chosen.
     */
    private String[] items = new String[0];
    private boolean[] selection = new boolean[0];
    private ArrayAdapter<String> simpleAdapter;
    private OnMultipleItemsSelectedListener listener;

    public interface OnMultipleItemsSelectedListener {
        void selectedIndices(List<Integer> indices);

        void selectedStrings(List<String> strings);
    }

    public MultiSelectionSpinner(Context context, boolean multiple) {
        super(context);
        this.multiple = multiple;
        simpleAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        // The adapter only ever holds one entry, the text built by getSelectedItemsAsString, so
        // the spinner's view shows the current choice.
        super.setAdapter(simpleAdapter);
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> items) {
        this.items = items.toArray(new String[items.size()]);
        // A new list drops every earlier choice and chooses the placeholder; with an empty list
        // nothing is chosen.
        selection = new boolean[this.items.length];
        if (selection.length > 0) {
            selection[0] = true;
        }
        showSelection();
    }

    /**
     * Chooses the one item at index, dropping every other choice.
     */
    @Override
    public void setSelection(int index) {
        // An index outside the items is ignored, leaving the choice as it was.
        if (index < 0 || index >= selection.length) {
            return;
        }
        for (int i = 0; i < selection.length; i++) {
            selection[i] = i == index;
        }
        showSelection();
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (multiple) {
            // The dialog is given the selection array itself as its checked state, and the handler
            // below writes to it while keeping the placeholder rule: e.g. with Please select, S,
            // M, checking S gives S alone, checking M then gives S,M, and unchecking both brings
            // back Please select.
            builder.setMultiChoiceItems(items, selection, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    selection[which] = isChecked;
                    if (which == 0 && isChecked) {
                        setSelection(0);
                    } else if (isChecked) {
                        selection[0] = false;
                    } else if (getSelectedIndices().isEmpty()) {
                        selection[0] = true;
                    }
                    // The handler can change flags other than the one clicked, so every row's
                    // check mark is set again from the array to match.
                    for (int i = 0; i < selection.length; i++) {
                        ((AlertDialog) dialog).getListView().setItemChecked(i, selection[i]);
                    }
                    showSelection();
                }
            });
            // The null listener just closes the dialog; the choice is already kept as each box is
            // clicked.
            builder.setPositiveButton(android.R.string.ok, null);
        } else {
            // Starts on the first chosen index, or the placeholder when nothing is chosen; a tap
            // chooses that one item and closes the dialog.
            builder.setSingleChoiceItems(items, getSelectedIndices().isEmpty() ? 0 : getSelectedIndices().get(0), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setSelection(which);
                    dialog.dismiss();
                }
            });
        }
        // Runs on each close, however the dialog closes, so the listener hears the final choice
        // once per opening.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.selectedIndices(getSelectedIndices());
                    listener.selectedStrings(getSelectedStrings());
                }
            }
        });
        builder.show();
        return true;
    }

    /**
     * Chosen indices in ascending order, used for the listener and by getSelectedStrings.
     */
    private List<Integer> getSelectedIndices() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i]) {
                indices.add(i);
            }
        }
        return indices;
    }

    private List<String> getSelectedStrings() {
        List<String> strings = new ArrayList<>();
        for (int i : getSelectedIndices()) {
            strings.add(items[i]);
        }
        return strings;
    }

    /**
     * The chosen items joined by ",", e.g. "S,M"; the placeholder when nothing else is chosen.
     */
    public String getSelectedItemsAsString() {
        StringBuilder sb = new StringBuilder();
        for (String s : getSelectedStrings()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    private void showSelection() {
        simpleAdapter.clear();
        simpleAdapter.add(getSelectedItemsAsString());
    }
}
