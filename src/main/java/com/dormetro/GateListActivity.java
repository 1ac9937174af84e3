/*
 * Shows a paged list of gate records for one organisation, read from the local GateDB table and
 * refilled from the server in pages. onCreate clears the local table, installs an empty adapter
 * and sends the first GetGateList request. The static response listener stores each server page in
 * GateDB and then appends the next local rows to the adapter. As the user scrolls,
 * loadNextDataFromApi reads older rows below the last shown header ID from the local table and
 * asks the server for more when few remain. The _bSvrLoading flag is shared by both paths, and a
 * row with access type 25 (a stop point) marks the end of the server data.
 */
package com.dormetro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GateListActivity extends AppCompatActivity {
    /**
     * Kept so the anonymous Runnable and the static response listener can use this activity as the
     * Context for the database, HTTP and toast calls.
     */
    private GateListActivity _me;
    /**
     * Every list query filters on this organisation ID; it also decides whether a GateCheckIn
     * response touches this list.
     */
    private long _lOrgID;
    /**
     * When true, list queries add IsFinish=0, and a check-in response removes the row from the
     * adapter instead of updating it in place.
     */
    private boolean _bCheckInOnly;
    private RecyclerView _recyclerView;

    /**
     * Set from the server's LoadEnd flag in the response listener.
     */
    private boolean _bListLoadEnd;
    /**
     * Set to true only when a GetGateList request is queued, and cleared by the response listener;
     * while true, scrolling reads local rows only and does not start a second fetch.
     */
    private boolean _bSvrLoading;


    public GateListActivity() {
        _me = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gate_list);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }
        clsApp gApp = (clsApp) getApplication();
        // The activity is pushed on the application's stack here and popped in onDestroy, so the
        // two calls must stay paired.
        gApp.pushActivity(this);

        // A missing OrgID extra gives 0, and a missing CheckInOnly extra defaults to the
        // check-in-only view.
        _lOrgID = getIntent().getLongExtra("OrgID", 0);
        _bCheckInOnly = getIntent().getBooleanExtra("CheckInOnly", true);
        _recyclerView = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        _recyclerView.setLayoutManager(linearLayoutManager);
        // onLoadMore passes the adapter's visible count on; loadNextDataFromApi bases its page on
        // the adapter's last item.
        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager,true)  {
            @Override
            public void onLoadMore(int page, int totalViewCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                // Add whatever code is needed to append new items to the bottom of the list
                loadNextDataFromApi(totalViewCount);
            }

            @Override
            public void onScroll(RecyclerView view) {
            }
        };
        _recyclerView.addOnScrollListener(scrollListener);

        _bListLoadEnd = false;
        _bSvrLoading = false;
        // The local table is emptied before the first request, so the list only holds rows fetched
        // since this screen opened.
        GateDB gateDB = new GateDB(this, 1);
        gateDB.clrTableItem();
        getList();
        // Cleared after the first request, and again after each page load in loadNextDataFromApi,
        // so the listener can report the next scroll to the end.
        scrollListener._bStop = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        clsApp gApp = (clsApp) getApplication();
        // The activity is registered as current only while it is in the foreground; onPause clears
        // it before the superclass call.
        gApp.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        clsApp gApp = (clsApp) getApplication();
        gApp.clearCurrentActivity(this,false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clsApp gApp = (clsApp) getApplication();
        gApp.popActivity(this);
        super.onDestroy();
    }

    /**
     * Installs an adapter over an empty list and asks the server for the newest page, using 0 as
     * the maximum header ID; rows reach the screen later through the response listener. It always
     * returns true.
     */
    private boolean getList() {
        GateDB gateDB = new GateDB(this, 1);
        List<GateDB.GateItem> gateList =  new ArrayList<>();
        _recyclerView.setAdapter(new GateListAdapter(this,  gateList , _lOrgID , _bCheckInOnly, GateListAdapter.VIEWBY_GUARD));
        GetlistFromSvr(0);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
        }
        else if(id == android.R.id.home){
            // The home arrow closes the screen; the method returns true for every item, so no menu
            // item is passed to the superclass.
            finish();
        }

        return true;
    }

    /**
     * Builds the GetGateList request: the standard fields, a page size of 200, the organisation ID
     * and MaxGateHdrID. MaxGateHdrID is 0 on the first call and, when scrolling, the header ID of
     * the last row shown. If building the JSON fails, the error is logged and no request is sent.
     */
    private void GetlistFromSvr(long lLastMinID) {
        String szFunc = "Gate/GetGateList";
        JSONObject postDataParams;

        try {
            postDataParams = new JSONObject();

            Comm.putStandardDataParams(_me, postDataParams);

            postDataParams.put(JK.JK_ItemPerPage, 200);
            postDataParams.put(JK.JK_MaxGateHdrID, lLastMinID);

            postDataParams.put(JK.JK_OrgID, _lOrgID);

        } catch (JSONException e) {
            Comm.AppendLog(this, "xxx", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        String szLastConnURL;
        String szLastConnName;
        boolean bLogFile;

        szLastConnURL = szFunc;
        // This name matches the "GetGateList" string that the response listener compares the
        // item's function against.
        szLastConnName = "GetGateList";
        bLogFile = false;

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem((clsApp) getApplication(), szLastConnName, bLogFile, szLastConnURL, postDataParams);
        // If the request cannot be queued, a toast is shown and _bSvrLoading keeps its old value;
        // only a queued request marks a fetch as in flight.
        if(!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)){
            Toast.makeText(_me, "Internet Error", Toast.LENGTH_LONG).show();
        } else {
            _bSvrLoading = true;
        }
    }

    private EndlessRecyclerViewScrollListener scrollListener;

    /**
     * Runs 100 ms later on the view's thread. If the adapter has no last item, or that item's
     * header ID is 0, nothing is loaded and _bStop is left as it was.
     */
    public void loadNextDataFromApi(final int totalViewCount) {
        _recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Load the next page from the local database and fetch more from the server when needed
                RecyclerView recyclerView = (RecyclerView) _recyclerView;
                final GateListAdapter gateListAdapter = (GateListAdapter) recyclerView.getAdapter();
                GateDB.GateItem gateItem = gateListAdapter.getLastItem();

                if(gateItem!=null && gateItem._lGateHdrID!=0) {
                    String selectQuery;
                    GateDB gateDB = new GateDB(_me, 1);

                    int nCount = 0;
                    if (_bCheckInOnly) {
                        selectQuery = "SELECT  COUNT(*) FROM " + "TblGateGuardList" + " WHERE OrgID=" + _lOrgID + "  AND DeleteTime=0  AND IsFinish=0  AND GateHdrID < " + gateItem._lGateHdrID + " order by GateHdrID desc ;";
                    } else
                        selectQuery = "SELECT  COUNT(*) FROM " + "TblGateGuardList" + " WHERE OrgID=" + _lOrgID + "  AND DeleteTime=0  AND GateHdrID < " + gateItem._lGateHdrID + " order by GateHdrID desc ;";

                    // Counts the matching local rows below the last shown header ID. The count
                    // sets the page size: fewer than 200 loads all of them (for example 150 gives
                    // 150), and 200 or more loads 100 (for example 450 gives 100).
                    nCount = gateDB.getQueryInt(selectQuery);

                    int nPageLoad;
                    if (nCount < 200)
                        nPageLoad = nCount;
                    else
                        nPageLoad = 100;

                    if (_bCheckInOnly) {
                        selectQuery = "SELECT  * FROM " + "TblGateGuardList" + " WHERE OrgID=" + _lOrgID + "  AND DeleteTime=0  AND IsFinish=0  AND GateHdrID < " + gateItem._lGateHdrID + " order by GateHdrID desc limit " + nPageLoad + ";";
                    } else
                        selectQuery = "SELECT  * FROM " + "TblGateGuardList" + " WHERE OrgID=" + _lOrgID + "  AND DeleteTime=0  AND GateHdrID < " + gateItem._lGateHdrID + " order by GateHdrID desc limit " + nPageLoad + ";";

                    Boolean bServerLoad = true;
                    // The rows come newest first, so the last row of the page has the lowest
                    // header ID, which is the row checked for a stop point below.
                    List<GateDB.GateItem> listGateItem = gateDB.getGateList(selectQuery);
                    // The server is skipped while a fetch is in flight, or when at least 100
                    // local rows remain. In that case the local data is enough for now, or
                    // the next server page will be appended when it arrives.
                    if (_bSvrLoading || nCount >= 100) {
                        bServerLoad = false;
                    } else if (listGateItem.size() > 0) {
                        // A stop point (type 25) marks the end of the server data
                        if (listGateItem.get(listGateItem.size() - 1)._nAccessType == 25) {
                            bServerLoad = false;
                        }
                    }
                    if (bServerLoad) {
                        // Example: with 40 local rows left, no fetch in flight and no stop point
                        // last, the server is asked for rows older than the adapter's last header
                        // ID.
                        GetlistFromSvr(gateItem._lGateHdrID);
                    }

                    if (listGateItem.size() > 0) {
                        // Rows are appended at the bottom, so the visible window does not shift
                        // and the same rows stay on screen without scrolling.
                        gateListAdapter.addLoadItem(listGateItem);


                    }


                    // Re-arms the scroll listener only after a page was attempted from a valid
                    // last item.
                    scrollListener._bStop = false;
                }
            }
        }, 100);
    }


    /**
     * Only click type 0 is handled: it opens the entry screen for this record with request code
     * 29, whose result is handled in onActivityResult. Other click types do nothing.
     */
    public void DoItemSelected(GateDB.GateItem item, int nClickType){
        if(nClickType==0){
            Intent intent = new Intent(getApplicationContext(), GateEnterInfoActivity.class);

            intent.putExtra("OrgID", item._lOrgID);
            intent.putExtra("GateHdrID", item._lGateHdrID);
            intent.putExtra("CheckInVerOut", 3);
            intent.putExtra("NeedExit", true);
            startActivityForResult(intent, 29);

        }
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the low 16 bits of the request code are kept, and then the low byte; 29 comes
        // through as 29. The default case passes this masked value to the superclass.
        byte nPara = (byte)(requestCode & 0x0000ffff);
        switch (nPara) {
            case 29:
                if (resultCode == RESULT_OK) {
                    clsApp gApp = (clsApp) getApplication();
                    Bundle extras = data.getExtras();
                    // After the entry screen returns OK, the record is read again from the local
                    // table by its header ID, and the adapter entry is replaced with it.
                    long lHdrID = extras.getLong("GateHdrID");
                    GateDB gateDB = new GateDB(this, 1);

                    List<GateDB.GateItem> gatelist = gateDB.getGateList("Select * from TblGateGuardList where GateHdrID="+lHdrID);
                    RecyclerView recyclerView = (RecyclerView) _recyclerView;
                    final GateListAdapter gateListAdapter = (GateListAdapter) recyclerView.getAdapter();
                    gateListAdapter.updateItem(gatelist.get(0),true);

                }
                break;
            default:
                super.onActivityResult(nPara, resultCode, data);
                break;
        }
    }

    /**
     * Static, so it can run after the activity is gone; me may then be null, and each use of the
     * activity's fields is guarded. The in-flight flag is cleared first, so even an error response
     * that returns early allows later fetches.
     */
    public static void DoHttpURLConnectionResponseListener(HttpURLCtrl.HttpURLItem httpURLItem , Context context, clsApp gApp, GateListActivity me, StringBuffer objResponse) {
        String szFunc = httpURLItem._szFunc;
        if (null != me && szFunc.equals("GetGateList")) me._bSvrLoading = false;
        String szRespone = objResponse.toString();
        HttpURLConnectionAync.ErrorRespone errorRespone = HttpURLConnectionAync.DoError(context, szRespone);
        // An error carrying a send reference ID of 0 ends handling here. A non-zero reference ID
        // goes on, and the GateCheckIn branch uses it to delete the queued send.
        if (null != errorRespone) {
            if (errorRespone._lSendRefID == 0) {//error
                return;
            }
        }

        JSONObject jsonObj = null;
        try {
            if (null == errorRespone) {
                if (szRespone.startsWith("[")){
                    JSONArray jsonAry = new JSONArray(szRespone);
                } else {
                    jsonObj = new JSONObject(szRespone);
                }
            }

            if (szFunc.equals("GetGateList")) {
                JSONArray jsonAry = jsonObj.getJSONArray(JK.JK_GateList);
                GateDB gateDB = new GateDB(context, 1);
                // An empty page means nothing new arrived. When the server also reports LoadEnd, a
                // stop point is added once, so scrolling stops asking the server.
                if (jsonAry.length() <= 0) { //No Data
                    if (null != me && jsonObj.getBoolean(JK.JK_LoadEnd)) { //HostData is end
                        String selectQuery = "SELECT  * FROM " + gateDB.getTableName() + " WHERE OrgID=" + me._lOrgID+ " AND DeleteTime=0 ";
                        selectQuery += " order by GateHdrID asc,dbid desc limit 1;";
                        List<GateDB.GateItem> listGateItem = gateDB.getGateList(selectQuery);
                        int nIndex = listGateItem.size() - 1;
                        // The row with the lowest header ID is checked, so that repeated end
                        // responses do not add duplicate stop points.
                        if (nIndex < 0 || listGateItem.get(nIndex)._nAccessType != 25) //Stop point not added yet
                            gateDB.addStopPoint(0);

                        if (null != me) {
                            me._bListLoadEnd = true;
                            me._bSvrLoading = false;
                        }
                    }
                } else {
                    // A non-empty page stores invitors, visitor images, the gate rows and the
                    // listed users in the local databases before the adapter reads anything back.
                    gateDB.updateInvitor(jsonObj.getJSONArray(JK.JK_GateInvitorList));
                    gateDB.updateImg(jsonObj.getJSONArray(JK.JK_VisitorImageList));

                    gateDB.updateGate(jsonAry);

                    UserDB userDB = new UserDB(context);
                    userDB.updateItem(jsonObj.getJSONArray(JK.JK_ListOfUser));

                    List<GateDB.GateItem> listGateItem;
                    int nIndex;
                    if (jsonObj.getBoolean(JK.JK_LoadEnd)) { //HostData is end
                        // This check looks at the row with the highest header ID, and a stop point
                        // is added only if that row is not already one.
                        String selectQuery = "SELECT  * FROM " + gateDB.getTableName() + " WHERE DeleteTime=0 ";
                        selectQuery += " order by GateHdrID desc,dbid desc limit 1;";
                        listGateItem = gateDB.getGateList(selectQuery);
                        nIndex = listGateItem.size() - 1;
                        if (nIndex < 0 || listGateItem.get(nIndex)._nAccessType != 25) //Stop point not added yet
                            gateDB.addStopPoint(0);
                    }

                    if (null == me) {
                        return;
                    }

                    me._bListLoadEnd = jsonObj.getBoolean(JK.JK_LoadEnd);

                    RecyclerView recyclerView = (RecyclerView) me._recyclerView;
                    GateListAdapter gateListAdapter = (GateListAdapter) recyclerView.getAdapter();
                    GateDB.GateItem gateItem = gateListAdapter.getLastItem();
                    String selectQuery;
                    // Fills the adapter with the next 100 stored rows. If the adapter is empty
                    // these are the newest rows; otherwise they are rows below its last header ID.
                    // For example, if the last shown ID is 5000, the query takes IDs under 5000.
                    if (me._bCheckInOnly) {
                        if (gateItem==null) {
                            selectQuery = "SELECT  * FROM " + gateDB.getTableName() + " WHERE  OrgID=" + me._lOrgID + "  AND DeleteTime=0  AND IsFinish=0 order by GateHdrID desc limit 100;";
                        } else {
                            selectQuery = "SELECT  * FROM " + gateDB.getTableName() + " WHERE   OrgID=" + me._lOrgID + "  AND  DeleteTime=0  AND IsFinish=0 AND GateHdrID < " + gateItem._lGateHdrID + " order by GateHdrID desc limit 100;";
                        }
                    } else {
                        if (gateItem==null) {
                            selectQuery = "SELECT  * FROM " + gateDB.getTableName() + " WHERE  OrgID=" + me._lOrgID + "  AND DeleteTime=0   order by GateHdrID desc limit 100;";
                        } else {
                            selectQuery = "SELECT  * FROM "+ gateDB.getTableName() + " WHERE   OrgID=" + me._lOrgID + "  AND  DeleteTime=0   AND GateHdrID < " + gateItem._lGateHdrID + " order by GateHdrID desc limit 100;";
                        }
                    }

                    listGateItem = gateDB.getGateList(selectQuery);

                    gateListAdapter.addLoadItem(listGateItem);

                    me._bSvrLoading = false;
                }
            } else if(szFunc.equals("GateCheckIn")) {
                // For a check-in, an error response only removes its queued send by reference ID.
                // Success stores the first returned gate row and, if it belongs to this
                // organisation, removes it from the list or updates it in place.
                GateDB gateDB = new GateDB(context, 1);
                if(null!=errorRespone){
                    gateDB.deleteSendQueue(errorRespone._lSendRefID);
                } else {
                    gateDB.updateInvitor(jsonObj.getJSONArray(JK.JK_GateInvitorList));
                    gateDB.updateImg(jsonObj.getJSONArray(JK.JK_VisitorImageList));

                    GateDB.GateItem gateItem = gateDB.updateGate(jsonObj.getJSONArray(JK.JK_ListOfGate).getJSONObject(0), true);
                    if(null!=me && me._lOrgID==gateItem._lOrgID){
                        RecyclerView recyclerView = (RecyclerView) me._recyclerView;
                        GateListAdapter gateListAdapter = (GateListAdapter) recyclerView.getAdapter();
                        if(me._bCheckInOnly)
                            gateListAdapter.removeItem(gateItem._lGateHdrID);
                        else
                            gateListAdapter.updateItem(gateItem,true);
                    }
                }


            }
        } catch (JSONException e) {
            // Any missing key or malformed JSON ends handling here: it is logged, and the
            // exception text is shown in a toast.
            Comm.AppendLog(context, "DoHttpURLConnectionResponseListener", e);
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }

    }

}
