/*
 * Robolectric tests of the report screens. setUp registers the app user, creates a guard and an
 * organisation that gives the user the requested group bits, then makes the guard check visitors
 * in at backdated stub-clock times. openReports and openOrg move through the drawer to an
 * organisation's report menu. next and the two pick helpers follow started activities and drive
 * date and time dialogs. The static fields are set by setUp and read by org, so setUp has to run
 * first in each test.
 */
package com.dormetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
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
public class ReportTest {
    /**
     * Each setUp call overwrites these, and org() reads me and guard to build the group list.
     */
    private static long orgId, me;
    private static TestSupport.OtherUser guard;

    /** A new user; a guard's organisation gives it the group bits; the guard checks visitors in (name → days ago). */
    private static Intent setUp(String mobile, long bits, String... visits) throws Exception {
        Intent main = TestSupport.register(mobile, "Rita");
        me = SharedPrefManager.getUserID(RuntimeEnvironment.getApplication());
        // The guard's number is the user's plus 500, so "5555001" gives "5555501", and each test
        // has its own pair of numbers.
        guard = TestSupport.otherUser(String.valueOf(Long.parseLong(mobile) + 500), "Gary");
        orgId = org("Tower " + mobile, bits);
        // visits holds name and days-ago pairs, stepped two at a time, so it needs an even count.
        for (int i = 0; i < visits.length; i += 2) {
            // The shift is minus one day in milliseconds times the count, so "1" gives -86400000
            // and "0" gives 0.
            TestSupport.stubGet("/stub/clock?shift=" + (-86400000L * Integer.parseInt(visits[i + 1])));
            // i is the start of each pair (0, 2, 4), so the phone numbers are 5555900, 5555902 and
            // 5555904, and the SendRefIDs are 1, 3 and 5, one for each visit.
            TestSupport.stubPost("Gate/CheckIn", guard.body().put(JK.JK_OrgID, orgId).put(JK.JK_AccessType, 4)
                    .put(JK.JK_VisitorName, visits[i]).put(JK.JK_VisitorPhoneNumber, "5555" + (900 + i)).put(JK.JK_SendRefID, i + 1));
        }
        // Sets the stub clock shift back to zero so later requests are not backdated by the last
        // visit.
        TestSupport.stubGet("/stub/clock?shift=0");
        return main;
    }

    /** An organisation of the guard where the user has the given group bits. */
    private static long org(String name, long bits) throws Exception {
        // The guard creates the organisation. The user gets the requested bits and the guard gets
        // 0x4.
        JSONObject org = new JSONObject(TestSupport.stubPost("Organization/OrgMainInfo", guard.body().put(JK.JK_OrgID, 0)
                .put(JK.JK_Name, name).put(JK.JK_ListOfGroup, new JSONArray()
                        .put(new JSONObject().put(JK.JK_UserID, me).put(JK.JK_GrpLevel, bits))
                        .put(new JSONObject().put(JK.JK_UserID, guard.id).put(JK.JK_GrpLevel, 0x4)))));
        // The new organisation's id is taken from the first header of the reply.
        return org.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0).getLong(JK.JK_OrgID);
    }

    /** The drawer's report item: the list of organisations. */
    private static DrawerActivity openReports(Intent main) {
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, main).setup().get();
        // The report item is selected only after the first sync's progress is hidden and the item
        // is visible.
        TestSupport.idleUntil(() -> drawer.findViewById(R.id.drawer_sync).getVisibility() == View.GONE
                && ((NavigationView) drawer.findViewById(R.id.drawer_nav)).getMenu().findItem(R.id.drawer_report).isVisible());
        ((NavigationView) drawer.findViewById(R.id.drawer_nav)).getMenu().performIdentifierAction(R.id.drawer_report, 0);
        // The list fills asynchronously. The wait ends once any shown text starts with "Tower",
        // the prefix setUp gives to organisation names.
        TestSupport.idleUntil(() -> TestSupport.shownTexts(drawer).stream().anyMatch(t -> t.startsWith("Tower")));
        return drawer;
    }

    /** An organisation's row: its report menu. */
    private static OrgRptMenuFragment openOrg(DrawerActivity drawer, String name) {
        // The content fragment's root view is the list. Only bound children are searched, so the
        // target row must be on screen.
        RecyclerView list = (RecyclerView) drawer.getSupportFragmentManager().findFragmentById(R.id.drawer_content).getView();
        // Any row whose name matches exactly is clicked. If none matches, the wait below never
        // ends.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((android.widget.TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString().equals(name))
                list.getChildAt(i).performClick();
        TestSupport.idleUntil(() -> drawer.getSupportFragmentManager().findFragmentById(R.id.drawer_content) instanceof OrgRptMenuFragment);
        return (OrgRptMenuFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.drawer_content);
    }

    /**
     * Consumes the intent that from started, checks its target class and builds that activity from
     * it so its extras arrive. A second call therefore sees the next started intent.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent in = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), in.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, in).setup().get();
        TestSupport.idleUntil(() -> true);
        return a;
    }

    /**
     * month is zero-based, as Calendar.MONTH returns it.
     */
    private static void pick(Activity a, int id, int year, int month, int day) {
        a.findViewById(id).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close so that the filter field holds the chosen value before the
        // next step.
        TestSupport.idleUntil(() -> !d.isShowing());
    }

    private static void pick(Activity a, int id, int hour, int minute) {
        a.findViewById(id).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> !d.isShowing());
    }

    /** E1: only organisations granting bit 0x80 or 0x100 are listed; the menu offers the visitor report only with 0x80 and the invitor report with 0x100. */
    @Test
    public void listsOrganisationsWithReportRightsAndOpensTheirMenu() throws Exception {
        // Tower gets 0x100 and Annex gets 0x80. Depot's 0x14 has neither bit, so it must not be
        // listed.
        Intent main = setUp("5555001", 0x100);
        long annex = org("Annex 5555001", 0x80);
        org("Depot 5555001", 0x10 | 0x4);
        DrawerActivity drawer = openReports(main);
        java.util.List<String> shown = TestSupport.shownTexts(drawer);
        assertTrue(shown.toString(), shown.contains("Tower 5555001") && shown.contains("Annex 5555001") && !shown.contains("Depot 5555001"));

        openOrg(drawer, "Tower 5555001");
        // Tower has only 0x100, so only the invitor button is shown.
        assertEquals(View.GONE, drawer.findViewById(R.id.btVisitorReport).getVisibility());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.btInvitorReport).getVisibility());
        // Going back returns to the organisation list, and Annex must be shown again before its
        // row can be clicked.
        drawer.onBackPressed();
        TestSupport.idleUntil(() -> TestSupport.shownTexts(drawer).contains("Annex 5555001"));
        openOrg(drawer, "Annex 5555001").getView().findViewById(R.id.btVisitorReport).performClick();
        Intent rpt = shadowOf(drawer).getNextStartedActivity();
        assertEquals(OrgRptVisitorActivity.class.getName(), rpt.getComponent().getClassName());
        // The report must be opened for Annex, not for the organisation viewed first.
        assertEquals(annex, rpt.getLongExtra("OrgID", 0));
    }

    /** E2: the filter refuses a check-in range without dates; today's range lists today's visits only, and a row opens read-only. */
    @Test
    public void filtersVisitsByCheckInDayAndOpensOneReadOnly() throws Exception {
        // Ann checks in one day back, while Bob and Cid check in today.
        DrawerActivity drawer = openReports(setUp("5555010", 0x80, "Ann Early", "1", "Bob Today", "0", "Cid Today", "0"));
        openOrg(drawer, "Tower 5555010");
        drawer.findViewById(R.id.btVisitorReport).performClick();
        OrgRptVisitorActivity rpt = next(drawer, OrgRptVisitorActivity.class);
        rpt.findViewById(R.id.btFilter).performClick();
        // Peeking leaves the intent queued for next() to consume, and it is kept for delivering
        // the filter's result later.
        Intent filterIntent = shadowOf(rpt).peekNextStartedActivity();
        OrgRptVisitorFilterActivity filter = next(rpt, OrgRptVisitorFilterActivity.class);

        // With the check-in filter on but no dates chosen, saving is refused with a toast and the
        // filter stays open.
        filter.findViewById(R.id.swCheckIn).performClick();
        assertTrue(((Switch) filter.findViewById(R.id.swCheckIn)).isChecked());
        shadowOf(filter).clickMenuItem(R.id.action_save);
        assertEquals(filter.getString(R.string.gate_date_error), ShadowToast.getTextOfLatestToast());
        assertFalse(filter.isFinishing());

        // A range from 00:00 to 23:59 today keeps Bob and Cid and drops Ann, who was checked in a
        // day earlier.
        Calendar c = Calendar.getInstance();
        pick(filter, R.id.txtDateCheckInFrom, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        pick(filter, R.id.txtTimeCheckInFrom, 0, 0);
        pick(filter, R.id.txtDateCheckInTo, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        pick(filter, R.id.txtTimeCheckInTo, 23, 59);
        shadowOf(filter).clickMenuItem(R.id.action_save);
        assertTrue(filter.isFinishing());
        // The result is not routed back on its own, so the filter's result code and intent are
        // handed to rpt as the answer to filterIntent.
        shadowOf(rpt).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());

        RecyclerView list = rpt.findViewById(R.id.list);
        // The rows arrive asynchronously, and exactly two must remain after filtering.
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        String shown = String.join("|", TestSupport.shownTexts(rpt));
        assertTrue(shown, shown.contains("Bob Today") && shown.contains("Cid Today") && !shown.contains("Ann Early"));

        // The wait at the end expects row 0 to open Cid Today's details.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(rpt).peekNextStartedActivity();
        assertTrue(detail.getBooleanExtra("ReadOnly", false));
        GateEnterInfoActivity info = next(rpt, GateEnterInfoActivity.class);
        TestSupport.idleUntil(() -> TestSupport.shownTexts(info).contains("Cid Today"));
    }

    /** E3: the invitor report lists the invites the user sent in the organisation. */
    @Test
    public void invitorReportListsTheInvitesISent() throws Exception {
        // 0x100 is the bit that shows the invitor report, as the first test checks.
        Intent main = setUp("5555020", 0x10 | 0x100);
        // The invite is sent as the app user, using its standard request fields instead of the
        // guard's body.
        JSONObject body = new JSONObject();
        Comm.putStandardDataParams(RuntimeEnvironment.getApplication(), body);
        long now = System.currentTimeMillis();
        // The invite runs for one hour from now (3600000 ms) with SendRefID 7.
        TestSupport.stubPost("Organization/AddOrgInvite", body.put(JK.JK_OrgID, orgId).put(JK.JK_Title, "Plumber")
                .put(JK.JK_ListOfUser, new JSONArray().put(new JSONObject().put(JK.JK_VisitorPhoneNum, "5555921")))
                .put(JK.JK_TargetStartDate, now).put(JK.JK_TargetEndDate, now + 3600000).put(JK.JK_SendRefID, 7));
        OrgRptMenuFragment menu = openOrg(openReports(main), "Tower 5555020");
        DrawerActivity drawer = (DrawerActivity) menu.getActivity();
        drawer.findViewById(R.id.btInvitorReport).performClick();
        GateInviteSendListActivity rpt = next(drawer, GateInviteSendListActivity.class);
        RecyclerView list = rpt.findViewById(R.id.list);
        // The count is checked right after next() returns, without another wait, so the single
        // invite must already be bound by then.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(TestSupport.shownTexts(rpt).contains("Tower 5555020"));
    }
}
