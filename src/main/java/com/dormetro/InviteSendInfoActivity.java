/*
 * Collects an invite's title, date range, optional time range and optional visit count, checks
 * them against limits stored for the organization, then queues and posts the invite. Picked dates
 * and times flow from the picker dialogs into the _szRangeDay* strings, which SendInvite turns
 * into millisecond bounds. The form is shared with the application object through
 * _InviteSendInfoRecPassing: onCreate restores from it, DoBack writes a fresh snapshot into it,
 * and a successful send sets it to null. DoClick handles every clickable view and is also called
 * directly by onCreate to apply the switch-dependent states.
 */
package com.dormetro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteSendInfoActivity extends AppCompatActivity {
    /**
     * Snapshot of the form kept on the application object between visits; szTxt* hold the
     * displayed day-month-year and hour:minute text, while szStr* hold the year-month-day date and
     * the time with a ":00.000" plus Comm.getTimeZone() suffix that SendInvite parses.
     */
    public static class InviteSendInfoRec{
        public String szTxtDateTo;
        public String szTxtDateFrom;
        public String szTxtTimeTo;
        public String szTxtTimeFrom;
        public String szStrDateTo;
        public String szStrDateFrom;
        public String szStrTimeTo;
        public String szStrTimeFrom;
        public String szTitle;
        public boolean bEntryCount;
        public int nVisit;
        public boolean bAllDay;
        public int nDateType;
        @Override
        public String toString() {
            // Returns the text "0" for every instance, whatever the fields hold.
            return Integer.toString(0);
        }
    }
    /**
     * Progress overlay; while it is visible, onOptionsItemSelected ignores both save and home.
     */
    private RelativeLayout _pg;
    /**
     * Internal date and time strings; an empty string means nothing has been picked yet, which
     * SendInvite rejects by checking the length.
     */
    public String _szRangeDayDateTo = "";
    public String _szRangeDayDateFrom = "";
    public String _szRangeDayTimeTo = "";
    public String _szRangeDayTimeFrom = "";

    public Switch _swEntryCount;
    public EditText _txtVisit;
    public NumberPicker _numVisit;
    public Button _btMinus;
    public Button _btAdd;
    public Switch _swAllDay;
    public LinearLayout _layoutTimeStart;
    public EditText _txtRangeDayDateTo;
    public EditText _txtRangeDayDateFrom;
    public EditText _txtRangeDayTimeTo;
    public EditText _txtRangeDayTimeFrom;
    public EditText _txtTitle;
    /**
     * Organization read from the launching intent; it selects the organization limits, the group
     * ID and the OrgID sent in the payload.
     */
    public long _lOrgID;
    private boolean _bExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_send_info);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }
        // Both lists start empty; doSomething reads them by the same index, so _lstMsg needs at
        // least as many entries as _lstPhoneNum.
        _lstPhoneNum = new ArrayList<>();
        _lstMsg = new ArrayList<>();
        Intent in = getIntent();
        Bundle bd = in.getExtras();
        // Bundle.getLong gives 0 when the "OrgID" key is absent.
        _lOrgID = bd.getLong("OrgID");

        /*progress bar*/
        _pg = (RelativeLayout) findViewById(R.id.layoutProgress);
        // Stretched to fill its parent so that, when shown, it covers the whole form; it starts
        // hidden.
        _pg.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.setVisibility(View.GONE);

        _txtTitle = (EditText) findViewById(R.id.txtTitle);
        _txtVisit = (EditText) findViewById(R.id.txtVisit);
        _swEntryCount = (Switch) findViewById(R.id.swEntryCount);
        // Each listener forwards to DoClick, which picks its branch by comparing the view
        // reference.
        _swEntryCount.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                DoClick(v);
            }
        });
        _swAllDay = (Switch) findViewById(R.id.swAllDay);
        _swAllDay.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                DoClick(v);
            }
        });

        _btMinus = (Button) findViewById(R.id.btMinus);
        _btMinus.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                DoClick(v);
            }
        });

        _btAdd = (Button) findViewById(R.id.btAdd);
        _btAdd.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                DoClick(v);
            }
        });

        _txtRangeDayDateFrom = (EditText) findViewById(R.id.txtRangeDayDateFrom);
        _txtRangeDayDateFrom.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                DoClick(v);
            }
        });

        _txtRangeDayDateTo = (EditText) findViewById(R.id.txtRangeDayDateTo);
        _txtRangeDayDateTo.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                DoClick(v);
            }
        });

        _txtRangeDayTimeFrom = (EditText) findViewById(R.id.txtRangeDayTimeFrom);
        _txtRangeDayTimeFrom.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                DoClick(v);
            }
        });
        _txtRangeDayTimeTo = (EditText) findViewById(R.id.txtRangeDayTimeTo);
        _txtRangeDayTimeTo.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                DoClick(v);
            }
        });
        _layoutTimeStart = (LinearLayout) findViewById(R.id.layoutTimeStart);
        _layoutTimeStart.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                DoClick(v);
            }
        });

        clsApp gApp = (clsApp) this.getApplication();
        // Both the displayed text and the internal strings are restored, so SendInvite sees the
        // same values it would have seen before the user went back.
        if (gApp._InviteSendInfoRecPassing != null){
            _txtTitle.setText(gApp._InviteSendInfoRecPassing.szTitle);
            _txtRangeDayDateTo.setText(gApp._InviteSendInfoRecPassing.szTxtDateTo);
            _txtRangeDayDateFrom.setText(gApp._InviteSendInfoRecPassing.szTxtDateFrom);
            _txtRangeDayTimeTo.setText(gApp._InviteSendInfoRecPassing.szTxtTimeTo);
            _txtRangeDayTimeFrom.setText(gApp._InviteSendInfoRecPassing.szTxtTimeFrom);
            _szRangeDayDateFrom = gApp._InviteSendInfoRecPassing.szStrDateFrom;
            _szRangeDayDateTo = gApp._InviteSendInfoRecPassing.szStrDateTo;
            _szRangeDayTimeFrom = gApp._InviteSendInfoRecPassing.szStrTimeFrom;
            _szRangeDayTimeTo = gApp._InviteSendInfoRecPassing.szStrTimeTo;
            _swEntryCount.setChecked(gApp._InviteSendInfoRecPassing.bEntryCount);
            // The stored count is written back as text, so a saved 0 shows as "0".
            _txtVisit.setText(String.valueOf(gApp._InviteSendInfoRecPassing.nVisit));
            _swAllDay.setChecked(gApp._InviteSendInfoRecPassing.bAllDay);
        }

        // Called after the restore so the restored checked states take effect: time fields are
        // hidden for all-day and the visit controls follow the entry-count switch.
        DoClick(_swAllDay);
        DoClick(_swEntryCount);
    }
    /**
     * The back key behaves like the home button and keeps the form for the next visit.
     */
    public void onBackPressed()
    {
        DoBack();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_save_yes_no, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Ignores taps while the progress overlay is up.
        if (_pg.getVisibility() == View.VISIBLE)
            return super.onOptionsItemSelected(item);
        if (id == R.id.action_save) {
            // On any failed check SendInvite shows a toast and returns, leaving the activity open.
            SendInvite();
        } else if (id == android.R.id.home) {
            DoBack();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Replaces the shared record with a new snapshot, then finishes with RESULT_OK and a SendRefID
     * of 0, which marks that nothing was sent.
     */
    private void DoBack(){
        clsApp gApp = (clsApp) this.getApplication();
        gApp._InviteSendInfoRecPassing = new InviteSendInfoRec();
        gApp._InviteSendInfoRecPassing.szTitle = _txtTitle.getText().toString();
        gApp._InviteSendInfoRecPassing.szTxtDateTo = _txtRangeDayDateTo.getText().toString();
        gApp._InviteSendInfoRecPassing.szTxtDateFrom = _txtRangeDayDateFrom.getText().toString();
        gApp._InviteSendInfoRecPassing.szTxtTimeTo = _txtRangeDayTimeTo.getText().toString();
        gApp._InviteSendInfoRecPassing.szTxtTimeFrom = _txtRangeDayTimeFrom.getText().toString();
        gApp._InviteSendInfoRecPassing.szStrDateFrom = _szRangeDayDateFrom;
        gApp._InviteSendInfoRecPassing.szStrDateTo = _szRangeDayDateTo;
        gApp._InviteSendInfoRecPassing.szStrTimeFrom = _szRangeDayTimeFrom;
        gApp._InviteSendInfoRecPassing.szStrTimeTo = _szRangeDayTimeTo;
        gApp._InviteSendInfoRecPassing.bEntryCount = _swEntryCount.isChecked();
        // An empty or non-numeric visit text is saved as 0.
        gApp._InviteSendInfoRecPassing.nVisit = parseVisit();
        gApp._InviteSendInfoRecPassing.bAllDay = _swAllDay.isChecked();
        // The snapshot stores date type 0, while SendInvite sends and queues type 1.
        gApp._InviteSendInfoRecPassing.nDateType = 0;
        Intent in = new Intent();
        Bundle bd = new Bundle();
        bd.putLong("SendRefID", 0L);
        in.putExtras(bd);
        setResult(RESULT_OK, in);
        finish();
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }
    /**
     * Views that match no branch do nothing.
     */
    public void DoClick(View v){
        if (v == _btMinus){
            // Keeps the count at 1 or more: "5" becomes "4", and "1", "0", empty or non-numeric
            // text all become "1".
            int nNumVisit = parseVisit();
            if (nNumVisit <= 1){
                _txtVisit.setText("1");
            }else{
                nNumVisit--;
                _txtVisit.setText(String.valueOf(nNumVisit));
            }
        }else
        if (v == _btAdd){
            // Keeps the count at 99 or less: "98" and "120" both become "99", while empty text
            // parses as 0 and becomes "1".
            int nNumVisit = parseVisit();
            if (nNumVisit >= 99){
                _txtVisit.setText("99");
            }else{
                nNumVisit++;
                _txtVisit.setText(String.valueOf(nNumVisit));
            }
        }else
        if (v == _swEntryCount){
            // The count controls are enabled and dark only while counting is on; SendInvite reads
            // the count only in that case.
            _btAdd.setEnabled(_swEntryCount.isChecked());
            _btMinus.setEnabled(_swEntryCount.isChecked());
            _txtVisit.setEnabled(_swEntryCount.isChecked());
            if (_swEntryCount.isChecked()){
                _txtVisit.setTextColor(Color.BLACK);
            }else{
                _txtVisit.setTextColor(Color.GRAY);
            }
        }else
        if (v == _swAllDay){
            // For all-day invites the time fields are hidden, and SendInvite uses fixed start and
            // end times instead of _szRangeDayTime*.
            if (_swAllDay.isChecked()){
                _txtRangeDayTimeFrom.setVisibility(View.GONE);
                _txtRangeDayTimeTo.setVisibility(View.GONE);
            }else{
                _txtRangeDayTimeFrom.setVisibility(View.VISIBLE);
                _txtRangeDayTimeTo.setVisibility(View.VISIBLE);
            }
        } else if (v == _txtRangeDayDateFrom) {
            // The picker always opens on today, not on a date picked earlier.
            Calendar c = Calendar.getInstance();
            int mYear = c.get(Calendar.YEAR); // current year
            int mMonth = c.get(Calendar.MONTH); // current month
            int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
            // date picker dialog
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            // set day of month , month and year value in the edit text
                            String szDay = String.format("%02d", dayOfMonth);
                            String szMonth =String.format("%02d", monthOfYear + 1);
                            _txtRangeDayDateFrom.setText(szDay + "-"
                                    + szMonth + "-" + year);
                            _szRangeDayDateFrom = String.valueOf(year) + "-" +
                                    szMonth + "-" + szDay;
                            // A first From pick also fills an empty To with the same day, so a
                            // single pick yields a one-day range; an existing To is left alone,
                            // and SendInvite rejects a range that ends before it starts.
                            if (_txtRangeDayDateTo.getText().toString().length() == 0){
                                _txtRangeDayDateTo.setText(szDay + "-"
                                        + szMonth + "-" + year);
                                _szRangeDayDateTo = _szRangeDayDateFrom;
                            }
                            Log.d("-->Time", _szRangeDayDateFrom);
                        }
                    }, mYear, mMonth, mDay);
            datePickerDialog.show();
        } else if (v == _txtRangeDayTimeFrom) {
            Calendar c = Calendar.getInstance();
            // Opens on the current hour and minute.
            int mHour = c.get(Calendar.HOUR_OF_DAY);
            int mMinute = c.get(Calendar.MINUTE);
            // time picker dialog
            TimePickerDialog timePickerDialog = new TimePickerDialog(this,AlertDialog.THEME_HOLO_LIGHT,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker tp, int sHour, int sMinute) {
                            // Hour and minute are not zero-padded: sHour 9 and sMinute 5 give
                            // "9:5" and "9:5:00.000" followed by the zone suffix.
                            _txtRangeDayTimeFrom.setText(sHour + ":" + sMinute);
                            // SendInvite later joins this as date + "T" + time, so the zone suffix
                            // is already included here.
                            _szRangeDayTimeFrom = sHour + ":" + sMinute + ":00.000" + Comm.getTimeZone();
                            Log.d("-->Time", _szRangeDayTimeFrom);
                        }
                    }, mHour, mMinute, false);
            timePickerDialog.show();
        } else if (v == _txtRangeDayDateTo) {
            Calendar c = Calendar.getInstance();
            int mYear = c.get(Calendar.YEAR); // current year
            int mMonth = c.get(Calendar.MONTH); // current month
            int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
            // date picker dialog
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            // set day of month , month and year value in the edit text
                            String szDay = String.format("%02d", dayOfMonth);
                            String szMonth =String.format("%02d", monthOfYear + 1);
                            // Picking To never changes From.
                            _txtRangeDayDateTo.setText(szDay + "-"
                            + szMonth + "-" + year);
                            _szRangeDayDateTo = String.valueOf(year) + "-" +
                                    szMonth + "-" + szDay;
                            Log.d("-->Time", _szRangeDayDateTo);
                        }
                    }, mYear, mMonth, mDay);
            datePickerDialog.show();
        } else if (v == _txtRangeDayTimeTo) {
            Calendar c = Calendar.getInstance();
            int mHour = c.get(Calendar.HOUR_OF_DAY);
            int mMinute = c.get(Calendar.MINUTE);
            // time picker dialog
            TimePickerDialog timePickerDialog = new TimePickerDialog(this,AlertDialog.THEME_HOLO_LIGHT,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker tp, int sHour, int sMinute) {
                            _txtRangeDayTimeTo.setText(sHour + ":" + sMinute);
                            _szRangeDayTimeTo = sHour + ":" + sMinute + ":00.000" + Comm.getTimeZone();
                            Log.d("-->Time", _szRangeDayTimeTo);
                        }
                    }, mHour, mMinute, false);
            timePickerDialog.show();
        }
    }

    /**
     * Callers treat 0 as "no usable count", which covers empty text, non-numeric text and a typed
     * 0.
     */
    private int parseVisit(){
        try {
            return Integer.parseInt(_txtVisit.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Checks, in order, the title, the count, the dates, the times, that start is before end, that
     * the end is not past, and the organization's day and duration limits. It then builds the
     * payload, queues it locally, hands it to the HTTP controller, clears the shared record and
     * finishes with the new SendRefID.
     */
    private void SendInvite(){
        JSONArray jsonAry;
        String szTitle = _txtTitle.getText().toString().trim();
        String szMemo = "";
        
        long lTargetStartDate;
        long lTargetEndDate;
        long lTargetDate;
        // Stays 0 when entry counting is off, and is sent as 0.
        int nNumVisit = 0;
        long lDay;
        long lDuration;

        // The title is trimmed first, so whitespace-only titles are rejected too.
        if (szTitle.length() == 0){
            Toast.makeText(this, String.format(getResources().getString(R.string.invite_title_cannot_empty)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (_swEntryCount.isChecked()){
            nNumVisit = parseVisit();
            if (nNumVisit == 0){
                Toast.makeText(this, String.format(getResources().getString(R.string.invite_error_entry_count)), Toast.LENGTH_LONG).show();
                return;
            }
        }
        
        // Checks the internal strings rather than the text fields.
        if (_szRangeDayDateFrom.length() == 0 || _szRangeDayDateTo.length() == 0){
            Toast.makeText(this, String.format(getResources().getString(R.string.invite_error_invite_day)), Toast.LENGTH_LONG).show();
            return;
        }else{
            if (_swAllDay.isChecked()){
                // All-day covers the whole days. Picking the same date for From and To still gives
                // an end about a day after the start, so it passes the start-before-end check.
                lTargetStartDate = Comm.LStringToMilliSecond(_szRangeDayDateFrom + "T00:00:00.000" + Comm.getTimeZone());
                lTargetEndDate = Comm.LStringToMilliSecond(_szRangeDayDateTo + "T23:59:59.999" + Comm.getTimeZone());
            }else{
                if (_szRangeDayTimeFrom.length() == 0 || _szRangeDayTimeTo.length() == 0){
                    Toast.makeText(this, String.format(getResources().getString(R.string.invite_error_invite_time)), Toast.LENGTH_LONG).show();
                    return;
                }else{
                    // The time strings already end with the zone suffix, so none is added here.
                    lTargetStartDate = Comm.LStringToMilliSecond(_szRangeDayDateFrom + "T" + _szRangeDayTimeFrom);
                    lTargetEndDate = Comm.LStringToMilliSecond(_szRangeDayDateTo + "T" + _szRangeDayTimeTo);
                }
            }
            clsApp gApp = (clsApp) this.getApplication();
            // The recipient list lives on the application object; only entries with _bSel set are
            // used.
            List<InviteSendUserAdapter.InviteSendUserItem> SendUserList = gApp._SendUserList;
            // The single target date is the start of the range.
            lTargetDate = lTargetStartDate;

            // An equal start and end is rejected as well.
            if (lTargetStartDate >= lTargetEndDate){
                Toast.makeText(this, String.format(getResources().getString(R.string.invite_start_date_must_smaller_then_end_date)), Toast.LENGTH_LONG).show();
                return;
            }

            // A start already in the past is accepted as long as the end is still ahead.
            if (lTargetEndDate < System.currentTimeMillis()){
                Toast.makeText(this, String.format(getResources().getString(R.string.invite_end_date_smaller_then_now)), Toast.LENGTH_LONG).show();
                return;
            }

            OrgListDB orgdb = new OrgListDB(this);
            OrgListAdapter.OrgListItem orgitem = orgdb.getOrgByOrgID(_lOrgID);
            boolean bNotAppsUser = false;
            // The stricter non-app limits apply if any selected recipient has a _lUserID of 0; the
            // loop stops at the first such entry.
            for (int i =0 ; i < SendUserList.size(); i ++){
                if (SendUserList.get(i)._bSel){
                    if (SendUserList.get(i)._lUserID == 0) {
                        bNotAppsUser = true;
                        break;
                    }
                }
            }

            // Both values are truncated toward zero. A start 50 hours ahead gives lDay 2, and a
            // past start gives 0 or less. A single all-day range spans 86,399,999 ms, which gives
            // lDuration 23, not 24.
            lDay = (lTargetStartDate - System.currentTimeMillis()) / 1000l / 60l / 60l / 24l;
            lDuration = (lTargetEndDate - lTargetStartDate) / 1000l / 60l / 60l;
            if (bNotAppsUser){
                String szMsg = "";
                // The plural wording is chosen when the list holds more than one entry.
                if (SendUserList.size() > 1) {
                    szMsg = getResources().getString(R.string.some_user_not_using_apps) + ", ";
                }else{
                    szMsg = getResources().getString(R.string.user_not_using_apps) + ", ";
                }
                // The limit message is appended to the not-using-apps prefix, so the toast carries
                // both parts.
                if ((int)lDay > orgitem._nInviteMaxDay){
                    szMsg += String.format(getResources().getString(R.string.invite_cannot_more_then_day), orgitem._nInviteMaxDay);
                    Toast.makeText(this, szMsg, Toast.LENGTH_LONG).show();
                    return;
                }
                if ((int)lDuration > orgitem._nInviteMaxDuration){
                    szMsg += String.format(getResources().getString(R.string.invite_duration_cannot_more_then_hours), orgitem._nInviteMaxDuration);
                    Toast.makeText(this, szMsg, Toast.LENGTH_LONG).show();
                    return;
                }
            }else{
                // When every selected recipient has a user ID, the app-user limits apply and no
                // prefix is added.
                if ((int)lDay > orgitem._nInviteAppMaxDay){
                    Toast.makeText(this, String.format(getResources().getString(R.string.invite_cannot_more_then_day), orgitem._nInviteAppMaxDay), Toast.LENGTH_LONG).show();
                    return;
                }
                if ((int)lDuration > orgitem._nInviteAppMaxDuration){
                    Toast.makeText(this, String.format(getResources().getString(R.string.invite_duration_cannot_more_then_hours), orgitem._nInviteAppMaxDuration), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            OrgGpListDB grpDB = new OrgGpListDB(this);
            long lMyGrpID = grpDB.getMyGrpID(_lOrgID);
            // One ID ties together the queue row, the HTTP item key and the SendRefID returned to
            // the caller.
            long lSendRefID = Comm.getUniqueNumber(this);
            String szErrTag = "xxx";
            try{
                jsonAry = new JSONArray();
                // Each selected recipient becomes one object holding its phone number, with the
                // visitor user ID always 0.
                for (int i = 0; i < SendUserList.size(); i++ ){
                    szErrTag = "xxx";
                    if (SendUserList.get(i)._bSel) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put(JK.JK_VisitorPhoneNum, SendUserList.get(i)._szPhoneNumber);
                        jsonObj.put(JK.JK_VisitorUserID, 0);
                        szErrTag = "xxx";
                        jsonAry.put(jsonObj);
                    }
                }
            }catch (JSONException e) {
                Comm.AppendLog(this, szErrTag, e);
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                Log.e("------JSONException", e.toString());
                return;
            }

            JSONObject postDataParams;
            try {
                postDataParams = new JSONObject();
                // The standard fields go in first; any later put with the same key replaces them.
                Comm.putStandardDataParams(this, postDataParams);
                postDataParams.put(JK.JK_OrgID, _lOrgID);
                postDataParams.put(JK.JK_GrpID, lMyGrpID);
                postDataParams.put(JK.JK_TargetStartDate, lTargetStartDate);
                postDataParams.put(JK.JK_TargetEndDate, lTargetEndDate);
                postDataParams.put(JK.JK_TargetDate, lTargetDate);
                // Date type 1 here matches the 1 passed to addSendQueue below.
                postDataParams.put(JK.JK_DateType, 1);
                postDataParams.put(JK.JK_Title, szTitle);
                postDataParams.put(JK.JK_Memo, szMemo);
                postDataParams.put("QRType", 1);
                postDataParams.put(JK.JK_CreateLocX, 0);
                postDataParams.put(JK.JK_CreateLocY, 0);
                postDataParams.put(JK.JK_TargetLocX, 0);
                postDataParams.put(JK.JK_TargetLocY, 0);
                postDataParams.put(JK.JK_SendRefID, lSendRefID);
                postDataParams.put(JK.JK_NumVisit, nNumVisit);
                postDataParams.put(JK.JK_ListOfUser, jsonAry);
            } catch (JSONException e) {
                Comm.AppendLog(this, "xxx", e);
                Log.d("------", e.toString());
                e.printStackTrace();
                return;
            }

            String szLastConnURL = "Organization/AddOrgInvite";
            String szLastConnName = "SendInvite";

            InviteListDB db = new InviteListDB(this);
            // The invite is queued locally, with the full payload text, before the request is
            // handed to the controller.
            long lRow = db.addSendQueue(_lOrgID, lMyGrpID, szTitle, szMemo, lTargetStartDate, lTargetEndDate, lTargetDate,
                            1/*nDateType*/, nNumVisit, lSendRefID, postDataParams.toString());
            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, true, szLastConnURL, postDataParams);
            // The item is keyed by the send reference, so it matches the queued row.
            httpURLItem._lKey = lSendRefID;
            ((clsApp) this.getApplication())._httpURLCtrl.run(httpURLItem);

            // Clearing the shared record makes the next visit open with an empty form.
            gApp._InviteSendInfoRecPassing = null;
            Intent in = new Intent();
            Bundle bd = new Bundle();
            bd.putLong("SendRefID", lSendRefID);
            in.putExtras(bd);
            setResult(RESULT_OK, in);
            finish();
        }
    }
    /**
     * Sends one SMS per index, pairing _lstPhoneNum with _lstMsg and pausing one second after
     * each. It then finishes with RESULT_OK whether or not an error occurred.
     */
    private Runnable doSomething = new Runnable() {
        @Override
        public void run() {
            try {

                SmsManager sms = SmsManager.getDefault();
                Log.d("------sendSMS", Long.toString(1));
                for (int i = 0; i < _lstPhoneNum.size(); i++) {
                    Log.d("------sendSMS", _lstMsg.get(i));
                    sms.sendTextMessage(_lstPhoneNum.get(i), null, _lstMsg.get(i), null, null);
                    Log.d("------sendSMS", Long.toString(2));
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                Comm.AppendLog(getBaseContext(), "sendSMS", e);
                Log.e("------JSONException", e.toString());
            }
            Intent in = new Intent();
            setResult(RESULT_OK, in);
            finish();
        }
    };

    /*要發簡訊在info send activity這邊*/
    private List<String> _lstPhoneNum;
    private List<String> _lstMsg;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PR_SEND_SMS = 31;
    private void sendSMS() {
        // Posts the sending loop to the UI thread, so it runs there.
        runOnUiThread(doSomething);
    }

    /**
     * Returns true when SMS can be sent now. Below API 23 permissions are granted at install time;
     * otherwise it returns false after asking, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private boolean requestSendSMSPermission(){
        String permission = Manifest.permission.SEND_SMS;
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }else{
            requestPermissions(new String[]{permission}, PR_SEND_SMS);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // 確認取得權限的 requestCode
        switch (requestCode) {
            case PR_SEND_SMS:
                // An empty result array, as happens when the request is cancelled, is treated like
                // a denial: the activity finishes without sending.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    sendSMS();
                }else{
                    Intent in = new Intent();
                    setResult(RESULT_OK, in);
                    finish();
                }
                return;
        }
        // Any other request code is passed to the superclass.
        Log.d("=--", "Got unexpected permission result: " + requestCode );
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
