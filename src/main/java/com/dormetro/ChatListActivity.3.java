/*
 * Builds the activity's options menu from two states: whether any messages are selected in the
 * RecyclerView's ChatListAdapter, and, when none are, the fields _ChatAccType, _FlowType,
 * _lChatAccHdrID, _lParentChatAccHdrID and _chatAccDtlItem. With nothing selected it inflates
 * chat_msg, hides entries by account type and flow, and queries ChatListDB to title the block and
 * mute entries. With a selection it inflates chat_msg_item_sel and hides copy and share by the
 * selected message types. The method only reads these fields, so they need to hold the current
 * chat's values before the menu is created or invalidated.
 */
package com.dormetro;

import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.dormetro.utility.Comm;
import java.util.List;

public class ChatListActivity extends AppCompatActivity implements
SensorEventListener
{
    /**
     * While this is null no menu is shown at all.
     */
    public  RecyclerView _recyclerView;
    /**
     * Only the values 1 and 2 change the menu, and only when _ChatAccType is 3.
     */
    public  int _FlowType = 0;
    /**
     * Types 1, 2 and 3 each hide their own set of entries; any other value leaves the inflated
     * menu as is, apart from the header-ID checks.
     */
    public  int _ChatAccType;
    /**
     * Zero hides mute and post-chat info for every account type, and also private info for type 1;
     * a nonzero value makes the method query ChatListDB with this ID.
     */
    public  long _lChatAccHdrID;
    /**
     * Only matters for type 3 chats whose detail item is not a post-chat member.
     */
    public  long _lParentChatAccHdrID;
    /**
     * For type 1 a null value hides block user, while the type 3 branch calls a method on it.
     */
    private ChatListDB.ChatAccDtlItem _chatAccDtlItem = null;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false tells Android not to display the menu, so no menu appears until the list
        // exists.
        if (_recyclerView == null) {
            return false;
        }

        // Clearing first keeps a rebuild after an invalidate from inflating a second copy of each
        // entry on top of the old ones.
        menu.clear();

        List<ChatListAdapter.ChatListItem> chatItemList = null;
        ChatListAdapter chatRecyclerViewAdapter = (ChatListAdapter) _recyclerView.getAdapter();
        if (chatRecyclerViewAdapter != null) {
            chatItemList = chatRecyclerViewAdapter.getSelectItem();
        }

        ChatListDB db = new ChatListDB(this);

        if ( (chatItemList == null) || (chatItemList.size() == 0) ) {
            // No item selected
            getMenuInflater().inflate(R.menu.chat_msg, menu);
            
            if (_ChatAccType == 1) {
                MenuItem chatGroupInfoItem  = menu.findItem(R.id.chat_group_info);
                chatGroupInfoItem.setVisible(false);
                MenuItem chatGroupMemberItem = menu.findItem(R.id.chat_group_member);
                chatGroupMemberItem.setVisible(false);
                MenuItem chatAddUserItem = menu.findItem(R.id.chat_add_user);
                chatAddUserItem.setVisible(false);
                MenuItem chatInviteUserItem = menu.findItem(R.id.chat_invite_user);
                chatInviteUserItem.setVisible(false);
                MenuItem chatPostChatInfoItem = menu.findItem(R.id.chat_post_chat_info);
                chatPostChatInfoItem.setVisible(false);
                MenuItem chatChangeMyNameItem = menu.findItem(R.id.chat_change_my_name);
                chatChangeMyNameItem.setVisible(false);
                if (_lChatAccHdrID == 0) {
                    MenuItem PrivateInfoItem = menu.findItem(R.id.private_info);
                    PrivateInfoItem.setVisible(false);
                }

                MenuItem blockUser = menu.findItem(R.id.chat_block_user);
                if (_chatAccDtlItem == null) {
                    blockUser.setVisible(false);
                }
                else {
                    // Take the entry that is not _chatAccDtlItem.
                    ChatListDB.ChatAccDtlItem ItemOfMyself;
                    // Relies on the header having at least two detail rows: row 0 is compared with
                    // _chatAccDtlItem by detail ID, and whichever of rows 0 and 1 differs is taken
                    // as the user's own row; e.g. if row 0 matches, row 1 is used.
                    List<ChatListDB.ChatAccDtlItem> listAccDtlItem = db.getChatAccDtlByHdrID(_lChatAccHdrID);
                    if (listAccDtlItem.get(0)._lChatAccDtlID == _chatAccDtlItem._lChatAccDtlID) {
                        ItemOfMyself = listAccDtlItem.get(1);
                    } else {
                        ItemOfMyself = listAccDtlItem.get(0);
                    }
                    // A zero _lBlockUserID on the user's own row offers blocking; any other value
                    // offers unblocking.
                    if (ItemOfMyself._lBlockUserID == 0) {
                        blockUser.setTitle(getResources().getString(R.string.chat_block_user));
                    } else {
                        blockUser.setTitle(getResources().getString(R.string.chat_unblock_user));
                    }
                    blockUser.setVisible(true);
                }
            } else if (_ChatAccType == 2) {
                MenuItem blockUser = menu.findItem(R.id.chat_block_user);
                blockUser.setVisible(false);
                MenuItem chatPostChatInfo = menu.findItem(R.id.chat_post_chat_info);
                chatPostChatInfo.setVisible(false);
            } else if (_ChatAccType == 3) {
                // Flow 1 hides post-chat info; flow 2 hides invite user as well; any other flow
                // hides neither here.
                if (_FlowType == 1) {
                    MenuItem chatInviteUserItem = menu.findItem(R.id.chat_post_chat_info);
                    chatInviteUserItem.setVisible(false);
                } else if (_FlowType == 2) {
                    MenuItem chatInviteUserItem = menu.findItem(R.id.chat_invite_user);
                    chatInviteUserItem.setVisible(false);

                    MenuItem chatPostChatInfo = menu.findItem(R.id.chat_post_chat_info);
                    chatPostChatInfo.setVisible(false);

                }

                // Post-chat membership is checked before the parent header: a member loses invite,
                // group info, members, add user and API, while a non-member with a nonzero parent
                // loses group info, members, add user, private info and API instead.
                if (_chatAccDtlItem.IsPostChatMember()) {
                    MenuItem chatInviteUserItem = menu.findItem(R.id.chat_invite_user);
                    chatInviteUserItem.setVisible(false);

                    MenuItem chatGroupInfoItem = menu.findItem(R.id.chat_group_info);
                    chatGroupInfoItem.setVisible(false);

                    MenuItem chatGroupMemberItem = menu.findItem(R.id.chat_group_member);
                    chatGroupMemberItem.setVisible(false);

                    MenuItem chatAddUserItem = menu.findItem(R.id.chat_add_user);
                    chatAddUserItem.setVisible(false);

                    // findItem returns null when the id is absent from the inflated menu, so
                    // chat_api is guarded while the other ids are treated as present.
                    MenuItem chatAPI = menu.findItem(R.id.chat_api);
                    if (chatAPI != null) {
                        chatAPI.setVisible(false);
                    }
                }
                else if (_lParentChatAccHdrID != 0) {
                    MenuItem chatGroupInfoItem = menu.findItem(R.id.chat_group_info);
                    chatGroupInfoItem.setVisible(false);

                    MenuItem chatGroupMemberItem = menu.findItem(R.id.chat_group_member);
                    chatGroupMemberItem.setVisible(false);

                    MenuItem chatAddUserItem = menu.findItem(R.id.chat_add_user);
                    chatAddUserItem.setVisible(false);

                    MenuItem PrivateInfoItem = menu.findItem(R.id.private_info);
                    PrivateInfoItem.setVisible(false);

                    MenuItem chatAPI = menu.findItem(R.id.chat_api);
                    if (chatAPI != null) {
                        chatAPI.setVisible(false);
                    }
                }
                // Hidden for every type 3 chat, whichever branch ran above.
                MenuItem blockUser = menu.findItem(R.id.chat_block_user);
                blockUser.setVisible(false);

            }

            // Runs after the type-specific hiding, so it applies to every account type.
            if (_lChatAccHdrID == 0) {
                MenuItem muteItem =  menu.findItem(R.id.chat_mute);
                muteItem.setVisible(false);
                MenuItem chatPostChatInfoItem = menu.findItem(R.id.chat_post_chat_info);
                chatPostChatInfoItem.setVisible(false);
            }
            else {
                // Set the correct title;
                MenuItem chatMutItem = menu.findItem(R.id.chat_mute);
                // One row is expected for this header; its _bMuteNotify flag decides whether the
                // entry reads unmute or mute.
                List<ChatListDB.ChatAccMeHdrItem> listChatAccMeHdrItem = db.getChatAccMeHdrByHdrID(_lChatAccHdrID);
                // With more than one row the error goes to the app log, logcat and a toast, and
                // the early return still shows the menu, with the mute entry keeping its inflated
                // title.
                if (listChatAccMeHdrItem.size() > 1) {
                    Comm.AppendLog(this, "ERROR", "listChatAccMeHdrItem.size()>1");
                    Log.e("---> DoNotification", "NTF_TYPE_CHAT_RECV_MSG -> listChatAccMeHdrItem.size()>1");
                    Toast.makeText(this, "ERROR:listChatAccMeHdrItem.size()>1", Toast.LENGTH_LONG).show();
                    return true;
                }
                if (listChatAccMeHdrItem.get(0)._bMuteNotify) {
                    chatMutItem.setTitle(getResources().getString(R.string.chat_unmute));
                }
                else {
                    chatMutItem.setTitle(getResources().getString(R.string.chat_mute));
                }
            }
        } else {
            // Copy only when every selected item is of type 1; share only a single item not of type 1, 6 or 7.
            getMenuInflater().inflate(R.menu.chat_msg_item_sel, menu);
            // Both flags start true and can only turn false in the loop, so one disqualifying item
            // settles the result for the whole selection.
            boolean bCopy = true;
            boolean bShare = true;
            for (int i = 0; i < chatItemList.size(); i++) {
                // Example: types 1,1 keep bCopy true; types 1,3 turn it false at the second item.
                if ((bCopy == true) && (chatItemList.get(i)._nMsgType == 1)) {
                    bCopy = true;
                }
                else {
                    bCopy = false;
                }
                // Once bShare is false these checks are skipped. Example: a single type 3 item
                // keeps share visible; a single type 7 item hides it.
                if ( (bShare == true) && (chatItemList.get(i)._nMsgType == 6) ) {
                    bShare = false;
                }
                else if ( (bShare == true) && (chatItemList.get(i)._nMsgType == 1) ) {
                    bShare = false;
                }
                else if ( (bShare == true) && (chatItemList.get(i)._nMsgType == 7) ) {
                    bShare = false;
                }
            }
            if (bCopy == false) {
                MenuItem chatCopy = menu.findItem(R.id.chat_copy);
                chatCopy.setVisible(false);
            }
            // Any multi-selection hides share even when every item passed the type test, e.g. two
            // type 3 items.
            if ( (bShare == false) || (chatItemList.size() > 1) ){
                MenuItem chatShare = menu.findItem(R.id.chat_share);
                chatShare.setVisible(false);
            }
        }

        // True lets Android display whichever menu was inflated.
        return true;
    }
}
