/*
 * Robolectric tests that drive the invitation screens end to end, for the inviter and for the
 * visitor. Each inviter test first calls startAsInviter: it registers a user, creates an
 * organisation through stubbed server calls, seeds an in-memory contacts provider and opens
 * DrawerActivity. The test then walks the drawer, the contact picker (InviteSendUserActivity) and
 * the form (InviteSendInfoActivity), and checks the local InviteListDB and the server's own lists.
 * The fields drawer, users, pick, form and orgId carry state between helpers, so fillInvite must
 * run before send. Visitor tests instead create the inviter as another user and register the
 * visitor as the current one.
 */
package com.dormetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.JK;
import com.dormetro.utility.SharedPrefManager;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/**
 * Each test gets a simulated Android application from Robolectric, so activities, dialogs, toasts
 * and notifications are read back through shadows instead of a device.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /** The phone's address book, for the contact picker. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so startAsInviter can insert rows straight into the table once Robolectric has
         * created the provider; it is null until onCreate runs and is replaced by each onCreate.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so the rows last only as long as this
            // provider instance.
            db = SQLiteDatabase.create(null);
            // Only these three columns exist, so any query projecting another column fails in
            // SQLite rather than returning empty values.
            db.execSQL("create table data (_id integer primary key, display_name text, data4 text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri is ignored, so every uri under the authority reads this one table;
            // projection, selection, arguments and sort pass straight through.
            return db.query("data", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the uri it was given, not a uri for the new row.
            db.insert("data", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any uri.
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            // Deletes nothing and reports zero rows affected.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            // Updates nothing and reports zero rows affected.
            return 0;
        }
    }

    /**
     * Screen hosting the drawer lists; set by startAsInviter or startAsVisitor and read by every
     * list helper.
     */
    private DrawerActivity drawer;
    /**
     * The picker and the two recorded intents are set by fillInvite; send needs them to hand each
     * result back to the screen that started it.
     */
    private InviteSendUserActivity users;
    private Intent pick, form;
    /**
     * Organisation created by startAsInviter, used by tests that send invites through the API.
     */
    private long orgId;

    /**
     * The application object of the current test.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The user registers; as setup their organisation is created through the server's API, and as its
     * admin they give themselves the invite right and allow invites to app users of up to 48 hours; the main screen opens and syncs.
     */
    private void startAsInviter(String mobile, String... contacts) throws Exception {
        // register returns the intent that opens the main screen for the new user.
        Intent main = TestSupport.register(mobile, "Ann");
        // newOrg returns the organisation id and the user's group; only the id is kept here.
        orgId = newOrg(TestSupport.me().body(), SharedPrefManager.getUserID(app()))[0];
        // Registering under the contacts authority sends the app's contact queries to Contacts; it
        // must come before the inserts because onCreate is what creates db.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // Contacts come as name and phone pairs: ("Bob", "+15553002") gives one row. An odd count
        // makes contacts[i + 1] throw.
        for (int i = 0; i < contacts.length; i += 2) {
            ContentValues v = new ContentValues();
            v.put("display_name", contacts[i]);
            v.put("data4", contacts[i + 1]);
            Contacts.db.insert("data", null, v);
        }
        // setup() takes the activity through create, start and resume.
        drawer = Robolectric.buildActivity(DrawerActivity.class, main).setup().get();
        // Lets the main screen's start-up sync run before the test acts.
        TestSupport.settle(drawer);
    }

    /** Creates an organisation as the given user, who as its admin gives themselves the invite right; returns its id and the user's member row. */
    private static long[] newOrg(JSONObject who, long userId) throws Exception {
        // Each body starts from a copy of who made through toString, so put never changes the
        // caller's object and the calls do not leak fields into one another.
        JSONObject org = new JSONObject(TestSupport.stubPost("Organization/OrgMainInfo", new JSONObject(who.toString()).put(JK.JK_Name, "Gate House")));
        // The organisation id comes from the first header entry and the group id from the first
        // detail entry of the reply.
        long id = org.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0).getLong(JK.JK_OrgID);
        long grp = org.getJSONArray(JK.JK_ListOfDtl).getJSONObject(0).getLong(JK.JK_GrpID);
        // The two level flags are combined with bitwise OR into one group level value.
        TestSupport.stubPost("Organization/OrgGrpInfo", new JSONObject(who.toString()).put(JK.JK_OrgID, id).put(JK.JK_GrpID, grp).put(JK.JK_UserID, userId)
                .put(JK.JK_GrpLevel, OrgGpLevelActivity.enumGrpLevel.IsAdmin | OrgGpLevelActivity.enumGrpLevel.CanSendinvite));
        // Sets the organisation's maximum invite duration for app users to 48.
        TestSupport.stubPost("Organization/UpdateOrgAccessLevel", new JSONObject(who.toString()).put(JK.JK_OrgID, id).put(JK.JK_InviteAppMaxDuration, 48));
        return new long[]{id, grp};
    }

    /** Invitations sent through the server's API (as from another device), for the next hour; returns them. */
    private static JSONArray inviteByApi(JSONObject who, long[] org, String title, String... phones) throws Exception {
        // One visitor entry per phone number.
        JSONArray ac = new JSONArray();
        for (String p : phones)
            ac.put(new JSONObject().put(JK.JK_VisitorPhoneNum, p));
        // The visit starts one hour from now and lasts one hour: at time T it runs from T +
        // 3,600,000 ms to T + 7,200,000 ms.
        long from = System.currentTimeMillis() + 3600000L;
        return new JSONObject(TestSupport.stubPost("Organization/AddOrgInvite", new JSONObject(who.toString()).put(JK.JK_OrgID, org[0])
                .put(JK.JK_GrpID, org[1]).put(JK.JK_TargetStartDate, from).put(JK.JK_TargetEndDate, from + 3600000L).put(JK.JK_Title, title)
                .put(JK.JK_SendRefID, 0).put(JK.JK_ListOfUser, ac))).getJSONArray(JK.JK_ListOfInvite);
    }

    /** The invitations the server holds for a visitor. */
    private static JSONArray received(TestSupport.OtherUser u) throws Exception {
        // Only the visitor user id is non-zero in the query body.
        return new JSONObject(TestSupport.stubPost("Organization/GetInviteList", u.body().put(JK.JK_InvDtlID, 0)
                .put(JK.JK_InvitorUser, 0).put(JK.JK_OrgID, 0).put(JK.JK_VisitorUser, u.id))).getJSONArray(JK.JK_ListOfInvite);
    }

    private static String code(JSONObject invite) throws Exception {
        // Everything after the first "ZHL" in QRCode1 is the code the screens show.
        String qr = invite.getString(JK.JK_QRCode1);
        return qr.substring(qr.indexOf("ZHL") + 3);
    }

    private static int sentInDb() {
        // Counts local invites with a non-zero InvDtlID; an invite queued offline is not counted
        // until it has one, which resendsAnInviteQueuedOffline relies on.
        return new InviteListDB(app()).getQueryInt("SELECT count(*) FROM TblInvite WHERE InvDtlID<>0");
    }


    /** The visitor registers in the app and the main screen opens; Ann, on her own device, has an organisation. */
    private TestSupport.OtherUser startAsVisitor(String mobile, String annMobile) throws Exception {
        // The inviter is created as another user before the visitor registers, so the visitor is
        // the app's current user.
        TestSupport.OtherUser ann = TestSupport.otherUser(annMobile, "Ann");
        Intent main = TestSupport.register(mobile, "Bob");
        drawer = Robolectric.buildActivity(DrawerActivity.class, main).setup().get();
        TestSupport.settle(drawer);
        return ann;
    }

    private void openDrawerItem(int id) {
        ((NavigationView) drawer.findViewById(R.id.drawer_nav)).getMenu().performIdentifierAction(id, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        // Looks inside the fragment in drawer_content; this is null until a fragment with a list
        // is attached, which openOrgInvites checks for.
        return drawer.findViewById(R.id.drawer_content).findViewById(R.id.list);
    }

    /** Lays the list out (the test's screen draws no frames) and clicks a row; -1 only lays out. */
    private static void clickRow(RecyclerView list, int position) {
        // Measuring at exactly 480 by 2000 and laying out creates view holders for the rows that
        // fit; without it findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        if (position >= 0)
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The organisation list, then the organisation's sent invites. */
    private InviteSendListFragment openOrgInvites() {
        openDrawerItem(R.id.drawer_organization);
        // The new organisation is the only one, so row 0 is it.
        TestSupport.idleUntil(() -> list() != null && list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
        clickRow(list(), 0);
        // Clicking the row replaces the drawer content with the sent-invites fragment; the wait
        // ends once it is attached.
        TestSupport.idleUntil(() -> drawer.getSupportFragmentManager().findFragmentById(R.id.drawer_content) instanceof InviteSendListFragment);
        return (InviteSendListFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.drawer_content);
    }

    private static void pickDate(View field, int daysAhead) {
        field.performClick();
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over months, so daysAhead 1 on the 31st of a month gives the 1st of
        // the next month.
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Confirming the date fires the form's listener; idling applies what it posts.
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The add tab, the contact picker and the invitation form: returns the form with the visitors
     * picked, the title typed and all-day set.
     */
    private InviteSendInfoActivity fillInvite(String title, int... rows) {
        drawer.findViewById(R.id.nav_add_invite).performClick();
        // The shadow records the picker's intent instead of launching it, so the test builds that
        // activity itself.
        pick = shadowOf(drawer).getNextStartedActivity();
        users = Robolectric.buildActivity(InviteSendUserActivity.class, pick).setup().get();
        RecyclerView contacts = users.findViewById(R.id.list);
        // The contact list loads in the background, so the test waits before checking for rows.
        TestSupport.waitFor(400);
        TestSupport.idleUntil(() -> contacts.getAdapter().getItemCount() > 0);
        // Each given adapter position in the contact list is clicked once.
        for (int row : rows)
            clickRow(contacts, row);
        // Saving the picker starts the form; its intent is kept in form for send.
        shadowOf(users).clickMenuItem(R.id.action_save);
        form = shadowOf(users).getNextStartedActivity();
        InviteSendInfoActivity info = Robolectric.buildActivity(InviteSendInfoActivity.class, form).setup().get();
        ((EditText) info.findViewById(R.id.txtTitle)).setText(title);
        // Clicking the switch turns all-day on, since the form has just been built.
        info.findViewById(R.id.swAllDay).performClick();
        return info;
    }

    /** Saves the form; its result goes back through the contact picker to the invite list. */
    private void send(InviteSendInfoActivity info) {
        shadowOf(info).clickMenuItem(R.id.action_save);
        // The form finishes only when its save succeeds.
        assertTrue(info.isFinishing());
        // Results are handed back by hand, innermost first: the form's result to the picker, then
        // the picker's result to the drawer, each matched to the intent that started it.
        shadowOf(users).receiveResult(form, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        shadowOf(drawer).receiveResult(pick, Activity.RESULT_OK, shadowOf(users).getResultIntent());
    }

    private static String shown(RecyclerView list, int position, int view) {
        // Lays the list out first so the row's view holder exists.
        clickRow(list, -1);
        return ((android.widget.TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(view)).getText().toString();
    }

    /** The rows a list shows (the end-of-list marker row shows nothing). */
    private static int rows(RecyclerView list) {
        // Without an animator, removed rows leave the list at once instead of staying as children
        // while they animate out.
        list.setItemAnimator(null);
        clickRow(list, -1);
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++)
            n += list.getChildAt(i).findViewById(R.id.layoutItem).getVisibility() == View.VISIBLE ? 1 : 0;
        return n;
    }

    /** C2: Ann invites a contact who uses the app; the invite is sent, listed and reaches the visitor. */
    @Test
    public void sendsAnInvitationToAContact() throws Exception {
        // The visitor is registered first, so the contact is an app user.
        TestSupport.OtherUser bob = TestSupport.otherUser("5553002", "Bob");
        startAsInviter("5553001", "Bob", "+15553002");
        InviteSendListFragment frag = openOrgInvites();
        InviteSendInfoActivity info = fillInvite("Dinner", 0);
        pickDate(info.findViewById(R.id.txtRangeDayDateFrom), 1);
        send(info);
        // Waits until the sent invite has its InvDtlID in the local database.
        TestSupport.idleUntil(() -> sentInDb() == 1);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Dinner", shown(list(), 0, R.id.tvTitle));
        assertEquals("Bob", shown(list(), 0, R.id.tvVisitorName));
        JSONArray recv = received(bob);
        assertEquals(1, recv.length());
        assertEquals("Dinner", recv.getJSONObject(0).getString(JK.JK_Title));
    }

    /** C2: a two-day visit for someone without the app is refused with the app's own message, and nothing is sent; an emptied visit count goes back to 1 on minus. */
    @Test
    public void refusesAVisitLongerThanTheOrganisationAllows() throws Exception {
        // This contact is not registered, so the invite goes to someone without the app.
        startAsInviter("5553005", "Dan", "+15553006");
        openOrgInvites();
        InviteSendInfoActivity info = fillInvite("Weekend", 0);
        pickDate(info.findViewById(R.id.txtRangeDayDateFrom), 1);
        // Tomorrow to the day after spans more than the 24 hours named in the expected message.
        pickDate(info.findViewById(R.id.txtRangeDayDateTo), 2);
        shadowOf(info).clickMenuItem(R.id.action_save);
        // The expected toast joins the not-using-the-app text and the duration limit, formatted
        // with 24, using ", ".
        assertEquals(info.getString(R.string.user_not_using_apps) + ", " + String.format(info.getString(R.string.invite_duration_cannot_more_then_hours), 24),
                ShadowToast.getTextOfLatestToast());
        // A refused save leaves the form open.
        assertTrue(!info.isFinishing());
        assertEquals(0, new InviteListDB(app()).getQueryInt("SELECT count(*) FROM TblInvite WHERE DateType<>25"));
        EditText visits = info.findViewById(R.id.txtVisit);
        // An empty count is the edge case: minus must restore 1, not fail to parse.
        visits.setText("");
        info.findViewById(R.id.btMinus).performClick();
        assertEquals("1", visits.getText().toString());
    }

    /** C1: the sent invites come 100 at a time from the server, and the rest when the list is scrolled to its end. */
    @Test
    public void pagesTheSentInvitesAHundredAtATime() throws Exception {
        startAsInviter("5553010");
        // 105 phones, 5553100 to 5553204, one more than a page plus five.
        String[] phones = new String[105];
        for (int i = 0; i < phones.length; i++)
            phones[i] = String.valueOf(5553100 + i);
        // The inviter's group id is read from the local group table.
        inviteByApi(TestSupport.me().body(), new long[]{orgId, new OrgGpListDB(app()).getMyGrpID(orgId)}, "Party", phones);
        openOrgInvites();
        // The first page holds exactly 100 invites.
        TestSupport.idleUntil(() -> list().getAdapter().getItemCount() == 100);
        assertEquals(100, sentInDb());
        clickRow(list(), -1);
        // After layout, a scroll far past the end reaches the last row and triggers loading the
        // next page.
        list().scrollBy(0, 100000);
        TestSupport.waitFor(200);
        TestSupport.idleUntil(() -> list().getAdapter().getItemCount() > 100);
        assertEquals(105, sentInDb());
        // At least 105, since the adapter may hold extra rows such as the end-of-list marker.
        assertTrue(list().getAdapter().getItemCount() >= 105);
    }

    /** C3: an invite saved while offline waits in the outbox, shown as sending, and goes out when the network returns. */
    @Test
    public void resendsAnInviteQueuedOffline() throws Exception {
        TestSupport.OtherUser bob = TestSupport.otherUser("5553041", "Bob");
        startAsInviter("5553040", "Bob", "+15553041");
        openOrgInvites();
        // Going offline before the form is filled means the save can only queue the invite.
        TestSupport.setOnline(false);
        InviteSendInfoActivity info = fillInvite("Lunch", 0);
        pickDate(info.findViewById(R.id.txtRangeDayDateFrom), 1);
        send(info);
        TestSupport.waitFor(500);
        // One entry waits in the outbox and the visitor has received nothing.
        assertEquals(1, new InviteListDB(app()).getUnsendJson().size());
        assertEquals(0, received(bob).length());
        clickRow(list(), -1);
        // The queued row shows its ivReceived icon.
        assertEquals(View.VISIBLE, list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivReceived).getVisibility());
        TestSupport.setOnline(true);
        // Coming back online must send the queued invite without any further action.
        TestSupport.idleUntil(() -> sentInDb() == 1);
        assertEquals(0, new InviteListDB(app()).getUnsendJson().size());
        assertEquals(1, received(bob).length());
    }

    /** C4: the share button sends the invite's access code and time as text. */
    @Test
    public void sharesTheAccessCode() throws Exception {
        startAsInviter("5553020");
        JSONObject invite = inviteByApi(TestSupport.me().body(), new long[]{orgId, new OrgGpListDB(app()).getMyGrpID(orgId)}, "Tea", "5553021").getJSONObject(0);
        openOrgInvites();
        TestSupport.idleUntil(() -> list().getAdapter().getItemCount() > 0);
        clickRow(list(), -1);
        // The share click starts a chooser that carries the send intent in EXTRA_INTENT.
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivShare).performClick();
        Intent chooser = shadowOf(drawer).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text is passed as the assertion message so a failure shows what was shared.
        assertTrue(text, text.startsWith("Access code: " + code(invite) + ", Visit time period between: "));
        assertTrue(text.contains("https://download.example/mb.html"));
    }

    /** C5: a row opens the invite's details; cancelling it removes it from the list and from the visitor. */
    @Test
    public void cancelsASentInvite() throws Exception {
        TestSupport.OtherUser bob = TestSupport.otherUser("5553031", "Bob");
        startAsInviter("5553030");
        JSONObject invite = inviteByApi(TestSupport.me().body(), new long[]{orgId, new OrgGpListDB(app()).getMyGrpID(orgId)}, "Tea", "5553031").getJSONObject(0);
        openOrgInvites();
        TestSupport.idleUntil(() -> list().getAdapter().getItemCount() > 0);
        // Clicking a sent invite starts its detail screen, recorded rather than launched.
        clickRow(list(), 0);
        Intent open = shadowOf(drawer).getNextStartedActivity();
        InviteSendDetailActivity detail = Robolectric.buildActivity(InviteSendDetailActivity.class, open).setup().get();
        assertTrue(TestSupport.shownTexts(detail).contains(detail.getString(R.string.Invite_Code) + ": " + code(invite)));
        detail.findViewById(R.id.tvInvDelete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(detail::isFinishing);
        // The row stays until the detail screen's result reaches the drawer; only then does the
        // count drop to zero.
        assertEquals(1, rows(list()));
        shadowOf(drawer).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals(0, rows(list()));
        // The visitor's server list no longer holds the invite.
        assertEquals(0, received(bob).length());
    }

    /** C6: the received invitations are fetched with their unknown inviter and organisation, shown, and marked read. */
    @Test
    public void listsReceivedInvitations() throws Exception {
        TestSupport.OtherUser ann = startAsVisitor("5553050", "5553051");
        long[] org = newOrg(ann.body(), ann.id);
        inviteByApi(ann.body(), org, "Picnic", "5553050");
        openDrawerItem(R.id.drawer_invite_recv);
        // The received invite names an organisation and user the visitor has never seen; the wait
        // ends once both have been fetched and stored.
        TestSupport.idleUntil(() -> new OrgListDB(app()).isOrgExist(org[0]) && new UserDB(app()).isUserExist(ann.id));
        // One received invite is stored, still unread.
        assertEquals(1, new InviteListDB(app()).getQueryInt("SELECT count(*) FROM TblInvite WHERE Readed=0 AND InvDtlID<>0"));
        // Leaving and reopening the received list is what marks the invite read and shows the
        // fetched names.
        openDrawerItem(R.id.drawer_chat);
        openDrawerItem(R.id.drawer_invite_recv);
        assertEquals("Ann", shown(list(), 0, R.id.tvUserName));
        assertEquals("Gate House", shown(list(), 0, R.id.tvOrgName));
        assertEquals(0, new InviteListDB(app()).getQueryInt("SELECT count(*) FROM TblInvite WHERE Readed=0 AND InvDtlID<>0"));
    }

    /** C7: a received invitation shows its code and gate QR; leaving the screen has the QR replaced. */
    @Test
    public void showsTheGateQrAndRotatesItOnLeaving() throws Exception {
        TestSupport.OtherUser ann = startAsVisitor("5553060", "5553061");
        JSONObject invite = inviteByApi(ann.body(), newOrg(ann.body(), ann.id), "Picnic", "5553060").getJSONObject(0);
        openDrawerItem(R.id.drawer_invite_recv);
        // More than one item, allowing for the end-of-list marker row.
        TestSupport.idleUntil(() -> list().getAdapter().getItemCount() > 1);
        clickRow(list(), 0);
        org.robolectric.android.controller.ActivityController<InviteRecvDetailActivity> c =
                Robolectric.buildActivity(InviteRecvDetailActivity.class, shadowOf(drawer).getNextStartedActivity()).setup();
        // A short wait lets the detail screen fill in its views.
        TestSupport.waitFor(50);
        assertEquals(code(invite), ((android.widget.TextView) c.get().findViewById(R.id.tvQRCode1)).getText().toString());
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.ivQRCode2).getVisibility());
        String qr = invite.getString(JK.JK_QRCode2);
        long t = System.currentTimeMillis() + 4500; // the app changes a QR code at most every 4 s
        TestSupport.idleUntil(() -> System.currentTimeMillis() > t);
        // Pausing, stopping and destroying the screen is what triggers the replacement QR.
        c.pause().stop().destroy();
        long id = invite.getLong(JK.JK_InvDtlID);
        // Waits until the locally stored QR differs from the one issued with the invite.
        TestSupport.idleUntil(() -> !qr.equals(new InviteListDB(app()).getInviteFromDtlID(id)._QRCode2));
        // The new QR held locally matches the one the server now returns.
        assertEquals(new InviteListDB(app()).getInviteFromDtlID(id)._QRCode2, received(TestSupport.me()).getJSONObject(0).getString(JK.JK_QRCode2));
    }

    /** C8: a pushed invitation is stored, its receipt confirmed to the server and a notification raised. */
    @Test
    public void acknowledgesAPushedInvitation() throws Exception {
        TestSupport.OtherUser ann = startAsVisitor("5553070", "5553071");
        JSONObject invite = inviteByApi(ann.body(), newOrg(ann.body(), ann.id), "Picnic", "5553070").getJSONObject(0);
        ((clsApp) app()).getSvrNotificaton();
        long id = invite.getLong(JK.JK_InvDtlID);
        // Waits until the invite is stored and its receive time is set.
        TestSupport.idleUntil(() -> new InviteListDB(app()).getInviteFromDtlID(id) != null && new InviteListDB(app()).getInviteFromDtlID(id)._lRecvTime != 0);
        // The server has recorded a non-zero receive time, so the receipt was confirmed.
        assertTrue(received(TestSupport.me()).getJSONObject(0).getLong(JK.JK_RecvTime) != 0);
        android.app.NotificationManager nm = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        // The notification title is the inviter's name followed by the app's invitation string.
        assertEquals("Ann " + app().getString(R.string.notification_invitation),
                shadowOf(nm).getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
    }
}
