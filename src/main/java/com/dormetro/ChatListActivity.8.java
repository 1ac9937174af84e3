/*
 * Builds and sends outgoing chat messages of four kinds (plain text, HTML, document file and
 * video) for one chat, identified by the activity's header and user id fields. Each send creates a
 * fresh SendRefID, writes a queue row through ChatListDB, and hands a request to the application's
 * shared HttpURLCtrl. It then broadcasts TOKEN_BROADCAST_UPDATE_DB_CHAT so other screens refresh
 * the chat header. Files go in two steps: the send methods upload the files to Common/SaveFile
 * with only the SendRefID and file count. SaveFileRet then posts the stored message JSON to
 * Chat/SendChatMsg when that upload returns.
 */
package com.dormetro;

import android.content.Intent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.dormetro.utility.Comm;
import com.dormetro.utility.EncUtil;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.JSONFile;
import com.dormetro.utility.SharedPrefManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The send methods read the public id and flow fields below, so those must be set before any of
 * them runs.
 */
public class ChatListActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Sent unchanged as JK_FlowType and stored in every queue row.
     */
    public int _FlowType = 0;
    public long _lChatAccHdrID;
    /**
     * Sent as JK_PostChatAccHdrID next to _lChatAccHdrID in every message.
     */
    public long _lParentChatAccHdrID;
    public long _lToUserID;
    /**
     * Document and video sends append their new item to this list's ChatListAdapter, so it must
     * have that adapter attached.
     */
    public RecyclerView _recyclerView;
    /**
     * Start of the URL found in the text. DoSendMsg reads it only when _szTextURL is non-empty.
     */
    private int _nURLStartIndex;
    /**
     * DoSendMsg reads this right after verifyText. An empty string means no URL, and then LocX and
     * LocY stay 0.
     */
    private String _szTextURL;

    /**
     * Sends a file as a document unless bForceDoc is false and the file resolves to an image, in
     * which case DoSendImage handles it instead. With bForceDoc true the MIME is never checked, so
     * images are sent as plain documents too.
     */
    private void DoSendDoc(String szMIME, Uri uri, boolean bForceDoc) {
        if (!bForceDoc) {
            // An empty szMIME means the caller didn't know the type, so it is looked up from the
            // uri.
            if (szMIME.length() == 0) {
                szMIME = Comm.getFileMIME(this, uri);
            }

            // A null lookup result aborts the send with a toast, and nothing is queued.
            if (szMIME == null) {
                Toast.makeText(this, R.string.chat_unable_to_send_unknow_file_type, Toast.LENGTH_LONG).show();
                return;
            }

            if (szMIME.startsWith("image/")) {
                DoSendImage("", "", uri, false);
                return;
            }
        }

        String szFileName = Comm.getFileName(this, uri);
        String szFileExtension = Comm.getFileExtension(this, uri);
        String szTmpFileName;

        // The temp copy keeps the file's extension. If Comm gives none, the extension is taken
        // from the name: "report.pdf" has its last dot at 6, giving ".pdf". "report" (-1) and
        // ".profile" (0) both get no extension.
        if (szFileExtension.length() == 0) {
            int iPos = szFileName.lastIndexOf(".");
            if (iPos == -1 || iPos == 0) {
                szTmpFileName = Comm.getTmpFilePath(this);
            } else {
                String szExt = szFileName.substring(iPos, szFileName.length());
                szTmpFileName = Comm.getTmpFilePath(this) + szExt;
            }
        } else {
            szTmpFileName = Comm.getTmpFilePath(this) + "." + szFileExtension;
        }

        // The upload reads the temp copy rather than the uri. A failed copy stops before any DB
        // row or request exists.
        if (!Comm.copyFile(this, uri, szTmpFileName)) {
            Toast.makeText(this, R.string.open_file_error, Toast.LENGTH_LONG).show();
            return;
        }

        File tmpFile = new File(szTmpFileName);
        // Shows the copied file's size in bytes.
        Toast.makeText(this, String.valueOf(tmpFile.length()), Toast.LENGTH_LONG).show();

        ChatListDB db = new ChatListDB(this);

        // This id links the queue row, both JSON payloads and the HTTP item's key. SaveFileRet
        // later finds the stored message by it.
        long lSendRefID = Comm.getUniqueNumber(this);
        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<>();

        // Only the temp path is filled here. The video send puts its paths in the other string
        // slots.
        jsonFileList.add(JSONFile.CreateJSONFileItem(1, 0, "", "", szTmpFileName));

        String szJSONFileItem = "";
        if (jsonFileList.size() > 0) {
            szJSONFileItem = JSONFile.JSONFileItemToString(this, jsonFileList);
        }

        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);

            // Full message body for the later Chat/SendChatMsg post, with MsgType 5 and CSFileName
            // holding the original display name. It is stored in the queue row, not sent now.
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
            postDataParams.put(JK.JK_FromUserID, SharedPrefManager.getUserID(this));
            postDataParams.put(JK.JK_ToUserID, _lToUserID);
            postDataParams.put(JK.JK_FlowType, _FlowType);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_MsgType, 5);
            postDataParams.put(JK.JK_LocX, 0);
            postDataParams.put(JK.JK_LocY, 0);
            postDataParams.put(JK.JK_TextMsg, "");
            postDataParams.put(JK.JK_ImgWidth, 0);
            postDataParams.put(JK.JK_ImgHeight, 0);
            postDataParams.put(JK.JK_Duration, 0);
            postDataParams.put(JK.JK_BurnTime, 0L);
            postDataParams.put(JK.JK_FSFileName, "");
            postDataParams.put(JK.JK_CSFileName, szFileName);
        } catch (JSONException e) {
            Comm.AppendLog(this, "DoSendDoc", e);

            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        // The row stores the temp path and its current length. By any later return in this method
        // the row already exists.
        ChatListAdapter.ChatListItem chatItem = db.addSendChatQueueDoc(_lChatAccHdrID,
                SharedPrefManager.getUserID(this),
                _lToUserID,
                _FlowType,
                lSendRefID,
                postDataParams.toString(),
                szJSONFileItem,
                szFileName,
                szTmpFileName,
                new File(szTmpFileName).length(),
                0L
        );

        // Small body for the upload itself: only the standard params, the SendRefID and how many
        // files follow.
        JSONObject postDataParams1;
        try {
            postDataParams1 = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams1);
            postDataParams1.put(JK.JK_SendRefID, lSendRefID);
            postDataParams1.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));
        } catch (JSONException e) {
            Comm.AppendLog(this, "DoSendDoc", e);

            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        String szLastConnURL = "Common/SaveFile";
        String szLastConnName = "SendChatMsg_File";

        clsApp gApp = (clsApp) getApplication();

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams1, jsonFileList);
        httpURLItem.setKey(lSendRefID);
        // A false return only shows the controller's error text. The item is still added to the
        // list and the broadcast still goes out.
        if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        }

        // Add sent message to list
        RecyclerView recyclerView = _recyclerView;
        ((ChatListAdapter) recyclerView.getAdapter()).addItem(chatItem);
        // Posted so the scroll runs after the RecyclerView has handled the new item, and it lands
        // at the end of the list.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                _recyclerView.smoothScrollToPosition(_recyclerView.getLayoutManager().getItemCount());
            }
        });

        // Broadcast: Update chat hdr in db
        Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
        // BCType 4 with the chat header id. The document and text sends carry no message db id,
        // unlike the video send.
        intent.putExtra("BCType", 4);
        intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
        gApp.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Sends a text message with MsgType 1. The text is encoded with EncUtil using the chat header
     * id, and that same encoded form is stored in the queue row.
     */
    private void DoSendMsg(String szText) {
        ChatListDB db = new ChatListDB(this);

        long lSendRefID = Comm.getUniqueNumber(this);

        // Must run before the URL fields are read below, since the branch after it depends on
        // _szTextURL and _nURLStartIndex.
        verifyText(szText);

        // URL position within the text is sent as LocX/LocY
        double dURLStartIndex = 0;
        double dURLLength = 0;

        // For example, a URL starting at index 6 that is 20 characters long gives LocX 6.0 and
        // LocY 20.0. Both are stored as doubles in the queue row too.
        if (_szTextURL.length() > 0) {
            dURLStartIndex = (double) _nURLStartIndex;
            dURLLength = (double) _szTextURL.length();
        }

        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);

            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
            postDataParams.put(JK.JK_FromUserID, SharedPrefManager.getUserID(this));
            postDataParams.put(JK.JK_ToUserID, _lToUserID);
            postDataParams.put(JK.JK_FlowType, _FlowType);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_MsgType, 1);
            postDataParams.put(JK.JK_LocX, dURLStartIndex);
            postDataParams.put(JK.JK_LocY, dURLLength);
            postDataParams.put(JK.JK_TextMsg, EncUtil.encodeMsg(szText, _lChatAccHdrID));
            postDataParams.put(JK.JK_ImgWidth, 0);
            postDataParams.put(JK.JK_ImgHeight, 0);
            postDataParams.put(JK.JK_Duration, 0);
            postDataParams.put(JK.JK_BurnTime, 0L);
            postDataParams.put(JK.JK_FSFileName, "");
            postDataParams.put(JK.JK_CSFileName, "");
            postDataParams.put(JK.JK_OriginUserID, 0);

        } catch (JSONException e) {
            Comm.AppendLog(this, "DoSendDoc", e);

            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        // Text has no file, so the file, thumbnail and size arguments are empty or 0. The row
        // carries MsgType 1 and the same LocX/LocY values sent in the JSON.
        db.addSendChatQueue(
                _lChatAccHdrID,
                SharedPrefManager.getUserID(this),
                _lToUserID,
                _FlowType,
                lSendRefID,
                1,
                postDataParams.toString(),
                "",
                EncUtil.encodeMsg(szText, _lChatAccHdrID),
                dURLStartIndex,
                dURLLength,
                "",
                "",
                "",
                0L,
                0L,
                0L,
                "",
                "",
                0L,
                0L,
                0L,
                0L,
                true
        );

        String szLastConnURL = "Chat/SendChatMsg";
        String szLastConnName = "SendChatMsg";
        clsApp gApp = (clsApp) getApplication();

        // Unlike the file sends, text goes straight to Chat/SendChatMsg with the full body. No
        // upload step happens, and SaveFileRet is not involved.
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
        httpURLItem.setKey(lSendRefID);

        if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        }

        // Broadcast: Update chat hdr in db
        Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
        intent.putExtra("BCType", 4);
        intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
        gApp.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Same path as DoSendMsg but with MsgType 7 and no URL detection, so LocX and LocY are always
     * 0. Nothing is added to the RecyclerView here either.
     */
    private void DoSendHtml(String szText) {
        ChatListDB db = new ChatListDB(this);

        long lSendRefID = Comm.getUniqueNumber(this);

        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);

            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
            postDataParams.put(JK.JK_FromUserID, SharedPrefManager.getUserID(this));
            postDataParams.put(JK.JK_ToUserID, _lToUserID);
            postDataParams.put(JK.JK_FlowType, _FlowType);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_MsgType, 7);
            postDataParams.put(JK.JK_LocX, 0);
            postDataParams.put(JK.JK_LocY, 0);
            postDataParams.put(JK.JK_TextMsg, EncUtil.encodeMsg(szText, _lChatAccHdrID));
            postDataParams.put(JK.JK_ImgWidth, 0);
            postDataParams.put(JK.JK_ImgHeight, 0);
            postDataParams.put(JK.JK_Duration, 0);
            postDataParams.put(JK.JK_BurnTime, 0L);
            postDataParams.put(JK.JK_FSFileName, "");
            postDataParams.put(JK.JK_CSFileName, "");
            postDataParams.put(JK.JK_OriginUserID, 0);

        } catch (JSONException e) {
            Comm.AppendLog(this, "DoSendHtml", e);

            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        // MsgType 7 is passed both in the JSON and as the row's type argument, and the two must
        // agree.
        db.addSendChatQueue(
                _lChatAccHdrID,
                SharedPrefManager.getUserID(this),
                _lToUserID,
                _FlowType,
                lSendRefID,
                7,
                postDataParams.toString(),
                "",
                EncUtil.encodeMsg(szText, _lChatAccHdrID),
                0.0,
                0.0,
                "",
                "",
                "",
                0L,
                0L,
                0L,
                "",
                "",
                0L,
                0L,
                0L,
                0L,
                true
        );

        String szLastConnURL = "Chat/SendChatMsg";
        String szLastConnName = "SendChatMsg";
        clsApp gApp = (clsApp) getApplication();

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
        httpURLItem.setKey(lSendRefID);

        if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        }

        // Broadcast: Update chat hdr in db
        Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
        intent.putExtra("BCType", 4);
        intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
        gApp.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Static so it can run from the HTTP response path without an activity. It takes the
     * Common/SaveFile response, reads its SendRefID, fetches the message JSON the DB holds for
     * that id, and posts it to Chat/SendChatMsg under the same key.
     */
    public static void SaveFileRet(clsApp gApp, StringBuffer objResponse, String szLastConnNameRef) {
        try {
            JSONObject jsonObj = new JSONObject(objResponse.toString());

            ChatListDB db = new ChatListDB(gApp);
            // The lookup is keyed only by SendRefID, so the response must echo the value the
            // upload sent.
            String szJsonSendData = db.getUpdateSendFileChatMsgBySendRefID(jsonObj.getLong(JK.JK_SendRefID));
            long lSendRefID = jsonObj.getLong(JK.JK_SendRefID);
            JSONObject objJson = new JSONObject(szJsonSendData);

            // An empty stored string means nothing is left to send for this id, and the method
            // stops without a request.
            if (szJsonSendData.length() == 0) {
                return;
            }

            String szLastConnURL = "Chat/SendChatMsg", szLastConnName;

            // An empty name falls back to "SendChatMsg"; otherwise the caller's connection name is
            // passed through.
            if (szLastConnNameRef.length() == 0) {
                szLastConnName = "SendChatMsg";
            } else {
                szLastConnName = szLastConnNameRef;
            }

            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, objJson);
            httpURLItem.setKey(lSendRefID);

            if (!gApp._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(gApp, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            // Parse failures of either the response or the stored JSON end up here, are logged,
            // and send nothing.
            Comm.AppendLog(gApp, "SaveFileRet", e);

            Log.d("------", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sends a video with MsgType 4. A non-null uri is first copied to a temp file that keeps its
     * extension, and szFileName is then replaced by that path. A null uri means szFileName is
     * already a readable local path and szExt stays empty.
     */
    private void DoSendVideo(String szFileName, String szMsg, Uri uri) {
        String szExt = "";

        if (uri != null) {
            String szTmp = Comm.getFileExtension(this, uri);
            // Without an extension the video is rejected before any copy is made.
            if (szTmp.length() == 0) {
                Toast.makeText(this, R.string.chat_video_error, Toast.LENGTH_LONG).show();
                return;
            }

            szExt = "." + szTmp;
            szFileName = Comm.getTmpFilePath(this) + szExt;
            Comm.copyFile(this, uri, szFileName);
        }

        // Duration and thumbnail come from the local file. A null result stops the send before any
        // row or request exists.
        Comm.VideoInfo vi = Comm.getVideoInfo(this, szFileName);

        if (vi == null) {
            Toast.makeText(this, R.string.chat_video_error, Toast.LENGTH_LONG).show();
            return;
        }

        ChatListDB db = new ChatListDB(this);

        long lSendRefID = Comm.getUniqueNumber(this);
        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<>();

        // The thumbnail path and the video path go in the middle slots here, and the last slot is
        // empty.
        jsonFileList.add(JSONFile.CreateJSONFileItem(1, 0, vi._szTNFileName, szFileName, ""));

        String szJSONFileItem = "";
        if (jsonFileList.size() > 0) {
            szJSONFileItem = JSONFile.JSONFileItemToString(this, jsonFileList);
        }

        String szSaveMsg;
        // An empty caption is stored and sent as an empty string, not passed to the encoder.
        if (szMsg.length() == 0) {
            szSaveMsg = "";
        } else {
            szSaveMsg = EncUtil.encodeMsg(szMsg, _lChatAccHdrID);
        }

        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);

            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
            postDataParams.put(JK.JK_FromUserID, SharedPrefManager.getUserID(this));
            postDataParams.put(JK.JK_ToUserID, _lToUserID);
            postDataParams.put(JK.JK_FlowType, _FlowType);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_MsgType, 4);
            postDataParams.put(JK.JK_LocX, 0);
            postDataParams.put(JK.JK_LocY, 0);
            postDataParams.put(JK.JK_TextMsg, szSaveMsg);
            // A missing thumbnail rectangle sends width and height 0 instead of failing.
            postDataParams.put(JK.JK_ImgWidth, vi._rectTN == null ? 0 : vi._rectTN.width());
            postDataParams.put(JK.JK_ImgHeight, vi._rectTN == null ? 0 : vi._rectTN.height());
            postDataParams.put(JK.JK_Duration, vi._lDuration);
            postDataParams.put(JK.JK_BurnTime, 0L);
            // FSFileName carries the dotted extension, such as ".mp4". It is empty when no uri was
            // given.
            postDataParams.put(JK.JK_FSFileName, szExt);
            postDataParams.put(JK.JK_CSFileName, "");
        } catch (JSONException e) {
            Comm.AppendLog(this, "DoSendVideo", e);

            Log.e("------", e.toString());
            e.printStackTrace();
            return;
        }

        // Sizes are read from disk now: the video file, and the thumbnail only when it has a path,
        // else 0. The row gets the same width, height and duration as the JSON.
        ChatListAdapter.ChatListItem chatItem = db.addSendChatQueueVideo(
                _lChatAccHdrID,
                SharedPrefManager.getUserID(this),
                _lToUserID,
                _FlowType,
                lSendRefID,
                postDataParams.toString(),
                szJSONFileItem,
                szSaveMsg,
                szFileName,
                szExt,
                new File(szFileName).length(),
                vi._szTNFileName,
                vi._szTNFileName.length() == 0 ? 0L : new File(vi._szTNFileName).length(),
                vi._rectTN == null ? 0L : vi._rectTN.width(),
                vi._rectTN == null ? 0L : vi._rectTN.height(),
                vi._lDuration,
                0L
        );

        // As in DoSendDoc, the upload body holds only the SendRefID and file count, and the
        // message body waits in the queue row for SaveFileRet.
        JSONObject postDataParams1;
        try {
            postDataParams1 = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams1);
            postDataParams1.put(JK.JK_SendRefID, lSendRefID);
            postDataParams1.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));
        } catch (JSONException e) {
            Comm.AppendLog(this, "DoSendVideo", e);

            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        String szLastConnURL = "Common/SaveFile";
        String szLastConnName = "SendChatMsg_File";

        clsApp gApp = (clsApp) getApplication();

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false,
                szLastConnURL, postDataParams1, jsonFileList);
        httpURLItem.setKey(lSendRefID);

        if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        }

        // Add sent message to list
        RecyclerView recyclerView = _recyclerView;
        ((ChatListAdapter) recyclerView.getAdapter()).addItem(chatItem);
        // Deferred through post so the new item is laid out before scrolling to the end.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                _recyclerView.smoothScrollToPosition(_recyclerView.getLayoutManager().getItemCount());
            }
        });

        // Broadcast: Update chat hdr in db
        Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
        intent.putExtra("BCType", 4);
        intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
        // Unlike the other sends, this broadcast also names the new row through the db id returned
        // by addSendChatQueueVideo.
        intent.putExtra("MsgDBid", chatItem._dbid);
        gApp.getApplicationContext().sendBroadcast(intent);
    }

}
