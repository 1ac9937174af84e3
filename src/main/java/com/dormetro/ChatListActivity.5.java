/*
 * Handles the chat screen's account actions and its voice messages. Block, mute, delete and clear
 * each check their preconditions, build a JSON object seeded by Comm.putStandardDataParams, wrap
 * it in an HttpURLItem with a connection name and URL path, and pass it to the application's
 * shared _httpURLCtrl; if run returns false, its _szErr is shown in a toast. The voice part takes
 * a MediaRecorder through start, timed on-screen updates and end. On end the finished file is
 * measured with a MediaPlayer, queued in ChatListDB, uploaded through Common/SaveFile and added to
 * the list adapter. Two flags, _nVoiceRecContinue and _nVoiceRecLock, decide whether an end
 * request stops at once or discards the clip after a delay.
 */
package com.dormetro;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.JSONFile;
import com.dormetro.utility.SharedPrefManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the SensorEventListener that the playback cleanup removes from
 * mSensorManager through _me.
 */
public class ChatListActivity extends AppCompatActivity implements SensorEventListener {

    public RecyclerView _recyclerView;
    /**
     * Recipient user sent as JK_ToUserID and stored with queued voice messages.
     */
    public long _lToUserID;
    /**
     * Sent as the parent header by mute and delete, and as JK_PostChatAccHdrID when a voice
     * message is sent.
     */
    public long _lParentChatAccHdrID;
    /**
     * Chat account header that every request in this activity targets.
     */
    public long _lChatAccHdrID;

    /**
     * doBlockUser compares the header's detail rows with this item to find the other participant,
     * so it must be non-null before blocking.
     */
    private ChatListDB.ChatAccDtlItem _chatAccDtlItem = null;
    /**
     * Refers to the activity from inside anonymous classes; used to unregister the sensor
     * listener.
     */
    private ChatListActivity _me = this;

    /**
     * Returns false only when there is no network or the request cannot be started. It returns
     * true otherwise, including when the header is not type 1 and nothing is sent.
     */
    private boolean doBlockUser() {

        if (! Comm.isDeviceNetworkAvailable(this)) {
            Toast.makeText(this, this.getResources().getString(R.string.internet_error_try_later), Toast.LENGTH_LONG).show();
            return false;
        }

        ChatListDB db = new ChatListDB(this);
        ChatListDB.ChatAccHdrItem chatAccHdrItem = db.getChatAccHdrByID(_lChatAccHdrID);
        if (chatAccHdrItem._ChatAccType != 1) {
            // blocking only applies to chat account type 1
            return true;
        }

        String szLastConnName;
        String szLastConnURL;
        JSONObject postDataParams;

        // At least two detail rows are expected, and the row that is not the current one is
        // chosen. For example, with rows 7 and 9 and a current row of 7, row 9 is blocked or
        // unblocked.
        List<ChatListDB.ChatAccDtlItem> listChatAccDtlItem = db.getChatAccDtlByHdrID(_lChatAccHdrID);

        ChatListDB.ChatAccDtlItem chatAccDtlItem;
        if (listChatAccDtlItem.get(0)._lChatAccDtlID == _chatAccDtlItem._lChatAccDtlID) {
            chatAccDtlItem = listChatAccDtlItem.get(1);
        } else {
            chatAccDtlItem = listChatAccDtlItem.get(0);
        }

        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_BlockChatAccDtlID, chatAccDtlItem._lChatAccDtlID);
            // Toggles the block. If the other row's _lBlockUserID is 0, 1 is sent to block; any
            // other value sends 0 to unblock.
            postDataParams.put(JK.JK_Block, (chatAccDtlItem._lBlockUserID == 0) ? 1 : 0);
        } catch (JSONException e) {
            Comm.AppendLog(this, "onOptionsItemSelected", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return true;
        }

        // The connection name and URL path together identify this request to HttpURLCtrl.
        szLastConnURL  = "Chat/BlockUser";
        szLastConnName = "BlockUser";

        clsApp gApp;
        gApp = (clsApp) getApplication();

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
        // Attaches the header ID to the request item.
        httpURLItem.setpassingID(_lChatAccHdrID);
        if (! ((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Sends the mute flag as a JSON boolean together with both header IDs; returns false if there
     * is no network, the JSON cannot be built, or the request cannot start.
     */
    private boolean doMuteUser(boolean bMuteNotify) {

        String szLastConnName;
        String szLastConnURL;
        JSONObject postDataParams;

        if (! Comm.isDeviceNetworkAvailable(this)) {
            Toast.makeText(this, this.getResources().getString(R.string.internet_error_try_later), Toast.LENGTH_LONG).show();
            return false;
        }

        clsApp gApp;
        gApp = (clsApp) getApplication();

        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
            postDataParams.put(JK.JK_ParentChatAccHdrID, _lParentChatAccHdrID);
            postDataParams.put(JK.JK_MuteNotify, bMuteNotify);
        } catch (JSONException e) {
            Comm.AppendLog(this, "onOptionsItemSelected", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }

        szLastConnURL  = "Chat/ChatAccMuteNotification";
        szLastConnName = "ChatAccMuteNotification";

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
        if (!gApp._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Deletes the adapter's selected messages. Items with no server ID are removed locally; the
     * rest are sent in one request whose connection name follows bDeleteAll.
     */
    private boolean doDeleteItem(boolean bDeleteAll) {

        String szLastConnName;
        String szLastConnURL;
        JSONObject postDataParams;

        ChatListAdapter chatListAdapter = (ChatListAdapter) _recyclerView.getAdapter();

        StringBuilder str = new StringBuilder();

        List<ChatListAdapter.ChatListItem> listItemSelected = chatListAdapter.getSelectItem();
        for (int i = 0; i < listItemSelected.size(); i++) {
            ChatListAdapter.ChatListItem chatListItem = listItemSelected.get(i);
            // delete by local
            if (chatListItem._lChatMsgID == Long.MAX_VALUE) {
                ChatListDB chatListDB = new ChatListDB(this);
                chatListDB.removeChatMsgDBid(chatListItem._dbid);
                chatListAdapter.removeItem(chatListItem);
            } else {
                // A comma is added only between entries, so server IDs 12 and 15 become "12,15".
                if (str.length() > 0) {
                    str.append(",");
                }
                str.append(chatListItem._lChatMsgID);
            }
        }

        // When every selected item was local the string stays empty, and no request is made.
        if (str.length() > 0) {

            try {
                postDataParams = new JSONObject();
                Comm.putStandardDataParams(this, postDataParams);
                postDataParams.put(JK.JK_ChatMsgID, str.toString());
                postDataParams.put(JK.JK_DeleteAll, (bDeleteAll) ? 1 : 0);
                postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
                postDataParams.put(JK.JK_ParentChatAccHdrID, _lParentChatAccHdrID);
            } catch (JSONException e) {
                Comm.AppendLog(this, "doDeleteItem", e);
                Log.d("------", e.toString());
                e.printStackTrace();
                return true;
            }

            szLastConnURL = "Chat/DeleteChatMsg";
            // Both modes use the same URL; only the connection name and the JK_DeleteAll value (1
            // or 0) differ.
            if (bDeleteAll) {
                szLastConnName = "DeleteChatMsgAll";
            } else {
                szLastConnName = "DeleteChatMsgOwner";
            }

            clsApp gApp;
            gApp = (clsApp) getApplication();

            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
            httpURLItem.setpassingID(_lChatAccHdrID);
            if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // Clearing the selection and invalidating the menu refreshes any selection-dependent
        // options once the deletion has been handled.
        chatListAdapter.clearSelection();
        invalidateOptionsMenu();

        return true;
    }

    /**
     * Asks the server to clear the header's messages, passing message ID 0. Unlike block and mute,
     * it does not check the network first.
     */
    private boolean doClearMsg() {

        String szLastConnName;
        String szLastConnURL;
        JSONObject postDataParams;

        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatMsgID, 0);
            postDataParams.put(JK.JK_ChatAccHdrID, _lChatAccHdrID);
        } catch (JSONException e) {
            Comm.AppendLog(this, "doClearMsg", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return true;
        }

        szLastConnURL = "Chat/ClearChatMsg";
        szLastConnName = "ClearChatMsg";

        clsApp gApp;
        gApp = (clsApp) getApplication();

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
        httpURLItem.setpassingID(_lChatAccHdrID);
        if (! ((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    //******************************** VOICE *************************************

    RelativeLayout.LayoutParams _layoutParams;
    /**
     * Margin that DoVoiceBtnExit applies to all four sides of the voice button through
     * _layoutParams.
     */
    private float _fVoiceBtnMargin;

    /**
     * Non-null only while a recording exists; DoVoiceRecEnd does nothing when it is null.
     */
    private MediaRecorder mediaRecorder  = null;
    /**
     * Non-null while a clip is playing; starting a recording stops and releases it.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Set again for each recording by MediaRecorderReady, and read later for duration, queue size
     * and upload.
     */
    private String audioSavePathInDevice;

    /**
     * Sent as JK_FlowType and stored with queued voice messages.
     */
    public int _FlowType = 0;

    /**
     * A static, volatile field shared by all instances; released whenever playback is torn down.
     */
    private static volatile PowerManager.WakeLock _wakeLock;
    private SensorManager mSensorManager;

    private ImageView _ivVoiceRecAnimation;
    private TextView _tvVoiceRecTime;

    /**
     * Three handler and runnable pairs run together: the elapsed-time display, the 5-minute limit,
     * and the 1-second minimum. DoVoiceRecTimer creates and clears them as a set.
     */
    private Handler _handleAudioRecTimer;
    private Runnable _runnableAudioRecTimer;

    private Handler _handleAudioRecLimitTimer;
    private Runnable _runnableAudioRecLimitTimer;

    private Handler _handleAudioRecShortTimer;
    private Runnable _runnableAudioRecShortTimer;

    /**
     * Becomes true 1 second into a recording and marks the clip long enough to send.
     */
    public boolean _nVoiceRecContinue;
    /**
     * True while a too-short clip is being discarded in the background; it blocks both a new start
     * and a second end.
     */
    public boolean _nVoiceRecLock;

    /**
     * Below API 23, permissions are granted at install time, so the check always passes there.
     */
    private boolean hasPermissionsGranted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 101 identifies this request in the permission result callback.
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 101);
        }
    }

    private ImageButton _btVoice;
    /**
     * Message item whose playback animation is reset when a recording interrupts playback.
     */
    private ChatListAdapter.ChatListItem _chatItemVoice;

    /**
     * Refuses to start while a recording is past its first second or still being discarded. Any
     * playback is stopped first so the recorder and the player never run together.
     */
    private boolean DoVoiceRecStart() {

        if (_nVoiceRecContinue) {
            return false;
        }
        if (_nVoiceRecLock) {
            return false;
        }

        Log.d("------>", "DoVoiceRecStart");

        if (mediaPlayer != null) {
            DoVoicePlayAnimation(_chatItemVoice, true);
            mediaPlayer.stop();
            mediaPlayer.release();
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(_me);
            }
            // The wake lock is released only if it is held, then cleared so later checks see no
            // lock.
            if (_wakeLock != null && _wakeLock.isHeld()) {
                _wakeLock.release();
                _wakeLock = null;
            }
            mediaPlayer = null;
        }
        MediaRecorderReady();
        // If prepare or start fails, the recorder is dropped and false is returned before any
        // timers start.
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IllegalStateException e) {
            Comm.AppendLog(this, "DoVoiceRecStart", e);
            e.printStackTrace();
            mediaRecorder = null;
            Toast.makeText(this, R.string.voice_record_fail, Toast.LENGTH_LONG).show();
            return false;
        } catch (IOException e) {
            Comm.AppendLog(this, "DoVoiceRecStart", e);
            e.printStackTrace();
            mediaRecorder = null;
            Toast.makeText(this, R.string.voice_record_fail, Toast.LENGTH_LONG).show();
            return false;
        }

        // Timers start only after the recorder has actually started.
        DoVoiceRecTimer(false);

        return true;
    }

    /**
     * Three outcomes. A clip shorter than 1 second is discarded after a short delay. With
     * bTerminate, a longer clip is stopped without sending. Otherwise the clip is measured,
     * queued, uploaded and shown.
     */
    private void DoVoiceRecEnd(boolean bTerminate) {

        if (mediaRecorder == null) {
            return;
        }

        // Short-clip path. The lock is set, the recorder is stopped on a Timer thread 500 ms
        // later, the timers and button are reset right away, and nothing is sent. The flags are
        // cleared only once the delayed stop has run.
        if (! _nVoiceRecContinue) {
            if (_nVoiceRecLock) {
                return;
            }
            _nVoiceRecLock = true;
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    mediaRecorder.stop();
                    mediaRecorder.release();
                    mediaRecorder = null;
                    _nVoiceRecContinue = false;
                    _nVoiceRecLock = false;
                }
            };
            timer.schedule(timerTask, 500);
            DoVoiceRecTimer(true);
            doButton();

            return;
        }

        mediaRecorder.stop();

        mediaRecorder.release();
        mediaRecorder = null;

        DoVoiceRecTimer(true);

        // Terminate path: the recorder is stopped and the flags are reset, but the recorded file
        // is not used.
        if (bTerminate) {
            _nVoiceRecContinue = false;
            _nVoiceRecLock = false;
            return;
        }

        // The player is used only to read the clip's duration in milliseconds, then released
        // straight away.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioSavePathInDevice);
            mediaPlayer.prepare();
        } catch (IOException e) {
            Comm.AppendLog(this, "DoVoiceRecEnd", e);
            e.printStackTrace();
            return;
        }

        int nDuration = mediaPlayer.getDuration();

        mediaPlayer.stop();
        mediaPlayer.release();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(_me);
        }
        if (_wakeLock != null && _wakeLock.isHeld()) {
            _wakeLock.release();
        }
        mediaPlayer = null;

        // When there is no header ID and no network, the message is neither queued nor uploaded.
        if ((_lChatAccHdrID == 0L) && (! Comm.isNetworkAvailable(this))) {
            Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
            return;
        }

        ChatListDB db = new ChatListDB(this);

        // One unique number links the queued row, the message parameters and the upload item.
        long lSendRefID = Comm.getUniqueNumber(this);

        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<JSONFile.JSONFileItem>();
        // A single file entry for the recorded path; the check below therefore always passes.
        jsonFileList.add(JSONFile.CreateJSONFileItem(1, 0, "", audioSavePathInDevice, ""));

        String szJSONFileItem="";
        if (jsonFileList.size() > 0 ) {
            szJSONFileItem = JSONFile.JSONFileItemToString(this, jsonFileList);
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
            // Message type 3 carries only a duration. Location, text, image size and burn time are
            // sent as zero or empty, and the file name holds only the extension.
            postDataParams.put(JK.JK_MsgType, 3);
            postDataParams.put(JK.JK_LocX, 0);
            postDataParams.put(JK.JK_LocY, 0);
            postDataParams.put(JK.JK_TextMsg, "");
            postDataParams.put(JK.JK_ImgWidth, 0);
            postDataParams.put(JK.JK_ImgHeight, 0);
            postDataParams.put(JK.JK_Duration, nDuration);
            postDataParams.put(JK.JK_BurnTime, 0L);
            postDataParams.put(JK.JK_FSFileName, ".m4a");
            postDataParams.put(JK.JK_CSFileName, "");
        } catch (JSONException e) {
            Comm.AppendLog(this, "DoVoiceRecEnd", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        ChatListAdapter.ChatListItem chatItem;
        // Stores the message parameters and the file list in the send queue and returns the list
        // item to display.
        chatItem = db.addSendChatQueueAudio(_lChatAccHdrID, SharedPrefManager.getUserID(this), _lToUserID, _FlowType,
                lSendRefID, postDataParams.toString(), szJSONFileItem, audioSavePathInDevice, ".m4a", new File(audioSavePathInDevice).length(), nDuration, 0L);

        // The upload gets its own parameters: just the send reference and the file count.
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_SendRefID, lSendRefID);
            postDataParams.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));
        } catch (JSONException e) {
            Comm.AppendLog(this, "DoVoiceRecEnd", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        String szLastConnURL = "Common/SaveFile";
        String szLastConnName = "SendChatMsg_File";
        clsApp gApp;
        gApp = (clsApp) getApplication();
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams, jsonFileList);
        // The upload is keyed by lSendRefID so it can be matched to the queued message.
        httpURLItem.setKey(lSendRefID);
        // If the upload cannot start, only a toast is shown. The queued item is still displayed
        // and the flags are still reset.
        if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        }

        Log.d("--> DoVoiceRecEnd", String.valueOf(lSendRefID));

        // Clearing both flags lets the next recording start.
        _nVoiceRecContinue = false;
        _nVoiceRecLock = false;

        if (gApp._DEBUG) {
            File file = new File(audioSavePathInDevice);
            Toast.makeText(this, "File Size: " + Long.toString(file.length()), Toast.LENGTH_SHORT).show();
        }

        ChatListAdapter chatListAdapter = (ChatListAdapter) _recyclerView.getAdapter();
        chatListAdapter.addItemNoRefresh(chatItem);
        // The scroll is posted so it runs after the adapter change has been laid out; it targets
        // the end of the list.
        _recyclerView.post(new Runnable() {
            @Override
            public void run() {
                _recyclerView.smoothScrollToPosition(_recyclerView.getLayoutManager().getItemCount());
            }
        });
        // 200 ms later a TOKEN_BROADCAST_UPDATE_DB_CHAT broadcast is sent with BCType 4 and this
        // header ID.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clsApp gApp = (clsApp) getApplication();
                final Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
                intent.putExtra("BCType", 4);
                intent.putExtra("ChatAccHdrID", _lChatAccHdrID);
                gApp.getApplicationContext().sendBroadcast(intent);
            }

        }, 200);
    }

    /**
     * With bEnd it cancels and clears all three timers. The null check makes repeated end calls
     * harmless. Without bEnd it shows the indicator and starts all three timers.
     */
    private void DoVoiceRecTimer(boolean bEnd) {

        if (bEnd) {
            if (_handleAudioRecTimer == null) {
                return;
            }
            _handleAudioRecTimer.removeCallbacks(_runnableAudioRecTimer);
            _handleAudioRecLimitTimer.removeCallbacks(_runnableAudioRecLimitTimer);
            _handleAudioRecShortTimer.removeCallbacks(_runnableAudioRecShortTimer);
            _handleAudioRecTimer = null;
            _runnableAudioRecTimer = null;
            _handleAudioRecLimitTimer = null;
            _runnableAudioRecLimitTimer = null;
            _handleAudioRecShortTimer = null;
            _runnableAudioRecShortTimer = null;
            return;
        }

        _ivVoiceRecAnimation.setVisibility(View.VISIBLE);
        _tvVoiceRecTime.setText(Integer.toString(0));

        _handleAudioRecTimer = new Handler();
        _runnableAudioRecTimer = new Runnable() {

            private int nDuration = 0;

            @Override
            public void run() {
                // The display ticks every 500 ms and blinks once per second. At 500 ms it shows 0
                // and is visible; at 1000 ms it shows 1 and is hidden.
                nDuration += 500;
                _tvVoiceRecTime.setText(Integer.toString(nDuration/1000));
                Log.d("------", Integer.toString(nDuration));
                _ivVoiceRecAnimation.setVisibility((nDuration % 1000 ==0) ? View.INVISIBLE : View.VISIBLE);
                _handleAudioRecTimer.postDelayed(this, 500);
            }
        };
        _handleAudioRecTimer.postDelayed(_runnableAudioRecTimer, 500);

        _handleAudioRecLimitTimer = new Handler();
        _runnableAudioRecLimitTimer = new Runnable() {
            @Override
            public void run() {
                DoVoiceRecEnd(false);
                DoVoiceBtnExit();
            }
        };
        // 5 × 60 × 1000 = 300000 ms. When the limit is reached, the clip is ended and sent, and
        // the button is restored.
        _handleAudioRecLimitTimer.postDelayed(_runnableAudioRecLimitTimer, (5 * 60 * 1000));

        // Reset at each start, so a clip ended within its first second is treated as too short.
        _nVoiceRecContinue = false;
        _handleAudioRecShortTimer = new Handler();
        _runnableAudioRecShortTimer = new Runnable() {
            @Override
            public void run() {
                _nVoiceRecContinue = true;
            }
        };
        _runnableAudioRecShortTimer = new Runnable() {
            @Override
            public void run() {
                _nVoiceRecContinue = true;
            }
        };
        // After 1000 ms the clip counts as long enough to send.
        _handleAudioRecShortTimer.postDelayed(_runnableAudioRecShortTimer, (1 * 1000));
    }

    /**
     * Returns the voice button to its resting margins and round background, then refreshes the
     * buttons; the background change applies only on API 21 and later.
     */
    private void DoVoiceBtnExit() {
        _layoutParams.setMargins((int)_fVoiceBtnMargin, (int)_fVoiceBtnMargin, (int)_fVoiceBtnMargin, (int)_fVoiceBtnMargin);
        _btVoice.setLayoutParams(_layoutParams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _btVoice.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_round_camera));
        }
        doButton();
    }

    /**
     * Configures a recorder for a new temporary .m4a path: mono, 22050 Hz, 24000 bps AAC in an
     * MPEG-4 container. The audio source must be set before the output format, and the format
     * before the encoder; the caller then calls prepare and start.
     */
    public void MediaRecorderReady(){
        audioSavePathInDevice = Comm.getTmpFilePath(this) + ".m4a";
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioChannels(1);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setAudioSamplingRate(22050);
        mediaRecorder.setAudioEncodingBitRate(24000);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(audioSavePathInDevice);
    }

    //******************************** VOICE *************************************

}
