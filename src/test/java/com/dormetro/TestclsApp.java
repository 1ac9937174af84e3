package com.dormetro;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import com.dormetro.utility.DownlaodImageCtrl;
import com.dormetro.utility.HttpURLCtrl;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Robolectric's application for the tests: a device whose external storage is mounted and granted,
 * so that the app reads its setting file at start, and whose address book is empty.
 */
public class TestclsApp extends clsApp {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
        super.onCreate();
    }

    /**
     * At the end of a test: lets the app's requests still under way finish within this test, then
     * clears the app's static request state, so that nothing of one test reaches the next (the
     * app's classes, and their static fields, stay loaded for the whole run).
     */
    @Override
    public void onTerminate() {
        Map<?, ?> requests = ReflectionHelpers.getStaticField(HttpURLCtrl.class, "_mapItem");
        Map<?, ?> downloads = ReflectionHelpers.getStaticField(DownlaodImageCtrl.class, "_mapItem");
        long end = System.currentTimeMillis() + 10000;
        while ((!requests.isEmpty() || (int) ReflectionHelpers.getStaticField(DownlaodImageCtrl.class, "_threadCount") > 0)
                && System.currentTimeMillis() < end) {
            Shadows.shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        requests.clear();
        downloads.clear();
        ReflectionHelpers.setStaticField(DownlaodImageCtrl.class, "_threadCount", 0);
        ReflectionHelpers.setStaticField(DownlaodImageCtrl.class, "_drawerActivity", null);
        DrawerActivity._fab = null;
        super.onTerminate();
    }

    /** The phone's address book, empty (Robolectric has none, and several screens read it). */
    public static class NoContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return new MatrixCursor(columns); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
