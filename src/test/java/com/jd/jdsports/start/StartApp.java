package com.jd.jdsports.start;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.womens.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The start command, not a test: it asserts nothing, and its name keeps it out of the normal test
 * run. It starts the local server, launches the manifest's launcher activity, lets the start-up
 * settle, prints the texts the screen shows and writes PNGs of the window (home page, then with
 * the menu open) to target/start/. Run from the project root:
 * mvn -B install -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        LocalServer.start(18080);
        try {
            final Activity activity = Screen.launch().get();
            final View splash = activity.findViewById(R.id.splashscreen_container);
            boolean started = Screen.settle(20000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return splash.getVisibility() != View.VISIBLE;
                }
            });
            Screen.idleFor(3000);
            View window = activity.getWindow().getDecorView();
            File dir = new File("target/start");
            System.out.println("== " + activity.getClass().getName() + (started ? "" : " (still on the splash)"));
            System.out.println("== screen texts:");
            for (String text : Screen.texts(window)) {
                System.out.println("  " + text);
            }
            Screen.writePng(window, new File(dir, "home.png"));

            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            drawer.openDrawer(Gravity.START, false);
            Screen.idleFor(1000);
            System.out.println("== menu texts:");
            for (String text : Screen.texts(activity.findViewById(R.id.left_drawer))) {
                System.out.println("  " + text);
            }
            Screen.writePng(window, new File(dir, "menu.png"));
            System.out.println("== PNGs: " + new File(dir, "home.png").getAbsolutePath() + ", "
                    + new File(dir, "menu.png").getAbsolutePath());
        } finally {
            LocalServer.stop();
        }
    }
}
