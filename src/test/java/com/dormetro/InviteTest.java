package com.dormetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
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

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /** The phone's address book, for the contact picker. */
    public static class Contacts extends ContentProvider {
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table data (_id integer primary key, display_name text, data4 text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("data", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert("data", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private DrawerActivity drawer;
    private InviteSendUserActivity users;
    private Intent pick, form;
    private long orgId;

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static JSONObject mine() throws Exception {
        return new JSONObject().put(JK.JK_AppVersion, 74).put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(app()))
                .put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(app()));
    }

    /**
     * The user registers; as setup their organisation is created through the server's API, and as its
     * admin they give themselves the invite right and allow invites to app users of up to 48 hours; the main screen opens and syncs.
     */
    private void startAsInviter(String mobile, String... contacts) throws Exception {
        Intent main = TestSupport.register(mobile, "Ann");
        JSONObject org = new JSONObject(TestSupport.stubPost("Organization/OrgMainInfo", mine().put(JK.JK_Name, "Gate House")));
        orgId = org.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0).getLong(JK.JK_OrgID);
        JSONObject grp = org.getJSONArray(JK.JK_ListOfDtl).getJSONObject(0);
        TestSupport.stubPost("Organization/OrgGrpInfo", mine().put(JK.JK_OrgID, orgId).put(JK.JK_GrpID, grp.getLong(JK.JK_GrpID))
                .put(JK.JK_UserID, SharedPrefManager.getUserID(app()))
                .put(JK.JK_GrpLevel, OrgGpLevelActivity.enumGrpLevel.IsAdmin | OrgGpLevelActivity.enumGrpLevel.CanSendinvite));
        TestSupport.stubPost("Organization/UpdateOrgAccessLevel", mine().put(JK.JK_OrgID, orgId).put(JK.JK_InviteAppMaxDuration, 48));
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        for (int i = 0; i < contacts.length; i += 2) {
            ContentValues v = new ContentValues();
            v.put("display_name", contacts[i]);
            v.put("data4", contacts[i + 1]);
            Contacts.db.insert("data", null, v);
        }
        drawer = Robolectric.buildActivity(DrawerActivity.class, main).setup().get();
        TestSupport.idleUntil(() -> drawer.findViewById(R.id.drawer_sync).getVisibility() == View.GONE);
    }

    private void openDrawerItem(int id) {
        ((NavigationView) drawer.findViewById(R.id.drawer_nav)).getMenu().performIdentifierAction(id, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return drawer.findViewById(R.id.drawer_content).findViewById(R.id.list);
    }

    /** Lays the list out (the test's screen draws no frames) and clicks a row; -1 only lays out. */
    private static void clickRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        if (position >= 0)
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The organisation list, then the organisation's sent invites. */
    private InviteSendListFragment openOrgInvites() {
        openDrawerItem(R.id.drawer_organization);
        TestSupport.idleUntil(() -> list() != null && list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
        clickRow(list(), 0);
        TestSupport.idleUntil(() -> drawer.getSupportFragmentManager().findFragmentById(R.id.drawer_content) instanceof InviteSendListFragment);
        return (InviteSendListFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.drawer_content);
    }

    /** Lets the screens' delayed tasks run. */
    private static void later(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    private static void pickDate(View field, int daysAhead) {
        field.performClick();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The add tab, the contact picker and the invitation form: returns the form with the visitors
     * picked, the title typed and all-day set.
     */
    private InviteSendInfoActivity fillInvite(String title, int... rows) {
        drawer.findViewById(R.id.nav_add_invite).performClick();
        pick = shadowOf(drawer).getNextStartedActivity();
        users = Robolectric.buildActivity(InviteSendUserActivity.class, pick).setup().get();
        RecyclerView contacts = users.findViewById(R.id.list);
        later(400);
        TestSupport.idleUntil(() -> contacts.getAdapter().getItemCount() > 0);
        for (int row : rows)
            clickRow(contacts, row);
        shadowOf(users).clickMenuItem(R.id.action_save);
        form = shadowOf(users).getNextStartedActivity();
        InviteSendInfoActivity info = Robolectric.buildActivity(InviteSendInfoActivity.class, form).setup().get();
        ((EditText) info.findViewById(R.id.txtTitle)).setText(title);
        info.findViewById(R.id.swAllDay).performClick();
        return info;
    }

    /** Saves the form; its result goes back through the contact picker to the invite list. */
    private void send(InviteSendInfoActivity info) {
        shadowOf(info).clickMenuItem(R.id.action_save);
        assertTrue(info.isFinishing());
        shadowOf(users).receiveResult(form, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        shadowOf(drawer).receiveResult(pick, Activity.RESULT_OK, shadowOf(users).getResultIntent());
    }

    private static String shown(RecyclerView list, int position, int view) {
        clickRow(list, -1);
        return ((android.widget.TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(view)).getText().toString();
    }

    /** C2: Ann invites a contact who uses the app; the invite is sent, listed and reaches the visitor. */
    @Test
    public void sendsAnInvitationToAContact() throws Exception {
        TestSupport.OtherUser bob = TestSupport.otherUser("5553002", "Bob");
        startAsInviter("5553001", "Bob", "+15553002");
        InviteSendListFragment frag = openOrgInvites();
        InviteSendInfoActivity info = fillInvite("Dinner", 0);
        pickDate(info.findViewById(R.id.txtRangeDayDateFrom), 1);
        send(info);
        InviteListDB db = new InviteListDB(app());
        TestSupport.idleUntil(() -> db.getInviteList("SELECT * FROM TblInvite WHERE InvDtlID<>0").size() == 1);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Dinner", shown(list(), 0, R.id.tvTitle));
        assertEquals("Bob", shown(list(), 0, R.id.tvVisitorName));
        JSONArray recv = new JSONObject(TestSupport.stubPost("Organization/GetInviteList", bob.body().put(JK.JK_InvDtlID, 0)
                .put(JK.JK_InvitorUser, 0).put(JK.JK_OrgID, 0).put(JK.JK_VisitorUser, bob.id))).getJSONArray(JK.JK_ListOfInvite);
        assertEquals(1, recv.length());
        assertEquals("Dinner", recv.getJSONObject(0).getString(JK.JK_Title));
    }
}
