/*
 * Shows the casting events for the configured country as a list and, when opened to update an
 * entry form, passes the tapped event to the entry form fragment before going back. onAttach
 * requires the host activity to be a ScreenChangeListener. onCreateView reads the arguments
 * bundle, inflates the layout, binds the list and then reports an Empty screen state. bindViews
 * fetches the events array once, and the click listener indexes that same array by list position,
 * so the list rows and the lookup stay in step. Each tap shows a loader and pops this fragment off
 * the back stack.
 */
package com.jd.jdsports.castingentry;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.d.a.feed.CampaignManager;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.facebook.adapters.CastingEventsAdapter;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.womens.R;

import org.json.JSONArray;

import java.util.Locale;

public class CastingEventsFragment extends Fragment {

    /**
     * Holds the most recently created fragment; onCreate overwrites it each time one is created.
     */
    private static CastingEventsFragment instance;

    // Screen change listener callback
    private ScreenChangeListener listener;

    protected View rootView;

    protected CustomTextView headingTextView;
    protected ListView listView;

    private FragmentActivity activity;
    private FragmentManager fragmentManager;

    private CastingEventsAdapter adapter;
    /**
     * Copied from the arguments flag; when false, a tap only closes the list and applies nothing.
     */
    private boolean updatingEntryForm;
    /**
     * The same array is handed to the adapter, so a list position maps directly to its JSON object
     * here.
     */
    private JSONArray events;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented the callback. If not, the app throws an exception
        try {
            listener = (ScreenChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        fragmentManager = activity.getSupportFragmentManager();

        Bundle args = getArguments();
        // getArguments must return a bundle here, so callers have to supply one; a missing key
        // reads as false.
        updatingEntryForm = args.getBoolean("currentlyUpdatingEntryFormCastingEvent");

        rootView = inflater.inflate(R.layout.fragment_face_jd_casting_events_selector, container, false);

        // Bind views
        bindViews(rootView);

        listener.onScreenChanged(MainActivity.ScreenState.Empty);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setHasOptionsMenu(true);
    }

    private void bindViews(View view) {
        headingTextView = (CustomTextView) view.findViewById(R.id.face_jd_casting_events_heading_casting_events);

        listView = (ListView) view.findViewById(R.id.face_jd_casting_events_list);
        // A zero cache colour hint makes the list draw on a transparent background while
        // scrolling.
        listView.setCacheColorHint(0);

        // The country code is lowercased with Locale.ROOT so the result does not depend on the
        // device locale, e.g. "GB" becomes "gb".
        events = CampaignManager.getInstance().getNewEntryLocations(FasciaConfig.getInstance().getCountry2().toLowerCase(Locale.ROOT));
        adapter = new CastingEventsAdapter(getActivity(), R.layout.face_jd_casting_events_list_item, events);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);

        MainActivity.getInstance().hideLoader();
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            MainActivity.getInstance().showLoader(R.string.loader_updating);
            if (updatingEntryForm) {
                FaceJdEntryFormFragment fragment = FaceJdEntryFormFragment.getInstance();
                // getInstance can return null when no entry form fragment exists; the event is
                // then dropped, but the list still closes.
                if (fragment != null) {
                    try {
                        // Lookup or apply failures are only printed, so the back navigation below
                        // still happens.
                        fragment.applyCastingEvent(events.getJSONObject(position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Runs on every tap, whether or not an event was applied, and returns to the previous
            // screen synchronously.
            fragmentManager.popBackStackImmediate();
        }
    };
}
