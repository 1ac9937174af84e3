/*
 * Processes one received chat message: it loads the message row and its chat header from
 * ChatListDB, may queue a download of a missing voice file, and then takes one of two paths. If an
 * awake ChatListActivity is showing that header, it updates the list, plays a sound, records the
 * read time and broadcasts a refresh. Otherwise it queues a SignalRService.NotifyItem on the
 * shared clsApp list. The public fields of the activity instance are the shared state:
 * DoNotification reads them to decide which path to take.
 */
package com.dormetro;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.dormetro.utility.Comm;
import com.dormetro.utility.JK;
import com.dormetro.utility.Storage;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * The header ID open on this screen; DoNotification compares it with the incoming message's
     * header to decide whether the chat is on screen.
     */
    public long _lChatAccHdrID;
    public int _ChatAccType;
    /**
     * A message whose header equals this parent ID also counts as being on screen.
     */
    public long _lParentChatAccHdrID;

    /**
     * While true, DoNotification plays no sound and does not mark the message read, so a
     * notification is queued instead.
     */
    public boolean _bSleep = false;
    /**
     * Shown when an updated item is not the newest in the list, and hidden when it is.
     */
    private ImageView _ivNewMsg;
    public RecyclerView _recyclerView;

    /**
     * Returns true when it exits early or after marking the message read on screen, and false
     * after queueing a notification or when the payload cannot be parsed; a null me always means
     * the chat is not on screen.
     */
    public static boolean DoNotification(Context contxt, clsApp gApp, long lChatAccHdrID, long lChatMsgID, ChatListActivity me, JSONObject jsonObj) {
        boolean bAtChatScreen;
        if (me == null) {
            bAtChatScreen = false;
        } else {
            bAtChatScreen = me._lChatAccHdrID == lChatAccHdrID || me._lParentChatAccHdrID == lChatAccHdrID;
        }

        ChatListDB cDB = new ChatListDB(contxt);

        String szQuery = "Select * from TblChatMsg WHERE ChatMsgID=" + lChatMsgID + " ";
        // Takes the first row of the query, so the message must already be stored under
        // lChatMsgID.
        ChatListAdapter.ChatListItem _chatListItem = (ChatListAdapter.ChatListItem) cDB.getChat(szQuery).get(0);

        ChatListDB.ChatAccHdrItem ii = cDB.getChatAccHdrByID(lChatAccHdrID);
        // Messages for an unknown header stop here, with no download and no notification.
        if (ii == null) {
            return true;
        }

        // Message type 3 is a voice message
        if (_chatListItem._nMsgType == 3
                && _chatListItem._lChatMsgID != Long.MAX_VALUE
        ) {
            // The local voice file is the message's file token inside the voice directory, so an
            // existing file is never downloaded again.
            File voiceFile = new File(Storage.getChatVoiceDir(contxt) + "/" + _chatListItem._szFSFileToken);
            if (!voiceFile.exists()) { // file not exist, do download
                ChatListDB.ChatAccHdrItem hi = cDB.getChatAccHdrByID(lChatAccHdrID);
                // Only headers of type 1, or headers with at most 6 detail rows, get an automatic
                // download; for example, a header with _nTotalDtl 7 and another type is skipped.
                if (hi._ChatAccType == 1 || hi._nTotalDtl <= 6) {
                    // When the chat is on screen, this download is skipped; the call passes the
                    // voice directory as the target and null for the remaining arguments.
                    if (!bAtChatScreen && gApp._downloadImgCtl != null && _chatListItem != null && _chatListItem._szFSFileToken != null) {
                        String szLocalFileName = Storage.getChatVoiceDir(contxt);
                        gApp._downloadImgCtl.addDownload(_chatListItem._szFSFileToken,
                                szLocalFileName,
                                null,
                                null,
                                null,
                                null,
                                null);
                    }
                }
            }
        }

        if (bAtChatScreen) {

            RecyclerView recyclerView = me._recyclerView;
            ChatListAdapter adapter;
            if (recyclerView == null) {
                return true;
            } else {
                adapter = (ChatListAdapter) recyclerView.getAdapter();
                if (adapter == null) {
                    return true;
                }

                // updateItem reports whether the updated item is now the newest, which decides
                // whether to auto-scroll or show the new-message indicator.
                boolean bLatestMsg = adapter.updateItem(_chatListItem, true);

                if (bLatestMsg) {
                    me._ivNewMsg.setVisibility(View.GONE);
                    // Posting defers the scroll until the RecyclerView has processed the update,
                    // so the item count already includes the new row.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.smoothScrollToPosition(recyclerView.getLayoutManager().getItemCount());
                        }
                    });
                } else {
                    me._ivNewMsg.setVisibility(View.VISIBLE);
                }

                // Play the receive sound only while the screen is awake
                if (!me._bSleep) {
                   Comm.playResourceSound(me, R.raw.chat_recv_msg);
                }
            }
        }
        // When the chat is open and awake, mark the message as read instead of notifying
        if (bAtChatScreen && !me._bSleep) {

            // Entered only when the chat is on screen and awake; a sleeping open chat falls
            // through and gets a notification instead.
            JSONObject jj = jsonObj;

            long lSvrCreateTime = 0;
            JSONArray jjListOfMsg;
            try {
                jjListOfMsg = jj.getJSONArray(JK.JK_ListOfMsg);
                JSONObject jjMsg = jjListOfMsg.getJSONObject(0);
                // The read time is the server creation time of the first entry in ListOfMsg; a
                // missing key or array returns false before anything is marked read.
                lSvrCreateTime = jjMsg.getLong(JK.JK_SvrCreateTime);
            } catch (JSONException e) {
                return false;
            }

            cDB.updateMyReadTime(lChatAccHdrID, 0L, lSvrCreateTime);

            DoChatMsgAction(contxt, gApp, 3L, lChatAccHdrID,  0L);

            // BCType 1 with header ID 0 tells any listener for this action to refresh its chat
            // data.
            Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
            intent.putExtra("BCType", 1);
            intent.putExtra("ChatAccHdrID", 0L);
            gApp.getApplicationContext().sendBroadcast(intent);
            return true;
        }

        // Reached when no awake screen shows this chat; the action code differs from the on-screen
        // path.
        DoChatMsgAction(contxt, gApp, 1L, lChatAccHdrID,  0L);

        String szMsg = ChatAccAdapter.getMsgDisp(contxt, _chatListItem);

        String szChatAccHdrID = String.valueOf(lChatAccHdrID);

        boolean bMyOnlyChat;

        // Checking whether is Own Chat or not
        List<ChatListDB.ChatAccMeHdrItem> listChatAccMeHdrItem = cDB.getChatAccMeHdrByHdrID(lChatAccHdrID);
        // Exactly one ChatAccMe row is required: zero or several rows end here without a
        // notification, and only the log tags differ.
        if (listChatAccMeHdrItem.size() == 0) {
            Comm.AppendLog(gApp, "DoNotification", "ChatListActivity 22");
            Log.e("---> DoNotification", "NTF_TYPE_CHAT_RECV_MSG -> listChatAccMeHdrItem.size()==1");
            return true;
        }
        else if(listChatAccMeHdrItem.size()>1){
            Comm.AppendLog(gApp, "DoNotification", "ChatListActivity 23");
            Log.e("---> DoNotification", "NTF_TYPE_CHAT_RECV_MSG -> listChatAccMeHdrItem.size()>1");
            return true;
        }else{
            if (listChatAccMeHdrItem.get(0)._bMuteNotify) {
                Comm.AppendLog(gApp, "DoNotification", "ChatListActivity 24");
                return true;
            }

            // A non-empty private code marks the chat as private, which switches the notification
            // to the alias title and a fixed body.
            if (listChatAccMeHdrItem.get(0)._szPrivateCodes.length() == 0) {
                bMyOnlyChat = false;
            } else {
                bMyOnlyChat = true;
            }
        }

        if (!bMyOnlyChat){
            ChatListDB lDB = new ChatListDB(contxt);
            // The query filters on one header ID, so listItem holds at most that header, excluding
            // deleted ones.
            String szHdrQuery = "select * from TblChatAccHdr where  ChatAccHdrID =" + szChatAccHdrID + " AND DeleteTime=0 order by LastMsgSvrTime desc;";
            List<ChatListDB.ChatAccHdrItem> listItem = lDB.getChatAccHdrList(szHdrQuery);
            List<ChatListDB.PostChatMemberDtl> listPostChatMemberDtl = lDB.getPostChatMemberDtlList(szChatAccHdrID);
            List<ChatListDB.PostChatMemberDtl> listPostChatChat = lDB.getSiblingChatAccDtlByHdrID(szChatAccHdrID);

            for (int i = 0; i < listItem.size(); i++) {
                // Child headers get the member's user name appended, for example "A" becomes "A -
                // B", and a non-empty member thumbnail token replaces the file token.
                if (listItem.get(i)._lChatAccHdrParentID != 0) {
                    if (listPostChatMemberDtl != null) {
                        for (int p = 0; p < listPostChatMemberDtl.size(); p++) {
                            if (listItem.get(i)._lChatAccHdrID== listPostChatMemberDtl.get(p)._lChatAccHdrID) {
                                listItem.get(i)._szChatAccHdrName = listItem.get(i)._szChatAccHdrName + " - " + listPostChatMemberDtl.get(p)._szUserName;
                                String szTNToken = listPostChatMemberDtl.get(p)._szTNFileToken;
                                if (szTNToken.length() > 0) {
                                    listItem.get(i)._szFSFileToken = szTNToken;
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // Top-level headers of type 1 take the sibling's phone user name when it is
                    // set, else the user name, along with the sibling's thumbnail token.
                    if(listItem.get(i)._ChatAccType == 1){
                        if(listPostChatChat != null){
                            for(int q=0;q < listPostChatChat.size();q++){
                                if(listItem.get(i)._lChatAccHdrID == listPostChatChat.get(q)._lChatAccHdrID){
                                    if(listPostChatChat.get(q)._szPhoneUserName == null){
                                        listItem.get(i)._szChatAccHdrName = listPostChatChat.get(q)._szUserName;
                                    }else{
                                        listItem.get(i)._szChatAccHdrName = listPostChatChat.get(q)._szPhoneUserName;
                                    }
                                    listItem.get(i)._szTNFileToken = listPostChatChat.get(q)._szTNFileToken;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            SignalRService.NotifyItem fcmSvc = new SignalRService.NotifyItem();
            fcmSvc.nType = 14;
            fcmSvc.lHdrID = lChatAccHdrID;
            fcmSvc.lDtlID = 0;
            // The title comes from the first, and only, header row, after the renaming above.
            fcmSvc.szTitle = listItem.get(0)._szChatAccHdrName;
            fcmSvc.szBody = szMsg;
            fcmSvc.szLogo = "";
            fcmSvc.bMute = false;
            gApp._listNotifyItem.add(fcmSvc);

            // The refresh broadcast is skipped when the activity shows this header or its parent
            // but is asleep, since that screen is already updating its own list.
            if ((me == null) || (me != null && me._lChatAccHdrID != lChatAccHdrID && me._lParentChatAccHdrID != lChatAccHdrID)) {
                Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
                intent.putExtra("BCType", 1);
                intent.putExtra("ChatAccHdrID", 0L);
                gApp.getApplicationContext().sendBroadcast(intent);
            }
        }else{
            SignalRService.NotifyItem fcmSvc = new SignalRService.NotifyItem();
            fcmSvc.nType = 14;
            fcmSvc.lHdrID = lChatAccHdrID;
            fcmSvc.lDtlID = 0;
            fcmSvc.szTitle = listChatAccMeHdrItem.get(0)._szPrivateAlias;
            // Private chats show a fixed resource string instead of the message text, so the
            // content of the message is not shown in the notification.
            fcmSvc.szBody = contxt.getResources().getString(R.string.chat_acc_disp_image);
            fcmSvc.szLogo = "";
            fcmSvc.bMute = false;
            gApp._listNotifyItem.add(fcmSvc);
        }

        // Both notification branches end here, after adding their item to _listNotifyItem.
        return false;
    }
}
