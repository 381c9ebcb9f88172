/*
 * Shows a preview of an entry to share, with its first image or the app logo, the entrant's name
 * and the campaign description, plus a text field for a message. setShareData must be called
 * before the view is created, because populateViews reads the entry while the view is built.
 * Publishing hands the entry and message to MainActivity.shareProfile with this fragment as the
 * FacebookCallback; onRequestCompleted then clears the back stack and shows the home screen
 * followed by the completion screen, as the skip button does. A global layout listener hides the
 * preview and buttons while the soft keyboard takes up the screen.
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
import com.d.a.feed.CampaignManager;
import com.d.a.feed.Entry;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.facebook.callbacks.FacebookCallback;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomEditText;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.womens.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceShareFragment extends Fragment implements FacebookCallback {

  private static FaceShareFragment instance;

  protected View rootView;
  protected CustomTextView headingText;
  protected CustomTextView subheadingText;
  protected CustomEditText details;
  protected RelativeLayout publishContainer;
  protected ImageView postFrameImage;
  protected ImageView publishImage;
  protected CustomTextView publishCaption;
  protected CustomTextView publishSubcaption;
  protected CustomButton publishButton;
  protected CustomButton skipButton;
  protected LinearLayout buttonContainer;

  private ScreenChangeListener listener;

  private FragmentManager fragmentManager;
  private FragmentActivity activity;

  /**
   * Entry to share, set only by setShareData; populateViews needs it unless the default image is
   * used, and the caption always reads it.
   */
  private Entry shareItem;

  /**
   * When true the preview shows the logo and the publish button does nothing.
   */
  private boolean useDefaultImage = false;
  /**
   * Chooses the skip button label (SKIP or CLOSE) and whether it resets navigation or just pops
   * this screen.
   */
  private boolean skipAllowed = false;
  /**
   * Tracks keyboard state so views are restored once after the keyboard hides, not on every layout
   * pass.
   */
  private boolean keyboardShown = false;

  /**
   * Kept in a field so onDestroyView can remove it from the view tree.
   */
  private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

  // Called en route to being created or when a new fragment instance is being created
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // This makes sure that the container activity has implemented
    // the callback interface. If not, it throws an exception
    try {
      // Screen changes are reported to the host activity, so it must implement
      // ScreenChangeListener.
      listener = (ScreenChangeListener) getActivity();
    } catch (ClassCastException e) {
      throw new ClassCastException(getActivity().toString() + " must implement OnHeadlineSelectedListener");
    }
  }

  // Android calls this when it's time to "inflate" or create your fragment's view hierarchy,
  // and attach it to the given parent View.
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    activity = getActivity();
    fragmentManager = activity.getSupportFragmentManager();

    rootView = inflater.inflate(R.layout.fragment_face_jd_share, container, false);

    bindViews(rootView);

    buttonContainer = (LinearLayout) rootView.findViewById(R.id.face_jd_share_button_container);

    // hide the buttons and publish preview while the soft keyboard takes up the screen
    keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

      @Override
      public void onGlobalLayout() {
        // Layout passes can still arrive after detachment, when getResources would fail.
        if (!isAdded()) {
          return;
        }

        // The gap between the window root and this view grows when the keyboard resizes it; with
        // heightPixels 1920 the limit is 640, so a gap of 800 counts as the keyboard being open.
        int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
        if (heightDiff > getResources().getDisplayMetrics().heightPixels / 3) {
          keyboardShown = true;
          buttonContainer.setVisibility(View.GONE);
          publishContainer.setVisibility(View.GONE);
          postFrameImage.setVisibility(View.GONE);

          if (activity != null && DeviceUtil.isTablet(activity)) {
            buttonContainer.setVisibility(View.GONE);
            publishContainer.setVisibility(View.GONE);
            postFrameImage.setVisibility(View.GONE);
          }
        } else if (keyboardShown){
          keyboardShown = false;
          buttonContainer.setVisibility(View.VISIBLE);
          publishContainer.setVisibility(View.VISIBLE);
          postFrameImage.setVisibility(View.VISIBLE);

          if (activity != null && DeviceUtil.isTablet(activity)) {
            buttonContainer.setVisibility(View.VISIBLE);
            publishContainer.setVisibility(View.VISIBLE);
            postFrameImage.setVisibility(View.VISIBLE);
          }
        }
      }
    };
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

    listener.onScreenChanged(MainActivity.ScreenState.Empty);

    return rootView;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;
    setHasOptionsMenu(true);
    // setShareData is not called again when the activity is recreated, so the entry is kept.
    setRetainInstance(true);
  }

  @Override
  public void onDestroyView() {
    // The instance is retained across activity recreation while its views are not, so the listener
    // tied to the old view is removed here.
    if (rootView != null && keyboardLayoutListener != null) {
      rootView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
      keyboardLayoutListener = null;
    }
    super.onDestroyView();
  }

  /**
   * Call before the fragment's view is created, since populateViews runs inside onCreateView.
   */
  public void setShareData(Entry item, boolean defaultImage, boolean skipAllowed) {
    this.useDefaultImage = defaultImage;
    this.skipAllowed = skipAllowed;
    shareItem = item;
  }

  private void bindViews(View view) {
    headingText = (CustomTextView) view.findViewById(R.id.face_jd_share_heading_share);
    subheadingText = (CustomTextView) view.findViewById(R.id.face_jd_share_subheading_share);
    details = (CustomEditText) view.findViewById(R.id.face_jd_share_details);
    publishContainer = (RelativeLayout) view.findViewById(R.id.face_jd_share_publish_container);
    publishImage = (ImageView) view.findViewById(R.id.face_jd_share_publish_image);
    publishCaption = (CustomTextView) view.findViewById(R.id.face_jd_share_publish_caption);
    publishSubcaption = (CustomTextView) view.findViewById(R.id.face_jd_share_publish_subcaption);
    postFrameImage = (ImageView) view.findViewById(R.id.face_jd_share_post_frame_image);
    publishButton = (CustomButton) view.findViewById(R.id.face_jd_share_publish_button);
    publishButton.setOnClickListener(publishClickListener);
    skipButton = (CustomButton) view.findViewById(R.id.face_jd_share_skip_button);
    skipButton.setOnClickListener(skipClickListener);

    // Needs every view above to be bound first.
    populateViews();

    MainActivity.getInstance().hideLoader();
  }

  private void populateViews() {
    subheadingText.setText(getResources().getText(R.string.face_jd_share_heading_share_title_text));
    details.setHint("Say something about this...");

    if (skipAllowed) {
      skipButton.setText(">SKIP");
    } else {
      skipButton.setText(">CLOSE");
    }

    headingText.setText("STEP 4 OF 5: " + getResources().getString(R.string.face_jd_share_heading_share_text));

    if (useDefaultImage) {
      publishImage.setBackgroundResource(R.drawable.logo);
    } else {
      // Uses the "imageURL" of the first image; if images are missing or malformed the error is
      // printed and the preview stays empty.
      try {
        JSONArray images = shareItem.getImages();
        JSONObject object = images.getJSONObject(0);
        ImageLoader.loadImage(getActivity(), object.getString("imageURL"), publishImage);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    publishCaption.setText(shareItem.getForename() + " " + shareItem.getSurname());
    publishSubcaption.setText(CampaignManager.getInstance().getEntryOgDescription());
  }

  View.OnClickListener publishClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // With the default image there is no entry image to share, so the click is ignored.
      if (!useDefaultImage) {
        MainActivity.getInstance().shareProfile(FaceShareFragment.this, shareItem, details.getText().toString());
      }
    }
  };

  View.OnClickListener skipClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (skipAllowed) {
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole back stack; home
        // and then the completion screen are pushed, so Back from completion lands on home.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FaceHomeFragment fragment = new FaceHomeFragment();
        fragment.setSkipResumeRefresh(true);
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment)
            .addToBackStack(null).commit();

        fragmentManager.beginTransaction().replace(R.id.content_frame, new EntryFormCompleteFragment())
            .addToBackStack(null).commit();
      } else {
        // In close mode only this screen is removed, returning to the previous one.
        fragmentManager.popBackStack();
      }
    }
  };

  @Override
  public void onUserCompleted(boolean success, GraphUser user, JSONObject content) {
    // do nothing
  }

  /**
   * Called when the share request finishes; success is not checked, so failure leads to the same
   * navigation.
   */
  @Override
  public void onRequestCompleted(boolean success, Response response, JSONObject content) {
    // The response can arrive after the fragment has left, when its fragment manager transactions
    // must not run.
    if (isAdded()) {
      fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

      FaceHomeFragment fragment = new FaceHomeFragment();
      fragment.setSkipResumeRefresh(true);
      fragmentManager.beginTransaction().replace(R.id.content_frame, fragment)
          .addToBackStack(null).commit();

      fragmentManager.beginTransaction().replace(R.id.content_frame, new EntryFormCompleteFragment())
          .addToBackStack(null).commit();
    }
  }
}
