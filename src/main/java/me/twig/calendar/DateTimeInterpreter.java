package me.twig.calendar;

import java.util.Calendar;

/**
 * Texts of the week view's header and hour column (alamkanak DateTimeInterpreter), with the
 * weekday name apart from the date.
 */
public interface DateTimeInterpreter extends com.alamkanak.weekview.DateTimeInterpreter {

    String interpretDay(Calendar date);
}
