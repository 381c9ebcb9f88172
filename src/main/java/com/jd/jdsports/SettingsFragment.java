/*
 * Shows the settings screen as a list that opens the open-source licence screen or, when the
 * configuration lists more than one store, a store country selector, each replacing the main
 * content frame on the back stack. The host activity must implement ScreenChangeListener; onAttach
 * checks this and onCreateView uses it to report an empty screen state, then clears the titles and
 * records the screen view.
 */
package com.jd.jdsports;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.ui.adapters.SettingsListAdapter;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment
{
	private ScreenChangeListener listener;
	private SettingsListAdapter settingsAdapter;
	private FragmentManager fragmentManager;
	
	@Override
    public void onAttach(Context context)
	{	
		super.onAttach(context);	
        try 
        {
            // Casting here makes a wrong host fail at attach time, with a message naming the
            // activity, rather than later when the listener is called.
            listener = (ScreenChangeListener) getActivity();
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentUpdatedListener");
        }
    }
	
	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		
		fragmentManager = getActivity().getSupportFragmentManager();

		// Setup views
		ListView settingsList = (ListView) rootView.findViewById(R.id.settings_list);

		// Load and bind data
		List<String> listItems = new ArrayList<String>();
		
		listItems.add(getResources().getString(R.string.nav_open_source));
		
		// With a single store the list has only the licence row.
		if (FasciaConfig.getInstance().getStores().length() > 1) 
		{
			listItems.add(getResources().getString(R.string.settings_country));
		}
		
		settingsAdapter = new SettingsListAdapter(getActivity(), R.layout.settings_list_item, listItems);

		// Attach list click listeners
		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Positions follow the order rows were added: 0 is always the licence row and 1
				// exists only when the country row was added.
				switch (position) 
				{
					case 0:
					{
						LicenseFragment licenseFragment = new LicenseFragment();
						fragmentManager.beginTransaction().replace(R.id.content_frame, licenseFragment).addToBackStack(null).commit();
						break;						
					}
					case 1:
					{
						StoreCountrySelectorFragment storeCountrySelector = new StoreCountrySelectorFragment();
						fragmentManager.beginTransaction().replace(R.id.content_frame, storeCountrySelector).addToBackStack(null).commit();
						break;
					}
				}
			}
		});
		
		settingsList.setAdapter(settingsAdapter);
		
		// Fire callback
		listener.onScreenChanged(MainActivity.ScreenState.Empty);
		
		MainActivity.getInstance().setTitles(null, null);
		
		AnalyticsTracker.getInstance().trackScreen("Settings");
		
		return rootView;
	}
}
