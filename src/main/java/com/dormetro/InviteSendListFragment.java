/*
 * Shows one organization's list of either the invites the current user has sent or the gate visit
 * records, in a RecyclerView that pages backwards through local database tables and tops up from
 * the server. getList fills the first 100 rows from the local table and asks the server for older
 * rows when the local set runs short; loadNextDataFromApi does the same as the user scrolls.
 * Server replies reach the static DoHttpURLConnectionResponseListener, which writes them to the
 * local tables, adds stop points and appends new rows to this fragment's adapter when an instance
 * is passed. _nNavView picks the live list and adapter, while _bSvrLoading and _bListLoadEnd,
 * shared between the loaders and the response handler, limit server fetches and stop paging at the
 * end.
 */
package com.dormetro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.SharedPrefManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class InviteSendListFragment extends Fragment {

    /**
     * Root view from onCreateView; onCreateOptionsMenu and getList read it, so both rely on the
     * view already existing.
     */
    private View _view;
    /**
     * Host activity, cast in onAttach and cleared in onDetach; getList hands it to each new
     * InviteSendListAdapter.
     */
    private OnListFragmentInteractionListener mListener;
    /**
     * Attached in onCreateView; loadNextDataFromApi clears its _bStop flag after each delayed
     * load.
     */
    private EndlessRecyclerViewScrollListener scrollListener;
    private RecyclerView _recyclerView;
    /**
     * True from the moment LoadInviteItemFromSvr or GetGateListQuery hands a request to the app's
     * HttpURLCtrl until the response handler clears it; while set, loadNextDataFromApi still reads
     * local rows but starts no further server fetch.
     */
    private boolean _bSvrLoading;
    /**
     * Set from the server's load-end flag in the response handler and reset whenever a list is
     * rebuilt; once true, loadNextDataFromApi returns at once.
     */
    private boolean _bListLoadEnd;
    /**
     * Public so the static response handler can compare it with the org ID carried back on a
     * request and ignore replies for another org.
     */
    public long _lOrgID;
    /**
     * Picks the live list; the adapter in _recyclerView is cast to InviteSendListAdapter or
     * GateListAdapter by this value everywhere, so it must change together with a new adapter, as
     * the tab listener does through getList.
     */
    private int _nNavView;
    /**
     * The user's own group record for this org, read in onCreate; onCreateOptionsMenu calls
     * CanSendInvite, IsAdmin and IsOfficer on it to hide items.
     */
    private OrgGpListAdapter.OrgGpListItem _orggpItem;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public InviteSendListFragment() {
    }

    /**
     * Puts lOrgID in the arguments under "OrgID", the key onCreate reads back, so the ID survives
     * the framework recreating the fragment.
     */
    public static InviteSendListFragment newInstance(long lOrgID, int columnCount) {
        InviteSendListFragment fragment = new InviteSendListFragment();
        Bundle args = new Bundle();
        args.putLong("OrgID", lOrgID);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            _lOrgID = getArguments().getLong("OrgID");
        }
        // Starts with no server request outstanding and the sent-invite list as the first view.
        _bSvrLoading = false;
        _nNavView = 1;   //1=send invite, 2=visit
        OrgListDB orgDB = new OrgListDB(getActivity());
        orgDB.getOrgByOrgID(_lOrgID);
        // Sets the activity title to the org's _szName; getActivity() is used here, so the
        // fragment is already attached.
        getActivity().setTitle(orgDB.getOrgByOrgID(_lOrgID)._szName);

        OrgGpListDB orggpDB = new OrgGpListDB(getActivity());
        _orggpItem = orggpDB.getMyGrpItem(_lOrgID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invitesend_list, container, false);
        _view = view;

        _recyclerView = ((RecyclerView) _view.findViewById(R.id.list));
        final RecyclerView recyclerView = _recyclerView;
        if (recyclerView instanceof RecyclerView) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);

            // The subclass routes load-more events to loadNextDataFromApi and leaves onScroll
            // empty.
            scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, true) {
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
            recyclerView.addOnScrollListener(scrollListener);
            // Reset before getList so the fresh list may page again; getList itself may already
            // start a server fetch for older rows.
            _bListLoadEnd = false;
            getList();
            scrollListener._bStop = false;
        }
        // The bottom bar switches between the two lists and opens the add-invite screen; see
        // mOnNavigationItemSelectedListener.
        BottomNavigationView navigation = _view.findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        return view;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Drops any items already in the menu so only this fragment's send_invite menu shows.
        menu.clear();
        inflater.inflate(R.menu.send_invite, menu);
        // Members who may not send invites lose the add-invite tab in the bottom bar, both hidden
        // and disabled.
        if (!_orggpItem.CanSendInvite()) {
            BottomNavigationView navigation = _view.findViewById(R.id.navigation);
            Menu nav_Menu = navigation.getMenu();
            nav_Menu.findItem(R.id.nav_add_invite).setVisible(false);
            nav_Menu.findItem(R.id.nav_add_invite).setEnabled(false);
        }
        // Member list and add-user entries show only for admins or officers; the info entry always
        // stays.
        if ((!_orggpItem.IsAdmin())&&(!_orggpItem.IsOfficer())) {
            menu.findItem(R.id.org_grp_member).setVisible(false);
            menu.findItem(R.id.org_grp_add_user).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.org_grp_info:
                // Request code 14 matches the case in DoActivityResult that leaves this screen
                // when the org was deleted.
                Intent in = new Intent(getActivity(), OrgInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("OrgID", _lOrgID);
                in.putExtras(bundle);
                startActivityForResult(in, 14);
                return true;
            case R.id.org_grp_member: {
                // Opened with startActivity, so no result comes back here.
                Intent intent = new Intent(getActivity(), OrgGrpListActivity.class);
                intent.putExtra("OrgID", _lOrgID);
                startActivity(intent);
            }
            return true;
            case R.id.org_grp_add_user: {
                // Request code 10 has no case in DoActivityResult, so the result of this picker is
                // not acted on here.
                Intent intent = new Intent(getActivity(), ContactSelectActivity.class);
                intent.putExtra("EditMode", 3);
                intent.putExtra("ChatAccType", 0);
                intent.putExtra("IsOrg", true);
                intent.putExtra("OrgID", _lOrgID);
                startActivityForResult(intent, 10);
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    // Append more data into the adapter
    public void loadNextDataFromApi(int totalItemsCount) {
        // Load-more work for both lists. Returns at once after the server has reported the end;
        // otherwise runs 100 ms later on the RecyclerView's thread, reads the next page below the
        // adapter's last row from the local table, decides whether the server must be asked for
        // older rows, and appends what it found.
        if (_bListLoadEnd) return;
        _recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                final RecyclerView recyclerView = _recyclerView;
                if (_nNavView==1) {//send invite list
                    InviteSendListAdapter invSendAdp = (InviteSendListAdapter) recyclerView.getAdapter();
                    InviteListDB.InviteItem invItem = invSendAdp.getLastItem();
                    // An empty adapter, or a last row whose _nDateType is 25, ends loading for
                    // this scroll without touching the table or server.
                    if (invItem == null || invItem._nDateType == 25) {
                        scrollListener._bStop = false;
                        return;
                    } else {
                        InviteListDB invDB = new InviteListDB(getActivity());
                        // Counts local non-deleted invites from this user in this org with a lower
                        // InvDtlID than the last shown row; count(*) yields one row, so the limit
                        // does not change the result.
                        String selectQuery = "SELECT  count(*) FROM TblInvite " +
                                "WHERE  InvitorID=" + Comm.getMyID(getActivity()) +
                                " AND InvDtlID < " + invItem._lDtlID +
                                " AND OrgID = " + _lOrgID +
                                " AND DeleteTime=0" +
                                " order by InvDtlID desc limit 100; ";
                        int nCount = invDB.getQueryInt(selectQuery);
                        // Page size is the full count when fewer than 200 rows remain, else 100.
                        // E.g. 150 remaining gives 150, 250 gives 100, 0 gives 0.
                        int nPageLoad = nCount<200 ? nCount : 100;

                        selectQuery = "SELECT  * FROM TblInvite " +
                                "WHERE  InvitorID=" + Comm.getMyID(getActivity()) +
                                " AND InvDtlID < " + invItem._lDtlID +
                                " AND OrgID = " + _lOrgID +
                                " AND DeleteTime=0" +
                                " order by InvDtlID desc limit "+nPageLoad+"; ";
                        List<InviteListDB.InviteItem> listInviteItem = invDB.getInviteList(selectQuery);

                        // A server fetch is considered only when none is in flight and the page is
                        // either larger than 100 (101 to 199 local rows left) or empty; with 250
                        // left, nPageLoad is 100 and local rows suffice.
                        if (!_bSvrLoading&&
                                (nPageLoad>100||nPageLoad==0)) {
                            if (listInviteItem.size() > 0) {
                                int nIndex = listInviteItem.size() - 1;
                                // The server is asked, with the old last row's InvDtlID, unless
                                // the newly read page already ends in a row with _nDateType 25.
                                if (listInviteItem.get(nIndex)._nDateType != 25) {
                                    LoadInviteItemFromSvr(invItem._lDtlID);
                                }
                            } else {
                                // An empty local page always asks the server, as long as no fetch
                                // is in flight.
                                LoadInviteItemFromSvr(invItem._lDtlID);
                            }
                        }
                        // Local rows are appended even while a server fetch starts; the response
                        // handler later queries below whatever is then the adapter's last item.
                        if (listInviteItem.size() > 0) {
                            invSendAdp.addLoadItem(listInviteItem);
                        }
                    }
                }
                else if (_nNavView==2) {//visit
                    // Same paging for visit records, keyed on GateHdrID.
                    GateListAdapter gateAdp = (GateListAdapter) recyclerView.getAdapter();
                    GateDB.GateItem gateItem = gateAdp.getLastItem();
                    // Returns without loading when the adapter has no rows or its last row has
                    // GateHdrID 0.
                    if (gateItem == null) return;
                    if (gateItem._lGateHdrID ==0) return;  //empty item
                    GateDB gateDB = new GateDB(getActivity(),3);
                    String selectQuery = "SELECT  COUNT(*) FROM TblGateInvitorList " +
                            "WHERE OrgID=" + _lOrgID +
                            "  AND DeleteTime=0 " +
                            " AND GateHdrID < " + gateItem._lGateHdrID +
                            " order by GateHdrID desc limit 100;";
                    int nCount = gateDB.getQueryInt(selectQuery);
                    // Same page sizing as the invite branch: e.g. 120 older rows gives a page of
                    // 120 and allows a server check, 300 gives 100.
                    int nPageLoad = nCount<200 ? nCount : 100;

                    selectQuery = "SELECT  * FROM TblGateInvitorList " +
                    "WHERE OrgID=" + _lOrgID +
                            "  AND DeleteTime=0 " +
                            " AND GateHdrID < " + gateItem._lGateHdrID +
                            " order by GateHdrID desc limit "+nPageLoad+";";
                    List<GateDB.GateItem> listGateItem = gateDB.getGateList(selectQuery);
                    if (!_bSvrLoading&&
                            (nPageLoad>100||nPageLoad==0)) {
                        //need load data from svr if currently to the list end
                        if (listGateItem.size() > 0) {
                            int nIndex = listGateItem.size() - 1;
                            // Here the marker checked on the last fetched row is _nAccessType 25.
                            if (listGateItem.get(nIndex)._nAccessType != 25) {
                                GetGateListQuery(gateItem._lGateHdrID);
                            }
                        } else {
                            GetGateListQuery(gateItem._lGateHdrID);
                        }
                    }
                    if (listGateItem.size()>0) {
                        // The rows are appended at the bottom, so the shown rows stay in place.
                        gateAdp.addLoadItem(listGateItem);
                    }

                }
                // Reached after either branch completes without an early return.
                scrollListener._bStop = false;
            }
        }, 100);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context makes attach fail with a
        // RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Reloads one invite by detail ID from the local table and hands it to the adapter; does
     * nothing while the visit list is shown, since the adapter would then be a GateListAdapter.
     */
    public void refreshItem(long lInvDtlID) {
        if (_nNavView == 1) {
            InviteListDB InvDB = new InviteListDB(getActivity());
            InviteListDB.InviteItem invItem = InvDB.getInviteFromDtlID(lInvDtlID);
            InviteSendListAdapter invSendListAdapter = (InviteSendListAdapter)_recyclerView.getAdapter();
            invSendListAdapter.refreshItem(invItem);
        }
    }
    /**
     * Click type 0 opens invite detail with request code 25, which DoActivityResult uses to drop a
     * deleted invite from the list; type 1 shares a text summary.
     */
    public void DoItemSelected(InviteListDB.InviteItem item, int nClickType) {
        if (nClickType == 0) {  //0 view detail
            clsApp gApp = (clsApp) getActivity().getApplication();
            Intent in = new Intent(getActivity().getApplicationContext(), InviteSendDetailActivity.class);
            in.putExtra("InvDtlID", item._lDtlID);
            startActivityForResult(in, 25);
        }
        else if (nClickType == 1) {  //1 share
            // The text holds the access code from Comm.getInviteQRCode1 and the visit window from
            // _lTargetStartTime to _lTargetEndTime, formatted by Comm.TimeStampToLString.
            String szMsg = "Access code: " + Comm.getInviteQRCode1(item._QRCode1)
                    + ", Visit time period between: " + Comm.TimeStampToLString(getActivity(), item._lTargetStartTime)
                    + " to " + Comm.TimeStampToLString(getActivity(), item._lTargetEndTime) +
                    ", download from https://download.example/mb.html for easy access.";

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, szMsg);
            sendIntent.setType("text/plain");
            // Sent through the system share chooser titled with the app name, as plain text.
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.app_name)));

        }
    }
    /**
     * Opens one visit record read-only with GateDB type 3, the same type this fragment reads the
     * visit list with; request code 29 has no case in DoActivityResult.
     */
    public void DoItemSelected_Gate(GateDB.GateItem item, int nClickType) {
        if (nClickType == 0) {//view detail
            Intent intent = new Intent(getActivity(), GateEnterInfoActivity.class);
            intent.putExtra("OrgID", item._lOrgID);
            intent.putExtra("GateHdrID", item._lGateHdrID);
            intent.putExtra("CheckInVerOut", 3);
            intent.putExtra("NeedExit", false);
            intent.putExtra("ReadOnly", true);
            intent.putExtra("GateDBType", 3);
            startActivityForResult(intent, 29);
        }
    }
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.nav_invite:
                    // Each tab sets _nNavView first, then rebuilds the list, so getList builds the
                    // matching adapter and queries.
                    _nNavView = 1;
                    _bListLoadEnd = false;
                    getList();
                    return true;
                case R.id.nav_visit: {
                    _nNavView = 2;
                    _bListLoadEnd = false;
                    getList();
                }
                return true;
                case R.id.nav_add_invite: {
                    Intent in = new Intent(getActivity(), InviteSendUserActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("OrgID", _lOrgID);
                    in.putExtras(bundle);
                    startActivityForResult(in, 21);
                }
                // Returning false leaves the current tab selected, since this entry opens a screen
                // rather than switching lists; its result returns under request code 21.
                return false;
            }
            return false;
        }
    };
    /**
     * Builds a fresh adapter from the newest 100 local rows of the list chosen by _nNavView, then
     * asks the server for older rows when local data runs short. Always returns true.
     */
    private boolean getList() {
        Context context = _view.getContext();
        final RecyclerView recyclerView = _recyclerView;
        scrollListener._bStop = false;
        if (_nNavView == 1) {//invite list
            InviteListDB invDB = new InviteListDB(getActivity());
            String selectQuery = "SELECT  * FROM TblInvite "+
                    "WHERE  OrgID="+_lOrgID+
                    " AND DeleteTime=0"+
                    " AND InvitorID="+Comm.getMyID(getActivity())+
                    "  Order by InvDtlID desc LIMIT 100;";
            final List<InviteListDB.InviteItem> invList = invDB.getInviteList(selectQuery);
            recyclerView.setAdapter(new InviteSendListAdapter(getActivity(), invList, mListener, 0L));
            // No local rows: ask the server, passing 0 as the detail ID.
            if (invList.size()==0) {
                LoadInviteItemFromSvr(0L);
            }
            else if (invList.size()<100) {
                int nIndex = invList.size() - 1;
                if (invList.get(nIndex)._nDateType != 25) {
                    LoadInviteItemFromSvr(invList.get(nIndex)._lDtlID);
                }
            }

        }
        else {//visit list
            GateDB gateDB = new GateDB(getActivity(),3);
            // Locally the visit list is filtered only by org and DeleteTime; the server query in
            // GetGateListQuery also filters by invitor.
            String selectQuery = "SELECT  * FROM TblGateInvitorList " +
                    "WHERE OrgID=" + _lOrgID +
                    "  AND DeleteTime=0 " +
                    " order by GateHdrID desc limit 100;";
            final List<GateDB.GateItem> gateList = gateDB.getGateList(selectQuery);
            recyclerView.setAdapter(new GateListAdapter(null, this, gateList, _lOrgID, true));
            if (gateList.size() == 0) {
                // 0 means GetGateListQuery adds no upper GateHdrID bound, so the newest records
                // are requested.
                GetGateListQuery(0L);
            } else if (gateList.size() < 100) {
                int nIndex = gateList.size() - 1;
                if (gateList.get(nIndex)._nAccessType != 25) {
                    GetGateListQuery(gateList.get(nIndex)._lGateHdrID);
                }
            }
        }
        return true;
    }
    /**
     * Posts a request for this user's sent invites in the org to Organization/GetInviteList, with
     * visitor and time filters sent as 0; the reply is routed by the name
     * "InviteList_InviteSendListFragment" to the response handler.
     */
    private void LoadInviteItemFromSvr(Long lDtlID) {
        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            postDataParams.put(JK.JK_AppVersion, 74);
            postDataParams.put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(getActivity()));
            postDataParams.put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(getActivity()));
            postDataParams.put(JK.JK_InvDtlID, lDtlID);
            postDataParams.put(JK.JK_InvitorUser, Comm.getMyID(getActivity()));
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_VisitorUser, 0);
            postDataParams.put(JK.JK_TimeFrom, 0);
            postDataParams.put(JK.JK_TimeTo, 0);
        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }
        String szLastConnURL = "Organization/GetInviteList";
        String szLastConnName ="InviteList_InviteSendListFragment";
        clsApp gApp = (clsApp) getActivity().getApplication();
        HttpURLCtrl.HttpURLItem httpURLItem =
                new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL,  postDataParams);
        // The org ID rides on the request and comes back as _lPassingID, so the handler files rows
        // under the org that asked even if the fragment has moved on.
        httpURLItem.setpassingID(_lOrgID);
        // A false return from run shows the controller's _szErr as a long toast.
        if (!((clsApp) getActivity().getApplication())._httpURLCtrl.run
                (httpURLItem)) {
            Toast.makeText(getActivity(), ((clsApp) getActivity().getApplication())._httpURLCtrl._szErr,
                    Toast.LENGTH_LONG).show();
        } else {
            _bSvrLoading = true;
        }
    }
    /**
     * Asks Gate/GetGateListQuery for up to 200 visit records invited by this user in this org; the
     * parameter holds a GateHdrID that bounds the page.
     */
    private void GetGateListQuery(Long lDtlID) {
        String szQuery = "gateInvitorUserId="+ Comm.getMyID(getActivity())
                +" AND orgmainid="+_lOrgID;
        // Only a positive ID adds the upper bound; e.g. 5000 appends " AND gatehdrid<5000", while
        // 0 leaves the query open.
        if (lDtlID > 0) {
            szQuery = szQuery+" AND gatehdrid<"+lDtlID;
        }
        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            postDataParams.put(JK.JK_AppVersion, 74);
            postDataParams.put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(getActivity()));
            postDataParams.put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(getActivity()));
            postDataParams.put(JK.JK_ItemPerPage, 200);
            postDataParams.put(JK.JK_Query, szQuery);
        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }
        String szLastConnURL = "Gate/GetGateListQuery";
        String szLastConnName ="GetGateListQuery_InviteSendListFragment";
        clsApp gApp = (clsApp) getActivity().getApplication();
        HttpURLCtrl.HttpURLItem httpURLItem =
                new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL,  postDataParams);
        httpURLItem.setpassingID(_lOrgID);
        if (!((clsApp) getActivity().getApplication())._httpURLCtrl.run
                (httpURLItem)) {
            Toast.makeText(getActivity(), ((clsApp) getActivity().getApplication())._httpURLCtrl._szErr,
                    Toast.LENGTH_LONG).show();

        }
        _bSvrLoading = true;
    }
    /**
     * Static so it can run with me null; local tables are updated either way, while adapter
     * changes and flag resets happen only through me. Routes on httpURLItem._szFunc to the invite
     * page, gate page or SendInvite branch.
     */
    public static void DoHttpURLConnectionResponseListener(
            HttpURLCtrl.HttpURLItem httpURLItem,
            Context context, clsApp gApp, InviteSendListFragment me,
            StringBuffer objResponse) {
        String szFunc = httpURLItem._szFunc;
        StringBuffer response = objResponse;
        String szRespone = response.toString();
        HttpURLConnectionAync.ErrorRespone er;
        // DoError returns null for a normal reply; an error with _lSendRefID 0 is dropped here, so
        // only errors tied to a queued send go further.
        er = HttpURLConnectionAync.DoError(context, szRespone);
        if (er != null) {
            if (er._lSendRefID == 0) {
                if (me != null && !szFunc.equals("SendInvite")) me._bSvrLoading = false;
                return;
            }
        }

        JSONObject jsonObj = null;

        try {
            if (er==null) {
                // A reply starting with "[" is parsed as an array and not kept; only an object
                // reply sets jsonObj for the branches below.
                if (szRespone.startsWith("[")) {//Array = contact list
                    JSONArray jsonAry = new JSONArray(szRespone);
                }
                else {//json
                    jsonObj = new JSONObject(szRespone);
                }
            }
            if (szFunc.equals("InviteList_InviteSendListFragment")) {//get sent invite from svr
                JSONArray jsonAryInvite = jsonObj.getJSONArray(JK.JK_ListOfInvite);
                InviteListDB invDB = new InviteListDB(context);
                // A non-empty page stores its users before its invites.
                if (jsonAryInvite.length()>0) {
                    UserDB userDB = new UserDB(context);
                    userDB.updateItem(jsonObj.getJSONArray(JK.JK_ListOfUser));

                    invDB.updateItem(jsonAryInvite);

                    // When the server reports no more, the row with the highest InvDtlID (ties by
                    // dbid) is checked; a stop point is added for the org when no row exists or
                    // that row's _nDateType is not 25.
                    if (jsonObj.getBoolean(JK.JK_LoadEnd)) {
                        String selectQuery = "SELECT  * FROM TblInvite " +
                                "WHERE OrgID=" + httpURLItem._lPassingID +
                                " AND InvitorID=" + Comm.getMyID(context) +
                                " AND DeleteTime=0 ";
                        selectQuery = selectQuery +
                                " order by InvDtlID desc,dbid desc limit 1;";
                        List<InviteListDB.InviteItem> listInviteItem = invDB.getInviteList(selectQuery);
                        int nIndex = listInviteItem.size() - 1;
                        if (nIndex < 0) invDB.addStopPoint(httpURLItem._lPassingID);
                        else if (listInviteItem.get(nIndex)._nDateType != 25)
                            invDB.addStopPoint(httpURLItem._lPassingID);
                    }
                    if (me != null) {
                        me._bListLoadEnd = jsonObj.getBoolean(JK.JK_LoadEnd);
                        final RecyclerView recyclerView = me._recyclerView;
                        if (me._nNavView == 1) {//invite list
                            InviteSendListAdapter invSendAdp = (InviteSendListAdapter) recyclerView.getAdapter();
                            String selectQuery = "";
                            InviteListDB.InviteItem invItem = invSendAdp.getLastItem();
                            // An empty adapter takes rows for the org from the top; otherwise only
                            // rows older than its last item, up to 100 ordered by InvDtlID then
                            // dbid descending.
                            if (invItem == null) {
                                selectQuery = "SELECT  * FROM TblInvite " +
                                        "WHERE  OrgID=" + httpURLItem._lPassingID +
                                        " AND InvitorID=" + Comm.getMyID(me.getActivity()) + " ";
                            } else {
                                selectQuery = "SELECT  * FROM TblInvite " +
                                        "WHERE OrgID=" + httpURLItem._lPassingID +
                                        " AND InvDtlID < " + invItem._lDtlID +
                                        " AND InvitorID=" + Comm.getMyID(me.getActivity()) + " ";
                            }
                            selectQuery = selectQuery +
                                    " AND DeleteTime=0" +
                                    " order by InvDtlID desc,dbid desc limit 100;";
                            List<InviteListDB.InviteItem> listInviteItem = invDB.getInviteList(selectQuery);
                            if (listInviteItem.size() > 0) {
                                invSendAdp.addLoadItem(listInviteItem);
                            }

                        }
                        // Cleared even if the user switched to the visit tab meanwhile; the rows
                        // stay in the table and show when the invite list is rebuilt.
                        me._bSvrLoading = false;
                    }

                }
                else {//no data found
                    long lOrgID = httpURLItem._lPassingID;
                    if (me==null) return;
                    if (me._lOrgID!=lOrgID) return;//make sure user not change org

                    // Counts every stored invite for this org and user, deleted ones included,
                    // unlike the other queries here.
                    String selectQuery = "SELECT  count(*) FROM TblInvite " +
                            "WHERE OrgID=" + httpURLItem._lPassingID +
                            " AND InvitorID=" + Comm.getMyID(me.getActivity());
                    int nVal = invDB.getQueryInt(selectQuery);
                    if (nVal == 0) {  //add empty item to TblInvite
                        invDB.addStopPoint(httpURLItem._lPassingID);
                    }
                    else if (jsonObj.getBoolean(JK.JK_LoadEnd)) {
                        selectQuery = "SELECT  * FROM TblInvite " +
                                "WHERE OrgID=" + httpURLItem._lPassingID +
                                " AND InvitorID=" + Comm.getMyID(me.getActivity()) +
                                " AND DeleteTime=0 ";
                        selectQuery = selectQuery +
                                " order by InvDtlID desc,dbid desc limit 1;";
                        List<InviteListDB.InviteItem> listInviteItem = invDB.getInviteList(selectQuery);
                        int nIndex = listInviteItem.size() - 1;

                        if (nIndex < 0) invDB.addStopPoint(httpURLItem._lPassingID);
                        else if (listInviteItem.get(nIndex)._nDateType != 25)
                            invDB.addStopPoint(httpURLItem._lPassingID);

                        if (me != null) {
                            me._bListLoadEnd = true;
                            me._bSvrLoading = false;
                        }

                    }
                    me._bSvrLoading = false;
                }
            }
            else if (szFunc.equals("GetGateListQuery_InviteSendListFragment")) {

                // A non-empty gate page writes invitor, image, gate and user arrays before any
                // adapter work.
                JSONArray jsonAry = jsonObj.getJSONArray(JK.JK_GateList);

                final GateDB gatedb = new GateDB(context,3);

                if (jsonAry.length()>0) {
                    gatedb.updateInvitor(jsonObj.getJSONArray(JK.JK_GateInvitorList));
                    gatedb.updateImg(jsonObj.getJSONArray(JK.JK_VisitorImageList));
                    gatedb.updateGate(jsonAry);
                    UserDB userDB = new UserDB(context);
                    userDB.updateItem(jsonObj.getJSONArray(JK.JK_ListOfUser));

                    // Same load-end check as the invite branch, against TblGateInvitorList and
                    // _nAccessType.
                    if (jsonObj.getBoolean(JK.JK_LoadEnd)) {
                        String selectQuery = "SELECT  * FROM TblGateInvitorList " +
                                "WHERE OrgID=" + httpURLItem._lPassingID +
                                "  AND DeleteTime=0 ";
                        selectQuery = selectQuery +
                                " order by GateHdrID desc,dbid desc limit 1;";
                        List<GateDB.GateItem> listGateItem = gatedb.getGateList(selectQuery);
                        int nIndex = listGateItem.size() - 1;
                        if (nIndex < 0) gatedb.addStopPoint(httpURLItem._lPassingID);
                        else if (listGateItem.get(nIndex)._nAccessType != 25)
                            gatedb.addStopPoint(httpURLItem._lPassingID);
                    }

                    if (me !=null) {
                        me._bListLoadEnd = jsonObj.getBoolean(JK.JK_LoadEnd);
                        final RecyclerView recyclerView = me._recyclerView;
                        if (me._nNavView == 2) {//visit list
                            GateListAdapter gateAdp = (GateListAdapter) recyclerView.getAdapter();
                            String selectQuery;
                            GateDB.GateItem gateItem = gateAdp.getLastItem();

                            if (gateItem == null) {
                                selectQuery =   "SELECT  * FROM TblGateInvitorList " +
                                        "WHERE OrgID=" + httpURLItem._lPassingID +
                                        "  AND DeleteTime=0 "+
                                        " order by GateHdrID desc limit 100;";
                            }
                            else {
                                selectQuery =   "SELECT  * FROM TblGateInvitorList " +
                                        "WHERE OrgID=" + httpURLItem._lPassingID +
                                        "  AND DeleteTime=0 " +
                                        " AND GateHdrID < " + gateItem._lGateHdrID +
                                        " order by GateHdrID desc limit 100;";
                            }
                            List<GateDB.GateItem> listGateItem = gatedb.getGateList(selectQuery);
                            // Appended whatever the query returns, only while the visit list is
                            // shown; the loading flag is cleared in either view.
                            gateAdp.addLoadItem(listGateItem);
                        }
                        me._bSvrLoading = false;
                    }

                }
                else {//no gate found
                    // With no fragment instance, an empty gate page writes nothing.
                    if (me ==null) return;
                    if (jsonObj.getBoolean(JK.JK_LoadEnd)) {

                        String selectQuery = "SELECT  * FROM TblGateInvitorList " +
                                "WHERE OrgID=" + httpURLItem._lPassingID +
                                " AND DeleteTime=0";
                        selectQuery = selectQuery +
                                " order by GateHdrID desc,dbid desc limit 1;";
                        List<GateDB.GateItem> listGateItem = gatedb.getGateList(selectQuery);
                        int nIndex = listGateItem.size() - 1;
                        if (nIndex<0) gatedb.addStopPoint(httpURLItem._lPassingID);
                        else if (listGateItem.get(nIndex)._nAccessType != 25)
                            gatedb.addStopPoint(httpURLItem._lPassingID);

                        if (me !=null) {
                            me._bListLoadEnd = true;
                            me._bSvrLoading = false;
                        }

                    }
                    me._bSvrLoading = false;
                }
            }

            else if (szFunc.equals("SendInvite")) {
                // Tells addSendSuccess whether a fragment instance is present.
                boolean bIsOpen = me==null?false:true;

                InviteListDB invDB = new InviteListDB(context);
                // Any error reaching here carries a nonzero _lSendRefID, since zero returned
                // earlier; the queued send with that ID is removed.
                if (er!=null) {
                    invDB.deleteSendQueue(er._lSendRefID);
                    return;
                }

                JSONArray jsonAryInvite = jsonObj.getJSONArray(JK.JK_ListOfInvite);
                // The send reference comes from the first invite in the reply and is matched
                // against the adapter's pending rows.
                long lSendRefID = jsonAryInvite.getJSONObject(0).getLong(JK.JK_SendRefID);

                List<InviteListDB.InviteItem> invItemList =
                        invDB.addSendSuccess(context, jsonAryInvite, bIsOpen);

                if (bIsOpen) {
                    final RecyclerView recyclerView = me._recyclerView;
                    if (me._nNavView == 1) {//invite list
                        InviteSendListAdapter invSendListAdapter = (InviteSendListAdapter)recyclerView.getAdapter();
                        // Swaps the rows with that send reference for the saved invites, only
                        // while the invite list is shown.
                        invSendListAdapter.removeItemFromSendRefID(lSendRefID, invItemList);


                    }
                }
            }

        } catch (JSONException e) {
            // A JSON error in any branch shows its message as a toast and logs it; table writes
            // made before the error remain.
            Toast.makeText(context, e.toString(),
                    Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }
    /**
     * The host forwards results here; only RESULT_OK is handled, and data is read without a null
     * check, so OK results must carry extras. Handles request codes 14, 21 and 25 from this
     * fragment's own launches.
     */
    public void DoActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case 14: {
                Bundle extras = data.getExtras();
                boolean bDeleted = extras.getBoolean("IsDelete");
                if (bDeleted) {
                    // When OrgInfoActivity reports the org deleted, waits 300 ms, then backs out
                    // of the host activity.
                    Handler hSchTyping = new Handler();
                    hSchTyping.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            getActivity().onBackPressed();
                        }
                    }, 300);

                }
            }
            break;
            case 21://return sendrefid after send invite from server
            {
                // The add-invite screen returns the SendRefID; the matching invite is read from
                // the local table and pushed to the adapter when the invite list is shown.
                Long lSendRefID = data.getExtras().getLong("SendRefID");

                InviteListDB invDB = new InviteListDB(getActivity());
                InviteListDB.InviteItem invItem =
                        invDB.getInviteFromSendRefID(lSendRefID);

                if (_nNavView == 1) {//invite list
                    InviteSendListAdapter orgListAdapter = (InviteSendListAdapter) _recyclerView.getAdapter();
                    orgListAdapter.updateItem(invItem);
                }
            }
            break;
            case 25://InviteSendDetailActivity RESULT_OK
            {
                Bundle extras = data.getExtras();
                // Removes the invite by detail ID when the detail screen reports it deleted; other
                // OK results leave the list as it is.
                Long lInvDtlID = extras.getLong("InvDtlID");
                if (_nNavView == 1) {//invite view
                    InviteSendListAdapter orgListAdapter = (InviteSendListAdapter) _recyclerView.getAdapter();
                    boolean bIsDelete = extras.getBoolean("IsDelete");
                    if (bIsDelete) {
                        orgListAdapter.removeItemFromInvDtlID(lInvDtlID);
                    }
                }
            }
            break;
        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * getList passes the host, cast to this interface, to InviteSendListAdapter;
         * implementations receive the tapped invite and a click type.
         */
        void onInviteSendListFragmentInteraction(InviteListDB.InviteItem item, int nClickType);
    }

}
