/*
 * Shows the groups of one organization, chosen by the OrgID intent extra, as a list read from the
 * local TblOrgGrpList table, and keeps the list in step with that table. onCreate reads the ID,
 * fills the list through dispItem, and registers a receiver so each
 * "TOKEN_BROADCAST_UPDATE_DB_ORG" broadcast runs dispItem again; onDestroy unregisters it. Tapping
 * a row opens OrgGpInfoActivity with request code 17, and its result removes or re-reads that one
 * row. The two static methods get the open activity, if any, as a parameter and write server or
 * notification data into the table rather than into the view.
 */
package com.dormetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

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

public class OrgGrpListActivity extends AppCompatActivity {

    private RecyclerView _recyclerView;
    private RelativeLayout _pg;
    /**
     * Organization ID from the launching intent, 0 when the extra is absent; every query in
     * dispItem filters on it, and DoNotification compares it to tell whether this screen shows the
     * notified organization.
     */
    private long _lOrgID;
    /**
     * Set in onCreate and unregistered in onDestroy; the null check there covers a destroy that
     * happens before registration.
     */
    private BroadcastReceiver _broadcastReceiverDBUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_grp_list);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        _lOrgID= getIntent().getLongExtra("OrgID", 0 );

        _recyclerView = (RecyclerView) findViewById(R.id.list);
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));

        _pg = (RelativeLayout)findViewById(R.id.layoutProgress);
        // The progress overlay is stretched over the whole layout and starts hidden.
        _pg.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.setVisibility(View.GONE);

        // dispItem must run before IsMeAdmin, because IsMeAdmin reads the adapter that dispItem
        // creates; if dispItem leaves early with no adapter, IsMeAdmin returns false and the
        // shared floating button is hidden.
        dispItem(this);
        if(IsMeAdmin() == true )
            DrawerActivity._fab.show();
        else
            DrawerActivity._fab.hide();

        _broadcastReceiverDBUpdate = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dispItem(context);
            }
        };
        // Registered after the first dispItem, so the first fill always takes the setAdapter
        // branch and later broadcasts take the update branch.
        registerReceiver(_broadcastReceiverDBUpdate, new IntentFilter("TOKEN_BROADCAST_UPDATE_DB_ORG"));
    }

    @Override
    protected void onDestroy() {
        if(_broadcastReceiverDBUpdate != null) {
            unregisterReceiver(_broadcastReceiverDBUpdate);
        }
        super.onDestroy() ;
        getDelegate().onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // An empty result with RESULT_OK tells the caller the screen closed normally.
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the current user's own membership row first and leaves the screen if there is none.
     * Admins and officers see every non-deleted row; others see rows whose GrpLevel has the 2 bit
     * clear plus their own row by dbid. Example: GrpLevel 3 gives 3 & 2 = 2, so that row is hidden
     * from an ordinary member unless it is theirs; GrpLevel 1 gives 0 and is shown. Rows come
     * newest LastModTime first.
     */
    public void dispItem(Context context){
        String selectQuery;
        OrgGpListDB db = new OrgGpListDB(context);
        OrgGpListAdapter.OrgGpListItem gpitem = db.getMyGrpItem(_lOrgID);
        if(gpitem == null) {
            onBackPressed();
            return;
        }
        if( gpitem.IsAdmin() == true || gpitem.IsOfficer() == true)  //管理員或幹部 才可以看到全部...........
            selectQuery = "SELECT  * FROM TblOrgGrpList WHERE OrgID="+_lOrgID+" AND DeleteTime=0 order by LastModTime desc;";
        else
            selectQuery = "SELECT  * FROM TblOrgGrpList WHERE OrgID="+_lOrgID+" AND DeleteTime=0  AND ((GrpLevel & 2) == 0 OR dbid="+gpitem._dbid+") order by LastModTime desc;";

        List<OrgGpListAdapter.OrgGpListItem> OrgListItem = db.getOrgGpList( selectQuery );
        // The adapter is null only on the first call, so later calls, such as those from the
        // broadcast receiver, update the existing adapter in place instead of replacing it.
        if ( _recyclerView.getAdapter()!=null) {
            // leave when the current user is no longer in the list
            boolean bSuccess = false;
            long myID = Comm.getMyID( context );
            for (int i = 0; i < OrgListItem.size(); i++) {
                if( OrgListItem.get(i)._userid == myID ){
                    bSuccess = true;
                    break;
                }
            }
            if( bSuccess == false ){
                onBackPressed();
                return;
            }
            OrgGpListAdapter aa = (OrgGpListAdapter) _recyclerView.getAdapter();
            aa.updateAllItem(OrgListItem);
        } else {
            _recyclerView.setAdapter(new OrgGpListAdapter( OrgListItem, this));
            // Rows are sorted newest first, so the last position holds the row with the oldest
            // LastModTime.
            _recyclerView.scrollToPosition(OrgListItem.size()-1);
        }
    }

    /**
     * Rebuilds the list with the activity itself as context.
     */
    public void refreshDB(){
        dispItem(this);
    }

    public void DoAddFromPhoneActivity(){
    }

    @Override
    protected void onActivityResult(int  requestCode, int  resultCode, Intent  data) {
        Bundle bundle;
        if( resultCode != RESULT_OK ){
            return;
        }
        // Only the low 16 bits of requestCode are kept and then narrowed to a byte; 17 & 0xffff =
        // 17, matching the code DoItemSelected starts with, and any other code goes to super in
        // its narrowed form.
        byte id = (byte) (requestCode & 0xffff );
        if( id == 17 ){
            bundle = data.getExtras();
            Long lGrpID = bundle.getLong("GrpID");

            OrgGpListAdapter orgGrpListAdapter = (OrgGpListAdapter)_recyclerView.getAdapter();
            // A delete only drops the row by GrpID from the adapter; otherwise the non-deleted row
            // for that GrpID is read back from the database and replaces the shown one.
            if( bundle.getBoolean( "IsDelete" )){
                orgGrpListAdapter.removeItem( lGrpID );
            } else {
                OrgGpListDB db = new OrgGpListDB(this);
                List<OrgGpListAdapter.OrgGpListItem> myList = db.getOrgGpList("SELECT * FROM  TblOrgGrpList WHERE GrpID=" + lGrpID +" AND DeleteTime=0 ORDER BY GrpID; ");
                OrgGpListAdapter.OrgGpListItem orgItem = myList.get(0);
                orgGrpListAdapter.updateItem( orgItem );
            }
        } else
            super.onActivityResult( id, resultCode, data);
    }

    //判斷是否為admin
    private boolean IsMeAdmin(){
        // True only when the list has an adapter and it reports the current user's ID as an admin.
        OrgGpListAdapter adp = (OrgGpListAdapter)_recyclerView.getAdapter();
        return adp != null && adp.IsAdmin( Comm.getMyID( this ));
    }

    public void DoItemSelected(OrgGpListAdapter.OrgGpListItem item, int nClickType, int nType){
        // Only click type 0 opens the detail screen; other click types do nothing.
        if( nClickType == 0 ){
            Intent in = new Intent(this, OrgGpInfoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong( "OrgID", item._orgid );
            bundle.putLong( "GrpID", item._grpid );
            bundle.putLong( "UserID", item._userid );
            in.putExtras(bundle);
            startActivityForResult(in, 17);
        }
    }

    /**
     * Static, so it works whether or not the screen is open. The error check runs first, and an
     * error whose _lSendRefID is 0 ends the call. The body is parsed only when there is no error:
     * a body starting with "[" becomes jsonAry, anything else jObj. Both group-list functions
     * write the array into OrgGpListDB, and the two contact functions do nothing here.
     */
    public static void DoHttpURLConnectionResponseListener(HttpURLCtrl.HttpURLItem httpURLItem,
                                                           Context context,
                                                           clsApp gApp,
                                                           OrgGrpListActivity me,
                                                           StringBuffer objResponse) {

        JSONObject  jObj = null;
        JSONArray   jsonAry = null;
        String szRespone = objResponse.toString();
        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(context, szRespone);
        if( er != null && er._lSendRefID == 0){
            return;
        }

        try {
            if( er == null )
                if (szRespone.startsWith("[")) {
                    jsonAry = new JSONArray(szRespone);
                } else {
                    jObj = new JSONObject(szRespone);
                }
            switch (httpURLItem._szFunc) {
                case "OrgGpListFragment_GetGTContact":
                    break;
                case "OrgGpListFragment_SaveGTContact":
                    break;
                case "GetOrgGpList":
                    // jsonAry is set only when there was no error and the body starts with "[", so
                    // any other response is skipped here.
                    if( jsonAry != null && jsonAry.length() > 0 ){

                        OrgGpListDB gpListDB = new OrgGpListDB(context);
                        gpListDB.updateItem(jsonAry);
                    }
                    break;
                case "GetOrgGrpByOrgID":
                    if( jsonAry != null && jsonAry.length() > 0 ) {
                        OrgGpListDB gpListDB = new OrgGpListDB(context);
                        gpListDB.updateItem(jsonAry);
                    }
                    break;
            }
        }catch (JSONException ex ){
            Comm.AppendLog(context,"xxx", ex);
            Log.e("------JSONException", ex.toString() );
        }
    }

    /**
     * Stores the notified group rows whatever the screen state; if the organization itself is not
     * yet stored locally, asks gApp to download the organization and group tables for that single
     * ID. bIsOpen is true only when an activity is passed and it shows the same organization.
     * Every path returns true.
     */
    public static boolean DoNotification( SignalRService srSvc,  int NotifyType,
                                          Context context,
                                          clsApp gApp,
                                          long lOrgID,
                                          OrgGrpListActivity me,
                                          JSONArray  jsonAry
                                           ) {
        boolean bIsOpen = true;
        if( me == null )
            bIsOpen = false;
        else if( me._lOrgID != lOrgID )
            bIsOpen = false;
        OrgGpListDB gpListDB = new OrgGpListDB(context);
        gpListDB.updateItem(jsonAry);
        OrgListDB orgListDB = new OrgListDB( context );
        boolean bExist = orgListDB.isOrgExist( lOrgID );
        if( bExist == false ){
            List<Long> OrgIDList = new ArrayList<>();
            OrgIDList.add(lOrgID);
            gApp.downloadOrgAndGrpTable( OrgIDList );
        }

        // The GrpID of the first array element is read only when the matching screen is open, and
        // a JSON error there is logged.
        if( bIsOpen == true ){
            try {
                JSONObject jObj = jsonAry.getJSONObject(0);
                long lGrpID = jObj.getLong(JK.JK_GrpID);
            } catch (JSONException e) {
                Comm.AppendLog(context, "xxx", e);
                Log.e("------JSONException", e.toString());
            }
        }
        if (bIsOpen == false) return true;
        return true;
    }
}
