/*
 * Shows one received invitation, read from the local TblInvite table by the InvDtlID intent extra:
 * invitor, organization, time window, title, entry limit, a printed code and a QR image. onCreate
 * registers the screen with the application, loads the record and binds the views, then queues the
 * QR image for a short delay and fills the text fields. The static response listener handles a
 * ChangeInviteQRCode2 reply by saving the new code; when given a live activity, it also reloads
 * the record and redraws the QR image. onDestroy pops the screen from the application and calls
 * changeInviteQRCode2 with the same invitation ID.
 */
package com.dormetro;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.WriterException;
import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.QRCode;
import com.dormetro.utility.SharedPrefManager;
import com.dormetro.utility.Storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class InviteRecvDetailActivity extends AppCompatActivity{

    private long _lInvDtlID;
    private InviteListDB.InviteItem _inviteItem;
    private  TextView         _tvQRCode1;
    private  ImageView         _ivQRCode2;
    private TextView         _tvTimeStart;
    private TextView         _tvTimeEnd;
    private TextView         _tvOrgName;
    private ImageView       _ivInvitor;
    private ImageView       _ivOrg;
    private TextView         _tvInvitorName;
    private TextView         _tvEntryCount;
    private TextView         _tvTitle;

    private InviteRecvDetailActivity _Me;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_recv_detail);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        _Me = this;

        final clsApp gApp = (clsApp) getApplication();
        gApp.pushActivity(this);    // Push Current Activity

        // The extra defaults to 0 when absent, and the query below then runs with InvDtlID=0.
        _lInvDtlID = getIntent().getLongExtra("InvDtlID", 0);

        InviteListDB vdb = new InviteListDB(this);
        List<InviteListDB.InviteItem> invs = vdb.getInviteList("Select * from TblInvite WHERE InvDtlID="+_lInvDtlID);
        // Takes the first matching row, so a record for this ID must exist in TblInvite or get(0)
        // throws.
        _inviteItem = invs.get(0);
        _ivQRCode2 = (ImageView)findViewById(R.id.ivQRCode2);
        // Kept hidden until DoQRCode has set a bitmap, so an empty image area is never shown.
        _ivQRCode2.setVisibility(View.INVISIBLE);
        _tvQRCode1 = (TextView)findViewById(R.id.tvQRCode1);
        _tvTimeStart = (TextView)findViewById(R.id.tvTimeStart);
        _tvTimeEnd = (TextView)findViewById(R.id.tvTimeEnd);
        _tvOrgName = (TextView)findViewById(R.id.tvOrgName);

        _ivInvitor = (ImageView) findViewById(R.id.ivInvitor);
        _ivOrg = (ImageView) findViewById(R.id.ivOrg);
        _tvInvitorName = (TextView)findViewById(R.id.tvLastMsg);
        _tvEntryCount = (TextView)findViewById(R.id.tvEntryCount);
        _tvTitle = (TextView)findViewById(R.id.tvTitle);

        // The views must be looked up before this call because the delayed task writes into
        // _ivQRCode2.
        DoQRCode();

        dispDetail();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final clsApp gApp = (clsApp) getApplication();
        gApp.setCurrentActivity(this);  // Set Current Activity
    }

    @Override
    protected void onPause() {
        final clsApp gApp = (clsApp) getApplication();
        gApp.clearCurrentActivity(this, false);
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        final clsApp gApp = (clsApp) getApplication();
        // Undoes the pushActivity made in onCreate.
        gApp.popActivity(this);

        gApp.changeInviteQRCode2(_lInvDtlID);
        super.onDestroy();
    }

    private void dispDetail(){

        UserDB userDB = new UserDB(this);
        UserDB.UserItem user = userDB.getUserItem(_inviteItem._lInvitorID);
        String szFileToken="";
        // The user lookup must return a row. The invitor thumbnail is downloaded only for a
        // non-empty token; otherwise the image view keeps its layout default.
        if (user._szTNFileToken.length() > 0){
            szFileToken = user._szTNFileToken;
        }
        if (szFileToken.length() != 0) {
            final clsApp gApp1 = (clsApp) getApplication();
            gApp1._downloadImgCtl.addDownload(szFileToken, Storage.getProfileDir(this), _ivInvitor, true);
        }

        // organization
        if (_inviteItem._szOrgImgTNFileToken.length() != 0) {
            final clsApp gApp1 = (clsApp) getApplication();
            gApp1._downloadImgCtl.addDownload(_inviteItem._szOrgImgTNFileToken, Storage.getProfileDir(this), _ivOrg, true);
        }


        // Strips the link prefix and the invite prefix from the stored QRCode1 and shows only the
        // remainder, so QRCode1 must be at least as long as both prefixes together. With prefixes
        // totalling 30 characters and a 38-character QRCode1, the last 8 characters are shown.
        String szCode = _inviteItem._QRCode1.substring(HttpURLCtrl.HTTP_QRCODE_LINK.length() + clsApp.QR_PREFIX_INVITE_QRCODE1.length(), _inviteItem._QRCode1.length());
        _tvQRCode1.setText( szCode );

        String szTime = getResources().getString(R.string.invitation_time_from) +": " + Comm.TimeStampToLString(this, _inviteItem._lTargetStartTime);
        _tvTimeStart.setText( szTime );

        szTime = getResources().getString(R.string.invitation_time_to) +": " + Comm.TimeStampToLString(this, _inviteItem._lTargetEndTime);
        _tvTimeEnd.setText( szTime );

        String szTmp = getResources().getString(R.string.organization) + ": " + _inviteItem._szOrgName;
        _tvOrgName.setText( szTmp );

        // The phone number comes from a separate user lookup by invitor ID, not from the
        // invitation row.
        _tvInvitorName.setText(_inviteItem._szInvitorName + " ("+ userDB.getUserPhone(_inviteItem._lInvitorID)+")");

        _tvTitle.setText(getResources().getString(R.string.invite_title) +": " + _inviteItem._szTitle);

        // An entry count of 0 shows the unlimited label; any other value is printed as the number.
        if (_inviteItem._nNumVisit == 0){
            String szTitle1 = getResources().getString(R.string.gate_invite_entry_count_title) +": "+ getResources().getString(R.string.invite_entry_count_unlimited);
            _tvEntryCount.setText(szTitle1);
        }else{
            String szTitle1 = getResources().getString(R.string.gate_invite_entry_count_title) +": "+ _inviteItem._nNumVisit;
            _tvEntryCount.setText(szTitle1);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled because true is returned unconditionally, but
        // only the home item closes the screen.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED ) ;

            finish(); // close this activity and return to preview activity (if there is any)
        }
        return true;
    }

    private void DoQRCode(){
        // delay to display
        Handler h = new Handler();
        // The Handler posts to the looper of the thread that created it and runs 20 ms later. The
        // bitmap is encoded from _QRCode2 at run time, so a reload that replaced _inviteItem
        // before then draws the new code. On WriterException the image stays hidden and only a log
        // line is written.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    Bitmap bm = QRCode.TextToImageEncode(_Me, _inviteItem._QRCode2);
                    _ivQRCode2.setImageBitmap(bm);
                    _ivQRCode2.setVisibility(View.VISIBLE);

                }catch(WriterException ex){
                    Log.e("----->WriterException", ex.toString());
                }
            }
        }, 20);

    }

    /**
     * Static so it can handle a reply whether or not the screen is still open. When me is null,
     * only the stored invitation is updated.
     */
    public static void DoHttpURLConnectionResponseListener(HttpURLCtrl.HttpURLItem httpURLItem,
                                                           Context context, clsApp gApp, InviteRecvDetailActivity me, StringBuffer objResponse){
        String szFunc = httpURLItem._szFunc;
        JSONObject jsonObj;

        //------------------------
        String szRespone = objResponse.toString();
        // DoError returns null for a normal reply. An error with send-ref ID 0 ends handling here;
        // one with a nonzero ID continues with jsonObj left null.
        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(context, szRespone);
        if (er != null){
            if ( er._lSendRefID == 0 )
                return;
        }
        jsonObj = null;
        try{
            if (er == null ) {
                if (szRespone.startsWith("[")) {
                    // An array reply is parsed only so that malformed text reaches the catch
                    // block; its contents are discarded.
                    new JSONArray(szRespone);
                } else {    //  jsonObj
                    jsonObj = new JSONObject(szRespone);
                }
            }

            // This branch needs a JSON object reply. When jsonObj is null (an error reply or an
            // array), the branch is skipped.
            if (szFunc.equals( "ChangeInviteQRCode2") && jsonObj != null) {
                SharedPrefManager.setProfileQRCodeTime(context, System.currentTimeMillis());

                InviteListDB db = new InviteListDB(context);
                // The new code is saved under the request's passed ID before the reload, so the
                // re-read below sees the updated row.
                db.setInviteQRCode2(httpURLItem._lPassingID, jsonObj.getString(JK.JK_QRCode));
                if (me != null) {
                    // The screen switches to the request's ID, then re-reads the record and
                    // redraws the QR image from the new code.
                    me._lInvDtlID = httpURLItem._lPassingID;
                    List<InviteListDB.InviteItem> invs = db.getInviteList("Select * from TblInvite WHERE InvDtlID=" + me._lInvDtlID);
                    me._inviteItem = invs.get(0);
                    me.DoQRCode();
                }
            }
        }catch(JSONException ex){
            // Any JSON failure, including a missing QRCode key, is shown as a long toast as well
            // as logged.
            Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();

            Log.e("------JSONException", ex.toString());
        }
    }


}
