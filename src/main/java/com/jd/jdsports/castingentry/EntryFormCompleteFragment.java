/*
 * Shows the final step after an entry form is done: a heading with a step prefix, the current feed
 * item's first thumbnail and its name, and two buttons. onAttach requires the host to be a
 * ScreenChangeListener. onCreateView inflates the layout, binds the views and then reports an
 * Empty screen state. The profile is taken from FeedManager's current item at bind time, so that
 * item must be set before this fragment is shown. Both buttons clear the whole back stack and
 * place a new FaceHomeFragment in content_frame; only the view-profile button asks it to show the
 * profile on load.
 */
package com.jd.jdsports.castingentry;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.d.a.feed.CampaignManager;
import com.d.a.feed.Entry;
import com.d.a.feed.FeedManager;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.womens.R;

public class EntryFormCompleteFragment extends Fragment {

    /**
     * Holds the most recently created fragment; onCreate overwrites it each time one is created.
     */
    private static EntryFormCompleteFragment instance;

    protected View rootView;

    protected CustomTextView headingTextView;
    protected ImageView detailsImage;
    protected CustomButton viewProfileButton;
    protected CustomButton doneButton;

    private FragmentActivity activity;
    private FragmentManager fragmentManager;

    private ScreenChangeListener listener;
    /**
     * Read from FeedManager in bindViews and used there without a null check for the name, so it
     * must be set by then.
     */
    private Entry profile;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented the callback. If not, the app throws an exception
        try {
            listener = (ScreenChangeListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        fragmentManager = activity.getSupportFragmentManager();

        rootView = inflater.inflate(R.layout.fragment_face_jd_entry_form_complete, container, false);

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
        headingTextView = (CustomTextView) view.findViewById(R.id.face_jd_entry_form_complete_heading_create_profile);
        // The step count grows by one when CampaignManager reports isCreateOgActionEnabled, giving
        // e.g. "STEP 5 OF 5: " followed by the localized heading text.
        String headerPrefix = "STEP 4 OF 4:";
        if (CampaignManager.getInstance().isCreateOgActionEnabled()) {
            headerPrefix = "STEP 5 OF 5:";
        }
        headingTextView.setText(headerPrefix + " " + getResources().getString(R.string.face_jd_entry_form_complete_heading_create_profile_text));

        detailsImage = (ImageView) view.findViewById(R.id.face_jd_entry_form_complete_details_image);

        viewProfileButton = (CustomButton) view.findViewById(R.id.face_jd_entry_form_complete_view_profile_button);
        viewProfileButton.setOnClickListener(viewProfileClickListener);

        doneButton = (CustomButton) view.findViewById(R.id.face_jd_entry_form_complete_done_button);
        doneButton.setOnClickListener(doneClickListener);

        // Load image
        profile = FeedManager.getInstance().getCurrentItem();
        // A missing or empty images array, or a missing thumbnailImageURL key, throws inside this
        // try and only leaves the image unset; the name below is still shown.
        try {
            // Load the profile image
            ImageLoader.loadImage(getActivity(),
                    profile.getImages().getJSONObject(0).getString("thumbnailImageURL"),
                    detailsImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Name
        CustomTextView profileName = (CustomTextView) view.findViewById(R.id.face_jd_entry_form_complete_name);
        profileName.setText(profile.getName());

        MainActivity.getInstance().hideLoader();
    }

    View.OnClickListener viewProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack
            // entry, so pressing back from the new home screen does not lead back through the
            // entry screens.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FaceHomeFragment homeFrag = new FaceHomeFragment();
            // Tells the new home fragment to open the profile once it loads; the done button
            // leaves this unset.
            homeFrag.setShowProfileOnLoad(true);
            // The pop above is queued first and runs before this replace, so the new home screen
            // ends up as the only back stack entry.
            fragmentManager.beginTransaction().replace(R.id.content_frame, homeFrag).addToBackStack(null).commit();
        }
    };

    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The same reset as the view-profile button, but without the show-profile flag.
            fragmentManager.beginTransaction().replace(R.id.content_frame, new FaceHomeFragment()).addToBackStack(null).commit();
        }
    };
}
