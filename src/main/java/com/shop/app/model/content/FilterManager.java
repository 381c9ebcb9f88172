/*
 * Holds the filter groups for the current search as two parallel lists built from the same facet
 * array. originalGroups tracks what has been applied, and groups is the working copy the user
 * edits. applyChanges compares the two pairwise by index, copies each difference into
 * originalGroups and sends the matching facet add or remove to SearchManager2. Both lists are
 * static and reached through the single instance that getInstance creates and fills. release drops
 * the lists and clears the facets, so the next getInstance builds everything again.
 */
package com.shop.app.model.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterManager {
    /**
     * Must stay aligned with groups by index, group by group and value by value, for applyChanges
     * to pair the right entries.
     */
    private static List<FilterGroup> originalGroups;
    private static List<FilterGroup> groups;

    private static FilterManager instance = null;

    private boolean changed = false;

    protected FilterManager(){

    }

    /**
     * The first call creates the instance and loads groups from SearchManager2's current facet
     * array. Later calls return the same instance without reloading, so only load reads the facets
     * again.
     */
    public static FilterManager getInstance(){
        if (instance == null){
            instance = new FilterManager();
            initialize();
        }
        return instance;
    }

    public static void initialize(){
        originalGroups = new ArrayList<>();
        groups = new ArrayList<>();

        load();
    }

    public void release(){
        instance = null;

        originalGroups = null;
        groups = null;

        SearchManager2.getInstance().clearFacets();
    }

    /**
     * Requires initialize to have created both lists first. The array is parsed twice so the two
     * lists hold separate objects for the same groups. A null array leaves both lists empty, and
     * an element that fails to parse is skipped in both, which keeps them aligned.
     */
    public static void load(){
        originalGroups.clear();
        groups.clear();

        JSONArray array = SearchManager2.getInstance().getFacetArray();
        if (array != null){
            for (int i = 0; i < array.length(); i++){
                try {
                    JSONObject json = array.getJSONObject(i);
                    FilterGroup group = new FilterGroup(json);
                    originalGroups.add(group);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (array != null){
            for (int i = 0; i < array.length(); i++){
                try {
                    JSONObject json = array.getJSONObject(i);
                    FilterGroup group = new FilterGroup(json);
                    groups.add(group);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public FilterGroup getGroup(int index){
        return groups.get(index);
    }

    public List<FilterGroup> getGroups(){
        return groups;
    }

    public List<FacetSelection> getSelections(){
        return SearchManager2.getInstance().getFacets();
    }

    public void clearSelections(){
        SearchManager2.getInstance().clearFacets();
    }

    /**
     * Discards the working edits by rebuilding groups from clones of originalGroups, each made by
     * parsing its stored JSON again.
     */
    public void resetGroups(){
        groups = new ArrayList<>();
        for (FilterGroup group : originalGroups){
            FilterGroup copy = (FilterGroup) group.clone();
            groups.add(copy);
        }
    }

    /**
     * Clears the selected flag on every value of the given group only. Nothing reaches
     * SearchManager2 until applyChanges runs.
     */
    public void deselectAll(FilterGroup group){
        for (FilterValue value : group.getValues()){
            value.setSelected(false);
        }
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }

    private static boolean hasSelection(List<FilterValue> values){
        for (FilterValue value : values){
            if (value.isSelected()){
                return true;
            }
        }
        return false;
    }

    /**
     * Assumes both lists have the same size and order per group and per value. changed ends true
     * if at least one value differed. Example: in a non-exclusive group, if value 2 is selected in
     * groups but not in originalGroups, it is marked selected and added with addFacet. In an
     * exclusive group, the same case calls replaceFacet instead.
     */
    public void applyChanges(){
        changed = false;
        for (int i = 0; i < originalGroups.size(); i++){
            FilterGroup filter = originalGroups.get(i);
            FilterGroup target = groups.get(i);

            List<FilterValue> filterValues = filter.getValues();
            List<FilterValue> targetValues = target.getValues();

            for (int j = 0; j < filterValues.size(); j++){
                FilterValue filterValue = filterValues.get(j);
                FilterValue targetValue = targetValues.get(j);

                // Only values whose state differs between the two lists are touched, and matching
                // states cause no facet call.
                if (targetValue.isSelected() && !filterValue.isSelected()){
                    filterValue.setSelected(true);
                    changed = true;

                    FacetSelection facet = new FacetSelection(filter.getDisplayName(), filter.getKey(), filterValue.getDisplayName(), filterValue.getValue());
                    if (filter.isExclusive()){
                        SearchManager2.getInstance().replaceFacet(facet);
                    }
                    else{
                        SearchManager2.getInstance().addFacet(facet);
                        String eventName = ("FILTER" + filter.getDisplayName() + ":" + filterValue.getDisplayName());
                    }
                }
                else if (!targetValue.isSelected() && filterValue.isSelected()){
                    filterValue.setSelected(false);
                    changed = true;

                    FacetSelection facet = new FacetSelection(filter.getDisplayName(), filter.getKey(), filterValue.getDisplayName(), filterValue.getValue());
                    // For an exclusive group, the facet is removed by name only when the working
                    // group has no selected value left. Otherwise it stays for the remaining
                    // selection.
                    if (filter.isExclusive()){
                        if (!hasSelection(targetValues)){
                            SearchManager2.getInstance().removeFacetByName(facet);
                        }
                    }
                    else{
                        SearchManager2.getInstance().removeFacetValue(facet);
                    }
                }
            }
        }
    }
}
