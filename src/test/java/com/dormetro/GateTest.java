package com.dormetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.TextView;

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
    private static final long GUARD = 0x4 | 0x20, ADMIN = 0x1 | 0x10;

    private long orgId;
    private String base;
    private TestSupport.OtherUser admin, visitor;
    private Intent main;

    /** Registers me (number base+"0") in the app, an admin and a visitor; the admin makes me a guard of a new organisation. */
    private void setUp(String base, long myLevel) throws Exception {
        this.base = base;
        main = TestSupport.register(base + "0", "Guard " + base);
        admin = TestSupport.otherUser(base + "1", "Admin " + base);
        visitor = TestSupport.otherUser(base + "2", "Vera " + base);
        long me = SharedPrefManager.getUserID(RuntimeEnvironment.getApplication());
        JSONArray members = new JSONArray().put(new JSONObject().put(JK.JK_UserID, me).put(JK.JK_GrpLevel, myLevel))
                .put(new JSONObject().put(JK.JK_UserID, admin.id).put(JK.JK_GrpLevel, ADMIN));
        JSONObject org = new JSONObject(TestSupport.stubPost("Organization/OrgMainInfo", admin.body().put(JK.JK_OrgID, 0)
                .put(JK.JK_Name, "Gate " + base).put(JK.JK_OrgLevel, ORG_LEVEL).put(JK.JK_ListOfGroup, members)));
        orgId = org.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0).getLong(JK.JK_OrgID);
    }

    /** The admin invites the visitor for the next two hours; returns the invite. */
    private JSONObject invite() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject r = new JSONObject(TestSupport.stubPost("Organization/AddOrgInvite", admin.body().put(JK.JK_OrgID, orgId)
                .put(JK.JK_SendRefID, now).put(JK.JK_Title, "Tea").put(JK.JK_TargetStartDate, now).put(JK.JK_TargetEndDate, now + 7200000)
                .put(JK.JK_ListOfUser, new JSONArray().put(new JSONObject().put(JK.JK_VisitorPhoneNum, visitor.mobile)))));
        return r.getJSONArray(JK.JK_ListOfInvite).getJSONObject(0);
    }

    /** My own device's standard fields, to read the server's state as this app would. */
    private static JSONObject myBody() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return new JSONObject().put(JK.JK_AppVersion, 74).put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(app))
                .put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(app));
    }

    private JSONArray serverVisits() throws Exception {
        return new JSONObject(TestSupport.stubPost("Gate/GetGateList", myBody().put(JK.JK_OrgID, orgId).put(JK.JK_ItemPerPage, 50)))
                .getJSONArray(JK.JK_GateList);
    }

    /** Opens the main screen after the first sync. */
    private DrawerActivity openMain() {
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, main).setup().get();
        TestSupport.idleUntil(() -> !drawer.findViewById(R.id.drawer_sync).isShown());
        return drawer;
    }

    /** D1: the drawer's gate item lists the organisations I guard; a row opens the gate menu. */
    private GateMenuActivity openGateMenu() {
        DrawerActivity drawer = openMain();
        NavigationView nav = drawer.findViewById(R.id.drawer_nav);
        assertTrue(nav.getMenu().findItem(R.id.drawer_gate).isVisible());
        nav.getMenu().performIdentifierAction(R.id.drawer_gate, 0);
        TestSupport.idleUntil(() -> TestSupport.shownTexts(drawer).contains(orgName()));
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

    /** Clicks the clickable view holding the shown text. */
    static void click(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        assertTrue("no " + text, v != null);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        TestSupport.idleUntil(() -> true);
    }

    private static View find(View view, String text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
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
        assertEquals(103, shadowOf(menu).getLastRequestedPermission().requestCode);
        shadowOf(menu).getNextStartedActivity();
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) menu.getSystemService(Activity.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        menu.onRequestPermissionsResult(103, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent in = shadowOf(menu).getNextStartedActivity();
        assertTrue(in != null);
        return in;
    }

    private static BarcodeCaptureActivity scan(Intent in, String code) {
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, in).setup().get();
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
        String checkedIn = "Vera " + base + "\n" + menu.getString(R.string.gate_button_check_in);
        TestSupport.idleUntil(() -> checkedIn.equals(info.getText().toString()));
        TestSupport.idleUntil(() -> {
            try {
                return serverVisits().length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject visit = serverVisits().getJSONObject(0);
        assertEquals(visitor.id, visit.getLong(JK.JK_VisitorID));
        assertEquals(0L, visit.getLong(JK.JK_SvrCheckOutTime));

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
        TestSupport.idleUntil(() -> gate.findViewById(R.id.tvSave) != null);
        return gate;
    }

    /** Types into the phone / code dialog of the entry screen and presses OK. */
    private static androidx.appcompat.app.AlertDialog typeCode(GateEnterInfoActivity gate, String text) {
        gate.findViewById(R.id.ivBtnVisitorCode).performClick();
        TestSupport.idleUntil(() -> true);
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
        assertTrue(members.isFinishing());
        shadowOf(gate).receiveResult(pick, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());

        gate.findViewById(R.id.tvSave).performClick();
        TestSupport.idleUntil(() -> gate.findViewById(R.id.layoutSuccess).isShown());
        JSONObject all = new JSONObject(TestSupport.stubPost("Gate/GetGateList", myBody().put(JK.JK_OrgID, orgId).put(JK.JK_ItemPerPage, 50)));
        JSONObject visit = all.getJSONArray(JK.JK_GateList).getJSONObject(0);
        assertEquals(4, visit.getInt(JK.JK_AccessType));
        assertEquals(visitor.id, visit.getLong(JK.JK_VisitorID));
        assertEquals(admin.id, all.getJSONArray(JK.JK_GateInvitorList).getJSONObject(0).getLong(JK.JK_InvitorID));
        assertEquals(1, all.getJSONArray(JK.JK_VisitorImageList).length());
    }
}
