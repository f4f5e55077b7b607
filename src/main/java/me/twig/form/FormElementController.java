package me.twig.form;

import android.content.Context;
import android.view.View;

/**
 * Base of every form element: its name in the model, its label, whether it must be filled, the
 * type details the form JSON carries, and a view built on first use.
 */
public abstract class FormElementController {
    private final Context context;
    private final String name;
    private final String label;
    private final boolean required;
    private final String metaData;
    private String dataType;
    private String metaId;
    private String valueType;
    private FormValueModel model;
    private View view;

    protected FormElementController(Context context, String name, String label, boolean required, String metaData) {
        this.context = context;
        this.name = name;
        this.label = label;
        this.required = required;
        this.metaData = metaData;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public boolean isRequired() {
        return required;
    }

    public String getMetaData() {
        return metaData;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getMetaId() {
        return metaId;
    }

    public void setMetaId(String metaId) {
        this.metaId = metaId;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    /**
     * The store of the form this element belongs to; set when its section joins the form.
     */
    public FormValueModel getModel() {
        return model;
    }

    public void setModel(FormValueModel model) {
        this.model = model;
    }

    public View getView() {
        if (view == null) {
            view = createView();
        }
        return view;
    }

    public boolean isViewCreated() {
        return view != null;
    }

    /**
     * Whether the model holds a value for this element: anything but null or blank text.
     */
    public boolean hasValue() {
        Object value = getModel().getValue(getName());
        return value != null && value.toString().trim().length() > 0;
    }

    protected abstract View createView();

    /**
     * Brings the view in line with the model value.
     */
    public abstract void refresh();

    /**
     * Shows the message at the field, or clears it when null.
     */
    public abstract void setError(String message);
}
