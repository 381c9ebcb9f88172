/*
 * Runs a camera barcode scanner and hands a decoded barcode back to the activity that started it.
 * onCreate either builds the camera source straight away or asks for the camera permission, in
 * which case onRequestPermissionsResult builds it once granted. onResume starts the preview only
 * if a source exists, onPause stops it and onDestroy releases it. Detected barcodes arrive through
 * onBarcodeScanned, which turns QR code paths into type, action and target extras or returns the
 * raw value, then finishes with RESULT_OK. A denied permission ends in one of two snackbars, one
 * of them offering a link to the app's system settings.
 */
package com.jd.jdsports;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.BarcodeListener;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.barcode.BarcodeProcessor;
import com.jd.jdsports.util.barcode.camera.CameraSource;
import com.jd.jdsports.util.barcode.camera.CameraSourcePreview;
import com.jd.jdsports.util.barcode.camera.GraphicOverlay;
import com.jd.jdsports.womens.R;

import java.io.IOException;

public final class BarcodeActivity extends AppCompatActivity implements BarcodeListener {
    /**
     * Kept so the snackbar's click listener, an anonymous class, can open the settings screen.
     */
    private Context context;

    // initialise camera resource
    private CameraSource cameraSource = null;
    private boolean started = false;

    /**
     * The preview starts and stops the camera; the overlay goes to both the processor and the
     * preview so detections can be drawn over the feed.
     */
    private CameraSourcePreview preview;
    private GraphicOverlay overlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);

        preview = (CameraSourcePreview) findViewById(R.id.preview);
        overlay = (GraphicOverlay) findViewById(R.id.faceOverlay);
        this.context = this;

        // These extras are read again in onRequestPermissionsResult, because that callback does
        // not receive them.
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);

        // check camera permissions at runtime and create the camera source
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }

        AnalyticsTracker.getInstance().trackScreen("Barcode reader");
    }

    /**
     * Builds the detector and attaches a processor that reports back through this activity's
     * BarcodeListener callback, then stores the camera source; the preview is not started here but
     * in startPreview.
     */
    private void startCamera(boolean autoFocus, boolean useFlash) {
        Context appContext = getApplicationContext();
        BarcodeDetector detector = new BarcodeDetector.Builder(appContext).build();
        BarcodeProcessor processor = new BarcodeProcessor(overlay, this, appContext);

        detector.setProcessor(new MultiProcessor.Builder<>(processor).build());
        // A detector that is not yet operational still gets a camera source. registerReceiver with
        // a null receiver only returns the current sticky low-storage broadcast, so a non-null
        // result means storage is low, and the unavailable toast is shown only when it is not.
        if (!detector.isOperational()) {
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

            if (!hasLowStorage)
                Toast.makeText(this, R.string.barcode_unavailable, Toast.LENGTH_LONG).show();
        }

        // Frames are requested at 15 per second with continuous-picture focus.
        cameraSource = new CameraSource.Builder(getApplicationContext(), detector)
                .setFacing(0)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .setRequestedFps(15f)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping only the preview keeps cameraSource alive, so onResume can restart it without
        // rebuilding the detector.
        preview.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cameraSource is null when the permission was never granted or when a failed start
        // already released it.
        if (cameraSource != null) {
            cameraSource.release();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*
     * Starts or restarts the camera source, if it exists.
     */
    private void startPreview() {
        // Check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // A failed check only shows the Play services error dialog; the method still goes on to
        // try starting the preview.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
            dlg.show();
        }

        // Before the permission is granted there is no source, so nothing starts.
        if (cameraSource != null) {
            try {
                preview.start(cameraSource, overlay);
            } catch (IOException e) {
                DeviceUtil.logException(e);
                // Released and nulled after a failed start so later resumes skip the start and
                // onDestroy does not release it a second time.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onBarcodeScanned(Barcode barcode) {
        String type;
        String action;
        String target;

        int format = barcode.format;
        String value = barcode.rawValue;

        Intent intent = new Intent();

        // QR codes (format 256) carry type, action and target in their path segments
        String path = format == 256 ? Uri.parse(value).getPath() : null;
        // getPath can return null, for example for a URI without a path, and that case is mapped
        // to an empty array.
        String[] segments = path != null ? path.split("/") : new String[0];

        if (segments.length > 3) {
            type = segments[1];
            action = segments[2];
            target = segments[3];

            intent.putExtra("format", format);
            intent.putExtra("type", type);
            intent.putExtra("action", action);
            intent.putExtra("target", target);

            setResult(RESULT_OK, intent);
            finish();
        } else {
            // return barcode value as-is
            target = value;

            intent.putExtra("target", target);

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Request code 2 is the one matched in onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        // request camera permission at runtime
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // camera permission request
            case 2:
                // An empty grant array, which the platform delivers when the request is
                // interrupted, leads to neither branch.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera(getIntent().getBooleanExtra("AutoFocus", false),
                            getIntent().getBooleanExtra("UseFlash", false));
                } else if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // shouldShowRequestPermissionRationale returns false after the user denies
                    // with "don't ask again", so that case gets the snackbar that links to the
                    // app's settings page, where the permission can still be granted.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.CAMERA))
                        showPermissionRequiredSnackbar();
                    else
                        showPermissionDeniedSnackbar();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Anchored on topLayout with an error background and an action that opens this package's
     * application details screen.
     */
    private void showPermissionRequiredSnackbar() {
        LinearLayout topLayout = (LinearLayout) findViewById(R.id.topLayout);
        Snackbar snackbar = Snackbar.make(topLayout, R.string.barcode_permission_required, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.snackbar_error_background_colour));
        snackbar.setAction(getResources().getString(R.string.permission_settings_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
            }
        });

        snackbar.show();
    }

    private void showPermissionDeniedSnackbar() {
        // Anchored on the overlay and without an action, so it only informs.
        Snackbar snackbar = Snackbar.make(overlay, getResources().getString(R.string.permission_denied), Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.snackbar_background_standard));

        snackbar.show();
    }
}
