/*
 * Fetches an invite code for the chat header ID passed in the intent, shows it as text and as a QR
 * code, and lets the user copy it or ask the server to replace it. getLink posts the request
 * through the app-wide HttpURLCtrl and shows the progress layer. The reply arrives in
 * onHttpURLCtrlListener, which fills the link text and, after a short delay, draws the QR image
 * and hides the progress layer. The _bInvoke flag is set once a reset has been confirmed, and from
 * then on every successful reply shows the revoke-success toast.
 */
package com.dormetro;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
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

import com.google.zxing.WriterException;
import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.QRCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatInviteUserActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {

    /**
     * Defaults to 0 when the intent has no "ChatAccHdrID" extra, and is sent as-is in every
     * request.
     */
    public long _lChatAccHdrID;

    private RelativeLayout _pg;
    private TextView _tvLink;
    private TextView _btCopyLink;
    private TextView _btChangeNewLink;
    ImageView _ivQRCode;
    /**
     * Set to true after a confirmed reset and not cleared anywhere here, so every later reply also
     * shows the success toast.
     */
    private boolean _bInvoke = false;

    /**
     * Lets the delayed QR runnable pass the activity as a Context.
     */
    ChatInviteUserActivity _me;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_invite_user);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        _me = this;

        _lChatAccHdrID = getIntent().getLongExtra("ChatAccHdrID", 0);

        _pg = (RelativeLayout) findViewById(R.id.layoutProgress);
        // The progress layer is stretched to fill its parent so that it covers the screen while a
        // request runs, and it starts hidden.
        _pg.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.setVisibility(View.GONE);

        _tvLink = (TextView) findViewById(R.id.tvLink);
        _ivQRCode = (ImageView) findViewById(R.id.ivQRCode);

        _btCopyLink = (TextView) findViewById(R.id.btCopyLink);
        _btCopyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        _btChangeNewLink = (TextView) findViewById(R.id.btChangeNewLink);
        _btChangeNewLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        // The first load asks for the current code without resetting it.
        getLink(false);
    }

    public void DoClick(View v) {
        if(v == _btCopyLink) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies whatever text the link view holds at the moment of the tap.
            ClipData clip = ClipData.newPlainText("Copied Link", _tvLink.getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, R.string.chat_copy_success, Toast.LENGTH_SHORT).show();
        }

        if(v == _btChangeNewLink) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // Confirming sends a request with Reset true, while choosing No closes
                            // the dialog without sending anything.
                            getLink(true);
                            _bInvoke = true;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.chat_msg_revoke_link))
                    .setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        // Every menu item is reported as handled, but only the home arrow closes the screen.
        return true;
    }

    public void getLink(boolean bChangeLink) {
        clsApp gApp = (clsApp) getApplication();
        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            // The standard parameters from Comm go in first, followed by the chat header ID and
            // the flag telling the server whether to reset the code.
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_Reset, bChangeLink);
        } catch (JSONException e) {
            // If the JSON can't be built, nothing is sent and the progress layer stays hidden.
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }
        String szLastConnURL = "Chat/GetChatInviteCode";
        String szLastConnName = "GetChatInviteCode";
        // onHttpURLCtrlListener compares _szFunc with this name, "GetChatInviteCode", to route the
        // reply.
        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false,
                szLastConnURL, postDataParams);
        // When run returns false, the controller's error text is shown and the progress layer is
        // never turned on.
        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return;
        }
        _pg.setVisibility(View.VISIBLE);
    }


    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer response) {
        String szRespone = response.toString();
        HttpURLConnectionAync.ErrorRespone er;

        // DoError returns null for a normal reply. An error whose _lSendRefID is 0 hides the
        // progress layer and ends handling, while an error with a nonzero ID continues with
        // jsonObj left null.
        er = HttpURLConnectionAync.DoError(this, szRespone);
        if (er != null) {
            if (er._lSendRefID == 0) {
                _pg.setVisibility(View.GONE);
                return;
            }
        }
        JSONObject jsonObj = null;

        try {
            if (er == null) {
                if (szRespone.startsWith("[")) {
                    // An array reply is parsed only to check that it is valid JSON, and its
                    // content is not used.
                    new JSONArray(szRespone);
                } else {
                    jsonObj = new JSONObject(szRespone);
                }
            }

            if (httpURLItem._szFunc.equals("GetChatInviteCode")) {
                // An array reply or a continued error leaves jsonObj null here, so there is no code
                // to show.
                if (jsonObj == null) {
                    _pg.setVisibility(View.GONE);
                    return;
                }
                _tvLink.setText(jsonObj.getString(JK.JK_ChatInviteCode));

                if (_bInvoke) {
                    Toast.makeText(this, R.string.revoke_link_success, Toast.LENGTH_SHORT).show();
                }

                // The QR bitmap is built 100 ms later, from the text just set, on the looper of
                // the thread that created this Handler. The progress layer stays visible until
                // then.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap bm = QRCode.TextToImageEncode(_me, _tvLink.getText().toString());
                            _ivQRCode.setImageBitmap(bm);
                            _ivQRCode.setVisibility(View.VISIBLE);
                            _pg.setVisibility(View.GONE);
                        } catch (WriterException e) {
                        }
                    }
                }, 100);
            }
        } catch (JSONException e) {
            // A missing code key or a malformed reply hides the progress layer and shows the
            // exception text.
            _pg.setVisibility(View.GONE);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }
}
