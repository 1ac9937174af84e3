/*
 * Robolectric tests of organisations: listing, creating, editing, deleting, level settings,
 * members and member roles, all against the stub server. orgList opens the drawer's organisation
 * list after the first sync. createOrg drives the list's button, then the contact picker, then
 * OrgInfoActivity, and returns the new id. orgByApi makes organisations server-side as another
 * user. open, members and memberInfo move between screens by clicking the row that shows a given
 * text. Results of finished child screens are handed to their parents by hand with receiveResult,
 * and the static DrawerActivity._fab is read directly to check the add button.
 */
package com.dormetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dormetro.ChatSettingsTest.next;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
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

import java.time.Duration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrganisationTest {


    /** B1: the drawer's organisation list shows the user's organisations; a row opens that organisation's screen. */
    @Test
    public void browsesMyOrganisationsAndOpensOne() throws Exception {
        Intent main = TestSupport.register("5552001", "Ann");
        TestSupport.OtherUser boss = TestSupport.otherUser("5552002", "Boss");
        long me = SharedPrefManager.getUserID(RuntimeEnvironment.getApplication());
        // Boss makes both organisations through the API with Ann as a plain member, so they must
        // reach her list through the app's sync.
        orgByApi(boss, "North Tower", me);
        long south = orgByApi(boss, "South Tower", me);
        DrawerActivity d = orgList(main);
        assertTrue(TestSupport.shownTexts(d).containsAll(List.of("North Tower", "South Tower")));

        open(d, "South Tower");
        // Opening a row swaps the drawer content for an InviteSendListFragment holding that
        // organisation's id in _lOrgID, and it sets the screen title.
        assertEquals(south, ((InviteSendListFragment) content(d))._lOrgID);
        assertEquals("South Tower", d.getTitle().toString());
        // Back must restore OrgListFragment, whose rows still include the other organisation.
        d.onBackPressed();
        TestSupport.idleUntil(() -> content(d) instanceof OrgListFragment);
        assertTrue(TestSupport.shownTexts(d).contains("North Tower"));
    }

    /** B2: the list's button, a member by typed number, a name: the organisation is made with both members; an empty name is refused. */
    @Test
    public void createsAnOrganisationWithAMember() throws Exception {
        Intent main = TestSupport.register("5552011", "Ben");
        TestSupport.OtherUser bob = TestSupport.otherUser("5552012", "Bob");
        DrawerActivity d = orgList(main);
        // The add button is a static field on DrawerActivity, and it is visible while the
        // organisation list is shown.
        assertEquals(View.VISIBLE, DrawerActivity._fab.getVisibility());
        long org = createOrg(d, "East Wing", "5552012");

        TestSupport.idleUntil(() -> TestSupport.shownTexts(d).contains("East Wing"));
        List<Long> members = new ArrayList<>();
        // Raw SQL on the local TblOrgGrpList selects the new organisation's member rows, and both
        // Bob and the creator must be among them.
        for (OrgGpListAdapter.OrgGpListItem g : new OrgGpListDB(d).getOrgGpList("SELECT * FROM TblOrgGrpList WHERE OrgID=" + org))
            members.add(g._userid);
        assertTrue(members.contains(bob.id) && members.contains(SharedPrefManager.getUserID(d)));
        // The creator's own member row carries the admin role.
        assertTrue(new OrgGpListDB(d).getMyGrpItem(org).IsAdmin());
    }

    /** B3: the organisation screen's menu opens its info; a blank name is refused; an edit is saved; a deletion leaves the screen and the list. */
    @Test
    public void editsAndDeletesAnOrganisation() throws Exception {
        DrawerActivity d = orgList(TestSupport.register("5552021", "Cal"));
        long org = createOrg(d, "West Wing");
        TestSupport.idleUntil(() -> TestSupport.shownTexts(d).contains("West Wing"));
        open(d, "West Wing");

        OrgInfoActivity info = orgInfo(d);
        EditText name = info.findViewById(R.id.txtOrgInfoName);
        // A name of spaces only gets the same error as an empty profile name.
        name.setText("   ");
        shadowOf(info).clickMenuItem(R.id.action_save);
        // String.valueOf turns a null error into "null", so a missing error fails the assertion
        // with a message instead of a NullPointerException.
        assertEquals(info.getString(R.string.error_invalid_register_profile_name), String.valueOf(name.getError()));
        name.setText("West Wing");
        ((EditText) info.findViewById(R.id.txtOrgInfoDesp)).setText("Gate B, 2nd road");
        shadowOf(info).clickMenuItem(R.id.action_save);
        TestSupport.idleUntil(info::isFinishing);
        // The saved memo is read back from the local organisation table.
        assertEquals("Gate B, 2nd road", new OrgListDB(d).getOrgByOrgID(org)._szMemo);

        info = orgInfo(d);
        assertEquals("Gate B, 2nd road", ((EditText) info.findViewById(R.id.txtOrgInfoDesp)).getText().toString());
        // This is the class's own yes(), which presses the positive button of the latest
        // AlertDialog to confirm the deletion.
        info.findViewById(R.id.txtOrgInfoDelete).performClick();
        yes();
        // info is reassigned above, so a lambda cannot capture it; deleting is an effectively
        // final copy.
        OrgInfoActivity deleting = info;
        TestSupport.idleUntil(deleting::isFinishing);
        // The finished info screen's result code and data go to the drawer screen, which then has
        // to fall back to the list without the deleted organisation.
        shadowOf(d).receiveResult(deleting.getIntent(), shadowOf(deleting).getResultCode(), shadowOf(deleting).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestSupport.idleUntil(() -> content(d) instanceof OrgListFragment && content(d).getView() != null);
        assertFalse(TestSupport.shownTexts(d).contains("West Wing"));
    }

    /** B4: the level screen shows the organisation's settings; a bad day count is refused with the app's message and an empty one without closing; a change is saved. */
    @Test
    public void changesTheOrganisationLevel() throws Exception {
        DrawerActivity d = orgList(TestSupport.register("5552031", "Dan"));
        long org = createOrg(d, "Hill House");
        TestSupport.idleUntil(() -> TestSupport.shownTexts(d).contains("Hill House"));
        open(d, "Hill House");
        OrgInfoActivity info = orgInfo(d);
        info.findViewById(R.id.txtOrgInfoEditUserLevel).performClick();
        OrgLevelActivity level = next(info, OrgLevelActivity.class);
        EditText days = level.findViewById(R.id.txtMaxInviteDay);
        // The day field is filled asynchronously, with 7 as this new organisation's value.
        TestSupport.idleUntil(() -> days.getText().toString().equals("7"));
        Switch name = level.findViewById(R.id.ckMemberCanInputName);
        assertFalse(name.isChecked());

        name.performClick();
        // A day count of 0 is refused with the app's toast, and the screen stays open.
        days.setText("0");
        shadowOf(level).clickMenuItem(R.id.action_save);
        assertEquals(level.getString(R.string.org_level_day_error), ShadowToast.getTextOfLatestToast());
        assertFalse(level.isFinishing());
        // An empty count is refused too; only the screen staying open is checked.
        days.setText("");
        shadowOf(level).clickMenuItem(R.id.action_save);
        assertFalse(level.isFinishing());
        days.setText("20");
        shadowOf(level).clickMenuItem(R.id.action_save);
        TestSupport.idleUntil(level::isFinishing);
        OrgListAdapter.OrgListItem item = new OrgListDB(d).getOrgByOrgID(org);
        // The saved level value is decoded with OrgLevelActivity's own check, and the day count
        // must be 20.
        assertTrue(OrgLevelActivity.canMemberCanInputName(item._lOrgLevel));
        assertEquals(20, item._nInviteMaxDay);
    }

    /** B5: admins and officers list the members from the organisation's menu; the add button shows to admins only; plain members get no such menu. */
    @Test
    public void listsMembersForAdminsAndOfficers() throws Exception {
        Intent main = TestSupport.register("5552041", "Eve");
        TestSupport.OtherUser boss = TestSupport.otherUser("5552042", "Boss");
        TestSupport.otherUser("5552043", "Fay");
        long me = SharedPrefManager.getUserID(RuntimeEnvironment.getApplication());
        // Officers Club and Plain Club both start with Eve at level 0.
        long officerOrg = orgByApi(boss, "Officers Club", me);
        orgByApi(boss, "Plain Club", me);
        JSONObject mine = null;
        // Posting OrgMainInfo for an existing id with an empty group list returns its member
        // details. The loop takes Eve's row to get her group id.
        JSONArray grps = new JSONObject(TestSupport.stubPost("Organization/OrgMainInfo", boss.body().put(JK.JK_OrgID, officerOrg)
                .put(JK.JK_ListOfGroup, new JSONArray()))).getJSONArray(JK.JK_ListOfDtl);
        for (int i = 0; i < grps.length(); i++)
            if (grps.getJSONObject(i).getLong(JK.JK_UserID) == me)
                mine = grps.getJSONObject(i);
        // Eve's GrpLevel in Officers Club is raised to 8, and the Officers Club checks below
        // depend on this.
        TestSupport.stubPost("Organization/OrgGrpInfo", boss.body().put(JK.JK_OrgID, officerOrg).put(JK.JK_GrpID, mine.getLong(JK.JK_GrpID)).put(JK.JK_GrpLevel, 8));
        DrawerActivity d = orgList(main);
        // Eve creates Admins Club herself, with Fay as a member, which makes Eve its admin.
        createOrg(d, "Admins Club", "5552043");
        TestSupport.idleUntil(() -> TestSupport.shownTexts(d).contains("Admins Club"));

        OrgGrpListActivity admin = members(d, "Admins Club");
        assertTrue(TestSupport.shownTexts(admin).containsAll(List.of("Eve", "Fay")));
        // In the organisation she administers, the add button is visible.
        assertEquals(View.VISIBLE, DrawerActivity._fab.getVisibility());
        d.onBackPressed();
        TestSupport.idleUntil(() -> content(d) instanceof OrgListFragment && content(d).getView() != null);
        OrgGrpListActivity officer = members(d, "Officers Club");
        assertTrue(TestSupport.shownTexts(officer).containsAll(List.of("Eve", "Boss")));
        // In Officers Club the members are listed, but the add button is gone.
        assertEquals(View.GONE, DrawerActivity._fab.getVisibility());
        d.onBackPressed();
        TestSupport.idleUntil(() -> content(d) instanceof OrgListFragment && content(d).getView() != null);
        open(d, "Plain Club");
        // The main looper is idled so the options menu is prepared before its items are read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(d).getOptionsMenu();
        assertTrue(menu.findItem(R.id.org_grp_info).isVisible());
        // For a plain member, only the info item is visible.
        assertFalse(menu.findItem(R.id.org_grp_member).isVisible() || menu.findItem(R.id.org_grp_add_user).isVisible());
    }

    /** B6: the organisation's menu adds a member by a typed number; an unknown number is refused with the app's message. */
    @Test
    public void addsAMemberByNumber() throws Exception {
        DrawerActivity d = orgList(TestSupport.register("5552051", "Gus"));
        TestSupport.OtherUser hal = TestSupport.otherUser("5552052", "Hal");
        long org = createOrg(d, "Lake View");
        TestSupport.idleUntil(() -> TestSupport.shownTexts(d).contains("Lake View"));
        open(d, "Lake View");
        shadowOf(d).clickMenuItem(R.id.org_grp_add_user);
        ContactSelectActivity cs = next(d, ContactSelectActivity.class);
        // The number 5552999 belongs to no registered user in this test, so the picker reports it
        // as invalid.
        addByNumber(cs, "5552999");
        assertEquals(cs.getString(R.string.msg_phone_number_invalid), ((TextView) cs.findViewById(R.id.tvSchMsg)).getText().toString());
        addByNumber(cs, "5552052");
        assertEquals(cs.getString(R.string.chat_user_added), ((TextView) cs.findViewById(R.id.tvSchMsg)).getText().toString());
        // Saving finishes the picker with RESULT_OK, and exactly one local row then links Hal to
        // the organisation.
        shadowOf(cs).clickMenuItem(R.id.action_save);
        TestSupport.idleUntil(cs::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cs).getResultCode());
        assertEquals(1, new OrgGpListDB(d).getOrgGpList("SELECT * FROM TblOrgGrpList WHERE OrgID=" + org + " AND UserID=" + hal.id).size());
        // Passing null lists the members of the organisation already on screen.
        assertTrue(TestSupport.shownTexts(members(d, null)).contains("Hal"));
    }

    /** B7: a member's name, memo, address and car plate are saved and shown; removing the member drops its row and leaves the others once each. */
    @Test
    public void editsAndRemovesAMember() throws Exception {
        DrawerActivity d = orgList(TestSupport.register("5552061", "Ian"));
        TestSupport.OtherUser jo = TestSupport.otherUser("5552062", "Jo");
        TestSupport.otherUser("5552063", "Kay");
        // Two members are added so that, after the removal, the remaining rows can be checked for
        // duplicates.
        long org = createOrg(d, "Park Lane", "5552062", "5552063");
        TestSupport.idleUntil(() -> TestSupport.shownTexts(d).contains("Park Lane"));
        OrgGrpListActivity list = members(d, "Park Lane");
        OrgGpInfoActivity info = memberInfo(list, "Jo");
        ((EditText) info.findViewById(R.id.txtName)).setText("Jo Smith");
        ((EditText) info.findViewById(R.id.txtMemo)).setText("night shift");
        ((EditText) info.findViewById(R.id.txtAddress)).setText("Flat 12");
        // After this click, the last row of layoutVCarPlate is written to; that row's first child
        // is the plate field.
        info.findViewById(R.id.ibPhoneBoxHeader).performClick();
        ViewGroup plates = info.findViewById(R.id.layoutVCarPlate);
        ((EditText) ((ViewGroup) plates.getChildAt(plates.getChildCount() - 1)).getChildAt(0)).setText("abc 123");
        saveAndReturn(info, list);
        assertTrue(TestSupport.shownTexts(list).contains("Jo Smith"));
        OrgGpListAdapter.OrgGpListItem g = new OrgGpListDB(d).getOrgGpList("SELECT * FROM TblOrgGrpList WHERE OrgID=" + org + " AND UserID=" + jo.id).get(0);
        assertEquals("night shift", g._szMemo);
        assertEquals("Flat 12", g._szAddress);
        // The plate is stored upper-cased: "abc 123" becomes "ABC 123".
        assertEquals("ABC 123", g._CarPlateList.get(0)._szCarPlate);

        info = memberInfo(list, "Jo Smith");
        info.findViewById(R.id.tvOrgGrpDelete).performClick();
        yes();
        OrgGpInfoActivity deleting = info;
        TestSupport.idleUntil(deleting::isFinishing);
        // The deletion's result is handed to the member list, and the looper idles so the list is
        // redrawn before it is read.
        shadowOf(list).receiveResult(deleting.getIntent(), shadowOf(deleting).getResultCode(), shadowOf(deleting).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = TestSupport.shownTexts(list);
        assertFalse(shown.contains("Jo Smith"));
        // Ian and Kay must each appear exactly once after the redraw; the frequency counts catch
        // doubled rows.
        assertEquals(shown.toString(), 1, Collections.frequency(shown, "Ian"));
        assertEquals(shown.toString(), 1, Collections.frequency(shown, "Kay"));
        // The query filters on DeleteTime=0, so it passes whether Jo's row is removed or kept with
        // a nonzero DeleteTime.
        assertTrue(new OrgGpListDB(d).getOrgGpList("SELECT * FROM TblOrgGrpList WHERE OrgID=" + org + " AND DeleteTime=0 AND UserID=" + jo.id).isEmpty());
    }

    /** B8: a member's role bits are saved from the level screen. */
    @Test
    public void setsAMembersRoles() throws Exception {
        DrawerActivity d = orgList(TestSupport.register("5552071", "Kim"));
        TestSupport.OtherUser lou = TestSupport.otherUser("5552072", "Lou");
        long org = createOrg(d, "Bay Court", "5552072");
        TestSupport.idleUntil(() -> TestSupport.shownTexts(d).contains("Bay Court"));
        OrgGpInfoActivity info = memberInfo(members(d, "Bay Court"), "Lou");
        info.findViewById(R.id.tvOrgGrpLevel).performClick();
        OrgGpLevelActivity level = next(info, OrgGpLevelActivity.class);
        // The gate switch starts off; both switches are toggled on before saving.
        assertFalse(((Switch) level.findViewById(R.id.swIsGate)).isChecked());
        level.findViewById(R.id.swIsGate).performClick();
        level.findViewById(R.id.swCanSendinvite).performClick();
        shadowOf(level).clickMenuItem(R.id.action_save);
        TestSupport.idleUntil(level::isFinishing);
        OrgGpListAdapter.OrgGpListItem g = new OrgGpListDB(d).getOrgGpList("SELECT * FROM TblOrgGrpList WHERE OrgID=" + org + " AND UserID=" + lou.id).get(0);
        // The saved member row has the gate and send-invite roles but not the admin role.
        assertTrue(g.IsGate() && g.CanSendInvite() && !g.IsAdmin());
    }

    // ---- helpers

    /** Opens an organisation from the list (null: the one on screen) and lists its members from its menu. */
    private static OrgGrpListActivity members(DrawerActivity d, String org) {
        // With a null name, no row is clicked, and the menu of the organisation already open is
        // used.
        if (org != null)
            open(d, org);
        shadowOf(d).clickMenuItem(R.id.org_grp_member);
        OrgGrpListActivity list = next(d, OrgGrpListActivity.class);
        // The looper idles so the member list loads its rows before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static void open(DrawerActivity d, String org) {
        // After the row click, the wait holds until the drawer content is the organisation's
        // InviteSendListFragment.
        clickRow(list(d), org);
        TestSupport.idleUntil(() -> content(d) instanceof InviteSendListFragment);
    }

    private static OrgGpInfoActivity memberInfo(OrgGrpListActivity list, String name) {
        // The row is found by the text it shows, which is the member's name as listed.
        clickRow(list.findViewById(R.id.list), name);
        return next(list, OrgGpInfoActivity.class);
    }

    /** Saves the member's info and passes its result back to the member list. */
    private static void saveAndReturn(OrgGpInfoActivity info, OrgGrpListActivity list) {
        // The info screen's result is handed to the member list by receiveResult. The idle then
        // lets the list act on it before the caller checks.
        shadowOf(info).clickMenuItem(R.id.action_save);
        TestSupport.idleUntil(info::isFinishing);
        shadowOf(list).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers yes to the dialog on screen. */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The organisation screen's menu: its info. */
    private static OrgInfoActivity orgInfo(DrawerActivity d) {
        // The info screen is reached from the options menu of the organisation shown in the
        // drawer.
        shadowOf(d).clickMenuItem(R.id.org_grp_info);
        return next(d, OrgInfoActivity.class);
    }

    /** The other user makes an organisation with the given user as a plain member. */
    private static long orgByApi(TestSupport.OtherUser u, String name, long member) throws Exception {
        // The single member entry has GrpLevel 0.
        JSONArray grp = new JSONArray().put(new JSONObject().put(JK.JK_UserID, member).put(JK.JK_GrpLevel, 0));
        JSONObject r = new JSONObject(TestSupport.stubPost("Organization/OrgMainInfo",
                u.body().put(JK.JK_OrgID, 0).put(JK.JK_Name, name).put(JK.JK_Memo, "").put(JK.JK_ListOfGroup, grp)));
        // The new id is the OrgID of the first header in the reply's ListOfHdr.
        return r.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0).getLong(JK.JK_OrgID);
    }

    /** Opens the main screen, waits for its first sync and picks the drawer's organisation list. */
    private static DrawerActivity orgList(Intent main) {
        DrawerActivity d = Robolectric.buildActivity(DrawerActivity.class, main).setup().get();
        // drawer_sync turns GONE when the first sync has ended; only then is the drawer item
        // picked.
        TestSupport.idleUntil(() -> d.findViewById(R.id.drawer_sync).getVisibility() == View.GONE);
        ((NavigationView) d.findViewById(R.id.drawer_nav)).getMenu().performIdentifierAction(R.id.drawer_organization, 0);
        // The wait also requires the fragment's view, because list() and clickRow read that view.
        TestSupport.idleUntil(() -> content(d) instanceof OrgListFragment && content(d).getView() != null);
        return d;
    }

    private static Fragment content(DrawerActivity d) {
        return d.getSupportFragmentManager().findFragmentById(R.id.drawer_content);
    }

    private static RecyclerView list(DrawerActivity d) {
        // The fragment's root view must be the RecyclerView itself, or the cast throws
        // ClassCastException.
        return (RecyclerView) content(d).getView();
    }

    /** Clicks the row of a list that shows the text. */
    private static void clickRow(RecyclerView rv, String text) {
        // Only attached child rows are searched, so a row scrolled out of view is not found. The
        // first row whose TextViews include the text is clicked, and with no match the helper
        // fails with "no row " plus the text.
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

    /**
     * The walk goes depth first, so a row's texts are collected in layout order, EditTexts and
     * other TextView subclasses included.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Types a number into the contact picker and adds the user it belongs to. */
    private static void addByNumber(ContactSelectActivity cs, String phone) {
        ((EditText) cs.findViewById(R.id.txtMsg)).setText(phone);
        // The message is cleared first so the wait below can tell the new reply from text left by
        // an earlier number.
        TextView msg = cs.findViewById(R.id.tvSchMsg);
        msg.setText("");
        cs.findViewById(R.id.layoutAddPhone).performClick();
        // The wait ends once the message is non-empty and no longer starts with the app's search
        // text.
        TestSupport.idleUntil(() -> msg.getText().length() > 0 && !msg.getText().toString().startsWith(cs.getString(R.string.search)));
    }

    /** The list's button → picker (members by number) → organisation info with a name; returns the new org id. */
    private static long createOrg(DrawerActivity d, String name, String... memberPhones) {
        DrawerActivity._fab.performClick();
        // READ_CONTACTS is granted before the picker screen is obtained, so the picker has the
        // permission from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactSelectActivity cs = next(d, ContactSelectActivity.class);
        for (String memberPhone : memberPhones) {
            addByNumber(cs, memberPhone);
            assertEquals(cs.getString(R.string.chat_user_added), ((TextView) cs.findViewById(R.id.tvSchMsg)).getText().toString());
        }
        shadowOf(cs).clickMenuItem(R.id.action_save);
        // The intent is peeked, not removed, so the same request can be given to receiveResult
        // once the info screen finishes.
        Intent infoIntent = shadowOf(cs).peekNextStartedActivity();
        OrgInfoActivity info = next(cs, OrgInfoActivity.class);
        // The info screen is started with OrgID 0, marking a new organisation.
        assertEquals(0L, info.getIntent().getLongExtra("OrgID", -1));
        // A first save with no name must be refused with the name error before the real name is
        // typed.
        shadowOf(info).clickMenuItem(R.id.action_save);
        EditText txtName = info.findViewById(R.id.txtOrgInfoName);
        assertEquals(info.getString(R.string.error_invalid_register_profile_name), txtName.getError().toString());
        txtName.setText(name);
        shadowOf(info).clickMenuItem(R.id.action_save);
        TestSupport.idleUntil(info::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        // The info screen's OK result is handed to the picker, which must finish on receiving it.
        shadowOf(cs).receiveResult(infoIntent, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        assertTrue(cs.isFinishing());
        // The new organisation's id comes from the info screen's result intent; 0 is the default
        // if the extra is missing.
        return shadowOf(info).getResultIntent().getLongExtra("OrgID", 0);
    }
}
