/*
 * Lets the user pick values of one FilterManager group, chosen by the "index" argument, in
 * single-choice mode when the "exclusive" argument is true and multi-choice otherwise. Taps flip
 * the selected flag on the shared FilterValue objects directly and redraw the adapter. The
 * selection is kept only when Done, either the button or the menu item, calls applyChanges;
 * leaving any other way resets all groups in onDestroy. Both arguments must be set before the view
 * is created, and setCallback must be called before the Done button is tapped.
 */
package com.jd.jdsports;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.shop.app.model.content.FilterGroup;
import com.shop.app.model.content.FilterManager;
import com.shop.app.model.content.FilterValue;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.ResetListener;
import com.jd.jdsports.ui.adapters.FacetValueAdapter;
import com.jd.jdsports.womens.R;

import java.util.List;

/*
 * FacetValuesDialog lists the values of one filter group, with 'checkbox' style or
 * radio button style for single-choice selection.
 * Includes 'Done' and 'Clear all' buttons 
 * 
 */

public class FacetValuesDialog extends DialogFragment {

    private FilterGroup facet;
    /**
     * Position of the group in FilterManager, read from the "index" argument.
     */
    private int facetIndex = 0;
    private List<FilterValue> facetValues;

    private FacetValueAdapter adapter;

    /**
     * True for single-choice groups; it decides both the list choice mode and the click handling.
     */
    private boolean exclusive = false;
    private boolean viewReady;
    static FacetValuesDialog newInstance() {
        return new FacetValuesDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_facet_values, container, false);


        Button applybutton = (Button) root.findViewById(R.id.facet_value_list_apply_button);
        applybutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                commitSelection();
                // The button path also notifies the callback, which has no null check; the menu
                // Done path does not notify it.
                FacetValuesDialog.this.callback.onReset();
                FacetValuesDialog.this.getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        
        Button clearbutton = (Button) root.findViewById(R.id.facet_value_list_clear_button);
        clearbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
            }
        });

        LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.facet_value_bottom_bar);
        linearLayout.setVisibility(View.VISIBLE);

        TextView subtitle =(TextView) root.findViewById(R.id.subtitle);

        ListView facetListView = (ListView) root.findViewById(R.id.facet_value_list);

        // Unboxing the casted argument throws NullPointerException if "exclusive" or "index" was
        // never put in the arguments.
        exclusive =  (Boolean)getArguments().get("exclusive");
        if (exclusive) {
            // Keeps row children from taking focus, so taps reach the list's item click listener.
            facetListView.setItemsCanFocus(false);
            facetListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        else {          
            facetListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        }        
        facetIndex = (Integer)getArguments().get("index");
        facet = FilterManager.getInstance().getGroup(facetIndex);
        subtitle.setText(facet.getDisplayName());
        facetValues = facet.getValues();
        adapter = new FacetValueAdapter(getActivity(),facetValues,exclusive);
        facetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position indexes facetValues, the same list the adapter displays.
                final FilterValue clickedFilter = facetValues.get(position);         


                if (exclusive) {

                    // Single choice: tapping a new value selects it and deselects the previous
                    // one, while tapping the current selection clears it. For example, with A
                    // selected, tapping B sets B selected, A unselected and selectedFacet to B.
                    if (!clickedFilter.equals(adapter.selectedFacet)) {
                    clickedFilter.setSelected(true);

                    if (adapter.selectedFacet != null)
                        adapter.selectedFacet.setSelected(false);

                    adapter.selectedFacet = clickedFilter;
                    adapter.notifyDataSetChanged();
                    }
                    else {
                        clickedFilter.setSelected(false);
                        adapter.notifyDataSetChanged();
                    }

                }
                else {
                    // Multi-choice simply toggles the tapped value; other values are untouched.
                    if (clickedFilter.isSelected()) {
                        clickedFilter.setSelected(false);
                    }
                    else {
                        clickedFilter.setSelected(true);
                    }

                    adapter.notifyDataSetChanged();

                }

            }
        });
        facetListView.setAdapter(adapter);  
        // Marks that a selection is open and not yet applied, so onDestroy knows to discard it.
        viewReady = true;
        AnalyticsTracker.getInstance().trackScreen("Refine values");
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Leaving without Done resets the groups, discarding unapplied selections. A pause while
        // the values are still shown keeps them. commitSelection clears viewReady so applied
        // changes are kept.
        if (viewReady)
            FilterManager.getInstance().resetGroups();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        int itemId = item.getItemId();
        // Done from the menu commits and closes but, unlike the button, does not call onReset.
        if (itemId == R.id.menu_done) {

            commitSelection();
            getActivity().getSupportFragmentManager().popBackStack();
            result = true;

        } else if (itemId == R.id.menu_clear) {

            // Clear only deselects this group and keeps the dialog open; nothing is applied until
            // Done.
            clearSelection();
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;

    }

    private void commitSelection() {

        // applyChanges must run before the dialog is popped, or the unapplied selections are lost
        // when onDestroy resets the groups.
        FilterManager.getInstance().applyChanges();
        viewReady = false;
    }
    private void clearSelection() {
        // Only this group's values are deselected; the adapter is notified so rows redraw
        // unchecked.
        FilterManager.getInstance().deselectAll(facet);        
        adapter.notifyDataSetChanged();

    }

    /**
     * Stays null until setCallback is called.
     */
    private ResetListener callback;
    public void setCallback(ResetListener callback) {
        this.callback = callback;
    }
}
