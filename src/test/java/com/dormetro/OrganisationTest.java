package com.dormetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.JK;
import com.dormetro.utility.SharedPrefManager;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrganisationTest {

    /** The phone's contacts: none (Robolectric has no contacts provider, and the app reads it on several screens). */
    public static class NoContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void contacts() {
        Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
    }

    /** B1: the drawer's organisation list shows the user's organisations; a row opens that organisation's screen. */
    @Test
    public void browsesMyOrganisationsAndOpensOne() throws Exception {
        Intent main = TestSupport.register("5552001", "Ann");
        TestSupport.OtherUser boss = TestSupport.otherUser("5552002", "Boss");
        long me = SharedPrefManager.getUserID(RuntimeEnvironment.getApplication());
        long north = orgByApi(boss, "North Tower", me), south = orgByApi(boss, "South Tower", me);
        DrawerActivity d = orgList(main);
        assertTrue(TestSupport.shownTexts(d).containsAll(List.of("North Tower", "South Tower")));

        clickRow(list(d), "South Tower");
        TestSupport.idleUntil(() -> content(d) instanceof InviteSendListFragment);
        assertEquals(south, ((InviteSendListFragment) content(d))._lOrgID);
        assertEquals("South Tower", d.getTitle().toString());
        d.onBackPressed();
        TestSupport.idleUntil(() -> content(d) instanceof OrgListFragment);
        assertTrue(north != south && TestSupport.shownTexts(d).contains("North Tower"));
    }

    /** B2: the list's button, a member by typed number, a name: the organisation is made with both members; an empty name is refused. */
    @Test
    public void createsAnOrganisationWithAMember() throws Exception {
        Intent main = TestSupport.register("5552011", "Ben");
        TestSupport.OtherUser bob = TestSupport.otherUser("5552012", "Bob");
        DrawerActivity d = orgList(main);
        assertEquals(View.VISIBLE, DrawerActivity._fab.getVisibility());
        long org = createOrg(d, "East Wing", "5552012");

        TestSupport.idleUntil(() -> TestSupport.shownTexts(d).contains("East Wing"));
        List<Long> members = new ArrayList<>();
        for (OrgGpListAdapter.OrgGpListItem g : new OrgGpListDB(d).getOrgGpList("SELECT * FROM TblOrgGrpList WHERE OrgID=" + org))
            members.add(g._userid);
        assertTrue(members.contains(bob.id) && members.contains(SharedPrefManager.getUserID(d)));
        assertTrue(new OrgGpListDB(d).getMyGrpItem(org).IsAdmin());
    }

    /** B3: the organisation screen's menu opens its info; an edit is saved; a deletion leaves the screen and the list. */
    @Test
    public void editsAndDeletesAnOrganisation() throws Exception {
        DrawerActivity d = orgList(TestSupport.register("5552021", "Cal"));
        long org = createOrg(d, "West Wing", null);
        TestSupport.idleUntil(() -> TestSupport.shownTexts(d).contains("West Wing"));
        clickRow(list(d), "West Wing");
        TestSupport.idleUntil(() -> content(d) instanceof InviteSendListFragment);

        OrgInfoActivity info = orgInfo(d);
        ((EditText) info.findViewById(R.id.txtOrgInfoDesp)).setText("Gate B, 2nd road");
        shadowOf(info).clickMenuItem(R.id.action_save);
        TestSupport.idleUntil(info::isFinishing);
        assertEquals("Gate B, 2nd road", new OrgListDB(d).getOrgByOrgID(org)._szMemo);

        info = orgInfo(d);
        assertEquals("Gate B, 2nd road", ((EditText) info.findViewById(R.id.txtOrgInfoDesp)).getText().toString());
        info.findViewById(R.id.txtOrgInfoDelete).performClick();
        yes();
        OrgInfoActivity deleting = info;
        TestSupport.idleUntil(deleting::isFinishing);
        shadowOf(d).receiveResult(deleting.getIntent(), shadowOf(deleting).getResultCode(), shadowOf(deleting).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestSupport.idleUntil(() -> content(d) instanceof OrgListFragment && content(d).getView() != null);
        assertFalse(TestSupport.shownTexts(d).contains("West Wing"));
    }

    // ---- helpers

    /** Answers yes to the dialog on screen. */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The organisation screen's menu: its info. */
    private static OrgInfoActivity orgInfo(DrawerActivity d) {
        shadowOf(d).clickMenuItem(R.id.org_grp_info);
        return next(d, OrgInfoActivity.class);
    }

    /** The other user makes an organisation with the given user as a plain member. */
    private static long orgByApi(TestSupport.OtherUser u, String name, long member) throws Exception {
        JSONArray grp = new JSONArray().put(new JSONObject().put(JK.JK_UserID, member).put(JK.JK_GrpLevel, 0));
        JSONObject r = new JSONObject(TestSupport.stubPost("Organization/OrgMainInfo",
                u.body().put(JK.JK_OrgID, 0).put(JK.JK_Name, name).put(JK.JK_Memo, "").put(JK.JK_ListOfGroup, grp)));
        return r.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0).getLong(JK.JK_OrgID);
    }

    /** Opens the main screen, waits for its first sync and picks the drawer's organisation list. */
    private static DrawerActivity orgList(Intent main) {
        DrawerActivity d = Robolectric.buildActivity(DrawerActivity.class, main).setup().get();
        TestSupport.idleUntil(() -> d.findViewById(R.id.drawer_sync).getVisibility() == View.GONE);
        ((NavigationView) d.findViewById(R.id.drawer_nav)).getMenu().performIdentifierAction(R.id.drawer_organization, 0);
        TestSupport.idleUntil(() -> content(d) instanceof OrgListFragment && content(d).getView() != null);
        return d;
    }

    private static Fragment content(DrawerActivity d) {
        return d.getSupportFragmentManager().findFragmentById(R.id.drawer_content);
    }

    private static RecyclerView list(DrawerActivity d) {
        return (RecyclerView) content(d).getView();
    }

    /** Clicks the row of a list that shows the text. */
    private static void clickRow(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(rv.getChildAt(i), texts);
            if (texts.contains(text)) {
                rv.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Starts the activity a screen has just started, as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent in = shadowOf(from).getNextStartedActivity();
        assertNotNull(in);
        assertEquals(cls.getName(), in.getComponent().getClassName());
        return Robolectric.buildActivity(cls, in).setup().get();
    }

    /** Types a number into the contact picker and adds the user it belongs to. */
    private static void addByNumber(ContactSelectActivity cs, String phone) {
        ((EditText) cs.findViewById(R.id.txtMsg)).setText(phone);
        TextView msg = cs.findViewById(R.id.tvSchMsg);
        msg.setText("");
        cs.findViewById(R.id.layoutAddPhone).performClick();
        TestSupport.idleUntil(() -> msg.getText().length() > 0 && !msg.getText().toString().startsWith(cs.getString(R.string.search)));
    }

    /** The list's button → picker (one member by number) → organisation info with a name; returns the new org id. */
    private static long createOrg(DrawerActivity d, String name, String memberPhone) {
        DrawerActivity._fab.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactSelectActivity cs = next(d, ContactSelectActivity.class);
        if (memberPhone != null) {
            addByNumber(cs, memberPhone);
            assertEquals(cs.getString(R.string.chat_user_added), ((TextView) cs.findViewById(R.id.tvSchMsg)).getText().toString());
        }
        shadowOf(cs).clickMenuItem(R.id.action_save);
        Intent infoIntent = shadowOf(cs).peekNextStartedActivity();
        OrgInfoActivity info = next(cs, OrgInfoActivity.class);
        assertEquals(0L, info.getIntent().getLongExtra("OrgID", -1));
        shadowOf(info).clickMenuItem(R.id.action_save);
        EditText txtName = info.findViewById(R.id.txtOrgInfoName);
        assertEquals(info.getString(R.string.error_invalid_register_profile_name), txtName.getError().toString());
        txtName.setText(name);
        shadowOf(info).clickMenuItem(R.id.action_save);
        TestSupport.idleUntil(info::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        shadowOf(cs).receiveResult(infoIntent, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        assertTrue(cs.isFinishing());
        return shadowOf(info).getResultIntent().getLongExtra("OrgID", 0);
    }
}
