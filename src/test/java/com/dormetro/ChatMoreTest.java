/*
 * Robolectric tests drive the chat screen against the server replacement. Another user, registered
 * through TestSupport, uploads files and sends messages through the server API. Each test then
 * waits for the app to pull them in, lays out the chat list, taps a row and checks the started
 * intent, the files copied into public folders, or the server's state. The helpers chain together:
 * otherSendsFile returns a message id, newestRow waits for that message's row, and tapped clicks
 * it and returns the activity it started.
 */
package com.dormetro;

import static com.dormetro.ChatSettingsTest.chatFrom;
import static com.dormetro.ProfileTest.main;
import static com.dormetro.ChatSettingsTest.myId;
import static com.dormetro.ChatSettingsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.JK;
import com.dormetro.utility.Storage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ChatMoreTest {

    @Before
    public void media() throws Exception {
        // FileProvider keeps its roots in a static cache, which outlives each test's storage folders.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection must open it before the map can be read and cleared.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Every MediaPlayer data source reports a 1500 ms duration with no preparation delay; the
        // last test relies on this to assert a duration of 1500.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // On a device the public folders lie inside external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory(null).toPath());
    }

    /** The other user uploads files (slot name → file name → bytes) with Common/SaveFile, then sends a message of that type. */
    static long otherSendsFile(TestSupport.OtherUser u, long z, int type, String text, JSONObject extra, String... slotNameData) throws Exception {
        // The same SendRefID goes on both the SaveFile upload and the SendChatMsg request, which
        // ties the files to the message; nanoTime gives each call its own value.
        long ref = System.nanoTime();
        Object[] parts = new Object[slotNameData.length];
        // slotNameData holds triples of slot, file name and content, so its length must be a
        // multiple of 3. For example, "TN", "t.png", "tn" becomes the part "TNFileSend" named
        // "t.png" with the UTF-8 bytes of "tn". With no triples, only the JSON part is uploaded.
        for (int i = 0; i < parts.length; i += 3) {
            parts[i] = slotNameData[i] + "FileSend";
            parts[i + 1] = slotNameData[i + 1];
            parts[i + 2] = slotNameData[i + 2].getBytes(StandardCharsets.UTF_8);
        }
        TestSupport.saveFile(u.body().put(JK.JK_SendRefID, ref), parts);
        JSONObject q = u.body().put(JK.JK_ChatAccHdrID, z).put(JK.JK_FlowType, 0).put(JK.JK_MsgType, type).put(JK.JK_SendRefID, ref)
                .put(JK.JK_TextMsg, text).put(JK.JK_ImgWidth, 40).put(JK.JK_ImgHeight, 30).put(JK.JK_Duration, 1500);
        // put replaces existing keys, so extra can override the fixed width of 40, height of 30
        // and duration of 1500.
        for (java.util.Iterator<String> k = extra.keys(); k.hasNext(); ) {
            String key = k.next();
            q.put(key, extra.get(key));
        }
        JSONArray hz = new JSONObject(TestSupport.stubPost("Chat/SendChatMsg", q)).getJSONArray(JK.JK_ListOfMsg);
        // The new message is taken to be the last entry of the reply's message list.
        return hz.getJSONObject(hz.length() - 1).getLong(JK.JK_ChatMsgID);
    }

    /** Waits for the newest message of the chat to be this one, lays the list out and returns its row. */
    static View newestRow(ChatListActivity c, long msgId) {
        return newestRow(c, m -> m._lChatMsgID == msgId);
    }

    static View newestRow(ChatListActivity c, java.util.function.Predicate<ChatListAdapter.ChatListItem> is) {
        RecyclerView rv = c._recyclerView;
        // Each round asks the app to fetch pending notifications, so the wait ends only once the
        // synced message reaches the end of the adapter.
        TestSupport.idleUntil(() -> {
            ((clsApp) c.getApplication()).getSvrNotificaton();
            ChatListAdapter.ChatListItem last = ((ChatListAdapter) rv.getAdapter()).getLastItem();
            return last != null && is.test(last);
        });
        // Scrolling to the end and laying the list out at a fixed 480×1600 gives the newest item a
        // row before its view holder is read.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return ((ChatListAdapter) rv.getAdapter()).getLastItem()._viewHolder.mView;
    }

    static File downloads() {
        return android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
    }

    static Intent tapped(ChatListActivity c, View row) {
        // Draining the main looper runs the work the click posts. The method returns the next
        // started activity, or null if none was started.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(c).getNextStartedActivity();
    }

    /** F7: taps on a received picture, video, document, location, html page and voice clip open or play each. */
    @Test
    public void opensEachKindOfReceivedContent() throws Exception {
        Intent start = TestSupport.register("5559001", "Mia");
        TestSupport.OtherUser bob = TestSupport.otherUser("5559002", "Bob");
        long z = chatFrom(bob, "hello");
        ChatListActivity c = open(main(start), "Bob");

        long id = otherSendsFile(bob, z, 2, "", new JSONObject(), "TN", "t.png", "tn", "FS", "f.png", "full");
        Intent img = tapped(c, newestRow(c, id));
        assertEquals(TouchImgViewActivity.class.getName(), img.getComponent().getClassName());
        // The image viewer is also started for a result, with request code 49.
        assertEquals(49, shadowOf(c).getNextStartedActivityForResult().requestCode);

        id = otherSendsFile(bob, z, 4, "", new JSONObject(), "TN", "t.png", "tn", "FS", "v.mp4", "movie");
        Intent video = tapped(c, newestRow(c, id));
        assertEquals("com.dormetro.camera.PreviewVideoActivity", video.getComponent().getClassName());

        id = otherSendsFile(bob, z, 5, "minutes.txt", new JSONObject().put(JK.JK_CSFileName, "minutes.txt"), "CS", "minutes.txt", "ten o'clock");
        View doc = newestRow(c, id);
        // A document must first be downloaded: the test clicks the download icon and waits for the
        // token-named file in the chat document folder.
        doc.findViewById(R.id.ivDownloadRecv).performClick();
        ChatListAdapter.ChatListItem docItem = ((ChatListAdapter) c._recyclerView.getAdapter()).getLastItem();
        TestSupport.idleUntil(() -> new File(Storage.getChatDocDir(c), docItem._szCSFileToken).exists());
        // Write permission is granted before the tap, so opening the document can copy it into
        // Downloads.
        shadowOf(c.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent view = tapped(c, doc);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer receives a FileProvider content URI for the copy in Downloads, not the
        // private token file.
        assertEquals("content://com.dormetro.provider/external/Download/minutes.txt", view.getDataString());
        assertEquals("ten o'clock", Files.readString(new File(downloads(), "minutes.txt").toPath()));

        id = otherSendsFile(bob, z, 6, "", new JSONObject().put(JK.JK_LocX, 22.3).put(JK.JK_LocY, 114.2), "TN", "map.png", "map");
        Intent map = tapped(c, newestRow(c, id));
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent carries LocX and LocY as the destination, e.g. 22.3 and 114.2 give
        // daddr=22.3,114.2.
        assertTrue(map.getDataString(), map.getDataString().endsWith("daddr=22.3,114.2"));

        // An HTML message carries no files; its text is encoded with the chat id and must reach
        // WebViewActivity decoded.
        id = otherSendsFile(bob, z, 7, com.dormetro.utility.EncUtil.encodeMsg("<html><b>Hi</b></html>", z), new JSONObject());
        Intent web = tapped(c, newestRow(c, id));
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("<html><b>Hi</b></html>", web.getStringExtra("html"));

        long voice = otherSendsFile(bob, z, 3, "", new JSONObject().put(JK.JK_FSFileName, ".m4a"), "FS", "v.m4a", "voice");
        View row = newestRow(c, voice);
        ChatListAdapter.ChatListItem voiceItem = ((ChatListAdapter) c._recyclerView.getAdapter()).getLastItem();
        // Playback needs the voice file, which is stored under its FS token in the chat voice
        // folder.
        TestSupport.idleUntil(() -> new File(Storage.getChatVoiceDir(c) + "/" + voiceItem._szFSFileToken).exists());
        row.performClick();
        // waitFor lets the delayed playback tasks run before the test polls the server.
        TestSupport.waitFor(200);
        // The poll reads Bob's view of the chat until this clip's VRead flag turns 1.
        TestSupport.idleUntil(() -> {
            try {
                JSONArray ms = new JSONObject(ChatSettingsTest.serverMsgs(bob, z)).getJSONArray(JK.JK_ChatMsg);
                for (int i = 0; i < ms.length(); i++)
                    if (ms.getJSONObject(i).getLong(JK.JK_ChatMsgID) == voice)
                        return ms.getJSONObject(i).getInt(JK.JK_VRead) == 1;
                return false;
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so failures are rethrown as
                // AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    /** Who deleted a message, as the phone's DB holds it. */
    static long deletedBy(long msgId) {
        // The message row must exist in the local table; otherwise get(0) throws.
        return new ChatListDB(RuntimeEnvironment.getApplication()).getChat("select * from TblChatMsg where ChatMsgID=" + msgId).get(0)._lDeleteUser;
    }

    /** My view of the chat on the server. */
    static String myServerMsgs(long z) throws Exception {
        JSONObject q = new JSONObject().put(JK.JK_ChatAccHdrID, z);
        // The standard data parameters make the request as the app's own user, not as Bob.
        com.dormetro.utility.Comm.putStandardDataParams(RuntimeEnvironment.getApplication(), q);
        return TestSupport.stubPost("Chat/GetChatMsgList", q);
    }

    /** F8: a selected document is shared through the FileProvider, then deleted for me; my own message is deleted for everyone. */
    @Test
    public void sharesAndDeletesSelectedMessages() throws Exception {
        Intent start = TestSupport.register("5559011", "Mia");
        TestSupport.OtherUser bob = TestSupport.otherUser("5559012", "Bob");
        long z = chatFrom(bob, "hello");
        ChatListActivity c = open(main(start), "Bob");
        long id = otherSendsFile(bob, z, 5, "plan.txt", new JSONObject().put(JK.JK_CSFileName, "plan.txt"), "CS", "plan.txt", "route");
        View doc = newestRow(c, id);
        doc.findViewById(R.id.ivDownloadRecv).performClick();
        ChatListAdapter.ChatListItem item = ((ChatListAdapter) c._recyclerView.getAdapter()).getLastItem();
        TestSupport.idleUntil(() -> new File(Storage.getChatDocDir(c), item._szCSFileToken).exists());
        // A long click selects the row, which enables the chat action menu.
        doc.performLongClick();
        shadowOf(c).clickMenuItem(R.id.chat_share);
        // Sharing goes through a chooser, and the ACTION_SEND intent sits inside its EXTRA_INTENT.
        Intent share = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content://com.dormetro.provider/external/Documents/plan.txt", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The shared file is a copy in the public Documents folder, under the document's display
        // name.
        File copy = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS), "plan.txt");
        assertEquals("route", Files.readString(copy.toPath()));

        shadowOf(c).clickMenuItem(R.id.chat_delete_msg);
        // The first dialog choice deletes only for me: the token disappears from my server view
        // but stays in Bob's.
        ChatSettingsTest.pick(0);
        TestSupport.idleUntil(() -> deletedBy(id) == myId());
        assertTrue(!myServerMsgs(z).contains(item._szCSFileToken) && ChatSettingsTest.serverMsgs(bob, z).contains(item._szCSFileToken));

        ((android.widget.EditText) c.findViewById(R.id.txtMsg)).setText("mine");
        // With text in the box, this button sends the message.
        c.findViewById(R.id.btVoice).performClick();
        // Items whose id is still Long.MAX_VALUE are skipped, so mineId below is read from an item
        // with another id.
        View mine = newestRow(c, m -> m._szMsg.equals("mine") && m._lChatMsgID != Long.MAX_VALUE);
        long mineId = ((ChatListAdapter) c._recyclerView.getAdapter()).getLastItem()._lChatMsgID;
        mine.performLongClick();
        shadowOf(c).clickMenuItem(R.id.chat_delete_msg);
        // The second choice deletes for everyone: Bob's newest message now carries my id as the
        // deleting user.
        ChatSettingsTest.pick(1);
        TestSupport.idleUntil(() -> deletedBy(mineId) == myId());
        JSONArray ms = new JSONObject(ChatSettingsTest.serverMsgs(bob, z)).getJSONArray(JK.JK_ChatMsg);
        assertEquals(mineId, ms.getJSONObject(0).getLong(JK.JK_ChatMsgID));
        assertEquals(myId(), ms.getJSONObject(0).getLong(JK.JK_DelUser));
    }

    /** F12: an admin adds a member found by phone number from the chat's menu. */
    @Test
    public void addsAMemberToAGroup() throws Exception {
        Intent start = TestSupport.register("5559021", "Mia");
        TestSupport.OtherUser bob = TestSupport.otherUser("5559022", "Bob");
        TestSupport.OtherUser cat = TestSupport.otherUser("5559023", "Cat");
        long z = ChatSettingsTest.groupBy(bob, "Hikers", 8);
        ChatListActivity c = open(main(start), "Hikers");
        shadowOf(c).clickMenuItem(R.id.chat_add_user);
        shadowOf(c.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Intent pick = shadowOf(c).getNextStartedActivity();
        // The contact picker is started for a result with request code 38.
        assertEquals(38, shadowOf(c).getNextStartedActivityForResult().requestCode);
        ContactSelectActivity cs = org.robolectric.Robolectric.buildActivity(ContactSelectActivity.class, pick).setup().get();
        ((android.widget.EditText) cs.findViewById(R.id.txtMsg)).setText("5559023");
        cs.findViewById(R.id.layoutAddPhone).performClick();
        android.view.ViewGroup strip = cs.findViewById(R.id.hslUser);
        // Looking up the typed number adds a single user chip to the selection strip.
        TestSupport.idleUntil(() -> strip.getChildCount() == 1);
        shadowOf(cs).clickMenuItem(R.id.action_save);
        TestSupport.idleUntil(cs::isFinishing);
        // Handing the picker's result back to the chat screen triggers the add request.
        shadowOf(c).receiveResult(pick, android.app.Activity.RESULT_OK, shadowOf(cs).getResultIntent());
        // Cat's member row on the server has DeleteTime 0.
        assertEquals(0, ChatSettingsTest.serverDtl(bob, z, cat.id).getLong(JK.JK_DeleteTime));
        assertEquals(3, new ChatListDB(c).getChatAccHdrByID(z)._nTotalDtl);
    }

    /** Shares a file from another app into the chat with Bob, picked in the chat list. */
    static void shareFile(String type, File f) {
        Intent share = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        // The share intent opens the main screen, where the chat with Bob is picked as the target.
        open(org.robolectric.Robolectric.buildActivity(DrawerActivity.class, share).setup().get(), "Bob");
        TestSupport.waitFor(200);
    }

    /** F16: a picture and an audio clip shared from another app are sent to the picked chat as a picture and a voice clip. */
    @Test
    public void sharesAPictureAndAudioIntoAPickedChat() throws Exception {
        Intent start = TestSupport.register("5559031", "Mia");
        TestSupport.OtherUser bob = TestSupport.otherUser("5559032", "Bob");
        long z = chatFrom(bob, "hello");
        main(start);
        File png = ChatSendTest.file("shared.png", android.graphics.Bitmap.CompressFormat.PNG);
        shareFile("image/png", png);
        ChatSettingsTest.waitSent(bob, z, ChatListDB.MSGTYPE_IMAGE, "");

        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.m4a");
        // The clip holds the 5 bytes of "sound", which the server must report as FSFileSize 5. Its
        // duration of 1500 comes from the media info set before each test.
        Files.writeString(clip.toPath(), "sound");
        shareFile("audio/mp4", clip);
        ChatSettingsTest.waitSent(bob, z, ChatListDB.MSGTYPE_AUDIO, "");
        JSONObject got = new JSONObject(ChatSettingsTest.serverMsgs(bob, z)).getJSONArray(JK.JK_ChatMsg).getJSONObject(0);
        assertEquals(1500, got.getLong(JK.JK_Duration));
        assertEquals(5, got.getLong(JK.JK_FSFileSize));
    }
}
