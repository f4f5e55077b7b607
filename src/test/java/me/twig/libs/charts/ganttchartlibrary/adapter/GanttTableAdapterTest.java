/*
 * Checks that GanttTableAdapter lays out a small plan as a table, with one row per task, then one
 * per milestone, and one column per project day. GanttData is static shared state, so
 * initGanttData must run before the adapter is built from getGanttData. Row -1 holds the date
 * headers and column -1 holds the names.
 */
package me.twig.libs.charts.ganttchartlibrary.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import me.twig.libs.charts.ganttchartlibrary.model.GanttData;
import me.twig.libs.charts.ganttchartlibrary.model.Milestone;
import me.twig.libs.charts.ganttchartlibrary.model.Project;
import me.twig.libs.charts.ganttchartlibrary.model.Task;
import me.twig.twigme.R;

@RunWith(RobolectricTestRunner.class)
public class GanttTableAdapterTest {

    @Test
    public void rowsAreTheTasksThenTheMilestonesOverTheProjectDays() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<Task> tasks = new ArrayList<>();
        tasks.add(new Task("0", "Design", "2026-01-02", "2026-01-03", "open", null, 50, "", false, null));
        tasks.add(new Task("1", "Launch", "2026-01-04", "2026-01-04", "open", null, 0, "", true, null));
        ArrayList<Milestone> milestones = new ArrayList<>();
        milestones.add(new Milestone("m", "Release", "2026-01-05"));
        // The project spans five days, so columns 0 to 4 are its first to fifth day; two tasks and
        // one milestone give three rows.
        GanttData.initGanttData(new Project("1", "TwigMe", "2026-01-01", "2026-01-05"), tasks, milestones);

        GanttTableAdapter adapter = new GanttTableAdapter(context, GanttData.getGanttData());

        assertEquals(3, adapter.getRowCount());
        assertEquals(5, adapter.getColumnCount());
        assertEquals("01 Jan", text(adapter, -1, 0));
        assertEquals("05 Jan", text(adapter, -1, 4));
        assertEquals("Design", text(adapter, 0, -1));
        // The first task runs from the project's second to third day, so only columns 1 and 2 take
        // the task colour, and columns 0 and 3 stay transparent.
        assertEquals(Color.TRANSPARENT, background(adapter, 0, 0));
        assertEquals(context.getResources().getColor(R.color.ganttTask), background(adapter, 0, 1));
        assertEquals(context.getResources().getColor(R.color.ganttTask), background(adapter, 0, 2));
        assertEquals(Color.TRANSPARENT, background(adapter, 0, 3));
        // The second task, built with its boolean argument true, takes the critical-task colour on
        // its single day, column 3.
        assertEquals(context.getResources().getColor(R.color.ganttCriticalTask), background(adapter, 1, 3));
        assertEquals("Release", text(adapter, 2, -1));
        // A milestone row shows empty text except on its own day, the fifth, where the mark string
        // shows.
        assertEquals("", text(adapter, 2, 3));
        assertEquals(context.getString(R.string.ganttMilestoneMark), text(adapter, 2, 4));
    }

    /**
     * Passes null for both the convert view and the parent; each cell is expected to be a
     * TextView, or the cast fails the test.
     */
    private static String text(GanttTableAdapter adapter, int row, int column) {
        return ((TextView) adapter.getView(row, column, null, null)).getText().toString();
    }

    /**
     * Cell backgrounds are expected to be ColorDrawables, so their colours can be compared as
     * ints.
     */
    private static int background(GanttTableAdapter adapter, int row, int column) {
        return ((ColorDrawable) adapter.getView(row, column, null, null).getBackground()).getColor();
    }
}
