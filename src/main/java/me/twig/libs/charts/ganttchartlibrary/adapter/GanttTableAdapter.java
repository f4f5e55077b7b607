package me.twig.libs.charts.ganttchartlibrary.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.twig.libs.charts.ganttchartlibrary.model.GanttData;
import me.twig.libs.charts.ganttchartlibrary.model.Milestone;
import me.twig.libs.charts.ganttchartlibrary.model.Task;
import me.twig.libs.tablefixheaders.TableAdapter;
import me.twig.twigme.R;

/**
 * Gantt chart as a table: a column per day of the project, from its start to its end date, and
 * a row per task, then a row per milestone. A task's days are filled with its bar colour; a
 * milestone's day shows a diamond. The header row gives the dates and the first column the names.
 */
public class GanttTableAdapter implements TableAdapter {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private Context context;
    private GanttData ganttData;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private SimpleDateFormat headerFormat = new SimpleDateFormat("dd MMM", Locale.US);
    private Date projectStart;
    private int dayCount;

    public GanttTableAdapter(Context context, GanttData ganttData) {
        this.context = context;
        this.ganttData = ganttData;
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        headerFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        projectStart = parse(ganttData.getProject().getStartDate());
        Date projectEnd = parse(ganttData.getProject().getEndDate());
        if (projectStart != null && projectEnd != null && !projectEnd.before(projectStart))
            dayCount = dayOf(projectEnd) + 1;
    }

    @Override
    public int getRowCount() {
        return ganttData.getTasks().size() + ganttData.getMilestones().size();
    }

    @Override
    public int getColumnCount() {
        return dayCount;
    }

    @Override
    public View getView(int row, int column, View convertView, ViewGroup parent) {
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.table_cell_padding);
        cell.setPadding(padding, padding, padding, padding);
        cell.setGravity(Gravity.CENTER);
        cell.setBackgroundColor(Color.TRANSPARENT);
        cell.setText("");

        if (row == -1 && column == -1) {
            cell.setText(context.getString(R.string.ganttTaskHeader));
        } else if (row == -1) {
            cell.setText(headerFormat.format(new Date(projectStart.getTime() + column * DAY)));
        } else if (row < ganttData.getTasks().size()) {
            Task task = ganttData.getTasks().get(row);
            if (column == -1) {
                cell.setText(task.getName());
                cell.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            } else if (covers(task, column)) {
                cell.setBackgroundColor(barColor(task));
            }
        } else {
            Milestone milestone = ganttData.getMilestones().get(row - ganttData.getTasks().size());
            if (column == -1) {
                cell.setText(milestone.getName());
                cell.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            } else {
                Date date = parse(milestone.getDate());
                if (date != null && dayOf(date) == column)
                    cell.setText(context.getString(R.string.ganttMilestoneMark));
            }
        }
        return cell;
    }

    private boolean covers(Task task, int column) {
        Date start = parse(task.getStartDate());
        Date end = parse(task.getEndDate());
        return start != null && end != null && dayOf(start) <= column && column <= dayOf(end);
    }

    private int barColor(Task task) {
        if (task.getColor() != null) {
            try {
                return Color.parseColor(task.getColor());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return task.isCritical() ? context.getResources().getColor(R.color.ganttCriticalTask)
                : context.getResources().getColor(R.color.ganttTask);
    }

    private int dayOf(Date date) {
        return (int) ((date.getTime() - projectStart.getTime()) / DAY);
    }

    private Date parse(String date) {
        if (date == null)
            return null;
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
