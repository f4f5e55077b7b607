/*
 * Feeds canned server JSON through Gson into the page, card, chart, table and modal models and
 * checks the fields the screens read. It also checks that card and popup models survive Java
 * serialization, and that a modal dialog given an answer without data closes itself. The table
 * case is parsed in two stages: the outer object holds on-demand actions, and the first action's
 * data field is itself a JSON string that is parsed again into the table model.
 */
package me.twig.twigme.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import me.twig.twigme.helpers.CustomModalDialog;
import me.twig.twigme.models.BottomBarModal;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.ChartModel;
import me.twig.twigme.models.TableModal;
import me.twig.twigme.models.TableUIConfigModel;

@RunWith(RobolectricTestRunner.class)
public class PageParsingTest {

    /**
     * One page with a single bottom bar entry and two elements: a base card with meta, labels and
     * a title colour, and a chart card with slice, bar-group and line entries plus a legend; the
     * empty header, footer, section and action objects still have to produce models.
     */
    private static final String PAGE = "{\"error\":false,"
            + "\"bottom_bar\":[{\"title\":\"Home\",\"icon\":\"ic_action_home\",\"url\":\"/v17/page/home\",\"method\":\"GET\",\"json_data\":\"{}\"}],"
            + "\"data\":{\"elements\":["
            + "{\"cardtype\":\"basecard\",\"cardID\":1,\"title\":\"Task A\","
            + "\"cardMeta\":{\"status\":\"Active\",\"startDate\":\"2026-01-05\",\"endDate\":\"2026-01-20\",\"percentCompleted\":40,\"critical\":true},"
            + "\"labels\":[{\"title\":\"urgent\",\"label_color\":\"#FF0000\"}],"
            + "\"group_actions\":{\"actions\":[]},\"headerrow\":{},\"footerrow\":{},\"sections\":[{}],\"comments_section\":{},"
            + "\"cardProperties\":{\"title_text_color\":\"#112233\"}},"
            + "{\"cardtype\":\"chartcard\",\"cardID\":2,\"chartData\":{\"title\":\"Sales\",\"xAxisTitle\":\"Month\",\"formatType\":\"plain\",\"preY\":\"$\","
            + "\"chartEntries\":[{\"xValue\":1,\"yValue\":3.6,\"sliceValue\":4,\"color\":\"#00FF00\","
            + "\"extra\":{\"url\":\"/v17/page/jan\",\"method\":\"GET\",\"jsonData\":\"{}\",\"desc\":\"January\"}}],"
            + "\"barGroupEntries\":[[{\"xValue\":1,\"yValue\":2}],[{\"xValue\":2,\"yValue\":5}]],"
            + "\"lineChartEntries\":[{\"lineColor\":\"#0000FF\",\"chartEntries\":[{\"xValue\":0,\"yValue\":1}]}],"
            + "\"chartLegend\":[{\"label\":\"2026\",\"color\":\"#00FF00\"}],\"showXYMarker\":true}}"
            + "]}}";

    @Test
    public void pageAndTableJsonFillTheModelsAsTheAppReadsThem() throws Exception {
        // as MainActivity.generateBottomBarDynamicButtons and FastScanActivity read a page
        ApiResponseSource page = new Gson().fromJson(PAGE, ApiResponseSource.class);

        BottomBarModal home = page.bottom_bar.getFirst();
        assertEquals("ic_action_home", home.getIcon());
        // json_data is kept as a raw string, so "{}" comes back unchanged.
        assertEquals("{}", home.getJsonData());

        CardModel task = page.data.elements.get(0);
        assertEquals("2026-01-05", task.getCardMetaModel().getStartDate());
        // percentCompleted 40 is read as the number 40.0 and compared exactly.
        assertEquals(40.0, task.getCardMetaModel().getPercentCompleted(), 0.0);
        assertTrue(task.getCardMetaModel().isCritical());
        assertEquals("#FF0000", task.getLabels()[0].getLabelColor());
        assertEquals("#112233", task.getCardProperties().getTitleTextColor());
        // An empty group_actions object and an empty footerrow object still give non-null models.
        assertNotNull(task.getGroupActions());
        assertNotNull(task.getCardFooterModel());

        ChartModel chart = page.data.elements.get(1).getChartData();
        ChartModel.ChartEntry entry = chart.getChartEntries().get(0);
        // 3.6 is held as a float, so it is compared against the float literal.
        assertEquals(3.6f, entry.getYValue(), 0f);
        assertEquals(4f, entry.getSliceValue(), 0f);
        // the chart controllers hand getExtra() to the entry and cast it back on a tap
        assertEquals("/v17/page/jan", entry.getExtra().getUrl());
        // barGroupEntries is an array of groups; the JSON has two, each holding one entry.
        assertEquals(2, chart.getBarGroupEntries().length);
        assertEquals("#0000FF", chart.getLineChartEntries().get(0).getLineColor());

        // CardModel is Serializable (CardFragment puts it in its arguments): every nested model must be
        ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
        // writeObject throws NotSerializableException if any model reachable from the card is not
        // Serializable, which fails the test; the written bytes are thrown away.
        out.writeObject(task);
        out.writeObject(page.data.elements.get(1));
        out.close();

        // as TableReportTabsWithChartsFragment reads a table tab: "data", then the first on-demand action's data
        String table = "{\"leftHeaders\":[\"Task\"],\"rightHeaders\":[\"Start\",\"Done\"],"
                + "\"leftCellsData\":[{\"title\":\"A\"}],"
                + "\"rightCellsData\":[{\"title\":\"2026-01-05\"},{\"title\":\"\",\"extraConfig\":{\"typeArgs\":{\"value\":3.5}}}]}";
        // Gson's toJson on a String gives a quoted, escaped JSON string, so the table reaches the
        // action's data field as text rather than as a nested object.
        String data = "{\"ondemand_action\":[{\"actionType\":\"SHOW_TABLE\",\"data\":" + new Gson().toJson(table) + "}],"
                + "\"tableUIConfig\":{\"filters\":[{\"header\":\"Task\"}],"
                + "\"charts\":[{\"type\":\"gannt\",\"chartMaps\":{\"title\":\"Task\",\"startDate\":\"Start\",\"endDate\":\"Start\",\"description\":[\"Done\"]}}]}}";

        TableDataSource tableDataSource = new Gson().fromJson(data, TableDataSource.class);
        // The action's data string is parsed a second time, this time into the table model.
        TableModal tableModal = new Gson().fromJson(tableDataSource.onDemandActions.get(0).getData(), TableModal.class);

        // The second right-hand cell has an empty title but carries the value 3.5 under
        // extraConfig.typeArgs.
        assertEquals(3.5f, tableModal.getRightCellsData()[1].getExtraConfig().getTypeArgs().getValue(), 0f);
        // a cell without typeArgs.value reads -1, which the fragment takes as "no value"
        TableModal.TypeArgs empty = new Gson().fromJson("{}", TableModal.TypeArgs.class);
        // The JSON has no value key, so the -1 comes from the model itself.
        assertEquals(-1f, empty.getValue(), 0f);

        TableUIConfigModel config = tableDataSource.tableUIConfig;
        // Filters and charts sit in tableUIConfig beside the actions; the chart maps name the
        // table headers to use for title, dates and description.
        assertEquals("Task", config.getTableFilterModels().get(0).getHeader());
        TableUIConfigModel.TableUiChartsModel gantt = config.getTableUiChartsModels().get(0);
        // The chart type string is compared exactly as sent.
        assertEquals("gannt", gantt.getType());
        assertEquals("Done", gantt.getChartMaps().getDescription()[0]);
    }

    @Test
    public void modalPopupAnswerTravelsSerializedAndOneWithoutDataClosesItsDialog() throws Exception {
        // A popup answer with one text card and no actions.
        ApiResponseModalPopupSource popup = new Gson().fromJson("{\"error\":false,\"title\":\"Offer\",\"data\":{\"elements\":["
                + "{\"cardtype\":\"textcard\",\"cardID\":1,\"title\":\"Half price\"}],\"actions\":[]}}", ApiResponseModalPopupSource.class);
        assertEquals("Half price", popup.data.elements.get(0).getTitle());
        // Serializable, so it can be put in a Bundle or Intent: its data block must be too
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(popup);

        // CustomModalDialog with an answer it cannot show closes once it is showing
        CustomModalDialog dialog = new CustomModalDialog(Robolectric.buildActivity(Activity.class).setup().get(), "{\"title\":\"Offer\"}");
        // The dialog gets its own fresh activity and JSON that has a title but no data block.
        dialog.show();
        // Running the main looper's queued tasks lets a dismissal posted during show take effect;
        // only after that is isShowing checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
