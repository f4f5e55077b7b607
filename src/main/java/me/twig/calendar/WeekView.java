/*
 * Adapts the library week view so callers deal only with the app's event, loader and interpreter
 * types. Each setter wraps the app listener in the library's interface and forwards every call to
 * it. The click and long-press wrappers cast the library event back to the app's WeekViewEvent.
 * The month listener is wrapped in a MonthLoader, which becomes the view's loader.
 */
package me.twig.calendar;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * Day/3-day/week view of the calendar (alamkanak WeekView), whose listeners get the app's
 * WeekViewEvent.
 */
public class WeekView extends com.alamkanak.weekview.WeekView {

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    public interface EventLongPressListener {
        void onEventLongPress(WeekViewEvent event, RectF eventRect);
    }

    public WeekView(Context context) {
        super(context);
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEventClickListener(final EventClickListener listener) {
        setOnEventClickListener(new com.alamkanak.weekview.WeekView.EventClickListener() {
            @Override
            public void onEventClick(com.alamkanak.weekview.WeekViewEvent event, RectF eventRect) {
                // The cast succeeds for events listed by a MonthChangeListener of this package,
                // which returns the app's WeekViewEvent; an event of any other type throws
                // ClassCastException here.
                listener.onEventClick((WeekViewEvent) event, eventRect);
            }
        });
    }

    public void setEventLongPressListener(final EventLongPressListener listener) {
        setEventLongPressListener(new com.alamkanak.weekview.WeekView.EventLongPressListener() {
            @Override
            public void onEventLongPress(com.alamkanak.weekview.WeekViewEvent event, RectF eventRect) {
                listener.onEventLongPress((WeekViewEvent) event, eventRect);
            }
        });
    }

    public void setMonthChangeListener(MonthLoader.MonthChangeListener listener) {
        // Replaces any loader set before; the MonthLoader turns the month zero-based before
        // calling the listener.
        setWeekViewLoader(new MonthLoader(listener));
    }

    // The header shows the weekday before the date
    public void setDateTimeInterpreter(final DateTimeInterpreter interpreter) {
        super.setDateTimeInterpreter(new com.alamkanak.weekview.DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                // For example, a day interpreted as "Mon" and a date as "3/14" give the header
                // "Mon 3/14".
                return interpreter.interpretDay(date) + " " + interpreter.interpretDate(date);
            }

            @Override
            public String interpretTime(int hour) {
                // Hour labels pass through unchanged; only the header text is combined.
                return interpreter.interpretTime(hour);
            }
        });
    }
}
