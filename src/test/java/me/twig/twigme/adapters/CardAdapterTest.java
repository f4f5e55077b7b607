/*
 * Shows one server page of seven card types in a `RecyclerView` on a plain `AppCompatActivity`,
 * and checks how `CardAdapter` maps each card to a view type and binds its title, content, labels,
 * image, chart and action button. The second test edits the list the way paging and chat do. It
 * removes the trailing next card, even when a dummy spacer follows it. It also swaps a sent chat
 * message's local placeholder for the server's cards, skipping any card id already shown. Setup
 * must measure and lay out the list; otherwise no view holders exist to read.
 */
package me.twig.twigme.adapters;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.activities.ScanActivity;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.ApiResponseCardListSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardAdapterTest {

    /**
     * A page as the server sends it: header, task with label and action, image, chat, event,
     * chart, next.
     */
    private static final String PAGE = "{\"error\":false,\"data\":{\"elements\":["
            + "{\"cardtype\":\"headercard\",\"title\":\"Welcome\",\"subtitle\":\"Acme\"},"
            + "{\"cardtype\":\"basecard\",\"cardID\":7,\"title\":\"Task <b>A</b>\",\"content\":\"Due today\","
            + "\"labels\":[{\"title\":\"Urgent\",\"label_color\":\"#FF0000\"}],"
            + "\"actions\":[{\"actionType\":\"SCAN\",\"title\":\"Scan\",\"actionUrl\":\"http://localhost:8765/v17/act/scan/7\","
            + "\"method\":\"post\",\"data\":\"{}\",\"callOnCardClick\":\"0\"}]},"
            + "{\"cardtype\":\"imagecard\",\"title\":\"Photo\",\"imageurls\":[\"http://localhost:8765/files/1\"]},"
            + "{\"cardtype\":\"chatcard\",\"cardID\":41,\"title\":\"Ann\",\"content\":\"Hi\",\"align\":\"right\"},"
            + "{\"cardtype\":\"calendareventcard\",\"title\":\"Standup\",\"content\":"
            + "\"{\\\"startDateTime\\\":\\\"2026-12-18 09:00:00\\\",\\\"endDateTime\\\":\\\"2026-12-18 09:15:00\\\",\\\"location\\\":\\\"Room 2\\\"}\"},"
            + "{\"cardtype\":\"chartcard\",\"title\":\"Sales\",\"chartData\":{\"xAxisTitle\":\"Month\",\"yAxisTitle\":\"Units\","
            + "\"chartLegend\":[{\"label\":\"Units\",\"color\":\"#FF0000\"}],"
            + "\"chartEntries\":[{\"xValue\":1,\"yValue\":5,\"color\":\"#FF0000\"},{\"xValue\":2,\"yValue\":7,\"color\":\"#FF0000\"}]}},"
            + "{\"cardtype\":\"nextcard\",\"title\":\"More\",\"url\":\"http://localhost:8765/v17/page/2\",\"method\":\"GET\"}"
            + "]}}";

    /**
     * Built fresh for each test in `showPage`.
     */
    private AppCompatActivity activity;
    private RecyclerView recyclerView;
    private CardAdapter adapter;

    @Before
    public void showPage() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter starts empty, so the page's cards come only through `add`.
        adapter = new CardAdapter(activity.getApplicationContext(), activity, new ArrayList<CardModel>(), true);
        recyclerView.setAdapter(adapter);
        activity.setContentView(recyclerView);
        // Gson fills `data.elements` from the page. A position of -1 appends, keeping the page's
        // order.
        for (CardModel card : new Gson().fromJson(PAGE, ApiResponseCardListSource.class).data.elements) {
            adapter.add(card, -1);
        }
        // Runs the work the adds posted before the list is laid out.
        ShadowLooper.idleMainLooper();
        // Tall enough for every card to be laid out.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        // Layout uses the same size as the measure, so every position gets a bound holder.
        recyclerView.layout(0, 0, 1080, 20000);
    }

    private View card(int position) {
        // `findViewHolderForAdapterPosition` gives null for a position with no laid-out holder,
        // which would throw here.
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) card(position).findViewById(id)).getText().toString();
    }

    @Test
    public void pageOfCardTypesIsShownAndActionButtonRunsItsAction() {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            types.add(adapter.getItemViewType(i));
        }
        // Base, chat and chart cards share view type 3. Header, image, event and next cards each
        // have their own type.
        assertEquals(Arrays.asList(1, 3, 4, 3, 15, 3, 12), types);

        assertEquals("Welcome", text(0, R.id.toolbar_title));
        // The title "Task <b>A</b>" shows as "Task A", so the markup is rendered rather than shown
        // as tags.
        assertEquals("Task A", text(1, R.id.toolbar_title));
        assertEquals("Due today", text(1, R.id.card_content));
        // Each label is a child `TextView` of the labels row; the first holds "Urgent".
        assertEquals("Urgent", ((TextView) ((LinearLayout) card(1).findViewById(R.id.card_labels)).getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, card(2).findViewById(R.id.card_image).getVisibility());
        assertEquals("Hi", text(3, R.id.card_content));
        assertEquals("Room 2", text(4, R.id.event_location));
        assertTrue(((FrameLayout) card(5).findViewById(R.id.card_chart)).getChildAt(0) instanceof BarChart);
        assertEquals("Month", text(5, R.id.card_chart_x_label));

        LinearLayout actions = (LinearLayout) card(1).findViewById(R.id.card_actions);
        assertEquals(1, actions.getChildCount());
        assertEquals("Scan", ((TextView) actions.getChildAt(0)).getText().toString());
        // The button runs the card's one action, of type SCAN.
        actions.getChildAt(0).performClick();

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://localhost:8765/v17/act/scan/7", started.getStringExtra("url"));
        // The action's method "post" arrives upper-cased in the started intent.
        assertEquals("POST", started.getStringExtra("method"));
    }

    @Test
    public void pagingAndChatUpdatesReplaceTheRightCards() {
        // Load more: the trailing "next" card goes, then the spacer the list appended.
        adapter.removeNextCard();
        // Seven cards less the next card leaves six.
        assertEquals(6, adapter.getItemCount());
        CardModel spacer = new CardModel();
        spacer.setCardType("headercard");
        adapter.add(spacer, -1);
        // With the dummy flag set, the next call takes out the appended spacer, which leaves the
        // chart card last again.
        adapter.setLastCardIsDummyCard(true);
        adapter.removeNextCard();
        assertEquals(6, adapter.getItemCount());
        assertEquals("chartcard", adapter.getItem(5).getCardType());

        // A sent chat message: its placeholder is replaced by the server's cards, skipping one
        // already shown.
        CardModel placeholder = new CardModel();
        placeholder.setCardType("chatcard");
        placeholder.setLocalId(1700000000000L);
        // Inserted at position 2, the way the chat screen puts a sent message.
        adapter.add(placeholder, 2);
        // Returns the position the placeholder held, so the server's cards can go there.
        int start = adapter.removeLocalChatCard(1700000000000L);
        assertEquals(2, start);
        // A second removal finds no card with that local id and gives -1.
        assertEquals(-1, adapter.removeLocalChatCard(1700000000000L));
        CardModel shown = new CardModel();
        shown.setCardType("chatcard");
        shown.setCardId(41);
        // Id 41 is already shown as the "Hi" chat card, so nothing is added and false comes back.
        assertFalse(adapter.addOrSkipChatCard(start, shown));
        CardModel reply = new CardModel();
        reply.setCardType("chatcard");
        reply.setCardId(42);
        // A new id is inserted at the returned position: it lands at 2 and the count goes from 6
        // to 7.
        assertTrue(adapter.addOrSkipChatCard(start, reply));
        assertEquals(42, adapter.getItem(2).getCardId());
        assertEquals(7, adapter.getItemCount());
    }
}
