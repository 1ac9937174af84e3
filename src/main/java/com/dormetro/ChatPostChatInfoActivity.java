/*
 * Shows a chat header's name and picture, read from the local ChatListDB by the ID in the intent,
 * and lets the user leave the group. Tapping the leave text opens a yes/no dialog. Choosing yes
 * posts a delete request for the current user through the app-wide HttpURLCtrl and shows the
 * progress layer. The reply, handled in onHttpURLCtrlListener, updates the local database,
 * broadcasts "TOKEN_BROADCAST_UPDATE_DB_CHAT" with BCType 6, and closes the screen with RESULT_OK
 * and a "DeleteQuitGroup" extra set to true.
 */
package com.dormetro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.SharedPrefManager;
import com.dormetro.utility.Storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatPostChatInfoActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {

    /**
     * Initialised to this so that the anonymous listeners can use the activity as a Context.
     */
    public ChatPostChatInfoActivity _me = this;
    public long _lChatAccHdrID;
    private RelativeLayout _pg;
    private TextView _tvLeftGroup;
    private ImageView _ivImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_post_chat_info);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        // Defaults to 0 when the extra is absent. The same ID is used both for the local lookup
        // and for the delete request.
        _lChatAccHdrID = getIntent().getLongExtra("ChatAccHdrID", 0);

        ChatListDB db = new ChatListDB(this);
        // The name and thumbnail token shown below come from this local record, not from the
        // server.
        ChatListDB.ChatAccHdrItem chatParentAccHdrItem = db.getChatAccHdrByID(_lChatAccHdrID);

        _pg = (RelativeLayout) findViewById(R.id.layoutProgress);
        _pg.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.setVisibility(View.GONE);

        _tvLeftGroup = (TextView) findViewById(R.id.tvLeftGroup);
        _tvLeftGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _ivImg = (ImageView) findViewById(R.id.ivImg);

        clsApp gApp = (clsApp) getApplication();
        // With a non-empty thumbnail token, the app's download controller loads the picture into
        // _ivImg using the profile directory. An empty token shows the placeholder icon instead.
        if (chatParentAccHdrItem._szTNFileToken.length() > 0) {
            gApp._downloadImgCtl.addDownload(chatParentAccHdrItem._szTNFileToken, Storage.getProfileDir(this), _ivImg, false);
        } else {
            _ivImg.setImageResource(R.drawable.ic_no_user);
        }

        TextView tvName = (TextView) findViewById(R.id.tvName);
        tvName.setText(chatParentAccHdrItem._szChatAccHdrName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_save) {
        } else if (id == android.R.id.home) {
            // The home arrow returns result code 0, which equals Activity.RESULT_CANCELED, then
            // finishes and plays the back animation.
            setResult(0);
            finish();
            overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
        }

        // Every item, home included, is also passed to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }


    public void DoClick(View v) {

        if (v == _tvLeftGroup) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // The current user's own ID is sent as the member to remove, and it is
                            // also stored on the request item through setpassingID.
                            final long lUser = Comm.getMyID(_me);
                            JSONObject postDataParams;
                            try {
                                postDataParams = new JSONObject();
                                // The parameters are built by hand here: a fixed app version of
                                // 74, the stored access and device tokens, the header ID and the
                                // user ID.
                                postDataParams.put(JK.JK_AppVersion, 74);
                                postDataParams.put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(_me));
                                postDataParams.put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(_me));
                                postDataParams.put(JK.JK_ChatAccHdrID, _me._lChatAccHdrID);
                                postDataParams.put(JK.JK_UserID, lUser);
                            } catch (JSONException e) {
                                Log.d("------", e.toString());
                                e.printStackTrace();
                                return;
                            }
                            String szLastConnURL = "Chat/DeleteChatAccDtlList";
                            // The reply handler checks this name, not the URL, in _szFunc.
                            String szLastConnName = "DeleteChatAccDtlList_QuitGroup";

                            clsApp gApp = (clsApp) _me.getApplication();
                            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(_me, szLastConnName, false, szLastConnURL, postDataParams);
                            httpURLItem.setpassingID(lUser);
                            // If the controller refuses the request, its error is shown and the
                            // progress layer stays hidden.
                            if (!gApp._httpURLCtrl.run(httpURLItem)) {
                                Toast.makeText(_me, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                                return;
                            }
                            _pg.setVisibility(View.VISIBLE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.chat_quit_group))
                    .setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
        }
    }

    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer response) {
        String szRespone = response.toString();

        // The progress layer is hidden and the home arrow re-enabled before any check, so every
        // reply path, errors included, leaves the screen usable.
        _pg.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // An error whose _lSendRefID is 0 ends handling. A nonzero ID continues with jsonObj null,
        // so the quit branch below is skipped.
        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
        if (er != null) {
            if (er._lSendRefID == 0) {
                return;
            }
        }

        JSONObject jsonObj = null;

        try {
            Log.d("------Http", szRespone);
            if (er == null) {
                if (szRespone.startsWith("[")) {
                    new JSONArray(szRespone);
                } else {
                    jsonObj = new JSONObject(szRespone);
                }
            }

            // Only a JSON object reply is acted on. An array reply or an error reply leaves
            // jsonObj null, and nothing changes.
            if (httpURLItem._szFunc.equals("DeleteChatAccDtlList_QuitGroup") && jsonObj != null) {

                JSONArray jsonAryHdr = jsonObj.getJSONArray(JK.JK_ListOfHdr);
                JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);
                long lDeleteUser = jsonObj.getLong(JK.JK_DeleteUserID);

                ChatListDB db = new ChatListDB(this);

                // When the removed user is this device's user, the whole chat account is deleted
                // locally. Otherwise the detail rows and header rows are updated from the lists in
                // the reply.
                if (lDeleteUser == Comm.getMyID(_me)) {
                    db.delChatAcc(jsonAryHdr);
                } else {
                    db.updateChatAccDtlItem(jsonAryDtl, false);
                    db.updateChatAccHdrItem(jsonAryHdr, false, false);
                }

                Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
                // Receivers registered for this action are told that chat data changed, with type
                // 6 in the "BCType" extra.
                intent.putExtra("BCType", 6);

                clsApp gApp = (clsApp) this.getApplication();
                Context context = gApp.getApplicationContext();
                context.sendBroadcast(intent);

                Intent intentExit = new Intent();
                intentExit.putExtra("DeleteQuitGroup", true);
                // The caller gets RESULT_OK with DeleteQuitGroup only after the local database has
                // been changed and the broadcast sent.
                setResult(Activity.RESULT_OK, intentExit);
                finish();
            }
        } catch (JSONException e) {
            // A missing key leaves the database untouched, shows the exception text, and keeps the
            // screen open.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }
}
