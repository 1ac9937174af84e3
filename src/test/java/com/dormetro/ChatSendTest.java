/*
 * Robolectric tests for four of the chat screen's send paths: a camera picture, a camera video, a
 * voice clip recorded by holding a button, and a map snapshot. Each test opens a chat with a
 * second user through ChatTest.chatWithBob, which fills hdr[0] with the chat's header id. It then
 * feeds the screen the result a camera, recorder or map screen would return. bobGets then reads
 * the chat from the stubbed server as the other user until the expected count is reached, and the
 * newest message's type, caption, duration or longitude is checked. Each count is one more than
 * the messages the chat already holds, so the first send is awaited at 3 and the second at 4.
 */
package com.dormetro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dormetro.camera.CameraVideoActivity;
import com.dormetro.utility.EncUtil;
import com.dormetro.utility.JK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChatSendTest {

    /** Waits until Bob's view of the chat holds n messages; returns the newest. */
    private static JSONObject bobGets(TestSupport.OtherUser bob, long hdr, int n) {
        // A one-element array lets the lambda hand the last fetched list out to the return
        // statement, since a lambda cannot assign a local variable.
        JSONArray[] got = new JSONArray[1];
        TestSupport.idleUntil(() -> {
            try {
                // Checked JSON and network exceptions cannot leave the lambda, so they are
                // rethrown below as an AssertionError, which fails the test at once.
                got[0] = new JSONObject(TestSupport.stubPost("Chat/GetChatMsgList", bob.body().put(JK.JK_ChatAccHdrID, hdr))).getJSONArray(JK.JK_ChatMsg);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // The test matches the count exactly, so one message too many keeps the wait going
            // rather than returning a wrong message.
            return got[0].length() == n;
        });
        return got[0].optJSONObject(0);
    }

    /** A small picture file, as a picker, the camera or the map snapshot would leave it. */
    static File file(String name, Bitmap.CompressFormat format) throws Exception {
        // The file goes in the app's cache directory, so a second call with the same name
        // overwrites the first file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank 40x30 bitmap is enough, because only the file's path and type reach the
            // chat.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return f;
    }

    /** Taps the camera and hands back what CameraVideoActivity returns after its preview. */
    private static void camera(ChatListActivity chat, String path, int pictureVideo, String msg) {
        chat.findViewById(R.id.btCamera).performClick();
        // This takes the intent the tap started off the shadow's queue; if nothing was started it
        // is null and the next line fails.
        Intent cam = shadowOf(chat).getNextStartedActivity();
        assertEquals(CameraVideoActivity.class.getName(), cam.getComponent().getClassName());
        // These extras mirror what CameraVideoActivity returns after its preview: the file path,
        // the picture-or-video flag and the caption.
        android.os.Bundle b = new android.os.Bundle();
        b.putString("FileName", path);
        b.putInt("PictureVideo", pictureVideo);
        b.putString("Msg", msg);
        // receiveResult delivers the intent to the chat's onActivityResult with the request code
        // the chat used when it started the camera.
        shadowOf(chat).receiveResult(cam, Activity.RESULT_OK, new Intent().putExtras(b));
    }

    /** F6: a camera picture and a camera video, each with its caption, are uploaded and sent. */
    @Test
    public void sendsACameraPictureAndVideo() throws Exception {
        TestSupport.OtherUser bob = TestSupport.otherUser("5559502", "Bob");
        long[] hdr = new long[1];
        ChatListActivity chat = ChatTest.chatWithBob(bob, "5559501", hdr);
        // The permission is granted before the tap, because the test expects the tap to start
        // CameraVideoActivity directly.
        shadowOf(chat.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        camera(chat, file("shot.jpg", Bitmap.CompressFormat.JPEG).getPath(), CameraVideoActivity.PREVIEW_CAM_PICTURE, "sunset");
        JSONObject pic = bobGets(bob, hdr[0], 3);
        assertEquals(ChatListDB.MSGTYPE_IMAGE, pic.getInt(JK.JK_MsgType));
        // The server holds the caption in the form EncUtil.encodeMsg gives it with -1L, so the
        // comparison is against that form, not against the plain text.
        assertEquals(EncUtil.encodeMsg("sunset", -1L), pic.getString(JK.JK_TextMsg));

        File video = new File(chat.getCacheDir(), "clip.mp4");
        // 20 KiB of zero bytes stand in for the video's content; only the file's existence and its
        // metadata are used.
        Files.write(video.toPath(), new byte[20 * 1024]);
        // The shadow retriever reports a duration of 2500 ms for this exact path, and the server
        // is expected to store that same value under JK_Duration.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        camera(chat, video.getPath(), CameraVideoActivity.PREVIEW_CAM_VIDEO, "");
        JSONObject vid = bobGets(bob, hdr[0], 4);
        assertEquals(ChatListDB.MSGTYPE_VIDEO, vid.getInt(JK.JK_MsgType));
        assertEquals(2500, vid.getLong(JK.JK_Duration));
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // The touch lands at x = width - 1, y = 1, with the down time equal to the event time.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() - 1, 1, 0));
    }

    /** F6: holding the voice button past a second and releasing sends the clip as a voice message. */
    @Test
    public void sendsAVoiceClipRecordedWithTheVoiceButton() throws Exception {
        TestSupport.OtherUser bob = TestSupport.otherUser("5559504", "Bob");
        long[] hdr = new long[1];
        ChatListActivity chat = ChatTest.chatWithBob(bob, "5559503", hdr);
        shadowOf(chat.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Every media source the player opens reports 1800 ms, which is the duration the test
        // expects the voice message to carry.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1800, 0));
        View bt = chat.findViewById(R.id.btVoice);
        touch(bt, MotionEvent.ACTION_DOWN);
        // The device's recorder writes the clip to the path the screen gave it.
        Field f = ChatListActivity.class.getDeclaredField("audioSavePathInDevice");
        f.setAccessible(true);
        Files.write(new File((String) f.get(chat)).toPath(), new byte[4096]);
        // Moving the main looper's clock on by 1.8 s makes the button hold last past one second
        // before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        touch(bt, MotionEvent.ACTION_UP);
        JSONObject voice = bobGets(bob, hdr[0], 3);
        assertEquals(ChatListDB.MSGTYPE_AUDIO, voice.getInt(JK.JK_MsgType));
        assertEquals(1800, voice.getLong(JK.JK_Duration));
    }

    /** Builds the map screen's callback of type cls the way its enclosing callbacks would. */
    private static Object callback(Class<?> cls, ChatSendMapActivity map) throws Exception {
        // An anonymous class has one constructor, so the first declared constructor is the one to
        // call.
        Constructor<?> k = cls.getDeclaredConstructors()[0];
        k.setAccessible(true);
        Class<?>[] p = k.getParameterTypes();
        Object[] a = new Object[p.length];
        for (int i = 0; i < p.length; i++)
            a[i] = p[i] == ChatSendMapActivity.class ? map : p[i].getEnclosingClass() != null && p[i].isAnonymousClass() ? callback(p[i], map) : null;
        return k.newInstance(a);
    }

    /** F6: the map's snapshot is saved and handed back, and the chat sends it as a location. */
    @Test
    public void sendsTheMapSnapshotAsALocation() throws Exception {
        TestSupport.OtherUser bob = TestSupport.otherUser("5559506", "Bob");
        long[] hdr = new long[1];
        ChatListActivity chat = ChatTest.chatWithBob(bob, "5559505", hdr);
        shadowOf(chat.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) chat.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Both providers are enabled and given the same fix (22.3, 114.2), so whichever provider
        // the map screen asks answers with that spot.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location loc = new Location(provider);
            loc.setLatitude(22.3);
            loc.setLongitude(114.2);
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(loc);
        }
        chat.findViewById(R.id.ivLocation).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        // The map screen is built from the intent the chat started, so it gets the same extras.
        ChatSendMapActivity map = Robolectric.buildActivity(ChatSendMapActivity.class, open).setup().get();
        Class<?> snap = findSnapshotCallback();
        ((com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback) callback(snap, map))
                .onSnapshotReady(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        // The send button is expected to show only once a snapshot has been handled.
        assertEquals(View.VISIBLE, map.findViewById(R.id.ivSend).getVisibility());
        map.findViewById(R.id.ivSend).performClick();
        // The map's result intent is handed back to the chat as if the map screen had finished.
        shadowOf(chat).receiveResult(open, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        JSONObject loc = bobGets(bob, hdr[0], 3);
        assertEquals(ChatListDB.MSGTYPE_MAP, loc.getInt(JK.JK_MsgType));
        // The longitude 114.2 is expected under JK_LocY, checked within 0.001.
        assertEquals(114.2, loc.getDouble(JK.JK_LocY), 0.001);
    }

    /**
     * Searches breadth-first through ChatSendMapActivity's anonymous classes named $1 to $9, then
     * through their own anonymous classes, for the first class that implements
     * SnapshotReadyCallback. Within one class the scan stops at the first missing index. Classes
     * are loaded with initialize false, so no static initializers run. Nine anonymous classes per
     * level is the search limit.
     */
    private static Class<?> findSnapshotCallback() throws Exception {
        String base = ChatSendMapActivity.class.getName();
        java.util.ArrayDeque<String> names = new java.util.ArrayDeque<>(java.util.List.of(base));
        while (!names.isEmpty()) {
            String n = names.poll();
            for (int i = 1; i < 10; i++) {
                Class<?> k;
                try {
                    k = Class.forName(n + "$" + i, false, ChatSendMapActivity.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    break;
                }
                if (com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback.class.isAssignableFrom(k)) return k;
                names.add(k.getName());
            }
        }
        throw new AssertionError("no snapshot callback");
    }
}
