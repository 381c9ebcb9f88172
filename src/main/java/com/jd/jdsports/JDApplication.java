/*
 * Application subclass that builds a cast configuration at startup, keeps one lazily created
 * analytics tracker, and starts a push-registration service when asked. onCreate chains the
 * builder calls on a builder seeded with the app_id string and passes the result, with this
 * application, to e_2.a. getTracker creates the tracker on its first call and returns the same
 * instance afterwards. registerMeshPush sends a new intent to the service on each call.
 */
package com.jd.jdsports;

import android.content.Intent;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.e_2;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.chromecast.CustomNotification;
import com.jd.jdsports.push.MeshPushRegisterService;
import com.jd.jdsports.ui.productdetail.materialvideo.VideoActivity;
import com.jd.jdsports.womens.R;

import java.util.Locale;

public class JDApplication extends MultiDexApplication{

    private Tracker tracker;

    public void onCreate() {
        super.onCreate();
        //CastConfiguration setup
        CastConfiguration options = new CastConfiguration.Builder(getString(R.string.app_id))
                .g()
                .f()
                .b()
                .c()
                .a(VideoActivity.class)
                .b(CustomNotification.class)
                .d()
                .e()
                .a(true)
                .setLaunchOptions(false, Locale.getDefault())
                .a(2)
                .addNotificationAction(1, true)
                .addNotificationAction(4, true)
                .b(10)
                .a();
        // The configuration is built and registered once per process, because onCreate runs before
        // any activity is created.
        e_2.a(this, options);
    }


    /**
     * Synchronized so that two threads making the first call at once cannot each build and
     * overwrite a tracker.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.a(15);
            // Only the store environment passes false here; every other environment value passes
            // true.
            if (FasciaConfig.getInstance().getEnvironment() == FasciaConfig.Environment2.store) {
                analytics.a(false);
            } else {
                analytics.a(true);
            }
            // The tracker id comes from the fascia configuration for this context, so different
            // environments or fascias can report to different ids.
            tracker = analytics.newTracker(FasciaConfig.getInstance().getGaId(this));
            tracker.a(true);
        }
        return tracker;
    }

    public void registerMeshPush(String url, String apiChannel,String countryCode){
        // The countryCode argument travels under the "locale" key, and apiChannel under "channel",
        // so the service must read those keys.
        Intent msgIntent = new Intent(this, MeshPushRegisterService.class);
        msgIntent.putExtra("url",url);
        msgIntent.putExtra("channel",apiChannel);
        msgIntent.putExtra("locale",countryCode);
        startService(msgIntent);
    }

}
