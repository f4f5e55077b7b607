package me.twig.calendar;

import java.util.List;

/**
 * Loads a month's events for the week view (alamkanak MonthLoader). The month is handed on
 * zero-based, as Calendar.MONTH counts it.
 */
public class MonthLoader extends com.alamkanak.weekview.MonthLoader {

    public interface MonthChangeListener {
        List<? extends WeekViewEvent> onMonthChanged(int newYear, int newMonth);
    }

    public MonthLoader(final MonthChangeListener listener) {
        super(new com.alamkanak.weekview.MonthLoader.MonthChangeListener() {
            @Override
            public List<? extends com.alamkanak.weekview.WeekViewEvent> onMonthChange(int newYear, int newMonth) {
                return listener.onMonthChanged(newYear, newMonth - 1);
            }
        });
    }
}
