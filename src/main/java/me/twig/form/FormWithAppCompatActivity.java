package me.twig.form;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import me.twig.form.controllers.FormSectionController;
import me.twig.twigme.R;
import me.twig.twigme.adapters.ContextSpinnerAdapter;
import me.twig.twigme.models.ContextModel;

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

    /**
     * Fills the context spinner from {"users":[{"usertagid","usertagtitle","selected"}]} (the
     * page's context, as the caller passes it on) and shows the bar; no users hides it. The item
     * with a "selected" key is preselected.
     */
    protected void setContextBar(String context) {
        lay_context.setVisibility(View.GONE);
        try {
            JSONArray users = new JSONObject(context).optJSONArray("users");
            if (users == null || users.length() == 0) {
                return;
            }
            List<ContextModel> contextUserList = new ArrayList<>();
            int position = 0;
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                String selectedValue = "false";
                if (user.has("selected")) {
                    selectedValue = user.getString("selected");
                    if (Boolean.parseBoolean(selectedValue))
                        position = i;
                }
                contextUserList.add(new ContextModel(user.getString("usertagid"), user.getString("usertagtitle"), selectedValue));
            }
            spinner_context.setAdapter(new ContextSpinnerAdapter(this, R.layout.spinner_context_rows, contextUserList));
            spinner_context.setSelection(position);
            lay_context.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
