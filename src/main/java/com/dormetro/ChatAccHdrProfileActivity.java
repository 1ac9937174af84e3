/*
 * Lets the user create or edit a chat account's profile (name, notice and picture), or, in private
 * mode, the private code and alias attached to an existing account. onCreate reads the intent
 * extras and fills the fields from the local ChatListDB, keeping the loaded values so IsDirty can
 * tell whether anything changed. In normal mode a new picture is first posted to Common/SaveFile,
 * and its reply triggers the data request; otherwise SaveProfileData or SavePrivateData is sent at
 * once. onHttpURLCtrlListener handles each reply by its function name. It writes the returned
 * records into the local databases, renames the captured image files, broadcasts an update and
 * finishes with the account ID as result. The _bSaving flag spans the whole chain, so a second
 * save or a back press is ignored while a request is outstanding.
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
import android.widget.ImageButton;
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
import com.dormetro.utility.Storage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the HttpURLCtrl listener; each request built here passes this activity to its
 * HttpURLItem, and replies are dispatched in onHttpURLCtrlListener by the item's function name.
 */
public class ChatAccHdrProfileActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {

    /**
     * Request code for ImageCaptureActivity; onActivityResult matches it to pick up the captured
     * image paths.
     */
    public static final int RC_CAMERA_IMAGE = 1;

    private EditText _txtProfileName;
    private EditText _txtProfileNotice;
    private ImageView _imgProfilePicture;
    private TextView _tvProfileName;
    private TextView _tvProfileNotice;
    private ImageButton _btProfileCamera;
    private RelativeLayout _pg;
    /**
     * Account being edited; 0, the default when the extra is missing, means a new account, so no
     * fields are preloaded and no update broadcast is sent after saving.
     */
    private long _lChatAccHdrID;
    private long _lParentChatAccHdrID;
    private long _lUserID;
    /**
     * Semicolon-separated "userID,level" pairs from the LevelData extra, read only when saving a
     * type 3 account.
     */
    private String _strData = "";
    /**
     * Paths of the thumbnail, FS and CS image files returned by the capture screen; empty until a
     * picture is taken, and an empty path skips its rename after saving.
     */
    private String _szFileTN = "";
    private String _szFileFS = "";
    private String _szFileCS = "";
    /**
     * Values shown when the screen opened; IsDirty compares the fields against these.
     */
    private String _szPrevNotice = "";
    private String _szPrevName = "";
    /**
     * Set when a new picture has been captured and cleared once its upload reply arrives; it
     * decides whether a normal save starts with the file upload.
     */
    private boolean _bImgDirty = false;
    private boolean _bPrivate = false;
    private boolean _bReadOnly = false;
    /**
     * True from the moment a save request is queued until an error reply or a failed send; while
     * set, the save and home items do nothing.
     */
    private boolean _bSaving = false;
    /**
     * Account type sent with the profile data and used to choose member levels; taken from the
     * intent, but replaced by the stored type when an existing non-private account is opened.
     */
    private int _ChatAccType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_acc_hdr_profile);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }


        Intent in = getIntent();
        // Missing extras default to false or 0, which gives a non-private new account.
        _bPrivate = in.getBooleanExtra("Private", false);
        _ChatAccType = in.getIntExtra("ChatAccType", 0);
        _lChatAccHdrID = in.getLongExtra("ChatAccHdrID", 0);
        _lParentChatAccHdrID = in.getLongExtra("ParentChatAccHdrID", 0);
        _lUserID = in.getLongExtra("UserID", 0);
        _strData = in.getStringExtra("LevelData");
        _bReadOnly = in.getBooleanExtra("ReadOnly", false);
        _btProfileCamera = findViewById(R.id.btProfileCamera);
        _btProfileCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoProfileImage(v);
            }
        });

        // The progress overlay is stretched over the whole screen and hidden; it is shown while a
        // request is in flight and hidden on any reply.
        _pg = findViewById(R.id.layoutProgress);
        _pg.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        _pg.setVisibility(View.GONE);

        _imgProfilePicture = findViewById(R.id.imgProfilePicture);
        _txtProfileName = findViewById(R.id.txtProfileName);
        _txtProfileNotice = findViewById(R.id.txtProfileNotice);
        _tvProfileName = findViewById(R.id.tvProfileName);
        _tvProfileNotice = findViewById(R.id.tvProfileNotice);
        // Only an existing account is loaded; for a new one the fields stay empty, so any typed
        // text makes IsDirty true.
        if (_lChatAccHdrID > 0) {
            // In private mode the two fields hold the private code and alias from the "me" header
            // record instead of the account's name and notice.
            if (_bPrivate) {
                _tvProfileName.setText(R.string.profle_private_code);
                _tvProfileNotice.setText(R.string.profle_private_notify_name);
                ChatListDB cltDB = new ChatListDB(this);
                ChatListDB.ChatAccMeHdrItem item = cltDB.getMyChatAccMeHdr(_lChatAccHdrID);
                // The field shows a fixed mask instead of the code, and the mask is kept as the
                // previous value so an untouched field does not count as a change.
                _szPrevName = item._szPrivateCodes;
                if (item._szPrivateCodes.length() > 0) {
                    _txtProfileName.setText("**************");
                    _szPrevName = "**************";
                }
                _szPrevNotice = item._szPrivateAlias;
                _txtProfileNotice.setText(item._szPrivateAlias);
                clsApp gApp = (clsApp) getApplication();
                // Queues the stored thumbnail by its file token, with the profile directory as
                // target and the picture view as display; this does not mark the image dirty.
                gApp._downloadImgCtl.addDownload(item._szTNFileToken, Storage.getProfileDir(this), _imgProfilePicture, false);

            } else {
                _tvProfileName.setText(R.string.profle_name);
                _tvProfileNotice.setText(R.string.profle_notice);
                ChatListDB cltDB = new ChatListDB(this);
                ChatListDB.ChatAccHdrItem item = cltDB.getChatAccHdrByID(_lChatAccHdrID);
                _ChatAccType = item._ChatAccType;
                _szPrevName = item._szChatAccHdrName;
                _txtProfileName.setText(item._szChatAccHdrName);
                _szPrevNotice = item._szNotice;
                _txtProfileNotice.setText(item._szNotice);
                clsApp gApp = (clsApp) getApplication();
                gApp._downloadImgCtl.addDownload(item._szTNFileToken, Storage.getProfileDir(this), _imgProfilePicture, false);
            }
        } else {
            _tvProfileName.setText(R.string.profle_name);
            _tvProfileNotice.setText(R.string.profle_notice);
        }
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

        // Save is ignored while a save is running, and an unchanged screen just closes without any
        // request.
        if (id == R.id.action_save) {
            if (_bSaving) {
                return true;
            }
            String szEditName = _txtProfileName.getText().toString();
            String szEditNotice = _txtProfileNotice.getText().toString();
            // Private mode has no name check and no image upload; only a change in the fields
            // starts SavePrivateData with reference 0.
            if (_bPrivate) {
                if (IsDirty()) {
                    _bSaving = true;
                    if (!SavePrivateData(0)) {
                        _bSaving = false;
                    }
                } else {
                    finish();
                }
            } else {
                // Names of two characters or fewer are rejected, e.g. "ab" fails and "abc" passes;
                // this check applies only outside private mode.
                if (szEditName.length() <= 2) {
                    _txtProfileName.setError(getString(R.string.error_invalid_chat_profile_name));
                    _txtProfileName.requestFocus();
                    return true;
                }
                if (IsDirty() || _bImgDirty) {
                    // A new image is uploaded first; the profile data is sent once the upload answers
                    if (_bImgDirty) {
                        _bSaving = true;
                        // A false return means the request was never queued (JSON error or
                        // HttpURLCtrl refused it), so _bSaving is cleared at once to allow another
                        // try.
                        if (!SaveProfileImage()) {
                            _bSaving = false;
                        }
                    } else {
                        _bSaving = true;
                        // With only text changes the data request goes out directly with send
                        // reference 0, instead of the value echoed back after an upload.
                        if (!SaveProfileData(0)) {
                            _bSaving = false;
                        }

                    }
                } else {
                    finish();
                }
            }
            return true;
        } else if (id == android.R.id.home) {
            if (_bSaving) {
                return true;
            }
            if (IsDirty() || _bImgDirty) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Yes button clicked
                            finish();
                            overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.dialog_msg_discard)).
                        setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener).
                        setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
            } else {
                finish();
                overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
            }
            return true;
        }

        return true;
    }

    /**
     * Compares both fields with the values kept in onCreate; the picture is not part of this test,
     * so callers check _bImgDirty separately. A private code shown as the mask stays clean until
     * the user edits it.
     */
    private boolean IsDirty() {
        boolean bDirty = false;
        String szEditName = _txtProfileName.getText().toString();
        String szEditNotice = _txtProfileNotice.getText().toString();

        if (!szEditName.equals(_szPrevName)) {
            bDirty =  true;
        }
        if (!bDirty) {
            if (!szEditNotice.equals(_szPrevNotice)) {
                bDirty =  true;
            }
        }
        return bDirty;
    }

    /**
     * Posts the three captured image files as one file item to Common/SaveFile under the name
     * ChatAccHdrInfo_File; its reply is handled in onHttpURLCtrlListener, which then sends the
     * profile data. A fresh unique number is used as the send reference, and the overlay is shown
     * only after the request is accepted.
     */
    private boolean SaveProfileImage() {
        clsApp gApp = (clsApp) getApplication();

        JSONObject postDataParams;
        String szLastConnURL = "Common/SaveFile";
        String szLastConnName = "ChatAccHdrInfo_File";
        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<>();
        JSONFile.JSONFileItem fileItem;
        fileItem = JSONFile.CreateJSONFileItem(2, 0, _szFileTN, _szFileFS, _szFileCS);
        jsonFileList.add(fileItem);
        long lSendRefID = Comm.getUniqueNumber(this);
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));
        } catch (JSONException e) {
            Comm.AppendLog(this, "ChatAccHdrProfileActivity", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }
        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams, jsonFileList);
        // On refusal the controller's last error text is shown and nothing is sent.
        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }
        _pg.setVisibility(View.VISIBLE);
        return true;
    }
    /**
     * Builds and sends the account record to Chat/ChatAccHdrInfo. The member list holds the
     * current user first, then each other user in gApp._longListPassing with a level chosen by
     * account type; if that list is null, an empty member array is sent. lSendRefID is the
     * reference returned by an image upload, or 0.
     */
    public boolean SaveProfileData(long lSendRefID) {
        String szName = _txtProfileName.getText().toString();
        String szEditNotice = _txtProfileNotice.getText().toString();
        clsApp gApp = (clsApp) getApplication();
        JSONObject postDataParams;
        String szLastConnURL = "Chat/ChatAccHdrInfo";
        String szLastConnName = "ChatAccHdrInfo";
        try {
            JSONArray jsonAry = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            if (gApp._longListPassing != null) {
                List<Long> list = new ArrayList<>();
                List<String> listLevel = new ArrayList<>();
                long MyID = Comm.getMyID(this);
                jsonObj.put(JK.JK_UserID, MyID);
                // Level for the current user: 8 for type 2, 1 for type 3, 0 for type 1; any other
                // type leaves the level out.
                if (_ChatAccType == 2) {
                    jsonObj.put(JK.JK_ChatDtlLevel, 8L);
                } else if (_ChatAccType == 3) {
                    jsonObj.put(JK.JK_ChatDtlLevel, 1L);
                    // LevelData holds "userID,level;" entries
                    String[] aryLevel = _strData.split(";");
                    // Each non-empty entry adds its user ID to list and the whole entry to
                    // listLevel at the same index; for "12,2;15,8" list becomes [12, 15] and
                    // listLevel ["12,2", "15,8"].
                    for (int i = 0; i < aryLevel.length; i++) {
                        if (aryLevel[i].length() > 0) {
                            list.add(Long.valueOf(aryLevel[i].split(",")[0]));
                            listLevel.add(aryLevel[i]);
                        }
                    }
                } else if (_ChatAccType == 1) {
                    jsonObj.put(JK.JK_ChatDtlLevel, 0L);

                }
                jsonAry.put(jsonObj);
                for (int i = 0; i < gApp._longListPassing.size(); i++) {
                    // The current user is skipped here since it was already added first.
                    if (MyID != gApp._longListPassing.get(i)) {
                        jsonObj = new JSONObject();
                        jsonObj.put(JK.JK_UserID, gApp._longListPassing.get(i));
                        if (_ChatAccType == 3) {
                            // For type 3 a member's level comes from its LevelData entry, else 4;
                            // with the data above user 15 gets 8 and an unlisted user 20 gets 4.
                            // Every other type gives members 16.
                            int nIndex = list.indexOf(gApp._longListPassing.get(i));
                            if (nIndex != -1) {
                                String[] aryDtlLevel = listLevel.get(nIndex).split(",");
                                jsonObj.put(JK.JK_ChatDtlLevel, Long.valueOf(aryDtlLevel[1]));
                            } else {
                                jsonObj.put(JK.JK_ChatDtlLevel, 4L);
                            }
                        } else {
                            jsonObj.put(JK.JK_ChatDtlLevel, 16L);
                        }
                        jsonAry.put(jsonObj);
                    }
                }
            }

            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_ChatAccType, _ChatAccType);
            postDataParams.put(JK.JK_Name, szName);
            postDataParams.put(JK.JK_Notice, szEditNotice);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_ListOfUser, jsonAry);
        } catch (JSONException e) {
            Comm.AppendLog(this, "ChatAccHdrProfileActivity", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }
        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }
        _pg.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Sends the alias from the notice field with the account, its parent account and the user ID
     * to Chat/ChatAccPrivateInfo; the reply is handled in the ChatAccPrivateInfo branch of
     * onHttpURLCtrlListener. Returns false without showing the overlay if the request could not be
     * queued.
     */
    public boolean SavePrivateData(long lSendRefID) {
        String szName = _txtProfileName.getText().toString();
        String szEditNotice = _txtProfileNotice.getText().toString();
        clsApp gApp = (clsApp) getApplication();
        JSONObject postDataParams;
        String szLastConnURL = "Chat/ChatAccPrivateInfo";
        String szLastConnName = "ChatAccPrivateInfo";
        try {
            JSONArray jsonAry = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_ParentChatAccHdrID, _lParentChatAccHdrID);
            postDataParams.put(JK.JK_PrivateAlias, szEditNotice);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_UserID, _lUserID);
        } catch (JSONException e) {
            Comm.AppendLog(this, "ChatAccHdrProfileActivity", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }
        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        if (!gApp._httpURLCtrl.run(httpURLItem1)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }
        _pg.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Only the camera button opens the capture screen, asking for capture type 2; the result comes
     * back to onActivityResult under RC_CAMERA_IMAGE.
     */
    private void DoProfileImage(View v) {
        Intent in;
        Bundle bundle;

        if (v == _btProfileCamera) {
            in = new Intent(getApplicationContext(), ImageCaptureActivity.class);
            bundle = new Bundle();
            bundle.putInt("CaptureType", 2);
            in.putExtras(bundle);
            startActivityForResult(in, RC_CAMERA_IMAGE);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed captures leave the current picture and the dirty flag untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        clsApp gApp = (clsApp) getApplication();
        byte requestCodeByte = (byte) (requestCode & 0xffff);
        Bundle extras = data.getExtras();

        switch (requestCodeByte) {
            case RC_CAMERA_IMAGE:
                // Keeps the three file paths for the later upload and shows the bitmap the capture
                // screen left in the application object; setting _bImgDirty makes the next save
                // start with the upload.
                _szFileTN = extras.getString("TNFilePath");
                _szFileFS = extras.getString("FSFilePath");
                _szFileCS = extras.getString("CSFilePath");
                _imgProfilePicture.setImageBitmap(gApp._bmPassing);
                _bImgDirty = true;
                break;
            default:
                super.onActivityResult(requestCodeByte, resultCode, data);
        }
    }
    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        String szRespone = objResponse.toString();
        JSONArray jsonAry;
        JSONObject jsonObj = null;
        // The overlay is hidden for every reply, whether it ends the save or leads to the next
        // request.
        _pg.setVisibility(View.GONE);
        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
        if (er != null) {
            // An error reply ends the save here and re-enables the save button. The raw response
            // is shown to the user.
            _bSaving = false;
            Toast.makeText(this, szRespone, Toast.LENGTH_LONG).show();
            return;
        }
        if (er == null) {
            try {
                // Replies are parsed as an array when they start with "[", otherwise as an object;
                // a parse failure clears _bSaving and stops here.
                if (szRespone.startsWith("[")) {
                    jsonAry = new JSONArray(szRespone);
                } else {
                    jsonObj = new JSONObject(szRespone);
                }
            } catch (JSONException e) {
                Comm.AppendLog(this, "ChatAccHdrProfileActivity", e);
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                Log.e("------JSONException", e.toString());
                _bSaving = false;
                return;
            }
        }
        // Profile saved: clears the passed member list, then stores the returned users, details,
        // header, the first "chat me" header if any and the first chat message in the local
        // databases.
        if (httpURLItem._szFunc.equals("ChatAccHdrInfo")) {
            clsApp gApp = (clsApp) getApplication();
            gApp._longListPassing = null;
            JSONObject jsonObjHdr;
            JSONArray jsonAryDtl;
            JSONArray jsonArray;
            JSONArray jsonAryMsg;

            try {
                jsonObjHdr = jsonObj.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0);
                jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);
                UserDB uDB = new UserDB(this);
                jsonArray = jsonObj.getJSONArray(JK.JK_ListOfUser);
                uDB.updateItem(jsonArray);
                ChatListDB cltDB = new ChatListDB(this);
                cltDB.updateChatAccDtlItem(jsonAryDtl, false);
                cltDB.updateChatAccHdrItem(jsonObj.getJSONArray(JK.JK_ListOfHdr), false, false);
                JSONArray jsonAryChatMe = jsonObj.getJSONArray(JK.JK_ListOfChatMe);
                int nLen = jsonAryChatMe.length();
                if (nLen > 0) {
                    cltDB.updateChatAccMeHdrItem(jsonAryChatMe.getJSONObject(0), true, false);
                }
                jsonAryMsg = jsonObj.getJSONArray(JK.JK_ListOfChatMsg);
                if (jsonAryMsg.length() > 0) {
                    JSONObject jsonObjMsg = jsonAryMsg.getJSONObject(0);
                    cltDB.addChatJSONAry(null, jsonObjMsg);
                }
            } catch (JSONException e) {
                Comm.AppendLog(this, "ChatAccHdrProfileActivity", e);
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                Log.e("------JSONException", e.toString());
                return;
            }
            // Errors from here on are only logged: each captured file is renamed to the file name
            // of the matching server token in the profile directory, and an empty token or path
            // skips that rename.
            long lChatAccHdrID = 0;
            try {
                lChatAccHdrID = jsonObjHdr.getLong(JK.JK_ChatAccHdrID);
                // Move the local image files to the names given by the server's file tokens
                if (jsonObjHdr.getString(JK.JK_TNFileToken).length() > 0) {
                    if (_szFileTN.length() > 0) {
                        Comm.renameFile(_szFileTN, Storage.getProfileDir(this) + Comm.getFileName(jsonObjHdr.getString(JK.JK_TNFileToken)));
                    }
                }
                if (jsonObjHdr.getString(JK.JK_FSFileToken).length() > 0) {
                    if (_szFileFS.length() > 0) {
                        Comm.renameFile(_szFileFS, Storage.getProfileDir(this) + Comm.getFileName(jsonObjHdr.getString(JK.JK_FSFileToken)));
                    }
                }
                if (jsonObjHdr.getString(JK.JK_CSFileToken).length() > 0) {
                    if (_szFileCS.length() > 0) {
                        Comm.renameFile(_szFileCS, Storage.getProfileDir(this) + Comm.getFileName(jsonObjHdr.getString(JK.JK_CSFileToken)));
                    }
                }
            } catch (JSONException e) {
                Comm.AppendLog(this, "ChatAccHdrProfileActivity", e);
                Log.e("------JSONException", e.toString());
            }
            ChatListDB cltDB = new ChatListDB(this);
            try {
                // Only an edited account, with a nonzero ID from the intent, is announced with
                // broadcast type 8 and the ID from the reply; a new account is only returned as
                // the result.
                if (_lChatAccHdrID != 0) {
                    Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
                    intent.putExtra("BCType", 8);
                    intent.putExtra("ChatAccHdrID", jsonObjHdr.getLong(JK.JK_ChatAccHdrID));
                    gApp.getApplicationContext().sendBroadcast(intent);
                }
            } catch (JSONException e) {
                Comm.AppendLog(this, "ChatAccHdrProfileActivity", e);
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                Log.e("------JSONException", e.toString());
                return;
            }
            // The saved account's ID, read from the reply or 0 if it could not be read, goes back
            // to the caller with RESULT_OK.
            Intent in = new Intent();
            in.putExtra("ChatAccHdrID", lChatAccHdrID);
            setResult(RESULT_OK, in);
            finish();
        } else if (httpURLItem._szFunc.equals("ChatAccPrivateInfo")) {
            try {
                JSONArray jsonAryChatMe = jsonObj.getJSONArray(JK.JK_ListOfChatMe);
                ChatListDB cltDB = new ChatListDB(this);
                cltDB.updateChatAccMeHdrItem(jsonAryChatMe);
                }
            catch (JSONException e) {
                Comm.AppendLog(this, "ChatAccHdrProfileActivity", e);
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                Log.e("------JSONException", e.toString());
                return;
            }
            long lChatAccHdrID = 0;
            try {
                JSONObject jsonObjHdr = jsonObj.getJSONArray(JK.JK_ListOfChatMe).getJSONObject(0);
                lChatAccHdrID = jsonObjHdr.getLong(JK.JK_ChatAccHdrID);
                if (jsonObjHdr.getString(JK.JK_TNFileToken).length() > 0) {
                    if (_szFileTN.length() > 0) {
                        Comm.renameFile(_szFileTN, Storage.getProfileDir(this) + Comm.getFileName(jsonObjHdr.getString(JK.JK_TNFileToken)));
                    }
                }
                if (jsonObjHdr.getString(JK.JK_FSFileToken).length() > 0) {
                    if (_szFileFS.length() > 0) {
                        Comm.renameFile(_szFileFS, Storage.getProfileDir(this) + Comm.getFileName(jsonObjHdr.getString(JK.JK_FSFileToken)));
                    }
                }
                if (jsonObjHdr.getString(JK.JK_CSFileToken).length() > 0) {
                    if (_szFileCS.length() > 0) {
                        Comm.renameFile(_szFileCS, Storage.getProfileDir(this) + Comm.getFileName(jsonObjHdr.getString(JK.JK_CSFileToken)));
                    }
                }
            } catch (JSONException e) {
                Comm.AppendLog(this, "ChatAccHdrProfileActivity", e);
                Log.e("------JSONException", e.toString());
            }
            Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
            intent.putExtra("BCType", 10);
            clsApp gApp = (clsApp) getApplication();
            gApp.getApplicationContext().sendBroadcast(intent);
            Intent in = new Intent();
            in.putExtra("ChatAccHdrID", lChatAccHdrID );
            setResult(RESULT_OK, in);
            finish();
        } else if (httpURLItem._szFunc.equals("ChatAccHdrInfo_File")) {
            long lSendRefID;
            try {
                lSendRefID = jsonObj.getLong(JK.JK_SendRefID);
            } catch (JSONException e) {
                Comm.AppendLog(this, "ChatAccHdrProfileActivity", e);
                Log.d("------", e.toString());
                e.printStackTrace();
                return;
            }
            // Cleared before the data request so a later save does not upload the same picture
            // again.
            _bImgDirty = false;
            if (_bPrivate) {
                if (!SavePrivateData(lSendRefID)) {
                    _bSaving = false;
                }
            } else {
                if (!SaveProfileData(lSendRefID)) {
                    _bSaving = false;
                }
            }
        }
    }
}
