/*
 * Robolectric tests that drive a three-field form (required text, required spinner and a checkbox)
 * through a real activity lifecycle. The first test checks that validation fails and shows a
 * message per field until both required fields are filled, then that the entered values reach the
 * model. The second checks that the checkbox and the model update each other in both directions.
 * Both tests reach into element views by child position, so they depend on how the controllers lay
 * out their views.
 */
package me.twig.form;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import me.twig.form.controllers.CheckBoxController;
import me.twig.form.controllers.EditTextController;
import me.twig.form.controllers.FormSectionController;
import me.twig.form.controllers.SelectionController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs on the JVM with Robolectric's Android framework, so views and the main looper are
 * simulated.
 */
@RunWith(RobolectricTestRunner.class)
public class FormControllerTest {

    /** Builds a form the way SubmitFormActivity does: a titled section, then one element per field. */
    public static class VisitFormActivity extends FormWithAppCompatActivity {
        @Override
        protected void initForm() {
            FormSectionController section = new FormSectionController(thisActivity, "Visit", "Visit");
            getFormController().addSection(section);
            section.addElement(new EditTextController(thisActivity, "Name", "Name", "Your name", true, "null", "{}"));
            ArrayList<String> colours = new ArrayList<>(Arrays.asList("Red", "Blue"));
            section.addElement(new SelectionController(this, "Colour", "Colour", true, null, colours, colours,
                    "null", "null", "null", false, "null", "{}"));
            section.addElement(new CheckBoxController(this, "Agree", null, false, Collections.singletonList("Agree"),
                    Collections.singletonList(false), false, "null", "{}"));
            recreateViews();
        }
    }

    private static TextView errorView(FormElementController element) {
        LinearLayout view = (LinearLayout) element.getView();
        // Relies on the error TextView being the last child of each element's LinearLayout.
        return (TextView) view.getChildAt(view.getChildCount() - 1);
    }

    @Test
    public void requiredFieldsBlockInputUntilFilled() {
        // setup() drives the activity through create, start and resume, so initForm has built the
        // form before any check runs.
        VisitFormActivity activity = Robolectric.buildActivity(VisitFormActivity.class).setup().get();
        FormController form = activity.getFormController();
        FormElementController name = form.getElement("Name");
        FormElementController colour = form.getElement("Colour");

        // Empty text and the untouched "Select" entry both count as missing.
        assertFalse(form.isValidInput());
        form.showValidationErrors();
        assertEquals(View.VISIBLE, errorView(name).getVisibility());
        assertEquals("Name is required", errorView(name).getText().toString());
        assertEquals("Colour is required", errorView(colour).getText().toString());

        ((EditTextController) name).getEditText().setText("Ann");
        ((SelectionController) colour).getSpinner().setSelection(2);
        // Runs queued main-thread work so the spinner's selection callback has written the model
        // before validation. Index 2 is Blue because index 0 is the Select entry.
        ShadowLooper.idleMainLooper();
        // Clears the messages shown earlier, which is why the name error is GONE afterwards.
        form.resetValidationErrors();

        assertTrue(form.isValidInput());
        assertEquals(View.GONE, errorView(name).getVisibility());
        assertEquals("Ann", activity.getModel().getValue("Name"));
        assertEquals("Blue", activity.getModel().getValue("Colour"));
    }

    @Test
    public void checkBoxAndModelStayInStep() {
        VisitFormActivity activity = Robolectric.buildActivity(VisitFormActivity.class).setup().get();
        // The element view's first child is the row that holds the checkbox as its own first
        // child.
        LinearLayout field = (LinearLayout) ((LinearLayout) activity.getFormController().getElement("Agree").getView()).getChildAt(0);
        CheckBox checkBox = (CheckBox) field.getChildAt(0);

        assertEquals(false, activity.getModel().getValue("Agree"));
        // performClick toggles the box, and its listener writes true to the model.
        checkBox.performClick();
        assertEquals(true, activity.getModel().getValue("Agree"));

        // A value set in the model shows in the fields.
        activity.getModel().setValue("Agree", false);
        activity.getModel().setValue("Name", "Bob");
        assertFalse(checkBox.isChecked());
        assertEquals("Bob", ((EditTextController) activity.getFormController().getElement("Name")).getEditText().getText().toString());
    }
}
