/*
 * Robolectric tests of the main screen and the profile: the first sync and the drawer, editing the
 * name and photos, refused or offline saves, the QR code screen and sending the log. main, open
 * and decode are package-level helpers used by other test classes as well. capture answers the
 * camera request the way the capture screen does, by writing three JPEGs and passing their paths
 * back with receiveResult. The server's copies are read back over HTTP from the stub's /files/
 * path.
 */
package com.dormetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dormetro.profileimg.ImageCaptureActivity;
import com.dormetro.utility.SharedPrefManager;
import com.dormetro.utility.Storage;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Registers a user and opens the main screen; waits for its first sync to end. */
    static DrawerActivity main(String mobile, String name) throws Exception {
        // Registers through TestSupport and hands the returned intent to the overload below.
        return main(TestSupport.register(mobile, name));
    }

    static DrawerActivity main(Intent registered) {
        // setup() runs the full create-to-resume lifecycle; the wait then holds until drawer_sync
        // is GONE, which marks the first sync's end.
        DrawerActivity d = Robolectric.buildActivity(DrawerActivity.class, registered).setup().get();
        TestSupport.idleUntil(() -> d.findViewById(R.id.drawer_sync).getVisibility() == View.GONE);
        return d;
    }

    /** Taps a drawer item that opens a screen and starts that screen. */
    static <T extends Activity> T open(DrawerActivity d, int item, Class<T> cls) {
        ((NavigationView) d.findViewById(R.id.drawer_nav)).getMenu().performIdentifierAction(item, 0);
        // getNextStartedActivity removes the intent from the queue. Its target must be the
        // expected class, and that screen is then built with the same intent.
        Intent in = shadowOf(d).getNextStartedActivity();
        assertEquals(cls.getName(), in.getComponent().getClassName());
        return Robolectric.buildActivity(cls, in).setup().get();
    }

    /** Main screen after registration: the first sync shows its progress, loads my user and clears it; the drawer opens. */
    @Test
    public void mainScreenRunsTheFirstSyncAndOpensItsDrawer() throws Exception {
        // Only create() runs at first, so the sync indicator can be seen as visible before the
        // rest of the lifecycle starts.
        ActivityController<DrawerActivity> c = Robolectric.buildActivity(DrawerActivity.class, TestSupport.register("5551001", "Ann")).create();
        DrawerActivity d = c.get();
        assertEquals(View.VISIBLE, d.findViewById(R.id.drawer_sync).getVisibility());
        c.start().postCreate(null).resume().visible();
        TestSupport.idleUntil(() -> d.findViewById(R.id.drawer_sync).getVisibility() == View.GONE);
        assertEquals("Ann", com.dormetro.utility.Comm.getMyName(d));
        // After the sync, the drawer content defaults to ChatAccFragment.
        assertTrue(d.getSupportFragmentManager().findFragmentById(R.id.drawer_content) instanceof ChatAccFragment);

        // The hamburger opens the drawer; its slide runs as the screen is drawn frame by frame.
        shadowOf(d).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = d.findViewById(R.id.drawer_layout);
        View root = d.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // There are at most 100 passes of 16 ms, about 1.6 s of simulated time, before the open
        // check below fails.
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(TestSupport.shownTexts(d).contains(d.getString(R.string.drawermenu_profile)));
        assertTrue(TestSupport.shownTexts(d).contains(d.getString(R.string.drawermenu_setting)));
    }

    /** A3: new name, profile photo and face photo from the capture screen are uploaded and stored. */
    @Test
    public void editsNameProfilePhotoAndFacePhoto() throws Exception {
        DrawerActivity d = main("5551002", "Ben");
        ProfileActivity p = open(d, R.id.drawer_profile, ProfileActivity.class);
        EditText name = p.findViewById(R.id.txtProfileName);
        assertEquals("Ben", name.getText().toString());
        name.setText("Benjamin");
        // Capture type 2 is used for the profile photo and 1 for the face photo. Red and blue make
        // the two JPEGs differ, so each token's bytes can be matched to the right photo.
        byte[] photo = capture(p, R.id.ivProfileCamera, 2, Color.RED);
        byte[] face = capture(p, R.id.ivProfileFaceCamera, 1, Color.BLUE);

        shadowOf(p).clickMenuItem(R.id.action_save);
        TestSupport.idleUntil(p::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        UserDB.UserItem me = new UserDB(p).getMyUser();
        assertEquals("Benjamin", me._szUserName);
        // Both uploaded thumbnails must match byte for byte, and the profile thumbnail must also
        // be saved under the profile directory with its token as the file name.
        assertArrayEquals(photo, served(me._szTNFileToken));
        assertArrayEquals(face, served(me._szFaceTNFileToken));
        assertArrayEquals(photo, Files.readAllBytes(new File(Storage.getProfileDir(p) + me._szTNFileToken).toPath()));
    }

    /** The file the server keeps under a token. */
    private static byte[] served(String token) throws Exception {
        // The file is fetched from the stub's base URL under /files/ plus the token;
        // try-with-resources closes the stream.
        try (java.io.InputStream in = new java.net.URL(TestSupport.base() + "/files/" + token).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A3: an empty name is refused with the app's message and nothing is sent. */
    @Test
    public void refusesAnEmptyName() throws Exception {
        DrawerActivity d = main("5551003", "Cid");
        ProfileActivity p = open(d, R.id.drawer_profile, ProfileActivity.class);
        EditText name = p.findViewById(R.id.txtProfileName);
        name.setText("");
        shadowOf(p).clickMenuItem(R.id.action_save);
        // The empty name gets the error on the field, the screen stays open and no progress layout
        // is shown.
        assertEquals(p.getString(R.string.error_invalid_register_profile_name), name.getError().toString());
        assertTrue(!p.isFinishing());
        assertEquals(View.GONE, p.findViewById(R.id.layoutProgress).getVisibility());
    }

    /** A3: a save that can't start while offline says why and leaves the screen usable, with or without a new photo. */
    @Test
    public void aSaveThatCannotStartLeavesTheScreenUsable() throws Exception {
        DrawerActivity d = main("5551006", "Fay");
        ProfileActivity p = open(d, R.id.drawer_profile, ProfileActivity.class);
        ((EditText) p.findViewById(R.id.txtProfileName)).setText("Fae");
        // With the network off, the save is refused at once with the network-unavailable toast.
        TestSupport.setOnline(false);
        shadowOf(p).clickMenuItem(R.id.action_save);
        assertEquals(p.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, p.findViewById(R.id.layoutProgress).getVisibility());
        // A new photo is captured before the second attempt, and that save must also leave the
        // progress layout hidden and the screen open.
        capture(p, R.id.ivProfileCamera, 2, Color.RED);
        shadowOf(p).clickMenuItem(R.id.action_save);
        assertEquals(View.GONE, p.findViewById(R.id.layoutProgress).getVisibility());
        assertTrue(!p.isFinishing());
    }

    /** Taps a camera icon, checks the capture type asked for and returns a small JPEG as the capture screen does. */
    private static byte[] capture(ProfileActivity p, int icon, int captureType, int color) throws Exception {
        // The click must ask for ImageCaptureActivity with the expected CaptureType extra.
        p.findViewById(icon).performClick();
        ShadowActivity.IntentForResult req = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(ImageCaptureActivity.class.getName(), req.intent.getComponent().getClassName());
        assertEquals(captureType, req.intent.getIntExtra("CaptureType", 0));
        Bitmap bm = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        Intent data = new Intent();
        // Three 40×40 JPEGs at quality 90 are written to the cache directory, and their paths go
        // in the TNFilePath, FSFilePath and CSFilePath extras.
        for (String kind : new String[]{"TN", "FS", "CS"}) {
            File f = File.createTempFile("cap" + kind, ".jpg", p.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(f)) {
                bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            data.putExtra(kind + "FilePath", f.getPath());
        }
        ((clsApp) p.getApplication())._bmPassing = bm;
        // The thumbnail bytes are read before the result is delivered, so the caller has them to
        // compare against what is uploaded.
        byte[] tn = Files.readAllBytes(new File(data.getStringExtra("TNFilePath")).toPath());
        shadowOf(p).receiveResult(req.intent, Activity.RESULT_OK, data);
        return tn;
    }

    /** A4: the drawer's QR screen shows my token and a QR code of my stored code; leaving it gets a new code, at most once in 4 s. */
    @Test
    public void showsMyQrCodeAndRotatesItWhenLeft() throws Exception {
        DrawerActivity d = main("5551004", "Dee");
        Context app = RuntimeEnvironment.getApplication();
        String code = SharedPrefManager.getProfileQRCode(app);
        assertTrue(code.length() > 0);
        // The loop sleeps until more than 4000 ms have passed since the stored code's time, so
        // leaving the screen is allowed to make a new code.
        while (System.currentTimeMillis() - SharedPrefManager.getProfileQRCodeTime(app) <= 4000)
            Thread.sleep(100);
        select(d, R.id.drawer_my_qrcode);
        TextView token = d.findViewById(R.id.tvUserToken);
        // The token line is the chat_user_token string, a colon and a space, then the stored user
        // token.
        assertEquals(d.getString(R.string.chat_user_token) + ": " + SharedPrefManager.getProfileUserToken(app), token.getText().toString());
        assertEquals(code, decode((ImageView) d.findViewById(R.id.ivQRCode)));

        select(d, R.id.drawer_chat);
        // Leaving for the chat list must replace the stored code, and the QR screen must then show
        // the new one.
        TestSupport.idleUntil(() -> !SharedPrefManager.getProfileQRCode(app).equals(code));
        String rotated = SharedPrefManager.getProfileQRCode(app);
        select(d, R.id.drawer_my_qrcode);
        assertEquals(rotated, decode((ImageView) d.findViewById(R.id.ivQRCode)));
        // This second leave comes within 4 s of the rotation; after 500 ms and an idle, the code
        // must be unchanged.
        select(d, R.id.drawer_chat);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rotated, SharedPrefManager.getProfileQRCode(app));
    }

    private static void select(DrawerActivity d, int item) {
        ((NavigationView) d.findViewById(R.id.drawer_nav)).getMenu().performIdentifierAction(item, 0);
        // The looper advances 300 ms of simulated time so the new drawer content is in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The text of the QR code an image view shows. */
    static String decode(ImageView iv) throws Exception {
        assertEquals(View.VISIBLE, iv.getVisibility());
        // The view's drawable must be a BitmapDrawable; its pixels feed ZXing's luminance source,
        // binariser and QR reader, and decode throws if no code is found.
        Bitmap bm = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        RGBLuminanceSource src = new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText();
    }

    /** A5: Settings' "send log" uploads the app's log file, which the server keeps. */
    @Test
    public void sendsTheLogFile() throws Exception {
        DrawerActivity d = main("5551005", "Eve");
        SettingMainActivity s = open(d, R.id.drawer_setting, SettingMainActivity.class);
        s.findViewById(R.id.tvSendLog).performClick();
        // The success toast is checked right after the click; the upload itself is then polled
        // for.
        assertEquals(s.getString(R.string.send_log_successful), ShadowToast.getTextOfLatestToast());
        // The log holds the app's requests and replies, among them this user's registration.
        TestSupport.idleUntil(() -> {
            try {
                // Any failure to read the stub's log counts as not yet found, so polling goes on.
                return TestSupport.stubGet("/stub/log").contains("15551005");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
