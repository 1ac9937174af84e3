/*
 * Shows and edits one organization's name, description and picture, creating a new organization
 * when the incoming OrgID is 0 and letting admins delete it or open the level editor. onCreate
 * fills the form from the local organization and group tables and makes it read-only for
 * non-admins. Saving is a chain of asynchronous requests through the application's shared
 * HttpURLCtrl: a changed picture is uploaded first under a send reference number, and the reply
 * handler then sends the name, description and member list with that number. Every reply comes
 * back to onHttpURLCtrlListener, which dispatches on the request name, writes the returned rows
 * into the local databases and finishes with a result for the caller. While a request is pending,
 * the progress overlay covers the screen and the Up button is hidden, and during a save _bSaving
 * makes the menu ignore further taps.
 */
package com.dormetro;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dormetro.profileimg.ImageCaptureActivity;
import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.JSONFile;
import com.dormetro.utility.SharedPrefManager;
import com.dormetro.utility.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the HttpURLCtrl listener for each request it starts, so every server reply
 * for delete, picture upload and data save comes back to onHttpURLCtrlListener in this class.
 */
public class OrgInfoActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener
{
    // widget
    private RelativeLayout _pg;
    private ImageView _ivOrgInfoCamera, _ivOrgInfoImage;
    private TextView _txtOrgInfoDelete, _txtOrgInfoEditUserLevel;
    private EditText _txtOrgInfoName, _txtOrgInfoDesp;

    // variable
    private boolean _bImgDirty = false;
    /**
     * _lOrgID is 0 while creating a new organization and is replaced by the server's OrgID after a
     * successful save.
     */
    private long _lRowVersion = 0, _lOrgID, _lGrpID;
    /**
     * The three paths stay empty until a picture is captured, and the empty checks in the
     * SaveOrgInfo reply rely on that. _szOrgInfoName and _szOrgInfoDesp hold the values loaded in
     * onCreate and are the baseline that IsDirty compares the edited text against.
     */
    private String _szFileTN = "", _szFileFS = "", _szFileCS = "", _szOrgInfoName, _szOrgInfoDesp;
    /**
     * Stays null for a new organization because it is only loaded when _lOrgID is not 0;
     * onCreateOptionsMenu treats null as permission to save.
     */
    private OrgGpListAdapter.OrgGpListItem _orggpItem;
    /**
     * True from the moment a save starts until it fails or its reply reports an error; while true,
     * onOptionsItemSelected ignores every menu item, including Up.
     */
    private boolean _bSaving = false;

/////////////////////////////////////////////////////////////////////////////
//  constructor & initiation
/////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_info);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }

        Intent in = getIntent();
        // getLong returns 0 when the key is absent, so a missing OrgID also opens the screen in
        // create mode.
        _lOrgID = in.getExtras().getLong("OrgID");

        _pg = (RelativeLayout)findViewById(R.id.layoutProgress);
        // The progress layout is stretched over the whole screen, so while it is visible it covers
        // the form during a request.
        _pg.getLayoutParams().height = RelativeLayout.LayoutParams.FILL_PARENT;
        _pg.getLayoutParams().width = RelativeLayout.LayoutParams.FILL_PARENT;
        _pg.setVisibility(View.GONE);
        _ivOrgInfoCamera = (ImageView) findViewById(R.id.ivOrgInfoCamera);
        _ivOrgInfoCamera.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DoClick(v);
            }
        });
        _txtOrgInfoDelete = (TextView) findViewById(R.id.txtOrgInfoDelete);
        _txtOrgInfoDelete.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DoClick(v);
            }
        });
        _txtOrgInfoEditUserLevel = (TextView) findViewById(R.id.txtOrgInfoEditUserLevel);
        _txtOrgInfoEditUserLevel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DoClick(v);
            }
        });
        _txtOrgInfoName = (EditText) findViewById(R.id.txtOrgInfoName);
        _txtOrgInfoDesp = (EditText) findViewById(R.id.txtOrgInfoDesp);
        _ivOrgInfoImage = (ImageView) findViewById(R.id.ivOrgInfoImage);

        // Create mode has nothing to delete, no stored picture and no member levels yet, so those
        // views are hidden and the baseline strings are empty. Any typed name therefore counts as
        // a change.
        if (_lOrgID == 0)
        {
            _txtOrgInfoDelete.setVisibility(View.GONE);
            _szOrgInfoName = "";
            _szOrgInfoDesp = "";

            _ivOrgInfoImage.setVisibility(View.GONE);
            _txtOrgInfoEditUserLevel.setVisibility(View.GONE);
        }
        else
        {
            // show info
            OrgListDB db = new OrgListDB(this);
            // Expects the organization to already be in the local table; get(0) on an empty result
            // would throw before the form is shown.
            OrgListAdapter.OrgListItem orgItem = (OrgListAdapter.OrgListItem)db.getOrgList("SELECT  * FROM TblOrgList WHERE OrgID=" + _lOrgID + "; ").get(0);
            OrgGpListDB dbGp = new OrgGpListDB(this);
            // Must return an item for an existing organization, because IsAdmin is called on it
            // just below and again in onCreateOptionsMenu.
            _orggpItem = dbGp.getMyGrpItem(_lOrgID);

            _txtOrgInfoName.setText(orgItem._szName);
            _szOrgInfoName = orgItem._szName;
            _txtOrgInfoDesp.setText(orgItem._szMemo);
            _szOrgInfoDesp = orgItem._szMemo;

            // Kept from the stored row; it is not sent in any request built here.
            _lRowVersion = orgItem._lRowVersion;

            // only admin can write
            if (_orggpItem.IsAdmin() == false)
            {
                _txtOrgInfoName.setFocusable(false);
                _txtOrgInfoName.setClickable(false);
                _txtOrgInfoDesp.setFocusable(false);
                _txtOrgInfoDesp.setClickable(false);

                _ivOrgInfoCamera.setVisibility(View.INVISIBLE);
                _txtOrgInfoEditUserLevel.setVisibility(View.INVISIBLE);
                _txtOrgInfoDelete.setVisibility(View.INVISIBLE);
            }

            // download file
            clsApp gApp = (clsApp)getApplication();
            // A download is queued only when the stored thumbnail token is non-empty; the download
            // controller fills _ivOrgInfoImage from the profile directory.
            if (orgItem._szTNFileToken.length() != 0)
                gApp._downloadImgCtl.addDownload(orgItem._szTNFileToken, Storage.getProfileDir(this), _ivOrgInfoImage, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only a null item (create mode) or an admin gets the save menu, so non-admins can only
        // leave with Up.
        if (_orggpItem == null || _orggpItem.IsAdmin()) // only admin can save
            getMenuInflater().inflate(R.menu.titlebar_save_yes_no, menu);

        return true;
    }

/////////////////////////////////////////////////////////////////////////////
//  dispatch
/////////////////////////////////////////////////////////////////////////////

    public void DoClick(View v)
    {
        // All three click listeners forward here and the branch is chosen by comparing the clicked
        // view with the stored references.
        if (v == _ivOrgInfoCamera) // change organization image
        {
            Intent in = new Intent(getApplicationContext(), ImageCaptureActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("CaptureType", 2);
            bundle.putInt("StartCamFrontBack", 1);
            in.putExtras(bundle);
            // Request code 13 is the value onActivityResult matches to pick up the captured image
            // paths.
            startActivityForResult(in, 13);
        }
        else if (v == _txtOrgInfoDelete) // delete
        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Only the Yes button starts the delete; No closes the dialog without sending
                    // anything.
                    if (which == DialogInterface.BUTTON_POSITIVE) // yes
                        DoDelete();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(OrgInfoActivity.this);
            builder.setMessage(getResources().getString(R.string.dialog_msg_delete)).setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
            .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
        }
        else if (v == _txtOrgInfoEditUserLevel)
        {
            Intent in = new Intent(getApplicationContext(), OrgLevelActivity.class);
            in.putExtra("OrgID", _lOrgID);
            // Request code 31 is matched in onActivityResult, where it needs no follow-up.
            startActivityForResult(in, 31);
        }
    }

    /**
     * Sends the delete request for _lOrgID; the outcome is handled in the DeleteOrgInfo branch of
     * onHttpURLCtrlListener.
     */
    private void DoDelete()
    {
        JSONObject postDataParams = null;
        try
        {
            postDataParams = new JSONObject();
            postDataParams.put(JK.JK_AppVersion, 74);
            postDataParams.put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(this));
            postDataParams.put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(this));
            postDataParams.put(JK.JK_OrgID, _lOrgID);
        }
        catch (JSONException e)
        {
            Log.e("------", e.toString()); // do nothing just log
            e.printStackTrace();
        }

        String szLastConnURL = "Organization/DelOrgMain";
        String szLastConnName = "DeleteOrgInfo";

        // The name DeleteOrgInfo is the key that onHttpURLCtrlListener compares against _szFunc to
        // route the reply.
        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);

        clsApp gApp = (clsApp) getApplication();
        // When run refuses the request, the controller's error text is shown and the screen stays
        // usable, because the overlay has not been shown yet.
        if (gApp._httpURLCtrl.run(httpURLItem1) == false)
        {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return;
        }

        _pg.setVisibility(View.VISIBLE);
        // Up is hidden so the user cannot leave while the delete is pending; the reply handler
        // shows it again on failure.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * First step of a save. With no new picture it goes straight to DoSaveData with a reference of
     * 0; otherwise it uploads the files and returns, and the data is sent later from the reply
     * handler. Returns false when the request could not be started, so the caller can clear
     * _bSaving.
     */
    private boolean DoSaveImage()
    {
        // create file list
        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<>();

        if (_bImgDirty == true)
            jsonFileList.add(JSONFile.CreateJSONFileItem(5, 0, _szFileTN, _szFileFS, _szFileCS));

        if (jsonFileList.size() == 0) // take a short cut as no image to save
            return DoSaveData(0);

        // random sending refID
        final long lSendRefID = Comm.getUniqueNumber(this);

        JSONObject postDataParams;
        try
        {
            postDataParams = new JSONObject();
            postDataParams.put(JK.JK_AppVersion, 74);
            postDataParams.put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(this));
            postDataParams.put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(this));
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));
        }
        catch (JSONException e)
        {
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }

        String szLastConnURL = "Common/SaveFile";
        String szLastConnName = "SaveOrgInfo_File";// add info picture

        // This constructor also takes the file list, so the thumbnail, full-size and third
        // captured file travel with the request.
        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams, jsonFileList);
        // uploading images
        clsApp gApp = (clsApp) getApplication();
        if (gApp._httpURLCtrl.run(httpURLItem1) == false)
        {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }

        _pg.setVisibility(View.VISIBLE);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(false);

        return true;
    }

    /**
     * Sends the organization record with lSendRefID, which is 0 when no picture was uploaded. Its
     * reply is handled in the SaveOrgInfo branch, where the local tables are updated and the
     * screen closes.
     */
    private boolean DoSaveData(long lSendRefID)
    {
        // Trimmed values are sent, the same form that IsDirty and the empty-name check use.
        String szOrgInfoName = _txtOrgInfoName.getText().toString().trim();
        String szOrgInfoDesp = _txtOrgInfoDesp.getText().toString().trim();

        // add selected friends as group members
        clsApp gApp = (clsApp) getApplication();
        JSONObject postDataParams;
        try
        {
            JSONArray jsonAry = new JSONArray();
            JSONObject jsonObj = new JSONObject();

            // A member list is built only when another screen left IDs in _longListPassing;
            // otherwise an empty array is sent.
            if (gApp._longListPassing != null)
            {
                List<String> szCL = new ArrayList<>();
                List<Long> lCL = new ArrayList<>();
                long MyID = Comm.getMyID(this);

                // add myself to group
                jsonObj.put(JK.JK_UserID, MyID);
                jsonObj.put(JK.JK_GrpLevel, 1L);
                jsonAry.put(jsonObj);
                // add other members
                for (int i = 0; i < gApp._longListPassing.size(); i++)
                {
                    // Skips the current user so they are not listed a second time at level 0;
                    // other repeated IDs are sent as they are.
                    if (MyID == gApp._longListPassing.get(i))
                        continue;

                    jsonObj = new JSONObject();
                    jsonObj.put(JK.JK_UserID, gApp._longListPassing.get(i));
                    jsonObj.put(JK.JK_GrpLevel, 0L);
                    jsonAry.put(jsonObj);
                }
            }

            postDataParams = new JSONObject();
            postDataParams.put(JK.JK_AppVersion, 74);
            postDataParams.put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(this));
            postDataParams.put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(this));
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_OrgID, _lOrgID);
            postDataParams.put(JK.JK_Name, szOrgInfoName);
            postDataParams.put(JK.JK_Memo, szOrgInfoDesp);
            postDataParams.put(JK.JK_Keyword, "");
            postDataParams.put(JK.JK_TargetLocX, "0");
            postDataParams.put(JK.JK_TargetLocY, "0");
            postDataParams.put(JK.JK_CreateLocX, "0");
            postDataParams.put(JK.JK_CreateLocY, "0");
            postDataParams.put(JK.JK_ListOfGroup, jsonAry);
            postDataParams.put(JK.JK_OrgLevel, 0L);
        }
        catch (JSONException e)
        {
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }

        String szLastConnURL = "Organization/OrgMainInfo";
        String szLastConnName = "SaveOrgInfo";

        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        // On refusal the caller's return value of false lets onOptionsItemSelected clear _bSaving.
        // When called from the reply handler, that return value is not checked.
        if (gApp._httpURLCtrl.run(httpURLItem1) == false)
        {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }

        _pg.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Masking with 0xffff keeps the low 16 bits, and the byte cast then keeps only the low 8.
        // The codes 13 and 31 used here pass through unchanged, and the reduced value is also what
        // goes to super.
        byte bReq = (byte)(0xffff & requestCode);
        if (bReq == 13)
        {
            // A cancelled capture changes nothing, so the old picture and _bImgDirty stay as they
            // were.
            if (resultCode == RESULT_OK) // get image
            {
                _bImgDirty = true;
                Bundle extras = data.getExtras();
                _szFileTN = extras.getString("TNFilePath");
                _szFileFS = extras.getString("FSFilePath");
                _szFileCS = extras.getString("CSFilePath");

                clsApp gApp = (clsApp) getApplication();
                // The preview bitmap is taken from the application-wide _bmPassing slot, while the
                // file paths come from the result extras.
                _ivOrgInfoImage.setImageBitmap(gApp._bmPassing);
                _ivOrgInfoImage.setVisibility(View.VISIBLE);
            }
        }
        else if (bReq == 31)
        {
            // nothing to do after editing user levels
        }
        else
            super.onActivityResult(bReq, resultCode, data);
    }

    /**
     * Returns true when the trimmed name or description differs from the values loaded in
     * onCreate, or a new picture was captured. For example, a loaded name "Club" edited to "Club "
     * trims back to "Club" and is not a change.
     */
    private boolean IsDirty()
    {
        boolean bDirty = false;
        if (bDirty == false) bDirty = !_txtOrgInfoName.getText().toString().trim().equals(_szOrgInfoName);
        if (bDirty == false) bDirty = !_txtOrgInfoDesp.getText().toString().trim().equals(_szOrgInfoDesp);
        if (bDirty == false) bDirty = _bImgDirty;

        return bDirty;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();

        // Returning true consumes the tap, so while a save is in flight both Save and Up do
        // nothing.
        if (_bSaving == true)
            return true;

        if (id == R.id.action_save)
        {
            String szOrgInfoName = _txtOrgInfoName.getText().toString().trim();

            // The empty check uses the trimmed text, so a name of only spaces is rejected here.
            if (szOrgInfoName.length() == 0)
            {
                _txtOrgInfoName.setError(getString(R.string.error_invalid_register_profile_name));
                _txtOrgInfoName.requestFocus();
            }
            else if (IsDirty()) // need saving
            {
                // The flag is set before the request starts so a second tap is ignored. It is
                // cleared here only if the request could not start, or later by an error reply.
                _bSaving = true; // to prevent multiple clicking

                // save image first, then save data later
                if (DoSaveImage() == false)
                    _bSaving = false;
            }
            else
                finish();
        }
        else if (id == android.R.id.home)
        {
            // Unsaved edits need a Yes on the discard dialog before closing; otherwise Up closes
            // at once.
            if (IsDirty()) // time to ask
            {
                // ask if to discard changes
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE) // yes
                            finish();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(OrgInfoActivity.this);
                builder.setMessage(getResources().getString(R.string.dialog_msg_discard)).setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
            }
            else
                finish();
        }

        return true;
    }

/////////////////////////////////////////////////////////////////////////////
//  call back handling
/////////////////////////////////////////////////////////////////////////////

    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse)
    {
        JSONObject jsonObj = null;
        String szRespone = objResponse.toString();
        JSONArray jsonAry = null;

        // The overlay is hidden for every reply, whether it carries an error or not.
        _pg.setVisibility(View.GONE);

        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
        // An error means the save did not go through, so the saving flag and the Up button are
        // restored and the user can try again.
        if (er != null) // can not save data
        {
            // Clearing the flag and showing Up again lets the user retry or leave after a failed
            // request.
            _bSaving = false;

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            return;
        }

        try
        {
            Log.d("------Http", szRespone);
            // jsonObj and jsonAry are only read when the response carries no error.
            if (er == null) // no error
            {
                // A reply that starts with "[" is parsed as an array, which only the GetOrgGpList
                // branch reads; every other branch reads jsonObj.
                if (szRespone.startsWith("["))
                    jsonAry = new JSONArray(szRespone);
                else
                    jsonObj = new JSONObject(szRespone);
            }

            if (httpURLItem._szFunc.equals("SaveOrgInfo_File"))
            {
                // send data
                final long lSendRefID;
                try
                {
                    // The upload reply must carry the send reference; if it is missing, the data
                    // step is not sent and the handler returns.
                    lSendRefID = jsonObj.getLong(JK.JK_SendRefID);
                }
                catch (JSONException e)
                {
                    Log.d("------", e.toString());
                    e.printStackTrace();
                    return;
                }
                // Second step of the save chain: the organization record is now sent with the
                // reference of the uploaded files.
                DoSaveData(lSendRefID);
            }
            else if (httpURLItem._szFunc.equals("SaveOrgInfo")) // --- success save of data ---
            {
                // The reply holds a header row for the organization, detail rows for its groups
                // and a user list, and all three are written to the local databases before the
                // files are moved.
                JSONObject jsonObjHdr = jsonObj.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0);
                JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);

                // update users and groups
                OrgGpListDB db = new OrgGpListDB(this);
                UserDB userDB = new UserDB(this);
                userDB.updateItem(jsonObj.getJSONArray(JK.JK_ListOfUser));
                db.updateGrpItem(jsonAryDtl);

                // update Org Info
                OrgListDB orgListDB = new OrgListDB(this);
                orgListDB.updateItem(jsonObjHdr, false);

                // move captured images into the profile folder
                if (jsonObjHdr.getString(JK.JK_TNFileToken).length() > 0)
                {
                    if (_szFileTN.length() > 0)
                    {
                        Comm.copyFile(this, _szFileTN, Storage.getProfileDir(this) + Comm.getFileName(jsonObjHdr.getString(JK.JK_TNFileToken)));
                        new File(_szFileTN).delete();
                    }
                }

                if (jsonObjHdr.getString(JK.JK_FSFileToken).length() > 0)
                {
                    if (_szFileFS.length() > 0)
                    {
                        Comm.copyFile(this, _szFileFS, Storage.getProfileDir(this) + Comm.getFileName(jsonObjHdr.getString(JK.JK_FSFileToken)));
                        new File(_szFileFS).delete();
                    }
                }

                if (jsonObjHdr.getString(JK.JK_CSFileToken).length() > 0)
                {
                    if (_szFileCS.length() > 0)
                    {
                        Comm.copyFile(this, _szFileCS, Storage.getProfileDir(this) + Comm.getFileName(jsonObjHdr.getString(JK.JK_CSFileToken)));
                        new File(_szFileCS).delete();
                    }
                }

                clsApp gApp = (clsApp) getApplication();
                // The broadcast lets other screens that show organizations reload them from the
                // updated database.
                gApp.getApplicationContext().sendBroadcast(new Intent("TOKEN_BROADCAST_UPDATE_DB_ORG"));

                // For a new organization this replaces 0 with the ID from the reply header, so the
                // caller receives the real OrgID.
                _lOrgID = jsonObjHdr.getLong(JK.JK_OrgID);
                Intent intent = new Intent();
                intent.putExtra("OrgID", _lOrgID);
                setResult(RESULT_OK, intent);
                finish();
            }
            else if (httpURLItem._szFunc.equals("GetOrgGpList")) // update group list & member list
            {
                // Writes the returned group array and returns both IDs to the caller.
                OrgGpListDB db = new OrgGpListDB(this);
                db.updateItem(jsonAry);

                Intent in = new Intent();
                Bundle bundle = new Bundle();
                bundle.putLong("OrgID", _lOrgID);
                bundle.putLong("GrpID", _lGrpID);
                in.putExtras(bundle);
                setResult(RESULT_OK, in);
                finish();
            }
            else if (httpURLItem._szFunc.equals("DeleteOrgInfo"))
            {
                // Only a Success value of 1 counts as deleted. Any other value shows an error
                // toast and brings back Up, while the screen stays open.
                int iSuccess = jsonObj.getInt(JK.JK_Success);
                if (iSuccess == 1)
                {
                    // overwrite system organization list
                    jsonAry = jsonObj.getJSONArray(JK.JK_ListOfOrg);
                    OrgListDB db = new OrgListDB(this);
                    // The first organization in the returned list is written over the local
                    // organization list.
                    db.updateItem(jsonAry.getJSONObject(0));
                    // return deleted organization info to the caller
                    Intent in = new Intent();
                    Bundle bundle = new Bundle();
                    // IsDelete tells the caller that the returned OrgID was removed rather than
                    // saved.
                    bundle.putBoolean("IsDelete", true);
                    bundle.putLong("OrgID", _lOrgID);
                    in.putExtras(bundle);
                    setResult(RESULT_OK, in);

                    clsApp gApp = (clsApp) getApplication();

                    finish();
                }
                else
                {
                    Toast.makeText(this, "Error delete", Toast.LENGTH_LONG).show();
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        catch (JSONException e)
        {
            // A reply missing an expected field or array shows the parse error as a toast, and the
            // screen stays open.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            Log.d("------", e.toString());
        }
    }

}
