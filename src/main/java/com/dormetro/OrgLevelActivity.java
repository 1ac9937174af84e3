/*
 * Loads one organization's level settings from the server, shows them as switches and invite-limit
 * fields, and sends edited values back. onCreate binds the views, reads the org id from the intent
 * and calls getDispLevel. That request's reply comes back through onHttpURLCtrlListener, which
 * fills the switches and fields and records the baselines (_lOrgLevel, _lSystemPermission,
 * _nPrev*). Save and the up button compare the screen against those baselines. A changed save goes
 * through DoSave, which validates the limits and sends an update; its reply refreshes OrgListDB
 * and finishes with RESULT_OK. The progress overlay _pg is shown while a request is pending and
 * hidden when the listener runs.
 */
package com.dormetro;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both server replies through HttpURLCtrlListener and tells them apart by the request
 * name each HttpURLItem was created with.
 */
public class OrgLevelActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {

    /**
     * Each level constant is a distinct single bit of the org level mask, so flags combine by OR
     * and are tested by AND; for example a level of 0x9 means levelNeedCheckOut and
     * levelMemberCanInputName are both set.
     */
    public static final long levelNeedCheckOut = 0x1L;
    public static final long levelMemberCanInputCarPlate = 0x2;
    public static final long levelAllowGateUploadCSFile = 0x4;
    public static final long levelMemberCanInputName = 0x8;
    public static final long levelMemberCanInputAddress = 0x10;
    public static final long levelMemberCanInputMemo = 0x20;
    public static final long levelGateMenuShowFastCheckIn = 0x40;
    public static final long levelGateMenuShowMemberCarPlateCheckIn = 0x80;
    public static final long levelGateMenuShowMemberCheckIn = 0x100;
    public static final long levelGateMenuShowInvitedVisitorCheckIn = 0x200;
    public static final long levelGateMenuShowNeedVerifyInvitedVisitorCheckIn = 0x400;
    public static final long levelGateMenuShowUninvitedVisitorCheckIn = 0x800;
    public static final long levelGateMenuShowNeedVerifyVisitorCheckIn = 0x1000;
    public static final long levelGateMenuShowPublicVisitorCheckIn = 0x2000;
    public static final long levelGateMenuShowFastCheckOut = 0x4000L;
    public static final long levelGateMenuShowMemberCarPlateCheckOut = 0x8000L;
    public static final long levelGateMenuShowCheckOut = 0x10000L;

    /**
     * Bits of _lSystemPermission, a separate mask from the level bits; 0x1 decides whether the
     * need-check-out switch is used and 0x2 whether the CS file upload switch is used.
     */
    private static final long permissionCanCheckOut = 0x1;
    private static final long permissionCanGateUploadCSFile = 0x2;


    /**
     * Org id from the "OrgID" intent extra, 0 when the extra is absent; sent with both the load
     * and the update request.
     */
    private long                    _lOrgID;
    /**
     * Level mask as loaded from the server; it stays 0 until the load reply arrives and is the
     * baseline that save and the up button compare getUserLevelLong against.
     */
    private long                    _lOrgLevel;
    /**
     * Permission mask from the same load reply; it controls which permission-gated switches are
     * shown and which are read back into the level.
     */
    private long                    _lSystemPermission;
    private Switch                  _ckNeedCheckOut;
    private Switch                  _ckMemberCanInputCarPlate;
    private Switch                  _ckAllowGateUploadCSFile;
    private Switch                  _ckMemberCanInputName;
    private Switch                  _ckMemberCanInputAddress;
    private Switch                  _ckMemberCanInputMemo;
    private Switch                  _ckGateMenuShowFastCheckIn;
    private Switch                  _ckGateMenuShowMemberCarPlateCheckIn;
    private Switch                  _ckGateMenuShowMemberCheckIn;
    private Switch                  _ckGateMenuShowInvitedVisitorCheckIn;
    private Switch                  _ckGateMenuShowNeedVerifyInvitedVisitorCheckIn;
    private Switch                  _ckGateMenuShowUninvitedVisitorCheckIn;
    private Switch                  _ckGateMenuShowNeedVerifyVisitorCheckIn;
    private Switch                  _ckGateMenuShowPublicVisitorCheckIn;
    private Switch                  _ckGateMenuShowFastCheckOut;
    private Switch                  _ckGateMenuShowMemberCarPlateCheckOut;
    private Switch                  _ckGateMenuShowCheckOut;

    /**
     * Progress overlay made visible while a request is outstanding.
     */
    private RelativeLayout          _pg;
    private EditText                _txtMaxInviteDay;
    private EditText                _txtMaxInviteDuration;
    private EditText                _txtAppMaxInviteDay;
    private EditText                _txtAppMaxInviteDuration;
    /**
     * Invite limits as loaded; kept next to the text fields so the screen can tell whether the
     * user edited anything.
     */
    private int                     _nPrevMaxInviteDay;
    private int                     _nPrevMaxInviteDuration;
    private int                     _nPrevAppMaxInviteDay;
    private int                     _nPrevAppMaxInviteDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_level);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }
        // Reads the org id before getDispLevel runs, because the load request body is built from
        // it.
        _lOrgID = getIntent().getLongExtra("OrgID", 0);

        _pg = findViewById(R.id.layoutProgress);
        // A layout size of -1 is MATCH_PARENT, so the overlay fills the whole screen when it is
        // made visible.
        _pg.getLayoutParams().height = -1;
        _pg.getLayoutParams().width = -1;
        _pg.setVisibility(View.GONE);
        _ckNeedCheckOut = findViewById(R.id.ckNeedCheckOut);
        _ckMemberCanInputCarPlate = findViewById(R.id.ckMemberCanInputCarPlate);
        _ckAllowGateUploadCSFile = findViewById(R.id.ckAllowGateUploadCSFile);
        _ckMemberCanInputName = findViewById(R.id.ckMemberCanInputName);
        _ckMemberCanInputAddress = findViewById(R.id.ckMemberCanInputAddress);
        _ckMemberCanInputMemo = findViewById(R.id.ckMemberCanInputMemo);
        _ckGateMenuShowFastCheckIn = findViewById(R.id.ckGateMenuShowFastCheckIn);
        _ckGateMenuShowMemberCarPlateCheckIn = findViewById(R.id.ckGateMenuShowMemberCarPlateCheckIn);
        _ckGateMenuShowMemberCheckIn = findViewById(R.id.ckGateMenuShowMemberCheckIn);
        _ckGateMenuShowInvitedVisitorCheckIn = findViewById(R.id.ckGateMenuShowInvitedVisitorCheckIn);
        _ckGateMenuShowNeedVerifyInvitedVisitorCheckIn = findViewById(R.id.ckGateMenuShowNeedVerifyInvitedVisitorCheckIn);
        _ckGateMenuShowUninvitedVisitorCheckIn = findViewById(R.id.ckGateMenuShowUninvitedVisitorCheckIn);
        _ckGateMenuShowNeedVerifyVisitorCheckIn = findViewById(R.id.ckGateMenuShowNeedVerifyVisitorCheckIn);
        _ckGateMenuShowPublicVisitorCheckIn = findViewById(R.id.ckGateMenuShowPublicVisitorCheckIn);
        _ckGateMenuShowFastCheckOut = findViewById(R.id.ckGateMenuShowFastCheckOut);
        _ckGateMenuShowMemberCarPlateCheckOut = findViewById(R.id.ckGateMenuShowMemberCarPlateCheckOut);
        _ckGateMenuShowCheckOut = findViewById(R.id.ckGateMenuShowCheckOut);
        // These two switches are hidden, but getUserLevelLong still reads them and the load reply
        // still sets them, so their loaded bits are sent back unchanged on save.
        _ckGateMenuShowMemberCarPlateCheckIn.setVisibility(View.GONE);
        _ckGateMenuShowMemberCarPlateCheckOut.setVisibility(View.GONE);
        _txtMaxInviteDay = findViewById(R.id.txtMaxInviteDay);
        _txtMaxInviteDuration = findViewById(R.id.txtMaxInviteDuration);
        _txtAppMaxInviteDay = findViewById(R.id.txtAppMaxInviteDay);
        _txtAppMaxInviteDuration = findViewById(R.id.txtAppMaxInviteDuration);
        // Starts loading at once; until the reply arrives, the baselines and switches hold their
        // defaults.
        getDispLevel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_save_yes_no, menu);
        return true;
    }

    /**
     * Rebuilds the level mask from the switch states. The two permission-gated bits are included
     * only when the matching permission bit is set; otherwise they are 0 whatever the switch
     * shows. Example: permission 0x1 with need-check-out and input-name checked and nothing else
     * gives 0x1 | 0x8 = 0x9.
     */
    private Long getUserLevelLong() {
        Long lRet=0L;
        if ((_lSystemPermission & permissionCanCheckOut) != 0)
            if ( _ckNeedCheckOut.isChecked() ) {
                lRet |= levelNeedCheckOut;
            }
        if ((_lSystemPermission & permissionCanGateUploadCSFile) != 0)
            if (_ckAllowGateUploadCSFile.isChecked()) {
                lRet |= levelAllowGateUploadCSFile;
            }
        if ( _ckMemberCanInputCarPlate.isChecked() ) lRet |= levelMemberCanInputCarPlate;
        if ( _ckMemberCanInputName.isChecked() ) lRet |= levelMemberCanInputName;
        if ( _ckMemberCanInputAddress.isChecked() ) lRet |= levelMemberCanInputAddress;
        if ( _ckMemberCanInputMemo.isChecked() ) lRet |= levelMemberCanInputMemo;
        if ( _ckGateMenuShowFastCheckIn.isChecked() ) lRet |= levelGateMenuShowFastCheckIn;
        if ( _ckGateMenuShowMemberCarPlateCheckIn.isChecked() ) lRet |= levelGateMenuShowMemberCarPlateCheckIn;
        if ( _ckGateMenuShowMemberCheckIn.isChecked() ) lRet |= levelGateMenuShowMemberCheckIn;
        if ( _ckGateMenuShowInvitedVisitorCheckIn.isChecked() ) lRet |= levelGateMenuShowInvitedVisitorCheckIn;
        if ( _ckGateMenuShowNeedVerifyInvitedVisitorCheckIn.isChecked() ) lRet |= levelGateMenuShowNeedVerifyInvitedVisitorCheckIn;
        if ( _ckGateMenuShowUninvitedVisitorCheckIn.isChecked() ) lRet |= levelGateMenuShowUninvitedVisitorCheckIn;
        if ( _ckGateMenuShowNeedVerifyVisitorCheckIn.isChecked() ) lRet |= levelGateMenuShowNeedVerifyVisitorCheckIn;
        if ( _ckGateMenuShowPublicVisitorCheckIn.isChecked() ) lRet |= levelGateMenuShowPublicVisitorCheckIn;
        if ( _ckGateMenuShowFastCheckOut.isChecked() ) lRet |= levelGateMenuShowFastCheckOut;
        if ( _ckGateMenuShowMemberCarPlateCheckOut.isChecked() ) lRet |= levelGateMenuShowMemberCarPlateCheckOut;
        if ( _ckGateMenuShowCheckOut.isChecked() ) lRet |= levelGateMenuShowCheckOut;
        return lRet;
    }

    /**
     * These static helpers each test one level bit against a mask the caller supplies, so other
     * code can read a stored level without this activity.
     */
    public static boolean canMemberCanInputName(long lLevel) {
        return (lLevel & levelMemberCanInputName) != 0;
    }

    public static boolean canMemberCanInputAddress(long lLevel) {
        return (lLevel & levelMemberCanInputAddress) != 0;
    }

    public static boolean canMemberCanInputMemo(long lLevel) {
        return (lLevel & levelMemberCanInputMemo) != 0;
    }

    public static boolean canMemberCanInputCarPlate(long lLevel) {
        return (lLevel & levelMemberCanInputCarPlate) != 0;
    }

    public static boolean canAllowGateUploadCSFile(long lLevel) {
        return (lLevel & levelAllowGateUploadCSFile) != 0;
    }

    public static boolean needCheckOut(long lLevel) {
        return (lLevel & levelNeedCheckOut) != 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Save path: the four fields are parsed without trimming, so empty text, letters or
        // surrounding spaces throw NumberFormatException, which is caught below and shown as a
        // toast.
        if ( id == R.id.action_save) {
            try {
                // Only when the mask and all four numbers equal the loaded baselines does the
                // screen close with RESULT_CANCELED and send no request; any difference goes to
                // DoSave.
                if (_lOrgLevel == getUserLevelLong() && Integer.parseInt(_txtMaxInviteDay.getText().toString()) == _nPrevMaxInviteDay && Integer.parseInt(_txtMaxInviteDuration.getText().toString()) == _nPrevMaxInviteDuration && Integer.parseInt(_txtAppMaxInviteDay.getText().toString()) == _nPrevAppMaxInviteDay && Integer.parseInt(_txtAppMaxInviteDuration.getText().toString()) == _nPrevAppMaxInviteDuration) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else
                    DoSave();
            } catch (NumberFormatException e) {
                // Also catches parse failures thrown inside DoSave, because DoSave runs within
                // this try.
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        } else if ( id == android.R.id.home ) {
            //check if anything was changed
            if ( _lOrgLevel == getUserLevelLong()
                    && _txtMaxInviteDay.getText().toString().trim().equals(Integer.toString(_nPrevMaxInviteDay))
                    && _txtMaxInviteDuration.getText().toString().trim().equals(Integer.toString(_nPrevMaxInviteDuration))
                    && _txtAppMaxInviteDay.getText().toString().trim().equals(Integer.toString(_nPrevAppMaxInviteDay))
                    && _txtAppMaxInviteDuration.getText().toString().trim().equals(Integer.toString(_nPrevAppMaxInviteDuration)) )
                finish(); //nothing changed
            else {
                //Make sure the user want to just discard changes.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    // Up-button path: the change check above compares the trimmed field text with
                    // the baseline as strings, so "07" against a stored 7 counts as a change and
                    // shows this dialog, but nothing is parsed and nothing throws.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes discards the edits by finishing without setting a result; No only
                        // dismisses the dialog and leaves the screen open.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //to discard changes
                                finish();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };
                // The dialog is built only when something differs from the loaded values; an
                // unchanged screen is finished directly.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.dialog_msg_discard)).setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener).setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
            }
        }
        // Returns true for every item id, so all menu selections are consumed here, including ids
        // not handled above.
        return true;
    }

    /**
     * Validates the four limits and stops at the first failure with a toast. Days must be 1..365.
     * Durations must be at least 1 and, using integer division by 24, at most 365 whole days: 8783
     * hours gives 365 and passes, while 8784 gives 366 and fails.
     */
    private void DoSave() {
        String szTmp=_txtMaxInviteDay.getText().toString().trim();
        int nDay=Integer.parseInt(szTmp);
        if ( nDay < 1 || nDay > 365 ) {
            Toast.makeText(this, String.format(getResources().getString(R.string.org_level_day_error)), Toast.LENGTH_LONG).show();
            return;
        }
        int nDuration=Integer.parseInt(_txtMaxInviteDuration.getText().toString().trim());
        if ( nDuration < 1 || nDuration / 24 > 365 ) {
            Toast.makeText(this, String.format(getResources().getString(R.string.org_level_duration_error)), Toast.LENGTH_LONG).show();
            return;
        }
        // Whole days of duration times max days must not exceed 365. For example, 48 hours and 200
        // days give 2*200=400 and fail, 47 hours give 1*200=200 and pass, and durations under 24
        // hours give 0 and pass for any day count.
        if ( (nDuration / 24) * nDay > 365 ) {
            Toast.makeText(this, String.format(getResources().getString(R.string.org_level_duration_error)), Toast.LENGTH_LONG).show();
            return;
        }
        int nAppDay=Integer.parseInt(_txtAppMaxInviteDay.getText().toString().trim());
        if ( nAppDay < 1 || nAppDay > 365 ) {
            Toast.makeText(this, String.format(getResources().getString(R.string.org_level_app_day_error)), Toast.LENGTH_LONG).show();
            return;
        }
        String szTmp1=_txtAppMaxInviteDuration.getText().toString().trim();
        int nAppDuration=Integer.parseInt(szTmp1);
        if ( nAppDuration < 1 || nAppDuration / 24 > 365 ) {
            Toast.makeText(this, String.format(getResources().getString(R.string.org_level_app_duration_error)), Toast.LENGTH_LONG).show();
            return;
        }
        // The same product check is applied to the app-specific limits, using their own error
        // message.
        if ( (nAppDuration / 24) * nAppDay > 365 ) {
            Toast.makeText(this, String.format(getResources().getString(R.string.org_level_app_duration_error)), Toast.LENGTH_LONG).show();
            return;
        }
        // Sends the standard parameters plus org id, rebuilt level mask and the four validated
        // limits. If a put throws, the exception is only logged and the request still goes out
        // with whatever was added so far.
        String szLastConnURL = "";
        String szLastConnName = "";
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            Comm.putStandardDataParams(this, jsonObj);
            jsonObj.put(JK.JK_OrgID, _lOrgID);
            jsonObj.put(JK.JK_OrgLevel, getUserLevelLong());
            jsonObj.put(JK.JK_InviteMaxDay, nDay);
            jsonObj.put(JK.JK_InviteMaxDuration, nDuration);
            jsonObj.put(JK.JK_InviteAppMaxDay, nAppDay);
            jsonObj.put(JK.JK_InviteAppMaxDuration, nAppDuration);
        } catch (JSONException e) {
            Comm.AppendLog(this,"DoSave", e);
            Log.d("------", e.toString());
            e.printStackTrace();
        }
        szLastConnURL = "Organization/UpdateOrgAccessLevel";
        // This name is the _szFunc value onHttpURLCtrlListener matches to handle the update reply;
        // the two strings must stay equal.
        szLastConnName = "UpdateOrgAccessLevel";
        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, jsonObj);
        clsApp gApp = (clsApp) getApplication();
        // When run refuses the request, its error text is shown and the overlay stays hidden, so
        // the user can retry.
        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return;
        }
        // Up is disabled while the update is pending; the listener turns it back on when any reply
        // arrives.
        _pg.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Builds a body that wraps the org id in a one-element array under the org id list key, then
     * posts it to GetOrgMainByID.
     */
    private void getDispLevel() {
        String szLastConnURL="";
        String szLastConnName="";
        JSONArray jsonAry=null;
        JSONObject jsonObj=null;
        try {
            jsonAry = new JSONArray();
            jsonObj = new JSONObject();
            jsonObj.put(JK.JK_OrgID, _lOrgID);
            jsonAry.put(jsonObj);
            jsonObj = new JSONObject();
            Comm.putStandardDataParams(this, jsonObj);
            jsonObj.put(JK.JK_OrgIdList, jsonAry);
        } catch (JSONException e) {
            Comm.AppendLog(this, "getDispLevel", e);
            Log.d("------", e.toString());
            e.printStackTrace();
        }
        szLastConnURL = "Organization/GetOrgMainByID";
        // The request name differs from the endpoint; the listener dispatches on this name,
        // "GetOrgUserLevel", not on the URL.
        szLastConnName = "GetOrgUserLevel";
        HttpURLCtrl.HttpURLItem httpURLItem1=new HttpURLCtrl.HttpURLItem(this,szLastConnName, false, szLastConnURL, jsonObj);
        clsApp gApp=(clsApp)getApplication();
        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return;
        }
        // The overlay stays visible until the load reply reaches the listener.
        _pg.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the replies to both requests and chooses the branch by the item's _szFunc.
     */
    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        String szRespone = objResponse.toString();
        JSONArray jsonAry=null;
        JSONObject jsonObj=null;
        // Hides the overlay and restores the up button before any parsing, so error replies leave
        // the screen usable again.
        _pg.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A reply that parses as an error ends handling here.
        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
        if ( er != null ) {
            return;
        }
        try {
            Log.d("------Http", szRespone);
            if ( er == null ) {
                // A reply starting with "[" is parsed as an array, anything else as an object. The
                // load branch reads element 0 of the array and the update branch reads the
                // ListOfHdr array from the object.
                if ( szRespone.startsWith("[")) {
                    jsonAry = new JSONArray(szRespone);
                } else {
                    jsonObj = new JSONObject(szRespone);
                }
            }
            if ( httpURLItem._szFunc.equals("GetOrgUserLevel") ) {
                jsonObj=jsonAry.getJSONObject(0);
                _lOrgLevel = jsonObj.getLong(JK.JK_OrgLevel);
                _lSystemPermission = jsonObj.getLong(JK.JK_SystemPermission);
                // Without the permission bit the switch is hidden and left unchecked, matching
                // getUserLevelLong, which skips that bit.
                if ((_lSystemPermission & permissionCanCheckOut) != 0)
                    _ckNeedCheckOut.setChecked((_lOrgLevel & levelNeedCheckOut) != 0);
                else
                    _ckNeedCheckOut.setVisibility(View.GONE);
                if ((_lSystemPermission & permissionCanGateUploadCSFile) != 0)
                    _ckAllowGateUploadCSFile.setChecked((_lOrgLevel & levelAllowGateUploadCSFile) != 0);
                else
                    _ckAllowGateUploadCSFile.setVisibility(View.GONE);
                _ckMemberCanInputName.setChecked((_lOrgLevel & levelMemberCanInputName) != 0);
                _ckMemberCanInputAddress.setChecked((_lOrgLevel & levelMemberCanInputAddress) != 0);
                _ckMemberCanInputCarPlate.setChecked((_lOrgLevel & levelMemberCanInputCarPlate) != 0);
                _ckMemberCanInputMemo.setChecked((_lOrgLevel & levelMemberCanInputMemo) != 0);
                _ckGateMenuShowFastCheckIn.setChecked((_lOrgLevel & levelGateMenuShowFastCheckIn) != 0);
                _ckGateMenuShowMemberCarPlateCheckIn.setChecked((_lOrgLevel & levelGateMenuShowMemberCarPlateCheckIn) != 0);
                _ckGateMenuShowMemberCheckIn.setChecked((_lOrgLevel & levelGateMenuShowMemberCheckIn) != 0);
                _ckGateMenuShowInvitedVisitorCheckIn.setChecked((_lOrgLevel & levelGateMenuShowInvitedVisitorCheckIn) != 0);
                _ckGateMenuShowNeedVerifyInvitedVisitorCheckIn.setChecked((_lOrgLevel & levelGateMenuShowNeedVerifyInvitedVisitorCheckIn) != 0);
                _ckGateMenuShowUninvitedVisitorCheckIn.setChecked((_lOrgLevel & levelGateMenuShowUninvitedVisitorCheckIn) != 0);
                _ckGateMenuShowNeedVerifyVisitorCheckIn.setChecked((_lOrgLevel & levelGateMenuShowNeedVerifyVisitorCheckIn) != 0);
                _ckGateMenuShowPublicVisitorCheckIn.setChecked((_lOrgLevel & levelGateMenuShowPublicVisitorCheckIn) != 0);
                _ckGateMenuShowFastCheckOut.setChecked((_lOrgLevel & levelGateMenuShowFastCheckOut) != 0);
                _ckGateMenuShowMemberCarPlateCheckOut.setChecked((_lOrgLevel & levelGateMenuShowMemberCarPlateCheckOut) != 0);
                _ckGateMenuShowCheckOut.setChecked((_lOrgLevel & levelGateMenuShowCheckOut) != 0);
                // Each baseline is stored alongside the text shown in its field, so an untouched
                // field compares equal on save and on up.
                _nPrevMaxInviteDay = jsonObj.getInt(JK.JK_InviteMaxDay);
                _txtMaxInviteDay.setText(Integer.toString(_nPrevMaxInviteDay));
                _nPrevMaxInviteDuration = jsonObj.getInt(JK.JK_InviteMaxDuration);
                _txtMaxInviteDuration.setText(Integer.toString(_nPrevMaxInviteDuration));
                _nPrevAppMaxInviteDay = jsonObj.getInt(JK.JK_InviteAppMaxDay);
                _txtAppMaxInviteDay.setText(Integer.toString(_nPrevAppMaxInviteDay));
                _nPrevAppMaxInviteDuration = jsonObj.getInt(JK.JK_InviteAppMaxDuration);
                _txtAppMaxInviteDuration.setText(Integer.toString(_nPrevAppMaxInviteDuration));
            } else if ( httpURLItem._szFunc.equals("UpdateOrgAccessLevel") ) {
                // The reply's ListOfHdr array refreshes the local org list through OrgListDB
                // before the screen closes with RESULT_OK.
                jsonAry = jsonObj.getJSONArray(JK.JK_ListOfHdr);
                OrgListDB db=new OrgListDB(this);
                db.updateItem(jsonAry);
                setResult(RESULT_OK);
                finish();
            }
        } catch (JSONException e) {
            // A malformed reply is logged and shown as a toast, and the activity stays open with
            // the fields it already had.
            Comm.AppendLog(this, "onHttpURLCtrlListener", e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.d("------", e.toString());
        }
    }
}
