/*
 * Shows received invitations (TblInvite rows whose InvitorID is not the current user and whose
 * DeleteTime is 0) in a RecyclerView, newest InvDtlID first, in pages of up to 100 read from the
 * local database. onCreateView marks stored invites read and fills the first page through getList.
 * Its scroll listener calls loadNextDataFromApi to append rows older than the last shown item.
 * When local rows run short and the last one is not a stop point (date type 25), LoadItemFromSvr
 * posts a request named "InviteList_InviteRecvListFragment". The static
 * DoHttpURLConnectionResponseListener stores that reply, adds a stop point once the server reports
 * the end, and appends the new rows; _bSvrLoading links the request and reply paths.
 * DoNotification and deleteInvite are static entry points that update storage and, when given a
 * fragment instance, its list.
 */
package com.dormetro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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

import java.util.ArrayList;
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
public class InviteRecvListFragment extends Fragment {

    /**
     * Set in onAttach from the host activity, cleared in onDetach, and handed to the adapter when
     * getList first creates it.
     */
    private OnListFragmentInteractionListener mListener;
    private View _view;
    /**
     * Refers to the same object as _view, because the inflated layout root is itself the
     * RecyclerView.
     */
    private RecyclerView _recyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Set true only after LoadItemFromSvr has queued a request, and cleared when a reply for that
     * connection name arrives; while true, loadNextDataFromApi does not ask the server again.
     */
    private boolean _bSvrLoading;
    /**
     * Set from the server's JK_LoadEnd flag, or forced true when an empty reply reports the end;
     * reset to false each time the view is built.
     */
    private boolean _bListLoadEnd;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public InviteRecvListFragment() {
    }

    /**
     * The argument is not stored, so every instance starts without arguments.
     */
    public static InviteRecvListFragment newInstance(int columnCount) {
        InviteRecvListFragment fragment = new InviteRecvListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with onPrepareOptionsMenu below, which empties the menu while this fragment is
        // shown.
        setHasOptionsMenu(true);
        getActivity().setTitle(getString(R.string.drawermenu_invite_recv));
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inviterecv_list, container, false);

        _recyclerView = (RecyclerView)view;
        _view = view;

        // Set the adapter
        if (view instanceof RecyclerView) {
            _view = (RecyclerView) view;
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            _recyclerView.setLayoutManager(linearLayoutManager);


            scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager,true) {
                @Override
                public void onLoadMore(int page, int totalViewCount, RecyclerView view) {
                    // Triggered only when new data needs to be appended to the list
                    loadNextDataFromApi(totalViewCount);
                }
                @Override
                public void onScroll(RecyclerView recyclerView) {

                }
            };
            // Adds the scroll listener to RecyclerView
            _recyclerView.addOnScrollListener(scrollListener);
            // setReaded runs before getList, so invites are marked read before the first page is
            // shown. _bStop is cleared last so paging can start only after the adapter exists.
            _bListLoadEnd = false;
            InviteListDB db = new InviteListDB(getActivity());
            db.setReaded();
            getList();
            scrollListener._bStop = false;
        }
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    // Append more data into the adapter
    public void loadNextDataFromApi(int totalViewCount) {

        // Runs the database work and the adapter change 100 ms later on the UI thread, outside the
        // scroll callback that triggered it.
        _recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {

                RecyclerView recyclerView = _recyclerView;
                InviteRecvListAdapter inviteRecvListAdapter = (InviteRecvListAdapter) recyclerView.getAdapter();
                InviteListDB.InviteItem invItem = inviteRecvListAdapter.getLastItem();
                // A last item with detail ID 0 ends paging here, because no stored row is older
                // than it.
                if (invItem._lDtlID == 0)
                    return;

                InviteListDB db = new InviteListDB(getActivity());

                // count(*) returns one row, so the limit does not cap the number counted. nCount
                // is the total of older rows.
                String selectQuery =
                        "SELECT  count(*) FROM TblInvite WHERE  DeleteTime=0 AND InvitorID != " + Comm.getMyID(getActivity()) + " AND InvDtlID < " + invItem._lDtlID
                                + "  order by InvDtlID desc limit 100; ";
                int nCount, nPageLoad;
                nCount = db.getQueryInt(selectQuery);
                // Traced: nCount 0 gives 0 and asks the server. 150 gives 150, which is over 100,
                // and asks the server. 50 gives 50 and 250 gives 100; neither asks the server.
                nPageLoad = (nCount < 200) ?  nCount: 100;

                selectQuery =
                        "SELECT  * FROM TblInvite WHERE  DeleteTime=0 AND InvitorID != " + Comm.getMyID(getActivity()) + " AND InvDtlID < " + invItem._lDtlID
                                + "  order by InvDtlID desc limit 100; ";
                List<InviteListDB.InviteItem> listInviteItem = db.getInviteList(selectQuery);
                if (_bSvrLoading == false) {
                    if (nPageLoad > 100 || nPageLoad == 0) {
                        if (listInviteItem.size() > 0) {
                            // date type 25 marks a stop point: nothing more to fetch from the server
                            if (listInviteItem.get(listInviteItem.size() - 1)._nDateType != 25)
                                LoadItemFromSvr(invItem._lDtlID);
                        } else {
                            LoadItemFromSvr(invItem._lDtlID);
                        }
                    }
                }
                // Local rows are appended at once even when a server request was just started; the
                // reply appends any further rows later.
                if (listInviteItem.size() > 0) {
                    inviteRecvListAdapter.addLoadItem(listInviteItem);
                }
                // Lets the scroll listener fire onLoadMore again. This is reached on every path
                // except the early return for a detail ID of 0.
                scrollListener._bStop = false;
            }
        }, 100);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            // The host activity must implement the interface, or attaching fails at once.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public void DoItemSelected(InviteListDB.InviteItem item,int nClickType)
    {
        // Only click type 0 opens the detail screen, passing the invite's detail ID with request
        // code 26; other click types do nothing here.
        if (nClickType == 0) {
            Intent in = new Intent(getActivity().getApplicationContext(), InviteRecvDetailActivity.class);
            in.putExtra("InvDtlID", item._lDtlID);
            startActivityForResult(in, 26);
        }
    }
    private void LoadItemFromSvr(Long lDtlID)
    {
        // Sends the starting detail ID (0 when getList finds nothing stored) and the current user
        // as visitor. The other filter fields are sent as 0.
        JSONObject postDataParams = null;

        try {
            postDataParams = new JSONObject( );
            Comm.putStandardDataParams(getActivity(), postDataParams);
            postDataParams.put(JK.JK_InvDtlID, lDtlID);
            postDataParams.put(JK.JK_InvitorUser, 0);
            postDataParams.put(JK.JK_OrgID, 0);
            postDataParams.put(JK.JK_VisitorUser, Comm.getMyID(getActivity()));
            postDataParams.put(JK.JK_TimeFrom, 0);
            postDataParams.put(JK.JK_TimeTo , 0);
        } catch (JSONException e) {
            Comm.AppendLog(getActivity(), "xxx",e);
            Log.d("------",e.toString());
            e.printStackTrace();
            // Returns without sending, so _bSvrLoading keeps its previous value.
            return;
        }

        String szLastConnURL = "Organization/GetInviteList";
        // The response listener matches this connection name to route the reply and to clear
        // _bSvrLoading.
        String szLastConnName = "InviteList_InviteRecvListFragment";

        clsApp gApp = (clsApp) getActivity().getApplication();

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp,
                szLastConnName,
                false,
                szLastConnURL,
                postDataParams);

        // If the request cannot be queued, the controller's error text is shown and _bSvrLoading
        // stays false, so the next scroll can try again.
        if (!((clsApp) getActivity().getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(getActivity(),((clsApp) getActivity().getApplication())._httpURLCtrl._szErr,Toast.LENGTH_LONG).show();
            return;
        }

        _bSvrLoading = true;
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onInviteRecvListFragmentInteraction(InviteListDB.InviteItem item,int nClickType);
    }



    /**
     * Reloads the newest 100 rows and creates the adapter or refreshes it in place. It then asks
     * the server from detail ID 0 when nothing is stored. With 1 to 99 rows it asks from the last
     * row's ID unless that row is a stop point; for example, 40 rows whose last is type 3 request
     * items from the 40th row's ID. It does not check _bSvrLoading.
     */
    public boolean getList()
    {
        InviteListDB db = new InviteListDB(getActivity());

        String selectQuery =
                "SELECT  * FROM TblInvite"
                        +" WHERE  InvitorID<>" +  Comm.getMyID(getActivity()) + " AND DeleteTime=0 order by InvDtlID desc limit 100;";

        List<InviteListDB.InviteItem> invList = db.getInviteList(selectQuery);

        _view.getContext();
        RecyclerView recyclerView = _recyclerView;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new InviteRecvListAdapter(invList, mListener));
        }
        else
        {
            InviteRecvListAdapter inviteRecvListAdapter = (InviteRecvListAdapter)recyclerView.getAdapter();
            inviteRecvListAdapter.refresh(invList);
        }

        if (invList.size() == 0) {
            LoadItemFromSvr(Long.valueOf(0)); // Load Item from Server
        } else {
            if (invList.size() < 100) {
                if (invList.get(invList.size() - 1)._nDateType != 25)
                    LoadItemFromSvr(invList.get(invList.size() - 1)._lDtlID);
            }
        }
        return true;
    }
    /**
     * Only reloads the list of the given fragment; the other arguments are not read.
     */
    public static boolean deleteInvite (Context context, clsApp gApp, long lOrgID,InviteRecvListFragment me,
                                        JSONObject jsonObj)
    {
        if (me != null)
            me.getList();
        return true;
    }

    public static void DoHttpURLConnectionResponseListener(HttpURLCtrl.HttpURLItem httpURLItem, Context context, clsApp gApp,InviteRecvListFragment me,StringBuffer objResponse)
    {
        String szFunc = httpURLItem._szFunc;
        String szRespone = objResponse.toString();
        // Any reply ends the page request, so paging may ask the server again.
        if (me != null && szFunc.equals("InviteList_InviteRecvListFragment")) me._bSvrLoading = false;


        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(context,szRespone);
        // An error reply with a send reference of 0 ends here. Any other error reply leaves
        // jsonObj null and returns at the null check below.
        if (er != null) {
            if (er._lSendRefID == 0)
                return;
        }


        JSONObject jsonObj = null;
        try {
            if (er == null) {
                // A reply starting with '[' is parsed as an array but leaves jsonObj null, so the
                // method returns without storing anything.
                if (szRespone.startsWith("["))
                    new JSONArray(szRespone);
                else
                    jsonObj = new JSONObject(szRespone);
            }
            if (jsonObj == null)
                return;
            if (szFunc.equals("InviteList_InviteRecvListFragment")) {
                JSONArray jsonAryInvite = jsonObj.getJSONArray( JK.JK_ListOfInvite );
                InviteListDB db = new InviteListDB(context);
                // An empty page changes storage only when a fragment is passed and the server
                // reports the end. It then adds a stop point unless the top row of the
                // newest-first query is already type 25.
                if (jsonAryInvite.length() <= 0) {
                    if (me != null) {
                        if (jsonObj.getBoolean(JK.JK_LoadEnd) == true) {
                            String selectQuery =
                                    "SELECT  * FROM TblInvite WHERE InvitorID<>" +  Comm.getMyID(me.getActivity()) + " AND DeleteTime=0 ";
                            selectQuery += " order by InvDtlID desc,dbid desc limit 1;";
                            List<InviteListDB.InviteItem> listInviteItem = db.getInviteList(selectQuery);
                            // A size of 0 makes size() - 1 negative, so an empty table also gets a
                            // stop point.
                            if (listInviteItem.size() - 1 < 0 || listInviteItem.get(listInviteItem.size() - 1)._nDateType != 25)
                                db.addStopPoint(0L);
                            if (me != null) {
                                me._bListLoadEnd = true;
                                me._bSvrLoading = false;
                            }
                            return;
                        }
                    }
                    return;
                }
                // Users from the reply are stored before the invites themselves.
                UserDB UserDB = new UserDB(context);
                UserDB.updateItem(jsonObj.getJSONArray( JK.JK_ListOfUser ));
                db.updateItem(jsonAryInvite);
                // The same stop-point check as above runs after storing a non-empty page that the
                // server marks as the last one.
                if (jsonObj.getBoolean(JK.JK_LoadEnd) == true) {
                    String selectQuery =
                            "SELECT  * FROM TblInvite WHERE InvitorID<>" +  Comm.getMyID(context) + " AND DeleteTime=0   ";
                    selectQuery += " order by InvDtlID desc,dbid desc limit 1;";
                    List<InviteListDB.InviteItem> listInviteItem = db.getInviteList(selectQuery);
                    if (listInviteItem.size() - 1 < 0 || listInviteItem.get(listInviteItem.size() - 1)._nDateType != 25)
                        db.addStopPoint(0L);
                }
                // Downloads organization and user records for IDs that the stored invites
                // reference but local tables lack. This happens whether or not a fragment is
                // attached.
                List<Long> listOrgID = new ArrayList<Long>();
                db.getNewOrgID(listOrgID);
                if (listOrgID.size() > 0) {
                    gApp.downloadOrgTable(listOrgID, "GetOrgMainList", Long.valueOf(0), Long.valueOf(0));
                }
                List<Long> invitorID = new ArrayList<Long>();
                db.getNewInvitorID(invitorID);
                if (invitorID.size() > 0) {
                    gApp.downloadUserTable(invitorID, "UserList", Long.valueOf(0), Long.valueOf(0), null);
                }
                if (me == null)
                    return;
                // The rest needs a live list: it appends stored rows older than the adapter's last
                // item, or from the newest row when the adapter is empty.
                me._bListLoadEnd =jsonObj.getBoolean(JK.JK_LoadEnd);
                RecyclerView recyclerView = me._recyclerView;
                InviteRecvListAdapter inviteRecvListAdapter = (InviteRecvListAdapter) recyclerView.getAdapter();
                InviteListDB.InviteItem invItem = inviteRecvListAdapter.getLastItem();
                String selectQuery;
                if ( invItem == null) {
                    selectQuery = "SELECT  * FROM TblInvite WHERE   InvitorID<>" +  Comm.getMyID(me.getActivity()) + " ";
                } else {
                    selectQuery =
                            "SELECT  * FROM TblInvite WHERE  InvDtlID < " + invItem._lDtlID + " AND InvitorID<>" +  Comm.getMyID(me.getActivity()) + " ";
                }
                selectQuery += " AND DeleteTime=0 order by InvDtlID desc limit 100;";
                List<InviteListDB.InviteItem> invList = db.getInviteList(selectQuery);
                if (invList.size() > 0) {
                    inviteRecvListAdapter.addLoadItem(invList);
                }
                me._bSvrLoading = false;
            } else if (szFunc.equals("UpdateRecvInvite")) {
                long lInvDtlID = jsonObj.getLong(JK.JK_InvDtlID);
                long lSvrTime = jsonObj.getLong(JK.JK_SvrTime);
                long lRowVersion = jsonObj.getLong(JK.JK_RowVersion);
                InviteListDB db = new InviteListDB(context);
                db.updateRecvTime(lInvDtlID, lSvrTime, lRowVersion);
            }
        } catch (JSONException e) {
            Comm.AppendLog(context, "xxx",e);
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException",e.toString());
        }
    }

    /**
     * Stores the invite carried by a pushed notification, telling updateItem whether a fragment is
     * showing. It reports it through gApp.UpdateRecvInvite and updates the visible adapter row
     * when a fragment is passed. It then queues a type 121 notify item: type 6 gives an invitation
     * title, type 27 a visiting title, and any other type leaves the title unset. It always
     * returns false.
     */
    public static boolean DoNotification (int nType,Context context, clsApp gApp, long lOrgID,InviteRecvListFragment me,
                                          JSONObject jsonObj)
    {
        InviteListDB db = new InviteListDB(context);
        InviteListDB.InviteItem invItem = db.updateItem(jsonObj, true,(me != null)?true:false);
        gApp.UpdateRecvInvite(invItem._lDtlID);

        if (me != null) {
            RecyclerView recyclerView = me._recyclerView;
            InviteRecvListAdapter invListAdapter = (InviteRecvListAdapter) recyclerView.getAdapter();
            invListAdapter.updateItem(invItem);
        }
        SignalRService.NotifyItem fcmSvc = new SignalRService.NotifyItem();

        fcmSvc.nType = 121;
        fcmSvc.lHdrID = 0;
        fcmSvc.lDtlID = invItem._lDtlID;
        fcmSvc.szBody = invItem._szTitle;
        fcmSvc.szLogo = "";
        if (nType == 6)
            fcmSvc.szTitle = invItem._szInvitorName + " " + context.getResources().getString(R.string.notification_invitation);
        else if (nType == 27)
            fcmSvc.szTitle = context.getResources().getString(R.string.visiting) + " " + invItem._szInvitorName;
        gApp._listNotifyItem.add(fcmSvc);
        return false;
    }

}
