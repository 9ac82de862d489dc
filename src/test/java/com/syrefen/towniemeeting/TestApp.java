package com.syrefen.towniemeeting;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The app as an installer leaves it: the permissions that the manifest asks for are granted
 * before MainApplication starts Parse, which checks ACCESS_NETWORK_STATE.
 */
public class TestApp extends MainApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA);
        super.onCreate();
    }
}
