/*
 * Shows the photo the user picked as step 2 of the entry flow and lets them confirm it, go back,
 * or choose another one from a context menu. setPhoto supplies the bitmap and source URL before
 * the view is built, because bindViews calls loadPhoto, which shows the local bitmap unless
 * uploaded is true. When uploaded is true, it downloads resizedUrl on an AsyncTask and passes the
 * result to showBitmap. Confirm either moves straight to FaceJdEntryFormFragment or calls
 * CampaignManager.loadEntryPage with this fragment as the callback. Of the CampaignCallback
 * methods, only onProfileLoaded does anything: it moves on when the call succeeds and shows an
 * error when it fails.
 */
package com.jd.jdsports.castingentry;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.sdk.error.ApiResult;
import com.app.sdk.campaign.callback.CampaignCallback;
import com.d.a.feed.CampaignManager;
import com.d.a.feed.Entry;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.image.BitmapUtils;
import com.jd.jdsports.womens.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class PictureConfirmFragment extends Fragment implements CampaignCallback {

    protected View rootView;
    protected CustomTextView headingText;
    protected ImageView photoView;
    protected CustomButton confirmButton;
    protected CustomButton changeButton;
    protected CustomButton addAnotherButton;

    private FragmentManager fragmentManager;
    private FragmentActivity activity;

    private ScreenChangeListener callbackListener;

    /**
     * The locally picked image, shown while uploaded is false.
     */
    private Bitmap bitmap;
    /**
     * Passed to loadEntryPage when the user confirms before an upload result has been applied.
     */
    private String imageUrl;
    /**
     * Set by applyResult; decides whether loadPhoto downloads the resized image and whether
     * confirm skips the loadEntryPage call.
     */
    private boolean uploaded;
    /**
     * Read from the "resizedImageURL" key in applyResult and downloaded by loadPhoto once uploaded
     * is true.
     */
    private String resizedUrl;


    /**
     * Set in onCreate to the most recently created instance.
     */
    private static PictureConfirmFragment current;

    public PictureConfirmFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement ScreenChangeListener, because onCreateView reports
            // the screen state through it.
            callbackListener = (ScreenChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = getActivity();
        // Kept for the confirm and change listeners and onProfileLoaded, which replace or pop
        // fragments in content_frame.
        fragmentManager = activity.getSupportFragmentManager();

        rootView = inflater.inflate(R.layout.fragment_face_jd_entry_form_picture_confirm, container, false);

        bindViews(rootView);

        // Reports the Empty screen state to the host on each view creation.
        callbackListener.onScreenChanged(MainActivity.ScreenState.Empty);

        return rootView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        current = this;

        setHasOptionsMenu(true);
    }

    /**
     * loadPhoto reads these during bindViews, so call this before the view is created.
     */
    public void setPhoto(Bitmap bitmap, String imageUrl) {
        this.bitmap = bitmap;
        this.imageUrl = imageUrl;
    }

    private void bindViews(View view) {

        headingText = (CustomTextView) view.findViewById(R.id.face_jd_entry_form_picture_confirm_heading_create_profile);
        String copyText     = getResources().getString(R.string.face_jd_entry_form_picture_confirm_heading_create_profile_text);
        String stepPrefix   = "";
        // The flow has five steps when the OG action is enabled and four otherwise; this screen is
        // step 2 either way.
        if(CampaignManager.getInstance().isCreateOgActionEnabled()) {
            stepPrefix = "STEP 2 OF 5:";
        } else {
            stepPrefix = "STEP 2 OF 4:";
        }

        headingText.setText(stepPrefix + " " + copyText);

        photoView = (ImageView) view.findViewById(R.id.face_jd_entry_form_picture_confirm_photo);
        photoView.setBackgroundColor(Color.TRANSPARENT);
        photoView.setEnabled(false);

        loadPhoto();

        confirmButton = (CustomButton) view.findViewById(R.id.face_jd_entry_form_picture_confirm_confirm_button);
        confirmButton.setOnClickListener(confirmListener);

        changeButton = (CustomButton) view.findViewById(R.id.face_jd_entry_form_picture_confirm_change_button);
        changeButton.setOnClickListener(changeListener);

        addAnotherButton = (CustomButton) view.findViewById(R.id.face_jd_entry_form_picture_confirm_add_another_button);
        addAnotherButton.setOnClickListener(addAnotherListener);
        // Registering the button lets addAnotherListener open the photo options menu built in
        // onCreateContextMenu.
        registerForContextMenu(addAnotherButton);
    }

    ///
    /// Upload
    ///

    public void applyResult(boolean success, JSONObject json)
    {
        // uploaded is set before the JSON is read, so if the key lookup throws, the exception is
        // ignored and resizedUrl keeps its previous value.
        this.uploaded = success;

        try {
            resizedUrl = json.getString("resizedImageURL");

        } catch(Exception ex) {

        }
    }

    public void loadPhoto()
    {
        // When uploaded is false, the in-memory bitmap is shown at once; when it is true, the
        // resized image is fetched from the network.
        if(uploaded)
        {
            ImageDownloadTask task = new ImageDownloadTask();
            task.execute(new String[]{resizedUrl});
        }
        else
        {
            BitmapDrawable bitmapDrawable = BitmapUtils.toDrawable(bitmap, getActivity().getResources());
            photoView.setImageDrawable(bitmapDrawable);
            photoView.invalidate();

            // The loader is hidden here for the local path only; the download path hides it in
            // showBitmap.
            MainActivity.getInstance().hideLoader();
        }
    }

    ///
    /// Listeners
    ///

    View.OnClickListener confirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // If a result has already been applied, the form opens directly; otherwise
            // loadEntryPage runs and onProfileLoaded decides the next screen.
            if(uploaded)
            {
                FaceJdEntryFormFragment fragmentB = new FaceJdEntryFormFragment();
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragmentB).addToBackStack(null).commit();
            }
            else
            {
                // The loader stays visible until onProfileLoaded handles the outcome.
                MainActivity.getInstance().showLoader(R.string.loader_loading);
                CampaignManager.getInstance().loadEntryPage(imageUrl, 0, PictureConfirmFragment.this);
            }
        }
    };

    View.OnClickListener addAnotherListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getActivity().openContextMenu(addAnotherButton);
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Photo Options");

        PackageManager pm = getActivity().getPackageManager();
        // Either a back or a front camera is enough to offer "Take New".
        final boolean _hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

        if(_hasCamera)  {
            menu.add(0, v.getId(), 0, "Take New");
        }

        menu.add(0, v.getId(), 0, "Choose from Library");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are matched by their title text, so these strings must stay identical to the ones
        // added in onCreateContextMenu.
        if (item.getTitle().equals("Take New"))
        {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {
                // Request code 1 is the one onRequestPermissionsResult checks for.
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1);

            } else {
                MainActivity.getInstance().startCameraCapture(1);
            }
        }
        else if(item.getTitle().equals("Choose from Library"))
        {
            MainActivity.getInstance().pickImage();
        }
        else
        {
            // Returning false lets other handlers process menu items this fragment did not add.
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 comes from "Take New" above; the camera opens once it is granted.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MainActivity.getInstance().startCameraCapture(1);
        }
    }

    View.OnClickListener changeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Returns to the fragment below this one on the back stack.
            fragmentManager.popBackStack();
        }
    };

    ///
    /// Remaining Callbacks
    ///

    @Override
    public void onEntryDeleted(boolean success, ApiResult error,JSONObject campaign) {

    }

    @Override
    public void onEntryAdded2(boolean success, ApiResult error,JSONObject campaign) {

    }

    @Override
    public void onNumberEntriesLoaded(boolean success, ApiResult error, JSONObject campaign) {

    }

    @Override
    public void onImageUploaded(boolean success, ApiResult error, JSONObject campaign) {

    }

    @Override
    public void onCampaignLoaded(boolean success, ApiResult error, JSONObject campaign) {

    }

    @Override
    public void onVoteSubmitted(boolean success, ApiResult error, JSONObject campaign) {

    }

    @Override
    public void onEntriesLoaded(boolean networkResult,
                                Entry topEntry, ApiResult error,JSONObject campaign) {

    }

    @Override
    public void onProfileLoaded(boolean success, ApiResult error,
                                JSONObject json) {
        // The callback can arrive after the fragment has been detached; the guard stops fragment
        // transactions and alerts in that case.
        if(isAdded()) {

            if(success) {
                FaceJdEntryFormFragment fragmentB = new FaceJdEntryFormFragment();
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragmentB).addToBackStack(null).commit();

            } else {
                // On failure the loader shown by confirm is hidden before the alert appears.
                MainActivity.getInstance().hideLoader();
                MainActivity.getInstance().showAlert("ERROR", "Unable to upload image.");
            }
        }
    }

    /**
     * Task class that downloads an image from the given URL
     *
     *
     */
    class ImageDownloadTask extends AsyncTask {

        /**
         * Runs off the main thread and downloads the bitmap
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because loadPhoto passes a String[] to execute, so params is that
            // same array.
            return downloadBitmap((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliver((Bitmap)o);
        }

        /**
         * Downloads the image
         * @param params -- URl of the image
         * @return - a bitmap that has been decoded from the stream
         */
        protected Bitmap downloadBitmap(String... params) {

            // Only the first URL is used; loadPhoto passes exactly one.
            final String url = params[0];

            URL imageURL;
            Bitmap mBitmapIn = null;

            try{
                imageURL = new URL(url);

                URLConnection imageConnection = imageURL.openConnection();
                imageConnection.connect();

                InputStream inputStream = imageConnection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Purgeable, input-shareable decoding lets the system reclaim the pixel memory,
                // and dithering is turned off.
                options.inPurgeable = true;
                options.inDither = false;
                options.inInputShareable = true;

                // decodeStream returns null for data it cannot decode, and an IOException also
                // leaves null, so showBitmap can receive null.
                mBitmapIn = BitmapFactory.decodeStream(bufferedInputStream, null, options);

                bufferedInputStream.close();
                inputStream.close();
            }
            catch (IOException iOE){}

            return mBitmapIn;
        }

        /**
         * Delivers the result to the image view
         * @param f Bitmap
         */
        protected void deliver(Bitmap f){
            showBitmap(f);
        }
    }
    private void showBitmap(final Bitmap b){
        if(isAdded()) {
            // onPostExecute already runs on the main thread, so runOnUiThread runs this right away
            // rather than posting it.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    final BitmapDrawable bitmapDrawable = BitmapUtils.toDrawable(b, getActivity().getResources());
                    photoView.setImageDrawable(bitmapDrawable);
                }
            });

            // Ends the loading state once the downloaded image is handed to the view.
            MainActivity.getInstance().hideLoader();
        }
    }
}
