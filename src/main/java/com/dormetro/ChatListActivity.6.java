/*
 * Runs one chat conversation screen: it sends typed text, pages older messages in from the local
 * ChatListDB as the user scrolls up, and asks the server for more when local history runs thin.
 * Attachment buttons start the camera, gallery, document picker or map screen with their own
 * request codes, and a denied-then-granted permission replays the action that asked for it. The
 * conversation identity fields (_lChatAccHdrID, _lParentChatAccHdrID, _lToUserID, _FlowType,
 * _ChatAccType) feed every SQL query and request body. Outgoing text is written to a local send
 * queue before the HTTP request, so the item exists locally even when the request fails to start.
 */
package com.dormetro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.camera.CameraVideoActivity;
import com.dormetro.utility.Comm;
import com.dormetro.utility.EncUtil;
import com.dormetro.utility.GPS;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.SharedPrefManager;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's view fields and conversation identifiers are kept as members so that DoClick, the
 * delayed Runnables and the permission callback can all reach them; _lChatAccHdrID and
 * _lParentChatAccHdrID must be set before loading, sending or read-time lookups.
 */
public class ChatListActivity extends AppCompatActivity implements SensorEventListener {
    private RelativeLayout _layoutMsg;
    private LinearLayout _layoutOtherButton;
    private ImageView _ivNewMsg;
    /**
     * Passed with _FlowType to ChatListDB.getUserRecvReadTime; it only selects how receive and
     * read times are looked up.
     */
    public  int _ChatAccType;
    public long _lToUserID;
    /**
     * A value of 3 makes paging query both this header and its parent header, and values 2 and 3
     * change the key used to encode outgoing text.
     */
    public  int _FlowType = 0;
    public long _lChatAccHdrID;
    public long _lParentChatAccHdrID;

    public RecyclerView _recyclerView;

    private EditText _txtMsg;
    private ImageButton _btVoice;
    private ImageButton _btCamera;
    private ImageButton _btOtherButton;

    private ImageView _ivOtherButtonClose;
    private ImageView _ivLocation;
    private ImageView _ivGallery;
    private ImageView _ivAttachDoc;

    private EndlessRecyclerViewScrollListener scrollListener;



    /**
     * Set true once a server page request has started; while it is true, loadNextDataFromApi pages
     * only from the local table and starts no further server request.
     */
    public boolean _bSvrLoading;
    /**
     * Together with _szTextURL this describes a link inside the typed text, and it is sent as
     * locX/locY so the receiver can locate the link.
     */
    private int     _nURLStartIndex;
    private String  _szTextURL;

    private ProgressBar _pg;

    /**
     * The item, click type and type of the last selection, saved so that request code 102 can
     * rerun DoItemSelected with them once permission is granted.
     */
    private ChatListAdapter.ChatListItem _sel_item;
    private int  _sel_nClickType;
    private int  _sel_nType;

    /**
     * Kept because inside the anonymous Runnable in loadNextDataFromApi, this refers to the
     * Runnable and not to the activity.
     */
    private ChatListActivity _me = this;

    /**
     * Holds the result of getFlowType; DoSend_Msg reads lParentChatAccHdrID, lToUserID and
     * FlowType from it when it builds the forwarded message.
     */
    private class FlowTypeRet{
        long lParentChatAccHdrID;
        long lToUserID;
        int FlowType;
        int ChatAccType;
        ChatListDB.ChatAccDtlItem chatAccDtlItem;
        ChatListDB.ChatAccHdrItem chatAccHdrItem;
        ChatListDB.ChatAccDtlItem  chatAccSiblingDtlItem;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each request code matches the action that asked for permission, so a grant can rerun
        // that action without another tap.
        switch (requestCode) {
            case 101:
                // For audio (101), a grant does nothing here; only a denial shows a message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, String.format(getResources().getString(R.string.permission_voice_record)), Toast.LENGTH_LONG).show();
                }
                break;

            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DoItemSelected(_sel_item, _sel_nClickType, _sel_nType);
                }
                break;

            case 103: { //GPS
                // The result is handed to the GPS helper first so that its own permission state is
                // updated before DoClick asks it again.
                GPS gps = GPS.sharedInstance(this);
                gps.onRequestPermissionsResult(requestCode,permissions,grantResults);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant re-enters the location branch of DoClick, which now passes the
                    // permission check and goes on to the enabled check.
                    DoClick(_ivLocation);
                    return;
                } else {
                    Toast.makeText(this, String.format(getResources().getString(R.string.permission_location)), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            case 104 : //CAMERA
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On a camera grant, DoClick for the camera button is rerun one second later
                    // rather than at once.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DoClick(_btCamera);
                        }
                    }, 1000);
                } else {
                    Toast.makeText(this, String.format(getResources().getString(R.string.permission_camera)), Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
    }


    public boolean checkPermissionRecordAudio() {
        boolean flag =true;
        // Below API 23 audio permission is granted at install time, so flag stays true; the inner
        // check repeats the same version test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= 23) {
                int result = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                if (result != PackageManager.PERMISSION_GRANTED)
                    flag = false;
            }
        }
        return flag;
    }

    /**
     * The offset argument is not used; the current first adapter item acts as the cursor, and the
     * work runs 100 ms later on the RecyclerView's queue.
     */
    public void loadNextDataFromApi(int offset) {
        _recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {

                ChatListAdapter adapter = (ChatListAdapter) _recyclerView.getAdapter();
                ChatListAdapter.ChatListItem   chatItem   = adapter.getFirstItem();

                // Stops paging when the list is empty or its first item has message type 21, 22 or
                // 25; these types act as the start of the history, and _bStop is cleared so the
                // listener can fire again.
                if ((chatItem==null)||
                        (chatItem._nMsgType== 21)||
                        (chatItem._nMsgType== 22) ||
                        (chatItem._nMsgType== 25)){
                    scrollListener._bStop=false;
                    return;
                }

                ChatListDB db = new ChatListDB(_me);
                String szSQL;
                long lMsgID =0;

                long ChatAccHdr1=0;
                long ChatAccHdr2=0;
                // With flow type 3 the parent header's messages are mixed in, so both the count
                // and the page queries match either header ID.
                if (_FlowType==3){
                    szSQL  =  "SELECT  count(*) FROM TblChatMsg WHERE (ChatAccHdrID="+_lChatAccHdrID+" OR ChatAccHdrID="+_lParentChatAccHdrID+")";
                    ChatAccHdr1=_lChatAccHdrID;
                    ChatAccHdr2=_lParentChatAccHdrID;
                }else{
                    szSQL  =  "SELECT  count(*) FROM TblChatMsg WHERE ChatAccHdrID="+_lChatAccHdrID;
                    ChatAccHdr1=_lChatAccHdrID;
                }
                // Only rows older than the first shown message are counted; that count decides the
                // page size below.
                szSQL+=" and ChatMsgID < " +chatItem._lChatMsgID +";";
                int nCount = db.getQueryInt(szSQL);


                if (_FlowType==3){
                    szSQL  = "SELECT  * FROM TblChatMsg WHERE (ChatAccHdrID="+_lChatAccHdrID+" OR ChatAccHdrID="+_lParentChatAccHdrID+")";
                    ChatAccHdr1=_lChatAccHdrID;
                    ChatAccHdr2=_lParentChatAccHdrID;
                }else{
                    szSQL  = "SELECT  * FROM TblChatMsg WHERE ChatAccHdrID="+_lChatAccHdrID;
                    ChatAccHdr1=_lChatAccHdrID;
                }


                //-------------------------------------------------------------------------------------------
                // page size: all remaining rows when fewer than 200, else 100
                if (nCount<200) lMsgID=nCount; else lMsgID=100;
                // Rows are taken newest-first below the cursor. For example, with 150 older rows
                // the limit is 150, and with 500 it is 100.
                szSQL+=" and ChatMsgID < " +chatItem._lChatMsgID +" order by ChatMsgID desc,dbid desc limit "+lMsgID+";";
                List<ChatListAdapter.ChatListItem>chatListItem = db.getChat( szSQL );
                // A server request starts only when nothing is loading and the limit is 0 or above
                // 100. With 150 local rows (limit 150) it starts, with 0 it starts, and with 50 or
                // with 500 (limit 50 or 100) it does not.
                if ((!_bSvrLoading)&&((lMsgID>100)||(lMsgID==0))) {
                    if (chatListItem.size() >0) {
                        int nIndex;
                        // Because the list is in descending order, its last element is the oldest
                        // loaded message, and that element becomes the server cursor.
                        nIndex = chatListItem.size()-1;
                        // No server request is made when the oldest loaded row is one of the
                        // history-start types 21, 22 or 25.
                        if (chatListItem.get(nIndex)._nMsgType == 21 ||
                            chatListItem.get(nIndex)._nMsgType == 22 ||
                            chatListItem.get(nIndex)._nMsgType == 25) {

                        }else{
                            GetlistFromSvr(chatListItem.get(nIndex)._lChatMsgID, ChatAccHdr1, ChatAccHdr2);
                        }
                    } else {
                        // When no local rows remain, the server is asked for messages older than
                        // the current first item.
                        GetlistFromSvr(chatItem._lChatMsgID, ChatAccHdr1, ChatAccHdr2);
                    }
                }
                //-------------------------------------------------------------------------------------------

                if (chatListItem.size()>0) {
                    LinearLayoutManager llm = (LinearLayoutManager) _recyclerView.getLayoutManager();
                    // The first visible position is read before inserting, so the list can be
                    // shifted by the number of added rows and the user's view stays in place.
                    int rvFirstVisiblePosition = llm.findFirstVisibleItemPosition();
                    adapter.addItem(chatListItem,true);
                    llm.scrollToPositionWithOffset(chatListItem.size()+rvFirstVisiblePosition, _recyclerView.computeVerticalScrollOffset());
                }
                // Cleared on this exit path as well as the early return, so the scroll listener is
                // never left blocked.
                scrollListener._bStop=false;
            }
        }, 100);
    }

    /**
     * Requests up to 200 messages older than lChatMsgID for both headers from Chat/GetChatMsgList,
     * tagged with the current header ID. It returns false on a JSON error or when the controller
     * refuses the item. The caller ignores the result.
     */
    private boolean GetlistFromSvr(long lChatMsgID, long ChatAccHdrID1,long ChatAccHdrID2) {
        JSONObject postDataParams ;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID,   ChatAccHdrID1);
            postDataParams.put(JK.JK_ChatAccParentHdrID,    ChatAccHdrID2);
            postDataParams.put(JK.JK_ChatMsgID,      lChatMsgID);
            postDataParams.put(JK.JK_ItemPerPage,    200);
        } catch (JSONException e) {
            Comm.AppendLog(this,"GetlistFromSvr",e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }
        String szLastConnURL ;
        String szLastConnName;
        szLastConnURL = "Chat/GetChatMsgList";
        szLastConnName = "GetChatMsgList";
        clsApp gApp = (clsApp) getApplication();
        HttpURLCtrl.HttpURLItem httpURLItem     = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName,false, szLastConnURL, postDataParams);
        httpURLItem.setpassingID(_lChatAccHdrID);
        // If the request does not start, the controller's _szErr is shown, and neither
        // _bSvrLoading nor the progress bar is set.
        if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
            Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            return false;
        }
        _bSvrLoading =true;
        _pg.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Records a pending action in the app-wide list, unless an entry with the same header ID and
     * action type already exists. The parent ID is stored but not compared, so (5, parent 9, type
     * 1) after (5, parent 0, type 1) is dropped.
     */
    public static void DoChatMsgAction(Context context, clsApp gApp,long ActionType, long lChatAccHdrID,long lParentChatAccHdrID){
        boolean bExist=false;
        clsApp.ChatMsgActionItem chatMsgActionItem =new clsApp.ChatMsgActionItem(lChatAccHdrID,lParentChatAccHdrID,ActionType);
        for (int i=0; i < gApp._listChatMsgActionItem.size();i++){
            if ((gApp._listChatMsgActionItem.get(i)._lChatAccHdrID == lChatAccHdrID)&&
                    (gApp._listChatMsgActionItem.get(i)._lActionType==ActionType)){
                bExist=true;
                break;
            }
        }
        if (!bExist)
            gApp._listChatMsgActionItem.add(chatMsgActionItem);
    }

    public void updateChatAction(long lChatAccHdrID){
        // Reacts only to changes on this conversation's header or its parent. It returns quietly
        // when the RecyclerView or its adapter is absent, then hands both times to the adapter.
        if ((lChatAccHdrID==_lChatAccHdrID)||(lChatAccHdrID==_lParentChatAccHdrID)) {
            if (_recyclerView==null) return;
            ChatListAdapter adapter = (ChatListAdapter) _recyclerView.getAdapter();
            if (adapter==null) return;
            adapter.updateChatAction(getRecvTime(),getReadTime());
        }
    }

    public long getRecvTime() {
        ChatListDB db = new ChatListDB(this);
        // Passing true asks for the receive time; getReadTime makes the same call with false.
        long lUserRecvTime =db.getUserRecvReadTime(_lChatAccHdrID, true,_ChatAccType,_FlowType);
        return lUserRecvTime;
    }

    public long getReadTime() {
        ChatListDB  db = new ChatListDB(this);
        long    lUserReadTime =db.getUserRecvReadTime(_lChatAccHdrID, false,_ChatAccType,_FlowType);
        return lUserReadTime;
    }

    /**
     * Queues a copy of an existing message for another chat and returns the queued item, or null
     * when the flow type cannot be resolved or the JSON cannot be built. Unlike DoClick, it starts
     * no HTTP request.
     */
    public ChatListAdapter.ChatListItem DoSend_Msg(ChatListAdapter.ChatListItem chatListItemFrom, long lChatAccHdrID, long lParentChatAccHdrID, long lToUserID) {
        // A direct message to a user with no known header looks up that user's single-chat header
        // first, so the encoding key and request both use the resolved ID.
        if ((lToUserID != 0) && (lChatAccHdrID == 0)) {
            ChatListDB db = new ChatListDB(this);
            lChatAccHdrID= db.getSingleChatAccHdrByUser(lToUserID);
        }
        FlowTypeRet flowTypeRet =getFlowType(lChatAccHdrID, lParentChatAccHdrID, lToUserID);
        if (flowTypeRet==null) return null;
        ChatListDB db = new ChatListDB(this);
        long lSendRefID = Comm.getUniqueNumber(this);
        Log.d("---XX----->",String.valueOf(lSendRefID));

        String szTextMsg ;
        // The text is encoded with the resolved header ID, and that encoded form goes into both
        // the request JSON and the queue row.
        szTextMsg = EncUtil.encodeMsg(chatListItemFrom._szMsg,lChatAccHdrID);

        JSONObject postDataParams ;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_ChatAccHdrID,   lChatAccHdrID);
            postDataParams.put(JK.JK_PostChatAccHdrID, flowTypeRet.lParentChatAccHdrID);
            postDataParams.put(JK.JK_FromUserID,     SharedPrefManager.getUserID(this));
            postDataParams.put(JK.JK_ToUserID,       flowTypeRet.lToUserID);
            postDataParams.put(JK.JK_SendRefID,      lSendRefID);
            postDataParams.put(JK.JK_FlowType,       flowTypeRet.FlowType);
            postDataParams.put(JK.JK_MsgType,        chatListItemFrom._nMsgType);
            postDataParams.put(JK.JK_LocX,           chatListItemFrom._locX);
            postDataParams.put(JK.JK_LocY,           chatListItemFrom._locY);
            postDataParams.put(JK.JK_TextMsg,       szTextMsg);
            postDataParams.put(JK.JK_ImgWidth,      chatListItemFrom._lImgWidth);
            postDataParams.put(JK.JK_ImgHeight,     chatListItemFrom._lImgHeight);
            postDataParams.put(JK.JK_Duration,      chatListItemFrom._lDuration);
            postDataParams.put(JK.JK_BurnTime,      chatListItemFrom._lBurnTime);
            postDataParams.put(JK.JK_FSFileName,    chatListItemFrom._szFSFileName);
            postDataParams.put(JK.JK_CSFileName,    chatListItemFrom._szCSFileName);
            // Keeps the first author across repeated forwards. If the source item already has an
            // origin user, that ID is kept; otherwise the source item's sender becomes the origin.
            if (chatListItemFrom._lOriginUserID >0)
                postDataParams.put(JK.JK_OriginUserID,    chatListItemFrom._lOriginUserID);
            else
                postDataParams.put(JK.JK_OriginUserID,    chatListItemFrom._lFromUserID);
            postDataParams.put(JK.JK_ForwardFromChatMsgID,    chatListItemFrom._lChatMsgID);
        } catch (JSONException e) {
            Comm.AppendLog(this,"DoSend_Msg",e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return null;
        }
        // The whole request JSON is stored with the row, and the final false differs from DoClick,
        // which passes true for text it sends at once.
        ChatListAdapter.ChatListItem chatItem = db.addSendChatQueue(
                lChatAccHdrID,
                SharedPrefManager.getUserID(this),
                flowTypeRet.lToUserID,
                flowTypeRet.FlowType,
                lSendRefID, chatListItemFrom._nMsgType,
                postDataParams.toString(),"",
                szTextMsg, chatListItemFrom._locX, chatListItemFrom._locY,
                "", "", "", 0, 0, 0, chatListItemFrom._szFSFileName, chatListItemFrom._szCSFileName,
                chatListItemFrom._lImgWidth, chatListItemFrom._lImgHeight, chatListItemFrom._lDuration,
                chatListItemFrom._lOriginUserID,
                false);
        return chatItem;
    }

    /**
     * Handles clicks by comparing the view against the stored widgets; the _btVoice branch sends
     * the typed text.
     */
    public void DoClick(View v) {
        if (v == _btVoice) {
            String szLower;
            String szTextMsg = _txtMsg.getText().toString().trim();
            // Text that is empty after trimming is ignored, and the input field is left as it is.
            if (szTextMsg.length() == 0) return;
            szLower = szTextMsg.toLowerCase();
            int nFlowType;
            double locX,locY;
            locX=0;locY=0;
            // Text wrapped in html tags is marked with locX 1 and locY 0. Otherwise a detected
            // link gives locX as its start index and locY as its length; for example, a
            // 20-character link starting at index 6 gives 6 and 20. _szTextURL must not be null
            // here.
            if (szLower.startsWith("<html>") &&
                    szLower.endsWith("</html>")) {
                locX=1;locY=0;
            } else {
                if (_szTextURL.length() > 0) {
                    locX = _nURLStartIndex;
                    locY = _szTextURL.length();
                }
            }
            nFlowType = _FlowType;
            // In flow types 2 and 3 with no parent header the text is encoded with key 0; every
            // other case uses the current header ID.
            if ((nFlowType==3)||(nFlowType==2)){
                if (_lParentChatAccHdrID==0)
                    szTextMsg = EncUtil.encodeMsg(szTextMsg,0);
                else
                    szTextMsg = EncUtil.encodeMsg(szTextMsg,_lChatAccHdrID);

            }else {
                szTextMsg = EncUtil.encodeMsg(szTextMsg,_lChatAccHdrID);
            }

            ChatListDB db = new ChatListDB(this);
            // The same lSendRefID goes into the queue row, the JSON and the HTTP item's key, so
            // the queued message and its request can be matched.
            long lSendRefID = Comm.getUniqueNumber(this);
            JSONObject postDataParams ;
            try {
                postDataParams = new JSONObject();
                Comm.putStandardDataParams(this, postDataParams);
                postDataParams.put(JK.JK_ChatAccHdrID,   _lChatAccHdrID);
                postDataParams.put(JK.JK_PostChatAccHdrID, _lParentChatAccHdrID);
                postDataParams.put(JK.JK_FromUserID,     SharedPrefManager.getUserID(this));
                postDataParams.put(JK.JK_ToUserID,       _lToUserID);
                postDataParams.put(JK.JK_SendRefID,      lSendRefID);
                postDataParams.put(JK.JK_FlowType,       _FlowType);
                // Message type 1 is plain text, and all media fields are zero or empty.
                postDataParams.put(JK.JK_MsgType,        1);
                postDataParams.put(JK.JK_LocX,           locX);
                postDataParams.put(JK.JK_LocY,           locY);

                postDataParams.put(JK.JK_TextMsg,       szTextMsg);
                postDataParams.put(JK.JK_ImgWidth,      0);
                postDataParams.put(JK.JK_ImgHeight,     0);
                postDataParams.put(JK.JK_Duration,      0);
                postDataParams.put(JK.JK_BurnTime,      0);
                postDataParams.put(JK.JK_FSFileName,    "");
                postDataParams.put(JK.JK_CSFileName,    "");
                postDataParams.put(JK.JK_OriginUserID,    0);

            } catch (JSONException e) {
                Comm.AppendLog(this,"DoClick",e);
                Log.d("------", e.toString());
                e.printStackTrace();
                return;
            }

            String szLastConnURL ;
            String szLastConnName;
            szLastConnURL = "Chat/SendChatMsg";
            szLastConnName = "SendChatMsg";

            // The message is queued locally before the request is started, so it stays stored even
            // when run fails below.
            ChatListAdapter.ChatListItem chatItem = db.addSendChatQueue(
                    _lChatAccHdrID,
                    SharedPrefManager.getUserID(this),
                    _lToUserID,
                    _FlowType,
                    lSendRefID, 1,
                    postDataParams.toString(),"",
                    szTextMsg, locX, locY,
                    "", "","",0, 0 ,0, "", "",0, 0, 0, 0, true);
            clsApp gApp = (clsApp) getApplication();
            HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName,false, szLastConnURL, postDataParams);
            httpURLItem.setKey(lSendRefID);
            // A request that fails to start only shows the error; the input is still cleared and
            // the queued item is still shown.
            if (!((clsApp) getApplication())._httpURLCtrl.run(httpURLItem)) {
                Toast.makeText(this, ((clsApp) getApplication())._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
            }
            _txtMsg.setText("");
            // If the list is missing, a short error code is shown and the new item is not added,
            // although it is already queued.
            if (_recyclerView==null){
                Toast.makeText(this, "Error=1", Toast.LENGTH_LONG).show();
                return;
            }else if (_recyclerView.getAdapter()==null){
                Toast.makeText(this, "Error=2", Toast.LENGTH_LONG).show();
                return;
            }
            ((ChatListAdapter) _recyclerView.getAdapter()).addItemNoRefresh(chatItem);
            ((LinearLayoutManager) _recyclerView.getLayoutManager()).scrollToPositionWithOffset(_recyclerView.getLayoutManager().getItemCount()-1, 0);
            final Handler handler = new Handler();
            // Three seconds later a database-update broadcast with BCType 4 and this header ID is
            // sent through the application context.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clsApp gApp = (clsApp) getApplication();
                    Intent intent = new Intent( "TOKEN_BROADCAST_UPDATE_DB_CHAT" );
                    intent.putExtra( "BCType",           4 );
                    intent.putExtra( "ChatAccHdrID", _lChatAccHdrID);
                    gApp.getApplicationContext().sendBroadcast( intent );
                }
            }, 3000);
        } else if (
                (v==_btOtherButton)||
                        (v==_ivOtherButtonClose)
        ) {
            // Toggles the extra-buttons panel: when visible, it is hidden and the message bar is
            // pinned to the parent bottom; otherwise it is shown and the bar is placed above it. A
            // rule value of 0 removes that rule.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _layoutMsg.getLayoutParams();
            if (_layoutOtherButton.getVisibility() == LinearLayout.VISIBLE) {
                params.addRule(RelativeLayout.ABOVE, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                _layoutMsg.setLayoutParams(params);
                _layoutOtherButton.setVisibility(View.GONE);
            } else {
                _layoutOtherButton.setVisibility(View.VISIBLE);
                params.addRule(RelativeLayout.ABOVE, R.id.layoutOtherButton);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                _layoutMsg.setLayoutParams(params);
            }
            // If the last item was fully visible before the layout change, the list scrolls so the
            // bottom stays in view.
            int nV = ((LinearLayoutManager) _recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            int nC = ((LinearLayoutManager) _recyclerView.getLayoutManager()).getItemCount()-1;
            if (nV==nC){
                _recyclerView.smoothScrollToPosition(_recyclerView.getLayoutManager().getItemCount());
            }
        } else if (v==_btCamera) {

            // From API 23 a missing camera permission is requested with code 104 and the click
            // ends; the grant handler reruns this branch.
            if (Build.VERSION.SDK_INT >= 23) {
                if (!hasPermissionsGranted(Manifest.permission.CAMERA)) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 104);
                    return;
                }
            }

            Intent intent = new Intent(this, CameraVideoActivity.class);
            intent.putExtra("NeedRetry", true);
            intent.putExtra("PictureOnly", false);
            intent.putExtra("MaxPictureCount", 0);
            intent.putExtra("StartCamFrontBack", 1);
            intent.putExtra("NeedMsg", true);
            // Results return to the caller with request code 19; the gallery uses 45, the map 47
            // and documents 44.
            startActivityForResult(intent, 19);
        } else if (v==_ivGallery){
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Complete action using"), 45);

        } else if (v==_ivNewMsg){
            // The scroll is posted so it runs after pending layout, reaching the item count at
            // that time.
            _recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    _recyclerView.scrollToPosition(_recyclerView.getLayoutManager().getItemCount()-1);
                }
            });
        } else if (v==_ivLocation){
            GPS gps =  GPS.sharedInstance(this);
            // Missing location permission triggers the GPS helper's request, and disabled location
            // shows its settings alert; the map opens only when both checks pass.
            if (!gps.isPermissionEnabled()) {
                gps.requestLocationPermission();
                return;
            }else if(!gps.canGetLocation()) {
                gps.showSettingsAlert();
                return;
            }
            Intent  intent = new Intent( this, ChatSendMapActivity.class);
            startActivityForResult(intent, 47);
        } else if (v==_ivAttachDoc) {
            // ACTION_OPEN_DOCUMENT exists from API 19, so older devices get a message instead.
            if (Build.VERSION.SDK_INT >= 19) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, 44);
            }else{
                Toast.makeText(this, R.string.android_version_too_low,Toast.LENGTH_LONG).show();
            }
        }
    }

}
