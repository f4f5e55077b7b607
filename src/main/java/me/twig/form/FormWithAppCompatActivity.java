package me.twig.form;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.Spinner;

import me.twig.form.controllers.FormSectionController;
import me.twig.twigme.R;

/**
 * A screen that shows a form: a subclass adds its sections and elements in initForm() and calls
 * recreateViews() to show them; the values entered are read from getModel().
 */
public abstract class FormWithAppCompatActivity extends AppCompatActivity {
    protected Activity thisActivity;
    protected LinearLayout lay_context;
    protected Spinner spinner_context;
    private LinearLayout containerView;
    private FormValueModel model;
    private FormController formController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_activity);
        thisActivity = this;
        lay_context = (LinearLayout) findViewById(R.id.lay_context);
        spinner_context = (Spinner) findViewById(R.id.spinner_context);
        containerView = (LinearLayout) findViewById(R.id.form_elements_container);

        model = new FormValueModel();
        formController = new FormController(this, model);
        initForm();
        recreateViews();
    }

    protected abstract void initForm();

    public FormController getFormController() {
        return formController;
    }

    public FormValueModel getModel() {
        return model;
    }

    /**
     * Lays out every section's title and its elements' views again, in order.
     */
    protected void recreateViews() {
        containerView.removeAllViews();
        for (FormSectionController section : formController.getSections()) {
            containerView.addView(section.getView());
            for (FormElementController element : section.getElements()) {
                containerView.addView(element.getView());
            }
        }
    }
}
