/*
 * Shows a picked or photographed image in a zoomable view and turns the zoomed region into a
 * shareable JPEG. The "target" argument gives the first image URI and "chooser" decides whether
 * the redo button reopens the gallery or the camera. LoadImageTask decodes a downsampled,
 * EXIF-rotated copy into the shared sourceBitmap field, and CropBitmapTask later reads that field
 * with the view's zoomed rectangle. It may draw the style graphic along the bottom, saves the file
 * and writes shareUri, and then shareImage sends it. A crop run before any load has succeeded
 * finds sourceBitmap null and shares nothing.
 */
package com.jd.jdsports;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.image.BitmapUtils;
import com.jd.jdsports.util.image.TouchImageView;
import com.jd.jdsports.womens.R;
import com.d.a.callback.DualCallback;
import com.app.core.model.tile.chapters.ChapterListLoader;
import com.app.sdk.error.ApiResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MyStylesCropFragment extends DialogFragment implements DualCallback {
    protected View rootView;
    private TouchImageView imageView;
    /**
     * Written by LoadImageTask on a background thread and read by CropBitmapTask. It is null while
     * a load is running and after a failed decode.
     */
    private Bitmap sourceBitmap = null;
    /**
     * URI of the image on screen. It comes from the "target" argument, from a gallery result, or
     * from launchCamera, which sets it before the camera runs so that result code 23 can reload
     * from it.
     */
    private Uri imageUri = null;
    /**
     * Set by CropBitmapTask.saveBitmap once a JPEG is written. It is cleared at the start of every
     * crop, so a failed crop never resends an older file.
     */
    private Uri shareUri = null;
    /**
     * Full-size dimensions from the bounds-only decode pass, taken before any downsampling.
     */
    private int imageWidth;
    private int imageHeight;
    private com.jd.jdsports.callbacks.ScreenChangeListener listener;
    /**
     * True means redo reopens the gallery and false means it reopens the camera. onCreateView
     * overwrites it from the "chooser" argument.
     */
    private boolean chooserMode = true;
    CustomButton redoButton;
    /**
     * Decides whether the crop gets the style graphic drawn over it. Nothing in this class changes
     * it, so the overlay branch runs unless another class sets it.
     */
    boolean applyOverlay = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ScreenChangeListener. Otherwise attaching fails
            // with a ClassCastException.
            listener = (com.jd.jdsports.callbacks.ScreenChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentUpdatedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_styles_crop, container, false);

        // Locks the screen to portrait while this fragment exists. onDestroy releases the lock.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        imageView = (TouchImageView) rootView.findViewById(R.id.touch_image);

        // Storage permission uses request code 0. Its result enables or disables the redo button
        // in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //Permission is not granted, request it

            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }

        //Button to re-get the photo
        redoButton = (CustomButton) rootView.findViewById(R.id.my_styles_crop_redo_button);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the source the image first came from.
                if (chooserMode) {
                    launchGalleryPick();
                } else {
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            android.Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Request code 1. If permission is granted, onRequestPermissionsResult
                        // continues by calling launchCamera.
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                1);
                    } else {
                        //Granted
                        launchCamera();
                    }
                }
            }
        });

        CustomButton cropButton = (CustomButton) rootView.findViewById(R.id.my_styles_crop_share_button);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user must confirm before cropping. Yes crops and shares, and No closes this
                // screen without cropping.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.my_styles_crop_reminder_title_text))
                        .setMessage(getResources().getString(R.string.my_styles_crop_reminder_details_text))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The zoomed rectangle is read at the moment of confirmation. The
                                // crop itself is cut from the already decoded sourceBitmap, not
                                // from the file.
                                RectF rectF = imageView.getZoomedRect();
                                new CropBitmapTask(imageUri, rectF).execute();

                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Leaves without cropping and without sharing.
                                MyStylesCropFragment.this.dismiss();
                            }
                        }).show();


            }
        });

        CustomButton termsButton = (CustomButton) rootView.findViewById(R.id.my_styles_crop_terms_button);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTerms();
            }
        });

        Bundle bundle = getArguments();
        String fileUri = "";
        // When the bundle has no "target" key, getString returns null and no load starts. A
        // missing "chooser" key reads as false, which means camera mode.
        if (bundle != null) {
            fileUri = bundle.getString("target");
            chooserMode = bundle.getBoolean("chooser");

        }
        // With a non-null target, the image is decoded off the UI thread and shown when ready.
        if (fileUri != null) {
            imageUri = Uri.parse(fileUri);

            //Get a new bitmap at memory allowed dimensions
            LoadImageTask imageTask = new LoadImageTask();
            imageTask.execute(imageUri);

        }

        if (chooserMode) {
            redoButton.setText(getResources().getString(R.string.my_styles_crop_redo_choose_button_text));
        } else {
            redoButton.setText(getResources().getString(R.string.my_styles_crop_redo_take_button_text));

        }

        // Tells the host activity to show its default screen state.
        listener.onScreenChanged(MainActivity.ScreenState.Default);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the portrait lock set in onCreateView.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 22 and 23 are the request codes used by launchGalleryPick and launchCamera.
        switch (requestCode) {
            case 22:
                //Picked from gallery
                if (resultCode == Activity.RESULT_OK) {
                    // The gallery returns the picked image's URI in the result intent.
                    imageUri = data.getData();
                    LoadImageTask imageTask = new LoadImageTask();
                    imageTask.execute(imageUri);
                }
                break;
            case 23:
                //returning from camera
                if (resultCode == Activity.RESULT_OK) {
                    //Decode from the original shared file
                    LoadImageTask imageTask = new LoadImageTask();
                    // The camera returns no URI here. The photo was written to the file whose URI
                    // launchCamera stored in imageUri.
                    imageTask.execute(imageUri);

                }
                break;
        }

    }

    //Launches the gallery picker
    private void launchGalleryPick() {

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");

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
                // If creating the file throws, photoFile stays null and the camera is not started.
                photoFile = BitmapUtils.createImageFile();
                imageUri = Uri.parse("file://" + photoFile.getAbsolutePath());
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

    //Share the capture image
    private void shareImage() {
        // shareUri is null until a crop has been saved, and null again after a failed crop or
        // save. In that case nothing is shared.
        if (shareUri != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            // The share target starts in its own task.
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.putExtra(Intent.EXTRA_STREAM, shareUri);
            if (isPackageInstalled("com.instagram.android")) {
                share.setPackage("com.instagram.android");
            }
            startActivity(share);
        }
    }

    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed.
            // That exception is the only way this method returns false.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    //Shows the terms and conditions
    private void showTerms() {
        // The terms are requested with this fragment as the callback. onSuccess then receives the
        // html.
        ChapterListLoader.getInstance().loadTerms(this);
    }

    @Override
    public void onFail(boolean running, ApiResult apiResult) {

    }

    @Override
    public void onSuccess(boolean running, String html, ApiResult apiResult) {
        // The html is ignored when the fragment has been detached or running is false.
        if (this.isAdded()) {
            if (running) {
                openHtmlPage(html);
            }
        }
    }

    private void openHtmlPage(String html) {
        Intent intent = new Intent(getActivity(), HtmlActivity.class);
        intent.putExtra("html", html);

        getActivity().startActivity(intent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Storage result. Without the permission the redo button is disabled, because no new
            // image could be used.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    redoButton.setEnabled(true);
                } else {
                    // permission denied, boo!
                    redoButton.setEnabled(false);

                }
                return;
            }
            // Camera result. The camera opens only on a grant. A denial or a cancelled request
            // (empty arrays) does nothing.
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

    //Crop background thread
    private class CropBitmapTask extends AsyncTask<Void, Void, Void> {
        /**
         * Edges are fractions of the image, from 0 to 1, as returned by the view's zoomed
         * rectangle.
         */
        private RectF cropRect;
        private Uri imageUri;

        public CropBitmapTask(Uri imageUri, RectF rectF) {
            this.imageUri = imageUri;
            this.cropRect = rectF;
        }

        @Override
        protected Void doInBackground(Void... params) {

            Bitmap bitmap = null;


            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;


            // Cleared first, so the UI-thread share step finds null when the decode, region or
            // save fails.
            shareUri = null;
            // No image has loaded yet, so there is nothing to crop or share.
            if (sourceBitmap == null) {
                return null;
            }

            //scale the crop region
            int bitmapWidth = sourceBitmap.getWidth();
            int bitmapHeight = sourceBitmap.getHeight();

            Rect cropRegion = new Rect();
            int left = 0;
            int right = 0;
            int top = 0;
            int bottom = 0;

            if (cropRect.left == 0.0) {
                left = 0;
            } else {
                // bitmapWidth / 100f keeps the fraction. For example, width 1150 and left 0.25
                // give 11.5 * 25 = 287.
                left = (int) ((bitmapWidth / 100f) * ((float)cropRect.left * 100));
            }
            // right is left plus the scaled width. For width 1150, left 0.25 and width 0.5: 287 +
            // (int)(11.5 * 50) = 287 + 575 = 862.
            right = left + (int) ((bitmapWidth / 100f) * ((float)cropRect.width() * 100));
            if (cropRect.top == 0.0) {
                top = 0;
            } else {
                // The same scaling is used vertically. For height 1600 and top 0.1: 16 * 10 = 160.
                // A bottom of 0.6 gives 960.
                top = (int) ((bitmapHeight / 100f) * ((float)cropRect.top * 100));
            }
            if (cropRect.bottom == 0.0) {
                bottom = 0;
            } else {
                bottom = (int) ((bitmapHeight / 100f) * ((float)cropRect.bottom * 100));
            }
            cropRegion.left = left;
            cropRegion.right = right;
            cropRegion.top = top;
            cropRegion.bottom = bottom;

            // Cuts the pixel rectangle out of sourceBitmap. A null return skips both saving and
            // the overlay.
            bitmap = BitmapUtils.decodeRegion(sourceBitmap, options, cropRegion);

            if (bitmap != null) {

                if(!applyOverlay) {
                    saveBitmap(bitmap);
                } else {
                    // Copies the crop onto a new bitmap of the same size and config, so the
                    // overlay is drawn on a separate canvas.
                    Bitmap overlaidBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                    Canvas canvas = new Canvas(overlaidBitmap);
                    canvas.drawBitmap(bitmap, new Matrix(), null);

                    //Overlay the style graphic along the bottom of the bitmap
                    Bitmap styleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.styles_overlay, null);
                    float overlayScale = 1.0f;
                    float width = styleBitmap.getWidth();
                    float height = styleBitmap.getHeight();
                    // The scale makes the graphic exactly as wide as the crop. For a 300 px
                    // graphic on a 600 px crop, the scale is 2.
                    overlayScale = (float)bitmap.getWidth() / width;
                    width *= overlayScale;
                    height *= overlayScale;

                    // The graphic's bottom quarter hangs below the image. For a 600x800 crop with
                    // a 300x100 graphic: the height becomes 200, so yPos = 800 - 200 + 50 = 650,
                    // and the 50 px below 800 is clipped.
                    float yPos = (float)bitmap.getHeight() - height + height / 4.0f;
                    Matrix matrix = new Matrix();
                    matrix.postTranslate(0, yPos);
                    // preScale puts the scale before the translate, so the graphic is scaled at
                    // the origin and then moved down by yPos.
                    matrix.preScale(overlayScale, overlayScale);

                    Paint paint = new Paint();
                    // Bitmap filtering smooths the upscaled graphic.
                    paint.setFilterBitmap(true);

                    canvas.drawBitmap(styleBitmap, matrix, paint);

                    saveBitmap(overlaidBitmap);
                }
            }

            return null;
        }

        /**
         * Writes to one fixed file, <external storage>/myjdstyle/jdstyleshareimage.jpg, so each
         * crop replaces the previous one.
         */
        private void saveBitmap(Bitmap bitmap) {
            if(bitmap != null) {
                String storageString = Environment.getExternalStorageDirectory().toString();
                File storageFile = new File(storageString + "/myjdstyle");
                // Creates the folder when it is missing.
                storageFile.mkdirs();



                File file = new File(storageFile, "jdstyleshareimage.jpg");
                // Removes the previous share image before writing the new one.
                if (file.exists()) {
                    file.delete();
                }
                try {
                    file.createNewFile();
                    FileOutputStream out = new FileOutputStream(file);
                    // JPEG quality 90.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();

                    // Set only after the stream is flushed and closed, so sharing starts from a
                    // complete file.
                    shareUri = Uri.fromFile(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any write failure leaves nothing to share.
                    shareUri = null;
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground and then starts the share, which does
            // nothing if shareUri is null.
            shareAfterCrop(result);
        }

        protected void shareAfterCrop(Void bitmap) {
            shareImage();
        }
    }

    //Decode the image to an appropriate scale factor
    private class LoadImageTask extends AsyncTask<Uri, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Uri... params) {
            // Cleared first, so a crop started during the load sees no image rather than the old
            // one.
            sourceBitmap = null;
            try {

                InputStream in = null;
                ContentResolver cr = getActivity().getContentResolver();

                in = cr.openInputStream(params[0]);


                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions, with no pixel memory allocated.
                options.inJustDecodeBounds = true;
                options.inDither = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                BitmapFactory.decodeStream(in, null, options);
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
                // The first pass has consumed the stream, so it is opened again for the real
                // decode.
                in.close(); // re-open input stream on exit
                // BitmapFactory reports -1 when the data cannot be decoded. Returning null then
                // clears the view.
                if (imageWidth == -1 || imageHeight == -1)
                    return null;

                int originalSize = options.outHeight > options.outWidth ? options.outHeight
                        : options.outWidth;


                //Target maximum dimension
                int MAX_TEXURE_SIZE = 1200;
                // This is integer division before the conversion to double. For example, 4000 /
                // 1200 gives 3, 1000 px gives 1.0, and 5000 gives 4.
                double ratio = (originalSize > MAX_TEXURE_SIZE) ? (originalSize / MAX_TEXURE_SIZE)
                        : 1.0;
                options = new BitmapFactory.Options();
                // inSampleSize is rounded down to a power of two. A ratio of 3 gives 2, so a 4000
                // px image decodes at 2000 px. A ratio of 4 gives 4, and 0 would fall back to 1.
                options.inSampleSize = Integer.highestOneBit((int) Math.floor(ratio)) == 0 ? 1 : Integer.highestOneBit((int) Math.floor(ratio));
                options.inDither = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;


                //New InputStream
                in = cr.openInputStream(params[0]);
                sourceBitmap = BitmapFactory.decodeStream(in, null, options);
                //Get orientation if available (only a file carries EXIF that can be read by path)
                ExifInterface exif = "file".equals(params[0].getScheme()) ? new ExifInterface(params[0].getPath()) : null;
                if (exif != null) {
                    // 1 is EXIF normal orientation, used when the tag is absent.
                    int orientation = 1;
                    String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    if (orientString != null)
                        orientation = Integer.parseInt(orientString);

                    int rotationAngle = 0;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

                    if (rotationAngle != 0) {
                        Matrix matrix = new Matrix();
                        // Rotates about the bitmap's centre by the angle the EXIF tag asks for.
                        matrix.setRotate(rotationAngle, (float) sourceBitmap.getWidth() / 2, (float) sourceBitmap.getHeight() / 2);

                        // The rotated copy replaces sourceBitmap. The filter flag smooths the
                        // resampling.
                        sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
                    }
                }
                in.close();
            } catch (IOException e) {
                // An open or read failure leaves no image, and onPostExecute clears the view.
                sourceBitmap = null;
            }
            return sourceBitmap;
        }

        private void showBitmap(Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread. A null result empties the view.
            showBitmap(result);
        }
    }
}
