/*
 * Builds a full-screen, non-cancelable modal from a JSON string. onCreate inflates the layout,
 * binds the views, then parses the JSON with Gson into an ApiResponseModalPopupSource and fills in
 * the title, the description, a grid of cards and a footer of action buttons. initializeCards
 * copies each parsed element into a CardModel inside a CardAdapter and installs a
 * GridLayoutManager whose span lookup decides which cells fill a whole row. setActions turns each
 * visible input widget source into a button. That button either opens a popup menu of nested
 * sources or hands the click to an ActionsListener. Any exception during setup shows a toast and
 * dismisses the dialog, and the back key is ignored.
 */
package me.twig.twigme.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.ApiResponseModalPopupSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

public class CustomModalDialog extends Dialog {

    Activity activity;
    /**
     * Raw JSON given to the constructor. It is parsed only once, in initVariableAndView.
     */
    private String paramData;

    private TextView txt_title;
    private TextView txt_description;
    private RecyclerView cards_recycler_view;
    private FlowLayout actions_footer;
    private ApiResponseModalPopupSource apiResponseModalPopupSource;

    GridLayoutManager mLayoutManager;
    CardAdapter cardAdapter;
    /**
     * Used as the grid's span count and also copied onto every card through setColumns, so
     * changing it affects both layout and card models.
     */
    int numColumns = 2; // number of grid columns being used
    /**
     * Copied onto every card via setIsShowActions. Nothing in this class changes it from true.
     */
    boolean showActions = true;

    public CustomModalDialog(Activity activity, String paramData) {
        super(activity, R.style.custom_information_dialog_theme);
        // Together with the empty onBackPressed below, this means neither back nor an outside
        // touch can close the modal.
        this.setCancelable(false);
        this.setOnCancelListener(null);
        this.activity = activity;
        this.paramData = paramData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        setContentView(R.layout.custom_model_dialog);
        // The order matters: initElements must bind the views first, because initVariableAndView
        // writes straight into them.
        initElements();
        initVariableAndView();
    }

    private void initElements() {
        txt_title = findViewById(R.id.txt_title);
        txt_description = findViewById(R.id.txt_description);
        cards_recycler_view = findViewById(R.id.cards_recycler_view);
        actions_footer = findViewById(R.id.actions_footer);
    }

    private void initVariableAndView() {
        try {
            // Any exception thrown from here to setActions, including a null parse result reaching
            // the elements check below, is caught at the end of this method and closes the dialog.
            apiResponseModalPopupSource = new Gson().fromJson(paramData, ApiResponseModalPopupSource.class);

            // The title and description are filled in only when the parsed object and its data are
            // both non-null. Each one becomes visible only if its own text is present.
            if (apiResponseModalPopupSource != null && apiResponseModalPopupSource.data != null) {
                if (apiResponseModalPopupSource.title != null) {
                    txt_title.setVisibility(View.VISIBLE);
                    txt_title.setText(apiResponseModalPopupSource.title);
                }
                if (apiResponseModalPopupSource.description != null) {
                    txt_description.setVisibility(View.VISIBLE);
                    txt_description.setText(apiResponseModalPopupSource.description);
                }
            }

            // When elements is null, the recycler keeps its layout visibility and gets no adapter
            // or layout manager.
            if (apiResponseModalPopupSource.data.elements != null) {
                cards_recycler_view.setVisibility(View.VISIBLE);
                initializeCards();
            }

            // Action buttons are built whether or not any cards were shown.
            setActions();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getContext(), null);
            // The dialog is not showing yet while onCreate runs, so the dismiss is posted.
            getWindow().getDecorView().post(this::dismiss);
        }
    }

    public void initializeCards() {
        try {
            // The adapter starts with an empty list, and each converted card is appended in the
            // loop below.
            cardAdapter = new CardAdapter(activity.getApplicationContext(), activity, new ArrayList<>(), true);

            for (int i = 0; i < apiResponseModalPopupSource.data.elements.size(); i++) {
                // The first twenty values are passed by position, so their order has to match the
                // CardModel constructor's parameter order. Swapping two getters of the same type
                // would compile but store the values in the wrong fields.
                CardModel feedCardModel = new CardModel(apiResponseModalPopupSource.data.elements.get(i).getTagId(), apiResponseModalPopupSource.data.elements.get(i).getCardType(), apiResponseModalPopupSource.data.elements.get(i).getTitle(), apiResponseModalPopupSource.data.elements.get(i).getTitleIcon(), apiResponseModalPopupSource.data.elements.get(i).getSubTitle(), apiResponseModalPopupSource.data.elements.get(i).getShowContent(), apiResponseModalPopupSource.data.elements.get(i).getContent(), apiResponseModalPopupSource.data.elements.get(i).getYouTubeUrl(), apiResponseModalPopupSource.data.elements.get(i).getYouTubeThumbnailUrl(), apiResponseModalPopupSource.data.elements.get(i).getVideoUrl(), apiResponseModalPopupSource.data.elements.get(i).getImageThumbsUrls(), apiResponseModalPopupSource.data.elements.get(i).getImageUrls(), apiResponseModalPopupSource.data.elements.get(i).getUrl(), apiResponseModalPopupSource.data.elements.get(i).getMethod(), apiResponseModalPopupSource.data.elements.get(i).getCardsJsonUrl(), apiResponseModalPopupSource.data.elements.get(i).getShowHeader(), apiResponseModalPopupSource.data.elements.get(i).getBackgroundImageUrl(), apiResponseModalPopupSource.data.elements.get(i).getLatLong(), apiResponseModalPopupSource.data.elements.get(i).getAddress(), apiResponseModalPopupSource.data.elements.get(i).getImageCaptions());
                feedCardModel.setInputWidgetDataSources(apiResponseModalPopupSource.data.elements.get(i).getInputWidgetDataSources());
                feedCardModel.setImageActions(apiResponseModalPopupSource.data.elements.get(i).getImageActions());
                feedCardModel.setShifted(apiResponseModalPopupSource.data.elements.get(i).isShifted());
                feedCardModel.setValidity(apiResponseModalPopupSource.data.elements.get(i).getValidity());
                feedCardModel.setFullWidthCard(apiResponseModalPopupSource.data.elements.get(i).isFullWidthCard());
                feedCardModel.setCardIcon(apiResponseModalPopupSource.data.elements.get(i).getCardIcon());
                feedCardModel.setCardColor(apiResponseModalPopupSource.data.elements.get(i).getCardColor());
                feedCardModel.setCtUrl(apiResponseModalPopupSource.data.elements.get(i).getCtUrl());
                feedCardModel.setCtMethod(apiResponseModalPopupSource.data.elements.get(i).getCtMethod());
                feedCardModel.setCtJsonData(apiResponseModalPopupSource.data.elements.get(i).getCtJsonData());
                feedCardModel.setMargin(apiResponseModalPopupSource.data.elements.get(i).getMargin());
                feedCardModel.setJsonData(apiResponseModalPopupSource.data.elements.get(i).getJsonData());
                // showActions and numColumns come from this dialog, not from the element, so all
                // cards get the same values.
                feedCardModel.setIsShowActions(showActions);
                feedCardModel.setColumns(numColumns);
                feedCardModel.setIsBusiness(apiResponseModalPopupSource.data.elements.get(i).getIsBusiness());
                feedCardModel.setData(apiResponseModalPopupSource.data.elements.get(i).getData());
                // Every card in the modal is fixed as same-page and not retaining state, whatever
                // the JSON says.
                feedCardModel.setSamePage(true);
                feedCardModel.setRetainState(false);
                feedCardModel.setCardHeaderModel(apiResponseModalPopupSource.data.elements.get(i).getCardHeaderModel());
                feedCardModel.setCardFooterModel(apiResponseModalPopupSource.data.elements.get(i).getCardFooterModel());
                feedCardModel.setCarouselPlaceHolderMessage(apiResponseModalPopupSource.data.elements.get(i).getCarouselPlaceHolderMessage());
                feedCardModel.setCarouselCardNumberOfVisibleColumns(apiResponseModalPopupSource.data.elements.get(i).getCarouselCardNumberOfVisibleColumns());
                feedCardModel.setCardPercentageWidth(apiResponseModalPopupSource.data.elements.get(i).getCardPercentageWidth());
                feedCardModel.setCardPercentageHeight(apiResponseModalPopupSource.data.elements.get(i).getCardPercentageHeight());
                feedCardModel.setGroupActions(apiResponseModalPopupSource.data.elements.get(i).getGroupActions());
                feedCardModel.setLayoutType(apiResponseModalPopupSource.data.elements.get(i).getLayoutType());
                feedCardModel.setLabels(apiResponseModalPopupSource.data.elements.get(i).getLabels());
                feedCardModel.setQrData(apiResponseModalPopupSource.data.elements.get(i).getQrData());

                // This overrides the value set from the element above. For example, a list of
                // exactly one element with fullWidthCard false still becomes full width, so with 2
                // columns it spans both.
                if (apiResponseModalPopupSource.data.elements.size() == 1) {
                    // A single card spans the full width
                    feedCardModel.setFullWidthCard(true);
                }

                cardAdapter.add(feedCardModel, -1);
            }
        } catch (Exception e) {
            Log.i("TwigMe", e.toString());
        }

        // This sits outside the try, so the adapter and grid are attached even when building the
        // cards failed partway.
        setLayoutManagerForRecyclerView(numColumns);
    }

    /**
     * The span lookup gives how many of the given columns the card at each position takes up.
     */
    private void setLayoutManagerForRecyclerView(final int columns) {
        mLayoutManager = new GridLayoutManager(activity, columns);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                CardModel feedCardModel = cardAdapter.getItem(position);
                // Full-width cards take every column. For example, with columns 2 the lookup
                // returns 2, so the card fills the row alone.
                if (feedCardModel != null && feedCardModel.isFullWidthCard()) {
                    return columns;
                } else {
                    // Only view types 1 and 2 span all columns. Every other type, listed or
                    // default, takes a single column, so with 2 columns two such cards share a
                    // row.
                    switch (cardAdapter.getItemViewType(position)) {
                        case 1:
                            return columns;
                        case 2:
                            return columns;
                        case 3:
                            return 1;
                        case 4:
                            return 1;
                        case 5:
                            return 1;
                        case 6:
                            return 1;
                        case 7:
                            return 1;
                        case 9:
                            return 1;
                        case 11:
                            return 1;
                        case 12:
                            return 1;
                        case 13:
                            return 1;
                        case 15:
                            return 1;
                        default:
                            return 1;
                    }
                }
            }
        });
        cards_recycler_view.setAdapter(cardAdapter);
        cards_recycler_view.setLayoutManager(mLayoutManager);
    }

    public void setActions() {
        // Density converts dp values into pixels. At density 2.0, the 6dp margin below becomes 12
        // pixels and the 10dp padding becomes 20.
        double scale = activity.getResources().getDisplayMetrics().density;
        // With no input widget sources, the footer keeps its layout visibility and no buttons are
        // added.
        if (apiResponseModalPopupSource.getInputWidgetDataSources() != null) {
            actions_footer.setVisibility(View.VISIBLE);
            for (final InputWidgetDataSource inputWidgetDataSourceTemp : apiResponseModalPopupSource.getInputWidgetDataSources()) {
                // Sources whose visibility is false get no view and no listener.
                if (inputWidgetDataSourceTemp.getVisibility()) {
                    // The wrapper layout receives the clicks. The button below is made
                    // non-clickable and non-focusable but copies the wrapper's pressed state, so
                    // it still shows press feedback.
                    LinearLayout linearLayout = new LinearLayout(activity);
                    FlowLayout.LayoutParams linearLayoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                    linearLayout.setGravity(Gravity.CENTER);
                    linearLayout.setClickable(true);
                    final Button btn = new Button(activity);
                    btn.setAllCaps(false);
                    // Both the TextView and View minimums are set to zero so the button can shrink
                    // to its text or icon drawable.
                    btn.setMinHeight(0);
                    btn.setMinWidth(0);
                    btn.setMinimumHeight(0);
                    btn.setMinimumWidth(0);
                    FlowLayout.LayoutParams btnParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                    btnParams.setMargins((int) (6 * scale), (int) (6 * scale), (int) (6 * scale), (int) (6 * scale));
                    // This is a raw pixel value, not scaled by density. The text branches below
                    // replace it with 10dp on all sides.
                    btn.setPadding(5, 0, 0, 0);

                    btn.setLayoutParams(btnParams);
                    if (inputWidgetDataSourceTemp.icon != null) {
                        // The toggle icon is stored on the source through setNextIcon. This method
                        // does not read it again.
                        if (inputWidgetDataSourceTemp.toggleIcon != null) {
                            inputWidgetDataSourceTemp.setNextIcon(inputWidgetDataSourceTemp.toggleIcon);
                        }
                        // The icon string is looked up by name as a mipmap in this app's package.
                        // A result of 0 means no such resource exists, which leads to the
                        // text-button fallback.
                        int resId = activity.getResources().getIdentifier(inputWidgetDataSourceTemp.icon, "mipmap", activity.getPackageName());
                        if (resId != 0) {
                            // A found icon becomes the whole background, and no text is set, so
                            // the button shows only the image.
                            btn.setBackground(ContextCompat.getDrawable(activity.getApplicationContext(), resId));
                        } else {
                            btn.setPadding((int) (10 * scale), (int) (10 * scale), (int) (10 * scale), (int) (10 * scale));
                            btn.setText(inputWidgetDataSourceTemp.title);
                            btn.setTextSize(15);
                            btn.setTypeface(Typeface.DEFAULT_BOLD);
                            btn.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
                            btn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_primary_dark));
                        }
                    } else {
                        // Without an icon, the button gets the same text style as the fallback
                        // above: 15sp bold white title on the primary dark background, with 10dp
                        // padding.
                        btn.setPadding((int) (10 * scale), (int) (10 * scale), (int) (10 * scale), (int) (10 * scale));
                        btn.setText(inputWidgetDataSourceTemp.title);
                        btn.setTextSize(15);
                        btn.setTypeface(Typeface.DEFAULT_BOLD);
                        btn.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
                        btn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_primary_dark));
                    }
                    btn.setClickable(false);
                    btn.setDuplicateParentStateEnabled(true);
                    btn.setFocusable(false);

                    linearLayout.setLayoutParams(linearLayoutParams);
                    linearLayout.addView(btn);

                    actions_footer.addView(linearLayout);
                    // A source with nested sources opens a popup menu. A source without them gets
                    // a direct action listener.
                    if (inputWidgetDataSourceTemp.getInputWidgetDataSources() != null) {
                        linearLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A new popup is built on each click and anchored to the button,
                                // so menu contents are never reused between clicks.
                                PopupMenu popup = new PopupMenu(activity, btn);
                                popup.getMenu().clear();
                                popup.inflate(R.menu.menu_main_temp);
                                MenuItem item;
                                Menu menu = popup.getMenu();
                                // Items with ids 0 through 49 are removed from the inflated menu
                                // before the nested entries are added.
                                for (int i = 0; i < 50; i++) {
                                    menu.removeItem(i);
                                }
                                for (InputWidgetDataSource inputWidgetDataSource : inputWidgetDataSourceTemp.getInputWidgetDataSources()) {
                                    // Each nested source becomes a menu item titled with its title
                                    // and kept out of the action bar. Its click goes to a
                                    // MenuItemActionsListener built with that nested source.
                                    item = menu.add(inputWidgetDataSource.title);
                                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                                    item.setOnMenuItemClickListener(new MenuItemActionsListener(activity, activity, inputWidgetDataSource));
                                }

                                popup.show();
                            }
                        });
                    } else {
                        // The listener goes on the wrapper, since the button does not take clicks,
                        // and it receives the button too.
                        linearLayout.setOnClickListener(new ActionsListener(activity.getApplicationContext(), activity, inputWidgetDataSourceTemp, btn));
                    }
                }
            }
        }
    }

    /**
     * An empty override means the back key does nothing. In this class, the dialog is dismissed
     * only when setup fails.
     */
    @Override
    public void onBackPressed() {

    }
}
