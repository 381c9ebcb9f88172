/*
 * Shows step 1 of the entry flow: a heading with the step count and one upload button. The button
 * opens a photo options menu offering "Take New" (only on devices with a camera) and "Choose from
 * Library". Both options are handed to MainActivity. When the camera permission is missing, it is
 * requested with code 1, and the capture starts only once the permission is granted. The loader is
 * hidden as soon as the views are bound.
 */
package com.jd.jdsports.castingentry;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.d.a.feed.CampaignManager;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.womens.R;

public class PictureUploadFragment extends Fragment {

    protected View rootView;
    protected CustomTextView headingText;

    protected CustomButton uploadButton;

    private ScreenChangeListener callbackListener;

    private static PictureUploadFragment current;

    public PictureUploadFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Uses getActivity() rather than the context argument, so the host activity itself
            // must implement ScreenChangeListener.
            callbackListener = (ScreenChangeListener) getActivity();
        }
        catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_face_jd_entry_form_picture, container, false);

        bindViews(rootView);

        // Reports the Empty screen state to the host on each view creation.
        callbackListener.onScreenChanged(MainActivity.ScreenState.Empty);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;

        setHasOptionsMenu(true);

    }

    private void bindViews(View view) {

        headingText = (CustomTextView) view.findViewById(R.id.face_jd_entry_form_picture_heading_create_profile);
        String stepPrefix   = "";
        // Five steps with the OG action enabled, four otherwise; this screen is step 1 in both
        // cases.
        if(CampaignManager.getInstance().isCreateOgActionEnabled()) {
            stepPrefix = "STEP 1 OF 5:";
        } else {
            stepPrefix = "STEP 1 OF 4:";
        }
        String copyText     = getResources().getString(R.string.face_jd_entry_form_picture_heading_create_profile_text);

        headingText.setText(stepPrefix + " " + copyText);

        uploadButton = (CustomButton) view.findViewById(R.id.face_jd_entry_form_picture_upload_button);
        uploadButton.setOnClickListener(uploadListener);

        // Registering the button lets uploadListener open the menu built in onCreateContextMenu.
        registerForContextMenu(uploadButton);

        // Ends any loading state left from the previous screen once this screen is ready.
        MainActivity.getInstance().hideLoader();

    }

    View.OnClickListener uploadListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getActivity().openContextMenu(uploadButton);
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

        // Items are matched by title text, so these strings must stay identical to the ones added
        // in onCreateContextMenu.
        if (item.getTitle().equals("Take New"))
        {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {
                // Request code 1 ties this request to the case handled in
                // onRequestPermissionsResult.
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
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request is interrupted, so the length check comes
                // before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MainActivity.getInstance().startCameraCapture(1);
                }
        }
    }
}
