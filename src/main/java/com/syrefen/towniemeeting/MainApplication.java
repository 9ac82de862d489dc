package com.syrefen.towniemeeting;

import android.app.Application;

import com.syrefen.towniemeeting.utils.AppProperties;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;

/**
 * Sets up the image loader and Parse once per process, and hands out the one analytics Tracker.
 * The Parse installation is saved by User.getUserProfile, once the member is known.
 */
public class MainApplication extends Application {

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Images are kept in memory and on disk, so list rows don't download them again.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);

        // Parse keys and server come from assets/app.properties.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(AppProperties.property(this, "ParseApplicationId"))
                .clientKey(AppProperties.property(this, "ParseClientKey"))
                .server(AppProperties.property(this, "ParseServer"))
                .build());
    }

    /**
     * The tracker is made on the first call and the same one is returned afterwards.
     */
    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(AppProperties.property(this, "AnalyticsTrackingId"));
        }
        return mTracker;
    }
}
