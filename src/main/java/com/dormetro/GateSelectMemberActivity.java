/*
 * Shows the members of one organisation in a list and lets the user pick one to hand back to the
 * calling screen. The organisation ID comes from the "OrgID" intent extra, and onCreate loads the
 * full list at once. Each change to the search box goes through DoSchContacts, which waits for
 * typing to pause before schMember runs a local database query and pushes the rows into
 * GateSelectMemberAdapter. A tap on a row calls back into DoItemSelected, which stores the chosen
 * item on the application object and finishes with RESULT_OK, so the caller must read the item
 * from there rather than from the result intent.
 */
package com.dormetro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class GateSelectMemberActivity extends AppCompatActivity {
    /**
     * Organisation whose members are listed; it is 0 when the extra is missing and is inserted
     * directly into each query string.
     */
    public long _lOrgID;
    private RecyclerView _recyclerView;
    private EditText _txtMsg;
    /**
     * Latest search text; the delayed runnable reads this field when it fires, so only the text
     * from the last keystroke is searched.
     */
    private String _szTextSch;
    /**
     * Created on the first keystroke; it posts to the looper of the thread that built it, here the
     * UI thread, so queries run on that thread.
     */
    private Handler _hSchTyping = null;
    /**
     * Set when new text arrives while a delayed search is marked as running; it makes the runnable
     * reschedule itself instead of querying.
     */
    public boolean _bReRun = false;
    /**
     * True only while the delayed runnable's body is executing.
     */
    private boolean _bRun = false;
    private GateSelectMemberActivity _me = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gate_select_member_list);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        Intent intent = getIntent();
        this._lOrgID = intent.getLongExtra("OrgID", 0);

        _txtMsg = findViewById(R.id.txtMsg);

        _txtMsg.addTextChangedListener(new TextWatcher()  {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)   {
                // Every edit, including programmatic ones, restarts the delayed search.
                DoSchContacts(s.toString());
            }
        });

        _recyclerView = findViewById(R.id.list);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this);
        _recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter must be set before schMember runs, because schMember casts getAdapter() to
        // GateSelectMemberAdapter.
        _recyclerView.setAdapter(new GateSelectMemberAdapter(this));
        // Empty text selects the unfiltered query, so the whole organisation is shown on open.
        schMember("");

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.titlebar_save_yes_no, menu);

        return  true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch(id){
            case R.id.action_save:
                // The save item takes no action here and falls through to the superclass.
                break;
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }

    /**
     * Each call cancels any pending search and schedules a new one 300 ms later, so typing "abc"
     * quickly runs one query for "abc"; while a run is flagged, it only records that a rerun is
     * needed.
     */
    private void DoSchContacts(String szTextSch)  {

        this._szTextSch = szTextSch;
        if (_bRun) {
            _bReRun = true;
            return;
        } else {
            if(_hSchTyping == null){
                _hSchTyping = new Handler();
            } else{
                // Passing null clears every pending callback on this handler, dropping the
                // previous keystroke's search.
                _hSchTyping.removeCallbacksAndMessages(null);
            }

            _hSchTyping.postDelayed( new Runnable() {
                @Override
                public void run() {
                    _bRun = true;
                    // When a rerun was requested, this pass skips the query, reposts itself after
                    // 50 ms and clears the flag, so the next pass searches the latest text.
                    if (!_bReRun) {
                        schMember(_szTextSch);
                    }

                    if (_bReRun) {
                        _hSchTyping.postDelayed(this, 50);
                        _bReRun = false;
                    } else {
                        _bRun = false;
                    }
                }
            }, 300);
        }
    }

    /**
     * Without text, selects all rows with DeleteTime 0 for the organisation; with text, also
     * requires Address or the user's PhoneNum to contain it. Both queries left-join users and sort
     * by UserName.
     */
    private void schMember(String szSch){
        OrgGpListDB db = new OrgGpListDB(this);
        String szQry;
        if(szSch.length() == 0 ){
            szQry = "select TblOrgGrpList.*  from TblOrgGrpList LEFT JOIN TblUser ON" +
                    " TblOrgGrpList.UserID=TblUser.UserID " +
                    " WHERE TblOrgGrpList.OrgID="+this._lOrgID +
                    " AND TblOrgGrpList.DeleteTime=0 order by TblUser.UserName";
        } else{
            //--escape quotes so the search text stays inside the SQL literal
            String szSchSql = szSch.replace("'", "''");
            // For example, O'Neil becomes O''Neil inside '%...%', which matches any address or
            // phone number containing O'Neil.
            szQry = "select TblOrgGrpList.*  from TblOrgGrpList LEFT JOIN TblUser ON" +
                    " TblOrgGrpList.UserID=TblUser.UserID " +
                    " WHERE TblOrgGrpList.OrgID="+this._lOrgID +
                    " AND TblOrgGrpList.DeleteTime=0 AND (TblOrgGrpList.Address like '%"+szSchSql+"%' " +
                    " OR TblUser.PhoneNum like '%"+szSchSql+"%') " +
                    " order by TblUser.UserName";
        }

        List<OrgGpListAdapter.OrgGpListItem> orgListItem = db.getOrgGpList(szQry);
        GateSelectMemberAdapter adapter = (GateSelectMemberAdapter) _recyclerView.getAdapter();
        // RefreshItem replaces the adapter's whole list rather than merging into it.
        adapter.RefreshItem(orgListItem);
    }

    public void DoItemSelected(OrgGpListAdapter.OrgGpListItem Item, int nClickType, int nType) {
        // Only click type 0 makes a selection; other types leave the screen open.
        if (nClickType == 0) {
            clsApp gApp = (clsApp) this.getApplication();
            // The selection travels through the application object; setResult sends no data
            // intent.
            gApp._orgGpItemPassing = Item;
            setResult(RESULT_OK);
            finish();
        }

    }

}
