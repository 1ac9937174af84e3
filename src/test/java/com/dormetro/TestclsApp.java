package com.dormetro;

import android.Manifest;
import android.os.Environment;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric's application for the tests: a device whose external storage is mounted and granted,
 * so that the app reads its setting file at start.
 */
public class TestclsApp extends clsApp {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        super.onCreate();
    }
}
