package me.twig.calendar;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

/**
 * A calendar event as the server sends it in a card's content (alamkanak WeekViewEvent filled by
 * Gson). The date-times are "yyyy-MM-dd HH:mm:ss" strings; the fragment parses them into the start
 * and end Calendars the week view draws.
 */
public class WeekViewEvent extends com.alamkanak.weekview.WeekViewEvent {

    @SerializedName("id")
    private long id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("location")
    private String location;

    @SerializedName("startDateTime")
    private String startDateTime;

    @SerializedName("endDateTime")
    private String endDateTime;

    // "YES" for an all-day event
    @SerializedName("allDay")
    private String allDayStr;

    @SerializedName("color")
    private String displayColor;

    private transient boolean allDay;

    @Override
    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    // The week view draws the name
    @Override
    public String getName() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getLocation() {
        return location;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public String getAllDayStr() {
        return allDayStr;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public int getDisplayColor() {
        return displayColor != null ? Color.parseColor(displayColor) : Color.rgb(0x59, 0xdb, 0xe0);
    }

    @Override
    public int getColor() {
        return getDisplayColor();
    }

    // Events are told apart by the server's id (the fragment keys its cards by event)
    @Override
    public boolean equals(Object o) {
        return o instanceof WeekViewEvent && ((WeekViewEvent) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
