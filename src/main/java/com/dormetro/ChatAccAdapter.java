/*
 * Binds chat account header rows to list rows, showing each chat's name, time, one-line last
 * message, an optional post chat name, an unread badge and one or two pictures loaded through the
 * app's image download controller. Each bound holder and its item point at each other
 * (holder.mItem and item._viewHolder), so hideBadge can hide a visible badge without rebinding the
 * row. The rows are a private copy of the given list. deleteAndUpdateItem replaces that copy
 * wholesale and updateItem changes one row. Taps and long taps go to the listener with click type
 * 0 or 1.
 */
package com.dormetro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.utility.Comm;
import com.dormetro.utility.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the chat account list of ChatAccFragment, in the order the fragment gives (newest
 * message first). Clicks report nType 1 when the rows come from a private-code search.
 */
public class ChatAccAdapter extends RecyclerView.Adapter<ChatAccAdapter.ViewHolder> {

    /**
     * The constructor copies the caller's list into this one, so later changes the caller makes to
     * its own list do not show here until deleteAndUpdateItem passes a new list.
     */
    private final List<ChatListDB.ChatAccHdrItem> mValues;
    private final ChatAccFragment.OnListFragmentInteractionListener mListener;
    /**
     * Passed to the listener as nType, 1 when true and 0 when false. Only the constructor and
     * deleteAndUpdateItem set it.
     */
    private boolean _bPrivateSch;

    public ChatAccAdapter(List<ChatListDB.ChatAccHdrItem> items, ChatAccFragment.OnListFragmentInteractionListener listener, boolean bPrivateSch) {
        mValues = new ArrayList<>(items);
        mListener = listener;
        _bPrivateSch = bPrivateSch;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_chatacc, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The margin depends on this row's position compared with the item count, so it is set
        // again on every bind rather than once per holder.
        Comm.RecyclerViewSetBottomMargin(holder.itemView, getItemCount(), position);

        // The holder may still be attached to the item it showed before recycling.
        if (holder.mItem != null && holder.mItem._viewHolder == holder) {
            // The back-link is cleared only while it still points at this holder. Without this,
            // hideBadge could later hide the badge on a row that now shows a different item.
            holder.mItem._viewHolder = null;
        }
        ChatListDB.ChatAccHdrItem item = mValues.get(position);
        holder.mItem = item;
        // This back-link is what lets hideBadge reach the visible badge of an item that is on
        // screen.
        item._viewHolder = holder;

        Context context = holder.mView.getContext();
        clsApp gApp = (clsApp) context.getApplicationContext();

        holder._tvName.setText(item._szChatAccHdrName);
        holder._tvTime.setText(item._szChatAccDispTime);
        // getMsgDisp turns the stored message type and text into one display line, for example a
        // label for an image followed by its caption.
        holder._tvLastMsg.setText(getMsgDisp(context, item._nLastMsgType, item._szLastMsgText));

        String szPostChatName = item._szChatAccPostChatName;
        if (szPostChatName != null && szPostChatName.length() > 0) {
            holder._tvPostChatName.setText(szPostChatName);
            holder._tvPostChatName.setVisibility(View.VISIBLE);
        } else {
            holder._tvPostChatName.setVisibility(View.GONE);
        }

        if (item._nUnRead > 0) {
            holder._tvUnRead.setText(String.valueOf(item._nUnRead));
            holder._tvUnRead.setVisibility(View.VISIBLE);
        } else {
            holder._tvUnRead.setVisibility(View.GONE);
        }

        // A post chat seen by its admin carries the member's thumbnail in _szFSFileToken (set by
        // ChatAccFragment.getList): the member is the main picture and the post chat the small one.
        if (item._lChatAccHdrParentID != 0 && !item._bPostChatSingleMember
                && item._szFSFileToken != null && item._szFSFileToken.length() > 0) {
            // Example: parent ID 7, not a single-member post chat, and a non-empty FS token. The
            // member's picture comes from the FS token into the main view, and the post chat's own
            // thumbnail goes into the small view.
            setImage(gApp, context, item._szFSFileToken, holder._ivImg);
            setImage(gApp, context, item._szTNFileToken, holder._ivImgSub);
            holder._ivImgSub.setVisibility(View.VISIBLE);
        } else {
            setImage(gApp, context, item._szTNFileToken, holder._ivImg);
            // Cancels any download still aimed at the small view, so a recycled row does not later
            // show a picture from the item it held before.
            gApp._downloadImgCtl.disposeIfExist(holder._ivImgSub);
            holder._ivImgSub.setVisibility(View.GONE);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Reads holder.mItem when the tap happens, so the listener receives whatever
                    // item the row shows at that moment.
                    mListener.onChatAccFragmentInteraction(holder.mItem, 0, _bPrivateSch ? 1 : 0, v);
                }
            }
        });
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != mListener) {
                    mListener.onChatAccFragmentInteraction(holder.mItem, 1, _bPrivateSch ? 1 : 0, v);
                }
                // Returning true consumes the long press, so no ordinary click is reported after
                // it.
                return true;
            }
        });
    }

    /**
     * A null or empty token cancels any download already aimed at the view before setting the
     * placeholder, so a late download cannot overwrite the placeholder.
     */
    private static void setImage(clsApp gApp, Context context, String szToken, ImageView iv) {
        if (szToken != null && szToken.length() > 0) {
            gApp._downloadImgCtl.addDownload(szToken, Storage.getProfileDir(context), iv, false);
        } else {
            gApp._downloadImgCtl.disposeIfExist(iv);
            iv.setImageResource(R.drawable.ic_no_user);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Sets unread to 0 on every row with this header ID, because the loop does not stop at the
     * first match. The badge is hidden only if the item's holder still shows that item. Rows that
     * are off screen pick up the 0 the next time they are bound.
     */
    public void hideBadge(long lChatAccHdrID) {
        for (int i = 0; i < mValues.size(); i++) {
            ChatListDB.ChatAccHdrItem item = mValues.get(i);
            if (item._lChatAccHdrID == lChatAccHdrID) {
                item._nUnRead = 0;
                if (item._viewHolder != null && item._viewHolder.mItem == item) {
                    item._viewHolder._tvUnRead.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Replaces the rows with a freshly built list.
     */
    public void deleteAndUpdateItem(List<ChatListDB.ChatAccHdrItem> items, boolean bPrivateSch) {
        _bPrivateSch = bPrivateSch;
        mValues.clear();
        mValues.addAll(items);
        // The whole list is redrawn, because any rows may have changed, moved or been removed.
        notifyDataSetChanged();
    }

    /**
     * Replaces the row with the same header ID in place, or puts a new one at the top.
     */
    public void updateItem(ChatListDB.ChatAccHdrItem item) {
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i)._lChatAccHdrID == item._lChatAccHdrID) {
                // The new object takes the old one's place. The row is redrawn from it by
                // onBindViewHolder, which links it to its holder again.
                mValues.set(i, item);
                notifyItemChanged(i);
                return;
            }
        }
        // An unknown header goes to index 0, following the newest-first order, and the whole list
        // is refreshed.
        mValues.add(0, item);
        notifyDataSetChanged();
    }

    /**
     * One-line text of a message, for the list and for notifications.
     */
    public static String getMsgDisp(Context context, ChatListAdapter.ChatListItem item) {
        return getMsgDisp(context, item._nMsgType, item._szMsg);
    }

    /**
     * A null text becomes an empty string. A caption with a leading space is added only for image,
     * video and document messages with text: type image with text "hi" gives the image label
     * followed by " hi". Voice, location and HTML messages show only their label. Unknown types
     * show the raw text.
     */
    private static String getMsgDisp(Context context, int nMsgType, String szMsg) {
        if (szMsg == null) szMsg = "";
        String szCaption = szMsg.length() > 0 ? " " + szMsg : "";
        switch (nMsgType) {
            case ChatListDB.MSGTYPE_IMAGE:
                return context.getString(R.string.chat_acc_disp_image) + szCaption;
            case ChatListDB.MSGTYPE_AUDIO:
                return context.getString(R.string.chat_acc_disp_voice);
            case ChatListDB.MSGTYPE_VIDEO:
                return context.getString(R.string.chat_acc_disp_video) + szCaption;
            case ChatListDB.MSGTYPE_DOC:
                return context.getString(R.string.chat_acc_disp_doc) + szCaption;
            case ChatListDB.MSGTYPE_MAP:
                return context.getString(R.string.chat_acc_disp_location);
            case ChatListDB.MSGTYPE_HTML:
                return context.getString(R.string.chat_acc_disp_html);
            case ChatListDB.MSGTYPE_SYS_ACC_HDR_GROUP_CREATED:
                // Here the message text is the format argument of the group-created string, not a
                // caption.
                return String.format(context.getString(R.string.chat_system_created_group), szMsg);
            case ChatListDB.MSGTYPE_SYS_ACC_HDR_CHAT_CREATED:
                return context.getString(R.string.chat_system_msg_starting_chat);
            case ChatListDB.MSGTYPE_LOCAL_MSG_TOP:
                return context.getString(R.string.chat_local_start_message);
            case ChatListDB.MSGTYPE_SYS_ACC_DTL_GROUP_ADD:
                return context.getString(R.string.chat_local_group_member_join, szMsg);
            default:
                return szMsg;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView _ivImg;
        public final ImageView _ivImgSub;
        public final TextView _tvName;
        public final TextView _tvTime;
        public final TextView _tvPostChatName;
        public final TextView _tvLastMsg;
        public final TextView _tvUnRead;

        /**
         * Set on each bind and read by the click listeners and by hideBadge.
         */
        public ChatListDB.ChatAccHdrItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            _ivImg = view.findViewById(R.id.ivImg);
            _ivImgSub = view.findViewById(R.id.ivImgSub);
            _tvName = view.findViewById(R.id.tvName);
            _tvTime = view.findViewById(R.id.tvTime);
            _tvPostChatName = view.findViewById(R.id.tvPostChatName);
            _tvLastMsg = view.findViewById(R.id.tvLastMsg);
            _tvUnRead = view.findViewById(R.id.tvUnRead);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + _tvName.getText() + "'";
        }
    }
}
