/*
 * Drives the chat screens under Robolectric from the app user's side while other users act
 * straight on the stubbed server through TestSupport.stubPost. Each test registers a fresh user
 * with its own phone numbers. Messages are planted with otherSends or bobWrites, and push makes
 * the app fetch them. The test then drives DrawerActivity, ContactSelectActivity,
 * ChatAccHdrProfileActivity and ChatListActivity by clicks and menu items. Robolectric only
 * records the activities the app starts, so each started intent is read back, built with start,
 * and its result handed over with receiveResult. Sent messages are checked from the other user's
 * side with GetChatMsgList.
 */
package com.dormetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.EncUtil;
import com.dormetro.utility.JK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Casts the Robolectric application to clsApp so tests can call getSvrNotificaton and read
     * fields such as _lGetPendingMsgTime.
     */
    private static clsApp app() {
        return (clsApp) RuntimeEnvironment.getApplication();
    }

    /** The other user sends a text message (header 0 = to a user, creating the one-to-one chat); returns the reply. */
    private static JSONObject otherSends(TestSupport.OtherUser u, long hdrId, long toUser, String text) throws Exception {
        // The text goes through EncUtil.encodeMsg keyed by the header id, so a first message
        // (hdrId 0) is keyed by 0. The reply's JK_ListOfHdr carries the header the server made,
        // which bobWrites reads. System.nanoTime gives each send its own JK_SendRefID.
        return new JSONObject(TestSupport.stubPost("Chat/SendChatMsg", u.body().put(JK.JK_ChatAccHdrID, hdrId)
                .put(JK.JK_ToUserID, toUser).put(JK.JK_FlowType, 0).put(JK.JK_MsgType, 1)
                .put(JK.JK_SendRefID, System.nanoTime()).put(JK.JK_TextMsg, EncUtil.encodeMsg(text, hdrId))));
    }

    private static DrawerActivity openMain(String mobile, String name) throws Exception {
        // TestSupport.register returns the intent that starts the main screen for the new user;
        // settle runs before the screen is handed back so callers begin after its start-up work.
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, TestSupport.register(mobile, name)).setup().get();
        TestSupport.settle(drawer);
        return drawer;
    }

    /** A push arrives: the app fetches its pending notifications; waits until the list shows the text and the fetch has ended. */
    private static void push(DrawerActivity drawer, String text) {
        app().getSvrNotificaton();
        // Waiting on the text alone could return while the fetch is still running. The next
        // getSvrNotificaton or assertion would then overlap it.
        TestSupport.idleUntil(() -> TestSupport.shownTexts(drawer).contains(text) && app()._lGetPendingMsgTime == 0);
    }

    private static RecyclerView chatRows(DrawerActivity drawer) {
        // The drawer's chat list, whose row 0 openFirstChat taps.
        return drawer.findViewById(R.id.list);
    }

    /** F1: a message from another user shows the chat in the list with its unread badge; search filters by name. */
    @Test
    public void chatListShowsUnreadBadgeAndFiltersBySearch() throws Exception {
        TestSupport.OtherUser bob = TestSupport.otherUser("5556002", "Bob");
        DrawerActivity drawer = openMain("5556001", "Alice");
        // Header 0 and the app user's id as recipient make the server create the one-to-one chat.
        otherSends(bob, 0, ChatSettingsTest.myId(), "Hello Alice");
        push(drawer, "Hello Alice");
        List<String> texts = TestSupport.shownTexts(drawer);
        // Passing texts.toString() as the message prints everything on screen when the check
        // fails.
        assertTrue(texts.toString(), texts.contains("Bob"));
        // "1" is the unread badge for the single message Bob sent.
        assertTrue(texts.toString(), texts.contains("1"));

        MenuItem search = shadowOf(drawer).getOptionsMenu().findItem(R.id.action_search);
        // The item must be expanded before its SearchView is used.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("zz", false);
        // Each query is followed by a 300 ms wait so the filtered rows are in place before they
        // are read.
        TestSupport.waitFor(300);
        // "zz" matches no name, so Bob's row is hidden. The lower-case "bo" below brings it back,
        // so the filter ignores case.
        assertFalse(TestSupport.shownTexts(drawer).contains("Bob"));
        ((SearchView) search.getActionView()).setQuery("bo", false);
        TestSupport.waitFor(300);
        assertTrue(TestSupport.shownTexts(drawer).contains("Bob"));
    }

    /** Starts a screen from an intent another screen started, and returns it once set up. */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume; idling the main looper then runs the work those
        // steps posted before the screen is returned.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** F2: New chat, a user found by phone number, opens the chat with that user; the first message creates it. */
    @Test
    public void startsAOneToOneChatByPhoneNumber() throws Exception {
        TestSupport.OtherUser bob = TestSupport.otherUser("5556004", "Bob");
        DrawerActivity drawer = openMain("5556003", "Alice");
        shadowOf(drawer).clickMenuItem(R.id.chat_new_chat);
        // The contact permission is granted before the picker screen is built from the started
        // intent.
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Intent pick = shadowOf(drawer).getNextStartedActivity();
        // ChatAccType 1 tells the picker it serves a one-to-one chat; the group test reads no
        // extra here.
        assertEquals(1, pick.getIntExtra("ChatAccType", 0));
        ContactSelectActivity cs = start(ContactSelectActivity.class, pick);
        ((EditText) cs.findViewById(R.id.txtMsg)).setText("5556004");
        cs.findViewById(R.id.layoutAddPhone).performClick();
        // The picker finishes itself once the typed number resolves to a user. Its result is then
        // passed to the drawer by hand.
        TestSupport.idleUntil(cs::isFinishing);
        shadowOf(drawer).receiveResult(pick, Activity.RESULT_OK, shadowOf(cs).getResultIntent());
        TestSupport.idleUntil(() -> shadowOf(drawer).peekNextStartedActivity() != null);
        Intent open = shadowOf(drawer).getNextStartedActivity();
        assertEquals(ChatListActivity.class.getName(), open.getComponent().getClassName());
        // The drawer opens the conversation with the found user's id, not with a header, since the
        // chat does not exist yet.
        assertEquals(bob.id, open.getLongExtra("UserID", 0));

        ChatListActivity chat = start(ChatListActivity.class, open);
        ((EditText) chat.findViewById(R.id.txtMsg)).setText("Hi Bob");
        // btVoice is the send control here, as in type.
        chat.findViewById(R.id.btVoice).performClick();
        ChatListDB db = new ChatListDB(chat);
        // The local header for Bob appears only after the first message makes the server create
        // the chat.
        TestSupport.idleUntil(() -> db.getSingleChatAccHdrByUser(bob.id) != 0);
        JSONArray got = new JSONObject(TestSupport.stubPost("Chat/GetChatMsgList", bob.body()
                .put(JK.JK_ChatAccHdrID, db.getSingleChatAccHdrByUser(bob.id)))).getJSONArray(JK.JK_ChatMsg);
        // The first message of a new chat is keyed by 0. Compare the F5 test, where messages in an
        // existing chat are keyed by the header id.
        assertEquals(EncUtil.encodeMsg("Hi Bob", 0), got.getJSONObject(0).getString(JK.JK_TextMsg));
    }

    /** F3: New group: a member by phone number, a too short name refused, then the group is created and opened. */
    @Test
    public void createsAGroupAndOpensIt() throws Exception {
        TestSupport.OtherUser bob = TestSupport.otherUser("5556006", "Bob");
        DrawerActivity drawer = openMain("5556005", "Alice");
        shadowOf(drawer).clickMenuItem(R.id.chat_new_group);
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Intent pick = shadowOf(drawer).getNextStartedActivity();
        ContactSelectActivity cs = start(ContactSelectActivity.class, pick);
        ((EditText) cs.findViewById(R.id.txtMsg)).setText("5556006");
        cs.findViewById(R.id.layoutAddPhone).performClick();
        android.view.ViewGroup strip = cs.findViewById(R.id.hslUser);
        // hslUser gets one child per picked member, so a count of 1 means Bob was added.
        TestSupport.idleUntil(() -> strip.getChildCount() == 1);
        shadowOf(cs).clickMenuItem(R.id.action_save);
        Intent profileIntent = shadowOf(cs).getNextStartedActivity();
        ChatAccHdrProfileActivity profile = start(ChatAccHdrProfileActivity.class, profileIntent);
        EditText name = profile.findViewById(R.id.txtProfileName);
        // "ab" (two characters) is refused with an error on the field, and "Hikers" is accepted
        // below.
        name.setText("ab");
        shadowOf(profile).clickMenuItem(R.id.action_save);
        assertEquals(profile.getString(R.string.error_invalid_chat_profile_name), name.getError().toString());
        name.setText("Hikers");
        shadowOf(profile).clickMenuItem(R.id.action_save);
        // The profile screen finishes only after the group is created.
        TestSupport.idleUntil(profile::isFinishing);
        shadowOf(cs).receiveResult(profileIntent, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        // The picker closes as soon as it gets the profile's result. The result chain then runs
        // profile to picker to drawer.
        assertTrue(cs.isFinishing());
        shadowOf(drawer).receiveResult(pick, Activity.RESULT_OK, shadowOf(cs).getResultIntent());
        TestSupport.idleUntil(() -> shadowOf(drawer).peekNextStartedActivity() != null);
        // The new group shows in the drawer's list before the conversation is opened.
        assertTrue(TestSupport.shownTexts(drawer).contains("Hikers"));
        Intent open = shadowOf(drawer).getNextStartedActivity();
        ChatListActivity chat = start(ChatListActivity.class, open);
        TestSupport.idleUntil(() -> TestSupport.shownTexts(chat).contains("Hikers"));
        // Bob's own call asks for the members; an empty JK_ChatAccDtlRowVer asks for the full
        // list.
        JSONObject members = new JSONObject(TestSupport.stubPost("Chat/GetChatAccDtlByHdrID", bob.body()
                .put(JK.JK_ChatAccHdrID, open.getLongExtra("ChatAccHdrID", 0)).put(JK.JK_ChatAccDtlRowVer, "")));
        // Two member rows: Alice and the picked Bob.
        assertEquals(2, members.getJSONArray(JK.JK_ListOfDtl).length());
    }

    /** Bob starts a chat with the app's user and sends n texts "m0".."m(n-1)"; returns the header id. */
    private static long bobWrites(TestSupport.OtherUser bob, int n) throws Exception {
        // The first send uses header 0 and the app user's id and yields the header id. Later sends
        // name only the header, with ToUserID 0. For n = 1 only "m0" is sent; for n = 40,
        // "m0".."m39".
        long hdr = otherSends(bob, 0, ChatSettingsTest.myId(), "m0").getJSONArray(JK.JK_ListOfHdr).getJSONObject(0).getLong(JK.JK_ChatAccHdrID);
        for (int i = 1; i < n; i++)
            otherSends(bob, hdr, 0, "m" + i);
        return hdr;
    }

    /** Opens the first chat of the list by tapping its row. */
    private static ChatListActivity openFirstChat(DrawerActivity drawer) {
        // Tapping row 0 starts the conversation screen, which is built from the intent the drawer
        // started.
        chatRows(drawer).getChildAt(0).performClick();
        return start(ChatListActivity.class, shadowOf(drawer).getNextStartedActivity());
    }

    /** F4: a conversation opens at its newest message, marks it read and pages older messages in on scrolling up. */
    @Test
    public void opensAConversationAndPagesOlderMessages() throws Exception {
        TestSupport.OtherUser bob = TestSupport.otherUser("5556008", "Bob");
        DrawerActivity drawer = openMain("5556007", "Alice");
        // Forty messages, more than the first page holds.
        long hdr = bobWrites(bob, 40);
        push(drawer, "m39");
        ChatListActivity chat = openFirstChat(drawer);
        RecyclerView list = chat.findViewById(R.id.list);
        TestSupport.idleUntil(() -> TestSupport.shownTexts(chat).contains("m39"));
        // The screen opens with 30 rows, so the 10 oldest messages are not loaded yet.
        assertEquals(30, list.getAdapter().getItemCount());
        // Each round scrolls far up and waits 200 ms. It stops only when no server load is
        // running, more than 40 rows are present and the oldest text "m0" is visible.
        TestSupport.idleUntil(() -> {
            list.scrollBy(0, -100000);
            TestSupport.waitFor(200);
            return !chat._bSvrLoading && list.getAdapter().getItemCount() > 40 && TestSupport.shownTexts(chat).contains("m0");
        });
        // 41 rows for 40 messages: once all pages are in, the adapter holds one row that is not a
        // message.
        assertEquals(41, list.getAdapter().getItemCount());

        // A message that arrives while the user reads older ones shows once they scroll back down.
        otherSends(bob, hdr, 0, "late");
        app().getSvrNotificaton();
        // 42 rows means the late message was added to the list while the older messages were on
        // screen.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 42 && app()._lGetPendingMsgTime == 0);
        // Scrolling back to the bottom brings the late row into view.
        list.scrollBy(0, 100000);
        assertTrue(TestSupport.shownTexts(chat).contains("late"));
    }

    /** F4: a post chat member whose thread mixes in the post chat's messages pages in older posts that only the server holds. */
    @Test
    public void aPostChatMemberPagesOlderPostsFromTheServer() throws Exception {
        // Registering without building the drawer lets the post chat and all its messages exist
        // before the app's first sync.
        Intent start = TestSupport.register("5556016", "Alice");
        TestSupport.OtherUser bob = TestSupport.otherUser("5556017", "Bob");
        // Bob and the app user join with JK_ChatDtlLevel 1 and 4.
        JSONArray ac = new JSONArray().put(new JSONObject().put(JK.JK_UserID, bob.id).put(JK.JK_ChatDtlLevel, 1))
                .put(new JSONObject().put(JK.JK_UserID, ChatSettingsTest.myId()).put(JK.JK_ChatDtlLevel, 4));
        // JK_ChatAccType 3 makes ChatAccHdrInfo create the post chat; the reply's first header
        // gives its id.
        long post = new JSONObject(TestSupport.stubPost("Chat/ChatAccHdrInfo", bob.body().put(JK.JK_ChatAccHdrID, 0)
                .put(JK.JK_ChatAccType, 3).put(JK.JK_Name, "Notices").put(JK.JK_Notice, "").put(JK.JK_ListOfUser, ac)))
                .getJSONArray(JK.JK_ListOfHdr).getJSONObject(0).getLong(JK.JK_ChatAccHdrID);
        // Posts to all, then replies to Alice alone in her own thread; the first sync hands over 100 of each.
        for (int i = 0; i < 251; i++)
            TestSupport.stubPost("Chat/SendChatMsg", bob.body().put(JK.JK_ChatAccHdrID, post).put(JK.JK_FlowType, i < 150 ? 1 : 2)
                    .put(JK.JK_ToUserID, i < 150 ? 0 : ChatSettingsTest.myId()).put(JK.JK_MsgType, 1)
                    .put(JK.JK_SendRefID, System.nanoTime()).put(JK.JK_TextMsg, EncUtil.encodeMsg((i < 150 ? "p" : "r") + i, 0)));
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, start).setup().get();
        TestSupport.settle(drawer);
        // "r250" is the last reply sent, so its arrival means the sync is through.
        push(drawer, "r250");
        ChatListActivity chat = openFirstChat(drawer);
        // Opened by a member, the conversation sends in the user-to-admin flow.
        assertEquals(ChatListDB.CHAT_MSG_FLOW_USER_TO_ADMIN, chat._FlowType);
        RecyclerView list = chat.findViewById(R.id.list);
        TestSupport.idleUntil(() -> {
            list.scrollBy(0, -100000);
            TestSupport.waitFor(200);
            // Reaching "p0" means the older posts were paged in from the server, not from the
            // local store.
            return !chat._bSvrLoading && TestSupport.shownTexts(chat).contains("p0");
        });
    }

    /** Bob's view of the chat, newest first. */
    private static JSONArray bobReads(TestSupport.OtherUser bob, long hdr) {
        try {
            // Checked exceptions become AssertionError so the helper can be used inside idleUntil
            // conditions. Index 0 is the newest message.
            return new JSONObject(TestSupport.stubPost("Chat/GetChatMsgList", bob.body().put(JK.JK_ChatAccHdrID, hdr)))
                    .getJSONArray(JK.JK_ChatMsg);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Types a text and taps send. */
    private static void type(ChatListActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.txtMsg)).setText(text);
        // btVoice acts as send when the field holds text.
        chat.findViewById(R.id.btVoice).performClick();
    }

    /** F5: text and an html page are sent (obfuscated, html marked) with no date line between them; blank text is not sent. */
    @Test
    public void sendsTextAndHtmlButNotBlankText() throws Exception {
        TestSupport.OtherUser bob = TestSupport.otherUser("5556010", "Bob");
        DrawerActivity drawer = openMain("5556009", "Alice");
        long hdr = bobWrites(bob, 1);
        push(drawer, "m0");
        ChatListActivity chat = openFirstChat(drawer);
        // Blank text is typed first. If it were sent, index 1 below would hold it instead of
        // "Hello Bob".
        type(chat, "   ");
        type(chat, "Hello Bob");
        // A chat Bob opened with one message already counts two entries in his list (compare F6
        // and F8). So 3 means one sent message and 4 means two.
        TestSupport.idleUntil(() -> bobReads(bob, hdr).length() == 3);
        type(chat, "<html><b>Hi</b></html>");
        TestSupport.idleUntil(() -> bobReads(bob, hdr).length() == 4);
        JSONArray got = bobReads(bob, hdr);
        // In an existing chat, messages are keyed by the header id.
        assertEquals(EncUtil.encodeMsg("Hello Bob", hdr), got.getJSONObject(1).getString(JK.JK_TextMsg));
        assertEquals(EncUtil.encodeMsg("<html><b>Hi</b></html>", hdr), got.getJSONObject(0).getString(JK.JK_TextMsg));
        // JK_LocX is 1 on the html page, the mark that sets it apart from plain text; the delta 0
        // asks for an exact match.
        assertEquals(1, got.getJSONObject(0).getDouble(JK.JK_LocX), 0);
        // The input is cleared after a send.
        assertEquals("", ((EditText) chat.findViewById(R.id.txtMsg)).getText().toString());
        String shown = TestSupport.shownTexts(chat).toString();
        // A date row built from a zero timestamp would read 1970, the epoch year, so its absence
        // shows no stray date line.
        assertFalse(shown, shown.contains("1970"));
    }

    /** Opens a chat Bob started (one message), as the app's user. */
    static ChatListActivity chatWithBob(TestSupport.OtherUser bob, String mobile, long[] hdr) throws Exception {
        DrawerActivity drawer = openMain(mobile, "Alice");
        // The header id is returned through the one-element array, beside the returned screen.
        hdr[0] = bobWrites(bob, 1);
        push(drawer, "m0");
        return openFirstChat(drawer);
    }

    /** Taps a button of the screen and hands back what the started picker returns. */
    private static void pickFor(ChatListActivity chat, int button, Intent result) {
        chat.findViewById(button).performClick();
        // The picker the button started is answered at once with the given result.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, result);
    }

    /** F6: a document, a gallery picture (through its preview) and a location snapshot are uploaded and sent. */
    @Test
    public void sendsADocumentAGalleryPictureAndALocation() throws Exception {
        TestSupport.OtherUser bob = TestSupport.otherUser("5556012", "Bob");
        long[] hdr = new long[1];
        ChatListActivity chat = chatWithBob(bob, "5556011", hdr);
        java.io.File doc = new java.io.File(chat.getCacheDir(), "notes.txt");
        // A small text file in the cache dir serves as the picked document.
        java.nio.file.Files.writeString(doc.toPath(), "meeting at 10");
        pickFor(chat, R.id.ivAttachDoc, new Intent().setData(android.net.Uri.fromFile(doc)));
        TestSupport.idleUntil(() -> bobReads(bob, hdr[0]).length() == 3);
        assertEquals(ChatListDB.MSGTYPE_DOC, bobReads(bob, hdr[0]).getJSONObject(0).getInt(JK.JK_MsgType));

        // The gallery pick does not send directly: it first opens ChatGalleryPreviewActivity.
        pickFor(chat, R.id.ivGallery, new Intent().setData(android.net.Uri.fromFile(ChatSendTest.file("p.png", android.graphics.Bitmap.CompressFormat.PNG))));
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatGalleryPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview's result carries FillSize false.
        shadowOf(chat).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("FillSize", false));
        TestSupport.idleUntil(() -> bobReads(bob, hdr[0]).length() == 4);
        assertEquals(ChatListDB.MSGTYPE_IMAGE, bobReads(bob, hdr[0]).getJSONObject(0).getInt(JK.JK_MsgType));

        // Location permissions are granted before tapping the location button.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // The location picker's result carries the coordinates X and Y, a snapshot file in FileTN
        // and a 40 by 30 Rect.
        pickFor(chat, R.id.ivLocation, new Intent().putExtra("X", 22.3).putExtra("Y", 114.2)
                .putExtra("FileTN", ChatSendTest.file("map.png", android.graphics.Bitmap.CompressFormat.PNG).getPath()).putExtra("Rect", new android.graphics.Rect(0, 0, 40, 30)));
        TestSupport.idleUntil(() -> bobReads(bob, hdr[0]).length() == 5);
        JSONObject loc = bobReads(bob, hdr[0]).getJSONObject(0);
        assertEquals(ChatListDB.MSGTYPE_MAP, loc.getInt(JK.JK_MsgType));
        // The sent map message carries the picked X as JK_LocX.
        assertEquals(22.3, loc.getDouble(JK.JK_LocX), 0.001);
    }

    /** F8: a long-pressed message is copied to the clipboard and forwarded to another chat. */
    @Test
    public void copiesAndForwardsASelectedMessage() throws Exception {
        TestSupport.OtherUser bob = TestSupport.otherUser("5556014", "Bob");
        TestSupport.OtherUser carol = TestSupport.otherUser("5556015", "Carol");
        long[] hdr = new long[1];
        ChatListActivity chat = chatWithBob(bob, "5556013", hdr);
        // Carol's chat is created after Bob's conversation is already open.
        long carolHdr = otherSends(carol, 0, ChatSettingsTest.myId(), "c0").getJSONArray(JK.JK_ListOfHdr).getJSONObject(0).getLong(JK.JK_ChatAccHdrID);
        app().getSvrNotificaton();
        // Waits until the local store maps Carol to the server's header and the fetch has ended.
        // Without this, the forward target would not be known locally.
        TestSupport.idleUntil(() -> new ChatListDB(chat).getSingleChatAccHdrByUser(carol.id) == carolHdr && app()._lGetPendingMsgTime == 0);
        RecyclerView list = chat.findViewById(R.id.list);
        TestSupport.idleUntil(() -> list.getChildCount() == 2);
        // Row 1 holds "m0", as the clipboard check below confirms.
        list.getChildAt(1).performLongClick();
        shadowOf(chat).clickMenuItem(R.id.chat_copy);
        android.content.ClipboardManager clip = (android.content.ClipboardManager) chat.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("m0", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The long-press selection stays active, so forward acts on the same message.
        shadowOf(chat).clickMenuItem(R.id.chat_forward);
        Intent forward = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatAccActivity.class.getName(), forward.getComponent().getClassName());
        // The chat picker's result names Carol's header, with user and detail ids 0.
        shadowOf(chat).receiveResult(forward, Activity.RESULT_OK, new Intent().putExtra("ChatAccHdrID", carolHdr)
                .putExtra("UserID", 0L).putExtra("ChatAccDtlID", 0L));
        TestSupport.idleUntil(() -> bobReads(carol, carolHdr).length() == 3);
        // The forwarded text is keyed by Carol's header, not by Bob's.
        assertEquals(EncUtil.encodeMsg("m0", carolHdr), bobReads(carol, carolHdr).getJSONObject(0).getString(JK.JK_TextMsg));
    }
}
