/*
 * Handles server replies for the chat screen. A static callback receives the request item and the
 * reply body, and branches on the request's function name. Each branch updates the local
 * ChatListDB or UserDB tables. When the open ChatListActivity shows the affected chat, it also
 * updates that screen. It then broadcasts "TOKEN_BROADCAST_UPDATE_DB_CHAT" with a BCType so other
 * screens reload. The activity's ID and flow fields are shared state that the callback both reads
 * and rewrites, and `me` may be null when no chat screen is passed in.
 */
package com.dormetro;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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
 * Chat screen whose chat IDs, flow type, loading flag and list view are read and changed by the
 * static reply handler below.
 */
public class ChatListActivity extends AppCompatActivity implements SensorEventListener {
	/**
	 * Flow types 2 and 3 link a chat to a parent chat; with 3, the message query returns rows of
	 * both _lChatAccHdrID and _lParentChatAccHdrID.
	 */
	public int		_FlowType=0;
	public long		_lChatAccHdrID;
	public long		_lParentChatAccHdrID;
	/**
	 * Cleared, together with hiding _pg, once a GetChatMsgList reply for the shown chat has been
	 * handled.
	 */
	public boolean 	_bSvrLoading;		// 是否在 Server 讀資料中
	public RecyclerView _recyclerView;
    private AlertDialog _dlgDialog;
	private ProgressBar _pg;

	/*
	 *	收到 Server 回應後會還的地方
	 */
	public static void DoHttpURLConnectionResponseListener(final HttpURLCtrl.HttpURLItem httpURLItem, final Context context, clsApp gApp, ChatListActivity me, final StringBuffer objResponse) {
		// DoError turns the body into an ErrorRespone when it is a server error. An error whose
		// _lSendRefID is 0 ends handling here, after closing the rename dialog if that was the
		// request. An error tied to a sent message falls through so the SendChatMsg branch can
		// settle the pending row.
		String szRespone=objResponse.toString();
		HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(context, szRespone);
		if (er != null) {
			if (er._lSendRefID == 0) {
				if (httpURLItem._szFunc.equals("ChatAccDtlChangeGroupDispName")) {
                	me._dlgDialog.cancel();
    			}
    			return;
			}
		}
		JSONObject jsonObj = null;
		try {
			// 讀到錯誤的 er 不能在放 return
			if (er == null) {
				// A body starting with "[" is parsed only so that malformed JSON raises
				// JSONException; jsonObj stays null in that case.
				if (szRespone.startsWith("["))
					new JSONArray(szRespone);
				else
					jsonObj = new JSONObject(szRespone);
			}

			// A GetChatMsgList reply carries one page of messages plus stop points; the stop
			// points are stored before the messages.
			if (httpURLItem._szFunc.equals("GetChatMsgList")) {
				JSONArray jsonAryMsg = jsonObj.getJSONArray(JK.JK_ChatMsg);
				JSONArray jsonAryStopPoint = jsonObj.getJSONArray(JK.JK_ListOfStopPoint);
				ChatListDB db = new ChatListDB(context);
				Long noUserID=0L;
				if (jsonAryStopPoint.length() > 0)
					db.addChatStopPoint(jsonAryStopPoint);

				if (jsonAryMsg.length() > 0) {
					// The chat ID is taken from the first message, so the page is treated as
					// belonging to one chat.
					long lChatAccHdrID = jsonAryMsg.getJSONObject(0).getLong(JK.JK_ChatAccHdrID);
					db.addChatJSONAry(jsonAryMsg,null);
					// 後央伺服器可以用旗標判斷是否把資料都押完了
					if (jsonObj.getBoolean(JK.JK_LoadEnd)) {
						// The newest stored message of the chat decides the stop point: one is
						// added unless its message type is 21, 22 or 25.
						String query = "SELECT  * FROM TblChatMsg WHERE ChatAccHdrID=" + lChatAccHdrID + " ";
						query = query + " order by ChatMsgID desc,dbid desc limit 1;";
						List<ChatListAdapter.ChatListItem> chatListItem = db.getChat(query);
						int nIndex=chatListItem.size()-1;
						if ((chatListItem.get(nIndex)._nMsgType != 21 && chatListItem.get(nIndex)._nMsgType != 22) && chatListItem.get(nIndex)._nMsgType != 25)
							db.addChatStopPoint(lChatAccHdrID);
					}

					// Distinct positive sender IDs are collected. Senders 5, 5, 0 and 7 give [5,
					// 7], and getLostUser keeps those absent from the user table for download.
					List<Long> fromUserID=new ArrayList<>();
					// 收集發訊者,下載 TblUser 沒有的使用者
					for (int i = 0; i < jsonAryMsg.length(); i++) {
						JSONObject jsonObjChatMsg = jsonAryMsg.getJSONObject(i);
						long FromUserID = jsonObjChatMsg.getLong(JK.JK_FromUserID);
						if (FromUserID > 0L)
							if (!fromUserID.contains(FromUserID))
								fromUserID.add(FromUserID);
					}
					UserDB userDB = new UserDB(context);
					List<Long> lostUserID = userDB.getLostUser(fromUserID);
					if (lostUserID.size() > 0)
						gApp.downloadUserTable(lostUserID, "",noUserID,noUserID,null);

					if (me!=null) {
						// The list is refreshed only when the page belongs to the chat on screen.
						if (me._lChatAccHdrID == lChatAccHdrID) {
							String query;
							RecyclerView recyclerView = me._recyclerView;
							final ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();
							// The oldest item shown bounds the query, so only older rows are read,
							// at most 100 of them. A first item with ChatMsgID 500 adds "ChatMsgID
							// < 500".
							ChatListAdapter.ChatListItem chatItem = chatListAdapter.getFirstItem();
							if (me._FlowType == 3) {
								query = "SELECT  * FROM TblChatMsg WHERE DeleteUser=0 AND (ChatAccHdrID=" + me._lChatAccHdrID + " OR ChatAccHdrID=" + me._lParentChatAccHdrID + ")";
							} else {
								query = "SELECT  * FROM TblChatMsg WHERE DeleteUser=0 AND ChatAccHdrID=" + me._lChatAccHdrID;
							}
							if(chatItem!=null)
								query = query + " AND  ChatMsgID < "+ chatItem._lChatMsgID;
							query = query + " order by ChatMsgID desc,dbid desc limit 100;";
							List<ChatListAdapter.ChatListItem> chatListItem = db.getChat(query);
							if (chatListItem.size() > 0) {
								LinearLayoutManager llm = (LinearLayoutManager) me._recyclerView.getLayoutManager();
								int firstVisiblePosition = llm.findFirstVisibleItemPosition();
								// Older rows are prepended only when the list is at its top or has
								// no visible row. Scrolling to size plus firstVisiblePosition
								// keeps the former top row in view; 100 rows loaded at position 0
								// scroll to 100.
								if (firstVisiblePosition == 0 ||firstVisiblePosition==RecyclerView.NO_POSITION){
									chatListAdapter.addItem(chatListItem,true);
									llm.scrollToPositionWithOffset(chatListItem.size()+firstVisiblePosition, me._recyclerView.computeVerticalScrollOffset());
								}
								// (position, y),这允许你将你想要显示的条目放在最顶部--这个比scrollToPosition()好。
								Intent intent = null;
								// BCType 4 with ChatAccHdrID 0 asks receivers to reload their chat
								// data.
								intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
								intent.putExtra("BCType", 4);
								intent.putExtra("ChatAccHdrID", (long)0);
								gApp.sendBroadcast(intent);
							}
							me._pg.setVisibility(View.GONE);
							me._bSvrLoading = false;
						}
					}
				} else {
					// 沒有訊息時,用送出時的 ChatAccHdrID
					long lChatAccHdrID = httpURLItem._lPassingID;
					if (me != null && me._lChatAccHdrID == lChatAccHdrID) {
						// An empty page with no local messages for the chat records a stop point
						// at once; otherwise the same LoadEnd and message-type rule as above
						// applies.
						String query = "SELECT  count(*) FROM TblChatMsg WHERE ChatAccHdrID=" + lChatAccHdrID;
						int nVal = db.getQueryInt(query);
						if (nVal == 0) {
							db.addChatStopPoint(lChatAccHdrID);
						} else if (jsonObj.getBoolean(JK.JK_LoadEnd)) {
							String lastQuery = "SELECT  * FROM TblChatMsg WHERE ChatAccHdrID=" + lChatAccHdrID + " ";
							lastQuery = lastQuery + " order by ChatMsgID desc,dbid desc limit 1;";
							List<ChatListAdapter.ChatListItem> chatListItem = db.getChat(lastQuery);
							int nIndex=chatListItem.size()-1;
							if ((chatListItem.get(nIndex)._nMsgType != 21 && chatListItem.get(nIndex)._nMsgType != 22) && chatListItem.get(nIndex)._nMsgType != 25)
								db.addChatStopPoint(lChatAccHdrID);
						}
						me._pg.setVisibility(View.GONE);
						me._bSvrLoading = false;
					}
				}
			} else {
				// 這是 Server 傳回來修改的 Chat 的 Detail
				if (httpURLItem._szFunc.equals("ChatAccDtlChangeGroupDispName")) {
					// After the group name change is stored, the rename dialog is closed.
					JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);
					ChatListDB db=new ChatListDB(context);
					db.updateChatAccDtlItem(jsonAryDtl,false);
                	me._dlgDialog.cancel();
				} else if (httpURLItem._szFunc.equals("BlockUser")) {
					ChatListDB db=new ChatListDB(context);
					JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);
					db.updateChatAccDtlItem(jsonAryDtl,false);
					// 重寫 option menu
					if (me != null)
						me.invalidateOptionsMenu();
				} else if (httpURLItem._szFunc.equals("ChatAccHideHdr")) {
					ChatListDB db=new ChatListDB(context);
					// The hidden state is stored, BCType 2 is broadcast, and the screen is then
					// left.
					JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfChatMe);
					db.updateChatAccMeHdrItem(jsonAryDtl);
					Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
					intent.putExtra("BCType", 2);
					intent.putExtra("ChatAccHdrID", (long)0);
					gApp.getApplicationContext().sendBroadcast(intent);

					if (me != null)
						me.onBackPressed();
				} else if( httpURLItem._szFunc.equals("DeleteChatAccDtlList_QuitGroup_Fragment")) {
					JSONArray jsonAryHdr = jsonObj.getJSONArray(JK.JK_ListOfHdr);
					JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);
					long lDeleteUser = jsonObj.getLong(JK.JK_DeleteUserID);
					ChatListDB db=new ChatListDB(context);
					// If the removed user is the current user, the whole chat is deleted locally;
					// otherwise only its detail and header rows are updated.
					if (lDeleteUser == Comm.getMyID(context))
						db.delChatAcc(jsonAryHdr);
					else {
						db.updateChatAccDtlItem(jsonAryDtl,true);
						db.updateChatAccHdrItem(jsonAryHdr, false,true);
					}
					Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
					// BCType 6 is sent without a ChatAccHdrID extra.
					intent.putExtra("BCType", 6);
					gApp.getApplicationContext().sendBroadcast(intent);
				} else if (httpURLItem._szFunc.equals("ChatAccMuteNotification")) {
					ChatListDB db=new ChatListDB(context);
					JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfChatMe);
					db.updateChatAccMeHdrItem(jsonAryDtl);
					// 重寫 option menu
					if (me != null)
						me.invalidateOptionsMenu();
				} else if (httpURLItem._szFunc.equals("DeleteVoiceReadRec")) {
					doVoiceRead(context,me,jsonObj);
				} else if (httpURLItem._szFunc.equals("DeleteChatMsgOwner")) {
					// Deleting by owner and deleting for all share one handler.
					doDeleteChatMsgAll(context,me,jsonObj);
				} else if (httpURLItem._szFunc.equals("DeleteChatMsgAll")) {
					doDeleteChatMsgAll(context,me,jsonObj);
				} else if (httpURLItem._szFunc.equals("ClearChatMsg")) {
					doClearChatMsg(context,me,jsonObj);
				} else if (httpURLItem._szFunc.equals("SendChatMsg") || httpURLItem._szFunc.equals("SendChatMsg_UnSend")) {
					long lChatAccHdrID=0;
					long lParentChatAccHdrID=0;
					ChatListDB db=new ChatListDB(context);

					// For an error on a sent message, code 0 clears the sending flag of the row
					// found by _lSendRefID and broadcasts BCType 9. Any other code deletes that
					// pending row.
					if (er != null) {
						if (er._lErrCode == 0L) {
							db.setSending(er._lSendRefID, false);
							Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
							intent.putExtra("BCType", 9);
							intent.putExtra("SendRefID", er._lSendRefID);
							gApp.getApplicationContext().sendBroadcast(intent);
						} else {
							db.deleteSendChat(er._lSendRefID);
						}
						if (me != null) {
							if (lChatAccHdrID == me._lChatAccHdrID) {
								if (me._recyclerView.getAdapter() != null) {
									me.onBackPressed();
								}
							}
						}
						return;
					}
					// A reply that includes a header, as when a chat is created by this send,
					// stores header, detail, me-header and user rows before the message.
					if (jsonObj.getJSONArray(JK.JK_ListOfHdr).length() > 0) {
						JSONObject jsonObjChatAccHdr = jsonObj.getJSONArray(JK.JK_ListOfHdr).getJSONObject(0);
						lChatAccHdrID = jsonObjChatAccHdr.getLong(JK.JK_ChatAccHdrID);
						lParentChatAccHdrID = jsonObjChatAccHdr.getLong(JK.JK_ChatAccHdrParentID);
						db.updateChatAccHdrItem(jsonObjChatAccHdr, true, true, false);
						JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);
						db.updateChatAccDtlItem(jsonAryDtl,false);
						JSONArray jsonAryChatMe = jsonObj.getJSONArray(JK.JK_ListOfChatMe);
						db.updateChatAccMeHdrItem(jsonAryChatMe);
						UserDB userDB = new UserDB(context);
						userDB.updateItem(jsonObj.getJSONArray(JK.JK_ListOfUser));
					}

					// The message's own chat ID replaces the header's, while lParentChatAccHdrID
					// keeps the header's value, or 0 when no header came back.
					JSONObject jsonObjChatMsg = jsonObj.getJSONArray(JK.JK_ListOfMsg).getJSONObject(0);
					lChatAccHdrID = jsonObjChatMsg.getLong(JK.JK_ChatAccHdrID);

					List<ChatListAdapter.ChatListItem> listChatListItemRet = null;
					listChatListItemRet = db.updateSendChat(jsonObj);
					// An empty result is logged and handling stops here, so nothing is broadcast.
					if(listChatListItemRet.size()==0)
					{
						Comm.AppendLog(context,"ERROR","DoHttpURLConnectionResponseListener : " + httpURLItem._szFunc + " : listChatListItemRet.size()==0");
						return;
					}

					// 設成不要隱藏
					db.setHideHdr(lChatAccHdrID, false);

					if (me != null) {
						// A flow-3 screen showing the parent chat, with no parent set yet,
						// switches to the child chat and reloads it from the start.
						if (me._FlowType == 3 && lParentChatAccHdrID == me._lChatAccHdrID && me._lParentChatAccHdrID == 0) {
							if (me._recyclerView.getAdapter() != null) {
								ChatListAdapter chatListAdapter = (ChatListAdapter) me._recyclerView.getAdapter();
								me._lParentChatAccHdrID = lParentChatAccHdrID;
								me._lChatAccHdrID = lChatAccHdrID;
								me.getList(0);
							}
						} else if (me != null) {
							if (lChatAccHdrID == me._lChatAccHdrID || me._lChatAccHdrID==0) {
								if (me._recyclerView.getAdapter() != null) {
									ChatListAdapter chatListAdapter = (ChatListAdapter) me._recyclerView.getAdapter();
									// For flow 2 or 3 with no parent set, the shown chat becomes
									// the parent and the reply's chat becomes current. With 10
									// shown and a reply for 25, the parent becomes 10, the current
									// chat 25, and the list reloads.
									if ((me._FlowType == 2 || me._FlowType == 3) && me._lParentChatAccHdrID == 0) {
										me._lParentChatAccHdrID = me._lChatAccHdrID;
										me._lChatAccHdrID = lChatAccHdrID;
										me.getList(0);
									} else {
										// A new screen still at chat ID 0 takes the server's ID
										// and loads its list.
										if (lChatAccHdrID > 0 && me._lChatAccHdrID == 0) {
											me._lChatAccHdrID = lChatAccHdrID;
											me.getList(0);
										} else {
											// Otherwise, unless two items came back, the first
											// item replaces the pending row in place, and the
											// received and read marks are refreshed.
											if(listChatListItemRet.size() != 2){
												chatListAdapter.updateItem(listChatListItemRet.get(0), false);
												chatListAdapter.updateChatAction(me.getRecvTime(), me.getReadTime());
											}
										}
									}
								}
							}
						}
					}
					// Receivers are told to reload, here with the chat ID of the sent message.
					Intent intent = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
					intent.putExtra("BCType", 4);
					intent.putExtra("ChatAccHdrID", lChatAccHdrID);
					gApp.getApplicationContext().sendBroadcast(intent);
				}

			}
		} catch (JSONException e) {
			Comm.AppendLog(context,"DoHttpURLConnectionResponseListener",e);
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			Log.e("------JSONException", e.toString());
		}
	}

	/**
	 * Groups a flow type with its parent chat ID, header and detail items, chat type and target
	 * user, so they can be passed as one value.
	 */
	private class FlowTypeRet {
		int FlowType;
		long lParentChatAccHdrID;
		ChatListDB.ChatAccHdrItem chatAccHdrItem;
		ChatListDB.ChatAccDtlItem chatAccSiblingDtlItem;
		ChatListDB.ChatAccDtlItem chatAccDtlItem;
		int ChatAccType;
		long lToUserID;
	}

}
