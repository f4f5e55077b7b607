// Stand-in for the listener of the month calendar view (stacktips CustomCalendarView), not served.
package me.twig.calendar;

import java.util.Date;

public interface CalendarListener {

    void onDateSelected(Date date);

    void onMonthChanged(Date date);

    void onDateLongClicked(Date date);
}
