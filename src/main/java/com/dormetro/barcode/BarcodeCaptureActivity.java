/*
 * Runs a camera preview with a QR-only detector, and each decoded code is handled on the UI thread
 * by DoScanned. In automatic mode the code is posted to the server, and the reply returns through
 * onHttpURLCtrlListener, which routes it by function name to DoCheckIn or DoGateList. These build
 * a check-in or check-out request for DoSave, or open the verify screen, whose answer comes back
 * in onActivityResult. _bBusy blocks new scans from the moment one is accepted until DoReset runs,
 * and _szLastSuccessCode makes a code that has succeeded be ignored until a different one
 * succeeds.
 */
package com.dormetro.barcode;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dormetro.GateDB;
import com.dormetro.GateVisitorVerifyDetailActivity;
import com.dormetro.OrgLevelActivity;
import com.dormetro.OrgListAdapter;
import com.dormetro.OrgListDB;
import com.dormetro.R;
import com.dormetro.UserDB;
import com.dormetro.clsApp;
import com.dormetro.ocr.uiCamera.CameraSource;
import com.dormetro.ocr.uiCamera.CameraSourcePreview;
import com.dormetro.utility.Comm;
import com.dormetro.utility.GPS;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans QR codes with the back camera; every decoded code goes through DoScanned.
 * Without GateAutoScan (GateEnterInfoActivity's manual scan) the code is handed back in "Barcode".
 * With GateAutoScan the gate job is done here: CheckIn looks the code up with Gate/GetInvListNow
 * and checks the member or invited visitor in; otherwise Gate/GetCheckInByCode finds the visit,
 * which is checked out, or with VerifyVisitor opened in GateVisitorVerifyDetailActivity. The
 * check-in/out goes out under "GateCheckIn" through the application, as OcrCaptureActivity does.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {
    private static final String TAG = "BarcodeCaptureActivity";
    /**
     * Used only to match the camera permission request with its result.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * onActivityResult compares this against the low 16 bits of the returned request code.
     */
    private static final int RC_VERIFY_DETAIL = 1;

    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private TextView _txtInfo;
    /**
     * The four values below are read once from the intent in onCreate and stay fixed for the life
     * of the screen.
     */
    private long _lOrgID;
    private boolean _bAutoScan;
    /**
     * Chooses between the invitation lookup and the visit lookup, and between the check-in and
     * check-out wording of the success notice.
     */
    private boolean _bCheckIn;
    private boolean _bVerifyVisitor;
    /**
     * Set from a scan until its notice has been shown; scans are ignored meanwhile.
     */
    private boolean _bBusy;
    /**
     * The full raw code of the scan in progress, copied into _szLastSuccessCode only when the scan
     * succeeds.
     */
    private String _szCode = "";
    /**
     * The last code that was handed off, ignored so that a code left in view is not sent twice.
     */
    private String _szLastSuccessCode = "";
    /**
     * Derived from the prefix after the link and sent both with the lookup and as the check-in or
     * check-out type.
     */
    private int _nCodeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        _txtInfo = (TextView) findViewById(R.id.txtInfo);
        _txtInfo.setText(R.string.barcode_scan_prompt);

        _lOrgID = getIntent().getLongExtra("OrgID", 0);
        _bAutoScan = getIntent().getBooleanExtra("GateAutoScan", false);
        _bCheckIn = getIntent().getBooleanExtra("CheckIn", false);
        _bVerifyVisitor = getIntent().getBooleanExtra("VerifyVisitor", false);

        // The camera source is built only once the permission is held; otherwise it is built from
        // onRequestPermissionsResult when the permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    private void createCameraSource() {
        BarcodeDetector detector = new BarcodeDetector.Builder(getApplicationContext())
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> items = detections.getDetectedItems();
                // Frames with no code are ignored, and when several codes are in view only the
                // first detected one is used.
                if (items.size() == 0) return;
                final String szCode = items.valueAt(0).rawValue;
                // Posting to the view's queue moves the handling onto the UI thread, where _bBusy
                // and the views are read and changed.
                _txtInfo.post(new Runnable() {
                    @Override
                    public void run() {
                        DoScanned(szCode);
                    }
                });
            }
        });
        // A detector that is not operational is only logged; the camera source is still built with
        // it.
        if (!detector.isOperational())
            Log.w(TAG, "Detector dependencies are not yet available.");

        // Both default to off, in which case null is passed for the flash mode and the focus mode.
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
        mCameraSource = new CameraSource.Builder(getApplicationContext(), detector)
                .setFacing(0)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCameraSource != null) {
            try {
                // The preview starts on every resume and is stopped in onPause; if it fails, the
                // source is released and cleared, so later resumes do not try it again.
                mPreview.start(mCameraSource, null);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPreview.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPreview.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, as when the permission request is interrupted, counts as a
        // denial: a toast is shown and the screen closes.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
            return;
        }
        Toast.makeText(this, R.string.no_camera_permission, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Handles one decoded code on the UI thread.
     */
    public void DoScanned(String szRawBarcode) {
        // Scans are dropped while one is being handled, when the value is null, or when it equals
        // the code that last succeeded.
        if (_bBusy || szRawBarcode == null || szRawBarcode.equals(_szLastSuccessCode)) return;
        // Stays set until DoReset, which DoNotify schedules and which a cancelled choice or an
        // unconfirmed verify calls directly.
        _bBusy = true;
        // Manual mode returns any code at once, without checking its prefix.
        if (!_bAutoScan) {
            Intent data = new Intent();
            data.putExtra("Barcode", szRawBarcode);
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        // Automatic mode accepts only codes that start with the link prefix; anything else gets
        // the red notice.
        if (!szRawBarcode.startsWith(HttpURLCtrl.HTTP_QRCODE_LINK)) {
            DoNotify(false, getString(R.string.invalid_qr_code));
            return;
        }
        _szCode = szRawBarcode;
        // The link is stripped off only to read the type prefix; JK_Code still carries the full
        // raw code.
        String szBarcode = szRawBarcode.substring(HttpURLCtrl.HTTP_QRCODE_LINK.length());
        _nCodeType = szBarcode.startsWith(clsApp.QR_PREFIX_INVITE_QRCODE2) ? GateDB.enumCodeType.TypeQRCode2 : GateDB.enumCodeType.TypeUserQRCode;

        JSONObject postDataParams = new JSONObject();
        try {
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_Code, szRawBarcode);
            postDataParams.put(JK.JK_CodeType, _nCodeType);
        } catch (JSONException e) {
            Comm.AppendLog(this, TAG, e);
        }
        String szLastConnURL = _bCheckIn ? "Gate/GetInvListNow" : "Gate/GetCheckInByCode";
        // onHttpURLCtrlListener matches on this function name to decide how the reply is parsed.
        String szLastConnName = _bCheckIn ? "GetInvListNow" : "GetCheckInByCode";
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        clsApp gApp = (clsApp) getApplication();
        // When run refuses the item, the error is shown at once; otherwise the waiting text stays
        // until the reply arrives.
        if (!gApp._httpURLCtrl.run(httpURLItem)) {
            DoNotify(false, gApp._httpURLCtrl._szErr);
            return;
        }
        _txtInfo.setText(R.string.gate_scan_waiting);
    }

    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        String szRespone = objResponse.toString();
        // A server error reply is shown in red before any parsing is attempted.
        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
        if (er != null) {
            DoNotify(false, er._szSvrMsg);
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(szRespone);
            // Any function name other than GetInvListNow is treated as a visit list reply.
            if (httpURLItem._szFunc.equals("GetInvListNow")) {
                DoCheckIn(jsonObj);
            } else {
                DoGateList(jsonObj);
            }
        } catch (JSONException e) {
            Comm.AppendLog(this, TAG, e);
            DoNotify(false, getString(R.string.data_error));
        }
    }

    /**
     * A member is checked in as a member; anyone else needs an invitation for now.
     */
    private void DoCheckIn(JSONObject jsonObj) throws JSONException {
        // A person who is still checked in is refused until they have been checked out.
        if (jsonObj.getInt(JK.JK_CheckInCount) > 0) {
            DoNotify(false, getString(R.string.gate_not_check_out));
            return;
        }
        UserDB userDB = new UserDB(this);
        JSONArray jsonAryUser = jsonObj.getJSONArray(JK.JK_UserList);
        // The returned users are stored locally first, so the inviter and visitor lookups below
        // can find them.
        userDB.updateItem(jsonAryUser);
        int nAccessType = GateDB.enumAccessType.TypeMember;
        // For a member, the first user in the list is the visitor; the ID stays 0 when the list is
        // empty.
        long lUserID = jsonAryUser.length() > 0 ? jsonAryUser.getJSONObject(0).getLong(JK.JK_UserID) : 0;
        String szTitle = "";
        JSONArray jsonAryInvDtl = new JSONArray();
        // A non-member needs at least one current invitation; each invitation becomes a detail
        // entry, with empty inviter fields when the inviter is not stored locally.
        if (jsonObj.getInt(JK.JK_IsMember) == 0) {
            JSONArray jsonAryInv = jsonObj.getJSONArray(JK.JK_InvList);
            if (jsonAryInv.length() == 0) {
                DoNotify(false, getString(R.string.gate_error_no_invitaton));
                return;
            }
            nAccessType = GateDB.enumAccessType.TypeInvitedVisitor;
            for (int i = 0; i < jsonAryInv.length(); i++) {
                JSONObject jsonInv = jsonAryInv.getJSONObject(i);
                UserDB.UserItem invitor = userDB.getUserItem(jsonInv.getLong(JK.JK_InvitorID));
                JSONObject jsonDtl = new JSONObject();
                jsonDtl.put(JK.JK_InvDtlID, jsonInv.getLong(JK.JK_InvDtlID));
                jsonDtl.put(JK.JK_InvitorName, invitor == null ? "" : invitor._szUserName);
                jsonDtl.put(JK.JK_InvitorTNFileToken, invitor == null ? "" : invitor._szFaceTNFileToken);
                jsonDtl.put(JK.JK_InvitorFSFileToken, invitor == null ? "" : invitor._szFaceFSFileToken);
                jsonDtl.put(JK.JK_InvitorCSFileToken, invitor == null ? "" : invitor._szFaceCSFileToken);
                jsonAryInvDtl.put(jsonDtl);
                // Overwritten on every pass, so with two invitations the visitor ID and the title
                // come from the second one.
                lUserID = jsonInv.getLong(JK.JK_VisitorID);
                szTitle = jsonInv.getString(JK.JK_Title);
            }
        }
        UserDB.UserItem visitor = userDB.getUser(lUserID);
        if (visitor == null) {
            DoNotify(false, getString(R.string.gate_visitor_not_found));
            return;
        }

        // The same number is sent as JK_SendRefID and used by DoSave as the item key.
        long lSendRefID = Comm.getUniqueNumber(this);
        JSONObject postDataParams = new JSONObject();
        Comm.putStandardDataParams(this, postDataParams);
        postDataParams.put(JK.JK_OrgID, _lOrgID);
        postDataParams.put(JK.JK_CheckInGuardID, Comm.getMyID(this));
        postDataParams.put(JK.JK_CheckOutGuardID, 0);
        postDataParams.put(JK.JK_AccessType, nAccessType);
        postDataParams.put(JK.JK_InvitorID, 0);
        postDataParams.put(JK.JK_VisitorID, visitor._userid);
        postDataParams.put(JK.JK_VisitorPhoneNumber, visitor._szPhoneNum);
        postDataParams.put(JK.JK_VisitorName, visitor._szUserName);
        postDataParams.put(JK.JK_VisitorIC, "");
        postDataParams.put(JK.JK_VisitorRefNum, "");
        // The arrival time is the server time from the reply, or the device clock when the reply
        // does not include it.
        postDataParams.put(JK.JK_VisitorReachTime, jsonObj.optLong(JK.JK_SvrTime, System.currentTimeMillis()));
        postDataParams.put(JK.JK_CheckInType, _nCodeType);
        postDataParams.put(JK.JK_LocalCheckInTime, System.currentTimeMillis());
        postDataParams.put(JK.JK_SvrCheckInTime, 0);
        postDataParams.put(JK.JK_CheckOutType, 0);
        postDataParams.put(JK.JK_LocalCheckOutTime, 0);
        postDataParams.put(JK.JK_SvrCheckOutTime, 0);
        postDataParams.put(JK.JK_SendRefID, lSendRefID);
        postDataParams.put(JK.JK_Title, szTitle);
        postDataParams.put(JK.JK_CheckInMemo, "");
        postDataParams.put(JK.JK_CheckOutMemo, "");
        postDataParams.put(JK.JK_DeleteTime, 0);
        OrgListAdapter.OrgListItem orgItem = new OrgListDB(this).getOrgByOrgID(_lOrgID);
        // A visit stays open for a later check-out only where the organisation needs one.
        postDataParams.put(JK.JK_IsFinish, !OrgLevelActivity.needCheckOut(orgItem._lOrgLevel));
        // The last known fix is used, stored as longitude under X and latitude under Y, or zeros
        // when there is no fix.
        putLocation(postDataParams, JK.JK_CheckInLocX, JK.JK_CheckInLocY);
        postDataParams.put(JK.JK_CheckOutLocX, 0);
        postDataParams.put(JK.JK_CheckOutLocY, 0);
        // Stays an empty array for a member.
        postDataParams.put(JK.JK_InvDtlIdList, jsonAryInvDtl);
        postDataParams.put(JK.JK_VisitorTNFileToken, visitor._szFaceTNFileToken);
        postDataParams.put(JK.JK_VisitorFSFileToken, visitor._szFaceFSFileToken);
        postDataParams.put(JK.JK_VisitorCSFileToken, visitor._szFaceCSFileToken);
        DoSave("Gate/CheckIn", postDataParams, lSendRefID, visitor._szUserName);
    }

    /**
     * Stores the visits found for the code; several visits are offered by visitor name.
     */
    private void DoGateList(JSONObject jsonObj) throws JSONException {
        JSONArray jsonAryGate = jsonObj.getJSONArray(JK.JK_GateList);
        if (jsonAryGate.length() == 0) {
            DoNotify(false, getString(R.string.gate_no_check_in));
            return;
        }
        GateDB gatedb = new GateDB(this, 1);
        gatedb.updateInvitor(jsonObj.getJSONArray(JK.JK_GateInvitorList));
        gatedb.updateImg(jsonObj.getJSONArray(JK.JK_VisitorImageList));
        final List<GateDB.GateItem> gateList = new ArrayList<>();
        String[] strArray = new String[jsonAryGate.length()];
        for (int i = 0; i < jsonAryGate.length(); i++) {
            // Each visit is stored and turned into a GateItem, and the names are collected in the
            // same order, so the dialog's index maps straight into gateList.
            gateList.add(gatedb.updateGate(jsonAryGate.getJSONObject(i), true));
            strArray[i] = gateList.get(i)._szVisitorName;
        }
        // A single visit is handled without asking the guard to choose.
        if (gateList.size() == 1) {
            DoGateItem(gateList.get(0));
            return;
        }
        new AlertDialog.Builder(this)
                .setItems(strArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DoGateItem(gateList.get(which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the choice clears the busy flag without a notice;
                        // _szLastSuccessCode is unchanged, so the same code can be scanned again.
                        DoReset();
                    }
                })
                .show();
    }

    private void DoGateItem(GateDB.GateItem gateItem) {
        if (_bVerifyVisitor) {
            ((clsApp) getApplication())._gateItemPassing = gateItem;
            Intent intent = new Intent(this, GateVisitorVerifyDetailActivity.class);
            intent.putExtra("OrgID", _lOrgID);
            intent.putExtra("GateHdrID", gateItem._lGateHdrID);
            startActivityForResult(intent, RC_VERIFY_DETAIL);
            return;
        }
        // Without verification, the chosen visit is checked out straight away and marked finished.
        long lSendRefID = Comm.getUniqueNumber(this);
        JSONObject postDataParams = new JSONObject();
        try {
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_GateHdrID, gateItem._lGateHdrID);
            postDataParams.put(JK.JK_CheckOutGuardID, Comm.getMyID(this));
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_CheckOutType, _nCodeType);
            postDataParams.put(JK.JK_CheckOutMemo, "");
            postDataParams.put(JK.JK_LocalCheckOutTime, System.currentTimeMillis());
            postDataParams.put(JK.JK_SvrCheckOutTime, 0);
            putLocation(postDataParams, JK.JK_CheckOutLocX, JK.JK_CheckOutLocY);
            postDataParams.put(JK.JK_IsFinish, true);
        } catch (JSONException e) {
            Comm.AppendLog(this, TAG, e);
        }
        DoSave("Gate/CheckOut", postDataParams, lSendRefID, gateItem._szVisitorName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: 0x10001 & 0xffff = 1, so a code carrying extra bits above the low 16 still
        // matches RC_VERIFY_DETAIL.
        if ((requestCode & 0xffff) != RC_VERIFY_DETAIL) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A confirmed verify marks the code as done and shows green; any other result only resets,
        // so the code can be scanned again.
        if (resultCode == RESULT_OK) {
            _szLastSuccessCode = _szCode;
            DoNotify(true, ((clsApp) getApplication())._gateItemPassing._szVisitorName + "\n" + getString(R.string.gate_button_verify));
        } else {
            DoReset();
        }
    }

    private void putLocation(JSONObject postDataParams, String szKeyX, String szKeyY) throws JSONException {
        Location loc = GPS.sharedInstance(this).getLastKnownLocation();
        postDataParams.put(szKeyX, loc == null ? 0 : loc.getLongitude());
        postDataParams.put(szKeyY, loc == null ? 0 : loc.getLatitude());
    }

    private void DoSave(String szLastConnURL, JSONObject postDataParams, long lSendRefID, String szVisitorName) {
        clsApp gApp = (clsApp) getApplication();
        // Queued through the application under "GateCheckIn", so the reply is not tied to this
        // activity; the success notice follows as soon as run accepts the item, without waiting
        // for the server.
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, "GateCheckIn", false, szLastConnURL, postDataParams);
        httpURLItem._lKey = lSendRefID;
        if (!gApp._httpURLCtrl.run(httpURLItem)) {
            DoNotify(false, gApp._httpURLCtrl._szErr);
            return;
        }
        // Only here and after a confirmed verify is the code remembered as handled.
        _szLastSuccessCode = _szCode;
        DoNotify(true, szVisitorName + "\n" + getString(_bCheckIn ? R.string.gate_button_check_in : R.string.gate_button_check_out));
    }

    /**
     * Shows the outcome on green or red for two seconds, then scanning resumes.
     */
    private void DoNotify(boolean bSuccess, String szMsg) {
        _txtInfo.setText(szMsg);
        _txtInfo.setBackgroundResource(bSuccess ? R.color.color_green : R.color.color_red);
        // During the two seconds, _bBusy stays set, so any scans in that time are dropped.
        _txtInfo.postDelayed(new Runnable() {
            @Override
            public void run() {
                DoReset();
            }
        }, 2000);
    }

    private void DoReset() {
        _txtInfo.setText(R.string.barcode_scan_prompt);
        _txtInfo.setBackgroundResource(R.color.capture_info_background);
        // Clearing the flag lets DoScanned accept codes again, while _szLastSuccessCode is kept,
        // so the code that just succeeded is still ignored.
        _bBusy = false;
    }
}
