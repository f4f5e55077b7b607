package me.twig.twigme.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import me.twig.calendar.WeekViewEvent;
import me.twig.libs.charts.controllers.BarChartController;
import me.twig.libs.charts.controllers.BarChartHorizontalController;
import me.twig.libs.charts.controllers.BarGroupChartController;
import me.twig.libs.charts.controllers.LineChartController;
import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.activities.ScanBluetoothIdentityActivity;
import me.twig.twigme.activities.ScanQRIdentityActivity;
import me.twig.twigme.activities.ScanWifiIdentityActivity;
import me.twig.twigme.activities.ShowCardsActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.helpers.UploadFileWidget;
import me.twig.twigme.helpers.VerticalTextView;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.ChartModel;
import me.twig.twigme.models.LabelsModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

/**
 * Adapter of every card list, grid and chat page. Each card type maps to one layout (its view
 * type, 1 to 15); all layouts share the view ids of CardViewHolder, and a layout simply leaves out
 * the views its cards don't show, so one binding serves them all. The event card adds its own
 * views (EventCardViewHolder); its static binding is also used by CardFragment.
 */
public class CardAdapter extends SelectableAdapter<CardAdapter.CardViewHolder> {

    // View types. Header and footer cards span the whole row in the callers' grids.
    private static final int HEADER = 1;
    private static final int FOOTER = 2;
    private static final int BASE = 3;
    private static final int IMAGE = 4;
    private static final int VIDEO = 5;
    private static final int YOUTUBE = 6;
    private static final int MASTER = 7;
    private static final int LOCATION = 8;
    private static final int SLIDE_SHOW = 9;
    private static final int LINK = 10;
    private static final int WEB = 11;
    private static final int NEXT = 12;
    private static final int BUTTON = 13;
    private static final int FORM = 14;
    private static final int EVENT = 15;

    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final Context context;
    private final Activity parentActivity;
    private final ArrayList<CardModel> cardArrayList;
    /**
     * Passed to the ActionsListeners of the card's buttons and tap: whether they play the click
     * animation.
     */
    private final boolean isAnimate;
    private boolean lastCardIsDummyCard = false;

    public CardAdapter(Context context, Activity parentActivity, ArrayList<CardModel> cardArrayList, boolean isAnimate) {
        this.context = context;
        this.parentActivity = parentActivity;
        this.cardArrayList = cardArrayList;
        this.isAnimate = isAnimate;
    }

    // ############## VIEW HOLDER CLASSES #############

    /**
     * Views shared by the card layouts; those a layout lacks stay null.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        View toolbar;
        ImageView toolbarIv;
        TextView toolbarTitleTv;
        TextView toolbarSubtitleTv;
        LinearLayout labelsLayout;
        TextView contentTv;
        ImageView imageView;
        LinearLayout imagesLayout;
        WebView webView;
        FrameLayout chartLayout;
        TextView chartXAxisLabel;
        VerticalTextView chartYAxisLabel;
        LinearLayout actionsLayout;
        boolean isAnimate = true;
        float defaultTitleSize;

        public CardViewHolder(View v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.card_view);
            toolbar = v.findViewById(R.id.card_toolbar);
            toolbarIv = (ImageView) v.findViewById(R.id.toolbar_icon);
            toolbarTitleTv = (TextView) v.findViewById(R.id.toolbar_title);
            toolbarSubtitleTv = (TextView) v.findViewById(R.id.toolbar_sub_title);
            labelsLayout = (LinearLayout) v.findViewById(R.id.card_labels);
            contentTv = (TextView) v.findViewById(R.id.card_content);
            imageView = (ImageView) v.findViewById(R.id.card_image);
            imagesLayout = (LinearLayout) v.findViewById(R.id.card_images);
            webView = (WebView) v.findViewById(R.id.card_web_view);
            chartLayout = (FrameLayout) v.findViewById(R.id.card_chart);
            chartXAxisLabel = (TextView) v.findViewById(R.id.card_chart_x_label);
            chartYAxisLabel = (VerticalTextView) v.findViewById(R.id.card_chart_y_label);
            actionsLayout = (LinearLayout) v.findViewById(R.id.card_actions);
            defaultTitleSize = toolbarTitleTv != null ? toolbarTitleTv.getTextSize() : 0;
        }
    }

    public static class EventCardViewHolder extends CardViewHolder {
        View eventDateLayout;
        TextView eventDayTv;
        TextView eventMonthTv;
        TextView eventTimeTv;
        TextView eventLocationTv;
        LinearLayout rsvpActionsLayout;

        public EventCardViewHolder(View v) {
            super(v);
            eventDateLayout = v.findViewById(R.id.event_date_layout);
            eventDayTv = (TextView) v.findViewById(R.id.event_day);
            eventMonthTv = (TextView) v.findViewById(R.id.event_month);
            eventTimeTv = (TextView) v.findViewById(R.id.event_time);
            eventLocationTv = (TextView) v.findViewById(R.id.event_location);
            rsvpActionsLayout = (LinearLayout) v.findViewById(R.id.event_rsvp_actions);
        }
    }

    // ############## ADAPTER METHODS #############

    @Override
    public int getItemCount() {
        return cardArrayList.size();
    }

    public CardModel getItem(int position) {
        return cardArrayList.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return getCardType(cardArrayList.get(position));
    }

    /**
     * The view type of a card. Types without a layout of their own (text, chat, chart, product,
     * QR, interaction cards...) use the base card.
     */
    public int getCardType(CardModel cardModel) {
        if (cardModel == null || cardModel.getCardType() == null) {
            return BASE;
        }
        switch (cardModel.getCardType()) {
            case Constants.HEADER_CARD:
                return HEADER;
            case Constants.FOOTER_CARD:
                return FOOTER;
            case Constants.IMAGE_CARD:
            case Constants.BANNER_CARD:
                return IMAGE;
            case Constants.VIDEO_CARD:
                return VIDEO;
            case Constants.YOU_TUBE_CARD:
                return YOUTUBE;
            case Constants.MASTER_CARD:
                return MASTER;
            case Constants.LOCATION_CARD:
            case Constants.LOCATION_TRACK_CARD:
                return LOCATION;
            case Constants.SLID_SHOW_CARD:
            case Constants.CAROUSEL_CARD:
                return SLIDE_SHOW;
            case Constants.LINK_CARD:
                return LINK;
            case Constants.WEB_VEIW_CARD:
                return WEB;
            case Constants.NEXT_CARD:
                return NEXT;
            case Constants.BUTTON_CARD:
                return BUTTON;
            case Constants.FORM_CARD:
                return FORM;
            case Constants.EVENT_CARD:
                return EVENT;
            default:
                return BASE;
        }
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        switch (viewType) {
            case HEADER:
                layout = R.layout.adapter_header_card_layout;
                break;
            case FOOTER:
                layout = R.layout.adapter_footer_card_layout;
                break;
            case IMAGE:
                layout = R.layout.adapter_card_image;
                break;
            case VIDEO:
                layout = R.layout.adapter_card_video;
                break;
            case YOUTUBE:
                layout = R.layout.adapter_card_youtube;
                break;
            case MASTER:
                layout = R.layout.adapter_card_master;
                break;
            case LOCATION:
                layout = R.layout.adapter_card_location;
                break;
            case SLIDE_SHOW:
                layout = R.layout.adapter_card_slide_show;
                break;
            case LINK:
                layout = R.layout.adapter_card_link;
                break;
            case WEB:
                layout = R.layout.adapter_card_web;
                break;
            case NEXT:
                layout = R.layout.adapter_card_next;
                break;
            case BUTTON:
                layout = R.layout.adapter_card_button;
                break;
            case FORM:
                layout = R.layout.adapter_card_form;
                break;
            case EVENT:
                layout = R.layout.adapter_card_event_single;
                break;
            default:
                layout = R.layout.adapter_card_base;
        }
        // Inflated with the activity so the views get the app theme.
        View v = LayoutInflater.from(parentActivity).inflate(layout, parent, false);
        CardViewHolder holder = viewType == EVENT ? new EventCardViewHolder(v) : new CardViewHolder(v);
        holder.isAnimate = isAnimate;
        return holder;
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        CardModel cardModel = cardArrayList.get(position);
        setHeader(parentActivity, cardModel, holder);
        if (holder instanceof EventCardViewHolder) {
            processEventCard(parentActivity, cardModel, holder, (EventCardViewHolder) holder);
            setRSVPGroupActions(parentActivity, cardModel, (EventCardViewHolder) holder);
        } else {
            setContent(cardModel, holder);
        }
        setActions(parentActivity, cardModel, holder);
        setCardColor(parentActivity, cardModel, holder);
        if (holder instanceof EventCardViewHolder) {
            setEventCardColor(parentActivity, cardModel, (EventCardViewHolder) holder);
        }
        setCardClick(cardModel, holder);
        holder.itemView.setActivated(isSelected(position));
    }

    // ############## LIST CHANGES #############

    /**
     * A position of -1 appends the card.
     */
    public void add(CardModel cardModel, int position) {
        int insertPosition = position == -1 ? cardArrayList.size() : position;
        cardArrayList.add(insertPosition, cardModel);
        notifyItemInserted(insertPosition);
    }

    private void remove(int position) {
        cardArrayList.remove(position);
        notifyItemRemoved(position);
    }

    public void removeAll() {
        int count = cardArrayList.size();
        cardArrayList.clear();
        lastCardIsDummyCard = false;
        notifyItemRangeRemoved(0, count);
    }

    /**
     * The caller has just appended a blank spacer card; removeNextCard drops it before the next
     * page is appended.
     */
    public void setLastCardIsDummyCard(boolean lastCardIsDummyCard) {
        this.lastCardIsDummyCard = lastCardIsDummyCard;
    }

    /**
     * Before a next page is appended: drops the trailing spacer card, if any, and the trailing
     * "next" card that loaded the page.
     */
    public void removeNextCard() {
        if (lastCardIsDummyCard && cardArrayList.size() > 0) {
            remove(cardArrayList.size() - 1);
            lastCardIsDummyCard = false;
        }
        removeNextCard(cardArrayList.size() - 1);
    }

    /**
     * Drops the "next" card at the given position (chat pages load older comments in its place).
     */
    public void removeNextCard(int position) {
        if (position >= 0 && position < cardArrayList.size() && Constants.NEXT_CARD.equals(cardArrayList.get(position).getCardType())) {
            remove(position);
        }
    }

    /**
     * Drops the placeholder of a chat message being sent and returns where it stood, or -1 when
     * there is none.
     */
    public int removeLocalChatCard(long localId) {
        for (int position = cardArrayList.size() - 1; position >= 0; position--) {
            if (cardArrayList.get(position).getLocalId() == localId) {
                remove(position);
                return position;
            }
        }
        return -1;
    }

    /**
     * Inserts a chat card from the server unless a server card with its id is already shown (it
     * may have come in by a push meanwhile). Returns whether it was inserted.
     */
    public boolean addOrSkipChatCard(int position, CardModel cardModel) {
        for (CardModel shownCard : cardArrayList) {
            if (shownCard.getLocalId() == 0 && shownCard.getCardId() == cardModel.getCardId()) {
                return false;
            }
        }
        add(cardModel, position);
        return true;
    }

    // ######## BINDING #################

    /**
     * Title, subtitle and icon row. The row is hidden when the card has no title or showHeader is
     * "false". The icon is a URL or the name of a mipmap.
     */
    public static void setHeader(Context context, CardModel cardModel, CardViewHolder holder) {
        if (holder.toolbar == null) {
            return;
        }
        if (cardModel.getTitle() == null || "false".equals(cardModel.getShowHeader())) {
            holder.toolbar.setVisibility(View.GONE);
            return;
        }
        holder.toolbar.setVisibility(View.VISIBLE);
        holder.toolbarTitleTv.setText(Html.fromHtml(cardModel.getTitle()));
        if (cardModel.getTitleSize() > 0) {
            holder.toolbarTitleTv.setTextSize(cardModel.getTitleSize());
        } else {
            holder.toolbarTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultTitleSize);
        }
        String titleColor = titleTextColor(cardModel);
        if (titleColor != null) {
            holder.toolbarTitleTv.setTextColor(Color.parseColor(titleColor));
        }
        // Chat cards show when the comment was written under the writer's name.
        String subTitle = cardModel.getSubTitle() != null ? cardModel.getSubTitle() : cardModel.getChatCommentDateTime();
        setText(holder.toolbarSubtitleTv, subTitle);

        String icon = cardModel.getCardIcon() != null ? cardModel.getCardIcon() : cardModel.getTitleIcon();
        if (icon == null) {
            holder.toolbarIv.setVisibility(View.GONE);
        } else if (Utils.isUrl(icon)) {
            holder.toolbarIv.setVisibility(View.VISIBLE);
            Picasso.with(context).load(icon).into(holder.toolbarIv);
        } else {
            int iconId = context.getResources().getIdentifier(icon, "mipmap", context.getPackageName());
            holder.toolbarIv.setVisibility(iconId != 0 ? View.VISIBLE : View.GONE);
            if (iconId != 0) {
                holder.toolbarIv.setImageResource(iconId);
            }
        }
    }

    /**
     * Text (HTML) into a text view, hidden when there is none.
     */
    private static void setText(TextView textView, String text) {
        if (textView == null) {
            return;
        }
        textView.setVisibility(text != null ? View.VISIBLE : View.GONE);
        textView.setText(text != null ? Html.fromHtml(text) : null);
    }

    /**
     * Margin "0" (flat pages) joins the cards edge to edge, without corners or shadow. Own chat
     * comments (align "right") are indented from the left, the others from the right.
     */
    private void setMargins(CardModel cardModel, CardViewHolder holder) {
        if (holder.cardView == null) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        boolean flat = "0".equals(cardModel.getMargin());
        int margin = flat ? 0 : (int) (4 * density);
        int left = margin;
        int right = margin;
        if (Constants.CHAT_CARD.equals(cardModel.getCardType())) {
            if ("right".equals(cardModel.getAlign())) {
                left += (int) (48 * density);
            } else {
                right += (int) (48 * density);
            }
        }
        ((ViewGroup.MarginLayoutParams) holder.cardView.getLayoutParams()).setMargins(left, margin, right, margin);
        holder.cardView.setRadius(flat ? 0 : 4 * density);
        holder.cardView.setCardElevation(flat ? 0 : 2 * density);
    }

    private void loadImage(String url, ImageView imageView) {
        if (url != null && url.length() > 0) {
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(context).load(url).placeholder(R.drawable.empty_photo).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * The body of every card but the event card: labels, content, images, web page, chart.
     */
    private void setContent(CardModel cardModel, CardViewHolder holder) {
        if (holder.labelsLayout != null) {
            holder.labelsLayout.removeAllViews();
            LabelsModel[] labels = cardModel.getLabels();
            holder.labelsLayout.setVisibility(labels != null && labels.length > 0 ? View.VISIBLE : View.GONE);
            for (int i = 0; labels != null && i < labels.length; i++) {
                TextView labelTv = (TextView) LayoutInflater.from(parentActivity).inflate(R.layout.adapter_card_label, holder.labelsLayout, false);
                labelTv.setText(labels[i].getTitle());
                if (labels[i].getLabelColor() != null) {
                    labelTv.setBackgroundColor(Color.parseColor(labels[i].getLabelColor()));
                }
                holder.labelsLayout.addView(labelTv);
            }
        }

        // A location card shows its address; other cards their content unless showcontent is
        // "false".
        String content = cardModel.getContent();
        if (getCardType(cardModel) == LOCATION) {
            content = cardModel.getAddress();
        } else if ("false".equals(cardModel.getShowContent())) {
            content = null;
        }
        setText(holder.contentTv, content);

        setMargins(cardModel, holder);

        if (holder.imageView != null) {
            String imageUrl;
            if (getCardType(cardModel) == YOUTUBE) {
                imageUrl = cardModel.getYouTubeThumbnailUrl();
            } else if (getCardType(cardModel) == MASTER) {
                imageUrl = cardModel.getBackgroundImageUrl();
            } else if (cardModel.getImageThumbsUrls() != null && cardModel.getImageThumbsUrls().length > 0) {
                imageUrl = cardModel.getImageThumbsUrls()[0];
            } else {
                imageUrl = cardModel.getImageUrls() != null && cardModel.getImageUrls().length > 0 ? cardModel.getImageUrls()[0] : null;
            }
            loadImage(imageUrl, holder.imageView);
        }

        if (holder.imagesLayout != null) {
            holder.imagesLayout.removeAllViews();
            String[] imageUrls = cardModel.getImageUrls() != null ? cardModel.getImageUrls() : new String[0];
            for (int i = 0; i < imageUrls.length; i++) {
                ImageView slide = (ImageView) LayoutInflater.from(parentActivity).inflate(R.layout.adapter_card_slide, holder.imagesLayout, false);
                loadImage(imageUrls[i], slide);
                // A tap opens the viewer at this image, with the card's captions and per-image actions.
                UploadFileWidget.ImageListener imageListener = new UploadFileWidget.ImageListener(parentActivity, imageUrls, cardModel.getImageCaptions(), cardModel.getImageActions());
                imageListener.setCurrentUrlIndex(i);
                slide.setOnClickListener(imageListener);
                holder.imagesLayout.addView(slide);
            }
        }

        if (holder.webView != null && cardModel.getUrl() != null) {
            holder.webView.loadUrl(cardModel.getUrl());
        }

        if (holder.chartLayout != null) {
            holder.chartLayout.removeAllViews();
            holder.chartLayout.setVisibility(View.GONE);
            holder.chartXAxisLabel.setVisibility(View.GONE);
            holder.chartYAxisLabel.setVisibility(View.GONE);
            if (Constants.CHART_CARD.equals(cardModel.getCardType()) && cardModel.getChartData() != null) {
                showChart(cardModel, holder);
            }
        }
    }

    /**
     * The chart kind follows from the data sent: line entries make a line chart, grouped bar
     * entries a grouped bar chart, plain entries a bar chart (horizontal with layout
     * "horizontal").
     */
    private void showChart(CardModel cardModel, CardViewHolder holder) {
        ChartModel chartModel = cardModel.getChartData();
        View chart;
        if (chartModel.getLineChartEntries() != null) {
            LineChart lineChart = new LineChart(parentActivity);
            chart = lineChart;
            new LineChartController(context, parentActivity, lineChart, holder.chartXAxisLabel, holder.chartYAxisLabel, chartModel).processAndShowLineChart();
        } else if (chartModel.getBarGroupEntries() != null) {
            BarChart barChart = new BarChart(parentActivity);
            chart = barChart;
            new BarGroupChartController(context, parentActivity, barChart, holder.chartXAxisLabel, holder.chartYAxisLabel, chartModel).processAndShowBarGroupChart();
        } else if ("horizontal".equals(cardModel.getLayoutType())) {
            HorizontalBarChart barChart = new HorizontalBarChart(parentActivity);
            chart = barChart;
            new BarChartHorizontalController(context, parentActivity, barChart, holder.chartXAxisLabel, holder.chartYAxisLabel, chartModel).processAndShowBarChart();
        } else {
            BarChart barChart = new BarChart(parentActivity);
            chart = barChart;
            new BarChartController(context, parentActivity, barChart, holder.chartXAxisLabel, holder.chartYAxisLabel, chartModel).processAndShowBarChart();
        }
        // Lists of the wrap-height kind ask for lower charts.
        int height = (int) ((cardModel.isReduceChartCardHeight() ? 150 : 250) * context.getResources().getDisplayMetrics().density);
        holder.chartLayout.addView(chart, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        holder.chartLayout.setVisibility(View.VISIBLE);
    }

    /**
     * One button per visible action, in the card's actions row; hidden when the page shows no
     * actions. The buttons run through ActionsListener.
     */
    public static void setActions(Context context, CardModel cardModel, CardViewHolder holder) {
        if (holder.actionsLayout != null) {
            addActionButtons(context, cardModel, cardModel.getIsShowActions() ? cardModel.getInputWidgetDataSources() : null, holder.actionsLayout, holder.isAnimate);
        }
    }

    /**
     * The RSVP answers of an event (its group actions) as buttons.
     */
    public static void setRSVPGroupActions(Context context, CardModel cardModel, EventCardViewHolder holder) {
        if (holder.rsvpActionsLayout != null) {
            addActionButtons(context, cardModel, cardModel.getGroupActions() != null ? cardModel.getGroupActions().getActions() : null, holder.rsvpActionsLayout, holder.isAnimate);
        }
    }

    private static void addActionButtons(Context context, CardModel cardModel, InputWidgetDataSource[] actions, LinearLayout layout, boolean isAnimate) {
        layout.removeAllViews();
        boolean hasButton = false;
        for (int i = 0; actions != null && i < actions.length; i++) {
            InputWidgetDataSource action = actions[i];
            if (!action.getVisibility()) {
                continue;
            }
            Button button = (Button) LayoutInflater.from(context).inflate(R.layout.adapter_card_action_button, layout, false);
            button.setText(action.getTitle());
            int iconId = action.getIcon() != null ? context.getResources().getIdentifier(action.getIcon(), "mipmap", context.getPackageName()) : 0;
            button.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
            button.setEnabled(!action.isDisable());
            button.setOnClickListener(new ActionsListener(context, (Activity) context, action, isAnimate, cardModel.getCardId(), cardModel.isSaveCardOffline()));
            layout.addView(button);
            hasButton = true;
        }
        layout.setVisibility(hasButton ? View.VISIBLE : View.GONE);
    }

    /** The card's own title colour, else the one its page's custom theme gives every card; null for neither. */
    private static String titleTextColor(CardModel cardModel) {
        if (cardModel.getTitleTextColor() != null || cardModel.getCardProperties() == null)
            return cardModel.getTitleTextColor();
        return cardModel.getCardProperties().getTitleTextColor();
    }

    /**
     * The card's colour ("#RRGGBB" or "#AARRGGBB"); on a dark colour the texts turn white.
     */
    public static void setCardColor(Context context, CardModel cardModel, CardViewHolder holder) {
        if (holder.cardView == null) {
            return;
        }
        int cardColor = cardModel.getCardColor() != null ? Color.parseColor(cardModel.getCardColor()) : Color.WHITE;
        holder.cardView.setCardBackgroundColor(cardColor);
        int textColor = Utils.isColorDark(cardColor) ? Color.WHITE : ContextCompat.getColor(context, R.color.ColorPrimaryText);
        if (holder.toolbarTitleTv != null && titleTextColor(cardModel) == null) {
            holder.toolbarTitleTv.setTextColor(textColor);
        }
        if (holder.toolbarSubtitleTv != null) {
            holder.toolbarSubtitleTv.setTextColor(textColor);
        }
        if (holder.contentTv != null) {
            holder.contentTv.setTextColor(textColor);
        }
    }

    // ######## EVENT CARD #################

    /**
     * An event card's content is the event as JSON; null when it isn't one.
     */
    private static WeekViewEvent getEvent(CardModel cardModel) {
        try {
            return new Gson().fromJson(cardModel.getContent(), WeekViewEvent.class);
        } catch (Exception e) {
            Log.e("TwigMe", "Event card without event: " + e.toString());
            return null;
        }
    }

    /**
     * Fills the event's date block, time, place and description from the card content. The event
     * title stands in for a missing card title in the header holder.
     */
    public static void processEventCard(Context context, CardModel cardModel, CardViewHolder headerHolder, EventCardViewHolder holder) {
        WeekViewEvent event = getEvent(cardModel);
        if (event == null) {
            return;
        }
        if (cardModel.getTitle() == null && event.getTitle() != null && headerHolder.toolbar != null) {
            headerHolder.toolbar.setVisibility(View.VISIBLE);
            headerHolder.toolbarTitleTv.setText(event.getTitle());
        }
        // Event times come in the server's time; they are shown in local time.
        String start = event.getStartDateTime();
        if (start != null) {
            holder.eventDayTv.setText(Utils.convertDateTimeLocal(start, SERVER_DATE_FORMAT, "dd"));
            holder.eventMonthTv.setText(Utils.convertDateTimeLocal(start, SERVER_DATE_FORMAT, "MMM"));
        } else {
            holder.eventDayTv.setText(null);
            holder.eventMonthTv.setText(null);
        }
        if ("YES".equalsIgnoreCase(event.getAllDayStr())) {
            holder.eventTimeTv.setText(context.getString(R.string.card_event_all_day));
        } else if (start != null && event.getEndDateTime() != null) {
            holder.eventTimeTv.setText(Utils.convertDateTimeLocal(start, SERVER_DATE_FORMAT, "HH:mm") + " - "
                    + Utils.convertDateTimeLocal(event.getEndDateTime(), SERVER_DATE_FORMAT, "HH:mm"));
        } else {
            holder.eventTimeTv.setText(null);
        }
        setText(holder.eventLocationTv, event.getLocation());
        setText(holder.contentTv, event.getDescription());
    }

    /**
     * The event's own colour on its date block.
     */
    public static void setEventCardColor(Context context, CardModel cardModel, EventCardViewHolder holder) {
        WeekViewEvent event = getEvent(cardModel);
        if (event != null && holder.eventDateLayout != null) {
            holder.eventDateLayout.setBackgroundColor(event.getDisplayColor());
        }
    }

    // ######## TAP AND LONG PRESS #################

    /**
     * A tap runs the card's first action marked callOnCardClick "1", else its interaction, else
     * fetches its cturl; a "next" card loads the next page in its place; link, video, YouTube and
     * location cards open their link outside; on the QR, Bluetooth and WiFi identity screens a tap
     * picks the card's tag. A long press offers the card's long-press actions (chat pages show them
     * in their own action bar).
     */
    private void setCardClick(final CardModel cardModel, final CardViewHolder holder) {
        View.OnClickListener clickListener = null;
        InputWidgetDataSource tapAction = null;
        if (cardModel.getInputWidgetDataSources() != null) {
            for (InputWidgetDataSource action : cardModel.getInputWidgetDataSources()) {
                if ("1".equals(action.getCallOnCardClick())) {
                    tapAction = action;
                    break;
                }
            }
        }
        if (tapAction == null && cardModel.getCardInteraction() != null) {
            tapAction = cardModel.getCardInteraction();
        }
        if (tapAction == null && cardModel.getCtUrl() != null) {
            tapAction = new InputWidgetDataSource();
            tapAction.setActionType("FETCH");
            tapAction.setActionUrl(cardModel.getCtUrl());
            tapAction.setMethod(cardModel.getCtMethod());
            tapAction.setData(cardModel.getCtJsonData());
        }

        final int cardType = getCardType(cardModel);
        if (cardType == NEXT) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadNextPage(cardModel, holder.getAdapterPosition());
                }
            };
        } else if (parentActivity instanceof ScanQRIdentityActivity || parentActivity instanceof ScanBluetoothIdentityActivity || parentActivity instanceof ScanWifiIdentityActivity) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parentActivity instanceof ScanQRIdentityActivity) {
                        ((ScanQRIdentityActivity) parentActivity).finishActivity(cardModel.getTagId());
                    } else if (parentActivity instanceof ScanBluetoothIdentityActivity) {
                        ((ScanBluetoothIdentityActivity) parentActivity).finishActivity(cardModel.getTagId());
                    } else {
                        ((ScanWifiIdentityActivity) parentActivity).finishActivity(cardModel.getTagId());
                    }
                }
            };
        } else if (tapAction != null) {
            clickListener = new ActionsListener(parentActivity, parentActivity, tapAction, isAnimate, cardModel.getCardId(), cardModel.isSaveCardOffline());
        } else {
            String link = null;
            if (cardType == LINK) {
                link = cardModel.getUrl();
            } else if (cardType == VIDEO) {
                link = cardModel.getVideoUrl();
            } else if (cardType == YOUTUBE) {
                link = cardModel.getYouTubeUrl();
            } else if (cardType == LOCATION && cardModel.getLatLong() != null) {
                link = "geo:" + cardModel.getLatLong() + "?q=" + cardModel.getLatLong();
            }
            if (link != null) {
                final String uri = link;
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            parentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                        } catch (ActivityNotFoundException e) {
                            Log.e("TwigMe", "No app for " + uri);
                        }
                    }
                };
            }
        }
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setClickable(clickListener != null);

        final InputWidgetDataSource[] longPressActions = cardModel.getLongPressActions();
        if (longPressActions != null && longPressActions.length > 0 && !Constants.CHAT_CARD.equals(cardModel.getCardType())) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(parentActivity, v);
                    for (InputWidgetDataSource action : longPressActions) {
                        popupMenu.getMenu().add(action.getTitle()).setOnMenuItemClickListener(new MenuItemActionsListener(parentActivity, parentActivity, action));
                    }
                    popupMenu.show();
                    return true;
                }
            });
        } else {
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setLongClickable(false);
        }
    }

    /**
     * Asks the host to fetch the page the "next" card points to; the host hands the answer back
     * to the fragment as a same-page load, which replaces this card.
     */
    private void loadNextPage(CardModel cardModel, int position) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.NEXT_PAGE_JSON_URL, cardModel.getUrl());
        bundle.putString(Constants.NEXT_PAGE_JSON, cardModel.getJsonData());
        bundle.putString("POST", cardModel.getMethod());
        bundle.putInt("position", position);
        bundle.putInt("tabPageNumber", cardModel.getTabPageNumber());
        if (parentActivity instanceof MainActivity) {
            ((MainActivity) parentActivity).callLoader(bundle);
        } else if (parentActivity instanceof ShowCardsActivity) {
            ((ShowCardsActivity) parentActivity).callLoader(bundle);
        }
    }
}
