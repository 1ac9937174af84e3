/*
 * Shows the invitations the current user sent for one organization. Rows come from the local
 * TblInvite table in pages of 100, newest first, and the server is asked for older invites when a
 * local page runs short. onCreate wires an endless scroll listener whose onLoadMore calls
 * loadNextDataFromApi, and that method clears the listener's _bStop flag after appending. getList
 * installs a fresh adapter holding the first page, and row taps return through DoItemSelected.
 */
package com.dormetro;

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
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GateInviteSendListActivity extends AppCompatActivity {
    /**
     * Kept as a field so code inside the anonymous Runnable can pass the activity as a Context.
     */
    private final GateInviteSendListActivity _me = this;
    public long _lOrgID;

    private RecyclerView _recyclerView;

    private EndlessRecyclerViewScrollListener scrollListener;
    private boolean _bListLoadEnd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        setContentView(R.layout.activity_gate_invite_send_list);
        // A missing extra gives 0, and the queries then filter on organization 0.
        _lOrgID = getIntent().getLongExtra("OrgID", 0);

        _recyclerView = (RecyclerView) findViewById(R.id.list);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        _recyclerView.setLayoutManager(linearLayoutManager);

        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, true) {
            @Override
            public void onLoadMore(int page, int totalViewCount, RecyclerView view) {
                loadNextDataFromApi(totalViewCount);
            }

            @Override
            public void onScroll(RecyclerView view) {
            }
        };
        _recyclerView.addOnScrollListener(scrollListener);

        _bListLoadEnd = false;
        getList();
        scrollListener._bStop = false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        // Returns true for every item, so the activity consumes all menu clicks.
        return true;
    }
    public boolean getList() {
        InviteListDB db = new InviteListDB(this);
        // Takes the 100 newest undeleted invites this user sent for the organization, highest
        // InvDtlID first.
        String szQuery = "SELECT  * FROM " + "TblInvite" + " WHERE " + " OrgID=" +  _lOrgID + " AND InvitorID=" + Comm.getMyID(this) + " AND DeleteTime=0 Order by InvDtlID desc LIMIT 100;";
        List<InviteListDB.InviteItem> invList = db.getInviteList(szQuery);
        // Each call installs a new adapter, which drops any rows appended by earlier paging.
        _recyclerView.setAdapter(new GateInviteSendListAdapter(this, invList, 0));
        if(invList.size() == 0) {
            clsApp gApp = (clsApp) getApplication();
        }
        return true;
    }
    public void loadNextDataFromApi(int totalViewCount) {
        // The work runs 100 ms later on the UI thread, outside the scroll callback that triggered
        // it.
        _recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                GateInviteSendListAdapter inviteSendListAdapter = ((GateInviteSendListAdapter) _recyclerView.getAdapter());
                InviteListDB.InviteItem invItem = inviteSendListAdapter.getLastItem();

                // A last row with _lDtlID 0 is the end marker, so paging has already finished.
                if(invItem._lDtlID == 0) {
                    return;
                }

                int nTake = 100;
                InviteListDB db = new InviteListDB(_me);
                // Keyset paging on InvDtlID: if the last shown row has ID 500, this reads up to
                // 100 rows with IDs below 500, newest first.
                List<InviteListDB.InviteItem> listInviteItem = db.getInviteList("SELECT  * FROM " + "TblInvite" + " WHERE " + " OrgID=" +  _lOrgID + " AND InvitorID=" + Comm.getMyID(_me) + " AND InvDtlID < " + invItem._lDtlID + " AND DeleteTime=0 order by InvDtlID desc limit " + nTake + "; ");
                // With no local rows left and _bListLoadEnd set, an end-marker row with _lDtlID 0
                // is appended, so the next scroll stops at the check above.
                if(listInviteItem.size() == 0 && _bListLoadEnd) {
                    InviteListDB.InviteItem gt;
                    gt = new InviteListDB.InviteItem();
                    gt._lDtlID = 0;
                    listInviteItem.add(gt);
                }

                // Fewer local rows than a full page: ask the server for older invites
                if (invItem._lDtlID != 0 && listInviteItem.size() < nTake) {
                    JSONObject postDataParams;
                    try {
                        postDataParams = new JSONObject();
                        Comm.putStandardDataParams(_me, postDataParams);
                        // The last shown ID is the server's cursor for older invites.
                        postDataParams.put(JK.JK_InvDtlID, invItem._lDtlID);
                        postDataParams.put(JK.JK_InvitorUser, Comm.getMyID(_me));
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
                    String szLastConnName = "InviteList_InviteSendListFragment";
                    clsApp gApp = (clsApp) getApplication();
                    HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
                    if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
                        // When the request can't be started, the HTTP controller's error text is
                        // shown as a toast.
                        Toast.makeText(_me, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                    }
                }

                if (listInviteItem.size() > 0) {
                    inviteSendListAdapter.addLoadItem(listInviteItem);
                }
                // Clearing _bStop after appending lets the listener ask for the next page; the
                // JSON-error path returns first and leaves it unchanged.
                scrollListener._bStop = false;
            }
        }, 100);
    }

    public void DoItemSelected(InviteListDB.InviteItem item, int nClickType) {
        // Only click type 0 is handled; it opens the gate entry screen for the invite's
        // organization with request code 29.
        if(nClickType == 0) {
            Intent intent = new Intent(getApplicationContext(), GateEnterInfoActivity.class);
            intent.putExtra("OrgID", item._lOrgID);
            intent.putExtra("CheckInVerOut", 3);
            intent.putExtra("NeedExit", true);
            intent.putExtra("GateDBType", 3);

            startActivityForResult(intent, 29);
        }
    }
}
