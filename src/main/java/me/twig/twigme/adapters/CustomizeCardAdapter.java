/*
 * Drives a screen for customizing cards in a RecyclerView, where each card's toolbar offers
 * buttons to change its colour, icon and width or to hide it. Two lists are kept: cardArrayList
 * holds the cards on display, while the static customizedCardsArrayList starts as a copy and also
 * keeps hidden cards, flagged as hidden. getActualPosition maps a display position into the full
 * list by profile id, and each edit is written to both lists before the adapter redraws. Stable
 * ids come from cardsHashMap, which add fills from a running counter.
 */
package me.twig.twigme.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.twig.twigme.R;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.util.Utils;
import me.twig.twigme.util.colorpicker.ColorPicker;
import me.twig.twigme.util.picker.AssetPicker;

public class CustomizeCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final boolean isGridView;
    /**
     * Cards currently on display; every adapter position indexes this list.
     */
    public final ArrayList<CardModel> cardArrayList;
    /**
     * Maps each card object to its stable id; getItemId reads it, so every displayed card needs an
     * entry here.
     */
    public final HashMap<Object, Long> cardsHashMap = new HashMap<>();
    /**
     * Full card list with hidden cards included; being static, it is shared by all instances and
     * replaced by each new adapter.
     */
    public static ArrayList<CardModel> customizedCardsArrayList;
    /**
     * Only ever increases, so the id of a removed card is never handed out again.
     */
    private long nextStableId = 0;
    final Context context;
    final Activity parentActivity;
    final Picasso picasso;

    public CustomizeCardAdapter(Context context, Activity parentActivity, ArrayList<CardModel> cardArrayList, boolean isGrid) {
        this.context = context;
        this.parentActivity = parentActivity;
        this.cardArrayList = cardArrayList;
        this.picasso = Picasso.with(parentActivity);
        this.isGridView = isGrid;
        // Stable ids let the RecyclerView follow a card across moves and redraws.
        this.setHasStableIds(true);

        // Copies the references in order, so both lists start out holding the same card objects.
        customizedCardsArrayList = new ArrayList<>();
        for (int i = 0; i < cardArrayList.size(); i++) {
            customizedCardsArrayList.add(i, cardArrayList.get(i));
        }
    }


    @Override
    public int getItemCount() {
        return cardArrayList.size();
    }

    @Override
    public long getItemId(int position) {
        Object tempObj = cardArrayList.get(position);
        // The lookup uses the card object as key, so it relies on CardModel's equals and hashCode;
        // a card with no entry makes the unboxing to long throw NullPointerException.
        return cardsHashMap.get(tempObj);
    }


    public CardModel getItem(int position) {
        return cardArrayList.get(position);
    }

    public void add(CardModel item, int position) {
        // A position of -1 appends; with 4 cards, for example, the new card goes in at index 4 of
        // both lists.
        final int insertPosition = (position == -1) ? getItemCount() : position;

        cardArrayList.add(insertPosition, item);
        customizedCardsArrayList.add(insertPosition, item);
        // Each added card gets its own id from a running counter.
        cardsHashMap.put(item, nextStableId++);

        notifyItemInserted(insertPosition);
    }

    public void clear() {
        int tempSize = cardArrayList.size();
        // The counter is not reset, so cards added after a clear still get fresh ids.
        cardsHashMap.clear();
        // Empties the card lists and notifies every displayed item.
        cardArrayList.clear();
        customizedCardsArrayList.clear();
        notifyItemRangeRemoved(0, tempSize);
    }

    public void remove(int position) {
        // Positions past the end are ignored. The card stays in customizedCardsArrayList, so it
        // still counts in the full list.
        if (position < getItemCount()) {
            CardModel tempObj = cardArrayList.get(position);
            cardsHashMap.remove(tempObj);
            cardArrayList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void removeAll() {
        // Walks backwards so that removing index i never shifts an index still to be visited; each
        // removal is reported on its own.
        for (int i = cardArrayList.size() - 1; i >= 0; i--) {
            CardModel tempObj = cardArrayList.get(i);
            cardsHashMap.remove(tempObj);
            cardArrayList.remove(i);
            customizedCardsArrayList.remove(tempObj);
            notifyItemRemoved(i);
        }
        // Also drops hidden cards, which were only in the full list.
        customizedCardsArrayList.clear();

    }

    public String getTitle(int position) {
        String title = null;
        // Returns null for a position past the end.
        if (position < getItemCount()) {
            title = cardArrayList.get(position).getTitle();
        }
        return title;
    }

    /**
     * Matches by profile id, not by object, and takes the first card in the full list with that
     * id; every card there needs a non-null profile id. With display [B, D] and full list [A
     * hidden, B, C hidden, D], display position 1 maps to 3. Returns 0 when the position is out of
     * range or no card matches.
     */
    public int getActualPosition(int displayPosition) {
        int actualPosition = 0;
        if (displayPosition < getItemCount()) {
            String profileId = cardArrayList.get(displayPosition).getProfileId();
            for (CardModel model : customizedCardsArrayList) {
                if (model.getProfileId().equals(profileId)) {
                    actualPosition = customizedCardsArrayList.indexOf(model);
                    break;
                }
            }
        }
        return actualPosition;
    }


    // ############## VIEW HOLDER CLASSES #############

    public static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView toolbarIv;
        TextView toolbarTitleTv;
        TextView toolbarSubtitleTv;
        ImageButton imageButtonFullWidth;
        ImageButton imageButtonHalfWidth;
        ImageButton imageButtonCardColor;
        ImageButton imageButtonRemoveCard;
        RelativeLayout toolbar;

        public HeaderFooterViewHolder(View v) {
            super(v);
            initViewHolder(v);
        }

        private void initViewHolder(View v) {
            cardView = (CardView) v.findViewById(R.id.card_view);
            toolbar = (RelativeLayout) v.findViewById(R.id.card_toolbar);
            toolbarTitleTv = (TextView) v.findViewById(R.id.toolbar_title);
            toolbarSubtitleTv = (TextView) v.findViewById(R.id.toolbar_sub_title);
            toolbarIv = (ImageView) v.findViewById(R.id.toolbar_icon);
            imageButtonFullWidth = (ImageButton) v.findViewById(R.id.btn_full_width);
            imageButtonHalfWidth = (ImageButton) v.findViewById(R.id.btn_half_width);
            imageButtonCardColor = (ImageButton) v.findViewById(R.id.btn_card_color);
            imageButtonRemoveCard = (ImageButton) v.findViewById(R.id.btn_remove_card);
            // Selecting the title lets it scroll as a marquee when the layout asks for marquee
            // ellipsizing.
            toolbarTitleTv.setSelected(true);
        }
    }

    public static class BaseCardViewHolder extends HeaderFooterViewHolder {
        Context context;

        public BaseCardViewHolder(Context parent, View v) {
            super(v);
            this.context = parent;
            initViewHolder(v);

        }

        private void initViewHolder(View v) {
            super.initViewHolder(v);
        }

        /**
         * Highlights the toolbar and unhides the card; position indexes the full list directly,
         * without going through getActualPosition.
         */
        public void onItemSelected(int position) {
            toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.ColorPrimaryLight));
            customizedCardsArrayList.get(position).setHidden(false);
        }

        public void onItemClear() {
            toolbar.setBackgroundColor(Color.WHITE);
        }
    }

    // ############## ADAPTER METHODS #############


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View v;

        switch (viewType) {
            // View type 3 gets a base card holder; any other type gets a header holder.
            case 3:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_customize_card_base, parent, false);
                // The adapter's context is handed over so the holder can resolve colours in
                // onItemSelected.
                viewHolder = new BaseCardViewHolder(context, v);
                break;
            default:
                // Both branches inflate the same layout; only the holder class differs.
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_customize_card_base, parent, false);
                viewHolder = new HeaderFooterViewHolder(v);
                break;
        }

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // All binding goes through setCardItemData, which dispatches on the card type.
        setCardItemData(holder, position);
    }


    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Every card type other than basecard maps to 1; a null card type would throw in the
        // string switch.
        String cardType = cardArrayList.get(position).getCardType();

        switch (cardType) {
            case "basecard": {
                viewType = 3;
                break;
            }
            default:
                viewType = 1;
        }

        return viewType;
    }


    /**
     * Gives the number of columns a card spans: 2 for a full-width card, 1 otherwise.
     */
    public int getItemWidth(int position) {
        int col;
        if (cardArrayList.get(position).isFullWidthCard())
            col = 2;
        else
            col = 1;
        return col;

    }


    // ######## CUSTOM METHODS #################


    private void setCardItemData(RecyclerView.ViewHolder holderClass, int position) {
        HeaderFooterViewHolder headerFooterViewHolder = null;
        BaseCardViewHolder baseCardViewHolder = null;
        if (position > cardArrayList.size())
            return;

        CardModel cardModel = cardArrayList.get(position);
        String cardType = cardModel.getCardType();
        // The cast to BaseCardViewHolder holds only because getItemViewType gave basecard type 3.
        // Card types other than basecard and dummycard are not bound, so a recycled holder keeps
        // what it showed before.
        switch (cardType) {
            case "basecard":
                headerFooterViewHolder = (HeaderFooterViewHolder) holderClass;
                baseCardViewHolder = (BaseCardViewHolder) holderClass;
                setHeader(cardModel, headerFooterViewHolder);
                processBaseCard(cardModel, baseCardViewHolder, position);
                break;
            // A dummycard has view type 1 and is given a header holder by onCreateViewHolder.
            case "dummycard":
                headerFooterViewHolder = (HeaderFooterViewHolder) holderClass;
                setHeader(cardModel, headerFooterViewHolder);
                break;

        }
    }

    /**
     * Method to check for card having no margin and shift card
     *
     * @param cardModel
     * @param headerFooterViewHolder
     */
    private void shiftCard(CardModel cardModel, HeaderFooterViewHolder headerFooterViewHolder) {
        // Converts dp to pixels: at density 2.0 the left margin of 2 becomes 4 px, and the right
        // and bottom margins of 1 become 2 px.
        float scale = parentActivity.getResources().getDisplayMetrics().density;

        if (cardModel.getMargin() != null) {
            // The margin text must be numeric, or Integer.parseInt throws NumberFormatException;
            // only a margin of exactly 0 flattens the card by removing its radius and elevation.
            if (Integer.parseInt(cardModel.getMargin()) == 0) {
                headerFooterViewHolder.cardView.setRadius(0);
                headerFooterViewHolder.cardView.setCardElevation(0);
                headerFooterViewHolder.cardView.setMaxCardElevation(0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins((int) (2 * scale), 0, (int) (1 * scale), (int) (1 * scale));
                headerFooterViewHolder.cardView.setLayoutParams(params);
                headerFooterViewHolder.cardView.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Listeners capture the position at bind time, and each bind replaces the listeners left by
     * the holder's previous card.
     */
    private void processBaseCard(CardModel model, final BaseCardViewHolder baseCardHolder, final int position) {
        // A hidden card shows grey even if it has a saved colour; white is the fallback.
        if (model.isHidden()) {
            baseCardHolder.toolbar.setBackgroundColor(Color.LTGRAY);
        } else if (model.getCardColor() != null) {
            baseCardHolder.toolbar.setBackgroundColor(Color.parseColor(model.getCardColor()));
        } else
            baseCardHolder.toolbar.setBackgroundColor(Color.WHITE);

        // Only the button for the other width is shown, so tapping it toggles the card.
        if (model.isFullWidthCard()) {
            baseCardHolder.imageButtonHalfWidth.setVisibility(View.VISIBLE);
            baseCardHolder.imageButtonFullWidth.setVisibility(View.GONE);
        } else {
            baseCardHolder.imageButtonFullWidth.setVisibility(View.VISIBLE);
            baseCardHolder.imageButtonHalfWidth.setVisibility(View.GONE);

        }

        // A new picker is made on every bind; its choose listener is attached on each click, after
        // show().
        final ColorPicker colorPicker = new ColorPicker(parentActivity);
        baseCardHolder.imageButtonCardColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPicker.show();

                colorPicker.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
                    @Override
                    public void onChooseColor(int pickedPosition, int color, String ISO_6941) {

                        // alpha prefix followed by the RGB part of the chosen color
                        String hexcolor = "#" + ISO_6941 + String.format("%06X", (0xFFFFFF & color));
                        // With the six RGB digits, the colour fits the eight-digit branch only
                        // when the prefix is two hex characters: prefix 80 with colour 0xFF336699
                        // gives #80336699.
                        String hexColorPattern = "^#([A-Fa-f0-9]{8}|[A-Fa-f0-9]{3})$";
                        Pattern pattern = Pattern.compile(hexColorPattern);
                        Matcher matcher = pattern.matcher(hexcolor);
                        boolean matchFound = matcher.matches();

                        if (matchFound) {
                            Log.e("TwigMe", "Color with Transparency: " + hexcolor);
                            // The colour is saved in both lists and shown at once on the toolbar,
                            // then the whole list is redrawn.
                            customizedCardsArrayList.get(getActualPosition(position)).setCardColor(hexcolor);
                            cardArrayList.get(position).setCardColor(hexcolor);
                            baseCardHolder.toolbar.setBackgroundColor(Color.parseColor(hexcolor));
                            notifyDataSetChanged();
                        } else
                            Utils.showToast(context, null);

                    }
                });
            }
        });

        final AssetPicker assetPicker = new AssetPicker(parentActivity);
        baseCardHolder.toolbarIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                assetPicker.show();
                assetPicker.setOnChooseAssetListener(new AssetPicker.OnChooseAssetListener() {
                    @Override
                    public void onChooseAsset(int pickedPosition, int resourceId) {
                        // A resource id of 0 means nothing was picked, so the card is left
                        // unchanged.
                        if (resourceId == 0)
                            return;

                        // Keeps only the entry name after the last slash, so
                        // me.twig.twigme:mipmap/info becomes info, which setHeader resolves again
                        // with getIdentifier under mipmap.
                        customizedCardsArrayList.get(getActualPosition(position)).setCardIcon(parentActivity.getResources().getResourceName(resourceId).substring(parentActivity.getResources().getResourceName(resourceId).lastIndexOf("/") + 1));
                        cardArrayList.get(position).setCardIcon(parentActivity.getResources().getResourceName(resourceId).substring(parentActivity.getResources().getResourceName(resourceId).lastIndexOf("/") + 1));
                        baseCardHolder.toolbarIv.setBackgroundResource(resourceId);
                        notifyDataSetChanged();
                    }
                });

            }
        });

        baseCardHolder.imageButtonFullWidth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full redraw lets getItemWidth report the new span for this card.
                customizedCardsArrayList.get(getActualPosition(position)).setFullWidthCard(true);
                cardArrayList.get(position).setFullWidthCard(true);
                notifyDataSetChanged();
            }
        });


        baseCardHolder.imageButtonHalfWidth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                customizedCardsArrayList.get(getActualPosition(position)).setFullWidthCard(false);
                cardArrayList.get(position).setFullWidthCard(false);
                notifyDataSetChanged();
            }
        });

        baseCardHolder.imageButtonRemoveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the card instead of deleting it; see onItemDismiss.
                onItemDismiss(position);
            }
        });

        // These flags decide which controls a card offers; the width block below overrides the
        // visibility set earlier from isFullWidthCard.
        if (!model.isConfigureIcon()) {
            baseCardHolder.toolbarIv.setVisibility(View.GONE);
        } else {
            baseCardHolder.toolbarIv.setVisibility(View.VISIBLE);
        }
        if (!model.isConfigureColor()) {
            baseCardHolder.imageButtonCardColor.setVisibility(View.GONE);
        } else {
            baseCardHolder.imageButtonCardColor.setVisibility(View.VISIBLE);
        }
        if (!model.isConfigureWidth()) {
            baseCardHolder.imageButtonHalfWidth.setVisibility(View.GONE);
            baseCardHolder.imageButtonFullWidth.setVisibility(View.GONE);
        } else {
            if (model.isFullWidthCard()){
                baseCardHolder.imageButtonHalfWidth.setVisibility(View.VISIBLE);
                baseCardHolder.imageButtonFullWidth.setVisibility(View.GONE);
            }
            else{
                baseCardHolder.imageButtonFullWidth.setVisibility(View.VISIBLE);
                baseCardHolder.imageButtonHalfWidth.setVisibility(View.GONE);
            }
        }
        if (!model.isConfigureHide()) {
            baseCardHolder.imageButtonRemoveCard.setVisibility(View.GONE);
        } else {
            baseCardHolder.imageButtonRemoveCard.setVisibility(View.VISIBLE);
        }
        // In grid view both width buttons stay hidden whatever the card allows.
        if (isGridView) {
            baseCardHolder.imageButtonFullWidth.setVisibility(View.GONE);
            baseCardHolder.imageButtonHalfWidth.setVisibility(View.GONE);
        }

    }

    private synchronized void setHeader(CardModel cardModel, HeaderFooterViewHolder headerFooterViewHolder) {
        // The toolbar starts hidden, so it shows only when the header is enabled and a title
        // exists.
        headerFooterViewHolder.toolbar.setVisibility(View.GONE);
        // showHeader is a string that must equal exactly "true"; a null value would throw here.
        if (cardModel.getShowHeader().equals("true")) {
            if (cardModel.getTitle() != null) {
                headerFooterViewHolder.toolbar.setVisibility(View.VISIBLE);
                // Title and subtitle are parsed as HTML, so markup in them is rendered.
                headerFooterViewHolder.toolbarTitleTv.setText(Html.fromHtml(cardModel.getTitle()));
            } else {
                headerFooterViewHolder.toolbar.setVisibility(View.GONE);
                headerFooterViewHolder.toolbarTitleTv.setText(null);
            }

            if (cardModel.getSubTitle() != null) {
                headerFooterViewHolder.toolbarSubtitleTv.setText(Html.fromHtml(cardModel.getSubTitle()));
            } else {
                headerFooterViewHolder.toolbarSubtitleTv.setText(null);
            }

            if (cardModel.getCardIcon() != null) {
                // The icon name is looked up among this package's mipmap resources. An unknown
                // name gives 0 and leaves the current background unchanged, while a card with no
                // icon name gets the default info icon.
                int iconID = parentActivity.getResources().getIdentifier(cardModel.getCardIcon(), "mipmap", parentActivity.getPackageName());
                if (iconID != 0) {
                    headerFooterViewHolder.toolbarIv.setBackground(ContextCompat.getDrawable(context, iconID));
                }
            } else {
                headerFooterViewHolder.toolbarIv.setBackground(ContextCompat.getDrawable(context, R.mipmap.info));
            }

        } else {
            headerFooterViewHolder.toolbar.setVisibility(View.GONE);
        }
    }


    public void onItemDismiss(int position) {
        // The full-list entry must be flagged before remove, because getActualPosition reads the
        // display list at this position; afterwards the card is gone from the display but stays in
        // the full list as hidden.
        customizedCardsArrayList.get(getActualPosition(position)).setHidden(true);
        remove(position);
        notifyItemMoved(position, position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    /**
     * Moves a card one step at a time by swapping neighbours and mirrors each swap in the full
     * list. Moving from 3 to 1 swaps 2 with 3, then 1 with 2, so the card lands at 1 and the two
     * it passed each shift down one. Always returns true.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition > toPosition) {
            for (int i = fromPosition - 1; i >= toPosition; i--) {
                Collections.swap(cardArrayList, i, fromPosition);
                // Both full-list indices are looked up after the display swap; a swap is
                // symmetric, so the two matching entries are still exchanged.
                Collections.swap(customizedCardsArrayList, getActualPosition(i), getActualPosition(fromPosition));
                notifyItemMoved(i, fromPosition);
                fromPosition = i;
            }
        } else {
            for (int i = fromPosition + 1; i <= toPosition; i++) {
                Collections.swap(cardArrayList, i, fromPosition);
                Collections.swap(customizedCardsArrayList, getActualPosition(i), getActualPosition(fromPosition));
                notifyItemMoved(i, fromPosition);
                fromPosition = i;
            }
        }

        notifyDataSetChanged();
        return true;
    }

}
