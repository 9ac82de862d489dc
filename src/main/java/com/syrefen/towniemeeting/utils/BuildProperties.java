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
public class BuildProperties extends Properties {
    /**
     * One shared instance, filled from the assets file on the first successful getInstance call.
     */
    public static final BuildProperties properties = new BuildProperties();

    private Boolean isLoaded = false;

    protected BuildProperties() {
    }

    public static BuildProperties getInstance(Context c) {
        // A failed read leaves isLoaded false, so each later call tries the file again.
        if(!properties.isLoaded) {
            Resources resources = c.getResources();
            AssetManager assetManager = resources.getAssets();

            // Read from the /assets directory
            // The format argument is fixed, so this always opens
            // "towniemeetingRelease.properties".
            try (InputStream inputStream = assetManager.open(
                        String.format("towniemeeting%s.properties", "Release")
                )) {
                properties.load(inputStream);
                System.out.println("The build properties are now loaded");
                properties.isLoaded = true;
            } catch (IOException e) {
                System.err.println("Failed to open build property file");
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
