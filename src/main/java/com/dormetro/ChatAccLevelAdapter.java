/*
 * Lists the members of a chat account in a RecyclerView, each row showing a name, profile
 * thumbnail and level label, and lets the viewer change levels, remove members or start a chat.
 * Either constructor builds the in-memory list of PostChatUserItem: one from stored account detail
 * rows, the other from user IDs plus a semicolon-separated "userID,level" string, with each user
 * looked up in UserDB. Row taps are passed back to ChatAccLevelActivity through DeleteUser, doChat
 * and changeLevel. Level edits write straight into the shared items, so getData and getLevel later
 * report the edited values.
 */
package com.dormetro;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.PhoneContact;
import com.dormetro.utility.Storage;

import java.util.ArrayList;
import java.util.List;

public class ChatAccLevelAdapter extends RecyclerView.Adapter<ChatAccLevelAdapter.ViewHolder> {

    private final ChatAccLevelActivity _activity;
    private final List<PostChatUserItem> mValues;
    /**
     * Level of the current user; outside edit modes 1 and 3, only a post or group admin level
     * makes the remove and chat actions appear on other members' rows.
     */
    private long _lMyLevel = 0;
    /**
     * Account type: 2 opens the admin/member dialog on level taps and defaults unlisted users to
     * level 0, while 3 defaults them to 2 and hides the label for post members.
     */
    int _ChatAccType = 0;
    /**
     * Edit mode: 1 and 3 hide remove and chat on every row, and only mode 2 pushes each level
     * change to the activity through changeLevel; other modes just edit the item in memory.
     */
    private int _EditMode = 0;

    /**
     * Builds rows from the stored detail items in their order, taking the name and level from the
     * detail item and the tokens and ID from the matching UserDB record; lChatAccHdrID is not
     * read.
     */
    public ChatAccLevelAdapter(ChatAccLevelActivity activity, int ChatAccType, int EditMode, Long lChatAccHdrID, List<ChatListDB.ChatAccDtlItem> listAccDtlItem, long lMyLevel) {
        _lMyLevel = lMyLevel;
        _ChatAccType = ChatAccType;
        _EditMode = EditMode;
        UserDB userDB = new UserDB(activity);
        mValues = new ArrayList<>();
        for (int i = 0; i < listAccDtlItem.size(); i ++) {
            ChatListDB.ChatAccDtlItem dtlItem = listAccDtlItem.get(i);
            UserDB.UserItem userItem = userDB.getUser(dtlItem._lUserID);
            PostChatUserItem postChatUserItem = new PostChatUserItem();
            postChatUserItem._szDispName = dtlItem.getUserName(activity);
            postChatUserItem._szTNFileToken = userItem._szTNFileToken;
            postChatUserItem._szFSFileToken = userItem._szFSFileToken;
            postChatUserItem._lUserID = userItem._userid;
            postChatUserItem._lLevel = dtlItem._lChatDtlLevel;
            mValues.add(postChatUserItem);
        }
        _activity = activity;
    }

    /**
     * Builds rows for the given user IDs in their order, taking each level from strData when the
     * user appears there and otherwise a default chosen by account type.
     */
    public ChatAccLevelAdapter(ChatAccLevelActivity activity, int ChatAccType, int EditMode, List<Long> listUserID, String strData, long lMyLevel) {
        _lMyLevel = lMyLevel;
        _ChatAccType = ChatAccType;
        _EditMode = EditMode;
        UserDB userDB = new UserDB(activity);
        mValues = new ArrayList<>();
        List<Long> listLong = new ArrayList<>();
        List<String> listLevel = new ArrayList<>();
        // strData has the form getData writes, "userID,level" entries joined by ';', and empty
        // pieces such as the one after a trailing ';' are skipped. For "12,8;15,0;" this gives
        // listLong [12, 15] and listLevel ["12,8", "15,0"], kept index-aligned so indexOf on the
        // IDs finds the matching entry.
        String[] aryLevel = strData.split(";");
        for (int i = 0; i < aryLevel.length; i++)
            if (aryLevel[i].length() > 0) {
                listLong.add(Long.valueOf(aryLevel[i].split((","))[0]));
                listLevel.add(aryLevel[i]);
            }
        for (int i = 0; i < listUserID.size(); i ++) {
            UserDB.UserItem item = userDB.getUser(listUserID.get(i));
            PostChatUserItem postChatUserItem = new PostChatUserItem();
            postChatUserItem._szDispName = item._szUserName;
            postChatUserItem._szTNFileToken = item._szTNFileToken;
            postChatUserItem._szFSFileToken = item._szFSFileToken;
            postChatUserItem._lUserID = item._userid;
            // With the lists above, user 15 is found at index 1 and gets level 0 from "15,0",
            // while user 20 is absent and falls to the type default. A malformed entry makes
            // Long.valueOf throw NumberFormatException.
            int nIndex = listLong.indexOf(listUserID.get(i));
            if (nIndex != -1)
                postChatUserItem._lLevel = Long.valueOf(listLevel.get(nIndex).split((","))[1]);
            else {
                // Default for a user missing from strData: 0 for type 2, 2 for type 3, and the
                // field's initial 0 for any other type.
                if (_ChatAccType == 2) // Group
                    postChatUserItem._lLevel = 0L;
                else if (_ChatAccType == 3)
                    postChatUserItem._lLevel = 2L;
            }
            mValues.add(postChatUserItem);
        }
        _activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_chat_acc_level, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Visibility, text and image are set on every path through this method because holders are
     * recycled and would otherwise keep a previous row's state.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        clsApp gApp = (clsApp) _activity.getApplication();

        holder._Item = mValues.get(position);
        // A phone contact name for the user takes priority; an empty result falls back to the name
        // stored in the item.
        String szDispName = PhoneContact.getContactNameByUserID(_activity, mValues.get(position)._lUserID);
        if (szDispName.length() == 0)
            holder._tvName.setText(mValues.get(position)._szDispName);
        else
            holder._tvName.setText(szDispName);

        int accType = 0;
        accType = _ChatAccType;
        // The level is tested against the post admin, post official, post member and group admin
        // checks in that order, so the first match wins and anything else shows as group member.
        if (ChatAccLevelActivity.IsPostAdmin(mValues.get(position)._lLevel) )
            holder._tvLevel.setText(R.string.postchat_level_admin);
        else if (ChatAccLevelActivity.IsPostOfficial(mValues.get(position)._lLevel))
            holder._tvLevel.setText(R.string.postchat_level_officer);
        else if (ChatAccLevelActivity.IsPostMember(mValues.get(position)._lLevel))
            holder._tvLevel.setText(R.string.postchat_level_member);
        else if (ChatAccLevelActivity.IsGroupAdmin(mValues.get(position)._lLevel))
            holder._tvLevel.setText(R.string.groupchat_level_admin);
        else
            holder._tvLevel.setText(R.string.groupchat_level_member);
        // Made visible first because the type-3 post-member case below may hide it, and a recycled
        // holder could still be hidden.
        holder._tvLevel.setVisibility(View.VISIBLE);

        // bClick decides whether the level label gets a tap listener. It is only cleared in the
        // else branch, so in edit modes 1 and 3 the level is always tappable.
        boolean bClick = true;
        if (_EditMode == 1) {
            holder._tvDelete.setVisibility(View.INVISIBLE);
            holder._tvChat.setVisibility(View.INVISIBLE);
        } else if (_EditMode == 3) {
            holder._tvDelete.setVisibility(View.INVISIBLE);
            holder._tvChat.setVisibility(View.INVISIBLE);
        } else {
            // Outside modes 1 and 3, remove and chat appear only on other users' rows and only
            // when the viewer is a post or group admin; the viewer's own row never gets them.
            if (mValues.get(position)._lUserID != Comm.getMyID(_activity) &&
                    (ChatAccLevelActivity.IsPostAdmin(_lMyLevel) || ChatAccLevelActivity.IsGroupAdmin(_lMyLevel))) {
                holder._tvDelete.setVisibility(View.VISIBLE);
                holder._tvDelete.setText(R.string.chat_remove_member);
                holder._tvChat.setVisibility(View.VISIBLE);
            }
            else {
                holder._tvDelete.setVisibility(View.INVISIBLE);
                holder._tvChat.setVisibility(View.INVISIBLE);
                bClick = false;
            }

            // Type-3 post members have their label hidden. Otherwise a tappable label gets the
            // bordered background and a non-tappable one has its background cleared.
            if (_ChatAccType == 3 && ChatAccLevelActivity.IsPostMember(mValues.get(position)._lLevel))
                holder._tvLevel.setVisibility(View.INVISIBLE);
            else if (bClick)
                holder._tvLevel.setBackgroundResource(R.drawable.square_border);
            else
                holder._tvLevel.setBackgroundResource(0);
        }

        // A non-empty thumbnail token starts a download into the profile directory that fills the
        // row's image. Without a token, a default icon is set so no earlier row's picture remains.
        if (mValues.get(position)._szTNFileToken.length() > 0) {
            gApp._downloadImgCtl.addDownload(mValues.get(position)._szTNFileToken, Storage.getProfileDir(_activity), holder._ivUser, false);
        } else
            holder._ivUser.setImageResource(R.drawable.ic_no_user);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // These listeners read holder._Item at tap time rather than the bind position, so they act
        // on whichever item the holder shows when tapped.
        holder._tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _activity.DeleteUser(holder._Item._lUserID);
            }
        });

        holder._tvChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _activity.doChat(holder._Item._lLevel, holder._Item._lUserID);
            }
        });

        holder._tvLevel.setOnClickListener(null);
        if (bClick) {
            holder._tvLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Group accounts offer admin or member, and each choice needs confirmation in
                    // a second dialog.
                    if (_ChatAccType == 2) { // Group
                        String[] strArray = {_activity.getResources().getString(R.string.groupchat_level_admin),
                        _activity.getResources().getString(R.string.groupchat_level_member)};
                        long[] laryLevel= {8L, 0L};

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity);
                        alertDialogBuilder.setTitle("");
                        alertDialogBuilder.setItems(strArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch(which) {
                                                // Confirming writes 8 into the shared item and then
                                                // updates the label, so getData and getLevel report
                                                // the new level even when changeLevel is not called.
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // Yes button clicked
                                                    holder._Item._lLevel = 8L;
                                                    holder._tvLevel.setText(R.string.groupchat_level_admin);
                                                    if (_EditMode == 2)
                                                        _activity.changeLevel(holder._Item);
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    //No button clicked
                                                    break;
                                            }
                                        }
                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                                    builder.setMessage(_activity.getResources().getString(R.string.chat_change_level_warning)).setPositiveButton(_activity.getResources().getString(R.string.button_yes), dialogClickListener)
                                            .setNegativeButton(_activity.getResources().getString(R.string.button_no), dialogClickListener).show();
                                }
                                // Same confirmation path for member, writing level 0.
                                if (which == 1) { // Level = Member
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch(which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // Yes button clicked
                                                    holder._Item._lLevel = 0L;
                                                    holder._tvLevel.setText(R.string.groupchat_level_member);
                                                    if (_EditMode == 2)
                                                        _activity.changeLevel(holder._Item);
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    //No button clicked
                                                    break;
                                            }
                                        }
                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                                    builder.setMessage(_activity.getResources().getString(R.string.chat_change_level_warning)).setPositiveButton(_activity.getResources().getString(R.string.button_yes), dialogClickListener)
                                            .setNegativeButton(_activity.getResources().getString(R.string.button_no), dialogClickListener).show();
                                }
                            }
                        });
                        alertDialogBuilder.show();
                    } else if (_EditMode == 1 || _EditMode == 3
                        || _EditMode == 2) {
                        // Other account types in modes 1 to 3 choose between post admin (level 1)
                        // and post officer (level 2), applied without confirmation.
                        final String[] strArray = {_activity.getResources().getString(R.string.postchat_level_admin),
                                _activity.getResources().getString(R.string.postchat_level_officer)};
                        long[] laryLevel = {1L, 2L};

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity);
                        alertDialogBuilder.setTitle("");
                        alertDialogBuilder.setItems(strArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    holder._Item._lLevel = 1L;
                                    // In mode 2 the label, still showing the old level, decides
                                    // whether anything changed: changeLevel fires only when moving
                                    // to admin from a non-admin label. This is why setText comes
                                    // after the check.
                                    if (_EditMode == 2)
                                        if (!holder._tvLevel.getText().equals(_activity.getResources().getString(R.string.postchat_level_admin)))
                                            _activity.changeLevel(holder._Item);
                                    holder._tvLevel.setText(R.string.postchat_level_admin);
                                }
                                if (which == 1) {
                                    holder._Item._lLevel = 2L;
                                    // Likewise, changeLevel fires only when leaving admin; picking
                                    // officer on a non-admin row just rewrites the item's value.
                                    if (_EditMode == 2)
                                        if (holder._tvLevel.getText().equals(_activity.getResources().getString(R.string.postchat_level_admin)))
                                            _activity.changeLevel(holder._Item);
                                    holder._tvLevel.setText(R.string.postchat_level_officer);
                                }
                            }
                        });
                        alertDialogBuilder.show();
                    }
                }
            });
        }
    }

    /**
     * Serializes every row as "userID,level;" in list order. For example, users 12 at level 8 and
     * 15 at level 0 give "12,8;15,0;", the format the strData constructor parses; an empty list
     * gives an empty string.
     */
    public String getData() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mValues.size(); i++)
            sb.append(mValues.get(i).toString() + ";");
        return sb.toString();
    }

    /**
     * Returns the level of the first row with that user ID, or 0 when none matches, which cannot
     * be told apart from a real level 0.
     */
    public long getLevel(long lUserID) {
        for (int i = 0; i < mValues.size(); i ++) {
            if (mValues.get(i)._lUserID == lUserID)
                return mValues.get(i)._lLevel;
        }
        return 0;
    }

    /**
     * Removes only the first matching row and notifies its position so the RecyclerView animates
     * that removal; an unknown ID changes nothing.
     */
    public void DeleteUser(long lUserID) {
        for (int i = 0; i < mValues.size(); i ++) {
            if (mValues.get(i)._lUserID == lUserID) {
                mValues.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView _tvLevel;
        public final ImageView _ivUser;
        public final TextView _tvName;
        public final TextView _tvDelete;
        public final TextView _tvChat;
        /**
         * Set on every bind and read by the tap listeners, so it refers to the row the holder
         * currently shows.
         */
        public PostChatUserItem _Item;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            _tvName = (TextView) view.findViewById(R.id.tvName);
            _ivUser = (ImageView) view.findViewById(R.id.ivUser);
            _tvLevel = (TextView) view.findViewById(R.id.tvLevel);
            _tvDelete = (TextView) view.findViewById(R.id.tvDelete);
            _tvChat = (TextView) view.findViewById(R.id.tvChat);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + _tvName.getText() + "'";
        }
    }


    /**
     * Row model; its toString gives the "userID,level" unit that getData joins with ';'.
     */
    public static class PostChatUserItem {
        public long _lUserID;
        public long _lLevel;
        public String _szDispName;
        public String _szTNFileToken;
        public String _szFSFileToken;

        @Override
        public String toString() {
            return _lUserID + "," + _lLevel;
        }
    }
}
