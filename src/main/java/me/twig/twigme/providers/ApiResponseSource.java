/*
 * Holds the general API reply envelope and turns a JSON string into it with Gson. Fields without
 * annotations match keys by their own names, so error_code, bottom_bar and toolbar_theme must be
 * spelled exactly so.
 */
package me.twig.twigme.providers;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.LinkedList;

import me.twig.twigme.models.BottomBarModal;

public class ApiResponseSource {
    public int error_code;
    public boolean error;
    public String message;
    public CardDataSource data;
    public String sourceJson;
    public LinkedList<BottomBarModal> bottom_bar;
    public LinkedList<ToolBarThemeDataSource> toolbar_theme;

    /** The envelope read from json; null when json is empty or not this envelope. */
    public static ApiResponseSource parse(String json) {
        try {
            // Gson returns null for an empty string, and malformed text throws a
            // JsonParseException subtype, which is printed and becomes null, so callers must check
            // for null.
            return new Gson().fromJson(json, ApiResponseSource.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
