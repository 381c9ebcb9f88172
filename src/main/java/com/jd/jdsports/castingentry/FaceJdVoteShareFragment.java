/*
 * Shows a screen for sharing a vote on a casting entry. It previews the voted entry's first
 * thumbnail, its name and the campaign description, and lets the user type a message. It then
 * hands the vote and message to the main activity for posting. setVoteData must run before the
 * view is created, because onCreateView fills the views from vote and shareMessage straight away.
 * When the post finishes, onRequestCompleted flags the profile detail screen for refresh and pops
 * this fragment off the back stack, as the close button does. While the view exists, a layout
 * listener hides the button and publish areas whenever the root view is much shorter than the
 * window.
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
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.facebook.callbacks.FacebookCallback;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomEditText;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.womens.R;
import com.d.a.feed.CampaignManager;
import com.d.a.feed.Entry;
import com.d.a.feed.FeedManager;

import org.json.JSONObject;

public class FaceJdVoteShareFragment extends Fragment implements FacebookCallback {

	/**
	 * Holds the most recently created instance. The publish click passes the clicked fragment
	 * itself to postVote, so the result callback reaches that fragment.
	 */
	private static FaceJdVoteShareFragment instance;
	private Entry vote;
	private String shareMessage;	
	protected View rootView;
	private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

	protected CustomTextView headingText;
	protected CustomEditText detailsEditText;
	protected RelativeLayout publishContainer;
	protected ImageView publishImage;
	protected CustomTextView publishCaption;
	protected CustomTextView publishSubcaption;
	protected CustomButton publishButton;
	protected CustomButton closeButton;

	private FragmentActivity activity;
	private ScreenChangeListener navigationListener;
	protected LinearLayout buttonContainer;
	private FragmentManager fragmentManager;
	private boolean keyboardVisible;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host activity must implement ScreenChangeListener, because onCreateView reports
			// the screen change through it; any other activity fails the cast and gets a
			// ClassCastException naming that activity.
			this.navigationListener = (ScreenChangeListener) getActivity();
		} catch (ClassCastException exception) {
			throw new ClassCastException(getActivity().toString() + " must implement OnHeadlineSelectedListener");
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The activity and its fragment manager are cached here; the close button and the request
		// callback use fragmentManager to pop this screen later.
		activity = getActivity();
		fragmentManager = activity.getSupportFragmentManager();
		rootView = inflater.inflate(R.layout.fragment_face_jd_vote_share, container, false);        
		// bindViews also fills the views from vote and hides the main activity's loader, so the
		// vote data has to be set before the view is created.
		bindViews(rootView);
		
		buttonContainer =  (LinearLayout) rootView.findViewById(R.id.face_jd_vote_share_button_container);
		
		keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Height of the window's root view minus this fragment's view. For example, a root
				// of 1920 and a view of 1300 give 620, which is above 452, so both areas are
				// hidden; a later pass at 300 shows them again.
				int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
				if (heightDiff > 452) { 
					keyboardVisible = true;
					buttonContainer.setVisibility(View.GONE);
					publishContainer.setVisibility(View.GONE);
					if (activity != null && DeviceUtil.isTablet(activity)) {
						buttonContainer.setVisibility(View.GONE);
						publishContainer.setVisibility(View.GONE);
					}
				} else if (keyboardVisible) {
					keyboardVisible = false;
					buttonContainer.setVisibility(View.VISIBLE);
					publishContainer.setVisibility(View.VISIBLE);
					if (activity != null && DeviceUtil.isTablet(activity)) {
						buttonContainer.setVisibility(View.VISIBLE);
						publishContainer.setVisibility(View.VISIBLE);
					}
				}
			}
		};
		// Registered on each new view and removed in onDestroyView, so only the current view's
		// listener runs.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
		
		// Switches the activity's screen state to Empty while this screen is shown.
		navigationListener.onScreenChanged(MainActivity.ScreenState.Empty);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// The fragment is retained across activity recreation and outlives its views, so the old
		// view's listener is removed here and stops firing against a view that is being torn down.
		if (rootView != null && keyboardLayoutListener != null) {
			rootView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
			keyboardLayoutListener = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With retained instances, onCreate runs once per fragment object, so instance points at
		// the latest fragment created.
		instance = this;
		setHasOptionsMenu(true);
		// setVoteData is not called again when the activity is recreated, so the vote is kept.
		setRetainInstance(true);
	}

	/**
	 * Stores the voted entry and the text that populateViews appends to the heading. Call this
	 * before the fragment's view is created.
	 */
	public void setVoteData(Entry vote, String shareMessage) {
		this.vote = vote;
		this.shareMessage = shareMessage;
	}

	/**
	 * Click listeners are attached before populateViews runs, so the buttons work even if the
	 * image preview fails to load.
	 */
	private void bindViews(View rootView) {
		headingText = (CustomTextView) rootView.findViewById(R.id.face_jd_vote_share_details_heading);
		detailsEditText = (CustomEditText) rootView.findViewById(R.id.face_jd_vote_share_details);
		publishContainer = (RelativeLayout) rootView.findViewById(R.id.face_jd_vote_share_publish_container);
		publishImage = (ImageView) rootView.findViewById(R.id.face_jd_vote_share_publish_image);
		publishCaption = (CustomTextView) rootView.findViewById(R.id.face_jd_vote_share_publish_caption);
		publishSubcaption = (CustomTextView) rootView.findViewById(R.id.face_jd_vote_share_publish_subcaption);
		publishButton = (CustomButton) rootView.findViewById(R.id.face_jd_vote_share_publish_button);
		publishButton.setOnClickListener(publishClickListener);
		closeButton = (CustomButton) rootView.findViewById(R.id.face_jd_vote_share_close_button);
		closeButton.setOnClickListener(closeClickListener);
		populateViews();
		MainActivity.getInstance().hideLoader();
	}

	private void populateViews() {
		// The heading is the current feed item's forename, a space, its surname, and then
		// shareMessage appended with no separator in between.
		headingText.setText(FeedManager.getInstance().getCurrentItem().getForename() + " " + FeedManager.getInstance().getCurrentItem().getSurname() + shareMessage);
		detailsEditText.setHint("Say something about this...");
	
		//Set the img preview
		try {
			// Takes thumbnailImageURL from the first element of the vote's images. A missing
			// array, an empty array or a missing key is caught and printed, which leaves the
			// preview blank while the captions below are still set.
			String imgUrl = vote.getImages().getJSONObject(0).getString("thumbnailImageURL");
			ImageLoader.loadImage(getActivity(), imgUrl, publishImage);
		} catch(Exception e) {
			e.printStackTrace();
		} 
		// This runs outside the try, so a null vote throws here rather than being caught.
		publishCaption.setText(vote.getForename() + " " + vote.getSurname());
		publishSubcaption.setText(CampaignManager.getInstance().getOgDescription());
	}

	//User has clicked post button
	View.OnClickListener publishClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes this fragment as the callback, so onRequestCompleted runs when the post
			// finishes; the message is whatever is typed in the details box at the moment of the
			// click.
			MainActivity.getInstance().postVote(FaceJdVoteShareFragment.this, vote, detailsEditText.getText().toString());
		}
	};
	
	View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The profile detail screen is flagged for refresh before this screen is popped off
			// the back stack.
			ProfileDetailFragment.getInstance().setRefreshPending(true);
			fragmentManager.popBackStackImmediate();
		}
	};

	@Override
	public void onUserCompleted(boolean succeeded, GraphUser user, JSONObject object) {
		//Not used
	}

	@Override
	public void onRequestCompleted(boolean succeeded, Response response, JSONObject obj) {
		// The request can finish after the fragment has been removed; isAdded skips the pop in
		// that case. The succeeded flag is not checked, so both success and failure close the
		// screen.
		if (isAdded()) {
			ProfileDetailFragment.getInstance().setRefreshPending(true);
			fragmentManager.popBackStackImmediate();
		}
	}
}
