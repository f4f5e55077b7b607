/*
 * Builds a read-only form screen at runtime from widget descriptions and appends it to a shared
 * TableLayout. Each description names a widget and carries a list of named properties.
 * generateAndAddWidgetsOnScreen walks the inputs in order: it expands panel and card descriptions
 * into their nested children, and for every other input it asks getDynamicView for a view and then
 * applyProperties to configure it. getDynamicView maps a widget name either to a custom control or
 * to a class built by reflection. applyProperties first disables the view and then applies each
 * property by name, sometimes building a replacement spinner in the target table. Each view that
 * is kept is recorded with its property map in viewWidgetPropertiesMap, so its value can be read
 * back later.
 */
package me.twig.twigme.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.google.gson.Gson;
import com.tokenautocomplete.TokenCompleteTextView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.twig.rte.rteditor.RTEditText;
import me.twig.twigme.R;
import me.twig.twigme.adapters.AutoCompleteTextViewAdapter;
import me.twig.twigme.adapters.CustomSuperSpinnerAdapter;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.InputWidgetDataModel;
import me.twig.twigme.models.SearchSuggestionModel;
import me.twig.twigme.models.SuperSpinnerModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the context, host activity and target table for one screen. Its maps and first-click flag
 * accumulate across every call, so a second generateAndAddWidgetsOnScreen call on the same
 * instance adds to what the first one recorded.
 */
public class InteractionHelper {

    /**
     * Used for resources, screen density and the plain container layouts. Reflective construction
     * and most custom widgets use parentActivity instead.
     */
    Context context;
    Activity parentActivity;
    /**
     * Root table that receives every top-level row, panel title, panel body and card.
     * generateAndAddWidgetsOnScreen returns this same instance rather than a new table.
     */
    TableLayout tl;
    InputWidgetDataSource[] inputWidgetDataSources;
    static final String TAG = "TwigMe";

    /**
     * One flag for the whole helper, not one per panel. Only the first title click on any panel
     * built by this instance makes the extra initLayout call before toggling.
     */
    private boolean isFirstClick = true;

    /**
     * Keyed by view identity, so two views built from identical descriptions get separate entries.
     * The value is the name-to-property map of the description that produced the view. Cards are
     * recorded here, and so are spinners created by applyProperties. Panel title buttons and the
     * panel and card wrapper layouts are not recorded.
     */
    private Map<View, Map<String, InputWidgetDataModel.WidgetProperties>> viewWidgetPropertiesMap = new HashMap<>();
    /**
     * Keyed by widget type name, so each put for an already-seen type replaces the earlier map.
     * Only the map of the last widget of each type survives, e.g. two EditText inputs leave just
     * the second one's map.
     */
    private Map<String, Map<String, InputWidgetDataModel.WidgetProperties>> widgetToWidgetPropertiesMap = new HashMap<>();


    /**
     * Only stores the collaborators; nothing is built until generateAndAddWidgetsOnScreen runs.
     */
    public InteractionHelper(Context context, Activity parentActivity, TableLayout tl){

        this.context = context;
        this.parentActivity = parentActivity;
        this.tl = tl;
    }

    /**
     * Every view built so far with its property map; a replaced spinner is listed under the
     * spinner that is shown. The screen reads each value back under the map's ID property.
     */
    public Map<View, Map<String, InputWidgetDataModel.WidgetProperties>> getViewWidgetPropertiesMap() {
        // Returns the field itself, so callers see entries added by later builds, and any change a
        // caller makes is seen by this helper too.
        return viewWidgetPropertiesMap;
    }

    // Function that sets up the screen with widgets
    public TableLayout generateAndAddWidgetsOnScreen(InputWidgetDataSource inputWidgetDataSource){

        // A null source, null inputs or an empty array add nothing, and tl comes back unchanged.
        // Inputs are handled in array order, so the on-screen order follows the source. Each input
        // takes exactly one of three branches, chosen by its widget name: expandable panel, card,
        // or a plain widget.
        if(inputWidgetDataSource != null && inputWidgetDataSource.inputs != null && inputWidgetDataSource.inputs.length>0){

            for (int i = 0; i < inputWidgetDataSource.inputs.length; i++) {

                // A row is made for every input, but only the plain-widget branch adds it to tl.
                // Panels and cards attach their own containers directly to tl.
                TableRow tableRowPara = new TableRow(context);
                tableRowPara.setLayoutParams(new TableRow.LayoutParams());

                InputWidgetDataModel inputWidgetDataModel = inputWidgetDataSource.inputs[i];
                InputWidgetDataModel.WidgetProperties[] widgetPropertiesArr = inputWidgetDataModel.getProperties();

                // Gives a name-keyed lookup of this input's properties. With duplicate names, the
                // later property replaces the earlier one. Names keep their original case here,
                // while the switches below compare upper-cased names.
                Map<String, InputWidgetDataModel.WidgetProperties> widgetPropertiesMap = new HashMap<>();
                for(InputWidgetDataModel.WidgetProperties wp:widgetPropertiesArr){
                    widgetPropertiesMap.put(wp.getName(), wp);
                }

                // IF THE WHOLE WIDGET IS AN EXPANDABLE WIDGET THEN THIS BLOCK WILL BE USED
                if(inputWidgetDataModel.getWidget().equals("android.widget.ExpandablePanel")){
                    try{
                        // Density converts dp values to pixels, and each cast truncates. At
                        // density 2.0 the 10 dp bottom margin becomes 20 px. At density 1.5, 4 dp
                        // becomes 6 px, while 3 dp becomes 4 px because 4.5 is cut down.
                        final double densityMultiplier = context.getResources().getDisplayMetrics().density;
                        final ExpandableLinearLayout expandablePanelLL = new ExpandableLinearLayout(context);

                        //Setting style configurations
                        expandablePanelLL.setDuration(200);
                        expandablePanelLL.setOrientation(LinearLayout.VERTICAL);
                        // Full-width, wrap-content parameters for the collapsible container that
                        // is added to tl after all panel properties are processed.
                        TableLayout.LayoutParams llParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                        llParams.setMargins(0,0,0,(int)(10*densityMultiplier));
                        expandablePanelLL.setLayoutParams(llParams);

                        //EXPANDABLEPANEL CHILD LAYOUT
                        TableLayout panelChildLL = new TableLayout(context);
                        // The inner table holds the panel's children. It is the table handed to
                        // applyProperties, so any spinner row that applyProperties builds for a
                        // child lands inside the panel, ahead of that child.
                        TableLayout.LayoutParams panelChildLLParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                        panelChildLLParams.setMargins((int) (4*densityMultiplier), 0, (int) (4*densityMultiplier), (int) (4*densityMultiplier));
                        panelChildLL.setLayoutParams(panelChildLLParams);
                        panelChildLL.setPadding((int) (8*densityMultiplier),(int) (8*densityMultiplier),(int) (8*densityMultiplier),(int) (8*densityMultiplier));
                        panelChildLL.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

                        // View elevation exists only from API 21 (LOLLIPOP), so older devices show
                        // the white body without a shadow.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            panelChildLL.setElevation(8);
                        }

                        // Each panel gets its own title button, but the button joins tl only
                        // through the PANELTITLE or ICON cases below. A panel with neither
                        // property has no visible title and no way to toggle its body.
                        final Button panelTitle = new Button(context);
                        panelTitle.setBackgroundResource(R.drawable.button_borders_primary);
                        panelTitle.setTextColor(ContextCompat.getColor(context, R.color.ColorPrimaryDark));
                        panelTitle.setAllCaps(false);

                        // Properties run in array order. The title is added to tl when PANELTITLE
                        // is reached, and the body only after this loop ends, so the title always
                        // sits above the body in tl.
                        for(InputWidgetDataModel.WidgetProperties wp:widgetPropertiesArr) {
                            // Upper-casing lets "paneltitle", "PanelTitle" and "PANELTITLE" all
                            // reach the same case. Names not listed in the switch are ignored for
                            // the panel itself.
                            String widgetPropertyName = wp.getName().toUpperCase();
                            final String widgetPropertyValue = wp.getValue();

                            switch (widgetPropertyName){
                                case "PANELTITLE" : {
                                    // The Spanned returned by Html.fromHtml is concatenated with a
                                    // String, which turns it into plain text. Markup is therefore
                                    // stripped rather than styled, e.g. "<b>Info</b>" shows as
                                    // "Info" followed by the closed-state marker.
                                    panelTitle.setText(Html.fromHtml(widgetPropertyValue) + "   \u25bc");
                                    panelTitle.setGravity(Gravity.LEFT);
                                    panelTitle.setGravity(Gravity.CENTER_VERTICAL);
                                    // Each click flips the body between open and closed and then
                                    // moves focus to it. The extra initLayout before the toggle
                                    // happens only on the first click this helper ever sees; the
                                    // one after the toggle happens on every click.
                                    panelTitle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if(isFirstClick) {
                                                expandablePanelLL.initLayout();
                                                isFirstClick = false;
                                            }
                                            expandablePanelLL.toggle();
                                            expandablePanelLL.initLayout();
                                            expandablePanelLL.requestFocus();
                                        }
                                    });

                                    // The listener swaps the trailing marker on the title: one
                                    // character is set just before opening and the other just
                                    // before closing. Closing uses the same character as the
                                    // initial text set above, so the title starts in the closed
                                    // form.
                                    final Button expandButton = panelTitle;
                                    expandablePanelLL.setListener(new ExpandableLayoutListenerAdapter() {
                                        @Override
                                        public void onPreOpen() {
                                            expandButton.setText(Html.fromHtml(widgetPropertyValue) + "   \u25b2");
                                        }
                                        @Override
                                        public void onPreClose() {
                                            expandButton.setText(Html.fromHtml(widgetPropertyValue) + "   \u25bc");
                                        }
                                    });

                                    // Adding the title here puts it in tl before the body, which
                                    // is attached only after the property loop.
                                    tl.addView(panelTitle);
                                    break;
                                }
                                case "ICON" : {
                                    // Looks up a mipmap resource by name. getIdentifier returns 0
                                    // for an unknown name, in which case the icon step is skipped
                                    // without any log.
                                    int resourceId = context.getResources().getIdentifier(widgetPropertyValue, "mipmap", context.getPackageName());
                                    if (resourceId != 0) {
                                        panelTitle.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);
                                        // setCompoundDrawablePadding takes pixels, so this gap is
                                        // a fixed 15 px and does not scale with density like the
                                        // margins do.
                                        panelTitle.setCompoundDrawablePadding(15);

                                        // Re-adding the title so the table layout picks up the updated drawable
                                        tl.removeView(panelTitle);
                                        tl.addView(panelTitle);
                                    }
                                    break;
                                }
                                case "HIDDEN" : {
                                    // Only the title button is hidden. The panel body is still
                                    // added to tl after the loop, so its visibility then depends
                                    // only on the panel's own expanded state.
                                    panelTitle.setVisibility(View.GONE);
                                    break;
                                }
                                case "PANELWIDGETS" : {

                                    // The value must be a JSON array of widget descriptions. A
                                    // parse error here, or in any child, throws out of the whole
                                    // branch into the catch below. The body is then never added to
                                    // tl, even though the title may already be there.
                                    JSONArray panelWidgetsJSONArr = new JSONArray(widgetPropertyValue);

                                    for (int j = 0; j < panelWidgetsJSONArr.length(); j++) {
                                        JSONObject myObj = panelWidgetsJSONArr.getJSONObject(j);
                                        String objStr = myObj.toString();

                                        // Each array element is turned back into a JSON string and
                                        // mapped by Gson onto the same model type as the top-level
                                        // inputs. Nested descriptions therefore use the same
                                        // property names and values.
                                        Gson gson = new Gson();
                                        InputWidgetDataModel input = gson.fromJson(objStr, InputWidgetDataModel.class);

                                        InputWidgetDataModel.WidgetProperties[] childWidgetProps = input.getProperties();
                                        Map<String, InputWidgetDataModel.WidgetProperties> childWidgetPropertiesMap = new HashMap<>();
                                        for(InputWidgetDataModel.WidgetProperties wp2:childWidgetProps){
                                            childWidgetPropertiesMap.put(wp2.getName(), wp2);
                                        }

                                        // The panel's own properties are passed when creating the child view
                                        View view = this.getDynamicView(input.getWidget(), widgetPropertiesArr);

                                        // A null view means getDynamicView could not map or
                                        // construct the child. It is logged and skipped, and the
                                        // remaining children still build.
                                        if (view != null) {
                                            // Properties are applied before the view is attached.
                                            // Any replacement spinner row that applyProperties
                                            // creates is added to panelChildLL first, so it
                                            // appears above where this child would go.
                                            this.applyProperties(panelChildLL, view, childWidgetProps);

                                            // -------SPECIAL HANDLING OF RICH TEXT EDITOR -------
                                            if ("android.widget.RichTextEditor".equals(input.getWidget())) {
                                                // For a rich text editor, DEFAULT holds HTML
                                                // content. It is handled here, after
                                                // applyProperties, because the DEFAULT case in
                                                // applyProperties leaves RTEditText untouched.
                                                for (InputWidgetDataModel.WidgetProperties wpChild : childWidgetProps) {
                                                    String widget_prop_type = wpChild.getName().toUpperCase();
                                                    String widgetPropertyValue2 = wpChild.getValue();

                                                    switch (widget_prop_type) {
                                                        case "DEFAULT": {

                                                            if (view instanceof RTEditText) {

                                                                boolean isImagePresent = false;

                                                                // Builds a media record for each embedded image
                                                                try {
                                                                    // The lookbehind starts matching right after each
                                                                    // exact <img src=" and stops before the next double
                                                                    // quote. For <img src="a.png"> the match is a.png.
                                                                    // Matching is case-sensitive, and only double-quoted
                                                                    // src attributes placed directly after <img are
                                                                    // found.
                                                                    Pattern p = Pattern.compile("(?<=<img src=\")[^\"]*");
                                                                    Matcher m = p.matcher(widgetPropertyValue2);
                                                                    while (m.find()) {
                                                                        String remotePath = (m.group());
                                                                        JSONObject mediaObj = new JSONObject();
                                                                        mediaObj.put("rte_id", String.valueOf(view.getId()));
                                                                        mediaObj.put("media_remote_path", remotePath);
                                                                        mediaObj.put("media_local_path", "");
                                                                        mediaObj.put("media_value", widgetPropertyValue2);
                                                                        isImagePresent = true;
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }

                                                                // If even one image path was matched, the editor is
                                                                // left without its initial content. Only HTML with
                                                                // no matched image is loaded through
                                                                // setRichTextEditing.
                                                                if (!isImagePresent) {
                                                                    ((RTEditText) view).setRichTextEditing(true, widgetPropertyValue2);
                                                                }
                                                            }
                                                            break;

                                                        }
                                                    }
                                                }
                                            }
                                            // -------SPECIAL HANDLING OF RICH TEXT EDITOR END-------

                                            if (!(view instanceof SuperSpinner) && !(view instanceof Spinner && this.hasPropertyOfWidget(childWidgetProps, "LIST", false))) {
                                                // COPIES THE WIDGET PROPERTIES MAPS INTO THE CORRESPONDING DATA STRUCTURES
                                                viewWidgetPropertiesMap.put(view, childWidgetPropertiesMap);
                                                // A SuperSpinner, or a Spinner with a LIST property,
                                                // is neither registered nor added here, because
                                                // applyProperties has already placed and registered
                                                // a replacement spinner in panelChildLL. Every other
                                                // view is registered under both maps and then
                                                // appended to the panel body.
                                                widgetToWidgetPropertiesMap.put(input.getWidget(), childWidgetPropertiesMap);
                                                panelChildLL.addView(view);
                                            }
                                        }
                                        else {
                                            // The literal tag matches TAG; the child is dropped
                                            // and the loop moves on.
                                            Log.e("TwigMe","Unable to get VIEW for widget:" + input.getWidget());
                                        }
                                    }
                                    break;
                                }
                            }
                        }

                        // The body is attached only after every panel property is handled, so it
                        // always follows the title. If an ICON case re-added the title, the title
                        // moved to the end of tl at that moment, still before the body.
                        expandablePanelLL.addView(panelChildLL);
                        tl.addView(expandablePanelLL);
                    }
                    catch(Exception e){
                        // Any exception, such as bad JSON, a Gson mismatch or a missing resource,
                        // abandons the rest of this panel and is only logged. Later inputs in the
                        // source still build.
                        Log.e(TAG,e.toString());
                    }
                }

                // IF THE WHOLE WIDGET IS A CARDVIEW WIDGET THEN THIS BLOCK WILL BE USED
                else if(inputWidgetDataModel.getWidget().equals("android.widget.CardView")){
                    try {

                        // Same truncating dp-to-pixel conversion as for panels. At density 3.0,
                        // the 8 dp bottom margin becomes 24 px and the other sides 12 px.
                        final double densityMultiplier = context.getResources().getDisplayMetrics().density;
                        CardView cardView = new CardView(context);

                        //Setting style configurations
                        TableLayout.LayoutParams llParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                        llParams.setMargins((int) (4*densityMultiplier), (int) (4*densityMultiplier), (int) (4*densityMultiplier), (int) (8*densityMultiplier));
                        cardView.setLayoutParams(llParams);

                        //CARDVIEW CHILD LAYOUT
                        final TableLayout cardChildTLLayout = new TableLayout(context);
                        TableLayout.LayoutParams cardChildLLParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                        cardChildLLParams.setMargins((int) (4*densityMultiplier), (int) (4*densityMultiplier), (int) (4*densityMultiplier), (int) (4*densityMultiplier));
                        cardChildTLLayout.setLayoutParams(cardChildLLParams);

                        for (InputWidgetDataModel.WidgetProperties wp : widgetPropertiesArr) {
                            String widgetPropertyName = wp.getName().toUpperCase();
                            String widgetPropertyValue = wp.getValue();
                            switch (widgetPropertyName) {
                                // The property name is matched exactly as spelled here,
                                // BACKGROUDCOLOR. Color.parseColor accepts forms such as #RRGGBB
                                // or #AARRGGBB. If parsing fails, the white fallback is set on
                                // cardView, not on the inner table.
                                case "BACKGROUDCOLOR": {
                                    try {
                                        cardChildTLLayout.setBackgroundColor(Color.parseColor(widgetPropertyValue));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        cardView.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
                                    }
                                    break;
                                }
                                case "HIDDEN": {
                                    // The card is hidden, but it is still added to tl and its
                                    // children are still built and registered.
                                    cardView.setVisibility(View.GONE);
                                    break;
                                }
                                case "CARDWIDGETS": {

                                    // Same JSON-array rule as PANELWIDGETS. A malformed array or
                                    // element aborts the rest of the card through the outer catch,
                                    // and the card is then never attached to tl.
                                    JSONArray cardWatchersJSONArr = new JSONArray(widgetPropertyValue);

                                    for (int j = 0; j < cardWatchersJSONArr.length(); j++) {

                                        JSONObject myObj = cardWatchersJSONArr.getJSONObject(j);
                                        String objStr = myObj.toString();
                                        Gson gson2 = new Gson();
                                        InputWidgetDataModel inputWatcher = gson2.fromJson(objStr, InputWidgetDataModel.class);

                                        InputWidgetDataModel.WidgetProperties[] childWatcherWidgetProps = inputWatcher.getProperties();
                                        Map<String, InputWidgetDataModel.WidgetProperties> childWatcherWidgetPropertiesMap = new HashMap<>();
                                        for (InputWidgetDataModel.WidgetProperties wp2 : childWatcherWidgetProps) {
                                            childWatcherWidgetPropertiesMap.put(wp2.getName(), wp2);
                                        }

                                        // The card's own properties are passed when creating the child view
                                        final View view = this.getDynamicView(inputWatcher.getWidget(), widgetPropertiesArr);

                                        // A null view is only logged; the loop continues with the
                                        // next child description.
                                        if (view != null) {

                                            // applyProperties targets the card table, so any
                                            // replacement spinner row it builds is appended to the
                                            // card table ahead of the grouping logic below.
                                            this.applyProperties(cardChildTLLayout, view, childWatcherWidgetProps);

                                            // -------SPECIAL HANDLING OF RICH TEXT EDITOR -------
                                            if ("android.widget.RichTextEditor".equals(inputWatcher.getWidget())) {
                                                // Same rich-text DEFAULT handling as in panels: the
                                                // content is loaded only when no image src is
                                                // matched in it.
                                                for (InputWidgetDataModel.WidgetProperties wpChild : childWatcherWidgetProps) {
                                                    String widget_prop_type = wpChild.getName().toUpperCase();
                                                    String widgetPropertyValue2 = wpChild.getValue();

                                                    switch (widget_prop_type) {
                                                        case "DEFAULT": {

                                                            if (view instanceof RTEditText) {

                                                                boolean isImagePresent = false;

                                                                // Builds a media record for each embedded image
                                                                try {
                                                                    Pattern p = Pattern.compile("(?<=<img src=\")[^\"]*");
                                                                    Matcher m = p.matcher(widgetPropertyValue2);
                                                                    while (m.find()) {
                                                                        String remotePath = (m.group());
                                                                        JSONObject mediaObj = new JSONObject();
                                                                        mediaObj.put("rte_id", String.valueOf(view.getId()));
                                                                        mediaObj.put("media_remote_path", remotePath);
                                                                        mediaObj.put("media_local_path", "");
                                                                        mediaObj.put("media_value", widgetPropertyValue2);
                                                                        isImagePresent = true;
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }

                                                                if (!isImagePresent) {
                                                                    ((RTEditText) view).setRichTextEditing(true, widgetPropertyValue2);
                                                                }
                                                            }
                                                            break;

                                                        }
                                                    }
                                                }
                                            }
                                            // -------SPECIAL HANDLING OF RICH TEXT EDITOR END-------

                                            // Widgets sharing a HORIZONTALGROUP tag are placed on one row.
                                            // If the group already exists it is reused, otherwise a new horizontal group is created
                                            LinearLayout hzGroupLL = null;
                                            // Set only when this child created a new group, which
                                            // must then be attached to the card table. An existing
                                            // group found by tag is already attached.
                                            boolean addLayout = false;

                                            // A second pass over the child's properties for
                                            // card-only layout keys, applied after
                                            // applyProperties. Its ID case sets the tag for every
                                            // view type, not only for CustomEditText as in
                                            // applyProperties.
                                            for (InputWidgetDataModel.WidgetProperties objWatcherWidgetProps : childWatcherWidgetProps) {
                                                String objName = objWatcherWidgetProps.getName().toUpperCase();
                                                String objValue = objWatcherWidgetProps.getValue();
                                                // Captured as final so the click listener can read
                                                // the list of tags when it runs.
                                                final String[] objValueArr = objWatcherWidgetProps.getValues();

                                                switch (objName) {
                                                    case "ID": {
                                                        // This tag is what findViewWithTag matches in the
                                                        // SHOW_REMAINING_WIDGETS listener, so a child can be
                                                        // toggled by listing its ID string.
                                                        view.setTag(objValue);
                                                        break;
                                                    }
                                                    case "HORIZONTALGROUP": {
                                                        // findViewWithTag searches the card table and
                                                        // everything inside it. Every child with the same
                                                        // HORIZONTALGROUP value therefore joins the one row
                                                        // created by the first of them.
                                                        hzGroupLL = (LinearLayout) cardChildTLLayout.findViewWithTag(objValue);

                                                        if (hzGroupLL == null) {
                                                            hzGroupLL = new LinearLayout(context);
                                                            LinearLayout.LayoutParams hzGroupLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                            hzGroupLL.setLayoutParams(hzGroupLLParams);
                                                            hzGroupLL.setOrientation(LinearLayout.HORIZONTAL);
                                                            hzGroupLL.setWeightSum(1.0f);
                                                            hzGroupLL.setTag(objValue);
                                                            addLayout = true;
                                                        }
                                                        break;
                                                    }
                                                    case "SHOW_REMAINING_WIDGETS": {
                                                        // The toggle state lives in this view's own tag.
                                                        // Starting from an ID tag such as "more", the first
                                                        // click takes the else branch, shows each listed
                                                        // widget and sets the tag to "expanded"; the second
                                                        // click hides them and sets "collapsed". After the
                                                        // first click the ID tag is gone, so the view can no
                                                        // longer be found by it.
                                                        view.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                // Toggles the widgets listed in the property between shown and hidden
                                                                if (view.getTag() != null && view.getTag().toString().equals("expanded")) {
                                                                    for(int i=0; i<objValueArr.length; i++) {
                                                                        if(cardChildTLLayout.findViewWithTag(objValueArr[i])!=null){
                                                                            cardChildTLLayout.findViewWithTag(objValueArr[i]).setVisibility(View.GONE);
                                                                        }
                                                                    }
                                                                    // Tags in the list that match no view in the card
                                                                    // are skipped in both directions.
                                                                    view.setTag("collapsed");
                                                                } else {
                                                                    for(int i=0; i<objValueArr.length; i++) {
                                                                        if(cardChildTLLayout.findViewWithTag(objValueArr[i])!=null){
                                                                            cardChildTLLayout.findViewWithTag(objValueArr[i]).setVisibility(View.VISIBLE);
                                                                        }
                                                                    }
                                                                    view.setTag("expanded");
                                                                }

                                                            }
                                                        });
                                                        break;
                                                    }
                                                    case "SHOW_ON_CLICK": {
                                                        // Starts hidden. It becomes visible when a
                                                        // SHOW_REMAINING_WIDGETS control whose list includes
                                                        // this child's ID tag is clicked.
                                                        view.setVisibility(View.GONE);
                                                        break;
                                                    }
                                                }
                                            }

                                            // There are three placements. A new group receives the
                                            // view and is then appended to the card table. An
                                            // existing group receives the view and keeps its
                                            // original position. A view with no group is appended
                                            // directly. Grouped views get LinearLayout parameters
                                            // with weight 1, replacing the TableRow parameters set
                                            // by applyProperties.
                                            if (addLayout == true) {
                                                LinearLayout.LayoutParams widgetParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                widgetParams.weight = 1.0f;
                                                view.setLayoutParams(widgetParams);
                                                hzGroupLL.addView(view);
                                                cardChildTLLayout.addView(hzGroupLL);
                                            } else {
                                                if (hzGroupLL != null) {
                                                    LinearLayout.LayoutParams widgetParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                    widgetParams.weight = 1.0f;
                                                    view.setLayoutParams(widgetParams);
                                                    hzGroupLL.addView(view);
                                                } else {
                                                    cardChildTLLayout.addView(view);
                                                }
                                            }

                                            // Unlike the panel branch, the view was attached above
                                            // whatever its type; this test only decides
                                            // registration. A Spinner with LIST therefore stays in
                                            // the card hidden, while the replacement spinner from
                                            // applyProperties is the one registered.
                                            if (!(view instanceof SuperSpinner) && !(view instanceof Spinner && this.hasPropertyOfWidget(childWatcherWidgetProps, "LIST", false))) {
                                                // COPIES THE WIDGET PROPERTIES MAPS INTO THE CORRESPONDING DATA STRUCTURES
                                                viewWidgetPropertiesMap.put(view, childWatcherWidgetPropertiesMap);
                                                widgetToWidgetPropertiesMap.put(inputWatcher.getWidget(), childWatcherWidgetPropertiesMap);
                                            }
                                        } else {
                                            Log.e("TwigMe", "Unable to get VIEW for widget:" + inputWatcher.getWidget());
                                        }
                                    }

                                    // COPIES THE CARD'S OWN PROPERTIES MAP INTO THE CORRESPONDING DATA STRUCTURES
                                    viewWidgetPropertiesMap.put(cardView, widgetPropertiesMap);
                                    // The card's own entry is recorded inside the CARDWIDGETS
                                    // case, so a card described without that property is never
                                    // registered. A card with two such properties is recorded
                                    // twice under the same key.
                                    widgetToWidgetPropertiesMap.put(inputWidgetDataModel.getWidget(), widgetPropertiesMap);
                                    break;
                                }
                            }
                        }

                        // The card is added to tl even when HIDDEN set it to GONE, so it keeps its
                        // place in tl.
                        cardView.addView(cardChildTLLayout);
                        tl.addView(cardView);

                    } catch (Exception e) {
                        // A failure anywhere in the card skips attaching it to tl and is only
                        // logged; later inputs still build.
                        Log.e(TAG, e.toString());
                    }
                }
                else {

                    // Anything that is not a panel or card becomes a single view in its own table
                    // row. The input's own properties are passed, so getDynamicView can read
                    // READ_ONLY for upload widgets.
                    View view = this.getDynamicView(inputWidgetDataModel.getWidget(), widgetPropertiesArr);

                    if (view != null) {

                        // tl itself is the target table, so a replacement spinner row built by
                        // applyProperties is appended to tl before this input's own row.
                        this.applyProperties(tl, view, widgetPropertiesArr);

                        // -------SPECIAL HANDLING OF RICH TEXT EDITOR -------
                        if ("android.widget.RichTextEditor".equals(inputWidgetDataModel.getWidget())) {
                            // Same rich-text DEFAULT handling as for panel and card children.
                            for (InputWidgetDataModel.WidgetProperties wp2 : widgetPropertiesArr) {
                                String widget_prop_type = wp2.getName().toUpperCase();
                                String widgetPropertyValue2 = wp2.getValue();
                                String[] widgetPropertyValueArr2 = wp2.getValues();

                                switch (widget_prop_type) {
                                    case "DEFAULT": {

                                        if (view instanceof RTEditText) {

                                            boolean isImagePresent = false;

                                            // Builds a media record for each embedded image
                                            try {
                                                Pattern p = Pattern.compile("(?<=<img src=\")[^\"]*");
                                                Matcher m = p.matcher(widgetPropertyValue2);
                                                while (m.find()) {
                                                    String remotePath = (m.group());
                                                    JSONObject mediaObj = new JSONObject();
                                                    mediaObj.put("rte_id", String.valueOf(view.getId()));
                                                    mediaObj.put("media_remote_path", remotePath);
                                                    mediaObj.put("media_local_path", "");
                                                    mediaObj.put("media_value", widgetPropertyValue2);
                                                    isImagePresent = true;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            if (!isImagePresent) {
                                                ((RTEditText) view).setRichTextEditing(true, widgetPropertyValue2);
                                            }
                                        }
                                        break;

                                    }
                                }
                            }
                        }
                        // -------SPECIAL HANDLING OF RICH TEXT EDITOR END-------

                        if (!(view instanceof SuperSpinner) && !(view instanceof Spinner && this.hasPropertyOfWidget(widgetPropertiesArr, "LIST", false))) {

                            // COPIES THE WIDGET PROPERTIES MAPS INTO THE CORRESPONDING DATA STRUCTURES
                            viewWidgetPropertiesMap.put(view, widgetPropertiesMap);
                            widgetToWidgetPropertiesMap.put(inputWidgetDataModel.getWidget(), widgetPropertiesMap);

                            // Rating bars are wrapped in a LinearLayout before going into the row.
                            // applyProperties skips the TableRow parameters for them, and the
                            // full-width wrapper carries those parameters instead.
                            if(view instanceof RatingBar){
                                LinearLayout ratingBarLL = new LinearLayout(context);
                                TableRow.LayoutParams llParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                                ratingBarLL.setLayoutParams(llParams);
                                ratingBarLL.addView(view);
                                tableRowPara.addView(ratingBarLL);
                            }
                            else{
                                tableRowPara.addView(view);
                            }


                        }
                    }
                    else {
                        Log.e("TwigMe","Unable to get VIEW for widget:" + inputWidgetDataModel.getWidget());
                    }

                    // The row is added even when the view was null or replaced by a spinner, which
                    // leaves an empty row in tl.
                    tl.addView(tableRowPara);
                }

            }

        }

        // Returns the same table passed to the constructor, now holding every row and container
        // added above.
        return tl;
    }


    // Function that returns an appropriate view widget based on the widget name
    public View getDynamicView(String widget_name, InputWidgetDataModel.WidgetProperties[] widgetPropertiesArr){

        // Any failure in the mapping or reflection below yields null instead of an exception, and
        // every caller in this file checks for null.
        View view = null;
        try {

            // Handling File Upload
            if (widget_name.equals("FileInput")) {
                // Several names are aliases for a plain Button: FileInput, IdentityInput and
                // ISBNIdentityInput here, and ResetPasswordInput below. Each alias ends up as
                // android.widget.Button built by reflection, and applyProperties gives it a look
                // through FILETYPE, IDTYPE or ISBNTYPE.
                widget_name = "android.widget.Button";
            }

            if (widget_name.equals("IdentityInput")) {
                widget_name = "android.widget.Button";
            }

            if (widget_name.equals("ISBNIdentityInput")) {
                widget_name = "android.widget.Button";
            }

            // Returned directly, skipping name prefixing and reflection. initView is called first,
            // so applyProperties receives a picker that is already set up.
            if(widget_name.equals("AssetPickerInput")){
                AssetPickerView assetPickerView = new AssetPickerView(context, parentActivity);
                assetPickerView.initView();
                return assetPickerView;
            }

            // Handle AutoCompleteTextView
            if(widget_name.equals("android.widget.AutoCompleteTextView")){

                // The right-hand close icon clears any typed text when tapped. applyProperties
                // later removes both the icon and this listener for this view type, so in this
                // file's build path the clear action does not remain on the finished form.
                final CustomAutoCompleteTextView customAutoCompleteTextView = new CustomAutoCompleteTextView(parentActivity);
                customAutoCompleteTextView.setSingleLine(true);

                // ---CODE TO HANDLE AUTOCOMPLETE SUGGESTION---
                customAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_close, 0);
                customAutoCompleteTextView.setDrawableClickListener(new CustomAutoCompleteTextView.DrawableClickListener() {
                    @Override
                    public void onClick(CustomAutoCompleteTextView.DrawableClickListener.DrawablePosition target) {
                        switch (target) {
                            case RIGHT:
                                // Only clears non-empty text; a tap on an empty field does
                                // nothing.
                                if (customAutoCompleteTextView.getText().toString().length() > 0) {
                                    customAutoCompleteTextView.setText("");
                                }
                                break;

                            default:
                                break;
                        }
                    }

                });
                // ---CODE TO HANDLE AUTOCOMPLETE SUGGESTION END---
                return customAutoCompleteTextView;
            }

            if(widget_name.equals("android.widget.WidgetSearch")){
                // Single-line text field with a close icon, but no click listener is attached
                // here.
                final CustomEditText customEditText = new CustomEditText(parentActivity);
                customEditText.setSingleLine(true);
                customEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_close, 0);
                return customEditText;
            }


            if(widget_name.equals("MultiChoiceListView")){
                // Short names are rewritten to fully qualified helper names, which the later
                // checks match and return before reflection is reached.
                widget_name = "me.twig.twigme.helpers.MultiChoiceListView";
            }

            if(widget_name.equals("UploadFileWidget")){
                widget_name = "me.twig.twigme.helpers.UploadFileWidget";
            }

            // Handle the password reset type button
            if (widget_name.equals("ResetPasswordInput")) {
                // ResetPasswordInput is tested before the prefix step. Any other name without a
                // dot gets android.widget. in front, e.g. Spinner becomes android.widget.Spinner
                // and is built by reflection. A name that contains a dot is kept as a full class
                // name.
                widget_name = "android.widget.Button";
            }
            else if(!widget_name.contains(".")){
                // Appending the prefix for the Native widgets
                widget_name = "android.widget." + widget_name;
            }

            // The prefix step has already turned RichTextEditor into
            // android.widget.RichTextEditor, which is why that longer form is matched here and
            // redirected to RTEditText.
            if(widget_name.equals("android.widget.RichTextEditor")){
                widget_name = "me.twig.rte.rteditor.RTEditText";
            }

            // Returns a LocalAutoComplete, not a SuperSpinner. Its LIST property is then handled
            // by the LocalAutoComplete case in applyProperties, which fills suggestions and picks
            // the default.
            if(widget_name.equals("android.widget.SuperSpinner")){
                return new LocalAutoComplete(parentActivity);
            }

            // Contact pickers become CustomEditText through reflection. CONTACTTYPE in
            // applyProperties then adds the contact icon and resets the view ID.
            if(widget_name.equals("android.widget.ContactPickerEditText")){
                widget_name = "me.twig.twigme.helpers.CustomEditText";
            }


            if(widget_name.equals("android.widget.ContactsCompletionView")){
                widget_name = "me.twig.twigme.helpers.ContactsCompletionView";
            }

            // Returned without reflection. The checkboxes are added later by the LIST case in
            // applyProperties, one per metadata entry, stacked vertically.
            if(widget_name.equals("me.twig.twigme.helpers.MultiChoiceListView")){
                MultiChoiceListLayout multiChoiceListLayout = new MultiChoiceListLayout(parentActivity);
                multiChoiceListLayout.setOrientation(LinearLayout.VERTICAL);
                return multiChoiceListLayout;
            }


            if(widget_name.equals("me.twig.twigme.helpers.UploadFileWidget")){
                // Enabled unless a READ_ONLY property has the value true in any case.
                // applyProperties then disables upload widgets anyway, so the finished widget is
                // read-only either way.
                boolean isEnable = !this.hasPropertyOfWidget(widgetPropertiesArr, "READ_ONLY", true);
                UploadFileWidget uploadFileWidget = new UploadFileWidget(parentActivity);
                if (uploadFileWidget != null) {
                    uploadFileWidget.setEnable(isEnable);
                    uploadFileWidget.createFileWidget();
                }
                return uploadFileWidget;
            }


            // Time, date and colour pickers are built as text fields that cannot be typed into: no
            // focus, no key listener and no long press, with an icon on the right. applyProperties
            // treats them as EditText, so its DatePicker and TimePicker branches never see them.
            if(widget_name.equals("android.widget.TimePicker")){

                final CustomEditText customEditText = new CustomEditText(parentActivity);
                customEditText.setFocusable(false);
                customEditText.setClickable(true);
                customEditText.setSingleLine(true);
                customEditText.setInputType(InputType.TYPE_CLASS_DATETIME);
                customEditText.setKeyListener(null);
                customEditText.setLongClickable(false);
                customEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_access_time, 0);
                return customEditText;



            }

            // Same read-only text field as the time picker, with a calendar icon instead of a
            // clock.
            if(widget_name.equals("android.widget.DatePicker")){
                final CustomEditText customEditText = new CustomEditText(parentActivity);
                customEditText.setFocusable(false);
                customEditText.setClickable(true);
                customEditText.setSingleLine(true);
                customEditText.setInputType(InputType.TYPE_CLASS_DATETIME);
                customEditText.setKeyListener(null);
                customEditText.setLongClickable(false);
                customEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_event, 0);

                return customEditText;
            }


            // Configured like the date and time fields but built as DateTimePicker, which the
            // DEFAULT case in applyProperties checks for separately.
            if(widget_name.equals("android.widget.DateTimePicker")){
                final DateTimePicker dateTimePicker = new DateTimePicker(parentActivity);
                dateTimePicker.setFocusable(false);
                dateTimePicker.setClickable(true);
                dateTimePicker.setSingleLine(true);
                dateTimePicker.setInputType(InputType.TYPE_CLASS_DATETIME);
                dateTimePicker.setKeyListener(null);
                dateTimePicker.setLongClickable(false);
                dateTimePicker.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_access_time, 0);

                return dateTimePicker;
            }


            // Same non-editable setup, but the input type is left at its default.
            if(widget_name.equals("android.widget.ColorPicker")){

                final CustomEditText customEditText = new CustomEditText(parentActivity);
                customEditText.setFocusable(false);
                customEditText.setClickable(true);
                customEditText.setSingleLine(true);
                customEditText.setKeyListener(null);
                customEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_change_color, 0);

                return customEditText;
            }

            if(widget_name.equals("android.widget.EditText")){
                // Plain EditText is swapped for CustomEditText, so the ID tag shortcut and
                // WIDGET_HELP in applyProperties apply to it.
                widget_name = "me.twig.twigme.helpers.CustomEditText";
            }


            // Any class with a public constructor that takes a single Context can be built here. A
            // missing class, a missing constructor or a result that is not a View lands in the
            // catch and returns null.
            Class<?> cl = Class.forName(widget_name);

            Constructor caller = cl.getConstructor((new Class[] {Context.class}));
            // Views are built with the activity, not the stored context.
            view = (View) caller.newInstance(new Object[] {parentActivity});

        }

        catch (Exception e){
            // Only the exception text is logged; the null result tells the caller to skip the
            // widget.
            Log.e(TAG,e.toString());
            view = null;
        }

        return view;
    }


    // Function that applied all the properties mentioned in json

    public void applyProperties(TableLayout tableLayout, View view, InputWidgetDataModel.WidgetProperties[] widgetPropertiesArr){

        // Used for the margins here and for the spinner sizes in the LIST case.
        final double densityMultiplier = context.getResources().getDisplayMetrics().density;

        // Full-width row parameters with weight 1 and 3 dp margins on all sides; at density 2.0
        // each margin is 6 px.
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins((int)(3 * densityMultiplier), (int)(3 * densityMultiplier), (int)(3 * densityMultiplier), (int)(3 * densityMultiplier));

        // Rating bars keep their own parameters, because the caller wraps them in a LinearLayout
        // and WIDTH can give them LinearLayout parameters.
        if(!(view instanceof RatingBar))
            view.setLayoutParams(params);

        // Each type in this chain is disabled before any property is read, whatever READ_ONLY
        // says. Only the first matching branch runs, so the order of the chain decides what a view
        // that matches several types gets. A plain Button matches none of these branches and stays
        // enabled.
        if(view instanceof CustomAutoCompleteTextView){
            CustomAutoCompleteTextView customAutoCompleteTextView = (CustomAutoCompleteTextView)view;
            customAutoCompleteTextView.setEnabled(false);
            // Undoes the clear icon and listener that getDynamicView attached to this type.
            customAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            customAutoCompleteTextView.setDrawableClickListener(null);
        }
        else if(view instanceof LocalAutoComplete){
            LocalAutoComplete localAutoComplete = (LocalAutoComplete) view;
            localAutoComplete.setEnabled(false);
            localAutoComplete.hideClearButton();
        }
        else if(view instanceof EditText){
            EditText editText = (EditText) view;
            editText.setEnabled(false);
        }
        else if(view instanceof RatingBar){
            RatingBar ratingBar = (RatingBar)view;
            ratingBar.setEnabled(false);
        }
        else if(view instanceof CheckBox){
            CheckBox checkBox = (CheckBox) view;
            checkBox.setEnabled(false);
        }
        else if(view instanceof DateTimePicker){
            DateTimePicker dateTimePicker = (DateTimePicker)view;
            dateTimePicker.setEnabled(false);
        }
        else if(view instanceof DatePicker){
            DatePicker datePicker = (DatePicker)view;
            datePicker.setEnabled(false);
        }
        else if(view instanceof TimePicker){
            TimePicker timePicker = (TimePicker)view;
            timePicker.setEnabled(false);
        }
        else if(view instanceof RadioGroup){
            RadioGroup radioGroup = (RadioGroup)view;
            radioGroup.setEnabled(false);
        }
        else if(view instanceof ContactsCompletionView){
            ContactsCompletionView contactsCompletionView = (ContactsCompletionView)view;
            contactsCompletionView.setEnabled(false);
        }
        else if(view instanceof UploadFileWidget){
            UploadFileWidget uploadFileWidget = (UploadFileWidget)view;
            uploadFileWidget.setEnable(false);
        }
        else if(view instanceof MultiChoiceListLayout){
            MultiChoiceListLayout multiChoiceList = (MultiChoiceListLayout) view;
            multiChoiceList.setEnabled(false);
        }



        // Every EditText, including the picker-style fields from getDynamicView, is reset to
        // capitalised multi-line text. NUMBERTYPE, MULTILINE and INPUTTYPEPASSWORD below can
        // override this because they run afterwards.
        if(view instanceof EditText){
            EditText editText = (EditText) view;

            editText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setSingleLine(false);
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            editText.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);

            // Mutates the parameters object already set on the view and sets it again: the bottom
            // margin becomes 10 dp (15 px at density 1.5) and the other three sides become 0.
            params.setMargins(0, 0, 0, (int)(10 * densityMultiplier));
            editText.setLayoutParams(params);
            editText.setPadding((int)(6 * densityMultiplier),0, (int)(6 * densityMultiplier), 0);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

            editText.setBackground(ContextCompat.getDrawable(context, R.drawable.edit_text_box_interaction_light_round));

        }


        // INTERCEPTION CALLS FROM THE WIDGETS
        // -----------------------------------
        for(InputWidgetDataModel.WidgetProperties wp:widgetPropertiesArr){
            // Properties run in array order, so where two of them touch the same setting the later
            // one wins. Names are compared upper-cased.
            String widgetPropertyName = wp.getName().toUpperCase();
            String widgetPropertyValue = wp.getValue();
            String[] widgetPropertyValueArr = wp.getValues();
            // Metadata is only read by the LIST case, to build suggestion, spinner and checkbox
            // entries.
            InputWidgetDataModel.WidgetMetadata[] metadataArr = wp.getMetadata();

            switch(widgetPropertyName){
                case "ID" : {
                    if (view instanceof RTEditText) {
                        ((RTEditText) view).setSingleLine(false);
                    }
                    // The ID string's hashCode becomes the view ID, so the same string always
                    // gives the same int, and findViewById with that hash finds the view again. A
                    // later CONTACTTYPE property overwrites this ID.
                    view.setId(widgetPropertyValue.hashCode());
                    // ---SHORTCUT TO ACCESS WIDGET WHEN ITS ONLY GIVEN ID AND DONT HAVE FULL WIDGET INFORMATION
                    if(view instanceof CustomEditText) {
                        view.setTag(widgetPropertyValue);
                    }
                    break;
                }
                // EditText is tested first and gets the raw text. Other TextViews render the value
                // as HTML with clickable links. Buttons and check boxes are TextViews on Android,
                // so they also get the HTML text.
                case "TEXT" : {
                    // If view is an edittext
                    if (view instanceof EditText) {
                        ((EditText) view).setText(widgetPropertyValue);
                    }
                    // If view is a text view
                    else if(view instanceof TextView){

                        TextView textView = (TextView)view;
                        // A null value shows an empty string instead of failing inside
                        // Html.fromHtml.
                        textView.setText(widgetPropertyValue != null ? Html.fromHtml(widgetPropertyValue) : "");
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    else if(view instanceof CheckBox) {
                        ((CheckBox) view).setText(widgetPropertyValue);
                    }
                    else if(view instanceof Button) {
                        ((Button) view).setText(widgetPropertyValue);
                    }
                    else if(view instanceof UploadFileWidget){
                        ((UploadFileWidget) view).setUploadButtonText(widgetPropertyValue);
                    }
                    break;
                }
                // DECIMAL in any case allows a decimal point. Any other value, including null,
                // allows whole numbers only.
                case "NUMBERTYPE" : {
                    if(view instanceof EditText){
                        if(widgetPropertyValue != null && widgetPropertyValue.equalsIgnoreCase("DECIMAL")){
                            ((EditText) view).setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        }
                        else{
                            ((EditText) view).setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                    }
                    break;
                }
                // Only "true" in any case gives unlimited multi-line input; any other value,
                // including null, makes the field single-line.
                case "MULTILINE" : {
                    if(view instanceof EditText){
                        if(widgetPropertyValue != null && widgetPropertyValue.equalsIgnoreCase("true")){
                            EditText editText = (EditText)view;
                            editText.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            editText.setSingleLine(false);
                            // Integer.MAX_VALUE effectively removes the line cap that
                            // setSingleLine(false) alone leaves in place.
                            editText.setMaxLines(Integer.MAX_VALUE);
                        }
                        else{
                            ((EditText) view).setSingleLine(true);
                        }
                    }
                    break;
                }
                // Same mipmap-by-name lookup as panel titles. An unknown name returns 0 and is
                // skipped, and views that are not buttons ignore the property.
                case "ICON" : {
                    if (view instanceof Button) {
                        int resourceId = context.getResources().getIdentifier(widgetPropertyValue, "mipmap", context.getPackageName());
                        if (resourceId != 0) {
                            Button button = (Button) view;
                            button.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);
                            button.setCompoundDrawablePadding(15);
                        }
                    }
                    break;
                }
                // Applies to any of the three view types the view belongs to, so a view matching
                // more than one test gets the same hint set each time.
                case "HINT" : {
                    if(view instanceof EditText){
                        ((EditText)view).setHint(widgetPropertyValue);
                    }
                    if(view instanceof ContactsCompletionView){
                        ((ContactsCompletionView)view).setHint(widgetPropertyValue);
                    }
                    if(view instanceof CustomAutoCompleteTextView){
                        ((CustomAutoCompleteTextView)view).setHint(widgetPropertyValue);
                    }
                    break;
                }
                // The value is a whole number of sp, e.g. "18" gives 18 sp. A non-integer such as
                // "18.5" throws inside the try, is printed, and leaves the size unchanged.
                case "TEXT_SIZE" : {
                    try {
                        if(view instanceof TextView){
                            int textSize = Integer.parseInt(widgetPropertyValue);
                            TextView textView = ((TextView) view);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                }
                // The current typeface is passed in, so the font family is kept and only the style
                // changes.
                case "TEXT_BOLD" : {
                    if(view instanceof TextView){
                        TextView textView = (TextView)view;
                        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                    }
                    break;
                }
                case "TEXT_ITALIC" : {
                    TextView textView = (TextView)view;
                    textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
                    break;
                }
                // TEXT_BOLD_ITALIC sets both styles in one property, instead of relying on
                // TEXT_BOLD and TEXT_ITALIC together.
                case "TEXT_BOLD_ITALIC" : {
                    TextView textView = (TextView)view;
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD_ITALIC);
                    break;
                }
                // ORing the flag keeps existing paint flags, such as anti-aliasing, while adding
                // the underline.
                case "TEXT_UNDERLINE" : {
                    TextView textView = (TextView)view;
                    textView.setPaintFlags(textView.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
                    break;
                }
                // Only the last six characters are used as RRGGBB, so any alpha or prefix is
                // dropped. For example "FF112233" becomes "#112233", and so does "#112233". Values
                // shorter than six characters are ignored.
                case "TEXT_COLOR" : {
                    if(widgetPropertyValue.length()>=6){
                        int color = Color.parseColor("#" + widgetPropertyValue.substring(widgetPropertyValue.length()- 6));
                        ((TextView) view).setTextColor(color);
                    }
                    break;
                }
                // Accepted but has no effect here; the input type comes from the EditText setup
                // above and from the specific cases below.
                case "INPUTTYPE": {
                    break;
                }
                // Password input hides the typed characters through the transformation method,
                // replacing the multi-line text input set earlier.
                case "INPUTTYPEPASSWORD" : {
                    if(view instanceof EditText)
                        ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ((EditText) view).setTransformationMethod(PasswordTransformationMethod.getInstance());
                    break;
                }
                // Sets both the maximum and the number of stars to the same integer, e.g. "5"
                // gives five stars with a maximum of 5.
                case "MAX": {
                    if(view instanceof RatingBar){
                        RatingBar ratingBar = (RatingBar) view;
                        ratingBar.setMax(Integer.parseInt(widgetPropertyValue));
                        ratingBar.setNumStars(Integer.parseInt(widgetPropertyValue));
                    }
                    break;
                }
                // Only "true" in any case shows the calendar view; any other value hides it.
                case "CALENDAR" : {
                    if(view instanceof DatePicker){
                        DatePicker datePicker = (DatePicker)view;
                        datePicker.setCalendarViewShown(Boolean.parseBoolean(widgetPropertyValue));
                    }
                    break;
                }
                // The property's value is not read. Any WIDTH on a rating bar gives it
                // wrap-content LinearLayout parameters with 3 dp margins, which suit the
                // LinearLayout wrapper the caller adds.
                case "WIDTH" : {
                    if(view instanceof RatingBar) {
                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params1.setMargins((int)(3 * densityMultiplier), (int)(3 * densityMultiplier), (int)(3 * densityMultiplier), (int)(3 * densityMultiplier));
                        ((RatingBar)view).setLayoutParams(params1);
                    }
                    break;
                }
                // One disabled radio button is added per value, in array order. DEFAULT matches
                // against these buttons' text, so BUTTONS must come before DEFAULT in the property
                // array for a default to be checked.
                case "BUTTONS" : {
                    if(view instanceof RadioGroup) {
                        for(String item: widgetPropertyValueArr){
                            RadioButton newRadioButton = new RadioButton(parentActivity);
                            newRadioButton.setText(item);
                            newRadioButton.setEnabled(false);
                            ((RadioGroup)view).addView(newRadioButton);
                        }
                    }

                    break;
                }
                // Gives upload-style buttons an outlined look with left, vertically centred text,
                // matching panel titles.
                case "FILETYPE" : {

                    if (view instanceof Button) {
                        view.setBackgroundResource(R.drawable.button_borders_primary);
                        Button button = (Button) view;
                        button.setTextColor(ContextCompat.getColor(context, R.color.ColorPrimaryDark));
                        button.setAllCaps(false);
                        button.setGravity(Gravity.LEFT);
                        button.setGravity(Gravity.CENTER_VERTICAL);
                    }
                    break;
                }
                // Replaces the view ID with the hash of the contact type value. If ID comes after
                // CONTACTTYPE in the array, the ID's hash wins instead.
                case "CONTACTTYPE" : {

                    if(view instanceof CustomEditText){
                        view.setId(widgetPropertyValue.hashCode());
                        CustomEditText customEditText = (CustomEditText) view;
                        customEditText.setSingleLine(true);
                        customEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_contact_phone, 0);
                    }
                    break;
                }
                // IDTYPE and ISBNTYPE give the button the same filled light style.
                case "IDTYPE" : {
                    if (view instanceof Button) {
                        view.setBackgroundResource(R.drawable.button_primary_light);
                        Button button = (Button) view;
                        button.setTextColor(ContextCompat.getColor(context, R.color.ColorPrimaryDark));
                    }
                    break;
                }
                // No effect here; the value is read in the METADATA case for auto-complete fields.
                case "ONCLICKURL" : {
                    break;
                }
                case "ISBNTYPE" : {

                    if (view instanceof Button) {
                        view.setBackgroundResource(R.drawable.button_primary_light);
                        Button button = (Button) view;
                        button.setTextColor(ContextCompat.getColor(context, R.color.ColorPrimaryDark));
                    }
                    break;
                }

                // LIST is handled per view type: suggestions for LocalAutoComplete, a replacement
                // spinner for SuperSpinner and Spinner, an asset list for the asset picker, and
                // checkboxes for multi-choice layouts.
                case "LIST" : {
                    // The suggestions come from the property's metadata entries, one suggestion
                    // per entry, in order.
                    if (view instanceof LocalAutoComplete) {

                        // Based on the metadata values, create autocomplete object list
                        List<SearchSuggestionModel> searchSuggestionModels = new ArrayList<>();

                        boolean isDependentWidget = false;

                        for (InputWidgetDataModel.WidgetMetadata widgetMetadata : metadataArr) {
                            String dep_id = widgetMetadata.getDep_id();
                            String on_dep_id = widgetMetadata.getOn_dep_id();

                            // A single entry with a non-null dep_id marks the whole widget as
                            // dependent.
                            if (dep_id != null) {
                                isDependentWidget = true;
                            }

                            String displayText = widgetMetadata.getDisplayText();
                            String returnObject = widgetMetadata.getReturnObject();

                            dep_id = widgetMetadata.getDep_id();
                            on_dep_id = widgetMetadata.getOn_dep_id();

                            SearchSuggestionModel searchSuggestionModelObj = new SearchSuggestionModel(
                                    displayText
                                    , returnObject
                                    , dep_id
                                    , on_dep_id
                                    , null
                                    , null
                                    , true
                            );

                            searchSuggestionModels.add(searchSuggestionModelObj);
                        }

                        // The adapter is built from the full suggestion list just made, and the
                        // clear button stays hidden unless a default is matched below.
                        final LocalAutoComplete customAutoCompleteTextView = (LocalAutoComplete) view;
                        customAutoCompleteTextView.setHasDependency(isDependentWidget);

                        // Create new adapter to dynamically binds values
                        AutoCompleteTextViewAdapter adapter = new AutoCompleteTextViewAdapter(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, searchSuggestionModels);

                        customAutoCompleteTextView.setAdapter(adapter);
                        customAutoCompleteTextView.setThreshold(0);
                        customAutoCompleteTextView.setSingleLine();
                        customAutoCompleteTextView.hideClearButton();

                        // CHECKING AND AUTOMATICALLY SELECTING THE DEFAULT VALUE
                        for(InputWidgetDataModel.WidgetProperties sp:widgetPropertiesArr) {
                            // Scans all properties again for DEFAULT, wherever it sits in the
                            // array.
                            String spName = sp.getName().toUpperCase();
                            String spValue = sp.getValue();
                            if(spName.equalsIgnoreCase("DEFAULT")){
                                for (int i = 0; i < searchSuggestionModels.size(); i++){
                                    String displayText = searchSuggestionModels.get(i).getDisplayText();
                                    // Matches display text ignoring case, and the first match
                                    // wins; e.g. DEFAULT "red" selects the suggestion "Red". With
                                    // no match, the field stays empty and no clear button is
                                    // shown.
                                    if(displayText.equalsIgnoreCase(spValue)) {

                                        customAutoCompleteTextView.showClearButton();

                                        customAutoCompleteTextView.setText(searchSuggestionModels.get(i).getDisplayText());
                                        customAutoCompleteTextView.manualFilterPerformShowAll();
                                        // The matched suggestion model is stored on the view as
                                        // well as its text, and the drop-down opened by the filter
                                        // call is closed again right after.
                                        customAutoCompleteTextView.setAfterTextChange(false);
                                        customAutoCompleteTextView.setSearchSuggestionModel(searchSuggestionModels.get(i));

                                        customAutoCompleteTextView.dismissDropDown();

                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else if (view instanceof SuperSpinner) {

                        // For a superspinner based on the metadata values, create spinnermodel list
                        List<SuperSpinnerModel> superSpinnerModels = new ArrayList<>();
                        // For SuperSpinner views a new spinner is built from the metadata, wrapped
                        // in a bordered layout and a table row, and added to tableLayout. The
                        // original view is hidden and the property map is registered under the new
                        // spinner.
                        for (InputWidgetDataModel.WidgetMetadata widgetMetadata : metadataArr) {
                            String dep_id = widgetMetadata.getDep_id();
                            String on_dep_id = widgetMetadata.getOn_dep_id();
                            String displayText = widgetMetadata.getDisplayText();
                            String returnObject = widgetMetadata.getReturnObject();

                            dep_id = widgetMetadata.getDep_id();
                            on_dep_id = widgetMetadata.getOn_dep_id();

                            SuperSpinnerModel superSpinnerModelObj = new SuperSpinnerModel(
                                    displayText
                                    , returnObject
                                    , dep_id
                                    , on_dep_id
                                    , null
                                    , null
                            );

                            superSpinnerModels.add(superSpinnerModelObj);
                        }

                        // A fresh spinner replaces the one passed in, so listeners or state on the
                        // original view do not carry over.
                        final SuperSpinner superSpinner = new SuperSpinner(this.parentActivity);

                        // super_spinner_rows.xml is the custom spinner layout file
                        CustomSuperSpinnerAdapter mCustomSpinnerAdapter = new CustomSuperSpinnerAdapter(context, R.layout.super_spinner_rows, superSpinnerModels );
                        superSpinner.setAdapter(mCustomSpinnerAdapter);
                        // The density is multiplied before truncating; for example, 1.5 gives 150 px
                        // wide and 52 px high.
                        int superSpinnerWidth = (int)(densityMultiplier * 100);
                        int superSpinnerHeight = (int)(densityMultiplier * 35);
                        superSpinner.setMinimumWidth(superSpinnerWidth);
                        // The height is fixed; the width wraps its content but never drops below
                        // the minimum set above.
                        LinearLayout.LayoutParams superSpinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, superSpinnerHeight);
                        superSpinner.setLayoutParams(superSpinnerParams);


                        // Wrapping the single tag spinner inside a linearlayout with a border and shadow
                        LinearLayout borderLinearLayout = new LinearLayout(context);
                        LinearLayout.LayoutParams borderLinearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // The right margin of 30 dp (60 px at density 2.0) keeps the bordered box
                        // away from the row's end.
                        borderLinearLayoutParam.setMargins((int)(2*densityMultiplier), (int)(2*densityMultiplier),(int)(30*densityMultiplier), (int)(2*densityMultiplier));
                        borderLinearLayout.setLayoutParams(borderLinearLayoutParam);
                        borderLinearLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.form_linear_layout_border_shadow));
                        borderLinearLayout.addView(superSpinner);

                        // ---WRAP THE BORDER LAYOUT INSIDE THE THICK TABLEROW TABLE LAYOUT---
                        LinearLayout borderThickWrapperLL = new LinearLayout(context);
                        TableRow.LayoutParams borderThickWrapperLLParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        borderThickWrapperLL.setLayoutParams(borderThickWrapperLLParams);
                        borderThickWrapperLL.addView(borderLinearLayout);

                        // The row is added directly to tableLayout, which is the panel table, the
                        // card table or tl depending on the caller. It therefore sits before the
                        // position of the original view.
                        TableRow superSpinnerTableRow = new TableRow(context);
                        TableLayout.LayoutParams superSpinnerTableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
                        superSpinnerTableRow.setLayoutParams(superSpinnerTableRowParams);
                        superSpinnerTableRow.addView(borderThickWrapperLL);
                        // ---WRAP THE BORDER LAYOUT INSIDE THE THICK TABLEROW TABLE LAYOUT---


                        tableLayout.addView(superSpinnerTableRow);

                        // Hidden rather than removed: in the card branch the original is still
                        // attached, while the panel and top-level branches never attach it.
                        view.setVisibility(View.GONE);

                        // COPIES THE WIDGET PROP MAPPINGS TO SUPERSPINNER WIDGET
                        Map<String, InputWidgetDataModel.WidgetProperties> widgetPropertiesMap = new HashMap<>();
                        // Builds the property map for the new spinner and applies DEFAULT, HIDDEN
                        // and READ_ONLY to it in one pass.
                        for(InputWidgetDataModel.WidgetProperties wp2:widgetPropertiesArr){
                            widgetPropertiesMap.put(wp2.getName(), wp2);

                            String spName = wp2.getName().toUpperCase();
                            String spValue = wp2.getValue();

                            if(spName.equalsIgnoreCase("DEFAULT")){
                                // Null items are skipped. Display text is compared ignoring case,
                                // and the first match is selected.
                                for (int i = 0; i < superSpinner.getCount(); i++){
                                    if(superSpinner.getItemAtPosition(i) == null){
                                        continue;
                                    }

                                    String displayText = ((SuperSpinnerModel)superSpinner.getItemAtPosition(i)).getDisplay_text();
                                    String value = spValue;
                                    if(displayText.equalsIgnoreCase(value)) {

                                        // Selecting the item matching the default value
                                        superSpinner.setTag("1");
                                        superSpinner.setSelection(i, true);

                                        break;
                                    }
                                }
                            }
                            else{
                                // SETTING UP THE HIDDEN PROPERTY
                                if(spName.equalsIgnoreCase("HIDDEN")){
                                    superSpinner.setVisibility(View.GONE);
                                }

                                // SETTING UP THE READ ONLY PROPERTY
                                else if(spName.equalsIgnoreCase("READ_ONLY")){
                                    superSpinner.setEnabled(false);
                                }
                            }
                        }
                        // Disabling superspinner because it should always be in read only mode
                        superSpinner.setEnabled(false);

                        // Registers the replacement under the full property map, so the value is
                        // read back from the spinner the user sees. The original view is taken out
                        // of the map if it is there.
                        viewWidgetPropertiesMap.remove(view);
                        viewWidgetPropertiesMap.put(superSpinner, widgetPropertiesMap);

                    }
                    else if(view instanceof Spinner){
                        // A plain Spinner with LIST is also replaced: the options are the
                        // property's values array, shown as their strings.
                        Spinner simpleSpinner = new Spinner(this.parentActivity);
                        ArrayAdapter spinnerAdapter = new ArrayAdapter(context,android.R.layout.simple_spinner_dropdown_item,widgetPropertyValueArr);
                        simpleSpinner.setAdapter(spinnerAdapter);

                        int spinnerWidth = (int)(densityMultiplier * 100);
                        int spinnerHeight = (int)(densityMultiplier * 35);
                        simpleSpinner.setMinimumWidth(spinnerWidth);
                        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, spinnerHeight);
                        simpleSpinner.setLayoutParams(spinnerParams);


                        // Wrapping the single tag spinner inside a linearlayout with a border and shadow
                        LinearLayout borderLinearLayout = new LinearLayout(context);
                        LinearLayout.LayoutParams borderLinearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        borderLinearLayoutParam.setMargins((int)(2*densityMultiplier), (int)(2*densityMultiplier),(int)(30*densityMultiplier), (int)(2*densityMultiplier));
                        borderLinearLayout.setLayoutParams(borderLinearLayoutParam);
                        borderLinearLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.form_linear_layout_border_shadow));
                        borderLinearLayout.addView(simpleSpinner);

                        // WRAP THE BORDER LAYOUT INSIDE THE THICK TABLEROW TABLE LAYOUT
                        LinearLayout borderThickWrapperLL = new LinearLayout(context);
                        TableRow.LayoutParams borderThickWrapperLLParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        borderThickWrapperLL.setLayoutParams(borderThickWrapperLLParams);
                        borderThickWrapperLL.addView(borderLinearLayout);

                        TableRow spinnerTableRow = new TableRow(context);
                        TableLayout.LayoutParams spinnerTableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                        spinnerTableRow.setLayoutParams(spinnerTableRowParams);
                        spinnerTableRow.addView(borderThickWrapperLL);

                        tableLayout.addView(spinnerTableRow);

                        Spinner tmpSpinner = simpleSpinner;
                        // Hidden for the same reason as the super spinner's original.
                        view.setVisibility(View.GONE);

                        // COPIES THE WIDGET PROP MAPPINGS TO THE SPINNER

                        Map<String, InputWidgetDataModel.WidgetProperties> widgetPropertiesMap = new HashMap<>();
                        // Only DEFAULT affects this spinner. HIDDEN and READ_ONLY get no special
                        // handling here, unlike the super spinner.
                        for(InputWidgetDataModel.WidgetProperties wp2:widgetPropertiesArr){
                            widgetPropertiesMap.put(wp2.getName(), wp2);

                            String spName = wp2.getName().toUpperCase();

                            if(spName.equalsIgnoreCase("DEFAULT")){
                                String spValue = wp2.getValue();
                                // Item text is compared ignoring case, e.g. DEFAULT "yes" selects
                                // "Yes". Without a match the spinner stays at its first item.
                                for (int i = 0; i < simpleSpinner.getCount(); i++){
                                    String item = simpleSpinner.getItemAtPosition(i).toString();
                                    String value = spValue;
                                    if(item.equalsIgnoreCase(value)) {
                                        tmpSpinner.setSelection(i,true);
                                        break;
                                    }
                                }
                            }
                        }
                        // Disabled whatever the properties say, so the spinner only shows the
                        // selected value.
                        tmpSpinner.setEnabled(false);

                        // Same swap as the super spinner: the visible replacement becomes the
                        // registered view.
                        viewWidgetPropertiesMap.remove(view);
                        viewWidgetPropertiesMap.put(tmpSpinner, widgetPropertiesMap);
                    }
                    else if(view instanceof AssetPickerView){
                        // Sets up the asset picker with its list and default value
                        AssetPickerView tmpAssetPicker = (AssetPickerView) view;
                        // The list is set before the click listener is installed, and the default
                        // is set after both.
                        tmpAssetPicker.setAssetArr(widgetPropertyValueArr);
                        tmpAssetPicker.setAssetBtnOnClickListener();
                        tmpAssetPicker.setDefaultValue(widgetPropertyValue);
                    }
                    else if(view instanceof MultiChoiceListLayout){

                        List<SuperSpinnerModel> spList = new ArrayList<>();

                        // One checkbox per metadata entry. The display text is shown, and the
                        // return object is kept as the checkbox tag.
                        for (InputWidgetDataModel.WidgetMetadata widgetMetadata : metadataArr) {

                            CheckBox chkBox = new CheckBox(context);
                            chkBox.setText(widgetMetadata.getDisplayText());
                            chkBox.setTag(widgetMetadata.getReturnObject());

                            // Checking the multi-checkbox
                            if(widgetPropertyValueArr != null){
                                // A checkbox starts checked when its return object exactly equals
                                // one of the property's values (case-sensitive), e.g. values
                                // ["a","c"] check the entries whose return objects are a and c.
                                for(int i=0; i<widgetPropertyValueArr.length; i++){
                                    if(widgetMetadata.getReturnObject().equals(widgetPropertyValueArr[i])){
                                        chkBox.setChecked(true);
                                        break;
                                    }
                                }
                            }

                            ((MultiChoiceListLayout) view).addView(chkBox);

                        }
                    }
                    break;
                }
                // Hidden views are still registered by the callers, so their values can be read
                // back.
                case "HIDDEN" : {
                    view.setVisibility(View.GONE);
                    break;
                }
                // Only the first view-type branch that matches applies the default. Plain
                // EditText, including the picker-style text fields from getDynamicView, gets the
                // raw value as its text.
                case "DEFAULT" : {


                    // Rich text editors are skipped here because the callers load their HTML after
                    // applyProperties returns.
                    if(view instanceof RTEditText){
                        // Handled by the caller after the properties are applied
                    }
                    else if(view instanceof ContactsCompletionView) {
                        try {
                            ((ContactsCompletionView)view).setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);

                            // The value must be a JSON array of objects, each with title,
                            // subtitle, imgurl and select. A missing key stops at that element;
                            // tokens already added stay, and the error is only logged.
                            JSONArray jsonArray = new JSONArray(widgetPropertyValue);
                            for (int i = 0; i < jsonArray.length(); i++) {

                                // Processing each json object from the array and restructuring the data appropriately to fit with the rest of the application
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String title = jsonObject.getString("title");
                                String subtitle = jsonObject.getString("subtitle");
                                String imgurl = jsonObject.getString("imgurl");
                                String select = jsonObject.getString("select");
                                SearchSuggestionModel model = new SearchSuggestionModel(title, subtitle, imgurl, select);
                                ((ContactsCompletionView)view).addObject(model);

                            }

                        } catch (Exception e) {
                            Log.e(TAG, "JSON syntax error");
                        }
                    }



                    else if(view instanceof CustomAutoCompleteTextView) {
                        // The value is a single JSON object with the same four keys. It becomes a
                        // one-item adapter; the title is shown as the text and the select value is
                        // stored as the view tag.
                        try {
                            ((CustomAutoCompleteTextView) view).setPerformInitialAutoSearch(false);

                            JSONObject jsonObj = new JSONObject(widgetPropertyValue);
                            String title = jsonObj.getString("title");
                            String subtitle = jsonObj.getString("subtitle");
                            String imgurl = jsonObj.getString("imgurl");
                            String select = jsonObj.getString("select");
                            SearchSuggestionModel model = new SearchSuggestionModel(title, subtitle, imgurl, select);

                            List<SearchSuggestionModel> searchSuggestionModels = new ArrayList<>();
                            searchSuggestionModels.add(model);

                            AutoCompleteTextViewAdapter adapter = new AutoCompleteTextViewAdapter(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, searchSuggestionModels);
                            ((CustomAutoCompleteTextView) view).setAdapter(adapter);
                            ((CustomAutoCompleteTextView) view).setText(model.getTitle());
                            ((CustomAutoCompleteTextView) view).setTag(model.getSelect());
                            // Closes any drop-down opened by setting the text when READ_ONLY is
                            // true in any case.
                            if (this.hasPropertyOfWidget(widgetPropertiesArr, "READ_ONLY", true)){
                                ((CustomAutoCompleteTextView) view).dismissDropDown();
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "JSON syntax error");
                        }

                    }

                    else if(view instanceof DateTimePicker){
                        // The value is expected in yyyy-MM-dd HH:mm:ss form, the pattern given as
                        // both input and output to the conversion.
                        Calendar c = Calendar.getInstance();
                        TimeZone tz = c.getTimeZone();
                        ((DateTimePicker)view).setText(Utils.convertDateTimeLocal(widgetPropertyValue, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
                    }

                    else if(view instanceof EditText) {
                        ((EditText) view).setText(widgetPropertyValue);
                    }
                    else if(view instanceof RatingBar){
                        // Half-star steps allow values such as "3.5"; the value is parsed as a
                        // float.
                        RatingBar ratingBar = (RatingBar) view;
                        ratingBar.setStepSize(Float.parseFloat("0.5"));
                        ratingBar.setRating(Float.parseFloat(widgetPropertyValue));
                    }
                    else if(view instanceof CheckBox){
                        ((CheckBox)view).setChecked(Boolean.parseBoolean(widgetPropertyValue));
                    }
                    else if(view instanceof DatePicker) {
                        // The date parts come from Utils and are passed as year, month, day, the
                        // order updateDate expects.
                        DatePicker datePicker = ((DatePicker) view);
                        int dd,mm,yy;
                        dd = Utils.getDayFromDateString(widgetPropertyValue);
                        mm = Utils.getMonthFromDateString(widgetPropertyValue);
                        yy = Utils.getYearFromDateString(widgetPropertyValue);
                        datePicker.updateDate(yy,mm,dd);
                    }
                    else if(view instanceof TimePicker) {
                        int hour,minutes;
                        // Hour and minute are parsed separately from the same string and set on
                        // the picker one after the other.
                        hour = Utils.getHourFromTimeString(widgetPropertyValue);
                        minutes = Utils.getMinutesFromTimeString(widgetPropertyValue);
                        TimePicker timePicker = ((TimePicker) view);

                        timePicker.setCurrentHour(hour);
                        timePicker.setCurrentMinute(minutes);
                    }
                    else if(view instanceof RadioGroup){
                        // Checks the radio button whose text equals the value exactly. Only
                        // buttons already added by BUTTONS can match, so BUTTONS must come first
                        // in the array.
                        RadioGroup tmpGroup = (RadioGroup)view;
                        int count = tmpGroup.getChildCount();
                        List<String> radios = new ArrayList<>();
                        for (int i=0; i<count; i++) {
                            View radioBtn = tmpGroup.getChildAt(i);
                            if (radioBtn instanceof RadioButton) {
                                if(((RadioButton) radioBtn).getText().equals(widgetPropertyValue)){
                                    tmpGroup.check(radioBtn.getId());
                                }
                            }
                        }
                    }
                    else if(view instanceof UploadFileWidget){
                        // SETTING THE DEFAULT VALUE FOR THE FILE WIDGET
                        ((UploadFileWidget) view).setDefaultValue(widgetPropertyValue);
                    }
                    break;
                }

                // Only the exact lowercase string "true" enables multiple uploads; "True" leaves
                // it unchanged.
                case "MULTI_UPLOAD_ENABLED" : {
                    if(view instanceof UploadFileWidget){
                        if("true".equals(widgetPropertyValue)) {
                            ((UploadFileWidget) view).setMultiUploadEnabled(true);
                        }
                    }
                    break;
                }

                // A non-numeric value is printed and leaves the widget's limit unchanged.
                case "MAX_MULTI_UPLOAD" : {
                    if(view instanceof UploadFileWidget){
                        try{
                            ((UploadFileWidget) view).setMaxMultiUpload(Integer.parseInt(widgetPropertyValue));
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
                }

                // Also requires the exact lowercase "true"; any other value leaves the flag as it
                // was.
                case "UPLOAD_TO_API_FIRST" : {
                    if(view instanceof UploadFileWidget){
                        if("true".equals(widgetPropertyValue)){
                            ((UploadFileWidget) view).setUpload_to_api_first(true);
                        }
                    }
                    break;
                }

                // The upload URL, HTTP method and JSON data are passed to the widget unchanged.
                case "UPLOAD_URL" : {
                    if(view instanceof UploadFileWidget){
                        ((UploadFileWidget) view).setUpload_url(widgetPropertyValue);
                    }
                    break;
                }
                case "UPLOAD_HTTP_METHOD" : {
                    if(view instanceof UploadFileWidget){
                        ((UploadFileWidget) view).setUpload_http_method(widgetPropertyValue);
                    }
                    break;
                }
                case "UPLOAD_JSON_DATA" : {
                    if(view instanceof UploadFileWidget){
                        ((UploadFileWidget) view).setUpload_json_data(widgetPropertyValue);
                    }
                    break;
                }

                // Only multi-choice layouts use this spelling of background colour here; an
                // unparsable colour is printed and ignored.
                case "BACKGROUDCOLOR" : {
                    if(view instanceof MultiChoiceListLayout){
                        try {
                            ((MultiChoiceListLayout) view).setBackgroundColor(Color.parseColor(widgetPropertyValue));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

                case "READ_ONLY" : {
                    // THIS CAN BE USEFUL IF WE FIND OUT THAT WE DONT WANT ALL THE PROPERTIES IN READ ONLY MODE
                    // CURRENTLY BEHAVIOR OF READ_ONLY PROPERTY IS BEING ADDED FOR EACH VIEW WHEN ITS CREATED.
                    break;
                }
                case "WIDGET_HELP" : {
                    // Only CustomEditText supports the drawable click listener used for the help
                    // icon.
                    if (view instanceof CustomEditText) {
                        // A null, empty or whitespace-only help text adds no icon. Any other text
                        // replaces whatever right-hand icon the field had, such as the clock or
                        // contact icon, along with its click handling.
                        if(widgetPropertyValue != null && widgetPropertyValue.trim().length() != 0) {
                            final CustomEditText customEditText = (CustomEditText)view;
                            customEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_info_outline, 0);
                            customEditText.setDrawableClickListener(new CustomEditText.DrawableClickListener() {
                                @Override
                                public void onClick(CustomEditText.DrawableClickListener.DrawablePosition target) {
                                    switch (target) {
                                        case RIGHT: {
                                            // The dialog shows the help text itself and can be
                                            // dismissed by back or an outside tap.
                                            final CustomInformationDialog customDialog = new CustomInformationDialog(parentActivity, widgetPropertyValue);
                                            customDialog.setCancelable(true);
                                            Window dialogWindow = customDialog.getWindow();
                                            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                                            // The dim amount only takes effect together with
                                            // FLAG_DIM_BEHIND, which is added right after, so the
                                            // content behind the dialog is darkened.
                                            lp.dimAmount = 0.75f;
                                            customDialog.getWindow().setAttributes(lp);
                                            customDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                            customDialog.show();
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            });
                        }
                    }
                    break;
                }
                case "METADATA" : {

                    // The property's value is ignored for contact token fields. Any METADATA
                    // property sets up multi-line input without suggestions, text size 19 sp, and
                    // no duplicate or collapsed tokens.
                    if(view instanceof ContactsCompletionView){
                        ContactsCompletionView tmpContactCompletionView = (ContactsCompletionView)view;
                        tmpContactCompletionView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        tmpContactCompletionView.setTextSize(19);
                        tmpContactCompletionView.allowDuplicates(false);
                        tmpContactCompletionView.allowCollapse(false);
                    }


                    else if(view instanceof CustomAutoCompleteTextView) {
                        ((CustomAutoCompleteTextView)view).setThreshold(1);
                        // The value must be a JSON object with url, method and a jsondata object.
                        // A missing key or bad JSON is logged and skips the helper setup below.
                        try {

                            JSONObject jsonObj = new JSONObject(widgetPropertyValue);

                            String urlValue = jsonObj.getString("url");
                            String method = jsonObj.getString("method");
                            JSONObject jsonData = jsonObj.getJSONObject("jsondata");

                            // A fresh helper per field receives the ID and ONCLICKURL values,
                            // searched across the full property list wherever they appear.
                            APILocalHelper apiLocalHelper = new APILocalHelper();

                            for (InputWidgetDataModel.WidgetProperties wp2 : widgetPropertiesArr) {
                                String widgetProperty = wp2.getName().toUpperCase();
                                String widgetPropertyValue2 = wp2.getValue();
                                String[] widgetPropertyValueArr2 = wp2.getValues();
                                InputWidgetDataModel.WidgetMetadata[] widgetPropertyMetadataArr = wp2.getMetadata();

                                if(widgetProperty.equalsIgnoreCase("ID")){
                                    apiLocalHelper.setOnClickId(widgetPropertyValue2);
                                }
                                if(widgetProperty.equalsIgnoreCase("ONCLICKURL")){
                                    apiLocalHelper.setOnClickUrl(widgetPropertyValue2);
                                }

                            }

                        }
                        catch (Exception e) {
                            Log.e(TAG, "JSON syntax error");
                        }

                    }
                    break;
                }
            }

        }

    }

    /**
     * Reports whether a property named propName exists, matched ignoring case. When checkValue is
     * set, that property's value must also be true in any case. Only the first property with the
     * name is examined, so [READ_ONLY=false, READ_ONLY=true] gives false, and an empty array gives
     * false.
     */
    private boolean hasPropertyOfWidget(InputWidgetDataModel.WidgetProperties[] widgetPropertiesArr, String propName, boolean checkValue) {
        boolean isMatched = false;
        for (InputWidgetDataModel.WidgetProperties wp : widgetPropertiesArr) {
            String property = wp.getName().toUpperCase();
            if (property != null && property.equalsIgnoreCase(propName)) {
                // Without checkValue the name alone is enough; LIST is tested this way by the
                // callers.
                if (checkValue) {
                    if (wp.getValue().toUpperCase().equals("TRUE")) {
                        isMatched = true;
                    }
                } else {
                    isMatched = true;
                }
                break;
            }
        }

        return isMatched;
    }

}
