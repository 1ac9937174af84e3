/*
 * Lets the user edit one group member's permissions as a set of switches and saves them to the
 * server as a single bitmask. onCreate reads GrpID, OrgID and UserID from the intent extras, loads
 * that group row from the local database and sets each switch from its stored level. Save sends a
 * request only when IsDirty finds a change. DoSave hands the request to the app-wide HTTP
 * controller and shows a progress overlay that blocks the menu until onHttpURLCtrlListener
 * receives the reply. On a successful reply the handler writes the returned rows to the local
 * database and finishes with RESULT_OK.
 */
package com.dormetro;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgGpLevelActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {

    private long _lGrpID;
    private long _lOrgID;
    private long _lUserID;
    private Switch _swIsAdmin; //1
    private Switch _swIsHide; //2
    private Switch _swIsGate; //4
    private Switch _swIsOfficer; //8
    private Switch _swCanSendinvite; //16
    private Switch _swCanVerifyVisitor; //32
    private Switch _swCanSeeInvitorReport; //256
    private Switch _swCanSeeVisitorReport; //128
    private Switch _swIsFinancial;//64

    /**
     * Stored row for the member being edited; it seeds the switches and is the baseline that
     * IsDirty compares against.
     */
    private OrgGpListAdapter.OrgGpListItem _orggpItem;


    /**
     * Bit values for a group level; a stored level is the OR of the granted bits, and
     * OrgGpListItem decodes it with these same constants.
     */
    public class enumGrpLevel {
        public static final long IsAdmin = 0x1;
        public static final long IsHide = 0x2;
        public static final long IsGate = 0x4;
        public static final long IsOfficial= 0x8;
        public static final long CanSendinvite = 0x10;
        public static final long CanVerifyVisitor= 0x20;
        public static final long  IsFinancial= 0x40;
        public static final long  CanSeeVisitorReport= 0x80;
        public static final long  CanSeeInvitorReport = 0x100;
    };

    private RelativeLayout _pg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_gp_level);

        // Setup toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        Intent in = getIntent();
        Bundle extras = in.getExtras();
        _lGrpID = extras.getLong("GrpID");
        _lOrgID = extras.getLong("OrgID");
        _lUserID = extras.getLong("UserID");

        _pg = (RelativeLayout) findViewById(R.id.layoutProgress);
        // Stretches the progress overlay over the whole screen and hides it. Its visibility then
        // doubles as the busy flag that onOptionsItemSelected checks.
        _pg.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        _pg.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        _pg.setVisibility(View.GONE);

        OrgGpListDB orggpListDB = new OrgGpListDB(this);
        // A row with this GrpID must already exist in TblOrgGrpList; get(0) on an empty result
        // throws.
        _orggpItem = orggpListDB.getOrgGpList("select * from TblOrgGrpList where GrpID=" + _lGrpID).get(0);
        OrgGpListAdapter.OrgGpListItem orggpItemMe = orggpListDB.getMyGrpItem(_lOrgID);

        _swIsAdmin = findViewById(R.id.swIsAdmin);
        _swIsAdmin.setChecked(_orggpItem.IsAdmin());
        // An admin editing their own row cannot tap away their admin bit. Anyone else's row, or a
        // non-admin's own row, stays editable.
        if (_orggpItem._dbid==orggpItemMe._dbid && orggpItemMe.IsAdmin()==true) {
            _swIsAdmin.setClickable(false); //no self remove
        }

        _swIsGate = findViewById(R.id.swIsGate);
        _swIsGate.setChecked(_orggpItem.IsGate());
        _swIsHide = findViewById(R.id.swIsHide);
        _swIsHide.setChecked(_orggpItem.IsHide());

        _swIsOfficer = findViewById(R.id.swIsOfficer);
        _swIsOfficer.setChecked(_orggpItem.IsOfficer());
        _swCanSendinvite = findViewById(R.id.swCanSendinvite);
        _swCanSendinvite.setChecked(_orggpItem.CanSendInvite());
        _swCanVerifyVisitor = findViewById(R.id.swCanVerifyVisitor);
        _swCanVerifyVisitor.setChecked(_orggpItem.CanVerifyVisitor());

        _swIsFinancial = findViewById(R.id.swIsFinancial);
        _swIsFinancial.setChecked(_orggpItem.IsFinancial());
        // The financial switch is hidden but still loaded, so its bit passes through
        // getGrpLevelLong and IsDirty unchanged.
        _swIsFinancial.setVisibility(View.GONE);

        _swCanSeeVisitorReport = findViewById(R.id.swCanSeeVisitorReport);
        _swCanSeeVisitorReport.setChecked(_orggpItem.CanSeeVisitorHistoryList());
        _swCanSeeInvitorReport = findViewById(R.id.swCanSeeInvitorReport);
        _swCanSeeInvitorReport.setChecked(_orggpItem.CanSeeinvitorList());
    }
    /**
     * Rebuilds the level by ORing the bit of each checked switch. Checking admin, send-invite and
     * see-visitor-report gives 0x1 | 0x10 | 0x80 = 0x91 (145).
     */
    private Long getGrpLevelLong() {
        Long lRet = Long.valueOf((long)0);
        if (_swIsAdmin.isChecked()==true) {
            lRet |= (long)enumGrpLevel.IsAdmin;
        }
        if (_swIsHide.isChecked()==true) {
            lRet |= (long)enumGrpLevel.IsHide;
        }
        if (_swIsGate.isChecked()==true) {
            lRet |= (long)enumGrpLevel.IsGate;
        }
        if (_swIsOfficer.isChecked()==true) {
            lRet |= (long)enumGrpLevel.IsOfficial;
        }
        if (_swCanSendinvite.isChecked()==true) {
            lRet |= (long)enumGrpLevel.CanSendinvite;
        }
        if (_swCanVerifyVisitor.isChecked()==true) {
            lRet |= (long)enumGrpLevel.CanVerifyVisitor;
        }
        if (_swIsFinancial.isChecked()==true) {
            lRet |= (long)enumGrpLevel.IsFinancial;
        }
        if (_swCanSeeVisitorReport.isChecked()==true) {
            lRet |= (long)enumGrpLevel.CanSeeVisitorReport;
        }
        if (_swCanSeeInvitorReport.isChecked()==true) {
            lRet |= (long)enumGrpLevel.CanSeeInvitorReport;
        }
        return lRet;
    }

    private void DoSave() {

        // If a put throws, the exception is only logged and the request still goes out with the
        // fields added before the failure.
        JSONObject postDataParams = null;
        try {
            postDataParams = new JSONObject();

            Comm.putStandardDataParams(this, postDataParams);

            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_GrpID, _lGrpID);
            postDataParams.put(JK.JK_UserID, _lUserID);
            postDataParams.put(JK.JK_GrpLevel, getGrpLevelLong());
            postDataParams.put(JK.JK_ClearCarList, false);

        } catch (JSONException xe) {
            Comm.AppendLog(this, "xxx", xe);
            Log.d("------", xe.toString());
            xe.printStackTrace();
        }

        // onHttpURLCtrlListener acts only on items whose _szFunc is "SaveOrgGpInfo", so this
        // action name and that check must stay in step.
        final String METHOD_ID = "Organization/OrgGrpInfo";
        String szAction = "SaveOrgGpInfo";

        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szAction, false, METHOD_ID, postDataParams);

        clsApp gApp = (clsApp)getApplication();
        // When the controller refuses the request, its error text is shown and the overlay stays
        // hidden, so the user can press save again.
        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return;
        }

        // Showing the overlay marks a request as in flight. Removing the up arrow keeps the user
        // from leaving before the reply arrives.
        _pg.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false); //disable back key
    }

    /**
     * Returns true as soon as any of the nine switches differs from its stored flag; later
     * comparisons are then skipped.
     */
    private boolean IsDirty() {
        boolean bDirty = false;

        if (bDirty==false)
            bDirty = _swIsAdmin.isChecked() != _orggpItem.IsAdmin();
        if (bDirty==false)
            bDirty = _swIsGate.isChecked() != _orggpItem.IsGate();
        if (bDirty==false)
            bDirty = _swIsHide.isChecked() != _orggpItem.IsHide();
        if (bDirty==false)
            bDirty = _swIsOfficer.isChecked() != _orggpItem.IsOfficer();
        if (bDirty==false)
            bDirty = _swCanSendinvite.isChecked() != _orggpItem.CanSendInvite();
        if (bDirty==false)
            bDirty = _swCanVerifyVisitor.isChecked() != _orggpItem.CanVerifyVisitor();
        if (bDirty==false)
            bDirty = _swIsFinancial.isChecked() != _orggpItem.IsFinancial();
        if (bDirty==false)
            bDirty = _swCanSeeVisitorReport.isChecked() != _orggpItem.CanSeeVisitorHistoryList();
        if (bDirty==false)
            bDirty = _swCanSeeInvitorReport.isChecked() != _orggpItem.CanSeeinvitorList();

        return bDirty;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlebar_save_yes_no, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // While a save is pending, menu presses go to the base class, so a second save or a
        // discard cannot start mid-request.
        if(_pg.getVisibility()==View.VISIBLE) //processing
        {
            return super.onOptionsItemSelected(item);
        }

        if (id == R.id.action_save) {

            // If nothing changed, the screen closes with RESULT_CANCELED and no request is sent.
            if (IsDirty()==true) { //truly has changed
                DoSave();

            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        else if (id == android.R.id.home) //back
        {
            // Unsaved changes trigger a discard prompt. Yes finishes without an explicit result;
            // No only closes the dialog and keeps the edits.
            if (IsDirty()==true) { //truly has changed
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                finish();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.dialog_msg_discard)).setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                        .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
            }
            else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        return true;
    }


    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        JSONObject jsonObj = null;
        JSONArray jsonArr = null;
        String szRespone = objResponse.toString();

        // The overlay is hidden and back re-enabled before any early return, so every reply leaves
        // the screen usable again.
        _pg.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//enable back key

        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
        // An error whose _lSendRefID is 0 ends handling here. Any other error falls through, but
        // jsonObj stays null, so nothing further happens.
        if (er!=null) {
            if (er._lSendRefID==0L) //time out or exception
                return;
        }

        try {
            Log.d("------Http", szRespone);
            if (er==null) {
                // A reply starting with "[" is parsed as an array, which the save branch does not
                // use.
                if (szRespone.startsWith(("["))) //ary
                    jsonArr = new JSONArray(szRespone);
                else
                    jsonObj = new JSONObject(szRespone);
            }

            // A save reply must carry both the car-plate list and the group-detail list. Both are
            // written locally before the caller receives RESULT_OK.
            if (jsonObj != null && httpURLItem._szFunc.equals("SaveOrgGpInfo")) {
                OrgGpListDB db = new OrgGpListDB(this);
                db.updateCarPlate(jsonObj.getJSONArray(JK.JK_ListOfCarPlate),0L);
                db.updateGrpItem(jsonObj.getJSONArray(JK.JK_ListOfOrgDtl));
                setResult(RESULT_OK);
                finish();
            }
        }
        catch (JSONException e) {
            Comm.AppendLog(this, "onHttpURLCtrlListener", e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }
}
