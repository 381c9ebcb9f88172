/*
 * Runs the landing screen of a photo campaign and routes the user from it into the rest of the
 * campaign screens. Loading starts when the view is built, with this fragment as the callback
 * object. A successful onEntryAdded2 downloads the heading image on a background task and asks for
 * the country's campaign. A successful onEntryDeleted then fills a horizontal gallery of entries.
 * The Enter button checks the Facebook session and FeedManager's current item, then opens the
 * user's profile, opens picture upload, or shows an age alert. The enterPending, logoutPending,
 * showProfileOnLoad and skipResumeRefresh flags carry intent between clicks, onResume and the
 * asynchronous callbacks.
 */
package com.jd.jdsports.castingentry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.sdk.campaign.callback.CampaignCallback;
import com.app.sdk.campaign.callback.ProfileCallback;
import com.d.a.feed.CampaignManager;
import com.d.a.feed.Entry;
import com.d.a.feed.FeedManager;
import com.app.sdk.core.ApiConfig;
import com.app.sdk.error.ApiResult;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.facebook.callbacks.FacebookCallback;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.image.BitmapUtils;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.womens.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as the callback for campaign and profile requests and for Facebook events, so results from
 * CampaignManager and FeedManager come back into the methods below.
 */
public class FaceHomeFragment extends Fragment implements CampaignCallback, ProfileCallback, FacebookCallback {
    /**
     * Holds the most recently created fragment, assigned in onCreate, so other screens can reach
     * it through getInstance to set the pending flags.
     */
    private static FaceHomeFragment instance;
    protected View rootView;
    protected ImageView headingImage;
    protected ImageView subheadingImage;

    protected CustomButton enterButton;
    protected CustomButton shareButton;
    protected CustomButton likeButton;
    protected CustomButton entriesButton;
    protected HorizontalScrollView galleryScroller;
    protected LinearLayout galleryLayout;
    protected RelativeLayout contentLayout;

    protected LoginButton logoutButton;

    private FragmentActivity activity;
    private FragmentManager fragmentManager;
    private ScreenChangeListener listener;
    
    /**
     * Set by an Enter click when the user has no entry yet. Consumed in onEntriesLoaded, which
     * routes to upload, profile or alert, and cleared there on failure.
     */
    private boolean enterPending = false;
    /**
     * Set by the logout click. The next onResume consumes it and hides the logout button instead
     * of checking the login state again.
     */
    private boolean logoutPending = false;
    /**
     * One-shot request to open the current item's profile on the next successful onEntryDeleted
     * instead of filling the gallery.
     */
    private boolean showProfileOnLoad = false;
    /**
     * One-shot: when true, the next onResume does nothing except reset it, for example after
     * returning from a screen that must not trigger login routing.
     */
    private boolean skipResumeRefresh = false;
    /**
     * Length in pixels of the shorter screen side. Zero means it has not been measured yet.
     */
    private int screenSize = 0;

    public static FaceHomeFragment getInstance() {
        return instance;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement ScreenChangeListener, because onCreateView reports
            // the screen state through it. Any other host fails fast here.
            listener = (ScreenChangeListener) activity;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        activity = getActivity();
        // Every navigation transaction in this class goes through this manager, so it must be set
        // before any click or callback can arrive.
        fragmentManager = activity.getSupportFragmentManager();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_face_jd_home, container, false);
        bindViews(rootView);
        // Tells the host that this screen uses the Empty state.
        listener.onScreenChanged(MainActivity.ScreenState.Empty);
        
        return rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView, so getInstance is valid by the time the view starts its first
        // campaign load.
        instance = this;
        setHasOptionsMenu(true);

        // ApiConfig is filled in onCreate. Android calls onCreate before onCreateView, so the id,
        // channel and key are in place before bindViews calls loadCampaign.
        ApiConfig.getInstance().setCampaignId(FasciaConfig.getInstance().getFaceCampaignName());
        ApiConfig.getInstance().setChannel(FasciaConfig.getInstance().getFaceChannel());
        ApiConfig.getInstance().setApiKey(FasciaConfig.getInstance().getFaceApiKey());
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Measures the screen only on the first resume. Later changes are handled in
    	// onConfigurationChanged.
    	measureScreenSize();
    	
    	// Exactly one branch runs on each resume. A pending skip is cleared and nothing else
    	// happens. Otherwise a pending logout is cleared and the logout button is hidden.
    	// Otherwise the Facebook state decides what to show.
    	if(!skipResumeRefresh) {
	    	if(!logoutPending) {
	    		routeByLoginState();
	    	} else {
	    		logoutPending = false;
	    		hideLogoutButton();
	    	}
    	} else {
    		skipResumeRefresh = false;
    	}
    }

    public void setSkipResumeRefresh(boolean skip) {
    	this.skipResumeRefresh = skip;
    }
    
    private void bindViews(View v) {
    	headingImage = (ImageView) v.findViewById(R.id.face_jd_home_landing_heading);
    	subheadingImage = (ImageView) v.findViewById(R.id.face_jd_home_landing_subheading);
    	
    	enterButton = (CustomButton) v.findViewById(R.id.face_jd_home_enter);
    	// Each listener is a field initialised before bindViews runs, so wiring them here never
    	// attaches a null listener.
    	enterButton.setOnClickListener(enterListener);

    	entriesButton = (CustomButton) v.findViewById(R.id.face_jd_home_entries);
    	entriesButton.setOnClickListener(entriesListener);
    	
    	shareButton = (CustomButton) v.findViewById(R.id.face_jd_home_share);
    	shareButton.setOnClickListener(shareListener);
    	
    	galleryLayout = (LinearLayout) v.findViewById(R.id.latest_entries_gallery_scroller);
    	galleryScroller = (HorizontalScrollView) v.findViewById(R.id.latest_entries_scroller);
    	
    	likeButton = (CustomButton) v.findViewById(R.id.face_jd_home_like);
    	likeButton.setOnClickListener(likeListener);

        logoutButton = (LoginButton) v.findViewById(R.id.face_jd_home_logout);
        logoutButton.setOnClickListener(logoutListener);

        // The loader shown here stays up until a later callback or showHeadingImage hides it. Each
        // view creation starts a fresh campaign load.
        MainActivity.getInstance().showLoader(R.string.loader_loading);
    	CampaignManager.getInstance().loadCampaign(this);
    }

    @SuppressLint("NewApi")
	private void measureScreenSize() {
    	// Stays measured once it is set. For example, 1080x1920 in portrait and 1920x1080 in
    	// landscape both give 1080.
    	if(screenSize == 0) {
	    	final Point size = new Point();
	        WindowManager wm = getActivity().getWindowManager();
	        int width;
	        int height;
	        // Display.getSize needs API 13. Older devices fall back to the deprecated getWidth and
	        // getHeight.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            wm.getDefaultDisplay().getSize(size);
	            width = size.x;
	            height = size.y;
	        } else {
	            Display d = wm.getDefaultDisplay();
	            width = d.getWidth();
	            height = d.getHeight();
	        }
	
	        if (width > height) {
	            screenSize = height;
	        } else {
	            screenSize = width;
	        }
    	}
    }

    private void loadHeadingImage() {
    	final ImageFetchTask fetchTask = new ImageFetchTask();
    	// Uses the campaign's intro video thumbnail as the heading image and downloads it off the
    	// main thread.
    	fetchTask.execute(CampaignManager.getInstance().getIntroVideoThumbnailUrl());
    }
    
    private void showHeadingImage(Bitmap bmp) {
    	// A null bitmap, such as a failed download, or a detached fragment leaves both the image
    	// and the loader unchanged.
    	if(bmp != null) {
    		if(getActivity() != null) {
	    		BitmapDrawable bmpDrawable = BitmapUtils.toDrawable(bmp, getActivity().getResources());
	    		
	            final Display display = getActivity().getWindowManager().getDefaultDisplay();
	            DisplayMetrics outMetrics = new DisplayMetrics();
	            display.getMetrics(outMetrics);
	            
	            float width = (float)outMetrics.widthPixels;
	            final int bmpWidth = bmpDrawable.getIntrinsicWidth();
	            final int bmpHeight = bmpDrawable.getIntrinsicHeight();
	            // Keeps the bitmap's proportions at full screen width. For example, a 640x360
	            // image on a 1080-pixel-wide screen gives a ratio of 0.5625 and a banner height of
	            // 607.
	            final float aspectRatio = (float)bmpHeight / (float)bmpWidth;
	            final int bannerHeight = (int)(width * aspectRatio);
	            headingImage.setImageDrawable(bmpDrawable);
	            // The height is written into the existing layout params, so requestLayout is
	            // needed for the new height to take effect.
	            headingImage.getLayoutParams().height = bannerHeight;
	            headingImage.requestLayout();
	            
	            // This hide ends the loader that was shown while the heading image was fetched.
	            MainActivity.getInstance().hideLoader();
	    	}
    	}
    }

    public void setEnterButtonText(String text) {
    	if(enterButton != null) {
    		enterButton.setText(text);
    	}
    }
    
    public boolean isEnterPending() {
    	return enterPending;
    }
    
    public void setEnterPending(boolean pending) {
    	this.enterPending = pending;
    }
    
    public void setLogoutPending(boolean pending) {
    	this.logoutPending = pending;
    }
    
    public void setShowProfileOnLoad(boolean show) {
    	this.showProfileOnLoad = show;
    }
    
    /**
     * A pending Enter, or an active session in the OPENED state, asks MainActivity to open the
     * Facebook session with no callback passed. No session, a closed session or any other state
     * hides logout and refreshes the Enter label.
     */
    private void routeByLoginState() {
    	if(isEnterPending()) {
    		MainActivity.getInstance().openSession((FacebookCallback) null);
    	} else {
    	    final Session session = Session.getActiveSession();
    	    if(session != null) {
    	        if(!session.isClosed()) {
    	        	if(session.getState() == SessionState.OPENED) {
    	        		MainActivity.getInstance().openSession((FacebookCallback) null);
    	        	} else {
    	                hideLogoutButton();
    	        		updateEnterButtonLabel();
    	        	}
    	        } else {
                    hideLogoutButton();
    	        	updateEnterButtonLabel();
    	        }
    	    } else {
                hideLogoutButton();
    	    	updateEnterButtonLabel();
    	    }
    	}
    }

    public void onFacebookUserLoaded(GraphUser user) {
    	// With a user, the campaign is loaded for that user's Facebook id. Without one, the user
    	// gets an error alert and nothing is requested.
    	if(user != null) {
    	    MainActivity.getInstance().showLoader(R.string.loader_facebook_gathering_profile);
        	CampaignManager.getInstance().loadCampaignById(this, user.getId()); 
        }  else {
            MainActivity.getInstance().showAlert("Error", "Unable to load Facebook Account.");
        }
    }
    
    public void showLogoutButton() {
        logoutButton.setVisibility(View.VISIBLE);
    }
    
    public void hideLogoutButton() {
        logoutButton.setVisibility(View.GONE);
    }
    
    /**
     * Shows "View profile" only when the current item has a non-empty entry id. A null item, a
     * null id or an empty id all fall back to the default enter text.
     */
    public void updateEnterButtonLabel() {
		if(FeedManager.getInstance().getCurrentItem() != null) {
			if(FeedManager.getInstance().getCurrentItem().getEntryId() != null) {
				if(FeedManager.getInstance().getCurrentItem().getEntryId().length() > 0) {
					enterButton.setText("View profile");
				} else {
					enterButton.setText(R.string.face_jd_home_enter_text);
				}
			} else {
				enterButton.setText(R.string.face_jd_home_enter_text);
			}
		} else {
			enterButton.setText(R.string.face_jd_home_enter_text);
		}
    }
    
    View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            MainActivity.getInstance().toggleMenu();
        }
    };

    View.OnClickListener enterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Mirrors updateEnterButtonLabel's checks. A user with an entry goes straight to their
			// profile. In every other case, the intent to enter is recorded and login routing
			// starts.
			if(FeedManager.getInstance().getCurrentItem() != null) {
				if(FeedManager.getInstance().getCurrentItem().getEntryId() != null) {
					if(FeedManager.getInstance().getCurrentItem().getEntryId().length() > 0) {
						final ProfileDetailFragment pdf = new ProfileDetailFragment();
                		pdf.setEntry(FeedManager.getInstance().getCurrentItem());
    					// Adding to the back stack lets Back return to this landing screen.
    					fragmentManager.beginTransaction().replace(R.id.content_frame, pdf).addToBackStack(null).commit();
					} else {
						setEnterPending(true);
						routeByLoginState();
					}
				} else {
					setEnterPending(true);
					routeByLoginState();
				}
			} else {
				setEnterPending(true);
				routeByLoginState();
			}
			
		}
	};
	
	View.OnClickListener entriesListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Resets FeedManager's query, filter, sort and location before opening the list, so
			// the list starts unfiltered.
			FeedManager.getInstance().setQuery(null, null);
			FeedManager.getInstance().setFilter(null);
			FeedManager.getInstance().setSort(null);
			FeedManager.getInstance().setLocation(null);
			FeedManager.getInstance().setFilter(null);
			
        	final FaceProfileListFragment pdf = new FaceProfileListFragment();
            final Bundle extras = new Bundle();
            // Passes an empty "target" argument to the list fragment.
            extras.putString("target", "");
            pdf.setArguments(extras);
			fragmentManager.beginTransaction().replace(R.id.content_frame, pdf).addToBackStack(null).commit();
		}
	};
	
    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            shareCampaign(CampaignManager.getInstance().getShareCaption(), CampaignManager.getInstance()
                    .getOgDescription());
        }
    };

    View.OnClickListener likeListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
        	// Opens the campaign's Facebook page in whatever app handles ACTION_VIEW for that URI.
        	Uri url = Uri.parse(CampaignManager.getInstance().getFbPage());
        	if(url != null) {
        		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, url);
        		startActivity(launchBrowser);
        	}
        }
    };

    View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // With an active session, its token information is cleared, it is closed and then
            // unset. Without one, a session is built for this activity and made active just long
            // enough to clear its token information, then unset again.
            if(Session.getActiveSession() != null) {
                Session.getActiveSession().closeAndClearTokenInformation();
                Session.getActiveSession().close();
                Session.setActiveSession(null);
            } else {
        		Session session = new Session(getActivity());
        		if (session != null) {
        		    Session.setActiveSession(session);
        		    session.closeAndClearTokenInformation();
        		    session.close();
        		    Session.setActiveSession(null);
        		}
            }
                       
            // Dropping the current item makes the Enter label and the Enter click treat the user
            // as having no entry.
            FeedManager.getInstance().setCurrentItem(null);
            
            // Makes the next onResume skip login routing once.
            logoutPending = true;
            
            hideLogoutButton();
        }
    };

    private void requestCampaign() {
    	// Lowercases with Locale.ROOT so the country code does not depend on the device locale,
    	// for example the dotless i in Turkish.
    	CampaignManager.getInstance().loadCampaignForCode(this, FasciaConfig.getInstance().getCountry2().toLowerCase(Locale.ROOT));
    }
    
    @SuppressLint("NewApi")
	private void populateEntries() {
    	// Removes old views first, so repeated loads replace the gallery rather than appending to
    	// it.
    	galleryScroller.setVisibility(View.VISIBLE);
        galleryLayout.removeAllViews();

        int entryCounter = 0;
        for(final Entry e : CampaignManager.getInstance().getEntries()) {
        	ImageView iv = new ImageView(getActivity());
        	iv.setScaleType(ImageView.ScaleType.FIT_XY);
            
            // Convert dp to pixels using this device density
            final float density = getActivity().getResources().getDisplayMetrics().density;
            
            // Sizes are in dp scaled by the device density. At density 2.0 a card is 280x320
            // pixels with 10 pixels of side padding.
            final int ivWidth = (int) (140 * density);
            final int ivHeight = (int) (160 * density);
            final int ivPadding = (int) (5 * density);
            
            // Whole of block
        	final LinearLayout whole = new LinearLayout(getActivity());
        	whole.setOrientation(LinearLayout.VERTICAL);
        	whole.setPadding(ivPadding, 0, ivPadding, 0);
        	whole.setLayoutParams(new LinearLayout.LayoutParams(ivWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        	iv.setLayoutParams(new LinearLayout.LayoutParams(ivWidth, ivHeight));

        	// Text block
        	final LinearLayout txtContainer = new LinearLayout(getActivity());
        	txtContainer.setOrientation(LinearLayout.VERTICAL);
        	txtContainer.setBackgroundColor(Color.parseColor("#9E28B5"));
        	txtContainer.setLayoutParams(new LinearLayout.LayoutParams(ivWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        	txtContainer.setPadding(0, ivPadding, 0, ivPadding);
        	
        	// Name
        	final TextView name = new TextView(getActivity());
        	name.setTextSize(13);
        	name.setGravity(Gravity.LEFT);
        	name.setPadding(3,0,0,0);

            name.setTypeface(null,Typeface.BOLD);
            name.setBackgroundColor(Color.TRANSPARENT);
        	if(e.getGender().equalsIgnoreCase("MALE")) {
        		name.setTextColor(Color.parseColor("#FFFFFF"));
        	} else if(e.getGender().equalsIgnoreCase("FEMALE")) {
        		name.setTextColor(Color.parseColor("#FFFFFF"));
        	}
        	name.setText(e.getForename()+" "+e.getSurname());

        	txtContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        	txtContainer.addView(name);
        	
        	// Vote count
        	final TextView votes = new TextView(getActivity());
        	votes.setTextSize(13);
        	votes.setGravity(Gravity.LEFT);
        	votes.setBackgroundColor(Color.TRANSPARENT);
        	votes.setTextColor(Color.parseColor("#FFFFFF"));

            votes.setTypeface(null, Typeface.BOLD);
        	
        	votes.setPadding(3, 0, 0, 0);
        	// Singular only for exactly one vote. For example, 1 gives "1 like", while 0 and 5
        	// give "0 likes" and "5 likes".
        	if(e.getVoteCount() == 1) {
        		votes.setText(String.valueOf(e.getVoteCount())+" like");
        	} else {
        		votes.setText(String.valueOf(e.getVoteCount())+" like"+"s");
        	}
        	votes.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        	txtContainer.addView(votes);
        	
			// Any exception is ignored here, such as from a missing images array, an empty array
			// or a missing thumbnail key. The card then keeps an empty image.
			try {
				 if(e.getImages().getJSONObject(0) != null) {
					 ImageLoader.loadImage(getActivity(), e.getImages().getJSONObject(0).getString("thumbnailImageURL"), iv);					 
				 }
		    } catch(Exception ex) {
		    }
        	
        	// The id is the entry's index in the campaign's entry list
        	iv.setId(entryCounter);
        	txtContainer.setId(entryCounter);
				    			        		    	        	
        	// Only the thumbnail is clickable. The click resolves the entry by view id, so card
        	// order must stay in the same order as getEntries.
        	iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	onEntryClicked(v);
                }
            });

        	// The FrameLayout stacks the speech bubble drawable over the thumbnail. The bubble is
        	// 8dp narrower than the image.
        	final FrameLayout frm = new FrameLayout(getActivity());
        	frm.setLayoutParams(new FrameLayout.LayoutParams(ivWidth, ivHeight));
        	frm.addView(iv);

        	ImageView speech = new ImageView(getActivity());

        	speech.setLayoutParams(new FrameLayout.LayoutParams(ivWidth - (int)(8 * density), ivHeight));
        	speech.setScaleType(ImageView.ScaleType.FIT_XY);
        	speech.setImageDrawable(getResources().getDrawable(R.drawable.profile_bubble));
        	
        	frm.addView(speech);
    		
        	whole.addView(frm);
        	whole.addView(txtContainer);
    		
        	// Cards are appended left to right inside the horizontal scroller.
        	galleryLayout.addView(whole);
    		entryCounter++;
        }

    }
    
    // Downloads the campaign's heading image
    class ImageFetchTask extends AsyncTask<String, Integer, Bitmap> {
        /**
         * Runs on a worker thread. onPostExecute then runs on the main thread, which is why
         * showHeadingImage may touch views.
         */
        @Override
        protected Bitmap doInBackground(String... urls) {
            return downloadBitmap(urls);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onImageDecoded(result);
        }
        
        /**
         * Reads only the first URL. An IOException anywhere in the connection or read returns
         * null, which showHeadingImage ignores.
         */
        protected Bitmap downloadBitmap(String... urls) {
    	    Bitmap bitmap = null;
    	    URLConnection conn;
    	    InputStream is;
    	    
    	    try {
        	    conn = new URL(urls[0]).openConnection();
        	    conn.connect();
        	    is = conn.getInputStream();
    	    
                final BufferedInputStream bis = new BufferedInputStream(is);
                
                final BitmapFactory.Options opts   = new BitmapFactory.Options();
                // Purgeable, input-shareable decoding lets older Android versions reclaim the
                // bitmap's pixel memory under pressure.
                opts.inPurgeable    = true;
                opts.inDither       = false;
                opts.inInputShareable = true;
                // decodeStream returns null when the downloaded bytes are not a decodable image.
                bitmap = BitmapFactory.decodeStream(bis, null, opts);
      	    	
                bis.close();
                is.close();
    	    } catch (IOException e) {
    	    }
    	    
    	    return bitmap;
        }

        protected void onImageDecoded(Bitmap result) {
        	showHeadingImage(result);
        }
    }

    /**
     * Used when the gallery load fails, so the screen shows no stale or partial entries.
     */
    private void hideEntries() {
    	if(contentLayout != null) {
    		contentLayout.setVisibility(View.GONE);
    	}
    	galleryLayout.setVisibility(View.GONE);
    }

    private void onEntryClicked(View v) {
        // The loader is hidden again in onProfilesLoaded.
        MainActivity.getInstance().showLoader(R.string.loader_loading);
    	// The clicked view's id is the entry's index in CampaignManager's list. For example, the
    	// third card has id 2 and maps to getEntries().get(2).
    	final Entry entry = (Entry) CampaignManager.getInstance().getEntries().get(v.getId());
    	if(FeedManager.getInstance().getCurrentItem() != null) {
    		// Passes the signed-in user's Facebook id when there is a current item, and null
    		// otherwise.
    		FeedManager.getInstance().fetchDetails(this, entry.getEntryId(), FeedManager.getInstance().getCurrentItem().getFbId());
    	} else {
    		FeedManager.getInstance().fetchDetails(this, entry.getEntryId(), null);
    	}
    }

    private void shareCampaign(String title, String message) {
        final Uri url = Uri.parse(CampaignManager.getInstance().getAppShareUrl());
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        // The shared text is the app share URL, a blank line, then the message. The caption goes
        // in as the subject.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, url + "\n\n" + message);
        startActivity(Intent.createChooser(intent, "Share Options"));
    }
    
    @SuppressLint("NewApi")
    @Override  
    public void onConfigurationChanged(Configuration config) {       
        // Unlike measureScreenSize, this always recomputes, so rotation or a size change refreshes
        // screenSize.
        super.onConfigurationChanged(config);
        
    	final Point size = new Point();
        WindowManager wm = getActivity().getWindowManager();
        int width;
        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            wm.getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        } else {
            Display d = wm.getDefaultDisplay();
            width = d.getWidth();
            height = d.getHeight();
        }

        if (width > height) {
            screenSize = height;
        } else {
            screenSize = width;
        }
    }
    
	@Override
	public void onUserCompleted(boolean state, GraphUser user, JSONObject json) {
		
	}

	@Override
	public void onCampaignLoaded(boolean state, ApiResult result, JSONObject json) {
		// no-op
	}
	
	@Override
	public void onEntriesLoaded(boolean state, Entry current, ApiResult result, JSONObject json) {
	    // Callbacks can arrive after the fragment is detached. Then getResources and the
	    // transactions would fail, so nothing runs.
	    if(isAdded()) {
    		if(state) {
    		    // A successful load means the user is signed in, so the logout button is shown.
    		    showLogoutButton();
    			if(current != null) {
    				// A returned current entry is stored and only updates the label. enterPending
    				// is left as it is in this case.
    				FeedManager.getInstance().setCurrentItem(current);
    				updateEnterButtonLabel();
    			} else {
    				// Without a returned entry, a pending Enter is consumed. An existing entry id
    				// opens the profile. Otherwise the birth date decides between picture upload
    				// and the underage alert.
    				if(enterPending) {
    					enterPending = false;
    					if(FeedManager.getInstance().getCurrentItem() != null) {
    						if(FeedManager.getInstance().getCurrentItem().getEntryId() != null) {
    							if(FeedManager.getInstance().getCurrentItem().getEntryId().length() > 0) {		    				
    			            		final ProfileDetailFragment pdf = new ProfileDetailFragment();
    			            		pdf.setEntry(FeedManager.getInstance().getCurrentItem());
    								fragmentManager.beginTransaction().replace(R.id.content_frame, pdf).addToBackStack(null).commit();	
    							} else {
    				    			if(CampaignManager.getInstance().isEligibleByBirthDate(FeedManager.getInstance().getCurrentItem().getDateOfBirth())) {
    					    			final PictureUploadFragment puf = new PictureUploadFragment();
    					    			fragmentManager.beginTransaction().replace(R.id.content_frame, puf).addToBackStack(null).commit();
    				    			} else {
    									MainActivity.getInstance().showAlert(getResources().getString(R.string.face_jd_home_underage_title), getResources().getString(R.string.face_jd_home_underage_text));
    				    			}
    							}
    						} else {
    			    			if(CampaignManager.getInstance().isEligibleByBirthDate(FeedManager.getInstance().getCurrentItem().getDateOfBirth())) {
    				    			final PictureUploadFragment puf = new PictureUploadFragment();
    				    			fragmentManager.beginTransaction().replace(R.id.content_frame, puf).addToBackStack(null).commit();
    			    			} else {
									MainActivity.getInstance().showAlert(getResources().getString(R.string.face_jd_home_underage_title), getResources().getString(R.string.face_jd_home_underage_text));
    			    			}
    						}
    					} else {
			    			// With no current item in FeedManager, eligibility is checked against
			    			// CampaignManager's current entry instead.
			    			if(CampaignManager.getInstance().isEligibleByBirthDate(CampaignManager.getInstance().getCurrentEntry().getDateOfBirth())) {
				    			final PictureUploadFragment puf = new PictureUploadFragment();
				    			fragmentManager.beginTransaction().replace(R.id.content_frame, puf).addToBackStack(null).commit();
			    			} else {
								MainActivity.getInstance().showAlert(getResources().getString(R.string.face_jd_home_underage_title), getResources().getString(R.string.face_jd_home_underage_text));
			    			}
    					}
    				}
    			}
    		} else {
    			// On failure, a pending Enter is dropped so a later resume does not reopen the
    			// session.
    			if(isEnterPending()) {
    				enterPending = false;
    			}
    		}
    		// Runs on every attached path, success or failure, ending the loader from
    		// onFacebookUserLoaded.
    		MainActivity.getInstance().hideLoader();
	    }
	}

	@Override
	public void onNumberEntriesLoaded(boolean state, ApiResult result, JSONObject json) {		
		// no-op
	}
	
	@Override
	public void onVoteSubmitted(boolean state, ApiResult result, JSONObject json) {		
		// no-op
	}
	
	@Override
	public void onProfilesLoaded(boolean state, Entry current, ApiResult result, JSONObject json) {
	    if(isAdded()) {
    		MainActivity.getInstance().hideLoader();
    		if(state) {	    
	    		final ProfileDetailFragment pdf = new ProfileDetailFragment();
	    		// Opens the fetched entry through showOtherProfile, as someone else's profile,
	    		// rather than through setEntry.
	    		pdf.showOtherProfile(current);
				fragmentManager.beginTransaction().replace(R.id.content_frame, pdf).addToBackStack(null).commit();
    		} else {
    			// A failed fetch keeps the user on the landing screen with an alert.
    			MainActivity.getInstance().showAlert(getResources().getString(R.string.face_jd_home_failed_title), getResources().getString(R.string.face_jd_home_failed_text));
    		}
	    }
	}

	@Override
	public void onEntryAdded2(boolean state, ApiResult result, JSONObject json) {
	    // On success the loader stays up, because showHeadingImage hides it once the image
	    // arrives. On failure it is hidden here before the alert.
	    if(isAdded()) {
    		if(state) {	    		
    			loadHeadingImage();
        		// Starts the country-specific campaign request after the heading download has been
        		// started.
        		requestCampaign();
    		} else {
    			MainActivity.getInstance().hideLoader();
    			MainActivity.getInstance().showAlert("Sorry!", "Failed to retrieve campaign details.");
    		}
	    }
	}
	
	@Override
	public void onEntryAdded(boolean state, ApiResult result, JSONObject json) {
		// no-op
	}
	
	@Override
	public void onImageUploaded(boolean state, ApiResult result, JSONObject json) {
		// no-op
	}

	@Override
	public void onProfileLoaded(boolean state, ApiResult result, JSONObject json) {
		// no-op
	}
	
	@Override
	public void onEntryDeleted(boolean state, ApiResult result, JSONObject json) {
	    if(isAdded()) {
    		if(state) {
    		    // A pending profile request takes priority over building the gallery and is
    		    // consumed here.
    		    if(showProfileOnLoad) {
    		        showProfileOnLoad = false;
    		        final ProfileDetailFragment pdf = new ProfileDetailFragment();
    		        pdf.setEntry(FeedManager.getInstance().getCurrentItem());
    		        fragmentManager.beginTransaction().replace(R.id.content_frame, pdf).addToBackStack(null).commit();
    		    } else {
    		        // Success without a pending profile fills the gallery. The loader is not
    		        // hidden in this path.
    		        populateEntries();
    		    }
    		} else {
    			// On failure the gallery is hidden and the loader dismissed.
    			hideEntries();
    			MainActivity.getInstance().hideLoader();
    		}
	    }
	}

	@Override
	public void onRequestCompleted(boolean state, Response response,
			JSONObject json) {
		
	}
}
