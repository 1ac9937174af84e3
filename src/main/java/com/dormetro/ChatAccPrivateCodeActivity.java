/*
 * Lets a user set or change the private code and private alias of a chat account, sends them to
 * the server and stores the reply. onCreate reads the account IDs from the intent and fills the
 * form from the local ChatListDB record. When a code is already stored, a fixed string goes into
 * both code fields instead of the code itself. The save item checks for edits and a matching
 * verification entry before SavePrivateData posts the encoded code. The reply arrives in
 * onHttpURLCtrlListener, which updates the database, broadcasts the change and returns the account
 * ID to the caller, while a progress overlay blocks the menu in between.
 */
package com.dormetro;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dormetro.utility.Comm;
import com.dormetro.utility.EncUtil;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatAccPrivateCodeActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {

    private long _lChatAccHdrID;
    private long _lParentChatAccHdrID;
    private long _lUserID;
    private long _lChatAccDtlID;
    private EditText _txtPrivateCode;
    private EditText _txtVerifyPrivateCode;
    private String _szPrivateCodes;
    /**
     * Written into both code fields when a code is stored, and used as the unchanged baseline in
     * IsDirty, so an untouched code field equals this value.
     */
    private String _szDummyCode = "!nHyx#mK8tvp!";
    private String _szNotifyDisp;
    private EditText _txtNotifyDisp;
    private RelativeLayout _pg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_acc_private_code);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        setTitle(getString(R.string.chat_private_info));

        Intent in = getIntent();
        _lChatAccHdrID = in.getLongExtra("ChatAccHdrID", 0);
        _lParentChatAccHdrID = in.getLongExtra("ParentChatAccHdrID", 0);
        _lUserID = in.getLongExtra("UserID", 0);
        _lChatAccDtlID = in.getLongExtra("ChatAccDtlID", 0);

        _pg = (RelativeLayout) findViewById(R.id.layoutProgress);
        // The overlay is stretched to fill the layout and starts hidden; its visibility also
        // serves as the busy flag checked in onOptionsItemSelected.
        _pg.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.setVisibility(View.GONE);

        _txtPrivateCode = (EditText) findViewById(R.id.txtPrivateCode);
        _txtVerifyPrivateCode = (EditText) findViewById(R.id.txtVerifyPrivateCode);
        _txtNotifyDisp = (EditText) findViewById(R.id.txtNotifyDisp);

        ChatListDB db = new ChatListDB(this);
        ChatListDB.ChatAccMeHdrItem chatAccMeHdrItem = db.getMyChatAccMeHdr(_lChatAccHdrID);
        // The baseline is this fixed string when a code exists, and empty otherwise, matching the
        // field contents.
        _szPrivateCodes = "";
        if (chatAccMeHdrItem._szPrivateCodes.length() > 0) {
            _szPrivateCodes = _szDummyCode;
            _txtPrivateCode.setText(_szDummyCode);
            _txtVerifyPrivateCode.setText(_szDummyCode);
        }
        // The stored alias becomes both the field value and the baseline for IsDirty.
        _szNotifyDisp = chatAccMeHdrItem._szPrivateAlias;
        _txtNotifyDisp.setText(chatAccMeHdrItem._szPrivateAlias);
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

        // While a request is in flight the menu is handed to the superclass, so save and back
        // cannot start a second request or close the screen.
        if (_pg.getVisibility() == View.VISIBLE)
            return super.onOptionsItemSelected(item);

        // Save with no edits just closes; with edits it sends only when both code entries match.
        if (id == R.id.action_save) {
            if (IsDirty()) {
                if (IsVerifyCodeOK()) {
                    SavePrivateData(0);
                }
            } else
                finish();
        } else if (id == android.R.id.home) {
            // Back with unsaved edits asks before discarding, and both paths apply the reverse
            // animation after finish.
            if (IsDirty()) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                ChatAccPrivateCodeActivity.this.finish();
                                ChatAccPrivateCodeActivity.this.overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(this.getResources().getString(R.string.dialog_msg_discard)).setPositiveButton(this.getResources().getString(R.string.button_yes), dialogClickListener)
                        .setNegativeButton(this.getResources().getString(R.string.button_no), dialogClickListener).show();
            } else {
                this.finish();
                this.overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
            }
        }

        return true;
    }

    /**
     * Compares the code with its verification entry exactly; on a mismatch the error is shown on
     * the verification field, which takes focus.
     */
    private boolean IsVerifyCodeOK() {
        String szEditName = _txtPrivateCode.getText().toString();
        String szEditNotice = _txtVerifyPrivateCode.getText().toString();

        if (!szEditName.equals(szEditNotice)) {
            _txtVerifyPrivateCode.setError(getString(R.string.error_verify_password_not_match));
            _txtVerifyPrivateCode.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Dirty when the code field differs from the baseline or the alias differs from the stored
     * one; the second check is skipped once the first is true.
     */
    private boolean IsDirty() {
        boolean bDirty = false;
        String szEditName = _txtPrivateCode.getText().toString();
        String szEditNotice = _txtNotifyDisp.getText().toString();

        if (!szEditName.equals(_szPrivateCodes))
            bDirty = true;
        if (!bDirty && !szEditNotice.equals(_szNotifyDisp))
            bDirty = true;

        return bDirty;
    }

    /**
     * Builds the request from the standard parameters, the account and parent IDs, the alias, and
     * the code encoded by EncUtil.encodePw with the header and detail IDs, or the stored code while
     * the field still holds the placeholder; a JSON error is logged and nothing is sent. lSendRefID
     * goes out as JK_SendRefID, and the save path passes 0.
     */
    public void SavePrivateData(long lSendRefID) {
        String szEditName = _txtPrivateCode.getText().toString();
        String szEditNotice = _txtNotifyDisp.getText().toString();

        clsApp gApp = (clsApp) getApplication();
        JSONObject postDataParams;

        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_ParentChatAccHdrID, _lParentChatAccHdrID);
            postDataParams.put(JK.JK_PrivateAlias, szEditNotice);
            postDataParams.put(JK.JK_PrivateCode, szEditName.equals(_szDummyCode)
                    ? new ChatListDB(this).getMyChatAccMeHdr(_lChatAccHdrID)._szPrivateCodes
                    : EncUtil.encodePw(szEditName, _lChatAccHdrID, _lChatAccDtlID));

            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_UserID, _lUserID);
        } catch (JSONException e) {
            Comm.AppendLog(this, "SavePrivateData", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        String szLastConnURL = "Chat/ChatAccPrivateInfo";
        String szLastConnName = "ChatAccPrivateInfo";

        // szLastConnName is the function name that onHttpURLCtrlListener matches through _szFunc
        // to recognise this reply.
        HttpURLCtrl.HttpURLItem httpItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);

        if (!gApp._httpURLCtrl.run(httpItem)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return;
        }

        _pg.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the server reply: hides the overlay, then stops and shows the raw response when
     * DoError reports an error whose SendRefID is 0.
     */
    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        String szRespone = objResponse.toString();

        _pg.setVisibility(View.GONE);

        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
        if (er != null && er._lSendRefID == 0) {
            Toast.makeText(this, szRespone, Toast.LENGTH_LONG).show();
            return;
        }

        JSONObject jsonObj = null;
        JSONArray jsonAryChatMe;

        // Only an error-free reply is parsed; a leading '[' is read as an array and anything else
        // as an object.
        if (er == null) {
            try {
                if (szRespone.startsWith("["))
                    jsonAryChatMe = new JSONArray(szRespone);
                else
                    jsonObj = new JSONObject(szRespone);
            } catch (JSONException e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                Log.e("------JSONException", e.toString());
                return;
            }
        }

        try {
            if (httpURLItem._szFunc.equals("ChatAccPrivateInfo")) {
                // The JK_ListOfChatMe array refreshes the local account header records. Its first
                // entry's ChatAccHdrID is returned to the caller, or 0 if it cannot be read.
                jsonAryChatMe = jsonObj.getJSONArray(JK.JK_ListOfChatMe);
                ChatListDB db = new ChatListDB(this);
                db.updateChatAccMeHdrItem(jsonAryChatMe);

                long lChatAccHdrID = 0;
                try {
                    JSONObject jsonObjChatMe = jsonAryChatMe.getJSONObject(0);
                    lChatAccHdrID = jsonObjChatMe.getLong(JK.JK_ChatAccHdrID);
                } catch (JSONException e) {
                    Log.e("------JSONException", e.toString());
                }

                clsApp gApp = (clsApp) getApplication();
                // The broadcast carries BCType 2 and this screen's header ID so receivers can
                // reload their chat data.
                Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
                intent.putExtra("BCType", 2);
                intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
                gApp.getApplicationContext().sendBroadcast(intent);

                // RESULT_OK with the header ID from the reply lets the launching activity pick up
                // the saved account.
                Intent in = new Intent();
                in.putExtra("ChatAccHdrID", lChatAccHdrID);
                setResult(RESULT_OK, in);
                finish();
            }

        } catch (JSONException e) {
            Toast.makeText(ChatAccPrivateCodeActivity.this, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }
}
