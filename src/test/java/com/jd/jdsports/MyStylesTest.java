/*
 * Drives the my-styles flow end to end under Robolectric, with a local HTTP server on port 18080
 * kept up for the whole class. Each test launches MainActivity, waits for the splash to go, and
 * puts MyStylesFragment in the content frame. The helpers poll through Screen.settle until the
 * expected fragment, image or started intent appears. The first test sets up a device with a
 * camera and feeds photos in through activity results, then checks the share intent and the terms
 * page. The second cancels the gallery and runs the crop's AsyncTask on a real thread, checking
 * that nothing is shared and nothing is thrown.
 */
package com.jd.jdsports;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ImageView;

import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.womens.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My styles: the chapters of the campaign's story, a photo taken with the camera or picked from
 * the gallery shown for cropping, the crop with the overlay shared, and the terms page.
 */
@RunWith(RobolectricTestRunner.class)
public class MyStylesTest {

    /**
     * Set by openMyStyles; every helper below reads it, so openMyStyles must run first in each
     * test.
     */
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before any test in the class and stopped after the last, so both tests
        // share one server.
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    /** The device's media scanner, which Android asks to register a photo file handed to the camera. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the test registers it under
            // MediaStore.AUTHORITY with setupContentProvider.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No rows are offered: query, getType and insert return null and delete and update
            // report zero rows, so call is the only method with behaviour.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Encodes a blank 600 by 800 RGB image as JPEG, giving the app a decodable portrait photo;
     * each call builds a fresh byte array.
     */
    private static byte[] photo() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Looked up fresh on each call, so it follows back presses and fragment replacements.
     */
    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Polls until MainActivity has started another activity, then fails if none came.
     * getNextStartedActivity consumes the intent it returns, so each call to next takes one
     * started intent. The one-element array lets the anonymous Callable pass its result out.
     */
    private Intent next() throws Exception {
        final Intent[] found = new Intent[1];
        Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = shadowOf(main).getNextStartedActivity();
                return found[0] != null;
            }
        });
        assertNotNull(found[0]);
        return found[0];
    }

    /** Waits for the crop screen's photo to be decoded and shown. */
    private void photoShown() throws Exception {
        assertTrue(Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // top() is re-read on each poll because the fragment can change between polls; the
                // drawable stays null until a photo has been set, as the cancelled-gallery test
                // shows.
                return top() instanceof MyStylesCropFragment
                        && ((ImageView) top().getView().findViewById(R.id.touch_image)).getDrawable() != null;
            }
        }));
    }

    /** Starts the app and opens my styles, as the home page's "my styles" banner does. */
    private void openMyStyles() throws Exception {
        // The cast relies on Screen.launch starting MainActivity.
        main = (MainActivity) Screen.launch().get();
        StartUpTest.splashGone(main);
        // Replaces whatever is in the content frame and records the change on the back stack, the
        // way a navigation from the home page would.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MyStylesFragment()).addToBackStack(null).commit();
        assertTrue(Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list counts as open only once the view exists and an adapter is attached;
                // the item count checked afterwards depends on both.
                RecyclerView list = (RecyclerView) main.findViewById(R.id.my_styles_recycler_view);
                return list != null && list.getAdapter() != null;
            }
        }));
    }

    @Test
    public void chaptersPhotoCropShareAndTerms() throws Exception {
        // Granted before launch, so no permission request stands between the button clicks below
        // and the intents the test reads from the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A device with a camera, a camera app and a pictures folder.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Creates the pictures folder so a photo file can be made there; mkdirs does nothing if
        // the folder already exists.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // Content calls to the media store authority now reach MediaScanner.call.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName("camera.app", "camera.app.Capture"));
        // Implicit intents started with startActivity only resolve to activities whose filter
        // includes CATEGORY_DEFAULT, so both the action and the category are needed for the
        // capture intent to find this camera activity.
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
                new ComponentName("camera.app", "camera.app.Capture"), capture);
        openMyStyles();
        // All 12 chapters must be in the list before the steps are entered.
        assertEquals(12, ((RecyclerView) main.findViewById(R.id.my_styles_recycler_view)).getAdapter().getItemCount());

        // Take a photo: the camera writes it where it was asked to.
        main.findViewById(R.id.my_styles_enter_button).performClick();
        // Gives the enter button's transition time to put the step-one buttons in place before
        // they are clicked.
        Screen.idleFor(200);
        main.findViewById(R.id.my_styles_step1_camera_button).performClick();
        // The capture intent carries, as EXTRA_OUTPUT, the URI the app chose for the photo.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera's part by writing the JPEG at the path the app asked for, before the
        // result arrives, so a file is there when the crop screen reads it.
        FileOutputStream file = new FileOutputStream(new File(output.getPath()));
        file.write(photo());
        file.close();
        // RESULT_OK with no data intent, as a camera returns after writing to EXTRA_OUTPUT, so the
        // app has to use the URI it chose itself.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        photoShown();
        // Back from the crop screen to the step screen, where the gallery button is clicked next.
        main.onBackPressed();
        Screen.idleFor(200);

        // Pick one from the gallery instead.
        main.findViewById(R.id.my_styles_step1_gallery_button).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The resolver serves this URI only because of the supplier registered below.
        final Uri picked = Uri.parse("content://media/external/images/media/7");
        final byte[] bytes = photo();
        // A new ByteArrayInputStream is made on each get, so every open of the URI reads from the
        // first byte.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, new com.google.common.base.Supplier<InputStream>() {
            @Override
            public InputStream get() {
                return new ByteArrayInputStream(bytes);
            }
        });
        // The chosen URI comes back as the result's data, which is where ACTION_PICK puts the
        // choice.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        photoShown();

        // Earlier started intents are dropped, so next() below sees only the share intent.
        shadowOf(main).clearNextStartedActivities();
        // Share the crop: after the reminder, the cropped photo with the overlay goes to a sharing app.
        top().getView().findViewById(R.id.my_styles_crop_share_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent share = next();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A non-empty file at the stream URI shows that the crop was written out before it was
        // shared.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        // The terms, from the campaign, in the HTML page.
        top().getView().findViewById(R.id.my_styles_crop_terms_button).performClick();
        Intent terms = next();
        assertEquals(HtmlActivity.class.getName(), terms.getComponent().getClassName());
        // Built from the very intent the app started, so its extras reach HtmlActivity.
        HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, terms).setup().get();
        // The WebView is given HTML through loadDataWithBaseURL rather than a URL, so the text is
        // looked for in the last data passed.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.html_webview)).getLastLoadDataWithBaseURL().data.contains("My Styles terms"));
    }

    @Test
    public void confirmingACropWithoutAPhotoSharesNothing() throws Exception {
        // Only the storage permissions are granted and no camera is set up; this test uses only
        // the gallery path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        openMyStyles();
        main.findViewById(R.id.my_styles_enter_button).performClick();
        // Waits by polling until the step-one screen's gallery button exists.
        assertTrue(Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.my_styles_step1_gallery_button) != null;
            }
        }));

        // The gallery is left without picking a photo: the crop screen opens with no image.
        main.findViewById(R.id.my_styles_step1_gallery_button).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        // RESULT_CANCELED with null data is the case under test; the crop screen still opens.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top() instanceof MyStylesCropFragment && top().getView() != null;
            }
        }));
        assertNull(((ImageView) top().getView().findViewById(R.id.touch_image)).getDrawable());

        // The crop runs on a thread of its own; what it throws is kept, as on a device it ends the app.
        final AtomicInteger started = new AtomicInteger();
        // started and finished count the tasks handed to the executor, so the wait below can end
        // only when every task handed over has run to its end.
        final AtomicInteger finished = new AtomicInteger();
        // Only the first throwable is kept, because compareAndSet succeeds only while the value is
        // still null.
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        // Every AsyncTask executed from here on goes through this executor, so the crop's
        // background work runs for real on its own thread.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                started.incrementAndGet();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (Throwable e) {
                            failure.compareAndSet(null, e);
                        } finally {
                            finished.incrementAndGet();
                        }
                    }
                }, "crop");
                // As a daemon, the thread cannot keep the JVM alive if a task hangs.
                thread.setDaemon(true);
                thread.start();
            }
        });
        // The executor is reset in finally, so the default comes back even when an assertion
        // fails.
        try {
            shadowOf(main).clearNextStartedActivities();
            top().getView().findViewById(R.id.my_styles_crop_share_button).performClick();
            final AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
            reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(Screen.settle(10000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // All three must hold. finished == started alone is already true at 0 == 0
                    // before the click takes effect, so started > 0 is needed as well.
                    return !reminder.isShowing() && started.get() > 0 && finished.get() == started.get();
                }
            }));
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // Anything thrown on the crop thread fails the test here rather than being lost with the
        // thread.
        assertNull("the crop failed", failure.get());
        // No share intent was started, and the crop screen is still on top.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(top() instanceof MyStylesCropFragment);
    }
}
