/*
 * Robolectric tests for chat settings and list actions: mute, block and clear a chat, a group
 * display name, hiding a chat and leaving a group, group info, member levels, invite codes, the
 * API token, a private code with an alias, and sharing text in from another app. The user under
 * test registers through TestSupport.register and reaches DrawerActivity through ProfileTest.main.
 * Other users create chats and read state directly on the stubbed server with stubPost. The
 * helpers lay lists out so their rows exist, find the latest dialog or popup window, and poll with
 * idleUntil until the phone's database, its views and the server reflect an action.
 */
package com.dormetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.dormetro.ProfileTest.main;
import static com.dormetro.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.JK;
import com.dormetro.utility.SharedPrefManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {

    static long myId() {
        // This is the user id SharedPrefManager holds for the account that TestSupport.register
        // created.
        return SharedPrefManager.getUserID(RuntimeEnvironment.getApplication());
    }

    /** The shown row of a list whose view textId holds text, once there is one. */
    static View row(Activity a, int listId, int textId, String text) {
        View[] found = new View[1];
        // The assignment inside the condition keeps the matching row, so the row that ended the
        // wait is the one returned.
        TestSupport.idleUntil(() -> (found[0] = shownRow(a, listId, textId, text)) != null);
        return found[0];
    }

    static boolean listed(Activity a, int listId, int textId, String text) {
        // This checks once, with no waiting, so callers can wrap its negation in idleUntil to wait
        // for a row to disappear.
        return shownRow(a, listId, textId, text) != null;
    }

    /** Lays the list out and returns its last shown row whose view textId holds text, or null. */
    private static View shownRow(Activity a, int listId, int textId, String text) {
        RecyclerView rv = a.findViewById(listId);
        // Views here do not size themselves, so the list is measured and laid out at 480x1600 to
        // make the RecyclerView bind its rows. Only rows that fit in 1600 px are searched.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        // The scan runs from the last child to the first and matches by contains, so "Bob" would
        // also match a row reading "Bobby". A row without textId throws.
        for (int i = rv.getChildCount() - 1; i >= 0; i--)
            if (((TextView) rv.getChildAt(i).findViewById(textId)).getText().toString().contains(text))
                return rv.getChildAt(i);
        return null;
    }

    /** The screen a started intent opens. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // This pops the next started intent, so two calls in a row see two different starts.
        Intent in = shadowOf(from).getNextStartedActivity();
        assertNotNull(in);
        assertEquals(type.getName(), in.getComponent().getClassName());
        // setup() runs create, start and resume, giving a screen ready for clicks.
        return Robolectric.buildActivity(type, in).setup().get();
    }

    /** Opens a chat from the chat list, as a tap on its row does. */
    static ChatListActivity open(DrawerActivity a, String name) {
        row(a, R.id.list, R.id.tvName, name).performClick();
        ChatListActivity c = next(a, ChatListActivity.class);
        // A test may only click or count rows once the chat's adapter is attached, so the open
        // waits for it.
        TestSupport.idleUntil(() -> c._recyclerView != null && c._recyclerView.getAdapter() != null);
        return c;
    }

    static AlertDialog dialog() {
        // The looper is idled first so a dialog posted to the main thread is shown. The cast fails
        // if the latest dialog is not an androidx AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of a list dialog. */
    static void pick(int index) {
        ListView lv = dialog().getListView();
        // The item click passes a null view, with the position used as both the position and the
        // id.
        lv.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A one-to-one chat that the other user starts with a message to me. */
    static long chatFrom(TestSupport.OtherUser b, String text) throws Exception {
        // With ChatAccHdrID 0 and a ToUserID, the other user's first message makes the chat. Its
        // id is read from the first header in the reply, and nanoTime keeps each SendRefID
        // distinct.
        JSONObject r = new JSONObject(TestSupport.stubPost("Chat/SendChatMsg", b.body().put(JK.JK_ChatAccHdrID, 0).put(JK.JK_ToUserID, myId())
                .put(JK.JK_FlowType, 0).put(JK.JK_MsgType, 1).put(JK.JK_TextMsg, text).put(JK.JK_SendRefID, System.nanoTime())));
        return r.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0).getLong(JK.JK_ChatAccHdrID);
    }

    /** A group that the other user creates, with me at myLevel (8 admin, 0 member) and others as members. */
    static long groupBy(TestSupport.OtherUser b, String name, long myLevel, TestSupport.OtherUser... others) throws Exception {
        JSONArray ac = new JSONArray().put(new JSONObject().put(JK.JK_UserID, b.id).put(JK.JK_ChatDtlLevel, 8))
                .put(new JSONObject().put(JK.JK_UserID, myId()).put(JK.JK_ChatDtlLevel, myLevel));
        for (TestSupport.OtherUser o : others)
            ac.put(new JSONObject().put(JK.JK_UserID, o.id).put(JK.JK_ChatDtlLevel, 0));
        // ChatAccType 2 and a header id of 0 are what these tests send to create a group; its id
        // comes from the reply's first header.
        JSONObject r = new JSONObject(TestSupport.stubPost("Chat/ChatAccHdrInfo", b.body().put(JK.JK_ChatAccHdrID, 0)
                .put(JK.JK_ChatAccType, 2).put(JK.JK_Name, name).put(JK.JK_Notice, "").put(JK.JK_ListOfUser, ac)));
        return r.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0).getLong(JK.JK_ChatAccHdrID);
    }

    /** A member's row of a chat as the server holds it, read by another member. */
    static JSONObject serverDtl(TestSupport.OtherUser reader, long z, long uid) throws Exception {
        JSONArray hv = new JSONObject(TestSupport.stubPost("Chat/GetChatAccDtlByHdrID", reader.body().put(JK.JK_ChatAccHdrID, z)
                .put(JK.JK_ChatAccDtlRowVer, ""))).getJSONArray(JK.JK_ListOfDtl);
        // The first row for uid is returned, or null when the chat has none; callers read fields
        // from it directly.
        for (int i = 0; i < hv.length(); i++)
            if (hv.getJSONObject(i).getLong(JK.JK_UserID) == uid)
                return hv.getJSONObject(i);
        return null;
    }

    /** The texts of a chat's messages as the server gives them to a member. */
    static String serverMsgs(TestSupport.OtherUser reader, long z) throws Exception {
        return TestSupport.stubPost("Chat/GetChatMsgList", reader.body().put(JK.JK_ChatAccHdrID, z));
    }

    /** Waits until the server holds a message of this type from me in the chat, and my phone has the text as sent. */
    static void waitSent(TestSupport.OtherUser reader, long z, int type, String text) {
        // The wait ends only when the server has a message of this type from me and a local row of
        // the chat contains the text. That local row must have an id other than Long.MAX_VALUE.
        // The local check runs on the first server match, so a false result retries on the next
        // round.
        ChatListDB db = new ChatListDB(RuntimeEnvironment.getApplication());
        TestSupport.idleUntil(() -> {
            try {
                JSONArray ia = new JSONObject(serverMsgs(reader, z)).getJSONArray(JK.JK_ChatMsg);
                for (int i = 0; i < ia.length(); i++)
                    if (ia.getJSONObject(i).getLong(JK.JK_FromUserID) == myId() && ia.getJSONObject(i).getInt(JK.JK_MsgType) == type)
                        return db.getChat("select * from TblChatMsg where ChatAccHdrID=" + z).stream()
                                .anyMatch(m -> m._szMsg.contains(text) && m._lChatMsgID != Long.MAX_VALUE);
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** F9: mute, block and clear a one-to-one chat from its menu. */
    @Test
    public void mutesBlocksAndClearsAChat() throws Exception {
        Intent start = TestSupport.register("5557001", "Mia");
        TestSupport.OtherUser bob = TestSupport.otherUser("5557002", "Bob");
        long z = chatFrom(bob, "hello Mia");
        ChatListActivity c = open(main(start), "Bob");
        ChatListDB db = new ChatListDB(c);

        shadowOf(c).clickMenuItem(R.id.chat_mute);
        yes();
        // The mute flag is read from the local database, so the wait covers the server round trip
        // and the local write.
        TestSupport.idleUntil(() -> db.getMyChatAccMeHdr(z)._bMuteNotify);

        shadowOf(c).clickMenuItem(R.id.chat_block_user);
        yes();
        TestSupport.idleUntil(() -> db.getChatAccDtlByHdrID(z).stream().anyMatch(d -> d._lBlockUserID == myId()));
        // Once blocked, the other user's send to the chat must be refused by the server with "No
        // permission".
        String refused = TestSupport.stubPost("Chat/SendChatMsg", bob.body().put(JK.JK_ChatAccHdrID, z).put(JK.JK_FlowType, 0)
                .put(JK.JK_MsgType, 1).put(JK.JK_TextMsg, "?").put(JK.JK_SendRefID, 7));
        assertTrue(refused, refused.contains("No permission"));

        shadowOf(c).clickMenuItem(R.id.chat_delete_msg);
        yes();
        // After clearing, the list is expected to hold exactly one item.
        TestSupport.idleUntil(() -> c._recyclerView.getAdapter().getItemCount() == 1);
        assertTrue(db.getChat("select * from TblChatMsg where ChatAccHdrID=" + z).stream().noneMatch(m -> "hello Mia".equals(m._szMsg)));
        // Clearing is local only: the server still gives the other user the old message.
        assertTrue(serverMsgs(bob, z).contains("hello Mia"));
    }

    /** F9: my display name in a group, from the chat's menu. */
    @Test
    public void changesMyNameInAGroup() throws Exception {
        Intent start = TestSupport.register("5557011", "Mia");
        TestSupport.OtherUser bob = TestSupport.otherUser("5557012", "Bob");
        long z = groupBy(bob, "Hikers", 0);
        ChatListActivity c = open(main(start), "Hikers");

        shadowOf(c).clickMenuItem(R.id.chat_change_my_name);
        ((EditText) dialog().findViewById(R.id.editTextDialogUserInput)).setText("Mia the guide");
        yes();
        // The save is done when the dialog closes. Both the local name and the server's
        // JK_ChatGrpDispName must then carry the new name.
        TestSupport.idleUntil(() -> !dialog().isShowing());
        assertEquals("Mia the guide", new ChatListDB(c).getMyChatAccDtl(z)._szDispName);
        assertEquals("Mia the guide", serverDtl(bob, z, myId()).getString(JK.JK_ChatGrpDispName));
    }

    /** F10: hide a one-to-one chat and leave a group, from the chat list's long-press menu; the last admin may not leave. */
    @Test
    public void hidesAChatAndLeavesAGroup() throws Exception {
        Intent start = TestSupport.register("5557021", "Mia");
        TestSupport.OtherUser bob = TestSupport.otherUser("5557022", "Bob");
        chatFrom(bob, "hi");
        long z = groupBy(bob, "Hikers", 0);
        DrawerActivity a = main(start);

        // A long press opens the row's popup menu, which popup() then searches by title.
        row(a, R.id.list, R.id.tvName, "Bob").performLongClick();
        popup(a, R.string.chat_menu_delete);
        yes();
        TestSupport.idleUntil(() -> !listed(a, R.id.list, R.id.tvName, "Bob"));

        row(a, R.id.list, R.id.tvName, "Hikers").performLongClick();
        popup(a, R.string.chat_menu_delete_and_left_group);
        yes();
        TestSupport.idleUntil(() -> !listed(a, R.id.list, R.id.tvName, "Hikers"));
        // Leaving a group keeps my row on the server and sets a non-zero JK_DeleteTime on it.
        assertNotEquals(0, serverDtl(bob, z, myId()).getLong(JK.JK_DeleteTime));

        // "Solo" has the creator as its only level-8 member. When that creator tries to remove
        // himself, the server refuses with "Last admin".
        String refused = TestSupport.stubPost("Chat/DeleteChatAccDtlList", bob.body().put(JK.JK_ChatAccHdrID, groupBy(bob, "Solo", 0))
                .put(JK.JK_UserID, bob.id));
        assertTrue(refused, refused.contains("Last admin"));
    }

    /** Picks an entry of the popup menu on screen (the window added last). */
    @SuppressWarnings("unchecked")
    static void popup(Activity a, int title) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is a separate window, not a child of the activity. The test therefore reads
        // WindowManagerGlobal's private mViews list by reflection and takes the view added last.
        Object wm = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field f = wm.getClass().getDeclaredField("mViews");
        f.setAccessible(true);
        java.util.List<View> views = (java.util.List<View>) f.get(wm);
        ListView lv = find(views.get(views.size() - 1), ListView.class);
        // Every item whose title equals the string is clicked. If no title matches, nothing is
        // clicked and the test fails later, on its wait.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((MenuItem) lv.getAdapter().getItem(i)).getTitle().equals(a.getString(title)))
                lv.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This is a depth-first, pre-order search that returns the first view of the type, including v
     * itself, or null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** F11: an admin renames a group and changes its notice; a name of two letters is refused. */
    @Test
    public void editsGroupInfo() throws Exception {
        Intent start = TestSupport.register("5557031", "Mia");
        TestSupport.OtherUser bob = TestSupport.otherUser("5557032", "Bob");
        long z = groupBy(bob, "Hikers", 8);
        ChatListActivity c = open(main(start), "Hikers");

        shadowOf(c).clickMenuItem(R.id.chat_group_info);
        ChatAccHdrProfileActivity p = next(c, ChatAccHdrProfileActivity.class);
        EditText name = p.findViewById(R.id.txtProfileName);
        assertEquals("Hikers", name.getText().toString());
        // A two-letter name must be refused on save with the profile-name error, and the screen
        // stays open.
        name.setText("ab");
        shadowOf(p).clickMenuItem(R.id.action_save);
        assertEquals(p.getString(R.string.error_invalid_chat_profile_name), name.getError().toString());

        name.setText("Hill walkers");
        ((EditText) p.findViewById(R.id.txtProfileNotice)).setText("Sundays at nine");
        shadowOf(p).clickMenuItem(R.id.action_save);
        // A valid save finishes the screen. The other user's table refresh must then contain both
        // the new name and the notice.
        TestSupport.idleUntil(p::isFinishing);
        assertEquals("Hill walkers", new ChatListDB(p).getChatAccHdrByID(z)._szChatAccHdrName);
        String bobs = TestSupport.stubPost("Common/RefreshDBTable", bob.body());
        assertTrue(bobs.contains("Hill walkers") && bobs.contains("Sundays at nine"));
    }

    /** F12: an admin makes a member admin, then removes another member. */
    @Test
    public void managesMembersAndLevels() throws Exception {
        Intent start = TestSupport.register("5557041", "Mia");
        TestSupport.OtherUser bob = TestSupport.otherUser("5557042", "Bob");
        TestSupport.OtherUser cat = TestSupport.otherUser("5557043", "Cat");
        TestSupport.OtherUser dan = TestSupport.otherUser("5557044", "Dan");
        long z = groupBy(bob, "Hikers", 8, cat, dan);
        ChatListActivity c = open(main(start), "Hikers");

        shadowOf(c).clickMenuItem(R.id.chat_group_member);
        ChatAccLevelActivity l = next(c, ChatAccLevelActivity.class);
        // Tapping a member's level opens a list dialog. pick(0) selects its first entry, and yes()
        // confirms it; the server level must then reach 8.
        row(l, R.id.list, R.id.tvName, "Cat").findViewById(R.id.tvLevel).performClick();
        pick(0);
        yes();
        TestSupport.idleUntil(() -> {
            try {
                return serverDtl(bob, z, cat.id).getLong(JK.JK_ChatDtlLevel) == 8;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        row(l, R.id.list, R.id.tvName, "Dan").findViewById(R.id.tvDelete).performClick();
        yes();
        TestSupport.idleUntil(() -> !listed(l, R.id.list, R.id.tvName, "Dan"));
        // A removed member keeps a server row with a non-zero JK_DeleteTime.
        assertNotEquals(0, serverDtl(bob, z, dan.id).getLong(JK.JK_DeleteTime));
    }

    /** F13: the chat's invite code with its QR code lets another user join; a revoked code no longer does. */
    @Test
    public void invitesByLinkAndRevokesIt() throws Exception {
        Intent start = TestSupport.register("5557051", "Mia");
        TestSupport.OtherUser bob = TestSupport.otherUser("5557052", "Bob");
        TestSupport.OtherUser cat = TestSupport.otherUser("5557053", "Cat");
        TestSupport.OtherUser dan = TestSupport.otherUser("5557054", "Dan");
        long z = groupBy(bob, "Hikers", 8);
        ChatListActivity c = open(main(start), "Hikers");

        shadowOf(c).clickMenuItem(R.id.chat_invite_user);
        ChatInviteUserActivity inv = next(c, ChatInviteUserActivity.class);
        TextView link = inv.findViewById(R.id.tvLink);
        TestSupport.idleUntil(() -> link.getText().length() > 0);
        // The link text can appear before the QR image, so the test waits a further 200 ms before
        // checking it.
        waitFor(200);
        assertEquals(View.VISIBLE, inv.findViewById(R.id.ivQRCode).getVisibility());
        String code = link.getText().toString();
        TestSupport.stubPost("Chat/AddChatAccDtlByInviteCode", cat.body().put(JK.JK_ChatInviteCode, code));
        // serverDtl returns null if Cat did not join, so this line also fails when the code was
        // not accepted.
        assertEquals(0, serverDtl(bob, z, cat.id).getLong(JK.JK_DeleteTime));

        inv.findViewById(R.id.btChangeNewLink).performClick();
        yes();
        // Revoking replaces the shown code. The old code must then be refused with "Invalid chat
        // invite code".
        TestSupport.idleUntil(() -> !link.getText().toString().equals(code));
        assertEquals(inv.getString(R.string.revoke_link_success), ShadowToast.getTextOfLatestToast());
        String refused = TestSupport.stubPost("Chat/AddChatAccDtlByInviteCode", dan.body().put(JK.JK_ChatInviteCode, code));
        assertTrue(refused, refused.contains("Invalid chat invite code"));
    }

    /** F14: the chat's API token and its sample, and revoking it for a new one. */
    @Test
    public void showsAndRevokesTheApiToken() throws Exception {
        Intent start = TestSupport.register("5557061", "Mia");
        TestSupport.OtherUser bob = TestSupport.otherUser("5557062", "Bob");
        groupBy(bob, "Hikers", 8);
        ChatListActivity c = open(main(start), "Hikers");

        shadowOf(c).clickMenuItem(R.id.chat_api);
        ChatAPIInfoActivity api = next(c, ChatAPIInfoActivity.class);
        TextView token = api.findViewById(R.id.tvChatAccHdrtoken);
        TestSupport.idleUntil(() -> token.getText().length() > 0);
        String first = token.getText().toString();
        // The sample text must embed the current token.
        assertTrue(((TextView) api.findViewById(R.id.tvAPISample)).getText().toString().contains(first));

        api.findViewById(R.id.btAPIRevokeToken).performClick();
        yes();
        TestSupport.idleUntil(() -> !token.getText().toString().equals(first));
        assertEquals(api.getString(R.string.revoke_link_success), ShadowToast.getTextOfLatestToast());
    }

    /** F15: a private code and alias lock the chat, which then no longer opens from the list; codes must match. */
    @Test
    public void setsAPrivateCodeAndAlias() throws Exception {
        Intent start = TestSupport.register("5557071", "Mia");
        TestSupport.OtherUser bob = TestSupport.otherUser("5557072", "Bob");
        long z = chatFrom(bob, "hello");
        DrawerActivity a = main(start);
        ChatListDB db = new ChatListDB(a);
        // The screen is opened directly with the chat, user and detail ids it needs, rather than
        // through a menu.
        Intent in = new Intent(a, ChatAccPrivateCodeActivity.class).putExtra("ChatAccHdrID", z).putExtra("UserID", myId())
                .putExtra("ChatAccDtlID", db.getMyChatAccDtl(z)._lChatAccDtlID);
        ChatAccPrivateCodeActivity p = Robolectric.buildActivity(ChatAccPrivateCodeActivity.class, in).setup().get();
        ((EditText) p.findViewById(R.id.txtNotifyDisp)).setText("Work");
        ((EditText) p.findViewById(R.id.txtPrivateCode)).setText("4321");
        EditText verify = p.findViewById(R.id.txtVerifyPrivateCode);
        // A verify code that differs from the code must be refused with the not-match error, and
        // nothing is saved.
        verify.setText("1234");
        shadowOf(p).clickMenuItem(R.id.action_save);
        assertEquals(p.getString(R.string.error_verify_password_not_match), verify.getError().toString());

        verify.setText("4321");
        shadowOf(p).clickMenuItem(R.id.action_save);
        TestSupport.idleUntil(p::isFinishing);
        assertEquals("Work", db.getMyChatAccMeHdr(z)._szPrivateAlias);
        // Only a non-empty stored code is checked, not its value.
        String code = db.getMyChatAccMeHdr(z)._szPrivateCodes;
        assertTrue(code.length() > 0);

        // A second visit that changes only the alias keeps the code.
        ChatAccPrivateCodeActivity again = Robolectric.buildActivity(ChatAccPrivateCodeActivity.class, in).setup().get();
        ((EditText) again.findViewById(R.id.txtNotifyDisp)).setText("Home");
        shadowOf(again).clickMenuItem(R.id.action_save);
        TestSupport.idleUntil(again::isFinishing);
        assertEquals("Home", db.getMyChatAccMeHdr(z)._szPrivateAlias);
        assertEquals(code, db.getMyChatAccMeHdr(z)._szPrivateCodes);

        // A chat with a private code drops out of the plain list. Searching for the code brings it
        // back, and opening it from there sets FromPrivate.
        TestSupport.idleUntil(() -> !listed(a, R.id.list, R.id.tvName, "Bob"));
        MenuItem item = shadowOf(a).getOptionsMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((androidx.appcompat.widget.SearchView) item.getActionView()).setQuery("4321", false);
        waitFor(300);
        ChatListActivity c = open(a, "Bob");
        assertTrue(c.getIntent().getBooleanExtra("FromPrivate", false));
        assertFalse(c.isFinishing());
    }

    /** F16: text shared from another app goes to the chat picked in the chat list. */
    @Test
    public void sharesTextIntoAPickedChat() throws Exception {
        Intent start = TestSupport.register("5557081", "Mia");
        TestSupport.OtherUser bob = TestSupport.otherUser("5557082", "Bob");
        long z = chatFrom(bob, "hello");
        main(start);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see you at the gate");
        // DrawerActivity is started with the ACTION_SEND intent, so the next chat picked from its
        // list receives the shared text.
        DrawerActivity a = Robolectric.buildActivity(DrawerActivity.class, share).setup().get();

        open(a, "Bob");
        waitFor(200);
        // The shared text must reach the server as a type 1 message from me, with the phone's copy
        // holding it.
        waitSent(bob, z, 1, "see you at the gate");
    }
}
