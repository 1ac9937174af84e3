package com.dormetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.SharedPrefManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import android.content.Intent;
import android.view.View;

import com.dormetro.utility.EncUtil;
import com.dormetro.utility.JK;

import org.json.JSONArray;
import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class PushSyncTest {

    private static clsApp app() {
        return (clsApp) RuntimeEnvironment.getApplication();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Registers a user, opens the main screen and waits until its first sync and poll are over. */
    private static ActivityController<DrawerActivity> main(String mobile, String name) throws Exception {
        ActivityController<DrawerActivity> c = Robolectric.buildActivity(DrawerActivity.class, TestSupport.register(mobile, name)).setup();
        TestSupport.settle(c.get());
        return c;
    }

    /** The other user sends a text to the app's user (a new chat first); returns the chat's id. */
    private static long chat(TestSupport.OtherUser from, String text) throws Exception {
        long me = SharedPrefManager.getUserID(app());
        JSONObject r = new JSONObject(TestSupport.stubPost("Chat/SendChatMsg", msg(from, 0, me, EncUtil.encodeMsg("hi", 0))));
        long z = r.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0).getLong(JK.JK_ChatAccHdrID);
        TestSupport.stubPost("Chat/SendChatMsg", msg(from, z, me, EncUtil.encodeMsg(text, z)));
        return z;
    }

    private static JSONObject msg(TestSupport.OtherUser from, long z, long to, String text) throws Exception {
        return from.body().put(JK.JK_ChatAccHdrID, z).put(JK.JK_ToUserID, to).put(JK.JK_FlowType, 0)
                .put(JK.JK_MsgType, 1).put(JK.JK_TextMsg, text).put(JK.JK_SendRefID, 0);
    }

    /** The other user creates an organisation and invites the app's user to it; returns the invitation. */
    private static JSONObject invite(TestSupport.OtherUser from, String mobile) throws Exception {
        JSONObject org = new JSONObject(TestSupport.stubPost("Organization/OrgMainInfo", from.body().put(JK.JK_OrgID, 0)
                .put(JK.JK_Name, "Harbour Court").put(JK.JK_ListOfGroup, new JSONArray().put(new JSONObject()
                        .put(JK.JK_UserID, from.id).put(JK.JK_GrpLevel, 0x11)))));
        long now = System.currentTimeMillis();
        JSONObject r = new JSONObject(TestSupport.stubPost("Organization/AddOrgInvite", from.body()
                .put(JK.JK_OrgID, org.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0).getLong(JK.JK_OrgID))
                .put(JK.JK_ListOfUser, new JSONArray().put(new JSONObject().put(JK.JK_VisitorPhoneNum, "+1" + mobile)))
                .put(JK.JK_TargetStartDate, now + 60000).put(JK.JK_TargetEndDate, now + 3600000).put(JK.JK_Title, "Dinner")));
        return r.getJSONArray(JK.JK_ListOfInvite).getJSONObject(0);
    }

    /** A Firebase push as the service receives it, with a notification body. */
    private static void push(String body) {
        Bundle b = new Bundle();
        b.putString("from", "firebase");
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.body", body);
        Robolectric.setupService(FCMMsg.class).onMessageReceived(new RemoteMessage(b));
    }

    /** H1: a push polls the server; when the poll fails, the saved message body is shown as a notification. */
    @Test
    public void aPushWhoseNotifyPollFailsShowsTheSavedBody() throws Exception {
        TestSupport.register("5558001", "Hana");
        TestSupport.idleUntil(() -> app()._lGetPendingMsgTime == 0);
        HttpURLConnectionAync.setExtConnection("http://127.0.0.1:1");
        push("Ben: are you home?");
        assertTrue(SharedPrefManager.getFireBaseNotify(app()));
        TestSupport.idleUntil(() -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals("Ben: are you home?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("my_chann", n.getChannelId());
    }

    /** H2: a new token is reported to the server and becomes the stored one only when the server replies. */
    @Test
    public void aNewTokenIsStoredOnceTheServerReplies() throws Exception {
        TestSupport.register("5558002", "Hugo");
        FCMMsg svc = Robolectric.setupService(FCMMsg.class);
        svc.onNewToken("token-1");
        assertEquals("token-1", SharedPrefManager.getInstance(app()).getFirebaseMsgToken());
        svc.onNewToken("token-2");
        assertEquals("token-1", SharedPrefManager.getInstance(app()).getFirebaseMsgToken());
        TestSupport.idleUntil(() -> SharedPrefManager.getInstance(app()).getFirebaseMsgToken().equals("token-2"));
        assertEquals("", SharedPrefManager.getInstance(app()).getTmpFirebaseMsgToken());
    }

    /**
     * H3 + H8: a push polls the server; its batch (an invitation from an unknown user of an unknown
     * organisation, then chat messages) is stored, the inviter and organisation are fetched, and the
     * receipt of the invitation is reported back.
     */
    @Test
    public void aPushBringsInAnInvitationAndChatMessages() throws Exception {
        main("5558003", "Hedda");
        TestSupport.OtherUser ben = TestSupport.otherUser("5558503", "Ben");
        long ci = invite(ben, "5558003").getLong(JK.JK_InvDtlID);
        long z = chat(ben, "see you at eight");
        push("Ben sent you a message");

        TestSupport.idleUntil(() -> new ChatListDB(app()).getChatAccHdrByID(z) != null
                && new InviteListDB(app()).getInviteFromDtlID(ci) != null && app()._lGetPendingMsgTime == 0);
        assertEquals("Ben", new UserDB(app()).getUser(ben.id)._szUserName);
        InviteListDB.InviteItem inv = new InviteListDB(app()).getInviteFromDtlID(ci);
        assertTrue(new OrgListDB(app()).isOrgExist(inv._lOrgID));
        assertEquals("Dinner", inv._szTitle);
        TestSupport.idleUntil(() -> recvTime(ben, ci) != 0);
        assertTrue(!SharedPrefManager.getFireBaseNotify(app()));
    }

    /** The receipt time of an invitation the other user sent, as the server has it. */
    private static long recvTime(TestSupport.OtherUser ben, long ci) {
        try {
            JSONArray a = new JSONObject(TestSupport.stubPost("Organization/GetInviteList", ben.body().put(JK.JK_InvDtlID, 0)
                    .put(JK.JK_InvitorUser, 1).put(JK.JK_VisitorUser, 0).put(JK.JK_OrgID, 0))).getJSONArray(JK.JK_ListOfInvite);
            for (int i = 0; i < a.length(); i++)
                if (a.getJSONObject(i).getLong(JK.JK_InvDtlID) == ci)
                    return a.getJSONObject(i).getLong(JK.JK_RecvTime);
            throw new AssertionError("no invitation " + ci);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** H4: a chat message pushed while the app is in the background shows a notification whose tap opens the chat. */
    @Test
    public void aChatNotificationOpensTheChat() throws Exception {
        main("5558004", "Ida").pause().stop();
        TestSupport.OtherUser ben = TestSupport.otherUser("5558504", "Ben");
        long z = chat(ben, "the gate code changed");
        push("Ben sent you a message");
        TestSupport.idleUntil(() -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals("Ben", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("the gate code changed", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        DrawerActivity opened = Robolectric.buildActivity(DrawerActivity.class, tap).setup().get();
        Intent chat = shadowOf(opened).getNextStartedActivity();
        assertEquals(ChatListActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(z, chat.getLongExtra("ChatAccHdrID", 0));
    }

    /** The app user's device as the server lists it. */
    private static JSONObject myDevice() throws Exception {
        JSONArray a = new JSONObject(TestSupport.stubPost("Account/GetDeviceList", TestSupport.me().body())).getJSONArray(JK.JK_ListOfDevice);
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getLong(JK.JK_DeviceID) == SharedPrefManager.getDeviceID(app()))
                return a.getJSONObject(i);
        throw new AssertionError("device not listed");
    }

    /**
     * H5: when the device's pending queue overflowed on the server, the next poll answers End 2: the
     * app shows its sync progress, reloads everything (RefreshDBTable), reports the device active
     * again and clears the progress.
     */
    @Test
    public void anOverflowedQueueMakesAFullResync() throws Exception {
        DrawerActivity d = main("5558005", "Jana").get();
        TestSupport.OtherUser ben = TestSupport.otherUser("5558505", "Ben");
        long z = chat(ben, "first");
        for (int i = 0; i < 100; i++)
            TestSupport.stubPost("Chat/SendChatMsg", msg(ben, z, SharedPrefManager.getUserID(app()), EncUtil.encodeMsg("n" + i, z)));
        assertEquals(0, myDevice().getInt(JK.JK_DeviceOnline));
        View sync = d.findViewById(R.id.drawer_sync);
        push("Ben sent you a message");
        // The progress may show and clear within one idle: watch it task by task.
        long end = System.currentTimeMillis() + 20000;
        while (sync.getVisibility() != View.VISIBLE) {
            assertTrue("the sync progress is never shown", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(5);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
        TestSupport.idleUntil(() -> sync.getVisibility() == View.GONE && !app()._bResetDB);
        assertEquals(100, new ChatListDB(app()).getChat("Select * from TblChatMsg WHERE ChatAccHdrID=" + z).size());
        TestSupport.idleUntil(() -> {
            try {
                return myDevice().getInt(JK.JK_DeviceOnline) == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** H7 + H6: a message typed while offline stays queued; when the network comes back the outbox sends it. */
    @Test
    public void aMessageTypedOfflineIsSentWhenTheNetworkComesBack() throws Exception {
        main("5558006", "Kai");
        TestSupport.OtherUser ben = TestSupport.otherUser("5558506", "Ben");
        long z = chat(ben, "are you there?");
        push("Ben sent you a message");
        TestSupport.idleUntil(() -> new ChatListDB(app()).getChatAccHdrByID(z) != null && app()._lGetPendingMsgTime == 0);

        TestSupport.setOnline(false);
        assertTrue(!app()._gbNetworkAvailable);
        Intent in = new Intent(app(), ChatListActivity.class).putExtra("ChatAccHdrID", z).putExtra("UserID", 0L)
                .putExtra("ChatAccHdrParentID", 0L).putExtra("FromJoin", false).putExtra("FromPrivate", false);
        ChatListActivity c = Robolectric.buildActivity(ChatListActivity.class, in).setup().get();
        ((EditText) c.findViewById(R.id.txtMsg)).setText("on my way");
        c.findViewById(R.id.btVoice).performClick();
        assertEquals(1, new ChatListDB(app()).getChat("Select * from TblChatMsg WHERE ChatMsgID=" + ChatListDB.CHAT_MSG_ID_UN_SEND).size());

        TestSupport.setOnline(true);
        TestSupport.idleUntil(() -> lastText(ben, z).equals("on my way"));
    }

    /** The newest message of a chat, as the other user reads it from the server. */
    private static String lastText(TestSupport.OtherUser u, long z) {
        try {
            JSONArray a = new JSONObject(TestSupport.stubPost("Chat/GetChatMsgList", u.body().put(JK.JK_ChatAccHdrID, z)))
                    .getJSONArray(JK.JK_ChatMsg);
            return EncUtil.decodeMsg(app(), a.getJSONObject(0).getString(JK.JK_TextMsg), z);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * H8: a user already in an organisation signs in on this device; before the main screen syncs, a push brings a
     * change to a member row of that organisation, which the app doesn't have: it fetches the
     * organisation and all its member rows.
     */
    @Test
    public void aMemberChangeOfAnUnknownOrganisationFetchesItsMembers() throws Exception {
        TestSupport.OtherUser me = TestSupport.otherUser("5558200", "Lena");
        TestSupport.OtherUser ben = TestSupport.otherUser("5558201", "Ben");
        JSONObject r = new JSONObject(TestSupport.stubPost("Organization/OrgMainInfo", ben.body().put(JK.JK_OrgID, 0)
                .put(JK.JK_Name, "Quay House").put(JK.JK_ListOfGroup, new JSONArray()
                        .put(new JSONObject().put(JK.JK_UserID, ben.id).put(JK.JK_GrpLevel, 0x11))
                        .put(new JSONObject().put(JK.JK_UserID, me.id).put(JK.JK_GrpLevel, 0)))));
        long org = r.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0).getLong(JK.JK_OrgID);
        RegisterActivity reg = TestSupport.registerToSmsStep("5558200").get();
        String sms = TestSupport.stubGet("/stub/sms?phone=%2B15558200");
        ((EditText) reg.findViewById(R.id.txtRegisterSMS)).setText(sms.substring(sms.length() - 6));
        TestSupport.idleUntil(() -> shadowOf(reg).peekNextStartedActivity() != null && app()._lGetPendingMsgTime == 0);
        assertTrue(!new OrgListDB(app()).isOrgExist(org));
        JSONArray grps = r.getJSONArray(JK.JK_ListOfDtl);
        for (int i = 0; i < grps.length(); i++)
            if (grps.getJSONObject(i).getLong(JK.JK_UserID) == ben.id)
                TestSupport.stubPost("Organization/OrgGrpInfo", ben.body().put(JK.JK_OrgID, org)
                        .put(JK.JK_GrpID, grps.getJSONObject(i).getLong(JK.JK_GrpID)).put(JK.JK_Memo, "back on Monday"));
        push("Quay House changed");
        // the organisation and its members come in two replies, in either order
        TestSupport.idleUntil(() -> new OrgGpListDB(app()).isMemberByUserID(org, me.id) && new OrgListDB(app()).isOrgExist(org)
                && new OrgGpListDB(app()).isMemberByUserID(org, ben.id));
    }
}
