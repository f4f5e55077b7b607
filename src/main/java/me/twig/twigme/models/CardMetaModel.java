package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Task data of a card (key "cardMeta"), used by task lists and the Gantt view. Dates are
 * yyyy-MM-dd.
 */
public class CardMetaModel implements Serializable {

    @SerializedName("status")
    private String status;

    @SerializedName("startDate")
    private String startDate;

    @SerializedName("endDate")
    private String endDate;

    @SerializedName("percentCompleted")
    private double percentCompleted;

    @SerializedName("critical")
    private boolean critical;

    public String getStatus() {
        return status;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public double getPercentCompleted() {
        return percentCompleted;
    }

    public boolean isCritical() {
        return critical;
    }
}
