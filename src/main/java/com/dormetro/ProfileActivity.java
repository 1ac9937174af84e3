/*
 * Lets the user edit their display name and replace two pictures, a profile image and a face
 * image, then saves them in two chained server requests through the app-wide HttpURLCtrl. Tapping
 * a camera icon starts ImageCaptureActivity, and onActivityResult stores the three file paths it
 * returns for that picture and sets that picture's dirty flag. Save first runs SaveProfileImage to
 * upload the dirty pictures, and the "SaveProfile_File" response supplies the SendRefID that
 * SaveProfileData sends; with no dirty picture, SaveProfileData runs at once with 0. The
 * "SaveProfile" response updates UserDB, copies the local files into the profile directory and
 * finishes with RESULT_OK.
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity implements HttpURLCtrl.HttpURLCtrlListener {

    /**
     * Request codes for startActivityForResult. onActivityResult switches on a byte, so these
     * constants must fit in -128 to 127 or the case labels will not compile.
     */
    public final static int RC_CAMERA_IMAGE = 1;
    public final static int RC_CAMERA_FACE = 2;

    private  ImageView _ivProfileCamera, _ivProfileFaceCamera;
    private  ImageView _imgProfilePicture, _imgProfileFacePicture;
    private  RelativeLayout _pg;
    private TextView _txtProfileName, _tvProfileToken;
    /**
     * Local paths that ImageCaptureActivity returns under TNFilePath, FSFilePath and CSFilePath.
     * They stay empty until a picture is taken, and an empty path is skipped when files are copied
     * after saving.
     */
    private String _szFileTN = "", _szFileFS = "", _szFileCS = "";
    private String _szFileFaceTN = "", _szFileFaceFS = "", _szFileFaceCS = "";
    /**
     * Set only in onActivityResult and never cleared. They decide whether SaveProfileImage uploads
     * each picture and, together with IsDirty, whether Save or Up has anything to keep.
     */
    private boolean _bImgDirty = false, _bImgFaceDirty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_titlebar_cancel);
        }
        setTitle(getResources().getString(R.string.drawermenu_profile));

        _ivProfileCamera = (ImageView)findViewById(R.id.ivProfileCamera);
        _ivProfileCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoProfileImage(v);
            }
        });
        _ivProfileFaceCamera = (ImageView)findViewById(R.id.ivProfileFaceCamera);
        _ivProfileFaceCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DoProfileImage(v);
            }
        });
        _pg = (RelativeLayout)findViewById(R.id.layoutProgress);
        // The progress overlay fills its parent. It starts hidden, and only SaveProfileData or
        // SaveProfileImage shows it, after a request has started.
        _pg.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        _pg.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        _pg.setVisibility(View.GONE);

        _imgProfilePicture = (ImageView)findViewById(R.id.imgProfilePicture);
        _imgProfileFacePicture = (ImageView)findViewById(R.id.imgProfileFacePicture);
        _txtProfileName = (TextView)findViewById(R.id.txtProfileName);
        RelativeLayout layout = findViewById(R.id.layout_face);
        TextView tv = findViewById(R.id.tvProfileFaceNotice);
        TextView tvTitle = findViewById(R.id.tvProfileFaceTitle);
        TextView tvProfileTitle = findViewById(R.id.tvProfileImageTitle);

        _txtProfileName.setText(Comm.getMyName(this));

        UserDB db = new UserDB(this);
        UserDB.UserItem userItem = db.getMyUser();
        clsApp gApp = (clsApp)getApplication();
        // A non-empty thumbnail token hands the ImageView, the token and the profile directory to
        // the app's download controller. An empty token shows the placeholder icon instead.
        if(userItem._szTNFileToken.length() > 0){
            gApp._downloadImgCtl.addDownload(userItem._szTNFileToken, Storage.getProfileDir(this), _imgProfilePicture, false);
        }else{
            _imgProfilePicture.setImageResource(R.drawable.ic_no_user);
        }
        if(userItem._szFaceTNFileToken.length() > 0){
            gApp._downloadImgCtl.addDownload(userItem._szFaceTNFileToken, Storage.getProfileDir(this), _imgProfileFacePicture, true);
        }else{
            _imgProfileFacePicture.setImageResource(R.drawable.ic_no_user);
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
        if (id == R.id.action_save) {
            // With nothing changed, leave with RESULT_CANCELED and send nothing. Otherwise an
            // empty name is refused with an error on the field, and any other name starts the save
            // chain with SaveProfileImage, which also covers the case where only the name changed.
            if(!IsDirty() && _bImgDirty == false && _bImgFaceDirty == false) {
                setResult(RESULT_CANCELED);
                finish();
            }else{
                String szEditName = _txtProfileName.getText().toString();
                if(szEditName.length() == 0) {
                    _txtProfileName.setError( getString(R.string.error_invalid_register_profile_name) );
                    _txtProfileName.requestFocus();
                }else{
                    SaveProfileImage();
                }
            }
        }else if (id == android.R.id.home) {
            // Up with no changes leaves at once. With changes, a Yes/No dialog asks before
            // discarding them, and No keeps the screen open.
            if(!IsDirty() && _bImgDirty == false && _bImgFaceDirty == false) {
                setResult(RESULT_CANCELED);
                finish();
            }else{
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                setResult(RESULT_CANCELED);
                                finish();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.dialog_msg_discard))
                        .setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
                        .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
            }
        }

        // Returning true for every item marks the event as handled, including ids not matched
        // above.
        return true;
    }
    /**
     * Compares only the edited name with the stored name from Comm.getMyName, because picture
     * changes are tracked by the two dirty flags. For example, a stored "Ann" edited to "Ann "
     * counts as changed, since equals does not trim.
     */
    private boolean IsDirty() {
        boolean bDirty = false;

        String szEditName = _txtProfileName.getText().toString();

        String szDispName = Comm.getMyName(this);
        if(!szEditName.equals(szDispName)) bDirty = true;

        return bDirty;
    }
    /**
     * Second step of the save: posts the edited display name with the SendRefID read from the
     * upload response, or 0 when no picture was uploaded. The reply comes back to
     * onHttpURLCtrlListener, which matches it on "SaveProfile".
     */
    public void SaveProfileData(long lSendRefID) {
        String szEditName = _txtProfileName.getText().toString();

        JSONObject postDataParams = null;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            // If building the parameters throws, the exception is only logged, and the request
            // still goes out with the fields put so far.
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_DisplayName, szEditName);
            postDataParams.put(JK.JK_Notice, "XXX");
        } catch (JSONException e) {
            Log.d("------",e.toString());
            e.printStackTrace();
        }

        String szURL = "Account";
        String szFunc = "SaveProfile";
        String szLastConnURL = szURL + "/" + "ChangeProfileImage";
        // This name is the value onHttpURLCtrlListener compares _szFunc with, so the two strings
        // must stay equal.
        String szLastConnName = szFunc;

        // HttpURLCtrl
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        clsApp gApp = ((clsApp)getApplication());
        // On a failed start only a toast is shown, and the progress overlay stays hidden.
        if(gApp._httpURLCtrl.run(httpURLItem) == false){
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return;
        }
        _pg.setVisibility(View.VISIBLE);
    }
    /**
     * First step of the save: builds one file item per dirty picture and posts them to
     * "Common/SaveFile" as "SaveProfile_File". The profile image goes as type 3 with sequence 1
     * and the face image as type 4 with sequence 2. With both pictures dirty, two items are sent,
     * and JK_FileCount carries the count from JSONFile.fileCount.
     */
    public void SaveProfileImage() {
        String szURL = "Common/SaveFile";
        final String szFunc = "SaveProfile_File";
        String szLastConnURL = szURL;
        String szLastConnName = szFunc;

        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<>();

        if(_bImgDirty){
            int nFileType = 3;
            int nSeqNo = 1;
            jsonFileList.add(JSONFile.CreateJSONFileItem(nFileType, nSeqNo, _szFileTN, _szFileFS, _szFileCS));
        }
        if(_bImgFaceDirty){
            int nFileType = 4;
            int nSeqNo = 2;
            jsonFileList.add(JSONFile.CreateJSONFileItem(nFileType, nSeqNo, _szFileFaceTN, _szFileFaceFS, _szFileFaceCS));
        }
        // No picture changed, so only the name needs saving: go straight to the second step with
        // SendRefID 0.
        if(jsonFileList.size() == 0){
            SaveProfileData(0);
            return;
        }

        // Comm.getUniqueNumber tags this upload. The response's JK_SendRefID is the value later
        // passed on to SaveProfileData.
        long lSendRefID = Comm.getUniqueNumber(this);
        JSONObject postDataParams = null;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));
        } catch (JSONException e) {
            Log.d("------",e.toString());
            e.printStackTrace();
        }

        // HttpURLCtrl
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams, jsonFileList);
        clsApp gApp = ((clsApp)getApplication());
        if(gApp._httpURLCtrl.run(httpURLItem) == false){
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return;
        }
        _pg.setVisibility(View.VISIBLE);
    }

    /**
     * Opens ImageCaptureActivity for whichever camera icon was tapped. The profile icon passes
     * CaptureType 2 with RC_CAMERA_IMAGE, and the face icon passes CaptureType 1 with
     * RC_CAMERA_FACE; both pass StartCamFrontBack 0. Views are told apart by identity, so any
     * other view does nothing.
     */
    private void DoProfileImage(View v) {

        if(v == _ivProfileCamera){
            Comm.AppendLog(this, "DoProfileImage", "1");
            Intent in = new Intent(getApplicationContext(), ImageCaptureActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("CaptureType", 2);
            bundle.putInt("StartCamFrontBack", 0);
            in.putExtras(bundle);

            startActivityForResult(in, RC_CAMERA_IMAGE);
        }else if(v == _ivProfileFaceCamera){
            Comm.AppendLog(this, "DoProfileImage", "2");
            Intent in = new Intent(getApplicationContext(), ImageCaptureActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("CaptureType", 1);
            bundle.putInt("StartCamFrontBack", 0);
            in.putExtras(bundle);

            startActivityForResult(in, RC_CAMERA_FACE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // incoming result
        if (resultCode == RESULT_OK) {
            clsApp gApp = ((clsApp)getApplication());
            // Masking and then casting keeps only the low 8 bits of the code. That leaves 1 and 2
            // unchanged, but a code of 257 would also arrive as 1.
            byte requestType = (byte) (0xffff & requestCode);       // convert int to byte

            Bundle extras = data.getExtras();

            switch (requestType) {
                // The captured bitmap is read from the app-wide _bmPassing, not from the intent.
                // The profile picture is drawn rounded through Comm.roundImageView, while the face
                // picture is set as it is.
                case RC_CAMERA_IMAGE :
                    _szFileTN = extras.getString("TNFilePath");
                    _szFileFS = extras.getString("FSFilePath");
                    _szFileCS = extras.getString("CSFilePath");
                    Comm.roundImageView(this, gApp._bmPassing, _imgProfilePicture);
                    _bImgDirty = true;
                    break;

                case RC_CAMERA_FACE :
                    _szFileFaceTN = extras.getString("TNFilePath");
                    _szFileFaceFS = extras.getString("FSFilePath");
                    _szFileFaceCS = extras.getString("CSFilePath");
                    _imgProfileFacePicture.setImageBitmap(gApp._bmPassing);
                    _bImgFaceDirty = true;
                    break;

                default:
                    // Any other code goes to the superclass with the narrowed value.
                    super.onActivityResult(requestType, resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        String szRespone = objResponse.toString();

        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
        // Any error ends the request: the overlay is hidden and the screen stays open for another
        // try.
        if(er != null){
            _pg.setVisibility(View.GONE);
        }else{
            JSONObject jsonObj = null;
            try {
                // A top-level array leaves jsonObj null. The getLong or getJSONArray calls below
                // then throw NullPointerException, not JSONException.
                if(er != null){

                }else if(szRespone.startsWith("[")){
                    JSONArray jsonArray = new JSONArray(szRespone);
                }else{
                    jsonObj = new JSONObject(szRespone);
                }
                // After the upload, the response's SendRefID starts the second request. If that
                // field is missing, the exception is logged and the method returns without sending
                // it.
                if(httpURLItem._szFunc.equals("SaveProfile_File")){
                    long lSendRefID = 0;
                    try {
                        lSendRefID = jsonObj.getLong(JK.JK_SendRefID);
                    } catch (JSONException e) {
                        Log.d("------",e.toString());
                        e.printStackTrace();
                        return;
                    }
                    SaveProfileData(lSendRefID);
                }
                // After the profile save, the first entry of JK_ListOfUser replaces the local user
                // record in UserDB.
                if(httpURLItem._szFunc.equals("SaveProfile")){
                    try {
                        JSONArray jsonArray = jsonObj.getJSONArray(JK.JK_ListOfUser);
                        JSONObject object = jsonArray.optJSONObject(0);

                        UserDB db = new UserDB(this);
                        db.updateItem(object, false);

                        // Each of the six local files is kept only when the server returned a
                        // token for it and a local path exists. It is copied into the profile
                        // directory under the name Comm.getFileName takes from the token, and then
                        // the original is deleted. A picture that was not retaken has an empty
                        // path and is skipped.
                        if(object.getString(JK.JK_TNFileToken).length() > 0 && _szFileTN.length() > 0){
                            Comm.copyFile(ProfileActivity.this, _szFileTN, Storage.getProfileDir(this) + Comm.getFileName(object.getString(JK.JK_TNFileToken)));
                            new File(_szFileTN).delete();
                        }
                        if(object.getString(JK.JK_FSFileToken).length() > 0 && _szFileFS.length() > 0){
                            Comm.copyFile(ProfileActivity.this, _szFileFS, Storage.getProfileDir(this) + Comm.getFileName(object.getString(JK.JK_FSFileToken)));
                            new File(_szFileFS).delete();
                        }
                        if(object.getString(JK.JK_CSFileToken).length() > 0 && _szFileCS.length() > 0){
                            Comm.copyFile(ProfileActivity.this, _szFileCS, Storage.getProfileDir(this) + Comm.getFileName(object.getString(JK.JK_CSFileToken)));
                            new File(_szFileCS).delete();
                        }
                        if(object.getString(JK.JK_FaceTNFileToken).length() > 0 && _szFileFaceTN.length() > 0){
                            Comm.copyFile(ProfileActivity.this, _szFileFaceTN, Storage.getProfileDir(this) + Comm.getFileName(object.getString(JK.JK_FaceTNFileToken)));
                            new File(_szFileFaceTN).delete();
                        }
                        if(object.getString(JK.JK_FaceFSFileToken).length() > 0 && _szFileFaceFS.length() > 0){
                            Comm.copyFile(ProfileActivity.this, _szFileFaceFS, Storage.getProfileDir(this) + Comm.getFileName(object.getString(JK.JK_FaceFSFileToken)));
                            new File(_szFileFaceFS).delete();
                        }
                        if(object.getString(JK.JK_FaceCSFileToken).length() > 0 && _szFileFaceCS.length() > 0){
                            Comm.copyFile(ProfileActivity.this, _szFileFaceCS, Storage.getProfileDir(this) + Comm.getFileName(object.getString(JK.JK_FaceCSFileToken)));
                            new File(_szFileFaceCS).delete();
                        }
                    } catch (JSONException e) {
                        Log.e("------JSONException", e.toString());
                    }

                    setResult(RESULT_OK);
                    finish();
                }
            } catch (JSONException jex) {
                Toast.makeText(this, jex.toString(), Toast.LENGTH_LONG).show();
                Log.e("------JSONException", jex.toString());
                return;
            }
        }
    }


}
