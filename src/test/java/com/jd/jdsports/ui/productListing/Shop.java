package com.jd.jdsports.ui.productListing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.app.core.model.payment.Basket;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.womens.R;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the product tests use it: started from the launcher until its home shows, and the
 * screens it opens followed by the intents it sends.
 */
public final class Shop {

    private Shop() {
    }

    /** Starts the app and waits for the home page; the basket of an earlier test is dropped. */
    public static MainActivity start() throws Exception {
        Basket.getInstance().clear();
        final Activity main = Screen.launch().get();
        assertTrue("home never showed", Screen.settle(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.splashscreen_container).getVisibility() != View.VISIBLE;
            }
        }));
        return (MainActivity) main;
    }

    /** The activity that from started last, created with the intent it was sent. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Idles the main looper until done holds; fails after ten seconds. */
    public static void await(String what, Callable<Boolean> done) throws Exception {
        assertTrue(what, Screen.settle(10000, done));
    }

    /**
     * Lets a second of animation time pass, drawing the window at each frame as the screen would
     * (drawers and other scroller animations move only when drawn).
     */
    public static void animate(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            window.draw(new Canvas(bitmap));
        }
    }

    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }
}
