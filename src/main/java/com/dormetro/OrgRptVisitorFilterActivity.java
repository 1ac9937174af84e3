/*
 * Edits a visitor-report filter (visitor, inviter and guard names and phones, plus optional
 * check-in and check-out date/time ranges) and hands it back to the calling screen through the
 * shared clsApp object. onCreate copies any filter already held in clsApp into _rptVisitorFilter,
 * fills the form from it and routes every date, time and switch click through DoClick. The date
 * and time pickers in DoClick write straight into that copy, while the text fields are read only
 * when Save is pressed. Save validates each switched-on range, stores the copy in clsApp and
 * returns RESULT_OK; the home button returns RESULT_CANCELED and leaves clsApp untouched.
 */
package com.dormetro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class OrgRptVisitorFilterActivity extends AppCompatActivity {
    /**
     * Free-text filter inputs. Their text is read into the filter only on save, so typing changes
     * nothing shared until then.
     */
    EditText          _txtVisitorPhone;
    EditText          _txtVisitorName;
    EditText          _txtInvitorPhone;
    EditText          _txtInvitorName;
    EditText          _txtGuardCheckInName;
    EditText          _txtGuardCheckInPhone;
    EditText          _txtGuardCheckOutName;
    EditText          _txtGuardCheckOutPhone;
    /**
     * Date and time fields only show what was picked. The values that the save check and the
     * caller use are held in _rptVisitorFilter and are written by the picker callbacks in DoClick.
     */
    EditText          _txtDateCheckInFrom;
    EditText          _txtDateCheckInTo;
    EditText          _txtDateCheckOutFrom;
    EditText          _txtDateCheckOutTo;
    EditText          _txtTimeCheckInFrom;
    EditText          _txtTimeCheckInTo;
    EditText          _txtTimeCheckOutFrom;
    EditText          _txtTimeCheckOutTo;
    /**
     * Each switch decides whether its date/time range is enforced on save and recorded as on in
     * the filter.
     */
    Switch            _swCheckIn;
    Switch            _swCheckOut;
    /**
     * Rows holding the time range inputs, shown or hidden by DoClick to match the corresponding
     * switch.
     */
    LinearLayout      _layoutCheckOutTimeStart;
    LinearLayout      _layoutCheckOutTimeEnd;
    LinearLayout      _layoutCheckInTimeStart;
    LinearLayout      _layoutCheckInTimeEnd;

    /**
     * Plain holder shared between this screen and clsApp. Picked dates are stored year-month-day
     * with two-digit month and day, and picked times as hour:minute without padding. The two
     * booleans record whether each range applies.
     */
    public static class RptVisitorFilter {
        String  _szVisitorPhone;
        String  _szVisitorName;
        String  _szInvitorPhone;
        String  _szInvitorName;
        String  _szGuardCheckInName;
        String  _szGuardCheckInPhone;
        String  _szGuardCheckOutName;
        String  _szGuardCheckOutPhone;
        String _szDateCheckInFrom;
        String _szDateCheckInTo;
        String _szDateCheckOutFrom;
        String _szDateCheckOutTo;
        String _szTimeCheckInFrom;
        String _szTimeCheckInTo;
        String _szTimeCheckOutFrom;
        String _szTimeCheckOutTo;
        boolean _bTimeCheckIn;
        boolean _bTimeCheckOut;
    }

    /**
     * Working copy edited by this screen. It is set on every path through onCreate, and both the
     * picker callbacks and the save handler write into it.
     */
    RptVisitorFilter _rptVisitorFilter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_rpt_visitor_filter);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        _txtVisitorPhone=(EditText) findViewById(R.id.txtVisitorPhone);
        _txtVisitorName=(EditText) findViewById(R.id.txtVisitorName);
        _txtInvitorPhone=(EditText) findViewById(R.id.txtInvitorPhone);
        _txtInvitorName=(EditText) findViewById(R.id.txtInvitorName);
        _txtGuardCheckInName=(EditText) findViewById(R.id.txtGuardCheckInName);
        _txtGuardCheckInPhone=(EditText) findViewById(R.id.txtGuardCheckInPhone);
        _txtGuardCheckOutName=(EditText) findViewById(R.id.txtGuardCheckOutName);
        _txtGuardCheckOutPhone=(EditText) findViewById(R.id.txtGuardCheckOutPhone);

        _txtDateCheckInFrom=(EditText) findViewById(R.id.txtDateCheckInFrom);
        // Every date and time field and both switches share DoClick, which chooses what to do by
        // comparing the clicked view's identity with these fields.
        _txtDateCheckInFrom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _txtTimeCheckInFrom=(EditText) findViewById(R.id.txtTimeCheckInFrom);
        _txtTimeCheckInFrom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _txtDateCheckInTo=(EditText) findViewById(R.id.txtDateCheckInTo);
        _txtDateCheckInTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _txtTimeCheckInTo=(EditText) findViewById(R.id.txtTimeCheckInTo);
        _txtTimeCheckInTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _txtDateCheckOutFrom=(EditText) findViewById(R.id.txtDateCheckOutFrom);
        _txtDateCheckOutFrom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _txtTimeCheckOutFrom=(EditText) findViewById(R.id.txtTimeCheckOutFrom);
        _txtTimeCheckOutFrom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _txtDateCheckOutTo=(EditText) findViewById(R.id.txtDateCheckOutTo);
        _txtDateCheckOutTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _txtTimeCheckOutTo=(EditText) findViewById(R.id.txtTimeCheckOutTo);
        _txtTimeCheckOutTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _swCheckOut = (Switch)findViewById(R.id.swCheckOut);
        _swCheckOut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _swCheckIn = (Switch)findViewById(R.id.swCheckIn);
        _swCheckIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });
        _layoutCheckOutTimeStart = (LinearLayout)findViewById(R.id.layoutCheckOutTimeStart);
        _layoutCheckOutTimeEnd = (LinearLayout)findViewById(R.id.layoutCheckOutTimeEnd);
        _layoutCheckInTimeStart = (LinearLayout)findViewById(R.id.layoutCheckInTimeStart);
        _layoutCheckInTimeEnd = (LinearLayout)findViewById(R.id.layoutCheckInTimeEnd);

        clsApp gApp = (clsApp)getApplication();
        if(gApp._passingRptVisitorFilter!=null)
        {
            // This works on a copy of the object the application holds. Dates and times picked
            // in the dialogs are written into the copy, so they reach clsApp only on save.
            _rptVisitorFilter = copyFilter(gApp._passingRptVisitorFilter);
            _txtVisitorPhone.setText(_rptVisitorFilter._szVisitorPhone);
            _txtVisitorName.setText(_rptVisitorFilter._szVisitorName);
            _txtInvitorPhone.setText(_rptVisitorFilter._szInvitorPhone);
            _txtInvitorName.setText(_rptVisitorFilter._szInvitorName);
            _txtGuardCheckInName.setText(_rptVisitorFilter._szGuardCheckInName);
            _txtGuardCheckInPhone.setText(_rptVisitorFilter._szGuardCheckInPhone);
            _txtGuardCheckOutName.setText(_rptVisitorFilter._szGuardCheckOutName);
            _txtGuardCheckOutPhone.setText(_rptVisitorFilter._szGuardCheckOutPhone);

            _swCheckOut.setChecked(_rptVisitorFilter._bTimeCheckOut);
            _swCheckIn.setChecked(_rptVisitorFilter._bTimeCheckIn);
            // These fields are filled from the stored year-first strings, so a restored date reads
            // differently from a freshly picked day-first one until the user picks it again.
            _txtDateCheckInFrom.setText(_rptVisitorFilter._szDateCheckInFrom);
            _txtDateCheckInTo.setText(_rptVisitorFilter._szDateCheckInTo);
            _txtDateCheckOutFrom.setText(_rptVisitorFilter._szDateCheckOutFrom);
            _txtDateCheckOutTo.setText(_rptVisitorFilter._szDateCheckOutTo);
            _txtTimeCheckInFrom.setText(_rptVisitorFilter._szTimeCheckInFrom);
            _txtTimeCheckInTo.setText(_rptVisitorFilter._szTimeCheckInTo);
            _txtTimeCheckOutFrom.setText(_rptVisitorFilter._szTimeCheckOutFrom);
            _txtTimeCheckOutTo.setText(_rptVisitorFilter._szTimeCheckOutTo);
        }
        else
        {
            // Only the eight date/time strings get "" because the save check calls length() on
            // them. The name and phone strings stay null until save fills them from the EditTexts.
            _rptVisitorFilter = new RptVisitorFilter();
            _rptVisitorFilter._szDateCheckInFrom = "";
            _rptVisitorFilter._szDateCheckInTo = "";
            _rptVisitorFilter._szDateCheckOutFrom = "";
            _rptVisitorFilter._szDateCheckOutTo = "";
            _rptVisitorFilter._szTimeCheckInFrom = "";
            _rptVisitorFilter._szTimeCheckInTo = "";
            _rptVisitorFilter._szTimeCheckOutFrom = "";
            _rptVisitorFilter._szTimeCheckOutTo = "";
        }
        // Runs the switch branches of DoClick once so the time rows match the restored or default
        // switch state. Without this they would keep whatever visibility the layout file gives
        // them.
        DoClick(_swCheckOut);
        DoClick(_swCheckIn);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_save_yes_no, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // Each switched-on range needs both a date and a time at both ends. For example, with
            // check-in on and both From values picked but To date empty, the second test fails, a
            // toast shows and the screen stays open. The checks read the filter rather than the
            // EditTexts because the EditTexts hold the display form.
            if(_swCheckIn.isChecked()) {
                if ((_rptVisitorFilter._szTimeCheckInFrom.length() == 0) || (_rptVisitorFilter._szDateCheckInFrom.length() == 0)) {
                    Toast.makeText(this, String.format(getResources().getString(R.string.gate_date_error)), Toast.LENGTH_LONG).show();
                    return true;
                }
                if ((_rptVisitorFilter._szTimeCheckInTo.length() == 0) || (_rptVisitorFilter._szDateCheckInTo.length() == 0)) {
                    Toast.makeText(this, String.format(getResources().getString(R.string.gate_date_error)), Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            if(_swCheckOut.isChecked()) {
                if ((_rptVisitorFilter._szTimeCheckOutFrom.length() == 0) || (_rptVisitorFilter._szDateCheckOutFrom.length() == 0)) {
                    Toast.makeText(this, String.format(getResources().getString(R.string.gate_date_error)), Toast.LENGTH_LONG).show();
                    return true;
                }
                if ((_rptVisitorFilter._szTimeCheckOutTo.length() == 0) || (_rptVisitorFilter._szDateCheckOutTo.length() == 0)) {
                    Toast.makeText(this, String.format(getResources().getString(R.string.gate_date_error)), Toast.LENGTH_LONG).show();
                    return true;
                }
            }

            // Switch states and text fields are copied only after every check passes. A
            // switched-off range keeps its date/time strings in the filter, with its flag set to
            // false.
            _rptVisitorFilter._bTimeCheckOut = _swCheckOut.isChecked();
            _rptVisitorFilter._bTimeCheckIn = _swCheckIn.isChecked();
            _rptVisitorFilter._szVisitorPhone = _txtVisitorPhone.getText().toString();
            _rptVisitorFilter._szVisitorName = _txtVisitorName.getText().toString();
            _rptVisitorFilter._szInvitorPhone = _txtInvitorPhone.getText().toString();
            _rptVisitorFilter._szInvitorName = _txtInvitorName.getText().toString();
            _rptVisitorFilter._szGuardCheckInName = _txtGuardCheckInName.getText().toString();
            _rptVisitorFilter._szGuardCheckInPhone = _txtGuardCheckInPhone.getText().toString();
            _rptVisitorFilter._szGuardCheckOutName = _txtGuardCheckOutName.getText().toString();
            _rptVisitorFilter._szGuardCheckOutPhone = _txtGuardCheckOutPhone.getText().toString();
            clsApp gApp = (clsApp)getApplication();
            gApp._passingRptVisitorFilter=_rptVisitorFilter; // Hand the current filter back to the caller through clsApp
            // The result carries no extras; the caller has to read the filter from clsApp.
            Intent in = new Intent();
            setResult(RESULT_OK, in);
            finish();
        } else if (id == android.R.id.home) {
            // Any picker edits made before this point were written only into this screen's copy,
            // so the shared filter object keeps its previous values.
            setResult(RESULT_CANCELED); // User cancelled: return only the result code
            finish();
        }
        // Every item, including ones not handled above, is reported as consumed.
        return true;
    }
    /**
     * Field-by-field copy so that picker edits made here do not reach the object clsApp holds.
     * Strings are immutable, so sharing their references still keeps the two objects independent.
     * A field added to RptVisitorFilter must also be copied here, or reopening the screen drops it
     * and the next save stores the copy without it.
     */
    private static RptVisitorFilter copyFilter(RptVisitorFilter src) {
        RptVisitorFilter f = new RptVisitorFilter();
        f._szVisitorPhone = src._szVisitorPhone;
        f._szVisitorName = src._szVisitorName;
        f._szInvitorPhone = src._szInvitorPhone;
        f._szInvitorName = src._szInvitorName;
        f._szGuardCheckInName = src._szGuardCheckInName;
        f._szGuardCheckInPhone = src._szGuardCheckInPhone;
        f._szGuardCheckOutName = src._szGuardCheckOutName;
        f._szGuardCheckOutPhone = src._szGuardCheckOutPhone;
        f._szDateCheckInFrom = src._szDateCheckInFrom;
        f._szDateCheckInTo = src._szDateCheckInTo;
        f._szDateCheckOutFrom = src._szDateCheckOutFrom;
        f._szDateCheckOutTo = src._szDateCheckOutTo;
        f._szTimeCheckInFrom = src._szTimeCheckInFrom;
        f._szTimeCheckInTo = src._szTimeCheckInTo;
        f._szTimeCheckOutFrom = src._szTimeCheckOutFrom;
        f._szTimeCheckOutTo = src._szTimeCheckOutTo;
        f._bTimeCheckIn = src._bTimeCheckIn;
        f._bTimeCheckOut = src._bTimeCheckOut;
        return f;
    }
    /**
     * Single click handler for the date fields, the time fields and the two switches; any other
     * view does nothing.
     */
    public void DoClick(View v){
        if ( (v==_txtDateCheckInFrom) || (v==_txtDateCheckInTo) || (v==_txtDateCheckOutFrom) || (v==_txtDateCheckOutTo) ) {
            // The picker always opens at today's date rather than at the field's previous value.
            Calendar c = Calendar.getInstance();
            final int mYear = c.get(Calendar.YEAR);
            final int mMonth = c.get(Calendar.MONTH);
            final int mDay = c.get(Calendar.DAY_OF_MONTH);
            final EditText et = (EditText)v;
            // The listener captures et, so the callback knows which of the four date fields opened
            // the dialog.
            DatePickerDialog dateDialog = new DatePickerDialog(this,AlertDialog.THEME_HOLO_LIGHT,new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Month arrives zero-based, hence the +1. For day 5 and monthOfYear 2 in year
                    // Y, the field shows "05-03-Y" while the filter stores "Y-03-05".
                    String szDay = String.format("%02d", dayOfMonth);
                    String szMonth = String.format("%02d", monthOfYear + 1);
                    String szStrDisp = szDay + "-" + szMonth + "-" + year;
                    String szStr = year + "-" + szMonth + "-" + szDay;
                    et.setText(szStrDisp);
                    // Only the filter field matching the clicked EditText is updated; the others
                    // keep their values.
                    if(et==_txtDateCheckInFrom) {
                        _rptVisitorFilter._szDateCheckInFrom = szStr;
                    }else if(et==_txtDateCheckInTo) {
                        _rptVisitorFilter._szDateCheckInTo = szStr;
                    }else if(et==_txtDateCheckOutFrom){
                        _rptVisitorFilter._szDateCheckOutFrom = szStr;
                    }else if(et==_txtDateCheckOutTo){
                        _rptVisitorFilter._szDateCheckOutTo = szStr;
                    }
                }
            },mYear, mMonth, mDay);
            dateDialog.show();

        }else if ((v==_txtTimeCheckInFrom) || (v==_txtTimeCheckInTo) || (v==_txtTimeCheckOutFrom) || (v==_txtTimeCheckOutTo)){
            // The picker always opens at the current hour and minute.
            Calendar c = Calendar.getInstance();
            final int mHour = c.get(Calendar.HOUR_OF_DAY);
            final int mMinute = c.get(Calendar.MINUTE);
            final EditText et = (EditText)v;
            // The false argument makes the dialog show a 12-hour clock, but onTimeSet still
            // receives hourOfDay in the 0 to 23 range.
            TimePickerDialog timeDialog = new TimePickerDialog(this,AlertDialog.THEME_HOLO_LIGHT,
                    new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Neither part is zero-padded, so 9:05 becomes "9:5" and 14:30 becomes
                    // "14:30". The display and stored strings are identical.
                    String szStrDisp = hourOfDay + ":" + minute;
                    String szStr = hourOfDay + ":" + minute;
                    et.setText(szStrDisp);
                    if(et==_txtTimeCheckInFrom){_rptVisitorFilter._szTimeCheckInFrom=szStr; }
                    else if(et==_txtTimeCheckInTo){_rptVisitorFilter._szTimeCheckInTo=szStr; }
                    else if(et==_txtTimeCheckOutFrom){_rptVisitorFilter._szTimeCheckOutFrom=szStr; }
                    else if(et==_txtTimeCheckOutTo){_rptVisitorFilter._szTimeCheckOutTo=szStr; }
                }
            }, mHour, mMinute, false);
            timeDialog.show();
        }else if (v==(_swCheckOut)){
            if (_swCheckOut.isChecked()){
                _layoutCheckOutTimeStart.setVisibility(View.VISIBLE);
                _layoutCheckOutTimeEnd.setVisibility(View.VISIBLE);
            }else {
                _layoutCheckOutTimeStart.setVisibility(View.GONE);
                _layoutCheckOutTimeEnd.setVisibility(View.GONE);
            }
        }else if (v==(_swCheckIn)){
            if (_swCheckIn.isChecked()){
                _layoutCheckInTimeStart.setVisibility(View.VISIBLE);
                _layoutCheckInTimeEnd.setVisibility(View.VISIBLE);
            }else {
                _layoutCheckInTimeStart.setVisibility(View.GONE);
                _layoutCheckInTimeEnd.setVisibility(View.GONE);
            }
        }
    }
}
