/*
 * Shows the organisations stored in OrgListDB in a RecyclerView and picks the query from the
 * "Type" argument: 0 is the user's own list, 5 the guard list, 2 the visitor-report list, and any
 * other value falls back to the own list. dispItem reloads from the database and either creates
 * the OrgListAdapter or pushes the new rows into the existing one. A broadcast receiver registered
 * in onCreateView calls dispItem again whenever an org-table update broadcast arrives. Static
 * helpers write server replies into OrgListDB and refresh an open fragment after a notification.
 * The hosting activity must implement the listener interface, which is handed to the adapter.
 */
package com.dormetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.dormetro.utility.HttpURLConnectionAync;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OrgListFragment.OnListFragmentInteractionListener} interface.
 */
public class OrgListFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    /**
     * The list kind, read from the "Type" argument in onCreate; it selects both the activity title
     * and the database query in dispItem, and is passed on to the adapter.
     */
    private int _nType;

    private int     _passing_nClickType;
    private OrgListAdapter.OrgListItem _passing_item;
    private int     _passing_nType;
    /**
     * Set in onCreateView; dispItem and DoNotification dereference it, so neither may run before
     * the view has been created.
     */
    private RecyclerView    _recyclerView;

    /**
     * Kept in a field so it can be unregistered when the view is rebuilt and when the fragment
     * detaches.
     */
    private BroadcastReceiver _broadcastReceiverDBUpdate;

    public OrgListFragment() {
    }

    /**
     * Only nType goes into the arguments bundle, under "Type", so it survives re-creation of the
     * fragment.
     */
    public static OrgListFragment newInstance(int nType, int nDummy) {
        OrgListFragment fragment = new OrgListFragment();
        Bundle args = new Bundle();
        args.putInt("Type", nType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Menu participation is turned on so that onPrepareOptionsMenu can clear the activity's
        // menu while this list is shown.
        setHasOptionsMenu(true);

        // Without arguments, _nType keeps its default of 0, which gives the own-organisation title
        // and list.
        if (getArguments() != null)
        {
            _nType = getArguments().getInt("Type");
        }
        // Types 5 and 2 share the select title; any other type leaves the activity title
        // unchanged.
        if (_nType == 0) {
            getActivity().setTitle(getString(R.string.organization));
        } else if (_nType == 5) {
            getActivity().setTitle(getString(R.string.select_organization));
        } else if (_nType == 2) {
            getActivity().setTitle(getString(R.string.select_organization));
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)  // call after invalidateOptionsMenu()
    {
        // Removes every item, so no options menu is shown while this fragment is active.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orglist_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            // The layout root must be the RecyclerView itself; if it is not, no list, adapter or
            // receiver is set up and the bare view is returned.
            RecyclerView recyclerView = (RecyclerView) view;
            _recyclerView = recyclerView;

            // Fills the list from the database at once, before any update broadcast has arrived.
            dispItem(getActivity());

            // reload the list when the org table is updated
            if (_broadcastReceiverDBUpdate != null) {
                // A receiver left over from an earlier onCreateView call is unregistered first, so
                // the fragment never holds two registrations.
                getActivity().unregisterReceiver(_broadcastReceiverDBUpdate);
            }
            _broadcastReceiverDBUpdate = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Runs on each TOKEN_BROADCAST_UPDATE_DB_ORG broadcast and rebuilds the list
                    // using the receiver's context.
                    OrgListFragment.this.dispItem(context);
                }
            };
            OrgListFragment.this.getActivity().registerReceiver(_broadcastReceiverDBUpdate, new IntentFilter("TOKEN_BROADCAST_UPDATE_DB_ORG"));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time rather than later, when a click would reach a null listener.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Unregistered before super.onDetach, while getActivity() still returns the host activity
        // that holds the registration.
        if (_broadcastReceiverDBUpdate != null) {
            getActivity().unregisterReceiver(_broadcastReceiverDBUpdate);
            _broadcastReceiverDBUpdate = null;
        }
        super.onDetach();
        mListener = null;
    }

    /**
     * Rebuilds the list from a new OrgListDB query chosen by _nType; unknown types use
     * getMyOrgList. A new LinearLayoutManager is set on each call. The adapter is created on the
     * first call only, and later calls pass the fresh rows to its updateItem.
     */
    public void dispItem(Context context) {
        // reload database
        OrgListDB db = new OrgListDB(context);
        List<OrgListAdapter.OrgListItem> orgListItem;
        if (_nType == 0)
        {
            orgListItem = db.getMyOrgList();
        }
        else if (_nType == 5)
        {
            orgListItem = db.getOrgGuardList();
        }
        else if (_nType == 2)
        {
            orgListItem = db.getOrgViewInvitorVisitorReportList();
        }
        else
        {
            orgListItem = db.getMyOrgList();
        }

        // Requires onCreateView to have set _recyclerView already.
        RecyclerView recyclerView = _recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        OrgListAdapter orgListAdapter = (OrgListAdapter) recyclerView.getAdapter();
        if (orgListAdapter == null) {
            recyclerView.setAdapter(new OrgListAdapter(orgListItem, mListener, _nType));
        } else {
            orgListAdapter.updateItem(orgListItem);
        }
    }


    /**
     * Returns the org list for type 5 or 2. It returns null both for any other type (logged as an
     * error) and for an empty result, so callers only test for null. For example, nType 0 returns
     * null even when the user has organisations.
     */
    public static List<OrgListAdapter.OrgListItem> getOrgList(Context context, int nType){
        // reload database
        List<OrgListAdapter.OrgListItem> orgListItem;
        OrgListDB db = new OrgListDB(context);

        if (nType == 5)
        {
            orgListItem = db.getOrgGuardList();
        }
        else if (nType == 2)
        {
            orgListItem = db.getOrgViewInvitorVisitorReportList();
        }
        else{
            Log.e("------Error", "Not Handle - getOrgCount");
            return null;
        }

        if (orgListItem.size()==0){
            return null;
        }

        return orgListItem;
    }

    /**
     * Handles a server reply to an org request. An error reply whose _lSendRefID is 0 is dropped.
     * Otherwise array text is parsed and, for the three listed request names, a non-empty array is
     * written to OrgListDB.
     */
    public static void DoHttpURLConnectionResponseListener(String szFunc, Context context, clsApp gApp, OrgListFragment me,
                                                           StringBuffer objResponse)
    {
        JSONArray jsonAry = null;
        String szRespone = objResponse.toString();
        HttpURLConnectionAync.ErrorRespone er;

        er=HttpURLConnectionAync.DoError(context, szRespone);
        if (er!=null && er._lSendRefID == 0) {        // Remove all other except Own request
            Log.d("------org", "OrgMainList");
            return;
        }

        try
        {
            // When er is non-null with a nonzero _lSendRefID, parsing is skipped, jsonAry stays
            // null and the database is not touched.
            if (er == null) {
                if (szRespone.startsWith("[")) {
                    jsonAry = new JSONArray(szRespone);
                } else {
                    // Object text is parsed only so that malformed JSON raises a JSONException,
                    // which the catch below shows in a toast and logs.
                    new JSONObject(szRespone);
                }
            }

            if (szFunc.equals("GetOrgMainList") ||
                    szFunc.equals("GetOrgMainByID") ||
                    szFunc.equals("InviteRecvListFragment_DoNotification_Org"))
            {
                // An empty array leaves the stored organisations as they were.
                if (jsonAry != null && jsonAry.length() > 0)
                {
                    OrgListDB db = new OrgListDB(context);
                    db.updateItem(jsonAry);
                }
            }
        } catch (JSONException e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }

    /**
     * Looks up lOrgID in OrgListDB and, when a fragment instance is given, passes that row to its
     * adapter's updateItem. It returns true on every path, so the result carries no status. The
     * fragment's view and adapter must already exist, since both are dereferenced without checks.
     */
    public static boolean DoNotification(Context context, clsApp gApp, long lOrgID, OrgListFragment me, JSONObject jsonObj)
    {
        boolean bIsOpen = true;
        if (me == null) // fragment is not shown
        {
            bIsOpen = false;
        }

        OrgListDB db = new OrgListDB(context);
        OrgListAdapter.OrgListItem item;

        item = db.getOrgByOrgID(lOrgID);

        // With no fragment shown, the looked-up row is discarded and nothing on screen changes.
        if (bIsOpen == false) {
            return true;
        }

        // refresh Org List
        OrgListAdapter orgListAdapter = (OrgListAdapter) me._recyclerView.getAdapter();
        orgListAdapter.updateItem(item);

        return true;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Receives the chosen row, a click kind and the list type, so the host can tell which list
         * the click came from.
         */
        void onOrgListFragmentInteraction(OrgListAdapter.OrgListItem item, int nClickType, int nType);
    }


}
