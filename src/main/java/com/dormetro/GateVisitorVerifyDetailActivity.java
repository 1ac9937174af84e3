/*
 * Shows one visitor awaiting verification and, when the action-bar button is tapped, asks the
 * server to verify the entry. Visitor details come from the gate item the caller stored on the
 * application object, while OrgID and GateHdrID come from intent extras. DoClick calls Save, which
 * sends the request through the application's HTTP controller. onHttpURLCtrlListener then writes
 * the returned invitor, image and gate data into GateDB and finishes with RESULT_OK, passing
 * GateHdrID back. The activity registers itself with the application object on create, resume,
 * pause and destroy.
 */
package com.dormetro;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.Storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GateVisitorVerifyDetailActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {
    private TextView _tvtvVisitorName;
    private TextView _tvVisitorRefNum;
    private TextView _tvVisitorPhoneNumber;
    private TextView _tvSave;
    private ImageView _ivVisitorFace;
    private RelativeLayout _pg;

    private long _lOrgID;
    private long _lGateHdrID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        setContentView(R.layout.activity_gate_visitor_verify_detail);

        Intent intent = getIntent();
        this._lOrgID = intent.getLongExtra("OrgID", 0);
        this._lGateHdrID = intent.getLongExtra("GateHdrID", 0);

        //--Setup Progress
        this._pg = (RelativeLayout) this.findViewById(R.id.layoutProgress);
        // The progress overlay is stretched to fill its parent and stays hidden until a request is
        // sent.
        this._pg.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
        this._pg.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
        this._pg.setVisibility(View.GONE);

        this._ivVisitorFace = (ImageView) findViewById(R.id.ivVisitorFace);
        this._tvtvVisitorName = (TextView) findViewById(R.id.tvVisitorName);
        this._tvVisitorRefNum = (TextView) findViewById(R.id.tvVisitorRefNum);
        this._tvVisitorPhoneNumber = (TextView) findViewById(R.id.tvVisitorPhoneNumber);

        clsApp gApp = (clsApp) this.getApplication();
        // Paired with popActivity in onDestroy.
        gApp.pushActivity(this);


        // The caller must set _gateItemPassing before starting this screen, because the fields
        // below are read from it without a null check.
        GateDB.GateItem gateItem = ((clsApp) this.getApplication())._gateItemPassing;
        _tvtvVisitorName.setText(gateItem._szVisitorName);
        _tvVisitorRefNum.setText(gateItem._szVisitorRefNum);
        _tvVisitorPhoneNumber.setText(gateItem._szVisitorPhoneNumber);

        String szTNFileToken = gateItem._szVisitorFSFileToken;
        // The face image is downloaded only when its token is non-empty.
        if (szTNFileToken.length() > 0) {
            gApp._downloadImgCtl.addDownload(gateItem._szVisitorFSFileToken,
                    Storage.getProfileDir(this), this._ivVisitorFace, true);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.titlebar_gate_check_in_out, menu);
        // The save item uses a custom action view, so taps arrive through the TextView's listener
        // rather than through onOptionsItemSelected.
        MenuItem item = menu.findItem(R.id.action_save);
        View v = item.getActionView();
        _tvSave = (TextView) v.findViewById(R.id.tvSave);
        _tvSave.setText(this.getResources().getString(R.string.gate_button_verify));
        _tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        int id = item.getItemId();

        if(id ==  android.R.id.home){ this.finish(); }
        // Returning true consumes every item without calling the superclass.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        clsApp gApp = (clsApp) this.getApplication();
        // Marks this screen as current while it is in the foreground; onPause clears this before
        // calling super.onPause.
        gApp.setCurrentActivity(this);

    }

    @Override
    protected void onPause() {
        clsApp gApp = (clsApp) this.getApplication();
        gApp.clearCurrentActivity(this, false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clsApp gApp = (clsApp) this.getApplication();
        gApp.popActivity(this);


        super.onDestroy();
    }

    public void DoClick(View me){
        // Compares by identity with the action-view TextView, so only that view triggers a save.
        if(me == this._tvSave){
            if(Save()){
                // The overlay is shown only when the request was accepted; onHttpURLCtrlListener
                // hides it again.
                this._pg.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Builds the request body from the standard parameters plus the gate header and organisation
     * IDs, with RefNum and ProfileQRCode empty. It returns false when the HTTP controller rejects
     * the request. A JSONException is only logged, and the request is still sent with whatever
     * fields were filled.
     */
    private boolean Save() {
        JSONObject postDataParams = null;
        try {
            postDataParams = new JSONObject();

            // ---- Standard Params ---------------------
            Comm.putStandardDataParams(this, postDataParams);
            // ---- Standard Params ---------------------

            postDataParams.put(JK.JK_GateHdrID, this._lGateHdrID);
            postDataParams.put(JK.JK_OrgID, this._lOrgID);
            postDataParams.put(JK.JK_RefNum, "");
            postDataParams.put(JK.JK_ProfileQRCode, "");


        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
        }



        String szFunc = "Gate/VerifyVisitor";
        String szName = "VerifyVisitor";
        // The response handler compares the item's _szFunc with "VerifyVisitor", the value passed
        // here as szName, so the two strings must stay the same.
        HttpURLCtrl.HttpURLItem Item = new HttpURLCtrl.HttpURLItem(this, szName, false, szFunc, postDataParams);

        if (!((clsApp) this.getApplication())._httpURLCtrl.run(Item)) {
            return false;
        }


        return  true;
    }

    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        String szFunc =  httpURLItem._szFunc;
        StringBuffer response = objResponse;
        String szRespone = response.toString();
        JSONObject jsonObj = null;
        Intent intent;

        // Hidden first so the overlay is cleared on both the error path and the success path.
        this._pg.setVisibility(View.GONE);

        HttpURLConnectionAync.ErrorRespone errRsp = HttpURLConnectionAync.DoError(this, szRespone);
        // An error response is not handled further here.
        if(errRsp != null) return;

        try {
            //--------------------------
            if(errRsp == null) {
                // An array response is parsed but not kept; only an object response fills jsonObj.
                if (szRespone.startsWith("[")) {
                    JSONArray jsonArray = new JSONArray(szRespone);
                } else {
                    jsonObj = new JSONObject(szRespone);
                }
            }
            //--------------------------
            if(szFunc.equals("VerifyVisitor") ){
                GateDB gateDB = new GateDB(this, 1);
                // The invitor list, the visitor image list and the first gate record must all be
                // present; a missing key throws JSONException, which is shown as a toast, and the
                // screen stays open.
                gateDB.updateInvitor(jsonObj.getJSONArray(JK.JK_GateInvitorList));
                gateDB.updateImg(jsonObj.getJSONArray(JK.JK_VisitorImageList));
                gateDB.updateGate(jsonObj.getJSONArray(JK.JK_ListOfGate).getJSONObject(0), false);

                intent = new Intent();
                intent.putExtra("GateHdrID",this._lGateHdrID); //--on OK passback
                // The result lets the list screen remove this gate header.
                this.setResult(RESULT_OK, intent);
                finish();
            }

        } catch (JSONException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }
}
