/*
 * Shows the refine panel of a product listing: chosen filters above the filter groups still
 * available, with a result count, a loader and apply and clear buttons. Groups and selections come
 * from FilterManager, and searches run through SearchManager2, whose answer arrives in onNamed and
 * redraws the list. Tapping an available group opens a FacetValuesDialog in the refine drawer with
 * this fragment as its callback; onComplete searches again with the current facets and onReset
 * reloads the groups. Clear restores the filter set passed in the "filters" argument.
 */
package com.jd.jdsports;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.d.a.callback.NamedCallback;
import com.shop.app.model.content.FacetSelection;
import com.shop.app.model.content.FilterGroup;
import com.shop.app.model.content.FilterManager;
import com.shop.app.model.content.SearchManager2;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.analytics.TimingTracker;
import com.jd.jdsports.callbacks.CompleteListener;
import com.jd.jdsports.callbacks.MarkerListener;
import com.jd.jdsports.callbacks.ResetListener;
import com.jd.jdsports.ui.adapters.CompositeAdapter;
import com.jd.jdsports.ui.adapters.FacetListAdapter;
import com.jd.jdsports.ui.adapters.SelectedFacetAdapter;
import com.jd.jdsports.ui.productListing.ProductListActivity;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.SnackbarManager;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RefineFragment extends DialogFragment implements NamedCallback, CompleteListener, ResetListener
{
	private CustomTextView summaryText;
	protected RelativeLayout loaderLayout;
	private View rootView;
	/**
	 * Filter groups shown in the available section; still null before the first load, and
	 * loadFacets treats null as meaning the panel has not been filled yet.
	 */
	private List<FilterGroup> facets;
	private ListView facetListView;
	private RelativeLayout listContainer;	
	private FacetListAdapter facetAdapter;
	private SelectedFacetAdapter chosenFacetAdapter;
	private MarkerListener filterDrawerListener;
	/**
	 * JSON object text from the "filters" argument, one key per facet; reloadWithFilters parses it
	 * to restore this starting filter set.
	 */
	private String filters;

	public static RefineFragment newInstance()
	{
		RefineFragment refineFragment = new RefineFragment();

		return refineFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        setHasOptionsMenu(true);        
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_refine, null);
		
		LinearLayout bottomBar = (LinearLayout)rootView.findViewById(R.id.refine_bottom_bar);
		bottomBar.setVisibility(View.VISIBLE);
		
		bindLoader();
		// Read before loadFacets so that a later clear can restore it; the fragment must be given
		// an arguments bundle before its view is created, as newInstance sets none.
		filters = (String) getArguments().get("filters");
		loadFacets();
		
		CustomButton applyButton = (CustomButton)rootView.findViewById(R.id.refine_list_apply_button);
		// Apply hands off to the host activity, which must be a ProductListActivity: it loads
		// products for the current filters and then closes the drawer.
		applyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((ProductListActivity)getActivity()).loadProducts();
				
				((ProductListActivity)getActivity()).closeRefineDrawer(true);
			}
		});
		
		
		CustomButton clearButton = (CustomButton)rootView.findViewById(R.id.refine_list_clear_button);
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The list is redrawn now from the manager's current state and again when onNamed
				// receives the result of the search started here.
				showLoader();
				reloadWithFilters();
				
				populateFacetList();
			}
		});
		
		return rootView;
	}

	private void loadFacets()
	{
		// Chosen facets and facets list
		facetListView = (ListView)rootView.findViewById(R.id.refine_list);
		listContainer = (RelativeLayout)rootView.findViewById(R.id.refine_list_container);
		summaryText = (CustomTextView)rootView.findViewById(R.id.refine_list_summary_results);

		// The first load takes the groups straight from FilterManager, leaving facets null when it
		// has none; later loads search again only when FilterManager reports a change, otherwise
		// they just redraw.
		if (facets == null)
		{
			if (FilterManager.getInstance().getGroups() == null || FilterManager.getInstance().getGroups().size() == 0)
			{
				
			}
			else
			{
				facets = FilterManager.getInstance().getGroups();
			}
			
			populateFacetList();
		}
		else if (FilterManager.getInstance().isChanged() == true) 
		{		
			showLoader();
			// No redraw here, as onNamed does it when the search answers; the changed flag is
			// cleared right after so the next load does not search again for the same change.
			SearchManager2.getInstance().search(RefineFragment.this, SearchManager2.getInstance().getSearchTerm(), SearchManager2.getInstance().getPathFilter(), SearchManager2.getInstance().getFacets());
			
			FilterManager.getInstance().setChanged(false);
			TimingTracker.getInstance().startTiming("Products", "refine_product_list", System.currentTimeMillis());

			AnalyticsTracker.getInstance().sendImpressions();
			AnalyticsTracker.getInstance().setFilters(SearchManager2.getInstance().getFacets());

		}
		else
		{
			populateFacetList();
		}
		
		AnalyticsTracker.getInstance().trackScreen("Refine");		
	}
	
	
	private void populateFacetList()
	{
		// Refresh facet list now changed
		if (facetAdapter != null) 
		{
			facetAdapter = null;
			facets = FilterManager.getInstance().getGroups();
		}

		facetAdapter = new FacetListAdapter(getActivity(), R.layout.facet_list_item, facets);
		
		
		// Chosen facet selections
		if (FilterManager.getInstance().getSelections() == null || FilterManager.getInstance().getSelections().size() == 0)
		{	
		}
		else
		{			
			chosenFacetAdapter = new SelectedFacetAdapter(getActivity(), R.layout.chosen_facet_list_item, this, FilterManager.getInstance().getSelections());	
		}
		
		
		// Create sections
		CompositeAdapter adapter = new CompositeAdapter(getActivity());

		if (chosenFacetAdapter == null || chosenFacetAdapter.getCount() == 0)
		{
		}
		else
		{
			// Selected filters
			adapter.addSection(getResources().getString(R.string.refine_selected_title), chosenFacetAdapter);
		}
		
		if (facetAdapter == null || facetAdapter.getCount() == 0)
		{
		}
		else
		{
			// Available filters
			adapter.addSection(getResources().getString(R.string.refine_available_title), facetAdapter);
		}
		
		CustomTextView emptyListText = (CustomTextView)rootView.findViewById(R.id.refine_list_empty);
		// With no available groups the empty message shows and the list keeps whatever adapter it
		// had before.
		if (facetAdapter.getCount() == 0)
		{
			emptyListText.setVisibility(View.VISIBLE);
		}
		else
		{
			facetListView.setAdapter(adapter);		
			emptyListText.setVisibility(View.GONE);
		}

		facetListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// chosenIsHidden is true when the chosen section has rows; taps on those rows do
				// nothing, and a tap below them is shifted into facets, so with 3 chosen rows
				// position 5 opens group 2.
				boolean chosenIsHidden = false;
				
				if (chosenFacetAdapter == null || chosenFacetAdapter.getCount() == 0)
				{
					
				}
				else
				{
					chosenIsHidden = true;
				}
				
				if (chosenIsHidden)
				{
					if (position < chosenFacetAdapter.getCount())
					{
					
					}
					else
					{
						// Skip past the selected facets
						int adjPosition = position - chosenFacetAdapter.getCount();
						
						 openFacetDrawer(adjPosition);
					}
				}
				else
				{
					openFacetDrawer(position);
				}
			}
		});
			
		// Uses the total from the most recent SearchManager2 search, giving text such as "42 items
		// found".
		summaryText.setText(SearchManager2.getInstance().getTotalFound() + " items found");
	}
	
	/**
	 * Passes the group index and its exclusive flag to a FacetValuesDialog added over the refine
	 * drawer and onto the back stack, so Back closes it; index must be valid in facets.
	 */
	private void openFacetDrawer(int index)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		
		if (facets.get(index).isExclusive() == true) 
		{
			bundle.putBoolean("exclusive", true);
		}
		else
		{
			bundle.putBoolean("exclusive", false);
		}

		FacetValuesDialog fv = FacetValuesDialog.newInstance();
		fv.setArguments(bundle);
		fv.setCallback(this);
		
		getActivity().getSupportFragmentManager().beginTransaction().add(R.id.refine_drawer, fv).addToBackStack("").commit();
	}
	


	/**
	 * Searches with the facets SearchManager2 already holds and starts the timing that onNamed
	 * ends.
	 */
	private void refreshResults() 
	{
		showLoader();

		SearchManager2.getInstance().search(this, SearchManager2.getInstance().getSearchTerm(), SearchManager2.getInstance().getPathFilter(), SearchManager2.getInstance().getFacets());
		
		TimingTracker.getInstance().startTiming("Products", "refine_product_list", System.currentTimeMillis());
		
		AnalyticsTracker.getInstance().sendImpressions();
		AnalyticsTracker.getInstance().setFilters(SearchManager2.getInstance().getFacets());
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Clear reloads the starting filters as the clear button does, but without an immediate
		// redraw; Done pops the back stack to return to the products.
		if (item.getItemId() == R.id.menu_clear)
		{
			// Reload data	
			showLoader();
			reloadWithFilters();
			
			return true;
		}
		else if (item.getItemId() == R.id.menu_done)
		{
			// Return to products
			getActivity().getSupportFragmentManager().popBackStack();

			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Timing always ends, but views are touched only while the fragment is added, since the answer
	 * can arrive after it is removed. On success FilterManager.load runs before the redraw so
	 * populateFacetList reads the new groups and selections; on failure a snackbar shows and the
	 * list is left alone.
	 */
	@Override
	public void onNamed(String name, boolean success, String resultCode)
	{
		TimingTracker.getInstance().endTiming("Products", "refine_product_list", System.currentTimeMillis());
		
		if (isAdded()) 
		{	
			hideLoader();
			
			if (success) 
			{	
				FilterManager.load();
				populateFacetList();
			}
			else 
			{
			    String productMessage = getActivity().getResources().getString(R.string.dialog_product_refine_error_message);		    	
			    SnackbarManager.getInstance().showMessage(getActivity(), productMessage, rootView, false, 0);
			}
		}
	}

	@Override
	public void onComplete() 
	{
		refreshResults();
	}
	
	@Override
	public void onReset() 
	{
		// Runs loadFacets again, which searches only when FilterManager has been marked changed.
		loadFacets();
	}
	
	/**
	 * Drops every current selection, then searches with the selections parsed from the starting
	 * filters, or with null when no filters argument was given; analytics gets the same list.
	 */
	private void reloadWithFilters() 
	{
		// This local list shadows the filters field, which holds the JSON text.
		List<FacetSelection> filters = null;
		
		FilterManager.getInstance().clearSelections();
		
		if (this.filters != null)
		{
			// Parse back into facet selection
			JSONObject filterObject = null;
			
			try
			{
				filterObject = new JSONObject(this.filters);
			}
			catch (JSONException e)
			{
				DeviceUtil.logException(e);
			}
			filters = parseFilters(filterObject);
		} 
		
		SearchManager2.getInstance().search(RefineFragment.this, SearchManager2.getInstance().getSearchTerm(), SearchManager2.getInstance().getPathFilter(), filters);

		TimingTracker.getInstance().startTiming("Products", "refine_product_list", System.currentTimeMillis());
		
		AnalyticsTracker.getInstance().sendImpressions();
		AnalyticsTracker.getInstance().setFilters(filters);
	}
	
	/**
	 * Makes one FacetSelection per JSON key from the key and its string value, with null for the
	 * other two fields: {"colour":"Red"} gives one selection for colour with value Red. A
	 * JSONException ends the loop and returns what was gathered so far.
	 */
	private List<FacetSelection> parseFilters(JSONObject filters)
	{
		List<FacetSelection> selections = new ArrayList<FacetSelection>();
		
		Iterator<String> iterator = filters.keys();

		try 
		{
			while (iterator.hasNext())
			{
				String key = iterator.next();
				String selection = filters.getString(key);


		
				FacetSelection facet = new FacetSelection(null, key, null, selection);
				selections.add(facet);
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return selections;
	}
	
	public void setFilterDrawerListener(MarkerListener listener)
	{
		this.filterDrawerListener = listener; 
	}
	
    /**
     * Must run after rootView is inflated and before showLoader or hideLoader, which use
     * loaderLayout without a null check.
     */
    public void bindLoader()
    {
    	loaderLayout = (RelativeLayout) rootView.findViewById(R.id.refine_list_loader);
    }
    
    public void showLoader()
    {
    	loaderLayout.setVisibility(View.VISIBLE);
    }
    
    public void hideLoader()
    {
    	loaderLayout.setVisibility(View.GONE);
    	loaderLayout.invalidate();
    }
}
