package com.jd.jdsports.ui.storelocator;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jd.jdsports.MainActivity;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.womens.R;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opens a screen as a user does: the started main screen's drawer row with the given label. */
public final class Drawer {

    private static final ExecutorService serial = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "slow-network");
            thread.setDaemon(true);
            return thread;
        }
    });

    private Drawer() {
    }

    /**
     * Background requests take a tenth of a second, one at a time, as over a network: a screen
     * is laid out before its first reply comes back.
     */
    public static void slowNetwork() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                serial.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        task.run();
                    }
                });
            }
        });
    }

    public static MainActivity main() throws Exception {
        return mainScreen().get();
    }

    /** The started main screen, once its menu has loaded. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> mainScreen() throws Exception {
        slowNetwork();
        ActivityController<MainActivity> controller = (ActivityController<MainActivity>) Screen.launch();
        final MainActivity main = controller.get();
        final RecyclerView drawer = (RecyclerView) main.findViewById(R.id.left_drawer);
        assertTrue("no menu", Screen.settle(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drawer.getAdapter() != null && drawer.getAdapter().getItemCount() > 0;
            }
        }));
        return controller;
    }

    /**
     * The started main screen once its home page has had its replies too, so that the next screen
     * replaces a settled page.
     */
    public static ActivityController<MainActivity> settledMainScreen() throws Exception {
        ActivityController<MainActivity> controller = mainScreen();
        Screen.idleFor(3000);
        return controller;
    }

    /** Taps the drawer row labelled label and returns the intent that the tap started. */
    public static Intent open(MainActivity main, String label) throws Exception {
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getItemCount(); i++) {
            drawer.scrollToPosition(i);
            Screen.idleFor(20);
            RecyclerView.ViewHolder row = drawer.findViewHolderForAdapterPosition(i);
            if (row != null && label.equals(((TextView) row.itemView.findViewById(R.id.drawer_list_item_text)).getText().toString())) {
                row.itemView.performClick();
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no drawer row " + label);
    }
}
