/*
 * Shows one sent invite, read from the local invite table by the detail id passed in the intent,
 * and lets the user delete it on the server. onCreate loads the row into _inviteItem, binds the
 * views and calls dispDetail to fill them. The delete button asks for confirmation, then DoDelete
 * posts the request through the application's shared HTTP controller and shows the progress
 * overlay. The reply comes back in onHttpURLCtrlListener, which writes the server's row to the
 * local table and finishes with a result that carries the deleted detail id.
 */
package com.dormetro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.Storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteSendDetailActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {

    private ImageView _ivVisitor;
    private TextView _tvInvDelete;
    private TextView _tvOrgName,_tvQRCode1,_tvTimeStart,_tvTimeEnd,_tvCheckInTime,_tvCheckOutTime,_tvEntryCount,_tvTitle,_tvVisitorName;
    private InviteSendDetailActivity _Me;
    private RelativeLayout _pg;
    
    /**
     * The row loaded in onCreate; dispDetail, DoDelete and the response handler all read it, so it
     * must be set before any of them runs.
     */
    private InviteListDB.InviteItem _inviteItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_send_detail);

        _Me = this;
        // A missing extra reads as 0, which is treated as an error and stops setup before any view
        // is bound.
        long lInvDtlID=this.getIntent().getLongExtra("InvDtlID",0);
        if (lInvDtlID==0){
            Log.e("--->", "error : lInvDtlID==0");
            return;
        }

        InviteListDB db = new InviteListDB(this);
        // The detail id is a long, so the query is built by plain concatenation; only the first
        // returned row is used.
        _inviteItem = db.getInviteList("Select * from TblInvite WHERE InvDtlID="+lInvDtlID).get(0);

        _pg =  (RelativeLayout) findViewById(R.id.layoutProgress);
        // The overlay is stretched to cover the whole screen and starts hidden; DoDelete shows it
        // only once a request is actually under way.
        _pg.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.setVisibility(View.GONE);
        _tvOrgName = (TextView)findViewById(R.id.tvOrgName);
        _tvQRCode1 = (TextView)findViewById(R.id.tvQRCode1);
        _tvTimeStart = (TextView)findViewById(R.id.tvTimeStart);
        _tvTimeEnd = (TextView)findViewById(R.id.tvTimeEnd);
        _tvCheckInTime = (TextView)findViewById(R.id.tvCheckInTime) ;
        _tvCheckOutTime = (TextView)findViewById(R.id.tvCheckOutTime) ;
        _tvEntryCount = (TextView)findViewById(R.id.tvEntryCount);
        _ivVisitor = findViewById(R.id.ivVisitor);
        _tvTitle = (TextView) findViewById(R.id.tvTitle);
        _tvVisitorName=(TextView)findViewById(R.id.tvVisitorName);
        _tvInvDelete = (TextView)findViewById(R.id.tvInvDelete);
        _tvInvDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {DoClick(v);}
        });
        dispDetail();
    }

    public void DoClick(View v) {
        if (v == _tvInvDelete) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The same listener serves both buttons, so only the positive button triggers
                    // the delete; "no" just closes the dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        DoDelete();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.dialog_msg_delete)).setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
        }
    }

    /**
     * Builds the standard request fields plus the invite's detail id and queues a POST; the reply
     * arrives asynchronously in onHttpURLCtrlListener.
     */
    private void DoDelete() {
        JSONObject postDataParams = null;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_InvDtlID, _inviteItem._lDtlID);
        }catch (JSONException e) {
            Log.e("------",e.toString());
            e.printStackTrace();
        }
        String szLastConnURL="Organization/DelOrgInv";
        // This name is matched exactly in onHttpURLCtrlListener to recognise the delete reply, so
        // the two strings must stay equal.
        String szLastConnName="DeleteInvite";
        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        clsApp gApp = (clsApp) getApplication();
        // If the controller refuses the request, its error text is shown and the progress overlay
        // stays hidden, because no reply will come.
        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return;
        }
        _pg.setVisibility(View.VISIBLE);
    }
    private void dispDetail() {
        UserDB userDB=new UserDB(this);
        // A visitor id of 0 means there is no matching user record, so only the stored phone
        // number is shown and no photo is fetched.
        if (_inviteItem._lVisitorID==0)
            _tvVisitorName.setText(_inviteItem._szVisitorPhoneNum);
        else {
            UserDB.UserItem userItem=userDB.getUserItem(_inviteItem._lVisitorID);
            String szFileToken = "";
            if (userItem._szTNFileToken.length()>0)
                szFileToken = userItem._szTNFileToken;
            if (szFileToken.length() != 0) {
                clsApp gApp = ((clsApp) getApplication());
                // The thumbnail is downloaded into the profile directory and placed in _ivVisitor
                // once it arrives; an empty token skips the download.
                gApp._downloadImgCtl.addDownload(szFileToken, Storage.getProfileDir(this), _ivVisitor, true);
            }
            _tvVisitorName.setText(_inviteItem._szVisitorName + " (" + userDB.getUserPhone(_inviteItem._lVisitorID) + ")");
        }

        // Drops the link prefix and the invite prefix, keeping only the code: with lengths of 20
        // and 2 and a 30-character value, characters 22 to 29 remain. A value shorter than both
        // prefixes together makes substring throw StringIndexOutOfBoundsException.
        String szCode = _inviteItem._QRCode1.substring(HttpURLCtrl.HTTP_QRCODE_LINK.length()+clsApp.QR_PREFIX_INVITE_QRCODE1.length(), _inviteItem._QRCode1.length());
        _tvQRCode1.setText(getResources().getString(R.string.Invite_Code)+": "+szCode);

        String szTime = Comm.TimeStampToLString(this, _inviteItem._lTargetStartTime);
        _tvTimeStart.setText(getResources().getString(R.string.Invite_Time_From)+": "+szTime);

        szTime = Comm.TimeStampToLString(this, _inviteItem._lTargetEndTime);
        _tvTimeEnd.setText(getResources().getString(R.string.Invite_Time_To)+": "+szTime);

        _tvTitle.setText(getResources().getString(R.string.invite_title)+": "+_inviteItem._szTitle);

        // A visit count of 0 is shown as unlimited rather than as the number zero.
        if (_inviteItem._nNumVisit==0)
            _tvEntryCount.setText(getResources().getString(R.string.gate_invite_entry_count_title)+": "+ getResources().getString(R.string.invite_entry_count_unlimited));
        else
            _tvEntryCount.setText(getResources().getString(R.string.gate_invite_entry_count_title)+": "+_inviteItem._nNumVisit);

        String szTmp=getResources().getString(R.string.organization)+": "+_inviteItem._szOrgName;
        _tvOrgName.setText(szTmp);

        // A zero check-in or check-out time means that event has not happened yet, so its line is
        // hidden instead of showing a zero timestamp.
        if (_inviteItem._lCheckInTime==0)
            _tvCheckInTime.setVisibility(View.GONE);
        else {
            szTime = Comm.TimeStampToLString(this, _inviteItem._lCheckInTime);
            _tvCheckInTime.setText(getResources().getString(R.string.check_in_time)+": "+szTime);
        }
        if (_inviteItem._lCheckOutTime==0)
            _tvCheckOutTime.setVisibility(View.GONE);
        else {
            szTime = Comm.TimeStampToLString(this, _inviteItem._lCheckOutTime);
            _tvCheckOutTime.setText(getResources().getString(R.string.check_out_time)+": "+szTime);
        }


    }

    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        String szRespone = objResponse.toString();
        // If the error object comes back with a zero send reference id, the spinner is hidden and
        // nothing else is done; otherwise the error still lets the code below run.
        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
        if (er != null && er._lSendRefID==0) {
            _pg.setVisibility(View.GONE);
            return;
        }
        JSONObject jsonObj = null;
        try {
            Log.d("------Http",szRespone);
            // When there is an error, or the body is a JSON array, jsonObj stays null; the array
            // is parsed only so that a malformed body raises JSONException.
            if (er==null) {
                if (szRespone.startsWith("["))
                    new JSONArray(szRespone);
                else
                    jsonObj = new JSONObject(szRespone);
            }
            if (httpURLItem._szFunc.equals("DeleteInvite")) {
                // A delete reply without an object body ends the wait without changing anything,
                // and the activity stays open.
                if (jsonObj == null) {
                    _pg.setVisibility(View.GONE);
                    return;
                }
                InviteListDB db = new InviteListDB(this);
                // Only the first entry of the server's invite list is written back to the local
                // table.
                db.updateItem(jsonObj.getJSONArray(JK.JK_ListOfInvite).getJSONObject(0), false, false);

                Intent in = new Intent();
                Bundle bundle = new Bundle();
                // The caller receives IsDelete together with the detail id, so it can drop that
                // row from its list without reloading.
                bundle.putBoolean("IsDelete", true);
                bundle.putLong("InvDtlID",_inviteItem._lDtlID);
                in.putExtras(bundle);
                setResult(Activity.RESULT_OK,in);
                finish();
                return;
            }

        } catch (JSONException e) {
            // Any parse failure, including a missing list key or an empty list, hides the spinner
            // and shows the exception text.
            _pg.setVisibility(View.GONE);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.d("------",e.toString());
        }
    }
}
