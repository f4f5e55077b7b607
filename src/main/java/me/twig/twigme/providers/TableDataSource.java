/*
 * Holds table settings read from JSON: a list of on-demand action widgets and the table UI
 * configuration.
 */
package me.twig.twigme.providers;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;

import me.twig.twigme.models.TableUIConfigModel;

public class TableDataSource {
    @SerializedName("ondemand_action")
    public LinkedList<InputWidgetDataSource> onDemandActions;

    @SerializedName("tableUIConfig")
    public TableUIConfigModel tableUIConfig;
}
