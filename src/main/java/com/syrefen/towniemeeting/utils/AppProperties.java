package com.syrefen.towniemeeting.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Create a singleton so we don't open the asset file repeatably.
 */
public class AppProperties extends Properties {
    /**
     * One shared instance, filled from the assets file on the first successful getInstance call.
     */
    public static final AppProperties properties = new AppProperties();

    private Boolean isLoaded = false;

    protected AppProperties() {
    }

    public static AppProperties getInstance(Context c) {
        // isLoaded is set only after a successful load, so a failed read is retried on the next
        // call.
        if(!properties.isLoaded) {
            Resources resources = c.getResources();
            AssetManager assets = resources.getAssets();

            // Read from the /assets directory
            try (InputStream inputStream = assets.open("app.properties")) {
                properties.load(inputStream);
                System.out.println("The properties are now loaded");
                properties.isLoaded = true;
            } catch (IOException e) {
                System.err.println("Failed to open townie meeting property file");
                e.printStackTrace();
            }
        }

        return properties;
    }

    /**
     * Utility method to get property without getting the instance singleton.
     */
    public static String property(Context c, String property) {
        // Returns null when the key is absent or the file could not be read.
        return getInstance(c).getProperty(property);
    }
}
