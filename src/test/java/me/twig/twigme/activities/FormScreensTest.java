package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.twig.form.FormElementController;
import me.twig.form.activities.EditTextAttributesActivity;
import me.twig.form.controllers.AutoCompleteController;
import me.twig.form.controllers.EditTextController;
import me.twig.form.controllers.RadioButtonController;
import me.twig.form.controllers.SelectionController;
import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.util.Utils;

import static me.twig.stubserver.StubServer.json;

/**
 * The form screens as the app opens them (ActionsListener's SUBMIT_FORM and ADD_FORM intents)
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FormScreensTest extends ServerScreenTest {

    @Before
    public void logIn() {
        logInAnn();
    }

    private static JSONObject field(String label, String type, int required) throws Exception {
        return new JSONObject().put("ElementID", label).put("FieldLabel", label).put("ElementType", type)
                .put("Required", required).put("FormMetaID", "m-" + label).put("DataType", "TEXT")
                .put("ValueType", "VALUE").put("Value", JSONObject.NULL).put("LinkedTo", JSONObject.NULL)
                .put("MetaData", new JSONObject());
    }

    /** A visit report (server-api.md §2d) with text, search, list, choice, check box and rating fields. */
    private static String visitForm() throws Exception {
        JSONArray fields = new JSONArray()
                .put(field("Customer", "EDIT_TEXT", 1).put("Hint", "Whom you met"))
                .put(field("Shop", "AUTO_COMPLETE", 0).put("Hint", "Search shops").put("MetaData", new JSONObject()
                        .put("Url", server.urlHost + "/v17/suggest/shops").put("Method", "POST")
                        .put("JsonData", new JSONObject())))
                .put(field("Outcome", "SPINNER", 1).put("Options", new JSONArray().put("Order").put("No order"))
                        .put("DefaultValue", JSONObject.NULL))
                .put(field("Mood", "RADIO_GROUP", 0).put("Options", new JSONArray().put("Good").put("Bad"))
                        .put("DefaultValue", "Good"))
                .put(field("Follow up", "CHECK_BOX", 0).put("DefaultValue", "false"))
                .put(field("Rating", "RATING_BAR", 0));
        JSONObject section = new JSONObject().put("ElementType", "SECTION").put("FieldLabel", "Visit report")
                .put("FormMetaID", "s1").put("SequenceNo", 1).put("Elements", fields);
        return new JSONObject().put("FormID", "visit").put("FormTitle", "Visit report").put("MetaData", new JSONObject())
                .put("Elements", new JSONArray().put(section)).toString();
    }

    /** The extras ActionsListener puts on a SUBMIT_FORM from MainActivity (with its context users). */
    private Intent submitFormIntent() throws Exception {
        HashMap<String, String> contextData = new HashMap<>();
        contextData.put("users", new JSONArray()
                .put(new JSONObject().put("usertagid", "AAAA2222BBBB3").put("usertagtitle", "Ann"))
                .put(new JSONObject().put("usertagid", "CCCC4444DDDD5").put("usertagtitle", "Team").put("selected", "true"))
                .toString());
        Intent intent = new Intent(context, SubmitFormActivity.class);
        intent.putExtra("url", server.urlHost + "/v17/form/submit/visit");
        intent.putExtra("method", "POST");
        intent.putExtra("jsondata", visitForm());
        intent.putExtra("edit", true);
        intent.putExtra("CONTEXT_DATA", contextData.toString());
        intent.putExtra("background_url", (String) null);
        intent.putExtra("isSubmitAndFetch", true);
        return intent;
    }

    private static TextView errorView(FormElementController element) {
        LinearLayout view = (LinearLayout) element.getView();
        return (TextView) view.getChildAt(view.getChildCount() - 1);
    }

    @Test
    public void fillAndSubmitStoresTheValuesAndTheListShowsThem() throws Exception {
        List<JsonObject> shops = new ArrayList<>();
        shops.add(json("title", "Corner Store", "subtitle", "Main St", "imgurl", "", "select", "shop-1"));
        shops.add(json("title", "Park Bakery", "subtitle", "Park Rd", "imgurl", "", "select", "shop-2"));
        server.forms.suggestions.put("shops", shops);
        SubmitFormActivity activity = Robolectric.buildActivity(SubmitFormActivity.class, submitFormIntent()).setup().get();
        ShadowLooper.idleMainLooper();

        // The page's context users fill the bar, the one marked selected chosen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_context).getVisibility());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_context)).getSelectedItemPosition());

        ((EditTextController) activity.getFormController().getElement("Customer")).getEditText().setText("Mr Lee");
        AutoCompleteController shop = (AutoCompleteController) activity.getFormController().getElement("Shop");
        AutoCompleteTextView shopText = (AutoCompleteTextView) shop.getEditText();
        shopText.setText("bak");
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        waitFor(() -> shopText.getAdapter() != null && shopText.getAdapter().getCount() == 1);
        shopText.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((SelectionController) activity.getFormController().getElement("Outcome")).getSpinner().setSelection(2);
        ((RadioButton) ((RadioButtonController) activity.getFormController().getElement("Mood")).getRadioGroup().getChildAt(1)).performClick();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.btnSubmit).performClick();
        waitFor(activity::isFinishing);

        List<JsonObject> stored = server.forms.submissions.get("visit");
        assertEquals(1, stored.size());
        assertEquals("{\"selected\":\"CCCC4444DDDD5\"}", stored.get(0).get("users").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("refresh", false));
        JSONObject answer = new JSONObject(result.getStringExtra("result"));

        // The list page the answer names now holds the submission with its values.
        String page = api(cb -> TwigmeAPI.fetch(context, answer.optString("url"), answer.optString("method"), "{}", false, cb)).getResponseText();
        JSONObject card = new JSONObject(page).getJSONObject("data").getJSONArray("elements").getJSONObject(0);
        assertEquals("For CCCC4444DDDD5", card.getString("subtitle"));
        assertEquals("Customer: Mr Lee\nShop: shop-2\nOutcome: No order\nMood: Bad\nFollow up: false",
                card.getString("content"));
    }

    @Test
    public void emptyRequiredFieldShowsItsMessageAndSendsNothing() throws Exception {
        SubmitFormActivity activity = Robolectric.buildActivity(SubmitFormActivity.class, submitFormIntent()).setup().get();
        ((SelectionController) activity.getFormController().getElement("Outcome")).getSpinner().setSelection(1);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.btnSubmit).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Customer is required", errorView(activity.getFormController().getElement("Customer")).getText().toString());
        assertFalse(activity.isFinishing());
        assertFalse(server.forms.submissions.containsKey("visit"));
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Picks an element type from the FAB sheet and fills its dialog's label. */
    private static void addElement(CreateFormActivity activity, int position, int labelId, String label) {
        activity.findViewById(R.id.fam).performClick();
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) find(activity.getWindow().getDecorView(), GridView.class);
        grid.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_text");
        ((EditText) dialog.getView().findViewById(labelId)).setText(label);
        dialog.getView().findViewById(R.id.okay).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void designedFormIsSavedAndShowsOnTheTemplateList() throws Exception {
        Intent intent = new Intent(context, CreateFormActivity.class);
        intent.putExtra("url", server.urlHost + "/v17/form/template");
        intent.putExtra("method", "POST");
        intent.putExtra("jsondata", Utils.gzip("{\"FormTitle\":\"\",\"MetaData\":{},\"Elements\":[]}"));
        intent.putExtra("CONTEXT_DATA_Usertagid", (String) null);
        intent.putExtra("background_url", (String) null);
        CreateFormActivity activity = Robolectric.buildActivity(CreateFormActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        // The title dialog refuses a blank title, then takes one.
        AlertDialog titleDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        titleDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, titleDialog.findViewById(R.id.title_error).getVisibility());
        ((EditText) titleDialog.findViewById(R.id.title_edit_text)).setText("Site check");
        ((EditText) titleDialog.findViewById(R.id.subtitle_edit_text)).setText("Weekly");
        titleDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(titleDialog.isShowing());

        addElement(activity, 1, R.id.label_edit_text, "Inspector");
        addElement(activity, 3, R.id.label_check_box, "Safe");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(activity::isFinishing);

        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("refresh", false));
        assertEquals(1, server.forms.templates.size());
        String page = api(cb -> TwigmeAPI.fetch(context, server.urlHost + "/v17/form/templates", "GET", "{}", false, cb)).getResponseText();
        JSONObject card = new JSONObject(page).getJSONObject("data").getJSONArray("elements").getJSONObject(0);
        assertEquals("Site check", card.getString("title"));
        assertEquals("Weekly", card.getString("subtitle"));
        assertEquals("Inspector, Safe", card.getString("content"));
    }

    @Test
    public void attributeScreenReturnsItsExtras() {
        Intent intent = new Intent(context, EditTextAttributesActivity.class);
        intent.putExtra("id", "Name");
        intent.putExtra("isNew", false);
        intent.putExtra("label", "Name");
        intent.putExtra("placeholder", "Your name");
        intent.putExtra("required", true);
        EditTextAttributesActivity activity = Robolectric.buildActivity(EditTextAttributesActivity.class, intent).setup().get();
        EditText label = (EditText) activity.findViewById(R.id.label_edit_text);

        // An empty label is refused.
        label.setText("");
        shadowOf(activity).clickMenuItem(R.id.menu_action_okay);
        assertEquals(activity.getString(R.string.labelIsRequired), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        label.setText("Full name");
        ((CheckBox) activity.findViewById(R.id.required_check_box)).setChecked(false);
        shadowOf(activity).clickMenuItem(R.id.menu_action_okay);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Full name", result.getStringExtra("label"));
        assertEquals("Your name", result.getStringExtra("placeholder"));
        assertFalse(result.getBooleanExtra("required", true));
        assertEquals("Name", result.getStringExtra("id"));
        assertNotNull(result.getExtras());
    }
}
