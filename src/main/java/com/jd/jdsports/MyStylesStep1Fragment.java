package com.jd.jdsports;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.image.BitmapUtils;
import com.jd.jdsports.womens.R;

import java.io.File;
import java.io.IOException;

public class MyStylesStep1Fragment extends DialogFragment {
    protected View rootView;
    private String cameraImagePath;
    private CustomButton galleryButton;
    private CustomButton cameraButton;
    private com.jd.jdsports.callbacks.ScreenChangeListener listener;



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (com.jd.jdsports.callbacks.ScreenChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentUpdatedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_styles_step1, container, false);

        // Tells the host activity to show its default screen state.
        listener.onScreenChanged(MainActivity.ScreenState.Default);

        this.galleryButton = CustomButton.class.cast(rootView.findViewById(R.id.my_styles_step1_gallery_button));
        this.galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Start gallery
                launchGalleryPick();
            }
        });

        this.cameraButton = CustomButton.class.cast(rootView.findViewById(R.id.my_styles_step1_camera_button));
        this.cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(getActivity(),
                        android.Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1. On a grant, onRequestPermissionsResult continues with
                    // launchCamera.
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            1);
                } else {
                    //Granted
                    launchCamera();
                }
            }
        });

        // Request code 0. Its result turns both buttons on or off.
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //Permission is not granted

            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }

        PackageManager pm = getActivity().getPackageManager();
        // The camera button is disabled when the device has neither a back nor a front camera.
        if (!(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
                ) {
            cameraButton.setEnabled(false);
        }

        return rootView;
    }

    //Launches the gallery picker
    private void launchGalleryPick() {

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");

        // 22 is the request code that onActivityResult treats as a gallery pick.
        startActivityForResult(photoPickerIntent, 22);
    }

    private void launchCamera() {
        // Ensure that there's a camera activity to handle the intent
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can take a picture, nothing happens.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = BitmapUtils.createImageFile();
                // The path is stored before the camera starts, because the camera result carries
                // no URI.
                cameraImagePath = "file://" + photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app writes the full-size photo into this file.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, 23);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The crop screen is opened for every result, including cancelled ones. The bundle then
        // has no "target", so the crop screen loads no image and starts in camera mode.
        Fragment fragment = new MyStylesCropFragment();
        Bundle bundle = new Bundle();
        switch (requestCode) {
            case 22:
                //Picked from gallery
                if (resultCode == Activity.RESULT_OK) {
                    // The gallery returns the picked image's URI. It is passed on as a string and
                    // reparsed by the crop screen.
                    Uri imageUri = data.getData();
                    bundle.putBoolean("chooser", true);
                    bundle.putString("target", imageUri.toString());

                }
                break;
            case 23:
                //returning from camera
                if (resultCode == Activity.RESULT_OK) {
                    // "chooser" false makes the crop screen's redo button reopen the camera.
                    bundle.putBoolean("chooser", false);
                    bundle.putString("target", cameraImagePath);
                }
                break;
        }

        fragment.setArguments(bundle);


        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The crop screen is added over this one and put on the back stack, so Back returns here.
        FragmentTransaction transaction = fm.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Storage result. A grant re-enables the gallery button and enables the camera button
            // only where camera hardware exists. A denial or cancelled request disables both.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PackageManager pm = getActivity().getPackageManager();
                    cameraButton.setEnabled(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                            || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
                    galleryButton.setEnabled(true);
                } else {
                    // permission denied, boo!
                    cameraButton.setEnabled(false);
                    galleryButton.setEnabled(false);

                }
                return;
            }
            // Camera result. The camera opens only on a grant.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                }
                return;
            }
        }
    }
}
