/*
 * Drives the cards screen, logged in as Ann before each test, through its calendar, Gantt, report
 * and chart pages, and checks what each page shows from what the test server holds. The helpers
 * `show` and `chart` open an entry with `openFromMore` and wait until the page is really there.
 * `texts` and `find` walk the view tree depth first, so tests can assert on whatever a page laid
 * out. Taps are made through the views' own listeners or chart highlights. Each tap is then
 * confirmed by what the server's sink received or by the titles of the cards that replace the
 * page.
 */
package me.twig.twigme.activities;

import static me.twig.stubserver.StubServer.json;
import static me.twig.stubserver.StubServer.jsonArray;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import me.twig.calendar.CustomCalendarView;
import me.twig.calendar.WeekView;
import me.twig.calendar.WeekViewEvent;
import me.twig.libs.tablefixheaders.TableAdapter;
import me.twig.libs.tablefixheaders.TableFixHeaders;
import me.twig.twigme.R;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.fragments.GanntViewFragment;
import me.twig.twigme.fragments.TableReportPagerFragment;
import me.twig.twigme.fragments.TableReportTabsWithChartsFragment;
import me.twig.twigme.fragments.WebViewFragment;
import me.twig.twigme.util.Utils;

/**
 * Calendar, Gantt, table and chart pages (jobs 28, 29, 39, 79-83) as the cards screen shows
 * them from the server's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest extends ServerScreenTest {

    /**
     * Set fresh before every test; all helpers read its current fragment and its card list.
     */
    MainActivity main;

    /**
     * Runs before each test, so every test starts from a new login on the cards screen.
     */
    @Before
    public void openCardsScreen() {
        main = mainScreen(logInAnn()).get();
    }

    /**
     * The unchecked cast cannot fail, because the wait returns only after `type.isInstance` held
     * for the current fragment.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T show(String entry, Class<T> type) {
        openFromMore(main, entry);
        // Both parts are needed: a fragment of the wanted type may not have created its view yet,
        // and callers call `findViewById` on that view straight away.
        waitFor(() -> type.isInstance(main.getCurrentFragment()) && main.getCurrentFragment().getView() != null);
        return (T) main.getCurrentFragment();
    }

    /** The texts of the text views under a view, in order. */
    static List<String> texts(View view) {
        // Collects depth first, so the result follows layout order; a row holding "Design" then
        // "100%" yields those two strings in that order.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        // A `TextView` is not a `ViewGroup`, so a view adds either its own text or its children's
        // texts, never both.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private CardAdapter adapter() {
        return cards(main);
    }

    /**
     * The loop has no upper bound: a title that is not shown runs past the end and `getItem`
     * throws, so callers wait for the title first.
     */
    private int position(String title) {
        for (int i = 0; ; i++)
            if (title.equals(adapter().getItem(i).getTitle()))
                return i;
    }

    /** The first view of that type under a view. */
    static <T> T find(View view, Class<T> type) {
        // Checks the view itself before its children, so a view of the wanted type is returned as
        // is.
        if (type.isInstance(view))
            return type.cast(view);
        T found = null;
        // The loop stops at the first child subtree that yields a match; null comes back when
        // nothing matches, which the tests' wait conditions rely on.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = find(((ViewGroup) view).getChildAt(i), type);
        return found;
    }

    private List<String> titles() {
        return titles(main);
    }

    @Test
    public void calendarMarksEventsOnTheirDaysFetchesEachMonthAndOpensATappedEvent() {
        // Day 12 exists in every month. The second event starts on the 3rd of next month and ends
        // a day later, so it should mark two day cells.
        LocalDate day = LocalDate.now().withDayOfMonth(12), next = day.plusMonths(1).withDayOfMonth(3);
        server.views.addEvent("Stand-up", day + " 12:00:00", day + " 12:30:00", false);
        server.views.addEvent("Offsite", next + " 12:00:00", next.plusDays(1) + " 12:00:00", true);
        CalendarFragment calendar = show("Calendar", CalendarFragment.class);
        CustomCalendarView month = calendar.getView().findViewById(R.id.calendar_month_view);
        // Day cells carry their date's `LocalDate.toString` form, yyyy-MM-dd, as a tag. The wait
        // lasts until the first fetch has filled them.
        waitFor(() -> texts(month.findViewWithTag(day.toString())).toString().contains("Stand-up"));

        ((ViewGroup) month.getChildAt(0)).getChildAt(2).performClick(); // next month
        // Waiting on the 4th proves that next month was fetched after the click. The 3rd can then
        // be checked at once.
        waitFor(() -> texts(month.findViewWithTag(next.plusDays(1).toString())).toString().contains("Offsite"));
        assertTrue(texts(month.findViewWithTag(next.toString())).toString().contains("Offsite"));

        // Tapping a day cell opens a second `CalendarFragment`. The wait demands a different
        // instance from the month calendar, with its view created.
        month.findViewWithTag(next.toString()).performClick();
        waitFor(() -> main.getCurrentFragment() != calendar && main.getCurrentFragment() instanceof CalendarFragment
                && main.getCurrentFragment().getView() != null);
        CalendarFragment dayView = (CalendarFragment) main.getCurrentFragment();
        assertEquals(CalendarFragment.DAY_VIEW, dayView.getViewType());
        WeekView week = dayView.getView().findViewById(R.id.calendar_week_view);
        // The loader takes a month index of year times 12 plus the zero-based month; March of year
        // y gives y*12+2. Only the one event of that month comes back.
        List<? extends com.alamkanak.weekview.WeekViewEvent> events = week.getWeekViewLoader().onLoad(next.getYear() * 12 + next.getMonthValue() - 1);
        assertEquals(1, events.size());
        WeekViewEvent offsite = (WeekViewEvent) events.get(0);
        assertEquals("Offsite", offsite.getName());
        // The start falls on the 3rd, the day the event begins, not the 4th where it also shows.
        assertEquals(next.getDayOfMonth(), offsite.getStartTime().get(java.util.Calendar.DAY_OF_MONTH));

        // A long press must reach the server exactly once, under "longpress". A click then opens
        // the event's page, whose only card is titled "Offsite".
        week.getEventLongPressListener().onEventLongPress(offsite, new RectF());
        waitFor(() -> server.sink.received("longpress", "2").size() == 1);
        week.getEventClickListener().onEventClick(offsite, new RectF());
        waitFor(() -> titles().equals(List.of("Offsite")));
    }

    @Test
    public void calendarFetchesThisMonthsNumberInAnotherYear() {
        // A year away, passing first through months of that year: forward, or back from January
        LocalDate day = LocalDate.now().withDayOfMonth(12);
        // For example, from March the steps run forward to next March, and from January they run
        // back to the previous January.
        int step = day.getMonthValue() > 1 ? 1 : -1;
        // Thirteen events, one a month, the last in the same month number a year away.
        for (int i = 0; i <= 12; i++)
            server.views.addEvent("Event " + i, day.plusMonths(i * step) + " 12:00:00", day.plusMonths(i * step) + " 12:30:00", false);
        CustomCalendarView month = show("Calendar", CalendarFragment.class).getView().findViewById(R.id.calendar_month_view);
        View previous = ((ViewGroup) month.getChildAt(0)).getChildAt(0), next = ((ViewGroup) month.getChildAt(0)).getChildAt(2);
        // Going back and then forward means the current month is loaded again through the
        // month-change path, not the first load.
        previous.performClick();
        next.performClick(); // this month again, now fetched as a month change
        for (int i = 0; i <= 12; i++) {
            // No click for i = 0, because the two clicks above already returned to this month.
            if (i > 0)
                (step > 0 ? next : previous).performClick();
            // Fresh locals each pass, so the wait's lambda captures this month's values.
            String shown = "Event " + i, tag = day.plusMonths(i * step).toString();
            waitFor(() -> texts(month.findViewWithTag(tag)).toString().contains(shown));
        }
    }

    @Test
    public void ganttShowsTheTasksItFetchesAsRows() {
        GanntViewFragment gantt = show("Gantt", GanntViewFragment.class);
        TableFixHeaders table = gantt.getView().findViewById(R.id.ganntViewTable);
        // The table gets its adapter only once the tasks have been fetched.
        waitFor(() -> table.getAdapter() != null);
        TableAdapter adapter = table.getAdapter();
        assertEquals(3, adapter.getRowCount());
        // Counted inclusively, 25 - 5 + 1 = 21 days.
        assertEquals(21, adapter.getColumnCount()); // 5 to 25 January
        List<String> names = new ArrayList<>();
        for (int row = 0; row < adapter.getRowCount(); row++)
            names.add(((TextView) adapter.getView(row, -1, null, table)).getText().toString());
        assertEquals(List.of("Design", "Build", "Test"), names);
    }

    /** The screen that the task report card's button of that title opens. */
    private Intent runReportAction(String buttonTitle) {
        // Opens the page of charts and taps the button of the task report card. The intent that
        // tap started is returned, not run, so each test builds the activity from it.
        openFromMore(main, "Charts");
        tap(main, "Task report", buttonTitle);
        return nextStarted(main);
    }

    @Test
    public void showTableOpensTheTasksAsATable() {
        Intent started = runReportAction("Table");
        // `setup` takes the activity through create, start and resume. The expected order shows
        // the fixed first column, header and then task names, before the other headers and then
        // each task's cells from left to right.
        TableReportActivity table = Robolectric.buildActivity(TableReportActivity.class, started).setup().get();
        assertEquals(List.of("Task", "Design", "Build", "Test", "Status", "Start", "End", "Done",
                "Completed", "2026-01-05", "2026-01-09", "100%", "Active", "2026-01-08", "2026-01-20", "40%",
                "Active", "2026-01-18", "2026-01-25", "0%"), texts(table.findViewById(android.R.id.content)));
    }

    @Test
    public void tableReportLeftBeforeItsTabAnswersTakesTheLateAnswerQuietly() throws Exception {
        // One table tab whose URL asks for charts. The list goes into the intent gzipped under
        // "TABLE".
        String tabs = json("tabs", jsonArray(json("title", "Tasks", "type", "table", "url", server.views.url("table?charts=1"),
                "method", "GET", "jsondata", "{}"))).toString();
        // fetches wait until they are run, so the tab's answer comes after its screen is gone
        PausedExecutorService fetches = new PausedExecutorService();
        // From here on, `AsyncTask` work is queued on this executor instead of running.
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        ActivityController<TableReportActivity> report = Robolectric.buildActivity(TableReportActivity.class,
                new Intent(context, TableReportActivity.class).putExtra("TABLE", Utils.gzip(tabs))).setup();
        // The screen is fully torn down while its one fetch is still queued.
        report.pause().stop().destroy();
        // `runAll` returns how many queued tasks it ran, so exactly one fetch was pending.
        assertEquals(1, fetches.runAll());
        // Delivers the late answer's main-thread work. The test passes only if nothing throws.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void htmlChartShowsTheTasksInAWebView() throws Exception {
        Intent started = runReportAction("Timeline chart");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        assertEquals("Timeline chart", web.getSupportActionBar().getTitle().toString());
        // The page itself is read from the last loaded URL, then fetched over the network so its
        // HTML can be checked.
        String loaded = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        String page = new String(new URL(loaded).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Design's row must hold its start and end dates in table cells; Build and Test need only
        // appear.
        assertTrue(page.contains("<td>Design</td><td>2026-01-05</td><td>2026-01-09</td>") && page.contains("<td>Build</td>") && page.contains("<td>Test</td>"));
    }

    @Test
    public void reportPageShowsChartCardTabsAndTableTabsWithAndWithoutCharts() {
        TableReportPagerFragment report = show("Reports", TableReportPagerFragment.class);
        View page = report.getView();
        TabLayout cardTabs = page.findViewById(R.id.tabLayoutCards), tableTabs = page.findViewById(R.id.tabLayoutTable);
        // Five chart card tabs, with "Progress" first and its line chart shown at once.
        assertEquals(5, cardTabs.getTabCount());
        assertEquals("Progress", cardTabs.getTabAt(0).getText().toString());
        waitFor(() -> find(page, LineChart.class) != null);
        // Data set 0 of the line chart holds each task's done percentage.
        assertEquals(List.of(100f, 40f, 0f), ys(find(page, LineChart.class), 0));
        assertEquals("Tasks", tableTabs.getTabAt(0).getText().toString());
        // The first table tab loads at once, with the status filter and its Gantt chart page
        waitFor(() -> texts(page).containsAll(List.of("All Status", "Completed", "Active", "Design", "100%")));
        // `get` throws if no such child fragment exists, which fails the test.
        Fragment withCharts = report.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TableReportTabsWithChartsFragment).findFirst().get();
        // The Gantt chart page is a `WebViewFragment`. Its "data" argument holds the input that
        // names the tasks.
        String ganttChart = withCharts.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WebViewFragment).findFirst().get().getArguments().getString("data");
        assertTrue(ganttChart.contains("Design") && ganttChart.contains("Build") && ganttChart.contains("Test"));

        tableTabs.getTabAt(1).select();
        // Selecting the second table tab lays out a second table with "Design", so the count
        // reaches 2 only once that table is loaded.
        waitFor(() -> texts(page).stream().filter("Design"::equals).count() == 2);
        tableTabs.getTabAt(2).select();
        // The third tab is a native Gantt view. The wait lasts until it says its data is loaded
        // and its table has an adapter.
        waitFor(() -> report.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof GanntViewFragment
                && ((GanntViewFragment) f).isDataLoadedInsideGantt() && ((TableFixHeaders) f.getView().findViewById(R.id.ganntViewTable)).getAdapter() != null));
    }

    /** The chart of the chart card of that title on the page of charts. */
    private <T> T chart(String title, Class<T> type) {
        // Binds one card by hand instead of relying on the list's layout, so a card below the fold
        // can still be read.
        openFromMore(main, "Charts");
        waitFor(() -> titles().contains(title));
        CardAdapter adapter = adapter();
        // Safe to scan without a bound, since the wait above made sure the title is in the list.
        int i = position(title);
        // The fragment's root view is the parent for the new holder; only its type is needed for
        // inflation.
        CardAdapter.CardViewHolder holder = adapter.onCreateViewHolder((ViewGroup) main.getCurrentFragment().getView(), adapter.getItemViewType(i));
        adapter.onBindViewHolder(holder, i);
        // The chart is the first child of the card's chart frame. `cast` throws if the card drew a
        // different kind of chart.
        return type.cast(((ViewGroup) holder.itemView.findViewById(R.id.card_chart)).getChildAt(0));
    }

    private static List<Float> ys(BarLineChartBase<?> chart, int set) {
        // Reads y values in entry order, for example [100, 40, 0] for the done percentages.
        List<Float> ys = new ArrayList<>();
        for (int i = 0; i < chart.getData().getDataSetByIndex(set).getEntryCount(); i++)
            ys.add(chart.getData().getDataSetByIndex(set).getEntryForIndex(i).getY());
        return ys;
    }

    /** A tap on entry i of a data set opens the page its click-through names. */
    private void tapOpens(BarLineChartBase<?> chart, int set, int i, String title) {
        // Highlights by the entry's x value in the given data set. This form of `highlightValue`
        // calls the chart's selection listener, which opens the page.
        chart.highlightValue(chart.getData().getDataSetByIndex(set).getEntryForIndex(i).getX(), set);
        waitFor(() -> titles().equals(List.of(title)));
    }

    @Test
    public void lineChartCardHoldsALinePerSeriesAndATappedPointOpensItsTask() {
        LineChart chart = chart("Progress", LineChart.class);
        // Set 0 holds done percentages and set 1 holds days, one entry per task.
        assertEquals(List.of(100f, 40f, 0f), ys(chart, 0));
        assertEquals(List.of(5f, 13f, 8f), ys(chart, 1));
        // The left axis appends " %" to the value, so 40 reads "40 %".
        assertEquals("40 %", chart.getAxisLeft().getValueFormatter().getFormattedValue(40f, chart.getAxisLeft()));
        // Entry 2 of the days set is the third task, Test.
        tapOpens(chart, 1, 2, "Test");
    }

    @Test
    public void barChartCardHoldsTheValuesWithLegendAxesAndMarkerAndATappedBarOpensItsTask() {
        BarChart chart = chart("Done", BarChart.class);
        assertEquals(List.of(100f, 40f, 0f), ys(chart, 0));
        assertEquals("Completed", chart.getLegend().getEntries()[0].label);
        // The x axis shows a position as "#" and its number, so 1 reads "#1".
        assertEquals("#1", chart.getXAxis().getValueFormatter().getFormattedValue(1f, chart.getXAxis()));
        assertEquals("40 %", chart.getAxisLeft().getValueFormatter().getFormattedValue(40f, chart.getAxisLeft()));
        tapOpens(chart, 0, 1, "Build");
        // After the tap the marker combines both formatters for the highlighted entry: x 1 and y
        // 40.
        assertEquals(List.of("x: #1, y: 40 %"), texts((View) chart.getMarker()));
    }

    @Test
    public void horizontalBarChartCardHoldsTheDaysAndATappedBarOpensItsTask() {
        HorizontalBarChart chart = chart("Days", HorizontalBarChart.class);
        assertEquals(List.of(5f, 13f, 8f), ys(chart, 0));
        // Values on the days axis read with a " d" suffix.
        assertEquals("13 d", chart.getAxisLeft().getValueFormatter().getFormattedValue(13f, chart.getAxisLeft()));
        // Entry 0 is the first task, Design.
        tapOpens(chart, 0, 0, "Design");
    }

    @Test
    public void groupedBarChartCardHoldsASetPerSeriesAndATappedBarOpensItsTask() {
        BarChart chart = chart("Done and days", BarChart.class);
        assertEquals(List.of(100f, 40f, 0f), ys(chart, 0));
        assertEquals(List.of(5f, 13f, 8f), ys(chart, 1));
        assertEquals("40 %", chart.getAxisLeft().getValueFormatter().getFormattedValue(40f, chart.getAxisLeft()));
        // Entry 1 of the days set is the second task, Build, so both sets open the same tasks.
        tapOpens(chart, 1, 1, "Build");
    }
}
