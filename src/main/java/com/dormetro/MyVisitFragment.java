/*
 * Shows the user's own visit records in a paged RecyclerView, reading them from a local GateDB
 * table (type 2) and topping that table up from the server. onCreateView calls clrTableItem and
 * then getList, which shows the newest 100 rows and may ask the server for more. Scrolling to the
 * end runs loadNextDataFromApi, which pages older local rows and requests more from the server
 * when few remain. The static response listener stores the server rows and marks the end with an
 * access-type-25 stop row. It also appends the newly stored rows to the adapter, while
 * _bSvrLoading and _bListLoadEnd keep requests from overlapping or running past the end.
 */
package com.dormetro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.SharedPrefManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVisitFragment extends Fragment {
	/**
	 * Drives paging from scroll events; its _bStop is set back to false after the first list build
	 * and after each page is appended.
	 */
	private EndlessRecyclerViewScrollListener scrollListener;
	/**
	 * Becomes true once the server reports JK_LoadEnd, and loadNextDataFromApi then returns at
	 * once.
	 */
	private boolean _bListLoadEnd;
	/**
	 * Set by a successfully dispatched GetGateListQuery and cleared by the response listener;
	 * while true, scrolling pages only local rows and starts no new request.
	 */
	private boolean _bSvrLoading;

    private RecyclerView _recyclerView;
    private View _view;
    /**
     * Factory method to create a new instance of this fragment.
     * The parameters are not used.
     *
     * @return A new instance of fragment MyVisitFragment.
     */
	public static MyVisitFragment newInstance(String param1, String param2) {
		MyVisitFragment fragment = new MyVisitFragment();
        // getArguments will be non-null, but it holds no keys.
        Bundle args = new Bundle();
        fragment.setArguments(args);
		return fragment;
	}
	
	public MyVisitFragment() {
		// Required empty public constructor
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		getActivity().setTitle(getResources().getString(R.string.drawermenu_my_visitor));
		// Starts with no request in flight, so the first page may reach the server.
		_bSvrLoading = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_my_visit, container, false);
		_view = view;
        _recyclerView= (RecyclerView) _view.findViewById(R.id.list);

        // Also false when findViewById returns null, which skips all list setup.
        if (_recyclerView  instanceof RecyclerView) {
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            _recyclerView.setLayoutManager(linearLayoutManager);
            scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager,true) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // Triggered only when new data needs to be appended to the list
                    loadNextDataFromApi(totalItemsCount);
                }
                @Override
                public void onScroll(RecyclerView view) {
                }
            };
            // Adds the scroll listener to RecyclerView
            _recyclerView.addOnScrollListener(scrollListener);
            // Flags are reset and clrTableItem runs before getList builds the adapter; _bStop is
            // cleared only after the first page is shown.
            _bListLoadEnd = false;
            GateDB db = new GateDB(getActivity(), 2);
            db.clrTableItem();
            getList();
            scrollListener._bStop = false;
        }
        return view;
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
    }

	@Override
	public void onDetach() {
		super.onDetach();
    }

    /**
     * The work is posted on the RecyclerView with a 100 ms delay, so it runs on the UI thread
     * after the current scroll callback.
     */
    public void loadNextDataFromApi(final int totalViewCount) {
        if( _bListLoadEnd ){
            return;
        }
        _recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                GateListAdapter  gateListAdapter = (GateListAdapter)_recyclerView.getAdapter();
                GateDB.GateItem  gateItem = gateListAdapter.getLastItem();
                // With no last item, or a GateHdrID of 0, there is no lower bound to page from,
                // and _bStop is left unchanged.
                if( gateItem == null || gateItem._lGateHdrID == 0 ){
                    return;
                }
                GateDB db = new GateDB(getActivity(), 2);
                int nCount = 0;
                String selectQuery;
                selectQuery = "SELECT  COUNT(*) FROM TblGateVisitorList WHERE  DeleteTime=0  AND GateHdrID < "
                        + gateItem._lGateHdrID + " order by GateHdrID desc ;";
                nCount = db.getQueryInt(selectQuery);
                // Loads 100 rows, unless fewer than 200 older rows remain, in which case it loads
                // all of them. For example, 150 older rows load all 150, and 250 load 100.
                int nPageLoad = 100;
                if( nCount < 200 ){
                    nPageLoad = nCount;
                }
                selectQuery = "SELECT  * FROM TblGateVisitorList WHERE  DeleteTime=0  AND GateHdrID < "
                        + gateItem._lGateHdrID + " order by GateHdrID desc limit " + nPageLoad + ";";
                List<GateDB.GateItem> listGateItem = db.getGateList(selectQuery);
                // Asks the server for rows older than the current last item only when no request
                // is in flight and fewer than 100 older rows remain locally. The request is
                // skipped when the oldest row just read is the type-25 stop row.
                if( !_bSvrLoading ){
                    if( nCount < 100 ){
                        if( listGateItem.size() > 0 ){
                            // access type 25 marks the end-of-list stop point
                            if( listGateItem.get(listGateItem.size()-1)._nAccessType != 25 ){
                                GetGateListQuery(gateItem._lGateHdrID);
                            }
                        }else{
                            GetGateListQuery(gateItem._lGateHdrID);
                        }
                    }
                }
                // Local rows are appended even while a request is pending; the response later
                // appends rows below whatever is then the last item.
                if( listGateItem.size() > 0 ){
                    gateListAdapter.addLoadItem(listGateItem);
                }
                scrollListener._bStop = false;
            }
        }, 100);
    }

	public void DoItemSelected_Gate(GateDB.GateItem item,int nClickType) {
		// Only click type 0 is handled: it opens the record read-only in GateEnterInfoActivity
		// with request code 29 and GateDBType 2, matching the table used here.
		if( nClickType == 0 ){
			Intent intent = new Intent(getActivity(), GateEnterInfoActivity.class);
            intent.putExtra("OrgID", item._lOrgID);
            intent.putExtra("GateHdrID", item._lGateHdrID);
            intent.putExtra("CheckInVerOut", 3);
            intent.putExtra("NeedExit", false);
            intent.putExtra("ReadOnly", true);
			intent.putExtra("GateDBType", 2);
			startActivityForResult(intent, 29);
		}
	}
	
	/**
	 * Replaces the adapter with the newest 100 rows. An empty table triggers an unbounded server
	 * request. With 1 to 99 rows, and the last row not the stop row, it requests rows older than
	 * that last row. With a full 100, it leaves further loading to scrolling.
	 */
	private boolean getList() {
		_view.getContext();
		RecyclerView recyclerView = _recyclerView;
		GateDB db = new GateDB(getActivity(), 2);
        String selectQuery;
        selectQuery = "SELECT  * FROM TblGateVisitorList WHERE  DeleteTime=0  order by GateHdrID desc limit 100;";
		List<GateDB.GateItem> listGateItem = db.getGateList(selectQuery);
		recyclerView.setAdapter(new GateListAdapter(null, this, listGateItem, 0L, true));
        if( listGateItem.size() == 0 ){
            GetGateListQuery(Long.valueOf(0));
        }else
        if( listGateItem.size() < 100 ){
            if( listGateItem.get(listGateItem.size()-1)._nAccessType != 25 ) {
                GetGateListQuery(listGateItem.get(listGateItem.size() - 1)._lGateHdrID);
            }
        }
        return true;
	}

	private void GetGateListQuery(Long lDtlID){
        // The filter always selects the current user as visitor. A positive lDtlID adds an upper
        // bound, so an id of 5 and lDtlID 1200 give "gatehdrVisitorId=5 AND gatehdrid<1200", while
        // 0 gives no bound.
        String szQuery = "gatehdrVisitorId=" + Comm.getMyID(getActivity());
        if( lDtlID > 0 ){
            szQuery += " AND gatehdrid<" + lDtlID;
        }
        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            postDataParams.put(JK.JK_AppVersion, 74);
            postDataParams.put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(getActivity()));
            postDataParams.put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(getActivity()));
            // The server is asked for up to 200 rows per call, twice the local page size.
            postDataParams.put(JK.JK_ItemPerPage, 200);
            postDataParams.put(JK.JK_Query, szQuery);
		} catch (JSONException e) {
			Log.d("------", e.toString());
			e.printStackTrace();
			return;
		}
        String szLastConnURL = "Gate/GetGateListQuery";
        // The response listener handles only responses carrying this name.
        String szLastConnName = "GetGateListQuery_MyVisitFragment";
        clsApp gApp = (clsApp) getActivity().getApplication();
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp,szLastConnName,false,szLastConnURL,postDataParams);
        // If the request cannot be started, the error is shown and _bSvrLoading stays false, so a
        // later scroll may try again.
        if( !((clsApp) getActivity().getApplication())._httpURLCtrl.run(httpURLItem) ){
            Toast.makeText(getActivity(), ((clsApp) getActivity().getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return;
        }
        _bSvrLoading = true;
	}

	/**
	 * Static, so it can run after the fragment is gone; me may be null, in which case rows are
	 * still stored but nothing is shown.
	 */
	public static void DoHttpURLConnectionResponseListener(HttpURLCtrl.HttpURLItem httpURLItem,
                                                           Context context, clsApp gApp,MyVisitFragment me,
                                                           StringBuffer objResponse) {
        String szFunc = httpURLItem._szFunc;

        String szRespone = objResponse.toString();
        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(context,szRespone);
        // When DoError returns an error object, the method returns with both flags unchanged.
        if( er != null ){
            return;
        }
        JSONObject jsonObj = null;
        JSONArray jsonAry = null;
        if( er == null ){
            try {
                if( szRespone.startsWith("[") ){
                    jsonAry = new JSONArray(szRespone);
                }else{
                    jsonObj = new JSONObject(szRespone);
                }
            }catch(JSONException e){
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                Log.e("------JSONException", e.toString());
                return;
            }
        }
        try{
            // Server rows are stored before any UI update, so the adapter is refilled by querying
            // the local table rather than from the JSON itself.
            if( szFunc.equals("GetGateListQuery_MyVisitFragment")) {
                jsonAry = jsonObj.getJSONArray(JK.JK_GateList);
                GateDB gatedb = new GateDB(context, 2);
                if( jsonAry.length() > 0 ) {
                    gatedb.updateInvitor(jsonObj.getJSONArray(JK.JK_GateInvitorList));
                    gatedb.updateImg(jsonObj.getJSONArray(JK.JK_VisitorImageList));
                    gatedb.updateGate(jsonAry);
                    UserDB userDB = new UserDB(context);
                    userDB.updateItem(jsonObj.getJSONArray(JK.JK_ListOfUser));
                    // At the end of the list, a stop row is added unless the first row in
                    // GateHdrID, dbid descending order already has access type 25.
                    if( jsonObj.getBoolean(JK.JK_LoadEnd) ) {
                        String selectQuery;
                        selectQuery = "SELECT  * FROM TblGateVisitorList WHERE DeleteTime=0 ";
                        selectQuery += " order by GateHdrID desc,dbid desc limit 1;";
                        List<GateDB.GateItem> listGateItem = gatedb.getGateList(selectQuery);
                        if( listGateItem.get(listGateItem.size()-1)._nAccessType != 25 ){
                            gatedb.addStopPoint(0L);
                        }
                    }
                    if( me == null ){
                        return;
                    }
                }else{
                    // On an empty page, the stop row and end flags are set only when the fragment
                    // is present and the server reports the end; the adapter is never touched
                    // here. The nIndex < 0 check covers an empty table.
                    if( me != null && jsonObj.getBoolean(JK.JK_LoadEnd) ) {
                        String selectQuery;
                        selectQuery = "SELECT  * FROM TblGateVisitorList WHERE DeleteTime=0 ";
                        selectQuery += " order by GateHdrID desc,dbid desc limit 1;";
                        List<GateDB.GateItem> listGateItem = gatedb.getGateList(selectQuery);
                        int nIndex = listGateItem.size()-1;
                        if( nIndex < 0 || listGateItem.get(nIndex)._nAccessType != 25 ){
                            gatedb.addStopPoint(0L);
                        }
                        me._bListLoadEnd = true;
                        me._bSvrLoading = false;
                    }
                    return;
                }
                // Copies the server's end flag, which stops future loadNextDataFromApi calls once
                // true.
                me._bListLoadEnd = jsonObj.getBoolean(JK.JK_LoadEnd);
                RecyclerView  recyclerView = me._recyclerView;
                GateListAdapter adapter = (GateListAdapter)recyclerView.getAdapter();
                GateDB.GateItem gItem = adapter.getLastItem();
                List<GateDB.GateItem> listGateItem;
                String selectQuery;
                // Appends up to 100 stored rows older than the adapter's last item, or the newest
                // 100 when the adapter is empty.
                if( gItem != null ){
                    selectQuery = "SELECT  * FROM TblGateVisitorList WHERE DeleteTime=0  AND GateHdrID < " + gItem._lGateHdrID
                            + " order by GateHdrID desc limit " + 100 + ";";
                    listGateItem = gatedb.getGateList(selectQuery);
                }else {
                    selectQuery = "SELECT  * FROM TblGateVisitorList WHERE  DeleteTime=0  order by GateHdrID desc limit 100;";
                    listGateItem = gatedb.getGateList(selectQuery);
                }
                adapter.addLoadItem(listGateItem);
                me._bSvrLoading = false;
            }
        }catch(JSONException e){
            // A malformed response is reported with a toast and log entry, and both flags keep
            // their current values.
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }

}
