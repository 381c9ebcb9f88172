package com.jd.jdsports.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app as Android starts it, for the start command and the tests: the launcher activity
 * named by the manifest, the main looper idled while the background requests come back, and the
 * screen read back as texts or drawn to a PNG.
 */
public final class Screen {

    private Screen() {
    }

    /** The activity the manifest marks MAIN/LAUNCHER, started with the launcher's intent. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        return launcher().setup();
    }

    /** The launcher activity's controller, not yet created. */
    public static ActivityController<? extends Activity> launcher() throws Exception {
        Intent intent = launcherIntent();
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent);
    }

    /** The intent a launcher sends: MAIN/LAUNCHER, aimed at the activity the manifest names. */
    public static Intent launcherIntent() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        return intent.setClassName(context, found.get(0).activityInfo.name);
    }

    /** Idles the main looper until done answers true (or maxMillis pass); true if it did. */
    public static boolean settle(long maxMillis, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves on with the wait, so animations and delayed posts run.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (done.call()) {
                ShadowLooper.idleMainLooper();
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Idles the main looper for the given time, letting background requests come back. */
    public static void idleFor(long millis) throws Exception {
        settle(millis, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        });
    }

    /** The non-empty texts of the shown TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the view (e.g. the window's decor view) into a PNG file. */
    public static void writePng(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
