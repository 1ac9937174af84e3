/*
 * Shows a server-side visitor report for one organisation. Filters chosen in
 * OrgRptVisitorFilterActivity come back through clsApp._passingRptVisitorFilter; onActivityResult
 * turns them into a WHERE fragment scoped to the org, and GetGateListQuery posts it through the
 * app's HttpURLCtrl. onHttpURLCtrlListener stores the reply in the type-4 GateDB table and in
 * UserDB, then reads the gates back newest first into a GateListAdapter. The activity registers
 * itself with clsApp across its life cycle and clears the shared filter when destroyed.
 */
package com.dormetro;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgRptVisitorActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {
    private OrgRptVisitorActivity _me = this;
    private RecyclerView _recyclerView;

    /**
     * Endless-scroll listener built on the list's layout manager; its page callback forwards the
     * current item count to loadNextDataFromApi.
     */
    private EndlessRecyclerViewScrollListener scrollListener;

    private boolean         _bListLoadEnd;
    private boolean         _bSvrLoading;
    private Button          _btFilter;

    private boolean         _bCheckInOnly;
    /**
     * The organisation being reported on; it is 0 when the intent has no "OrgID" extra, and it
     * scopes every query as orgmainid.
     */
    private long            _lOrgID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_rpt_visitor);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }
        setTitle(getString(R.string.gate_menu_visitor_report));

        clsApp gApp = (clsApp) getApplication();    // for log exception
        // for exception handle
        gApp.pushActivity(this);

        // Both extras are read once here; CheckInOnly defaults to true when absent.
        _lOrgID = getIntent().getLongExtra("OrgID", 0);
        _bCheckInOnly = getIntent().getBooleanExtra("CheckInOnly", true);

        _recyclerView = (RecyclerView) findViewById(R.id.list);
        _btFilter = (Button) findViewById(R.id.btFilter);
        _btFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoClick(v);
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        _recyclerView.setLayoutManager(linearLayoutManager);
        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, true) {
            @Override
            public void onLoadMore(int page, int totalContactsCount, RecyclerView recyclerView) {
                loadNextDataFromApi(totalContactsCount);
            }
            @Override
            public void onScroll(RecyclerView view) {

            }
        };
        // Adds the scroll listener to RecyclerView
        _recyclerView.addOnScrollListener(scrollListener);

        // The list starts empty, because nothing is requested until the filter screen returns a
        // filter.
        _bListLoadEnd = false;
        _bSvrLoading = false;
        scrollListener._bStop = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        clsApp gApp = (clsApp) getApplication();    // for log exception
        gApp.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        clsApp gApp = (clsApp) getApplication();    // for log exception
        gApp.clearCurrentActivity(this, false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // for exception handle
        clsApp gApp = (clsApp) getApplication();    // for log exception
        gApp.popActivity(this);
        // The filter object lives on the application, so it is cleared here so that it does not
        // outlive this report screen.
        gApp._passingRptVisitorFilter =null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home arrow closes the screen; the event still goes on to super afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void DoClick(View v)
    {
        if (v == _btFilter)
        {
            // Request code 50 is the one onActivityResult matches to build a query. The filter
            // screen passes its choices back through gApp._passingRptVisitorFilter rather than
            // through the result intent.
            Intent QRpt = new Intent(this, OrgRptVisitorFilterActivity.class);
            QRpt.putExtra("NeedRetry", false);
            QRpt.putExtra("PictureOnly", true);
            QRpt.putExtra("MaxPictureCount", 10);
            startActivityForResult(QRpt, 50);
        }
    }

    /**
     * Builds the request body from the standard parameters plus 200 items per page, the raw WHERE
     * text and a report flag. It then queues the body on the shared HttpURLCtrl under the name
     * GetGateListQuery, which onHttpURLCtrlListener matches. On a JSON error it logs and sends
     * nothing; if run refuses the item, the controller's error text is shown in a toast.
     */
    private void GetGateListQuery(String szQuery) {
        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject();

            // set standard para
            Comm.putStandardDataParams(this, jsonObj);

            // Extra para
            jsonObj.put(JK.JK_ItemPerPage, 200);
            jsonObj.put(JK.JK_Query, szQuery);
            jsonObj.put(JK.JK_ReportQuery, true);
        } catch (JSONException e) {
            Comm.AppendLog(this,"GetGateListQuery", e);

            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        String szLastConnURL = "Gate/GetGateListQuery";
        String szLastConnName = "GetGateListQuery";

        clsApp gApp = (clsApp) getApplication();

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, jsonObj);
        if (!gApp._httpURLCtrl.run(httpURLItem)){
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        }
        _bSvrLoading = true;
    }

    public void loadNextDataFromApi(int totalContactsCount){
    }


    /**
     * Only a plain click (nClickType 0) acts. It opens the gate record read-only from the type-4
     * GateDB table that this report fills, using request code 29.
     */
    public void DoItemSelected(GateDB.GateItem item, int nClickType)
    {
        if (nClickType == 0) { // Clk
            Intent gateDetailIntent = new Intent(getApplicationContext(), GateEnterInfoActivity.class);
            gateDetailIntent.putExtra("OrgID", item._lOrgID);
            gateDetailIntent.putExtra("GateHdrID", item._lGateHdrID);
            gateDetailIntent.putExtra("CheckInVerOut", 3);
            gateDetailIntent.putExtra("NeedExit", true);
            gateDetailIntent.putExtra("ReadOnly", true);
            gateDetailIntent.putExtra("GateDBType", 4);

            startActivityForResult(gateDetailIntent, 29);
        }
    }

    // doubles single quotes so filter text stays inside the quoted literal
    private static String escapeSqlLiteral(String sz) {
        return sz.replace("'", "''");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The low 16 bits are masked, then narrowed to a signed byte, so only the low 8 bits
        // remain; request 50 passes through unchanged as 50.
        int reqCode = (byte) (requestCode & 0xffff);

        if (reqCode == 50) {
            if (resultCode == RESULT_OK){
                clsApp gApp = (clsApp) getApplication();

                StringBuilder szBuilder = new StringBuilder();
                // The filter screen must have stored a filter whose strings are all non-null,
                // since every field is read without a null check.
                OrgRptVisitorFilterActivity.RptVisitorFilter rptVisitorFilter = gApp._passingRptVisitorFilter;

                // filter visitor name & phone no
                if (rptVisitorFilter._szVisitorName.length() > 0) {
                    if (szBuilder.length()>0)
                    {
                        szBuilder.append(" AND ");
                    }
                    szBuilder.append("gatehdrVisitorName like '%"+escapeSqlLiteral(rptVisitorFilter._szVisitorName)+"%'");
                }
                if (rptVisitorFilter._szVisitorPhone.length() > 0) {
                    if (szBuilder.length()>0)
                    {
                        szBuilder.append(" AND ");
                    }
                    // A visitor phone matches either the number typed on the gate record or the
                    // visitor's registered full mobile number.
                    szBuilder.append("(gatehdrVisitorHpNo like '%"+ escapeSqlLiteral(rptVisitorFilter._szVisitorPhone) +"%' OR userFullMobileNumVisitor like '%"+ escapeSqlLiteral(rptVisitorFilter._szVisitorPhone) +"%')");
                }

                // filter invitor name & phone no
                if (rptVisitorFilter._szInvitorName.length() > 0) {
                    if (szBuilder.length()>0)
                    {
                        szBuilder.append(" AND ");
                    }
                    szBuilder.append("gateInvitorName like '%"+escapeSqlLiteral(rptVisitorFilter._szInvitorName)+"%'");
                }
                if (rptVisitorFilter._szInvitorPhone.length() > 0) {
                    if (szBuilder.length()>0)
                    {
                        szBuilder.append(" AND ");
                    }
                    szBuilder.append("(userFullMobileNumInvitor like '%"+ escapeSqlLiteral(rptVisitorFilter._szInvitorPhone) +"%')");
                }

                // filter guard check-in / check-out name & phone no
                if (rptVisitorFilter._szGuardCheckInName.length() > 0) {
                    if (szBuilder.length()>0)
                    {
                        szBuilder.append(" AND ");
                    }
                    szBuilder.append("userDisplayNameGuardCheckIn like '%"+escapeSqlLiteral(rptVisitorFilter._szGuardCheckInName)+"%'");
                }
                if (rptVisitorFilter._szGuardCheckInPhone.length() > 0) {
                    if (szBuilder.length()>0)
                    {
                        szBuilder.append(" AND ");
                    }
                    szBuilder.append("(userFullMobileNumGuardCheckIn like '%"+ escapeSqlLiteral(rptVisitorFilter._szGuardCheckInPhone) +"%')");
                }
                if (rptVisitorFilter._szGuardCheckOutName.length() > 0) {
                    if (szBuilder.length()>0)
                    {
                        szBuilder.append(" AND ");
                    }
                    szBuilder.append("userDisplayNameGuardCheckOut like '%"+escapeSqlLiteral(rptVisitorFilter._szGuardCheckOutName)+"%'");
                }
                if (rptVisitorFilter._szGuardCheckOutPhone.length() > 0) {
                    if (szBuilder.length()>0)
                    {
                        szBuilder.append(" AND ");
                    }
                    szBuilder.append("(userFullMobileNumGuardCheckOut like '%"+ escapeSqlLiteral(rptVisitorFilter._szGuardCheckOutPhone) +"%')");
                }

                String szQuery;

                // Each check-in bound is built as date + "T" + time + ":00.000" + the device time
                // zone, then converted to milliseconds. The server compares it inclusively through
                // dbo.ConvertMillisecondsToDate, so bounds are to the minute with seconds fixed at
                // zero.
                if (rptVisitorFilter._bTimeCheckIn)
                {
                    long lFrom = Comm.LStringToMilliSecond(rptVisitorFilter._szDateCheckInFrom+"T" + rptVisitorFilter._szTimeCheckInFrom+":00.000"+ Comm.getTimeZone());
                    long lTo = Comm.LStringToMilliSecond(rptVisitorFilter._szDateCheckInTo+"T" + rptVisitorFilter._szTimeCheckInTo+":00.000"+ Comm.getTimeZone());
                    if (szBuilder.length()>0)
                    {
                        szBuilder.append(" AND ");
                    }
                    szBuilder.append("(gatehdrSvrCheckInDate between dbo.ConvertMillisecondsToDate("+lFrom+") AND dbo.ConvertMillisecondsToDate("+lTo+"))");
                }
                // The check-out range uses the same conversion and is joined to the check-in range
                // with AND when both are on.
                if (rptVisitorFilter._bTimeCheckOut)
                {
                    long lFrom = Comm.LStringToMilliSecond(rptVisitorFilter._szDateCheckOutFrom+"T" + rptVisitorFilter._szTimeCheckOutFrom+":00.000"+ Comm.getTimeZone());
                    long lTo = Comm.LStringToMilliSecond(rptVisitorFilter._szDateCheckOutTo+"T" + rptVisitorFilter._szTimeCheckOutTo+":00.000"+ Comm.getTimeZone());
                    if (szBuilder.length()>0)
                    {
                        szBuilder.append(" AND ");
                    }
                    szBuilder.append("(gatehdrSvrCheckOutDate between dbo.ConvertMillisecondsToDate("+lFrom+") AND dbo.ConvertMillisecondsToDate("+lTo+"))");
                }
                // The org condition wraps the whole filter in parentheses, so the OR inside a
                // phone clause cannot match rows outside this organisation. For example, org 7
                // with only a name filter gives (orgmainid=7 AND (gatehdrVisitorName like
                // '%ab%')).
                if (szBuilder.length()>0)
                {
                    szQuery = "(orgmainid="+_lOrgID+" AND ("+szBuilder.toString()+"))";
                }
                else
                {
                    szQuery = "(orgmainid="+_lOrgID+")";
                }

                // refresh List
                GetGateListQuery(szQuery);
            }
        } else {
            // Other request codes go to super with the narrowed code.
            super.onActivityResult(reqCode, resultCode, data);
        }
    }

    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        String szFunc = httpURLItem._szFunc;
        JSONObject jsonObj = null;
        JSONArray jsonAry = null;
        String szRespone = objResponse.toString();
        HttpURLConnectionAync.ErrorRespone er;

        // DoError returns null for a normal reply; only then is the text parsed below.
        er = HttpURLConnectionAync.DoError(this, szRespone);
        if (er != null && er._lSendRefID == 0) {        // Remove all other except Own request

            return;
        }

        try {
            // When er is non-null with a nonzero _lSendRefID, nothing is parsed and both JSON
            // holders stay null, so the second block does nothing.
            if (er == null) {
                if (szRespone.startsWith("[")) {
                    jsonAry = new JSONArray(szRespone);
                } else {
                    jsonObj = new JSONObject(szRespone);        // depends on req - record return or array of record
                }
            }
        }catch (org.json.JSONException e) {
            Comm.AppendLog(this,"onHttpURLCtrlListener", e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
            return;
        }

        try {
                // Only the object form of the reply is handled; a top-level array for this name is
                // ignored.
                if (szFunc.equals("GetGateListQuery") && jsonObj != null) {
                    jsonAry = jsonObj.getJSONArray(JK.JK_GateList);
                    GateDB gatedb = new GateDB(this, 4);
                    RecyclerView recyclerView = _recyclerView;
                    // no record to show
                    if (jsonAry.length() == 0)
                    {
                        // An empty result clears the shown list but leaves the GateDB table as it
                        // was; if no adapter exists yet, none is created.
                        GateListAdapter gateListAdapter = (GateListAdapter) recyclerView.getAdapter();
                        if (gateListAdapter == null) {
                            return;
                        }
                        gateListAdapter.clearAll();
                        return;
                    }
                    // remove all
                    gatedb.clrTableItem();

                    // add to db
                    JSONArray jsonInvitorList = jsonObj.getJSONArray(JK.JK_GateInvitorList);
                    // Each getJSONArray call throws if its key is absent. The catch below then
                    // shows a toast, and any writes made before that point, including the table
                    // clear, remain.
                    gatedb.updateInvitor(jsonInvitorList);
                    JSONArray jsonImageList = jsonObj.getJSONArray(JK.JK_VisitorImageList);
                    gatedb.updateImg(jsonImageList);
                    gatedb.updateGate(jsonAry);

                    // keep user item also
                    UserDB userDB = new UserDB(this);

                    // jsonAry is reused here for the user list; the gate rows were already
                    // written.
                    jsonAry = jsonObj.getJSONArray(JK.JK_ListOfUser);
                    userDB.updateItem(jsonAry);     // update User and Display list

                    // display list from db
                    String selectQuery = "SELECT  * FROM " + gatedb.getTableName() + "  ";
                    selectQuery += " order by GateHdrID desc,dbid desc ;";
                    List<GateDB.GateItem> listGateItem = gatedb.getGateList(selectQuery);

                    GateListAdapter gateListAdapter = (GateListAdapter) recyclerView.getAdapter();
                    if (gateListAdapter == null) {
                        // The first reply creates the adapter for this org; later replies replace
                        // its contents through clearAll followed by addLoadItem.
                        recyclerView.setAdapter(new GateListAdapter(this, null, listGateItem, _lOrgID, true));
                    } else {
                        gateListAdapter.clearAll();
                        gateListAdapter.addLoadItem(listGateItem);
                    }

                }
        } catch (org.json.JSONException e) {
            Comm.AppendLog(this,"onHttpURLCtrlListener", e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }
}
