/*
 * Bundles a search configuration, a list of filter groups and a list of sort options parsed from
 * JSON, and turns the current selections into request strings. Each filter method walks every
 * FilterModel group and every FilterElementsModel inside it, keeping only elements whose select
 * flag is set. The methods emit different shapes: a flat array, an array of per-label objects, or
 * one key/value object. getSelectedSort picks one sort value and getAppliedFilterCount counts
 * selected elements. deepClone gives an independent copy, so selections changed on the copy do not
 * reach the original.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class holds a single search model
 *
 */
public class SearchFilterSortModel implements Cloneable, Serializable {

    @SerializedName("search")
    private SearchModel searchModel;

    @SerializedName("filter")
    private ArrayList<FilterModel> filterModel;

    @SerializedName("sort")
    private ArrayList<SortModel> sortModel;

    /**
     * Defaults to true. Gson builds this class through its implicit no-argument constructor, so
     * the default stays when "showSearch" is absent from the JSON.
     */
    @SerializedName("showSearch")
    private boolean showSearch = true;

    public boolean isShowSearch() {
        return showSearch;
    }

    public void setShowSearch(boolean showSearch) {
        this.showSearch = showSearch;
    }

    /**
     * @return the searchModel
     */
    public SearchModel getSearchModel() {
        return searchModel;
    }

    /**
     * @param searchModel
     * the searchModel to set
     */
    public void setSearchModel(SearchModel searchModel) {
        this.searchModel = searchModel;
    }

    /**
     * @return the filterModel
     */
    public ArrayList<FilterModel> getFilterModel() {
        return filterModel;
    }

    /**
     * @param filterModel
     * the filterModel to set
     */
    public void setFilterModel(ArrayList<FilterModel> filterModel) {
        this.filterModel = filterModel;
    }

    /**
     * @return the sortModel
     */
    public ArrayList<SortModel> getSortModel() {
        return sortModel;
    }

    /**
     * @param sortModel
     * the sortModel to set
     */
    public void setSortModel(ArrayList<SortModel> sortModel) {
        this.sortModel = sortModel;
    }

    //Return a deep copy of the object
    public SearchFilterSortModel deepClone() {
        // Copies by writing this object to an in-memory Java serialization stream and reading it
        // back, so nested models and lists are duplicated rather than shared. Every object
        // reachable from the fields must be Serializable. Otherwise writeObject throws
        // NotSerializableException, which is an IOException, and null is returned.
        SearchFilterSortModel returnObject = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            returnObject = (SearchFilterSortModel) ois.readObject();
        } catch (IOException e) {
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        }
        return returnObject;
    }

    public String getSelectedFilter() {

        if (filterModel == null) {
            return null;
        }

        try {
            JSONArray filterJsonArray = new JSONArray();

            for (int i = 0; i < filterModel.size(); i++) {
                FilterModel filterModel = this.filterModel.get(i);
                ArrayList<FilterElementsModel> filterElements = filterModel.getFilterElements();
                for (int j = 0; j < filterElements.size(); j++) {
                    FilterElementsModel elementsModel = filterElements.get(j);
                    if (elementsModel.getSelect()) {
                        // Range is matched case-insensitively, and its {RangeMin, RangeMax} object
                        // is added as a string, not as a nested object. For example, a selected
                        // value red plus a range with current values 10 and 50 gives a two-item
                        // array: the string red, and a string holding the range object with both
                        // bounds as text.
                        if (elementsModel.getType().equalsIgnoreCase("Range")) {
                            String minValue = elementsModel.getCurrMinVal();
                            String maxValue = elementsModel.getCurrMaxVal();
                            JSONObject rangeObj = new JSONObject();
                            rangeObj.put("RangeMin", minValue);
                            rangeObj.put("RangeMax", maxValue);
                            filterJsonArray.put(rangeObj.toString());
                        } else {
                            String filterValue = elementsModel.getValue();
                            filterJsonArray.put(filterValue);
                        }
                    }
                }

            }

            // An empty array means nothing was selected, so callers get null instead of "[]".
            if (filterJsonArray.length() != 0) {
                return filterJsonArray.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any exception, such as a group with no element list or a selected element with no
            // type, discards the whole result and returns null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Groups the selected values by filter label, producing one single-key object per group that
     * maps the label to an array of its selected values. For example, Color with red and blue
     * selected and Size with none gives [{"Color":["red","blue"]}]. Range elements get no special
     * handling here.
     */
    public String getAdvanceSelectedFilter(){
        if (filterModel == null) {
            return null;
        }
        try {
            JSONArray filterJsonArray = new JSONArray();
            for (int i = 0; i < filterModel.size(); i++) {
                FilterModel filterModel = this.filterModel.get(i);

                JSONObject filterObject = new JSONObject();
                JSONArray filterJsonArr = new JSONArray();
                ArrayList<FilterElementsModel> filterElements = filterModel.getFilterElements();
                for (int j = 0; j < filterElements.size(); j++) {
                    FilterElementsModel elementsModel = filterElements.get(j);
                    if (elementsModel.getSelect()) {
                        String filterValue = elementsModel.getValue();
                        filterJsonArr.put(filterValue);
                    }
                }
                // Groups with no selection are left out, so the output never holds an empty label
                // array.
                if(filterJsonArr.length()>0)
                {
                    filterObject.put(filterModel.getLabel(),filterJsonArr);
                    filterJsonArray.put(filterObject);
                }

            }
            if (filterJsonArray.length() != 0) {
                return filterJsonArray.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds one flat JSON object. A selected non-range element adds its label as the key and its
     * value as the value, and a later element with the same label replaces the earlier one. A
     * selected range element adds its value as the key and an object of numeric bounds as the
     * value. With no selection the result is "{}", not null.
     */
    public String getKeyValueTypeFilter() {
        if (filterModel == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < filterModel.size(); i++) {

                FilterModel filterModel = this.filterModel.get(i);
                ArrayList<FilterElementsModel> filterElements = filterModel.getFilterElements();
                for (int j = 0; j < filterElements.size(); j++) {
                    FilterElementsModel elementsModel = filterElements.get(j);
                    if (elementsModel.getSelect()) {
                        if (elementsModel.getType().equalsIgnoreCase("Range")) {

                            JSONObject rangeObj = new JSONObject();
                            // Each bound is tried as a double first, then as an integer. A result
                            // of -1 from Utils is taken as a failed parse, and if both attempts
                            // fail the bound is left out.
                            double result = Utils.checkIsDouble(elementsModel.getCurrMinVal());
                            if (result != -1d) {
                                rangeObj.put("RangeMin", result);
                            } else {
                                int minInt = Utils.checkIsInteger(elementsModel.getCurrMinVal());
                                if (minInt != -1) {
                                    rangeObj.put("RangeMin", minInt);
                                }
                            }

                            double maxresult = Utils.checkIsDouble(elementsModel.getCurrMaxVal());
                            if (maxresult != -1d) {
                                rangeObj.put("RangeMax", maxresult);
                            } else {
                                int minInt = Utils.checkIsInteger(elementsModel.getCurrMaxVal());
                                if (minInt != -1) {
                                    rangeObj.put("RangeMax", minInt);
                                }
                            }
                            jsonObject.put(elementsModel.getValue(), rangeObj);
                            // Stops scanning this group after its first selected range element, so
                            // later selections in the same group are not added; the outer loop
                            // then moves on to the next group.
                            break;
                        } else {
                            String filterValue = elementsModel.getValue();
                            String filterLabel = elementsModel.getElementLabel();
                            jsonObject.put(filterLabel, filterValue);
                        }
                    }

                }
            }
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the value of the first selected sort option in list order, or null when the list is
     * null or nothing is selected. Any later selected options are ignored.
     */
    public String getSelectedSort() {

        if (sortModel == null) {
            return null;
        }

        for (int i = 0; i < sortModel.size(); i++) {
            SortModel sortModel = this.sortModel.get(i);
            if (sortModel.getSelect()) {
                return sortModel.getValue();
            }
        }
        return null;
    }

    /**
     * Counts every selected element across all groups, with each range element counting once. If
     * an exception occurs midway, it is printed and the count reached so far is returned rather
     * than zero.
     */
    public int getAppliedFilterCount(){

        if (filterModel == null) {
            return 0;
        }

        int counter = 0;
        try {
            for (int i = 0; i < filterModel.size(); i++) {
                FilterModel filterModel = this.filterModel.get(i);
                ArrayList<FilterElementsModel> filterElements = filterModel.getFilterElements();
                for (int j = 0; j < filterElements.size(); j++) {
                    FilterElementsModel elementsModel = filterElements.get(j);
                    if (elementsModel.getSelect()) {
                        counter++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return counter;
    }

}
