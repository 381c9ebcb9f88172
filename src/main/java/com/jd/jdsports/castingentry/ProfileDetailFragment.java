/*
 * Shows one casting entry (name, age, casting event, image gallery, description, social and video
 * links) and lets the viewer delete their own entry, like someone else's, share it, or open its
 * links. The entry must be supplied through setEntry or showOtherProfile before the view is built,
 * because bindViews reads it at once and refreshDetails rereads it on every resume. A like runs as
 * a chain of callbacks: the click sets awaitingLike and opens a Facebook session, onUserCompleted
 * stores the viewer as the feed manager's current item and fetches the entry, onProfilesLoaded
 * clears the flag and adds the vote, onEntryAdded fetches again, and the final onProfilesLoaded
 * opens the vote-share screen or refreshes. A delete is confirmed in a dialog and finishes in
 * onVoteSubmitted, which clears the back stack and opens the home screen. Each callback checks
 * isAdded before touching the UI.
 */
package com.jd.jdsports.castingentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.app.sdk.error.ApiResult;
import com.app.sdk.campaign.callback.CampaignCallback;
import com.app.sdk.campaign.callback.ProfileCallback;
import com.d.a.feed.CampaignManager;
import com.d.a.feed.Entry;
import com.d.a.feed.FeedManager;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.WebViewFragment;
import com.jd.jdsports.callbacks.ResultCallback;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.facebook.callbacks.FacebookCallback;
import com.jd.jdsports.facebook.helpers.FacebookHelper;
import com.jd.jdsports.util.CirclePageIndicator;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.ImageViewPager;
import com.jd.jdsports.util.image.ImageSlidePagerAdapter;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the campaign, profile, Facebook and result callback interfaces so the managers can
 * report straight back to this fragment; several of the required methods are left empty because
 * this screen has no use for those results.
 */
public class ProfileDetailFragment extends Fragment implements AdapterView.OnItemSelectedListener, CampaignCallback, ProfileCallback, FacebookCallback, ResultCallback {

    /**
     * Overwritten in onCreate, so it holds the most recently created fragment and stays null until
     * one is created.
     */
    private static ProfileDetailFragment instance;

    /**
     * Assigned in onAttach and used in onCreateView to tell the host activity that the screen
     * changed.
     */
    private ScreenChangeListener activityListener;
    private FragmentActivity activity;
    /**
     * Set in onCreateView before bindViews runs, because the error path in bindViews pops the back
     * stack through it.
     */
    private FragmentManager fragmentManager;

    /**
     * Must be non-null by the time onCreateView runs; if it is null, the first read in bindViews
     * throws, the catch there closes the screen and an alert is shown.
     */
    private Entry profile;

    /**
     * Decides whether the action button deletes the entry (true) or likes it (false).
     */
    private boolean ownProfile = false;
    /**
     * Marks a like that is in progress, so that onUserCompleted and onProfilesLoaded know the
     * results they receive belong to that like.
     */
    private boolean awaitingLike = false;
    private boolean refreshPending = false;

    /**
     * Returns the most recently created instance of the fragment
     *
     * @return the current instance of the fragment
     */
    public static ProfileDetailFragment getInstance() {
        // Returns null until some instance has gone through onCreate.
        return instance;
    }

    /**
     * Public access method to provide data required to view details of current users profile.
     */
    public void setEntry(Entry currentProfile) {
        this.profile = currentProfile;
        // Switches the action button to delete mode; onEntriesLoaded also calls this when the
        // viewer's own entry turns out to be the one on show.
        ownProfile = true;
    }

    /**
     * Public access method to provide data required to view details of another users profile.
     */
    public void showOtherProfile(Entry voteItemProfile) {
        this.profile = voteItemProfile;
        // Also called from onProfilesLoaded with freshly fetched data, which always puts the
        // screen back into like mode.
        ownProfile = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast fails at attach time if the host activity does not implement
            // ScreenChangeListener, and the failure is rethrown with a message instead of
            // surfacing later in onCreateView.
            activityListener = (ScreenChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, including the first one right after onCreateView, so values set in
        // bindViews are written a second time and the action button gets its label here.
        super.onResume();
        // refresh the page
        refreshDetails();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callbacks handed to the managers are given the fragment that makes the request, so each
        // result returns to that fragment.
        instance = this;
        // Without this, the options menu would not route selections to onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        // Must come before bindViews, because a failure while binding pops the back stack through
        // this manager.
        fragmentManager = activity.getSupportFragmentManager();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_face_jd_profile_detail, container, false);
        bindViews(rootView);

        // let the main activity know the new fragment has been added
        activityListener.onScreenChanged(MainActivity.ScreenState.Empty);

        return rootView;
    }

    /**
     * bind the elements to the view ready to use
     */
    private void bindViews(View rootView) {

        // Any exception while binding closes the screen and shows one generic alert. Causes
        // include a null profile field, a campaign without a "name" key, an image without
        // "resizedImageURL", or an empty video array.
        try {
            // summary
            summaryHeader = (LinearLayout) rootView.findViewById(R.id.face_jd_profile_details_summary_header);

            nameText = (CustomTextView) rootView.findViewById(R.id.face_jd_profile_details_summary_name);
            // When no display name is set, the fallback is forename and surname in upper case; for
            // example, name "" with forename "Ann" and surname "Lee" gives "ANN LEE".
            if (profile.getName() != null && profile.getName().length() > 0) {
                nameText.setText(profile.getName().toUpperCase());
            }
            else {
                nameText.setText(profile.getForename().toUpperCase() + " " + profile.getSurname().toUpperCase());
            }

            ageText = (CustomTextView) rootView.findViewById(R.id.face_jd_profile_details_summary_age);
            // The age is concatenated as is; an age of 21 gives "AGED: 21".
            String ageTextValue = "AGED: " + profile.getAge();
            ageText.setText(ageTextValue);

            eventText = (CustomTextView) rootView.findViewById(R.id.face_jd_profile_details_summary_event);
            JSONObject campaign = profile.getCampaign();
            if (campaign != null) {
                // getString throws JSONException if the campaign has no "name" key, and that
                // aborts the rest of the binding.
                String eventTextValue = "CASTING EVENT: " + campaign.getString("name").toUpperCase();
                eventText.setText(eventTextValue);
            }

            // collect the resized image URLs of the profile
            List<String> imageUrls = new ArrayList<String>();
            // Every image object has to carry "resizedImageURL"; a single one without it ends the
            // loop with an exception, and the catch below handles it.
            for (int b = 0; b < profile.getImages().length(); b++) {
                imageUrls.add(profile.getImages().getJSONObject(b).getString("resizedImageURL"));
            }

            // Setup profile image preview gallery
            RelativeLayout imageGalleryContainerLayout = (RelativeLayout) rootView.findViewById(R.id.face_jd_profile_details_profile_image_gallery_container);

            ImageViewPager galleryImagePager = (ImageViewPager) rootView.findViewById(R.id.profile_image_gallery_pager);
            // The adapter gets this fragment and the collected URL list; an empty list gives an
            // empty pager.
            galleryImagePager.setAdapter(new ImageSlidePagerAdapter(getActivity(), this, imageUrls, null, null, 1, true, 0, ""));

            // Page dots are only added for two or more images, so a single photo is shown without
            // an indicator.
            if (imageUrls.size() > 1) {
                CirclePageIndicator galleryIndicator = new CirclePageIndicator(getActivity());
                galleryIndicator.setViewPager(galleryImagePager);
                RelativeLayout.LayoutParams indicatorLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                indicatorLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Converts 1 dp to pixels, truncating: a density of 2.0 gives 2 px and a density
                // of 1.5 gives 1 px.
                int paddingPx = (int) (1 * metrics.density);

                galleryIndicator.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

                // Added with ALIGN_PARENT_BOTTOM so the dots sit over the bottom edge of the
                // gallery container.
                imageGalleryContainerLayout.addView(galleryIndicator, indicatorLayout);
            }

            votedTick = (ImageView) rootView.findViewById(R.id.face_jd_profile_details_profile_image_voted_tick);
            // Starts hidden; nothing in this class makes it visible again.
            votedTick.setVisibility(View.GONE);

            editButton = (CustomButton) rootView.findViewById(R.id.face_jd_profile_details_edit_button);
            editButton.setOnClickListener(editClickListener);

            likesButton = (CustomButton) rootView.findViewById(R.id.face_jd_profile_details_likes_button);
            // Uses the singular form only for exactly one vote: 1 gives "1 LIKE", while 0 gives "0
            // LIKES" and 5 gives "5 LIKES".
            if (profile.getVoteCount() == 1) {
                likesButton.setText(profile.getVoteCount() + " LIKE");
            }
            else {
                likesButton.setText(profile.getVoteCount() + " LIKES");
            }

            shareButton = (CustomButton) rootView.findViewById(R.id.face_jd_profile_details_share_button);
            shareButton.setOnClickListener(shareClickListener);

            // Profile description
            descriptionText = (CustomTextView) rootView.findViewById(R.id.face_jd_profile_details_profile_description);
            if (profile.getDescription() != null && profile.getDescription().length() > 0) {
                descriptionText.setText(profile.getDescription());
            }
            else {
                descriptionText.setVisibility(View.GONE);
            }

            // Social network links
            socialHeader = (LinearLayout) rootView.findViewById(R.id.face_jd_profile_details_social_heading_container);

            facebookHeader = (RelativeLayout) rootView.findViewById(R.id.face_jd_profile_details_facebook_header);
            facebookHeader.setOnClickListener(facebookClickListener);

            facebookHeaderText = (CustomTextView) rootView.findViewById(R.id.face_jd_profile_details_facebook_header_text);
            if (profile.getFacebookName() != null && profile.getFacebookName().length() > 0) {
                // When the campaign supplies non-empty header text, it replaces the user's
                // Facebook name; the row is still shown only if the profile has a Facebook name at
                // all.
                if (CampaignManager.getInstance().getFacebookHeaderText() != null && CampaignManager.getInstance().getFacebookHeaderText().length() > 0) {
                    facebookHeaderText.setText(CampaignManager.getInstance().getFacebookHeaderText());
                }
                else {
                    facebookHeaderText.setText(profile.getFacebookName());
                }
            }
            else {
                facebookHeader.setVisibility(View.GONE);
            }

            twitterHeader = (RelativeLayout) rootView.findViewById(R.id.face_jd_profile_details_twitter_header);
            twitterHeader.setOnClickListener(twitterClickListener);

            twitterHeaderText = (CustomTextView) rootView.findViewById(R.id.face_jd_profile_details_twitter_header_text);
            if (profile.getTwitterName() != null && profile.getTwitterName().length() > 0) {
                twitterHeaderText.setText(profile.getTwitterName());
            }
            else {
                twitterHeader.setVisibility(View.GONE);
            }

            instagramHeader = (RelativeLayout) rootView.findViewById(R.id.face_jd_profile_details_instagram_header);
            instagramHeader.setOnClickListener(instagramClickListener);

            instagramHeaderText = (CustomTextView) rootView.findViewById(R.id.face_jd_profile_details_instagram_header_text);
            if (profile.getInstagramName() != null && profile.getInstagramName().length() > 0) {
                instagramHeaderText.setText(profile.getInstagramName());
            }
            else {
                instagramHeader.setVisibility(View.GONE);
            }

            tumblrHeader = (RelativeLayout) rootView.findViewById(R.id.face_jd_profile_details_tumblr_header);
            tumblrHeader.setOnClickListener(tumblrClickListener);

            tumblrHeaderText = (CustomTextView) rootView.findViewById(R.id.face_jd_profile_details_tumblr_header_text);
            if (profile.getTumblrName() != null && profile.getTumblrName().length() > 0) {
                tumblrHeaderText.setText(profile.getTumblrName());
            }
            else {
                tumblrHeader.setVisibility(View.GONE);
            }

            blogHeader = (RelativeLayout) rootView.findViewById(R.id.face_jd_profile_details_blog_header);
            blogHeader.setOnClickListener(blogClickListener);

            blogHeaderText = (CustomTextView) rootView.findViewById(R.id.face_jd_profile_details_blog_header_text);
            if (profile.getBlogUrl() != null && profile.getBlogUrl().length() > 0) {
                blogHeaderText.setText(profile.getBlogUrl());
            }
            else {
                blogHeader.setVisibility(View.GONE);
            }

            // Video
            videoHeader = (RelativeLayout) rootView.findViewById(R.id.face_jd_profile_details_video_header);
            videoHeader.setOnClickListener(videoClickListener);
            if (profile.getVideos() != null) {
                // Only the first video is checked; an empty array makes getString(0) throw, and
                // the catch then handles the whole binding.
                String videoLabel = profile.getVideos().getString(0);
                if (videoLabel == null || videoLabel.length() <= 0) {
                    videoHeader.setVisibility(View.GONE);
                }
            }
            else {
                videoHeader.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            // Any error aborts the whole binding: the screen leaves, the loader is hidden, and one
            // generic alert is shown.
            ex.printStackTrace();
            fragmentManager.popBackStack();
            MainActivity.getInstance().hideLoader();
            MainActivity.getInstance().showAlert("ERROR", "Error Loading details.");
        }
    }

    /**
     * View references are assigned in bindViews and reused by refreshDetails, so refreshDetails
     * relies on bindViews having already run.
     */
    protected CustomTextView nameText;
    protected CustomTextView ageText;
    protected CustomTextView eventText;

    protected ImageView votedTick;
    protected CustomButton editButton;
    protected CustomButton likesButton;
    protected CustomButton shareButton;

    protected CustomTextView descriptionText;

    protected LinearLayout socialHeader;
    protected RelativeLayout twitterHeader;
    protected CustomTextView twitterHeaderText;
    protected RelativeLayout instagramHeader;
    protected CustomTextView instagramHeaderText;
    protected RelativeLayout tumblrHeader;
    protected CustomTextView tumblrHeaderText;
    protected RelativeLayout blogHeader;
    protected CustomTextView blogHeaderText;
    protected RelativeLayout facebookHeader;
    protected CustomTextView facebookHeaderText;
    protected RelativeLayout videoHeader;

    /**
     * Rewrites the texts from the current profile, labels the action button, and, unlike
     * bindViews, hides the social heading when none of the five link fields is filled. Views
     * hidden here are not made visible again by this method. The video row is not touched.
     */
    private void refreshDetails() {

        try {
            if (profile.getName() != null && profile.getName().length() > 0) {
                nameText.setText(profile.getName().toUpperCase());
            }
            else {
                nameText.setText(profile.getForename().toUpperCase() + " " + profile.getSurname().toUpperCase());
            }

            String ageTextValue = "AGED: " + profile.getAge();
            ageText.setText(ageTextValue);

            JSONObject campaign = profile.getCampaign();
            if (campaign != null) {
                String eventTextValue = "CASTING EVENT: " + campaign.getString("name").toUpperCase();
                eventText.setText(eventTextValue);
            }

            // The button label depends on ownProfile and the voting state, both of which can
            // change between resumes through the load callbacks.
            updateActionButton();

            if (profile.getVoteCount() == 1) {
                likesButton.setText(profile.getVoteCount() + " LIKE");
            }
            else {
                likesButton.setText(profile.getVoteCount() + " LIKES");
            }

            // Stays true only if all five link fields are null or empty; any one filled field
            // keeps the heading visible.
            boolean hideSocialHeader = true;

            // Profile description
            if (profile.getDescription() != null && profile.getDescription().length() > 0) {
                descriptionText.setText(profile.getDescription());
            }
            else {
                descriptionText.setVisibility(View.GONE);
            }

            // Social network links
            if (profile.getFacebookName() != null && profile.getFacebookName().length() > 0) {
                if (CampaignManager.getInstance().getFacebookHeaderText() != null && CampaignManager.getInstance().getFacebookHeaderText().length() > 0) {
                    facebookHeaderText.setText(CampaignManager.getInstance().getFacebookHeaderText());
                }
                else {
                    facebookHeaderText.setText(profile.getFacebookName());
                }

                // The Facebook row counts toward keeping the heading even when it shows the
                // campaign header text instead of the name.
                hideSocialHeader = false;
            }
            else {
                facebookHeader.setVisibility(View.GONE);
            }

            if (profile.getTwitterName() != null && profile.getTwitterName().length() > 0) {
                twitterHeaderText.setText(profile.getTwitterName());

                hideSocialHeader = false;
            }
            else {
                twitterHeader.setVisibility(View.GONE);
            }

            if (profile.getInstagramName() != null && profile.getInstagramName().length() > 0) {
                instagramHeaderText.setText(profile.getInstagramName());

                hideSocialHeader = false;
            }
            else {
                instagramHeader.setVisibility(View.GONE);
            }

            if (profile.getTumblrName() != null && profile.getTumblrName().length() > 0) {
                tumblrHeaderText.setText(profile.getTumblrName());

                hideSocialHeader = false;
            }
            else {
                tumblrHeader.setVisibility(View.GONE);
            }

            if (profile.getBlogUrl() != null && profile.getBlogUrl().length() > 0) {
                blogHeaderText.setText(profile.getBlogUrl());

                hideSocialHeader = false;
            }
            else {
                blogHeader.setVisibility(View.GONE);
            }

            // The heading is hidden, never reshown; if a link appears after it was hidden, the
            // link rows appear without a heading.
            if (hideSocialHeader) {
                socialHeader.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            fragmentManager.popBackStack();
            MainActivity.getInstance().hideLoader();
            MainActivity.getInstance().showAlert("ERROR", "Error Loading details.");
        }
    }

    /**
     * Sets the action button from three inputs: own entry gives "Delete"; otherwise a campaign
     * closed to voting gives "CLOSED", an open campaign the viewer can still vote in gives "LIKE",
     * and an open campaign the viewer has already voted in gives "LIKES" with the button disabled.
     */
    private void updateActionButton() {
        if (ownProfile) {
            editButton.setText("Delete");
        }
        else {
            // while the campaign is open for voting show LIKE, or LIKES once the profile can no longer be liked
            if (CampaignManager.getInstance().isActiveForVoting(profile.getCampaign())) {
                if (profile.canVote()) {
                    editButton.setText("LIKE");
                }
                else {
                    editButton.setText("LIKES");
                    // disable the button now
                    editButton.setEnabled(false);
                }
            }
            else {
                // Reached whenever the campaign manager reports the entry's campaign as not active
                // for voting, whether or not the viewer has voted.
                editButton.setText("CLOSED");
            }
        }
    }

    /**
     * Own entry: asks for confirmation before deleting. Someone else's entry: starts a like only
     * when the entry is active and the viewer can vote; in every other case the click does
     * nothing.
     */
    View.OnClickListener editClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (ownProfile) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete Entry");

                // The dialog text comes from the campaign manager, so the wording is set per
                // campaign.
                String message = CampaignManager.getInstance().getDeleteEntryText();
                builder.setMessage(message);

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.getInstance().showLoader(R.string.loader_deleting);
                        // The loader shown here stays up until onVoteSubmitted hides it.
                        CampaignManager.getInstance().submitVote(profile, ProfileDetailFragment.this);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else if (profile.isActive()) {
                // Checks the entry's own isActive flag, whereas the button label in
                // updateActionButton uses the campaign manager's voting check.
                if (profile.canVote()) {
                    // the Facebook user is requested first, the like follows in onUserCompleted
                    Session session = Session.getActiveSession();
                    // Whatever the session state, each branch ends the same way: awaitingLike is
                    // set and then a session is opened with this fragment as the callback.
                    if (session != null) {
                        if (!session.isClosed()) {
                            // The flag must be set before openSession, so that it is already true
                            // when onUserCompleted arrives.
                            awaitingLike = true;
                            MainActivity.getInstance().openSession(ProfileDetailFragment.this);
                        }
                        else {
                            awaitingLike = true;
                            MainActivity.getInstance().openSession(ProfileDetailFragment.this);
                        }
                    }
                    else {
                        awaitingLike = true;
                        MainActivity.getInstance().openSession(ProfileDetailFragment.this);
                    }
                }
            }
        }
    };

    View.OnClickListener shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // perform share
            shareProfile(CampaignManager.getInstance().getEntryShareCaption(), CampaignManager.getInstance().getEntryOgDescription());
        }
    };

    View.OnClickListener facebookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // show facebook
            String facebookId = profile.getFbId();
            // The profile address is built from the Facebook id, and the system picks whichever
            // app or browser handles the URL.
            Intent t = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/" + facebookId));
            startActivity(t);
        }
    };

    View.OnClickListener twitterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // show twitter
            String handle = profile.getTwitterUrl();
            // A null Twitter URL makes the click do nothing; the stored value is used as the
            // complete URL.
            if (handle != null) {
                Intent t = new Intent(Intent.ACTION_VIEW, Uri.parse(handle));
                startActivity(t);
            }
        }
    };

    View.OnClickListener instagramClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // show instagram
            String instagram = profile.getInstagramUrl();
            // A null Instagram URL makes the click do nothing.
            if (instagram != null) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(instagram));
                startActivity(i);
            }
        }
    };

    View.OnClickListener tumblrClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // show tumblr
            String type = profile.getTumblrUrl();
            // A null Tumblr URL makes the click do nothing.
            if (type != null) {
                Intent t = new Intent(Intent.ACTION_VIEW, Uri.parse(type));
                startActivity(t);
            }
        }
    };

    View.OnClickListener blogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // show blog
            if (isValidLink(profile.getBlogUrl())) {
                String blog = profile.getBlogUrl();
                if (blog.indexOf("http://") == -1 && blog.indexOf("https://") == -1) {
                    blog = "http://" + blog;
                }
                Intent b = new Intent(Intent.ACTION_VIEW, Uri.parse(blog));
                startActivity(b);
            }
            else {
                MainActivity.getInstance().showAlert("Error", "The link is not valid.");
            }
        }
    };

    View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // show video
            if (profile.getVideos() != null) {
                // If the first array item can't be read, the exception is logged and the empty
                // string is used as the URL.
                String url = "";
                try {
                    url = profile.getVideos().getString(0);
                }
                catch (JSONException e) {
                    DeviceUtil.logException(e);
                }

                // open in the YouTube app when installed, otherwise in a web view
                if (DeviceUtil.isAppInstalled(getActivity(), "com.google.android.youtube")) {
                    Intent b = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(b);
                }
                else {

                    WebViewFragment details = new WebViewFragment();
                    Bundle args = new Bundle();

                    // The web view is told to hide its controls and to load the video URL as its
                    // target.
                    args.putBoolean("showControls", false);
                    args.putString("target", url);
                    details.setArguments(args);
                    // Pushed onto the back stack so that Back returns to this profile.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, details).addToBackStack(null).commit();
                }
            }
        }
    };

    /**
     * Stores the flag; nothing else in this class reads it.
     */
    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    /**
     * Required by AdapterView.OnItemSelectedListener; selections are ignored.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        }
        // No item ids are handled here, so every selection is passed to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shares plain text through the system chooser; the body is the entry's full URL, a blank
     * line, then the given text.
     */
    private void shareProfile(String subject, String text) {
        // get the entry link
        Uri imageUri = Uri.parse(profile.getFullUrl());

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // The Uri is turned back into a string by concatenation, so the body reads "<entry
        // url>\n\n<description>".
        intent.putExtra(android.content.Intent.EXTRA_TEXT, imageUri + "\n\n" + text);

        startActivity(Intent.createChooser(intent, "Share Options"));
    }

    private boolean isValidLink(String link) {
        // Gives false for null and for strings without a scheme the URL utility recognizes.
        return URLUtil.isValidUrl(link);
    }

    protected View rootView;

    protected LinearLayout summaryHeader;

    /**
     * Required by ResultCallback; results are ignored.
     */
    @Override
    public void onResult(int result, String category, int number) {
    }

    /**
     * The profile parameter hides the field of the same name; on success it replaces the displayed
     * entry and puts the screen into like mode. The awaitingLike flag picks one of two follow-ups:
     * casting the vote, or finishing after a vote has been added.
     */
    @Override
    public void onProfilesLoaded(boolean success, Entry profile, ApiResult result, JSONObject data) {
        // make this fragment is attached to it's container
        if (isAdded()) {
            MainActivity.getInstance().hideLoader();
            if (success) {
                // From here on, the field and the parameter are the same entry, so the later calls
                // use the fresh data.
                this.showOtherProfile(profile);

                if (awaitingLike) {
                    // Cleared before the vote is sent, so the next load of this entry (from
                    // onEntryAdded) takes the other branch.
                    awaitingLike = false;

                    // if active in the campaign
                    if (profile.isActive()) {
                        // if not voted then add the vote
                        if (profile.canVote()) {
                            // add vote on this profile
                            MainActivity.getInstance().showLoader(R.string.loader_loading);
                            // The vote names the displayed entry and the viewer's entry, which
                            // onUserCompleted stored as the current item.
                            FeedManager.getInstance().addVote(this, profile.getEntryId(), FeedManager.getInstance().getCurrentItem());
                        }
                        else {
                            // update the action button
                            updateActionButton();
                        }
                    }
                    else {
                        // update the action button
                        updateActionButton();
                    }
                }
                else {
                    // Reached after a successful like. When vote sharing is enabled, the share
                    // screen follows; otherwise this screen just refreshes.
                    if (CampaignManager.getInstance().isVoteShareEnabled()) {
                        // move to next screen
                        FaceJdVoteShareFragment details = new FaceJdVoteShareFragment();
                        // The campaign name is appended; a campaign named "Summer" gives " has
                        // liked a profile on Summer".
                        details.setVoteData(profile, " has liked a profile on " + CampaignManager.getInstance().getCampaignName());

                        fragmentManager.beginTransaction().replace(R.id.content_frame, details).addToBackStack(null).commit();
                    }
                    else {
                        refreshDetails();
                    }
                }
            }
            else {
                // The loader has already been hidden above, so only the alert remains.
                MainActivity.getInstance().showAlert("Error", "Failed to retrieve details.");
            }
        }
    }

    /**
     * Required by ProfileCallback; not used by this screen.
     */
    @Override
    public void onProfileLoaded(boolean status, ApiResult result, JSONObject data) {
        // do nothing here
    }

    @Override
    public void onImageUploaded(boolean status, ApiResult result, JSONObject data) {
        // do nothing here
    }

    /**
     * On success the displayed entry is fetched again with the viewer's Facebook id, so the vote
     * count and voting state shown are current. On failure the loader is hidden and an alert is
     * shown.
     */
    @Override
    public void onEntryAdded(boolean success, ApiResult result, JSONObject data) {
        // make this fragment is attached to it's container
        if (isAdded()) {
            // The loader stays up on success, because the following onProfilesLoaded hides it.
            if (success) {
                // now fetch this profile to get the latest data
                FeedManager.getInstance().fetchDetails(this, profile.getEntryId(), FeedManager.getInstance().getCurrentItem().getFbId());
            }
            else {
                MainActivity.getInstance().hideLoader();
                MainActivity.getInstance().showAlert("Error", "Failed to like profile.");
            }
        }
    }

    @Override
    public void onEntryAdded2(boolean success, ApiResult result, JSONObject data) {
        // do nothing here
    }

    @Override
    public void onEntryDeleted(boolean status, ApiResult result, JSONObject data) {
        // do nothing here
    }

    /**
     * Finishes the delete that was confirmed in the dialog. On success it clears the current feed
     * item, empties the back stack, and opens the home screen.
     */
    @Override
    public void onVoteSubmitted(boolean status, ApiResult result, JSONObject data) {

        if (isAdded()) {
            MainActivity.getInstance().hideLoader();

            if (status) {
                // Clearing the current item means the next screen no longer treats anyone as the
                // signed-in entrant.
                FeedManager.getInstance().setCurrentItem(null);

                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, so Back
                // cannot return to the deleted entry.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // The home screen is added with its own back stack entry after the stack has been
                // emptied.
                fragmentManager.beginTransaction().replace(R.id.content_frame, new FaceHomeFragment()).addToBackStack(null).commit();
            }
            else {
                MainActivity.getInstance().showAlert("Error", "Unable to delete profile.");
            }
        }
    }

    /**
     * Required by CampaignCallback; not used by this screen.
     */
    @Override
    public void onCampaignLoaded(boolean success, ApiResult result, JSONObject data) {
        // do nothing here
    }

    @Override
    public void onNumberEntriesLoaded(boolean success, ApiResult result, JSONObject data) {
        // do nothing here
    }

    /**
     * Records the loaded entry as the feed manager's current item. If that item's entry id equals
     * the displayed entry's id, the screen switches to delete mode and relabels the button.
     */
    @Override
    public void onEntriesLoaded(boolean success, Entry profile, ApiResult result, JSONObject data) {

        // make this fragment is attached to it's container
        if (isAdded()) {

            // fetch ok then show the vote button
            if (success) {
                // A null profile leaves any earlier current item in place, and that earlier item
                // is what gets compared below.
                if (profile != null) {
                    FeedManager.getInstance().setCurrentItem(profile);
                }
                // compare to see the current user
                if (FeedManager.getInstance().getCurrentItem() != null && FeedManager.getInstance().getCurrentItem().getEntryId() != null && FeedManager.getInstance().getCurrentItem().getEntryId().length() > 0) {
                    // Compares with the field this.profile, because the parameter of the same name
                    // is the loaded current item.
                    if (FeedManager.getInstance().getCurrentItem().getEntryId().equals(this.profile.getEntryId())) {
                        // update the current user
                        setEntry(this.profile);
                        // update the buttons
                        updateActionButton();
                    }
                }
            }
        }
    }

    /**
     * Acts only on a successful user request made for a like. The Facebook user is turned into an
     * entry, stored as the current item, and its Facebook id is used to fetch the displayed
     * entry's details.
     */
    @Override
    public void onUserCompleted(boolean success, GraphUser user, JSONObject data) {
        // make this fragment is attached to it's container
        if (isAdded()) {
            if (success) {
                if (awaitingLike) {
                    // This loader is hidden by onProfilesLoaded once the fetch returns.
                    MainActivity.getInstance().showLoader(R.string.loader_facebook_gathering_profile);
                    // convert the Facebook user to an entry
                    Entry entry = FacebookHelper.toVoteItem(user);
                    // The current item must be set before the fetch, because the fetch reads its
                    // Facebook id, and addVote later reads it as well.
                    FeedManager.getInstance().setCurrentItem(entry);
                    // now fetch this profile's details
                    FeedManager.getInstance().fetchDetails(this, profile.getEntryId(), FeedManager.getInstance().getCurrentItem().getFbId());
                }
            }
        }
    }

    /**
     * Required by FacebookCallback; not used by this screen.
     */
    @Override
    public void onRequestCompleted(boolean success, Response response, JSONObject data) {
        // do nothing here
    }

}
