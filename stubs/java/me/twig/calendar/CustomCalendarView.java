// Stand-in for the month calendar view (stacktips CustomCalendarView with the app's setEvent),
// not served: a month title with previous/next buttons over a grid of day cells.
package me.twig.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CustomCalendarView extends LinearLayout {

    private CalendarListener calendarListener;
    private Calendar currentCalendar;
    private int firstDayOfWeek = Calendar.SUNDAY;
    private boolean showOverflowDate = true;
    private TextView title;
    private LinearLayout grid;

    public CustomCalendarView(Context context) {
        this(context, null);
    }

    public CustomCalendarView(Context context, AttributeSet attrs) {
        // Styling attributes in attrs are ignored here, whereas the library reads its colours from
        // them.
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        Button previous = new Button(context);
        previous.setText("<");
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(-1);
            }
        });
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        Button next = new Button(context);
        next.setText(">");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(1);
            }
        });
        header.addView(previous);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);
        addView(header);

        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid);

        refreshCalendar(Calendar.getInstance());
    }

    public void setCalendarListener(CalendarListener calendarListener) {
        this.calendarListener = calendarListener;
    }

    public CalendarListener getCalendarListener() {
        return calendarListener;
    }

    public void setFirstDayOfWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
        refreshCalendar(currentCalendar);
    }

    public void setShowOverflowDate(boolean showOverflowDate) {
        this.showOverflowDate = showOverflowDate;
        refreshCalendar(currentCalendar);
    }

    private void changeMonth(int months) {
        Calendar calendar = (Calendar) currentCalendar.clone();
        calendar.add(Calendar.MONTH, months);
        refreshCalendar(calendar);
        if (calendarListener != null) {
            calendarListener.onMonthChanged(calendar.getTime());
        }
    }

    // Shows the month of the given date, without event marks
    public void refreshCalendar(Calendar calendar) {
        currentCalendar = (Calendar) calendar.clone();
        currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(currentCalendar.getTime()));
        grid.removeAllViews();

        Calendar day = (Calendar) currentCalendar.clone();
        day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7));
        LinearLayout week = new LinearLayout(getContext());
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        for (int i = 0; i < 7; i++) {
            Calendar weekday = (Calendar) day.clone();
            weekday.add(Calendar.DATE, i);
            TextView name = new TextView(getContext());
            name.setGravity(Gravity.CENTER);
            name.setText(weekdayFormat.format(weekday.getTime()));
            week.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        grid.addView(week);

        for (int row = 0; row < 6; row++) {
            week = new LinearLayout(getContext());
            for (int i = 0; i < 7; i++) {
                final Date date = day.getTime();
                TextView cell = new TextView(getContext());
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.setMinLines(2);
                boolean inMonth = day.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH);
                if (inMonth || showOverflowDate) {
                    cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                    cell.setTextColor(inMonth ? Color.BLACK : Color.LTGRAY);
                    cell.setTag(dayKey(date));
                    cell.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (calendarListener != null) {
                                calendarListener.onDateSelected(date);
                            }
                        }
                    });
                    cell.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (calendarListener != null) {
                                calendarListener.onDateLongClicked(date);
                            }
                            return true;
                        }
                    });
                }
                week.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                day.add(Calendar.DATE, 1);
            }
            grid.addView(week);
        }
    }

    // Marks the day's cell with the event's colour and title
    public void setEvent(Date date, String title, int color) {
        TextView cell = (TextView) grid.findViewWithTag(dayKey(date));
        if (cell != null) {
            cell.setBackgroundColor(color);
            cell.append("\n" + title);
        }
    }

    private String dayKey(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
