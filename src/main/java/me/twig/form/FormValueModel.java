package me.twig.form;

import java.util.HashMap;

/**
 * The values a user enters in a form, kept by element name. A change of value is passed to the
 * listener (the FormController), which refreshes the element's view.
 */
public class FormValueModel {

    public interface OnValueChangeListener {
        void onValueChanged(String name);
    }

    private final HashMap<String, Object> values = new HashMap<>();
    private OnValueChangeListener onValueChangeListener;

    public Object getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, Object value) {
        Object oldValue = values.put(name, value);
        boolean changed = (oldValue == null) ? value != null : !oldValue.equals(value);
        if (changed && onValueChangeListener != null) {
            onValueChangeListener.onValueChanged(name);
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }
}
