/*
 * Robolectric tests that drive the form screens from the logged-in main screen through to what the
 * server stores. Templates are seeded into server.forms.templates, templates() opens the forms
 * page, and fill() or newForm() fire the page's action and start the activity named by the intent
 * main started. The designer helpers (pick, ok, addOption, title, tapRowButton, save) idle the
 * main looper after each click, so posted UI work has run before the next lookup or assertion.
 * Outcomes are checked on the activity's result code and intent, on server.forms.submissions, and
 * on list pages fetched back through TwigmeAPI.fetch.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import me.twig.form.FormElementController;
import me.twig.form.activities.CheckBoxAttributesActivity;
import me.twig.form.activities.DatePickerAttributesActivity;
import me.twig.form.activities.EditTextAttributesActivity;
import me.twig.form.activities.RadioGroupAttributesActivity;
import me.twig.form.activities.RatingBarAttributesActivity;
import me.twig.form.activities.SpinnerAdminsAttributesActivity;
import me.twig.form.activities.SpinnerAttributesActivity;
import me.twig.form.activities.TimePickerAttributesActivity;
import me.twig.form.activities.WorkSheetAttributesActivity;
import me.twig.form.controllers.AutoCompleteController;
import me.twig.form.controllers.EditTextController;
import me.twig.form.controllers.RadioButtonController;
import me.twig.form.controllers.SelectionController;
import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.providers.InputWidgetDataSource;

import static me.twig.stubserver.StubServer.json;

/**
 * The form screens as the app opens them (ActionsListener's SUBMIT_FORM and ADD_FORM intents)
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FormScreensTest extends ServerScreenTest {

    /**
     * Session value from logInAnn, set again before every test and passed to mainScreen by
     * templates().
     */
    private String login;

    @Before
    public void logIn() {
        login = logInAnn();
    }

    /**
     * Builds one element JSON whose label doubles as ElementID and FieldLabel, with FormMetaID
     * prefixed "m-"; for example field("Customer", "EDIT_TEXT", 1) yields FormMetaID "m-Customer".
     * Value and LinkedTo are kept as explicit JSON nulls, and MetaData defaults to an empty
     * object. Callers can override any key by putting it again, since JSONObject.put replaces the
     * earlier value.
     */
    private static JSONObject field(String label, String type, int required) throws Exception {
        return new JSONObject().put("ElementID", label).put("FieldLabel", label).put("ElementType", type)
                .put("Required", required).put("FormMetaID", "m-" + label).put("DataType", "TEXT")
                .put("ValueType", "VALUE").put("Value", JSONObject.NULL).put("LinkedTo", JSONObject.NULL)
                .put("MetaData", new JSONObject());
    }

    /** A visit report (server-api.md §2d) with text, search, list, choice, check box and rating fields. */
    private static String visitForm() throws Exception {
        // The order here matters: the submit test reads the stored section's element at index 4
        // and expects Follow up, and the list content is checked in this order.
        JSONArray fields = new JSONArray()
                .put(field("Customer", "EDIT_TEXT", 1).put("Hint", "Whom you met"))
                .put(field("Shop", "AUTO_COMPLETE", 0).put("Hint", "Search shops").put("MetaData", new JSONObject()
                        .put("Url", server.urlHost + "/v17/suggest/shops").put("Method", "POST")
                        .put("JsonData", new JSONObject())))
                .put(field("Outcome", "SPINNER", 1).put("Options", new JSONArray().put("Order").put("No order"))
                        .put("DefaultValue", JSONObject.NULL))
                .put(field("Mood", "RADIO_GROUP", 0).put("Options", new JSONArray().put("Good").put("Bad"))
                        .put("DefaultValue", "Good").put("MetaData", new JSONObject().put("Column", "mood")))
                // Follow up has no MetaData key (put null removes it).
                .put(field("Follow up", "CHECK_BOX", 0).put("DefaultValue", "false").put("MetaData", null))
                .put(field("Rating", "RATING_BAR", 0));
        // The single section wraps every field, so stored submissions carry them under
        // form.Elements[0].Elements.
        JSONObject section = new JSONObject().put("ElementType", "SECTION").put("FieldLabel", "Visit report")
                .put("FormMetaID", "s1").put("SequenceNo", 1).put("Elements", fields);
        // Returned as a string so that templatesWithVisitForm can re-parse it into a Gson tree for
        // the server map.
        return new JSONObject().put("FormID", "visit").put("FormTitle", "Visit report").put("MetaData", new JSONObject())
                .put("Elements", new JSONArray().put(section)).toString();
    }

    /** The template list holding the visit report, as the server keeps it. */
    private MainActivity templatesWithVisitForm() throws Exception {
        // Keyed by the FormID "visit", the same key under which the submit tests later look up
        // server.forms.submissions.
        server.forms.templates.put("visit", new JsonParser().parse(visitForm()).getAsJsonObject());
        return templates();
    }

    /** Taps "Fill" on the template card; the fill screen opens with the extras the app sends. */
    private SubmitFormActivity fill(MainActivity main, String title) {
        // The template list fills in after the page loads, so the card is polled for before its
        // actions are read.
        waitFor(() -> card(main, title) != null);
        // Each SUBMIT_FORM action of the card gets its own ActionsListener, fired with a fresh
        // Button. The activity the listener starts from main is what nextStarted returns below.
        for (InputWidgetDataSource action : card(main, title).getInputWidgetDataSources())
            if (action.actionType.equals("SUBMIT_FORM"))
                new ActionsListener(context, main, action, (Button) null).performAction(new Button(main));
        Intent intent = nextStarted(main);
        assertOpens(SubmitFormActivity.class, intent);
        // The captured intent is replayed into start so the fill screen gets exactly the extras
        // the app sent; idling then runs the screen's posted setup.
        SubmitFormActivity form = start(SubmitFormActivity.class, intent);
        ShadowLooper.idleMainLooper();
        return form;
    }

    /**
     * Relies on the element's view being a LinearLayout whose last child is the TextView that
     * shows its validation message.
     */
    private static TextView errorView(FormElementController element) {
        LinearLayout view = (LinearLayout) element.getView();
        return (TextView) view.getChildAt(view.getChildCount() - 1);
    }

    @Test
    public void fillAndSubmitStoresTheValuesAndTheListShowsThem() throws Exception {
        // Two suggestions are served under "shops", the key matching the "/v17/suggest/shops" URL
        // in Shop's MetaData. Typing "bak" should leave only Park Bakery, whose select value
        // "shop-2" is what the list content shows later.
        List<JsonObject> shops = new ArrayList<>();
        shops.add(json("title", "Corner Store", "subtitle", "Main St", "imgurl", "", "select", "shop-1"));
        shops.add(json("title", "Park Bakery", "subtitle", "Park Rd", "imgurl", "", "select", "shop-2"));
        server.forms.suggestions.put("shops", shops);
        SubmitFormActivity activity = fill(templatesWithVisitForm(), "Visit report");
        String annTag = server.accounts.user(ANN).tag;

        // The page's context users (Ann and her team) fill the bar, the one marked selected chosen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_context).getVisibility());
        // Position 0 of the context bar is the user marked selected, whose tag is the one expected
        // in the submission's users value.
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner_context)).getSelectedItemPosition());

        ((EditTextController) activity.getFormController().getElement("Customer")).getEditText().setText("Mr Lee");
        AutoCompleteController shop = (AutoCompleteController) activity.getFormController().getElement("Shop");
        AutoCompleteTextView shopText = (AutoCompleteTextView) shop.getEditText();
        shopText.setText("bak");
        // Advances the main looper by a second so delayed work triggered by typing runs before the
        // adapter is polled for its single match.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        waitFor(() -> shopText.getAdapter() != null && shopText.getAdapter().getCount() == 1);
        // Picks suggestion 0 by calling the item-click listener directly, with no parent or row
        // view.
        shopText.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((SelectionController) activity.getFormController().getElement("Outcome")).getSpinner().setSelection(2);
        ((RadioButton) ((RadioButtonController) activity.getFormController().getElement("Mood")).getRadioGroup().getChildAt(1)).performClick();
        ShadowLooper.idleMainLooper();

        // Submitting is asynchronous, so the test waits until the screen finishes before reading
        // what the server stored.
        activity.findViewById(R.id.btnSubmit).performClick();
        waitFor(activity::isFinishing);

        // Exactly one submission under "visit" shows that the single tap sent the form once.
        List<JsonObject> stored = server.forms.submissions.get("visit");
        assertEquals(1, stored.size());
        // Follow up, which has no metadata, is sent without the metadata of Mood before it.
        JsonObject followUp = stored.get(0).getAsJsonObject("form").getAsJsonArray("Elements").get(0).getAsJsonObject()
                .getAsJsonArray("Elements").get(4).getAsJsonObject();
        // Follow up's MetaData must come back as an empty object and not as Mood's
        // {"Column":"mood"}, which sits just before it in the element list.
        assertEquals("Follow up {}", followUp.get("FieldLabel").getAsString() + " " + followUp.get("MetaData"));
        // users is a JSON string naming the selected context user, here Ann's tag, matching
        // spinner position 0 checked above.
        assertEquals("{\"selected\":\"" + annTag + "\"}", stored.get(0).get("users").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result intent asks the caller to refresh and carries a "result" JSON whose url and
        // method point at the list page fetched below.
        assertTrue(result.getBooleanExtra("refresh", false));
        JSONObject answer = new JSONObject(result.getStringExtra("result"));

        // The list page the answer names now holds the submission with its values.
        String page = api(cb -> TwigmeAPI.fetch(context, answer.optString("url"), answer.optString("method"), "{}", false, cb)).getResponseText();
        JSONObject card = new JSONObject(page).getJSONObject("data").getJSONArray("elements").getJSONObject(0);
        assertEquals("For " + annTag, card.getString("subtitle"));
        // Content lists each label and value on its own line in field order. Shop shows the
        // suggestion's select value, Outcome position 2 shows as "No order", Mood child 1 as
        // "Bad", and Follow up keeps its DefaultValue "false".
        assertEquals("Customer: Mr Lee\nShop: shop-2\nOutcome: No order\nMood: Bad\nFollow up: false",
                card.getString("content"));
    }

    @Test
    public void emptyRequiredFieldShowsItsMessageAndSendsNothing() throws Exception {
        // Outcome is set so that Customer is the only required field left empty, and its message
        // alone is checked.
        SubmitFormActivity activity = fill(templatesWithVisitForm(), "Visit report");
        ((SelectionController) activity.getFormController().getElement("Outcome")).getSpinner().setSelection(1);
        ShadowLooper.idleMainLooper();

        // Validation runs on the main thread, so a plain idle is enough here, unlike the waitFor
        // used after a successful submit.
        activity.findViewById(R.id.btnSubmit).performClick();
        ShadowLooper.idleMainLooper();

        // The message is read from the element's last child view, through errorView.
        assertEquals("Customer is required", errorView(activity.getFormController().getElement("Customer")).getText().toString());
        // The screen staying open and the server having no "visit" key together show that nothing
        // was sent.
        assertFalse(activity.isFinishing());
        assertFalse(server.forms.submissions.containsKey("visit"));
    }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * type, or null when the tree holds none.
     */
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

    /** The main screen showing the form templates, reached from the dashboard's "Show more" sheet. */
    private MainActivity templates() {
        // Opens the main screen with this test's session; the Forms page is then reached from the
        // dashboard's "Show more" sheet.
        MainActivity main = mainScreen(login).get();
        openFromMore(main, "Forms");
        // The "New form" page action appears only once the forms page has loaded, so it serves as
        // the ready signal.
        waitFor(() -> pageAction(main, "New form") != null);
        return main;
    }

    /** The page action of that title in the main screen's toolbar menu, null while there is none. */
    private static MenuItem pageAction(MainActivity main, String title) {
        // Items are matched by title text; String.valueOf turns a null title into "null" instead
        // of throwing.
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
                return menu.getItem(i);
        return null;
    }

    /** Taps "New form" on the template list; the designer opens with its title dialog. */
    private static CreateFormActivity newForm(MainActivity main) {
        ((MenuBuilder) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()).performItemAction(pageAction(main, "New form"), 0);
        // As in fill(), the intent main started is checked and replayed so the designer gets the
        // app's own extras.
        Intent intent = nextStarted(main);
        assertOpens(CreateFormActivity.class, intent);
        CreateFormActivity designer = start(CreateFormActivity.class, intent);
        ShadowLooper.idleMainLooper();
        return designer;
    }

    /** Names the form in the designer's title dialog. */
    private static void title(String title) {
        // The latest dialog is taken to be the designer's title dialog; once it is no longer
        // showing, the title has been accepted.
        AlertDialog titleDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) titleDialog.findViewById(R.id.title_edit_text)).setText(title);
        titleDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(titleDialog.isShowing());
    }

    /** Picks an element type from the FAB sheet and gives the dialog it opens. */
    private static DialogFragment pick(CreateFormActivity designer, int position) {
        // The FAB opens a sheet of element types; its GridView is found by searching the window's
        // decor view, since the test has no id for it.
        designer.findViewById(R.id.fam).performClick();
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) find(designer.getWindow().getDecorView(), GridView.class);
        // The grid position is passed as both position and id; positions map to element types as
        // listed in the tables of the element-dialog test.
        grid.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        return shownDialog(designer);
    }

    /** The element dialog the designer shows, null while it shows none. */
    private static DialogFragment shownDialog(CreateFormActivity designer) {
        // Takes the newest fragment as the element dialog; an empty fragment list means no dialog
        // is shown.
        List<Fragment> shown = designer.getSupportFragmentManager().getFragments();
        return shown.isEmpty() ? null : (DialogFragment) shown.get(shown.size() - 1);
    }

    /** Taps the edit (0) or delete (1) button of the designer's row at that position (0 is the title row). */
    private static void tapRowButton(CreateFormActivity designer, int row, int button) {
        // Row 0 is the title row. The first Button found in a row has the row's action buttons as
        // siblings, and their index selects edit (0) or delete (1).
        ViewGroup rows = designer.findViewById(R.id.form_elements_container);
        ((ViewGroup) find(rows.getChildAt(row), Button.class).getParent()).getChildAt(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types the label into the element dialog and presses its OK. */
    private static void ok(DialogFragment dialog, int labelId, String label) {
        ((EditText) dialog.getView().findViewById(labelId)).setText(label);
        // A dialog that accepts its input is dismissed, which callers check with isAdded.
        dialog.getView().findViewById(R.id.okay).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Adds an option through the screen's "Add option" button and the dialog it opens. */
    private static void addOption(View screen, String option) {
        // Each option goes through its own dialog, whose text field reuses the title_edit_text id.
        screen.findViewById(R.id.btn_add_radio_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title_edit_text)).setText(option);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Saves the designed form and hands the designer's answer back to the template list. */
    private static void save(MainActivity main, CreateFormActivity designer) {
        // Saving finishes the designer once the server answers, so the test waits for that before
        // reading the result.
        shadowOf(designer).clickMenuItem(R.id.menu_save);
        waitFor(designer::isFinishing);
        // Delivers the designer's result code and intent to main as if the designer had returned,
        // since no real activity stack links the two.
        shadowOf(main).receiveResult(designer.getIntent(), shadowOf(designer).getResultCode(), shadowOf(designer).getResultIntent());
    }

    @Test
    public void everyElementDialogRefusesItsMistakeAndAddsItsElement() {
        // No shops are served, and two groups are served as admins, of which only "Sales team"
        // matches the "Sa" typed later.
        server.forms.suggestions.put("shops", new ArrayList<>());
        server.forms.suggestions.put("admins", new ArrayList<>(List.of(json("title", "Sales team", "subtitle", "", "imgurl", "", "select", "g1", "type", "group"),
                json("title", "Stock team", "subtitle", "", "imgurl", "", "select", "g2", "type", "group"))));
        MainActivity main = templates();
        CreateFormActivity designer = newForm(main);
        // The title dialog refuses a blank title, then takes one.
        AlertDialog titleDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK on an empty title leaves the dialog open and shows its error view.
        titleDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, titleDialog.findViewById(R.id.title_error).getVisibility());
        ((EditText) titleDialog.findViewById(R.id.subtitle_edit_text)).setText("Weekly");
        title("Site check");

        // Label, text, auto search, check box, date, time, rating, upload and location capture
        // refuse a blank label with their own message, then take one.
        int[][] labelled = {{0, R.id.label_edit_text_layout, R.id.label_edit_text, R.string.labelIsRequired},
                {1, R.id.label_edit_text_layout, R.id.label_edit_text, R.string.labelIsRequired},
                {2, R.id.label_spinner_layout, R.id.label_spinner, R.string.labelCanNotBeEmpty},
                {3, R.id.label_check_box_layout, R.id.label_check_box, R.string.labelIsRequired},
                {6, R.id.label_date_picker_layout, R.id.label_date_picker, R.string.labelIsRequired},
                {7, R.id.label_time_picker_layout, R.id.label_time_picker, R.string.labelCanNotBeEmpty},
                {8, R.id.label_rating_bar_layout, R.id.label_rating_bar, R.string.labelCanNotBeEmpty},
                {10, R.id.label_upload_text_layout, R.id.label_upload_text, R.string.labelCanNotBeEmpty},
                {12, R.id.label_upload_text_layout, R.id.label_upload_text, R.string.labelCanNotBeEmpty}};
        // Each row holds the grid position, the label's TextInputLayout id, its EditText id and
        // the expected error string. A single space counts as blank, and the accepted label "Field
        // " plus the position is what the final card content lists.
        for (int[] type : labelled) {
            DialogFragment dialog = pick(designer, type[0]);
            ok(dialog, type[2], " ");
            assertEquals(designer.getString(type[3]), String.valueOf(((TextInputLayout) dialog.getView().findViewById(type[1])).getError()));
            ok(dialog, type[2], "Field " + type[0]);
            // After a valid label the dialog is no longer added, so it closed and its element was
            // added.
            assertFalse(dialog.isAdded());
        }

        // The choice lists refuse a list without options.
        int[][] choices = {{4, R.id.label_radio_group_layout, R.id.label_radio_group}, {5, R.id.label_spinner_layout, R.id.label_spinner}};
        // Radio group (4) and spinner (5) refuse a valid label with no options, then accept it
        // after one option is added.
        for (int[] type : choices) {
            DialogFragment dialog = pick(designer, type[0]);
            ok(dialog, type[2], "Field " + type[0]);
            assertEquals(designer.getString(R.string.atleastOneOption), String.valueOf(((TextInputLayout) dialog.getView().findViewById(type[1])).getError()));
            addOption(dialog.getView(), "Yes");
            ok(dialog, type[2], "Field " + type[0]);
            assertFalse(dialog.isAdded());
        }

        // The progress bar refuses a step more than half its maximum.
        DialogFragment progress = pick(designer, 11);
        ((EditText) progress.getView().findViewById(R.id.edtTxtMax)).setText("10");
        ((EditText) progress.getView().findViewById(R.id.edtTxtStep)).setText("6");
        // Step 6 against a maximum of 10 is refused, since it exceeds half of 10; step 5, exactly
        // half, is accepted below.
        assertEquals(designer.getString(R.string.stepHalfThanMax), toastAfter(() -> ok(progress, R.id.label_edit_text, "Field 11")));
        ((EditText) progress.getView().findViewById(R.id.edtTxtStep)).setText("5");
        ok(progress, R.id.label_edit_text, "Field 11");
        assertFalse(progress.isAdded());

        // The admin list refuses a list without a group, then takes a group found by its search.
        DialogFragment admins = pick(designer, 9);
        // With no group chosen, OK is refused with a toast.
        assertEquals(designer.getString(R.string.formAdminSearchAtLeastOneGroup), toastAfter(() -> ok(admins, R.id.label_spinner, "Field 9")));
        admins.getView().findViewById(R.id.layAddAdmins).performClick();
        ShadowLooper.idleMainLooper();
        // The admin row is the first child of the RecyclerView once layAddAdmins has added it.
        View row = ((RecyclerView) admins.getView().findViewById(R.id.lstAdmins)).getChildAt(0);
        ((EditText) row.findViewById(R.id.txtLabel)).setText("Site");
        AutoCompleteTextView people = row.findViewById(R.id.multiAutoCompleteAdmin);
        people.setText("Sa");
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        waitFor(() -> people.getAdapter() != null && people.getAdapter().getCount() == 1);
        // A throwaway ListView carrying the suggestion adapter is passed as the click's parent, so
        // the listener can read the chosen item from it.
        ListView found = new ListView(designer);
        found.setAdapter(people.getAdapter());
        people.getOnItemClickListener().onItemClick(found, null, 0, 0);
        ok(admins, R.id.label_spinner, "Field 9");
        assertFalse(admins.isAdded());

        // A second auto search is refused.
        assertEquals(designer.getString(R.string.onlyOneAutoSearchAllowed), toastAfter(() -> pick(designer, 2)));

        // After saving, the template card shows the subtitle and the element labels in the order
        // they were added.
        save(main, designer);
        waitFor(() -> card(main, "Site check") != null);
        assertEquals("Weekly", card(main, "Site check").getSubTitle());
        // The labelled types come first, then the choices, then progress (11) and admins (9).
        // Field 0 is rendered as an HTML paragraph, while the other labels are joined by ", ".
        assertEquals("<p dir=\"ltr\">Field 0</p>\n, Field 1, Field 2, Field 3, Field 6, Field 7, Field 8, Field 10, Field 12, Field 4, Field 5, Field 11, Field 9",
                card(main, "Site check").getContent());
    }

    @Test
    public void designedFormIsFilledFromItsTemplateCardAndEveryValueReachesTheServer() throws Exception {
        MainActivity main = templates();
        // A new form has only its title row until elements are added.
        CreateFormActivity designer = newForm(main);
        title("Site check");
        ok(pick(designer, 0), R.id.label_edit_text, "Check the gauge");
        ok(pick(designer, 1), R.id.label_edit_text, "Inspector");
        // Inspector deleted and added again is taken, its name no longer in use.
        tapRowButton(designer, 2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ok(pick(designer, 1), R.id.label_edit_text, "Inspector");
        // Three rows: the title row, "Check the gauge" and the re-added Inspector.
        assertEquals(3, ((ViewGroup) designer.findViewById(R.id.form_elements_container)).getChildCount());
        // Options are added in order, so the spinner holds Pass and Fail.
        DialogFragment outcome = pick(designer, 5);
        addOption(outcome.getView(), "Pass");
        addOption(outcome.getView(), "Fail");
        ok(outcome, R.id.label_spinner, "Outcome");
        save(main, designer);

        SubmitFormActivity form = fill(main, "Site check");
        ((EditTextController) form.getFormController().getElement("Inspector")).getEditText().setText("Ann");
        ((SelectionController) form.getFormController().getElement("Outcome")).getSpinner().setSelection(2);
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.btnSubmit).performClick();
        waitFor(form::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The first submission's list page is fetched by a fixed path; its content lists only
        // Inspector and Outcome.
        String page = api(cb -> TwigmeAPI.fetch(context, server.urlHost + "/v17/form/submissions/1", "GET", "{}", false, cb)).getResponseText();
        assertEquals("Inspector: Ann\nOutcome: Fail", new JSONObject(page).getJSONObject("data").getJSONArray("elements").getJSONObject(0).getString("content"));
    }

    @Test
    public void storedElementWithNullMetaDataIsEditedAndSaved() throws Exception {
        // Customer is stored with "MetaData" as an explicit JSON null and an empty Hint, the case
        // the designer must handle when editing.
        JSONObject section = new JSONObject().put("ElementType", "SECTION").put("FieldLabel", "Visit report").put("FormMetaID", "s1")
                .put("SequenceNo", 1).put("Elements", new JSONArray().put(field("Customer", "EDIT_TEXT", 1).put("Hint", "").put("MetaData", JSONObject.NULL)));
        server.forms.templates.put("visit", new JsonParser().parse(new JSONObject().put("FormID", "visit").put("FormTitle", "Visit report")
                .put("MetaData", new JSONObject()).put("Elements", new JSONArray().put(section)).toString()).getAsJsonObject());
        MainActivity main = templates();
        waitFor(() -> card(main, "Visit report") != null);
        // The card's EDIT_FORM action supplies the intent that opens the designer on the stored
        // template.
        CreateFormActivity designer = start(CreateFormActivity.class, run(main, "Visit report", "EDIT_FORM").intent);
        ShadowLooper.idleMainLooper();
        // The designer shows the title dialog when editing too, so it must be confirmed before the
        // rows can be used.
        title("Visit report");

        // Customer, stored with "MetaData": null, is renamed: OK saves it and closes its dialog.
        tapRowButton(designer, 1, 0);
        DialogFragment customer = shownDialog(designer);
        ok(customer, R.id.label_edit_text, "Client");
        assertFalse(customer.isAdded());
        save(main, designer);
        // The card's content becoming "Client" shows that the rename reached the server and the
        // list reloaded.
        waitFor(() -> card(main, "Visit report") != null && "Client".equals(card(main, "Visit report").getContent()));
    }

    @Test
    public void attributeScreensRefuseTheirMistakeAndReturnTheirExtras() {
        // Each screen, its label field and the message its mistake shows.
        Object[][] screens = {{EditTextAttributesActivity.class, R.id.label_edit_text, R.string.labelIsRequired},
                {CheckBoxAttributesActivity.class, R.id.label_check_box, R.string.labelIsRequired},
                {DatePickerAttributesActivity.class, R.id.label_edit_text, R.string.labelIsRequired},
                {TimePickerAttributesActivity.class, R.id.label_edit_text, R.string.labelIsRequired},
                {RatingBarAttributesActivity.class, R.id.label_edit_text, R.string.labelIsRequired},
                {RadioGroupAttributesActivity.class, R.id.label_edit_text, R.string.labelOptionsAreRequired},
                {SpinnerAttributesActivity.class, R.id.label_edit_text, R.string.configureIncorrect},
                {SpinnerAdminsAttributesActivity.class, R.id.label_edit_text, R.string.configureIncorrect}};
        // Each screen is opened with an empty label and the same id. OK must show the screen's own
        // toast and keep it open; after a label is typed, and an option where the screen has an
        // add-option button, OK returns RESULT_OK.
        for (Object[] screen : screens) {
            Intent intent = new Intent(context, (Class<?>) screen[0]).putExtra("id", "Size").putExtra("isNew", false)
                    .putExtra("label", "").putExtra("required", true);
            Activity activity = start((Class<? extends Activity>) screen[0], intent);
            // toastAfter runs the action and returns the text of the toast it raised.
            assertEquals(activity.getString((Integer) screen[2]), toastAfter(() -> shadowOf(activity).clickMenuItem(R.id.menu_action_okay)));
            assertFalse(activity.isFinishing());

            ((EditText) activity.findViewById((Integer) screen[1])).setText("Size");
            if (activity.findViewById(R.id.btn_add_radio_button) != null)
                addOption(activity.getWindow().getDecorView(), "Large");
            shadowOf(activity).clickMenuItem(R.id.menu_action_okay);
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            // The label typed and the id sent in are both echoed back, each as "Size".
            assertEquals("Size", result.getStringExtra("label"));
            assertEquals("Size", result.getStringExtra("id"));
            if (activity.findViewById(R.id.btn_add_radio_button) != null)
                assertEquals("[Large]", String.valueOf(result.getStringArrayListExtra("options")));
        }

        // The work sheet, with the data sources its caller sends, refuses a blank formula, then
        // returns the column it makes.
        Intent intent = new Intent(context, WorkSheetAttributesActivity.class).putExtra("id", "Sheet").putExtra("isNew", true)
                .putExtra("label", "Sheet").putExtra("jsonData", "{\"DataSource\":{\"Orders\":{\"a\":\"Item\",\"b\":\"Unit Price\"}}}");
        // The data source Orders has columns a (Item) and b (Unit Price); OK before any column is
        // made is refused.
        WorkSheetAttributesActivity sheet = start(WorkSheetAttributesActivity.class, intent);
        assertEquals("Configuration is not correct.", toastAfter(() -> shadowOf(sheet).clickMenuItem(R.id.menu_action_okay)));
        ((Spinner) sheet.findViewById(R.id.data_source_spinner)).setSelection(0);
        ShadowLooper.idleMainLooper();
        // The columns layout's first child is the column spinner; choosing position 2 opens the
        // formula dialog.
        Spinner column = (Spinner) ((ViewGroup) sheet.findViewById(R.id.columns_layout_root)).getChildAt(0);
        column.setSelection(2);
        ShadowLooper.idleMainLooper();
        AlertDialog formula = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) formula.findViewById(R.id.label_edit_text)).setText("Total");
        // A formula dialog with a label but no formula is refused with a toast.
        assertEquals("Formula can not be Blank", toastAfter(() -> formula.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        // Selecting position 2 again reopens the dialog, this time with a formula and label.
        column.setSelection(2);
        ShadowLooper.idleMainLooper();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.formula_edit_text)).setText("Orders.Item * 2");
        ((EditText) again.findViewById(R.id.label_edit_text)).setText("Total");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(sheet).clickMenuItem(R.id.menu_action_okay);
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
        // The column's ElementID joins the data source and the label ("Orders.Total"), and its
        // formula is kept in MetaData with ValueType FORMULAE.
        assertEquals("{\"ElementType\":\"DATA_SOURCE\",\"FieldLabel\":\"Sheet\",\"SequenceNo\":1,\"DataType\":\"TABLE\",\"ValueType\":\"LINKED_VALUE\","
                + "\"LinkedTo\":\"Orders\",\"Elements\":[{\"SequenceNo\":1,\"ElementType\":\"TEXT_VIEW\",\"ElementID\":\"Orders.Total\","
                + "\"FieldLabel\":\"Total\",\"ValueType\":\"FORMULAE\",\"MetaData\":{\"Formula\":\"Orders.Item * 2\"}}]}",
                shadowOf(sheet).getResultIntent().getStringExtra("jsonData"));
    }
}
