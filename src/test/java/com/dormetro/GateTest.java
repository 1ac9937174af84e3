/*
 * Exercises the gate (visitor check-in) screens under Robolectric. setUp registers the app user,
 * an admin and a visitor, and has the admin create an organisation with chosen member levels. The
 * fields it sets (orgId, base, admin, visitor, main) are read by every helper, so each test calls
 * it first. Tests plant invites or visits through the server API, reach GateMenuActivity through
 * the drawer, and press gate buttons. Each screen is built from the started intent, with results
 * handed back by receiveResult. Outcomes are read from server calls such as Gate/GetGateList. Each
 * test uses its own base number, so names and phone numbers do not clash.
 */
package com.dormetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormetro.ViewPager.ViewPagerActivity;
import com.dormetro.ViewPager.ViewPagerExtended;
import com.dormetro.barcode.BarcodeCaptureActivity;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GateTest {
    /** Needs check-out, and every gate menu button (0x40 .. 0x10000). */
    private static final long ORG_LEVEL = 0x1 | 0x1FFC0;
    /**
     * GUARD is 0x24 and ADMIN 0x11; D7 and D11 give the app user only 0x20 or 0x10.
     */
    private static final long GUARD = 0x4 | 0x20, ADMIN = 0x1 | 0x10;

    /**
     * Id of the organisation setUp creates; every server call and invite targets it.
     */
    private long orgId;
    private String base;
    private TestSupport.OtherUser admin, visitor;
    /**
     * Intent from TestSupport.register that starts the main screen as the app user.
     */
    private Intent main;

    /** Registers me (number base+"0") in the app, an admin and a visitor; the admin makes me a guard of a new organisation. */
    private void setUp(String base, long myLevel) throws Exception {
        setUp(base, myLevel, ADMIN);
    }

    /**
     * A negative myLevel leaves the app user out of the organisation, as D10 needs for a plain
     * visitor. adminLevel lets the admin also act as a gate when a test checks visits in through
     * the admin.
     */
    private void setUp(String base, long myLevel, long adminLevel) throws Exception {
        this.base = base;
        main = TestSupport.register(base + "0", "Guard " + base);
        admin = TestSupport.otherUser(base + "1", "Admin " + base);
        visitor = TestSupport.otherUser(base + "2", "Vera " + base);
        // The app user's id is read after register, which stores it.
        long me = SharedPrefManager.getUserID(RuntimeEnvironment.getApplication());
        JSONArray members = new JSONArray().put(new JSONObject().put(JK.JK_UserID, admin.id).put(JK.JK_GrpLevel, adminLevel));
        if (myLevel >= 0)
            members.put(new JSONObject().put(JK.JK_UserID, me).put(JK.JK_GrpLevel, myLevel));
        JSONObject org = new JSONObject(TestSupport.stubPost("Organization/OrgMainInfo", admin.body().put(JK.JK_OrgID, 0)
                .put(JK.JK_Name, "Gate " + base).put(JK.JK_OrgLevel, ORG_LEVEL).put(JK.JK_ListOfGroup, members)));
        // The new organisation's id comes from the first header of the reply.
        orgId = org.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0).getLong(JK.JK_OrgID);
    }

    /** The admin invites the visitor for the next two hours; returns the invite. */
    private JSONObject invite() throws Exception {
        return invite(admin.body());
    }

    /**
     * The invitor's own body is filled in, so any user's body can place the invite. SendRefID and
     * start both use now; the end is now + 7,200,000 ms, two hours. The visitor is named by phone
     * number. The returned invite supplies JK_QRCode2 and JK_InvDtlID.
     */
    private JSONObject invite(JSONObject invitor) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject r = new JSONObject(TestSupport.stubPost("Organization/AddOrgInvite", invitor.put(JK.JK_OrgID, orgId)
                .put(JK.JK_SendRefID, now).put(JK.JK_Title, "Tea").put(JK.JK_TargetStartDate, now).put(JK.JK_TargetEndDate, now + 7200000)
                .put(JK.JK_ListOfUser, new JSONArray().put(new JSONObject().put(JK.JK_VisitorPhoneNum, visitor.mobile)))));
        return r.getJSONArray(JK.JK_ListOfInvite).getJSONObject(0);
    }

    private JSONArray serverVisits() throws Exception {
        // Asked as the app user, 50 per page, which covers the few visits a test makes.
        return new JSONObject(TestSupport.stubPost("Gate/GetGateList", TestSupport.me().body().put(JK.JK_OrgID, orgId).put(JK.JK_ItemPerPage, 50)))
                .getJSONArray(JK.JK_GateList);
    }

    /** Opens the main screen after the first sync. */
    private DrawerActivity openMain() {
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, main).setup().get();
        TestSupport.settle(drawer);
        return drawer;
    }

    /** D1: the drawer's gate item lists the organisations I guard; a row opens the gate menu. */
    private GateMenuActivity openGateMenu() {
        DrawerActivity drawer = openMain();
        NavigationView nav = drawer.findViewById(R.id.drawer_nav);
        // The gate item is visible only when the user holds a role in some organisation.
        assertTrue(nav.getMenu().findItem(R.id.drawer_gate).isVisible());
        nav.getMenu().performIdentifierAction(R.id.drawer_gate, 0);
        TestSupport.idleUntil(() -> TestSupport.shownTexts(drawer).contains(orgName()));
        // The org row is clicked through its clickable ancestor (see click).
        click(drawer, orgName());
        Intent in = shadowOf(drawer).getNextStartedActivity();
        assertEquals(GateMenuActivity.class.getName(), in.getComponent().getClassName());
        GateMenuActivity menu = Robolectric.buildActivity(GateMenuActivity.class, in).setup().get();
        TestSupport.idleUntil(() -> true);
        return menu;
    }

    private String orgName() {
        return "Gate " + base;
    }

    private static boolean shows(Activity activity, String text) {
        // True when a shown TextView anywhere under the decor view contains the text.
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Clicks the clickable view holding the shown text. */
    static void click(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        assertTrue("no " + text, v != null);
        // The matching TextView is often not clickable itself, so the search climbs to the first
        // ancestor with a click listener.
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        TestSupport.idleUntil(() -> true);
    }

    /**
     * Depth-first search in child order. Hidden subtrees are skipped because isShown is false for
     * them. The match uses contains, so the first view whose text includes the string wins.
     */
    private static View find(View view, String text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View r = find(((ViewGroup) view).getChildAt(i), text);
                if (r != null)
                    return r;
            }
        return null;
    }

    /** A gate button asks for the location permission (103) first; granted, with GPS on, the click is replayed. */
    private Intent pressGateButton(GateMenuActivity menu, int id) {
        menu.findViewById(id).performClick();
        // The first click asks for the location permission instead of opening the screen.
        assertEquals(103, shadowOf(menu).getLastRequestedPermission().requestCode);
        // The intent started alongside the request is taken off the queue, so the one read below
        // is the screen the replayed click opens.
        shadowOf(menu).getNextStartedActivity();
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) menu.getSystemService(Activity.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The grant is delivered by hand; with permission and GPS on, the activity replays the
        // click.
        menu.onRequestPermissionsResult(103, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent in = shadowOf(menu).getNextStartedActivity();
        assertTrue(in != null);
        return in;
    }

    private static BarcodeCaptureActivity scan(Intent in, String code) {
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, in).setup().get();
        // The code is handed to DoScanned as if the camera had read it.
        scanner.DoScanned(code);
        return scanner;
    }

    /** D1 + D2: a guard picks the organisation, checks an invited visitor in and then out by scanning the invite's QR code. */
    @Test
    public void fastCheckInAndOutByScanningTheInviteCode() throws Exception {
        setUp("555400", GUARD);
        String code = invite().getString(JK.JK_QRCode2);
        GateMenuActivity menu = openGateMenu();

        Intent in = pressGateButton(menu, R.id.btFastCheckIn);
        assertEquals(BarcodeCaptureActivity.class.getName(), in.getComponent().getClassName());
        TextView info = scan(in, code).findViewById(R.id.txtInfo);
        // The info line shows the visitor's name, a newline, then the check-in label.
        String checkedIn = "Vera " + base + "\n" + menu.getString(R.string.gate_button_check_in);
        TestSupport.idleUntil(() -> checkedIn.equals(info.getText().toString()));
        // The server is polled until the one visit is recorded.
        TestSupport.idleUntil(() -> {
            try {
                return serverVisits().length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject visit = serverVisits().getJSONObject(0);
        assertEquals(visitor.id, visit.getLong(JK.JK_VisitorID));
        // A check-out time of 0 means the visitor is still inside.
        assertEquals(0L, visit.getLong(JK.JK_SvrCheckOutTime));

        // No permission round here: the grant made during check-in still holds.
        menu.findViewById(R.id.btFastCheckOut).performClick();
        TextView outInfo = scan(shadowOf(menu).getNextStartedActivity(), code).findViewById(R.id.txtInfo);
        String checkedOut = "Vera " + base + "\n" + menu.getString(R.string.gate_button_check_out);
        TestSupport.idleUntil(() -> checkedOut.equals(outInfo.getText().toString()));
        TestSupport.idleUntil(() -> {
            try {
                return serverVisits().getJSONObject(0).getLong(JK.JK_SvrCheckOutTime) != 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Opens a gate button's screen (GateEnterInfoActivity) with its options menu built. */
    private static GateEnterInfoActivity enterInfo(Intent in) {
        GateEnterInfoActivity gate = Robolectric.buildActivity(GateEnterInfoActivity.class, in).setup().get();
        // tvSave belongs to the options menu, so its presence means the menu is built.
        TestSupport.idleUntil(() -> gate.findViewById(R.id.tvSave) != null);
        return gate;
    }

    /** Types into the phone / code dialog of the entry screen and presses OK. */
    private static androidx.appcompat.app.AlertDialog typeCode(GateEnterInfoActivity gate, String text) {
        gate.findViewById(R.id.ivBtnVisitorCode).performClick();
        TestSupport.idleUntil(() -> true);
        // The dialog the button opened is the latest one. It is returned so callers can check its
        // error or whether it is still showing.
        androidx.appcompat.app.AlertDialog dlg = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.editTextDialogUserInput)).setText(text);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dlg;
    }

    /** D4: an uninvited visitor found by phone number, photographed, with the invitor picked, is checked in. */
    @Test
    public void checksInAnUninvitedVisitorByPhoneNumberWithPhotoAndInvitor() throws Exception {
        setUp("555401", GUARD);
        GateMenuActivity menu = openGateMenu();
        GateEnterInfoActivity gate = enterInfo(pressGateButton(menu, R.id.btVisitorUninvitedCheckIn));

        androidx.appcompat.app.AlertDialog dlg = typeCode(gate, visitor.mobile);
        // The dialog closes once the number resolves to a registered user.
        TestSupport.idleUntil(() -> !dlg.isShowing());
        assertEquals("Vera " + base, ((EditText) gate.findViewById(R.id.txtVisitorName)).getText().toString());

        gate.findViewById(R.id.ivVisitorCheckInCamera).performClick();
        Intent camera = shadowOf(gate).getNextStartedActivity();
        File photo = new File(gate.getCacheDir(), "visitor.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ((clsApp) gate.getApplication())._lstCameraVideoFileName = new ArrayList<>(List.of(photo.getPath()));
        shadowOf(gate).receiveResult(camera, Activity.RESULT_OK, new Intent());

        gate.findViewById(R.id.ivInvitorSelect).performClick();
        Intent pick = shadowOf(gate).getNextStartedActivity();
        GateSelectMemberActivity members = Robolectric.buildActivity(GateSelectMemberActivity.class, pick).setup().get();
        TestSupport.idleUntil(() -> TestSupport.shownTexts(members).contains("Admin " + base));
        click(members, "Admin " + base);
        // Picking a member finishes the picker; its code and intent are passed on to the entry
        // screen.
        assertTrue(members.isFinishing());
        shadowOf(gate).receiveResult(pick, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());

        gate.findViewById(R.id.tvSave).performClick();
        // layoutSuccess showing means the check-in was saved.
        TestSupport.idleUntil(() -> gate.findViewById(R.id.layoutSuccess).isShown());
        JSONObject all = new JSONObject(TestSupport.stubPost("Gate/GetGateList", TestSupport.me().body().put(JK.JK_OrgID, orgId).put(JK.JK_ItemPerPage, 50)));
        JSONObject visit = all.getJSONArray(JK.JK_GateList).getJSONObject(0);
        assertEquals(4, visit.getInt(JK.JK_AccessType));
        assertEquals(visitor.id, visit.getLong(JK.JK_VisitorID));
        // The picked admin is recorded as the visit's invitor, and the photo as one visitor image.
        assertEquals(admin.id, all.getJSONArray(JK.JK_GateInvitorList).getJSONObject(0).getLong(JK.JK_InvitorID));
        assertEquals(1, all.getJSONArray(JK.JK_VisitorImageList).length());
    }

    /** A guard's check-in through the server's API (set-up); returns the visit's id. */
    private long apiCheckIn(JSONObject guard, int accessType, String name, String refNum, long host) throws Exception {
        // The guard's body gets the visit's fields. nanoTime makes each JK_SendRefID distinct, and
        // the reply's first gate row gives the visit id.
        JSONObject r = new JSONObject(TestSupport.stubPost("Gate/CheckIn", guard.put(JK.JK_OrgID, orgId).put(JK.JK_AccessType, accessType)
                .put(JK.JK_VisitorName, name).put(JK.JK_VisitorRefNum, refNum).put(JK.JK_InvitorID, host)
                .put(JK.JK_SendRefID, System.nanoTime())));
        return r.getJSONArray(JK.JK_ListOfGate).getJSONObject(0).getLong(JK.JK_GateHdrID);
    }

    private JSONObject serverVisit(long id) throws Exception {
        // Linear search through the first page of visits; a missing id fails the test.
        JSONArray all = serverVisits();
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getLong(JK.JK_GateHdrID) == id)
                return all.getJSONObject(i);
        throw new AssertionError("no visit " + id);
    }

    /** D5: the guard finds a visitor still inside by phone number and checks them out. */
    @Test
    public void checksAVisitorOutFoundByPhoneNumber() throws Exception {
        setUp("555402", GUARD);
        // The visit is planted as the app user with the visitor's id and phone, JK_AccessType 4
        // and the admin as host.
        long id = apiCheckIn(TestSupport.me().body().put(JK.JK_VisitorID, visitor.id).put(JK.JK_VisitorPhoneNumber, visitor.mobile), 4, "Vera " + base, "", admin.id);
        GateEnterInfoActivity gate = enterInfo(pressGateButton(openGateMenu(), R.id.btVisitorCheckOut));

        typeCode(gate, visitor.mobile);
        TextView name = gate.findViewById(R.id.tvVisitorName);
        // The save control shows only after the visit is found and loaded.
        TestSupport.idleUntil(() -> gate.findViewById(R.id.tvSave).isShown() && name.getText().toString().equals("Vera " + base));
        gate.findViewById(R.id.tvSave).performClick();
        TestSupport.idleUntil(() -> gate.findViewById(R.id.layoutSuccess).isShown());
        assertNotEquals(0L, serverVisit(id).getLong(JK.JK_SvrCheckOutTime));
    }

    /** D6: the guard finds a visit by its reference number and verifies it with a memo. */
    @Test
    public void verifiesAVisitorFoundByReferenceNumber() throws Exception {
        setUp("555403", GUARD);
        // A visit with JK_AccessType 3 and reference "R"+base, which the dialog below looks up.
        long id = apiCheckIn(TestSupport.me().body(), 3, "Walk In " + base, "R" + base, admin.id);
        GateMenuActivity menu = openGateMenu();
        menu.findViewById(R.id.btVisitorVerify).performClick();
        GateEnterInfoActivity gate = enterInfo(shadowOf(menu).getNextStartedActivity());

        gate.findViewById(R.id.ivBtnVisitorRefNum).performClick();
        TestSupport.idleUntil(() -> true);
        androidx.appcompat.app.AlertDialog dlg = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.editTextDialogUserInput)).setText("R" + base);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView name = gate.findViewById(R.id.tvVisitorName);
        TestSupport.idleUntil(() -> gate.findViewById(R.id.tvSave).isShown() && name.getText().toString().equals("Walk In " + base));
        ((EditText) gate.findViewById(R.id.txtVerifyMemo)).setText("ID seen");
        gate.findViewById(R.id.tvSave).performClick();
        TestSupport.idleUntil(() -> gate.findViewById(R.id.layoutSuccess).isShown());
        // The memo typed before saving is stored on the visit.
        assertEquals("ID seen", serverVisit(id).getString(JK.JK_CheckVerifyMemo));
    }

    /** D7: a verifier (not a gate) sees the visit where they are the host in the queue, opens it and verifies it. */
    @Test
    public void anInvitorVerifiesAVisitFromThePendingQueue() throws Exception {
        // The admin gets both ADMIN and GUARD bits so it can check the visit in through the API,
        // naming the app user as host.
        setUp("555404", 0x20, ADMIN | GUARD);
        long me = SharedPrefManager.getUserID(RuntimeEnvironment.getApplication());
        long id = apiCheckIn(admin.body(), 3, "Pending " + base, "Q" + base, me);
        GateMenuActivity menu = openGateMenu();
        // With level 0x20 alone, the full visitor list button stays hidden.
        assertTrue(!menu.findViewById(R.id.btVisitorFullList).isShown());
        menu.findViewById(R.id.btVisitorVerifyList).performClick();
        Intent in = shadowOf(menu).getNextStartedActivity();
        GateVisitorVerifyListActivity queue = Robolectric.buildActivity(GateVisitorVerifyListActivity.class, in).setup().get();
        TestSupport.idleUntil(() -> shows(queue, "Pending " + base));
        click(queue, "Pending " + base);
        Intent open = shadowOf(queue).getNextStartedActivity();
        GateEnterInfoActivity gate = enterInfo(open);
        TestSupport.idleUntil(() -> gate.findViewById(R.id.tvSave).isShown());
        gate.findViewById(R.id.tvSave).performClick();
        TestSupport.idleUntil(gate::isFinishing);
        // The entry screen's result goes back to the queue, which then drops the verified row.
        shadowOf(queue).receiveResult(open, shadowOf(gate).getResultCode(), shadowOf(gate).getResultIntent());
        TestSupport.idleUntil(() -> !shows(queue, "Pending " + base));
        // The server's pending queue for the app user is empty after verifying.
        JSONObject pending = new JSONObject(TestSupport.stubPost("Gate/GetInvitorVerifyPendingList", TestSupport.me().body().put(JK.JK_OrgID, orgId)));
        assertEquals(0, pending.getJSONArray(JK.JK_ListOfVerifyVisitor).length());
    }

    /** D8: the gate log lists everyone, or only the visitors still inside. */
    @Test
    public void gateLogListsEveryoneOrOnlyThoseInside() throws Exception {
        setUp("555405", GUARD);
        apiCheckIn(TestSupport.me().body(), 4, "Inside " + base, "", admin.id);
        // A second visit is checked in and then checked out through Gate/CheckOut, giving one
        // visitor inside and one gone.
        long left = apiCheckIn(TestSupport.me().body(), 4, "Left " + base, "", admin.id);
        TestSupport.stubPost("Gate/CheckOut", TestSupport.me().body().put(JK.JK_OrgID, orgId).put(JK.JK_GateHdrID, left).put(JK.JK_SendRefID, System.nanoTime()));
        GateMenuActivity menu = openGateMenu();

        menu.findViewById(R.id.btVisitorFullList).performClick();
        GateListActivity all = Robolectric.buildActivity(GateListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        TestSupport.idleUntil(() -> shows(all, "Inside " + base) && shows(all, "Left " + base));

        menu.findViewById(R.id.btVisitorRemainList).performClick();
        GateListActivity inside = Robolectric.buildActivity(GateListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        TestSupport.idleUntil(() -> shows(inside, "Inside " + base));
        // The remaining list leaves out the checked-out visit.
        assertTrue(!shows(inside, "Left " + base));
    }

    /** D9: a photo taken at the gate opens, at its index, in the zoomable gallery. */
    @Test
    public void aVisitPhotoOpensInTheGallery() throws Exception {
        setUp("555406", GUARD);
        GateEnterInfoActivity gate = enterInfo(pressGateButton(openGateMenu(), R.id.btVisitorUninvitedCheckIn));
        gate.findViewById(R.id.ivVisitorCheckInCamera).performClick();
        Intent camera = shadowOf(gate).getNextStartedActivity();
        List<String> photos = new ArrayList<>();
        // Two photos, 40 and 41 pixels wide, go through the same camera result.
        for (int i = 0; i < 2; i++) {
            File photo = new File(gate.getCacheDir(), "p" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photos.add(photo.getPath());
        }
        ((clsApp) gate.getApplication())._lstCameraVideoFileName = photos;
        shadowOf(gate).receiveResult(camera, Activity.RESULT_OK, new Intent());
        ViewGroup strip = gate.findViewById(R.id.hslVisitorCheckIn);
        // Tapping the last thumbnail opens the gallery at index 1 of 2.
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        Intent in = shadowOf(gate).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), in.getComponent().getClassName());
        ViewPagerActivity gallery = Robolectric.buildActivity(ViewPagerActivity.class, in).setup().get();
        ViewPagerExtended pager = gallery.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getChildAt(0) instanceof TouchImageView);
        assertTrue(((TouchImageView) pager.getChildAt(0)).getDrawable() != null);
    }

    /** A phone number nobody registered is refused with the app's message; too short a one before asking. */
    @Test
    public void refusesAnUnknownOrShortPhoneNumber() throws Exception {
        setUp("555407", GUARD);
        GateEnterInfoActivity gate = enterInfo(pressGateButton(openGateMenu(), R.id.btVisitorUninvitedCheckIn));
        // "55" is refused on the field before any server call.
        androidx.appcompat.app.AlertDialog dlg = typeCode(gate, "55");
        EditText input = dlg.findViewById(R.id.editTextDialogUserInput);
        assertTrue(input.getError() != null);
        // 5554999 is not among the numbers these tests register, so the server lookup fails.
        input.setText("5554999");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView err = dlg.findViewById(R.id.tvErrMsg);
        TestSupport.idleUntil(() -> err.isShown());
        assertEquals(gate.getString(R.string.msg_phone_number_invalid), err.getText().toString());
        // The dialog stays open, showing the message, so the guard can retype.
        assertTrue(dlg.isShowing());
    }

    /** D10: a visitor sees their own visit under "my visits" and opens it read-only. */
    @Test
    public void aVisitorSeesTheirVisits() throws Exception {
        // myLevel -1 keeps the app user out of the organisation; the admin checks them in as the
        // visitor.
        setUp("555408", -1, ADMIN | GUARD);
        long me = SharedPrefManager.getUserID(RuntimeEnvironment.getApplication());
        apiCheckIn(admin.body().put(JK.JK_VisitorID, me), 4, "Me " + base, "", admin.id);
        DrawerActivity drawer = openMain();
        ((NavigationView) drawer.findViewById(R.id.drawer_nav)).getMenu().performIdentifierAction(R.id.drawer_my_visitor, 0);
        TestSupport.idleUntil(() -> shows(drawer, "Me " + base));
        click(drawer, "Me " + base);
        Intent in = shadowOf(drawer).getNextStartedActivity();
        // Visits opened from "my visits" carry ReadOnly true.
        assertTrue(in.getBooleanExtra("ReadOnly", false));
        GateEnterInfoActivity visit = enterInfo(in);
        TestSupport.idleUntil(() -> ("Me " + base).equals(((TextView) visit.findViewById(R.id.tvVisitorName)).getText().toString()));
    }

    /** D11: an invitor sees, in the organisation's visit tab, the visit made with their invite. */
    @Test
    public void anInvitorSeesTheVisitsOfTheirInvitees() throws Exception {
        setUp("555409", 0x10, ADMIN | GUARD);
        JSONObject inv = invite(TestSupport.me().body());
        // The admin checks the visitor in against the app user's invite via JK_InvDtlIdList, with
        // JK_AccessType 2 and host 0.
        apiCheckIn(admin.body().put(JK.JK_VisitorID, visitor.id).put(JK.JK_InvDtlIdList,
                new JSONArray().put(new JSONObject().put(JK.JK_InvDtlID, inv.getLong(JK.JK_InvDtlID)))), 2, "Vera " + base, "", 0);
        DrawerActivity drawer = openMain();
        ((NavigationView) drawer.findViewById(R.id.drawer_nav)).getMenu().performIdentifierAction(R.id.drawer_organization, 0);
        TestSupport.idleUntil(() -> shows(drawer, orgName()));
        click(drawer, orgName());
        TestSupport.idleUntil(() -> drawer.findViewById(R.id.navigation) != null);
        String row = drawer.getString(R.string.org_report_title_visitor) + ": Vera " + base;
        // The visitor row is not shown before the visit tab is chosen.
        assertTrue(!shows(drawer, row));
        drawer.findViewById(R.id.nav_visit).performClick();
        TestSupport.idleUntil(() -> shows(drawer, row));
    }

}
