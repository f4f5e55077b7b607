/*
 * Shows a grid of cards built from a JSON API response, with a search box that passes queries to
 * MainActivity. createInstance packs the JSON, the two flags and a page index into the arguments.
 * onCreateView inflates the layout, wires up the RecyclerView, adapter and listeners, loads
 * optional background images through Picasso, and then hands the arguments to one of the two
 * initializeCards overloads. Each overload turns the parsed elements into CardModel objects,
 * appends them to the shared cardAdapter and ends with a full-width dummy card.
 * onSaveInstanceState and onViewStateRestored use initViews to find the RecyclerView again and
 * carry its scroll state in a Bundle.
 */
package me.twig.twigme.fragments;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.ApiResponseCardPagerSource;
import me.twig.twigme.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    /**
     * Bundle key under which the grid layout manager's saved state is written and read back.
     */
    private static final String BUNDLE_RECYCLER_LAYOUT = "classname.recycler.layout";

    RecyclerView cardsRecyclerView;

    CardAdapter cardAdapter;

    /**
     * Picasso keeps only a weak reference to a Target, so both targets are held in fields to keep
     * them alive until their bitmaps arrive.
     */
    Target backgroundImageTarget;

    Target homeBackgroundImageTarget;

    RelativeLayout homeScreenLayout;

    /**
     * Column count for the grid and for each list card's setColumns; read from the arguments, with
     * 2 as the fallback.
     */
    int numColumns = 2;

    EditText searchEt;

    /**
     * The useWholeApiResponse flag is stored under the key "retainState", which onCreateView reads
     * back and passes on as useWholeApiResponse. An index of -1 selects the list overload of
     * initializeCards, and any other value selects the pager overload. No numColumns or bgimgurl
     * key is stored, so instances built here get 2 columns and no grid background.
     */
    public static SearchFragment createInstance(String cardsJson, boolean samePage,
                                                boolean useWholeApiResponse, int index) {

        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("cardsJson", cardsJson);
        args.putBoolean("samePage", samePage);
        args.putBoolean("retainState", useWholeApiResponse);
        args.putInt("index", index);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search, container, false);

        Bundle args = getArguments();

        // createInstance puts no numColumns key, so for instances built there this is 2.
        numColumns = args.getInt("numColumns", 2);

        cardsRecyclerView = (RecyclerView) view.findViewById(R.id.cards_recycler_view);

        // Every touch on the grid asks MainActivity to show its floating header; returning false
        // leaves the touch unconsumed, so the RecyclerView still scrolls.
        cardsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showFloatHeaderView();
                }
                return false;
            }
        });

        cardsRecyclerView.setHasFixedSize(true);

        // The adapter starts empty and is filled by initializeCards later in this method; if it
        // does not exist yet, initializeCards returns without doing anything.
        cardAdapter = new CardAdapter(getActivity().getApplicationContext(),
                getActivity(), new ArrayList<CardModel>(), true);

        cardsRecyclerView.setAdapter(cardAdapter);

        cardsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), numColumns, GridLayoutManager.VERTICAL, false));

        backgroundImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The bitmap can arrive after the fragment has left its activity, and then there
                // are no resources to build the drawable from.
                if (getActivity() == null) {
                    return;
                }
                cardsRecyclerView.setBackground(new BitmapDrawable(getActivity().getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        searchEt = (EditText) view.findViewById(R.id.search_et);
        // The layout may have no search box, so the listener is attached only when one is found.
        if (searchEt != null) {

            searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action is consumed: the keyboard is hidden and
                    // the typed text goes to MainActivity.searchTags. Other actions return false
                    // and get their default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        Utils.hideKeyboard(getActivity());
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).searchTags(v.getText().toString());
                        }
                        return true;
                    }
                    return false;
                }


            });
        }
        // Optional image for the grid's background, taken from the arguments rather than from the
        // card JSON.
        String bgimgurl = args.getString("bgimgurl");
        if (bgimgurl != null) {
            Picasso.with(getActivity())
                    .load(bgimgurl)
                    .into(backgroundImageTarget);
        }

        // -1 is the fallback when the key is absent and picks the list-shaped response; any other
        // value picks that page of a pager-shaped response. For example, index 0 with samePage
        // false shows only the cards of the first page.
        int index = args.getInt("index", -1);
        if (index != -1) {
            initializeCards(args.getString("cardsJson"), args.getBoolean("samePage"), args.getBoolean("retainState"), index);
        } else {
            initializeCards(args.getString("cardsJson"), args.getBoolean("samePage"), args.getBoolean("retainState"));
        }

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        int height = size.y;

        homeScreenLayout = (RelativeLayout) view.findViewById(R.id.fragment_linear_layout);
        ViewGroup.LayoutParams layoutParams = homeScreenLayout.getLayoutParams();

        // The root layout's height is the screen height less twice the status bar height. For a
        // 1920 px screen and a 72 px status bar that is 1920 - 144 = 1776 px.
        layoutParams.height = height - (getStatusBarHeight() * 2);

        homeBackgroundImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (getActivity() == null) {
                    return;
                }
                homeScreenLayout.setBackground(new BitmapDrawable(getActivity().getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        // The same cards JSON is parsed again only to look for a top-level bgimgurl, which becomes
        // the root layout's background. A parse failure is printed and the view is still returned.
        try {
            JSONObject result = new JSONObject(args.getString("cardsJson"));
            if (result.has("bgimgurl")) {

                String bgimgurl_ = result.getString("bgimgurl");

                Picasso.with(getActivity())
                        .load(bgimgurl_)
                        .into(homeBackgroundImageTarget);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when no
     * such resource exists, and then 0 px is returned.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Finds the RecyclerView again through the activity and leaves early if it is not there. A
     * layout manager and an adapter are created only when missing, so any already set in
     * onCreateView are kept. The slide-in animator is set on each call, with 10 ms for add,
     * remove, move and change.
     */
    private void initViews() {

        cardsRecyclerView = (RecyclerView) getActivity().findViewById(R.id.cards_recycler_view);

        if (cardsRecyclerView == null) {
            return;
        }

        Bundle args = getArguments();

        numColumns = args.getInt("numColumns", 2);

        cardsRecyclerView.setHasFixedSize(true);

        if (cardsRecyclerView.getLayoutManager() == null) {
            cardsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), numColumns, GridLayoutManager.VERTICAL, false));
        }

        cardsRecyclerView.setItemAnimator(new SlideInUpAnimator());

        cardsRecyclerView.getItemAnimator().setAddDuration(10);
        cardsRecyclerView.getItemAnimator().setRemoveDuration(10);
        cardsRecyclerView.getItemAnimator().setMoveDuration(10);
        cardsRecyclerView.getItemAnimator().setChangeDuration(10);

        if (cardsRecyclerView.getAdapter() == null) {
            cardAdapter = new CardAdapter(getActivity().getApplicationContext(),
                    getActivity(), new ArrayList<CardModel>(), true);
            cardsRecyclerView.setAdapter(cardAdapter);
        }

    }

    /**
     * Fills the adapter from a list-shaped response whose data.elements holds the cards. Returns
     * at once if onCreateView has not yet created the adapter.
     */
    public void initializeCards(String cardsJson, boolean samePage, boolean useWholeApiResponse) {

        if (cardAdapter == null) {
            return;
        }

        try {

            // Any exception here or below, malformed JSON included, is caught at the end and only
            // logged, so the adapter keeps whatever cards were added before the failure.
            ApiResponseCardListSource apiResponse = new Gson().fromJson(cardsJson, ApiResponseCardListSource.class);

            // removeNextCard runs whenever the whole response is used, even when the response then
            // turns out to have no elements.
            if (useWholeApiResponse) {
                cardAdapter.removeNextCard();
            }

            if (apiResponse != null && apiResponse.data != null && apiResponse.data.elements != null) {

                // With both useWholeApiResponse and samePage set, the existing cards stay and the
                // new ones are added after them; in every other case the adapter is emptied first.
                if (useWholeApiResponse && samePage) {

                } else {
                    cardAdapter.removeAll();
                }

                for (int i = 0; i < apiResponse.data.elements.size(); i++) {

                    CardModel card = new CardModel(apiResponse.data.elements.get(i).getTagId(),
                            apiResponse.data.elements.get(i).getCardType(),
                            apiResponse.data.elements.get(i).getTitle(),
                            apiResponse.data.elements.get(i).getTitleIcon(),
                            apiResponse.data.elements.get(i).getSubTitle(),
                            apiResponse.data.elements.get(i).getShowContent(),
                            apiResponse.data.elements.get(i).getContent(),
                            apiResponse.data.elements.get(i).getYouTubeUrl(),
                            apiResponse.data.elements.get(i).getYouTubeThumbnailUrl(),
                            apiResponse.data.elements.get(i).getVideoUrl(),
                            apiResponse.data.elements.get(i).getImageThumbsUrls(),
                            apiResponse.data.elements.get(i).getImageUrls(),
                            apiResponse.data.elements.get(i).getUrl(),
                            apiResponse.data.elements.get(i).getMethod(),
                            apiResponse.data.elements.get(i).getCardsJsonUrl(),
                            apiResponse.data.elements.get(i).getShowHeader(),
                            apiResponse.data.elements.get(i).getBackgroundImageUrl(),
                            apiResponse.data.elements.get(i).getLatLong(),
                            apiResponse.data.elements.get(i).getAddress(),
                            apiResponse.data.elements.get(i).getImageCaptions());

                    card.setInputWidgetDataSources(apiResponse.data.elements.get(i).getInputWidgetDataSources());
                    card.setImageActions(apiResponse.data.elements.get(i).getImageActions());
                    card.setShifted(apiResponse.data.elements.get(i).isShifted());
                    card.setValidity(apiResponse.data.elements.get(i).getValidity());
                    card.setFullWidthCard(apiResponse.data.elements.get(i).isFullWidthCard());
                    card.setCardIcon(apiResponse.data.elements.get(i).getCardIcon());
                    card.setCardColor(apiResponse.data.elements.get(i).getCardColor());
                    card.setCtUrl(apiResponse.data.elements.get(i).getCtUrl());
                    card.setCtMethod(apiResponse.data.elements.get(i).getCtMethod());
                    card.setCtJsonData(apiResponse.data.elements.get(i).getCtJsonData());
                    card.setMargin(apiResponse.data.elements.get(i).getMargin());
                    card.setJsonData(apiResponse.data.elements.get(i).getJsonData());
                    card.setColumns(numColumns);

                    // A response with exactly one card shows it full width, whatever that card's
                    // own setting says.
                    if(apiResponse.data.elements.size() == 1) {
                        card.setFullWidthCard(true);
                    }

                    cardAdapter.add(card, -1);
                }

                // After the response's cards comes one blank, full-width header card from
                // getNewDummyCard; it is added even when elements is an empty list.
                CardModel newCard = getNewDummyCard();
                cardAdapter.add(newCard, -1);

            }
        } catch (Exception ex) {
            Log.i("TwigMe", ex.toString());
        }

    }

    /**
     * Same flow as the list overload, but the response is pager-shaped and only the cards of page
     * index are shown.
     */
    public void initializeCards(String cardsJson, boolean samePage, boolean useWholeApiResponse, int index) {

        if (cardAdapter == null) {
            return;
        }

        try {

            ApiResponseCardPagerSource apiResponse = new Gson().fromJson(cardsJson, ApiResponseCardPagerSource.class);

            if (useWholeApiResponse) {
                cardAdapter.removeNextCard();
            }

            if (apiResponse != null && apiResponse.data != null && apiResponse.data.elements != null) {

                if (useWholeApiResponse && samePage) {

                } else {
                    cardAdapter.removeAll();
                }

                // An index past the last page throws ArrayIndexOutOfBoundsException, which the
                // catch below logs; by then the adapter may already have been emptied.
                LinkedList<CardModel> cards = apiResponse.data.elements[index].elements;

                for (int i = 0; i < cards.size(); i++) {

                    CardModel card = new CardModel(cards.get(i).getTagId(),
                            cards.get(i).getCardType(),
                            cards.get(i).getTitle(),
                            cards.get(i).getTitleIcon(),
                            cards.get(i).getSubTitle(),
                            cards.get(i).getShowContent(),
                            cards.get(i).getContent(),
                            cards.get(i).getYouTubeUrl(),
                            cards.get(i).getYouTubeThumbnailUrl(),
                            cards.get(i).getVideoUrl(),
                            cards.get(i).getImageThumbsUrls(),
                            cards.get(i).getImageUrls(),
                            cards.get(i).getUrl(),
                            cards.get(i).getMethod(),
                            cards.get(i).getCardsJsonUrl(),
                            cards.get(i).getShowHeader(),
                            cards.get(i).getBackgroundImageUrl(),
                            cards.get(i).getLatLong(),
                            cards.get(i).getAddress(),
                            cards.get(i).getImageCaptions());

                    // Only these setters are applied here; margin, JSON data and column count are
                    // not set on pager cards.
                    card.setInputWidgetDataSources(cards.get(i).getInputWidgetDataSources());
                    card.setImageActions(cards.get(i).getImageActions());
                    card.setShifted(cards.get(i).isShifted());
                    card.setValidity(cards.get(i).getValidity());
                    card.setFullWidthCard(cards.get(i).isFullWidthCard());
                    card.setCardIcon(cards.get(i).getCardIcon());
                    card.setCardColor(cards.get(i).getCardColor());
                    card.setCtUrl(cards.get(i).getCtUrl());
                    card.setCtMethod(cards.get(i).getCtMethod());
                    card.setCtJsonData(cards.get(i).getCtJsonData());

                    if(cards.size() == 1) {
                        card.setFullWidthCard(true);
                    }

                    cardAdapter.add(card, -1);
                }

                CardModel newCard = getNewDummyCard();
                cardAdapter.add(newCard, -1);

            }
        } catch (Exception ex) {
            Log.i("TwigMe", ex.toString());
        }

    }

    /**
     * The restore runs only when there is saved state: initViews finds the RecyclerView, and then
     * its layout manager gets back the scroll position saved under BUNDLE_RECYCLER_LAYOUT.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            initViews();

            Parcelable listState = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
            cardsRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

    }

    /**
     * initViews is called first so that cardsRecyclerView and its layout manager are in place;
     * when the view cannot be found, nothing is put into the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        initViews();

        if (cardsRecyclerView != null) {

            Parcelable listState = cardsRecyclerView.getLayoutManager().onSaveInstanceState();
            state.putParcelable(BUNDLE_RECYCLER_LAYOUT, listState);
        }
        super.onSaveInstanceState(state);
        state.clear();
    }

    /**
     * Builds the trailing card that ends every list: a header card with a single-space title and
     * subtitle, no content, its header shown and full width.
     */
    public CardModel getNewDummyCard() {
        CardModel newCard = new CardModel();
        newCard.setCardType("headercard");
        newCard.setTitle(" ");
        newCard.setSubTitle(" ");
        newCard.setContent(null);
        newCard.setShowHeader("true");
        newCard.setFullWidthCard(true);
        return newCard;
    }
}
