/*
 * Runs a chat screen. It loads the messages for the current chat header from a local ChatListDB
 * into a RecyclerView adapter, and asks the server for older messages when the local page comes
 * back short. The bottom bar swaps between two buttons depending on whether the text box is empty:
 * a microphone that records while held and cancels when dragged toward the middle, and a send
 * button that hands clicks to DoClick. Images and locations are sent the same way: temporary files
 * are prepared, the message is described in a JSON object, queued in ChatListDB and uploaded
 * through the application's HttpURLCtrl under a unique send reference. The queued item is then
 * appended to the adapter, the list scrolls to the end and a database-update broadcast goes out.
 * The send methods and setNextButtonVisible cast the RecyclerView's adapter and layout manager, so
 * getList must have set an adapter first.
 */
package com.dormetro;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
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

public class ChatListActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Chat header whose messages are shown and sent. getList only queries the database when this
     * is above 0; otherwise it installs an empty adapter.
     */
    public long _lChatAccHdrID = 0L;
    /**
     * Parent header. When _FlowType is 3 and this is non-zero, getList also lists this header's
     * messages and passes it to the server fetch. Every sent message carries it as
     * JK_PostChatAccHdrID.
     */
    public long _lParentChatAccHdrID = 0L;
    public long _lToUserID = 0L;
    private ImageButton _btCamera, _btOtherButton;
    private ImageButton _btVoice;
    public boolean _bTextMode = false; //文字輸入模式
    private EditText _txtMsg;
    private ImageView _ivVoiceRecAnimation;
    private ImageView _ivNewMsg;
    private TextView _tvVoiceRecTime, _tvVoiceSlide;
    private DisplayMetrics _displayMetrics;
    RelativeLayout.LayoutParams _layoutParams;

    /**
     * Hides the new-message indicator when one of the last two rows is visible. With 40 items, a
     * last visible position of 38 gives 41 > 40, so the indicator is hidden; position 37 gives 40,
     * which is not above 40, so it is shown.
     */
    public void setNextButtonVisible() {
        ChatListAdapter mAdapter = (ChatListAdapter) _recyclerView.getAdapter();
        LinearLayoutManager manager = (LinearLayoutManager) _recyclerView.getLayoutManager();
        if (manager.findLastVisibleItemPosition() + 3 > mAdapter.getItemCount()) {
            _ivNewMsg.setVisibility(View.GONE);
        } else {
            _ivNewMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lays out the input bar from the recording state and the text box. The text box is shown when
     * no recorder exists or the recording is locked. Empty text brings back the camera and other
     * buttons with the microphone; any text hides them and turns the microphone into a send
     * button. During an unlocked recording only the timer and slide hint show, and the other
     * controls become INVISIBLE, which keeps their space in the layout.
     */
    public void doButton() {
        if (mediaRecorder == null || _nVoiceRecLock == true) {
            _tvVoiceRecTime.setVisibility(View.INVISIBLE);
            _tvVoiceSlide.setVisibility(View.INVISIBLE);
            if (_txtMsg.getText().toString().length() == 0) {
                _bTextMode = false;
                _txtMsg.setVisibility(View.VISIBLE);
                _btCamera.setVisibility(View.VISIBLE);
                _btOtherButton.setVisibility(View.VISIBLE);
                DoSetVoiceButton(true);
            } else {
                _bTextMode = true;
                _txtMsg.setVisibility(View.VISIBLE);
                _btCamera.setVisibility(View.GONE);
                _btOtherButton.setVisibility(View.GONE);
                DoSetVoiceButton(false);
            }
        } else {
            _tvVoiceRecTime.setVisibility(View.VISIBLE);
            _tvVoiceSlide.setVisibility(View.VISIBLE);
            _btCamera.setVisibility(View.INVISIBLE);
            _btOtherButton.setVisibility(View.INVISIBLE);
            _txtMsg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Installs exactly one handler: a touch listener in microphone mode, a click listener in send
     * mode. Each branch clears the other listener so a stale handler never fires.
     */
    private void DoSetVoiceButton(boolean bVoice) {
        if (bVoice == true) {
            _btVoice.setImageResource(R.drawable.ic_menu_mic);
            _btVoice.setOnClickListener(null);
            _btVoice.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Without record permission the press only requests it and returns, so
                            // recording starts on a later press.
                            if (checkPermissionRecordAudio() == false) {
                                requestPermission();
                                return false;
                            }
                            // Clearing _bVoiceExit lets the MOVE and UP events of this press act.
                            // If the start fails, the flag is set back to true so the rest of the
                            // gesture is ignored.
                            _bVoiceExit = false;
                            if (DoVoiceRecStart() == true) {
                                // getDrawable on a Context and the highlighted background are used
                                // only on API 21 and above; older devices keep the current
                                // background.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    _btVoice.setBackground(getDrawable(R.drawable.button_round_unread));
                                }
                                _layoutParams = new RelativeLayout.LayoutParams(_btVoice.getLayoutParams());
                                _layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                _layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                _layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                                // doButton switches to the recording layout only if mediaRecorder
                                // is non-null at this point.
                                doButton();
                            } else {
                                _bVoiceExit = true;
                            }
                        }
                        break;
                        case MotionEvent.ACTION_MOVE: {
                            if (_bVoiceExit == true) {
                                return false;
                            }
                            // the button follows the finger; sliding it past the middle cancels the recording
                            float x = event.getRawX();
                            float y = event.getRawY();
                            float btSize = Comm.convertDpToPixels(36f, _me);

                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) btSize, (int) btSize);
                            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                            // The right margin is derived from the raw finger x. On a 1080-pixel
                            // screen with the finger at 700, a width of 100 and a margin of 10, it
                            // is 1080 - 700 - 50 - 10 = 320.
                            layoutParams.setMargins((int) _fVoiceBtnMargin, (int) _fVoiceBtnMargin, (int) _displayMetrics.widthPixels - (int) x - (int) _fVoiceBtnWidth / 2 - (int) _fVoiceBtnMargin, (int) _fVoiceBtnMargin);
                            v.setLayoutParams(layoutParams);
                            // The cancel threshold is half the screen width plus half the button
                            // width. With 1080 and 100 that is 590, so a finger at x 590 or less
                            // ends the recording with bTerminate true.
                            if (x <= _displayMetrics.widthPixels / 2 + _fVoiceBtnWidth / 2) {
                                DoVoiceCancel(true);
                            }
                        }
                        break;
                        case MotionEvent.ACTION_UP: {
                            // A press that only asked for permission never started recording, so
                            // its release is ignored.
                            if (checkPermissionRecordAudio() == false) {
                                return false;
                            }
                            if (_bVoiceExit == true) {
                                return false;
                            }
                            // Releasing without sliding past the threshold ends the recording
                            // normally, with bTerminate false.
                            DoVoiceCancel(false);
                        }
                        break;
                        default:
                            break;
                    }
                    // Every path returns false, so this listener never reports the event as
                    // consumed.
                    return false;
                }
            });
        } else {
            _btVoice.setImageResource(R.drawable.ic_send_gray_36px);
            _btVoice.setOnTouchListener(null);
            _btVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send mode forwards the click to the activity's DoClick with the button as
                    // the view.
                    _me.DoClick(v);
                }
            });
        }
    }

    /**
     * Returns at once when no recorder exists. Otherwise it sets _bVoiceExit before anything else
     * so later touch events of the gesture do nothing. It then hides the animation, passes
     * bTerminate on to DoVoiceRecEnd and restores the button through DoVoiceBtnExit.
     */
    private void DoVoiceCancel(boolean bTerminate) {
        if (mediaRecorder == null) {
            return;
        }
        _bVoiceExit = true;
        _ivVoiceRecAnimation.setVisibility(View.INVISIBLE);
        DoVoiceRecEnd(bTerminate);
        DoVoiceBtnExit();
    }

    /**
     * True once the current press has finished, been cancelled or failed to start; the MOVE and UP
     * handlers check it.
     */
    private boolean _bVoiceExit;
    /**
     * When true, doButton shows the text layout even while a recorder exists.
     */
    public boolean _nVoiceRecLock = false;
    /**
     * Margin on every side of the dragged button; the code here starts it at 0.
     */
    private float _fVoiceBtnMargin = 0;
    private float _fVoiceBtnWidth = 0;
    public RecyclerView _recyclerView;
    /**
     * The value 3 makes getList include the parent header's messages. The value is also saved with
     * every sent message.
     */
    public int _FlowType = 0;

    private MediaRecorder mediaRecorder = null;
    /**
     * Refers to the activity itself so anonymous listeners and runnables can call its methods.
     */
    private ChatListActivity _me = this;

    /**
     * With nTotalSize 0 it loads the newest 30 messages and scrolls to the last row. A positive
     * nTotalSize reloads that many rows without scrolling. Rows come newest first, ordered by
     * ChatMsgID and then dbid, and messages marked DeleteUser are skipped.
     */
    public void getList(int nTotalSize) {
        if (_lChatAccHdrID > 0) {
            String selectQuery = "";
            List<ChatListAdapter.ChatListItem> chatItem = null;
            ChatListDB db = new ChatListDB(this);

            long lBChatAccHdrID = _lChatAccHdrID;
            long lEChatAccHdrID = 0;
            // Only flow type 3 with a parent header queries both headers. Only that case sets
            // lEChatAccHdrID, which is forwarded to GetlistFromSvr.
            if (_FlowType == 3) {
                if (_lParentChatAccHdrID == 0) {
                    selectQuery = "SELECT  * FROM TblChatMsg WHERE DeleteUser=0 AND (ChatAccHdrID=" + Long.toString(_lChatAccHdrID) + ")";
                } else {
                    lEChatAccHdrID = _lParentChatAccHdrID;
                    selectQuery = "SELECT  * FROM TblChatMsg WHERE DeleteUser=0 AND(ChatAccHdrID=" + Long.toString(_lChatAccHdrID) + " OR ChatAccHdrID=" + Long.toString(_lParentChatAccHdrID) + ")";
                }
            } else {
                selectQuery = "SELECT  * FROM TblChatMsg WHERE DeleteUser=0 AND ChatAccHdrID=" + Long.toString(_lChatAccHdrID);
            }
            int nLimitSize = 30;
            if (nTotalSize > 0) {
                nLimitSize = nTotalSize;
            }
            // With nTotalSize 0 the query ends "order by ChatMsgID desc,dbid desc limit 30;".
            selectQuery = selectQuery + " order by ChatMsgID desc,dbid desc limit " + Integer.toString(nLimitSize) + ";";
            chatItem = db.getChat(selectQuery);

            // too few local messages: load older ones from the server, unless the last one is of type 21, 22 or 25
            if (chatItem.size() == 0) {
                // No local rows, so the server fetch starts from message ID 0.
                GetlistFromSvr(0, lBChatAccHdrID, lEChatAccHdrID);
            } else if (chatItem.size() < nLimitSize) {
                // In descending order the last row is the oldest loaded. With 12 rows against a
                // limit of 30, the server fetch starts from the twelfth row's ChatMsgID.
                int nIndex = chatItem.size() - 1;
                if (chatItem.get(nIndex)._nMsgType != 21 && chatItem.get(nIndex)._nMsgType != 22 && chatItem.get(nIndex)._nMsgType != 25) {
                    GetlistFromSvr(chatItem.get(nIndex)._lChatMsgID, lBChatAccHdrID, lEChatAccHdrID);
                }
            }

            // The adapter gets the loaded rows, the header ID and the receive and read times from
            // getRecvTime and getReadTime.
            _recyclerView.setAdapter(new ChatListAdapter(chatItem, this, lBChatAccHdrID != 0 ? lBChatAccHdrID : lEChatAccHdrID, getRecvTime(), getReadTime()));
            // Only the first load (nTotalSize 0) jumps to the last row; reloads keep the current
            // scroll position.
            if (chatItem.size() > 0 && nTotalSize == 0) {
                _recyclerView.scrollToPosition(chatItem.size() - 1);
            }
        } else {
            // Without a header the list is an empty adapter built from a null list and zero IDs
            // and times.
            _recyclerView.setAdapter(new ChatListAdapter(null, this, 0, 0, 0));
        }
    }

    /**
     * A non-empty szFileName means the source is a local path; otherwise uri is read. The uri's
     * extension is kept for the optional full-size copy, and the path case uses ".jpg".
     * resizeBitmapTN fills rect with the image size, which is sent as JK_ImgWidth and
     * JK_ImgHeight. A thumbnail failure from a path shows an error and stops.
     */
    private void DoSendImage(String szFileName, String szMsg, Uri uri, boolean bFullSize) {
        Rect rect = new Rect();
        String szExt;
        if (uri != null) {
            String szTmp = Comm.getFileExtension(this, uri);
            if (szTmp.length() == 0) {
                Toast.makeText(this, R.string.chat_image_error, Toast.LENGTH_LONG).show();
                return;
            }
            szExt = "." + szTmp;
        } else {
            szExt = ".jpg";
        }
        //thumbnail
        String szFileNameTN = Comm.getTmpFilePath(this) + ".jpg";
        // Thumbnail and full-screen files always get a ".jpg" temporary name whatever the source
        // type.
        if (szFileName.length() > 0) {
            if (Comm.resizeBitmapTN(szFileName, szFileNameTN, rect) == false) {
                Toast.makeText(this, R.string.chat_image_error, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (Comm.resizeBitmapTN(this, uri, szFileNameTN, rect) == false) {
            // not readable as an image: send it as a document
            DoSendDoc("", uri, true);
            return;
        }
        File f = new File(szFileNameTN);
        f.length();
        //full screen
        String szFileNameFS = Comm.getTmpFilePath(this) + ".jpg";
        if (szFileName.length() > 0) {
            Comm.resizeBitmapFS(szFileName, szFileNameFS, 0);
        } else {
            Comm.resizeBitmapFS(this, uri, szFileNameFS, 0);
        }
        //original size, only when asked for
        String szFileNameCS = "";
        if (bFullSize == true) {
            szFileNameCS = Comm.getTmpFilePath(this) + szExt;
            if (szFileName.length() > 0) {
                Comm.copyFile(this, szFileName, szFileNameCS);
            } else {
                Comm.copyFile(this, uri, szFileNameCS);
            }
        }
        Toast.makeText(this, String.valueOf(new File(szFileNameTN).length()), Toast.LENGTH_LONG).show();
        ChatListDB db = new ChatListDB(this);
        // One unique number links the database queue row, the JSON payload and the upload item's
        // key.
        long lSendRefID = Comm.getUniqueNumber(this);
        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<>();
        jsonFileList.add(JSONFile.CreateJSONFileItem(1, 0, szFileNameTN, szFileNameFS, szFileNameCS));
        String szJSONFileItem = "";
        if (jsonFileList.size() > 0) {
            szJSONFileItem = JSONFile.JSONFileItemToString(_me, jsonFileList);
        }
        // An empty message stays empty; any other text is passed through EncUtil.encodeMsg with
        // -1L before it is saved.
        String szSaveMsg = szMsg.length() == 0 ? "" : EncUtil.encodeMsg(szMsg, -1L);
        JSONObject jSavedata = null;
        String szLogTag = "------";
        try {
            jSavedata = new JSONObject();
            Comm.putStandardDataParams(_me, jSavedata);
            jSavedata.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            jSavedata.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
            jSavedata.put(JK.JK_FromUserID, SharedPrefManager.getUserID(this));
            jSavedata.put(JK.JK_ToUserID, _lToUserID);
            jSavedata.put(JK.JK_FlowType, _FlowType);
            jSavedata.put(JK.JK_SendRefID, lSendRefID);
            // Images are saved with message type 2 at location 0,0; DoSendLocation uses type 6.
            jSavedata.put(JK.JK_MsgType, 2);
            jSavedata.put(JK.JK_LocX, 0);
            jSavedata.put(JK.JK_LocY, 0);
            jSavedata.put(JK.JK_TextMsg, szSaveMsg);
            jSavedata.put(JK.JK_ImgWidth, rect.width());
            jSavedata.put(JK.JK_ImgHeight, rect.height());
            jSavedata.put(JK.JK_Duration, 0);
            jSavedata.put(JK.JK_BurnTime, 0L);
            jSavedata.put(JK.JK_FSFileName, ".jpg");
            // The original-size extension is sent only when a full-size copy was made.
            jSavedata.put(JK.JK_CSFileName, szFileNameCS.length() == 0 ? "" : szExt);
        } catch (JSONException e) {
            Comm.AppendLog(_me, "DoSendImage", e);
            Log.d(szLogTag, e.toString());
            e.printStackTrace();
            return;
        }
        // The message is queued in the database before the upload starts, with file sizes read
        // from the temporary files at this point.
        ChatListAdapter.ChatListItem chatItem = db.addSendChatQueueImg(_lChatAccHdrID, SharedPrefManager.getUserID(this), _lToUserID, _FlowType, lSendRefID, jSavedata.toString(), szJSONFileItem, szSaveMsg,
                szFileNameTN, szFileNameFS, szFileNameCS, ".jpg", szFileNameCS.length() == 0 ? "" : szExt, new File(szFileNameTN).length(),
                new File(szFileNameFS).length(), 0L, rect.width(), rect.height(), 0L);
        JSONObject jFileData = null;
        try {
            jFileData = new JSONObject();
            Comm.putStandardDataParams(_me, jFileData);
            jFileData.put(JK.JK_SendRefID, lSendRefID);
            jFileData.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));
        } catch (JSONException e) {
            Comm.AppendLog(_me, "DoSendImage", e);
            Log.d(szLogTag, e.toString());
            e.printStackTrace();
            return;
        }
        {
            String szLastConnURL = "Common/SaveFile";
            String szLastConnName = "SendChatMsg_File";
            {
                clsApp app = (clsApp) getApplication();
                // The upload goes to "Common/SaveFile" with the file list. If run returns false
                // its error text is shown, but the queued item is still added to the list below.
                HttpURLCtrl.HttpURLItem item = new HttpURLCtrl.HttpURLItem(app, szLastConnName, false, szLastConnURL, jFileData, jsonFileList);
                item.setKey(lSendRefID);
                if (((clsApp) getApplication())._httpURLCtrl.run(item) == false) {
                    Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                }
            }
        }

        // The cast assumes getList has already installed a ChatListAdapter.
        ChatListAdapter mAdapter = (ChatListAdapter) _recyclerView.getAdapter();
        mAdapter.addItem(chatItem);
        // Posting delays the scroll until the view has taken in the new row. The target is the
        // item count, one past the last index.
        _recyclerView.post(new Runnable() {
            @Override
            public void run() {
                _recyclerView.smoothScrollToPosition(_recyclerView.getLayoutManager().getItemCount());
            }
        });

        // Other receivers are told, with BCType 4 and the header ID, that this chat's stored
        // messages changed.
        Intent xIntent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
        xIntent.putExtra("BCType", 4);
        xIntent.putExtra("ChatAccHdrID", _lChatAccHdrID);
        {
            clsApp app = (clsApp) getApplication();
            app.getApplicationContext().sendBroadcast(xIntent);
        }
    }

    /**
     * Sends a map thumbnail together with the coordinates x and y as JK_LocX and JK_LocY. If
     * szFileTN does not exist it shows "File Error" and sends nothing.
     */
    private void DoSendLocation(Double x, Double y, final String szFileTN, Rect rect) {
        { //image
            File f = new File(szFileTN);
            if (!f.exists()) {
                Toast.makeText(this, "File Error", Toast.LENGTH_LONG).show();
                return;
            } else {
                Toast.makeText(this, String.valueOf(f.length()), Toast.LENGTH_LONG).show();
            }
        }
        ChatListDB db = new ChatListDB(this);
        long lSendRefID = Comm.getUniqueNumber(this);
        JSONObject jSavedata = null;
        String szLogTag = "------";
        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<>();
        // Only the thumbnail is listed; the full-screen and original-size names stay empty, as do
        // JK_FSFileName and JK_CSFileName below.
        jsonFileList.add(JSONFile.CreateJSONFileItem(1, 0, szFileTN, "", ""));
        String szJSONFileItem = "";
        if (jsonFileList.size() > 0) {
            szJSONFileItem = JSONFile.JSONFileItemToString(_me, jsonFileList);
        }
        try {
            jSavedata = new JSONObject();
            Comm.putStandardDataParams(_me, jSavedata);
            jSavedata.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            jSavedata.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
            jSavedata.put(JK.JK_FromUserID, SharedPrefManager.getUserID(this));
            jSavedata.put(JK.JK_ToUserID, _lToUserID);
            jSavedata.put(JK.JK_FlowType, _FlowType);
            jSavedata.put(JK.JK_SendRefID, lSendRefID);
            jSavedata.put(JK.JK_MsgType, 6);
            jSavedata.put(JK.JK_LocX, x);
            jSavedata.put(JK.JK_LocY, y);
            jSavedata.put(JK.JK_TextMsg, "");
            jSavedata.put(JK.JK_ImgWidth, rect.width());
            jSavedata.put(JK.JK_ImgHeight, rect.height());
            jSavedata.put(JK.JK_Duration, 0);
            jSavedata.put(JK.JK_BurnTime, 0L);
            jSavedata.put(JK.JK_FSFileName, "");
            jSavedata.put(JK.JK_CSFileName, "");
        } catch (JSONException e) {
            Comm.AppendLog(_me, "DoSendLocation", e);
            Log.d(szLogTag, e.toString());
            e.printStackTrace();
            return;
        }
        // Like an image, the location is queued before upload, with the thumbnail size and the
        // rect size stored alongside the coordinates.
        ChatListAdapter.ChatListItem chatItem = db.addSendChatQueueLocation(_lChatAccHdrID, SharedPrefManager.getUserID(this), _lToUserID, _FlowType, lSendRefID, jSavedata.toString(), szJSONFileItem, x, y,
                szFileTN, new File(szFileTN).length(), rect.width(), rect.height(), 0L);
        JSONObject jFileData = null;
        try {
            jFileData = new JSONObject();
            Comm.putStandardDataParams(_me, jFileData);
            jFileData.put(JK.JK_SendRefID, lSendRefID);
            jFileData.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));
        } catch (JSONException e) {
            Comm.AppendLog(_me, "addSendChatQueueLocation", e);
            Log.d(szLogTag, e.toString());
            e.printStackTrace();
            return;
        }
        {
            String szLastConnURL = "Common/SaveFile";
            String szLastConnName = "SendChatMsg_File";
            {
                clsApp app = (clsApp) getApplication();
                // Same upload path and key as DoSendImage, so the server matches the file to this
                // send reference.
                HttpURLCtrl.HttpURLItem item = new HttpURLCtrl.HttpURLItem(app, szLastConnName, false, szLastConnURL, jFileData, jsonFileList);
                item.setKey(lSendRefID);
                if (((clsApp) getApplication())._httpURLCtrl.run(item) == false) {
                    Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                }
            }
        }

        ChatListAdapter mAdapter = (ChatListAdapter) _recyclerView.getAdapter();
        mAdapter.addItem(chatItem);
        _recyclerView.post(new Runnable() {
            @Override
            public void run() {
                _recyclerView.smoothScrollToPosition(_recyclerView.getLayoutManager().getItemCount());
            }
        });

        Intent xIntent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
        xIntent.putExtra("BCType", 4);
        xIntent.putExtra("ChatAccHdrID", _lChatAccHdrID);
        {
            clsApp app = (clsApp) getApplication();
            app.getApplicationContext().sendBroadcast(xIntent);
        }
    }
}
