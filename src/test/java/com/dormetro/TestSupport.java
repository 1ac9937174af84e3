package com.dormetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.Intent;
import android.widget.EditText;

import com.dormetro.utility.JK;
import com.dormetro.utility.SharedPrefManager;
import com.dormetro.utility.Storage;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waits for the app's background requests and reads what a screen shows. */
public class TestSupport {

    /**
     * Runs the main looper until the condition holds (the app's requests run on real threads); its
     * clock moves on with the time waited, so that delayed tasks and screen frames (layout) run as on a device.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** The server replacement's address, as the app's setting file names it. */
    public static String base() {
        return Storage.readSettingFile(org.robolectric.RuntimeEnvironment.getApplication()).get(0).trim();
    }

    /** A GET to the server replacement, e.g. its SMS outbox. */
    public static String stubGet(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(base() + path).openConnection();
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A POST of a JSON body to the server replacement's API, as another device would send it. */
    public static String stubPost(String path, JSONObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(base() + "/api/" + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Another user on another device, registered and named through the server's API. */
    public static class OtherUser {
        public long id;
        public String mobile, accessToken, deviceToken;

        /** A JSON body holding the standard fields of this user's device. */
        public JSONObject body() throws Exception {
            return new JSONObject().put(JK.JK_AppVersion, 74).put(JK.JK_AccessToken, accessToken).put(JK.JK_DeviceToken, deviceToken);
        }
    }

    /** Common/SaveFile as another device sends it: the JSON part, then file parts (field name, file name, bytes). */
    public static void saveFile(JSONObject json, Object... parts) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(base() + "/api/Common/SaveFile").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(("--XyZ\r\nContent-Disposition: form-data; name=\"JsonData\"\r\n\r\n" + json + "\r\n").getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < parts.length; i += 3) {
            b.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"; filename=\"" + parts[i + 1] + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            b.write((byte[]) parts[i + 2]);
            b.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        b.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        conn.getOutputStream().write(b.toByteArray());
        try (InputStream in = conn.getInputStream()) {
            in.readAllBytes();
        }
    }

    /** The app's own user, as the server's API sees them. */
    public static OtherUser me() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        OtherUser u = new OtherUser();
        u.id = SharedPrefManager.getUserID(app);
        u.accessToken = SharedPrefManager.getAccessToken(app);
        u.deviceToken = SharedPrefManager.getDeviceToken(app);
        return u;
    }

    public static OtherUser otherUser(String mobile, String name) throws Exception {
        OtherUser u = new OtherUser();
        u.mobile = mobile;
        String hw = "other-" + mobile;
        JSONObject reg = new JSONObject(stubPost("Account/Register", new JSONObject().put(JK.JK_AppVersion, 74)
                .put(JK.JK_DeviceHardwareUniqueID, hw).put(JK.JK_MobileNumber, mobile).put(JK.JK_MobileCtyCode, "1")));
        String sms = stubGet("/stub/sms?phone=%2B1" + mobile);
        JSONObject ver = new JSONObject(stubPost("Account/Verifycode", new JSONObject().put(JK.JK_AppVersion, 74)
                .put(JK.JK_VerifyToken, reg.getString(JK.JK_VerifyToken)).put(JK.JK_VerifyCode, sms.substring(sms.length() - 6))
                .put(JK.JK_DeviceHardwareUniqueID, hw).put(JK.JK_DeviceToken, "").put(JK.JK_DeviceType, 2)));
        u.accessToken = ver.getString(JK.JK_AccessToken);
        u.deviceToken = ver.getString(JK.JK_DeviceToken);
        u.id = ver.getJSONArray(JK.JK_ListOfUser).getJSONObject(0).getLong(JK.JK_UserID);
        stubPost("Account/ChangeProfileImage", u.body().put(JK.JK_DisplayName, name).put(JK.JK_SendRefID, 0));
        return u;
    }

    /** Registers a new phone number through the registration screen, as a user does. */
    public static ActivityController<RegisterActivity> registerToSmsStep(String mobile) throws IOException {
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity activity = controller.get();
        idleUntil(() -> activity.findViewById(R.id.layout_keyinmobile).isShown());
        ((EditText) activity.findViewById(R.id.txtRegisterMobileNumber)).setText(mobile);
        activity.findViewById(R.id.btRegisterMobile_Next).performClick();
        idleUntil(() -> activity.findViewById(R.id.layout_keyinsms).isShown());
        return controller;
    }

    /** Registers and names a new user; returns the intent that opens the main screen. */
    public static Intent register(String mobile, String name) throws IOException {
        RegisterActivity activity = registerToSmsStep(mobile).get();
        String sms = stubGet("/stub/sms?phone=%2B1" + mobile);
        ((EditText) activity.findViewById(R.id.txtRegisterSMS)).setText(sms.substring(sms.length() - 6));
        idleUntil(() -> activity.findViewById(R.id.layout_keyinProfile).isShown());
        ((EditText) activity.findViewById(R.id.txtRegisterProfileName)).setText(name);
        activity.findViewById(R.id.btRegisterProfileNext).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The texts of the shown TextViews (buttons and edit boxes included), top to bottom. */
    public static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0)
                text = ((TextView) view).getHint();
            if (text != null && text.length() > 0)
                texts.add(text.toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Draws the screen into a PNG file. */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets the screens' delayed tasks run. */
    public static void waitFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Switches the network on or off, as the system reports it to the app. */
    public static void setOnline(boolean online) {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                online ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, online));
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the main screen's first sync and its poll of pending notifications have ended. */
    public static void settle(DrawerActivity drawer) {
        clsApp app = (clsApp) drawer.getApplication();
        idleUntil(() -> drawer.findViewById(R.id.drawer_sync).getVisibility() == View.GONE && !app._bResetDB && app._lGetPendingMsgTime == 0);
    }
}
