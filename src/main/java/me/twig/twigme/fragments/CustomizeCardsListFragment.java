/*
 * Shows a card list that the user can reorder and restyle, and sends the result to the server as a
 * card configuration. Arguments give a cards JSON payload. initializeParams reads from it the
 * endpoint to post to and the saved theme (list or grid, column count, title colour, flat,
 * border), and it creates the adapter. initializeCards then fills that adapter with CardModel
 * items. The radio group rebuilds the adapter whenever the view type changes. customizeCardsOrder
 * reads the adapter's customized list and the theme controls, and posts both in one JSON body. The
 * adapter field is shared state: the span lookup, the touch helper and the save request all read
 * it.
 */
package me.twig.twigme.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.adapters.CustomizeCardAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.CardItemTouchHelperCallback;
import me.twig.twigme.helpers.OnStartDragListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.util.Utils;
import me.twig.twigme.util.colorpicker.ColorPicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomizeCardsListFragment extends Fragment implements OnStartDragListener {

    /**
     * When checked, the request asks for the configuration to apply to all; it is sent as
     * "applyforall" in both request bodies.
     */
    CheckBox applyForAll;
    RadioGroup radgrp_view;
    RadioButton rad_make_card_view, rad_make_grid_view;
    CheckBox chkSetFlat;
    CheckBox chkSetBorder;

    LinearLayout lay_num_of_columns_text_color;
    /**
     * targetUrl, targetMethod and targetData come from the optional "cards_customization" object.
     * A non-null targetUrl sends the save request there instead of the default endpoint.
     */
    String targetUrl = null;
    String targetMethod = null;
    String targetData = null;
    public String bgImgUrl = null;
    JSONObject targetJSONObject;
    RecyclerView cardsRecyclerView;
    CustomizeCardAdapter cardAdapter;
    public String toolBarThemeData = null;

    public String toolbarbgimgurl = null;
    public String orgZviceID = null;
    /**
     * Kept from the arguments so that switching between list and grid can rebuild the cards from
     * the same payload.
     */
    private String cardsJson = null;
    /**
     * These two flags decide together whether initializeCards clears the adapter before adding
     * cards. The cards are kept only when both are true.
     */
    private boolean samePage = false;
    private boolean retainState = false;

    Spinner spn_cust_grid_view_column_count;
    List<String> lst_num_of_cols;

    /**
     * Bundle key for the RecyclerView layout manager's saved state, which holds the scroll
     * position.
     */
    private static final String BUNDLE_RECYCLER_LAYOUT = "classname.recycler.layout";


    /**
     * Attached to the RecyclerView in initViews. onStartDrag uses it to start a drag for a given
     * row.
     */
    private ItemTouchHelper mItemTouchHelper;

    EditText txt_title_color;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_customize_cards, container, false);
        applyForAll = (CheckBox)rootView.findViewById(R.id.apply_for_all);
        radgrp_view = (RadioGroup)rootView.findViewById(R.id.radgrp_view);
        rad_make_card_view = (RadioButton)rootView.findViewById(R.id.rad_make_card_view);
        rad_make_grid_view = (RadioButton)rootView.findViewById(R.id.rad_make_grid_view);
        chkSetFlat = (CheckBox)rootView.findViewById(R.id.chkSetFlat);
        chkSetBorder = (CheckBox)rootView.findViewById(R.id.chkSetBorder);

        lay_num_of_columns_text_color = (LinearLayout) rootView.findViewById(R.id.lay_num_of_columns_text_color);

        spn_cust_grid_view_column_count = (Spinner) rootView.findViewById(R.id.spn_cust_grid_view_column_count);
        txt_title_color = (EditText) rootView.findViewById(R.id.txt_title_color);

        cardsRecyclerView = (RecyclerView) rootView.findViewById(R.id.cards_recycler_view);
        // Any touch on the list shows the floating header, but only when hosted by MainActivity.
        cardsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( getActivity() instanceof MainActivity ){
                    ((MainActivity)getActivity()).showFloatHeaderView();
                }

                // Returning false leaves the event unconsumed, so the RecyclerView still scrolls
                // and the touch helper still receives drags.
                return false;
            }
        });

        // Runs after every view field is bound, because initViews and the methods it calls touch
        // all of them.
        initViews();

        return rootView;
    }

    private void initViews(){


        // The spinner choices are column counts as strings. initializeParams finds a saved count
        // by comparing text, so "3" selects index 1.
        lst_num_of_cols = new ArrayList<>();
        lst_num_of_cols.add("2");
        lst_num_of_cols.add("3");
        lst_num_of_cols.add("4");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lst_num_of_cols);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn_cust_grid_view_column_count.setAdapter(dataAdapter);

        cardsRecyclerView.setHasFixedSize(true);
        Bundle args = getArguments();
        // Without arguments, no adapter or layout manager is created here. initializeCards then
        // returns at its null check.
        if (args != null){
            bgImgUrl = args.getString("bgimgurl");
            toolbarbgimgurl = args.getString("toolbarbgimgurl");
            orgZviceID = args.getString("orgZviceID");
            cardsJson = args.getString("cardsJson");

            samePage = args.getBoolean("samePage");
            retainState = args.getBoolean("retainState");

            // Must run before initializeCards, because it creates cardAdapter, which
            // initializeCards fills.
            initializeParams(cardsJson);
            initializeCards(cardsJson, samePage, retainState);
        }


        // Registered after initializeParams, so the radio state it restores does not fire this
        // listener. On a change, a new empty adapter is built in the chosen mode, the layout
        // manager is replaced, and the cards are reloaded from the original cardsJson rather than
        // from the previous adapter's current cards.
        radgrp_view.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rad_make_card_view){
                    lay_num_of_columns_text_color.setVisibility(View.GONE);
                    cardAdapter = new CustomizeCardAdapter(getActivity().getApplicationContext(), getActivity(), new ArrayList<CardModel>(),false);
                    // List mode uses two columns with per-item span sizes, so each card can fill
                    // half or all of a row.
                    setCardViewLayoutManagerForRecyclerView(2);
                    initializeCards(cardsJson, samePage, retainState);
                } else if (checkedId == R.id.rad_make_grid_view){
                    lay_num_of_columns_text_color.setVisibility(View.VISIBLE);
                    cardAdapter = new CustomizeCardAdapter(getActivity().getApplicationContext(), getActivity(), new ArrayList<CardModel>(),true);
                    // Grid mode uses the spinner's column count, and every item takes one cell.
                    setLayoutManagerForRecyclerView(Integer.parseInt(spn_cust_grid_view_column_count.getSelectedItem().toString()));
                    initializeCards(cardsJson, samePage, retainState);
                }
                cardsRecyclerView.setAdapter(cardAdapter);
                // The drags now move the new adapter's rows.
                mItemTouchHelper.attachToRecyclerView(null);
                mItemTouchHelper = new ItemTouchHelper(new CardItemTouchHelperCallback(cardAdapter));
                mItemTouchHelper.attachToRecyclerView(cardsRecyclerView);
            }
        });

        // Changing the column count only swaps the layout manager. The adapter and its cards stay
        // as they are.
        spn_cust_grid_view_column_count.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setLayoutManagerForRecyclerView(Integer.parseInt(spn_cust_grid_view_column_count.getSelectedItem().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Since the field is not focusable and has no key listener, the colour can only be changed
        // through the picker dialog.
        txt_title_color.setFocusable(false);
        txt_title_color.setClickable(true);
        txt_title_color.setSingleLine(true);
        txt_title_color.setKeyListener(null);

        txt_title_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPickerDialog(getActivity(), txt_title_color);
            }
        });

        txt_title_color.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showColorPickerDialog(getActivity(), txt_title_color);
            }
        });

        // Border is allowed only on flat cards. Unchecking flat also unchecks and disables border.
        // This listener is registered after initializeParams, so the values it loads are set
        // without passing through this rule.
        chkSetFlat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    chkSetBorder.setEnabled(true);
                } else {
                    chkSetBorder.setEnabled(false);
                    chkSetBorder.setChecked(false);
                }
            }
        });

        // The callback gets whatever cardAdapter holds at this moment. This is the adapter created
        // by initializeParams, or null when there were no arguments; a change of view type
        // attaches a new helper for the new adapter.
        CardItemTouchHelperCallback callback = new CardItemTouchHelperCallback(cardAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(cardsRecyclerView);
    }

    /**
     * Opens the colour picker and, when a colour is chosen, writes it into editText as "#RRGGBB"
     * and tints the text with it.
     */
    private void showColorPickerDialog(final Context context, final EditText editText) {
        final ColorPicker colorPicker = new ColorPicker(getActivity());
        colorPicker.show();
        colorPicker.setColors();
        colorPicker.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
            @Override
            public void onChooseColor(int position, int color, String alphaHex) {
                // A position of -1 means no colour was picked. The user is prompted only when the
                // field is still empty, so an existing colour is kept silently.
                if (position == -1){
                    if (editText.getText().toString().trim().length()==0){
                        Utils.showToast(context, "Please select color");
                    }
                } else {
                    // Masking drops the alpha byte, and "%06X" pads to six upper-case digits. For
                    // example, 0xFF0000FF gives "0000FF", so the field shows "#0000FF".
                    String rgb = String.format("%06X", color & 0xFFFFFF);
                    String selectedColorwithAlpha = "#" + alphaHex + rgb;
                    String selectedColorHex = "#" + rgb;
                    Pattern pattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
                    Matcher matcher = pattern.matcher(selectedColorHex);
                    if (matcher.matches()){
                        editText.setText(selectedColorHex);
                        editText.setTextColor(color);
                    } else {
                        Utils.showToast(context, null);
                    }
                }
            }
        });
    }

    /**
     * Used for the list view type. The span lookup reads the cardAdapter field each time it is
     * called, so it follows whichever adapter is current.
     */
    private void setCardViewLayoutManagerForRecyclerView(int spanCount){
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The returned value is the number of columns the item covers. With a span count
                // of 2, a width of 2 gives a full-row card and 1 gives a half-row card.
                return cardAdapter.getItemWidth(position);
            }
        });
        cardsRecyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * Plain grid: every item takes one of spanCount columns, so 3 gives three equal cells per row.
     */
    private void setLayoutManagerForRecyclerView(int spanCount){
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);

        cardsRecyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * Reads the endpoint settings with org.json and the theme with Gson from the same string, then
     * restores the controls and creates the adapter. If cardsJson is not valid JSON, the
     * JSONException skips everything, including creating the adapter.
     */
    private void initializeParams(String cardsJson){
        try {
            JSONObject jObj = new JSONObject(cardsJson);
            // This block is optional. Without it, all three target fields stay null and saving
            // uses the default endpoint.
            if (jObj.has("cards_customization")){
                JSONObject jCustomizeCards = jObj.getJSONObject("cards_customization");
                if (jCustomizeCards.has("url"))
                    targetUrl = jCustomizeCards.getString("url");
                if (jCustomizeCards.has("method"))
                    targetMethod = jCustomizeCards.getString("method");

                if (jCustomizeCards.has("jsondata"))
                    targetData = jCustomizeCards.getString("jsondata");
            }

            Gson gson = new Gson();

            ApiResponseCardListSource cardSource = gson.fromJson(cardsJson, ApiResponseCardListSource.class);
            boolean isGridView = false;
            if (cardSource != null && cardSource.data != null && cardSource.data.custom_theme != null){
                String viewType = cardSource.data.custom_theme.getViewType();
                String number_of_columns = cardSource.data.custom_theme.getNumberOfColumns();
                // Only "list", in any letter case, selects the card view. Any other view type,
                // such as "GRID", goes to the grid branch.
                if (viewType.equalsIgnoreCase("list")){
                    rad_make_card_view.setChecked(true);
                    rad_make_grid_view.setChecked(false);
                    lay_num_of_columns_text_color.setVisibility(View.GONE);
                    isGridView = false;
                } else {
                    rad_make_card_view.setChecked(false);
                    rad_make_grid_view.setChecked(true);
                    lay_num_of_columns_text_color.setVisibility(View.VISIBLE);
                    // The saved column count is matched as text against "2", "3" and "4". A value
                    // not in the list leaves the spinner on its current selection.
                    for (int i= 0; i < lst_num_of_cols.size(); i++){
                        if (lst_num_of_cols.get(i).equalsIgnoreCase(number_of_columns)){
                            spn_cust_grid_view_column_count.setSelection(i);
                            break;
                        }
                    }

                    if (cardSource.data.custom_theme != null && cardSource.data.custom_theme.getCardProperties() != null
                            && cardSource.data.custom_theme.getCardProperties().getTitleTextColor() != null){
                        // The title colour is restored only for grid, matching
                        // customizeCardsOrder, which sends it only in grid mode.
                        txt_title_color.setText(cardSource.data.custom_theme.getCardProperties().getTitleTextColor());
                        txt_title_color.setTextColor(Color.parseColor(cardSource.data.custom_theme.getCardProperties().getTitleTextColor()));
                    }
                    isGridView = true;
                }

                if (cardSource.data.custom_theme.isFlat()){
                    chkSetFlat.setChecked(true);
                } else {
                    chkSetFlat.setChecked(false);
                }
                if (cardSource.data.custom_theme.isShowBorder()){
                    chkSetBorder.setChecked(true);
                } else {
                    chkSetBorder.setChecked(false);
                }

            }
            // The adapter is created for every parsed payload. Grid mode follows the saved theme,
            // and without a theme it stays false.
            cardAdapter = new CustomizeCardAdapter(getActivity().getApplicationContext(), getActivity(), new ArrayList<CardModel>(), isGridView);
            cardsRecyclerView.setAdapter(cardAdapter);
            // The two-column span layout is set here whatever the view type. The radio listener
            // switches layout managers only on later changes.
            setCardViewLayoutManagerForRecyclerView(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts each element of the payload into a CardModel and appends it to the current adapter.
     * It does nothing until an adapter exists.
     */
    public void initializeCards(String cardsJson, boolean samePage, boolean retainState){

        if (cardAdapter == null) {
            return;
        }


        try {

            Gson gson = new Gson();

            ApiResponseCardListSource cardSource = gson.fromJson(cardsJson, ApiResponseCardListSource.class);


            if (cardSource != null && cardSource.data != null && cardSource.data.elements != null) {
                // The cards are cleared unless both flags are true. For example, samePage=true
                // with retainState=false clears them, while true/true appends onto the existing
                // cards.
                if (!retainState || !samePage) {
                    cardAdapter.removeAll();
                }
                for (int i = 0; i < cardSource.data.elements.size(); i++) {
                    CardModel cardModel = new CardModel(
                            cardSource.data.elements.get(i).getTagId(),
                            cardSource.data.elements.get(i).getCardType(), cardSource.data.elements.get(i).getTitle(),
                            cardSource.data.elements.get(i).getTitleIcon(),
                            cardSource.data.elements.get(i).getSubTitle(), cardSource.data.elements.get(i).getShowContent(),
                            cardSource.data.elements.get(i).getContent(), cardSource.data.elements.get(i).getYouTubeUrl(),
                            cardSource.data.elements.get(i).getYouTubeThumbnailUrl(), cardSource.data.elements.get(i).getVideoUrl(),
                            cardSource.data.elements.get(i).getImageThumbsUrls(), cardSource.data.elements.get(i).getImageUrls(),
                            cardSource.data.elements.get(i).getUrl(), cardSource.data.elements.get(i).getMethod(),
                            cardSource.data.elements.get(i).getCardsJsonUrl(),
                            cardSource.data.elements.get(i).getShowHeader(),
                            cardSource.data.elements.get(i).getBackgroundImageUrl(),
                            cardSource.data.elements.get(i).getLatLong(),
                            cardSource.data.elements.get(i).getAddress(),
                            cardSource.data.elements.get(i).getImageCaptions()
                    );
                    // These settings are copied after construction because the CardModel
                    // constructor does not take them. The configure flags appear to control which
                    // edits the adapter allows for each card.
                    cardModel.setInputWidgetDataSources(cardSource.data.elements.get(i).getInputWidgetDataSources());
                    cardModel.setImageActions(cardSource.data.elements.get(i).getImageActions());
                    cardModel.setHidden(cardSource.data.elements.get(i).isHidden());
                    cardModel.setProfileId(cardSource.data.elements.get(i).getProfileId());
                    cardModel.setCardColor(cardSource.data.elements.get(i).getCardColor());
                    cardModel.setCardIcon(cardSource.data.elements.get(i).getCardIcon());
                    cardModel.setFullWidthCard(cardSource.data.elements.get(i).isFullWidthCard());
                    cardModel.setConfigureColor(cardSource.data.elements.get(i).isConfigureColor());
                    cardModel.setConfigureIcon(cardSource.data.elements.get(i).isConfigureIcon());
                    cardModel.setConfigureWidth(cardSource.data.elements.get(i).isConfigureWidth());
                    cardModel.setConfigureHide(cardSource.data.elements.get(i).isConfigureHide());
                    cardModel.setConfigureMovable(cardSource.data.elements.get(i).isConfigureMovable());
                    cardAdapter.add(cardModel, -1);
                }
            }
        } catch (Exception e) {
            Log.i("TwigMe", e.toString());
        }
    }



    /**
     * Builds the save request from the adapter's customized list and the theme controls, and posts
     * it. On success it shows a toast and asks MainActivity to go back and refresh.
     */
    public void customizeCardsOrder(){

        JSONObject savedOrderRequestBody = new JSONObject();
        // After the loop this holds the last card's tagId, which is appended to the default
        // endpoint URL.
        String zviceID = null;
        boolean somethingWentWrong = false;
        try {

            savedOrderRequestBody.put("interactionID", "INTERACTION_TYPE_SET_CONFIG_CARDS");
            savedOrderRequestBody.put("applyforall", applyForAll.isChecked());

            JSONArray jCardsArray = new JSONArray();

            JSONObject singleCardObject = null;
            // Card order in the request is the adapter list's order, so reordering rows by drag
            // changes this array.
            for (int i = 0; i < cardAdapter.customizedCardsArrayList.size(); i++){
                singleCardObject = new JSONObject();
                singleCardObject.put("tagId", cardAdapter.customizedCardsArrayList.get(i).getTagId());
                zviceID = cardAdapter.customizedCardsArrayList.get(i).getTagId();
                singleCardObject.put("profileId", cardAdapter.customizedCardsArrayList.get(i).getProfileId());
                singleCardObject.put("hidden", cardAdapter.customizedCardsArrayList.get(i).isHidden());
                singleCardObject.put("title", cardAdapter.customizedCardsArrayList.get(i).getTitle());
                singleCardObject.put("cardColor", cardAdapter.customizedCardsArrayList.get(i).getCardColor());
                singleCardObject.put("cardIcon", cardAdapter.customizedCardsArrayList.get(i).getCardIcon());
                singleCardObject.put("fullwidth", cardAdapter.customizedCardsArrayList.get(i).isFullWidthCard());
                jCardsArray.put(singleCardObject);
            }

            savedOrderRequestBody.putOpt("customcards", jCardsArray);

            JSONObject customThemeObject = new JSONObject();

            // List mode always sends one column and no title colour. Grid mode sends the spinner's
            // count, and a colour only when one was picked.
            if (rad_make_card_view.isChecked()){
                customThemeObject.put("view_type", "LIST");
                customThemeObject.put("number_of_columns", 1);
            } else {
                customThemeObject.put("view_type", "GRID");
                customThemeObject.put("number_of_columns", Integer.parseInt(spn_cust_grid_view_column_count.getSelectedItem().toString()));

                if (txt_title_color.getText().toString().trim().length() != 0){
                    JSONObject cardPropertiesObject = new JSONObject();
                    cardPropertiesObject.put("title_text_color", txt_title_color.getText().toString());
                    customThemeObject.put("cardProperties", cardPropertiesObject);
                }
            }

            if(chkSetFlat.isChecked())
                customThemeObject.put("isFlat", true);
            else
                customThemeObject.put("isFlat", false);

            if(chkSetBorder.isChecked())
                customThemeObject.put("showBorder", true);
            else
                customThemeObject.put("showBorder", false);
            savedOrderRequestBody.put("custom_theme", customThemeObject);

            // The target body starts from the payload's own jsondata string, or from an empty
            // object when the payload has none. The same cards array
            // and theme object are then added to it, so both paths send the same configuration
            // fields.
            if (targetUrl != null){
                targetJSONObject = targetData != null ? new JSONObject(targetData) : new JSONObject();
                targetJSONObject.put("interactionID", "INTERACTION_TYPE_SET_CONFIG_CARDS");
                targetJSONObject.put("applyforall", applyForAll.isChecked());
                targetJSONObject.putOpt("customcards", jCardsArray);
                targetJSONObject.put("custom_theme", customThemeObject);
            }

        } catch (Exception e) {
            somethingWentWrong = true;
            Log.e("TwigMe", "" + e.getMessage());
        }

        if (!somethingWentWrong){
            if (targetUrl != null){
                // Uses the method from the payload, so this request may not be a POST.
                TwigmeAPI.fetch(getActivity(), targetUrl, targetMethod, targetJSONObject.toString(), false,
                        new TwigmeAPI.IAPICallback() {
                            @Override
                            public void success(TwigmeAPI.CallResult callResult) {
                                // Success assumes the host is MainActivity, because it casts
                                // getActivity() to call backAndRefresh.
                                if (getActivity() == null) return;
                                Utils.showToast(getActivity(), "Cards customized successfully");
                                ((MainActivity)getActivity()).backAndRefresh();
                            }

                            @Override
                            public void failure(TwigmeAPI.CallResult callResult) {
                                if (getActivity() == null) return;
                                Utils.showToast(getActivity(), "" + callResult.getFailureMessage());
                            }
                        });
            } else {
                // The default path always uses POST to the constants URL with the last card's
                // tagId appended.
                TwigmeAPI.fetch(getActivity(), Constants.CUSTOMIZE_CARDS_URL + zviceID, "POST", savedOrderRequestBody.toString(), false,
                        new TwigmeAPI.IAPICallback() {
                            @Override
                            public void success(TwigmeAPI.CallResult callResult) {
                                if (getActivity() == null) return;
                                Utils.showToast(getActivity(), "Cards customized successfully");
                                ((MainActivity)getActivity()).backAndRefresh();
                            }

                            @Override
                            public void failure(TwigmeAPI.CallResult callResult) {
                                if (getActivity() == null) return;
                                Utils.showToast(getActivity(), "" + callResult.getFailureMessage());
                            }
                        });
            }
        }

    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restore state
        if(savedInstanceState != null) {
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
            cardsRecyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under BUNDLE_RECYCLER_LAYOUT so that onViewStateRestored can pass it back to the
        // layout manager.
        outState.clear();
        outState.putParcelable(BUNDLE_RECYCLER_LAYOUT, cardsRecyclerView.getLayoutManager().onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }

}
