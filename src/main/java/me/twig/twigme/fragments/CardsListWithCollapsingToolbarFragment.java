/*
 * Shows a page of cards in a two-column staggered grid under a collapsing toolbar, with page-wide
 * actions in a floating action menu. onCreateView builds an empty adapter, then parses the
 * cardsJson argument to fill it. With no index the JSON is read as a flat card list; with an index
 * it is read as a pager response and only that page is used. onResume swaps the activity's default
 * toolbar for this fragment's collapsing one and sets the title and header image, and onStop swaps
 * them back. The grid's scroll state is saved under one bundle key and restored after a
 * configuration change.
 */
package me.twig.twigme.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedList;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.ApiResponseCardPagerSource;
import me.twig.twigme.providers.InputWidgetDataSource;

public class CardsListWithCollapsingToolbarFragment extends Fragment {

    /**
     * Bundle key under which the grid layout manager's state is saved and read back.
     */
    private static final String BUNDLE_RECYCLER_LAYOUT = "classname.recycler.layout";
    /**
     * Both initializeCards variants return early while this is null, so the adapter must exist
     * before any parsing.
     */
    CardAdapter cardAdapter;
    RecyclerView cardsRecyclerView;
    View rootView;
    FloatingActionsMenu pageWideActionsFAM;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Allow the fragment to be retained on configuration changes
        this.setRetainInstance(true);

        rootView = inflater.inflate(R.layout.fragment_cards_with_collapsing_toolbar, container, false);

        pageWideActionsFAM = (FloatingActionsMenu) rootView.findViewById(R.id.page_wide_actions_fam);


        cardsRecyclerView = (RecyclerView) rootView.findViewById(R.id.cards_recycler_view);
        cardsRecyclerView.setHasFixedSize(true);

        // Create a new adapter
        cardAdapter = new CardAdapter(getActivity().getApplicationContext(), getActivity(), new ArrayList<CardModel>(), true);

        cardsRecyclerView.setAdapter(cardAdapter);

        // Set the layout manager
        cardsRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        // Check if there is arguments passed
        Bundle args = getArguments();
        if (args != null) {
            // The value -1 means no page index and selects the flat-list parser. Any other value
            // picks that page of a pager response; for example, index 2 reads data.elements[2].
            int index = args.getInt("index", -1);
            if (index != -1) {
                initializeCards(args.getString("cardsJson"), args.getBoolean("samePage"), args.getBoolean("retainState"), index);
            } else {
                initializeCards(args.getString("cardsJson"), args.getBoolean("samePage"), args.getBoolean("retainState"));
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // NOTE: Hide the default toolbar
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);

        // NOTE: Show the custom collapsing toolbar
        Toolbar coll_toolbar = (Toolbar) rootView.findViewById(R.id.collapsing_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(coll_toolbar);
        ((MainActivity) getActivity()).setSidebarMenu(coll_toolbar);

        // Fetch the title from arguments passed.
        Bundle args = getArguments();
        // The title and header image are set only when arguments exist; without them the
        // collapsing toolbar keeps its layout defaults.
        if (args != null) {
            // The action bar here is the collapsing toolbar installed just above, so the title is
            // set both on it and on the collapsing layout.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(args.getString("title"));
                actionBar.setDisplayShowTitleEnabled(true);
            }

            ((CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar_layout)).setTitle(args.getString("title"));
            ((CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar_layout)).setCollapsedTitleTextColor(ContextCompat.getColor(getContext(), R.color.white));
            ((CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar_layout)).setExpandedTitleColor(ContextCompat.getColor(getContext(), R.color.white));
            ((CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar_layout)).setExpandedTitleTextAppearance(R.style.ExpandedAppBar);

            // The header image is loaded asynchronously from the bgimgurl argument each time the
            // fragment resumes.
            Picasso.with(getActivity())
                    .load(args.getString("bgimgurl"))
                    .into(((ImageView) rootView.findViewById(R.id.header_image)));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // NOTE: Hide the custom toolbar
        getActivity().findViewById(R.id.collapsing_toolbar).setVisibility(View.GONE);

        // NOTE: Show the default toolbar
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The default toolbar is made visible before it is installed again as the support action
        // bar and sidebar toolbar, which undoes what onResume did.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).setSidebarMenu(toolbar);
    }

    /**
     * Rebuilds view references after state restore; it returns early if this fragment's view holds
     * no card list, and only makes a new adapter when the list has none.
     */
    private void initViews() {

        pageWideActionsFAM = (FloatingActionsMenu) rootView.findViewById(R.id.page_wide_actions_fam);

        cardsRecyclerView = (RecyclerView) rootView.findViewById(R.id.cards_recycler_view);
        if (cardsRecyclerView == null)
            return;

        // A new layout manager is set on every restore, so onViewStateRestored can hand it the
        // saved scroll state right afterwards.
        cardsRecyclerView.setHasFixedSize(true);

        // Set the layout manager
        cardsRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        if (cardsRecyclerView.getAdapter() == null) {
            // Create a new adapter
            cardAdapter = new CardAdapter(getActivity().getApplicationContext(), getActivity(), new ArrayList<CardModel>(), true);

            cardsRecyclerView.setAdapter(cardAdapter);
        }
    }

    /**
     * Parses responseBody as a flat card list, copies each element into a new CardModel and
     * appends it, then appends a blank full-width header card last. With retainState, the
     * adapter's next card is dropped first. Existing cards are cleared unless both retainState and
     * samePage are true. For example, retainState=true with samePage=true appends to the current
     * list, while samePage=false replaces it. Any error is caught and logged, and cards already
     * applied stay in place.
     */
    public void initializeCards(String responseBody, boolean samePage, boolean retainState) {

        // Returns with no effect if called before onCreateView has made the adapter.
        if (cardAdapter == null)
            return;

        try {
            ApiResponseCardListSource apiResponseSource = new Gson().fromJson(responseBody, ApiResponseCardListSource.class);

            // This runs before the null checks, so the next card is removed even when the response
            // turns out to hold no elements.
            if (retainState)
                cardAdapter.removeNextCard();

            if (apiResponseSource != null && apiResponseSource.data != null && apiResponseSource.data.elements != null) {
                if (!retainState || !samePage) {
                    // Clear all the cards in the adapter.
                    cardAdapter.removeAll();
                }

                for (int i = 0; i < apiResponseSource.data.elements.size(); i++) {
                    // Each element is copied field by field rather than added itself. A field set
                    // neither by this constructor nor by the setters below does not reach the
                    // adapter.
                    CardModel cardModel = new CardModel(
                            apiResponseSource.data.elements.get(i).getTagId(),
                            apiResponseSource.data.elements.get(i).getCardType(),
                            apiResponseSource.data.elements.get(i).getTitle(),
                            apiResponseSource.data.elements.get(i).getTitleIcon(),
                            apiResponseSource.data.elements.get(i).getSubTitle(),
                            apiResponseSource.data.elements.get(i).getShowContent(),
                            apiResponseSource.data.elements.get(i).getContent(),
                            apiResponseSource.data.elements.get(i).getYouTubeUrl(),
                            apiResponseSource.data.elements.get(i).getYouTubeThumbnailUrl(),
                            apiResponseSource.data.elements.get(i).getVideoUrl(),
                            apiResponseSource.data.elements.get(i).getImageThumbsUrls(),
                            apiResponseSource.data.elements.get(i).getImageUrls(),
                            apiResponseSource.data.elements.get(i).getUrl(),
                            apiResponseSource.data.elements.get(i).getMethod(),
                            apiResponseSource.data.elements.get(i).getCardsJsonUrl(),
                            apiResponseSource.data.elements.get(i).getShowHeader(),
                            apiResponseSource.data.elements.get(i).getBackgroundImageUrl(),
                            apiResponseSource.data.elements.get(i).getLatLong(),
                            apiResponseSource.data.elements.get(i).getAddress(),
                            apiResponseSource.data.elements.get(i).getImageCaptions());

                    cardModel.setInputWidgetDataSources(apiResponseSource.data.elements.get(i).getInputWidgetDataSources());
                    cardModel.setImageActions(apiResponseSource.data.elements.get(i).getImageActions());
                    cardModel.setShifted(apiResponseSource.data.elements.get(i).isShifted());
                    cardModel.setValidity(apiResponseSource.data.elements.get(i).getValidity());
                    cardModel.setFullWidthCard(apiResponseSource.data.elements.get(i).isFullWidthCard());
                    cardModel.setCardIcon(apiResponseSource.data.elements.get(i).getCardIcon());
                    cardModel.setCardColor(apiResponseSource.data.elements.get(i).getCardColor());

                    cardAdapter.add(cardModel, -1);
                }

                // The blank card is added only when the response had an elements list, even an
                // empty one.
                cardAdapter.add(getNewDummyCard(), -1);
            }

            // Buttons are added only while the menu holds at most one child view, so calling this
            // again on a menu already filled with actions adds none.
            if (apiResponseSource != null && apiResponseSource.data != null && apiResponseSource.data.actions != null && pageWideActionsFAM.getChildCount() <= 1) {
                for (int i = 0; i < apiResponseSource.data.actions.size(); i++) {
                    InputWidgetDataSource actions = apiResponseSource.data.actions.get(i);
                    final FloatingActionButton floatingActionButton = new FloatingActionButton(getActivity());
                    floatingActionButton.setTitle(actions.title);
                    // Each button's listener is bound to the action at the same index.
                    floatingActionButton.setOnClickListener(new ActionsListener(getContext(), getActivity(), apiResponseSource.data.actions.get(i), null));
                    pageWideActionsFAM.addButton(floatingActionButton);
                }
            }
        } catch (Exception e) {
            // Errors are only logged at info level. The caller sees no failure, and the list keeps
            // any cards added before the error.
            Log.i("TwigMe", e.toString());
        }
    }

    /**
     * Follows the same steps as the list variant, but responseBody is parsed as a pager response
     * and only the cards of page index are used. An index past the end of data.elements throws,
     * and the catch below logs it; by then the adapter may already have been cleared. Page-wide
     * actions are not added for a page; the action menu is hidden instead.
     */
    public void initializeCards(String responseBody, boolean samePage, boolean retainState, int index) {

        if (cardAdapter == null)
            return;

        try {
            ApiResponseCardPagerSource apiResponseSource = new Gson().fromJson(responseBody, ApiResponseCardPagerSource.class);

            if (retainState)
                cardAdapter.removeNextCard();

            if (apiResponseSource != null && apiResponseSource.data != null && apiResponseSource.data.elements != null) {
                if (!retainState || !samePage) {
                    // Clear all the cards in the adapter.
                    cardAdapter.removeAll();
                }
                // For example, index 1 takes its cards from data.elements[1].elements, and the
                // other pages in the response are ignored.
                LinkedList<CardModel> cardModels = apiResponseSource.data.elements[index].elements;

                for (int i = 0; i < cardModels.size(); i++) {
                    CardModel cardModel = new CardModel(
                            cardModels.get(i).getTagId(),
                            cardModels.get(i).getCardType(),
                            cardModels.get(i).getTitle(),
                            cardModels.get(i).getTitleIcon(),
                            cardModels.get(i).getSubTitle(),
                            cardModels.get(i).getShowContent(),
                            cardModels.get(i).getContent(),
                            cardModels.get(i).getYouTubeUrl(),
                            cardModels.get(i).getYouTubeThumbnailUrl(),
                            cardModels.get(i).getVideoUrl(),
                            cardModels.get(i).getImageThumbsUrls(),
                            cardModels.get(i).getImageUrls(),
                            cardModels.get(i).getUrl(),
                            cardModels.get(i).getMethod(),
                            cardModels.get(i).getCardsJsonUrl(),
                            cardModels.get(i).getShowHeader(),
                            cardModels.get(i).getBackgroundImageUrl(),
                            cardModels.get(i).getLatLong(),
                            cardModels.get(i).getAddress(),
                            cardModels.get(i).getImageCaptions());

                    cardModel.setInputWidgetDataSources(cardModels.get(i).getInputWidgetDataSources());
                    cardModel.setImageActions(cardModels.get(i).getImageActions());
                    cardModel.setShifted(cardModels.get(i).isShifted());
                    cardModel.setValidity(cardModels.get(i).getValidity());
                    cardModel.setFullWidthCard(cardModels.get(i).isFullWidthCard());
                    cardModel.setCardIcon(cardModels.get(i).getCardIcon());
                    cardModel.setCardColor(cardModels.get(i).getCardColor());

                    cardAdapter.add(cardModel, -1);
                }

                cardAdapter.add(getNewDummyCard(), -1);
            }

            // Runs after every parse that throws nothing, even when elements was null. An
            // exception earlier skips this step, and the menu stays as it was.
            pageWideActionsFAM.setVisibility(View.GONE);

        } catch (Exception e) {
            Log.i("TwigMe", e.toString());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Views are rebuilt and the scroll state is reapplied only when saved state exists; on a
        // first creation savedInstanceState is null and nothing happens here.
        if (savedInstanceState != null) {
            initViews();

            // Get the restored value  into a variable and set the same to the recyclerview.
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);

            // The layout manager that initViews just set receives the state saved by
            // onSaveInstanceState.
            cardsRecyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onViewStateRestored.
        outState.putParcelable(BUNDLE_RECYCLER_LAYOUT, cardsRecyclerView.getLayoutManager().onSaveInstanceState());
    }

    /**
     * Returns a new model on each call, so every filled list gets its own trailing card.
     */
    public CardModel getNewDummyCard() {
        CardModel newCard = new CardModel();

        // Blank full-width header card appended after the list
        newCard.setCardType("headercard");
        // The title and subtitle are single spaces, not empty strings, and the content is null.
        newCard.setTitle(" ");
        newCard.setSubTitle(" ");

        newCard.setContent(null);

        newCard.setShowHeader("true");

        newCard.setFullWidthCard(true);

        return newCard;
    }
}
