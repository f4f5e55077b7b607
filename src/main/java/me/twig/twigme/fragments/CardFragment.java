/*
 * Shows a single card as a fragment. The card and its page settings travel in the arguments bundle
 * built by createInstance, and onCreateView picks a layout from the card's type string. Most types
 * only inflate a layout. The calendar event type also loads a background image from the bundle's
 * URL and fills the view through CardAdapter's static helpers. The card read from the bundle is
 * kept, so getCardModel can return it once the view has been made.
 */
package me.twig.twigme.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import me.twig.twigme.R;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;

public class CardFragment extends Fragment {

    /**
     * bgImgUrl, toolbarbgimgurl and orgZviceID are filled from the arguments only when
     * setBackgroundImage runs, which happens only for calendar event cards; otherwise they stay
     * null.
     */
    public String bgImgUrl = null;
    public String toolBarThemeData = null;
    public String toolbarbgimgurl = null;
    public String orgZviceID = null;

    private CardModel cardModel;

    private Target bgTarget;

    /**
     * The bundle keys written here must match the ones read in onCreateView and
     * setBackgroundImage. The card is stored with putSerializable, so CardModel must be
     * Serializable.
     */
    public static CardFragment createInstance(CardModel cardModel, String title, String bgImgUrl, String toolbarbgimgurl, String toolBarThemeData, String orgZviceID) {
        CardFragment cardFragment = new CardFragment();
        Bundle args = new Bundle();
        args.putSerializable("card", cardModel);
        args.putString("title", title);
        args.putString("bgimgurl", bgImgUrl);
        args.putString("toolbarbgimgurl", toolbarbgimgurl);
        args.putString("toolBarThemeData", toolBarThemeData);
        args.putString("orgZviceID", orgZviceID);
        cardFragment.setArguments(args);
        return cardFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the options-menu callback, so that onCreateOptionsMenu runs and can empty the
        // menu while this card is shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item already in the menu passed in, so no options appear while this card
        // is shown.
        menu.clear();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();

        // Check if there is arguments passed
        Bundle args = getArguments();
        if (args != null) {
            CardModel card = (CardModel) args.getSerializable("card");
            // A missing card or a missing card type falls through to the null return, and the
            // fragment then has no view.
            if (card != null && card.getCardType() != null) {
                // The card is stored before the switch, so getCardModel returns it even when its
                // type matches no case.
                cardModel = card;
                switch (card.getCardType()) {

                    case "headercard":
                        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_header_card_layout, container, false);

                    case "footercard":
                        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_footer_card_layout, container, false);

                    case "basecard":
                        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_card_base, container, false);

                    // Text cards share the base card layout.
                    case "textcard":
                        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_card_base, container, false);

                    case "imagecard":
                        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_card_image, container, false);

                    case "videocard":
                        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_card_video, container, false);

                    case "youtubecard":
                        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_card_youtube, container, false);

                    case "mastercard":
                        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_card_master, container, false);

                    case "locationcard":
                        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_card_location, container, false);

                    case "slideshowcard":
                        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_card_slide_show, container, false);

                    case "linkcard":
                        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_card_link, container, false);

                    case "webviewcard":
                        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_card_web, container, false);

                    case "nextcard":
                        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_card_next, container, false);

                    case "buttoncard":
                        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_card_button, container, false);

                    case "formcard":
                        return LayoutInflater.from(getContext()).inflate(R.layout.adapter_card_form, container, false);

                    // This is the only type that is filled with data here; the others return a
                    // bare layout. The helpers run in this order: header, event body, RSVP group,
                    // actions, then card and event colors, so the colors are applied last.
                    case "calendareventcard":
                        View eventView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_card_event_single, container, false);
                        // The image loads asynchronously, so the view is returned before the
                        // bitmap arrives and gets its background later.
                        setBackgroundImage((FrameLayout) eventView.findViewById(R.id.fragment_frame_layout));

                        // The one holder is passed twice to processEventCard, filling both of that
                        // method's holder parameters.
                        CardAdapter.EventCardViewHolder eventCardViewHolder = new CardAdapter.EventCardViewHolder(eventView);
                        CardAdapter.setHeader(activity, card, eventCardViewHolder);
                        CardAdapter.processEventCard(activity, card, eventCardViewHolder, eventCardViewHolder);
                        CardAdapter.setRSVPGroupActions(activity, card, eventCardViewHolder);
                        CardAdapter.setActions(activity, card, eventCardViewHolder);

                        CardAdapter.setCardColor(activity, card, eventCardViewHolder);
                        CardAdapter.setEventCardColor(activity, card, eventCardViewHolder);

                        return eventView;
                }
            }
        }
        // Reached when there are no arguments, no card, no type, or a type string that no case
        // names.
        return null;
    }

    /**
     * Loads the background URL from the arguments into the given view's background when the URL is
     * present. It also copies the toolbar image URL and the org id into the public fields, whether
     * or not a background URL exists.
     */
    private void setBackgroundImage(final View view) {
        Bundle args = getArguments();
        if (args != null) {
            bgImgUrl = args.getString("bgimgurl");

            if (bgImgUrl != null) {
                // Picasso holds Target objects only weakly, so the target is kept in a field
                // to stay alive until the load completes.
                Picasso.with(getActivity()).load(bgImgUrl).into(bgTarget = new Target() {

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // This runs later on load, so the resources are taken from the view,
                        // which stays valid even if the fragment has been detached by then.
                        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        Log.d("TAG", "Prepare Load");
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // A failed load only logs a debug line, and the view keeps whatever
                        // background it already had.
                        Log.d("TAG", "FAILED");
                    }
                });
            }

            toolbarbgimgurl = args.getString("toolbarbgimgurl");

            orgZviceID = args.getString("orgZviceID");
        }
    }

    /**
     * Stays null until onCreateView has read a card with a type from the arguments.
     */
    public CardModel getCardModel() {
        return cardModel;
    }


    public void refreshCard(CardModel cardModel) {

    }
}
