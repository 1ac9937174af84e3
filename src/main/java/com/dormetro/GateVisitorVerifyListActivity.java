/*
 * Lists visits awaiting invitor verification for one organisation and lets the user open each one
 * to verify it. getList sends the organisation ID and the trimmed search text to the server on
 * create and whenever the search icon is tapped. The response handler builds a new
 * GateVisitorVerifyListAdapter from the returned list. Tapping a row opens GateEnterInfoActivity
 * with request code 34, and an OK result removes that gate header from the adapter.
 */
package com.dormetro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GateVisitorVerifyListActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {

    private RelativeLayout _pg;

    /**
     * Last list received from the server; the current adapter is built on it.
     */
    private JSONArray _jsonAryRef;

    private final Context _Me = this;
    private RecyclerView _recyclerView;
    private long _lOrgID;

    private TextView _txtSch;
    private ImageView _ivSch;

    private String _szSchText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        setContentView(R.layout.activity_gate_visitor_verify_list);

        Intent intent = getIntent();
        // 0 when the extra is missing.
        this._lOrgID = intent.getLongExtra("OrgID", 0);

        //--Setup Progress
        this._pg = (RelativeLayout) this.findViewById(R.id.layoutProgress);
        this._pg.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
        this._pg.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
        this._pg.setVisibility(View.GONE);

        _ivSch = (ImageView) findViewById(R.id.ivSch);
        _ivSch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoClick(v);
            }
        });

        this._txtSch = (TextView) this.findViewById(R.id.txtSch);

        _recyclerView = (RecyclerView) findViewById(R.id.list);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this);
        _recyclerView.setLayoutManager(linearLayoutManager);

        // The first load runs with an empty search box, so an empty search value is sent.
        getList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if(id ==  android.R.id.home){ this.finish(); }
        return true;
    }

    private Handler _hSchTyping = null;


    /**
     * Returns false only when building the parameters throws; a request the controller rejects
     * still returns true after showing the controller's _szErr in a toast.
     */
    public boolean getList() {
        JSONObject postDataParams = null;

        try {
            postDataParams = new JSONObject();

            // ---- Standard Params ---------------------
            Comm.putStandardDataParams(this, postDataParams);
            // ---- Standard Params ---------------------
            postDataParams.put(JK.JK_OrgID, this._lOrgID);

            // Trimmed, so "  ab " is sent as "ab".
            String szSch = this._txtSch.getText().toString().trim();
            postDataParams.put(JK.JK_SearchVal, szSch);

        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }

        String szFunc = "Gate/GetInvitorVerifyPendingList";
        String szName = "GetInvitorVerifyPendingList";
        // The response handler compares _szFunc with "GetInvitorVerifyPendingList", the value
        // passed here as szName.
        HttpURLCtrl.HttpURLItem Item = new HttpURLCtrl.HttpURLItem(this, szName, true, szFunc, postDataParams);

        if (!((clsApp) this.getApplication())._httpURLCtrl.run(Item)) {
            Toast.makeText(this, ((clsApp) this.getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        }

        return true;

    }

    public void DoClick(View me) {
        if (me == this._ivSch) {
            getList();
        }

    }


    public void DoItemSelected(GateDB.GateItem gateItem, int nClickType){

        if(nClickType == 0) {
            clsApp gApp = (clsApp) this.getApplication();

            Intent visit = new Intent(this.getApplicationContext(), GateEnterInfoActivity.class);
            visit.putExtra("OrgID", gateItem._lOrgID);
            visit.putExtra("GateHdrID", gateItem._lGateHdrID);
            visit.putExtra("CheckInVerOut",2);
            visit.putExtra("NeedExit",true);
            visit.putExtra("GateDBType",1);


            // Request code 34 is matched in onActivityResult to drop the row once it has been
            // verified.
            startActivityForResult(visit, 34);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Keeps the low 16 bits, then narrows to a signed byte, so only the lowest 8 bits reach
        // the switch; 34 stays 34, and 290 (0x122) would also become 34.
        byte requestCode_int = (byte) (requestCode & 0xffff);

        switch(requestCode_int) {
            case 34:
                if (resultCode == RESULT_OK) {
                    // The result intent is expected to carry GateHdrID; getLong returns 0 when it
                    // is absent.
                    Bundle bundleRecv = data.getExtras();
                    long lGateHdrID = bundleRecv.getLong("GateHdrID");
                    GateVisitorVerifyListAdapter adapter = (GateVisitorVerifyListAdapter) _recyclerView.getAdapter();
                    // Removes the row by gate header ID, so the list updates without another
                    // server call.
                    adapter.removeItem(lGateHdrID);
                }
                break;
            default:
                // Unmatched codes reach the superclass as the narrowed value, not as the original
                // requestCode.
                super.onActivityResult(requestCode_int, resultCode, data);
                break;
        }
    }

    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        StringBuffer response = objResponse;
        String szRespone = response.toString();
        // Hidden on every response.
        _pg.setVisibility(View.GONE);

        HttpURLConnectionAync.ErrorRespone errRsp = HttpURLConnectionAync.DoError(this, szRespone);
        // Returns early only for errors whose _lSendRefID is 0; other errors continue with jsonObj
        // null, so the list branch below leaves the adapter unchanged.
        if(errRsp != null && errRsp._lSendRefID == 0) return;

        JSONObject jsonObj = null;

        try {
            //--------------------------
            if(errRsp == null) {
                if (szRespone.startsWith("[")) {
                    JSONArray jsonArray = new JSONArray(szRespone);
                } else {
                    jsonObj = new JSONObject(szRespone);
                }
            }
            //--------------------------
            if(httpURLItem._szFunc.equals("GetInvitorVerifyPendingList") ){
                // An empty or missing object keeps the current adapter; otherwise a new adapter
                // replaces the old one and the list is reset.
                if(jsonObj != null && jsonObj.length() > 0) {
                    this._jsonAryRef = jsonObj.getJSONArray(JK.JK_ListOfVerifyVisitor);
                    _recyclerView.setAdapter(new GateVisitorVerifyListAdapter(this, this._jsonAryRef, this._lOrgID));
                }
            }

        } catch (JSONException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.d("------", e.toString());
        }
    }
}
