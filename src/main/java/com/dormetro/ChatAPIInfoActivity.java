/*
 * Shows the chat API token and a sample text for one chat account header, whose ID comes from the
 * launching intent's "ChatAccHdrID" extra. onCreate wires the views and at once requests the token
 * with the reset flag false. The request is queued on the application's shared _httpURLCtrl, and
 * the reply arrives in onHttpURLCtrlListener, which hides the progress overlay and fills both text
 * views. The revoke button asks for confirmation, then repeats the request with the reset flag
 * true and sets _bInvoke so that replies also show a success toast.
 */
package com.dormetro;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatAPIInfoActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {

    private RelativeLayout _pg;
    /**
     * Sent as JK_ChatAccHdrID in every token request; it is 0 when the intent carries no
     * "ChatAccHdrID" extra.
     */
    public long _lChatAccHdrID;
    private Button _btAPICopySample;
    private Button _btAPIRevokeToken;
    private TextView _tvAPISample;
    private TextView _tvChatAccHdrtoken;
    /**
     * Set true once a revoke is confirmed and never set back, so every later GetChatAccHdrToken
     * reply on this screen also shows the revoke success toast.
     */
    private boolean _bInvoke=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_apiinfo);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }
        this.setTitle(this.getResources().getString(R.string.chat_menu_api));

        _lChatAccHdrID = getIntent().getLongExtra("ChatAccHdrID",0);

        _pg = (RelativeLayout)findViewById(R.id.layoutProgress);
        // The progress overlay is stretched over the whole parent and stays hidden until a request
        // has actually been queued.
        _pg.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.setVisibility(View.GONE);

        _tvChatAccHdrtoken = (TextView)findViewById(R.id.tvChatAccHdrtoken);
        _tvAPISample = (TextView)findViewById(R.id.tvAPISample);
        _btAPICopySample = (Button)findViewById(R.id.btAPICopySample);
        _btAPICopySample.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { DoClick(v); }  });
        _btAPIRevokeToken = (Button)findViewById(R.id.btAPIRevokeToken);
        _btAPIRevokeToken.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { DoClick(v); }  });

        getChatAPIToken(false);
    }


    public void DoClick(View v) {

        if(v==_btAPICopySample){
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Link", _tvAPISample.getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this,R.string.chat_copy_success,Toast.LENGTH_SHORT).show();
        }
        else if(v==_tvChatAccHdrtoken){
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Link", _tvChatAccHdrtoken.getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this,R.string.chat_copy_success,Toast.LENGTH_SHORT).show();
        }
        else if(v==_btAPIRevokeToken){

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both dialog buttons share this listener, but only the positive button sends
                    // the reset request; the negative button just closes the dialog.
                    if (which==DialogInterface.BUTTON_POSITIVE) {
                        getChatAPIToken(true);
                        _bInvoke=true;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getResources().getString(R.string.chat_msg_api_revoke_token))
                    .setPositiveButton(this.getResources().getString(R.string.button_yes), dialogClickListener)
                    .setNegativeButton(this.getResources().getString(R.string.button_no), dialogClickListener).show();

        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;
        }
        return true;
    }

    public void getChatAPIToken(boolean bChangeLink) {
        clsApp gApp = (clsApp) getApplication();
        //-----------------
        // Get Chat API Token
        // [1] .../Chat/GetChatAccHdrToken HTTP Post
        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            // The standard parameters go in first, and the request-specific keys are added after
            // them.
            Comm.putStandardDataParams(this,postDataParams);

            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_PhoneNumber, "");
            // bChangeLink is false for the first fetch in onCreate and true only after the revoke
            // confirmation.
            postDataParams.put(JK.JK_Reset, bChangeLink);
        } catch (JSONException e) {
            Comm.AppendLog(this,"xxx",e);
            Log.d("------", e.toString());
            e.printStackTrace();
            // On a JSON failure no request is queued, so the progress overlay stays hidden.
            return;
        }
        String szLastConnURL = "Chat/GetChatAccHdrToken";
        String szLastConnName = "GetChatAccHdrToken";
        // The reply handler fills the views only when the item's _szFunc equals this same name.
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem( this, szLastConnName, false, szLastConnURL, postDataParams);
        // When run returns false, the controller's _szErr text is shown and the overlay is never
        // displayed.
        if (gApp._httpURLCtrl.run(httpURLItem) == false)
        {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return;
        }
        // The overlay is shown only after run accepts the request, and the reply handler hides it
        // again.
        _pg.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        String szRespone = objResponse.toString();
        // The overlay is hidden before any error check, so it clears on every reply, failed or
        // not.
        _pg.setVisibility(View.GONE);
        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
        // A non-null error with _lSendRefID 0 ends handling here. With any other ID, parsing is
        // skipped because jsonObj stays null, so the views keep their old text.
        if (er!=null && er._lSendRefID==0) {
            return;
        }


        JSONObject jsonObj = null;
        try {
            if (er == null) {
                // A reply that starts with "[" is parsed only as an array, so jsonObj stays null
                // and nothing is displayed.
                if (szRespone.startsWith("[")) {
                    JSONArray array = new JSONArray(szRespone);
                }
                else {
                    jsonObj = new JSONObject(szRespone);
                }
            }

            if (jsonObj != null && httpURLItem._szFunc.equals("GetChatAccHdrToken")) {
                // A null jsonObj is skipped here, as the JSONException catch below would not
                // handle a NullPointerException.
                _tvChatAccHdrtoken.setText(jsonObj.getString(JK.JK_ChatAccHdrToken));
                _tvAPISample.setText(jsonObj.getString(JK.JK_ChatAccHdrTokenSample));
                if(_bInvoke==true){
                    Toast.makeText(this,R.string.revoke_link_success,Toast.LENGTH_SHORT).show();
                }
            }

        } catch (JSONException e) {
            Comm.AppendLog(this,"xxx",e);
            // The exception text is shown to the user in a long toast, as well as being logged.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG ).show();
            Log.e("------JSONException", e.toString());
        }
    }
}
