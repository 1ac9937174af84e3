/*
 * Shows and edits one group entry of an organization, and lets the viewer save its name, address,
 * memo and car plates or delete the entry. The entry is loaded from local tables by the group,
 * organization and user ids passed in the intent. onCreate fills the form and decides which fields
 * are editable and which action links show, based on the viewer's own group item (admin, officer
 * or plain member) and the organization's level. Saving and deleting post JSON through the
 * application's shared HTTP controller. The reply arrives in onHttpURLCtrlListener, which tells
 * the two requests apart by function name, writes the result into local tables and finishes with
 * RESULT_OK.
 */
package com.dormetro;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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
 * Implements the controller's listener so replies to the save and delete requests it submits come
 * back to onHttpURLCtrlListener.
 */
public class OrgGpInfoActivity extends
        AppCompatActivity  implements HttpURLCtrl.HttpURLCtrlListener
{
    private JSONObject _jsonObj;
    /**
     * The group entry being shown: the first row of TblOrgGrpList whose GrpID equals _lGrpID.
     */
    private OrgGpListAdapter.OrgGpListItem _orggpItem;
    /**
     * The viewer's own group entry in this organization; its admin and officer flags decide
     * editing rights, link visibility and whether the save menu appears.
     */
    private OrgGpListAdapter.OrgGpListItem _orggpItemMe;

    private long _lOrgID;

    private long _lUserID;

    private long _lGrpID;

    /**
     * Full-screen progress overlay, shown once a request is sent and hidden again when a reply
     * ends in error.
     */
    private RelativeLayout _pg;

    /**
     * Vertical container of car plate rows; AddCarPlateBox appends rows after its existing
     * children and GetCarPlate reads them back.
     */
    private LinearLayout _layoutVCarPlate;
    private LinearLayout _layoutPhoneBoxHeader;
    private EditText _txtName;
    private EditText _txtAddress;
    private EditText _txtMemo;

    private OrgListAdapter.OrgListItem _orgItem;

    private boolean _bDirty = false;
    private long _RowVersion = 0;

    /**
     * The text first placed in the name box; IsDirty compares against it because the box may show
     * the user's own name rather than the group display name.
     */
    private String _szPrevName;

    private TextView _tvOrgGrpDelete;
    private TextView _tvOrgGrpLevel;

    /**
     * Set when a save is started and cleared when sending fails or the reply ends in error; while
     * it is true, onOptionsItemSelected ignores every menu item, including home.
     */
    private boolean _bSaving = false;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_gp_info);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        _pg =(RelativeLayout) findViewById(R.id.layoutProgress);
        // The overlay is stretched to cover the whole screen so that, once visible, it sits over
        // the form.
        _pg.getLayoutParams().height=LinearLayout.LayoutParams.MATCH_PARENT;
        _pg.getLayoutParams().width=LinearLayout.LayoutParams.MATCH_PARENT;
        _pg.setVisibility(View.GONE);

        Intent in = getIntent();

        // Missing extras become 0, and that 0 is then used in the queries below.
        _lGrpID = in.getLongExtra("GrpID",0);
        _lOrgID = in.getLongExtra("OrgID",0);
        _lUserID = in.getLongExtra("UserID",0);

        OrgGpListDB db = new OrgGpListDB(this);
        // The id is concatenated into the SQL text, and get(0) requires the query to return at
        // least one row; the same holds for the organization query below.
        List<OrgGpListAdapter.OrgGpListItem> itemAry = db.getOrgGpList("select * from TblOrgGrpList where GrpID=" + _lGrpID);
        _orggpItem = itemAry.get(0);
        _orggpItemMe = db.getMyGrpItem(_lOrgID);

        OrgListDB db2 = new OrgListDB(this);
        List<OrgListAdapter.OrgListItem> itemAry2;
        itemAry2 = db2.getOrgList("SELECT  * FROM TblOrgList WHERE OrgID=" + _lOrgID + "; ");
        _orgItem = itemAry2.get(0);

        _txtName = (EditText) findViewById(R.id.txtName);
        // An empty group display name with an attached user record shows the user's name instead;
        // DoSave turns that name back into an empty display name.
        if ( _orggpItem._szUserGrpDispName.length() == 0 && _orggpItem._userItem != null)
        {
            _szPrevName = _orggpItem._userItem._szUserName;
            _txtName.setText(_orggpItem._userItem._szUserName);
        }
        else
        {
            _szPrevName = _orggpItem._szUserGrpDispName;
            _txtName.setText(_orggpItem._szUserGrpDispName);
        }
        _txtAddress = (EditText) findViewById(R.id.txtAddress);
        _txtAddress.setText(_orggpItem._szAddress);
        _txtMemo = (EditText) findViewById(R.id.txtMemo);
        _txtMemo.setText(_orggpItem._szMemo);

        // Plain members (neither admin nor officer) get each field made read-only when the
        // organization level does not let members input it; admins and officers can always edit.
        if ( !_orggpItemMe.IsAdmin() && !_orggpItemMe.IsOfficer() )
        {
            if ( !OrgLevelActivity.canMemberCanInputAddress(_orgItem._lOrgLevel))
            {
                _txtAddress.setFocusable(false);
                _txtAddress.setClickable(false);
            }
            if ( !OrgLevelActivity.canMemberCanInputMemo(_orgItem._lOrgLevel))
            {
                _txtMemo.setFocusable(false);
                _txtMemo.setClickable(false);
            }
            if ( !OrgLevelActivity.canMemberCanInputName(_orgItem._lOrgLevel))
            {
                _txtName.setFocusable(false);
                _txtName.setClickable(false);
            }
        }

        _tvOrgGrpDelete = (TextView) findViewById(R.id.tvOrgGrpDelete);
        _tvOrgGrpDelete.setOnClickListener(new View.OnClickListener() {
            // Both links share DoClick, which tells them apart by comparing the clicked view
            // against the two fields.
            public void onClick(View v) { DoClick(v); };
        });
        _tvOrgGrpLevel = (TextView) findViewById(R.id.tvOrgGrpLevel);
        _tvOrgGrpLevel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { DoClick(v); };
        });

        _layoutVCarPlate = (LinearLayout) findViewById(R.id.layoutVCarPlate);
        _layoutPhoneBoxHeader = (LinearLayout) findViewById(R.id.layoutPhoneBoxHeader);
        ImageView ib = (ImageView) findViewById(R.id.ibPhoneBoxHeader);
        ib.setOnClickListener( new View.OnClickListener()
        {
           // The header icon appends an empty editable plate row.
           public void onClick(View v){DoClickAddCarPlate(v,true);}
        });
        // Plain members without plate permission lose the add icon; AddCarPlateBox repeats the
        // check so that existing plates render as plain text.
        if ( !_orggpItemMe.IsAdmin() && !_orggpItemMe.IsOfficer() )
        {
            if ( !OrgLevelActivity.canMemberCanInputCarPlate(_orgItem._lOrgLevel))
            {
                ib.setVisibility(View.GONE);
            }
        }

        // One row is added per stored plate in list order; IsDirty relies on that order when
        // comparing position by position.
        if ( _orggpItem._CarPlateList != null)
        {
            for ( int i = 0; i < _orggpItem._CarPlateList.size(); i ++)
            {
                AddCarPlateBox(_orggpItem._CarPlateList.get(i)._szCarPlate);
            }
        }

        // Admins see both links but cannot delete their own group. Officers lose both links on
        // admin or officer entries, so an officer viewing another officer sees neither. Plain
        // members never see them.
        if ( _orggpItemMe.IsAdmin() )
        {

            if ( _orggpItemMe._grpid == _orggpItem._grpid)
            {
                _tvOrgGrpDelete.setVisibility(View.INVISIBLE);
            }
        }
        else if ( _orggpItemMe.IsOfficer())
        {
            if (_orggpItem.IsAdmin() || _orggpItem.IsOfficer())
            {
                _tvOrgGrpDelete.setVisibility(View.INVISIBLE);
                _tvOrgGrpLevel.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            _tvOrgGrpDelete.setVisibility(View.INVISIBLE);
            _tvOrgGrpLevel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Delete asks for confirmation first, and only the positive button calls DoDelete; the
     * negative button shares the listener and does nothing. The level link opens
     * OrgGpLevelActivity with the three ids under request code 32.
     */
    public void DoClick(View v)
    {
        if (v == _tvOrgGrpDelete)
        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if ( which == DialogInterface.BUTTON_POSITIVE )
                    {
                        DoDelete();
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.dialog_msg_delete)).setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
        }
        else if ( v == _tvOrgGrpLevel)
        {
            Intent in = new Intent(getApplicationContext(),OrgGpLevelActivity.class);
            in.putExtra("OrgID",_lOrgID);
            in.putExtra("GrpID",_lGrpID);
            in.putExtra("UserID",_lUserID);
            startActivityForResult(in, 32);
        }
    }

    private void DoDelete()
    {
        JSONObject postDataParams = null;
        try
        {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_GrpID, _lGrpID);
        }
        catch (JSONException e)
        {
            Comm.AppendLog(this,"DoDelete", e);
            Log.e("------", e.toString());
            e.printStackTrace();
        }

        // The name "DeleteGrpInfo" is what onHttpURLCtrlListener matches to take the delete
        // branch.
        String szLastConnURL = "Organization/DelOrgGrp";
        String szLastConnName = "DeleteGrpInfo";
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this,
                szLastConnName,
                false,
                szLastConnURL,
                postDataParams
        );
        clsApp gApp;
        gApp = (clsApp)getApplication();
        // A false return means the request was not sent; the controller's _szErr text is shown and
        // the overlay stays hidden.
        if ( !gApp._httpURLCtrl.run(httpURLItem))
        {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return;
        }
        // After sending, the overlay is shown and the up arrow is hidden until the reply finishes
        // the screen.
        _pg.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Appends one horizontal row to _layoutVCarPlate. Plain members without plate permission get a
     * read-only TextView and a null return. Everyone else gets an EditText with weight 1.0 plus a
     * 36dp minus icon with weight 0.1, and the icon is returned.
     */
    private ImageView AddCarPlateBox(String szCarPlate)
    {
        LinearLayout layoutHCarPlate;
        layoutHCarPlate = new LinearLayout(this);
        layoutHCarPlate.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        if ( !_orggpItemMe.IsAdmin() && !_orggpItemMe.IsOfficer() )
        {
            if ( !OrgLevelActivity.canMemberCanInputCarPlate(_orgItem._lOrgLevel))
            {
                TextView et = new TextView(this);
                et.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0.1f));
                et.setPadding(5, 5, 5, 5);
                et.setText(szCarPlate);
                layoutHCarPlate.addView(et);
                _layoutVCarPlate.addView(layoutHCarPlate);
                return null;
            }
        }

        LinearLayout.LayoutParams params;
        EditText et = new EditText(this);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f);
        et.setLayoutParams(params);
        et.setPadding(5, 10, 15, 10);
        et.setBackgroundColor(getResources().getColor(R.color.color_white));
        et.setHint(R.string.car_plate);
        et.setText(szCarPlate);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        layoutHCarPlate.addView(et);

        ImageView ib = new ImageView(this);
        params = new LinearLayout.LayoutParams(
                (int)Comm.convertDpToPixels(36,this),
                (int)Comm.convertDpToPixels(36,this),
                0.1f);
        params.setMargins(0, 0, 0, 0);
        ib.setLayoutParams(params);
        ib.setBackgroundColor(getResources().getColor(R.color.color_white));
        ib.setPadding(5, 5, 5, 5);
        ib.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ib.setImageResource(R.drawable.ic_minus);
        ib.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v){DoClickAddCarPlate(v,false);}
        });
        // The icon's tag holds its own row, so the remove handler can drop the whole row without
        // searching for it.
        ib.setTag(layoutHCarPlate);
        layoutHCarPlate.addView(ib);

        _layoutVCarPlate.addView(layoutHCarPlate);

        return ib;
    }

    /**
     * bAdd is true from the header icon, which appends a blank row, and false from a row's minus
     * icon, which removes that row through the view's tag.
     */
    public void DoClickAddCarPlate(View v,Boolean bAdd)
    {
        if ( bAdd )
        {
            AddCarPlateBox("");
        }
        else
        {
            LinearLayout layoutHCarPlate = (LinearLayout) v.getTag();
            _layoutVCarPlate.removeView(layoutHCarPlate);
        }
    }
    /**
     * Collects the trimmed, non-empty text of every row in screen order; EditText is a TextView
     * subclass, so editable and read-only rows both match, while the minus icons are skipped. Rows
     * "ABC 1", "" and " X9 " yield ["ABC 1", "X9"], so blank rows never reach IsDirty or DoSave.
     */
    public List<String> GetCarPlate()
    {
        List<String> lstCarPlate= new ArrayList<String>();
        // child 0 is the header row, plate rows start at 1
        for ( int i = 1; i < _layoutVCarPlate.getChildCount(); i ++ )
        {
            LinearLayout layoutHCarPlate = (LinearLayout) _layoutVCarPlate.getChildAt(i);
            for (int j = 0; j < layoutHCarPlate.getChildCount(); j++ )
            {
                View view = layoutHCarPlate.getChildAt(j);
                // Read-only rows hold a plain TextView, not an EditText; both are collected so
                // plates shown to members who may not edit them are still sent on save.
                if ( view instanceof TextView)
                {
                    String szText = ((TextView) view).getText().toString().trim();
                    if ( szText.length() > 0 )
                    {
                        lstCarPlate.add(szText);
                    }
                }
            }
        }
        return lstCarPlate;
    }

    private boolean DoSave()
    {
        String szName = _txtName.getText().toString().trim();
        // Sending an empty name when the text equals the user's name keeps the user's name from
        // being stored as a group display name.
        if ( _orggpItem._userItem != null && szName.equals(_orggpItem._userItem._szUserName))
            szName = "";

        List<String> lstCarPlate = GetCarPlate();
        JSONArray jsonAry;
        try
        {
            jsonAry = new JSONArray();
            // Each plate gets a 1-based index as a string, so two plates are sent as "1" and "2"
            // in screen order.
            for (int i = 0; i < lstCarPlate.size(); i++)
            {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put(JK.JK_Index, Integer.toString(i+1));
                jsonObj.put(JK.JK_CarPlate, lstCarPlate.get(i));
                jsonAry.put(jsonObj);
            }
        }
        catch (JSONException e)
        {
            Comm.AppendLog(this,"DoSave", e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
            return  false;
        }
        JSONObject postDataParams = null;
        try
        {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_GrpID, _lGrpID);
            postDataParams.put(JK.JK_UserID, _lUserID);
            postDataParams.put(JK.JK_DisplayName, szName);
            postDataParams.put(JK.JK_Address, _txtAddress.getText().toString().trim());
            // Office is always sent empty from this screen.
            postDataParams.put(JK.JK_Office, "");
            postDataParams.put(JK.JK_Memo, _txtMemo.getText().toString().trim());
            postDataParams.put(JK.JK_CarPlateList, jsonAry);
            // The flag is true when no plates remain, for example after every row was removed, so
            // the server is told to clear the list.
            postDataParams.put(JK.JK_ClearCarList, lstCarPlate.size() == 0 );
        }
        catch (JSONException e)
        {
            Comm.AppendLog(this,"DoSave", e);
            Log.d("------",e.toString());
            e.printStackTrace();
            return  false;
        }

        // The name "SaveOrgGpInfo" selects the save branch in onHttpURLCtrlListener.
        String szLastConnURL = "Organization/OrgGrpInfo";
        String szLastConnName = "SaveOrgGpInfo";
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this,
                szLastConnName,
                false,
                szLastConnURL,
                postDataParams
        );

        clsApp gApp;
        gApp = (clsApp)getApplication();
        // A false return leads onOptionsItemSelected to clear _bSaving, so the user can try again.
        if ( !gApp._httpURLCtrl.run(httpURLItem))
        {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }
        // Returning true leaves _bSaving set until the reply arrives.
        _pg.setVisibility(View.VISIBLE);
        return true;
    }
    /**
     * Checks stop at the first difference. Name is compared with _szPrevName, address and memo
     * with the stored values, and plates first by count and then position by position. Stored [A,
     * B] against form [B, A] counts as changed even though the same plates are present.
     */
    private boolean IsDirty()
    {
        boolean bDirty = false;
        if ( !bDirty ) bDirty = !_txtName.getText().toString().trim().equals(_szPrevName);
        if ( !bDirty ) bDirty = !_txtAddress.getText().toString().trim().equals(_orggpItem._szAddress);
        if ( !bDirty ) bDirty = !_txtMemo.getText().toString().trim().equals(_orggpItem._szMemo);

        if ( !bDirty )
        {
            List<String> lstCarPlate = GetCarPlate();
            if (_orggpItem._CarPlateList == null)
            {
                if (lstCarPlate.size() > 0)
                    bDirty = true;
            }
            else
            {
                if (_orggpItem._CarPlateList.size() != lstCarPlate.size())
                {
                    bDirty = true;
                }
                else
                {
                    for (int i = 0; i < _orggpItem._CarPlateList.size(); i++)
                    {
                        if ( !_orggpItem._CarPlateList.get(i)._szCarPlate.equals(lstCarPlate.get(i)))
                        {
                            bDirty = true;
                            break;
                        }
                    }
                }
            }
        }
        return bDirty;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // The save menu appears only for admins, officers, or a viewer looking at their own group;
        // others get no menu items but keep the up arrow.
        if ( _orggpItemMe.IsAdmin() || _orggpItemMe.IsOfficer() || _orggpItemMe._grpid == _orggpItem._grpid)
            getMenuInflater().inflate(R.menu.titlebar_save_yes_no, menu);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Consuming every item while a save is pending stops a second save or a discard dialog
        // from starting.
        if ( _bSaving)
        {
            return true;
        }
        if (id == R.id.action_save)
        {
            // An unchanged form closes with RESULT_CANCELED without contacting the server.
            if ( IsDirty())
            {
                _bSaving = true;
                if ( !DoSave() )
                {
                    _bSaving = false;
                }
            }
            else
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        else if (id == android.R.id.home)
        {
            // Unsaved edits trigger a discard prompt; yes finishes without setting a result, so
            // the caller gets the default RESULT_CANCELED.
            if ( IsDirty())
            {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.dialog_msg_discard)).setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                        .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
            }
            else
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        return  true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The masked request code is compared with 32, the code used to open the level screen;
        // that result triggers nothing here, and every other code goes to the superclass.
        byte bRequestCode = (byte)(requestCode & 0xffff);

        if (bRequestCode == 32)
        {
        }
        else
            super.onActivityResult(bRequestCode, resultCode, data);
    }


    @Override
    public void onHttpURLCtrlListener(final HttpURLCtrl.HttpURLItem httpURLItem, final StringBuffer objResponse) {
        JSONObject jsonObj;
        JSONArray jsonAry;
        String szRespone = objResponse.toString();
        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
        // A server error carrying a zero send reference ends handling here and re-enables saving;
        // an error with a non-zero reference leaves jsonObj null and ends handling below.
        if ( er != null && er._lSendRefID == 0)
        {
            _bSaving = false;
            return;
        }
        try
        {
            jsonObj = null;
            Log.d("------Http",szRespone);

            if ( er == null)
            {
                // A reply starting with "[" is parsed as an array and leaves jsonObj null, so only
                // object replies get past the next check.
                if (szRespone.startsWith("["))
                {
                    jsonAry = new JSONArray(szRespone);
                } else
                {
                    jsonObj = new JSONObject(szRespone);
                }
            }
            // Error replies and array replies both end here, clearing _bSaving and hiding the
            // overlay while the screen stays open.
            if ( jsonObj == null )
            {
                _bSaving = false;
                _pg.setVisibility(View.GONE);
                return;
            }

            // Delete reply: the first header row updates the organization list entry, the
            // deleted-group rows go to the group table, and the invite is marked deleted with the
            // returned id, row version and time.
            if ( httpURLItem._szFunc.equals("DeleteGrpInfo"))
            {
                OrgGpListDB orggpListDB = new OrgGpListDB(this);
                JSONArray jsonAryOrgHdr = jsonObj.getJSONArray(JK.JK_ListOfOrgHdr);
                if ( jsonAryOrgHdr.length() > 0 )
                {
                    JSONObject jsonObjOrgHdr = jsonAryOrgHdr.getJSONObject(0);
                    OrgListDB orgListDB = new OrgListDB(this);
                    orgListDB.updateItem(jsonObjOrgHdr,false);
                }

                JSONArray jsonAryOrgGrpDel = jsonObj.getJSONArray(JK.JK_ListOfOrgGrpDel);
                if ( jsonAryOrgGrpDel.length() > 0) orggpListDB.updateGrpItem(jsonAryOrgGrpDel);
                InviteListDB inviteListDB = new InviteListDB(this);
                inviteListDB.DeleteMarkItem(jsonObj.getLong(JK.JK_OrgGrpID),
                        jsonObj.getLong(JK.JK_OrgGrpDelRowVersion),
                        jsonObj.getLong(JK.JK_DeleteTime));

                // The broadcast tells other screens that organization tables changed.
                this.sendBroadcast(new Intent("TOKEN_BROADCAST_UPDATE_DB_ORG"));

                Intent in = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("IsDelete",true);
                bundle.putLong("GrpID",_lGrpID);
                in.putExtras(bundle);

                // The result carries IsDelete true plus the group id, so the caller can tell a
                // delete from a save.
                setResult(RESULT_OK, in);
                clsApp application = (clsApp)getApplication();
                finish();
            }
            else if ( httpURLItem._szFunc.equals("SaveOrgGpInfo"))
            {
                JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfOrgDtl);
                OrgGpListDB db = new OrgGpListDB(this);
                // When the server echoes ClearCarList as true, the group id of the first detail
                // row is passed so that group's plates are cleared; otherwise 0 is passed.
                db.updateCarPlate(jsonObj.getJSONArray(JK.JK_ListOfCarPlate),(jsonObj.getBoolean(JK.JK_ClearCarList) ? jsonAryDtl.getJSONObject(0).getLong(JK.JK_GrpID):0));
                db.updateGrpItem(jsonAryDtl);

                Intent in = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("IsDelete",false);
                bundle.putLong("GrpID",_lGrpID);
                in.putExtras(bundle);

                setResult(RESULT_OK, in);
                finish();
            }
        }
        catch (JSONException e)
        {
            Comm.AppendLog(this,"onHttpURLCtrlListener", e);
            _bSaving = false;
            _pg.setVisibility(View.GONE);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }


}
